/*
 * Shows one quiz item in a dialog. start builds a lettered button for each option line, shows the
 * dialog, and plays the item's sound file from the current book's lesson folder when that file
 * exists. Tapping an option disables all the options, compares the option's index with answer, and
 * shows the verdict and the continue button. Every dismissal, by continue or otherwise, releases
 * the player and passes item.type to the listener, so the caller resumes from onExerciseDone.
 */
package app.ui.ganhuo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.core.model.ExerciseItem;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;

/**
 * One in-lesson quiz while the lesson is paused: the question (text), its options (extra, one a
 * line) and the right option's index (answer); the item's sound file, when the lesson folder has
 * it, plays as the quiz opens. Closing the quiz, answered or not, reports back to the listener.
 */
public class ExerciseTask implements View.OnClickListener, DialogInterface.OnDismissListener {
    public interface Listener {
        void onExerciseDone(int itemType);
    }

    public final Context context;
    public final ExerciseItem item;
    public final Listener listener;
    public final int mode;
    public Dialog dialog;
    public MediaPlayer player;

    public ExerciseTask(Context context, ExerciseItem item, Listener listener, int mode) {
        this.context = context;
        this.item = item;
        this.listener = listener;
        this.mode = mode;
    }

    public void start() {
        View view = View.inflate(context, R.layout.dialog_exercise, null);
        ((TextView) view.findViewById(R.id.tvQuestion)).setText(item.text);
        LinearLayout options = view.findViewById(R.id.llOptions);
        // Options are split only on "\r\n", so text with bare "\n" line ends becomes a single
        // option; a null or blank extra gives no options.
        String[] lines = item.extra == null || item.extra.trim().isEmpty() ? new String[0] : item.extra.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            Button option = new Button(context);
            // Index 0 is labelled "A. " and index 2 "C. "; the same index is the tag that onClick
            // compares with answer.
            option.setText((char) ('A' + i) + ". " + lines[i]);
            option.setAllCaps(false);
            option.setTag(i);
            option.setOnClickListener(this);
            options.addView(option);
        }
        // With no options there is nothing to answer, so continue is the only way to close the
        // quiz from inside it.
        if (lines.length == 0) {
            view.findViewById(R.id.btContinue).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.btContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned below, before show, so it is set by the time this button can
                // be clicked.
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context, R.style.DialogTools);
        dialog.setContentView(view);
        dialog.setOnDismissListener(this);
        dialog.show();

        File sound = new File(MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/lesson/" + item.fileName);
        // A missing file or a player error only skips the sound; the quiz still runs.
        if (item.fileName != null && !item.fileName.isEmpty() && sound.isFile()) {
            try {
                player = new MediaPlayer();
                player.setDataSource(sound.getPath());
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** An option: marks the answer right or wrong, then offers to continue. */
    @Override
    public void onClick(View option) {
        LinearLayout options = (LinearLayout) option.getParent();
        for (int i = 0; i < options.getChildCount(); i++) {
            options.getChildAt(i).setEnabled(false);
        }
        // A null answer becomes "", which matches no option and gives the plain wrong message.
        String answer = item.answer == null ? "" : item.answer.trim();
        TextView result = dialog.findViewById(R.id.tvResult);
        // The Integer tag is compared as text: an answer of " 2 " trims to "2" and matches the
        // third option.
        if (answer.equals(String.valueOf(option.getTag()))) {
            result.setText("回答正确！");
            result.setTextColor(Color.rgb(46, 125, 50));
        } else {
            // Only a digit string inside the option range names the right letter. For example, "5"
            // with three options, or "B", gives the plain wrong message.
            int right = answer.matches("\\d+") ? Integer.parseInt(answer) : -1;
            result.setText(right >= 0 && right < options.getChildCount()
                    ? "回答错误，正确答案是 " + (char) ('A' + right) + "。" : "回答错误。");
            result.setTextColor(Color.rgb(229, 57, 53));
        }
        dialog.findViewById(R.id.btContinue).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (player != null) {
            player.release();
            player = null;
        }
        listener.onExerciseDone(item.type);
    }
}
