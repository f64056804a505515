/*
 * Shows one hint fill-in exercise from the current unit. The question words and blanks are laid
 * out in wrapped rows, a shuffled letter keypad is built for the selected blank, and the typed
 * answers are graded against several accepted answer sets. onViewCreated reads the exercise at
 * unitInfo.StudyingIndex, sets up the audio, the hint label and the wrong-book button, builds the
 * blanks and then calls selectBlank(0). The letter and keypad touch listeners edit the blank at
 * selectedIndex, and checkAnswers colours every blank, stores userAnswer, percent and score, and
 * reports them. The static pinnedSetIndex is shared by all blanks, so callers reset it to -1
 * before each full check; navigation picks the next page from each exercise's type.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import app.common.FileUtils;
import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * exerType11 - 提示填空练习页面
 */
public class exerType11 extends BaseFragment {

    /**
     * Bound once, when the fragment is constructed. Reassigning MainApp.currentBook.currentUnit
     * later does not change which unit this page uses. An _id of -400 switches titles, navigation
     * targets and the wrong-book button to their wrong-book variants throughout.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Id returned by the most recent wrong-book request. onResponse ignores replies whose id
     * differs, and it also ignores every reply while this is still null because no request was
     * sent.
     */
    public String wrongBookRequestId;

    public exerType11() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    /**
     * Static, so one value is shared by every BlankSlot and every instance of this page. It holds
     * the index of the answer set the first correct blank matched, and -1 means no set is pinned
     * yet. It must be reset to -1 before each full check (this happens on view creation and before
     * the OK-button check).
     * The next button's silent check resets it as well.
     */
    public static int pinnedSetIndex;
    /**
     * One BlankSlot per "___" token of the question, in reading order, so a slot's position in
     * this list equals its index field. The list is recreated empty on every onViewCreated, even
     * when nothing is built into it.
     */
    public ArrayList<BlankSlot> blanks;

