/*
 * Every test shares the static display and menu canvas, so each must finish back on the menu for
 * the next one to find it. The helpers poll the display until the wanted screen appears, and they
 * read private fields of the MIDlet's screens by reflection to find commands, forms and the menu
 * selection. Commands are fired by calling commandAction directly rather than through key events.
 * By name order the short-read test runs before the start test, and it uses its own class loader,
 * so it never touches the running MIDlet.
 */
package garnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode and drives it as a user would. The tests
 * run in name order: the first checks the start, the last ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarnoviaTest {
    /**
     * Captured once in start and reused by every helper.
     */
    private static Display display;
    /**
     * Whatever was current when the MIDlet first showed a screen, kept so the start test can check
     * it after the splash has gone.
     */
    private static Displayable firstScreen;
    private static HadithCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The emulator runs the MIDlet inside this JVM, so its static instance can be read
        // directly below.
        Headless.main(new String[]{"--usesystemclassloader", "garnovia.Garnovia"});
        // Waits up to 10 s for both the MIDlet and its first screen; after the deadline it carries
        // on, and the lines below then fail instead.
        long end = System.currentTimeMillis() + 10000;
        while ((Garnovia.instance == null || Garnovia.instance.display.getCurrent() == null)
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        display = Garnovia.instance.display;
        firstScreen = display.getCurrent();
        // Waits through the splash's 2000 ms timer until the menu canvas is current.
        canvas = (HadithCanvas) shown(HadithCanvas.class);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Displayable current(Displayable expected) throws Exception {
        // Polls at most 250 times 20 ms, about 5 s, then asserts; returning expected lets callers
        // cast it in one expression.
        for (int i = 0; i < 250 && display.getCurrent() != expected; i++)
            Thread.sleep(20);
        assertSame(expected, display.getCurrent());
        return expected;
    }

    private static Displayable shown(Class type) throws Exception {
        // Same 5 s poll as current, but it accepts any instance of the type and returns that
        // instance.
        for (int i = 0; i < 250 && !type.isInstance(display.getCurrent()); i++)
            Thread.sleep(20);
        assertTrue(type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    private static String selected() throws Exception {
        String[] items = (String[]) field(canvas, "currentItems");
        // For example, selectedIndex 1 with the menu checked in the start test gives "Cari
        // Garnovia".
        return items[((Integer) field(canvas, "selectedIndex")).intValue()];
    }

    private static void highlight(String label) throws Exception {
        current(canvas);
        // The label must be one of the current items or this never ends; because DOWN wraps from
        // the last item to the first, any starting point reaches it.
        while (!selected().equals(label))
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
    }

    private static void select(String label) throws Exception {
        highlight(label);
        canvas.commandAction((Command) field(canvas, "selectCommand"), canvas);
    }

    private static Alert alertThenDismiss(String title, Displayable back) throws Exception {
        Alert alert = (Alert) shown(Alert.class);
        assertEquals(title, alert.getTitle());
        // The alert's dismiss command is sent through the emulator's display access, which then
        // shows the screen the alert returns to.
        MIDletBridge.getMIDletAccess(Garnovia.instance).getDisplayAccess()
                .commandAction(Alert.DISMISS_COMMAND, alert);
        current(back);
        return alert;
    }

    private static HadithReader search(String number) throws Exception {
        select("Cari Garnovia");
        Form form = (Form) current((Form) field(canvas, "searchForm"));
        ((TextField) field(canvas, "numberField")).setString(number);
        canvas.commandAction((Command) field(canvas, "okCommand"), form);
        return reader();
    }

    private static HadithReader reader() throws Exception {
        return (HadithReader) shown(HadithReader.class);
    }

    /**
     * Reads the expected text from the test classpath as UTF-8, to compare with what the reader
     * loaded itself.
     */
    private static String text(int number) throws Exception {
        InputStream in = GarnoviaTest.class.getResourceAsStream("/garnovia/data/" + number);
        return new String(in.readAllBytes(), "UTF-8");
    }

    private static void assertShows(HadithReader reader, int number) throws Exception {
        // Checks the shared number, the raw text and the title line that load puts first.
        assertEquals(number, canvas.hadithNumber);
        assertEquals(text(number), reader.text);
        assertEquals("Garnovia " + number, reader.lines.elementAt(0));
    }

    private static void backToMenu(HadithReader reader) throws Exception {
        reader.commandAction((Command) field(reader, "menuCommand"), reader);
        current(canvas);
    }

    @Test
    public void test1StartShowsSplashThenMenu() throws Exception {
        assertTrue(firstScreen instanceof SplashScreen);
        // The menu must follow the splash within the 5 s poll.
        current(canvas);
        String[] items = (String[]) field(canvas, "currentItems");
        assertEquals("Awal,Cari Garnovia,Petunjuk,About,Infaq,Keluar", String.join(",", items));
        assertEquals("Awal", selected());
    }

    /**
     * Builds a HadithCanvas whose resource streams return at most 100 bytes a read, as a jar's
     * stream may, and checks it still reads all of data/index.
     */
    @Test
    public void test1ShortReadsStillLoadTheIndex() throws Exception {
        URL classes = HadithCanvas.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first only for garnovia classes, so HadithCanvas and its resources come from this
        // loader while platform and library classes come from the parent.
        ClassLoader loader = new URLClassLoader(new URL[]{classes}, GarnoviaTest.class.getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("garnovia."))
                    return super.loadClass(name, resolve);
                // Reusing a class this loader already defined avoids defining it twice, which the
                // JVM refuses.
                Class loaded = findLoadedClass(name);
                return (loaded != null) ? loaded : findClass(name);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps every bulk read at 100 bytes; a request for 250 bytes returns at
                        // most 100, so the reader has to loop.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        // A separate HadithCanvas built through the no-argument constructor, apart from the
        // MIDlet's canvas.
        Object shortReads = loader.loadClass("garnovia.HadithCanvas").getDeclaredConstructor().newInstance();
        byte[] index = GarnoviaTest.class.getResourceAsStream("/garnovia/data/index").readAllBytes();
        int[] frames = (int[]) field(shortReads, "frameSequence");
        // frameSequence must start with the bytes of data/index in order; only as many entries as
        // frameSequence holds are compared.
        for (int i = 0; i < frames.length; i++)
            assertEquals(index[i], frames[i]);
    }

    @Test
    public void test2KeysMoveAndWrapAndFireSelects() throws Exception {
        // UP from the first item wraps to the last, DOWN wraps back; then DOWN, DOWN, UP ends on
        // index 1.
        highlight("Awal");
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals("Keluar", selected());
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("Awal", selected());
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals("Cari Garnovia", selected());
        // FIRE must act like the select command and open the search form.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        current((Form) field(canvas, "searchForm"));
        canvas.commandAction((Command) field(canvas, "cancelCommand"), display.getCurrent());
        current(canvas);
    }

    @Test
    public void test3AlertsReturnToMenu() throws Exception {
        // Each of these menu items opens an alert with the same title and non-empty text, and
        // dismissing it returns to the menu.
        String[] titles = {"Petunjuk", "About", "Infaq"};
        for (int i = 0; i < titles.length; i++) {
            select(titles[i]);
            assertTrue(alertThenDismiss(titles[i], canvas).getString().length() > 0);
        }
    }

    @Test
    public void test4SearchFormRefusesWrongNumbers() throws Exception {
        select("Cari Garnovia");
        Form form = (Form) current((Form) field(canvas, "searchForm"));
        TextField field = (TextField) field(canvas, "numberField");
        Command ok = (Command) field(canvas, "okCommand");
        field.setString("");
        canvas.commandAction(ok, form);
        // An empty number must raise no alert; the pause gives a wrong screen time to appear
        // before checking the form is still current.
        Thread.sleep(200);
        current(form);
        // Both lie outside 1 to 42, so each must raise the alert and then return to the form.
        String[] wrong = {"0", "43"};
        for (int i = 0; i < wrong.length; i++) {
            field.setString(wrong[i]);
            canvas.commandAction(ok, form);
            alertThenDismiss("Salah masukan", form);
        }
        canvas.commandAction((Command) field(canvas, "cancelCommand"), form);
        current(canvas);
    }

    @Test
    public void test6SearchThenNextAndPreviousStopAtEnds() throws Exception {
        HadithReader reader = search("7");
        assertShows(reader, 7);
        // KEY_NUM1 moves up one and KEY_NUM3 back; the same reader reloads, so the shared number
        // and the text change together.
        reader.keyPressed(Canvas.KEY_NUM1);
        assertShows(reader, 8);
        reader.keyPressed(Canvas.KEY_NUM3);
        assertShows(reader, 7);
        backToMenu(reader);

        // At the upper end, LEFT must leave 42 in place while RIGHT still steps down to 41.
        reader = search("42");
        reader.keyPressed(reader.getKeyCode(Canvas.LEFT));
        assertShows(reader, 42);
        reader.keyPressed(reader.getKeyCode(Canvas.RIGHT));
        assertShows(reader, 41);
        backToMenu(reader);

        reader = search("1");
        // At the lower end, KEY_NUM3 must leave 1 in place.
        reader.keyPressed(Canvas.KEY_NUM3);
        assertShows(reader, 1);
        backToMenu(reader);
    }

    @Test
    public void test7LongTextScrollsWithinItsLines() throws Exception {
        select("Awal");
        HadithReader reader = reader();
        int down = reader.getKeyCode(Canvas.DOWN);
        int up = reader.getKeyCode(Canvas.UP);
        // The same font as the reader, so the page height in lines matches; e.g. 30 lines on a 320
        // px screen with 16 px lines gives 20 visible and a last top line of 10.
        int fontHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        int last = reader.lines.size() - reader.getHeight() / fontHeight;
        // The text of the first entry must be longer than one screen for the scroll limits to be
        // tested.
        assertTrue(last > 0);
        reader.keyPressed(up);
        assertEquals(0, reader.topLine);
        // Pressing DOWN once per line is more than enough and must stop exactly at last.
        for (int i = 0; i < reader.lines.size(); i++)
            reader.keyPressed(down);
        assertEquals(last, reader.topLine);
        for (int i = 0; i < reader.lines.size(); i++)
            reader.keyPressed(up);
        assertEquals(0, reader.topLine);
        backToMenu(reader);
    }

    @Test
    public void test8MenuThenAwalOpensGarnovia1Again() throws Exception {
        backToMenu(search("9"));
        // After viewing 9, "Awal" must start again at 1 instead of keeping the last number.
        select("Awal");
        assertShows(reader(), 1);
        backToMenu(reader());
    }

    @Test
    public void test9KeluarEndsTheMidlet() throws Exception {
        // Kept before exit, since the MIDlet clears the static instance once "Keluar" is selected.
        Garnovia midlet = Garnovia.instance;
        select("Keluar");
        assertNull(Garnovia.instance);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
