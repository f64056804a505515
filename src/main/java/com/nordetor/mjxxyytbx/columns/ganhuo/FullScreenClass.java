/*
 * Plays a lesson full screen, starting from the position in the intent. With a slide list the
 * lesson is audio on a MediaPlayer; without one it is a video on videoView. The ticker Runnable
 * runs every 100 ms on the main looper. It shows the slide for the current position and, when a
 * quiz time has passed, pauses playback and starts an ExerciseTask. onExerciseDone resumes
 * playback and moves to the next quiz. Leaving returns the playback position as the result code,
 * and onDestroy stops the ticker and releases the audio player.
 */
package com.nordetor.mjxxyytbx.columns.ganhuo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.common.core.model.ExerciseItem;
import app.common.core.model.SlideItem;
import app.core.main.base.ApiRequest;
import app.ui.ganhuo.ExerciseTask;
import app.ui.ganhuo.FullScreenBitmapCallback;
import app.util.ImageLoadTask;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;
import com.nordetor.mjxxyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * classMain's lesson over the whole screen from the position it had ("currenttime"): the audio with
 * its slides ("slidlist"), or the video; the quizzes ("exerlist") pause it as in classMain. Leaving
 * hands the position back to classMain as the result code (request 11).
 */
public class FullScreenClass extends BaseActivity implements ExerciseTask.Listener {
    public ImageView fullImage;
    public CustomVideoView videoView;
    public MediaPlayer audioPlayer;
    public ArrayList<SlideItem> slides;
    public ArrayList<ExerciseItem> exercises;
    /**
     * slideIndex -1 means no slide shown yet. exerciseIndex is the next quiz that has not been
     * taken.
     */
    public int slideIndex = -1, exerciseIndex;
    /**
     * True while a quiz is open, so the ticker does not open another one.
     */
    public boolean inExercise;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreenclass);
        fullImage = findViewById(R.id.ivFull);
        videoView = findViewById(R.id.vvVideo);
        findViewById(R.id.tvExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        slides = (ArrayList<SlideItem>) getIntent().getSerializableExtra("slidlist");
        exercises = (ArrayList<ExerciseItem>) getIntent().getSerializableExtra("exerlist");
        String url = getIntent().getStringExtra("url");
        int time = getIntent().getIntExtra("currenttime", 0);
        // Quizzes at or before the start position count as taken. For example, starting at 30000
        // ms skips quizzes at 10000 and 30000 and waits for one at 45000.
        while (exercises != null && exerciseIndex < exercises.size() && exercises.get(exerciseIndex).timeMs <= time) {
            exerciseIndex++;
        }
        // A slide list means audio with pictures. The player is prepared synchronously, sought and
        // started; a failure is only printed.
        if (slides != null) {
            videoView.setVisibility(View.GONE);
            fullImage.setVisibility(View.VISIBLE);
            audioPlayer = new MediaPlayer();
            try {
                audioPlayer.setDataSource(url);
                audioPlayer.prepare();
                audioPlayer.seekTo(time);
                audioPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            videoView.setVideoPath(url);
            videoView.seekTo(time);
            videoView.start();
        }
        // The first tick runs at once; each tick posts the next one.
        handler.post(ticker);
    }

    public int position() {
        // The audio player is used when it exists, otherwise the video view.
        return audioPlayer != null ? audioPlayer.getCurrentPosition() : videoView.getCurrentPosition();
    }

    /** Shows the slide of the moment and opens the quiz whose time has come. */
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int now = position();
            int shown = -1;
            // The loop stops at the first slide later than now, so it finds the last slide that
            // has started only if slides are in ascending time order.
            for (int n = 0; slides != null && n < slides.size() && slides.get(n).timeMs <= now; n++) {
                shown = n;
            }
            // The image is set only when the slide changes, not on every tick.
            if (shown >= 0 && shown != slideIndex) {
                slideIndex = shown;
                SlideItem slide = slides.get(shown);
                String path = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/lesson/" + slide.imageName;
                // A picture already in the book's lesson folder is shown directly. Otherwise
                // ImageLoadTask downloads it from imageUrl to that path.
                if (new File(path).isFile()) {
                    fullImage.setImageURI(Uri.fromFile(new File(path)));
                } else {
                    new ImageLoadTask(new FullScreenBitmapCallback(FullScreenClass.this), true)
                            .executeOnExecutor(ApiRequest.executor, slide.imageUrl, path);
                }
            }
            // The quiz opens once the position has passed its time. Playback is paused until
            // onExerciseDone.
            if (!inExercise && exercises != null && exerciseIndex < exercises.size() && now > exercises.get(exerciseIndex).timeMs) {
                inExercise = true;
                if (audioPlayer != null) audioPlayer.pause();
                else videoView.pause();
                new ExerciseTask(FullScreenClass.this, exercises.get(exerciseIndex), FullScreenClass.this, 0).start();
            }
            // Reposts itself every 100 ms until onDestroy removes it.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onExerciseDone(int itemType) {
        inExercise = false;
        exerciseIndex++;
        // The quiz index still advances, but playback does not resume while the activity is
        // closing.
        if (isFinishing()) return;
        if (audioPlayer != null) audioPlayer.start();
        else videoView.start();
    }

    @Override
    public void onBackPressed() {
        // The position in milliseconds goes back as the result code.
        setResult(position());
        finish();
    }

    @Override
    protected void onDestroy() {
        // The ticker is removed first so that no tick reads a released player.
        handler.removeCallbacks(ticker);
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }
}
