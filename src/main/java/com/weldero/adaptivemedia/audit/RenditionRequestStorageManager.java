/*
 * Writes a list of rendition request records to the database in one transaction and keeps repeated
 * values in lookup tables. For each record it finds or inserts the user agent row, then the
 * rendition parameter row keyed by hash, then inserts the request row, then finds or inserts each
 * header row and links it to the request through the mapping table. When SequenceUtil.DB_TYPE is
 * HANA, ids come from named sequences and are bound explicitly; on other databases they are read
 * back as generated keys, so each insert has two SQL variants. The whole list commits once at the
 * end, and any exception rolls it all back and is rethrown as DeliveryServiceException.
 */
package com.weldero.adaptivemedia.audit;

import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.common.util.SequenceUtil;
import com.weldero.adaptivemedia.common.util.SequenceUtil.DatabaseType;
import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eager singleton that keeps all working state in locals of the one public method, and callers
 * pass the DataSource in with each call.
 */
public class RenditionRequestStorageManager {

	Log logger = LogFactory.getLog(RenditionRequestStorageManager.class);
	private static RenditionRequestStorageManager storageManager = new RenditionRequestStorageManager();
	public static RenditionRequestStorageManager getInstance(){
		return storageManager;
	}
	private RenditionRequestStorageManager(){

	}
	/**
	 * The database fills rendition_request_id, which is read back as a generated key; there are 13
	 * placeholders, from original_asset_id at index 1 to tenant_id at 13.
	 */
	private static String INSERT_RENDITION_REQUEST_SQL = 
		"insert into amd_rendition_requests(original_asset_id,asset_id,asset_version,request_start_time, request_end_time, user_agent_id,rendition_parameter_id, remote_ip, remote_host, remote_user, action, client_id, tenant_id)"+
		"values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Same columns with rendition_request_id first, taken from a sequence, so every later bind
	 * index is one higher than in the statement above; tenant_id is 14 here instead of 13.
	 */
	private static String INSERT_RENDITION_REQUEST_SQL_HANA = 
		"insert into amd_rendition_requests(rendition_request_id,original_asset_id,asset_id,asset_version,request_start_time, request_end_time, user_agent_id,rendition_parameter_id, remote_ip, remote_host, remote_user, action, client_id, tenant_id)"+
		"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String GET_USER_AGENT_ID = "select user_agent_id from amd_user_agents where user_agent=?";
	private static String INSERT_USER_AGENT_ID = 
		"insert into amd_user_agents(user_agent) values(?)";
	
	private static String INSERT_USER_AGENT_ID_HANA = 
		"insert into amd_user_agents(user_agent_id,user_agent) values(?,?)";
	private static String INSERT_RENDITION_PARAMS = 
		"insert into amd_rendition_params(rendition_parameter_hash,rendition_parameter) values(?,?)";
	private static String INSERT_RENDITION_PARAMS_HANA = 
		"insert into amd_rendition_params(rendition_parameter_id,rendition_parameter_hash,rendition_parameter) values(?,?,?)";
	private static String SELECT_RENDITION_PARAMS = 
		"select RENDITION_PARAMETER_ID from amd_rendition_params where rendition_parameter_hash = ?";
	/**
	 * Holds only the first name/value pair; the method appends one OR clause for each further
	 * header before it prepares the statement.
	 */
	private static String SELECT_RENDITION_HEADERS =
		"select request_header_id,header_name, header_value from amd_rendition_request_headers where (header_name= ? and header_value = ?)";
	private static String INSERT_RENDITION_HEADERS = 
		"insert into amd_rendition_request_headers(header_name, header_value) values(?,?)";
	private static String INSERT_RENDITION_HEADERS_HANA = 
		"insert into amd_rendition_request_headers(request_header_id,header_name, header_value) values(?,?,?)";
	
	/**
	 * Link rows between a request and its header rows; neither id is generated here, so one
	 * statement serves every database type.
	 */
	private static String INSERT_RENDITION_REQUEST_HEADERS = 
		"insert into amd_request_header_mapping(rendition_request_id, rendition_header_id) values(?,?)";

