/**
 * Steps and reads shared by the menu tests: the way a user reaches the main menu on a fresh phone,
 * and the texts the current menu screen shows.
 */
final class Menus
{
	/** First launch: English, music on or off, the splash skipped with two keys. */
	static void toMainMenu(boolean music)
		{
		Phone.start();
		Phone.waitForScreen(1);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7);
		Phone.choose(music ? 1 : 2);
		Phone.waitForScreen(9);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(0);
		}

	/** First launch to the mode list: the first Play starts the tutorial, left at once from its pause menu. */
	static void toModeList()
		{
		toMainMenu(false);
		Phone.choose(4);
		Phone.waitForMode(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(38);
		Phone.waitForScreen(10);
		}

	/** Exit from the main menu, launch again and come back to the main menu with music off. */
	static void relaunchToMainMenu()
		{
		Phone.choose(9);
		Phone.waitForScreen(5);
		Phone.choose(1);
		Phone.relaunch();
		Phone.waitForScreen(7);
		Phone.choose(2);
		Phone.waitForScreen(9);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(0);
		}

	/** String id of the current language's base table. */
	static String text(int id)
		{
		return Phone.game().getStringTable(GameScreen.getBaseSlot()).getString(id);
		}

	/**
	 * Every text line of the shown elements on the screen, one per line. RollScreen keeps hidden
	 * elements (bit 1 of its private flags clear) in place, so the flags are read by reflection.
	 */
	static String screen()
		{
		int[] flags;
		try
			{
			java.lang.reflect.Field f = RollScreen.class.getDeclaredField("flags");
			f.setAccessible(true);
			flags = (int[]) f.get(Phone.menu());
			}
		catch (Exception e)
			{
			throw new AssertionError(e);
			}
		StringBuffer all = new StringBuffer();
		for (int i = 0; ; i++)
			{
			Object slot;
			try
				{
				slot = Phone.menu().getSlotData(i);
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				return all.toString();
				}
			if ((flags[i] & 1) == 0)
				continue;
			if (slot instanceof Object[] && !(slot instanceof String[]))
				slot = ((Object[]) slot).length > 0 ? ((Object[]) slot)[0] : null;
			if (slot instanceof String)
				all.append(slot).append('\n');
			else if (slot instanceof String[])
				for (int j = 0; j < ((String[]) slot).length; j++)
					all.append(((String[]) slot)[j]).append('\n');
			}
		}

	/** The saved option record: music, sound, language row, ask-language flag. */
	static byte[] options()
		{
		return BaseCanvas.loadRecord("opt_roll");
		}
}
