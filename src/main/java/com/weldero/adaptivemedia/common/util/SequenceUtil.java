/*
 * Determines the database type once at class load by reading jdbc.driver from db.properties under
 * ADAPTIVE_MEDIA_HOME/data/config, and uses that type to fetch the next value of a named sequence.
 * The static block runs before any method call, so DB_TYPE is settled before
 * getNextValueInSequence checks it. Only HANA queries the database; for any other type, or when
 * detection failed, the method returns 0 without touching the connection.
 */
package com.weldero.adaptivemedia.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SequenceUtil {
    private static final Log log = LogFactory.getLog(SequenceUtil.class);
    private static final String HANA = "HANA";

    /**
     * Stays null when the properties file cannot be read or jdbc.driver is missing, because every
     * exception in the static block is swallowed.
     */
    public static DatabaseType DB_TYPE;

    public static enum DatabaseType {
        Oracle, SQLServer, Postgresql, HANA
    }

    static {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            // If the system property is unset, string concatenation produces a path starting with
            // "null/data/config".
            fis = new FileInputStream(System.getProperty("ADAPTIVE_MEDIA_HOME") + "/data/config/db.properties");
            props.load(fis);
            String jdbcDriver = props.getProperty("jdbc.driver");
            // Substring checks run in this order, and any driver matching none of them counts as
            // SQL Server; for example "com.microsoft.sqlserver.jdbc.SQLServerDriver" yields
            // SQLServer.
            if (jdbcDriver.contains("com.sap.db")) {
                DB_TYPE = DatabaseType.HANA;
            } else if (jdbcDriver.contains("org.postgresql.Driver")) {
                DB_TYPE = DatabaseType.Postgresql;
            } else if (jdbcDriver.contains("oracle.jdbc.OracleDriver")) {
                DB_TYPE = DatabaseType.Oracle;
            } else {
                DB_TYPE = DatabaseType.SQLServer;
            }
        } catch (Exception ignore) {
        } finally {
            // release file resource
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    log.error("An error occured while closing file Input stream " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * 
     * Retrieves the next value of the given database sequence.
     * Only supported on HANA; other databases return 0.
     * 
     * @param sequenceName name of the sequence
     * @param connection open database connection
     * @return next sequence value, or 0
     * @throws SQLException
     */
    public static long getNextValueInSequence(final String sequenceName, final Connection connection) throws SQLException {

        log.trace(">>getNextValueInSequence()");
        long next = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;
        if (DB_TYPE == DatabaseType.HANA) {
            try {
                StringBuilder sql = new StringBuilder(50);
                // The name is spliced into the SQL text because a bind parameter cannot stand for
                // an identifier; "SEQ_X" yields "select SEQ_X.nextval from dummy", read from
                // HANA's one-row DUMMY table.
                sql.append("select ").append(sequenceName).append(".nextval from dummy");
                ps = connection.prepareStatement(sql.toString());
                rs = ps.executeQuery();
                // If no row comes back, the method returns 0.
                if (rs.next()) {
                    next = rs.getLong(1);
                }
            } finally {
                // The result set and statement are closed in separate try blocks so a failure
                // closing one still closes the other; close errors are logged, not thrown, so a
                // query exception still reaches the caller, and the connection stays open for the
                // caller to manage.
                try {
                    // close resultset resource
                    if (rs != null) rs.close();
                } catch (SQLException e) {
                    log.error("An error occured while closing resultset " + e.getMessage());
                }
                try {
                    // close prepared statement resource
                    if (ps != null) ps.close();
                } catch (SQLException e) {
                    log.error("An error occured while closing database connection " + e.getMessage());
                }
            }
        }

        log.trace("<<getNextValueInSequence()");
        return next;
    }
}
