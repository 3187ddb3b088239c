/*
 * Entry point of the MIDlet: the constructor stores the single instance, builds the canvas and
 * gets the Display, and startApp passes both to a splash screen, while exit lets any class close
 * the application.
 */
package garnovia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Garnovia extends MIDlet {
    static Garnovia instance;
    Display display;
    private HadithCanvas canvas;

    public Garnovia() {
        instance = this;
        canvas = new HadithCanvas();
        display = Display.getDisplay(this);
    }
    public void startApp() {
        new SplashScreen(display, canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
