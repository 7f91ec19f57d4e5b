package com.weldero.adaptivemedia.admin.storage;

import com.weldero.adaptivemedia.admin.entity.AdaptiveMediaUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the users of each tenant in amd_users. Users with no tenant are the tenant administrators
 * and are never touched here.
 */
public class UserStorageManager extends BaseTenantStorageManager {

    Log log = LogFactory.getLog(UserStorageManager.class);

    private static UserStorageManager storageManager = new UserStorageManager();

    private static final String INSERT_USER = "insert into amd_users(user_name, first_name, last_name, user_status, tenant_id) values(?,?,?,?,?)";

    /**
     * tenant_id=? never matches a row whose tenant_id is null, so the tenant administrators
     * survive a replace.
     */
    private static final String DELETE_TENANT_USERS = "delete from amd_users where tenant_id=?";

    /**
     * Ends with "order by " so that the sort column can be appended to it.
     */
    private static final String RETRIEVE_TENANT_USERS = "select user_name, first_name, last_name, user_status from amd_users where tenant_id=? order by ";

    public static UserStorageManager getInstance() {
        return storageManager;
    }

    /**
     * Assigns the inherited data source once, when the eager singleton is built at class load.
     */
    private UserStorageManager() {
        this.dataSource = ClientApplicationDataSource.getInstance().getDataSource();
    }

    /**
     * Stores the given users as users of the tenant.
     */
    public void addUsersToTenant(Integer tenantId, List<AdaptiveMediaUser> users) throws SQLException {
        // No delete first, so existing users stay and the given ones are added beside them.
        saveUsers(tenantId, users, false);
    }

    /**
     * Replaces the users of the tenant with the given ones; an empty list removes them all.
     */
    public void updateUsersToTenant(Integer tenantId, List<AdaptiveMediaUser> users) throws SQLException {
        saveUsers(tenantId, users, true);
    }

    /**
     * Returns the users of the tenant ordered by the given column, by user name when it is null.
     */
    public List<AdaptiveMediaUser> retrieveAllUsers(Integer tenantId, UserConstants.UserSortCriteria sortBy) throws SQLException {
        // A null sort falls back to user name rather than leaving the query ending in "order by ".
        if (sortBy == null) {
            sortBy = UserConstants.UserSortCriteria.USER_NAME;
        }
        List<AdaptiveMediaUser> users = new ArrayList<AdaptiveMediaUser>();
        try (Connection conn = getDataSource().getConnection();
                PreparedStatement prepStatement = conn.prepareStatement(RETRIEVE_TENANT_USERS + sortBy.name())) {
            // A null tenant id fails here on unboxing, before the query runs.
            prepStatement.setInt(1, tenantId);
            ResultSet rs = prepStatement.executeQuery();
            while (rs.next()) {
                AdaptiveMediaUser user = new AdaptiveMediaUser();
                user.setUserName(rs.getString(1));
                user.setFirstName(rs.getString(2));
                user.setLastName(rs.getString(3));
                user.setUserStatus(rs.getString(4));
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Inserts the users in one transaction, after deleting the tenant's current users when
     * replace is set.
     */
    private void saveUsers(Integer tenantId, List<AdaptiveMediaUser> users, boolean replace) throws SQLException {
        try (Connection conn = getDataSource().getConnection()) {
            // The delete and every insert commit together, so a failure part way leaves the
            // tenant's previous users in place.
            conn.setAutoCommit(false);
            try (PreparedStatement deleteStatement = conn.prepareStatement(DELETE_TENANT_USERS);
                    PreparedStatement insertStatement = conn.prepareStatement(INSERT_USER)) {
                if (replace) {
                    deleteStatement.setInt(1, tenantId);
                    deleteStatement.executeUpdate();
                }
                // An empty list inserts nothing. With replace it still commits the delete, which
                // removes all the tenant's users.
                for (AdaptiveMediaUser user : users) {
                    insertStatement.setString(1, user.getUserName());
                    insertStatement.setString(2, user.getFirstName());
                    insertStatement.setString(3, user.getLastName());
                    insertStatement.setString(4, user.getUserStatus());
                    insertStatement.setInt(5, tenantId);
                    insertStatement.executeUpdate();
                }
                conn.commit();
                log.debug("Saved " + users.size() + " users of tenant : " + tenantId);
            } catch (SQLException e) {
                // Rolls back the delete and any rows already inserted, then rethrows the original
                // error.
                conn.rollback();
                throw e;
            }
        }
    }
}
