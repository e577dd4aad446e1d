/*
 * Acts as the game's central canvas and runs a small state machine over mode. Mode 0 shows the
 * menu screens of gameData, mode 1 runs the board in level, and modes 2 to 6 show a loading bar
 * while resource groups load. handleEvent turns numbered events into mode changes and board calls,
 * then passes each event on to whichever screen is active. initGame builds the static gameData and
 * sound and fills their tables from the resource "/666" in a fixed order, so the static helpers
 * need it to run first. saveToStore and the read block in initGame share one record layout for
 * scores, flags and the in-progress level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
{
	/**
	 * Priority number of the sound started last. While a sound plays, a new sound whose number is
	 * greater than this is dropped, so a lower number wins.
	 */
	private static int lastSoundPriority;
	/**
	 * 0 is the menus, 1 is board play, 2 is the first load, 3, 5 and 6 load a level, and 4 loads
	 * before going back to the menus. Modes 2 to 6 all draw the progress bar.
	 */
	public int mode;
	/**
	 * Picks which frame list loadResource builds for resource type 3, id 1. It is cleared for
	 * level loads and set again for mode 4.
	 */
	private boolean menuActive;
	public boolean replayRequested;
	private Image banner;
	/**
	 * Passed to gameData.goToScreen on every switch to mode 0. Entering mode 4 sets it from the
	 * Integer argument, or to 0 when there is none.
	 */
	public int exitCode;
	/**
	 * Stays null until initGame runs, and the static helpers such as getBaseSlot and playSound
	 * read it without a check.
	 */
	public static RollScreen gameData = null;
	public BoardScreen level = null;
	public int storyLevel;
	/**
	 * Serialized board written by saveLevel. Null or empty means no level is in progress, which
	 * hasSave and loadLevel both test.
	 */
	private byte[] saveData;
	/**
	 * Within this class it is only written to and read back from the saved record.
	 */
	private byte[] extraSaveData;
	/**
	 * Here -1 means no start point is recorded. Event 104 sets up the board from these two values.
	 */
	public int startLevel, startMode;
	public int unlockedLevel;
	public int lastMode, lastLevel;
	public boolean tutorialPlayed, timedIntroSeen, endlessIntroSeen, puzzleIntroSeen, storyIntroSeen;
	public boolean secondRingIntroSeen;
	/**
	 * Each of the three arrays holds six slots, and the record stores all six of each in order.
	 */
	public int[] scores;
	public int[] bestMoves;
	public long[] timers;
	private long lastVibrateTime;
	public static GameMedia sound;
	/**
	 * Fill of the loading bar from 0 to 100. Events 4 and 5 set it, and event 6 forces it to 100.
	 */
	private int progressPercent;

	public GameScreen()
		{
		banner = null;
		menuActive = true;
		replayRequested = false;
		exitCode = -1;
		startLevel = -1;
		startMode = -1;
		storyLevel = 0;
		// This starts at 0, while resetState(true) and a missing record both set it to -1.
		unlockedLevel = 0;
		lastMode = 0;
		lastLevel = 0;
		tutorialPlayed = false;
		timedIntroSeen = false;
		endlessIntroSeen = false;
		puzzleIntroSeen = false;
		storyIntroSeen = false;
		secondRingIntroSeen = false;
		scores = new int [6];
		bestMoves = new int [6];
		timers = new long [6];
		setFrameDelay(60);
		}

	/**
	 * With all false, only the in-progress level and its start point are dropped. Scores, best
	 * moves, timers and the flags survive.
	 */
	public final void resetState(boolean all)
		{
		saveData = null;
		extraSaveData = null;
		startLevel = -1;
		startMode = -1;
		storyLevel = 0;
		if (all)
			{
			unlockedLevel = -1;
			lastMode = 0;
			lastLevel = 0;
			for (int i = 0; i < scores.length; i++)
				scores[i] = 0;
			for (int i = 0; i < bestMoves.length; i++)
				bestMoves[i] = 0;
			for (int i = 0; i < timers.length; i++)
				timers[i] = 0;
			tutorialPlayed = false;
			timedIntroSeen = false;
			endlessIntroSeen = false;
			puzzleIntroSeen = false;
			secondRingIntroSeen = false;
			storyIntroSeen = false;
			}
		}

	/**
	 * Adds the six score slots. Only the first six are read, so a longer scores array would not be
	 * fully counted.
	 */
	public final int getTotalScore()
		{
		int total = 0;
		for (int i = 0; i < 6; i++)
			total += scores[i];
		return total;
		}

	public static int getLanguagePromptBase()
		{
		return 8;
		}

	public static int getLanguageNameBase()
		{
		return 3;
		}

	/**
	 * String table for the current language: 3 plus languageIndex, so languageIndex 2 selects
	 * table 5. It needs gameData to exist.
	 */
	public static int getBaseSlot()
		{
		return 3 + gameData.languageIndex;
		}

	/**
	 * Adds 1 through n in a loop, so n = 4 gives 1+2+3+4 = 10. Any n of zero or less gives 0.
	 */
	public static int triangular(int n)
		{
		int sum = 0;
		for (int i = 1; i <= n; i++)
			sum += i;
		return sum;
		}

	/**
	 * Keeps the higher of the stored and the new value, and rewrites the whole record on every
	 * call, even when nothing changed.
	 */
	public final void recordScore(int index, int value)
		{
		scores[index] = Math.max(scores[index], value);
		saveToStore(RollScreen.getSaveKey());
		}

	/**
	 * Turns milliseconds into a zero-padded MM:SS string. For example, 125000 gives min 2 and sec
	 * 5, which prints "02:05". Minutes are not capped, so 6000000 prints "100:00".
	 */
	public static String formatTime(int time)
		{
		int min = time / 60000;
		String res = "";
		int sec = (time / 1000) % 60;
		if (min < 10)
			res += "0";
		res += min;
		res += ":";
		if (sec < 10)
			res += "0";
		res += sec;
		return res;
		}

	/**
	 * This persists the empty level blob at once while keeping scores, best moves and timers.
	 */
	public final void clearSave()
		{
		saveData = null;
		System.gc();
		saveToStore(RollScreen.getSaveKey());
		}

	/**
	 * Releases the sound before pausing the midlet, so nothing keeps playing while paused.
	 */
	public final void pauseAll()
		{
		if (sound != null)
			sound.release();
		RollIt.midlet.pause();
		}

	public final boolean hasSave()
		{
		if (saveData == null || saveData.length <= 0)
			return false;
		return true;
		}

	/**
	 * Renders the text once into an image, so the loading screen can draw it with a single
	 * drawImage. Any old banner is dropped first so only one is held. The width is measured from
	 * the text and the height is taken from the font's activeSound value. The fill uses the same
	 * grey as the loading background, so the image blends into it.
	 */
	public final void makeBanner(String s)
		{
		if (banner != null)
			{
			banner = null;
			System.gc();
			}
		int height = getFont(1).activeSound;
		int width = getFont(1).measureWidth(s);
		banner = Image.createImage(width, height);
		Graphics g = banner.getGraphics();
		g.setColor(0x86909A);
		g.fillRect(0, 0, width, height);
		getFont(1).drawString(g, s, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

	public final void resumeSound()
		{
		if (sound != null)
			sound.resume();
		}

	/**
	 * Runs once a frame: advances the sound, the splash and the board.
	 */
	public final void updateFrame()
		{
		if (sound != null)
			sound.update();

		// In any other mode only the sound advances.
		switch (mode)
			{
			case 0:
				gameData.updateSplash();
				break;

			case 1:
				level.tick();
				level.update();
				break;
			}
		}

	/**
	 * Forces a full repaint when the canvas comes back into view. In mode 0, a dialog screen also
	 * needs the board behind it redrawn, and the focus fields are reset to -1 so no stale
	 * highlight remains. In mode 1, posting event 110 moves to menu screen 7 through handleEvent.
	 */
	public final void onShow()
		{
		if (mode == 0)
			{
			if (RollScreen.isDialogScreen(gameData.currentScreen))
				level.redrawNeeded = true;
			gameData.previousFocus = -1;
			gameData.fadingFocus = -1;
			gameData.markAllDirty();
			}
		else if (mode == 1)
			{
			level.redrawNeeded = true;
			postEvent(110, 0, null);
			}
		if (sound != null && mode != 10)
			sound.resume();
		}

	/**
	 * soundIds and soundPriorities are parallel tables: soundIds[i] is played with priority
	 * soundPriorities[i]. The -1 entries never match, because playSound returns early for id -1.
	 */
	static
		{
		soundIds = new int [] { 25, 143, 144, 145, -1, -1, -1, 146, 147, 148, -1 };
		soundPriorities = new int [] { 0, 0, 0, 0, 5, 4, 3, 2, 1, 0, 1 };
		}

	/**
	 * mode is assigned before the switch, so code reached from these calls already sees the new
	 * mode.
	 */
	public final void setMode(int newMode, int subMode, Object arg)
		{
		mode = newMode;
		switch (mode)
			{
			case 0:
				gameData.goToScreen(subMode, exitCode);
				break;

			case 1:
				setLeftLabel("");
				setRightLabel(getStringTable(getBaseSlot()).getString(38));
				break;

			// Level loads fetch groups 14 and the current language group, plus group 0 when
			// subMode is 0. They also stop any sound, which needs initGame to have created sound.
			case 3:
			case 5:
			case 6:
				setLeftLabel("");
				setRightLabel(getStringTable(getBaseSlot()).getString(36));
				menuActive = false;
				if (subMode == 0)
					loadGroup(0, false);
				loadGroup(14, false);
				loadGroup(9 + gameData.languageIndex, false);
				sound.stop();
				break;

			case 4:
				setLeftLabel("");
				setRightLabel("");
				if (arg != null)
					exitCode = (Integer) arg;
				else
					exitCode = 0;
				menuActive = true;
				break;
			}
		}

	/**
	 * The order matters. sound must exist before any resource group loads, the banner and mode 2
	 * must be ready before the loading screen draws, and gameData and level must exist before the
	 * table block fills their fields. After the tables, the saved record is read, or the state is
	 * fully reset when there is none. Any exception in either block is swallowed, so fields not
	 * yet read keep their earlier values.
	 */
	public final void initGame()
		{
		sound = new GameMedia();
		loadGroup(1, true);
		loadGroup(7, true);

		menuActive = true;

		loadGroup(0, true);

		setRightLabel(getStringTable(2).getString(0));
		setLeftLabel("");
		makeBanner(getStringTable(2).getString(1).toUpperCase());
		setMode(2, 0, null);

		startLoading(19);
		gameData = new RollScreen(this);
		loadPending();
		level = new BoardScreen(this);
		loadPending();
		try
			{
			// Each reader takes a length-prefixed array, so the reads must follow the resource's
			// layout exactly. Reading one out of order shifts every later table.
			InputStream is = getClass().getResourceAsStream("/666");
			DataInputStream dis = new DataInputStream(is);

			gameData.spotX = readByteArray1(dis);
			gameData.spotY = readByteArray1(dis);
			gameData.sequencesA = readArray4(dis);
			gameData.sequencesB = readArray4(dis);
			gameData.sequencesC = readArray4(dis);
			gameData.sequencesD = readArray4(dis);
			level.pieceCounts = readByteArray1(dis);
			level.groupsPerLevel = readByteArray1(dis);
			level.thresholdsByLevel = readShortArray2(dis);
			level.stageColorTotals = readByteArray2(dis);
			level.colorTotals = readByteArray2(dis);
			level.specialIntervals = readArray3(dis);
			level.timeDrainByStage = readByteArray2(dis);
			level.thresholdsB = readShortArray1(dis);
			level.levelLayouts = readByteArray1(dis);
			level.scoreTargets = readShortArray2(dis);
			level.timeDrain = readByteArray1(dis);
			level.timeoutPenalty = readShortArray1(dis);
			level.clearLimits = readByteArray1(dis);
			level.stagePieceTotals = readByteArray2(dis);
			level.pieceTotals = readByteArray2(dis);
			level.specialMasks = readByteArray2(dis);
			level.requiredHints = readByteArray2(dis);
			level.stageSpecialIntervals = readArray3(dis);

			Unit.spriteIds = readShortArray1(dis);
			Unit.ringFlips = readByteArray1(dis);
			Unit.tileFlips = readByteArray1(dis);
			Unit.spriteY = readByteArray1(dis);
			Unit.spriteX = readByteArray1(dis);
			Unit.tileIds = readShortArray1(dis);
			Unit.offsetXs = readByteArray1(dis);
			Unit.offsetYs = readByteArray1(dis);
			Unit.baseFlipXor = readByteArray1(dis);
			Unit.baseSprites = readByteArray1(dis);
			Unit.baseFlip1 = readByteArray1(dis);
			Unit.baseFlip2 = readByteArray1(dis);
			Unit.baseAnchor1 = readByteArray1(dis);
			Unit.baseAnchor2 = readByteArray1(dis);
			Unit.xOffsets = readByteArray2(dis);
			Unit.yOffsets = readByteArray2(dis);
			Unit.spriteAIds = readByteArray2(dis);
			Unit.spriteBIds = readByteArray2(dis);
			Unit.spriteAX1 = readByteArray2(dis);
			Unit.spriteAX2 = readByteArray2(dis);
			Unit.spriteAY1 = readByteArray2(dis);
			Unit.spriteAY2 = readByteArray2(dis);
			Unit.spriteAAnchor1 = readByteArray2(dis);
			Unit.spriteAAnchor2 = readByteArray2(dis);
			Unit.spriteBAnchor2 = readByteArray2(dis);
			Unit.spriteFlip1 = readByteArray2(dis);
			Unit.spriteFlip2 = readByteArray2(dis);
			Unit.spriteBX1 = readByteArray2(dis);
			Unit.spriteBX2 = readByteArray2(dis);
			Unit.spriteBY1 = readByteArray2(dis);
			Unit.spriteBY2 = readByteArray2(dis);
			Unit.spriteBAnchor1 = readByteArray2(dis);
			Unit.levelStages = readByteArray2(dis);
			dis.close();
			}
		catch (Exception e)
			{
			}

		String saveKey = RollScreen.getSaveKey();

		try
			{
			byte[] value = loadRecord(saveKey);
			if (value != null)
				{
				ByteArrayInputStream bais = new ByteArrayInputStream(value);
				DataInputStream dis = new DataInputStream(bais);
				// A length of 0 is read back as null, matching how saveToStore writes a null blob.
				int len = dis.readInt();
				if (len != 0)
					{
					saveData = new byte[len];
					dis.read(saveData);
					}
				else
					saveData = null;
				len = dis.readInt();
				if (len != 0)
					{
					extraSaveData = new byte[len];
					dis.read(extraSaveData);
					}
				else
					extraSaveData = null;

				this.storyLevel = dis.readInt();
				startLevel = dis.readInt();
				startMode = dis.readInt();
				unlockedLevel = dis.readInt();
				for (int i = 0; i < scores.length; i++)
					scores[i] = dis.readInt();
				for (int i = 0; i < bestMoves.length; i++)
					bestMoves[i] = dis.readInt();
				for (int i = 0; i < timers.length; i++)
					timers[i] = dis.readLong();
				lastMode = dis.readInt();
				lastLevel = dis.readInt();
				tutorialPlayed = dis.readBoolean();
				timedIntroSeen = dis.readBoolean();
				endlessIntroSeen = dis.readBoolean();
				puzzleIntroSeen = dis.readBoolean();
				secondRingIntroSeen = dis.readBoolean();
				storyIntroSeen = dis.readBoolean();
				dis.close();
				}
			else
				{
				// With no stored record everything is reset, which leaves unlockedLevel at -1.
				resetState(true);
				}
			}
		catch (Exception e)
			{
			}

		loadPending();
		loadGroup(14, false);
		loadGroup(9 + gameData.languageIndex, false);
		loadGroup(8, false);
		}

	/**
	 * Reads a count as a signed byte, then that many signed bytes. The count is at most 127, and a
	 * negative count throws. The array is filled from the last index down, so the stream
	 * 3,10,20,30 gives {30,20,10}.
	 */
	private static int[] readByteArray1(DataInputStream dis) throws IOException
		{
		int[] result = new int[dis.readByte()];
		int i = result.length;
		while (i-- > 0)
			result[i] = dis.readByte();
		return result;
		}

	/**
	 * Same layout as readByteArray1, but each value is a signed short. The count is still a single
	 * byte.
	 */
	private static int[] readShortArray1(DataInputStream dis) throws IOException
		{
		int[] result = new int[dis.readByte()];
		int i = result.length;
		while (i-- > 0)
			result[i] = dis.readShort();
		return result;
		}

	/**
	 * Reads a row count, then each row as its own count plus bytes. Rows and values are both
	 * filled from the last index down, so rows may differ in length.
	 */
	private static int[][] readByteArray2(DataInputStream dis) throws IOException
		{
		int[][] result = new int[dis.readByte()][];
		int i = result.length;
		while (i-- > 0)
			{
			result[i] = new int[dis.readByte()];
			int j = result[i].length;
			while (j-- > 0)
				{
				result[i][j] = dis.readByte();
				}
			}
		return result;
		}

	/**
	 * The row layout matches readByteArray2, with shorts as the values.
	 */
	private static int[][] readShortArray2(DataInputStream dis) throws IOException
		{
		int[][] result = new int[dis.readByte()][];
		int i = result.length;
		while (i-- > 0)
			{
			result[i] = new int[dis.readByte()];
			int j = result[i].length;
			while (j-- > 0)
				{
				result[i][j] = dis.readShort();
				}
			}
		return result;
		}

	/**
	 * Three nested levels, each led by a byte count and each filled from its last index down.
	 */
	private static int[][][] readArray3(DataInputStream dis) throws IOException
		{
		int[][][] result = new int[dis.readByte()][][];
		int i = result.length;
		while (i-- > 0)
			{
			result[i] = new int[dis.readByte()][];
			int j = result[i].length;
			while (j-- > 0)
				{
				result[i][j] = new int[dis.readByte()];
				int k = result[i][j].length;
				while (k-- > 0)
					result[i][j][k] = dis.readByte();
				}
			}
		return result;
		}

	/**
	 * Four nested levels, read the same way as readArray3, with one more level of counts.
	 */
	private static int[][][][] readArray4(DataInputStream dis) throws IOException
		{
		int[][][][] result = new int[dis.readByte()][][][];
		int i = result.length;
		while (i-- > 0)
			{
			result[i] = new int[dis.readByte()][][];
			int j = result[i].length;
			while (j-- > 0)
				{
				result[i][j] = new int[dis.readByte()][];
				int k = result[i][j].length;
				while (k-- > 0)
					{
					result[i][j][k] = new int[dis.readByte()];
					int l = result[i][j][k].length;
					while (l-- >  0)
						result[i][j][k][l] = dis.readByte();
					}
				}
			}
		return result;
		}

	/**
	 * Saves only while a board is active, either in play or behind a dialog, since otherwise level
	 * holds nothing worth keeping.
	 */
	public final void autoSave()
		{
		if (mode == 1 ||
				(mode == 0 && RollScreen.isDialogScreen(gameData.currentScreen)))
			{
			saveLevel();
			}
		}

	/**
	 * The record layout written here must match the read order in initGame field for field: two
	 * length-prefixed blobs (length 0 means null), storyLevel, startLevel, startMode,
	 * unlockedLevel, six scores, six best moves, six timers as longs, lastMode, lastLevel, then the
	 * six flags.
	 */
	public final void saveToStore(String name)
		{
		try
			{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (saveData != null)
				{
				dos.writeInt(saveData.length);
				dos.write(saveData);
				}
			else
				dos.writeInt(0);
			if (extraSaveData != null)
				{
				dos.writeInt(extraSaveData.length);
				dos.write(extraSaveData);
				}
			else
				dos.writeInt(0);

			dos.writeInt(this.storyLevel);
			dos.writeInt(startLevel);
			dos.writeInt(startMode);
			dos.writeInt(unlockedLevel);
			for (int i = 0; i < scores.length; i++)
				dos.writeInt(scores[i]);
			for (int i = 0; i < bestMoves.length; i++)
				dos.writeInt(bestMoves[i]);
			for (int i = 0; i < timers.length; i++)
				dos.writeLong(timers[i]);
			dos.writeInt(lastMode);
			dos.writeInt(lastLevel);
			dos.writeBoolean(tutorialPlayed);
			dos.writeBoolean(timedIntroSeen);
			dos.writeBoolean(endlessIntroSeen);
			dos.writeBoolean(puzzleIntroSeen);
			dos.writeBoolean(secondRingIntroSeen);
			dos.writeBoolean(storyIntroSeen);
			dos.close();
			// Any exception is swallowed, so a failed write leaves the previously stored record in
			// place.
			saveRecord(name, baos.toByteArray());
			}
		catch (Exception e)
			{
			}
		}

	/**
	 * Serializes the board into saveData, then writes the full record. If level.save throws,
	 * saveData keeps its old value but the record is still rewritten.
	 */
	public final void saveLevel()
		{
		try
			{
			// 1500 is only the starting capacity, and the stream grows as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1500);
			DataOutputStream dos = new DataOutputStream(baos);
			level.save(dos);

			saveData = baos.toByteArray();

			baos.close();
			}
		catch (Exception e)
			{
			}
		saveToStore(RollScreen.getSaveKey());
		}

	/**
	 * Does nothing when there is no save. A corrupt blob is ignored, leaving the board as
	 * level.load left it.
	 */
	public final void loadLevel()
		{
		if (saveData == null || saveData.length <= 0)
			return;
		try
			{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
			level.load(dis);
			dis.close();
			}
		catch (Exception e)
			{
			}
		}

	/**
	 * Allows at most one 500 ms vibration per 500 ms. For example, calls at times 0 and 300
	 * vibrate only once, and a call at 600 vibrates again.
	 */
	public final void vibrate()
		{
		if (gameData.vibrationOn)
			{
			try
				{
				long curTime = System.currentTimeMillis();
				if (curTime - lastVibrateTime >= 500)
					{
					lastVibrateTime = curTime;
					Display.getDisplay(RollIt.midlet).vibrate(500);
					}
				}
			catch (Exception e)
				{
				}
			}
		}

	public static int[] soundIds;
	public static int[] soundPriorities;
	/**
	 * Maps the id to a loaded handle, looks up its priority, and applies the priority rule against
	 * lastSoundPriority. Ids not in soundIds get priority -1, so they always interrupt. For
	 * example, with priority 2 playing, a priority 5 sound is dropped while a priority 1 sound
	 * plays. Only id 25 passes true as play's second argument.
	 */
	public static void playSound(int soundId)
		{
		if (gameData.soundOn && soundId != -1)
			{
			int index = (Integer) RollIt.canvas.getSoundHandle(soundId);
			if (index >= 0)
				{
				int priority = -1;
				for (int i = 0; i < soundIds.length; i++)
					if (soundIds[i] == soundId)
						{
						priority = soundPriorities[i];
						break;
						}
				if (sound.isPlaying())
					{
					if (priority > lastSoundPriority)
						return;
					}
				lastSoundPriority = priority;
				sound.play(index, soundId == 25);
				}
			}
		}

	/**
	 * Skips the call when sound 25 is already the active sound, so the music is not restarted.
	 */
	public static void playTitleMusic()
		{
		if (sound.activeSound != 25)
			playSound(25);
		}

	private static Random rng = new Random();

	/**
	 * Returns a value from 0 to n-1, and n of 0 returns 0 instead of dividing by zero.
	 */
	public static int randomInt(int n)
		{
		if (n == 0)
			return 0;
		return Math.abs(rng.nextInt()) % n;
		}

	public static void stopSound()
		{
		if (sound != null)
			sound.stop();
		}

	public final void drawScreen(Graphics g)
		{
		// The clip is reset to the full screen so a clip left by an earlier draw cannot cut off
		// this frame.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (mode)
			{
			case 0:
				if (gameData != null)
					{
					// The board is painted first, and marking the menu dirty makes the dialog
					// redraw fully on top of it.
					if (RollScreen.isDialogScreen(gameData.currentScreen))
						{
						level.paint(g);
						gameData.markAllDirty();
						}
					gameData.paint(g);
					}
				break;

			case 1:
				if (level != null)
					level.paint(g);
				break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				g.setColor(0x86909A);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				GameMedia hBar = getSprite(10);
				GameMedia backIcon = getSprite(9);
				if (hBar == null || backIcon == null)
					break;
				// The bar sits 10 px above the back icon at the bottom of the screen.
				int y = SCREEN_HEIGHT - 10 - hBar.frameHeight - backIcon.frameHeight;
				// Bar width between 10 px margins. For example, with a screen 240 wide, pixLen is
				// 220, the inner span is 214, and 50 percent gives done = 107.
				int pixLen = SCREEN_WIDTH - 20;
				// draw the hBar
				// left end
				if (progressPercent > 0)
					hBar.drawRegion(g, 10, y, 0, 0, 3, 9);
				else
					hBar.drawRegion(g, 10, y, 0, 9, 3, 9);

				int done = (pixLen - 6) * progressPercent / 100;
				if (done < 0)
					done = 0;
				// The filled middle is tiled from x 13 for done pixels, and the empty middle
				// covers the remaining width, so the two always add up to pixLen - 6.
				hBar.drawTiledRegion(g, 13, y, done, 9, 3, 0, 3, 9);
				hBar.drawTiledRegion(g, 13 + done, y, pixLen - 6 - done, 9, 3, 9, 3, 9);
				if (progressPercent == 100)
					hBar.drawRegion(g, 10 + pixLen - 3, y, 6, 0, 3, 9);
				else
					hBar.drawRegion(g, 10 + pixLen - 3, y, 6, 9, 3, 9);
				g.drawImage(banner, 10, y - banner.getHeight(), Graphics.TOP | Graphics.LEFT);
				// The back icon is hidden in mode 4, where the back key has no handler in
				// handleEvent.
				if (mode != 4)
					backIcon.drawImage(g, SCREEN_WIDTH - backIcon.frameWidth - 1, SCREEN_HEIGHT - backIcon.frameHeight - 1);
				break;
			}
		}

	/**
	 * Builds objects by resource type and id. Type 1 ids feed board data straight into level and
	 * return null. Type 2 builds GameMedia in one of four variants, some given another loaded
	 * resource. Type 3 id 1 picks its frame list by menuActive, and type 7 goes to the sound
	 * loader. Any unmatched id, or any exception, falls back to the base class.
	 */
	public final Object loadResource(InputStream is, int id, int length, int type)
		{
		try
			{
			switch (type)
				{
				case 1:
					switch (id)
						{
						case 43:
						case 87:
						case -1:
						case 76:
						case 50:
						case 83:
						case 57:
						case 68:
						case 69:
							level.loadBoard(is);
							return null;

						case 92:
							level.loadSecondBoard(is);
							return null;
						}
					break;

				case 2:
					switch (id)
						{
						case -1:
							return new GameMedia(is, length, 0, getResource(-1), false);

						case 17:
							return new GameMedia(is, length, 2, null, false);

						case 36:
							return new GameMedia(is, length, 0, getResource(35), false);

						case 135:
							return new GameMedia(is, length, 0, getResource(131), false);

						case 134:
							return new GameMedia(is, length, 0, getResource(132), false);

						case 141:
							return new GameMedia(is, length, 1, null, false);

						case 99:
						case 100:
						case 102:
							return new GameMedia(is, length, 0, getResource(97), true);

						case 120:
							return new GameMedia(is, length, 0, getResource(117), false);

						case 121:
							return new GameMedia(is, length, 0, getResource(118), false);

						case 126:
							return new GameMedia(is, length, 0, getResource(119), false);

						case 37:
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 44:
						case 45:
						case 46:
						case 47:
						case 48:
						case 49:
						case 70:
						case 71:
						case 72:
						case 73:
						case 74:
						case 75:
						case 58:
						case 59:
						case 60:
						case 61:
						case 62:
						case 63:
						case 64:
						case 65:
						case 66:
						case 67:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
						case 77:
						case 78:
						case 79:
						case 80:
						case 81:
						case 82:
						case 84:
						case 85:
						case 88:
						case 89:
						case 90:
						case 91:
							return new GameMedia(is, length, 3, null, false);

						case 86:
							return new GameMedia(is, length, 1, null, false);

						case 98:
							return new GameMedia(is, length, 1, null, false);

						case 103:
						case 110:
							return new GameMedia(is, length, 2, null, false);

						case 104:
						case 111:
						case 105:
						case 112:
						case 106:
						case 113:
						case 107:
						case 114:
						case 108:
						case 115:
							return new GameMedia(is, length, 3, null, false);

						case 109:
						case 116:
							return new GameMedia(is, length, 1, null, false);

						case 93:
							return new GameMedia(is, length, 2, null, false);

						case 94:
							return new GameMedia(is, length, 1, null, false);

						case 95:
						case 96:
							return new GameMedia(is, length, 3, null, false);

						case 129:
							return new GameMedia(is, length, 3, null, false);

						case 30:
						case 32:
						case 33:
							return new GameMedia(is, length, 1, null, false);
						}
					break;

				case 3:
					if (id == 1)
						{
						if (menuActive)
							return new GameMedia(is, getResource(0), new int [] { 0, 2, 1 });
						return new GameMedia(is, getResource(0), new int [] { 3 });
						}
					break;

				case 7:
					return sound.loadSound(is, length);
				}
			}
		catch (Exception e)
			{
			}
		return super.loadResource(is, id, length, type);
		}

	public final void handleEvent(int type, int data, Object extra)
		{
		switch (type)
			{
			// Type 0 is a key press. Only the back key during a loading mode is handled here, and
			// in mode 4 it does nothing.
			case 0:
				// back key while loading
				if (data == softkeyBack)
					{
					if (mode == 2)
						exitGame();
					else if (mode == 3 || mode == 5)
						{
						// The pending load is cancelled before the board exits, so no later group
						// finishes into a board that has already left.
						cancelLoading();
						level.exit(false, new Integer(1));
						}
					else if (mode == 6)
						{
						cancelLoading();
						level.exit(false, new Integer(5));
						}
					}
				break;

			case 4:
				progressPercent = data;
				break;

			case 5:
				progressPercent = data;
				break;

			// Loading finished. Each loading mode moves on to its next step: mode 2 goes to the
			// menus, and modes 3, 5 and 6 post the event that starts or resumes play.
			case 6:
				progressPercent = 100;
				finishLoading();
				switch (mode)
					{
					case 2:
						setMode(0, 2, null);
						break;

					case 3:
					case 6:
						postEvent(103, 0, null);
						break;

					case 5:
						postEvent(105, 0, null);
						break;

					case 4:
						// replayRequested chooses between menu screen 4 and menu screen 0.
						if (replayRequested)
							setMode(0, 4, null);
						else
							setMode(0, 0, null);
						break;
					}
				break;

			case 102:
				{
				stopSound();
				int gameMode = (Integer) extra;
				lastMode = gameMode;
				// data carries the level in its hundreds. For example, 612 gives level 6, which is
				// then folded to 1. Level 7 is folded to 5.
				lastLevel = data / 100;
				if (lastLevel == 6)
					lastLevel = 1;
				if (lastLevel == 7)
					lastLevel = 5;
				// The old saved board is discarded before a new level is set up, so a stale save
				// cannot be resumed over it.
				clearSave();
				setMode(3, 0, null);

				level.setup(data, gameMode, true);
				break;
				}

			case 103:
				level.startStage();
				setMode(1, 0, null);
				break;

			// Reloads the level from the recorded startLevel and startMode.
			case 104:
				stopSound();
				setMode(5, 0, null);
				level.setup(startLevel, startMode, true);
				break;

			case 105:
				level.resume();
				setMode(1, 0, null);
				break;

			// Drops progress through resetState(false), keeping scores and flags, then persists
			// and sets up level 0 in mode 0.
			case 107:
				setMode(3, 0, null);
				lastMode = 0;
				resetState(false);
				clearSave();
				level.setup(0, 0, true);
				break;

			case 108:
				setMode(0, 14, null);
				break;

			case 109:
				setMode(3, 0, null);
				level.setup(0, 4, true);
				break;

			case 110:
				setMode(0, 7, null);
				break;

			case 111:
				level.invalidate();
				setMode(1, 0, null);
				break;

			case 112:
				level.restart();
				setMode(1, 0, null);
				break;

			case 113:
				level.exit(true, extra);
				break;

			case 115:
				setMode(0, 8, null);
				break;

			case 116:
				level.retry();
				setMode(1, 0, null);
				break;

			case 117:
				setMode(0, 9, null);
				break;

			case 118:
				level.nextLevel();
				break;

			case 119:
				gameData.sequenceType = data;
				setMode(0, 10, null);
				break;

			case 120:
				level.resumePlay();
				setMode(1, 0, null);
				break;

			case 121:
				setMode(0, 11, null);
				break;

			case 122:
				gameData.tutorialStep = data;
				setMode(0, 12, null);
				break;

			case 123:
				level.nextTutorialStep();
				setMode(1, 0, null);
				break;

			case 124:
				setMode(0, 13, null);
				break;

			case 125:
				setMode(0, 15, null);
				break;

			case 126:
				setMode(0, 17, null);
				break;

			case 127:
				setMode(1, 0, null);
				level.startShuffle();
				break;

			// The board is set locked before a new stage starts.
			case 128:
				level.unlocked = false;
				level.startStage();
				setMode(1, 0, null);
				break;

			case 129:
				setMode(0, 16, null);
				break;

			case 130:
				setMode(0, 18, null);
				break;

			case 131:
				setMode(0, 19, null);
				break;

			case 132:
				setMode(1, 0, null);
				level.continuePlay();
				break;
			}

		// In modes 0 and 1 every event, including the ones handled above, also reaches the active
		// screen's input handler.
		switch (mode)
			{
			case 0:
				gameData.handleInput(type, data, extra);
				break;

			case 1:
				level.handleKey(type, data);
				break;
			}
		}
	}
