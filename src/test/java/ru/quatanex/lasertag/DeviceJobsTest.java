package ru.quatanex.lasertag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import ru.quatanex.commonlib.Components.SeekBar;
import ru.quatanex.commonlib.system.PicFirmware;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.Firmware;
import ru.quatanex.lasertag.data.TagerParameter;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.data.TagerParameters.ParameterTypes;
import ru.quatanex.lasertag.pages.SoundAdapter;
import ru.quatanex.lasertag.pages.StatisticsGameFragment;
import ru.quatanex.lasertag.pages.StatisticsPlayerFragment;
import ru.quatanex.stubs.FirmwareServer;
import ru.quatanex.stubs.StandInDevice;
import ru.quatanex.stubs.StandInRadio;

/**
 * The jobs that need devices, through MainActivity and its pages as the user drives them, against
 * AppHost's stand-ins and a version-6 rifle, with location on.
 */
public class DeviceJobsTest extends AppHost {
    /**
     * The current activity's database helper, taken in switchOn so that each test reads the
     * database its own activity opened.
     */
    private DB db;

    @Before
    public void switchOn() {
        // Added after AppHost's devices, so every test also has a generation-6 rifle in range,
        // which the configuration page is expected to leave out of its list.
        StandInRadio.addDevice(new StandInDevice("lw_rifle", "00:11:22:33:44:06", 60412, 6001));
        // Turns on the GPS provider in the shadow LocationManager before any page starts a search.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        db = activity.getHelper();
    }

