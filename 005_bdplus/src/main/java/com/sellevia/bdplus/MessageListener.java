package com.sellevia.bdplus;

interface MessageListener {
	void recvMsg(PackedCode code, byte[] r);
	void destroy();
}
