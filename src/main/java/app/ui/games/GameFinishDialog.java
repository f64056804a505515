/*
 * Builds the end-of-game result dialog from the dialog_gamefinish layout. It fills in the time and
 * rate strings and picks a random title animation from LetterOffsets by outcome; winGifs and
 * loseGifs must be non-empty, since nextInt throws IllegalArgumentException for a bound of 0. Back
 * always reports false to the ResultListener, and Next, wired only when outcome is 1, reports
 * true. Each button dismisses the dialog before calling the listener. show() must be called to
 * attach the inflated view to the window and display it.
 */
package app.ui.games;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import app.util.LetterOffsets;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.GifView;

import java.util.Random;

public class GameFinishDialog {
    public final Dialog dialog;
    public final View contentView;
    public final ResultListener listener;

    @SuppressLint("InflateParams")
    public GameFinishDialog(Context context, String time, String rate, int outcome, ResultListener listener) {
        // Inflated with a null parent, which is what the lint suppression covers; the view is put
        // into the dialog window only in show().
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
        dialog = new Dialog(context, R.style.DialogTools);

        ((TextView) contentView.findViewById(R.id.tvTime)).setText(time);
        ((TextView) contentView.findViewById(R.id.tvRate)).setText(rate);
        Button btBack = (Button) contentView.findViewById(R.id.btBack);
        Button btNext = (Button) contentView.findViewById(R.id.btNext);
        this.listener = listener;
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing guard means repeated taps report at most one result, since the
                // first tap dismisses the dialog.
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    GameFinishDialog.this.listener.onResult(false);
                }
            }
        });

        // outcome 1 shows a win animation and the Next button. -1 shows a lose animation, and
        // any other value a win animation; in both cases Next and its spacer are hidden.
        if(outcome == 1){
            ((GifView)contentView.findViewById(R.id.ivTitle)).setMovieResource(LetterOffsets.winGifs[new Random().nextInt(LetterOffsets.winGifs.length)]);
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                        GameFinishDialog.this.listener.onResult(true);
                    }
                }
            });
        } else {
            ((GifView)contentView.findViewById(R.id.ivTitle)).setMovieResource((outcome == -1) ?
                    LetterOffsets.loseGifs[new Random().nextInt(LetterOffsets.loseGifs.length)] :
                    LetterOffsets.winGifs[new Random().nextInt(LetterOffsets.winGifs.length)]);
            ((Space) contentView.findViewById(R.id.spMiddle)).setVisibility(View.GONE);
            // For any outcome other than 1, Next is hidden and never wired, so Back is the only
            // button that reports a result.
            btNext.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Width is 88% of MainApp.screenWidth, truncated to int: a screenWidth of 1080 gives
            // 950.4, cast to 950. Height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key and outside touches do not close it; only the
            // buttons do.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Receives true for Next and false for Back.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }
}
