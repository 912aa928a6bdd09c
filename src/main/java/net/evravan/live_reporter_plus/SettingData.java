/*
 * Keeps the app's integer, boolean and string settings in the default SharedPreferences. Each
 * setting is addressed by an index that picks its key name and initial value from parallel arrays.
 * Callers set a context, call open(), pick the current key with a setSettingKey* method, then read
 * it with a *Data method or stage a change with a set*Data method. Staged changes are stored only
 * when write() commits the editor. Without an open preference object, reads return initial values
 * and set calls do nothing. Integer values are checked against an inclusive range both when read
 * and when set.
 */
package net.evravan.live_reporter_plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingData {
	/**
	 * Indexes into the parallel value arrays below: each constant must match the position of its
	 * key name, initial value and range, and VALUE_MAX_DEFINE must equal their length.
	 */
	public final static int VALUE_VIDEO_RESOLUTION = 0;
	public final static int VALUE_VIDEO_FRAMERATE = 1;
	public final static int VALUE_VIDEO_ENCODE_QUALITY = 2;
	public final static int VALUE_VIDEO_KEYFRAME = 3;
	public final static int VALUE_VIDEO_INITIAL_ORIENTATION = 4;
	public final static int VALUE_AUDIO_ENCODE_QUALITY = 5;
	public final static int VALUE_AUDIO_SAMPLE_FREQ = 6;
	public final static int VALUE_AUDIO_CHANNEL = 7;
	public final static int VALUE_NETWORK_WAIT_PORT = 8;
	public final static int VALUE_NETWORK_CONNECTION_PORT = 9;
	public final static int VALUE_NETWORK_PACKET_SIZE = 10;
	public final static int VALUE_NETWORK_TRANSPORT = 11;
	public final static int VALUE_NETWORK_MAX_CLIENT = 12;
	public final static int VALUE_SI_TIME_POS = 13;
	public final static int VALUE_SI_GEO_POS = 14;
	public final static int VALUE_SI_TIME_FONT_SIZE = 15;
	public final static int VALUE_SI_GEO_FONT_SIZE = 16;
	public final static int VALUE_NETWORK_WEB_PORT = 17;
	public final static int VALUE_MAX_DEFINE = 18;
	/**
	 * Preference key names, indexed by the VALUE_* constants.
	 */
	private final String [] SETTING_VALUE_KEY_STR = {
		"VALUE_VIDEO_RESOLUTION",
		"VALUE_VIDEO_FRAMERATE",
		"VALUE_VIDEO_ENCODE_QUALITY",
		"VALUE_VIDEO_KEYFRAME",
		"VALUE_VIDEO_INITIAL_ORIENTATION",
		"VALUE_AUDIO_ENCODE_QUALITY",
		"VALUE_AUDIO_SAMPLE_FREQ",
		"VALUE_AUDIO_CHANNEL",
		"VALUE_NETWORK_WAIT_PORT",
		"VALUE_NETWORK_CONNECTION_PORT",
		"VALUE_NETWORK_PACKET_SIZE",
		"VALUE_NETWORK_TRANSPORT",
		"VALUE_NETWORK_MAX_CLIENT",
		"VALUE_SI_TIME_POS",
		"VALUE_SI_GEO_POS",
		"VALUE_SI_TIME_FONT_SIZE",
		"VALUE_SI_GEO_FONT_SIZE",
		"VALUE_NETWORK_WEB_PORT"
	};
	/**
	 * Returned when nothing is stored, when preferences are not open, or when the stored value
	 * lies outside its range.
	 */
	private final int [] SETTING_INITIAL_VALUE = {
			1,	//VALUE_VIDEO_RESOLUTION
			4,	//VALUE_VIDEO_FRAMERATE
			3,	//VALUE_VIDEO_ENCODE_QUALITY
			0,	//VALUE_VIDEO_KEYFRAME 
			0,	//VALUE_VIDEO_INITIAL_ORIENTATION
			3,	//VALUE_AUDIO_ENCODE_QUALITY
			2,	//VALUE_AUDIO_SAMPLE_FREQ
			1,	//VALUE_AUDIO_CHANNEL
			8554,	//VALUE_NETWORK_WAIT_PORT
			554,	//VALUE_NETWORK_CONNECTION_PORT
			2,	//VALUE_NETWORK_PACKET_SIZE
			1,	//VALUE_NETWORK_TRANSPORT
			2,	//VALUE_NETWORK_MAX_CLIENT
			5,	//VALUE_SI_TIME_POS
			0,	//VALUE_SI_GEO_POS
			1,	//VALUE_SI_TIME_FONT_SIZE
			1,	//VALUE_SI_GEO_FONT_SIZE
			8080,	//VALUE_NETWORK_WEB_PORT
	};
	private final int RANGE_MIN = 0;
	private final int RANGE_MAX = 1;
	/**
	 * Inclusive {min, max} pairs, read through RANGE_MIN and RANGE_MAX. For example,
	 * VALUE_AUDIO_CHANNEL accepts only 1 or 2, so a stored 0 reads back as the initial value 1.
	 */
	private final int [][] SETTING_RANGE_VALUE = {
			{0,2},	//VALUE_VIDEO_RESOLUTION
			{0,4},	//VALUE_VIDEO_FRAMERATE
			{0,4},	//VALUE_VIDEO_ENCODE_QUALITY
			{0,5},	//VALUE_VIDEO_KEYFRAME 
			{0,3},	//VALUE_VIDEO_INITIAL_ORIENTATION
			{0,4},	//VALUE_AUDIO_ENCODE_QUALITY
			{0,2},	//VALUE_AUDIO_SAMPLE_FREQ
			{1,2},	//VALUE_AUDIO_CHANNEL
			{1024,65535},	//VALUE_NETWORK_WAIT_PORT
			{1,65535},	//VALUE_NETWORK_CONNECTION_PORT
			{0,2},	//VALUE_NETWORK_PACKET_SIZE
			{0,1},	//VALUE_NETWORK_TRANSPORT
			{1,128},//VALUE_NETWORK_MAX_CLIENT
			{0,5},	//VALUE_SI_TIME_POS
			{0,1},	//VALUE_SI_GEO_POS
			{0,2},	//VALUE_SI_TIME_FONT_SIZE
			{0,2},	//VALUE_SI_GEO_FONT_SIZE
			{1024,65535},	//VALUE_NETWORK_WEB_PORT
	};
	/**
	 * Boolean setting indexes; these have no range table, since any stored boolean is accepted.
	 */
	public final static int BOOL_USE_AUDIO = 0;	
	public final static int BOOL_ENABLE_TIME_SIMPS = 1;
	public final static int BOOL_ENABLE_GEO_SIMPS = 2;
	public final static int BOOL_USE_RTSP_WAIT_AUTH = 3;
	public final static int BOOL_ENABLE_BACKGROUND_SIMPS = 4;
	public final static int BOOL_ENABLE_POWER_SAVER = 5;
	public final static int BOOL_ENABLE_BOOTUP_LAUNCH = 6;			
	public final static int BOOL_MAX_DEFINE = 7;
	private final String [] SETTING_BOOL_KEY_STR = {
		"BOOL_USE_AUDIO",
		"BOOL_ENABLE_TIME_SIMPS",
		"BOOL_ENABLE_GEO_SIMPS",
		"BOOL_USE_RTSP_WAIT_AUTH",
		"BOOL_ENABLE_BACKGROUND_SIMPS",
		"BOOL_ENABLE_POWER_SAVER",
		"BOOL_ENABLE_BOOTUP_LAUNCH"
	};
	private final boolean [] SETTING_INITIAL_BOOL = {
			false,	//BOOL_USE_AUDIO
			true,	//BOOL_ENABLE_TIME_SIMPS
			true,	//BOOL_ENABLE_GEO_SIMPS
			false,	//BOOL_USE_RTSP_WAIT_AUTH
			false,	//BOOL_ENABLE_BACKGROUND_SIMPS
			false,	//BOOL_ENABLE_POWER_SAVER
			false,	//BOOL_ENABLE_BOOTUP_LAUNCH
	};	
	/**
	 * String setting indexes, matched by position to the two string arrays below.
	 */
	public final static int STRING_USERNAME = 0;
	public final static int STRING_PASSWORD = 1;        	          
	public final static int STRING_CONNECT_ADDRESS = 2;                       
	public final static int STRING_CONNECT_TITLE = 3;                       
	public final static int STRING_CONNECT_USERNAME = 4;              
	public final static int STRING_CONNECT_PASSWORD = 5;   
	public final static int STRING_WEB_USERNAME = 6;              
	public final static int STRING_WEB_PASSWORD = 7;   
	public final static int STRING_MAX_DEFINE = 8;
	private final String [] SETTING_STRING_KEY_STR = {
		"STRING_USERNAME",
		"STRING_PASSWORD",
		"STRING_CONNECT_ADDRESS",
		"STRING_CONNECT_TITLE",
		"STRING_CONNECT_USERNAME",
		"STRING_CONNECT_PASSWORD",
		"STRING_WEB_USERNAME",
		"STRING_WEB_PASSWORD"
	};
	/**
	 * An empty string set for STRING_WEB_USERNAME or STRING_WEB_PASSWORD is replaced with the
	 * entry from this table.
	 */
	private final String [] SETTING_INITIAL_STRING = {
			"",	//STRING_USERNAME
			"",	//STRING_PASSWORD
			"",	//STRING_CONNECT_ADDRESS
			"live.sdp",	//STRING_CONNECT_TITLE
			"",	//STRING_CONNECT_USERNAME
			"",	//STRING_CONNECT_PASSWORD
			"root",	//STRING_WEB_USERNAME
			"admin",	//STRING_WEB_PASSWORD
	};
	/**
	 * The current selection for each group. Each starts at 0, so a read before any setSettingKey*
	 * call uses the first key of that group.
	 */
	private int mSettingValueKey, mSettingBoolKey, mSettingStringKey;
	private SharedPreferences mSharedPreferences = null;
	/**
	 * Filled by open(); put calls collect here until write() commits them.
	 */
	private SharedPreferences.Editor mEditor;
	private Context mContext;
	public SettingData() {
	}
	public void setContext(Context context) {
		mContext = context;
	}
	/**
	 * Returns false, and leaves the preferences untouched, when setContext() was not called with a
	 * non-null context.
	 */
	public boolean open() {
		boolean result = true;
		
		if (mContext == null)
			result = false;
		else {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		    mEditor = mSharedPreferences.edit();
		}
		
		return result;
	}
	/**
	 * Drops only the preference reference. Later reads fall back to initial values and set calls
	 * become no-ops, but the editor is kept, so write() can still commit changes staged earlier.
	 */
	public void close() {
		if (mSharedPreferences != null)
			mSharedPreferences = null;
	}
	/**
	 * Commits synchronously and returns commit()'s result. Returns false if open() never
	 * succeeded.
	 */
	public boolean write() {
		boolean result = false;
		
		if (mEditor != null)
			result = mEditor.commit();
		
		return result;
	}
	/**
	 * An index outside 0..VALUE_MAX_DEFINE-1 is ignored and the previous selection stays.
	 */
	public void setSettingKeyValue(int requestKey) {
		if ((requestKey >= 0) && (requestKey < VALUE_MAX_DEFINE))
			mSettingValueKey = requestKey;
	}
	/**
	 * Returns null for an index outside the key-name array.
	 */
	private String valueKeyStringFromKey(int requestKey) {
		String keyStr = null; 
        int len = SETTING_VALUE_KEY_STR.length;       
        if ((requestKey >= 0) && (requestKey < len))
        	keyStr = SETTING_VALUE_KEY_STR[requestKey];
		return keyStr;
	}
	/**
	 * The index also reads SETTING_INITIAL_VALUE and SETTING_RANGE_VALUE directly, so it must be
	 * in range; setSettingKeyValue ensures this for the public path. Example: a stored
	 * VALUE_NETWORK_MAX_CLIENT of 200 is above the 128 maximum, so 2 is returned.
	 */
	private int valueFromKey(int requestKey) {
		int ret;

		if (mSharedPreferences == null) {
			ret = SETTING_INITIAL_VALUE[requestKey];
		}
		else {
			String keyStr = valueKeyStringFromKey(requestKey);
			
			if (keyStr == null)
				ret = SETTING_INITIAL_VALUE[requestKey];
			else {
				ret = mSharedPreferences.getInt(keyStr, SETTING_INITIAL_VALUE[requestKey]);
				if ((ret < SETTING_RANGE_VALUE[requestKey][RANGE_MIN]) ||
					(ret > SETTING_RANGE_VALUE[requestKey][RANGE_MAX])
				)
					ret = SETTING_INITIAL_VALUE[requestKey];
			}
		}
		return ret;
	}
	public int valueData() {
		return valueFromKey(mSettingValueKey);
	}
	/**
	 * A value outside the inclusive range is silently not staged.
	 */
	private void setValueByKey(int requestKey, int setValue) {
		if (mSharedPreferences != null) {
			String keyStr = valueKeyStringFromKey(requestKey);
			if (keyStr != null) {
				if ((setValue >= SETTING_RANGE_VALUE[requestKey][RANGE_MIN]) &&
					(setValue <= SETTING_RANGE_VALUE[requestKey][RANGE_MAX])
				)
					mEditor.putInt(keyStr, setValue);
			}
		}
	}
	/**
	 * The web port and the wait port must differ. With a stored wait port of 8554, setting the web
	 * port to 8554 is dropped, while 8081 is staged. Other keys are passed on to the range check
	 * only.
	 */
	public void setValueData(int value) {
		boolean setEnable = true;
		
		switch (mSettingValueKey) {
			case VALUE_NETWORK_WEB_PORT:
				setEnable = isNotConflictPortNumber(VALUE_NETWORK_WAIT_PORT, value);
				break;
			case VALUE_NETWORK_WAIT_PORT:
				setEnable = isNotConflictPortNumber(VALUE_NETWORK_WEB_PORT, value);
				break;
		}
		if (setEnable)
			setValueByKey(mSettingValueKey, value);
	}
	// Returns true when the port differs from the other stored port, i.e. it may be set.
	private boolean isNotConflictPortNumber(int requestKey, int setPort) {
		// Read through valueFromKey, so an out-of-range stored port is compared as its initial
		// value.
		int anotherPort = valueFromKey(requestKey);
		
		return anotherPort != setPort;
	}
	/**
	 * An index outside 0..BOOL_MAX_DEFINE-1 is ignored.
	 */
	public void setSettingKeyBool(int requestKey) {
		if ((requestKey >= 0) && (requestKey < BOOL_MAX_DEFINE))
			mSettingBoolKey = requestKey; 
	}
	private String boolKeyStringFromKey(int requestKey) {
		String keyStr = null; 
        int len = SETTING_BOOL_KEY_STR.length;
        if ((requestKey >= 0) && (requestKey < len))
        	keyStr = SETTING_BOOL_KEY_STR[requestKey];
		return keyStr;
	}
	/**
	 * Returns the stored boolean, or the initial value when preferences are not open or nothing is
	 * stored.
	 */
	private boolean boolFromKey(int requestKey) {
		boolean ret;
		
		if (mSharedPreferences == null) {
			ret = SETTING_INITIAL_BOOL[requestKey];
		}
		else {
			String keyStr = boolKeyStringFromKey(requestKey);
			if (keyStr == null) 
				ret = SETTING_INITIAL_BOOL[requestKey];
			else
				ret = mSharedPreferences.getBoolean(keyStr, SETTING_INITIAL_BOOL[requestKey]);
		}
		
		return ret;
	}
	public boolean boolData() {
		return boolFromKey(mSettingBoolKey);
	}
	/**
	 * Nothing is staged when preferences are not open.
	 */
	private void setBoolByKey(int requestKey, boolean setBool) {
		if (mSharedPreferences != null) {
			String keyStr = boolKeyStringFromKey(requestKey);
			if (keyStr != null)
				mEditor.putBoolean(keyStr, setBool);
		}
	}
	public void setBoolData(boolean value) {
		setBoolByKey(mSettingBoolKey, value);
	}
	/**
	 * An index outside 0..STRING_MAX_DEFINE-1 is ignored.
	 */
	public void setSettingKeyString(int requestKey) {
		if ((requestKey >= 0) && (requestKey < STRING_MAX_DEFINE))
			mSettingStringKey = requestKey;
	}
	private String stringKeyStringFromKey(int requestKey) {
		String keyStr = null;
		
        int len = SETTING_STRING_KEY_STR.length;
        if ((requestKey >= 0) && (requestKey < len))
        	keyStr = SETTING_STRING_KEY_STR[requestKey];
		return keyStr;
	}
	/**
	 * Returns the stored string, or the initial one when preferences are not open or the key is
	 * absent.
	 */
	private String stringFromKey(int requestKey) {
		String ret;
		
		if (mSharedPreferences == null) {
			ret = SETTING_INITIAL_STRING[requestKey];
		}
		else {
			String keyStr = stringKeyStringFromKey(requestKey);
			if (keyStr == null)
				ret = SETTING_INITIAL_STRING[requestKey];
			else
				ret = mSharedPreferences.getString(keyStr, SETTING_INITIAL_STRING[requestKey]);
		}
		
		return ret;
	}
	public String stringData() {
		return stringFromKey(mSettingStringKey);
	}
	private void setStringByKey(int requestKey, String setString) {
		if (mSharedPreferences != null) {
			String keyStr = stringKeyStringFromKey(requestKey);
			if (keyStr != null)
				mEditor.putString(keyStr, setString);
		}
	}
	/**
	 * Only the two web credentials fall back to their initial values when empty. Every other
	 * string, including an empty one, is staged exactly as given.
	 */
	public void setStringData(String value) {
		String data = value;

		switch (mSettingStringKey) {
			case STRING_WEB_USERNAME:
			case STRING_WEB_PASSWORD:
				if (value.length() <= 0)
					data = SETTING_INITIAL_STRING[mSettingStringKey];
				break;
		}
		setStringByKey(mSettingStringKey, data);
	}
}
