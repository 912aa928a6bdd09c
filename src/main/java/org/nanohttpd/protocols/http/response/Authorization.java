/*
 * Builds and checks HTTP Basic and Digest authentication for a server response. A caller picks the
 * scheme with setAuthType and sets the realm, user name and password, plus the request method for
 * Digest. It then calls resetAuthStatus, passes the client's Authorization header to
 * parseAuthHeader and reads the outcome from authStatus. On failure, authHeader and authBody
 * supply the challenge header value and a 401 HTML page. The nonce is created once per instance,
 * so every Digest challenge from the same object carries the same nonce, and the check compares
 * against that value.
 */
package org.nanohttpd.protocols.http.response;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * One instance holds the configuration and the result of the last check, so reusing it for another
 * request needs resetAuthStatus first.
 */
public class Authorization {
//------------------------------------------------------------------------------
// Constants (local)
//------------------------------------------------------------------------------
    // Authorization Types
    // Basic Authorization
    public static final int AUTHORIZATION_BASIC  = 0;
    // Digest Authorization
    public static final int AUTHORIZATION_DIGEST = 1;
    // No Authorization
    public static final int AUTHORIZATION_NOAUTH = 2;

    // The format message of Authorization header
    private final String[] AUTH_HEADER_FMT
        = { "Basic realm=\"%s\""                        // for Basic Auth Realm=<Name>
          , "Digest realm=\"%s\", nonce=\"%s\""         // for Digest Auth Realm=<Name> Nonce=<nonce>
           };

    // The format message of Authorization body
    private final String AUTH_BODY
         = "<html>"
          +"<head>"
          + "<title>401 Authorization Required</title>"
          +"</head>"
          +"<body>"
          + "<h1>Authorization Required</h1>"
          +"</body>"
          +"</html>";

    /**
     * parseAuthHeader searches these in this order and compares the index of the match with
     * mAuthType, so position 0 must stay Basic and 1 Digest, matching AUTHORIZATION_BASIC,
     * AUTHORIZATION_DIGEST and the AUTH_HEADER_FMT entries.
     */
    private final String[] AUTH_TYPE_STR = {"Basic", "Digest"};

    // The character set for Basic Auth Base 64 encoding
    private final String basis_64
        = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
         +"abcdefghijklmnopqrstuvwxyz"
         +"0123456789+/";
    // The field name of Digest Auth for parsing
    // The index of field value
    private final int DIGEST_USERNAME = 0;
    private final int DIGEST_REALM    = 1;
    private final int DIGEST_NONCE    = 2;
    private final int DIGEST_URI      = 3;
    private final int DIGEST_RESPONSE = 4;
    // The number of field
    private final int DIGEST_DATA_MAX = 5;

    /**
     * Key names in the same order as the DIGEST_ indices; parseAuthHeaderDigest walks this array
     * and switches on the index, so reordering either one changes which value is checked against
     * which stored field.
     */
    private final String[] DIGEST_PARAM
         = {"username"
           ,"realm"
           ,"nonce"
           ,"uri"
           ,"response"
           };

//------------------------------------------------------------------------------
// Variables (local)
//------------------------------------------------------------------------------
    // Define Realm name to return the header of client
    private String mRealm     = "Live-Reporter";
    // Define Authorization Type to return the header of client
    private int    mAuthType  = AUTHORIZATION_NOAUTH;
    // User Name to return the header of client
    private String mUserName;
    // User Password to return the header of client
    private String mPassword;
    // Nonce to return the header of client
    private String mNonce;
    // Client Header
    private String mHeader;
    // Authorization Response Result
    private boolean mAuthStatus;
    // Information for Digest Auth
    private String mMethod;
    /**
     * Only parseAuthHeaderDigest sets these, and it reads them back when it computes and compares
     * the expected response.
     */
    private String mURI;
    private String mResponse;

//------------------------------------------------------------------------------
// Setter
//------------------------------------------------------------------------------
    public void setAuthType(int authType) { mAuthType = authType; };
    public void setRealm(String realm) { mRealm = realm; };
    public void setMethod(String method) { mMethod = method; }
    public void setUserName(String userName) { mUserName = userName; };
    public void setPassword(String password) { mPassword = password; };
    public boolean authStatus() { return mAuthStatus; };
    public void setNonce(String nonce) { mNonce = nonce; }
    /**
     * Must run after setAuthType and before each new check: Basic and Digest start as failed until
     * a header matches, while NOAUTH or any other type value counts as passed without parsing.
     */
    public void resetAuthStatus() {
        mAuthStatus = false;

        switch (mAuthType) {
        case AUTHORIZATION_BASIC: // nobreak through
        case AUTHORIZATION_DIGEST:
            break;

        default: // no authorization required
           mAuthStatus = true;
            break;
        }
    };

//------------------------------------------------------------------------------
// Constructor
//------------------------------------------------------------------------------
    public Authorization() {
        super();
        mRealm    = "Live-Reporter";
        mAuthType = AUTHORIZATION_NOAUTH;
        // Fills mNonce once per instance; setNonce can replace it later.
        setNonceValue();

    }//  Authorization()

//------------------------------------------------------------------------------
// Methods (local)
//------------------------------------------------------------------------------
    private void setNonceValue()
    {
        Random rnd = new SecureRandom();
        int val;

        if (rnd != null) {
            mNonce = "";
            for (int i = 0; i < 8; i++) {
                // Each draw is 0 to 65534 and is printed as four lowercase hex digits, for example
                // 255 gives "00ff", so eight draws make a 32-character nonce.
                val = rnd.nextInt(65535);
                mNonce += String.format("%04x", val);
            }
        }
    }

