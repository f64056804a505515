/*
 * Shows one multiple-choice exercise from the current unit's exercise list, picked by the unit's
 * StudyingIndex, and records how the learner answers it. onViewCreated builds the page from the
 * ExerciseItem: progress title, an optional image, the stem with highlighted blanks, an optional
 * hint, and one tappable row per option. An item that already has a score is redrawn with its
 * saved choice marked. Taps on options and on the hint update the shared stepCount, wrongStepCount
 * and selectedIndex fields, which NavClickListener turns into a level when moving on; the level is
 * saved only once, through an ApiRequest. Moving to another exercise goes through
 * navigateToExercise, which picks the destination page from that item's type.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.audio.ScoreUtil;

/**
 * Exercise position and list live in MainApp.currentBook, so moving to another question means
 * changing StudyingIndex first and then navigating to a fresh destination.
 */
public class exerType1 extends BaseFragment {

    /**
     * Read once when the fragment object is created, so a later change of
     * MainApp.currentBook.currentUnit does not reach this page.
     */
    public final BookInfo.UnitInfo m_stUNInfo = MainApp.currentBook.currentUnit;

    /**
     * Compared with requestTag in onResponse for request code 132.
     */
    public String requestId;
    public ExerciseItem exerciseItem;
    public LinearLayout ll_exer_FillItems;
    public ImageView ivIfdo;
    public Button btPre;
    public Button btNxt;
    public TextView tv_tips;
    /**
     * stepCount counts steps (option taps and hint views); wrongStepCount counts wrong steps. Both start at 0
     * for each page.
     */
    public int stepCount = 0;
    public int wrongStepCount = 0;
    /**
     * Zero-based index of the chosen option row, equal to the row's tag and compared as text with
     * exerciseItem.answer; -1 means nothing has been chosen yet.
     */
    public int selectedIndex;
    /**
     * Created only when the question has hint text, so it stays null otherwise, which
     * onDestroyView checks for.
     */
    public TipCountDownTimer tiptimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "ExerType1";
        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a pending onFinish from writing to tv_tips after the views are
        // gone.
        if (null != tiptimer) {
            tiptimer.cancel();
        }
        super.onDestroyView();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An _id of -400 changes the bar titles here, and further down the back target, the exit
        // target for a bad index and the text of the add/remove button.
        if (-400 == m_stUNInfo._id)
            mainActivity.setBarTitles("错题本", "选择题");
        else
            mainActivity.setBarTitles("同步练习", "选择题");

        int size;
        boolean missing = false;
        // An index past the end of the list and a null entry are both treated as missing, and the
        // page then leaves before touching any view.
        if (m_stUNInfo.StudyingIndex < m_stUNInfo.m_exerlist.size()) {
            exerciseItem = m_stUNInfo.m_exerlist.get(m_stUNInfo.StudyingIndex);
            if (null == exerciseItem)
                missing = true;
        } else
            missing = true;

        if (missing) {
            //当前习题号超出范围，则返回到习题集选择界面
            if (-400 == m_stUNInfo._id)
                mainActivity.navController.navigate(R.id.id_exerbook, null, null);
            else
                mainActivity.navController.navigate(R.id.id_exerstart, null, null);

            // Returning here keeps all of the view setup below from running with a null
            // exerciseItem.
            return;
        }

        //界面元素初始化
        TextView tv_title = (TextView) rootView.findViewById(R.id.tvTitle);
        btPre = (Button) rootView.findViewById(R.id.btPre);//返回上一题按钮
        btNxt = (Button) rootView.findViewById(R.id.btNxt);//继续（下一题）按钮
        Button btGob = (Button) rootView.findViewById(R.id.btGoback);//用于进入测验结果报告
        ivIfdo = (ImageView) rootView.findViewById(R.id.ivIfdo);
        // Counters and selection restart each time the view is built; selectedIndex stays -1 until
        // a tap or a saved answer sets it.
        stepCount = 0;
        wrongStepCount = 0;
        selectedIndex = -1;
        //后退按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.playClickSound();
                //如果已经完成了习题，则直接转向习题总结，否则回习题集
                if (0 == m_stUNInfo.m_Exerstate) {
                    if (m_stUNInfo._id == -400)
                        mainActivity.navController.navigate(R.id.id_exerbook, null, null);
                    else
                        mainActivity.navController.navigate(R.id.id_exerstart, null, null);
                } else
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        //菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        size = m_stUNInfo.m_exerlist.size();
        // StudyingIndex is zero-based, so index 2 in a list of 10 shows 3/10.
        tv_title.setText(String.format(Locale.CHINESE, "同步测验（选择题） %d/%d", m_stUNInfo.StudyingIndex + 1, size));

