/*
 * Holds one global setting as plain properties; groupId links it to the GlobalGroup with the same
 * id, and dataType says how the string value is meant to be read.
 */
package com.weldero.adaptivemedia.common;

/**
 * One row of amd_global_settings.
 */
public class GlobalSetting {

    /**
     * Primitive ints default to 0 when unset, so 0 cannot be told apart from a missing id.
     */
    private int id;
    private int groupId;
    private String name;
    private SettingConstants.DataType dataType;
    /**
     * Kept as text whatever the data type; this class does no conversion to a typed value.
     */
    private String value;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SettingConstants.DataType getDataType() {
        return dataType;
    }

    public void setDataType(SettingConstants.DataType dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
