import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest
{
	@Test
	public void startsOnTheLanguageList()
		{
		Phone.start();
		Phone.waitForScreen(1);
		}
}
