import static org.junit.Assert.*;
import java.lang.reflect.Field;
import org.junit.Test;

/** The timed mode's rules: stages advance at their thresholds, specials spawn, a timeout ends the game. */
public class TimedRulesTest
{
	/** Groups clear and score while the six labels that the board has room for are still rising. */
	@Test
	public void stageSpecialAndTimeoutEndsTheGame() throws Exception
		{
		Menus.toMainMenu(false);
		// Mode 1 unlocked and its intro seen, as story progress leaves them, set in place of playing
		// the story (StoryTest covers it).
		Phone.game().tutorialPlayed = true;
		Phone.game().unlockedLevel = 0;
		Phone.game().timedIntroSeen = true;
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
		floatSixLabels();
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
		assertTrue(b.piecesCleared >= 3 && b.score > 0);
		assertTrue("a special spawned", special);
		// Stage 2 drains 55 per mille a second (18 s to empty): a faster drain stands in for it.
		b.timeDrainByStage[0][1] = 500;
		Phone.waitForScreen(21);
		assertEquals(24, b.state);
		assertEquals(b.score, Phone.game().scores[0]);
		}

	/**
	 * Six score labels rising, as a chain of groups within a second leaves them, set in the board's
	 * own arrays; their start a minute ahead keeps them live through the test.
	 */
	static void floatSixLabels() throws Exception
		{
		for (int i = 0; i < 6; i++)
			{
			((int[]) effects("effectTypes").get(null))[i] = 1;
			((long[]) effects("effectStartTimes").get(null))[i] = BoardScreen.currentTime + 60000;
			((String[]) effects("effectTexts").get(null))[i] = "10";
			}
		effects("effectCount").setInt(null, 6);
		}

	static Field effects(String name) throws Exception
		{
		Field f = BoardScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
		}
}
