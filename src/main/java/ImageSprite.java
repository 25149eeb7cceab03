/*
 * Wraps an Image as a sprite with a drawing offset and a size, used by Enemy.paint(). crop()
 * replaces the image with a width-by-height region cut from it at srcX, srcY, and stores the new
 * offset. draw() takes a 2-bit flip code, bit 1 mirroring horizontally and bit 0 vertically, and
 * uses DirectGraphics only when a flip is requested.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
    private static final short[] FLIP_MODES = {
        0,
        DirectGraphics.FLIP_VERTICAL,
        DirectGraphics.FLIP_HORIZONTAL,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL
    };
    private Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;

    public ImageSprite(Image img) {
        image = img;
        this.width = (short)img.getWidth();
        this.height = (short)img.getHeight();
    }

    public final void crop(short[] params) {
        offsetX = params[0];
        offsetY = params[1];
        short srcX = params[2];
        short srcY = params[3];
        width = params[4];
        height = params[5];
        Image old = image;
        image = DirectUtils.createImage(width, height, 16711935);
        Graphics g = image.getGraphics();
        g.drawImage(old, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int flip) {
        flip &= 3;
        // A flip mirrors the offset around the anchor. With offsetX 2 and width 10, a horizontal
        // flip draws from x - 12, so the image ends 2 px left of x.
        int dx = x + (((flip & 2) == 0) ? offsetX : -(offsetX + width));
        int dy = y + (((flip & 1) == 0) ? offsetY : -(offsetY + height));
        if(flip == 0) {
            g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT, FLIP_MODES[flip]);
    }
}
