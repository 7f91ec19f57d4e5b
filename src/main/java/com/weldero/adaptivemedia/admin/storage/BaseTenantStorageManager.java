/*
 * Shared base that holds a logger, a DataSource, the SQL text for tenant, tenant setting and
 * metadata filter rows, and a hook that passes a tenant id to TenantSystemInitializer. Each
 * statement uses JDBC positional parameters, so callers must bind values in the column order
 * written in that string. dataSource starts null and nothing here assigns it, so it must be set
 * before getDataSource returns anything usable.
 */
package com.weldero.adaptivemedia.admin.storage;

import com.weldero.adaptivemedia.utils.TenantSystemInitializer;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseTenantStorageManager {
	
	
	Log log = LogFactory.getLog(BaseTenantStorageManager.class);

    /**
     * Data source.
     */
    DataSource dataSource = null;

    /**
     * Return data source.
     * 
     * @return DataSource
     */
    DataSource getDataSource() {
        return this.dataSource;
    }
    
    /**
     * Counts the tenants that share one TENANT_HOST value, so any result above zero means that
     * host is already taken.
     */
    static String COUNT_TENANT_ID = "SELECT COUNT(*) FROM AMD_TENANTS WHERE TENANT_HOST = ?";

    static String INSERT_TENANT = "INSERT INTO AMD_TENANTS(TENANT_NAME, TENANT_DESC, TENANT_HOST, REPOSITORY_ROOT) VALUES(?,?,?,?)";
    
    /**
     * Same as INSERT_TENANT but with TENANT_ID bound first, for callers that supply the id instead
     * of leaving it out of the column list.
     */
    static String INSERT_TENANT_HANA = "INSERT INTO AMD_TENANTS(TENANT_ID,TENANT_NAME, TENANT_DESC, TENANT_HOST, REPOSITORY_ROOT) VALUES(?,?,?,?,?)";
    
    static String RETRIEVE_ALL_TENANT = "SELECT TENANT_ID, TENANT_NAME, TENANT_DESC, TENANT_HOST, REPOSITORY_ROOT FROM AMD_TENANTS";

    static String RETRIEVE_TENANT_ID = "SELECT TENANT_ID, TENANT_NAME, TENANT_DESC, TENANT_HOST, REPOSITORY_ROOT FROM AMD_TENANTS WHERE TENANT_ID=?";

    static String UPDATE_TENANT_ID = "UPDATE AMD_TENANTS SET TENANT_NAME=?, TENANT_DESC = ?, TENANT_HOST = ?, REPOSITORY_ROOT = ? WHERE TENANT_ID=?";

    static String DELETE_TENANT_ID = "DELETE FROM AMD_TENANTS WHERE TENANT_ID=?";

    /**
     * Reaches the collection values through the tenant's profiles in AMD_IMAGE_PROFILES, since
     * these rows carry no tenant id of their own.
     */
    static String DELETE_COLL_VALUES = "DELETE FROM AMD_PROFILE_COLLECTION_VALUES WHERE PROFILE_ID IN" +
    							   " (SELECT PROFILE_ID FROM AMD_IMAGE_PROFILES WHERE TENANT_ID = ?)";
    
    static String UPDATE_TENANT_REPO = "UPDATE AMD_TENANTS SET REPOSITORY_ROOT = ? WHERE TENANT_ID=?";

    static String INSERT_TENANT_SETTING = "INSERT INTO AMD_TENANT_SETTINGS(TENANT_ID, SID, DESCRIPTION, SVALUE, IS_CUSTOM) VALUES(?,?,?,?,?)";

    static String UPDATE_TENANT_SETTING = "UPDATE AMD_TENANT_SETTINGS SET SVALUE = ? WHERE TENANT_ID= ? AND SID = ?";
    
    static String RETRIEVE_TENANT_SETTING = "SELECT SID, DESCRIPTION, SVALUE, IS_CUSTOM FROM AMD_TENANT_SETTINGS WHERE TENANT_ID= ? ORDER BY SNO";

    static String RETRIEVE_TENANT_SETTING_VALUE_BY_KEY = "SELECT SVALUE FROM AMD_TENANT_SETTINGS WHERE TENANT_ID= ? AND SID = ?";
    
    static String DELETE_TENANT_SETTING = "DELETE FROM AMD_TENANT_SETTINGS WHERE TENANT_ID=?";
    
    static String INSERT_METADATA_FILTERS = "INSERT INTO AMD_METADATA_FILTERS (TENANT_ID, MID, MVALUE) VALUES(?,?,?)";
    
    static String UPDATE_METADATA_FILTERS = "UPDATE AMD_METADATA_FILTERS SET MVALUE = ? WHERE TENANT_ID= ? AND MID = ?";
    
    static String RETRIEVE_METADATA_FILTERS = "SELECT MID, MVALUE FROM AMD_METADATA_FILTERS WHERE TENANT_ID= ?  ORDER BY MID";
    
    static String DELETE_METADATA_FILTERS = "DELETE FROM AMD_METADATA_FILTERS WHERE TENANT_ID=?";
    
    /**
     * Only delegates: the id goes unchanged to TenantSystemInitializer.updateTenantServices.
     */
    public void updateTenantData(int tenantId) {
        TenantSystemInitializer.updateTenantServices(tenantId);
    }
}
