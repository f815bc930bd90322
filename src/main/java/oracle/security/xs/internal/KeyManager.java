/*
 * Sets up a shared AES key with the database through a Diffie-Hellman exchange run over stored
 * procedure calls, then signs outgoing data with an HMAC over the data and a per-manager counter.
 * initManager must run first: it records the dispatcher ID, asks the database for sizes and a
 * character set, performs the exchange in generateKey, checks the peer's hash of the shared
 * secret, and stores the key and a starting counter. Both maps are keyed by concatenated instance
 * ID, instance timestamp and mid-tier ID strings. doHash later finds that key and counter through
 * the dispatcher's session manager, advances the counter under the object's monitor, and returns
 * the MAC together with the counter bytes.
 */
package oracle.security.xs.internal;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.jdbc.internal.OracleConnection;
import oracle.security.xs.XSException;
import oracle.security.xs.XSSecurityPermission;
import oracle.sql.CharacterSet;

/**
 * Negotiates a key with the database and signs requests with it.
 */

final class KeyManager {

  /**
   * Filled by putKeyInfo and read by getKey and getKeyInfo; a lookup for a prefix never stored
   * returns null.
   */
  private HashMap<String, SecretKey> keyInfoHM = null; //HashMap where the key information is stored
  /**
   * Holds the last counter value handed out per concatenated key; seeded by initManager and
   * advanced by doHash inside synchronized(this).
   */
  private HashMap<String, Integer> nonceInfoHM = null;   //HashMap which  stores the Nonces

  /**
   * Set from the fourth out parameter of fixDHKeySize, so it stays null until generateKey has run.
   */
  private  CharacterSet destCharSet ;

  /** Logger */
  private Logger logger = Logger.getLogger("oracle.security.xs.internal.KeyManager");

  private static final XSSecurityPermission MANAGE_KEYMAN_PERM          = new XSSecurityPermission("manageKeyManager");

  /**
   * Both procedure calls turn a SQLException with this error code into an XSException with
   * SESSION_MANAGER_INIT_FAIL; any other SQLException is rethrown unchanged.
   */
  private static final int NO_PRIV_TO_EXEC_SIDP_ERROR = 6550;

  protected CharacterSet getDestCharSet()
  {
    return destCharSet;
  }
  
  /**
   * Gets the  key corresponding to  the instanceID,instanceTS    and  the MidTier ID given.
   *
   */
  protected SecretKey getKey (String instanceID,String instanceTS ,String midtierID )
  {

    // The map key is the plain concatenation of the three strings, in the same order putKeyInfo
    // uses.
    return   getKeyInfo(instanceID+instanceTS+midtierID );

  }
  
  /**
   * Gets the  key corresponding to the  given keyPrefix.
   *
   */
  protected SecretKey getKeyInfo (String keyPrefix )
  {

    return keyInfoHM.get(keyPrefix);

  }
 
  /**
   * Holds one negotiation's inputs and its result; generateKey sets key only after the hash check
   * passes.
   */
  private class KeyInfo {
    
    private SecretKey key      = null; //generated key
    private String instanceId  = null;
    private String instanceTS  = null;
    private String midtierId   = null;
  }
  
  /**
   * Puts the key and related information in the HashMap
   *
   */
  protected void putKeyInfo (KeyInfo ki )
  {
    // Concatenates the fields in the same order as getKey, so getKey with the same three strings
    // finds this entry.
    keyInfoHM.put (ki.instanceId + ki.instanceTS + ki.midtierId, ki.key );
  }

  /**
   * Gets the nonce corresponding to the instanceId,instanceTS and the midtier id given.
   *
   */
  protected int getMTNonce(String instanceID,String instanceTS,String midtierID )
  {

      // Unboxes the stored Integer, so calling this for a key with no saved nonce throws
      // NullPointerException; setMTNonce must have run for the same three strings first.
      return nonceInfoHM.get(instanceID+instanceTS+midtierID);

  }

