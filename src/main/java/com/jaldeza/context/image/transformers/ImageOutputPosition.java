/*
 * Computes the size an original image is scaled to and the offsets for cropping it into a target
 * box. The constructor stores the target and original dimensions and runs init() once, so every
 * getter reads values fixed at construction. init() first fills in a missing target side from the
 * original's proportions and forces both target sides to at least 1. It then matches either the
 * target height (when increaseAspectRatio is set) or the target width, scales the other side
 * proportionally, and on final rendering centres the overshoot by setting the matching offset.
 */
package com.jaldeza.context.image.transformers;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageOutputPosition {

    private static final Logger LOG = LoggerFactory.getLogger(ImageOutputPosition.class);

    private int targetHeight;
    private int targetWidth;
    private int originalHeight;
    private int originalWidth;
    private boolean increaseAspectRatio;
    private boolean finalRendering;

    private int uncroppedHeight;
    private int uncroppedWidth;
    private int horizontalOffset = 0;
    private int verticalOffset = 0;

    public ImageOutputPosition(int targetWidth, int targetHeight, int originalWidth, int originalHeight, boolean finalRendering) {
        // The cropping direction is taken from AspectRatioChange, built from the same four
        // dimensions.
        this(targetWidth, targetHeight, originalWidth, originalHeight, finalRendering, new AspectRatioChange(targetWidth, targetHeight, originalWidth, originalHeight).getIncreaseAspectRatio());

    }

    public ImageOutputPosition(int targetWidth, int targetHeight, int originalWidth, int originalHeight, boolean finalRendering, boolean increaseAspectRatio) {
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        this.originalHeight = originalHeight;
        this.originalWidth = originalWidth;
        this.finalRendering = finalRendering;
        this.increaseAspectRatio = increaseAspectRatio;

        init();
    }

    private void init() {
        // A side of -1 is derived from the other: original 400x300 with target width 200 gives
        // round(300*200/400) = 150.
        if (targetHeight == -1) {
            // Preserve aspect ratio when the height is unknown
            targetHeight = Math.round(((float) originalHeight * targetWidth) / originalWidth);
        } else if (targetWidth == -1) {
            // Preserve aspect ratio when the width is unknown
            targetWidth = Math.round(((float) originalWidth * targetHeight) / originalHeight);
        }
        if (targetWidth < 1) {
            // Ensure non-zero width
            targetWidth = 1;
        }
        if (targetHeight < 1) {
            // Ensure non-zero height
            targetHeight = 1;
        }

        // calculate horizontal/vertical offset and uncropped sizes
        if (targetHeight > 0) {
            // Example: target 100 high, original 400x300 gives uncropped width 100*400/300 =
            // 133.33, rounded up to 134.
            if (increaseAspectRatio) {
                // Matching height and widening aspect ratio -> horizontal cropping
                uncroppedWidth = calculateUncroppedSize(targetHeight, originalHeight, originalWidth);
                uncroppedHeight = targetHeight;
                int totalCrop = targetWidth - uncroppedWidth;
                if (finalRendering) {
                    // totalCrop is negative when the scaled width overshoots, e.g. target 100 and
                    // uncropped 134 give -34 and an offset of -17; without final rendering the
                    // offset stays 0.
                    horizontalOffset = Math.round(totalCrop / 2);
                }
                // Rounding up can leave the scaled side exactly one pixel too large; snapping it
                // to the target avoids a one-pixel crop.
                if (totalCrop == -1) {
                    uncroppedWidth = targetWidth;   // rounding is a bit off, correct
                }

                LOG.debug("Horizontal cropping : {} x {} : final = {} ; target width {} ; horizontal offset {}", uncroppedWidth, uncroppedHeight, finalRendering, targetWidth, horizontalOffset);
            } else {
                // Matching width and narrowing aspect ratio -> vertical cropping
                uncroppedWidth = targetWidth;
                uncroppedHeight = calculateUncroppedSize(targetWidth, originalWidth, originalHeight);
                int totalCrop = targetHeight - uncroppedHeight;
                if (finalRendering) {
                    verticalOffset = Math.round(totalCrop / 2);
                }
                if (totalCrop == -1) {
                    uncroppedHeight = targetHeight;   // rounding is a bit off, correct
                }
                LOG.debug("Vertical cropping : {} x {} : final = {} ; target height {} ; vertical offset {}", uncroppedWidth, uncroppedHeight, finalRendering, targetHeight, verticalOffset);

            }
        } else {
            uncroppedWidth = targetWidth;
            uncroppedHeight = targetHeight;
        }
    }

    /**
     * Returns the scaled height before cropping, which can differ from the target height.
     */
    public int getHeight() {
        return uncroppedHeight;
    }

    public int getWidth() {
        return uncroppedWidth;
    }

    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * Computes size * originalPerpendicularSize / originalSize, where the scale of a BigDecimal
     * built from an int is 0 and rounding mode 2 is ceiling, so any fraction rounds up to the next
     * whole pixel.
     */
    private int calculateUncroppedSize(int size, int originalSize, int originalPerpendicularSize) {
        return BigDecimal.valueOf(size)
                .multiply(BigDecimal.valueOf(originalPerpendicularSize))
                .divide(BigDecimal.valueOf(originalSize), BigDecimal.valueOf(originalSize).scale(), 2)
                .intValue();
    }
}
