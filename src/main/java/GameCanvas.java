/*
 * Base canvas for a full-screen game screen. The key callbacks store the latest key code in
 * fields, and run() later consumes each pending code once per call, sending soft keys to
 * handleSystemKey and other keys to handleKey or handleRepeat. paint wraps the platform Graphics
 * in the shared Surface before calling render.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Super class that manage all in-game events (key-events mostly);
public abstract class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Static, so every constructor call replaces the Surface that all instances share.
     */
    protected static Surface g;
    int pressedKey = 0;
    int repeatedKey = 0, releasedKey = 0;

    public GameCanvas() {
        g = new Surface();
    }

    public final void start() {
        new Thread(this).start();
    }

    protected abstract void showNotify();

    protected abstract void hideNotify();

    public abstract void handleKey(int key);

    protected abstract void handleSystemKey(int key);

    public abstract void handleRepeat(int key);

    protected abstract void render(Surface gr);

    public void run() {
        if (pressedKey != 0) {
            int key;
            // Reads and clears pressedKey under the same lock keyPressed takes, so a press
            // arriving between the read and the reset is not lost.
            synchronized (this) { key = pressedKey; pressedKey = 0; }

            // Codes -6 and -5 map to handleSystemKey(1) and -7 to handleSystemKey(0). Repeats of
            // these three codes are dropped below.
            if (key == -6 || key == -5)
                handleSystemKey(1);
            else if (key == -7)
                handleSystemKey(0);
            else
                handleKey(key);
        }

        if (releasedKey != 0)
            releasedKey = 0;

        if (repeatedKey != 0) {
            int key = repeatedKey;
            repeatedKey = 0;

            if (key != -6 && key != -5 && key != -7)
                handleRepeat(key);

        }
    }

    protected final void paint(Graphics gr) {
        g.setGraphics(gr);
        render(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    protected void keyRepeated(int keyCode) {
        repeatedKey = keyCode;
    }
}
