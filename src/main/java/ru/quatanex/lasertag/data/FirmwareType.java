/*
 * Maps one row of the device-type table. StoreCatalog in Firmware makes one per string in a
 * catalog item's types list and adds it to that firmware's lazy collection, which inserts the row.
 */
package ru.quatanex.lasertag.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity: one device type (the Bluetooth name, e.g. lw_rifle_v8) a firmware is made for.
 */
@DatabaseTable(tableName = FirmwareType.ENTITY_NAME)
public class FirmwareType extends BaseDaoEnabled<FirmwareType, Long> {
    public static final String ENTITY_NAME = "firmwareType";
    public static final String FIELD_FK_FIRMWARE = "firmware";
    public static final String FIELD_TYPE = "type";

    /**
     * Package-private no-argument constructor ORMLite needs to build the rows it reads.
     */
    FirmwareType() {
    }

    public FirmwareType(Firmware firmware, String type) {
        this.firmware = firmware;
        this.type = type;
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    /**
     * Stored as the firmware's id; a row read back holds a Firmware with only that id filled in.
     */
    @DatabaseField(columnName = FIELD_FK_FIRMWARE, foreign = true)
    private Firmware firmware;

    @DatabaseField(columnName = FIELD_TYPE)
    private String type;

    public String getType() {
        return type;
    }
}
