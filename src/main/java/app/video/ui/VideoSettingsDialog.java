/*
 * Non-cancelable settings dialog for the video page: text mode, voice source, continuous reading
 * and the action when playback completes. The constructor seeds the four fields from its arguments
 * and checks the matching controls. Each control's listener then keeps its field in step with the
 * user's choice. OK stores the fields in the "YSMJFiles" preferences and reports them with isOK 1.
 * A click that finds the dialog still showing, as cancel does, reports isOK 0 with zeroed values.
 * The dialog appears only after show().
 */
package app.video.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

/**
 * 视频设置对话框类
 */
public class VideoSettingsDialog implements View.OnClickListener {

    /**
     * 完成动作监听器接口
     */
    public interface VideoSettingsListener {
        /**
         * 对话框按钮被点击时触发
         * @param isOK 是否正常设置，1表示是，0表示否
         * @param textMode 文本模式，有效值1（英文）|2（中文）|其它（中英文）
         * @param originalSound 是否原声，true表示原声，false表示人工录音
         * @param continueReading 是否连续读，true表示是，false表示否
         * @param onCompleteMode 完成时动作模式，有效值1（重播）|2（播放下一个）|其它（停止）
         */
        void onSettingsChanged(final int isOK, final int textMode, final boolean originalSound, final boolean continueReading, final int onCompleteMode);
    }

    /**
     * Notified on every button click; onClick calls it without a null check, so it must not be
     * null.
     */
    public final VideoSettingsListener listener;

    // 文本模式，有效值1（英文）|2（中文）|其它（中英文）
    public int textMode;

    // 是否原声，true表示原声，false表示人工录音
    public boolean originalSound;

    // 是否连续读，true表示是，false表示否
    public boolean continueReading;

    // 完成模式，有效值1（重播）|2（播放下一个）|其它（停止）
    public int onCompleteMode;

    /**
     * 工具对话框
     */
    public final Dialog dialog;

    /**
     * 上下文
     */
    public final Context context;

    /**
     * 对话框主视图
     */
    public final View view;

    /**
     * 构造方法
     * @param context 上下文
     * @param listener 视频页面监听器对象
     * @param textMode 文本模式，有效值1（英文）|2（中文）|其它（中英文）
     * @param originalSound 是否原声，true表示是，false表示否
     * @param continueReading 是否连续读，true表示是，false表示否
     * @param onCompleteMode 完成时动作模式，有效值1（重播）|2（播放下一个）|其它（停止）
     */
    public VideoSettingsDialog(final Context context, final VideoSettingsListener listener, final int textMode, final boolean originalSound, final boolean continueReading, final int onCompleteMode) {
        this.context = context;
        this.listener = listener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = view.findViewById(R.id.btOK); // “确定”按钮，点击时保存设置并通知监听器
        Button btCancel = view.findViewById(R.id.btCancel); // “取消”按钮，点击时以0值通知监听器
        final RadioGroup rgText = view.findViewById(R.id.rgText);
        final RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        final RadioGroup rgOnComplete = view.findViewById(R.id.rgOnComplete);
        final CheckBox cbContinue = view.findViewById(R.id.cbContinue);
        this.textMode = textMode;
        this.onCompleteMode = onCompleteMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;
        // The controls are checked before the listeners below are attached, so this setup does not
        // run them or rewrite the fields.
        rgText.check(textMode == 1 ? R.id.rbEn : (textMode == 2 ? R.id.rbZh : R.id.rbENZH)); // 显示语言：1英文，2中文，其它中英文
        rgOnComplete.check(this.onCompleteMode==1?R.id.rbRecycle:(this.onCompleteMode == 2 ? R.id.rbPlayNext : R.id.rbStop)); // 结束时：1重复，2下一个，其它停止
        rgVoice.check(this.originalSound?R.id.rbOrigin:R.id.rbRecord); // 声音类型：原声或人工录音
        cbContinue.setChecked(this.continueReading==true); // 是否继续读
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID) {
                if (checkedID == R.id.rbEn) {
                    VideoSettingsDialog.this.textMode = 1;
                } else if (checkedID == R.id.rbZh) {
                    VideoSettingsDialog.this.textMode = 2;
                } else {
                    // Any other button stores 0, the both-languages value. For example, a starting
                    // textMode of 5 becomes 0 once the user selects that option.
                    VideoSettingsDialog.this.textMode = 0;
                }
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID) {
                if (checkedID == R.id.rbRecycle) {
                    VideoSettingsDialog.this.onCompleteMode = 1;
                } else if (checkedID == R.id.rbPlayNext) {
                    VideoSettingsDialog.this.onCompleteMode = 2;
                } else {
                    // Any choice other than repeat or next stores 0, the stop value.
                    VideoSettingsDialog.this.onCompleteMode = 0;
                }
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID) {
                //选中原声时为true，否则为人工录音
                VideoSettingsDialog.this.originalSound = checkedID == R.id.rbOrigin;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                VideoSettingsDialog.this.continueReading = checked;
            }
        });
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    /**
     * 显示对话框
     */
    public void show() {
        // Content and layout are set on the window; if there is none, nothing is shown.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // The width is 88% of MainApp.screenWidth, truncated by the cast. For example, 1080 px
            // gives 950 (from 950.4); the height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key cannot close it; the two buttons are the way out.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // The preference file name and keys here are what must match wherever these settings
            // are read back. apply writes them asynchronously.
            SharedPreferences settings = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("VideoShowTextMode", textMode);
            editor.putInt("OnCompleteMode", onCompleteMode);
            editor.putBoolean("VideoOriginalSound", originalSound);
            editor.putBoolean("VideoReadTextContinue", continueReading);
            editor.apply();
            // The listener gets isOK 1 and the edited values before the dialog is dismissed.
            listener.onSettingsChanged(1, textMode, originalSound, continueReading, onCompleteMode);
            dialog.dismiss();
        }
        // The cancel click reaches this with the dialog showing. It reports isOK 0, textMode 0,
        // false, false and 0, not the edited fields, and nothing is saved.
        if (dialog != null && dialog.isShowing()) {
            listener.onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }

}
