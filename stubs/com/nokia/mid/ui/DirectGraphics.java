/*
 * Flip bits become drawRegion transforms; unlike Nokia's API, rotation values in manipulation are
 * ignored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Stand-in for the phone's Nokia UI API: mirrored image drawing through MIDP 2.0's drawRegion. */
public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;

    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void
    drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0, v = (manipulation & FLIP_VERTICAL) != 0;
        int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
