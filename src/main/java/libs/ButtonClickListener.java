/*
 * Handles item clicks from a list in one of two modes chosen by the constructor's mode value. Mode
 * 0 reads a path, a type and a text from the clicked ListItem and builds a target string with an
 * optional query. It then either applies it as a filter or opens it through the navigator, and
 * closes the popup. Any other mode runs the clicked item's task through the FileBrowser and
 * reports failures with a log entry and a toast.
 */
package libs;

import android.view.View;
import android.widget.AdapterView;

import com.mexplorer.silver.R;

public final class ButtonClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final FileBrowser fileBrowser;
    public final ViewContext viewContext;

    public ButtonClickListener(int mode, FileBrowser fileBrowser, ViewContext viewContext) {
        this.mode = mode;
        this.fileBrowser = fileBrowser;
        this.viewContext = viewContext;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only mode 0 treats the item as a path entry; every other mode value falls through to
        // task execution.
        switch (this.mode) {
            case 0:
                // Values 0, 1 and 2 of the item are read as String, Long and String, so an item
                // holding other types fails here with a ClassCastException.
                ListItem pathItem = (ListItem) adapterView.getAdapter().getItem(position);
                String path = (String) pathItem.getValue(0);
                long type = (Long) pathItem.getValue(1);
                String text = (String) pathItem.getValue(2);
                String filter = "";
                // A positive type gives "?type=N". For example, type 3 with text "abc" yields
                // "?type=3&text=abc&mode=2".
                String query = type > 0 ? "?type=" + type : "";
                // Non-empty text adds a text query with mode=2, starting with "?" when no type
                // query comes before it and joined by "&" when one does.
                if (!StringUtils.isEmpty(text)) {
                    query = query.concat(query.length() == 0 ? "?" : "&");
                    query = query + "text=" + text + "&mode=2";
                }
                String target = path + query;
                // A target starting with "." is a filter, not a path, and the whole target, query
                // included, becomes the filter. A bare "." leaves the filter empty.
                if (target.startsWith(".")) {
                    if (target.length() != 1) {
                        filter = target;
                    }
                    this.fileBrowser.applyFilter(2, filter, true);
                } else {
                    this.fileBrowser.navigator.openPath(this.viewContext, target);
                }
                // The popup is dismissed after either the filter or the open branch, but only in
                // mode 0.
                this.fileBrowser.navigator.activity.popup.dismiss();
                break;
            default:
                if (adapterView.getAdapter() != null) {
                    ListItem taskItem = (ListItem) adapterView.getAdapter().getItem(position);
                    if (taskItem != null) {
                        // Any Throwable from the task is caught, logged with its stack trace and
                        // shown as a failure toast, so it never reaches the list's click dispatch.
                        try {
                            this.fileBrowser.runTask(this.viewContext, taskItem.id, taskItem.data);
                        } catch (Throwable th) {
                            Logger.logError("ButtonsManager", "TaskItemClick > " + TextHelper.stackTraceOf(th));
                            Toaster.show(R.string.failed, false, 0);
                        }
                    }
                }
                break;
        }
    }
}