    /* *
    * we need a bit more info: how many blanks there are where
    * they are located within the greater sentence, and what
    * options they have
    * */
    public static class BlankSlot{
        /**
         * Position of the slot in blanks; it stays -1 until the slot is added.
         */
        public int index=-1;
        public TextView textView;
        /**
         * Entry i is this blank's answer in answer set i, so the length equals the number of sets.
         * A set with fewer parts than there are blanks contributes "" here.
         */
        public String[] options;
        /**
         * Starts empty, and each option longer than every earlier one is appended after a "/". For
         * options "cat", "dog", "lion" it becomes "/cat/lion", because "dog" is not longer than
         * "cat". selectBlank strips the slashes to choose the keypad letters.
         */
        public String answerText="";
        public String longestOption="";
        /**
         * Besides sizing the blank, this caps typing: LetterTouchListener accepts letters only
         * while the shown text is shorter than this value plus 2.
         */
        public int longestOptionLength=0;
        /**
         * With no pinned set, the options are scanned in order and the first match pins that set's
         * index, so every later call must match that same set. With sets "a^b" and "c^d", checking
         * "c" pins set 1, and a following "b" is then compared with "d" and fails. Matching is
         * exact and case-sensitive.
         */
        public boolean checkAnswer(String str){
            if(pinnedSetIndex >= 0){
                return this.options[pinnedSetIndex].equals(str);
            }
            for(int i = 0; i < this.options.length; i++){
                if(this.options[i].equals(str)){
                    pinnedSetIndex=i;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A countdown whose only effect is on finish: it puts the tap prompt back into tipsText so the
     * hint can be revealed again. Ticks do nothing.
     */
    public class HintTimer extends CountDownTimer {

        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Guards against touching the views after the page is torn down, because the timer can
            // still fire.
            if (destroyed) return;
            if (getContext() != null)
                if (tipsText != null)
                    tipsText.setText("点击偷看");
        }
    }

    /**
     * Attached to tipsText itself and reads the hint from that view's tag. It reveals the hint
     * only while the label shows the tap prompt, so tapping while the hint or the correct answer
     * is shown does nothing.
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (tipsText.getText().equals("点击偷看")) {
                String hint = (String) view.getTag();
                tipsText.setText(hint);
                // Cancel followed by start restarts the full 3-second countdown from this tap.
                // hintTimer is null only when the exercise has no answer text, and in that case
                // this listener is never attached.
                if (hintTimer != null) {
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }
    /**
     * Created only when the exercise has answer text. It is started on the first hint tap, not on
     * page entry.
     */
    public HintTimer hintTimer;
    public TextView tipsText;
    public ExerciseItem exercise;//our current exercise
    /**
     * Index into blanks of the blank that the letter and keypad listeners edit. selectBlank sets
     * it.
     */
    public int selectedIndex;
    /**
     * Image level 1 means graded with score 3 or more, level 0 means graded lower, and level 2
     * means not graded yet.
     */
    public ImageView resultIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "ExerType11";
        return inflater.inflate(R.layout.fragment_exertype11, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops and releases the player, then nulls it so a later AudioPlayListener call skips
        // playback. Cancelling the timer stops onFinish from writing into a view that is going
        // away.
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (hintTimer != null)
            hintTimer.cancel();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // -400 marks the wrong-book unit; every other unit is shown as regular synchronized
        // practice.
        mainActivity.setBarTitles( this.unitInfo._id == -400 ? "错题本" : "同步练习", "提示填空题");
        // The assignment inside the condition loads exercise when the index is in range. If the
        // index is past the end or the entry is null, the page navigates back to the wrong-book
        // list or the exercise start and builds nothing.
        if (this.unitInfo.StudyingIndex >= this.unitInfo.m_exerlist.size()
                || (this.exercise = this.unitInfo.m_exerlist.get(this.unitInfo.StudyingIndex)) == null) {
            mainActivity.navController.navigate(this.unitInfo._id == -400 ?
                    R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btn_pre = rootView.findViewById(R.id.btPre);
        btn_nxt = rootView.findViewById(R.id.btNxt);
        Button btn_goback = rootView.findViewById(R.id.btGoback);
        ImageView iv_menu = rootView.findViewById(R.id.ivMenu);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        LinearLayout  linearQuestions = rootView.findViewById(R.id.llQuestions);
        tipsText = rootView.findViewById(R.id.tvTips);
        linearLetters = rootView.findViewById(R.id.llLetters);
        audioIcon = rootView.findViewById(R.id.ivAudio);
        // Cleared before the restored answers further down are checked, so a set pinned on a
        // previous page cannot leak into this one.
        pinnedSetIndex = -1;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.playClickSound();
                // In state 0 the back arrow returns to the list; in any other state it jumps to
                // the finish page, which the go-back button also does.
                if (unitInfo.m_Exerstate == 0) {
                    mainActivity.navController.navigate(unitInfo._id == -400 ?
                            R.id.id_exerbook : R.id.id_exerstart, null, null);
                } else {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        iv_menu.setOnClickListener(new MenuClickListener());

        final int exerciseTotal = this.unitInfo.m_exerlist.size();
        // The position is shown 1-based: StudyingIndex 0 of 5 exercises displays "1/5".
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", this.unitInfo.StudyingIndex + 1, exerciseTotal));
        btn_pre.setText("上一题");
        // INVISIBLE, rather than GONE, keeps the button's space so the row does not shift on the
        // first exercise.
        if (this.unitInfo.StudyingIndex == 0)
            btn_pre.setVisibility(View.INVISIBLE);
        else
            btn_pre.setVisibility(View.VISIBLE);

        // NavClickListener chooses its action by comparing this exact text, so these two strings
        // must stay in step with it.
        btn_nxt.setText((this.unitInfo.StudyingIndex == exerciseTotal - 1) ? "结束" : "继续");

        Space space = rootView.findViewById(R.id.spGoback);
        if (this.unitInfo.m_Exerstate == 0) {
            btn_goback.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            btn_goback.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            btn_goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView title = rootView.findViewById(R.id.tvExerciseInfo);
        title.setText(this.exercise.options);
        NavClickListener navClickListener = new NavClickListener();
        btn_pre.setOnClickListener(navClickListener);
        btn_nxt.setOnClickListener(navClickListener);

        KeypadTouchListener keypadTouchListener = new KeypadTouchListener();
        // Kept in a field because selectBlank attaches this one listener to every letter key it
        // creates.
        letterTouchListener = new LetterTouchListener();

        final Button bt_clear = rootView.findViewById(R.id.btClear);
        final Button bt_del = rootView.findViewById(R.id.btDel);
        final Button bt_ok = rootView.findViewById(R.id.btOK);
        bt_clear.setText("清空");
        bt_ok.setText("确定");
        bt_del.setText("删除");
        // KeypadTouchListener dispatches on the button label, so the three texts set above must
        // match its switch cases exactly.
        bt_clear.setOnTouchListener(keypadTouchListener);
        bt_del.setOnTouchListener(keypadTouchListener);
        bt_ok.setOnTouchListener(keypadTouchListener);

        String filename = this.exercise.audioFile;

        AudioPlayListener audioPlayListener = new AudioPlayListener();

        // Looked up under the book's own audio folder. A missing, non-file or empty result hides
        // the audio icon entirely.
        String audioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + filename;
        File file = new File(audioPath);

        if(file.exists() && file.isFile() && file.length() > 0) {
            audioIcon.setVisibility(View.VISIBLE);
            audioIcon.setTag(audioPath);
            audioIcon.setImageLevel(1);
            audioIcon.setImageResource(R.drawable.ic_playdd);
            audioIcon.setOnClickListener(audioPlayListener);

            // Created only for a playable file, so mediaPlayer stays null on pages without audio.
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioIcon.setImageResource(R.drawable.ic_pausedd);
                }
            });
            // Puts the play icon back after playback ends, unless the view has already been
            // destroyed.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (destroyed) return;
                    if(audioIcon != null) {
                        audioIcon.setImageResource(R.drawable.ic_playdd);
                    }
                }
            });
            // Invoking the listener directly starts playback automatically on page entry, using
            // the path stored in the icon's tag.
            audioPlayListener.onClick(audioIcon);
        } else{
            audioIcon.setImageResource(R.drawable.ic_playdd);
            audioIcon.setVisibility(View.GONE);
        }

        // Captured as a final local so the click listener below can read it.
        final int exerciseId = this.exercise.id;
        Button bt_wrongbook = rootView.findViewById(R.id.btAddexercise);
        if(this.unitInfo._id == -400) {
            bt_wrongbook.setText("移出错题本");
            Drawable bt_wrongbook_bg = getResources().getDrawable(R.drawable.ic_remove_word);
            // setCompoundDrawables uses the drawable's bounds as given, so they are set to 24dp
            // square first. The wrong-book unit gets the remove label and icon, and every other
            // unit gets the add version.
            bt_wrongbook_bg.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            bt_wrongbook.setCompoundDrawables(null,bt_wrongbook_bg,null,null);
        }else{
            bt_wrongbook.setText("加入错题本");
            Drawable bt_wrongbook_bg = getResources().getDrawable(R.drawable.ic_add_word);
            bt_wrongbook_bg.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            bt_wrongbook.setCompoundDrawables(null,bt_wrongbook_bg,null,null);
        }
        bt_wrongbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only positive exercise ids are sent. exerBookChanged is raised before the
                // request is sent, and the reply to function 132 is handled in onResponse.
                if (exerciseId > 0) {
                    MainApp.currentBook.exerBookChanged = true;
                    ApiRequest ar = new ApiRequest(mainActivity);
                    // The returned id is kept so onResponse handles only the reply to this
                    // request.
                    wrongBookRequestId = ar.request(String.valueOf(132),
                            String.valueOf(exerciseId),
                            String.valueOf(unitInfo._id));
                }
            }
        });
        // Answer sets are separated by "/" and the blanks within a set by "^".
        // "cat^dog/kitten^puppy" becomes the hint "【cat】【dog】/【kitten】【puppy】": the first replace
        // gives "cat^dog】/【kitten^puppy", the second replaces each "^" with "】【", and the brackets
        // wrap the ends.
        String supplement = this.exercise.answer;
        //0. Hint, shown on tap and replaced by the tap prompt again when the timer runs out
        if(!TextUtils.isEmpty(supplement)) {
            //have a hint countdown
            String hint = new StringBuilder().append("【")
                    .append(supplement
                            .replace("/", "】/【")
                            .replace("^", "】【"))
                    .append("】")
                    .toString();

            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText("点击偷看");
            // HintClickListener reads the hint from this tag when it swaps it in for the prompt.
            tipsText.setTag(hint);
            tipsText.setOnClickListener(new HintClickListener());
            // Created but not started, so the first countdown begins with the first hint tap.
            hintTimer = new HintTimer(3000, 3000);
        } else{
            // Without answer text, hintTimer stays null, and the check below also skips building
            // any blanks.
            tipsText.setVisibility(View.GONE);
        }
        //3. now we build the sentence...
        // parse the text for the blanks
        blanks = new ArrayList<>();

        String question = this.exercise.question;

        // Both strings are required. Otherwise blanks stays empty, so selectBlank is never called
        // and checkAnswers returns without grading.
        if (!TextUtils.isEmpty(supplement) && !TextUtils.isEmpty(question)) {
            // each answer set, split into the answer for each blank
            ArrayList<String[]> thoseBlanks = new ArrayList<>();
            // "cat^dog/kitten^puppy" yields [["cat","dog"],["kitten","puppy"]], one array per set
            // with one entry per blank.
            for (int j=0;j<supplement.split("/").length;j++){
                thoseBlanks.add(supplement.split("/")[j].split("\\^"));
            }
            // lines are separated by ^
            String[] lines = question.split("\\^");
            ViewGroup.LayoutParams layoutParams;
            LinearLayout.LayoutParams lineParams;
            int lineWidth=0;
            LinearLayout thisLine = null;
            // available row width
            int SCREEN_WIDTH = MainApp.screenWidth - (int) (MainApp.density * 64.0F + 0.5F);
            for (String line : lines){
                // split it so we have a word at a time
                String[] parts = line.split(" ");
                for(String part : parts){
                    if(part.equals("___")){
                        //turn into blank to draw
                        final int blankIndex = blanks.size();
                        BlankSlot newBlank = new BlankSlot();
                        if(newBlank.options == null)
                            newBlank.options = new String[0];
                        // options grows by one slot per set, which keeps option i tied to set i,
                        // the index that checkAnswer pins.
                        for (String[] thatBlank : thoseBlanks) {
                            newBlank.options = Arrays.copyOf(newBlank.options, newBlank.options.length + 1);
                            if (blankIndex < thatBlank.length) {
                                String answer = thatBlank[blankIndex];
                                newBlank.options[newBlank.options.length - 1] = answer;

                                if (answer.length() > newBlank.longestOptionLength) {
                                    newBlank.longestOptionLength = answer.length();
                                    newBlank.longestOption = answer;
                                    newBlank.answerText += "/" + answer;
                                }
                            } else {
                                // A set with too few parts stores "" here. An empty blank
                                // therefore matches that set.
                                newBlank.options[newBlank.options.length - 1] = "";
                            }
                        }
                        newBlank.index = blanks.size();
                        blanks.add(newBlank);
                        newBlank.textView = new TextView(mainActivity);
                        newBlank.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                        newBlank.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        newBlank.textView.setPadding(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        newBlank.textView.setGravity(Gravity.CENTER);
                        // The width is the longest option plus four "X" characters of room. With
                        // no non-empty option it falls back to the width of "XXXX" alone.
                        float textLength = newBlank.textView.getPaint().measureText(newBlank.longestOption+"XXXX");
                        lineParams = new LinearLayout.LayoutParams((int)textLength, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lineParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        lineParams.gravity = Gravity.CENTER;
                        newBlank.textView.setLayoutParams(lineParams);
                        //now, if we are getting greater than our target area width
                        int thisWidth = ((int) textLength + getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2);
                        int requiredWidth = lineWidth + thisWidth;
                        // An element joins the current row only if the running width still fits;
                        // otherwise a new row starts holding just this element. With a budget of
                        // 1000px, a used width of 900 and an element of 150, 1050 exceeds 1000 and
                        // the new row starts at 150. A null thisLine forces a new row at the start
                        // of each line.
                        if(thisLine != null && requiredWidth <= SCREEN_WIDTH){
                            lineWidth = requiredWidth;
                        }
                        else{
                            //next line
                            thisLine = new LinearLayout(mainActivity);
                            layoutParams = FileUtils.rowParams(thisLine, LinearLayout.HORIZONTAL, Gravity.LEFT,
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((LinearLayout.LayoutParams)layoutParams).gravity = Gravity.LEFT;
                            thisLine.setLayoutParams(layoutParams);
                            linearQuestions.addView(thisLine);
                            lineWidth = thisWidth;
                        }
                        thisLine.addView(newBlank.textView);
                        // Tapping a blank makes it the one being edited and rebuilds the keypad
                        // from that blank's letters.
                        newBlank.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int lastIndex = pinnedSetIndex;
                                selectBlank(newBlank.index);
                            }
                        });
                    }
                    else {
                        //regular text though - like a TextView
                        TextView textView = new TextView(mainActivity);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0,0,0,0);
                        lineParams=new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lineParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0);
                        lineParams.gravity=Gravity.BOTTOM;
                        textView.setLayoutParams(lineParams);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setText(part);
                        textView.setGravity(Gravity.BOTTOM);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // Words wrap under the same rule as blanks, and their running width is
                        // shared with them.
                        float textLength=textView.getPaint().measureText(part)+textView.getPaddingLeft()+textView.getPaddingRight();
                        int thisWidth = ((int)textLength+getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2);
                        //now, if we are getting greater than our target area width
                        int requiredWidth = lineWidth + thisWidth;
                        if(thisLine != null && requiredWidth <= SCREEN_WIDTH){
                            lineWidth = requiredWidth;
                        }
                        else{
                            //next line
                            thisLine = new LinearLayout(mainActivity);
                            layoutParams = FileUtils.rowParams(thisLine, LinearLayout.HORIZONTAL, Gravity.LEFT,
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((LinearLayout.LayoutParams)layoutParams).gravity = Gravity.LEFT;
                            thisLine.setLayoutParams(layoutParams);
                            linearQuestions.addView(thisLine);
                            lineWidth = thisWidth;
                        }
                        thisLine.addView(textView);
                    }
                }
                // Every "^"-separated line ends with a 1px grey separator. Resetting thisLine and
                // lineWidth makes the next line start on a fresh row.
                View spSplit = new View(mainActivity);
                lineParams=new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1);
                lineParams.setMargins(
                        0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                spSplit.setLayoutParams(lineParams);
                spSplit.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                linearQuestions.addView(spSplit);
                thisLine = null;
                lineWidth = 0;
            }
            //Now, kick off the selection & letters for the first blank
            selectBlank(0);
            /*
             * if we are re-visiting the question, indicate any previous outcomes so the user
             * can see which were right or wrong, and both the correct and user given answer
             * */
            if (this.exercise.score >= 0) {
                // A score of 0 or more means the exercise was graded before, since checkAnswers
                // sets it. Scores of 3 and up show the right icon.
                if (this.exercise.score >= 3)
                    resultIcon.setImageLevel(1);
                else
                    resultIcon.setImageLevel(0);
                /*
                 * show the previously given answers, coloured by whether they were right
                 * */
                if (this.blanks != null && this.exercise.userAnswer != null) {
                    // Restored only when the part count equals the blank count. String.split drops
                    // trailing empty parts, so a stored answer whose last blanks were empty yields
                    // fewer parts and is not restored.
                    final String[] answers = this.exercise.userAnswer.split("\\^");
                    if (this.blanks.size() == answers.length) {
                        for (int j=0; j < this.blanks.size(); j++) {
                            BlankSlot blank = this.blanks.get(j);
                            String text = answers[j];
                            blank.textView.setText(Html.fromHtml("<b>"+text+"</b>"));
                            // pinnedSetIndex is -1 at this point, so the first restored blank
                            // that matches pins the set for the rest.
                            blank.textView.setTextColor(blank.checkAnswer(text)
                                    ? getResources().getColor(R.color.colorRight)
                                    : getResources().getColor(R.color.colorWrong));
                        }
                    }
                }
                // Built in the same bracket format as the hint. On a revisit it replaces the tap
                // prompt, so the hint is not revealed by tapping until the timer runs.
                String correctAnswer = new StringBuilder().append("【")
                        .append(supplement
                                .replace("/", "】/【")
                                .replace("^", "】【"))
                        .append("】")
                        .toString();
                String answerShown = String.format(Locale.CHINESE,"正确答案：%s", correctAnswer);
                tipsText.setText(answerShown);
            }
            else {
                // Not graded yet.
                resultIcon.setImageLevel(2);
            }
        }
    }
    /* *
    * just responding to the button
    */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Previous never goes below index 0. Navigation uses the type of the exercise at the
            // new index, and it may re-open this same page type with a different StudyingIndex.
            if (view == btn_pre) {
                mainActivity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                navigateToExercise(exerType11.this, unitInfo.StudyingIndex);
            } else if (view == btn_nxt) {
                // Grades silently (withSound=false), without sounds, before leaving, so the result is
                // stored even if OK was never pressed.
                pinnedSetIndex = -1;
                checkAnswers(exerType11.this, false);
                // "继续" pre-increments StudyingIndex, so the next page reads the following
                // exercise. "结束" goes to the finish page. Grading has already happened above in
                // both cases.
                if (btn_nxt.getText().equals("继续")) {
                    navigateToExercise(exerType11.this, ++unitInfo.StudyingIndex);
                } else if (btn_nxt.getText().equals("结束")) {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }
    /**
     * Null when the exercise has no playable audio and after onDestroyView.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Reads the file path from the clicked view's tag. Taps during playback are ignored, so
     * playback never restarts midway. Otherwise the player is reset, given the file, prepared
     * synchronously and started. An IOException is logged and nothing plays.
     */
    public class AudioPlayListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            String audioPath = (String) view.getTag();
            if(audioPath == null) return;
            if (!FileUtils.exists(audioPath))
                return;
            if(mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    return;
                }
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }
    /* *
     * navigates to the page matching the type of the exercise at the given index
     * */
    public static void navigateToExercise(exerType11 exerTypeFragment, int index) {
        // Types 11 and 13 both open this page. Any type not listed, such as 10 or 12, causes no
        // navigation at all.
        switch (exerTypeFragment.unitInfo.m_exerlist.get(index).type) {
            case 1:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype1, null, null);
                return;
            case 2:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype2, null, null);
                return;
            case 3:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype3, null, null);
                return;
            case 4:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype4, null, null);
                return;
            case 5:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype5, null, null);
                return;
            case 6:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype6, null, null);
                return;
            case 7:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype7, null, null);
                return;
            case 8:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype8, null, null);
                return;
            case 9:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype9, null, null);
                return;
            case 11:
            case 13:
               exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype11, null, null);
               return;
            case 14:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype14, null, null);
                return;
            case 15:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype15, null, null);
                return;
            case 16:
                exerTypeFragment.mainActivity.navController.navigate(R.id.id_exertype16, null, null);
        }
    }
    /* * 任意一次判断即可。则退出判断循环，并存留当前对应的正确答案序号，以下还有对应序号的答案均进行选取判断*/
    public static void checkAnswers(exerType11 fragment, boolean withSound){
        // Without blanks nothing is graded, and score, userAnswer and submitted stay as they were.
        if(fragment.blanks == null || fragment.blanks.size() <= 0){
            return;
        }
        int correctAnswers=0;
        StringBuilder answerBuilder = new StringBuilder();
        // Callers reset pinnedSetIndex first. The first blank that matches any set then pins that
        // set for every blank after it in this loop.
        for (BlankSlot slot: fragment.blanks) {
            String answerShown = slot.textView.getText().toString();
            answerBuilder.append(answerShown).append("^");
            if (slot.checkAnswer(answerShown)) {
                correctAnswers++;
                slot.textView.setTextColor(fragment.getResources().getColor(R.color.colorRight));
            } else {
                slot.textView.setTextColor(fragment.getResources().getColor(R.color.colorWrong));
            }
        }
        // The texts are joined with "^", the same separator onViewCreated splits on when it
        // restores the blanks on a revisit.
        fragment.exercise.userAnswer = FileUtils.trimEnd(answerBuilder, 1,0);
        // The integer division happens before Math.round. For 2 of 3 correct: 2002/3 = 667, so
        // score = 667/200 = 3, which counts as right. For 1 of 3: 333 gives score 1. All correct
        // gives 1001 and score 5.
        fragment.exercise.percent = Math.round(1001 * correctAnswers / fragment.blanks.size());
        fragment.exercise.score = fragment.exercise.percent / 200;
        final String supplement = fragment.exercise.answer;
        final String hint = "【"+supplement.replace("/", "】/【").replace("^","】【")+"】";
        final String display = String.format(Locale.CHINESE,"正确答案：%s", hint);
        // The hint's countdown must not put the prompt back over the correct answer.
        if (fragment.hintTimer != null) fragment.hintTimer.cancel();
        fragment.tipsText.setText(display);
        //友好的图标引导
        if (fragment.exercise.score >= 0) {
            // A score of 3 or more needs a percent of at least 600, which means at least 3 of 5,
            // or 2 of 3, blanks correct. Sounds play only when withSound is true, that is, from
            // the OK button.
            if (fragment.exercise.score >= 3) {
                fragment.resultIcon.setImageLevel(1);
                if (withSound) fragment.mainActivity.playRightSound();
            }
            else {
                fragment.resultIcon.setImageLevel(0);
                if (withSound) fragment.mainActivity.playWrongSound();
            }
        }
        else {
            fragment.resultIcon.setImageLevel(2);
        }
        // Only units with a positive _id report their results, so the wrong-book unit (-400) is
        // neither reported nor flagged for saving. Request 130 carries the record id, the exercise
        // id, the score, the percent and the joined answers.
        if (fragment.unitInfo._id > 0) {
            //report the result of this exercise
            fragment.unitInfo.dataupdated = true; //flag the book data needs saving
            String funcid = "130";
            String exerciseItemId = String.valueOf(fragment.exercise.recordId);
            String exerciseId = String.valueOf(fragment.exercise.id);
            String rating = String.valueOf(fragment.exercise.score);
            String score = String.valueOf(fragment.exercise.percent);
            ApiRequest api = new ApiRequest(fragment.mainActivity);
            api.request(funcid, exerciseItemId, exerciseId,
                    rating, score, fragment.exercise.userAnswer);
        }
        // Marked submitted whether or not a report was sent.
        fragment.exercise.submitted = true;
    }
    public LetterTouchListener letterTouchListener;
    public Button btn_pre, btn_nxt;
    public LinearLayout linearLetters;
    public ImageView audioIcon;
    /**
     * On release, appends the tapped key's letter to the blank at selectedIndex. When the longest
     * option is "lion", up to 6 letters are accepted, and further taps play the wrong sound
     * instead. The text is rewritten as bold HTML, and getText returns it without the tags. Every
     * event is consumed.
     */
    public class LetterTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            //no blanks to fill in
            if (blanks == null)
                return true;
            /*
             * the blank being edited is blanks.get(selectedIndex)*/
            if(selectedIndex < 0 || selectedIndex >= blanks.size()) return true;
            BlankSlot blank = blanks.get(selectedIndex);

            //down event is when we first touch the thing...
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // ACTION_CANCEL restores the background but, unlike ACTION_UP, types nothing.
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String letter = ((TextView) view).getText().toString();
                String textShown = blank.textView.getText().toString();
                if(textShown.length() < blank.longestOptionLength+2){
                    mainActivity.playClickSound();
                    blank.textView.setText(Html.fromHtml("<b>"+(textShown+letter)+"</b>"));
                }
                else{
                    mainActivity.playWrongSound();
                }
            }
            return true;
        }
    }
    /**
     * Gives the yellow press feedback and runs the action named by the released button's label.
     * With no valid selected blank, even OK does nothing, because the early returns come first.
     */
    public class KeypadTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //no blanks to fill in
            if (blanks == null)
                return true;
            /*
             * the blank being edited is blanks.get(selectedIndex)*/
            if(selectedIndex < 0 || selectedIndex >= blanks.size()) return true;
            BlankSlot blank = blanks.get(selectedIndex);

            //down event is when we first touch the thing...
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled touch runs no action.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String btnText = ((Button) v).getText().toString();
                switch (btnText) {
                    case "确定":
                        // Cleared so this check pins a set afresh from the current texts rather
                        // than from an earlier check.
                        pinnedSetIndex = -1;
                        checkAnswers(exerType11.this, true);
                        break;
                    case "清空":
                        mainActivity.playClickSound();
                        blank.textView.setText("");
                        // Restores the neutral colour that grading may have changed to right or
                        // wrong.
                        blank.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除":
                        mainActivity.playClickSound();
                        String textShown = blank.textView.getText().toString();
                        // On an already empty blank only the click sound plays and the text stays
                        // empty.
                        if (textShown.length() > 0) {
                            textShown = textShown.substring(0, textShown.length()-1);
                            blank.textView.setText(Html.fromHtml("<b>"+textShown+"</b>"));
                        }
                        break;
                }
            }
            return true;
        }
    }
    @Override
    public void onResponse(int function, String requestID,
            JSONArray response, String responseString, byte[] responseData){
        // Only the wrong-book reply (function 132) is handled. Its message depends on the unit:
        // removing in the wrong-book unit, adding elsewhere.
        if (function == 132){
            //only handle the response to our own request
            if(!requestID.equals(this.wrongBookRequestId)) return;
            String operString = (this.unitInfo._id == -400) ? "移出" : "添加";
            String outMessage = responseString.equals("OK")
                    ? operString + "错题本成功。"
                    : "未能正确" + operString + "错题本，请稍后再试。";
            Toast.makeText( mainActivity, outMessage, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Highlights the blank at index and rebuilds the keypad from that blank's answerText. The keys
     * are its distinct characters in first-seen order, plus random lowercase letters up to
     * extraLetters more, or else the whole alphabet, shuffled and spread over balanced rows. If
     * index matches no blank, every blank is shown unselected and the old keypad stays.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int index){
        if(blanks == null){
            return;
        }
        if(linearLetters == null){
            return;
        }
        // selectedIndex is the blank being edited. It is separate from the static
        // pinnedSetIndex, which is the pinned answer set.
        selectedIndex = index;
        LinearLayout thisLine = null;
        BlankSlot selectedSlot = null;
        //have each blank highlighted in turn visually as you go through them...
        for(int i=0;i<blanks.size();i++){
            BlankSlot slot = blanks.get(i);
            if(i  == index) {
                slot.textView.setBackgroundResource(R.drawable.layer_editing);
                selectedSlot = slot;
            } else
                slot.textView.setBackgroundResource(R.drawable.layer_edit);
        }
        if (selectedSlot == null)
            return;
        linearLetters.removeAllViews();
    /*
        * #1: hang on to the individual letters
        * we need to get the list of letter components for the selected blank*/
        String answerText = selectedSlot.answerText.trim().replace("/", "");
        int answerLength = answerText.length();
        if (answerLength <= 0)
            return;
        /*
            * Get a list of unique letters, parse it for this question....
            * */
        ArrayList<String> letters = new ArrayList<>();
        for (int i = 0; i < answerLength; i++) {
            String letter = answerText.substring(i, i + 1);
            if (!letters.contains(letter))
                letters.add(letter);
        }

        /*
            * add some random letters to the list, or the whole alphabet
            * */
        int howMuchYouWantMe = letters.size() + MainApp.currentBook.extraLetters;
        // With 7 letters and extraLetters 5, the target is 12, which is below 21, so random
        // letters are added until there are 12. With extraLetters 10, the target of 17 is not
        // below 16, so every missing letter from a to z is added instead.
        if (howMuchYouWantMe < 26 - MainApp.currentBook.extraLetters) {
            while (letters.size() < howMuchYouWantMe) {
                // 97 plus a value in [0, 26), cast to char, gives a random letter from 'a' to 'z'.
                // Duplicates are skipped, so the loop runs until enough distinct letters exist.
                double dd = 97 + (Math.random() * 26);
                String randomLetter = String.valueOf((char) dd);
                if (!letters.contains(randomLetter))
                    letters.add(randomLetter);
            }
        }
        else {
            for (int i = 0; i < 26; i++) {
                String randomLetter = String.valueOf((char) (97 + i));
                if (!letters.contains(randomLetter))
                    letters.add(randomLetter);
            }
        }
        Collections.shuffle(letters);
        LinearLayout.LayoutParams layoutParams;
        /*
            * spread the letter keys evenly over the rows
            * */
        int oneBoxSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
        int boxTotalSize = oneBoxSize + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
        int availableWidth = MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;

        // With 1000px available and 140px per key, 7 keys fit in a row. 12 keys then need
        // ceil(12/7) = 2 rows, and keysPerRow = ceil(12/2) = 6, so the keys form two even rows of
        // 6 instead of 7 and 5.
        int howFarCouldWePush = availableWidth / boxTotalSize;
        int rows = (int) Math.ceil(letters.size() / (double) howFarCouldWePush);
        int keysPerRow = (int) Math.ceil(letters.size() / (double) rows);
        for (int i = 0; i < letters.size(); i++) {
            String letter = letters.get(i);
            // A new centred row starts every keysPerRow keys, beginning with the first key.
            if (i % keysPerRow == 0) {
                thisLine = new LinearLayout(mainActivity);
                layoutParams = FileUtils.rowParams(thisLine, LinearLayout.HORIZONTAL, Gravity.CENTER,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                thisLine.setLayoutParams(layoutParams);
                linearLetters.addView(thisLine);
            }
            TextView text = new TextView(mainActivity);
            text.setGravity(Gravity.CENTER);
            layoutParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
            text.setLayoutParams(layoutParams);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            text.setText(letter);
            text.setTextColor(getResources().getColor(R.color.colorAndroidText));
            text.setBackgroundResource(R.drawable.gradual_blue);
            // All keys share one listener, which reads selectedIndex at touch time, so the keys
            // always type into the blank that is currently selected.
            text.setOnTouchListener(letterTouchListener);
            thisLine.addView(text);
        }
    }
    /**
     * Lists every exercise title in unit order. Each item id is the list index plus one, so
     * subtracting one on click gives the index back. Picking an item sets StudyingIndex and
     * navigates by that exercise's type without grading the current one.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) return;
            mainActivity.playClickSound();
            PopupMenu popup = new PopupMenu(mainActivity, v);
            Menu menu = popup.getMenu();
            int thisIndex = 0;
            for (ExerciseItem exercise1 : unitInfo.m_exerlist) {
                menu.add(0, thisIndex + 1, thisIndex, exercise1.title);
                thisIndex++;
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mainActivity.playClickSound();
                    unitInfo.StudyingIndex = item.getItemId() - 1;
                    navigateToExercise(exerType11.this, unitInfo.StudyingIndex);
                    return true;
                }
            });
            popup.show();
        }
    }
}
