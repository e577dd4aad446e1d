import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the game canvas, shows it and starts its thread; a later
 * startApp (after pauseApp) shows it again, reloads the sounds pauseAll released and resumes them.
 */
public class RollIt extends MIDlet
{
	public static RollIt midlet;
	public static GameScreen canvas;
	// The sound slot that was on when pauseApp released the players; startApp puts it back.
	private int activeSound = -1;

	public RollIt()
		{
		midlet = this;
		}

	protected void startApp()
		{
		midlet = this;
		if (canvas == null)
			{
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
			}
		else
			{
			Display.getDisplay(this).setCurrent(canvas);
			synchronized (canvas)
				{
				// Group 7 holds the sounds.
				canvas.loadGroup(7, true);
				GameScreen.sound.activeSound = activeSound;
				canvas.resumeSound();
				}
			}
		}

	protected void pauseApp()
		{
		synchronized (canvas)
			{
			canvas.autoSave();
			activeSound = GameScreen.sound.activeSound;
			canvas.pauseAll();
			}
		}

	protected void destroyApp(boolean unconditional)
		{
		if (canvas == null)
			return;
		synchronized (canvas)
			{
			canvas.autoSave();
			canvas.pauseAll();
			}
		}

	/**
	 * Called by GameScreen.pauseAll once the sound is released.
	 */
	public void pause()
		{
		notifyPaused();
		}
}
