/*
 * Walks the menus of the shared MIDlet. It checks the drawn texts of the main menu, moves the
 * selection, selects with fire and with the left soft key, and goes back with the right soft key.
 * Each screen's texts come in a fixed order: title, the two soft-key labels, then the rows.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 2: menus move, select (fire, left soft key), go back (right soft key) and draw their texts. */
public class MenuTest {
    @Test
    public void movesSelectsGoesBackAndDrawsTheTables() {
        Phone.start();
        assertEquals(Arrays.asList("Main menu", "Select", "New game", "Load game", "Delete game", "Options",
                "Help", "About", "Tips", "Bonus code", "Exit"), Drawn.menu().texts);
        for (int key : new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP}) {
            Phone.press(key);
        }
        // Four DOWN presses and one UP leave selection 3, the Options row, which fire opens as
        // screen 2.
        assertEquals(3, RatchetMIDlet.selection);
        Phone.press(Phone.FIRE);
        assertEquals(2, RatchetMIDlet.screenId);
        assertEquals(Arrays.asList("Options", "Select", "Back", "Sound: on"), Drawn.menu().texts);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, RatchetMIDlet.screenId);
        // Going back resets the selection to 0, so one DOWN and the left soft key then open Load
        // game as screen 1.
        assertEquals(0, RatchetMIDlet.selection);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, RatchetMIDlet.screenId);
        assertEquals(Arrays.asList("Load game", "Select", "Back", "1: empty", "2: empty", "3: empty"),
                Drawn.menu().texts);
    }
}
