/*
 * Reads the latest Adaptive Media version from the version table and formats it as a dotted
 * string, through one eagerly built shared instance that holds the application data source. Only
 * the newest row by time is used. A missing row gives an empty string and a SQL failure gives
 * null, so callers must tell these two results apart.
 */
package com.weldero.adaptivemedia.admin.storage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Version storage manager to fetch Adaptive Media version information
 *
 */
public class VersionStorageManager {

    private Log log = LogFactory.getLog(VersionStorageManager.class);

    private static VersionStorageManager storageManager = new VersionStorageManager();
    /**
     * Sorting by time descending puts the newest version row first, and only that row is read.
     */
    private static final String RETRIEVE_VERSION = "select major_version,minor_version,patch_version from amd_version_info order by time desc";
    private DataSource dataSource = null;

    private DataSource getDataSource() {
        return dataSource;
    }

    public static VersionStorageManager getInstance() {
        return storageManager;
    }

    private VersionStorageManager() {
        this.dataSource = ClientApplicationDataSource.getInstance().getDataSource();
    }

    public String retrieveVersion() {
        Connection conn = null;
        PreparedStatement prepStatement = null;
        try {
            conn = getDataSource().getConnection();
            conn.setAutoCommit(true);
            prepStatement = conn.prepareStatement(RETRIEVE_VERSION);
            ResultSet rs = prepStatement.executeQuery();
            StringBuilder versionBuilder = new StringBuilder();
            if (rs != null) {
                // Only the first row is used; an empty table leaves the builder empty, so "" is
                // returned.
                if (rs.next()) {
                    // A null part drops both its value and its trailing dot; major "3", minor "1"
                    // and a null patch give "3.1.", and a null major with minor "2" and patch "5"
                    // give "2.5".
                    versionBuilder.append(rs.getString(1) != null ? rs.getString(1) + "." : "")
                            .append(rs.getString(2) != null ? rs.getString(2) + "." : "")
                            .append(rs.getString(3) != null ? rs.getString(3) : "");
                }
            }
            return versionBuilder.toString();
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
        } finally {
            try {
                if (prepStatement != null) {
                    prepStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        // Reached only after a SQLException, so null marks a failure, unlike the empty string for
        // a missing row.
        return null;
    }
}
