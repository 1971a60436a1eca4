/*
 * Resolves a per-user, per-OS application directory and opens, creates or deletes flat-named files
 * inside it, guarding each file name with its own read-write lock. The type parameter selects an
 * enum of directory layouts, and the constructor picks the constant whose name equals
 * OS.get().name(). getDirectory resolves the path from user.home on first use and caches it, so
 * the later file operations all share one directory. openOutputStream and openFileChannel go
 * through openFile, which creates the directory under the file's write lock before returning the
 * File.
 */
package com.ak.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class is responsible for handling the retrieval of the application directory
 * and reading/writing the local files.
 *
 */
public class LocalFileIO<E extends Enum<E> & LocalFileIO.OSDirectory> implements LocalIO {
    public static final LocalFileIO<LogOSDirectory> LOG_DIR;

    static {
        // Built while the class loads, so the shared log directory exists before any caller can
        // use LOG_DIR.
        LOG_DIR = new LocalFileIO<>("Logs", "com.ak", LogOSDirectory.class);

        // mkdirs returns false both when the directory already exists and when creation fails, so
        // only a fresh creation is logged.
        if (LOG_DIR.getDirectory().mkdirs()) {
            Logger.getLogger(LocalFileIO.class.getName()).log(Level.INFO, "Log dir " + LOG_DIR.getDirectory() + " has been created");
        }
    }


    private final String applicationId;
    private final String vendorId;
    private final E osIdEnum;

    /**
     * Sentinel meaning "not resolved yet"; once getDirectory runs, directory holds a real path or
     * null, and neither equals the sentinel, so resolution is never repeated.
     */
    private final File unspecifiedFile = new File("unspecified");
    private File directory = unspecifiedFile;

    /**
     * Concurrent hash map to handle locks for reading/writing files
     */
    private final ConcurrentHashMap<String, ReadWriteLock> lockHashMap = new ConcurrentHashMap<>();

    private LocalFileIO(String applicationId, String vendorId, Class<E> enumClass) {
        this.applicationId = fixName(applicationId);
        this.vendorId = fixName(vendorId);
        // Enum.valueOf throws IllegalArgumentException if the enum has no constant with that exact
        // name.
        this.osIdEnum = Enum.valueOf(enumClass, OS.get().name());
    }

    public static LocalIO newLogInstance(String applicationId,
                                         String vendorId) {

        return new LocalFileIO<>(applicationId, vendorId, LogOSDirectory.class);
    }

    public static LocalIO newOutputInstance(String applicationId,
                                            String vendorId) {
        return new LocalFileIO<>(applicationId, vendorId, OutputOSDirectory.class);
    }

    @Override
    public InputStream openInputStream(final String fileName) throws IOException {
        final String fName = fixName(fileName);

        final ReadWriteLock lock = getLock(fName);
        // The read lock covers only opening the stream; it is released before the caller reads
        // from the returned stream.
        lock.readLock().lock();

        try {
            // With a null directory, File(File, String) resolves fName against the working
            // directory instead.
            final File path = new File(getDirectory(), fName);
            try {
                return new BufferedInputStream(new FileInputStream(path));
            } catch (IOException e) {
                throw new IOException("couldn't open input file \"" + fName + "\"", e);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public OutputStream openOutputStream(String fileName) throws IOException {
        return new BufferedOutputStream(new FileOutputStream(openFile(fileName)));
    }

    @Override
    public FileChannel openFileChannel(String fileName) throws IOException {
        return new RandomAccessFile(openFile(fileName), "rw").getChannel();
    }

    @Override
    public File openFile(final String fileName) throws IOException {
        final String fName = fixName(fileName);

        // Checking for and creating the directory happen under this name's write lock, so the
        // check and the creation are not interleaved with other operations on the same name.
        return writeLock(fName, new Callable<File>() {

            @Override
            public File call() throws Exception {
                final File dir = getDirectory();

                createDirectory(dir);

                return new File(dir, fName);
            }

            private void createDirectory(File dir) throws IOException {
                if (!dir.isDirectory()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("couldn't create directory " + dir);
                    }
                }
            }
        });
    }

    @Override
    public void deleteFile(final String fileName) throws IOException {
        final String fName = fixName(fileName);

        // The boolean from File.delete is not checked, so a missing or undeletable file produces
        // no exception here.
        writeLock(fName, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(getDirectory(), fName).delete();
            }
        });
    }

