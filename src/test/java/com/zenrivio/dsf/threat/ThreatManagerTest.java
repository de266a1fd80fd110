package com.zenrivio.dsf.threat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.actions.DeleteFileAction;
import com.zenrivio.dsf.threat.actions.TrustAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreatManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The media store DeleteFileAction updates after deleting a file. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private static Threat fileThreat(File file) {
        return Threat.create(ContentType.FILE.getTypeString(), file.getPath(), Threat.Type.Virus,
                "Test.Virus", "", file.getPath(), 10, file.getName());
    }

    @Test
    public void actionsRemoveTheRecordOnlyWhenTheyApplyAndSucceed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        SingleInstanceActionFactory factory = new SingleInstanceActionFactory(context);
        factory.registerAction(new DeleteFileAction(context), 4);
        factory.registerAction(new TrustAction(), 12);
        ThreatManager tm = ThreatManager.getInstance();
        tm.init(context, factory);

        File deleted = folder.newFile("infected.apk");
        Threat first = fileThreat(deleted);
        tm.reportThreat(first);
        assertTrue(tm.isInfected(first.getInfectedObjUri()));
        assertTrue(tm.doSyncAction(ActionType.Delete.getTypeString(), first, null));
        assertFalse(deleted.exists());
        assertFalse(tm.isInfected(first.getInfectedObjUri()));

        File kept = folder.newFile("kept.apk");
        Threat second = fileThreat(kept);
        tm.reportThreat(second);
        // no quarantine action exists for files: the record stays
        assertFalse(tm.doSyncAction(ActionType.Quarantine.getTypeString(), second, null));
        assertTrue(tm.isInfected(second.getInfectedObjUri()));
        assertTrue(tm.doSyncAction(ActionType.Trust.getTypeString(), second, null));
        assertTrue(kept.exists());
        assertFalse(tm.isInfected(second.getInfectedObjUri()));
    }
}
