/*
 * Plays one film in full screen and keeps its controls in step with playback. onCreate wires the
 * views, reads the start position and hands the prepared and completion listeners to the video
 * view. Message 1 on the handler refreshes the time and the seek bar. hideControlsRunnable slides
 * both bars away, and a tap on the film either hides them at once or shows them again on a 5 s
 * timer. Dragging the seek bar holds that timer until the finger lifts. finish() reports the
 * position, and onDestroy drops every pending message and callback.
 */
package com.nordetor.mjxxyytbx.columns.video;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.video.ui.HideOtherViewAfterAnimation;
import app.video.ui.HideViewAfterAnimation;
import app.video.ui.VideoCompletionListener;
import app.video.ui.VideoPreparedListener;
import app.video.ui.VolumeToast;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;
import com.nordetor.mjxxyytbx.utilitis.CustomVideoView;

import java.util.Locale;

/**
 * The film in full screen (extras "title", "url", "time" in ms): a title bar and a control bar
 * (play/pause, time, seek bar, duration) that slide away after 5 s and come back on a tap, the
 * volume keys shown through VolumeToast. It hands its position back as the result's "time".
 */
public class FilmPlayOnActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public View topBar, bottomBar;
    public ImageView playButton;
    public TextView currentTimeText, durationText;
    public SeekBar seekBar;
    public CustomVideoView videoView;
    /** Where the film starts (ms). */
    public int seekPosition;
    public VolumeToast volumeToast;
    /** Message 1, every second: the time and the seek bar follow the film. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                currentTimeText.setText(formatTime(videoView.getCurrentPosition()));
                // The max is reset on every tick, so the bar's units stay milliseconds of the
                // film; onProgressChanged relies on this when it passes the progress straight to
                // seekTo.
                seekBar.setMax(videoView.getDuration());
                seekBar.setProgress(videoView.getCurrentPosition());
            }
        }
    };
    public final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // The top bar moves up and the bottom bar down, each by its own height, which takes
            // both fully off their edges. What happens at the end of each slide is left to the two
            // listeners.
            slideOut(topBar, -topBar.getHeight(), new HideViewAfterAnimation(FilmPlayOnActivity.this));
            slideOut(bottomBar, bottomBar.getHeight(), new HideOtherViewAfterAnimation(FilmPlayOnActivity.this));
        }
    };

    /** Animation listener told only of the end. */
    public static abstract class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmplay);
        topBar = findViewById(R.id.llTopBar);
        bottomBar = findViewById(R.id.llBottomBar);
        playButton = findViewById(R.id.ivPlay);
        currentTimeText = findViewById(R.id.tvCurrentTime);
        durationText = findViewById(R.id.tvDuration);
        seekBar = findViewById(R.id.sbProgress);
        videoView = findViewById(R.id.videoView);
        volumeToast = new VolumeToast(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.tvBack).setOnClickListener(this);
        // Taps on the film area reach the last two branches of onClick, which show or hide the
        // bars.
        findViewById(R.id.flFilm).setOnClickListener(this);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // Defaults to 0 (the start of the film) when the opener passes no "time".
        seekPosition = getIntent().getIntExtra("time", 0);
        videoView.setMyPreparedListener(new VideoPreparedListener(this));
        videoView.setOnCompletionListener(new VideoCompletionListener(this));
        // The path is set last, after both listeners are in place.
        videoView.setVideoPath(getIntent().getStringExtra("url"));
    }

    public String formatTime(int ms) {
        // Minutes are not wrapped into hours: 754000 ms gives "12:34", and 3725000 ms gives
        // "62:05".
        return String.format(Locale.CHINESE, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private void slideOut(View bar, int toY, Animation.AnimationListener listener) {
        // The y values are pixel offsets from the bar's own position; the slide takes 300 ms.
        Animation animation = new TranslateAnimation(0, 0, 0, toY);
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        bar.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvBack) {
            finish();
        } else if (v == playButton) {
            // Before the player exists, or while it is paused, the tap starts playback and shows
            // the "up" image.
            if (videoView.mediaPlayer != null && videoView.mediaPlayer.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.video_btn_down);
            } else {
                videoView.start();
                playButton.setImageResource(R.drawable.video_btn_up);
            }
        } else if (topBar.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideControlsRunnable);
            hideControlsRunnable.run();
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only drags seek. The handler's own setProgress calls arrive with fromUser false, so they
        // do not feed back into seekTo.
        if (fromUser) {
            videoView.seekTo(progress);
            currentTimeText.setText(formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // The auto-hide is paused while the finger is on the bar, so the bars cannot slide away
        // mid-drag.
        handler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        handler.postDelayed(hideControlsRunnable, 5000);
    }

    /** The volume keys change the media volume and show it. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key, such as back, gets the default handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 suppresses the system volume panel; VolumeToast shows the level instead.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        // The level is a fraction of the maximum: volume 9 of a maximum of 15 shows as 0.6.
        volumeToast.showVolume(audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Returning true consumes the key, so the default volume handling does not run as well.
        return true;
    }

    /** Hands the position back to the screen that opened the film (request 11). */
    @Override
    public void finish() {
        // The position in ms goes back under "time", the same key this activity reads on start, so
        // the opener can resume there.
        setResult(RESULT_OK, new Intent().putExtra("time", videoView.getCurrentPosition()));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every message and callback, including a pending
        // hideControlsRunnable, so nothing touches the views after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
