/*
 * Drives the bonus-code flow through the running MIDlet. It marks the game won and picks the
 * eighth main-menu row. It answers the name form through its OK command, then steps menu states
 * 117, 118 and 114 with fire.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import org.junit.Test;

/** Job 13: after a won game the bonus code asks for a name, then shows the two arrow codes. */
public class BonusCodeTest {
    @Test
    public void wonGameTakesANameAndShowsTheCodes() {
        Phone.start();
        RatchetMIDlet.markGameWon();
        // Seven DOWN presses from the first row reach selection 7, the Bonus code row in the main
        // menu's drawn order.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Display d = Display.getDisplay(Phone.midlet);
        Phone.waitFor(() -> d.getCurrent() == GameState.dialogForm, 3000);
        // Waits a little over a second before answering, as NameFormRulesTest also does before its
        // answers.
        Phone.sleep(1100);
        GameState.nameField.setString("Rivet");
        Phone.game.commandAction(GameState.okCommand, GameState.dialogForm);
        assertEquals(117, GameState.menuState);
        assertEquals("Rivet", GameState.playerName);
        Phone.waitFor(() -> d.getCurrent() == Phone.game, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(118, GameState.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(114, GameState.menuState);
    }
}
