import static org.junit.Assert.*;
import org.junit.Test;

/** The story's rules: clears score, the special-piece notice, the timeout penalty. */
public class StoryRulesTest
{
	/**
	 * On story level 1 the level's first special brings its animated notice (dialog 24), after which
	 * play goes on, and turning the board clears groups and scores. When the time bar runs empty the
	 * story costs the level's penalty, floored at 0, refills the bar and goes on.
	 */
	@Test
	public void clearsScoreSpecialNoticeAndTimeoutPenalty()
		{
		Menus.toMainMenu(false);
		// Story progress as a finished level 0 leaves it (tutorial and intro seen), set in place of
		// playing them: TutorialTest and StoryTest cover those paths.
		Phone.game().tutorialPlayed = true;
		Phone.game().storyIntroSeen = true;
		Phone.game().storyLevel = 1;
		StoryTest.toStoryMenu();
		Phone.choose(24);
		Phone.waitForMode(1);
		final BoardScreen b = Phone.game().level;
		assertEquals(1, b.levelIndex);
		Phone.turnUntil("special's notice", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 0 && Phone.menu().currentScreen == 24;
				}
			});
		Phone.waitForScreen(24);
		assertEquals(0, Phone.menu().sequenceType);
		Phone.press(Phone.FIRE);
		waitForPlay(b);
		Phone.turnUntil("points", new Phone.Check()
			{
			public boolean holds()
				{
				return b.score > 0;
				}
			});
		assertTrue("a cleared group scores", b.piecesCleared >= 3);
		waitForPlay(b);
		// The level drains 16 per mille a second (a minute to empty): a faster drain stands in for it.
		b.timeDrain[1] = 400;
		int score = b.score;
		waitForState(b, 41);
		assertEquals(Math.max(0, score - b.timeoutPenalty[1]), b.score);
		waitForPlay(b);
		b.score = 100;
		waitForState(b, 41);
		assertEquals(0, b.score);
		waitForPlay(b);
		assertEquals(1, Phone.game().mode);
		}

	static void waitForPlay(final BoardScreen b)
		{
		Phone.waitFor("play", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 1 && b.state == 1;
				}
			});
		}

	static void waitForState(final BoardScreen b, final int state)
		{
		Phone.waitFor("board state " + state, new Phone.Check()
			{
			public boolean holds()
				{
				return b.state == state;
				}
			});
		}
}
