/*
 * A custom horizontal slider view that draws an optional value bubble at each end, a track with a
 * coloured progress part, a round thumb, a title above the track and scale labels below it. All
 * geometry is computed again on every draw and touch from the view size, the padding and the
 * bubble sizes, through a chain of getters that starts at the bubbles and ends at the track, title
 * and label positions. Dragging near the thumb moves the progress, snaps it to the step and
 * reports it to the listener. A completed tap inside a visible bubble opens a CustomSelectorPopup
 * instead. Three touch flags, set on ACTION_DOWN, decide how the later events of the same gesture
 * are handled.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import ru.quatanex.commonlib.R;

public class SeekBar extends View {
    private static final String TAG = SeekBar.class.getSimpleName();
    /**
     * Half the side of the square hit box around the thumb centre that ignoreTouch uses, converted
     * from 20dp to pixels once at construction.
     */
    private final float TouchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

    /**
     * Gap between a bubble and the track; getSeekBarLineWidth subtracts it twice, once for each
     * side.
     */
    private final float MarginBubble = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    private final float TitleMarginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    private final float ScaleMarginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());


    /**
     * Both drawables are loaded in field initializers, so they exist before init tints them with
     * the progress colour.
     */
    private Drawable mBubble = getResources().getDrawable(R.drawable.seek_bar_bubble);
    private Drawable mBubbleRight = getResources().getDrawable(R.drawable.seek_bar_bubble_right);
    private float mThumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    private float mSeekBarLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    private int mProgressSeekBarLineColor = Color.BLUE;
    private int mDefaultColor = Color.BLACK;

    /**
     * Value model: mProgress lies between mMin and mMax after a touch and is snapped to mMin plus
     * a whole number of mStep; these defaults are replaced by XML attributes in init.
     */
    private float mProgress = 0.5f;
    private float mMax = 1.0f;
    private float mMin = 0;
    private float mStep = 0.25f;

    private Paint mSeekBarLinePaint;
    private Paint mProgressSeekBarLinePaint;
    private Paint mThumbPaint;

    private TextPaint mTitleTextPaint;
    private TextPaint mScaleTextPaint;
    private TextPaint mBubbleTextPaint;

    /**
     * Always replaced in init: the attribute value, or an empty string when the attribute is
     * absent.
     */
    public String mTitle = getResources().getString(R.string.sample_title);
    private float mTitleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, getResources().getDisplayMetrics());
    private String mTitleTextFont = null;
    /**
     * 0 = left, 1 = center, any other value = right; read by init for text alignment and by
     * getTitleX for the anchor point.
     */
    private int mTitleAlignment = 2;

    /**
     * Default labels at the quarter points of the default 0 to 1 range; getProgressXByValue places
     * each one by its value.
     */
    private Scale[] mScales = new Scale[]{new Scale(0, "0"), new Scale(0.25d, "0.25"), new Scale(0.5d, "0.5"), new Scale(0.75d, "0.75"), new Scale(1d, "1")};
    private float mScaleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
    private String mScaleTextFont = null;

    private float mBubbleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, getResources().getDisplayMetrics());
    private String mBubbleTextFont = null;
    /**
     * Factor applied to each bubble drawable's minimum size to get the on-screen bubble size.
     */
    private float mBubbleScale = 0.7f;
    private boolean mBubbleRightVisible = false;
    private boolean mBubbleLeftVisible = true;

    private int mTitleTextColor = Color.BLACK;
    private int mBubbleTextColor = Color.BLACK;
    private int mScaleTextColor = Color.BLACK;

    /**
     * When set, supplies the text shown in the bubbles in place of the plain snapped number.
     */
    private OnGetBubbleTextListener mOnGetBubbleTextListener = null;

    public interface ProgressChangedListener{
        void progressChanged(float value);
    }
    /**
     * Receives the new progress after each touch update and after each setProgress call.
     */
    public ProgressChangedListener progressChanged;

    /**
     * Gesture state: ACTION_DOWN sets at most one of these flags, MOVE, UP and CANCEL read it, and
     * UP and CANCEL clear it again.
     */
    private boolean isTouchInLeftBubble = false;
    private boolean isTouchInRightBubble = false;
    private boolean isTouchOnProgress = false;

    public SeekBar(Context context) {
        super(context);
        init(null, 0);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the XML attributes into the fields, keeping the field initializers as defaults, then
     * builds the paints from the final values, so the paints reflect only what is set here.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Passing 0 as the default style resource means only the attributes, the theme and
        // defStyle supply values.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SeekBar, defStyle, 0);

        mSeekBarLineHeight = a.getDimension(R.styleable.SeekBar_seekBarHeight, mSeekBarLineHeight);
        mProgressSeekBarLineColor = a.getColor(R.styleable.SeekBar_progressColor, mProgressSeekBarLineColor);
        mDefaultColor = a.getColor(R.styleable.SeekBar_defaultColor, mDefaultColor);
        mBubbleRightVisible = a.getBoolean(R.styleable.SeekBar_isRightBubbleVisible, mBubbleRightVisible);
        mBubbleLeftVisible = a.getBoolean(R.styleable.SeekBar_isLeftBubbleVisible, mBubbleLeftVisible);

        mThumbRadius = a.getDimension(R.styleable.SeekBar_thumbRadius, mThumbRadius);

        mMax = a.getFloat(R.styleable.SeekBar_maxValue, mMax);
        mMin = a.getFloat(R.styleable.SeekBar_minValue, mMin);
        mStep = a.getFloat(R.styleable.SeekBar_step, mStep);
        // Taken as written in XML; it is not clamped or snapped until a touch goes through
        // updatePositionOnTouch.
        mProgress = a.getFloat(R.styleable.SeekBar_value, mProgress);

        // TypedArray.getString returns null when the attribute is missing, which is why the next
        // check is needed.
        mTitle = a.getString(R.styleable.SeekBar_title);
        mTitleTextSize = a.getDimension(R.styleable.SeekBar_titleSize, mTitleTextSize);
        mTitleTextFont = a.getString(R.styleable.SeekBar_titleFont);
        mTitleTextColor = a.getColor(R.styleable.SeekBar_titleColor, mTitleTextColor);
        mTitleAlignment = a.getInt(R.styleable.SeekBar_titleAlignment, mTitleAlignment);

        mScaleTextSize = a.getDimension(R.styleable.SeekBar_scaleTextSize, mScaleTextSize);
        mScaleTextFont = a.getString(R.styleable.SeekBar_scaleFont);
        mScaleTextColor = a.getColor(R.styleable.SeekBar_scaleTextColor, mScaleTextColor);

        mBubbleTextSize = a.getDimension(R.styleable.SeekBar_bubbleTextSize, mBubbleTextSize);
        mBubbleTextFont = a.getString(R.styleable.SeekBar_bubbleFont);
        mBubbleTextColor = a.getColor(R.styleable.SeekBar_bubbleTextColor, mBubbleTextColor);

        mBubbleScale = a.getFloat(R.styleable.SeekBar_bubbleScale, mBubbleScale);


        if(mTitle == null) mTitle = "";
        // The title is uppercased only here; setTitle stores its argument unchanged.
        mTitle = mTitle.toUpperCase();

        // All attribute reads must come before recycle, since the TypedArray must not be used
        // after it.
        a.recycle();

        mSeekBarLinePaint = new Paint();
        mSeekBarLinePaint.setColor(mDefaultColor);
        mSeekBarLinePaint.setAntiAlias(true);
        mSeekBarLinePaint.setFilterBitmap(true);
        mSeekBarLinePaint.setStyle(Paint.Style.STROKE);
        mSeekBarLinePaint.setStrokeWidth(mSeekBarLineHeight);

        mProgressSeekBarLinePaint = new Paint();
        mProgressSeekBarLinePaint.setColor(mProgressSeekBarLineColor);
        mProgressSeekBarLinePaint.setAntiAlias(true);
        mProgressSeekBarLinePaint.setFilterBitmap(true);
        mProgressSeekBarLinePaint.setStyle(Paint.Style.STROKE);
        mProgressSeekBarLinePaint.setStrokeWidth(mSeekBarLineHeight);

        mThumbPaint = new Paint();
        mThumbPaint.setColor(mProgressSeekBarLineColor);
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setFilterBitmap(true);
        mThumbPaint.setStyle(Paint.Style.FILL);

        // SRC_IN keeps the drawables' shape and replaces their colour with the progress colour.
        mBubble.setColorFilter(mProgressSeekBarLineColor, PorterDuff.Mode.SRC_IN);
        mBubbleRight.setColorFilter(mProgressSeekBarLineColor, PorterDuff.Mode.SRC_IN);

        mTitleTextPaint = new TextPaint();
        mTitleTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTitleTextPaint.setFilterBitmap(true);
        // Maps the alignment code to Paint.Align so the text hangs correctly from the x chosen in
        // getTitleX.
        mTitleTextPaint.setTextAlign(mTitleAlignment == 0? Paint.Align.LEFT: mTitleAlignment == 1? Paint.Align.CENTER: Paint.Align.RIGHT);
        mTitleTextPaint.setTextSize(mTitleTextSize);
        mTitleTextPaint.setColor(mTitleTextColor);

        // Fonts are asset file paths; they are skipped in the layout editor, where only the
        // default typeface is used.
        if(mTitleTextFont != null && !isInEditMode()) {
            Typeface plain = Typeface.createFromAsset(getResources().getAssets(), mTitleTextFont);
            mTitleTextPaint.setTypeface(plain);
        }

        mScaleTextPaint = new TextPaint();
        mScaleTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mScaleTextPaint.setFilterBitmap(true);
        mScaleTextPaint.setTextAlign(Paint.Align.CENTER);
        mScaleTextPaint.setTextSize(mScaleTextSize);
        mScaleTextPaint.setColor(mScaleTextColor);

        if(mScaleTextFont != null && !isInEditMode()) {
            Typeface plain = Typeface.createFromAsset(getResources().getAssets(), mScaleTextFont);
            mScaleTextPaint.setTypeface(plain);
        }

        mBubbleTextPaint = new TextPaint();
        mBubbleTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBubbleTextPaint.setFilterBitmap(true);
        mBubbleTextPaint.setTextAlign(Paint.Align.CENTER);
        mBubbleTextPaint.setTextSize(mBubbleTextSize);
        mBubbleTextPaint.setColor(mBubbleTextColor);

        if(mBubbleTextFont != null && !isInEditMode()) {
            Typeface plain = Typeface.createFromAsset(getResources().getAssets(), mBubbleTextFont);
            mBubbleTextPaint.setTypeface(plain);
        }
    }

    /**
     * Takes the sizes from the measure specs whatever their mode, so wrap_content yields the full
     * size the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bubble bounds are set on each draw because they depend on the current view size and
        // padding.
        if(mBubbleLeftVisible) {
            mBubble.setBounds(getBubbleLeftStartX(), getBubbleLeftStartY()
                    , getBubbleLeftStartX() + getBubbleLeftWidth(), getBubbleLeftStartY() + getBubbleLeftHeight());
            mBubble.draw(canvas);
            canvas.drawText(getBubbleText(), getBubbleLeftTextX(), getBubbleLeftTextY(), mBubbleTextPaint);
        }

        if(mBubbleRightVisible) {
            mBubbleRight.setBounds(getBubbleRightStartX(), getBubbleRightStartY()
                    , getBubbleRightStartX() + getBubbleRightWidth(), getBubbleRightStartY() + getBubbleRightHeight());
            mBubbleRight.draw(canvas);
            canvas.drawText(getBubbleText(), getBubbleRightTextX(), getBubbleRightTextY(), mBubbleTextPaint);
        }

        // The track ends are derived from the bubble positions, so they shift when a bubble is
        // shown or hidden.
        float seekBarLineStartX = getSeekBarLineStartX();
        float seekBarLineStopX = getSeekBarLineStopX();

        float seekBarProgressLineX = getProgressSeekBarLineX();
        float seekBarLineY = getSeekBarLineY();

        // The full track is drawn first and the progress part over it, from the start to the thumb
        // x.
        canvas.drawLine(seekBarLineStartX, seekBarLineY, seekBarLineStopX, seekBarLineY, mSeekBarLinePaint);
        canvas.drawLine(seekBarLineStartX, seekBarLineY, seekBarProgressLineX, seekBarLineY, mProgressSeekBarLinePaint);

        // The thumb is drawn after both lines so it sits on top of them.
        canvas.drawCircle(seekBarProgressLineX, seekBarLineY, mThumbRadius, mThumbPaint);

        canvas.drawText(mTitle, getTitleX(), getTitleY(), mTitleTextPaint);

        // A null scale array just draws no labels.
        if(mScales != null)
        for (Scale scale : mScales) {
            // Labels at exactly mMin or mMax are aligned left or right so they stay inside the
            // track ends; all others are centred on their point.
            mScaleTextPaint.setTextAlign(scale.value == mMin? Paint.Align.LEFT: scale.value == mMax? Paint.Align.RIGHT: Paint.Align.CENTER);
            // Only the first line break splits the label; the second part goes one text size
            // lower, and any further breaks remain in it.
            if(scale.title.contains("\n")){
                String[] titles = scale.title.split("\n", 2);
                canvas.drawText(titles[0], getProgressXByValue(scale.value), getScaleTextY(), mScaleTextPaint);
                canvas.drawText(titles[1], getProgressXByValue(scale.value), getScaleTextY()+mScaleTextSize, mScaleTextPaint);
            }else
                canvas.drawText(scale.title, getProgressXByValue(scale.value), getScaleTextY(), mScaleTextPaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no events, so they go on to the parent.
        if(!isEnabled()){
            return false;
        }

        // Logs the masked action code of every event.
        Log.d(TAG, String.valueOf(event.getActionMasked()));

        switch (event.getActionMasked()) {

            // A drag that began in a bubble is consumed without moving anything; a drag that began
            // on the thumb moves the progress.
            case MotionEvent.ACTION_MOVE:
                if (isTouchInLeftBubble || isTouchInRightBubble) {
                    return true;
                }else if (isTouchOnProgress) {
                    // Stops parents such as scroll containers from taking over the gesture while
                    // the thumb is being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);

                    updatePositionOnTouch(event, false);

                    return true;
                }

                break;
            // Bubbles are tested before the thumb area, so a touch that overlaps both counts as a
            // bubble touch.
            case MotionEvent.ACTION_DOWN:
                if (isMotionEventInLeftBubble(event)) {
                    isTouchInLeftBubble = true;
                    return true;
                }else if (isMotionEventInRightBubble(event)) {
                    isTouchInRightBubble = true;
                    return true;
                }else if(ignoreTouch(event.getX(), event.getY())){
                    return false;
                }else{
                    isTouchOnProgress = true;
                    setPressed(true);

                    updatePositionOnTouch(event, false);

                    return true;
                }
            // The popup opens only if the finger is lifted inside the same bubble it went down in;
            // otherwise the flag is just cleared.
            case MotionEvent.ACTION_UP:
                if (isTouchInLeftBubble) {
                    if (isMotionEventInLeftBubble(event)) {
                        CustomSelectorPopup selectorPopup = new CustomSelectorPopup(getContext(), this, true);

                        selectorPopup.show(this, getBubbleLeftWidth(), getBubbleLeftHeight(), mProgressSeekBarLineColor, mBubbleTextSize, mBubbleTextColor, mBubbleTextFont, 0);
                    }
                    isTouchInLeftBubble = false;
                    return true;
                }else if (isTouchInRightBubble) {
                    if (isMotionEventInRightBubble(event)) {
                        CustomSelectorPopup selectorPopup = new CustomSelectorPopup(getContext(), this, false);

                        // The right popup also gets the right bubble's left x, while the left one
                        // gets 0.
                        selectorPopup.show(this, getBubbleRightWidth(), getBubbleRightHeight(), mProgressSeekBarLineColor, mBubbleTextSize, mBubbleTextColor, mBubbleTextFont, getBubbleRightStartX());
                    }
                    isTouchInRightBubble = false;
                    return true;
                }else if (isTouchOnProgress) {
                    isTouchOnProgress = false;

                    // The release position is applied once more, so a final movement between the
                    // last MOVE and UP is not lost.
                    updatePositionOnTouch(event, false);

                    setPressed(false);
                    return true;
                }
                break;

            // For a cancelled thumb drag the event position is still applied before the flag and
            // pressed state are reset.
            case MotionEvent.ACTION_CANCEL:
                if (isTouchInLeftBubble || isTouchInRightBubble) {
                    isTouchInLeftBubble = false;
                    isTouchInRightBubble = false;
                    return true;
                }else if (isTouchOnProgress) {
                    isTouchOnProgress = false;

                    updatePositionOnTouch(event, false);

                    setPressed(false);
                    return true;
                }
                break;

            // Outside events are consumed only while a thumb drag is active.
            case MotionEvent.ACTION_OUTSIDE:
                return isTouchOnProgress;

            default:
                return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Inclusive rectangle test against the bubble bounds; a hidden bubble has zero size and only
     * its single corner point can match.
     */
    private boolean isMotionEventInLeftBubble(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        return x>=getBubbleLeftStartX() && x<=getBubbleLeftStartX() + getBubbleLeftWidth()
                && y>=getBubbleLeftStartY() && y<=getBubbleLeftStartY() + getBubbleLeftHeight();
    }

    private boolean isMotionEventInRightBubble(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        return x>=getBubbleRightStartX() && x<=getBubbleRightStartX() + getBubbleRightWidth()
                && y>=getBubbleRightStartY() && y<=getBubbleRightStartY() + getBubbleRightHeight();
    }

    /**
     * Maps the touch x to a value, clamps it, snaps it, redraws and notifies. For example, with a
     * track from x 70 to 390 (width 320), range 0 to 1 and a touch at x 230, the fraction is
     * 160/320 = 0.5 and the progress is 0.5.
     */
    private void updatePositionOnTouch(MotionEvent event, boolean isManual) {
        float xTouch = event.getX();

        float progressFraction = (xTouch - getSeekBarLineStartX()) / (getSeekBarLineWidth());
        mProgress = progressFraction * (mMax - mMin);
        mProgress += mMin;

        // Clamping happens before snapping, so a touch beyond either end gives exactly mMin or
        // mMax before rounding to a step.
        if(mProgress < mMin) mProgress = mMin;
        if(mProgress > mMax) mProgress = mMax;

        mProgress = getProgressScaled();

        invalidate();

        // The listener is told of every touch update, even when the snapped value did not change.
        if(progressChanged != null) progressChanged.progressChanged(mProgress);
    }

    /**
     * True when the touch is more than TouchRadius from the thumb centre on either axis, so the
     * accepted area is a square and not a circle.
     */
    private boolean ignoreTouch(float xPos, float yPos) {
        float x = getProgressSeekBarLineX();
        float y = getSeekBarLineY();

        return Math.abs(x-xPos) > TouchRadius || Math.abs(y-yPos) > TouchRadius;
    }

    /**
     * Rounds half up to the nearest step from mMin. With min 0, step 0.25 and progress 0.6:
     * 0.6/0.25 gives 2, the remainder 0.1 is 0.4 of a step, so the result is 0.5; progress 0.65
     * leaves 0.6 of a step and rounds up to 0.75. With a step of 0 the step count is multiplied by
     * 0, so the result is mMin.
     */
    protected float getProgressScaled(){
        return mMin+((int)((mProgress-mMin)/mStep) + ((mProgress-mMin)%mStep/mStep>=0.5?1:0))*mStep;
    }

    /**
     * Linear map of a value from mMin to mMax onto the track x range; mMin gives the track start
     * and mMax the track stop.
     */
    protected float getProgressXByValue(double value){
        return (float) (getSeekBarLineStartX() + (value-mMin)/(mMax-mMin)*getSeekBarLineWidth());
    }

    /**
     * The space between the bubbles less both margins. For example, with width 400, no padding, a
     * 60px left bubble, a hidden right bubble and a 10px margin: 400 - 0 - 60 - 20 = 320.
     */
    protected float getSeekBarLineWidth(){
        return getBubbleRightStartX() - getBubbleLeftStartX() - getBubbleLeftWidth() - MarginBubble * 2;
    }

    /**
     * Starts one margin after the left bubble, or one margin after the left padding when that
     * bubble is hidden.
     */
    protected float getSeekBarLineStartX() {
        return getBubbleLeftStartX() + getBubbleLeftWidth() + MarginBubble;
    }

    protected float getSeekBarLineStopX() {
        return getSeekBarLineStartX() + getSeekBarLineWidth();
    }

    /**
     * Vertical centre of the padded area moved up by half the line height. For example, with
     * height 100, top padding 10, bottom padding 0 and a 3px line: (100 + 10 - 0 - 3) / 2 = 53.5.
     */
    protected float getSeekBarLineY(){
        return (getHeight() + getPaddingTop() - getPaddingBottom() - mSeekBarLineHeight) / 2;
    }

    protected float getProgressSeekBarLineX() {
        return getProgressXByValue(mProgress);
    }

    protected int getBubbleLeftStartX(){
        return getPaddingLeft();
    }

    protected int getBubbleLeftStartY(){
        // Centres the bubble vertically in the padded area; integer division drops any half pixel.
        return (getHeight() + getPaddingTop() - getPaddingBottom() - getBubbleLeftHeight()) / 2;
    }

    /**
     * Sits against the right padding; with the right bubble hidden its width is 0, so this is the
     * right padding edge.
     */
    protected int getBubbleRightStartX(){
        return getWidth() - getPaddingRight() - getBubbleRightWidth();
    }

    protected int getBubbleRightStartY(){
        return (getHeight() + getPaddingTop() - getPaddingBottom() - getBubbleRightHeight()) / 2;
    }

    /**
     * A hidden bubble takes no width, which lets the track extend over its space.
     */
    protected int getBubbleLeftWidth(){
        return mBubbleLeftVisible? (int)(mBubble.getMinimumWidth() * mBubbleScale):0;
    }

    protected int getBubbleLeftHeight(){
        return mBubbleLeftVisible? (int)(mBubble.getMinimumHeight() * mBubbleScale):0;
    }

    protected int getBubbleRightWidth(){
        return mBubbleRightVisible? (int)(mBubble.getMinimumWidth() * mBubbleScale):0;
    }

    protected int getBubbleRightHeight(){
        return mBubbleRightVisible? (int)(mBubble.getMinimumHeight() * mBubbleScale):0;
    }

    /**
     * Horizontal centre of the bubble shifted left by 2dp, half of the 4dp taken from the width
     * before halving.
     */
    protected int getBubbleLeftTextX(){
        return getBubbleLeftStartX() + (getBubbleLeftWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())) / 2;
    }

    /**
     * Subtracting half of descent plus ascent (ascent is negative) puts the baseline where the
     * text's glyph box is centred on the bubble's middle.
     */
    protected float getBubbleLeftTextY(){
        return getBubbleLeftStartY() + getBubbleLeftHeight() / 2 - (mBubbleTextPaint.descent() + mBubbleTextPaint.ascent()) / 2;
    }

    /**
     * The right bubble's text is centred exactly, with no offset.
     */
    protected int getBubbleRightTextX(){
        return getBubbleRightStartX() + getBubbleRightWidth() / 2;
    }

    protected float getBubbleRightTextY(){
        return getBubbleRightStartY() + getBubbleRightHeight() / 2 - (mBubbleTextPaint.descent() + mBubbleTextPaint.ascent()) / 2;
    }

    protected float getTitleX() {
        // 0 = left, 1 = center, anything else = right
        switch (mTitleAlignment){
            case 0:
                return getSeekBarLineStartX();

            case 1:
                return (getSeekBarLineStartX() + getSeekBarLineStopX()) / 2;

            default:
                return getSeekBarLineStopX();
        }
    }

    /**
     * Baseline of the title, placed a fixed margin above the top of the thumb.
     */
    protected float getTitleY() {
        return getSeekBarLineY()  - mThumbRadius - TitleMarginBottom;
    }

    /**
     * Starts a margin below the thumb; subtracting descent and ascent lowers the baseline so the
     * glyphs hang below that line and do not sit on it.
     */
    protected float getScaleTextY() {
        return getSeekBarLineY()  + mThumbRadius + ScaleMarginBottom - mScaleTextPaint.descent() - mScaleTextPaint.ascent();
    }

    /**
     * Both bubbles show the snapped progress, either as String.valueOf of the float or as text
     * from the listener.
     */
    protected String getBubbleText(){
        return mOnGetBubbleTextListener == null? String.valueOf(getProgressScaled()):mOnGetBubbleTextListener.OnGetBubbleTextListener(getProgressScaled());
    }

    /**
     * One label on the scale: its value sets the x position through getProgressXByValue, and its
     * title may hold one line break for two lines.
     */
    public static class Scale{
        public double value;
        public String title;

        public Scale(double value, String title) {
            this.value = value;
            this.title = title;
        }
    }

    public float getMax() {
        return mMax;
    }

    /**
     * The bounds setters only store the value and redraw; the current progress is left as it is.
     */
    public void setMax(float max) {
        mMax = max;
        invalidate();
    }

    public float getMin() {
        return mMin;
    }

    public void setMin(float min) {
        mMin = min;
        invalidate();
    }

    public float getStep() {
        return mStep;
    }

    public void setStep(float step) {
        mStep = step;
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * Stores the value as given, notifies the listener and redraws; it does not call
     * getProgressScaled, although the bubble text still shows the snapped value.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        if(progressChanged != null) progressChanged.progressChanged(mProgress);
        invalidate();
    }


    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    public Scale[] getScales() {
        return mScales;
    }

    /**
     * A null array is accepted and makes onDraw skip the labels.
     */
    public void setScales(Scale[] scales) {
        mScales = scales;
        invalidate();
    }

    public interface OnGetBubbleTextListener {
        /**
         * Called on every draw with the snapped progress; the string it returns is drawn in each
         * visible bubble.
         */
        String OnGetBubbleTextListener(float progress);
    }

    public void setOnGetBubbleTextListener(OnGetBubbleTextListener listener) {
        mOnGetBubbleTextListener = listener;
    }

    public OnGetBubbleTextListener getOnGetBubbleTextListener(){
        return mOnGetBubbleTextListener;
    }
}
