/*
 * Drives the client side of an RTSP publishing session over one non-blocking TCP channel. open()
 * builds the SDP parameters and connects; the caller then picks a request with setRequestCode(),
 * sends it with write() and collects the reply with read(). Requests follow the ANNOUNCE_SOCK_*
 * order (OPTIONS, ANNOUNCE, SETUP per media, RECORD, TEARDOWN), and mSeqNum supplies each CSeq,
 * advancing after every successful read. read() gathers bytes in mReadBuf, splits them into lines
 * and feeds each line to header parsers that fill in the reply code, CSeq, session id, server
 * ports and digest challenge. After a 401 reply, later requests carry an Authorization header
 * built from the parsed challenge.
 */
package net.evravan.live_reporter_plus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.Random;

public class RTSPAnnounceSock {
	public static final int RTSP_REPLY_NONE = 0;
	public static final int RTSP_REPLY_CONTINUE =100;
	public static final int RTSP_REPLY_OK = 200;
	public static final int RTSP_REPLY_CREATED = 201;
	public static final int RTSP_REPLY_LOW_ON_STORAGE_SPACE =250;
	public static final int RTSP_REPLY_MULTIPLE_CHOICES = 300;
	public static final int RTSP_REPLY_MOVE_PERMANENTLY= 301;
	public static final int RTSP_REPLY_MOVE_TEMPORARILY= 302;
	public static final int RTSP_REPLY_SEE_OTHER = 303;
	public static final int RTSP_REPLY_NOT_MODIFIED = 304;
	public static final int RTSP_REPLY_USE_PROXY = 305;
	public static final int RTSP_REPLY_BAD_REQUEST = 400;
	public static final int RTSP_REPLY_UNAUTHORIZED = 401;
	public static final int RTSP_REPLY_PAYMENT_REQUIRED= 402;
	public static final int RTSP_REPLY_FORBIDDEN = 403;
	public static final int RTSP_REPLY_NOT_FOUND = 404;
	public static final int RTSP_REPLY_METHOD_NOT_ALLOWED = 405;
	public static final int RTSP_REPLY_NOT_ACCEPTABLE = 406;
	public static final int RTSP_REPLY_PROXY_AUTH_REQUIRED=407;
	public static final int RTSP_REPLY_REQUEST_TIMEOUT = 408;
	public static final int RTSP_REPLY_GONE = 410;
	public static final int RTSP_REPLY_LENGTH_REQUIRED = 411;
	public static final int RTSP_REPLY_PRECONDITION_FAILED = 412;
	public static final int RTSP_REPLY_REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int RTSP_REPLY_REQUEST_URI_TOO_LARGE = 414;
	public static final int RTSP_REPLY_UNSUPPORTED_MEDIA_TYPE= 415;
	public static final int RTSP_REPLY_PARAMETER_NOT_UNDERSTOOD = 451;
	public static final int RTSP_REPLY_CONFERENCE_NOT_FOUND=452;
	public static final int RTSP_REPLY_NOT_ENOUGH_BANDWIDTH =453;
	public static final int RTSP_REPLY_SESSION_NOT_FOUND = 454;
	public static final int RTSP_REPLY_METHOD_NOT_VALID_IN_THIS = 455;
	public static final int RTSP_REPLY_HEADER_FIELD_NOT_VALIED =  456;
	public static final int RTSP_REPLY_INVALID_RANGE= 457;
	public static final int RTSP_REPLY_PARAMETER_IS_READONLY= 458;
	public static final int RTSP_REPLY_AGGREGATE_OPERATION_ALLW= 459;
	public static final int RTSP_REPLY_ONLY_AGGREGATE_OP_ALLW = 460;
	public static final int RTSP_REPLY_UNSUPPORTED_TRANSPORT= 461;
	public static final int RTSP_REPLY_DESTINATION_UNREACHABLE= 462;
	public static final int RTSP_REPLY_INTERNAL_SERVER_ERROR= 500;
	public static final int RTSP_REPLY_NOT_IMPLEMENTED = 501;
	public static final int RTSP_REPLY_BAD_GATEWAY = 502;
	public static final int RTSP_REPLY_SERVICE_UNAVAILABLE= 503;
	public static final int RTSP_REPLY_GATEWAY_TIMEOUT = 504;
	public static final int RTSP_REPLY_RTSP_VERSION_NOT_SUPRT=505;
	public static final int RTSP_REPLY_OPERATION_NOT_SUPPORTED= 551;
	public static final int ANNOUNCE_SOCK_OPTIONS = 0;
	public static final int ANNOUNCE_SOCK_ANNOUNCE = 1;
	public static final int ANNOUNCE_SOCK_SETUP = 2;
	public static final int ANNOUNCE_SOCK_RECORD = 3;
	public static final int ANNOUNCE_SOCK_TEARDOWN = 4;
	public static final int ANNOUNCE_SOCK_MAX = 5;
	public static final int ANNOUNCE_READ_TIMEOUT=0;
	public static final int ANNOUNCE_READ_NG=1;
	public static final int ANNOUNCE_READ_CLOSE=2;
	public static final int ANNOUNCE_READ_OK=3;
	private static final int ANNOUNCE_RTP_PORT = 0;
	private static final int ANNOUNCE_RTCP_PORT = 1;
	public static final int ANNOUNCE_VIDEO = 0;
	public static final int ANNOUNCE_AUDIO = 1;
	public static final int ANNOUNCE_MEDIA_MAX = 2;
	public static final int ANNOUNCE_TRANSPORT_UDP = 0;
	public static final int ANNOUNCE_TRANSPORT_TCP = 1;
	public static final int RTSPANNOUNCE_VIDEO_H264 = 0;
	public static final int RTSPANNOUNCE_VIDEO_VP8 = 1;
	public static final int RTSPANNOUNCE_AUDIO_AAC = 0;
	public static final int RTSPANNOUNCE_AUDIO_VORBIS = 1;
	private final int INIT_READ_BUFFER_SIZE = 1024;
	public static final int TRANSPORT_UDP = 0;
	public static final int TRANSPORT_TCP = 1;
	public static final int RTSP_ANNOUNCE_TIMEOUT = 0;
	public static final int RTSP_ANNOUNCE_NG = 1;
	public static final int RTSP_ANNOUNCE_CLOSE = 2;
	public static final int RTSP_ANNOUNCE_OK = 3;
	private final int INIT_TIMEOUT = 1;
	private final String INIT_USER_AGENT = "Live-Reporter";
	/**
	 * Request templates indexed by the ANNOUNCE_SOCK_* codes. Each ends after its last header
	 * without the closing blank line, because write() may still append an Authorization header
	 * before it adds the final CR LF. The SETUP entry also lacks Session and User-Agent, which
	 * SETUPPacket() adds from SETUP_TAIL_FORMAT.
	 */
	private final String[] RTSP_ANNOUNCE_REQUEST = {
		"OPTIONS rtsp://%s:%d/%s RTSP/1.0\r\n"
		+ "CSeq: %d\r\n"
		+ "User-Agent: %s\r\n",
		"ANNOUNCE rtsp://%s:%d/%s RTSP/1.0\r\n"
		+ "Content-type: application/sdp\r\n"
		+ "CSeq: %d\r\n"
		+ "Content-length: %d\r\n"
		+ "User-Agent: %s\r\n",
		"SETUP rtsp://%s:%d/%s/streamid=%d RTSP/1.0\r\n"
		+ "Transport: RTP/AVP/%s;%s;mode=record\r\n"
		+ "CSeq: %d\r\n",
		"RECORD rtsp://%s:%d/%s RTSP/1.0\r\n"
		+ "Range: npt=0.000- \r\n"
		+ "CSeq: %d\r\n"
		+ "Session: %s\r\n"
		+ "User-Agent: %s\r\n",
		"TEARDOWN rtsp://%s:%d/%s RTSP/1.0\r\n"
		+ "CSeq: %d\r\n"
		+ "Session: %s\r\n"
		+ "User-Agent: %s\r\n",
	};
	private final String[] RTSP_ANNOUNCE_METHOD = {
			"OPTIONS",
			"ANNOUNCE",
			"SETUP",
			"RECORD",
			"TEARDOWN",
	};
	/**
	 * Request URIs used for the digest calculation. Each matches the URI in the corresponding
	 * request line, including the streamid suffix for SETUP.
	 */
	private final String[] URI_FORMAT = {
			"rtsp://%s:%d/%s",
			"rtsp://%s:%d/%s",
			"rtsp://%s:%d/%s/streamid=%d",
			"rtsp://%s:%d/%s",
			"rtsp://%s:%d/%s",
	};
	/**
	 * The row index is the transport mode. Column 0 is the profile suffix placed after RTP/AVP/,
	 * and column 1 holds the transport parameters. For UDP with client port 5000 this yields
	 * RTP/AVP/UDP;unicast;client_port=5000-5001.
	 */
	private final String[][] TRANSPORT_METHOD_FORMAT = {
			{"UDP","%s;client_port=%d-%d"},
			{"TCP","interleaved=%d-%d"}
	};
	private final String[] CAST_MODE_FORMAT = {"unicast","multicast"};
	private final String[] SETUP_TAIL_FORMAT = {"User-Agent: %s\r\n","Session: %s\r\nUser-Agent: %s\r\n"};
	private final int PARSE_EMPTY = 0;
	private final int PARSE_NG = 1;
	private final int PARSE_OK=2;
	private final int PARSE_EOF = 3;
	/**
	 * Prefixes matched case-insensitively at the start of each reply line. Their order must stay
	 * in step with the REPLYLINE_* indices below, which parseHeaderLine() switches on.
	 */
	private final String[] REPLYLINE_HEADERS = {
			"RTSP/1.0",
			"Cseq:",
			"Session:",
			"Transport:",
			"WWW-Authenticate:",
	};
	private final int REPLYLINE_STATUS_CODE = 0;
	private final int REPLYLINE_CSEQUENCE_NUM = 1;
	private final int REPLYLINE_SESSION_NUM = 2;
	private final int REPLYLINE_TRANSPORT = 3;
	private final int REPLYLINE_AUTHENTICATE = 4;
	/**
	 * Order must match TRANSPORT_UDP_CLIENT and TRANSPORT_UDP_SERVER, which parseTransportUDP()
	 * uses to tell the two pairs apart.
	 */
	private final String[] TRANSPORT_UDP_FORMAT = {
			"client_port=",
			"server_port="
	};
	private final int TRANSPORT_UDP_CLIENT = 0;
	private final int TRANSPORT_UDP_SERVER = 1;
	private final String[] TRANSPORT_TCP_FORMAT = {
			"interleaved=",
	};

