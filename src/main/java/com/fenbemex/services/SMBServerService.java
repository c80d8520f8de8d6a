/*
 * Starts a JFileServer SMB server that shares the given folder under the name share on TCP port
 * 4450, with NetBIOS off and logins mapped to guest. startServer fills one ServerConfiguration
 * section by section: core pools, global, security, the disk share, and then SMB with its
 * authenticator. Only after that does it build and start the server from the configuration.
 * stopServer shuts that server down.
 */
package com.fenbemex.services;

import org.filesys.server.auth.ISMBAuthenticator;
import org.filesys.server.auth.LocalAuthenticator;
import org.filesys.server.auth.UserAccountList;
import org.filesys.server.auth.acl.DefaultAccessControlManager;
import org.filesys.server.config.CoreServerConfigSection;
import org.filesys.server.config.GlobalConfigSection;
import org.filesys.server.config.SecurityConfigSection;
import org.filesys.server.config.ServerConfiguration;
import org.filesys.server.filesys.DiskDeviceContext;
import org.filesys.server.filesys.DiskSharedDevice;
import org.filesys.server.filesys.FilesystemsConfigSection;
import org.filesys.smb.server.SMBConfigSection;
import org.filesys.smb.server.SMBServer;
import org.filesys.smb.server.SMBSrvSession;
import org.filesys.smb.server.disk.JavaNIODiskDriver;
import org.springframework.extensions.config.element.GenericConfigElement;

import java.io.File;
import java.util.EnumSet;

/**
 * Serves the folder as one share, "share", over SMB (JFileServer) on port 4450, with guest access.
 */
public class SMBServerService extends ServerService {
    public static final int PORT = 4450;
    private SMBServer server;

    public SMBServerService() {
        super("SMB", PORT);
    }

    public static boolean isRunning() {
        return RUNNING.contains(SMBServerService.class);
    }

    @Override
    void startServer(File folder) throws Exception {
        ServerConfiguration config = new ServerConfiguration("FILESERVER");
        CoreServerConfigSection core = new CoreServerConfigSection(config);
        core.setThreadPool(4, 8);
        // The three arrays are read together by position, one position per buffer size, so they
        // must stay the same length (four here).
        core.setMemoryPool(new int[]{256, 4096, 16384, 66000}, new int[]{20, 20, 5, 5}, new int[]{100, 50, 50, 50});
        // The section is built against config and kept by it, so the returned object is not needed
        // here.
        new GlobalConfigSection(config);
        SecurityConfigSection security = new SecurityConfigSection(config);
        DefaultAccessControlManager access = new DefaultAccessControlManager();
        // The ACL manager is initialised against config before the security section takes it; the
        // share below uses the security section's global access controls.
        access.initialize(config, new GenericConfigElement("aclManager"));
        security.setAccessControlManager(access);
        security.setUserAccounts(new UserAccountList());

        JavaNIODiskDriver driver = new JavaNIODiskDriver();
        GenericConfigElement driverConfig = new GenericConfigElement("driver");
        // The driver finds the folder through a LocalPath child element of its configuration.
        GenericConfigElement localPath = new GenericConfigElement("LocalPath");
        localPath.setValue(folder.getAbsolutePath());
        driverConfig.addChild(localPath);
        DiskDeviceContext context = (DiskDeviceContext) driver.createContext("share", driverConfig);
        context.setShareName("share");
        context.setConfigurationParameters(driverConfig);
        context.enableChangeHandler(false);
        DiskSharedDevice share = new DiskSharedDevice("share", driver, context);
        share.setConfiguration(config);
        share.setAccessControlList(security.getGlobalAccessControls());
        // The steps run in order: the context, then the share with its configuration and access
        // list, then the file system start, and only then registration in the filesystems section.
        context.startFilesystem(share);
        new FilesystemsConfigSection(config).addShare(share);

        SMBConfigSection smb = new SMBConfigSection(config);
        smb.setServerName("FILESERVER");
        smb.setDomainName("WORKGROUP");
        smb.setNetBIOSSMB(false);
        smb.setTcpipSMB(true);
        // Direct TCP SMB runs on 4450 rather than the usual 445.
        smb.setTcpipSMBPort(PORT);
        smb.setSessionDebugFlags(EnumSet.noneOf(SMBSrvSession.Dbg.class));
        LocalAuthenticator authenticator = new LocalAuthenticator();
        authenticator.setAllowGuest(true);
        // Guest is allowed and logins are mapped to guest, so clients need no account in the empty
        // user list set above.
        authenticator.setMapToGuest(true);
        authenticator.setAccessMode(ISMBAuthenticator.AuthMode.USER);
        authenticator.initialize(config, new GenericConfigElement("authenticator"));
        smb.setAuthenticator(authenticator);
        server = new SMBServer(config);
        config.addServer(server);
        server.startServer();
    }

    @Override
    void stopServer() {
        server.shutdownServer(false);
    }
}
