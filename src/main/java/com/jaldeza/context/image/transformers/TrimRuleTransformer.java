/*
 * Crops fixed margins from the top, right, bottom and left of an image. The shorter constructors
 * expand one, two or three values into the four sides in top, right, bottom, left order. transform
 * checks each margin against the image size, then either crops the remaining rectangle and wraps
 * it through the image factory, or throws a TransformationException naming the first side found
 * out of bounds.
 */
package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.exception.TransformationException;

import java.awt.image.BufferedImage;

public class TrimRuleTransformer extends AbstractImageSizingTransformer {

    private Integer top;
    private Integer right;
    private Integer bottom;
    private Integer left;

    /**
     * Format arguments are the side name, the dimension it is checked against, and the rejected
     * value.
     */
    private final static String OUT_OF_BOUNDS_ERROR = "Invalid transform parameters. Specified %s parameter for the image is out of original image boundaries. Invalid %s parameter: %d";


    public TrimRuleTransformer(Integer oneSideForAll) {
        this(oneSideForAll, oneSideForAll, oneSideForAll, oneSideForAll);
    }

    public TrimRuleTransformer(Integer topAndBottom, Integer leftAndRight) {
        this(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }

    public TrimRuleTransformer(Integer top, Integer leftAndRight, Integer bottom) {
        this(top, leftAndRight, bottom, leftAndRight);
    }

    public TrimRuleTransformer(Integer top, Integer right, Integer bottom, Integer left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    @Override
    public ClarifiedImage transform(BufferedImage imageIn, String imageInExtension) throws TransformationException {
        int width = imageIn.getWidth();
        int height = imageIn.getHeight();
        // The margins are unboxed here, so a null side throws NullPointerException. Horizontal
        // margins must be strictly below the width, vertical ones at most the height. Example: a
        // 200-pixel-wide image with left 10 and right 20 is cropped from x 10 with width 170.
        if (right < width && left < width && top <= height && bottom <= height) {
            BufferedImage imageOut = crop(imageIn, left, top, (width - right - left), (height - top - bottom), imageInExtension);
            return getImageFactory().createTransformedImage(imageOut, imageInExtension);
        } else if (right < width && left < width) {
            if (top > height) {
                throw new TransformationException(String.format(OUT_OF_BOUNDS_ERROR, "top", "height", top));
            }
            throw new TransformationException(String.format(OUT_OF_BOUNDS_ERROR, "bottom", "height", bottom));
        } else {
            // A horizontal margin failed; right is reported before left, and vertical margins are
            // not checked in this case.
            if (right >= width) {
                throw new TransformationException(String.format(OUT_OF_BOUNDS_ERROR, "right", "width", right));
            }
            throw new TransformationException(String.format(OUT_OF_BOUNDS_ERROR, "left", "width", left));
        }
    }

    public Integer getTop() {
        return top;
    }

    public Integer getRight() {
        return right;
    }

    public Integer getBottom() {
        return bottom;
    }

    public Integer getLeft() {
        return left;
    }


}
