/*
 * Acts on the browse screen through its navigator's activity: it sets the pane's filter, starts
 * tasks on worker threads and shows the activity's popup list.
 */
package libs;

import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenbemex.activities.BrowseActivity;

public final class FileBrowser {
    public final Navigator navigator;

    public FileBrowser(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Narrows the pane's list to names that hold the text (mode 2, the one the program uses); an
     * empty text clears the filter.
     */
    public final void applyFilter(int mode, String text, boolean refresh) {
        ViewContext pane = this.navigator.activity.pane;
        // The filter is matched with contains, so an empty text keeps every name.
        pane.filter = text;
        if (refresh) {
            pane.refresh();
        }
    }

    /**
     * Runs the program's task id on data in the background; an id that names no task throws here.
     */
    public final void runTask(ViewContext viewContext, int id, Object data) {
        // The TaskRunnable is built on the calling thread, so an unknown id throws to the caller
        // before any thread starts.
        new WorkerThread(new TaskRunnable(id, data)).start();
    }

    /**
     * Fills the activity's popup with the items, clicks handled for the mode, and shows it.
     */
    public final void showPopup(ViewContext viewContext, int mode, ListItem... items) {
        BrowseActivity activity = this.navigator.activity;
        ListView list = (ListView) activity.popup.getContentView();
        // The adapter shows each item's toString, which is its first value or else its id.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new ButtonClickListener(mode, this, viewContext));
        activity.popup.showAtLocation(viewContext.list, Gravity.CENTER, 0, 0);
    }
}
