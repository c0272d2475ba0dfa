/*
 * Runs the BD+ handshake over a BdPlusChannel, then turns the final reply into the next step of a
 * Handshake object. initialize sends a 4-byte command and reads a 4-byte reply code. On -2 it
 * reads a 16-byte block and decrypts it with a fixed key. It then uses that block to decrypt and
 * load a class from 77004.jar under bluray.vfs.root, and lets the class's getValue fill an int
 * array. Four entries of that array go back encrypted. Both the -2 and 0 paths end in
 * handleResponse, which reads the static channel field, so initialize must set it first.
 */
package com.sellevia.bdplus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetPermission;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tv.xlet.XletContext;

public class BdPlusBootstrap {

  private static BdPlusChannel channel = null;
  private static Class xletContextClass;

  /**
   * Initializes the BD+ communication channel and performs the handshake.
   * <p>
   * Sends the initial command over the channel, decrypts and loads the MK class from
   * {@code 77004.jar}, lets it fill the parameter list, sends the encrypted result back
   * and then handles the response.
   * </p>
   * 
   * @param channel      the BdPlusChannel instance used for handshake communication.
   * @param handshake   the Handshake object that stores parameters and handles post-handshake UI and logic.
   * @param xletContext  the XletContext instance passed to the loaded MK class.
   * 
   * @throws BDClassLoaderException if the MK class cannot be loaded.
   * @throws BDPlusSocketException  if a read or write on the channel is incomplete.
   * @throws LibHandshakeException  if the initial reply is neither -2 nor 0.
   * 
   * @see BdPlusChannel        BdPlusChannel for the underlying channel
   * @see Handshake          Handshake for the handshake parameters.
   * @see javax.tv.xlet.XletContext XletContext
   */
   public static void initialize(BdPlusChannel channel, Handshake BdPlusParams, XletContext xletContext)
        throws BDClassLoaderException, BDPlusSocketException, LibHandshakeException,
        IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {

        // handleResponse reads this static field rather than a parameter, so a later call to
        // initialize replaces the channel for every user.
        BdPlusBootstrap.channel = channel;
        BdPlusChannel.setConstants(-740439893, -1437322932, -1568408303, -1437322932, -740439893, 633734141);
        int playbackControl = -251658240;
    
        int sendDatalength = 4;
        byte[] sendBuffer = new byte[sendDatalength];
        // Ready to rcv
        int readDatalength = 16;
        byte[] recvBuffer = new byte[readDatalength];

        int rtn;

        // The command word is packed into sendBuffer and read straight back for sendCommand;
        // sendBuffer itself never goes through the channel.
        MVLib.writeInt(sendBuffer, 0,  playbackControl);
        BdPlusChannel.resetStatus(0);
        BdPlusChannel.sendCommand(MVLib.readInt(sendBuffer, 0));

        // The first reply is only 4 bytes even though recvBuffer holds 16. A short read, such as
        // after a timeout, ends in BDPlusSocketException.
        rtn = channel.read(recvBuffer, 0, sendDatalength);

        byte[] encryptedData;
        if (rtn == sendDatalength) {
            rtn = MVLib.readInt(recvBuffer, 0);
            if (rtn == -2) {
                // The 16-byte block overwrites the 4-byte reply code in recvBuffer. Fewer than 16
                // bytes leads to BDPlusSocketException.
                rtn = channel.read(recvBuffer, 0, readDatalength);
                if (rtn == readDatalength) {
                    // The same key decrypts the incoming block here and encrypts the outgoing
                    // answer after getValue, so both directions share it.
                    byte[] blockCipherKey = new byte[readDatalength];
                    MVLib.writeInt(blockCipherKey, 0, -740439893);
                    MVLib.writeInt(blockCipherKey, 4, -1437322932);
                    MVLib.writeInt(blockCipherKey, 8, 633734141);
                    MVLib.writeInt(blockCipherKey, 12, -1568408303);      
                    
                    encryptedData = CipherUtil.crypt(recvBuffer, blockCipherKey, CipherUtil.MODE_DECRYPT);

                    int param1 = MVLib.readInt(encryptedData, 0);
                    int param2 = MVLib.readInt(encryptedData, 4);
                    int param3 = MVLib.readInt(encryptedData, 8);
                    int param4 = MVLib.readInt(encryptedData, 12);

                    // Slot 0 holds the command word and slots 1 to 4 the decrypted words. Slots 5
                    // to 7 stay zero unless getValue writes them.
                    int[] paramList = new int[8];
                    paramList[0] = playbackControl;
                    paramList[1] = param1;
                    paramList[2] = param2; 
                    paramList[3] = param3; 
                    paramList[4] = param4;

                    Class clsMK = null; 
                    byte[] MK_1;
                    // The class key is a zero word followed by param2, param3 and param4. param1
                    // is left out of the key but is echoed back in slot 1.
                    byte[] key = new byte[readDatalength];
                    MVLib.writeInt(key, 0, 0x0);
                    MVLib.writeInt(key, 4, param2); 
                    MVLib.writeInt(key, 8, param3); 
                    MVLib.writeInt(key, 12, param4); 

                    //Loading MK
                    String destinationPath_JAR = new StringBuffer()
                                            .append(System.getProperty("bluray.vfs.root")).append(File.separator)
                                            .append("BDMV").append(File.separator)
                                            .append("JAR").append(File.separator)
                                            .append("77004.jar").toString();

                    byte[] encryptedSarcBytes = null;
                    // Every exception in this block is printed and dropped, including the
                    // BDClassLoaderException for a bad header. clsMK then stays null, and the
                    // check below throws instead.
                    try {
                        byte[] encData = ClassLoaderHelper.readZipEntry(destinationPath_JAR, "mk/MK.enc");
                        MK_1 = encData;
                        int bufLength = MK_1.length;
                        // decrypted in place
                        byte[] sarcBytes = MK_1;

                        // Output and input are the same array, so the decryption is in place, and
                        // MK_1 and sarcBytes hold the same plaintext afterwards. The all-zero IV
                        // starts the counter at zero.
                        BlockCipher cph1 = new BlockCipher();
                        cph1.setKey(key, 128);                        
                        CtrStreamCipher ctrStreamCipher = new CtrStreamCipher(cph1);
                        ctrStreamCipher.setIv(new byte[16]);
                        ctrStreamCipher.process(MK_1, bufLength, sarcBytes);

                        // Check MK format (class file magic and version)
                        if ((sarcBytes[0] & 0xff) == 202 && (sarcBytes[1] & 0xff) == 254 && (sarcBytes[2] & 0xff) == 186 && (sarcBytes[3] & 0xff) == 190 &&
                            (sarcBytes[6] & 0xff) == 0 && (sarcBytes[7] &0xff) == 47){

                            encryptedSarcBytes = sarcBytes;
                            String targetName = "com.sellevia.bdplus.MK";
                            URL streamUrl = null;
                            ClassLoader targetLoader = null;

                            new NetPermission("specifyStreamHandler");
                            // The handler is given a stream over the decrypted bytes, and the
                            // class loader below fetches the class through this URL.
                            streamUrl = new URL(null, "mvsn://localhost/", new StreamURLHandler(new ByteArrayInputStream(encryptedSarcBytes)));
                            targetLoader = URLClassLoader.newInstance(new URL[] { streamUrl });
                            // URLClassLoader asks its parent first, so a class with this name that
                            // the parent can already see would be returned instead of the
                            // decrypted one.
                            clsMK = targetLoader.loadClass(targetName);

                        } else{
                            throw new BDClassLoaderException("");
                        } 
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (clsMK == null) {
                        throw new BDClassLoaderException("");
                    }

                    Method getValueMethod = null;
                    int maxIntArr = 8;
                    // A throwaway int array yields int[].class, the second parameter type that
                    // getMethod needs for getValue.
                    Class intArrClass = Array.newInstance(Integer.TYPE, maxIntArr).getClass();
                    Object mk = null;
                    mk = clsMK.newInstance();
                    // The Class for XletContext is resolved on the first call and cached in a
                    // static field. classForName turns a missing class into NoClassDefFoundError.
                    getValueMethod = clsMK.getMethod("getValue", new Class[] { xletContextClass == null ? (xletContextClass = classForName("javax.tv.xlet.XletContext")) : xletContextClass, intArrClass });
                    // An exception thrown inside getValue reaches the caller wrapped in
                    // InvocationTargetException, which initialize declares.
                    getValueMethod.invoke(mk, new Object[] { xletContext, paramList });
                    
                    // The answer carries slots 1, 4, 6 and 7, in that order, each as 4 bytes.
                    byte[] sendData = new byte[16];
                    MVLib.writeInt(sendData, 0,  paramList[1]);
                    MVLib.writeInt(sendData, 4,  paramList[4]);
                    MVLib.writeInt(sendData, 8,  paramList[6]);
                    MVLib.writeInt(sendData, 12, paramList[7]);

                    encryptedData = CipherUtil.crypt(sendData, blockCipherKey, CipherUtil.MODE_ENCRYPT);
                    // write reports how many bytes were acknowledged, and anything short of 16 is
                    // treated as a channel failure.
                    rtn = channel.write(encryptedData, 0, 16);
                    if (rtn != 16) {
                        throw new BDPlusSocketException();
                    }

                    // Read the response and pick the next stage
                    handleResponse(BdPlusParams);
                    return;
                    
                }
                else{
                    throw new BDPlusSocketException();
                }
            }
            else if (rtn == 0){
                // A reply of 0 skips the key exchange and class loading and goes straight to the
                // final response.
                handleResponse(BdPlusParams);
                return;
            } 
            else {
                throw new LibHandshakeException();
            }   
        } 
        else {
            throw new BDPlusSocketException();
        }

    }

    /**
     * Handles the response.
     * This method reads the response code and an optional message from the channel, interprets it,
     * and updates the {@code Handshake} object accordingly.
     * @param handshake Handshake object that receives the message and the next stage
     */
    private static void handleResponse(Handshake handshake) throws BDPlusSocketException {

        // The response has a 4-byte code followed by a 2-byte length for optional text.
        byte[] data = new byte[6];
        int read = channel.read(data, 0, 6);

        if (read == 6) {
            int rtn = MVLib.readInt(data, 0);
            // The symbol is bits 16 to 30 of the code. For example, rtn 0x08FE0007 gives 0x08FE,
            // which is 2302, and leads to launchApp.
            int symbol = (rtn >>> 16) & 0x7fff;
            
            int lengthHigh = 0;
            lengthHigh = (data[4] & 0xFF) << 8;
            // The length is big-endian. For example, bytes 0x01 and 0x02 give 256 + 2 = 258, and
            // the largest possible value is 65535.
            int length = lengthHigh + (data[5] & 0xFF);

            if (length != 0) {
                data = new byte[length];                            
                read = channel.read(data, 0, length);
                if (read == length) {                                
                    // The text is decoded with the platform default charset. Cases 6515 and 16079
                    // may overwrite it with a fixed message.
                    handshake.errorMessage = new String(data);
                }                             
                else{
                    throw new BDPlusSocketException();
                }
            }
            // Decide which stage of Xlet will start
            switch (symbol) {
                case 2302:
                    handshake.launchApp();
                    return;
                case 2846:
                    handshake.showStage(0);
                    return;
                case 6515:
                    if (handshake.diagnosticMode) {
                        handshake.stage = 3;
                        handshake.showErrorScreen();
                    }
                    else {
                        handshake.errorMessage = "BD-J Error Code: 0005";  
                        handshake.showStage(0);
                    }
                    return;
                case 13349:
                    handshake.showStage(2);
                    return;
                case 16079:
                    if (handshake.titleJumpMode) {
                        // The low 16 bits of the code select the title. For example, rtn
                        // 0x3ECF0005 gives symbol 16079 and title 5.
                        handshake.jumpToTitle(rtn & 0xffff);
                    }
                    else {
                        handshake.errorMessage = "BD-J Error Code: 0005";  
                        handshake.showStage(0);
                    }
                    return;
                case 23623:
                    handshake.showStage(4); 
                    return;
                case 25388:
                    handshake.showStage(1);
                    return;
                // Any symbol not listed gets the same screen as 25388.
                default:
                    handshake.showStage(1);
                    return;
                }
        } 
        else {
            throw new BDPlusSocketException();
        }      
    }

    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        }catch (ClassNotFoundException localClassNotFoundException) {
            throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
        }
    }
    
}
