/*
 * Builds an SDP session description from stored settings: a fixed session header followed by an
 * optional video section (H.264 or VP8) and an optional audio section (AAC or Vorbis). Callers set
 * the media use flags, codecs, bitrates, audio rate and channels, the H.264 parameter sets through
 * setH264Config, and the SDP type, then call setSDPParams, which rebuilds mSDPBuf for SDPBuf() to
 * return. The SDP type picks the key written in each a=control line, "streamid" or "trackID",
 * which SDPMediaIndexString also returns. A local Base64 encoder turns the SPS and PPS bytes into
 * sprop-parameter-sets text.
 */
package net.evravan.live_reporter_plus;

public class SDPParams {
    /**
     * The video and audio codec constants share the values 0 and 1 because they index VIDEO_SDP
     * and AUDIO_SDP respectively.
     */
    public static final int SDP_VIDEO_H264 = 0x0000;  //H.264ビデオ
    public static final int SDP_VIDEO_VP8  = 0x0001;  //VP8ビデオ
    public static final int SDP_AUDIO_AAC  = 0x0000;  //AACオーディオ
    public static final int SDP_AUDIO_VORBIS = 0x0001; //Vorbisオーディオ
    /**
     * These index SDP_TYPE_STRING: SDP_ANNOUNCE (0) selects "streamid" and SDP_WAIT (1) selects
     * "trackID".
     */
    public static final int SDP_ANNOUNCE   = 0x0000;
    public static final int SDP_WAIT       = 0x0001;

    private String INIT_VORBIS_CONFIG = "";

    private final String[] SDP_TYPE_STRING = {"streamid", "trackID"};
    private final int RTP_XIPH_IDENT = 0x00fecdba;
    /**
     * Standard Base64 alphabet; a 6-bit value 0..63 indexes one character.
     */
    private final String basis_64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * The loop in setSDPParams walks these in order, so the header always precedes video, which
     * precedes audio.
     */
    private final int SDP_HEAD     = 0;
    private final int SDP_VIDEO    = 1;
    private final int SDP_AUDIO    = 2;
    private final int SDP_MAX_INDEX= 3;

    private final String SDP_HEAD_FMT =
            "v=0\r\n" +
                    "o=- 0 0 IN IP4 127.0.0.1\r\n" +
                    "s=No Name\r\n" +
                    "c=IN IP4 0.0.0.0\r\n" +
                    "t=0 0\r\n" +
                    "a=sdplang:en\r\n" +
                    "a=range:npt=now-\r\n" +
                    "a=control:*\r\n";

    /**
     * H.264 format arguments are bandwidth, profile-level-id, sprop-parameter-sets and control
     * key; the VP8 template has no profile-level-id and takes one argument fewer.
     */
    private final String[] VIDEO_SDP = {
            "m=video 0 RTP/AVP 96\r\n" +
                    "b=AS:%d\r\n" +
                    "a=rtpmap:96 H264/90000\r\n" +
                    "a=fmtp:96 packetization-mode=1;profile-level-id=%s;sprop-parameter-sets=%s\r\n" +
                    "a=control:%s=0\r\n"                                                                  //1 VIDEOの場合0 AUDIOの場合1
            ,
            "m=video 0 RTP/AVP 96\r\n" +
                    "b=AS:%d\r\n" +
                    "a=rtpmap:96 VP8/90000\r\n" +
                    "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=%s\r\n" +
                    "a=control:%s=0\r\n"
    };

    /**
     * AAC format arguments are bandwidth, sample rate, channels and control key; the Vorbis
     * template adds the configuration text before the control key.
     */
    private final String[] AUDIO_SDP = {
            "m=audio 0 RTP/AVP 97\r\n" +
                    "b=AS:%d\r\n" +
                    "a=rtpmap:97 MPEG4-GENERIC/%d/%d\r\n" +
                    "a=fmtp:97 streamType=5;profile-level-id=15;mode=AAC-hbr;config=1208;" +
                    "sizelength=13;indexlength=3;indexdeltaLength=3;Profile=1\r\n" +
                    "a=control:%s=1\r\n" //1 VIDEOの場合0 AUDIOの場合1
            ,
            "m=audio 0 RTP/AVP 97\r\n" +
                    "b=AS:%d\r\n" +
                    "a=rtpmap:97 vorbis/%d/%d\r\n" +
                    "a=fmtp:97 configuration=%s\r\n" +
                    "a=control:%s=1\r\n" //1 VIDEOの場合0 AUDIOの場合1
    };

