/*
 * Shows one fill-in-the-blank exercise from the current unit and lets the learner build the answer
 * by tapping letter tiles. onViewCreated reads the exercise at unitInfo.StudyingIndex, lays out
 * the question stem with an answer field in place of the "___" blank, builds a shuffled letter
 * grid, restores any earlier result and starts the exercise audio. The tile, key, hint and
 * navigation listeners all edit or read the shared answerView, tipsView, hintTimer and mediaPlayer
 * fields. checkAnswer scores the typed text, writes the score and typed text back into the
 * exercise and, for positive unit ids, sends request 130. Moving between exercises goes through
 * navigateToExercise, which picks a destination from each exercise's type.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import androidx.navigation.NavController;

import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

//填空题，字母选择

public class exerType7 extends BaseFragment {
    /**
     * Opens the screen for the exercise at currentIndex by looking up its type; the caller must
     * set unitInfo.StudyingIndex first, because the opened screen reads that index, not
     * currentIndex.
     */
    public static void navigateToExercise(exerType7 fragment, int currentIndex) {
        BookInfo.UnitInfo unitInfo = fragment.unitInfo;
        NavController navController = fragment.mainActivity.navController;
        // Each type has its own destination, except 11 and 13, which share one; any other type,
        // such as 10 or 12, navigates nowhere and the current screen stays.
        switch (unitInfo.m_exerlist.get(currentIndex).type) {
            case 1:
                navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    /**
     * Captured once, when the fragment is constructed, so a later change to
     * MainApp.currentBook.currentUnit does not reach an existing instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    public ImageView audioIcon;
    public Button prevButton, nextButton;
    public ImageView resultImage;
    public TextView tipsView, answerView;

    /**
     * pageName is set here, before the view exists, so it is already in place when BaseFragment
     * code runs later in the lifecycle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName="ExerType7";
        return inflater.inflate(R.layout.fragment_exertype7, container, false);
    }

    /**
     * The player is stopped before release only when it is playing, and the field is nulled so
     * nothing can use a released player afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying ()) mediaPlayer.stop ();
            mediaPlayer.release ();
            mediaPlayer = null;
        }
        // The null check is needed because onViewCreated returns early, without creating the
        // timer, when the index is out of range.
        if (hintTimer != null) hintTimer.cancel ();
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 selects the 错题本 titles here, and also selects the id_exerbook exit,
        // the "移出" wording and the remove icon further down.
        if (unitInfo._id == - 400) mainActivity.setBarTitles("错题本","填空题");
        else mainActivity.setBarTitles("同步练习","填空题");

        // The assignment inside the condition only runs when the index is in range, because ||
        // stops at the first true test; an out-of-range index or a null entry leaves the screen
        // without building anything.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                ((exercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null)) {
            if (unitInfo._id == - 400) mainActivity.navController.navigate(R.id.id_exerbook, null, null);
            else mainActivity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }
        TextView textTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById (R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);

        LinearLayout questionsLayout = rootView.findViewById(R.id.llQuestions);
        audioIcon = rootView.findViewById(R.id.ivAudio);
        tipsView = rootView.findViewById(R.id.tvTips);
        LinearLayout lettersLayout = rootView.findViewById(R.id.llLetters);

        // With m_Exerstate 0 the back arrow returns to the list or start screen; any other state
        // goes to the finish screen.
        rootView.findViewById (R.id.ivBack).setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                mainActivity.playClickSound();
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == - 400) mainActivity.navController.navigate(R.id.id_exerbook, null, null);
                    else mainActivity.navController.navigate(R.id.id_exerstart, null, null);
                } else mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        // The nested MenuClickListener below shows the set's questions and jumps to the one
        // chosen.
        rootView.findViewById (R.id.ivMenu).setOnClickListener (new MenuClickListener());
        int unitsize = unitInfo.m_exerlist.size ();
        // Shows a 1-based position, so index 0 of 8 exercises reads 1/8.
        textTitle.setText(String.format (Locale.CHINESE, "同步测验（单空格填空） %d/%d", unitInfo.StudyingIndex + 1, unitsize));
        prevButton.setText("上一题");
        // Hidden with INVISIBLE rather than GONE, so it still takes its space and the buttons do
        // not move.
        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // NavClickListener tells the last exercise from the others by this label text, so changing
        // either label means changing the comparison there too.
        if (unitInfo.StudyingIndex == unitsize - 1) nextButton.setText("结束");
        else nextButton.setText("继续");

        Space spGoback = rootView.findViewById (R.id.spGoback);
        // The extra return-to-finish button and its spacer appear only once m_Exerstate is
        // nonzero.
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility (View.GONE);
            spGoback.setVisibility (View.GONE);
        } else {
            btGoback.setVisibility (View.VISIBLE);
            spGoback.setVisibility (View.VISIBLE);
            btGoback.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView textInfo = rootView.findViewById(R.id.tvExerciseInfo);
        textInfo.setText("    请在空格处填空。完成后点击确认按钮。");

        NavClickListener navClick = new NavClickListener();
        prevButton.setOnClickListener(navClick);
        nextButton.setOnClickListener(navClick);
        // One listener serves all three keys and picks the action from each button's label, so
        // these texts must match its switch cases.
        KeyTouchListener keyTouch = new KeyTouchListener();
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");
        clearButton.setOnTouchListener(keyTouch);
        deleteButton.setOnTouchListener(keyTouch);
        okButton.setOnTouchListener(keyTouch);

        String answer = exercise.answer;
        if (answer != null) {
            // maxAnswerLength is the longest "/"-separated alternative; it caps how many letters
            // can be typed and, with longestAnswer, sizes the answer field.
            maxAnswerLength = 0;
            String[] answers = answer.split("/");
            String longestAnswer = "";

            for (String item : answers) {
                if (item.length() > maxAnswerLength) {
                    maxAnswerLength = item.length();
                    longestAnswer = item;
                }
            }

            // Everything from here to the score restore runs only when answer is non-null; the
            // stem is split at "##" into the sentence and an optional hint.
            String hints = exercise.question;
            if ((hints != null) && (hints.trim().length() > 0)) {
                //"##"前为题干，后为提示
                int idx = hints.indexOf("##");
                String preHints = hints.substring(0, idx);
                String postHints = hints.substring(idx + 2);
                // The hint text rides in the view's tag, and the view shows the "点击提示" link until
                // HintClickListener swaps the tag text in.
                if (postHints.length() > 0) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText("点击提示");
                    tipsView.setTag(postHints);
                    //添加监听
                    tipsView.setOnClickListener(new HintClickListener());
                } else tipsView.setVisibility(View.GONE);

                // Usable row width is the screen width minus 64dp, rounded to the nearest pixel;
                // rows wrap once the running width passes it.
                int fullWidth = MainApp.screenWidth - (int) (64 * MainApp.density + 0.5f);
                int currentWidth = 0;
                LinearLayout layout = null;
                // Tokens are laid out left to right in horizontal rows, and a token that would
                // overflow the current row starts a new one.
                for (String item : preHints.split(" ")) {
                    item = item.trim();
                    // A token containing "___" becomes the answer field; of the token's other
                    // characters, only trailing punctuation is shown.
                    if (item.indexOf("___") >= 0) {
                        answerView = new TextView(mainActivity);
                        answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        answerView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        answerView.setGravity(Gravity.CENTER);
                        answerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // Text size is set before measuring so the width uses the 20sp paint; four
                        // "X" characters of slack are added to the longest answer, so "apple"
                        // gives the width of "appleXXXX".
                        float width = answerView.getPaint().measureText(longestAnswer + "XXXX");
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0);
                        lparams.gravity = Gravity.CENTER;
                        answerView.setLayoutParams(lparams);
                        answerView.setBackgroundResource(R.drawable.layer_edit);

                        // The width counted for wrapping includes the field's left and right 4dp
                        // margins.
                        int answerWidth = (int) width + getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2;
                        currentWidth += answerWidth;
                        // The first token always opens a row, since layout starts as null.
                        if ((layout == null) || (currentWidth > fullWidth)) {
                            layout = new LinearLayout(mainActivity);
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            layout.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams lparamsl = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lparamsl.gravity = Gravity.LEFT;
                            layout.setLayoutParams(lparamsl);
                            questionsLayout.addView(layout);
                            // The new row starts counting from this field's width alone.
                            currentWidth = answerWidth;
                        }
                        layout.addView(answerView);

                        // The last character of the blank token decides whether punctuation
                        // follows the field, so "___." shows the field and then ".", while "___"
                        // shows the field only.
                        String word = item.substring(item.length() - 1);
                        if (word.equals(".") || word.equals("?") || word.equals("!") || word.equals(",") ||
                                word.equals("。") || word.equals("？") || word.equals("！") || word.equals("，")) {
                            TextView textView = new TextView(mainActivity);
                            textView.setGravity(Gravity.CENTER);
                            textView.setPadding(0, 0, 0, 0);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            textView.setText(word);
                            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                            // Punctuation has zero padding and no margins, so its width is just
                            // the measured glyph.
                            width = textView.getPaint().measureText(word) + textView.getPaddingLeft() + textView.getPaddingRight();
                            currentWidth += width;

                            int viewWidth = (int)width;
                            // Only the width is checked here, since the answer field has already
                            // given layout a row.
                            if (currentWidth > fullWidth) {
                                layout = new LinearLayout(mainActivity);
                                layout.setOrientation(LinearLayout.HORIZONTAL);
                                layout.setGravity(Gravity.LEFT);
                                LinearLayout.LayoutParams lparamsl2 = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lparamsl2.gravity = Gravity.LEFT;
                                layout.setLayoutParams(lparamsl2);
                                questionsLayout.addView(layout);
                                currentWidth = viewWidth;
                            }
                            layout.addView(textView);
                        }
                    } else {
                        // Ordinary words are shown as they are, with 4dp side margins.
                        TextView textView = new TextView(mainActivity);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams lparamsg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lparamsg.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0);
                        textView.setLayoutParams(lparamsg);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setText(item);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                        // The word's width plus its two 4dp margins is what counts toward the row;
                        // padding is zero.
                        float width = textView.getPaint().measureText(item) + textView.getPaddingLeft() + textView.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2;
                        currentWidth += width;

                        int viewWidth = (int)width;
                        if ((layout == null) || (currentWidth > fullWidth)) {
                            layout = new LinearLayout(mainActivity);
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            layout.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams lparamsl3 = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lparamsl3.gravity = Gravity.LEFT;
                            layout.setLayoutParams(lparamsl3);
                            questionsLayout.addView(layout);
                            currentWidth = viewWidth;
                        }
                        layout.addView(textView);
                    }
                }
            }

            // The tile pool comes from every alternative with the "/" separators removed, so
            // "cat/cap" gives "catcap".
            String letters = answer.trim().replace("/", "");
            final int lettersLength = letters.length();
            if (lettersLength > 0) {
                //产生随机字母，数量、位置拜访随机
                List<String> lettersList = new ArrayList<>();

                // Duplicates are dropped, so "catcap" yields the four tiles c, a, t and p.
                for (int i = 0; i < lettersLength; i++) {
                    String letter = letters.substring(i, i + 1);
                    if (!lettersList.contains(letter)) lettersList.add(letter);
                }

                // The target count is the distinct answer characters plus the book's extraLetters
                // decoys.
                int letterNumber = lettersList.size() + MainApp.currentBook.extraLetters;
                // With 4 distinct letters and extraLetters 3, the target is 7 and 7 < 23, so
                // random a–z letters are drawn, skipping ones already present, until there are 7.
                if (letterNumber < 26 - MainApp.currentBook.extraLetters) {
                    while (lettersList.size() < letterNumber) {
                        String letter = String.valueOf((char) (Math.random() * 26 + 97));
                        if (!lettersList.contains(letter)) lettersList.add(letter);
                    }
                } else {
                    // When the target is too large, for example 20 distinct letters with 3 extras
                    // (23 is not below 23), the whole alphabet is added instead.
                    for (int i = 0; i < 26; i++) {
                        String letter = String.valueOf((char) (97 + i));
                        if (!lettersList.contains(letter)) lettersList.add(letter);
                    }
                }
                // Shuffling mixes the answer letters in among the decoys so the answer cannot be
                // read off the grid order.
                Collections.shuffle(lettersList);

                int cellSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                // Each tile takes 44dp plus a 1dp margin on each side.
                int cellMarginSize = cellSize + getResources().getDimensionPixelSize(R.dimen.App_size_dp1)*2;
                // Tiles per row is the screen width less 12dp on each side, divided by the tile
                // footprint and rounded down.
                int cellNumPerLine = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / cellMarginSize;
                // Rows are counted first and the per-row count is then spread evenly: with 10
                // tiles and room for 7, that makes 2 rows, then ceil(10/2) = 5, so rows of 5 and
                // 5, not 7 and 3.
                int lines = (int) Math.ceil((double) lettersList.size() / cellNumPerLine);
                cellNumPerLine = (int) Math.ceil((double) lettersList.size() / lines);

                LinearLayout layout = null;
                LetterTouchListener letterTouch = new LetterTouchListener();
                for (int i = 0; i < lettersList.size(); i++) {
                    // A new centered row starts at each multiple of the per-row count.
                    if (i % cellNumPerLine == 0) {
                        layout = new LinearLayout(mainActivity);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams lparamsq = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lparamsq.gravity = Gravity.CENTER;
                        layout.setLayoutParams(lparamsq);
                        lettersLayout.addView(layout);
                    }

                    TextView textView = new TextView(mainActivity);
                    textView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    lparams.gravity = Gravity.CENTER;
                    lparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    textView.setLayoutParams(lparams);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView.setText(lettersList.get(i));
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    textView.setBackgroundResource(R.drawable.gradual_blue);
                    textView.setOnTouchListener(letterTouch);
                    layout.addView(textView);
                }
            }

            // A stored score that is not negative, as checkAnswer writes (5 or 0), redraws the
            // earlier verdict: 3 or more shows level 1, below 3 shows level 0, and a negative
            // score shows level 2.
            int result = exercise.score;
            if (result >= 0) {
                if (result >= 3) resultImage.setImageLevel(1);
                else resultImage.setImageLevel(0);

                if (answerView != null) {
                    String typedAnswer = exercise.userAnswer;
                    if (typedAnswer != null) {
                        answerView.setText(typedAnswer);

                        boolean right = false;
                        // The same exact, case-sensitive comparison as checkAnswer, against each
                        // trimmed alternative, recolors the restored answer.
                        for (String item : answers) {
                            if (typedAnswer.equals(item.trim())) {
                                right = true;
                                break;
                            }
                        }
                        if (right) answerView.setTextColor(getResources().getColor(R.color.colorRight));
                        else answerView.setTextColor(getResources().getColor(R.color.colorWrong));
                        // Once an answer has been restored, the tips line shows the full answer
                        // string, all alternatives included.
                        String tips = String.format(Locale.CHINESE, "正确答案：%s", answer.trim());
                        tipsView.setText(tips);
                    }
                }
            } else resultImage.setImageLevel(2);
        }

        // A single 3-second interval equal to its length; it is started only by HintClickListener
        // and its onFinish puts the hint link back.
        hintTimer = new HintTimer(3000, 3000);

        String audioFile = exercise.audioFile;
        AudioClickListener audioClickListener = new AudioClickListener();
        // The audio path is built from the app files path, the book id and the exercise's
        // audioFile name.
        String filePath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + audioFile;
        File file = new File(filePath);
        // The icon and player appear only for an existing, non-empty regular file; otherwise the
        // icon is hidden and mediaPlayer stays null, so the listeners that use it do nothing.
        if (file.exists() && file.isFile() && (file.length() > 0)) {
            audioIcon.setVisibility(View.VISIBLE);
            audioIcon.setTag(filePath);
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(audioClickListener);

            // One player is kept for the whole screen; AudioClickListener resets and reloads it on
            // each tap, and onDestroyView releases it.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    audioIcon.setImageLevel(0);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (destroyed) return;
                    if (audioIcon != null) resetIcon(audioIcon);
                }
            });
            // Plays the audio once when the screen opens, through the same path a tap would take.
            audioClickListener.onClick(audioIcon);
        } else {
            audioIcon.setImageLevel(0);
            audioIcon.setVisibility(View.GONE);
        }

        // Copied into a local so the click listener can capture it.
        int exerciseId = exercise.id;
        Button buttonAdd = rootView.findViewById(R.id.btAddexercise);
        Drawable dwadd;
        if (unitInfo._id == -400) {
            buttonAdd.setText("移出错题本");
            dwadd = getResources().getDrawable (R.drawable.ic_remove_word);
        } else {
            buttonAdd.setText("加入错题本");
            dwadd = getResources().getDrawable (R.drawable.ic_add_word);
        }
        dwadd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        buttonAdd.setCompoundDrawables(null, dwadd, null, null);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only positive exercise ids send the request; exerBookChanged is set before
                // sending, whatever the reply turns out to be.
                if (exerciseId > 0) {
                    MainApp.currentBook.exerBookChanged = true;
                    ApiRequest httpRequest = new ApiRequest(mainActivity);
                    // The tag is kept so onResponse handles only the reply to the latest tap; a
                    // second tap replaces it, and the earlier reply is then ignored.
                    pendingRequestTag = httpRequest.request(String.valueOf(132), String.valueOf(exerciseId), String.valueOf(unitInfo._id));
                }
            }
        });
    }

    /**
     * Only code 132 with a tag matching pendingRequestTag shows a toast; other codes and stale
     * replies are dropped.
     */
    @Override
    public void onResponse(int code, String tag, JSONArray response, String errorType, byte[] data) {
        switch (code) {
            case 132:
                if (tag.equals (pendingRequestTag)) {
                    String state;
                    if (unitInfo._id == -400) state = "移出";
                    else state = "添加";

                    String info;
                    // errorType "OK" is the only value counted as success; anything else shows the
                    // try-again message.
                    if (errorType.equals ("OK")) info = state + "错题本成功。";
                    else info = "未能正确" + state + "错题本，请稍后再试。";
                    Toast.makeText (mainActivity, info, Toast.LENGTH_SHORT).show ();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scores the text in answerView against the exercise answer, colors it, stores result and
     * typedAnswer, and saves the result for units with a positive id. A stem without a "___"
     * blank has no answer field, and nothing is scored.
     */
    public static void checkAnswer(exerType7 fragment, boolean checked) {
        if (fragment.answerView == null) return;
        // The field text is trimmed and compared exactly with each trimmed alternative, so with
        // "cat/cap" typing "cap" scores 5 and "Cap" scores 0.
        String typedAnswer = fragment.answerView.getText().toString().trim();

        // Stays -1 when the exercise has no answer, which selects image level 2 below.
        int result = -1;
        String answer = fragment.exercise.answer;
        if (answer != null) {
            String[] answers = answer.split("/");
            boolean right = false;
            for (String item : answers) {
                if (typedAnswer.equals(item.trim())) {
                    right = true;
                    break;
                }
            }
            // checked only controls the right or wrong sound; the coloring and stored values are
            // the same either way.
            if (right) {
                result = 5;
                if (checked) fragment.mainActivity.playRightSound();
                fragment.answerView.setTextColor(fragment.getResources().getColor(R.color.colorRight));
            } else {
                result = 0;
                if (checked) fragment.mainActivity.playWrongSound();
                fragment.answerView.setTextColor(fragment.getResources().getColor(R.color.colorWrong));
            }

            // The typed text is stored next to the score so onViewCreated can redisplay it when
            // the learner comes back.
            fragment.exercise.score = result;
            fragment.exercise.userAnswer = typedAnswer;

            String tips = String.format(Locale.CHINESE, "正确答案：%s", answer.trim());
            // The hint's countdown must not put the link back over the correct answer.
            fragment.hintTimer.cancel();
            fragment.tipsView.setText(tips);
        }

        if (result >= 0) {
            if (result >= 3) fragment.resultImage.setImageLevel(1);
            else fragment.resultImage.setImageLevel(0);
        } else fragment.resultImage.setImageLevel(2);
        // Unit ids of zero or below, including -400, are scored on screen only and not sent.
        if (fragment.unitInfo._id > 0) {
            fragment.unitInfo.dataupdated = true;

            String recordString = String.valueOf(fragment.exercise.recordId);
            String exerciseString = String.valueOf(fragment.exercise.id);
            String resultString = String.valueOf(fragment.exercise.score);
            ApiRequest httpRequest = new ApiRequest(fragment.mainActivity);
            // Sends exercise.score, which keeps its earlier value when the answer is null.
            httpRequest.request(String.valueOf(130), recordString, exerciseString, resultString, "0", fragment.exercise.userAnswer);
        }
        // Set even when the answer is null and nothing was scored.
        fragment.exercise.submitted = true;
    }

    /**
     * Tag of the last request 132, matched in onResponse.
     */
    public String pendingRequestTag;
    public MediaPlayer mediaPlayer;
    public HintTimer hintTimer;
    public ExerciseItem exercise;
    /**
     * Length of the longest answer alternative; LetterTouchListener lets at most two letters more
     * be typed.
     */
    public int maxAnswerLength;

    /**
     * Plays the file path held in the view's tag; a missing tag, a missing file or a null player
     * does nothing.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String filePath = (String) view.getTag();
            if (filePath == null) return;
            else if (!new File(filePath).exists()) return;

            if (mediaPlayer != null) {
                // A tap during playback is ignored rather than restarting the clip.
                if (mediaPlayer.isPlaying()) return;
                // reset returns the player to its idle state so setDataSource can run again after
                // an earlier play.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(filePath);
                    // prepare runs synchronously on the calling thread; on IOException the error
                    // is printed and nothing plays.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Prev and Next share this listener and are told apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                mainActivity.playClickSound();
                int index = unitInfo.StudyingIndex;
                // At index 0 the index stays put and the same exercise screen is opened again.
                if (index > 0) {
                    index--;
                    unitInfo.StudyingIndex = index;
                }
                navigateToExercise(exerType7.this, unitInfo.StudyingIndex);
            } else if (view == nextButton) {
                // Next always scores silently first, so whatever is in the field is saved even if
                // 确定 was never pressed.
                checkAnswer(exerType7.this, false);
                // The label set in onViewCreated selects between advancing one index and going to
                // the finish screen.
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex += 1;
                    navigateToExercise(exerType7.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束"))
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    /**
     * Handles the three edit keys, showing a pressed background while touched.
     */
    public class KeyTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A stem without a blank has no answer field to edit.
            if (answerView == null) return true;
            // Both ACTION_UP and ACTION_CANCEL restore the background; only ACTION_UP runs the
            // key's action.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) ||
                    (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                // The action is picked by the button's label text, which must match the texts set
                // in onViewCreated.
                switch (((Button) view).getText().toString()) {
                    case "清空":
                        //清空
                        mainActivity.playClickSound();
                        answerView.setText("");
                        break;
                    case "删除":
                        //删除最后一个
                        mainActivity.playClickSound();
                        // Removes one character from the end, and does nothing on an empty field.
                        String typedAnswer = answerView.getText().toString();
                        if (typedAnswer.length() > 0) {
                            typedAnswer = typedAnswer.substring(0, typedAnswer.length() - 1);
                            answerView.setText(typedAnswer);
                        }
                        break;
                    case "确定":
                        checkAnswer(exerType7.this, true);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Appends the tapped tile's letter to the answer field, with the same pressed-background
     * handling as the keys.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (answerView == null) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) ||
                    (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String newLetter = ((TextView) view).getText().toString();
                String typedAnswer = answerView.getText().toString();

                // Typing is capped at maxAnswerLength + 2 characters: with a longest answer of
                // "apple" (5) up to 7 letters fit, and the 8th tap plays the wrong sound and adds
                // nothing.
                if (typedAnswer.length() < maxAnswerLength + 2) {
                    mainActivity.playClickSound();
                    typedAnswer += newLetter;
                    answerView.setText(typedAnswer);
                } else mainActivity.playWrongSound();
            }
            return true;
        }
    }

    /**
     * Puts the hint link back over the hint text when the 3 seconds end, unless the fragment is
     * destroyed or detached.
     */
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            if (getContext() != null) {
                if (tipsView != null) tipsView.setText("点击提示");
            }
        }

        /**
         * No per-tick work; only the end of the countdown matters.
         */
        @Override
        public void onTick(long restTime) {
        }
    }

    /**
     * Swaps the hint link for the hint text held in the view's tag.
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Works only while the link label is showing, so a tap on an open hint or on the
            // correct answer does nothing.
            if (tipsView.getText().equals("点击提示")) {
                String hint = (String) view.getTag();
                tipsView.setText(hint);
                hintTimer.cancel();
                // cancel before start makes the countdown begin again from the full 3 seconds.
                hintTimer.start();
            }
        }
    }

    /**
     * Lists every exercise title in the unit and jumps to the chosen one.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (unitInfo.m_exerlist == null) return;
            mainActivity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(mainActivity, view);
            Menu menu = popupMenu.getMenu();
            int n = unitInfo.m_exerlist.size ();
            for (int i = 0; i < n; i ++) {
                ExerciseItem exerciseItem = unitInfo.m_exerlist.get (i);
                // Item ids are index + 1, in list order; the click handler subtracts 1 to get the
                // index back.
                menu.add(0,i+1, i, exerciseItem.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    mainActivity.playClickSound();
                    int currentIndex = menuItem.getItemId () - 1;
                    // StudyingIndex is set before navigating because the opened screen reads it in
                    // onViewCreated.
                    unitInfo.StudyingIndex = currentIndex;
                    navigateToExercise(exerType7.this, currentIndex);
                    return true;
                }
            });
            popupMenu.show ();
        }
    }
}
