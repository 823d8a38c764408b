/*
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It has only the members the game calls, and does their work with plain MIDP images.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns a mutable image of the given size whose pixels all start as argb. The phone's
     * mutable images keep an alpha channel, MIDP ones are opaque; on MicroEmulator the image's
     * opaque AWT buffer is therefore swapped for an ARGB one. Where that is not possible the
     * image stays opaque and is filled with the colour of argb.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] fill = new int[width * height];
            Arrays.fill(fill, argb);
            pixels.setRGB(0, 0, width, height, fill, 0, width);
            field.set(image, pixels);
        } catch (Exception e) {
            Graphics graphics = image.getGraphics();
            graphics.setColor(argb);
            graphics.fillRect(0, 0, width, height);
        }
        return image;
    }

    /**
     * Returns the Nokia drawing interface over a MIDP Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
