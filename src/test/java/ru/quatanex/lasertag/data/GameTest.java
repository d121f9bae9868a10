/*
 * Tests database seeding and game statistics. openDatabase clears ORMLite's shared object cache
 * before opening a fresh DB, and playedGame stores a four-player game with its wounds, computes
 * its statistics and saves it. The tests reload that game by id, so every value checked is one
 * read back from the database. One test checks per-player figures and medals; the other checks the
 * HTML, XML and PDF reports built from the same game.
 */
package ru.quatanex.lasertag.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.quatanex.lasertag.R;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private Context context;
    private DB db;

    @Before
    public void openDatabase() {
        // The DAOs' object cache is shared by every DAO in the process: objects read from an
        // earlier test's database must not stand in for this one's.
        BaseDaoImpl.clearAllInternalObjectCaches();
        context = RuntimeEnvironment.getApplication();
        db = new DB(context);
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void newDatabaseHoldsThePresetsAndCharacters() {
        // Both lists come straight from a new database, so they hold only what DB seeds on
        // creation.
        List<TagerParameters> presets = TagerParameters.GetTagerParametersNotHidden(db);
        List<TagerParameters> characters = TagerParameters.GetAllCharacters(db);
        int[] presetNames = {R.string.preset_default_name_1, R.string.preset_default_name_2, R.string.preset_default_name_3,
                R.string.preset_default_name_4, R.string.preset_default_name_5, R.string.preset_default_name_6,
                R.string.preset_default_name_7, R.string.preset_default_name_8};
        int[] characterNames = {R.string.character_preset_default_name_001, R.string.character_preset_default_name_002,
                R.string.character_preset_default_name_003, R.string.character_preset_default_name_004,
                R.string.character_preset_default_name_005, R.string.character_preset_default_name_006,
                R.string.character_preset_default_name_007, R.string.character_preset_default_name_008};
        assertEquals(8, presets.size());
        assertEquals(8, characters.size());
        // Index i is matched against the i-th resource name, so both lists must come back in seed
        // order.
        for (int i = 0; i < 8; i++) {
            assertEquals(context.getString(presetNames[i]), presets.get(i).getTitle());
            assertEquals(context.getString(characterNames[i]), characters.get(i).getTitle());
        }
        // The first preset's fire rate is 600 and the first character's is 580, which shows the
        // two seeds carry different values.
        assertEquals(Integer.valueOf(600), presets.get(0).getParameter(TagerParameters.ParameterTypes.FireRate).getValue());
        assertEquals(Integer.valueOf(580), characters.get(0).getParameter(TagerParameters.ParameterTypes.FireRate).getValue());
    }

    /**
     * B (ID 2) and A (ID 1) play for red, C (ID 3) and D (ID 4, fires nothing) for blue. Damage
     * indexes 3, 6 and 9 hit for 5, 15 and 25.
     */
    private Game playedGame() throws Exception {
        Game game = new Game(db.getGameDao());
        game.setTitle("Игра");
        game.setCreateDate(new Date());
        // The game is created first so it has an id before the players' presets and rows refer to
        // it.
        db.getGameDao().create(game);
        // Arguments after the name are the preset ID, team, damage index, shots fired and kills.
        Player b = player(game, "Борис $", 2, 0, 3, 4, 2);
        Player a = player(game, "Анна", 1, 0, 6, 12, 2);
        Player c = player(game, "Сергей", 3, 1, 9, 8, 1);
        Player d = player(game, "Дмитрий", 4, 1, 9, 0, 0);
        // C was hit 4 times by ID 1 (A), with 1 frag; wounds are stored on the player who was hit
        // and name the shooter by preset ID.
        wound(c, 1, 4, 1);
        wound(c, 2, 2, 0);
        wound(a, 3, 3, 1);
        wound(b, 3, 1, 0);
        wound(d, 1, 2, 0);
        // Statistics are worked out from the wounds collected above, and then the game row is
        // updated with them.
        game.updateStatisticsFields(db, context);
        db.getGameDao().update(game);
        return game;
    }

    /**
     * Only the preset is written here with createOrUpdate; the player reaches the game only by
     * being added to getPlayers().
     */
    private Player player(Game game, String name, int id, int team, int damage, int fired, int killed) throws Exception {
        Player player = new Player(db.getPlayerDao());
        player.setGame(game);
        TagerParameters preset = player.getPreset();
        preset.setPresetType(TagerParameters.PresetType.Statistics);
        preset.getParameter(TagerParameters.ParameterTypes.ID).setValue(id);
        preset.getParameter(TagerParameters.ParameterTypes.TeamColor).setValue(team);
        preset.getParameter(TagerParameters.ParameterTypes.Damage).setValue(damage);
        // ID, team, damage index and tager type are set on the preset, so the statistics code
        // reads them from there rather than from the player.
        preset.getParameter(TagerParameters.ParameterTypes.TagerType).setValue(1);
        db.getTagerParametersDao().createOrUpdate(preset);
        player.setName(name);
        player.setFireCount(fired);
        player.setKilled(killed);
        player.setMedicine(1);
        player.setAmmo(2);
        // 83 minutes, kept as that long after the epoch.
        player.setGameTime(new Date(83 * 60 * 1000L));
        game.getPlayers().add(player);
        return player;
    }

    private void wound(Player player, int shooterId, int shots, int frags) {
        GunshotWound wound = new GunshotWound();
        wound.setPlayerID(shooterId);
        wound.setShotsCount(shots);
        wound.setFragsCount(frags);
        player.getGunshotWounds().add(wound);
    }

    /**
     * Throws AssertionError carrying the name, so a renamed fixture fails with the missing name.
     */
    private Player byName(Game game, String name) {
        for (Player p : game.getPlayers())
            if (p.getName().equals(name))
                return p;
        throw new AssertionError(name);
    }

    @Test
    public void statisticsAndMedalsAreWorkedOutFromTheWounds() throws Exception {
        // The game is reloaded by id so the checks read the stored statistics, not the fields on
        // the object that built them.
        Game game = db.getGameDao().queryForId(playedGame().getId());
        Player a = byName(game, "Анна");
        Player b = byName(game, "Борис $");
        Player c = byName(game, "Сергей");
        Player d = byName(game, "Дмитрий");

        // A's hits are 4 on C plus 2 on D, which gives 6; A's frag is the one scored on C.
        assertEquals(Integer.valueOf(6), a.getStHitsToOther());
        assertEquals(Integer.valueOf(1), a.getStFrags());
        assertEquals(Integer.valueOf(3), a.getStHittedCount());
        // 6 hits out of 12 shots fired is 50 %.
        assertEquals(50.0, a.getStAccuracy(), 1e-9);
        // Damage index 6 is worth 15 per hit, so 6 hits give 90; A took 3 hits from C at index 9,
        // 25 each, which gives 75.
        assertEquals(Integer.valueOf(90), a.getStDamageDone());
        assertEquals(Integer.valueOf(75), a.getStDamageGet());
        // 6 hits / (3 hit + 1) * (100 + 2 * 50) / 3
        assertEquals(100.0, a.getStRating(), 1e-9);
        // 4 / 7 * 200 / 3 = 38.095... rounded to two decimals
        assertEquals(38.1, c.getStRating(), 1e-9);
        // C took 4 hits from A at 15 plus 2 from B at index 3, worth 5, which gives 60 + 10 = 70.
        assertEquals(Integer.valueOf(70), c.getStDamageGet());
        assertEquals(Integer.valueOf(0), d.getStHitsToOther());
        // D fired nothing, so accuracy and rating come out as 0 rather than a division by zero.
        assertEquals(0.0, d.getStAccuracy(), 1e-9);
        assertEquals(0.0, d.getStRating(), 1e-9);

        assertEquals(c.getId(), game.getMedalDestroyer().getId());
        assertEquals(b.getId(), game.getMedalInvulnerable().getId());
        assertEquals(a.getId(), game.getMedalRambo().getId());
        assertEquals(a.getId(), game.getMedalWarrior().getId());
        // A tie: B is seen first, A has the same value and the better rating.
        assertEquals(a.getId(), game.getMedalKamikaze().getId());
        assertEquals(a.getId(), game.getMedalSniper().getId());
    }

    @Test
    public void reportsHoldEveryPlayer() throws Exception {
        Game game = db.getGameDao().queryForId(playedGame().getId());
        final List<Float> progress = new ArrayList<>();
        String[] names = {"Анна", "Борис $", "Сергей", "Дмитрий"};
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set away from UTC to check that the 83-minute game time still shows
        // as 01:23:00; the finally block restores the zone so it does not leak into other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            reports(game, names, progress);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void reports(Game game, String[] names, List<Float> progress) throws Exception {
        // Every progress value reported while the report is built is collected; the test only
        // needs at least one.
        String html = game.prepareHtmlReport(context, progress::add);
        assertTrue(html.contains("01:23:00"));
        for (String name : names)
            assertTrue(name, html.contains(name));
        // Each team placeholder must be filled for both teams.
        for (String placeholder : new String[]{"teamName", "teamColor", "rateValue", "accValue", "doubleRatePerc", "doubleAccPerc"})
            for (int team = 1; team <= 2; team++)
                assertFalse(placeholder + team, html.contains("%" + placeholder + "_" + team + "%"));
        // Only two teams play, yet the placeholder for a third team's block must still be
        // replaced.
        assertFalse(html.contains("%enabled_3%"));
        assertFalse(html.contains("%rowStat%") || html.contains("%page4%"));
        assertFalse(progress.isEmpty());

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        assertTrue(game.prepareXmlReport(context, xml, progress::add));
        // Parsing the output also proves it is well-formed XML.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals(4, document.getElementsByTagName("Gamer").getLength());
        // The expected count is a fixed 128 Hit elements per Gamer, not the number of wounds set
        // up above.
        assertEquals(4 * 128, document.getElementsByTagName("Hit").getLength());
        assertEquals("01:23:00", ((Element) document.getElementsByTagName("Gamer").item(0)).getAttribute("GameTime"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The team page, the medals page, one table page and a page per player.
        assertEquals(7, game.pdfPrintToFile(context, pdf, progress::add));
        // The output must start with the PDF header bytes.
        assertEquals("%PDF-", new String(pdf.toByteArray(), 0, 5));
        // PDFBox reads the report back to show that the time is present as extractable text.
        try (PDDocument report = Loader.loadPDF(pdf.toByteArray())) {
            assertTrue(new PDFTextStripper().getText(report).contains("01:23:00"));
        }
    }
}
