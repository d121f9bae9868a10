/*
 * Models one named set of tagger settings, persisted with ORMLite, together with the catalogue of
 * every setting type it can hold. The preset-type column marks each set as a preset, statistics or
 * character set, and the static queries select sets by that column. The set's values are
 * TagerParameter rows in an eagerly loaded foreign collection. getParameter finds the row for a
 * type, or creates and adds one, and copyFromPreset relies on it to copy a preset's values type by
 * type. ParameterTypes holds each setting's default, range, step, address byte, parameter number,
 * value size and slider labels, and onGetStringValue renders a stored value as display text.
 */
package ru.quatanex.lasertag.data;

import android.util.Log;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import ru.quatanex.commonlib.Components.SeekBar;
import ru.quatanex.commonlib.system.CustomApplication;
import ru.quatanex.lasertag.R;

/**
 * ORMLite stores rows in the table named by ENTITY_NAME and uses TagerParametersDao as this
 * class's DAO; extending BaseDaoEnabled gives instances getDao and refresh, which the methods
 * below depend on.
 */
@DatabaseTable(daoClass = TagerParametersDao.class, tableName = TagerParameters.ENTITY_NAME)
public class TagerParameters extends BaseDaoEnabled {

    /**
     * These column-name constants are shared by the field annotations and the static queries, so a
     * column rename must go through them.
     */
    public static final String ENTITY_NAME = "tagerParameters";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    @Deprecated
    public static final String FIELD_IS_HIDDEN = "isHidden";
    public static final String FIELD_PRESET_TYPE = "presetType";

    /**
     * Stored by constant name (see the ENUM_STRING field below), so renaming a constant leaves
     * existing rows with a value that no longer maps to it.
     */
    public enum PresetType {
        Preset, //Предустановки
        Statistics, //Для Статистики
        Character //Для Игрока
    }

    /**
     * The database assigns this id on create; it stays null on an instance that has not been saved
     * yet.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Long _id;

    @DatabaseField(columnName = FIELD_TITLE)
    private String title;

    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;

    /**
     * Установить жесткое скрытие данного набора параметров
     */
    @DatabaseField(columnName = FIELD_IS_HIDDEN)
    @Deprecated
    private Integer isHidden;

    /**
     * ENUM_STRING writes the constant's name into the column; the static queries filter on exactly
     * this column.
     */
    @DatabaseField(columnName = FIELD_PRESET_TYPE, dataType = DataType.ENUM_STRING)
    private PresetType presetType;

    /**
     * Binds the DAO so getDao works for getParameters and getParameter, and defaults the type to
     * Preset, so a new set appears in GetTagerParametersNotHidden unless its type is changed.
     */
    public TagerParameters(Dao<TagerParameters, ?> dao) {
        this.setDao(dao);
        setPresetType(PresetType.Preset);
    }

