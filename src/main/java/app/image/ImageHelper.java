package app.image;

/**
 * Base of the image helpers.
 */
public abstract class ImageHelper {
}
