/*
 * Drop-down menu of thirteen sound preset buttons. A tap maps the button's view id to a preset
 * number from 1 to 13, passes that number to the caller's listener, then closes the menu. The
 * listener is supplied once in the constructor and called on every tap.
 */
package ru.quatanex.lasertag.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ru.quatanex.lasertag.R;

public class SoundPresetsPopup implements View.OnClickListener {


    /**
     * Receives 1 to 13 for a known button, or -1 for any other view that reaches onClick.
     */
    public interface OnChooseListener {
        void OnChoose(int presetNumber);
    }

    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mView;

    private int mHeight;
    private int mWidth;
    /**
     * Must not be null, because onClick calls it with no check.
     */
    private OnChooseListener onChooseListener;

    public SoundPresetsPopup(Context context, OnChooseListener listener) {
        mContext = context;
        onChooseListener = listener;

        mView = View.inflate(context, R.layout.popup_sound_presets, null);
        // All thirteen buttons share this object as their click listener, and onClick tells them
        // apart by view id.
        mView.findViewById(R.id.popup_sound_preset_001).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_002).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_003).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_004).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_005).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_006).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_007).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_008).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_009).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_010).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_011).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_012).setOnClickListener(this);
        mView.findViewById(R.id.popup_sound_preset_013).setOnClickListener(this);

        // Measuring with UNSPECIFIED in both directions gives the menu's natural size before the
        // window is created.
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mHeight = mView.getMeasuredHeight();
        mWidth = mView.getMeasuredWidth();
        // create a popup window
        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable together with setOutsideTouchable lets a touch outside
        // the menu close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
    }

    /**
     * Places the menu's top-left at the anchor view's bottom-left corner. Exceptions are logged
     * under an empty tag and printed, not thrown.
     */
    public void show(View view) {
        try  {
            mPopupWindow.showAsDropDown(view, 0, 0);
        }catch (Exception e) {
            Log.e("",e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        int soundPresetNumber;
        // The number of each preset matches the numeric suffix in its button id. For example,
        // popup_sound_preset_007 gives 7.
        switch (v.getId()) {
            case R.id.popup_sound_preset_001:
                soundPresetNumber = 1;
                break;
            case R.id.popup_sound_preset_002:
                soundPresetNumber = 2;
                break;
            case R.id.popup_sound_preset_003:
                soundPresetNumber = 3;
                break;
            case R.id.popup_sound_preset_004:
                soundPresetNumber = 4;
                break;
            case R.id.popup_sound_preset_005:
                soundPresetNumber = 5;
                break;
            case R.id.popup_sound_preset_006:
                soundPresetNumber = 6;
                break;
            case R.id.popup_sound_preset_007:
                soundPresetNumber = 7;
                break;
            case R.id.popup_sound_preset_008:
                soundPresetNumber = 8;
                break;
            case R.id.popup_sound_preset_009:
                soundPresetNumber = 9;
                break;
            case R.id.popup_sound_preset_010:
                soundPresetNumber = 10;
                break;
            case R.id.popup_sound_preset_011:
                soundPresetNumber = 11;
                break;
            case R.id.popup_sound_preset_012:
                soundPresetNumber = 12;
                break;
            case R.id.popup_sound_preset_013:
                soundPresetNumber = 13;
                break;
            // Any view not listed above yields -1, and the listener still receives it.
            default:
                soundPresetNumber = -1;
        }

        // The listener runs while the menu is still open, and the menu is dismissed afterwards.
        onChooseListener.OnChoose(soundPresetNumber);
        dismiss();
    }
}
