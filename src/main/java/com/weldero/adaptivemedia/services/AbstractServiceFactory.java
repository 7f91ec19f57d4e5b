/*
 * Declares what a tenant's service factory exposes: one list of implementations per service
 * interface, with transformers grouped in a map. AdaptiveMediaServiceFactory hands out instances
 * of it, and TenantServiceFactory implements it.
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

public interface AbstractServiceFactory {

    /**
     * In TenantServiceFactory the keys are content types, and the map may be null when no tenant
     * was given at build time.
     */
    public Map<String, List<TransformerService>> getTransformerServices();

    public List<CacheService> getCacheServices();

    public List<RenditionService> getRenditionServices();

    public List<RenditionStorageManagerService> getStorageServices();

    public List<ContentService> getContentServices();

    public List<AuditService> getAuditServices();

    public List<RenditionsCleanupService> getCleanupServices();

    /**
     * Backed by the entries whose configured type is the CDNCacheService interface name.
     */
    public List<CDNCacheService> getCDNCleanupCacheServices();

}
