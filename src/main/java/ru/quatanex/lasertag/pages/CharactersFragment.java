/*
 * Shows the stored character presets (TagerParameters whose presetType is Character) as a grid of
 * tiles, and writes them to the tagers the user has checked. onCreate builds the discovery and
 * delete-confirmation dialogs. onCreateView wires the write button to the discovery dialog. After
 * the first layout pass, updateCharacterViews rebuilds the tiles from the cached list. Tiles open
 * a CharacterPopup for editing, a trailing tile creates a new character, and a confirmed discovery
 * opens a ProgressDialog whose target is this fragment, acting as the DoBackgroundWork
 * implementation (execute and afterExecute). The character list is queried once and then kept in
 * step by hand on every add and delete.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.commonlib.util.ScreenUtil;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.dialogs.ConfirmDialog;
import ru.quatanex.lasertag.dialogs.DiscoveryDialog;
import ru.quatanex.lasertag.dialogs.MessageDialog;
import ru.quatanex.lasertag.dialogs.ProgressDialog;
import ru.quatanex.lasertag.popup.CharacterPopup;

public class CharactersFragment extends Fragment implements ProgressDialog.DoBackgroundWork {
    private GridLayout gridLayout;
    /**
     * Null means the list has not been loaded yet. The add and delete callbacks change this field
     * directly, which is safe only because they are reached from tiles that updateCharacterViews
     * built after calling getCharacters.
     */
    private List<TagerParameters> characters = null;
    private View popupPlaceView;
    /**
     * Each tile takes 90% of a row's height, and the remaining 10% is split into a margin of about
     * 5% on each side. Width is the height times TILE_RATIO. For example, a 500px grid with 5 rows
     * gives 100px per row, so the tile is 90px high with 5px margins and 243px wide.
     */
    private final float TILE_HEIGHT_PERCENTAGE = 0.9f;
    private final float TILE_MARGIN_PERCENTAGE = (1 - TILE_HEIGHT_PERCENTAGE) / 2;
    private final float TILE_RATIO = 2.7f;
    private DiscoveryDialog discoveryDialog;
    private ConfirmDialog deleteConfirmDialog;

    public MainActivity getActivityDB() {
        return (MainActivity) getActivity();
    }

    public List<TagerParameters> getCharacters() {
        // The query runs only on the first call, and later calls return the same list object.
        if (characters == null) {
            characters = getActivityDB().getHelper().getTagerParametersDaoRe()
                    .queryForEq("presetType", TagerParameters.PresetType.Character);
        }
        return characters;
    }

    public CharactersFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        discoveryDialog = new DiscoveryDialog();
        discoveryDialog.setInteractions(discoveryDialogInteractions);

        deleteConfirmDialog = new ConfirmDialog();
        deleteConfirmDialog.setInteractions(deleteConfirmInteractions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_characters, container, false);
        gridLayout = (GridLayout) view.findViewById(R.id.page_characters_grid);
        popupPlaceView = view.findViewById(R.id.page_characters_popup);
        view.findViewById(R.id.page_characters_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discoveryDialog.show(getActivityDB());
            }
        });

        FontHelper.applyFont(getActivity(), view, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), view.findViewById(R.id.page_characters_write), "fonts/roboto_regular.ttf");

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid's height is still zero before layout, so tile sizes can only be worked out
        // here. The listener removes itself so this first build happens once; later rebuilds come
        // from the popup and delete callbacks.
        ViewTreeObserver observer = gridLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // different API for different versions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                updateCharacterViews();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void updateCharacterViews() {
        final int count = getCharacters().size();

        final int maxRows = gridLayout.getRowCount();
        // The row height is an integer division of the grid height by the row count, done before
        // the percentage is applied.
        final int tileHeight = (int) ((gridLayout.getHeight() / maxRows) * TILE_HEIGHT_PERCENTAGE);
        final int tileMargin = (int) ((gridLayout.getHeight() / maxRows) * TILE_MARGIN_PERCENTAGE);

        // Old tiles are cleared first so that repeated rebuilds do not stack duplicates.
        gridLayout.removeAllViews();

        int paddingLeft = gridLayout.getContext().getResources().getInteger(R.integer.fragment_characters_grid_padding_left);

        for (int i = 0; i < count; i++) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.height = tileHeight;
            params.width = (int) (tileHeight * TILE_RATIO);
            // Tiles with index below the row count get the left padding from the integer resource,
            // converted from dp to pixels; all later tiles use the plain tile margin.
            if (i >= maxRows) {
                params.leftMargin = tileMargin;
            }
            else {
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, getResources().getDisplayMetrics());
            }
            params.rightMargin = tileMargin;
            params.topMargin = tileMargin;
            params.bottomMargin = tileMargin;

            View view = View.inflate(getActivityDB(), R.layout.tile_character, null);
            view.setLayoutParams(params);
            gridLayout.addView(view);
            final TagerParameters parameters = getCharacters().get(i);
            TextView title = (TextView) view.findViewById(R.id.tile_character_title);
            title.setText(String.format("%d. %s", i+1, parameters.getTitle()));
            View delete = view.findViewById(R.id.tile_character_delete);
            // The first eight characters cannot be deleted, so their delete buttons are hidden.
            // For later tiles, the clicked preset is stored in tagerParametersToDelete before the
            // confirmation dialog opens.
            if (i < 8) {
                delete.setVisibility(View.GONE);
            }
            else {
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tagerParametersToDelete = parameters;
                        deleteConfirmDialog.show(getActivityDB());
                    }
                });
            }

            // The popup is given the screen height minus the top margin left free above it. Its
            // callback rebuilds the grid whatever Boolean it passes.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //-- высота, которую мы оставили сверху пустой
                    final int popupMarginTop = (int) popupPlaceView.getContext().getResources().getDimension(R.dimen.popup_characters_top_margin);
                    CharacterPopup characterPopup = new CharacterPopup(getActivityDB(),
                            popupPlaceView, ScreenUtil.getScreenHeight(popupPlaceView.getContext()) - popupMarginTop);
                    characterPopup.show(parameters, new Action<Boolean>() {
                        @Override
                        public void doAction(Boolean data) {
                            updateCharacterViews();
                        }
                    });
                }
            });
        }

        // The add tile appears only while there are fewer than 60 characters. Its left margin
        // follows the same rule as the loop, using count as its index.
        if (count < 60) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.height = tileHeight;
            params.width = (int) (tileHeight * TILE_RATIO);
            if (count >= maxRows) {
                params.leftMargin = tileMargin;
            }
            else {
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, getResources().getDisplayMetrics());
            }
            params.rightMargin = tileMargin;
            params.topMargin = tileMargin;
            params.bottomMargin = tileMargin;

            View view = View.inflate(getActivityDB(), R.layout.tile_character_add, null);
            view.setLayoutParams(params);
            gridLayout.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Dao<TagerParameters, String> dao = null;
                    // On SQLException the error is logged and the new TagerParameters is built
                    // with a null dao.
                    try {
                        dao = getActivityDB().getHelper().getDao(TagerParameters.class);
                    } catch (SQLException e) {
                        Log.e(PresetsFragment.class.getCanonicalName(), "Ошибка при создании DAO TagerParameters", e);
                    }
                    final TagerParameters tp = new TagerParameters(dao);
                    tp.setPresetType(TagerParameters.PresetType.Character);
                    final int popupMarginTop = (int) popupPlaceView.getContext().getResources().getDimension(R.dimen.popup_characters_top_margin);
                    CharacterPopup characterPopup = new CharacterPopup(getActivityDB(),
                            popupPlaceView, ScreenUtil.getScreenHeight(popupPlaceView.getContext()) - popupMarginTop);
                    characterPopup.show(tp, new Action<Boolean>() {
                        @Override
                        public void doAction(Boolean data) {
                            // The new preset is appended to the cached list whenever the popup's
                            // callback fires, regardless of its Boolean value, and then the grid
                            // is rebuilt to show it.
                            characters.add(tp);
                            updateCharacterViews();
                        }
                    });
                }
            });
        }
    }

    /* Content mediation & procedures implementation interface */

    @Override
    public void execute(Action<Double> updateProgress) {
        // Only tagers marked as checked in the activity's list receive the characters.
        ArrayList<Tager> tagers = new ArrayList<>(); //--Выбранные пользователем тагеры храним здесь

        MainActivity activity = getActivityDB();
        for (Tager tager : activity.getTagers()) {
            if(tager.isChecked()) tagers.add(tager);
        }
        List<TagerParameters> characters = getCharacters();

        // Each tager's own progress is multiplied by its share. For example, with 4 tagers the
        // step is 0.25, so a tager reporting 0.5 is forwarded as 0.125. With no checked tagers the
        // write loop never runs.
        Double step = 1d / tagers.size();
        boolean failed = false;
        for (Tager tager : tagers) {
            try {
                tager.WriteCharacters(characters, new CharProgressUpdate(step, updateProgress));
            } catch (Exception ex) {
                Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при записи персонажей в тагер", ex);
                failed = true;
            }
        }
        if (failed)
            MessageDialog.ShowMessage(activity, getString(R.string.message_device_failed));
    }

    @Override
    public void afterExecute() {

    }

    /**
     * Scales the progress values of one tager's write by the step before passing them to the
     * dialog's callback.
     */
    private class CharProgressUpdate implements Action<Double> {
        private Double step;
        private Action<Double> updateProgress;

        public CharProgressUpdate(Double step, Action<Double> updateProgress) {
            this.step = step;
            this.updateProgress = updateProgress;
        }

        @Override
        public void doAction(Double data) {
            updateProgress.doAction(data * step);
        }
    }

    /**
     * Set by a tile's delete button and read when the confirmation returns. A cancel leaves it set
     * until the next delete click overwrites it.
     */
    private TagerParameters tagerParametersToDelete = null;

    private ConfirmDialog.Interactions deleteConfirmInteractions = new ConfirmDialog.Interactions(){
        @Override
        public String getTitle(){
            return getString(R.string.dialog_confirm_delete_character_title);  }
        @Override
        public String getOkActionTitle(){
            return getString(R.string.action_delete);
        }
        @Override
        public String getCancelActionTitle(){
            return getString(R.string.dialog_statistics_game_action_cancel);
        }
        @Override
        public void onActionResult(boolean ok) {
            // On OK the preset is deleted from the database and removed from the cached list, the
            // pending field is cleared, and the grid is rebuilt. Cancel does nothing.
            if (ok) {
                getActivityDB().getHelper().getTagerParametersDaoRe().delete(tagerParametersToDelete);
                characters.remove(tagerParametersToDelete);
                tagerParametersToDelete = null;
                updateCharacterViews();
            }
        }
    };

    private DiscoveryDialog.Interactions discoveryDialogInteractions = new DiscoveryDialog.Interactions() {
        @Override
        public void OnConfirmAction() {
            // The progress dialog is targeted at this fragment, which implements
            // ProgressDialog.DoBackgroundWork through execute and afterExecute.
            ProgressDialog progressDialog = new ProgressDialog();
            progressDialog.setTargetFragment(CharactersFragment.this,0);
            progressDialog.show(getActivityDB());
        }

        @Override
        public String getNextActionName() {
            return getString(R.string.row_configuration_config);
        }

        @Override
        public void afterOnBodyViewCreated(DiscoveryDialog dialog, View body, Bundle savedInstanceState) {
            TextView title = (TextView)body.findViewById(R.id.dialog_statistics_discovery_header_player_name);
            title.setText(R.string.page_configuration_column_type_title);
            body.findViewById(R.id.dialog_statistics_discovery_header_type).setVisibility(View.GONE);
            dialog.getAdapter().setIsEnterNameEnabled(false);
        }
    };
}
