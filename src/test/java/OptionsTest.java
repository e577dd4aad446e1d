import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Music and sound (vibration) on/off and About, from main menu > Options. */
public class OptionsTest
{
	@BeforeClass
	public static void launch()
		{
		Menus.toMainMenu(true);
		}

	@Before
	public void openOptions()
		{
		while (Phone.menu().currentScreen != 0)
			Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(5);
		Phone.waitForScreen(6);
		}

	/** Fire turns the music off (label, record, silence), right turns it on again. */
	@Test
	public void musicOffAndOn()
		{
		int title = ((Integer) Phone.game().getSoundHandle(25)).intValue();
		Phone.choose(27);
		assertTrue(Menus.screen(), Menus.screen().indexOf(Menus.text(27) + Menus.text(32)) >= 0);
		assertEquals(0, Menus.options()[0]);
		Phone.pause(200);
		assertEquals(-1, GameScreen.sound.activeSound);
		Phone.press(Phone.RIGHT);
		assertTrue(Menus.screen().indexOf(Menus.text(27) + Menus.text(31)) >= 0);
		assertEquals(1, Menus.options()[0]);
		Phone.pause(200);
		assertEquals(title, GameScreen.sound.activeSound);
		}

	/** Fire turns the sound (vibration) off, left turns it on again; each is saved. */
	@Test
	public void soundOffAndOn()
		{
		Phone.choose(28);
		assertTrue(Menus.screen(), Menus.screen().indexOf(Menus.text(28) + Menus.text(32)) >= 0);
		assertFalse(Phone.menu().vibrationOn);
		assertEquals(0, Menus.options()[1]);
		Phone.press(Phone.LEFT);
		assertTrue(Menus.screen().indexOf(Menus.text(28) + Menus.text(31)) >= 0);
		assertEquals(1, Menus.options()[1]);
		}

	/** About scrolls a text with the descriptor's MIDlet-Version and build number. */
	@Test
	public void aboutScrollsTheVersionAndBuild()
		{
		Phone.choose(30);
		Phone.waitForScreen(3);
		String about = Menus.screen();
		assertTrue(about, about.indexOf("1.0.0") >= 0);
		assertTrue(about, about.indexOf("Build 1") >= 0);
		final int top = Phone.menu().scrollOffsetY;
		Phone.waitFor("the text to scroll", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.menu().scrollOffsetY < top - 5;
				}
			}, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(6);
		}
}
