package com.weldero.adaptivemedia.common;

/**
 * One row of AMD_METADATA_FILTERS: a metadata field id and its comma-separated allowed values.
 */
public class MetadataFilter {

    private String fieldId;
    /**
     * Held as one comma-separated string; this class does not split it.
     */
    private String fieldValue;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