        btPre.setText("上一题");
        // INVISIBLE rather than GONE keeps the button's space, so the next button does not shift
        // on the first item.
        if (m_stUNInfo.StudyingIndex == 0)
            btPre.setVisibility(View.INVISIBLE);
        else
            btPre.setVisibility(View.VISIBLE);
        // NavClickListener dispatches on this exact label, so the two texts set here decide
        // whether the next button advances or goes to the finish page.
        if (m_stUNInfo.StudyingIndex == size - 1)
            btNxt.setText("结束");
        else
            btNxt.setText("继续");

        Space sp_goback = (Space) rootView.findViewById(R.id.spGoback);
        // The report button and its spacer are shown only once m_Exerstate is non-zero.
        if (0 == m_stUNInfo.m_Exerstate) {
            btGob.setVisibility(View.GONE);
            sp_goback.setVisibility(View.GONE);
        } else {
            btGob.setVisibility(View.VISIBLE);
            sp_goback.setVisibility(View.VISIBLE);
            btGob.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // size is reused from here as a flag: it becomes 1 only when the question has non-empty
        // text after '^', which turns the hint on.
        size = 0;
        String sTempFileName = exerciseItem.image;
        // Image names of two characters or fewer are treated as no image.
        if (sTempFileName != null && sTempFileName.length() > 2) {
            ImageView iv_img = (ImageView) rootView.findViewById(R.id.ivExercise);
            ((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText("    请根据题干和图片，选出正确的选项。");

            int img_width = MainApp.screenWidth;
            // The box is the screen width minus 152 dp, rounded to pixels, with a height of three
            // quarters of that; at screenWidth 1080 and density 3 this gives 1080 - 456 = 624 px
            // wide and 468 px high.
            img_width -= (int) (152 * MainApp.density + 0.5f);
            int img_height = (int) (img_width * 0.75);//根据图片尺寸设置需要显示的框的高度。注：框的宽度始终大于高度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_img.getLayoutParams();
            layoutParams.height = img_height;
            iv_img.setLayoutParams(layoutParams);

            String imgpath = MainApp.filesPath + "/book";
            // The book id is appended directly after "/book" with no separator, followed by
            // "/img/" and the image name.
            File file = new File(imgpath + MainApp.currentBook.bookId + "/img/" + sTempFileName);
            // A missing file shows the failure image decoded to the same box size instead.
            if (file.exists()) {
                iv_img.setImageURI(Uri.fromFile(file));
            } else {
                //显示加载失败图片
                Bitmap zoomedBitMap = ScoreUtil.decodeResource(mainActivity,
                        R.drawable.img_load_failure, img_width, img_height, false);
                iv_img.setImageBitmap(zoomedBitMap);
            }
        } else {
            //根据题干
            ((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText("请根据题干，选出正确的选项。");
            rootView.findViewById(R.id.ivExercise).setVisibility(View.GONE);
        }

        TextView tv_Question = (TextView) rootView.findViewById(R.id.tvQuestion);
        String ques = exerciseItem.question;//习题题干
        if (!TextUtils.isEmpty(ques)) {
            // The question is split at the first '^': the stem comes before it and the hint after
            // it, so "I ___ happy.^be verb" shows "I _____ happy." and enables the hint "be verb".
            String result = ques.substring(0, ques.indexOf("^"));
            // Every three-underscore blank becomes a five-underscore blank on a highlighted
            // background, which Html.fromHtml turns into styled text.
            result = result.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");

            tv_Question.setText(Html.fromHtml(result));
            // Trimmed only to test whether a hint exists; TipClickListener extracts the hint text
            // again on its own.
            ques = ques.substring(ques.indexOf("^") + 1).trim();
            if (!TextUtils.isEmpty(ques)) {
                size = 1;
            }
        } else {
            tv_Question.setText("");
        }

        //提示，并为其添加点击事件
        tv_tips = (TextView) rootView.findViewById(R.id.tvTips);
        if (size > 0) {
            tv_tips.setVisibility(View.VISIBLE);
            tv_tips.setOnClickListener(new TipClickListener());//提示点击事件监听器
            // Duration and interval are both 3000 ms, so only onFinish matters: it restores the
            // label three seconds after the latest start.
            tiptimer = new TipCountDownTimer(3000, 3000);
        } else
            tv_tips.setVisibility(View.INVISIBLE);//提示不可用

        //二，接下来是习题的选项，根据不同的习题进行动态填充内容。
        //初始化item的选中效果
        ExerciseTouchListener itemtouchlistener = new ExerciseTouchListener();

        ll_exer_FillItems = (LinearLayout) rootView.findViewById(R.id.llItems);

        String items = exerciseItem.options;
        if (items != null && items.trim().length() > 0) {
            //按行分割
            String[] itembuff = items.split("\r\n");
            for (int i = 0; i < itembuff.length; i++) {
                String item_txt = (char) ('A' + i) + ". " + itembuff[i];
                TextView tview = new TextView(mainActivity);
                tview.setGravity(Gravity.START);//居左
                tview.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);//左4右4

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tview.setLayoutParams(params);
                tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                // This replaces the earlier padding call, leaving 0 left and right and 4 dp top
                // and bottom.
                tview.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tview.setText(item_txt);
                tview.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tview.setBackgroundResource(R.drawable.gradual_blue);

                Drawable drawable;
                // A 24 dp empty drawable gives every row the same left inset as rows that later
                // show the 24 dp key icon.
                drawable = mainActivity.getDrawable(R.drawable.shape_none);
                if (drawable != null) {
                    drawable.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }

                tview.setCompoundDrawablePadding(0);
                tview.setCompoundDrawables(drawable, null, null, null);
                tview.setOnTouchListener(itemtouchlistener);
                // The tag stores the zero-based row index that the touch listener reads back as
                // selectedIndex.
                tview.setTag(i);
                ll_exer_FillItems.addView(tview);
            }
        }

        //对当前习题的回答情况作出评价
        if (exerciseItem.score >= 0) {
            if (exerciseItem.score >= 3) {
                ivIfdo.setImageLevel(1);
            } else {
                ivIfdo.setImageLevel(0);
            }

            //选中的条目显示对错图标，未选中的正确答案显示答案图标
            selectedIndex = Integer.parseInt(exerciseItem.userAnswer);
            for (int k = 0; k < ll_exer_FillItems.getChildCount(); k++) {
                String answer = exerciseItem.answer;
                if (answer != null) {
                    answer = answer.trim();
                } else {
                    // With no answer, "-1" matches no row index, so no row gets the key icon and
                    // any saved choice is drawn as wrong.
                    answer = "-1";
                }

                if (k == selectedIndex) {
                    Drawable drawable;
                    TextView tview = (TextView) ll_exer_FillItems.getChildAt(k);
                    drawable = mainActivity.getDrawable(answer.equals(String.valueOf(selectedIndex)) ? R.drawable.ic_right : R.drawable.ic_wrong);
                    if (drawable != null) {
                        // The right/wrong icon is 16 dp square, offset 4 dp from the left, with 8
                        // dp padding before the text.
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }

                    tview.setCompoundDrawables(drawable, null, null, null);
                    tview.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    tview.setBackgroundResource(R.drawable.gradual_lblue);
                } else {
                    // Unchosen rows get the key icon only if they hold the correct answer; the
                    // rest keep the empty drawable set when they were built.
                    if (answer.equals(String.valueOf(k))) {
                        Drawable drawable;
                        TextView tview = (TextView) ll_exer_FillItems.getChildAt(k);
                        drawable = mainActivity.getDrawable(R.drawable.ic_key_answer);
                        if (drawable != null) {
                            drawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }

                        tview.setCompoundDrawablePadding(0);
                        tview.setCompoundDrawables(drawable, null, null, null);
                    }
                }
            }
        } else
            ivIfdo.setImageLevel(2);

        //移出错题本、加入错题本
        final int exerciseId = exerciseItem.id;//此习题id
        Button btship = (Button) rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        // The -400 unit labels the button as removing and other units as adding; both send request
        // code 132 with the exercise id and the unit id.
        if (m_stUNInfo._id == -400) {
            btship.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btship.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable.setBounds(0, 0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btship.setCompoundDrawables(null, drawable, null, null);

        btship.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exercise ids of zero or less send nothing and leave exerBookChanged untouched.
                if (exerciseId > 0) {
                    MainApp.currentBook.exerBookChanged = true;
                    // The returned id is kept so onResponse answers only the latest
                    // add/remove request.
                    requestId = new ApiRequest(mainActivity).request(String.valueOf(132),
                            String.valueOf(exerciseId), String.valueOf(m_stUNInfo._id));
                }
            }
        });

        //前后按钮
        NavClickListener clickListener = new NavClickListener();
        // A single listener handles both buttons by comparing the clicked view with btPre and
        // btNxt.
        btPre.setOnClickListener(clickListener);
        btNxt.setOnClickListener(clickListener);
    }

    //提示点击事件监听器
    public class TipClickListener implements View.OnClickListener {
        public void onClick(View v) {
            //更改提示为习题文字
            if (tv_tips.getText().equals("点击提示")) {
                String result;
                //计入操作步骤数和错误步骤数
                stepCount++;
                wrongStepCount++;

                result = exerciseItem.question;
                if (!TextUtils.isEmpty(result)) {
                    result = result.substring(result.indexOf("^") + 1);
                }

                tv_tips.setText(result);
                // Cancel then start restarts the full three-second window.
                tiptimer.cancel();
                tiptimer.start();
            }
        }
    }

    //初始化CountDownTimer内部类。点击查看提示后可以重复计时3秒钟，计时完后恢复提示文字
    public class TipCountDownTimer extends CountDownTimer {
        public TipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The destroyed flag and the context check keep a late timer from touching a fragment
            // that is no longer attached.
            if (destroyed)
                return;

            if (null != getContext()) {
                if (null != tv_tips)
                    tv_tips.setText("点击提示");
            }
        }
    }

    //点击答案item时响应此事件
    //选中后调整其图标的显示方式
    @SuppressLint("ClickableViewAccessibility")
    public class ExerciseTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            // DOWN only shows the pressed background; the choice is taken on UP or CANCEL, so a
            // cancelled touch also counts as a choice and a step.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Drawable drawable;
                String answer = exerciseItem.answer;//习题正确答案
                stepCount++;
                TextView tview = (TextView) view;
                selectedIndex = (Integer) view.getTag();

                //未选中的条目恢复背景，正确答案显示答案图标
                for (int k = 0; k < ll_exer_FillItems.getChildCount(); k++) {
                    if (k != selectedIndex) {
                        TextView tview2 = (TextView) ll_exer_FillItems.getChildAt(k);
                        tview2.setBackgroundResource(R.drawable.gradual_blue);
                        drawable = mainActivity.getDrawable(!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(k)) ? R.drawable.ic_key_answer : R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }

                        tview2.setCompoundDrawables(drawable, null, null, null);
                        tview2.setCompoundDrawablePadding(0);
                    }
                }

