/*
 * Presents a vertical wheel of numbered rows over an anchor and writes the centred number as a
 * tager's ID parameter. The adapter has 129 positions: positions 0 and 128 are empty spacers, and
 * positions 1 to 127 show their own position number. When scrolling stops, the scroll listener
 * finds the row under the list's centre line, snaps it to the centre and stores its number. It
 * then refreshes the adapter passed to show(). show() must run before any scroll, because it
 * supplies the tager and that adapter; it opens the popup centred on the anchor and scrolls to the
 * current ID.
 */
package ru.quatanex.lasertag.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;

public class IdSelectorPopup  {
	private PopupWindow mPopupWindow;
	private View mView;
	
	private int mHeight;
	private int mWidth;
	
	private Context mContext;
	private ListView mListView;
	
	private Tager mTager;
	private BaseAdapter mAdapter;
	
	public IdSelectorPopup(final Context context) {
		super();
		
		mContext = context;
		mView = View.inflate(context, R.layout.popup_id_selector, null);
		mListView = (ListView)mView.findViewById(R.id.popup_id_selector_list);
		mListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() { return 129; }

			@Override
			public Object getItem(int position) { return null; }

			@Override
			public long getItemId(int position) { return 0; }
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// empty spacers at both ends let the first and last IDs reach the center
				if(position==0 || position==getCount()-1) {
					View dummy = new View(mContext);
					// Each spacer is half the list's height, so row 1 or row 127 can be scrolled
					// to the centre.
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,  parent.getHeight()/2);
					dummy.setLayoutParams(params);
					
					return dummy;
				} else {
					TextView tv = null;
					// A recycled view may be a spacer rather than a TextView, so only TextViews
					// are reused.
					if(convertView != null && convertView instanceof TextView)
						tv = (TextView)convertView;
					if(tv == null) {
						tv = new TextView(mContext);
						tv.setTextSize(16);
						tv.setTextColor(Color.WHITE);
						tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						
						int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
						tv.setPadding(0, padding, 0, padding);
						FontHelper.applyFont(mContext, tv, "fonts/roboto_light.ttf");
					}
					tv.setText(String.valueOf(position));
					
					return tv;
				}
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView list, int scrollState) {
				// when scrolling stops, snap the item under the center line and store it as the ID
				if(scrollState == SCROLL_STATE_IDLE) {
					// Centre of the area inside the padding. Example: height 300 with 10 px top
					// and bottom padding gives 10 + 280/2 = 150.
					int centerY = list.getPaddingTop() + (list.getHeight() - list.getPaddingTop() - list.getPaddingBottom())/2;
					
					int selected = -1;
					for(int i=0;i<list.getChildCount();++i) {
						View current = list.getChildAt(i);
						
						// Picks the first visible child whose vertical span contains the centre
						// line.
						if(current.getY() <= centerY && current.getY() + current.getHeight() >= centerY) {
							selected = i;
							break;
						}
					}
					
					// If no child spans the centre, the last visible child is used.
					if(selected < 0)
						selected = list.getChildCount()-1;
					
					int position = list.getFirstVisiblePosition() + selected;
					
					// A spacer at the centre is replaced by the nearest numbered row, 1 or 127.
					if(position == 0)
						++position;
					else if(position == list.getAdapter().getCount()-1)
						--position;
					
					// Top offset that centres the chosen row. Example: centreY 150 and a 40 px row
					// give 130.
					int offset = centerY - list.getChildAt(position-list.getFirstVisiblePosition()).getHeight()/2;
					
					int positionFinal = position;
					// Posted so the 250 ms smooth scroll starts after this scroll-state callback
					// returns.
					list.post(new Runnable() {
						@Override
						public void run() {
							list.smoothScrollToPositionFromTop(positionFinal, offset, 250);							
						}
					});
					
					// The ID is stored at once, before the snapping animation finishes.
					mTager.getParameters().getParameter(TagerParameters.ParameterTypes.ID).setValue(position);
					
					mAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		((ListView)mView.findViewById(R.id.popup_id_selector_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				mPopupWindow.dismiss();
			}
		});
		
		// Measured with unspecified bounds to get the layout's natural size, which show() uses for
		// centring.
		mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mHeight = mView.getMeasuredHeight();
		mWidth = mView.getMeasuredWidth();
		
		// Created without the focusable flag, unlike the firmware popup.
		mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
	}
	
	public void show(View anchor, Tager tager, BaseAdapter adapter) {
		mTager = tager;
		mAdapter = adapter;
		
		int xoff = (anchor.getWidth()-mWidth)/2;
		// Example: anchor 100 px tall and popup 300 px give yoff -200. The top lands 100 px above
		// the anchor's top, so the popup's centre matches the anchor's centre at 50 px.
		int yoff = -(anchor.getHeight()+mHeight)/2;
		mPopupWindow.showAsDropDown(anchor, xoff, yoff);
			
		int value = mTager.getParameters().getParameter(TagerParameters.ParameterTypes.ID).getValue();
		
		setSelection(value);
	}
	
	public void setSelection(final int position)
	{
		// Posted so the list has a height and children when the offset is computed.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				// Child 1 is used as the row height. Child 0 is the spacer at the top of the list.
				View selected = mListView.getChildAt(1);
				int offset = mListView.getPaddingTop() + (mListView.getHeight()-mListView.getPaddingTop()-mListView.getPaddingBottom())/2 - selected.getHeight()/2;
				mListView.setSelectionFromTop(position, offset);
			}
		});
	}
}
