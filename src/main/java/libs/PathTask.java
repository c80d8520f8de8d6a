/*
 * Resolves paths against the external storage root. As a Runnable, it does the work that its type
 * picks on a path; it walks the path with collect and passes the app context to the media scanner,
 * and types other than 0 do nothing.
 */
package libs;

import android.media.MediaScannerConnection;
import android.os.Environment;

import com.fenbemex.AppImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Type 0 hands every file under the path (a folder is walked; a single file is itself) to the
 * media scanner.
 */
public final class PathTask implements Runnable {
    public final String path;
    public final int type;

    public PathTask(String path, int type) {
        this.path = path;
        this.type = type;
    }

    /**
     * A path that is not absolute lies under the external storage root; no path means that root.
     */
    public static File resolve(String path) {
        File root = Environment.getExternalStorageDirectory();
        if (path == null || path.isEmpty()) {
            return root;
        }
        // For docs the result is the root's docs folder, while /data/x stays as given.
        return path.startsWith("/") ? new File(path) : new File(root, path);
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                List<String> files = new ArrayList<>();
                collect(resolve(this.path), files);
                Logger.logDebug("PathTask", "Scan " + files.size() + " files > " + this.path);
                MediaScannerConnection.scanFile(AppImpl.context, files.toArray(new String[0]), null, null);
                break;
        }
    }

    private static void collect(File file, List<String> files) {
        // listFiles is null for a plain file and also for a folder it can't read, so such a folder
        // is added itself as one path. An empty folder adds nothing.
        File[] children = file.listFiles();
        if (children == null) {
            files.add(file.getPath());
            return;
        }
        for (File child : children) {
            collect(child, files);
        }
    }
}
