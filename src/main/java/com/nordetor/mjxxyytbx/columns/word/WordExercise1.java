/*
 * Shows one multiple-choice "use" exercise for the word the current unit is studying, read from
 * the shared MainApp.currentBook, and scores the learner's picks. onViewCreated picks the question
 * by unit.StudyingIndex and the word's exerciseIndex, then builds the image, the question stem and
 * one tappable row per option. Each pick is scored from attemptCount and wrongCount. A better
 * level is written back to the word, sent to the server by submitProgress, and updateUnitStats
 * then recomputes the unit totals and the three stars. Taking a hint counts as a wrong attempt.
 * The navigation buttons move the shared indexes forward or back and then navigate, so the next
 * page reads the new position.
 */
package com.nordetor.mjxxyytbx.columns.word;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.ExerciseItem;
import app.common.core.model.WordItem2;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/** 单词运用练习：根据题干（及图片）选出正确选项，并按作答情况计分。
 * */
public class WordExercise1 extends BaseFragment
{
    /**
     * Holds the key returned by the latest add-word request; onResponse ignores any response whose
     * key differs, so only the answer to the most recent tap is shown.
     */
    public String pendingRequestTag;

    public Button previousButton, nextButton;
    public LinearLayout optionContainer;
    public TextView tipsText; // 点击此处的提示组件
    public ImageView star1Image, star2Image, star3Image;

    // 作答次数与错误次数，用于计分
    public int attemptCount;
    public int wrongCount;
    /**
     * Set from the tag of the last touched option; the Next button refuses to leave the page while
     * it is still -1.
     */
    public int selectedIndex; // 只要不是-1，说明已回答过一次了
    /**
     * The exercise being shown, fixed in onViewCreated as
     * currentWord.exercises.get(exerciseIndex); the touch and navigation handlers read its answer
     * and question.
     */
    public ExerciseItem currentQuestion;

