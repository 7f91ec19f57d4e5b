/*
 * Resolves incoming virtual host names to Tenant objects through a static ConcurrentHashMap keyed
 * by lowercase host. A tenant's host field is a comma-separated list; spaces are stripped and each
 * entry becomes its own key, so one Tenant can be reached under several hosts. reloadTenants
 * rebuilds the map from TenantStorageManager, while reloadTenant, addTenant and removeTenant
 * adjust individual entries. getTenant looks up the request's server name.
 */
package com.weldero.adaptivemedia.common;

import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.utils.DeliveryServiceUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantCacheManager {

	/**
	 * Static, so every caller shares the same map regardless of how the singleton is reached.
	 */
	private static Map<String, Tenant> tenantsMap = new ConcurrentHashMap<String, Tenant>();
	private static final Log logger = LogFactory.getLog(TenantCacheManager.class);
    
    public static TenantCacheManager getInstance() {
        return InstanceBuilder.INSTANCE;
    }

    private static class InstanceBuilder {
        static TenantCacheManager INSTANCE = new TenantCacheManager();
    }

    public void initialize() {
        reloadTenants();
    }
    
    public void reloadTenants() {
    	// The map is emptied before the stored tenants are read back, so lookups made during a
    	// reload can find no tenant.
    	tenantsMap.clear();
        List<Tenant> tenantList = retrieveAllTenants();
        for(Tenant t : tenantList) {
        	// StringUtils.replace returns null for a null host, hence the null check; a host of
        	// "a.com, B.com" yields the keys "a.com" and "b.com".
        	String tenantHost = StringUtils.replace(t.getHost(), " ", "");
        	if(tenantHost != null) {
        		String[] hosts = tenantHost.split(",");
        		for(String host:hosts) {
        			tenantsMap.put(host.toLowerCase(), t);
        		}
        		// When the repository root update reports success, the tenant is read again by id
        		// and its host entries are replaced with the refreshed object.
        		boolean isSuccess =  DeliveryServiceUtils.updateRepositoryRoot(t);
        		if(isSuccess){
        			logger.info("Tenant Repository renaming to TenantID completed, reloading cache for "+ t.getId());
        			reloadTenant(t.getId());
        		}
        	}
        }
    }
    
    /**
     * Only hosts listed in the freshly stored record are written; a tenant that is no longer found
     * leaves the map untouched.
     */
    public void reloadTenant(int tenantId) {
    	Tenant tenant = retrieveTenant(tenantId);
    	if(tenant != null){
    		String tenantHost = StringUtils.replace(tenant.getHost(), " ", "");
    		if(tenantHost != null) {
    			String[] hosts = tenantHost.split(",");
    			for(String host:hosts) {
    				tenantsMap.remove(host.toLowerCase());  
    				tenantsMap.put(host.toLowerCase(), tenant);
    			}
        	}
        } 
    }
    
    public void addTenant(Tenant tenant) {
    	String tenantHost = StringUtils.replace(tenant.getHost(), " ", "");
    	if(tenantHost != null) {
    		String[] hosts = tenantHost.split(",");
	    	for(String host:hosts) {
	    		tenantsMap.put(host.toLowerCase(), tenant);
	    	}
        }
        
    }
    
    /**
     * Each key already holds a single host, so the split returns that key and it is removed;
     * ConcurrentHashMap iterators allow removal while iterating.
     */
    public void removeTenant(Integer tenantId) {
    	String virtualHost = null;
    	for(String key : tenantsMap.keySet()) {
    		if(tenantsMap.get(key).getId().equals(tenantId)) {
    			String[] hosts = key.split(",");
    			for(String host:hosts) {
    				virtualHost = host;
    				if(virtualHost != null) tenantsMap.remove(virtualHost);
    			}
    		}
    	}
    }
    
    public Tenant getTenant(HttpServletRequest request) {
    	// Uses the host name the request was addressed to, as reported by the servlet container.
    	return getTenant(request.getServerName());
    }
    
    public Tenant getTenant(String virtualHost) {
    	Tenant tenant = null;
    	if(virtualHost == null) {
    		logger.warn("No Virtual host passed");
    		return null;
    	}
    	// The argument may itself list several hosts; the first one that maps to a tenant wins, so
    	// "x.com,A.com" with only "a.com" mapped returns that tenant.
    	String[] hosts = virtualHost.split(",");
    	for(String host:hosts) {
    		tenant = tenantsMap.get(host.toLowerCase());
    		if(tenant != null){
    			logger.debug("Requested Virtual Host: "+host);
    			tenant = tenantsMap.get(host.toLowerCase());
    			break;
    		}
    	}
        logger.debug("Requested Virtual Host: "+virtualHost);
        if(tenant != null) {
        	logger.debug("Requested Virtual Host assigned Tenant ID: "+tenant.getId());
        } else {
        	logger.debug("Tenant details not found for tenant with virtual host  "+virtualHost);
        }
        return tenant;
     
    }
    
    public boolean isTenantExists(String virtualHost) {
        // Lowercases the argument but does not split or trim it; a null argument throws
        // NullPointerException.
        return tenantsMap.get(virtualHost.toLowerCase()) != null;
    }

    public List<Tenant> getAllTenants() {
        // Returns a copy of the values, and a tenant mapped under several hosts appears once per
        // host.
        return new ArrayList<Tenant>(tenantsMap.values());
    }
    
    private List<Tenant> retrieveAllTenants() {
        return TenantStorageManager.getInstance().retrieveAllTenants(null);
    }
    
    public Tenant retrieveTenant(int tenantId) {
        return TenantStorageManager.getInstance().retrieveTenant(tenantId);
    }

}
