package org.strongswan.android.data;

/**
 * Constants describing the used database schema.
 */
public class VpnProfileSchema {

	/**
	 * These strings are stored column names; renaming one breaks reading rows saved under the old
	 * name, and "_id" is the row-id column name Android cursor adapters expect.
	 */
	private static final String TAG = VpnProfileSchema.class.getSimpleName();

	/** column name of the id field */
	public static final String KEY_ID = "_id";

	/** column name of the name field (UI name of the profile ) */
	public static final String KEY_NAME = "name";

	/** column name of the gateway (remote) field */
	public static final String KEY_GATEWAY = "gateway";

	/** column name of the remote identity field */
	public static final String KEY_REMOTE_ID = "remote_id";

	/** column name of the mtu field */
	public static final String KEY_MTU = "mtu";

	/** column name of the port field */
	public static final String KEY_PORT = "port";

	/** column name of the split tunneling field */
	public static final String KEY_SPLIT_TUNNELING = "split_tunneling";

	/** column name of the local identity (ID) field */
	public static final String KEY_LOCAL_ID = "local_id";

	/** column name of the vpn type field */
	public static final String KEY_VPN_TYPE = "vpn_type";

	/** column name of the user certificate field */
	public static final String KEY_USER_CERTIFICATE = "user_certificate";

	/** column name of the CA certificate field */
	public static final String KEY_CERTIFICATE = "certificate";

	/** column name of the username field (local user name or EAP identity) */
	public static final String KEY_USERNAME = "username";

	/** column name of the password field */
	public static final String KEY_PASSWORD = "password";

}
