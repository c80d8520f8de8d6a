/*
 * Starts the FTP and HTTP server services by deep link and checks three things. Each service must
 * run in the foreground with its expected notification ID. It must serve the link's folder as its
 * root. Sending the same link a second time must stop it and close its port. The assertClosed and
 * assertForeground helpers are also used by SftpSmbServerTest. Stopping every service after each
 * test keeps a failed test from leaving a server on its fixed port.
 */
package com.fenbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenbemex.services.FTPServerService;
import com.fenbemex.services.HTTPServerService;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpHttpServerTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs even when a test fails midway, so the next test's server can bind the same port.
        AmStart.stopAll();
    }

    /** Waits up to five seconds for the port to close: a server may close its listener on its own thread. */
    static void assertClosed(int port) throws Exception {
        // A successful connect means the port still listens; try-with-resources closes that socket
        // before the retry. Only ConnectException ends the wait, and other I/O errors fail the
        // test.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                Thread.sleep(100);
            } catch (ConnectException expected) {
                return;
            }
        }
        throw new AssertionError("Port " + port + " is still open");
    }

    static void assertForeground(Class<?> service, int notificationId) {
        // Looks up the running service instance registered under the class's name in
        // AmStart.SERVICES.
        ShadowService shadow = shadowOf(AmStart.SERVICES.get(service.getName()).get());
        assertEquals(notificationId, shadow.getLastForegroundNotificationId());
        // Only checks that some flag is set on the notification, not which one.
        assertTrue(shadow.getLastForegroundNotification().flags != 0);
    }

    @Test
    public void ftpTriggerStartsAServerOfTheFolderAndStopsIt() throws Exception {
        Files.write(tmp.newFile("song.txt").toPath(), "la la".getBytes());
        String link = "https://deeplink.example/app/ftp/trigger/" + tmp.getRoot().getPath();

        // The first link starts the server; the identical link sent later stops it, so the trigger
        // toggles.
        AmStart.startLink(link);
        assertTrue(FTPServerService.isRunning());
        assertForeground(FTPServerService.class, 132465);
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", FTPServerService.PORT);
        // Anonymous login with any password must be accepted.
        assertTrue(ftp.login("anonymous", "me@example.com"));
        // Passive mode makes the client open the data connections that listFiles and retrieveFile
        // need.
        ftp.enterLocalPassiveMode();
        FTPFile[] files = ftp.listFiles("/");
        // Exactly one entry proves that "/" is the temp folder itself.
        assertEquals(1, files.length);
        assertEquals("song.txt", files[0].getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("song.txt", out));
        assertArrayEquals("la la".getBytes(), out.toByteArray());
        ftp.disconnect();

        AmStart.startLink(link);
        // isRunning must already be false when the second link returns, whereas the port check
        // allows the listener up to five seconds to close.
        assertFalse(FTPServerService.isRunning());
        assertClosed(FTPServerService.PORT);
    }

    @Test
    public void httpTriggerServesTheFolderAndStopsIt() throws Exception {
        File folder = tmp.newFolder("site");
        Files.write(new File(folder, "page.txt").toPath(), "hello".getBytes());
        String link = "https://deeplink.example/app/http/trigger/" + folder.getPath();

        AmStart.startLink(link);
        assertTrue(HTTPServerService.isRunning());
        assertForeground(HTTPServerService.class, 132466);
        // "/page.txt" must map to site/page.txt, so the "site" folder is the document root.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTPServerService.PORT + "/page.txt").openConnection();
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals("hello".getBytes(), in.readAllBytes());
        }

        AmStart.startLink(link);
        assertFalse(HTTPServerService.isRunning());
        assertClosed(HTTPServerService.PORT);
    }
}
