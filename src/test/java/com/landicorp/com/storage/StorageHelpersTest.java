/*
 * Tests FileHelper against a temporary folder and PrefsStore against Robolectric's application.
 * Writes name the file by its path after openStreams has been called for that path. Appending,
 * through the true flag of openStreams, keeps earlier content. The preference checks write through
 * one PrefsStore and read through a new one, covering each value type and the default used for a
 * missing key.
 */
package com.landicorp.com.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The file and preference helpers. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final FileHelper files = new FileHelper();

    @Test
    public void openedStreamsWriteTextAndBytes() throws Exception {
        String path = new File(tmp.getRoot(), "log.txt").getPath();
        assertTrue(files.openStreams(path, false));
        files.writeText(path, "测试 ok\n", true);
        files.writeBytes(path, new byte[] {'4', '2'}, true);
        // The file is read back as UTF-8, so the Chinese text has to be written as UTF-8, followed
        // by the raw bytes '4' and '2'.
        assertEquals("测试 ok\n42", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));

        // A second helper that appends keeps what is there.
        FileHelper other = new FileHelper();
        other.openStreams(path, true);
        other.writeText(path, "!", true);
        // The second helper's "!" lands after the first helper's writes instead of replacing them.
        assertEquals("测试 ok\n42!", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void directoriesAndFilesAreMadeAndRemoved() {
        String dir = new File(tmp.getRoot(), "a/b/c").getPath();
        assertTrue(files.makeDirectories(dir));
        assertTrue(files.createFile(dir + "/x.txt"));
        // Creating a file that already exists still returns true.
        assertTrue(files.createFile(dir + "/x.txt"));
        // deleteFile refuses a directory and returns false.
        assertFalse(files.deleteFile(dir));
        // A null path gives false rather than an exception.
        assertFalse(files.makeDirectories(null));

        String top = new File(tmp.getRoot(), "a").getPath();
        // The tree a/b/c is removed along with the file in it. A second delete of the missing
        // folder gives false, and so does deleting the file that went with it.
        assertTrue(files.deleteDirectory(top));
        assertFalse(files.fileExists(top));
        assertFalse(files.deleteDirectory(top));
        assertFalse(files.deleteFile(dir + "/x.txt"));
    }

    @Test
    public void prefsKeepEachTypeAndFallBackToTheDefault() {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.putString("server", "127.0.0.1");
        prefs.putInt("port", 21);
        // 1L << 40 does not fit in an int, so this shows the long is kept at its full width.
        prefs.putLong("stamp", 1L << 40);
        prefs.putBoolean("debug", true);
        prefs.putFloat("ratio", 0.5f);

        PrefsStore again = new PrefsStore(RuntimeEnvironment.getApplication());
        assertEquals("127.0.0.1", again.getString("server", null));
        assertEquals(21, again.getInt("port", 0));
        assertEquals(1L << 40, again.getLong("stamp", 0));
        assertTrue(again.getBoolean("debug", false));
        // A delta of 0 works because 0.5f is exact in binary.
        assertEquals(0.5f, again.getFloat("ratio", 0), 0);
        assertEquals("none", again.getString("missing", "none"));
    }
}
