/*
 * Shows the five settings tabs (video, audio, network, superimpose and launch control) in a
 * TabHost, fills their controls from a SettingData store, and writes the values back when a save
 * button is tapped. onCreate sets the layout and calls initTabs, which builds the tabs and runs
 * each tab's init method on one shared open SettingData; each init method finds its views, applies
 * the stored values and attaches listeners. Choice settings are stored as indices into per-control
 * resource-id arrays and are converted both ways with getIntArrayIndexByID. Switching tabs reloads
 * that tab from the store. The save-and-reboot buttons also lock the buttons for five seconds and
 * broadcast a local reboot request.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

/* ----------------------------------------------------------------------------
 * 設定画面Activity（タブ表示/設定値の読み書き/フォームチェック含む）
 */
public class SettingViewActivity extends Activity {

    // 設定制御要求受信インテントID
    public static final String SETTING_CONTROL_REQUEST = "SETTING_CONTROL_REQUEST";
    // 再起動要求パラメータ
    public static final int SETTING_CONTROL_REQUEST_REBOOT = 0;

    // このActivityのインスタンス
    private Activity                        mActivity;

    // setting view各タブ把握定数
    private final int VIDEO_SETTING_TAB               = 0;
    /**
     * VIDEO_SETTING_TAB starts at 0, and these values are the tab positions in the order initTabs
     * adds them; onTabChangedInActivity turns a matched title index straight into one of these
     * cases. The title, icon and layout arrays in initTabs and TAB_NAME must therefore keep this
     * same order, and MAX_SETTING_TAB equals the number of tabs.
     */
    private final int AUDIO_SETTING_TAB               = 1;
    private final int NETWORK_SETTING_TAB             = 2;
    private final int SUPERIMPOSE_SETTING_TAB         = 3;
    private final int LAUNCH_CTRL_SETTING_TAB         = 4;
    private final int MAX_SETTING_TAB                 = 5;

    //==========================================================================================
    // setting view初期化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initTabs runs, because every findViewById call in the init
        // methods looks inside it.
        setContentView(R.layout.activity_setting_view);

        // mActivity is the context that click handlers pass to Toast and DialogUtils. The
        // broadcast manager is fetched after initTabs, which works because it is read only inside
        // click handlers, and those cannot fire before onCreate returns.
        mActivity = this;

        // 設定画面初期化
        initTabs();