	private SocketChannel mSockChannel;
	private int mRequestCode;
	private int mTransportMode;
	private int mMediaType;
	/**
	 * CSeq for the next request. open() resets it to 1 and read() advances it after each complete
	 * reply.
	 */
	private long mSeqNum = 1;
	/**
	 * CSeq taken from the latest reply. read() compares it with mSeqNum to flag a mismatch.
	 */
	private long mCurSeq;
	private String mTimeBuf;
	private String mUserAgent = INIT_USER_AGENT;
	private String mRTSPAddress;
	private String mNetworkAddress;
	private int mRTSPPort;
	private String mSessionNum;
	/**
	 * Holds one client port per media type, indexed by ANNOUNCE_VIDEO or ANNOUNCE_AUDIO; the RTCP
	 * port is derived as this port plus one. The initial values 0 and 2 are the interleaved
	 * channel starts for TCP, giving video 0-1 and audio 2-3.
	 */
	private int[] mRTPClientPort = {ANNOUNCE_RTP_PORT, ANNOUNCE_RTCP_PORT + 1};
	/**
	 * Server RTP and RTCP ports per media, filled from the Transport header of each SETUP reply.
	 */
	private int[][] mRTPServerPort = new int[ANNOUNCE_MEDIA_MAX][2];
	private boolean[] mIsUseMedia ={false,false};
	private long[] mSSRC = new long[ANNOUNCE_MEDIA_MAX];
	private SDPParams mRTSPSDP;
	private String mTimeInfoString;
	private int mSampleFreq;
	private int[] mBitrate = new int[ANNOUNCE_MEDIA_MAX];
	private String mApplicationName;
	private byte[] mSpsBuf;
	private byte[] mPpsBuf;
	private byte[] mHeader;
	private byte[] mCode;
	private int mAuthType = RTSPAnnounceAuthorization.ANNOUNCEAUTH_DIGEST;
	private String mUserName;
	private String mPassword;
	private int mVideoCodec = RTSPANNOUNCE_VIDEO_H264;
	private int mAudioCodec = RTSPANNOUNCE_AUDIO_AAC;
	private int mChannel = 1;
	private int mTimeout = INIT_TIMEOUT;
	/**
	 * Wall-clock seconds at open(). While recording has not started, read() measures the time
	 * since open against mRTSPTimeout.
	 */
	private long mKeepAlive;
	private int mReadBufferSize = INIT_READ_BUFFER_SIZE;
	/**
	 * mReadBuf holds received bytes not yet parsed and mReadLen counts them. mReadBytes wraps the
	 * same array, with its position kept equal to mReadLen so each channel read appends after the
	 * leftover bytes. mTempBuf is scratch space for shifting bytes down.
	 */
	private byte[] mReadBuf;
	private int mReadLen;
	private ByteBuffer mReadBytes;
	private ByteBuffer mWriteBytes;
	private byte[] mTempBuf;
	private RTSPAnnounceAuthorization mRTSPAuth;
	private RTSPAnnounceSockSignal mSignal;
	private int mRTSPTimeout;
	private String mRLine;
	/**
	 * Set once RECORD is written. From then on, a quiet socket no longer turns into a close in
	 * read().
	 */
	private boolean mIsOpenDone = false;
	/**
	 * Set by a 401 reply. From then on, every request carries Authorization once the authorization
	 * object holds a nonce.
	 */
	private boolean mUseAuth = false;
	private int mReplyCode = RTSP_REPLY_NONE;;
	public void setSignal(RTSPAnnounceSockSignal arg) {
		mSignal = arg;
	}

