/*
 * Drives deep links through AmStart.startLink and checks the media-store refresh route. The
 * trailing path is taken relative to external storage and every file under it is scanned,
 * recursing into subfolders. A double slash makes the path absolute. A link that stops before the
 * path logs an error and scans nothing. Scanned paths are read from ShadowMediaScannerConnection
 * and polled, because they may arrive after startLink returns.
 */
package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void mediaStoreRefreshScansEveryFileOfTheFolder() throws Exception {
        // The link's trailing "Music/Album" must resolve to this folder under the emulated
        // external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Music/Album");
        File sub = new File(folder, "Disc 2");
        // mkdirs on the subfolder also creates its parent, so this one call sets up both levels
        // for the recursion check.
        assertTrue(sub.mkdirs());
        File one = new File(folder, "one.mp3");
        File two = new File(sub, "two.mp3");
        assertTrue(one.createNewFile() && two.createNewFile());

        Activity activity = AmStart.startLink("https://deeplink.example/app/media_store/refresh/Music/Album");

        assertTrue(activity.isFinishing());
        // Polls for up to 100 × 50 ms = 5 s until both files are recorded.
        for (int i = 0; i < 100 && ShadowMediaScannerConnection.getSavedPaths().size() < 2; i++) {
            Thread.sleep(50);
        }
        // Comparing sets ignores scan order but still fails on any extra path, so the two folders
        // themselves must not be scanned.
        Set<String> expected = new HashSet<>();
        expected.add(one.getPath());
        expected.add(two.getPath());
        assertEquals(expected, ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void absolutePathAfterDoubleSlashIsScannedAsItIs() throws Exception {
        File file = File.createTempFile("song", ".mp3");

        // The temp path starts with "/", so stripping it and adding "/" yields
        // ".../refresh//tmp/songN.mp3". The scan must hit that absolute file, not a path under
        // external storage.
        AmStart.startLink("https://deeplink.example/app/media_store/refresh/" + "/" + file.getPath().substring(1));

        for (int i = 0; i < 100 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Set.of(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void linkWithTooFewSegmentsLogsAnErrorAndFinishes() throws Exception {
        // The link ends right after the route name, with no path segment.
        Activity activity = AmStart.startLink("https://deeplink.example/app/media_store");

        assertTrue(activity.isFinishing());
        // The missing segment must surface as a caught IndexOutOfBoundsException logged at ERROR
        // level, while the activity still finishes.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("DEEPLINK").get(0);
        assertEquals(android.util.Log.ERROR, item.type);
        assertTrue(item.msg.contains("IndexOutOfBoundsException"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
