import static org.junit.Assert.*;
import org.junit.Test;

/** The two help pages, main menu > Help. */
public class HelpTest
{
	/** The scroll bar's position on the text page (its slot: value, max, sprite 27, ...). */
	private static int scrollPosition()
		{
		for (int i = 0; ; i++)
			{
			Object slot = Phone.menu().getSlotData(i);
			if (slot instanceof Object[] && ((Object[]) slot).length == 7 && new Integer(27).equals(((Object[]) slot)[2]))
				return Phone.menu().getValue(i);
			}
		}

	/** Each page shows its text from table 20, scrolls down a line, and back returns to Help. */
	@Test
	public void helpPagesShowAndScroll()
		{
		Menus.toMainMenu(false);
		Phone.choose(8);
		Phone.waitForScreen(4);
		int[] tags = {119, 120};
		for (int page = 0; page < 2; page++)
			{
			Phone.choose(tags[page]);
			Phone.waitForScreen(3);
			String first = Phone.game().getStringTable(20).getString(1 - page).substring(0, 20);
			assertTrue(Menus.screen(), Menus.screen().startsWith(Menus.text(tags[page]) + "\n" + first));
			assertEquals(0, scrollPosition());
			Phone.press(Phone.DOWN);
			assertEquals(1, scrollPosition());
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitForScreen(4);
			}
		}
}
