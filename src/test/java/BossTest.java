import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 12: the boss level's arms and core take hits; beating it wins the game, then screens 20 and 0. */
public class BossTest {
    GameState g;

    /** Level select's boss row, with the beam weapon (slot 4) owned; the hero stands in range. */
    void bossInRange() {
        Phone.freshGame();
        g = Phone.game;
        GameState.levelMask |= 1 << 10;
        GameState.unlockBits |= 16;
        GameState.weaponAmmo[4] = 20;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameState.levelId);
        Phone.hold(Phone.RIGHT, 500);
        Phone.press(42); // melee breaks the health crate at column 8
        Phone.hold(Phone.RIGHT, 700);
        Phone.press(35); // column 10: a beam reaches past both boss columns
        assertEquals(4, GameState.weaponSlot);
    }

    void fire() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.attackTimer == 0 || g.messageActive, 3000);
    }

    @Test
    public void beamsBreakTheArmsThenTheCoreAndWinTheGame() throws Exception {
        bossInRange();
        fire(); // a beam deals 12 to every arm it covers; the core waits for all four
        assertEquals("[13, 13, 13, 13, 75]", java.util.Arrays.toString(g.armHealth));
        for (int i = 0; i < 12 && !g.messageActive; i++) {
            fire();
        }
        assertEquals(123, g.messageId);
        assertEquals(0, g.armHealth[0] + g.armHealth[1] + g.armHealth[2] + g.armHealth[3]);
        assertEquals(1, RecordStore.openRecordStore("RatS40", false).getRecord(4)[1]);
        for (int id = 130; id <= 132; id++) {
            assertEquals(ResourceLoader.getString(id), g.messageText);
            Phone.press(Phone.FIRE);
        }
        assertEquals(20, RatchetMIDlet.screenId);
        for (int i = 0; i < 20 && RatchetMIDlet.screenId == 20; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, RatchetMIDlet.screenId);
    }

    @Test
    public void respawnRestoresTheArmsAndTheCore() {
        bossInRange();
        for (int i = 0; i < 4; i++) {
            fire();
        }
        assertEquals(63, g.armHealth[4]);
        g.energy = 0;
        Phone.waitFor(() -> g.energy == 20, 3000);
        assertEquals("[25, 25, 25, 25, 75]", java.util.Arrays.toString(g.armHealth));
    }
}
