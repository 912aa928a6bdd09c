/*
 * Server-side check of RTSP client credentials for Basic or Digest authentication. The caller
 * picks a scheme with setAuthType and supplies realm, method, user name and password. It then
 * calls resetAuthStatus, sends the challenge string from authHeader, feeds the client's
 * Authorization line to parseAuthHeader and reads the outcome from authStatus. Digest state is
 * shared across those calls: authHeader stores a fresh nonce that parseAuthHeaderDigest later
 * requires the client to echo, so the challenge must be issued before a reply is parsed.
 */
package net.evravan.live_reporter_plus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RTSPWaitAuthorization {
    /**
     * The Basic and Digest values double as indexes into AUTH_HEADER_FMT and AUTH_TYPE_STR, so
     * their order must stay aligned with those arrays.
     */
    public static final int WAITAUTH_BASIC = 0;
    public static final int WAITAUTH_DIGEST = 1;
    public static final int WAITAUTH_NOAUTH = 2;

    private final String[] AUTH_HEADER_FMT = {
            "WWW-Authenticate: Basic realm=\"%s\"",
            "WWW-Authenticate: Digest realm=\"%s\", nonce=\"%s\""
    };
    private final String AUTH_HEADER = "Authorization:";
    private final String[] AUTH_TYPE_STR = {
            "Basic",
            "Digest"
    };
    /**
     * Standard Base64 alphabet; each 6-bit group of input indexes straight into it.
     */
    private final String basis_64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private int mAuthType;

    private String mMethod;
    private String mRealm;
    private String mNonce;
    private String mURI;
    private String mResponse;

    private String mUserName;
    private String mPassword;

    /**
     * Last challenge built by authHeader; it is returned again unchanged when the auth type needs
     * no challenge.
     */
    private String mHeader;

    private String mBase64;

    public void setAuthType(int authType) {
        mAuthType = authType;
    }
    public void setRealm(String realm) {
        mRealm = realm;
    }
    public void setMethod(String method) {
        mMethod = method;
    }
    public void setUserName(String userName) {
        mUserName = userName;
    }
    public void setPassword(String password) {
        mPassword = password;
    }
    public boolean authStatus() {
        return mAuthStatus;
    }
    /**
     * Must run before each new exchange: Basic and Digest start unauthenticated, while no-auth and
     * any unknown type count as passed at once.
     */
    public void resetAuthStatus() {
        mAuthStatus = false;
        switch (mAuthType) {
            case WAITAUTH_BASIC:
            case WAITAUTH_DIGEST:
                break;
            case WAITAUTH_NOAUTH:
            default:
                mAuthStatus = true;
                break;
        }
    }

    /**
     * Stays false for Basic or Digest until a matching Authorization line is parsed; only
     * resetAuthStatus ever sets it back to false.
     */
    private boolean mAuthStatus;

    /**
     * Indexes into DIGEST_PARAM, used as switch labels while the Digest fields are checked in that
     * order.
     */
    private final int DIGEST_USERNAME = 0;
    private final int DIGEST_REALM = 1;
    private final int DIGEST_NONCE = 2;
    private final int DIGEST_URI = 3;
    private final int DIGEST_RESPONSE = 4;
    private final int DIGEST_DATA_MAX = 5;
    private final String[] DIGEST_PARAM = {
            "username",
            "realm",
            "nonce",
            "uri",
            "response"
    };

    public RTSPWaitAuthorization() {
        ;
    }
    public boolean open() {
        return true;
    }
    public void close() {
        return;
    }
    /**
     * Builds a 32-character lowercase hex nonce from eight random values below 0xffff, each
     * zero-padded to four digits; for example 0x3a7 becomes 03a7.
     */
    private void setNonceValue() {
        SecureRandom rnd = new SecureRandom();
        if (rnd != null) {
            mNonce = "";
            for (int i = 0; i < 8; i++) {
                int val = rnd.nextInt(0x0000ffff);
                mNonce = mNonce + String.format("%04x",val);
            }
        }
    }
    /**
     * Digest draws a new nonce on every call, so only the most recent challenge can be answered;
     * for no-auth, the header from an earlier call is returned, or null if there was none.
     */
    public String authHeader() {
        switch (mAuthType) {
            case WAITAUTH_BASIC:
                mHeader = String.format(AUTH_HEADER_FMT[mAuthType],mRealm);
                break;
            case WAITAUTH_DIGEST:
                setNonceValue();
                mHeader = String.format(AUTH_HEADER_FMT[mAuthType],mRealm,mNonce);
                break;
            case WAITAUTH_NOAUTH:
            default:
                break;
        }
        return mHeader;
    }

    /**
     * Accepts the line only if it starts with Authorization: in any letter case, names Basic or
     * Digest, and that scheme equals the configured type; otherwise it returns with mAuthStatus
     * untouched.
     */
    public void parseAuthHeader(String header) {
        do {
            int i;
            int pos = 0;

            if (header.length() <= AUTH_HEADER.length()) {
                break;
            }
            if (header.substring(0,AUTH_HEADER.length()).compareToIgnoreCase(AUTH_HEADER) != 0) {
                break;
            }
            // Basic is searched before Digest, so i becomes the index of the first scheme name
            // found anywhere in the line, which equals the matching auth type constant.
            for (i=0; i<AUTH_TYPE_STR.length; i++) {
                pos = header.indexOf(AUTH_TYPE_STR[i]);
                if (pos != -1) {
                    break;
                }
            }
            if (i >= AUTH_TYPE_STR.length) {
                break;
            }
            if (i != mAuthType) {
                break;
            }
            pos += AUTH_TYPE_STR[i].length();
            // Rejects a line with two or fewer characters after the scheme name; the one character
            // after the name, normally a space, is skipped, so for Authorization: Basic abc the
            // parameters are abc.
            if (header.substring(pos).length() <= 2) {
                break;
            }
            String params = header.substring(pos+1);
            switch (i) {
                case WAITAUTH_BASIC:
                    this.parseAuthHeaderBasic(params);
                    break;
                case WAITAUTH_DIGEST:
                    this.parseAuthHeaderDigest(params);
                    break;
                case WAITAUTH_NOAUTH:
                default:
                    mAuthStatus = true;
                    break;
            }
        } while (false);
        return;
    }


    /**
     * Encodes three bytes at a time into four alphabet characters, then pads a one-byte tail with
     * two equals signs and a two-byte tail with one; an empty input gives an empty string.
     */
    private String base64encode(byte[] srcBuf,int srcLen) {
        byte[] b64 = basis_64.getBytes();
        // Four output characters for every started group of three input bytes
        byte[] temp = new byte[(srcLen + 2) / 3 * 4];
        int i,p = 0;

        for (i=0; i<srcLen-2; i+=3) {
            // The masks strip the sign extension Java applies when a negative byte is shifted,
            // keeping every index within 0 to 63.
            temp[p] = b64[(srcBuf[i]   >> 2) & 0x3f];
            p++;
            temp[p] = b64[((srcBuf[i]   & 0x03) << 4) | ((srcBuf[i+1] & 0xf0) >> 4)];
            p++;
            temp[p] = b64[((srcBuf[i+1] & 0x0f) << 2) | ((srcBuf[i+2] & 0xc0) >> 6)];
            p++;
            temp[p] = b64[(srcBuf[i+2]) & 0x3f];
            p++;
        }
        if (i < srcLen) {
            temp[p] = b64[(srcBuf[i]   >> 2) & 0x3f];
            p++;
            if (i == (srcLen-1)) {
                temp[p] = b64[((srcBuf[i]   & 0x03) << 4)];
                p++;
                temp[p] = '=';
                p++;
            } else {
                temp[p] = b64[((srcBuf[i]   & 0x03) << 4) | ((srcBuf[i+1] & 0xf0) >> 4)];
                p++;
                temp[p] = b64[((srcBuf[i+1] & 0x0f) << 2)];
                p++;
            }
            temp[p] = '=';
            p++;
        }
        return new String(temp,0,p);
    }

    /**
     * Encodes user:password with the platform default charset and compares it exactly with the
     * token up to the first CRLF; any mismatch leaves mAuthStatus false.
     */
    private void parseAuthHeaderBasic(String data) {
        String authInfo;
        String base64dat;
        String token;
        int pos = 0;

        do {
            authInfo = String.format("%s:%s",mUserName,mPassword);
            base64dat = base64encode(authInfo.getBytes(),authInfo.getBytes().length);
            pos = data.indexOf("\r\n");
            token = data;
            if (pos != -1) {
                token = data.substring(0,pos);
            }
            if (token.compareTo(base64dat) == 0) {
                mAuthStatus = true;
            }
        } while (false);
    }
    /**
     * Requires username, realm and nonce to equal the stored values exactly and uri and response
     * to be non-empty, stopping at the first failure; a missing field reads as an empty string.
     */
    private void parseAuthHeaderDigest(String data) {
        int i;
        do {
            for (i = 0; i<DIGEST_PARAM.length; i++) {
                boolean status = true;
                switch (i) {
                    case DIGEST_USERNAME:        {
                        String value = parseByKeyName(data,DIGEST_PARAM[i]);
                        if (mUserName.compareTo(value) != 0) {
                            status = false;
                        }
                    }break;
                    case DIGEST_REALM:           {
                        String value = parseByKeyName(data,DIGEST_PARAM[i]);
                        if (mRealm.compareTo(value) != 0) {
                            status = false;
                        }
                    }break;
                    case DIGEST_NONCE:           {
                        String value = parseByKeyName(data,DIGEST_PARAM[i]);
                        if (mNonce.compareTo(value) != 0) {
                            status = false;
                        }
                    }break;
                    case DIGEST_URI:             {
                        mURI = parseByKeyName(data,DIGEST_PARAM[i]);
                        if (mURI.length() <= 0) {
                            status = false;
                        }
                    }break;
                    case DIGEST_RESPONSE:        {
                        mResponse = parseByKeyName(data,DIGEST_PARAM[i]);
                        if (mResponse.length() <= 0) {
                            status = false;
                        }
                    }break;
                    default:
                        break;
                }
                if (status == false) {
                    break;
                }
            }
            // An early break leaves i below the array length, meaning some field failed, so the
            // hash step is skipped.
            if (i < DIGEST_PARAM.length) {
                break;
            }
            // response = MD5(MD5(user:realm:password):nonce:MD5(method:uri))
            String temp = String.format("%s:%s:%s",mUserName,mRealm,mPassword);
            String A1 = MD5SumString(temp);
            temp = String.format("%s:%s",mMethod,mURI);
            String A2 = MD5SumString(temp);
            temp = String.format("%s:%s:%s",A1,mNonce,A2);
            String A3 = MD5SumString(temp);
            // The hex case of the client's response is ignored, since MD5SumString always yields
            // lowercase digits.
            if (mResponse.compareToIgnoreCase(A3) == 0) {
                mAuthStatus = true;
            }
        } while (false);
    }
    /**
     * Returns the quoted value after the first occurrence of keyName, which must be followed
     * directly by =" ; for username="bob", realm="r" the key username yields bob, and any missing
     * part yields an empty string.
     */
    private String parseByKeyName(String source,String keyName) {
        String value;
        int pos = 0;
        int endPos;
        int startPos;

        do {
            pos = source.indexOf(keyName);
            if (pos == -1) {
                value = "";
                break;
            }
            pos += keyName.length();
            if (!source.startsWith("=\"",pos)) {
                value = "";
                break;
            }
            startPos = pos + "=\"".length();
            endPos = source.indexOf("\"",startPos);
            if (endPos == -1) {
                value = "";
                break;
            }
            value = source.substring(startPos,endPos);
        } while (false);
        return value;
    }

    /**
     * Returns the digest of the default-charset bytes as 32 lowercase hex digits, or an empty
     * string if the MD5 algorithm is unavailable.
     */
    public String MD5SumString(String src) {
        String dst = "";
        MessageDigest md5;

        do {
            try {
                md5 = MessageDigest.getInstance("MD5");
                if (md5 == null) {
                    break;
                }
            } catch (NoSuchAlgorithmException e) {
                break;
            }

            byte[] md5dat = md5.digest(src.getBytes());
            for (byte b : md5dat) {
                dst = dst + String.format("%02x",b);
            }
        } while (false);

        return dst;
    }


}
