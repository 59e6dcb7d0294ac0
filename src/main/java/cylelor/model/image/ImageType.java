/*
 * The image formats JPEG, PNG and GIF.
 */
package cylelor.model.image;

public enum ImageType {
    JPEG, PNG, GIF
}
