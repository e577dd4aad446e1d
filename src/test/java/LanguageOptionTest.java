import static org.junit.Assert.*;
import org.junit.Test;

/** Changing the language from Options, and the option record read back on the next launch. */
public class LanguageOptionTest
{
	/**
	 * With music and sound turned off, Options > Language > Français rebuilds Options in French and
	 * saves row 2. The next launch reads all four fields back: the list asks again (the flag set
	 * by the change) with Français focused, and the music prompt then offers "no"; reading them
	 * leaves the record as it was.
	 */
	@Test
	public void languageChangeIsSavedAndReadBackOnRelaunch()
		{
		Menus.toMainMenu(true);
		Phone.choose(5);
		Phone.waitForScreen(6);
		Phone.choose(27);
		Phone.choose(28);
		Phone.choose(33);
		Phone.waitForScreen(2);
		assertEquals(3, Phone.menu().getTag(Phone.menu().selectedElement));
		Phone.choose(5);
		Phone.waitForScreen(6);
		assertEquals(5, GameScreen.getBaseSlot());
		String french = Phone.game().getStringTable(5).getString(5);
		assertTrue(Menus.screen(), Menus.screen().startsWith(french + "\n"));
		assertArrayEquals(new byte[] {0, 0, 2, 1}, Menus.options());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(0);
		Phone.choose(9);
		Phone.waitForScreen(5);
		Phone.choose(1);
		Phone.relaunch();
		Phone.waitForScreen(1);
		assertArrayEquals("the record as read back", new byte[] {0, 0, 2, 1}, Menus.options());
		assertEquals(5, Phone.menu().getTag(Phone.menu().selectedElement));
		assertFalse(Phone.menu().soundOn);
		assertFalse(Phone.menu().vibrationOn);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7);
		assertEquals(5, GameScreen.getBaseSlot());
		assertEquals(2, Phone.menu().getTag(Phone.menu().selectedElement));
		}
}