	public void setRTSPTimeout(int arg) {
		mRTSPTimeout = arg;
	}
	public int RTSPTimeout() {
		return mRTSPTimeout;
	}
	public void setMediaType(int arg) {
		mMediaType = arg;
	}
	public void setMulticastMode(boolean arg) {
		mMulticastMode = arg;
	}
	/**
	 * Any mode other than UDP puts the client ports back to 0 and 2, the interleaved channel
	 * pairs, discarding ports set earlier. Because setVideoRTPPort() and setAudioRTPPort() are
	 * ignored in TCP mode, set the mode before the ports.
	 */
	public void setTransportMode(int arg) {
		mTransportMode = arg;
		switch(mTransportMode) {
		case TRANSPORT_UDP:
			break;
		default:
			mRTPClientPort[ANNOUNCE_RTP_PORT] = ANNOUNCE_RTP_PORT;
			mRTPClientPort[ANNOUNCE_RTCP_PORT] = ANNOUNCE_RTCP_PORT + 1;
			break;
		}
	}
	public int transportMode() {
		return mTransportMode;
	}

	/**
	 * Each of these setters copies the array, so later changes by the caller do not reach the SDP
	 * built in open(). A null argument throws NullPointerException at arg.length.
	 */
	public void setH264SPS(byte[] arg) {
		mSpsBuf = new byte[arg.length];
		System.arraycopy(arg, 0, mSpsBuf, 0, arg.length);
	}

	public void setH264PPS(byte[] arg) {
		mPpsBuf = new byte[arg.length];
		System.arraycopy(arg, 0, mPpsBuf, 0, arg.length);
	}

	public void setHeader(byte[] arg) {
		mHeader = new byte[arg.length];
		System.arraycopy(arg, 0, mHeader, 0, arg.length);
	}

	public void setCode(byte[] arg) {
		mCode = new byte[arg.length];
		System.arraycopy(arg, 0, mCode, 0, arg.length);
	}

	public void setVideoCodec(int arg) {
		mVideoCodec = arg;
	}
	public void setAudioCodec(int arg) {
		mAudioCodec = arg;
	}
	public String sessionNumber() {
		return mSessionNum;
	}
	public long seqNum() {
		return mSeqNum;
	}
	public void setAudioBitrate(int arg) {
		mBitrate[ANNOUNCE_AUDIO] = arg;
	}
	public void setVideoBitrate(int arg) {
		mBitrate[ANNOUNCE_VIDEO] = arg;
	}
	public  int videoServerRTPPort() {
		return mRTPServerPort[ANNOUNCE_VIDEO][ANNOUNCE_RTP_PORT];
	}
	public int videoServerRTCPPort() {
		return mRTPServerPort[ANNOUNCE_VIDEO][ANNOUNCE_RTCP_PORT];
	}
	public int audioServerRTPPort() {
		return mRTPServerPort[ANNOUNCE_AUDIO][ANNOUNCE_RTP_PORT];
	}
	public int audioServerRTCPPort() {
		return mRTPServerPort[ANNOUNCE_AUDIO][ANNOUNCE_RTCP_PORT];
	}
	public long videoSSRC() {
		return mSSRC[ANNOUNCE_VIDEO];
	}
	public long audioSSRC() {
		return mSSRC[ANNOUNCE_AUDIO];
	}
	public int replyCode() {
		return mReplyCode;
	}
	public void setNetworkAddress(String arg) {
		mNetworkAddress = arg;
	}
	public void setSampleFreq(int arg) {
		mSampleFreq = arg;
	}
	public void setChannel(int arg) {
		mChannel = arg;
	}

