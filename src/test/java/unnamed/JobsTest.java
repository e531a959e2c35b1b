package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest
{
	static GameScene s;

	@BeforeClass
	public static void startGame() throws Exception
	{
		s = start();
	}

	@Test
	public void j05NewGame() throws Exception
	{
		newGame();
		assertEquals(0, s.world.floor);
		assertEquals(6 << 4, s.world.posX);
		assertEquals(11 << 4, s.world.posY);
	}
}
