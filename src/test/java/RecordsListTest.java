import static org.junit.Assert.*;
import org.junit.Test;

/** Records and locks under the level lists of the modes (main menu > Play, after the first play). */
public class RecordsListTest
{
	/**
	 * The first Play starts the tutorial; left with its pause menu, the mode list follows. Before
	 * any story progress the timed mode is locked (its hint says so and fire does nothing); in the
	 * puzzle list level 1 shows "best time: none yet" and level 2 is locked. Back leaves the list
	 * for the mode list with the puzzle focused, then the main menu with Play focused.
	 */
	@Test
	public void levelListsShowRecordsAndLocks()
		{
		Menus.toMainMenu(false);
		Phone.choose(4);
		Phone.waitFor("the tutorial", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 1 || Phone.menu().currentScreen == 27;
				}
			});
		assertEquals(4, Phone.game().level.mode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(38);
		Phone.waitForScreen(10);
		Phone.choose(15);
		assertEquals(10, Phone.menu().currentScreen);
		assertTrue(Menus.screen(), Menus.screen().replace('\n', ' ').endsWith(Menus.text(23) + " "));
		Phone.choose(16);
		Phone.waitForScreen(13);
		assertTrue(Menus.screen(), Menus.screen().endsWith(Menus.text(67) + " " + Menus.text(68) + "\n"));
		Phone.press(Phone.DOWN);
		assertTrue(Menus.screen(), Menus.screen().replace('\n', ' ').endsWith(Menus.text(82) + " "));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(10);
		assertEquals(16, Phone.menu().getTag(Phone.menu().selectedElement));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(0);
		assertEquals(4, Phone.menu().getTag(Phone.menu().selectedElement));
		}
}