    public String authBody() {
        return AUTH_BODY;
    }

    /**
     * For NOAUTH, mHeader is left unchanged, so the result is the previously built header, or null
     * if none was ever built.
     */
    public String authHeader() {

        switch (mAuthType) {
        case AUTHORIZATION_BASIC:
            mHeader = String.format(AUTH_HEADER_FMT[mAuthType], mRealm);
            break;

        case AUTHORIZATION_DIGEST:
            mHeader = String.format(AUTH_HEADER_FMT[mAuthType], mRealm, mNonce);
            break;

        default: // Nothing to do
            break;
        }

        return mHeader;
    }//  authHeader()

    public void parseAuthHeader(String header) {
        if (null == header) {
            return;
        }

        int i = 0;
        int pos = 0;
        // Stops at the first scheme name found anywhere in the header; i ends at
        // AUTH_TYPE_STR.length when neither name appears.
        for (i = 0; i < AUTH_TYPE_STR.length; i++) {
            pos = header.indexOf(AUTH_TYPE_STR[i]);
            if (pos != -1) {
                break;
            }//  _if (pos != -1)
        }//  _for (i = 0; i < AUTH_TYPE_STR.length; i++)

        if ((i < AUTH_TYPE_STR.length)
            &&(i == mAuthType))
        {
            // Right Authorization Type
            // Parse Credentials
            pos += AUTH_TYPE_STR[i].length();
            // Requires more than two characters after the scheme name, then skips one character,
            // the separating space, so "Basic YWI=" hands "YWI=" to the Basic check.
            if (header.substring(pos).length() > 2) {
                String credentials = header.substring(pos + 1);

                switch (i) {
                case AUTHORIZATION_BASIC:
                    parseAuthHeaderBasic(credentials);
                    break;

                case AUTHORIZATION_DIGEST:
                    parseAuthHeaderDigest(credentials);
                    break;

                default:
                    mAuthStatus = true;
                    break;
                }
            }
        }
    }//  parseAuthHeader(String header)

    /**
     * Standard Base64 of the first srcLen bytes: full three-byte groups go through the loop, and a
     * tail of one or two bytes is padded with "==" or "=". For "ab" (0x61 0x62) the loop is
     * skipped and the tail yields indices 24, 22 and 8, giving "YWI=".
     */
    private String base64encode(byte[] srcBuf, int srcLen) {
        byte[] b64 = basis_64.getBytes();
        // prepare the destination buffer (4 output bytes per 3 input bytes, padded).
        byte[] temp = new byte[(srcLen + 2) / 3 * 4];
        int i = 0;
        int p = 0;

        // Manipulate the buffer with converting from binary to Base64
        for (; i < srcLen - 2; i += 3) {
            temp[p] = b64[srcBuf[i] >> 2 & 0x3f];
            p++;
            temp[p] = b64[(srcBuf[i] & 3) << 4 | (srcBuf[i+1] & 0xf0) >> 4];
            p++;
            temp[p] = b64[(srcBuf[i+1] & 0x0f) << 2 | (srcBuf[i+2] & 0xc0) >> 6];
            p++;
            temp[p] = b64[srcBuf[i+2] & 0x3f];
            p++;
        }

        // i is below srcLen only when one or two bytes remain after the last full group.
        if (i < srcLen) {
            // set 6 bit data
            temp[p] = b64[srcBuf[i] >> 2 & 0x3f];
            p++;
            // With one byte left, its low two bits make the second symbol and two '=' follow (this
            // one and the one after the if). With two bytes left, three symbols and a single '='
            // are written.
            if (i == (srcLen - 1)) {
                temp[p] = b64[(srcBuf[i] & 3) << 4];
                p++;
                temp[p] = '=';
                p++;
            } else {
                temp[p] = b64[(srcBuf[i] & 3) << 4 | (srcBuf[i+1] & 0xf0) >> 4];
                p++;
                temp[p] = b64[(srcBuf[i+1] & 0x0f) << 2];
                p++;
            }
            temp[p] = '=';
            p++;
        }
        return new String(temp, 0, p);

    }


