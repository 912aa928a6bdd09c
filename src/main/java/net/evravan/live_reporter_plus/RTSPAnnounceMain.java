/*
 * Drives one RTSP announce session on its own thread. Settings passed in before the thread starts
 * are forwarded to the session, and run waits for the H.264 SPS and PPS before configuring it. It
 * then loops: open the session, register the server's video (and, with audio enabled, audio)
 * RTP/RTCP addresses and SSRC through the server-info callbacks, hold the session, then unregister
 * and close. Any failure in that loop is retried after a second. Termination comes from a local
 * volatile flag or a shared signal, and this object also serves as the session's signal and
 * authentication callback, relaying to the callbacks given here.
 */
package net.evravan.live_reporter_plus;

import android.util.Log;

import java.net.InetSocketAddress;

public class RTSPAnnounceMain implements RTSPAnnounceSessionSignal, SessionAuthUsrIfaceCB, Runnable
{
  private byte[] mH264SPSBuf;
  private byte[] mH264PPSBuf;
  /**
   * Set true for the whole of run and cleared on each of its exits.
   */
  private boolean mIsAlive;
  /**
   * Volatile because other threads set it while run and the session poll it through terminate.
   */
  private volatile boolean mIsTerminate;
  private RTSPAnnounceMainSignal mSignal;
  private VideoServerInfoCalllback mVideoServerCB;
  private AudioServerInfoCallback mAudioServerCB;
  private MainAuthUsrIfaceCB mAuthUsrIfaceCB;
  private RTSPAnnounceStatusCallback mStatusCallback;
  
  public RTSPAnnounceMain()
  {
    mRTSPSession = new RTSPAnnounceSession();
    if( mRTSPSession != null )
    {
      // The array holds the readiness flags and also serves as the lock guarding the two parameter
      // buffers.
      mIsReadyH264Params = new boolean[ READY_H264_MAX ];
      if( mIsReadyH264Params != null )
      {
        for( int i = 0; i < READY_H264_MAX; i++ )
          mIsReadyH264Params[ i ] = false;
        mIsUseAudio = false;
      }
    }
  }
  
  /**
   * Sets only the local flag, not the shared signal; setting it true also wakes a session waiting
   * for user input, so run can see the request.
   */
  public void setIsTerminate(boolean arg)
  {
    mIsTerminate = arg;
    if( mIsTerminate )
    {
      if( mRTSPSession != null )
      {
        mRTSPSession.releaseUntilUserInterfaceInput();
      }
    }
    return;
  }

  public boolean isTerminate()
  {
    return( mIsTerminate );
  }

  public void setIsAlive(boolean arg)
  {
    mIsAlive = arg;
    return;
  }
  
  public boolean isAlive()
  {
    return( mIsAlive );
  }

  public void setH264SPS(byte[] arg)
  {
    // The copy and the ready flag change together under the lock, so once run sees the flag set
    // the buffer is in place; a null argument throws.
    synchronized( mIsReadyH264Params )
    {
      mH264SPSBuf = new byte[ arg.length ];
      System.arraycopy( arg, 0, mH264SPSBuf, 0, arg.length );
      mIsReadyH264Params[ READY_H264_SPS ] = true;
    }
    return;
  }

  public void setH264PPS(byte[] arg)
  {
    synchronized( mIsReadyH264Params )
    {
      mH264PPSBuf = new byte[ arg.length ];
      System.arraycopy( arg, 0, mH264PPSBuf, 0, arg.length );
      mIsReadyH264Params[ READY_H264_PPS ] = true;
    }
    return;
  }

  public void setSignal(RTSPAnnounceMainSignal arg)
  {
    mSignal = arg;
    return;
  }
  
  public void setVideoServerInfoCallback(VideoServerInfoCalllback arg)
  {
    mVideoServerCB = arg;
    return;
  }

  public void setAudioServerInfoCallback(AudioServerInfoCallback arg)
  {
    mAudioServerCB = arg;
    return;
  }

  public void setAuthUsrInterfaceCallback(MainAuthUsrIfaceCB arg)
  {
    mAuthUsrIfaceCB = arg;
    return;
  }

  public void setStatusCallback(RTSPAnnounceStatusCallback arg)
  {
    mStatusCallback = arg;
    return;
  }
  
  public void setMulticastMode(boolean arg)
  {
    mRTSPSession.setMulticastMode( arg );
    return;
  }

