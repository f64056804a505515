/*
 * Shows one reading-comprehension exercise from the current unit and lets the user answer it.
 * onViewCreated reads currentExercise from the unit, builds a stem, an option list and an optional
 * hidden explanation for each sub-question inside questionsLayout, and tags each option list with
 * an AnswerHolder. OptionTouchListener records a choice in that holder. ConfirmTouchListener and
 * the next button call updateScore, which reads the holders back to mark answers, compute the
 * score and store it. navigateToExercise opens the screen that matches an exercise's type, and
 * onResponse reports the result of the add-to or remove-from mistake book request.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.ExerciseItem;
import app.audio.ScoreUtil;
import app.common.FileUtils;

import org.json.JSONArray;

/**
 * 同步测试——阅读理解填选
 */
public class exerType15 extends BaseFragment {

    /**
     * Read once, when the fragment is created, from the book's current unit; every handler and
     * both static helpers work on this unit and move through it by changing its StudyingIndex.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    /**
     * The exercise at unit.StudyingIndex; it is set in onViewCreated before any listener is
     * attached, and updateScore writes the score and answers back into it.
     */
    public ExerciseItem currentExercise;
    /**
     * Tag of the latest mistake book request; onResponse ignores replies whose key differs, so
     * only the last tap is reported.
     */
    public String requestTag;

    public Button prevButton;
    public Button nextButton;
    public ImageView resultImage;

