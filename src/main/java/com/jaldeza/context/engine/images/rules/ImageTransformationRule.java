/*
 * Carries a width and height pair as mutable ints, and its setters store any value as given, zero
 * or negative included.
 */
package com.jaldeza.context.engine.images.rules;

/**
 * The width and height an image is scaled to.
 */
public class ImageTransformationRule implements TransformationRule {

    /**
     * Both dimensions stay 0 until their setters are called.
     */
    private int imageWidth;
    private int imageHeight;

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
