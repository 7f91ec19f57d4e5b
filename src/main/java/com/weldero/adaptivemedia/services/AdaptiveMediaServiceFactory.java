/*
 * Keeps one built AbstractServiceFactory per tenant id in a static concurrent map. It builds an
 * entry through ServiceFactoryBuilder the first time a tenant is requested and returns the cached
 * entry after that.
 */
package com.weldero.adaptivemedia.services;

import com.weldero.adaptivemedia.common.DeliveryServiceConstants;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AdaptiveMediaServiceFactory is used to create/get the service factory instance for the given
 * tenant. For every tenant a new instance of the ServiceFactory will be
 * created and stored in a map. For a default tenant, a unique instance of
 * ServiceFactory will be created.
 *
 */
public class AdaptiveMediaServiceFactory {

    /**
     * Keyed by tenant id, or by DEFAULT_TENANT_ID for the default factory; ConcurrentHashMap
     * rejects null keys, so get, put or remove with a null id throws NullPointerException.
     */
    private static Map<Integer, AbstractServiceFactory> tenantServiceFactory;
    private static Log log = LogFactory.getLog(AdaptiveMediaServiceFactory.class);

    static {
        tenantServiceFactory = new ConcurrentHashMap<Integer, AbstractServiceFactory>();
    }

    public static AdaptiveMediaServiceFactory getInstance() {
        return InstanceBuilder.INSTANCE;
    }

    /**
     * Holder class: the single instance is created on first getInstance call, and the JVM's class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceBuilder {
        static AdaptiveMediaServiceFactory INSTANCE = new AdaptiveMediaServiceFactory();
    }

    /**
     * A non-null tenant gets a factory built from its own configuration merged with the defaults;
     * a null tenant builds the default factory. Either way, any existing entry under that key is
     * replaced.
     */
    public void createServiceFactoryInstance(Tenant tenant) throws DeliveryServiceException {
        try {
            if (tenant != null && !tenant.equals("")) {
                AbstractServiceFactory factory = ServiceFactoryBuilder.getInstance().getServiceFactory(tenant);
                tenantServiceFactory.put(tenant.getId(), factory);
            } else {
                AbstractServiceFactory factory = ServiceFactoryBuilder.getInstance().getServiceFactory();
                tenantServiceFactory.put(DeliveryServiceConstants.DEFAULT_TENANT_ID, factory);
            }
        } catch (DeliveryServiceException e) {
            // Logged here and then rethrown wrapped, so the caller still receives the failure.
            log.error(e);
            throw new DeliveryServiceException("Error while creating Service factory ", e);
        }
    }

    public void removeServiceFactoryInstance(Integer tenantId) throws DeliveryServiceException {
        if (tenantServiceFactory.get(tenantId) != null) {
            tenantServiceFactory.remove(tenantId);
        }
    }

    /**
     * A null tenant returns only an already created default, which stays null until
     * createServiceFactoryInstance(null) has run. The check and the creation are separate steps,
     * so two first callers may both build; the later put wins, and both read the map afterwards.
     */
    public AbstractServiceFactory getServiceFactoryInstance(Tenant tenant) throws DeliveryServiceException {
        if (tenant == null) {
            return getInstance().getDefaultServiceFactoryInstance();
        }
        if (tenantServiceFactory.get(tenant.getId()) == null) {
            getInstance().createServiceFactoryInstance(tenant);
        }

        return tenantServiceFactory.get(tenant.getId());
    }

    public AbstractServiceFactory getServiceFactoryInstance(Integer tenantId) {
        return tenantServiceFactory.get(tenantId);
    }

    /**
     * Returns null until the default has been created.
     */
    public AbstractServiceFactory getDefaultServiceFactoryInstance() {
        return tenantServiceFactory.get(DeliveryServiceConstants.DEFAULT_TENANT_ID);
    }
}
