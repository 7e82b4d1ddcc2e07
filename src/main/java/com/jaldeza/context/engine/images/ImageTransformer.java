/*
 * Rescales images with Java2D. transform copies the input's bytes to a file named "temp" beside
 * the input's file, decodes it, and overwrites that copy with a 500 by 1000 PNG.
 * transformToRuleSize scales a URI image to the rule's width and height and keeps the result only
 * in memory, under a temp.png URI beside the source. Both paths use scaleToSize, which goes
 * through drawImage, createBufferedImage and createGraphics to stretch the source onto a white RGB
 * canvas.
 */
package com.jaldeza.context.engine.images;

import com.jaldeza.context.engine.images.rules.ImageTransformationRule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageTransformer {

    private static final float DEFAULT_PROGRESSIVE_DOWNSCALE = 1.1f;
    /**
     * transform uses this fixed size rather than the rule's size, and it stretches the image to
     * fit whatever its aspect ratio.
     */
    private static final int RESIZE_WIDTH = 500;
    private static final int RESIZE_HEIGHT = 1000;

    /**
     * Copies the input image to a temporary file named "temp" in the same folder and scales it to a fixed size, written as png.
     */
    public Image transform(final Image imageIn, final ImageTransformationRule rule) throws Exception {
        // The input must expose a file, so an input at /data/img/pic.jpg gives /data/img/temp, and
        // any existing temp file there is overwritten.
        String nameForTempFile = ImageUtils.formPathForResourceWithName(imageIn, "temp");
        File file = ImageUtils.copyFileFromByteArray(imageIn.getBytes(), nameForTempFile);
        FileImage fileImage = new FileImage(file);
        BufferedImage bufferedImage = ImageIO.read(fileImage.getFile());
        BufferedImage img = scaleToSize(bufferedImage, RESIZE_WIDTH, RESIZE_HEIGHT);
        // The scaled image replaces the copy, so save, getBytes and getFile give the scaled image.
        ImageIO.write(img, "png", file);
        fileImage.setBufferedImage(img);
        return fileImage;
    }

    private BufferedImage scaleToSize(BufferedImage imageIn, int destWidth, int destHeight) {
        return drawImage(imageIn, destWidth, destHeight, 0, 0);
    }

    private BufferedImage drawImage(final BufferedImage imageIn, final int destWidth, final int destHeight, final int croppingImageWidth, final int croppingImageHeight) {
        BufferedImage imageOut = createBufferedImage(destWidth, destHeight, imageIn);
        Graphics2D g2 = createGraphics(imageOut, destWidth, destHeight, getType(imageIn));
        // The whole source is drawn into the destination rectangle in a single scaled draw.
        g2.drawImage(imageIn, 0, 0, destWidth, destHeight, null);
        g2.dispose();

        return imageOut;
    }

    private float getProgressiveDownscalingFactor() {
        return DEFAULT_PROGRESSIVE_DOWNSCALE;
    }

    /**
     * The type is always TYPE_INT_RGB, which has no alpha, so transparent source pixels end up
     * over the white fill.
     */
    private int getType(final Object imageIn) {
        //let it be hardcoded for now...
        return BufferedImage.TYPE_INT_RGB;
    }

    private BufferedImage createBufferedImage(final int destWidth, final int destHeight, final Object imageIn) {
        return new BufferedImage(destWidth, destHeight, getType(imageIn));
    }

    private Graphics2D createGraphics(final BufferedImage imageOut, final int destWidth, final int destHeight, final int type) {
        Graphics2D g2 = imageOut.createGraphics();
        // The white fill comes first because an RGB image starts black, and any area the source
        // leaves transparent would otherwise show black.
        g2.setColor(Color.white);
        g2.fillRect(0, 0, destWidth, destHeight);
        return g2;
    }

    /**
     * imageIn must be a UriImage because of the cast below. For example, file:/a/b/pic.jpg gives
     * file:/a/b/temp.png. Nothing is written here, and the scaled image reaches disk only if save
     * is called on the result.
     */
    public Image transformToRuleSize(final Image imageIn, final ImageTransformationRule rule) throws Exception {
        BufferedImage bufferedImage = ImageIO.read(imageIn.getFile());
        bufferedImage = scaleToSize(bufferedImage, rule.getImageWidth(), rule.getImageHeight());
        String outputFileName = ImageUtils.extractUriFromUrlImage(((UriImage) imageIn).getUrl()) + "/temp.png";
        UriImage imageOut = new UriImage(outputFileName);
        imageOut.setBufferedImage(bufferedImage);
        return imageOut;
    }


}
