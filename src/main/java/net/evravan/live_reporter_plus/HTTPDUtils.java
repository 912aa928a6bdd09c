/*
 * Serves web pages and JSON endpoints for an embedded HTTP server by answering its fetch requests.
 * Paths listed in CGI_URI_STRINGS are handled in code, and every other path is read from the app's
 * assets under an "html" prefix. The owner sets the callbacks, credentials, port and Context, then
 * calls open(), which builds the server with digest authentication, registers this object as its
 * fetch callback and starts it; close() stops it. Status replies merge the running-state map from
 * the status callback with stored settings read through SettingData. Control endpoints turn the
 * posted JSON body into a map for the control callback and answer with a small JSON object whose
 * "success" member reports the outcome.
 */
package net.evravan.live_reporter_plus;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.nanohttpd.protocols.http.response.Authorization;

/**
 * Implements FetchBufferCallback so that the HTTPDCore created in open() can ask this object for
 * each response body by request path, text through fetchTextBuffer() and binary through
 * fetchBinaryBuffer().
 */
public class HTTPDUtils implements FetchBufferCallback {

    /**
     * Member names of the settings groups in the status reply, with the *_OBJECT_GROUP constants
     * naming the nested objects. Each member name equals a SettingDataEnum constant, so a page can
     * post the same names back to /save.json, but settingSave() reads them only at the top level
     * of the posted object, not inside the groups.
     */
    private static final String       VIDEO_KEY_VALUE_QUALITY = "video_encode_quality";
    private static final String       VIDEO_KEY_VALUE_RESOLUTION = "camera_resolution";
    private static final String       VIDEO_KEY_VALUE_FRAMERATE = "camera_framerate";
    private static final String       VIDEO_KEY_VALUE_KEY_FRAME = "video_key_frame";
    private static final String       VIDEO_KEY_OBJECT_GROUP = "video";

    private static final String       AUDIO_KEY_VALUE_QUALITY = "audio_encode_quality";
    private static final String       AUDIO_KEY_BOOL_USE_MICROPHONE = "use_microphone";
    private static final String       AUDIO_KEY_OBJECT_GROUP = "audio";

    private static final String       LAUNCHER_KEY_BOOL_BOOT_LAUNCHER_APP = "launcher_app";
    private static final String       LAUNCHER_KEY_OBJECT_GROUP = "launcher";

    private static final String       NETWORK_KEY_OBJECT_GROUP = "network";
    private static final String       NETWORK_KEY_VALUE_PUSH_PORT = "push_port";
    private static final String       NETWORK_KEY_VALUE_ONDEMAND_PORT = "ondemand_port";
    private static final String       NETWORK_KEY_BOOL_ONDEMAND_AUTH = "ondemand_auth";
    private static final String       NETWORK_KEY_STRING_ONDEMAND_USERNAME = "ondemand_username";
    private static final String       NETWORK_KEY_STRING_ONDEMAND_PASSWORD = "ondemand_password";
    private static final String       NETWORK_KEY_VALUE_PUSH_TRANSPORT = "push_transport";
    private static final String       NETWORK_KEY_STRING_PUSH_ADDRESS = "push_address";
    private static final String       NETWORK_KEY_STRING_PUSH_USERNAME = "push_username";
    private static final String       NETWORK_KEY_STRING_PUSH_PASSWORD = "push_password";
    private static final String       NETWORK_KEY_STRING_PUSH_APPLICATION = "push_title";
    private static final String       NETWORK_KEY_VALUE_PACKET_SIZE = "packetsize";

    private static final String       SUPERIMPOSE_KEY_OBJECT_GROUP = "simps";
    private static final String       SUPERIMPOSE_KEY_BOOL_GEO_DRAW = "gps_simps";
    private static final String       SUPERIMPOSE_KEY_VALUE_GEO_POS = "gps_pos";
    private static final String       SUPERIMPOSE_KEY_BOOL_TIME_DRAW = "time_simps";
    private static final String       SUPERIMPOSE_KEY_VALUE_TIME_POS = "time_pos";
    private static final String       SUPERIMPOSE_KEY_BOOL_BACKGROUND = "simps_background";

    /**
     * Keys of the running-status map returned by the status callback. checkStatusMap() requires
     * the top-level ones, and the "gps" entry must itself hold "latitude" and "longitude".
     */
    public static final String        MAIN_KEY_BOOL_LED_ENABLE = "led_enable";
    public static final String        MAIN_KEY_BOOL_LED_TORCH = "led_torch_status";
    public static final String        MAIN_KEY_VALUE_CAMERA_FACE = "cam_face_status";
    public static final String        MAIN_KEY_VALUE_FRAME_ORIENTATION = "frame_orientation";
    public static final String        MAIN_KEY_VALUE_ZOOM_STATUS = "zoom_status";
    public static final String        MAIN_KEY_MAP_GPS = "gps";
    public static final String        MAIN_KEY_DOUBLE_LATITUDE = "latitude";
    public static final String        MAIN_KEY_DOUBLE_LONGITUDE = "longitude";
    public static final String        MAIN_KEY_VALUE_BATTERY = "battery";
    public static final String        MAIN_KEY_VALUE_CLIENT = "connect_client";
    public static final String        MAIN_KEY_BOOL_PUSH_CONNECT = "push_connect";
    public static final String        MAIN_KEY_VALUE_CONNECT_STATUS = "connect_status";
    /**
     * Not part of the callback's map; statusJSON() adds it from the stored setting.
     */
    private static final String       MAIN_KEY_VALUE_MAX_CLIENT = "max_client";

