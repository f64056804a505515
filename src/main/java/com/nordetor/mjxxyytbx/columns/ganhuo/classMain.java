/*
 * Plays the lessons of the current unit, either as audio with timed slide images (lesson type 0)
 * or as video (type above 0), and pauses playback at timed exercises. loadLesson resets state for
 * the lesson at unitInfo.StudyingIndex, requests the slide list (audio only) and the exercise
 * list, whose replies arrive in onResponse, and starts playback through startPlayback, first
 * playing a starter video when one applies. A ProgressTicker posted every 27 ms on a main-looper
 * Handler reads the player position, swaps slide images, opens an ExerciseTask once the next
 * exercise time is passed, and refreshes the seek bar. The skip buttons, seek bar, full-screen
 * result and exercise completion all rewrite the shared cursors slideIndex, nextSlideTime,
 * exerciseIndex and nextExerciseTime that the ticker reads. The play button's tag holds the state:
 * -1 before playback, 0 while playing, 1 while paused.
 */
package com.nordetor.mjxxyytbx.columns.ganhuo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.DownloadTask;
import app.util.ImageLoadTask;
import app.common.core.model.ExerciseItem;
import app.common.core.model.SlideItem;
import app.ui.ganhuo.ExerciseTask;
import app.audio.ScoreUtil;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * rootView, mainActivity, destroyed and pageName are not declared here; they come from
 * BaseFragment, and rootView must already be set when onViewCreated runs.
 */
public class classMain extends BaseFragment {

    public ListView lessonList;
    public ImageButton playButton;
    public TextView progressText, endText, startText;
    public SeekBar seekBar;
    public CustomVideoView videoView;
    public ImageView slideImage;
    public ProgressBar loadingBar;
    public TextView fullScreenButton;
    public TextView infoText;

    /**
     * Exists only for audio lessons: loadLesson creates it when lessonType is 0, and both
     * loadLesson and onDestroyView stop and release it, then null it.
     */
    public MediaPlayer audioPlayer;
    /**
     * Non-null while an exercise is open; the ticker starts a new one only while this is null, and
     * ExerciseFinishListener clears it.
     */
    public ExerciseTask exerciseTask;

    // 年级单元信息
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    // 全局变量
    public String lessonDir; // 补充资料（课件、练习）保存目录
    public List<String> loadedFiles; // 已补充资料文件名称
    public String fileName, fileUrl, mediaUrl; // 视频信息
    /**
     * savedPosition is -1 after loadLesson, so onResume seeks only after onPause, a video exercise
     * or the full-screen result has stored a real position.
     */
    public int lessonType, durationMs, savedPosition; // 课件信息
    public String lessonInfo, teacherInfo;
    // 音频播放变量
    public boolean hasSlides, slideReady, exerciseReady, starterPlaying;
    /**
     * While completed or seeking is true, the ticker only reschedules itself without reading the
     * position, so a drag or a finished video is not overwritten by polled values.
     */
    public boolean completed, seeking; // 是否自然完成，是否正在执行拖动
    /**
     * slideIndex points at the slide to show next and nextSlideTime is its start; the slide on
     * screen is therefore slideIndex - 1. exerciseIndex starts at -1 so the ticker's first pass
     * can load the first exercise time.
     */
    public int nextSlideTime, nextExerciseTime, slideIndex, exerciseIndex; // 播放进度相关
    public String slideImagePath; // 当前课件图片
    public ArrayList<SlideItem> slides; // 图片切换列表
    public ArrayList<ExerciseItem> exercises; // 习题列表
    // 音频播放变量结束

