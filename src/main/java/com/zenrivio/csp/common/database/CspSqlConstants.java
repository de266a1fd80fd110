package com.zenrivio.csp.common.database;

/**
 * Has all SQL constants.
 *
 */
public class CspSqlConstants{
	/** SQL to create table tb_environment. This table stores the environment*/
	private static final String CREATE_TABLE_ENVIRONMENT = "CREATE TABLE tb_environment(env);"; //$NON-NLS-1$

	/** SQL to create table tb_cspinstrumentation. This table stores CSP instrumentation data*/
	private static final String CREATE_TABLE_CSP_INSTRUMENTATION = "CREATE TABLE tb_cspinstrumentation(apiname TEXT, timetaken INT);"; //$NON-NLS-1$


	/** SQL to create table tb_keystore. This table stores registered application keys*/
	private static final String CREATE_TABLE_KEYSTORE = "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, "; //$NON-NLS-1$
	/**
	 * The tb_keystore statement is split into three fragments joined in the sql array. Each
	 * fragment must keep its trailing comma and space so the joined column list stays valid.
	 */
	private static final String CREATE_TABLE_KEYSTORE_EXTRA= "shared_key, vendor_id, hash_iterations, "; //$NON-NLS-1$
	/**
	 * Columns after app_id declare no type, so values keep the form they were inserted in. The
	 * quoted numeric values in the keystore inserts stay text and must be parsed by readers.
	 */
	private static final String CREATE_TABLE_KEYSTORE_EXTRA1= "secure_padding_length, security_type, security_version);"; //$NON-NLS-1$

	/** SQL to create table tb_servicediscovery. This table stores service discovery results*/
	private static final String CREATE_TABLE_SERVICE_DISCOVERY = "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);"; //$NON-NLS-1$


	/** SQL to create table tb_appid, This table stores the unique application ID*/
	private static final String CREATE_TABLE_APP_ID = "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT);"; //$NON-NLS-1$


	/** SQL to create table tb_appData. This table stores the application related data*/
	private static final String CREATE_TABLE_APP_DATA = "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);"; //$NON-NLS-1$

	/** SQL to create table tb_deviceinfo, This table stores device related data*/
	private static final String CREATE_TABLE_DEVICE_INFO = "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT);"; //$NON-NLS-1$

    /** SQL to create table tb_devicenonceinfo, This table stores device nonce related data*/
    private static final String CREATE_TABLE_DEVICE_NONCE_INFO = "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);"; //$NON-NLS-1$

	/** SQL to create table tb_devicecallback, This table stores alternate device callback paths related data*/ 
	private static final String CREATE_TABLE_DEVICE_CALLBACK_INFO = "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);"; //$NON-NLS-1$

	/** SQL to create table tb_events This table stores events generated from devices*/
	private static final String CREATE_TABLE_EVENTS = "CREATE TABLE tb_events(appId TEXT, eventType TEXT, data TEXT);";

	/** SQL to create table tb_eventupload, This table stores last event upload time related data*/
	private static final String CREATE_TABLE_EVENT_UPLOAD = "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);"; //$NON-NLS-1$


	/** SQL to create table tb_tasks, This table stores Service task list*/
	private static final String CREATE_TABLE_TASKS = "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);"; //$NON-NLS-1$

	/** SQL to create table tb_policy, This table stores applications' policies*/
	private static final String CREATE_TABLE_POLICY = "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT);"; //$NON-NLS-1$

	/** SQL to create table tb_channelkeys, This table stores channel keys json string*/
	private static final String CREATE_TABLE_CHANNELKEYS = "CREATE TABLE tb_channelkeys(appid TEXT, channelsjson TEXT, ttl text);";

	/** SQL to create table tb_appregistration, This table stores apps' registration with CSP*/
	private static final String CREATE_TABLE_APP_REGISTRATION = "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, intent_filter TEXT, methodname TEXT);";

	/** SQL to create table tb_cdcstore */
	private static final String CREATE_TABLE_DCSTORE = "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);";

	/** SQL to create table tb_networkinfo */
	private static final String CREATE_TABLE_NETWORKINFO = "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);";

	/*** SQL to create the table tb_cdcapps*/
	private static final String CREATE_TABLE_CDCAPPS = "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);";

	/*** SQL to create the table tb_cdcnetworkmap */
	private static final String CREATE_TABLE_CDCNETWORKMAP = "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);";

