import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the shop sells a weapon not owned for its price in bolts, with its start ammo. */
public class ShopTest {
    @Test
    public void buysTheSecondWeapon() {
        Phone.start();
        // level select after a new game lists level 1 and the shop
        GameState.levelMask = 2049;
        GameState.unlockBits = 3;
        GameState.score = 300;
        RatchetMIDlet.screenId = 8;
        for (int k : new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE}) {
            Phone.press(k);
        }
        assertEquals(18, RatchetMIDlet.screenId);
        Phone.press(Phone.FIRE);
        assertEquals(17, RatchetMIDlet.screenId);
        assertEquals(50, GameState.score);
        assertEquals(7, GameState.unlockBits);
        assertEquals(20, GameState.weaponAmmo[2]);
    }
}
