/**
 * Name of the record store that holds the saved game (the same key as RollScreen.getSaveKey()).
 */
public class GameRecordStore
{
	public static String getSave()
		{
		return "roll_sav";
		}
}
