import static org.junit.Assert.*;
import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title music as the engine serves it. */
public class SoundTest
{
	/**
	 * With music on, the title music's player really plays; after the phone pauses and resumes the
	 * MIDlet it plays again; turned off in the options, it stops.
	 */
	@Test
	public void titleMusicPlaysComesBackAfterAnInterruptionAndStopsWhenOff() throws Exception
		{
		Menus.toMainMenu(true);
		int title = ((Integer) Phone.game().getSoundHandle(25)).intValue();
		waitForTitle(title, true);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse("playing while paused", playing(title));
		MIDletBridge.getMIDletAccess().startApp();
		waitForTitle(title, true);
		Phone.choose(5);
		Phone.waitForScreen(6);
		Phone.choose(27);
		waitForTitle(title, false);
		}

	static void waitForTitle(final int slot, final boolean on)
		{
		Phone.waitFor("title music " + (on ? "playing" : "stopped"), new Phone.Check()
			{
			public boolean holds()
				{
				return playing(slot) == on;
				}
			});
		}

	/** GameMedia keeps its players private: the state is read as the phone's media system reports it. */
	static boolean playing(int slot)
		{
		try
			{
			Field f = GameMedia.class.getDeclaredField("players");
			f.setAccessible(true);
			Player p = ((Player[]) f.get(GameScreen.sound))[slot];
			return p != null && p.getState() == Player.STARTED;
			}
		catch (Exception e)
			{
			throw new AssertionError(e);
			}
		}
}
