/*
 * Stores tenants, their per-tenant settings and their metadata filters through JDBC, and hands out
 * one shared instance whose data source is set when it is constructed. Each method opens its own
 * pooled connection, runs its statements, and closes the connection in a finally block. An
 * SQLException has its stack trace logged and is rethrown, except in retrieveAllTenants, which
 * returns null instead. saveTenant and updateTenant write the tenant row first and then pass
 * users, settings and metadata filters to their own methods, each on a separate connection, so
 * those later writes are not part of the tenant row's commit. Every create, update or delete
 * queues a TenantNotificationUtil notification with the matching state, and the password setting
 * is encrypted on write and blanked on read.
 */
package com.weldero.adaptivemedia.admin.storage;

import com.artesia.common.encryption.common.EncryptionException;
import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.weldero.adaptivemedia.admin.entity.TenantDetail;
import com.weldero.adaptivemedia.common.MetadataFilter;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.common.TenantNotificationUtil;
import com.weldero.adaptivemedia.common.util.SequenceUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class holds implementation of all methods for handling Tenants
 * Connects to Database and fetches, modifies content.
 * 
 */
public class TenantDetailStorageManager extends BaseTenantStorageManager {

    Log log = LogFactory.getLog(TenantDetailStorageManager.class);

    /**
     * Eager singleton built when the class loads; the constructor is private, so this is the only
     * instance and all callers share its data source.
     */
    private static TenantDetailStorageManager storageManager = new TenantDetailStorageManager();

    public static TenantDetailStorageManager getInstance() {
        return storageManager;
    }

    /**
     * initialize connection
     */
    private TenantDetailStorageManager() {
        // Sets the inherited dataSource field once, when the single instance is built, before any
        // storage method can run.
        this.dataSource = ClientApplicationDataSource.getInstance().getDataSource();
    }

