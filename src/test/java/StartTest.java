import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash screens and load bar lead to the main menu. */
public class StartTest {
    @Test
    public void bootsThroughTheSplashesToTheMainMenu() {
        Phone.start();
        assertEquals(105, GameState.screenState);
        assertEquals(0, RatchetMIDlet.screenId);
        assertTrue(GameState.loadStep > 16);
        assertEquals(22, RatchetMIDlet.menuTables.size());
        assertTrue(ResourceLoader.getString(8).length() > 0);
    }
}
