import static org.junit.Assert.*;
import org.junit.Test;

/** The puzzle mode, its result and best time, play again and leave. */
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
		// Solve times vary with the deal: a slow solve (waited past the best) and quick ones are
		// tried, at most six, until each rule has been seen. Every result is checked against the rule.
		for (int i = 0; i < 6 && !(kept && replaced); i++)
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
	 * that start an automatic drop), then turns the board as planned, looking again after each
	 * turn, until it is solved and the result shows. Returns the puzzle time.
	 */
	static long solve(final long notBefore)
		{
		final BoardScreen level = Phone.game().level;
		Phone.waitFor("the shuffled board", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 1 && (level.state == 1 || level.state == 22 || level.state == 23);
				}
			}, 10000);
		assertEquals("the shuffle leaves the deal unsolved", 1, level.state);
		while (level.state == 1 && level.elapsedTime < notBefore)
			Phone.pause(Math.min(3000, notBefore - level.elapsedTime) + 50);
		PuzzlePlan plan = new PuzzlePlan(level.playBoard);
		for (int i = 0; i < 24 && level.state == 1; i++)
			{
			int key;
			synchronized (Phone.game())
				{
				key = plan.nextKey(level, 16);
				}
			assertTrue("a solution within 16 turns", key != 0);
			final int lane = (level.playBoard.laneIndex + (key == Phone.LEFT ? 3 : 1)) % 4;
			Phone.press(key);
			Phone.waitFor("the board at rest", new Phone.Check()
				{
				public boolean holds()
					{
					Unit board = level.playBoard;
					return level.state == 22 || level.state == 23
						|| level.state == 1 && board.laneIndex == lane && board.state == 0 && board.stepCount == 0;
					}
				});
			}
		Phone.waitForScreen(35);
		return level.elapsedTime;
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