	/**
	 * The array index here is the media type, not RTP or RTCP. Only the RTP port is stored because
	 * SETUPPacket() uses port plus one for RTCP.
	 */
	public void setVideoRTPPort(int arg) {
		if(mTransportMode != TRANSPORT_TCP) {
			mRTPClientPort[ANNOUNCE_VIDEO] = arg;
		}
	}
	public void setAudioRTPPort(int arg) {
		if(mTransportMode != TRANSPORT_TCP) {
			mRTPClientPort[ANNOUNCE_AUDIO] = arg;
		}
	}

	public String userName() {
		return mUserName;
	}

	public void setUserName(String arg) {
		mUserName = arg;
	}

	public String password() {
		return mPassword;
	}

	public void setPassword(String arg) {
		mPassword = arg;
	}

	public void setVideoUse() {
		mIsUseMedia[ANNOUNCE_VIDEO] = true;
	}
	public boolean videoUse() {
		return mIsUseMedia[ANNOUNCE_VIDEO];
	}
	public void setAudioUse() {
		mIsUseMedia[ANNOUNCE_AUDIO] = true;
	}
	public boolean audioUse() {
		return mIsUseMedia[ANNOUNCE_AUDIO];
	}
	public void setUserAgent(String arg) {
		mUserAgent = arg;
	}
	public String userAgent(){
		return mUserAgent;
	}
	public String timeInfoString() {
		return mTimeInfoString;
	}
	public void setTimeout(int arg) {
		mTimeout = arg;
	}
	public void setRequestCode(int arg) {
		mRequestCode = arg;
	}
	public SocketChannel sockChannel() {
		return mSockChannel;
	}
	public SocketAddress connectAddress() {
		return mSockChannel.socket().getRemoteSocketAddress();
	}

private boolean mMulticastMode;
public void setReadBufferSize(int arg) {
	mReadBufferSize = arg;
}
public void setRTSPAddress(String arg) {
	mRTSPAddress = arg;
}
public void setRTSPPort(int arg) {
	mRTSPPort = arg;
}
public void setApplicationName(String arg) {
	mApplicationName = arg;
}
	public RTSPAnnounceSock() {
	};

