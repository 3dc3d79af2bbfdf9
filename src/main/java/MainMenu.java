/*
 * Runs the game's screens outside play: a title menu, a sound prompt, help and about text viewers,
 * a volume screen, a three-slot save picker, a scrolling text screen and a credits roll. The
 * canvas drives one shared instance through update, paint and onKeyPressed, and each of these
 * switches on GameScreen.state, so that shared field picks both what is drawn and how keys act.
 * Handlers change screens by writing GameScreen.state directly or by setting gameCanvas.nextState
 * for the canvas to act on. The text viewers share textLines, scrollIndex and returnState: a
 * handler puts the source text in GameScreen.message and clears textLines, and the next paint
 * wraps it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance exists at a time, held in instance and created by getInstance; most screen
 * state is static so the static draw and key helpers can use it without that instance.
 */
public final class MainMenu implements Renderable
{
    /**
     * Wrapped lines of the text on the help, about or credits screen; for help and about, null
     * tells the next paint to rewrap GameScreen.message and reset scrollIndex.
     */
    static String[] textLines;
    /**
     * Index of the first visible entry of textLines; the credits roll also adds it to each line
     * index it draws.
     */
    static int scrollIndex;
    /**
     * One help section per entry of menuLabels, cut from the help resource by loadHelp and copied
     * into GameScreen.message when a topic opens.
     */
    static String[] helpTexts;
    /**
     * Help topic labels; the array length fixes how many sections loadHelp cuts and how many rows
     * drawHelpScreen lists.
     */
    static String[] menuLabels;
    /**
     * Highlighted row of the help topic list; handleHelpKey wraps it within menuLabels.
     */
    static int menuIndex;
    /**
     * -1 while the help topic list is shown; otherwise the index of the topic whose text is open.
     */
    static int detailIndex;
    /**
     * Upper clamp for GameScreen.volume in handleOptionsKey.
     */
    private static int maxVolume;
    /**
     * Row of the volume screen: 0 is the music row that left and right adjust, 1 is the return
     * row; up and down wrap between the two.
     */
    private static int optionIndex;
    /**
     * State restored when the help or about screen closes; loadHelp and the about entry store the
     * state that was active when they opened.
     */
    private static int returnState;
    /**
     * Page size for the help and about scroll limits.
     */
    private static int linesPerPage;
    /**
     * Picture drawn on the sound prompt; showLanguage loads it and initMenu releases it.
     */
    private Image background;
    private GameCanvas gameCanvas;
    /**
     * Five title screen pictures loaded by initMenu from /mainmenu/m0.png to m4.png; paint for
     * state 21 indexes them by position.
     */
    private Image[] images;
    /**
     * Counted up by update while the title menu is active and reset to 0 once it passes 1000.
     */
    private int animTick;
    /**
     * Title menu cursor, kept in 0 to itemCount - 1 by onKeyPressed.
     */
    private int selection;
    /**
     * Number of title menu entries; with 6, the link entry at selection 6 cannot be reached.
     */
    private int itemCount;
    /**
     * Width of the bars in the credits intro; paint counts it down from 10 and starts the text
     * roll once it goes below 0.
     */
    private int fadeCounter;
    /**
     * Y position of the first credits line; paint lowers it by 2 each frame so the text rolls
     * upward.
     */
    private int scrollOffset;
    private int margin;
    /**
     * Lines of the text shown in state 93, wrapped to the canvas width minus 10.
     */
    private String[] wrappedLines;
    /**
     * Y position of the first line in state 93; update moves it up one pixel per frame.
     */
    private int scrollY;
    /**
     * Address opened by the confirm key in state 93, taken from saveTitles for the chosen entry.
     */
    private String url;
    private static MainMenu instance;
    /**
     * saveNames, saveTitles and saveBodies are parallel arrays: one index, drawn at random by
     * title entry 5, selects a title used as an address and the matching body text.
     */
    static String[] saveNames;
    static String[] saveTitles;
    static String[] saveBodies;
    /**
     * Frame counter shared by several screens: it makes the scroll arrows bob and scrolls the
     * selected save slot name, and update wraps it to 0 after 1000.
     */
    static int tick;
        
    static {
        MainMenu.textLines = null;
        MainMenu.helpTexts = null;
        MainMenu.menuLabels = new String[] { "\u64cd\u4f5c\u8bf4\u660e", "\u88c5\u5907\u953b\u9020", "\u5173\u4e8e\u4fee\u70bc" };
        MainMenu.menuIndex = 0;
        MainMenu.detailIndex = -1;
        MainMenu.maxVolume = 100;
        // Page size is the number of font rows in 146 pixels, minus one; with a 16-pixel font, 146
        // / 16 = 9 by integer division, giving 8.
        MainMenu.linesPerPage = 146 / GameCanvas.font.getHeight() - 1;
        MainMenu.instance = null;
        MainMenu.saveNames = null;
        MainMenu.saveTitles = null;
        MainMenu.saveBodies = null;
        MainMenu.tick = 0;
    }
    
    private MainMenu(final GameCanvas gameCanvas) {
        this.url = "";
        this.scrollY = 0;
        this.wrappedLines = null;
        this.selection = 0;
        this.animTick = 0;
        this.itemCount = 6;
        this.margin = 20;
        this.gameCanvas = gameCanvas;
        // A large screen gets a seventh title entry, which opens GameCanvas.url when confirmed.
        if (GameCanvas.largeScreen) {
            this.itemCount = 7;
        }
        else {
            this.itemCount = 6;
        }
    }
    
    /**
     * Creates the shared menu on first use; later calls ignore the argument and return the same
     * instance until release clears it.
     */
    public static MainMenu getInstance(final GameCanvas gameCanvas) {
        if (MainMenu.instance == null) {
            MainMenu.instance = new MainMenu(gameCanvas);
        }
        return MainMenu.instance;
    }
    
    public final void onEnter() {
    }
    
