/*
 * Shows the built-in sound table as a scrolling list in a popup just below an anchor view. Each
 * row shows a 1-based number and the sound's title, read from a string resource. A tap passes the
 * row's 0-based position to the caller's listener and closes the popup. show() stretches the popup
 * down to the lowest point the screen allows below the anchor.
 */
package ru.quatanex.lasertag.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.pages.SoundAdapter;

public class SoundsListPopup {


    public interface OnChooseListener {
        void OnChoose(int soundNumber);
    }

    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mView;

    private ListView mListView;
    private int mHeight;
    private int mWidth;
    private OnChooseListener onChooseListener;

    public SoundsListPopup(Context context, OnChooseListener listener) {
        mContext = context;
        onChooseListener = listener;

        mView = View.inflate(context, R.layout.popup_sounds_list, null);
        mListView = (ListView) mView.findViewById(R.id.popup_sounds_list_view);
        // The adapter is a field initializer, so it already exists when this line runs, because
        // field initializers run before the constructor body.
        mListView.setAdapter(soundListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener gets the 0-based position while the row shows position + 1. Tapping
                // the row labelled "3." passes 2.
                onChooseListener.OnChoose(position);
                dismiss();
            }
        });

        // Measuring with UNSPECIFIED in both directions gives the content its natural size before
        // the window is created.
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mHeight = mView.getMeasuredHeight();
        mWidth = mView.getMeasuredWidth();
        // create a popup window
        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable together with setOutsideTouchable lets a touch outside
        // the list close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
    }

    public void show(View view) {
        try  {
            // The height is set to all the space available below the anchor, so a long list
            // scrolls inside the popup instead of running off screen.
            mPopupWindow.setHeight(mPopupWindow.getMaxAvailableHeight(view));

            int positionArray[] = new int[2];
            view.getLocationOnScreen(positionArray);

            // Gravity 0 makes x and y plain screen coordinates over the activity's decor view. The
            // popup starts at the anchor's left edge, directly under its bottom. mContext must be
            // an Activity for this cast.
            mPopupWindow.showAtLocation(((Activity)mContext).getWindow().getDecorView(), 0, positionArray[0], positionArray[1] + view.getHeight());
        }catch (Exception e) {
            Log.e("", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }


    /**
     * Reads the shared sound table on every call, so the list always reflects its current
     * contents.
     */
    private BaseAdapter soundListAdapter = new BaseAdapter() {

        // Each Pair's first value must be a string resource id, because getView passes it to
        // getString.
        protected Pair[] getSoundList() {
            return SoundAdapter.soundsTable;
        }

        @Override
        public int getCount() {
            return getSoundList().length;
        }

        @Override
        public Pair<Integer, String> getItem(int position) {
            return getSoundList()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New rows are inflated and given the light font once. Recycled rows keep the font
            // they already have.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.row_sound_in_character_popup, parent, false);
                FontHelper.applyFont(mContext, convertView, "fonts/roboto_light.ttf");
            }

            int pos = position + 1;

            Pair currentElement = getItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.row_sound_in_character_popup_title);
            // Row text is the 1-based number and the resolved title. Position 0 shows "1. "
            // followed by that sound's title.
            title.setText(String.format("%d. %s", pos, mContext.getString((int) (currentElement.first))));

            return convertView;
        }
    };
}
