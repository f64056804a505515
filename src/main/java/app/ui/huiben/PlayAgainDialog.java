/*
 * Builds the end-of-round dialog for HuibenGameResultListener from the shared dialog_gamefinish
 * layout, relabelling its Next button as a play-again button. Time and rate fill the text views.
 * outcome picks a random win or lose title animation from LetterOffsets, whose arrays must be
 * non-empty. Back reports false and the play-again button reports true, each after dismissing the
 * dialog.
 */
package app.ui.huiben;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import app.util.LetterOffsets;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.utilitis.GifView;

import java.util.Random;

public class PlayAgainDialog {
    public final Dialog dialog;
    public final View contentView;
    public final ResultListener listener;

    @SuppressLint("InflateParams")
    public PlayAgainDialog(Context context, String time, String rate, int outcome, ResultListener listener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
        dialog = new Dialog(context, R.style.DialogTools);

        ((TextView) contentView.findViewById(R.id.tvTime)).setText(time);
        ((TextView) contentView.findViewById(R.id.tvRate)).setText(rate);
        Button btBack = (Button) contentView.findViewById(R.id.btBack);
        Button btNext = (Button) contentView.findViewById(R.id.btNext);
        // Same layout and ids as GameFinishDialog; only the Next caption differs.
        btNext.setText("我还要玩");
        this.listener = listener;
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check stops a second tap from reporting again once the first has
                // dismissed the dialog.
                if (dialog != null && dialog.isShowing()){
                    // ResultListener declares no methods, so the listener is cast to
                    // HuibenGameResultListener to call onResult; any other implementation makes
                    // the cast throw ClassCastException.
                    dialog.dismiss();
                    ((HuibenGameResultListener) PlayAgainDialog.this.listener).onResult(false);
                }
            }
        });

        // outcome 1 shows a win animation and keeps the replay button. -1 shows a lose
        // animation and any other value a win animation; both hide the button and its spacer.
        if(outcome == 1){
            ((GifView)contentView.findViewById(R.id.ivTitle)).setMovieResource(LetterOffsets.winGifs[new Random().nextInt(LetterOffsets.winGifs.length)]);
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                        ((HuibenGameResultListener) PlayAgainDialog.this.listener).onResult(true);
                    }
                }
            });
        } else {
            ((GifView)contentView.findViewById(R.id.ivTitle)).setMovieResource((outcome == -1) ?
                    LetterOffsets.loseGifs[new Random().nextInt(LetterOffsets.loseGifs.length)] :
                    LetterOffsets.winGifs[new Random().nextInt(LetterOffsets.winGifs.length)]);
            ((Space) contentView.findViewById(R.id.spMiddle)).setVisibility(View.GONE);
            // Here the button is hidden and has no listener, so only a false result can be
            // reported.
            btNext.setVisibility(View.GONE);
        }
    }

    /**
     * Empty type, which is why both handlers cast to the concrete listener.
     */
    public interface ResultListener {}
}
