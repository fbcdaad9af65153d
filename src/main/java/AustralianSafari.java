/*
 * MIDlet lifecycle for the game. The first start creates the race canvas and shows it, later
 * starts resume it, and pausing pauses the canvas before reporting the paused state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AustralianSafari extends MIDlet {
    static AustralianSafari instance = null;
    RaceCanvas canvas;

    @Override public final void startApp() {
        // instance serves as a first-start flag, so a start after a pause takes the else branch
        // and reuses the existing canvas.
        if (instance == null) {
            instance = this;
            canvas = new RaceCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.resumeGame();
        }
    }
    
    @Override public final void pauseApp() {
        if (!canvas.paused) {
            canvas.pauseGame();
        }
        notifyPaused();
    }
    
    @Override public final void destroyApp(boolean unconditional) {
    }
    
    public static final void quit()
    {
        instance.notifyDestroyed();
        instance = null;
    }
}
