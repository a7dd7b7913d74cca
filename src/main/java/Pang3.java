/**
 * Entry MIDlet that gives GameMidlet a new GameScene bound to this MIDlet.
 */
public class Pang3 extends GameMidlet
{
	protected final GameScene createScene()
	{
		return new GameScene(this);
	}
}
