/*
 * Keeps one system record and per-product license records in a local SQLite database, with each
 * non-null value encrypted under a key made from its column name. fetchLicense and fetchGuid reset
 * the shared licenseData field and fill it from the stored rows, using a per-field default when a
 * value fails to decrypt or parse. updateLicenseInfo changes that same object and setRecord
 * replaces it; insertLicense and updateLicense then write it back, so licenseData must be set by a
 * fetch or by setRecord before those three are called. Each value array from LicenseData must line
 * up by position with its column array, because every value is encrypted with the key of the
 * column at the same index.
 */
package jp.co.garleren.rightsmanagement.repository;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garleren.rightsmanagement.util.CryptoUtil;
import jp.co.garleren.rightsmanagement.util.LogUtil;
import jp.co.garleren.rightsmanagement.util.RepositoryDatabase;

/**
 * ライセンスリポジトリ
 */
public class LicenseRepository {

    /** SavedData */
    LicenseData licenseData;
    /**
     * Helper that encrypts bound values and runs the SQL; it is created once in the constructor
     * and shared by every read and write.
     */
    RepositoryDatabase database;
    Context context;

    /**
     * Constructor.
     * @param context context
     */
    public LicenseRepository(Context context) {
        // ライセンスデータ初期化
        this.licenseData = null;

        // データベース初期化
        this.database = null;
        this.context = context;
        // The name must stay "repository.db", because RepositoryDatabase.onCreate creates the
        // SYSTEM_INFO and LICENSE tables only for that name.
        this.database = new RepositoryDatabase(context, "repository.db", 1);
    }

    /**
     * inner class.
     */
    public static class LicenseData {
        /**
         * Written as the SYSTEM_INFO primary key; setValues and the load fallback both set it to
         * 1.
         */
        public int systemId;
        /** GUID */
        public String guid;
        /**
         * -1 on a new object; setValues and the load fallback use 1 instead.
         */
        public int systemVersion;
        /**
         * Primary key of LICENSE and the value that fetchLicense and updateLicense search by.
         */
        public String productId;
        /** ライセンス */
        public String license;
        /** 次回認証日 */
        public Date nextAuthDate;
        /** ライセンス種別 */
        public String licenseType;
        /**
         * Stored as decimal text; -1 on a new object, and 0 after setValues or a failed load.
         */
        public int forceType;
        /** ポップアップ種別 */
        public int popupType;
        /** レスポンスXML */
        public String responseXml;
        /** 商品名 */
        public String productName;
        /** 商品バージョン */
        public String productVersion;

        /**
         * コンストラクタ.
         */
        public LicenseData() {
            // SystemInfo
            systemId = 1;
            // Empty rather than null, so setValues treats the GUID as unset and takes the one
            // passed in.
            guid = "";
            systemVersion = -1;
            // LicenseInfo
            productId = null;
            license = null;
            // Stays null until setValues or loadLicense sets it. The value-array methods format
            // it, and formatting null throws, which insertLicense and updateLicense catch and
            // report as false.
            nextAuthDate = null;
            licenseType = null;
            forceType = -1;
            popupType = 0;
            responseXml = null;
            productName = null;
            productVersion = null;
        }

        /**
         * 値セット.
         * @param productId product_id
         * @param productVersion product_version
         * @param license license
         * @param guid guid
         */
        public void setValues(String productId, String productVersion, String license, String guid) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
            // GUIDは未設定の場合のみ上書きする
            this.systemId = 1;
            // Keeps a GUID already loaded by a fetch: a stored "abc" with argument "xyz" stays
            // "abc", while "" or null takes "xyz".
            if (this.guid == null || this.guid.length() <= 0) {
                this.guid = guid;
            }
            // Becomes 1 whatever version was loaded.
            this.systemVersion = 1;

