/*
 * Drives MainActivity through its own views with no device connected. It covers the home screen on
 * a new database, menu and title navigation, the pull-to-search gesture and back handling, preset
 * and character create, edit and delete, dialogs kept across recreate, and sound preview playback.
 * Interaction goes through the inherited click, popup, dialog, idle, waitFor and recreate helpers.
 * Results are checked both on screen and in the database through saved().
 */
package ru.quatanex.lasertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quatanex.commonlib.Components.SeekBar;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.dialogs.MessageDialog;
import ru.quatanex.lasertag.pages.CharactersFragment;
import ru.quatanex.lasertag.pages.ConfigurationFragment;
import ru.quatanex.lasertag.pages.FirmwareFragment;
import ru.quatanex.lasertag.pages.PresetsFragment;
import ru.quatanex.lasertag.pages.SoundAdapter;
import ru.quatanex.lasertag.pages.SoundsFragment;
import ru.quatanex.lasertag.pages.StatisticsGamesFragment;

/** The jobs that need no device, through MainActivity's own views. */
public class ScreensTest extends AppHost {
    /**
     * MENU, TITLES and PAGES are parallel arrays: index i in each refers to the same page, so
     * their orders must match.
     */
    static final int[] MENU = {R.id.menu_configuration, R.id.menu_preset, R.id.menu_statistics,
            R.id.menu_characters, R.id.menu_sounds, R.id.menu_firmware};
    static final int[] TITLES = {R.id.fragment_logo_configuration, R.id.fragment_logo_presets,
            R.id.fragment_logo_statistics, R.id.fragment_logo_characters, R.id.fragment_logo_sounds,
            R.id.fragment_logo_firmware};
    static final Class<?>[] PAGES = {ConfigurationFragment.class, PresetsFragment.class,
            StatisticsGamesFragment.class, CharactersFragment.class, SoundsFragment.class, FirmwareFragment.class};

    /**
     * The activity's database helper, used by the assertions to read back what the screens stored.
     */
    DB db() {
        return activity.getHelper();
    }

    /**
     * Returns every TagerParameters row whose preset-type field equals the given type, so presets
     * and characters are counted separately.
     */
    List<TagerParameters> saved(TagerParameters.PresetType type) {
        return db().getTagerParametersDaoRe().queryForEq(TagerParameters.FIELD_PRESET_TYPE, type);
    }

