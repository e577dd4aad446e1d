import static org.junit.Assert.*;
import org.junit.Test;

/** The music prompt, yes. */
public class MusicPromptTest
{
	/** Yes: saved, the title music plays through the whole splash and keeps on in the main menu. */
	@Test
	public void musicYesPlaysTheTitleMusicThroughSplashAndMenu()
		{
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7);
		Phone.choose(1);
		Phone.waitForScreen(9);
		assertEquals(1, Menus.options()[0]);
		int title = ((Integer) Phone.game().getSoundHandle(25)).intValue();
		assertTrue(title >= 0);
		Phone.waitFor("the main menu after the splash", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.menu().currentScreen == 0;
				}
			}, 12000);
		Phone.pause(500);
		assertEquals("title music playing", title, GameScreen.sound.activeSound);
		}
}
