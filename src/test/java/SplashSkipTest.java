import static org.junit.Assert.*;
import org.junit.Test;

/** The music prompt, no, and skipping the splash. */
public class SplashSkipTest
{
	/** No: saved off, silent; two keys skip the splash to the main menu at once. */
	@Test
	public void musicNoIsSilentAndKeysSkipTheSplash()
		{
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7);
		Phone.choose(2);
		Phone.waitForScreen(9);
		assertEquals(0, Menus.options()[0]);
		assertFalse(Phone.menu().soundOn);
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.menu().currentScreen);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.menu().currentScreen == 0;
				}
			}, 500);
		assertEquals(-1, GameScreen.sound.activeSound);
		}
}
