/*
 * Builds and runs a popup editor for one character's set of tagger parameters, laid over an anchor
 * view. The constructor inflates the layout and creates one parameter row per entry of the fixed
 * type array, split across two columns. show() loads a TagerParameters object into the rows, the
 * title field and the sound controls. The action button copies every row's seek bar and checkbox
 * back into that same object, saves it through the activity's database helper, dismisses the popup
 * and reports true to the callback. Load and save both rely on row i matching type i in the array.
 */
package ru.quatanex.lasertag.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.ArrayList;
import java.util.List;

import ru.quatanex.commonlib.Components.SeekBar;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.TagerParameter;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.data.TagerParameters.ParameterTypes;
import ru.quatanex.lasertag.pages.SoundAdapter;
import ru.quatanex.lasertag.util.ViewUtils;

public class CharacterPopup implements View.OnClickListener {

	private OrmLiteBaseActivity<DB> mContext;
	private View mView;
	private View mAnchor;
	private PopupWindow mPopupWindow;
	private EditText mTitleView;
	private CheckBox mSoundCheckBox;
	private Button mActionButton;
	private Button mSoundButton;
	private LinearLayout leftPart;
	private LinearLayout rightPart;
	/**
	 * Rows are stored in the same order as mParameterTypes, so a row's list index is also its
	 * type's index in that array.
	 */
	private List<View> mParamViews = new ArrayList<View>();
	private Action<Boolean> mCallback;
	private TagerParameters mParameters;
	/**
	 * The order sets the layout: the first half fills the left column and the rest the right.
	 * SoundEventNumber is absent here because it has its own checkbox and button.
	 */
	private TagerParameters.ParameterTypes[] mParameterTypes=  new TagerParameters.ParameterTypes[]{
			  TagerParameters.ParameterTypes.TeamColor,
			  	TagerParameters.ParameterTypes.ID,
			    TagerParameters.ParameterTypes.Health,
			    TagerParameters.ParameterTypes.Magazines,			    
			    TagerParameters.ParameterTypes.MagazineCapacity,
			    TagerParameters.ParameterTypes.AutoReload,
			    TagerParameters.ParameterTypes.ReloadTime,			    			    
			    TagerParameters.ParameterTypes.SemultFire,
			    TagerParameters.ParameterTypes.FireRate,
			    TagerParameters.ParameterTypes.Damage,
			    TagerParameters.ParameterTypes.FriendlyFire,
			    TagerParameters.ParameterTypes.ShotPower,
			    TagerParameters.ParameterTypes.Overheating, 
			    TagerParameters.ParameterTypes.TimeToStart,
			    TagerParameters.ParameterTypes.ShockTime,
			    TagerParameters.ParameterTypes.Invulnerability,	
			};
	
	/**
	 * A value of zero or less makes show() fall back to the anchor's current height.
	 */
	private int customHeight;
	private int soundIdx;

	public CharacterPopup(OrmLiteBaseActivity<DB> context, View anchorView) {
		// If the anchor has not been laid out yet, its height is 0, so show() later uses the
		// anchor's height at display time.
		this(context, anchorView, anchorView.getHeight());
	}

