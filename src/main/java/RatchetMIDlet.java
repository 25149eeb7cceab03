/*
 * Keeps three save slots and one flag record in the record store "RatS40", and drives the menu
 * screens built from a packed resource. Game progress lives in static GameState fields: saveState
 * and loadState copy it to and from the shared 220-byte recordBuffer, which the slot methods then
 * write or read as one record. loadMenus fills menuTables plus four per-screen byte arrays, and
 * handleKey moves screenId, selection and rowOffset through them, turning entry actions into slot
 * loads, saves, purchases, level starts and text pages. Text pages are word-wrapped by wrapChar
 * through shared static line state, so wrapString and wrapResource must not run at the same time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Screen controller that keeps the save slots in the record store "RatS40" and drives the menu
 * screens listed in menuTables.
 */
public class RatchetMIDlet extends GameCanvas {

    public GameState gameState;
    /**
     * Byte 0 of each slot record as read by loadSlots: saveState writes 1 and clearSlot writes 0,
     * so zero marks an empty slot for destroyApp and the 121 and 125 actions.
     */
    public byte[] saveFlags;
    /**
     * Per-slot copy of the int at record offset 195, which is where saveState stores
     * GameState.timeElapsed.
     */
    public int[] slotTimes;
    /**
     * Ids 1 to 4 match the order in which resetStore adds records to a fresh store: slots at
     * indexes 0 to 2 and the meta record at index 3.
     */
    public static final int[] recordIds;
    /**
     * One buffer shared by every slot read and write; loadSlots, loadSlot and clearSlot overwrite
     * it, and resetStore copies its current bytes into each new slot.
     */
    public static byte[] recordBuffer;
    public static byte[] metaBuffer;
    /**
     * Set once the meta record has been read into metaBuffer; resetStore clears it so isGameWon
     * reads the new record again.
     */
    public static boolean metaLoaded;
    /**
     * Slot used for the automatic save in destroyApp; -1 until saveSlot succeeds or a slot is
     * loaded through action 125.
     */
    private int selectedSlot;

    /**
     * Index in this vector is the screen id; each element is an int[][] with one row per entry, as
     * built in loadMenus.
     */
    public static Vector menuTables;
    public static byte[] leftSoftkeys;
    public static byte[] rightSoftkeys;
    public static byte[] screenHeaders;
    /**
     * Screen to return to on a back key; 122 resumes play and -1 means the back key does nothing.
     */
    public static byte[] backTargets;

    /**
     * Number of rows the visible menu window has scrolled past the first entry.
     */
    public static int rowOffset;
    public static int screenId;

    public static Vector infoLines;
    public static Vector pageLines;
    public static Vector messageLines;
    public static Vector menuLines;

    public static ImageSprite[] arrowSprites;
    /**
     * Row chosen on the current screen; for screen 8 it counts unlocked levels, not table rows.
     */
    public static int selection;
    /**
     * Row chosen on the previous screen, saved when handleKey moves forward; actions 120, 123 and
     * 124 use it to know which slot or weapon was picked.
     */
    public static int lastSelection;
    /**
     * Starts true and is set back to true each time the sound at id 0 is started on reaching
     * screen 0, so that sound starts once per false-to-true change.
     */
    public boolean soundStarted;

    public static final Font boldFont;
    public static final Font defaultFont;
    /**
     * First visible line of the current text page; with lineCount and visibleLines it bounds
     * scrolling in handleKey and drawing in drawLines.
     */
    public static int scrollTop;
    public static int lineCount;
    public static int visibleLines;
    public static Vector wrappedLines;
    /**
     * Wrapper state: lineStart and lineEnd bound the pending line in lineBuffer, lastSpace is the
     * latest break point and lineWidth is the pixel width of lineBuffer.
     */
    public static int lineStart;
    public static int lineEnd;
    public static int lastSpace;
    public static int lineWidth;
    public static StringBuffer lineBuffer;
    /**
     * Counts down once per handleKey call; the status screen sets it so its exit key is held off
     * for ten calls.
     */
    public int cooldown;

    public RatchetMIDlet() {
        this.selectedSlot = -1;
        this.soundStarted = true;
        this.cooldown = 0;

        // Runs before anything reads slots, so later getRecord calls find four records of the
        // expected sizes.
        validateStore();
        this.saveFlags = new byte[3];
        this.slotTimes = new int[3];
        this.gameState = new GameState(this);

        // 99 is none of the states destroyApp saves for, so quitting before a game starts writes
        // no slot.
        GameState.screenState = 99;

        String cheatFlag;
        // When the application property is present, cheatEnabled becomes true only for the exact
        // text "true"; when absent the static keeps its prior value.
        if ((cheatFlag = this.getAppProperty("Cheat-Mode")) != null) {
            GameState.cheatEnabled = cheatFlag.equals("true");
        }
    }

    /**
     * Fills saveFlags and slotTimes for all three slots. Any store error stops the loop, and
     * later slots keep their old values.
     */
    public final void loadSlots() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RatS40", false);

