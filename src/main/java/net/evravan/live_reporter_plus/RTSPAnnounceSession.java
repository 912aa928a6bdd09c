/*
 * Runs the publishing side of an RTSP session over an RTSPAnnounceSock. open() sends OPTIONS,
 * ANNOUNCE, a SETUP for each enabled medium, then RECORD, and reads one reply after each request.
 * On a 401 reply it either resends the same request once using the stored credentials, or waits
 * for the user to supply new ones and starts again from OPTIONS. If the socket reports TCP
 * transport, the socket's channel and session state go to an RTSPInterleaved, and the address and
 * port queries then answer from that object. Setters pass configuration on to the socket.
 * keepSession() reports whether the link is still up, and close() tears it down.
 */
package net.evravan.live_reporter_plus;

import java.net.InetSocketAddress;

public class RTSPAnnounceSession implements RTSPAnnounceSockSignal {

	private RTSPAnnounceSock mRTSPSock;
    private RTSPInterleaved mRTSPTCP;
	/**
	 * Indexed by MEDIA_VIDEO and MEDIA_AUDIO; both start false. setVideoUse and setAudioUse set
	 * them, and open() skips the SETUP step of any medium still false.
	 */
	private boolean []mIsUseMedia;
	/**
	 * Written by setIsAuthCancel or by an interrupt during the credential wait; open() reads it
	 * only after that wait.
	 */
	private boolean mIsAuthCancel;
	private SessionAuthUsrIfaceCB mAuthUsrIfaceCB;
	private RTSPAnnounceSessionSignal mSignal;
	/**
	 * True while open() waits for credential input; it also decides whether setTerminate has to
	 * wake the waiter.
	 */
	private boolean mIsWaitAuthIfaceStatus;
	/**
	 * Monitor for the credential wait. It is null until open() sets it, so an earlier release call
	 * does nothing.
	 */
	private Object mLockObj;

	
	/**
	 * Media indices into mIsUseMedia, also passed to the socket through setMediaType.
	 */
	private final int MEDIA_VIDEO = 0;
	private final int MEDIA_AUDIO = 1;
    private final int MEDIA_MAX = 2;
    
	/**
	 * Step indices for open()'s loop, which runs steps 0 to 4. TEARDOWN only marks the end of the
	 * loop; close() is what sends that request.
	 */
	private final int ANNOUNCE_REQUEST_OPTIONS = 0;
	private final int ANNOUNCE_REQUEST_ANNOUNCE = 1;
	private final int ANNOUNCE_REQUEST_SETUP_VIDEO = 2;
	private final int ANNOUNCE_REQUEST_SETUP_AUDIO = 3;
	private final int ANNOUNCE_REQUEST_RECORD = 4;
	private final int ANNOUNCE_REQUEST_TEARDOWN = 5;
    private final int ANNOUNCE_REQUEST_MAX = 6;
    
	/**
	 * readRTSPSock gives up once tryTime reaches this value. That allows 6 reads with 5 sleeps of
	 * 500 ms between them, or 2.5 s of waiting.
	 */
	private final int TRYTIME = 5;
	
	public RTSPAnnounceSession() {
		mRTSPSock = new RTSPAnnounceSock();
		if ( mRTSPSock != null ) {
			mIsUseMedia = new boolean[MEDIA_MAX];
			if ( mIsUseMedia != null ) {
				mIsWaitAuthIfaceStatus = false;
			}
		}
	}

	public void setAuthUsrInterfaceCallback(SessionAuthUsrIfaceCB callback) {
		mAuthUsrIfaceCB = callback;
	}

	public void setSignal(RTSPAnnounceSessionSignal signal) {
		mSignal = signal;
	}

	public void setH264SPS(byte[] sps) {
		mRTSPSock.setH264SPS(sps);
	}

	public void setH264PPS(byte[] pps) {
		mRTSPSock.setH264PPS(pps);
	}
	
	public void setHeader(byte[] header) {
		mRTSPSock.setHeader(header);
	}
	
