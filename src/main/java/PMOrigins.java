import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas once, shows it and runs its thread.
 */
public final class PMOrigins extends MIDlet {
    private PuzzleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new PuzzleCanvas(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