	/*** SQL to create table tb_cdcdevices  */
	private static final String CREATE_TABLE_CDCDEVICES = "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT,host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT,raw_dhcpvendorname TEXT,extendedjson TEXT);";

	/*** SQL to create table tb_cdcproperties */
	private static final String CREATE_TABLE_CDCPROPERTIES = "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);";

	/**SQL to create table tb_cdcdiscoverycache*/
	private static final String CREATE_TABLE_CDCDISCOVERYCACHE = "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);";

	/**
	 * Each constant needs its own entry in the sql array; one left out is never executed.
	 */
	private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE tb_messages(message TEXT);"; //$NON-NLS-1$;

	/**
	 * There is no UNIQUE column, so merged or repeated inserts add rows rather than replace them.
	 */
	private static final String CREATE_TABLE_ANALYTICS = "CREATE TABLE tb_analytics(app_id TEXT, data TEXT);"; //$NON-NLS-1$;

	/**
	 * app_id is not UNIQUE here, so one app may hold several name/value rows, and repeated inserts
	 * add more.
	 */
	private static final String CREATE_TABLE_PARTNER_VALUES = "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);"; //$NON-NLS-1$;

	/** SQL to insert a row into table tb_keystore */
	private static final String INSERT_INTO_KEYSTORE1 = "INSERT INTO tb_keystore("+
														"app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) "+
														"VALUES('YOUR_APP_ID_1', "+
														"'YOUR_APP_KEY',"+
														"'YOUR_SHARED_KEY',"+
														"'YOUR_VENDOR_ID',"+
														"'1000',"+
														"'6',"+
														"'1',"+
														"'V1') ;"; //$NON-NLS-1$
	/**
	 * Both rows share every value except app_id. Since app_id is UNIQUE, the two must stay
	 * distinct or the second insert fails in onCreate.
	 */
	private static final String INSERT_INTO_KEYSTORE2 = "INSERT INTO tb_keystore("+
														"app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) "+
														"VALUES('YOUR_APP_ID_2', "+
														"'YOUR_APP_KEY',"+
														"'YOUR_SHARED_KEY',"+
														"'YOUR_VENDOR_ID',"+
														"'1000',"+
														"'6',"+
														"'1',"+
														"'V1');"; //$NON-NLS-1$

	/**
	 * CspDbOpenHelper.onCreate runs these in array order, once per new database file, so the
	 * creates must come before the inserts into tb_keystore. The field is public and not final, so
	 * any replacement must happen before the file is first created. With the version fixed at 1,
	 * edits here do not alter existing files. Tables with a UNIQUE column (tb_keystore, tb_appid,
	 * tb_appData, tb_cdcstore, tb_networkinfo, tb_cdcdevices, tb_cdcproperties,
	 * tb_cdcdiscoverycache) reject a duplicate insert. So DBUtils.mergeDB skips rows whose key
	 * already exists, and overwriting needs replace.
	 */
	public static String[] sql = {CREATE_TABLE_ENVIRONMENT,
							CREATE_TABLE_CSP_INSTRUMENTATION,
							CREATE_TABLE_KEYSTORE+CREATE_TABLE_KEYSTORE_EXTRA+CREATE_TABLE_KEYSTORE_EXTRA1,
							CREATE_TABLE_SERVICE_DISCOVERY,
							CREATE_TABLE_APP_ID,
							CREATE_TABLE_APP_DATA,
							CREATE_TABLE_DEVICE_INFO,
							CREATE_TABLE_DEVICE_NONCE_INFO,
			                CREATE_TABLE_DEVICE_CALLBACK_INFO,
							CREATE_TABLE_EVENTS,
							CREATE_TABLE_EVENT_UPLOAD,
							CREATE_TABLE_TASKS,
							CREATE_TABLE_POLICY,
							CREATE_TABLE_CHANNELKEYS,
							CREATE_TABLE_APP_REGISTRATION,
							CREATE_TABLE_DCSTORE,
							CREATE_TABLE_NETWORKINFO,
							CREATE_TABLE_CDCAPPS,
							CREATE_TABLE_CDCNETWORKMAP,
							CREATE_TABLE_CDCDEVICES,
							CREATE_TABLE_CDCPROPERTIES,
							CREATE_TABLE_CDCDISCOVERYCACHE,
							CREATE_TABLE_MESSAGES,
							CREATE_TABLE_ANALYTICS,
							CREATE_TABLE_PARTNER_VALUES,
		                    INSERT_INTO_KEYSTORE1,
		                    INSERT_INTO_KEYSTORE2};

	
}
