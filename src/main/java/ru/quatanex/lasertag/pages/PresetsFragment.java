/*
 * Shows the stored presets in a horizontal gallery, with the parameters of the selected one in a
 * panel beside it, and lets the user create, edit and delete presets. The gallery's selection
 * listener fills fourteen text views through updateInterface. Create, edit and long press open one
 * shared ConfigurationPopup; when the popup reports back, they reload the adapter and refresh from
 * the gallery's selection. Delete goes through a confirm dialog that removes the selected row
 * through its DAO. The host activity must be an OrmLiteBaseActivity over DB, because every
 * database access casts getActivity() to it.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.dialogs.ConfirmDialog;
import ru.quatanex.lasertag.popup.ConfigurationPopup;

public class PresetsFragment extends Fragment implements View.OnClickListener {

    /**
     * Created in onCreateView. Each change below is followed by its notifyDataSetChanged, which
     * makes it reread presets from the database.
     */
    private PresetAdapter presetAdapter;
    private Gallery gallery;

    private ConfigurationPopup configurationPopup;
    private ConfirmDialog deleteConfirmDialog;

    /**
     * Callbacks for the delete confirmation. The titles are read from string resources when the
     * dialog asks for them. A positive answer deletes whichever preset the gallery has selected at
     * that moment and then reloads the adapter; with no selection nothing happens.
     */
    private ConfirmDialog.Interactions deleteConfirmInteractions = new ConfirmDialog.Interactions() {

        @Override
        public String getTitle() {
            return getString(R.string.dialog_confirm_delete_preset_title);
        }

        @Override
        public String getOkActionTitle() {
            return getString(R.string.action_delete);
        }

        @Override
        public String getCancelActionTitle() {
            return getString(R.string.dialog_statistics_game_action_cancel);
        }

        @Override
        public void onActionResult(boolean blnAction) {
            if (blnAction) {
                TagerParameters tagerParameters = (TagerParameters)gallery.getSelectedItem();
                if (tagerParameters != null) {
                    getActivityDB().getHelper().getTagerParametersDaoRe().delete(tagerParameters);
                    presetAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Unchecked cast: it throws ClassCastException if the fragment is hosted by any other activity
     * type.
     */
    protected OrmLiteBaseActivity<DB> getActivityDB() {
        return ((OrmLiteBaseActivity<DB>) this.getActivity());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog and its callbacks are bound once per fragment instance, before any view
        // exists. The callbacks only reach the gallery and adapter fields when the user answers,
        // which is after onCreateView has set them.
        this.deleteConfirmDialog = new ConfirmDialog();
        this.deleteConfirmDialog.setInteractions(this.deleteConfirmInteractions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_presets, container, false);
        this.gallery = (Gallery)view.findViewById(R.id.page_presets_gallery);
        this.presetAdapter = new PresetAdapter(this.getActivityDB());
        this.gallery.setAdapter(presetAdapter);
        // Selection callbacks are held back while the gallery is flung, so the detail panel
        // updates once for the banner where it settles, not for every banner it passes.
        this.gallery.setCallbackDuringFling(false);
        this.presetAdapter.notifyDataSetChanged();

        this.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TagerParameters tagerParameters = (TagerParameters)parent.getAdapter().getItem(pos);
                updateInterface(tagerParameters);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        this.gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens the editor only for the banner that is already the selection;
                // a press on a neighbouring banner does nothing. Returning false leaves the press
                // unconsumed.
                if (parent.getSelectedItemPosition() == position) {
                    TagerParameters tagerParameters = (TagerParameters)parent.getAdapter().getItem(position);
                    configurationPopup.show(tagerParameters, ConfigurationPopup.Mode.ModeEdit, new Action<Boolean>() {
                        @Override
                        public void doAction(Boolean data) {
                            presetAdapter.notifyDataSetChanged();
                            // The adapter has just reread its rows, so the panel is refreshed from
                            // the gallery's current selection rather than from the object captured
                            // before editing.
                            updateInterface((TagerParameters)gallery.getSelectedItem());
                        }
                    });
                }
                return false;
            }
        });

        // All three buttons are dispatched by onClick on their view ids.
        view.findViewById(R.id.page_presets_action_create).setOnClickListener(this);

        view.findViewById(R.id.page_presets_action_delete).setOnClickListener(this);

        view.findViewById(R.id.page_presets_action_edit).setOnClickListener(this);

        // Диалог редактирования
        View panelSettingTager = view.findViewById(R.id.page_presets_panel);

        // The popup is as tall as the screen minus a top offset taken from resources. A
        // 1920-pixel-high display with a 200-pixel offset gives a height of 1720.
        int configurationPopupTopOffset =  (int)panelSettingTager.getResources().getDimension(R.dimen.fragment_configuration_popup_top_offset);
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int dialogHeight = size.y - configurationPopupTopOffset;

        // One popup is shared by create, edit and long press, and it is anchored to the settings
        // panel.
        this.configurationPopup = new ConfigurationPopup(getActivityDB(), panelSettingTager, dialogHeight);

        // The light font is applied to the root view before the two button calls. That way the
        // regular font on the create and delete buttons is the last one set.
        FontHelper.applyFont(this.getActivity(), view, "fonts/roboto_light.ttf");
        FontHelper.applyFont(this.getActivity(), view.findViewById(R.id.page_presets_action_create), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(this.getActivity(), view.findViewById(R.id.page_presets_action_delete), "fonts/roboto_regular.ttf");

        return view;
    }

    /**
     * Fills one detail text view with the string form of one parameter. getView() is the
     * fragment's root, so this only works after onCreateView has returned a view.
     */
    public void setStringValueToTextView(TagerParameters tagerParameters, int textViewRes, TagerParameters.ParameterTypes parameterType) {
        TextView textView = (TextView)getView().findViewById(textViewRes);
        textView.setText(tagerParameters.getParameter(parameterType).getStringValue());
    }

    /**
     * Maps fourteen parameter types to their text views in the detail panel; any new parameter row
     * in the layout needs its own line here.
     */
    private void updateInterface(TagerParameters tagerParameters) {
        setStringValueToTextView(tagerParameters, R.id.page_presets_health, TagerParameters.ParameterTypes.Health);
        setStringValueToTextView(tagerParameters, R.id.page_presets_magazines, TagerParameters.ParameterTypes.Magazines);
        setStringValueToTextView(tagerParameters, R.id.page_presets_magazine_capacity, TagerParameters.ParameterTypes.MagazineCapacity);
        setStringValueToTextView(tagerParameters, R.id.page_presets_reload_time, TagerParameters.ParameterTypes.ReloadTime);
        setStringValueToTextView(tagerParameters, R.id.page_presets_fire_mode, TagerParameters.ParameterTypes.FireMode);
        setStringValueToTextView(tagerParameters, R.id.page_presets_rate_of_fire, TagerParameters.ParameterTypes.FireRate);
        setStringValueToTextView(tagerParameters, R.id.page_presets_damage, TagerParameters.ParameterTypes.Damage);
        setStringValueToTextView(tagerParameters, R.id.page_presets_shot_power, TagerParameters.ParameterTypes.ShotPower);
        setStringValueToTextView(tagerParameters, R.id.page_presets_overheating, TagerParameters.ParameterTypes.Overheating);
        setStringValueToTextView(tagerParameters, R.id.page_presets_time_to_start, TagerParameters.ParameterTypes.TimeToStart);
        setStringValueToTextView(tagerParameters, R.id.page_presets_glow_after_death, TagerParameters.ParameterTypes.GlowAfterDeath);
        setStringValueToTextView(tagerParameters, R.id.page_presets_shock_time, TagerParameters.ParameterTypes.ShockTime);
        setStringValueToTextView(tagerParameters, R.id.page_presets_invulnerability, TagerParameters.ParameterTypes.Invulnerability);
        setStringValueToTextView(tagerParameters, R.id.page_presets_idle_time, TagerParameters.ParameterTypes.IdleTime);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.page_presets_action_create:
                // If getDao throws, the error is logged and the new preset is still built, with a
                // null DAO.
                Dao<TagerParameters, Long> tagerParametersDao = null;
                try {
                    tagerParametersDao = getActivityDB().getHelper().getDao(TagerParameters.class);
                } catch (SQLException sqlException) {
                    Log.e(PresetsFragment.class.getCanonicalName(), "Ошибка при создании DAO TagerParameters", sqlException);
                }
                final TagerParameters newPreset = new TagerParameters(tagerParametersDao);
                this.configurationPopup.show(newPreset, ConfigurationPopup.Mode.ModeEdit, new Action<Boolean>() {
                    @Override
                    public void doAction(Boolean data) {
                        presetAdapter.notifyDataSetChanged();
                        // After saving, the adapter reloads and the gallery animates to the last
                        // position, count minus one, and selects whatever banner is there.
                        gallery.setSelection(presetAdapter.getCount() - 1, true);
                    }
                });
                break;

            case R.id.page_presets_action_delete:
                // The delete itself happens in deleteConfirmInteractions, once the user confirms.
                this.deleteConfirmDialog.show(this.getActivityDB());
                break;

            case R.id.page_presets_action_edit:
                TagerParameters tagerParameters = (TagerParameters)gallery.getSelectedItem();
                // With an empty gallery there is no selection, and the button does nothing.
                if (tagerParameters == null)
                    break;
                this.configurationPopup.show(tagerParameters, ConfigurationPopup.Mode.ModeEdit, new Action<Boolean>() {
                    @Override
                    public void doAction(Boolean data) {
                        presetAdapter.notifyDataSetChanged();
                        updateInterface((TagerParameters)gallery.getSelectedItem());
                    }
                });
                break;
        }
    }
}