    /**
     * CONTROL_STATUS is the member that carries true or false in every control reply. The other
     * names are the members read from posted control bodies and reused as keys in the map sent to
     * the control callback.
     */
    public static final String        CONTROL_STATUS = "success";
    public static final String        FRAME_ORIENTATION = "frame_orientation";
    public static final String        ZOOM_MODE = "zoom_mode";
    public static final String        ZOOM_STEP = "zoom_step";
    public static final String        ZOOM_STATUS = "zoom_status";

    public static final String        LED_TORCH_STATUS = "led_torch_status";
    public static final String        CAM_FACE = "cam_face";
    public static final String        PUSH_ADDRESS = "push_address";
    public static final String        PUSH_PORT = "push_port";
    public static final String        PUSH_TITLE = "push_title";

    /**
     * Values stored under HTTPD_RUNNING_CONTROL_TYPE in each map passed to HTTPDRunningControl or
     * HTTPDRunningControlStatusData, telling the control callback which action to run.
     */
    public static final int           HTTPD_RUNNING_CONTROL_LED_TORCH = 0;
    public static final int           HTTPD_RUNNING_CONTROL_SWITCH_CAMERA = 1;
    public static final int           HTTPD_RUNNING_CONTROL_ZOOM_CAMERA = 2;
    public static final int           HTTPD_RUNNING_CONTROL_ROTATE_CAMERA = 3;
    public static final int           HTTPD_RUNNING_CONTROL_PUSH_CONNECT = 4;
    public static final int           HTTPD_RUNNING_CONTROL_PUSH_DISCONNECT = 5;
    public static final int           HTTPD_RUNNING_CONTROL_REBOOT = 6;
    public static final String        HTTPD_RUNNING_CONTROL_TYPE = "CONTROL_TYPE";
    public static final int           RTSP_STATUS_NOT_YET_CONNECT = 0;
    public static final int           RTSP_STATUS_FAILED_CONNECT = 1;
    public static final int           RTSP_STATUS_UNAUTH_CONNECT = 2;
    public static final int           RTSP_STATUS_FAILED_SERVER = 3;
    public static final int           RTSP_STATUS_SUCCESS_CONNECT = 4;
    /**
     * Created by open() and cleared by close(). The settings and control handlers read the request
     * body from it through postJSONData(), so they depend on open() having run.
     */
    private HTTPDCore                 mHTTPDCore;
    /**
     * Supplies the running-state map for /status.json. Without it, every status request returns
     * the failure JSON.
     */
    private HTTPDRunningStatusDataCallback mStatusCallback;
    /**
     * Receives every control map. When it is null, each control handler returns failure after
     * parsing the body.
     */
    private HTTPDRunningControlCallback mControlCallback;
    /**
     * Digest credentials handed to the server. open() starts the server only when both this and
     * mPassword are non-null.
     */
    private String                    mUserName;
    private String                    mPassword;
    /**
     * Starts at INIT_BIND_PORT (8080) and must be changed before open() to take effect, because
     * the port is only read when the server is built.
     */
    private int                       mBindPort;
    /**
     * Needed by open() as its precondition, by every asset load and by the language string lookup.
     */
    private Context                   mContext;
    private final int                 INIT_BIND_PORT = 8080;
    /**
     * Top-level keys that must all be present in the status map. The CHECK_STATUS_KEY_* constants
     * are positions in this array, so reordering it means renumbering them. "led_enable" at
     * position 9 has no constant and falls to the presence-only check.
     */
    private final String              CHECK_STATUS_MAP_KEY[] = {"gps", "battery", "connect_client", "led_torch_status", "cam_face_status", "zoom_status", "push_connect", "connect_status", "frame_orientation", "led_enable"};
    private final int                 CHECK_STATUS_KEY_GPS = 0;
    private final int                 CHECK_STATUS_KEY_BATTERY = 1;
    private final int                 CHECK_STATUS_KEY_CLIENT = 2;
    private final int                 CHECK_STATUS_KEY_LED_TORCH = 3;
    private final int                 CHECK_STATUS_KEY_CAMERA_FACE = 4;
    private final int                 CHECK_STATUS_KEY_ZOOM_STATUS = 5;
    private final int                 CHECK_STATUS_KEY_PUSH_CONNECT = 6;
    private final int                 CHECK_STATUS_KEY_CONNECT_STATUS = 7;
    private final int                 CHECK_STATUS_KEY_FRAME_ORIENTATION = 8;
    /**
     * Paths answered in code instead of from assets. An entry's position is the CGI_JSON_* value
     * that commonGatewayInterface() switches on, so both lists must change together. A path must
     * match exactly, including its leading slash.
     */
    private static final String       CGI_URI_STRINGS[] =
            {
                    "/lang/language.json",
                    "/status.json",
                    "/led_update.json",
                    "/cam_face.json",
                    "/reboot.json",
                    "/push_connect.json",
                    "/push_disconnect.json",
                    "/save.json",
                    "/save_reboot.json",
                    "/frame_orientation.json",
                    "/zoom_control.json",
            };

