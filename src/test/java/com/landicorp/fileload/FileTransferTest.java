/*
 * Tests file transfer against an Apache FtpServer started on loopback for each test and stopped
 * after it. The server's one user has write permission and a temporary home folder. Upload and
 * download go through FileLoader. Directory upload and status codes are checked against the files
 * that land in the home folder, and FtpHelper and FtpUploader are checked the same way. Results
 * are integer status codes: 0 for success and distinct values for each failure shown. Each test
 * reads the listener's actual port after start-up.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/** Upload and download through FileLoader, FtpHelper and FtpUploader against an FTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private File home;
    private File local;
    private int port;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("ftp-home");
        local = tmp.newFolder("local");
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Uploads need WritePermission; without it the server refuses to store files.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        // A user manager made with no properties file keeps users in memory only, so nothing
        // outlives the test.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which is read back from the listener once the
        // server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File localFile(String name, String text) throws Exception {
        File file = new File(local, name);
        // mkdirs lets names with subfolders, such as "batch/sub/two.log", be created under the
        // local folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void uploadThenDownloadGivesTheSameBytes() throws Exception {
        File file = localFile("report.txt", "line one\nline two\n");
        FileLoader loader = new FileLoader(new FtpConfig("127.0.0.1", port, "tester", "secret"));

        // Only the home folder exists on the server, so the upload must create /logs/2015 itself.
        assertEquals(0, loader.upload(file.getPath(), "/logs/2015/report.txt", 5000));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(home, "logs/2015/report.txt").toPath()));

        // The download target's parent folders do not exist yet and are created by the download.
        File back = new File(local, "not/yet/there/report.txt");
        assertEquals(0, loader.download(back.getPath(), "/logs/2015/report.txt", 5000));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath()));
    }

    @Test
    public void failuresHaveTheirStatusCodes() throws Exception {
        File file = localFile("a.txt", "a");
        int closedPort;
        // Binding port 0 and closing the socket leaves a port number with no listener, so
        // connecting there fails with status 2.
        ServerSocket probe = new ServerSocket(0);
        closedPort = probe.getLocalPort();
        probe.close();

        assertEquals(2, new FileLoader("127.0.0.1", closedPort, "tester", "secret").upload(file.getPath(), "/a.txt", 2000));
        // A wrong password gives 4. A missing local file and a missing remote file both give 7. A
        // download whose local path is a folder gives 5. A local directory that does not exist
        // gives 1.
        assertEquals(4, new FileLoader("127.0.0.1", port, "tester", "wrong").upload(file.getPath(), "/a.txt", 2000));
        FileLoader loader = new FileLoader("127.0.0.1", port, "tester", "secret");
        assertEquals(7, loader.upload(new File(local, "missing.txt").getPath(), "/a.txt", 2000));
        assertEquals(7, loader.download(new File(local, "b.txt").getPath(), "/missing.txt", 2000));
        assertEquals(0, loader.upload(file.getPath(), "/a.txt", 2000));
        assertEquals(5, loader.download(local.getPath(), "/a.txt", 2000));
        assertEquals(1, loader.uploadDirectory(new File(local, "no-such-dir").getPath(), "/up", 2000));
    }

    @Test
    public void uploadDirectorySendsEveryFile() throws Exception {
        localFile("batch/one.log", "1");
        localFile("batch/sub/two.log", "22");
        // Files from nested local folders land flat in the existing /up folder: sub/two.log
        // arrives as up/two.log.
        new File(home, "up").mkdir();
        FileLoader loader = new FileLoader("127.0.0.1", port, "tester", "secret");

        assertEquals(0, loader.uploadDirectory(new File(local, "batch").getPath(), "/up", 5000));
        assertEquals("1", new String(Files.readAllBytes(new File(home, "up/one.log").toPath())));
        assertEquals("22", new String(Files.readAllBytes(new File(home, "up/two.log").toPath())));
    }

    @Test
    public void updateAppFetchesOnlyANewerVersion() throws Exception {
        new File(home, "app").mkdir();
        Files.write(new File(home, "app/Demo_V1.2.0.Build7_20150101.apk").toPath(), "apk".getBytes());
        Files.write(new File(home, "app/Demo_V1.1.0.Build3_20140101.apk").toPath(), "old".getBytes());
        // The static local directory must be set before the helper downloads; downloads land under
        // local/apps.
        FtpHelper.setLocalDirectory(local.getPath() + "/apps/");
        FtpHelper ftp = new FtpHelper(false);
        assertEquals(0, ftp.connectAndLogin("127.0.0.1", port, "tester", "secret", 5000));

        assertTrue(ftp.hasNewVersion("Demo", "1.1.0."));
        // With 1.2.0 on the server, asking for "1.2.0." gives 10 because nothing newer exists. An
        // app name with no file gives 7. "1.1.0." downloads the 1.2.0 build and gives 0.
        assertEquals(10, ftp.updateApp("Demo", "1.2.0."));
        assertEquals(7, ftp.updateApp("Other", "1.0."));
        assertEquals(0, ftp.updateApp("Demo", "1.1.0."));
        ftp.logoutAndDisconnect();
        // The latest file name stays readable after logging out.
        assertEquals("Demo_V1.2.0.Build7_20150101.apk", ftp.getLatestFileName());
        assertEquals("apk", new String(Files.readAllBytes(new File(local, "apps/Demo_V1.2.0.Build7_20150101.apk").toPath())));
    }

    @Test
    public void ftpUploaderPutsTheFileInTheUserFolder() throws Exception {
        localFile("backup.db", "data");
        FtpUploader uploader = new FtpUploader();

        // The port is passed as text and the local folder with a trailing separator, apart from
        // the file name. Success returns "1" and a refused login returns "0". The remote folder is
        // created under the user's home.
        assertEquals("1", uploader.uploadFile("127.0.0.1", "" + port, "tester", "secret", "backups",
                local.getPath() + "/", "backup.db"));
        assertEquals("data", new String(Files.readAllBytes(new File(home, "backups/backup.db").toPath())));
        assertEquals("0", uploader.uploadFile("127.0.0.1", "" + port, "tester", "wrong", "backups",
                local.getPath() + "/", "backup.db"));
    }
}