    private String mNetworkAddress;   //ネットワークアドレス
    private boolean[] mIsUseMedia = new boolean[2]; //mIsUseMedia[0]:Video使用
                                                    //mIsUseMedia[1]:Audio使用

    //各メディア情報
    private String  mProfileLevelID;
    private String  mSpropParamBuf;           //H.264パラメータ文字列
    private String  mVorbisConfig = INIT_VORBIS_CONFIG; //VorbisヘッダBase64テキスト
    private int     mSampleFreq;              //AAC/Vorbis Sampling Freq
    private int     mChannel;                 //AAC/Vorbis Audio Channel
    private int     mVideoBandWidth;          //Video Band Width(kbps)
    private int     mAudioBandWidth;          //Audio Band Width(kbps)
    private int     mVideoCodec = SDP_VIDEO_H264; //Video Codec Info
    private int     mAudioCodec = SDP_AUDIO_AAC;  //Audio Codec Info
    private int     mSDPType    = SDP_WAIT;
    private String  mSDPBuf;

    public SDPParams(){
    }

    //RTSPで使用するSDP文字列読みだし
    public String SDPBuf(){
        return(mSDPBuf);
    }

    public void setNetworkAddress(String networkAddress){
        mNetworkAddress = networkAddress;
    }

    public void setVideoUse(){
        mIsUseMedia[0] = true;
    }

    public void setAudioUse(){
        mIsUseMedia[1] = true;
    }

    public void setChannel(int channel){
        mChannel = channel;
    }

    public void setSampleFreq(int sampleFreq){
        mSampleFreq = sampleFreq;
    }

    public void setAudioBitrate(int bitrate){
        // Integer-divides by 1000 and subtracts 3, e.g. 128000 gives 128 - 3 = 125; values below
        // 3000 leave the previous bandwidth, initially 0.
        if(bitrate >= 3000) {
            mAudioBandWidth = (bitrate / 1000) - 3;
        }
    }

    public void setVideoBitrate(int bitrate){
        if(bitrate >= 3000) {
            mVideoBandWidth = (bitrate / 1000) - 3;
        }
    }

    public void setVideoCodec(int codec){
        mVideoCodec = codec;
    }

    public void setAudioCodec(int codec){
        mAudioCodec = codec;
    }

    public String SDPMediaIndexString(){
        // mSDPType must be 0 or 1 to index SDP_TYPE_STRING.
        return(SDP_TYPE_STRING[mSDPType]);
    }

    //SDPタイプ設定
    public void setSDPType(int sdpType){
        mSDPType = sdpType;
    }

    public void setVorbisConfig(byte[] commentBuf, int commentSize, byte[] codeBuf, int codeSize){
        return;
    }

    //H.264パラメータ設定
    //SPS/PPSをBase64エンコードし
    //ProfileIDの確保
    public void setH264Config(byte[] seqParmBuf, int seqParmLen, byte[] picParmBuf, int picParmLen){
        /* SPS/PPS Base64変換 */
        String spsBase64Enc = base64encode(seqParmBuf, seqParmLen);
        // Only the first picParmLen bytes are encoded, so the buffer may be larger than the
        // parameter set.
        String ppsBase64Enc = base64encode(picParmBuf, picParmLen);

        /* SpropParamBufの生成 */
        mSpropParamBuf = spsBase64Enc + "," + ppsBase64Enc;

        /* ProfileLevelIDの生成 */
        mProfileLevelID = String.format("%02X%02X%02X",
                (byte)(seqParmBuf[1] & 0xff),
                (byte)(seqParmBuf[2] & 0xff),
                (byte)(seqParmBuf[3] & 0xff));

        return;
    }

