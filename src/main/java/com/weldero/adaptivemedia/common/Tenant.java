/*
 * Holds one tenant's configuration: a thread-safe map of Setting objects keyed by setting key,
 * plus metadata filters, image profiles and profile collections. Setting lookups return the
 * Setting's value, or null or a caller-supplied default when the key is absent. Rendition storage
 * paths are built from the STORAGE_ROOT setting, joined with the repository root from
 * getRepositoryRoot() when a full base path is needed.
 */
package com.weldero.adaptivemedia.common;

import com.weldero.adaptivemedia.tranformation.ImageProfile;
import com.weldero.adaptivemedia.tranformation.ProfileCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Tenant extends BaseTenant {


    /**
     * A ConcurrentHashMap rejects null keys and values, so storing a Setting whose key is null
     * throws NullPointerException.
     */
    private Map<String,Setting> settings = new ConcurrentHashMap<String, Setting>();
    private Map<String, Set<String>> metadatafilters;
    private Map<String, ImageProfile> imageProfiles;
    private Map<String, ProfileCollection> profileCollections;

    public Map<String, Setting> getSettings() {
        return settings;
    }

    public String getSetting(String key) {
        if(settings.get(key) != null) {
            return this.settings.get(key).getValue();
        } else {
            return null;
        }
    }
    
   
    /**
     * Falls back to the default when the key is absent, its value is null, or its value is blank
     * after trimming; for example a stored "  " with default "10" returns "10", while the
     * one-argument overload would return "  ".
     */
    public String getSetting(String key,String defaultValue){
    	String value = null;
    	if(settings.get(key) != null) {
    		value = this.settings.get(key).getValue();
    	}
    	return (value == null || "".equals(value.trim())) ? defaultValue : value;
    }

    public void setSetting(Setting setting) {
        settings.put(setting.getKey(), setting);
    }

    /**
     * Merges into the existing map instead of replacing it, so keys missing from the argument keep
     * their old Setting.
     */
    public void setSettings(Map<String, Setting> settings) {
        this.settings.putAll(settings);
    }
    
    public String getRenditionRepositoryBasePath(){
    	// Throws NullPointerException when STORAGE_ROOT is not set; with STORAGE_ROOT "/data" and
    	// repository root "t1" the result is "/data/t1".
    	return settings.get("STORAGE_ROOT").getValue()+"/"+this.getRepositoryRoot();
    }

    public String getRenditionRepositoryRoot(){
        return settings.get("STORAGE_ROOT").getValue();
    }
    /**
     * Returns the raw string without parsing it as a number, or null when the setting is absent.
     */
    public String getRenditionEventBatchSize() {
        if(settings.get("RENDITION_REQUESTS_AUDIT_BATCH_SIZE") != null) {
            return settings.get("RENDITION_REQUESTS_AUDIT_BATCH_SIZE").getValue();
        } else {
            return null;
        }
    }
    
    public Map<String, Set<String>> getMetadatafilters() {
        // Creates an empty map on first access, so this getter never returns null, even after
        // setMetadatafilters(null).
        if(metadatafilters == null) {
            metadatafilters = new HashMap<String, Set<String>>();
        }
        return metadatafilters;
    }

    public void setMetadatafilters(Map<String, Set<String>> metadatafilters) {
        this.metadatafilters = metadatafilters;
    }

    /**
     * Unlike the metadata filters, this map and the profile collections stay null until a setter
     * is called.
     */
    public Map<String, ImageProfile> getImageProfiles() {
        return imageProfiles;
    }

    public void setImageProfiles(Map<String, ImageProfile> imageProfiles) {
        this.imageProfiles = imageProfiles;
    }

    public Map<String, ProfileCollection> getProfileCollections() {
        return profileCollections;
    }

    public void setProfileCollections(Map<String, ProfileCollection> profileCollections) {
        this.profileCollections = profileCollections;
    }

}