	public void setCode(byte[] code) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setCode(code);
        }
	}

	public void setMulticastMode(boolean multicast) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setMulticastMode(multicast);
        }
	}
    
    public void setTransportMode(int mode) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setTransportMode( mode );
        }
    }
    
	public void setVideoCodec(int codec) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setVideoCodec(codec);
        }
	}

	public void setAudioCodec(int codec) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setAudioCodec(codec);
        }
	}
	
	public void setVideoBitrate(int bitrate) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setVideoBitrate(bitrate);
        }
	}

	public void setAudioBitrate(int bitrate) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setAudioBitrate(bitrate);
        }
	}

	public void setSampleFreq(int freq) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setSampleFreq(freq);
        }
	}


	public void setChannel(int channel) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setChannel(channel);
        }
	}
	
	/**
	 * open() clears this flag just before the credential wait, so a cancel set before that point
	 * is lost.
	 */
	public void setIsAuthCancel(boolean cancel) {
    	mIsAuthCancel = cancel;
	}
	

	public void setVideoRTPPort(int port) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setVideoRTPPort(port);
        }
	}

	public void setAudioRTPPort(int port) {
        if ( mRTSPSock != null ) {
		    mRTSPSock.setAudioRTPPort(port);
        }
	}

	public void setRTSPAddress(String address) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setRTSPAddress(address);
        }
	}
	
	public void setRTSPPort(int port) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setRTSPPort(port);
        }
	}
	
	public void setApplicationName(String name) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setApplicationName(name);
        }
	}

	public void setUserAgent(String agent) {
		mRTSPSock.setUserAgent(agent);
	}
	
	public void setTimeout(int timeout) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setTimeout(timeout);
        }
	}
	
	public void setRTSPTimeout(int timeout) {
        if ( mRTSPSock != null ) {
    		mRTSPSock.setRTSPTimeout(timeout);
        }
	}
	
	/**
	 * Over interleaved TCP this is the local video RTP address of that object; otherwise it is the
	 * socket's connect address. getHostName may do a reverse DNS lookup.
	 */
	public String serverAddress() {
        String hostName;
        if ( mRTSPTCP != null ) {
            InetSocketAddress isockadr = (InetSocketAddress)mRTSPTCP.videoRTPSelfAddress();
            hostName = isockadr.getHostName();
        } else if ( mRTSPSock == null ) {
            hostName = null;
        } else {
            InetSocketAddress isockadr = (InetSocketAddress)mRTSPSock.connectAddress();
            hostName = isockadr.getHostName();
        }
        return hostName;
	}
	
	
	/**
	 * All four port queries work the same way: the interleaved object's local address when TCP is
	 * active, otherwise the socket's value, and -1 when there is no socket.
	 */
	public int videoServerRTPPort() {
        int port;
        if ( mRTSPTCP != null ) {
            InetSocketAddress isockadr = (InetSocketAddress)mRTSPTCP.videoRTPSelfAddress();
            port = isockadr.getPort();
        } else {
            port = mRTSPSock == null ? -1 : mRTSPSock.videoServerRTPPort();
        }
        return port;
	}

	public int videoServerRTCPPort() {
        int port;
        if ( mRTSPTCP != null ) {
            InetSocketAddress isockadr = (InetSocketAddress)mRTSPTCP.videoRTCPSelfAddress();
            port = isockadr.getPort();
        } else {
            port = mRTSPSock == null ? -1 : mRTSPSock.videoServerRTCPPort();
        }
        return port;
	}

	public int audioServerRTPPort() {
        int port;
        if ( mRTSPTCP != null ) {
            InetSocketAddress isockadr = (InetSocketAddress)mRTSPTCP.audioRTPSelfAddress();
            port = isockadr.getPort();
        } else {
            port = mRTSPSock == null ? -1 : mRTSPSock.audioServerRTPPort();
        }
        return port;
	}

	public int audioServerRTCPPort() {
        int port;
        if ( mRTSPTCP != null ) {
            InetSocketAddress isockadr = (InetSocketAddress)mRTSPTCP.audioRTCPSelfAddress();
            port = isockadr.getPort();
        } else {
            port = mRTSPSock == null ? -1 : mRTSPSock.audioServerRTCPPort();
        }
        return port;
	}

	public long videoSSRC() {
		return mRTSPSock == null ? -1 : mRTSPSock.videoSSRC();
	}

	public long audioSSRC() {
		return mRTSPSock == null ? -1 : mRTSPSock.audioSSRC();
	}

	public int replyCode() {
		return mRTSPSock == null ? -1 : mRTSPSock.replyCode();				
	}

	public void setUserName(String userName) {
		mRTSPSock.setUserName( userName );
	}
	
	public void setPassword(String password) {
		mRTSPSock.setPassword( password );
	}
	
	/**
	 * The local flag is what makes open() send the video SETUP step; without it step 2 is skipped.
	 */
	public void setVideoUse() {
		mIsUseMedia[MEDIA_VIDEO] = true;
		mRTSPSock.setVideoUse();
	}

	public void setAudioUse() {
		mIsUseMedia[MEDIA_AUDIO] = true;
		mRTSPSock.setAudioUse();
	}

	/**
	 * Returns ANNOUNCE_READ_OK, ANNOUNCE_READ_CLOSE (also forced on termination), or the last
	 * failing status once the retries run out. Termination is checked only after a failed read, so
	 * a read that succeeds still counts even when termination is already set.
	 */
	private int readRTSPSock() {
		int rStatus;
		int tryTime = 0;
		while(true) {
			rStatus = mRTSPSock.read();
			if ( rStatus == RTSPAnnounceSock.ANNOUNCE_READ_OK ) {
				// success
				break;
			}
			
			if ( mSignal != null ) {
				if ( mSignal.terminate() == true ) {
					rStatus = RTSPAnnounceSock.ANNOUNCE_READ_CLOSE;
					break;
				}
			}
			
			if ( rStatus == RTSPAnnounceSock.ANNOUNCE_READ_CLOSE ) {
				break;
			}
			if ( tryTime >= TRYTIME ) {
				break;
			}
			tryTime++;
			try {
				Thread.sleep(500);				
			} catch (InterruptedException e) {
				// The interrupt is swallowed and the retry loop carries on.
				e.printStackTrace();
			}
		}
		
		return rStatus;
	}
        
	/**
	 * Returns true only when every step through RECORD gets an OK reply and, for TCP transport,
	 * RTSPInterleaved opens as well.
	 */
	public boolean open() {
		boolean result = false;
		boolean isWrite;
		boolean ret;
        boolean writeRet;
		int replyCode;
		int i;
		int rStatus;
		mLockObj = this;
		mIsWaitAuthIfaceStatus = false;
		if ( mRTSPSock != null ) {
			// The socket's terminate checks come back here and are passed on to mSignal.
			mRTSPSock.setSignal( this );
			if ( mRTSPSock.open() ) {
				boolean authTry = false;
				for(i = 0; i < ANNOUNCE_REQUEST_TEARDOWN; i++) {
					if ( mSignal != null ) {
						if ( mSignal.terminate() == true ) {
							break;
						}
					}
					isWrite = true;
					switch(i) {
					case ANNOUNCE_REQUEST_OPTIONS:
						mRTSPSock.setRequestCode(RTSPAnnounceSock.ANNOUNCE_SOCK_OPTIONS);
						break;
					case ANNOUNCE_REQUEST_ANNOUNCE:
						mRTSPSock.setRequestCode(RTSPAnnounceSock.ANNOUNCE_SOCK_ANNOUNCE);
						break;
					case ANNOUNCE_REQUEST_SETUP_VIDEO:
						// A disabled medium gives isWrite false, and the loop moves on to the next
						// step.
						isWrite = mIsUseMedia[MEDIA_VIDEO];
						mRTSPSock.setRequestCode(RTSPAnnounceSock.ANNOUNCE_SOCK_SETUP);
						mRTSPSock.setMediaType(MEDIA_VIDEO);
						break;
					case ANNOUNCE_REQUEST_SETUP_AUDIO:
						isWrite = mIsUseMedia[MEDIA_AUDIO];
						mRTSPSock.setRequestCode(RTSPAnnounceSock.ANNOUNCE_SOCK_SETUP);
						mRTSPSock.setMediaType(MEDIA_AUDIO);
						break;
					case ANNOUNCE_REQUEST_RECORD:
						mRTSPSock.setRequestCode(RTSPAnnounceSock.ANNOUNCE_SOCK_RECORD);
						break;
					default:
						isWrite = false;
						break;
					}
					
					if ( isWrite ) {
                        writeRet = mRTSPSock.write();
						if ( writeRet ) {
							rStatus = readRTSPSock();
							if ( rStatus == RTSPAnnounceSock.ANNOUNCE_READ_OK ) {
								ret = true;
								replyCode = mRTSPSock.replyCode();
		                        switch( replyCode ) {
		                        case RTSPAnnounceSock.RTSP_REPLY_OK:
		                            // SUCCESS
		                            break;
		                        case RTSPAnnounceSock.RTSP_REPLY_UNAUTHORIZED:
									// Example: ANNOUNCE at i=1 gets a 401 while a user name and
									// password are set. i becomes 0, the loop's i++ brings it back
									// to 1, and ANNOUNCE is sent again. A second 401 goes to the
									// user prompt.
									if ( isAvailableTryAuth( authTry ) == true ) {
										authTry = true;
										i--;
									} else {
										// The socket is closed before prompting and reopened
										// below, since the sequence restarts from OPTIONS.
										mRTSPSock.close();
										// Cleared before the wait so only a cancel chosen during
										// it counts. With no one to ask, it ends as a cancel.
										mIsAuthCancel = false;
										if ( waitUntilUserInterfaceInput() == false || mIsAuthCancel == true ) {
											ret = false;
											break;
										}
										// restart the request sequence from OPTIONS
										authTry = false;
										i = -1;
										if ( ! mRTSPSock.open() ) {
											ret = false;
											break;
										}
									}
		                        	break;
		                        // Any reply other than OK or 401 ends the handshake.
		                        default:
		                        	ret = false;
		                        	break;
		                        }
		                        // The break inside the reply switch only leaves the switch; this
		                        // check is what ends the loop.
		                        if ( ret == false ) {
		                        	break;
		                        }
							} else {
								// A failed read, a closed socket or termination ends the loop. The
								// loop also stops when termination is seen after a credential
								// wait, because of the check at the top of the next pass.
								break;
							}
						} else {
							break;
						}
					}
				}
				// A break at any step, RECORD included, leaves i below ANNOUNCE_REQUEST_TEARDOWN, so
				// the socket is closed.
				if ( i < ANNOUNCE_REQUEST_TEARDOWN ) {
					// This only closes the socket; no TEARDOWN request is written, unlike close().
					mRTSPSock.close();
				} else {
					// The interleaved object carries on the socket's channel, sequence number and
					// session. The server "port" values are passed to it as channel numbers.
					switch(mRTSPSock.transportMode()) {
					case RTSPAnnounceSock.TRANSPORT_TCP:
						mRTSPTCP = new RTSPInterleaved();
						if ( mRTSPTCP != null ) {
	                        mRTSPTCP.setRTSPMode( RTSPInterleaved.RTSP_MODE_PUSH );
	                        mRTSPTCP.setRTSPChannel( mRTSPSock.sockChannel() );
	                        mRTSPTCP.setSeqNum( mRTSPSock.seqNum() );
	                        mRTSPTCP.setSessionNumber( mRTSPSock.sessionNumber() );
	                        mRTSPTCP.setServerName( mRTSPSock.userAgent() );
	                        mRTSPTCP.setTimeInfoString( mRTSPSock.timeInfoString() );
	                        mRTSPTCP.setTimeout( mRTSPSock.RTSPTimeout() );
	                        // Video is always enabled here; audio is enabled only when the socket
	                        // reports it in use.
	                        mRTSPTCP.setUseVideo( true );
	                        mRTSPTCP.setVideoRTPChannel(  mRTSPSock.videoServerRTPPort() );
	                        mRTSPTCP.setVideoRTCPChannel(  mRTSPSock.videoServerRTCPPort() );
	                        mRTSPTCP.setAudioRTPChannel(  mRTSPSock.audioServerRTPPort() );
	                        mRTSPTCP.setAudioRTCPChannel(  mRTSPSock.audioServerRTCPPort() );
	                        if ( mRTSPSock.audioUse() ) {
	                            mRTSPTCP.setUseAudio( true );
	                        }
	                        mRTSPTCP.setGatherBufferLimit(5);
	                        if ( mRTSPTCP.open() ) {
	                            ret = true;
	                        } else {
	                        	ret = false;
	                            // Dropping the object makes the port queries fall back to the
	                            // socket.
	                            mRTSPTCP = null;
	                            mRTSPSock.close();
	                        }
						} else {
                        	ret = false;
						}
						break;
					// Any other transport needs no further setup after RECORD.
					default:						
						ret = true;
						break;
					}
					
					if ( ret == true ) {
						result = true;
					}
				}
			} else {
				// The socket failed to open; close() still runs its full teardown.
				close();
			}
		}
		return result;
	}

	/**
	 * Closing and dropping mRTSPTCP makes the port queries fall back to mRTSPSock. Request code 4 is
	 * written before the socket closes.
	 */
	public void close() {
        if ( mRTSPTCP != null ) {
            mRTSPTCP.close();
            mRTSPTCP = null;
        }
		if ( mRTSPSock != null ) {
			mRTSPSock.setRequestCode(RTSPAnnounceSock.ANNOUNCE_SOCK_TEARDOWN);
			mRTSPSock.write();
			mRTSPSock.close();
		}
	}

	/**
	 * True only when both user name and password are non-empty and no retry has been made yet.
	 */
	private boolean isAvailableTryAuth( boolean tried ) {
		boolean result = false;
		String username = mRTSPSock.userName();
		if ( username != null && username.length() > 0 ) {
			String password = mRTSPSock.password();
			if ( password != null && password.length() > 0 ) {
				if ( tried == false ) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Blocks the open() thread until releaseUntilUserInterfaceInput clears mIsWaitAuthIfaceStatus,
	 * also when it comes before the wait, or termination is set. An interrupt counts as a cancel.
	 * Returns false without waiting when no callback or lock is set.
	 */
	private boolean waitUntilUserInterfaceInput() {
		boolean result = false;
		
		if ( mAuthUsrIfaceCB != null ) {
			// The flag is set before the callback runs, so a release made inside the callback is
			// not lost.
			mIsWaitAuthIfaceStatus = true;
			mAuthUsrIfaceCB.authUserIfaceCallback();
			if ( mLockObj != null ) {
				synchronized(mLockObj) {
					try {
						// The condition is checked again after each wake-up, so spurious wake-ups
						// are handled, and a notify from setTerminate ends the wait.
						while ( mIsWaitAuthIfaceStatus == true && terminate() == false ) {
							mLockObj.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						mIsAuthCancel = true;
						Thread.currentThread().interrupt();
					}				
				}
				mAuthUsrIfaceCB.checkAuthUserIfaceStatus();
				mIsWaitAuthIfaceStatus = false;
				// Returns true even after a termination. open() then reopens the socket, sees
				// termination at the top of its loop, breaks with i=0 and closes the socket.
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Uses the same monitor as the wait, so clearing the flag and the notify cannot slip in
	 * between the waiter's check and its wait().
	 */
	public void releaseUntilUserInterfaceInput() {
		if ( mLockObj != null ) {
			synchronized(mLockObj) {
				mIsWaitAuthIfaceStatus = false;
				mLockObj.notifyAll();
			}
		}
	}

	/**
	 * Returns 3 while the link counts as up and 4 once it is closed or has failed.
	 */
	public int keepSession() {
        int replyCode;
        if ( mRTSPTCP != null ) {
            replyCode = keepSessionTCP();
        } else {
            replyCode = keepSessionUDP();
        }
		return replyCode;
	}
    
    private int keepSessionUDP() {
        int replyCode;
		// A single read on the control socket; any status other than ANNOUNCE_READ_CLOSE, errors
		// included, counts as still up.
		int rStatus = mRTSPSock.read();
		switch( rStatus ) {
		case RTSPAnnounceSock.ANNOUNCE_READ_CLOSE:
			replyCode = 4;
			break;
		default:
			replyCode = 3;
			break;
		}
        return replyCode;
    }

    private int keepSessionTCP() {
        int rStatus;
        int replyCode;
        rStatus = mRTSPTCP.keepSessionInterleaved();
        switch( rStatus ) {
        case RTSPInterleaved.INTERLEAVED_OK:
        // A timeout with no traffic still counts as alive.
        case RTSPInterleaved.INTERLEAVED_TIMEOUT:
            replyCode = 3;
            break;
        default:
            replyCode = 4;
            break;
        }
        return replyCode;
    }
    
	@Override
	public boolean terminate() {
		// Without a signal the session never terminates.
		return mSignal == null ? false : mSignal.terminate();
	}

	@Override
	public void setTerminate(boolean terminate) {
		if ( mSignal != null ) {
			mSignal.setTerminate(terminate);
			// The notify wakes a blocked open() so that its wait loop sees termination. Without a
			// signal nothing happens and the waiter stays blocked.
			if ( terminate == true && mIsWaitAuthIfaceStatus == true ) {
				synchronized( mLockObj ) {
					mLockObj.notifyAll();
				}
			}
		}
	}
 }