    /**
     * The fragment now held in pageHolder; on the home screen this is a
     * MainActivity.PlaceholderFragment.
     */
    Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.pageHolder);
    }

    /**
     * The view with this id must be a TextView; any other view type throws ClassCastException.
     */
    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheHomeScreenOnANewDatabase() {
        assertTrue(activity.findViewById(R.id.menu_logo).isShown());
        for (int i = 0; i < MENU.length; i++) {
            assertTrue(activity.findViewById(MENU[i]).isShown());
            assertTrue(activity.findViewById(TITLES[i]).isShown());
        }
        // The version label is compared as rendered under the test's Russian resources.
        assertEquals("Версия 9.3.9", text(activity.getWindow().getDecorView(), R.id.fragment_logo_build_version));
        // A new database is seeded with 8 presets and 8 characters.
        assertEquals(8, saved(TagerParameters.PresetType.Preset).size());
        assertEquals(8, saved(TagerParameters.PresetType.Character).size());
        // The stand-in server's catalog is news on a new database.
        assertTrue(activity.findViewById(R.id.menu_firmware_bubble).isShown());
    }

    @Test
    public void menuItemsAndTitlesOpenPagesLogoGoesHomeDoubleBackExitsWhileSearching() {
        // For each page, a menu click opens it and hides menu_titles, the logo brings back the
        // placeholder and the titles, and the matching title then opens the same page again.
        for (int i = 0; i < MENU.length; i++) {
            click(MENU[i]);
            assertEquals(PAGES[i], page().getClass());
            assertTrue(page().getView().isShown());
            assertFalse(activity.findViewById(R.id.menu_titles).isShown());
            click(R.id.menu_logo);
            assertTrue(page() instanceof MainActivity.PlaceholderFragment);
            assertTrue(activity.findViewById(R.id.menu_titles).isShown());
            assertTrue(activity.findViewById(R.id.fragment_logo_build_version).isShown());
            click(TITLES[i]);
            assertEquals(PAGES[i], page().getClass());
        }
        // After the firmware page has been visited, the bubble is no longer shown.
        assertFalse(activity.findViewById(R.id.menu_firmware_bubble).isShown());

        // A pull on the configuration list starts a search; back is pressed twice in its dialog.
        click(R.id.menu_configuration);
        ListView list = page().getView().findViewById(R.id.page_configuration_devices_list);
        // All three events share downTime t and are 100 ms apart. The down event is at y=10, and
        // the move and up are at y=800, giving a 790 px downward pull at x=100.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], 100, i == 0 ? 10 : 800, 0));
        // The search dialog shows; the search's broadcasts still wait on the main looper.
        activity.getFragmentManager().executePendingTransactions();
        // The first back press in the search dialog keeps the activity open and only the second
        // one finishes it.
        dialog().onBackPressed();
        assertFalse(activity.isFinishing());
        dialog().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presetsAreCreatedEditedAndDeletedAfterConfirming() {
        // getRootView gives the whole window, so page fields can be read by id from one root.
        View view = click(R.id.menu_preset).getRootView();
        Gallery gallery = view.findViewById(R.id.page_presets_gallery);
        assertEquals(8, gallery.getCount());
        TagerParameters chosen = (TagerParameters) gallery.getSelectedItem();
        // The health label shows the selected preset's health value string.
        assertEquals(chosen.getParameter(TagerParameters.ParameterTypes.Health).getStringValue(), text(view, R.id.page_presets_health));

        click(R.id.page_presets_action_create);
        ((EditText) popup().findViewById(R.id.popup_configuration_title)).setText("штурм");
        // The title is typed in lower case and is stored upper case, as the check on getTitle
        // below shows.
        click(popup().findViewById(R.id.popup_configuration_actionButton));
        assertEquals(9, saved(TagerParameters.PresetType.Preset).size());
        // The new preset is the ninth, so it sits at position 8. The gallery selects it later,
        // which is why the test waits.
        waitFor(() -> gallery.getSelectedItemPosition() == 8);
        TagerParameters created = (TagerParameters) gallery.getSelectedItem();
        assertEquals("ШТУРМ", created.getTitle());

        // The new preset renamed, its health (the popup's first row) moved to 250.
        click(R.id.page_presets_action_edit);
        ((EditText) popup().findViewById(R.id.popup_configuration_title)).setText("засада");
        ListView rows = popup().findViewById(R.id.popup_configuration_list_params);
        ((SeekBar) rows.getChildAt(0)).setProgress(250);
        click(popup().findViewById(R.id.popup_configuration_actionButton));
        // The page refreshes as soon as the popup's action button is pressed.
        assertEquals("250", text(view, R.id.page_presets_health));
        TagerParameters edited = db().getTagerParametersDaoRe().queryForId(created.get_id());
        assertEquals("ЗАСАДА", edited.getTitle());
        assertEquals(250, (int) edited.getParameter(TagerParameters.ParameterTypes.Health).getValue());

        click(R.id.page_presets_action_delete);
        // Cancelling the confirmation deletes nothing; the count stays at 9.
        click(dialog().findViewById(R.id.dialog_confirm_action_cancel));
        assertEquals(9, saved(TagerParameters.PresetType.Preset).size());
        click(R.id.page_presets_action_delete);
        // Confirming removes the row: the count returns to 8, queryForId finds nothing, and the
        // gallery shrinks to 8.
        click(dialog().findViewById(R.id.dialog_confirm_action_ok));
        assertEquals(8, saved(TagerParameters.PresetType.Preset).size());
        assertNull(db().getTagerParametersDaoRe().queryForId(created.get_id()));
        assertEquals(8, gallery.getCount());
    }

    @Test
    public void dialogsShownWhileTheActivityIsRebuilt() {
        // A delete confirmation open during a rotation: the page deletes after it as before.
        click(R.id.menu_preset);
        click(R.id.page_presets_action_delete);
        // The delete confirmation is open while the activity is recreated. The rebuilt page then
        // opens a new one, and only one deletion happens: 8 seeded presets become 7.
        recreate();
        click(R.id.page_presets_action_delete);
        click(dialog().findViewById(R.id.dialog_confirm_action_ok));
        assertEquals(7, saved(TagerParameters.PresetType.Preset).size());

        String message = activity.getString(R.string.popup_firmware_message_no_internet);
        MessageDialog.ShowMessage(activity, message);
        // The looper is run so that the message dialog is shown before recreate.
        idle();
        recreate();
        // After recreate the rebuilt dialog still shows the same message text.
        assertEquals(message, text(dialog().getWindow().getDecorView(), R.id.dialog_message_title));
    }

    @Test
    public void charactersAreAddedEditedAndDeletedFromTheNinthOn() {
        click(R.id.menu_characters);
        ViewGroup grid = page().getView().findViewById(R.id.page_characters_grid);
        // The grid fills later, so the test waits for its first child.
        waitFor(() -> grid.getChildCount() > 0);
        // Nine tiles: the 8 seeded characters plus one more tile at index 8, which opens the
        // create popup when clicked.
        assertEquals(9, grid.getChildCount());
        // The eighth character (index 7) shows no delete button; from the test name, deletion
        // starts with the ninth.
        assertFalse(grid.getChildAt(7).findViewById(R.id.tile_character_delete).isShown());

        click(grid.getChildAt(8));
        ((EditText) popup().findViewById(R.id.popup_character_title)).setText("снайпер");
        click(popup().findViewById(R.id.popup_character_actionButton));
        assertEquals(9, saved(TagerParameters.PresetType.Character).size());
        // The new character takes index 8, and the grid grows to 10 tiles. Its title is its
        // position plus one and upper case: "9. СНАЙПЕР".
        assertEquals(10, grid.getChildCount());
        assertEquals("9. СНАЙПЕР", text(grid.getChildAt(8), R.id.tile_character_title));

        // The first character, renamed and given the tenth sound from the sound list.
        click(grid.getChildAt(0));
        View character = popup();
        ((EditText) character.findViewById(R.id.popup_character_title)).setText("медик");
        click(character.findViewById(R.id.popup_character_sound));
        ((ListView) popup().findViewById(R.id.popup_sounds_list_view)).performItemClick(null, 9, 9);
        assertEquals("10. " + activity.getString((int) SoundAdapter.soundsTable[9].first),
                text(character, R.id.popup_character_sound));
        click(character.findViewById(R.id.popup_character_actionButton));
        assertEquals("1. МЕДИК", text(grid.getChildAt(0), R.id.tile_character_title));
        TagerParameters first = saved(TagerParameters.PresetType.Character).get(0);
        assertEquals("МЕДИК", first.getTitle());
        assertEquals(9, (int) first.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).getValue());

        // Deletes the ninth character, the one just created. After confirmation 8 remain, and the
        // grid is back to 9 tiles.
        click(grid.getChildAt(8).findViewById(R.id.tile_character_delete));
        click(dialog().findViewById(R.id.dialog_confirm_action_ok));
        assertEquals(8, saved(TagerParameters.PresetType.Character).size());
        assertEquals(9, grid.getChildCount());

        // Rotated, the page is built again.
        recreate();
        ViewGroup rebuilt = page().getView().findViewById(R.id.page_characters_grid);
        waitFor(() -> rebuilt.getChildCount() > 0);
        assertEquals(9, rebuilt.getChildCount());
    }

    @Test
    public void soundPresetIsChosenAndASoundPlays() throws Exception {
        click(R.id.menu_sounds);
        ListView list = page().getView().findViewById(R.id.page_sounds_list);
        SoundAdapter adapter = (SoundAdapter) list.getAdapter();
        // The sound list has 61 rows (indices 0 to 60).
        assertEquals(61, adapter.getCount());

        click(R.id.page_sounds_panel_choose_preset);
        click(popup().findViewById(R.id.popup_sound_preset_005));
        assertEquals(activity.getString(R.string.sound_preset_name_005), text(page().getView(), R.id.page_sounds_panel_choose_preset));
        // Raw data loads after the preset is chosen; once the last row (60) has data, every row is
        // expected to be ready.
        waitFor(() -> adapter.getRawData().get(60) != null);
        byte[] expected;
        try (InputStream in = activity.getAssets().open("sounds/5/" + adapter.getItem(0).second)) {
            // The expected bytes come from preset 5's asset file for row 0, passed through the
            // adapter's own getData. The displayed duration is that byte count divided by 11025.0
            // and formatted with page_sounds_duration_format.
            expected = adapter.getData(in.readAllBytes());
        }
        assertEquals(String.format(activity.getString(R.string.page_sounds_duration_format), expected.length / 11025.0),
                text(list.getChildAt(0), R.id.row_sound_column_duration));

        List<byte[]> played = new ArrayList<>();
        // Every chunk written to an AudioTrack is recorded, so one tap must give exactly one write
        // equal to the expected bytes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(1, played.size());
        assertTrue(Arrays.equals(expected, played.get(0)));
    }
}
