/*
 * Builds the password error message once, when the class loads, from the MINIMUM_PASSWORD_LENGTH
 * global setting.
 */
package com.weldero.adaptivemedia.common;

/**
 * This class is responsible to provide various error messages
 */
public class ErrorMessageConstants {
	/**
	 * Falls back to 6 when the setting is absent, blank or not typed INTEGER; later reloads leave
	 * the message unchanged.
	 */
	static int minPasswordLength = GlobalSettingsManager.getInstance().getIntegerSetting("MINIMUM_PASSWORD_LENGTH",
			SettingConstants.GLOBAL_SETTING_VALUE_MINIMUM_PASSWORD_LENGTH);
	public static String PASSWORD_ERROR_MESSAGE = "Your password must be at least " + minPasswordLength
			+ " characters long and include a number, an uppercase letter, a lowercase letter, and a special character.";
}
