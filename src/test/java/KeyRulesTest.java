/*
 * Tests the input rules on the live GameState by calling keyPressed, keyReleased, latchKeys and
 * the readKey methods directly instead of timed presses. Setup puts ResourceLoader in state 0 so
 * the update loop no longer latches, and tests latch only when they choose. The helper presses
 * keys, latches, reads the action, then releases and latches again, so the next call starts with
 * no pressed edges.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 6, 9 rules: key latch (ResourceLoader) and key-to-action mapping (GameState.readKey*). */
public class KeyRulesTest {
    static GameState g;

    /** Setup: stops the update loop's latching so each test latches by hand. */
    @BeforeClass
    public static void idle() {
        Phone.start();
        g = Phone.game;
        ResourceLoader.setState((byte) 0);
        // Gives the update loop time to see the new state before any test latches by hand.
        Phone.sleep(300);
    }

    /** Presses the keys in one frame, latches, and returns the action readKeyBits makes. */
    private static int action(int... keys) {
        for (int k : keys) {
            g.keyPressed(k);
        }
        g.latchKeys();
        g.readKeyBits();
        for (int k : keys) {
            g.keyReleased(k);
        }
        g.latchKeys();
        return GameState.pendingAction;
    }

    @Test
    public void latchTurnsPendingKeysIntoEdges() {
        g.keyPressed(Phone.FIRE);
        g.keyReleased(Phone.FIRE);
        g.keyReleased(42);
        g.keyPressed(42);
        g.keyPressed(100);
        g.latchKeys();
        // FIRE was pressed and released within one frame, so its bit 29 shows in both sets. Key 42
        // was released and then pressed, so its bit 13 shows only as pressed. Key 100 sets no bit.
        assertEquals(1 << 29 | 1 << 13, g.pressedKeys);
        assertEquals(1 << 29, g.releasedKeys);
        g.keyReleased(42);
        g.latchKeys();
        // A second latch after releasing 42 leaves no pressed bits and only bit 13 released, so
        // edges last one latch.
        assertEquals(0, g.pressedKeys);
        assertEquals(1 << 13, g.releasedKeys);
    }

    @Test
    public void keysMapToActions() {
        int[][] map = {{Phone.UP, 1}, {50, 1}, {Phone.DOWN, 6}, {56, 6}, {Phone.LEFT, 2}, {52, 2},
            {Phone.RIGHT, 5}, {54, 5}, {Phone.FIRE, 8}, {53, 8}, {-10, 8}, {49, 49}, {51, 51}, {55, 55},
            {57, 57}, {48, 48}, {42, 42}, {35, 35}, {Phone.LEFT_SOFT, 31}, {Phone.RIGHT_SOFT, 30},
            {-11, 30}, {4, 0}};
        for (int[] m : map) {
            assertEquals("key " + m[0], m[1], action(m[0]));
        }
        // With two keys in one frame, FIRE with 49 gives 49 and the two soft keys give 30. Key 4
        // above maps to no action (0).
        assertEquals(49, action(Phone.FIRE, 49));
        assertEquals(30, action(Phone.RIGHT_SOFT, Phone.LEFT_SOFT));
    }

    @Test
    public void releasesGiveUpToTwoActions() {
        g.keyPressed(49);
        g.keyReleased(49);
        g.latchKeys();
        // Releasing 49 gives action 2. Releasing FIRE, UP and DOWN together keeps only two
        // actions, 8 and 6.
        g.readKeyActions();
        assertEquals(2, GameState.keyAction1);
        for (int k : new int[] {Phone.FIRE, Phone.UP, Phone.DOWN}) {
            g.keyReleased(k);
        }
        g.latchKeys();
        g.readKeyActions();
        assertEquals(8, GameState.keyAction1);
        assertEquals(6, GameState.keyAction2);
    }
}
