/*
 * Tests LocalFileIO stores by pointing "user.home" at a fresh temporary folder before each test
 * and checking where files land and how opening, reading and deleting behave. Tests share the
 * "user.home" and "os.name" system properties. The values from class load are restored after every
 * test, so one test's changes never reach the next.
 */
package com.ak.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileIOTest {
    /**
     * Captured once before any test moves "user.home", so it also serves as the base the shared
     * log directory is expected under.
     */
    private static String startHome;
    private static String startOsName;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void loadClass() {
        // LOG_DIR is resolved when the class loads, under the home that surefire sets.
        startHome = System.getProperty("user.home");
        startOsName = System.getProperty("os.name");
        // Touching LOG_DIR here loads the class before setHome redirects the home, which
        // sharedLogDirectoryExistsOnceLoaded depends on.
        LocalFileIO.LOG_DIR.getDirectory();
    }

    @Before
    public void setHome() {
        // Each test gets an empty folder as home, which the TemporaryFolder rule deletes
        // afterwards.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restore() {
        System.setProperty("user.home", startHome);
        // Restored because logDirectoryOn overwrites "os.name".
        System.setProperty("os.name", startOsName);
    }

    @Test
    public void logStoreWritesAndReadsBackUnderDotApplication() throws IOException {
        final LocalIO io = LocalFileIO.newLogInstance("App", "com.ak");
        final byte[] data = "line 1\n".getBytes(StandardCharsets.UTF_8);

        try (OutputStream out = io.openOutputStream("a/b.log")) {
            out.write(data);
        }

        // The expected path shows the slash in "a/b.log" stored as an underscore, so nested names
        // map to one flat directory.
        final File written = new File(home.getRoot(), ".App/a_b.log");
        assertTrue(written.isFile());
        assertEquals(written, io.openFile("a/b.log"));
        try (InputStream in = io.openInputStream("a/b.log")) {
            // One byte of spare room lets a single read prove the file holds exactly the written
            // bytes and nothing more.
            final byte[] read = new byte[data.length + 1];
            assertEquals(data.length, in.read(read));
            assertArrayEquals(data, Arrays.copyOf(read, data.length));
        }
    }

    @Test
    public void outputStoreUsesDownloadsOrElseDocuments() throws IOException {
        // Without a Downloads folder the store falls back to Documents, and its directory is the
        // application name, a space and "com.ak".
        assertEquals(new File(home.getRoot(), "Documents/Out com.ak/x.txt"),
                LocalFileIO.newOutputInstance("Out", "com.ak").openFile("x.txt"));

        // Once Downloads exists, a newly made store picks it, so the choice is made per instance.
        assertTrue(new File(home.getRoot(), "Downloads").mkdir());
        assertEquals(new File(home.getRoot(), "Downloads/Out com.ak/x.txt"),
                LocalFileIO.newOutputInstance("Out", "com.ak").openFile("x.txt"));
    }

    @Test
    public void sharedLogDirectoryExistsOnceLoaded() {
        final File dir = LocalFileIO.LOG_DIR.getDirectory();
        assertEquals(new File(startHome, ".Logs"), dir);
        assertTrue(dir.isDirectory());
    }

    @Test
    public void fileChannelWritesAndReadsAtAPosition() throws IOException {
        final LocalIO io = LocalFileIO.newLogInstance("App", "com.ak");

        try (FileChannel channel = io.openFileChannel("data.bin")) {
            // Writing 3 bytes at position 10 of an empty file makes its size 10 + 3 = 13.
            channel.write(ByteBuffer.wrap(new byte[]{1, 2, 3}), 10);
            final ByteBuffer read = ByteBuffer.allocate(3);
            assertEquals(3, channel.read(read, 10));
            assertArrayEquals(new byte[]{1, 2, 3}, read.array());
            assertEquals(13, channel.size());
        }
    }

    @Test
    public void openFileCreatesDirectoryOrFailsWhenItCannot() throws IOException {
        final File file = LocalFileIO.newLogInstance("App", "com.ak").openFile("f.txt");
        assertTrue(file.getParentFile().isDirectory());
        // openFile creates the parent directory but not the file itself.
        assertFalse(file.exists());

        // A plain file named ".Blocked" takes the place where that store's directory would go.
        assertTrue(new File(home.getRoot(), ".Blocked").createNewFile());
        try {
            LocalFileIO.newLogInstance("Blocked", "com.ak").openFile("f.txt");
            fail("a plain file stands where the directory should be");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("couldn't create directory"));
        }
    }

    @Test
    public void deleteFileAndMissingInput() throws IOException {
        final LocalIO io = LocalFileIO.newLogInstance("App", "com.ak");
        final File file = io.openFile("gone.txt");
        assertTrue(file.createNewFile());

        io.deleteFile("gone.txt");
        assertFalse(file.exists());
        // Deleting a file that is already gone must not throw.
        io.deleteFile("gone.txt");

        try {
            io.openInputStream("gone.txt");
            fail("the file is missing");
        } catch (IOException e) {
            assertEquals("couldn't open input file \"gone.txt\"", e.getMessage());
        }
    }

    @Test
    public void directoryFollowsOperatingSystem() {
        assertEquals(new File(home.getRoot(), "Library/Application Support/com.ak/App"), logDirectoryOn("Mac OS X"));
        assertEquals(new File(home.getRoot(), ".App"), logDirectoryOn("Linux"));

        // The Windows case runs only when APPDATA is unset, so that the directory is expected
        // under the home's "Application Data".
        Assume.assumeTrue(System.getenv("APPDATA") == null);
        assertTrue(logDirectoryOn("Windows 10").getPath()
                .startsWith(new File(home.getRoot(), "Application Data").getPath()));
    }

    private static File logDirectoryOn(String osName) {
        System.setProperty("os.name", osName);
        // A new store is built after "os.name" changes so its directory reflects the new value,
        // and the cast reaches getDirectory.
        return ((LocalFileIO<?>) LocalFileIO.newLogInstance("App", "com.ak")).getDirectory();
    }
}
