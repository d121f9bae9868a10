/*
 * Opens and versions the app's SQLite file through OrmLite, and hands out lazily built, cached
 * data-access objects for TagerParameter, TagerParameters, Game, Player, GunshotWound and the four
 * firmware entities. Each getter shares one field with nothing else, so once a DAO is built every
 * later call returns that same instance. onCreate and onUpgrade both go through one stepwise
 * migration, in which each numbered step above the stored version and at or below the target runs
 * in ascending order. Most steps use raw SQL helpers for schema and seed rows, while step 7 and
 * the closing pass use the ORM; that is why the DAOs are prepared before any step runs. After the
 * steps, every saved game has its statistics recomputed and written back.
 */
package ru.quatanex.lasertag.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.quatanex.lasertag.R;

/**
 * Extending OrmLiteSqliteOpenHelper lets the Android open-helper machinery call onCreate when the
 * file has no schema yet and onUpgrade when the stored version is below the one passed to the
 * constructor. getDao and getRuntimeExceptionDao, used by the getters below, come from the same
 * base class.
 */
public class DB extends OrmLiteSqliteOpenHelper {
    /**
     * Schema version handed to the base helper; it must equal the highest step number in
     * onUpgrade. A step numbered above it never runs because isShouldUpdate requires step <=
     * newVersion. Raising it without adding a step only reruns the closing statistics pass.
     * Example: at 12, a device stored at 9 runs steps 10, 11 and 12.
     */
    public static int DBVersion = 12;

    /**
     * Kept for the upgrade steps, which read preset titles from string resources and clear a
     * SharedPreferences entry, and for passing to Game.updateStatisticsFields.
     */
    private final Context context;

    /**
     * Each entity has two cached DAOs: a checked Dao that stays null if its creation fails, and a
     * RuntimeExceptionDao wrapper. Both start null and are filled on the first getter call or by
     * prepareDaos.
     */
    private Dao<TagerParameter, Long> tagerParameterDao = null;
    private RuntimeExceptionDao<TagerParameter, Long> tagerParameterDaoRe = null;
    private Dao<TagerParameters, Long> tagerParametersDao = null;
    private RuntimeExceptionDao<TagerParameters, Long> tagerParametersDaoRe = null;
    private Dao<Firmware, Long> firmwareDao = null;
    private RuntimeExceptionDao<Firmware, Long> firmwareDaoRe = null;
    private Dao<FirmwareDescription, Long> firmwareDescriptionDao = null;
    private RuntimeExceptionDao<FirmwareDescription, Long> firmwareDescriptionDaoRe = null;
    private Dao<FirmwareType, Long> firmwareTypeDao = null;
    private RuntimeExceptionDao<FirmwareType, Long> firmwareTypeDaoRe = null;
    private Dao<FirmwareVersionLocal, Long> firmwareVersionLocalDao = null;
    private RuntimeExceptionDao<FirmwareVersionLocal, Long>firmwareVersionLocalDaoRe = null;

    private Dao<Game, Long> gameDao = null;
    private RuntimeExceptionDao<Game, Long> gameDaoRe = null;

    private Dao<Player, Long> playerDao = null;
    private RuntimeExceptionDao<Player, Long> playerDaoRe = null;
    private Dao<GunshotWound, Long> gunshotWoundDao = null;
    private RuntimeExceptionDao<GunshotWound, Long> gunshotWoundDaoRe = null;

