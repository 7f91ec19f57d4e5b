/*
 * Extends BaseTenant with three lists, users, settings and metadata filters, so one object can
 * carry a tenant together with its child records.
 */
package com.weldero.adaptivemedia.admin.entity;

import com.weldero.adaptivemedia.common.BaseTenant;
import com.weldero.adaptivemedia.common.MetadataFilter;
import com.weldero.adaptivemedia.common.Setting;

import java.util.List;

public class TenantDetail extends BaseTenant {

    /**
     * All three lists start null, and each setter keeps the caller's list itself rather than a
     * copy, so later changes to that list show through here.
     */
    private List<AdaptiveMediaUser> users;
    private List<Setting> settings;
    private List<MetadataFilter> metadatafilters;

    public List<Setting> getSettings() {
        return settings;
    }
    public void setSettings(List<Setting> settings) {
        this.settings = settings;
    }
    public List<AdaptiveMediaUser> getUsers() {
        return users;
    }
    public void setUsers(List<AdaptiveMediaUser> users) {
        this.users = users;
    }

    public List<MetadataFilter> getMetadatafilters() {
		return metadatafilters;
	}
	public void setMetadatafilters(List<MetadataFilter> metadatafilters) {
		this.metadatafilters = metadatafilters;
	}
}
