/*
 * Runs a live streaming screen that keeps six component objects in the mHandler slot array: video,
 * audio, an RTSP listener, a local address lister, an RTSP announce client and an HTTP server.
 * onStart calls onCaptureStart, which runs allocHandler and then openHandler; openHandler
 * configures each slot from SettingData, opens the slots in index order and records each success
 * as a bit in mOpenFlag. closeHandler and deallocHandler undo this in onDestroy, and both reboot
 * paths close the components, wait 2000 ms and reopen them. The components call back into this
 * activity through its callback interfaces; client and server address data is forwarded to the
 * video and audio components, UI changes are posted with runOnUiThread, and HTTP status and
 * control requests are answered here. The shared flags mTerminate, mIsNowCloseMainView and
 * mIsNowRebootProcess decide which paths may touch the components while they are closed or
 * reopening.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements each callback interface that openHandler wires to the components, so this one object
 * receives all of their events. UI work inside the callbacks is posted with runOnUiThread, so it
 * runs on the main thread whichever thread calls in.
 */
public class MainActivity extends Activity implements H264ParamsCallback, VideoClientCallback, RTSPWaitVideoInfoCallback, RTSPWaitAudioInfoCallback, RTSPWaitModuleSignal, SensorEventListener, AudioClientCallback, RTSPAnnounceMainSignal, VideoServerInfoCalllback, AudioServerInfoCallback, RTSPAnnounceStatusCallback, HTTPDRunningStatusDataCallback, HTTPDRunningControlCallback, MainAuthUsrIfaceCB, VideoViewClearCallback, FlashInterfaceStatusCallback {
	/**
	 * Battery level receiver. It is non-null only between sensorStatusListenerStart and
	 * sensorStatusListnerStop, and the stop method uses the null check to avoid unregistering it
	 * twice.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Local receiver for SETTING_CONTROL_REQUEST broadcasts. It is registered in onCreate and
	 * unregistered in onDestroy, and each broadcast runs onRequestRebootSetting.
	 */
	private LocalReceiver mReceiver;
	private SensorManager mSensorManager;
	private TextureView mTextureView;
	private SurfaceView mSurfaceView;
	private SurfaceView mOverlayView;
	/**
	 * Thread that runs the announce client. A new one is created on each connect, and it is joined
	 * and then cleared on disconnect.
	 */
	private Thread mRTSPAnnounceThread;
	/**
	 * Repeat driver for a held zoom button. Both zoom buttons share it: the latest long press
	 * replaces it and lifting the finger cancels it.
	 */
	private ContinuouslyCounter mAsyncCounter;
	/**
	 * Connect arguments parsed from a VIEW intent. onResume copies them into the announce fields.
	 */
	private String mIntentArgsConnectAddress;
	private String mIntentArgsConnectAppName;
	private Activity mActivity;
	private Context mContext;
	private DialogUtils mAuthDialog;
	private DialogUtils mHelpDialog;
	private Button mOpenSettingViewButton;
	private Button mRotateControlButton;
	private Button mFlashControlButton;
	private Button mRebootControlButton;
	private Button mSwitchCameraButton;
	private Button mZoomWideControlButton;
	private Button mZoomTeleControlButton;
	private Button mCameraViewButton;
	private Button mOpenHelpPageButton;
	private Button mSelfAdrBtn;
	private Button mAnnounceButton;
	private Button mDummyButton;
	private TextView mHTTPDAdrText;
	private TextView mClientConnectCountTextView;
	private TextView mMaxConnectCountTextView;
	private TextView mAnnounceStatusView;
	/**
	 * Component slots indexed by VIDEO_COMPONENT through HTTPD_UTILS_MODULE. The array is null
	 * while capture is stopped, which is why most accessors check it first.
	 */
	private Object[] mHandler;
	/**
	 * Bit mask of opened slots, using bit OPEN_MOD_FLAGS[i] for slot i; closeHandler closes only
	 * the slots whose bit is set. Example: a failure while opening slot 2 leaves binary 011, so
	 * only video and audio are closed.
	 */
	private int mOpenFlag;
	private int mIntentArgsConnectPort;
	private int mIntentLaunchMode;
	/**
	 * True only while this activity is registered as an accelerometer listener.
	 */
	private boolean mUseAccelerometer;
	/**
	 * While true, onSensorChanged ignores readings and the stream rotation stays as it is.
	 */
	private boolean mIsDeviceRotateLock;
	/**
	 * Torch state as last set through onClickFlashControlButton. It is reset to off on camera
	 * switch, on close and on a successful open.
	 */
	private boolean mIsCameraFlashStatus;
	private boolean mIsStartCapture;
	/**
	 * Passed to the video component on open. It is false for the first open from onCaptureStart
	 * and true for reopens after a reboot request.
	 */
	private boolean mIsRebootOpenHandler;
	/**
	 * Set during an HTTP-triggered reboot so that closeHandler and openHandler leave the HTTP
	 * server slot untouched.
	 */
	private boolean mIsAvoidRebootHTTPD;
	/**
	 * True from onCreate, and from the start of closeHandler until openHandler succeeds. UI,
	 * sensor and HTTP handlers test it so they skip closed components.
	 */
	private boolean mIsNowCloseMainView;
	/**
	 * Guards against overlapping start and reboot sequences; a reboot request that arrives while
	 * it is true is refused.
	 */
	private boolean mIsNowRebootProcess;
	/**
	 * Stop flag that the modules read through terminate() and write through setTerminate(). It is
	 * set before components close and cleared before they reopen.
	 */
	private boolean mTerminate;
	/**
	 * Current device orientation as one of the DEVICE_ORIENTATION values 0 to 3. It indexes the
	 * rotate icon tables and DEVICE_ORIENTATION_HTTPD_CONVERT.
	 */
	private int mDeviceOrientationState;
	/**
	 * Holds -1 until the first battery broadcast arrives, then the EXTRA_LEVEL value from it; it
	 * is reported as battery in the HTTP status map.
	 */
	private int mBatteryLevel;
	/**
	 * Whether the video component reports a usable flash. The show and hide helpers change the
	 * flash button only according to this value.
	 */
	private boolean mFlashButtonStatus;
	private int mVideoClientCount;
	/**
	 * Last error reply code shown. It is reset to 0 on each connect, so a repeated code is
	 * reported again after a reconnect.
	 */
	private int mServerStatusCode;
	/**
	 * Announce connection state in HTTPDUtils RTSP_STATUS terms, reported as connect_status.
	 */
	private int mRTSPConnectStatus4HTTPD;
	/**
	 * Slot indices into mHandler and OPEN_MOD_FLAGS. The switch statements in alloc, open, close
	 * and dealloc depend on these exact values, 0 to 5.
	 */
	private final int VIDEO_COMPONENT = 0;
	private final int AUDIO_COMPONENT = 1;
	private final int RTSP_WAIT_MODULE = 2;
	private final int SELF_ADDR_MODULE = 3;
	private final int RTSP_ANNOUNCE_MODULE = 4;
	private final int HTTPD_UTILS_MODULE = 5;
	private final int MAX_COMPONENT = 6;
	/**
	 * Column indices into the rows of PORTRAIT_RANGE and LANDSCAPE_RANGE.
	 */
	private final int ORIENTATION_RANGE_MIN = 0;
	private final int ORIENTATION_RANGE_MAX = 1;
	/**
	 * Row indices of the range tables. They are separate from the DEVICE_ORIENTATION state values
	 * declared below.
	 */
	private final int PORTRAIT_UPSIDEUP = 0;
	private final int PORTRAIT_UPSIDEDOWN = 1;
	private final int LANDSCAPE_UPSIDELEFT = 0;
	private final int LANDSCAPE_UPSIDERIGHT = 1;
	private int mRTSPWaitPort;
	private int mHTTPDPort;
	/**
	 * Maps each DEVICE_ORIENTATION slot to the value passed to setFrameRotateOps;
	 * setupOrientationOffset rewrites it.
	 */
	private int[] mRotateOrientations = {0, 1, 2, 3};
	private final int INTENT_ACTION_MAIN = 0;
	private final int INTENT_ACTION_VIEW = 1;
	/**
	 * Matched case-insensitively by onIntentLauncher, and the index that matches becomes
	 * mIntentLaunchMode, so the order must follow INTENT_ACTION_MAIN and INTENT_ACTION_VIEW.
	 */
	private final String[] INTENT_LAUNCH_MODE = {"android.intent.action.MAIN", "android.intent.action.VIEW"};
	/**
	 * Indices shared by mAnnounceInfoEditTexts and mConnectInfo.
	 */
	private final int EDITTEXT_ANNOUNCE_ADDRESS = 0;
	private final int EDITTEXT_ANNOUNCE_PORT    = 1;
	private final int EDITTEXT_ANNOUNCE_NAME    = 2;
	private final int EDITTEXT_ANNOUNCE_MAX     = 3;
	private EditText[] mAnnounceInfoEditTexts = {null, null, null};
	/**
	 * Address, port and title taken from an HTTP connect request. They are stored here before the
	 * UI thread copies them into the text fields.
	 */
	private Object[] mConnectInfo = {null, null, null};
	private final int DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP = 0;
    private final int DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN = 1;
    private final int DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT = 2;
    private final int DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT = 3;
	/**
	 * Indexed by mDeviceOrientationState, so the entries follow the DEVICE_ORIENTATION order.
	 * Index 0, portrait upside up, uses the usd image, which matches the icon onSensorChanged sets
	 * for that state.
	 */
	private final int[] ORIENTATION_LOCK_IMAGE_RIDS = {R.drawable.rotate_portrait_usd_lock, R.drawable.rotate_portrait_usu_lock, R.drawable.rotate_landscape_usr_lock, R.drawable.rotate_landscape_usl_lock};
	private final int[] ORIENTATION_UNLOCK_IMAGE_RIDS = {R.drawable.rotate_portrait_usd_ulock, R.drawable.rotate_portrait_usu_ulock, R.drawable.rotate_landscape_usr_ulock, R.drawable.rotate_landscape_usl_ulock};
	/**
	 * Lookup tables indexed by stored setting values. openHandler indexes them directly, so each
	 * stored index must fall inside its table.
	 */
	private final int[] VIDEO_RESOLUTION_TABLE = {VideoCapture.VIDEO_CAPTURE_320x240, VideoCapture.VIDEO_CAPTURE_640x480, VideoCapture.VIDEO_CAPTURE_1280x720};
	/**
	 * Rows follow VIDEO_RESOLUTION_TABLE and columns follow the encode quality setting. Example:
	 * resolution index 1 with quality index 2 gives 512000.
	 */
	private final int[][] VIDEO_BITRATE_TABLE = {{32000, 64000, 128000, 512000, 768000}, {192000, 256000, 512000, 768000, 1000000}, {384000, 512000, 768000, 1000000, 2000000}};
	private final int[] VIDEO_FRAMERATE_TABLE = {5, 10, 15, 20, 30};
	private final int[] VIDEO_KEYFRAME_TABLE = {1, 2, 5, 10, 20, 50};
	private final int[] AUDIO_BITRATE_TABLE = {16000, 32000, 64000, 96000, 128000};
	private final int[] RTSP_TRANSPORT_TABLE = {RTSPAnnounceSock.TRANSPORT_UDP, RTSPAnnounceSock.TRANSPORT_TCP};
	private final int[] PACKET_SIZE_TABLE = {488, 988, 1288};
	private final int[] SUPERIMPOSE_TIME_POS_TABLE = {0, 1, 2, 3, 4, 5};
	private final int[] SUPERIMPOSE_GEO_POS_TABLE  = {0, 1};
	/**
	 * One bit per slot, 1 << i for slot i. openHandler refuses to run if this array's length
	 * differs from MAX_COMPONENT.
	 */
	private final int[] OPEN_MOD_FLAGS = {1, 2, 4, 8, 16, 32};
	/**
	 * Compared with the html_language string to choose the overlay font; ko selects a different
	 * font file.
	 */
	private final String[] LANGUAGE_TYPE = {"en", "jp", "ko"};
	private final int LANGUAGE_TYPE_ENGLISH  = 0;
	private final int LANGUAGE_TYPE_JAPANESE = 1;
	private final int LANGUAGE_TYPE_KOREAN   = 2;
	/**
	 * Accelerometer windows in the row order PORTRAIT_UPSIDEUP, PORTRAIT_UPSIDEDOWN. A y value
	 * between 5 and 10 selects row 0 and one between -10 and -5 selects row 1; LANDSCAPE_RANGE
	 * does the same for x. Example: y = 9.8 selects portrait upside up.
	 */
	private final float[][] PORTRAIT_RANGE = {{5.0f, 10.0f}, {-10.0f, -5.0f}};
    private final float[][] LANDSCAPE_RANGE = {{5.0f, 10.0f}, {-10.0f, -5.0f}};
    /**
     * Translate between DEVICE_ORIENTATION states and the orientation codes of the HTTP interface;
     * the two tables are inverses of each other. Example: state 2, landscape upside left, is sent
     * as 0, and a request with 0 maps back to state 2.
     */
    private final int[] DEVICE_ORIENTATION_HTTPD_CONVERT = {1, 3, 0, 2};
    private final int[] DEVICE_ORIENTATION_ACTIVITY_CONVERT = {2, 0, 3, 1};

