/*
 * Runs one RTSP client session from start to end. Settings collected through the setters are
 * copied into a new RTSPWaitSession, which is then opened. The client's RTP and RTCP addresses and
 * SSRC are registered with the video callback and, when audio is used, the audio callback; the
 * session is serviced until teardown or termination, and the same entries are removed before
 * closing. This object acts as the session's RTSPSessionSignal, forwarding termination requests to
 * the RTSPWaitMainSignal given by setSignal, so all setters, including setSignal, must be called
 * before execWaitMain.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class RTSPWaitMain implements RTSPSessionSignal {
    private Socket mClientSocket;
    private SocketChannel mClientChannel;

    private int mVideoBitrate;
    private int mAudioBitrate;
    private int mSampleFreq;
    private int mChannel;

    private boolean mAudioUse;

    private int mRTPVideoPort;
    private int mRTPAudioPort;

    /**
     * When false, no auth type or credentials are passed to the session.
     */
    private boolean mUseAuth;
    private String mUserName;
    private String mPassword;
    private int mTimeout;
    private int mRTSPTimeout;

    private String mUserAgent;

    private byte[] mH264SPSBuf;
    private byte[] mH264PPSBuf;

    private RTSPWaitMainSignal mSignal;

    /**
     * When null, addVideoClientInfo reports failure, so every opened session is closed straight
     * away.
     */
    private VideoClientInfoCallback mVideoClientCB = null;
    /**
     * When null, a session that uses audio is closed straight away after its video entry is
     * removed again.
     */
    private AudioClientInfoCallback mAudioClientCB = null;

    public void setVideoClientInfoCallback(VideoClientInfoCallback callback) {
        mVideoClientCB = callback;
    }
    public void setAudioClientInfoCallback(AudioClientInfoCallback callback) {
        mAudioClientCB = callback;
    }
    public void setClientSocket(Socket socket) {
        mClientSocket = socket;
    }
    public void setClientChannel(SocketChannel channel) {
        mClientChannel = channel;
    }

    public void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }
    public void setSampleFreq(int sampleFreq) {
        mSampleFreq = sampleFreq;
    }
    public void setChannel(int channel) {
        mChannel = channel;
    }
    public void setAudioUse(boolean audioUse) {
        mAudioUse = audioUse;
    }
    public void setRTPVideoPort(int port) {
        mRTPVideoPort = port;
    }
    public void setRTPAudioPort(int port) {
        mRTPAudioPort = port;
    }
    public void setUseAuth(boolean useAuth) {
        mUseAuth = useAuth;
    }
    public void setUserName(String userName) {
        mUserName = userName;
    }
    public void setPassword(String password) {
        mPassword = password;
    }
    public void setUserAgent(String userAgent) {
        this.mUserAgent = userAgent;
    }
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }
    public void setRTSPTimeout(int timeout) {
        mRTSPTimeout = timeout;
    }
    /**
     * Keeps a private copy so later changes to the caller's array do not reach the session; a null
     * array throws NullPointerException.
     */
    public void setH264SPS(byte[] sps) {
        mH264SPSBuf = new byte[sps.length];
        System.arraycopy(sps,0,mH264SPSBuf,0,sps.length);
    }
    public void setH264PPS(byte[] pps) {
        mH264PPSBuf = new byte[pps.length];
        System.arraycopy(pps,0,mH264PPSBuf,0,pps.length);
    }


    public void setSignal(RTSPWaitMainSignal signal) {
        mSignal = signal;
    }

    /**
     * Returns at once without a signal, since termination could then never be requested. The
     * do-while(false) block lets the failure paths leave with break after their cleanup.
     */
    public void execWaitMain() {
        if (mSignal == null) {
            return;
        }
        do {
            RTSPWaitSession waitSession = new RTSPWaitSession();
            waitSession.setClientSocket(mClientSocket);
            waitSession.setClientChannel(mClientChannel);
            waitSession.setNetworkAddress(waitSession.clientAddress());
            waitSession.setVideoBitrate(mVideoBitrate);
            waitSession.setAudioBitrate(mAudioBitrate);
            waitSession.setSampleFreq(mSampleFreq);
            waitSession.setChannel(mChannel);
            // Video is always H.264 and always used; audio, when enabled, is always AAC.
            waitSession.setVideoCodec(RTSPWaitSock.RTSPWAIT_VIDEO_H264);
            waitSession.setH264SPS(mH264SPSBuf);
            waitSession.setH264PPS(mH264PPSBuf);
            waitSession.setAudioCodec(RTSPWaitSock.RTSPWAIT_AUDIO_AAC);
            waitSession.setVideoUse();
            if (mAudioUse == true) {
                waitSession.setAudioUse();
            }
            waitSession.setVideoRTPPort(mRTPVideoPort);
            waitSession.setAudioRTPPort(mRTPAudioPort);
            // Credentials are set only when authentication is on, and Digest is then always the
            // scheme.
            if (mUseAuth == true) {
                waitSession.setAuthType(RTSPWaitAuthorization.WAITAUTH_DIGEST);
                waitSession.setUserName(mUserName);
                waitSession.setPassword(mPassword);
            }
            waitSession.setUserAgent(mUserAgent);
            waitSession.setTimeout(mTimeout);
            waitSession.setRTSPTimeout(mRTSPTimeout);
            waitSession.setSignal(this);
            boolean result = waitSession.open();
            if (result == true) {
                // Registration failures are unwound in reverse order: a failed audio add removes
                // the already added video entry before the session is closed.
                if (addVideoClientInfo(waitSession) == false) {
                    waitSession.close();
                    break;
                }
                if ((waitSession.audioUse() == true) &&
                        (addAudioClientInfo(waitSession) == false)) {
                    removeVideoClientInfo(waitSession);
                    waitSession.close();
                    break;
                }
                // Keep the session alive until it ends or termination is requested
                while ((waitSession.keepSession() != RTSPWaitSock.WAIT_SOCK_TEARDOWN) &&
                        (mSignal.terminate() == false));
                // The loop above checks termination only after each keepSession call returns;
                // removal then mirrors the add path, with audio handled only when the session uses
                // it.
                removeVideoClientInfo(waitSession);
                if (waitSession.audioUse() == true) {
                    removeAudioClientInfo(waitSession);
                }
                waitSession.close();
            }
        } while (false);
    }

    /**
     * Wraps the edit in editStartVideoClient and editEndVideoClientAdd, passing RTP and RTCP
     * socket addresses built from the session address and ports, plus the video SSRC; returns true
     * only when a callback exists and both edit calls succeed.
     */
    private boolean addVideoClientInfo(RTSPWaitSession session) {
        boolean added = false;
        if (mVideoClientCB != null) {
            if (mVideoClientCB.editStartVideoClient()) {
                String address = session.clientAddress();
                int videoRTPPort = session.videoClientRTPPort();
                int videoRTCPPort = session.videoClientRTCPPort();

                InetSocketAddress videoRTPAdr = new InetSocketAddress(address,videoRTPPort);
                mVideoClientCB.setVideoClientRTPAddress(videoRTPAdr);
                InetSocketAddress videoRTCPAdr = new InetSocketAddress(address,videoRTCPPort);
                mVideoClientCB.setVideoClientRTCPAddress(videoRTCPAdr);

                long ssrc = session.videoSSRC();
                mVideoClientCB.setVideoClientSSRC(ssrc);

                if (mVideoClientCB.editEndVideoClientAdd()) {
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Fills the same RTP, RTCP and SSRC fields as addVideoClientInfo, then ends with
     * editEndVideoClientRemove, whose result is ignored; nothing is done when editStartVideoClient
     * returns false.
     */
    private void removeVideoClientInfo(RTSPWaitSession session) {
        if (mVideoClientCB != null) {
            if (mVideoClientCB.editStartVideoClient()) {
                String address = session.clientAddress();
                int videoRTPPort = session.videoClientRTPPort();
                int videoRTCPPort = session.videoClientRTCPPort();

                InetSocketAddress videoRTPAdr = new InetSocketAddress(address,videoRTPPort);
                mVideoClientCB.setVideoClientRTPAddress(videoRTPAdr);
                InetSocketAddress videoRTCPAdr = new InetSocketAddress(address,videoRTCPPort);
                mVideoClientCB.setVideoClientRTCPAddress(videoRTCPAdr);

                long ssrc = session.videoSSRC();
                mVideoClientCB.setVideoClientSSRC(ssrc);

                mVideoClientCB.editEndVideoClientRemove();
            }
        }
    }


    /**
     * Audio counterpart of addVideoClientInfo, using the session's audio ports and SSRC; returns
     * true only when the callback exists and both edit calls succeed.
     */
    private boolean addAudioClientInfo(RTSPWaitSession session) {
        boolean added = false;
        if (mAudioClientCB != null) {
            if (mAudioClientCB.editStartAudioClient()) {
                String address = session.clientAddress();
                int audioRTPPort = session.audioClientRTPPort();
                int audioRTCPPort = session.audioClientRTCPPort();

                InetSocketAddress audioRTPAdr = new InetSocketAddress(address,audioRTPPort);
                mAudioClientCB.setAudioClientRTPAddress(audioRTPAdr);
                InetSocketAddress audioRTCPAdr = new InetSocketAddress(address,audioRTCPPort);
                mAudioClientCB.setAudioClientRTCPAddress(audioRTCPAdr);

                long ssrc = session.audioSSRC();
                mAudioClientCB.setAudioClientSSRC(ssrc);

                if (mAudioClientCB.editEndAudioClientAdd()) {
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Audio counterpart of removeVideoClientInfo; it does nothing without a callback or when the
     * edit cannot start.
     */
    private void removeAudioClientInfo(RTSPWaitSession session) {
        if (mAudioClientCB != null) {
            if (mAudioClientCB.editStartAudioClient()) {
                String address = session.clientAddress();
                int audioRTPPort = session.audioClientRTPPort();
                int audioRTCPPort = session.audioClientRTCPPort();

                InetSocketAddress audioRTPAdr = new InetSocketAddress(address,audioRTPPort);
                mAudioClientCB.setAudioClientRTPAddress(audioRTPAdr);
                InetSocketAddress audioRTCPAdr = new InetSocketAddress(address,audioRTCPPort);
                mAudioClientCB.setAudioClientRTCPAddress(audioRTCPAdr);

                long ssrc = session.audioSSRC();
                mAudioClientCB.setAudioClientSSRC(ssrc);

                mAudioClientCB.editEndAudioClientRemove();
            }
        }
    }

    /**
     * Lets the session poll for termination; returns false when no signal is set, otherwise
     * whatever the RTSPWaitMainSignal reports.
     */
    @Override
    public boolean terminate() {
        return (mSignal == null) ? false : mSignal.terminate();
    }
}
