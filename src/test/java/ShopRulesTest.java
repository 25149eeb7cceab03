/*
 * Opens the shop (screen 17) from level select with weapons 0, 1 and 3 owned, then checks that a
 * purchase or refill the bolts cannot pay shows screen 19 and changes nothing, and that a refill
 * charges ammoRefund and fills to the level's capacity.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Job 11 rules: too few bolts to buy or refill, and the refill price from computeRefund. */
public class ShopRulesTest {
    static void keys(int... codes) {
        for (int c : codes) {
            Phone.press(c);
        }
    }

    /** Owns weapons 0, 1 and 3 (weapon 3 at level 1) and opens the shop from level select. */
    @Before
    public void openShop() {
        Phone.start();
        GameState.levelMask = 2049;
        // 11 sets bits 0, 1 and 3.
        GameState.unlockBits = 11;
        GameState.weaponLevel[3] = 1;
        GameState.weaponAmmo[1] = 60;
        GameState.weaponAmmo[3] = 12;
        RatchetMIDlet.screenId = 8;
        RatchetMIDlet.selection = 0;
        keys(Phone.DOWN, Phone.FIRE);
        assertEquals(17, RatchetMIDlet.screenId);
    }

    @Test
    public void tooFewBoltsToBuyOrRefillShowScreen19() {
        GameState.score = 19;
        keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(19, RatchetMIDlet.screenId);
        assertEquals(19, GameState.score);
        assertEquals(11, GameState.unlockBits);
        // Back from screen 19, the refill path also fails at 19 bolts, keeping slot 1 at 60.
        keys(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
        assertEquals(19, RatchetMIDlet.screenId);
        assertEquals(60, GameState.weaponAmmo[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, RatchetMIDlet.screenId);
    }

    @Test
    public void refillCostsTheMissingAmmoAndFillsToTheLevelsCapacity() {
        // weapon 1: (100 - 60) / 2; weapon 3 at level 1: 30 - 12
        assertEquals(20, GameState.ammoRefund[1]);
        assertEquals(18, GameState.ammoRefund[3]);
        // Exactly the price is enough: the refill goes through and leaves 0 bolts.
        GameState.score = 18;
        keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(17, RatchetMIDlet.screenId);
        assertEquals(0, GameState.score);
        assertEquals(30, GameState.weaponAmmo[3]);
    }
}