    /**
     * Key handler for the about screen (state 79). Codes -7, -6, -5 and 53 close it, clearing the
     * message and wrapped lines so the next viewer rewraps, and go back to returnState. Up and
     * down move scrollIndex one line and wrap at both ends: up from 0 goes to the last line, down
     * past the last line goes to 0.
     */
    static void handleAboutKey(final int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53: {
                GameScreen.message = null;
                MainMenu.textLines = null;
                GameScreen.state = MainMenu.returnState;
                break;
            }
            case -1:
            case 50: {
                // Because of the short-circuit, scrollIndex changes only once textLines exists,
                // that is after the first paint of the screen.
                if (MainMenu.textLines != null && --MainMenu.scrollIndex < 0) {
                    MainMenu.scrollIndex = MainMenu.textLines.length - 1;
                    break;
                }
                break;
            }
            case -2:
            case 56: {
                if (MainMenu.textLines != null && ++MainMenu.scrollIndex > MainMenu.textLines.length - 1) {
                    MainMenu.scrollIndex = 0;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Sends each key to the handler of the current screen, chosen by GameScreen.state; states not
     * listed ignore keys.
     */
    public final void onKeyPressed(final int keyCode) {
        int i = 0;
        switch (GameScreen.state) {
            case 78: {
                handleHelpKey(keyCode);
                break;
            }
            case 79: {
                handleAboutKey(keyCode);
                break;
            }
            case 80: {
                handleOptionsKey(keyCode);
                break;
            }
            // Title menu. Codes -3, -1, 50 and 52 move the cursor back and wrap to the last entry.
            // The next group shares one case, but only -6, -5 and 53 activate the entry; -4, -2,
            // 54 and 56 move the cursor forward and wrap to 0.
            case 21: {
                switch (keyCode) {
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        --this.selection;
                        if (this.selection < 0) {
                            this.selection = this.itemCount - 1;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    case -4:
                    case -2:
                    case 53:
                    case 54:
                    case 56: {
                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            switch (this.selection) {
                                case 0: {
                                    // Entry 0 refreshes the slot names and opens the save slot
                                    // screen (state 122) on slot 0.
                                    initSaves();
                                    GameScreen.state = 122;
                                    GameScreen.saveSlot = 0;
                                    break;
                                }
                                case 1: {
                                    // Entry 1 resets the slot and GameScreen.frameCounter and
                                    // hands over to the canvas by setting nextState to 0.
                                    GameScreen.saveSlot = 0;
                                    initSaves();
                                    GameScreen.frameCounter = 0;
                                    this.gameCanvas.nextState = 0;
                                    break;
                                }
                                case 2: {
                                    // Entry 2 opens the volume screen and records state 21 so
                                    // closing it returns to the title menu.
                                    openOptions(GameScreen.state);
                                    break;
                                }
                                case 3: {
                                    loadHelp(this.gameCanvas);
                                    break;
                                }
                                case 4: {
                                    final GameCanvas gameCanvas = this.gameCanvas;
                                    // Entry 4 reads resource /tt, finds the marker @about=, then
                                    // the first '=' from there, and keeps the text up to the next
                                    // CRLF. Example: a line "@about=Hi there" followed by CRLF
                                    // gives the message "Hi there". A CRLF must follow the value
                                    // for substring to have a valid end.
                                    MainMenu.returnState = GameScreen.state;
                                    final String text = gameCanvas.readText("/tt");
                                    final int n2 = text.indexOf("@about=", 0);
                                    final int index = text.indexOf("=", n2);
                                    final int index2 = text.indexOf("\r\n", index);
                                    GameScreen.message = text.substring(index + 1, index2);
                                    GameScreen.state = 79;
                                    MainMenu.textLines = null;
                                    break;
                                }
                                default: {
                                    // Entry 6 asks the platform to open GameCanvas.url; if the
                                    // platform refuses, the exception is dropped and the checks
                                    // below do nothing for this entry.
                                    if (this.selection == 6) {
                                        try {
                                            this.gameCanvas.midlet.platformRequest(GameCanvas.url);
                                            break;
                                        }
                                        catch (ConnectionNotFoundException ex) {}
                                    }
                                    // Entry 5 picks an index with Util.randomInt over the
                                    // saveNames length, takes that title as the address and that
                                    // body as the text, starts the text at the bottom edge and
                                    // switches to state 93. With no entries it calls dismiss
                                    // instead.
                                    if (this.selection == 5) {
                                        if (MainMenu.saveNames != null && MainMenu.saveNames.length > 0) {
                                            this.scrollY = this.gameCanvas.getHeight();
                                            i = Util.randomInt(GameScreen.random, MainMenu.saveNames.length);
                                            this.url = MainMenu.saveTitles[i];
                                            final String text2 = MainMenu.saveBodies[i];
                                            // The width of a fixed one-character string is passed
                                            // to wrapText as the per-character width, here and in
                                            // the other wrap calls.
                                            final int n3 = GameCanvas.font.stringWidth("\u4e00");
                                            this.wrappedLines = Util.wrapText(text2, this.gameCanvas.getWidth() - 10, n3);
                                            GameScreen.state = 93;
                                            break;
                                        }
                                        this.gameCanvas.dismiss();
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        else {
                            ++this.selection;
                            if (this.selection >= this.itemCount) {
                                this.selection = 0;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Scrolling text screen: -6, -5 and 53 call dismiss and then ask the platform to open
            // url; each call has its own catch, so a failing dismiss still lets the request run.
            // -7 only dismisses.
            case 93: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        try {
                            this.gameCanvas.dismiss();
                        }
                        catch (Exception ex2) {}
                        try {
                            this.gameCanvas.midlet.platformRequest(this.url);
                        }
                        catch (ConnectionNotFoundException ex3) {}
                        break;
                    }
                    case -7: {
                        try {
                            this.gameCanvas.dismiss();
                        }
                        catch (Exception ex4) {}
                        break;
                    }
                }
                break;
            }
            case 122: {
                // Any key resets tick so the selected slot's name scroll starts again from the top
                // of its box.
                MainMenu.tick = 0;
                switch (keyCode) {
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        // Slots cycle through 0, 1 and 2 in both directions.
                        if (--GameScreen.saveSlot < 0) {
                            GameScreen.saveSlot = 2;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Confirm continues (nextState 10) only when the slot has a name;
                        // initSaves sets every name to an empty string first, so an unread slot
                        // shows a message box instead.
                        if (!GameScreen.saveNames[GameScreen.saveSlot].equals("")) {
                            this.gameCanvas.nextState = 10;
                            break;
                        }
                        GameScreen.openMessage("\u6ca1\u6709\u8bb0\u5f55", null);
                        break;
                    }
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        if (++GameScreen.saveSlot >= 3) {
                            GameScreen.saveSlot = 0;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        GameScreen.saveSlot = 0;
                        GameScreen.state = 21;
                        break;
                    }
                }
                break;
            }
            // Sound prompt: every listed key enters the title menu through initMenu; the keys
            // differ only in the starting volume.
            case 0: {
                switch (keyCode) {
                    case -7:
                    case -5:
                    case 53: {
                        // volume 0 means silent, and -6 starts at 40, shown
                        // as two bars.
                        GameScreen.volume = 0;
                        this.initMenu();
                        break;
                    }
                    case -6: {
                        GameScreen.volume = 40;
                        this.initMenu();
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Opens (creating if needed) the stores Game0 to Game2 and marks which ones hold records. It
     * then reloads the three slot names from record 1 of the "save" store. It returns whether the
     * slot at saveSlot has records. Any exception yields false.
     */
    private static boolean initSaves() {
        try {
            final int[] array = new int[3];
            RecordStore store = null;
            // Each GameN store is opened with create enabled, so checking it also creates an empty
            // store. A store that has records is closed at once and marked 1; an empty one stays
            // open until the check that follows closes it.
            if ((store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.appId)).append("Game0").toString(), true)).getNumRecords() > 0) {
                store.closeRecordStore();
                store = null;
                array[0]++;
            }
            if (array[0] == 0) {
                store.closeRecordStore();
            }
            if ((store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.appId)).append("Game1").toString(), true)).getNumRecords() > 0) {
                store.closeRecordStore();
                store = null;
                array[1]++;
            }
            if (array[1] == 0) {
                store.closeRecordStore();
            }
            if ((store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.appId)).append("Game2").toString(), true)).getNumRecords() > 0) {
                store.closeRecordStore();
                store = null;
                array[2]++;
            }
            if (array[2] == 0) {
                store.closeRecordStore();
            }
            // Names are cleared first, so any name the save record does not supply stays an empty
            // string.
            for (byte b = 0; b < 3; ++b) {
                GameScreen.saveNames[b] = "";
            }
            // Record 1 of the save store holds three UTF strings in slot order. If the record is
            // absent or too short, the exception is caught and the store closed; names read before
            // the failure keep their values.
            final RecordStore openRecordStore = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.appId)).append("save").toString(), true);
            try {
                final byte[] record = openRecordStore.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                for (byte b2 = 0; b2 < 3; ++b2) {
                    GameScreen.saveNames[b2] = dataInputStream.readUTF();
                }
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex) {
                openRecordStore.closeRecordStore();
            }
            // saveSlot must be 0, 1 or 2 here; the result tells whether that slot's store has
            // records.
            if (array[GameScreen.saveSlot] == 1) {
                return true;
            }
            return false;
        }
        catch (Exception ex2) {
            return false;
        }
    }
    
    public final void onKeyReleased(final int n) {
    }
    
    /**
     * Cuts the help resource into sections marked <1>, <2> and so on, one per label, then opens
     * the topic list (state 78). A section runs from three characters after its marker up to the
     * next marker, or the end of text, so the three-character skip fits one-digit markers.
     * Example: for "<1>ab", CRLF, "<2>cd", section 1 runs from offset 3 to 7, minus 2, giving
     * "ab". A missing start marker makes the section start at offset 3 of the whole text.
     */
    static void loadHelp(final GameCanvas gameCanvas) {
        try {
            MainMenu.returnState = GameScreen.state;
            final String text = gameCanvas.readText("help");
            MainMenu.helpTexts = new String[MainMenu.menuLabels.length];
            for (int i = 1; i <= MainMenu.menuLabels.length; ++i) {
                int index = text.indexOf(new StringBuffer("<").append(i).append(">").toString());
                int index2 = text.indexOf(new StringBuffer("<").append(i + 1).append(">").toString());
                if (index == -1) {
                    index = 0;
                }
                if (index2 == -1) {
                    index2 = text.length();
                }
                // When the text contains any CRLF, two characters are cut from the end of every
                // section, which drops the line break before the next marker.
                if (text.indexOf("\r\n") != -1) {
                    index2 -= 2;
                }
                MainMenu.helpTexts[i - 1] = text.substring(index + 3, index2);
            }
            // Opening help always shows the topic list with the first row highlighted.
            MainMenu.detailIndex = -1;
            MainMenu.menuIndex = 0;
            GameScreen.state = 78;
            MainMenu.textLines = null;
            // drawMode 1 starts the five-step opening animation; the draw routine raises it by one
            // per paint and shows text only at 5.
            GameScreen.drawMode = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws the help screen in a 176 by 222 frame centred on the canvas. With detailIndex -1 it
     * lists the labels, the highlighted row using a different panel strip. Otherwise it wraps
     * GameScreen.message to 136 pixels on the first paint and shows a page from scrollIndex, with
     * arrows when more text lies above or below.
     */
    static void drawHelpScreen(final Graphics graphics) {
        final int width = ((Displayable)GameScreen.canvas).getWidth();
        final int height = ((Displayable)GameScreen.canvas).getHeight();
        // Centring offsets: on a 240 by 320 canvas the frame starts at x (240 - 176) >> 1 = 32 and
        // y (320 - 222) >> 1 = 49.
        final int n = width - 176 >> 1;
        final int n2 = height - 222 >> 1;
        final int height2 = GameCanvas.font.getHeight();
        GameScreen.drawScrollFrame(graphics, n, n2, 176, 222);
        // The header is two copies of one 59-pixel strip placed either side of the centre, the
        // first drawn with transform 2, with the title icon region on top.
        Util.drawRegion(graphics, GameScreen.panelImage, 0, 104, 59, 25, 2, (width - 118) / 2, n2 + 17, 0);
        Util.drawRegion(graphics, GameScreen.panelImage, 0, 104, 59, 25, 0, width / 2, n2 + 17, 0);
        Util.drawRegion(graphics, GameScreen.iconImages[1], 0, 102, 71, 17, 0, width - 71 >> 1, n2 + 20, 0);
        if (MainMenu.detailIndex == -1) {
            for (int i = 0; i < MainMenu.menuLabels.length; ++i) {
                // Rows are 32 pixels apart (i << 5), the first 55 pixels below the frame top.
                final int n3 = n2 + 55 + (i << 5);
                if (i == MainMenu.menuIndex) {
                    Util.drawRegion(graphics, GameScreen.panelImage, 0, 54, 61, 25, 2, width - 122 >> 1, n3, 0);
                    Util.drawRegion(graphics, GameScreen.panelImage, 0, 54, 61, 25, 0, width >> 1, n3, 0);
                }
                else {
                    Util.drawRegion(graphics, GameScreen.panelImage, 0, 79, 61, 25, 2, width - 122 >> 1, n3, 0);
                    Util.drawRegion(graphics, GameScreen.panelImage, 0, 79, 61, 25, 0, width >> 1, n3, 0);
                }
                // Labels are centred across the canvas and placed (25 - fontHeight) / 2 into the
                // 25-pixel row.
                GameScreen.drawOutlinedText(graphics, MainMenu.menuLabels[i], width - GameCanvas.font.stringWidth(MainMenu.menuLabels[i]) >> 1, n3 + (25 - height2 >> 1), 16187256, 543680);
            }
            GameScreen.drawCorners(graphics, true, true);
            return;
        }
        GameScreen.drawDialogBox(graphics, n + 18, n2 + 47, 146, 155, true);
        if (MainMenu.textLines == null) {
            final String message = GameScreen.message;
            final int n4 = 136;
            MainMenu.textLines = Util.wrapText(message, n4, GameCanvas.font.stringWidth("\u4e00"));
            MainMenu.scrollIndex = 0;
        }
        if (MainMenu.scrollIndex > 0) {
            // tick / 6 % 2 moves the arrow by one pixel every six frames so it bobs.
            Util.drawAnimFrame(GameScreen.canvas, graphics, GameScreen.scrollImage, width - 14 >> 1, n2 + 42 + MainMenu.tick / 6 % 2, 14, 8, 0);
        }
        // The down arrow shows while scrollIndex is at most length - linesPerPage and not on the
        // last line, the same limit handleHelpKey uses for scrolling.
        if (MainMenu.scrollIndex <= MainMenu.textLines.length - MainMenu.linesPerPage && MainMenu.scrollIndex < MainMenu.textLines.length - 1) {
            Util.drawAnimFrame(GameScreen.canvas, graphics, GameScreen.scrollImage, width - 14 >> 1, n2 + 207 - MainMenu.tick / 6 % 2, 14, 8, 1);
        }
        // Rows that fit in the 145-pixel text area; the spare pixels are split so half pads the
        // top. Example: a 16-pixel font gives 9 rows and 1 spare pixel, adding 0 at the top.
        final int n5 = 145 / height2;
        final int n6 = 145 - n5 * height2;
        graphics.setColor(16774571);
        // Text appears only after the opening animation has reached its fifth step.
        if (GameScreen.drawMode >= 5) {
            for (int j = 0; j < n5; ++j) {
                if (MainMenu.scrollIndex + j < MainMenu.textLines.length) {
                    Util.drawText(graphics, MainMenu.textLines[MainMenu.scrollIndex + j], n + 23, n2 + 52 + j * height2 + (n6 >> 1), 0, GameCanvas.font);
                }
            }
            GameScreen.drawCorners(graphics, false, true);
        }
        if (GameScreen.drawMode < 5) {
            ++GameScreen.drawMode;
        }
    }
    
    /**
     * Key handler for help. -7 closes help and restores returnState when the list is shown, or
     * goes back to the list when a topic is open. Confirm keys open the highlighted topic by
     * copying its section into GameScreen.message and clearing textLines for rewrap. Up and down
     * move the topic cursor with wrap in the list, and scroll the topic text without wrap.
     */
    static void handleHelpKey(final int n) {
        switch (n) {
            case -7: {
                if (MainMenu.detailIndex == -1) {
                    GameScreen.message = null;
                    MainMenu.textLines = null;
                    GameScreen.state = MainMenu.returnState;
                    break;
                }
                MainMenu.detailIndex = -1;
                break;
            }
            case -5:
            case -6:
            case 53: {
                if (MainMenu.detailIndex == -1) {
                    MainMenu.detailIndex = MainMenu.menuIndex;
                    MainMenu.textLines = null;
                    GameScreen.message = MainMenu.helpTexts[MainMenu.menuIndex];
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (MainMenu.detailIndex == -1) {
                    --MainMenu.menuIndex;
                    if (MainMenu.menuIndex < 0) {
                        MainMenu.menuIndex = MainMenu.menuLabels.length - 1;
                        break;
                    }
                    break;
                }
                else {
                    if (MainMenu.textLines != null && MainMenu.scrollIndex > 0) {
                        --MainMenu.scrollIndex;
                        break;
                    }
                    break;
                }
            }
            case -2:
            case 56: {
                if (MainMenu.detailIndex == -1) {
                    ++MainMenu.menuIndex;
                    if (MainMenu.menuIndex > MainMenu.menuLabels.length - 1) {
                        MainMenu.menuIndex = 0;
                        break;
                    }
                    break;
                }
                else {
                    // Scrolling down stops once scrollIndex passes length - linesPerPage. Example:
                    // 20 lines with 8 per page allow steps up to 12 to 13, and no further.
                    if (MainMenu.textLines != null && MainMenu.scrollIndex <= MainMenu.textLines.length - MainMenu.linesPerPage) {
                        ++MainMenu.scrollIndex;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Draws the about text in a frame 10 pixels smaller than the canvas each way, growing from the
     * centre over five paints as drawMode goes from 1 to 5. Text is wrapped to the frame width
     * minus 24 on the first paint and each line is centred across the canvas.
     */
    static void drawAboutScreen(final Graphics graphics) {
        final int n = ((Displayable)GameScreen.canvas).getHeight() - 10;
        final int n2 = ((Displayable)GameScreen.canvas).getWidth() - 10;
        final int n3 = ((Displayable)GameScreen.canvas).getWidth() - n2 >> 1;
        final int n4 = ((Displayable)GameScreen.canvas).getHeight() - n >> 1;
        final int height = GameCanvas.font.getHeight();
        // Frame size scales by drawMode / 5. Example: a 240-wide canvas gives a 230-wide frame; at
        // drawMode 1 it is 46 wide, drawn from x (240 - 46) >> 1 = 97.
        GameScreen.drawScrollFrame(graphics, ((Displayable)GameScreen.canvas).getWidth() - n2 * GameScreen.drawMode / 5 >> 1, ((Displayable)GameScreen.canvas).getHeight() - n * GameScreen.drawMode / 5 >> 1, n2 * GameScreen.drawMode / 5, n * GameScreen.drawMode / 5);
        if (MainMenu.textLines == null) {
            final String message = GameScreen.message;
            final int n5 = n2 - 24;
            MainMenu.textLines = Util.wrapText(message, n5, GameCanvas.font.stringWidth("\u4e00"));
            MainMenu.scrollIndex = 0;
        }
        if (MainMenu.scrollIndex > 0) {
            Util.drawAnimFrame(GameScreen.canvas, graphics, GameScreen.scrollImage, n3 + (n2 - 14 >> 1), n4 + MainMenu.tick / 6 % 2, 14, 8, 0);
        }
        if (MainMenu.scrollIndex <= MainMenu.textLines.length - MainMenu.linesPerPage && MainMenu.scrollIndex < MainMenu.textLines.length - 1) {
            Util.drawAnimFrame(GameScreen.canvas, graphics, GameScreen.scrollImage, n3 + (n2 - 14 >> 1), n4 + n - 8 - MainMenu.tick / 6 % 2, 14, 8, 1);
        }
        // Rows that fit in the frame height minus 16; the leftover pixels are halved to pad the
        // top, as on the help screen.
        final int n6 = (n - 16) / height;
        final int n7 = n - 16 - n6 * height;
        graphics.setColor(16774571);
        if (GameScreen.drawMode >= 5) {
            for (int i = 0; i < n6; ++i) {
                if (MainMenu.scrollIndex + i < MainMenu.textLines.length) {
                    Util.drawText(graphics, MainMenu.textLines[MainMenu.scrollIndex + i], ((Displayable)GameScreen.canvas).getWidth() - GameCanvas.font.stringWidth(MainMenu.textLines[MainMenu.scrollIndex + i]) >> 1, n4 + 8 + i * height + (n7 >> 1), 0, GameCanvas.font);
                }
            }
            GameScreen.drawCorners(graphics, false, true);
        }
        if (GameScreen.drawMode < 5) {
            ++GameScreen.drawMode;
        }
    }
    
    /**
     * Draws the screen for the current GameScreen.state; states not listed draw nothing.
     */
    public final void paint(final Graphics graphics) {
        switch (GameScreen.state) {
            case 15: {
                // A new GameScreen is built on every paint in this state just to draw the loading
                // view.
                new GameScreen(this.gameCanvas).drawLoading(graphics);
                return;
            }
            // Title menu: a dark fill, picture 0 centred, picture 1 centred at the top, picture 3
            // near the bottom, up and down arrows from picture 2 and the current entry label from
            // the strip in picture 4.
            case 21: {
                final int color = graphics.getColor();
                graphics.setColor(260);
                graphics.fillRect(0, 0, ((Displayable)this.gameCanvas).getWidth(), ((Displayable)this.gameCanvas).getHeight());
                final int width = ((Displayable)this.gameCanvas).getWidth();
                final int height = ((Displayable)this.gameCanvas).getHeight();
                graphics.drawImage(this.images[0], width - this.images[0].getWidth() >> 1, height - this.images[0].getHeight() >> 1, 0);
                graphics.drawImage(this.images[1], width - this.images[1].getWidth() >> 1, 5, 0);
                graphics.drawImage(this.images[3], (width - 115 >> 1) + 10, height - 50, 0);
                Util.drawRegion(graphics, this.images[2], 0, 0, 21, 12, 0, width - 21 >> 1, height - 54, 0);
                // The same 21 by 12 arrow region is drawn below the label with transform 1.
                Util.drawRegion(graphics, this.images[2], 0, 0, 21, 12, 1, width - 21 >> 1, height - 14, 0);
                // Label strip rows 0 and 1 are swapped relative to the cursor: selection 0 shows
                // row 1, selection 1 shows row 0, and others map directly, such as selection 3
                // reading from y 72.
                int selection = this.selection;
                if (this.selection == 0) {
                    selection = 1;
                }
                else if (this.selection == 1) {
                    selection = 0;
                }
                Util.drawRegion(graphics, this.images[4], 0, selection * 24, 84, 24, 0, width - 84 >> 1, height - 40, 0);
                graphics.setColor(color);
                break;
            }
            // Sound prompt: white fill, the background centred, and three strings along the bottom
            // edge at the left, right and centre.
            case 0: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, ((Displayable)this.gameCanvas).getWidth(), ((Displayable)this.gameCanvas).getHeight());
                graphics.setColor(4801660);
                final int height2 = GameCanvas.font.getHeight();
                graphics.drawImage(this.background, ((Displayable)this.gameCanvas).getWidth() - this.background.getWidth() >> 1, ((Displayable)this.gameCanvas).getHeight() - this.background.getHeight() >> 1, 0);
                graphics.drawString("\u662f", 0, ((Displayable)this.gameCanvas).getHeight() - height2, 0);
                final String s = "\u5426";
                graphics.drawString(s, ((Displayable)this.gameCanvas).getWidth() - GameCanvas.font.stringWidth(s), ((Displayable)this.gameCanvas).getHeight() - height2, 0);
                final String s2 = "\u9ed8\u8ba4\u5426";
                graphics.drawString(s2, ((Displayable)this.gameCanvas).getWidth() - GameCanvas.font.stringWidth(s2) >> 1, ((Displayable)this.gameCanvas).getHeight() - height2, 0);
                return;
            }
            case 7: {
                GameScreen.drawMessageBox(graphics);
                return;
            }
            case 8: {
                GameScreen.drawMessageBox(graphics);
                return;
            }
            case 78: {
                drawHelpScreen(graphics);
                return;
            }
            case 79: {
                drawAboutScreen(graphics);
                return;
            }
            case 122: {
                drawSaveScreen(graphics);
                return;
            }
            case 80: {
                drawMusicScreen(graphics);
                return;
            }
            // Credits roll. For the first frames, while fadeCounter goes from 10 to 0, it draws
            // 5-pixel-high bars every 10 pixels across the width, their count rounded up (a
            // 176-wide canvas gives 18), and leaves without moving text.
            case 81:
            case 82: {
                final int color2 = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, ((Displayable)this.gameCanvas).getWidth(), ((Displayable)this.gameCanvas).getHeight());
                final int height3 = GameCanvas.font.getHeight();
                final int n = ((Displayable)this.gameCanvas).getWidth() - 10;
                int n2 = ((Displayable)this.gameCanvas).getWidth() / 10;
                if (((Displayable)this.gameCanvas).getWidth() % 10 != 0) {
                    ++n2;
                }
                if (this.fadeCounter >= 0) {
                    for (int i = 0; i < n2; ++i) {
                        graphics.fillRect(i * 10, 0, this.fadeCounter, 5);
                    }
                    --this.fadeCounter;
                    break;
                }
                final int n3 = ((Displayable)this.gameCanvas).getHeight() - 5;
                final int n4 = ((Displayable)this.gameCanvas).getWidth() - n >> 1;
                // Text is drawn only while scrollOffset is above -900, clipped below the 5-pixel
                // top band; a line is drawn only when its y lies between 5 - fontHeight and the
                // canvas height plus fontHeight.
                if (this.scrollOffset > -900) {
                    graphics.setClip(0, 5, ((Displayable)this.gameCanvas).getWidth(), n3);
                    graphics.setColor(255, 255, 255);
                    for (int j = 0; j < MainMenu.textLines.length; ++j) {
                        if (this.scrollOffset + j * height3 > 5 - height3) {
                            if (this.scrollOffset + j * height3 < ((Displayable)this.gameCanvas).getHeight() + height3) {
                                graphics.drawString(MainMenu.textLines[MainMenu.scrollIndex + j], n4, this.scrollOffset + j * height3, 0);
                            }
                        }
                    }
                    graphics.setClip(0, 0, ((Displayable)this.gameCanvas).getWidth(), ((Displayable)this.gameCanvas).getHeight());
                }
                this.scrollOffset -= 2;
                // The roll ends once the last line has passed above the top band. Example: 30
                // lines of 16 pixels end when scrollOffset drops below 5 - 480 = -475; the canvas
                // is then asked for state 1 with parameter 21.
                if (this.scrollOffset < 5 - MainMenu.textLines.length * height3) {
                    MainMenu.textLines = null;
                    this.gameCanvas.nextState = 1;
                    this.gameCanvas.nextParam = 21;
                }
                GameScreen.drawCorners(graphics, true, true);
                graphics.setColor(color2);
                return;
            }
            case 83: {
                return;
            }
            // Scrolling text: lines are drawn from scrollY, then black bands over the top 60
            // pixels and the bottom row mask them, and two labels are drawn in the bottom corners.
            case 93: {
                final int color3 = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, ((Displayable)this.gameCanvas).getWidth(), ((Displayable)this.gameCanvas).getHeight());
                graphics.setColor(255, 255, 255);
                final int height4 = GameCanvas.font.getHeight();
                for (int k = 0; k < this.wrappedLines.length; ++k) {
                    graphics.drawString(this.wrappedLines[k], 5, this.scrollY + k * height4, 0);
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, ((Displayable)this.gameCanvas).getWidth(), 60);
                graphics.fillRect(0, ((Displayable)this.gameCanvas).getHeight() - height4, ((Displayable)this.gameCanvas).getWidth(), height4);
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u53bb\u770b\u770b", 0, ((Displayable)this.gameCanvas).getHeight() - height4, 0);
                graphics.drawString("\u9000\u51fa", ((Displayable)this.gameCanvas).getWidth() - GameCanvas.font.stringWidth("\u9000\u51fa"), ((Displayable)this.gameCanvas).getHeight() - height4, 0);
                graphics.setColor(color3);
                return;
            }
        }
    }
    
    /**
     * Draws the three save slots as 41-pixel boxes 46 pixels apart inside a 180 by 222 frame, with
     * a double outline on the selected slot. A named slot shows its name wrapped to 128 pixels and
     * clipped to its box; an empty slot shows one fixed string for slot 2 and another for slots 0
     * and 1.
     */
    static void drawSaveScreen(final Graphics graphics) {
        GameScreen.drawBackground(graphics);
        final int width = ((Displayable)GameScreen.canvas).getWidth();
        final int height = ((Displayable)GameScreen.canvas).getHeight();
        final int height2 = GameCanvas.font.getHeight();
        final int n = width - 180 >> 1;
        final int n2 = height - 222 >> 1;
        GameScreen.drawScrollFrame(graphics, n, n2, 180, 222);
        Util.drawRegion(graphics, GameScreen.panelImage, 0, 104, 59, 25, 2, (width - 118) / 2, n2 + 17, 0);
        Util.drawRegion(graphics, GameScreen.panelImage, 0, 104, 59, 25, 0, width / 2, n2 + 17, 0);
        Util.drawRegion(graphics, GameScreen.iconImages[1], 0, 153, 71, 17, 0, (width - 71) / 2, n2 + 20, 0);
        final int n3 = n + 2;
        final int n4 = n2 + 15;
        GameScreen.drawDialogBox(graphics, n3 + 15, n4 + 36, 146, 150, true);
        for (byte b = 0; b < 3; ++b) {
            GameScreen.drawInfoBox(graphics, n3 + 22, n4 + 44 + b * 46, 132, 41);
            if (b == GameScreen.saveSlot) {
                graphics.setColor(6291446);
                graphics.drawRect(n3 + 19, n4 + 41 + b * 46, 138, 47);
                graphics.drawRect(n3 + 20, n4 + 42 + b * 46, 136, 45);
            }
            graphics.setColor(8279354);
            if (GameScreen.saveNames[b] != null && !GameScreen.saveNames[b].equals("")) {
                final String s = GameScreen.saveNames[b];
                final int n5 = 128;
                final String[] wrapText = Util.wrapText(s, n5, GameCanvas.font.stringWidth("\u4e00"));
                graphics.setClip(n3 + 23, n4 + 45 + b * 46, 130, 39);
                for (byte b2 = 0; b2 < wrapText.length; ++b2) {
                    if (b == GameScreen.saveSlot) {
                        // Only the selected slot's text is shifted up by tick, so its name scrolls
                        // while the others stay still.
                        Util.drawText(graphics, wrapText[b2], n3 + 25, n4 + 49 + b * 46 + b2 * height2 - MainMenu.tick, 0, GameCanvas.font);
                    }
                    else {
                        Util.drawText(graphics, wrapText[b2], n3 + 25, n4 + 49 + b * 46 + b2 * height2, 0, GameCanvas.font);
                    }
                }
                // tick is raised here once per paint and also in update, so the scroll advances
                // two pixels per frame.
                if (b == GameScreen.saveSlot) {
                    ++MainMenu.tick;
                }
                // When the text has fully scrolled out, tick becomes -41 so it comes back in from
                // just below the 41-pixel box. Example: two 16-pixel lines reset once tick passes
                // 32.
                if (b == GameScreen.saveSlot && MainMenu.tick > wrapText.length * height2) {
                    MainMenu.tick = -41;
                }
                graphics.setClip(0, 0, width, height);
            }
            else {
                graphics.setColor(255, 255, 255);
                if (b == 2) {
                    graphics.drawString("\u81ea\u52a8\u5b58\u6863", (width - GameCanvas.font.stringWidth("\u81ea\u52a8\u5b58\u6863")) / 2, n4 + 44 + b * 46 + (41 - height2 >> 1), 0);
                }
                else {
                    graphics.drawString("\u7a7a", (width - GameCanvas.font.stringWidth("\u7a7a")) / 2, n4 + 44 + b * 46 + (41 - height2 >> 1), 0);
                }
            }
        }
    }
    
    /**
     * Drops the images, wrapped text and the shared instance so the next getInstance builds a
     * fresh menu; garbage collection is requested before and after.
     */
    public final void release() {
        System.gc();
        this.images = null;
        MainMenu.textLines = null;
        MainMenu.instance = null;
        System.gc();
    }
    
    /**
     * Per-frame step: tick wraps to 0 after passing 1000 in every state, and the current state
     * gets its own step.
     */
    public final void update() {
        if (++MainMenu.tick > 1000) {
            MainMenu.tick = 0;
        }
        switch (GameScreen.state) {
            case 7: {
                GameScreen.updateMessage();
                break;
            }
            case 8: {
                GameScreen.ensureReady();
                break;
            }
            case 80: {
                // The volume screen's frame counter drives the bobbing of its arrows.
                if (++GameScreen.frame > 1000) {
                    GameScreen.frame = 0;
                    break;
                }
                break;
            }
            case 21: {
                ++this.animTick;
                if (this.animTick > 1000) {
                    this.animTick = 0;
                    break;
                }
                break;
            }
            case 93: {
                // The text moves up one pixel per frame and restarts at the bottom edge once its
                // last line passes y 60. Example: 10 lines of 16 pixels restart when scrollY goes
                // below 60 - 160 = -100.
                --this.scrollY;
                if (this.scrollY < 60 - this.wrappedLines.length * GameCanvas.font.getHeight()) {
                    this.scrollY = this.gameCanvas.getHeight();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Prepares the title menu: releases the prompt background, reads the stored pay setting, loads
     * the five title pictures, resets the cursor, enters loading and starts or stops music.
     */
    private void initMenu() {
        this.background = null;
        final String text = Util.readSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("pay").toString());
        if (text != null && !text.equals("")) {
            // The setting has the form a&b: a goes to RewardMenu.reservedInt and b to
            // RewardMenu.tickCounter, so "3&120" gives 3 and 120. With '&' missing or first,
            // reservedInt becomes 0; with no '&' the whole string goes to tickCounter. A part that
            // is not a number throws NumberFormatException from parseInt, which is not caught
            // here.
            final int index = text.indexOf("&");
            String substring = "0";
            if (index > 0) {
                substring = text.substring(0, index);
            }
            RewardMenu.reservedInt = Integer.parseInt(substring);
            final int n = index + 1;
            final int length = text.length();
            if (length > n) {
                RewardMenu.tickCounter = Integer.parseInt(text.substring(n, length));
            }
        }
        this.images = new Image[5];
        for (byte b = 0; b < this.images.length; ++b) {
            // Each slot is null at this point, so every picture is loaded fresh from its numbered
            // path.
            this.images[b] = Util.loadImage(this.images[b], new StringBuffer("/mainmenu/m").append(b).append(".png").toString());
        }
        this.selection = 0;
        GameScreen.enterLoading(false);
        GameScreen.lastScene = 5;
        // Music plays at a positive volume. Zero stops playback.
        if (GameScreen.volume > 0) {
            // Here the track is set to play once; the volume screen sets a loop count of -1
            // instead.
            GameScreen.soundPlayer.setLoopCount(1);
            GameScreen.soundPlayer.setVolume(GameScreen.volume);
            GameScreen.soundPlayer.play();
        }
        else {
            GameScreen.soundPlayer.stop();
        }
    }
    
    final void start() {
        this.initMenu();
    }
    
    /**
     * Enters the sound prompt (state 0) and loads its background; initMenu releases it when the
     * prompt is left.
     */
    final void showLanguage() {
        GameScreen.state = 0;
        this.background = Util.loadImage(this.background, "/es.png");
    }
    
    /**
     * Draws the volume screen in a 140-pixel-wide frame, two font rows plus 40 tall, growing from
     * the centre over five drawMode steps. Once full it shows the music row with level bars,
     * arrows on both sides when that row is selected, the return row below, and the cursor image
     * beside the row at optionIndex.
     */
    static void drawMusicScreen(final Graphics graphics) {
        final int color = graphics.getColor();
        final int height = GameCanvas.font.getHeight();
        final int n = height + height + 40;
        final int n2 = ((Displayable)GameScreen.canvas).getWidth() - 140 >> 1;
        final int n3 = ((Displayable)GameScreen.canvas).getHeight() - n >> 1;
        GameScreen.drawScrollFrame(graphics, n2 + (140 - 140 * GameScreen.drawMode / 5) / 2, n3 + (n - n * GameScreen.drawMode / 5) / 2, 140 * GameScreen.drawMode / 5, n * GameScreen.drawMode / 5);
        if (GameScreen.drawMode < 5) {
            ++GameScreen.drawMode;
        }
        if (GameScreen.drawMode >= 5) {
            int n4 = n2 + 20;
            final String s = "\u97f3\u4e50";
            graphics.setColor(16182166);
            final int n5 = n3 + 5;
            graphics.drawString(s, n4, n5 + 13, 0);
            n4 += 50;
            if (MainMenu.optionIndex == 0) {
                Util.drawAnimFrame(GameScreen.canvas, graphics, GameScreen.arrowImage2, n4 + GameScreen.frame / 5 % 2, n5 + 13 + (20 - GameScreen.arrowImage2.getHeight() >> 1), 8, 14, 0);
            }
            n4 += 10;
            // volume bars: filled up to the current level, outlined above it
            final int barX = n4;
            final int barY = n5 + 14;
            // Level is volume / 20, so volume 60 fills bars 1 to 3 and outlines bars 4 and 5. Bar
            // b is 4 wide and 4b tall at x offset 6b, and all bars share the bottom edge barY +
            // 20.
            final int level = GameScreen.volume / 20;
            final int barColor = graphics.getColor();
            for (byte b = 1; b < 6; ++b) {
                if (b <= level) {
                    graphics.setColor(16729444);
                    graphics.fillRect(barX + (b * 3 << 1), barY + (5 - b << 2), 4, b << 2);
                }
                else {
                    graphics.setColor(16729444);
                    graphics.drawRect(barX + (b * 3 << 1), barY + (5 - b << 2), 4, b << 2);
                }
            }
            graphics.setColor(barColor);
            // The right arrow sits 42 pixels past the start of the bars, clear of bar 5 at offset
            // 30.
            n4 += 42;
            if (MainMenu.optionIndex == 0) {
                Util.drawAnimFrame(GameScreen.canvas, graphics, GameScreen.arrowImage2, n4 - GameScreen.frame / 5 % 2, n5 + 13 + (20 - GameScreen.arrowImage2.getHeight() >> 1), 8, 14, 1);
            }
            final int n6 = n2 + 20;
            final String s2 = "\u8fd4\u56de";
            graphics.setColor(16182166);
            graphics.drawString(s2, n6, n5 + 13 + height, 0);
            graphics.drawImage(GameScreen.cursorImage, n2 + 3, n5 + 14 + MainMenu.optionIndex * height, 0);
        }
        GameScreen.drawCorners(graphics, true, true);
        graphics.setColor(color);
    }
    
    /**
     * Opens the volume screen on the music row, storing the state to return to in
     * GameScreen.optionsReturnState and restarting the opening animation.
     */
    static void openOptions(final int counter) {
        GameScreen.optionsReturnState = counter;
        MainMenu.optionIndex = 0;
        GameScreen.state = 80;
        GameScreen.drawMode = 1;
    }
    
    /**
     * Key handler for the volume screen. Left and right change volume by 20, only on the music
     * row, clamped to 0 and maxVolume, then restart looping playback at the new level or stop at
     * 0. Example: 20 minus 20 gives 0 and stops the player, while 100 plus 20 is clamped to 100.
     * Confirm keys and -7 return to optionsReturnState; up and down switch rows.
     */
    static void handleOptionsKey(final int n) {
        switch (n) {
            case -3:
            case 52: {
                if (MainMenu.optionIndex == 0) {
                    GameScreen.volume -= 20;
                    if (GameScreen.volume < 0) {
                        GameScreen.volume = 0;
                    }
                    if (GameScreen.volume > 0) {
                        GameScreen.soundPlayer.setLoopCount(-1);
                        GameScreen.soundPlayer.setVolume(GameScreen.volume);
                        GameScreen.soundPlayer.play();
                        break;
                    }
                    GameScreen.soundPlayer.stop();
                    break;
                }
                break;
            }
            case -7:
            case -6:
            case -5:
            case 53: {
                GameScreen.state = GameScreen.optionsReturnState;
                break;
            }
            case -2:
            case 56: {
                ++MainMenu.optionIndex;
                if (MainMenu.optionIndex > 1) {
                    MainMenu.optionIndex = 0;
                    break;
                }
                break;
            }
            case -4:
            case 54: {
                if (MainMenu.optionIndex == 0) {
                    GameScreen.volume += 20;
                    if (GameScreen.volume >= MainMenu.maxVolume) {
                        GameScreen.volume = (byte)MainMenu.maxVolume;
                    }
                    if (GameScreen.volume > 0) {
                        GameScreen.soundPlayer.setLoopCount(-1);
                        GameScreen.soundPlayer.setVolume(GameScreen.volume);
                        GameScreen.soundPlayer.play();
                        break;
                    }
                    GameScreen.soundPlayer.stop();
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                --MainMenu.optionIndex;
                if (MainMenu.optionIndex < 0) {
                    MainMenu.optionIndex = 1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Starts the credits roll (state 82) from offset 0 with fadeCounter at 10, so the bar intro
     * runs before the text moves.
     */
    final void startCredits() {
        GameScreen.state = 82;
        MainMenu.textLines = null;
        this.scrollOffset = 0;
        this.fadeCounter = 10;
    }
    
    /**
     * Sets state 1 and resets the same credits fields as startCredits.
     */
    final void exitCredits() {
        GameScreen.state = 1;
        MainMenu.textLines = null;
        this.scrollOffset = 0;
        this.fadeCounter = 10;
    }
}