            // LicenseInfo更新
            this.productId       = productId;
            this.license         = license;
            try {
                // parse reads from the start of the text and ignores the trailing time, so the
                // result is midnight of 1970/01/01 in the default time zone.
                this.nextAuthDate = sdf.parse("1970/01/01 00:00:00");
            } catch (Exception e) {
                this.nextAuthDate = null;
            }
            // Loaded values are reset here, so the next insert or update overwrites them in the
            // row; RepositoryDatabase writes null fields as empty text.
            this.licenseType     = null;
            this.forceType       = 0;
            this.popupType       = 1;
            this.responseXml     = null;
            this.productName     = null;
            this.productVersion  = productVersion;
        }

        /**
         * SystemInfo登録用の配列を返す.
         * @return  SystemInfo登録用
         */
        public Object[] getSystemInfoValues() {
            // The order ID, GUID, VERSION matches getSystemInfoColumns and the SYSTEM_INFO insert;
            // the ints are later turned into text with String.valueOf before encryption.
            return new Object[]{
                    Integer.valueOf(this.systemId),
                    this.guid,
                    Integer.valueOf(this.systemVersion)};
        }

        /**
         * ライセンス登録用の配列を返す.
         * @return  ライセンス登録用
         */
        public Object[] getLicenseValues() {
            // Only the date part is written, so a date read back by loadLicense is midnight of
            // that day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String date = sdf.format(this.nextAuthDate);
            // Nine values in the order of getLicenseColumns and the INSERT placeholders.
            return new Object[]{
                    this.productId,
                    this.license,
                    date,
                    this.licenseType,
                    Integer.valueOf(this.forceType),
                    Integer.valueOf(this.popupType),
                    this.responseXml,
                    this.productName,
                    this.productVersion};
        }

