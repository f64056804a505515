/*
 * Holds two on/off settings, letterSound and wordAnimate, behind a dialog with two switches and OK
 * and Cancel buttons. Switch changes update the fields at once, but only OK writes them to
 * SharedPreferences. Cancel leaves the stored values alone, though the fields keep their toggled
 * state. Either button dismisses the dialog.
 */
package app.ui.huiben;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjxxyytbx.R;

public class SettingsDialog implements View.OnClickListener{
    public final Context context;
    public final Dialog dialog;
    public final View contentView;
    /**
     * Working copies, seeded from the constructor and changed by the switches before anything is
     * saved.
     */
    public boolean letterSound, wordAnimate;

    //构造方法
    public SettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {

        this.context = context;

        // Inflated with no parent; the constructor only wires the buttons and switches.
        this.contentView = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = (Button) this.contentView.findViewById(R.id.btOK);
        Button btCancel = (Button) this.contentView.findViewById(R.id.btCancel);
        Switch swLetterSound = (Switch) this.contentView.findViewById(R.id.swLetterSound);
        Switch swWordAnimate = (Switch) this.contentView.findViewById(R.id.swWordAnimate);
        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;

        swLetterSound.setChecked(letterSound);
        swWordAnimate.setChecked(this.wordAnimate);

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsDialog.this.letterSound = isChecked;
            }
        });

        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsDialog.this.wordAnimate = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Only OK persists; both values go through one editor, so they are committed together.
        if(v.getId() == R.id.btOK){
            SharedPreferences preferences = this.context.getApplicationContext()
                    .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("HBLetterSound", this.letterSound);
            editor.putBoolean("HBWordAnimate", this.wordAnimate);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, so the click does not block.
            editor.apply();

            this.dialog.dismiss();
        }

        // Handles Cancel. After OK the dialog is no longer showing, so it is not dismissed a
        // second time.
        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();
    }
}
