package com.zenrivio.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.zenrivio.app.MainActivity;
import com.zenrivio.cleaner.storage.ApkScanner;
import com.zenrivio.cleaner.storage.BigFileScanner;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.fileinfo.FilesInfoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storage cleaner from the optimise pane's storage entry (so_main): its junk files, app
 * manager and user data tabs over one scan of the external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StorageCleanerJobTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = Screens.started();
        // The user has let the app use the storage.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theScanShowsTheJunkByKindAndDeleteCleansTheCheckedKinds() throws Exception {
        final File cache = file("Android/data/com.example.game/cache/img.dat", 700000);
        final File thumbnail = file("DCIM/.thumbnails/t.jpg", 300000);
        final File apk = file("Music/game.apk", 2000000);
        final File download = file("Download/song.mp3", 500000);
        file("Movies/big.mp4", 20000000);
        final MainActivity main = Screens.open(mApp, "mcafee.intent.action.main.sysoptimize");
        Screens.tap(main, "Storage");
        Screens.run(3);
        List<String> shown = Screens.texts(main);
        // Junk: all four kinds; the app caches and thumbnails are checked at first.
        assertTrue(shown.toString(), shown.contains("Free up 3.3 MB"));
        assertTrue(shown.toString(), shown.contains("Selected: 976.6 KB"));
        // User data: the file over the big-file threshold (10 MB).
        assertTrue(shown.toString(), shown.contains("Files over 10 MB"));
        assertTrue(shown.contains("Size: 19.1 MB"));

        Screens.tap(main, "Delete");
        assertTrue(Screens.texts(main).toString(), Screens.texts(main).contains("Freed 976.6 KB"));
        assertFalse(cache.exists());
        assertFalse(thumbnail.exists());
        assertTrue(apk.exists() && download.exists());
        Screens.run(5);
        shown = Screens.texts(main);
        assertTrue(shown.toString(), shown.contains("Installed APK files") && shown.contains("Downloads"));
        assertTrue(shown.toString(), shown.contains("Free up 2.4 MB"));
    }

    @Test
    public void anApkIsJunkWhenItsAppIsInstalledAtTheSameOrANewerVersionOrItCannotBeRead() throws Exception {
        final ApkScanner scanner = new ApkScanner();
        scanner.init(mApp, null);
        // Robolectric's package manager reads no archive: an unreadable one is junk.
        assertTrue(scanner.match(file("Download/broken.apk", 10)));
        assertFalse(scanner.match(file("Download/notes.txt", 10)));
        // A file of at least the threshold is big; a smaller one is not.
        final BigFileScanner big = new BigFileScanner(1000);
        assertTrue(big.match(file("Movies/a.mp4", 1000)));
        assertFalse(big.match(file("Movies/b.mp4", 999)));
        assertEquals(10L << 20, StorageCleanManager.getBigFileThreshold(mApp));
    }

    @Test
    public void theServicesObserversAreToldOfAServiceAddedOrRemoved() {
        final FileInfoServiceManager manager = new FileInfoServiceManager();
        final List<Object> told = new ArrayList<>();
        manager.addObserver((observable, data) -> told.add(data));
        final FilesInfoService service = new AllFilesInfoService(mApp, FileInfoServiceManager.NAME_JUNKFILES);
        manager.addService(service);
        manager.removeService(service);
        assertEquals(Arrays.asList(service, service), told);
    }

    static File file(String path, long bytes) throws Exception {
        final File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }
}
