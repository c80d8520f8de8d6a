/*
 * Checks the browse screen against a temporary folder docs that holds four empty files, with the
 * activity opened on the folder's parent. Each test shows the popup with ListItems, clicks one,
 * and then reads the names in the pane's adapter. The tests expect mode 0 items to act as paths or
 * filters and mode 1 items to act as tasks.
 */
package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenbemex.activities.BrowseActivity;
import com.mexplorer.silver.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import libs.ListItem;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private BrowseActivity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("docs");
        for (String name : new String[]{"a.txt", "b.txt", "note.md", "photo.jpg"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        // The data is the temporary root, so the first listing is the single folder docs.
        activity = (BrowseActivity) AmStart.start(new Intent(RuntimeEnvironment.getApplication(), BrowseActivity.class)
                .setData(Uri.fromFile(tmp.getRoot())));
    }

    private List<String> listed() {
        ListAdapter adapter = activity.pane.list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    /** Shows the popup with the items for the mode and clicks the item at the position. */
    private void click(int mode, int position, ListItem... items) {
        activity.browser.showPopup(activity.pane, mode, items);
        assertTrue(activity.popup.isShowing());
        ListView list = (ListView) activity.popup.getContentView();
        list.performItemClick(null, position, position);
        // Idling the main looper runs the work the click posted before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pathItemsOpenTheFolderAndFilterItByText() {
        assertEquals(List.of("docs"), listed());

        // Clicking position 1 picks the docs item rather than /, and the popup must close.
        click(0, 1, new ListItem(0, null, "/", 0L, ""), new ListItem(0, null, folder.getPath(), 0L, ""));
        assertFalse(activity.popup.isShowing());
        assertEquals(List.of("a.txt", "b.txt", "note.md", "photo.jpg"), listed());

        // The third value o keeps the names that contain it: note.md and photo.jpg, but not a.txt
        // or b.txt.
        click(0, 0, new ListItem(0, null, folder.getPath(), 0L, "o"));
        assertEquals(List.of("note.md", "photo.jpg"), listed());

        click(0, 0, new ListItem(0, null, folder.getPath(), 2L, "b."));
        assertEquals(List.of("b.txt"), listed());
    }

    @Test
    public void dotItemsFilterTheListAndALoneDotClearsIt() {
        activity.browser.navigator.openPath(activity.pane, folder.getPath());

        click(0, 0, new ListItem(0, null, ".txt", 0L, ""));
        assertEquals(List.of("a.txt", "b.txt"), listed());
        assertFalse(activity.popup.isShowing());

        // A lone dot with a null text must bring back all four names.
        click(0, 0, new ListItem(0, null, ".", 0L, null));
        assertEquals(4, listed().size());
    }

    @Test
    public void taskItemsRunTheTaskAndAnUnknownIdShowsFailed() throws Exception {
        File file = new File(folder, "a.txt");
        Intent delete = new Intent().putExtra("task", "DELETE").putExtra("src", file.getPath());

        click(1, 0, new ListItem(12, delete));
        // The task runs on a worker thread, so the test polls up to 100 times at 50 ms, about 5
        // seconds, for the file to go.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file.exists());

        // Id 99 makes the TaskRunnable constructor throw No task > 99 on the clicking thread. The
        // test expects a failed toast and that message logged under ButtonsManager.
        click(1, 0, new ListItem(99, null));
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("ButtonsManager").get(0).msg.contains("No task > 99"));
    }
}
