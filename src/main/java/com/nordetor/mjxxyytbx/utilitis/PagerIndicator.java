/*
 * Draws count grey dots dotSize × 2 apart, then a white dot at position + offset on the same
 * spacing, all of radius dotSize / 3. For count 3, dotSize 30 and width 300, the dots sit at x 75,
 * 135 and 195, and position 1 with offset 0.5 puts the white one at 165. Setting the public fields
 * does not redraw; the caller must invalidate.
 */
package com.nordetor.mjxxyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots under a pager: one per page, the current one follows the swipe (position + offset).
 */
public class PagerIndicator extends View {
    public int count, dotSize = 30, position;
    public float offset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = dotSize * 2f;
        float left = (getWidth() - step * count + dotSize) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(0x66000000);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, y, dotSize / 3f, paint);
        }
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(left + (position + offset) * step, y, dotSize / 3f, paint);
    }
}
