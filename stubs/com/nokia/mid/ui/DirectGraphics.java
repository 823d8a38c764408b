/*
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It has only the members the game calls, and does their work with plain MIDP images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    /** Manipulation flags; the ROTATE angles turn the image counter-clockwise. */
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** The only pixel format the game uses: one short per pixel, 4 bits each of A, R, G, B. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    // Sprite transforms by clockwise quarter turns, plain and mirrored first.
    private static final int[] TURNED = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws image at x, y with the MIDP anchor after the flips and turn of manipulation.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = toTransform(manipulation);
        if (transform == Sprite.TRANS_NONE) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Draws width x height 4444 pixels, read from offset with scanlength per row, at x, y. Without
     * transparency every pixel is drawn opaque. The pixels go through an RGB image and drawImage,
     * which keeps the translation, the clip and alpha blending. As on the phone, a width or height of
     * 0 draws nothing.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        checkFormat(format);
        if (width == 0 || height == 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // Each nibble n becomes the byte n * 17, so 0xf goes to 0xff.
                int c = ((p & 0xf000) << 12 | (p & 0xf00) << 8 | (p & 0xf0) << 4 | p & 0xf) * 17;
                argb[row * width + col] = transparency ? c : c | 0xff000000;
            }
        }
        drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT,
                manipulation);
    }

    /**
     * Reads the width x height pixels at x, y of the image this Graphics draws on into pixels as
     * 4444, keeping the high four bits of each channel. MIDP cannot tell which image a Graphics
     * draws on; MicroEmulator's Graphics tells it through getImage().
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        checkFormat(format);
        Image target;
        try {
            target = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalArgumentException("no image behind this Graphics");
        }
        int[] argb = new int[width * height];
        target.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] =
                        (short) (c >>> 16 & 0xf000 | c >>> 12 & 0xf00 | c >>> 8 & 0xf0 | c >>> 4 & 0xf);
            }
        }
    }

    private static void checkFormat(int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("pixel format " + format);
        }
    }

    // The phone turns first and flips after; a vertical flip is a horizontal one plus half a
    // turn. For example FLIP_VERTICAL | ROTATE_90 gives Sprite.TRANS_MIRROR_ROT270.
    private static int toTransform(int manipulation) {
        boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
        boolean mirror = vertical != ((manipulation & FLIP_HORIZONTAL) != 0);
        int turns = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90 + (vertical ? 2 : 0)) & 3;
        return mirror ? MIRRORED[turns] : TURNED[-turns & 3];
    }
}
