/*
 * A ListView with a header row that the user pulls down to start a refresh. The header's top
 * padding is its position: minus its own height hides it, its original padding shows it fully, and
 * drag moves set values in between. A four-state machine (waiting, pull, release, refreshing),
 * guarded by a transition table, drives the header text, the spinning icon, padding animations and
 * the refresh callback. The caller ends a refresh with onRefreshComplete. The list is its own
 * scroll listener so it can track flings, and it forwards the events to a listener set by the
 * caller.
 */
package ru.quatanex.commonlib.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.quatanex.commonlib.R;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    public static final int WAIT_FOR_ENABLED = 0;
    public static final int PULL_TO_REFRESH = 1;
    public static final int RELEASE_TO_REFRESH = 2;
    public static final int REFRESHING = 3;
    private OnRefreshListener mOnRefreshListener;
    private LinearLayout mRefreshView;
    private TextView mRefreshViewText;
    private ImageView mRefreshViewImage;
    /**
     * Measured header height; a top padding of minus this value hides the header.
     */
    private int mRefreshViewHeight;
    /**
     * The layout's own top padding, which is the fully shown position.
     */
    private int mRefreshOriginalTopPadding;
    private Animation mRefreshAnimation;
    /**
     * Kept so that moving to WAIT_FOR_ENABLED can cancel a running show animation.
     */
    private ValueAnimator mRefreshingAnimator;
    private OnScrollListener mOnScrollListener;
    private int mCurrentScrollState;
    private int mLastMotionY;
    /**
     * Header padding when the touch began, or the resting padding set by onRefreshComplete(false).
     * A positive value changes where a drag starts, raises the release threshold, and makes the
     * hide animation stop at that padding.
     */
    private int startPadding;

    private String pullToRefreshMessage = null;
    private String releaseToRefreshMessage = null;
    private String refreshingMessage = null;

    /**
     * Loads the string resource on first use. Setting null makes the next call load the default
     * again.
     */
    public String getPullToRefreshMessage() {
        if (this.pullToRefreshMessage == null) {
            this.pullToRefreshMessage = this.getResources().getString(R.string.pullToRefresh_Pull);
        }

        return this.pullToRefreshMessage;
    }
    public void setPullToRefreshMessage(String pullToRefreshMessage) {
        this.pullToRefreshMessage = pullToRefreshMessage;
    }

    public String getReleaseToRefreshMessage() {
        if (this.releaseToRefreshMessage == null) {
            this.releaseToRefreshMessage = this.getResources().getString(R.string.pullToRefresh_Release);
        }

        return this.releaseToRefreshMessage;
    }
    public void setReleaseToRefreshMessage(String releaseToRefreshMessage) {
        this.releaseToRefreshMessage = releaseToRefreshMessage;
    }

    public String getRefreshingMessage() {
        if (this.refreshingMessage == null) {
            this.refreshingMessage = this.getResources().getString(R.string.pullToRefresh_Refreshing);
        }

        return this.refreshingMessage;
    }
    public void setRefreshingMessage(String refreshingMessage) {
        this.refreshingMessage = refreshingMessage;
    }

    public PullToRefreshListView(Context context) {
        super(context);
        startPadding = 0;
        _refreshState = WAIT_FOR_ENABLED;
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startPadding = 0;
        _refreshState = WAIT_FOR_ENABLED;
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startPadding = 0;
        _refreshState = WAIT_FOR_ENABLED;
        init(context);
    }

    private int _refreshState;

    public int getRefreshState() {
        return _refreshState;
    }

    /**
     * Touch paths pass fromListener as true; only that path fires onRefresh.
     */
    private void setRefreshStateFromTouch(int value) {
        setRefreshState(value,true,true);
    }

    private void setRefreshStateFromTouch(int value, boolean animate) {
        setRefreshState(value,animate,true);
    }

    public void setRefreshState(int value) {
        setRefreshState(value, true);
    }

    public void setRefreshState(int value, boolean animate) {
        setRefreshState(value,animate,false);
    }

    /**
     * Same-state calls and transitions marked 0 return with nothing changed. From
     * RELEASE_TO_REFRESH, WAIT_FOR_ENABLED can't be reached directly, and REFRESHING can only go
     * to WAIT_FOR_ENABLED.
     */
    public void setRefreshState(int value, boolean animate, boolean fromListener) {
        // Allowed transitions: [current state][new state]
        if (new byte[][]{
            {0,1,0,1},
            {1,0,1,1},
            {0,1,0,1},
            {1,0,0,0}}[_refreshState][value] == 0)
        {
            return;
        }

        _refreshState = value;
        Log.d("PullToRefreshListView", String.format("STATE: %d", value));
        switch (value)
        {
            case WAIT_FOR_ENABLED:
                // Stops the spin and any show animation still running before the header is moved
                // back.
                mRefreshViewImage.clearAnimation();
                if (mRefreshingAnimator != null)
                    mRefreshingAnimator.cancel();
                if (animate)
                {
                    // The target is startPadding when it is positive, so the header stays shown;
                    // otherwise the header is hidden. The duration scales 300 ms by the distance
                    // from the hidden position. With a height of 100, original padding 0 and
                    // current padding 50, it is 300 * 150 / 100 = 450 ms.
                    ValueAnimator animation = ValueAnimator.ofInt(mRefreshView.getPaddingTop(),startPadding > 0 ? startPadding : -mRefreshViewHeight);
                    animation.setDuration(300 * Math.abs(mRefreshView.getPaddingTop() + mRefreshViewHeight) / Math.abs(mRefreshOriginalTopPadding + mRefreshViewHeight));
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mRefreshView.setPadding(mRefreshView.getPaddingLeft(), (int) animation.getAnimatedValue(), mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
                        }
                    });
                    animation.start();
                }
                else
                    mRefreshView.setPadding(mRefreshView.getPaddingLeft(), -mRefreshViewHeight, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
                break;
            case PULL_TO_REFRESH:
                mRefreshViewText.setText(getPullToRefreshMessage());
                break;
            case RELEASE_TO_REFRESH:
                mRefreshViewText.setText(getReleaseToRefreshMessage());
                break;
            case REFRESHING: {
                mRefreshViewText.setText(getRefreshingMessage());
                mRefreshViewImage.clearAnimation();
                // Attaches the repeating rotation to the icon for as long as the refresh runs.
                mRefreshViewImage.setAnimation(mRefreshAnimation);
                // Only touch-driven refreshes call back, so StartRefresh shows the refreshing
                // header without firing onRefresh.
                if (mOnRefreshListener != null && fromListener)
                    mOnRefreshListener.onRefresh();
                if (animate) {
                    ValueAnimator animation = ValueAnimator.ofInt(mRefreshView.getPaddingTop(),mRefreshOriginalTopPadding);
                    // 5 ms per pixel moved: a 60 px move takes 300 ms.
                    animation.setDuration(Math.abs(mRefreshView.getPaddingTop() - mRefreshOriginalTopPadding) * 5);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mRefreshView.setPadding(mRefreshView.getPaddingLeft(), (int) animation.getAnimatedValue(), mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
                        }
                    });
                    animation.start();
                    mRefreshingAnimator = animation;
                } else {
                    mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
                }
                break;
            }
        }
    }

    private void init(Context context) {
        // One full turn per second about the icon's centre, repeated forever at a constant speed.
        mRefreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRefreshAnimation.setInterpolator(new LinearInterpolator());
        mRefreshAnimation.setDuration(1000);
        mRefreshAnimation.setRepeatMode(Animation.RESTART);
        mRefreshAnimation.setRepeatCount(Animation.INFINITE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against this list for its layout params but not attached, then added as a
        // header that can't be selected.
        mRefreshView = (LinearLayout) inflater.inflate(R.layout.header_pull_to_refresh, this, false);
        mRefreshViewText = mRefreshView.findViewById(R.id.hPullToRefresh_Message);
        mRefreshViewImage = mRefreshView.findViewById(R.id.hPullToRefresh_Progress);
        mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
        addHeaderView(mRefreshView, null, false);
        // The list's own scroll listener is always this class. The public setter only stores the
        // caller's listener, and scroll-state changes and scrolls are forwarded to it.
        super.setOnScrollListener(this);
        // Measured up front, because the hide position needs the header's height before the first
        // layout.
        measureView(mRefreshView);
        mRefreshViewHeight = mRefreshView.getMeasuredHeight();
        // Moves WAIT_FOR_ENABLED to PULL_TO_REFRESH, which only sets the pull message; the header
        // keeps its original padding.
        setRefreshState(PULL_TO_REFRESH);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int y = (int) ev.getY();
        // Arms a pull for any action when the list is at its top, idle and not flinging, and
        // resets the drag baseline to this touch.
        if (getFirstVisiblePosition() == 0 && getRefreshState() == WAIT_FOR_ENABLED && mCurrentScrollState != SCROLL_STATE_FLING) {
            setRefreshStateFromTouch(PULL_TO_REFRESH);
            mLastMotionY = y;
        }
        int topPadding;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                // Records where the header was when the touch began.
                startPadding = mRefreshView.getPaddingTop();
                break;
            case MotionEvent.ACTION_MOVE:
                if (getRefreshState() == PULL_TO_REFRESH || getRefreshState() == RELEASE_TO_REFRESH) {
                    int delta = y - mLastMotionY;
                    // Upward drags skip the pull handling and go to the ListView.
                    if (delta < 0)
                        break;
                    int from = startPadding > 0 ? mRefreshViewHeight : 0;
                    // Padding grows with the square root of the drag, so pulling gets stiffer.
                    // With a height of 100 and a hidden start, a 200 px drag gives 0 + 100 *
                    // sqrt(1) - 100 = 0, which shows the header fully.
                    topPadding = from + (int)(mRefreshViewHeight * Math.sqrt(0.5*delta/mRefreshViewHeight)) - mRefreshViewHeight;
                    if (topPadding < -mRefreshViewHeight)
                        topPadding = -mRefreshViewHeight;
                    // The release state begins once the padding passes 5, or 55 when the header
                    // began shown. For example, 20 from a hidden start counts as a release.
                    setRefreshStateFromTouch(topPadding > (Math.max(startPadding, 0) > 0 ? 50 : 0) + 5 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);

                    mRefreshView.setPadding(mRefreshView.getPaddingLeft(), topPadding, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
                    mRefreshViewImage.setRotation(topPadding * 2);
                    invalidateViews();
                    // Consuming the move keeps the list from scrolling while the header is pulled.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A pull taken away by a parent slides back without refreshing: it falls through to
                // ACTION_UP as a short pull.
                if (getRefreshState() == RELEASE_TO_REFRESH)
                    setRefreshStateFromTouch(PULL_TO_REFRESH);
            case MotionEvent.ACTION_UP:
                // A short pull slides back; a pull past the threshold starts the refresh with
                // startPadding cleared.
                if (getRefreshState() == PULL_TO_REFRESH)
                    setRefreshStateFromTouch(WAIT_FOR_ENABLED);
                if (getRefreshState() == RELEASE_TO_REFRESH) {
                    startPadding = 0;
                    setRefreshStateFromTouch(REFRESHING);
                }
                break;
        }

        // Every other event, including the end of a pull, still reaches the ListView.
        return super.onTouchEvent(ev);
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Positive heights are measured exactly and others are unbounded, so the header reports
        // its natural height before it is attached.
        int childWidthSpec = getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0)
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        else
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Kept for the fling check in onTouchEvent before it is forwarded.
        mCurrentScrollState = scrollState;
        if (mOnScrollListener != null)
            mOnScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null)
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Uses the public path: onRefresh is not called, and it has effect only from WAIT_FOR_ENABLED
     * or PULL_TO_REFRESH.
     */
    public void StartRefresh() {
        setRefreshState(REFRESHING);
    }

    public void onRefreshComplete() {
        onRefreshComplete(true);
    }

    /**
     * With hide false, startPadding becomes the original padding and the pull message is shown
     * again, so the header stays in place. If that padding is 0 or less, the header still hides.
     * The call does nothing unless the current state is PULL_TO_REFRESH or REFRESHING.
     */
    public void onRefreshComplete(boolean hide) {
        if (hide)
            startPadding = 0;
        else {
            startPadding = mRefreshOriginalTopPadding;
            mRefreshViewText.setText(getPullToRefreshMessage());
            mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
        }
        setRefreshState(WAIT_FOR_ENABLED);
    }

    /**
     * Called from the touch handler when a pull is released past the threshold.
     */
    public interface OnRefreshListener {

        void onRefresh();
    }
}