    public Handler handler;
    /**
     * Only one ticker may be posted at a time; startPlayback posts one only when this is null, and
     * loadLesson and onDestroyView remove it and null it.
     */
    public ProgressTicker progressTicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page name is set before inflation so BaseFragment has it from the start of the
        // view's life.
        pageName = "ClassMain";
        return inflater.inflate(R.layout.fragment_classmain, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ticker is removed before the player is released; a pass posted after release would
        // read a released MediaPlayer.
        if (handler != null && progressTicker!=null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only video lessons keep their position here; audio lessons keep playing through pause.
        if (lessonType > 0) {
            // The position is read before pause so onResume can seek back to it; the tag 1 makes
            // the next button press resume.
            savedPosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_bottom_play);
            playButton.setTag(1);
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A savedPosition of 0 or -1 means nothing was stored, so the video is left as it is.
        if (lessonType > 0 && savedPosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lessonList = (ListView) rootView.findViewById(R.id.lvLessonlist);
        playButton = (ImageButton) rootView.findViewById(R.id.ibtPalyAudio);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        endText = (TextView) rootView.findViewById(R.id.tvEnd);
        seekBar = (SeekBar) rootView.findViewById(R.id.sbVideo);
        startText = (TextView) rootView.findViewById(R.id.tvStart);
        ImageButton previousButton = (ImageButton) rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = (ImageButton) rootView.findViewById(R.id.ibtNext);
        videoView = (CustomVideoView) rootView.findViewById(R.id.vvVideo);
        slideImage = (ImageView) rootView.findViewById(R.id.ivSlide);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        fullScreenButton = (TextView) rootView.findViewById(R.id.tvFullScreen);
        TabLayout layout = (TabLayout) rootView.findViewById(R.id.tlTitle);
        infoText = (TextView) rootView.findViewById(R.id.tvInfo);

        // All slide images and exercise files are stored per book in this directory, and
        // isInsideLessonDir checks paths against it.
        lessonDir = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/lesson/";
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The video box is two thirds of the screen width tall, e.g. 1080 px wide gives 723 px;
        // the slide image reuses the same params so slides and video fill the same area.
        layoutParams.height = (int) (MainApp.screenWidth * 0.67);
        videoView.setLayoutParams(layoutParams);
        videoView.videoWidth = layoutParams.width;
        videoView.videoHeight = layoutParams.height;
        slideImage.setLayoutParams(layoutParams);

        // 视频播放结束监听
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                // A completion after the view is gone is ignored so no UI or playback is touched.
                if (destroyed)
                    return;
                // The starter video ending hands over to the lesson itself; any other ending pins
                // the bar at the full duration and idles the ticker.
                if (starterPlaying) {
                    starterPlaying = false;
                    startPlayback();
                } else {
                    completed = true;
                    updateProgress(durationMs, durationMs);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error, the local file at the view's path is deleted when it is a
                // regular file; startPlayback uses the proxy URL whenever the cache file is
                // missing or empty.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists())
                    file.delete();
                mp.reset();
                return false;
            }
        });

        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The starter video's length must not replace the lesson's, and audio lessons get
                // their duration from audioPlayer instead.
                if (starterPlaying || lessonType <= 0) // 显示视频长度
                    return;
                durationMs = videoView.videoDuration;
                updateProgress(durationMs, 0);
                videoView.setViewVisibility(loadingBar, View.GONE);
            }
        });

        // 播放按钮监听
        playButton.setOnClickListener(new PlayPauseListener());
        // 进度条状态监听
        seekBar.setOnSeekBarChangeListener(new SeekListener());

        // 快退监听
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int time;
                // Audio lessons step back one slide; video lessons jump back a tenth of the
                // duration.
                if (lessonType == 0) {
                    // Because slideIndex points at the next slide, slideIndex - 1 is on screen and
                    // slideIndex - 2 is the one before it, so nothing happens until at least two
                    // slides have been reached.
                    if (slides != null && slideIndex - 2 >= 0) {
                        SlideItem slideItem = slides.get(slideIndex - 2);
                        time = slideItem.timeMs;

                        playButton.setImageResource(R.drawable.ic_pause);
                        playButton.setTag(0);
                        audioPlayer.seekTo(time);
                        audioPlayer.start();

                        // 显示课件图片
                        if (slideImagePath == null || !slideImagePath.equals(lessonDir + slideItem.imageName)) {
                            slideImagePath = lessonDir + slideItem.imageName;
                            File file = new File(slideImagePath);
                            if (file.exists())
                                slideImage.setImageURI(Uri.fromFile(file));
                            else if (isInsideLessonDir(slideImagePath))
                                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bmp) {
                                        slideImage.setImageBitmap(bmp);
                                    }
                                }, true).executeOnExecutor(ApiRequest.executor, slideItem.imageUrl, slideImagePath);
                        }

                        // After the step, the slide just shown is slideIndex - 1 again, e.g.
                        // slideIndex 3 showing slide 2 becomes slideIndex 2 showing slide 1, with
                        // nextSlideTime taken from slide 2.
                        nextSlideTime = slides.get(--slideIndex).timeMs;
                        // Going back can only move the next exercise earlier, so the search covers
                        // indexes 0 up to the current exerciseIndex.
                        updateExerciseIndex(0, exerciseIndex, time);
                    }
                } else {
                    // For a 600000 ms video this moves back 60000 ms; the exercise search then
                    // uses the position the view reports after the seek.
                    time = videoView.getCurrentPosition() - durationMs / 10;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(time);
                    updateExerciseIndex(0, exerciseIndex, videoView.getCurrentPosition());
                }
            }
        });

        // 快进监听
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int time;
                if (lessonType == 0) {
                    // The jump target is nextSlideTime, the start of the slide slideIndex points
                    // at, so this stops once slideIndex has passed the last slide.
                    if (slides != null && slideIndex < slides.size()) {
                        time = nextSlideTime;
                        playButton.setImageResource(R.drawable.ic_pause);
                        playButton.setTag(0);
                        audioPlayer.seekTo(time);
                        audioPlayer.start();

                        // 显示课件图片
                        final SlideItem slideItem = slides.get(slideIndex);
                        if (slideItem != null) {
                            if (slideImagePath == null || !slideImagePath.equals(lessonDir + slideItem.imageName)) {
                                slideImagePath = lessonDir + slideItem.imageName;
                                File file = new File(slideImagePath);
                                if (file.exists())
                                    slideImage.setImageURI(Uri.fromFile(file));
                                else if (isInsideLessonDir(slideImagePath))
                                    new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bmp) {
                                            slideImage.setImageBitmap(bmp);
                                        }
                                    }, true).executeOnExecutor(ApiRequest.executor, slideItem.imageUrl, slideImagePath);
                            }
                        }

                        // slideIndex advances only while another slide remains, so on the last
                        // slide it stays put and nextSlideTime keeps that slide's start.
                        if (slideIndex + 1 < slides.size()) {
                            nextSlideTime = slides.get(++slideIndex).timeMs;
                        }
                        // Going forward can only move the next exercise later, so the search
                        // starts at the current exerciseIndex.
                        if (exercises != null)
                            updateExerciseIndex(exerciseIndex, exercises.size() - 1, time);
                    }
                } else {
                    // For a 600000 ms video this jumps ahead 60000 ms.
                    time = videoView.getCurrentPosition() + durationMs / 10;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(time);
                    if (exercises != null)
                        updateExerciseIndex(exerciseIndex, exercises.size() - 1, videoView.getCurrentPosition());
                }
            }
        });

        // 单元标题显示列表
        LessonAdapter adapter = new LessonAdapter(mainActivity, unitInfo.m_classlist);
        // Rows map one to one onto unitInfo.m_classlist, and LessonClickListener uses the row
        // position as the lesson index.
        lessonList.setAdapter(adapter);
        lessonList.setOnItemClickListener(new LessonClickListener());

        infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) { //TabLayout的选项被选中时执行
                // Tab 0 shows the lesson list, tab 1 the lesson text and tab 2 the teacher text,
                // both from fields loadLesson fills.
                int position = tab.getPosition();
                if (position == 0) {
                    lessonList.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.GONE);
                } else if (position == 1) {
                    lessonList.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(lessonInfo);
                } else if (position == 2) {
                    lessonList.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(teacherInfo);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        layout.addOnTabSelectedListener(tabListener);

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 全屏播放
                Intent intent = new Intent(mainActivity, FullScreenClass.class);
                Bundle bundle = new Bundle();
                int time;
                // Playback here is paused and its position handed over; FullScreenClass returns
                // the position it reached as the result code, which onActivityResult applies.
                if (lessonType == 0) {
                    audioPlayer.pause();
                    time = audioPlayer.getCurrentPosition();
                    bundle.putSerializable("slidlist", slides);
                } else {
                    videoView.pause();
                    time = videoView.getCurrentPosition();
                }
                bundle.putSerializable("exerlist", exercises);
                bundle.putString("url", mediaUrl);
                bundle.putInt("currenttime", time);
                intent.putExtras(bundle);
                // Request code 11 is the one onActivityResult checks for.
                startActivityForResult(intent, 11);
            }
        });

        loadLesson();
    }

    // 装载选中课时
    public final void loadLesson() {
        // The old ticker is removed and the old player released first, so switching lessons never
        // leaves two tickers or two players running.
        if (handler != null && progressTicker!=null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        lessonList.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        videoView.setViewVisibility(loadingBar, View.GONE);

        // Every lesson field below comes from the row at StudyingIndex; the casts expect
        // LessonType, LessonID and UserType as Integer and the rest as String.
        HashMap<String, Object> dataMap = unitInfo.m_classlist.get(unitInfo.StudyingIndex);

        // The names of files already in the lesson directory; onResponse adds each file it queues
        // so no name is downloaded twice.
        loadedFiles = ScoreUtil.listFiles(lessonDir);
        fileName = (String) dataMap.get("FileName");
        lessonType = (int) dataMap.get("LessonType");
        String lessonName = (String) dataMap.get("LessonName");
        fileUrl = (String) dataMap.get("FileURL");
        mainActivity.setBarTitles("干货课堂", lessonName);

        // The cursors start before the first slide and exercise: nextSlideTime 0 lets the first
        // tick show slide 0, and nextExerciseTime -1 lets it load the first exercise time.
        slideIndex = 0;
        nextSlideTime = 0;
        exerciseIndex = -1;
        nextExerciseTime = -1;

        exerciseTask = null;
        savedPosition = -1;
        // Tag -1 makes the play button ignore presses until startPlayback sets 0.
        playButton.setTag(-1);
        slideImage.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        // The full-screen button appears only after playback has started and both lists have
        // arrived; these flags are set again by startPlayback and the two onResponse branches, in
        // whatever order they finish.
        hasSlides = false;
        slideReady = false;
        exerciseReady = false;
        fullScreenButton.setVisibility(View.GONE);

        int lessonId = (int) dataMap.get("LessonID");
        ApiRequest request;
        // Only audio lessons have slides, so only they create audioPlayer and request the slide
        // list; video lessons mark the slide list as ready at once.
        if (lessonType == 0) {
            hasSlides = true;
            // 初始化音频播放器
            audioPlayer = new MediaPlayer();
            //音频播放结束监听
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    completed = false;
                }
            });
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Audio duration is known only after prepare, which startPlayback calls.
                    durationMs = mp.getDuration();
                }
            });

            request = new ApiRequest(mainActivity);
            HashMap<String, String> slideParams = new HashMap<>();
            slideParams.put("funcid", String.valueOf(147));
            slideParams.put("lessonid", String.valueOf(lessonId));
            request.setParams(slideParams);
            request.method = 1;
            request.url = "https://api.example/v3/Lesson/slide";
            // The reply is handled as the 147 case in onResponse.
            request.executeOnExecutor(ApiRequest.executor);
        } else {
            slideReady = true;
        }
        // The exercise list is requested for every lesson type; its reply is handled as the 148
        // case in onResponse.
        request = new ApiRequest(mainActivity);
        HashMap<String, String> map = new HashMap<>();
        map.put("funcid", String.valueOf(148));
        map.put("lessonid", String.valueOf(lessonId));
        map.put("typelist", "(1,2,3,4,5,6)");
        request.setParams(map);
        request.method = 1;
        request.url = "https://api.example/v3/Lesson/slideexer";
        request.executeOnExecutor(ApiRequest.executor);

        // 定时器
        handler = new Handler(Looper.getMainLooper());

        // 单元第一课时先播放开场视频
        if (lessonType > 0 && unitInfo.StudyingIndex == 0
                && new File(MainApp.filesPath + "/starter.mp4").exists()) {
            // The starter video is used only for the first lesson of a unit, only for video
            // lessons, and only when the file exists; its completion calls startPlayback.
            starterPlaying = true;
            videoView.setVideoPath(MainApp.filesPath + "/starter.mp4");
            videoView.requestFocus();
            videoView.start();
        } else
            startPlayback();

        // 记录本次学习
        SharedPreferences sp = mainActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key includes mainActivity.pendingFlag, so each flag value keeps its own record of
        // the last lesson studied.
        editor.putString("ItemStudied" + mainActivity.pendingFlag, "您学习了课程 " + lessonName);
        editor.apply();

        // These are read after playback starts; the info tabs show whatever they hold when
        // selected.
        lessonInfo = (String) dataMap.get("LessonInfo");
        teacherInfo = (String) dataMap.get("TeacherInfo");
    }

    @Override
    public void onResponse(int requestId, String errMsg, JSONArray jarray, String respmap, byte[] bytes) {
        // Any earlier list is cleared and replaced, so a reply for a new lesson never mixes with
        // the old one.
        if (requestId == 147) { // 课件列表
            if (slides != null) {
                slides.clear();
                slides.trimToSize();
                slides = null;
            }
            slides = new ArrayList<SlideItem>();
            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    JSONArray array = jarray.optJSONArray(i);
                    SlideItem item = new SlideItem();
                    // Column 1 is seconds; the cast truncates before the multiply, so "12.7"
                    // becomes 12 and then 12000 ms.
                    item.timeMs = (int) Double.parseDouble(array.optString(1, "")) * 1000;
                    item.imageName = array.optString(2, "");
                    item.imageUrl = array.optString(3, "");
                    slides.add(item);

                    // 加载课件图片
                    if (item.imageName.length() > 3 && item.imageUrl.length() > 3) {
                        // Images are fetched ahead only when both name and URL are longer than 3
                        // characters, the file is not on disk yet and its path stays inside
                        // lessonDir; the empty callback means nothing is shown here.
                        String filePath = lessonDir + item.imageName;
                        if (!new File(filePath).exists() && isInsideLessonDir(filePath))
                            new ImageLoadTask(new ImageLoadTask.BitmapCallback() {

                                @Override
                                public void onBitmapLoaded(Bitmap bmp) {

                                }
                            }, true).executeOnExecutor(ApiRequest.executor, item.imageUrl, filePath);
                    }
                }
            }
            // If the exercise reply came first and playback has started, this reply is the last
            // piece and shows the full-screen button.
            slideReady = true;
            if (hasSlides && exerciseReady)
                fullScreenButton.setVisibility(View.VISIBLE);
        } else if (requestId == 148) { // 习题列表
            if (exercises != null) {
                exercises.clear();
                exercises.trimToSize();
                exercises = null;
            }
            exercises = new ArrayList<ExerciseItem>();
            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    JSONArray array = jarray.optJSONArray(i);
                    ExerciseItem item = new ExerciseItem();
                    // The same truncation as for slides applies: "3.9" gives 3000 ms.
                    item.timeMs = (int) Double.parseDouble(array.optString(1, "")) * 1000;
                    item.type = array.optInt(2, 0);
                    item.text = array.optString(3, "");
                    item.fileNames = array.optString(4, "");
                    String fileUrls = array.optString(5, "");
                    item.answer = array.optString(6, "");

                    item.fileName = array.optString(7, "");
                    String fileUrl = array.optString(8, "");
                    item.extra = array.optString(10, "");
                    exercises.add(item);

                    // Types 1, 15, 3, 4, 7, 8 and 11 fetch the single file from column 8; type 2
                    // fetches its paired list and the single file; type 6 fetches only its paired
                    // list; other types fetch nothing.
                    switch (item.type) {
                        case 1:
                        case 15:
                            // A URL of 2 characters or fewer counts as absent; the name is added
                            // to loadedFiles as soon as the download is queued.
                            if (fileUrl.length() > 2 && !loadedFiles.contains(item.fileName) && isInsideLessonDir(lessonDir + item.fileName)) {
                                new DownloadTask(null).executeOnExecutor(ApiRequest.executor, fileUrl, lessonDir + item.fileName);
                                loadedFiles.add(item.fileName);
                            }
                            break;
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 11:
                            if (fileUrl.length() > 2 && !loadedFiles.contains(item.fileName) && isInsideLessonDir(lessonDir + item.fileName)) {
                                new DownloadTask(null).executeOnExecutor(ApiRequest.executor, fileUrl, lessonDir + item.fileName);
                                loadedFiles.add(item.fileName);
                            }
                            break;
                        case 2:
                            // Columns 4 and 5 hold names and URLs separated by CRLF and paired by
                            // position; a URL with no matching name is skipped, e.g. 3 URLs and 2
                            // names queue at most 2 files.
                            if (item.fileNames != null && item.fileNames.trim().length() > 0 && fileUrls != null && fileUrls.trim().length() > 0) {
                                String[] fns = item.fileNames.split("\r\n");
                                String[] furls = fileUrls.split("\r\n");
                                for (int n = 0; n < furls.length; n++)
                                    if (n < fns.length && furls[n].length() > 2 && !loadedFiles.contains(fns[n]) && isInsideLessonDir(lessonDir + fns[n])) {
                                        new DownloadTask(null).executeOnExecutor(ApiRequest.executor, furls[n], lessonDir + fns[n]);
                                        loadedFiles.add(fns[n]);
                                    }
                            }
                            if (fileUrl.length() > 2 && !loadedFiles.contains(item.fileName) && isInsideLessonDir(lessonDir + item.fileName)) {
                                new DownloadTask(null).executeOnExecutor(ApiRequest.executor, fileUrl, lessonDir + item.fileName);
                                loadedFiles.add(item.fileName);
                            }
                            break;
                        case 6:
                            // Same paired download as type 2, without the single file from column
                            // 8.
                            if (item.fileNames != null && item.fileNames.trim().length() > 0 && fileUrls != null && fileUrls.trim().length() > 0) {
                                String[] fns = item.fileNames.split("\r\n");
                                String[] furls = fileUrls.split("\r\n");
                                for (int n = 0; n < furls.length; n++) {
                                    if (n < fns.length && furls[n].length() > 2 && !loadedFiles.contains(fns[n]) && isInsideLessonDir(lessonDir + fns[n])) {
                                        new DownloadTask(null).executeOnExecutor(ApiRequest.executor, furls[n], lessonDir + fns[n]);
                                        loadedFiles.add(fns[n]);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            // If the slide reply came first and playback has started, this reply completes the set
            // and shows the full-screen button.
            exerciseReady = true;
            if (hasSlides && slideReady)
                fullScreenButton.setVisibility(View.VISIBLE);
        }
    }

    public class LessonClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // UserType 0 or below opens the purchase dialog and keeps the current lesson; any
            // positive value switches to the tapped lesson.
            int usertype = (int) unitInfo.m_classlist.get(position).get("UserType");
            if (usertype <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(classMain.this.mainActivity);
                dlg.show();
            } else {
                mainActivity.dismissOverlays();
                unitInfo.StudyingIndex = position;
                loadLesson();
            }
        }
    }

    /**
     * Shows each lesson's name and sub-name, a lock for UserType 0, and a free label for UserType
     * from 1 to 99.
     */
    public class LessonAdapter extends BaseAdapter {

        public final ArrayList<HashMap<String, Object>> lessons;
        public LayoutInflater inflater;

        public LessonAdapter(Context context, ArrayList<HashMap<String, Object>> lesslist) {
            this.lessons = lesslist;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return lessons.size();
        }

        @Override
        public Object getItem(int position) {
            // Nothing reads items through the adapter; rows are read from lessons directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_videosection, parent, false);
                holder = new ViewHolder();
                holder.sectionLayout = (RelativeLayout) convertView.findViewById(R.id.rlSection);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvSectionName);
                holder.subNameText = (TextView) convertView.findViewById(R.id.tvSubName);
                holder.freeText = (TextView) convertView.findViewById(R.id.tvFree);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.ivLock);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final HashMap<String, Object> dataMap = lessons.get(position);
            String lessonname = (String) dataMap.get("LessonName");
            String subname = (String) dataMap.get("SubName");

            int usertype = (int) dataMap.get("UserType");
            holder.nameText.setText(lessonname);
            holder.subNameText.setText(subname);
            // Every branch sets the background, lock and free label, so a recycled row never keeps
            // another lesson's state.
            if (usertype == 0) {
                holder.sectionLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.freeText.setVisibility(View.GONE);
            } else {
                holder.sectionLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                holder.lockIcon.setVisibility(View.GONE);
                // Values of 100 and above get no free label.
                if (usertype < 100)
                    holder.freeText.setVisibility(View.VISIBLE);
                else
                    holder.freeText.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder {
            public RelativeLayout sectionLayout;
            public TextView nameText, subNameText, freeText;
            public ImageView lockIcon;
        }
    }

    public class PlayPauseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Tag 0 pauses, tag 1 resumes, and tag -1 (no playback yet) does nothing.
            int tag = (int) view.getTag();
            if (tag == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                if (lessonType == 0)
                    audioPlayer.pause();
                else
                    videoView.pause();
            } else if (tag == 1) {
                // Playing again after the end: the ticker follows the position again.
                completed = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (lessonType == 0)
                    audioPlayer.start();
                else
                    videoView.start();
            }
        }
    }

    public class SeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // For video, moves are ignored while the player is missing or still preparing, as is
            // the start of a drag.
            if (lessonType != 0 && (videoView.mediaPlayer == null || videoView.preparing))
                return;
            updateProgress(durationMs, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (lessonType != 0 && (videoView.mediaPlayer == null || videoView.preparing))
                return;
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag whose start was ignored is ignored at its end too.
            if (!seeking)
                return;
            int progress = seekBar.getProgress();
            if (lessonType == 0) {
                seeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                audioPlayer.seekTo(progress);
                audioPlayer.start();

                // 显示课件图片
                if (slides != null) {
                    // Finds the last slide starting at or before the new position to show, and the
                    // first one after it as the next slide; if none starts after it, slideIndex
                    // and nextSlideTime are left as they were.
                    SlideItem shownSlide = null;
                    for (int n = 0; n < slides.size(); n++) {
                        SlideItem item = slides.get(n);
                        // E.g. slides at 0, 5000 and 9000 ms and a drag to 6000 show slide 1 and
                        // set slideIndex 2 with nextSlideTime 9000.
                        if (item.timeMs > progress) {
                            slideIndex = n;
                            nextSlideTime = item.timeMs;
                            break;
                        }
                        shownSlide = item;
                    }
                    if (shownSlide != null) {
                        if (slideImagePath == null || !slideImagePath.equals(lessonDir + shownSlide.imageName)) {
                            slideImagePath = lessonDir + shownSlide.imageName;
                            File file = new File(slideImagePath);
                            if (file.exists())
                                slideImage.setImageURI(Uri.fromFile(file));
                            else if (isInsideLessonDir(slideImagePath))
                                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bmp) {
                                        slideImage.setImageBitmap(bmp);
                                    }
                                }, true).executeOnExecutor(ApiRequest.executor, shownSlide.imageUrl, slideImagePath);
                        }
                    }
                }
                // The exercise search restarts from index 0 because a drag can move either way.
                if (exercises != null)
                    updateExerciseIndex(0, exercises.size() - 1, progress);
            } else {
                // The player can become unavailable between the start and end of a drag; seeking
                // then stays true, so the ticker keeps idling.
                if (videoView.mediaPlayer == null || videoView.preparing)
                    return;
                seeking = false;
                // A drag moves a finished video back into play, so the ticker follows it again.
                completed = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(progress);
                if (exercises != null)
                    updateExerciseIndex(0, exercises.size() - 1,
                            videoView.getCurrentPosition());
            }
        }
    }

    // 进度显示定时更新
    public class ProgressTicker implements Runnable {

        @Override
        public void run() {
            int curTime;
            if (lessonType == 0) {
                // The ticker keeps rescheduling while idle, so it resumes without being posted
                // again.
                if (completed || seeking) {
                    handler.postDelayed(this, 27);
                    return;
                }
                curTime = audioPlayer.getCurrentPosition();
                // The slide changes once the position passes nextSlideTime, and slideIndex
                // advances only when the image path actually changes.
                if (curTime > nextSlideTime) {
                    if (slides != null && slideIndex < slides.size()) {
                        SlideItem item = slides.get(slideIndex);
                        if (slideImagePath == null || !slideImagePath.equals(lessonDir + item.imageName)) {
                            slideImagePath = lessonDir + item.imageName;
                            File file = new File(slideImagePath);
                            if (file.exists())
                                slideImage.setImageURI(Uri.fromFile(file));
                            else if (isInsideLessonDir(slideImagePath))
                                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bmp) {
                                        slideImage.setImageBitmap(bmp);
                                    }
                                }, true).executeOnExecutor(ApiRequest.executor, item.imageUrl, slideImagePath);

                            // On the last slide the index stays put, so later ticks find the same
                            // path and do nothing more.
                            if (slideIndex + 1 < slides.size()) {
                                nextSlideTime = slides.get(++slideIndex).timeMs;
                            }
                        }
                    }
                }
            } else {
                if (videoView.buffering || completed || videoView.preparing || seeking) {
                    handler.postDelayed(this, 27);
                    return;
                }
                curTime = videoView.getCurrentPosition();
            }

            // 检测是否有习题
            if (curTime > nextExerciseTime && exercises != null) {
                // A non-negative exerciseIndex means the next exercise's time has been loaded and
                // is now passed, so playback is paused and the exercise opened, at most one at a
                // time.
                if (exerciseIndex >= 0) {
                    if (exerciseTask == null && exerciseIndex < exercises.size()) { // 判断长度安全否
                        if (lessonType == 0)
                            audioPlayer.pause();
                        else {
                            // 保持播放位置(测验结束后使用)
                            savedPosition = videoView.getCurrentPosition();
                            videoView.pause();
                        }
                        // The opened item is the one at exerciseIndex; ExerciseFinishListener
                        // moves to the next one when it closes.
                        ExerciseItem item = exercises.get(exerciseIndex);
                        exerciseTask = new ExerciseTask(mainActivity, item, new ExerciseFinishListener(), 0);
                        exerciseTask.start();
                    }
                } else if (++exerciseIndex < exercises.size()) {
                    // 首次检测时取第一个习题的时标
                    if (exerciseIndex >= 0) {
                        // The first pass only loads the first exercise time; with an empty list
                        // exerciseIndex becomes 0 and no exercise ever opens.
                        nextExerciseTime = exercises.get(exerciseIndex).timeMs;
                    }
                }
            }
            updateProgress(durationMs, curTime);

            // Each pass posts the next one 27 ms later on the main looper, about 37 updates a
            // second.
            handler.postDelayed(this, 27);
        }
    }

    public class ExerciseFinishListener implements ExerciseTask.Listener {

        @Override
        public void onExerciseDone(int itemType) {
            // Clearing the task first lets the ticker open the next exercise when its time comes.
            exerciseTask = null;
            if (lessonType == 0)
                audioPlayer.start();
            else
            {
                videoView.seekTo(savedPosition);
                videoView.start();
            }
            // The cursor moves past the finished exercise; once it reaches the list size no
            // further exercise opens and nextExerciseTime keeps its last value.
            exerciseIndex++;
            if (exerciseIndex < exercises.size())
                if (exerciseIndex >= 0) {
                    nextExerciseTime = exercises.get(exerciseIndex).timeMs;
                }
        }
    }

    // 检索下一个习题的时标与位置
    public final void updateExerciseIndex(int startIndex, int endIndex, int curTime) {
        if (exercises == null)
            return;
        // Sets the cursor to the first item in the range that starts after curTime, e.g. exercises
        // at 10000 and 30000 ms with curTime 15000 give index 1 and time 30000.
        for (int n = startIndex; n <= endIndex; n++) {
            ExerciseItem item = exercises.get(n);
            if (item.timeMs > curTime) {
                exerciseIndex = n;
                nextExerciseTime = item.timeMs;
                return;
            }
        }
        // When no item in the range starts later, the cursor moves to the list size, which the
        // ticker treats as no exercise left.
        exerciseIndex = exercises.size();
    }

    // 判断文件路径是否位于课时资料目录内
    private boolean isInsideLessonDir(String path) {
        try {
            // Canonical paths resolve ".." and links, so a name such as "../x.png" that resolves
            // outside the directory gives false, as does the directory itself; an IOException also
            // gives false.
            String base = new File(lessonDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 更新进度条及进度标签
    public final void updateProgress(int duration, int curTime) {

        // The maximum is set before the progress, so the progress is measured against the current
        // duration.
        startText.setText("0:00.0");
        seekBar.setMax(duration);
        int totalSec = duration / 1000;
        int minute = totalSec / 60;
        // The time is shown as m:ss.d, e.g. 125430 ms gives 125 s, 2 minutes, 05 seconds and tenth
        // 4, so "2:05.4".
        int decimal = (duration / 100) % 10;
        String text = String.format(Locale.CHINESE, "%d:%02d.%01d",
                minute, totalSec - 60 * minute, decimal);
        endText.setText(text);

        seekBar.setProgress(curTime);
        int curTotalSec = curTime / 1000;
        minute = curTotalSec / 60;
        decimal = (curTime / 100) % 10;
        text = String.format(Locale.CHINESE, "%d:%02d.%01d",
                minute, curTotalSec - 60 * minute, decimal);
        progressText.setText(text);
    }

    // 开始回放视频或音频
    public final void startPlayback() {
        // Playback starting is the first condition for the full-screen button; the other two are
        // the list replies.
        hasSlides = true;
        if (exerciseReady && slideReady)
            fullScreenButton.setVisibility(View.VISIBLE);

        completed = false;
        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideImage.setVisibility(View.VISIBLE);
            try {
                // 优先从cache目录获取媒体文件
                mediaUrl = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + this.fileName;
                // A cached file named after book id and file name is used when it exists and is
                // not empty; otherwise the file URL plus the file name goes through the proxy
                // server.
                File file = new File(mediaUrl);
                if (!file.exists() || (file.length() <= 0L))
                    mediaUrl = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + this.fileName);
                audioPlayer.setDataSource(mediaUrl);
                // prepare() blocks until the source is ready. On IOException the error is only
                // printed; nothing plays, and the play button and ticker are not started.
                audioPlayer.prepare();
                // Play and pause in the UI only act once this point is reached.
                audioPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // The loading bar stays visible until the video's prepared listener hides it.
            videoView.setViewVisibility(loadingBar, View.VISIBLE);
            mediaUrl = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + this.fileName;
            File file = new File(mediaUrl);
            if (!file.exists() || (file.length() <= 0L))
                mediaUrl = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + this.fileName);

            videoView.setVideoPath(mediaUrl);
            videoView.requestFocus();
            videoView.start();
        }

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgress(durationMs, 0);

        // A ticker already running, e.g. during the starter video, is reused rather than posted
        // twice.
        if (progressTicker == null) {
            progressTicker = new ProgressTicker();
            handler.postDelayed(progressTicker, 0);
        }
    }

    // 其他页面返回结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is the position in milliseconds where full-screen playback stopped, and
        // it also becomes savedPosition.
        if (requestCode == 11) {
            savedPosition = resultCode;
            updateProgress(durationMs, resultCode);
            if (lessonType == 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                audioPlayer.seekTo(resultCode);
                audioPlayer.start();

                // 显示课件图片
                if (slides != null) {
                    // The same slide search as a drag end: the last slide starting at or before
                    // the returned position is shown and the first one after it becomes the next
                    // slide.
                    SlideItem shownSlide = null;
                    for( int n=0; n<slides.size(); n++) {
                        SlideItem item = slides.get(n);
                        if (item.timeMs > resultCode) {
                            slideIndex = n;
                            nextSlideTime = item.timeMs;
                            break;
                        }
                        shownSlide = item;
                    }

                    if (shownSlide != null) {
                        if (slideImagePath == null || !slideImagePath.equals(lessonDir + shownSlide.imageName)) {
                            slideImagePath = lessonDir + shownSlide.imageName;
                            File file = new File(slideImagePath);
                            if (file.exists())
                                slideImage.setImageURI(Uri.fromFile(file));
                            else if (isInsideLessonDir(slideImagePath))
                                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bmp) {
                                        slideImage.setImageBitmap(bmp);
                                    }
                                }, true).executeOnExecutor(ApiRequest.executor, shownSlide.imageUrl, slideImagePath);
                        }
                    }
                }
                // The exercise cursor is rebuilt from index 0 because the full-screen activity may
                // have moved either way.
                updateExerciseIndex(0, exercises.size() - 1, resultCode);
            } else {
                // Clearing completed lets the ticker follow the video again if it had finished
                // before full screen.
                completed = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(resultCode);
                videoView.start();
                updateExerciseIndex(0, exercises.size() - 1, videoView.getCurrentPosition());
            }
        }
    }
}
