import static org.junit.Assert.*;
import org.junit.Test;

/** The untimed stage mode and its per-level record. */
public class ModeEndlessTest
{
	/**
	 * Mode 3 level 1 shows its intro the first time and plays; its best single score is the level's
	 * record, saved when the player leaves through the pause menu and shown under the mode's list.
	 */
	@Test
	public void levelRecordIsSavedAndListed()
		{
		ModeTimedTest.toMainMenuAfterFirstStoryLevel();
		Phone.choose(4);
		Phone.waitForScreen(10);
		Phone.choose(17);
		Phone.waitForScreen(14);
		assertTrue(Menus.screen(), Menus.screen().endsWith(Menus.text(65) + " 0\n"));
		Phone.choose(45);
		Phone.waitForScreen(34);
		assertEquals(3, Phone.game().level.mode);
		Phone.press(Phone.FIRE);
		Phone.waitForMode(1);
		Phone.turnUntil("points", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().level.bestStreak > 0;
				}
			});
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		int record = Phone.game().level.bestStreak;
		Phone.choose(41);
		Phone.waitForScreen(0);
		assertEquals(record, Phone.game().bestMoves[0]);
		assertEquals(record, ModeTimedTest.saved(10));
		Phone.choose(4);
		Phone.waitForScreen(10);
		Phone.choose(17);
		Phone.waitForScreen(14);
		assertTrue(Menus.screen(), Menus.screen().endsWith(Menus.text(65) + " " + record + "\n"));
		}
}
