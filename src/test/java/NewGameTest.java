/*
 * Starts a new game from the main menu's first row and checks that level 1 opens with message 112.
 * Paging the message with fire closes it, leaving energy at 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: New game starts level 1 and shows its opening message. */
public class NewGameTest {
    @Test
    public void newGameStartsLevelOneWithItsOpeningMessage() {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.screenState == 0, 5000);
        assertEquals(1, GameState.levelId);
        // The message is checked only after a short wait past the switch to state 0.
        Phone.sleep(300);
        assertTrue(Phone.game.messageActive);
        assertEquals(112, Phone.game.messageId);
        Phone.dismissMessages();
        assertFalse(Phone.game.messageActive);
        assertEquals(20, Phone.game.energy);
    }
}