  /**
   * Saves the nonce corresponding to the instanceId,instanceTS and the midtier id given.
   *
   */
  protected void setMTNonce(String instanceID,String instanceTS,String midtierID,int seed )
  {

     nonceInfoHM.put(instanceID+instanceTS+midtierID,seed );

  }
  
  /**
   * Creating both maps here lets the getters run before initManager, returning null keys instead
   * of failing on a null map.
   */
  KeyManager(){

    keyInfoHM            = new HashMap<String, SecretKey>();
    nonceInfoHM          = new HashMap<String, Integer>();
    
  }

  /**
   * Initialize the Service
   */
  protected boolean initManager(OracleConnection dbConn ,String dispatcherID) throws XSException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, SQLException
  {
    
    // When a security manager is installed, the caller's context must hold the manageKeyManager
    // permission, or AccessController throws before any state changes.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      AccessController.checkPermission(MANAGE_KEYMAN_PERM);
    }

    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "MT: Initialize Key Manager  ...");
    }

    // Stored before negotiation because doHash looks up the session manager by this ID.
    dispatcherId = dispatcherID;
    
    KeyInfo ki = new KeyInfo();
    ki.midtierId = dispatcherID;
    XSSessionManagerImpl sessionManager = SessionManagerCache.get( dispatcherID);
    String instanceId = sessionManager.getInstanceId();
    String sessionMgrTS = sessionManager.getInstanceTS();
    String midTierId = sessionManager.getMidTierId();
     
    ki.instanceId = instanceId;
    ki.instanceTS = sessionMgrTS ;
      
    // generateKey either returns true or throws, so reaching the branch below means the key was
    // negotiated and checked.
    boolean ok = generateKey(ki ,dbConn) ;
    if(ok) {
      putKeyInfo(ki);
      // Seed 300: the first doHash call signs with 303, the next with 306.
      setMTNonce(instanceId ,sessionMgrTS ,midTierId  ,300);
    }
   return ok;

  }

  private String dispatcherId=null;

  private boolean generateKey(KeyInfo ki,OracleConnection dbConn) throws XSException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, SQLException
  {
   
    CallableStatement fixKeyCs = null; // Callable Statement
 
    int keySize=0; 
    int peerKeySzInt=0;
    int toDstCsid=0;

    // Passes 128 as the requested size and reads back a key size, a peer key size and a
    // character-set ID.
    String fixKeySiz = ("{call DBMS_XS_SIDP.fixDHKeySize( ?, ?, ?, ?)}");
    
    try {
        fixKeyCs = dbConn.prepareCall (fixKeySiz);
        fixKeyCs.setInt (1,128);
        fixKeyCs.registerOutParameter (2, java.sql.Types.INTEGER);
        fixKeyCs.registerOutParameter (3, java.sql.Types.INTEGER);
        fixKeyCs.registerOutParameter (4, java.sql.Types.INTEGER);
        fixKeyCs.execute ();
        // keySize is used as a byte count: it is multiplied by 8 for the private value's bit
        // length and by 2 for the hex width of the public value.
        keySize  = fixKeyCs.getInt(2);
        peerKeySzInt = fixKeyCs.getInt(3);
        toDstCsid = fixKeyCs.getInt(4);
        fixKeyCs.close ();
    } catch (SQLException s1) {
        if (s1.getErrorCode () == NO_PRIV_TO_EXEC_SIDP_ERROR)
        {
            throw new XSException("SESSION_MANAGER_INIT_FAIL", null,s1);
        }
        throw s1;
     }

    destCharSet = CharacterSet.make((short) toDstCsid); 
    
    // --------------------
    // Generate DH keypair
    // --------------------
    DHParameterSpec dhSkipParamSpec = new DHParameterSpec (skip1024Modulus, skip1024Base, keySize * 8);
    // Prepare to generate the key pair
    if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "MT: Generate DH keypair ...");
    }
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DH");
    // Uses the fixed modulus and base below with a private value length of keySize*8 bits; for
    // example, 128 bytes gives 1024 bits.
    keyPairGenerator.initialize(dhSkipParamSpec);

    KeyPair clientKeyPair = keyPairGenerator.generateKeyPair();

    // Get the generated public and private keys
    DHPrivateKey myPrivateKey = (DHPrivateKey) clientKeyPair.getPrivate();
    DHPublicKey myPublicKey = (DHPublicKey) clientKeyPair.getPublic();


    // -------- -------------
    // Initialization 
    // ----------------------
    if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "MT: Initialization ...");
    }
    KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
    keyAgree.init(myPrivateKey);

    // Create public key to send
    BigInteger y = myPublicKey.getY();

    // Example: a keySize of 128 builds the format "%0256X", so y is written as 256 upper-case hex
    // digits, left-padded with zeros.
    String keyString = String.format ("%0"+keySize*2+"X", y);

    byte mtIdBytes[] = null;
    // mtIdBytes stays null when no mid-tier ID is set; getBytes uses the platform default charset.
    if (ki.midtierId != null)
        mtIdBytes = ki.midtierId.getBytes ();
    
    String dhExchange = ("{call DBMS_XS_SIDP.doDHExchange( ?, ?, ?, ?)}");
    CallableStatement exchangeCs  =null;
    String peerPublicHex = null;
    byte[] peerHash = null;
    try {
         exchangeCs = dbConn.prepareCall (dhExchange);
         exchangeCs.setString (1, keyString);
         exchangeCs.setBytes (2, mtIdBytes);
         exchangeCs.registerOutParameter (3, java.sql.Types.VARCHAR);
         exchangeCs.registerOutParameter (4, java.sql.Types.BINARY);
         exchangeCs.execute ();
         // The peer's public value arrives as hex text, and its hash of the shared secret arrives
         // as raw bytes.
         peerPublicHex = exchangeCs.getString (3);
         peerHash = exchangeCs.getBytes (4);
                
         exchangeCs.close ();
     } catch (SQLException s1) {
      if (s1.getErrorCode () == NO_PRIV_TO_EXEC_SIDP_ERROR)
      {
         throw new XSException("SESSION_MANAGER_INIT_FAIL", null,s1);
      }
      throw s1;
    }


    // Parse the peer's public value
     BigInteger serverY = new BigInteger (peerPublicHex, 16);
            
    // Convert the peer's public value to a public key
    KeyFactory keyFactory = KeyFactory.getInstance("DH");

    // ------- -------------------
    // Derive keying material
    // ----------------------
 
    DHPublicKeySpec dhPeerPubKeySpec = new DHPublicKeySpec (serverY, skip1024Modulus, skip1024Base);
    // Rebuilds the peer's public key over the same modulus and base so doPhase can combine it with
    // our private key.
    DHPublicKey peerPublicKey = (DHPublicKey)
    keyFactory.generatePublic(dhPeerPubKeySpec);

    // true marks the last phase, which in a two-party exchange is also the only one.
    keyAgree.doPhase(peerPublicKey, true);
    byte [] secret = keyAgree.generateSecret();

    // Hash the shared secret twice and compare it with the hash sent by the server
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        
    // The secret is hashed twice, so keysPlain = SHA1(SHA1(secret)); the reset clears the digest
    // between the two passes.
    sha1.update(secret);
    byte[] firstHash = sha1.digest();
    sha1.reset();
    sha1.update(firstHash);
    byte[] keysPlain = sha1.digest();
        
    // A mismatch means the two sides did not derive the same secret; nothing is stored, and
    // initManager passes the exception on.
    if (!Arrays.equals(keysPlain, peerHash) )
    {
      throw new XSException("Key negotiation failed", new Exception () );
    }   

    // The double hash, not the raw secret, is what the connection turns into the key bytes.
    byte[] keyData = dbConn.getDerivedKeyInternal (keysPlain, 0);
        
      ki.key = new SecretKeySpec (keyData, "AES");
      return true;
  }

  /**
   * Returns a two-element array: [0] the HMAC-SHA1 of the data followed by the nonce bytes, and
   * [1] those nonce bytes, so the receiver can rebuild the same input.
   */
  protected byte[][] doHash (byte[] unHashedData) throws Exception {

      // Relies on initManager having set dispatcherId; the three strings read here select both the
      // key and the counter.
      XSSessionManagerImpl sessionManager = SessionManagerCache.get( dispatcherId );
	  String instanceID  = sessionManager.getInstanceId();
	  String instanceTS  = sessionManager.getInstanceTS();
	  String midTierId   = sessionManager.getMidTierId();
	  SecretKey key = getKey( instanceID , instanceTS, midTierId);
	  
      byte[] nonceVal = null;
      // Read, increment and write happen under this object's monitor, so concurrent callers each
      // get a distinct value; the HMAC itself is computed outside the lock.
      synchronized (this) {
        int seed = getMTNonce( instanceID, instanceTS, midTierId );//to return to user
		//increment the seed by 3
		
		seed = seed + 3;
		    
		setMTNonce( instanceID, instanceTS, midTierId, seed );
       		      
		nonceVal = RequestSigner.intToByteArray(seed);
      }

	  // Layout: all of unHashedData first, then the nonce bytes appended right after it.
	  byte[] forHmac = new byte[unHashedData.length + nonceVal.length];
      
	  System.arraycopy(unHashedData, 0, forHmac, 0,  unHashedData.length);
      System.arraycopy(nonceVal, 0, forHmac, unHashedData.length, nonceVal.length);
   	  // A new Mac is created on every call, so no Mac instance is shared between threads.
   	  Mac mac = Mac.getInstance("HmacSHA1");
	  mac.init (key); 
      byte[] hashedData = mac.doFinal(forHmac);

		byte[][] returnVal = new byte[2][];
      returnVal [0] = hashedData;
      returnVal [1] = nonceVal;

      return returnVal;
   }
    
