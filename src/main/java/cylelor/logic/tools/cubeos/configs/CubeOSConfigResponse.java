/*
 * Holds the daemon's status strings for the LAN and wireless sections, and no other section status
 * is read.
 */
package cylelor.logic.tools.cubeos.configs;

/**
 * The configuration daemon's answer: a status for each section it applied.
 */
public class CubeOSConfigResponse {

    private String lANConfigStatus;
    private String wirelessLANConfigStatus;

    /**
     * Keeping the lowercase l after get makes Jackson name the property lANConfigStatus, which
     * matches the field.
     */
    public String getlANConfigStatus() {
        return lANConfigStatus;
    }

    public void setlANConfigStatus(String lANConfigStatus) {
        this.lANConfigStatus = lANConfigStatus;
    }

    public String getWirelessLANConfigStatus() {
        return wirelessLANConfigStatus;
    }

    public void setWirelessLANConfigStatus(String wirelessLANConfigStatus) {
        this.wirelessLANConfigStatus = wirelessLANConfigStatus;
    }
}