            for (int i = 0; i < 3; ++i) {
                // getRecord copies into recordBuffer from offset 0; each slot is 220 bytes, the
                // buffer's length, so the copy fits.
                store.getRecord(recordIds[i], recordBuffer, 0);

                this.saveFlags[i] = recordBuffer[0];
                this.slotTimes[i] = this.readInt(recordBuffer, 195);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // A failed read must not leave the store open.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Big-endian: 0x01020304 is stored as bytes 1, 2, 3, 4 at offset to offset+3.
     */
    public static final void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset++] = (byte)(value >> 24 & 255);
        buffer[offset++] = (byte)(value >> 16 & 255);
        buffer[offset++] = (byte)(value >> 8 & 255);
        buffer[offset] = (byte)(value & 255);
    }

    public final int readInt(byte[] buffer, int offset) {
        // Masking with 255 stops negative bytes from sign-extending; bytes FF FF FF FE read back
        // as -2.
        int value = (buffer[0 + offset] & 255) << 24;
        value += (buffer[1 + offset] & 255) << 16;
        value += (buffer[2 + offset] & 255) << 8;
        value += buffer[3 + offset] & 255;
        return value;
    }

    public final void writeShort(short value, byte[] buffer, int offset) {
        // High byte first, so readShort of the same offset returns the value; 300 is stored as 1,
        // 44.
        buffer[offset++] = (byte)(value >> 8);
        buffer[offset] = (byte)value;
    }

    public final short readShort(byte[] buffer, int offset) {
        // The sum is cast to short, so bytes FF FE read back as -2, mirroring writeShort.
        short value = (short)((buffer[offset] & 255) << 8);
        value = (short)(value + (buffer[offset + 1] & 255));
        return value;
    }

    // Recreates the store unless it holds three 220-byte save slots and one 3-byte meta record.
    public final void validateStore() {
        try {
            RecordStore store;

            // Opening with create set to true makes an empty store here, which then fails the
            // count check and is rebuilt.
            int numRecords = (store = RecordStore.openRecordStore("RatS40", true)).getNumRecords();
            // Fewer than four records cannot hold the three slots and the meta record, so the
            // store is rebuilt from scratch.
            if (numRecords < 4) {
                store.closeRecordStore();
                this.resetStore();
            } else {
                for (int i = 0; i < 4; ++i) {
                    // A missing record id breaks the layout as a wrong size does.
                    int size = -1;
                    // A missing id throws InvalidRecordIDException; size stays -1 and so fails the
                    // size test below.
                    try {
                        size = store.getRecordSize(recordIds[i]);
                    } catch (InvalidRecordIDException e) {
                    }
                    // Index 0 to 2 must be 220 bytes, the size saveState fills, and index 3 must
                    // be 3 bytes, the metaBuffer size.
                    if (i < 3 && size != 220 || i == 3 && size != 3) {
                        store.closeRecordStore();
                        this.resetStore();
                        return;
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Deletes the store and adds three slots and one meta record to a new one, which hands out
     * ids 1 to 4 as recordIds expects.
     */
    public final void resetStore() {
        // The cached meta bytes no longer match the new store, so the next isGameWon reads the
        // record again.
        metaLoaded = false;

        try {
            // Deleting first makes the new store start its ids at 1, which recordIds depends on.
            RecordStore.deleteRecordStore("RatS40");
            RecordStore store = RecordStore.openRecordStore("RatS40", true);

            for (int i = 0; i < 3; ++i) {
                // Each slot record takes the first 220 bytes of recordBuffer as they stand at this
                // point.
                store.addRecord(recordBuffer, 0, 220);
            }

            // Byte 1 is the won flag read by isGameWon and set by markGameWon; starting it at 0
            // means not won.
            metaBuffer[0] = -1;
            metaBuffer[1] = 0;
            store.addRecord(metaBuffer, 0, 3);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public final void saveSlot(int slot) {
        try {
            // A zero level mask means no progress to keep, so the slot record is left unchanged
            // and selectedSlot is not set.
            if (GameState.levelMask == 0) {
                return;
            }

            RecordStore store = RecordStore.openRecordStore("RatS40", false);

            // Serialises the current GameState into the shared buffer before it is written as the
            // slot record.
            this.saveState(recordBuffer);
            store.setRecord(recordIds[slot], recordBuffer, 0, 220);
            store.closeRecordStore();
            // Reached only after the write succeeds, so destroyApp later saves into the same slot.
            this.selectedSlot = slot;
        } catch (Exception e) {
        }

    }

    public final void loadSlot(int slot) {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("RatS40", false)).getRecord(recordIds[slot], recordBuffer, 0);
            store.closeRecordStore();
            // Runs only if getRecord succeeded, so a failed read leaves GameState untouched.
            this.loadState(recordBuffer);
        } catch (Exception e) {
        }

    }

    public final void clearSlot(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("RatS40", false);

            // Zeroing byte 0 marks the slot empty; the shared buffer stays all zeros after this
            // call.
            for (int i = 0; i < 220; ++i) {
                recordBuffer[i] = 0;
            }

            store.setRecord(recordIds[slot], recordBuffer, 0, 220);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public final boolean isGameWon() {
        // The meta record is read once per store and then served from metaBuffer.
        if (!metaLoaded) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("RatS40", false)).getRecord(recordIds[3], metaBuffer, 0);
                metaLoaded = true;
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        String wonFlag;
        // An application property named "GameIsWon", when set, overrides the stored flag in either
        // direction.
        if ((wonFlag = this.getAppProperty("GameIsWon")) != null) {
            return wonFlag.equals("true");
        } else {
            return metaBuffer[1] != 0;
        }
    }

    public static final void markGameWon() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("RatS40", false)).getRecord(recordIds[3], metaBuffer, 0);
            // Rereads the record first so byte 0 and byte 2 keep their stored values when byte 1
            // is written back; metaBuffer now holds the won flag for isGameWon.
            metaBuffer[1] = 1;
            store.setRecord(recordIds[3], metaBuffer, 0, 3);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public final void startApp() {
        // Builds the menu state before the canvas is shown.
        this.gameState.enterMenu();
        this.showScreen(this.gameState);
    }

    public final void destroyApp(boolean unconditional) {
        boolean shouldSave = false;
        // Screen states 0 to 3 are saved; screen state 105 is saved only on screens above 7 except
        // 15 and 16.
        switch (GameState.screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
                shouldSave = true;
                break;
            case 105:
                shouldSave = screenId > 7 && screenId != 15 && screenId != 16;
                break;
            default:
                shouldSave = false;
                break;
        }

        if (shouldSave) {
            // With no slot chosen yet, the first empty slot is used; if all three are full,
            // nothing is saved.
            if (this.selectedSlot == -1) {
                this.loadSlots();

                for (int i = 0; i < 3; ++i) {
                    if (this.saveFlags[i] == 0) {
                        this.selectedSlot = i;
                        break;
                    }
                }
            }

            // Guards the case where the search above found no empty slot and selectedSlot is still
            // -1.
            if (this.selectedSlot >= 0 && this.selectedSlot < 3) {
                this.saveSlot(this.selectedSlot);
            }
        }

        // Called after the save so the record store is written before the superclass handles the
        // exit.
        super.destroyApp(unconditional);
    }

    public final void saveState(byte[] buffer) {
        // Record layout: byte 0 in-use flag; ints at 1, 5, 9, 13; unlock byte at 17; weapon levels
        // at 18 to 25; kill shorts at 26 to 41; ammo shorts at 42 to 57; then ints at 58, 195,
        // 204, 208, 212 and 216, ending at byte 219.
        buffer[0] = 1;
        writeInt(GameState.levelMask, buffer, 1);
        writeInt(GameState.abilityBitsA, buffer, 5);
        writeInt(GameState.abilityBitsB, buffer, 9);
        writeInt(GameState.openingBits, buffer, 13);
        // Only the low 8 bits fit here, matching the 8 weapons whose bits handleKey tests.
        buffer[17] = (byte)GameState.unlockBits;

        // Weapon i's kill short sits at 26+2i and its ammo short at 42+2i; for i = 7 they are
        // bytes 40–41 and 56–57.
        for (int i = 0; i < 8; ++i) {
            buffer[18 + i] = GameState.weaponLevel[i];
            writeShort(GameState.weaponKills[i], buffer, 26 + i * 2);
            writeShort(GameState.weaponAmmo[i], buffer, 42 + i * 2);
        }

        writeInt(GameState.score, buffer, 58);
        // Offset 195 is also what loadSlots reads into slotTimes for the slot list.
        writeInt(GameState.timeElapsed, buffer, 195);
        writeInt(GameState.bonusBitsA, buffer, 204);
        writeInt(GameState.gameScore, buffer, 208);
        writeInt(GameState.bonusBitsB, buffer, 212);
        writeInt(GameState.killsSinceStart, buffer, 216);
    }

    public final void loadState(byte[] buffer) {
        GameState.levelMask = this.readInt(buffer, 1);
        GameState.abilityBitsA = this.readInt(buffer, 5);
        GameState.abilityBitsB = this.readInt(buffer, 9);
        GameState.openingBits = this.readInt(buffer, 13);
        // Reads the byte as signed, so bit 7 set gives a negative int; handleKey's bit tests with
        // 128 and shifts still see the same low 8 bits.
        GameState.unlockBits = buffer[17];

        for (int i = 0; i < 8; ++i) {
            GameState.weaponLevel[i] = buffer[18 + i];
            GameState.weaponKills[i] = this.readShort(buffer, 26 + i * 2);
            GameState.weaponAmmo[i] = this.readShort(buffer, 42 + i * 2);
        }

        GameState.score = this.readInt(buffer, 58);
        GameState.timeElapsed = this.readInt(buffer, 195);
        GameState.bonusBitsA = this.readInt(buffer, 204);
        GameState.gameScore = this.readInt(buffer, 208);
        GameState.bonusBitsB = this.readInt(buffer, 212);
        GameState.killsSinceStart = this.readInt(buffer, 216);
        // Menu rows start at the top after a load because the screen list changes.
        selection = 0;
        lastSelection = 0;
    }

    // Replaces each "%n" (single digit) in the template with args[n].
    public static final String formatMessage(String template, Object[] args) {
        int argIndex = 0;
        boolean isPlaceholder = false;
        StringBuffer sb = new StringBuffer(template.length());
        char[] chars = new char[template.length()];
        template.getChars(0, template.length(), chars, 0);

        for (int i = 0; i < chars.length; ++i) {
            char c;
            char next;
            // Only a '%' directly followed by a digit is a placeholder; '%' at the end or before a
            // non-digit is copied as is. Example: "Got %0 of %1" with {3, 5} gives "Got 3 of 5",
            // and one digit limits indexes to 0 to 9.
            if ((c = chars[i]) == '%' && i + 1 < chars.length && (isPlaceholder = Character.isDigit(next = chars[i + 1]))) {
                argIndex = Character.digit(next, 10);
            }

            if (isPlaceholder) {
                isPlaceholder = false;
                sb.append(args[argIndex]);
                // Skips the digit so it is not copied after the argument.
                ++i;
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    // Feeds one character into the word wrapper; '^' marks a break point without adding a character.
    public static final void wrapChar(char c, int maxWidth) {
        // A space is kept in the line and remembered as the latest break point, so a wrap can end
        // the line before it.
        if (c == ' ') {
            lastSpace = lineEnd;
            lineWidth += GameState.smallFont.charWidth(c);
            lineBuffer.append(c);
            ++lineEnd;
        } else if (c == '^') {
            lastSpace = lineEnd;
            return;
        } else if (c != '\n') {
            lineWidth += GameState.smallFont.charWidth(c);
            lineBuffer.append(c);
            ++lineEnd;
        }

        // A line is emitted when the width is reached or a newline arrives.
        if (lineWidth >= maxWidth || c == '\n') {
            if (lineWidth >= maxWidth) {
                // With a break point in the line, the line ends there; with none, the last
                // character moves to the next line.
                if (lineStart != lastSpace) {
                    lineEnd = lastSpace;
                } else {
                    --lineEnd;
                }
            }

            // Only a newline on an empty line reaches here with zero width, giving a blank line.
            if (lineWidth == 0) {
                wrappedLines.addElement(new String(""));
            } else {
                char[] lineChars = new char[lineEnd - lineStart];
                lineBuffer.getChars(lineStart, lineEnd, lineChars, 0);
                wrappedLines.addElement(new String(lineChars));
            }

            // Example with 5-pixel characters and maxWidth 20: "ab c" reaches 20 at 'c', the line
            // ends at the space (index 2), "ab" is emitted, the space and "ab" are deleted and "c"
            // carries over with width 5.
            if (lineWidth >= maxWidth) {
                if (lineBuffer.charAt(lineEnd) == ' ') {
                    lineBuffer.delete(lineStart, lineEnd + 1);
                } else {
                    lineBuffer.delete(lineStart, lineEnd);
                }

                // The leftover characters become the start of the next line, so the indexes
                // restart at 0 and the width is measured again.
                lineEnd = lastSpace = lineStart = 0;
                lineEnd = lineBuffer.length();
                lineWidth = GameState.smallFont.stringWidth(lineBuffer.toString());
            } else {
                lineBuffer.setLength(0);
                lineEnd = lastSpace = lineStart = 0;
                lineWidth = 0;
            }

        }
    }

    public final void startGame() {
        // Arrow sprites are needed before any menu is drawn.
        arrowSprites = ResourceLoader.loadSprites(0);
        System.gc();
        // Menus are appended to menuTables, so screen ids match table order only when this is the
        // first load.
        this.loadMenus(13);
        screenId = 0;
        selection = 0;
        rowOffset = 0;
    }

    public final void loadMenus(int menuResource) {
        int type = 0;

        int textId = 0;

        try {
            InputStream is;
            byte screenCount;
            // Stream format: one byte of screen count, then per screen item count, header, left
            // softkey, right softkey and back target, followed by three bytes per item.
            leftSoftkeys = new byte[(screenCount = (byte)(is = ResourceLoader.openResourceStream(menuResource)).read())];
            rightSoftkeys = new byte[screenCount];
            screenHeaders = new byte[screenCount];
            backTargets = new byte[screenCount];

            for (int screen = 0; screen < screenCount; ++screen) {
                byte menuItemCount;
                menuItemCount = (byte)is.read();
                screenHeaders[screen] = (byte)is.read();
                RatchetMIDlet.leftSoftkeys[screen] = (byte)is.read();
                rightSoftkeys[screen] = (byte)is.read();
                backTargets[screen] = (byte)is.read();
                int[][] menuTable = new int[menuItemCount][4];

                for (int itemIdx = 0; itemIdx < menuItemCount; ++itemIdx) {
                    // Item bytes come as type (signed), text id and action (both 0 to 255); an
                    // action of 255 means the entry has no target in handleKey.
                    type = (byte)is.read();
                    textId = is.read() & 255;
                    int action = is.read() & 255;
                    // entry layout: type, target, text, enabled
                    menuTable[itemIdx] = new int[]{type, action, textId, 1};
                }

                // Adding in read order keeps the index equal to the screen number.
                menuTables.addElement(menuTable);
            }

            is.close();
        } catch (IOException e) {
        }
    }

    public static final Vector wrapResource(int resourceId, int maxWidth) {
        // Resets the shared wrap state; any vector from an earlier wrap stays with its holder,
        // while wrappedLines gets a new one.
        lineEnd = lastSpace = lineWidth = lineStart = 0;
        wrappedLines = new Vector();
        lineBuffer = new StringBuffer();

        try {
            InputStream is;
            if ((is = ResourceLoader.openResourceStream(resourceId)) == null) {
                return null;
            }

            // The resource size bounds how many characters are read.
            int length = ResourceLoader.getResourceSize(resourceId);
            InputStreamReader reader = new InputStreamReader(is);

            // Carriage returns are dropped so "\r\n" endings wrap like "\n".
            for (int i = 0; i < length; ++i) {
                char c;
                if ((c = (char)reader.read()) != '\r') {
                    wrapChar(c, maxWidth);
                }
            }

            reader.close();
            is.close();

            // Unlike wrapString, no final newline is fed, so only lines ended by a newline or by
            // width are added to the result.
            return wrappedLines;
        } catch (IOException e) {

        }

        return wrappedLines;
    }

    // Wraps text to maxWidth; '\u00a6' acts as a line break.
    public static final Vector wrapString(String text, int maxWidth) {
        lineEnd = lastSpace = lineWidth = lineStart = 0;
        wrappedLines = new Vector();
        lineBuffer = new StringBuffer();

        // The loop runs one step past the end to feed a final newline, so the last partial line is
        // emitted; an empty string gives one blank line.
        for (int i = 0; i <= text.length(); ++i) {
            char c;
            if (i < text.length()) {
                // Character 166 is turned into a newline, as handleKey uses to join two strings
                // into one page.
                if ((c = text.charAt(i)) == 166) {
                    c = '\n';
                }
            } else {
                c = '\n';
            }

            wrapChar(c, maxWidth);
        }
        return wrappedLines;
    }

    public final void buildLevelSummary() {
        GameState.screenState = 105;
        selection = 0;
        rowOffset = 0;
        screenId = 21;

        // Refreshes level counters before the figures below are formatted.
        updateCounters();

        // Adds the level total into the running score on each call, so this must run once per
        // level end.
        GameState.gameScore = GameState.gameScore + GameState.totalScore;

        int width = GameState.screenWidth - 10;
        // Level name strings start at id 101 for level 1.
        menuLines = wrapString(ResourceLoader.getString(101 + (GameState.levelId - 1)), width);

        menuLines.addElement(new String(""));

        this.appendLines(wrapString(GameState.formatString(63, GameState.kills), width));
        this.appendLines(wrapString(GameState.formatString(64, GameState.coinCount), width));
        this.appendLines(wrapString(GameState.formatString(65, GameState.cratesBroken), width));
        this.appendLines(wrapString(GameState.formatString(66, GameState.chestCount), width));
        this.appendLines(wrapString(GameState.formatString(67, GameState.deaths), width));
        this.appendLines(wrapString(ResourceLoader.getString(68) + " " + GameState.formatTime(GameState.levelTimer), width));
        this.appendLines(wrapString(GameState.formatString(111, GameState.totalScore), width));

        menuLines.addElement(new String(""));

        this.appendLines(wrapString(GameState.formatString(69, GameState.completionPercent()), width));

        int weaponCount = 0;
        // Bit 0 is not counted, so the figure reflects weapons 1 to 7 only.
        for (int i = 1; i < 8; ++i) {
            if ((GameState.unlockBits & 1 << i) > 0) {
                ++weaponCount;
            }
        }

        this.appendLines(wrapString(GameState.formatString(70, weaponCount), width));

        lineCount = menuLines.size();
        scrollTop = 0;
    }

    public final void appendLines(Vector lines) {
        // Drains the source vector into menuLines in order; the source ends empty.
        while (lines.size() > 0) {
            Object line = lines.firstElement();
            menuLines.addElement(line);
            lines.removeElement(line);
        }
    }

    public final void showPauseMenu() {
        // Only opens from screen state 0; in any other state the call does nothing.
        if (0 == GameState.screenState) {
            GameState.screenState = 105;
            selection = 0;

            rowOffset = 0;
            screenId = 9;
        }
    }

    public static final void showLevelSelect() {
        GameState.screenState = 105;
        selection = 0;
        rowOffset = 0;

        // Screen 8 takes its row count from GameState.countCompletedLevels in handleKey.
        screenId = 8;
    }

    public final void updateCounters() {
        GameState.evaluateLevelEnd(0);
        GameState.evaluateLevelEnd(1);
        GameState.evaluateLevelEnd(2);
    }

    public final void buildStatusMenu() {
        updateCounters();

        int width = GameState.screenWidth - 10;
        menuLines = new Vector();
        // The title is one line when it fits the width, otherwise two shorter strings.
        if (GameState.smallFont.stringWidth(ResourceLoader.getString(97)) < width) {
            menuLines.addElement(ResourceLoader.getString(97));
        } else {
            menuLines.addElement(ResourceLoader.getString(98));
            menuLines.addElement(ResourceLoader.getString(99));
        }

        menuLines.addElement(new String(""));

        this.appendLines(wrapString(GameState.formatString(63, GameState.killsSinceStart), width));
        this.appendLines(wrapString(GameState.formatString(64, GameState.score), width));
        this.appendLines(wrapString(ResourceLoader.getString(68) + " " + GameState.formatTime(GameState.timeElapsed), width));
        this.appendLines(wrapString(GameState.formatString(111, GameState.gameScore), width));
        this.appendLines(wrapString(GameState.formatString(69, GameState.completionPercent()), width));

        lineCount = menuLines.size();
        scrollTop = 0;
        GameState.screenState = 105;
        selection = 0;
        rowOffset = 0;

        screenId = 20;
        // The cooldown of 10 means the exit key on screen 20 is accepted only from the tenth
        // handleKey call on, since each call decrements first and then tests.
        GameState.pauseTimer = 700;
        this.cooldown = 10;
    }

    /**
     * Key 31 or 8 triggers the selected entry's target when the entry's enabled field is set. Keys
     * 27, 28 and 30 go back through backTargets. Keys 6 and 1 move down and up. Entry types 4, 8 and
     * 9 (and dialog 116) scroll text instead of moving the selection.
     */
    public final void handleKey(int key) {
        int screenType = 0;
        int nextAction = 255;
        boolean enabled = true;
        // Decremented on every call, whatever key arrives.
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        int[][] itemList;
        // Screen 17's last row is dropped from the count while bit 7 is clear, so selection can't
        // reach it.
        int itemCount = (itemList = (int[][])menuTables.elementAt(screenId)).length;
        // the last entry of screen 17 stays hidden while weapon bit 7 is not set
        if (screenId == 17 && (GameState.unlockBits & 128) == 0) {
            --itemCount;
        }

        // Values from the selected row; an empty table keeps type 0, enabled true and action 255.
        if (itemCount != 0) {
            screenType = itemList[0][0];
            enabled = itemList[selection][3] != 0;
            nextAction = itemList[selection][1];
        }

        // The level list has one row per completed level, not per table row.
        if (screenId == 8) {
            itemCount = GameState.countCompletedLevels();
        }

        // This branch handles every key except an activation of an enabled entry.
        if (key != 31 && key != 8 || !enabled) {
            if (key != 27 && key != 28 && key != 30) {
                if (key == 6) {
                    // Scrolling text screens and dialog 116 move scrollTop instead of the
                    // selection.
                    if (screenType != 4 && screenType != 8 && screenType != 9 && GameState.menuState != 116) {
                        if (selection < itemCount - 1) {
                            ++selection;
                            // When the selection passes the last visible row the window scrolls by
                            // one; otherwise rowOffset goes back to 0.
                            if (selection >= rowOffset + (GameState.maxVisibleLines - GameState.scrollPos)) {
                                ++rowOffset;
                                return;
                            }
                            rowOffset = 0;
                            return;
                        }
                    } else if (scrollTop + visibleLines < lineCount) {
                        ++scrollTop;
                        return;
                    }
                } else if (key == 1) {
                    if (screenType != 4 && screenType != 8 && screenType != 9 && GameState.menuState != 116) {
                        if (selection > 0) {
                            --selection;
                            if (rowOffset > 0) {
                                --rowOffset;
                                return;
                            }
                            rowOffset = 0;
                        }
                    } else if (scrollTop > 0) {
                        --scrollTop;
                        return;
                    }
                }
            } else {
                // Back keys only navigate in menu state 114; 116 returns to 114 and 117 goes to
                // 115.
                if (GameState.menuState != 114) {
                    if (GameState.menuState == 116) {
                        GameState.menuState = 114;
                        selection = 0;
                        lastSelection = 0;
                        rowOffset = 0;
                        return;
                    }

                    if (GameState.menuState == 117) {
                        GameState.menuState = 115;
                    }
                    return;
                }

                // 122 as a back target resumes play.
                if (backTargets[screenId] == 122) {
                    GameState.needRedraw = true;
                    GameState.screenState = 0;
                    return;
                }

                if (backTargets[screenId] != -1) {
                    // Screen 19 returns to 17 regardless of its table value.
                    if (screenId == 19) {
                        screenId = 17;
                    } else {
                        screenId = backTargets[screenId];
                        if (screenId == 0 && !this.soundStarted) {
                            this.soundStarted = true;
                            this.playSound(0, new Integer(0));
                        }
                    }

                    selection = 0;
                    lastSelection = 0;
                    rowOffset = 0;
                    int[][] nextTable;
                    int nextType;
                    // Slot list screens (types 1 to 3) reload slot flags on entry.
                    if ((nextTable = (int[][])menuTables.elementAt(screenId)).length != 0 && (nextType = nextTable[0][0]) >= 1 && nextType <= 3) {
                        this.loadSlots();
                        return;
                    }
                }
            }
        } else if (nextAction != 255) {
            // Outside state 114 activation steps dialogs: 117 to 118, and 118 back to 114.
            if (GameState.menuState != 114) {
                if (GameState.menuState == 117) {
                    ++GameState.menuState;
                    return;
                }

                if (GameState.menuState == 118) {
                    GameState.menuState = 114;
                }
                return;
            }

            // Action 151 opens dialog 116 with two joined strings when the game is not won, and
            // state 115 when it is.
            if (nextAction == 151) {
                if (this.isGameWon()) {
                    GameState.menuState = 115;
                    return;
                }

                GameState.menuState = 116;
                messageLines = wrapString(ResourceLoader.getString(134) + '\u00a6' + ResourceLoader.getString(135), GameState.screenWidth - 10);
                lineCount = messageLines.size();
                scrollTop = 0;
                return;
            }

            // Text caches are dropped before a new game starts to free memory.
            if (nextAction == 127) {
                menuLines = null;
                messageLines = null;
                pageLines = null;
                infoLines = null;

                this.gameState.startLevel(1);

                GameState.needRedraw = true;
                GameState.screenState = 0;
                return;
            }

            if (nextAction == 126) {
                this.quit();
                return;
            }

            // Loading needs a used slot; an empty one ignores the key.
            if (nextAction == 125) {
                if (this.saveFlags[selection] == 0) {
                    return;
                }

                menuLines = null;
                messageLines = null;
                pageLines = null;
                infoLines = null;

                // The player is reset before the slot is read, then flow continues to screen 8
                // through the generic move below.
                this.gameState.resetPlayer();
                this.selectedSlot = selection;
                this.loadSlot(selection);
                GameState.screenState = 105;
                nextAction = 8;
            } else if (nextAction == 124) {
                // buy the weapon if not owned yet, otherwise refill its ammo
                if ((GameState.unlockBits & 1 << lastSelection + 1) == 0) {
                    // Outcome screen 17 on success, 19 when the score is too low.
                    nextAction = 19;
                    if (GameState.score >= GameState.costTable[lastSelection + 1]) {
                        GameState.score -= GameState.costTable[lastSelection + 1];
                        GameState.unlockBits |= 1 << lastSelection + 1;
                        GameState.weaponAmmo[lastSelection + 1] = GameState.startAmmo[lastSelection + 1];
                        nextAction = 17;
                    }
                } else {
                    nextAction = 19;
                    if (GameState.score >= GameState.ammoRefund[lastSelection + 1]) {
                        GameState.score -= GameState.ammoRefund[lastSelection + 1];
                        // Refill goes to the maximum for the weapon's level; maxAmmo holds three
                        // entries per weapon, so weapon 2 at level 1 reads index 7.
                        GameState.weaponAmmo[lastSelection + 1] = GameState.maxAmmo[(lastSelection + 1) * 3 + GameState.weaponLevel[lastSelection + 1]];
                        nextAction = 17;
                    }
                }
            } else if (nextAction == 123) {
                // Clears the slot picked on the previous screen, then returns to this screen's
                // back target.
                this.clearSlot(lastSelection);
                nextAction = backTargets[screenId];
            } else {
                if (nextAction == 122) {
                    GameState.needRedraw = true;
                    GameState.screenState = 0;
                    return;
                }

                // Saving into an empty slot goes straight to screen 12; a used slot goes to screen
                // 11 instead.
                if (nextAction == 121) {
                    if (this.saveFlags[selection] == 0) {
                        this.saveSlot(selection);
                        this.loadSlots();
                        nextAction = 12;
                    } else {
                        nextAction = 11;
                    }
                } else if (nextAction == 120) {
                    // Writes into lastSelection, the row picked on the previous screen.
                    this.saveSlot(lastSelection);
                    this.loadSlots();
                    nextAction = 12;
                } else if (nextAction == 119) {
                    // map the selected row to the level of the matching set bit in the unlock mask
                    int level = 0;
                    // Example: with levelMask 0b1011 and selection 2, bits 0, 1 and 3 are counted
                    // and the loop ends with level 4, one past the matched bit.
                    int remaining = selection;
                    while (remaining >= 0) {
                        if ((GameState.levelMask & 1 << level) != 0) {
                            --remaining;
                        }
                        ++level;
                    }

                    // A result of 11 is started as 12; a result of 12 instead follows that table
                    // row's action.
                    if (level != 12) {
                        if (level == 11) {
                            ++level;
                        }

                        this.gameState.startStage(level, 0);
                        this.playSound(0, new Integer(6));
                        GameState.needRedraw = true;
                        GameState.screenState = 0;
                        return;
                    }

                    nextAction = itemList[level - 1][1];
                }
            }

            // The generic move needs the selected row's enabled field set.
            if (nextAction != 255 && itemList[selection][3] != 0) {
                // Action 4 from a slot list on screen 3 is ignored for an empty slot.
                if (nextAction == 4 && screenId == 3 && screenType == 1 && this.saveFlags[selection] == 0) {
                    return;
                }

                screenId = nextAction;
                lastSelection = selection;
                selection = 0;
                rowOffset = 0;
                int[][] nextTable;
                if ((nextTable = (int[][])menuTables.elementAt(screenId)).length != 0) {
                    int nextType;
                    // Reaching screen 0 starts its sound once when soundStarted was false.
                    if ((nextType = nextTable[0][0]) == 0 && screenId == 0) {
                        if (!this.soundStarted) {
                            this.soundStarted = true;
                            this.playSound(0, new Integer(0));
                        }
                    } else if (nextType >= 1 && nextType <= 3) {
                        this.loadSlots();
                    } else if (nextType == 4) {
                        // Text pages load pack "/RP2" while wrapping and return to "/RP3" after.
                        ResourceLoader.loadResourcePack("/RP2");
                        // The text id of the page's first row picks the resource: 96 uses 19, 97
                        // uses 17 and 98 uses 18.
                        switch (nextTable[0][2]) {
                            case 96:
                                // Pages 96 and 97 are wrapped once and kept; page 98 is wrapped
                                // again each visit.
                                if (pageLines == null) {
                                    pageLines = wrapResource(19, GameState.screenWidth - 10);
                                }

                                lineCount = pageLines.size();
                                scrollTop = 0;
                                break;
                            case 97:
                                if (infoLines == null) {
                                    infoLines = wrapResource(17, GameState.screenWidth - 10);

                                    // the first line containing "??" gets the version number
                                    for (int lineIndex = 0; lineIndex < infoLines.size(); ++lineIndex) {
                                        String current;
                                        int marker;
                                        // indexOf must be above 0, so a marker at the very start
                                        // of a line is skipped.
                                        if ((marker = (current = (String)infoLines.elementAt(lineIndex)).indexOf("??")) > 0) {
                                            infoLines.setElementAt(new StringBuffer().append(current.substring(0, marker)).append("1.9.8").toString(), lineIndex);
                                            break;
                                        }
                                    }
                                }

                                lineCount = infoLines.size();
                                scrollTop = 0;
                                break;
                            case 98:
                                messageLines = wrapResource(18, GameState.screenWidth - 10);
                                lineCount = messageLines.size();
                                scrollTop = 0;
                                break;
                            default:
                                break;
                        }

                        ResourceLoader.loadResourcePack("/RP3");
                    }

                    // Entering screen 17 recomputes values through GameState.computeRefund.
                    if (screenId == 17) {
                        this.gameState.computeRefund();
                        return;
                    }
                }
            }
        } else if (screenType == 5 && (screenId == 2 || screenId == 13)) {
            // Type 5 on screens 2 and 13 toggles sound; screen 2 also plays the sound at id 0
            // after the toggle.
            this.setSoundOn(!this.isSoundOn());
            if (screenId == 2) {
                this.playSound(0, new Integer(0));
                return;
            }
        } else {
            // These cases run only for activation of an entry with action 255.
            if (key == 8 && screenType == 8 && screenId == 21) {
                screenId = 8;
                selection = 0;
                lastSelection = 0;
                rowOffset = 0;
                return;
            }

            if (key == 8 && screenId == 12) {
                screenId = 10;
                selection = 0;
                lastSelection = 0;
                rowOffset = 0;
                return;
            }

            // The status screen closes only after its cooldown has run out.
            if (key == 8 && screenId == 20 && this.cooldown == 0) {
                menuLines = null;

                screenId = 0;
                if (!this.soundStarted) {
                    this.soundStarted = true;
                    this.playSound(0, new Integer(0));
                }

                selection = 0;
                lastSelection = 0;
                rowOffset = 0;
                return;
            }
        }
    }

    public static final void drawLines(Graphics g, Vector linesToDraw, boolean centered) {
        if (linesToDraw != null && linesToDraw.size() != 0) {
            // Text starts below a header band of 5 pixels, one medium bold font line and 4 pixels.
            int y = 5 + defaultFont.getHeight() + 4;
            // setColor uses the low 24 bits, so -1 draws white.
            g.setColor(-1);
            g.setFont(GameState.smallFont);
            int scrollbarHeight;
            int scrollbarY;
            // A scrollbar is drawn only when the text is longer than the page.
            if (visibleLines < lineCount) {
                scrollbarHeight = visibleLines * GameState.fontHeight;
                // The thumb size is in proportion to the visible share: 5 of 20 lines with a
                // 50-pixel track gives 12 pixels, and at scrollTop 15 it sits at offset 38, ending
                // at the track bottom.
                int scrollbarStart = visibleLines * scrollbarHeight / lineCount;
                scrollbarY = y + scrollTop * (scrollbarHeight - scrollbarStart) / (lineCount - visibleLines);
                g.drawRect(GameState.screenWidth - 8, y, 5, scrollbarHeight);
                g.fillRect(GameState.screenWidth - 8, scrollbarY, 5, scrollbarStart);
            }

            int i = scrollTop;

            while (i < lineCount && i < scrollTop + visibleLines) {
                String lineStr = (String)linesToDraw.elementAt(i);
                // The ">> 1" halves the free space after subtraction, centring the line in the
                // width minus 10.
                int x = centered ? GameState.screenWidth - 10 - GameState.smallFont.stringWidth(lineStr) >> 1 : 2;
                // Anchor 20 is TOP combined with LEFT, so y is the top of the text.
                g.drawString(lineStr, x, y, 20);
                ++i;
                y += GameState.fontHeight;
            }

        }
    }

    public static final void handleInteraction(int interaction) {
        // Only -1 opens level select. Other values are ignored.
        if (interaction == -1) {
            selection = 0;
            lastSelection = 0;
            showLevelSelect();
        }

    }

    static {
        recordIds = new int[]{1, 2, 3, 4};
        // Sized to exactly one slot record.
        recordBuffer = new byte[220];
        metaBuffer = new byte[3];
        metaLoaded = false;
        menuTables = new Vector(1);
        rowOffset = 0;
        screenId = 0;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
}