    /**
     * Passes only when the client's token equals the Base64 of "user:password" exactly; a mismatch
     * leaves mAuthStatus as it was.
     */
    private void parseAuthHeaderBasic(String credentials) {
        // Make confirmation string from user name and password
        String authInfo
            = String.format("%s:%s", mUserName, mPassword);

        String base64dat
            = base64encode(authInfo.getBytes(), authInfo.getBytes().length);
        // Cuts the token at a line break if the header text still carries one.
        int pos = credentials.indexOf("\r\n");
        String credential = credentials;

        if (pos != -1) {
            credential = credentials.substring(0, pos);
        }
        // Compares a credential received from client to
        // a credential made from user name and password.
        // If they match, the authorization is passed.
        if (credential.compareTo(base64dat) == 0) {
            mAuthStatus = true;
        }//  _if (credential.compareTo(base64dat) == 0)

    }//  parseAuthHeaderBasic(String credentials)


    /**
     * Checks username, realm and nonce against the stored values and requires non-empty uri and
     * response, stopping at the first failing field; i reaches the array length only when all five
     * pass.
     */
    private void parseAuthHeaderDigest(String credentials) {
        // argument string is combination of multiple information
        // extract each value from the argument string
        int i = 0;
        boolean status = true;
        String value;
        String temp;

        for (i = 0; i < DIGEST_PARAM.length; i++) {
            status = true;
            switch (i) {
            case DIGEST_USERNAME: // user name
                value = parseByKeyName(credentials, DIGEST_PARAM[i]);
                if (mUserName.compareTo(value) != 0) {
                    status = false;
                }
                break;

            case DIGEST_REALM: // realm
                value = parseByKeyName(credentials, DIGEST_PARAM[i]);
                if (mRealm.compareTo(value) != 0) {
                    status = false;
                }
                break;

            case DIGEST_NONCE: // nonce
                value = parseByKeyName(credentials, DIGEST_PARAM[i]);
                if (mNonce.compareTo(value) != 0) {
                    status = false;
                }
                break;

            case DIGEST_URI: // uri
                mURI = parseByKeyName(credentials, DIGEST_PARAM[i]);
                if (mURI.length() <= 0) {
                    status = false;
                }
                break;

            case DIGEST_RESPONSE: // response
                mResponse = parseByKeyName(credentials, DIGEST_PARAM[i]);
                if (mResponse.length() <= 0) {
                    status = false;
                }//  _if (mResponse.length() <= 0)
                break;

            default: // cannot reach here
                break;
            }
            if (status == false) {
                break;
            }
        }//  _for (i = 0; i < DIGEST_PARAM.length; i++)
        // The expected value is MD5(MD5(user:realm:password):nonce:MD5(method:uri)) in lowercase
        // hex, the Digest form without qop, so mMethod must be set before parsing.
        if (i >= DIGEST_PARAM.length) {
            // All fields were checked, so calculate the expected
            // digest response by ourselves.
            temp = String.format("%s:%s:%s"
                                , mUserName
                                , mRealm
                                , mPassword);
            String A1 = MD5SumString(temp);
            temp = String.format("%s:%s"
                                , mMethod
                                , mURI);
            String A2 = MD5SumString(temp);
            temp = String.format("%s:%s:%s"
                                , A1
                                , mNonce
                                , A2);
            String A3 = MD5SumString(temp);
            // Compare the string made from each field with what is
            // set in the authorization header
            if (mResponse.compareToIgnoreCase(A3) == 0) {
                mAuthStatus = true;
            }
        }//  _if (i >= DIGEST_PARAM.length)
    }//  parseAuthHeaderDigest()

    /**
     * Finds the first occurrence of keyName, requires =" directly after it and returns the text up
     * to the next quote; a missing key or a different form yields "". For example, in
     * username="bob", realm="x" the key username gives bob.
     */
    private String parseByKeyName(String source, String keyName) {
        String value;
        int pos = source.indexOf(keyName);
        if (pos == -1) {
            value = "";
        } else {
            pos += keyName.length();
            if (source.substring(pos, pos + "=\"".length()).compareTo("=\"") != 0)
            {
                value = "";
            } else {
                pos += "=\"".length();
                int endPos = source.indexOf("\"", pos);
                value = source.substring(pos, endPos);
            }//  _if()
        }//  _if()
        return value;
    }// parseByKeyName(String source, String keyName)


    /**
     * Returns the MD5 of the platform-default bytes of src as 32 lowercase hex characters, or ""
     * when MD5 is unavailable.
     */
    public String MD5SumString(String src) {
        String dst = "";

        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            if (md5 == null) {
                return dst;
            }
        } catch (NoSuchAlgorithmException e) {
            return dst;
        }

        byte[] md5dat = md5.digest(src.getBytes());
        for (byte b : md5dat) {
            // %02x on a byte prints its unsigned value, so -1 becomes "ff" and each byte adds
            // exactly two characters.
            dst += String.format("%02x", b);
        }
        return dst;
    }//  MD5SumString(String src)

}//  class Authorization
