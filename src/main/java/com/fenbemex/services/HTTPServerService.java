/*
 * Serves the folder's files and directory listings over HTTP on port 8080 through NanoHTTPD's
 * SimpleWebServer, which is started and stopped as one instance.
 */
package com.fenbemex.services;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;

/**
 * Serves the folder's files and its listing over HTTP (NanoHTTPD) on port 8080.
 */
public class HTTPServerService extends ServerService {
    public static final int PORT = 8080;
    private SimpleWebServer server;

    public HTTPServerService() {
        super("HTTP", PORT);
    }

    public static boolean isRunning() {
        return RUNNING.contains(HTTPServerService.class);
    }

    @Override
    void startServer(File folder) throws Exception {
        // A null host makes it listen on every address, and the last argument keeps it quiet.
        server = new SimpleWebServer(null, PORT, folder, true);
        server.start();
    }

    @Override
    void stopServer() {
        server.stop();
    }
}
