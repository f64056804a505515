/*
 * Non-cancelable dialog for the word-learning settings: letter sound, auto advance, the interval
 * between readings in seconds and the repeat count. The fields start from MainApp.settings, and
 * the switches and seek bars change only these local fields. OK copies them back into
 * MainApp.settings and saves them to the "YSMJFiles" preferences. Cancel just closes, leaving the
 * stored settings as they were. The dialog appears only after show().
 */
package app.word.playback;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.Locale;

/**
 * 单词识记设置对话框
 */
public class WordSettingsDialog implements View.OnClickListener {
    /**
     * 读音间隔，单位：秒
     */
    public int interval;

    /**
     * 重复次数
     */
    public int repeat;

    /**
     * 是否有字母读音
     */
    public boolean letterSound;

    /**
     * 是否自动跳转
     */
    public boolean autoNext;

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
     * Reads MainApp.settings at construction, so a dialog built before another change to those
     * settings shows the older values.
     */
    public WordSettingsDialog(final Context context) {
        this.context = context;
        view = View.inflate(context, R.layout.dialog_wordsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = view.findViewById(R.id.btOK); // “确定”按钮，点击时保存设置并关闭对话框
        Button btCancel = view.findViewById(R.id.btCancel); // “取消”按钮，点击时返回
        Switch swLetterSound = view.findViewById(R.id.swLetterSound);
        Switch swAutonext = view.findViewById(R.id.swAutonext);
        SeekBar sbInterval = view.findViewById(R.id.sbInterval);
        final SeekBar sbRepeat = view.findViewById(R.id.sbRepeat);
        final TextView tvInterval = view.findViewById(R.id.tvInterval);
        final TextView tvRepeat = view.findViewById(R.id.tvRepeat);
        letterSound = MainApp.settings.letterSound;
        autoNext = MainApp.settings.autoNext;
        interval = MainApp.settings.autoNextInterval;
        repeat = MainApp.settings.autoNextRepeat;
        swLetterSound.setChecked(letterSound);
        swAutonext.setChecked(autoNext);
        // The interval bar runs 0..8 and its position is the number of seconds. The repeat bar
        // runs 0..4 and is offset by one, giving 1..5 repeats.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);
        // Progress is set before the listeners are attached, so the labels are written by hand
        // right after.
        sbInterval.setProgress(interval);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", interval));
        // The stored repeat count maps back to a position one lower; for example, 3 repeats puts
        // the bar at 2.
        sbRepeat.setProgress(repeat - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", repeat));
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                letterSound = checked;
            }
        });
        swAutonext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                autoNext = checked;
            }
        });
        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String text = String.format(Locale.CHINESE, "读音间隔：%d秒", i);
                tvInterval.setText(text);
                // The position is stored as whole seconds: position 4 means 4 seconds between
                // readings.
                interval = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Position 0..4 becomes 1..5 repeats; for example, position 2 stores and shows 3.
                int value = i + 1;
                String text = String.format(Locale.CHINESE, "重复次数：%d次", value);
                tvRepeat.setText(text);
                repeat = value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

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
            // The width is 88% of MainApp.screenWidth, truncated by the cast; the height wraps the
            // content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key cannot close it; the two buttons are the way out.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // The in-memory settings are updated first, so the app uses the new values at once.
            // apply then writes the same four values asynchronously under these keys.
            MainApp.settings.letterSound = letterSound;
            MainApp.settings.autoNext = autoNext;
            MainApp.settings.autoNextInterval = interval;
            MainApp.settings.autoNextRepeat = repeat;
            SharedPreferences settings = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("LetterSound", letterSound);
            editor.putBoolean("AutoNext", autoNext);
            editor.putInt("AutoNextInterval", interval);
            editor.putInt("AutoNextRepeat", repeat);
            editor.apply();
            dialog.dismiss();
        }
        // Cancel, or any click that leaves the dialog showing, only dismisses it. The local fields
        // are discarded and MainApp.settings keeps its values.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
