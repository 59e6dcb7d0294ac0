package cylelor.utils.filesystem;

public enum FileSystemMonitorEventType {
    /**
     * A file that was open for writing has been closed (inotify IN_CLOSE_WRITE).
     */
    WRITE_CLOSE(0x8);

    private final int inotifyMask;

    FileSystemMonitorEventType(int inotifyMask) {
        this.inotifyMask = inotifyMask;
    }

    public int getInotifyMask() {
        return inotifyMask;
    }
}
