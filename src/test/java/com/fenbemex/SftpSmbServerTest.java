/*
 * Starts the SFTP and SMB server services by deep link and checks each one with a real client
 * library. Each service must run in the foreground with its expected notification ID. It must
 * expose the link's folder, as the SFTP root or as the SMB share named "share". Sending the same
 * link again must stop it and close its port. The helpers from FtpHttpServerTest do the foreground
 * and port checks. tearDown stops every service so a failed test frees its port.
 */
package com.fenbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenbemex.services.SFTPServerService;
import com.fenbemex.services.SMBServerService;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

@RunWith(RobolectricTestRunner.class)
public class SftpSmbServerTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        AmStart.stopAll();
    }

    @Test
    public void sftpTriggerServesTheFolderAsRootAndStopsIt() throws Exception {
        File folder = tmp.newFolder("share");
        Files.write(new File(folder, "doc.txt").toPath(), "sftp!".getBytes());
        String link = "https://deeplink.example/app/sftp/trigger/" + folder.getPath();

        AmStart.startLink(link);
        assertTrue(SFTPServerService.isRunning());
        FtpHttpServerTest.assertForeground(SFTPServerService.class, 132469);
        // The client must be started before connect. It is stopped in finally so its threads end
        // even when an assertion fails.
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        // verify(10000) waits up to ten seconds for the connection. The arbitrary user name and
        // password below must both be accepted.
        try (ClientSession session = client.connect("user", "127.0.0.1", SFTPServerService.PORT).verify(10000).getSession()) {
            session.addPasswordIdentity("any");
            session.auth().verify(10000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
                List<String> names = new ArrayList<>();
                // contains rather than equality, so other entries the listing may return don't
                // fail the test.
                for (SftpClient.DirEntry entry : sftp.readDir("/")) {
                    names.add(entry.getFilename());
                }
                assertTrue(names.contains("doc.txt"));
                // An absolute "/doc.txt" must map to share/doc.txt, proving the folder is the
                // session's root.
                try (InputStream in = sftp.read("/doc.txt")) {
                    assertArrayEquals("sftp!".getBytes(), in.readAllBytes());
                }
            }
        } finally {
            client.stop();
        }

        AmStart.startLink(link);
        assertFalse(SFTPServerService.isRunning());
        FtpHttpServerTest.assertClosed(SFTPServerService.PORT);
    }

    @Test
    public void smbTriggerSharesTheFolderToGuestsAndStopsIt() throws Exception {
        File folder = tmp.newFolder("smb");
        Files.write(new File(folder, "file.txt").toPath(), "smb!".getBytes());
        String link = "https://deeplink.example/app/smb/trigger/" + folder.getPath();

        AmStart.startLink(link);
        assertTrue(SMBServerService.isRunning());
        FtpHttpServerTest.assertForeground(SMBServerService.class, 132472);
        // Guest credentials, with a null domain and an empty password.
        NtlmPasswordAuthentication guest = new NtlmPasswordAuthentication(null, "guest", "");
        // jcifs treats a URL as a directory only with the trailing slash. The share name is
        // "share" whatever the folder is called, here "smb".
        SmbFile share = new SmbFile("smb://127.0.0.1:" + SMBServerService.PORT + "/share/", guest);
        // The folder holds a single file, so the first listed name must be it.
        assertEquals("file.txt", share.list()[0]);
        try (InputStream in = new SmbFile(share, "file.txt").getInputStream()) {
            assertArrayEquals("smb!".getBytes(), in.readAllBytes());
        }

        // Repeating the start link stops the server.
        AmStart.startLink(link);
        assertFalse(SMBServerService.isRunning());
        FtpHttpServerTest.assertClosed(SMBServerService.PORT);
    }
}
