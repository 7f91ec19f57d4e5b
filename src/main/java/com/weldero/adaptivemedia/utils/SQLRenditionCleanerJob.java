/*
 * Runs a cleanup query on the tenant's data source and returns the asset ids from its first
 * column. On the first run it reads the product name from the connection metadata and sets the
 * type that subclasses read through getDBType. It then takes the query text from getSqlQuery, lets
 * bindQuery fill the placeholders and collects the rows. Here the query is read from a file and
 * nothing is bound; subclasses override both methods.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.common.Tenant;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DB specific Cleaner implementation
 *
 */
public class SQLRenditionCleanerJob extends BaseRenditionsCleanupService {

	/**
	 * Static, so every instance and every tenant share it. It stays null until the first
	 * getRenditionIDSToClean call sets it, and later calls keep that value.
	 */
	private static DBTYPE dbType;
	public SQLRenditionCleanerJob(Tenant tenant) {
		super(tenant);
	}
	
	public SQLRenditionCleanerJob() {
		super();
	}
	
	enum DBTYPE {
		ORACLE,
		SQLSERVER,
		POSTGRES,
		HANA
	}

	private static final Log logger = LogFactory.getLog(SQLRenditionCleanerJob.class);

	/**
	 * Reads data/config/cleanup.sql under the ADAPTIVE_MEDIA_HOME system property. If the read
	 * fails, it returns a query whose WHERE clause is always false, so the job gets no ids instead
	 * of an error.
	 */
	public  String getSqlQuery() {
		try {
			return FileUtils.readFileToString(new File(System.getProperty("ADAPTIVE_MEDIA_HOME") +"/data/config/cleanup.sql"));
		} catch (IOException e) {
			logger.error("Error getting the cleanup query");
			return "select asset_id, 1 from amd_rendition_requests where 1 = 2";
		}
	}


	public DBTYPE getDBType() {
		return dbType;
	}

	@Override
	public List<String> getRenditionIDSToClean() {
		logger.debug("Starting the clean up job");
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs ;
		List<String> assetIdsList = new ArrayList<String>();
		try {
			conn = this.getDataSource().getConnection();
			String dbTypeStr = conn.getMetaData().getDatabaseProductName();
			// Matching looks for a substring in the upper-cased product name. A name without
			// ORACLE, POSTGRES or HANA is taken as SQL Server.
			if (dbType == null) {
				if (dbTypeStr.toUpperCase().contains("ORACLE")) {
					dbType = DBTYPE.ORACLE;
				}
				else if (dbTypeStr.toUpperCase().contains("POSTGRES")) {
					dbType = DBTYPE.POSTGRES;
				}
				else if (dbTypeStr.toUpperCase().contains("HANA")) {
					dbType = DBTYPE.HANA;
				}
				else {
					dbType = DBTYPE.SQLSERVER;
				}
			}
			// This must come after dbType is set, because subclasses choose their query text from
			// it.
			pStmt = conn.prepareStatement(getSqlQuery());
			logger.debug("Retrieving asset ids to delete");
			bindQuery(pStmt);
			rs = pStmt.executeQuery();
			logger.debug("Retrieved asset ids to delete");
			while (rs.next()) {
				assetIdsList.add(rs.getString(1));
			}
		}
		catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error(sw.toString());
		}
		finally {
        	try {
	          	if (conn != null) {
	        		conn.close();		        		
	        	}	
	          	if (pStmt != null) {
	          		pStmt.close();		        		
	        	}	
			} catch (SQLException e) {
				logger.error("Error occur while closing connection" + e.getMessage());
			}
		}
		return assetIdsList;
	}


	/**
	 * Binds nothing by default, which suits a query without placeholders.
	 */
	public void bindQuery(PreparedStatement pStmt) throws SQLException {
	}
}
