/*
 * Serves one RTSP client connection from the waiting side: it reads request lines from a socket,
 * picks out the method, CSeq, authorization and Transport values, and writes the matching 200
 * reply or an error reply. Callers first set codec configuration, ports, bitrates, credentials and
 * the client socket, then call open, which binds the streams and builds the SDPParams and
 * RTSPWaitAuthorization helpers that later steps depend on. Each request is handled by calling
 * read and then write; read fills shared fields (request code, sequence number, URI host, stream
 * name, media index, client ports, transport), and write and its packet builders format replies
 * from them. The keep-alive time is refreshed by GET_PARAMETER and SET_PARAMETER and checked
 * whenever a read times out, and close releases everything at the end.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class RTSPWaitSock
{
	public static final int RTSP_REQUEST_CONTINUE = 100;
	public static final int RTSP_REQUEST_OK = 200;
	public static final int RTSP_REQUEST_CREATED = 201;
	public static final int RTSP_REQUEST_LOW_ON_STORAGE_SPACE = 250;
	public static final int RTSP_REQUEST_MULTIPLE_CHOICES = 300;
	public static final int RTSP_REQUEST_MOVE_PERMANENTLY = 301;
	public static final int RTSP_REQUEST_MOVE_TEMPORARILY = 302;
	public static final int RTSP_REQUEST_SEE_OTHER = 303;
	public static final int RTSP_REQUEST_NOT_MODIFIED = 304;
	public static final int RTSP_REQUEST_USE_PROXY = 305;
	public static final int RTSP_REQUEST_BAD_REQUEST = 400;
	public static final int RTSP_REQUEST_UNAUTHORIZED = 401;
	public static final int RTSP_REQUEST_PAYMENT_REQUIRED = 402;
	public static final int RTSP_REQUEST_FORBIDDEN = 403;
	public static final int RTSP_REQUEST_NOT_FOUND = 404;
	public static final int RTSP_REQUEST_METHOD_NOT_ALLOWED = 405;
	public static final int RTSP_REQUEST_NOT_ACCEPTABLE = 406;
	public static final int RTSP_REQUEST_PROXY_AUTH_REQUIRED = 407;
	public static final int RTSP_REQUEST_REQUEST_TIMEOUT = 408;
	public static final int RTSP_REQUEST_GONE = 410;
	public static final int RTSP_REQUEST_LENGTH_REQUIRED = 411;
	public static final int RTSP_REQUEST_PRECONDITION_FAILED = 412;
	public static final int RTSP_REQUEST_REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int RTSP_REQUEST_REQUEST_URI_TOO_LARGE = 414;
	public static final int RTSP_REQUEST_UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int RTSP_REQUEST_PARAMETER_NOT_UNDERSTOOD = 451;
	public static final int RTSP_REQUEST_CONFERENCE_NOT_FOUND = 452;
	public static final int RTSP_REQUEST_NOT_ENOUGH_BANDWIDTH = 453;
	public static final int RTSP_REQUEST_SESSION_NOT_FOUND = 454;
	public static final int RTSP_REQUEST_METHOD_NOT_VALID_IN_THIS = 455;
	public static final int RTSP_REQUEST_HEADER_FIELD_NOT_VALIED = 456;
	public static final int RTSP_REQUEST_INVALID_RANGE = 457;
	public static final int RTSP_REQUEST_PARAMETER_IS_READONLY = 458;
	public static final int RTSP_REQUEST_AGGREGATE_OPERATION_ALLW = 459;
	public static final int RTSP_REQUEST_ONLY_AGGREGATE_OP_ALLW = 460;
	public static final int RTSP_REQUEST_UNSUPPORTED_TRANSPORT = 461;
	public static final int RTSP_REQUEST_DESTINATION_UNREACHABLE = 462;
	public static final int RTSP_REQUEST_INTERNAL_SERVER_ERROR = 500;
	public static final int RTSP_REQUEST_NOT_IMPLEMENTED = 501;
	public static final int RTSP_REQUEST_BAD_GATEWAY = 502;
	public static final int RTSP_REQUEST_SERVICE_UNAVAILABLE = 503;
	public static final int RTSP_REQUEST_GATEWAY_TIMEOUT = 504;
	public static final int RTSP_REQUEST_RTSP_VERSION_NOT_SUPRT = 505;
	public static final int RTSP_REQUEST_OPERATION_NOT_SUPPORTED = 551;

	/**
	 * Transport indices: UDP is 0 and TCP is 1, used to index TRANSPORT_STRING, TRANSPORT_PREFIX,
	 * REPLY_TRANSPORT, TRANSPORT_REPLY and PORT_SETUP, so every one of those arrays must keep this
	 * order.
	 */
	public static final int RTSP_WAIT_UDP = 0;
	public static final int RTSP_WAIT_TCP = 1;
	public static final int RTSP_WAIT_TRANSPORT_MAX = 2;

	public static final int RTSPWAIT_VIDEO_H264 = 0;
	public static final int RTSPWAIT_VIDEO_VP8 = 1;
	public static final int RTSPWAIT_AUDIO_AAC = 0;
	public static final int RTSPWAIT_AUDIO_VORBIS = 1;
	/**
	 * Column indices into the second dimension of mRTPClientPort, holding the RTP and RTCP halves
	 * of a client port pair.
	 */
	private static final int WAIT_RTP_PORT = 0;
	private static final int WAIT_RTCP_PORT = 1;
	/**
	 * Results of read and readData; only read turns a timeout into RTSP_WAIT_CLOSE or a sequence
	 * mismatch into RTSP_WAIT_NG.
	 */
	public static final int RTSP_WAIT_TIMEOUT = 0;
	public static final int RTSP_WAIT_NG = 1;
	public static final int RTSP_WAIT_CLOSE = 2;
	public static final int RTSP_WAIT_OK = 3;

	/**
	 * Media slots for the per-media arrays; the same numbers are the track numbers parsed from a
	 * SETUP URL and written into RTP-Info.
	 */
	private final int WAIT_VIDEO = 0;
	private final int WAIT_AUDIO = 1;
	private final int WAIT_MEDIA_MAX = 2;
	private final int INIT_READ_BUFFER_SIZE = 1024;
	private final int INIT_TIMEOUT = 3000;
	private final String INIT_USER_AGENT = "Live-Reporter";
	/**
	 * Line parse results; parseRead only ever returns WAIT_PARSE_OK or WAIT_PARSE_EOF.
	 */
	private final int WAIT_PARSE_EMPTY = 0;
	private final int WAIT_PARSE_NG = 1;
	private final int WAIT_PARSE_OK = 2;
	private final int WAIT_PARSE_EOF = 3;
	/**
	 * Request codes double as indices into RTSP_REQ_HDR and RTSP_WAIT_REPLY, so all three must
	 * stay in the same order.
	 */
	public static final int WAIT_SOCK_OPTION = 0;
	public static final int WAIT_SOCK_DESCRIBE = 1;
	public static final int WAIT_SOCK_SETUP = 2;
	public static final int WAIT_SOCK_PLAY = 3;
	public static final int WAIT_SOCK_TEARDOWN = 4;
	public static final int WAIT_SOCK_GETPARAMETER = 5;
	public static final int WAIT_SOCK_SETPARAMETER = 6;
	public static final int WAIT_SOCK_MAX = 7;
	private final String[] RTSP_REQ_HDR = {
			"OPTIONS",
			"DESCRIBE",
			"SETUP",
			"PLAY",
			"TEARDOWN",
			"GET_PARAMETER",
			"SET_PARAMETER"
	};

	/**
	 * Compared case-insensitively against the start of each line, so "CSeq:" and "cseq:" both
	 * match.
	 */
	private final String SEQ_HEADER = "cseq:";

	private final String TRANSPORT_HEADER = "Transport:";
	private final String TRANSPORT_STRING[] = {"UDP", "TCP" };
	private final String TRANSPORT_PREFIX[] = {"port", "interleaved" };
	private final String CAST_MODE_STRING[] = {"unicast", "multicast" };
	private final int UNICAST_MODE = 0;
	private final int MULTICAST_MODE = 1;

	/**
	 * Error templates indexed by the WAIT_ERR_* codes; writeError passes arguments in the order
	 * each template's placeholders expect, and each template omits the final blank line, which
	 * writeError appends.
	 */
	private final String []WAIT_ERR = {
			"RTSP/1.0 401 Unauthorized\r\nServer: %s\r\nCSeq: %d\r\n%s\r\n",
			"RTSP/1.0 500 Internal server error\r\nServer: %s\r\nDate: %s\r\nContent-Type: application/sdp\r\nContent-Base: rtsp://%s\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCseq: %d\r\n",
			"RTSP/1.0 404 Not found\r\nContent-Length: %d\r\nContent-Type: text/html\r\n",
			"RTSP/1.0 461 Unsupported transport\r\nServer: %s\r\nDate: %s\r\nContent-Type: application/sdp\r\nContent-Base: rtsp://%s\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCseq: %d\r\n",
	};
	/**
	 * The 404 body takes the URI host and the user agent; its formatted length becomes the
	 * Content-Length of the 404 header.
	 */
	private final String ERR_PAYLOAD = "<?xml version=\"1.0\" encoding=\"ascii\" ?>\r\n"
			+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml10/DTD/xhtml10strict.dtd\">\r\n"
			+ "<html lang=\"en\">\r\n"
			+ "<head>\r\n"
			+ "<title>Not found</title>\r\n"
			+ "</head>\r\n"
			+ "<body>\r\n"
			+ "<h1>404 Not found</h1>\r\n"
			+ "<hr />\r\n"
			+ "<a href=\"http://%s\">%s</a>\r\n"
			+ "</body>\r\n"
			+ "</html>\r\n";

	public static final int WAIT_ERR_UNAUTHORIZED = 0;
	public static final int WAIT_ERR_INTERNAL_SERVER_ERR = 1;
	public static final int WAIT_ERR_NOT_FOUND = 2;
	public static final int WAIT_ERR_UNSUPPORTED_TRANSPORT = 3;

	/**
	 * Reply templates indexed by request code; none ends with the blank line that closes the
	 * headers, so write appends "\r\n" after formatting.
	 */
	private final String[] RTSP_WAIT_REPLY = {
			"RTSP/1.0 200 OK\r\nServer: %s\r\nContent-Length: 0\r\nCSeq: %d\r\nPublic: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE,GET_PARAMETER\r\n",
			"RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nContent-Type: application/sdp\r\nContent-Base: rtsp://%s\r\nContent-Length: %d\r\nCache-Control: no-cache\r\nCSeq: %d\r\n",
			"RTSP/1.0 200 OK\r\nServer: %s\r\nCSeq: %d\r\nCache-Control: no-cache\r\nDate: %s\r\nSession: %s\r\nTransport: RTP/%s;%s;%s;ssrc=%08X;mode=play\r\n",
			"RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nRTP-Info: %s\r\nSession: %s;timeout=%d\r\nRange: npt=now-\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCSeq: %d\r\n",
			"RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nSession: %s;timeout=%d\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCSeq: %d\r\n",
			"RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nSession: %s;timeout=%d\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCSeq: %d\r\n",
			"RTSP/1.0 200 OK\r\nServer: %s\r\nDate: %s\r\nSession: %s;timeout=%d\r\nContent-Length: 0\r\nCache-Control: no-cache\r\nCSeq: %d\r\n"
	};
	/**
	 * Indexed by transport: the UDP form echoes the client port pair and adds the server RTP and
	 * RTCP ports, the TCP form only echoes the interleaved channel pair.
	 */
	private final String PORT_SETUP[] = {
			"%s=%d-%d;server_port=%d-%d",
			"%s=%d-%d"
	};
	private final String REPLY_TRANSPORT[] = {
			"AVP",
			"AVP/TCP"
	};
	private final String TRANSPORT_REPLY[] = {
			"client_port",
			"interleaved"
	};
	/**
	 * FMT0 is used when the URL carried a stream name after the host, FMT1 when only the host was
	 * given.
	 */
	private final String RTP_INFO_FMT0 = "url=rtsp://%s/%s/%s=%d";
	private final String RTP_INFO_FMT1 = "url=rtsp://%s/%s=%d";

	private Socket mClientSocket = null;
	private InputStream mIStream = null;
	private OutputStream mOStream = null;
	/**
	 * mReadBuf holds received bytes not yet consumed, mReadLen counts them, and mTempBuf is
	 * scratch space for shifting the remainder to the front.
	 */
	private byte[] mReadBuf = null;
	private byte[] mTempBuf;
	private int mReadLen;
	private int mReadBufferSize = INIT_READ_BUFFER_SIZE;
	private String mRLine;
	private int mTimeout = INIT_TIMEOUT;
	private byte[] mSpsBuf;
	private byte[] mPpsBuf;
	private byte[] mHeader;
	private byte[] mCode;
	private int mWaitCode = RTSP_REQUEST_OK;
	private String mUserAgent = INIT_USER_AGENT;
	private String mNetworkAddress;
	private String mURIAddress;
	private String mStreamName;
	private int mRequestCode;
	private int mVideoCodec = RTSPWAIT_VIDEO_H264;
	private int mAudioCodec = RTSPWAIT_AUDIO_AAC;
	private String mUserName;
	private String mPassword;
	private int mAuthType = RTSPWaitAuthorization.WAITAUTH_NOAUTH;
	private RTSPWaitAuthorization mRTSPAuth;
	private String mRequest;
	private String mTimeInfoString;
	private int mWaitTransport = RTSP_WAIT_UDP;
	private boolean mMulticastMode = false;
	private int mRTSPTimeout = 5;
	/**
	 * Seconds since the epoch when the connection was opened or a keep-alive request last arrived.
	 */
	private long mKeepAlive = 0;
	private int mChannel = 1;
	private int mSampleFreq;
	/**
	 * Set to an empty string by a DESCRIBE reply, which lets the next SETUP generate a fresh
	 * session id.
	 */
	private String mSessionNum;
	/**
	 * mSeqNum is the last CSeq parsed; mCurSeq is the value read expects the next request to
	 * carry.
	 */
	private long mSeqNum;
	private long mCurSeq;
	private SDPParams mRTSPSDP;
	private int mRTPServerPort[] = new int[WAIT_MEDIA_MAX];
	private int mRTPClientPort[][] = new int[WAIT_MEDIA_MAX][2];
	private boolean mIsUseMedia[] = new boolean[WAIT_MEDIA_MAX];
	private long mSSRC[] = new long[WAIT_MEDIA_MAX];
	/**
	 * Media slot chosen by the latest SETUP; parsePort, setSSRC and SETUPPacket read and write
	 * only this slot.
	 */
	private int mMediaType;
	private int mBitrate[] = new int[WAIT_MEDIA_MAX];

	public RTSPWaitSock()
	{
		mIsUseMedia[WAIT_VIDEO] = false;
		mIsUseMedia[WAIT_AUDIO] = false;
	}

	public int waitTransport() { return mWaitTransport; }
	/**
	 * Each of these setters stores a private copy of the array, so later changes to the caller's
	 * array do not reach the SDP.
	 */
	public void setH264SPS(byte[] sps)
	{
		mSpsBuf = new byte[sps.length];
		System.arraycopy(sps, 0, mSpsBuf, 0, sps.length);
	}

	public void setH264PPS(byte[] pps)
	{
		mPpsBuf = new byte[pps.length];
		System.arraycopy(pps, 0, mPpsBuf, 0, pps.length);
	}

	public void setHeader(byte[] header)
	{
		mHeader = new byte[header.length];
		System.arraycopy(header, 0, mHeader, 0, header.length);
	}
	public void setCode(byte[] code)
	{
		mCode = new byte[code.length];
		System.arraycopy(code, 0, mCode, 0, code.length);
	}
	public void setVideoCodec(int codec) { mVideoCodec = codec; }
	public void setAudioCodec(int codec) { mAudioCodec = codec; }
	public void setRTSPTimeout(int timeout) { mRTSPTimeout = timeout; }
	public int RTSPTimeout() { return(mRTSPTimeout); }
	public String sessionNumber() {return(mSessionNum); }
	public long seqNum() {return(mSeqNum); }
	public void setAudioBitrate(int bitrate) { mBitrate[WAIT_AUDIO] = bitrate; }
	public void setVideoBitrate(int bitrate) { mBitrate[WAIT_VIDEO] = bitrate; }
	public void setAuthType(int authType) { mAuthType = authType; }
	public int videoClientRTPPort() { return(mRTPClientPort[WAIT_VIDEO][WAIT_RTP_PORT]); }
	public int videoClientRTCPPort() { return(mRTPClientPort[WAIT_VIDEO][WAIT_RTCP_PORT]); }
	public int audioClientRTPPort() { return(mRTPClientPort[WAIT_AUDIO][WAIT_RTP_PORT]); }
	public int audioClientRTCPPort() { return(mRTPClientPort[WAIT_AUDIO][WAIT_RTCP_PORT]); }
	public long videoSSRC() {return(mSSRC[WAIT_VIDEO]); }
	public long audioSSRC() {return(mSSRC[WAIT_AUDIO]); }

	public int waitCode()
	{
		return(mWaitCode);
	}
	public void setNetworkAddress(String address)
	{
		mNetworkAddress = address;
	}

	public void setSampleFreq(int freq)
	{
		mSampleFreq = freq;
	}
	public void setChannel(int channel)
	{
		mChannel = channel;
	}
	public void setVideoRTPPort(int port)
	{
		mRTPServerPort[WAIT_VIDEO] = port;
	}
	public void setAudioRTPPort(int port)
	{
		mRTPServerPort[WAIT_AUDIO] = port;
	}
	public void setUserName(String userName)
	{
		mUserName = userName;
	}
	public void setPassword(String password)
	{
		mPassword = password;
	}
	public void setVideoUse()
	{
		mIsUseMedia[WAIT_VIDEO] = true;
	}
	public void setAudioUse()
	{
		mIsUseMedia[WAIT_AUDIO] = true;
	}
	public boolean audioUse() { return(mIsUseMedia[WAIT_AUDIO]); }
	public void setUserAgent(String userAgent)
	{
		mUserAgent = userAgent;
	}
	public String userAgent()
	{
		return(mUserAgent);
	}
	public String timeInfoString()
	{
		return(mTimeInfoString);
	}
	public void setClientSocket(Socket socket)
	{
		mClientSocket = socket;
	}
	public Socket clientSocket()
	{
		return(mClientSocket);
	}
	public void setReadBufferSize(int size)
	{
		mReadBufferSize = size;
	}
	public void setTimeout(int timeout)
	{
		mTimeout = timeout;
	}
	
	public int requestCode()
	{
		return(mRequestCode);
	}
	public void setRequestCode(int code)
	{
		mRequestCode = code;
	}

	/**
	 * Returns true only when the streams were obtained and, for H.264, both SPS and PPS were set
	 * beforehand; the buffer size and timeout must be set before this call because the buffers and
	 * socket timeout are fixed here.
	 */
	public boolean open()
	{
		boolean status = false;
		if (mClientSocket != null) {
			try {
				mClientSocket.setSoTimeout(mTimeout);
			} catch (SocketException e) {
				e.printStackTrace();
				return(status);
			}

			try {
				mIStream = mClientSocket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				return(status);
			}
			try {
				mOStream = mClientSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				mIStream = null;
				return(status);
			}

			mReadBuf = new byte[mReadBufferSize];
			mReadLen = 0;
			mTempBuf = new byte[mReadBufferSize];
			// Sequence tracking restarts at zero for every opened connection.
			mSeqNum = 0;
			mCurSeq = mSeqNum;
			mKeepAlive = System.currentTimeMillis() / 1000;

			mRTSPSDP = new SDPParams();
			if (mRTSPSDP != null) {
				if (mIsUseMedia[WAIT_VIDEO]) mRTSPSDP.setVideoUse();
				if (mIsUseMedia[WAIT_AUDIO]) mRTSPSDP.setAudioUse();
				status = true;
				switch(mVideoCodec) {
				case RTSPWAIT_VIDEO_H264:
					// H.264 SDP needs both parameter sets; without them open reports failure even
					// though the streams are open.
					if (mSpsBuf != null && mPpsBuf != null) {
						mRTSPSDP.setH264Config(mSpsBuf, mSpsBuf.length,
								mPpsBuf, mPpsBuf.length);
						mRTSPSDP.setVideoCodec(SDPParams.SDP_VIDEO_H264);
					} else {
						status = false;
					}
					break;
				case RTSPWAIT_VIDEO_VP8:
					mRTSPSDP.setVideoCodec(SDPParams.SDP_VIDEO_VP8);
					break;
				}
				if (status) {
					switch(mAudioCodec) {
					case RTSPWAIT_AUDIO_AAC:
						mRTSPSDP.setAudioCodec(SDPParams.SDP_AUDIO_AAC);
						break;
					case RTSPWAIT_AUDIO_VORBIS:
						mRTSPSDP.setAudioCodec(SDPParams.SDP_AUDIO_VORBIS);
						if (mHeader != null) {
							mRTSPSDP.setVorbisConfig(mHeader, mHeader.length, mCode, mCode.length);
						}
					default:
						break;
					}
					mRTSPSDP.setNetworkAddress(mNetworkAddress);
					mRTSPSDP.setSDPType(SDPParams.SDP_WAIT);
					mRTSPSDP.setVideoBitrate(mBitrate[WAIT_VIDEO]);
					mRTSPSDP.setAudioBitrate(mBitrate[WAIT_AUDIO]);
					mRTSPSDP.setSampleFreq(mSampleFreq);
					mRTSPSDP.setChannel(mChannel);
					mRTSPAuth = new RTSPWaitAuthorization();
					if (mRTSPAuth != null) {
						mRTSPAuth.setUserName(mUserName);
						mRTSPAuth.setPassword(mPassword);
						mRTSPAuth.setRealm(mUserAgent);
						// The Date header text is computed once here and reused unchanged in every
						// later reply on this connection.
						Date now = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM y HH:mm:ss z", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						mTimeInfoString = sdf.format(now);
						status = true;
					}
				}
			}
		}
		return(status);
	}
	
	/**
	 * Releases input, output and socket in that order; an exception on one stops the method,
	 * leaving the later resources and helpers as they were.
	 */
	public void close()
	{
		if (mIStream != null) {
			try {
				mIStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mIStream = null;
		}
		if (mOStream != null) {
			try {
				mOStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mOStream = null;
		}
		if (mClientSocket != null) {
			try {
				mClientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mClientSocket = null;
		}
		if (mRTSPSDP != null) {
			mRTSPSDP = null;
		}
		if (mRTSPAuth != null) {
			mRTSPAuth = null;
		}
	}

	/**
	 * Handles one batch of socket input. Returns RTSP_WAIT_OK, RTSP_WAIT_NG on a CSeq mismatch,
	 * RTSP_WAIT_TIMEOUT, or RTSP_WAIT_CLOSE on end of stream, a line longer than the read buffer or
	 * keep-alive expiry.
	 */
	public int read()
	{
		mWaitCode = RTSPWaitSock.RTSP_REQUEST_OK;
		int rStatus = RTSPWaitSock.RTSP_WAIT_OK;
		int pStatus = WAIT_PARSE_OK;
		// Keep reading until every complete line in the buffer has been consumed
		while(rStatus == RTSPWaitSock.RTSP_WAIT_OK && pStatus != WAIT_PARSE_EOF) {
			// readData appends new bytes after any partial line left from the previous call.
			rStatus = readData();
			if (rStatus == RTSPWaitSock.RTSP_WAIT_OK) {
				boolean parseLoop = true;
				while(parseLoop) {
					// Each complete line goes through all four parsers, since each one checks for
					// its own request word or header prefix and ignores other lines.
					pStatus = parseRead();
					if (pStatus == WAIT_PARSE_OK) {
						System.out.print(mRLine);
						parseHeaderLine();
						parseSeqNumber();
						parseAuthorization();
						parseTransport();
					} else {
						parseLoop = false;
					}
				}
			}
		}
		// On a timeout the connection is closed only when idle longer than the RTSP timeout plus
		// five seconds; with mRTSPTimeout 5 and the last keep-alive 11 seconds ago, 10 < 11 gives
		// RTSP_WAIT_CLOSE.
		switch (rStatus) {
		case RTSPWaitSock.RTSP_WAIT_TIMEOUT:
			int timeWithMargin = mRTSPTimeout + 5;
			long ctime = System.currentTimeMillis() / 1000;
			if (timeWithMargin < ctime - mKeepAlive) {
				rStatus = RTSPWaitSock.RTSP_WAIT_CLOSE;
			}
			break;
		case RTSPWaitSock.RTSP_WAIT_OK:
			// A CSeq differing from the expected value yields NG and resynchronizes; for example
			// expecting 2 and receiving 5 returns NG and the next expected value becomes 6.
			if (mCurSeq != mSeqNum) {
				rStatus = RTSPWaitSock.RTSP_WAIT_NG;
				mCurSeq = mSeqNum;
			}
			mCurSeq++;
			System.out.println("");
			break;
		}
		return(rStatus);
	}
	
	/**
	 * Read from socket.
	 * @return read status (timeout, close or OK)
	 */
	private int readData()
	{
		// Any IOException, including the socket read timeout set in open, is reported as
		// RTSP_WAIT_TIMEOUT.
		int ret = RTSPWaitSock.RTSP_WAIT_TIMEOUT;

		try {
			ret = mIStream.read(mReadBuf, mReadLen, mReadBuf.length - mReadLen);
		} catch (IOException e) {
			return(ret);
		}
		// A full buffer holds a line longer than it, which can never complete, so it also closes.
		if (ret == -1 || mReadLen == mReadBuf.length) {
			ret = RTSPWaitSock.RTSP_WAIT_CLOSE;
		} else {
			mReadLen += ret;
			ret = RTSPWaitSock.RTSP_WAIT_OK;
		}
		return(ret);
	}

	private int parseRead()
	{
		int rStatus = WAIT_PARSE_EOF;
		// An empty buffer means no line is available; a negative count is also normalized to zero
		// here.
		if (mReadLen <= 0) {
			mReadLen = 0;
			return(rStatus);
		}
		// A leading blank line is dropped but EOF is returned, so lines still behind it are only
		// parsed on a later read call.
		if (mReadLen >= 2 && mReadBuf[0] == '\r' && mReadBuf[1] == '\n') {
			mReadLen -= 2;
			System.arraycopy(mReadBuf, 2, mTempBuf, 0, mReadLen);
			System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
			return(rStatus);
		}
		if (mReadBuf[0] == '\n') {
			mReadLen--;
			System.arraycopy(mReadBuf, 1, mTempBuf, 0, mReadLen);
			System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
			return(rStatus);
		}

		// Without a newline in the buffered bytes the line is incomplete and stays buffered until
		// more data arrives.
		int last = 0;
		for(last = 0; last < mReadLen; last++) {
			if (mReadBuf[last] == '\n') break;
		}
		if (last >= mReadLen) return(rStatus);
		int len = last + 1;
		try {
			// The extracted line keeps its trailing "\r\n", which later parsers rely on or strip
			// themselves.
			mRLine = new String(mReadBuf, 0, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return(rStatus);
		}
		if (mRLine != null) {
			mReadLen -= len;
			System.arraycopy(mReadBuf, len, mTempBuf, 0, mReadLen);
			System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
			// If all that remains is the blank line ending the request headers, it is discarded
			// immediately instead of waiting for the next call.
			if (mReadLen == 2 && mReadBuf[0] == '\r'
					&& mReadBuf[1] == '\n') {
				mReadLen = 0;
			} else if (mReadLen == 1 && mReadBuf[0] == '\n') {
				mReadLen = 0;
			}
			rStatus = WAIT_PARSE_OK;
		}
		return(rStatus);
	}

	/**
	 * Parse the RTSP request.
	 */
	private void parseHeaderLine()
	{
		boolean status = true;

		if (mRLine != null) {
			// Only the first space-separated token is tested as a method; header lines such as
			// "CSeq: 3" fail here and leave the request code and authorization state from the
			// request line untouched.
			String[] params = mRLine.split(" ");

			if (params != null && setRequestCode(params[0])) {
				switch(mRequestCode) {
				case WAIT_SOCK_OPTION:
					if (params.length > 1) setURIAddress(params[1]);
					break;
				case WAIT_SOCK_DESCRIBE:
				case WAIT_SOCK_PLAY:
					if (params.length > 1) setURIAddress(params[1]);
					break;
				case WAIT_SOCK_SETUP:
					// SETUP does not record the URI; it only reads which media track the URL
					// names.
					parseSetupMediaIndex();
					break;
				case WAIT_SOCK_GETPARAMETER:
				case WAIT_SOCK_SETPARAMETER:
					// Keep-alive requests refresh the idle timer checked by read on timeout.
					mKeepAlive = System.currentTimeMillis() / 1000;
				default:
					break;
				}
			} else {
				status = false;
			}
		} else {
			status = false;
		}
		if (status) {
			switch(mRequestCode) {
			case WAIT_SOCK_OPTION:
				// OPTIONS is always answered without authentication; every other method uses the
				// configured auth type and its method name for the credential check.
				mRTSPAuth.setAuthType(RTSPWaitAuthorization.WAITAUTH_NOAUTH);
				break;
			case WAIT_SOCK_DESCRIBE:
			case WAIT_SOCK_SETUP:
			case WAIT_SOCK_PLAY:
			case WAIT_SOCK_TEARDOWN:
			case WAIT_SOCK_GETPARAMETER:
			case WAIT_SOCK_SETPARAMETER:
				mRTSPAuth.setAuthType(mAuthType);
				mRTSPAuth.setMethod(RTSP_REQ_HDR[mRequestCode]);
				break;
			}
			// Authorization state is reset for each new request line, so credentials from an
			// earlier request never carry over.
			mRTSPAuth.resetAuthStatus();
		}
		return;
	}

	/**
	 * Case-insensitive lookup; on a match the index becomes mRequestCode, otherwise mRequestCode
	 * keeps its previous value and false is returned.
	 */
	private boolean setRequestCode(String requestCode)
	{
		int i = 0;
		for(i = 0; i < WAIT_SOCK_MAX; i++) {
			if (requestCode.compareToIgnoreCase(RTSP_REQ_HDR[i]) == 0) break; 
		}
		if (i >= WAIT_SOCK_MAX) {
			return(false);
		} else {
			mRequestCode = i;
		}
		return(true);
	}

	private void setURIAddress(String uri)
	{
		String[] uris = uri.split("rtsp://|/");
		if (uris.length > 1) {
			if (uris[1].length() > 0) mURIAddress = uris[1];
			if (uris.length > 2 && uris[2].length() > 0) mStreamName = uris[2];
		}
	}
	/**
	 * track index を取得する・
	 * 文字列部分のチェックが必要
	 */
	public void parseSetupMediaIndex()
	{
		String idxStr = mRTSPSDP.SDPMediaIndexString() + "=";
		int sPos = mRLine.indexOf(idxStr);
		if (sPos == -1) return;
		sPos += idxStr.length();
		int ePos = mRLine.indexOf(' ', sPos);
		if (ePos == -1 || sPos >= ePos) return;
		String numStr = mRLine.substring(sPos, ePos);
		if (numStr.length() <= 0 || !Character.isDigit(numStr.getBytes()[0])) return;
		int mediaType;
		try {
			mediaType = Integer.parseInt(numStr, 10);
		} catch( NumberFormatException e ) {
           e.printStackTrace();
           return;
		}
		// Only track numbers 0 and 1 are accepted; any other number keeps the media slot chosen
		// earlier, which is then marked as used.
		switch(mediaType) {
		case WAIT_VIDEO:
		case WAIT_AUDIO:
			mMediaType = mediaType;
			break;
		}
		mIsUseMedia[mMediaType] = true;
	}

	private void parseSeqNumber()
	{
		String seqStr;
		// The line must be longer than the prefix so that a value can follow it.
		if (mRLine.length() > SEQ_HEADER.length()) {
			seqStr = mRLine.substring(0, SEQ_HEADER.length());
			if (seqStr.compareToIgnoreCase(SEQ_HEADER) == 0) {
				seqStr = mRLine.substring(SEQ_HEADER.length());
				// Removing every non-digit also strips the space and trailing CRLF, so "CSeq:
				// 12\r\n" becomes "12"; values beyond int range are logged and leave mSeqNum
				// unchanged.
				seqStr = seqStr.replaceAll("\\D", "");
				if (seqStr.length() > 0) {
					try {
						mSeqNum = Integer.parseInt(seqStr);
					} catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void parseAuthorization()
	{
		// OPTIONS lines are skipped; every other line is handed to the authorization helper, which
		// picks out its own header.
		if (mRequestCode == WAIT_SOCK_OPTION) return;

		mRTSPAuth.parseAuthHeader(mRLine);
	}

	private void parseTransport()
	{
		int i;
		String tpStr;
		// Transport lines matter only while handling a SETUP request.
		if (mRequestCode != WAIT_SOCK_SETUP) return;
		if (mRLine.length() > TRANSPORT_HEADER.length()) {
			tpStr = mRLine.substring(0, TRANSPORT_HEADER.length());
			if (tpStr.compareToIgnoreCase(TRANSPORT_HEADER) == 0) {
				tpStr = mRLine.substring(TRANSPORT_HEADER.length());
				// The first of "UDP" and "TCP" found in the header wins;
				// "RTP/AVP/TCP;interleaved=0-1" selects TCP, while
				// "RTP/AVP;unicast;client_port=5000-5001" contains neither and falls back to UDP.
				for(i = 0; i < RTSP_WAIT_TRANSPORT_MAX; i++) {
					if (tpStr.indexOf(TRANSPORT_STRING[i]) != -1) break;
				}
				mWaitTransport = RTSP_WAIT_UDP;
				if (i < RTSP_WAIT_TRANSPORT_MAX) mWaitTransport = i;
				switch(mWaitTransport) {
				case RTSP_WAIT_TCP:
					// For UDP the prefix "port=" also matches inside "client_port=", which is how
					// the client port pair is found.
					parsePort(TRANSPORT_PREFIX[mWaitTransport], tpStr);
					break;
				default:
					parseCastMode(tpStr);
					parsePort(TRANSPORT_PREFIX[mWaitTransport], tpStr);
					break;
				}
				return;
			}
		}
		return;
	}

	private void parseCastMode(String transport)
	{
		mMulticastMode = false;
		int i;
		// The first cast mode found wins, so only a header containing "multicast" without
		// "unicast" turns on multicast mode.
		for(i = 0; i < CAST_MODE_STRING.length; i++) {
			if (transport.indexOf(CAST_MODE_STRING[i]) != -1) break;
		}
		switch(i) {
		case MULTICAST_MODE:
			mMulticastMode = true;
			break;
		}
	}

	/**
	 * Parse transport port
	 * @param prefix Transport request prefix
	 * @param tpStr transport header string
	 */
	private void parsePort(String prefix, String tpStr)
	{
		// The first number runs up to '-' and the second up to the line's CRLF, so
		// "client_port=5000-5001\r\n" yields 5000 and 5001; if anything else follows the second
		// number before CRLF, parsing fails and nothing is stored.
		int []port = new int[]{ 0, 0 }; 
		String tpToken = prefix + "=";
		int sPos = tpStr.indexOf(tpToken);
		if (sPos == -1) return;
		sPos += tpToken.length();
		int ePos = tpStr.indexOf('-', sPos);
		if (ePos == -1 || sPos >= ePos) return;
		String portStr = tpStr.substring(sPos, ePos);
		if (portStr.length() <= 0 || !Character.isDigit(portStr.getBytes()[0])) return;
		try {
			port[WAIT_RTP_PORT] = Integer.parseInt(portStr, 10);
		} catch( NumberFormatException e ) {
            e.printStackTrace();
            return;
		}
		sPos = ePos + 1;
		ePos = tpStr.indexOf("\r\n", sPos);
		if (ePos == -1 || sPos >= ePos) return;
		portStr = tpStr.substring(sPos, ePos);
		if (portStr.length() <= 0 || !Character.isDigit(portStr.getBytes()[0])) return;
		try {
			port[WAIT_RTCP_PORT] = Integer.parseInt(portStr, 10);
		} catch( NumberFormatException e ) {
         e.printStackTrace();
         return;
		}
		// Ports are stored only when both numbers parsed, into the slot chosen by the latest SETUP
		// media index.
		mRTPClientPort[mMediaType][WAIT_RTP_PORT] = port[WAIT_RTP_PORT];
		mRTPClientPort[mMediaType][WAIT_RTCP_PORT] = port[WAIT_RTCP_PORT];
	}

	private boolean writeError(int status)
	{
		String writeBuf = null;
		boolean written = true;
		switch(status) {
		case WAIT_ERR_UNSUPPORTED_TRANSPORT:
			writeBuf = String.format(WAIT_ERR[status],
					mUserAgent, mTimeInfoString,
					mURIAddress, mSeqNum);
			writeBuf += "\r\n";
			break;
		case WAIT_ERR_NOT_FOUND:
			String content = String.format(ERR_PAYLOAD,
					mURIAddress, mUserAgent);
			// Content-Length is the character count of the ASCII body, which equals its byte
			// count.
			writeBuf = String.format(WAIT_ERR[status], content.length());
			writeBuf += "\r\n";
			writeBuf += content;
			break;
		case WAIT_ERR_INTERNAL_SERVER_ERR:
			writeBuf = String.format(WAIT_ERR[status],
					mUserAgent, mTimeInfoString,
					mURIAddress, mSeqNum);
			writeBuf += "\r\n";
			break;
		case WAIT_ERR_UNAUTHORIZED:
		default:
			// The 401 reply carries the challenge header built by the authorization helper for the
			// current request.
			String authHdr = mRTSPAuth.authHeader();
			writeBuf = String.format(WAIT_ERR[status],
					mUserAgent, mSeqNum, authHdr);
			writeBuf += "\r\n";
			break;
		}
		// The reply goes out in the platform's default charset via getBytes.
		if (writeBuf != null && writeBuf.length() > 0) {
			System.out.println(writeBuf);
			try {
				mOStream.write(writeBuf.getBytes());
			} catch(IOException e) {
				e.printStackTrace();
				written = false;
			}
		} else {
			written = false;
		}
		return(written);
	}
	
	public boolean write()
	{
		String writeBuf = null;

		boolean status = false;
		
		// A request that failed authorization gets a 401 instead of its normal reply.
		if (!mRTSPAuth.authStatus()) {
			status = writeError(WAIT_ERR_UNAUTHORIZED);
			return(status);
		}
		switch(mRequestCode) {
		case WAIT_SOCK_OPTION:
			writeBuf = String.format(RTSP_WAIT_REPLY[mRequestCode],
					mUserAgent, mSeqNum);
			writeBuf += "\r\n";
			break;
		case WAIT_SOCK_DESCRIBE:
			// The SDP is generated at DESCRIBE time, and Content-Length counts its bytes rather
			// than its characters.
			mRTSPSDP.setSDPParams();
			String sdp = mRTSPSDP.SDPBuf();
			writeBuf = String.format(RTSP_WAIT_REPLY[mRequestCode],
					mUserAgent, mTimeInfoString, mURIAddress,
					sdp.getBytes().length, mSeqNum);
			writeBuf += "\r\n";
			writeBuf += sdp;
			// After DESCRIBE, the media flags are cleared so later SETUPs mark which tracks the
			// client requested, and the empty session string makes the next SETUP create a new
			// session id.
			mIsUseMedia[WAIT_VIDEO] = false;
			mIsUseMedia[WAIT_AUDIO] = false;
			mSessionNum = "";
			break;
		case WAIT_SOCK_SETUP:
			writeBuf = SETUPPacket();
			writeBuf += "\r\n";
			break;
		case WAIT_SOCK_PLAY:
			writeBuf = PLAYPacket();
			writeBuf += "\r\n";
			break;
		case WAIT_SOCK_TEARDOWN:
			writeBuf = String.format(RTSP_WAIT_REPLY[mRequestCode],
					mUserAgent, mTimeInfoString, mSessionNum,
					mRTSPTimeout, mSeqNum);
			writeBuf += "\r\n";
			break;
		case WAIT_SOCK_GETPARAMETER:
			writeBuf = String.format(RTSP_WAIT_REPLY[mRequestCode],
					mUserAgent, mTimeInfoString, mSessionNum,
					mRTSPTimeout, mSeqNum);
			writeBuf += "\r\n";
			break;
		case WAIT_SOCK_SETPARAMETER:
			writeBuf = String.format(RTSP_WAIT_REPLY[mRequestCode],
					mUserAgent, mTimeInfoString, mSessionNum,
					mRTSPTimeout, mSeqNum);
			writeBuf += "\r\n";
			break;
		}
		if (writeBuf != null) {
			System.out.println(writeBuf);
			try {
				mOStream.write(writeBuf.getBytes());
				status = true;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return(status);
	}

	private String SETUPPacket()
	{
		String portBuf;

		// One session id is shared by all SETUPs after a DESCRIBE, while each SETUP draws a new
		// SSRC for its media slot.
		setSessionNumber();
		setSSRC();
		String tPort = REPLY_TRANSPORT[mWaitTransport];
		String tPrefix = TRANSPORT_REPLY[mWaitTransport];
		String castMode = CAST_MODE_STRING[UNICAST_MODE];
		if (mMulticastMode) castMode = CAST_MODE_STRING[UNICAST_MODE];
		switch(mWaitTransport) {
		case RTSP_WAIT_TCP:
			portBuf = String.format(PORT_SETUP[mWaitTransport],
					tPrefix,
					mRTPClientPort[mMediaType][WAIT_RTP_PORT],
					mRTPClientPort[mMediaType][WAIT_RTCP_PORT]);
			break;
		case RTSP_WAIT_UDP:
		default:
			// The server RTCP port is the RTP port plus one; a video server port of 6000 is sent
			// as server_port=6000-6001.
			portBuf = String.format(PORT_SETUP[mWaitTransport],
					tPrefix,
					mRTPClientPort[mMediaType][WAIT_RTP_PORT],
					mRTPClientPort[mMediaType][WAIT_RTCP_PORT],
					mRTPServerPort[mMediaType],
					mRTPServerPort[mMediaType] + 1);
			break;
		}
		// The SSRC is cast to int so that %08X prints it as eight hex digits.
		return(String.format(RTSP_WAIT_REPLY[mRequestCode],
				mUserAgent, mSeqNum, mTimeInfoString, mSessionNum,
				tPort, castMode, portBuf, (int)mSSRC[mMediaType]));
	}
	private void setSessionNumber()
	{
		// A new id is generated only when the session string is empty, as it is after a DESCRIBE
		// reply.
		if (mSessionNum == null || mSessionNum.length() > 0) return;
		SecureRandom rnd = new SecureRandom();
		int val;
		mSessionNum = "";
		// Four groups of four hex digits give a 16-character id; each group comes from
		// nextInt(0xffff), so its range is 0 to 0xfffe.
		for(int i=0; i < 4; i++) {
			val = rnd.nextInt(0xffff);
			mSessionNum += String.format("%04x", val);
		}
	}

	private void setSSRC()
	{
		Random rnd = new Random();
		mSSRC[mMediaType] = 0;
		// Two random 16-bit values fill the low and high halves of the SSRC for the current media
		// slot.
		for(int i = 0; i < 2; i++) {
			mSSRC[mMediaType] |= rnd.nextInt(0xffff) << (i * 16);
		}
		return;
	}

	private String PLAYPacket()
	{
		String writeBuf = "";
		String RTPInfo = "";

		// One RTP-Info entry is built per media marked used, in slot order with video first, each
		// followed by a comma.
		for(int i = 0; i < WAIT_MEDIA_MAX; i++) {
			if (mIsUseMedia[i]) {
				if (mStreamName != null) {
					RTPInfo += String.format(RTP_INFO_FMT0,
							mURIAddress,
							mStreamName,
							mRTSPSDP.SDPMediaIndexString(),
							i) + ",";
				} else {
					RTPInfo += String.format(RTP_INFO_FMT1,
							mURIAddress,
							mRTSPSDP.SDPMediaIndexString(),
							i) + ",";
				}
			}
		}
		// The trailing comma is trimmed; when no media is marked used there is no comma and an
		// empty string is returned.
		int ePos = RTPInfo.lastIndexOf(',');
		if (ePos != -1) {
			RTPInfo = RTPInfo.substring(0, ePos);
			writeBuf = String.format(RTSP_WAIT_REPLY[mRequestCode],
					mUserAgent, mTimeInfoString, RTPInfo,
					mSessionNum, mRTSPTimeout, mSeqNum);
		}
		return(writeBuf);
	}
}
