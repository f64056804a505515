/*
 * Shows the pattern video settings: text mode, sound source, continuous text and end-of-clip
 * behaviour. The radio groups are preset from the constructor's values, and their change listeners
 * map the checked button back into an int or boolean field. On OK the choices are saved to
 * app-private preferences and reported to the listener. Any other click while the dialog is
 * showing reports code 0 with default values.
 */
package app.study.core.columns.pattern;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.pattern.patternFollow;

public class VideoSettingsDialog implements View.OnClickListener
{
    public interface   SettingsListener {}
    public final Dialog    dialog;
    public final View      view;
    /**
     * Must also be a patternFollow.SettingsClickListener.SettingsCallback: onClick casts it to
     * that type, so any other object makes a click throw ClassCastException.
     */
    public final SettingsListener listener;
    public final Context   context;
    /**
     * Mode ints follow the radio buttons: textMode 1 is rbEn, 2 is rbZh and 0 is rbENZH;
     * completeMode 1 is rbRecycle, 2 is rbPlayNext and 0 is rbStop.
     */
    public int   textMode;
    public boolean   originalSound;
    public boolean continueText;
    public int completeMode;

    public VideoSettingsDialog(Context context, SettingsListener listener, int textMode, boolean originalSound, boolean continueText, int completeMode) {
        this.context = context;
        this.listener = listener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        RadioGroup rgText = view.findViewById(R.id.rgText);
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = view.findViewById(R.id.cbContinue);
        RadioButton rbPlayNext = view.findViewById(R.id.rbPlayNext);
        // With rbPlayNext hidden, the user can pick only rbRecycle or rbStop; a passed
        // completeMode of 2 is kept unless the user changes the group.
        rbPlayNext.setVisibility(View.GONE);

        this.textMode  = textMode;
        this.completeMode = completeMode;
        this.originalSound = originalSound;
        this.continueText = continueText;
        // Presetting happens before the change listeners are attached, so these check calls do not
        // rewrite the fields. An out-of-range textMode such as 3 shows rbENZH but stays 3 until
        // the user picks another button.
        rgText.check(this.textMode == 1 ? R.id.rbEn : this.textMode == 2 ? R.id.rbZh : R.id.rbENZH);
        rgOnComplete.check(this.completeMode == 1 ? R.id.rbRecycle : this.completeMode == 2 ? R.id.rbPlayNext : R.id.rbStop);
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(this.continueText);

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
                VideoSettingsDialog.this.textMode = i == R.id.rbEn ? 1 : i == R.id.rbZh ? 2 : 0;
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
                VideoSettingsDialog.this.completeMode = i == R.id.rbRecycle ? 1 : i == R.id.rbPlayNext ? 2 : 0;
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
                VideoSettingsDialog.this.originalSound = i == R.id.rbOrigin;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                VideoSettingsDialog.this.continueText = b;
            }
        });
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
        // The values are saved with apply, which writes the preferences file in the background,
        // and then the listener gets code 1 with the chosen values.
        if(view.getId() == R.id.btOK) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("PatternShowTextMode", textMode);
            editor.putInt("PatternCompleteMode", completeMode);
            editor.putBoolean("PatternOriginalSound", originalSound);
            editor.putBoolean("PatternReadTextContinue", continueText);
            editor.apply();
            ((patternFollow.SettingsClickListener.SettingsCallback) listener).onSettingsChanged(1, textMode, originalSound, continueText, completeMode);
            dialog.dismiss();
        }
        // After OK the dialog was dismissed above and is no longer showing, so this branch serves
        // the other button: it reports code 0 with all-default values.
        if(dialog != null && dialog.isShowing()) {
            ((patternFollow.SettingsClickListener.SettingsCallback) listener).onSettingsChanged(0, 0, false,false, 0);
            dialog.dismiss();
        }
    }
}
