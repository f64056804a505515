/*
 * Builds the textbook reading-settings dialog: the constructor inflates the layout, seeds six
 * fields from its arguments, mirrors them into seek bars, radio groups and check boxes, and then
 * lets each control write straight back into its field. Nothing is saved until OK, when onClick
 * stores all six in the YSMJFiles preferences and reports them with a first argument of 1; Cancel,
 * while the dialog shows, reports 0 with zeroed values. The callback must really be a
 * TextbookMain.SettingsClick.SettingsResult, because onClick casts it.
 */
package app.textbook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;


import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.textbook.TextbookMain;

import java.util.Locale;

public class TextSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final OnSettingsChangeListener callback;
    public final View view;
    public final Dialog dialog;
    /**
     * Speech speed in tenths: 10 is shown as 1.0; the seek bar holds speed minus 3.
     */
    public int speed;
    /**
     * Seconds reserved for reading along; the seek bar holds readTime minus 1, so progress 0 means
     * 1 second.
     */
    public int readTime;
    /**
     * 1 selects the English-only button and 2 the Chinese-only one; anything else selects the
     * combined button, which the listener stores as 0.
     */
    public int showTextMode;
    public boolean originalSound;
    public boolean showDetail;
    public boolean continueRead;

    /**
     * 构造方法
     */
    public TextSettingsDialog(Context c, OnSettingsChangeListener listener, int sd, int rt, int stm, boolean os, boolean smt, boolean crd) {
        context = c;
        callback = listener;
        view = View.inflate(context, R.layout.dialog_textsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        // 确认按钮
        Button btOK = view.findViewById(R.id.btOK);
        // 取消按钮
        Button btCancel = view.findViewById(R.id.btCancel);
        // 语速调节滑动条
        SeekBar sbSpeed = view.findViewById(R.id.sbSpeed);
        // 语速文本
        TextView tvSpeed = view.findViewById(R.id.tvSpeed);
        // 跟读留停时长
        SeekBar sbReadTime = view.findViewById(R.id.sbReadTime);
        // 留停时长文本
        TextView tvReadTime = view.findViewById(R.id.tvReadTime);
        // 文本显示设置
        RadioGroup rgText = view.findViewById(R.id.rgText);
        // 录音设置
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        // 单词详情
        CheckBox cbDetail = view.findViewById(R.id.cbDetail);
        // 跟读连续模式
        CheckBox cbContinue = view.findViewById(R.id.cbContinue);

        // Seeded from the arguments so that OK saves the unchanged value of any control the user
        // never touches.
        speed = sd;
        readTime = rt;
        showTextMode = stm;
        originalSound = os;
        showDetail = smt;
        continueRead = crd;

        // The controls are seeded before their listeners are attached, so seeding rewrites no
        // field: a showTextMode of 5 stays 5 though the combined button is checked, and an sd
        // below 3 leaves the bar at 0 while speed keeps sd.
        sbSpeed.setProgress(sd - 3);
        double rate = sd / 10.0;
        String str = String.format(Locale.CHINESE, "语速：%.1f", rate);
        // Bands: below 6 very slow, 6–7 rather slow, 8–9 slightly slow, exactly 10 normal, 11–12
        // slightly fast, 13–15 rather fast, 16 and up very fast; so 12 gives 语速：1.2 稍快.
        if (speed < 6) {
            str = str + " 很慢";
        } else if (speed < 8) {
            str = str + " 较慢";
        } else if (speed < 10) {
            str = str + " 稍慢";
        } else if (speed == 10) {
            str = str + " 正常";
        } else if (speed < 13) {
            str = str + " 稍快";
        } else if (speed < 16) {
            str = str + " 较快";
        } else {
            str = str + " 很快";
        }
        tvSpeed.setText(str);
        sbReadTime.setProgress(rt - 1);
        str = String.format(Locale.CHINESE, "跟读预留时长：%d秒", rt);
        tvReadTime.setText(str);
        if (showTextMode == 1) {
            rgText.check(R.id.rbEn);
        } else if (showTextMode == 2) {
            rgText.check(R.id.rbZh);
        } else {
            rgText.check(R.id.rbENZH);
        }
        if (originalSound) {
            rgVoice.check(R.id.rbOrigin);
        } else {
            rgVoice.check(R.id.rbRecord);
        }
        cbDetail.setChecked(showDetail);
        cbContinue.setChecked(continueRead);

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This reverses the seeding offset, so progress 7 gives speed 10, shown as 1.0
                // with the normal label; the band text is rebuilt the same way as in the
                // constructor.
                speed = progress + 3;
                double rate = speed / 10.0;
                String str = String.format(Locale.CHINESE, "语速：%.1f", rate);
                if (speed < 6) {
                    str = str + " 很慢";
                } else if (speed < 8) {
                    str = str + " 较慢";
                } else if (speed < 10) {
                    str = str + " 稍慢";
                } else if (speed == 10) {
                    str = str + " 正常";
                } else if (speed < 13) {
                    str = str + " 稍快";
                } else if (speed < 16) {
                    str = str + " 较快";
                } else {
                    str = str + " 很快";
                }
                tvSpeed.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbReadTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is never negative, so the stored read time is at least 1 second.
                readTime = progress + 1;
                String str = String.format(Locale.CHINESE, "跟读预留时长：%d秒", readTime);
                tvReadTime.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the two single-language buttons maps to 0, the combined mode.
                if (checkedId == R.id.rbEn) {
                    showTextMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    showTextMode = 2;
                } else {
                    showTextMode = 0;
                }
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                originalSound = checkedId == R.id.rbOrigin;
            }
        });

        cbDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDetail = isChecked;
            }
        });

        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueRead = isChecked;
            }
        });

        // 注册点击监听事件
        btOK.setOnClickListener(this);
        // Both buttons share this object's onClick, which tells them apart by view id.
        btCancel.setOnClickListener(this);
    }

    /**
     * 监听接口
     */
    public interface OnSettingsChangeListener {
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        // For OK, the six current values go under fixed keys, and apply() writes them in the
        // background; the callback then gets 1 and the new values.
        if (v.getId() == R.id.btOK) {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("TextSpeed", speed);
            editor.putInt("ReadTime", readTime);
            editor.putInt("ShowTextMode", showTextMode);
            editor.putBoolean("OriginalSound", originalSound);
            editor.putBoolean("ShowTextDetail", showDetail);
            editor.putBoolean("ReadTextContinue", continueRead);
            editor.apply();
            ((TextbookMain.SettingsClick.SettingsResult) callback).onSettingsChanged(1, speed, readTime, showTextMode, originalSound, showDetail, continueRead);
            dialog.dismiss();
        }

        // Every click reaches this check. After OK, dismiss() above has already run; for Cancel, a
        // dialog that is still showing gets a 0 report with zeroed values and closes.
        if (dialog != null && dialog.isShowing()) {
            ((TextbookMain.SettingsClick.SettingsResult) callback).onSettingsChanged(0, 0, 0, 0, false, false, false);
            dialog.dismiss();
        }
    }
}
