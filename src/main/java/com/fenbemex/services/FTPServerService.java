/*
 * Runs an Apache FtpServer on port 2121 that logs anonymous clients into the given folder as their
 * home. startServer builds one listener, turns on anonymous login, registers a single user named
 * anonymous whose home is the folder, and then starts the server. stopServer stops that same
 * instance, so it depends on startServer having run first.
 */
package com.fenbemex.services;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;

/**
 * Serves the folder over FTP (Apache FtpServer) on port 2121 with anonymous login.
 */
public class FTPServerService extends ServerService {
    public static final int PORT = 2121;
    private FtpServer server;

    public FTPServerService() {
        super("FTP", PORT);
    }

    /**
     * RUNNING gets the class only after startServer returns and loses it in onDestroy, so this is
     * false while a start is under way and after a failed one.
     */
    public static boolean isRunning() {
        return RUNNING.contains(FTPServerService.class);
    }

    @Override
    void startServer(File folder) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory connection = new ConnectionConfigFactory();
        connection.setAnonymousLoginEnabled(true);
        factory.setConnectionConfig(connection.createConnectionConfig());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(folder.getAbsolutePath());
        // Only the name and home directory are set on this user; no authorities are added.
        users.save(anonymous);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }

    @Override
    void stopServer() {
        server.stop();
    }
}