    /**
     * Captured when the fragment object is created, so each new instance of this page sees
     * whatever unit is current at that moment; its StudyingIndex and the word's exerciseIndex are
     * the shared cursor that decides which question appears.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public final ArrayList<WordItem2> wordList = unit.m_wordlist;

    public WordItem2 currentWord;
    public HintTimer hintTimer; // 点击提示时，启动的定时器(离开本页时，要释放)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        pageName = "WordExercise1";

        // 返回要加载的布局(view)
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }

    /** 视图被销毁时，释放定时器。
     * */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 释放定时器
        if (hintTimer != null) {
            // Cancelling stops onFinish from writing to tipsText after the view is gone.
            hintTimer.cancel();
        }
    }

    /** 将该页的控件与数据初步装载配置 */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        hostActivity.setBarTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);

        // 基础数据校验
        boolean error = true;
        // An out-of-range StudyingIndex, a null word or a word with no exercise list leaves error
        // true and sends the user back to the word main page before any view is touched.
        if (unit.StudyingIndex < wordList.size()) {
            // 取当前单词
            currentWord = wordList.get(unit.StudyingIndex);
            error = (currentWord == null || currentWord.exercises == null);
        }
        if (error) { // 起码应有一个测试主题
            hostActivity.navController.navigate(R.id.id_wordmain, null, null);
            return;
        }

        // 更新标题
        hostActivity.setBarTitles(unit.unitname, currentWord.word);

        // 基础控件
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        previousButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        star1Image = rootView.findViewById(R.id.ivStar1);
        star2Image = rootView.findViewById(R.id.ivStar2);
        star3Image = rootView.findViewById(R.id.ivStar3);

        // Counters start fresh for every page instance, so each exercise is scored only on the
        // attempts made on it.
        attemptCount = wrongCount = 0;
        selectedIndex = -1;

        // 点击返回转到“默写”界面
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hostActivity.playClickSound();
                hostActivity.navController.navigate(R.id.id_wordwrite, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE); // 不使用

        // 本单元单词总数
        int totalWordCount = wordList.size();
        // 标题里显示第几个单词及单词总数
        tvTitle.setText(String.format(Locale.CHINESE,"运用练习 %d/%d", unit.StudyingIndex+1, totalWordCount));

        // 第一个单词不显示“上一个”
        if (unit.StudyingIndex == 0) {
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }

        // 还有后续练习则为“继续”；最后一个单词为“结束”，否则为“下一个”
        if (currentWord.exerciseIndex < currentWord.exercises.size()-1) {
            nextButton.setText("继续");
        } else if (unit.StudyingIndex == totalWordCount-1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("下一个");
        }

        // 取出测试项目
        currentQuestion = currentWord.exercises.get(currentWord.exerciseIndex);
        // 赋以试题中有可能要显示的图片
        String imgName = currentQuestion.image;
        // Mapping null to an empty string makes a missing image fall into the no-image branch
        // below, since only names longer than two characters count as an image.
        if (imgName == null) imgName = "";

        ImageView imgView = rootView.findViewById(R.id.ivExercise);
        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // 有图片与无图片时的说明文字不同
        if (imgName.length() > 2) {
            tvInfo.setText("请根据题干和图片，选出正确的选项。");

            // 按当前屏幕宽度计算图片控件应有的高度
            int widthPixels = MainApp.screenWidth;
            // Height is three quarters of the screen width less 152dp; e.g. 1080px at density 3
            // gives 152*3+0.5 → 456, width 624, height 468.
            int normalWidth = (int) (152 * MainApp.density + 0.5f);
            widthPixels -= normalWidth;
            int viewHeight = (int) (widthPixels * 0.75);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgView.getLayoutParams();
            layoutParams.height = viewHeight;
            imgView.setLayoutParams(layoutParams);

            File imgFile = new File(MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/" + imgName);
            // When the file is not on disk, a placeholder bitmap decoded at the same computed size
            // is shown instead.
            if (imgFile.exists()) {
                Uri imgFileUri = Uri.fromFile(imgFile);
                imgView.setImageURI(imgFileUri);
            } else {
                Bitmap bmLoadFailure = ScoreUtil.decodeResource(hostActivity, R.drawable.img_load_failure, widthPixels, viewHeight, false);
                imgView.setImageBitmap(bmLoadFailure);
            }
        } else {
            tvInfo.setText("请根据题干，选出正确的选项。");
            imgView.setVisibility(View.GONE);
        }

        // 放置题目
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);

        String question = currentQuestion.question;
        if (!TextUtils.isEmpty(question)) {
            // The stored question holds the stem before "^" and the hint text after it;
            // HintClickListener shows the part after "^".
            question = question.substring(0, question.indexOf("^"));
            // Each "___" blank is replaced by a highlighted span so Html.fromHtml renders the gap
            // with a green background.
            question = question.replace("___",
                    "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvQuestion.setText(Html.fromHtml(question));
        } else {
            tvQuestion.setText("");
        }

        // 放置”加入单词本“按钮
        Button btAddword = rootView.findViewById(R.id.btAddword);
        btAddword.setText("加入单词本");
        Drawable d = getResources().getDrawable(R.drawable.ic_add_word);
        int imagePixel = getResources().getDimensionPixelSize(R.dimen.App_size_dp24); // 24dp
        d.setBounds(0, 0, imagePixel,imagePixel);
        btAddword.setCompoundDrawables(null, d, null, null);
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive id are sent; the returned key is kept in
                // pendingRequestTag so onResponse can match the reply to this request.
                if (currentWord.wordId > 0) {
                    pendingRequestTag = new ApiRequest(hostActivity).request(
                            String.valueOf(72),
                            "0",
                            String.valueOf(currentWord.wordId),
                            String.valueOf(unit._id),
                            String.valueOf(MainApp.currentBook.bookId));
                }
            }
        });

        // 生成本试题不同选项并显示
        OptionTouchListener listener = new OptionTouchListener();
        optionContainer = rootView.findViewById(R.id.llItems);
        String str = currentQuestion.options;
        if (str == null) str = "";
        // Options are separated by CRLF; an empty options string still yields one empty row,
        // because split returns one element.
        String[] options = str.split("\r\n");
        for (int i = 0; i < options.length; i++) {
            // Rows are lettered from 'A' by position, so the third row reads "C. ..." and its tag
            // is 2.
            char itemName = (char) (0x41 + i);
            String optionText = itemName + ". " + options[i];

            TextView textView = new TextView(hostActivity);

            textView.setGravity(Gravity.LEFT|Gravity.START);
            textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT|Gravity.START; // 当父布局使用的是Linearlayout（线性布局）时有效。设置控件在父布局里的位置。
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4)); // 自定义的 dp
            textView.setLayoutParams(lp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); // sp

            // This call replaces the padding set a few lines above, leaving each row with no left
            // or right padding and 4dp above and below.
            textView.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            textView.setText(optionText);
            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            textView.setBackgroundResource(R.drawable.gradual_blue);

            // Every row starts with a blank 24dp left icon, so row text lines up with the answer
            // icons set later by the touch handler.
            Drawable keyDrawable = hostActivity.getDrawable(R.drawable.shape_none);
            if (keyDrawable != null) {
                // 设置紧靠文字之前的图片尺寸(暂统一按宽度24dp，高度24dp)
                imagePixel = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                keyDrawable.setBounds(0, 0, imagePixel, imagePixel);
            }
            textView.setCompoundDrawablePadding(0);
            textView.setCompoundDrawables(keyDrawable, null,null, null);

            textView.setOnTouchListener(listener);
            // The tag is the zero-based index that the touch handler compares with
            // currentQuestion.answer.
            textView.setTag(i);

            optionContainer.addView(textView); // 在窗口中显示
        }

        // 更新单元统计及星级显示
        updateUnitStats();

        // “上一个”、“下一个”按钮
        NavigationClickListener navigationClickListener = new NavigationClickListener();
        previousButton.setOnClickListener(navigationClickListener);
        nextButton.setOnClickListener(navigationClickListener);

        // 点击提示，显示更详细的汉语提示
        tipsText = rootView.findViewById(R.id.tvTips);
        tipsText.setOnClickListener(new HintClickListener());

        // 创建提示定时器，只有时间到，才允许再次点击提示
        hintTimer = new HintTimer(3000, 3000);
    }

    /** 请求返回
     * */
    @Override
    public void onResponse(int code, String key, JSONArray data,
                                String status, byte[] bytes)
    {
        // 校正
        if (code != 72) {
            // Code 72 is the add-word request made by btAddword; progress uploads use code 111 and
            // are dropped here.
            return;
        } else if (!key.equals(pendingRequestTag)) {
            return;
        }

        String wordText = currentWord.word;
        String msg;
        if (status.equals("OK")) {
            // Flags the book's word list as changed so other code can notice that a word was
            // added.
            MainApp.currentBook.wordbookChanged = true;
            msg = "添加" + "单词“" + wordText + "”成功。";
        } else {
            msg = "未能正确" + "添加" + "单词“" + wordText + "，请稍后再试。";
        }

        Toast.makeText(hostActivity, msg, Toast.LENGTH_SHORT).show();
    }

    /** 遍历所有项目，更新并显示每种项目的状态 */
    public void updateUnitStats()
    {
        // A negative unit id means no test unit is loaded, so neither the totals nor the stars are
        // updated.
        if (unit._id < 0)  /* 未准备好测试单元 */
            return;

        double readSum = 0, writeSum = 0, useSum = 0; // 累加
        int donecount = 0;
        int wrongcount = 0;
        int avgScore, writeAvgScore;
        int rightCount = 0; // 已通过的环节数
        // i为 0至 当前单元单词表大小-1
        for (int i = 0; i < unit.m_wordlist.size(); i++) {
            WordItem2 wordItem2 = unit.m_wordlist.get(i);
            int p = wordItem2.readScore;
            int d = wordItem2.writeScore;
            // 前两个环节都通过，才统计运用环节
            if (p > 2 && d > 2) {
                int u = wordItem2.useScore1;
                if (u == -1 || u > 2)
                    u = wordItem2.useScore2;
                if (u == -1 || u > 2)
                    donecount++; // 已学习完成的单词数量
            }
            if (p > 0)
                readSum += p;
            if (d > 0)
                writeSum += d;
            if (wordItem2.useScore1 > 0)
                useSum += wordItem2.useScore1;
            if (wordItem2.useScore2 > 0)
                useSum += wordItem2.useScore2;

            // 统计已通过的环节
            if (wordItem2.readStars > 2) rightCount++; // 步骤1
            if (wordItem2.writeStars > 2) rightCount++; // 步骤2
            if (wordItem2.useLevel1 > 2) rightCount++; // 步骤3
            if (wordItem2.useLevel2 > 2) rightCount++; // 步骤4

            // 判断错了的个数(只要有一次错，就计入)
            if (p >= 0 && wordItem2.readStars < 3)
                wrongcount++;
            if (d >= 0 && wordItem2.writeStars < 3)
                wrongcount++;
            if (wordItem2.useScore1 >= 0 && wordItem2.useLevel1 < 3)
                wrongcount++;
            if (wordItem2.useScore2 >= 0 && wordItem2.useLevel2 < 3)
                wrongcount++;
        }

        unit.donecount = donecount; // 本周期内已学单词

        if (unit.wordcount > 0) {
            // The sums are divided by the word count and then by 10; use scores here are stored as
            // score times 10, so a stored 800 averages back to 80.
            avgScore = (int) ((readSum / unit.wordcount) / 10);
            writeAvgScore = (int) ((writeSum / unit.wordcount) / 10);
        } else {
            avgScore = 0;
            writeAvgScore = 0;
        }

        unit.readscore = avgScore;
        unit.writescore = writeAvgScore;
        // Use scores are averaged over the questions left after two per word; e.g. 40 questions
        // and 10 words give 20, and a useSum of 16000 gives 16000/20/10 = 80.
        if (unit.m_questionCount - unit.wordcount * 2 > 0) { // 除每个单词前两个环节外的题目数
            avgScore = (int) ((useSum / (unit.m_questionCount - unit.wordcount * 2)) / 10);
        } else
            avgScore = 0;

        unit.usescore = avgScore;

        unit.wordwrongcount = wrongcount;

        // e.g. 30 passed stages out of 40 questions gives "75.0%".
        String rightRateStr = new DecimalFormat("0.0").format(rightCount * 100.0 / unit.m_questionCount) + "%";
        unit.wordrightrate = rightRateStr;

        // 第1颗星
        if (currentWord.readStars >= 3)
            star1Image.setImageResource(R.drawable.ic_star_on);
        else
            star1Image.setImageResource(R.drawable.ic_star_off);
        // 第2颗星
        if (currentWord.writeStars >= 3)
            star2Image.setImageResource(R.drawable.ic_star_on);
        else
            star2Image.setImageResource(R.drawable.ic_star_off);
        // 第3颗星：运用环节
        if (currentWord.useLevel1 == -1 && currentWord.useLevel2 == -1) {
            // 若未进行运用测试，则由前两个环节共同决定：有一个未通过则暗，否则亮
            if (currentWord.readStars < 3 || currentWord.writeStars < 3)
                star3Image.setImageResource(R.drawable.ic_star_off);
            else
                star3Image.setImageResource(R.drawable.ic_star_on);
        } else {
            // 已经进行了测试：有未通过的，则不亮
            if (currentWord.useLevel1 >= 0 && currentWord.useLevel1 < 3) {
                // Any use stage that was tried (level 0 or more) and is below 3 turns the third
                // star off; untested stages at -1 are skipped.
                star3Image.setImageResource(R.drawable.ic_star_off);
            } else if (currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3) {
                star3Image.setImageResource(R.drawable.ic_star_off);
            } else {
                star3Image.setImageResource(R.drawable.ic_star_on);
            }
        }
    }

    /** 将当前进度传送到服务器
     * */
    public void submitProgress()
    {
        // Nothing is sent while the unit is not a real stored unit.
        if (unit._id < 0) return; // 暂不存数据库

        String questionCount = String.valueOf(unit.m_questionCount);
        String wordId = String.valueOf(currentWord.wordId);
        // The topic count adds 2 to the exercise count, one each for the read and write stages.
        String totalTopic = String.valueOf(currentWord.exercises.size()+2);
        String readScore = String.valueOf(currentWord.readScore);
        String writeScore = String.valueOf(currentWord.writeScore);
        String useScore1 = String.valueOf(currentWord.useScore1);
        String useScore2 = String.valueOf(currentWord.useScore2);
        // The request's key is not kept, and onResponse returns early for code 111, so the result
        // of this upload is never shown.
        new ApiRequest(hostActivity).request(
                String.valueOf(111),
                questionCount,
                wordId,
                totalTopic,
                readScore,
                writeScore,
                useScore1,
                useScore2
        );
    }

    /** 按下选项，要动态改变它的背景 */
    public class OptionTouchListener implements View.OnTouchListener
    {
        /**
         * Pressing a row darkens it; on release or cancel the pick is scored, every row's icon is
         * redrawn, and a better level is stored for the first two exercises only.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Both ACTION_UP and ACTION_CANCEL count as one attempt, and every further tap on
                // any row adds another, which lowers the score.
                attemptCount++;

                TextView optionSelected = (TextView) view;
                selectedIndex = (int) view.getTag(); // 记录被选中的是第几个选项

                Drawable drawable; // 使用本drawable
                String correctAnswer = currentQuestion.answer; // 正确答案

                if (correctAnswer == null) correctAnswer = "";

                // 遍历容器里所有子项，正确答案显示标记，其余图标改回 none
                for (int index = 0; index < optionContainer.getChildCount(); index++) {
                    if (index != selectedIndex) {
                        TextView textView = (TextView) optionContainer.getChildAt(index);
                        textView.setBackgroundResource(R.drawable.gradual_blue);
                        if (correctAnswer.equals(String.valueOf(index))) {
                            drawable = hostActivity.getDrawable(R.drawable.ic_key_answer);
                        } else {
                            drawable = hostActivity.getDrawable(R.drawable.shape_none);
                        }

                        if (drawable != null) {
                            // 设置紧靠文字之前的图片尺寸(暂统一按宽度24dp，高度24dp)
                            drawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        textView.setCompoundDrawablePadding(0);
                        textView.setCompoundDrawables(drawable, null, null, null);
                    }
                }

                int baseScore = 0;
                // The answer is the zero-based index as text; for "2", only the row lettered C
                // earns the 60 base points.
                if (correctAnswer.equals(String.valueOf(selectedIndex))) {
                    baseScore = 60; // 选对的基础分
                    hostActivity.playRightSound();
                    drawable = hostActivity.getDrawable(R.drawable.ic_right);
                } else {
                    hostActivity.playWrongSound();
                    drawable = hostActivity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }

                // 设置紧靠文字之前的图片尺寸
                if (drawable != null) {
                    // margin和padding是属于布局上的, margin是跟周围view的距离,padding是四个边框去掉宽度之后才是内部的内容.
                    int marginLeft = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int marginTop = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int iconWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                    drawable.setBounds(marginLeft, 0, marginTop + iconWidth,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                optionSelected.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                optionSelected.setCompoundDrawables(drawable, null, null, null);
                optionSelected.setBackgroundResource(R.drawable.gradual_lblue);

                // 选对得60分，另按正确率最多加40分
                double score = (attemptCount - wrongCount) * 40.0 / attemptCount + baseScore;

                int level = ScoreUtil.scoreToLevel(score);
                // Only the word's first two exercises keep a use level; for later exercises the
                // score is computed but discarded.
                if (currentWord.exerciseIndex == 0) {
                    // 步骤1，成绩比上次好时才更新
                    if (level > currentWord.useLevel1) {
                        currentWord.useLevel1 = level;
                        currentWord.useScore1 = (int) Math.round(score * 10.0);
                    } else {
                        // A level no better than the stored one stops here, so nothing is uploaded
                        // and the stats are not recomputed.
                        return true;
                    }
                } else if (currentWord.exerciseIndex == 1) {
                    // 步骤2，成绩比上次好时才更新
                    if (level > currentWord.useLevel2) {
                        currentWord.useLevel2 = level;
                        currentWord.useScore2 = (int) Math.round(score * 10.0);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }

                // The upload reads the word's fields that were just updated, and updateUnitStats
                // then rebuilds the totals and the stars from them.
                submitProgress();

                updateUnitStats();
            }

            // Returning true on ACTION_DOWN is what makes Android deliver the later ACTION_UP to
            // this listener; with false, the pick would never be scored.
            return true; // 不要改成false
        }
    }

    /** 点击“上一个”、“下一个”按钮 */
    public class NavigationClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            NavController navController;
            int nId;
            // "Previous" only steps StudyingIndex back, never below 0, and opens the word main
            // page rather than the previous exercise.
            if (view == previousButton) {
                hostActivity.playClickSound();
                if (unit.StudyingIndex > 0) {
                    unit.StudyingIndex--; // 改变序号
                }
                navController = hostActivity.navController;
                nId = R.id.id_wordmain;
            } else if (view == nextButton) {
                // At least one option must be picked, which also guarantees attemptCount is at
                // least 1 for the division below.
                if (selectedIndex == -1) {
                    hostActivity.playWrongSound();
                    Toast.makeText(hostActivity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }

                hostActivity.playClickSound();
                // 计算成绩
                int baseScore = 0;
                String correctAnswer = currentQuestion.answer; // 正确答案
                if (!TextUtils.isEmpty(correctAnswer)) {
                    if (correctAnswer.equals(String.valueOf(selectedIndex))) {
                        baseScore = 60; // 选对的基础分
                    }
                }

                // 选对得60分，另按正确率最多加40分
                double score = (attemptCount - wrongCount) * 40.0 / attemptCount + baseScore;
                int level = ScoreUtil.scoreToLevel(score);

                if (currentWord.exerciseIndex == 0) {
                    // 步骤1，成绩比上次好时才更新
                    if (level > currentWord.useLevel1) {
                        currentWord.useLevel1 = level;
                        currentWord.useScore1 = (int) Math.round(score * 10.0);

                        submitProgress();
                        updateUnitStats();
                    }
                } else if (currentWord.exerciseIndex == 1) {
                    // 步骤2，成绩比上次好时才更新
                    if (level > currentWord.useLevel2) {
                        currentWord.useLevel2 = level;
                        currentWord.useScore2 = (int) Math.round(score * 10.0);

                        submitProgress();
                        updateUnitStats();
                    }
                }

                // 是继续下一项练习、还是下一个单词，还是结束
                if (nextButton.getText().equals("下一个")) {
                    unit.StudyingIndex++;
                    navController = hostActivity.navController;
                    nId = R.id.id_wordmain;
                } else if (nextButton.getText().equals("继续")) {
                    // exerciseIndex is advanced before looking up the next exercise, because the
                    // page opened next reads it to choose its question.
                    int r = ++currentWord.exerciseIndex;
                    int type = currentWord.exercises.get(r).type;
                    // Type 1 reopens this same page, which rebuilds itself for the next exercise;
                    // type 2 opens the other exercise page, and any other type leaves the user on
                    // this page.
                    if (type == 1) {
                        navController = hostActivity.navController;
                        nId = R.id.id_wordexercise1;
                    } else if (type == 2) {
                        navController = hostActivity.navController;
                        nId = R.id.id_wordexercise2;
                    } else {
                        return;
                    }
                } else if (nextButton.getText().equals("结束")) {
                    // 结束练习
                    navController = hostActivity.navController;
                    nId = R.id.id_wordfinish;
                } else {
                    return;
                }
            } else {
                return;
            }

            navController.navigate(nId, null, null);
        }
    }

    /** 点击文字类提示 */
    public class HintClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Clicks are ignored until HintTimer puts back "点击提示", which enforces a wait between
            // hints.
            if (!tipsText.getText().equals("点击提示")) {
                return; // 规定要迫使其等一段时间后再点击
            }

            // 使用提示计为一次错误尝试
            attemptCount++;
            wrongCount++;

            String question = currentQuestion.question;
            if (question == null) question = "";
            // Shows the text after "^"; when there is no "^", indexOf returns -1 and the whole
            // question is shown.
            tipsText.setText(question.substring(question.indexOf("^") + 1));
            // Cancelling first makes a new hint always restart the full 3-second wait.
            hintTimer.cancel(); // 防止点击提示后，上次定时未到
            hintTimer.start();
        }
    }

    /** 提示定时器：计时结束后，恢复“点击提示”。
     * */
    public class HintTimer extends CountDownTimer
    {
        /**
         * The constructor is called with a duration and interval both 3000 ms, so the timer runs
         * one 3-second span; onTick does nothing and only onFinish matters.
         */
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            // The timer can finish after the page is gone, so it writes the text only while the
            // fragment is still attached and not destroyed.
            if (getActivity() == null || destroyed || tipsText == null)
                return;
            tipsText.setText("点击提示");
        }
    }
}