                //选中条目显示对错图标
                drawable = mainActivity.getDrawable(!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex)) ? R.drawable.ic_right : R.drawable.ic_wrong);
                // A right choice shows ivIfdo level 1 and plays the right sound; a wrong one shows
                // level 0, plays the wrong sound and also adds a wrong step.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {
                    ivIfdo.setImageLevel(1);
                    mainActivity.playRightSound();
                } else {
                    ivIfdo.setImageLevel(0);
                    wrongStepCount++;
                    mainActivity.playWrongSound();
                }

                if (drawable != null) {
                    drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }

                tview.setCompoundDrawables(drawable, null, null, null);
                tview.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tview.setBackgroundResource(R.drawable.gradual_lblue);
            }
            // Returning true consumes every event, so the row's own click handling never runs.
            return true;
        }
    }

    //按钮点击监听器，针对前后切题和继续。
    public class NavClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v == btPre) {
                mainActivity.playClickSound();
                // The index never goes below 0; on the first item the button is hidden anyway.
                if (m_stUNInfo.StudyingIndex > 0)
                    m_stUNInfo.StudyingIndex--;

                navigateToExercise(exerType1.this, m_stUNInfo.StudyingIndex);
            } else if (v == btNxt) {
                int currentLevel = -1;
                // currentLevel stays -1 when no option was chosen.
                if (selectedIndex >= 0) {
                    String answer = exerciseItem.answer;
                    double bonus = !TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex)) ? 60 : 0;
                    // Score = share of correct steps × 40, plus 60 if the chosen option is the
                    // answer. One right tap: (1-0)*40/1+60 = 100. A wrong tap, then a right one:
                    // (2-1)*40/2+60 = 80. A hint, then a right tap: also 80. When selectedIndex
                    // comes from a tap, stepCount is at least 1.
                    currentLevel = ScoreUtil.scoreToLevel((stepCount - wrongStepCount) * 40.0 / stepCount + bonus);
                }

                mainActivity.playClickSound();
                //尚未记录结果的习题，保存本次成绩并提交
                if (exerciseItem.score < 0) {
                    exerciseItem.score = currentLevel;
                    exerciseItem.userAnswer = String.valueOf(selectedIndex);
                    // Only positive unit ids send request code 130 and set dataupdated; for other
                    // ids, such as -400, the result stays in the local item.
                    if (m_stUNInfo._id > 0) {
                        m_stUNInfo.dataupdated = true;
                        new ApiRequest(mainActivity).request(String.valueOf(130),
                                String.valueOf(exerciseItem.recordId),
                                String.valueOf(exerciseItem.id),
                                String.valueOf(exerciseItem.score),
                                "0",
                                exerciseItem.userAnswer);
                    }

                    // submitted is set even when no request was sent.
                    exerciseItem.submitted = true;
                }

                // The pre-increment stores the new index in the unit before navigateToExercise
                // reads the list at that index.
                if (btNxt.getText().equals("继续")) {
                    exerType1.navigateToExercise(exerType1.this, ++m_stUNInfo.StudyingIndex);
                } else if (btNxt.getText().equals("结束")) {
                    //转向结束界面
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                    return;
                }
            }
        }
    }

    //菜单按钮点击监听器，显示相应的习题类型，用户可以选择任意一种习题进行答题，此处只是对选项进行设置，具体的
    //题目规则和处理则在具体的活动里进行
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no list the menu is not shown.
            if (m_stUNInfo.m_exerlist == null)
                return;

            int marklen = m_stUNInfo.m_exerlist.size();
            android.widget.PopupMenu popup = new android.widget.PopupMenu(mainActivity, v);//第二个参数是绑定的那个view
            mainActivity.playClickSound();
            android.view.Menu menu = popup.getMenu();
            for (int i = 0; i < marklen; i++) {
                ExerciseItem tempitem = m_stUNInfo.m_exerlist.get(i);
                // Each menu item id is its list index plus one, and the click handler subtracts
                // one to get the index back.
                menu.add(0, 1 + i, i, tempitem.title);
            }

            popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mainActivity.playClickSound();
                    final int idx = item.getItemId() - 1;
                    // StudyingIndex is set before navigating so the new page reads the chosen
                    // exercise.
                    m_stUNInfo.StudyingIndex = idx;
                    navigateToExercise(exerType1.this, idx);
                    return true;
                }
            });

            //显示(这一行代码不要忘记了)
            popup.show();
        }
    }

    @Override
    public void onResponse(int iWhat, String requestTag, JSONArray data, String result, byte[] bytes) {
        //只处理本页面最近一次发出的请求的返回
        if (iWhat == 132) {
            // Only request code 132 reaches this check; the 130 score upload gets no handling
            // here.
            if (!requestTag.equals(requestId))
                return;

            String s1;

            // The toast wording follows the same -400 test as the button, and any result other
            // than "OK" gives the retry message.
            s1 = m_stUNInfo._id == -400 ? "移出" : "添加";
            if (result.equals("OK"))
                s1 = s1 + "错题本成功。";
            else
                s1 = "未能正确" + s1 + "错题本，请稍后再试。";

            Toast.makeText(mainActivity, s1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the page that matches the target item's type; callers set StudyingIndex to idx first,
     * because the new page reads the exercise from there.
     */
    public static void navigateToExercise(exerType1 fragment, int idx) {
        ExerciseItem item = fragment.m_stUNInfo.m_exerlist.get(idx);
        int resource = -1;
        // Types 11 and 13 share one page; any type without a case, such as 10 or 12, returns
        // without navigating.
        switch (item.type) {
            case 1:
                resource = R.id.id_exertype1;
                break;
            case 2:
                resource = R.id.id_exertype2;
                break;
            case 3:
                resource = R.id.id_exertype3;
                break;
            case 4:
                resource = R.id.id_exertype4;
                break;
            case 5:
                resource = R.id.id_exertype5;
                break;
            case 6:
                resource = R.id.id_exertype6;
                break;
            case 7:
                resource = R.id.id_exertype7;
                break;
            case 8:
                resource = R.id.id_exertype8;
                break;
            case 9:
                resource = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                resource = R.id.id_exertype11;
                break;
            case 14:
                resource = R.id.id_exertype14;
                break;
            case 15:
                resource = R.id.id_exertype15;
                break;
            case 16:
                resource = R.id.id_exertype16;
                break;
            default:
                return;
        }
        fragment.mainActivity.navController.navigate(resource, null, null);
    }
}
