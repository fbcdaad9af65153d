// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// 16-bit pixel blits and turned or flipped images, drawn on MIDP 2.0 Graphics.
// A manipulation of n turns n degrees counter-clockwise; the flips are bits of their own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    // MIDP transforms: unmirrored and mirrored, by clockwise quarter turns
    private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12 & 15) * 17 : 255;
                rgb[row * width + col] = a << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        Image image = Image.createRGBImage(rgb, width, height, transparency);
        g.drawRegion(image, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // Flip first, then turn counter-clockwise
    private static int transform(int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0, v = (manipulation & FLIP_VERTICAL) != 0;
        int clockwise = (720 - (manipulation & 0x1ff) + (v ? 180 : 0)) % 360;
        return TRANSFORMS[h != v ? 1 : 0][clockwise / 90];
    }
}
