/*
 * Runs one speech-evaluation exercise screen for the current unit item. onViewCreated uses
 * unitInfo.StudyingIndex to pick currentExercise from m_exerlist, fills the word, score and shield
 * views, and wires every listener. One MediaPlayer and the recordState field are shared between
 * AudioClickListener (playing the item audio or the user's recording) and RecordClickListener,
 * which asks for microphone permission, then starts the TaskRunner recorder together with a
 * RecordCountdown that stops it after recordSec seconds. ScoreCallback.onResult writes the
 * evaluation back into currentExercise and the shield icons, and NavClickListener submits that
 * result through ApiRequest before moving to another item. onDestroy releases the player, recorder
 * and timer, and the async callbacks check destroyed or null fields so they do nothing once this
 * has happened.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;
import app.common.core.model.ExerciseItem;
import app.ui.exercise.RecordScoreCallback;
import app.audio.ScoreUtil;
import app.common.FileUtils;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

public class exerType8 extends BaseFragment {

    //fragments成员可以永久保存，必须在onDestroy中释放

    public MediaPlayer mediaPlayer;                 //播音器
    /**
     * onCompletion compares this id with ivAudio0 and with the three record-playback view ids to
     * decide which speaker icon to restore.
     */
    public int lastClickedId;                       //记录最后点击播放喇叭的UI_ID
    /**
     * Read once when the fragment is built. StudyingIndex is changed on this shared object before
     * each navigation, so the position lives in the unit and not in this fragment.
     */
    public final BookInfo.UnitInfo unitInfo =       //所有模块共享api生成的当前单元数据
            MainApp.currentBook.currentUnit;
    /**
     * Set by the bounds check in onViewCreated. A negative score means the item has not been
     * evaluated yet, and the submitted flag stops NavClickListener from sending the result twice.
     */
    public ExerciseItem currentExercise;            //当前状态题目的数据
    /**
     * Key returned by the error-book request. onResponse ignores any 132 response whose key
     * differs, so only the latest tap produces a toast.
     */
    public String pendingRequestId;                 //错题本请求标识

    public TextView wordEnText;                     //单词
    public TextView scoreText;
    public TextView commentText;
    public Button nextButton;
    public LinearLayout llScore;                    //得分评价显示
    public LinearLayout llShield;
    public ImageView iveiStar;
    public ImageView iveiShieldGet1;        //盾牌评价
    public ImageView iveiShieldGet2;
    public ImageView iveiShieldGet3;
    public ImageView iveiShieldGet4;
    public ImageView iveiShieldGet5;
    public ImageView ivPlayRecord;
    public ImageView ivRecord;
    public Button btPre;
    public ImageView ivAudio0;
    public ProgressBar pb1;           //进度提示

    /**
     * AudioClickListener only plays at 0 and sets 3, RecordClickListener sets 1 and refuses to act
     * at 2, and onCompletion or a denied permission put it back to 0.
     */
    public int recordState; //录音状态
    public boolean recording, recordStarted;
    //0无录音，1正在录音，2录音机被占用，3播放录音
    public TaskRunner audioRecorder;                //录音器
    /**
     * Incremented by ScoreCallback.onResult and set to 0 in onViewCreated. At 3 the record button
     * stops responding and the hint reports that no recording chances are left.
     */
    public int recordAltimes;                       //记录该试题重试录音次数
    /**
     * Set after the first result arrives. onCompletion restores the record hint only once this is
     * true.
     */
    public boolean hasfinished;                     //已完成至少一次评分
    /**
     * Set by onCompletion. ScoreCallback.onResult restores the record hint and icons only after
     * this is true.
     */
    public boolean hasRecorded;                     //至少播放完一次音频
    public RecordCountdown timer;                   //录音倒计时控制
    /**
     * Set in onViewCreated as 2 + question length / 12 (integer division); it is both the
     * countdown length and the number shown in the hint.
     */
    public int recordSec;                           //录音秒数
    public TextView tvRemiss;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName = "ExerType8";
        // attachToRoot is false because the fragment returns the view itself. Child views are
        // found later through rootView in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_exertype8, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Each resource is nulled after release, so late callbacks hit their null checks:
        // onCompletion tests mediaPlayer and onTick tests audioRecorder.
        super.onDestroy();
        //释放播放器
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // stop is called only while playing, and release follows in either case.
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (timer != null) {
            // Cancelling prevents onTick and onFinish from firing after teardown. Both also test
            // destroyed.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 按钮点击处理
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The previous button decrements StudyingIndex but never below 0, so at index 0 it
            // navigates to the same item again. onViewCreated hides the button there anyway.
            if (v == btPre) {
                mainActivity.playClickSound();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                navigateToExercise(exerType8.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // The result is sent at most once per item: submitted is set even when the unit
                // _id is not positive and no request goes out, so a later tap never resends it.
                mainActivity.playClickSound();
                //向服务器发送提交本试题的结果
                if (recordAltimes <= 3) {
                    //向服务器提交分数，只有未完成状态才需要提交结果
                    if (!currentExercise.submitted) {
                        if (unitInfo._id > 0) {
                            unitInfo.dataupdated = true;
                            // Command 130 carries the record id, item id, shield count (score),
                            // percent and userAnswer, all as strings. dataupdated marks the unit
                            // as changed.
                            new ApiRequest(mainActivity).request(
                                    String.valueOf(130),
                                    String.valueOf(currentExercise.recordId),
                                    String.valueOf(currentExercise.id),
                                    String.valueOf(currentExercise.score),
                                    String.valueOf(currentExercise.percent),
                                    currentExercise.userAnswer
                            );
                        }
                        currentExercise.submitted = true;
                    }
                }
                // The button text set in onViewCreated chooses the action. "继续" advances
                // StudyingIndex by one, and "结束", shown only on the last item, opens the finish
                // screen so the index never runs past the list.
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    navigateToExercise(exerType8.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    //所有单元练习完成进入单元学习完成界面
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * 音频播放点击处理
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The path comes from the clicked view's tag. Playback starts only when the state is
            // idle, the tag is set, the file exists and the player exists, and otherwise the click
            // is ignored.
            if (recordState != 0) return;       //不是闲置状态不播音
            String stringPath = (String) v.getTag();
            if (stringPath == null) return;
            if (!FileUtils.exists(stringPath)) return;
            if (mediaPlayer == null) return;
            // The state is claimed before the slow prepare, and the IOException branch returns it
            // to 0 so the speakers stay usable after a failed load.
            recordState = 3;                    //播音机已被占用
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset returns the player to its idle state, which setDataSource requires.
            // onCompletion also resets after each playback.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(stringPath);
                mediaPlayer.prepare();                          //准备播放
            } catch (IOException e) {
                e.printStackTrace();
                recordState = 0;
                return;
            }
            // lastClickedId is recorded here so that onCompletion can later restore the matching
            // icon.
            if (!mediaPlayer.isPlaying()) {
                lastClickedId = v.getId();
                if (lastClickedId == R.id.ivAudio0) {
                    ivAudio0.setImageLevel(0);
                    // Starting one speaker refreshes the other speaker's icon through resetIcon.
                    resetIcon(ivPlayRecord);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord ||
                        lastClickedId == R.id.tvPlayrecordText) {
                    ivPlayRecord.setImageLevel(0);
                    resetIcon(ivAudio0);
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Builds a popup with one entry for each exercise in the unit, titled by the item title. Each
     * menu id is index + 1 and is converted back by subtracting 1: the third entry has id 3 and
     * jumps to index 2.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) {
                return;
            }
            mainActivity.playClickSound();
            PopupMenu popup = new PopupMenu(mainActivity, v);
            Menu menu = popup.getMenu();
            int size = unitInfo.m_exerlist.size();
            for (int i = 0; i < size; i++) {
                ExerciseItem ei = unitInfo.m_exerlist.get(i);
                menu.add(0, i + 1, i, ei.title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mainActivity.playClickSound();
                    //显示指定的学习进度
                    int index = item.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    navigateToExercise(exerType8.this, index);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * 跳转题目
     */
    public static void navigateToExercise(exerType8 fragment, int exerciseIndex) {
        // Maps the item's type to a destination screen. Types 13 and 11 share one screen, and an
        // unlisted type returns without navigating, leaving the current screen shown.
        // exerciseIndex must lie inside m_exerlist, otherwise get throws before the switch.
        int exerciseType = fragment.unitInfo.m_exerlist.get(exerciseIndex).type;
        int navId;
        switch (exerciseType) {
            case 1:
                navId = R.id.id_exertype1;
                break;
            case 2:
                navId = R.id.id_exertype2;
                break;
            case 3:
                navId = R.id.id_exertype3;
                break;
            case 4:
                navId = R.id.id_exertype4;
                break;
            case 5:
                navId = R.id.id_exertype5;
                break;
            case 6:
                navId = R.id.id_exertype6;
                break;
            case 7:
                navId = R.id.id_exertype7;
                break;
            case 8:
                navId = R.id.id_exertype8;
                break;
            case 9:
                navId = R.id.id_exertype9;
                break;
            case 15:
                navId = R.id.id_exertype15;
                break;
            case 16:
                navId = R.id.id_exertype16;
                break;
            case 13:
            case 11:
                navId = R.id.id_exertype11;
                break;
            case 14:
                navId = R.id.id_exertype14;
                break;
            default:
                return;
        }
        fragment.mainActivity.navController.navigate(navId, null, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int qsize;

        // A unit _id of -400 marks the error-book mode here, and the same test picks error-book
        // destinations and button text further down.
        if (unitInfo._id == -400) {
            mainActivity.setBarTitles("错题本", "语音测评题");
        }else {
            mainActivity.setBarTitles("同步练习", "语音测评题");
        }

        //判断错误则返回选择界面
        boolean bfail = false;
        // currentExercise is assigned inside the condition. If the index is past the end or the
        // entry is null, the screen returns to the error-book or start screen before any player or
        // listener is created.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (currentExercise=unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            bfail = true;
        }
        if(bfail) {
            if (unitInfo._id == -400) {
                mainActivity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                mainActivity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        //开启播放器
        mediaPlayer = new MediaPlayer();
        //UI
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        qsize = unitInfo.m_exerlist.size();
        // Shows a one-based position; index 0 in a list of 10 reads 1/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（语音测评） %d/%d", unitInfo.StudyingIndex + 1, qsize));
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView tvwdcn = rootView.findViewById(R.id.tvWordcn);
        ivAudio0 = rootView.findViewById(R.id.ivAudio0);           //单词发音
        btPre = rootView.findViewById(R.id.btPre);                 //前一题按钮
        btPre.setText("上一题");
        if (unitInfo.StudyingIndex == 0) {
            btPre.setVisibility(View.INVISIBLE);            //第一题隐藏回退按钮
        } else {
            btPre.setVisibility(View.VISIBLE);
        }
        nextButton = rootView.findViewById(R.id.btNxt);
        // The last item gets "结束" and every other item gets "继续". NavClickListener depends on
        // exactly this text.
        if (unitInfo.StudyingIndex == qsize - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }

        Button btGoback = rootView.findViewById(R.id.btGoback);
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // When m_Exerstate is 0 the go-back button and its spacer are removed from the layout.
        // Otherwise the button jumps to the finish screen.
        if (unitInfo.m_Exerstate == 0) {
            //进入直接答题，此时隐藏返回按钮
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        Button btAddEW = rootView.findViewById(R.id.btAddexercise);
        // Copied into a local so the click listener below can capture it.
        int ea_id = currentExercise.id;
        llShield = rootView.findViewById(R.id.llShield);
        llScore = rootView.findViewById(R.id.llScore);
        RelativeLayout rlPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout rlRecord = rootView.findViewById(R.id.rlRecord);
        TextView tvPlayrecordText = rootView.findViewById(R.id.tvPlayrecordText);
        tvRemiss = rootView.findViewById(R.id.tvRecordText);
        ivPlayRecord = rootView.findViewById(R.id.ivPlayrecord);
        ivRecord = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        iveiShieldGet1 = rootView.findViewById(R.id.ivShield1);
        iveiShieldGet2 = rootView.findViewById(R.id.ivShield2);
        iveiShieldGet3 = rootView.findViewById(R.id.ivShield3);
        iveiShieldGet4 = rootView.findViewById(R.id.ivShield4);
        iveiShieldGet5 = rootView.findViewById(R.id.ivShield5);
        iveiStar = rootView.findViewById(R.id.ivIfdo);
        pb1 = rootView.findViewById(R.id.pbGetscore);

        //响应触摸事件
        AudioClickListener audioClickListener = new AudioClickListener();             //语音播放监听接口
        NavClickListener navClickListener = new NavClickListener();                 //按钮监听接口
        // The back icon follows the same rule as the failed bounds check when m_Exerstate is 0,
        // and otherwise goes to the finish screen.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mainActivity.playClickSound();
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400){
                        mainActivity.navController.navigate(R.id.id_exerbook, null, null);
                    }else {
                        mainActivity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // The button text and icon switch between removing from and adding to the error book.
        // setCompoundDrawables needs the bounds set below or the icon has no size.
        Drawable topDrawable;
        if (unitInfo._id == -400) {
            btAddEW.setText("移出错题本");
            topDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAddEW.setText("加入错题本");
            topDrawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        topDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));  //这里只是在调整上方图片的大小
        btAddEW.setCompoundDrawables(null, topDrawable, null, null);    //setCompoundDrawables 的参数就是左上右下，不用哪个就传 null 就行了
        btAddEW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items without a positive ea_id never send an error-book request.
                if (ea_id > 0) {
                    MainApp.currentBook.exerBookChanged = true;
                    // The returned key is stored so that onResponse can match the answer to this
                    // request.
                    pendingRequestId = new ApiRequest(mainActivity).request(String.valueOf(132), String.valueOf(ea_id), String.valueOf(unitInfo._id));
                }
            }
        });
        btPre.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        String wen = currentExercise.question;
        // When the question is null, none of the audio, score, record or completion setup below
        // runs.
        if (wen != null) {
            wordEnText.setText(wen);                    //单词
            tvwdcn.setText(currentExercise.options);
            //0空闲，可以点击音频控件播音
            recordState = 0;
            String wordsound = currentExercise.audioFile;                           //单词音频名
            // The word audio path is filesPath/book<bookId>/audio/<audioFile>. The speaker is
            // enabled only when this is a non-empty regular file; otherwise it stays disabled and
            // its tag stays unset.
            wordsound = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + wordsound;        // 单词音频文件地址
            File f1 = new File(wordsound);
            if (f1.exists() && f1.isFile() && f1.length() > 0) {         //存在该文件
                ivAudio0.setTag(wordsound);                     //这是要播放的路径
                ivAudio0.setImageLevel(1);
                ivAudio0.setOnClickListener(audioClickListener);              //响应音频播放的触摸事件
                ivAudio0.setEnabled(true);
            } else {
                ivAudio0.setImageLevel(0);
                ivAudio0.setEnabled(false);                     //没有音频则控件禁用
            }

            //设置音频文件名
            int eaid = currentExercise.id;                         // 录音文件名由exericeid组装
            // The user's recording path is filesPath/book<bookId>/audio/<userId>_<itemId>.wav. It
            // is set as the tag on all three playback views so that a tap on any of them plays it,
            // matching the three ids tested in AudioClickListener.
            String sWavName = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/"
                    + MainApp.settings.userId + "_" + String.valueOf(eaid) + ".wav";
            rlPlayRecord.setTag(sWavName);
            rlPlayRecord.setOnClickListener(audioClickListener);
            tvPlayrecordText.setTag(sWavName);
            tvPlayrecordText.setOnClickListener(audioClickListener);
            ivPlayRecord.setOnClickListener(audioClickListener);
            ivPlayRecord.setTag(sWavName);
            resetIcon(ivPlayRecord);
            //根据题目得分情况显示 考虑分数和盾牌 根据分数显示等级
            recordAltimes = 0;
            // A score of 0 or more means the item was already evaluated. Three or more shields set
            // star level 1, and fewer set level 0.
            int nshld = currentExercise.score;
            if (nshld >= 0) {
                if (nshld >= 3) {
                    this.iveiStar.setImageLevel(1);
                } else {
                    this.iveiStar.setImageLevel(0);
                }
                // percent holds ten times the displayed score, so 856 is formatted as "85.6".
                // Chinese symbols keep '.' as the decimal separator, so Double.parseDouble can
                // read the text back for the comment lookup.
                DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.CHINESE));
                String val = df.format(currentExercise.percent / 10.f);
                //修改成绩和评语
                String strvoice = ScoreUtil.getComment(Double.parseDouble(val));
                commentText.setVisibility(View.VISIBLE);
                pb1.setVisibility(View.INVISIBLE);
                String str = String.format(Locale.CHINESE,"得分：%s",val);
                scoreText.setText(str);
                commentText.setText(strvoice);

                //根据盾牌数显示盾牌
                if (currentExercise.score >= 1) {
                    iveiShieldGet1.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                } else {
                    iveiShieldGet1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.score >= 2) {
                    iveiShieldGet2.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                } else {
                    iveiShieldGet2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.score >= 3) {
                    iveiShieldGet3.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                } else {
                    iveiShieldGet3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.score >= 4) {
                    iveiShieldGet4.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                } else {
                    iveiShieldGet4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.score >= 5) {
                    iveiShieldGet5.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                } else {
                    iveiShieldGet5.setImageResource(R.drawable.ic_shield_full_u);
                }
                llShield.setVisibility(View.VISIBLE);
            } else {
                //未做该题，自动播放单词音频
                this.iveiStar.setImageLevel(2);
                llShield.setVisibility(View.INVISIBLE);
                llScore.setVisibility(View.INVISIBLE);
                audioClickListener.onClick(ivAudio0);
            }


            //录音按钮监听
            RecordClickListener recordClickListener = new RecordClickListener();
            rlRecord.setOnClickListener(recordClickListener);
            tvRemiss.setOnClickListener(recordClickListener);
            //录音提示
            this.recordSec = 2 + (wen.length() / 12);
            if (recordAltimes >= 3) {
                tvRemiss.setText("您的录音机会已用完。");
            } else {
                tvRemiss.setText(String.format(
                        Locale.CHINESE,
                        "点击录音，%d秒后自动结束", this.recordSec)
                );
            }

            //播音结束后执行
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //释放mediaPlayer的临时音频
                    if (mainActivity.isFinishing() || destroyed) return;
                    if (mediaPlayer == null) return;
                    mediaPlayer.reset();
                    recordState = 0;    //播音结束，回到闲置状态
                    ivRecord.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) {
                        resetIcon(ivAudio0);
                    } else if (lastClickedId == R.id.ivPlayrecord
                            || lastClickedId == R.id.rlPlayRecord
                            || lastClickedId == R.id.tvPlayrecordText) {
                        resetIcon(ivPlayRecord);
                    }
                    hasRecorded = true;
                    // Once a result exists, finishing a playback restores the record hint, which
                    // shows either the seconds or the used-up message depending on recordAltimes.
                    if (hasfinished) {
                        //回放录音后允许再测试
                        if (recordAltimes >= 3) {
                            tvRemiss.setText("您的录音机会已用完。");
                        } else {
                            tvRemiss.setText(String.format(
                                    Locale.CHINESE, "点击录音，%d秒后自动结束", recordSec)
                            );
                        }
                        ivRecord.setImageResource(R.drawable.ic_record);
                        resetIcon(ivPlayRecord);
                    }
                }
            });
        }
    }

    /**
     * 录音按钮点击处理
     */
    public class RecordClickListener implements View.OnClickListener {
        /**
         * Reference to the outer fragment reachable through this listener, which is passed to
         * RecordScoreCallback when recording starts.
         */
        public final exerType8 exercise = exerType8.this;

        @Override
        public void onClick(View v) {
            // Each evaluation increments recordAltimes in onResult, so a fourth recording is
            // refused for this item.
            if (recordAltimes >= 3) return;   //录音次数到达3次 不响应事件了
            // In state 3 the playback is stopped and the click goes on to the start branch,
            // because only state 1 takes the stop branch.
            if (recordState == 2) return;   //录音资源被占用
            if (recordState == 3 && mediaPlayer != null) {          //其他控件正在播音则停止当前播音
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
            // A second tap while recording stops it early. Clearing the recorder makes the
            // countdown's onTick and onFinish skip it.
            // The countdown itself is cancelled too.
            if (recordState == 1) {	//正在录音中
                //点击则结束录音
                if (audioRecorder != null) {
                    try {
                        audioRecorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    audioRecorder = null;
                }
                if (timer != null) timer.cancel();
            } else  //非录音状态点击开始录音
            {
                // State 1 is set before the permission result arrives, so a second tap in the
                // meantime goes to the stop branch. A denied permission sets it back to 0.
                recordState = 1;                        //进入录音状态
                mainActivity.requestPermission(
                        9, new PermissionCallback(),
                        Manifest.permission.RECORD_AUDIO
                );
            }
        }

        //录音权限申请结果回调
        public class PermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                switch (requestCode) {
                    case 9: {
                        // Request code 9 matches the code passed in onClick. Any other code is
                        // ignored.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            //改变播音和录音按钮图标，开始录音
                            ivPlayRecord.setImageLevel(0);
                            ivRecord.setImageResource(R.drawable.ic_record_u);
                            // The file name is built from the same user id and item id as the
                            // playback tag set in onViewCreated. Each user and item therefore has
                            // one recording name.
                            String wavName = MainApp.settings.userId + "_" + currentExercise.id;
                            String wavPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + wavName;

                            // The recorder is taken from TaskRunner.Holder.INSTANCE whenever it
                            // was cleared by an earlier stop. prepare gets the path and a result
                            // callback before start is called.
                            if (audioRecorder == null)
                                audioRecorder = TaskRunner.Holder.INSTANCE;
                            audioRecorder.prepare(wavPath, new RecordScoreCallback(RecordClickListener.this,wavPath,wavName));
                            // Milliseconds with a one-second tick, so recordSec 4 gives 4000 ms
                            // and ticks at about 3, 2, 1 seconds left.
                            timer = new RecordCountdown(recordSec * 1000,1000L);       //注意单位是毫秒
                            timer.start();
                            audioRecorder.start(null); //开始录音

                        }else {
                            Toast.makeText(mainActivity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                            recordState = 0;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 处理语音评分结果
     */
    public class  ScoreCallback implements  SpeechEvaluator.EvaluateCallback{
        @Override
        public void onResult(int bresult, String score, int stars, String comments) {
            // A non-zero bresult hides the shields, but the try counter, the score text and the
            // comment are still updated below.
            if(mainActivity.isFinishing()||destroyed) return;
            if(bresult != 0){       //评分失败
                llShield.setVisibility(View.INVISIBLE);
            }else {

                //评分成功，更新分数信息
                int int_score = (int) (Double.parseDouble(score) * 10);
                currentExercise.percent = int_score;
                currentExercise.score = stars;
                if(stars >= 1){
                    iveiShieldGet1.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                }else {
                    iveiShieldGet1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 2){
                    iveiShieldGet2.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                }else {
                    iveiShieldGet2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 3){
                    iveiShieldGet3.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                }else {
                    iveiShieldGet3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 4){
                    iveiShieldGet4.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                }else {
                    iveiShieldGet4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 5){
                    iveiShieldGet5.setImageResource(R.drawable.ic_shield_full_d); //获得的盾牌 控件
                }else {
                    iveiShieldGet5.setImageResource(R.drawable.ic_shield_full_u);
                }
                llShield.setVisibility(View.VISIBLE);

                if(stars >= 3){
                    iveiStar.setImageLevel(1);
                }else {
                    iveiStar.setImageLevel(0);
                }
            }
            // Counted on success and on failure, so each evaluation uses up one of the three
            // tries.
            hasfinished = true;
            recordAltimes++;
            commentText.setVisibility(View.VISIBLE);
            pb1.setVisibility(View.INVISIBLE);
            String pj = String.format(Locale.CHINESE,"得分：%s",score);
            //修改成绩和评语 不用判断return的分数情况
            scoreText.setText(pj);
            commentText.setText(comments);
            // The hint and icons are restored only after at least one full playback has finished.
            if (!hasRecorded || currentExercise.question == null) return;  //未播放完音频或没有单词则不更新录音提示
            //评分后恢复录音提示
            if (recordAltimes >= 3) {
                tvRemiss.setText("您的录音机会已用完。");
            } else {
                tvRemiss.setText(String.format(
                        Locale.CHINESE, "点击录音，%d秒后自动结束", recordSec)
                );
            }
            ivRecord.setImageResource(R.drawable.ic_record);
            resetIcon(ivPlayRecord);
        }
    }

    /**
     * 倒计时 用于录音功能
     */
    public class RecordCountdown extends CountDownTimer
    {
        //录音时长s
        public final int recordTime;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Converts the length to whole seconds: 4000 ms gives 4, the upper bound for the tick
            // display.
            recordTime = (int) (millisInFuture/1000); //得到秒数
        }
        @Override
        public void onTick(long millisUntilFinished){

            if (mainActivity.isFinishing() || destroyed) return;
            if (audioRecorder == null) return;
            if (recordState == 1) {
                //更新计数提示
                int s = (int) (millisUntilFinished/1000); //得到秒数
                if (s >= 0 && s <= recordTime) {
                    tvRemiss.setText(String.format(Locale.CHINESE, "点击停止或%d秒后结束", s));
                }
            }
        }
        @Override
        public void onFinish() {
            // Stops the recorder the same way a second tap does, and clears it so later ticks skip
            // it.
            if (mainActivity.isFinishing() || destroyed) return;
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecorder = null;
            }
        }
    }

    @Override
    public void onResponse(int cmd,
                           String key, JSONArray response,
                           String code, byte[] res
    ) {
        // 132 is the same command requested in onViewCreated.
        if (cmd == 132) {
            // Only the response whose key matches the stored pendingRequestId is shown. The
            // message verb depends on the -400 mode, and the success text appears only when code
            // is "OK".
            if (!key.equals(pendingRequestId)) return;
            String aword = unitInfo._id == -400 ? "移出" : "添加";
            String strMsg = code.equals("OK") ? aword + "错题本成功。" : "未能正确" + aword + "错题本，请稍后再试。";
            Toast.makeText(mainActivity, strMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
