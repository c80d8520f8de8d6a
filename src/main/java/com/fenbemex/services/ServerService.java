/*
 * Base class for the folder servers. onStartCommand resolves the path extra, asks the subclass to
 * start serving, records the subclass in the shared RUNNING set, and goes foreground with an
 * ongoing notification. onDestroy stops the server only when its class is in that set. RUNNING is
 * static and keyed by class, so each isRunning check sees one state per server kind.
 */
package com.fenbemex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mexplorer.silver.R;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import libs.Logger;
import libs.PathTask;
import libs.TextHelper;

/**
 * A server of one folder: started with the extras path and notification_id, it serves the folder
 * of the path in the foreground until it is destroyed.
 */
public abstract class ServerService extends Service {
    static final Set<Class<?>> RUNNING = ConcurrentHashMap.newKeySet();

    public final String name;
    public final int port;

    protected ServerService(String name, int port) {
        this.name = name;
        this.port = port;
    }

    /** Starts serving the folder on the port. */
    abstract void startServer(File folder) throws Exception;

    abstract void stopServer() throws Exception;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        File folder = PathTask.resolve(intent.getStringExtra("path"));
        try {
            startServer(folder);
            // The class is added only after startServer returns, so a failed start is never marked
            // as running and onDestroy won't call stopServer on it.
            RUNNING.add(getClass());
            Logger.logInfo(name, "Started on port " + port + " > " + folder);
        } catch (Throwable err) {
            Logger.logError(name, TextHelper.stackTraceOf(err));
            // On failure the service stops itself before going foreground and asks not to be
            // restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating the channel again with the same id on each start does not add a second channel.
        manager.createNotificationChannel(new NotificationChannel("servers", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "servers")
                .setSmallIcon(R.drawable.ic_server)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.server_running, name, port, folder.getPath()))
                .setOngoing(true)
                .build();
        // ServiceHelper passes its notificationId here; services given the same id post under the
        // same notification id.
        startForeground(intent.getIntExtra("notification_id", 1), notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // remove returns false when the class was never added, which skips stopping a server that
        // never started. A stop error is logged and teardown still goes on.
        if (RUNNING.remove(getClass())) {
            try {
                stopServer();
            } catch (Throwable err) {
                Logger.logError(name, TextHelper.stackTraceOf(err));
            }
            Logger.logInfo(name, "Stopped");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
