/*
 * Checks menu rules by setting screen, selection and row offset directly, with state 105, then
 * pressing keys. It covers where the right soft key leads from several screens, and the rows
 * hidden on screens 17 and 8. The helper only starts the MIDlet; the test that resumes play starts
 * a game itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2 rules (RatchetMIDlet.handleKey): back targets, hidden rows of screens 17 and 8. */
public class MenuRulesTest {
    /** Setup: shows a menu screen with its first row selected. */
    private static void show(int screen) {
        Phone.start();
        RatchetMIDlet.screenId = screen;
        RatchetMIDlet.selection = 0;
        RatchetMIDlet.rowOffset = 0;
        GameState.screenState = 105;
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    @Test
    public void backTarget122ResumesPlay() {
        show(0);
        // A game must be running so the pause screen reached with the right soft key can resume
        // play.
        Phone.newGame();
        press(Phone.RIGHT_SOFT, 1);
        assertEquals(9, RatchetMIDlet.screenId);
        press(Phone.RIGHT_SOFT, 1);
        assertEquals(0, GameState.screenState);
    }

    @Test
    public void backToASlotScreenRefreshesTheSlots() {
        show(4);
        // Its return to 0 shows that going back to screen 3 reread the slot flags.
        Phone.midlet.saveFlags[0] = 7;
        press(Phone.RIGHT_SOFT, 1);
        assertEquals(3, RatchetMIDlet.screenId);
        assertEquals(0, Phone.midlet.saveFlags[0]);
    }

    @Test
    public void backWithoutTargetStays() {
        show(20);
        press(Phone.RIGHT_SOFT, 1);
        assertEquals(20, RatchetMIDlet.screenId);
    }

    @Test
    public void backFromScreen19GoesTo17() {
        show(19);
        press(Phone.RIGHT_SOFT, 1);
        assertEquals(17, RatchetMIDlet.screenId);
    }

    @Test
    public void screen17HidesWeapon7UntilOwned() {
        show(17);
        GameState.unlockBits = 3;
        // With unlockBits 3, seven DOWN presses stop at selection 5 and weapon 7 is not drawn.
        // Setting bit 7 (0x80) adds its row, which one more DOWN reaches.
        press(Phone.DOWN, 7);
        assertEquals(5, RatchetMIDlet.selection);
        assertFalse(Drawn.menu().texts.contains("Weapon 7"));
        GameState.unlockBits = 0x83;
        press(Phone.DOWN, 1);
        assertEquals(6, RatchetMIDlet.selection);
        assertTrue(Drawn.menu().texts.contains("Weapon 7"));
    }

    @Test
    public void screen8HasOneRowPerOpenLevel() {
        show(8);
        // 2049 is 1 + 2048, so only level bits 0 and 11 are open.
        GameState.levelMask = 2049;
        press(Phone.DOWN, 3);
        assertEquals(1, RatchetMIDlet.selection);
    }
}
