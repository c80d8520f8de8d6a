/*
 * Runs an Apache SSHD server on port 2222 whose SFTP subsystem shows the given folder as the
 * client's root. Any user name and password are accepted.
 */
package com.fenbemex.services;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.AcceptAllPasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.util.Collections;

/**
 * Serves the folder as the client's file system root over SFTP (Apache SSHD) on port 2222; any
 * user name and password log in. The host key is kept in the app's files folder.
 */
public class SFTPServerService extends ServerService {
    public static final int PORT = 2222;
    private SshServer server;

    public SFTPServerService() {
        super("SFTP", PORT);
    }

    public static boolean isRunning() {
        return RUNNING.contains(SFTPServerService.class);
    }

    @Override
    void startServer(File folder) throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setPort(PORT);
        // The host key lives in the app's files folder. It is made on the first start and reused
        // afterwards, so clients see the same key each time.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(getFilesDir(), "sftp_host_key").toPath()));
        server.setPasswordAuthenticator(AcceptAllPasswordAuthenticator.INSTANCE);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Each session's file system is rooted at the folder, so the client's / is the folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toPath()));
        server.start();
    }

    @Override
    void stopServer() throws Exception {
        server.stop();
    }
}