    /**
     * Holds the stems, option lists, explanations and dividers built at runtime. updateScore
     * treats every LinearLayout child as one question, so no other LinearLayout may be added here.
     */
    public LinearLayout questionsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // pageName is a BaseFragment field; the layout is inflated without attaching it to
        // container.
        pageName = "ExerType15";
        return inflater.inflate(R.layout.fragment_exertype15, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The unit id -400 selects the mistake book titles and, below, the mistake book screens
        // and the remove button.
        if(unit._id == -400) mainActivity.setBarTitles("错题本", "阅读理解题");
        else mainActivity.setBarTitles("同步练习", "阅读理解题");

        boolean boError = false;

        // An index at or past the end of the list, or a null entry, cannot be shown; in either
        // case the screen leaves at once.
        if(unit.StudyingIndex < unit.m_exerlist.size()) {
            currentExercise = unit.m_exerlist.get(unit.StudyingIndex);
            if(currentExercise == null) boError = true;
        }else boError = true;

        // Goes back to the unit's start screen (or to the mistake book list) and returns before
        // any view is looked up, so no listener is attached.
        if(boError) {
            if(unit._id == -400) mainActivity.navController.navigate(R.id.id_exerbook, null, null);
            else mainActivity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button returnButton = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);

        questionsLayout = rootView.findViewById(R.id.llQuestions);

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        ImageView ivBack = rootView.findViewById(R.id.ivBack);
        ImageView ivMenu = rootView.findViewById(R.id.ivMenu);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mainActivity.playClickSound();
                // m_Exerstate 0 means the unit is still in progress, so back goes to the start
                // screen; any other value goes to the finish screen.
                if(unit.m_Exerstate == 0) {
                    if(unit._id == -400) mainActivity.navController.navigate(R.id.id_exerbook, null, null);
                    else mainActivity.navController.navigate(R.id.id_exerstart, null, null);
                }else mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        ivMenu.setOnClickListener(new MenuClickListener());

        int nCount = unit.m_exerlist.size();
        // The title counts from 1, e.g. StudyingIndex 2 in a list of 5 reads 3/5.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（阅读理解）" + " %d/%d", unit.StudyingIndex+1, nCount));

        prevButton.setText("上一题");
        // INVISIBLE rather than GONE keeps the row layout the same on the first exercise.
        if(unit.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // The button text is also its state: NavClickListener compares these exact strings to
        // choose between moving on and finishing.
        if(unit.StudyingIndex == nCount - 1) nextButton.setText("结束");
        else nextButton.setText("继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra return button and its spacer appear only when m_Exerstate is not 0, and they
        // lead to the finish screen.
        if(unit.m_Exerstate == 0) {
            returnButton.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }else {
            returnButton.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);

            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        String strExerInfo = "    " + "请仔细阅读材料，然后做题。";
        tvExerciseInfo.setText(strExerInfo);

        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        ConfirmTouchListener confirmTouchListener = new ConfirmTouchListener();
        Button btOK = rootView.findViewById(R.id.btOK);
        btOK.setText("确认");
        btOK.setOnTouchListener(confirmTouchListener);

        // Copied into a final local so the anonymous click listener can use it.
        final int exerciseId = currentExercise.id;
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);

        Drawable dw;
        // In mistake book mode the same button removes the exercise instead of adding it; the icon
        // is sized to 24dp so setCompoundDrawables can draw it above the text.
        if(unit._id == -400) {
            btAddexercise.setText("移出错题本");
            dw = getResources().getDrawable(R.drawable.ic_remove_word);
        }else {
            btAddexercise.setText("加入错题本");
            dw = getResources().getDrawable(R.drawable.ic_add_word);
        }
        dw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null, dw, null, null);

        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ids of 0 or below send nothing. A tap marks the book's mistake list as changed
                // and keeps the request tag so onResponse can match the reply.
                if(exerciseId > 0) {

                    MainApp.currentBook.exerBookChanged = true;
                    ApiRequest apiRequest = new ApiRequest(mainActivity);
                    requestTag = apiRequest.request(String.valueOf(132), String.valueOf(exerciseId), String.valueOf(unit._id));
                }
            }
        });

        TextView tvPrompt = rootView.findViewById(R.id.tvPrompt);
        tvPrompt.setText(Html.fromHtml(currentExercise.question));

        String strImgPath = currentExercise.image;
        ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
        // A path of two characters or fewer counts as no image and hides the view.
        if(strImgPath != null && strImgPath.length() > 2) {

            // The image takes the screen width minus 32dp, rounded, with a 4:3 height; e.g. a
            // 1080px screen at density 3 gives 1080 - 96 = 984px wide and 738px high.
            int nWidth = MainApp.screenWidth - (int) (32 * MainApp.density + 0.5f);

            int nHeight = (int)(nWidth * 0.75);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivExercise.getLayoutParams();
            lp.height = nHeight;
            ivExercise.setLayoutParams(lp);

            // Images are read from the book's own img folder under the app files path.
            String strImgName = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/" + strImgPath;

            File photoFile = new File(strImgName);
            if (photoFile.exists()) {

                Uri photoUri = Uri.fromFile(photoFile);
                ivExercise.setImageURI(photoUri);
            } else {

                // A missing file shows the load failure picture at the same size, so the layout
                // keeps its height.
                Bitmap bitmap = ScoreUtil.decodeResource(mainActivity, R.drawable.img_load_failure, nWidth, nHeight, false);
                ivExercise.setImageBitmap(bitmap);
            }
        }else {

            ivExercise.setVisibility(View.GONE);
        }

        //练习区
        String strStem = currentExercise.optionWords;
        String strChoice = currentExercise.options;
        String strAnswer = currentExercise.answer;
        String strExplanation = currentExercise.optionImages;

        // Stems come from optionWords, option lists from options, answer indexes from answer and
        // explanations from optionImages, each with one entry per sub-question split by '^'. If
        // any is missing the screen keeps only its header, so questionsLayout stays empty and
        // updateScore finds no question.
        if (TextUtils.isEmpty(strStem)) return;
        if (TextUtils.isEmpty(strChoice)) return;
        if (TextUtils.isEmpty(strAnswer)) return;
        if (strExplanation == null) return;

        boolean boFinish = false;
        String[] nUserAnswerCollector = null;
        // A score of 0 or more marks the exercise as done before; the result image level is 1 for
        // a score of 3 or more, 0 below that and 2 when not done.
        if(currentExercise.score >= 0) {   //已做过练习

            //是否正确，显示结果图
            if(currentExercise.score >= 3) resultImage.setImageLevel(1);
            else resultImage.setImageLevel(0);

            // The stored answers are shown only when userAnswer is present; a score without
            // answers leaves the options unmarked.
            String exerAnswer = currentExercise.userAnswer;
            if(exerAnswer != null) {

                boFinish = true;
                // userAnswer holds one selected index per sub-question in order, e.g. "1^0^-1"
                // where -1 means no option chosen.
                nUserAnswerCollector = exerAnswer.split("\\^");
            }
        }else {  //未做过

            resultImage.setImageLevel(2);
        }

        int paddingSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        OptionTouchListener optionTouchListener = new OptionTouchListener();

        // The four lists are matched by position; the stem list drives the loop, and shorter lists
        // simply give later stems no options or explanation.
        String[] strStems = strStem.split("\\^");
        String[] strChoiceCollector = strChoice.split("\\^");
        String[] strAnswerCollector = strAnswer.split("\\^");
        String[] strExplanationCollector = strExplanation.split("\\^");

        // Each pass adds, in order, the stem, the option list, the explanation if any, and a
        // divider except after the last stem.
        for(int d=0; d<strStems.length; d++) {

            String item = strStems[d];
            AnswerHolder holder = new AnswerHolder();

            //题干
            TextView tvStem = new TextView(mainActivity);
            tvStem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
            tvStem.setLayoutParams(lp);
            tvStem.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // Each run of three underscores becomes a five-underscore blank on a highlighted
            // background before the HTML is rendered.
            item = item.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvStem.setText(Html.fromHtml(item));
            questionsLayout.addView(tvStem);

            //选项
            LinearLayout llChoiceLayout = new LinearLayout(mainActivity);
            llChoiceLayout.setOrientation(LinearLayout.VERTICAL);
            llChoiceLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The option list carries its AnswerHolder as a tag, and it is added for every stem
            // even when no options follow, so updateScore counts one question per stem.
            llChoiceLayout.setTag(holder);
            llChoiceLayout.setPadding(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp48),0);
            questionsLayout.addView(llChoiceLayout);
            if(d < strChoiceCollector.length && d < strAnswerCollector.length) {

                String strItemChoice = strChoiceCollector[d];
                if(!TextUtils.isEmpty(strItemChoice)) {
                    // A non-numeric answer becomes -1, which matches no option index.
                    holder.correctIndex = ScoreUtil.toInt(strAnswerCollector[d], -1);

                    int nUserAnswer = -1;
                    // boFinish being true means the user answers were split, so the array is not
                    // null here.
                    if (boFinish && d < nUserAnswerCollector.length)
                        nUserAnswer = ScoreUtil.toInt(nUserAnswerCollector[d], -1);
                    holder.selectedIndex = nUserAnswer;

                    // A blank 20x32dp drawable fills the side slots of options that show no mark,
                    // keeping every option's text at the same indent; one instance is shared by
                    // all options of the question.
                    Drawable emptyDrawable = mainActivity.getDrawable(R.drawable.shape_none);
                    if (emptyDrawable != null) {
                        emptyDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }

                    // The options of one sub-question are separated by CRLF line breaks.
                    String[] strChoiceCollector1 = strItemChoice.split("\r\n");
                    for(int y=0; y<strChoiceCollector1.length; y++) {

                        // Options are lettered from 65, the code of 'A', so y = 0, 1, 2 gives A,
                        // B, C.
                        char chCount = (char)(65 + y);
                        String subItem = chCount + ". " + strChoiceCollector1[y];
                        TextView tvOption = new TextView(mainActivity);
                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp1.setMargins(0, paddingSize,0,paddingSize);
                        tvOption.setLayoutParams(lp1);
                        tvOption.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tvOption.setText(subItem);
                        tvOption.setTextColor(Color.BLACK);
                        tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tvOption.setPadding(0, paddingSize, paddingSize,paddingSize);

                        // The tag is the option's index, which OptionTouchListener stores as the
                        // selection and updateScore compares with correctIndex.
                        tvOption.setOnTouchListener(optionTouchListener);
                        tvOption.setTag(y);

                        holder.options.add(tvOption);
                        llChoiceLayout.addView(tvOption);

                        Drawable itemDrawable;
                        if(boFinish) {

                            // On a finished exercise the chosen option gets the light background
                            // and a tick or cross, depending on whether it equals the correct
                            // index.
                            if(nUserAnswer == y) {

                                tvOption.setBackgroundResource(R.drawable.gradual_lblue);

                                //显示选择对号或错号
                                if(nUserAnswer == holder.correctIndex) {

                                    itemDrawable = mainActivity.getDrawable(R.drawable.ic_right);
                                } else {

                                    itemDrawable = mainActivity.getDrawable(R.drawable.ic_wrong);
                                }
                                if (itemDrawable != null) {

                                    int nLeft = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int nRight = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    // Bounds from 4dp to 20dp wide and 16dp high leave a 4dp gap
                                    // before the 16dp mark inside the left slot.
                                    itemDrawable.setBounds(nLeft, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + nRight, getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                }

                                tvOption.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            }else {

                                // Options not chosen keep the normal background, and the correct
                                // one among them shows the key icon so the answer is visible after
                                // a wrong choice.
                                tvOption.setBackgroundResource(R.drawable.gradual_blue);

                                //显示正确答案的️钥匙
                                if(holder.correctIndex == y) {

                                    itemDrawable = mainActivity.getDrawable(R.drawable.ic_key_answer);
                                    if (itemDrawable != null) {
                                        itemDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    }
                                } else itemDrawable = emptyDrawable;
                                tvOption.setCompoundDrawablePadding(0);
                            }
                        }else {

                            // An unanswered exercise shows every option plain and unmarked.
                            tvOption.setBackgroundResource(R.drawable.gradual_blue);
                            itemDrawable = emptyDrawable;
                            tvOption.setCompoundDrawablePadding(0);
                        }
                        // The right slot always gets the blank drawable, so the text is padded the
                        // same on both sides.
                        tvOption.setCompoundDrawables(itemDrawable, null, emptyDrawable, null);
                    }

                    //解答
                    if(d<strExplanationCollector.length) {

                        String subExplanation = strExplanationCollector[d];
                        // Explanations of three characters or fewer are skipped, and the holder's
                        // explanation stays null.
                        if(subExplanation.length() > 3) {

                            TextView tvExerExp = new TextView(mainActivity);
                            // Explanations stay hidden until the exercise has stored answers;
                            // updateScore shows them after scoring.
                            if(boFinish) tvExerExp.setVisibility(View.VISIBLE);
                            else tvExerExp.setVisibility(View.GONE);
                            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp1.setMargins(0, paddingSize,0,paddingSize);
                            tvExerExp.setLayoutParams(lp1);
                            tvExerExp.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            tvExerExp.setText(Html.fromHtml(subExplanation));
                            tvExerExp.setPadding(0, paddingSize, paddingSize,paddingSize);

                            holder.explanation = tvExerExp;
                            questionsLayout.addView(tvExerExp);
                        }
                    }
                }
            }

            //分隔线
            if (d != strStems.length - 1) {

                // A 1dp line in the light text color separates sub-questions.
                View division = new View(mainActivity);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                lp2.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                division.setLayoutParams(lp2);
                division.setBackgroundColor(getResources().getColor(R.color.colorLightText));

                questionsLayout.addView(division);
            }
        }
    }

    /**
     * Lists every exercise of the unit in a popup, by title, and jumps to the one picked.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // With no list there is nothing to show, so the click is ignored, with no sound.
            if(unit.m_exerlist == null) return;

            mainActivity.playClickSound();
            PopupMenu popMenu = new PopupMenu(mainActivity, v);
            Menu pupMenu = popMenu.getMenu();
            for(int i=0; i<unit.m_exerlist.size(); i++)
            {
                ExerciseItem item = unit.m_exerlist.get(i);
                // Item ids start at 1 and the order follows the list, so item id i+1 stands for
                // list index i.
                pupMenu.add(0, i+1, i, item.title);
            }

            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    mainActivity.playClickSound();
                    // Undoes the +1 used for the item id, so the first menu entry goes to index 0.
                    int index = item.getItemId() - 1;
                    unit.StudyingIndex = index;
                    navigateToExercise(exerType15.this, index);
                    return true;
                }
            });
            popMenu.show();
        }
    }

    /**
     * Moves one exercise back or forward; leaving by "next" also scores the current one, while
     * "previous" leaves without scoring.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (view == prevButton) {

                mainActivity.playClickSound();
                // On the first exercise the index stays at 0 and the same screen is opened again.
                if(unit.StudyingIndex > 0) unit.StudyingIndex--;
                navigateToExercise(exerType15.this, unit.StudyingIndex);
            }else if(view == nextButton) {

                // Next always scores and saves the current answers before moving on, with withSound false
                // so no right or wrong feedback is played.
                updateScore(exerType15.this, false);

                // "Continue" is set only when this is not the last exercise, so the index + 1
                // stays inside the list; "end" goes to the finish screen.
                if(nextButton.getText().equals("继续")) {

                    int index = unit.StudyingIndex + 1;
                    unit.StudyingIndex = index;
                    navigateToExercise(exerType15.this, unit.StudyingIndex);
                }else if(nextButton.getText().equals("结束")) {

                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Records a choice when an option is touched; it changes only the holder and the visuals, and
     * scoring waits for confirm or next.
     */
    public class OptionTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View option, MotionEvent event) {

            // The option's parent is the option list, whose tag holds that question's
            // AnswerHolder.
            LinearLayout rootLayout = (LinearLayout) option.getParent();
            if(rootLayout == null) return true;

            AnswerHolder holder = (AnswerHolder) rootLayout.getTag();
            if(holder == null) return true;

            // On press the option shows the darker pressed background until the touch ends.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                option.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                // Both a release and a cancel commit the touched option as the selection.
                int nOption = (int) option.getTag();
                holder.selectedIndex = nOption;

                Drawable itemDrawable = mainActivity.getDrawable(R.drawable.shape_none);
                if (itemDrawable != null) {
                    itemDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }

                // The chosen option gets the light background and all others the normal one, and
                // all marks from an earlier scoring are replaced by blanks, so a new choice hides
                // the earlier result.
                for(int y=0; y < holder.options.size(); y++) {

                    TextView tvOption = holder.options.get(y);
                    if(y != nOption) tvOption.setBackgroundResource(R.drawable.gradual_blue);
                    else tvOption.setBackgroundResource(R.drawable.gradual_lblue);
                    tvOption.setCompoundDrawablePadding(0);
                    tvOption.setCompoundDrawables(itemDrawable, null, itemDrawable, null);
                }
            }
            // Returning true consumes every event, so only this listener reacts to option touches.
            return true;
        }
    }

    /**
     * Handles the confirm button by hand: pressed look on down, normal look on up or cancel, and
     * scoring on up.
     */
    public class ConfirmTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                view.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled touch restores the look without scoring.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;

                Button button = (Button) view;
                String buttonText = button.getText().toString();
                // Only the button text "confirm" triggers scoring; any other text leaves the
                // button with no effect.
                if ("确认".equals(buttonText)) {

                    mainActivity.playClickSound();
                    updateScore(exerType15.this, true);
                }
            }
            return true;
        }
    }

    @Override
    public void onResponse(int code, String key, JSONArray dstArray, String result, byte[] dstFile) {
        // A reply with another code, or with a tag other than the latest request, is ignored.
        if (code == 132) {            //加入或移出错题本的结果
            if (!key.equals(requestTag)) return;

            String strAction;
            // The id -400 means the request removed the exercise from the mistake book; any other
            // unit added it.
            if (unit._id == -400) strAction = "移出";
            else strAction = "添加";

            String strInfo;
            // Only the result "OK" counts as success; any other text shows the retry message.
            if(result.equals("OK")) {

                strInfo = strAction + "错题本成功。";
            } else {

                strInfo = "未能正确" + strAction + "错题本，请稍后再试。";
            }
            Toast.makeText(mainActivity, strInfo, Toast.LENGTH_SHORT).show();
        }
    }

    //用户选择作答情况
    public static class AnswerHolder {
        //选项
        public final ArrayList<TextView> options = new ArrayList<>();
        //正确答案索引
        public int correctIndex = -1;
        //用户选择项
        public int selectedIndex = -1;
        //解释
        public TextView explanation = null;
    }

    /**
     * Scores the current exercise by walking questionsLayout and treating every LinearLayout child
     * as one question, through the AnswerHolder in its tag. When withSound is true the right or wrong
     * feedback is also played. The result is stored in currentExercise, and is sent on only for
     * units with a positive id.
     */
    public static void updateScore(exerType15 fragment, boolean withSound) {

        // nCount counts questions, nRight correct ones, and nPer the share correct in thousandths.
        int nCount = 0;
        int nRight = 0;
        int nPer = 0;

        StringBuilder tmpAnswer = new StringBuilder();
        for(int i=0; i<fragment.questionsLayout.getChildCount(); i++) {

            View item = fragment.questionsLayout.getChildAt(i);
            // Stems, explanations and dividers are not LinearLayouts, so only option lists are
            // counted.
            if(!(item instanceof LinearLayout)) continue;

            nCount++;

            // Every option list gets its holder in onViewCreated, so the cast finds a holder here.
            AnswerHolder holder = (AnswerHolder) item.getTag();

            // Like onViewCreated, a 20x32dp blank drawable pads the side slots of options that
            // show no mark.
            Drawable emptyDrawable = fragment.mainActivity.getDrawable(R.drawable.shape_none);
            if (emptyDrawable != null) {
                emptyDrawable.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            }

            for(int y=0; y<holder.options.size(); y++) {

                TextView tvOption = holder.options.get(y);
                Drawable itemDrawable;
                // The chosen option gets a tick or cross and a 4dp gap; the others show the key on
                // the correct one or a blank, the same marking as a finished exercise in
                // onViewCreated.
                if(holder.selectedIndex == y) {

                    //显示选择对号或错号
                    if(holder.selectedIndex == holder.correctIndex) {

                        itemDrawable = fragment.mainActivity.getDrawable(R.drawable.ic_right);
                    } else {

                        itemDrawable = fragment.mainActivity.getDrawable(R.drawable.ic_wrong);
                    }
                    if (itemDrawable != null) {

                        int nLeft = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        int nRight1 = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        itemDrawable.setBounds(nLeft, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + nRight1, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    tvOption.setCompoundDrawablePadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                }else {     //未选择时的钥匙

                    //显示正确答案的️钥匙
                    if(holder.correctIndex == y) {

                        itemDrawable = fragment.mainActivity.getDrawable(R.drawable.ic_key_answer);
                        if (itemDrawable != null) {
                            itemDrawable.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        }
                    } else itemDrawable = emptyDrawable;
                    tvOption.setCompoundDrawablePadding(0);
                }
                tvOption.setCompoundDrawables(itemDrawable, null, emptyDrawable, null);
            }

            // A question with no selection has -1, which counts as right only if its correct index
            // is also -1.
            if(holder.selectedIndex == holder.correctIndex) {

                nRight++;
            }

            //显示解析
            if(holder.explanation != null) holder.explanation.setVisibility(View.VISIBLE);

            // Each selected index is followed by a caret, e.g. answers 1, 0 and none give
            // "1^0^-1^" before FileUtils.trimEnd is applied.
            tmpAnswer.append(holder.selectedIndex);
            tmpAnswer.append("^");
        }

        //计算分数
        int nScore = 0;
        if(nCount > 0) {

            // The score is out of 5 and the percent out of 1000, both rounded; e.g. 3 of 4 right
            // gives 3.75 → 4 and 750, and 2 of 4 gives 2.5 → 3 and 500. With no question both stay
            // 0.
            double db = nRight * 5.0 / nCount;
            nScore = (int) Math.round(db);
            db = nRight * 1000.0 / nCount;
            nPer = (int) Math.round(db);
        }
        if(nScore >= 0) {  //已做过练习

            //是否正确，显示结果图
            if(nScore >= 3) {

                // A rounded score of 3 or more out of 5 counts as passed, so 2 of 4 right (2.5
                // rounded to 3) still shows the right image.
                fragment.resultImage.setImageLevel(1);
                if(withSound) fragment.mainActivity.playRightSound();
            }
            else {

                fragment.resultImage.setImageLevel(0);
                if(withSound) fragment.mainActivity.playWrongSound();
            }
        }else {  //未做过

            fragment.resultImage.setImageLevel(2);
        }

        //保存做题分数及结果
        String strTmpAnswer = FileUtils.trimEnd(tmpAnswer, 1, 0);
        // The stored score, percent and answers are what onViewCreated reads to show the exercise
        // as done when it is opened again.
        fragment.currentExercise.score = nScore;
        fragment.currentExercise.percent = nPer;
        fragment.currentExercise.userAnswer = strTmpAnswer;

        // Units with an id of 0 or below, such as the mistake book with -400, keep the result only
        // in memory; others mark the unit as changed and send the record id, item id, score,
        // percent and answers.
        if(fragment.unit._id > 0) {

            fragment.unit.dataupdated = true;

            String strExerId = String.valueOf(fragment.currentExercise.recordId);
            String strItemId = String.valueOf(fragment.currentExercise.id);
            String strScore = String.valueOf(fragment.currentExercise.score);
            String strPer = String.valueOf(fragment.currentExercise.percent);
            new ApiRequest(fragment.mainActivity).request(String.valueOf(130), strExerId, strItemId, strScore, strPer, fragment.currentExercise.userAnswer);
        }

        // submitted is set even when nothing was sent.
        fragment.currentExercise.submitted = true;
    }

    /**
     * Opens the screen for the exercise at subScript, chosen by its type. The caller sets
     * unit.StudyingIndex first, since the new screen reads its exercise from that index.
     */
    public static void navigateToExercise(exerType15 fragment, int subScript) {

        int nnExType = fragment.unit.m_exerlist.get(subScript).type; //读取练习的类型
        // A type not listed here matches no case, so no navigation happens and the current screen
        // stays.
        switch (nnExType) {
            case 1:
                fragment.mainActivity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                fragment.mainActivity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                fragment.mainActivity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                fragment.mainActivity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                fragment.mainActivity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                fragment.mainActivity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                fragment.mainActivity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                fragment.mainActivity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                fragment.mainActivity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
                fragment.mainActivity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 13:
                // Type 13 opens the same screen as type 11.
                fragment.mainActivity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                fragment.mainActivity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                fragment.mainActivity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                fragment.mainActivity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
}