    public Integer saveTenant(TenantDetail tenant) throws SQLException {
        // Registers a tenant unless its host is already taken, and returns the new id. When the
        // host exists, nothing is written, no notification is queued and 0 is returned, because
        // tenantId starts at 0 and canProceed turns false. Example: a second saveTenant for the
        // same host returns 0.
        Connection conn = null;
        PreparedStatement prepStatement = null;
        String statusMessage = null;
        boolean canProceed = true;
        try {
            conn = getDataSource().getConnection();
            // Auto-commit is on, so the tenant row is committed as soon as its insert runs, before
            // users, settings and filters are written.
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(COUNT_TENANT_ID);
            prepStatement.setString(1, tenant.getHost());
            ResultSet rs = prepStatement.executeQuery();
            if (rs != null) {
                // Reads every row of the count result; any count above zero blocks the insert
                // below.
                while (rs.next()) {
                    long count = rs.getLong(1);
                    if (count > 0) {
                        statusMessage = "Tenant Host already registered with : " + tenant.getHost();
                        log.debug("Tenant Host already registered with : " + tenant.getHost());
                        canProceed = false;
                    }
                }
                rs.close();
            }
            rs = null;
            prepStatement.close();
            // Names the generated-key column that the non-HANA insert reports back through
            // getGeneratedKeys.
            String[] key = { "tenant_id" };
            Integer tenantId = 0;
            if (canProceed) {
                int isExecuted;
                // On HANA the id is drawn from a sequence before the insert and bound as the first
                // parameter; the long sequence value is narrowed to int for both the id and the
                // return value.
                if (SequenceUtil.DB_TYPE == SequenceUtil.DatabaseType.HANA) {
                    long sequenceValue = SequenceUtil.getNextValueInSequence("AMD_TENANT_ID_SEQ", conn);
                    tenantId = (int) sequenceValue;
                    prepStatement = conn.prepareStatement(INSERT_TENANT_HANA);
                    log.debug("Saving Tenant : ");
                    prepStatement.setInt(1, (int) sequenceValue);
                    prepStatement.setString(2, tenant.getName());
                    prepStatement.setString(3, tenant.getDesc());
                    prepStatement.setString(4, tenant.getHost());
                    prepStatement.setString(5, tenant.getRepositoryRoot());
                    isExecuted = prepStatement.executeUpdate();
                    prepStatement.close();
                } else {
                    // On other databases the database generates the id, which is read from the
                    // generated keys; if no key row comes back, tenantId stays 0.
                    prepStatement = conn.prepareStatement(INSERT_TENANT, key);
                    log.debug("Saving Tenant : ");
                    prepStatement.setString(1, tenant.getName());
                    prepStatement.setString(2, tenant.getDesc());
                    prepStatement.setString(3, tenant.getHost());
                    prepStatement.setString(4, tenant.getRepositoryRoot());
                    isExecuted = prepStatement.executeUpdate();
                    rs = prepStatement.getGeneratedKeys();
                    if (rs.next()) {
                        tenantId = rs.getInt(1);
                    }
                    prepStatement.close();
                    // The follow-up update runs only when the insert touched exactly one row. It
                    // binds the new id twice, once as text and once as an integer, and its row
                    // count replaces isExecuted, so the status message below reflects this update.
                    if (isExecuted == 1) {
                        prepStatement = conn.prepareStatement(UPDATE_TENANT_REPO);
                        log.debug("Updating Tenant Repository : " + tenant.toString());
                        prepStatement.setString(1, String.valueOf(tenantId));
                        prepStatement.setInt(2, tenantId);
                        isExecuted = prepStatement.executeUpdate();
                        prepStatement.close();
                    }
                }
                // statusMessage is only logged; the caller receives just the id.
                if (isExecuted == 1) {
                    statusMessage = "Successfully registered Tenant with Id : " + tenant.getHost();
                } else {
                    statusMessage = "Failed to register Tenant with : " + tenant.getId();
                }
                // Users, settings and filters are stored under the new id on their own
                // connections; if one of them throws, the tenant row is already committed.
                if (tenant.getUsers() != null) {
                    UserStorageManager.getInstance().addUsersToTenant(tenantId, tenant.getUsers());
                }

                // Settings are skipped for a null or empty list; for a list with entries,
                // saveOrUpdateTenantSettings replaces all of the tenant's settings.
                if (tenant.getSettings() != null && tenant.getSettings().size() > 0) {
                    saveOrUpdateTenantSettings(tenantId, tenant.getSettings());
                }

                if (tenant.getMetadatafilters() != null && tenant.getMetadatafilters().size() > 0) {
                    addMetadataFilters(tenantId, tenant.getMetadatafilters());
                }

                //Create default image profile.
                ProfilesStorageManager.getInstance().addDefaultImageProfile(tenantId);

                // The CREATE notification is queued last, after every dependent write has
                // succeeded, and only on the path where the host was free.
                TenantNotificationUtil.getInstance().addToSharedQueue(tenantId, TenantNotificationUtil.TenantState.CREATE);

            }
            log.debug(statusMessage);
            return tenantId;
        } catch (SQLException e) {
            statusMessage = "Error occured while registering Tenant : " + tenant.getHost();
            // The stack trace is printed into a string so it is logged as one error entry; the
            // original exception is then rethrown unchanged.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            // The connection is closed even when the method throws; a failure while closing is
            // only logged.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
    }

    /**
     * update tenant
     * 
     * @param tenant
     * @return
     */
    public String updateTenant(TenantDetail tenant) throws SQLException {
        // Updates the tenant row by id, then settings, users and metadata filters, and returns a
        // status message. Settings are left untouched when the list is null or empty, but filters
        // are always rewritten. Example: a tenant sent with an empty filter list reaches
        // updateMetadataFilters with null, which deletes all of that tenant's filters and adds
        // none.
        Connection conn = null;
        PreparedStatement prepStatement = null;
        String statusMessage = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(UPDATE_TENANT_ID);
            log.debug("Updating Tenant : " + tenant.toString());
            prepStatement.setString(1, tenant.getName());
            prepStatement.setString(2, tenant.getDesc());
            prepStatement.setString(3, tenant.getHost());
            prepStatement.setString(4, tenant.getRepositoryRoot());
            // The id is the fifth parameter and selects the row. An unknown id gives a row count
            // of 0, yet the settings, users, filters and notification steps below still run.
            prepStatement.setInt(5, tenant.getId());
            int isExecuted = prepStatement.executeUpdate();
            prepStatement.close();
            if (isExecuted == 1) {
                statusMessage = "Successfully updated Tenant : " + tenant.getHost();
            } else {
                statusMessage = "Failed to update Tenant : " + tenant.getHost();
            }
            if (tenant.getSettings() != null && tenant.getSettings().size() > 0) {
                saveOrUpdateTenantSettings(tenant.getId(), tenant.getSettings());
            }

            // Unlike settings, a non-null but empty user list is still passed on to
            // updateUsersToTenant.
            if (tenant.getUsers() != null) {
                UserStorageManager.getInstance().updateUsersToTenant(tenant.getId(), tenant.getUsers());
            }

            // null stands for "no filters", so updateMetadataFilters only deletes in that case.
            List<MetadataFilter> metadataFilters = null;
            if (tenant.getMetadatafilters() != null && tenant.getMetadatafilters().size() > 0) {
                metadataFilters = tenant.getMetadatafilters();
            }
            updateMetadataFilters(tenant.getId(), metadataFilters);

            // The UPDATE notification is queued whatever the tenant row count was.
            TenantNotificationUtil.getInstance().addToSharedQueue(tenant.getId(), TenantNotificationUtil.TenantState.UPDATE);
        } catch (SQLException e) {
            statusMessage = "Error occured while updating Tenant : " + tenant.getHost();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());

            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        // Only a success or failure message can be returned here; on an SQLException the method
        // rethrows instead.
        return statusMessage;
    }

