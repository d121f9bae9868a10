/*
 * Stores one laser-tag game with its players and six medal holders through ORMLite, works out each
 * player's statistics and the medal winners from the recorded hits, and renders the results as a
 * PDF, an HTML page or an XML file. readStatistics pulls data from every tager into matching or
 * new players, then calls updateStatisticsFields to compute hits, damage, accuracy, rating and
 * medals, and finally saves the game. The three report builders read those stored figures without
 * changing them, so the statistics must be computed first, and the per-player detail sections
 * expect every medal to have a holder. PDF generation keeps its font, images, page counter and
 * progress in instance fields that pdfPrintToFile sets up and clears, so the pdf* helpers may only
 * run inside that call.
 */
package ru.quatanex.lasertag.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlSerializer;

import com.pdfjet.A4;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Operation;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import ru.quatanex.commonlib.pdfjet.TextLine;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.pages.TagersAdapter;

/**
 * Mapped to the "game" table. Extending BaseDaoEnabled lets the entity refresh and save itself
 * through the DAO it carries, so a Game built by hand needs the DAO constructor before those calls
 * work.
 */
@DatabaseTable(tableName = "game")
public class Game extends BaseDaoEnabled<Game, Long> {
    /**
     * These column names are the ones used by the field annotations below, so any query on a
     * column must use the same string.
     */
    public final static String ENTITY_NAME = "game";
    public final static String FIELD_TITLE = "title";
    public final static String FIELD_CREATE_DATE = "createDate";
    public final static String FIELD_FK_MEDAL_DESTROYER = "medalDestroyer";
    public final static String FIELD_FK_MEDAL_KAMIKAZE = "medalKamikaze";
    public final static String FIELD_FK_MEDAL_INVULNERABLE = "medalInvulnerable";
    public final static String FIELD_FK_MEDAL_SNIPER = "medalSniper";
    public final static String FIELD_FK_MEDAL_WARRIOR = "medalWarrior";
    public final static String FIELD_FK_MEDAL_RAMBO = "medalRambo";

    /**
     * Four fixed teams in TeamColor order, each with a 1-based teamIndex that is used in HTML
     * placeholder names and resource ids for its name and logo. getTeamInfo writes the public
     * figures straight into the enum constants, so those figures are shared by every Game and keep
     * their last values between calls. For a team with no players only playersCount is reset, and
     * readers check playersCount before they use the other figures.
     */
    private enum TeamInfo {
        red(1, R.string.team_red, R.string.team_red, R.drawable.team_logo_red),
        blue(2, R.string.team_blue, R.string.team_blue, R.drawable.team_logo_blue),
        yellow(3, R.string.team_yellow, R.string.team_yellow, R.drawable.team_logo_yellow),
        green(4, R.string.team_green, R.string.team_green, R.drawable.team_logo_green);

        private TeamInfo(int teamIndex, int teamName, int teamColorName, int teamLogoResID) {
            this.teamIndex = teamIndex;
            this.teamName = teamName;
            this.teamColorName = teamColorName;
            this.teamLogoResId = teamLogoResID;
        }

        private int teamIndex;
        private int teamName;
        private int teamColorName;
        private int teamLogoResId;
        public int playersCount = 0;
        public float accuracy = 0;
        public float rating = 0;
        public float ratingPerCent = 0;

        public int getTeamIndex() {
            return teamIndex;
        }

        public int getTeamName() {
            return teamName;
        }

        public int getTeamColorName() {
            return teamColorName;
        }

        public int getTeamLogoResId() {
            return teamLogoResId;
        }
    }

    /**
     * The database generates _id on insert, so it stays null until the game has been created.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_TITLE)
    private String title;

    /**
     * DATE_LONG stores the date as epoch milliseconds. A null createDate is also the marker that
     * refreshIfNeeded treats as a row that has not been loaded.
     */
    @DatabaseField(columnName = FIELD_CREATE_DATE, dataType = DataType.DATE_LONG)
    private Date createDate;

    /**
     * Each medal is a foreign key to a Player. foreignAutoRefresh makes ORMLite load the
     * referenced player together with the game, and the getters also pass the reference to
     * Player.refreshIfNeeded before returning it.
     */
    @DatabaseField(columnName = FIELD_FK_MEDAL_DESTROYER, foreign = true, foreignAutoRefresh = true)
    private Player medalDestroyer;

    @DatabaseField(columnName = FIELD_FK_MEDAL_KAMIKAZE, foreign = true, foreignAutoRefresh = true)
    private Player medalKamikaze;

    @DatabaseField(columnName = FIELD_FK_MEDAL_INVULNERABLE, foreign = true, foreignAutoRefresh = true)
    private Player medalInvulnerable;

    @DatabaseField(columnName = FIELD_FK_MEDAL_SNIPER, foreign = true, foreignAutoRefresh = true)
    private Player medalSniper;

    @DatabaseField(columnName = FIELD_FK_MEDAL_WARRIOR, foreign = true, foreignAutoRefresh = true)
    private Player medalWarrior;

    @DatabaseField(columnName = FIELD_FK_MEDAL_RAMBO, foreign = true, foreignAutoRefresh = true)
    private Player medalRambo;

    /**
     * Lazy collection: each iteration queries this game's players from the database, so a loop
     * over getPlayers() sees rows that earlier steps have stored.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Player> players;

    /**
     * No-argument constructor, which ORMLite uses to build instances by reflection when it reads
     * rows.
     */
    Game() {
    }

