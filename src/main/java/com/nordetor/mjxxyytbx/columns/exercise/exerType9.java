/*
 * Shows one hint-assisted fill-in exercise from the current unit. onViewCreated splits the
 * question on ^ and spaces into word views and ___ blanks laid out in wrapping rows, pairing each
 * blank with the next ^-separated answer. Tapping a blank calls selectBlank, which marks it and
 * rebuilds a shuffled letter keypad; LetterTouchListener and ControlTouchListener then edit
 * whichever blank selectedIndex names. submitAnswers grades each blank against its /-separated
 * alternatives, stores the joined answers, percent and score on the ExerciseItem, shows the
 * correct answers and may upload them. Moving between exercises goes through unit.StudyingIndex
 * and navigateToQuestion, while a timed hint label and a wrong-book request answered in onResponse
 * complete the screen.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.ExerciseItem;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/*  提示填空题，每题的展示包含提问和提示两部分，且有答案确认步骤。

 */
public class exerType9 extends BaseFragment {

    /**
     * Index of the first exercise and of the first blank selected; on the first exercise the
     * previous button is hidden.
     */
    public final static int initialIndex = 0;

    /**
     * One ___ slot. answer keeps its /-separated alternatives as given and parts holds them split.
     * longestPart and longestLength record the longest alternative, which sizes the view and caps
     * typing. index is the slot's position in blanks.
     */
    public static class Blank {
        public int index;
        public String answer;
        public TextView view;
        public int longestLength;
        public String longestPart;
        public String[] parts;

        /**
         * Exact, case-sensitive comparison with each alternative: for "a/an", "a" and "an" match,
         * but "A" and "a/an" do not.
         */
        public boolean match(String answer) {
            for (String part : this.parts)
                if (part.equals(answer))
                    return true;
            return false;
        }
    }

    /**
     * Read once when the fragment object is created, so a later change to currentUnit does not
     * reach this screen; navigation reads and writes StudyingIndex on this object.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ExerciseItem currentExercise;

    /**
     * Tag returned by the wrong-book request; onResponse drops code 132 replies whose tag differs.
     */
    public String pendingRequestId;

    /**
     * Blank that the keypad and the control buttons act on. Only selectBlank sets it, and the
     * touch listeners check it against the size of blanks before each use.
     */
    public int selectedIndex;
    public ArrayList<Blank> blanks;

