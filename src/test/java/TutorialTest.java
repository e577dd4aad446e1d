import static org.junit.Assert.*;
import org.junit.Test;

/** The first Play is the tutorial, and the story begins at its end. */
public class TutorialTest
{
	/**
	 * Play on a fresh phone starts the tutorial board (mode 4): its step dialogs come, each step
	 * waits for the player's turn, and after the last step the story intro leads into story level 0,
	 * shown once.
	 */
	@Test
	public void firstPlayIsTheTutorialThenTheStory()
		{
		Menus.toMainMenu(false);
		Phone.choose(4);
		Phone.waitForMode(1);
		assertEquals(4, Phone.game().level.mode);
		playTutorial();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(26);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(28);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the story's start banner", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 1 && Phone.game().level.mode == 0 && Phone.game().level.state == 31;
				}
			});
		assertEquals(0, Phone.game().level.levelIndex);
		Phone.waitFor("the story's first deal", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().level.state != 31;
				}
			});
		assertEquals("the story intro is not shown twice", 1, Phone.game().mode);
		}

	/**
	 * Plays the tutorial's steps as the hint arrows ask (1x left, 2x right, 3x left, then all four
	 * pieces at once) and stops on its first closing dialog (25).
	 */
	static void playTutorial()
		{
		int[] steps = {1, 2, 4, 5};
		int[][] keys = {{Phone.LEFT}, {Phone.RIGHT, Phone.RIGHT}, {Phone.LEFT, Phone.LEFT, Phone.LEFT},
			{Phone.LEFT, Phone.LEFT, Phone.LEFT}};
		int lesson = 0;
		for (int i = 0; i < steps.length; i++)
			{
			final int step = steps[i];
			if (step != 4)
				{
				Phone.waitForScreen(27);
				assertEquals("lesson dialog", lesson++, Phone.menu().tutorialStep);
				Phone.press(Phone.FIRE);
				}
			Phone.waitFor("tutorial step " + step, new Phone.Check()
				{
				public boolean holds()
					{
					BoardScreen b = Phone.game().level;
					return Phone.game().mode == 1 && b.subMode == step && b.state == 1;
					}
				});
			for (int k = 0; k < keys[i].length; k++)
				Phone.press(keys[i][k]);
			}
		Phone.waitForScreen(25);
		}
}
