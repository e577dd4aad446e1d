import static org.junit.Assert.*;
import org.junit.Test;

/** The save record across a restart of the MIDlet. */
public class RecordsTest
{
	/** A story level saved from the pause menu comes back as Continue after the MIDlet restarts. */
	@Test
	public void savedLevelSurvivesARestart()
		{
		Menus.toModeList();
		Phone.choose(14);
		Phone.waitForScreen(25);
		for (int i = 0; i < 10 && Phone.game().mode != 1; i++)
			Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(41);
		Phone.waitForScreen(0);
		Menus.relaunchToMainMenu();
		Phone.choose(3);
		Phone.waitForMode(1);
		assertEquals("story", 0, Phone.game().level.mode);
		assertEquals(0, Phone.game().level.levelIndex);
		}
}
