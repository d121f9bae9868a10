/*
 * Shows a drop-down popup over an anchor view that lists the firmware records from the database,
 * newest version first, with a scrollable description of the selected one. Each of the three show
 * methods loads the list, picks the first selection and decides whether the confirm button is
 * visible. Confirm then hands the selected firmware to the callback given to that show call. The
 * list and the current selection are shared with the adapter, which highlights the selected row
 * and drives each row's download icon through the firmware's download listener.
 */
package ru.quatanex.lasertag.popup;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AlignmentSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.Firmware;
import ru.quatanex.lasertag.dialogs.MessageDialog;

public class FirmwaresPopup {
	private PopupWindow mPopupWindow;
	private View mView;
	private View mAnchor;

	private int customHeight;
	private OrmLiteBaseActivity<DB> context;

	private Action<Firmware> callback;
	private TextView descriptionsTextView;
	private Button cancelButton;
	private Button confirmButton;
	
	private List<Firmware> firmwares = new ArrayList<Firmware>();
	private Firmware selectedFirmware = null;
	
	private ListView mListView;
	
	public FirmwaresPopup(OrmLiteBaseActivity<DB> context, View anchor) {
		// If the anchor is not laid out yet its height is 0, and show() then falls back to the
		// anchor's height at display time.
		this(context, anchor, anchor.getHeight());
	}
	
