/*
 * Keeps a list view, the folder it shows and a filter. refresh rebuilds the list from the folder
 * each time, so folder must be set first, as openPath does.
 */
package libs;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pane that shows one folder's listing: the names in the folder that hold the filter.
 */
public final class ViewContext {
    public final ListView list;
    public File folder;
    public String filter = "";

    public ViewContext(ListView list) {
        this.list = list;
    }

    public final void refresh() {
        List<String> names = new ArrayList<>();
        String[] all = this.folder.list();
        // list gives null for a missing or unreadable folder, which shows an empty list. Names
        // sort in String order, so B.txt comes before a.txt.
        if (all != null) {
            Arrays.sort(all);
            for (String name : all) {
                if (name.contains(this.filter)) {
                    names.add(name);
                }
            }
        }
        this.list.setAdapter(new ArrayAdapter<>(this.list.getContext(), android.R.layout.simple_list_item_1, names));
    }
}
