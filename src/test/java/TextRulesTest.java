/*
 * Checks formatMessage and wrapString, giving wrap widths in letters that wrap turns into pixels
 * from the width of 'a'.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 3 rules: RatchetMIDlet.formatMessage and the word wrapper (wrapString, wrapChar). */
public class TextRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static Object wrap(String text, int letters) {
        return RatchetMIDlet.wrapString(text, letters * GameState.smallFont.charWidth('a'));
    }

    @Test
    public void formatFillsSingleDigitPlaceholders() {
        // Only one digit after % is a placeholder: %12 is b then 2, while %x and the trailing %
        // stay.
        assertEquals("a: b2 %x 5%", RatchetMIDlet.formatMessage("%0: %12 %x 5%", new Object[] {"a", "b"}));
    }

    @Test
    public void wrapsAtTheLastSpaceAndDropsIt() {
        assertEquals(Arrays.asList("aaa aaa", "aaa"), wrap("aaa aaa aaa", 8));
    }

    @Test
    public void caretIsAnInvisibleBreakPoint() {
        assertEquals(Arrays.asList("aa", "aaaaaa"), wrap("aa^aaaaaa", 7));
    }

    @Test
    public void brokenBarBreaksTheLineAndCanLeaveItEmpty() {
        assertEquals(Arrays.asList("ab", "", "cd"), wrap("ab\u00a6\u00a6cd", 9));
    }

    @Test
    public void longWordsAreCutWhenTheyReachTheWidth() {
        // Eight letters at a width of 4 give 3, 3, 2: a line is cut when the next letter would
        // reach the width, not pass it.
        assertEquals(Arrays.asList("aaa", "aaa", "aa"), wrap("aaaaaaaa", 4));
    }
}
