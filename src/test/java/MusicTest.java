/*
 * Checks that the four MIDI resources parse with a nonzero tick length, then follows the player
 * through track changes. Each change must install a new Player that is started, and the Player it
 * replaced must be closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** Title, game, victory and fail tracks play through the MMAPI player. */
public class MusicTest extends GameHost {
	@Test
	public void eachTrackIsAValidMidiPlayedByThePlayer() throws Exception {
		for (String track : new String[] { "/Title.mid", "/BackG.mid", "/Vict.mid", "/Fail.mid" })
			assertTrue(track, MidiSystem.getSequence(getClass().getResourceAsStream(track)).getTickLength() > 0);
		toMenu();
		Player title = game.player;
		assertEquals(Player.STARTED, title.getState());
		startLevel(2);
		assertEquals(2, GameScreen.musicState);
		assertNotSame(title, game.player);
		assertEquals(Player.STARTED, game.player.getState());
		// Tracks 3 and 4 are played directly through playMusicTrack rather than by reaching
		// victory or failure.
		for (int track = 3; track <= 4; track++) {
			Player before = game.player;
			game.playMusicTrack(track);
			assertNotSame(before, game.player);
			assertEquals(Player.STARTED, game.player.getState());
			assertEquals(Player.CLOSED, before.getState());
		}
	}
}