  public void setTransportMode(int arg)
  {
    mRTSPSession.setTransportMode( arg );
    return;
  }

  /**
   * run overwrites the video codec with H.264 and the audio codec with AAC before opening, so
   * values set here and in setAudioCodec are replaced.
   */
  public void setVideoCodec(int arg)
  {
    mRTSPSession.setVideoCodec( arg );
    return;
  }
  
  public void setAudioCodec(int arg)
  {
    mRTSPSession.setAudioCodec( arg );
    return;
  }
  
  public void setVideoBitrate(int arg)
  {
    mRTSPSession.setVideoBitrate( arg );
    return;
  }
  
  public void setAudioBitrate(int arg)
  {
    mRTSPSession.setAudioBitrate( arg );
    return;
  }

  public void setSampleFreq(int arg)
  {
    mRTSPSession.setSampleFreq( arg );
    return;
  }
  
  public void setChannel(int arg)
  {
    mRTSPSession.setChannel( arg );
    return;
  }
  
  public void setVideoUse()
  {
    mRTSPSession.setVideoUse();
    return;
  }

  /**
   * Besides enabling audio in the session, this makes run register and unregister the audio server
   * info.
   */
  public void setAudioUse()
  {
    mRTSPSession.setAudioUse();
    mIsUseAudio = true;
    return;
  }

  public void setUserAgent(String arg)
  {
    mRTSPSession.setUserAgent( arg );
    return;
  }
  
  public void setApplicationName(String arg)
  {
    mRTSPSession.setApplicationName( arg );
    return;
  }
  
  public void setTimeout(int arg)
  {
    mRTSPSession.setTimeout( arg );
    return;
  }
  
  public void setRTSPTimeout(int arg)
  {
    mRTSPSession.setRTSPTimeout( arg );
    return;
  }
  
  public void setRTSPAddress(String arg)
  {
    mRTSPSession.setRTSPAddress( arg );
    return;
  }
  
  public void setRTSPPort(int arg)
  {
    mRTSPSession.setRTSPPort( arg );
    return;
  }
  
  public void setIsAuthCancel(boolean arg)
  {
    // Cancelling authentication ends this module alone, through the local flag, and wakes the
    // waiting session. The shared signal is left to its owner.
    mRTSPSession.setIsAuthCancel( arg );
    if( arg == true )
    {
      mIsTerminate = true;
      mRTSPSession.releaseUntilUserInterfaceInput();
    }
    return;
  }

  public void setVideoRTPPort(int arg)
  {
    mRTSPSession.setVideoRTPPort( arg );
    return;
  }

  public void setAudioRTPPort(int arg)
  {
    mRTSPSession.setAudioRTPPort( arg );
    return;
  }

  public void setUserName(String arg)
  {
    mRTSPSession.setUserName( arg );
    return;
  }

  public void setPassword(String arg)
  {
    mRTSPSession.setPassword( arg );
    return;
  }

  public void releaseUntilUserInterfaceInput()
  {
    mRTSPSession.releaseUntilUserInterfaceInput();
    return;
  }

  private final int READY_H264_SPS = 0;
  private final int READY_H264_PPS = 1;
  private final int READY_H264_MAX = 2;
  private RTSPAnnounceSession         mRTSPSession;
  private boolean[]                   mIsReadyH264Params;
  private boolean                     mIsUseAudio;
    

  /**
   * True only when every readiness flag is set, that is after both setH264SPS and setH264PPS.
   */
  private boolean isReadyH264Check()
  {
    boolean ready = false;
    int i;
    
    synchronized( mIsReadyH264Params )
    {
      for( i = 0; i < READY_H264_MAX; i++ )
      {
        if( mIsReadyH264Params[ i ] == false )
          break;
      }
      if( i >= READY_H264_MAX )
        ready = true;
    }
    return( ready );
  }
  
  public int replyCode()
  {
    return( mRTSPSession.replyCode() );

  }
  