        /**
         * ライセンス更新用の配列を返す.
         * @return  ライセンス更新用
         */
        public Object[] getLicenseUpdateValues() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String date = sdf.format(this.nextAuthDate);
            // The same nine values plus productId again for the WHERE placeholder; because SET and
            // WHERE both take productId, an update never moves a row to another product id.
            return new Object[]{
                    this.productId,
                    this.license,
                    date,
                    this.licenseType,
                    Integer.valueOf(this.forceType),
                    Integer.valueOf(this.popupType),
                    this.responseXml,
                    this.productName,
                    this.productVersion,
                    this.productId};
        }
    }

    /**
     * ライセンス取得.
     * @param productId product_id
     * @param productVersion product_version
     * @return ライセンスデータ
     */
    public LicenseData fetchLicense(String productId, String productVersion) {
        Cursor systemCursor = null;
        Cursor licenseCursor = null;
        LicenseData result = null;
        LogUtil.logDebug("getResponseStart");

        // 初期化
        this.licenseData = null;
        // A fresh object for each call, so fields from an earlier fetch or setRecord never carry
        // into this result.
        this.licenseData = new LicenseData();

        try {
            // SYSTEM_INFO
            systemCursor = this.database.query("Select * From SYSTEM_INFO", null, null);

            // LICENSE
            String selectLicense = "Select * From LICENSE Where PRODUCT_ID = ?;";
            // The column name tells RepositoryDatabase which key to encrypt productId with, so the
            // WHERE compares ciphertext with ciphertext.
            String[] columns = new String[]{"PRODUCT_ID"};
            String[] values = new String[]{productId};
            licenseCursor = this.database.query(selectLicense, columns, values);

            // Both loads run before the check, so licenseData keeps whatever each table held even
            // when the other table was empty. The caller then gets null, but updateLicenseInfo and
            // insertLicense can still build on that partial object.
            Boolean systemFlg = this.loadSystemInfo(systemCursor);
            Boolean licenseFlg = this.loadLicense(licenseCursor, productId, productVersion);

            if (systemFlg && licenseFlg) {
                result = this.licenseData;
            } else {
                result = null;
            }
        } catch (Exception e) {
            // A failed query or load leaves result null; licenseData may still hold the fields
            // loaded before the failure.
            LogUtil.logError(e.toString());
        } finally {
            // RepositoryDatabase hands back open cursors, so they are closed here whether or not
            // an exception occurred.
            if (systemCursor != null) {
                systemCursor.close();
            }
            if (licenseCursor != null) {
                licenseCursor.close();
            }
        }
        return result;
    }

    /**
     * SystemInfoデータを読み込む.
     * @param systemCursor system_cursor
     * @return 成否をboolean値で返す
     */
    private boolean loadSystemInfo(Cursor systemCursor) {
        // Only the first row is read.
        LogUtil.logDebug("setSystemInfoStart:" + systemCursor.getCount());
        // SystemInfo
        if (systemCursor.getCount() > 0) {
            systemCursor.moveToFirst();
            // ID
            try {
                // Each field has its own try block, so a value that fails to decrypt or is not a
                // number falls back on its own while the others still load.
                this.licenseData.systemId = Integer.parseInt(
                        CryptoUtil.decrypt(
                                systemCursor.getString(systemCursor.getColumnIndex("ID")),
                                CryptoUtil.createKey("ID")));
                LogUtil.logDebug("id:" + this.licenseData.systemId);
            } catch (Exception e) {
                // 復号化失敗した場合は初期値設定
                LogUtil.logWarning("decodeErr:id");
                // The fallback is 1, not the constructor's value; VERSION below does the same.
                this.licenseData.systemId = 1;
            }
            // GUID
            try {
                this.licenseData.guid = CryptoUtil.decrypt(
                        systemCursor.getString(systemCursor.getColumnIndex("GUID")),
                        CryptoUtil.createKey("GUID"));
                LogUtil.logDebug("guid:" + this.licenseData.guid);
            } catch (Exception e) {
                // 復号化失敗した場合は初期値設定
                LogUtil.logWarning("decodeErr:guid");
                // Empty, so a later setValues will accept a new GUID.
                this.licenseData.guid = "";
            }
            // VERSION
            try {
                this.licenseData.systemVersion = Integer.parseInt(
                        CryptoUtil.decrypt(
                                systemCursor.getString(systemCursor.getColumnIndex("VERSION")),
                                CryptoUtil.createKey("VERSION")));
                LogUtil.logDebug("version:" + this.licenseData.systemVersion);
            } catch (Exception e) {
                // 復号化失敗した場合は初期値設定
                LogUtil.logWarning("decodeErr:version");
                this.licenseData.systemVersion = 1;
            }
            // True whenever a row exists, even if every field used its fallback.
            return true;
        }
        // With no row, licenseData keeps the constructor defaults, including the empty GUID.
        return false;
    }

    /**
     * ライセンスデータを読み込む.
     * @param licenseCursor license_cursor
     * @param productId product_id
     * @param productVersion product_version
     * @return 成否をboolean値で返す
     */
    private boolean loadLicense(Cursor licenseCursor, String productId, String productVersion) {
        LogUtil.logDebug("setLicenseStart:" + licenseCursor.getCount());
        // Parses the stored yyyy/MM/dd text; the read below and its fallback share it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        // License
        if (licenseCursor.getCount() > 0) {
            // Only the first matching row is used; PRODUCT_ID is the primary key of the table.
            licenseCursor.moveToFirst();
            // PRODUCT_ID
            try {
                this.licenseData.productId = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("PRODUCT_ID")),
                        CryptoUtil.createKey("PRODUCT_ID"));
                LogUtil.logDebug("productId:" + this.licenseData.productId);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:productId");
                // Falls back to the requested id, so later writes still target that product.
                this.licenseData.productId = productId;
            }
            // LICENSE
            try {
                this.licenseData.license = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("LICENSE")),
                        CryptoUtil.createKey("LICENSE"));
                LogUtil.logDebug("license:" + this.licenseData.license);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:license");
                this.licenseData.license = null;
            }
            // NEXT_AUTH_DATE
            try {
                String nextAuthDateStr = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("NEXT_AUTH_DATE")),
                        CryptoUtil.createKey("NEXT_AUTH_DATE"));
                // A parse failure also goes to the fallback, not only a decrypt failure.
                this.licenseData.nextAuthDate = sdf.parse(nextAuthDateStr);
                LogUtil.logDebug("nextAuthDate:" + this.licenseData.nextAuthDate);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:nextAuthDate");
                try {
                    // The earliest date is used instead of null, so getLicenseValues can still
                    // format the object.
                    this.licenseData.nextAuthDate = sdf.parse("1970/01/01");
                } catch (Exception e2) {
                    this.licenseData.nextAuthDate = null;
                }
            }
            // LICENSE_TYPE
            try {
                this.licenseData.licenseType = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("LICENSE_TYPE")),
                        CryptoUtil.createKey("LICENSE_TYPE"));
                LogUtil.logDebug("licenseType:" + this.licenseData.licenseType);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:licenseType");
                this.licenseData.licenseType = null;
            }
            // FORCE_TYPE
            try {
                this.licenseData.forceType = Integer.parseInt(
                        CryptoUtil.decrypt(
                                licenseCursor.getString(licenseCursor.getColumnIndex("FORCE_TYPE")),
                                CryptoUtil.createKey("FORCE_TYPE")));
                LogUtil.logDebug("forceType:" + this.licenseData.forceType);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:forceType");
                // The fallbacks 0 here and 1 for popupType match what setValues writes, not the
                // constructor's -1 and 0.
                this.licenseData.forceType = 0;
            }
            // POPUP_TYPR
            try {
                // POPUP_TYPR is both the column name and the key seed, so it must match the table
                // and the writers' column arrays letter for letter.
                this.licenseData.popupType = Integer.parseInt(
                        CryptoUtil.decrypt(
                                licenseCursor.getString(licenseCursor.getColumnIndex("POPUP_TYPR")),
                                CryptoUtil.createKey("POPUP_TYPR")));
                LogUtil.logDebug("popupType:" + this.licenseData.popupType);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:popupType");
                this.licenseData.popupType = 1;
            }
            // RESPONSE_XML
            try {
                this.licenseData.responseXml = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("RESPONSE_XML")),
                        CryptoUtil.createKey("RESPONSE_XML"));
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:responseXml");
                this.licenseData.responseXml = null;
            }
            // PRODUCT_NAME
            try {
                this.licenseData.productName = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("PRODUCT_NAME")),
                        CryptoUtil.createKey("PRODUCT_NAME"));
                LogUtil.logDebug("productName:" + this.licenseData.productName);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:productName");
                this.licenseData.productName = null;
            }
            // PRODUCT_VERSION
            try {
                this.licenseData.productVersion = CryptoUtil.decrypt(
                        licenseCursor.getString(licenseCursor.getColumnIndex("PRODUCT_VERSION")),
                        CryptoUtil.createKey("PRODUCT_VERSION"));
                LogUtil.logDebug("productVersion:" + this.licenseData.productVersion);
            } catch (Exception e) {
                LogUtil.logWarning("decodeErr:productVersion");
                // Falls back to the caller's version, as productId does.
                this.licenseData.productVersion = productVersion;
            }
            // True once a matching row exists, whatever fields fell back.
            return true;
        }
        return false;
    }

    /**
     * ライセンス情報更新.
     * @param productId product_id
     * @param productVersion product_version
     * @param license license
     * @param guid guid
     */
    public void updateLicenseInfo(String productId, String productVersion, String license, String guid) {
        // licenseData must already be set by fetchLicense, fetchGuid or setRecord; this changes it
        // only in memory, and insertLicense or updateLicense stores it.
        this.licenseData.setValues(productId, productVersion, license, guid);
    }

    /**
     * レコードセット.
     * @param licenseData データ
     */
    public void setRecord(LicenseData licenseData) {
        this.licenseData = null;
        // Keeps the caller's reference, so changes the caller later makes to that object appear in
        // the next insert or update.
        this.licenseData = licenseData;
    }

    /**
     * ライセンス登録.
     * @return 成否をboolean値で返す
     */
    public boolean insertLicense() {
        LogUtil.logDebug("DatabaseInsertStart");
        boolean result = true;
        // Each statement goes through its own runStatement call, so if the LICENSE write fails,
        // the SYSTEM_INFO row already written stays and false is returned.
        try {
            // SystemInfo
            this.database.insertOrReplace("Insert or Replace into SYSTEM_INFO(ID,GUID,VERSION) values (?,?,?);", this.getSystemInfoColumns(), this.licenseData.getSystemInfoValues());
            // License
            this.database.insertOrReplace("Insert or Replace into LICENSE(PRODUCT_ID,LICENSE,NEXT_AUTH_DATE,LICENSE_TYPE,FORCE_TYPE,POPUP_TYPR,RESPONSE_XML,PRODUCT_NAME,PRODUCT_VERSION) values (?,?,?,?,?,?,?,?,?);", this.getLicenseColumns(), this.licenseData.getLicenseValues());
        } catch (Exception e) {
            LogUtil.logError(e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Guid取得.
     * @param productId product_id
     * @param productVersion product_version
     * @return Guid
     */
    public String fetchGuid(String productId, String productVersion) {
        String result = null;
        Cursor systemCursor = null;
        LogUtil.logDebug("getGuidStart");

        // 初期化
        this.licenseData = null;
        // Replaces any earlier licenseData, so a following updateLicenseInfo starts from defaults
        // plus the stored system fields.
        this.licenseData = new LicenseData();
        try {
            // SYSTEM_INFO
            systemCursor = this.database.query("Select * From SYSTEM_INFO", null, null);

            boolean systemFlg = this.loadSystemInfo(systemCursor);

            if (systemFlg) {
                // Can be "" when the GUID failed to decrypt; null means there was no row or an
                // exception occurred.
                result = this.licenseData.guid;
            }
        } catch (Exception e) {
            LogUtil.logError(e.toString());
        } finally {
            if (systemCursor != null) {
                systemCursor.close();
            }
        }
        return result;
    }

    /**
     * ライセンス更新.
     * @return 成否をboolean値で返す
     */
    public boolean updateLicense() {
        LogUtil.logDebug("DatabaseUpdateStart");
        boolean result = true;
        // execSQL gives no row count, so the result is true even when no row has the product id.
        try {
            // License更新
            this.database.update(
                    "Update LICENSE set PRODUCT_ID = ?,LICENSE = ?,NEXT_AUTH_DATE = ?,LICENSE_TYPE = ?,FORCE_TYPE = ?,POPUP_TYPR = ?,RESPONSE_XML = ?,PRODUCT_NAME = ?,PRODUCT_VERSION = ? Where PRODUCT_ID = ?",
                    this.getLicenseUpdateColumns(), this.licenseData.getLicenseUpdateValues());
        } catch (Exception e) {
            LogUtil.logError(e.toString());
            result = false;
        }

        return result;
    }

    /**
     * SYSTEM_INFOカラム.
     * @return 各要素のString配列
     */
    public String[] getSystemInfoColumns() {
        // Same order as getSystemInfoValues; each name also seeds the key for that column.
        return new String[]{
                "ID",
                "GUID",
                "VERSION"};
    }

    /**
     * LICENSEカラム.
     * @return 各要素のString配列
     */
    public String[] getLicenseColumns() {
        return new String[]{
                "PRODUCT_ID",
                "LICENSE",
                "NEXT_AUTH_DATE",
                "LICENSE_TYPE",
                "FORCE_TYPE",
                "POPUP_TYPR",
                "RESPONSE_XML",
                "PRODUCT_NAME",
                "PRODUCT_VERSION"};
    }

    /**
     * LICENSE更新カラム.
     * @return 各要素のString配列
     */
    public String[] getLicenseUpdateColumns() {
        // Ten names for the ten placeholders; the last PRODUCT_ID encrypts the WHERE value with
        // the same key as the stored column.
        return new String[]{
                "PRODUCT_ID",
                "LICENSE",
                "NEXT_AUTH_DATE",
                "LICENSE_TYPE",
                "FORCE_TYPE",
                "POPUP_TYPR",
                "RESPONSE_XML",
                "PRODUCT_NAME",
                "PRODUCT_VERSION",
                "PRODUCT_ID"};
    }
}
