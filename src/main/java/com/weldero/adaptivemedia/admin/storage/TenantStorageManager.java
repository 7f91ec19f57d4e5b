/*
 * Reads tenants and their related configuration from the application database and writes tenant
 * core fields back, through one eagerly built shared instance. Each tenant read fills the core
 * columns, then calls the settings, metadata filter, image profile and profile collection lookups,
 * each of which runs its own query on its own connection. Profiles and collections come through
 * ProfilesStorageManager rather than direct SQL. Errors are logged with full stack traces; most
 * public methods then return null or 0 instead of throwing, while the settings and filter lookups
 * rethrow SQLException to their callers.
 */
package com.weldero.adaptivemedia.admin.storage;

import com.artesia.common.encryption.common.EncryptionException;
import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.tranformation.ImageProfile;
import com.weldero.adaptivemedia.tranformation.ProfileCollection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tenant storage manager
 * 
 */
public class TenantStorageManager extends BaseTenantStorageManager 
{
	Log log = LogFactory.getLog(TenantStorageManager.class);
	/**
	 * Created when the class loads, so the data source is fetched once and shared by every caller
	 * of getInstance.
	 */
	private static TenantStorageManager storageManager = new TenantStorageManager();	
	
	/**
	 * Matches only user rows with no tenant assigned.
	 */
	private static final String RETRIEVE_USERS_NOT_TENANT = "select * from amd_users where tenant_id is null";
	private static final String RETRIEVE_USER_MAPPED_TENANT_ID = "select TENANT_ID from AMD_USERS where USER_NAME = (?)";
	
	public static TenantStorageManager getInstance() {
		return storageManager;
	}
	
	private TenantStorageManager() {
		this.dataSource = ClientApplicationDataSource.getInstance().getDataSource();
	}
	
	/**
	 * Retrieve all tenants from database
	 * 
	 * @param sortBy
	 *            - Name of the column to sort on
	 * @return List of all tenants
	 * 
	 */
	public List<Tenant> retrieveAllTenants(String sortBy) {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		// Stays null when sortBy is rejected or a SQL error occurs, so callers must handle null as
		// well as an empty list.
		List<Tenant> tenantList = null;
		Tenant tenant;
		int tenantId;
		String query = null;
		List<String> tenantHeaderList = Arrays.asList("TENANT_ID", "TENANT_NAME", "TENANT_DESC", "TENANT_HOST",
				"REPOSITORY_ROOT");
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			query = RETRIEVE_ALL_TENANT;
			if (sortBy == null) {
				sortBy = "TENANT_ID";
			}
			// The column is checked in upper case but appended as given; "tenant_name" passes and
			// yields " ORDER BY tenant_name", while "foo" skips the query and returns null.
			if (tenantHeaderList.contains(sortBy.toUpperCase())) {
				query += " ORDER BY " + sortBy;
				prepStatement = conn.prepareStatement(query);
				ResultSet rs = prepStatement.executeQuery();
				if (rs != null) {
					tenantList = new ArrayList<Tenant>();
					while (rs.next()) {
						tenant = new Tenant();
						tenantId = rs.getInt(1);
						tenant.setId(tenantId);
						tenant.setName(rs.getString(2));
						tenant.setDesc(rs.getString(3));
						// Host is lower-cased here but stored as read in retrieveTenant.
						tenant.setHost(rs.getString(4).toLowerCase());
						tenant.setRepositoryRoot(rs.getString(5));
						// Each row triggers four more lookups, so one call issues four extra
						// queries per tenant on top of the list query.
						tenant.setSettings(retrieveTenantSettings(tenant.getId()));
						tenant.setMetadatafilters(retrieveMetadataFilters(tenant.getId()));
						tenant.setImageProfiles(retrieveImageProfiles(tenant.getId()));
						tenant.setProfileCollections(retrieveProfileCollections(tenant.getId()));
						tenantList.add(tenant);
					}
				}
				prepStatement.close();
			}
		} catch (SQLException e) {
			// Any partial list built before the failure is discarded.
			tenantList = null;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			System.out.println(" Exception : " + e);
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (prepStatement != null)
					prepStatement.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}

