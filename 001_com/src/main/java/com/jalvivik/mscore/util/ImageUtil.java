/*
 * Makes resized copies of image files with ImageIO and Java2D, leaving the source file untouched
 * and returning the path the copy was written to.
 */
package com.jalvivik.mscore.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

    /**
     * Writes a copy of the image scaled to width x height beside it, named
     * name_{width}x{height}.suffix; the original stays.
     *
     * @return the path of the scaled copy
     */
    public static String scale(String path, int width, int height) throws IOException {
        // ImageIO.read returns null rather than throwing when no installed reader understands the
        // file, hence the explicit check.
        BufferedImage source = ImageIO.read(new File(path));
        if (source == null) {
            throw new IOException("不能识别的图片:" + path);
        }
        // Keeps an alpha channel only when the source has one; everything else is drawn as plain
        // RGB.
        int type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage target = new BufferedImage(width, height, type);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Stretches to exactly width x height, so the aspect ratio is not kept: an 800x600 image
        // scaled to 100x100 comes out distorted.
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();

        String suffix = FileUtil.getSuffix(path);
        // For example, photos/a.JPG at 100 x 50 gives photos/a_100x50.JPG, keeping the suffix's
        // case.
        String scaledPath = path.substring(0, path.length() - suffix.length()) + "_" + width + "x" + height + suffix;
        // The writer is picked by the lower-case suffix without its dot, so the path must have a
        // suffix; write returns false when no writer handles that format.
        if (!ImageIO.write(target, suffix.substring(1).toLowerCase(), new File(scaledPath))) {
            throw new IOException("不支持的图片格式:" + suffix);
        }
        return scaledPath;
    }
}
