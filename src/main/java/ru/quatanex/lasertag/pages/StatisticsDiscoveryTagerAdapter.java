/*
 * Backs the list in the tager discovery dialog, with each row bound to a Tager from the list it
 * was given. Each row shows the tager's ID, team color, type, firmware version and serial number,
 * plus a check toggle and a player name field. Toggling and typing write straight back into that
 * Tager, and checkChanged then gets the new aggregate check state. A flag switches rows between
 * name-entry mode and a layout that shows only the type. Tapping a row's click area sends a demo
 * command in the background while that view spins.
 */
package ru.quatanex.lasertag.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.List;

import ru.quatanex.commonlib.Components.CircleView;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;

public class StatisticsDiscoveryTagerAdapter extends BaseAdapter {
    Context _context;
    LayoutInflater _lInflater;

    /**
     * True by default; when false, getView hides the name field and the first type label and shows
     * the second type label.
     */
    boolean isEnterNameEnabled = true;

    public boolean isEnterNameEnabled() {
        return isEnterNameEnabled;
    }

    public void setIsEnterNameEnabled(boolean isEnterNameEnabled) {
        this.isEnterNameEnabled = isEnterNameEnabled;
        // Tells the list its rows are stale, so they are rebuilt with the new visibility.
        notifyDataSetInvalidated();
    }

    List<Tager> mTagers;

    public StatisticsDiscoveryTagerAdapter(Context context, List<Tager> tagers) {
        _context = context;
        _lInflater = LayoutInflater.from(context);
        // The list reference is stored as given, so check and name edits change the caller's Tager
        // objects.
        mTagers = tagers;
    }

    @Override
    public int getCount() {
        return mTagers.size();
    }

    public boolean hasCheckedItems() {
        return mTagers.stream().anyMatch(item -> item.isChecked());
    }

    public boolean isAllChecked() {
        // An empty list counts as not all checked, even though allMatch alone would return true
        // for it.
        return !mTagers.isEmpty() && mTagers.stream().allMatch(item -> item.isChecked());
    }

    @Override
    public Object getItem(int position) {
        return mTagers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a tager's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = _lInflater.inflate(R.layout.row_dialog_discovery, parent, false);
            FontHelper.applyFont(_context, convertView, "fonts/roboto_light.ttf");
        }

        final Tager t = (Tager) getItem(position);

        ToggleButton cbCheck = (ToggleButton) convertView.findViewById(R.id.row_dialog_discovery_check);
        // A recycled row still has the previous tager's listener; clearing it before setChecked
        // stops that listener from writing this state into the old tager.
        cbCheck.setOnCheckedChangeListener(null);
        cbCheck.setChecked(t.isChecked());
        cbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            t.setChecked(isChecked);
            // Both aggregates are recomputed over the whole list after each toggle, and the call
            // is skipped when no listener is set.
            if (checkChanged != null) checkChanged.checkChanged(hasCheckedItems(), isAllChecked());
        });

        ((TextView) convertView.findViewById(R.id.row_dialog_discovery_id)).setText(String.valueOf(t.getParameters().getParameter(TagerParameters.ParameterTypes.ID).getValue()));
        ((CircleView) convertView.findViewById(R.id.row_dialog_discovery_color)).setBackgroundColor(TagersAdapter.getTeamColor(t, _context));

        TextView tvType = (TextView) convertView.findViewById(R.id.row_dialog_discovery_type);
        tvType.setText(t.getTypeName());

        TextView tvType2 = (TextView) convertView.findViewById(R.id.row_dialog_discovery_type_2);
        // Both type labels get the same text; the visibility block below picks which one is seen.
        tvType2.setText(t.getTypeName());

        ((TextView) convertView.findViewById(R.id.row_dialog_discovery_version)).setText(t.getFirmwareVersion());
        ((TextView) convertView.findViewById(R.id.row_dialog_discovery_serialNumber)).setText(t.getSerialNumber());

        EditText etPlayerName = (EditText) convertView.findViewById(R.id.row_dialog_discovery_player_name);
        // The row's watcher lives in the view's tag; removing it before setText stops a recycled
        // row from copying this tager's name into the tager it showed before.
        if (etPlayerName.getTag() != null)
            etPlayerName.removeTextChangedListener((TextWatcher) etPlayerName.getTag());
        etPlayerName.setText(t.mNamePlayer);

        TextWatcher textChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is stored in the tager at once, with no separate save step.
                t.mNamePlayer = editable.toString();
            }
        };
        etPlayerName.addTextChangedListener(textChangeListener);
        etPlayerName.setTag(textChangeListener);

        convertView.findViewById(R.id.row_dialog_discovery_click).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One full turn about the view's center every 2000 ms, repeated until
                // onPostExecute clears it.
                Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(2000);
                anim.setRepeatMode(Animation.RESTART);
                anim.setRepeatCount(Animation.INFINITE);

                v.clearAnimation();
                v.setAnimation(anim);

                AsyncTask<Void, Void, Void> demoTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Runs off the main thread; each of the four caught failures is only
                            // printed, and onPostExecute still stops the spin.
                            t.sendDemo();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (BTDevice.TimeoutException e) {
                            e.printStackTrace();
                        } catch (BTDevice.UnknownAnswerException e) {
                            e.printStackTrace();
                        } catch (BTDevice.NACKException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        v.clearAnimation();
                    }
                };
                demoTask.execute();

            }
        });

        // Name mode shows the editor and the first type label; the other mode shows only the
        // second type label.
        if (isEnterNameEnabled()) {
            etPlayerName.setVisibility(View.VISIBLE);
            tvType.setVisibility(View.VISIBLE);
            tvType2.setVisibility(View.GONE);
        } else {
            etPlayerName.setVisibility(View.GONE);
            tvType.setVisibility(View.GONE);
            tvType2.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public CheckChanged checkChanged;

    public interface CheckChanged {
        void checkChanged(boolean hasChecked, boolean allChecked);
    }
}
