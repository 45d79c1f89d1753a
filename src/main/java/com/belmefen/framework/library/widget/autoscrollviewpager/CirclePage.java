/*
 * Draws count dots centred in the view, spacing apart, with the dot at currentPage in full white.
 * setCount measures again because the width depends on count, while setCurrentPage only redraws. A
 * page outside 0..count-1 leaves every dot translucent.
 */
package com.belmefen.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator: one dot per page, the current page white, the others translucent white.
 */
public class CirclePage extends View {
    private int count;
    private int currentPage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    public CirclePage(Context context) {
        this(context, null);
    }

    public CirclePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 12 * density;
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for count spacings wide and two diameters tall, within the parent's limits.
        setMeasuredDimension(resolveSize((int) (count * spacing), widthMeasureSpec),
                resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres the row: with count 3, spacing 36 and width 200, the first centre is (200 - 72)
        // / 2 = 64, then 100 and 136.
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == currentPage ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(startX + i * spacing, centerY, radius, paint);
        }
    }
}
