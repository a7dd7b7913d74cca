/*
 * Base MIDlet that shows one GameCanvas and runs it on its own thread, with the subclass supplying
 * the first scene through createScene.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet {
    /**
     * This is initialised before the constructor body, so setScreen has a canvas; createScene runs
     * during construction, before subclass fields are initialised.
     */
    private GameCanvas canvas = new GameCanvas(this); 
    private boolean started;
    protected abstract GameScene createScene();   
	   
    public GameMidlet() {
        canvas.setScreen(createScene());
    }
   
    protected void startApp() {
        // startApp is called again after each pause, so the flag keeps a second thread from
        // starting.
        if (!started) {
            started = true;
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }		
    }
   
    protected void pauseApp() {
	
	}
   
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }
   
    public final void quit() {
        try {
            canvas = null;
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
		}
    }
}
