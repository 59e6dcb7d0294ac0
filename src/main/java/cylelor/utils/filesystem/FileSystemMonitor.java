package cylelor.utils.filesystem;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Watches folders and puts an event into the queue for each change of the watched types. It runs
 * on its own thread until that thread is interrupted.
 */
public interface FileSystemMonitor extends Runnable {

    void setQueue(BlockingQueue<FileSystemMonitorEvent> queue);

    void addWatch(String path, FileSystemMonitorEventType... types) throws IOException;
}