    //Base64エンコード
    private String base64encode(byte[] srcBuf, int srcLen){
        byte[] basis_64_Buf_byte = basis_64.getBytes();

        byte[] tmp = new byte[srcLen * 2];

        int i = 0;
        int p = 0;

        // Each full 3-byte group becomes four characters; the masks cut sign-extended bits from
        // negative bytes. Example: "Man" (0x4D 0x61 0x6E) gives indices 19, 22, 5, 46, i.e.
        // "TWFu".
        for( i = 0; i < srcLen - 2; i = i + 3 )
        {
            tmp[p++] = basis_64_Buf_byte[(srcBuf[ i ] >> 2) & 0x3f];
            tmp[p++] = basis_64_Buf_byte[((srcBuf[ i ] & 0x3) << 4) |
                    ((srcBuf[ i + 1 ] & 0xf0) >> 4)];
            tmp[p++] = basis_64_Buf_byte[((srcBuf[ i + 1 ] & 0xf) << 2) |
                    ((srcBuf[ i + 2 ] & 0xc0) >> 6)];
            tmp[p++] = basis_64_Buf_byte[srcBuf[ i + 2 ] & 0x3f];
        }
        // One or two leftover bytes: one byte gives two characters plus "==", two bytes give three
        // characters plus "=", e.g. "Ma" becomes "TWE=".
        if( i < srcLen )
        {
            tmp[p++] = basis_64_Buf_byte[(srcBuf[ i ] >> 2) & 0x3f];
            if( i == ( srcLen - 1 ) )
            {
                tmp[p++] = basis_64_Buf_byte[((srcBuf[ i ] & 0x3) << 4)];
                tmp[p++] = (byte) '=';
            }
            else
            {
                tmp[p++] = basis_64_Buf_byte[((srcBuf[ i ] & 0x3) << 4) |
                        ((srcBuf[ i + 1 ] & 0xf0) >> 4)];
                tmp[p++] = basis_64_Buf_byte[((srcBuf[ i + 1 ] & 0xf) << 2)];
            }
            tmp[p++] = (byte) '=';
        }

        return(new String(tmp, 0 , p));
    }

    //SDPメッセージのビルド
    public void setSDPParams(){
        // Cleared first so each call builds the whole description anew rather than appending to an
        // earlier one.
        mSDPBuf = "";

        for(int mediaIdx = 0; mediaIdx < SDP_MAX_INDEX; mediaIdx++){
            boolean useMedia = false;

            switch(mediaIdx){
                case SDP_HEAD:
                    useMedia = true;
                    break;
                case SDP_VIDEO:
                    useMedia = mIsUseMedia[0];
                    break;
                case SDP_AUDIO:
                    useMedia = mIsUseMedia[1];
                    break;
                default:
                    break;
            }

            // The header is always written; video and audio only after setVideoUse/setAudioUse,
            // and nothing in this class clears those flags.
            if(!useMedia){
                continue;
            }

            switch(mediaIdx){
                case SDP_HEAD:   //SDPレベルヘッダ
                    mSDPBuf += SDP_HEAD_FMT;
                    break;
                case SDP_VIDEO:  //VIDEOセクション
                    setVideoSDPParams();
                    break;
                case SDP_AUDIO:  //AUDIOセクション
                    setAudioSDPParams();
                    break;
                default:
                    break;
            }
        }

        return;
    }

    //VIDEO用SDPセクション生成
    private void setVideoSDPParams(){
        // mVideoCodec indexes VIDEO_SDP directly, so it must be 0 or 1; any value other than VP8
        // takes the H.264 argument list.
        switch(mVideoCodec) {
            case SDP_VIDEO_VP8:
                mSDPBuf += String.format(VIDEO_SDP[mVideoCodec],
                        mVideoBandWidth,
                        mSpropParamBuf,
                        SDP_TYPE_STRING[mSDPType]);
                break;

            case SDP_VIDEO_H264:
            default:
                mSDPBuf += String.format(VIDEO_SDP[mVideoCodec],
                        mVideoBandWidth,
                        mProfileLevelID,
                        mSpropParamBuf,
                        SDP_TYPE_STRING[mSDPType]);
                break;
        }
        return;
    }

    //AUDIO用SDPセクション生成
    private void setAudioSDPParams(){
        // mAudioCodec indexes AUDIO_SDP directly and must be 0 or 1; Vorbis passes mVorbisConfig,
        // which stays at its initial value here.
        switch(mAudioCodec) {
            case SDP_AUDIO_VORBIS:
                mSDPBuf += String.format(AUDIO_SDP[mAudioCodec],
                        mAudioBandWidth,
                        mSampleFreq,
                        mChannel,
                        mVorbisConfig,
                        SDP_TYPE_STRING[mSDPType]);
                break;
            case SDP_AUDIO_AAC:
            default:
                mSDPBuf += String.format(AUDIO_SDP[mAudioCodec],
                        mAudioBandWidth,
                        mSampleFreq,
                        mChannel,
                        SDP_TYPE_STRING[mSDPType]);
                break;
        }
        return;
    }
}
