/*
 * Opens a path in a pane and takes an optional query's text parameter as the pane's name filter.
 */
package libs;

import com.fenbemex.activities.BrowseActivity;

import java.io.File;

public final class Navigator {
    public final BrowseActivity activity;

    public Navigator(BrowseActivity activity) {
        this.activity = activity;
    }

    /**
     * Lists the path's folder in the pane; a query's text narrows the list to names that hold it.
     */
    public final void openPath(ViewContext viewContext, String path) {
        String text = "";
        // For /sdcard/docs?text=o&x=1 the folder is /sdcard/docs and the filter is o. The last
        // text= wins, its value is not URL-decoded, and no query means an empty filter that keeps
        // all names.
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String param : path.substring(query + 1).split("&")) {
                if (param.startsWith("text=")) {
                    text = param.substring(5);
                }
            }
            path = path.substring(0, query);
        }
        viewContext.folder = new File(path);
        viewContext.filter = text;
        viewContext.refresh();
    }
}
