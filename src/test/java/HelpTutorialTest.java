import static org.junit.Assert.*;
import org.junit.Test;

/** The tutorial replayed from Help. */
public class HelpTutorialTest
{
	/** Help → Tutorial plays the tutorial board; its end returns to the help menu, not the story. */
	@Test
	public void tutorialFromHelpEndsInTheHelpMenu()
		{
		Menus.toMainMenu(false);
		Phone.choose(8);
		Phone.waitForScreen(4);
		Phone.choose(84);
		Phone.waitForMode(1);
		assertEquals(4, Phone.game().level.mode);
		TutorialTest.playTutorial();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(26);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(4);
		assertEquals(84, Phone.menu().getTag(Phone.menu().selectedElement));
		}
}
