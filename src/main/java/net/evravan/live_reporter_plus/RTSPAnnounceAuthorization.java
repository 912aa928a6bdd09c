/*
 * Builds the Authorization header an RTSP client sends after the server challenges it.
 * parseAuthHeader reads a WWW-Authenticate line and sets the scheme to Basic, Digest or none; for
 * Digest it also stores the realm and nonce. authHeader then formats the matching header from the
 * user name and password, and for Digest also from the method and URI, which must be set
 * beforehand. Basic credentials go through a local Base64 encoder, and the Digest response is
 * built from three MD5 hashes. isGetNonceValue tells whether the parsed challenge gives enough to
 * answer.
 */
package net.evravan.live_reporter_plus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RTSPAnnounceAuthorization
{
  /**
   * Holds one of the ANNOUNCEAUTH_* values, which also index AUTH_TYPE_STR and
   * AUTHORIZATION_FORMAT, so the order of those arrays must match the constants.
   */
  private int mAuthType;
  private String mHeader;
  private String mUserName;
  private String mPassword;
  private String mMethod;
  private String mURI;
  /**
   * Filled only by parseDigestParams; an empty string means the challenge lacked the field or gave
   * it empty.
   */
  private String mRealm;
  private String mNonce;
  private boolean mAuthStatus;

  public void setUserName(String arg)
  {
    mUserName = arg;
    return;
  }

  public void setPassword(String arg)
  {
    mPassword = arg;
    return;
  }

  public void setAuthType(int arg)
  {
    mAuthType = arg;
    return;
  }

  public int authType()
  {
    return( mAuthType );
  }

  public void setMethod(String arg)
  {
    mMethod = arg;
    return;
  }

  public void setURI(String arg)
  {
    mURI = arg;
    return;
  }

  private final String WWW_AUTHENTICATE = "WWW-Authenticate:";
  /**
   * A scheme's position here becomes the stored auth type, 0 for Basic and 1 for Digest.
   */
  private final String[] AUTH_TYPE_STR = { "Basic", "Digest" };
  /**
   * Each key includes the opening quote, so a match leaves the value starting right after it.
   */
  private final String[] DIGEST_PARAMS = { "realm=\"", "nonce=\"", };
  private final int DIGEST_REALM = 0;
  private final int DIGEST_NONCE = 1;
  private final int DIGEST_PARAMMAX = 2;
  public static final int ANNOUNCEAUTH_BASIC = 0;
  public static final int ANNOUNCEAUTH_DIGEST = 1;
  public static final int ANNOUNCEAUTH_NOAUTH = 2;
  /**
   * Each format ends in CRLF, so the result can be appended directly as a request header line.
   */
  private final String[] AUTHORIZATION_FORMAT =
  {
    "Authorization: Basic %s\r\n",
    "Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"\r\n",
  };

  private final String basis_64 =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public RTSPAnnounceAuthorization()
  {

  }
  
  public boolean open()
  {
    return( true );
  }
  
  public void close()
  {
    return;
  }
  
  public void parseAuthHeader(String arg)
  {
    // Starting from no-auth means any line that is not a recognised challenge leaves the object in
    // that state.
    mAuthType = ANNOUNCEAUTH_NOAUTH;
    // The line must be strictly longer than the prefix, which is matched without regard to case; a
    // null argument throws here.
    if( WWW_AUTHENTICATE.length() < arg.length() &&
        arg.substring( 0, WWW_AUTHENTICATE.length() ).compareToIgnoreCase( WWW_AUTHENTICATE ) == 0 )
    {
      // Leading spaces are dropped and runs of spaces collapsed, so "WWW-Authenticate:   Digest
      // realm=..." becomes "Digest realm=..." and the scheme is the first token.
      String temp = arg.substring( WWW_AUTHENTICATE.length() ).replaceAll( "^ +", "" ).
        replaceAll( " +", " " );
      String[] splits = temp.split( "\\ " );
      if( splits.length > 0 )
      {
        int i;
        for( i = 0; i < splits.length; i++ )
        {
          if( splits[ i ].length() > 0 )
            break;
        }
        // A value with nothing after the colon splits into one empty token and falls through here,
        // keeping no-auth.
        if( i < splits.length )
        {
          for( i = 0; i < AUTH_TYPE_STR.length; i++ )
          {
            if( splits[ 0 ].compareToIgnoreCase( AUTH_TYPE_STR[ i ] ) == 0 )
              break;
          }
          if( i < AUTH_TYPE_STR.length )
          {
            switch( i )
            {
            // Basic needs nothing further; realm and nonce from an earlier Digest challenge are
            // left as they were.
            case ANNOUNCEAUTH_BASIC:
              break;
              
            case ANNOUNCEAUTH_DIGEST:
              // The whole remainder is passed on, so the parameters are found anywhere after the
              // scheme name.
              parseDigestParams( temp );
              break;

            default:
              break;
            }
            mAuthType = i;
          }
        }
      }
    }
    return;
  }
  
  /**
   * Finds each key (case-sensitive) and takes the text up to the next quote, so realm="R",
   * nonce="N" gives R and N in any order. A key that is missing or has an empty value leaves that
   * field as the empty string set first.
   */
  private void parseDigestParams(String arg)
  {
    mRealm = "";
    mNonce = "";
    for( int i = 0; i < AUTH_TYPE_STR.length; i++ )
    {
      int pos = arg.indexOf( DIGEST_PARAMS[ i ] );
      if( pos != -1 )
      {
        String[] splits = arg.substring( pos + DIGEST_PARAMS[ i ].length() ).
          split( "\"" );
        if( splits[ 0 ].length() > 0 )
        {
          switch( i )
          {
          case DIGEST_REALM:
            mRealm = splits[ 0 ];
            break;

          case DIGEST_NONCE:
            mNonce = splits[ 0 ];
            break;

          default:
            break;
          }
        }
      }
    }
    return;
  }

  /**
   * Returns an empty string when no scheme was recognised. The Digest branch needs user name,
   * password, method and URI set and a parsed challenge.
   */
  public String authHeader()
  {
    mHeader = "";
    switch( mAuthType )
    {
    case ANNOUNCEAUTH_BASIC:
      mHeader = String.format( AUTHORIZATION_FORMAT[ ANNOUNCEAUTH_BASIC ],
        base64ForBasic() );
      break;

    case ANNOUNCEAUTH_DIGEST:
      mHeader = String.format( AUTHORIZATION_FORMAT[ ANNOUNCEAUTH_DIGEST ],
        mUserName, mRealm, mNonce, mURI, responseForDigest() );
      break;

    default:
      break;
    }
    return( mHeader );
  }

  private String base64ForBasic()
  {
    // user:password is encoded with the platform default charset.
    String authInfo = String.format( "%s:%s", mUserName, mPassword );
    return( base64encode( authInfo.getBytes(), authInfo.getBytes().length ) );
  }

  /**
   * Standard Base64 with = padding. A final 1 or 2 bytes yield 2 or 3 characters plus padding, so
   * "Ma" gives TWE= and "M" gives TQ==. Zero length returns an empty string.
   */
  private String base64encode(byte[] srcBuf, int srcLen)
  {
    byte b64[] = basis_64.getBytes();
    // Every started group of 3 input bytes yields 4 output characters
    byte temp[] = new byte[ ( ( srcLen + 2 ) / 3 ) * 4 ];
    int p = 0;
    int i;
    // Runs while at least three bytes remain, leaving i at the first unprocessed byte.
    for( i = 0; i < srcLen - 2; i += 3 )
    {
      // Masking after the shift discards the sign bits a negative byte brings in, keeping the
      // index in 0..63.
      temp[ p ] = b64[ ( srcBuf[ i ] >> 2 ) & 0x3f ];
      p++;
      temp[ p ] = b64[ (( srcBuf[ i ] & 3 ) << 4 ) | ( ( srcBuf[ i + 1 ] & 0xf0 ) >> 4 ) ];
      p++;
      temp[ p ] = b64[ (( srcBuf[ i + 1 ] & 0xf ) << 2 ) | ( ( srcBuf[ i + 2] & 0xc0) >> 6) ];
      p++;
      temp[ p ] = b64[ srcBuf[ i + 2 ] & 0x3f ];
      p++;
    }
    if( i < srcLen )
    {
      temp[ p ] = b64[ ( srcBuf[ i ] >> 2 ) & 0x3f ];
      p++;
      if( i == srcLen - 1 )
      {
        temp[ p ] = b64[ ( srcBuf[ i ] & 3 ) << 4 ];
        p++;
        // One trailing byte yields two characters, so it needs two pad signs: this one plus the
        // shared one below.
        temp[ p ] = (byte)'=';
        p++;
      }
      else
      {
        temp[ p ] = b64[ (( srcBuf[ i ] & 3 ) << 4 ) | ( ( srcBuf[ i + 1 ] & 0xf0 ) >> 4 ) ];
        p++;
        temp[ p ] = b64[ (( srcBuf[ i + 1 ] & 0xf ) << 2 ) ];
        p++;
      }
      temp[ p ] = (byte)'=';
      p++;
    }
    return( new String( temp, 0, p ) );
  }

  /**
   * Digest response without qop: MD5 of HA1:nonce:HA2, where HA1 = MD5(user:realm:password) and
   * HA2 = MD5(method:URI), all as lowercase hex.
   */
  private String responseForDigest()
  {
    String temp = String.format( "%s:%s:%s", mUserName, mRealm, mPassword );
    String MD5A1 = MD5SumString( temp );
    temp = String.format( "%s:%s", mMethod, mURI );
    String MD5A2 = MD5SumString( temp );
    temp = String.format( "%s:%s:%s", MD5A1, mNonce, MD5A2 );
    return( MD5SumString( temp ) );
  }

  /**
   * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or an empty
   * string if MD5 is unavailable.
   */
  public String MD5SumString(String src)
  {
    MessageDigest md5;
    byte[]        md5dat;
    String        dst = "";

    try
    {
      md5 = MessageDigest.getInstance( "MD5" );
      if( md5 == null )
        return( dst );
    }
    catch (NoSuchAlgorithmException e1)
    {
      return( dst );
    }
    md5dat = md5.digest( src.getBytes() );
    for( byte b : md5dat )
    {
      // For a Byte argument, %x formats negative values as unsigned, so each byte gives exactly
      // two digits.
      dst += String.format("%02x", b);
    }
    return( dst );
  }

  /**
   * True when authHeader can build a usable answer: always for Basic, for Digest only when a
   * non-empty nonce was parsed, never for no-auth.
   */
  public boolean isGetNonceValue()
  {
    boolean ret = false;
    
    switch( mAuthType )
    {
    case ANNOUNCEAUTH_BASIC:
      ret = true;
      break;
      
    case ANNOUNCEAUTH_DIGEST:
      if( mNonce != null && mNonce.length() > 0 )
        ret = true;
      break;
      
    default:
      ret = false;
      break;
    }
    
    return( ret );
  }
}