/* skip 1024 bit modulus and base in byte form */
    private static final byte[] skip1024ModulusBytes = { (byte)0xD6, (byte)0xD0,
        (byte)0x2F, (byte)0x85, (byte)0xB5, (byte)0x11, (byte)0x11, (byte)0x1B,
        (byte)0xCF, (byte)0xD2, (byte)0xBD, (byte)0xB9, (byte)0x0B, (byte)0x69,
        (byte)0x7B, (byte)0x83, (byte)0xFC, (byte)0x3C, (byte)0x90, (byte)0xA7,
        (byte)0xE1, (byte)0x2F, (byte)0x80, (byte)0x50, (byte)0x39, (byte)0x68,
        (byte)0xFD, (byte)0xCF, (byte)0xB3, (byte)0xB9, (byte)0x2E, (byte)0x41,
        (byte)0xF0, (byte)0x08, (byte)0x27, (byte)0x61, (byte)0x27, (byte)0xBE,
        (byte)0x8F, (byte)0x87, (byte)0xEA, (byte)0xF9, (byte)0x0C, (byte)0xDE,
        (byte)0x60, (byte)0x5F, (byte)0xEE, (byte)0xA3, (byte)0x74, (byte)0x3C,
        (byte)0x94, (byte)0x70, (byte)0xD0, (byte)0x3E, (byte)0xF1, (byte)0x5F,
        (byte)0x1C, (byte)0xDC, (byte)0xB9, (byte)0x33, (byte)0xA7, (byte)0x9E,
        (byte)0xEA, (byte)0xB9, (byte)0x5E, (byte)0xD0, (byte)0xF2, (byte)0xE4,
        (byte)0xC4, (byte)0xFF, (byte)0x53, (byte)0x86, (byte)0x9C, (byte)0x71,
        (byte)0xB7, (byte)0x43, (byte)0x76, (byte)0x72, (byte)0x6A, (byte)0x4C,
        (byte)0x1D, (byte)0x94, (byte)0x49, (byte)0x22, (byte)0xBD, (byte)0x61,
        (byte)0x51, (byte)0xCB, (byte)0xDB, (byte)0xDB, (byte)0x04, (byte)0x2A,
        (byte)0x82, (byte)0x55, (byte)0x18, (byte)0x65, (byte)0xC3, (byte)0xF6,
        (byte)0xDD, (byte)0xC5, (byte)0xFB, (byte)0x3B, (byte)0x1A, (byte)0x2A,
        (byte)0xDE, (byte)0x7B, (byte)0xC9, (byte)0x2F, (byte)0x1E, (byte)0x1F,
        (byte)0x1A, (byte)0xC2, (byte)0xD1, (byte)0x6F, (byte)0xBB, (byte)0x4B,
        (byte)0xA5, (byte)0xB9, (byte)0xF5, (byte)0x31, (byte)0x0E, (byte)0x8A,
        (byte)0xA6, (byte)0xBF, (byte)0xF8, (byte)0x73, (byte)0xEF, (byte)0x13 };

        /**
         * Signum 1 reads the array as a positive unsigned big-endian number, whatever the high bit
         * of its first byte.
         */
        private static final BigInteger skip1024Modulus =
                   new BigInteger(1, skip1024ModulusBytes);

    /* Base used with skip 1024 bit modulus */
    private static final byte[] skip1024BaseBytes = {
        (byte)0x9F, (byte)0xA2, (byte)0x29, (byte)0x30, (byte)0x98, (byte)0xFD,
        (byte)0x74, (byte)0xB8, (byte)0xD1, (byte)0xB4, (byte)0xCB, (byte)0xF4,
        (byte)0x04, (byte)0xDB, (byte)0xF0, (byte)0x1C, (byte)0x3F, (byte)0x18,
        (byte)0xE3, (byte)0x74, (byte)0x45, (byte)0x57, (byte)0x2A, (byte)0x0D,
        (byte)0x80, (byte)0x7F, (byte)0xC2, (byte)0x1C, (byte)0x54, (byte)0xC0,
        (byte)0x62, (byte)0x8D, (byte)0xD3, (byte)0xAD, (byte)0x33, (byte)0x49,
        (byte)0xD1, (byte)0x54, (byte)0x5B, (byte)0x03, (byte)0xE1, (byte)0xC3,
        (byte)0xC6, (byte)0x3D, (byte)0xFB, (byte)0xCF, (byte)0x7A, (byte)0xAD,
        (byte)0xA4, (byte)0xDE, (byte)0x2C, (byte)0xD5, (byte)0x67, (byte)0x67,
        (byte)0xB2, (byte)0x4C, (byte)0xA6, (byte)0xBA, (byte)0xB0, (byte)0x1F,
        (byte)0x22, (byte)0x44, (byte)0xF2, (byte)0xE5, (byte)0x7B, (byte)0x43,
        (byte)0xA3, (byte)0x15, (byte)0x8B, (byte)0x6A, (byte)0xB1, (byte)0x67,
        (byte)0x49, (byte)0xA9, (byte)0x41, (byte)0x03, (byte)0xD5, (byte)0x53,
        (byte)0x62, (byte)0xFC, (byte)0xF6, (byte)0x4D, (byte)0x02, (byte)0x9B,
        (byte)0x9A, (byte)0x99, (byte)0x96, (byte)0xA5, (byte)0x56, (byte)0x89,
        (byte)0x78, (byte)0x3A, (byte)0x80, (byte)0x8F, (byte)0x18, (byte)0x72,
        (byte)0x3C, (byte)0x38, (byte)0x7B, (byte)0x9E, (byte)0x43, (byte)0x8F,
        (byte)0x90, (byte)0x01, (byte)0x0D, (byte)0x3E, (byte)0xA4, (byte)0x4A,
        (byte)0xAE, (byte)0x87, (byte)0x24, (byte)0xFE, (byte)0xC4, (byte)0x0F,
        (byte)0x0B, (byte)0xB1, (byte)0x5E, (byte)0x87, (byte)0xE3, (byte)0x27,
        (byte)0x57, (byte)0xC7, (byte)0xA2, (byte)0x5F, (byte)0x45, (byte)0x6C,
        (byte)0x10, (byte)0x85};

    /**
     * Read the same way as the modulus; this value is used both to generate our key pair and to
     * rebuild the peer's public key.
     */
    private static final BigInteger skip1024Base =
                new BigInteger(1, skip1024BaseBytes);

 }
