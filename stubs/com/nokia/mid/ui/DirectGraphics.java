/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, written on MIDP 2.0
 * alone with only the members the game calls: alpha fills of the axis-aligned rectangles it
 * passes, and whole images drawn mirrored, flipped or turned.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Fills the bounding box of the n points, within the clip, with the colour, its alpha blended
     * over what is drawn; the game's polygons are all axis-aligned rectangles.
     */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            left = Math.min(left, xs[i] + xOffset);
            right = Math.max(right, xs[i] + xOffset);
            top = Math.min(top, ys[i] + yOffset);
            bottom = Math.max(bottom, ys[i] + yOffset);
        }
        // Only the part inside the clip: drawRGB here writes straight into the screen image.
        left = Math.max(left, graphics.getClipX());
        top = Math.max(top, graphics.getClipY());
        right = Math.min(right, graphics.getClipX() + graphics.getClipWidth());
        bottom = Math.min(bottom, graphics.getClipY() + graphics.getClipHeight());
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
    }

    /** Draws the whole image turned by the manipulation (0, a flip or ROTATE_180) at (x, y). */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == ROTATE_180) {
            transform = Sprite.TRANS_ROT180;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
