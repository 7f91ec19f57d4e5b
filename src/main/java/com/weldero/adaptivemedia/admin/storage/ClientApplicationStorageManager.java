/*
 * Stores and reads client application records in the amd_client_applications table over JDBC,
 * using one DataSource taken from ClientApplicationDataSource when the singleton is built. Each
 * public method opens its own connection with auto-commit on, runs one or two prepared statements
 * and closes the connection and statement in a finally block. Save, update and delete turn an
 * SQLException into a status message and, after a write runs, call
 * DeliveryServiceSettings.reloadClientApplications so that settings read from the table pick up
 * the change. Reads map the four columns into ClientApplication objects, and the list reads accept
 * a sort column only from a fixed set of names.
 */
package com.weldero.adaptivemedia.admin.storage;

import com.weldero.adaptivemedia.admin.entity.ClientApplication;
import com.weldero.adaptivemedia.common.DeliveryServiceSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class ClientApplicationStorageManager.
 */
public class ClientApplicationStorageManager {
	Log log=LogFactory.getLog(ClientApplicationStorageManager.class);
	/**
	 * Created eagerly when the class loads, so the constructor and its DataSource lookup run once
	 * and every caller of getInstance shares this instance.
	 */
	private static ClientApplicationStorageManager storageManager = new ClientApplicationStorageManager();
	// Connection Parameters
	private DataSource dataSource = null;

	public static ClientApplicationStorageManager getInstance() {
		return storageManager;
	}

	private ClientApplicationStorageManager() {
		// The only assignment to dataSource, so the instance keeps whatever source was returned at
		// construction time.
		dataSource = ClientApplicationDataSource.getInstance().getDataSource();
	}

	private DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Used as an existence check before the insert in saveClientApplication.
	 */
	private static String COUNT_CLIENT_APPLICATION_ID=
		"select count(*) from amd_client_applications where client_id=?";
	
	private static String INSERT_CLIENT_APPLICATION = 
		"insert into amd_client_applications(client_id, tenant_id, client_name, client_desc) values(?,?,?,?)";

	private static String RETRIEVE_CLIENT_APPLICATION_ID = 
		"select client_id, tenant_id, client_name, client_desc from amd_client_applications where client_id=?";
	
	private static String RETRIEVE_ALL_CLIENT_APPLICATION = 
		"select client_id, tenant_id, client_name, client_desc from amd_client_applications";
	
	private static String RETRIEVE_CLIENT_APPLICATION_TENANT_ID = 
		"select client_id, tenant_id, client_name, client_desc from amd_client_applications where tenant_id=?";

	private static String UPDATE_CLIENT_APPLICATION_ID = 
		"update amd_client_applications set client_name=?, client_desc=? where client_id=?";

	private static String DELETE_CLIENT_APPLICATION_ID = 
		"delete from amd_client_applications where client_id=?";


	/**
	 * Returns an "already registered" message without inserting or reloading when the id exists.
	 * For example, if client_id "abc" is already stored, count is 1, so canProceed becomes false
	 * and the insert branch is skipped.
	 */
	public String saveClientApplication(ClientApplication clientApplication)  {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		String statusMessage = null;
		ResultSet rs = null;
		long count=0;
		boolean canProceed=true;
		try {
			conn = getDataSource().getConnection();
			// With auto-commit on, the count check and the insert are committed as separate
			// statements rather than one transaction.
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(COUNT_CLIENT_APPLICATION_ID);
			prepStatement.setString(1, clientApplication.getClientId());
			rs = prepStatement.executeQuery();
			if (rs != null) {
				// count(*) yields exactly one row, so this loop body runs once.
				while (rs.next()) {
					count = rs.getLong(1);
					if(count>0){
						statusMessage = "Client Application already registered with Client Id : "
								+ clientApplication.getClientId();
						log.debug("Client Application already registered with Client Id : "+clientApplication.getClientId());
						canProceed=false;
					}
				}
				rs.close();
			}
			// The count statement is closed here because prepStatement is about to be reassigned,
			// and the finally block only closes the statement it currently references.
			prepStatement.close();
			if(canProceed){
				prepStatement = conn.prepareStatement(INSERT_CLIENT_APPLICATION);
				log.debug("Saving Client Application : " + clientApplication.toString());
				prepStatement.setString(1, clientApplication.getClientId());
				prepStatement.setInt(2, clientApplication.getTenantId());
				prepStatement.setString(3, clientApplication.getClientName());
				prepStatement.setString(4, clientApplication.getClientDesc());
				int isExecuted = prepStatement.executeUpdate();
				prepStatement.close();
				// executeUpdate returns the number of rows inserted, and only exactly 1 is
				// reported as success.
				if (isExecuted == 1)
					statusMessage = "Successfully registered Client Application : "
						+ clientApplication.getClientId();
				else
					statusMessage = "Failed to register Client Application : " + clientApplication.getClientId();
				// The reload runs after either message branch, but it is skipped when an
				// SQLException jumps to the catch.
				DeliveryServiceSettings.reloadClientApplications();
			}
		} catch (SQLException e) {
			// The full stack trace is rendered into a string so that it goes to the
			// commons-logging log instead of standard error.
			statusMessage = "Error occured while registering Client Application : " + clientApplication.getClientId();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		} finally {
			// Runs on success and on failure, so the connection is released even when a statement
			// throws.
			try {
				if (conn != null)
					conn.close();
				if(prepStatement != null)
					prepStatement.close();				
			} catch (SQLException e) {
				log.error("Error occur while closing the connections "+e.getMessage());
			}
		}
		return statusMessage;
	}