    public DB(Context context) {
        // Opens or creates statisticsDB.db with no custom cursor factory. DBVersion decides
        // whether the base helper calls onCreate, onUpgrade or neither when the database is
        // opened.
        super(context, "statisticsDB.db", null, DBVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Treats a fresh file as an upgrade from version 0, so isShouldUpdate is true for every
        // step from 1 through DBVersion. The schema is therefore built by replaying the whole
        // migration history, including firmware tables that later steps drop and recreate. The
        // call goes through the base class's three-argument onUpgrade, which supplies the
        // connection source to the four-argument override below.
        onUpgrade(database, 0, DBVersion);
    }

    /**
     * Builds the Dao on first use and turns on its object cache, so later lookups by id through
     * this DAO can return the same Java instance instead of a fresh copy. On SQLException the
     * error is logged, the field stays null and null is returned; the next call tries again. Every
     * other checked-Dao getter in this class follows this same pattern.
     */
    public Dao<TagerParameter, Long> getTagerParameterDao() {
        if (tagerParameterDao == null) {
            try {
                tagerParameterDao = getDao(TagerParameter.class);
                tagerParameterDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO TagerParameter", ex);
            }
        }
        // Callers must allow for null here when creation failed; the wrapper getters below never
        // return null.
        return tagerParameterDao;
    }

    /**
     * Wrapper variant with no try/catch: getRuntimeExceptionDao reports failure by throwing an
     * unchecked exception, so this getter either returns a usable DAO or throws. The wrapper gets
     * its own setObjectCache call. Every other Re getter in this class follows this pattern.
     */
    public RuntimeExceptionDao<TagerParameter, Long> getTagerParameterDaoRe() {
        if (tagerParameterDaoRe == null) {
            tagerParameterDaoRe = getRuntimeExceptionDao(TagerParameter.class);
            tagerParameterDaoRe.setObjectCache(true);
        }
        return tagerParameterDaoRe;
    }

    /**
     * Used by step 7 of onUpgrade: the checked DAO is passed into each new character
     * TagerParameters, and the wrapper below saves them with createOrUpdate.
     */
    public Dao<TagerParameters, Long> getTagerParametersDao() {
        if (tagerParametersDao == null) {
            try {
                tagerParametersDao = getDao(TagerParameters.class);
                tagerParametersDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO TagerParameters", ex);
            }
        }
        return tagerParametersDao;
    }

    public RuntimeExceptionDao<TagerParameters, Long> getTagerParametersDaoRe() {
        if (tagerParametersDaoRe == null) {
            tagerParametersDaoRe = getRuntimeExceptionDao(TagerParameters.class);
            tagerParametersDaoRe.setObjectCache(true);
        }
        return tagerParametersDaoRe;
    }

    /**
     * Firmware rows; the table layout is the one built in step 11 of onUpgrade, the last step that
     * recreates it.
     */
    public Dao<Firmware, Long> getFirmwareDao() {
        if (firmwareDao == null) {
            try {
                firmwareDao = getDao(Firmware.class);
                firmwareDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO Firmware", ex);
            }
        }
        return firmwareDao;
    }

    public RuntimeExceptionDao<Firmware, Long> getFirmwareDaoRe() {
        if (firmwareDaoRe == null) {
            firmwareDaoRe = getRuntimeExceptionDao(Firmware.class);
            firmwareDaoRe.setObjectCache(true);
        }
        return firmwareDaoRe;
    }


    /**
     * FirmwareDescription rows reference firmware._id with ON DELETE CASCADE and carry an integer
     * language column since step 10.
     */
    public Dao<FirmwareDescription, Long> getFirmwareDescriptionDao() {
        if (firmwareDescriptionDao == null) {
            try {
                firmwareDescriptionDao = getDao(FirmwareDescription.class);
                firmwareDescriptionDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO FirmwareDescription", ex);
            }
        }
        return firmwareDescriptionDao;
    }

    public RuntimeExceptionDao<FirmwareDescription, Long> getFirmwareDescriptionDaoRe() {
        if (firmwareDescriptionDaoRe == null) {
            firmwareDescriptionDaoRe = getRuntimeExceptionDao(FirmwareDescription.class);
            firmwareDescriptionDaoRe.setObjectCache(true);
        }
        return firmwareDescriptionDaoRe;
    }

    /**
     * FirmwareType table first appears in step 11 and holds a text type together with a firmware
     * reference.
     */
    public Dao<FirmwareType, Long> getFirmwareTypeDao() {
        if (firmwareTypeDao == null) {
            try {
                firmwareTypeDao = getDao(FirmwareType.class);
                firmwareTypeDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO FirmwareType", ex);
            }
        }
        return firmwareTypeDao;
    }

    public RuntimeExceptionDao<FirmwareType, Long> getFirmwareTypeDaoRe() {
        if (firmwareTypeDaoRe == null) {
            firmwareTypeDaoRe = getRuntimeExceptionDao(FirmwareType.class);
            firmwareTypeDaoRe.setObjectCache(true);
        }
        return firmwareTypeDaoRe;
    }

    /**
     * FirmwareVersionLocal table first appears in step 11 and holds a firmware reference and an
     * integer language column.
     */
    public Dao<FirmwareVersionLocal, Long> getFirmwareVersionLocalDao() {
        if (firmwareVersionLocalDao == null) {
            try {
                firmwareVersionLocalDao = getDao(FirmwareVersionLocal.class);
                firmwareVersionLocalDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO FirmwareVersionLocalDao", ex);
            }
        }
        return firmwareVersionLocalDao;
    }

    public RuntimeExceptionDao<FirmwareVersionLocal, Long> getFirmwareVersionLocalDaoRe() {
        if (firmwareVersionLocalDaoRe == null) {
            firmwareVersionLocalDaoRe = getRuntimeExceptionDao(FirmwareVersionLocal.class);
            firmwareVersionLocalDaoRe.setObjectCache(true);
        }
        return firmwareVersionLocalDaoRe;
    }

    /**
     * Game rows; the wrapper variant below drives the statistics pass at the end of onUpgrade.
     */
    public Dao<Game, Long> getGameDao() {
        if (gameDao == null) {
            try {
                gameDao = getDao(Game.class);
                gameDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO Game", ex);
            }
        }
        return gameDao;
    }

    /**
     * This cached wrapper serves both the queryForAll and the per-game update calls in the closing
     * loop of onUpgrade.
     */
    public RuntimeExceptionDao<Game, Long> getGameDaoRe() {
        if (gameDaoRe == null) {
            gameDaoRe = getRuntimeExceptionDao(Game.class);
            gameDaoRe.setObjectCache(true);
        }
        return gameDaoRe;
    }

    /**
     * Player rows reference both a game and a tagerParameters preset (step 3); steps 5, 6 and 9
     * add more statistics columns.
     */
    public Dao<Player, Long> getPlayerDao() {
        if (playerDao == null) {
            try {
                playerDao = getDao(Player.class);
                playerDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO Player", ex);
            }
        }
        return playerDao;
    }

    public RuntimeExceptionDao<Player, Long> getPlayerDaoRe() {
        if (playerDaoRe == null) {
            playerDaoRe = getRuntimeExceptionDao(Player.class);
            playerDaoRe.setObjectCache(true);
        }
        return playerDaoRe;
    }

    /**
     * GunshotWound rows reference player._id with ON DELETE CASCADE and also carry a separate
     * integer playerID column.
     */
    public Dao<GunshotWound, Long> getGunshotWoundDao() {
        if (gunshotWoundDao == null) {
            try {
                gunshotWoundDao = getDao(GunshotWound.class);
                gunshotWoundDao.setObjectCache(true);
            } catch (SQLException ex) {
                Log.e(DB.class.getCanonicalName(), "Ошибка при создании DAO GunshotWound", ex);
            }
        }
        return gunshotWoundDao;
    }

    public RuntimeExceptionDao<GunshotWound, Long> getGunshotWoundDaoRe() {
        if (gunshotWoundDaoRe == null) {
            gunshotWoundDaoRe = getRuntimeExceptionDao(GunshotWound.class);
            gunshotWoundDaoRe.setObjectCache(true);
        }
        return gunshotWoundDaoRe;
    }



    /**
     * Builds all nine checked DAOs first and then all nine wrappers, so later code finds the
     * fields filled. It runs at the start of onUpgrade because step 7 and the closing statistics
     * pass go through these DAOs. A checked DAO that fails here is only logged, while a wrapper
     * failure throws out of onUpgrade before any step runs.
     */
    public void prepareDaos() {
        getTagerParameterDao();
        getTagerParametersDao();
        getGameDao();
        getPlayerDao();
        getGunshotWoundDao();
        getFirmwareDao();
        getFirmwareDescriptionDao();
        getFirmwareTypeDao();
        getFirmwareVersionLocalDao();

        getTagerParameterDaoRe();
        getTagerParametersDaoRe();
        getGameDaoRe();
        getPlayerDaoRe();
        getGunshotWoundDaoRe();
        getFirmwareDaoRe();
        getFirmwareDescriptionDaoRe();
        getFirmwareTypeDaoRe();
        getFirmwareVersionLocalDaoRe();
    }

    protected void dropTable(SQLiteDatabase database, String tableName) {
        // IF EXISTS makes the drop a no-op on a fresh file, so a step can clear its table before
        // recreating it. The name is formatted straight into the SQL, and callers in this class
        // pass only fixed table names.
        database.execSQL(String.format("DROP TABLE IF EXISTS %s;", tableName));
    }

    /**
     * Builds one CREATE TABLE statement whose first column is the named integer autoincrement
     * primary key, then appends the varargs as name/type pairs. Example: ("game", "_id", "title",
     * "text", "createDate", "long") gives " create table game ( _id integer primary key
     * autoincrement, title text, createDate long);". The varargs length must be even, because an
     * odd count makes allColumns[i+1] throw ArrayIndexOutOfBoundsException. There is no IF NOT
     * EXISTS, so the table must not already exist.
     */
    protected void createTable(SQLiteDatabase database, String tableName, String primaryKey, String ... allColumns) {
        String sql = String.format(" create table %s ( %s integer primary key autoincrement", tableName, primaryKey);
        for (int i = 0; i < allColumns.length; i+=2)
            sql += String.format(", %s %s", allColumns[i], allColumns[i+1]);
        // The closing parenthesis is added only here, after every pair, so an empty varargs list
        // still yields a valid one-column table.
        database.execSQL(sql + ");");
    }

    /**
     * Adds a column at the end of an existing table. Rows already present read it as NULL unless
     * columnType includes a DEFAULT clause; step 6 passes "long DEFAULT 0". Adding the same column
     * twice fails, so each addColumn call has to stay inside exactly one version step.
     */
    protected void addColumn(SQLiteDatabase database, String tableName, String columnName, String columnType) {
        database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s;", tableName, columnName, columnType));
    }

    /**
     * Inserts one row from alternating column/value strings. Every value goes into ContentValues
     * as a String, and SQLite's column affinity converts numeric text such as "100" in integer
     * columns. Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert
     * fails. As with createTable, an odd number of varargs throws.
     */
    protected long insertRaw(SQLiteDatabase database, String tableName, String ... allColumnsValues) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < allColumnsValues.length; i+=2)
            contentValues.put(allColumnsValues[i], allColumnsValues[i+1]);
        return database.insert(tableName, null, contentValues);
    }

    /**
     * Writes one tagerParameter row for a preset. The type column stores paramType.ordinal(), so
     * stored rows depend on the declaration order of TagerParameters.ParameterTypes: inserting or
     * reordering constants ahead of existing ones changes what old rows mean. Example: Health with
     * 100 for preset id 1 inserts type = Health's ordinal, value "100", tagerParametrs "1".
     */
    private void b2_addParamsToTagerParameter(SQLiteDatabase database, long parametersToMapId, TagerParameters.ParameterTypes paramType, int value) {
        insertRaw(database, "tagerParameter", "type", String.valueOf(paramType.ordinal()), "value", String.valueOf(value), "tagerParametrs", String.valueOf(parametersToMapId));
    }

    /**
     * Applies every migration step in the range (oldVersion, newVersion], lowest first, then
     * recalculates saved games. Each block stands alone and is keyed by its step number, so a new
     * schema change needs a new block with the next number and a matching DBVersion bump. Example:
     * upgrading from 9 to 12 skips steps 1 to 9 and runs 10, 11 and 12. connectionSource is not
     * used directly; ORM work goes through the cached DAOs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Must come before step 7, which builds TagerParameters with getTagerParametersDao() and
        // saves them through the wrapper.
        prepareDaos();

        // Step 1 runs only when oldVersion is below 1, which here means the onCreate path. It
        // creates the preset header table first and then the per-parameter table.
        if (isShouldUpdate(1, oldVersion, newVersion)) {
            dropTable(database, "tagerParameters");
            createTable(database, "tagerParameters",
                            "_id",
                            "title", "text",
                            "description", "text",
                            "isHidden", "integer"
            );

            dropTable(database, "tagerParameter");
            // Each parameter row points at its preset through tagerParametrs. The cascade, like
            // every ON DELETE action in this class, acts only while SQLite foreign-key enforcement
            // is switched on for the connection.
            createTable(database, "tagerParameter",
                            "_id",
                            "type", "integer",
                            "value", "integer",
                            "tagerParametrs", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "tagerParameters", "_id")
            );
        }

        // Seeds eight presets, each with the same fifteen parameter types in the same order; only
        // the values differ. Titles come from string resources, so the stored title is in the
        // language active when this step runs and does not follow later locale changes.
        if (isShouldUpdate(2, oldVersion, newVersion)) {
            // добавляем все предустановленные параметры
            long id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_1), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 30);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 1);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 600);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 9);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 1);

            // id is overwritten for each new preset, so every parameter block must stay directly
            // after its own header insert.
            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_2), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 30);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 1);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 9);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 3);

            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_3), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 20);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 500);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 13);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 2);

            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_4), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 75);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 5);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 1);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 650);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 11);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 4);

            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_5), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 8);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 5);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 500);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 13);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 7);

            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_6), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 2);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 1);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 300);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 9);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 5);

            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_7), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 10);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 150);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 14);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 6);

            id = insertRaw(database, "tagerParameters", "title", context.getString(R.string.preset_default_name_8), "description", "", "isHidden", String.valueOf(0));
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Health, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Magazines, 6);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.MagazineCapacity, 1);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ReloadTime, 15);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireMode, 3);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.FireRate, 50);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Damage, 15);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShotPower, 100);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Overheating, 255);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TimeToStart, 0);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.GlowAfterDeath, 12);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.ShockTime, 800);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.Invulnerability, 700);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.IdleTime, 60);
            b2_addParamsToTagerParameter(database, id, TagerParameters.ParameterTypes.TagerType, 9);
        }

        // Creates the game record tables. player.game and player.preset cascade from game and
        // tagerParameters, and gunshotWound rows cascade from player in the same way.
        if (isShouldUpdate(3, oldVersion, newVersion)) {
            dropTable(database, "game");
            createTable(database, "game",
                    "_id",
                    "title", "text",
                    "createDate", "long"
            );

            dropTable(database, "player");
            createTable(database, "player",
                    "_id",
                    "game", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "game", "_id"),
                    "preset", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "tagerParameters", "_id"),
                    "name", "text",
                    "fireCount", "integer",
                    "killed", "integer",
                    "medicine", "integer",
                    "ammo", "integer",
                    "stHitsToOther", "integer",
                    "stHitedCount", "integer",
                    "stAccuracy", "real",
                    "stDamageDone", "integer",
                    "stRating", "real"
            );

            dropTable(database, "gunshotWound");
            createTable(database, "gunshotWound",
                    "_id",
                    "player", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "player", "_id"),
                    "playerID", "integer",
                    "shotsCount", "integer"
            );
        }

        // Step 4 creates the first firmware layout. Steps 10 and 11 later drop and rebuild it, so
        // on a fresh install this table is created and replaced within the same onUpgrade call.
        if (isShouldUpdate(4, oldVersion, newVersion)) {
            dropTable(database, "firmware");
            createTable(database, "firmware",
                    "_id",
                    "versionGeneration", "integer",
                    "versionMajor", "integer",
                    "versionMinor", "integer"
            );
        }

        // Step 5 adds six medal columns to game, each holding a player id. ON DELETE SET NULL
        // clears a medal, instead of deleting the game, when that player row is removed. SQLite
        // accepts REFERENCES in ADD COLUMN here because these columns default to NULL.
        if (isShouldUpdate(5, oldVersion, newVersion)) {
            addColumn(database, "game", "medalDestroyer", String.format("integer REFERENCES %s (%s) ON DELETE SET NULL", "player", "_id"));
            addColumn(database, "game", "medalInvulnerable", String.format("integer REFERENCES %s (%s) ON DELETE SET NULL", "player", "_id"));
            addColumn(database, "game", "medalKamikaze", String.format("integer REFERENCES %s (%s) ON DELETE SET NULL", "player", "_id"));
            addColumn(database, "game", "medalSniper", String.format("integer REFERENCES %s (%s) ON DELETE SET NULL", "player", "_id"));
            addColumn(database, "game", "medalWarrior", String.format("integer REFERENCES %s (%s) ON DELETE SET NULL", "player", "_id"));
            addColumn(database, "game", "medalRambo", String.format("integer REFERENCES %s (%s) ON DELETE SET NULL", "player", "_id"));
            // Player rows that already exist read NULL for stDamageGet.
            addColumn(database, "player", "stDamageGet", "integer");
        }

        if (isShouldUpdate(6, oldVersion, newVersion)) {
            // DEFAULT 0 makes older player rows read 0 for gameTime instead of NULL.
            addColumn(database, "player", "gameTime", "long DEFAULT 0");
        }

        if (isShouldUpdate(7, oldVersion, newVersion)) {
            // Добавляем тип пресета и пресеты персонажей
            addColumn(database, "tagerParameters", "presetType", "text");
            // Backfills presetType for rows that existed before this step: visible rows (isHidden
            // = 0) become Preset and hidden ones become Statistics. Each is stored as
            // String.valueOf of the enum constant inside single quotes. Rows whose isHidden is
            // NULL match neither condition and keep a NULL presetType.
            database.execSQL(String.format("UPDATE %s SET %s = '%s' WHERE %s = 0;", "tagerParameters", "presetType", String.valueOf(TagerParameters.PresetType.Preset), "isHidden"));
            database.execSQL(String.format("UPDATE %s SET %s = '%s' WHERE %s > 0;", "tagerParameters", "presetType", String.valueOf(TagerParameters.PresetType.Statistics), "isHidden"));

            // Parameter rows that existed before this step read NULL in isInUsed.
            addColumn(database, "tagerParameter", "isInUsed", "integer");

            // Character presets are built through the ORM instead of insertRaw. Each new object
            // gets the checked TagerParameters DAO, and each chosen parameter is fetched with
            // getParameter, given a value and flagged with setIsInUsed(true) in one chain.
            // createOrUpdate on the wrapper then writes the preset. A DAO failure here throws out
            // of onUpgrade, because the wrapper turns SQLException into an unchecked exception.
            TagerParameters character1 = new TagerParameters(getTagerParametersDao());
            character1.setPresetType(TagerParameters.PresetType.Character);
            character1.setTitle(context.getString(R.string.character_preset_default_name_001));
            character1.getParameter(TagerParameters.ParameterTypes.Health).setValue(100).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(16).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(30).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.ReloadTime).setValue(3).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(255).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(580).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.Damage).setValue(9).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.ShockTime).setValue(800).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.Invulnerability).setValue(700).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(3).setIsInUsed(true);
            character1.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(1).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character1);

            TagerParameters character2 = new TagerParameters(getTagerParametersDao());
            character2.setPresetType(TagerParameters.PresetType.Character);
            character2.setTitle(context.getString(R.string.character_preset_default_name_002));
            character2.getParameter(TagerParameters.ParameterTypes.Health).setValue(100).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(12).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(10).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.ReloadTime).setValue(3).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(1).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(120).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.Damage).setValue(13).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.ShockTime).setValue(800).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.Invulnerability).setValue(700).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(17).setIsInUsed(true);
            character2.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(1).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character2);

            TagerParameters character3 = new TagerParameters(getTagerParametersDao());
            character3.setPresetType(TagerParameters.PresetType.Character);
            character3.setTitle(context.getString(R.string.character_preset_default_name_003));
            character3.getParameter(TagerParameters.ParameterTypes.Health).setValue(100).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(10).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(45).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.ReloadTime).setValue(4).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(255).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(600).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.Damage).setValue(11).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.ShockTime).setValue(800).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.Invulnerability).setValue(700).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(24).setIsInUsed(true);
            character3.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(1).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character3);

            TagerParameters character4 = new TagerParameters(getTagerParametersDao());
            character4.setPresetType(TagerParameters.PresetType.Character);
            character4.setTitle(context.getString(R.string.character_preset_default_name_004));
            character4.getParameter(TagerParameters.ParameterTypes.Health).setValue(100).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(18).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(30).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.ReloadTime).setValue(3).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(5).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(620).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.Damage).setValue(9).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.ShockTime).setValue(800).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.Invulnerability).setValue(700).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(28).setIsInUsed(true);
            character4.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(1).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character4);

            TagerParameters character5 = new TagerParameters(getTagerParametersDao());
            character5.setPresetType(TagerParameters.PresetType.Character);
            character5.setTitle(context.getString(R.string.character_preset_default_name_005));
            character5.getParameter(TagerParameters.ParameterTypes.Health).setValue(100).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(20).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(18).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.ReloadTime).setValue(2).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(1).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(450).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.Damage).setValue(9).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.ShockTime).setValue(800).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.Invulnerability).setValue(700).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(52).setIsInUsed(true);
            character5.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(1).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character5);

            // Characters 6 to 8 differ from the first five: they store CharacterNeedSave 0 and set
            // only some parameter types, such as TeamColor here. The remaining parameter types get
            // no setIsInUsed call.
            TagerParameters character6 = new TagerParameters(getTagerParametersDao());
            character6.setPresetType(TagerParameters.PresetType.Character);
            character6.setTitle(context.getString(R.string.character_preset_default_name_006));
            character6.getParameter(TagerParameters.ParameterTypes.TeamColor).setValue(2).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.Health).setValue(200).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(40).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(50).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.ReloadTime).setValue(1).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(255).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(640).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.Damage).setValue(13).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.ShockTime).setValue(800).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.Invulnerability).setValue(700).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(33).setIsInUsed(true);
            character6.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(0).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character6);

            // This character sets ID and TeamColor but not Health, ReloadTime, Damage, ShockTime
            // or Invulnerability.
            TagerParameters character7 = new TagerParameters(getTagerParametersDao());
            character7.setPresetType(TagerParameters.PresetType.Character);
            character7.setTitle(context.getString(R.string.character_preset_default_name_007));
            character7.getParameter(TagerParameters.ParameterTypes.TeamColor).setValue(3).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.ID).setValue(0).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.Magazines).setValue(30).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.MagazineCapacity).setValue(50).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.SemultFire).setValue(255).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.FireRate).setValue(630).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(35).setIsInUsed(true);
            character7.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(0).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character7);

            TagerParameters character8 = new TagerParameters(getTagerParametersDao());
            character8.setPresetType(TagerParameters.PresetType.Character);
            character8.setTitle(context.getString(R.string.character_preset_default_name_008));
            // Only FriendlyFire, SoundEventNumber and CharacterNeedSave are set for this
            // character.
            character8.getParameter(TagerParameters.ParameterTypes.FriendlyFire).setValue(255).setIsInUsed(true);
            character8.getParameter(TagerParameters.ParameterTypes.SoundEventNumber).setValue(34).setIsInUsed(true);
            character8.getParameter(TagerParameters.ParameterTypes.CharacterNeedSave).setValue(0).setIsInUsed(true);
            getTagerParametersDaoRe().createOrUpdate(character8);
        }

        if (isShouldUpdate(8, oldVersion, newVersion)) {
            // заодно и прошивки
            dropTable(database, "firmwareDescription");
            // This description layout has language as text. Step 10 replaces it with an integer
            // language column and adds serverId.
            createTable(database, "firmwareDescription",
                    "_id",
                    "firmware", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "firmware", "_id"),
                    "language", "text",
                    "description", "text"
            );
        }

        if (isShouldUpdate(9, oldVersion, newVersion)) {
            // Player and gunshotWound rows that already exist read NULL for the new frag counters.
            addColumn(database, "player", "stFrags", "integer");
            addColumn(database, "gunshotWound", "fragsCount", "integer");
        }

        // Step 10 discards all stored firmware and descriptions and rebuilds both tables.
        // firmwareDescription is dropped before firmware, so no table still refers to firmware
        // when it goes, and firmware is created before the table that references it.
        if (isShouldUpdate(10, oldVersion, newVersion)) {
            dropTable(database, "firmwareDescription");
            dropTable(database, "firmware");

            createTable(database, "firmware",
                    "_id",
                    "versionGeneration", "integer",
                    "versionMajor", "integer",
                    "versionMinor", "integer",
                    "versionLocal", "integer",
                    "firmwareTypeId", "text",
                    "privateTypeId", "integer",
                    "publishDate", "long",
                    "serverId", "text",
                    "fileName", "text",
                    "filePath", "text",
                    "data", "blob"
            );

            createTable(database, "firmwareDescription",
                    "_id",
                    "firmware", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "firmware", "_id"),
                    "serverId", "text",
                    "language", "integer",
                    "description", "text"
            );
        }

        // Step 11 repeats the rebuild with a narrower firmware row that has no versionLocal or
        // firmwareTypeId column. Any firmware rows stored at version 10 are lost.
        if (isShouldUpdate(11, oldVersion, newVersion)) {
            dropTable(database, "firmwareDescription");
            dropTable(database, "firmware");

            createTable(database, "firmware",
                    "_id",
                    "versionGeneration", "integer",
                    "versionMajor", "integer",
                    "versionMinor", "integer",
                    "privateTypeId", "integer",
                    "publishDate", "long",
                    "serverId", "text",
                    "fileName", "text",
                    "filePath", "text",
                    "data", "blob"
            );

            createTable(database, "firmwareDescription",
                    "_id",
                    "firmware", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "firmware", "_id"),
                    "serverId", "text",
                    "language", "integer",
                    "description", "text"
            );

            // The two new tables are created without a preceding dropTable. This step relies on
            // them not existing yet, which holds because no earlier step creates them.
            createTable(database, "firmwareVersionLocal",
                    "_id",
                    "firmware", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "firmware", "_id"),
                    "language", "integer"
            );

            createTable(database, "firmwareType",
                    "_id",
                    "firmware", String.format("integer REFERENCES %s (%s) ON DELETE CASCADE", "firmware", "_id"),
                    "type", "text"
            );
        }

        if (isShouldUpdate(12, oldVersion, newVersion)) {
            // Удаляем сохраненную дату последнего обновления прошивок
            SharedPreferences sharedPreferences = context.getSharedPreferences(Firmware.class.getName(), Context.MODE_PRIVATE);
            if (sharedPreferences.contains("LastUpdateDate"))
                sharedPreferences.edit().remove("LastUpdateDate").commit();
        }

        // Runs on every call, whichever steps applied, including onCreate, where the freshly
        // created game table is empty and the loop does nothing. Each Game is recomputed with this
        // helper and the context, then written back through the cached wrapper.
        try {
            // пересчитываем статистику в сохраненных играх
            for (Game game : getGameDaoRe().queryForAll()) {
                game.updateStatisticsFields(this, context);
                getGameDaoRe().update(game);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when stepVersion lies in the half-open range (oldVersion, newVersion], so a step the
     * device already has is skipped and a step above the target is not run. Example: oldVersion 6
     * and newVersion 12 give false for 6 and true for 7 through 12. When oldVersion is not below
     * newVersion the range is empty and every step returns false.
     */
    protected boolean isShouldUpdate(int stepVersion, int oldVersion, int newVersion) {
        return oldVersion < stepVersion && stepVersion <= newVersion;
    }
}
