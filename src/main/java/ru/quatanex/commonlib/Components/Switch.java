/*
 * Draws a pill-shaped on/off toggle on a Canvas: a filled and stroked track made of two
 * half-circle arcs joined by a rectangle, a circular thumb at one end, and the ON or OFF label on
 * the side the thumb leaves free. init reads colours, sizes and labels from XML attributes,
 * falling back to built-in defaults, and creates the paints once. updateState turns the view's
 * size, padding and checked flag into paint colours and geometry fields, and onDraw only reads
 * those fields. updateState runs after every layout and every setChecked call, so a toggle or
 * resize redraws with fresh geometry.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

import ru.quatanex.commonlib.R;

/**
 * Custom switch component
 */
public class Switch extends CompoundButton {

    /**
     * Colour and size settings read in init; updateState copies the on or off variant into the
     * paints according to isChecked.
     */
    private int mBorderColorOn;
    private int mBorderColorOff;
    private float mBorderThickness;
    private int mBackgroundColorOn;
    private int mBackgroundColorOff;
    private int mThumbColorOn;
    private int mThumbColorOff;

    private float mThumbPadding;

    /**
     * Edges of the straight middle part of the track, between the centres of the two end arcs; the
     * left and right values also anchor the labels horizontally.
     */
    private float mBorderLeft;
    private float mBorderTop;
    private float mBorderRight;
    private float mBorderBottom;

    private Paint mBorderPaint;
    private Paint mBackgroundPaint;
    /**
     * Square bounds of the end caps, each as wide as the track is tall, so the 180-degree arcs
     * drawn in them are semicircles.
     */
    private RectF mLeftArcRect;
    private RectF mRightArcRect;

    private Paint mThumbPaint;

    /**
     * Thumb circle, recomputed by updateState for the current checked state and read by onDraw.
     */
    private float mThumbX;
    private float mThumbY;
    private float mThumbRadius;

    private String mTextOff;
    private String mTextOn;
    private float mTextSize;
    private int mTextOffColor;
    private int mTextOnColor;

