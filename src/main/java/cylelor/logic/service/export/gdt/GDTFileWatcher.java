/*
 * Watches the configured incoming GDT share for files that were closed after writing and hands
 * each accepted file to GDTWorker. At bean start-up an optional ignore pattern is compiled and a
 * daemon task is started; the task reads the watch path from the current CubeOS config, starts a
 * platform FileSystemMonitor thread that fills a queue, and takes events from that queue one at a
 * time. Each accepted file is copied into a timestamped temp folder, given to the worker, and then
 * deleted from the share. A config change that alters the incoming share's active flag or path
 * cancels the task by interrupt and starts a new one.
 */
package cylelor.logic.service.export.gdt;

import com.google.common.eventbus.Subscribe;

import cylelor.eventbus.CubeOSConfigChangedEvent;
import cylelor.logic.service.cubeos.CubeOSConfigService;
import cylelor.logic.tools.cubeos.configs.CubeOSConfig;
import cylelor.logic.tools.cubeos.configs.SMBConfig;
import cylelor.utils.TextHelper;
import cylelor.utils.filesystem.FileSystemMonitor;
import cylelor.utils.filesystem.FileSystemMonitorEvent;
import cylelor.utils.filesystem.FileSystemMonitorEventType;
import cylelor.utils.filesystem.FileSystemMonitorFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationTemp;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class GDTFileWatcher implements InitializingBean {
    /**
     * SimpleAsyncTaskExecutor prefixes the names of the threads it creates with this, so watcher
     * threads can be found in thread dumps.
     */
    private static final String THREAD_PREFIX = "GDT-FILE-WATCHER";

    private Logger logger = LoggerFactory.getLogger(GDTFileWatcher.class);

    @Autowired
    private GDTProperties gdtProperties;

    @Autowired
    private CubeOSConfigService cubeOSConfigService;

    @Autowired
    private GDTWorker gdtWorker;

    /**
     * Only the most recently started task is kept, so cancelTask can reach only that one.
     */
    private Future<?> futureWatcherTask;
    /**
     * getDir(name) yields a named subfolder of the application's temp directory, so each copied
     * file lands in its own folder.
     */
    private ApplicationTemp appTempDir = new ApplicationTemp();
    /**
     * Millisecond precision gives copies made at different times different folders, so two
     * incoming files with the same name do not overwrite each other.
     */
    private DateTimeFormatter dtf;
    /**
     * Stays null when no pattern is configured, which ignoreFile treats as "ignore nothing"; it is
     * compiled only here, so later config changes do not alter it.
     */
    private Pattern fileIgnorePattern;

    public GDTFileWatcher() {
        super();
        this.dtf = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        //Build the filename ignore pattern, if configured
        if (TextHelper.isNotNullOrEmpty(this.gdtProperties.getFileignorepattern())) {
            // An invalid regular expression makes compile throw here, which fails this bean's
            // initialisation.
            this.fileIgnorePattern = Pattern.compile(this.gdtProperties.getFileignorepattern());
        }
        this.createTask();
    }

    private void createTask() throws Exception {
        // The executor starts a new thread for each submit, so every call runs the watcher on a
        // fresh daemon thread that does not keep the JVM alive.
        SimpleAsyncTaskExecutor task = new SimpleAsyncTaskExecutor(THREAD_PREFIX);
        task.setDaemon(true);
        this.futureWatcherTask = task.submit(new WatcherRunnable());
    }

    private final class WatcherRunnable implements Runnable {
        @Override
        public void run() {
            // Read at each task start, so a restart after a config change picks up the new path;
            // if the share is inactive or unset the task ends at once and waits for the next
            // change event.
            String watchPath = getWatchPath();
            if (TextHelper.isNullOrEmpty(watchPath)) {
                return; //Do nothing if no path is configured
            }

            //Init target of the event queue
            BlockingQueue<FileSystemMonitorEvent> queue = new LinkedBlockingQueue<FileSystemMonitorEvent>();
            Thread receiver = null;
            try {
                //Initialize platform specific FileSystemWatcher instance
                FileSystemMonitor fsm = FileSystemMonitorFactory.createFileSystemMonitor();
                fsm.setQueue(queue);
                // Only write-close events are queued, so files still being written are not
                // reported.
                fsm.addWatch(watchPath, FileSystemMonitorEventType.WRITE_CLOSE);

                //Start receiver thread
                receiver = new Thread(fsm);
                receiver.setDaemon(true);
                receiver.start();

                // Each take() blocks until an event arrives or this thread is interrupted, and the
                // InterruptedException branch below then ends the task.
                while (receiver.isAlive() && !receiver.isInterrupted()) {
                    FileSystemMonitorEvent event = queue.take();
                    this.processEvent(event);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.error("", e);
                return;
            } finally {
                if (receiver != null) {
                    // Stops the monitor thread on every exit path, so a restarted task does not
                    // leave an old monitor feeding a queue nobody reads.
                    receiver.interrupt();
                }
            }
        }

        /**
         * Runs on the watcher thread, so the wait and copy delay every later event; all errors are
         * logged so one bad file cannot end the loop. Only an interrupt ends it.
         */
        private void processEvent(FileSystemMonitorEvent event) {
            try {
                if (this.ignoreFile(event)) {
                    return;
                }

                //Wait the configured time before processing the file
                Thread.sleep(gdtProperties.getWait());

                //First, copy file to local tmp directory
                File srcFile = event.getFileHandle();
                // For example, file X arriving at 12:00:00.123 is copied to
                // <temp>/<yyyyMMdd>T120000.123/X.
                File destFile = new File(appTempDir.getDir(LocalDateTime.now().format(dtf)), event.getFilename());
                FileUtils.copyFile(srcFile, destFile);

                //Delegate file to GDTWorker to process it
                gdtWorker.addIncomingFile(destFile);

                //Delete file from source directory
                Files.deleteIfExists(srcFile.toPath());
            } catch (InterruptedException e) {
                // Keeps the interrupt of cancelTask, so the loop's next take() ends the task.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                logger.error("", t);
            }
        }

        /**
         * Checks run in order: a null handle or zero length (File.length() is also 0 for a file
         * that no longer exists), then the name pattern against the whole file name, then size,
         * where a file exactly at the limit still passes.
         */
        private boolean ignoreFile(FileSystemMonitorEvent event) {
            File file = event.getFileHandle();
            if ((file == null) || file.length() == 0) {
                logger.warn("Ignoring file because it doesn't exist or is empty");
                return true;
            }

            if (fileIgnorePattern != null) {
                if (fileIgnorePattern.matcher(event.getFilename()).matches()) {
                    logger.warn("Ignoring file because it's name is recognized by an ignore pattern");
                    return true;
                }
            }

            if (file.length() > gdtProperties.getMaxfilesize()) {
                logger.warn("Ignoring file because it's size is bigger than the limit of " + gdtProperties.getMaxfilesize() + " bytes");
                return true;
            }
            return false;
        }
    }

    /**
     * Guava EventBus subscriber; the task is restarted unless both configs have an incoming GDT
     * share and the two agree on the active flag and on the path as normalised by
     * checkNullEmptyString, so a missing config or share on either side always restarts.
     */
    @Subscribe
    public void handleEvent(CubeOSConfigChangedEvent event) throws Exception {
        boolean bRestartTask = true;
        CubeOSConfig oldConfig = event.getOldConfig();
        CubeOSConfig newConfig = event.getNewConfig();
        if ((oldConfig != null) && (newConfig != null)) {
            SMBConfig oldSmbConfig = oldConfig.getSmbConfig();
            SMBConfig newSmbConfig = newConfig.getSmbConfig();
            if ((oldSmbConfig != null) && (newSmbConfig != null)) {
                SMBConfig.SMBShareType oldGDTin = oldSmbConfig.getgDTin();
                SMBConfig.SMBShareType newGDTin = newSmbConfig.getgDTin();
                if ((oldGDTin != null) && (newGDTin != null)) {
                    if ((oldGDTin.isActive() == newGDTin.isActive()) &&
                            TextHelper.checkNullEmptyString(oldGDTin.getPath()).equals(TextHelper.checkNullEmptyString(newGDTin.getPath()))) {
                        bRestartTask = false;
                    }
                }
            }
        }
        if (bRestartTask) {
            this.cancelTask();
            this.createTask();
        }
    }

    private void cancelTask() {
        // cancel(true) only requests the interrupt and does not wait, so the old task may still be
        // finishing while the new one starts.
        if (this.futureWatcherTask != null) {
            //Interrupt the running task so that the blocking queue.take() returns
            this.futureWatcherTask.cancel(true);
        }
    }

    /**
     * Returns null when there is no SMB config, no incoming GDT share, or the share is inactive;
     * the current config itself is read without a null check.
     */
    private String getWatchPath() {
        String sPath = null;
        SMBConfig smbConfig = this.cubeOSConfigService.getCurrentConfig().getSmbConfig();
        if (smbConfig != null) {
            SMBConfig.SMBShareType gdtIn = smbConfig.getgDTin();
            if ((gdtIn != null) && gdtIn.isActive()) {
                sPath = gdtIn.getPath();
            }
        }
        return sPath;
    }
}