    /**
     * delete tenant
     * 
     * @param tenantId
     * @return
     */
    public String deleteTenant(Integer tenantId) throws SQLException {
        // Removes a tenant with two deletes bound to the same id, both prepared up front. The
        // first statement runs before the tenant-row delete, and its row count is ignored.
        Connection conn = null;
        PreparedStatement prepStatement = null;
        PreparedStatement statement = null;
        String statusMessage = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            statement = conn.prepareStatement(DELETE_COLL_VALUES);
            prepStatement = conn.prepareStatement(DELETE_TENANT_ID);
            log.debug("Deleting Tenant : " + tenantId);
            statement.setInt(1, tenantId);
            prepStatement.setInt(1, tenantId);
            statement.executeUpdate();
            // Both deletes auto-commit separately, so if the tenant delete fails, the first
            // delete's effect remains.
            int isExecuted = prepStatement.executeUpdate();
            prepStatement.close();
            // Exactly one deleted tenant row counts as success; an unknown id gives 0 and the
            // failure message.
            if (isExecuted == 1) {
                statusMessage = "Successfully de-registered Tenant : " + tenantId;
            } else {
                statusMessage = "Failed to de-register Tenant : " + tenantId;
            }
            // The DELETE notification is queued even when no tenant row was deleted.
            TenantNotificationUtil.getInstance().addToSharedQueue(tenantId, TenantNotificationUtil.TenantState.DELETE);
        } catch (SQLException e) {
            statusMessage = "Error while de-registering Tenant : " + tenantId;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());