        // 再起動要求送信のためのブロードキャストマネージャ取得
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
    }

    //==========================================================================================
    // setting view破棄
    @Override
    protected void onDestroy() {
        // Nothing is released here, since every SettingData is opened and closed inside the method
        // that uses it.
        super.onDestroy();
    }

    //==========================================================================================
    // 設定画面のタブ初期化
    private void initTabs() {

        // 各タブのアイコンイメージ
        final int DRAW_ICON_RSC_IDX[] = {
                R.drawable.video_setting_icon,
                R.drawable.audio_setting_icon,
                R.drawable.network_setting_icon,
                R.drawable.superimpose_setting_icon,
                R.drawable.launch_control_setting_icon
        };

        // 各タブのタイトル
        final int TITLE_NAME_IDX[] = {
                R.string.video_setting_title,
                R.string.audio_setting_title,
                R.string.network_setting_title,
                R.string.superimpose_setting_title,
                R.string.launch_control_setting_title
        };

        // 各タブの内容レイアウト
        final int LAYOUT_RSC_IDX[] = {
                R.id.video_setting,
                R.id.audio_setting,
                R.id.network_setting,
                R.id.superimpose_setting,
                R.id.launch_control_setting
        };

        // 設定画面のタブホストを取得
        TabHost tabHost = (TabHost) findViewById(R.id.setting_tab_host);

        // タブ初期化
        tabHost.setup();

        // 各タブの生成
        for(int loop = 0; loop < TITLE_NAME_IDX.length; loop += 1) {
            // タブのテンプレートを取り込み
            TabHost.TabSpec tab_spec = tabHost.newTabSpec(getString(TITLE_NAME_IDX[loop]));

            // The tag passed to newTabSpec is the translated title string. That same string comes
            // back as tabId in onTabChanged, which is how onTabChangedInActivity finds the tab
            // again.
            if(tab_spec != null) {
                // タブにタイトルとアイコンを設定
                tab_spec.setIndicator(getString(TITLE_NAME_IDX[loop]), getResources().getDrawable(DRAW_ICON_RSC_IDX[loop]));

                // タブの内容に表示するレイアウトを設定
                tab_spec.setContent(LAYOUT_RSC_IDX[loop]);

                // タブを追加
                tabHost.addTab(tab_spec);
            }
        }

        // 初期選択タブ
        tabHost.setCurrentTab(0);

        // The listener is attached only after setCurrentTab(0), so the first selection does not
        // run the reload path; the init methods below fill the controls instead.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Delegating keeps the reload logic as an activity method so it can reach the view
                // fields and the tab constants.
                onTabChangedInActivity(tabId);
            }
        });

        // 設定データ取り込み
        SettingData set_data = new SettingData();
        if(set_data != null) {
            // setContext must be called before open(). This one instance is shared by all five
            // init methods, and each of them selects its own key before every read.
            set_data.setContext(getApplicationContext());

            // The five init methods run only when open() returns true, and close() comes after the
            // last one so that every read happens while the store is open.
            if(set_data.open()) {
                // 各所設定初期化
                initVideoSettingTab(set_data);
                initAudioSettingTab(set_data);
                initNetworkSettingTab(set_data);
                initSuperimposeSettingTab(set_data);
                initLaunchControlSettingTab(set_data);

                set_data.close();
            }
        }
    }

    //==========================================================================================
    // R.IDの配列インデックス取得（見つからない場合は0）
    private int getIntArrayIndexByID(int[] array, int id) {
        // loop is declared outside the for statement so that its final value is still available
        // after the search ends.
        int loop;
        // Returns the position of id in array, or 0 when it is absent. For example, with {A, B, C}
        // and id B the loop stops at 1 and 1 is returned. With id -1 (what RadioGroup reports when
        // no button is checked) the loop runs to 3 and 0 is returned, so the first option is
        // chosen. If an id appears twice, the first position wins.
        int result = 0;

        // The loop body is empty on purpose: the condition does the search and stops at the first
        // match or at the end of the array.
        for(loop = 0; (loop < array.length) && (array[loop] != id); loop += 1) {
            // ループ内処理なし
        }

        // Reaching array.length means no match was found, so the fallback index 0 is used. Because
        // of this, every result is a valid index into a non-empty array.
        if(loop < array.length) {
            result = loop;
        }
        else{
            result = 0;
        }

        return (result);
    }

    //==========================================================================================
    // タブ変更時処理
    private void onTabChangedInActivity(String tabId) {
        // タブ名定義
        final String TAB_NAME[] = {
                getString(R.string.video_setting_title),
                getString(R.string.audio_setting_title),
                getString(R.string.network_setting_title),
                getString(R.string.superimpose_setting_title),
                getString(R.string.launch_control_setting_title)
        };

        // loop ends as the index of the matched title, or as TAB_NAME.length when nothing matched.
        int loop;

        // 選択されたタブ名から対応するタブ番号を検索
        for(loop = 0;
            (loop < TAB_NAME.length) &&
                    ((TAB_NAME[loop].length() != tabId.length()) ||
                            (TAB_NAME[loop].compareToIgnoreCase(tabId) != 0));
            loop += 1) {
            // ループ内処理なし
        }

        // 範囲チェック
        if(loop < TAB_NAME.length) {
            // 各タブ別に動くデータの設定関数を呼び出し
            SettingData set_data = new SettingData();
            // A fresh SettingData is opened on each tab change. The tab being shown is reloaded
            // from storage, so edits made there earlier and not saved are replaced by the stored
            // values.
            if(set_data != null) {
                set_data.setContext(getApplicationContext());

                // If open() fails, the tab keeps whatever its controls currently show.
                if(set_data.open()) {

                    // The title index doubles as the tab constant, because TAB_NAME lists the
                    // titles in the same order as the tab constants.
                    switch(loop) {
                        case VIDEO_SETTING_TAB:
                            // ビデオ設定関数
                            setVideoSettingTab(set_data);
                            break;

                        case AUDIO_SETTING_TAB:
                            // オーディオ設定関数
                            setAudioSettingTab(set_data);
                            break;

                        case NETWORK_SETTING_TAB:
                            // ネットワーク設定関数
                            setNetworkSettingTab(set_data);
                            break;

                        case SUPERIMPOSE_SETTING_TAB:
                            // スーパーインポーズ設定関数
                            setSuperimposeSettingTab(set_data);
                            break;

                        case LAUNCH_CTRL_SETTING_TAB:
                            // 起動制御設定関数
                            setLaunchControlSettingTab(set_data);
                            break;

                        default:
                            // 原則ありえない
                            break;
                    }

                    // close() runs only on the path where open() succeeded.
                    set_data.close();
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // 映像関連処理
    //

    // 映像設定画面スクリーン要素
    private Button                          mVideoSaveSetting;
    /**
     * These views are null until initVideoSettingTab runs. setSettingViewButtonStatus also reads
     * the two video buttons.
     */
    private Button                          mVideoSaveReboot;
    private RadioGroup                      mVideoResolutionRGroup;
    private RadioGroup                      mVideoFramerateRGroup;
    private RadioGroup                      mVideoQualityRGroup;
    private RadioGroup                      mVideoKeyFrameRGroup;
    private RadioGroup                      mVideoInitialOrientationRGroup;
    private TextView                        mVideoBitrateTextView;

    // 映像画質定義と、ヒント表記用テキストのための解像度/品質二次配列
    private final String VIDEO_BITRATE_TABLE[][] = {
            {"32 kbps",
                    "64 kbps",
                     "128 kbps",
                     "512 kbps",
                     "768 kbps"},
            {"192 kbps",
                     "256 kbps",
                     "512 kbps",
                     "768 kbps",
                     "1 Mbps"},
            {"384 kbps",
                     "512 kbps",
                     "768 kbps",
                     "  1 Mbps",
                     "2 Mbps"},
    };

    // 映像解像度コントロールのリソースID配列
    private final int VIDEO_RESOLUTION_R_IDS[] = {
            R.id.video_320x240,
            R.id.video_640x480,
            R.id.video_1280x720
    };
    // 映像フレームレートコントロールのリソースID配列
    private final int VIDEO_FRAMERATE_R_IDS[] = {
            R.id.video_framerate_5,
            R.id.video_framerate_10,
            R.id.video_framerate_15,
            R.id.video_framerate_20,
            R.id.video_framerate_30
    };
    // 映像画質コントロールリソースID配列
    private final int VIDEO_QUALITY_R_IDS[] = {
            R.id.video_encode_lowest,
            R.id.video_encode_low,
            R.id.video_encode_middle,
            R.id.video_encode_high,
            R.id.video_encode_highest
    };
    // 映像キーフレーム間隔リソースID配列
    private final int VIDEO_KEYFRAME_R_IDS[] = {
            R.id.video_key_frame_1,
            R.id.video_key_frame_2,
            R.id.video_key_frame_5,
            R.id.video_key_frame_10,
            R.id.video_key_frame_20,
            R.id.video_key_frame_50
    };
    // 映像初期向きリソースID配列
    private final int VIDEO_INITIAL_ORIENTATION_R_IDS[] = {
            R.id.video_initial_orientation_000,
            R.id.video_initial_orientation_090,
            R.id.video_initial_orientation_180,
            R.id.video_initial_orientation_270
    };

    //==========================================================================================
    // 映像ビットレート表示更新
    private void updateOnVideoBitrateTextView(int resolution_rid, int quality_rid) {
        // 押された解像度と品質に応じた画質文言の作成
        int resolution_idx = getIntArrayIndexByID(VIDEO_RESOLUTION_R_IDS, resolution_rid);
        // Both indices come from getIntArrayIndexByID, so an unknown id counts as 0. For example,
        // 640x480 (index 1) with video_encode_middle (index 2) picks row 1, column 2 of
        // VIDEO_BITRATE_TABLE, which is "512 kbps".
        int quality_idx = getIntArrayIndexByID(VIDEO_QUALITY_R_IDS, quality_rid);
        // Rows follow the order of VIDEO_RESOLUTION_R_IDS (3 rows) and columns follow
        // VIDEO_QUALITY_R_IDS (5 columns), so both arrays and the table must change together.
        mVideoBitrateTextView.setText(VIDEO_BITRATE_TABLE[resolution_idx][quality_idx]);
    }

    //==========================================================================================
    // 設定画面各ボタンのステータス設定
    private void setSettingViewButtonStatus(boolean en) {

        // Holds the save and save-and-reboot buttons of the video, audio, network and superimpose
        // tabs plus the audio cache help button, nine in all. Every one must already be assigned
        // by its init method; that holds because the method is called only from click handlers.
        Button[] view = {
                mVideoSaveSetting,
                mVideoSaveReboot,
                mAudioSaveSetting,
                mAudioSaveReboot,
                mAboutCacheMessageButton,
                mNetworkSaveSetting,
                mNetworkSaveReboot,
                mSuperimposeSaveSetting,
                mSuperimposeSaveReboot,
        };

        // The reboot handlers call this with false, and the delayed task calls it with true five
        // seconds later.
        for(Button child: view) {
            child.setEnabled(en);
        }
    }

    //==========================================================================================
    // 再起動時処理のためのブロードキャスト送付機能
    private LocalBroadcastManager           mLocalBroadcastManager;

    //==========================================================================================
    // 映像設定画面初期化
    private void initVideoSettingTab(SettingData set_data) {

        // Each init method reads the shared SettingData that initTabs opened: it selects a key
        // first, then reads that key's value with valueData, boolData or stringData.
        mVideoBitrateTextView = (TextView) findViewById(R.id.video_bitrate_text_view);

        // 映像解像度コントローラとタップ時処理
        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_RESOLUTION);
        mVideoResolutionRGroup = (RadioGroup) findViewById(R.id.video_resolution_rgroup);
        // The stored value is an index into VIDEO_RESOLUTION_R_IDS and must lie between 0 and 2,
        // otherwise the array access throws. The check happens before the listener is attached, so
        // it does not refresh the bitrate text; the call at the end of this method does that.
        mVideoResolutionRGroup.check(VIDEO_RESOLUTION_R_IDS[set_data.valueData()]);
        // Later changes, including the check() calls in setVideoSettingTab when the tab is
        // reloaded, fire this listener. It reads mVideoQualityRGroup, which is assigned further
        // down but always before any such change can happen.
        mVideoResolutionRGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Only the three resolution ids refresh the text. Any other id, such as
                        // the -1 reported when a group is cleared, falls through to default and
                        // changes nothing.
                        switch(checkedId) {
                            case R.id.video_320x240:
                            case R.id.video_640x480:
                            case R.id.video_1280x720:
                                updateOnVideoBitrateTextView(
                                        checkedId,
                                        mVideoQualityRGroup.getCheckedRadioButtonId());
                                break;
                            default:
                                // 原則何もしない
                                break;
                        }
                    }
                });

        // 映像フレームレートコントローラ
        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_FRAMERATE);
        mVideoFramerateRGroup = (RadioGroup) findViewById(R.id.video_framerate_rgroup);
        // Frame rate has no listener because it does not affect the bitrate hint; its stored index
        // must be between 0 and 4.
        mVideoFramerateRGroup.check(VIDEO_FRAMERATE_R_IDS[set_data.valueData()]);

        // 映像画質コントロールとタップ時処理
        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_ENCODE_QUALITY);
        mVideoQualityRGroup = (RadioGroup) findViewById(R.id.video_quality_rgroup);
        // Quality is checked before its listener is attached, for the same reason as resolution,
        // and its index must be between 0 and 4.
        mVideoQualityRGroup.check(VIDEO_QUALITY_R_IDS[set_data.valueData()]);
        mVideoQualityRGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The quality listener mirrors the resolution one: it takes the changed
                        // quality id and reads the currently checked resolution.
                        switch(checkedId) {
                            case R.id.video_encode_lowest:
                            case R.id.video_encode_low:
                            case R.id.video_encode_middle:
                            case R.id.video_encode_high:
                            case R.id.video_encode_highest:
                                updateOnVideoBitrateTextView(
                                        mVideoResolutionRGroup.getCheckedRadioButtonId(),
                                        checkedId);
                                break;
                            default:
                                // 原則何もしない
                                break;
                        }
                    }
                });

        // キーフレームコントローラ
        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_KEYFRAME);
        mVideoKeyFrameRGroup = (RadioGroup) findViewById(R.id.video_key_frame_rgroup);
        // Key frame interval has six choices, so the stored index must be between 0 and 5.
        mVideoKeyFrameRGroup.check(VIDEO_KEYFRAME_R_IDS[set_data.valueData()]);

        // 映像初期向きコントローラ
        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_INITIAL_ORIENTATION);
        mVideoInitialOrientationRGroup = (RadioGroup) findViewById(R.id.video_initial_orientation_rgroup);
        // Initial orientation has four choices, so the stored index must be between 0 and 3.
        mVideoInitialOrientationRGroup.check(VIDEO_INITIAL_ORIENTATION_R_IDS[set_data.valueData()]);

        // 保存ボタン初期化とタップ時処理
        mVideoSaveSetting = (Button) findViewById(R.id.video_setting_tab_save_setting);
        // A plain save writes the settings and shows the confirmation dialog, without locking the
        // buttons or asking for a reboot.
        mVideoSaveSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 映像設定保存
                        saveVideoSettingTab();
                    }
                });

        mVideoSaveReboot = (Button) findViewById(R.id.video_setting_tab_save_reboot);
        // On tap the handler shows the toast, saves, disables the shared buttons, schedules their
        // re-enabling and then broadcasts the reboot request. The broadcast is sent even if
        // saveVideoSettingTab could not open the store.
        mVideoSaveReboot.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // ユーザに再起動を案内するトーストを表示
                        Toast.makeText(mActivity,
                                getString(R.string.reboot_setting_view),
                               Toast.LENGTH_LONG).show();

                        // 映像設定保存
                        saveVideoSettingTab();

                        // ボタンをすべて無効化（連打を防止）
                        setSettingViewButtonStatus(false);

                        // 5秒後に再度ボタンを有効化する遅延タスクを生成
                        new Handler().postDelayed(new Runnable() {
                            // The Handler is created in the click handler on the UI thread, so
                            // this runnable runs on that thread after 5 * 1000 ms and gives the
                            // buttons back.
                            public void run() {
                                setSettingViewButtonStatus(true);
                            }
                        }, 5 * 1000);

                        // サービスに再起動を要求
                        Intent intent = new Intent();
                        // Receivers registered for this action on the same LocalBroadcastManager
                        // get the int extra SETTING_CONTROL_REQUEST_REBOOT (0), stored under a key
                        // with the same text as the action.
                        intent.setAction(SETTING_CONTROL_REQUEST);
                        intent.putExtra(
                                SETTING_CONTROL_REQUEST,
                                SETTING_CONTROL_REQUEST_REBOOT);
                        // LocalBroadcastManager delivers only within this app's process.
                        mLocalBroadcastManager.sendBroadcast(intent);
                    }
                });


        // Both groups are checked by now, and their listeners were attached after the initial
        // check() calls, so this call shows the first bitrate hint.
        updateOnVideoBitrateTextView(
                mVideoResolutionRGroup.getCheckedRadioButtonId(),
                mVideoQualityRGroup.getCheckedRadioButtonId());
    }

    //==========================================================================================
    // 映像設定保存
    private void saveVideoSettingTab() {
        // Each save method uses its own SettingData, separate from the one used by initTabs, and
        // reads the current control state rather than any cached copy.
        SettingData set_data = new SettingData();
        set_data.setContext(getApplicationContext());

        // If open() fails, nothing is written and no dialog appears.
        if (set_data.open()) {
            set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_RESOLUTION);
            // The checked radio id is turned back into its array index. For example,
            // video_1280x720 stores 2, and a group with nothing checked stores 0.
            set_data.setValueData(getIntArrayIndexByID(VIDEO_RESOLUTION_R_IDS, mVideoResolutionRGroup.getCheckedRadioButtonId()));

            set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_FRAMERATE);
            set_data.setValueData(getIntArrayIndexByID(VIDEO_FRAMERATE_R_IDS, mVideoFramerateRGroup.getCheckedRadioButtonId()));

            set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_ENCODE_QUALITY);
            set_data.setValueData(getIntArrayIndexByID(VIDEO_QUALITY_R_IDS, mVideoQualityRGroup.getCheckedRadioButtonId()));

            set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_KEYFRAME);
            set_data.setValueData(getIntArrayIndexByID(VIDEO_KEYFRAME_R_IDS, mVideoKeyFrameRGroup.getCheckedRadioButtonId()));

            set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_INITIAL_ORIENTATION);
            set_data.setValueData(getIntArrayIndexByID(VIDEO_INITIAL_ORIENTATION_R_IDS, mVideoInitialOrientationRGroup.getCheckedRadioButtonId()));

            // write() comes before close(), in the same order as in every other save method here.
            set_data.write();
            set_data.close();

            // The dialog confirms the save, using the same title and message as the other tabs.
            DialogUtils dialog = new DialogUtils();
            dialog.setActivity(mActivity);
            dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
            dialog.setTitle(getString(R.string.save_setting_title));
            dialog.setMessage(getString(R.string.save_setting_message));
            dialog.open();
        }
    }

    //==========================================================================================
    // 映像設定リセット（基本的にタブ切り替え時呼ばれる）
    private void setVideoSettingTab(SettingData set_data) {
        // This method requires the init method to have run, because it only updates existing
        // views. The check() calls fire the resolution and quality listeners, which keeps the
        // bitrate hint in step with the reloaded values.
        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_RESOLUTION);
        mVideoResolutionRGroup.check(VIDEO_RESOLUTION_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_FRAMERATE);
        mVideoFramerateRGroup.check(VIDEO_FRAMERATE_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_ENCODE_QUALITY);
        mVideoQualityRGroup.check(VIDEO_QUALITY_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_KEYFRAME);
        mVideoKeyFrameRGroup.check(VIDEO_KEYFRAME_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyValue(SettingData.VALUE_VIDEO_INITIAL_ORIENTATION);
        mVideoInitialOrientationRGroup.check(VIDEO_INITIAL_ORIENTATION_R_IDS[set_data.valueData()]);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // 音声関連処理
    //

    // 音声画面エレメントの宣言
    private RadioGroup                      mAudioQualityRGroup;
    /**
     * These views are assigned in initAudioSettingTab. mAboutCacheMessageButton also belongs to
     * the set of buttons that setSettingViewButtonStatus toggles.
     */
    private CheckBox                        mAudioUseCheckBox;
    private Button                          mAboutCacheMessageButton;
    private TextView                        mAudioBitrateTextView;
    private Button                          mAudioSaveSetting;
    private Button                          mAudioSaveReboot;

    // 音声ビットレート表記テーブル
    private final String AUDIO_BITRATE_TABLE[] = {
            "16 kbps",
            "32 kbps",
            "64 kbps",
            "96 kbps",
            "128 kbps"
    };

    // 音声品質コントローラIDテーブル
    private final int AUDIO_QUALITY_R_IDS[] = {
            R.id.audio_encode_lowest,
            R.id.audio_encode_low,
            R.id.audio_encode_middle,
            R.id.audio_encode_high,
            R.id.audio_encode_highest
    };

    //==========================================================================================
    // 音声キャッシュの説明ページを開く処理
    private void onClickAboutAudioCacheMessageButton() {
        // 説明ページをブラウザで開く
        Uri uri = Uri.parse(getString(R.string.about_audio_cache_web_page));
        // The page address comes from a string resource, and ACTION_VIEW lets the system pick an
        // app that can show it.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    //==========================================================================================
    // 音声ビットレート表示更新
    private void updateOnAudioBitrateTextView(int quality_rid) {
        // For example, audio_encode_middle maps to index 2, so the text becomes "64 kbps". An
        // unknown id maps to 0, which gives "16 kbps".
        int quality_idx = getIntArrayIndexByID(AUDIO_QUALITY_R_IDS, quality_rid);

        // AUDIO_BITRATE_TABLE and AUDIO_QUALITY_R_IDS both have five entries in matching order.
        mAudioBitrateTextView.setText(AUDIO_BITRATE_TABLE[quality_idx]);
    }

    //==========================================================================================
    // 音声設定初期化
    private void initAudioSettingTab(SettingData set_data) {

        mAudioBitrateTextView = (TextView) findViewById(R.id.audio_bitrate_text_view);

        // 音声使用有無のチェックボックス設定
        set_data.setSettingKeyBool(SettingData.BOOL_USE_AUDIO);
        mAudioUseCheckBox = (CheckBox) findViewById(R.id.use_audio);
        // Whether audio is used is stored as a boolean and is not tied to the quality choice.
        mAudioUseCheckBox.setChecked(set_data.boolData());

        // 音声品質のラジオボタン設定とタップ時処理
        set_data.setSettingKeyValue(SettingData.VALUE_AUDIO_ENCODE_QUALITY);
        mAudioQualityRGroup = (RadioGroup)findViewById(R.id.audio_encode_quality_rgroup);
        // The stored index must be between 0 and 4. The check happens before the listener is
        // attached, so the bitrate text is set separately once the listener is in place.
        mAudioQualityRGroup.check(AUDIO_QUALITY_R_IDS[set_data.valueData()]);
        mAudioQualityRGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Only the five quality ids refresh the bitrate text.
                        switch(checkedId) {
                            case R.id.audio_encode_lowest:
                            case R.id.audio_encode_low:
                            case R.id.audio_encode_middle:
                            case R.id.audio_encode_high:
                            case R.id.audio_encode_highest:
                                // 最新の帯域幅表記に更新
                                updateOnAudioBitrateTextView(checkedId);
                                break;
                            default:
                                // 原則何もしない
                                break;
                        }
                    }
                });

        // 音声キャッシュ説明ボタンを設定
        mAboutCacheMessageButton = (Button) findViewById(R.id.audio_about_cache_message_button);
        // This button only opens the help page and does not touch the settings store.
        mAboutCacheMessageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 説明ページを開く
                        onClickAboutAudioCacheMessageButton();
                    }
                });

        // 保存ボタン設定とタップ時処理
        mAudioSaveSetting = (Button) findViewById(R.id.audio_setting_tab_save_setting);
        // A plain save writes the settings and shows the confirmation dialog.
        mAudioSaveSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 音声設定の保存
                        saveAudioSettingTab();
                    }
                });

        mAudioSaveReboot = (Button) findViewById(R.id.audio_setting_tab_save_reboot);
        // Uses the same sequence as the video tab: toast, save, lock the buttons for five seconds,
        // then broadcast the reboot request.
        mAudioSaveReboot.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ユーザに再起動を案内するトーストを表示
                        Toast.makeText(mActivity,
                                getString(R.string.reboot_setting_view),
                                Toast.LENGTH_LONG).show();

                        // 音声設定保存
                        saveAudioSettingTab();

                        // ボタンをすべて無効化（連打を防止）
                        setSettingViewButtonStatus(false);

                        // 5秒後に再度ボタンを有効化する遅延タスクを生成
                        new Handler().postDelayed(new Runnable() {
                            // Runs on the UI thread five seconds after the tap and re-enables the
                            // buttons.
                            public void run() {
                                setSettingViewButtonStatus(true);
                            }
                        }, 5 * 1000);

                        // サービスに再起動を要求
                        Intent intent = new Intent();
                        // The action and the extra key share one constant, and the value 0 asks
                        // for a reboot.
                        intent.setAction(SETTING_CONTROL_REQUEST);
                        intent.putExtra(
                                SETTING_CONTROL_REQUEST,
                                SETTING_CONTROL_REQUEST_REBOOT);
                        // The broadcast is sent whether or not the save succeeded.
                        mLocalBroadcastManager.sendBroadcast(intent);
                    }
                });

        // ビットレート表示を更新
        updateOnAudioBitrateTextView(mAudioQualityRGroup.getCheckedRadioButtonId());
    }

    //==========================================================================================
    // 音声設定保存
    private void saveAudioSettingTab() {
        // Builds its own SettingData, and writes and confirms only when open() returns true.
        SettingData set_data = new SettingData();
        set_data.setContext(getApplicationContext());
        if (set_data.open()) {
            set_data.setSettingKeyBool(SettingData.BOOL_USE_AUDIO);
            // The checkbox state is stored as is, under BOOL_USE_AUDIO.
            set_data.setBoolData(mAudioUseCheckBox.isChecked());

            set_data.setSettingKeyValue(SettingData.VALUE_AUDIO_ENCODE_QUALITY);
            // An unchecked group stores 0, which is the lowest quality.
            set_data.setValueData(getIntArrayIndexByID(AUDIO_QUALITY_R_IDS, mAudioQualityRGroup.getCheckedRadioButtonId()));

            // write() comes before close(), as in the other save methods.
            set_data.write();
            set_data.close();

            // The confirmation dialog appears only after a successful open and write.
            DialogUtils dialog = new DialogUtils();
            dialog.setActivity(mActivity);
            dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
            dialog.setTitle(getString(R.string.save_setting_title));
            dialog.setMessage(getString(R.string.save_setting_message));
            dialog.open();
        }
    }

    //==========================================================================================
    // 音声設定リセット（タブ切り替え時呼ばれる）
    private void setAudioSettingTab(SettingData set_data) {
        // Restores the stored state when the audio tab is shown again, replacing unsaved changes.
        // The check() call fires the quality listener, which updates the bitrate text.
        set_data.setSettingKeyBool(SettingData.BOOL_USE_AUDIO);
        mAudioUseCheckBox.setChecked(set_data.boolData());

        set_data.setSettingKeyValue(SettingData.VALUE_AUDIO_ENCODE_QUALITY);
        mAudioQualityRGroup.check(AUDIO_QUALITY_R_IDS[set_data.valueData()]);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ネットワーク関連処理
    //

    // ネットワーク画面のエレメント宣言
    private EditText mNetworkWaitPortEditText;
    /**
     * These views are assigned in initNetworkSettingTab and read by checkEditTextValue,
     * saveNetworkSettingTab and setNetworkSettingTab.
     */
    private CheckBox mNetworkWaitUseAuthCheckBox;
    private EditText mNetworkWaitAuthUserNameEditText;
    private EditText mNetworkWaitAuthPasswordEditText;
    private EditText mNetworkConnectAuthUserNameEditText;
    private EditText mNetworkConnectAuthPasswordEditText;
    private RadioGroup mNetworkConnectTransportRGroup;
    private RadioGroup mNetworkPacketSizeRGroup;
    private EditText mNetworkWebAuthUserNameEditText;
    private EditText mNetworkWebAuthPasswordEditText;
    private EditText mNetworkWebPortEditText;
    private Button                              mNetworkSaveSetting;
    private Button                              mNetworkSaveReboot;

    // 通信プロトコルの番号とリソースIDのテーブル
    private final int NETWORK_CONNECT_TRANSPORT_R_IDS[] = {
            R.id.push_transport_udp,
            R.id.push_transport_tcp
    };

    // パケットサイズの番号とリソースIDのテーブル
    private final int NETWORK_PACKET_SIZE_R_IDS[] = {
            R.id.packet_size_small,
            R.id.packet_size_middle,
            R.id.packet_size_large
    };

    // ユーザ名とパスワードの最大長
    private final int MAX_CHARACTER_LENGTH = 64;

    //==========================================================================================
    // フォームの入力値をチェックし、問題があれば警告メッセージを返す（問題なしはnull）
    private String checkEditTextValue() {
        // Checks the fields in a fixed order: wait port, wait user name, wait password, connect
        // user name, connect password, web port, web user name, web password. It returns the first
        // problem found, so later fields are not checked once one fails.
        String form_value;
        String warning_message = null;
        int wait_port;
        // wait_port is set only inside the branch that goes on to the web port check, which is why
        // the later conflict test can read it.
        int web_port;

        // 公開待ちポート
        form_value = mNetworkWaitPortEditText.getText().toString().replaceAll("\\D", "");
        // Non-digits were stripped first, so input such as "abc" becomes empty and gives the
        // empty-port warning rather than the illegal-port one.
        if(form_value.length() <= 0) {
            warning_message = getString(R.string.warning_empty_wait_port);
        }
        else {
            try {
                // A digit string too long for an int, for example "99999999999", is above
                // 2147483647, so parseInt throws and the illegal-port message is returned.
                wait_port = Integer.parseInt(form_value, 10);
            } catch (NumberFormatException e) {
                return(getString(R.string.warning_illegal_wait_port));
            }
            // The accepted range is 1024 to 65535 inclusive. For example, 80 is rejected and 8554
            // passes.
            if((wait_port < 1024) || wait_port > 65535) { return(getString(R.string.warning_illegal_wait_port)); }

            // 待ち受けユーザ名
            form_value = mNetworkWaitAuthUserNameEditText.getText().toString().replaceAll(" ", "");
            // Spaces are removed before measuring. An empty name is rejected only when the
            // wait-authentication checkbox is ticked, but the 64-character limit applies either
            // way; for example, 65 characters fails.
            if((form_value.length() <= 0) && (mNetworkWaitUseAuthCheckBox.isChecked())) {
                warning_message = getString(R.string.warning_empty_username_in_wait);
            }
            else if(form_value.length() > MAX_CHARACTER_LENGTH) {
                warning_message = getString(R.string.warning_too_long_username_in_wait);
            }
            else {
                // 待ち受けパスワード
                form_value = mNetworkWaitAuthPasswordEditText.getText().toString().replaceAll(" ", "");
                // The password follows the same rules as the user name: it is required only when
                // authentication is on, and it is always limited to 64 characters.
                if((form_value.length() <= 0) && (mNetworkWaitUseAuthCheckBox.isChecked())) {
                    warning_message = getString(R.string.warning_empty_password_in_wait);
                }
                else if(form_value.length() > MAX_CHARACTER_LENGTH) {
                    warning_message = getString(R.string.warning_too_long_password_in_wait);
                }
                else {
                    // 接続時ユーザ名
                    form_value = mNetworkConnectAuthUserNameEditText.getText().toString().replaceAll(" ", "");
                    // The connect user name may be empty and is checked only against the length
                    // limit.
                    if (form_value.length() > MAX_CHARACTER_LENGTH) {
                        warning_message = getString(R.string.warning_too_long_username_in_connect);
                    } else {

                        // 接続時パスワード
                        form_value = mNetworkConnectAuthPasswordEditText.getText().toString().replaceAll(" ", "");
                        // The connect password is likewise checked only for length.
                        if (form_value.length() > MAX_CHARACTER_LENGTH) {
                            warning_message = getString(R.string.warning_too_long_password_in_connect);
                        } else {
                            // WEB公開ポート
                            form_value = mNetworkWebPortEditText.getText().toString().replaceAll("\\D", "");
                            // The web port is stripped of non-digits and must not be empty.
                            if (form_value.length() <= 0) {
                                warning_message = getString(R.string.warning_empty_web_port);
                            } else {

                                try {
                                    // Overflow is handled the same way as for the wait port, by
                                    // returning the illegal-web-port message.
                                    web_port = Integer.parseInt(form_value, 10);
                                } catch (NumberFormatException e) {
                                    return(getString(R.string.warning_illegal_web_port));
                                }

                                // 1024〜65535の範囲外は不正
                                if ((web_port < 1024) || web_port > 65535) {
                                    // The web port has the same 1024 to 65535 range as the wait
                                    // port.
                                    warning_message = getString(R.string.warning_illegal_web_port);
                                }
                                // 公開待ちポートと同一は不可
                                else if (web_port == wait_port) {
                                    // Both ports are compared after stripping. For example, a wait
                                    // port of "8 080" and a web port of "8080" both become 8080
                                    // and conflict.
                                    warning_message = getString(R.string.warning_conflict_web_port);
                                } else {
                                    // WEB公開ユーザ名
                                    form_value = mNetworkWebAuthUserNameEditText.getText().toString().replaceAll(" ", "");
                                    // Unlike the wait credentials, the web user name is always
                                    // required.
                                    if (form_value.length() <= 0) {
                                        warning_message = getString(R.string.warning_empty_username_in_web);
                                    } else if (form_value.length() > MAX_CHARACTER_LENGTH) {
                                        warning_message = getString(R.string.warning_too_long_username_in_web);
                                    } else {

                                        // WEB公開パスワード
                                        form_value = mNetworkWebAuthPasswordEditText.getText().toString().replaceAll(" ", "");
                                        // The web password is also always required and limited to
                                        // 64 characters.
                                        if (form_value.length() <= 0) {
                                            warning_message = getString(R.string.warning_empty_password_in_web);
                                        } else if (form_value.length() > MAX_CHARACTER_LENGTH) {
                                            warning_message = getString(R.string.warning_too_long_password_in_web);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // null means every check passed. The two parse failures return early instead, but they
        // also yield a message.
        return(warning_message);
    }

    //==========================================================================================
    // ネットワーク設定保存（フォーマットチェックを含む）
    private void saveNetworkSettingTab() {
        // Validation runs first, and nothing is written when any field fails.
        String warning_message;

        warning_message = checkEditTextValue();
        // The warning dialog uses its own title, so the user can tell a rejected save from a
        // completed one.
        if(warning_message != null) {
            // 警告ダイアログ表示
            DialogUtils dialog = new DialogUtils();
            dialog.setActivity(mActivity);
            dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
            dialog.setTitle(getString(R.string.warning_setting_dialog));
            dialog.setMessage(warning_message);
            dialog.open();
        }
        else {
            SettingData set_data = new SettingData();
            set_data.setContext(getApplicationContext());

            // If open() fails after validation has passed, nothing is saved and no dialog appears.
            if (set_data.open()) {

                set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_WAIT_PORT);
                // Parsing here cannot fail, because checkEditTextValue has just accepted the same
                // stripped text. For example, "8 554" is saved as 8554.
                set_data.setValueData(Integer.parseInt(mNetworkWaitPortEditText.getText().toString().replaceAll("\\D", ""), 10));

                set_data.setSettingKeyBool(SettingData.BOOL_USE_RTSP_WAIT_AUTH);
                // The authentication flag is saved even when it is off, together with any
                // credentials typed in.
                set_data.setBoolData(mNetworkWaitUseAuthCheckBox.isChecked());

                set_data.setSettingKeyString(SettingData.STRING_USERNAME);
                // Saved strings have their spaces removed, but the edit boxes keep the typed text
                // until the tab is reloaded.
                set_data.setStringData(mNetworkWaitAuthUserNameEditText.getText().toString().replaceAll(" ", ""));

                set_data.setSettingKeyString(SettingData.STRING_PASSWORD);
                set_data.setStringData(mNetworkWaitAuthPasswordEditText.getText().toString().replaceAll(" ", ""));

                set_data.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
                set_data.setStringData(mNetworkConnectAuthUserNameEditText.getText().toString().replaceAll(" ", ""));

                set_data.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
                set_data.setStringData(mNetworkConnectAuthPasswordEditText.getText().toString().replaceAll(" ", ""));

                set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_TRANSPORT);
                // The index follows NETWORK_CONNECT_TRANSPORT_R_IDS, so 0 is UDP and 1 is TCP; an
                // unchecked group saves 0.
                set_data.setValueData(getIntArrayIndexByID(NETWORK_CONNECT_TRANSPORT_R_IDS, mNetworkConnectTransportRGroup.getCheckedRadioButtonId()));

                set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_PACKET_SIZE);
                // Packet size is stored as an index from 0 to 2 into NETWORK_PACKET_SIZE_R_IDS.
                set_data.setValueData(getIntArrayIndexByID(NETWORK_PACKET_SIZE_R_IDS, mNetworkPacketSizeRGroup.getCheckedRadioButtonId()));

                set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_WEB_PORT);
                // The web port was validated as different from the wait port before this point.
                set_data.setValueData(Integer.parseInt(mNetworkWebPortEditText.getText().toString().replaceAll("\\D", ""), 10));

                set_data.setSettingKeyString(SettingData.STRING_WEB_USERNAME);
                set_data.setStringData(mNetworkWebAuthUserNameEditText.getText().toString().replaceAll(" ", ""));

                set_data.setSettingKeyString(SettingData.STRING_WEB_PASSWORD);
                set_data.setStringData(mNetworkWebAuthPasswordEditText.getText().toString().replaceAll(" ", ""));

                // write() comes before close(), as in the other save methods.
                set_data.write();
                set_data.close();

                // The confirmation is shown only after a valid, successfully written save.
                DialogUtils dialog = new DialogUtils();
                dialog.setActivity(mActivity);
                dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
                dialog.setTitle(getString(R.string.save_setting_title));
                dialog.setMessage(getString(R.string.save_setting_message));
                dialog.open();
            }
        }
    }

    //==========================================================================================
    // ネットワーク設定リセット（基本的にタブ切り替え時呼ばれる）
    private void setNetworkSettingTab(SettingData set_data) {
        // The int value is turned into text by string concatenation.
        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_WAIT_PORT);
        mNetworkWaitPortEditText.setText("" + set_data.valueData());

        set_data.setSettingKeyBool(SettingData.BOOL_USE_RTSP_WAIT_AUTH);
        mNetworkWaitUseAuthCheckBox.setChecked(set_data.boolData());

        set_data.setSettingKeyString(SettingData.STRING_USERNAME);
        mNetworkWaitAuthUserNameEditText.setText(set_data.stringData());

        set_data.setSettingKeyString(SettingData.STRING_PASSWORD);
        mNetworkWaitAuthPasswordEditText.setText(set_data.stringData());

        set_data.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
        mNetworkConnectAuthUserNameEditText.setText(set_data.stringData());

        set_data.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
        mNetworkConnectAuthPasswordEditText.setText(set_data.stringData());

        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_TRANSPORT);
        // The stored index must be 0 or 1 to fit the two transport ids.
        mNetworkConnectTransportRGroup.check(NETWORK_CONNECT_TRANSPORT_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_PACKET_SIZE);
        // The stored index must be between 0 and 2.
        mNetworkPacketSizeRGroup.check(NETWORK_PACKET_SIZE_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyString(SettingData.STRING_WEB_USERNAME);
        mNetworkWebAuthUserNameEditText.setText(set_data.stringData());

        set_data.setSettingKeyString(SettingData.STRING_WEB_PASSWORD);
        mNetworkWebAuthPasswordEditText.setText(set_data.stringData());
    }

    //==========================================================================================
    // ネットワーク設定初期化
    private void initNetworkSettingTab(SettingData set_data) {

        // 入力制限のためのフィルタ初期化
        InputFilter[] number_filter = { new NumberFilter() };
        // One filter array of each kind is shared by several fields. setFilters replaces any
        // filters the layout had set on those fields.
        InputFilter[] alphabet_filter = { new AlphabetFilter() };

        // 公開待ちポート
        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_WAIT_PORT);
        mNetworkWaitPortEditText = (EditText)findViewById(R.id.waiting_port_number);
        // The stored text is set before setFilters, so the filter applies only to text entered
        // after this point.
        mNetworkWaitPortEditText.setText("" + set_data.valueData());
        mNetworkWaitPortEditText.setFilters(number_filter);

        // 公開待ち許可の認証有無
        set_data.setSettingKeyBool(SettingData.BOOL_USE_RTSP_WAIT_AUTH);
        mNetworkWaitUseAuthCheckBox = (CheckBox)findViewById(R.id.use_authentication);
        // The checkbox decides whether empty wait credentials are allowed when the form is
        // checked.
        mNetworkWaitUseAuthCheckBox.setChecked(set_data.boolData());

        // 公開待ちに接続する端末が持つべき接続ユーザ名
        set_data.setSettingKeyString(SettingData.STRING_USERNAME);
        mNetworkWaitAuthUserNameEditText = (EditText)findViewById(R.id.waiting_username);
        // Wait user name and password are both restricted by the alphabet filter.
        mNetworkWaitAuthUserNameEditText.setText(set_data.stringData());
        mNetworkWaitAuthUserNameEditText.setFilters(alphabet_filter);

        // 公開待ちに接続する端末が持つべき接続パスワード
        set_data.setSettingKeyString(SettingData.STRING_PASSWORD);
        mNetworkWaitAuthPasswordEditText = (EditText)findViewById(R.id.waiting_password);
        mNetworkWaitAuthPasswordEditText.setText(set_data.stringData());
        mNetworkWaitAuthPasswordEditText.setFilters(alphabet_filter);

        // プッシュ接続時に必要な接続ユーザ名
        set_data.setSettingKeyString(SettingData.STRING_CONNECT_USERNAME);
        mNetworkConnectAuthUserNameEditText = (EditText)findViewById(R.id.push_username);
        // The connect credentials get the same filter but may be left empty.
        mNetworkConnectAuthUserNameEditText.setText(set_data.stringData());
        mNetworkConnectAuthUserNameEditText.setFilters(alphabet_filter);

        // プッシュ接続時に必要なパスワード
        set_data.setSettingKeyString(SettingData.STRING_CONNECT_PASSWORD);
        mNetworkConnectAuthPasswordEditText = (EditText)findViewById(R.id.push_password);
        mNetworkConnectAuthPasswordEditText.setText(set_data.stringData());
        mNetworkConnectAuthPasswordEditText.setFilters(alphabet_filter);

        // プッシュ接続時に適用される通信プロトコル
        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_TRANSPORT);
        mNetworkConnectTransportRGroup = (RadioGroup)findViewById(R.id.network_push_transport_rgroup);
        // Transport index 0 or 1 selects UDP or TCP.
        mNetworkConnectTransportRGroup.check(NETWORK_CONNECT_TRANSPORT_R_IDS[set_data.valueData()]);

        // パケットサイズ
        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_PACKET_SIZE);
        mNetworkPacketSizeRGroup = (RadioGroup)findViewById(R.id.network_packet_size);
        // Packet size index 0 to 2 selects small, middle or large.
        mNetworkPacketSizeRGroup.check(NETWORK_PACKET_SIZE_R_IDS[set_data.valueData()]);

        // WEBインターフェースで接続するときに必要な接続ユーザ名
        set_data.setSettingKeyString(SettingData.STRING_WEB_USERNAME);
        mNetworkWebAuthUserNameEditText = (EditText)findViewById(R.id.web_username);
        // The web credentials are required by the form check even though they are filled here in
        // the same way as the others.
        mNetworkWebAuthUserNameEditText.setText(set_data.stringData());
        mNetworkWebAuthUserNameEditText.setFilters(alphabet_filter);

        // WEBインターフェースで接続するときに必要なパスワード
        set_data.setSettingKeyString(SettingData.STRING_WEB_PASSWORD);
        mNetworkWebAuthPasswordEditText = (EditText)findViewById(R.id.web_password);
        mNetworkWebAuthPasswordEditText.setText(set_data.stringData());
        mNetworkWebAuthPasswordEditText.setFilters(alphabet_filter);

        // WEB公開ポート
        set_data.setSettingKeyValue(SettingData.VALUE_NETWORK_WEB_PORT);
        mNetworkWebPortEditText = (EditText)findViewById(R.id.web_port_number);
        // The web port uses the number filter and, like the wait port, is stripped of non-digits
        // again when checked.
        mNetworkWebPortEditText.setText("" + set_data.valueData());
        mNetworkWebPortEditText.setFilters(number_filter);

        // 保存ボタン設定とタップ時処理
        mNetworkSaveSetting = (Button) findViewById(R.id.network_setting_tab_save_setting);
        // A plain save runs validation, then either a warning or the write and confirmation.
        mNetworkSaveSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ネットワーク保存
                        saveNetworkSettingTab();
                    }
                });

        // This button follows the same reboot sequence as the video tab, once every field passes
        // the checks; otherwise only the warning is shown and no restart is asked for.
        mNetworkSaveReboot = (Button) findViewById(R.id.network_setting_tab_save_reboot);
        // The check is made up front so that an invalid form triggers no toast, no button lock and
        // no broadcast.
        mNetworkSaveReboot.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 入力値に問題があれば警告のみ表示（保存も再起動もしない）
                        if (checkEditTextValue() != null) {
                            // Calling saveNetworkSettingTab here only reruns the failing check and
                            // opens the warning dialog, because its write branch needs the check
                            // to pass.
                            saveNetworkSettingTab();
                            // Returning here skips the reboot sequence below.
                            return;
                        }

                        // ユーザに再起動を案内するトーストを表示
                        Toast.makeText(mActivity,
                                getString(R.string.reboot_setting_view),
                                Toast.LENGTH_LONG).show();

                        // ネットワーク設定保存
                        saveNetworkSettingTab();

                        // ボタンをすべて無効化（連打を防止）
                        setSettingViewButtonStatus(false);

                        // 5秒後に再度ボタンを有効化する遅延タスクを生成
                        new Handler().postDelayed(new Runnable() {
                            // Runs five seconds later on the UI thread and re-enables the buttons.
                            public void run() {
                                setSettingViewButtonStatus(true);
                            }
                        }, 5 * 1000);

                        // サービスに再起動を要求
                        Intent intent = new Intent();
                        // Same action and extra as the other tabs' reboot requests.
                        intent.setAction(SETTING_CONTROL_REQUEST);
                        intent.putExtra(
                                SETTING_CONTROL_REQUEST,
                                SETTING_CONTROL_REQUEST_REBOOT);
                        // The request is sent only after the form has passed validation.
                        mLocalBroadcastManager.sendBroadcast(intent);
                    }
                });
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // スーパーインポーズ設定画面関連処理
    //

    // スーパーインポーズ処理設定の画面エレメント宣言
    private CheckBox mSuperimposeDrawTimeInfoCheckBox;
    /**
     * These views are assigned in initSuperimposeSettingTab, and the two buttons also belong to
     * the set toggled by setSettingViewButtonStatus.
     */
    private RadioGroup mSuperimposeDrawTimePositionRGroup;
    private CheckBox mSuperimposeDrawGeoInfoCheckBox;
    private RadioGroup mSuperimposeDrawGeoPositionRGroup;
    private CheckBox mSuperimposeFillBackgroundCheckBox;
    private Button mSuperimposeSaveSetting;
    private Button mSuperimposeSaveReboot;

    // 時刻描画位置リソースIDテーブル
    private final int SUPERIMPOSE_DRAW_TIME_POS_R_IDS[] = {
            R.id.time_position_topleft,
            R.id.time_position_topcenter,
            R.id.time_position_topright,
            R.id.time_position_bottomleft,
            R.id.time_position_bottomcenter,
            R.id.time_position_bottomright,
    };

    // 位置情報描画位置リソースIDテーブル
    private final int SUPERIMPOSE_DRAW_GEO_POS_R_IDS[] = {
            R.id.geo_position_top,
            R.id.geo_position_bottom,
    };

    //==========================================================================================
    // スーパーインポーズ設定保存
    private void saveSuperimposeSettingTab() {
        // Writes all five superimpose values at once, and only when open() succeeds.
        SettingData set_data = new SettingData();
        set_data.setContext(getApplicationContext());

        if (set_data.open()) {
            set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_TIME_SIMPS);
            // The enable flags are stored separately from the positions, so a position is kept
            // even while its drawing is turned off.
            set_data.setBoolData(mSuperimposeDrawTimeInfoCheckBox.isChecked());

            set_data.setSettingKeyValue(SettingData.VALUE_SI_TIME_POS);
            // There are six time positions, indices 0 to 5, starting with top-left. An unchecked
            // group stores 0.
            set_data.setValueData(getIntArrayIndexByID(SUPERIMPOSE_DRAW_TIME_POS_R_IDS, mSuperimposeDrawTimePositionRGroup.getCheckedRadioButtonId()));

            set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_GEO_SIMPS);
            set_data.setBoolData(mSuperimposeDrawGeoInfoCheckBox.isChecked());

            set_data.setSettingKeyValue(SettingData.VALUE_SI_GEO_POS);
            // There are two geo positions, 0 for top and 1 for bottom.
            set_data.setValueData(getIntArrayIndexByID(SUPERIMPOSE_DRAW_GEO_POS_R_IDS, mSuperimposeDrawGeoPositionRGroup.getCheckedRadioButtonId()));

            set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_BACKGROUND_SIMPS);
            set_data.setBoolData(mSuperimposeFillBackgroundCheckBox.isChecked());


            // write() comes before close(), as in the other save methods.
            set_data.write();
            set_data.close();

            // The confirmation dialog is the same one the other tabs show.
            DialogUtils dialog = new DialogUtils();
            dialog.setActivity(mActivity);
            dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
            dialog.setTitle(getString(R.string.save_setting_title));
            dialog.setMessage(getString(R.string.save_setting_message));
            dialog.open();
        }
    }

    //==========================================================================================
    // スーパーインポーズ設定リセット（基本的にタブ切り替え時呼ばれる）
    private void setSuperimposeSettingTab(SettingData set_data) {
        // Reloads the stored state when this tab is shown again, replacing unsaved changes.
        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_TIME_SIMPS);
        mSuperimposeDrawTimeInfoCheckBox.setChecked(set_data.boolData());

        set_data.setSettingKeyValue(SettingData.VALUE_SI_TIME_POS);
        // The stored index must be between 0 and 5.
        mSuperimposeDrawTimePositionRGroup.check(SUPERIMPOSE_DRAW_TIME_POS_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_GEO_SIMPS);
        mSuperimposeDrawGeoInfoCheckBox.setChecked(set_data.boolData());

        set_data.setSettingKeyValue(SettingData.VALUE_SI_GEO_POS);
        // The stored index must be 0 or 1.
        mSuperimposeDrawGeoPositionRGroup.check(SUPERIMPOSE_DRAW_GEO_POS_R_IDS[set_data.valueData()]);

        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_BACKGROUND_SIMPS);
        mSuperimposeFillBackgroundCheckBox.setChecked(set_data.boolData());
    }

    //==========================================================================================
    // スーパーインポーズ設定初期化
    private void initSuperimposeSettingTab(SettingData set_data) {

        // 時刻表示を画面に書き込むか
        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_TIME_SIMPS);
        // Reads the shared open SettingData from initTabs, selecting each key before reading it.
        mSuperimposeDrawTimeInfoCheckBox = (CheckBox) findViewById(R.id.draw_time);
        mSuperimposeDrawTimeInfoCheckBox.setChecked(set_data.boolData());

        // 時刻表示を描写する画面上の位置
        set_data.setSettingKeyValue(SettingData.VALUE_SI_TIME_POS);
        mSuperimposeDrawTimePositionRGroup = (RadioGroup)findViewById(R.id.superimpose_draw_time_position);
        // The time position index must fit the six-entry id array.
        mSuperimposeDrawTimePositionRGroup.check(SUPERIMPOSE_DRAW_TIME_POS_R_IDS[set_data.valueData()]);

        // 位置情報表示を画面に書き込むか
        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_GEO_SIMPS);
        mSuperimposeDrawGeoInfoCheckBox = (CheckBox) findViewById(R.id.draw_geocoding);
        mSuperimposeDrawGeoInfoCheckBox.setChecked(set_data.boolData());

        // 位置情報表記の描写位置
        set_data.setSettingKeyValue(SettingData.VALUE_SI_GEO_POS);
        mSuperimposeDrawGeoPositionRGroup = (RadioGroup)findViewById(R.id.superimpose_draw_geo_position);
        // The geo position index must fit the two-entry id array.
        mSuperimposeDrawGeoPositionRGroup.check(SUPERIMPOSE_DRAW_GEO_POS_R_IDS[set_data.valueData()]);

        // 表記の背景を塗りつぶすか
        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_BACKGROUND_SIMPS);
        mSuperimposeFillBackgroundCheckBox = (CheckBox) findViewById(R.id.superimpose_fill_background);
        mSuperimposeFillBackgroundCheckBox.setChecked(set_data.boolData());

        // 保存
        mSuperimposeSaveSetting = (Button) findViewById(R.id.superimpose_setting_tab_save_setting);
        // A plain save writes the settings and shows the confirmation dialog.
        mSuperimposeSaveSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // スーパーインポーズ設定保存
                        saveSuperimposeSettingTab();
                    }
                });

        mSuperimposeSaveReboot = (Button) findViewById(R.id.superimpose_setting_tab_save_reboot);
        // Uses the same reboot sequence as the video and audio tabs.
        mSuperimposeSaveReboot.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ユーザに再起動を案内するトーストを表示
                        Toast.makeText(mActivity,
                                getString(R.string.reboot_setting_view),
                                Toast.LENGTH_LONG).show();

                        // スーパーインポーズ設定保存
                        saveSuperimposeSettingTab();

                        // ボタンをすべて無効化（連打を防止）
                        setSettingViewButtonStatus(false);

                        // 5秒後に再度ボタンを有効化する遅延タスクを生成
                        new Handler().postDelayed(new Runnable() {
                            // Re-enables the buttons five seconds after the tap.
                            public void run() {
                                setSettingViewButtonStatus(true);
                            }
                        }, 5 * 1000);

                        // サービスに再起動を要求
                        Intent intent = new Intent();
                        // Same action and extra as the other reboot requests.
                        intent.setAction(SETTING_CONTROL_REQUEST);
                        intent.putExtra(
                                SETTING_CONTROL_REQUEST,
                                SETTING_CONTROL_REQUEST_REBOOT);
                        // Sent regardless of whether the save opened the store.
                        mLocalBroadcastManager.sendBroadcast(intent);
                    }
                });
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // 起動制御設定画面関連処理
    //

    // 起動制御設定画面エレメント
    private CheckBox mLaunchSystemBoot;
    /**
     * This tab has only a plain save button; it has no save-and-reboot button.
     */
    private Button mLaunchControlSaveSetting;

    //==========================================================================================
    // 起動制御設定保存
    private void saveLaunchControlSettingTab() {
        // Stores just the boot-launch flag, and only when open() succeeds.
        SettingData set_data = new SettingData();
        set_data.setContext(getApplicationContext());
        if (set_data.open()) {
            // The checkbox state is stored under BOOL_ENABLE_BOOTUP_LAUNCH.
            set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_BOOTUP_LAUNCH);
            set_data.setBoolData(mLaunchSystemBoot.isChecked());

            // write() comes before close(), as in the other save methods.
            set_data.write();
            set_data.close();

            // The confirmation is the same shared dialog the other tabs use.
            DialogUtils dialog = new DialogUtils();
            dialog.setActivity(mActivity);
            dialog.setDialogType(DialogUtils.MESSAGE_DIALOG);
            dialog.setTitle(getString(R.string.save_setting_title));
            dialog.setMessage(getString(R.string.save_setting_message));
            dialog.open();
        }
    }

    //==========================================================================================
    // 起動制御設定リセット（基本的にタブ切り替え時呼ばれる）
    private void setLaunchControlSettingTab(SettingData set_data) {
        // Reloads the flag when this tab is shown again, replacing an unsaved change.
        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_BOOTUP_LAUNCH);
        mLaunchSystemBoot.setChecked(set_data.boolData());
    }

    //==========================================================================================
    // 起動制御設定初期化
    private void initLaunchControlSettingTab(SettingData set_data) {

        // システム起動時の起動有無
        set_data.setSettingKeyBool(SettingData.BOOL_ENABLE_BOOTUP_LAUNCH);
        // Reads the flag from the shared SettingData that initTabs opened.
        mLaunchSystemBoot = (CheckBox) findViewById(R.id.launch_control_checkbox);
        mLaunchSystemBoot.setChecked(set_data.boolData());

        // 保存ボタン
        mLaunchControlSaveSetting = (Button) findViewById(R.id.launch_control_setting_tab_save_setting);
        // Tapping saves only this tab's flag and shows the confirmation.
        mLaunchControlSaveSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 起動制御設定保存
                        saveLaunchControlSettingTab();
                    }
                });
    }
}
