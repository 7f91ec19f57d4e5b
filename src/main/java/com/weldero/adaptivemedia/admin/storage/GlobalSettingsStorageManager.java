/*
 * Reads and writes rows of the amd_global_settings and amd_global_groups tables through a JDBC
 * DataSource fetched once from ClientApplicationDataSource when the single shared instance is
 * built. The read methods map rows to GlobalSetting and GlobalGroup objects and Java-unescape
 * stored values. The write methods first look up the setting's group in GlobalSettingsManager's
 * cache, Java-escape values, commit, and then call GlobalSettingsManager.reload so the cache
 * matches the table. Settings in the group named "Others" can be added, fully rewritten and
 * deleted; settings in other groups can only have their value changed. Each method opens and
 * closes its own connection, so calls share no connection state.
 */
package com.weldero.adaptivemedia.admin.storage;

import com.weldero.adaptivemedia.common.GlobalGroup;
import com.weldero.adaptivemedia.common.GlobalSetting;
import com.weldero.adaptivemedia.common.GlobalSettingsManager;
import com.weldero.adaptivemedia.common.SettingConstants.DataType;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides storage manager for global settings, used for creating and modifying global settings.
 */

public class GlobalSettingsStorageManager {

	/** Logging */
	private Log log = LogFactory.getLog(GlobalSettingsStorageManager.class);

	/**
	 * Built when the class is initialized, so the constructor's data source lookup runs at that
	 * moment and that one DataSource serves every later call.
	 */
	private static GlobalSettingsStorageManager storageManager = new GlobalSettingsStorageManager();

	/**
	 * Sorted by group_id and then by sname, so settings of one group come out next to each other
	 * in the returned list.
	 */
	private static final String RETRIEVE_ALL_GLOBAL_SETTINGS = "select sid, group_id, sname, value_type, "
			+ "svalue, description from amd_global_settings order by group_id,sname";

	private static final String RETRIEVE_ALL_GLOBAL_GROUPS = "select group_id, group_name, "
			+ "description from amd_global_groups";

	/**
	 * The subquery turns the group name in the second parameter into its group_id, so a name
	 * matches only inside that group; the delete method always passes "Others".
	 */
	private static final String DELETE_GLOBAL_SETTING_BY_NAME = "delete from amd_global_settings where sname=? and "
			+ "group_id=(select group_id from amd_global_groups where group_name=?)";

	private static final String INSERT_CUSTOM_GLOBAL_SETTING = "insert into amd_global_settings(group_id, sname, "
			+ "value_type, svalue, description) values(?,?,?,?,?)";

	/**
	 * The row must have the given sid and lie in a group whose name differs from the third
	 * parameter. With "Others" bound there, the value-only update path can never change a custom
	 * setting.
	 */
	private static final String UPDATE_DEFAULT_GLOBAL_SETTING = "update amd_global_settings set svalue=? where sid=? "
			+ "and group_id in (select group_id from amd_global_groups where group_name not in (?))";

	/**
	 * The reverse guard of the default update: sid must belong to the group named by the sixth
	 * parameter, so this full rewrite reaches only "Others" settings.
	 */
	private static final String UPDATE_CUSTOM_GLOBAL_SETTING = "update amd_global_settings set sname=?, value_type=?, "
			+ "svalue=?, description=? where sid=? and group_id in (select group_id from amd_global_groups where "
			+ "group_name =?)";

	private DataSource dataSource = null;

	private DataSource getDataSource() {
		return dataSource;
	}

	/** Get singleton instance of GlobalSettingsStorageManager class */
	public static GlobalSettingsStorageManager getInstance() {
		return storageManager;
	}

	/** Private constructor for Singleton approach */
	private GlobalSettingsStorageManager() {
		// Runs once, through the eager singleton field above.
		dataSource = ClientApplicationDataSource.getInstance().getDataSource();
	}

