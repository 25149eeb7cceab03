package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API. MIDP 2.0 mutable images are opaque, so the alpha of the
 * fill colour is dropped.
 */
public final class DirectUtils
{
    public static Image
    createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics
    getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
