import java.util.function.BooleanSupplier;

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
    public static synchronized void start(String... moreArgs) {
        if (midlet != null) {
            return;
        }
        String[] args = {"--rms", "memory", "--appclassloader", "system", "RatchetMIDlet"};
        String[] all = new String[args.length + moreArgs.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(moreArgs, 0, all, args.length, moreArgs.length);
        new Thread(() -> Headless.main(all)).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof RatchetMIDlet, 60000);
        midlet = (RatchetMIDlet) MIDletBridge.getCurrentMIDlet();
        // State 100 follows showNotify, once startApp has shown the canvas.
        waitFor(() -> GameState.screenState >= 100, 60000);
        game = midlet.gameState;
        waitFor(() -> GameState.screenState == 105 && RatchetMIDlet.menuTables.size() > 0, 60000);
        // The strings load in the same update call that enters the menu.
        sleep(500);
    }

    /** From the main menu's first row: starts a new game and pages through the opening message. */
    public static void newGame() {
        press(FIRE);
        waitFor(() -> GameState.screenState == 0, 5000);
        dismissMessages();
    }

    /** From any screen: back to the main menu's first row, then a new game (level 1). */
    public static void freshGame() {
        start();
        RatchetMIDlet.selection = 0;
        RatchetMIDlet.screenId = 0;
        GameState.pauseTimer = 0;
        GameState.screenState = 105;
        newGame();
    }

    /** Pages through the message shown in play until it closes. */
    public static void dismissMessages() {
        sleep(300);
        for (int i = 0; i < 20 && game.messageActive; i++) {
            press(FIRE);
        }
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
