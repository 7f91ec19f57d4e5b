/*
 * Picks the assets whose rendition requests score lowest under a usage measure weighted toward
 * recent weeks, so the parent job can clean them up. The parent opens the connection and sets the
 * database type before it calls getSqlQuery and bindQuery, so this class can choose the query text
 * and its bound tenant ids per database dialect. Each query counts a tenant's requests per asset
 * per week, counting back from today. It weights week n by 2 to the power of minus n up to week
 * 12, sums the weights, sorts them ascending and keeps roughly the lowest tenth.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.common.Tenant;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * DB specific Usage based cleaner implementation
 *
 */
public class RenditionUsageBasedCleaner extends SQLRenditionCleanerJob {
	/**
	 * TOP(10) PERCENT over the ascending rows keeps the lowest-scoring tenth. The week number is
	 * the days from the request to tomorrow divided by 7 and rounded up, so a request made today
	 * falls in week 1. Example: an asset with 3 requests in week 1 and 2 in week 2 scores 3*0.5 +
	 * 2*0.25 = 2.0. Requests in week 13 or older add 0.
	 */
	private static final String USAGE_BASED_CLEANUP_QUERY_SQLSERVER = 
			"SELECT top(10) percent asset_id,\n"
			+ "       SUM(accessednum *  case when weeknum < 13 then Power(2.0, 0 - weeknum) else 0 end) usage_score\n"
			+ "FROM   (SELECT DISTINCT(asset_id) asset_id, \n"
			+ "          Count(asset_id) over (PARTITION BY asset_id, weeknum) accessednum, \n"
			+ "                       weeknum weeknum\n" + "  FROM "
			+ "     (SELECT original_asset_id asset_id,\n"
			+ "             ceiling(datediff(day,request_start_time,GETDATE()+1)/7.0) weeknum \n"
			+ "      FROM amd_rendition_requests WHERE tenant_id = ?)tab1) tab2 GROUP BY asset_id ORDER BY 2";

	/**
	 * Same scoring as the SQL Server query. ROWNUM is applied outside the ordered subquery so the
	 * cutoff falls after sorting. The 10% limit counts the distinct assets of the bound tenant.
	 */
	private static final String USAGE_BASED_CLEANUP_QUERY_ORACLE = "SELECT asset_id,\n" +
			"       usage_score\n" +
			"FROM   (SELECT asset_id, \n" +
			"          SUM(accessednum * case when weeknum < 13 then Power(2, 0 - weeknum) else 0 end) as usage_score \n"+
			"   FROM     " +
			"     (SELECT DISTINCT(asset_id) asset_id, \n" +
			"             Count(asset_id) over (PARTITION BY asset_id, weeknum) accessednum, \n" +
			"             weeknum weeknum \n" +
			"      FROM   " +
			"        (SELECT original_asset_id asset_id, \n" +
			"                Ceil((Trunc(SYSDATE+1- Trunc(request_start_time)) / 7)) weeknum \n" +

			"         FROM amd_rendition_requests WHERE tenant_id = ?)) "+
			"   GROUP BY asset_id \n"+
			"   ORDER BY 2) WHERE rownum <= \n" +
			"    (SELECT count(distinct(asset_id))*0.1 \n" +
			"     FROM amd_rendition_requests WHERE tenant_id = ?)";

	/**
	 * Same scoring. LIMIT takes 10% of the tenant's distinct assets.
	 */
	private static final String USAGE_BASED_CLEANUP_QUERY_POSTGRES = "SELECT asset_id,\n" +
			" usage_score \n" +
			" FROM   (SELECT asset_id, SUM(accessednum * case when weeknum < 13 then Power(2, 0 - weeknum) else 0 end) as usage_score \n" +
			" FROM  (SELECT DISTINCT(asset_id) asset_id, \n" +
			" Count(asset_id) over (PARTITION BY asset_id, weeknum) accessednum, weeknum weeknum \n" +
			" FROM  (SELECT original_asset_id asset_id, \n" +
			" Ceil(extract(day from date_trunc('day',current_timestamp + interval '1 day' - date_trunc('day',request_start_time))) / double precision '7') weeknum \n" +
			" FROM amd_rendition_requests WHERE tenant_id = ?) aw) aan  GROUP BY asset_id " +
			"         ORDER BY 2) aus " +
			" limit (SELECT count(distinct(asset_id))*0.1 " +
			" FROM amd_rendition_requests WHERE tenant_id = ?) ";


	
	public RenditionUsageBasedCleaner(Tenant tenant) {
		super(tenant);
	}
	
	public RenditionUsageBasedCleaner() {
		super();
	}
	
	@Override
	public String getSqlQuery() {
		String query;
		// The parent stores the type on its first run of getRenditionIDSToClean. Any type other
		// than Oracle or PostgreSQL, HANA included, gets the SQL Server text.
		if (DBTYPE.ORACLE.equals(getDBType())) {
			query = USAGE_BASED_CLEANUP_QUERY_ORACLE;
		} else if (DBTYPE.POSTGRES.equals(getDBType())) {
			query = USAGE_BASED_CLEANUP_QUERY_POSTGRES;
		}
		else {
			query = USAGE_BASED_CLEANUP_QUERY_SQLSERVER;
		}
		return query;
	}

	/**
	 * Each placeholder is the tenant id: one in the SQL Server query, two in the Oracle and
	 * PostgreSQL ones.
	 */
	@Override
	public void bindQuery(PreparedStatement pStmt) throws SQLException {
		pStmt.setInt(1, tenant.getId());
		// The Oracle and PostgreSQL texts repeat the tenant filter in their 10% subquery, so they
		// need this second binding. The SQL Server text has only one placeholder, so index 2 would
		// be out of range there.
		if (DBTYPE.ORACLE.equals(getDBType()) || DBTYPE.POSTGRES.equals(getDBType())) {
			pStmt.setInt(2, tenant.getId());
		}
	}

}
