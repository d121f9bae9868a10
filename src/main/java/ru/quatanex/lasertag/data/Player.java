/*
 * Holds the row's columns with getters and setters, plus links that fill themselves on first use.
 * getGame and the static refreshIfNeeded reload an object read only as a foreign id. getPreset
 * creates a TagerParameters through a Dao on this player's connection source, and getGunshotWounds
 * assigns an empty collection. Both go through getDao, so a Player built in code needs the Dao
 * passed to the Player(Dao) constructor. getParameterValue reads through the preset, which is how
 * GunshotWound matches shooters.
 */
package ru.quatanex.lasertag.data;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

/**
 * One player of a game: the statistics read from a rifle, the rifle's parameters as a preset of its
 * own, and the wounds the player took from each shooter ID.
 */
@DatabaseTable(tableName = Player.ENTITY_NAME)
public class Player extends BaseDaoEnabled<Player, Long> {
    public final static String ENTITY_NAME = "player";
    public final static String FIELD_FK_GAME = "game";
    public final static String FIELD_FK_PRESET = "preset";
    public final static String FIELD_NAME = "name";
    public final static String FIELD_FIRE_COUNT = "fireCount";
    public final static String FIELD_KILLED = "killed";
    public final static String FIELD_MEDICINE = "medicine";
    public final static String FIELD_AMMO = "ammo";
    public final static String FIELD_ST_HITS_TO_OTHER = "stHitsToOther";
    public final static String FIELD_ST_HITED_COUNT = "stHitedCount";
    public final static String FIELD_ST_ACCURACY = "stAccuracy";
    public final static String FIELD_ST_DAMAGE_DONE = "stDamageDone";
    public final static String FIELD_ST_RATING = "stRating";
    public final static String FIELD_ST_DAMAGE_GET = "stDamageGet";
    public final static String FIELD_GAME_TIME = "gameTime";
    public final static String FIELD_ST_FRAGS = "stFrags";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    /**
     * Besides the foreign key, its null is the marker refreshIfNeeded tests, so a player whose
     * game stays null is read from the database again on every such call.
     */
    @DatabaseField(columnName = FIELD_FK_GAME, foreign = true)
    private Game game;

    /**
     * Null on a new player until getPreset creates one; a row read back holds only the preset's id
     * at first.
     */
    @DatabaseField(columnName = FIELD_FK_PRESET, foreign = true)
    private TagerParameters preset;

    @DatabaseField(columnName = FIELD_NAME)
    private String name;

    @DatabaseField(columnName = FIELD_FIRE_COUNT)
    private Integer fireCount;

    @DatabaseField(columnName = FIELD_KILLED)
    private Integer killed;

    @DatabaseField(columnName = FIELD_MEDICINE)
    private Integer medicine;

    @DatabaseField(columnName = FIELD_AMMO)
    private Integer ammo;

    @DatabaseField(columnName = FIELD_ST_HITS_TO_OTHER)
    private Integer stHitsToOther;

    /**
     * Queries use the column constant FIELD_ST_HITED_COUNT, whose spelling differs from this
     * field's name.
     */
    @DatabaseField(columnName = FIELD_ST_HITED_COUNT)
    private Integer stHittedCount;

    @DatabaseField(columnName = FIELD_ST_ACCURACY)
    private Double stAccuracy;

    @DatabaseField(columnName = FIELD_ST_DAMAGE_DONE)
    private Integer stDamageDone;

    @DatabaseField(columnName = FIELD_ST_RATING)
    private Double stRating;

    @DatabaseField(columnName = FIELD_ST_DAMAGE_GET)
    private Integer stDamageGet;

    /**
     * Stored as epoch milliseconds, like Game's creation date.
     */
    @DatabaseField(columnName = FIELD_GAME_TIME, dataType = DataType.DATE_LONG)
    private Date gameTime;

    @DatabaseField(columnName = FIELD_ST_FRAGS)
    private Integer stFrags;

    /**
     * Lazy, like Game's players: every iteration reads the rows again.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<GunshotWound> gunshotWounds;

    /**
     * No-argument constructor ORMLite uses to instantiate the rows it reads.
     */
    Player() {
    }

