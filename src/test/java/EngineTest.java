import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The engine as the game runs on it: its event order, keys on the board, interruptions. */
public class EngineTest
{
	/**
	 * The first story start posts its dialog while event 103 is handled, and 103 then shows the board:
	 * the dialog must come after it and stay over the board. Keys reach the board (its menu key opens
	 * the pause dialog). When the phone pauses and resumes the MIDlet in play, the player finds the
	 * pause dialog over the board.
	 */
	@Test
	public void dialogPostedWhileHandlingShowsOverTheBoard() throws Exception
		{
		Menus.toMainMenu(false);
		Phone.choose(4);
		Phone.waitForMode(1);
		Phone.pause(500);
		assertEquals("no pause dialog before a key", 1, Phone.game().mode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(38);
		Phone.waitForScreen(10);
		Phone.choose(14);
		Phone.waitForScreen(25);
		Phone.pause(300);
		assertEquals(0, Phone.game().mode);
		assertEquals(25, Phone.menu().currentScreen);
		// 37 is the board's state under this dialog; a second event 6 would start the stage again.
		assertEquals(37, Phone.game().level.state);
		for (int i = 0; i < 10 && Phone.game().mode != 1; i++)
			Phone.press(Phone.FIRE);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitForScreen(20);
		}
}
