/*
 * Opens the app's SQLite file and runs SQL with each bound value encrypted by CryptoUtil under a
 * key made from its column name. Writes go through runStatement, which opens and closes the
 * database on each call. query encrypts its search values the same way, so they compare against
 * stored ciphertext, and returns an open cursor whose text the caller decrypts. Tables are created
 * on first open only for the name repository.db.
 */
package jp.co.garleren.rightsmanagement.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * ライセンスデータベース操作
 */
public class RepositoryDatabase extends SQLiteOpenHelper {

    /**
     * Checked in onCreate to decide whether to create the license tables.
     */
    private String dbName = "";
    private Context context = null;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param name データベース名
     * @param version バージョン
     */
    public RepositoryDatabase(Context context, String name, int version) {
        super(context, name, null, version);
        dbName = name;
        this.context = context;
    }

    /**
     * テーブル作成.
     * @param db データベース
     */
    private void createTables(SQLiteDatabase db) {
        // The tables are created only if the repository.db file is present when onCreate runs.
        if (context.getDatabasePath("repository.db").exists()) {
            // Every column is TEXT because each value is stored as Base64 ciphertext or as empty
            // text.
            db.execSQL("Create Table SYSTEM_INFO('ID' TEXT PRIMARY KEY ,'GUID' TEXT ,'VERSION' TEXT );");
            db.execSQL("Create Table LICENSE('PRODUCT_ID' TEXT PRIMARY KEY ,'LICENSE' TEXT ,'NEXT_AUTH_DATE' TEXT ,'LICENSE_TYPE' TEXT ,'FORCE_TYPE' TEXT ,'POPUP_TYPR' TEXT ,'RESPONSE_XML' TEXT ,'PRODUCT_NAME' TEXT ,'PRODUCT_VERSION' TEXT );");
        }
    }

    /**
     * ステートメント実施.
     *
     * @param sql SQL
     * @param columns 列略称
     * @param values  値
     * @throws UnsupportedEncodingException 例外
     */
    private void runStatement(final String sql, final String[] columns, final Object[] values) throws UnsupportedEncodingException  {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ArrayList<String> insertParams = new ArrayList<String>();
            // columns drives the loop, so values needs at least as many entries in the same order;
            // values[i] is turned into text and encrypted with the key of columns[i].
            for (int i = 0; i < columns.length; i++) {
                if (values[i] != null) {
                    insertParams.add(
                            CryptoUtil.encrypt(String.valueOf(values[i]), CryptoUtil.createKey(columns[i])));
                } else {
                    // Null is stored as empty text without encryption.
                    insertParams.add("");
                }
            }
            db.execSQL(sql, insertParams.toArray());
        } finally {
            if (db != null) {
                // Closed after every statement; the next call opens it again.
                db.close();
            }
        }
    }

    /**
     * 検索.
     *
     * @param sql SQL
     * @param columns 列略称
     * @param values  値
     * @return Cursor
     * @throws UnsupportedEncodingException 例外
     */
    public Cursor query(final String sql, final String[] columns, final String[] values) throws UnsupportedEncodingException {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            if (columns != null) {
                ArrayList<String> selectParams = new ArrayList<String>();
                for (int j = 0; j < columns.length; j++) {
                    // Each search value is encrypted with its column's key, so the SQL compares it
                    // against stored ciphertext.
                    selectParams.add(CryptoUtil.encrypt(values[j], CryptoUtil.createKey(columns[j])));
                }
                cursor = db.rawQuery(sql, selectParams.toArray(new String[0]));
            } else {
                // Null columns means the query has no parameters.
                cursor = db.rawQuery(sql, null);
            }
            LogUtil.logDebug("SQL="+sql);
            LogUtil.logDebug("PARAMS="+values);
            LogUtil.logDebug("cnt"+cursor.getCount());
        } finally {
            // The database stays open when a cursor is returned so the cursor can still be read;
            // the caller closes the cursor.
            if (db != null && cursor == null) {
                db.close();
            }
        }
        return cursor;

    }

    /**
     * 挿入.
     *
     * @param sql SQL
     * @param columns 列略称
     * @param values  値
     * @throws UnsupportedEncodingException 例外
     */
    public void insertOrReplace(final String sql, final String[] columns, final Object[] values) throws UnsupportedEncodingException {
        // Insert and update differ only in the SQL passed in; both bind their values through
        // runStatement.
        this.runStatement(sql, columns, values);
    }

    /**
     * 更新.
     *
     * @param sql SQL
     * @param columns 列略称
     * @param values  値
     * @throws UnsupportedEncodingException 例外
     */
    public void update(final String sql, final String[] columns, final Object[] values) throws UnsupportedEncodingException {
        this.runStatement(sql, columns, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.logDebug("DB Create");

        // Only the license database gets tables.
        if ("repository.db".equals(dbName)) {
            // ライセンスデータベース
            this.createTables(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
