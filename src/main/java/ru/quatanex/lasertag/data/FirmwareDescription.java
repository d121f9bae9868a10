package ru.quatanex.lasertag.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity: the description of a firmware in one language, linked to its firmware by a
 * foreign key.
 */
@DatabaseTable(tableName = FirmwareDescription.ENTITY_NAME)
public class FirmwareDescription extends BaseDaoEnabled<FirmwareDescription, Long> {
    public static final String ENTITY_NAME = "firmwareDescription";
    public static final String FIELD_FK_FIRMWARE = "firmware";
    public static final String FIELD_SERVER_ID = "serverId";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_DESCRIPTION = "description";

    /**
     * Languages of the descriptions and local versions, stored as their ordinal. The names are the
     * ISO 639 codes the firmware catalog uses.
     */
    public enum Language {
        ru,
        en
    }

    FirmwareDescription() {
    }

    public FirmwareDescription(Firmware firmware, String serverId, Language language, String description) {
        this.firmware = firmware;
        this.serverId = serverId;
        this.language = language;
        this.description = description;
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_FK_FIRMWARE, foreign = true)
    private Firmware firmware;

    @DatabaseField(columnName = FIELD_SERVER_ID)
    private String serverId;

    @DatabaseField(columnName = FIELD_LANGUAGE, dataType = DataType.ENUM_INTEGER)
    private Language language;

    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;

    public Language getLanguage() {
        return language;
    }

    public String getDescription() {
        return description;
    }
}
