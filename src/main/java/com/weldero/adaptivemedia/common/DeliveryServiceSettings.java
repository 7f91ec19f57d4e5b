/*
 * Loads amd.properties from data/config under ADAPTIVE_MEDIA_HOME into static maps grouped by key
 * prefix, and caches client applications by client id for name lookups. initialize fills both
 * once, getPropertyValue and getProperties read the grouped properties, and
 * reloadClientApplications refreshes the client cache. Reads before a successful initialize find
 * no properties and get the given defaults.
 */
package com.weldero.adaptivemedia.common;

import com.weldero.adaptivemedia.admin.entity.ClientApplication;
import com.weldero.adaptivemedia.admin.storage.ClientApplicationStorageManager;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryServiceSettings {
	private static final Log logger = LogFactory.getLog(DeliveryServiceSettings.class);
	public static final String DELIVERY_SERVICE_HOME = System.getProperty("ADAPTIVE_MEDIA_HOME");
	public static final String WEB_SERVER_DOCUMENT_ROOT = "";
	/**
	 * Outer and inner maps compare keys without regard to case, so category AMD and key
	 * Thread.Polling.Interval find the same entries as their lowercase forms.
	 */
	private static Map<String, Map<String, String>> properties = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
	private static Map<String, Set<String>> metadataFilters = new HashMap<String, Set<String>>();
	private static Map<String, ClientApplication> clientApplications = new ConcurrentHashMap<String, ClientApplication>();
	private static AtomicBoolean isInitialized = new AtomicBoolean(false);

	public static void initialize() {
		logger.debug(">>initialize");
		FileInputStream teamsFis = null;
		// The flag is set only after a full load, so after an IOException it stays false and a
		// later call tries the whole load again.
		if(isInitialized.get()) return;
		try {
			// With the home property unset, string concatenation makes the path start with the
			// text null rather than failing here.
			teamsFis = new FileInputStream(new File(DELIVERY_SERVICE_HOME + "/data/config", "amd.properties"));
			Properties props = new Properties();
			props.load(teamsFis);
			loadProperties(props);
			logger.debug("teams properties " + props.toString());
			logger.debug(">>initialize");
			List<ClientApplication> clientApps = ClientApplicationStorageManager.getInstance().retrieveAllClientApplications(null);
			for (ClientApplication clientApp : clientApps) {
				clientApplications.put(clientApp.getClientId(), clientApp);
			}
			isInitialized.set(true);
		}
		catch (IOException e) {
			logger.error("Error initializing settings for Adaptive media");
			DeliveryServiceException.logStackTrace(logger, e);
		}
		finally {
			if(teamsFis != null) {
				try {
					teamsFis.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Groups the properties by the category given before the first dot of each key
	 */
	private static void loadProperties(Properties props) {
		String category = null;
		for(Map.Entry<Object, Object> entry : props.entrySet()) {
			String key = (String) entry.getKey();
			// Example: amd.thread.polling.interval gives dotIndex 3, category amd and inner key
			// thread.polling.interval; a key without a dot gives dotIndex -1, category DEFAULT
			// and, through substring(0), the whole key.
			int dotIndex = key.indexOf('.');
			category = dotIndex >= 0 ? key.substring(0, dotIndex) : null;
			category = category != null ? category : "DEFAULT"; 
			if(properties.get(category) == null) {
				properties.put(category, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
			}
			// Entries are only added, so keys equal without regard to case, such as AMD.x and
			// amd.x, leave one entry holding the later value.
			properties.get(category).put(key.substring(dotIndex + 1), (String)entry.getValue());
		}
	}
	
	public static String getPropertyValue(String category, String key, String defaultValue) {
		Map<String, String> props =  getProperties(category);
		// A missing category, an empty category map, a missing key and a value of only whitespace
		// all yield defaultValue.
		if(props == null || props.size() == 0) return defaultValue;
		String value = props.get(key);
		return (value == null || "".equals(value.trim())) ? defaultValue : value;  
	}
	
	public static Map<String, String> getProperties(String category) {
		if(category == null || "".equals(category.trim())) {
			category = "DEFAULT";
		}
		if(properties.get(category) != null) {
			// The returned map is a read-only view, so callers cannot change the stored properties
			// through it.
			return Collections.unmodifiableMap(properties.get(category));
		}
		return null;
	}

	public static Map<String, Set<String>> getMetadataFilters() {
		return Collections.unmodifiableMap(metadataFilters);
	}

	public static void reloadClientApplications() {
		// Entries are replaced in place and the ones no longer stored dropped after, so lookups
		// during a reload do not miss.
		List<ClientApplication> clientApps = ClientApplicationStorageManager.getInstance().retrieveAllClientApplications(null);
		for (ClientApplication clientApp : clientApps) {
			clientApplications.put(clientApp.getClientId(), clientApp);
		}
		// The objects just put come from clientApps and stay; entries whose value is not in the
		// new list are removed.
		clientApplications.values().retainAll(clientApps);
	}

	public static String getClientName(String clientID) {
		// Checked first because a ConcurrentHashMap lookup with a null key throws
		// NullPointerException.
		if(clientID == null) {
			/*
			 * No client ID given, so use the default client app name
			 */
			return getPropertyValue(DeliveryServiceConstants.AMD_PROPERTY_CATEGORY, "default.clientapp.name", "Default Client App");
		}
		ClientApplication app = clientApplications.get(clientID);
		if(app != null) {
			return app.getClientName();
		}
		// An unknown client id falls back the same way, to amd.default.clientapp.name from the
		// file or else Default Client App.
		return getPropertyValue(DeliveryServiceConstants.AMD_PROPERTY_CATEGORY, "default.clientapp.name", "Default Client App");
	}
}
