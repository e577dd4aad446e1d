import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real RollIt MIDlet in MicroEmulator's headless phone, in this JVM, and presses its
 * keys as a user would. Screen state is read from the running game's own fields.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Check
		{
		boolean holds();
		}

	/** Launches the MIDlet with its descriptor, then waits for the first menu screen. */
	static void start()
		{
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/RollIt.jad", "RollIt"});
		waitFor("the first menu screen", new Check()
			{
			public boolean holds()
				{
				return game() != null && game().mode == 0 && GameScreen.gameData.currentScreen >= 0;
				}
			});
		}

	/** True once the MIDlet has called notifyDestroyed and the emulator shows its launcher. */
	static boolean ended()
		{
		return !(MIDletBridge.getCurrentMIDlet() instanceof RollIt);
		}

	/**
	 * Launches the MIDlet again in the same emulator, so its record store is kept. On a phone a new
	 * launch starts a new VM: the static canvas is cleared as that would.
	 */
	static void relaunch()
		{
		waitFor("the MIDlet to end", new Check()
			{
			public boolean holds()
				{
				return ended();
				}
			});
		RollIt.canvas = null;
		GameScreen.gameData = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the first menu screen", new Check()
			{
			public boolean holds()
				{
				return game() != null && menu() != null && game().mode == 0 && menu().currentScreen >= 0;
				}
			});
		}

	static GameScreen game()
		{
		return (GameScreen) RollIt.canvas;
		}

	static RollScreen menu()
		{
		return GameScreen.gameData;
		}

	static void press(int key)
		{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		pause(150);
		}

	/** Moves the focus down to the menu item with this tag, then presses fire on it. */
	static void choose(int tag)
		{
		waitFor("a focused item", new Check()
			{
			public boolean holds()
				{
				return menu().selectedElement >= 0;
				}
			});
		for (int i = 0; i < 12 && menu().getTag(menu().selectedElement) != tag; i++)
			press(DOWN);
		if (menu().getTag(menu().selectedElement) != tag)
			throw new AssertionError("no item " + tag + " on screen " + menu().currentScreen);
		press(FIRE);
		}

	static void waitFor(String what, Check check)
		{
		waitFor(what, check, 15000);
		}

	static void waitFor(String what, Check check, long ms)
		{
		long end = System.currentTimeMillis() + ms;
		while (true)
			{
			try
				{
				if (check.holds())
					return;
				}
			catch (RuntimeException e)
				{
				}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(50);
			}
		}

	static void waitForScreen(final int screen)
		{
		waitFor("screen " + screen, new Check()
			{
			public boolean holds()
				{
				return game().mode == 0 && menu().currentScreen == screen;
				}
			});
		// A frame holds the canvas lock: taking it waits for the screen's build to end.
		synchronized (game())
			{
			}
		}

	/** Turns the board left, as a player would, twice a second while it waits for a key, until the check holds. */
	static void turnUntil(String what, Check check)
		{
		for (int i = 0; i < 90; i++)
			{
			if (check.holds())
				return;
			if (game().mode == 1 && game().level.state == 1)
				press(LEFT);
			pause(500);
			}
		throw new AssertionError("no " + what + " after a minute of turning");
		}

	static void waitForMode(final int mode)
		{
		waitFor("game mode " + mode, new Check()
			{
			public boolean holds()
				{
				return game().mode == mode;
				}
			}, 30000);
		}

	static void pause(long ms)
		{
		try
			{
			Thread.sleep(ms);
			}
		catch (InterruptedException e)
			{
			}
		}
}
