import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the game screen and ends when the game loop ends.
 */
public class huntMIDlet extends MIDlet {
    private GameCanvas gameCanvas;

    /**
     * Runs again after a pause, so the canvas and its loop are created only on the first call.
     */
    public void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game loop once it has ended.
     */
    public void exitGame() {
        notifyDestroyed();
    }
}