    private static void await(String what, BooleanSupplier done) {
        // Unlike AppHost.waitFor, which returns quietly at its 10 s limit, this fails the test
        // after 20 s and names what it was waiting for.
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("timed out: " + what);
            idle();
            sleep(5);
        }
        // One more frame after the condition holds lets main-looper work posted by the last step
        // run before the caller asserts.
        idle();
    }

    /** A tap on an enabled view. */
    private static void press(View parent, int id) {
        View view = parent.findViewById(id);
        // Fails the test on a disabled control, so a press never does nothing without notice.
        assertTrue(view.isEnabled());
        view.performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void press(Dialog dialog, int id) {
        press(dialog.getWindow().getDecorView(), id);
    }

    private static View row(ListView list, int position) {
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible one; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        // performItemClick reaches the list's item click listener with the row view, position and
        // id, as a real tap would.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void hold(ListView list, int position) {
        // performLongClick returns true only when a listener handled it, so a row with no
        // long-press action fails the test here.
        assertTrue(row(list, position).performLongClick());
        idle();
    }

    /** Types into the text dialog and confirms. */
    private static void enter(String text) {
        // Takes the latest dialog, so the text dialog must be the one opened last.
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.dialog_enter_string_value)).setText(text);
        press(dialog, R.id.dialog_enter_string_action_ok);
    }

    /** The user pulls the list down and lets go. */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, a move to y 900 and an up at y 900, all in the list's coordinates, form
        // one long downward drag that the list takes as a pull to search.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 900, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 900, 0));
        idle();
    }

    private Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.pageHolder);
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The discovery dialog's rifle list, after a search unless it lists rifles already. */
    private static ListView rifles(Dialog discovery) {
        ListView list = discovery.findViewById(R.id.dialog_statistics_discovery_devices_list);
        // A count of 1 is the header row alone, so no rifles are listed yet and a pull starts a
        // search, which is over once update_view is gone.
        if (list.getAdapter().getCount() == 1) {
            pull(list);
            await("rifles read", () -> discovery.findViewById(R.id.update_view).getVisibility() == View.GONE);
        }
        return list;
    }

    /** The discovery dialog's rows in list order: null unchecked, else checked with that player name ("" none). */
    private void choose(String... names) {
        Dialog discovery = dialog();
        ListView list = rifles(discovery);
        for (int i = 0; i < names.length; i++) {
            // Position 0 is the header, so names[i] applies to row i+1.
            View row = row(list, i + 1);
            // Toggles the check only when its state differs from what names[i] asks, so a row that
            // is already right is left alone.
            if (((CompoundButton) row.findViewById(R.id.row_dialog_discovery_check)).isChecked() != (names[i] != null))
                press(row, R.id.row_dialog_discovery_check);
            // An empty name checks the row but leaves its name field as shown.
            if (names[i] != null && !names[i].isEmpty())
                ((TextView) row.findViewById(R.id.row_dialog_discovery_player_name)).setText(names[i]);
        }
        // Tests view recycling before moving on, so a reused row that changed a device's check
        // would be caught here.
        reuseRow(list);
        press(discovery, R.id.dialog_statistics_discovery_action_next);
    }

    /** A row made for a checked device, shown again for an unchecked one: the first stays checked. */
    private static void reuseRow(ListView list) {
        // The header adapter is unwrapped so that positions match the BTDevice items.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int on = -1, off = -1;
        for (int i = 0; i < rows.getCount(); i++)
            if (((BTDevice) rows.getItem(i)).isChecked()) on = i; else off = i;
        // Needs one of each; with all rows checked or none there is nothing to recycle.
        if (on < 0 || off < 0) return;
        // Builds a view for the checked item, then passes it as convertView for the unchecked one,
        // as ListView does when it recycles; binding the unchecked item into it must not uncheck
        // the first device.
        rows.getView(off, rows.getView(on, null, list), list);
        assertTrue(((BTDevice) rows.getItem(on)).isChecked());
    }

    @Test
    public void statistics() {
        // Rifle 7: player 3 of the red team, hit 4 times by player 5; rifle 8: player 5, blue, hit twice by player 3.
        rifle7.poke(0xC0, 1, 3);
        rifle7.setStatistics(5, 4, 1);
        System.arraycopy(new int[]{20, 1, 2, 3, 15}, 0, rifle7.counters, 0, 5);
        // Parameters 1 and 2 hold the player number and team on this device, going by the comment
        // above: player 5, team 1 for blue.
        rifle8.parameters.put(1, 5);
        rifle8.parameters.put(2, 1);
        rifle8.setStatistics(3, 2, 0);
        System.arraycopy(new int[]{10, 0, 1, 5, 15}, 0, rifle8.counters, 0, 5);
        zombie.parameters.put(1, 7);
        zombie.parameters.put(2, 2);

        click(R.id.menu_statistics);
        click(R.id.page_statistics_action_add);
        enter("Финал");
        // Checks and names the first two rows; the third row is left as it is.
        choose("Иван", "Пётр");
        assertEquals(3, activity.getTagers().size());
        await("game page", () -> page() instanceof StatisticsGameFragment);
        assertEquals("Финал", text(R.id.page_statistics_game_title));
        ListView players = activity.findViewById(R.id.page_statistics_players_list);
        assertEquals(2, players.getAdapter().getCount());
        assertEquals("16.00", text(R.id.page_statistics_game_diagram_rating_legend_text_1));
        assertEquals("80.00", text(R.id.page_statistics_game_diagram_rating_legend_text_2));
        // The legends follow the teams, and two teams played, so the third entry stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.page_statistics_game_diagram_rating_legend_3).getVisibility());
        int[] medals = {R.id.page_statistics_game_medal_warrior, R.id.page_statistics_game_medal_invulnerable, R.id.page_statistics_game_medal_sniper,
                R.id.page_statistics_game_medal_destroyer, R.id.page_statistics_game_medal_rambo, R.id.page_statistics_game_medal_kamikaze};
        // The first four medals go to the second player and the last two to the first.
        for (int i = 0; i < medals.length; i++)
            assertEquals(i < 4 ? "Пётр" : "Иван", text(medals[i]));

        // More players: the zombie, nameless.
        click(R.id.page_statistics_game_add);
        // Leaves the first two rows unchecked and checks the third without a name.
        choose(null, null, "");
        // The new player appears only after the device has been read, so this polls instead of
        // asserting at once.
        await("third player", () -> players.getAdapter().getCount() == 3);
        // With no name given, the row shows a default name built from the player number 7 set in
        // the zombie's parameter 1.
        assertEquals("Игрок 7", ((TextView) row(players, 2).findViewById(R.id.row_statistics_player)).getText().toString());

        // Rename the third player.
        hold(players, 2);
        // The long press opens an actions dialog, and its edit button opens the text dialog that
        // enter fills in.
        press(dialog(), R.id.dialog_actions_edit);
        enter("Зомби");
        assertEquals("Зомби", ((TextView) row(players, 2).findViewById(R.id.row_statistics_player)).getText().toString());
        // The player page.
        tap(players, 1);
        // Position 1 is the second player, and the tap puts its page in place of the game page.
        assertTrue(page() instanceof StatisticsPlayerFragment);
        assertEquals("Пётр", text(R.id.page_statistics_player_title));
        assertEquals("10.0", text(R.id.page_statistics_player_value_shots_count));
        // Player 5 fired 10 shots, the first counter set on rifle 8, and rifle 7 records 4 hits by
        // player 5, so accuracy is 4/10 = 40.0.
        assertEquals("40.0", text(R.id.page_statistics_player_value_accuracy));
        click(R.id.page_statistics_player_back);
        // Delete the first: the red team is gone and the second has no one left that it hit.
        ListView left = activity.findViewById(R.id.page_statistics_players_list);
        hold(left, 0);
        press(dialog(), R.id.dialog_actions_delete);
        // Deleting asks for confirmation in a second dialog.
        press(dialog(), R.id.dialog_confirm_action_ok);
        assertEquals(2, left.getAdapter().getCount());
        // Two of the three player rows remain in the database, not only on screen.
        assertEquals(2, db.getPlayerDaoRe().countOf());
        assertEquals(View.GONE, activity.findViewById(R.id.page_statistics_game_diagram_rating_legend_1).getVisibility());
        assertEquals("0.00", text(R.id.page_statistics_game_diagram_rating_legend_text_2));
        click(R.id.page_statistics_game_back);

        // Rename and delete the game.
        ListView games = activity.findViewById(R.id.page_statistics_games_list);
        hold(games, 0);
        press(dialog(), R.id.dialog_actions_edit);
        enter("Полуфинал");
        // The new title is written to the database, not only shown in the list.
        assertEquals("Полуфинал", db.getGameDaoRe().queryForAll().get(0).getTitle());
        hold(games, 0);
        press(dialog(), R.id.dialog_actions_delete);
        press(dialog(), R.id.dialog_confirm_action_ok);
        // Deleting the game empties both the table and the list.
        assertEquals(0, db.getGameDaoRe().countOf());
        assertEquals(0, games.getAdapter().getCount());
    }

    /** The preset gallery of the configuration popup: picks one and confirms. */
    private void choosePreset(int position) {
        // The configuration popup must be the popup shown last.
        View popup = popup();
        ((Gallery) popup.findViewById(R.id.popup_configuration_preset_selector)).setSelection(position);
        // One frame lets the gallery's new selection take effect before the confirm button is
        // pressed.
        idle();
        press(popup, R.id.popup_configuration_actionButton);
    }

    /** A parameter as the stand-in keeps it: by address in generation 7 memory, else by number. */
    private static int onDevice(StandInDevice device, ParameterTypes type) {
        if (device.name.equals("lw_rifle"))
            return device.peek(type.getAddress() & 0xFF, type.getParamSize() == TagerParameter.ParamSize.BYTE ? 1 : 2);
        return device.kept.get((int) type.getParamNumber());
    }

    @Test
    public void configuration() {
        click(R.id.menu_configuration);
        ListView list = activity.findViewById(R.id.page_configuration_devices_list);
        pull(list);
        // The choose-preset title is enabled only once the search has read the rifles, so it marks
        // the end of reading.
        await("rifles read", () -> activity.findViewById(R.id.page_configuration_title_choosePreset).isEnabled());
        // The version-6 rifle is dropped.
        assertEquals(3, list.getAdapter().getCount() - 1);
        // Version 70502 is shown in dotted form as 7.05.02.
        assertEquals("7.05.02", text(row(list, 1), R.id.row_configuration_version));
        assertEquals("8001", text(row(list, 2), R.id.row_configuration_serialNumber));
        assertEquals("Zombie", text(row(list, 3), R.id.row_configuration_type));

        // One preset for all, the third; rifle 8 its own, the fifth (after its own parameters).
        List<TagerParameters> presets = TagerParameters.GetTagerParametersNotHidden(db);
        click(R.id.page_configuration_title_choosePreset);
        choosePreset(2);
        press(row(list, 2), R.id.row_configuration_choosePreset);
        // Position 0 of a row's gallery is the device's own parameters, so position 5 here is
        // presets.get(4), which the checks below use for rifle 8.
        choosePreset(5);
        // The zombie's setup: health first.
        press(row(list, 3), R.id.row_configuration_choosePreset);
        ListView setup = popup().findViewById(R.id.popup_configuration_list_params);
        ((SeekBar) setup.getChildAt(0)).setProgress(250);
        press(popup(), R.id.popup_configuration_actionButton);

        // Rifle 7: green team, id from the wheel dragged up by about two rows, the three switches.
        press(row(list, 1), R.id.row_configuration_color);
        press(popup(), R.id.popup_team_color_selection_green);
        press(row(list, 1), R.id.row_configuration_id);
        ListView wheel = popup().findViewById(R.id.popup_id_selector_list);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        for (int y = 190; y >= 100; y -= 10)
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 10, 100, 0));
        idle();
        // The drag of about 100 pixels leaves the wheel at id 2, which the row now shows.
        assertEquals("2", text(row(list, 1), R.id.row_configuration_id));
        press(row(list, 1), R.id.row_configuration_friendlyFire);
        press(row(list, 1), R.id.row_configuration_autoStart);
        // Each press toggles one switch: the checks below expect friendly fire 255 and AutoStart
        // and AutoReload inverted from the preset.
        press(row(list, 1), R.id.row_configuration_autoReload);

        // A tap on a row makes that rifle shoot.
        press(row(list, 2), R.id.row_configuration_click);
        await("demo shot", () -> rifle8.demoShots == 1);

        // The system-info switch swaps the row's switches for its version and serial.
        click(R.id.page_configuration_title_mode_switch);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.row_configuration_panel_system_info).getVisibility());
        // The switches become INVISIBLE rather than GONE while the system-info panel is shown.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.row_configuration_friendlyFire).getVisibility());
        click(R.id.page_configuration_title_mode_switch);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.row_configuration_friendlyFire).getVisibility());

        // Check all, none, then each row.
        click(R.id.page_configuration_title_check_panel);
        for (int i = 1; i <= 3; i++)
            assertTrue(((CompoundButton) row(list, i).findViewById(R.id.row_configuration_check)).isChecked());
        assertTrue(activity.findViewById(R.id.page_configuration_action_config).isEnabled());
        click(R.id.page_configuration_title_check_panel);
        // With no row checked, the write action is disabled.
        assertFalse(activity.findViewById(R.id.page_configuration_action_config).isEnabled());
        press(row(list, 1), R.id.row_configuration_check);
        reuseRow(list);
        for (int i = 2; i <= 3; i++)
            press(row(list, i), R.id.row_configuration_check);
        // The header check is fully opaque once every row has been checked one by one, as after
        // checking all.
        assertEquals(1f, activity.findViewById(R.id.page_configuration_title_check).getAlpha(), 0);

        assertTrue(activity.findViewById(R.id.page_configuration_action_config).isEnabled());
        click(R.id.page_configuration_action_config);
        // The write runs under a progress dialog that written() waits on.
        written();

        for (ParameterTypes type : TagerParameters.PresetParameterTypes) {
            // onDevice reads rifle 7 from memory by address, so it is compared only at types with
            // a nonzero address, and rifle 8 from the kept map, so only at types with a parameter
            // number; AutoStart and AutoReload on rifle 7 were toggled and are checked below.
            if (type != ParameterTypes.AutoStart && type != ParameterTypes.AutoReload && type.getAddress() != 0)
                assertEquals(type.name(), (int) presets.get(2).getParameter(type).getValue(), onDevice(rifle7, type));
            if (type.getParamNumber() >= 0)
                assertEquals(type.name(), (int) presets.get(4).getParameter(type).getValue(), onDevice(rifle8, type));
        }
        assertEquals(2, onDevice(rifle7, ParameterTypes.ID));
        // Team colour 3 is the green chosen in the colour popup.
        assertEquals(3, onDevice(rifle7, ParameterTypes.TeamColor));
        assertEquals(255, onDevice(rifle7, ParameterTypes.FriendlyFire));
        // The switch press inverts the preset: AutoStart 0 becomes 1, and AutoReload 1 becomes 0.
        assertEquals(presets.get(2).getParameter(ParameterTypes.AutoStart).getValue() == 0 ? 1 : 0, onDevice(rifle7, ParameterTypes.AutoStart));
        assertEquals(presets.get(2).getParameter(ParameterTypes.AutoReload).getValue() == 1 ? 0 : 1, onDevice(rifle7, ParameterTypes.AutoReload));
        assertEquals(250, onDevice(zombie, ParameterTypes.Health));
        assertEquals(7, zombie.kept.size());
    }

    /** Waits for the progress dialog of a write to close at 100%. */
    private static void written() {
        Dialog progress = dialog();
        // The percentage is read after the dialog has closed, so the last update it showed must be
        // 100%.
        await("written", () -> !progress.isShowing());
        assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.dialog_progress_percentage));
    }

    @Test
    public void charactersAndSoundsWritten() throws IOException {
        click(R.id.menu_characters);
        click(R.id.page_characters_write);
        // With none checked, the header checks every rifle and enables next; a second tap undoes both.
        Dialog discovery = dialog();
        ListView rifles = rifles(discovery);
        press(discovery, R.id.dialog_statistics_discovery_header_check_panel);
        for (int i = 1; i <= 3; i++)
            assertTrue(((CompoundButton) row(rifles, i).findViewById(R.id.row_dialog_discovery_check)).isChecked());
        assertTrue(discovery.findViewById(R.id.dialog_statistics_discovery_action_next).isEnabled());
        press(discovery, R.id.dialog_statistics_discovery_header_check_panel);
        assertFalse(discovery.findViewById(R.id.dialog_statistics_discovery_action_next).isEnabled());
        // Leaves rifle 7 unchecked and checks rifle 8 and the zombie, the two devices the loop
        // below inspects.
        choose(null, "", "");
        written();
        List<TagerParameters> characters = TagerParameters.GetAllCharacters(db);
        for (StandInDevice device : new StandInDevice[]{rifle8, zombie}) {
            assertEquals(characters.size(), device.characters.size());
            for (int slot = 1; slot <= characters.size(); slot++) {
                // Maps compare the parameter pairs regardless of the order in which they were
                // sent.
                Map<Integer, Integer> sent = new TreeMap<>(), arrived = new TreeMap<>();
                int sound = 0xFF;
                for (TagerParameter p : characters.get(slot - 1).getParameters()) {
                    // Parameters not in use must not arrive, so they are left out of the expected
                    // map.
                    if (!p.getIsInUsed()) continue;
                    if (p.getParameterType() == ParameterTypes.SoundEventNumber) sound = p.getValue();
                    else if (p.getParameterType().getParamNumber() >= 0) sent.put((int) p.getParameterType().getParamNumber(), p.getValue());
                }
                // kept[0] is the sound event number, 0xFF when no sound parameter is in use,
                // followed by pairs of parameter number and value.
                int[] kept = device.characters.get(slot);
                for (int i = 1; i < kept.length; i += 2) arrived.put(kept[i], kept[i + 1]);
                assertEquals(sound, kept[0]);
                assertEquals(sent, arrived);
            }
        }

        click(R.id.menu_sounds);
        SoundAdapter adapter = (SoundAdapter) ((ListView) activity.findViewById(R.id.page_sounds_list)).getAdapter();
        List<byte[]> sounds = adapter.getRawData();
        // Raw sound data loads after the page opens, and a null entry is still loading.
        await("sounds loaded", () -> !sounds.contains(null));
        click(R.id.page_sounds_write);
        // Only the second row, rifle 8, is checked, so the zombie must receive no sounds.
        choose(null, "", null);
        written();
        assertEquals(61, rifle8.sounds.size());
        for (int i = 0; i < 61; i++) {
            assertArrayEquals(sounds.get(i), rifle8.sounds.get(i + 1));
            // The played and sent data start with the whole data chunk of the preset's WAV file.
            byte[] wav = wavData("sounds/1/" + adapter.getItem(i).second);
            // The sent data may be longer than the WAV file's data chunk, so only its leading
            // bytes are compared.
            assertArrayEquals(wav, Arrays.copyOf(sounds.get(i), wav.length));
        }
        assertTrue(zombie.sounds.isEmpty());
    }

    private byte[] wavData(String asset) throws IOException {
        byte[] wav;
        try (InputStream in = activity.getAssets().open(asset)) {
            wav = in.readAllBytes();
        }
        // RIFF sizes are little-endian; for example a 16-byte chunk at offset 12 moves the search
        // to 12+8+16 = 36. A file with no data chunk makes the reads run past the array and throw.
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks follow the 12-byte RIFF header, each an id, a size and that many bytes.
        for (int chunk = 12; ; chunk += 8 + buffer.getInt(chunk + 4))
            if (new String(wav, chunk, 4, StandardCharsets.US_ASCII).equals("data"))
                return Arrays.copyOfRange(wav, chunk + 8, chunk + 8 + buffer.getInt(chunk + 4));
    }

    private static Firmware firmware(DB db, String serverId) {
        // get(0) throws when the server id was never stored, so a missing firmware fails the test
        // at once.
        return db.getFirmwareDaoRe().queryForEq(Firmware.FIELD_SERVER_ID, serverId).get(0);
    }

    private static View rowOf(ListView list, String serial) {
        // Searches only the views on screen, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.row_firmware_serialNumber);
            // Rows without a serial number view, such as the header, are skipped by the null
            // check.
            if (number != null && number.getText().toString().equals(serial))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + serial);
    }

    /** The device holds the downloaded firmware's code and EEPROM, the rest blank (0xFF). */
    private void assertFlashed(StandInDevice device, String serverId) throws IOException {
        PicFirmware image = firmware(db, serverId).getPicFirmware();
        byte[] flash = new byte[device.flash.length], memory = new byte[device.memory.length];
        // The expected memories are as large as the device's and all 0xFF, with the image's code
        // and EEPROM copied in from offset 0.
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(memory, (byte) 0xFF);
        System.arraycopy(image.mData, 0, flash, 0, image.mData.length);
        System.arraycopy(image.mEEPROM, 0, memory, 0, image.mEEPROM.length);
        // Checks that the device was flashed at all before comparing its contents.
        assertTrue(device.flashed);
        assertArrayEquals(flash, device.flash);
        assertArrayEquals(memory, device.memory);
    }

    @Test
    public void firmware() throws IOException {
        StandInDevice boot7 = StandInRadio.addDevice(new StandInDevice("lw_rifle", "00:11:22:33:55:07", 70003, 7101).bootGeometry(4, 64, 1, 16));
        StandInDevice boot8 = StandInRadio.addDevice(new StandInDevice("lw_rifle_v8", "00:11:22:33:55:08", 80003, 8101).bootGeometry(4, 64, 1, 16));
        // A third boot-mode device, of generation 6, which the list is expected to leave out.
        StandInRadio.addDevice(new StandInDevice("lw_rifle", "00:11:22:33:55:06", 60003, 6101).bootGeometry(4, 64, 1, 16));
        click(R.id.menu_firmware);
        ListView list = activity.findViewById(R.id.page_firmware_devices_list);
        pull(list);
        // The choose-for-all button is enabled once reading ends.
        await("devices read", () -> activity.findViewById(R.id.page_firmware_chooseVersionForAll).isEnabled());
        // Those in boot mode from generation 7 on, each with the newest firmware that fits.
        assertEquals(3, list.getAdapter().getCount() - 1);
        assertEquals(firmware(db, "fw-7-06-01").getFullName(activity), text(rowOf(list, "7101"), R.id.row_firmware_chooseVersion));
        assertEquals(firmware(db, "fw-9-01-05").getFullName(activity), text(rowOf(list, "8101"), R.id.row_firmware_chooseVersion));
        assertEquals(firmware(db, "fw-9-01-05").getFullName(activity), text(rowOf(list, "9001"), R.id.row_firmware_chooseVersion));
        // Version 90001 is shown in dotted form as 9.00.01.
        assertEquals("9.00.01", text(rowOf(list, "9001"), R.id.row_firmware_version));

        // All firmwares, newest first, the newest described with its date.
        click(R.id.page_firmware_action_allFirmwares);
        View popup = popup();
        ListView all = popup.findViewById(R.id.popup_firmware_list);
        assertEquals(4, all.getAdapter().getCount());
        String described = text(popup, R.id.popup_firmwares_description);
        assertTrue(described.startsWith(firmware(db, "fw-9-01-05").getFirmwareDescriptionLocalized(activity).getDescription()));
        assertTrue(described.contains(activity.getString(R.string.firmware_publish_date, "")));
        // Position 2 in the newest-first list is 7.06.01.
        tap(all, 2);
        assertTrue(text(popup, R.id.popup_firmwares_description).startsWith(firmware(db, "fw-7-06-01").getFirmwareDescriptionLocalized(activity).getDescription()));
        // 7.06.01 downloaded; 9.01.05's download fails once its row shows 7.06.01, in rifle 7's list.
        press(row(all, 2), R.id.row_firmware_info_data);
        await("downloaded", () -> firmware(db, "fw-7-06-01").isDataLoaded());
        // The server stops answering; the request times out.
        server.stop();
        // A socket that listens on the server's port but never answers lets the connection open
        // and leaves the request waiting until it times out, rather than being refused at once.
        try (ServerSocket silent = new ServerSocket(FirmwareServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
            press(row(all, 0), R.id.row_firmware_info_data);
            press(popup, R.id.popup_firmware_cancel);
            press(rowOf(list, "7101"), R.id.row_firmware_chooseVersion);
            // Waits inside the try block, so the silent socket stays open until the failure dialog
            // is shown.
            await("download failed", () -> dialog().findViewById(R.id.dialog_message_title) != null);
        }
        // The real server is back for the later downloads and for other tests.
        server.start(FirmwareServer.DEFAULT_PORT);
        assertEquals(activity.getString(R.string.popup_firmware_message_no_internet), text(dialog().getWindow().getDecorView(), R.id.dialog_message_title));
        press(dialog(), R.id.dialog_message_action_close);
        press(popup, R.id.popup_firmware_cancel);

        // 7.05.02 for all (the generation-7 rifle), 8.02.04 for the generation-8 one.
        click(R.id.page_firmware_chooseVersionForAll);
        // Position 3 of the list for all devices is 7.05.02.
        tap(all, 3);
        press(popup, R.id.popup_firmware_confirm);
        press(rowOf(list, "8101"), R.id.row_firmware_chooseVersion);
        // Rifle 8's list offers only the two firmwares that fit it.
        assertEquals(2, all.getAdapter().getCount());
        tap(all, 1);
        press(popup, R.id.popup_firmware_confirm);
        assertEquals(firmware(db, "fw-7-05-02").getFullName(activity), text(rowOf(list, "7101"), R.id.row_firmware_chooseVersion));
        assertEquals(firmware(db, "fw-8-02-04").getFullName(activity), text(rowOf(list, "8101"), R.id.row_firmware_chooseVersion));

        // Check all, none, then two rows.
        click(R.id.page_firmware_title_check_panel);
        for (String serial : new String[]{"7101", "8101", "9001"})
            assertTrue(((CompoundButton) rowOf(list, serial).findViewById(R.id.row_firmware_check)).isChecked());
        assertTrue(activity.findViewById(R.id.page_firmware_action_config).isEnabled());
        click(R.id.page_firmware_title_check_panel);
        assertFalse(activity.findViewById(R.id.page_firmware_action_config).isEnabled());
        press(rowOf(list, "7101"), R.id.row_firmware_check);
        press(rowOf(list, "8101"), R.id.row_firmware_check);
        // The headband's row stays unchecked, so it must not be flashed.
        reuseRow(list);
        assertTrue(activity.findViewById(R.id.page_firmware_action_config).isEnabled());
        click(R.id.page_firmware_action_config);
        written();
        assertFlashed(boot7, "fw-7-05-02");
        assertFlashed(boot8, "fw-8-02-04");
        assertFalse(headband.flashed);

        // Out of range, the flash fails and the user is told.
        StandInRadio.clear();
        click(R.id.page_firmware_action_config);
        await("failure told", () -> dialog().findViewById(R.id.dialog_message_title) != null);
        assertEquals(activity.getString(R.string.popup_firmware_message_update_failed), text(dialog().getWindow().getDecorView(), R.id.dialog_message_title));
    }

    /** A radio that will not search for an app without the scan permission, as Android 12 on. */
    @Implements(BluetoothAdapter.class)
    public static class ScanDeniedRadio extends StandInRadio {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            // Robolectric runs this in place of BluetoothAdapter.startDiscovery, so every search
            // attempt in this test meets a SecurityException.
            throw new SecurityException("Need android.permission.BLUETOOTH_SCAN");
        }
    }

    @Test
    @Config(shadows = ScanDeniedRadio.class)
    public void searchThatCannotStartEnds() {
        click(R.id.menu_configuration);
        pull(activity.findViewById(R.id.page_configuration_devices_list));
        Dialog search = dialog();
        // The search dialog is known by its title_subtitle_block; it must still close although the
        // search could not start.
        assertTrue(search.findViewById(R.id.title_subtitle_block) != null);
        await("search ended", () -> !search.isShowing());
    }

    /** A search's countdown ran out and the search ends within the 5 s left to it: no warning. */
    @Test
    public void searchEndingAfterItsCountdownWarnsOfNothing() {
        UpdateDialog dialog = new UpdateDialog();
        dialog.show(activity);
        idle();
        // The 1 s timers run out during the 2 s idle, and both are dismissed afterwards, within
        // the 5 s left to them.
        dialog.enableTimer(1000);
        List<String> told = new ArrayList<>();
        UpdateView view = new UpdateView(activity);
        view.setDismissListener(new UpdateView.DismissListener() {
            @Override
            public void onDismiss() {
                told.add("closed");
            }

            @Override
            public void onDismissWithBluetoothProblems() {
                told.add("Bluetooth problems");
            }
        });
        view.enableTimer(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dialog.dismiss();
        view.dismiss();
        // Six more seconds let any delayed warning come due; only the plain dismiss callback may
        // have been called, and no toast shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("closed"), told);
        assertNull(ShadowToast.getLatestToast());
    }
}
