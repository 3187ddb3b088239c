/*
 * Draws a centred menu over a tiled background and sends each choice to a reader screen, a number
 * search form, an information alert or exit. Construction runs initialize, which sizes pages from
 * the screen, reads one packed resource, and splits it into a sprite frame sequence and a header
 * image. Key presses move the menu highlight, or, while the reader list is current, step shared
 * line, page and group counters. The order inside initialize matters: data must be read and the
 * sprite built before buildFrames, which releases the data.
 */
package garnovia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class HadithCanvas extends Canvas implements CommandListener {

    private Font font;
    private String[] menuItems;
    private String[] readerItems;
    private String[] currentItems;
    
    /**
     * Pixel height of one menu row, taken from the font; paint advances by this per item.
     */
    private int lineHeight;
    private int selectedIndex;
    /**
     * Rows per page, derived from the canvas height; page moves in keyPressed shift hadithNumber
     * by this amount.
     */
    private int linesPerPage;
    private int columnCount;
    /**
     * Index into pageStarts, kept within 1 to pageStarts.size()-1 by the wrap-around in
     * keyPressed.
     */
    private int groupIndex;
    /**
     * Column position inside the current group, counted from 1 to columnCount.
     */
    private int lineInGroup;
    private int lineOnPage;
    /**
     * Current entry number, kept between 1 and 114 by the reader paths; package-visible so other
     * classes can read it.
     */
    int hadithNumber;
    private int totalPages;
    private int pageNumber;
    private int[] frameSequence;
    boolean active;
    private boolean inReader;
    private Command selectCommand;
    private Command menuCommand;
    private TiledLayer background;
    
  Image groundImage;
  Image headerImage;
  
    private Image offscreen;
    private Image arrowImage;
    private Image ornamentImage;
    
    private Sprite frameSprite;
    
    /**
     * Frame offsets at which each page starts; element 0 is added in initialize before buildFrames
     * appends the rest.
     */
    private Vector pageStarts;
    
    private byte[] data;

    private Form searchForm;
    private TextField numberField;
    private Command okCommand;
    private Command cancelCommand;
    
    /**
     * Konstruktor default
     */
    public HadithCanvas() {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuItems = new String[]{"Awal","Cari Garnovia","Petunjuk","About","Infaq","Keluar"};
        readerItems = new String[]{"Souar"};
        
        // All counters are 1-based; the reader paths treat 0 as below range.
        groupIndex = 1;
        lineInGroup = 1;
        lineOnPage = 1;
        hadithNumber = 1;
        pageNumber = 1;
        
        active = true;
        inReader = false;
        pageStarts = new Vector();
        
        // Exceptions from initialize are only printed, so the canvas is still built, and fields
        // assigned after the failing step keep their defaults.
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inisialisasi komponen dan variabel
     */
    private void initialize() throws IOException {
        
        searchForm = new Form("Cari Garnovia");
        searchForm.setCommandListener(this);
      
        // Numeric input of at most 3 characters; commandAction still checks the value against 1 to
        // 42.
        numberField = new TextField("masukan nomor garnovia yang dicari 1 sampai 42", "", 3,TextField.NUMERIC);
        searchForm.append(numberField);
        
        okCommand = new Command("Ok", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        searchForm.addCommand(okCommand);
        searchForm.addCommand(cancelCommand);
        // The canvas and the form share this listener, so commandAction tells them apart by
        // command identity alone.
        setCommandListener(this);
        
        lineHeight = font.getHeight();
        currentItems = menuItems;
        selectedIndex = 0;
        // Each text row takes 20 pixels after a 20-pixel margin, e.g. a 240x320 screen gives
        // (320-20)/20 = 15 rows and 240/85 = 2 columns.
        linesPerPage = (getHeight() - 20) / 20;
        columnCount = getWidth() / 85;
        // Ceiling division of 114 entries, e.g. with 15 rows: 114/15 = 7, and remainder 9 adds one
        // page, giving 8 pages.
        totalPages = 114 / linesPerPage + ((114 % linesPerPage != 0)?1:0);
        // The first page starts at offset 0; buildFrames only adds later starts, so this entry
        // must already be in place.
        pageStarts.addElement(new Integer(0));
        selectCommand = new Command("Select.",Command.OK,0);
        menuCommand = new Command("Menu",Command.OK,1);
        addCommand(selectCommand);
        addCommand(menuCommand);
          
        // gambar header tersimpan di data mulai offset 1105
        data = readData();
        // Bytes 1105 to 2654 hold the header image, and 1105 + 1550 equals the 2655-byte buffer
        // from readData; this copy must happen before buildFrames sets data to null.
        byte[] dataImg = new byte[1550];
        for (int i = 0; i < dataImg.length; i++) {
            dataImg[i] = data[1105 + i];
        }
        headerImage = Image.createImage(dataImg,0,dataImg.length);
        groundImage = Image.createImage("/garnovia/Image/ground.png");
        arrowImage = Image.createImage("/garnovia/Image/arrow.png");
        ornamentImage = Image.createImage("/garnovia/Image/fahress.png");
        
        // One extra row and column cover the remainder, e.g. 240/23+1 = 11 columns and 320/23+1 =
        // 14 rows of 23-pixel tiles, all filled with tile 2.
        background = new TiledLayer(getWidth()/23+1, getHeight()/23+1, groundImage, 23, 23);
        background.fillCells(0,0,background.getColumns(),background.getRows(), 2);
        background.setPosition(0, 0);
        
        // The header image is cut into 14x27-pixel frames, which buildFrames sequences.
        frameSprite = new Sprite(headerImage, 14, 27);
        offscreen = Image.createImage(getWidth(), getHeight());
      
        // Runs last because it needs data, linesPerPage, columnCount and frameSprite to be set.
        buildFrames();

    }

    /**
     * Menangani perintah dari menu dan form pencarian.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The menu entry is chosen by comparing label text, so each label here must match
        // menuItems exactly.
        if (command == selectCommand) {
            if(currentItems[selectedIndex].equals("Awal")){
                // Selecting the first item always restarts the reader at entry 1.
                hadithNumber = 1;
                Garnovia.instance.display.setCurrent(new HadithReader(this));
                return;
            }
            if(currentItems[selectedIndex].equals("Cari Garnovia")){
                Garnovia.instance.display.setCurrent(searchForm);
                return;
            }
            
             if(currentItems[selectedIndex].equals("Infaq")){
                Alert alert = new Alert("Infaq");
                // Every alert here waits for dismissal and then returns to this canvas.
                alert.setTimeout(Alert.FOREVER);

                alert.setString("Alhamdulillah. "+
                "\nAplikasi ini gratis, Infaq berapapun dari anda mungkin membantu kami. "+
                "\nBank Mandiri "+
                "\n0000000000000 "+
                "\na.n SITI RAHAYU");
                Garnovia.instance.display.setCurrent(alert, this);
               
                return;
            }
            
            if(currentItems[selectedIndex].equals("Keluar")){
                Garnovia.exit();
                return;
            }
            
             if(currentItems[selectedIndex].equals("Petunjuk")){
               Alert alert = new Alert("Petunjuk");
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Gunakan tombol 1 atau geser ke kiri untuk melanjutkan, "+
            "\nGunakan tombol 3 atau geser ke kanan untuk sebelumnya");
                Garnovia.instance.display.setCurrent(alert, this);
               
                return;
            }
             
            if(currentItems[selectedIndex].equals("About")){
               Alert alert = new Alert("About");
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Matan Garnovia Arba'in Nawawiyah"+
            "\nby"+
            "\nhttp://hadith-app.example"+
             "\nModifikasi dari "+
                 "\nAplikasi Quran v 0.1"+
                 "\nby "+
                 "\nBudi");
                
            Garnovia.instance.display.setCurrent(alert, this);
               
                return;
            }
            
            
        }else if(command == menuCommand){
            // Restores the menu list but keeps selectedIndex as it was.
            inReader = false;
            currentItems = menuItems;
            repaint();
            return;
        } else if(command == okCommand){
            // An empty entry is ignored and the form stays on screen.
            if(numberField.getString().equals(""))
                return;
            // Out-of-range values such as 0 or 50 show an error alert that returns to the search
            // form.
            if(Integer.parseInt(numberField.getString()) > 42 || Integer.parseInt(numberField.getString()) < 1){
               Alert alert = new Alert("Salah masukan", "Nomor garnovia 1 sampai 42", null, AlertType.ERROR);
               alert.setTimeout(Alert.FOREVER);
               Garnovia.instance.display.setCurrent(alert, searchForm);
               return;
            }
            hadithNumber = Integer.parseInt(numberField.getString());
            Garnovia.instance.display.setCurrent(new HadithReader(this));
            return;
        }else if(command == cancelCommand){
            // Cancel just returns to the canvas and leaves hadithNumber unchanged.
            Garnovia.instance.display.setCurrent(this);
        }
        
    }

    /**
     * Called when a key is pressed.
     */
    public final void keyPressed(int keyCode) {      
        // arah bawah
        if(keyCode == this.getKeyCode(Canvas.DOWN)){
            // Wraps around, e.g. with 6 items index 5 goes to 0.
            if(currentItems == menuItems){
                if(selectedIndex < currentItems.length-1)
                    selectedIndex++;
                else selectedIndex = 0;
            } else
            if(currentItems == readerItems){    
                // Moves down one line; if this passes the page end, the page-forward branch is
                // reused.
                lineOnPage++;
                hadithNumber++;
                if(lineOnPage > linesPerPage || hadithNumber > 114){
                    lineOnPage = 1;
                    if(hadithNumber > 114){
                        hadithNumber = 1;
                        lineInGroup = 0;
                    }
                    hadithNumber = hadithNumber - linesPerPage;
                    keyPressed(this.getKeyCode(Canvas.LEFT));
                }
                            }
            repaint();
            return;
        } // arah atas
        else if(keyCode == this.getKeyCode(Canvas.UP)){
            if(currentItems == menuItems){
                // Wraps around, e.g. index 0 goes to the last item.
                if(selectedIndex > 0)
                    selectedIndex--;
                else selectedIndex = currentItems.length-1;
            } else
            if(currentItems == readerItems){   
                hadithNumber--;
                // Entry 1 is the floor; the method returns without repainting.
                if(hadithNumber <= 0){
                    hadithNumber = 1;
                    return;
                }
                
                lineOnPage--;
                if(lineOnPage <= 0 || hadithNumber <= 0){
                    if(hadithNumber <= 0)
                        hadithNumber = 114;
                    lineOnPage = linesPerPage;
                    hadithNumber = hadithNumber + linesPerPage;
                    keyPressed(this.getKeyCode(Canvas.RIGHT));
                }
                            }
            repaint();
            return;
        }
        else if(keyCode == this.getKeyCode(Canvas.FIRE)){
            // The FIRE key takes the same path as the Select command.
            commandAction(selectCommand,this);
                        return;
            
        } else if(keyCode == this.getKeyCode(Canvas.LEFT) || keyCode == Canvas.KEY_NUM1)
                        {
            // halaman berikutnya
            if(currentItems.equals(readerItems)){

                pageNumber++;
                // At the last entry or past the last page, it wraps to page 1, keeps the line
                // position and moves lineInGroup on by a whole group.
                if(hadithNumber == 114  || pageNumber > totalPages)
                {
                    hadithNumber = lineOnPage;
                    lineInGroup = lineInGroup + columnCount;
                    pageNumber = 1;
                }else{
                    hadithNumber = hadithNumber + linesPerPage;
                }
                 
                lineInGroup++;
                // Overshoot is pulled back a page, then stepped forward a line at a time, e.g.
                // with 15 rows 105 becomes 120, then 105, and it stops at 114.
                if(hadithNumber > 114){
                    hadithNumber = hadithNumber - linesPerPage;
                    while(hadithNumber < 114 && pageNumber <= totalPages){
                        lineOnPage++;
                        hadithNumber++;
                        if(lineOnPage > linesPerPage){
                            lineOnPage = 1;
                            break;
                        }
                    }
                }

                // Past the last column, the next group begins, and groupIndex wraps back to 1
                // after the last recorded page start.
                if(lineInGroup > columnCount){
                    lineInGroup = 1;
                    groupIndex++;
                    if(groupIndex > pageStarts.size() - 1)
                        groupIndex = 1;
               
                }
                
                repaint();
                return;
            }
        } else if(keyCode == this.getKeyCode(Canvas.RIGHT)  || keyCode == Canvas.KEY_NUM3){
            // halaman sebelumnya
            if(currentItems.equals(readerItems)){
            pageNumber--;    
                hadithNumber = hadithNumber - linesPerPage;
                // On the first page the subtraction is undone and the page number restored, so
                // nothing moves.
                if(hadithNumber <= 0){
                    hadithNumber = hadithNumber + linesPerPage;
                    pageNumber++;
                    return;
                }
                lineInGroup--;
                // Before column 1, it goes back a group, wrapping to the last group index.
                if(lineInGroup <= 0){
                    lineInGroup = columnCount;
                    groupIndex--;
                    if(groupIndex <= 0)
                        groupIndex = pageStarts.size()-1;
                }
            }
            
            // Repaints for either list, unlike the page-forward branch.
            repaint();
        }
        
    }

   
    /**
     * Fills a fixed 2655-byte buffer from the package-relative resource; if the stream ends early,
     * the remaining bytes stay zero.
     */
    private byte[] readData() {
        byte[]  result = new byte[2655];
         
        InputStream is;
        is = this.getClass().getResourceAsStream("data/index");
      
        
        try {
            // A read may return fewer bytes than requested, so it reads on until the buffer is full
            // or the stream ends.
            int n = 0, count;
            while (n < result.length && (count = is.read(result, n, result.length - n)) > 0)
                n += count;

        } catch (Exception e) {
            // Any read failure ends the application; the finally block still closes the stream.
            Garnovia.exit();
        } finally {
            // A failure while closing is ignored because the bytes are already in the buffer.
            try { is.close(); } catch (Exception e) { }
        }
        return result;
    }

    /**
     * The actual painting of the Canvas.
     */
    protected final void paint(Graphics g) {
       
       
            g.setFont(font);
            background.paint(g);
           
            // Centres the list vertically, e.g. 6 items with a 13-pixel font on a 320-pixel screen
            // start at (320-78)/2 = 121.
            int y = (getHeight() - (currentItems.length * lineHeight))/2;
            for (int i = 0; i < currentItems.length; i++) {
                // The selected item is drawn red, the others black.
                if(i == selectedIndex){
                    g.setColor(0x00ff0000);
                }else{
                   g.setColor(0);
                }
                // Anchor 0 means top-left in MIDP, so the x value centres each label by its own
                // width.
                g.drawString(currentItems[i], (getWidth() - font.stringWidth(currentItems[i]))/2, y, 0);
                y += lineHeight;
            }
        
}

    /**
     * Copies the first 1105 data bytes into the sprite frame sequence and records a page start
     * each time a full page of '^' line markers has been counted.
     */
    private void buildFrames() {
        frameSequence = new int[1105];
        
        int markerCount = 0;
        byte currentByte;
        // setiap '^' menandai satu baris; catat awal halaman tiap linesPerPage*columnCount baris
        for (int i = 0; i < frameSequence.length; i++){
            if((currentByte = data[i]) == '^')
                markerCount++;
            // A page holds linesPerPage*columnCount lines, e.g. 15*2 = 30 markers, and the next
            // page starts at the byte after the 30th.
            if(markerCount == (linesPerPage*columnCount)){
                pageStarts.addElement(new Integer(i+1));
                markerCount = 0;
            }
            // Each byte becomes a sign-extended int frame index.
            frameSequence[i] = currentByte;
        }
        // A partial last page still gets an entry, at the final offset 1104.
        if(markerCount != 0)
            pageStarts.addElement(new Integer(1104));
        frameSprite.setFrameSequence(frameSequence);
        // Drops the buffer reference; the header image and frames already hold what they need.
        data = null;// menghablskan memori
    }

}
