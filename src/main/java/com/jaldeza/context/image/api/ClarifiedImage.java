package com.jaldeza.context.image.api;

/**
 * An image whose width and height are known.
 */
public interface ClarifiedImage extends Image {
    /**
     * @return The width of this image in pixels
     */
    Integer getWidth();

    /**
     * @return The height of this image in pixels
     */
    Integer getHeight();
}