            throw e;

        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        return statusMessage;
    }

    /**
     * retrieve all tenants
     * 
     * @return
     */
    public List<TenantDetail> retrieveAllTenants(String sortBy) {
        // Returns all tenants ordered by a chosen column. On an SQL error it returns null instead
        // of throwing, so callers must treat null as an error and an empty list as "no tenants".
        Connection conn = null;
        PreparedStatement prepStatement = null;
        List<TenantDetail> tenantList = null;
        String query = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);

            query = RETRIEVE_ALL_TENANT;
            // A null sort key and any value outside the allowed list both end up ordering by
            // TENANT_ID. The check is case-sensitive: "TENANT_NAME" gives " ORDER BY TENANT_NAME",
            // while "tenant_name" falls back to TENANT_ID.
            if (sortBy == null) {
                sortBy = "TENANT_ID";
            }
            // only known columns may be appended to the query
            if (Arrays.asList("TENANT_ID", "TENANT_NAME", "TENANT_DESC", "TENANT_HOST", "REPOSITORY_ROOT").contains(sortBy)) {
                query = query + " ORDER BY " + sortBy;
            } else {
                query = query + " ORDER BY TENANT_ID";
            }

            prepStatement = conn.prepareStatement(query);
            ResultSet rs = prepStatement.executeQuery();
            if (rs != null) {
                tenantList = new ArrayList<TenantDetail>();
                while (rs.next()) {
                    TenantDetail tenant = new TenantDetail();
                    // Columns are read by position as id, name, description, host and repository
                    // root, so the query's select list has to keep this order.
                    tenant.setId(rs.getInt(1));
                    tenant.setName(rs.getString(2));
                    tenant.setDesc(rs.getString(3));
                    tenant.setHost(rs.getString(4));
                    tenant.setRepositoryRoot(rs.getString(5));
                    tenantList.add(tenant);
                }
            }
            prepStatement.close();
        } catch (SQLException e) {
            tenantList = null;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            // Besides the error log, the exception is also printed to standard output.
            System.out.println(" Exception : " + e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        return tenantList;
    }

    /**
     * retrieve a tenant by tenantId
     * 
     * @param tenantId
     * @return
     */
    public TenantDetail retrieveTenant(Integer tenantId) throws SQLException {
        // Loads one tenant with its settings, users and metadata filters. Returns null when no row
        // matches the id; if several rows matched, the last one would win.
        Connection conn = null;
        PreparedStatement prepStatement = null;
        TenantDetail tenant = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(RETRIEVE_TENANT_ID);
            prepStatement.setInt(1, tenantId);
            ResultSet rs = prepStatement.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    tenant = new TenantDetail();
                    tenant.setId(rs.getInt(1));
                    tenant.setName(rs.getString(2));
                    tenant.setDesc(rs.getString(3));
                    tenant.setHost(rs.getString(4));
                    tenant.setRepositoryRoot(rs.getString(5));
                    // Each nested lookup takes its own pooled connection while this method's
                    // connection is still open, so one call holds at least two connections at a
                    // time. The password setting comes back with a null value.
                    tenant.setSettings(retrieveTenantSettings(tenantId));
                    // Users are read through the id taken from the row, with null as the second
                    // argument.
                    tenant.setUsers(UserStorageManager.getInstance().retrieveAllUsers(tenant.getId(), null));
                    tenant.setMetadatafilters(retrieveMetadataFilters(tenantId));
                }
            }
            prepStatement.close();
        } catch (SQLException e) {
            tenant = null;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        return tenant;
    }

    /**
     * replace all settings of a tenant with the given ones; a blank password keeps the stored one
     * 
     * @param tenantId
     * @param settingsList
     * @return
     */
    public String saveOrUpdateTenantSettings(Integer tenantId, List<Setting> settingsList) throws SQLException {
        // Replaces the tenant's settings in one transaction and returns the status message of the
        // last setting written.
        Connection conn = null;
        PreparedStatement prepDeleteStatement = null;
        PreparedStatement prepInsertStatement = null;
        String statusMessage = null;
        try {
            conn = getDataSource().getConnection();
            // Auto-commit is turned off so the delete and all inserts commit together at the end.
            conn.setAutoCommit(false);
            String ENCRYPTED_SETTING_KEY = "OTMM_USER_PASSWORD";
            // The stored password is read before the delete removes it. This value is the
            // already-encrypted one, and it is reused as is. The lookup runs on a separate
            // auto-commit connection, so it sees only committed data.
            String password = retrieveTenantSettingValueByKey(tenantId, ENCRYPTED_SETTING_KEY);

            // Settings are replaced wholesale: every existing row for the tenant is deleted, then
            // each incoming setting is inserted. Keys left out of settingsList are gone
            // afterwards. All of it is one transaction, committed at the end: on a failure the
            // connection goes back to the pool uncommitted, which rolls it back.
            prepDeleteStatement = conn.prepareStatement(DELETE_TENANT_SETTING);
            prepDeleteStatement.setInt(1, tenantId);
            prepDeleteStatement.execute();
            prepInsertStatement = conn.prepareStatement(INSERT_TENANT_SETTING);
            for (Setting setting : settingsList) {
                // Settings with a null or empty key are skipped silently and are not stored.
                if (setting.getKey() != null && !setting.getKey().isEmpty()) {
                    String value;
                    // The password key is matched without regard to case. A non-blank value is
                    // encrypted; a blank or null value keeps the previously stored encrypted
                    // value, which is null if none existed. Example: retrieveTenantSettings
                    // returns this key with a null value, so saving that list back unchanged keeps
                    // the old password.
                    if (setting.getKey().equalsIgnoreCase(ENCRYPTED_SETTING_KEY)) {
                        if (StringUtils.isNotBlank(setting.getValue())) {
                            value = EncryptDecrypt.encryptString(setting.getValue());
                        } else {
                            value = password;
                        }
                    } else {
                        value = setting.getValue();
                    }
                    prepInsertStatement.setInt(1, tenantId);
                    prepInsertStatement.setString(2, setting.getKey());
                    prepInsertStatement.setString(3, setting.getDescription());
                    prepInsertStatement.setString(4, value);
                    prepInsertStatement.setString(5, setting.getIsCustom());
                    // statusMessage is overwritten on each insert, so it ends up describing only
                    // the last setting.
                    int isExecuted = prepInsertStatement.executeUpdate();
                    if (isExecuted == 1) {
                        statusMessage = "Successfully insert or updated Tenant ID : " + tenantId + " Key : " + setting.getKey();
                    } else {
                        statusMessage = "Failed to insert or update Tenant ID : " + tenantId + " Key : " + setting.getKey();
                    }
                }
            }
            conn.commit();
        } catch (SQLException e) {
            statusMessage = "Error occured while insert or updating Tenant : " + tenantId;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } catch (EncryptionException e) {
            statusMessage = "Error occured while insert or updating Tenant : " + tenantId;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw new SQLException(statusMessage, e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepDeleteStatement != null) {
                    prepDeleteStatement.close();
                }
                if (prepInsertStatement != null) {
                    prepInsertStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }

        return statusMessage;
    }

    /**
     * Returns the raw stored value for one key, with no blanking of the password, or null when the
     * key is missing; if several rows match, the last one wins. It is used to carry the encrypted
     * password over a settings rewrite.
     */
    private String retrieveTenantSettingValueByKey(Integer tenantId, String key) throws SQLException {
        Connection conn = null;
        PreparedStatement prepStatement = null;
        String value = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(RETRIEVE_TENANT_SETTING_VALUE_BY_KEY);
            prepStatement.setInt(1, tenantId);
            prepStatement.setString(2, key);
            ResultSet rs = prepStatement.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    value = rs.getString(1);
                }
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }

        return value;
    }

    /**
     * retrieve settings based on tenant id
     * 
     * @param tenantId
     * @return
     */
    public List<Setting> retrieveTenantSettings(Integer tenantId) throws SQLException {
        // Returns the tenant's settings, or an empty list when it has none; the password key's
        // value is always replaced with null before it is returned.
        Connection conn = null;
        PreparedStatement prepStatement = null;
        List<Setting> settingList = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(RETRIEVE_TENANT_SETTING);
            prepStatement.setInt(1, tenantId);

            ResultSet rs = prepStatement.executeQuery();
            if (rs != null) {
                settingList = new ArrayList<Setting>();
                while (rs.next()) {
                    Setting setting = new Setting();
                    setting.setKey(rs.getString(1));
                    setting.setDescription(rs.getString(2));
                    String value = rs.getString(3);
                    String ENCRYPTED_SETTING_KEY = "OTMM_USER_PASSWORD";
                    // the stored password is never handed out
                    if (setting.getKey().equalsIgnoreCase(ENCRYPTED_SETTING_KEY)) {
                        value = null;
                    }
                    setting.setValue(value);
                    // The custom flag is copied as a string, in the same form
                    // saveOrUpdateTenantSettings writes it.
                    setting.setIsCustom(rs.getString(4));
                    settingList.add(setting);
                }
            }

        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        return settingList;
    }

    /**
     * Inserts one filter row per list entry, each auto-committed on its own, so a failure partway
     * through keeps the rows already written. An empty list inserts nothing. The tenant id passed
     * in is returned unchanged.
     */
    public Integer addMetadataFilters(Integer tenantId, List<MetadataFilter> filterList) throws SQLException {
        Connection conn = null;
        PreparedStatement prepStatement = null;
        String statusMessage = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(INSERT_METADATA_FILTERS);

            for (MetadataFilter filter : filterList) {
                // The same statement is reused, so all three parameters are rebound for every
                // filter.
                prepStatement.setInt(1, tenantId);
                prepStatement.setString(2, filter.getFieldId());
                prepStatement.setString(3, filter.getFieldValue());
                prepStatement.execute();
            }
            prepStatement.close();
            log.debug(statusMessage);
            return tenantId;
        } catch (SQLException e) {
            statusMessage = "Error occured while registering Tenant Metadata Filters ";
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
    }

    /**
     * Rewrites a tenant's filters: it deletes them all, then re-adds the list through
     * addMetadataFilters on a separate connection. The delete is already committed, so if the
     * re-add fails, the tenant has no filters. A null or empty list only deletes.
     */
    public String updateMetadataFilters(Integer tenantId, List<MetadataFilter> filterList) throws SQLException {
        Connection conn = null;
        PreparedStatement prepStatement = null;
        String statusMessage = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(DELETE_METADATA_FILTERS);
            prepStatement.setInt(1, tenantId);
            prepStatement.execute();
            if (filterList != null && filterList.size() > 0) {
                addMetadataFilters(tenantId, filterList);
            }
        } catch (SQLException e) {
            statusMessage = "Error occured while updating Tenant Metadata Filters ";
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        // On success this returns null, because statusMessage is set only just before an exception
        // is rethrown.
        return statusMessage;
    }

    /**
     * Returns the tenant's filters as field id and value pairs read by column position, or an
     * empty list when there are none.
     */
    public List<MetadataFilter> retrieveMetadataFilters(Integer tenantId) throws SQLException {
        Connection conn = null;
        PreparedStatement prepStatement = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(RETRIEVE_METADATA_FILTERS);
            prepStatement.setInt(1, tenantId);
            ResultSet rs = prepStatement.executeQuery();
            List<MetadataFilter> filterList = null;
            if (rs != null) {
                filterList = new ArrayList<MetadataFilter>();
                while (rs.next()) {
                    MetadataFilter filter = new MetadataFilter();
                    filter.setFieldId(rs.getString(1));
                    filter.setFieldValue(rs.getString(2));
                    filterList.add(filter);
                }
            }
            return filterList;
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (prepStatement != null) {
                    prepStatement.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
    }

}
