/*
 * Builds a tips dialog from the dialog_gametips layout, placing word1 to word3 in tvwWord1 to
 * tvwWord3 and hword1 to hword3 in tvhWord1 to tvhWord3. An empty string hides its view and any
 * other string is shown as is. All six arguments must be non-null, because equals is called on
 * each one. The title gets a random win animation from LetterOffsets, and the Back button
 * dismisses the dialog.
 */
package app.ui.games;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.LetterOffsets;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.games.gameCross;
import com.nordetor.mjxxyytbx.utilitis.GifView;

import java.util.Objects;
import java.util.Random;

public class  GameTipsDialog {
    public final Dialog dialog;
    public final View contentView;
    public final TipsListener listener;

    @SuppressLint("InflateParams")
    public GameTipsDialog(Context context, String word1, String word2, String word3,
                          String hword1, String hword2, String hword3, TipsListener listener) {
        // Inflated with no parent view, which the lint suppression covers.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_gametips, null);
        dialog = new Dialog(context, R.style.DialogTools);

        // Example: word1 "" and word2 "cat" hide tvwWord1 and show cat in tvwWord2. GONE also
        // removes the hidden view from the layout, so it leaves no gap.
        if(word1.equals("")){
            contentView.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
        } else {
            ((TextView)contentView.findViewById(R.id.tvwWord1)).setText(word1);
        }
        if(word2.equals("")){
            contentView.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
        } else {
            ((TextView)contentView.findViewById(R.id.tvwWord2)).setText(word2);
        }
        if(word3.equals("")){
            contentView.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
        } else {
            ((TextView)contentView.findViewById(R.id.tvwWord3)).setText(word3);
        }
        if(hword1.equals("")){
            contentView.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
        } else {
            ((TextView)contentView.findViewById(R.id.tvhWord1)).setText(hword1);
        }
        if(hword2.equals("")){
            contentView.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
        } else {
            ((TextView)contentView.findViewById(R.id.tvhWord2)).setText(hword2);
        }
        if(hword3.equals("")){
            contentView.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
        } else {
            ((TextView)contentView.findViewById(R.id.tvhWord3)).setText(hword3);
        }
        ((GifView)contentView.findViewById(R.id.ivTitle)).setMovieResource(LetterOffsets.winGifs[new Random().nextInt(LetterOffsets.winGifs.length)]);

        Button btBack = (Button) contentView.findViewById(R.id.btBack);
        this.listener = listener;
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    // The listener must be a gameCross.HintListener.TipsCallback, or the cast
                    // throws ClassCastException. It must also be non-null, or requireNonNull
                    // throws NullPointerException. No method is called on it.
                    Objects.requireNonNull((gameCross.HintListener.TipsCallback) GameTipsDialog.this.listener);
                }
            }
        });

    }

    /**
     * Declares no methods, so the dialog can only check the listener's type, as the Back handler
     * does.
     */
    public interface TipsListener {}
}
