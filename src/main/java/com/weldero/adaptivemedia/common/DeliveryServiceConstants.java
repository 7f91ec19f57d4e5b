/*
 * Holds shared string keys and defaults as interface constants: short parameter names, property
 * categories and keys, tenant setting names, content type values and the cleanup method choices.
 * Some readers use these constants, as the audit dispatcher does for AUDIT_ALLOWED_HEADERS, while
 * others spell the same text as literals, such as the dispatcher's amd and thread.polling.interval
 * lookup, so editing a value here does not reach those literal lookups.
 */
package com.weldero.adaptivemedia.common;

public interface DeliveryServiceConstants {
	/**
	 * Read once when the interface is initialized, so later changes to the ADAPTIVE_MEDIA_HOME
	 * system property are not seen; if the property is unset this is null.
	 */
	public static final String DELIVERY_SERVICE_HOME = System
			.getProperty("ADAPTIVE_MEDIA_HOME");
	
	public static final String PROFILE_COLL_ID_STR = "prclid";
	public static final String PROFILE_ID_STR = "prid";
	public static final String CLIENT_ID_STR = "clid";
	public static final String USER_ID_STR = "userid";
	public static final String ASSET_VERSION = "version";
	public static final String IS_LATEST_VERSION_PARAM_NAME = "islatest";
	public static final String ASSET_ID_PARAM = "vid";
	
	/**
	 * Named by its part after the category prefix: the file key amd.thread.polling.interval is
	 * stored by DeliveryServiceSettings under category amd as thread.polling.interval.
	 */
	public static final String THREAD_POLLING_TIME_INTERVAL = "thread.polling.interval";
	
	/**
	 * Category names match the text before the first dot of a property key, and lookups compare
	 * them without regard to case.
	 */
	public static final String AMD_PROPERTY_CATEGORY = "amd";
	public static final String RESPONSE_HEADERS_PROPERTY_CATEGORY = "headers";
	public static final String OTMM_HEADERS_PROPERTY_CATEGORY = "otmm";
	public static final String MIMETYPES_HEADERS_PROPERTY_CATEGORY = "mimetypes";
	public static final String ASSET_HEADERS_PROPERTY_CATEGORY = "asset";
	public static final String DISPOSITION_STR = "disp";
	public static final String DISPOSITION_VALUE_ATTACHMENT = "attachment";
	public static final String DISPOSITION_VALUE_INLINE = "inline";
	public static final String SMART_CROP = "smartcrop";
	/**
	 * Shares the value original with CONTENT_TYPE_MASTER, so the two cannot be told apart by
	 * value.
	 */
	public static final String ORIGINAL_CONTENT = "original";
	public static final String CONTENT_TYPE = "rt";
	
	public static final String DEFAULT_SERVICE_CONFIG = "DEFAULT";
	public static final Integer DEFAULT_TENANT_ID = 1;
	public static final String IS_ADMIN_USER = "isAdminUser";
	
	/** Tenant related Constants **/
	/* The following constants are attribute name representing the tenant setting */
	public static final String METADATA_JOIN_CONDITION  		= "METADATA_JOIN_CONDITION";
	public static final String STAGE_PREVIEW_KEY  				= "STAGE_PREVIEW";
	public static final String STAGE_PREVIEW_EXCLUDE_MIME_TYPES = "STAGE_PREVIEW_EXCLUDE_MIME_TYPES";
	public static final String OTMM_URL_KEY          			= "OTMM_URL";
	public static final String OTMM_USER_NAME_KEY     			= "OTMM_USER_NAME";
	public static final String OTMM_PASSWORD_KEY      			= "OTMM_USER_PASSWORD";
	public static final String MAX_PROCESS_THREAD_COUNT_KEY 	= "MAX_PROCESS_THREAD_COUNT";
	public static final String CLEANUP_TASK_INTERVAL_IN_HOURS_KEY 	= "CLEANUP_TASK_INTERVAL_IN_HOURS";
	public static final String CDN_PURGE_QUEUE_PROCESSOR_INTERVAL_IN_SECONDS 	= "CDN_PURGE_QUEUE_PROCESSOR_INTERVAL_IN_SECONDS";
	public static final String CLEANUP_METHOD_KEY 				= "CLEANUP_METHOD";
	public static final String DELETE_RENDITIONS_CRITERIA_KEY 	= "DELETE_RENDITIONS_CRITERIA";
	public static final String STORAGE_ROOT_KEY 	            = "STORAGE_ROOT";
	public static final String WATER_MARKING_COMMAND_KEY        = "WATER_MARKING_COMMAND";
	public static final String WATER_MARKING_ENABLED_KEY 		= "WATER_MARKING_ENABLED";
	/**
	 * The audit dispatcher splits this tenant setting on commas, trims each name and strips every
	 * request header not listed before auditing; an absent or blank setting removes all headers.
	 */
	public static final String AUDIT_ALLOWED_HEADERS      		= "AUDIT_ALLOWED_HEADERS";
	public static final String DELIVERY_SERVER_ID      			= "DELIVERY_SERVER_ID";		
	public static final String RENDITION_REQUESTS_AUDIT_BATCH_SIZE = "RENDITION_REQUESTS_AUDIT_BATCH_SIZE";
	public static final String VIDEO_OVERLAY_PLAY_COMMAND      		= "VIDEO_OVERLAY_PLAY_COMMAND";
	public static final String VIDEO_OVERLAY_DURATION_COMMAND   	= "VIDEO_OVERLAY_DURATION_COMMAND";
	public static final String RESET_PASSWORD_MAIL_BODY		   = "RESET_PASSWORD_MAIL_BODY";
	
	public static final String CONTENT_TYPE_PREVIEW 			= "preview";
	public static final String CONTENT_TYPE_THUMBNAIL 			= "thumbnail";
	public static final String CONTENT_TYPE_MASTER 				= "original";
	public static final String CONTENT_TYPE_VIDEO_ROLLOVER 		= "rollover";
	public static final String CONTENT_TYPE_VIDEO_THUMB_PLAY    = "tnplay";
	
	public static enum CLEANUP_METHOD_LIST {LEAST_USED, USAGE_BASED}
	
	
}