    /**
     * Sets the Dao that getPreset and getGunshotWounds reach through getDao, for a player that was
     * not read from the database.
     */
    public Player(Dao<Player, Long> dao) {
        setDao(dao);
    }

    public Long getId() {
        return id;
    }

    public Game getGame() {
        Game.refreshIfNeeded(game);
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    /**
     * A player read from a rifle gets a new preset of its own here, which Tager.ReadStatistics
     * fills and saves.
     */
    public TagerParameters getPreset() {
        // The preset is created once and kept in the field, so later calls return the same object;
        // its Dao is built on this player's connection source.
        if (preset == null) {
            try {
                Dao<TagerParameters, Long> dao = DaoManager.createDao(getDao().getConnectionSource(), TagerParameters.class);
                preset = new TagerParameters(dao);
            } catch (SQLException e) {
                // On failure the error is logged and null is returned with the field still null,
                // so the next call tries again.
                Log.e(Player.class.getCanonicalName(), "Ошибка при создании параметров игрока", e);
            }
        } else {
            TagerParameters.refreshIfNeeded(preset);
        }
        return preset;
    }

    public Integer getParameterValue(TagerParameters.ParameterTypes parameterType) {
        // Goes through getPreset, so the first call on a new player creates its preset.
        return getPreset().getParameter(parameterType).getValue();
    }

    /**
     * A Player built in code has no collection until one is assigned here.
     */
    public ForeignCollection<GunshotWound> getGunshotWounds() {
        if (gunshotWounds == null) {
            try {
                // The string is the Java field name ORMLite looks up; once assigned, the field is
                // no longer null and this branch does not run again.
                getDao().assignEmptyForeignCollection(this, "gunshotWounds");
            } catch (SQLException e) {
                // On failure the error is logged and null is returned.
                Log.e(Player.class.getCanonicalName(), "Ошибка при создании пустого списка gunshotWounds", e);
            }
        }
        return gunshotWounds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getFireCount() {
        return fireCount;
    }

    public void setFireCount(Integer fireCount) {
        this.fireCount = fireCount;
    }

    public Integer getKilled() {
        return killed;
    }

    public void setKilled(Integer killed) {
        this.killed = killed;
    }

    public Integer getMedicine() {
        return medicine;
    }

    public void setMedicine(Integer medicine) {
        this.medicine = medicine;
    }

    public Integer getAmmo() {
        return ammo;
    }

    public void setAmmo(Integer ammo) {
        this.ammo = ammo;
    }

    public Integer getStHitsToOther() {
        return stHitsToOther;
    }

    public void setStHitsToOther(Integer stHitsToOther) {
        this.stHitsToOther = stHitsToOther;
    }

    public Integer getStHittedCount() {
        return stHittedCount;
    }

    public void setStHittedCount(Integer stHittedCount) {
        this.stHittedCount = stHittedCount;
    }

    public Double getStAccuracy() {
        return stAccuracy;
    }

    public void setStAccuracy(Double stAccuracy) {
        this.stAccuracy = stAccuracy;
    }

    public Integer getStDamageDone() {
        return stDamageDone;
    }

    public void setStDamageDone(Integer stDamageDone) {
        this.stDamageDone = stDamageDone;
    }

    public Double getStRating() {
        return stRating;
    }

    public void setStRating(Double stRating) {
        this.stRating = stRating;
    }

    public Integer getStDamageGet() {
        return stDamageGet;
    }

    public void setStDamageGet(Integer stDamageGet) {
        this.stDamageGet = stDamageGet;
    }

    public Date getGameTime() {
        return gameTime;
    }

    public void setGameTime(Date gameTime) {
        this.gameTime = gameTime;
    }

    public Integer getStFrags() {
        return stFrags;
    }

    public void setStFrags(Integer stFrags) {
        this.stFrags = stFrags;
    }

    /**
     * A null game marks a Player that holds only its id, such as a medal holder read with its
     * game, and refresh then loads the rest. A failure is only printed.
     */
    protected void refreshIfNeeded() {
        // refresh reloads every column of this row by its id, game included, so later calls skip
        // this branch when the row has a game.
        if (game == null) {
            try {
                refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null-safe entry point that GunshotWound.getPlayer uses for its foreign player.
     */
    protected static void refreshIfNeeded(Player player) {
        if (player != null)
            player.refreshIfNeeded();
    }
}
