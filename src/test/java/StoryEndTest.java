import static org.junit.Assert.*;
import org.junit.Test;

/** Finishing the story. */
public class StoryEndTest
{
	/**
	 * Clearing the last story level brings the outro dialogs, then the credits scroller, then the main
	 * menu; the story starts again from level 0.
	 */
	@Test
	public void lastLevelLeadsToOutroAndCredits()
		{
		Menus.toMainMenu(false);
		StoryTest.relaunchWithProgress(14);
		StoryTest.toStoryMenu();
		Phone.choose(24);
		Phone.waitForMode(1);
		assertEquals(14, Phone.game().level.levelIndex);
		Phone.waitFor("play", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().level.state == 1;
				}
			}, 30000);
		// Stands in for playing level 14 up to its score target (3800 points, some 20 groups): from
		// here the bonus stage runs as in play, until the board is cleared.
		Phone.game().level.score = Phone.game().level.scoreTargets[14][0];
		while (Phone.game().mode == 1)
			{
			if (Phone.game().level.state == 1)
				Phone.press(Phone.LEFT);
			Phone.pause(1000);
			}
		Phone.waitForScreen(29);
		assertEquals(34, Phone.game().level.state);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(30);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the credits", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 0 && Phone.menu().currentScreen == 17;
				}
			}, 30000);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(0);
		assertEquals("story progress", 0, Phone.game().storyLevel);
		assertFalse(Phone.game().hasSave());
		}
}
