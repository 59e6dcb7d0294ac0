/*
 * Immutable pair of an event type and the file it concerns, which a monitor puts on its queue;
 * getFilename gives only the file's last path element.
 */
package cylelor.utils.filesystem;

import java.io.File;

public class FileSystemMonitorEvent {

    private final FileSystemMonitorEventType type;
    private final File fileHandle;

    public FileSystemMonitorEvent(FileSystemMonitorEventType type, File fileHandle) {
        this.type = type;
        this.fileHandle = fileHandle;
    }

    public FileSystemMonitorEventType getType() {
        return type;
    }

    public File getFileHandle() {
        return fileHandle;
    }

    public String getFilename() {
        return fileHandle.getName();
    }
}
