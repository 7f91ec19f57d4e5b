/*
 * Selects, for one tenant, the original asset IDs whose latest rendition request started more than
 * a configured number of days ago. getSqlQuery picks the SQL dialect from the database type, and
 * bindQuery fills the tenant ID and the day count into the two placeholders.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.common.Tenant;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RenditionLastAccessedCleaner extends SQLRenditionCleanerJob {

	/**
	 * Queries selecting the assets whose renditions were not requested within the given number of days
	 */
	private static final String LAST_ACCESSED_CLEANUP_QUERY_ORACLE ="select distinct original_asset_id "
																 +"from ( " + " select original_asset_id, "+ " max(request_start_time) req_time "
			 													+" from amd_rendition_requests where tenant_id = ? group by original_asset_id) "
			 													+"where req_time < sysdate-?";

	private static final String LAST_ACCESSED_CLEANUP_QUERY_SQLSERVER ="select distinct original_asset_id from ( "
																	+"select original_asset_id, "
																	+" max(request_start_time) req_time "
																	+"from amd_rendition_requests where tenant_id = ? group by original_asset_id ) as t1 "
																	+"where t1.req_time < getdate()-?";

	private static final String LAST_ACCESSED_CLEANUP_QUERY_POSTGRESSQL ="select original_asset_id "
																	+"from (  select original_asset_id, max(request_start_time) as req_time "
																	+"from amd_rendition_requests where tenant_id = ? group by original_asset_id order by 1 asc) as amd "
																	+"where req_time < current_date-?";
	
	private static final String LAST_ACCESSED_CLEANUP_QUERY_HANA ="select original_asset_id from ( "
									+" select original_asset_id, max(request_start_time) as req_time from amd_rendition_requests where tenant_id = ? group by original_asset_id order by 1 asc) as amd "
									+"where req_time < ADD_DAYS(Current_Timestamp,-?)";									


	public RenditionLastAccessedCleaner(Tenant tenant)
	{
		super(tenant);
	}

	/**
	 * bindQuery reads this.tenant, so an instance built this way needs its tenant present before
	 * the query is bound.
	 */
	public RenditionLastAccessedCleaner()
	{
	}

	/**
	 * 
	 * @see com.weldero.adaptivemedia.utils.SQLRenditionCleanerJob#getSqlQuery()
	 */
	@Override
	public String getSqlQuery()
	{		
		// Oracle, PostgreSQL and HANA each have their own query text. Any other type, including
		// null, gets the SQL Server form.
		return  (DBTYPE.ORACLE.equals(getDBType())) ? LAST_ACCESSED_CLEANUP_QUERY_ORACLE : (DBTYPE.POSTGRES.equals(getDBType()) )? LAST_ACCESSED_CLEANUP_QUERY_POSTGRESSQL: (DBTYPE.HANA.equals(getDBType()) ? LAST_ACCESSED_CLEANUP_QUERY_HANA :  LAST_ACCESSED_CLEANUP_QUERY_SQLSERVER);
	}

	/**
	 * Binds the tenant id and the number of days to the query.
	 */
	@Override
	public void bindQuery(PreparedStatement pStmt)
			throws NumberFormatException, SQLException
	{
		//1. Bind tenant id
		pStmt.setInt(1, this.tenant.getId());
		/**
		 * 2. Bind last access time. If not defined in admin settings defaults to 90
		 */
		String noOfDays = this.tenant.getSetting("DELETE_RENDITIONS_CRITERIA");
		// This value is always replaced below: parseInt throws NumberFormatException for null or
		// blank text, and the catch then supplies 90. Examples: 30 binds 30, while a blank
		// setting, abc, or 30 with surrounding spaces binds 90.
		Integer intNoOfdays = (noOfDays == null || "".equals(noOfDays.trim()) ? 90:null);
		try
		{
			intNoOfdays  = Integer.parseInt(noOfDays);
		} catch (NumberFormatException e)
		{
			intNoOfdays = 90;
		}
		pStmt.setInt(2, intNoOfdays);		
	}
}