    public File getDirectory() {
        // Resolution runs while directory still holds the sentinel, which is only until the first
        // call.
        if (unspecifiedFile.equals(directory)) {
            final String userHome = AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    return System.getProperty("user.home");
                }
            });

            directory = null;
            if (userHome != null) {
                directory = osIdEnum.getDirectory(userHome, applicationId, vendorId);
            }
        }

        return directory;
    }

    public static String fixName(String name) {
        // replaceAll takes a regex, but "/" has no special meaning, so every slash is swapped;
        // "logs/app.log" becomes "logs_app.log".
        return name.replaceAll("/", "_");
    }

    private ReadWriteLock getLock(String fileName) {
        // putIfAbsent keeps the first lock stored when two threads race, and get then returns that
        // same instance to both. Entries are never removed, so each distinct name keeps its lock.
        if (!lockHashMap.containsKey(fileName)) {
            lockHashMap.putIfAbsent(fileName, new ReentrantReadWriteLock());
        }

        return lockHashMap.get(fileName);
    }

    /**
     * Runs the callable while holding the name's write lock. IOException is rethrown unchanged;
     * every other exception, including unchecked ones, is wrapped in RuntimeException.
     */
    private <V> V writeLock(String fileName, Callable<V> callable) throws IOException {
        final ReadWriteLock lock = getLock(fileName);
        lock.writeLock().lock();

        try {
            return callable.call();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Interface provides an easy way to access the folder descriptions for
     * the user directory in each OS
     */
    public interface OSDirectory {
        public File getDirectory(String userHome, String applicationId, String vendorId);
    }

    private enum LogOSDirectory implements OSDirectory {
        WINDOWS {
            @Override
            public File getDirectory(String userHome, String applicationId, String vendorId) {
                File appDataDir = null;

                try {
                    // Uses APPDATA only when it is set, non-empty and names an existing directory;
                    // otherwise it falls back to "Application Data" under the home directory.
                    final String appDataEV = System.getenv("APPDATA");
                    if (appDataEV != null && !appDataEV.isEmpty()) {
                        appDataDir = new File(appDataEV);
                    }
                } catch (SecurityException e) {
                    Logger.getLogger(getClass().getName())
                            .log(Level.WARNING, e.getMessage(), e);
                }

                if (appDataDir == null || !appDataDir.isDirectory()) {
                    return new File(userHome, String.format("Application Data\\%s\\%s\\", vendorId, applicationId));
                }

                return new File(appDataDir, String.format("%s\\%s\\", vendorId, applicationId));
            }
        },
        OSX {
            @Override
            public File getDirectory(String userHome, String applicationId, String vendorId) {
                return new File(userHome, String.format("Library/Application Support/%s/%s/", vendorId, applicationId));
            }
        },
        UNIX {
            @Override
            public File getDirectory(String userHome, String applicationId, String vendorId) {
                // The UNIX layout ignores vendorId; application "Logs" gives a hidden directory
                // like home/.Logs/.
                return new File(userHome, String.format(".%s/", applicationId));
            }
        }
    }

    private enum OutputOSDirectory implements OSDirectory {
        WINDOWS,
        OSX,
        UNIX;

        @Override
        public final File getDirectory(String userHome, String applicationId, String vendorId) {
            // Same rule for every OS: Downloads is used when it exists, is a directory and is not
            // hidden, otherwise Documents.
            String path = "/Downloads/";
            File file = new File(userHome, path);

            if (!file.exists() || !file.isDirectory() || file.isHidden()) {
                path = "/Documents/";
            }

            // Folder name is applicationId, a space, then vendorId; home "/home/u", app "Logs",
            // vendor "com.ak" gives "/home/u/Downloads/Logs com.ak/".
            return new File(userHome, String.format("%s%s %s/", path, applicationId, vendorId));
        }
    }
}
