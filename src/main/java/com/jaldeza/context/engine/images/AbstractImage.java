package com.jaldeza.context.engine.images;

import java.awt.image.BufferedImage;

/**
 * Base of the images that hold their pixels in memory until saved.
 */
public abstract class AbstractImage implements Image {

    private BufferedImage bufferedImage;

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }
}
