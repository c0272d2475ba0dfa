package com.sellevia.bdplus;

class AuthTable {
	/**
	 * Pairs of jar file name and entry or class name, indexed by auth index.
	 */
	static final String[] AUTH_TABLE = { "77007", "00000", "77008", "00000",
			"77007", "00001", "77009", "00000", "77006", "00000", "77007",
			"00002", "77006", "00001", "77009", "00001", "77010", "00000",
			"77005", "00000", "77005", "00001", "77000",
			"MK_6b074304a9e5f7ae5e145f5fbc091a2f3aea1ff6", "77000",
			"MK_03512df73023964dfdeb0ff1afe4c9edf51f892f", "77000",
			"MK_2055aecee04d4c1a02268d8895b38480598507d5", "77000",
			"MK_e16091f0a5e22bfe8ac6d15e5f1e94e313c445e5", "77000",
			"MK_a54767a06b361ce86a49bc4931f228ad406799be" };
}