  public void run()
  {
    boolean status;
    
    mIsAlive = true;
    status = true;
    // Wait until both SPS and PPS have been supplied
    while( isReadyH264Check() == false )
    {
      // Polled every 500 ms; termination or an interrupt ends the thread before any connection is
      // made.
      if( terminate() == true )
      {
        status = false;
        break;
      }
      try
      {
        Thread.sleep( 500 );
      }
      catch (InterruptedException e1)
      {
        e1.printStackTrace();
        status = false;
        break;
      }
    }
    if( status == false )
    {
      mIsAlive = false;
      return;
    }
    if( terminate() == true )
    {
      mIsAlive = false;
      return;
    }
    // Without a video callback there is nowhere to register the server, so the thread ends.
    if( mVideoServerCB == null )
    {
      mIsAlive = false;
      return;
    }

    // From here the session asks this object about termination and authentication prompts, and it
    // relays them to the signal and callbacks given here.
    mRTSPSession.setAuthUsrInterfaceCallback( this );
    mRTSPSession.setSignal( this );
    mRTSPSession.setVideoCodec( RTSPAnnounceSock.RTSPANNOUNCE_VIDEO_H264 );
    mRTSPSession.setAudioCodec( RTSPAnnounceSock.RTSPANNOUNCE_AUDIO_AAC );
    // The buffers are read without the lock; the ready check above already established that both
    // were set.
    mRTSPSession.setH264SPS( mH264SPSBuf );
    mRTSPSession.setH264PPS( mH264PPSBuf );

    // Connect, hold the session and reconnect until termination is requested
    while( terminate() == false )
    {
      // A failed open is retried every second until termination, and the loop condition re-checks
      // termination on each pass.
      if( mRTSPSession.open() == false )
      {
        if( terminate() == true )
          break;
        try
        {
          Thread.sleep( 1000 );
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          break;
        }
        continue;
      }
      // A registration failure closes the session and retries after a second; an interrupt during
      // any of these waits ends the thread.
      if( addVideoServerInfo( mRTSPSession ) == false )
      {
        mRTSPSession.close();
        try
        {
          Thread.sleep( 1000 );
        }
        catch (InterruptedException e1)
        {
          e1.printStackTrace();
          break;
        }
        continue;
      }
      // The video registration just made is taken back before the session closes.
      if( mIsUseAudio == true && addAudioServerInfo( mRTSPSession ) == false )
      {
        removeVideoServerInfo( mRTSPSession );
        mRTSPSession.close();
        try
        {
          Thread.sleep( 1000 );
        }
        catch (InterruptedException e1)
        {
          e1.printStackTrace();
          break;
        }
        continue;
      }
      // Reported only after every needed registration succeeded.
      if( mStatusCallback != null )
        mStatusCallback.statusConnectInformation();
      // Keep the session until it reports state 4 or termination is requested
      while( mRTSPSession.keepSession() != 4 && terminate() == false )
      {
      }
      // Unregistration happens before close and reads the same address, ports and SSRC from the
      // session as registration did.
      removeVideoServerInfo( mRTSPSession );
      if( mIsUseAudio == true )
        removeAudioServerInfo( mRTSPSession );
      mRTSPSession.close();
      // Skipped when terminating, since the report after the loop then covers the final
      // disconnect.
      if( terminate() == false && mStatusCallback != null )
        mStatusCallback.statusDisconnectInformation();
    }

    Log.d( "RUNNING_DEBUG", "RTSPAnnounceMain module terminate" );
    // Reported on every exit once the session settings are applied, even if no connection was ever
    // made.
    if( mStatusCallback != null )
      mStatusCallback.statusDisconnectInformation();
    mIsAlive = false;
    return;
  }
  
  /**
   * Registration is an edit transaction: editStartVideoServer must accept, then the RTP and RTCP
   * addresses and SSRC are set, and editEndVideoServerAdd commits. Returns true only when both
   * start and end succeed, and false when no callback is set.
   */
  private boolean addVideoServerInfo(RTSPAnnounceSession arg)
  {
    boolean status = false;

    if( mVideoServerCB != null )
    {
      if( mVideoServerCB.editStartVideoServer() == true )
      {
        String address = arg.serverAddress();
        int videoRTPPort = arg.videoServerRTPPort();
        int videoRTCPPort = arg.videoServerRTCPPort();
        
        // InetSocketAddress with a host string tries to resolve it and throws
        // IllegalArgumentException for a port outside 0 to 65535.
        InetSocketAddress vrtp = new InetSocketAddress( address, videoRTPPort );
        mVideoServerCB.setVideoServerRTPAddress( vrtp );
        InetSocketAddress vrtcp = new InetSocketAddress( address, videoRTCPPort );
        mVideoServerCB.setVideoServerRTCPAddress( vrtcp );
        long ssrc = arg.videoSSRC();
        mVideoServerCB.setVideoServerSSRC( ssrc );
        if( mVideoServerCB.editEndVideoServerAdd() == true )
        {
          status = true;
        }
      }
    }

    return( status );
  }
  
