/*
 * Wraps one MediaPlayer that draws into this view's surface. initPlayer builds it lazily and hooks
 * its events to internal state, and setVideoPath resets it and starts an asynchronous prepare.
 * Until onPrepared arrives, start and seekTo are only recorded; they are applied in that callback,
 * after the caller's prepared listener. The surface callbacks attach or detach the display
 * whichever of player and surface comes first. Leaving the window releases the player, and the
 * next setVideoPath builds it again.
 */
package com.nordetor.mjxxyytbx.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * A video surface that plays a file path or URL through its own MediaPlayer. start, pause and
 * seekTo given while the video is still preparing take effect once it is prepared. The listeners
 * hear the player's prepared, completion and error events; a loading view given to
 * setViewVisibility is hidden when the video is prepared and shown while it buffers.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {
    public MediaPlayer mediaPlayer;
    /** The source is being prepared / the player is waiting for data. */
    public boolean preparing, buffering;
    public String videoPath;
    /** The size the screen gives the video box, and the video's duration in ms once prepared. */
    public int videoWidth, videoHeight, videoDuration;
    /**
     * prepared is true only between onPrepared and the next setVideoPath, error or detach; every
     * playback call checks it.
     */
    private boolean prepared, startWhenPrepared;
    /**
     * -1 means no pending seek; any value from 0 up is applied once in onPrepared and then
     * cleared.
     */
    private int seekWhenPrepared = -1;
    private View loadingView;
    private SurfaceHolder surface;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** Creates the player if there is none yet. */
    public void initPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparing = false;
                prepared = true;
                videoDuration = mp.getDuration();
                showLoading(false);
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                // The seek runs before the start so a queued position wins: seekTo(5000) then
                // start() while preparing plays from 5 s.
                if (seekWhenPrepared >= 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = -1;
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                preparing = false;
                prepared = false;
                buffering = false;
                showLoading(false);
                // Returns true only when an error listener exists and reports the error handled;
                // otherwise MediaPlayer goes on to call the completion listener.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // Only buffering start and end move the loading view; other info codes pass
                    // through untouched, and false is returned.
                    buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                    showLoading(buffering);
                }
                return false;
            }
        });
        // A surface created before the player was stored by surfaceCreated and is attached here.
        if (surface != null) {
            mediaPlayer.setDisplay(surface);
        }
    }

    /** Opens a file path or URL and prepares it; start() plays it once it is prepared. */
    public void setVideoPath(String path) {
        videoPath = path;
        initPlayer();
        // Clears what was queued for the previous source so it cannot apply to the new one.
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = -1;
        videoDuration = 0;
        try {
            // reset returns the player to its idle state, the only one in which setDataSource is
            // allowed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            preparing = true;
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            preparing = false;
            // A bad path or unreadable source takes the same route as a player error. The error
            // listener hears it first, then the completion listener if no error listener handled
            // it, so the caller always hears an end.
            if (errorListener == null || !errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) {
                if (completionListener != null) {
                    completionListener.onCompletion(mediaPlayer);
                }
            }
        }
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        // Also cancels a start that was queued during preparation.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        } else {
            seekWhenPrepared = ms;
        }
    }

    public int getCurrentPosition() {
        // 0 until prepared, so the player is not asked for a position in a state where it cannot
        // give one.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Sets the loading view's visibility; the view then follows preparing and buffering. */
    public void setViewVisibility(View view, int visibility) {
        loadingView = view;
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void showLoading(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (mediaPlayer != null) {
            // Detached so the player stops drawing to a destroyed surface; surfaceCreated attaches
            // the next one.
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so that initPlayer, called from setVideoPath, builds a fresh player.
            mediaPlayer = null;
        }
        prepared = false;
        preparing = false;
    }

    /** The video's own size, one side at a time (FilmPlayOnActivity's prepared listener). */
    public void setVideoWidth(int width) {
        // Keeps the stored height, replaces only the width, and asks for a layout pass.
        setVideoSize(width, videoHeight);
    }

    public void setVideoHeight(int height) {
        setVideoSize(videoWidth, height);
    }

    /** The duration in ms once prepared, else 0. */
    public int getDuration() {
        return videoDuration;
    }
}
