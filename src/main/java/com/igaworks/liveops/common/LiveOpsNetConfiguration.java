/*
 * Collects the network constants shared by the LiveOps classes: server domains and ports, the
 * endpoint URLs built from them, and the numeric result codes the backend returns. Each URL is a
 * domain plus a path, so CREATE_USERS resolves to BACKEND_URL_DOMAIN followed by
 * "/v1/users/create". PushServiceRequestManager extends this class so it can use these constants
 * without qualifying them.
 */
package com.igaworks.liveops.common;

public class LiveOpsNetConfiguration {
    static public boolean isDev = false; 
    static public final String ADBRIX_SERVER_DOMAIN = "http://api.tracking.example";
    static public final String BACKEND_URL_DOMAIN = "https://as.backend.example";
    static public final String PUSH_SERVICE_DOMAIN = "https://ps.push.example";

    /**
     * Each port matches its domain's scheme: 443 for the two https domains and 80 for the http
     * tracking domain. Request code passes the port separately from the URL.
     */
    static public final int PUSH_SERVICE_PORT = 443;
    static public final int BACKEND_PORT = 443;
    static public final int ADBRIX_SERVER_PORT = 80;

    static public final String PUSH_addEventImmediate     = PUSH_SERVICE_DOMAIN + "/v1/push/addEventImmediate";
	static public final String PUSH_createRegistration	   = PUSH_SERVICE_DOMAIN + "/v1/push/upsertRegistration";

	static public final String ADBRIX_completeTrackingSession = ADBRIX_SERVER_DOMAIN + "/v1/Message/PushTrackingComplete"; 
    
	static public final String CREATE_USERS                = BACKEND_URL_DOMAIN + "/v1/users/create";
	static public final String LOGIN_USERS					   = BACKEND_URL_DOMAIN + "/v1/users/login";
	static public final String LOGIN_USERS_PUID				   = BACKEND_URL_DOMAIN + "/v1/users/loginWithPuid";
	static public final String ENABLE_PUSH_SERVICE_USERS   = BACKEND_URL_DOMAIN + "/v1/users/enablePushService";
	static public final String UPDATE_REGISTRATION_USERS   = BACKEND_URL_DOMAIN + "/v1/users/updateRegistration";
	static public final String USER_UPDATE_CONVERSION      = BACKEND_URL_DOMAIN + "/v1/users/updateConversion";
	static public final String SAVE_USERS       		   = BACKEND_URL_DOMAIN + "/v1/users/save";	
	static public final String CREATE_COLLECTIONS          = BACKEND_URL_DOMAIN + "/v1/collections/create";
	static public final String REMOVE_COLLECTIONS          = BACKEND_URL_DOMAIN + "/v1/collections/remove";
	static public final String CREATE_ROW_COLLECTIONS      = BACKEND_URL_DOMAIN + "/v1/collections/createRow";
	static public final String COLLECTION_COUNT            = BACKEND_URL_DOMAIN + "/v1/collections/count";
	static public final String GET_COLLECTION_ROW		   = BACKEND_URL_DOMAIN + "/v1/collections/getRow";
	static public final String DELETE_COLLECTION_ROW	   = BACKEND_URL_DOMAIN + "/v1/collections/batch";
	static public final String UPDATE_COLLECTION_ROW	   = BACKEND_URL_DOMAIN + "/v1/collections/save";
	
	/**
	 * These are values of the "code" field in backend responses, and LiveOpsObject treats only
	 * SUCCESS as completion without error.
	 */
	static public final int SUCCESS                        = 0; 
	static public final int CANT_FIND_DOCUMENT             = 1;
	static public final int COLLECTION_IS_ALREADY_EXIST    = 2;
	static public final int INVALID_USER_COLLECTION_NAME   = 3;
	static public final int INVALID_APP_KEY                = 4;
	static public final int INVALID_MESSAGE                = 5;
	static public final int INVALID_SESSION                = 6;
	
	/**
	 * Returns the constant's name for codes 1 to 6, so 4 gives "INVALID_APP_KEY". SUCCESS and any
	 * other value, such as 7, give "Unknown error Code".
	 */
	static public String getServerErrorMsg(int err_code)
	{
		String msg = "";
		
		switch (err_code) {
		case CANT_FIND_DOCUMENT:
			msg = "CANT_FIND_DOCUMENT";
			break;
		case COLLECTION_IS_ALREADY_EXIST:
			msg = "COLLECTION_IS_ALREADY_EXIST";
			break;
		case INVALID_USER_COLLECTION_NAME:
			msg = "INVALID_USER_COLLECTION_NAME";
			break;
		case INVALID_APP_KEY:
			msg = "INVALID_APP_KEY";
			break;
		case INVALID_MESSAGE:
			msg = "INVALID_MESSAGE";
			break;
		case INVALID_SESSION:
			msg = "INVALID_SESSION";
			break;
		default:
			msg = "Unknown error Code";
			break;
		}
		return msg;
	}
}
