package nornedor;

import java.io.File;

/**
 *
 * Access the methods provided by the winscard (PC/SC) API
 *
 */

public class nativeAPI {
    /**
     * Every member is static, so an instance is never needed to make calls.
     */
    public nativeAPI() {
    }

    /**
     * This is a zero native pointer or handle, passed where the long parameters are reserved or
     * not used.
     */
    public static final long NULL = 0L;

    public static final int SCARD_S_SUCCESS = 0x00000000;
    /**
     * These hex codes exceed Integer.MAX_VALUE, so they are stored as negative ints. Compare
     * return codes with == against the constants, never with < or >.
     */
    public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
    public static final int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;
    
    /**
     * This is (DWORD)-1 in PC/SC and asks the library to allocate the output buffer. Such a buffer
     * is later released with SCardFreeMemory.
     */
    public static final int SCARD_AUTOALLOCATE = -1;

    public static final int SCARD_SHARE_EXCLUSIVE   = 1;
    public static final int SCARD_SHARE_SHARED      = 2;
    public static final int SCARD_SHARE_DIRECT      = 3;

    public static final int SCARD_SCOPE_USER        = 0;
    public static final int SCARD_SCOPE_TERMINAL    = 1;
    public static final int SCARD_SCOPE_SYSTEM      = 2;

    public static final int SCARD_LEAVE_CARD        = 0;
    public static final int SCARD_RESET_CARD        = 1;
    public static final int SCARD_UNPOWER_CARD      = 2;
    public static final int SCARD_EJECT_CARD        = 3;

    /**
     * The protocols are bit flags, so a preferred-protocol value of SCARD_PROTOCOL_T0 |
     * SCARD_PROTOCOL_T1 = 3 accepts either one.
     */
    public static final int SCARD_PROTOCOL_T0     = 1;
    public static final int SCARD_PROTOCOL_T1     = 2;
    
    private class SCARD_READERSTATE {
        char[] szReader;
        long[] pvUserData;
        int dwCurrentState;
        int dwEventState;
        int cbAtr;
        /**
         * The ATR buffer has a fixed size of 36 bytes, and cbAtr tells how many of them are valid.
         */
        byte[] rgbAtr = new byte[36];

        public SCARD_READERSTATE() {}
    }

    /**
     * Establishes the resource manager context.
     */
    public static native int SCardEstablishContext(int dwScope, long pvReserved1,
        long pvReserved2, long[] phContext) throws Exception;

    /**
     * Releases resource manager context.
     *
     * @param   hContext    resource manager context
     **/
    public static native int SCardReleaseContext(long hContext) throws Exception;

    /**
     * Establishes a connection to the reader specified in szReader, using the
     * context defined by hContext.
     *
     * @param   hContext    resource manager context
     * @param   szReader    card reader name
     * @param   dwShareMode shared, exclusive or direct access to reader
     * @param   dwPreferredProtocol preferred protocol
     * @param   phCard      handle of connection
     * @param   pdwActiveProtocol active protocol for this reader/card pair
     *
     **/
    public static native byte[] SCardConnect(long hContext, char szReader[],
		int dwShareMode, int dwPreferredProtocol,
		long[] phCard, int[] pdwActiveProtocol) throws Exception;

    /**
     * Disconnects a connection to a card.
     *
     * @param   hCard       connection handle
     * @param   dwDisposition action to take upon connection close
     *
     * @return  native call return code
     * @throws   Exception
     */
    public static native int SCardDisconnect( long hCard,                //in
                                       int dwDisposition ) throws Exception;     //in

    /**
     * Reconnects to a reader/card pair.
     *
     * @param   hCard       connection handle
     * @param   dwShareMode shared, exclusive or direct access to reader
     * @param   dwPreferredProtocol preferred protocol
     * @param   dwInitialization action to take upon connection close
     * @param   pdwActiveProtocol active protocol for this reader/card pair
     * @return  native call return code
     * @throws   Exception
     */
    public static native int SCardReconnect( long hCard,                //in
			       int dwShareMode,           //in
			       int dwPreferredProtocols,  //in
			       int dwInitialization,      //in
			       int[] pdwActiveProtocol ) throws Exception;  //out

    /**
     * Starts a transaction.
     *
     * @param   hCard       connection handle
     * @return  native call return code
     * @throws   Exception
     */
    public static native int SCardBeginTransaction( long hCard ) throws Exception; //in

    /**
     * End a transaction.
     *
     * @param   hCard       connection handle
     * @param   dwDisposition disposition upon transaction close
     * @return  native call return code
     * @throws   Exception
     */
    public static native int SCardEndTransaction( long hCard,           //in
			     int dwDisposition ) throws Exception;  //in

    /**
     * Construct the protocol header structure for a particular
     * protocol.
     *
     * @param   protocol    connection protocol
     * @param   ioRequest   I/O request structure -- filled in by native code
     * @return  native call return code
     * @throws   Exception
     */
    public static native int getSCARDIOREQUEST( int protocol,
						long[] ioRequest)  throws Exception;

