/*
 * Shows a popup scrolling wheel of a SeekBar's values, from its minimum to its maximum in steps,
 * placed over a given anchor view, and writes the value that settles in the middle back into the
 * SeekBar. The adapter derives its rows from the bar's min, max and step, and adds an empty spacer
 * row at each end that is half the list's height. When a scroll stops, the scroll listener finds
 * the row under the list's centre, snaps it there and sets the bar's progress. show() styles and
 * places the popup, then calls setSelection so the bar's current value starts centred.
 */
package ru.quatanex.commonlib.Components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.quatanex.commonlib.R;
import ru.quatanex.commonlib.system.FontHelper;

public class CustomSelectorPopup {
    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mView;
    private ListView mListView;
    /**
     * Natural height of the content view, measured once in the constructor and used by show() to
     * centre the popup vertically on the anchor.
     */
    private int mHeight;
    private SeekBar mSeekBar;
    /**
     * Text size in sp, derived in show(). It is read only when the adapter builds a new TextView,
     * so a recycled row keeps the size, colour and font it was built with.
     */
    private float mTextSize;
    private int mTextColor;
    private String mTextFont;

    public CustomSelectorPopup(Context context, SeekBar seekBar, boolean left) {
        mContext = context;
        mSeekBar = seekBar;
        // Both layouts must hold the list, the centre line and the two gradient views looked up by
        // id here and in show().
        mView = View.inflate(context, left ? R.layout.popup_custom_selector : R.layout.popup_custom_selector_right, null);
        mListView = mView.findViewById(R.id.popup_id_selector_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int paddingTop = view.getPaddingTop();
                    // Vertical middle of the list's content area, in list coordinates. For
                    // example, height 600 with 20 px top and bottom padding gives 20 + 560 / 2 =
                    // 300.
                    int centerHeight = paddingTop + (view.getHeight() - paddingTop - view.getPaddingBottom()) / 2;
                    int viewInCenter = -1;
                    // The first visible child whose span covers the centre line is taken as the
                    // centred row.
                    for (int i = 0; i < view.getChildCount(); i++) {
                        View item = view.getChildAt(i);
                        if (item.getY() <= centerHeight && item.getY()+item.getHeight() >= centerHeight) {
                            viewInCenter = i;
                            break;
                        }
                    }
                    // If no child covers the centre, for example in a gap, the last visible child
                    // is used.
                    if (viewInCenter < 0)
                        viewInCenter = view.getChildCount() - 1;
                    final int centerPos = view.getFirstVisiblePosition() + viewInCenter;
                    // The first and last items are spacers and can't be selected
                    final int finalCenterPos = (centerPos == 0) ? centerPos + 1 : (centerPos == view.getAdapter().getCount() - 1) ? centerPos - 1 : centerPos;
                    // Top offset that puts the chosen row's middle on the centre line. For
                    // example, with a centre of 300 and an 80 px row, the row's top goes to 260.
                    final int offsetFromTop = centerHeight - view.getChildAt(finalCenterPos - view.getFirstVisiblePosition()).getHeight()/2;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.smoothScrollToPositionFromTop(finalCenterPos, offsetFromTop, 250);
                        }
                    });
                    // Inverse of getItem: row p gives min + (p - 1) * step. With min 0 and step 5,
                    // row 3 gives 10. Progress is set at once, before the 250 ms snap has
                    // finished.
                    mSeekBar.setProgress(mSeekBar.getMin() + (finalCenterPos-1)*mSeekBar.getStep());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mView.findViewById(R.id.popup_custom_selector_line_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // Measuring with UNSPECIFIED in both directions gives the layout's natural size before the
        // popup exists; only the height is kept.
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mHeight = mView.getMeasuredHeight();
        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
    }

    /**
     * Converts a value to a row as (value - min) / step + 1, truncated by the cast. With min 0,
     * step 0.5 and value 2, the row is 5. The work is posted so the list has been laid out and has
     * children; the height of child 1 is taken as the row height.
     */
    public void setSelection(float value) {
        final int position = (int)((value - mSeekBar.getMin())/mSeekBar.getStep() + 1);
        mListView.post(new Runnable() {
            @Override
            public void run() {
                int selectionOffset = mListView.getPaddingTop() + (mListView.getHeight() - mListView.getPaddingTop() - mListView.getPaddingBottom()) / 2 - mListView.getChildAt(1).getHeight()/2;
                mListView.setSelectionFromTop(position, selectionOffset);
            }
        });
    }

    public void show(View v, int width, int height, int vibrantColor, float textSize, int textColor, String textFont, int xoffset) {
        // textSize arrives in pixels and setTextSize(float) takes sp, so it is divided by the
        // pixels in one sp. For example, 48 px at a scale of 3 gives 16.
        mTextSize = textSize / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, mContext.getResources().getDisplayMetrics());
        mTextColor = textColor;
        mTextFont = textFont;
        // Each edge fades from opaque vibrantColor to half alpha (0x80): the top gradient runs
        // downward and the bottom gradient runs upward.
        mView.findViewById(R.id.popup_custom_selector_gradient_top).setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.argb(0xFF, Color.red(vibrantColor), Color.green(vibrantColor), Color.blue(vibrantColor)), Color.argb(0x80, Color.red(vibrantColor), Color.green(vibrantColor), Color.blue(vibrantColor))}));
        mView.findViewById(R.id.popup_custom_selector_gradient_bottom).setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {Color.argb(0xFF, Color.red(vibrantColor), Color.green(vibrantColor), Color.blue(vibrantColor)), Color.argb(0x80, Color.red(vibrantColor), Color.green(vibrantColor), Color.blue(vibrantColor))}));
        mView.findViewById(R.id.popup_custom_selector_line_center).getLayoutParams().height = height;
        int[] coords = new int[2];
        v.getLocationOnScreen(coords);
        mPopupWindow.setWidth(width);
        // SRC_IN keeps the shape and alpha of the layout root's background and paints it in
        // vibrantColor, so that root needs a background drawable.
        mPopupWindow.getContentView().getBackground().setColorFilter(vibrantColor, PorterDuff.Mode.SRC_IN);
        // The context must be an Activity. The y value centres the popup on the anchor: an anchor
        // at y 500 that is 100 tall, with a 400 px popup, gives 500 + (100 - 400) / 2 = 350.
        mPopupWindow.showAtLocation(((Activity)mContext).getWindow().getDecorView(), Gravity.NO_GRAVITY, coords[0] + xoffset, coords[1] + (v.getHeight() - mHeight)/2);
        setSelection(mSeekBar.getProgressScaled());
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Number of values plus two spacers. With min 0, max 10 and step 2: 10 / 2 + 3 = 8
            // rows, which are six values (0 to 10) and two spacers.
            return (int)((mSeekBar.getMax()-mSeekBar.getMin())/mSeekBar.getStep() + 3);
        }

        @Override
        public Object getItem(int position) {
            float val = mSeekBar.getMin() + (position-1)*mSeekBar.getStep();
            // Uses the bar's bubble-text listener when one is set. Otherwise it uses
            // String.valueOf on the float, so 4 shows as "4.0".
            return mSeekBar.getOnGetBubbleTextListener() == null ? String.valueOf(val) : mSeekBar.getOnGetBubbleTextListener().OnGetBubbleTextListener(val);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Spacers are new plain Views on every call, half the list's height, so the first and
            // last values can scroll to the centre line.
            if (position == 0 || position == getCount()-1) {
                View view = new View(mContext);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight()/2));
                return view;
            } else {
                TextView tv = null;
                // Only a TextView convertView is reused, so a spacer View never becomes a value
                // row.
                if (convertView instanceof TextView) {
                    tv = (TextView)convertView;
                }
                if (tv == null) {
                    tv = new TextView(mContext);
                    tv.setTextSize(mTextSize);
                    tv.setTextColor(mTextColor);
                    tv.setGravity(Gravity.CENTER);
                    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
                    tv.setPadding(0, padding, 0, padding);
                    FontHelper.applyFont(mContext, tv, mTextFont);
                }
                tv.setText(String.valueOf(getItem(position)));
                return tv;
            }
        }
    };
}
