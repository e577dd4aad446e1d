import static org.junit.Assert.*;
import org.junit.Test;

/** The language list at first start. */
public class LanguageChoiceTest
{
	/**
	 * The chosen language's table is used at once and saved with the row; the next launch,
	 * even after leaving on the music prompt, skips the list.
	 */
	@Test
	public void chosenLanguageIsSavedAndTheNextLaunchSkipsTheList()
		{
		Phone.start();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7);
		assertEquals(4, GameScreen.getBaseSlot());
		assertTrue(Menus.screen(), Menus.screen().startsWith(Phone.game().getStringTable(4).getString(0)));
		assertArrayEquals(new byte[] {1, 1, 1, 0}, Menus.options());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.relaunch();
		Phone.waitForScreen(7);
		assertEquals(1, Phone.menu().languageIndex);
		assertTrue(Menus.screen(), Menus.screen().startsWith(Phone.game().getStringTable(4).getString(0)));
		}
}
