/*
 * Calls wrapText with the game's small font, taking the width from a sample string, so each case
 * states which prefix should just fit. The last test checks the already wrapped story: every line
 * fits the screen width less 10 pixels, no backslash remains, and an escaped break starts a line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Text wrapping: lines fit the width, break after a separator where one fits, and at newlines. */
public class TextRulesTest extends GameHost {
	static Font font() {
		return GameScreen.smallFont;
	}

	static Vector wrap(String text, String fits, String separators) {
		return game.wrapText(text, font(), font().stringWidth(fits), separators);
	}

	@Test
	public void breaksAfterTheLastSeparatorThatFits() {
		// The width fits "aaa, bbb c". With ',' as a separator the break falls after the comma,
		// and the leading space stays on the second line; with no separators the cut is at the
		// widest prefix.
		assertEquals(Arrays.asList("aaa,", " bbb ccc"), wrap("aaa, bbb ccc", "aaa, bbb c", ",."));
		assertEquals(Arrays.asList("aaa, bbb c", "cc"), wrap("aaa, bbb ccc", "aaa, bbb c", ""));
	}

	@Test
	public void withoutASeparatorTheWidestPrefixThatFitsIsCut() {
		assertEquals(Arrays.asList("abcde", "fghij"), wrap("abcdefghij", "abcde", ",."));
	}

	@Test
	public void aNewlineBreaksAndIsDropped() {
		assertEquals(Arrays.asList("ab", "cd"), wrap("ab\ncd", "abcdefgh", ",.\n"));
		assertEquals(Arrays.asList("", "ab"), wrap("\nab", "abcdefgh", ",.\n"));
	}

	@Test
	public void theStoryIsWrappedToTheScreenAtItsEscapedLineBreaks() {
		boolean lineBreak = false;
		for (Object line : game.textLines) {
			assertTrue((String) line, font().stringWidth((String) line) <= GameScreen.screenWidth - 10);
			assertTrue((String) line, ((String) line).indexOf('\\') < 0);
			lineBreak |= ((String) line).startsWith(" One by one");
		}
		assertTrue(((String) game.textLines.elementAt(0)).startsWith(GameScreen.strings[20].substring(0, 4)));
		assertTrue("the escaped line break before \"One by one\" starts a line", lineBreak);
	}
}
