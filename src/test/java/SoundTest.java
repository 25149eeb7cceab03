/*
 * Drives the sound row of the main options (screen 2) and the in-play options (screen 13), reading
 * the stored setting from record 1 of the "JGTRatchetMIDlet" store and the sound on channel 0
 * through reflection on GameCanvas's private playingSounds array. Each test turns sound on first,
 * so the first FIRE turns it off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4: the sound row of screens 2 and 13 flips and stores the setting; screen 2 plays a test sound. */
public class SoundTest {
    static byte stored() throws Exception {
        return RecordStore.openRecordStore("JGTRatchetMIDlet", false).getRecord(1)[0];
    }

    /** The id of the sound playing on channel 0, or null. */
    static Object playing() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("playingSounds");
        f.setAccessible(true);
        return ((Object[]) f.get(Phone.midlet))[0];
    }

    @Test
    public void optionsRowFlipsStoresAndPlays() throws Exception {
        Phone.start();
        RatchetMIDlet.screenId = 0;
        RatchetMIDlet.selection = 0;
        Phone.midlet.setSoundOn(true);
        for (int i = 0; i < 3; i++) {
            // Three DOWNs reach the options row of the main menu.
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, RatchetMIDlet.screenId);
        Phone.press(Phone.FIRE);
        assertFalse(Phone.midlet.isSoundOn());
        assertEquals(0, stored());
        assertEquals("Sound: off", Drawn.menu().texts.get(3));
        Phone.press(Phone.FIRE);
        assertEquals(1, stored());
        assertTrue(Phone.midlet.isSoundOn());
        // Turning sound back on from screen 2 leaves id 0 on channel 0; from screen 13 the channel
        // stays null.
        assertEquals(0, playing());
    }

    @Test
    public void inPlayOptionsRowFlipsWithoutTestSound() throws Exception {
        Phone.start();
        RatchetMIDlet.screenId = 13;
        RatchetMIDlet.selection = 0;
        Phone.midlet.setSoundOn(true);
        Phone.press(Phone.FIRE);
        assertFalse(Phone.midlet.isSoundOn());
        assertEquals(0, stored());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.midlet.isSoundOn());
        assertNull(playing());
    }
}
