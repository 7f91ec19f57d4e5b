/*
 * Lists the user columns available as sort criteria.
 */
package com.weldero.adaptivemedia.admin.storage;

public class UserConstants {
	
	public static enum UserSortCriteria {
		USER_NAME,	//user_name
		FIRST_NAME,	//first_name
		LAST_NAME,	//last_name
		USER_STATUS; //user_status
	}

}
