/*
 * Shows one picture-choice exercise from the current unit: the question text and its audio, a grid
 * of option images loaded from the book's files folder, and a tip revealed on tap. onViewCreated
 * checks StudyingIndex, builds the views, and then either marks a stored answer or auto-plays the
 * audio for an unanswered item. OptionTouchListener records each pick in selectedIndex and the
 * attemptCount and wrongCount counters, which TipClickListener also raises. NavClickListener turns
 * these into a grade once, saves it into the ExerciseItem and moves StudyingIndex. navigateToType
 * maps an item's type to the screen that shows it, and onResponse reports the result of the
 * wrong-answer-book request whose tag is kept in requestTag.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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

import app.audio.ScoreUtil;
import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

public class exerType2 extends BaseFragment {
    /**
     * Captured once in the constructor, so this screen keeps working on the unit that was current
     * when the fragment was created, even if MainApp.currentBook.currentUnit changes later.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Set only in onViewCreated, and only after StudyingIndex has been checked against the list
     * bounds; every listener below reads it without a null check.
     */
    public ExerciseItem currentQuestion;

    /**
     * Holds one horizontal row per two options. The listeners recover an option's index from its
     * row i and column j as i * 2 + j.
     */
    public LinearLayout questionLayout;
    public ImageView audioView;
    public TextView tipsView;
    public ImageView resultView;
    public Button prevButton;
    public Button nextButton;

    /**
     * Created per view and released in onDestroyView. The completion listener's destroyed check
     * guards against callbacks that arrive after the view is gone.
     */
    public MediaPlayer mediaPlayer;
    public TipTimer tipTimer;

    /**
     * Incremented on every option release and on every tip reveal. It is the denominator of the
     * score in NavClickListener.
     */
    public int attemptCount;
    /**
     * Incremented on each wrong pick and on each tip reveal, so a tip costs the same as a wrong
     * answer.
     */
    public int wrongCount;
    /**
     * -1 means nothing has been picked yet. NavClickListener then leaves the grade at -1, and the
     * item stays unanswered.
     */
    public int selectedIndex;

    /**
     * Option image file names, split from currentQuestion.options on CRLF. The array position is
     * also the option's index and the ImageView tag.
     */
    public String[] optionPaths;
    public String imageBasePath;
    /**
     * Tag of the last wrong-answer-book request. onResponse ignores command 132 replies that carry
     * any other tag.
     */
    public String requestTag;

    public exerType2() {
        // Assumes MainApp.currentBook is already loaded before this fragment is created.
        unitInfo = MainApp.currentBook.currentUnit;
    }

    /**
     * 从数据类型跳转到相应练习界面
     * @param fragment 当前界面
     * @param index 当前数据索引
     */
    public static void navigateToType(exerType2 fragment, int index) {
        // Type values 11 and 13 share one screen. Any type not listed returns without navigating,
        // so the current screen stays in place.
        int id;

        // 根据数据类型跳转到相应界面
        switch (fragment.unitInfo.m_exerlist.get(index).type) {
            case 1:
                id = R.id.id_exertype1;
                break;

            case 2:
                id = R.id.id_exertype2;
                break;

            case 3:
                id = R.id.id_exertype3;
                break;

            case 4:
                id = R.id.id_exertype4;
                break;

            case 5:
                id = R.id.id_exertype5;
                break;

            case 6:
                id = R.id.id_exertype6;
                break;

            case 7:
                id = R.id.id_exertype7;
                break;

            case 8:
                id = R.id.id_exertype8;
                break;

            case 9:
                id = R.id.id_exertype9;
                break;

            case 11:
            case 13:
                id = R.id.id_exertype11;
                break;

            case 14:
                id = R.id.id_exertype14;
                break;

            case 15:
                id = R.id.id_exertype15;
                break;

            case 16:
                id = R.id.id_exertype16;
                break;

            default:
                return;

        }

        // The index only selects the type. Each target screen reads unitInfo.StudyingIndex itself,
        // so callers must set StudyingIndex before calling.
        fragment.activity.navController.navigate(id, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // pageName is a BaseFragment field and is set before inflation. It identifies this screen
        // as ExerType2.
        pageName = "ExerType2";

        return inflater.inflate(R.layout.fragment_exertype2, container, false);
    }

    @Override
    public void onDestroyView() {
        // The player is stopped only while it is playing, then released and nulled.
        // AudioClickListener checks for null, so a late tap does nothing.
        super.onDestroyView();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // 中止计时
        if (tipTimer != null) {
            // Cancelling keeps onFinish from writing to tipsView after the view has been torn
            // down.
            tipTimer.cancel();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 设置当前导航位置
        String running = (unitInfo._id == -400) ? "错题本" : "同步练习";
        // A unit _id of -400 selects the wrong-answer-book wording here and in the back,
        // add/remove and response handling below.
        activity.setBarTitles(running, "选图题");

        // 查找练习数据 是否有效
        boolean isAppErr = false;
        // The assignment inside the condition runs only when the index is in range, so get() is
        // never called with an index past the end. A null list entry is treated the same as a bad
        // index.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (currentQuestion = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            isAppErr = true;
        }
        // 回退到单元练习开始界面
        if (isAppErr) {
            // Wrong-answer-book units return to the book list, and all other units return to the
            // exercise start screen.
            int id = (unitInfo._id == -400) ? R.id.id_exerbook : R.id.id_exerstart;
            activity.navController.navigate(id, null, null);
            return;
        }

        // 创建播放器，准备播放音频
        mediaPlayer = new MediaPlayer();
        // 播放音频开始前
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer media) {
                // prepare() is called synchronously in AudioClickListener, so this runs just
                // before start() on each play.
                audioView.setImageLevel(0);
            }
        });
        // 播放音频结束后
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {
                // This can fire after the fragment's view has been destroyed, so icon updates are
                // skipped once destroyed is set.
                if (destroyed) return;

                if (audioView != null) {
                    resetIcon(audioView);
                }
            }
        });

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button backButton = rootView.findViewById(R.id.btGoback);
        resultView = rootView.findViewById(R.id.ivIfdo);

        // 初始化成员数据
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        // 选项图片所在目录
        imageBasePath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId
                + "/img/";

        // 返回按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                BookInfo.UnitInfo unitInfo = exerType2.this.unitInfo;
                int id;

                // 根据练习记录状态 确定返回导航位置
                if (unitInfo.m_Exerstate == 0) {
                    // While m_Exerstate is 0 the run is still in progress, so back leaves to the
                    // start or book list. Any other value means the run has finished, so back goes
                    // to the finish page.
                    id = unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart;
                } else {
                    id = R.id.id_exerfinish;
                }
                activity.navController.navigate(id, null, null);
            }
        });

        // 练习选择菜单
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // 填充界面数据
        int count = unitInfo.m_exerlist.size();
        // 本练习的标题信息
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（图片选择题） %d/%d",
                unitInfo.StudyingIndex + 1, count));
        // 按钮导航
        prevButton.setText("上一题");
        // 在第一题时，隐藏上一题按钮
        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // The label text doubles as state. NavClickListener compares it with the continue and end
        // labels to decide whether to advance or finish.
        if (unitInfo.StudyingIndex == count - 1) nextButton.setText("结束");
        else nextButton.setText("继续");

        // 在查看练习详情时 才显示退出按钮
        Space goSpace = rootView.findViewById(R.id.spGoback);
        // The extra exit button and its spacer appear only when m_Exerstate is non-zero, which is
        // the same condition that sends the top back arrow to the finish page.
        if (unitInfo.m_Exerstate == 0) {
            backButton.setVisibility(View.GONE);
            goSpace.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            goSpace.setVisibility(View.VISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 音频
        String audio = currentQuestion.audioFile;
        AudioClickListener listener = new AudioClickListener();

        audioView = rootView.findViewById(R.id.ivAudio);
        String audioPath = MainApp.filesPath + "/book"
                + MainApp.currentBook.bookId + "/audio/" + audio;

        File file = new File(audioPath);
        // The tag is set only for a non-empty regular file. A null tag makes AudioClickListener
        // return early, so a missing file never reaches the player.
        if (file.exists() && file.isFile() && file.length() > 0) { // 音频文件存在
            audioView.setTag(audioPath);
            audioView.setImageLevel(1);
            audioView.setOnClickListener(listener);
        } else {
            audioView.setImageLevel(0);
        }

        // 题目
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String question = currentQuestion.question;
        if (!TextUtils.isEmpty(question)) {
            // question holds the stem and the tip separated by the first "^". The stem before it
            // is shown here, and TipClickListener shows the part after it.
            tvQuestion.setText(question.substring(0, question.indexOf("^")));

            // 点击题目播放音频
            tvQuestion.setOnClickListener(listener);
        }

        // 作答提示
        TextView tvDo = rootView.findViewById(R.id.tvExerciseInfo);
        tvDo.setText("    请根据题干，选出正确的图片。");

        // 提示按钮
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new TipClickListener());

        // 创建一系列选项
        questionLayout = rootView.findViewById(R.id.llQuestions);
        String options = currentQuestion.options;

        // When options is null or blank, no rows are built and optionPaths stays null. The review
        // loop then finds no children to mark.
        if (options != null && options.trim().length() > 0) {
            optionPaths = options.split("\r\n");
            LinearLayout.LayoutParams llp;
            OptionTouchListener optionListener = new OptionTouchListener();

            LinearLayout llExercises = null;
            for (int i = 0; i < optionPaths.length; i++) {
                // 每行两个选项
                if (i % 2 == 0) {
                    llExercises = new LinearLayout(activity);
                    llExercises.setOrientation(LinearLayout.HORIZONTAL);
                    llExercises.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    llp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.gravity = Gravity.CENTER;
                    llExercises.setLayoutParams(llp);
                    questionLayout.addView(llExercises);
                }

                ImageView imageView = new ImageView(activity);
                llp = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
                llp.gravity = Gravity.CENTER;
                // 图片前后间隔
                llp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                      getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                      getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                      getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                imageView.setLayoutParams(llp);
                imageView.setBackgroundResource(R.drawable.gradual_bluefull);

                // 从文件加载图片
                File imgFile = new File(imageBasePath + optionPaths[i]);
                // A missing file shows the load-failure drawable instead. The option stays
                // tappable, but OptionTouchListener cannot decode it and returns early.
                if (imgFile.exists()) {
                    imageView.setImageURI(Uri.fromFile(imgFile));
                } else { // 图片异常
                    Bitmap bitmap = ScoreUtil.decodeResource(activity, R.drawable.img_load_failure,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false);
                    imageView.setImageBitmap(bitmap);
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setOnTouchListener(optionListener);
                // Both OptionTouchListener and the redraw loop read this tag back as the option's
                // index into optionPaths.
                imageView.setTag(i);  // 图片索引作为标识
                // llExercises is always set here, because i = 0 is even and every odd i follows an
                // even i that created its row.
                llExercises.addView(imageView);
            }
        }

        // 已作答，显示相应结果
        if (currentQuestion.score >= 0) {
            if (currentQuestion.score >= 3)
                resultView.setImageLevel(1);
            else
                resultView.setImageLevel(0);

            // 结果展示
            selectedIndex = Integer.parseInt(currentQuestion.userAnswer);
            int childCounts = questionLayout.getChildCount();
            for (int i = 0; i < childCounts; i++) {
                LinearLayout subLayout = (LinearLayout) questionLayout.getChildAt(i);
                for (int j = 0; j < subLayout.getChildCount(); j++) {
                    // answer uses the same "^" layout as question, and the correct option index
                    // comes before it. With no answer, "-1" matches no option, so only the chosen
                    // image gets a wrong mark.
                    String sAnswer = "-1";
                    if (currentQuestion.answer != null) {
                        sAnswer = currentQuestion.answer.substring(0,
                                                    currentQuestion.answer.indexOf("^"));
                    }
                    int index = i * 2 + j; // 计算图片索引
                    if (index == selectedIndex) { // 选择项
                        ImageView iv = (ImageView) subLayout.getChildAt(j);
                        // The image was set from a file URI or from a decoded bitmap while the
                        // rows were built. Its bitmap is drawn on directly, so the mark is burned
                        // into the displayed pixels.
                        BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
                        Bitmap bitmap = bd.getBitmap();
                        int iWidth  = bitmap.getWidth();
                        int iHeight = bitmap.getHeight();

                        int ivWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int ivHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);

                        // 按适应屏幕比例缩放图片
                        double ratio = ivWidth / 6.0;
                        int width = (int)((iWidth * 1.0 / ivWidth) * ratio);
                        int height = (int)((iHeight * 1.0 / ivHeight) * ratio);
                        // 选对了
                        Bitmap tag;
                        if (Integer.parseInt(sAnswer) == selectedIndex) {
                            tag = ScoreUtil.decodeResource(activity, R.drawable.ic_right, width, height, false);
                        } else { // 选错了
                            tag = ScoreUtil.decodeResource(activity, R.drawable.ic_wrong, width, height, false);
                        }
                        if (tag != null) {
                            // Canvas requires a mutable bitmap, so an immutable decode result is
                            // first copied as ARGB_8888.
                            if (!bitmap.isMutable()) {
                                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }

                            Canvas canvas = new Canvas(bitmap);
                            canvas.save();
                            // The right or wrong mark sits 4 px in from the top-left corner. The
                            // key-answer mark below is drawn at 0, 0.
                            canvas.drawBitmap(tag, 4, 4, new Paint());
                        }
                        iv.setImageBitmap(bitmap);
                    } else if (index == Integer.parseInt(sAnswer)) {
                        ImageView iv = (ImageView) subLayout.getChildAt(j);
                        BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
                        Bitmap bitmap = bd.getBitmap();
                        int iWidth  = bitmap.getWidth();
                        int iHeight = bitmap.getHeight();

                        int ivWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int ivHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);

                        // 按适应屏幕比例缩放图片
                        double ratio = ivWidth / 4.0;
                        int width = (int)((iWidth * 1.0 / ivWidth) * ratio);
                        int height = (int)((iHeight * 1.0 / ivHeight) * ratio);
                        // 正确选项提示
                        Bitmap tag = ScoreUtil.decodeResource(activity, R.drawable.ic_key_answer, width, height, false);
                        if (tag != null) {
                            if (!bitmap.isMutable()) {
                                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }

                            Canvas canvas = new Canvas(bitmap);
                            canvas.save();
                            canvas.drawBitmap(tag, 0, 0, new Paint());
                        }
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        } else { // 未作答，播放音频
            resultView.setImageLevel(2);
            // Calling the listener directly auto-plays the audio for an unanswered item. It
            // returns quietly when the audio tag was never set.
            listener.onClick(audioView);
        }

        // 添加到错题本
        final int exerciseId = currentQuestion.id;
        Button addExercise = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) { // -400代表错题本练习
            addExercise.setText("移出错题本");
            Drawable icon = getResources().getDrawable(R.drawable.ic_remove_word);
            icon.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addExercise.setCompoundDrawables(null, icon, null, null);
        } else {
            addExercise.setText("加入错题本");
            Drawable icon = getResources().getDrawable(R.drawable.ic_add_word);
            icon.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addExercise.setCompoundDrawables(null, icon, null, null);
        }
        addExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 仅处理编号有效的题目
                if (exerciseId > 0) {
                    // 标记数据已变更
                    MainApp.currentBook.exerBookChanged = true;
                    // 发送错题本请求（命令号132）
                    ApiRequest request = new ApiRequest(activity);
                    // The unit _id is sent along with the exercise id. Only the latest request's
                    // tag is kept, so replies to earlier taps are dropped in onResponse.
                    requestTag = request.request(String.valueOf(132),
                            String.valueOf(exerciseId), String.valueOf(unitInfo._id));
                }
            }
        });

        // 导航按钮监听事件
        NavClickListener navClickListener = new NavClickListener();

        prevButton.setOnClickListener(navClickListener); // 上一题
        nextButton.setOnClickListener(navClickListener); // 下一题

        // 提示显示3s后复原
        tipTimer = new TipTimer(3000, 3000);
    }

    /**
     * 重写响应结果处理函数
     * @param index 消息命令号
     * @param tag 消息标识
     * @param response 数组类响应内容
     * @param result 字符串类响应结果
     * @param binary 二进制数据流
     */
    @Override
    public void onResponse(int index, String tag, JSONArray response, String result, byte[] binary) {
        // Responses for other command numbers fall through silently, so they can be handled
        // elsewhere.
        if (index == 132) { // 错题本请求
            // Drops replies to requests that did not come from the latest add or remove tap on
            // this screen.
            if (!tag.equals(requestTag)) return;

            String prompt = (unitInfo._id == -400) ? "移出" : "添加";
            // Any result other than "OK" gets the retry message, and the wording for add or remove
            // comes from the unit mode.
            if (result.equals("OK")) {
                prompt += "错题本成功。";
            } else {
                prompt = "未能正确" + prompt + "错题本，请稍后再试。";
            }
            Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 导航按钮监听事件回调类
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Both navigation buttons share this listener, and the view identity picks the branch.
            if (view == prevButton) {
                activity.playClickSound();
                // 控制上一题或者下一题结果显示
                int index = unitInfo.StudyingIndex;
                // The index is clamped at 0, although the previous button is hidden on the first
                // question anyway.
                if (index > 0) {
                    unitInfo.StudyingIndex = index - 1;
                }
                navigateToType(exerType2.this, unitInfo.StudyingIndex);
            } else if (view == nextButton) {
                // Stays -1 when nothing was picked, so the stored score stays negative and the
                // item still counts as unanswered.
                int grade = -1;
                if (selectedIndex >= 0) {
                    // 获取正确答案
                    String sAnswer = "-1";
                    if (currentQuestion.answer != null) {
                        sAnswer = currentQuestion.answer.substring(0,
                                                        currentQuestion.answer.indexOf("^"));
                    }

                    double amount = 0;
                    if (Integer.parseInt(sAnswer) == selectedIndex) {
                        amount = 60;
                    }
                    // Scoring rule: a correct final choice earns 60, and the remaining 40 is
                    // scaled by the share of attempts that were not wrong. Taps on the tip count
                    // as wrong attempts. For example, two wrong taps and then the right one give
                    // attemptCount 3 and wrongCount 2, so the score is 60 + 1 × 40 / 3 ≈ 73.3
                    // before ScoreUtil.scoreToLevel. attemptCount is at least 1 here, because
                    // selectedIndex only becomes non-negative in OptionTouchListener after
                    // attemptCount has been incremented.
                    amount += (attemptCount - wrongCount) * 40.0 / attemptCount;
                    // The raw 0 to 100 amount is mapped by ScoreUtil into the level that the
                    // review code compares with 3.
                    grade = ScoreUtil.scoreToLevel(amount);
                }

                activity.playClickSound();
                // 未作答
                if (currentQuestion.score < 0) {
                    currentQuestion.score = grade;
                    currentQuestion.userAnswer = String.valueOf(selectedIndex);

                    // 为大于0的同步练习，需要新录入作答信息
                    if (unitInfo._id > 0) {
                        // Only units with a positive _id upload results. Wrong-answer-book units,
                        // which use -400, keep the score locally.
                        unitInfo.dataupdated = true;
                        // 发送练习结果（命令号130）
                        ApiRequest request = new ApiRequest(activity);
                        // The positional arguments after command 130 are the record id, exercise
                        // id, score, a fixed "0" and the chosen index.
                        request.request(String.valueOf(130),
                                String.valueOf(currentQuestion.recordId),
                                String.valueOf(currentQuestion.id),
                                String.valueOf(currentQuestion.score),
                                "0",
                                currentQuestion.userAnswer);         // 选中项
                    }

                    // 标记为已作答
                    currentQuestion.submitted = true;
                }

                // 向前导航
                if (nextButton.getText().equals("继续")) {
                    // StudyingIndex is advanced before navigateToType reads it, because the next
                    // screen loads the item at the new index.
                    navigateToType(exerType2.this, ++unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * 选项触式监听类
     */
    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // 按下时样式变化
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The pressed background is shown on ACTION_DOWN only. Release and cancel both
                // restore it and count as a pick.
                view.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) { // 提起或被打断时样式复原
                // An ACTION_CANCEL also lands here, so a gesture that is interrupted still counts
                // as an attempt and selects the option.
                attemptCount ++;

                // Selecting the same option again counts again. Each repeated wrong pick raises
                // wrongCount.
                selectedIndex = (int) view.getTag();
                view.setBackgroundResource(R.drawable.gradual_bluefull);
                ImageView iv = (ImageView) view;

                // 从位图文件中解码，避免从内存中取带有标记的位图
                int imgIndex = (int) iv.getTag();
                Bitmap bitmap = null;
                if (imgIndex >= 0 && imgIndex < optionPaths.length) {
                    // The image is re-read from disk, so a mark drawn on an earlier pick is not
                    // stacked onto the new one.
                    bitmap = BitmapFactory.decodeFile(imageBasePath + optionPaths[imgIndex]);
                }
                if (bitmap == null) {
                    // The true return value consumes the gesture. Because this exits before
                    // scoring, attemptCount has already been raised but wrongCount is not, and no
                    // sound plays.
                    return true;
                }

                int iWidth  = bitmap.getWidth();
                int iHeight = bitmap.getHeight();

                int ivWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int ivHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);

                // 按适应屏幕比例缩放图片
                double ratio = ivWidth / 6.0;
                int width = (int)((iWidth * 1.0 / ivWidth) * ratio);
                int height = (int)((iHeight * 1.0 / ivHeight) * ratio);

                String sAnswer = "-1";
                if (currentQuestion.answer != null) {
                    sAnswer = currentQuestion.answer.substring(0,
                            currentQuestion.answer.indexOf("^"));
                }

                Bitmap tag;
                // A null answer gives "-1", so every pick counts as wrong and no key mark is
                // drawn.
                if (Integer.parseInt(sAnswer) == selectedIndex) {
                    resultView.setImageLevel(1);
                    activity.playRightSound();

                    tag = ScoreUtil.decodeResource(activity, R.drawable.ic_right, width, height, false);
                } else {
                    resultView.setImageLevel(0);
                    activity.playWrongSound();

                    tag = ScoreUtil.decodeResource(activity, R.drawable.ic_wrong, width, height, false);
                    wrongCount ++;
                }

                if (tag != null) {
                    if (!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    canvas.drawBitmap(tag, 4, 4, new Paint());
                }
                iv.setImageBitmap(bitmap);

                // 更新其他选项的图片，标出正确答案
                int childCounts = questionLayout.getChildCount();
                for (int i = 0; i < childCounts; i++) {
                    LinearLayout subLayout = (LinearLayout) questionLayout.getChildAt(i);
                    for (int j = 0; j < subLayout.getChildCount(); j++) {
                        int index = i * 2 + j; // 计算选项索引
                        if (index == selectedIndex) {
                            // The chosen image was already redrawn with its right or wrong mark
                            // above.
                            continue; // 选择该项，不需要重新替换
                        }
                        iv = (ImageView) subLayout.getChildAt(j);

                        if (index == Integer.parseInt(sAnswer)) {
                            // 从位图文件中解码，避免从内存中取带有标记的位图
                            imgIndex = (int) iv.getTag();

                            bitmap = null;
                            if (imgIndex >= 0 && imgIndex < optionPaths.length) {
                                bitmap = BitmapFactory.decodeFile(imageBasePath + optionPaths[imgIndex]);
                            }
                            if (bitmap == null) {
                                // An undecodable correct-answer image keeps whatever it showed
                                // before, which may be an earlier mark.
                                continue; // 解码失败则跳过
                            }
                            iWidth  = bitmap.getWidth();
                            iHeight = bitmap.getHeight();
                            ivWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                            ivHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);

                            // 按适应屏幕比例缩放图片
                            ratio = ivWidth / 4.0;
                            width = (int)((iWidth * 1.0 / ivWidth) * ratio);
                            height = (int)((iHeight * 1.0 / ivHeight) * ratio);

                            tag = ScoreUtil.decodeResource(activity, R.drawable.ic_key_answer, width, height, false);
                            if (tag != null) {
                                if (!bitmap.isMutable()) {
                                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }

                                Canvas canvas = new Canvas(bitmap);
                                canvas.save();
                                canvas.drawBitmap(tag, 0, 0, new Paint());
                            }
                            iv.setImageBitmap(bitmap);
                        } else {
                            File imgFile = new File(imageBasePath + optionPaths[index]);
                            if (imgFile.exists()) {
                                // setImageURI reloads from the file, which drops any right, wrong
                                // or key mark painted during an earlier pick.
                                iv.setImageURI(Uri.fromFile(imgFile));
                            } else { // 图片异常
                                bitmap = ScoreUtil.decodeResource(activity, R.drawable.img_load_failure,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                iv.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }

            // Every action is consumed, so the ImageView never receives click handling of its own.
            return true;
        }
    }

    /**
     * 提示点击监听器
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // 仅在显示“点击提示”时，显示提示
            if (tipsView.getText().equals("点击提示")) {
                attemptCount ++;
                wrongCount ++;

                String question = currentQuestion.question;
                if (!TextUtils.isEmpty(question)) {
                    // Shows the text after the first "^". If the question is empty, the counters
                    // still rise, but the label is not changed.
                    tipsView.setText(question.substring(question.indexOf("^") + 1));
                }

                // 启动计时器
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    /**
     * 提示倒数计时器
     */
    public class TipTimer extends CountDownTimer {
        // 参数：倒数的总时长，单位毫秒；时间间隔，单位毫秒
        public TipTimer(long totalTime, long interval) {
            super(totalTime, interval);
        }

        @Override
        public void onTick(long millisecond) {}

        @Override
        public void onFinish() {
            // The timer can outlive the view, so it stops here once the fragment is destroyed or
            // detached.
            if (destroyed) return;

            if (getContext() == null) return;

            // Restoring this exact text is what lets TipClickListener accept the next tap.
            tipsView.setText("点击提示");
        }
    }

    /**
     * 音频点击监听器
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // 检查音频文件是否存在
            String audioSrc = (String) view.getTag();
            if (audioSrc == null) {
                return;
            }
            boolean exist = new File(audioSrc).exists();
            if (!exist) {
                return;
            }

            // 正在播放时不处理
            if (mediaPlayer != null) {
                // A tap during playback is ignored instead of restarting the clip.
                if (mediaPlayer.isPlaying()) return;

                // 播放音频文件
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioSrc);
                    mediaPlayer.prepare(); // 准备播放
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // start() runs even after an IOException from prepare().
                mediaPlayer.start(); // 开始播放
            }
        }
    }

    /**
     * 菜单点击监听类
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The menu lists every item of the unit, and picking one jumps straight to it without
            // grading the current question.
            if (unitInfo.m_exerlist == null) return;

            activity.playClickSound();
            // 显示弹出式菜单
            PopupMenu popupMenu = new PopupMenu(activity, view);
            // 加载测试列表
            Menu menu = popupMenu.getMenu();
            int count = unitInfo.m_exerlist.size();
            for (int i = 0; i < count; i++) {
                ExerciseItem exercise = unitInfo.m_exerlist.get(i);
                // Item ids are shifted by one from the list index and shifted back in the click
                // handler. The order argument keeps the list order.
                menu.add(Menu.NONE, i+1, i, exercise.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();

                    int index = menuItem.getItemId() - 1;
                    // StudyingIndex is set before navigateToType, because the target screen reads
                    // the item at that index.
                    unitInfo.StudyingIndex = index;
                    navigateToType(exerType2.this, index);

                    return true;
                }
            });
            popupMenu.show();
        }
    }
}