	public CharacterPopup(OrmLiteBaseActivity<DB> context, View anchorView, int customHeight) {
		mContext = context;
		mAnchor = anchorView;
		int anchorWidth = anchorView.getWidth();
		this.customHeight = customHeight;
		mView = View.inflate(mContext, R.layout.popup_character, null);

		mTitleView = (EditText) mView.findViewById(R.id.popup_character_title);
		mTitleView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		mSoundCheckBox = (CheckBox) mView.findViewById(R.id.popup_character_sound_checkbox);
		// This listener uses mSoundButton, which is assigned just below. It only runs on later
		// check changes, such as the ones made in show().
		mSoundCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSoundButton.setEnabled(isChecked);
				mSoundButton.setAlpha(isChecked ? 1f : 0.3f);
			}
		});
		mSoundButton = (Button) mView.findViewById(R.id.popup_character_sound);
		mSoundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen index only updates this popup's state and label. It reaches the
				// parameters object when the action button saves.
				new SoundsListPopup(mContext,new SoundsListPopup.OnChooseListener(){
					public void OnChoose(int idx) {
						setSoundIdx(idx);						
					}
				}).show(v);
			}
		});
		
		mActionButton = (Button) mView.findViewById(R.id.popup_character_actionButton);
		mActionButton.setOnClickListener(this);

		leftPart = (LinearLayout) mView.findViewById(R.id.popup_character_left_part);
		rightPart = (LinearLayout) mView.findViewById(R.id.popup_character_right_part);
		FontHelper.applyFont(mContext, mActionButton, "fonts/roboto_regular.ttf");
		FontHelper.applyFont(mContext,mView.findViewById(R.id.popup_character_sound), "fonts/roboto_regular.ttf");
		FontHelper.applyFont(mContext,mTitleView, "fonts/roboto_light.ttf");
	
		// The division is integer division, done before Math.ceil. With the 16 types listed, half
		// is 8.0, so rows 0 to 7 go left and rows 8 to 15 go right.
		double half = Math.ceil(mParameterTypes.length / 2);
		for (int i = 0; i < mParameterTypes.length; ++i) {
			View view = View.inflate(mContext, R.layout.row_charatcer_parameter, null);
			mParamViews.add(view);
			int height = (int) mContext.getResources().getDimension(R.dimen.row_character_parameter_height);
			if (i < half)
				leftPart.addView(view);
			else
				rightPart.addView(view);
			// getDimension returns pixels as a float, and the cast truncates it.
			view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}

		// The last argument makes the popup focusable, which the title EditText needs in order to
		// take typed input.
		mPopupWindow = new PopupWindow(mView, anchorWidth, customHeight, true);
		// The background drawable is set so outside touches can dismiss the popup. Its colour keeps
		// it transparent.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
	}

	public int getSoundIdx() {
		return soundIdx;
	}

	public void setSoundIdx(int soundIdx) {
		this.soundIdx = soundIdx;
		// The label is 1-based: index 0 shows "1. " and then the string whose resource id is the
		// first element of that soundsTable entry. soundIdx must be a valid index into
		// soundsTable.
		mSoundButton.setText(String.format("%d. %s", soundIdx + 1, mContext.getString((int) SoundAdapter.soundsTable[soundIdx].first)));
	}
	
	public void show(TagerParameters params, Action<Boolean> callback) {
		mParameters = params;
		mCallback = callback;
		// show() has to be called before the action button is pressed, because onClick works on
		// mParameters. The stored value of SoundEventNumber is used directly as the sound index.
		setSoundIdx(mParameters.getParameter(ParameterTypes.SoundEventNumber).getValue());
		mSoundCheckBox.setChecked(mParameters.getParameter(ParameterTypes.SoundEventNumber).getIsInUsed());
		mSoundButton.setEnabled(mParameters.getParameter(ParameterTypes.SoundEventNumber).getIsInUsed());
		mSoundButton.setAlpha(mSoundButton.isEnabled() ? 1f : 0.3f); //Чтобы не мигало

		updateInterface();
		// The size is recomputed on each show(), so the popup follows the anchor's current size.
		mPopupWindow.setWidth(mAnchor.getWidth()); 
		mPopupWindow.setHeight(customHeight > 0 ? customHeight : mAnchor.getHeight());
		// A drop-down normally starts at the anchor's bottom edge. Shifting it up by its own
		// height puts its bottom on the anchor's bottom, so an anchor-high popup covers the anchor
		// exactly.
		mPopupWindow.showAsDropDown(mAnchor, 0, -mPopupWindow.getHeight());
	}

	/**
	 * Looks up the seek bar inside the row at position idx. getCeckBoxView below does the same for
	 * the row's checkbox.
	 */
	protected SeekBar getSeekBarView(final int idx) {
		return (SeekBar) mParamViews.get(idx).findViewById(R.id.row_character_parameter_seekbar);
	}

	protected CheckBox getCeckBoxView(final int idx) {
		return (CheckBox) mParamViews.get(idx).findViewById(R.id.row_character_parameter_checkbox);
	}

	/**
	 * Rows are reused across show() calls, so each call replaces the row listeners. Each listener
	 * is attached before setChecked so that any state change goes through it. The explicit
	 * setEnabled and setAlpha calls cover the case where the checked state does not change.
	 */
	private void updateInterface() {
		for (int i = 0; i < mParameterTypes.length; ++i) {
			final SeekBar seekBarView = getSeekBarView(i);
			final TagerParameter parameter = mParameters.getParameter(mParameterTypes[i]);
			ConfigurationPopup.updateSeekBarView(mContext,seekBarView, parameter);
			CheckBox checkBox = getCeckBoxView(i);
			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					seekBarView.setEnabled(isChecked);
					seekBarView.setAlpha(isChecked ? 1f : 0.3f);
				}
			});
			checkBox.setChecked(parameter.getIsInUsed());		
			seekBarView.setEnabled(parameter.getIsInUsed());		
			seekBarView.setAlpha(parameter.getIsInUsed() ? 1f : 0.3f); //Чтобы не мигало
		}
		mTitleView.setText(mParameters.getTitle());
		// A new character with no title gets focus on the name field first.
		if (mParameters.getTitle()==null || mParameters.getTitle().isEmpty())
			ViewUtils.focus(mTitleView);
	}

	
	
	
	/**
	 * This writes into the TagerParameters instance passed to show(), so the caller's object
	 * changes before it is saved.
	 */
	private void updateFromInterface() {
		for (int i = 0; i < mParameterTypes.length; ++i) {
			SeekBar seekBarView = getSeekBarView(i);
			CheckBox checkBox = getCeckBoxView(i);
			TagerParameter parameter = mParameters.getParameter(mParameterTypes[i]);
			parameter.setValue((int) seekBarView.getProgress());
			parameter.setIsInUsed(checkBox.isChecked());
		}
		mParameters.setTitle(mTitleView.getText().toString());
		mParameters.getParameter(ParameterTypes.SoundEventNumber).setValue(getSoundIdx());
		mParameters.getParameter(ParameterTypes.SoundEventNumber).setIsInUsed(mSoundCheckBox.isChecked());
	}

	/*** View.OnClickListener *****************************************************************************************/
	@Override
	public void onClick(View v) {
		updateFromInterface();
		
		// ORMLite's createOrUpdate inserts or updates the row. The callback only runs on this
		// path, after saving, so dismissing the popup by touching outside it never calls it.
		mContext.getHelper().getTagerParametersDaoRe().createOrUpdate(mParameters);
		mPopupWindow.dismiss();
		if (mCallback != null)
			mCallback.doAction(true);
	}
}
