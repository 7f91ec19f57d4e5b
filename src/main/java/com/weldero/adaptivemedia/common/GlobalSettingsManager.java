package com.weldero.adaptivemedia.common;

import com.weldero.adaptivemedia.admin.storage.GlobalSettingsStorageManager;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will manage all global settings(keys,datatype,value) that apply across tenants.
 * 
 */

public class GlobalSettingsManager {

	/**
	 * Singleton cache of global settings loaded from storage.
	 */
	private static final Log log = LogFactory.getLog(GlobalSettingsManager.class);
	/** Member to store all global settings **/
	private Map<String, GlobalSetting> globalSettingsMap = new ConcurrentHashMap<String, GlobalSetting>();
	private List<GlobalSetting> globalSettingList = new ArrayList<GlobalSetting>();
	private List<GlobalGroup> globalGroupList = new ArrayList<GlobalGroup>();
	/** Singleton instance **/
	private static GlobalSettingsManager storageManager = null;

	/**
	 * To get singleton instance of GlobalSettingsManager
	 * 
	 * @return
	 */
	public static synchronized GlobalSettingsManager getInstance() {
		// Lazy creation is synchronized, so concurrent first calls build and load one instance.
		if (storageManager == null) {
			storageManager = new GlobalSettingsManager();
			try {
				// A load failure is only logged; the instance is still returned with whatever was
				// loaded.
				storageManager.initialize();
			} catch (DeliveryServiceException e) {
				String errMessage = "Error while loading global settings from database";
				log.error(errMessage);
				DeliveryServiceException.logStackTrace(log, e);
			}
		}
		return storageManager;
	}

	/**
	 * To get string global settings from the settings map
	 * 
	 * @param key
	 *            to identify particular setting
	 * @return String value of key if exists.
	 */
	public String getStringSetting(String key) {
		if (globalSettingsMap.get(key) != null) {
			return globalSettingsMap.get(key).getValue();
		}
		return null;
	}

	/**
	 * To get string global settings from the settings map
	 * 
	 * @param key
	 *            to identify particular setting
	 * @param defaultValue
	 *            value used in case given setting key not found.
	 * @return String value of key if exists, other wise return default.
	 */
	public String getStringSetting(String key, String defaultValue) {
		String value = null;
		if (globalSettingsMap.get(key) != null) {
			value = globalSettingsMap.get(key).getValue();
		}
		// Blank values count as unset and return the default.
		return (value == null || "".equals(value.trim())) ? defaultValue : value;
	}

	/**
	 * To get integer global settings from the settings map
	 * 
	 * @param key
	 *            to identify particular setting
	 * @return Integer value of key if exists, or null.
	 */
	public Integer getIntegerSetting(String key) {
		return getIntegerSetting(key, null);
	}
	
	/**
	 * To get integer settings from the settings map
	 * 
	 * @param key
	 *            to identify particular setting
	 * @param defaultValue
	 *            value used in case given setting value is null.
	 * @return Integer value of key if exists, other wise return default value.
	 */
	public Integer getIntegerSetting(String key, Integer defaultValue) {
		Integer value = null;
		GlobalSetting globalSetting = globalSettingsMap.get(key);
		// A setting typed as STRING returns the default even if its text is numeric.
		if (globalSetting == null || globalSetting.getDataType() != SettingConstants.DataType.INTEGER) {
			return defaultValue;
		}
		if (StringUtils.isBlank(globalSetting.getValue())) {
			log.debug("No setting value found - returning default value.");
			value = defaultValue;
		} else {
			// A non-numeric value throws NumberFormatException to the caller.
			value = Integer.valueOf(globalSetting.getValue());
		}
		return value;
	}
	
	/**
	 * Method to get the list of loaded global groups
	 * 
	 * @return globalGroupList
	 */
	public List<GlobalGroup> retrieveAllGlobalGroupList() {
		// Returns the list of the last load; a reload replaces it.
		return globalGroupList;
	}
	
	/**
	 * This Method will retrieve a loaded global group based on given group ID
	 * 
	 * @param groupId
	 * @return globalGroup
	 */
	public GlobalGroup retrieveGlobalGroupById(int groupId) {
		GlobalGroup globalGroup = null;
		for (GlobalGroup gGroup : globalGroupList) {
			if (gGroup.getGroupId() == groupId) {
				globalGroup = gGroup;
				break;
			}
		}
		return globalGroup;
	}

	/**
	 * This method returns list of global settings
	 * 
	 * @return globalSettingList
	 */
	public List<GlobalSetting> retrieveAllGlobalSettingsList() {
		return  globalSettingList;
	}

	/**
	 * This method returns map of global settings
	 * 
	 * @return globalSettingsMap
	 */
	public Map<String, GlobalSetting> retrieveAllGlobalSettingsMap() {
		// The map of the last load; a reload replaces it.
		return  globalSettingsMap;
	}

	/**
	 * This Method loads all global groups and settings from storage
	 * 
	 * @throws DeliveryServiceException
	 */
	public void initialize() throws DeliveryServiceException {
		/** Read all global settings/groups from database and stores inside list **/
		globalGroupList = GlobalSettingsStorageManager.getInstance().retrieveAllGlobalGroups();
		// New lists and a new map replace the old ones once loaded, so readers never see them
		// part-filled and settings removed from storage are dropped.
		globalSettingList = GlobalSettingsStorageManager.getInstance().retrieveAllGlobalSettings();
		Map<String, GlobalSetting> settingsMap = new ConcurrentHashMap<String, GlobalSetting>();
		/** Populate list to map with setting name as key **/
		for (GlobalSetting gSetting : globalSettingList) {
			// A duplicate name keeps the later setting.
			settingsMap.put(gSetting.getName(), gSetting);
		}
		globalSettingsMap = settingsMap;
	}

	/**
	 * This Method used to reload globalSetting.
	 *           
	 * @throws DeliveryServiceException 
	 */
	public static void reload() throws DeliveryServiceException {
		getInstance().initialize();
	}

}
