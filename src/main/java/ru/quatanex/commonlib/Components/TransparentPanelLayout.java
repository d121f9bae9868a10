/*
 * Arranges children as equal-height rows stacked below a top gap, with a fixed number of rows
 * fitting the content area, and lets a vertical drag scroll them all together. onMeasure sizes the
 * rows and narrows every child so a horizontal offset still fits; onLayout places the rows and
 * applies per-row opacity and horizontal offset. Dragging moves all children by one shared
 * translationY, clamped so the first or last row can reach the middle row, and on release it snaps
 * to a whole number of rows. Opacity fades linearly from 1 at the vertical centre to edgeOpacity
 * at the content edges, and the horizontal offset follows a circle whose diameter is the content
 * height.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.quatanex.commonlib.R;

public class TransparentPanelLayout extends ViewGroup {

    /**
     * Height of each row, set in onMeasure as the content height divided by mVisibleRows.
     */
    private int mRowHeight;

    private int mVisibleRows = 5;
    private float mEdgeOpacity = 0.2f;
    /**
     * Child width as a fraction of the panel width, recomputed in onMeasure.
     */
    private float mKoeff = 0.8f;
    private boolean mIsCenterOnLeft = false;

    /**
     * Top and bottom gaps in pixels; when mUsePercentage is set, onMeasure recomputes them from
     * the percentages, read as values out of 100.
     */
    private int mTopSpace = 0;
    private int mBottomSpace = 0;
    private float mTopSpacePercentage = 0.0f;
    private float mBottomSpacePercentage = 0.0f;
    private boolean mUsePercentage = false;

    private float mDeltaX;
    /**
     * Shared vertical scroll offset applied as translationY to every child; it persists from one
     * drag to the next.
     */
    private float mDeltaY;
    private float mLastYPosition;
    private float mInterceptYPosition;
    private boolean mIsInScrolling = false;

    public TransparentPanelLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public TransparentPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TransparentPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TransparentPanelLayout, defStyle, 0);

        mEdgeOpacity = a.getFloat(R.styleable.TransparentPanelLayout_edgeOpacity, mEdgeOpacity);
        mIsCenterOnLeft = a.getBoolean(R.styleable.TransparentPanelLayout_isCenterOnLeft, mIsCenterOnLeft);
        mTopSpace = (int)a.getDimension(R.styleable.TransparentPanelLayout_topSpace, mTopSpace);
        mBottomSpace = (int)a.getDimension(R.styleable.TransparentPanelLayout_bottomSpace, mBottomSpace);
        mTopSpacePercentage = a.getFloat(R.styleable.TransparentPanelLayout_topSpacePercentage, mTopSpacePercentage);
        mBottomSpacePercentage = a.getFloat(R.styleable.TransparentPanelLayout_bottomSpacePercentage, mBottomSpacePercentage);
        mUsePercentage = a.getBoolean(R.styleable.TransparentPanelLayout_usePercentage, mUsePercentage);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so the panel fills the space it is offered.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);

        if(mUsePercentage) {
            // Height 1000 with topSpacePercentage 10 gives a 100 px top gap.
            mTopSpace = (int)(mTopSpacePercentage * heightSize / 100.0f);
            mBottomSpace = (int)(heightSize * mBottomSpacePercentage / 100.0f);
        }

        int h = heightSize - mTopSpace - mBottomSpace;

        // Integer division: 600 px of content and 5 visible rows give 120 px rows; remainder
        // pixels stay unused at the bottom.
        mRowHeight = h / mVisibleRows;

        // Leaves room for the circle's radius, half the content height: width 800 and content 600
        // give 1 - 300 / 800 = 0.625, so children are 500 px wide, the panel width minus the
        // radius.
        mKoeff = 1 - h / 2.0f / getMeasuredWidth();

        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(getMeasuredWidth() * mKoeff), MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY);

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows start at the top gap and stack without spacing from x = 0; scrolling works only
        // through translationY, so opacity and offset are recomputed from each child's current
        // position.
        for (int i = 0; i < getChildCount(); ++i) {
            final int leftPos = 0;
            final int rightPos =  getChildAt(i).getMeasuredWidth();
            final int topPos = mTopSpace + mRowHeight*i;
            final int bottomPos = mTopSpace + mRowHeight*(i+1);

            final View child = getChildAt(i);

            child.layout(leftPos, topPos, rightPos, bottomPos);
            updateOpacityForChild(child);
            updateTranslationX(child);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes down, move, up and cancel, so once this panel receives the down event the rest
        // of the gesture stays with it.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startScrolling(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                doScrolling(event);
                return true;

            case MotionEvent.ACTION_CANCEL:
                stopScrolling(event);
                return true;

            case MotionEvent.ACTION_UP:
                stopScrolling(event);
                return true;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    protected void startScrolling(MotionEvent event) {
        mIsInScrolling = true;
        mLastYPosition = event.getY();
    }

    protected void doScrolling(MotionEvent event) {
        if(!mIsInScrolling) return;

        // Adds the movement since the previous event rather than since the down point, so a new
        // drag continues from the offset left by the last one.
        mDeltaY += event.getY() - mLastYPosition;
        mLastYPosition = event.getY();

        // Clamps the offset: with 5 visible rows, 10 children and 100 px rows the range is -700 to
        // 200; at 200 the first child sits on the middle row, at -700 the last child does.
        if(mDeltaY > (mVisibleRows/2) * mRowHeight) {
            mDeltaY = (mVisibleRows/2) * mRowHeight;
        }
        if(mDeltaY < -(getChildCount() - (mVisibleRows/2) - 1) * mRowHeight) {
            mDeltaY = -(getChildCount() - (mVisibleRows/2) - 1) * mRowHeight;
        }

        for(int i = 0; i < getChildCount(); ++i) {
            View item = getChildAt(i);
            item.setTranslationY(mDeltaY);
            updateOpacityForChild(item);
            updateTranslationX(item);
        }
    }

    protected void stopScrolling(MotionEvent event) {
        mIsInScrolling = false;

        // Snap to the nearest row
        float remainder = mDeltaY % mRowHeight;
        if(Math.abs(remainder / mRowHeight) >= 0.5) {
            mDeltaY += ((mRowHeight - Math.abs(remainder))*(Math.abs(remainder)))/remainder;
        } else {
            mDeltaY -= remainder;

        }

        for(int i = 0; i < getChildCount(); ++i) {
            View item = getChildAt(i);
            item.setTranslationY(mDeltaY);
            updateOpacityForChild(item);
            updateTranslationX(item);
        }
    }

    protected void updateOpacityForChild(View view) {
        // Uses the child's vertical midpoint; getY includes translationY, so this follows
        // scrolling.
        float cell = view.getY() + mRowHeight / 2;

        float a = 1, b = 1;

        // Each half gets its own line: a is that edge's position relative to the centre, and b
        // makes the line give 1 at the centre and mEdgeOpacity at the edge. Height 1000, no gaps,
        // opacity 0.2: the top half uses b = 0.2, so a midpoint at 250 gets 0.6; the bottom half
        // has a = 2 and b = 1.8, so 750 gets 0.6 and 1000 gets 0.2.
        if(cell <= getCenterCircle()) {
            a = getTopCircle() / getCenterCircle();
        } else {
            a = getBottomCircle() / getCenterCircle();
        }
        b = (mEdgeOpacity - a) / (1 - a);

        float alpha = (1 - b) / getCenterCircle() * cell + b;
        view.setAlpha(alpha);
    }

    protected void updateTranslationX(View view) {
        float contentWidth = getWidth();
        float centerCircle = getCenterCircle();
        float contentHeight = getContentHeight();

        // Circle equation: (x - radius)^2 + (y - centerCircle)^2 = radius^2
        float cell = view.getY() + mRowHeight / 2;
        float radius = contentHeight / 2;
        // The root is the horizontal half-chord of the circle at this height; abs keeps it defined
        // for rows beyond the circle. Radius 300 and a midpoint 180 px from the centre give 240,
        // so newX = width - 240.
        float newX = contentWidth - (float)Math.sqrt(Math.abs(radius*radius - Math.pow(cell - centerCircle, 2)));

        // The offset is the root itself when centred on the left and radius minus the root
        // otherwise: 240 or 60 in the example, so the middle row gets radius or 0 and rows at the
        // edges get 0 or radius.
        if(mIsCenterOnLeft) {
            view.setTranslationX(contentWidth - newX);
        } else {
            view.setTranslationX(newX - contentWidth + radius);
        }
    }

    //region Private functions

    private float getCenterCircle() {
        // The int sum is halved with integer division, so an odd sum loses half a pixel before
        // conversion to float.
        return (mTopSpace + getHeight() - mBottomSpace) / 2;
    }

    private float getTopCircle() {
        return mTopSpace;
    }

    private float getBottomCircle() {
        return getHeight() - mBottomSpace;
    }

    private float getContentHeight() {
        return getHeight() - mTopSpace - mBottomSpace;
    }

    //endregion
}
