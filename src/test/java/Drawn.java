import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper for jobs 2, 3 and 4: a Graphics that keeps the texts and frames the menu draws. */
public class Drawn extends Graphics {
    public final List<String> texts = new ArrayList<>();
    public final List<Integer> rectX = new ArrayList<>();
    private Font font;

    /** Draws the current menu screen as the game's paint does. */
    public static Drawn menu() {
        Drawn g = new Drawn();
        Phone.game.drawMenu(g);
        return g;
    }

    public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
    public void drawRect(int x, int y, int w, int h) { rectX.add(x); }
    public void setFont(Font f) { font = f; }
    public Font getFont() { return font; }
    public void setColor(int rgb) { }
    public void fillRect(int x, int y, int w, int h) { }
    public void setClip(int x, int y, int w, int h) { }
    public void drawImage(Image img, int x, int y, int anchor) { }
    public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
}