    private final int                 CGI_JSON_LANGUAGE = 0;
    private final int                 CGI_JSON_STATUS = 1;
    private final int                 CGI_JSON_LED_UPDATE = 2;
    private final int                 CGI_JSON_CAM_FACE = 3;
    private final int                 CGI_JSON_REBOOT = 4;
    private final int                 CGI_JSON_PUSH_CONNECT = 5;
    private final int                 CGI_JSON_PUSH_DISCONNECT = 6;
    private final int                 CGI_JSON_SAVE = 7;
    private final int                 CGI_JSON_SAVE_REBOOT = 8;
    private final int                 CGI_JSON_FRAME_ORIENTATION = 9;
    private final int                 CGI_JSON_ZOOM_CONTROL = 10;
    /**
     * These serialise to {"success" : true} and {"success" : false}, the bodies returned by the
     * boolean control endpoints.
     */
    private final String              STATUS_SUCCESS_JSON = "{\"" + CONTROL_STATUS + "\" : true}";
    private final String              STATUS_FAILED_JSON = "{\"" + CONTROL_STATUS + "\" : false}";
    private final String              DEFAULT_ENCORDING = "UTF-8";
    /**
     * Used as the initial output capacity, the buffer size and the chunk size for asset reads.
     * Larger files are read over several chunks, not truncated.
     */
    private static final int          DEFAULT_READ_LENGTH = 131070;
    /**
     * Type tags in SettingDataEnum that choose the SettingData key setter and accessor: integer
     * values, booleans or strings.
     */
    private static final int          SETTING_DATA_VALUE = 0;
    private static final int          SETTING_DATA_BOOL = 1;
    private static final int          SETTING_DATA_STRING = 2;

    /**
     * Only the port is given a default; the Context, credentials and callbacks must be set before
     * open().
     */
    public HTTPDUtils()
    {
        super();
        mBindPort = INIT_BIND_PORT;
    }

    public void setStatusCallback(HTTPDRunningStatusDataCallback callback) {
        mStatusCallback = callback;
    }

