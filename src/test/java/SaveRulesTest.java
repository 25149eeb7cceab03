/*
 * Checks the save rules by reading and writing raw records of the "RatS40" store alongside
 * menu-driven saves and loads. Each test starts with records 1 to 3 as 220 zero bytes, each an
 * empty slot, and levelMask 1. Offsets are read with ByteBuffer, whose default order is
 * big-endian. fill gives every saved field its own value and fields collects them, so save,
 * overwrite in memory and load compare field by field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** Job 10 rules: the "RatS40" store, the slot layout, overwriting, empty slots. */
public class SaveRulesTest {
    static final int D = Phone.DOWN, F = Phone.FIRE;

    /**
     * Sets the screen and puts the cursor on row 0, so each key path counts rows from the top.
     */
    static void keys(int screen, int... codes) {
        RatchetMIDlet.screenId = screen;
        RatchetMIDlet.selection = 0;
        for (int c : codes) {
            Phone.press(c);
        }
    }

    /**
     * With set non-null the record is replaced first; the record read back is returned either way.
     */
    static byte[] rec(int id, byte[] set) throws Exception {
        RecordStore s = RecordStore.openRecordStore("RatS40", false);
        if (set != null) {
            s.setRecord(id, set, 0, set.length);
        }
        byte[] r = s.getRecord(id);
        s.closeRecordStore();
        return r;
    }

    static void fill(int k) {
        GameState.levelMask = k;
        GameState.abilityBitsA = k + 1;
        GameState.abilityBitsB = k + 2;
        GameState.openingBits = k + 3;
        GameState.score = k + 4;
        GameState.timeElapsed = k + 5;
        GameState.bonusBitsA = k + 6;
        GameState.gameScore = k + 7;
        GameState.bonusBitsB = k + 8;
        GameState.killsSinceStart = k + 9;
        // k = 0x01020300 gives 0x010203 & 127 = 3, the byte expected at offset 17.
        GameState.unlockBits = k >> 8 & 127;
        for (int i = 0; i < 8; i++) {
            GameState.weaponLevel[i] = (byte) (i % 3);
            GameState.weaponKills[i] = (short) (k + 10 + i);
            GameState.weaponAmmo[i] = (short) (k + 20 + i);
        }
    }

    static int[] fields() {
        // 35 = 11 single fields plus 3 per weapon for 8 weapons.
        int[] f = Arrays.copyOf(new int[] {GameState.levelMask, GameState.abilityBitsA,
            GameState.abilityBitsB, GameState.openingBits, GameState.score, GameState.timeElapsed,
            GameState.bonusBitsA, GameState.gameScore, GameState.bonusBitsB, GameState.killsSinceStart,
            GameState.unlockBits}, 35);
        for (int i = 0; i < 8; i++) {
            f[11 + i * 3] = GameState.weaponLevel[i];
            f[12 + i * 3] = GameState.weaponKills[i];
            f[13 + i * 3] = GameState.weaponAmmo[i];
        }
        return f;
    }

    @Before
    public void emptySlots() throws Exception {
        Phone.start();
        // A save needs an open level; with levelMask 0 nothing is written.
        GameState.levelMask = 1;
        for (int i = 1; i < 4; i++) {
            rec(i, new byte[220]);
        }
    }

    @Test
    public void slotKeepsEachFieldAtItsOffsetAndLoadsItBack() throws Exception {
        int k = 0x01020300;
        fill(k);
        int[] saved = fields();
        keys(9, D, F, F);
        ByteBuffer b = ByteBuffer.wrap(rec(1, null));
        assertEquals(1, b.get(0));
        // Offsets of the ten int fields in fill's order; unlockBits is the byte at 17, weapon
        // levels bytes 18 to 25, kills shorts from 26 and ammo shorts from 42.
        int[] at = {1, 5, 9, 13, 58, 195, 204, 208, 212, 216};
        for (int j = 0; j < at.length; j++) {
            assertEquals(k + j, b.getInt(at[j]));
        }
        assertEquals(3, b.get(17));
        for (int i = 0; i < 8; i++) {
            assertEquals(i % 3, b.get(18 + i));
            assertEquals((short) (k + 10 + i), b.getShort(26 + i * 2));
            assertEquals((short) (k + 20 + i), b.getShort(42 + i * 2));
        }
        assertEquals(k + 5, Phone.midlet.slotTimes[0]);
        // 0x700 changes every value (unlockBits becomes 7), so the load must restore them all.
        fill(0x700);
        keys(0, D, F, F);
        assertEquals(8, RatchetMIDlet.screenId);
        assertArrayEquals(saved, fields());
    }

    @Test
    public void usedSlotIsOverwrittenOnlyAfterTheConfirmation() throws Exception {
        byte[] used = new byte[220];
        used[0] = 1;
        rec(2, used);
        GameState.score = 4321;
        // Slot 2 is in use, so FIRE opens confirmation screen 11 and the record stays unwritten
        // (score at offset 58 still 0).
        keys(9, D, F, D, F);
        assertEquals(11, RatchetMIDlet.screenId);
        assertEquals(0, ByteBuffer.wrap(rec(2, null)).getInt(58));
        Phone.press(F);
        assertEquals(12, RatchetMIDlet.screenId);
        assertEquals(4321, ByteBuffer.wrap(rec(2, null)).getInt(58));
    }

    @Test
    public void emptySlotCannotBeLoadedOrDeletedAndNoOpenLevelSavesNothing() throws Exception {
        GameState.levelMask = 0;
        keys(9, D, F, F);
        assertEquals(0, rec(1, null)[0]);
        GameState.score = 77;
        // Loading the empty slot gives screen 1 and keeps score as it was.
        keys(0, D, F, F);
        assertEquals(1, RatchetMIDlet.screenId);
        assertEquals(77, GameState.score);
        // Deleting it gives screen 3.
        keys(0, D, D, F, F);
        assertEquals(3, RatchetMIDlet.screenId);
    }

    @Test
    public void storeIsRebuiltWithThreeSlotsAndAMetaRecordOnlyWhenWrong() throws Exception {
        RecordStore.deleteRecordStore("RatS40");
        Phone.midlet.validateStore();
        RecordStore s = RecordStore.openRecordStore("RatS40", false);
        // Three 220-byte slots plus a meta record {-1, 0, 0} as record 4.
        assertEquals(4, s.getNumRecords());
        s.closeRecordStore();
        for (int i = 1; i < 4; i++) {
            assertEquals(220, rec(i, null).length);
        }
        assertArrayEquals(new byte[] {-1, 0, 0}, rec(4, null));
        byte[] used = new byte[220];
        used[0] = 1;
        rec(1, used);
        // A store already in the right shape is left alone: the used slot keeps its flag.
        Phone.midlet.validateStore();
        assertEquals(1, rec(1, null)[0]);
        // a store of an older layout with a few records gets ids 1 to 4 again, and saves go there
        RecordStore.deleteRecordStore("RatS40");
        s = RecordStore.openRecordStore("RatS40", true);
        s.addRecord(used, 0, 5);
        s.addRecord(used, 0, 5);
        s.closeRecordStore();
        Phone.midlet.validateStore();
        assertArrayEquals(new byte[] {-1, 0, 0}, rec(4, null));
        Phone.midlet.saveSlot(2);
        // Slot index 2 is record 3.
        assertEquals(1, rec(3, null)[0]);
    }
}