	/**
	 * Changes only client_name and client_desc for the given client_id, so tenant_id cannot be
	 * changed through this method. An unknown id updates 0 rows and produces the "Failed to
	 * update" message, and the reload still runs.
	 */
	public String updateClientApplication(ClientApplication clientApplication)  {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		String statusMessage = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(UPDATE_CLIENT_APPLICATION_ID);
			log.debug("Updating Client Application : " + clientApplication.toString());
			prepStatement.setString(1, clientApplication.getClientName());
			prepStatement.setString(2, clientApplication.getClientDesc());
			prepStatement.setString(3, clientApplication.getClientId());
			int isExecuted = prepStatement.executeUpdate();
			prepStatement.close();
			if (isExecuted == 1)
				statusMessage = "Successfully updated Client Application : " + clientApplication.getClientId();
			else
				statusMessage = "Failed to update Client Application : " + clientApplication.getClientId();
			DeliveryServiceSettings.reloadClientApplications();
		} catch (SQLException e) {
			statusMessage = "Error Occured while updating Client Application : " + clientApplication.getClientId();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		} finally {
			try {
				if (conn != null)
					conn.close();
				if(prepStatement != null)
					prepStatement.close();				
			} catch (SQLException e) {
				log.error("Error occur while closing the connections "+e.getMessage());
			}
		}
		return statusMessage;
	}

	/**
	 * Deleting an unknown id removes 0 rows, which gives the failure message, and the reload still
	 * runs in that case.
	 */
	public String deleteClientApplication(String clientId)  {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		String statusMessage = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(DELETE_CLIENT_APPLICATION_ID);
			log.debug("Deleting Client Application : " + clientId);
			prepStatement.setString(1, clientId);
			int isExecuted = prepStatement.executeUpdate();
			prepStatement.close();
			if (isExecuted == 1)
				statusMessage = "Successfully de-registered Client Application : " + clientId;
			else
				statusMessage = "Failed to de-register Client Application : " + clientId;
			DeliveryServiceSettings.reloadClientApplications();
		} catch (SQLException e) {
			statusMessage = "Error while de-registering Client Application : " + clientId;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		} finally {
			try {
				if (conn != null)
					conn.close();
				if(prepStatement != null)
					prepStatement.close();				
			} catch (SQLException e) {
				// Unlike most other methods here, a close error is printed to standard error
				// instead of being logged.
				e.printStackTrace();
			}
		}
		return statusMessage;
	}
	
	
	/**
	 * sortBy is checked case-insensitively against the allowed columns but is appended in the form
	 * the caller gave. For example, "client_name" passes and stays lowercase, while "tenant_id" or
	 * null falls back to CLIENT_ID.
	 */
	public List<ClientApplication> retrieveAllClientApplications(String sortBy)  {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		List<ClientApplication> clientApplicationList = null;
		String query = null;
		ResultSet rs = null;
		// tenant_id is not among the allowed sort columns.
		List<String> clientAppsList = Arrays.asList("CLIENT_ID", "CLIENT_NAME","CLIENT_DESC");
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			query = RETRIEVE_ALL_CLIENT_APPLICATION;
			// only known column names may be appended to the query
			if(sortBy==null || !clientAppsList.contains(sortBy.toUpperCase())) sortBy="CLIENT_ID";
			// A column name cannot be bound as a statement parameter, so it is concatenated, and
			// only after the whitelist check above.
			query = query + " ORDER BY " + sortBy;
			prepStatement = conn.prepareStatement(query);
			rs = prepStatement.executeQuery();
			// JDBC executeQuery never returns null, so no matching rows yields an empty list. A
			// null result comes only from the catch block.
			if (rs != null) {
				clientApplicationList = new ArrayList<ClientApplication>();
				while (rs.next()) {
					ClientApplication clientApplication = new ClientApplication();
					clientApplication.setClientId(rs.getString(1));
					clientApplication.setTenantId(rs.getInt(2));
					clientApplication.setClientName(rs.getString(3));
					clientApplication.setClientDesc(rs.getString(4));
					clientApplicationList.add(clientApplication);
				}
			}
			prepStatement.close();
		} catch (SQLException e) {
			// Null lets the caller tell a database error apart from an empty table.
			clientApplicationList = null;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			System.out.println(" Exception : "+e);
		} finally {
			try {
				if (conn != null)
					conn.close();
				if(prepStatement != null)
					prepStatement.close();				
			} catch (SQLException e) {
				log.error("Error occur while closing the connections "+e.getMessage());
			}
		}
		return clientApplicationList;
	}

	/**
	 * Returns null both when no row matches and when an SQLException occurs. If several rows
	 * matched, each pass overwrites the object, so the last row is returned.
	 */
	public ClientApplication retrieveClientApplication(String clientApplicationId)  {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		ClientApplication clientApplication = null;
		ResultSet rs = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(RETRIEVE_CLIENT_APPLICATION_ID);
			prepStatement.setString(1, clientApplicationId);
			rs = prepStatement.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					clientApplication = new ClientApplication();
					clientApplication.setClientId(rs.getString(1));
					clientApplication.setTenantId(rs.getInt(2));
					clientApplication.setClientName(rs.getString(3));
					clientApplication.setClientDesc(rs.getString(4));
				}
			}
			prepStatement.close();
		} catch (SQLException e) {
			clientApplication = null;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		} finally {
			try {
				if (conn != null)
					conn.close();
				if(prepStatement != null)
					prepStatement.close();				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return clientApplication;
	}

	/**
	 * Same sort whitelist and row mapping as the single-argument list method, but rows are
	 * filtered by tenant_id. An SQLException is logged and rethrown instead of turning into a null
	 * result.
	 */
	public List<ClientApplication> retrieveAllClientApplications(Integer tenantId, String sortBy) throws SQLException {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		List<ClientApplication> clientApplicationList = null;
		StringBuilder query = new StringBuilder(128);
		List<String> clientAppsList = Arrays.asList("CLIENT_ID", "CLIENT_NAME","CLIENT_DESC");
		ResultSet rs = null;

		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			query.append(RETRIEVE_CLIENT_APPLICATION_TENANT_ID);
			if (sortBy == null || !clientAppsList.contains(sortBy.toUpperCase())) {
				sortBy = "CLIENT_ID";
			}
			query.append(" ORDER BY ");
			query.append(sortBy);
			prepStatement = conn.prepareStatement(query.toString());
			// setInt unboxes tenantId, so a null Integer throws NullPointerException here, before
			// the query runs.
			prepStatement.setInt(1, tenantId);
			rs = prepStatement.executeQuery();
			if (rs != null) {
				clientApplicationList = new ArrayList<ClientApplication>();
				while (rs.next()) {
					ClientApplication clientApplication = new ClientApplication();
					clientApplication.setClientId(rs.getString(1));
					clientApplication.setTenantId(rs.getInt(2));
					clientApplication.setClientName(rs.getString(3));
					clientApplication.setClientDesc(rs.getString(4));
					clientApplicationList.add(clientApplication);
				}
			}
			prepStatement.close();
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			System.out.println(" Exception : " + e);
			// The finally block still runs after the rethrow, so the connection and statement are
			// closed before the exception reaches the caller.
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
				log.error(e.getMessage());
			}
		}

		return clientApplicationList;
	}
}
