package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageFunctionalityManagerTest {

    /** An SMS inbox whose rows the test sets. */
    public static class SmsProvider extends ContentProvider {
        static int rows = 0;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "body" });
            for (int i = 0; i < rows; i++) {
                cursor.addRow(new Object[] { i, "hello" });
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void firstIncomingMessageTurnsMessageFunctionalityOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        SmsProvider.rows = 0;

        MessageFunctionalityManager manager = MessageFunctionalityManager.getInstance(context);
        manager.init();
        assertFalse(manager.hasMessageFunctionality());

        SmsProvider.rows = 1;
        context.getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
        long end = System.currentTimeMillis() + 10000;
        while (!manager.hasMessageFunctionality() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(manager.hasMessageFunctionality());
    }
}
