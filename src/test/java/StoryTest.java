import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** Continue the story, then start it anew over the progress. */
public class StoryTest
{
	/**
	 * Story → Continue resumes at the level reached. Story → New asks first, then starts level 0; the
	 * progress and the level saved from the pause menu are dropped, and the record says so.
	 */
	@Test
	public void continueThenNewStory() throws Exception
		{
		Menus.toMainMenu(false);
		relaunchWithProgress(3);
		toStoryMenu();
		Phone.choose(24);
		Phone.waitForMode(1);
		assertEquals(0, Phone.game().level.mode);
		assertEquals(3, Phone.game().level.levelIndex);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(41);
		Phone.waitForScreen(0);
		assertTrue(Phone.game().hasSave());
		toStoryMenu();
		Phone.choose(25);
		Phone.waitForScreen(16);
		Phone.choose(1);
		Phone.waitForMode(1);
		assertEquals(0, Phone.game().level.mode);
		assertEquals(0, Phone.game().level.levelIndex);
		assertEquals(0, Phone.game().level.subLevel);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(BaseCanvas.loadRecord("roll_sav")));
		assertEquals("saved level", 0, record.readInt());
		assertEquals(0, record.readInt());
		assertEquals("story progress", 0, record.readInt());
		}

	/**
	 * Writes story progress (the next story level) with the game's own save code, then restarts the
	 * MIDlet to the main menu. Playing the levels before it would take minutes per level; the
	 * tutorial and the story intro count as seen, as they are once a story is under way.
	 */
	static void relaunchWithProgress(int level)
		{
		Phone.game().tutorialPlayed = true;
		Phone.game().storyIntroSeen = true;
		Phone.game().storyLevel = level;
		Phone.game().saveToStore("roll_sav");
		Menus.relaunchToMainMenu();
		}

	static void toStoryMenu()
		{
		Phone.choose(4);
		Phone.waitForScreen(10);
		Phone.choose(14);
		Phone.waitForScreen(11);
		}
}
