/*
 * Small popup of four team colour buttons for one player's tager. show() records which tager and
 * which list adapter the choice applies to, then opens the popup beside the menu view. A tap
 * writes the chosen colour code into the tager's TeamColor parameter, closes the popup and
 * refreshes the player list. show() must run before any tap, because onClick uses both stored
 * objects.
 */
package ru.quatanex.lasertag.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;

public class TeamColorSelectorPopup implements View.OnClickListener {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mView;
    /**
     * Null until show() runs, and replaced by each later show().
     */
    private Tager mTager;
    private BaseAdapter mAdapter;

    private int mHeight;
    private int mWidth;

    public TeamColorSelectorPopup(Context context) {
        mContext = context;
        mView = View.inflate(context, R.layout.popup_team_color_selector, null);
        mView.findViewById(R.id.popup_team_color_selection_red).setOnClickListener(this);
        mView.findViewById(R.id.popup_team_color_selection_blue).setOnClickListener(this);
        mView.findViewById(R.id.popup_team_color_selection_yellow).setOnClickListener(this);
        mView.findViewById(R.id.popup_team_color_selection_green).setOnClickListener(this);
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mWidth = mView.getMeasuredWidth();
        mHeight = mView.getMeasuredHeight();

        // create a popup window
        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
    }

    @Override
    public void onClick(View view) {
        int color;
        // Codes are red 0, blue 1, yellow 2, green 3. Red has no case of its own and takes the
        // default value 0.
        switch (view.getId()) {
            case R.id.popup_team_color_selection_blue:
                color = 1;
                break;
            case R.id.popup_team_color_selection_yellow:
                color = 2;
                break;
            case R.id.popup_team_color_selection_green:
                color = 3;
                break;
            default:
                color = 0;
                break;
        }

        mTager.getParameters().getParameter(TagerParameters.ParameterTypes.TeamColor).setValue(color);
        mPopupWindow.dismiss();
        // The list is refreshed after the parameter change, so the row redraws with its new
        // colour.
        mAdapter.notifyDataSetChanged();

    }

    public void show(View menuView, Tager tager, BaseAdapter playerListAdapter) {
        mTager = tager;
        mAdapter = playerListAdapter;
        // The x offset of the anchor's width puts the popup to the anchor's right. The y offset
        // -(anchorHeight + popupHeight) / 2 lines up both centres vertically. For an anchor 40 px
        // high and a popup 120 px high, the offset is -80. That puts the popup's top 80 px above
        // the anchor's bottom, and its centre 20 px above the bottom, which is the anchor's
        // middle.
        mPopupWindow.showAsDropDown(menuView, menuView.getWidth(), -(menuView.getHeight()+ mHeight) /2);
    }
}
