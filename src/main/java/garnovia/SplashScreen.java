/*
 * Puts itself on the display while it is built, paints the logo over a white fill, and uses a
 * one-shot Timer to pass the display to the given menu canvas; nothing else in the class schedules
 * that switch.
 */
package garnovia;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows bas.png centred on a white screen for about two seconds, then hands the display to the
 * menu canvas.
 */
public class SplashScreen extends Canvas {
    private Image image;

    public SplashScreen(final Display display, final HadithCanvas canvas) {
        try {
            image = Image.createImage("/garnovia/Image/bas.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        display.setCurrent(this);
        // The task fires once, 2000 ms after construction, on the Timer's own thread rather than
        // the event thread.
        new Timer().schedule(new TimerTask() {
            public void run() {
                display.setCurrent(canvas);
            }
        }, 2000);
    }

    protected void paint(Graphics g) {
        // The white fill covers the whole canvas; the HCENTER|VCENTER anchor then places the
        // image's midpoint on the screen's midpoint.
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
