/*
 * Starts the MIDlet with a JAD from the test resources, passed through MicroEmulator's
 * --propertiesjad option. It then checks what the number keys 9, 0 and 7 (key codes 57, 48 and 55)
 * do in play and on the boss level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: with Cheat-Mode: true in the JAD, 9 toggles god mode, 0 unlocks all, 7 grants the ability. */
public class CheatTest {
    static void play() {
        // Phone.start returns at once if a MIDlet is already running, so this JAD only takes
        // effect when it is the first start in the JVM.
        Phone.start("--propertiesjad", CheatTest.class.getResource("/cheat.jad").getPath());
        Phone.freshGame();
    }

    @Test
    public void cheatKeysToggleGodModeUnlockAllAndGrantTheAbility() {
        play();
        assertTrue(GameState.cheatEnabled);
        Phone.press(57);
        assertTrue(GameState.godMode);
        assertEquals(100, GameState.score);
        Phone.press(57);
        assertFalse(GameState.godMode);
        Phone.press(48);
        // -1 sets every unlock bit, and 4095 sets the low twelve level bits.
        assertEquals(-1, GameState.unlockBits);
        assertEquals(4095, GameState.levelMask);
        Phone.press(55);
        assertEquals(75, Phone.game.messageId);
        // Message 75 is the one FinishLevelTest sees from the ability pickup, and dismissing it
        // leads to summary screen 21 there too.
        assertFalse(Phone.game.hasAbility(0));
        Phone.dismissMessages();
        assertEquals(21, RatchetMIDlet.screenId);
    }

    @Test
    public void sevenOnTheBossLevelDestroysTheCore() {
        play();
        // Opening level bit 10 lets two DOWN presses on level select reach the row that starts
        // level 12, as BossTest does.
        GameState.levelMask |= 1 << 10;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameState.levelId);
        Phone.press(55);
        Phone.waitFor(() -> Phone.game.messageActive, 2000);
        assertEquals(123, Phone.game.messageId);
    }
}
