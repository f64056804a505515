/*
 * Draws a dark grey track over the whole view, then a white fill from the left whose width is the
 * progress times the view's width.
 */
package com.nordetor.mjxxyytbx.columns.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The volume as a bar: progress 0 (silent) to 1 (loudest) of the width is filled. */
public class VolumnView extends View {
    private final Paint paint = new Paint();
    private float progress;

    public VolumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float p) {
        // Out-of-range values are clamped (1.3 becomes 1, -0.2 becomes 0). The invalidate call
        // schedules a redraw with the new fill.
        progress = Math.max(0f, Math.min(1f, p));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
