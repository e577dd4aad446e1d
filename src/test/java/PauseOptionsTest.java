import static org.junit.Assert.*;
import org.junit.Test;

/** Music and sound (vibration) toggled from the pause menu during play. */
public class PauseOptionsTest
{
	/** In the tutorial's pause menu both toggles change their label and the record; resume goes back to the board. */
	@Test
	public void pauseMenuTogglesMusicAndSound()
		{
		Menus.toMainMenu(true);
		Phone.choose(4);
		Phone.waitFor("the tutorial", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 1 || Phone.menu().currentScreen == 27;
				}
			});
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(27);
		assertTrue(Menus.screen(), Menus.screen().indexOf(Menus.text(27) + Menus.text(32)) >= 0);
		Phone.choose(28);
		assertTrue(Menus.screen(), Menus.screen().indexOf(Menus.text(28) + Menus.text(32)) >= 0);
		assertEquals(0, Menus.options()[0]);
		assertEquals(0, Menus.options()[1]);
		Phone.choose(3);
		Phone.waitFor("the board or the dialog the pause came from", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().mode == 1 || Phone.menu().currentScreen == 27;
				}
			});
		assertEquals(-1, GameScreen.sound.activeSound);
		}
}
