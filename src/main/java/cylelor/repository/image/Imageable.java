package cylelor.repository.image;

import cylelor.model.image.ImageType;

/**
 * Anything that holds an image of a known type.
 */
public interface Imageable {

    ImageType getImageType();
}