	public FirmwaresPopup(OrmLiteBaseActivity<DB> context, View anchor, int height) {
		super();
		this.context = context;
		this.mAnchor = anchor;
		this.customHeight = height;
		
		int anchorWidth = anchor.getWidth();
		
		mView = View.inflate(context, R.layout.popup_firmwares, null);
		
		// The last argument makes the popup focusable. The width taken here may be 0 before
		// layout, so show() sets it again.
		mPopupWindow = new PopupWindow(mView, anchorWidth, height, true);
		
		// PopupWindow only dismisses on outside touches when it has a background drawable; a
		// transparent one keeps the layout's own look.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
		
		descriptionsTextView = (TextView)mView.findViewById(R.id.popup_firmwares_description);
		descriptionsTextView.setMovementMethod(new ScrollingMovementMethod());
		cancelButton = (Button)mView.findViewById(R.id.popup_firmware_cancel);
		confirmButton = (Button)mView.findViewById(R.id.popup_firmware_confirm);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In showAll mode the callback is null and confirm is hidden. With an empty list
				// the callback receives null.
				if(callback != null)
					callback.doAction(selectedFirmware);
				
				mPopupWindow.dismiss();
			}
		});
		
		mListView = (ListView)mView.findViewById(R.id.popup_firmware_list);
		mListView.setDividerHeight(0);
		mListView.setAdapter(adapterFirmwares);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				setSelectedFirmware((Firmware)adapterFirmwares.getItem(position));
			}
		});
	}
	
	public Firmware getSelectedFirmware()
	{
		return selectedFirmware;
	}
	
	/**
	 * Sets the selection, fills the description pane with the description and a publish date, then
	 * redraws the rows so the highlight follows.
	 */
	protected void setSelectedFirmware(Firmware fw)
	{
		this.selectedFirmware = fw;
		
		if(fw == null) {
			descriptionsTextView.setText(null);
		} else {
			SpannableStringBuilder sb = new SpannableStringBuilder(selectedFirmware.getFirmwareDescriptionLocalized(context).getDescription()).append("\r\n\r\n");
			// Marks where the date text starts, so the alignment span covers only the date and not
			// the description.
			int pos = sb.length();
			// publish date is right-aligned below the description
			sb.append(String.format(context.getString(R.string.firmware_publish_date) , DateFormat.getDateFormat(context).format(selectedFirmware.getPublishDate())))
				.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), pos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			descriptionsTextView.setText(sb);
		}
		// The scrolling movement method keeps the previous scroll offset, so each new description
		// is scrolled back to its top.
		descriptionsTextView.scrollTo(0, 0);
		// Rows compare each firmware to selectedFirmware by reference in getView. Invalidating
		// makes them re-run that check.
		mListView.invalidateViews();
	}
	
	public void showAll() {
		// Browse-only mode: no callback, no confirm button, and the highest version is
		// preselected.
		callback = null;
		confirmButton.setVisibility(View.GONE);
		
		firmwares = Firmware.GetAll(context.getHelper());
		Collections.sort(firmwares, new NewestFirstComparator());
			
		setSelectedFirmware(firmwares.size() > 0 ? firmwares.get(0) : null);
		show();
	}
	
	/**
	 * Same list and initial selection as showAll, but confirm is shown and reports the chosen
	 * firmware.
	 */
	public void showAllForSelect(Action<Firmware> callback) {
		this.callback = callback;
		confirmButton.setVisibility(View.VISIBLE);
		
		firmwares = Firmware.GetAll(context.getHelper());
		Collections.sort(firmwares, new NewestFirstComparator());
			
		setSelectedFirmware(firmwares.size() > 0 ? firmwares.get(0) : null);
		show();
	}
	
	/**
	 * Lists only the firmwares returned for this device and preselects the one the device reports
	 * for update.
	 */
	public void showForDevice(BTDevice device, Action<Firmware> callback) {
		this.callback = callback;
		confirmButton.setVisibility(View.VISIBLE);
		
		firmwares = Firmware.GetFirmwaresForDevice(context.getHelper(), device);
		Collections.sort(firmwares, new NewestFirstComparator());
		
		setSelectedFirmware(device.getFirmwareForUpdate());
		show();
	}
	
	private void show()
	{
		mPopupWindow.setWidth(mAnchor.getWidth());
		// Example: with customHeight 0 and an anchor 400 px tall, the popup is 400 px tall.
		mPopupWindow.setHeight(customHeight <= 0 ? mAnchor.getHeight() : customHeight);
				
		// showAsDropDown places the popup's top at the anchor's bottom. Shifting it up by its own
		// height puts its bottom edge there too, so a popup as tall as the anchor covers it
		// exactly.
		mPopupWindow.showAsDropDown(mAnchor, 0, -mPopupWindow.getHeight());
	}
	
	/**
	 * Sorts by numeric version in descending order, e.g. 2.1 before 1.9, by comparing the second
	 * object to the first.
	 */
	class NewestFirstComparator implements Comparator<Firmware> {
		@Override
		public int compare(Firmware object1, Firmware object2) {
			return object2.getVersionAsDouble().compareTo(object1.getVersionAsDouble());
		}
	}
	
	private BaseAdapter adapterFirmwares = new BaseAdapter() {
		@Override
		public int getCount() {
			return firmwares.size();
		}

		@Override
		public Firmware getItem(int position) {
			return firmwares.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the database id of the firmware as the row id.
			return getItem(position).get_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Only new rows are inflated and given the font. Recycled rows keep theirs and are
				// only refilled below.
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.row_firmware_info, parent, false);
				
				FontHelper.applyFont(context, convertView, "fonts/roboto_light.ttf");
			}
			
			
			Firmware f = getItem(position);
			
			((TextView)convertView.findViewById(R.id.row_firmware_info_version)).setText(f.getFullName(context));
			
			// Chooses the selected or normal background colour by comparing against
			// selectedFirmware.
			convertView.findViewById(R.id.row_firmware_info_background).setBackgroundColor(context.getResources().getColor(f == selectedFirmware ? R.color.RowFirmwareBackgroundSelected : R.color.RowFirmwareBackground));
			
			final ImageView dataView = (ImageView)convertView.findViewById(R.id.row_firmware_info_data);
			// A reused row's icon belongs to its new firmware; the earlier one's listener leaves it be.
			dataView.setTag(f);
			f.setDownloadListener(new Firmware.DownloadListener() {
				@Override
				public void onStart(Firmware firmware) {
					AnimationDrawable a = (AnimationDrawable)dataView.getBackground();
					a.start();
				}
				
				@Override
				public void onFinished(Firmware firmware) {
					if(dataView.getTag() == firmware)
						dataView.setBackgroundResource(R.drawable.download_completed);
				}
				
				@Override
				public void onError(Firmware firmware, VolleyError error) {
					// Only stops the animation if the icon still belongs to this firmware. The
					// no-internet message is shown either way.
					if(dataView.getTag() == firmware) {
						AnimationDrawable a = (AnimationDrawable)dataView.getBackground();
						a.stop();
					}
					MessageDialog.ShowMessage(context, context.getString(R.string.popup_firmware_message_no_internet));
				}
			});
				
			// A loaded firmware shows the completed icon; otherwise the animation drawable is set
			// but not started.
			dataView.setBackgroundResource(f.isDataLoaded() ? R.drawable.download_completed : R.drawable.download_animation); 
			
			// When no download is running, a tap starts one through the main request queue unless
			// the data is already loaded.
			if(!f.isDownloading())
				dataView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!f.isDataLoaded())
							f.loadData(MainActivity.GetMainRequestQueue(context));
					}
				});
			else {
				// The tap of a row reused from another firmware must not start that one's download.
				dataView.setOnClickListener(null);
				AnimationDrawable a = (AnimationDrawable)dataView.getBackground();
				a.start();
			}
			
			return convertView;
		}
		
	};
}
