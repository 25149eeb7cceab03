import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 10: save into a slot from the pause menu, load it from the main menu, delete it. */
public class SaveLoadTest {
    static final int D = Phone.DOWN, F = Phone.FIRE;

    static void keys(int... codes) {
        for (int c : codes) {
            Phone.press(c);
        }
    }

    static byte slotFlag() throws Exception {
        RecordStore s = RecordStore.openRecordStore("RatS40", false);
        byte[] r = s.getRecord(1);
        s.closeRecordStore();
        return r[0];
    }

    @Test
    public void savesLoadsAndDeletesASlot() throws Exception {
        Phone.start();
        Phone.newGame();
        GameState.score = 1234;
        keys(Phone.LEFT_SOFT, D, F, F);
        assertEquals(12, RatchetMIDlet.screenId);
        assertEquals(1, slotFlag());
        assertEquals(GameState.timeElapsed, Phone.midlet.slotTimes[0]);
        // ok, back to the pause menu, quit to the main menu, load slot 1
        keys(F, Phone.RIGHT_SOFT, D, D, D, D, F, F);
        GameState.score = 0;
        keys(D, F, F);
        assertEquals(8, RatchetMIDlet.screenId);
        assertEquals(1234, GameState.score);
        // back to the pause menu, quit to the main menu, delete slot 1
        keys(Phone.RIGHT_SOFT, D, D, D, D, F, F, D, D, F, F, F);
        assertEquals(3, RatchetMIDlet.screenId);
        assertEquals(0, slotFlag());
    }
}
