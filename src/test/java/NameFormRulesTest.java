/*
 * Each test starts on the main menu's bonus row (selection 7) with the metadata marked loaded and
 * menu state 114. It then sets metaBuffer[1] to 0 or 1 to pick the not-won or won path. Answers go
 * through the form's OK command. Each rejected answer shows an Alert with a given string before
 * the form comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.Test;

/** Job 13 rules: the message before a won game; early, short, long and cancelled names. */
public class NameFormRulesTest {
    Display d;

    @Before
    public void onBonusRow() {
        Phone.start();
        d = Display.getDisplay(Phone.midlet);
        RatchetMIDlet.screenId = 0;
        RatchetMIDlet.selection = 7;
        RatchetMIDlet.metaLoaded = true;
        GameState.menuState = 114;
    }

    @Test
    public void beforeTheGameIsWonShowsTheTwoPartMessage() {
        RatchetMIDlet.metaBuffer[1] = 0;
        Phone.press(Phone.FIRE);
        assertEquals(116, GameState.menuState);
        // On the not-won path fire leads to state 116 with a message of more than one line, and
        // the right soft key returns to 114.
        assertTrue(RatchetMIDlet.lineCount > 1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(114, GameState.menuState);
    }

    /**
     * Waits for the Alert, compares its text with string textId, then waits up to 5 seconds for
     * the form to return.
     */
    void answer(String name, int textId) {
        GameState.nameField.setString(name);
        Phone.game.commandAction(GameState.okCommand, GameState.dialogForm);
        Phone.waitFor(() -> d.getCurrent() instanceof Alert, 3000);
        assertEquals(ResourceLoader.getString(textId), ((Alert) d.getCurrent()).getString());
        Phone.waitFor(() -> d.getCurrent() == GameState.dialogForm, 5000);
    }

    @Test
    public void nameFormRejectsEarlyShortAndLongAnswers() {
        RatchetMIDlet.metaBuffer[1] = 1;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> d.getCurrent() == GameState.dialogForm, 3000);
        // A first cancel only moves to state 115 while the form stays in use; a second cancel
        // below returns to 114 and the canvas.
        Phone.game.commandAction(GameState.cancelCommand, GameState.dialogForm);
        assertEquals(115, GameState.menuState);
        Phone.sleep(1100);
        // A name with surrounding spaces gets text 137; the field's size limit is raised to 16
        // first so the sixteen-letter name can be set, and it gets text 138.
        answer(" abc ", 137);
        GameState.nameField.setMaxSize(16);
        answer("abcdefghijklmnop", 138);
        assertEquals(115, GameState.menuState);
        Phone.game.commandAction(GameState.cancelCommand, GameState.dialogForm);
        assertEquals(114, GameState.menuState);
        Phone.waitFor(() -> d.getCurrent() == Phone.game, 3000);
    }
}