	/**
	 * Resets per-connection state, configures a new SDPParams from the media settings, then
	 * connects. It returns false without connecting when H.264 is chosen but SPS or PPS has not
	 * been set. Fresh SSRCs are drawn only after a successful connect.
	 */
	public boolean open() {
	boolean result = false;
	mReplyCode = RTSP_REPLY_NONE;
	// Buffers are reallocated at mReadBufferSize, so setReadBufferSize() takes effect only on the
	// next open().
	mReadBuf = new byte[mReadBufferSize];
	mReadLen = 0;
	mReadBytes = ByteBuffer.wrap(mReadBuf);
	mReadBytes.position(mReadLen);
	mTempBuf = new byte[mReadBufferSize];
	mSeqNum = 1;
	mCurSeq = 1;
	// Seconds since the epoch. read() compares the current time against this when no data arrives
	// before RECORD.
	mKeepAlive = System.currentTimeMillis() / 1000;
	mRTSPSDP  = new SDPParams();
	if(mRTSPSDP != null) {

		if(mIsUseMedia[ANNOUNCE_VIDEO]) {
			mRTSPSDP.setVideoUse();
		}
		if(mIsUseMedia[ANNOUNCE_AUDIO]) {
			mRTSPSDP.setAudioUse();
		}
		boolean status = true;
		switch(mVideoCodec) {
		case RTSPANNOUNCE_VIDEO_H264:
			if(mSpsBuf==null || mPpsBuf ==null) {
				status = false;
				break;
			}
			mRTSPSDP.setH264Config(mSpsBuf, mSpsBuf.length, mPpsBuf, mPpsBuf.length);
			mRTSPSDP.setVideoCodec(SDPParams.SDP_VIDEO_H264);
			break;
		case RTSPANNOUNCE_VIDEO_VP8:
			mRTSPSDP.setVideoCodec(SDPParams.SDP_VIDEO_VP8);
			break;
		default:
			break;
		}
		if(status) {
		switch(mAudioCodec) {
		case RTSPANNOUNCE_AUDIO_AAC:
			mRTSPSDP.setAudioCodec(SDPParams.SDP_AUDIO_AAC);
			break;
		case RTSPANNOUNCE_AUDIO_VORBIS:
			mRTSPSDP.setAudioCodec(SDPParams.SDP_AUDIO_VORBIS);
			// The Vorbis config is added only when a header was set. mCode is then read as well,
			// so setCode() must also have been called.
			if(mHeader != null) {
				mRTSPSDP.setVorbisConfig(mHeader,mHeader.length,mCode,mCode.length);
			}
			break;
		default:
			break;
		}
		mRTSPSDP.setNetworkAddress(mNetworkAddress);
		mRTSPSDP.setSDPType(SDPParams.SDP_ANNOUNCE);
		mRTSPSDP.setVideoBitrate(mBitrate[ANNOUNCE_VIDEO]);
		mRTSPSDP.setAudioBitrate(mBitrate[ANNOUNCE_AUDIO]);
		mRTSPSDP.setSampleFreq(mSampleFreq);
		mRTSPSDP.setChannel(mChannel);

		mRTSPAuth = new  RTSPAnnounceAuthorization();
		if(mRTSPAuth != null){
			mRTSPAuth.setAuthType(mAuthType);
			if(openSock()) {
				mSSRC[ANNOUNCE_VIDEO] = createSSRC();
				mSSRC[ANNOUNCE_AUDIO] = createSSRC();
				// Stays false until write() sends RECORD.
				mIsOpenDone = false;
				result = true;
			}
		}

		}
	}
	return result;
}
/**
 * Builds the value from two random 16-bit halves, each in 0 to 65534 because the nextInt bound is
 * exclusive. The result is an int widened to long when stored in mSSRC, so a high half of 0x8000
 * or more gives a negative long.
 */
private int createSSRC() {
	Random rnd = new Random();
	int ret = 0;
	for(int i = 0;i < 2;i++) {
		int val = rnd.nextInt(0xFFFF) << i*16;
		ret = ret | val;
	}
	return ret;
}


/**
 * Connects without blocking: it registers for OP_CONNECT, starts the connect, then polls the
 * selector in 500 ms steps for at most 3 seconds, stopping early if the signal asks to terminate.
 * The selector is closed on every path after it is opened. The channel stays non-blocking, which
 * is why readData() can return at once with nothing read.
 */
private boolean openSock() {
	boolean result = false;
	try {
		mSockChannel = SocketChannel.open();
	} catch (IOException e2) {
		e2.printStackTrace();
		return false;
	}
	if(mSockChannel!= null) {
		try {
			mSockChannel.configureBlocking(false);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Selector selector;
		try {
			selector = Selector.open();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			mSockChannel.register(selector,SelectionKey.OP_CONNECT);
		} catch (ClosedChannelException e1) {
			e1.printStackTrace();
			closeSelector(selector);
			return false;
		}
		try {
			// Name resolution happens in the InetSocketAddress constructor, and an unresolved host
			// surfaces here as UnresolvedAddressException.
			mSockChannel.connect(new InetSocketAddress(mRTSPAddress,mRTSPPort));
		} catch (UnresolvedAddressException uae) {
			uae.printStackTrace();
			closeSelector(selector);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			closeSelector(selector);
			return false;
		}
		boolean isConnect = false;
		long deadline = System.currentTimeMillis() + 3000;
		while ( (deadline >= System.currentTimeMillis()) && (mSignal == null || !mSignal.terminate()) ) {
			try {
				// Waits up to 500 ms. If the selector fails, the loop sleeps 500 ms before
				// retrying so it does not spin.
				selector.select(500);
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
			//確立できているコネクションがあるか確認
		lp:	while(keys.hasNext() && (mSignal == null || (mSignal != null && !mSignal.terminate()))) {
				SelectionKey key = keys.next();
				keys.remove();
				if(key.isConnectable()) {
					try {
						// finishConnect() may report the connection as still pending. The key is
						// then skipped and the outer loop selects again until the deadline.
						if(mSockChannel.finishConnect()) {
							isConnect = true;
						} else {
							try {
								Thread.sleep(500);
								continue;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					} catch (IOException e) {
						e.printStackTrace();
						try {
							Thread.sleep(500);
							continue;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						continue;
					}
					break lp;
				}
			}
			if(isConnect) {
				break;
			}
		}
		closeSelector(selector);
		if(isConnect) {
			result = true;
		}
	}
	return result;
}

private void closeSelector(Selector selector) {
	try {
		selector.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

	/**
	 * Drops the SDP and authorization state along with the socket, so write() for ANNOUNCE, or
	 * with authorization, needs another open() first.
	 */
	public void close() {
	closeSock();
	if(mRTSPSDP != null) {
		mRTSPSDP = null;
	}
	if(mRTSPAuth != null) {
		mRTSPAuth = null;
	}
}

	/**
	 * The channel is closed and the field nulled even when it never connected; read() and write()
	 * need a new open() afterwards.
	 */
	public void closeSock() {
	if(mSockChannel != null) {
		if(mSockChannel.isOpen()) {
			try {
				mSockChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSockChannel = null;
	}
}

	/**
	 * Formats the request for mRequestCode with the current CSeq, then adds an Authorization
	 * header when a 401 has been seen and a nonce is known. It ends the header block and, for
	 * ANNOUNCE, appends the SDP body. Returns true only after the channel write call succeeds.
	 */
	public boolean write() {
	boolean result = false;
	String writeBuf = null;
	switch(mRequestCode) {
	case ANNOUNCE_SOCK_OPTIONS:
		writeBuf = String.format(RTSP_ANNOUNCE_REQUEST[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName,mSeqNum,mUserAgent);
		break;
	case ANNOUNCE_SOCK_ANNOUNCE:
		// The SDP text is generated before formatting so its length can go into Content-length.
		mRTSPSDP.setSDPParams();
		writeBuf = String.format(RTSP_ANNOUNCE_REQUEST[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName,mSeqNum,mRTSPSDP.SDPBuf().length(),mUserAgent);
		break;
	case ANNOUNCE_SOCK_SETUP:
		writeBuf = SETUPPacket();
		break;
	case ANNOUNCE_SOCK_RECORD:
		writeBuf = String.format(RTSP_ANNOUNCE_REQUEST[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName,mSeqNum,mSessionNum,mUserAgent);
		break;
	case ANNOUNCE_SOCK_TEARDOWN:
		writeBuf = String.format(RTSP_ANNOUNCE_REQUEST[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName,mSeqNum,mSessionNum,mUserAgent);
		break;
	default:
		break;
	}
	switch(mRequestCode) {
	case ANNOUNCE_SOCK_OPTIONS:
		break;
	case ANNOUNCE_SOCK_SETUP:
		// SETUP needs the media type in its URI for the digest calculation, so it passes the extra
		// streamid argument; the other methods share the default branch.
		if(mUseAuth && mRTSPAuth.isGetNonceValue()) {
			mRTSPAuth.setUserName(mUserName);
			mRTSPAuth.setPassword(mPassword);
			mRTSPAuth.setMethod(RTSP_ANNOUNCE_METHOD[mRequestCode]);
			mRTSPAuth.setURI(String.format(URI_FORMAT[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName,mMediaType));
			writeBuf += mRTSPAuth.authHeader();
		}
		break;
	default:
		if(mUseAuth && mRTSPAuth.isGetNonceValue()) {
			mRTSPAuth.setUserName(mUserName);
			mRTSPAuth.setPassword(mPassword);
			mRTSPAuth.setMethod(RTSP_ANNOUNCE_METHOD[mRequestCode]);
			mRTSPAuth.setURI(String.format(URI_FORMAT[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName));
			writeBuf += mRTSPAuth.authHeader();
		}
		break;
	}
	if(writeBuf != null) {
		// This CR LF ends the header block, and the SDP body must come after it.
		writeBuf += "\r\n";
		switch(mRequestCode) {
		case ANNOUNCE_SOCK_ANNOUNCE:
			writeBuf += mRTSPSDP.SDPBuf();
			break;
		default:
			break;
		}
		if(writeBuf != null) {
			// credentials are masked before printing
			System.out.println(writeBuf.replaceAll("(?im)^(Authorization:).*$", "$1 ***"));
			mWriteBytes = ByteBuffer.wrap(writeBuf.getBytes());
			try {
				mSockChannel.write(mWriteBytes);
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			} catch (NotYetConnectedException nye) {
				nye.printStackTrace();
				return result;
			}
			// Writing RECORD marks the session as running, which turns off the open-time timeout
			// check in read().
			switch(mRequestCode) {
			case ANNOUNCE_SOCK_RECORD:
				mIsOpenDone = true;
				break;
			default:
				break;
			}
			result = true;
		}
	}
	return result;
}
/**
 * Builds the SETUP request for mMediaType. For video over UDP with client port 5000, the Transport
 * line becomes RTP/AVP/UDP;unicast;client_port=5000-5001;mode=record and the URI ends in
 * streamid=0. Over TCP with the default ports, it becomes RTP/AVP/TCP;interleaved=0-1;mode=record.
 */
private String SETUPPacket() {
	int rtpPort = mRTPClientPort[mMediaType];
	int rtcpPort = rtpPort + 1;
	String writeBuf = null;
	String transPortLine = null;
	String castMode = CAST_MODE_FORMAT[0];
	if(mMulticastMode) {
		castMode = CAST_MODE_FORMAT[1];
	}
	switch(mTransportMode) {
	case TRANSPORT_UDP:
		transPortLine = String.format(TRANSPORT_METHOD_FORMAT[TRANSPORT_UDP][1],castMode,mRTPClientPort[mMediaType],rtcpPort);
		break;
	default:
		transPortLine = String.format(TRANSPORT_METHOD_FORMAT[TRANSPORT_TCP][1],mRTPClientPort[mMediaType],rtcpPort);
		break;
	}
	if(transPortLine != null) {
		writeBuf = String.format(RTSP_ANNOUNCE_REQUEST[mRequestCode],mRTSPAddress,mRTSPPort,mApplicationName,mMediaType,TRANSPORT_METHOD_FORMAT[mTransportMode][0],transPortLine,mSeqNum);
		// Video gets no Session header, while any other media sends the session id from an earlier
		// reply. When both media are used, the video SETUP therefore has to come first.
		switch(mMediaType) {
		case ANNOUNCE_VIDEO:
			writeBuf += String.format(SETUP_TAIL_FORMAT[mMediaType],mUserAgent);
			break;
		default:
			writeBuf += String.format(SETUP_TAIL_FORMAT[mMediaType],mSessionNum,mUserAgent);
			break;
		}
	}
	return writeBuf;
}


	/**
	 * Reads once from the socket and parses the lines received up to the blank line that ends a
	 * reply. Returns an ANNOUNCE_READ_* code. The reply code starts at 200, so a read without a
	 * status line reports OK; a read that goes on with the rest of a reply keeps its code.
	 */
	public int read() {
	int rStatus;
	int pStatus;
	if(mReadLen == 0) {
		mReplyCode = RTSP_REPLY_OK;
	}
	do{
		rStatus = readData();
		if(rStatus != ANNOUNCE_READ_OK) {
			break;
		}
		if(mSignal != null && mSignal.terminate()) {
			break;
		}
		do {
			pStatus = parseRead();
			if(pStatus != PARSE_OK) {
				break;
			}
			System.out.println(mRLine.replaceAll("\r\n",""));
			parseHeaderLine();
		} while(true);
		// NG means a line is still incomplete, so another channel read is attempted. EOF means the
		// blank line ending the headers was consumed or the buffer is empty.
		if(pStatus == PARSE_NG) {
			continue;
		} else if (pStatus == PARSE_EOF) {
			break;
		}
	}while(true);
	switch(rStatus) {
	case ANNOUNCE_READ_TIMEOUT:
		if(!mIsOpenDone) {
			// Both sides of the comparison are in seconds. For example, with mRTSPTimeout 10 the
			// margin is 15, so with no data 16 seconds after open() a timeout becomes CLOSE.
			int timeWithMargin = mRTSPTimeout + INIT_TIMEOUT * 5;
			long ctime = System.currentTimeMillis() / 1000;
			if(timeWithMargin < ctime-mKeepAlive) {
				rStatus = ANNOUNCE_READ_CLOSE;
			}
		}
		break;
	case ANNOUNCE_READ_OK:
		// Example: a request sent with CSeq 3 and a reply carrying CSeq 3 stays OK. A reply
		// carrying CSeq 2 gives NG and resyncs mCurSeq to 3. Either way the next request uses CSeq
		// 4.
		if(mCurSeq != mSeqNum) {
			rStatus = ANNOUNCE_READ_NG;
			mCurSeq  = mSeqNum;
		}
		mSeqNum++;
		System.out.println("");
		break;
	default:
		break;
	}
	return rStatus;
}
	/**
	 * The channel is non-blocking, so 0 bytes means nothing has arrived yet and is reported as
	 * TIMEOUT; -1 means the peer closed. An IOException is also reported as TIMEOUT, not as a
	 * close.
	 */
	private int readData() {
		long ret;
		try {
			ret = mSockChannel.read(mReadBytes);
			if(ret == 0) {
				return ANNOUNCE_READ_TIMEOUT;
			} else  if(ret == -1) {
				return ANNOUNCE_READ_CLOSE;
			}
		} catch (IOException e) {
			return ANNOUNCE_READ_TIMEOUT;
		}
		// Advancing the position by the bytes read makes the next read append after them.
		mReadLen =(int)( mReadLen + ret );
		mReadBytes.position(mReadLen);
		return ANNOUNCE_READ_OK;
	}

/**
 * Takes one line from the front of the buffer into mRLine and shifts the rest down through
 * mTempBuf. Returns OK with a line, NG when the buffer ends inside a line, or EOF when the buffer
 * is empty or a blank line was dropped.
 */
private int parseRead() {
	int result = PARSE_EOF;;
	if(mReadLen <= 0) {
		mReadLen = 0;
		mReadBytes.position(mReadLen);
	} else if(mReadBuf[0] == '\r' && mReadBuf[1] == '\n') {
		mReadLen -= 2;
		mReadBytes.position(mReadLen);
		System.arraycopy(mReadBuf, 2, mTempBuf, 0, mReadLen);
		System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
	} else if(mReadBuf[0] == '\n') {
		mReadLen--;
		mReadBytes.position(mReadLen);
		System.arraycopy(mReadBuf, 1, mTempBuf, 0, mReadLen);
		System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
	} else {
		int lineEnd;
		for(lineEnd = 0; lineEnd < mReadLen;lineEnd++) {
			if(mReadBuf[lineEnd] == '\n') {
				break;
			}
		}
		// A line not ended yet stays in the buffer until the next read brings its rest.
		if(lineEnd >= mReadLen) {
			return PARSE_NG;
		}
		// lineEnd now includes the newline, so mRLine keeps its CR LF; read() strips it before
		// printing.
		lineEnd += 1;
		try {
			mRLine = new String(mReadBuf,0,lineEnd,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return PARSE_EOF;
		}
		if(mRLine != null) {
			mReadLen -= lineEnd;
			mReadBytes.position(mReadLen);
			System.arraycopy(mReadBuf, lineEnd, mTempBuf, 0, mReadLen);
			System.arraycopy(mTempBuf, 0, mReadBuf, 0, mReadLen);
			// If only the terminating blank line remains, it is cleared here so the next call sees
			// an empty buffer. Example: "CSeq: 2" plus two CR LFs (11 bytes) yields a 9-byte line
			// and leaves 2 bytes, which are cleared, so the next call returns EOF.
			if(mReadLen == 2 && mReadBuf[0] == '\r' && mReadBuf[1] =='\n') {
				mReadLen = 0;
				mReadBytes.position(mReadLen);
			} else if(mReadLen == 1 &&  mReadBuf[0] =='\n') {
				mReadLen = 0;
				mReadBytes.position(mReadLen);
			}
			result = PARSE_OK;
		}
	}
	return result;
}
/**
 * Matches the line against REPLYLINE_HEADERS by prefix, ignoring case, and passes the text after
 * the prefix to the matching parser. The line must be longer than the prefix, so a bare header
 * name is ignored. The WWW-Authenticate handler gets the whole line, and lines with no known
 * prefix are skipped.
 */
private void parseHeaderLine() {
	if(mRLine != null){
		int i;
		String tmp;
	lp: for(i = 0; i < REPLYLINE_HEADERS.length; i++) {
			if(mRLine.length() > REPLYLINE_HEADERS[i].length()) {
				 tmp = mRLine.substring(0,REPLYLINE_HEADERS[i].length());
				if(tmp.compareToIgnoreCase(REPLYLINE_HEADERS[i]) == 0) {
					break lp;
				}
			}
		}
		if(i < REPLYLINE_HEADERS.length) {
			tmp = mRLine.substring(REPLYLINE_HEADERS[i].length());
			if(tmp.length() > 0){
				switch(i) {
				case REPLYLINE_STATUS_CODE:
					parseStatusCode(tmp);
					break;
				case REPLYLINE_CSEQUENCE_NUM:
					parseCSequenceNumber(tmp);
					break;
				case REPLYLINE_SESSION_NUM:
					parseSessionNumber(tmp);
					break;
				case REPLYLINE_TRANSPORT:
					parseTransport(tmp);
					break;
				case REPLYLINE_AUTHENTICATE:
					parseWWWAuthenticate(mRLine);
					break;
				default:
					break;
				}
			}
		}
	}
}
	/**
	 * Keeps only the digits of the text after RTSP/1.0, so " 401 Unauthorized" gives 401. A digit
	 * run too long for an int fails to parse and the line is ignored. Codes above 551 are ignored
	 * too, leaving the previous code in place.
	 */
	private void parseStatusCode(String statusCode) {
		String numberStr = statusCode.replaceAll("\\D","");
		int replyCode;
		if (numberStr.length() > 0 && Character.isDigit(numberStr.getBytes()[0])){
			try {
				replyCode = Integer.parseInt(numberStr,10);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			if(replyCode <= RTSP_REPLY_OPERATION_NOT_SUPPORTED) {
				mReplyCode = replyCode;
				// A 401 turns on authorization for every later request.
				if(mReplyCode == RTSP_REPLY_UNAUTHORIZED) {
					mUseAuth = true;
				}
			}
		}
	}
	/**
	 * " 3" followed by CR LF gives 3, which is stored for read() to compare with the CSeq that was
	 * sent.
	 */
	private void parseCSequenceNumber(String cSequenceNumber) {
		String numberStr = cSequenceNumber.replaceAll("\\D","");
		int cSeq;
		if (numberStr.length() > 0 && Character.isDigit(numberStr.getBytes()[0])){
			try {
				cSeq = Integer.parseInt(numberStr,10);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			mCurSeq = cSeq;
		}
	}
	/**
	 * Keeps the session id before its parameters: "Session: 1a2b3c4d;timeout=60" gives "1a2b3c4d".
	 */
	private void parseSessionNumber(String sessionNumber) {
		String numberStr;
		String [] splits;
		// Everything from ";" onward, and each whitespace character (including the space after the
		// colon and the trailing CR LF), becomes a space. Leading spaces are then trimmed and runs
		// collapsed, so the first token is the id.
		numberStr = sessionNumber.replaceAll(";.*|\\s"," ");
		numberStr = numberStr.replaceAll("^ +","");
		numberStr = numberStr.replaceAll(" +"," ");
		splits = numberStr.split(" ");
		if(splits.length > 0 && splits[0].length() > 0) {
			mSessionNum = splits[0];
		}
	}
	/**
	 * Chooses the parser by the mode this client requested, not by what the reply says.
	 */
	private void parseTransport(String transport) {
		switch(mTransportMode) {
		case TRANSPORT_TCP:
			parseTransportTCP(transport);
			break;
		default:
			parseTransportUDP(transport);
			break;
		}
	}
	/**
	 * Looks for client_port= and then server_port=, and reads two numbers after each; the pair
	 * lands in mRTPServerPort under mMediaType. mMediaType must therefore still name the media of
	 * the SETUP this reply answers. Example: "...;client_port=5000-5001;server_port=6970-6971"
	 * gives RTP 6970 and RTCP 6971.
	 */
	private void parseTransportUDP(String transport) {
		int pos;
		String substr;
		String[] splits;
		int[] rtpPorts = new int[2];
		for(int i = 0; i < TRANSPORT_UDP_FORMAT.length;i++) {
			if(transport.length() > TRANSPORT_UDP_FORMAT[i].length()) {
				pos = transport.indexOf(TRANSPORT_UDP_FORMAT[i]);
				if(pos != -1) {
					substr = transport.substring(pos + TRANSPORT_UDP_FORMAT[i].length());
					if(substr.length() > 0) {
						// Non-digits become spaces, so "6970-6971" followed by CR LF reduces to
						// the tokens 6970 and 6971, and only the first two tokens are read.
						substr = substr.replaceAll("\\D"," ");
						substr = substr.replaceAll("^ +","");
						substr = substr.replaceAll(" +"," ");
						splits = substr.split(" ");
						if(splits.length > 1
								&&splits[0].length() > 0 && splits[1].length() > 0
								&& Character.isDigit(splits[0].getBytes()[0]) && Character.isDigit(splits[1].getBytes()[0])
								) {
							try {
								rtpPorts[0]  = Integer.parseInt(splits[0],10);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								continue;
							}
							try {
								rtpPorts[1]  = Integer.parseInt(splits[1],10);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								continue;
							}
							// only the server_port pair is stored
							switch(i) {
							case TRANSPORT_UDP_SERVER:
								break;
							default:
								continue;
							}
							mRTPServerPort[mMediaType][ANNOUNCE_RTP_PORT] = rtpPorts[0];
							mRTPServerPort[mMediaType][ANNOUNCE_RTCP_PORT] = rtpPorts[1];
						}
					}
				}
			}
		}
	}
	/**
	 * Reads the interleaved channel pair: "interleaved=0-1" stores 0 and 1 as the server RTP and
	 * RTCP values for mMediaType. A parse failure leaves the earlier values in place.
	 */
	private void parseTransportTCP(String transport) {
		int pos;
		String substr;
		String[] splits;
		int[] rtpPorts = new int[2];
		if(transport.length() > TRANSPORT_TCP_FORMAT[0].length()) {
			pos = transport.indexOf(TRANSPORT_TCP_FORMAT[0]);
			if(pos != -1) {
				substr = transport.substring(pos + TRANSPORT_TCP_FORMAT[0].length());
				if(substr.length() > 0) {
					substr = substr.replaceAll("\\D"," ");
					substr = substr.replaceAll("^ +","");
					substr = substr.replaceAll(" +"," ");
					splits = substr.split(" ");
					if(splits.length > 1
							&&splits[0].length() > 0 && splits[1].length() > 0
							&& Character.isDigit(splits[0].getBytes()[0]) && Character.isDigit(splits[1].getBytes()[0])
					) {
							try {
								rtpPorts[0]  = Integer.parseInt(splits[0],10);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								return;
							}
							try {
								rtpPorts[1]  = Integer.parseInt(splits[1],10);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								return;
							}
							mRTPServerPort[mMediaType][ANNOUNCE_RTP_PORT] = rtpPorts[0];
							mRTPServerPort[mMediaType][ANNOUNCE_RTCP_PORT] = rtpPorts[1];
					}
				}
			}
		}
	}
	/**
	 * Hands the whole header line to the authorization object, which write() later consults
	 * through isGetNonceValue() and authHeader().
	 */
	private void parseWWWAuthenticate(String authenticate) {
		mRTSPAuth.parseAuthHeader(authenticate);
	}

}
