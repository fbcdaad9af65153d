/*
 * Wraps either an offscreen Image or a Graphics supplied later, keeping the MIDP Graphics and its
 * Nokia DirectGraphics view set together. Sprites can then draw raw pixels while other calls use
 * plain Graphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Surface {
    protected Image image;
    protected Graphics graphics;
    public DirectGraphics directGraphics;

    // Construct an empty wrapper
    public Surface() {
        image = null;
    }

    public Surface(Image image) {
        // setGraphics runs before image is assigned because it ignores calls once image is set;
        // this order is what fills directGraphics for image-backed surfaces.
        this.setGraphics(graphics = image.getGraphics());
        this.image = image;
    }

    // Set and get graphics
    public final void setGraphics(Graphics graphics) {
        // Image-backed surfaces keep their own graphics. The empty wrapper needs setGraphics
        // before any draw call, since graphics and directGraphics start null.
        if (image != null) {
            return;
        }
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.graphics = graphics;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    // Sprites
    public final void drawSprite(Sprite sprite, int dx, int dy, int frameIndex) {
        sprite.drawFrame(this, dx, dy, frameIndex);
    }

    // Images
    public final void drawImage(Image image, int dx, int dy) {
        // MIDP treats anchor 0 as top-left.
        graphics.drawImage(image, dx, dy, 0);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void fillRect(int dx, int dy, int sx, int sy) {
        graphics.fillRect(dx, dy, sx, sy);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }
}
