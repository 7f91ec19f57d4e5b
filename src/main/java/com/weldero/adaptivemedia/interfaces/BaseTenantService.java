/*
 * Base for tenant-bound services; subclasses read the protected tenant, which is null when built
 * without one.
 */
package com.weldero.adaptivemedia.interfaces;

import com.weldero.adaptivemedia.common.Tenant;

public abstract class BaseTenantService {

    public BaseTenantService() {
        this.tenant = null;
    }

    public BaseTenantService(Tenant tenant) {
        this.tenant = tenant;
    }

    protected Tenant tenant = null;

}