  /**
   * Mirrors the add transaction with the same values but ends with editEndVideoServerRemove, whose
   * result is ignored.
   */
  private void removeVideoServerInfo(RTSPAnnounceSession arg)
  {
    if( mVideoServerCB != null )
    {
      if( mVideoServerCB.editStartVideoServer() == true )
      {
        String address = arg.serverAddress();
        int videoRTPPort = arg.videoServerRTPPort();
        int videoRTCPPort = arg.videoServerRTCPPort();
        
        InetSocketAddress vrtp = new InetSocketAddress( address, videoRTPPort );
        mVideoServerCB.setVideoServerRTPAddress( vrtp );
        InetSocketAddress vrtcp = new InetSocketAddress( address, videoRTCPPort );
        mVideoServerCB.setVideoServerRTCPAddress( vrtcp );
        long ssrc = arg.videoSSRC();
        mVideoServerCB.setVideoServerSSRC( ssrc );
        mVideoServerCB.editEndVideoServerRemove();
      }
    }

    return;
  }

  /**
   * Same transaction as the video case, using the audio ports, SSRC and callback.
   */
  private boolean addAudioServerInfo(RTSPAnnounceSession arg)
  {
    boolean status = false;

    if( mAudioServerCB != null )
    {
      if( mAudioServerCB.editStartAudioServer() == true )
      {
        String address = arg.serverAddress();
        int audioRTPPort = arg.audioServerRTPPort();
        int audioRTCPPort = arg.audioServerRTCPPort();
        
        InetSocketAddress arp = new InetSocketAddress( address, audioRTPPort );
        mAudioServerCB.setAudioServerRTPAddress( arp );
        InetSocketAddress arcp = new InetSocketAddress( address, audioRTCPPort );
        mAudioServerCB.setAudioServerRTCPAddress( arcp );
        long ssrc = arg.audioSSRC();
        mAudioServerCB.setAudioServerSSRC( ssrc );
        if( mAudioServerCB.editEndAudioServerAdd() == true )
        {
          status = true;
        }
      }
    }

    return( status );  
  }
  
  /**
   * Audio counterpart of removeVideoServerInfo; the remove result is ignored.
   */
  private void removeAudioServerInfo(RTSPAnnounceSession arg)
  {
    if( mAudioServerCB != null )
    {
      if( mAudioServerCB.editStartAudioServer() == true )
      {
        String address = arg.serverAddress();
        int audioRTPPort = arg.audioServerRTPPort();
        int audioRTCPPort = arg.audioServerRTCPPort();
        
        InetSocketAddress arp = new InetSocketAddress( address, audioRTPPort );
        mAudioServerCB.setAudioServerRTPAddress( arp );
        InetSocketAddress arcp = new InetSocketAddress( address, audioRTCPPort );
        mAudioServerCB.setAudioServerRTCPAddress( arcp );
        long ssrc = arg.audioSSRC();
        mAudioServerCB.setAudioServerSSRC( ssrc );
        mAudioServerCB.editEndAudioServerRemove();
      }
    }

    return;
  }

  /**
   * The local flag wins; otherwise the shared signal decides, and with no signal set the answer is
   * false. The do-while(false) only serves as a block that break can leave.
   */
  @Override
  public boolean terminate()
  {
    boolean status;

    do
    {
      if( mIsTerminate == true )
      {
        status = true;
        break;
      }
      if( mSignal == null )
      {
        status = false;
        break;
      }
      status = mSignal.terminate();
    } while( false );

    return( status );
  }

  /**
   * Has no effect when no shared signal is set; otherwise sets the local flag and the shared
   * signal to the same value.
   */
  @Override
  public void setTerminate(boolean arg)
  {
    if( mSignal != null )
    {
      mIsTerminate = arg;
      mSignal.setTerminate( arg );
    }
    return;
  }

  /**
   * Called by the session and passed on to the user-interface callback, or dropped if none is set.
   */
  @Override
  public void authUserIfaceCallback()
  {
    if( mAuthUsrIfaceCB != null )
      mAuthUsrIfaceCB.authUserIfaceCallback();
    return;
  }

  /**
   * Relays the session's checkAuthUserIfaceStatus call in the same way.
   */
  @Override
  public void checkAuthUserIfaceStatus()
  {
    if( mAuthUsrIfaceCB != null )
      mAuthUsrIfaceCB.checkAuthUserIfaceStatus();
    return;
  }

}
