/*
 * Opens the help, about and tips pages from main menu rows 4, 5 and 6, checking the wrapped help
 * lines, the scroll bar drawn at screenWidth - 8 and one-line scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: help, about (with the version) and tips pages, word-wrapped, scrolled, with a scroll bar. */
public class TextPageTest {
    /**
     * Presses DOWN row times, then FIRE, so the cursor must start on the top row.
     */
    private static void open(int row) {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void showsTheThreePages() {
        Phone.start();
        open(4);
        assertEquals(5, RatchetMIDlet.screenId);
        assertEquals("Left and right: walk.", RatchetMIDlet.pageLines.elementAt(0));
        for (Object line : RatchetMIDlet.pageLines) {
            assertTrue(GameState.smallFont.stringWidth((String) line) < GameState.screenWidth - 10);
        }
        assertTrue(RatchetMIDlet.lineCount > RatchetMIDlet.visibleLines);
        Drawn page = Drawn.menu();
        // Two texts are drawn besides the visible lines; after one DOWN the third text is
        // pageLines[1], since scrollTop is 1.
        assertEquals(RatchetMIDlet.visibleLines + 2, page.texts.size());
        assertTrue(page.rectX.contains(GameState.screenWidth - 8));
        Phone.press(Phone.DOWN);
        assertEquals(1, RatchetMIDlet.scrollTop);
        assertEquals(RatchetMIDlet.pageLines.elementAt(1), Drawn.menu().texts.get(2));
        Phone.press(Phone.RIGHT_SOFT);
        open(5);
        assertEquals(6, RatchetMIDlet.screenId);
        assertTrue(RatchetMIDlet.infoLines.contains("Version 1.9.8"));
        Phone.press(Phone.RIGHT_SOFT);
        open(6);
        assertEquals(7, RatchetMIDlet.screenId);
        assertEquals("Look for crates: they hold bolts.", RatchetMIDlet.messageLines.elementAt(0));
    }
}
