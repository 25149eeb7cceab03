import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RatchetMIDlet in MicroEmulator's headless mode, in this JVM, as the phone does, and
 * presses its keys. One MIDlet serves every test of a JVM.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    public static RatchetMIDlet midlet;
    public static GameState game;

    /** Starts the MIDlet once and waits for the main menu. */
    public static synchronized void start() {
        if (midlet != null) {
            return;
        }
        new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "RatchetMIDlet"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof RatchetMIDlet, 20000);
        midlet = (RatchetMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameState, 20000);
        game = (GameState) Display.getDisplay(midlet).getCurrent();
        waitFor(() -> GameState.screenState == 105 && RatchetMIDlet.levelTables.size() > 0, 30000);
        // The strings load in the same update call that enters the menu.
        sleep(500);
    }

    /** Presses and releases a key, each held for a little over one 100 ms tick. */
    public static void press(int keyCode) {
        game.keyPressed(keyCode);
        sleep(150);
        game.keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key for the given time. */
    public static void hold(int keyCode, int millis) {
        game.keyPressed(keyCode);
        sleep(millis);
        game.keyReleased(keyCode);
        sleep(150);
    }

    public static void waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