    /**
     * Used when ORMLite builds instances from rows; it sets no DAO and no preset type of its own,
     * leaving those to the loader.
     */
    TagerParameters(){
        super();
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    /**
     * Возвращает заголовок набора параметров
     *
     * @return Заголовок
     */
    public String getTitle() {
        return title;
    }

    /**
     * Устанавливает новое значения заголовка набора параметров
     *
     * @param title Новый заголовок
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Возвращает дополнительное описание
     */
    public String getDescription() {
        return description;
    }

    /**
     * Установка дополнительного описания для параметров
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /*
    / Получение типа набора параметров
     */
    public PresetType getPresetType() {
        return presetType;
    }

    /*
    / Установка типа набора параметров
     */
    public void setPresetType(PresetType value) {
        this.presetType = value;
    }


    /**
     * With eager loading the collection is filled when the row is read through the DAO; on an
     * object built in code it stays null until getParameters assigns an empty one.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<TagerParameter> parameters;

    public ForeignCollection<TagerParameter> getParameters() {
        // An unsaved set has no collection yet, so an empty DAO-backed collection is assigned
        // first; if that throws, the error is logged and null is returned.
        if (this.parameters == null) {
            try {
                getDao().assignEmptyForeignCollection(this, "parameters");
            } catch (SQLException ex) {
                Log.e(TagerParameters.class.getCanonicalName(), "Ошибка при создании пустого списка parameters", ex);
            }
        }
        return parameters;
    }

    /**
     * The types copyFromPreset copies, 32 in all: ID, TeamColor, FriendlyFire, SoundEventNumber,
     * CharacterNeedSave and ImpulsePeriod are not listed, so a copy never touches them.
     */
    public static final ParameterTypes[] PresetParameterTypes = {
            ParameterTypes.Health,
            ParameterTypes.FireMode,
            ParameterTypes.FireRate,
            ParameterTypes.MagazineCapacity,
            ParameterTypes.Magazines,
            ParameterTypes.Damage,
            ParameterTypes.ReloadTime,
            ParameterTypes.ShockTime,
            ParameterTypes.TimeToStart,
            ParameterTypes.GlowAfterDeath,
            ParameterTypes.Invulnerability,
            ParameterTypes.ShotPower,
            ParameterTypes.Overheating,
            ParameterTypes.IdleTime,
            ParameterTypes.AutoStart,
            ParameterTypes.AutoReload,
            ParameterTypes.TagerType,
            ParameterTypes.VibroMode,
            ParameterTypes.RoundTime,
            ParameterTypes.ScreenDisable,
            ParameterTypes.RegenerationInterval,
            ParameterTypes.AutorespawnTime,
            ParameterTypes.BleedingHitLevel,
            ParameterTypes.BleedingInterval,
            ParameterTypes.SemultFire,
            ParameterTypes.FireSoundVolume,
            ParameterTypes.EventSoundVolume,

            ParameterTypes.TagerIRReceiverDisable,
            ParameterTypes.ReloadType,
            ParameterTypes.BacklightLevel,
            ParameterTypes.HelmetHueOnHitted,
            ParameterTypes.RifleBreakTime
    };

    /**
     * Возвращает значение указанного параметра по его типу
     *
     * @param parameterType Тип искомого параметра
     * @return экземпляр запрашиваемого параметра либо null
     */
    public TagerParameter getParameter(ParameterTypes parameterType) {
        // The wrapped iterable is closed in the finally block, which also runs on the early return
        // inside the loop, since an ORMLite collection iterator may hold a database cursor.
        CloseableWrappedIterable<TagerParameter> wrappedIterable = this.getParameters().getWrappedIterable();
        try {
            for (TagerParameter p : wrappedIterable
            ) {
                // The first row of the requested type wins; any later rows with the same type are
                // never returned.
                if (p.getParameterType().equals(parameterType)) {
                    return p;
                }
            }
        } finally {
            try {
                wrappedIterable.close();
            } catch (Exception ex) {
                Log.e(TagerParameters.class.getCanonicalName(), "Ошибка при закрытии итератора", ex);
            }
        }
        // Reached only when no row of the requested type exists, so each call either finds a row
        // or adds a new one for that type.
        try {
            RuntimeExceptionDao<TagerParameter, Long> dao = RuntimeExceptionDao.createDao(this.getDao().getConnectionSource(), TagerParameter.class);
            dao.setObjectCache(true);
            TagerParameter parameter = new TagerParameter(parameterType, this);
            // Adding to an ORMLite foreign collection also writes the new row through the
            // collection's DAO, so the created parameter is stored as well as returned.
            this.getParameters().add(parameter);
            return parameter;
        } catch (SQLException ex) {
            Log.e(TagerParameters.class.getCanonicalName(), "Ошибка при создании RuntimeExceptionDao", ex);
        }
        // Null is returned only when creating the DAO above throws SQLException.
        return null;
    }

    //REGION ЗАПОЛНЕНИЕ ДАННЫХ

    protected void refreshIfNeeded() {
        // A null title is taken as a sign that only the id was filled in, for example on a foreign
        // reference, and refresh then reloads every field from the row with that id; a set whose
        // stored title is null is refreshed on each call.
        if (this.getTitle() == null) {
            try {
                this.refresh();
            } catch (SQLException ex) {
                // On failure the object keeps whatever fields it already had.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Проверяет, загружены ли из БД данные. При необходимости данные подгружаются
     *
     * @param item Проверяемый набор параметров
     */
    protected static void refreshIfNeeded(TagerParameters item) {
        // Null-tolerant wrapper, so callers can pass an unloaded or absent set without checking
        // first.
        if (item != null) {
            item.refreshIfNeeded();
        }
    }

    /**
     * Copies the title and the value of each type in PresetParameterTypes. Because getParameter
     * creates missing rows on both sides, the preset also gains rows for types it lacked, and this
     * set gets one row per listed type. The description and preset type are left unchanged, and
     * the title change stays in memory until the caller updates this row.
     */
    public void copyFromPreset(TagerParameters preset) {
        this.setTitle(preset.getTitle());
        for (ParameterTypes pt : PresetParameterTypes
        ) {
            this.getParameter(pt).setValue(preset.getParameter(pt).getValue());
        }
    }

    //PUBLIC STATIC

    public static List<TagerParameters> GetTagerParametersNotHidden(DB db) {
        // Selects only rows whose preset type is Preset; the deprecated isHidden column plays no
        // part in the result.
        return db.getTagerParametersDaoRe().queryForEq(FIELD_PRESET_TYPE, PresetType.Preset);
    }

    /**
     * Same query as above, but for sets whose type is Character.
     */
    public static List<TagerParameters> GetAllCharacters(DB db) {
        return db.getTagerParametersDaoRe().queryForEq(FIELD_PRESET_TYPE, PresetType.Character);
    }

    /**
     * Maps the stored Damage index 0..15 to a damage amount, for example 6 gives 15 and 15 gives
     * 100; any other index gives 0. The same table appears in the Damage scale labels and in
     * onGetStringValue, so all three must change together.
     */
    public static int GetRealDamageValue(int value){
        switch (value){
            case 0:return 1;

            case 1:return 2;

            case 2:return 4;

            case 3:return 5;

            case 4:return 7;

            case 5:return 10;

            case 6:return 15;

            case 7:return 17;

            case 8:return 20;

            case 9:return 25;

            case 10:return 30;

            case 11:return 35;

            case 12:return 40;

            case 13:return 50;

            case 14:return 75;

            case 15:return 100;
        }
        return 0;
    }

    //REGION ENUMS

    /**
     * Типы параметров
     */
    public enum ParameterTypes {
        /**
         * Constructor arguments, in order: default, minimum, maximum, step, address byte,
         * parameter number, value size, title and slider scales. ID defaults to 1 within 0..125.
         * Every constant passes an empty title, so getTitle always returns an empty string.
         */
        ID(1, 0, 125, 1, (byte) 0xC0, (short) 1, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, "0"),
                new SeekBar.Scale(25, "25"),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(75, "75"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(125, "125"),
        }),
        /**
         * Scale labels are read from resources while the enum class initialises, so the
         * application context must already be available when ParameterTypes is first used; the
         * labels also keep the language that was active at that moment.
         */
        TeamColor(0, 0, 3, 1, (byte) 0xC2, (short) 2, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.team_color_red)),
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.team_color_blue)),
                new SeekBar.Scale(2, CustomApplication.getAppContext().getString(R.string.team_color_yellow)),
                new SeekBar.Scale(3, CustomApplication.getAppContext().getString(R.string.team_color_green)),
        }),

        /**
         * A step equal to the whole range gives the slider only two positions, 0 (off) and 255
         * (on).
         */
        FriendlyFire(0, 0, 255, 255, (byte) 0xC4, (short) 8, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(255, CustomApplication.getAppContext().getString(R.string.param_value_on)),
        }),
        /**
         * Uses WORD because values up to 999 do not fit a byte; MagazineCapacity and
         * HelmetHueOnHitted also use WORD although their ranges fit in one.
         */
        Health(100, 1, 999, 1, (byte) 0xC6, (short) 3, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(400, "400"),
                new SeekBar.Scale(600, "600"),
                new SeekBar.Scale(800, "800"),
                new SeekBar.Scale(999, "999"),
        }),
        /**
         * Shares the parameter number -1 with GlowAfterDeath and SoundEventNumber, so the number
         * alone does not tell these types apart; values 1..3 stand for auto, burst and single.
         */
        FireMode(1, 1, 3, 1, (byte) 0xC8, (short) -1, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_auto)),
                new SeekBar.Scale(2, CustomApplication.getAppContext().getString(R.string.param_value_burst)),
                new SeekBar.Scale(3, CustomApplication.getAppContext().getString(R.string.param_value_single)),
        }),
        /**
         * A step of 10 from 10 to 990 gives 99 slider positions: 10, 20, …, 990.
         */
        FireRate(500, 10, 990, 10, (byte) 0xCC, (short) 9, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(10, "10"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(400, "400"),
                new SeekBar.Scale(600, "600"),
                new SeekBar.Scale(800, "800"),
                new SeekBar.Scale(990, "990"),
        }),
        MagazineCapacity(10, 1, 99, 1, (byte) 0xCE, (short) 6, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(20, "20"),
                new SeekBar.Scale(40, "40"),
                new SeekBar.Scale(60, "60"),
                new SeekBar.Scale(80, "80"),
                new SeekBar.Scale(99, "99"),
        }),
        Magazines(10, 0, 255, 1, (byte) 0xD0, (short) 5, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, "0"),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(255, "255"),
        }),
        /**
         * Stores an index, not a damage amount; the labels show mapped amounts, so index 3 is
         * labelled 5 and index 12 is labelled 40, matching GetRealDamageValue.
         */
        Damage(0, 0, 15, 1, (byte) 0xD2, (short) 10, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, "1"),
                new SeekBar.Scale(3, "5"),
                new SeekBar.Scale(6, "15"),
                new SeekBar.Scale(9, "25"),
                new SeekBar.Scale(12, "40"),
                new SeekBar.Scale(15, "100"),
        }),
        ReloadTime(3, 1, 255, 1, (byte) 0xD4, (short) 11, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(255, "255"),
        }),
        /**
         * Values are shown divided by 1000, so 13000 is labelled "13.0" and onGetStringValue
         * renders 1500 as "1.5"; the maximum of 65000 still fits the 16-bit WORD size.
         */
        ShockTime(1000, 100, 65000, 100, (byte) 0xD6, (short) 15, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1000, "1.0"),
                new SeekBar.Scale(13000, "13.0"),
                new SeekBar.Scale(26000, "26.0"),
                new SeekBar.Scale(39000, "39.0"),
                new SeekBar.Scale(52000, "52.0"),
                new SeekBar.Scale(65000, "65.0"),
        }),
        /**
         * Zero is labelled off here and also in onGetStringValue; any other value is shown as it
         * is.
         */
        TimeToStart(0, 0, 3600, 1, (byte) 0xD8, (short) 14, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(700, "700"),
                new SeekBar.Scale(1400, "1400"),
                new SeekBar.Scale(2100, "2100"),
                new SeekBar.Scale(2800, "2800"),
                new SeekBar.Scale(3600, "3600"),
        }),
        GlowAfterDeath(12, 1, 60, 1, (byte) 0xDA, (short) -1, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(12, "12"),
                new SeekBar.Scale(24, "24"),
                new SeekBar.Scale(36, "36"),
                new SeekBar.Scale(48, "48"),
                new SeekBar.Scale(60, "60"),
        }),
        /**
         * Rendered like ShockTime: 1000 becomes "1.0" and 100 becomes "0.1".
         */
        Invulnerability(1000, 100, 3000, 100, (byte) 0xDC, (short) 16, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(100, "0.1"),
                new SeekBar.Scale(600, "0.6"),
                new SeekBar.Scale(1200, "1.2"),
                new SeekBar.Scale(1800, "1.8"),
                new SeekBar.Scale(2400, "2.4"),
                new SeekBar.Scale(3000, "3.0"),
        }),
        /**
         * The scale labels are plain numbers, while onGetStringValue appends a percent sign, so 40
         * is shown as "40%".
         */
        ShotPower(100, 1, 100, 1, (byte) 0xDE, (short) 20, TagerParameter.ParamSize.BYTE, "",  new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(20, "20"),
                new SeekBar.Scale(40, "40"),
                new SeekBar.Scale(60, "60"),
                new SeekBar.Scale(80, "80"),
                new SeekBar.Scale(100, "100"),
        }),
        /**
         * The maximum, 255, stands for off both in the scale and in onGetStringValue, so the
         * highest usable threshold is 254.
         */
        Overheating(80, 10, 255, 1, (byte) 0xE5, (short) 18, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(10, "10"),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(255, CustomApplication.getAppContext().getString(R.string.param_value_off)),
        }),
        /**
         * A step of 10 from 30 gives the 22 positions 30, 40, …, 240; the scale marks at 70, 110,
         * 150 and 190 lie on that grid.
         */
        IdleTime(60, 30, 240, 10, (byte) 0xE6, (short) 19, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(30, "30"),
                new SeekBar.Scale(70, "70"),
                new SeekBar.Scale(110, "110"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(190, "190"),
                new SeekBar.Scale(240, "240"),
        }),
        /**
         * Passes null scales, as do TagerType, SoundEventNumber, CharacterNeedSave and
         * HelmetHueOnHitted, so any code that reads getScales must handle null.
         */
        AutoStart(1, 0, 1, 1, (byte) 0xE7, (short) 13, TagerParameter.ParamSize.BYTE, "", null),
        AutoReload(0, 0, 1, 1, (byte) 0xE8, (short) 12, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_on)),
        }),
        /**
         * The default, 3, is the highest of the three vibration levels; 0 is off.
         */
        VibroMode(3, 0, 3, 1, (byte) 0xED, (short) 21, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_vibro_1)),
                new SeekBar.Scale(2, CustomApplication.getAppContext().getString(R.string.param_value_vibro_2)),
                new SeekBar.Scale(3, CustomApplication.getAppContext().getString(R.string.param_value_vibro_3)),
        }),
        TagerType(0, 0, 255, 1, (byte) 0xF0, (short) (0x21), TagerParameter.ParamSize.BYTE, "", null),
        /**
         * From here on most entries pass address 0x00, so only the parameter number distinguishes
         * them; ReloadType, with 0xEF, and ImpulsePeriod, with 0xD6, are the exceptions.
         */
        RoundTime(0, 0, 240, 1, (byte) 0x00, (short) 0x1A, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(240, "240"),
        }),
        ScreenDisable(0, 0, 1, 1, (byte) 0x00, (short) 0x1C, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_on)),
        }),
        RegenerationInterval(0, 0, 255, 1, (byte) 0x00, (short) 0x1D, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(255, "255"),
        }),
        /**
         * Uses WORD because its maximum of 300 exceeds a byte.
         */
        AutorespawnTime(0, 0, 300, 1, (byte) 0x00, (short) 0x1E, TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(60, "60"),
                new SeekBar.Scale(120, "120"),
                new SeekBar.Scale(180, "180"),
                new SeekBar.Scale(240, "240"),
                new SeekBar.Scale(300, "300"),
        }),
        /**
         * The default, 100, is the value labelled off, so bleeding starts out disabled;
         * onGetStringValue has no case for this type and prints the plain number.
         */
        BleedingHitLevel(100, 0, 100, 1, (byte) 0x00, (short) 0x1F, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, "0%"),
                new SeekBar.Scale(20, "20%"),
                new SeekBar.Scale(40, "40%"),
                new SeekBar.Scale(60, "60%"),
                new SeekBar.Scale(80, "80%"),
                new SeekBar.Scale(100, CustomApplication.getAppContext().getString(R.string.param_value_off)),
        }),
        BleedingInterval(0, 0, 255, 1, (byte) 0x00, (short) 0x20, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(50, "50"),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(255, "255"),
        }),
        /**
         * 1 is labelled single and 255 with the infinity sign; onGetStringValue renders the same
         * two values in the same way.
         */
        SemultFire(3, 1, 255, 1, (byte) 0xCA, (short) 7, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_single)),
                new SeekBar.Scale(100, "100"),
                new SeekBar.Scale(150, "150"),
                new SeekBar.Scale(200, "200"),
                new SeekBar.Scale(255, "\u221E"),
        }),
        /**
         * Stored as 1..20 and labelled in 5% units, so 16 is labelled "80%"; onGetStringValue
         * multiplies by 5 but adds no percent sign.
         */
        FireSoundVolume(16, 1, 20, 1, (byte) 0x00, (short) 0x22, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "5%"),
                new SeekBar.Scale(4, "20%"),
                new SeekBar.Scale(8, "40%"),
                new SeekBar.Scale(12, "60%"),
                new SeekBar.Scale(16, "80%"),
                new SeekBar.Scale(20, "100%"),
        }),
        EventSoundVolume(8, 1, 20, 1, (byte) 0x00, (short) 0x23, TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "5%"),
                new SeekBar.Scale(4, "20%"),
                new SeekBar.Scale(8, "40%"),
                new SeekBar.Scale(12, "60%"),
                new SeekBar.Scale(16, "80%"),
                new SeekBar.Scale(20, "100%"),
        }),
        /**
         * The parameter number is written as -0x01, which equals -1.
         */
        SoundEventNumber(0, 0, 60, 1, (byte) 0x00, (short) (-0x01), TagerParameter.ParamSize.BYTE, "", null),
        /**
         * The parameter number 0x81 is 129.
         */
        CharacterNeedSave(1, 0, 1, 1, (byte) 0x00, (short) (0x81), TagerParameter.ParamSize.BYTE, "", null),

        /**
         * A three-state setting, 0..2, whose default of 1 is a non-off state.
         */
        TagerIRReceiverDisable(1, 0, 2, 1, (byte) 0x00, (short) (0x25), TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_ir_receiver_disable_gun_failure)),
                new SeekBar.Scale(2, CustomApplication.getAppContext().getString(R.string.param_value_ir_receiver_disable_player_damage)),
        }),
        /**
         * Unlike the entries around it, this one carries a non-zero address, 0xEF.
         */
        ReloadType(0, 0, 1, 1, (byte) 0xEF, (short) (0x26), TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_reload_type_clear)),
                new SeekBar.Scale(1, CustomApplication.getAppContext().getString(R.string.param_value_reload_type_save)),
        }),
        BacklightLevel(0, 0, 15, 1, (byte) 0x00, (short) (0x28), TagerParameter.ParamSize.BYTE, "",  new SeekBar.Scale[]{
                new SeekBar.Scale(0, CustomApplication.getAppContext().getString(R.string.param_value_off)),
                new SeekBar.Scale(5, "5"),
                new SeekBar.Scale(10, "10"),
                new SeekBar.Scale(15, "15"),
        }),
        /**
         * The nine colour codes 0..8 get labels only from onGetStringValue: 0 is the team colour
         * and 1..8 are fixed colours.
         */
        HelmetHueOnHitted(0, 0, 8, 1, (byte) 0x00, (short) (0x29), TagerParameter.ParamSize.WORD, "", null),
        RifleBreakTime(3, 1, 250, 1, (byte) 0x00, (short) (0x2A), TagerParameter.ParamSize.BYTE, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(60, "60"),
                new SeekBar.Scale(120, "120"),
                new SeekBar.Scale(180, "180"),
                new SeekBar.Scale(250, "250"),
        }),
        /**
         * Shares address 0xD6 with ShockTime, and is not in PresetParameterTypes, so
         * copyFromPreset leaves it unchanged.
         */
        ImpulsePeriod(1000, 1, 3600, 1, (byte) 0xD6, (short) (0x2D), TagerParameter.ParamSize.WORD, "", new SeekBar.Scale[]{
                new SeekBar.Scale(1, "1"),
                new SeekBar.Scale(500, "500"),
                new SeekBar.Scale(1000, "1000"),
                new SeekBar.Scale(1500, "1500"),
                new SeekBar.Scale(2000, "2000"),
                new SeekBar.Scale(2500, "2500"),
                new SeekBar.Scale(3000, "3000"),
                new SeekBar.Scale(3600, "3600"),
        });

        /**
         * These fields are set only by the constructor and never reassigned, so every constant's
         * metadata stays fixed for the life of the process.
         */
        private int defaultValue;
        private int minValue;
        private int maxValue;
        private int step;
        private byte address;
        private short paramNumber;
        private TagerParameter.ParamSize paramSize;
        private String title;
        private SeekBar.Scale[] scales;

        /**
         * Stores the arguments unchanged; nothing here checks that the default lies within
         * minimum..maximum or that the step fits the range.
         */
        ParameterTypes(int defaultValue, int minValue, int maxValue, int step, byte address, short paramNumber, TagerParameter.ParamSize paramSize, String title, SeekBar.Scale[] scales) {
            this.defaultValue = defaultValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.step = step;
            this.address = address;
            this.paramNumber = paramNumber;
            this.paramSize = paramSize;
            this.title = title;

            this.scales = scales;
        }

        public int getDefaultValue() {
            return defaultValue;
        }

        public int getMinValue() {
            return minValue;
        }

        public int getMaxValue() {
            return maxValue;
        }

        public int getStep() {
            return step;
        }

        public byte getAddress() {
            return address;
        }

        public short getParamNumber() {
            return paramNumber;
        }

        public TagerParameter.ParamSize getParamSize() {
            return paramSize;
        }

        public String getTitle() {
            return title;
        }

        public SeekBar.Scale[] getScales(){
            return scales;
        }

        /**
         * Picks a rendering by parameter type. FireMode, Damage, ReloadType and HelmetHueOnHitted
         * return null for codes outside their table, and types with no case fall through to the
         * plain decimal at the end. Every case returns, so none runs on into the next.
         */
        public static String onGetStringValue(TagerParameter parameter) {
            int value = parameter.getValue();
            switch (parameter.getParameterType()) {
                case FireMode:
                    // Gives the abbreviated forms of the same three modes that the FireMode scale
                    // labels spell out in full.
                    switch (value) {
                        case 1:
                            return CustomApplication.getAppContext().getString(R.string.param_value_auto_ab);
                        case 2:
                            return CustomApplication.getAppContext().getString(R.string.param_value_burst_ab);
                        case 3:
                            return CustomApplication.getAppContext().getString(R.string.param_value_single_ab);
                        default:
                            return null;
                    }
                case SemultFire:
                    switch (value) {
                        case 1:
                            return CustomApplication.getAppContext().getString(R.string.param_value_single_ab);
                        case 255:
                            return "\u221E";
                        default:
                            // Values between 2 and 254 are shown as plain numbers.
                            return String.valueOf(value);
                    }
                case Damage:
                    switch (value) {
                        // Mirrors GetRealDamageValue as strings, for example index 9 gives "25",
                        // but returns null instead of 0 for an index outside 0..15.
                        case 0:
                            return "1";
                        case 1:
                            return "2";
                        case 2:
                            return "4";
                        case 3:
                            return "5";
                        case 4:
                            return "7";
                        case 5:
                            return "10";
                        case 6:
                            return "15";
                        case 7:
                            return "17";
                        case 8:
                            return "20";
                        case 9:
                            return "25";
                        case 10:
                            return "30";
                        case 11:
                            return "35";
                        case 12:
                            return "40";
                        case 13:
                            return "50";
                        case 14:
                            return "75";
                        case 15:
                            return "100";
                        default:
                            return null;

                    }
                case ShockTime:
                    // Division by a double keeps the fraction, so 1500 becomes "1.5", not "1".
                    return String.valueOf(value / 1000d);
                case TimeToStart:
                    return (value == 0) ? CustomApplication.getAppContext().getString(R.string.param_value_off) : String.valueOf(value);
                case Invulnerability:
                    return String.valueOf(value / 1000d);
                case ShotPower:
                    // "%%" prints a literal percent sign, so 40 becomes "40%".
                    return String.format("%d%%", value);
                case Overheating:
                    return (value == 255) ? CustomApplication.getAppContext().getString(R.string.param_value_off) : String.valueOf(value);
                // Both volume types share one rendering: 16 becomes "80".
                case FireSoundVolume:
                case EventSoundVolume:
                    return String.valueOf(value * 5);
                case ReloadType:
                    switch (value){
                        case 0:return CustomApplication.getAppContext().getString(R.string.param_value_reload_type_clear_ab);
                        case 1:return CustomApplication.getAppContext().getString(R.string.param_value_reload_type_save_ab);
                    }return null;
                case BacklightLevel:
                    return (value == 0) ? CustomApplication.getAppContext().getString(R.string.param_value_off) : String.valueOf(value);
                case HelmetHueOnHitted:
                    switch (value){
                        case 0:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_team_color);
                        case 1:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_yellow);
                        case 2:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_orange);
                        case 3:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_red);
                        case 4:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_green);
                        case 5:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_lime);
                        case 6:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_pervenche);
                        case 7:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_blue);
                        case 8:return CustomApplication.getAppContext().getString(R.string.param_value_teamcolor_aqua);
                    }return null;
            }
            // Every other type, including ID, Health and the remaining counters, is shown as its
            // decimal value.
            return String.valueOf(value);
        }
    }

    //ENDREGION
}