	/**
	 * This method retrieves all global settings from amd_global_settings table.
	 * 
	 * @return List of global settings
	 * @throws DeliveryServiceException
	 */
	public List<GlobalSetting> retrieveAllGlobalSettings() throws DeliveryServiceException {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		try {
			log.trace(">>retrieveAllGlobalSettings");
			conn = getDataSource().getConnection();
			prepStatement = conn.prepareStatement(RETRIEVE_ALL_GLOBAL_SETTINGS);
			ResultSet rs = prepStatement.executeQuery();
			List<GlobalSetting> globalSettingList = null;
			// A query with no rows still yields an empty list, not null.
			if (rs != null) {
				globalSettingList = new ArrayList<GlobalSetting>();
				while (rs.next()) {
					GlobalSetting globalSetting = new GlobalSetting();
					globalSetting.setId(rs.getInt(1));
					globalSetting.setGroupId(rs.getInt(2));
					globalSetting.setName(rs.getString(3));
					String valueTypeStr = rs.getString(4);
					DataType valueType = null;
					// The stored type text is compared with the enum names ignoring case, so
					// "integer" maps to INTEGER. Any other text leaves the data type null.
					if (DataType.INTEGER.toString().equalsIgnoreCase(valueTypeStr)) {
						valueType = DataType.INTEGER;
					} else if (DataType.STRING.toString().equalsIgnoreCase(valueTypeStr)) {
						valueType = DataType.STRING;
					}
					globalSetting.setDataType(valueType);
					// Values are Java-unescaped on read, for example the stored text \t becomes a
					// tab. The add and update paths Java-escape what they write, so a value reads
					// back as it was saved.
					globalSetting.setValue(StringEscapeUtils.unescapeJava(rs.getString(5)));
					globalSetting.setDescription(rs.getString(6));
					globalSettingList.add(globalSetting);
				}
			}
			return globalSettingList;
		} catch (SQLException e) {
			String errMessage = "Error retrieving list of global settings";
			log.error(errMessage);
			DeliveryServiceException.logStackTrace(log, e);
			throw new DeliveryServiceException(errMessage);
		} finally {
			// Close failures are only logged, so they never replace the returned list or the
			// exception already being thrown.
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
			log.trace("<<retrieveAllGlobalSettings");
		}
	}

	/**
	 * This method retrieves all global groups from amd_global_groups table.
	 * 
	 * @return List of global groups
	 * @throws DeliveryServiceException
	 */
	public List<GlobalGroup> retrieveAllGlobalGroups() throws DeliveryServiceException {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		try {
			log.trace(">>retrieveAllGlobalGroups");
			conn = getDataSource().getConnection();
			prepStatement = conn.prepareStatement(RETRIEVE_ALL_GLOBAL_GROUPS);
			ResultSet rs = prepStatement.executeQuery();
			List<GlobalGroup> globalGroupList = null;
			if (rs != null) {
				globalGroupList = new ArrayList<GlobalGroup>();
				while (rs.next()) {
					GlobalGroup globalGroup = new GlobalGroup();
					globalGroup.setGroupId(rs.getInt(1));
					globalGroup.setGroupName(rs.getString(2));
					globalGroup.setGroupDescription(rs.getString(3));
					globalGroupList.add(globalGroup);
				}
			}
			return globalGroupList;
		} catch (SQLException e) {
			String errMessage = "Error retrieving list of global groups";
			log.error(errMessage);
			DeliveryServiceException.logStackTrace(log, e);
			throw new DeliveryServiceException(errMessage);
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
			log.trace("<<retrieveAllGlobalGroups");
		}
	}

	/**
	 * This method will delete global setting based on name.
	 * 
	 * @param name
	 * @return number of deleted rows, 0 if nothing was deleted
	 * @throws DeliveryServiceException
	 **/
	public int deleteGlobalSettingByName(String name) throws DeliveryServiceException {
		Connection conn = null;
		PreparedStatement prepStatement = null;
		int isExecuted = 0;
		try {
			log.trace(">>deleteGlobalSettingByName");
			// A null or blank name skips both the cache and the database, and 0 is returned.
			if (StringUtils.isNotBlank(name)) {
				// Search for global setting in cache, if global setting is not in "Others" group
				// then don't allow user to delete global settings
				GlobalSetting globalSetting = GlobalSettingsManager.getInstance().retrieveAllGlobalSettingsMap()
						.get(name);
				// A name that is not cached has no group, and nothing is deleted.
				GlobalGroup globalGroup = globalSetting == null ? null : GlobalSettingsManager.getInstance().retrieveGlobalGroupById(
						globalSetting.getGroupId());
				// Group membership is decided from the cached setting, not the table, and the name
				// test here is case-sensitive. The SQL then checks the group again by name.
				if (globalGroup != null && globalGroup.getGroupName().equals("Others")) {
					conn = getDataSource().getConnection();
					conn.setAutoCommit(false);
					prepStatement = conn.prepareStatement(DELETE_GLOBAL_SETTING_BY_NAME);
					prepStatement.setString(1, name);
					prepStatement.setString(2, "Others");
					// The count can be 0 if the row was removed after the cache was last loaded.
					// That case is only logged.
					isExecuted = prepStatement.executeUpdate();
					log.debug("Deleting global setting  : " + name);
					if (isExecuted == 1) {
						log.info("Successfully deleted global setting : " + name);
					} else {
						log.error("Failed to delete global setting : " + name);
					}
					// The commit comes before the reload so the reloaded cache no longer holds the
					// deleted row. The reload runs even when no row was deleted.
					conn.commit();
					// reload global setting cache
					GlobalSettingsManager.reload();
				} else {
					log.error("Failed to delete global setting : " + name
							+ ". Global setting associated with Others group can be deleted");
				}
			} else {
				log.error("Invalid global setting name");
			}
			// 0 is returned for a blank name, an uncached name, or a setting outside "Others", as
			// well as when the SQL matched nothing.
			return isExecuted;
		} catch (SQLException e) {
			String errMessage = "Failed to delete global setting : " + name;
			log.error(errMessage);
			DeliveryServiceException.logStackTrace(log, e);
			throw new DeliveryServiceException(errMessage);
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
			log.trace("<<deleteGlobalSettingByName");
		}
	}

