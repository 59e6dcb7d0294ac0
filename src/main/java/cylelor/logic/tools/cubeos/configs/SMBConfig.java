/*
 * Groups the SMB share definitions sent to the daemon: one GDT input share, one GDT output share
 * and a list of image source shares.
 */
package cylelor.logic.tools.cubeos.configs;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The network shares: GDT in, GDT out and the external image sources.
 */
public class SMBConfig {

    private SMBShareType gDTin;
    private SMBShareType gDTout;
    /**
     * Starts empty, but the setter can replace it with null.
     */
    private List<SMBShareType> externalImageSources = new ArrayList<>();

    /**
     * The lowercase g after get makes Jackson name the property gDTin, which matches the field; a
     * plain getGDTin would give gdtin.
     */
    public SMBShareType getgDTin() {
        return gDTin;
    }

    public void setgDTin(SMBShareType gDTin) {
        this.gDTin = gDTin;
    }

    public SMBShareType getgDTout() {
        return gDTout;
    }

    public void setgDTout(SMBShareType gDTout) {
        this.gDTout = gDTout;
    }

    public List<SMBShareType> getExternalImageSources() {
        return externalImageSources;
    }

    public void setExternalImageSources(List<SMBShareType> externalImageSources) {
        this.externalImageSources = externalImageSources;
    }

    @Getter
    @Setter
    public static class SMBShareType {
        private boolean active;
        private String name;
        private String comment;
        private String path;
    }
}
