import static org.junit.Assert.*;
import org.junit.Test;

/** Job 25 in mode 1: stages advance at their thresholds, specials spawn, a timeout ends the game. */
public class TimedRulesTest
{
	@Test
	public void stageSpecialAndTimeoutEndsTheGame()
		{
		Menus.toMainMenu(false);
		// Mode 1 unlocked and its intro seen, as story progress leaves them, set in place of playing
		// the story (StoryTest covers it).
		Phone.game().bonusTaken = true;
		Phone.game().phase = 0;
		Phone.game().hintUsed = true;
		Phone.choose(4);
		Phone.waitForScreen(10);
		Phone.choose(15);
		Phone.waitForScreen(12);
		Phone.choose(45);
		Phone.waitForMode(1);
		final BoardScreen b = Phone.game().level;
		assertEquals(1, b.mode);
		assertEquals(1, b.subLevel);
		// Stage 1 ends after 12 cleared pieces; 3 (one group) keeps the test short.
		b.thresholdsByLevel[0][0] = 3;
		boolean special = false;
		for (int i = 0; i < 40 && (b.subLevel < 2 || !special); i++)
			{
			if (b.state == 1)
				Phone.press(Phone.LEFT);
			Phone.pause(500);
			for (int j = 0; j < b.pieces.length; j++)
				special |= b.pieces[j].direction != 2 && b.pieces[j].kind != 0;
			}
		assertEquals("stage after the threshold", 2, b.subLevel);
		assertTrue(b.totalMoves >= 3 && b.score > 0);
		assertTrue("a special spawned", special);
		// Stage 2 drains 55 per mille a second (18 s to empty): a faster drain stands in for it.
		b.timeDrainByStage[0][1] = 500;
		Phone.waitForScreen(21);
		assertEquals(24, b.state);
		assertEquals(b.score, Phone.game().scores[0]);
		}
}
