/*
 * Keeps one colour in a field and in an anti-aliased fill paint. init sets both from the
 * backgroundColor attribute, the setBackgroundColor override replaces both and asks for a redraw,
 * and onDraw paints the circle with that paint inside the padding.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.quatanex.commonlib.R;

/**
 * A filled circle in the view's background colour, centred and as large as the smaller side
 * allows. The colour is drawn as the circle, never as a rectangular background.
 */
public class CircleView extends View {
    /**
     * Defaults to transparent, so a view with neither the attribute nor a setter call draws
     * nothing visible.
     */
    private int mBackgroundColor = Color.TRANSPARENT;
    private Paint mPaint;

    public CircleView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * attrs is null when the one-argument constructor calls this; the field's current value serves
     * as the default, and the TypedArray is recycled before the paint is built from the result.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleView, defStyle, 0);
        mBackgroundColor = a.getColor(R.styleable.CircleView_backgroundColor, mBackgroundColor);
        a.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBackgroundColor);
    }

    /**
     * Overrides View's method without calling super, so the usual API recolours the circle;
     * invalidate makes onDraw run again with the new paint colour.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The box inside the padding: a 100x60 view with padding 10 on every side gives 80x40, so
        // the circle has radius 20 and is centred at (50, 30).
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Dividing by 2f keeps the half-pixel centre for odd sizes instead of truncating it.
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, mPaint);
    }
}
