/*
 * Builds the browse screen: a pane over the layout's list, a browser whose navigator points back
 * at this activity, and a focusable popup list. It then lists the folder that the intent's data
 * names.
 */
package com.fenbemex.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mexplorer.silver.R;

import libs.BaseActivity;
import libs.FileBrowser;
import libs.IntentUtils;
import libs.Navigator;
import libs.PathTask;
import libs.ViewContext;

/**
 * The browse screen: one pane listing its navigator's folder (the intent's path, or the external
 * storage root), and the popup list that FileBrowser fills and shows.
 */
public class BrowseActivity extends BaseActivity {
    public ViewContext pane;
    public FileBrowser browser;
    public PopupWindow popup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse);
        pane = new ViewContext((ListView) findViewById(R.id.list));
        browser = new FileBrowser(new Navigator(this));
        // The content must stay a ListView, because FileBrowser.showPopup casts it back to fill
        // it.
        popup = new PopupWindow(new ListView(this), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // An intent without data gives an empty Uri, and resolve treats a missing or empty path as
        // the external storage root.
        browser.navigator.openPath(pane, PathTask.resolve(IntentUtils.getData(getIntent()).getPath()).getPath());
    }
}