    /**
     * Puts the "点击提示" prompt back when its 3 s run ends; ticks do nothing. Only TipClickListener
     * starts it, so a revealed hint stays up for one run.
     */
    public class TipTimer extends CountDownTimer {

        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            // The timer can fire after the view is gone; this guard keeps it from writing to a
            // detached label.
            if (destroyed || (getContext() == null) || (tipsView == null))
                return;
            tipsView.setText("点击提示");
        }
    }

    public TipTimer tipTimer;
    public TextView tipsView;
    public ImageView resultIcon;
    public LinearLayout lettersLayout;
    public LetterTouchListener letterTouchListener;

    /**
     * Reveals the hint stored in the label's tag, but only while the label shows the prompt. A
     * click on a revealed hint, or on the correct-answer text, therefore does nothing. Calling
     * cancel and then start restarts the countdown from a full 3 s.
     */
    public class TipClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (tipsView.getText().equals("点击提示")) {
                String tip = (String)v.getTag();
                tipsView.setText(tip);
                if (null != tipTimer) {
                    tipTimer.cancel();
                    tipTimer.start();
                }
            }
        }
    }

    /**
     * Letter key: on finger-up it appends the tapped letter to the selected blank, and it swaps
     * the pressed background on down and up. A blank takes at most longestLength + 2 characters.
     * With longest alternative "apple" (5), text of length 6 still gets a seventh letter; at
     * length 7 the wrong sound plays and nothing is added.
     */
    public class LetterTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true keeps the key receiving the rest of the gesture even when nothing is
            // typed.
            if (blanks == null)
                return true;
            if ((selectedIndex < 0) || (selectedIndex >= blanks.size()))
                return true;
            Blank blank = blanks.get(selectedIndex);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                // A cancelled touch types nothing.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String letter = ((TextView)view).getText().toString();
                String answer = blank.view.getText().toString();
                if (answer.length() < blank.longestLength + 2) {
                    activity.playClickSound();
                    answer += letter;
                    // The whole text is rewritten in bold. Reading it back with
                    // getText().toString() on the next touch gives plain letters again, so the
                    // length check counts letters only.
                    blank.view.setText(Html.fromHtml("<b>"+ answer +"</b>"));
                } else {
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    /**
     * Clear, delete and confirm for the selected blank, dispatched on the button's label text. The
     * labels set in onViewCreated must match these cases, or the button does nothing.
     */
    public class ControlTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (blanks == null)
                return true;
            if ((selectedIndex < 0) || (selectedIndex >= blanks.size()))
                return true;
            Blank blank = blanks.get(selectedIndex);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled touch runs no action.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String label = ((Button)view).getText().toString();
                switch (label) {
                    case "清空":
                        activity.playClickSound();
                        blank.view.setText("");
                        // Clearing also resets the right or wrong colour that grading left on the
                        // blank.
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除": {
                        activity.playClickSound();
                        String answer = blank.view.getText().toString();
                        if (answer.length() > 0) {
                            // Drops the last character; an empty blank stays as it is.
                            answer = answer.substring(0, answer.length() - 1);
                            blank.view.setText(Html.fromHtml("<b>" + answer + "</b>"));
                        }
                        break;
                    }
                    case "确定":
                        // Grades the whole exercise, not only the selected blank, with sounds.
                        submitAnswers(exerType9.this, true);
                        break;
                }
            }
            return true;
        }
    }

    public Button prevButton;
    public Button nextButton;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        pageName = "ExerType9";
        return inflater.inflate(R.layout.fragment_exertype9, parent, false);
    }

    public void onDestroyView() {
        // Stops the hint countdown so it does not fire after the view is torn down; onFinish
        // guards against that as well.
        super.onDestroyView();
        if (null != tipTimer)
            tipTimer.cancel();
    }

    /**
     * Builds the screen for the item at StudyingIndex in m_exerlist: header and navigation,
     * control keys, hint label, the question layout with its blanks, and finally any recorded
     * result. It leaves at once for the start or wrong-book screen when the index is past the list
     * or the item is null.
     */
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A unit id of -400 switches these titles, the skip and back destinations, and the
        // wrong-book button to its remove form.
        if (unit._id == -400)
            activity.setBarTitles("错题本", "提示填空题");
        else
            activity.setBarTitles("同步练习", "提示填空题");

        boolean skip = true;
        if (unit.StudyingIndex < unit.m_exerlist.size()) {
            currentExercise = unit.m_exerlist.get(unit.StudyingIndex);
            if (currentExercise != null)
                skip = false;
        }

        if (skip) {
            int dest = (unit._id == -400) ? R.id.id_exerbook : R.id.id_exerstart;
            activity.navController.navigate(dest, null, null);
            return;
        }

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button resultButton = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        LinearLayout questionsLayout = rootView.findViewById(R.id.llQuestions);
        tipsView = rootView.findViewById(R.id.tvTips);
        lettersLayout = rootView.findViewById(R.id.llLetters);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.playClickSound();
                // With m_Exerstate 0 back returns to the start or wrong-book screen; any other
                // state goes to the finish screen.
                if (unit.m_Exerstate == 0) {
                    int dest = (unit._id == -400) ? R.id.id_exerbook : R.id.id_exerstart;
                    activity.navController.navigate(dest, null, null);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int exerciseCount = unit.m_exerlist.size();

        // Shown 1-based: StudyingIndex 2 in a list of 10 reads 3/10.
        titleView.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", unit.StudyingIndex + 1,  exerciseCount));

        prevButton.setText("上一题");
        if (unit.StudyingIndex == initialIndex)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // NavClickListener reads this label to choose between the next item and the finish screen,
        // so the two strings must stay in step.
        nextButton.setText((unit.StudyingIndex == (exerciseCount - 1)) ? "结束" : "继续");

        Space space = rootView.findViewById(R.id.spGoback);
        // The result button and its spacer appear only when m_Exerstate is not 0.
        if (unit.m_Exerstate == 0) {
            resultButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            resultButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            resultButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        String extraTips = currentExercise.options + "点击对应空格后填写，完成后点击确认按钮。";
        tvExerciseInfo.setText(extraTips);

        NavClickListener ncl = new NavClickListener();
        prevButton.setOnClickListener(ncl);
        nextButton.setOnClickListener(ncl);

        ControlTouchListener ctl = new ControlTouchListener();
        letterTouchListener = new LetterTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(ctl);
        btDel.setOnTouchListener(ctl);
        btOK.setOnTouchListener(ctl);

        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        // Captured for the click handler; an id of 0 or below sends no request.
        final int itemId = currentExercise.id;
        Drawable drAdd;
        if (unit._id == -400) {
            btAddexercise.setText("移出错题本");
            drAdd = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAddexercise.setText("加入错题本");
            drAdd = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drAdd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));//必须设置图片大小，否则不显示
        btAddexercise.setCompoundDrawables(null, drAdd, null, null);

        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemId > 0) {
                    MainApp.currentBook.exerBookChanged = true;
                    ApiRequest request = new ApiRequest(activity);
                    // Request 132 carries the item id and the unit id; the returned tag is kept so
                    // onResponse can match the reply.
                    pendingRequestId = request.request(String.valueOf(132),
                            String.valueOf(itemId), String.valueOf(unit._id));
                }
            }
        });

        // optionWords becomes the hint with each ^ shown as /. Without a hint the label is hidden
        // and no timer exists, so tipTimer stays null.
        final String tips = currentExercise.optionWords;
        if (!TextUtils.isEmpty(tips)) {
            String tip = tips.replace("^", "/");
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText("点击提示");
            tipsView.setTag(tip);
            tipsView.setOnClickListener(new TipClickListener());
            // A single 3 s run; since the interval equals the duration, onTick adds nothing.
            tipTimer = new TipTimer(3000, 3000);
         } else {
            tipsView.setVisibility(View.GONE);
        }

        // blanks is set here before any blank view exists, so the listeners' null checks only
        // matter earlier than this point.
        blanks = new ArrayList<>();
        String answer = currentExercise.answer;
        String question = currentExercise.question;
        // Without both an answer and a question no blanks are made, no blank is selected, and no
        // recorded result is shown.
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(question)) {
            // Answers are consumed in order across all ^-parts of the question. With question "I
            // ___ here ^ He ___" and answer "am^is", the first blank takes "am" and the second
            // "is".
            String[] answers = answer.split("\\^");
            for (String part : question.split("\\^")) {
                // Usable row width: the screen width less 64 dp, rounded to pixels.
                int maxWidth = MainApp.screenWidth - (int) (MainApp.density * 64.0F + 0.5F);
                int currentWidth = 0;
                LinearLayout currentLL = null;
                // Splitting on single spaces makes each word its own view; only a token exactly
                // "___" becomes a blank, so "___," stays plain text.
                String[] words = part.split(" ");
                for (final String word : words) {
                    int viewW = 0;
                    if (word.equals("___")) {
                        // Blanks beyond the number of answers are left out of the layout.
                        if (blanks.size() >= answers.length)
                            continue;
                        final Blank blank = new Blank();
                        blank.answer = answers[blanks.size()];
                        blank.longestLength = 0;
                        blank.longestPart = "";
                        blank.parts = blank.answer.split("/");
                        for (String item : blank.parts) {
                            if (item.length() > blank.longestLength) {
                                blank.longestLength = item.length();
                                blank.longestPart = item;
                            }
                        }
                        // index equals the position in blanks, which selectBlank and the click
                        // handler rely on.
                        blank.index = blanks.size();
                        blanks.add(blank);

                        blank.view = new TextView(activity);
                        blank.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        blank.view.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        blank.view.setGravity(Gravity.CENTER);
                        // Wide enough for the longest alternative plus four X widths in the
                        // blank's own paint, leaving room for the extra characters typing allows.
                        float width = blank.view.getPaint().measureText(blank.longestPart + "XXXX");
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        params.gravity = Gravity.CENTER;
                        blank.view.setLayoutParams(params);
                        // Row accounting counts 4 dp on each side while the margins are 2 dp, so
                        // the running width slightly overestimates the space used.
                        viewW = (int) width + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;

                        int requiredWidth = currentWidth + viewW;
                        // 放不下时另起一行，行宽从当前控件重新计算
                        if ((currentLL == null) || (requiredWidth > maxWidth)) {
                            currentWidth = 0;
                            currentLL = new LinearLayout(activity);
                            currentLL.setOrientation(LinearLayout.HORIZONTAL);
                            currentLL.setGravity(Gravity.LEFT);
                            params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.LEFT;
                            currentLL.setLayoutParams(params);
                            questionsLayout.addView(currentLL);
                        }
                        currentLL.addView(blank.view);

                        // Tapping a blank selects it and rebuilds the keypad for its answer.
                        blank.view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                selectBlank(blank.index);
                            }
                        });
                    } else {
                        TextView tv = new TextView(activity);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        params.gravity = Gravity.BOTTOM;
                        tv.setLayoutParams(params);

                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setText(word);
                        tv.setGravity(Gravity.BOTTOM);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        int hPadding = tv.getPaddingLeft() + tv.getPaddingRight();
                        // Word width is its measured text plus its zero padding plus 4 dp on each
                        // side.
                        viewW = (int)(tv.getPaint().measureText(word) + hPadding + getResources().getDimensionPixelSize(R.dimen.App_size_dp4)* 2);

                        int requiredWidth = currentWidth + viewW;
                        if ((currentLL == null) || (requiredWidth > maxWidth)) {
                            currentWidth = 0;
                            currentLL = new LinearLayout(activity);
                            currentLL.setOrientation(LinearLayout.HORIZONTAL);
                            currentLL.setGravity(Gravity.LEFT);
                            params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.LEFT;
                            currentLL.setLayoutParams(params);
                            questionsLayout.addView(currentLL);
                        }
                        currentLL.addView(tv);
                    }
                    // Runs for words and blanks alike, so a freshly started row counts only the
                    // view just added.
                    currentWidth += viewW;
                }

                // Each ^-part ends with a 1 px divider. The next part always starts a new row,
                // because currentLL is reset to null at the top of the loop.
                View v = new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                v.setLayoutParams(params);
                v.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                questionsLayout.addView(v);
            }

            // Starts on the first blank; with no blanks selectBlank finds none and leaves the
            // keypad empty.
            selectBlank(initialIndex);
            // A stored score of 0 or more restores a graded view: icon level 1 for 3 or more and 0
            // below, then the recorded answers and the correct-answer text. A negative score gets
            // level 2 and nothing else.
            int starLevel = currentExercise.score;
            if (starLevel >= 0) {
                if (starLevel >= 3)
                    resultIcon.setImageLevel(1);
                else
                    resultIcon.setImageLevel(0);
                if (blanks != null) {
                    if (currentExercise.userAnswer != null) {
                        String[] recordAnswers = currentExercise.userAnswer.split("\\^");
                        // Recorded answers are restored only when their count equals the number of
                        // blanks, each coloured by whether it matches.
                        if (blanks.size() == recordAnswers.length) {
                            for (int i=0; i<blanks.size(); i++) {
                                Blank blank = blanks.get(i);
                                String givenAnswer = recordAnswers[i];
                                blank.view.setText(Html.fromHtml("<b>"+ givenAnswer +"</b>"));
                                if (blank.match(givenAnswer)) {
                                    blank.view.setTextColor(getResources().getColor(R.color.colorRight));
                                } else {
                                    blank.view.setTextColor(getResources().getColor(R.color.colorWrong));
                                }
                            }
                        }
                    }
                    // Brackets each answer: "am^is" shows as 【am】【is】. This text replaces the
                    // prompt, so a later hint click reveals nothing.
                    String text = "【" + answer.replace("^", "】【") + "】";
                    String sAnswer = String.format(Locale.CHINESE, "正确答案：%s", text);
                    tipsView.setText(sAnswer);
                }
            } else {
                resultIcon.setImageLevel(2);
            }
        }
    }

    /**
     * Handles only code 132 replies to this screen's own wrong-book request; any result other than
     * "OK" shows the retry notice.
     */
    @Override
    public void onResponse(int code, final String responseTag, final JSONArray flags,
                                final String result, final byte[] blob) {
        if (code == 132) {
            if (!responseTag.equals(pendingRequestId))
                return;
            String sAction = (unit._id == -400) ? "移出" : "添加";
            String notice;
            if (result.equals("OK"))
                notice = sAction + "错题本成功。";
            else
                notice = "未能正确" + sAction + "错题本，请稍后再试。";
            Toast.makeText(activity, notice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the screen for the item type at index. Types 11 and 13 share one screen, and a type
     * with no case leaves the current screen in place.
     */
    public static void navigateToQuestion(exerType9 fragment, int index) {
        switch (fragment.unit.m_exerlist.get(index).type) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1, null, null);
                return;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2, null, null);
                return;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3, null, null);
                return;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4, null, null);
                return;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5, null, null);
                return;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6, null, null);
                return;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7, null, null);
                return;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8, null, null);
                return;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9, null, null);
                return;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11, null, null);
                return;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14, null, null);
                return;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15, null, null);
                return;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16, null, null);
                return;
        }
    }

    /**
     * Popup listing every item title. Each menu item id is its position + 1 and its order is the
     * position, so subtracting 1 maps a choice back to an index.
     */
    public class MenuClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (unit.m_exerlist == null)
                return;
            activity.playClickSound();
            PopupMenu menu = new PopupMenu(activity, v);
            Menu menuItems = menu.getMenu();
            for (int i=0, exerciseCount = unit.m_exerlist.size(); i<exerciseCount; i++) {
                ExerciseItem item = unit.m_exerlist.get(i);
                menuItems.add(0, i+1, i, item.title);
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    unit.StudyingIndex = index;
                    navigateToQuestion(exerType9.this, index);
                    return true;
                }
            });
            menu.show();
        }
    }

    public class NavClickListener implements View.OnClickListener {

        /**
         * Previous steps back unless already at 0 and navigates without grading; the button is
         * hidden at 0. Next always grades silently first, then moves on or finishes according to
         * its label.
         */
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();
                if (unit.StudyingIndex > 0)
                    unit.StudyingIndex -= 1;
                navigateToQuestion(exerType9.this, unit.StudyingIndex);
            } else if (v == nextButton) {
                submitAnswers(exerType9.this, false);
                if (nextButton.getText().equals("继续")) {
                    unit.StudyingIndex += 1;
                    navigateToQuestion(exerType9.this, unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Grades every blank, stores the result on currentExercise, shows the correct answers and the
     * icon, and uploads when the unit id is positive. With no blanks nothing is recorded and
     * submitted is left as it was.
     */
    public static void submitAnswers(exerType9 fragment, boolean withSound) {
        if ((fragment.blanks == null) || (fragment.blanks.size() <= 0))
            return;
        StringBuilder answersBuilder = new StringBuilder();
        int rightCount = 0;
        for (Blank blank : fragment.blanks) {
            String answer = blank.view.getText().toString();
            // Each answer is followed by ^ and an empty blank adds an empty field: "am" and an
            // empty blank give "am^^", trimmed below to "am^".
            answersBuilder.append(answer).append("^");
            if (blank.match(answer)) {
                ++rightCount;
                blank.view.setTextColor(fragment.getResources().getColor(R.color.colorRight));
            } else {
                blank.view.setTextColor(fragment.getResources().getColor(R.color.colorWrong));
            }
        }
        // 去掉末尾的分隔符
        fragment.currentExercise.userAnswer = answersBuilder.substring(0, answersBuilder.length() - 1);
        // Integer math. 2 right of 3 gives 2002 / 3 = 667 and score 667 / 200 = 3. All right gives
        // 1001 and score 5, 1 of 2 gives 500 and score 2, and none right gives 0.
        fragment.currentExercise.percent = Math.round(rightCount * 1001 / fragment.blanks.size());
        fragment.currentExercise.score = fragment.currentExercise.percent / 200;
        String sAnswer;
        sAnswer = "【"+ fragment.currentExercise.answer.replace("^", "】【") + "】";
        String text = String.format(Locale.CHINESE, "正确答案：%s", sAnswer);
        // The hint's countdown must not put the prompt back over the correct answers.
        if (fragment.tipTimer != null) fragment.tipTimer.cancel();
        fragment.tipsView.setText(text);

        if (fragment.currentExercise.score >= 0) {
            // A score of 3 or more shows icon level 1 and, when withSound is set, the right sound;
            // lower scores show level 0 and the wrong sound.
            if (fragment.currentExercise.score >= 3) {
                fragment.resultIcon.setImageLevel(1);
                if (withSound)
                    fragment.activity.playRightSound();
            } else {
                fragment.resultIcon.setImageLevel(0);
                if (withSound)
                    fragment.activity.playWrongSound();
            }
        } else {
            fragment.resultIcon.setImageLevel(2);
        }

        // Only units with a positive id are flagged dataupdated and uploaded; for the -400 unit
        // grading stays local. Request 130 sends record id, item id, score, percent and the joined
        // answers.
        if (fragment.unit._id > 0) {
            fragment.unit.dataupdated = true;
            String recordId = String.valueOf(fragment.currentExercise.recordId);
            String itemId = String.valueOf(fragment.currentExercise.id);
            String starLevel = String.valueOf(fragment.currentExercise.score);
            String sScore = String.valueOf(fragment.currentExercise.percent);
            ApiRequest request = new ApiRequest(fragment.activity);
            request.request(String.valueOf(130),
                    recordId, itemId, starLevel, sScore, fragment.currentExercise.userAnswer);
        }

        // Set whether or not an upload was sent.
        fragment.currentExercise.submitted = true;
    }

    /**
     * Highlights the blank at index and rebuilds the letter keypad from its answer. An index with
     * no blank still stores selectedIndex and drops every highlight but keeps the old keys, which
     * the touch listeners then ignore because the index is out of range.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int index) {

        if (blanks == null)
            return;
        if (lettersLayout == null)
            return;
        selectedIndex = index;
        Blank selectedBlank = null;
        for (int i=0; i<blanks.size(); i++) {
            Blank item = blanks.get(i);
            if (i == index) {
                selectedBlank = item;
                item.view.setBackgroundResource(R.drawable.layer_editing);
            } else {
                item.view.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        if (selectedBlank == null)
            return;

        lettersLayout.removeAllViews();

        LinearLayout letterLayout = null;
        // Keys come from every character of the answer with / removed, so both alternatives of
        // "a/an" contribute; an inner space or a capital becomes a key too.
        String key = selectedBlank.answer.trim().replace("/", "");
        int letterCount = key.length();
        if (letterCount > 0) {
            // 备选字母：答案中出现的字母，再补充若干随机字母（或全部 26 个字母）
            ArrayList<String> keyLetters = new ArrayList<>();
            for (int i=0; i<letterCount; i++) {
                String letter = key.substring(i, i+1);
                if (!keyLetters.contains(letter))
                    keyLetters.add(letter);
            }
            // With extraLetters 6, 5 distinct key letters aim for 11, below 20, so random distinct
            // lowercase letters are added up to 11. With 15 key letters the aim of 21 is not below
            // 20, so every missing a–z is added instead.
            int maxAddedLetterCount = MainApp.currentBook.extraLetters;
            int targetLetterCount = maxAddedLetterCount + keyLetters.size();
            int maxLetterCount = 26 - maxAddedLetterCount;
            if (targetLetterCount < maxLetterCount) {
                while (keyLetters.size() < targetLetterCount) {
                    // A random lowercase letter from a to z; a letter already present is skipped
                    // and another is drawn.
                    int ascii = (int) (Math.random() * 26 + 97);
                    String letter = String.valueOf((char) ascii);
                    if (!keyLetters.contains(letter))
                        keyLetters.add(letter);
                }
            } else {
                for (int i=0; i<26; i++) {
                    String letter = String.valueOf((char)(97+i));
                    if (!keyLetters.contains(letter))
                        keyLetters.add(letter);
                }
            }
            // Shuffled so the keys do not appear in answer order.
            Collections.shuffle(keyLetters);

            int itemSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int itemFullSize = itemSize + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
            // Rows are balanced. With 11 keys and room for 7 per row, lineCount is 2 and each row
            // takes ceil(11 / 2) = 6, giving rows of 6 and 5.
            int maxLineItemCount = (MainApp.screenWidth - padding) / itemFullSize;
            int lineCount = (int)Math.ceil(((double)keyLetters.size() / maxLineItemCount));
            int maxItemCount = (int)Math.ceil(((double)keyLetters.size() / lineCount));
            for (int i=0; i<keyLetters.size(); i++) {
                // A new row starts every maxItemCount keys; at i = 0 the remainder is 0, so
                // letterLayout is always set before the first key is added.
                if (0 == (i % maxItemCount)) {
                    letterLayout = new LinearLayout(activity);
                    letterLayout.setOrientation(LinearLayout.HORIZONTAL);
                    letterLayout.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    letterLayout.setLayoutParams(params);
                    lettersLayout.addView(letterLayout);
                }

                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                params.gravity = Gravity.CENTER;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tv.setLayoutParams(params);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                String letter = keyLetters.get(i);
                tv.setText(letter);

                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.gradual_blue);
                // One shared listener reads selectedIndex at touch time, so a key types into
                // whichever blank is selected at that moment.
                tv.setOnTouchListener(letterTouchListener);
                letterLayout.addView(tv);
            }
        }
    }
}
