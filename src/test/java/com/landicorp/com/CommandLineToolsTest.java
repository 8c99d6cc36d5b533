/*
 * Runs the two command-line tools in separate JVMs, each started in a temporary folder, and checks
 * both their console output and the files they change. run takes the folder the tool class was
 * loaded from as the only classpath. write lays out input files under the temporary root, and read
 * returns them as UTF-8. The rename test puts a project beside the working folder, and the log
 * test puts the log under the tool's fixed path as a file name.
 */
package com.landicorp.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.com.logsearch.LogSearcher;
import com.landicorp.com.rename.ProjectRenamer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** ProjectRenamer and LogSearcher run as a user runs them: a JVM started in a folder holding their inputs. */
public class CommandLineToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(Class<?> tool, File workDir) throws Exception {
        // The tool class's code source is the compiled classes folder, so the child JVM loads this
        // same build.
        String classes = new File(tool.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The child uses the running JVM's own java binary. Its stderr is merged into stdout, so
        // printed exceptions appear in the returned text.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, tool.getName())
                .directory(workDir).redirectErrorStream(true).start();
        // All output is read before waiting, so a child cannot block on a full pipe. The output is
        // also the assertion message, so a non-zero exit shows what the tool printed.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        // Parent folders are created first, so a nested path can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void projectRenamerRenamesTheSiblingProject() throws Exception {
        // The project folder sits beside "work", the folder the tool runs in.
        File manifest = write("LandiAbroadTest/AndroidManifest.xml",
                "<manifest package=\"com.landicorp.landiandtest\">\n<activity android:name=\"com.landicorp.landiandtest.Main\"/>\n</manifest>\n");
        File main = write("LandiAbroadTest/src/com/landicorp/landiandtest/Main.java",
                "package com.landicorp.landiandtest;\nimport com.landicorp.robert.comm.api.DeviceInfo;\n"
                        + "import com.landicorp.robert.comm.control.Logger;\nint id = com.landicorp.landiandtest.R.id.ok;\n");
        File flags = write("LandiAbroadTest/src/com/landicorp/utils/LandiAndTest.java", "static boolean NATIVE = true;\n");
        File config = write("LandiAbroadTest/src/com/landicorp/xml/LandiAndTestConfig.xml", "<AudioCtsRP150>false</AudioCtsRP150>\n");
        File strings = write("LandiAbroadTest/res/values/strings.xml", "<string name=\"app_name\">LandiAndTest</string>\n");
        File work = tmp.newFolder("work");

        String output = run(ProjectRenamer.class, work);

        // The output must contain the file count marker and end with the tool's closing line.
        assertTrue(output.contains("#########file no:3"));
        assertTrue(output.endsWith("Hello World!\n"));
        // Rewritten files come back with CRLF line endings. The package and the activity name gain
        // the suffix, the API imports move to other packages, the native flag turns false, the
        // config switch turns true and the app name changes.
        assertEquals("<manifest package=\"com.landicorp.landiandtestabroad\">\r\n"
                + "<activity android:name=\"com.landicorp.landiandtestabroad.Main\"/>\r\n</manifest>\r\n", read(manifest));
        assertEquals("package com.landicorp.landiandtestabroad;\r\nimport com.landicorp.emv.comm.api.DeviceInfo;\r\n"
                + "import com.landicorp.util.Logger;\r\nint id = com.landicorp.landiandtestabroad.R.id.ok;\r\n", read(main));
        assertEquals("static boolean NATIVE = false;\r\n", read(flags));
        assertEquals("<AudioCtsRP150>true</AudioCtsRP150>\r\n", read(config));
        assertEquals("<string name=\"app_name\">LandiAbroadTest</string>\r\n", read(strings));

        // A second run finds nothing left to rename.
        assertFalse(run(ProjectRenamer.class, work).contains("target:"));
    }

    @Test
    public void logSearcherStopsAtTheFirstLineWithTheOffset() throws Exception {
        File work = tmp.newFolder("work");
        // The tool's fixed path D:\log\... is, on this system, one file name in the working folder.
        write("work/D:\\log\\2014-08-10_logcat.txt", "08-10 10:00:00.000 I/boot( 1): start\n"
                + "08-10 10:00:01.000 D/landi_tag_ble:3/5 scan\n"
                + "08-10 10:00:02.000 I/other( 1): a/b:c\n"
                + "08-10 10:00:03.000 D/landi_tag_ble:12/16 connected\n"
                + "08-10 10:00:04.000 D/landi_tag_ble:20/24 later\n");

        String output = run(LogSearcher.class, work);

        // The first tag line carrying numbers is echoed, and lines without the tag are not
        // printed. The reported line number is 4, and the fifth line never appears, so reading
        // stops before it.
        assertTrue(output.contains("line:08-10 10:00:01.000 D/landi_tag_ble:3/5 scan\n"));
        assertFalse(output.contains("I/other"));
        assertTrue(output.contains("#########line no:4###########"));
        assertFalse(output.contains("20/24"));

        // Without the log file it reports the missing file and still ends normally.
        String none = run(LogSearcher.class, tmp.newFolder("empty"));
        // A missing file makes the tool print a FileNotFoundException, yet it still exits with 0,
        // as run asserts.
        assertTrue(none.contains("FileNotFoundException"));
        assertTrue(none.endsWith("Hello World!\n"));

        // A tag line without the numbers is passed over, and the search goes on.
        File odd = tmp.newFolder("odd");
        write("odd/D:\\log\\2014-08-10_logcat.txt", "08-10 10:00:00.500 D/landi_tag_ble: read a/b\n"
                + "08-10 10:00:03.000 D/landi_tag_ble:12/16 connected\n");
        assertTrue(run(LogSearcher.class, odd).contains("#########line no:2###########"));
    }
}
