/*
 * Runs a numbered task off the UI thread. Only type 12 exists, and it copies, moves or deletes the
 * files named in an intent's extras. The check sits in the constructor so that the caller, not the
 * worker thread, gets the error. runTaskerTask catches every failure and logs it, then always logs
 * DONE, so its callers never see an exception.
 */
package libs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Runs the program's task that the type names on its input. Type 12 is the tasker's task, whose
 * input is the tasker's intent; a type that names no task fails at once.
 */
public final class TaskRunnable implements Runnable {
    public final int type;
    public final Object input;

    public TaskRunnable(int type, Object input) {
        switch (type) {
            case 12:
                break;
            default:
                throw new IllegalArgumentException("No task > " + type);
        }
        this.type = type;
        this.input = input;
    }

    @Override
    public final void run() {
        // The input must be an Intent, because type 12 is the only type that gets this far.
        runTaskerTask((Intent) this.input);
    }

    /**
     * Reads the extras task (COPY, MOVE or DELETE, in any case), src (a path or file URI, an array
     * or a list of them) and dst (the destination folder), and runs the task.
     */
    public static void runTaskerTask(Intent intent) {
        try {
            // A missing task extra becomes the text NULL through String.valueOf and ends at the
            // default case as Unknown task > NULL. Copy, copy and COPY all match COPY.
            String task = String.valueOf(intent.getStringExtra("task")).trim().toUpperCase(Locale.ENGLISH);
            Bundle extras = intent.getExtras();
            List<File> sources = new ArrayList<>();
            Object src = extras != null ? extras.get("src") : null;
            // The items of a collection or a String[] are each turned into files; any other value
            // counts as one source.
            if (src instanceof Collection) {
                for (Object item : (Collection<?>) src) {
                    sources.add(toFile(item));
                }
            } else if (src instanceof String[]) {
                for (String item : (String[]) src) {
                    sources.add(toFile(item));
                }
            } else if (src != null) {
                sources.add(toFile(src));
            }
            // With no source the task fails before dst is read, so extras is never null below.
            if (sources.isEmpty()) {
                throw new IOException("No source!");
            }
            Object dst = extras.get("dst");
            File dstDir = dst != null ? toFile(dst) : null;
            Logger.logInfo("TASKER", "TASK: " + task + "\nSRC: " + sources + "\nDST: " + dstDir);
            switch (task) {
                case "COPY":
                case "MOVE":
                    if (dstDir == null) {
                        throw new IOException("No destination!");
                    }
                    for (File source : sources) {
                        File target = new File(dstDir, source.getName());
                        // MOVE first tries renameTo; when that fails, for example across file
                        // systems, it copies and then deletes the source. COPY always copies. The
                        // target keeps the source's name inside dstDir.
                        if (!task.equals("MOVE") || !source.renameTo(target)) {
                            copy(source, target);
                            if (task.equals("MOVE")) {
                                delete(source);
                            }
                        }
                    }
                    break;
                case "DELETE":
                    for (File source : sources) {
                        delete(source);
                    }
                    break;
                default:
                    throw new IOException("Unknown task > " + task);
            }
        } catch (Throwable err) {
            // One failing source stops the rest, and the files already handled stay as they are.
            Logger.logError("TASKER", TextHelper.stackTraceOf(err));
        }
        Logger.logDebug("TASKER", "DONE");
    }

    private static File toFile(Object item) {
        String text = String.valueOf(item).trim();
        return new File(text.startsWith("file:") ? Uri.parse(text).getPath() : text);
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // A folder target may already exist: the contents are merged into it and files with
            // the same name are overwritten.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Couldn't create > " + target);
            }
            for (File child : source.listFiles()) {
                copy(child, new File(target, child.getName()));
            }
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void delete(File file) throws IOException {
        // Children go first because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Couldn't delete > " + file);
        }
    }
}