	/**
	 * This method add global setting.
	 * 
	 * @param globalSetting
	 * @throws DeliveryServiceException
	 */
	public void addGlobalSetting(GlobalSetting globalSetting) throws DeliveryServiceException {
		log.trace(">>addGlobalSetting");
		Connection conn = null;
		PreparedStatement prepStatement = null;
		ResultSet rs = null;
		try {
			// Retrieve global group using group id, if global setting is not in "Others" group
			// then don't allow user to add global setting
			GlobalGroup globalGroup = GlobalSettingsManager.getInstance().retrieveGlobalGroupById(
					globalSetting.getGroupId());
			// The group comes from the cache by id, so the caller's group id decides whether the
			// insert is allowed.
			if (globalGroup.getGroupName().equals("Others")) {
				conn = dataSource.getConnection();
				conn.setAutoCommit(false);
				prepStatement = conn.prepareStatement(INSERT_CUSTOM_GLOBAL_SETTING);
				log.debug("Adding new custom global setting");
				prepStatement.setInt(1, globalSetting.getGroupId());
				prepStatement.setString(2, globalSetting.getName());
				// Only INTEGER values are validated. A value such as "12a" throws
				// DeliveryServiceException before anything is executed, and the finally block
				// still closes the connection.
				if (DataType.INTEGER.toString().equalsIgnoreCase(globalSetting.getDataType().toString())) {
					validateGlobalSettingValue(globalSetting);
					prepStatement.setString(3, DataType.INTEGER.toString());
				} else if (DataType.STRING.toString().equalsIgnoreCase(globalSetting.getDataType().toString())) {
					prepStatement.setString(3, DataType.STRING.toString());
				}
				// A blank value is stored as SQL NULL. Otherwise it is Java-escaped, so a tab is
				// written as backslash-t and restored by unescapeJava on read.
				prepStatement.setString(4,
						StringUtils.isNotBlank(globalSetting.getValue()) ? StringEscapeUtils.escapeJava(globalSetting.getValue()) : null);
				prepStatement.setString(5, globalSetting.getDescription());
				int isExecuted = prepStatement.executeUpdate();
				if (isExecuted == 1) {
					log.info("Added global setting : " + globalSetting.getName());
				} else {
					log.error("Failed to add global setting : " + globalSetting.getName());
				}
				// Committing before the reload lets the reloaded cache see the new row.
				conn.commit();
				// reload global setting cache
				GlobalSettingsManager.reload();
			} else {
				log.error("Failed to add global setting : " + globalSetting.getName()
						+ ". Global setting can be added only to Others group.");
			}
		} catch (SQLException e) {
			// Only SQLException reaches this rollback. A validation failure is a
			// DeliveryServiceException, raised before any statement runs, so it leaves nothing to
			// undo.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				log.error("Error rolling back transation");
				log.error(e1.getMessage());
			}
			String errMessage = "Error occured while adding global setting : " + globalSetting.getName();
			log.error(errMessage);
			DeliveryServiceException.logStackTrace(log, e);
			throw new DeliveryServiceException(errMessage);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (prepStatement != null) {
					prepStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				// Unlike the read methods, a failure while closing is rethrown here. An exception
				// thrown from finally replaces any exception already in flight.
				String errMessage = "Error occured while clearing connection, while adding global setting : "
						+ globalSetting.getName();
				log.error(errMessage);
				DeliveryServiceException.logStackTrace(log, e);
				throw new DeliveryServiceException(errMessage);
			}
		}
		log.trace("<<addGlobalSetting");
	}

	/** This method update global setting on basis of group global setting belongs to. 
	 * If global setting does not belong to "Others" group then only its value can be changed,
	 * and the value must not be empty.
	 * 
	 * @param globalSetting
	 * @throws DeliveryServiceException
	 */
	public void updateGlobalSetting(GlobalSetting globalSetting) throws DeliveryServiceException {
		log.trace(">>updateGlobalSetting");
		Connection conn = null;
		PreparedStatement prepStatement = null;
		try {
			// The connection is opened before the group lookup and validation, so a failure in
			// either still passes through the finally block that closes it.
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			// Retrieve global group using group id, if global setting is in "Others" group
			// then allow user to modify all its fields, otherwise only its value
			GlobalGroup globalGroup = GlobalSettingsManager.getInstance().retrieveGlobalGroupById(
					globalSetting.getGroupId());
			// Validation applies to both branches. A blank value passes it, because only non-blank
			// INTEGER values are parsed.
			validateGlobalSettingValue(globalSetting);
			// The group name test here ignores case, unlike the one in add and delete.
			if (!globalGroup.getGroupName().equalsIgnoreCase("Others")) {
				// Default settings need a non-blank value: "" and "   " are both rejected with
				// DeliveryServiceException, which is not caught by the SQLException handler.
				if (StringUtils.isNotBlank(globalSetting.getValue())) {
					prepStatement = conn.prepareStatement(UPDATE_DEFAULT_GLOBAL_SETTING);
					log.debug("Updating default global setting  : " + globalSetting.getName());
					// Escaped the same way as on insert, so the read path restores the original
					// text.
					prepStatement.setString(1, StringEscapeUtils.escapeJava(globalSetting.getValue()));
					prepStatement.setInt(2, globalSetting.getId());
					prepStatement.setString(3, "Others");
				} else {
					String errMessage = "Default global setting : " + globalSetting.getName()
							+ " can't have empty/null value.";
					log.error(errMessage);
					throw new DeliveryServiceException(errMessage);
				}
			} else {
				// For "Others" settings, name, type, value and description are all rewritten, and
				// a blank value becomes SQL NULL.
				prepStatement = conn.prepareStatement(UPDATE_CUSTOM_GLOBAL_SETTING);
				log.debug("Updating non-default global setting  : " + globalSetting.getName());
				prepStatement.setString(1, globalSetting.getName());
				if (DataType.INTEGER.toString().equalsIgnoreCase(globalSetting.getDataType().toString())) {
					prepStatement.setString(2, DataType.INTEGER.toString());
				} else if (DataType.STRING.toString().equalsIgnoreCase(globalSetting.getDataType().toString())) {
					prepStatement.setString(2, DataType.STRING.toString());
				}
				prepStatement.setString(3,
						StringUtils.isNotBlank(globalSetting.getValue()) ? StringEscapeUtils.escapeJava(globalSetting.getValue()) : null);
				prepStatement.setString(4, globalSetting.getDescription());
				prepStatement.setInt(5, globalSetting.getId());
				prepStatement.setString(6, "Others");
			}
			// 0 rows means the sid was not in the group the SQL expected. This is logged at info
			// level, and the transaction is still committed and the cache reloaded.
			int isExecuted = prepStatement.executeUpdate();
			if (isExecuted == 1) {
				log.info("Updated global setting : " + globalSetting.getName());
			} else {
				log.info("Failed to update global setting : " + globalSetting.getName());
			}
			conn.commit();
			// reload global setting cache
			GlobalSettingsManager.reload();
		} catch (SQLException e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				log.error("Error rolling back transation");
				log.error(e1.getMessage());
			}
			String errMessage = "Error occured while updating global setting : " + globalSetting.getName();
			log.error(errMessage);
			DeliveryServiceException.logStackTrace(log, e);
			throw new DeliveryServiceException(errMessage);
		} finally {
			try {
				if (prepStatement != null) {
					prepStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				String errMessage = "Error occured while clearing connection, while updating global setting : "
						+ globalSetting.getName();
				log.error(errMessage);
				DeliveryServiceException.logStackTrace(log, e);
				throw new DeliveryServiceException(errMessage);
			}
		}
		log.trace("<<updateGlobalSetting");
	}

	/** This method validate global setting value against its data type
	 * 
	 * @param globalSetting
	 * @throws DeliveryServiceException
	 */
	private void validateGlobalSettingValue(GlobalSetting globalSetting) throws DeliveryServiceException {
		log.trace(">>validateGlobalSettingValue");
		// A blank value becomes null here, but it is never parsed, because the INTEGER check below
		// also requires a non-blank value.
		String value = StringUtils.isNotBlank(globalSetting.getValue()) ? globalSetting.getValue() : null;
		if (DataType.INTEGER.toString().equalsIgnoreCase(globalSetting.getDataType().toString())
				&& StringUtils.isNotBlank(globalSetting.getValue())) {
			try {
				// parseInt accepts an optional sign and decimal digits within int range.
				// "2147483648" overflows, and " 5" fails on its leading space; both raise
				// NumberFormatException and are rejected.
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				String errMessage = "Global setting : " + globalSetting.getName() + " can't have non integer value.";
				log.error(errMessage);
				DeliveryServiceException.logStackTrace(log, e);
				throw new DeliveryServiceException(errMessage);
			}
		}
		log.trace("<<validateGlobalSettingValue");
	}
}
