/*
 * Holds one tenant setting as a key with its description, value and custom flag, all strings, so
 * one shape serves both a database row and a template entry.
 */
package com.weldero.adaptivemedia.common;

/**
 * One tenant setting, a row of AMD_TENANT_SETTINGS or an entry of SettingsTemplate.xml.
 */
public class Setting {

    private String key;
    private String description;
    private String value;
    /**
     * A string flag rather than a boolean; nothing here limits the text it holds.
     */
    private String isCustom;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(String isCustom) {
        this.isCustom = isCustom;
    }
}