	/**
	 * Works through the records in list order on one connection. An empty list commits nothing. A
	 * null list throws inside the try, so it is rolled back and rethrown as
	 * DeliveryServiceException.
	 */
	public void createRenditionRequestDetails(
			List<RenditionRequestDetails> requestDetailsList,
			DataSource dataSource) throws DeliveryServiceException {

		Connection conn = null;
		PreparedStatement statement = null;
		try{
			conn = dataSource.getConnection();
			// With auto-commit off, the lookup rows and request rows for every record commit
			// together at the end, or none of them do.
			conn.setAutoCommit(false);			

			long user_agent_id = 0;
			long rendParamId = 0;
			ResultSet rs;
			
			for (RenditionRequestDetails requestDetails:requestDetailsList){
				logger.debug("Storing request details for : " + requestDetails.toString());
				// One statement variable is reused for every step, and each new prepare is
				// preceded by closing the previous statement.
				statement = conn.prepareStatement(GET_USER_AGENT_ID);
				statement.setString(1, requestDetails.getUserAgent());
				rs = statement.executeQuery();
				// Reset for each record, so a record without a user agent or query params never
				// inherits the previous record's ids.
				user_agent_id = 0;
				rendParamId = 0;
				if (rs.next()){
					user_agent_id = rs.getInt(1);
				}else{
					// A null user agent matches no row, because SQL = never matches NULL, and it
					// is not inserted, so user_agent_id stays 0 and the request row gets NULL for
					// it.
					if(requestDetails.getUserAgent()!= null){
						logger.debug("Inserting User agent");
						// On HANA the id is drawn from the sequence before the insert and kept
						// directly; on other databases it is read from the generated keys after
						// the insert.
						if (SequenceUtil.DB_TYPE == DatabaseType.HANA) {
							statement.close();
							long sequenceValue = SequenceUtil.getNextValueInSequence("AMD_USER_AGENT_ID_SEQ", conn);
							user_agent_id = sequenceValue;
							statement = conn.prepareStatement(INSERT_USER_AGENT_ID_HANA);
							statement.setInt(1, (int)sequenceValue);
			                statement.setString(2, requestDetails.getUserAgent());
			                statement.executeUpdate();
						}else{
							statement.close();
							statement = conn.prepareStatement(INSERT_USER_AGENT_ID,new String[] {"user_agent_id"});
			                statement.setString(1, requestDetails.getUserAgent());
			                statement.executeUpdate();
			                rs = statement.getGeneratedKeys();
			                if (rs.next()){
			                	user_agent_id = rs.getInt(1);
			                }
						}	
					}				
				}
				
				
				// Parameters are resolved only when there is at least one query param and a hash;
				// otherwise rendParamId stays 0 and the request row is bound with 0, not NULL.
				if (requestDetails.getQueryParams() != null && requestDetails.getQueryParams().size() > 0){
					if(requestDetails.getHash() != null){
						statement.close();
						statement = conn.prepareStatement(SELECT_RENDITION_PARAMS);
						if(requestDetails.getHash() != null){
							statement.setString(1, requestDetails.getHash());
						}else{
							statement.setNull(1, Types.NULL);
						}
						rs = statement.executeQuery();
						// When no row has this hash, the parameter text is stored once, and later
						// records with the same hash reuse its id through this select.
						if(!rs.next()){
							logger.debug("Inserting rendition params");
							StringBuilder sb = new StringBuilder();
							for(Map.Entry<String, String> param: requestDetails.getQueryParams().entrySet()){
								sb.append(param.getKey()).append("="+param.getValue()+",");
							}
							// Removes the trailing comma, so the params w=100 and h=50 become
							// "w=100,h=50", in the order the map iterates.
							sb.deleteCharAt(sb.length()-1);
							if(SequenceUtil.DB_TYPE == DatabaseType.HANA){
								statement.close();
								long sequenceValue = SequenceUtil.getNextValueInSequence("AMD_RENDITION_PARAMETER_ID_SEQ", conn);
								rendParamId = sequenceValue;
								statement = conn.prepareStatement(INSERT_RENDITION_PARAMS_HANA);
								statement.setInt(1, (int)sequenceValue);
				                statement.setString(2, requestDetails.getHash());
				                statement.setString(3, sb.toString());
				                statement.executeUpdate();
							}else{
								statement.close();
								statement = conn.prepareStatement(INSERT_RENDITION_PARAMS,new String[] {"rendition_parameter_id"});
				                statement.setString(1, requestDetails.getHash());
				                statement.setString(2, sb.toString());		                
				                statement.executeUpdate();
				                rs = statement.getGeneratedKeys();
				                if (rs.next()){
				                	rendParamId = rs.getLong(1);
				                }
							}
						}else{
							// The hash is already stored, so its existing id is reused and nothing
							// is inserted.
							rendParamId = rs.getLong(1);
						}
					}
				}
				long rendReqId = 0;
				if(SequenceUtil.DB_TYPE == DatabaseType.HANA){
					statement.close();
					long sequenceValue = SequenceUtil.getNextValueInSequence("AMD_RENDITION_REQUEST_ID_SEQ", conn);
					rendReqId = sequenceValue;
					statement = conn.prepareStatement(INSERT_RENDITION_REQUEST_SQL_HANA);
					statement.setInt(1, (int)sequenceValue);
	                statement.setString(2, requestDetails.getOriginalAssetId());
	                if (requestDetails.getAssetId() != null){
	                	statement.setString(3, requestDetails.getAssetId());
	                }else{
	                	statement.setNull(3, Types.NULL);
	                }
	                if (requestDetails.getVersion() != null){
	                	statement.setInt(4, requestDetails.getVersion());
	                }else{
	                	statement.setNull(4, Types.NULL);
	                }
	                // The start time defaults to the current time when none is given.
	                Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
	                if (requestDetails.getReqStartTime() != null){
	                	timeStamp = new Timestamp(requestDetails.getReqStartTime().getTimeInMillis());
	                }
	                statement.setTimestamp(5, timeStamp);
	                // handle Request end time
	                if (requestDetails.getReqEndTime() != null){
	                	// The end time reuses the timeStamp variable, so without an end time it
	                	// equals the start time: start 10:00 and no end gives 10:00 for both, and
	                	// neither given gives now for both.
	                	timeStamp = new Timestamp(requestDetails.getReqEndTime().getTimeInMillis());
	                }
	                statement.setTimestamp(6, timeStamp);                
	                // Zero means no user agent row was found or created, and it is stored as NULL.
	                if (user_agent_id != 0){
	                	statement.setLong(7, user_agent_id);
	                }else{
	                	statement.setNull(7, Types.NULL);
	                }
	                statement.setLong(8, rendParamId);
	                statement.setString(9, requestDetails.getRemoteIp());
	                statement.setString(10, requestDetails.getRemoteHost());
	                statement.setString(11, requestDetails.getRemoteUser());
	                statement.setString(12, requestDetails.getAction());
	                if (requestDetails.getClientId() != null){
	                	statement.setString(13, requestDetails.getClientId());
	                }else{
	                	statement.setNull(13, Types.NULL);
	                }
	                
	                if (requestDetails.getTenantId() != null){
	                	statement.setInt(14, requestDetails.getTenantId());
	                }else{
	                	statement.setNull(14, Types.NULL);
	                }
	                // On HANA rendReqId already holds the sequence value, so no generated key is
	                // read for the header links below.
	                statement.executeUpdate();
	                logger.info("Stored rendition details for asset : "+ requestDetails.getOriginalAssetId());
	           
				}else{
					statement.close();
					// The key column name makes the driver return the new rendition_request_id
					// through getGeneratedKeys.
					statement = conn.prepareStatement(INSERT_RENDITION_REQUEST_SQL,new String[] {"rendition_request_id"});
					statement.setString(1, requestDetails.getOriginalAssetId());
					if (requestDetails.getAssetId() != null){
	                	statement.setString(2, requestDetails.getAssetId());
	                }else{
	                	statement.setNull(2, Types.NULL);
	                }
					if (requestDetails.getVersion() != null){
	                	statement.setInt(3, requestDetails.getVersion());
	                }else{
	                	statement.setNull(3, Types.NULL);
	                }
					// handle Request start time 
	                Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
	                if (requestDetails.getReqStartTime() != null){
	                	timeStamp = new Timestamp(requestDetails.getReqStartTime().getTimeInMillis());
	                }
	                statement.setTimestamp(4, timeStamp);
	                // handle Request end time
	                if (requestDetails.getReqEndTime() != null){
	                	timeStamp = new Timestamp(requestDetails.getReqEndTime().getTimeInMillis());
	                }
	                statement.setTimestamp(5, timeStamp);
	                if (user_agent_id != 0){
	                	statement.setLong(6, user_agent_id);
	                }else{
	                	statement.setNull(6, Types.NULL);
	                }
	                statement.setLong(7, rendParamId);
					statement.setString(8, requestDetails.getRemoteIp());
	                statement.setString(9, requestDetails.getRemoteHost());
	                statement.setString(10, requestDetails.getRemoteUser());
	                statement.setString(11, requestDetails.getAction());
	                if (requestDetails.getClientId() != null){
	                	statement.setString(12, requestDetails.getClientId());
	                }else{
	                	statement.setNull(12, Types.NULL);
	                }
	                if (requestDetails.getTenantId() != null){
	                	statement.setInt(13, requestDetails.getTenantId());
	                }else{
	                	statement.setNull(13, Types.NULL);
	                }
	                statement.executeUpdate();
	                logger.info("Stored rendition details for asset : "+ requestDetails.getOriginalAssetId());
	                // If the driver returns no key, rendReqId stays 0 and the header links below
	                // are written with 0.
	                rs = statement.getGeneratedKeys();
	                if (rs.next()){
	                	rendReqId = rs.getLong(1);
	                }
				}

				Map<String,String> requestHeaders = requestDetails.getHeaders();
				// The header steps run only for a non-empty map; without headers no mapping rows
				// are written.
				if (requestHeaders != null && requestHeaders.size() > 0){
					// One OR clause is added for each header after the first, so three headers
					// give three bracketed pairs and six placeholders.
					StringBuffer selectRenditionHeader = new StringBuffer(SELECT_RENDITION_HEADERS);
					for (int i=1; i < requestDetails.getHeaders().size(); i++){
						selectRenditionHeader.append(" or (header_name= ? and header_value = ?)");
					}
					statement.close();
					statement = conn.prepareStatement(selectRenditionHeader.toString());
					int bindParamIndex = 1;
					for (Map.Entry<String, String> entry : requestDetails.getHeaders().entrySet()) {
						// The parameters are bound in pairs, name then value. Header n fills
						// positions 2n-1 and 2n, so header 2 uses 3 and 4. The value is cut as
						// it is stored below.
						statement.setString((2*bindParamIndex-1), entry.getKey());
						statement.setString((2*bindParamIndex), StringUtils.abbreviate(entry.getValue(), 999));
						bindParamIndex++;
					}
					rs = statement.executeQuery();
					// Collects the ids to link; as a set, an id found or returned twice still
					// gives only one mapping row.
					Set<Long> headerIds = new HashSet<Long>();
					while(rs.next()){
						long headerId = rs.getLong(1);
						String headerName = rs.getString(2);
						String headerValue = rs.getString(3);
						// Stored values are cut to 999 characters, so the comparison cuts the
						// request value the same way; abbreviate turns a longer value into its
						// first 996 characters plus "...".
						if (requestHeaders.containsKey(headerName) && StringUtils.abbreviate(requestHeaders.get(headerName), 999).equals(headerValue)){
							headerIds.add(headerId);
							// Matched names are removed from the map returned by getHeaders, so
							// what is left are the headers that still need rows, and a second row
							// with the same name is skipped.
							requestHeaders.remove(headerName);
						}
					}
					
					
					// Each header left over gets its own row and id.
					for(Map.Entry<String, String> newHeaders:requestHeaders.entrySet()){
						long sequenceValue;
						if(SequenceUtil.DB_TYPE == DatabaseType.HANA){
							statement.close();
							sequenceValue = SequenceUtil.getNextValueInSequence("AMD_REQUEST_HEADER_ID_SEQ",conn);
							logger.debug("Inserting header details");
							statement = conn.prepareStatement(INSERT_RENDITION_HEADERS_HANA);
							statement.setInt(1, (int)sequenceValue);
							logger.debug("Header Key: "+newHeaders.getKey()+" Header Value: "+newHeaders.getValue());
							statement.setString(2, newHeaders.getKey());
							// Null or empty values are bound as they are, and the others are cut
							// to the same 999 characters used in the lookup.
							if(StringUtils.isEmpty(newHeaders.getValue())){
								statement.setString(3, newHeaders.getValue());
							}else{
								statement.setString(3, StringUtils.abbreviate(newHeaders.getValue(),999));
							}
							statement.executeUpdate();
			                // On HANA the sequence value is itself the new header id.
			                headerIds.add(sequenceValue);
						}else{
							statement.close();
							logger.debug("Inserting header details");
							statement = conn.prepareStatement(INSERT_RENDITION_HEADERS,new String[] {"request_header_id"});
							logger.debug("Header Key: "+newHeaders.getKey()+" Header Value: "+newHeaders.getValue());
							statement.setString(1, newHeaders.getKey());
							if(StringUtils.isEmpty(newHeaders.getValue())){
								statement.setString(2, newHeaders.getValue());
							}else{
								statement.setString(2, StringUtils.abbreviate(newHeaders.getValue(),999));
							}
			                statement.executeUpdate();
			                rs = statement.getGeneratedKeys();
			                // Every key the driver returns for this insert is added to the set.
			                while(rs.next()){
			                	headerIds.add(rs.getLong(1));
			                }	
						}
					}
					statement.close();
					statement = conn.prepareStatement(INSERT_RENDITION_REQUEST_HEADERS);
					// Adds one batched insert for each header id, all linked to this record's
					// request id.
					for (Long headerId:headerIds){
						statement.setLong(1,rendReqId);
						statement.setLong(2,headerId);
						statement.addBatch();
					}
					// The batch runs in the same transaction, so the links commit or roll back
					// with the rows they point to.
					statement.executeBatch();
				}
				// Closes the last statement of this record before the next record prepares its
				// own.
				statement.close();			
			}
			// Single commit for the whole list, reached only when every record was stored without
			// an exception.
			conn.commit();
		} catch (SQLException e) {
			try {
				if(conn != null){
					// Undoes every row written for the list so far, including lookup rows from
					// earlier records.
					conn.rollback();
				}
			} catch (SQLException e1) {
				logger.error("Error rolling back transation");
				logger.error(e1.getMessage());
			}
			// The full stack trace is rendered to a string so that its text can be searched below.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// A SQLException whose stack trace mentions the request id trigger or the header
			// unique index is not logged here. Every SQLException is thrown after the rollback,
			// so the caller stores the batch again.
			if (sw.toString().toLowerCase().contains("trigger_fct_amd_rendition_request_id_trg()") 
					|| sw.toString().toLowerCase().contains("amd_rend_req_header_uidx")){
				/*
				 * Errors from the rendition request id trigger or the
				 * request header unique index are not logged
				 */
			}else{
				logger.error(sw.toString());
			}
			// The original SQLException stays attached as the cause.
			throw new DeliveryServiceException("SQLException while storing rendition request details to the database.", e);
		} catch (Exception e) {
			try {
				if(conn != null){
					conn.rollback();
				}
			} catch (SQLException e1) {
				logger.error("Error rolling back transation");
				logger.error(e1.getMessage());
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error(sw.toString());
			throw new DeliveryServiceException("Exception while storing rendition request details to the database.", e);
		}finally{
			try {
				if(conn != null){
					// The connection is closed on success and on failure, and an error while
					// closing is only logged so it does not hide the original exception.
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("An error occured while closing database connection "+e.getMessage());
			}
		}
	}
}