    public void setControlCallback(HTTPDRunningControlCallback callback) {
        mControlCallback = callback;
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setBindPort(int port) {
        mBindPort = port;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when the Context is set, the server can be created on mBindPort, both
     * credentials are set and start() succeeds. Without credentials, the server object is still
     * created and given this callback but never started, so the call returns false and close()
     * only clears the reference.
     */
    public boolean open() {
        boolean ret = false;
        if (mContext != null) {
            try {
                mHTTPDCore = new HTTPDCore(mBindPort);
            } catch (IOException e) {
                e.printStackTrace();
                return ret;
            }
            if (mHTTPDCore != null ) {
                mHTTPDCore.setFetchBufferCallback(this);
                if (mUserName != null && mPassword != null) {
                    // The auth type and credentials are set before start() so that they are in
                    // place when the first request arrives.
                    mHTTPDCore.setAuthType(Authorization.AUTHORIZATION_DIGEST);
                    mHTTPDCore.setUserName(mUserName);
                    mHTTPDCore.setPassword(mPassword);
                    try {
                        mHTTPDCore.start();
                        ret = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Stops the server only if it is still running, and clears the field either way so that a
     * later open() builds a fresh one.
     */
    public void close() {
        if (mHTTPDCore != null) {
            if (mHTTPDCore.isAlive()) {
                mHTTPDCore.stop();
            }
            mHTTPDCore = null;
        }
    }

    // Constant names are the posted JSON keys and are resolved with valueOf().
    private enum SettingDataEnum {
        /**
         * Each constant pairs a SETTING_DATA_* type with the SettingData key it maps to.
         * settingSave() uses the type to pick the setter, and the status builders use settingKey()
         * for their reads. A new setting needs a constant whose name equals its posted JSON key.
         */
        camera_resolution(SETTING_DATA_VALUE, SettingData.VALUE_VIDEO_RESOLUTION),
        camera_framerate(SETTING_DATA_VALUE, SettingData.VALUE_VIDEO_FRAMERATE),
        video_encode_quality(SETTING_DATA_VALUE, SettingData.VALUE_VIDEO_ENCODE_QUALITY),
        video_key_frame(SETTING_DATA_VALUE, SettingData.VALUE_VIDEO_KEYFRAME),

        use_microphone(SETTING_DATA_BOOL, SettingData.BOOL_USE_AUDIO),
        audio_encode_quality(SETTING_DATA_VALUE, SettingData.VALUE_AUDIO_ENCODE_QUALITY),

        ondemand_port(SETTING_DATA_VALUE, SettingData.VALUE_NETWORK_WAIT_PORT),
        ondemand_auth(SETTING_DATA_BOOL, SettingData.BOOL_USE_RTSP_WAIT_AUTH),
        ondemand_username(SETTING_DATA_STRING, SettingData.STRING_USERNAME),
        ondemand_password(SETTING_DATA_STRING, SettingData.STRING_PASSWORD),

        push_username(SETTING_DATA_STRING, SettingData.STRING_CONNECT_USERNAME),
        push_password(SETTING_DATA_STRING, SettingData.STRING_CONNECT_PASSWORD),
        push_address(SETTING_DATA_STRING, SettingData.STRING_CONNECT_ADDRESS),
        push_port(SETTING_DATA_VALUE, SettingData.VALUE_NETWORK_CONNECTION_PORT),
        push_title(SETTING_DATA_STRING, SettingData.STRING_CONNECT_TITLE),
        push_transport(SETTING_DATA_VALUE, SettingData.VALUE_NETWORK_TRANSPORT),
        packetsize(SETTING_DATA_VALUE, SettingData.VALUE_NETWORK_PACKET_SIZE),

        time_simps(SETTING_DATA_BOOL, SettingData.BOOL_ENABLE_TIME_SIMPS),
        time_pos(SETTING_DATA_VALUE, SettingData.VALUE_SI_TIME_POS),
        gps_simps(SETTING_DATA_BOOL, SettingData.BOOL_ENABLE_GEO_SIMPS),
        gps_pos(SETTING_DATA_VALUE, SettingData.VALUE_SI_GEO_POS),
        simps_background(SETTING_DATA_BOOL, SettingData.BOOL_ENABLE_BACKGROUND_SIMPS),

        launcher_app(SETTING_DATA_BOOL, SettingData.BOOL_ENABLE_BOOTUP_LAUNCH);

        private int mDataType;
        private int mSettingKey;

        SettingDataEnum(int dataType, int settingKey) {
            mDataType = dataType;
            mSettingKey = settingKey;
        }

        public int dataType() {
            return mDataType;
        }

        public int settingKey() {
            return mSettingKey;
        }
    }

    /**
     * Reads the four video settings from an already opened SettingData and nests them under
     * "video" in jsonObject. Each value is fetched by first passing the key to the setter that
     * matches its type, then calling the matching accessor. The first JSON error returns false,
     * leaving jsonObject without the group.
     */
    private boolean setVideoParameters(JSONObject jsonObject, SettingData settingData) {
        boolean ret = false;

        JSONObject jsonObjectGroup = new JSONObject();
        if (jsonObjectGroup != null) {
            settingData.setSettingKeyValue(SettingDataEnum.camera_resolution.settingKey());
            try {
                jsonObjectGroup.put(VIDEO_KEY_VALUE_RESOLUTION, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.camera_framerate.settingKey());
            try {
                jsonObjectGroup.put(VIDEO_KEY_VALUE_FRAMERATE, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.video_encode_quality.settingKey());
            try {
                jsonObjectGroup.put(VIDEO_KEY_VALUE_QUALITY, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.video_key_frame.settingKey());
            try {
                jsonObjectGroup.put(VIDEO_KEY_VALUE_KEY_FRAME, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        try {
            jsonObject.put(VIDEO_KEY_OBJECT_GROUP, jsonObjectGroup);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Follows the same select-then-read pattern for audio: the microphone flag is read as a
     * boolean and the quality as an integer value. The key setter used here must match the type
     * recorded in SettingDataEnum.
     */
    private boolean setAudioParameters(JSONObject jsonObject, SettingData settingData) {
        boolean ret = false;

        JSONObject jsonObjectGroup = new JSONObject();
        if (jsonObjectGroup != null) {
            settingData.setSettingKeyBool(SettingDataEnum.use_microphone.settingKey());
            try {
                jsonObjectGroup.put(AUDIO_KEY_BOOL_USE_MICROPHONE, settingData.boolData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.audio_encode_quality.settingKey());
            try {
                jsonObjectGroup.put(AUDIO_KEY_VALUE_QUALITY, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        try {
            jsonObject.put(AUDIO_KEY_OBJECT_GROUP, jsonObjectGroup);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Copies the on-demand and push connection settings into a "network" group, mixing integer,
     * boolean and string reads. A JSON error on any one of them drops the whole group, and
     * statusJSON() then fails the request.
     */
    private boolean setNetworkParameters(JSONObject jsonObject, SettingData settingData) {
        boolean ret = false;

        JSONObject jsonObjectGroup = new JSONObject();
        if (jsonObjectGroup != null) {
            settingData.setSettingKeyValue(SettingDataEnum.ondemand_port.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_VALUE_ONDEMAND_PORT, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyBool(SettingDataEnum.ondemand_auth.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_BOOL_ONDEMAND_AUTH, settingData.boolData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }

            settingData.setSettingKeyString(SettingDataEnum.ondemand_username.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_STRING_ONDEMAND_USERNAME, settingData.stringData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyString(SettingDataEnum.ondemand_password.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_STRING_ONDEMAND_PASSWORD, settingData.stringData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }

            settingData.setSettingKeyString(SettingDataEnum.push_username.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_STRING_PUSH_USERNAME, settingData.stringData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyString(SettingDataEnum.push_password.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_STRING_PUSH_PASSWORD, settingData.stringData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyString(SettingDataEnum.push_address.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_STRING_PUSH_ADDRESS, settingData.stringData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.push_port.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_VALUE_PUSH_PORT, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyString(SettingDataEnum.push_title.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_STRING_PUSH_APPLICATION, settingData.stringData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.push_transport.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_VALUE_PUSH_TRANSPORT, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.packetsize.settingKey());
            try {
                jsonObjectGroup.put(NETWORK_KEY_VALUE_PACKET_SIZE, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        try {
            jsonObject.put(NETWORK_KEY_OBJECT_GROUP, jsonObjectGroup);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds the "simps" group from the time and geo overlay flags and positions plus the
     * background flag, in the same select-then-read order.
     */
    private boolean setSuperimposeParameters(JSONObject jsonObject, SettingData settingData) {
        boolean ret = false;
        JSONObject jsonObjectGroup = new JSONObject();
        if (jsonObjectGroup != null) {
            settingData.setSettingKeyBool(SettingDataEnum.time_simps.settingKey());
            try {
                jsonObjectGroup.put(SUPERIMPOSE_KEY_BOOL_TIME_DRAW, settingData.boolData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.time_pos.settingKey());
            try {
                jsonObjectGroup.put(SUPERIMPOSE_KEY_VALUE_TIME_POS, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyBool(SettingDataEnum.gps_simps.settingKey());
            try {
                jsonObjectGroup.put(SUPERIMPOSE_KEY_BOOL_GEO_DRAW, settingData.boolData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyValue(SettingDataEnum.gps_pos.settingKey());
            try {
                jsonObjectGroup.put(SUPERIMPOSE_KEY_VALUE_GEO_POS, settingData.valueData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
            settingData.setSettingKeyBool(SettingDataEnum.simps_background.settingKey());
            try {
                jsonObjectGroup.put(SUPERIMPOSE_KEY_BOOL_BACKGROUND, settingData.boolData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        try {
            jsonObject.put(SUPERIMPOSE_KEY_OBJECT_GROUP, jsonObjectGroup);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Adds a "launcher" group holding the single boot-launch flag.
     */
    private boolean setLauncherParameters(JSONObject jsonObject, SettingData settingData) {
        boolean ret = false;
        JSONObject jsonObjectGroup = new JSONObject();
        if (jsonObjectGroup != null) {
            settingData.setSettingKeyBool(SettingDataEnum.launcher_app.settingKey());
            try {
                jsonObjectGroup.put(LAUNCHER_KEY_BOOL_BOOT_LAUNCHER_APP, settingData.boolData());
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        try {
            jsonObject.put(LAUNCHER_KEY_OBJECT_GROUP, jsonObjectGroup);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Accepts the map only when every key in CHECK_STATUS_MAP_KEY has a non-null value and the gps
     * entry holds non-null latitude and longitude. The loop breaks at the first failure, so
     * reaching the array length means every check passed. For example, a map lacking "battery"
     * stops at index 1, and since 1 < 10 the result is false.
     */
    private boolean checkStatusMap(Map<String, Object> hashMap) {
        boolean ret = false;
        if (hashMap == null) return ret;

        int index;
        for (index = 0; index < CHECK_STATUS_MAP_KEY.length; ++index) {
            if (hashMap.get(CHECK_STATUS_MAP_KEY[index]) == null) break;
            boolean bv = false;
            switch (index) {
                case CHECK_STATUS_KEY_GPS:
                    // The gps value is cast to HashMap, so the status callback must supply it as a
                    // HashMap or a subclass; another Map type throws ClassCastException here.
                    HashMap<String, Object> gpsMap = (HashMap<String, Object>) hashMap.get(CHECK_STATUS_MAP_KEY[index]);
                    if (gpsMap.get(MAIN_KEY_DOUBLE_LATITUDE) != null && gpsMap.get(MAIN_KEY_DOUBLE_LONGITUDE) != null) {
                        bv = true;
                    }
                    break;
                // Every other key, including "led_enable", only needs to be present with a
                // non-null value.
                default:
                    bv = true;
                    break;
            }
            if (!bv) break;
        }

        if (index >= CHECK_STATUS_MAP_KEY.length) {
            ret = true;
        }

        return ret;
    }

    /**
     * Builds the /status.json body. The validated running-state map becomes the top-level object,
     * then max_client and the video, audio, network, simps and launcher groups from stored
     * settings are added. Any missing callback, invalid map, unopened SettingData or JSON error
     * yields the failure JSON instead of a partial reply.
     */
    private String statusJSON() {
        String ret = STATUS_FAILED_JSON;
        if (mStatusCallback == null) return ret;

        // The callback is asked for a fresh map on every status request, so the reply reflects the
        // state at that moment.
        Map<String, Object> hashMap = mStatusCallback.HTTPDRunningStatusDataCallback();
        if (!checkStatusMap(hashMap)) return ret;

        // JSONObject(Map) copies the entries and wraps a nested map, so the gps entry becomes a
        // nested JSON object in the reply.
        JSONObject jsonObject = new JSONObject(hashMap);
        if (jsonObject == null) return ret;

        SettingData setData = new SettingData();
        setData.setContext(mContext);
        // SettingData must be opened before any key is selected or read.
        if (!setData.open()) return ret;

        // Setting key of the maximum client count
        setData.setSettingKeyValue(SettingData.VALUE_NETWORK_MAX_CLIENT);
        try {
            jsonObject.put(MAIN_KEY_VALUE_MAX_CLIENT, setData.valueData());
        } catch (JSONException e) {
            e.printStackTrace();
            return ret;
        }

        // Each helper adds one distinct top-level member, so the order only affects which group is
        // checked first. The first helper that fails ends the request.
        if (!setVideoParameters(jsonObject, setData)) return ret;
        if (!setAudioParameters(jsonObject, setData)) return ret;
        if (!setNetworkParameters(jsonObject, setData)) return ret;
        if (!setSuperimposeParameters(jsonObject, setData)) return ret;
        if (!setLauncherParameters(jsonObject, setData)) return ret;

        // Closed only after every read, because all five helpers share this one opened instance.
        setData.close();

        ret = jsonObject.toString();

        return ret;
    }

    /**
     * Finds the request path in CGI_URI_STRINGS and runs its handler. An unknown path leaves index
     * at the array length (11), no case matches, and null is returned, which tells
     * fetchTextBuffer() to serve a file instead. Every matched path returns a JSON string.
     */
    private String commonGatewayInterface(String uri) {
        int index;
        String ret = null;

        for (index = 0; index < CGI_URI_STRINGS.length; ++index) {
            if (uri.equals(CGI_URI_STRINGS[index])) break;
        }

        switch (index) {
            case CGI_JSON_LANGUAGE:
                // The page learns its language from a string resource, so the reply follows the
                // device locale through Android's resource selection.
                ret = "{\"" + "LOCALIZED_TYPE" + "\": \"" + mContext.getString(R.string.html_language) + "\"}";
                break;
            case CGI_JSON_STATUS:
                // Unlike the control paths, this reply is the full state object on success, not a
                // bare flag.
                ret = statusJSON();
                break;
            case CGI_JSON_LED_UPDATE:
                if (!ledControl())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            case CGI_JSON_CAM_FACE:
                if (!switchCameraFace())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            case CGI_JSON_REBOOT:
                if (!rebootControl())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            case CGI_JSON_PUSH_CONNECT:
                if (!serverConnectControl())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            case CGI_JSON_PUSH_DISCONNECT:
                if (!serverDisconnectControl())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            case CGI_JSON_SAVE:
                if (!settingSave())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            // Reboot is requested only after the save has succeeded, so a failed save never
            // triggers a reboot and the reply reports the first step that failed.
            case CGI_JSON_SAVE_REBOOT:
                if (!settingSave()) {
                    ret = STATUS_FAILED_JSON;
                } else {
                    if (!rebootControl())
                        ret = STATUS_FAILED_JSON;
                    else
                        ret = STATUS_SUCCESS_JSON;
                }
                break;
            case CGI_JSON_FRAME_ORIENTATION:
                if (!cameraRotateControl())
                    ret = STATUS_FAILED_JSON;
                else
                    ret = STATUS_SUCCESS_JSON;
                break;
            // Zoom is the only control whose reply carries data from the callback rather than a
            // bare success flag.
            case CGI_JSON_ZOOM_CONTROL:
                ret = cameraZoomControl();
                break;
        }

        return ret;
    }

    /**
     * Text requests go through the JSON endpoints first. Any other path is loaded from assets with
     * "html" prefixed, so "/index.html" becomes the asset "html/index.html". A missing asset
     * raises IOException, which is printed and turned into null for the server.
     */
    @Override
    public String fetchTextBuffer(String name) {
        String ret = commonGatewayInterface(name);
        if (ret != null) return ret;

        String assetName = "html" + name;
        try {
            ret = loadTextAsset(assetName, mContext);
        } catch (IOException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Binary requests skip the JSON endpoints and always come from assets with the same "html"
     * prefix, so "/img/logo.png" is read from "html/img/logo.png".
     */
    @Override
    public byte[] fetchBinaryBuffer(String name) {
        byte[] ret;
        String assetName = "html" + name;
        try {
            ret = loadBinaryAsset(assetName, mContext);
        } catch (IOException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Opens the named asset and reads it whole into memory with the default block size.
     */
    private final byte[] loadBinaryAsset(String fileName, Context context) throws IOException {
        AssetManager am = mContext.getAssets();
        return readStream(am.open(fileName), DEFAULT_READ_LENGTH);
    }

    /**
     * Reads the whole asset, then decodes it as UTF-8.
     */
    private final String loadTextAsset(String fileName, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        return loadText(manager.open(fileName), DEFAULT_ENCORDING);
    }

    /**
     * Copies the stream into a byte array in chunks of at most blockSize bytes until read()
     * returns -1 at end of stream. For a 300000-byte asset and the 131070 default, reads of up to
     * 131070 bytes accumulate until the total reaches 300000. Closing errors are ignored because
     * the bytes have already been copied.
     */
    private static final byte[] readStream(InputStream in, int blockSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(blockSize);
        byte[] b = new byte[blockSize];
        BufferedInputStream bis = new BufferedInputStream(in, blockSize);
        for (int r; (r = bis.read(b, 0, blockSize)) > 0; ) {
            out.write(b, 0, r);
        }
        byte[] retBytes = out.toByteArray();
        try {
            out.reset();
            bis.close();
        } catch (Exception e) {}
        return retBytes;
    }

    /**
     * Reads the full stream before decoding, so multi-byte characters that a chunk boundary would
     * split still decode correctly.
     */
    private static final String loadText(InputStream in, String enc) throws IOException, UnsupportedEncodingException {
        byte[] b = readStream(in, DEFAULT_READ_LENGTH);
        return new String(b, enc);
    }

    /**
     * Rejects a settings body that turns on-demand authentication on without usable credentials. A
     * body without ondemand_auth, or with it false, passes. With true, both ondemand_username and
     * ondemand_password must be present and non-empty. For
     * {"ondemand_auth":true,"ondemand_username":"a"}, the password lookup throws, the loop breaks
     * at index 1, and since 1 < 2 the result is false.
     */
    private boolean checkWaitAuthSettings(JSONObject jsonObject) {
        boolean ret = true;

        Boolean flag;
        try {
            flag = (Boolean) jsonObject.get(NETWORK_KEY_BOOL_ONDEMAND_AUTH);
            if (flag == null) return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing ondemand_auth makes get() throw, so the check passes and the body is saved
            // without credential checks.
            return ret;
        }
        if (flag) {
            String credentials[] = new String[2];

            int index;
            for (index = 0; index < credentials.length; ++index) {
                credentials[index] = null;
                boolean bv = false;
                switch (index) {
                    case 0:
                        try {
                            credentials[index] = (String) jsonObject.get(NETWORK_KEY_STRING_ONDEMAND_USERNAME);
                            bv = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            credentials[index] = (String) jsonObject.get(NETWORK_KEY_STRING_ONDEMAND_PASSWORD);
                            bv = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // A failed lookup, a null or an empty value stops the loop early, leaving index
                // below 2.
                if (!bv || credentials[index] == null || credentials[index].length() <= 0) break;
            }
            ret = index >= credentials.length;
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Applies a posted settings body to SettingData. The body must parse, pass
     * checkWaitAuthSettings() and find SettingData openable. Each top-level key whose name is a
     * SettingDataEnum constant is stored with the setter for its recorded type. Other keys are
     * ignored, so posting the nested status groups back stores nothing from inside them.
     */
    private boolean settingSave() {
        boolean ret;
        if (mHTTPDCore == null) return false;
        String jsonData = mHTTPDCore.postJSONData();
        if (jsonData == null) return false;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (!checkWaitAuthSettings(jsonObject)) return false;

        SettingData settingData = new SettingData();
        settingData.setContext(mContext);
        if (!settingData.open()) return false;

        Iterator<String> iterator = jsonObject.keys();
        // ret starts true and becomes false at the first value whose JSON type does not match,
        // which also ends the loop; write() still runs for the values set before it.
        for (ret = true; iterator.hasNext(); ) {
            String key = iterator.next();
            SettingDataEnum setEnum;
            try {
                // Unknown names, including group names such as "video", make valueOf() throw and
                // are skipped.
                setEnum = SettingDataEnum.valueOf(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (setEnum == null) continue;
            boolean status = false;
            int dataType = setEnum.dataType();
            switch (dataType) {
                case SETTING_DATA_BOOL:
                    settingData.setSettingKeyBool(setEnum.settingKey());
                    try {
                        // The cast requires an unquoted JSON true or false; the string "true"
                        // fails the save.
                        settingData.setBoolData((Boolean)jsonObject.get(key));
                        status = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    break;
                case SETTING_DATA_STRING:
                    settingData.setSettingKeyString(setEnum.settingKey());
                    try {
                        settingData.setStringData((String)jsonObject.get(key));
                        status = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    break;
                case SETTING_DATA_VALUE:
                    settingData.setSettingKeyValue(setEnum.settingKey());
                    try {
                        // org.json yields Integer for whole numbers in int range, so 8080 passes,
                        // while 8080.5 or a quoted "8080" throws ClassCastException and fails the
                        // save.
                        settingData.setValueData((Integer) jsonObject.get(key));
                        status = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

            if (!status) {
                ret = false;
                break;
            }
        }

        // Settings are kept only through write(). A false return fails the request even when every
        // value was accepted.
        if (!settingData.write()) return false;

        settingData.close();

        return ret;
    }

    /**
     * Sends a reboot request with no parameters. The result is whatever the control callback
     * reports, and no posted body is read.
     */
    private boolean rebootControl() {
        Map<String, Object> ctrlMap;
        boolean ret = false;

        if (mControlCallback == null) return ret;
        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_REBOOT);
        if (mControlCallback.HTTPDRunningControl(ctrlMap)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Reads the posted led_torch_status flag and forwards it with the LED control type. A missing
     * body, unparsable JSON or missing key returns false before the callback is reached.
     */
    private boolean ledControl() {
        Map<String, Object> ctrlMap;
        boolean ret = false;

        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_LED_TORCH);

        String jsonStr = mHTTPDCore.postJSONData();

        JSONObject jsonObject;
        if (jsonStr != null) {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        Boolean flag;
        try {
            flag = (Boolean) jsonObject.get(LED_TORCH_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
            return ret;
        }

        ctrlMap.put(LED_TORCH_STATUS, flag);

        if (mControlCallback == null) return ret;
        if (mControlCallback.HTTPDRunningControl(ctrlMap)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Forwards the posted integer cam_face with the camera-switch type. What each value selects is
     * left to the control callback.
     */
    private boolean switchCameraFace() {
        Map<String, Object> ctrlMap;
        boolean ret = false;

        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_SWITCH_CAMERA);

        String jsonStr = mHTTPDCore.postJSONData();

        JSONObject jsonObject;
        if (jsonStr != null) {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        Integer i;
        try {
            i = (Integer) jsonObject.get(CAM_FACE);
        } catch (JSONException e) {
            e.printStackTrace();
            return ret;
        }

        ctrlMap.put(CAM_FACE, i);

        if (mControlCallback == null) return ret;
        if (mControlCallback.HTTPDRunningControl(ctrlMap)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Forwards zoom_mode and zoom_step to HTTPDRunningControlStatusData, which returns a map
     * instead of a flag, and serialises that map with "success": true added. If the callback
     * returns {zoom_status=3}, the reply holds "zoom_status":3 and "success":true. Any missing
     * input or null map yields the failure JSON.
     */
    private String cameraZoomControl() {
        Map<String, Object> ctrlMap;
        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_ZOOM_CAMERA);

        String jsonStr = mHTTPDCore.postJSONData();
        if (jsonStr == null) return STATUS_FAILED_JSON;

        JSONObject jsonObject;
        Integer zoomMode;
        try {
            jsonObject = new JSONObject(jsonStr);
            zoomMode = (Integer) jsonObject.get(ZOOM_MODE);
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_FAILED_JSON;
        }
        Integer zoomStep;
        try {
            zoomStep = (Integer) jsonObject.get(ZOOM_STEP);
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_FAILED_JSON;
        }
        ctrlMap.put(ZOOM_MODE, zoomMode);
        ctrlMap.put(ZOOM_STEP, zoomStep);

        String responceString;

        if (mControlCallback == null){
            return STATUS_FAILED_JSON;
        } else {
            Map<String, Object> zoomMap = mControlCallback.HTTPDRunningControlStatusData(ctrlMap);
            if(zoomMap == null){
                return STATUS_FAILED_JSON;
            } else {
                JSONObject zoomJsonObject = new JSONObject(zoomMap);
                if(zoomJsonObject == null) {
                    return STATUS_FAILED_JSON;
                } else {
                    try {
                        zoomJsonObject.put(CONTROL_STATUS, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return STATUS_FAILED_JSON;
                    }
                    responceString = zoomJsonObject.toString();
                }
            }
        }
        return responceString;
    }

    /**
     * Forwards the posted integer frame_orientation with the rotate type. The reply is the
     * callback's boolean turned into the success or failure JSON.
     */
    private boolean cameraRotateControl() {
        Map<String, Object> ctrlMap;
        boolean ret = false;

        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_ROTATE_CAMERA);

        String jsonStr = mHTTPDCore.postJSONData();

        JSONObject jsonObject;
        if (jsonStr != null) {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return ret;
        }

        Integer i;
        try {
            i = (Integer) jsonObject.get(FRAME_ORIENTATION);
        } catch (JSONException e) {
            e.printStackTrace();
            return ret;
        }

        ctrlMap.put(FRAME_ORIENTATION, i);

        if (mControlCallback == null) return ret;
        if (mControlCallback.HTTPDRunningControl(ctrlMap)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Needs push_address, push_port and push_title in the body. All three go into the control map
     * with the push-connect type, and a missing one returns false before the callback is called.
     */
    private boolean serverConnectControl() {
        Map<String, Object> ctrlMap;
        boolean ret = false;

        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_PUSH_CONNECT);

        String jsonStr = mHTTPDCore.postJSONData();
        if (jsonStr == null) return ret;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return ret;
        }

        String s;
        Integer i;
        try {
            s = (String) jsonObject.get(PUSH_ADDRESS);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            i = (Integer) jsonObject.get(PUSH_PORT);
            // Masks the port to its low 16 bits so that it lies in 0 to 65535: 70000 (0x11170)
            // becomes 4464 (0x1170), and -1 becomes 65535.
            i = i & 0x0000ffff;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        String application;
        try {
            application = (String) jsonObject.get(PUSH_TITLE);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        ctrlMap.put(PUSH_ADDRESS, s);
        ctrlMap.put(PUSH_PORT, i);
        ctrlMap.put(PUSH_TITLE, application);

        if (mControlCallback == null) return false;
        ret = mControlCallback.HTTPDRunningControl(ctrlMap);

        return ret;
    }

    /**
     * Needs no request body; it only sends the disconnect type to the control callback and reports
     * its answer.
     */
    private boolean serverDisconnectControl() {
        Map<String, Object> ctrlMap;
        boolean ret = false;

        ctrlMap = new HashMap<String, Object>();
        ctrlMap.put(HTTPD_RUNNING_CONTROL_TYPE, HTTPD_RUNNING_CONTROL_PUSH_DISCONNECT);

        if (mControlCallback == null) return ret;
        if (mControlCallback.HTTPDRunningControl(ctrlMap)) {
            ret = true;
        }

        return ret;
    }
}
