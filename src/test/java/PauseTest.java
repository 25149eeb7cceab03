/*
 * Pauses play three ways: the left soft key, hiding then showing the canvas, and the right soft
 * key. Each pause must lead to screen 9 with state 105, and fire must resume to state 0. The fifth
 * pause row then leads to screen 15, and fire from there to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: soft keys or a hidden screen pause play (screen 9); resume goes back, quit leads to the menu. */
public class PauseTest {
    private static void paused() {
        assertEquals(105, GameState.screenState);
        assertEquals(9, RatchetMIDlet.screenId);
    }

    @Test
    public void pausesResumesAndQuitsToTheMenu() {
        Phone.start();
        Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        paused();
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.screenState);
        Phone.game.hideNotify();
        Phone.game.showNotify();
        paused();
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        paused();
        // Four DOWN presses from the first row reach the fifth row.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(15, RatchetMIDlet.screenId);
        Phone.press(Phone.FIRE);
        assertEquals(0, RatchetMIDlet.screenId);
        assertEquals(105, GameState.screenState);
    }
}
