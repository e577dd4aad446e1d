import static org.junit.Assert.*;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

/** The pause menu during play, and the saved level continued from the main menu. */
public class PauseContinueTest
{
	/**
	 * In a story level with points, pause then resume returns to the same board. Save and quit shows
	 * the main menu, which now lists Continue; Continue brings back the same stage, score, cleared
	 * count, time bar and pieces on their cells. Restart then starts the level over.
	 */
	@Test
	public void pauseResumesQuitsAndRestartsAndContinueRestores()
		{
		toStoryWithPoints();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		BoardScreen board = Phone.game().level;
		Unit[] before = board.pieces;
		int score = board.score, moves = board.piecesCleared, stage = board.subLevel, time = timeLeft();
		Set pieces = pieces();
		Phone.choose(3);
		Phone.waitForMode(1);
		assertSame(before, board.pieces);
		assertEquals(score, board.score);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		assertEquals(pieces, pieces());
		Phone.choose(41);
		Phone.waitForScreen(0);
		assertTrue(Menus.screen(), Menus.screen().startsWith(Menus.text(3) + "\n"));
		Phone.choose(3);
		Phone.waitForMode(1);
		synchronized (Phone.game())
			{
			assertEquals(stage, board.subLevel);
			assertEquals(score, board.score);
			assertEquals(moves, board.piecesCleared);
			assertEquals(time, timeLeft(), 50);
			assertTrue(pieces + " in " + pieces(), pieces().containsAll(pieces));
			}
		before = board.pieces;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(20);
		Phone.choose(40);
		Phone.waitForMode(1);
		assertNotSame(before, board.pieces);
		assertEquals(0, board.score);
		assertEquals(0, board.piecesCleared);
		assertEquals(0, board.levelIndex);
		assertEquals("the start banner again", 31, board.state);
		}

	/** First Play (the tutorial, left at once), then a new story played until it scores. */
	static void toStoryWithPoints()
		{
		Menus.toModeList();
		Phone.choose(14);
		Phone.waitForScreen(25);
		for (int i = 0; i < 10 && Phone.game().mode != 1; i++)
			Phone.press(Phone.FIRE);
		Phone.waitFor("the dealt board", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().level.state == 1;
				}
			});
		Phone.turnUntil("points", new Phone.Check()
			{
			public boolean holds()
				{
				return Phone.game().level.score > 0 && Phone.game().level.state == 1;
				}
			});
		}

	/** Colour and cell of each piece on the board (the cell tells the piece). */
	static Set pieces()
		{
		Set all = new TreeSet();
		Unit[] pieces = Phone.game().level.pieces;
		for (int i = 0; i < pieces.length; i++)
			if (pieces[i].direction != 2)
				all.add(pieces[i].stepCount + "@" + pieces[i].contTarget.state);
		return all;
		}

	/** The time bar, 0 to 1000 (BoardScreen keeps it private). */
	static int timeLeft()
		{
		try
			{
			java.lang.reflect.Field f = BoardScreen.class.getDeclaredField("timeLeft");
			f.setAccessible(true);
			return f.getInt(Phone.game().level);
			}
		catch (Exception e)
			{
			throw new AssertionError(e);
			}
		}
}
