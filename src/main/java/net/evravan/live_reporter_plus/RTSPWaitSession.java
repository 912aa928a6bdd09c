/*
 * Handles the RTSP exchange for one accepted client. Most setters pass straight through to an
 * RTSPWaitSock. open() exchanges requests and replies until the play request is reached, and if
 * the negotiated transport is TCP it builds an RTSPInterleaved on the same client channel. After a
 * successful open(), callers invoke keepSession() repeatedly; it returns the latest request code,
 * or TEARDOWN on failure. Port and address queries answer from the interleaved handler when it
 * exists and from the socket otherwise. close() releases both.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class RTSPWaitSession {
	/**
	 * close() sets this to null, so the session cannot be reused after closing.
	 */
	private RTSPWaitSock mRTSPSock = new RTSPWaitSock();
	private RTSPSessionSignal mSignal = null;
	/**
	 * Non-null only when open() chose TCP interleaved transport. Its presence selects the TCP path
	 * in keepSession and in the port and address queries.
	 */
	private RTSPInterleaved mRTSPTCP;
	private SocketChannel mClientChannel;
	public void setClientSocket(Socket socket)
	{
		mRTSPSock.setClientSocket(socket);
	}
	public void setClientChannel(SocketChannel channel)
	{
		mClientChannel = channel;
	}
	/**
	 * In TCP mode the name comes from the interleaved handler's video RTP self address; otherwise
	 * it comes from the channel's remote address. getHostName may perform a reverse DNS lookup.
	 */
	public String clientAddress()
	{
		String hostName;
		InetSocketAddress isockadr;
		if (mRTSPTCP != null) {
			isockadr = (InetSocketAddress)mRTSPTCP.videoRTPSelfAddress();
			hostName = isockadr.getHostName();
		} else {
			isockadr = (InetSocketAddress)mClientChannel.socket().getRemoteSocketAddress();
			hostName = isockadr.getHostName();
			
		}
		return hostName;
	}
	public void setSignal(RTSPSessionSignal signal)
	{
		mSignal = signal;
	}
	public void setH264SPS(byte[] sps) {
		mRTSPSock.setH264SPS(sps);
	}
	public void setH264PPS(byte[] pps) {
		mRTSPSock.setH264PPS(pps);
	}
	public void setHeader(byte[] header)
	{
		mRTSPSock.setHeader(header);
	}
	public void setCode(byte[] code)
	{
		mRTSPSock.setCode(code);
	}
	public void setVideoCodec(int codec)
	{
		mRTSPSock.setVideoCodec(codec);
	}
	public void setAudioCodec(int codec)
	{
		mRTSPSock.setAudioCodec(codec);
	}
	public void setAudioBitrate(int bitrate)
	{
		mRTSPSock.setAudioBitrate(bitrate);
	}
	public void setVideoBitrate(int bitrate)
	{
		mRTSPSock.setVideoBitrate(bitrate);
	}
	public void setAuthType(int authType)
	{
		mRTSPSock.setAuthType(authType);
	}
	/**
	 * In TCP mode the four port queries read the interleaved handler's own addresses. In UDP mode
	 * they return the ports the socket recorded.
	 */
	public int videoClientRTPPort()
	{
		int port;
		InetSocketAddress isockadr;
		if (mRTSPTCP != null) {
			isockadr = (InetSocketAddress)mRTSPTCP.videoRTPSelfAddress();
			port = isockadr.getPort();
		} else {
			port = mRTSPSock.videoClientRTPPort();
		}
		return port;
	}
	public int videoClientRTCPPort()
	{
		int port;
		InetSocketAddress isockadr;
		if (mRTSPTCP != null) {
			isockadr = (InetSocketAddress)mRTSPTCP.videoRTCPSelfAddress();
			port = isockadr.getPort();
		} else {
			port = mRTSPSock.videoClientRTCPPort();
		}
		return port;
	}
	public int audioClientRTPPort()
	{
		int port;
		InetSocketAddress isockadr;
		if (mRTSPTCP != null) {
			isockadr = (InetSocketAddress)mRTSPTCP.audioRTPSelfAddress();
			port = isockadr.getPort();
		} else {
			port = mRTSPSock.audioClientRTPPort();
		}
		return port;
	}	
	public int audioClientRTCPPort()
	{
		int port;
		InetSocketAddress isockadr;
		if (mRTSPTCP != null) {
			isockadr = (InetSocketAddress)mRTSPTCP.audioRTCPSelfAddress();
			port = isockadr.getPort();
		} else {
			port = mRTSPSock.audioClientRTCPPort();
		}
		return port;
	}	
	public long videoSSRC()
	{
		return mRTSPSock.videoSSRC();
	}
	public long audioSSRC()
	{
		return mRTSPSock.audioSSRC();
	}	
	public int waitCode()
	{
		return mRTSPSock.waitCode();
	}
	public void setNetworkAddress(String address)
	{
		mRTSPSock.setNetworkAddress(address);
	}
	public void setSampleFreq(int freq)
	{
		mRTSPSock.setSampleFreq(freq);
	}
	public void setChannel(int channel)
	{
		mRTSPSock.setChannel(channel);
	}
	public void setVideoRTPPort(int port)
	{
		mRTSPSock.setVideoRTPPort(port);
	}
	public void setAudioRTPPort(int port)
	{
		mRTSPSock.setAudioRTPPort(port);
	}
	public void setUserName(String userName)
	{
		mRTSPSock.setUserName(userName);
	}
	public void setPassword(String password)
	{
		mRTSPSock.setPassword(password);
	}
	public void setVideoUse()
	{
		mRTSPSock.setVideoUse();
	}
	public void setAudioUse()
	{
		mRTSPSock.setAudioUse();
	}
	public boolean audioUse()
	{
		return mRTSPSock.audioUse();
	}
	public void setUserAgent(String userAgent)
	{
		mRTSPSock.setUserAgent(userAgent);
	}
	public void setTimeout(int timeout)
	{
		mRTSPSock.setTimeout(timeout);
	}

	public void setRTSPTimeout(int timeout)
	{
		mRTSPSock.setRTSPTimeout(timeout);
	}	
	public boolean open()
		
	{
		// Video is switched on for every session, whatever was configured.
		mRTSPSock.setVideoUse();
		if (mRTSPSock.open() == false) return false;
		// read status: 0 = wait, 2 = failed
		int rStatus = RTSPWaitSock.RTSP_WAIT_CLOSE;
		// Resets the request code to WAIT_SOCK_MAX before the loop condition first tests it.
		mRTSPSock.setRequestCode(RTSPWaitSock.WAIT_SOCK_MAX);
		// exchange requests until the request code reaches 3
		readWrite:
		while (mRTSPSock.requestCode() != RTSPWaitSock.WAIT_SOCK_PLAY) {
			if (mSignal != null && mSignal.terminate() == true) {
				rStatus = RTSPWaitSock.RTSP_WAIT_CLOSE;
				break readWrite;
			}
			// A CLOSE read ends the exchange. A TIMEOUT read sleeps 100 ms and reads again. Any
			// other result is answered with write(), and a failed write counts as CLOSE.
			rStatus = mRTSPSock.read();
			switch (rStatus) {
			case RTSPWaitSock.RTSP_WAIT_CLOSE:
				break readWrite;
			case RTSPWaitSock.RTSP_WAIT_TIMEOUT:
				// 本体へ制御を返す
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (mRTSPSock.write() == false) {
				rStatus = RTSPWaitSock.RTSP_WAIT_CLOSE;
				break readWrite;
			}
		}
		// rStatus holds CLOSE only after termination, a closed read or a failed write. When the
		// loop ends by reaching the play request, it holds the last read status.
		if (rStatus == RTSPWaitSock.RTSP_WAIT_CLOSE) {
			mRTSPSock.close();
			return false;
		}
		mRTSPTCP = null;
		// Only TCP transport builds an interleaved handler. Any other transport leaves mRTSPTCP
		// null, so later calls use the UDP path.
		switch (mRTSPSock.waitTransport()) {
		case RTSPWaitSock.RTSP_WAIT_TCP:
			// TCP::Interleaved
			mRTSPTCP = new RTSPInterleaved();
			boolean ret = true;
			if (mRTSPTCP == null) {
				ret = false;
			} else {
				mRTSPTCP.setRTSPChannel(mClientChannel);
				// The sequence number, session number, server name, time info and timeout are
				// carried over so the interleaved handler continues the same RTSP session on the
				// channel.
				mRTSPTCP.setSeqNum(mRTSPSock.seqNum());
				mRTSPTCP.setSessionNumber(mRTSPSock.sessionNumber());
				mRTSPTCP.setServerName(mRTSPSock.userAgent());
				mRTSPTCP.setTimeInfoString(mRTSPSock.timeInfoString());
				mRTSPTCP.setTimeout(mRTSPSock.RTSPTimeout());
				mRTSPTCP.setUseVideo(true);
				// The client port values recorded by the socket are used here as the interleaved
				// channel numbers.
				mRTSPTCP.setVideoRTPChannel(mRTSPSock.videoClientRTPPort());
				mRTSPTCP.setVideoRTCPChannel(mRTSPSock.videoClientRTCPPort());
				mRTSPTCP.setAudioRTPChannel(mRTSPSock.audioClientRTPPort());
				mRTSPTCP.setAudioRTCPChannel(mRTSPSock.audioClientRTCPPort());
				
				if (mRTSPSock.audioUse() != false) {
					mRTSPTCP.setUseAudio(true);
				}
				mRTSPTCP.setGatherBufferLimit(5);
				if (mRTSPTCP.open() == false) {
					mRTSPTCP = null;
					ret = false;
				}
			}
			// On failure the wait socket is closed as well, so the caller gets false with nothing
			// left open.
			if (ret == false) {
				mRTSPTCP = null;
				mRTSPSock.close();
				return false;
			}
			break;
		default:
			break;	
		}
		return true;
	}
	public int keepSession() {
		int requestCode;
		if(mRTSPTCP != null){
			requestCode = keepSessionTCP();
		} else {
			requestCode = keepSessionUDP();
		}
		return requestCode;
	}
	/**
	 * Reads repeatedly through timeouts, checking termination between reads. A closed read or a
	 * stop signal returns TEARDOWN. Only TEARDOWN, GET_PARAMETER and SET_PARAMETER receive a
	 * reply; for example, a GET_PARAMETER whose reply fails is reported as TEARDOWN. Other codes
	 * are returned without a reply.
	 */
	private int keepSessionUDP()
	{
		int rStatus;
		// returned when reading or answering fails
		int failedCode = RTSPWaitSock.WAIT_SOCK_TEARDOWN;
		while (true) {
			rStatus = mRTSPSock.read();
			if (rStatus != RTSPWaitSock.RTSP_WAIT_TIMEOUT) {
				break;
			}
			if (mSignal != null && mSignal.terminate() == true) {
				rStatus = RTSPWaitSock.RTSP_WAIT_CLOSE;
				break;
			}
		}
		if (rStatus == RTSPWaitSock.RTSP_WAIT_CLOSE) {
			return failedCode;
		}
		int requestCode = mRTSPSock.requestCode();
		// 要求パケットへの応答
		switch (requestCode) {
		case RTSPWaitSock.WAIT_SOCK_TEARDOWN:
		case RTSPWaitSock.WAIT_SOCK_GETPARAMETER:
		case RTSPWaitSock.WAIT_SOCK_SETPARAMETER:
			if (mRTSPSock.write() == false) {
				requestCode = failedCode;
			}
			break;	
		}
		return requestCode;
	}
	/**
	 * Both OK and TIMEOUT map to GET_PARAMETER, meaning the session continues, and any other
	 * status maps to TEARDOWN. The caller therefore cannot tell which request arrived.
	 */
	private int keepSessionTCP()
	{
		int requestCode = RTSPWaitSock.WAIT_SOCK_GETPARAMETER;
		int rStatus = mRTSPTCP.keepSessionInterleaved();
		switch (rStatus){
		case RTSPInterleaved.INTERLEAVED_OK:
			break;
		case RTSPInterleaved.INTERLEAVED_TIMEOUT:
			break;
		// 管理対象外のステータス処理
		default:
			requestCode = RTSPWaitSock.WAIT_SOCK_TEARDOWN;
		}
		return requestCode;
	}
	/**
	 * A second call does nothing because the socket and interleaved references are cleared.
	 */
	public void close()
	{
		if (mRTSPTCP != null) {
			mRTSPTCP.close();
			mRTSPTCP = null;
		}
		if (mRTSPSock != null) {
			mRTSPSock.close();
			mRTSPSock = null;
		}
	}
}
