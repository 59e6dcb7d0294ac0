/*
 * Watches folders on Linux through inotify, calling libc via JNA. The constructor opens a
 * non-blocking inotify descriptor. addWatch registers a folder with a mask built from the
 * requested event types and records it under the kernel's watch descriptor. run() polls the
 * descriptor and decodes each batch of raw events into FileSystemMonitorEvents that it puts on the
 * queue. setQueue must be called before any event arrives, and the descriptor is closed when run()
 * ends.
 */
package cylelor.utils.filesystem;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FileSystemMonitor on Linux' inotify. The descriptor is read without blocking, so an interrupt
 * ends run() within one poll interval.
 */
public class InotifyFileSystemMonitor implements FileSystemMonitor {

    /**
     * IN_NONBLOCK makes read return at once when no event is pending; IN_CLOEXEC keeps the
     * descriptor out of child processes.
     */
    private static final int IN_NONBLOCK = 0x800;
    private static final int IN_CLOEXEC = 0x80000;
    /**
     * The header is four ints (wd, mask, cookie and len), read in that order before the name
     * bytes.
     */
    private static final int EVENT_HEADER_SIZE = 16;
    private static final long POLL_INTERVAL_IN_MILLI_SECONDS = 200;

    private interface LibC extends Library {
        /**
         * Loaded once, binding these interface methods by name to the C library's functions of the
         * same names.
         */
        LibC INSTANCE = Native.load("c", LibC.class);

        int inotify_init1(int flags);

        int inotify_add_watch(int fd, String pathname, int mask);

        long read(int fd, byte[] buffer, long count);

        int close(int fd);
    }

    private final int fd;
    /**
     * The folder and the event types of each watch descriptor.
     */
    private record Watch(String path, FileSystemMonitorEventType[] types) {
    }

    /**
     * A concurrent map, since addWatch may run on another thread while run() looks up entries.
     */
    private final Map<Integer, Watch> watches = new ConcurrentHashMap<>();
    private BlockingQueue<FileSystemMonitorEvent> queue;

    public InotifyFileSystemMonitor() throws IOException {
        this.fd = LibC.INSTANCE.inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
        if (this.fd < 0) {
            throw new IOException("inotify_init1 failed, errno " + Native.getLastError());
        }
    }

    @Override
    public void setQueue(BlockingQueue<FileSystemMonitorEvent> queue) {
        this.queue = queue;
    }

    @Override
    public void addWatch(String path, FileSystemMonitorEventType... types) throws IOException {
        // The requested types are ORed together; for example, a single WRITE_CLOSE gives a mask of
        // 0x8.
        int mask = 0;
        for (FileSystemMonitorEventType type : types) {
            mask |= type.getInotifyMask();
        }
        int wd = LibC.INSTANCE.inotify_add_watch(this.fd, path, mask);
        if (wd < 0) {
            throw new IOException("cannot watch " + path + ", errno " + Native.getLastError());
        }
        // Adding the same folder again yields the same wd from the kernel, so this entry is
        // replaced rather than duplicated.
        this.watches.put(wd, new Watch(path, types));
    }

    @Override
    public void run() {
        // A 64 KiB buffer lets one read return many events; the kernel hands back only whole
        // events.
        byte[] buffer = new byte[64 * 1024];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long length = LibC.INSTANCE.read(this.fd, buffer, buffer.length);
                // Zero or a negative result means nothing is pending, so the loop sleeps;
                // Thread.sleep throws when the thread is interrupted, which ends the loop.
                if (length <= 0) {
                    Thread.sleep(POLL_INTERVAL_IN_MILLI_SECONDS);
                } else {
                    // Only the bytes actually read are wrapped, in native order because the kernel
                    // writes the struct in host byte order.
                    publishEvents(ByteBuffer.wrap(buffer, 0, (int) length).order(ByteOrder.nativeOrder()));
                }
            }
        } catch (InterruptedException e) {
            // stop monitoring
        } finally {
            LibC.INSTANCE.close(this.fd);
        }
    }

    /**
     * Each event is a struct inotify_event: wd, mask, cookie, len, then len bytes of the
     * NUL-padded file name.
     */
    private void publishEvents(ByteBuffer events) throws InterruptedException {
        while (events.remaining() >= EVENT_HEADER_SIZE) {
            int wd = events.getInt();
            int mask = events.getInt();
            // The cookie is read only to skip it.
            events.getInt();
            // len counts the padded name, trailing NULs included.
            byte[] name = new byte[events.getInt()];
            events.get(name);
            // The name bytes are already consumed, so skipping an unknown wd still leaves the
            // buffer at the next event.
            Watch watch = this.watches.get(wd);
            if (watch == null) {
                continue;
            }
            int nameLength = 0;
            // Trailing NULs are cut off; for example, "a.gdt" padded to 16 bytes gives nameLength
            // 5.
            while (nameLength < name.length && name[nameLength] != 0) {
                nameLength++;
            }
            File file = new File(watch.path(), new String(name, 0, nameLength, StandardCharsets.UTF_8));
            for (FileSystemMonitorEventType type : watch.types()) {
                if ((mask & type.getInotifyMask()) != 0) {
                    // put blocks while a bounded queue is full; an interrupt there propagates up
                    // and also ends run().
                    this.queue.put(new FileSystemMonitorEvent(type, file));
                }
            }
        }
    }
}
