/*
 * Holds the service implementation lists that ServiceFactoryBuilder builds for one tenant and
 * returns them through the AbstractServiceFactory getters. The fields are public and are also
 * written through setters. Most setters are package-private, so only code in this package, such as
 * ServiceFactoryBuilder, can call them; setTransofmerServices and setCleanupCDNCacheServices are
 * public. A list whose service type appears in neither the tenant's configuration nor the default
 * configuration stays null.
 */
package com.weldero.adaptivemedia.services;

import com.weldero.adaptivemedia.interfaces.AuditService;
import com.weldero.adaptivemedia.interfaces.CDNCacheService;
import com.weldero.adaptivemedia.interfaces.CacheService;
import com.weldero.adaptivemedia.interfaces.ContentService;
import com.weldero.adaptivemedia.interfaces.RenditionService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageManagerService;
import com.weldero.adaptivemedia.interfaces.RenditionsCleanupService;
import com.weldero.adaptivemedia.interfaces.TransformerService;

import java.util.List;
import java.util.Map;

/**
 * TenantServiceFactory class Implements the AbstractServiceFactory interface.
 * It stores implementations for different service interfaces
 * for a given tenant.
 *
 */
public class TenantServiceFactory implements AbstractServiceFactory {

    /**
     * Keyed by content type; stays null for a factory built without a tenant, or when the asset
     * contenttypes property is absent.
     */
    public Map<String, List<TransformerService>> transofmerServices;
    /**
     * Lists keep their implementations in the order the ServiceImpl elements appear. Getters
     * return the stored reference itself, so every caller shares the same list.
     */
    public List<CacheService> cacheServices;
    public List<RenditionService> renditionServices;
    public List<RenditionStorageManagerService> storageManagerServices;
    public List<ContentService> contentServices;
    public List<AuditService> auditServices;
    public List<RenditionsCleanupService> cleanupServices;
    public List<CDNCacheService> cleanupCDNCacheServices;

    @Override
    public Map<String, List<TransformerService>> getTransformerServices() {
        return transofmerServices;
    }

    @Override
    public List<CacheService> getCacheServices() {
        return cacheServices;
    }

    @Override
    public List<RenditionService> getRenditionServices() {
        return renditionServices;
    }

    @Override
    public List<RenditionStorageManagerService> getStorageServices() {
        return storageManagerServices;
    }

    @Override
    public List<ContentService> getContentServices() {
        return contentServices;
    }

    @Override
    public List<AuditService> getAuditServices() {
        return auditServices;
    }

    @Override
    public List<RenditionsCleanupService> getCleanupServices() {
        return cleanupServices;
    }

    @Override
    public List<CDNCacheService> getCDNCleanupCacheServices() {
        return cleanupCDNCacheServices;
    }

    /**
     * Returns the same map as getTransformerServices.
     */
    public Map<String, List<TransformerService>> getTransofmerServices() {
        return transofmerServices;
    }

    public void setTransofmerServices(Map<String, List<TransformerService>> transofmerServices) {
        // Replaces the whole map reference; unlike most setters here, it is public.
        this.transofmerServices = transofmerServices;
    }

    /**
     * @return the storageManagerServices
     */
    public List<RenditionStorageManagerService> getStorageManagerServices() {
        // Returns the same field as getStorageServices.
        return storageManagerServices;
    }

    /**
     * @param storageManagerServices the storageManagerServices to set
     */
    void setStorageManagerServices(List<RenditionStorageManagerService> storageManagerServices) {
        this.storageManagerServices = storageManagerServices;
    }

    /**
     * @param cacheServices the cacheServices to set
     */
    void setCacheServices(List<CacheService> cacheServices) {
        this.cacheServices = cacheServices;
    }

    /**
     * @param renditionServices the renditionServices to set
     */
    void setRenditionServices(List<RenditionService> renditionServices) {
        this.renditionServices = renditionServices;
    }

    /**
     * @param contentServices the contentServices to set
     */
    void setContentServices(List<ContentService> contentServices) {
        this.contentServices = contentServices;
    }

    /**
     * @param auditServices the auditServices to set
     */
    void setAuditServices(List<AuditService> auditServices) {
        this.auditServices = auditServices;
    }

    /**
     * @param cleanupServices the cleanupServices to set
     */
    void setCleanupServices(List<RenditionsCleanupService> cleanupServices) {
        this.cleanupServices = cleanupServices;
    }

    /**
     * @return the cleanupCDNCacheServices
     */
    public List<CDNCacheService> getCleanupCDNCacheServices() {
        // Returns the same list as getCDNCleanupCacheServices.
        return cleanupCDNCacheServices;
    }

    /**
     * @param cleanupCDNCacheServices the cleanupCDNCacheServices to set
     */
    public void setCleanupCDNCacheServices(List<CDNCacheService> cleanupCDNCacheServices) {
        // The builder fills this from the Service entries whose type is the CDNCacheService
        // interface name.
        this.cleanupCDNCacheServices = cleanupCDNCacheServices;
    }

}
