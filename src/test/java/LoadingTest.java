import static org.junit.Assert.*;
import org.junit.Test;

/** Back during a level's loading bar. */
public class LoadingTest
{
	/**
	 * Back while a level loads returns to the menu the load started from, with the same item focused,
	 * and the cancelled run's end never starts the level.
	 */
	@Test
	public void backDuringALevelLoadReturnsToItsMenu()
		{
		Menus.toMainMenu(false);
		Phone.choose(4);
		cancelLoad();
		Phone.waitForScreen(0);
		assertEquals(4, Phone.menu().getTag(Phone.menu().selectedElement));
		Phone.choose(4);
		Phone.waitForScreen(10);
		Phone.choose(14);
		cancelLoad();
		Phone.waitForScreen(10);
		assertEquals(14, Phone.menu().getTag(Phone.menu().selectedElement));
		Phone.pause(1000);
		assertEquals(0, Phone.game().mode);
		assertEquals(10, Phone.menu().currentScreen);
		assertNull(Phone.game().level.playBoard);
		}

	static void cancelLoad()
		{
		Phone.waitForMode(3);
		Phone.pause(300);
		assertEquals("still loading", 3, Phone.game().mode);
		Phone.press(Phone.RIGHT_SOFT);
		}
}