		return tenantList;
	}
	
	/**
	 * Retrieve a tenant using tenant id
	 * 
	 * @param tenantId
	 * @return tenant objects
	 * 
	 */
	public Tenant retrieveTenant(Integer tenantId) {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		Tenant tenant = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(RETRIEVE_TENANT_ID);
			prepStatement.setInt(1, tenantId);
			ResultSet rs = prepStatement.executeQuery();
			if (rs != null) {
				// If several rows match, the last one wins; with no row the method returns null.
				while (rs.next()) {
					tenant = new Tenant();
					tenant.setId(rs.getInt(1));
					tenant.setName(rs.getString(2));
					tenant.setDesc(rs.getString(3));
					tenant.setHost(rs.getString(4));
					tenant.setRepositoryRoot(rs.getString(5));
					// Uses the argument id, which equals the row id because the query filters on
					// it.
					tenant.setSettings(retrieveTenantSettings(tenantId));
					tenant.setMetadatafilters(retrieveMetadataFilters(tenant.getId()));
					tenant.setImageProfiles(retrieveImageProfiles(tenant.getId()));
					tenant.setProfileCollections(retrieveProfileCollections(tenant.getId()));
				}
			}
			prepStatement.close();
		} catch (SQLException e) {
			tenant = null;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (prepStatement != null)
					prepStatement.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
		return tenant;
	}

	/**
	 * Return settings Map for given tenantId.
	 * 
	 * @param tenantId
	 *            - tenantId
	 * @return settings Map
	 * @throws SQLException
	 * 
	 */
	public Map<String, Setting> retrieveTenantSettings(Integer tenantId) throws SQLException {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		String value = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(RETRIEVE_TENANT_SETTING);
			prepStatement.setInt(1, tenantId);
			ResultSet rs = prepStatement.executeQuery();
			Map<String, Setting> settingList = null;
			if (rs != null) {
				settingList = new HashMap<String, Setting>();
				while (rs.next()) {
					Setting setting = new Setting();
					setting.setKey(rs.getString(1));
					setting.setDescription(rs.getString(2));
					value = rs.getString(3);
					// Only the password setting is decrypted, and only when non-empty; other
					// values are returned as stored.
					if (setting.getKey().equalsIgnoreCase("OTMM_USER_PASSWORD") && value != null && !value.isEmpty())
					{
						value = EncryptDecrypt.decryptString(value);
					}
					setting.setValue(value);
					setting.setIsCustom(rs.getString(4));
					settingList.put(setting.getKey(), setting);
				}
			}
			return settingList;
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			throw e;
		} catch (EncryptionException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (prepStatement != null)
					prepStatement.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
		return null;
	}

	/**
	 * Retrieve filter metadata and values for given tenantId
	 * 
	 * @param tenantId - tenantId
	 * @return Map<String,Set<String>> - Map of FilterName, List<FilterValue>
	 * @throws SQLException
	 * 
	 */
	public Map<String, Set<String>> retrieveMetadataFilters(Integer tenantId) throws SQLException {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(RETRIEVE_METADATA_FILTERS);
			prepStatement.setInt(1, tenantId);
			ResultSet rs = prepStatement.executeQuery();
			List<String> allowedValues;
			Map<String, Set<String>> metadataFilters = null;
			if (rs != null) {
				metadataFilters = new HashMap<String, Set<String>>();
				while (rs.next()) {
					// The set ignores case, so "jpg,JPG,png" yields {jpg, png}; the first spelling
					// inserted is kept.
					metadataFilters.put(rs.getString(1), new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
					String metadataValue = rs.getString(2);
					if (metadataValue != null) {
						allowedValues = new ArrayList<String>();
						// Values are split on commas without trimming, so "a, b" stores "a" and "
						// b".
						if (metadataValue.indexOf(',') == -1) {
							allowedValues.add(metadataValue);
						} else {
							allowedValues = Arrays.asList(metadataValue.split(","));
						}
						metadataFilters.get(rs.getString(1)).addAll(allowedValues);
					}
				}
			}
			return metadataFilters;
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			throw e;
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (prepStatement != null)
					prepStatement.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}
	
	public List<String> retrieveAllTenantAdminUsers() {

		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder();
			query.append(RETRIEVE_USERS_NOT_TENANT);
			ps = conn.prepareStatement(query.toString());
			ResultSet rs = ps.executeQuery();

			// Empty when no unassigned users exist; null is returned only on a SQL error.
			List<String> usersList = new ArrayList<String>();

			while (rs.next()) {
				usersList.add(rs.getString("USER_NAME"));
			}
			return usersList;
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			System.out.println(" Exception : " + e);
			return null;
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}
	
	public int retrieveUserMappedTenantId(String userName) {
		// Stays 0 when no user matches, on a SQL error, or when the column is SQL NULL (getInt
		// returns 0 for NULL), so 0 cannot be told apart from these cases.
		int tenantId = 0;
		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = dataSource.getConnection();
			StringBuilder query = new StringBuilder();
			query.append(RETRIEVE_USER_MAPPED_TENANT_ID);
			ps = conn.prepareStatement(query.toString());
			ps.setString(1, userName);
			ResultSet rs = ps.executeQuery();

			// With several matching rows the last one read is returned.
			while (rs.next()) {
				tenantId = rs.getInt("TENANT_ID");
			}
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			System.out.println(" Exception : " + e);
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}

		return tenantId;
	}
	
	/**
	 * Update the tenant with the underlying data base
	 * 
	 * @param tenant
	 *            - Tenant for updating the database
	 * @return void
	 * 
	 */
	public void updateTenant(Tenant tenant) {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			prepStatement = conn.prepareStatement(UPDATE_TENANT_ID);
			log.debug("Updating Tenant : " + tenant.toString());
			// Parameter order must match the placeholders of UPDATE_TENANT_ID: name, description,
			// host and repository root, then the id as the fifth.
			prepStatement.setString(1, tenant.getName());
			prepStatement.setString(2, tenant.getDesc());
			prepStatement.setString(3, tenant.getHost());
			prepStatement.setString(4, tenant.getRepositoryRoot());
			prepStatement.setInt(5, tenant.getId());
			prepStatement.executeUpdate();
			prepStatement.close();
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error(sw.toString());
			System.out.println(" Exception : " + e);
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (prepStatement != null)
					prepStatement.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Retrieve image profiles by tenantID. Return imageProfiles for a particular tenant.
	 * @param tenantId 
	 *             - tenant id for which the image profiles needs to be retrieved
	 * @return Map of image profile name to image profile for a tenant
	 * @throws SQLException
	 * 
	 */	  
	public Map<String, ImageProfile> retrieveImageProfiles(Integer tenantId) throws SQLException{
		// Insertion order keeps the order returned by ProfilesStorageManager; a repeated profile
		// name replaces the value but keeps its first position.
		Map<String, ImageProfile> imageProfilesMap = new LinkedHashMap<String, ImageProfile>();
		  List<ImageProfile> imageProfiles = ProfilesStorageManager.getInstance().retrieveAllImageProfilesByTenantId(tenantId);
		  for (ImageProfile profile : imageProfiles ) {
			  imageProfilesMap.put(profile.getProfileName(), profile);
		  }
	   return imageProfilesMap;
	  }
	
	/**
	 * Keys collections by name in the order ProfilesStorageManager returns them, following the
	 * same rules as retrieveImageProfiles.
	 */
	public Map<String, ProfileCollection> retrieveProfileCollections(Integer tenantId) throws SQLException{
		Map<String, ProfileCollection> profileCollectionsMap = new LinkedHashMap<String, ProfileCollection>();
		
		List<ProfileCollection> profileCollections = ProfilesStorageManager.getInstance().retrieveAllProfileCollectionsByTenantId(tenantId);
		
		for (ProfileCollection profileColl : profileCollections ) {
			profileCollectionsMap.put(profileColl.getName(), profileColl);
		  }
		 return profileCollectionsMap;
	}
}
