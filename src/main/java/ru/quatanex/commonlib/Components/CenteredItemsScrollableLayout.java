/*
 * Stacks its children as equal-height rows and lets the user drag them vertically as one block,
 * fading each row by its distance from the vertical middle. One shared offset, mDeltaY, is applied
 * as the same translationY to every child. Touch handling starts a drag with startScrolling, feeds
 * moves through doScrolling and ends with stopScrolling, which snaps the row under the middle into
 * the exact center. onLayout also ends with stopScrolling, so after each layout a row sits
 * centered whenever children exist.
 */
package ru.quatanex.commonlib.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.quatanex.commonlib.R;

public class CenteredItemsScrollableLayout extends ViewGroup {
    private int mRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
    private float mEdgeOpacity = 0.2f;
    private float mLastYPosition;
    private float mInterceptYPosition;

    /**
     * Offset shared by all rows, positive moving them down; it carries over between gestures, so
     * each drag continues from the last snapped position.
     */
    private float mDeltaY;
    private float mDeltaX;
    private boolean mIsInScrolling = false;

    public CenteredItemsScrollableLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public CenteredItemsScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CenteredItemsScrollableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CenteredItemsScrollableLayout, defStyle, 0);

        mEdgeOpacity = a.getFloat(R.styleable.CenteredItemsScrollableLayout_edgeOpacity, mEdgeOpacity);
        mRowHeight = (int)a.getDimension(R.styleable.CenteredItemsScrollableLayout_rowHeight, mRowHeight);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given spec sizes whatever their mode, then gives every child exactly the full
        // width and one row height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width,height);
        width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);

        height = MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // Rows sit at untranslated positions by index; scrolling only changes translationY, so
            // layout positions stay fixed.
            child.layout(0, i * mRowHeight, child.getMeasuredWidth(), (i + 1) * mRowHeight);
            updateOpacityForChild(child);
        }
        stopScrolling();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startScrolling(event);
                // Consuming DOWN is what lets the following MOVE and UP events reach this view.
                return true;

            case MotionEvent.ACTION_MOVE:
                doScrolling(event);
                return true;

            case MotionEvent.ACTION_UP:
                stopScrolling();
                return true;

            case MotionEvent.ACTION_CANCEL:
                stopScrolling();
                return true;

        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInterceptYPosition = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Takes over only after the finger moves more than 50 pixels from where it went
                // down, so shorter touches stay with the children; startScrolling then records the
                // current point so the first move adds no jump.
                boolean returnValue = Math.abs(mInterceptYPosition - event.getY()) > 50 ;
                if (returnValue)
                    startScrolling(event);
                return returnValue;
            default:
                return false;
        }
    }

    protected void startScrolling(MotionEvent event) {
        mIsInScrolling = true;
        mLastYPosition = event.getY();
    }

    protected void doScrolling(MotionEvent event) {
        if (!mIsInScrolling)
            return;

        mDeltaY += event.getY() - mLastYPosition;
        mLastYPosition = event.getY();

        // The clamps keep some row under the middle: max centers the first row, min centers the
        // last. Example: height 500, row 100 and five rows give max 200 and min 300 - 500 = -200.
        // When few rows make min exceed max, the later min clamp wins.
        int max = (getHeight() - mRowHeight) / 2;
        if (mDeltaY > max)
            mDeltaY = max;

        int min = (getHeight() + mRowHeight) / 2 - getChildCount() * mRowHeight;
        if (mDeltaY < min) {
            mDeltaY = min;
        }

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.setTranslationY(mDeltaY);
            updateOpacityForChild(child);
        }
    }

    protected void stopScrolling() {
        mIsInScrolling = false;
        // getChildAtCenter reads translated positions, so it picks the row drawn under the middle
        // right now.
        View centerChild = getChildAtCenter();
        if (centerChild == null)
            return;
        // Snap so that the central child sits exactly in the middle
        mDeltaY = getHeight()/2 - centerChild.getTop() - centerChild.getHeight()/2;
        // Example: height 500, row 100, a centered row with top 300 gets 250 - 300 - 50 = -100 and
        // is drawn at 200..300; every row is dimmed to the edge opacity and only the centered one
        // made opaque.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.setTranslationY(mDeltaY);
            child.setAlpha(mEdgeOpacity);
        }
        centerChild.setAlpha(1);
    }

    private View getChildAtCenter() {
        // Integer division before widening. When no row spans the middle the last child is
        // returned, and with no children getChildAt(-1) gives null.
        float yCenter = getHeight()/2;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getY() <= yCenter) {
                if (child.getY() + child.getHeight() >= yCenter) {
                    return child;
                }
            }
        }
        return getChildAt(getChildCount() - 1);
    }

    // Opacity falls linearly from 1 at the center to mEdgeOpacity at the top/bottom edge
    protected void updateOpacityForChild(View child) {
        // k is the chosen edge over the center, 0 above it and 2 below it, giving a line through 1
        // at the center and mEdgeOpacity at the edge. Example: height 400, edge opacity 0.2: a row
        // centered at 100 gets 0.2 + 0.8 * 100 / 200 = 0.6, one at 300 gets 1.8 - 0.8 * 300 / 200
        // = 0.6.
        float childCenterY = child.getY() + mRowHeight / 2;
        float containerEdgeY = childCenterY <= getCenterY() ? getTopY() : getBottomY();
        float k = containerEdgeY / getCenterY();
        float delta = (mEdgeOpacity - k) / (1 - k);
        child.setAlpha(delta + (1-delta)/getCenterY()*childCenterY);
    }

    private float getBottomY() {
        return getHeight();
    }

    private float getCenterY() {
        return getHeight()/2;
    }

    private float getTopY() {
        return 0;
    }
}
