/*
 * Mutable holder for one rendition request: its id, rendition type, attribute map, tenant, a
 * RenditionStorageObject data source and a storage manager service; every field starts null and is
 * set and read only through these plain accessors.
 */
package com.weldero.adaptivemedia.renditions;

import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.RenditionStorageManagerService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObject;

import java.util.Map;

public class RenditionRequest {
    private Map<String, String> renditionAttributes;
    private String id;
    private RenditionStorageManagerService storageManager ;
    private RenditionStorageObject.RenditionObjectDataSource dataSource;
    private Tenant tenant;
    private String renditionType;

    public Map<String, String> getRenditionAttributes() {
        return renditionAttributes;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes the caller makes to it show
     * through getRenditionAttributes.
     */
    public void setRenditionAttributes(Map<String, String> renditionAttributes) {
        this.renditionAttributes = renditionAttributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RenditionStorageManagerService getStorageManager() {
        return storageManager;
    }

    public void setStorageManager(RenditionStorageManagerService storageManager) {
        this.storageManager = storageManager;
    }

    public RenditionStorageObject.RenditionObjectDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RenditionStorageObject.RenditionObjectDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getRenditionType() {
        return renditionType;
    }

    /**
     * The parameter named deliveryType is stored as renditionType and returned by
     * getRenditionType.
     */
    public void setRenditionType(String deliveryType) {
        this.renditionType = deliveryType;
    }
}
