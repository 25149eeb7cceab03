/*
 * Covers finishing a level by walking into its pickup. It checks the pickup's message, then the
 * summary on screen 21 with its counted lines, then level select. A second test opens the third
 * level first and checks that its tutorial text pages before the summary and that finishing sets
 * level bit 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the ability pickup's message, the level summary (21), then level select lists the next level. */
public class FinishLevelTest {
    static void walkIntoPickup() {
        // heroXFixed keeps eight fraction bits: 24 * 22 + 11 = 539, and 539 << 8 = 137984 puts the
        // hero at whole position 539 before the walk right.
        Phone.game.heroXFixed = (24 * 22 + 11) << 8;
        Phone.hold(Phone.RIGHT, 400);
        Phone.waitFor(() -> Phone.game.messageActive, 2000);
    }

    @Test
    public void pickupShowsItsMessageThenTheSummaryThenLevelSelect() {
        Phone.freshGame();
        Phone.press(Phone.FIRE);
        walkIntoPickup();
        assertEquals(75, Phone.game.messageId);
        Phone.dismissMessages();
        assertEquals(21, RatchetMIDlet.screenId);
        assertEquals(105, GameState.screenState);
        assertEquals(ResourceLoader.getString(101), RatchetMIDlet.menuLines.elementAt(0));
        // Each line must appear somewhere in the summary; only the title line is checked by
        // position.
        for (String line : new String[] {"Kills: 0", "Bolts: 0", "Crates: 1", "Deaths: 0", "Weapons: 1"}) {
            assertTrue(line, RatchetMIDlet.menuLines.contains(line));
        }
        Phone.press(Phone.FIRE);
        assertEquals(8, RatchetMIDlet.screenId);
        assertEquals(3, GameState.countCompletedLevels());
        assertTrue(Drawn.menu().texts.contains(ResourceLoader.getString(34)));
    }

    @Test
    public void levelThreePickupPagesItsTutorialBeforeTheSummary() {
        Phone.freshGame();
        // Value 4 opens level bit 2, so two DOWN presses on level select reach that level's row
        // and start level 3.
        GameState.levelMask |= 4;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.dismissMessages();
        assertEquals(3, GameState.levelId);
        walkIntoPickup();
        assertEquals(ResourceLoader.getString(120), Phone.game.messageText);
        Phone.dismissMessages();
        assertEquals(ResourceLoader.getString(103), RatchetMIDlet.menuLines.elementAt(0));
        assertEquals(8, GameState.levelMask & 8);
    }
}