    private TextPaint mPaintOff;
    private TextPaint mPaintOn;

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Runs after the superclass constructor; any attribute absent from the XML or style falls back
     * to the default given here, and dimension defaults are converted from dp or sp to pixels
     * using the current display metrics.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.Switch, defStyle, 0);

        //Retrieve attribute values or setup default values
        mBorderColorOn = a.getColor(R.styleable.Switch_borderColorOn, Color.rgb(34, 168, 108));
        mBorderColorOff = a.getColor(R.styleable.Switch_borderColorOff, Color.rgb(220, 81, 58));
        mBorderThickness = a.getDimension(R.styleable.Switch_borderThickness,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mBackgroundColorOn = a.getColor(R.styleable.Switch_backgroundColorOn, Color.rgb(34, 168, 108));
        mBackgroundColorOff = a.getColor(R.styleable.Switch_backgroundColorOff, Color.rgb(45, 47, 49));
        mThumbColorOn = a.getColor(R.styleable.Switch_thumbColorOn, Color.rgb(26, 96, 65));
        mThumbColorOff = a.getColor(R.styleable.Switch_thumbColorOff, Color.rgb(220, 81, 58));
        mThumbPadding = a.getDimension(R.styleable.Switch_thumbPadding,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mTextOff = a.getString(R.styleable.Switch_offText);
        // getString returns null for an unset attribute, so the labels fall back to literal texts.
        if(mTextOff == null) {
            mTextOff = "OFF";
        }
        mTextOn = a.getString(R.styleable.Switch_onText);
        if(mTextOn == null) {
            mTextOn = "ON";
        }
        mTextSize = a.getDimension(R.styleable.Switch_textSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTextOffColor = a.getColor(R.styleable.Switch_offTextColor, Color.rgb(220, 81, 58));
        mTextOnColor = a.getColor(R.styleable.Switch_onTextColor, Color.WHITE);
        // The TypedArray must be recycled once all values are read; nothing is read from it after
        // this.
        a.recycle();

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setAntiAlias(true);
        mLeftArcRect = new RectF();
        mRightArcRect = new RectF();

        mThumbPaint = new Paint();
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setAntiAlias(true);

        mPaintOff = new TextPaint();
        mPaintOff.setFlags(Paint.ANTI_ALIAS_FLAG);
        // OFF is right-aligned at the right end of the straight section and ON left-aligned at its
        // left end, so each label sits opposite the thumb.
        mPaintOff.setTextAlign(Paint.Align.RIGHT);
        mPaintOff.setColor(mTextOffColor);
        mPaintOff.setTextSize(mTextSize);

        mPaintOn = new TextPaint();
        mPaintOn.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaintOn.setTextAlign(Paint.Align.LEFT);
        mPaintOn.setColor(mTextOnColor);
        mPaintOn.setTextSize(mTextSize);

        // Lets taps reach CompoundButton's click handling, which toggles the state through
        // setChecked.
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Geometry depends on the final width, height and padding, so it is recomputed after each
        // layout pass.
        updateState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw background and border
        canvas.drawArc(mLeftArcRect, 90, 180, true, mBackgroundPaint);
        canvas.drawArc(mRightArcRect, -90, 180, true, mBackgroundPaint);
        canvas.drawRect(mBorderLeft, mBorderTop, mBorderRight, mBorderBottom, mBackgroundPaint);
        canvas.drawArc(mLeftArcRect, 90, 180, false, mBorderPaint);
        canvas.drawArc(mRightArcRect, -90, 180, false, mBorderPaint);
        canvas.drawLine(mBorderLeft, mBorderTop, mBorderRight, mBorderTop, mBorderPaint);
        canvas.drawLine(mBorderLeft, mBorderBottom, mBorderRight, mBorderBottom, mBorderPaint);

        // Draw thumb
        canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);

        // Draw text
        if(isChecked()) {
            // Centres the text vertically: ascent is negative, so with top 0, bottom 40, ascent
            // -12 and descent 3 the baseline is (40 - 3 + 12) / 2 = 24.5.
            canvas.drawText(mTextOn, mBorderLeft, (mBorderTop + mBorderBottom - mPaintOn.descent() - mPaintOn.ascent()) / 2, mPaintOn);
        } else {
            canvas.drawText(mTextOff, mBorderRight, (mBorderTop + mBorderBottom - mPaintOff.descent() - mPaintOff.ascent()) / 2, mPaintOff);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Colours and geometry are refreshed before invalidate schedules the redraw that uses
        // them.
        updateState();
        invalidate();
    }

    private void updateState() {
        // The paints are created only at the end of init, but CompoundButton's constructor can
        // already call setChecked; such early calls return here, and the first layout recomputes
        // everything.
        if(mBorderPaint == null) {
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int width = getWidth();
        final int height = getHeight();

        // Outer Element
        int outerWidth = height - paddingTop - paddingBottom;
        int outerHeight = height - paddingTop - paddingBottom;
        float outerLeft = paddingLeft;
        float outerRight = width - paddingRight;
        float outerTop = paddingTop;
        float outerBottom = height - paddingBottom;

        // Thumb element
        if(isChecked()) {
            mBorderPaint.setColor(mBorderColorOn);
            mBorderPaint.setStrokeWidth(mBorderThickness);

            mBackgroundPaint.setColor(mBackgroundColorOn);

            mThumbPaint.setColor(mThumbColorOn);
            // outerHeight / 2 is integer division. With a content height of 48 px and 8 px thumb
            // padding, the thumb is centred 24 px in from the right edge with radius 16.
            mThumbX = outerRight - outerHeight / 2;
            mThumbY = outerTop + outerHeight / 2;
            mThumbRadius = outerHeight / 2 - mThumbPadding;
        } else {
            mBorderPaint.setColor(mBorderColorOff);
            mBorderPaint.setStrokeWidth(mBorderThickness);

            mBackgroundPaint.setColor(mBackgroundColorOff);

            mThumbPaint.setColor(mThumbColorOff);
            // Unchecked places the same circle in the left end cap instead.
            mThumbX = outerLeft + outerHeight / 2;
            mThumbY = outerTop + outerHeight / 2;
            mThumbRadius = outerHeight / 2 - mThumbPadding;
        }

        // Arcs
        mLeftArcRect.set(outerLeft, outerTop, outerLeft + outerWidth, outerBottom);
        mRightArcRect.set(outerRight - outerWidth, outerTop, outerRight, outerBottom);

        // borders
        mBorderLeft = outerLeft + outerWidth / 2;
        mBorderRight = outerRight - outerWidth / 2;
        mBorderTop = outerTop;
        mBorderBottom = outerBottom;
    }

    public int getBorderColorOn() {
        return mBorderColorOn;
    }

    /**
     * Setters only store the value; it reaches the paint at the next updateState, which runs on
     * layout or setChecked.
     */
    public void setBorderColorOn(int borderColorOn) {
        mBorderColorOn = borderColorOn;
    }

    public int getBorderColorOff() {
        return mBorderColorOff;
    }

    public void setBorderColorOff(int borderColorOff) {
        mBorderColorOff = borderColorOff;
    }

    public float getBorderThickness() {
        return mBorderThickness;
    }

    public void setBorderThickness(float borderThickness) {
        mBorderThickness = borderThickness;
    }

}
