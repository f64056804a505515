/*
 * Runs one spelling exercise for the word at the current unit's StudyingIndex. The word appears as
 * a row of "_ " blanks, and shuffled letter tiles plus delete, clear and confirm keys fill or
 * empty those blanks in order. onViewCreated builds the screen and wires the listeners. Tile taps,
 * deletes and peeks raise inputCount and clear answerEditable; submitAnswer later colours each
 * letter, turns the match rate and input count into a score, keeps it only when it beats the
 * word's best, and refreshes the unit totals through updateStars. The navigation buttons score any
 * pending answer before moving StudyingIndex and navigating by their label text, and onResponse
 * accepts only the add/remove reply whose id matches pendingRequestId.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.WordItem2;
import app.word.playback.WordSettingsDialog;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The listener classes are inner classes, so they read and write the shared fields below. The
 * touch and click listeners dispatch on button text, so the labels set in onViewCreated and the
 * switch cases must stay identical.
 */
public class WordWrite extends BaseFragment {
    public MediaPlayer mediaPlayer;
    /**
     * Both fields are captured once, when the fragment object is built, so a later change to
     * MainApp.currentBook.currentUnit is not seen by this instance; StudyingIndex is read and
     * written on this shared unit object.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<WordItem2> wordList = unitInfo.m_wordlist;
    public WordItem2 currentWord;
    public String pendingRequestId;        //服务器响应对应的 RequestId
    public TextView wordText;
    public Button prevButton;
    public Button nextButton;
    public TextView peekText;
    public TextView scoreText;
    public TextView historyScoreText;
    public TextView commentText;
    public LinearLayout shieldLayout;
    public LinearLayout historyScoreLayout;
    public LinearLayout scoreLayout;
    public ImageView shieldIcon1;
    public ImageView shieldIcon2;
    public ImageView shieldIcon3;
    public ImageView shieldIcon4;
    public ImageView shieldIcon5;
    public ImageView starIcon1;
    public ImageView starIcon2;
    public ImageView starIcon3;
    /**
     * Holds one "_ " pair per letter of the word, e.g. "_ _ _ " for "cat"; every answer string
     * keeps this two-characters-per-letter layout, which submitAnswer relies on when it reads
     * character i*2.
     */
    public String blankPattern;
    /**
     * False means the shown answer changed since the last scoring; submitAnswer scores only while
     * it is false and then sets it back to true, so confirming twice scores once.
     */
    public boolean answerEditable;
    public PeekTimer peekTimer;
    /**
     * Counts tile presses, deletes and peeks since the last scoring or clear; submitAnswer divides
     * by it, so extra presses lower the score.
     */
    public int inputCount;
    /**
     * View id of the last pressed audio icon, read by the media player listeners to find and
     * update that icon.
     */
    public int audioIconId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordWrite";
        return inflater.inflate(R.layout.fragment_wordwrite, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //销毁时须注销播放器
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cancelling stops a pending onFinish from writing to peekText after the view is gone.
        if(peekTimer!=null){
            peekTimer.cancel();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
        if(unitInfo.StudyingIndex >= wordList.size())   //StudyingIndex不能越界
            unitInfo.StudyingIndex = 0;
        // One player is created per view and released in onDestroyView.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //准备好以后切换播放图标
                ((ImageView)rootView.findViewById(audioIconId)).setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The destroyed check and the null tests keep a completion that arrives after
                // teardown from touching views.
                if(destroyed)
                    return;
                if(rootView!=null){
                    ImageView audioBtn = rootView.findViewById(audioIconId);
                    if(audioBtn!=null)
                        resetIcon(audioBtn);
                }
            }
        });

        //取得需要用到的控件
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        TextView tvWordCn = rootView.findViewById(R.id.tvWordcn);
        TextView tvWordPh = rootView.findViewById(R.id.tvPhonetic);
        ImageView ivAudio0 = rootView.findViewById(R.id.ivAudio0);
        ImageView ivAudio1 = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        LinearLayout layoutLetters = rootView.findViewById(R.id.llLetters);
        TextView wordFrom = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout layoutStar = rootView.findViewById(R.id.llStar);
        starIcon1 = rootView.findViewById(R.id.ivStar1);
        starIcon2 = rootView.findViewById(R.id.ivStar2);
        starIcon3 = rootView.findViewById(R.id.ivStar3);

        //初始化
        inputCount = 0;
        answerEditable = true;
        // The clamp above has already reset an out-of-range index to 0 before this read.
        currentWord = wordList.get(unitInfo.StudyingIndex);
        mainActivity.setBarTitles(unitInfo.unitname, currentWord.word);

        //控件点击事件
        AudioClickListener audioClickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();
        // Back returns to the word reading page without calling submitAnswer, so an unscored
        // answer is not saved.
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            mainActivity.playClickSound();
            mainActivity.navController.navigate(R.id.id_wordread, null, null );
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        //取得功能参数
        int ls = unitInfo.wordcount;
        String strTitle;
        //单词本单元和常规单元的标题不同
        if (unitInfo._id == -100)
            strTitle = "单词本-拼写（第%d/%d个）";
        else
            strTitle = "拼写（第%d/%d个）";
        // The title shows a 1-based position, e.g. StudyingIndex 4 in a 20-word unit reads 第5/20个.
        tvTitle.setText(String.format(Locale.CHINESE, strTitle, unitInfo.StudyingIndex + 1, ls));

        //根据学习进度确定上一个按钮的可见状态
        prevButton.setVisibility(unitInfo.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);

        //根据是否有测试题确定后续文本
        if(currentWord.exercises !=null) {
            // In study mode 2 and in the word book the exercises are skipped, and the button only moves
            // to the next word or ends.
            if(MainApp.settings.playMode == 2 || unitInfo._id == -100){
                if (unitInfo.StudyingIndex == ls - 1)
                    nextButton.setText("结束");
                else
                    nextButton.setText("下一个");
            }
            else{
                // With exercises present the label 继续 leads to them; NavClickListener matches on
                // these exact labels.
                if(currentWord.exercises.size() > 0) {
                    nextButton.setText("继续");
                } else {
                    if (unitInfo.StudyingIndex == ls - 1)
                        nextButton.setText("结束");
                    else
                        nextButton.setText("下一个");
                }
            }
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        //生成字母框
        blankPattern = "";
        ls = currentWord.word.length();
        if(ls > 0) {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> alChar = new ArrayList<>();
            // Builds one "_ " per character and collects each distinct character once, e.g.
            // "apple" gives blanks "_ _ _ _ _ " and tiles a, p, l, e, so repeated letters share
            // one tile.
            for (int i = 0; i < ls; i++) {
                sb.append("_ ");
                String strChar = currentWord.word.substring(i, i + 1);
                if (!alChar.contains(strChar))
                    alChar.add(strChar);
            }
            blankPattern = sb.toString();
            //在单词的字母之外再随机补充若干干扰字母
            int ali = alChar.size() + MainApp.currentBook.extraLetters;
            if (ali < 26 - MainApp.currentBook.extraLetters) {
                while (alChar.size() < ali) {
                    // Math.random()*26 gives 0 to 25, which the offset moves into the lowercase
                    // range 'a' to 'z'.
                    int n = (int) (Math.random() * 26) + 97;
                    String str = String.valueOf((char) n);
                    if (!alChar.contains(str))
                        alChar.add(str);
                }
            } else {  //数量不够时，就把26个字母全列出来
                // With extraLetters 12 the same word gives ali 16, not below 14, so all 26 letters
                // are listed instead; letters already present are skipped, so none repeat.
                for (int n = 0; n < 26; n++) {
                    String str = String.valueOf((char) ('a' + n));
                    if (!alChar.contains(str))
                        alChar.add(str);
                }
            }
            // Shuffling mixes the word's own letters with the extra ones, so the tile order does
            // not spell the word.
            Collections.shuffle(alChar);
            int buttonWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int buttonWidth2 = buttonWidth + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            //每个按钮是方形的，所以只需要计算一个宽度
            int lineCount = (MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / buttonWidth2;
            // lineCount is then reused as the number of rows, and buttonCount spreads the tiles
            // evenly over them. For 13 tiles with 10 fitting per row: rows = ceil(13/10) = 2,
            // buttonCount = ceil(13/2) = 7, giving rows of 7 and 6 instead of 10 and 3.
            lineCount = (int) Math.ceil(1.0d * alChar.size() / lineCount);
            int buttonCount = (int)Math.ceil(1.0d * alChar.size() / lineCount);
            LinearLayout layout = null;
            LetterTouchListener letterTouchListener = new LetterTouchListener();
            for (int i = 0; i < alChar.size(); i++) {
                // A new row starts every buttonCount tiles; the first row is made at i = 0, so
                // layout is set before any tile is added.
                if (i % buttonCount == 0) {
                    layout = new LinearLayout(mainActivity);
                    LinearLayout.LayoutParams paramsLine = FileUtils.rowParams(layout, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsLine.gravity = Gravity.CENTER;
                    layout.setLayoutParams(paramsLine);
                    layoutLetters.addView(layout);
                }
                TextView letterButton = new TextView(mainActivity);
                letterButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                params.gravity = Gravity.CENTER;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                letterButton.setLayoutParams(params);
                letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                letterButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                letterButton.setText(alChar.get(i));
                letterButton.setTextColor(getResources().getColor(R.color.colorLightBlack));
                letterButton.setBackgroundResource(R.drawable.gradual_blue);
                // Tiles use a touch listener rather than a click listener so they can show a
                // pressed background on down and act on release.
                letterButton.setOnTouchListener(letterTouchListener);
                layout.addView(letterButton);
            }
        }

        //填充文本控件
        wordText.setText(blankPattern);
        // Each "|" in the stored meaning becomes an HTML line break, so several senses show on
        // separate lines.
        tvWordCn.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        tvWordPh.setText(currentWord.phonetic);

        //加入单词本按钮文本
        Button addWord = rootView.findViewById(R.id.btAddword);
        // The -100 unit offers removal and all others offer addition; onResponse picks its message
        // verb by the same test.
        if (unitInfo._id == -100) {
            addWord.setText("移出单词本");
            Drawable drawableNew = getResources().getDrawable(R.drawable.ic_remove_word);
            drawableNew.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWord.setCompoundDrawables(null, drawableNew, null, null);
        } else {
            addWord.setText("加入单词本");
            Drawable drawableNew = getResources().getDrawable(R.drawable.ic_add_word);
            drawableNew.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWord.setCompoundDrawables(null, drawableNew, null, null);
        }
        addWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive id are sent; the returned request id is kept so
                // onResponse can ignore replies to earlier requests.
                if (currentWord.wordId > 0) {
                    pendingRequestId = new ApiRequest(mainActivity).request(String.valueOf(72), "0", String.valueOf(currentWord.wordId), String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.bookId));
                }
            }
        });

        // The word book unit keeps no scores, so the stars and best score are hidden there.
        if (unitInfo._id == -100) {  //在单词本中
            layoutStar.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordFrom.setVisibility(View.INVISIBLE);   //占位不显示
        } else {   //不在单词本中
            layoutStar.setVisibility(View.VISIBLE);  //显示星级
            wordFrom.setVisibility(View.GONE);  //不显示单词来源
            //显示最高分
            if (currentWord.writeStars > 0) {
                String strScore = new DecimalFormat("0.0").format(currentWord.writeScore / 10f);
                String str = String.format(Locale.CHINESE, "本人最高得分：%s", strScore);
                historyScoreText.setText(str);
                historyScoreLayout.setVisibility(View.VISIBLE);
            } else {
                historyScoreLayout.setVisibility(View.GONE);
            }
            updateStars();
        }

        //设置是否可以单词发音0
        String filePath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.firstAudioFile;
        File file = new File(filePath);
        boolean bEnabled = file.exists() && file.isFile() && file.length() > 0;
        if(bEnabled){
            ivAudio0.setTag(filePath);
            ivAudio0.setImageLevel(1);
            ivAudio0.setOnClickListener(audioClickListener);
        }
        else {
            ivAudio0.setImageLevel(0);
        }
        ivAudio0.setEnabled(bEnabled);
        //设置是否可以单词发音1
        filePath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.secondAudioFile;
        file = new File(filePath);
        bEnabled = file.exists() && file.isFile() && file.length() > 0;
        if(bEnabled){
            ivAudio1.setTag(filePath);
            ivAudio1.setImageLevel(1);
            ivAudio1.setOnClickListener(audioClickListener);
        }
        else {
            ivAudio1.setImageLevel(0);
        }
        ivAudio1.setEnabled(bEnabled);
        //让盾牌和评分都处于不可见状态（占位，评完分后显示）
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        //清空、删除和确定键
        ActionTouchListener actionTouchListener = new ActionTouchListener();

        // These three buttons share ActionTouchListener, which tells them apart by the text set
        // here.
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(actionTouchListener);
        btDel.setOnTouchListener(actionTouchListener);
        btOK.setOnTouchListener(actionTouchListener);

        //偷看处理
        peekText = rootView.findViewById(R.id.tvSpy);
        peekText.setOnClickListener(new PeekClickListener());
        // The interval equals the total time, so only onFinish matters; it runs 3 seconds after
        // each start.
        peekTimer = new PeekTimer(3000, 3000);

    }

    @Override
    public void onResponse(int requestType, String requestId, JSONArray ja, String result, byte[] data) {
        // Only type 72, the add/remove reply, is handled; other request types fall through and are
        // ignored.
        switch(requestType){
            case 72:
                if (!requestId.equals(pendingRequestId))    //收到的不是本次的响应
                    return;
                String action;
                // In the word book unit (_id -100) the request removed the word, elsewhere it
                // added it, and the message says so.
                if(unitInfo._id == -100)    //在单词本中
                    action = "移出";
                else
                    action = "添加";
                String word = currentWord.word;
                String msg;
                // Only the reply text "OK" counts as success; any other result shows the failure
                // message and leaves wordbookChanged untouched.
                if (result.equals("OK")) {
                    MainApp.currentBook.wordbookChanged = true;
                    msg = action + "单词“" + word + "”成功。";
                } else {
                    msg = "未能正确" + action + "单词“" + word + "，请稍后再试。";
                }
                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Restores the peek label when the countdown ends, hiding the word again; PeekClickListener
     * restarts it on each peek.
     */
    public class PeekTimer extends CountDownTimer {
        public PeekTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // Skips the update once the fragment is torn down or detached from its activity.
            if(destroyed) return;
            if(getActivity() != null){
                if(peekText != null) peekText.setText("点此偷看");
            }
        }
    }

    /**
     * The previous button steps StudyingIndex back and reopens this page in play mode 2 or the
     * word's main page otherwise. The next button acts by its label and calls submitAnswer first,
     * so unscored input is saved before leaving.
     */
    public class NavClickListener implements View.OnClickListener {
        public void onClick(View view) {
            NavController navigation = null;
            int curPage = 0;
            if(view == prevButton){
                mainActivity.playClickSound();
                // StudyingIndex never drops below 0.
                if(unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex --;
                curPage = MainApp.settings.playMode == 2 ? R.id.id_wordwrite : R.id.id_wordmain;
                navigation = mainActivity.navController;
            }
            else if (view == nextButton) {
                mainActivity.playClickSound();
                String strBtnName = nextButton.getText().toString();
                switch (strBtnName){
                    case "下一个":
                        submitAnswer();
                        // The index is advanced before navigating, so the destination page reads
                        // the next word from the unit.
                        unitInfo.StudyingIndex ++;
                        curPage = MainApp.settings.playMode == 2 ? R.id.id_wordwrite : R.id.id_wordmain;
                        navigation = mainActivity.navController;
                        break;
                    case "结束":
                        submitAnswer();
                        //如果是单词本，需要跳转到单词本界面
                        curPage = unitInfo._id == -100 ? R.id.id_wordbook : R.id.id_wordfinish;
                        navigation = mainActivity.navController;
                        break;
                    case "继续":
                        //如果有下一个测试题
                        submitAnswer();
                        // Exercises start at index 0; only types 1 and 2 have pages here, so any
                        // other type leaves navigation null and the tap only scores the answer.
                        if(currentWord.exercises.size() > 0){
                            currentWord.exerciseIndex = 0;
                            int testType = currentWord.exercises.get(0).type;
                            if(testType == 1) {
                                curPage = R.id.id_wordexercise1;
                                navigation = mainActivity.navController;
                            }
                            else if(testType == 2){
                                curPage = R.id.id_wordexercise2;
                                navigation = mainActivity.navController;
                            }
                        }
                        break;
                }
            }
            if(navigation == null) return;
            navigation.navigate(curPage,null, null );
        }
    }

    /**
     * Plays the file whose path was stored in the pressed icon's tag: the player is reset, loaded,
     * prepared synchronously and started, and the icon id is kept for the listeners.
     */
    public class AudioClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if(mediaPlayer==null)    //播放器已释放时不播放
                return;
            //播放过程中再按单词发音没有任何反应
            if(mediaPlayer.isPlaying())
                return;
            String audioPath = (String)view.getTag();
            if(audioPath == null)
                return;
            // reset returns the player to its idle state, so a new data source can be set after an
            // earlier file.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
            audioIconId = view.getId();
        }
    }

    /**
     * Post-increments inputCount and returns the old value; the callers ignore the return and use
     * it only to count one input.
     */
    public static int countInput(WordWrite w){
        return w.inputCount ++;
    }

    /**
     * Each letter of the word is compared with character i*2 of the shown text, ignoring case, and
     * its two-character slot is coloured green or red. The score, shields and best score are then
     * shown, the best is saved and reported only when beaten, and inputCount is reset for the next
     * attempt.
     */
    public void submitAnswer(){
        if(!answerEditable){      //有未评分的输入时才进行提交
            answerEditable = true;
            //比对答案
            String rightWord = currentWord.word;
            String yourAnswer = wordText.getText().toString();
            int rightCount=0, rightWordLen=0;
            StringBuilder sb = new StringBuilder();
            SpannableString spannableString = new SpannableString(yourAnswer);
            for (int i = 0; i < rightWord.length(); i++) {
                //总数增加一个
                rightWordLen += 1;
                String rightChar = rightWord.substring(i, i+1);
                // Letters sit at even positions because every slot is a letter or underscore
                // followed by a space; an unfilled slot reads "_" and counts as wrong.
                String yourChar = yourAnswer.substring(i*2, i*2+1);
                sb.append(yourChar);
                ForegroundColorSpan colorSpan;
                if(rightChar.toLowerCase().equals(yourChar.toLowerCase())){       //不区分大小写，符合就对一个
                    //正确加亮
                    colorSpan = new ForegroundColorSpan(Color.GREEN);
                    rightCount += 1;
                }
                else{
                    //错误标红
                    colorSpan = new ForegroundColorSpan(Color.RED);
                }
                // The span covers the letter and its trailing space, e.g. slot 1 spans characters
                // 2 to 4.
                spannableString.setSpan(colorSpan, 2*i, 2*i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            wordText.setText(spannableString);

            double dScore = 0D;
            // rightWordLen equals the word length, so it is zero only for an empty word, where the
            // score stays 0.
            if(rightWordLen > 0){
                dScore = 1d * rightCount / rightWordLen;
                //按键次数相对单词长度越多，得分越低
                // The fraction of correct letters becomes a score scaled by word length over key
                // presses. For "cat" with 3 of 3 right in 3 presses, 1 * 100 * 3 / 3 = 100. With 2
                // right in 3 presses it is 66.7. With 3 right in 6 presses (extra deletes or
                // peeks) it is 50.
                dScore = dScore * 100 * currentWord.word.length() / Math.max(inputCount, currentWord.word.length());
            }
            // ScoreUtil maps the score to a star level and a comment; nStars drives the five
            // shields below.
            int nStars = ScoreUtil.scoreToLevel(dScore);
            String strComment = ScoreUtil.getComment(dScore);
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.CHINESE));
            String strScore = df.format(dScore);
            String str = String.format(Locale.CHINESE, "得分：%s", strScore);
            scoreText.setText(str);
            commentText.setText(strComment);
            //strScore保留一位小数，保存时乘以10取整
            if((Double.parseDouble(strScore)*10) > currentWord.writeScore){
                //只有本次成绩比历史成绩高，才能被保留
                currentWord.writeScore = (int)(Double.parseDouble(strScore)*10);
                currentWord.writeStars = nStars;
                // Only units with a non-negative id report to the server; the request carries the
                // unit's question count, the word id, the exercise count plus two (2 when
                // exercises is null) and the word's four scores.
                if(unitInfo._id >= 0) {
                    new ApiRequest(mainActivity).request(String.valueOf(111), String.valueOf(unitInfo.m_questionCount),String.valueOf(currentWord.wordId),String.valueOf(currentWord.exercises == null ? 2 : currentWord.exercises.size()+2),String.valueOf(currentWord.readScore),String.valueOf(currentWord.writeScore),String.valueOf(currentWord.useScore1),String.valueOf(currentWord.useScore2));
                }
                // updateStars recomputes the unit totals from every word, so it must run after
                // writeScore and writeStars are changed.
                updateStars();
            }
            //设置历史得分
            String strHi = new DecimalFormat("0.0").format(currentWord.writeScore / 10f);
            String strHiScore = String.format(Locale.CHINESE, "本人最高得分：%s", strHi);
            historyScoreText.setText(strHiScore);
            historyScoreLayout.setVisibility(View.VISIBLE);
            //设置盾牌亮度
            if(nStars >= 1) shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
            else{
                shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(nStars >= 2) shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
            else{
                shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(nStars >= 3) shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
            else{
                shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(nStars >= 4) shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
            else{
                shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(nStars >= 5) shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
            else{
                shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
            }
            //让盾牌和评分都处于可见状态
            scoreLayout.setVisibility(View.VISIBLE);
            shieldLayout.setVisibility(View.VISIBLE);
            //评分后，就可以将该变量的值恢复为0了
            inputCount = 0;
        }
    }

    /**
     * Acts on release: the tile looks pressed on down, and on up or cancel its letter replaces the
     * first blank. Returning true consumes the touch.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                answerEditable = false;
                v.setBackgroundResource(R.drawable.gradual_blue);
                String strAns = wordText.getText().toString();
                // Example: "c _ _ " with tile a gives nPos 2; the underscore there is replaced and
                // its space kept, giving "c a _ ". With no blank left only the wrong sound plays
                // and no input is counted.
                int nPos = strAns.indexOf("_ ");
                if(nPos > -1){
                    mainActivity.playClickSound();
                    //将首个相应位置的下划线改为当前按钮的字母
                    String strChar = ((TextView)v).getText().toString();
                    countInput(WordWrite.this);
                    String strRes = strAns.substring(0, nPos) + strChar + strAns.substring(nPos+1);
                    wordText.setText(strRes);
                }
                else
                    mainActivity.playWrongSound();
            }
            return true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public class ActionTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                view.setBackgroundResource(R.drawable.gradual_yellow);
                String strAction = ((Button)view).getText().toString();
                String strAns;
                String strRes;
                int nPos;
                switch(strAction){
                    case "清空":
                        mainActivity.playClickSound();
                        answerEditable = false;
                        // Clear restores the blanks and resets inputCount to 0, so earlier presses
                        // no longer lower the score; answerEditable stays false, so confirming
                        // then scores the blank answer.
                        inputCount = 0;
                        wordText.setText(blankPattern);
                        break;
                    case "删除":
                        mainActivity.playClickSound();
                        answerEditable = false;
                        // A delete counts as an input even when nothing is removed.
                        countInput(WordWrite.this);
                        strAns = wordText.getText().toString();
                        nPos = strAns.indexOf("_ ");
                        // nPos >= 2 means a letter precedes the first blank, and that letter at
                        // nPos - 2 is blanked, e.g. "c a _ " becomes "c _ _ ". With no blank (nPos
                        // -1) the last slot is blanked, e.g. "c a t " becomes "c a _ "; with the
                        // first slot blank (nPos 0) the rewrite leaves the text unchanged.
                        if(nPos >= 2){
                            //删除第一个空位前的字母
                            strRes = strAns.substring(0, nPos - 2) + "_ " + strAns.substring(nPos);
                        }
                        else{
                            //删除最后一个字母
                            strRes = strAns.substring(0, strAns.length()-2) + "_ ";
                        }
                        wordText.setText(strRes);
                        break;
                    case "确定":
                        mainActivity.playClickSound();
                        submitAnswer();
                        break;
                }
            }
            return true;
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(wordList == null)
                return;
            mainActivity.playClickSound();
            WordSettingsDialog settingsDialog = new WordSettingsDialog(mainActivity);
            settingsDialog.show();
        }
    }

    /**
     * Reveals the word only while the label shows the prompt, so taps during the reveal do
     * nothing. Each peek counts as an input, and the timer is cancelled then restarted so a fresh
     * 3-second countdown begins.
     */
    public class PeekClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(peekText.getText().equals("点此偷看")){
                countInput(WordWrite.this);
                peekText.setText(currentWord.word);
                peekTimer.cancel();
                peekTimer.start();
            }
        }
    }

    /**
     * Recomputes the unit's statistics from every word in the list, then refreshes the current
     * word's three stars. Units with a negative _id, such as the word book, keep no scores, so it
     * returns at once.
     */
    public void updateStars(){
        if(unitInfo._id < 0){     //单词本不积分
            return;
        }
        //重新计算单元进度
        int nBk = 0;
        double dRead = 0D, dWrite = 0D, dUse = 0D;
        //初始化计算参数
        int nRight = 0, nWrong = 0;

        for(int i = 0; i < unitInfo.m_wordlist.size(); i ++) {
            WordItem2 mitem = unitInfo.m_wordlist.get(i);
            // A word counts as mastered when its read and write scores exceed 2 and each use score
            // is either -1 or above 2, so a -1 use score does not block mastery.
            if (mitem.readScore > 2 && mitem.writeScore > 2
                    && (mitem.useScore1 == -1 || mitem.useScore1 > 2)
                    && (mitem.useScore2 == -1 || mitem.useScore2 > 2)) {
                nBk += 1;   //单词确认掌握
            }
            if (mitem.readScore > 0)
                dRead += mitem.readScore;
            if (mitem.writeScore > 0)
                dWrite += mitem.writeScore;
            if (mitem.useScore1 > 0)
                dUse += mitem.useScore1;
            if (mitem.useScore2 > 0)
                dUse += mitem.useScore2;

            // Each of the four parts adds to nRight when its level is above 2, and to nWrong when
            // its score is not negative and its level is below 3; a -1 score therefore never
            // counts as wrong.
            if (mitem.readStars > 2)
                nRight++;
            if (mitem.writeStars > 2)
                nRight++;
            if (mitem.useLevel1 > 2)
                nRight++;
            if (mitem.useLevel2 > 2)
                nRight++;
            if (mitem.readScore >= 0 && mitem.readStars < 3)
                nWrong++;
            if (mitem.writeScore >= 0 && mitem.writeStars < 3)
                nWrong++;
            if (mitem.useScore1 >= 0 && mitem.useLevel1 < 3)
                nWrong++;
            if (mitem.useScore2 >= 0 && mitem.useLevel2 < 3)
                nWrong++;
        }

        //更新单元统计数据
        unitInfo.donecount = nBk;
        if (unitInfo.wordcount > 0) {
            // Scores are stored in tenths, so the averages divide by the word count and by 10:
            // write scores 1000 and 500 over 2 words give 1500 / 2 / 10 = 75.
            unitInfo.readscore = (int) (dRead / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (dWrite / unitInfo.wordcount / 10);
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // Use scores are averaged over the questions left after two per word, e.g. 30 questions
        // for 10 words leaves 10.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0)
            unitInfo.usescore = (int) (dUse / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10);
        else
            unitInfo.usescore = 0;
        unitInfo.wordwrongcount = nWrong;
        // The right rate is the share of the unit's questions whose level is above 2, e.g. 15 of
        // 30 gives "50.0%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(100d * nRight / unitInfo.m_questionCount) + "%";
        //刷新星级
        if (currentWord.readStars >= 3)
            starIcon1.setImageResource(R.drawable.ic_star_on);
        else {
            starIcon1.setImageResource(R.drawable.ic_star_off);
        }

        if (currentWord.writeStars >= 3)
            starIcon2.setImageResource(R.drawable.ic_star_on);
        else {
            starIcon2.setImageResource(R.drawable.ic_star_off);
        }

        // With both use levels at -1 the third star follows the first two; any use level from 0 to
        // 2 turns it off, and otherwise it is on.
        if (currentWord.useLevel1 == -1 && currentWord.useLevel2 == -1) {   //以前没练过
            if (currentWord.readStars >= 3 && currentWord.writeStars >= 3)
                starIcon3.setImageResource(R.drawable.ic_star_on);
            else
                starIcon3.setImageResource(R.drawable.ic_star_off);
        } else if ((currentWord.useLevel1 >= 0 && currentWord.useLevel1 < 3)
                || (currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3)) {
            starIcon3.setImageResource(R.drawable.ic_star_off);
        } else {
            starIcon3.setImageResource(R.drawable.ic_star_on);
        }

    }
}
