/*
 * Runs an RTSP listener on its own thread. open() starts run(), which creates a server-socket
 * control and a fork control, configures them from the setter values, opens both, and then loops
 * until the termination signal is set. Each pass accepts a connection and hands it to the fork
 * control. Each fork reaches forkServiceCallback, which builds an RTSPWaitMain for the accepted
 * client once both H.264 SPS and PPS have been supplied. Video and audio client details reported
 * by those sessions are passed on to the registered info callbacks. Set the bind port, server
 * timeout and client limit before open(), because run() reads them once at start.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

public class RTSPWaitModule implements Runnable, RTSPWaitMainSignal,
			ForkServiceCallback, VideoClientInfoCallback, AudioClientInfoCallback {
	private Thread mThread;
	/**
	 * Shared stop flag. When it is null, terminate() and terminateSignal() both report true, so
	 * run() skips the accept loop entirely and only cleans up.
	 */
	RTSPWaitModuleSignal mSignal;
	private final int SERVERSOCK_CONTROL	= 0;
	private final int FORK_CONTROL			= 1;
	private final int MAX_MODULE_NUM		= 2;
	private final int H264_SPS			= 0;
	private final int H264_PPS			= 1;
	private final int H264_MAX			= 2;
	/**
	 * One bit per handler index, giving {1, 2}. mOpenFlags collects these bits so that
	 * closeHandler closes only the handlers whose open() succeeded.
	 */
	private final int OPEN_HANDLE_FLAGS[] = { 1 << SERVERSOCK_CONTROL, 1 << FORK_CONTROL };
	
	private int mServerSockTimeout;
	private int mMaxClient;
	private int mOpenFlags;
	/**
	 * Indexed by SERVERSOCK_CONTROL and FORK_CONTROL. It is filled by allocHandler and set back to
	 * null by deallocHandler.
	 */
	private Object mHandlers[];
	// video param
	private int mVideoBitrate;
	// audio param
	private boolean mAudioUse = false;
	private int mAudioBitrate;
	// network
	private String mUserAgent = "Live-Reporter";
	private RTSPWaitVideoInfoCallback mVideoInfoCallback;
	private RTSPWaitAudioInfoCallback mAudioInfoCallback;
	private int mBindPort = 554;
	private int mVideoRTPPort = 6970;
	private int mAudioRTPPort = 6972;
	// authentication
	private boolean mUseAuth = false;
	private String mUserName;
	private String mPassword;
	// sound
	private int mAudioChannel = 1;
	private int mAudioFreq = 44100;
	//
	private int mClientSockTimeout = 5;
	private int mRTSPTimeout = 60;
	/**
	 * Holds copies of the SPS and PPS, and mH264Flag marks each one as stored. run() clears both
	 * after opening the handlers, so values supplied before that point are discarded and must be
	 * supplied again.
	 */
	private byte[][] mH264Prms = new byte[H264_MAX][];
	private boolean[] mH264Flag = new boolean[H264_MAX];
	public void setSignal(RTSPWaitModuleSignal signal)
	{
		mSignal = signal;
	}
	public void setBindPort(int port)
	{
		// Keeps only the low 16 bits. For example, 66090 (65536 + 554) becomes 554.
		mBindPort = 0x0000ffff & port;
	}
	public void setServerSockTimeout(int timeout)
	{
		mServerSockTimeout = timeout;
	}
	public void setMaxClient(int maxClient)
	{
		mMaxClient = maxClient;
	}
	public void setVideoBitrate(int bitrate)
	{
		mVideoBitrate = bitrate;
	}
	public void setAudioBitrate(int bitrate)
	{
		mAudioBitrate = bitrate;
	}
	public void setAudioFreq(int freq)
	{
		mAudioFreq = freq;
	}
	public void setAudioChannel(int channel)
	{
		mAudioChannel = channel;
	}
	public void setAudioUse(boolean use)
	{
		mAudioUse = use;
	}
	public void setVideoRTPPort(int port)
	{
		mVideoRTPPort = port;
	}
	public void setAudioRTPPort(int port)
	{
		mAudioRTPPort = port;
	}
	public void setUseAuth(boolean useAuth)
	{
		mUseAuth = useAuth;
	}
	public void setUserName(String userName)
	{
		mUserName = userName;
	}
	public void setPassword(String password)
	{
		mPassword = password;
	}
	public void setUserAgent(String userAgent)
	{
		mUserAgent = userAgent;
	}
	public void setClientSockTimeout(int timeout)
	{
		mClientSockTimeout = timeout;
	}
	public void setRTSPTimeout(int timeout)
	{
		mRTSPTimeout = timeout;
	}
	public void setVideoInfoCallback(RTSPWaitVideoInfoCallback callback)
	{
		mVideoInfoCallback = callback;
	}
	public void setAudioInfoCallback(RTSPWaitAudioInfoCallback callback)
	{
		mAudioInfoCallback = callback;
	}
	/**
	 * Always returns true. If setup fails inside run(), that shows up only through the termination
	 * signal.
	 */
	public boolean open()
	{
		mThread = new Thread(this);
		mThread.start();		
		return true;
	}
	/**
	 * Expects open() to have been called, because mThread is joined directly. Raising the signal
	 * ends run()'s loop, so the join waits for handler cleanup.
	 */
	public void close() {
		// 内部へスレッド終了通知
		setTerminate(true);
		// スレッド終了待ち
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mThread = null;
	}
	/**
	 * Creates the handlers in index order. If the loop stops before filling every slot, it
	 * discards what was built and returns false.
	 */
	private boolean allocHandler()
	{
		mHandlers = new Object[MAX_MODULE_NUM];
		if (mHandlers == null) {
			return false;
		}
		for (int i = 0; i < MAX_MODULE_NUM; i++ ) {
			mHandlers[i] = null;
		}
		int i;
		loop:
		for (i = 0; i < MAX_MODULE_NUM; i++) {
			switch(i) {
			case SERVERSOCK_CONTROL:
				mHandlers[i] = new ServerSockControl();
				break;
			case FORK_CONTROL:
				mHandlers[i] = new ForkControl();
				break;
			default:
				break loop;
			}
			if (mHandlers[i] == null) {
				break loop;
			}
		}
		if (i < MAX_MODULE_NUM) {
			deallocHandler();
			return false;
		}
		return true;
	}
	/**
	 * Only drops references and does not close anything, so closeHandler must run first for any
	 * handler that was opened.
	 */
	private void deallocHandler()
	{
		if (mHandlers == null) return;
		loop:
		for (int i = 0; i < MAX_MODULE_NUM; i++) {
			if (mHandlers[i] != null) {
				switch(i) {
				case SERVERSOCK_CONTROL:
					mHandlers[i] = null;
					break;
				case FORK_CONTROL:
					mHandlers[i] = null;
					break;
				default:
					break loop;
				}
			}
		}
		mHandlers = null;
	}
	/**
	 * Opens the handlers in index order and sets each bit only after that open succeeds. For
	 * example, if the fork open fails, mOpenFlags is 1, so closeHandler closes just the server
	 * socket before false is returned.
	 */
	private boolean openHandler()
	{
		mOpenFlags = 0;
		if (mHandlers == null) {
			return false;
		}
		if (OPEN_HANDLE_FLAGS.length != MAX_MODULE_NUM) {
			return false;
		}
		int i;
		boolean status;
		loop:
		for (i = 0; i < MAX_MODULE_NUM; i++) {
			status = false;
			if (mHandlers[i] == null) {
				break loop;
			}
			switch(i) {
			case SERVERSOCK_CONTROL:
				ServerSockControl ssctl = (ServerSockControl)mHandlers[i];
				status = ssctl.open();
				break;
			case FORK_CONTROL:
				ForkControl fkctl = (ForkControl)mHandlers[i];
				status = fkctl.open();
				break;
			default:
				break loop;
			}
			if (status == false) break;
			mOpenFlags |= OPEN_HANDLE_FLAGS[i];
		}
		if (i < MAX_MODULE_NUM) {
			closeHandler();
			return false;
		}
		return true;
		
	}
	/**
	 * Clears each bit as its handler closes, so a repeated call closes nothing twice.
	 */
	private void closeHandler()
	{
		if (mHandlers == null) return;
		loop:
		for (int i = 0; i < MAX_MODULE_NUM; i++) {
			if (mHandlers[i] != null &&
					(mOpenFlags & OPEN_HANDLE_FLAGS[i]) != 0)
			{
				switch(i) {
				case SERVERSOCK_CONTROL:
					ServerSockControl ssctl = (ServerSockControl)mHandlers[i];
					ssctl.close();
					break;
				case FORK_CONTROL:
					ForkControl fkctl = (ForkControl)mHandlers[i];
					fkctl.close();
					break;
				default:
					break loop;
				}
				mOpenFlags &= ~OPEN_HANDLE_FLAGS[i];
			}
		}
	}
	@Override
	public void run() {
		if (allocHandler() == false) {
			// 内部へスレッド終了通知
			setTerminate(true);
			return;
		}
		ServerSockControl ssctl = (ServerSockControl)mHandlers[SERVERSOCK_CONTROL];
		ForkControl fkctl = (ForkControl)mHandlers[FORK_CONTROL];
		// These values are applied before openHandler so they are in place when each handler
		// opens.
		ssctl.setBindPort(mBindPort);
		ssctl.setTimeout(mServerSockTimeout);
		fkctl.setNumThreadPool(mMaxClient);
		// Registering this module as the fork callback is how forkServiceCallback is reached for
		// each accepted client.
		fkctl.setForkCallback(this);
		

		
		// A failed openHandler has already closed any handler it opened. Raising the signal lets
		// the owner see that the thread stopped.
		if (openHandler() == false) {
			// 内部へスレッド終了通知
			setTerminate(true);
			deallocHandler();
			return;	
		}
		// clear H.264 params
		for (int i = 0; i < H264_MAX; i++) mH264Prms[i] = null;
		for (int i = 0; i < H264_MAX; i++) mH264Flag[i] = false;
		while (terminateSignal() == false) {
			
			// When accept fails, the loop sleeps 500 ms before trying again. This avoids spinning
			// while still checking the stop signal about twice a second.
			if (ssctl.accept() == false) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			fkctl.execFork();
		}
		
		// Closing must come before deallocHandler, which drops the references without closing
		// them.
		closeHandler();
		deallocHandler();
	}
	private void setTerminate(boolean terminate)
	{
		if (mSignal != null) {
			mSignal.setTerminate(terminate);
		}
	}
	private boolean terminateSignal()
	{
		return (mSignal == null) ? true : mSignal.terminate();
	}
	/**
	 * Serves one accepted client. It takes the client first, then waits while SPS or PPS is still
	 * missing, because the session needs both.
	 */
	@Override
	public void forkServiceCallback() {
		ServerSockControl ssctl = (ServerSockControl)mHandlers[SERVERSOCK_CONTROL];
		ForkControl fkctl = (ForkControl)mHandlers[FORK_CONTROL];
		RTSPWaitMain waitMain = new RTSPWaitMain();
		if (waitMain == null) return;
		waitMain.setClientSocket(ssctl.clientSock());
		waitMain.setClientChannel(ssctl.clientChannel());

		// wait until both SPS and PPS have been set
		while (!mH264Flag[H264_SPS] || !mH264Flag[H264_PPS]) {
			// Polls every 100 ms. It gives up without starting the session if termination is
			// signalled or the sleep is interrupted.
			if (terminate()) return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		// stream params
		waitMain.setVideoBitrate(mVideoBitrate);
		waitMain.setAudioBitrate(mAudioBitrate);
		waitMain.setSampleFreq(mAudioFreq);
		waitMain.setChannel(mAudioChannel);
		waitMain.setH264SPS(mH264Prms[H264_SPS]);
		waitMain.setH264PPS(mH264Prms[H264_PPS]);
		// options
		waitMain.setAudioUse(mAudioUse);
		waitMain.setRTPVideoPort(mVideoRTPPort);
		waitMain.setRTPAudioPort(mAudioRTPPort);
		waitMain.setUseAuth(mUseAuth);
		waitMain.setUserName(mUserName);
		waitMain.setPassword(mPassword);
		waitMain.setUserAgent(mUserAgent);
		waitMain.setTimeout(mClientSockTimeout);
		waitMain.setRTSPTimeout(mRTSPTimeout);
		// Passing this module as the signal makes the session's termination check read the
		// module's signal. Passing it as the client info callbacks routes the session's reports to
		// mVideoInfoCallback and mAudioInfoCallback.
		waitMain.setSignal(this);
		// callback
		waitMain.setVideoClientInfoCallback(this);
		waitMain.setAudioClientInfoCallback(this);
		// 子プロセスへ切り替え
		fkctl.releaseParentThreadPending();
		waitMain.execWaitMain();
	}
	/**
	 * Same rule as terminateSignal: a missing signal counts as terminated.
	 */
	@Override
	public boolean terminate() {
		return (mSignal == null) ? true : mSignal.terminate();
	}
	/**
	 * The forwarding methods below behave the same way when no callback is registered: boolean
	 * ones return false and void ones do nothing.
	 */
	@Override
	public boolean editStartVideoClient() {
		return (mVideoInfoCallback == null) ? false : mVideoInfoCallback.editStartVideoClient();
	}
	@Override
	public void setVideoClientRTPAddress(InetSocketAddress address) {
		if (mVideoInfoCallback != null) {
			mVideoInfoCallback.setVideoClientRTPAddress(address);
		}
	}
	@Override
	public void setVideoClientRTCPAddress(InetSocketAddress address) {
		if (mVideoInfoCallback != null) {
			mVideoInfoCallback.setVideoClientRTCPAddress(address);
		}
	}
	@Override
	public void setVideoClientSSRC(long ssrc) {
		if (mVideoInfoCallback != null) {
			mVideoInfoCallback.setVideoClientSSRC(ssrc);
		}		
	}
	@Override
	public boolean editEndVideoClientAdd() {
		return (mVideoInfoCallback == null) ? false : mVideoInfoCallback.editEndVideoClientAdd();
	}
	@Override
	public void editEndVideoClientRemove() {
		if (mVideoInfoCallback != null) {
			mVideoInfoCallback.editEndVideoClientRemove();
		}
	}
	@Override
	public boolean editStartAudioClient() {
		return (mAudioInfoCallback == null) ? false : mAudioInfoCallback.editStartAudioClient();
	}
	@Override
	public void setAudioClientRTPAddress(InetSocketAddress address) {
		if (mAudioInfoCallback != null) {
			mAudioInfoCallback.setAudioClientRTPAddress(address);
		}
	}
	@Override
	public void setAudioClientRTCPAddress(InetSocketAddress address) {
		if (mAudioInfoCallback != null) {
			mAudioInfoCallback.setAudioClientRTCPAddress(address);
		}
	}
	@Override
	public void setAudioClientSSRC(long ssrc) {
		if (mAudioInfoCallback != null) {
			mAudioInfoCallback.setAudioClientSSRC(ssrc);
		}
	}
	@Override
	public boolean editEndAudioClientAdd() {
		return (mAudioInfoCallback == null) ? false : mAudioInfoCallback.editEndAudioClientAdd();
	}
	@Override
	public void editEndAudioClientRemove() {
		if (mAudioInfoCallback != null) {
			mAudioInfoCallback.editEndAudioClientRemove();
		}
	}
	/**
	 * Copies the array, so later changes to the caller's array do not reach clients. The flag is
	 * set after the copy, which releases clients waiting in forkServiceCallback. A null array
	 * throws NullPointerException.
	 */
	public void H264SetupSPSParams(byte[] params)
	{
		mH264Prms[H264_SPS] = new byte[params.length];
		if (mH264Prms[H264_SPS] != null) {
			System.arraycopy(params, 0, mH264Prms[H264_SPS], 0, params.length);
			mH264Flag[H264_SPS] = true;
		}
	}
	/**
	 * Works like the SPS setter, but for the PPS slot. A second call replaces the stored copy.
	 */
	public void H264SetupPPSParams(byte[] params)
	{
		mH264Prms[H264_PPS] = new byte[params.length];
		if (mH264Prms[H264_PPS] != null) {
			System.arraycopy(params, 0, mH264Prms[H264_PPS], 0, params.length);
			mH264Flag[H264_PPS] = true;
		}
	}
}
