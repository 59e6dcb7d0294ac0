package cylelor.utils.filesystem;

import java.io.IOException;

public final class FileSystemMonitorFactory {

    private FileSystemMonitorFactory() {
        // utility class
    }

    /**
     * The server runs on Linux, so this is the inotify based monitor.
     */
    public static FileSystemMonitor createFileSystemMonitor() throws IOException {
        return new InotifyFileSystemMonitor();
    }
}
