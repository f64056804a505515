/*
 * setMovieResource reads a raw resource into memory and tries to decode it as a Movie. When that
 * fails, throws or reports a zero size, it keeps a decoded Bitmap instead. Measuring asks for the
 * content size plus padding. Drawing scales the content uniformly into the padded area and centres
 * it; for a Movie it picks the frame from elapsed time and asks to be drawn again on the next
 * frame.
 */
package com.nordetor.mjxxyytbx.utilitis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop, scaled to fit the view. Where the platform cannot
 * decode the animation it shows the GIF's first frame.
 */
public class GifView extends View {
    private Movie movie;
    private Bitmap still;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        byte[] bytes;
        try (InputStream in = getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        movie = null;
        try {
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            movie = null;
        }
        if (movie != null && (movie.width() <= 0 || movie.height() <= 0)) {
            movie = null;
        }
        // Undecodable bytes leave still null too, and onDraw then draws nothing.
        still = movie == null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        // Zero restarts the animation clock at the next draw.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = movie != null ? movie.width() : still != null ? still.getWidth() : 0;
        int h = movie != null ? movie.height() : still != null ? still.getHeight() : 0;
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = movie != null ? movie.width() : still != null ? still.getWidth() : 0;
        int h = movie != null ? movie.height() : still != null ? still.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            return;
        }
        int aw = getWidth() - getPaddingLeft() - getPaddingRight();
        int ah = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a 100×50 image in a 300×300 area gets scale min(3, 6) = 3, so it is drawn
        // 300×150 and moved down 75.
        float scale = Math.min((float) aw / w, (float) ah / h);
        canvas.save();
        canvas.translate(getPaddingLeft() + (aw - w * scale) / 2f, getPaddingTop() + (ah - h * scale) / 2f);
        canvas.scale(scale, scale);
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            // A zero or negative duration becomes 1000 ms, so the modulo never divides by zero and
            // the time stays inside the clip.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime((int) ((now - movieStart) % duration));
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Only the animated case reschedules itself; a still is drawn once per invalidate.
            postInvalidateOnAnimation();
        } else {
            canvas.drawBitmap(still, 0, 0, null);
            canvas.restore();
        }
    }
}
