/*
 * Names the role of a share: GDT input, GDT output or external image source.
 */
package cylelor.model.cubeconfig;

public enum SMBType {
    GDT_IN, GDT_OUT, EXTERNAL_IMAGE_SOURCES
}
