/*
 * Runs the game's display and main loop. The MIDP event thread delivers keys and menu actions,
 * while a separate game thread loads every resource, then either advances the current Garage each
 * pass or repaints the menu every 50 ms. The two threads meet through the volatile request field:
 * the UI side only sets 1 or 2, so a race is built and released on the game thread alone. Most
 * state is static and shared, including the tables read from /d into this class, Racer and Garage,
 * the texts from /t, the career progress kept in the record store, and the chosen round and car.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and its thread. run loads the shared data, shows the main menu and then
 * either ticks the live Garage or repaints the current menu until gameState is -1. Keys are
 * turned into the codes Menu and Garage switch on: UP 1, LEFT 2, RIGHT 5, DOWN 6, fire 20, soft
 * keys 21 and 22, number keys as they are.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The run loop ends once this is -1.
     */
    public static int gameState;
    /**
     * The current race, or null in the menus; created and released on the game thread.
     */
    public static Garage garage;
    public static int selectedCar;
    public static int currentRound;
    public static boolean inRace;
    public static boolean demoMode;
    public static boolean fading;
    /**
     * Career round to resume, -1 with no career under way: CAREER sets it to 4 the first time and
     * NEXT returns it to -1 after round 8. Saved with the career record.
     */
    public static int unlockedLevel = -1;
    /**
     * Highest car index the race menu offers, listing carNames 0 to unlockedCars; 3 gives four
     * cars.
     */
    public static int unlockedCars = 3;
    public static int fuelFrames;
    /**
     * Seed for random, which load rebuilds once Garage.readState has run.
     */
    public static long randomSeed;
    public static Random random = new Random();
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static String[] strings;
    public static String[] menuTexts;
    public static String[] dialogTexts;
    public static String[] extraTexts;
    public static String[] carNames;
    public static Image titleImage;
    public static byte[] carStats;
    public static byte[] tileData;
    public static byte[] trackMaps;
    public static byte[] damageAmounts;
    public static byte[][] pieceData;
    public static short[][][] sprites;
    /**
     * Fog colour parts that drawSprite blends toward and clearPendingLines halves for outlines.
     */
    public static int fogRed;
    public static int fogGreen;
    public static int fogBlue;
    public static int extraCount;
    public Menu mainMenu;
    public Menu currentMenu;
    public MenuItem nextItem;
    public MenuItem confirmItem;
    private GMIDlet midlet;
    /**
     * Loading bar progress in percent, reset when the loading menu is built and raised by
     * advanceLoading.
     */
    private int loadProgress;
    // 1 loads currentRound, 2 leaves the race; both run on the game thread
    private volatile int request;
    private volatile boolean paused;
    // outlines of the vector shapes drawn this frame: x, y, w, h each
    private static int[] pendingLines = new int[64];
    private static int pendingCount;

    // action ids kept in MenuItem.targetIndex
    private static final int RACE = 1, CAREER = 2, SCHOOL = 3, OPTIONS = 4, EXIT = 5, START = 6, VOLUME = 7,
            UNITS = 8, CONTINUE = 9, QUIT = 10, NEXT = 11, RETRY = 12, MAIN = 13;
    // rounds: 0-3 races, 4 the career demo, 5-8 the career, 9 the driving school
    private static final int DEMO_ROUND = 4, LAST_CAREER_ROUND = 8, SCHOOL_ROUND = 9;

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        Menu.parentCanvas = this;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            // A failed load ends the thread before any menu is shown.
            load();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        showMenu(mainMenu);
        GMIDlet.playSound(0);
        while (gameState != -1) {
            // Requests are consumed here so that building and releasing a Garage happen on this
            // thread; the UI thread sets them in startLevel and on QUIT.
            if (request == 1) {
                request = 0;
                // Particles and a new Garage are set up fresh for each level; loadLevel then reads
                // round currentRound.
                Garage.initParticles(width, height);
                garage = new Garage(this);
                garage.loadLevel();
            } else if (request == 2) {
                request = 0;
                leaveRace();
                showMenu(mainMenu);
                GMIDlet.playSound(0);
            }
            if (garage != null && !paused) {
                // tick returns true when the race is over, which releases it at once; while a race
                // runs this loop does not sleep.
                if (garage.tick()) {
                    leaveRace();
                }
            } else {
                // Menus and a paused race are redrawn about twenty times a second.
                repaint();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private final void leaveRace() {
        // paused is cleared so the next race does not start frozen.
        garage.release();
        garage = null;
        paused = false;
    }

    private static final DataInputStream open(String name) {
        return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }

    private static final byte[] readBytes(DataInputStream in) throws IOException {
        // A short length then that many bytes, the layout DataGenerator's byteTable writes;
        // readFully throws if the stream ends early.
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }

    /**
     * Reads texts, tables, images, sprites and sounds, then builds the main menu.
     */
    private final void load() throws IOException {
        // Screen size is cached once; menus, the load bar and Garage.setScreenSize use it.
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        // Each file is read field for field in the order DataGenerator writes it.
        DataInputStream in = open("/t");
        strings = GMIDlet.readStringArray(in);
        menuTexts = GMIDlet.readStringArray(in);
        dialogTexts = GMIDlet.readStringArray(in);
        extraTexts = GMIDlet.readStringArray(in);
        carNames = GMIDlet.readStringArray(in);
        in.close();
        in = open("/d");
        carStats = readBytes(in);
        tileData = readBytes(in);
        trackMaps = readBytes(in);
        damageAmounts = readBytes(in);
        Racer.baseValues = readBytes(in);
        Racer.defaultValues = readBytes(in);
        Racer.lookupTable = readBytes(in);
        Garage.difficultyMultipliers = readBytes(in);
        fuelFrames = in.readShort();
        // One bend table per piece kind, which loadTrack indexes by kind.
        pieceData = new byte[in.readShort()][];
        for (int i = 0; i < pieceData.length; i++) {
            pieceData[i] = readBytes(in);
        }
        // Vector shapes: per shape a count of entries, per entry a count of shorts, then the
        // shorts; drawSprite reads them as sprites[id].
        sprites = new short[in.readShort()][][];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new short[in.readShort()][];
            for (int j = 0; j < sprites[i].length; j++) {
                sprites[i][j] = new short[in.readShort()];
                for (int k = 0; k < sprites[i][j].length; k++) {
                    sprites[i][j][k] = in.readShort();
                }
            }
        }
        // The last value of /d is the number of generated sprite images /s0, /s1 ...
        GMIDlet.allocateImages(43, in.readShort());
        in.close();
        in = open("/i");
        // The count is a signed byte, so the loop runs only for 1-127 images.
        for (int i = in.readByte(); i > 0; i--) {
            GMIDlet.loadImage(in, in.readByte());
        }
        in.close();
        in = open("/spr");
        // The parts header comes first, then the sprite count and each sprite; typeId keeps the
        // sprite's position in the file.
        GMIDlet.loadPackedData(in);
        AnimatedSprite.initInstances(in.readShort());
        for (int i = 0; i < AnimatedSprite.instances.length; i++) {
            AnimatedSprite sprite = AnimatedSprite.instances[i] = new AnimatedSprite();
            sprite.typeId = i;
            sprite.readResources(in);
        }
        in.close();
        // the start lights, the dust puff and the pit setting slots
        Garage.hudSprite = loadSprite(19);
        Garage.dustSprite = loadSprite(20);
        for (int i = 0; i < Garage.pitSlots.length; i++) {
            Garage.pitSlots[i] = new AnimatedSprite(21);
        }
        in = open("/snd");
        GMIDlet.loadSounds(in);
        in.close();
        GMIDlet.soundEnabled = true;
        // the saved career: Garage's record, then the career level and the cars unlocked
        DataInputStream saved = null;
        try {
            // The store is created on first run and only record 1 is used; a failure before the
            // record is read leaves saved null.
            RecordStore store = RecordStore.openRecordStore("career", true);
            if (store.getNumRecords() > 0) {
                saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Garage reads its part first and is called even with null; the two bytes after it are
        // read in the order save writes them.
        Garage.readState(saved);
        if (saved != null) {
            // readByte is signed, so a stored -1 comes back as -1.
            unlockedLevel = saved.readByte();
            unlockedCars = saved.readByte();
        }
        random = new Random(randomSeed);
        Garage.raceFlags = new boolean[6];
        Garage.setScreenSize(width, height, 0);
        // confirmItem must exist before createMenu can give it to the results menu, and its
        // content can point at mainMenu only once that is built.
        confirmItem = new MenuItem(3, 16, null);
        confirmItem.options = new int[] {9};
        mainMenu = createMenu(0, null);
        confirmItem.content = mainMenu;
        // nextItem carries NEXT, so choosing it runs the career step in handleMenuAction.
        nextItem = new MenuItem(8, (String) null, null);
        nextItem.targetIndex = NEXT;
    }

    /**
     * Stores Garage's state, then unlockedLevel and unlockedCars as bytes, the layout load reads
     * back; the first save adds record 1 and later ones overwrite it. Failures are dropped and the
     * earlier record stays.
     */
    private static final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Garage.writeState(out);
            out.writeByte(unlockedLevel);
            out.writeByte(unlockedCars);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("career", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a sprite of the given instance, loads its images and activates it; load uses it for
     * the start sequence and dust sprites.
     */
    private static final AnimatedSprite loadSprite(int instance) {
        AnimatedSprite sprite = new AnimatedSprite(instance);
        sprite.loadImages(-1);
        sprite.activate();
        return sprite;
    }

    /**
     * Builds menu id: 0 main, 1 race choice, 3 options, 4 pause, 21 career lost, 22 loading, 45
     * race over. A parent adds a right soft key back to it.
     */
    public final Menu createMenu(int id, Menu parent) {
        Menu menu = new Menu(width, height, 42, -1);
        menu.kind = id;
        menu.listener = this;
        switch (id) {
            case 0:
                menu.titleIndex = 18;
                addAction(menu, 0, RACE);
                addAction(menu, 1, CAREER);
                addAction(menu, 2, SCHOOL);
                addAction(menu, 3, OPTIONS);
                addAction(menu, 4, EXIT);
                break;
            case 1: {
                menu.titleIndex = 0;
                // The car choice lists carNames 0 to unlockedCars, and min keeps the preselected
                // car among those.
                Object[] cars = new Object[unlockedCars + 1];
                System.arraycopy(carNames, 0, cars, 0, cars.length);
                addChoice(menu, 5, cars, Math.min(selectedCar, unlockedCars), -1);
                // Track choices 1-4 are rounds 0-3; after a career or school round the selection
                // falls back to the first track.
                addChoice(menu, 6, new Object[] {"1", "2", "3", "4"}, currentRound < 4 ? currentRound : 0, -1);
                addAction(menu, 7, START);
                break;
            }
            case 3:
                menu.titleIndex = 3;
                // Volume has four settings, off then 1-3, kept by GMIDlet under 3; the speed unit
                // is kept under 64.
                addChoice(menu, 9, new Object[] {strings[10], "1", "2", "3"}, GMIDlet.getSoundMode(3), VOLUME);
                addChoice(menu, 11, new Object[] {"km/h", "mph"}, GMIDlet.getSoundMode(64), UNITS);
                break;
            case 4:
                menu.titleIndex = 17;
                addAction(menu, 12, CONTINUE);
                addAction(menu, 13, QUIT);
                break;
            case 21:
                menu.titleIndex = 1;
                menu.addItemWithLabel(2, 20, null);
                addAction(menu, 19, RETRY);
                addAction(menu, 16, MAIN);
                break;
            case 22:
                // Building the loading menu restarts the bar at 0 for each level.
                loadProgress = 0;
                menu.addItemWithLabel(2, 14, null);
                break;
            case 45:
                menu.titleIndex = 15;
                menu.addItem(2, Garage.buildResultText());
                menu.leftSoftItem = confirmItem;
                break;
            default:
                break;
        }
        if (parent != null) {
            // The right soft key returns to parent.
            MenuItem back = new MenuItem(3, 8, parent);
            back.options = new int[] {1};
            menu.rightSoftItem = back;
        }
        menu.resetFocus();
        return menu;
    }

    private static final void addAction(Menu menu, int label, int action) {
        menu.addItemWithLabel(0, label, null).targetIndex = action;
    }

    private static final void addChoice(Menu menu, int label, Object[] values, int selected, int action) {
        MenuItem item = menu.addItemWithLabel(0, label, values);
        item.selectedIndex = selected;
        item.targetIndex = action;
    }

    public final void handleMenuAction(MenuItem item, Menu menu) {
        // Dispatches on the action id each item carries in targetIndex; -1 and any id not listed
        // do nothing.
        switch (item.targetIndex) {
            case RACE:
                showMenu(createMenu(1, mainMenu));
                break;
            case CAREER:
                // On the first career the demo round 4 comes first; otherwise the saved round
                // resumes.
                if (unlockedLevel < DEMO_ROUND) {
                    unlockedLevel = DEMO_ROUND;
                }
                currentRound = unlockedLevel;
                startCareer();
                break;
            case NEXT:
                // a won level (or the demo) moves the career on; a won level's car is unlocked
                if (Garage.lockedCar > unlockedCars) {
                    unlockedCars = Garage.lockedCar;
                }
                // From round 6 this sets currentRound and unlockedLevel to 7; from round 8
                // currentRound becomes 9, past the last career round, so unlockedLevel turns -1
                // and the main menu returns.
                unlockedLevel = ++currentRound > LAST_CAREER_ROUND ? -1 : currentRound;
                // The step out of the demo is not saved; the next save after a career level writes
                // it.
                if (!demoMode) {
                    save();
                }
                if (unlockedLevel == -1) {
                    showMenu(mainMenu);
                    GMIDlet.playSound(0);
                } else {
                    startCareer();
                }
                break;
            case RETRY:
                startCareer();
                break;
            case MAIN:
                showMenu(mainMenu);
                GMIDlet.playSound(0);
                break;
            case SCHOOL:
                currentRound = SCHOOL_ROUND;
                inRace = false;
                Garage.isCareerMode = false;
                demoMode = false;
                startLevel();
                break;
            case OPTIONS:
                showMenu(createMenu(3, mainMenu));
                break;
            case EXIT:
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            case START:
                // Items 0 and 1 are the car and track choices in the order createMenu case 1 adds
                // them, and the track's index is the round.
                selectedCar = ((MenuItem) menu.items.elementAt(0)).selectedIndex;
                currentRound = ((MenuItem) menu.items.elementAt(1)).selectedIndex;
                inRace = true;
                Garage.isCareerMode = false;
                startLevel();
                break;
            case VOLUME:
                GMIDlet.setSoundMode(3, item.selectedIndex);
                break;
            case UNITS:
                GMIDlet.setSoundMode(64, item.selectedIndex);
                break;
            case CONTINUE:
                garage.resume();
                showMenu(null);
                // paused is cleared after the menu is gone, so the loop ticks again only once the
                // race is back on screen.
                paused = false;
                break;
            case QUIT:
                // Only the game thread releases the race, so QUIT just asks for it.
                request = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Starts career level currentRound with its counters cleared; the demo level alone is played
     * in demoMode.
     */
    private final void startCareer() {
        Garage.isCareerMode = true;
        inRace = false;
        // Only round 4 runs in demoMode; RETRY comes here too, so a retried level starts its
        // counters from zero.
        demoMode = currentRound == DEMO_ROUND;
        Garage.careerWins = 0;
        Garage.careerBonus = 0;
        Garage.careerBestLaps = 0;
        startLevel();
    }

    /**
     * Shows the loading bar and has the game thread load currentRound.
     */
    private final void startLevel() {
        // The loading menu is shown before request is set, so the bar is on screen while the game
        // thread builds the level.
        showMenu(createMenu(22, null));
        request = 1;
    }

    public final void showMenu(Menu menu) {
        // The title image is loaded on demand: only titled menus need it and unloadAll may have
        // freed it; a failed load leaves menus without a title.
        if (menu != null && menu.titleIndex >= 0 && titleImage == null) {
            try {
                titleImage = GMIDlet.loadImage(open("/title"), -1);
            } catch (IOException e) {
            }
        }
        currentMenu = menu;
        repaint();
    }

    public final void advanceLoading(int percent) {
        // The bar clamps at 100 when drawn, so sums above 100 show a full bar.
        loadProgress += percent;
        release();
    }

    /**
     * Draws the frame now; Garage.tick calls it once per frame.
     */
    public final void release() {
        repaint();
        // serviceRepaints blocks until paint has run, so the frame is on screen when this returns.
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        GMIDlet.graphics = g;
        // Translation and clip are reset before and after the race render, so the menu draws in
        // screen coordinates whatever render left set.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        Menu menu = currentMenu;
        // The race shows when no menu is up, and under a menu while fading, when the menu also
        // skips its background so the race stays visible.
        if (garage != null && (menu == null || fading)) {
            garage.render();
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);
        }
        if (menu == null) {
            return;
        }
        if (!fading) {
            g.setColor(0x102040);
            g.fillRect(0, 0, width, height);
        }
        if (titleImage != null && menu.titleIndex >= 0) {
            GMIDlet.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (menu.kind == 22) {
            g.setColor(0xffd040);
            g.drawRect(10, centerY + 20, width - 21, 8);
            // The fill follows loadProgress: at 50 on a 176-wide screen it is 152 * 50 / 100 = 76
            // pixels.
            g.fillRect(12, centerY + 22, (width - 24) * Math.min(loadProgress, 100) / 100, 5);
        }
        menu.paint(g);
    }

    private final int translateKey(int keyCode) {
        // Non-negative codes such as number keys pass unchanged; soft keys -6 and -7 become 21 and
        // 22; other codes go through getGameAction, where FIRE becomes 20 and UP, LEFT, RIGHT and
        // DOWN keep their values 1, 2, 5 and 6.
        if (keyCode >= 0) {
            return keyCode;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 15 - keyCode;
        }
        int action = getGameAction(keyCode);
        return action == FIRE ? 20 : action;
    }

    protected final void keyPressed(int keyCode) {
        int key = translateKey(keyCode);
        // A shown menu takes every key, and the race sees keys only when none is up; there key 21
        // pauses unless the HUD buttons are hidden.
        if (currentMenu != null) {
            currentMenu.handleKey(key);
        } else if (garage != null) {
            if (key == 21 && !garage.hideHudButtons) {
                hideNotify();
            } else {
                garage.pressKey(key);
            }
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        // Releases matter only to a running race with no menu.
        if (garage != null && currentMenu == null) {
            garage.releaseKey(translateKey(keyCode));
        }
    }

    /**
     * Freezes a running race behind the pause menu.
     */
    protected final void hideNotify() {
        // The guards keep a second call from pausing twice or pausing in the menus; the platform
        // calls this when the canvas is hidden, and keyPressed calls it for the pause key.
        if (garage != null && !paused && currentMenu == null) {
            paused = true;
            garage.pause();
            showMenu(createMenu(4, null));
        }
    }

    public static final DataInputStream openLevelStream(int round) throws IOException {
        DataInputStream in = open("/l");
        // Leaves the stream at round's record in /l; the caller reads the level and closes it.
        Garage.skipTrackData(in, round);
        return in;
    }

    /**
     * Reads a /trx record: the piece kinds, a slope per piece and the three minimap offsets. Each
     * piece adds pieceData[kind].length segments whose bends come from pieceData.
     */
    public static final void loadTrack(int record, DataInputStream in) throws IOException {
        // Piece kinds come first, and the segment count sums their pieceData lengths so both
        // arrays are sized before filling.
        byte[] pieces = Garage.pieceIndexes = readBytes(in);
        int length = 0;
        for (int i = 0; i < pieces.length; i++) {
            length += pieceData[pieces[i]].length;
        }
        Garage.trackLength = length;
        Garage.trackDx = new byte[length];
        Garage.trackDy = new byte[length];
        int pos = 0;
        // Slope bytes follow all piece kinds, one per piece, and apply to each of its segments;
        // pieces {0, 1} give 100 segments, 20 straight and then 80 alternating 0 and -1.
        for (int i = 0; i < pieces.length; i++) {
            byte slope = in.readByte();
            byte[] bends = pieceData[pieces[i]];
            for (int j = 0; j < bends.length; j++, pos++) {
                Garage.trackDx[pos] = bends[j];
                Garage.trackDy[pos] = slope;
            }
        }
        Garage.hudOffsets = new int[3];
        for (int i = 0; i < 3; i++) {
            Garage.hudOffsets[i] = in.readShort();
        }
    }

    /**
     * Draws vector shape id with its bottom centre at (x, y). Each kind-8 entry is a filled
     * rectangle {8, 0xRGB, top, left, bottom, right} in 128ths, scaled by 128 / size and tinted
     * toward the fog colour as size grows with distance; its outline waits for
     * clearPendingLines.
     */
    public static final void drawSprite(Graphics g, int id, int x, int y, int size, int startX, int startY) {
        short[][] shape = sprites[id];
        // fog runs from 0 at size 130 to 100 at size 1100; size 615 gives 485 * 100 / 970 = 50,
        // halfway to the fog colour.
        int fog = (size - 130) * 100 / 970;
        for (int i = 0; i < shape.length; i++) {
            short[] e = shape[i];
            if (e[0] != 8) {
                continue;
            }
            // The colour is 12-bit 0xRGB, and each nibble times 17 spans 0-255, so 0xC22 becomes
            // 204, 34, 34.
            int red = (e[1] >> 8 & 15) * 17;
            int green = (e[1] >> 4 & 15) * 17;
            int blue = (e[1] & 15) * 17;
            g.setColor(red + (fogRed - red) * fog / 100, green + (fogGreen - green) * fog / 100,
                    blue + (fogBlue - blue) * fog / 100);
            // Coordinates divide by size: shape 0 at size 256 spans x - 10 to x + 10, with w =
            // 5120 / 256 + 1 = 21.
            int left = x + e[3] / size;
            int top = y + e[2] / size;
            int w = (e[5] - e[3]) / size + 1;
            int h = (e[4] - e[2]) / size + 1;
            g.fillRect(left, top, w, h);
            // pendingLines holds 16 rectangles; shapes beyond that are filled but not outlined.
            if (pendingCount < pendingLines.length) {
                pendingLines[pendingCount++] = left;
                pendingLines[pendingCount++] = top;
                pendingLines[pendingCount++] = w;
                pendingLines[pendingCount++] = h;
            }
        }
    }

    /**
     * Outlines the shapes drawn since the last call and forgets them.
     */
    public static final void clearPendingLines() {
        Graphics g = GMIDlet.graphics;
        // Outlines use half of each fog part and the Graphics saved by paint.
        g.setColor(fogRed >> 1, fogGreen >> 1, fogBlue >> 1);
        for (int i = 0; i < pendingCount; i += 4) {
            g.drawRect(pendingLines[i], pendingLines[i + 1], pendingLines[i + 2], pendingLines[i + 3]);
        }
        pendingCount = 0;
    }

    /**
     * Frees what only the menus use; showMenu loads it back.
     */
    public static final void unloadAll() {
        titleImage = null;
    }
}
