/*
 * Immutable pair of a tenant id and the kind of change (create, update or delete) placed on
 * TenantNotificationUtil's shared queue; the package-private constructor limits creation to this
 * package.
 */
package com.weldero.adaptivemedia.common;

public class TenantNotification {
    private Integer tenantId;
    private TenantNotificationUtil.TenantState stateChanged;

    TenantNotification(Integer tenantId, TenantNotificationUtil.TenantState stateChanged) {
        this.tenantId = tenantId;
        this.stateChanged = stateChanged;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public TenantNotificationUtil.TenantState getStateChanged() {
        return stateChanged;
    }
}
