/*
 * Shows one word of the current unit for pronunciation practice: the word, its meaning and
 * phonetics, up to two reference audio clips and the learner's own recording, then records the
 * learner against a countdown and displays the evaluation score. The field recordState is shared
 * by every listener and keeps playback and recording apart: 0 is idle, 1 is recording, 3 is
 * playing, and a click is ignored unless it is 0. Moving between words changes
 * unitInfo.StudyingIndex and navigates to a destination again, and the fresh view is built by
 * onViewCreated. A better score updates currentWord, is uploaded with request 111 for normal
 * units, and updateStats then recomputes the unit totals and the three stars.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.common.core.model.WordItem2;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import app.word.playback.WordRecordTask;
import app.word.playback.WordSettingsDialog;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordRead extends BaseFragment {
    // UI组件
    public TextView wordText;
    /**
     * Each available audio icon carries its file path as its tag, which AudioClickListener reads;
     * image level 1 is shown when the file exists and level 0 while it plays or when it is
     * missing.
     */
    public ImageView firstAudioIcon;
    public ImageView secondAudioIcon;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;

    public TextView recordHintText;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public TextView scoreText;
    public TextView commentText;
    public ImageView shieldIcon1;
    public ImageView shieldIcon2;
    public ImageView shieldIcon3;
    public ImageView shieldIcon4;
    public ImageView shieldIcon5;
    public LinearLayout historyScoreLayout;
    public TextView historyScoreText;
    public ImageView starIcon1;
    public ImageView starIcon2;
    public ImageView starIcon3;

    public MediaPlayer audioPlayer;
    /**
     * Set to 3 by AudioClickListener and to 1 by RecordClickListener; it returns to 0 in the
     * completion listener, after a failed prepare, or when the record permission is denied.
     */
    public int recordState;        // 录音状态。0-空闲；1-录音中；3-播放音频
    /**
     * Taken from TaskRunner.Holder.INSTANCE when a recording starts; onFinish stops it and clears
     * it, and onDestroy releases it if it is still set.
     */
    public TaskRunner recorder;
    public RecordCountdown recordTimer;
    /**
     * Derived in onViewCreated as 2 + word length / 12 using integer division, so "apple" (5
     * chars) gets 2 seconds and a 24-char phrase gets 4.
     */
    public int recordSeconds;      // 录音时间，单位：秒

    /**
     * View id of the control that last started playback; the completion listener and the
     * prepare-failure path use it to pick which icon to restore.
     */
    public int lastAudioId;
    /**
     * Id of the latest add/remove request (code 72); onResponse drops any response carrying a
     * different id.
     */
    public String pendingRequestId;
    public WordItem2 currentWord;

    /**
     * Both are captured once, when the fragment is constructed, so this instance keeps the unit
     * that was current at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<WordItem2> wordList = unitInfo.m_wordlist;

    /**
     * Both start false in each new fragment instance and work as a pair: whichever of scoring and
     * playback completion happens second restores the record hint text.
     */
    public boolean scored;
    public boolean playbackFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordRead";
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }

    @Override
    public void onDestroy() {
        // The player is stopped only if it is playing, then released and nulled; the completion
        // listener and AudioClickListener both check for null, so later callbacks do nothing.
        super.onDestroy();
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (recordTimer != null) {
            // Cancelling the timer keeps onFinish from running after the fragment is gone.
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These book titles are replaced at the next setBarTitles call, once the unit name and
        // current word are known.
        activity.setBarTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
        // Wraps an out-of-range index back to the first word; wordList.get below still needs the
        // list to hold at least one word.
        if (unitInfo.StudyingIndex >= wordList.size()) {
            unitInfo.StudyingIndex = 0;
        }
        audioPlayer = new MediaPlayer();

        // 初始化UI组件
        TextView titleText = rootView.findViewById(R.id.tvTitle);   // 标题
        wordText = rootView.findViewById(R.id.tvWorden);        // 单词
        TextView cnMeanText = rootView.findViewById(R.id.tvWordcn);      // 中文
        TextView phonemicsText = rootView.findViewById(R.id.tvPhonetic);      // 音标
        firstAudioIcon = rootView.findViewById(R.id.ivAudio0);        // 播放单词按钮
        secondAudioIcon = rootView.findViewById(R.id.ivAudio1);       // 播放第二段音频按钮
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordRl = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordRl = rootView.findViewById(R.id.rlRecord);
        TextView playrecordTv = rootView.findViewById(R.id.tvPlayrecordText);
        recordHintText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);

        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);

        TextView wordfromText = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout llStar = rootView.findViewById(R.id.llStar);
        starIcon1 = rootView.findViewById(R.id.ivStar1);
        starIcon2 = rootView.findViewById(R.id.ivStar2);
        starIcon3 = rootView.findViewById(R.id.ivStar3);

        // currentWord is fixed for this view; moving to another word builds a new view instead of
        // changing this field.
        currentWord = wordList.get(unitInfo.StudyingIndex);
        activity.setBarTitles(unitInfo.unitname, currentWord.word);

        // 设置侦听
        AudioClickListener audioClickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();

        MenuClickListener menuClickListener = new MenuClickListener();
        // The back arrow always returns to the word main page, whatever the play mode.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(menuClickListener);

        String srcfmt;
        // A unit _id of -100 marks the word book; the title shows a 1-based position over
        // unitInfo.wordcount, so index 2 in a 10-word unit gives "第3/10个".
        if (unitInfo._id == -100) {     // 单词本
            srcfmt = "单词本-读音（第%d/%d个）";
        } else {
            srcfmt = "读音（第%d/%d个）";
        }
        titleText.setText(String.format(Locale.CHINESE, srcfmt, unitInfo.StudyingIndex + 1, unitInfo.wordcount));
        // 左右切换按钮
        if (unitInfo.StudyingIndex == 0) {      // 头一个词
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // 下一步
        if (MainApp.settings.playMode == 1) {
            if (unitInfo.StudyingIndex == unitInfo.wordcount - 1)        // 最后一个词时，显示“结束”
                nextButton.setText("结束");
            else
                nextButton.setText("下一个");
        } else
            nextButton.setText("继续");
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // 按钮上方是icon
        Button addWordButton = rootView.findViewById(R.id.btAddword);
        // In the word book the button removes the word; elsewhere it adds it. In both cases
        // onResponse builds the message from the same unit check.
        if (unitInfo._id == -100) {      // 从单词本播放，显示“移出单词本”
            addWordButton.setText("移出单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // setCompoundDrawables uses the drawable's bounds as given, so a 24dp square is set
            // first; placing it in the top slot puts the icon above the text.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            addWordButton.setText("加入单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, drawable, null, null);
        }
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only words with a positive wordId send the request; its result comes back to
                // onResponse and is matched against pendingRequestId.
                if (currentWord.wordId > 0) {
                    pendingRequestId = new ApiRequest(activity).request(
                            String.valueOf(72),
                            "0",
                            String.valueOf(currentWord.wordId),
                            String.valueOf(unitInfo._id),
                            String.valueOf(MainApp.currentBook.bookId)
                    );
                }
            }
        });

        wordText.setText(currentWord.word);
        // The meaning uses "|" to separate senses; turning each into <br> makes Html.fromHtml show
        // one sense per line.
        cnMeanText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        phonemicsText.setText(currentWord.phonetic);

        // 录音时间
        recordSeconds = 2 + currentWord.word.length() / 12;
        final String recordHintString = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordHintText.setText(recordHintString);

        // 来源
        if (unitInfo._id == -100) { // 单词本
            llStar.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordfromText.setVisibility(View.INVISIBLE);
        } else {
            llStar.setVisibility(View.VISIBLE);
            wordfromText.setVisibility(View.GONE);

            if (currentWord.readStars > 0) {
                // readScore is stored as ten times the shown value, so a stored 85 appears as
                // "8.5".
                final DecimalFormat df = new DecimalFormat("0.0");
                String sVal = df.format(currentWord.readScore / 10.0f);
                String strShow = String.format(Locale.CHINESE, "本人最高得分：%s", sVal);
                historyScoreText.setText(strShow);
                historyScoreLayout.setVisibility(View.VISIBLE);
            } else {
                historyScoreLayout.setVisibility(View.GONE);
            }

            updateStats();
        }
        // Every fresh view starts idle, so the first click on audio or record is accepted.
        recordState = 0;

        // 播放单词
        File audioFile;
        // Reference audio lives under filesPath/book<bookId>/audio; an icon is enabled only if its
        // path is an existing, non-empty regular file, and the path goes into the tag for
        // AudioClickListener.
        String audioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.firstAudioFile;
        audioFile = new File(audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            firstAudioIcon.setTag(audioPath);
            firstAudioIcon.setImageLevel(1);
            firstAudioIcon.setOnClickListener(audioClickListener);
            firstAudioIcon.setEnabled(true);
        } else {
            firstAudioIcon.setImageLevel(0);
            firstAudioIcon.setEnabled(false);
        }
        // 播放第二段音频
        audioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.secondAudioFile;
        audioFile = new File(audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            secondAudioIcon.setTag(audioPath);
            secondAudioIcon.setImageLevel(1);
            secondAudioIcon.setOnClickListener(audioClickListener);
            secondAudioIcon.setEnabled(true);
        } else {
            secondAudioIcon.setImageLevel(0);
            secondAudioIcon.setEnabled(false);
        }

        // 本人录音
        audioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + MainApp.settings.userId + "_" + currentWord.wordId + ".wav";
        audioFile = new File(audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }
        // The same path is set on all three play-recording views whether or not the file exists;
        // if it is missing, setDataSource throws IOException and the listener's catch block
        // restores the idle state.
        playRecordRl.setTag(audioPath);
        playRecordRl.setOnClickListener(audioClickListener);
        playrecordTv.setTag(audioPath);
        playrecordTv.setOnClickListener(audioClickListener);
        playRecordIcon.setOnClickListener(audioClickListener);
        playRecordIcon.setTag(audioPath);
        recordRl.setOnClickListener(new RecordClickListener());

        // On completion the player is reset for the next setDataSource, recordState returns to
        // idle, and the icon of the control that started playback is restored.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                // destroyed guards against a completion arriving after the fragment has been torn
                // down.
                if (destroyed)
                    return;
                if (audioPlayer != null) {
                    audioPlayer.reset();
                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    // 使ivPlay图标回到非播放状态
                    if (lastAudioId == R.id.ivAudio0) {
                        resetIcon(firstAudioIcon);
                    } else if (lastAudioId == R.id.ivAudio1) {
                        resetIcon(secondAudioIcon);
                    } else if ((lastAudioId == R.id.ivPlayrecord) || (lastAudioId == R.id.rlPlayRecord) || (lastAudioId == R.id.tvPlayrecordText)) {
                        resetIcon(playRecordIcon);
                    }

                    playbackFinished = true;
                    // If the score arrived before playback ended, the hint text is restored here
                    // instead of in RecordScoreCallback.
                    if (scored) {    // 点击播放并且得分出了之后，重置录音提示为倒计时
                        recordHintText.setText(recordHintString);
                    }
                }
            }
        });
        // 隐藏成绩
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // In play mode 1 a click is simulated on the first available clip, falling back to the
        // second; if both are disabled nothing plays.
        if (MainApp.settings.playMode == 1) {      // 自动播放
            if (firstAudioIcon.isEnabled())
                audioClickListener.onClick(firstAudioIcon);
            else if (secondAudioIcon.isEnabled())
                audioClickListener.onClick(secondAudioIcon);
        }
    }

    @Override
    public void onResponse(int requestCode, String requestId, JSONArray jsonArray, String result, byte[] binaryData) {
        // Only request 72 is handled here, and only for the request this fragment sent last.
        if (requestCode == 72) {
            if (!requestId.equals(pendingRequestId))
                return;
            String opname;
            if (unitInfo._id == -100)
                opname = "移出";
            else
                opname = "添加";
            String word = currentWord.word;
            String msg;
            if (result.equals("OK")) {
                // A successful change only sets wordbookChanged on the current book; the word list
                // shown here is left as it is.
                MainApp.currentBook.wordbookChanged = true;
                msg = opname + "单词“" + word + "”成功。";
            } else {
                msg = "未能正确" + opname + "单词“" + word + "，请稍后再试。";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes the unit's totals from every word, then sets the three star icons for
     * currentWord. Units with a negative _id, the word book included, return early. A use score of
     * -1 is treated as "no such exercise". donecount counts words whose read and write scores
     * exceed 2 and whose use scores are each -1 or above 2. wordwrongcount counts attempted items
     * (score ≥ 0) whose stars or level are below 3. totalRightcount counts items whose stars or
     * level exceed 2.
     */
    public void updateStats() {
        if (unitInfo._id < 0)
            return;
        double readScore = 0;
        double writeScore = 0;
        double useScore = 0;
        int wordRightCount = 0;
        int wordWrongCount = 0;
        int totalRightcount = 0;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            WordItem2 wordItem = unitInfo.m_wordlist.get(i);
            if (wordItem.readScore > 2 && wordItem.writeScore > 2 && (wordItem.useScore1 == -1 || wordItem.useScore1 > 2) && (wordItem.useScore2 == -1 || wordItem.useScore2 > 2))
                wordRightCount++;
            if (wordItem.readScore > 0)
                readScore += wordItem.readScore;
            if (wordItem.writeScore > 0)
                writeScore += wordItem.writeScore;
            if (wordItem.useScore1 > 0)
                useScore += wordItem.useScore1;
            if (wordItem.useScore2 > 0)
                useScore += wordItem.useScore2;
            if (wordItem.readStars > 2)
                totalRightcount++;
            if (wordItem.writeStars > 2)
                totalRightcount++;
            if (wordItem.useLevel1 > 2)
                totalRightcount++;
            if (wordItem.useLevel2 > 2)
                totalRightcount++;

            if (wordItem.readScore >= 0 && wordItem.readStars < 3)
                wordWrongCount++;
            if (wordItem.writeScore >= 0 && wordItem.writeStars < 3)
                wordWrongCount++;
            if (wordItem.useScore1 >= 0 && wordItem.useLevel1 < 3)
                wordWrongCount++;
            if (wordItem.useScore2 >= 0 && wordItem.useLevel2 < 3)
                wordWrongCount++;
        }
        unitInfo.donecount = wordRightCount;
        // Averages divide by wordcount and then by 10, since scores are stored times ten; read
        // scores summing to 850 over 10 words give readscore 8.
        if (unitInfo.wordcount > 0) {
            unitInfo.readscore = (int) (readScore / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (writeScore / unitInfo.wordcount / 10);
        } else {
            unitInfo.readscore = unitInfo.writescore = 0;
        }
        // Use questions are the questions beyond the two per word (read and write), e.g. 26
        // questions for 10 words leaves 6 to average the use scores over.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0)
            unitInfo.usescore = (int) (useScore / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10);
        else
            unitInfo.usescore = 0;

        unitInfo.wordwrongcount = wordWrongCount;
        final DecimalFormat df = new DecimalFormat("0.0");
        // Right rate covers every question in the unit, e.g. 13 right items of 26 give "50.0%".
        unitInfo.wordrightrate = df.format(totalRightcount * 100.0 / unitInfo.m_questionCount) + "%";
        if (currentWord.readStars >= 3)
            starIcon1.setImageResource(R.drawable.ic_star_on);
        else
            starIcon1.setImageResource(R.drawable.ic_star_off);
        if (currentWord.writeStars >= 3)
            starIcon2.setImageResource(R.drawable.ic_star_on);
        else
            starIcon2.setImageResource(R.drawable.ic_star_off);


        // With no use exercises (both levels -1), the third star needs read and write stars of at
        // least 3; otherwise it is off while any attempted use level is below 3.
        if (currentWord.useLevel1 == -1 && currentWord.useLevel2 == -1) {
            if (currentWord.readStars < 3 || currentWord.writeStars < 3)
                starIcon3.setImageResource(R.drawable.ic_star_off);
            else
                starIcon3.setImageResource(R.drawable.ic_star_on);
        } else {
            if (currentWord.useLevel1 >= 0 && currentWord.useLevel1 < 3)
                starIcon3.setImageResource(R.drawable.ic_star_off);
            else if (currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3)
                starIcon3.setImageResource(R.drawable.ic_star_off);
            else
                starIcon3.setImageResource(R.drawable.ic_star_on);
        }
    }

    /**
     * Plays the file whose path is in the clicked view's tag, and only when nothing else is
     * playing or recording.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (recordState != 0)     // 任务进行中
                return;
            String audioPath = (String) view.getTag();
            if (audioPath == null)
                return;
            if (audioPlayer == null)
                return;
            // recordState is set before prepare so that a second tap during prepare is ignored;
            // the completion listener or the catch block sets it back.
            recordState = 3;    // 播放音频
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            try {
                // reset returns the player to its idle state, which setDataSource needs; prepare
                // is synchronous, so start can follow straight after.
                audioPlayer.reset();
                audioPlayer.setDataSource(audioPath);
                audioPlayer.prepare();
            } catch (IOException e) {
                // 音频文件打开失败
                recordIcon.setImageResource(R.drawable.ic_record);
                // 使ivPlay图标回到非播放状态
                if (lastAudioId == R.id.ivAudio0) {        // 播放单词
                    resetIcon(firstAudioIcon);
                } else if (lastAudioId == R.id.ivAudio1) {
                    resetIcon(secondAudioIcon);
                } else if ((lastAudioId == R.id.ivPlayrecord) || (lastAudioId == R.id.rlPlayRecord) || (lastAudioId == R.id.tvPlayrecordText)) {
                    resetIcon(playRecordIcon);
                }

                playbackFinished = true;
                recordState = 0;
                String recordHintString = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(recordHintString);
                return;
            }
            // After reset and prepare the player is not playing, so this branch records the
            // clicked control, shows its playing state, and restores the other two icons.
            if (!audioPlayer.isPlaying()) {
                lastAudioId = view.getId();
                // 开始播放
                if (lastAudioId == R.id.ivAudio0) {        // 播放单词
                    firstAudioIcon.setImageLevel(0);
                    resetIcon(secondAudioIcon);
                    resetIcon(playRecordIcon);
                } else if (lastAudioId == R.id.ivAudio1) {
                    secondAudioIcon.setImageLevel(0);
                    resetIcon(firstAudioIcon);
                    resetIcon(playRecordIcon);
                } else if ((lastAudioId == R.id.ivPlayrecord) || (lastAudioId == R.id.rlPlayRecord) || (lastAudioId == R.id.tvPlayrecordText)) {
                    playRecordIcon.setImageLevel(0);
                    resetIcon(secondAudioIcon);
                    resetIcon(firstAudioIcon);
                }

                audioPlayer.start();
            }
        }
    }

    /**
     * Navigation works by changing the shared unitInfo.StudyingIndex and then navigating, so the
     * next fragment reads the new index.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavController navController;
            if (v == prevButton) {      // 前一个
                activity.dismissOverlays();
                // The index never drops below 0; in play mode 1 the read page reloads on the
                // previous word, otherwise control returns to the word main page.
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }

                if (MainApp.settings.playMode == 1) {
                    navController = activity.navController;
                    navController.navigate(R.id.id_wordread, null, null);
                } else {
                    navController = activity.navController;
                    navController.navigate(R.id.id_wordmain, null, null);
                }
            } else if (v == nextButton) {
                activity.dismissOverlays();
                // Matches on the label set in onViewCreated: "下一个" reloads this page on the next
                // word, "继续" moves to the write page, and "结束" goes to the word book or the unit
                // finish page.
                switch (nextButton.getText().toString()) {
                    case "下一个":      // 去读下一个
                        unitInfo.StudyingIndex++;
                        navController = activity.navController;
                        navController.navigate(R.id.id_wordread, null, null);
                        break;
                    case "继续":
                        navController = activity.navController;
                        navController.navigate(R.id.id_wordwrite, null, null);
                        break;
                    case "结束":      // 去结果界面
                        if (unitInfo._id == -100) {
                            navController = activity.navController;
                            navController.navigate(R.id.id_wordbook, null, null);
                        } else {
                            navController = activity.navController;
                            navController.navigate(R.id.id_wordfinish, null, null);
                        }
                        break;
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // wordList is final and is taken from unitInfo when the fragment is constructed.
            if (wordList == null)
                return;
            activity.dismissOverlays();
            WordSettingsDialog dlg = new WordSettingsDialog(activity);
            dlg.show();
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        /**
         * Gives WordRecordTask, which receives this listener, a way back to the fragment.
         */
        public final WordRead outer = WordRead.this;

        @Override
        public void onClick(View v) {
            if (recordState != 0)
                return;
            // Set to recording before asking for permission, so further taps are ignored while the
            // permission prompt is open; request code 9 ties the answer back to this callback.
            recordState = 1;
            activity.requestPermission(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] permissionsResult) {
                if (requestCode != 9)
                    return;
                // With permission granted, the recorder singleton is prepared with a
                // WordRecordTask for <userId>_<wordId> in the book's audio folder; the countdown
                // starts first and the recorder after it, e.g. 2 seconds gives a 2000 ms timer
                // ticking each 1000 ms.
                if (permissionsResult.length > 0 && permissionsResult[0] == PackageManager.PERMISSION_GRANTED) {
                    playRecordIcon.setImageLevel(0);
                    recordIcon.setImageResource(R.drawable.ic_record_u);
                    final String userName = MainApp.settings.userId + "_" + currentWord.wordId;
                    final String wavPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + userName;
                    if (recorder == null)
                        recorder = TaskRunner.Holder.INSTANCE;
                    recorder.prepare(wavPath, new WordRecordTask(RecordClickListener.this, wavPath, userName));
                    recordTimer = new RecordCountdown(recordSeconds * 1000, 1000);
                    recordTimer.start();
                    recorder.start(null);
                } else {
                    // Without permission the state goes back to idle so that recording can be
                    // tried again.
                    recordState = 0;
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Counts down the recording time on the hint label and stops the recorder when it runs out.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed)
                return;
            if (recorder == null) {
                return;
            }
            if (recordState == 1) {    // 录音中
                // Remaining time is truncated to whole seconds, so 1999 ms shows as 1; values
                // outside 0..totalSeconds are skipped.
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds < 0 || seconds > totalSeconds)
                    return;
                String strShow = String.format(Locale.CHINESE, "%d秒后结束", seconds);
                recordHintText.setText(strShow);
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed)
                return;
            // onFinish stops the recorder and clears the field, so the next recording takes
            // TaskRunner.Holder.INSTANCE again and onDestroy skips the release.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Shows an evaluation result and keeps the word's best read score.
     */
    public class RecordScoreCallback implements SpeechEvaluator.EvaluateCallback {

        @Override
        public void onResult(int resultCode, String strScore, int stars, String serialContent) {
            if (activity.isFinishing() || destroyed)
                return;
            if (resultCode == 0) {    //  评分成功
                // The score is compared at ten times its value, e.g. "8.56" becomes 85.6; if it
                // beats the stored best it is saved as the truncated 85, so a lower or equal
                // attempt changes nothing.
                if (Double.parseDouble(strScore) * 10 > currentWord.readScore) {
                    currentWord.readScore = (int) (Double.parseDouble(strScore) * 10);
                    currentWord.readStars = stars;
                    if (unitInfo._id >= 0) {    // 正常单元
                        ApiRequest req = new ApiRequest(activity);
                        String sQuestionCount = String.valueOf(unitInfo.m_questionCount);
                        String sWordId = String.valueOf(currentWord.wordId);
                        // Practice count is the word's exercises plus 2 for read and write, or 2
                        // when it has no exercise list.
                        String sPractise = String.valueOf(currentWord.exercises == null ? 2 : currentWord.exercises.size() + 2);
                        String sReadScore = String.valueOf(currentWord.readScore);
                        String sWriteScore = String.valueOf(currentWord.writeScore);
                        String sChoiceScore = String.valueOf(currentWord.useScore1);
                        String sFillScore = String.valueOf(currentWord.useScore2);

                        // Upload happens only for normal units (_id ≥ 0); updateStats runs for any
                        // new best, but itself returns early for negative ids.
                        req.request(String.valueOf(111), sQuestionCount, sWordId, sPractise, sReadScore, sWriteScore, sChoiceScore, sFillScore);
                    }
                    updateStats();
                }

                final DecimalFormat df = new DecimalFormat("0.0");
                String sVal = df.format(currentWord.readScore / 10.0f);
                String strShow = String.format(Locale.CHINESE, "本人最高得分：%s", sVal);
                historyScoreText.setText(strShow);
                historyScoreLayout.setVisibility(View.VISIBLE);

                // The number of stars fills that many of the five shields, e.g. 3 stars fills
                // shields 1 to 3 and leaves 4 and 5 empty.
                if (stars >= 1) {
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (stars >= 2) {
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (stars >= 3) {
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (stars >= 4) {
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (stars >= 5) {
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {    // 评分出错
                // On failure the shields are hidden, but the score row still shows strScore and
                // serialContent.
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            scoreLayout.setVisibility(View.VISIBLE);
            String strShow = String.format(Locale.CHINESE, "得分：%s", strScore);
            scoreText.setText(strShow);
            commentText.setText(serialContent);
            scored = true;
            // If playback already finished, the hint and icons are restored here; otherwise the
            // completion listener restores them once scored is true.
            if (playbackFinished) {
                String recordHintString = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(recordHintString);
                recordIcon.setImageResource(R.drawable.ic_record);
                resetIcon(playRecordIcon);
            }
        }
    }
}
