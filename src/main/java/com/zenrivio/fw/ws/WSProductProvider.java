/*
 * Serves read-only product identity values to the storage framework by key, computing each one on
 * demand from ConfigManager and PolicyManager instead of keeping any of its own. contains names
 * the fourteen keys it answers, and each typed getter maps a key to a private lookup, otherwise
 * returning the caller's default unchanged. No editor is offered, and backup, restore, reset and
 * listeners do nothing. upgrade acts only when the version rises and configuration asks for the
 * upsell reset.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Set;

class WSProductProvider implements Storage {

    /**
     * Application context, so this long-lived provider does not keep the caller's Activity or
     * Service alive.
     */
    private final Context mContext;

    public WSProductProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Keys are matched case-sensitively, and each key is served by exactly one typed getter:
     * is_flex only through getBoolean, product_account_subscription only through getInt, the rest
     * through getString.
     */
    public boolean contains(String key) {
        return key.equals("product_name") ||
                key.equals("product_alias") ||
                key.equals("product_id") ||
                key.equals("product_affid") ||
                key.equals("product_sku") ||
                key.equals("is_flex") ||
                key.equals("force_registration") ||
                key.equals("force_tablet") ||
                key.equals("force_phone") ||
                key.equals("activation_code") ||
                key.equals("install_id") ||
                key.equals("provisioning_id") ||
                key.equals("product_encrypted_key") ||
                key.equals("product_account_subscription");
    }

    public Map<String, ?> getAll() {
        return null;
    }

    /**
     * An unmatched key, or a known key asked for through the wrong type, returns the caller's ret
     * untouched.
     */
    public boolean getBoolean(String key, boolean ret) {
        if (key.equals("is_flex"))
            ret = isFlex();
        else if (key.equals("force_registration"))
            ret = isForceRegistration();
        else if (key.equals("force_tablet"))
            ret = isForceTablet();
        else if (key.equals("force_phone"))
            ret = isForcePhone();
        return ret;
    }

    public void backup(ObjectOutputStream out) {
    }

    public void restore(ObjectInputStream in, int object_version) {
    }

    public float getFloat(String key, float ret) {
        return ret;
    }

    public int getInt(String key, int ret) {
        if (key.equals("product_account_subscription"))
            ret = getProductAccountSubscription();
        return ret;
    }

    public long getLong(String key, long ret) {
        return ret;
    }

    public String getName() {
        return "provider.product";
    }

    /**
     * A lookup result replaces ret even when it is null, so a missing value comes back as null
     * rather than as the caller's default.
     */
    public String getString(String key, String ret) {
        if (key.equals("product_name"))
            ret = getProductName();
        else if (key.equals("product_alias"))
            ret = getProductAlias();
        else if (key.equals("product_id"))
            ret = getProductId();
        else if (key.equals("product_affid"))
            ret = getProductAffId();
        else if (key.equals("product_sku"))
            ret = getProductSku();
        else if (key.equals("activation_code"))
            ret = getProductActivationCode();
        else if (key.equals("install_id"))
            ret = getProductInstallId();
        else if (key.equals("provisioning_id"))
            ret = getProductProvisionId();
        else if (key.equals("product_encrypted_key"))
            ret = getProductEncryptedKey();
        return ret;
    }

    public Set<String> getStringSet(String key, Set<String> ret) {
        return ret;
    }

    /**
     * Values are never stored here, only read from ConfigManager and PolicyManager on each
     * request.
     */
    public boolean isBackupable() {
        return false;
    }

    public boolean isSelfManaged() {
        return true;
    }

    public void registerOnStorageChangeListener(Listener listener) {
    }

    public void reset() {
    }

    public Editor transaction() {
        return null;
    }

    public void unregisterOnStorageChangeListener(Listener listener) {
    }

    /**
     * Runs only on a real upgrade. A call from 5 to 5 does nothing, while a call from 4 to 5
     * resets the upsell manager if RESET_UPSELL_CADENCE_ON_UPGRADE is on.
     */
    public void upgrade(int oldvers, int newvers) {
        if (newvers > oldvers && ConfigManager.getInstance(mContext).
                getBooleanConfig(ConfigManager.Configuration.RESET_UPSELL_CADENCE_ON_UPGRADE)) {
            UpsellNotificationManager.getInstance(mContext).resetUpsellManager();
        }
    }

    /**
     * The affiliate id is the text before the first comma of the product id pair, so "12,34" gives
     * "12". A null pair throws inside the try, and the result stays "".
     */
    private final String getProductAffId() {
        String productId = getProductId();
        String affId = "";
        try {
            affId = productId.split(",")[0];
        } catch (Exception e) {
        }
        return affId;
    }

    private final String getProductAlias() {
        return "mms";
    }

    /**
     * Prefers the unified pair. When that is empty, null or the literal text "null", the tablet or
     * phone pair is chosen by PolicyManager's isTablet, and that value is returned with no further
     * check.
     */
    private final String getProductId() {
        // check for unified build to return generic affid-sku pair
        String affIdSkuPair = ConfigManager.getInstance(mContext).
                getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED);
        if (TextUtils.isEmpty(affIdSkuPair) || "null".equalsIgnoreCase(affIdSkuPair)) {
            ConfigManager.Configuration affID_Sku_PAIR_Config;
            boolean isTablet = PolicyManager.sharedInstance(mContext).isTablet();
            if (isTablet) {
                affID_Sku_PAIR_Config = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
            } else {
                affID_Sku_PAIR_Config = ConfigManager.Configuration.AFFID_SKU_PAIR;
            }
            affIdSkuPair = ConfigManager.getInstance(mContext).
                    getStringConfig(affID_Sku_PAIR_Config);
        }
        return affIdSkuPair;
    }

    private final String getProductInstallId() {
        return PolicyManager.sharedInstance(mContext).getActivationInstallID();
    }

    private final String getProductName() {
        return PolicyManager.sharedInstance(mContext).getAppName();
    }

    private final String getProductProvisionId() {
        return PolicyManager.sharedInstance(mContext).getProvisioningId();
    }

    /**
     * The SKU is the second comma field, so "12,34" and "12,34,56" both give "34". A pair without
     * a comma, such as "12", throws ArrayIndexOutOfBoundsException inside the try, so the result
     * stays "".
     */
    private final String getProductSku() {
        String productId = getProductId();
        String sku = "";
        try {
            sku = productId.split(",")[1];
        } catch (Exception e) {
        }
        return sku;
    }

    private final String getProductActivationCode() {
        return PolicyManager.sharedInstance(mContext).getActivationCode();
    }

    private String getProductEncryptedKey() {
        return PolicyManager.sharedInstance(mContext).
                getEncryptedProductKey();
    }

    private final boolean isFlex() {
        return ConfigManager.getInstance(mContext).
                getBooleanConfig(ConfigManager.Configuration.IS_FLEX);
    }

    private final boolean isForcePhone() {
        return ConfigManager.getInstance(mContext).
                getBooleanConfig(ConfigManager.Configuration.FORCE_PHONE);
    }

    private final boolean isForceRegistration() {
        return ConfigManager.getInstance(mContext).
                getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
    }

    private final boolean isForceTablet() {
        return ConfigManager.getInstance(mContext).
                getBooleanConfig(ConfigManager.Configuration.FORCE_TABLET);
    }

    private int getProductAccountSubscription() {
        return PolicyManager.sharedInstance(mContext).getAccountSubscription();
    }
}
