/*
 * Builds and tears down each tenant's services: a service factory instance from
 * AdaptiveMediaServiceFactory and the executors kept by ThreadExecutor. initialize loads the
 * tenant cache and sets up every cached tenant. It then registers the shutdown hook and starts the
 * notification thread, which calls back into the add, remove and update methods as tenants change.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.TenantCacheManager;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantSystemInitializer { 
	private static Log log = LogFactory.getLog(TenantSystemInitializer.class);
	
	public static void initialize() throws DeliveryServiceException{
		TenantCacheManager.getInstance().initialize();
		List<Tenant> tenantList = TenantCacheManager.getInstance().getAllTenants();
		for (Tenant tenant : tenantList) {
			// The factory instance must exist before the executors, because the cleanup executor
			// fetches its cleanup service from it.
			AdaptiveMediaServiceFactory.getInstance()
					.createServiceFactoryInstance(tenant);
			ThreadExecutor.addNewExecutorsForTenant(tenant);
		}
        ThreadExecutor.addShutdownHook();
        new Thread(new TenantNotificationRecevier()).start();
	}
	
	
	public static void addTenantServices(Integer tenantId) {
		try {
			Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(
					tenantId);
			TenantCacheManager.getInstance().addTenant(tenant);
			AdaptiveMediaServiceFactory.getInstance()
					.createServiceFactoryInstance(tenant);
			ThreadExecutor.addNewExecutorsForTenant(tenant);
		} catch (Exception e) {
			log.error("Error initializing services : " + e.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		}
	}

	public static void removeTenantServices(Integer tenantId) {
		try {
			TenantCacheManager.getInstance().removeTenant(tenantId);
			AdaptiveMediaServiceFactory.getInstance()
					.removeServiceFactoryInstance(tenantId);
			// This blocks the caller, which is the notification thread, for up to five minutes per
			// executor. Only DeliveryServiceException is caught here.
			ThreadExecutor.shutdownTenantExeecutorSerivce(tenantId);
		} catch (DeliveryServiceException e) {
			log.error("Error initializing services : " + e.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		}
	}

	public static void updateTenantServices(Integer tenantId) {
		// The remove must come first. ThreadExecutor only creates an executor for a tenant id that
		// has none, so adding without removing would keep the old executors and settings.
		removeTenantServices(tenantId);
		addTenantServices(tenantId);
	}
}
