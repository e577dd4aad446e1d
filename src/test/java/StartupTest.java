import static org.junit.Assert.*;
import org.junit.Test;

/** Start-up. */
public class StartupTest
{
	private static volatile boolean loadingSeen;

	/** The loading bar (mode 2) comes first, then the first menu screen, the language list. */
	@Test
	public void startShowsTheLoadingBarThenTheLanguageList()
		{
		Thread watch = new Thread()
			{
			public void run()
				{
				while (!loadingSeen)
					{
					if (Phone.game() != null && Phone.game().mode == 2)
						loadingSeen = true;
					Thread.yield();
					}
				}
			};
		watch.setDaemon(true);
		watch.start();
		Phone.start();
		assertTrue("loading bar shown", loadingSeen);
		assertEquals(1, Phone.menu().currentScreen);
		assertTrue(Menus.screen().indexOf("English") >= 0);
		}
}
