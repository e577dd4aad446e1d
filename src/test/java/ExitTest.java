import static org.junit.Assert.*;
import org.junit.Test;

/** Leaving the program from the main menu and with back on the first screens. */
public class ExitTest
{
	/**
	 * Main menu > Exit > yes ends the MIDlet; so does back on the language list, the music prompt
	 * and the splash. Back on the main menu asks first, and "no" returns to it.
	 */
	@Test
	public void exitEndsTheMidlet()
		{
		Phone.start();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.relaunch();
		Phone.waitForScreen(1);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.relaunch();
		Phone.choose(2);
		Phone.waitForScreen(9);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.relaunch();
		Phone.choose(2);
		Phone.waitForScreen(9);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(5);
		Phone.choose(2);
		Phone.waitForScreen(0);
		assertFalse(Phone.ended());
		Phone.choose(9);
		Phone.waitForScreen(5);
		Phone.choose(1);
		Phone.waitFor("the MIDlet to end", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.ended();
				}
			});
		}
}