    /**
     * Use this constructor for a new game so that getDao() is set before getPlayers, refresh or
     * createOrUpdate is called on it.
     */
    public Game(Dao<Game, Long> dao) {
        setDao(dao);
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Returns null when no holder has been set, for example before updateStatisticsFields has run.
     */
    public Player getMedalDestroyer() {
        Player.refreshIfNeeded(medalDestroyer);
        return medalDestroyer;
    }

    public void setMedalDestroyer(Player medalDestroyer) {
        this.medalDestroyer = medalDestroyer;
    }

    public Player getMedalKamikaze() {
        Player.refreshIfNeeded(medalKamikaze);
        return medalKamikaze;
    }

    public void setMedalKamikaze(Player medalKamikaze) {
        this.medalKamikaze = medalKamikaze;
    }

    public Player getMedalInvulnerable() {
        Player.refreshIfNeeded(medalInvulnerable);
        return medalInvulnerable;
    }

    public void setMedalInvulnerable(Player medalInvulnerable) {
        this.medalInvulnerable = medalInvulnerable;
    }

    public Player getMedalSniper() {
        Player.refreshIfNeeded(medalSniper);
        return medalSniper;
    }

    public void setMedalSniper(Player medalSniper) {
        this.medalSniper = medalSniper;
    }

    public Player getMedalWarrior() {
        Player.refreshIfNeeded(medalWarrior);
        return medalWarrior;
    }

    public void setMedalWarrior(Player medalWarrior) {
        this.medalWarrior = medalWarrior;
    }

    public Player getMedalRambo() {
        Player.refreshIfNeeded(medalRambo);
        return medalRambo;
    }

    public void setMedalRambo(Player medalRambo) {
        this.medalRambo = medalRambo;
    }

    /**
     * A game created with the DAO constructor and not yet loaded has no collection.
     * assignEmptyForeignCollection binds an empty one to this game so players can be added to it.
     * If that fails, the error is logged and the method returns null.
     */
    public ForeignCollection<Player> getPlayers() {
        if (players == null) {
            try {
                getDao().assignEmptyForeignCollection(this, "players");
            } catch (SQLException e) {
                Log.e(Game.class.getCanonicalName(), "Ошибка при создании пустого списка players", e);
            }
        }

        return players;
    }

    /**
     * A null createDate marks a game known only by its id, and refresh() then reloads every column
     * from the database. A failure is printed and the object is left as it was.
     */
    protected void refreshIfNeeded() {
        if (getCreateDate() == null) {
            try {
                refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null-tolerant wrapper for references that may not be set.
     */
    protected static void refreshIfNeeded(Game game) {
        if (game != null)
            game.refreshIfNeeded();
    }

    /**
     * Recomputes every derived player figure and the six medals from the stored gunshot wounds and
     * writes each player back. A wound row belongs to the player who was hit, and its playerID is
     * the tager ID of the shooter. The first pass therefore tallies hits per shooter ID, and the
     * second pass reads them back per player. The game itself is not saved here; readStatistics
     * saves it afterwards.
     */
    public void updateStatisticsFields(final DB db, final Context context) {
        // Tager IDs index these arrays directly, so every ID must lie in 0..127.
        int[] hits = new int[128];
        int[] frags = new int[128];

        for (int i = 0; i < hits.length; i++) {
            hits[i] = 0;
            frags[i] = 0;
        }

        for (Player player : getPlayers()) {
            int hittedCount = 0;
            int damageGet = 0;

            // Each wound adds its shots to the shooter's slot and to this player's received count.
            // A null frag count counts as zero.
            for (GunshotWound gw : player.getGunshotWounds()) {
                hits[gw.getPlayerID()] += gw.getShotsCount();
                frags[gw.getPlayerID()] += (gw.getFragsCount() == null ? 0 : gw.getFragsCount());
                hittedCount += gw.getShotsCount();
                Player shotPlayer = gw.getShotPlayer();

                // Received damage is the shots multiplied by the shooter's damage parameter as
                // converted by GetRealDamageValue; 3 shots at a real damage of 25 add 75. A wound
                // without a shooter player adds no damage.
                if (shotPlayer != null)
                    damageGet += gw.getShotsCount() * TagerParameters.GetRealDamageValue(shotPlayer.getParameterValue(TagerParameters.ParameterTypes.Damage));
            }

            player.setStHittedCount(hittedCount);
            player.setStDamageGet(damageGet);

            // A player with a null or empty name gets one built from the statistics name format
            // and their tager ID, so the reports have a name to print.
            if (player.getName() == null || player.getName().equals(""))
                player.setName(String.format(context.getString(R.string.statisctics_player_name), player.getParameterValue(TagerParameters.ParameterTypes.ID)));

            // This save is needed because the second loop iterates the lazy collection again and
            // works on freshly loaded rows, which must already carry stHittedCount.
            db.getPlayerDaoRe().update(player);
        }

        // The medals are cleared so the winners are chosen from scratch on every run, not compared
        // with holders from a previous run.
        setMedalDestroyer(null);
        setMedalInvulnerable(null);
        setMedalKamikaze(null);
        setMedalSniper(null);
        setMedalWarrior(null);
        setMedalRambo(null);

        for (Player player : getPlayers()) {
            // A player's hits on others are the total the first pass collected under their own
            // tager ID.
            player.setStHitsToOther(hits[player.getParameterValue(TagerParameters.ParameterTypes.ID)]);
            player.setStFrags(frags[player.getParameterValue(TagerParameters.ParameterTypes.ID)]);

            int fireCount = player.getFireCount();
            // Accuracy is the percentage of shots fired that hit another player, or 0 when nothing
            // was fired; 10 hits from 20 shots gives 50.0.
            double accuracy = (fireCount == 0 ? .0 : 100. * player.getStHitsToOther() / fireCount);
            player.setStAccuracy(accuracy);
            // Damage done is the hits on others multiplied by this player's own converted damage
            // value.
            player.setStDamageDone(player.getStHitsToOther() * TagerParameters.GetRealDamageValue(player.getParameterValue(TagerParameters.ParameterTypes.Damage)));
            // Rating is hits / (times hit + 1) × (100 + 2 × accuracy) / 3, and the +1 keeps a
            // player who was never hit finite. For example, 10 hits, hit 4 times and 50% accuracy
            // gives 10/5 × 200/3 = 133.333. The next line rounds that to two decimals, giving
            // 133.33.
            double rating = (double)player.getStHitsToOther() * 1 / (player.getStHittedCount() + 1) * (100 + 2 * player.getStAccuracy()) / 3;
            player.setStRating((double)Math.round(rating * 100) / 100);

            // Saves the derived figures. The medal checks below compare these same in-memory
            // player objects.
            db.getPlayerDaoRe().update(player);

            // Each medal goes to the player with the best figure, and a tie goes to the higher
            // rating. Because && binds tighter than ||, the test reads null || better || (equal &&
            // higher rating). The comparisons are strict, so on a full tie the player met first in
            // the collection keeps the medal. Destroyer goes to the most damage done.
            if (getMedalDestroyer() == null ||
                    player.getStDamageDone() > getMedalDestroyer().getStDamageDone() ||
                    player.getStDamageDone().equals(getMedalDestroyer().getStDamageDone()) &&
                            player.getStRating() > getMedalDestroyer().getStRating())
                setMedalDestroyer(player);

            // Invulnerable is the only medal that looks for the smallest value: the fewest times
            // hit.
            if (getMedalInvulnerable() == null ||
                    player.getStHittedCount() < getMedalInvulnerable().getStHittedCount() ||
                    player.getStHittedCount().equals(getMedalInvulnerable().getStHittedCount()) &&
                            player.getStRating() > getMedalInvulnerable().getStRating())
                setMedalInvulnerable(player);

            // Kamikaze goes to the most deaths.
            if (getMedalKamikaze() == null ||
                    player.getKilled() > getMedalKamikaze().getKilled() ||
                    player.getKilled().equals(getMedalKamikaze().getKilled()) &&
                            player.getStRating() > getMedalKamikaze().getStRating())
                setMedalKamikaze(player);

            // Sniper goes to the highest accuracy.
            if (getMedalSniper() == null ||
                    player.getStAccuracy() > getMedalSniper().getStAccuracy() ||
                    player.getStAccuracy().equals(getMedalSniper().getStAccuracy()) &&
                            player.getStRating() > getMedalSniper().getStRating())
                setMedalSniper(player);

            // Warrior goes to the highest rating and breaks ties on accuracy instead of rating.
            if (getMedalWarrior() == null ||
                    player.getStRating() > getMedalWarrior().getStRating() ||
                    player.getStRating().equals(getMedalWarrior().getStRating()) &&
                            player.getStAccuracy() > getMedalWarrior().getStAccuracy())
                setMedalWarrior(player);

            // Rambo goes to the most shots fired.
            if (getMedalRambo() == null ||
                    player.getFireCount() > getMedalRambo().getFireCount() ||
                    player.getFireCount().equals(getMedalRambo().getFireCount()) && player.getStRating() > getMedalRambo().getStRating())
                setMedalRambo(player);
        }
    }

    /**
     * Loads statistics from every listed tager into this game's players, then derives the figures
     * and saves the game.
     */
    public void readStatistics(MainActivity mainActivity, ArrayList<Tager> mTagerList, Action<Double> progressAction) {
        ForeignCollection<Player> playerList = getPlayers();

        for (Tager tager : mTagerList) {
            Player player = null;

            try {
                for (Player pl : playerList) {
                    // A tager matches an existing player only when both its tager ID and its team
                    // colour agree, so the same ID in another team gets a separate player.
                    if (pl.getParameterValue(TagerParameters.ParameterTypes.ID) == tager.getParameterValue(TagerParameters.ParameterTypes.ID) &&
                            pl.getParameterValue(TagerParameters.ParameterTypes.TeamColor) == tager.getParameterValue(TagerParameters.ParameterTypes.TeamColor)) {
                        player = pl;
                        break;
                    }
                }

                // A tager with no match gets a new player, which is attached to this game and
                // added to the players collection before its statistics are read.
                if (player == null) {
                    player = new Player(mainActivity.getHelper().getPlayerDao());
                    player.setGame(this);
                    playerList.add(player);
                }

                // The tager's current player name overwrites any stored name on every read.
                player.setName(tager.mNamePlayer);

                tager.ReadStatistics(player, mainActivity, progressAction);
            } catch (Exception ex) {
                Log.e(Game.class.getCanonicalName(), "Ошибка при получении статистики от тагера", ex);
            }
        }

        // The derived figures are computed only after every tager has been read, because the hits
        // on a player are counted from wounds recorded by all the other players.
        updateStatisticsFields(mainActivity.getHelper(), mainActivity);

        try {
            // createOrUpdate inserts the game if it has no row yet and updates it otherwise, which
            // also stores the medal references set above.
            getDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums rating and accuracy per team colour. Accuracy is then averaged over the team's members,
     * while rating stays a total. TeamColor must be 0..3, because it indexes the four-slot arrays.
     */
    private TeamInfo[] getTeamInfo() {
        final float[] accuracy = new float[]{0f, 0f, 0f, 0f};
        final float[] rating = new float[]{0f, 0f, 0f, 0f};
        final int[] playersCount = new int[]{0, 0, 0, 0};

        for (Player player : getPlayers()) {
            int t = player.getParameterValue(TagerParameters.ParameterTypes.TeamColor);

            rating[t] += player.getStRating();
            accuracy[t] += player.getStAccuracy();
            playersCount[t]++;
        }

        // maxRating starts at 0, so only a positive team total raises it.
        float maxRating = 0;

        for (int t = 0; t < 4; t++) {
            if (playersCount[t] != 0) {
                accuracy[t] = accuracy[t] / playersCount[t];

                if (maxRating < rating[t])
                    maxRating = rating[t];
            }
        }

        // The entries stay in TeamColor order, which decides the left-to-right order of teams in
        // the PDF and the order of the team blocks in the HTML.
        TeamInfo[] result = new TeamInfo[]{TeamInfo.red, TeamInfo.blue, TeamInfo.yellow, TeamInfo.green};

        for (int t = 0; t < 4; t++) {
            result[t].playersCount = playersCount[t];

            if (playersCount[t] != 0) {
                result[t].accuracy = accuracy[t];
                result[t].rating = rating[t];
                // ratingPerCent scales each team's total against the best team, so totals of 50
                // and 200 give 25 and 100. When no team has a positive total, every team with
                // players gets 100.
                result[t].ratingPerCent = (maxRating != 0) ? 100f * rating[t] / maxRating : 100f;
            }
        }

        return result;
    }

    /**
     * Report layout sizes in millimetres, which pdfPointsFromMm converts to PDF points when they
     * are drawn.
     */
    private static final float PDF_TEAM_ICO_MM = 46.5f;
    private static final float PDF_MAIN_MEDAL_ICO_MM = 37.5f;
    private static final float PDF_RIGHT_MARGIN_MM = 9.2f;
    private static final float PDF_LEFT_MARGIN_MM = 15f;
    private static final float PDF_MAIN_COLOR_RADIUS_MM = 1.5f;
    private static final float PDF_DETAIL_COLOR_RADIUS_MM = 3f;

    /** A player's game time is a length kept as a Date after the epoch, so it is read in UTC. */
    private static DateFormat gameTimeFormat() {
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Working state for one pdfPrintToFile run: the page counter, images loaded from assets, the
     * font and the progress bookkeeping. pdfPrintToFile fills these fields before drawing and
     * clears them in its finally block. Two runs on the same Game must therefore not overlap.
     */
    private int pdfCurrentPageIdx = 0;
    /**
     * Loaded by the first pdfStartNewPage of a run and reused for every later page.
     */
    private Image pdfTmpBackgroundImage = null;
    private Image pdfTmpDestroyer = null;
    private Image pdfTmpInvulnerable = null;
    private Image pdfTmpKamikaze = null;
    private Image pdfTmpRambo = null;
    private Image pdfTmpSniper = null;
    private Image pdfTmpWarrior = null;
    /**
     * The *Small images mark a medal the player holds on their detail page, and the *Small_10
     * images are drawn for the medals they do not hold.
     */
    private Image pdfTmpDestroyerSmall = null;
    private Image pdfTmpInvulnerableSmall = null;
    private Image pdfTmpKamikazeSmall = null;
    private Image pdfTmpRamboSmall = null;
    private Image pdfTmpSniperSmall = null;
    private Image pdfTmpWarriorSmall = null;
    private Image pdfTmpDestroyerSmall_10 = null;
    private Image pdfTmpInvulnerableSmall_10 = null;
    private Image pdfTmpKamikazeSmall_10 = null;
    private Image pdfTmpRamboSmall_10 = null;
    private Image pdfTmpSniperSmall_10 = null;
    private Image pdfTmpWarriorSmall_10 = null;

    private Image pdfTmpRedTeam = null;
    private Image pdfTmpBlueTeam = null;
    private Image pdfTmpYellowTeam = null;
    private Image pdfTmpGreenTeam = null;
    private Font pdfTmpFont = null;
    private float pdfStepProgress = 0;
    private float pdfCommonProgress = 0;
    private Action<Float> pdfProgressCallback = null;

    /**
     * Each drawing step adds the same share of 100, so the total reaches 100 after the last step.
     * The callback is optional.
     */
    private void pdfUpdateProgress() {
        pdfCommonProgress += pdfStepProgress;
        if (pdfProgressCallback != null)
            pdfProgressCallback.doAction(pdfCommonProgress);
    }

    // 72 points per inch
    private float pdfPointsFromMm(float mm) {
        // With 25.4 mm per inch, 72 / 25.4 = 2.8346457 points per millimetre, so 10 mm is 28.35
        // points.
        return mm * 2.8346457f;
    }

    /**
     * Page y coordinates grow downward from the top edge, so a distance from the bottom is
     * subtracted from the page height. On A4 landscape, about 595 points high, 12 mm from the
     * bottom lands near y = 561.
     */
    private float pdfPointsFromMmFromBottom(float mmFromBottom, Page page) {
        return page.getHeight() - pdfPointsFromMm(mmFromBottom);
    }

    /**
     * Same idea across the width: on an A4 landscape page of about 842 points, 9.2 mm from the
     * right gives x ≈ 816.
     */
    private float pdfPointsFromMmFromRight(float mmFromRight, Page page) {
        return page.getWidth() - pdfPointsFromMm(mmFromRight);
    }

    /**
     * Writes the whole report to os. It returns the number of pages drawn, or -1 if any step
     * throws.
     */
    public int pdfPrintToFile(Context context, OutputStream os, Action<Float> progressAction) {
        int result = -1;

        try {
            // Progress is split into 2n + 5 equal steps for n players: the font, the images, the
            // team page, the medal page, one step per player in the main table, one per detail
            // page, and the flush. With 3 players each step is 100 / 11 ≈ 9.09.
            pdfStepProgress = 100f / (getPlayers().size() * 2 + 4 + 1);
            pdfCommonProgress = 0;
            pdfProgressCallback = progressAction;

            PDF pdf = new PDF(os);
            pdfCurrentPageIdx = 0;

            // The font must be loaded before any page is started, because pdfStartNewPage draws
            // its titles with it.
            InputStream is = context.getAssets().open("report/DejaVuLGCSans.ttf.stream");

            pdfTmpFont = new Font(pdf, is, true);
            pdfUpdateProgress();

            // The last Image argument is the PDFjet image type: 1 for these PNG assets, while the
            // background is loaded as JPEG with 0.
            pdfTmpDestroyer = new Image(pdf, context.getAssets().open("report/destroyer_ico_white.png"), 1);
            pdfTmpInvulnerable = new Image(pdf, context.getAssets().open("report/invulnerable_ico_white.png"), 1);
            pdfTmpKamikaze = new Image(pdf, context.getAssets().open("report/kamikaze_ico_white.png"), 1);
            pdfTmpRambo = new Image(pdf, context.getAssets().open("report/rambo_ico_white.png"), 1);
            pdfTmpSniper = new Image(pdf, context.getAssets().open("report/sniper_ico_white.png"), 1);
            pdfTmpWarrior = new Image(pdf, context.getAssets().open("report/warrior_ico_white.png"), 1);

            pdfTmpDestroyerSmall = new Image(pdf, context.getAssets().open("report/destroyer_254.png"), 1);
            pdfTmpInvulnerableSmall = new Image(pdf, context.getAssets().open("report/invulnerable_254.png"), 1);
            pdfTmpKamikazeSmall = new Image(pdf, context.getAssets().open("report/kamikaze_254.png"), 1);
            pdfTmpRamboSmall = new Image(pdf, context.getAssets().open("report/rambo_254.png"), 1);
            pdfTmpSniperSmall = new Image(pdf, context.getAssets().open("report/sniper_254.png"), 1);
            pdfTmpWarriorSmall = new Image(pdf, context.getAssets().open("report/warrior_254.png"), 1);

            pdfTmpDestroyerSmall_10 = new Image(pdf, context.getAssets().open("report/destroyer_254_10.png"), 1);
            pdfTmpInvulnerableSmall_10 = new Image(pdf, context.getAssets().open("report/invulnerable_254_10.png"), 1);
            pdfTmpKamikazeSmall_10 = new Image(pdf, context.getAssets().open("report/kamikaze_254_10.png"), 1);
            pdfTmpRamboSmall_10 = new Image(pdf, context.getAssets().open("report/rambo_254_10.png"), 1);
            pdfTmpSniperSmall_10 = new Image(pdf, context.getAssets().open("report/sniper_254_10.png"), 1);
            pdfTmpWarriorSmall_10 = new Image(pdf, context.getAssets().open("report/warrior_254_10.png"), 1);

            pdfTmpRedTeam = new Image(pdf, context.getAssets().open("report/red_team_symbol.png"), 1);
            pdfTmpBlueTeam = new Image(pdf, context.getAssets().open("report/blue_team_symbol.png"), 1);
            pdfTmpYellowTeam = new Image(pdf, context.getAssets().open("report/yellow_team_symbol.png"), 1);
            pdfTmpGreenTeam = new Image(pdf, context.getAssets().open("report/green_team_symbol.png"), 1);

            pdfUpdateProgress();

            // The page order is fixed: team summary, medals, then the player table over as many
            // pages as it needs, then one detail page for each player.
            Page page = pdfStartNewPage(context, pdf, R.string.report_page_title_team);

            pdfTeamsStatistics(context, page);
            pdfUpdateProgress();

            page = pdfStartNewPage(context, pdf, R.string.report_page_title_medals);
            pdfMedals(context, page);
            pdfUpdateProgress();

            pdfMainTable(context, pdf);
            pdfDetailStatistics(context, pdf);

            pdf.flush();
            pdfUpdateProgress();

            // pdfCurrentPageIdx counts every page started, so after the flush it equals the page
            // count.
            result = pdfCurrentPageIdx;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        } finally {
            // Clearing the cached images and the font drops the objects created for this PDF.
            // Resetting the background makes the next run load it again into its own document.
            pdfTmpBackgroundImage = null;
            pdfTmpDestroyer = null;
            pdfTmpInvulnerable = null;
            pdfTmpKamikaze = null;
            pdfTmpRambo = null;
            pdfTmpSniper = null;
            pdfTmpWarrior = null;
            pdfTmpDestroyerSmall = null;
            pdfTmpInvulnerableSmall = null;
            pdfTmpKamikazeSmall = null;
            pdfTmpRamboSmall = null;
            pdfTmpSniperSmall = null;
            pdfTmpWarriorSmall = null;
            pdfTmpDestroyerSmall_10 = null;
            pdfTmpInvulnerableSmall_10 = null;
            pdfTmpKamikazeSmall_10 = null;
            pdfTmpRamboSmall_10 = null;
            pdfTmpSniperSmall_10 = null;
            pdfTmpWarriorSmall_10 = null;
            pdfTmpRedTeam = null;
            pdfTmpBlueTeam = null;
            pdfTmpYellowTeam = null;
            pdfTmpGreenTeam = null;
            pdfTmpFont = null;
            pdfProgressCallback = null;
        }

        return result;
    }

    private Page pdfStartNewPage(Context context, PDF pdf, int pageTitle) throws Exception {
        Page page = new Page(pdf, A4.LANDSCAPE);
        pdfCurrentPageIdx++;

        if (pdfTmpBackgroundImage == null)
            pdfTmpBackgroundImage = new Image(pdf, context.getAssets().open("report/report_background.jpg"), 0);

        pdfTmpBackgroundImage.setPosition(0, 0);
        // Scaling width and height separately stretches the background to cover the page exactly,
        // whatever the image's aspect ratio.
        pdfTmpBackgroundImage.scaleBy(page.getWidth() / pdfTmpBackgroundImage.getWidth(), page.getHeight() / pdfTmpBackgroundImage.getHeight());
        pdfTmpBackgroundImage.drawOn(page);

        TextLine textLine = new TextLine(pdfTmpFont, context.getString(pageTitle).toUpperCase());

        textLine.setColor(-1);
        textLine.setFontSize(23);
        textLine.setPosition(pdfPointsFromMm(PDF_LEFT_MARGIN_MM), pdfPointsFromMm(26.5f));
        textLine.drawOn(page);

        // The game's creation date is printed in the device locale's short date and time format.
        textLine.setText(String.format(context.getString(R.string.report_stat_date), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(getCreateDate())).toUpperCase());
        textLine.setFontSize(10);
        textLine.setPosition(pdfPointsFromMm(PDF_LEFT_MARGIN_MM), pdfPointsFromMm(34.5f));
        textLine.drawOn(page);

        textLine.setText(String.format(context.getString(R.string.report_page_number), pdfCurrentPageIdx).toUpperCase());
        textLine.setFontSize(8);
        // Subtracting the text width right-aligns the page number, so its right edge sits on the
        // right margin.
        textLine.setPosition(pdfPointsFromMmFromRight(PDF_RIGHT_MARGIN_MM, page) - textLine.getWidth(), pdfPointsFromMmFromBottom(12, page));
        textLine.drawOn(page);

        textLine.setText(context.getString(R.string.report_copyright) + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).toUpperCase());
        textLine.setColor(0x383E43);
        textLine.setFontSize(6);
        textLine.setPosition(pdfPointsFromMmFromRight(190.6f, page) - textLine.getWidth(), pdfPointsFromMmFromBottom(14.2f, page));
        textLine.drawOn(page);

        return page;
    }

    /**
     * Lays out only the teams that have players, spread across the page with equal gaps.
     */
    private void pdfTeamsStatistics(Context context, Page page) throws Exception {
        TeamInfo[] teamInfo = getTeamInfo();

        int teamsCount = 0;

        for (TeamInfo info : teamInfo) {
            if (info.playersCount != 0)
                teamsCount++;
        }

        // The width left free after the margins and icons is divided into 2 gaps for one or two
        // teams and into 3 gaps otherwise.
        float actionAreaWidth = page.getWidth() - pdfPointsFromMm(PDF_LEFT_MARGIN_MM + PDF_RIGHT_MARGIN_MM + teamsCount * PDF_TEAM_ICO_MM);
        actionAreaWidth /= teamsCount < 3 ? 2 : 3;
        // Four teams start at the margin with three gaps between them. Two or three teams get half
        // a gap on each outer side, and a single team gets one gap on each side. Two teams on a
        // 297 mm page: free width 297 − 24.2 − 93 = 179.8 mm and a gap of 89.9 mm. The first icon
        // starts at 15 + 44.95 = 59.95 mm and the second at 196.35 mm, which leaves 44.95 mm
        // before the right margin.
        float currentTeamLeft = pdfPointsFromMm(PDF_LEFT_MARGIN_MM) + (teamsCount > 1 ? (teamsCount == 4 ? 0 : .5f * actionAreaWidth) : actionAreaWidth);

        for (TeamInfo info : teamInfo) {
            if (info.playersCount != 0) {
                pdfTeamStatistics(context, page, currentTeamLeft, info);
                currentTeamLeft += pdfPointsFromMm(PDF_TEAM_ICO_MM) + actionAreaWidth;
            }
        }
    }

    /**
     * Draws one team column the width of an icon: logo, team name, colour name, then rating and
     * accuracy side by side with their labels below.
     */
    private void pdfTeamStatistics(Context context, Page page, float teamLeft, TeamInfo teamInfo) throws Exception {
        float cellWidth = pdfPointsFromMm(PDF_TEAM_ICO_MM);
        float middleCellX = teamLeft + cellWidth / 2;
        float currentRow = pdfPointsFromMm(67.5f);

        Image teamImage = null;

        // The logo comes from the images loaded in pdfPrintToFile, not from teamLogoResId.
        switch (teamInfo) {
            case red:
                teamImage = pdfTmpRedTeam;
                break;
            case blue:
                teamImage = pdfTmpBlueTeam;
                break;
            case yellow:
                teamImage = pdfTmpYellowTeam;
                break;
            case green:
                teamImage = pdfTmpGreenTeam;
                break;
        }

        teamImage.setPosition(teamLeft, currentRow);
        // Scaling by width alone keeps the logo's aspect ratio while fitting it to the column.
        teamImage.scaleBy(cellWidth / teamImage.getWidth());
        teamImage.drawOn(page);

        currentRow += pdfPointsFromMm(55.8f);

        TextLine textLine = new TextLine(pdfTmpFont, context.getString(teamInfo.getTeamName()).toUpperCase());
        textLine.setColor(-1);
        textLine.setFontSize(12);
        textLine.setPosition(middleCellX - (textLine.getWidth() / 2), currentRow);
        textLine.drawOn(page);

        currentRow += pdfPointsFromMm(5.4f);

        textLine.setText(context.getString(teamInfo.getTeamColorName()).toUpperCase());
        textLine.setFont(pdfTmpFont);
        textLine.setFontSize(8);
        textLine.setPosition(middleCellX - (textLine.getWidth() / 2), currentRow);
        textLine.drawOn(page);

        currentRow += pdfPointsFromMm(10f);

        // Rating is centred a quarter column left of the middle and accuracy a quarter column
        // right of it, both on the same row.
        float ratingCenter = middleCellX - cellWidth / 4;
        float accLeft = middleCellX + cellWidth / 4;

        // String.format uses the default locale, which may write a comma as the decimal separator.
        // Replacing it keeps a point in the report.
        textLine.setText(String.format("%.1f", teamInfo.rating).replace(',', '.').toUpperCase());
        textLine.setFont(pdfTmpFont);
        textLine.setFontSize(16);
        textLine.setPosition(ratingCenter - (textLine.getWidth() / 2), currentRow);
        textLine.drawOn(page);

        textLine.setText(String.format("%.1f%%", teamInfo.accuracy).replace(',', '.').toUpperCase());
        textLine.setPosition(accLeft - (textLine.getWidth() / 2), currentRow);
        textLine.drawOn(page);

        currentRow += pdfPointsFromMm(5.4f);

        textLine.setText(context.getString(R.string.page_statistics_player_rating).toUpperCase());
        textLine.setFont(pdfTmpFont);
        textLine.setFontSize(8);
        textLine.setPosition(ratingCenter - (textLine.getWidth() / 2), currentRow);
        textLine.drawOn(page);

        textLine.setText(context.getString(R.string.page_statistics_player_accuracy).toUpperCase());
        textLine.setPosition(accLeft - (textLine.getWidth() / 2), currentRow);
        textLine.drawOn(page);
    }

    /**
     * Six medal columns with five equal gaps across the printable width, in the order destroyer,
     * sniper, kamikaze, rambo, invulnerable, warrior. On a 297 mm wide page each gap is (297 −
     * 24.2 − 225) / 5 = 9.56 mm.
     */
    private void pdfMedals(Context context, Page page) throws Exception {
        float actionAreaWidth = page.getWidth() - pdfPointsFromMm(PDF_LEFT_MARGIN_MM + PDF_RIGHT_MARGIN_MM + 6 * PDF_MAIN_MEDAL_ICO_MM);
        actionAreaWidth /= 5;

        float currentMedalLeft = pdfPointsFromMm(PDF_LEFT_MARGIN_MM);
        float actionAreaLength = pdfPointsFromMm(PDF_MAIN_MEDAL_ICO_MM) + actionAreaWidth;

        Player destroyer = getMedalDestroyer();
        // A medal without a holder prints an empty name and an empty value.
        pdfMedal(page, currentMedalLeft, pdfTmpDestroyer,
                context.getString(R.string.page_statistics_achievements_destroyer),
                destroyer == null ? "" : destroyer.getName(),
                context.getString(R.string.page_statistics_player_damage_done),
                destroyer == null ? "" : String.valueOf(destroyer.getStDamageDone()));
        currentMedalLeft += actionAreaLength;

        Player sniper = getMedalSniper();
        pdfMedal(page, currentMedalLeft, pdfTmpSniper,
                context.getString(R.string.page_statistics_achievements_sniper),
                sniper == null ? "" : sniper.getName(),
                context.getString(R.string.page_statistics_player_accuracy),
                sniper == null ? "" : String.format("%.1f%%", sniper.getStAccuracy()).replace(',', '.'));
        currentMedalLeft += actionAreaLength;

        Player kamikaze = getMedalKamikaze();
        pdfMedal(page, currentMedalLeft, pdfTmpKamikaze,
                context.getString(R.string.page_statistics_achievements_kamikaze),
                kamikaze == null ? "" : kamikaze.getName(),
                context.getString(R.string.page_statistics_player_deaths_count),
                kamikaze == null ? "" : String.valueOf(kamikaze.getKilled()));
        currentMedalLeft += actionAreaLength;

        Player rambo = getMedalRambo();
        pdfMedal(page, currentMedalLeft, pdfTmpRambo,
                context.getString(R.string.page_statistics_achievements_rambo),
                rambo == null ? "" : rambo.getName(),
                context.getString(R.string.page_statistics_player_shots_count),
                rambo == null ? "" : String.valueOf(rambo.getFireCount()));
        currentMedalLeft += actionAreaLength;

        Player invulnerable = getMedalInvulnerable();
        pdfMedal(page, currentMedalLeft, pdfTmpInvulnerable,
                context.getString(R.string.page_statistics_achievements_invulnerable),
                invulnerable == null ? "" : invulnerable.getName(),
                context.getString(R.string.page_statistics_player_hited_count),
                invulnerable == null ? "" : String.valueOf(invulnerable.getStHittedCount()));
        currentMedalLeft += actionAreaLength;

        Player warrior = getMedalWarrior();
        pdfMedal(page, currentMedalLeft, pdfTmpWarrior,
                context.getString(R.string.page_statistics_achievements_warrior),
                warrior == null ? "" : warrior.getName(),
                context.getString(R.string.page_statistics_player_rating),
                warrior == null ? "" : String.format("%.2f", warrior.getStRating()).replace(',', '.'));
    }

    /**
     * Draws one medal column downward from 67.5 mm: title, icon scaled to the column width, holder
     * name, label and value. Each piece of text is centred on the column middle.
     */
    private void pdfMedal(Page page, float currentMedalLeft, Image iconImage, String title, String playerName, String statisticsTitle, String statisticsValue) throws Exception {
        float cellWidth = pdfPointsFromMm(PDF_MAIN_MEDAL_ICO_MM);
        float middleCellX = currentMedalLeft + cellWidth / 2;
        float currentCellTop = pdfPointsFromMm(67.5f);

        TextLine textLine = new TextLine(pdfTmpFont, title.toUpperCase());

        textLine.setColor(-1);
        textLine.setFontSize(10);
        textLine.setPosition(middleCellX - (textLine.getWidth() / 2), currentCellTop);
        textLine.drawOn(page);

        currentCellTop += pdfPointsFromMm(5f);

        iconImage.setPosition(currentMedalLeft, currentCellTop);
        iconImage.scaleBy(cellWidth / iconImage.getWidth());
        iconImage.drawOn(page);

        currentCellTop += pdfPointsFromMm(47.5f);

        textLine.setText(playerName.toUpperCase());
        textLine.setFont(pdfTmpFont);
        textLine.setFontSize(16);
        textLine.setPosition(middleCellX - (textLine.getWidth() / 2), currentCellTop);
        textLine.drawOn(page);

        currentCellTop += pdfPointsFromMm(6f);

        textLine.setText(statisticsTitle.toUpperCase());
        textLine.setFont(pdfTmpFont);
        textLine.setFontSize(8);
        textLine.setPosition(middleCellX - (textLine.getWidth() / 2), currentCellTop);
        textLine.drawOn(page);

        currentCellTop += pdfPointsFromMm(7.5f);

        textLine.setText(statisticsValue.toUpperCase());
        textLine.setFont(pdfTmpFont);
        textLine.setFontSize(16);
        textLine.setPosition(middleCellX - (textLine.getWidth() / 2), currentCellTop);
        textLine.drawOn(page);
    }

    /**
     * Prints one row per player in collection order. A new page with column headers starts
     * whenever fewer than 35 mm remain below the next row.
     */
    private void pdfMainTable(Context context, PDF pdf) throws Exception {
        float cellLeft = pdfPointsFromMm(PDF_LEFT_MARGIN_MM);
        // Column widths in millimetres, converted once to points below. The entries follow the
        // header order: ID, team colour, type, player, rating, accuracy, shots, frags, deaths.
        float[] cellWidth = new float[]{10, 30, 55, 55, 25, 25, 25, 30, 25};

        for (int i = 0; i < cellWidth.length; i++)
            cellWidth[i] = pdfPointsFromMm(cellWidth[i]);

        final float CELL_HEIGHT = pdfPointsFromMm(6);
        float currentRow = 0;
        Page page = null;

        TextLine textLine = new TextLine(pdfTmpFont);
        textLine.setColor(-1);

        for (Player player : getPlayers()) {
            cellLeft = pdfPointsFromMm(PDF_LEFT_MARGIN_MM);

            // page == null forces the first page. Rows start 12 mm below the 57 mm header and
            // advance 6 mm each. On a 210 mm high page, rows at 69, 75 … 171 mm fit, and the row
            // that would sit at 177 mm moves to a new page, so about 18 rows fit on each page.
            if (page == null || page.getHeight() - currentRow <= pdfPointsFromMm(35)) {
                page = pdfStartNewPage(context, pdf, R.string.report_page_title_common_stat);

                float headerRow = pdfPointsFromMm(57);
                textLine.setFontSize(10);

                textLine.setText(context.getString(R.string.page_statistics_column_id_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[0];

                textLine.setText(context.getString(R.string.page_statistics_column_team_color_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[1];

                textLine.setText(context.getString(R.string.page_statistics_column_type_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[2];

                textLine.setText(context.getString(R.string.page_statistics_column_player_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[3];

                textLine.setText(context.getString(R.string.page_statistics_column_rating_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[4];

                textLine.setText(context.getString(R.string.page_statistics_column_accuracy_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[5];

                textLine.setText(context.getString(R.string.page_statistics_column_shots_count_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[6];

                textLine.setText(context.getString(R.string.page_statistics_column_frags_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);
                cellLeft += cellWidth[7];

                textLine.setText(context.getString(R.string.page_statistics_column_deaths_count_title).toUpperCase());
                textLine.setPosition(cellLeft, headerRow);
                textLine.drawOn(page);

                // cellLeft is reset after the header so that the first data row starts at the left
                // margin.
                cellLeft = pdfPointsFromMm(PDF_LEFT_MARGIN_MM);
                currentRow = headerRow + pdfPointsFromMm(12);
            }

            textLine.setFontSize(8);

            textLine.setText(String.valueOf(player.getParameterValue(TagerParameters.ParameterTypes.ID)));
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[0];

            page.setBrushColor(TagersAdapter.getTeamColor(player.getPreset(), context));
            // The team colour dot is centred one radius right of the cell start and one radius
            // above the text baseline, so it sits beside the text.
            page.drawCircle(cellLeft + pdfPointsFromMm(PDF_MAIN_COLOR_RADIUS_MM), currentRow - pdfPointsFromMm(PDF_MAIN_COLOR_RADIUS_MM), pdfPointsFromMm(PDF_MAIN_COLOR_RADIUS_MM), Operation.FILL);

            // The colour name is pushed right by the dot diameter plus 2 mm, and the advance below
            // subtracts the same amount so the next column stays on its grid. With a 1.5 mm
            // radius, 5 mm plus 25 mm make up the 30 mm column.
            cellLeft += pdfPointsFromMm(PDF_MAIN_COLOR_RADIUS_MM * 2 + 2);
            textLine.setText(TagersAdapter.getTeamColorString(player.getPreset(), context).toUpperCase());
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[1] - pdfPointsFromMm(PDF_MAIN_COLOR_RADIUS_MM * 2 + 2);

            textLine.setText(TagerGroup.getTagerGroupByID(player.getParameterValue(TagerParameters.ParameterTypes.TagerType)).name.toUpperCase());
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[2];

            textLine.setText(player.getName().toUpperCase());
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[3];

            textLine.setText(String.format("%.1f", player.getStRating()).replace(',', '.'));
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[4];

            textLine.setText(String.format("%.1f%%", player.getStAccuracy()).replace(',', '.'));
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[5];

            textLine.setText(String.valueOf(player.getFireCount()));
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[6];

            // A missing frag count prints as 0.
            textLine.setText(String.valueOf(player.getStFrags() == null ? 0 : player.getStFrags().intValue()));
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            cellLeft += cellWidth[7];

            textLine.setText(String.valueOf(player.getKilled()));
            textLine.setPosition(cellLeft, currentRow);
            textLine.drawOn(page);
            currentRow += CELL_HEIGHT;

            // One progress step for each player row, part of the 2n + 5 steps set in
            // pdfPrintToFile.
            pdfUpdateProgress();
        }
    }

    /**
     * One page per player: colour dot and name, six medal icons, a left block of personal figures,
     * and two side tables listing hits made on others and hits received.
     */
    private void pdfDetailStatistics(Context context, PDF pdf) throws Exception {
        TextLine textLine = new TextLine(pdfTmpFont);
        textLine.setColor(-1);

        TextLine valueLine = new TextLine(pdfTmpFont);
        valueLine.setColor(-1);

        for (Player player : getPlayers()) {
            Page page = pdfStartNewPage(context, pdf, R.string.report_page_title_detail_stat);

            page.setBrushColor(TagersAdapter.getTeamColor(player.getPreset(), context));
            page.drawCircle(pdfPointsFromMm(18), pdfPointsFromMm(57), pdfPointsFromMm(PDF_DETAIL_COLOR_RADIUS_MM), Operation.FILL);

            textLine.setText(player.getName().toUpperCase());
            textLine.setFontSize(18);
            textLine.setPosition(pdfPointsFromMm(24), pdfPointsFromMm(60));
            textLine.drawOn(page);

            // Here currentRow is in points for the icon row. It is later reset to a value in
            // millimetres, because pdfDetailStatisticsAddRow converts its own coordinates.
            float currentRow = pdfPointsFromMm(57);

            // Each medal icon is drawn full when this player holds the medal and in its faded
            // variant otherwise. This needs every medal to have a holder, which
            // updateStatisticsFields sets whenever the game has at least one player.
            Image destroyerIcon = getMedalDestroyer().getId().equals(player.getId()) ? pdfTmpDestroyerSmall : pdfTmpDestroyerSmall_10;
            // Each icon is scaled to 20 mm wide and centred vertically on the 57 mm row. The icons
            // sit at 25 mm steps starting from 132 mm.
            destroyerIcon.scaleBy(pdfPointsFromMm(20) / destroyerIcon.getWidth());
            destroyerIcon.setPosition(pdfPointsFromMm(132), currentRow - destroyerIcon.getHeight() / 2);
            destroyerIcon.drawOn(page);

            Image sniperIcon = getMedalSniper().getId().equals(player.getId()) ? pdfTmpSniperSmall : pdfTmpSniperSmall_10;
            sniperIcon.scaleBy(pdfPointsFromMm(20) / sniperIcon.getWidth());
            sniperIcon.setPosition(pdfPointsFromMm(157), currentRow - sniperIcon.getHeight() / 2);
            sniperIcon.drawOn(page);

            Image kamikazeIcon = getMedalKamikaze().getId().equals(player.getId()) ? pdfTmpKamikazeSmall : pdfTmpKamikazeSmall_10;
            kamikazeIcon.scaleBy(pdfPointsFromMm(20) / kamikazeIcon.getWidth());
            kamikazeIcon.setPosition(pdfPointsFromMm(182), currentRow - kamikazeIcon.getHeight() / 2);
            kamikazeIcon.drawOn(page);

            Image ramboIcon = getMedalRambo().getId().equals(player.getId()) ? pdfTmpRamboSmall : pdfTmpRamboSmall_10;
            ramboIcon.scaleBy(pdfPointsFromMm(20) / ramboIcon.getWidth());
            ramboIcon.setPosition(pdfPointsFromMm(207), currentRow - ramboIcon.getHeight() / 2);
            ramboIcon.drawOn(page);

            Image invulnerableIcon = getMedalInvulnerable().getId().equals(player.getId()) ? pdfTmpInvulnerableSmall : pdfTmpInvulnerableSmall_10;
            invulnerableIcon.scaleBy(pdfPointsFromMm(20) / invulnerableIcon.getWidth());
            invulnerableIcon.setPosition(pdfPointsFromMm(232), currentRow - invulnerableIcon.getHeight() / 2);
            invulnerableIcon.drawOn(page);

            Image warriorIcon = getMedalWarrior().getId().equals(player.getId()) ? pdfTmpWarriorSmall : pdfTmpWarriorSmall_10;
            warriorIcon.scaleBy(pdfPointsFromMm(20) / warriorIcon.getWidth());
            warriorIcon.setPosition(pdfPointsFromMm(257), currentRow - warriorIcon.getHeight() / 2);
            warriorIcon.drawOn(page);

            textLine.setFontSize(14);
            textLine.setText(context.getString(R.string.report_detail_stat_data).toUpperCase());
            textLine.setPosition(pdfPointsFromMm(PDF_LEFT_MARGIN_MM), pdfPointsFromMm(84));
            textLine.drawOn(page);

            textLine.setText(context.getString(R.string.report_detail_made_wounds).toUpperCase());
            textLine.setPosition(pdfPointsFromMm(132), pdfPointsFromMm(84));
            textLine.drawOn(page);

            textLine.setText(context.getString(R.string.report_detail_get_wounds).toUpperCase());
            textLine.setPosition(pdfPointsFromMm(219), pdfPointsFromMm(84));
            textLine.drawOn(page);

            // From here rows are in millimetres: 13 rows at 6.7 mm spacing from 93 mm, the last at
            // 93 + 12 × 6.7 = 173.4 mm.
            currentRow = 93;
            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_rating), String.format("%.2f", player.getStRating()).replace(',', '.'));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_frags), String.valueOf((player.getStFrags() == null ? 0 : player.getStFrags().intValue())));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_accuracy), String.format("%.2f%%", player.getStAccuracy()).replace(',', '.'));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_shots_count), String.valueOf(player.getFireCount()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_hits), String.valueOf(player.getStHitsToOther()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_gun_damage), String.valueOf(TagerParameters.GetRealDamageValue(player.getParameterValue(TagerParameters.ParameterTypes.Damage))));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_damage_done), String.valueOf(player.getStDamageDone()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_hited_count), String.valueOf(player.getStHittedCount()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_deaths_count), String.valueOf(player.getKilled()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_demage_get), String.valueOf(player.getStDamageGet()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_medic_count), String.valueOf(player.getMedicine()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_ammo_count), String.valueOf(player.getAmmo()));
            currentRow += 6.7f;

            pdfDetailStatisticsAddRow(page, PDF_LEFT_MARGIN_MM, 100, currentRow, textLine, valueLine, context.getString(R.string.page_statistics_player_game_time), gameTimeFormat().format(player.getGameTime()));

            ArrayList<String[]> hitsToOther = new ArrayList<>();

            try {
                // Hits this player made on others are not stored on this player. They are the
                // wound rows of each other player whose playerID is this player's tager ID, so
                // every opponent is queried separately.
                Dao<GunshotWound, Long> gunshotWoundDao = DaoManager.createDao(getDao().getConnectionSource(), GunshotWound.class);

                for (Player p : getPlayers()) {
                    if (p.getId().equals(player.getId()))
                        continue;

                    // queryForFirst takes one row per opponent, giving the shots that opponent
                    // received from this player.
                    GunshotWound gw = gunshotWoundDao.queryBuilder().where().eq("player", p).and().eq("playerID", player.getParameterValue(TagerParameters.ParameterTypes.ID)).queryForFirst();

                    // Opponents this player never hit, or hit zero times, are left out of the
                    // table.
                    if (gw != null && gw.getShotsCount() > 0)
                        hitsToOther.add(new String[]{p.getName(), String.valueOf(gw.getShotsCount())});
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            ArrayList<String[]> wounds = new ArrayList<>();

            // Wounds received come straight from this player's own wound rows. A shooter with no
            // player entry shows an empty name.
            for (GunshotWound gw : player.getGunshotWounds()) {
                if (gw.getShotsCount() > 0) {
                    Player shotPlayer = gw.getShotPlayer();
                    wounds.add(new String[]{shotPlayer == null ? "" : shotPlayer.getName(), String.valueOf(gw.getShotsCount())});
                }
            }

            currentRow = 93;

            // Both side tables share the 13 row positions of the left block, so entries beyond the
            // 13th are not printed. Hits made are drawn between 132 and 195 mm, and wounds
            // received between 219 and 282 mm.
            for (int i = 0; i < 13; i++) {
                if (i < hitsToOther.size())
                    pdfDetailStatisticsAddRow(page, 132, 195, currentRow, textLine, valueLine, hitsToOther.get(i)[0], hitsToOther.get(i)[1]);

                if (i < wounds.size())
                    pdfDetailStatisticsAddRow(page, 219, 282, currentRow, textLine, valueLine, wounds.get(i)[0], wounds.get(i)[1]);

                currentRow += 6.7f;
            }

            pdfUpdateProgress();
        }
    }

    /**
     * Both coordinates are in millimetres. The title starts at titleLeft in 9-point text, and the
     * value is right-aligned to end at valueMaxRight in 12-point text on the same baseline.
     */
    private void pdfDetailStatisticsAddRow(Page page, float titleLeft, float valueMaxRight, float currentRow, TextLine textLine, TextLine valueLine, String title, String value) throws Exception {
        textLine.setText(title.toUpperCase());
        textLine.setFontSize(9);
        textLine.setPosition(pdfPointsFromMm(titleLeft), pdfPointsFromMm(currentRow));
        textLine.drawOn(page);

        valueLine.setText(value.toUpperCase());
        valueLine.setFontSize(12);
        valueLine.setPosition(pdfPointsFromMm(valueMaxRight) - valueLine.getWidth(), pdfPointsFromMm(currentRow));
        valueLine.drawOn(page);
    }

    /**
     * Builds the HTML report by filling placeholders in the report/report.html asset: fixed
     * labels, team blocks, medal holders, one table row per player from a commented-out row
     * template, and one detail section per player from the page4 template. Progress adds up to 100
     * when all four teams have players, and each team without players leaves 5 points unreported.
     */
    public String prepareHtmlReport(Context context, Action<Float> progressAction) {
        float progress = 0;
        progressAction.doAction(progress);

        StringBuilder stringBuilder = new StringBuilder();

        // With no context nothing can be read or translated, so an empty report is returned after
        // the first progress call.
        if (context == null)
            return "";

        try {
            InputStream rawResource = context.getAssets().open("report/report.html");
            progress += 5;
            progressAction.doAction(progress);

            try {
                char[] buffer = new char[1024];
                int count = 0;
                // Reads the asset as UTF-8 in 1024-character chunks until read returns -1. A read
                // error keeps whatever had been appended so far.
                Reader reader = new InputStreamReader(rawResource, "UTF-8");

                while ((count = reader.read(buffer)) > 0) {
                    stringBuilder.append(buffer, 0, count);
                }
            } finally {
                rawResource.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        progress += 5;
        progressAction.doAction(progress);

        String result = stringBuilder.toString();
        // replaceAll and replaceFirst treat their first argument as a regular expression, and in
        // the replacement $ and \ are special. This is why player names below go through
        // Matcher.quoteReplacement.
        result = result.replaceAll("%laserTag%", context.getString(R.string.report_lasertag_title));
        result = result.replaceAll("%rateLabel%", context.getString(R.string.page_statistics_player_rating));
        result = result.replaceAll("%accLabel%", context.getString(R.string.page_statistics_player_accuracy));
        result = result.replaceAll("%copyright%", context.getString(R.string.report_copyright) + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        progress += 5;
        progressAction.doAction(progress);

        // Team placeholders are numbered by teamIndex 1..4. A team without players only has its
        // %enabled_N% marker set to disable. Teams with players get their name, colour label,
        // rating, accuracy and bar widths filled in.
        for (TeamInfo info : getTeamInfo()) {
            if (info.playersCount == 0) {
                result = result.replaceFirst(String.format("%%enabled_%d%%", info.getTeamIndex()), "disable");
            } else {
                result = result.replaceFirst(String.format("%%teamName_%d%%", info.getTeamIndex()), context.getString(info.getTeamName()));
                result = result.replaceFirst(String.format("%%teamColor_%d%%", info.getTeamIndex()), context.getString(info.getTeamName()));
                result = result.replaceFirst(String.format("%%rateValue_%d%%", info.getTeamIndex()), String.format("%.2f", info.rating).replace(',', '.'));
                result = result.replaceFirst(String.format("%%accValue_%d%%", info.getTeamIndex()), String.format("%.2f%%", info.accuracy).replace(',', '.'));
                // The bar values are doubled percentages: a team at 25% of the best rating gets
                // 50.00 in every %doubleRatePerc_N% occurrence, and 40% accuracy gives 80.00.
                result = result.replaceAll(String.format("%%doubleRatePerc_%d%%", info.getTeamIndex()), String.format("%.2f", info.ratingPerCent * 2).replace(',', '.'));
                result = result.replaceFirst(String.format("%%doubleAccPerc_%d%%", info.getTeamIndex()), String.format("%.2f", info.accuracy * 2).replace(',', '.'));
                progress += 5;

                progressAction.doAction(progress);
            }
        }

        // Medal placeholders are numbered 1 destroyer, 2 kamikaze, 3 warrior, 4 invulnerable, 5
        // sniper, 6 rambo. The per-player image opacities further down use the same numbering.
        result = result.replaceFirst("%DestroyerType%", context.getString(R.string.page_statistics_achievements_destroyer));
        result = result.replaceFirst("%GamerName_1%", Matcher.quoteReplacement(getMedalDestroyer() == null ? "" : getMedalDestroyer().getName()));
        result = result.replaceFirst("%KamikazeType%", context.getString(R.string.page_statistics_achievements_kamikaze));
        result = result.replaceFirst("%GamerName_2%", Matcher.quoteReplacement(getMedalKamikaze() == null ? "" : getMedalKamikaze().getName()));
        result = result.replaceFirst("%WarriorType%", context.getString(R.string.page_statistics_achievements_warrior));
        result = result.replaceFirst("%GamerName_3%", Matcher.quoteReplacement(getMedalWarrior() == null ? "" : getMedalWarrior().getName()));
        result = result.replaceFirst("%InvulnerableType%", context.getString(R.string.page_statistics_achievements_invulnerable));
        result = result.replaceFirst("%GamerName_4%", Matcher.quoteReplacement(getMedalInvulnerable() == null ? "" : getMedalInvulnerable().getName()));
        result = result.replaceFirst("%SniperType%", context.getString(R.string.page_statistics_achievements_sniper));
        result = result.replaceFirst("%GamerName_5%", Matcher.quoteReplacement(getMedalSniper() == null ? "" : getMedalSniper().getName()));
        result = result.replaceFirst("%RamboType%", context.getString(R.string.page_statistics_achievements_rambo));
        result = result.replaceFirst("%GamerName_6%", Matcher.quoteReplacement(getMedalRambo() == null ? "" : getMedalRambo().getName()));

        progress += 5;
        progressAction.doAction(progress);

        result = result.replaceFirst("%ID_title%", context.getString(R.string.page_statistics_column_id_title));
        result = result.replaceFirst("%Color_title%", context.getString(R.string.page_statistics_column_team_color_title));
        result = result.replaceFirst("%Weapon_title%", context.getString(R.string.page_statistics_column_type_title));
        result = result.replaceFirst("%Player_title%", context.getString(R.string.page_statistics_column_player_title));
        result = result.replaceFirst("%Rate_title%", context.getString(R.string.page_statistics_column_rating_title));
        result = result.replaceFirst("%Accurancy_title%", context.getString(R.string.page_statistics_column_accuracy_title));
        result = result.replaceFirst("%Shots_title%", context.getString(R.string.page_statistics_column_shots_count_title));
        result = result.replaceFirst("%Hits_title%", context.getString(R.string.page_statistics_column_success_hits_title));
        result = result.replaceFirst("%Kills_title%", context.getString(R.string.page_statistics_column_deaths_count_title));

        // The row template sits inside an HTML comment between these tags, so it stays hidden in
        // the output while its text is copied for each player.
        final String ROW_TEMPLATE_START_TAG = "<!--rowStatTemplate";
        final String ROW_TEMPLATE_END_TAG = "rowStatTemplateFinish-->";

        // tmpStartIdx ends just after the start tag and tmpEndIdx at the finish tag, so
        // rowTemplate holds only the inner markup.
        int tmpStartIdx = result.indexOf(ROW_TEMPLATE_START_TAG);
        tmpStartIdx += ROW_TEMPLATE_START_TAG.length();
        int tmpEndIdx = result.indexOf(ROW_TEMPLATE_END_TAG, tmpStartIdx);
        String rowTemplate = result.substring(tmpStartIdx, tmpEndIdx);

        progress += 5;
        progressAction.doAction(progress);

        // The rows share 25 progress points, so each row adds 25 / n.
        int playersCount = getPlayers().size();

        for (Player player : getPlayers()) {
            // Each filled row replaces the %rowStat% marker and adds the marker again after
            // itself. The next player's row therefore lands after it, and the rows keep collection
            // order. The leftover marker is removed after the loop.
            result = result.replaceFirst("%rowStat%", Matcher.quoteReplacement(rowTemplate
                    .replaceFirst("%id%", String.valueOf(player.getParameterValue(TagerParameters.ParameterTypes.ID)))
                    .replaceFirst("%roundColor%", String.valueOf(player.getParameterValue(TagerParameters.ParameterTypes.TeamColor)))
                    .replaceFirst("%color%", TagersAdapter.getTeamColorString(player.getPreset(), context))
                    .replaceFirst("%weapon%", TagerGroup.getTagerGroupByID(player.getParameterValue(TagerParameters.ParameterTypes.TagerType)).name)
                    .replaceFirst("%player%", Matcher.quoteReplacement(player.getName()))
                    .replaceFirst("%rate%", String.format("%.2f", player.getStRating()))
                    .replaceFirst("%accuracy%", String.format("%.2f%%", player.getStAccuracy()))
                    .replaceFirst("%shots%", String.valueOf(player.getFireCount()))
                    .replaceFirst("%hits%", String.valueOf(player.getStHitsToOther()))
                    .replaceFirst("%kills%", String.valueOf(player.getKilled()))
                    + "%rowStat%"));

            progress += 25f / playersCount;
            progressAction.doAction(progress);
        }

        result = result.replaceFirst("%rowStat%", "");

        final String PAGE_START_TAG = "<!--page4_start";
        final String PAGE_END_TAG = "page4_end-->";

        // the end tag is searched from the row template position
        tmpEndIdx = result.indexOf(PAGE_END_TAG, tmpStartIdx);
        // The page4 template is the markup between the page4_start and page4_end comment tags,
        // also kept hidden inside an HTML comment.
        tmpStartIdx = result.indexOf(PAGE_START_TAG);
        tmpStartIdx += PAGE_START_TAG.length();

        String page4Template = result.substring(tmpStartIdx, tmpEndIdx);
        // Inside page4, the table rows for hits made and wounds received are cut out as their own
        // templates from between their start and end markers.
        tmpStartIdx = page4Template.indexOf("%stateInfoTable_start%") + "%stateInfoTable_start%".length();
        tmpEndIdx = page4Template.indexOf("%stateInfoTable_end%", tmpStartIdx);
        String stateInfoTableTemplate = page4Template.substring(tmpStartIdx, tmpEndIdx);

        tmpStartIdx = page4Template.indexOf("%stateInfoTable2_start%") + "%stateInfoTable2_start%".length();
        tmpEndIdx = page4Template.indexOf("%stateInfoTable2_end%", tmpStartIdx);
        String stateInfoTable2Template = page4Template.substring(tmpStartIdx, tmpEndIdx);


        // Column titles are the same for every player, so they are filled once into
        // titledTemplate, and each player starts from that copy.
        String prepareTemplate = page4Template.replaceFirst("%rateTitle%", context.getString(R.string.page_statistics_player_rating));
        prepareTemplate = prepareTemplate.replaceFirst("%accTitle%", context.getString(R.string.page_statistics_player_accuracy));
        prepareTemplate = prepareTemplate.replaceFirst("%shotTitle%", context.getString(R.string.page_statistics_player_shots_count));
        prepareTemplate = prepareTemplate.replaceFirst("%hitTitle%", context.getString(R.string.page_statistics_player_hits));
        prepareTemplate = prepareTemplate.replaceFirst("%damageTitle%", context.getString(R.string.page_statistics_player_gun_damage));
        prepareTemplate = prepareTemplate.replaceFirst("%damagedTitle%", context.getString(R.string.page_statistics_player_damage_done));
        prepareTemplate = prepareTemplate.replaceFirst("%woundedTitle%", context.getString(R.string.page_statistics_player_hited_count));
        prepareTemplate = prepareTemplate.replaceFirst("%killedTitle%", context.getString(R.string.page_statistics_player_deaths_count));
        prepareTemplate = prepareTemplate.replaceFirst("%recDamageTitle%", context.getString(R.string.page_statistics_player_demage_get));
        prepareTemplate = prepareTemplate.replaceFirst("%medicTitle%", context.getString(R.string.page_statistics_player_medic_count));
        prepareTemplate = prepareTemplate.replaceFirst("%rearmTitle%", context.getString(R.string.page_statistics_player_ammo_count));
        prepareTemplate = prepareTemplate.replaceFirst("%hoursTitle%", context.getString(R.string.page_statistics_player_game_time));
        prepareTemplate = prepareTemplate.replaceAll("%hitPlayerTitle%", context.getString(R.string.report_hits_to_other));
        prepareTemplate = prepareTemplate.replaceAll("%recInjuriesTitle%", context.getString(R.string.report_hits_to_self));
        prepareTemplate = prepareTemplate.replaceAll("%playerNameTitle%", context.getString(R.string.report_player_name));
        prepareTemplate = prepareTemplate.replaceAll("%hitsCountTitle%", context.getString(R.string.report_hits));
        final String titledTemplate = prepareTemplate;

        progress += 5;
        progressAction.doAction(progress);

        // One UTC formatter is reused for every player's game time.
        DateFormat timeFormat = gameTimeFormat();

        for (Player player : getPlayers()) {
            prepareTemplate = titledTemplate;
            prepareTemplate = prepareTemplate.replaceFirst("%roundColor%", String.valueOf(player.getParameterValue(TagerParameters.ParameterTypes.TeamColor)));
            prepareTemplate = prepareTemplate.replaceFirst("%playerName%", Matcher.quoteReplacement(player.getName()));
            prepareTemplate = prepareTemplate.replaceFirst("%rateValue%", String.format("%.2f", player.getStRating()));
            prepareTemplate = prepareTemplate.replaceFirst("%accValue%", String.format("%.2f%%", player.getStAccuracy()));
            prepareTemplate = prepareTemplate.replaceFirst("%shotValue%", String.valueOf(player.getFireCount()));
            prepareTemplate = prepareTemplate.replaceFirst("%hitValue%", String.valueOf(player.getStHitsToOther()));
            prepareTemplate = prepareTemplate.replaceFirst("%damageValue%", String.valueOf(TagerParameters.GetRealDamageValue(player.getParameterValue(TagerParameters.ParameterTypes.Damage))));
            prepareTemplate = prepareTemplate.replaceFirst("%damagedValue%", String.valueOf(player.getStDamageDone()));
            prepareTemplate = prepareTemplate.replaceFirst("%woundedValue%", String.valueOf(player.getStHittedCount()));
            prepareTemplate = prepareTemplate.replaceFirst("%killedValue%", String.valueOf(player.getKilled()));
            prepareTemplate = prepareTemplate.replaceFirst("%recDamageValue%", String.valueOf(player.getStDamageGet()));
            prepareTemplate = prepareTemplate.replaceFirst("%medicValue%", String.valueOf(player.getMedicine()));
            prepareTemplate = prepareTemplate.replaceFirst("%rearmValue%", String.valueOf(player.getAmmo()));
            prepareTemplate = prepareTemplate.replaceFirst("%hoursValue%", timeFormat.format(player.getGameTime()));
            // A medal image shows at full opacity for its holder and at 0.2 for everyone else.
            // This needs every medal to have a holder.
            prepareTemplate = prepareTemplate.replaceFirst("%image1Opacity%", (getMedalDestroyer().getId().equals(player.getId()) ? "1" : "0.2"));
            prepareTemplate = prepareTemplate.replaceFirst("%image2Opacity%", (getMedalKamikaze().getId().equals(player.getId()) ? "1" : "0.2"));
            prepareTemplate = prepareTemplate.replaceFirst("%image3Opacity%", (getMedalWarrior().getId().equals(player.getId()) ? "1" : "0.2"));
            prepareTemplate = prepareTemplate.replaceFirst("%image4Opacity%", (getMedalInvulnerable().getId().equals(player.getId()) ? "1" : "0.2"));
            prepareTemplate = prepareTemplate.replaceFirst("%image5Opacity%", (getMedalSniper().getId().equals(player.getId()) ? "1" : "0.2"));
            prepareTemplate = prepareTemplate.replaceFirst("%image6Opacity%", (getMedalRambo().getId().equals(player.getId()) ? "1" : "0.2"));

            // These lists are built as on the PDF detail page. Wounds come from the player's own
            // rows, and hits made come from each opponent's row that carries this player's tager
            // ID.
            ArrayList<Object[]> hitsToOther = new ArrayList<>();
            ArrayList<Object[]> wounds = new ArrayList<>();

            for (GunshotWound gw : player.getGunshotWounds()) {
                if (gw.getShotsCount() > 0) {
                    Player shotPlayer = gw.getShotPlayer();
                    wounds.add(new Object[]{shotPlayer == null ? "" : shotPlayer.getName(), String.valueOf(gw.getShotsCount())});
                }
            }

            try {
                Dao<GunshotWound, Long> gunshotWoundDao = DaoManager.createDao(getDao().getConnectionSource(), GunshotWound.class);

                for (Player p : getPlayers()) {
                    if (p.getId().equals(player.getId()))
                        continue;

                    GunshotWound gw = gunshotWoundDao.queryBuilder().where().eq("player", p).and().eq("playerID", player.getParameterValue(TagerParameters.ParameterTypes.ID)).queryForFirst();

                    if (gw != null && gw.getShotsCount() > 0)
                        hitsToOther.add(new Object[]{p.getName(), String.valueOf(gw.getShotsCount())});
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // At most five entries per table. Each filled row is inserted before its table marker,
            // and the marker is added again after it so the entries keep their order.
            for (int i = 0; i < 5; i++) {
                if (i < hitsToOther.size())
                    prepareTemplate = prepareTemplate.replaceFirst("%hitPlayerTable%", Matcher.quoteReplacement(stateInfoTableTemplate.replaceFirst("%hitPlayer_playerName%", Matcher.quoteReplacement(String.valueOf(hitsToOther.get(i)[0]))).replaceFirst("%hitPlayer_hitCount%", String.valueOf(hitsToOther.get(i)[1])) + "%hitPlayerTable%"));

                if (i < wounds.size())
                    prepareTemplate = prepareTemplate.replaceFirst("%recInjuriesTable%", Matcher.quoteReplacement(stateInfoTable2Template.replaceFirst("%recInjuries_playerName%", Matcher.quoteReplacement(String.valueOf(wounds.get(i)[0]))).replaceFirst("%recInjuries_hitCount%", String.valueOf(wounds.get(i)[1])) + "%recInjuriesTable%"));
            }

            // Removes the table markers, then the raw row templates with their start and end
            // markers, so only the filled rows remain.
            prepareTemplate = prepareTemplate.replaceFirst("%hitPlayerTable%", "");
            prepareTemplate = prepareTemplate.replaceFirst("%recInjuriesTable%", "");
            prepareTemplate = prepareTemplate.replaceFirst("%stateInfoTable_start%" + stateInfoTableTemplate + "%stateInfoTable_end%", "");
            prepareTemplate = prepareTemplate.replaceFirst("%stateInfoTable2_start%" + stateInfoTable2Template + "%stateInfoTable2_end%", "");
            // Adds this player's section before the %page4% marker, in the same way as the table
            // rows. The last marker is removed after the loop.
            result = result.replaceFirst("%page4%", Matcher.quoteReplacement(prepareTemplate + "%page4%"));
            progress += 25f / playersCount;
            progressAction.doAction(progress);
        }

        result = result.replaceFirst("%page4%", "");

        return result;
    }

    /**
     * Writes each player as a Gamer element with their figures as attributes, followed by 128 Hit
     * elements. There is one Hit per possible tager ID, giving the shots that ID landed on this
     * player, or 0 when there were none. Returns false if any step throws.
     */
    public boolean prepareXmlReport(Context context, OutputStream fileOutputStream, Action<Float> progressAction) {
        // Progress has 129 steps per player: one for the attributes and one per Hit element. With
        // 2 players each step is 100 / 258 ≈ 0.39. Calling getPlayers() here also makes sure the
        // players field is assigned before it is iterated directly below.
        final float len = 100f / (getPlayers().size() * 129);
        float current = 0;

        XmlSerializer serializer = Xml.newSerializer();

        try {
            serializer.setOutput(fileOutputStream, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Game");

            Iterator<Player> it = players.iterator();

            while (it.hasNext()) {
                Player player = it.next();

                serializer.startTag("", "Gamer");
                serializer.attribute("", "Name", player.getName());
                serializer.attribute("", "GamerID", player.getParameterValue(TagerParameters.ParameterTypes.ID).toString());
                serializer.attribute("", "TeamColor", player.getParameterValue(TagerParameters.ParameterTypes.TeamColor).toString());
                serializer.attribute("", "WiaponDamage", player.getParameterValue(TagerParameters.ParameterTypes.Damage).toString());
                serializer.attribute("", "TagerType", player.getParameterValue(TagerParameters.ParameterTypes.TagerType).toString());
                serializer.attribute("", "FireCount", player.getFireCount().toString());
                serializer.attribute("", "Frags", player.getStFrags().toString());
                serializer.attribute("", "Killed", player.getKilled().toString());
                serializer.attribute("", "Medicine", player.getMedicine().toString());
                serializer.attribute("", "Ammo", player.getAmmo().toString());
                // The Damage attribute carries the damage this player received, while WiaponDamage
                // carries the raw damage parameter of their gun.
                serializer.attribute("", "Damage", player.getStDamageGet().toString());
                serializer.attribute("", "GameTime", gameTimeFormat().format(player.getGameTime()));

                current += len;
                progressAction.doAction(current);

                // For each ID the player's wound rows are scanned again from the start, and the
                // first row with that shooter ID is used. The wrapped iterable is closed in
                // finally, so its database cursor is released even when the loop breaks early.
                for (int h = 0; h < 128; h++) {
                    GunshotWound wound = null;
                    CloseableWrappedIterable<GunshotWound> wounds = player.getGunshotWounds().getWrappedIterable();
                    try {
                        for (GunshotWound gw : wounds) {
                            if (gw.getPlayerID() == h) {
                                wound = gw;
                                break;
                            }
                        }
                    } finally {
                        try {
                            wounds.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    serializer.startTag("", "Hit");
                    serializer.attribute("", "GamerID", String.valueOf(h));
                    // A shooter ID with no wound row is written with 0 hits, so every Gamer has
                    // exactly 128 Hit elements.
                    serializer.attribute("", "Hits", String.valueOf(wound == null ? 0 : wound.getShotsCount().intValue()));
                    serializer.endTag("", "Hit");

                    current += len;
                    progressAction.doAction(current);
                }

                serializer.endTag("", "Gamer");
            }

            // Closes the root element and the document, then flushes the buffered XML to the
            // stream.
            serializer.endTag("", "Game");
            serializer.endDocument();
            serializer.flush();

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
