/*
 * ORMLite row holding one parameter value of a TagerParameters preset, linked to the preset by a
 * foreign key. The type is stored with ENUM_INTEGER, which records the enum ordinal, so reordering
 * ParameterTypes changes the meaning of rows already stored. A null value is treated as "not yet
 * loaded" and triggers a refresh from the database.
 */
package ru.quatanex.lasertag.data;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = TagerParameter.ENTITY_NAME)
public class TagerParameter extends BaseDaoEnabled {

    public static final String FIELD_VALUE = "value";
    public static final String FIELD_FK_TAGER_PARAMETRS = "tagerParametrs";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_IS_IN_USED = "isInUsed";

    public static final String ENTITY_NAME = "tagerParameter";


    /**
     * No-argument constructor that ORMLite uses when it builds rows read from the table.
     */
    TagerParameter() {
    }

    public TagerParameter(TagerParameters.ParameterTypes parameterType, TagerParameters p) {
        this.parameterType = parameterType;
        this.tagerParameters = p;
        // A new parameter starts at its type's default value.
        this.value = parameterType.getDefaultValue();
    }

    @DatabaseField(generatedId = true, columnName = BaseColumns._ID)
    private Long id;

    @DatabaseField(foreign = true, columnName = TagerParameter.FIELD_FK_TAGER_PARAMETRS)
    private TagerParameters tagerParameters;

    @DatabaseField(columnName = TagerParameter.FIELD_TYPE, dataType = DataType.ENUM_INTEGER)
    private TagerParameters.ParameterTypes parameterType;

    @DatabaseField(columnName = TagerParameter.FIELD_VALUE)
    private Integer value;

    /**
     * Stored as an integer, 0 or 1, rather than a boolean column.
     */
    @DatabaseField(columnName = TagerParameter.FIELD_IS_IN_USED, defaultValue = "0")
    private Integer isInUsed;


    public TagerParameters.ParameterTypes getParameterType() {
        return parameterType;
    }

    public Integer getValue() {
        return value;
    }

    public TagerParameter setValue(Integer value) {
        this.value = value;

        return this;
    }

    public Boolean getIsInUsed() {
        // Null and 0 both read as false; any positive value reads as true.
        return Boolean.valueOf(this.isInUsed != null && this.isInUsed > 0);
    }

    public void setIsInUsed(Boolean isInUsed) {
        // Passing null throws a NullPointerException when the Boolean is unboxed.
        this.isInUsed = isInUsed?1:0;
    }


    public TagerParameters getTagerParameters() {
        // Before returning the parent preset, gives TagerParameters a chance to load it if needed.
        TagerParameters.refreshIfNeeded(tagerParameters);
        return tagerParameters;
    }

    public String getStringValue() {
        return TagerParameters.ParameterTypes.onGetStringValue(this);
    }

    /**
     * Fills in the remaining columns when value is null. An SQLException is printed and swallowed,
     * which leaves value null.
     */
    protected void refreshIfNeeded(){
        if(this.getValue() == null)
        {
            try {
                this.refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    protected static void refreshIfNeeded(TagerParameter p){
        if(p != null)
            p.refreshIfNeeded();
    }

    public enum ParamSize{
        BYTE,
        WORD
    }

}