	/**
	 * Builds the views and the announce and control widgets, parses the launch intent and
	 * registers the local reboot receiver. Components are opened later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Components are not open yet, so button, sensor and HTTP handlers must ignore input until
		// openHandler clears this flag.
		mIsNowCloseMainView = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		//------------------------------------------------------
		// Prepare for components
		//------------------------------------------------------
		mOverlayView  = (SurfaceView)findViewById(R.id.overlay_view);
		mSurfaceView  = (SurfaceView)findViewById(R.id.surface);
		mTextureView  = (TextureView)findViewById(R.id.texture);

		mSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		mUseAccelerometer = false;

		// Widgets must be found before setWidgetStatus runs; it skips null widgets and toggles all
		// the others.
		initRTSPConnect();
		initControlButton();
		initClientConnectInfoTextView();

		// Controls stay hidden until onStart has opened the components.
		setWidgetStatus(false);
		// The launch intent is parsed here so that onResume can fill the announce fields from it.
		onIntentLauncher(getIntent());

		mContext = MainActivity.this;

		mBatteryLevel = -1;

		//------------------------------------------------------
		// Register Local BroadcastReceiver for intent
		//------------------------------------------------------
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// インテントフィルターを作成する
		IntentFilter filter = new IntentFilter();
		filter.addAction("SETTING_CONTROL_REQUEST");

		// BroadcastReceiverオブジェクトを作成する
		mReceiver = new LocalReceiver();
		// A local broadcast triggers the same close, wait and reopen sequence as the reboot
		// button.
		mReceiver.setSettingRequestCallback(new SettingControlRequestCallback() {
			@Override
			public boolean settingControlRequest(Context context, Intent intent) {
				return onRequestRebootSetting();
			}
		});

		// BroadcastReceiverをローカルBroadcastManagerに登録する
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
		// onCaptureStart checks this flag so the components are started only once per activity
		// instance.
		mIsStartCapture = false;
	}

	/**
	 * Closes the components and then drops them. The order matters because deallocHandler only
	 * clears the slots and does not close anything.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		onCaptureStop();

		// LocalBroadcastManagerからBroadcastReceiverを解除する
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}

	/**
	 * Allocates and opens all components once, and returns true only when both steps succeed.
	 * mIsStartCapture is set on entry and stays set after a failure, so later calls from onStart
	 * return false without retrying.
	 */
	private boolean onCaptureStart() {
		boolean result = false;

		if(!mIsStartCapture){
			mIsStartCapture = true;

			// Without the preview surface nothing is opened; only the controls are shown.
			if(mSurfaceView == null){
				setWidgetStatus(true);
			} else {
				// Marks a start in progress so that a reboot request arriving meanwhile is
				// refused.
				mIsNowRebootProcess = true;

				mTerminate = false;

				if (!allocHandler()) {
					Log.e("Live-Reporter", "Failed to allocate component handlers.");

					setWidgetStatus(true);
					mIsNowRebootProcess = false;
				} else {
					// A first open always opens the HTTP server and tells the video component that
					// this is not a reboot.
					mIsAvoidRebootHTTPD = false;
					mIsRebootOpenHandler = false;

					if (!openHandler()) {
						Log.e("Live-Reporter", "Failed to open component handlers.");

						setWidgetStatus(true);
						// openHandler has already closed what it opened; only the slots are
						// released here.
						deallocHandler();
						mIsNowRebootProcess = false;
					} else {
						// Keep the screen on while capturing.
						mIsNowRebootProcess = false;
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						setWidgetStatus(true);
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Raises the stop flags before closing so that modules reading terminate() can exit, then
	 * closes the opened components and drops the slot array. mIsNowRebootProcess stays true
	 * afterwards, so later reboot requests are refused.
	 */
	private void onCaptureStop() {
		mIsNowRebootProcess = true;
		mTerminate = true;

		closeHandler();
		deallocHandler();
		mIsStartCapture = false;
	}

	/**
	 * Parses a new launch intent; onResume, which runs after this, copies the result into the
	 * announce fields.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		onIntentLauncher(intent);
		super.onNewIntent(intent);
		setWidgetStatus(true);
	}

	/**
	 * Resets the connect arguments to empty names and port 554, then sets mIntentLaunchMode. A
	 * null or unknown action, or a VIEW intent without data, gives MAIN; a VIEW intent with data
	 * has its URI parsed for user info, host, port and path.
	 */
	private void onIntentLauncher(Intent intent) {
		mIntentArgsConnectAddress = "";
		mIntentArgsConnectPort = 554;
		mIntentArgsConnectAppName = "";

		String action = intent.getAction();

		if(action == null){
			mIntentLaunchMode = INTENT_ACTION_MAIN;
			return;
		}

		int i = 0;
		for(;i < INTENT_LAUNCH_MODE.length;i++){
			if(action.equalsIgnoreCase(INTENT_LAUNCH_MODE[i]))break;
		}
		if(i >= INTENT_LAUNCH_MODE.length){
			mIntentLaunchMode = INTENT_ACTION_MAIN;
			return;
		}

		mIntentLaunchMode = i;

		switch(mIntentLaunchMode){
		case INTENT_ACTION_MAIN:
			break;
		case INTENT_ACTION_VIEW:
			Uri uri = intent.getData();
			if(uri == null){
			    mIntentLaunchMode = INTENT_ACTION_MAIN;
            }else {
				// With no authority there is nothing to parse, and the mode stays VIEW with the
				// empty defaults.
				if(uri.getAuthority() == null || uri.getAuthority().length() <= 0){
					return;
				}

				if(uri.getUserInfo() != null){
					parseConnectAuthInfo(uri);
				}

				// rtsp://<user>:<pass>@<address>:<port>/<name>
				if(uri.getHost() != null) {
					mIntentArgsConnectAddress = uri.getHost();

					// getPort() returns -1 when the URI has no port, and 554 is used in that case.
					if (uri.getPort() < 0) {
						mIntentArgsConnectPort = 554;
					} else {
						mIntentArgsConnectPort = uri.getPort();
					}

                    // Example: a URI with host h, no port and path /live gives address h, port 554
                    // and application name live.
                    if (uri.getPath() != null) {
                        parseConnectAppName(uri);
                    }
                }
			}
			break;
		default:
			mIntentLaunchMode = INTENT_ACTION_MAIN;
			break;
		}
	}

	/**
	 * Saves the user name and password from the URI user info into SettingData. This happens only
	 * when the authority starts with exactly that user info followed by @, and the user info
	 * contains a colon. Example: user info u:p stores user name u and password p.
	 */
	private void parseConnectAuthInfo(Uri uri){
		String userInfo = uri.getUserInfo();

		if(userInfo == null)
			return;

		int pos = uri.getAuthority().indexOf('@');
		if(pos == -1)
			return;
		String temp = uri.getAuthority().substring(0, pos);
		if(!userInfo.equals(temp))
			return;

		// The split is at the first colon, so the password may contain further colons.
		pos = userInfo.indexOf(":");
		if(pos == -1)
			return;

		String userName = userInfo.substring(0, pos);
		String password = userInfo.substring(pos);

		if(password.length() < 1)
			return;
		password = userInfo.substring(pos + 1);

		SettingData setData = new SettingData();
		setData.setContext(getApplicationContext());
		if(setData.open()){
			setData.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
			setData.setStringData(userName);
			setData.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
			setData.setStringData(password);
			setData.write();
			setData.close();
		}
	}

	/**
	 * A path of length 0 or 1, such as /, leaves the name empty; otherwise a leading slash is
	 * removed. Example: /live/cam becomes live/cam.
	 */
	private void parseConnectAppName(Uri uri){
		int pos = 0;

		if(uri.getPath().length() <= 1)
			return;

		pos = uri.getPath().indexOf('/');
		if(pos != 0) {
			mIntentArgsConnectAppName = uri.getPath();
		} else {
			mIntentArgsConnectAppName = uri.getPath().substring(1);
		}
	}

	/**
	 * Finds the three announce fields in EDITTEXT order and attaches an input filter to each. The
	 * array must be filled in this order because other methods index it by those constants.
	 */
	private void initRTSPConnect(){
		InputFilter[] alfabetFilters = new InputFilter[]{new AlphabetFilter()};
		InputFilter[] numberFilters = new InputFilter[]{new NumberFilter()};
		InputFilter[] nameFilters = new InputFilter[]{new NameFilter()};

		for(int i = 0;i < EDITTEXT_ANNOUNCE_MAX;i++) {
			switch (i) {
				case EDITTEXT_ANNOUNCE_ADDRESS:
					mAnnounceInfoEditTexts[i] = (EditText) findViewById(R.id.announce_address);
					break;
				case EDITTEXT_ANNOUNCE_PORT:
					mAnnounceInfoEditTexts[i] = (EditText) findViewById(R.id.announce_port);
					break;
				case EDITTEXT_ANNOUNCE_NAME:
					mAnnounceInfoEditTexts[i] = (EditText) findViewById(R.id.announce_application_name);
					break;
				default:
					break;
			}

			switch (i) {
				case EDITTEXT_ANNOUNCE_ADDRESS:
					mAnnounceInfoEditTexts[i].setFilters(alfabetFilters);
					break;
				case EDITTEXT_ANNOUNCE_PORT:
					mAnnounceInfoEditTexts[i].setFilters(numberFilters);
					break;
				case EDITTEXT_ANNOUNCE_NAME:
					mAnnounceInfoEditTexts[i].setFilters(nameFilters);
					break;
				default:
					break;
			}

			mAnnounceInfoEditTexts[i].setFocusable(true);
			mAnnounceInfoEditTexts[i].setFocusableInTouchMode(true);
		}

		mActivity = this;
		mAnnounceButton = (Button)findViewById(R.id.announce_button);
		// While the toggle below runs, the controls are hidden and the fields disabled for 4000
		// ms; a delayed post on the main thread restores them.
		mAnnounceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setWidgetButtonsStatus(false);
				setAnnounceWidgetStatus(false);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setWidgetButtonsStatus(true);
						setAnnounceWidgetStatus(true);
					}
				}, 4000);

				RTSPAnnounceExecuteControl();
			}
		});

		mAnnounceStatusView = (TextView)findViewById(R.id.announce_status_view);
		// Focus target that the auth dialog handlers move focus to.
		mDummyButton = (Button)findViewById(R.id.dummy_button);

