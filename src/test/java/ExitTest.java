import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: exit from the pause menu saves to the first free slot, quits and stops the update loop for good. */
public class ExitTest {
    @Test
    public void exitFromPlaySavesAndQuits() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        byte[] slot = RecordStore.openRecordStore("RatS40", false).getRecord(1);
        assertEquals(1, slot[0]);
        assertEquals(GameState.levelMask, Phone.midlet.readInt(slot, 1));
        Phone.press(Phone.UP);
        assertEquals(5, RatchetMIDlet.selection);
    }
}
