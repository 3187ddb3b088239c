package garnovia;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Shows garnovia number canvas.hadithNumber, word-wrapped to the screen width, on the menu's
 * ground tiles. 1 or LEFT shows the next one, 3 or RIGHT the previous one, UP and DOWN scroll.
 */
public class HadithReader extends Canvas implements CommandListener {

    private HadithCanvas canvas;
    private Font font;
    private TiledLayer background;
    private Command menuCommand;
    String text;
    // The title "Garnovia N" and then the wrapped text, one screen line each.
    Vector lines;
    /**
     * Index of the first line drawn. It stays between 0 and lines.size() minus the lines that fit:
     * 20 lines with 16 fitting allow 0 to 4. When every line fits, DOWN never moves it.
     */
    int topLine;

    public HadithReader(HadithCanvas canvas) {
        this.canvas = canvas;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // One column and one row more than fit whole, so a partly visible tile still covers the
        // edge. A 176-pixel width gives 176/23+1 = 8 columns, or 184 pixels.
        background = new TiledLayer(getWidth()/23+1, getHeight()/23+1, canvas.groundImage, 23, 23);
        // Every cell shows tile 2 of the ground image.
        background.fillCells(0,0,background.getColumns(),background.getRows(), 2);
        menuCommand = new Command("Menu",Command.OK,1);
        addCommand(menuCommand);
        setCommandListener(this);
        load();
    }

    /**
     * Reads data/N for the current number and wraps it to the screen width.
     */
    private void load() {
        StringBuffer buffer = new StringBuffer();
        // If data/N is missing or fails to read, text holds whatever was read before the failure,
        // possibly nothing, and only the title line is shown.
        try {
            InputStreamReader reader = new InputStreamReader(
                    getClass().getResourceAsStream("data/" + canvas.hadithNumber), "UTF-8");
            int c;
            while ((c = reader.read()) != -1)
                buffer.append((char) c);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        text = buffer.toString();
        lines = new Vector();
        lines.addElement("Garnovia " + canvas.hadithNumber);
        String line = "";
        String word = "";
        // A space is appended at the end so that the last word is placed too.
        for (int i = 0; i <= text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : ' ';
            // Spaces, newlines and every other character up to code 32 end a word, so line breaks
            // in the file are not kept.
            if (c > ' ') {
                word += c;
                continue;
            }
            if (word.length() == 0)
                continue;
            // The 10 pixels give the 5-pixel left margin and the same on the right, so a width of
            // 176 allows 166 pixels. A word wider than that still gets a line of its own and is
            // never split.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > getWidth() - 10) {
                lines.addElement(line);
                line = word;
            } else {
                line = (line.length() == 0) ? word : line + " " + word;
            }
            word = "";
        }
        if (line.length() > 0)
            lines.addElement(line);
        // Every load, including next and previous, starts at the top.
        topLine = 0;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Going back leaves hadithNumber as it is.
        if (command == menuCommand)
            Garnovia.instance.display.setCurrent(canvas);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == this.getKeyCode(Canvas.LEFT) || keyCode == Canvas.KEY_NUM1) {
            // berikutnya, sampai garnovia 42
            if (canvas.hadithNumber < 42) {
                canvas.hadithNumber++;
                load();
            }
        } else if (keyCode == this.getKeyCode(Canvas.RIGHT) || keyCode == Canvas.KEY_NUM3) {
            // sebelumnya, sampai garnovia 1
            if (canvas.hadithNumber > 1) {
                canvas.hadithNumber--;
                load();
            }
        } else if (keyCode == this.getKeyCode(Canvas.DOWN)) {
            // Stops once the last line is at the bottom of the screen.
            if (topLine < lines.size() - getHeight() / font.getHeight())
                topLine++;
        } else if (keyCode == this.getKeyCode(Canvas.UP)) {
            if (topLine > 0)
                topLine--;
        }
        // Repaints after every key, even one that changed nothing.
        repaint();
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        background.paint(g);
        g.setColor(0);
        int y = 0;
        // Draws to the end of the list, and lines below the screen are clipped.
        for (int i = topLine; i < lines.size(); i++) {
            // Anchor 0 is taken as TOP|LEFT.
            g.drawString((String) lines.elementAt(i), 5, y, 0);
            y += font.getHeight();
        }
    }
}
