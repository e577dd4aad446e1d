import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plans turns that solve the puzzle on the board, as a player thinks ahead: a breadth-first search
 * over the board at rest after each quarter turn. Cells, heights and routes are read from the
 * game's board. At rest every piece has fallen along its cell's routes to the lowest free cell at
 * least 6 px lower, the lowest pieces first (BoardScreen.resolveAll, Unit.findContinuation). Where
 * two pieces reach for one cell the game may choose the other one, so a player looks again after
 * each turn.
 */
final class PuzzlePlan
{
	final Unit board;
	final int cells;
	/** Per board lane: the puzzle cells, lowest first. */
	final int[][] lowestFirst;
	/** Per board lane and cell: the cells its routes lead down to, lowest first. */
	final int[][][] down;

	PuzzlePlan(Unit board)
		{
		this.board = board;
		cells = board.units.length;
		lowestFirst = new int[board.phaseCount][];
		down = new int[board.phaseCount][cells][];
		for (int lane = 0; lane < board.phaseCount; lane++)
			{
			lowestFirst[lane] = new int[0];
			for (int i = 0; i < cells; i++)
				if (board.cellInPlay[i][0])
					{
					lowestFirst[lane] = insert(lowestFirst[lane], i, lane);
					Unit[] linked = board.getLinkedUnits(i);
					down[lane][i] = new int[0];
					for (int j = 0; j < linked.length; j++)
						if (height(linked[j].state, lane) > height(i, lane) + 5)
							down[lane][i] = insert(down[lane][i], linked[j].state, lane);
					}
			}
		}

	/** Adds a cell after the cells as low or lower. */
	int[] insert(int[] list, int cell, int lane)
		{
		int at = 0;
		while (at < list.length && height(list[at], lane) >= height(cell, lane))
			at++;
		int[] longer = new int[list.length + 1];
		System.arraycopy(list, 0, longer, 0, at);
		longer[at] = cell;
		System.arraycopy(list, at, longer, at + 1, list.length - at);
		return longer;
		}

	/** Screen height of a cell with the board turned to lane. */
	int height(int cell, int lane)
		{
		Unit c = board.units[cell];
		return board.cellYOffsets[0][c.kind][(c.laneIndex + lane) % board.phaseCount];
		}

	/**
	 * The key, LEFT or RIGHT, that starts the shortest solution from the board as it rests now; 0
	 * if there is none within limit turns.
	 */
	int nextKey(BoardScreen level, int limit)
		{
		char[] now = new char[cells + 1];
		for (int i = 0; i < cells; i++)
			now[i] = '.';
		for (int i = 0; i < level.pieces.length; i++)
			now[level.pieces[i].contTarget.state] = (char) ('a' + level.pieces[i].stepCount);
		now[cells] = (char) board.laneIndex;
		// each state reached: the first key on the way to it, and the turns it takes
		HashMap<String, int[]> reached = new HashMap<String, int[]>();
		ArrayList<String> queue = new ArrayList<String>();
		queue.add(new String(now));
		reached.put(queue.get(0), new int[] {0, 0});
		for (int next = 0; next < queue.size(); next++)
			{
			String state = queue.get(next);
			int[] way = reached.get(state);
			if (solved(state))
				return way[0];
			if (way[1] == limit)
				continue;
			int[] keys = {Phone.LEFT, Phone.RIGHT};
			for (int k = 0; k < 2; k++)
				{
				String after = settle(state, (state.charAt(cells) + (k == 0 ? -1 : 1) + board.phaseCount) % board.phaseCount);
				if (!reached.containsKey(after))
					{
					reached.put(after, new int[] {way[1] == 0 ? keys[k] : way[0], way[1] + 1});
					queue.add(after);
					}
				}
			}
		return 0;
		}

	/** The board at rest after a turn to lane: one char per cell ('.' free, 'a' + colour), then the lane. */
	String settle(String state, int lane)
		{
		char[] s = state.toCharArray();
		s[cells] = (char) lane;
		boolean moved = true;
		while (moved)
			{
			moved = false;
			for (int n = 0; n < lowestFirst[lane].length; n++)
				{
				int from = lowestFirst[lane][n];
				for (int j = 0; s[from] != '.' && j < down[lane][from].length; j++)
					if (s[down[lane][from][j]] == '.')
						{
						s[down[lane][from][j]] = s[from];
						s[from] = '.';
						moved = true;
						}
				}
			}
		return new String(s);
		}

	/** Solved as BoardScreen checks it: one colour per lane, no piece on a needsRedraw cell. */
	boolean solved(String state)
		{
		char[] lanes = new char[board.phaseCount];
		for (int i = 0; i < cells; i++)
			{
			char c = state.charAt(i);
			if (c == '.')
				continue;
			Unit cell = board.units[i];
			if (cell.needsRedraw || lanes[cell.laneIndex] != 0 && lanes[cell.laneIndex] != c)
				return false;
			lanes[cell.laneIndex] = c;
			}
		return true;
		}
}
