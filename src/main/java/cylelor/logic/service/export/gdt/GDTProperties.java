/*
 * Holds settings bound from properties prefixed "gdt", with defaults for size limit and wait time.
 * GDTFileWatcher reads the size limit, wait and ignore pattern for every incoming file it checks.
 */
package cylelor.logic.service.export.gdt;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "gdt")
public class GDTProperties {
    private Resource inpath;
    private Resource outpath;
    /**
     * Compared in bytes; the default equals 10 × 1024 × 1024, and files strictly larger are
     * skipped.
     */
    private long maxfilesize = 10485760;  //10MB default max file size
    /**
     * Milliseconds the watcher sleeps before copying each accepted file, passed straight to
     * Thread.sleep.
     */
    private long wait = 500;
    /**
     * A regular expression that must match the entire file name for the file to be ignored; empty
     * or null disables the check.
     */
    private String fileignorepattern;

    public GDTProperties() {
        super();
    }

    public Resource getInpath() {
        return inpath;
    }

    public void setInpath(Resource inpath) {
        this.inpath = inpath;
    }

    public Resource getOutpath() {
        return outpath;
    }

    public void setOutpath(Resource outpath) {
        this.outpath = outpath;
    }

    public long getMaxfilesize() {
        return maxfilesize;
    }

    public void setMaxfilesize(long maxfilesize) {
        this.maxfilesize = maxfilesize;
    }

    public long getWait() {
        return wait;
    }

    public void setWait(long wait) {
        this.wait = wait;
    }

    public String getFileignorepattern() {
        return fileignorepattern;
    }

    public void setFileignorepattern(String fileignorepattern) {
        this.fileignorepattern = fileignorepattern;
    }
}