		mDummyButton.setFocusable(true);
		mDummyButton.setFocusableInTouchMode(true);
	}

	/**
	 * Toggles the announce connection based on whether the announce module reports itself alive.
	 * If it is not alive, the button shows the disconnect label in red and a connect starts. If it
	 * is alive, the button is disabled and a disconnect runs, which joins the announce thread on
	 * the calling thread.
	 */
	private void RTSPAnnounceExecuteControl(){
		if(mHandler == null)
            return;

		RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
		if(rtspCon == null)
            return;

		if(!rtspCon.isAlive()){
			mAnnounceButton.setText(getString(R.string.announce_button_disconnect));
			mAnnounceButton.setTextColor(0xFFFF0000);

			RTSPAnnounceExecuteConnect(rtspCon);
		}else{
			mAnnounceButton.setText(getString(R.string.announce_button_connect));
			mAnnounceButton.setTextColor(0xFF000000);
			mAnnounceButton.setEnabled(false);

			RTSPAnnounceExecuteDisconnect(rtspCon);
		}
	}

	/**
	 * Checks that all three fields are non-empty and derives the port. It then saves address, port
	 * and title to SettingData, loads the stored connect credentials into the module and starts
	 * the module on a new thread.
	 */
	void RTSPAnnounceExecuteConnect(RTSPAnnounceMain rtspCon){
		int port = 554;
		int i = 0;
		for(;i < EDITTEXT_ANNOUNCE_MAX;i++){
			// An empty field ends the loop with i below EDITTEXT_ANNOUNCE_MAX; that skips the
			// connect below and restores the connect label.
			if(mAnnounceInfoEditTexts[i].getText().toString().length() <= 0){
				mAnnounceButton.setText(getString(R.string.announce_button_connect));
				mAnnounceButton.setTextColor(0xFF000000);

				DialogUtils dialog = new DialogUtils();
				dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
				dialog.setActivity(MainActivity.this);
				dialog.setTitle(getString(R.string.announce_field_alert_title));
				dialog.setMessage(getString(R.string.announce_field_alert_message));
				dialog.open();
				break;
			}

			switch(i){
			case EDITTEXT_ANNOUNCE_PORT:
				try{
					// Non-digits are removed before parsing. Example: 8 554 becomes 8554, while a
					// value too large for an int throws and leaves the port at 554.
					if(mAnnounceInfoEditTexts[i].getText().toString().replaceAll("\\D", "").length() > 0){
						port = Integer.parseInt(mAnnounceInfoEditTexts[i].getText().toString().replaceAll("\\D", ""), 10);
					}
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
			default:
				break;
			}
		}

		// Reached only when every field had text.
		if(i >= EDITTEXT_ANNOUNCE_MAX){
			SettingData setData = new SettingData();
			setData.setContext(getApplicationContext());
			if(setData.open()){
				setData.setSettingKeyString(SettingData.STRING_CONNECT_ADDRESS);
				setData.setStringData(mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_ADDRESS].getText().toString());
				setData.setSettingKeyValue(SettingData.VALUE_NETWORK_CONNECTION_PORT);
				setData.setValueData(port);
				setData.setSettingKeyString(SettingData.STRING_CONNECT_TITLE);
				setData.setStringData(mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_NAME].getText().toString());
				// The credentials are read back from settings, so values stored earlier from a URI
				// or an auth dialog are the ones used.
				setData.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
				rtspCon.setUserName(setData.stringData());
				setData.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
				rtspCon.setPassword(setData.stringData());
				setData.write();
				setData.close();
			}

			rtspCon.setIsTerminate(false);
			rtspCon.setTerminate(false);
			rtspCon.setRTSPAddress(mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_ADDRESS].getText().toString());
			rtspCon.setApplicationName(mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_NAME].getText().toString());
			rtspCon.setRTSPPort(port);
			// Clears the last reported error so that statusDisconnectInformation shows the next
			// error code even if it is the same one.
			mServerStatusCode = 0;

			mRTSPAnnounceThread = null;
			// A new Thread wraps the same module each time, because a Java thread that has
			// finished cannot be started again.
			mRTSPAnnounceThread = new Thread(rtspCon);

			mRTSPAnnounceThread.start();
		}
	}

	/**
	 * Asks the module to stop and waits for its thread to end, then restores the button and the
	 * status text. join blocks the caller, which here is the main thread, until the announce
	 * thread finishes.
	 */
	private void RTSPAnnounceExecuteDisconnect(RTSPAnnounceMain rtspCon){
		rtspCon.setIsTerminate(true);

		if(mRTSPAnnounceThread != null){
			try {
				mRTSPAnnounceThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mRTSPAnnounceThread = null;
		}

		mAnnounceButton.setEnabled(true);
		mAnnounceStatusView.setTextColor(0xFF000000);
		mAnnounceStatusView.setText(getString(R.string.announce_not_connected));

		mRTSPConnectStatus4HTTPD = HTTPDUtils.RTSP_STATUS_NOT_YET_CONNECT;
	}

	private void onOpenSettingView(){
		Intent intent = new Intent(mActivity, SettingViewActivity.class);
		mActivity.startActivity(intent);
	}

	/**
	 * Toggles the rotation lock and picks the icon for the current orientation from the lock or
	 * unlock table.
	 */
	private void onClickRotateControlButton(){
		if(mIsDeviceRotateLock){
			mRotateControlButton.setBackground(getResources().getDrawable(ORIENTATION_UNLOCK_IMAGE_RIDS[mDeviceOrientationState]));
			mIsDeviceRotateLock = false;
		}else{
			mRotateControlButton.setBackground(getResources().getDrawable(ORIENTATION_LOCK_IMAGE_RIDS[mDeviceOrientationState]));
			mIsDeviceRotateLock = true;
		}
	}

	/**
	 * Toggles the torch only when the video slot is open, keeping mIsCameraFlashStatus and the
	 * icon in step. The HTTP torch request calls this same method.
	 */
	private void onClickFlashControlButton(){
		// Skip while the handlers are closed.
		if(mIsNowCloseMainView)
			return;

		if(mHandler == null)
			return;

		if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) == 0)
			return;

		VideoComponent videoCmp = (VideoComponent) mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		if(mIsCameraFlashStatus){
			videoCmp.setCameraFlashOFF();
			mIsCameraFlashStatus = false;
			mFlashControlButton.setBackground(getResources().getDrawable(R.drawable.flash_icon));
		}else{
			videoCmp.setCameraFlashON();
			mIsCameraFlashStatus = true;
			mFlashControlButton.setBackground(getResources().getDrawable(R.drawable.flashcancel_icon));
		}
	}

	/**
	 * Switches the camera facing and shows a toast naming the new facing; a facing other than back
	 * or front shows no toast.
	 */
	private void onClickSwitchCameraFacingButton(){
		if(mHandler == null)
			return;

		if(mTerminate)
			return;

		// Skip while the handlers are closed.
		if(mIsNowCloseMainView)
			return;

		VideoComponent videoCmp = (VideoComponent) mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		String switchMessage = null;

		videoCmp.switchCameraFacing();
		switch(videoCmp. currentCameraFacing()){
		case VideoCapture.CAMERA_FACING_BACK:
			switchMessage = getString(R.string.camera_switch_message_back);
			break;
		case VideoCapture.CAMERA_FACING_FRONT:
			switchMessage = getString(R.string.camera_switch_message_front);
			break;
		default:
			break;
		}

		if(switchMessage != null){
			Toast.makeText(this, switchMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Zooms one small step toward wide and returns the component's result, or false when
	 * components are missing, stopping or closed.
	 */
	private boolean onClickZoomWideControlButton(){
		boolean result = false;
		if(mHandler == null)
			return result;

		if(mTerminate)
			return result;

		// Skip while the handlers are closed.
		if(mIsNowCloseMainView)
			return result;

		VideoComponent videoCmp = (VideoComponent) mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return result;

		// The lock on this activity is also held by the HTTP zoom request, so a step set there
		// cannot be swapped between setZoomStep and the zoom call.
		synchronized(this) {
			videoCmp.setZoomStep(VideoCapture.ZOOM_STEP_SMALL);
			result = videoCmp.zoomWideCamera();
		}

		return result;
	}

	/**
	 * Same as the wide zoom but zooms toward tele, with the same checks and the same lock.
	 */
	private boolean onClickZoomTeleControlButton(){
		boolean result = false;

		if(mHandler == null)
			return result;

		if(mTerminate)
			return result;

		// Skip while the handlers are closed.
		if(mIsNowCloseMainView)
			return result;

		VideoComponent videoCmp = (VideoComponent) mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return result;

		synchronized(this) {
			videoCmp.setZoomStep(VideoCapture.ZOOM_STEP_SMALL);
			result = videoCmp.zoomTeleCamera();
		}

		return result;
	}

	/**
	 * Toggles the video component's force capture mode and changes the icon to match the new mode.
	 */
	private void onClickCameraViewButton(){
		if(mHandler == null)
			return;

		if(mTerminate)
			return;

		// Skip while the handlers are closed.
		if(mIsNowCloseMainView)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
            return;

		if(videoCmp.isForceCaptureMode()){
			mCameraViewButton.setBackground(getResources().getDrawable(R.drawable.display_camera_icon));
			videoCmp.setIsForceCaptureMode(false);
		}else{
			mCameraViewButton.setBackground(getResources().getDrawable(R.drawable.hidden_camera_icon));
			videoCmp.setIsForceCaptureMode(true);
		}
	}

	/**
	 * Returns the package version code, or 0 if the package lookup fails.
	 */
	private int getVersionCode(){
    	int versionCode = 0;
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try{
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Returns the package version name, or an empty string if the lookup fails.
     */
    private String getVersionName(){
        String versionName = "";
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try{
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionName;
    }

	/**
	 * Shows a two-item dialog titled with the version name and code. Choice 0 opens the help page
	 * and choice 1 the privacy policy in a viewer activity, hiding the controls first; onStart
	 * shows them again on return.
	 */
	private void onClickHelpPageButton(){
		mHelpDialog = new DialogUtils();

		String[] helpDailogItem = {getString(R.string.help_web_page_message), getString(R.string.help_dialog_privacy_policy_message)};
		mHelpDialog.setDialogType(DialogUtils.SELECT_BUTTON_DIALOG);
		mHelpDialog.setActivity(MainActivity.this);
		mHelpDialog.setTitle(getString(R.string.help_about_version) + " " + getVersionName() + " / " + getVersionCode());
		mHelpDialog.setSelectButtonItems(helpDailogItem);
		mHelpDialog.setOnSelectButtonClickCallback(new OnSelectButtonClickCallback() {
			@Override
			public void onSelectClickCallback(DialogInterface dialog, int which) {
				// The dialog is closed and dropped before the chosen item is handled.
				mHelpDialog.close();
				mHelpDialog = null;

				switch(which){
					case 0:
					{
						setWidgetStatus(false);
						Uri uri = Uri.parse(getString(R.string.help_web_page));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					break;
					case 1:
					{
						setWidgetStatus(false);
						Uri uri = Uri.parse(getString(R.string.help_dialog_privacy_policy_url));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					break;
					default:
						break;
				}
			}
		});
		mHelpDialog.open();
	}

	/**
	 * Finds each control button and attaches its listeners. mActivity is set in initRTSPConnect,
	 * which onCreate calls first, so the toasts here have it.
	 */
	private void initControlButton(){
		mOpenSettingViewButton = (Button)findViewById(R.id.open_setting_view_button);
		mOpenSettingViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mActivity, mActivity.getString(R.string.open_setting_view_message), Toast.LENGTH_LONG).show();

				onOpenSettingView();
			}
		});

		mRotateControlButton = (Button)findViewById(R.id.rotate_control_button);
		mRotateControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRotateControlButton();
			}
		});

		mFlashControlButton = (Button)findViewById(R.id.flash_control_button);
		mFlashControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//---------------------------------------------------------------------------------
				// Add for thread lock
				//---------------------------------------------------------------------------------
				synchronized(mFlashControlButton){
					// The same lock surrounds the state comparison in onRequestFlashControlHTTPD,
					// so the click and the HTTP request see a single torch state.
					onClickFlashControlButton();
				}
			}
		});

		mRebootControlButton = (Button)findViewById(R.id.reboot_control_button);
		mRebootControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mActivity, getString(R.string.reboot_setting_view), Toast.LENGTH_LONG).show();

				// Controls are hidden during the reboot. If the request is refused they return at
				// once; otherwise they return after 5000 ms, which is longer than the 2000 ms
				// reopen delay.
				setWidgetStatus(false);

				if (!onRequestRebootSetting()) {
					Log.e("Live-Reporter", "Failed to reboot process.");

					setWidgetStatus(true);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setWidgetStatus(true);
						}
					}, 5000);
				}
			}
		});

		mSwitchCameraButton = (Button)findViewById(R.id.front_back_camera_control_button);
		mSwitchCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//-------------------------------------------------------------------------
				// Add for thread lock
				//-------------------------------------------------------------------------
				synchronized(mSwitchCameraButton){
					// The torch state and icon are reset to off before the camera is switched.
					mIsCameraFlashStatus = false;
					mFlashControlButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.flash_icon, null));
					onClickSwitchCameraFacingButton();
				}
			}
		});

		mZoomWideControlButton = (Button)findViewById(R.id.zoom_wide_button);
		mZoomWideControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickZoomWideControlButton();
			}
		});

		mZoomWideControlButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press starts a repeating counter whose progress updates each zoom one
				// step. Returning true consumes the long press, so no click follows it.
				mAsyncCounter = new ContinuouslyCounter();
				mAsyncCounter.setOnExecuteProgressUpdate(new OnExecuteProgressUpdate() {
					@Override
					public void onExecuteProgressUpdate() {
						onClickZoomWideControlButton();
					}
				});
				mAsyncCounter.execute();
				return true;
			}
		});

		mZoomWideControlButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the button still handle the touch for clicks and long
				// presses; a finger lift only cancels a running counter.
				boolean result = false;
				switch(event.getAction()){
					case MotionEvent.ACTION_UP:
						if(mAsyncCounter != null) {
							mAsyncCounter.cancel(true);
						}
						break;
					default:
						break;
				}
				return result;
			}
		});

		mZoomTeleControlButton = (Button)findViewById(R.id.zoom_tele_button);
		mZoomTeleControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickZoomTeleControlButton();
			}
		});

		mZoomTeleControlButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mAsyncCounter = new ContinuouslyCounter();
				mAsyncCounter.setOnExecuteProgressUpdate(new OnExecuteProgressUpdate() {
					@Override
					public void onExecuteProgressUpdate() {
						onClickZoomTeleControlButton();
					}
				});
				mAsyncCounter.execute();
				return true;
			}
		});

		mZoomTeleControlButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch(event.getAction()){
					case MotionEvent.ACTION_UP:
						if(mAsyncCounter != null) {
							mAsyncCounter.cancel(true);
						}
						break;
					default:
						break;
				}
				return result;
			}
		});

		mCameraViewButton = (Button)findViewById(R.id.display_camera_view);
		mCameraViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCameraViewButton();
			}
		});

		mSelfAdrBtn = (Button)findViewById(R.id.my_address);
		mSelfAdrBtn.setAllCaps(false); // <-- Life-Reporter API 小文字を使う
		mSelfAdrBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mHandler == null)
					return;

				SelfAddress selfAdr = (SelfAddress)mHandler[SELF_ADDR_MODULE];
				if(selfAdr == null)
					return;

				// Each press asks for the next local address and rewrites both address labels with
				// it.
				String selfAddress = selfAdr.getNextIPAddress();
				setRTSPWaitAddressLabel(selfAddress);
				setHTTPDAddressLabel(selfAddress);
			}
		});

		mHTTPDAdrText = (TextView)findViewById(R.id.httpd_address);
		mHTTPDAdrText.setAllCaps(false); // <-- Life-Reporter API 小文字を使う

		mOpenHelpPageButton = (Button)findViewById(R.id.view_help_button);
		mOpenHelpPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHelpPageButton();
			}
		});
	}

	private void initClientConnectInfoTextView(){
		mClientConnectCountTextView = (TextView)findViewById(R.id.client_connect_count_textview);
		mMaxConnectCountTextView = (TextView)findViewById(R.id.max_connect_count_textview);
	}

	/**
	 * Enables or disables the three announce fields, skipping any that were not found.
	 */
	private void setAnnounceWidgetStatus(boolean enable){
		if(!enable){
			if(mAnnounceInfoEditTexts == null)
				return;

			for(int i = 0;i < EDITTEXT_ANNOUNCE_MAX;i++){
				if(mAnnounceInfoEditTexts[i] == null)
					continue;

				mAnnounceInfoEditTexts[i].setEnabled(false);
			}
		}else{
			if(mAnnounceInfoEditTexts == null)
				return;

			for(int i = 0;i < EDITTEXT_ANNOUNCE_MAX;i++){
				if(mAnnounceInfoEditTexts[i] == null)
					continue;

				mAnnounceInfoEditTexts[i].setEnabled(true);
			}
		}
	}

	/**
	 * Shows or hides all control buttons and enables or disables the announce fields together. The
	 * flash button is changed only when a flash is reported, so without one it keeps its current
	 * visibility.
	 */
	private void setWidgetStatus(boolean enable){
		Button[] controlButtons = {mSelfAdrBtn, mAnnounceButton, mOpenSettingViewButton, mRotateControlButton, mRebootControlButton, mSwitchCameraButton, mCameraViewButton, mZoomWideControlButton, mZoomTeleControlButton, mOpenHelpPageButton};
		int i = 0;
		if(!enable){
			if(mAnnounceInfoEditTexts != null) {
				for(i = 0;i < EDITTEXT_ANNOUNCE_MAX;i++){
					if(mAnnounceInfoEditTexts[i] == null)
						continue;

					mAnnounceInfoEditTexts[i].setEnabled(false);
				}
			}

			for(i = 0;i < controlButtons.length;i++){
				if(controlButtons[i] == null)
					continue;

				controlButtons[i].setVisibility(View.INVISIBLE);
			}

			if(mFlashButtonStatus){
				mFlashControlButton.setVisibility(View.INVISIBLE);
			}
		}else{
			if(mAnnounceInfoEditTexts != null) {
				for(i = 0;i < EDITTEXT_ANNOUNCE_MAX;i++){
					if(mAnnounceInfoEditTexts[i] == null)
						continue;

					mAnnounceInfoEditTexts[i].setEnabled(true);
				}
			}

			for(i = 0;i < controlButtons.length;i++){
				if(controlButtons[i] == null)
					continue;

				controlButtons[i].setVisibility(View.VISIBLE);
			}

			if(mFlashButtonStatus){
				mFlashControlButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Works like setWidgetStatus but leaves the fields alone. When showing, it hides the flash
	 * button if no flash is reported.
	 */
	private void setWidgetButtonsStatus(boolean visible){
		Button[] controlButtons = {mSelfAdrBtn, mAnnounceButton, mOpenSettingViewButton, mRotateControlButton, mRebootControlButton, mSwitchCameraButton, mCameraViewButton, mZoomWideControlButton, mZoomTeleControlButton, mOpenHelpPageButton};
		int i = 0;
		if(!visible){
			for(i = 0;i < controlButtons.length;i++){
				if(controlButtons[i] == null)
					continue;

				controlButtons[i].setVisibility(View.INVISIBLE);
			}

			if(mFlashButtonStatus){
				mFlashControlButton.setVisibility(View.INVISIBLE);
			}
		}else{
			for(i = 0;i < controlButtons.length;i++){
				if(controlButtons[i] == null)
					continue;

				controlButtons[i].setVisibility(View.VISIBLE);
			}

			if(mFlashButtonStatus){
				mFlashControlButton.setVisibility(View.VISIBLE);
			}else{
				mFlashControlButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Rotates the map from orientation to rotation value by the initial orientation setting, then
	 * starts in landscape upside left with the lock off. Example: offset 1 maps portrait upside
	 * down to 0, landscape upside left to 1, landscape upside right to 2 and portrait upside up to
	 * 3. An unknown offset acts as 0.
	 */
	private void setupOrientationOffset(int offset){
		switch(offset){
			case 1:
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN] = 0;
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT] = 1;
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT] = 2;
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP] = 3;
				break;
			case 2:
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT] = 0;
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT] = 1;
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP] = 2;
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN] = 3;
				break;
			case 3:
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT] = 0;
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP] = 1;
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN] = 2;
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT] = 3;
				break;
			case 0:
			default:
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP] = 0;
				mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN] = 1;
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT] = 2;
				mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT] = 3;
				break;
		}
		mDeviceOrientationState = DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT;
		mIsDeviceRotateLock = false;
	}

	/**
	 * Starts capture on the first start only, then registers the sensor and battery listeners on
	 * every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// onStop does not stop capture, so a restart after onStop returns false here and the
		// components keep running; the controls hidden on leaving (help page) are shown again.
		if(!onCaptureStart()){
			Log.d("Live-Reporter", "Failed to capture process. Already started?");
			setWidgetStatus(true);
		}

		if(!sensorStatusListenerStart()){
			Log.e("Live-Reporter", "Failed to start sensor status.");
		}
	}

	/**
	 * Registers for the first accelerometer if there is one, and for battery broadcasts whenever
	 * the sensor list is available. Returns false only when getSensorList yields null.
	 */
	private boolean sensorStatusListenerStart(){
		boolean result = false;
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if(sensors != null) {
			if (sensors.size() > 0) {
				mSensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
				mUseAccelerometer = true;
			}

			mBatteryLevel = -1;
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The level defaults to 0 when the broadcast does not carry it.
					mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mBroadcastReceiver, filter);
			result = true;
		}
		return result;
	}

	/**
	 * Restarts the components with fresh settings. It refuses if a start or reboot is already in
	 * progress; otherwise, on the main thread, it cancels a pending auth prompt, closes everything
	 * and reopens after 2000 ms with the reboot flag set. The true result means the sequence is
	 * queued, not finished.
	 */
	private boolean onRequestRebootSetting(){
		boolean result = true;

		if(mIsNowRebootProcess){
			result = false;
		}else {
			mIsNowRebootProcess = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Continues only while the announce slot is open.
					if (mHandler == null || (mOpenFlag & OPEN_MOD_FLAGS[RTSP_ANNOUNCE_MODULE]) == 0)
						return;

					RTSPAnnounceMain rtspCon = (RTSPAnnounceMain) mHandler[RTSP_ANNOUNCE_MODULE];
					if (rtspCon == null)
						return;

					// If a credentials dialog is showing, the module's auth prompt is marked
					// cancelled before closing.
					if (mAuthDialog != null) {
						rtspCon.setIsAuthCancel(true);
						mDummyButton.setFocusableInTouchMode(true);
						mDummyButton.requestFocus();
					}

					if (mContext != null) {
						Toast.makeText(mActivity, getString(R.string.reboot_by_httpd), Toast.LENGTH_SHORT).show();
					}

					mTerminate = true;
					closeHandler();

					// The reopen runs 2000 ms later on the main thread. openHandler reads the
					// settings again, so changed values take effect.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mTerminate = false;
							mIsRebootOpenHandler = true;

							if (!openHandler()) {
								Log.e("Live-Reporter", "Failed to reboot process...");
							}

							mIsNowRebootProcess = false;
							setWidgetStatus(true);
						}
					}, 2000);
				}
			});
		}

		return result;
	}

	/**
	 * Undoes sensorStatusListenerStart; each part is guarded, so a second call does nothing.
	 */
	private void sensorStatusListnerStop(){
		if(mUseAccelerometer) {
			mSensorManager.unregisterListener(this);
			mUseAccelerometer = false;
		}

		if(mBroadcastReceiver != null){
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only the sensor and battery updates stop here; the components keep running until onDestroy.
	 */
	@Override
	protected void onStop() {
		this.sensorStatusListnerStop();
		super.onStop();
	}

	/**
	 * Creates a new object for each of the six slots in index order. If any slot stays null, the
	 * slots are released and false is returned.
	 */
	private boolean allocHandler(){
		boolean result = false;

		mHandler = new Object[MAX_COMPONENT];

		if(mHandler == null)
			return result;

		int i = 0;
		for(;i < MAX_COMPONENT;i++)
			mHandler[i] = null;

		for(i = 0;i < MAX_COMPONENT;i++){

			switch(i){
			
			case VIDEO_COMPONENT:
				mHandler[i] = new VideoComponent();
				break;
			case AUDIO_COMPONENT:
				mHandler[i] = new AudioComponent();
				break;
			case RTSP_WAIT_MODULE:
				mHandler[i] = new RTSPWaitModule();
				break;
			case SELF_ADDR_MODULE:
				mHandler[i] = new SelfAddress();
				break;
			case RTSP_ANNOUNCE_MODULE:
				mHandler[i] = new RTSPAnnounceMain();
				break;
			case HTTPD_UTILS_MODULE:
				mHandler[i] = new HTTPDUtils();
				break;
			default:
				break;

			}
			
			if(mHandler[i] == null)break;
		}

		if(i < MAX_COMPONENT){
			deallocHandler();
		}else{
			result = true;
		}

		return result;
	}

	/**
	 * Reads every setting and clears the overlay, then configures and opens the slots in index
	 * order, setting each slot's bit when it succeeds. On the first failure it closes the opened
	 * slots through closeHandler. On full success it clears mIsNowCloseMainView, shows the client
	 * limit and applies the initial orientation.
	 */
	private boolean openHandler(){
		boolean result = false;

		mOpenFlag = 0;
		result = false;

		if(mHandler == null)
			return result;

		if(OPEN_MOD_FLAGS.length != MAX_COMPONENT) {
			Log.e("Live-Reporter", "Open Handler Flag mismatch for these module.");
			return result;
		}

		// Clear overlay layer
		Canvas canvas = mOverlayView.getHolder().lockCanvas();
		if(canvas != null) {
			canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			mOverlayView.getHolder().unlockCanvasAndPost(canvas);
		}
		mOverlayView.setVisibility(View.INVISIBLE);

		int i = 0;

		// The count reported in the HTTP status starts at zero until the video component reports
		// clients.
		mVideoClientCount = 0;

		SettingData setData = new SettingData();
		setData.setContext(getApplicationContext());
		if(!setData.open()) {
			Log.e("Live-Reporter", "In openHandler(), Failed to Setting Data Object.");
			return result;
		}

		setData.setSettingKeyValue(SettingData.VALUE_NETWORK_MAX_CLIENT);
		int maxClient = setData.valueData();
		setData.setSettingKeyValue(SettingData.VALUE_VIDEO_RESOLUTION);
		// Stored values are indexes into the tables above. Example: resolution index 2 with encode
		// quality index 4 gives the third size and 2000000.
		int videoSize = VIDEO_RESOLUTION_TABLE[setData.valueData()];
		setData.setSettingKeyValue(SettingData.VALUE_VIDEO_FRAMERATE);
		int videoFramerate = VIDEO_FRAMERATE_TABLE[setData.valueData()];
		setData.setSettingKeyValue(SettingData.VALUE_VIDEO_ENCODE_QUALITY);
		int tempIdx = setData.valueData();
		// The resolution key is read again so that its value can serve as the row of the bitrate
		// table.
		setData.setSettingKeyValue(SettingData.VALUE_VIDEO_RESOLUTION);
		int videoBitrate = VIDEO_BITRATE_TABLE[setData.valueData()][tempIdx];
		setData.setSettingKeyValue(SettingData.VALUE_VIDEO_KEYFRAME);
		int videoKeyFrame = VIDEO_KEYFRAME_TABLE[setData.valueData()];
		setData.setSettingKeyBool(SettingData.BOOL_USE_AUDIO);
		boolean audioUse = setData.boolData();
		setData.setSettingKeyValue(SettingData.VALUE_AUDIO_ENCODE_QUALITY);
		int audioBitrate = AUDIO_BITRATE_TABLE[setData.valueData()];
		setData.setSettingKeyValue(SettingData.VALUE_NETWORK_PACKET_SIZE);
		int packetSize = PACKET_SIZE_TABLE[setData.valueData()];
		setData.setSettingKeyValue(SettingData.VALUE_NETWORK_WAIT_PORT);
		mRTSPWaitPort = setData.valueData();
		setData.setSettingKeyValue(SettingData.VALUE_NETWORK_WEB_PORT);
		mHTTPDPort = setData.valueData();
		setData.setSettingKeyBool(SettingData.BOOL_USE_RTSP_WAIT_AUTH);
		boolean networkWaitAuthUse = setData.boolData();
		setData.setSettingKeyString(SettingData.STRING_USERNAME);
		String networkWaitAuthUserName = setData.stringData();
		setData.setSettingKeyString(SettingData.STRING_PASSWORD);
		String networkWaitAuthPassword = setData.stringData();
		setData.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
		String networkConnectAuthUserName = setData.stringData();
		setData.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
		String networkConnectAuthPassword = setData.stringData();
		setData.setSettingKeyValue(SettingData.VALUE_NETWORK_TRANSPORT);
		int networkTransport = RTSP_TRANSPORT_TABLE[setData.valueData()];
		setData.setSettingKeyBool(SettingData.BOOL_ENABLE_TIME_SIMPS);
		boolean superimposeDrawTimeUse = setData.boolData();
		setData.setSettingKeyValue(SettingData.VALUE_SI_TIME_POS);
		int superimposeDrawTimePos = SUPERIMPOSE_TIME_POS_TABLE[setData.valueData()];
		setData.setSettingKeyBool(SettingData.BOOL_ENABLE_GEO_SIMPS);
		boolean superimposeDrawGeoUse = setData.boolData();
		setData.setSettingKeyValue(SettingData.VALUE_SI_GEO_POS);
		int superimposeDrawGeoPos = SUPERIMPOSE_GEO_POS_TABLE[setData.valueData()];
		setData.setSettingKeyBool(SettingData.BOOL_ENABLE_BACKGROUND_SIMPS);
		boolean superimposeFillbackground = setData.boolData();
		setData.setSettingKeyString(SettingData.STRING_WEB_USERNAME);
		String networkWebAuthUserName = setData.stringData();
		setData.setSettingKeyString(SettingData.STRING_WEB_PASSWORD);
		String networkWebAuthPassword = setData.stringData();

		for(;i < MAX_COMPONENT;i++){
			if(mHandler[i] == null)break;

			boolean status = false;

			switch(i) {
				case VIDEO_COMPONENT:
				{
					VideoComponent videoCmp = (VideoComponent) mHandler[i];

					videoCmp.setSurfaceView(mSurfaceView);
					videoCmp.setIsRebootOpenHandler(mIsRebootOpenHandler);
					videoCmp.setTextureView(mTextureView);
					videoCmp.setActivity(this);
					videoCmp.setVideoSize(videoSize);
					videoCmp.setVideoBitrate(videoBitrate);
					videoCmp.setFramerate(videoFramerate);
					videoCmp.setKeyFrame(videoKeyFrame);
					videoCmp.setFlashInterfaceStatusCallback(this);
					videoCmp.setCName("127.0.0.1");
					videoCmp.setTool("ANDROID");
					videoCmp.setMaxPayloadLength(packetSize);
					videoCmp.setMaxClient(maxClient);
					// The video RTP port 6970 and the audio RTP port 6972 are also passed to the
					// RTSP listener and the announce client, so each pair must stay equal.
					videoCmp.setRTPPort(6970);
					videoCmp.setRTCPPort(6971);
					videoCmp.setVideoViewCallback(this);
					videoCmp.setH264ParamsCallback(this);
					videoCmp.setInfoCallback(this);
					videoCmp.setIsDrawSITime(superimposeDrawTimeUse);
					videoCmp.setIsDrawSILocation(superimposeDrawGeoUse);
					videoCmp.setSIInfoDrawPosTime(superimposeDrawTimePos);
					videoCmp.setSIInfoDrawPosLocation(superimposeDrawGeoPos);
					videoCmp.setIsSIBackGround(superimposeFillbackground);
					setFontBuffer(videoCmp);
					status = videoCmp.open();
				}
					break;

				case AUDIO_COMPONENT:
					// With audio disabled the slot still counts as opened, so its bit is set and
					// closeHandler calls close on it.
					if(!audioUse){
						status = true;
						break;
					}
					{
						AudioComponent audioCmp = (AudioComponent)mHandler[i];

						audioCmp.setContext(getApplicationContext());
						audioCmp.setAudioBitrate(audioBitrate);
						audioCmp.setCName("127.0.0.1");
						audioCmp.setTool("ANDROID");
						audioCmp.setMaxPayloadLength(packetSize);
						audioCmp.setSampleFrequency(44100);
						audioCmp.setMaxClient(maxClient);
						audioCmp.setRTPPort(6972);
						audioCmp.setRTCPPort(6973);
						audioCmp.setInfoCallback(this);
						status = audioCmp.open();
					}
					break;

				case RTSP_WAIT_MODULE:
					{
						RTSPWaitModule rtspMod = (RTSPWaitModule)mHandler[i];

						// The listener binds to the configured wait port, with a server socket
						// timeout of 3000 and a client timeout of 5 in whatever units the module
						// uses.
						rtspMod.setBindPort(mRTSPWaitPort);
						rtspMod.setServerSockTimeout(3000);
						rtspMod.setMaxClient(maxClient);
						rtspMod.setVideoBitrate(videoBitrate);
						rtspMod.setAudioBitrate(audioBitrate);
						rtspMod.setAudioFreq(44100);
						rtspMod.setAudioChannel(1);
						rtspMod.setAudioUse(audioUse);
						rtspMod.setVideoRTPPort(6970);
						rtspMod.setAudioRTPPort(6972);
						rtspMod.setUseAuth(networkWaitAuthUse);
						rtspMod.setUserName(networkWaitAuthUserName);
						rtspMod.setPassword(networkWaitAuthPassword);
						rtspMod.setUserAgent("Live-Reporter");
						rtspMod.setClientSockTimeout(5);
						rtspMod.setRTSPTimeout(60);
						rtspMod.setVideoInfoCallback(this);
						rtspMod.setAudioInfoCallback(this);
						rtspMod.setSignal(this);

						status = rtspMod.open();
					}
					break;

				case SELF_ADDR_MODULE:
					{
						SelfAddress selfAddr = (SelfAddress)mHandler[i];
						// The first address fetched fills both address labels.
						status = selfAddr.open();
						String selfAddress = selfAddr.getNextIPAddress();
						setRTSPWaitAddressLabel(selfAddress);
						setHTTPDAddressLabel(selfAddress);
					}
					break;
					
				case RTSP_ANNOUNCE_MODULE:
					{
						RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[i];
						
						// The announce client is only configured here; RTSPAnnounceExecuteConnect
						// starts it later on a thread.
						rtspCon.setTimeout(60);
						rtspCon.setRTSPTimeout(5);
						rtspCon.setVideoUse();
						rtspCon.setVideoRTPPort(6970);
						rtspCon.setVideoBitrate(videoBitrate);
						rtspCon.setUserAgent("Live-Reporter");

						if(audioUse) {
							rtspCon.setAudioUse();
						}

						rtspCon.setAudioRTPPort(6972);
						rtspCon.setSampleFreq(44100);
						rtspCon.setChannel(1);
						rtspCon.setAudioBitrate(audioBitrate);
						rtspCon.setAudioCodec(RTSPAnnounceSock.RTSPANNOUNCE_AUDIO_AAC);
						rtspCon.setUserName(networkConnectAuthUserName);
						rtspCon.setPassword(networkConnectAuthPassword);
						rtspCon.setTransportMode(networkTransport);
						
						rtspCon.setSignal(this);
						rtspCon.setVideoServerInfoCallback(this);
						rtspCon.setAudioServerInfoCallback(this);
						rtspCon.setAuthUsrInterfaceCallback(this);
						rtspCon.setStatusCallback(this);

						rtspCon.setIsAlive(false);

						status = true;
					}
					break;

				case HTTPD_UTILS_MODULE:
					// During an HTTP-triggered reboot the running server is left untouched but
					// still counts as opened.
					if (mIsAvoidRebootHTTPD) {
						status = true;
					} else {
						HTTPDUtils httpdUtils = (HTTPDUtils) mHandler[i];
						httpdUtils.setBindPort(mHTTPDPort);
						httpdUtils.setContext(getApplicationContext());
						httpdUtils.setUserName(networkWebAuthUserName);
						httpdUtils.setPassword(networkWebAuthPassword);
						httpdUtils.setStatusCallback(this);
						httpdUtils.setControlCallback(this);
						status = httpdUtils.open();
					}
					break;

				default:
					break;
					
			}

			// A failed open ends the loop with i at the failed slot.
			if(!status)
				break;
				
			mOpenFlag |= OPEN_MOD_FLAGS[i];
		}

		// Closing here undoes only the slots whose bits were set.
		if(i < MAX_COMPONENT){
			this.closeHandler();
			Log.e("Live-Reporter", "Failed open module at " + i);
		}else{
			mIsNowCloseMainView = false;
			result = true;

			if(mMaxConnectCountTextView != null){
				mMaxConnectCountTextView.setText(maxClient + "");
			}

			// The settings object is still open at this point; it is closed after the orientation
			// offset is read.
			setData.setSettingKeyValue(SettingData.VALUE_VIDEO_INITIAL_ORIENTATION);
			setupOrientationOffset(setData.valueData());
			mIsCameraFlashStatus = false;
			setData.close();
		}

		return result;
	}

	/**
	 * The default port 554 is left out of the label. Example: port 8554 appends :8554 after the
	 * address.
	 */
	private void setRTSPWaitAddressLabel(String selfAddress){
		if(mRTSPWaitPort == 554){
			mSelfAdrBtn.setText("rtsp://" + selfAddress);
		}else{
			mSelfAdrBtn.setText("rtsp://" + selfAddress + ":" + mRTSPWaitPort);
		}
	}

	/**
	 * The default port 80 is left out of the label; any other port is appended after a colon.
	 */
	private void setHTTPDAddressLabel(String selfAddress){
		if(mHTTPDPort == 80){
			mHTTPDAdrText.setText("http://" + selfAddress);
		}else{
			mHTTPDAdrText.setText("http://" + selfAddress + ":" + mHTTPDPort);
		}
	}

	/**
	 * Closes each slot whose bit is set and clears its bit; unopened slots are left alone.
	 * mIsNowCloseMainView is raised first so that handlers running at the same time skip the
	 * components. The client counter, torch icon and camera view icon are reset at the end.
	 */
	private void closeHandler(){
		mIsNowCloseMainView = true;

		if(mHandler == null)
			return;
		
		int i = 0;
		for(;i < MAX_COMPONENT;i++){
			if(mHandler[i] == null)continue;

			if((mOpenFlag & OPEN_MOD_FLAGS[i]) != 0){
				switch(i) {

				
				case VIDEO_COMPONENT:
					{
						VideoComponent videoCmp = (VideoComponent)mHandler[i];
						videoCmp.close();
					}
					break;

				case AUDIO_COMPONENT:
					{
						AudioComponent audioCmp = (AudioComponent)mHandler[i];
						audioCmp.close();
					}
					break;

				case RTSP_WAIT_MODULE:
					{
						RTSPWaitModule rtspMod = (RTSPWaitModule)mHandler[i];
						rtspMod.close();
					}
					break;

				case SELF_ADDR_MODULE:
					{
						SelfAddress selfAddr = (SelfAddress)mHandler[i];
						selfAddr.close();
					}
					break;
					
				// The announce UI is reset to not connected even when no session is running, and a
				// live session is stopped, which joins its thread.
				case RTSP_ANNOUNCE_MODULE:
					setAnnounceWidgetStatus(true);

					// Force Disconnect
					mAnnounceButton.setText(getString(R.string.announce_button_connect));
					mAnnounceButton.setTextColor(0xFF000000);
					mAnnounceButton.setEnabled(true);

					mAnnounceStatusView.setTextColor(0xFF000000);
					mAnnounceStatusView.setText(getString(R.string.announce_not_connected));

					mRTSPConnectStatus4HTTPD = HTTPDUtils.RTSP_STATUS_NOT_YET_CONNECT;

					{
						RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[i];

						if(rtspCon.isAlive()){
							RTSPAnnounceExecuteDisconnect(rtspCon);
						}
					}
					break;

				case HTTPD_UTILS_MODULE:
					// Left open during an HTTP-triggered reboot; its bit is still cleared below
					// and set again by openHandler.
					if(!mIsAvoidRebootHTTPD) {
						HTTPDUtils httpdUtils = (HTTPDUtils) mHandler[i];
						httpdUtils.close();
					}
					break;

				default:
					break;
					
				}
				mOpenFlag &= ~OPEN_MOD_FLAGS[i];
			}
		}
		mClientConnectCountTextView.setText("0");
		mFlashControlButton.setBackground(getResources().getDrawable(R.drawable.flash_icon));
		mCameraViewButton.setBackground(getResources().getDrawable(R.drawable.display_camera_icon));
	}

	/**
	 * Drops the component references and the slot array without closing anything, so closeHandler
	 * must run first.
	 */
	private void deallocHandler(){
		if(mHandler == null)
			return;
		
		for(int i = 0;i < MAX_COMPONENT;i++){
			if(mHandler[i] == null)continue;
			
			switch(i){

			
			case VIDEO_COMPONENT:
				mHandler[i] = null;
				break;

			case AUDIO_COMPONENT:
				mHandler[i] = null;
				break;

			case RTSP_WAIT_MODULE:
				mHandler[i] = null;
				break;

			case SELF_ADDR_MODULE:
				mHandler[i] = null;
				break;
				
			case RTSP_ANNOUNCE_MODULE:
				mHandler[i] = null;
				break;

			case HTTPD_UTILS_MODULE:
				mHandler[i] = null;
				break;

			default:
				break;
			
			}
		}
		
		mHandler = null;
	}

	/**
	 * Loads the overlay font chosen by the html_language string into a direct buffer and passes it
	 * to the video component. ko picks the second font; en, jp and any other value use the first.
	 * The size comes from available() on the raw resource, and a size of 0 or a read error leaves
	 * the component without a buffer.
	 */
	private void setFontBuffer(VideoComponent videoCmp){
		Context ctx = getApplicationContext();
		Resources res = ctx.getResources();
		ByteBuffer fontBuffer = null;
		InputStream in = null;
		int fontLength = 0;
        String langType = getString(R.string.html_language);

		int i = 0;
        for(; i < LANGUAGE_TYPE.length; i++){
            if(LANGUAGE_TYPE[i].equals(langType))break;
        }
        int rawResourceID = R.raw.vlgothic;
        switch(i){
            case LANGUAGE_TYPE_ENGLISH: rawResourceID = R.raw.vlgothic; break;
            case LANGUAGE_TYPE_JAPANESE:rawResourceID = R.raw.vlgothic; break;
            case LANGUAGE_TYPE_KOREAN:  rawResourceID = R.raw.undotum; break;
            default: break;
        }

		in = res.openRawResource(rawResourceID);

		try {
			fontLength = in.available();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fontLength <= 0) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		fontBuffer = ByteBuffer.allocateDirect(fontLength);
		if(fontBuffer == null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		feedFontBuffer(in, fontBuffer);

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// clear() moves the position back to 0 and the limit to the capacity, so the component
		// reads the whole font from the start.
		fontBuffer.clear();
		videoCmp.setFontBuffer(fontBuffer);
	}

	/**
	 * Copies the buffer's capacity in bytes from the stream, in chunks of at most 1024. Example: a
	 * 2500 byte font is read as 1024, 1024 and 452 bytes. A read that returns no bytes is tried
	 * again, and the method always returns true.
	 */
	private boolean feedFontBuffer(InputStream in, ByteBuffer fontBuffer){
		int fontLength = fontBuffer.capacity();
		byte[] temp = new byte[1024];
		int numBytes = 0;
		int recvNum = 0;
		int remainNum = 0;
		int ret = 0;

		fontBuffer.clear();
		fontBuffer.limit(fontLength);
		while(fontLength > numBytes){
			remainNum = fontLength-numBytes;
			recvNum = temp.length;
			if(remainNum < temp.length)recvNum = remainNum;
			try {
				ret = in.read(temp, 0, recvNum);
			} catch (IOException e) {
				e.printStackTrace();
				ret = 0;
			}
			if(ret > 0){
				fontBuffer.put(temp, 0, ret);
				numBytes += ret;
			}
		}

		return true;
	}

	/**
	 * Fills the announce fields each time the activity resumes: from stored settings after a
	 * normal launch, or from the parsed intent after a VIEW launch. It returns early if the
	 * settings cannot be opened.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SettingData setData = new SettingData();
		setData.setContext(getApplicationContext());
		if(!setData.open()) {
			return;
		}

		switch(mIntentLaunchMode){
		case INTENT_ACTION_MAIN:
			setData.setSettingKeyString(SettingData.STRING_CONNECT_ADDRESS);
			mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_ADDRESS].setText(setData.stringData());

			setData.setSettingKeyValue(SettingData.VALUE_NETWORK_CONNECTION_PORT);
			mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_PORT].setText(setData.valueData() + "");

			setData.setSettingKeyString(SettingData.STRING_CONNECT_TITLE);
			mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_NAME].setText(setData.stringData());
			break;
		case INTENT_ACTION_VIEW:
			mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_ADDRESS].setText(mIntentArgsConnectAddress);
			mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_PORT].setText(mIntentArgsConnectPort + "");
			mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_NAME].setText(mIntentArgsConnectAppName);
			break;
		default:
			break;
		}

		setData.close();
	}

	/**
	 * Passes the encoder's SPS to both the RTSP listener and the announce client. Nothing here
	 * checks the slots, so mHandler must be allocated when this is called.
	 */
	@Override
	public void H264SetupSPSParams(byte[] sps) {
		RTSPWaitModule rtspMod = (RTSPWaitModule)mHandler[RTSP_WAIT_MODULE];
		RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
		rtspMod.H264SetupSPSParams(sps);
		rtspCon.setH264SPS(sps);
	}

	/**
	 * Passes the PPS to the same two modules as the SPS, with the same requirement that mHandler
	 * is allocated.
	 */
	@Override
	public void H264SetupPPSParams(byte[] pps) {
		RTSPWaitModule rtspMod = (RTSPWaitModule)mHandler[RTSP_WAIT_MODULE];
		RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
		rtspMod.H264SetupPPSParams(pps);
		rtspCon.setH264PPS(pps);
	}

	/**
	 * Stores the count for the HTTP status map and posts the text update to the main thread.
	 */
	@Override
	public void videoClientUpdateInformation(int count) {
		mVideoClientCount = count;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mClientConnectCountTextView.setText("" + mVideoClientCount);
			}
		});

		Log.d("RUNNING_DEBUG", "Client " + count);
	}

	/**
	 * Audio client counts are not shown.
	 */
	@Override
	public void audioClientUpdateInformation(int count) {
		
	}

	/**
	 * This and the client callbacks below forward the RTSP listener's client setup to the video or
	 * audio component. They return false or do nothing when the components are not allocated.
	 */
	@Override
	public boolean editStartVideoClient() {
		boolean result = false;
		if(mHandler == null)
			return result;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return result;

		result = videoCmp.editStartClient();

		return result;
	}

	@Override
	public void setVideoClientRTPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;
		
		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;
		
		videoCmp.setClientRTPAddress(address);
	}

	@Override
	public void setVideoClientRTCPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;
		
		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;
		
		videoCmp.setClientRTCPAddress(address);		
	}

	@Override
	public void setVideoClientSSRC(long ssrc) {
		if(mHandler == null)
			return;
		
		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;
		
		videoCmp.setClientSSRC(ssrc);	
	}

	@Override
	public boolean editEndVideoClientAdd() {
		boolean result = false;
		if(mHandler == null)
			return result;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return result;

		result = videoCmp.editEndClientAdd();

		return result;
	}

	@Override
	public void editEndVideoClientRemove() {
		if(mHandler == null)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		videoCmp.editEndClientRemove();
	}

	@Override
	public boolean editStartAudioClient() {
		boolean result = false;
		if(mHandler == null)
			return result;
		
		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return result;
		
		result = audioCmp.editStartClient();

		return result;
	}

	@Override
	public void setAudioClientRTPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;
		
		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;
		
		audioCmp.setClientRTPAddress(address);
	}

	@Override
	public void setAudioClientRTCPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;
		
		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;
		
		audioCmp.setClientRTCPAddress(address);		
	}

	@Override
	public void setAudioClientSSRC(long ssrc) {
		if(mHandler == null)
			return;
		
		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;
		
		audioCmp.setClientSSRC(ssrc);	
	}

	/**
	 * Unlike the callbacks around it, this one reads the slot without null checks, so the
	 * components must be allocated.
	 */
	@Override
	public boolean editEndAudioClientAdd() {
		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		return audioCmp.editEndClientAdd();
	}

	@Override
	public void editEndAudioClientRemove() {
		if(mHandler == null)
			return;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;

		audioCmp.editEndClientRemove();
	}

	/**
	 * Shared stop flag for the modules that received this activity through setSignal.
	 */
	@Override
	public boolean terminate() {
		return mTerminate;
	}

	@Override
	public void setTerminate(boolean terminate) {
		mTerminate = terminate;
	}

	/**
	 * Works out the orientation from the accelerometer unless rotation is locked. A y value inside
	 * a PORTRAIT_RANGE row picks portrait; otherwise checkLandscapeOrientation tries x, and
	 * readings outside every window change nothing. Example with offset 0: y = 9 picks portrait
	 * upside up and passes mRotateOrientations[PORTRAIT_UPSIDEDOWN], which is 1.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		if(mIsDeviceRotateLock)
			return;

		int i = 0;
		for(; i < PORTRAIT_RANGE.length; i++){
			if((PORTRAIT_RANGE[i][ORIENTATION_RANGE_MIN] < event.values[1]) && (PORTRAIT_RANGE[i][ORIENTATION_RANGE_MAX] > event.values[1]))
				break;
		}
		if(i >= PORTRAIT_RANGE.length){
			checkLandscapeOrientation(event);
			return;
		}

		switch(i){
			// Portrait upside down passes the landscape upside right entry, which is 3 with offset
			// 0.
			case PORTRAIT_UPSIDEDOWN:
				mRotateControlButton.setBackground(getResources().getDrawable(R.drawable.rotate_portrait_usu_ulock));
				setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT]);
				mDeviceOrientationState = DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN;
				break;
			case PORTRAIT_UPSIDEUP:
			default:
				mRotateControlButton.setBackground(getResources().getDrawable(R.drawable.rotate_portrait_usd_ulock));
				setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN]);
				mDeviceOrientationState = DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP;
				break;
		}
	}

	/**
	 * An x value above 5 and up to 10 is landscape upside left and passes the portrait upside up
	 * entry. An x above -10 and up to -5 is landscape upside right and passes the landscape upside
	 * left entry. Example with offset 0: x = 7 sends 0.
	 */
	private void checkLandscapeOrientation(SensorEvent event){
		int i = 0;
		for(; i < LANDSCAPE_RANGE.length; i++){
			if((LANDSCAPE_RANGE[i][ORIENTATION_RANGE_MIN] < event.values[0]) && (LANDSCAPE_RANGE[i][ORIENTATION_RANGE_MAX] >= event.values[0]))
				break;
		}
		if(i >= LANDSCAPE_RANGE.length)
			return;

		switch(i){
			case LANDSCAPE_UPSIDERIGHT:
				mRotateControlButton.setBackground(getResources().getDrawable(R.drawable.rotate_landscape_usl_ulock));
				setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT]);
				mDeviceOrientationState = DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT;
				break;
			case LANDSCAPE_UPSIDELEFT:
			default:
				mRotateControlButton.setBackground(getResources().getDrawable(R.drawable.rotate_landscape_usr_ulock));
				setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP]);
				mDeviceOrientationState = DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT;
				break;
		}
	}

	/**
	 * Sends the rotation to the video component only while it is open. Locking the component
	 * object keeps this call from interleaving with other code that holds the same lock.
	 */
	private void setOrientationRotate(int orientation){
		if(mIsNowCloseMainView)
			return;

		if(mHandler == null || mHandler[VIDEO_COMPONENT] == null)
			return;

		if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) == 0)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		synchronized(videoCmp){
			videoCmp.setFrameRotateOps(orientation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Server callbacks from the announce client use the same video and audio component methods as
	 * the listener's client callbacks, so both paths go through one set of component calls.
	 */
	@Override
	public boolean editStartVideoServer() {
		boolean result = false;
		if(mHandler == null)
			return result;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return result;

		result = videoCmp.editStartClient();

		return result;
	}

	@Override
	public void setVideoServerRTPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		videoCmp.setClientRTPAddress(address);
	}

	@Override
	public void setVideoServerRTCPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		videoCmp.setClientRTCPAddress(address);
	}

	@Override
	public void setVideoServerSSRC(long ssrc) {
		if(mHandler == null)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		videoCmp.setClientSSRC(ssrc);
	}

	@Override
	public boolean editEndVideoServerAdd() {
		boolean result = false;
		if(mHandler == null)
			return result;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return result;

		result = videoCmp.editEndClientAdd();

		return result;
	}

	@Override
	public void editEndVideoServerRemove() {
		if(mHandler == null)
			return;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		if(videoCmp == null)
			return;

		videoCmp.editEndClientRemove();
	}

	@Override
	public boolean editStartAudioServer() {
		boolean result = false;
		if(mHandler == null)
			return result;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return result;

		result = audioCmp.editStartClient();

		return result;
	}

	@Override
	public void setAudioServerRTPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;

		audioCmp.setClientRTPAddress(address);
	}

	@Override
	public void setAudioServerRTCPAddress(InetSocketAddress address) {
		if(mHandler == null)
			return;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;

		audioCmp.setClientRTCPAddress(address);
	}

	@Override
	public void setAudioServerSSRC(long ssrc) {
		if(mHandler == null)
			return;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;

		audioCmp.setClientSSRC(ssrc);
	}

	@Override
	public boolean editEndAudioServerAdd() {
		boolean result = false;
		if(mHandler == null)
			return result;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return result;

		result = audioCmp.editEndClientAdd();

		return result;
	}

	@Override
	public void editEndAudioServerRemove() {
		if(mHandler == null)
			return;

		AudioComponent audioCmp = (AudioComponent)mHandler[AUDIO_COMPONENT];
		if(audioCmp == null)
			return;

		audioCmp.editEndClientRemove();
	}

	/**
	 * Posts the success toast and status text to the main thread and marks the connection as
	 * successful for the HTTP status.
	 */
	@Override
	public void statusConnectInformation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, mActivity.getString(R.string.announce_connected_success), Toast.LENGTH_LONG).show();
				mAnnounceStatusView.setText(getString(R.string.announce_connected_success));
				mAnnounceStatusView.setTextColor(0xFF000000);
			}
		});

		mRTSPConnectStatus4HTTPD = HTTPDUtils.RTSP_STATUS_SUCCESS_CONNECT;
	}

	/**
	 * Shows the server's reply code when it is a new error, and otherwise a plain disconnected
	 * message. Example: a first 401 sets the unauthorized state and shows the error with 401; a
	 * second 401 in the same session, or a code of 0 or 200, shows only disconnected.
	 */
	@Override
	public void statusDisconnectInformation() {
		if(mHandler == null)
			return;

		RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
		if(rtspCon == null)
			return;

		int serverStatusCode = rtspCon.replyCode();
		if(serverStatusCode != 0 && mServerStatusCode != serverStatusCode && serverStatusCode != 200) {
			mRTSPConnectStatus4HTTPD = HTTPDUtils.RTSP_STATUS_FAILED_CONNECT;
			if(serverStatusCode == 401){
				mRTSPConnectStatus4HTTPD = HTTPDUtils.RTSP_STATUS_UNAUTH_CONNECT;
			}

			mServerStatusCode = serverStatusCode;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAnnounceStatusView.setText(String.format(Locale.ENGLISH, "%s %d", getString(R.string.announce_access_error), mServerStatusCode));
					mAnnounceStatusView.setTextColor(0xFFFF0000);
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAnnounceStatusView.setText(getString(R.string.announce_access_disconnected));
					mAnnounceStatusView.setTextColor(0xFFFF0000);
				}
			});
		}
	}

	/**
	 * Marks the announce state unauthorized and shows a credentials dialog. Accepting passes the
	 * entered name and password to the module, stores them if the settings open, and releases the
	 * module. Declining cancels authentication, waits for the announce thread and resets the
	 * announce UI.
	 */
	@Override
	public void authUserIfaceCallback(){
		mRTSPConnectStatus4HTTPD = HTTPDUtils.RTSP_STATUS_UNAUTH_CONNECT;

		mAuthDialog = new DialogUtils();
		mAuthDialog.setTitle(getString(R.string.authentication_title));
		mAuthDialog.setDialogType(DialogUtils.AUTHENTICATION_DIALOG);
		mAuthDialog.setActivity(mActivity);
		mAuthDialog.setOnAuthenticationButtonClickCallback(new OnAuthenticationButtonClickCallback() {
			@Override
			public void onAuthenticationPositiveClickCallback(DialogInterface dialog, int which, String userName, String password) {
				mDummyButton.setFocusableInTouchMode(true);
				mDummyButton.requestFocus();

				RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
				rtspCon.setUserName(userName);
				rtspCon.setPassword(password);

				SettingData setData = new SettingData();
				setData.setContext(mActivity.getApplicationContext());

				if (!setData.open()) {
					// The module is released even when the credentials cannot be stored.
					rtspCon.releaseUntilUserInterfaceInput();
					mAuthDialog = null;
					return;
				}

				setData.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
				setData.setStringData(userName);
				setData.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
				setData.setStringData(password);
				setData.write();
				setData.close();

				rtspCon.releaseUntilUserInterfaceInput();
				mAuthDialog = null;
			}

			@Override
			public void onAuthenticationNegativeClickCallback(DialogInterface dialog, int which) {
				mAnnounceStatusView.setEnabled(false);
				mDummyButton.setFocusableInTouchMode(true);
				mDummyButton.requestFocus();

				RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
				rtspCon.setIsAuthCancel(true);

				mAuthDialog = null;
				try {
					// join blocks this click handler until the announce thread has finished after
					// the cancel.
					mRTSPAnnounceThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				setAnnounceWidgetStatus(true);
				mAnnounceStatusView.setText(getString(R.string.announce_not_connected));
				mAnnounceStatusView.setTextColor(0xFF000000);
				mAnnounceStatusView.setEnabled(true);

				mAnnounceButton.setText(getString(R.string.announce_button_connect));
				mAnnounceButton.setTextColor(0xFF000000);
			}
		});
		mAuthDialog.open();
	}

	/**
	 * Closes the pending credentials dialog, if one is showing.
	 */
	@Override
	public void checkAuthUserIfaceStatus(){
		if(mAuthDialog != null){
			mAuthDialog.close();
			mAuthDialog = null;
		}
	}

	/**
	 * Shows the overlay on the main thread when the video component asks for it;
	 * viewUpdateCallback hides it again.
	 */
	@Override
	public void viewClearCallback() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 mOverlayView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void viewUpdateCallback() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 mOverlayView.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Builds the status map for the HTTP server: gps, battery (-1 before the first reading),
	 * client count, torch state, flash availability, camera facing, zoom, announce state,
	 * push_connect and orientation code. The orientation goes through
	 * DEVICE_ORIENTATION_HTTPD_CONVERT, so landscape upside left (state 2) is sent as 0.
	 */
	@Override
	public Map<String, Object> HTTPDRunningStatusDataCallback() {
		Map<String, Object> gps = new HashMap<String, Object>();
		setGPSPosition(gps);

		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("gps", gps);

		hashMap.put("battery", mBatteryLevel);
		hashMap.put("connect_client", mVideoClientCount);
		hashMap.put("led_torch_status", mIsCameraFlashStatus);
		hashMap.put("led_enable", mFlashButtonStatus);
		setCameraFace(hashMap);
		setZoomStatus(hashMap);
		hashMap.put("connect_status", mRTSPConnectStatus4HTTPD);
		setRTSPConnectStatus(hashMap);
		hashMap.put("frame_orientation", DEVICE_ORIENTATION_HTTPD_CONVERT[mDeviceOrientationState]);

		return hashMap;
	}

	/**
	 * Puts -1 for both coordinates when the video component is missing, stopping or closing. If
	 * those checks pass but the video bit is clear, the map stays empty.
	 */
	private void setGPSPosition(Map<String, Object> gps){
		if(mHandler == null) {
			gps.put("latitude", -1);
			gps.put("longitude", -1);
		} else if(mTerminate){
			gps.put("latitude", -1);
			gps.put("longitude", -1);
		}else if(mIsNowCloseMainView){
			gps.put("latitude", -1);
			gps.put("longitude", -1);
		}else if(mHandler[VIDEO_COMPONENT] == null){
			gps.put("latitude", -1);
			gps.put("longitude", -1);
		} else if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) != 0){
			VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
			gps.put("latitude", videoCmp.latitude());
			gps.put("longitude", videoCmp.longitude());
		}
	}

	/**
	 * Reports 0 whenever the video component is unavailable. As with GPS, if those checks pass but
	 * the video bit is clear, no zoom_status key is added.
	 */
	private void setZoomStatus(Map<String, Object> hashMap){
		if(mHandler == null) {
			hashMap.put("zoom_status", 0);
		} else if(mTerminate){
			hashMap.put("zoom_status", 0);
		}else if(mIsNowCloseMainView){
			hashMap.put("zoom_status", 0);
		}else if(mHandler[VIDEO_COMPONENT] == null){
				hashMap.put("zoom_status", 0);
		}else if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) != 0){
			hashMap.put("zoom_status", ((VideoComponent)mHandler[VIDEO_COMPONENT]).zoomStatus());
		}
	}

	/**
	 * Reports facing 0 whenever the video component is unavailable, and otherwise the component's
	 * current facing.
	 */
	private void setCameraFace(Map<String, Object> params){
		if (mIsNowCloseMainView){
			params.put("cam_face_status", 0);
		} else if(mHandler == null) {
			params.put("cam_face_status", 0);
		} else if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) == 0){
			params.put("cam_face_status", 0);
		} else if(mHandler[VIDEO_COMPONENT] == null) {
			params.put("cam_face_status", 0);
		} else {
			params.put("cam_face_status", ((VideoComponent)mHandler[VIDEO_COMPONENT]).currentCameraFacing());
		}
	}

	/**
	 * Adds push_connect only while the components are open and the announce slot exists; otherwise
	 * the key is absent.
	 */
	public void setRTSPConnectStatus(Map<String, Object> hashMap) {
		if(mIsNowCloseMainView)
			return;

		if(mHandler == null)
			return;

		RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
		if(rtspCon == null)
			return;

		hashMap.put("push_connect", rtspCon.isAlive());
	}

	/**
	 * Dispatches an HTTP control request by its CONTROL_TYPE, and returns false for a missing or
	 * unknown type. Most handlers queue UI work and return before that work runs.
	 */
	@Override
	public boolean HTTPDRunningControl(Map<String, Object> params) {
		Integer controlHTTPD = (Integer)params.get("CONTROL_TYPE");
		boolean result = false;
		if(controlHTTPD == null)
			return result;

		switch (controlHTTPD){
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_LED_TORCH:
				result = onRequestFlashControlHTTPD(params);
				break;
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_SWITCH_CAMERA:
				result = onRequestSwitchCameraFacingHTTPD(params);
				break;
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_ROTATE_CAMERA:
				result = onRequestCameraOrientationHTTPD(params);
				break;
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_PUSH_CONNECT:
				result = onRequestConnectServer(params);
				break;
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_PUSH_DISCONNECT:
				result = onRequestDisconnectServer(params);
				break;
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_REBOOT:
				result = onRequestRebootHTTPD();
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Compares the requested torch state with the current one under the button's lock. If they are
	 * equal the request succeeds with no change; otherwise one toggle is posted. It returns true
	 * whenever the request carries a state.
	 */
	private boolean onRequestFlashControlHTTPD(Map<String, Object> params){
		boolean result = false;

		Boolean ledStatus = (Boolean)params.get("led_torch_status");
		if(ledStatus == null)
			return result;

		if(mFlashControlButton == null)
			return result;

		synchronized (mFlashControlButton){
			if(ledStatus == mIsCameraFlashStatus){
				result = true;
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onClickFlashControlButton();
					}
				});
				result = true;
			}
		}

		return result;
	}

	/**
	 * Requires an open video slot and a cam_face value. A facing equal to the current one succeeds
	 * as it is; otherwise a switch is posted, which also resets the torch to off.
	 */
	private boolean onRequestSwitchCameraFacingHTTPD(Map<String, Object> params){
		boolean result = false;

		if(mIsNowCloseMainView)
			return result;

		if(mHandler == null)
			return result;

		if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) == 0)
			return result;

		if(mHandler[VIDEO_COMPONENT] == null)
			return result;

		VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
		Integer cameraFace = (Integer)params.get("cam_face");
		if(cameraFace == null) {
			result = false;
		} else if(mCameraViewButton == null) {
			result = false;
		} else {
			synchronized (mCameraViewButton) {
				// cameraFace is unboxed to int for the comparison with the current facing.
				if (cameraFace == videoCmp.currentCameraFacing()) {
					result = true;
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFlashControlButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.flash_icon, null));
							mIsCameraFlashStatus = false;
							onClickSwitchCameraFacingButton();
						}
					});
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Accepts an HTTP orientation code from 0 to 3 and converts it with
	 * DEVICE_ORIENTATION_ACTIVITY_CONVERT. If the state changes, the icon and rotation are updated
	 * on the main thread. Example: code 3 gives state 1, portrait upside down, which passes the
	 * landscape upside right entry. The rotation lock is not checked.
	 */
	private boolean onRequestCameraOrientationHTTPD(Map<String, Object> params){
		boolean result = true;
		Integer rotate = (Integer)params.get("frame_orientation");
		if(rotate == null){
			result = false;
		}else if(rotate < 0 || rotate >= DEVICE_ORIENTATION_ACTIVITY_CONVERT.length){
			result = false;
		}else {
			if (mDeviceOrientationState != (DEVICE_ORIENTATION_ACTIVITY_CONVERT[rotate])) {
				// The state is set here, before the posted update runs, so the update reads the
				// new value.
				mDeviceOrientationState = DEVICE_ORIENTATION_ACTIVITY_CONVERT[rotate];
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (mDeviceOrientationState) {
							case DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP:
								mRotateControlButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rotate_portrait_usd_ulock, null));
								setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN]);
								break;
							case DEVICE_ORIENTATION_PORTRAIT_UPSIDEDOWN:
								mRotateControlButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rotate_portrait_usu_ulock, null));
								setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT]);
								break;
							case DEVICE_ORIENTATION_LANDSCAPE_UPSIDERIGHT:
								mRotateControlButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rotate_landscape_usl_ulock, null));
								setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT]);
								break;
							case DEVICE_ORIENTATION_LANDSCAPE_UPSIDELEFT:
							default:
								mRotateControlButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rotate_landscape_usr_ulock, null));
								setOrientationRotate(mRotateOrientations[DEVICE_ORIENTATION_PORTRAIT_UPSIDEUP]);
								break;
						}
					}
				});
			}
		}
		return result;
	}

	/**
	 * Checks that push_address is present, push_port is between 1 and 65535 and push_title is
	 * present, then stores them in mConnectInfo. It posts a connect that first copies them into
	 * the fields. It refuses while the announce slot is closed or already alive, and a true result
	 * means the connect is queued.
	 */
	private boolean onRequestConnectServer(Map<String, Object> params){
		boolean result = false;

		if(mHandler == null)
			return result;

		if((mOpenFlag & OPEN_MOD_FLAGS[RTSP_ANNOUNCE_MODULE]) == 0)
			return result;

		RTSPAnnounceMain rtspCon = (RTSPAnnounceMain)mHandler[RTSP_ANNOUNCE_MODULE];
		if(rtspCon == null)
			return result;

		if(rtspCon.isAlive())
			return result;

		String server = (String)params.get("push_address");
		if(server == null)
			return result;

		if(server.length() <= 0)
			return result;

		mConnectInfo[EDITTEXT_ANNOUNCE_ADDRESS] = server;

		Integer port = (Integer)params.get("push_port");
		if(port == null)
			return result;

		if(port.intValue() <= 0)
			return result;

		if(port.intValue() > 0xFFFF)
			return result;

		// The range check above already keeps the port within 16 bits.
		mConnectInfo[EDITTEXT_ANNOUNCE_PORT] = port.intValue() & 0xFFFF;

		String application = (String)params.get("push_title");
		if(application == null)
			return result;

		if(application.length() <= 0)
			return result;

		mConnectInfo[EDITTEXT_ANNOUNCE_NAME] = application;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHandler == null || (mOpenFlag & OPEN_MOD_FLAGS[RTSP_ANNOUNCE_MODULE]) == 0)
					return;

				RTSPAnnounceMain rtspCon = (RTSPAnnounceMain) mHandler[RTSP_ANNOUNCE_MODULE];
				if (rtspCon == null)
					return;

				mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_ADDRESS].setText((String) mConnectInfo[EDITTEXT_ANNOUNCE_ADDRESS]);
				mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_PORT].setText("" + ((Integer)mConnectInfo[EDITTEXT_ANNOUNCE_PORT]).intValue());
				mAnnounceInfoEditTexts[EDITTEXT_ANNOUNCE_NAME].setText((String) mConnectInfo[EDITTEXT_ANNOUNCE_NAME]);
				setAnnounceWidgetStatus(false);

				mAnnounceButton.setText(getString(R.string.announce_button_disconnect));
				mAnnounceButton.setTextColor(0xFFFF0000);

				RTSPAnnounceExecuteConnect(rtspCon);
			}
		});

		result = true;

		return result;
	}

	/**
	 * Always returns true. The posted work cancels any pending credentials dialog, resets the
	 * announce UI and stops the announce thread, and does nothing if the announce slot is not
	 * open.
	 */
	private boolean onRequestDisconnectServer(Map<String, Object> params){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHandler == null || (mOpenFlag & OPEN_MOD_FLAGS[RTSP_ANNOUNCE_MODULE]) == 0)
					return;

				RTSPAnnounceMain rtspCon = (RTSPAnnounceMain) mHandler[RTSP_ANNOUNCE_MODULE];
				if (rtspCon == null)
					return;

				setAnnounceWidgetStatus(false);

				if (mAuthDialog != null) {
					rtspCon.setIsAuthCancel(true);
					mAuthDialog.close();
					mAuthDialog = null;
					mDummyButton.setFocusableInTouchMode(true);
					mDummyButton.requestFocus();
				}

				mAnnounceStatusView.setText(getString(R.string.announce_not_connected));
				mAnnounceStatusView.setTextColor(0xFF000000);
				mAnnounceStatusView.setEnabled(true);

				mAnnounceButton.setText(getString(R.string.announce_button_connect));
				mAnnounceButton.setTextColor(0xFF000000);
				mAnnounceButton.setEnabled(false);

				RTSPAnnounceExecuteDisconnect(rtspCon);
			}
		});

		return true;
	}

	/**
	 * Runs the same close, 2000 ms wait and reopen as onRequestRebootSetting, but with
	 * mIsAvoidRebootHTTPD set so the HTTP server slot stays as it is. The flag is cleared after
	 * the reopen.
	 */
	private boolean onRequestRebootHTTPD(){
		boolean result = true;

		if(mIsNowRebootProcess){
			result = false;
		}else {
			mIsNowRebootProcess = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHandler == null || (mOpenFlag & OPEN_MOD_FLAGS[RTSP_ANNOUNCE_MODULE]) == 0)
						return;

					RTSPAnnounceMain rtspCon = (RTSPAnnounceMain) mHandler[RTSP_ANNOUNCE_MODULE];
					if (rtspCon == null)
						return;

					if (mAuthDialog != null) {
						rtspCon.setIsAuthCancel(true);
						mDummyButton.setFocusableInTouchMode(true);
						mDummyButton.requestFocus();
					}

					if (mContext != null) {
						Toast.makeText(mActivity, getString(R.string.reboot_by_httpd), Toast.LENGTH_SHORT).show();
					}

					mIsAvoidRebootHTTPD = true;

					mTerminate = true;
					closeHandler();

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mTerminate = false;
							mIsRebootOpenHandler = true;

							if (!openHandler()) {
								Log.e("Live-Reporter", "Failed to reboot process...");
							}

							mIsNowRebootProcess = false;
							mIsAvoidRebootHTTPD = false;

							setWidgetStatus(true);
						}
					}, 2000);
				}
			});
		}

		return result;
	}

	/**
	 * Handles control requests that return data. Only zoom is handled; any other or missing type
	 * gives success false.
	 */
	@Override
	public Map<String, Object> HTTPDRunningControlStatusData(Map<String, Object> params) {
		Integer controlHTTPD = (Integer)params.get("CONTROL_TYPE");
		Map<String, Object> status = null;

		if(controlHTTPD == null){
			status = new HashMap<String, Object>();
			status.put("success", false);
			return status;
		}

		switch (controlHTTPD){
			case HTTPDUtils.HTTPD_RUNNING_CONTROL_ZOOM_CAMERA:
				status = onRequestCameraZoomHTTPD(params);
				break;
			default:
				break;
		}

		if(status == null){
			status = new HashMap<String, Object>();
			status.put("success", false);
		}

		return status;
	}

	/**
	 * Applies the requested step and direction (mode 1 is wide, any other value tele) and returns
	 * the resulting zoom_status. Every unavailable case reports 0. It locks this activity, as the
	 * zoom buttons do.
	 */
	private Map<String, Object> onRequestCameraZoomHTTPD(Map<String, Object> params){
		Map<String, Object> status = new HashMap<String, Object>();
		if(mIsNowCloseMainView){
			status.put("zoom_status", 0);
		} else if(mHandler == null) {
			status.put("zoom_status", 0);
		} else if((mOpenFlag & OPEN_MOD_FLAGS[VIDEO_COMPONENT]) == 0){
			status.put("zoom_status", 0);
		} else if(mHandler[VIDEO_COMPONENT] == null) {
			status.put("zoom_status", 0);
		} else {
			Integer zoomMode = (Integer)params.get("zoom_mode");
			if(zoomMode == null) {
				status.put("zoom_status", 0);
			} else{
				Integer zoomStep = (Integer)params.get("zoom_step");
				if(zoomStep == null){
					status.put("zoom_status", 0);
				}else{
					VideoComponent videoCmp = (VideoComponent)mHandler[VIDEO_COMPONENT];
					synchronized(this) {
						videoCmp.setZoomStep(zoomStep.intValue());
						switch(zoomMode.intValue()){
							case 1:
								videoCmp.zoomWideCamera();
								break;
							default:
								videoCmp.zoomTeleCamera();
								break;
						}
						status.put("zoom_status", videoCmp.zoomStatus());
					}
				}
			}
		}

		return status;
	}

	/**
	 * Static, so it holds no implicit reference to the activity. It forwards each broadcast to the
	 * callback set on it and ignores the callback's result.
	 */
	private static class LocalReceiver extends BroadcastReceiver {
		private SettingControlRequestCallback mSettingRequestCallback = null;

		public LocalReceiver() {
		}

		public void setSettingRequestCallback(SettingControlRequestCallback callback) {
			this.mSettingRequestCallback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mSettingRequestCallback != null) {
				mSettingRequestCallback.settingControlRequest(context, intent);
			}
		}
	}

	/**
	 * Callback type for LocalReceiver; the receiver discards the boolean it returns.
	 */
	interface SettingControlRequestCallback{
		boolean settingControlRequest(Context context, Intent intent);
	}

	/**
	 * Records whether a flash is usable and shows or hides the flash button. The recorded value
	 * also controls the flash button in the show and hide helpers and is reported as led_enable.
	 */
	@Override
	public void FlashInterfaceStatusCallback(boolean enable) {
		mFlashButtonStatus = enable;
		if(mFlashControlButton != null){
			if(mFlashButtonStatus){
				mFlashControlButton.setVisibility(View.VISIBLE);
			}else{
				mFlashControlButton.setVisibility(View.INVISIBLE);
			}
		}
	}
}
