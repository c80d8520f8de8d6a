/*
 * Sends task intents for copy, move and delete to the activity and checks the resulting files.
 * runTask waits for the "DONE" line in the TASKER log and returns every TASKER entry, so callers
 * can look for ERROR items. The log must be cleared between runs in one test, or an earlier "DONE"
 * would end the wait for a later task at once.
 */
package com.fenbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** Starts HiddenActivity with the tasker's intent and waits for the task's end. */
    static List<ShadowLog.LogItem> runTask(Intent intent) throws Exception {
        // Sets the action on the caller's own intent before starting it.
        AmStart.start(intent.setAction("com.fenbemex.ACTION_TASK"));
        // Polls for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TASKER")) {
                if ("DONE".equals(item.msg)) {
                    return ShadowLog.getLogsForTag("TASKER");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The task didn't end");
    }

    @Test
    public void copyOfAFileAndAFolderLeavesBothCopiesAndTheSources() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "abc".getBytes());
        File folder = tmp.newFolder("docs");
        Files.write(new File(folder, "b.txt").toPath(), "defg".getBytes());
        File dst = tmp.newFolder("dst");
        ArrayList<String> src = new ArrayList<>(Arrays.asList(file.getPath(), "file://" + folder.getPath()));

        // Spaces and lower case in " copy " check that the task name is trimmed and matched
        // case-insensitively.
        runTask(new Intent().putExtra("task", " copy ").putExtra("src", src).putExtra("dst", dst.getPath()));

        assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(dst, "a.txt").toPath()));
        // A copied folder keeps its own name under dst, so docs/b.txt appears.
        assertArrayEquals("defg".getBytes(), Files.readAllBytes(new File(dst, "docs/b.txt").toPath()));
        assertTrue(file.exists() && new File(folder, "b.txt").exists());
    }

    @Test
    public void moveLeavesTheFileOnlyInDstAndDeleteRemovesAFolder() throws Exception {
        File file = tmp.newFile("a.txt");
        File dst = tmp.newFolder("dst");
        File folder = tmp.newFolder("old");
        assertTrue(new File(folder, "c.txt").createNewFile());

        runTask(new Intent().putExtra("task", "MOVE").putExtra("src", new String[]{file.getPath()}).putExtra("dst", dst.getPath()));
        // Without this, the second runTask would see the move's "DONE" and return before the
        // delete ran.
        ShadowLog.clear();
        runTask(new Intent().putExtra("task", "Delete").putExtra("src", folder.getPath()));

        assertFalse(file.exists());
        assertTrue(new File(dst, "a.txt").exists());
        assertFalse(folder.exists());
    }

    @Test
    public void taskWithoutSourceOrDstOrWithAnUnknownNameLogsAnError() throws Exception {
        File file = tmp.newFile("a.txt");
        // The cases are a copy without src, a move without dst, and an unknown task name.
        Intent[] intents = {
                new Intent().putExtra("task", "COPY").putExtra("dst", tmp.getRoot().getPath()),
                new Intent().putExtra("task", "MOVE").putExtra("src", file.getPath()),
                new Intent().putExtra("task", "SHRED").putExtra("src", file.getPath()),
        };
        for (Intent intent : intents) {
            ShadowLog.clear();
            List<ShadowLog.LogItem> logs = runTask(intent);
            assertTrue(logs.stream().anyMatch(item -> item.type == android.util.Log.ERROR));
        }
        assertTrue(file.exists());
        // Only a.txt remains in the temp root, so none of the failed tasks created, moved or
        // deleted anything.
        assertEquals(1, tmp.getRoot().list().length);
    }
}
