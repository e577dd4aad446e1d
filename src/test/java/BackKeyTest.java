import static org.junit.Assert.*;
import org.junit.Test;

/** Back on the menu screens returns to the screen it came from, with the item it came from focused. */
public class BackKeyTest
{
	private static void backTo(int screen, int tag)
		{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(screen);
		assertEquals(tag, Phone.menu().getTag(Phone.menu().selectedElement));
		}

	/** Options > Language and Help > a page, each backed out of to the main menu. */
	@Test
	public void backReturnsToTheCallingItem()
		{
		Menus.toMainMenu(false);
		Phone.choose(5);
		Phone.waitForScreen(6);
		Phone.choose(33);
		Phone.waitForScreen(2);
		backTo(6, 33);
		backTo(0, 5);
		Phone.choose(8);
		Phone.waitForScreen(4);
		Phone.choose(120);
		Phone.waitForScreen(3);
		backTo(4, 120);
		backTo(0, 8);
		}
}