    /**
     * Communication with the smart card
     * 
     * @param   hCard       connection handle
     * @param   pioSendPci  protocol header for the writing operations
     * @param   pbSendBuffer command bytes to send to the card
     * @param   cbSendLength the actual count of bytes sent to the card
     * @param   ioRecvPci   protocol header for the reading operations
     * @param   pbRecvBuffer  user buffer to receive the card response
     * @param   pcbRecvLength actual count of bytes received from the card
     * @return   native call return code
     * @throws   Exception
     */
    public static native int SCardTransmit( long hCard,           //in
			     long pioSendPci, //in array of [SCARD_IO_REQUEST dwProtocol and cbPciLength]
			     byte pbSendBuffer[],   //in
			     int cbSendLength,         //in
			     long[] ioRecvPci, //in SCARD_IO_REQUEST and cbPciLength
			     byte pbRecvBuffer[],     //in
			     int[] pcbRecvLenth ) throws Exception;    //in/out

    /**
     * Wait on an event from a smart card.  This method blocks until one of the cards in
     * cards is available for use.
     * 
     * @param   hContext    Resource manager context
     * @param   dwTimeout   Maximum time to block on the wait for an event from a reader
     * @param   cards       array of opened cards (connections to a particular reader) to
     *                      get status on
     * @param   nCards      number of cards in the cards array
     */
    public static native int SCardGetStatusChange( long hContext, int dwTimeout,
	 	       SCARD_READERSTATE[] cards, int nCards ) throws Exception;

    /**
     * In PC/SC the reader names come back as a multi-string: each name ends in a zero char and the
     * list ends in one more. When mszReaders is null, pcchReaders receives the length needed. A
     * buffer that is too small gives SCARD_E_INSUFFICIENT_BUFFER.
     */
    public static native int SCardListReaders( long hContext,
                      char[] mszGroups,
                      char[] mszReaders,        //could be NULL
		              int[] pcchReaders) throws Exception;

    public static native int SCardListCards( long hContext,
                                     long pbAtr,
                                     long pguidInterfaces,
                                     int cguidInterfaceCount,
                                     char[] mszCards,
                                     int[] pcchCards ) throws Exception;

    /**
     * This releases memory the library allocated on request through SCARD_AUTOALLOCATE.
     */
    public static native int SCardFreeMemory( long hContext,
                                       long pvMem ) throws Exception;

    /**
     * Base name of the native library.
     */
    public final static String LIB_NAME = "rtjcard";

    // Name of the native library used on a 64-bit JVM.
    public final static String LIB_NAME_AMD64 = "rtjcardx64";

    /**
     *  loadLibrary: load the native library, choosing the 64-bit one
     *  on a 64-bit JVM and falling back to the other names on failure.
     *
     */
    public static void loadLibrary () throws Error {

        String libName = LIB_NAME;
        // The constant goes first so that a JVM without this property yields null, not an
        // exception, and the plain library name is kept.
        if("64".equals(System.getProperty("sun.arch.data.model"))) {
            libName = LIB_NAME_AMD64;
        }
        // Look for the library first in java.home/bin/
        String lib_path = System.getProperties().getProperty( "java.home" )
                        + File.separator + "bin" + File.separator;
        // 1) Try the arch-specific lib name in java.home/bin/
        String fullLibName = lib_path + System.mapLibraryName( libName );
        try {
            // System.load needs an absolute path, so this first attempt only finds a library
            // sitting directly in java.home/bin. On success every later step is skipped.
            System.load( fullLibName );
            return;
        } catch (Error ex1) {
        // Only this first failure is kept. Later failures are discarded, so the caller always sees
        // why the java.home/bin lookup failed, even if the fallbacks failed for other reasons.
        Error error = ex1;

        // 2) Fall back to the non-AMD64 lib name on any 64-bit system
        if(libName.equals(LIB_NAME_AMD64)) {
            // Current JRE is 64-bit, then try non-64-bit library (rtjcard)
            fullLibName = lib_path + System.mapLibraryName( LIB_NAME );
            try {
                System.load( fullLibName );
                return;
            } catch (Error ex2)  {
                // 3) Try the arch-specific lib name relative to lib path
                try {
                    // System.loadLibrary searches java.library.path and maps the base name per
                    // platform, e.g. "rtjcardx64" becomes "rtjcardx64.dll" on Windows or
                    // "librtjcardx64.so" on Linux.
                    System.loadLibrary(LIB_NAME_AMD64);
                    return;
                } catch(Error ex3)  {/* keep going :-) */ }
        }
        }
        // 4) Try the base lib name relative to lib path
        try {
            // A 32-bit JVM reaches this step straight after step 1 fails. A 64-bit JVM reaches it
            // only after steps 2 and 3 have failed too.
            System.loadLibrary(LIB_NAME);
            return;
        }
        // 5) Everything failed, throw the first error relative to java.home/bin/
        catch(Error ex4) { throw error; }
    }
}
}
