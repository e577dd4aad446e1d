import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 9 and 21: the puzzle mode, its result and best time, play again and leave. */
public class ModePuzzleTest
{
	/**
	 * Puzzle level 1 shows its intro the first time; solved, the result gives the time and the best
	 * time, which is saved. Play again starts it over without the intro. A slower solve keeps the
	 * best time and a faster one replaces it. Exit goes to the puzzle list showing the best time.
	 */
	@Test
	public void solvedPuzzleRecordsOnlyAFasterTime()
		{
		Menus.toModeList();
		Phone.choose(16);
		Phone.waitForScreen(13);
		Phone.choose(45);
		Phone.waitForScreen(32);
		assertEquals(2, Phone.game().level.mode);
		Phone.press(Phone.FIRE);
		long best = solve(0);
		assertResult(best, best);
		boolean kept = false, replaced = false;
		// The shuffle sometimes leaves the board solved, so solve times vary: a slow solve (waited
		// past the best) and quick ones are tried, at most six, until each rule has been seen.
		// Every result is checked against the rule; a best under half a second cannot be beaten.
		for (int i = 0; i < 6 && !(kept && (replaced || best < 500)); i++)
			{
			Phone.choose(60);
			long time = solve(kept ? 0 : best + 500);
			kept |= time > best;
			replaced |= time < best;
			best = Math.min(best, time);
			assertResult(time, best);
			}
		assertTrue("a slower solve was played", kept);
		Phone.choose(9);
		Phone.waitForScreen(13);
		assertTrue(Menus.screen(), Menus.screen().endsWith(Menus.text(67) + " " + GameScreen.formatTime((int) best) + "\n"));
		}

	/**
	 * Waits for the shuffle to end and the clock to pass notBefore ms (idle for less than the 4 s
	 * that start an automatic drop), then turns the board until it is solved and the result shows.
	 * Returns the puzzle time.
	 */
	static long solve(final long notBefore)
		{
		Phone.waitFor("the shuffled board", new Phone.Check()
			{
			public boolean holds()
				{
				int state = Phone.game().level.state;
				return Phone.game().mode == 1 && state != 18 && state != 19;
				}
			}, 10000);
		while (Phone.game().level.state == 1 && Phone.game().level.elapsedTime < notBefore)
			Phone.pause(Math.min(3000, notBefore - Phone.game().level.elapsedTime) + 50);
		for (int i = 0; i < 40 && Phone.game().level.state != 22 && Phone.game().level.state != 23; i++)
			{
			Phone.press(Phone.LEFT);
			Phone.pause(550);
			}
		Phone.waitForScreen(35);
		return Phone.game().level.elapsedTime;
		}

	/** The result lines, the best time kept by the game and the one in its record. */
	static void assertResult(long time, long best)
		{
		String shown = Menus.screen();
		assertTrue(shown, shown.indexOf(Menus.text(66) + " " + GameScreen.formatTime((int) time) + "\n") >= 0);
		assertTrue(shown, shown.indexOf(Menus.text(67) + " " + GameScreen.formatTime((int) best) + "\n") >= 0);
		assertEquals(best, Phone.game().timers[0]);
		assertEquals(best, ModeTimedTest.saved(16));
		}
}
