/*
 * Handles a launch with no screen of its own, dispatching on the incoming intent and then closing
 * itself. A task action starts a TaskRunnable on a new thread. A matching deep link is split into
 * path segments naming a service and an action, which either refresh the media store for a path or
 * start or stop one of the file-server services.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenbemex.services.FTPServerService;
import com.fenbemex.services.HTTPServerService;
import com.fenbemex.services.SFTPServerService;
import com.fenbemex.services.SMBServerService;

import java.util.List;
import java.util.Locale;

import libs.BaseActivity;
import libs.DateFormats;
import libs.IntentUtils;
import libs.Logger;
import libs.PathTask;
import libs.ServiceHelper;
import libs.TaskRunnable;
import libs.TextHelper;
import libs.WorkerThread;

public class HiddenActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = IntentUtils.getData(intent);
        Logger.logDetail("HIDDEN", "URI", "" + uri);
        // The task action is compared case-insensitively and checked before the URI, so a task
        // intent never reaches the deep-link parsing.
        if ("com.fenbemex.ACTION_TASK".equalsIgnoreCase(intent.getAction())) {
            Logger.logInfo("TASKER", "WAKEUP > " + DateFormats.getDateTimeFormat().format(System.currentTimeMillis()));
            // The runnable runs on its own thread so onCreate can return and finish straight away.
            new Thread(new TaskRunnable(12, intent)).start();
        } else if (uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://deeplink.example/app/")) {
            try {
                List<String> segments = uri.getPathSegments();
                // Because the prefix matched, the first segment is the one right after the domain.
                // A link with fewer than three segments throws here and is caught below.
                String host = segments.get(0);
                String service = segments.get(1);
                String action = segments.get(2);
                // The remainder after the first three segments and their slashes is the decoded path
                String path = segments.size() > 3 ? TextHelper.decodeUrl(uri.getEncodedPath().substring(host.length() + 1 + service.length() + 1 + action.length() + 1 + 1)) : null;
                Logger.logDebug("DEEPLINK", service + " > " + action);
                if (action.equalsIgnoreCase("refresh")) {
                    switch (service) {
                        case "media_store":
                            new WorkerThread(new PathTask(path, 0)).start();
                            break;
                    }
                } else if (action.equalsIgnoreCase("trigger")) {
                    switch (service) {
                        case "ftp":
                            // The service's current running state is passed in so the helper can
                            // choose between starting and stopping it. Service names not listed
                            // here fall through with no effect.
                            ServiceHelper.toggleService(132465, 0, FTPServerService.class, path, FTPServerService.isRunning());
                            break;
                        case "http":
                            ServiceHelper.toggleService(132466, 0, HTTPServerService.class, path, HTTPServerService.isRunning());
                            break;
                        case "smb":
                            ServiceHelper.toggleService(132472, 0, SMBServerService.class, path, SMBServerService.isRunning());
                            break;
                        case "sftp":
                            ServiceHelper.toggleService(132469, 0, SFTPServerService.class, path, SFTPServerService.isRunning());
                            break;
                    }
                }
            } catch (Throwable err) {
                Logger.logError("DEEPLINK", TextHelper.stackTraceOf(err));
            }
        }
        // Called on every path, including when nothing matched, so the activity never stays on
        // screen.
        finish();
    }

}
