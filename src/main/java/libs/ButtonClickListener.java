package libs;

import android.view.View;
import android.widget.AdapterView;

import com.mexplorer.silver.R;
import com.fenbemex.activities.BrowseActivity;

/**
 * Mode 0 opens or filters by a path built from the clicked item; any other mode runs the item's
 * task.
 */
public final class ButtonClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final FileBrowser manager;
    public final ViewContext viewContext;

    public ButtonClickListener(int i, FileBrowser fileBrowser, ViewContext viewContext) {
        this.mode = i;
        this.manager = fileBrowser;
        this.viewContext = viewContext;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                FileBrowser fileBrowser = this.manager;
                fileBrowser.getClass();
                ListItem listItem = (ListItem) adapterView.getAdapter().getItem(i);
                String str = (String) listItem.getValue(0);
                long longValue = ((Long) listItem.getValue(1)).longValue();
                String str2 = (String) listItem.getValue(2);
                String str3 = "";
                // A positive type adds a "?type=" query; zero or a negative type adds none.
                String l = longValue > 0 ? StringFormatter.appendNumber("?type=", longValue) : "";
                // Non-empty text adds a text query with mode=2, starting with "?" when no type
                // query comes before it and joined by "&" when one does.
                if (!StringUtils.isEmpty(str2)) {
                    l = l.concat(l.length() == 0 ? "?" : "&");
                    l = l + "text=" + str2 + "&mode=2";
                }
                String m = StringFormatter.concat(str, l);
                // A path starting with "." filters instead of navigating; a lone "." applies an
                // empty filter.
                if (m.startsWith(".")) {
                    if (m.length() != 1) {
                        str3 = m;
                    }
                    fileBrowser.applyFilter(2, str3, true);
                } else {
                    fileBrowser.navigator.openPath(this.viewContext, m);
                }
                // The popup is dismissed after either branch.
                Navigator navigator = fileBrowser.navigator;
                navigator.activity.popup.dismiss();
                break;
            default:
                FileBrowser fileBrowser2 = this.manager;
                fileBrowser2.getClass();
                // A null adapter or a null item turns the click into a no-op.
                if (adapterView.getAdapter() != null) {
                    ListItem listItem2 = (ListItem) adapterView.getAdapter().getItem(i);
                    if (listItem2 != null) {
                        int id = listItem2.id;
                        try {
                            fileBrowser2.runTask(this.viewContext, id, listItem2.data);
                        } catch (Throwable th) {
                            Logger.logError("ButtonsManager", "TaskItemClick > " + TextHelper.stackTraceOf(th));
                            BrowseActivity activity = fileBrowser2.navigator.activity;
                            Toaster.show(R.string.failed, false, 0);
                        }
                    }
                    return;
                }
                return;
        }
    }
}
