import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Splash a.png, then b.png, then the title screen with its "press any key" line. */
public class StartTest extends GameHost {
	@Test
	public void splashesThenTitle() {
		assertEquals(Arrays.asList(1, 2, 3), startStates);
		assertEquals("Press any key", GameScreen.strings[1]);
	}
}
