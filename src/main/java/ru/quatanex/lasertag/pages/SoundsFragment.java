/*
 * Shows a page that lists sounds, plays one when its row is tapped, lets the user pick a sound
 * preset from a popup, and writes the sound data to tagers. The SoundAdapter built in onCreateView
 * holds the chosen preset and the raw data; the popup's choice updates both the adapter and the
 * preset button label. The write button opens a DiscoveryDialog created in onCreate, and its
 * confirm action opens a ProgressDialog that has this fragment as its target. execute writes the
 * adapter's raw data to each checked tager and scales each tager's progress into the one shared
 * callback.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.dialogs.DiscoveryDialog;
import ru.quatanex.lasertag.dialogs.MessageDialog;
import ru.quatanex.lasertag.dialogs.ProgressDialog;
import ru.quatanex.lasertag.popup.SoundPresetsPopup;

public class SoundsFragment extends Fragment implements ProgressDialog.DoBackgroundWork {
    /**
     * Casts the host activity, so the fragment must be hosted by a MainActivity or the cast throws
     * ClassCastException.
     */
    public MainActivity getActivityDB() {
        return (MainActivity) getActivity();
    }

    private View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once in onCreate, before onCreateView wires the write button to it;
        // discoveryDialogInteractions is already set because field initializers run at
        // construction.
        discoveryDialog = new DiscoveryDialog();
        discoveryDialog.setInteractions(discoveryDialogInteractions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_sounds, container, false);

        ListView soundsList = (ListView) mainView.findViewById(R.id.page_sounds_list);
        // Kept in a field because the row click handler, the preset popup and execute all read
        // this same adapter.
        soundsList.setAdapter(mSoundAdapter = new SoundAdapter(getActivityDB()));

        soundsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Passes the row id l, not the position, to the adapter.
                playSound(l);
            }
        });

        mSoundPresetPopup = new SoundPresetsPopup(getActivityDB(), new SoundPresetsPopup.OnChooseListener() {
            @Override
            public void OnChoose(int item) {
                // The adapter is updated first and then the label, so both show the same preset
                // index.
                mSoundAdapter.setPresetSoundIdx(item);
                updatePresetName(item);
            }
        });

        mainView.findViewById(R.id.page_sounds_panel_choose_preset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSoundPresetPopup.show(view);
            }
        });
        // Sets the first label from the adapter's current preset, since no popup choice has been
        // made yet.
        updatePresetName(mSoundAdapter.getPresetSoundIdx());

        mainView.findViewById(R.id.page_sounds_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discoveryDialog.show(getActivityDB());
            }
        });

        // The whole tree gets the light font first; the next three calls then give the regular
        // font to the two buttons and the panel header.
        FontHelper.applyFont(getActivity(), mainView, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), mainView.findViewById(R.id.page_sounds_panel_choose_preset), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), mainView.findViewById(R.id.page_sounds_write), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), mainView.findViewById(R.id.page_sounds_panel_header), "fonts/roboto_regular.ttf");

        return mainView;
    }

    /**
     * Maps preset indices 1 to 13 to their own name strings and puts the result on the preset
     * button.
     */
    protected void updatePresetName(int item) {
        int presetNameRes = 0;
        switch (item) {
            case 1:
                presetNameRes = R.string.sound_preset_name_001;
                break;
            case 2:
                presetNameRes = R.string.sound_preset_name_002;
                break;
            case 3:
                presetNameRes = R.string.sound_preset_name_003;
                break;
            case 4:
                presetNameRes = R.string.sound_preset_name_004;
                break;
            case 5:
                presetNameRes = R.string.sound_preset_name_005;
                break;
            case 6:
                presetNameRes = R.string.sound_preset_name_006;
                break;
            case 7:
                presetNameRes = R.string.sound_preset_name_007;
                break;
            case 8:
                presetNameRes = R.string.sound_preset_name_008;
                break;
            case 9:
                presetNameRes = R.string.sound_preset_name_009;
                break;
            case 10:
                presetNameRes = R.string.sound_preset_name_010;
                break;
            case 11:
                presetNameRes = R.string.sound_preset_name_011;
                break;
            case 12:
                presetNameRes = R.string.sound_preset_name_012;
                break;
            case 13:
                presetNameRes = R.string.sound_preset_name_013;
                break;
        }

        ((Button) mainView.findViewById(R.id.page_sounds_panel_choose_preset)).setText(getString(presetNameRes));
    }

    private SoundAdapter mSoundAdapter;
    private SoundPresetsPopup mSoundPresetPopup;

    private void playSound(long id) {
        mSoundAdapter.playSound(id);
    }

    private DiscoveryDialog discoveryDialog;
    /**
     * Adapts the discovery dialog for sound writing: confirming starts the progress dialog, and
     * the header and rows are switched out of name-entry mode.
     */
    private DiscoveryDialog.Interactions discoveryDialogInteractions = new DiscoveryDialog.Interactions() {

        @Override
        public void OnConfirmAction() {
            ProgressDialog pd = new ProgressDialog();
            // Makes this fragment the dialog's target fragment; this fragment is the object that
            // implements ProgressDialog.DoBackgroundWork.
            pd.setTargetFragment(SoundsFragment.this, 0);
            pd.show(getActivityDB());
        }

        @Override
        public String getNextActionName() {
            return getString(R.string.row_configuration_config);
        }

        @Override
        public void afterOnBodyViewCreated(DiscoveryDialog dialog, View DialogContent, Bundle savedInstanceState) {
            ((TextView) DialogContent.findViewById(R.id.dialog_statistics_discovery_header_player_name)).setText(R.string.page_configuration_column_type_title);
            // Hides the type column and turns off name entry, so each row shows its second type
            // label instead of the name field.
            DialogContent.findViewById(R.id.dialog_statistics_discovery_header_type).setVisibility(View.GONE);
            dialog.getAdapter().setIsEnterNameEnabled(false);
        }
    };

    /**
     * Checked tagers are collected first so that the progress share per tager can come from their
     * count.
     */
    @Override
    public void execute(final Action<Double> updateProgress) {

        ArrayList<Tager> tagers2Write = new ArrayList<>();
        for (Tager t : getActivityDB().getTagers())
            if (t.isChecked())
                tagers2Write.add(t);

        // Each tager gets an equal share of progress: with 4 checked tagers the step is 0.25. With
        // none, the step is infinite, but the loop below never runs.
        double step = 1 / (double) tagers2Write.size();
        boolean failed = false;
        for (Tager t : tagers2Write) {
            try {
                t.WriteSounds(mSoundAdapter.getRawData(), new Action<Double>() {
                    @Override
                    public void doAction(Double param) {
                        // Scales the tager's own report by step: with a step of 0.25, a report of
                        // 0.5 is passed on as 0.125.
                        updateProgress.doAction(param * step);
                    }
                });
            } catch (Exception e) {
                // A failure on one tager is logged, and writing goes on with the next one; the
                // user is told at the end.
                Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при записи звуков в тагер", e);
                failed = true;
            }
        }
        // One message covers every failure and appears only after all checked tagers have been
        // tried.
        if (failed)
            MessageDialog.ShowMessage(getActivity(), getString(R.string.message_device_failed));
    }

    @Override
    public void afterExecute() {

    }

    /**
     * Opens the same progress dialog as the discovery dialog's confirm action, but without the
     * tager selection step.
     */
    protected void writeSounds() {
        ProgressDialog pd = new ProgressDialog();
        pd.setTargetFragment(this, 0);
        pd.show(getActivityDB());
    }
}
