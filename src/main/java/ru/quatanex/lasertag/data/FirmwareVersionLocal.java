/*
 * Maps one row per language a firmware is localised into. StoreCatalog creates these from the
 * names in a catalog item's versionLocals, and Firmware.getFullName turns their languages into
 * display names after the version number.
 */
package ru.quatanex.lasertag.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity: one local (language) version of a firmware, linked to its firmware by a foreign
 * key.
 */
@DatabaseTable(tableName = FirmwareVersionLocal.ENTITY_NAME)
public class FirmwareVersionLocal extends BaseDaoEnabled<FirmwareVersionLocal, Long> {
    public static final String ENTITY_NAME = "firmwareVersionLocal";
    public static final String FIELD_FK_FIRMWARE = "firmware";
    public static final String FIELD_LANGUAGE = "language";

    FirmwareVersionLocal() {
    }

    /**
     * StoreCatalog gets the language from Language.valueOf on the catalog string, so an unknown
     * code throws before this constructor is reached.
     */
    public FirmwareVersionLocal(Firmware firmware, FirmwareDescription.Language language) {
        this.firmware = firmware;
        this.language = language;
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_FK_FIRMWARE, foreign = true)
    private Firmware firmware;

    /**
     * ENUM_INTEGER stores the ordinal, so reordering or inserting Language constants changes how
     * existing rows read back.
     */
    @DatabaseField(columnName = FIELD_LANGUAGE, dataType = DataType.ENUM_INTEGER)
    private FirmwareDescription.Language language;

    public FirmwareDescription.Language getLanguage() {
        return language;
    }
}
