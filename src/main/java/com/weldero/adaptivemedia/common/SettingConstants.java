package com.weldero.adaptivemedia.common;

/**
 * Class SettingConstants
 * This class is used to define the names of various setting and their default values.
 */
public class SettingConstants {

	/**
	 * Constant for the group Name Others
	 */
	public static final String GROUP_NAME_OTHERS = "Others";

	/**
	* Constants for Global Settings
	*/
	public static final String GLOBAL_SETTING_KEY_RESET_PASSWORD_MAIL_BODY = "RESET_PASSWORD_MAIL_BODY";
	
	/**
	 * Names of global settings read through GlobalSettingsManager.
	 */
	public static final String GLOBAL_SETTING_KEY_MINIMUM_PASSWORD_LENGTH = "MINIMUM_PASSWORD_LENGTH";
	public static final String GLOBAL_SETTING_KEY_USER_PASSWORD_HISTORY_COUNT = "USER_PASSWORD_HISTORY_COUNT";
	public static final String GLOBAL_SETTING_KEY_NUMBER_OF_ATTEMPTS_TO_LOCK_USER_ACCOUNT = "NUMBER_OF_ATTEMPTS_TO_LOCK_USER_ACCOUNT";
	public static final String GLOBAL_SETTING_KEY_TIME_TO_UNLOCK_USER_ACCOUNT = "TIME_TO_UNLOCK_USER_ACCOUNT";
	public static final String GLOBAL_SETTING_KEY_SHOW_ACTIVE_SESSIONS="SHOW_ACTIVE_SESSIONS";
	
	/**
	 * Defaults used when the matching global setting is missing, blank or not typed INTEGER.
	 */
	public static final Integer GLOBAL_SETTING_VALUE_MINIMUM_PASSWORD_LENGTH = 6;
	public static final Integer GLOBAL_SETTING_VALUE_USER_PASSWORD_HISTORY_COUNT = 3;
	public static final Integer GLOBAL_SETTING_VALUE_NUMBER_OF_ATTEMPTS_TO_LOCK_USER_ACCOUNT = 3;
	public static final Integer GLOBAL_SETTING_VALUE_TIME_TO_UNLOCK_USER_ACCOUNT = 10;
	
	/**
	 * Enum to hold types of setting value
	 */
	public enum DataType{
		/**
		 * Only INTEGER settings are parsed by getIntegerSetting.
		 */
		INTEGER,STRING;
	}
}
