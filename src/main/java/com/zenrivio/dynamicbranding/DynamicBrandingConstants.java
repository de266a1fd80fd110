package com.zenrivio.dynamicbranding;

/**
 * Groups storage keys, defaults and request result codes. Result codes 0 to 9 are consecutive;
 * FAILED_EXCEPTION uses Integer.MAX_VALUE so it cannot collide with a numbered code. Unlike the
 * other codes, FAILED_CONTENT_NOTFOUND is package-private.
 */
public final class DynamicBrandingConstants {

	/**
	 * PROPERTY_ values are keys in the "branding.cfg" storage; changing a key string leaves values
	 * saved under the old key unread. DEFAULT_ values are package-private fallbacks.
	 * DEFAULT_GENERAL_STORAGE and DEFAULT_CONFIG_STORAGE both name "legacy.config_manager", the
	 * storage DynamicBrandingConfigSettings migrates legacy values from.
	 */
	public final static class Config {
		/** Storage name */
		public static final String STORAGE_NAME = "branding.cfg";

		/**
		 * Name of the storage name that contains organization provisioning
		 * properties
		 */
		public static final String PROPERTY_PROVISION_STORAGE = "provision_storage";

		/** Default value of storage containing organization provisioning configurations */
		static final String DEFAULT_PROVISION_STORAGE = null;

		/** Name of the storage that contains general configurations */
		public static final String PROPERTY_GENERAL_STORAGE = "gen_storage";

		/** Default value of storage containing general configurations */
		static final String DEFAULT_GENERAL_STORAGE = "legacy.config_manager";

		/** Name of the storage that contains OEM specific configurations */
		public static final String PROPERTY_CONFIG_STORAGE = "cfg_storage";

		/** Default value of storage containing OEM specific configurations */
		static final String DEFAULT_CONFIG_STORAGE = "legacy.config_manager";

		/** Name of the property uses to store content version. */
		static final String PROPERTY_CONTENT_VERSION = "content_version";

		/** Name of the property uses to store secondary content version. */
		final static String PROPERTY_SECONDARY_CONTENT_VERSION = "secondary_version";

		/** Name of the property name used to get Branding URL. */
		public static final String PROPERTY_BRANDING_URL = "branding_url";

		/** Default value of branding URL */
		static final String DEFAULT_BRANDING_URL = "https://branding.example/branding";

		/** Name of the property name used to get Secondary Branding URL. */
		public static final String PROPERTY_SECONDARY_BRANDING_URL = "secondary_url";

		/** Default value of secondary branding URL */
		static final String DEFAULT_SECONDARY_BRANDING_URL = "https://resource.example/resource";

		/**
		 * Name of the property name used to tell is secondary branding
		 * activated.
		 */
		public static final String PROPERTY_SECONDARY_BARNDING = "secondary_branding";

		/** Default value of secondary branding property */
		final static boolean DEFAULT_SECONDARY_BARNDING = true;

		/** Name of the property name used to for force branding flag. */
		public static final String PROPERTY_FORCE_BRANDING = "force_branding";

		/** Default value of the force branding flag */
		final static boolean DEFAULT_FORCE_BRANDING = false;

		/**
		 * Name of the property name used to store the branding download
		 * directory name.
		 */
		public static final String PROPERTY_DOWNLOAD_FOLDER = "download_dir";

		/** Default value of the branding download directory name. */
		static final String DEFAULT_DOWNLOAD_FOLDER = "branding";

		/**
		 * Name of the property name used to store the secondary branding
		 * download directory name.
		 */
		public static final String PROPERTY_SECONDARY_DOWNLOAD_FOLDER = "secondary_dir";

		/** Default value of the secondary branding download directory name. */
		static final String DEFAULT_SECONDARY_DOWNLOAD_FOLDER = "plugin";

		/**
		 * Name of the property name used to store the retry interval in case of
		 * failed request sent to the branding server.
		 */
		public static final String PROPERTY_RETRY_INTERVAL = "retry_interval";

		/** Default value of the retry interval. */
		static final int DEFAULT_RETRY_INTERVAL = 36000;
	};

	/** Branding request results */
	public final static class Result {
		/** Request succeeded, and action was performed. */
		public static final int SUCCEEDED = 0;

		/** Authentication failed. */
		public static final int FAILED_AUTHENTICATION = 1;

		/** Request failed because of wrong headers. */
		public static final int FAILED_WRONG_HEADERS = 2;

		/** Request failed because of an invalid install id. */
		public static final int FAILED_INVALID_INSTALLID = 3;

		/** Request failed because the install id is already used. */
		public static final int FAILED_INSTALLID_ALREADYUSED = 4;

		/** Request failed because of an invalid branding id. */
		public static final int FAILED_INVALID_BRANDINGID = 5;

		/** Request failed because the provision was not found. */
		public static final int FAILED_PROVISION_NOTFOUND = 6;

		/** Request failed because of a mismatch. */
		public static final int FAILED_INVALID_MISMATCH = 7;

		/** Request failed for an unknown reason. */
		public static final int FAILED_UNKNOWN = 8;

		/** Request failed because the content was not found. */
		static final int FAILED_CONTENT_NOTFOUND = 9;

		/** Request failed, because of an exception. */
		public static final int FAILED_EXCEPTION = Integer.MAX_VALUE;
	}

    /**
     * Keys for the "branding.referrer" storage. The short value strings are what gets stored, so
     * existing data is read only while they stay unchanged.
     */
    public final static class Referrer {

        public static final String STORAGE_NAME = "branding.referrer";

        public static final String PROPERTY_PRODUCT_KEY = "pk";

        public static final String PROPERTY_ACCEPT_EULA = "eula";

        public static final String PROPERTY_SHARE_OS = "s_os";

        public static final String PROPERTY_INSTALL_ID = "iid";

        public static final String PROPERTY_BRANDING_ID = "bid";

        public static final String PROPERTY_FLOW = "flow";

        public static final String PROPERTY_SERIAL_KEY = "sk";

        public static final String PROPERTY_UTM_MEDIUM = "utm_medium";

        public static final String PROPERTY_CAMPAIGN_NAME = "campaign_name";

        public static final String PROPERTY_CAMPAIGN_URL = "campaign_url";

        public static final String PROPERTY_FORCE_PHONE = "force_phone";

        public static final String PROPERTY_FORCE_TABLET = "force_tablet";

        public static final String PROPERTY_UTM_SOURCE = "utm_source";

        public static final String PROPERTY_UTM_TERM = "utm_term";

    }

};
