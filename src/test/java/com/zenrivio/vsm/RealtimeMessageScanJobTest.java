package com.zenrivio.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.SmsMessageScanObj;
import com.zenrivio.utils.phone.standin.PhoneProviders;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A new SMS in the phone's messages is scanned by the realtime message scan (on by default, with
 * READ_SMS): the message holding a signature is a threat, the clean one is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeMessageScanJobTest {

    private static ThreatMgr threats(Application app) {
        return (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
    }

    private static long sms(Application app, String from, String body) {
        final ContentValues sms = new ContentValues();
        sms.put("address", from);
        sms.put("body", body);
        sms.put("date", System.currentTimeMillis());
        sms.put("read", 0);
        return android.content.ContentUris.parseId(
                app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms));
    }

    @Test
    public void aNewMessageIsScanned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_SMS");
        PhoneProviders.install();
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        // the clean message comes first: it is scanned before the other, in the same pass
        sms(app, "5550111", "see you at noon");
        final long bad = sms(app, "5550100", "see xxMALWxx");
        assertTrue(VsmTry.until(() -> !threats(app).getAllThreatList().isEmpty()));
        final java.util.List<Threat> found = threats(app).getAllThreatList();
        assertEquals(1, found.size());
        assertEquals("Test.Malw", found.get(0).getName());
        assertEquals("sms", found.get(0).getInfectedObjType());
        assertTrue(found.get(0).getInfectedObjID().startsWith(bad + ":"));
    }

    @Test
    public void aMessageWithAnAccentIsNamedAsWritten() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "subject", "body", "address", "date", "type"});
        cursor.addRow(new Object[] {1, null, "caf\u00e9 xxMALWxx", "5550100", 0L, 1});
        cursor.moveToFirst();
        assertEquals("caf\u00e9 xxMALWxx",
                new SmsMessageScanObj(RuntimeEnvironment.getApplication(), cursor).getDisplayName());
    }
}
