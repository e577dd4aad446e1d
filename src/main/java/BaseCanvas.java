import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the game: its own thread calls initGame once, then every frameDelay
 * ms delivers the queued events to handleEvent, runs one loading step, calls updateFrame and draws
 * into an off-screen image that paint copies to the screen.
 *
 * Events: 0 key pressed, 1 released, 2 repeated (data = raw key code), 3 tick every frame, 4 the
 * loading view restarts (data 0), 5 loading progress (data = percent), 6 loading finished, exactly
 * once per loading run. Events are kept in one FIFO queue; events posted while one is handled are
 * delivered after it in the same frame.
 *
 * Resources: load group n is the jar resource "/" + n: u16 count, then count entries of s16 id, u8
 * type, s32 length and length bytes. Each entry goes to loadResource with its own stream of exactly
 * length bytes, and the result is kept by id.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;
	// Raw key codes of MicroEmulator's default phone. The right softkey is both back and menu.
	public static int softkeyBack = -7;
	public static int KEY_MENU = -7;
	public static int KEY_LEFT = -3;
	public static int KEY_RIGHT = -4;
	public static int KEY_UP = -1;
	public static int KEY_DOWN = -2;
	private static final int KEY_SOFT_LEFT = -6;

	public long frameTime;
	public int frameCount;
	private int frameDelay = 60;
	private boolean running;
	private boolean started;
	private boolean exiting;

	private Image buffer;
	private String leftLabel, rightLabel;
	private Vector events = new Vector();

	private Hashtable resources = new Hashtable();
	// group (Integer) -> Vector of the entry ids (Integer) it loaded
	private Hashtable groups = new Hashtable();
	// The current loading run: groups queued and not yet read, entries read and not yet loaded.
	private Vector loadQueue = new Vector();
	private Vector pending = new Vector();
	private boolean loading;
	private boolean loadFinished;
	private int loadSteps;
	private int loadCount;

	protected BaseCanvas()
		{
		setFullScreenMode(true);
		SCREEN_WIDTH = getWidth();
		SCREEN_HEIGHT = getHeight();
		buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
		}

	public abstract void initGame();

	public abstract void updateFrame();

	public abstract void drawScreen(Graphics g);

	public abstract void handleEvent(int type, int data, Object extra);

	public abstract void autoSave();

	public abstract void onShow();

	public abstract void resumeSound();

	public abstract void pauseAll();

	public void setFrameDelay(int ms)
		{
		frameDelay = ms;
		}

	/**
	 * The game thread, started by RollIt.
	 */
	public void run()
		{
		running = true;
		synchronized (this)
			{
			frameTime = System.currentTimeMillis();
			initGame();
			started = true;
			}
		while (running)
			{
			long start = System.currentTimeMillis();
			synchronized (this)
				{
				try
					{
					frameTime = start;
					frameCount++;
					postEvent(3, 0, null);
					deliverEvents();
					loadStep();
					updateFrame();
					drawScreen(buffer.getGraphics());
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				}
			repaint();
			serviceRepaints();
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try
				{
				if (wait > 0)
					Thread.sleep(wait);
				else
					Thread.yield();
				}
			catch (InterruptedException e)
				{
				}
			}
		if (exiting)
			{
			GameMedia sound = GameScreen.sound;
			if (sound != null)
				sound.release();
			RollIt.midlet.notifyDestroyed();
			}
		}

	/**
	 * The loop stops at the end of the current frame; then sound is released and the MIDlet ends.
	 */
	public void exitGame()
		{
		exiting = true;
		running = false;
		}

	protected void paint(Graphics g)
		{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		// The labels sit beside the game's own softkey icons: select 8 at the left, back 9 (or 139,
		// the same size) at the right.
		GameMedia icon = getSprite(8);
		if (leftLabel != null)
			g.drawString(leftLabel, 2 + (icon == null ? 0 : icon.frameWidth), SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
		icon = getSprite(9);
		if (rightLabel != null)
			g.drawString(rightLabel, SCREEN_WIDTH - 2 - (icon == null ? 0 : icon.frameWidth), SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}

	public void setLeftLabel(String s)
		{
		leftLabel = s;
		}

	public void setRightLabel(String s)
		{
		rightLabel = s;
		}

	protected void hideNotify()
		{
		synchronized (this)
			{
			// Set again as the current screen, the canvas gets this call after its showNotify.
			if (!started || isShown())
				return;
			autoSave();
			GameMedia sound = GameScreen.sound;
			if (sound != null)
				sound.pause();
			}
		}

	protected void showNotify()
		{
		synchronized (this)
			{
			if (!started)
				return;
			onShow();
			resumeSound();
			}
		}

	protected void keyPressed(int keyCode)
		{
		postEvent(0, keyCode, null);
		}

	protected void keyReleased(int keyCode)
		{
		postEvent(1, keyCode, null);
		}

	protected void keyRepeated(int keyCode)
		{
		postEvent(2, keyCode, null);
		}

	/**
	 * The left softkey selects, like fire. Codes the device does not know give 0.
	 */
	public int getGameAction(int keyCode)
		{
		if (keyCode == KEY_SOFT_LEFT)
			return FIRE;
		try
			{
			return super.getGameAction(keyCode);
			}
		catch (Exception e)
			{
			return 0;
			}
		}

	public void postEvent(int type, int data, Object extra)
		{
		synchronized (events)
			{
			events.addElement(new Object[] { new Integer(type), new Integer(data), extra });
			}
		}

	private void deliverEvents()
		{
		while (true)
			{
			Object[] e;
			synchronized (events)
				{
				if (events.isEmpty())
					return;
				e = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
				}
			handleEvent(((Integer) e[0]).intValue(), ((Integer) e[1]).intValue(), e[2]);
			}
		}

	public Object loadResource(InputStream is, int id, int length, int type)
		{
		try
			{
			switch (type)
				{
				case 0:
					return GameMedia.readPalette(is);

				case 2:
					return new GameMedia(is, length);

				case 3:
					return new GameMedia(is);

				case 4:
					return new GameMedia(is, true);

				case 7:
					return new Integer(-1);
				}
			}
		catch (Exception e)
			{
			}
		return null;
		}

	public byte[] getResource(int id)
		{
		Object o = resources.get(new Integer(id));
		if (o instanceof byte[])
			return (byte[]) o;
		return null;
		}

	public GameMedia getSprite(int id)
		{
		return findMedia(id);
		}

	public GameMedia getFont(int id)
		{
		return findMedia(id);
		}

	public GameMedia getStringTable(int id)
		{
		return findMedia(id);
		}

	private GameMedia findMedia(int id)
		{
		Object o = resources.get(new Integer(id));
		if (o instanceof GameMedia)
			return (GameMedia) o;
		return null;
		}

	public Object getSoundHandle(int id)
		{
		Object o = resources.get(new Integer(id));
		if (o instanceof Integer)
			return o;
		return new Integer(-1);
		}

	/**
	 * now = true loads the group at once; false queues it in the current loading run, starting one
	 * if none is open. A group is read again even if it is loaded already.
	 */
	public void loadGroup(int group, boolean now)
		{
		if (now)
			{
			Vector entries = readGroup(group);
			for (int i = 0; i < entries.size(); i++)
				loadEntry((Object[]) entries.elementAt(i));
			}
		else
			{
			openRun();
			loadQueue.addElement(new Integer(group));
			}
		}

	/**
	 * Drops the entries the group loaded, except those another loaded group also holds.
	 */
	public void unloadGroup(int group)
		{
		Vector ids = (Vector) groups.remove(new Integer(group));
		if (ids == null)
			return;
		for (int i = 0; i < ids.size(); i++)
			{
			Object id = ids.elementAt(i);
			boolean kept = false;
			for (Enumeration e = groups.elements(); e.hasMoreElements() && !kept;)
				kept = ((Vector) e.nextElement()).contains(id);
			if (!kept)
				resources.remove(id);
			}
		}

	/**
	 * Starts a loading run whose progress counts steps entries (or, if requests already opened one,
	 * gives it that count). The percent is entries loaded over steps, or over the entries actually
	 * queued when there are more of them.
	 */
	public void startLoading(int steps)
		{
		openRun();
		loadSteps = steps;
		}

	/**
	 * The loading view starts again from an empty bar: event 4 with 0 percent.
	 */
	public void resetView()
		{
		postEvent(4, 0, null);
		}

	/**
	 * Loads everything queued so far, now, and reports the progress. Event 6 still comes from the
	 * next frame's loading step.
	 */
	public void loadPending()
		{
		openQueued();
		if (pending.isEmpty())
			return;
		while (!pending.isEmpty())
			loadNext();
		postEvent(5, loadPercent(), null);
		}

	/**
	 * Closes the run after its event 6.
	 */
	public void finishLoading()
		{
		loading = false;
		loadFinished = false;
		}

	/**
	 * Drops the queue and closes the run without event 6; a 6 already posted is taken back.
	 */
	public void cancelLoading()
		{
		loadQueue.removeAllElements();
		pending.removeAllElements();
		loading = false;
		loadFinished = false;
		synchronized (events)
			{
			for (int i = events.size() - 1; i >= 0; i--)
				if (((Integer) ((Object[]) events.elementAt(i))[0]).intValue() == 6)
					events.removeElementAt(i);
			}
		}

	private void openRun()
		{
		if (!loading)
			{
			loading = true;
			loadFinished = false;
			loadSteps = 0;
			loadCount = 0;
			}
		}

	/**
	 * One frame's loading: entries are loaded for up to one frame period (at least one), then the
	 * percent is posted, and event 6 once nothing is left.
	 */
	private void loadStep()
		{
		if (!loading)
			{
			if (loadQueue.isEmpty())
				return;
			openRun();
			}
		if (loadFinished)
			return;
		openQueued();
		if (!pending.isEmpty())
			{
			long start = System.currentTimeMillis();
			do
				loadNext();
			while (!pending.isEmpty() && System.currentTimeMillis() - start < frameDelay);
			postEvent(5, loadPercent(), null);
			}
		if (pending.isEmpty() && loadQueue.isEmpty())
			{
			loadFinished = true;
			postEvent(6, 0, null);
			}
		}

	private int loadPercent()
		{
		int total = loadSteps;
		if (loadCount + pending.size() > total)
			total = loadCount + pending.size();
		if (total <= 0)
			return 100;
		return loadCount * 100 / total;
		}

	private void openQueued()
		{
		while (!loadQueue.isEmpty())
			{
			int group = ((Integer) loadQueue.elementAt(0)).intValue();
			loadQueue.removeElementAt(0);
			Vector entries = readGroup(group);
			for (int i = 0; i < entries.size(); i++)
				pending.addElement(entries.elementAt(i));
			}
		}

	private void loadNext()
		{
		Object[] entry = (Object[]) pending.elementAt(0);
		pending.removeElementAt(0);
		loadEntry(entry);
		loadCount++;
		}

	/**
	 * Reads the group's entries as { group, id, type, bytes }. A missing resource gives none; a
	 * broken one gives the entries before the break.
	 */
	private Vector readGroup(int group)
		{
		Vector entries = new Vector();
		Integer key = new Integer(group);
		groups.put(key, new Vector());
		try
			{
			InputStream in = getClass().getResourceAsStream("/" + group);
			if (in == null)
				return entries;
			DataInputStream dis = new DataInputStream(in);
			int count = dis.readUnsignedShort();
			for (int i = 0; i < count; i++)
				{
				int id = dis.readShort();
				int type = dis.readUnsignedByte();
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				entries.addElement(new Object[] { key, new Integer(id), new Integer(type), data });
				}
			dis.close();
			}
		catch (Exception e)
			{
			}
		return entries;
		}

	private void loadEntry(Object[] entry)
		{
		Integer id = (Integer) entry[1];
		byte[] data = (byte[]) entry[3];
		Object o = loadResource(new ByteArrayInputStream(data), id.intValue(), data.length, ((Integer) entry[2]).intValue());
		// A null result (board data) counts as loaded but keeps nothing.
		if (o != null)
			resources.put(id, o);
		Vector ids = (Vector) groups.get(entry[0]);
		if (ids == null)
			{
			ids = new Vector();
			groups.put(entry[0], ids);
			}
		if (!ids.contains(id))
			ids.addElement(id);
		}

	/**
	 * The record store name holds one record. A missing store or record gives null.
	 */
	public static byte[] loadRecord(String name)
		{
		RecordStore rs = null;
		try
			{
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = null;
			if (re.hasNextElement())
				data = re.nextRecord();
			re.destroy();
			return data;
			}
		catch (Exception e)
			{
			return null;
			}
		finally
			{
			if (rs != null)
				{
				try
					{
					rs.closeRecordStore();
					}
				catch (Exception e)
					{
					}
				}
			}
		}

	/**
	 * Replaces the single record of the store name, creating the store if needed.
	 */
	public static void saveRecord(String name, byte[] data)
		{
		RecordStore rs = null;
		try
			{
			rs = RecordStore.openRecordStore(name, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			re.destroy();
			}
		catch (Exception e)
			{
			}
		finally
			{
			if (rs != null)
				{
				try
					{
					rs.closeRecordStore();
					}
				catch (Exception e)
					{
					}
				}
			}
		}
}
