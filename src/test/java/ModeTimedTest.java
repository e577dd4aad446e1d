import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.Test;

/** The timed mode, its locks, its result and best score, play again and leave. */
public class ModeTimedTest
{
	/**
	 * After the first story level the timed mode opens with level 1 only. Its first game shows the
	 * intro and ends when the time runs out, with the score and the best score, which is saved.
	 * Play again starts it over without the intro; a lower score keeps the best. Back on a result
	 * goes to the main menu, without Continue.
	 */
	@Test
	public void timedGameEndsWithItsBestScoreKept()
		{
		toMainMenuAfterFirstStoryLevel();
		Phone.choose(4);
		Phone.waitForScreen(10);
		Phone.choose(15);
		Phone.waitForScreen(12);
		Phone.press(Phone.DOWN);
		assertTrue(Menus.screen(), Menus.screen().replace('\n', ' ').endsWith(Menus.text(82) + " "));
		Phone.press(Phone.FIRE);
		Phone.pause(500);
		assertEquals("level 2 stays locked", 0, Phone.game().mode);
		assertEquals(12, Phone.menu().currentScreen);
		Phone.choose(45);
		Phone.waitForScreen(33);
		assertEquals(1, Phone.game().level.mode);
		Phone.press(Phone.FIRE);
		Phone.waitForMode(1);
		Phone.turnUntil("points", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().level.score > 0;
				}
			});
		int best = turnUntilTimeUp();
		assertTrue(best > 0);
		assertResult(best, best);
		assertEquals(best, saved(4));
		Phone.choose(60);
		Phone.waitForMode(1);
		assertEquals(0, Phone.game().level.score);
		assertEquals(1, Phone.game().level.subLevel);
		int second = turnUntilTimeUp();
		assertTrue("no drop scored while turning", second < best);
		assertResult(second, best);
		assertEquals(best, saved(4));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(0);
		assertFalse("a finished game is not continued", Menus.screen().startsWith(Menus.text(3) + "\n"));
		}

	/** Turns the board on every key, so no drop scores, until the time is up; returns the score. */
	static int turnUntilTimeUp()
		{
		for (int i = 0; i < 400 && Phone.game().mode == 1; i++)
			Phone.press(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
		Phone.waitForScreen(21);
		return Phone.game().level.score;
		}

	static void assertResult(int score, int best)
		{
		String shown = Menus.screen();
		assertTrue(shown, shown.indexOf(Menus.text(62) + " " + score + "\n" + Menus.text(63) + " " + best + "\n") >= 0);
		}

	/**
	 * Modes 1 and 3 open when the first story level is done. Playing it through takes minutes, so
	 * the record the game writes then is made with its own save code (first layout done, story at
	 * level 2, tutorial seen), and the MIDlet is started again to read it as a phone would.
	 */
	static void toMainMenuAfterFirstStoryLevel()
		{
		Menus.toMainMenu(false);
		Phone.game().unlockedLevel = 0;
		Phone.game().storyLevel = 1;
		Phone.game().tutorialPlayed = true;
		Phone.game().saveToStore("roll_sav");
		Menus.relaunchToMainMenu();
		}

	/**
	 * A field of the saved record after its two level blobs: 0 story level, 1-2 start point,
	 * 3 unlocked layout, 4-9 best scores, 10-15 mode-3 records, 16-21 best times.
	 */
	static long saved(int field)
		{
		try
			{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(BaseCanvas.loadRecord("roll_sav")));
			in.skipBytes(in.readInt());
			in.skipBytes(in.readInt());
			for (int i = 0; i < field && i < 16; i++)
				in.readInt();
			for (int i = 16; i < field; i++)
				in.readLong();
			return field < 16 ? in.readInt() : in.readLong();
			}
		catch (IOException e)
			{
			throw new AssertionError(e);
			}
		}
}
