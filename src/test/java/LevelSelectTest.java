/*
 * Starts a level-1 game with level bit 1 and unlock bit 8 opened, and goes to level select. It
 * starts level 2 and checks that score, ammo and unlock bits carry into it. A second test checks
 * that the last row on a fresh game opens screen 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: level select from the ship tile starts an open level keeping weapons and bolts. */
public class LevelSelectTest {
    @Test
    public void startsAnOpenLevelFromTheShipKeepingWeaponsAndBolts() {
        Phone.freshGame();
        GameState.levelMask |= 2;
        GameState.unlockBits |= 8;
        GameState.score = 120;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(8, RatchetMIDlet.screenId);
        assertTrue(Drawn.menu().texts.contains(ResourceLoader.getString(34)));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.screenState);
        assertEquals(2, GameState.levelId);
        // Tile (25, 13) holding 78 shows the level 2 map was loaded.
        assertEquals(78, Phone.game.getTile(25, 13));
        assertEquals(120, GameState.score);
        assertEquals(49, GameState.weaponAmmo[1]);
        // 11 is the 8 set above plus the 3 already held by the fresh game.
        assertEquals(11, GameState.unlockBits);
    }

    @Test
    public void lastRowOpensTheShop() {
        Phone.freshGame();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(17, RatchetMIDlet.screenId);
    }
}
