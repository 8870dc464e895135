/*
 * Runs one race screen. loadLevel reads the level's resource streams into the static track,
 * object, racer and script tables, and ends by calling resetState and resume. After that the host
 * alternates two calls. tick advances input, scripts, road geometry, the start sequence or driving
 * physics, rival updates, object hits and the pit stop. render draws the road row by row from the
 * rowY and rowShift arrays that updateTrack rebuilds each tick, then racers, effects and the HUD.
 * Open messages, running scripts and the pit stop each take over tick until they finish. endRace
 * queues the result pages, showResults hands control back to the menus, and release frees
 * everything.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mixes static state that the rest of the program reads with per-instance race state. The
 * constructor publishes the live object through instance, and release sets it back to null.
 */
public final class Garage {
    /**
     * All racers in current standing order. sortRacers reorders it each driving tick so cars[0]
     * leads. loadLevel fills it with the rivals and puts playerCar in the last slot before the
     * first sort.
     */
    public static Racer[] cars;
    /**
     * For each screen row, counted from the nearest, the distance ahead in segments at which that
     * row ends. updateTrack sums curvature over the segments between consecutive entries, and the
     * last entry, 165, becomes segmentCount.
     */
    public static final short[] segmentLengths;
    /**
     * Per-row divisor for the curvature summed in that row, where 128 leaves it unchanged.
     * updateTrack shifts sums left by 7 before dividing, so at row 18 (166) a bend sum of 19
     * becomes 2432 / 166 = 14, and far rows bend less per segment.
     */
    private static final short[] scaleTable;
    /**
     * Picks which of the road image's two strips each row uses. render reads entry row +
     * (segmentPos & 7), so the pattern scrolls one step per segment, and the table must hold at
     * least visibleRows + 7 entries.
     */
    private static final byte[] bendTable;
    /**
     * Sideways steering step for each speed band of 10: velocity 45 uses index 4 and steps 6. tick
     * clamps faster or negative speeds to the last entry.
     */
    private static final byte[] shiftTable;
    /**
     * Frames of sideways coasting that tick starts when steering is released. loadLevel takes it
     * from option tag 0 and falls back to 5; script drive commands set it to 0.
     */
    private static int delayFrames;
    /**
     * Scale passed to GameCanvas.drawSprite for vector-shaped objects, indexed by the row drawObject
     * receives. It has 20 entries.
     */
    private static final short[] sizeTable;
    /**
     * Maps a distance ahead, in segments, to its screen row. resetState builds it once from
     * segmentLengths: distances 0, 1, 2, 3-4 and 5-6 map to rows 0, 1, 2, 3 and 4.
     */
    public static byte[] segmentIndex;
    public static int segmentCount;
    /**
     * Offset that puts playerCar at the horizontal screen centre. render sets it each frame, and
     * checkObjectHit reuses the last value to place pickup pops.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Screen y of the top of the road image, screenHeight - rowCount + 1. Sky, ground and the
     * horizon tile meet here.
     */
    private static int horizonY;
    /**
     * Three counters saved by writeState. [0] counts type-0 pickups, [1] is the stock of up-key
     * boosts that tick spends outside career mode, and [2] is the points total shown at the bottom
     * right.
     */
    public static int[] raceScores;
    /**
     * Points by finishing place. buildResultText shows them and credits 100 times the bonus to
     * raceScores[2] for the type-0 racer.
     */
    public static final int[] positionBonus;
    public static int[] savedCounters;
    private GameCanvas canvas;
    private boolean paused;
    /**
     * Set by script command 0, and cleared by command 1, command 10, command 6 and the start step.
     * While set, key events are dropped unless a message is open.
     */
    private boolean inputLocked;
    /**
     * Current time masked to 31 bits, refreshed at the top of every tick. Pause bookkeeping
     * subtracts pauseStart from it.
     */
    public static int nowMillis;
    public static int frameCount;
    /**
     * Last frame on which tipLines may be drawn. Script command 11 sets it to the next frame, so a
     * tip stays only while the script keeps re-sending it.
     */
    public static int tipEndFrame;
    public static int messageX;
    /**
     * render translates the message box to (messageX, bottomMargin), and setScreenSize removes
     * bottomMargin from the playfield height.
     */
    public static int bottomMargin;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Start time of the race clock. Paused spans are not counted; instead they are added to this
     * value when the clock resumes.
     */
    public long raceTimeMillis;
    /**
     * nowMillis when the clock stopped, or 0 while it runs.
     */
    public long pauseStart;
    public int skyColor;
    public int groundColor;
    /**
     * Read from the level stream. render uses it only as the fill colour of the road bands.
     */
    public int bandColor;
    public int bgTileWidth;
    /**
     * Half the drivable width around trackBaseX, computed as applyDrag of half the road image
     * width less 12. Past it the player is off the road.
     */
    public static int rangeX;
    public int segmentWidth;
    /**
     * Divisor in applyDrag's narrowing; loadLevel sets 186.
     */
    public int dragDivisor;
    /**
     * Number of road rows drawn: half of rowCount, because the road image stacks two strips.
     */
    public static int visibleRows;
    /**
     * Row count that drawObject maps onto an object's list of size steps; resetState sets 22.
     */
    public static int progressScale;
    /**
     * Per object type, filled by loadTrackImages. imageType is the behaviour code checkObjectHit
     * switches on. imageData holds either four-byte groups (x, y, width, height of each size step
     * inside the image) or, when index 3 is -1, a vector shape id at index 1.
     */
    public Image[] images;
    public byte[][] imageData;
    public byte[] imageType;
    /**
     * Segments per lap; all track positions wrap at this value.
     */
    public static int trackLength;
    /**
     * Sideways bend per segment. updateTrack sums it per row, and tick adds it to trackBaseX for
     * every segment passed. trackDy is the matching vertical value used for row heights.
     */
    public static byte[] trackDx;
    public static byte[] trackDy;
    /**
     * Parallel arrays walked in index order by updateTrack and checkObjectHit, which expect
     * positions to rise with the index. objectTypes indexes the image tables and becomes -1 once
     * collected. objectOffsets is the lateral offset after loadLevel's 1.5 scaling.
     */
    public byte[] objectTypes;
    public short[] objectOffsets;
    public short[] objectPositions;
    /**
     * Kinds of track pieces along the lap. drawTrack walks them for the minimap, and applySteer
     * checks the player's current piece for kind 0.
     */
    public static byte[] pieceIndexes;
    /**
     * x of the road centre under the player. Each segment passed adds its trackDx, so bends drift
     * the road sideways and the player must steer to stay within rangeX.
     */
    public static int trackBaseX;
    /**
     * Bend drift gathered since the last recentering. tick subtracts it from playerCar.targetLane
     * once the player drives straight on the road.
     */
    public static int trackBaseOffset;
    public static int objectCount;
    public static Racer playerCar;
    /**
     * Distances from the player's posX to its left and right edges, taken from getLeft and
     * getRight. leftLimit and rightLimit are copies used by canHit for vector shapes.
     */
    public static int leftBound;
    public static int rightBound;
    public static int leftLimit;
    public static int rightLimit;
    public static Racer[] rivalCars;
    public static byte[] difficultyMultipliers;
    public static byte[] levelBytes;
    public static byte totalLaps;
    /**
     * Starting heading for drawTrack, one of movePoint's eight directions.
     */
    public static byte trackDirection;
    /**
     * Career goals met. showResults copies this array reference into raceFlags.
     */
    public static boolean[] goalReached;
    /**
     * Selects the driving rules tick and checkObjectHit apply: 1 and 2 enable timed boost windows,
     * 3 the fire-key switch to sequence 21/22, 4 the nitro gauge, 5 the steer-away test. In career
     * mode loadLevel sets index 0 and the car's own index.
     */
    public static boolean[] raceFlags;
    /**
     * Gauge from 0 to 100 that fills by one per driving tick under raceFlags[4]. A full gauge lets
     * one type 2/3 obstacle pass without harm and empties the gauge.
     */
    public static int nitroLevel;
    /**
     * Switches the player to the alternative animation set (sequences 16-20). It also makes the up
     * key start brakeFrames instead of a boost.
     */
    public static boolean gearHigh;
    /**
     * Ticks left in the window during which the up key fires a timed boost; -1 when closed.
     */
    public static int boostTimer;
    public int currentTile;
    /**
     * Player's segment within the lap. distanceAccum is the same position in sixteenths, and
     * lastSegmentPos is the position before this tick's advance.
     */
    public int segmentPos;
    public int distanceAccum;
    public int lastSegmentPos;
    /**
     * Number of two-pixel rows in the road image, i.e. half its height.
     */
    public static int rowCount;
    /**
     * 2 while off the road on the right, 4 on the left, otherwise -1. It selects the warning image
     * cell and quadruples steering back toward the road.
     */
    public static int penaltyType;
    /**
     * Sprite shown after a lap with an empty tank or a failed part. The fire key hides it and
     * queues script 1.
     */
    public static AnimatedSprite startLight;
    /**
     * Start-sequence counter that script command 4 sets to 45. Sounds play when it reaches 30, 15
     * and 0.
     */
    public static int hintFrames;
    public static Garage instance;
    /**
     * First visible line of messageLines; it moves in steps of two.
     */
    private int scrollLine;
    public String[] messageLines;
    /**
     * -1 until render measures the box for the current message.
     */
    private int messageBoxHeight = -1;
    /**
     * Frame before which the forward paging keys are ignored, set 15 frames after showMessage.
     */
    public static int messageUntilFrame;
    /**
     * First object not behind segmentPos, where updateTrack starts scanning.
     */
    private int objectCursor;
    /**
     * Next object checkObjectHit waits for. endRace sets -100 so tick's range test skips hits.
     */
    public int objectIndex;
    /**
     * Car id from option tag 1, or -1 when that car is already unlocked.
     */
    public static byte lockedCar;
    /**
     * Ticks of decaying sideways push. steerDir gives its sign and is 0 while the player steers.
     */
    private int kickFrames;
    public int steerDir;
    /**
     * Cruise target speed. maxSpeed is the boost target, 115% of cruise. nominalSpeed is the
     * undamaged maxSpeed, which guards the one-time speed cut.
     */
    public static int baseSpeed;
    public static int maxSpeed;
    public static int nominalSpeed;
    /**
     * Condition of four parts, from 0 to 100. damage lowers them and exitPit restores them.
     */
    public static int[] damageLevels;
    /**
     * Ticks before damage can be applied again.
     */
    public static int damageCooldown;
    /**
     * Added to playerCar.velocityFixed each tick while speeding up, in sixteenths of a speed unit.
     * Boosts quadruple it and baseAccel is the normal value.
     */
    public static int accelRate;
    public static int baseAccel;
    public static int speedTarget;
    /**
     * Boost ticks left while boosting is set.
     */
    public int boostFrames;
    public boolean boosting;
    /**
     * -1 when idle. While positive it forces animation offset 3, and reaching exactly 0 may toggle
     * gearHigh.
     */
    public int brakeFrames;
    /**
     * Turn deferred by applySteer: pendingGear is the sequence to return to, and pendingShift is
     * the sideways speed to apply once the car is straight.
     */
    public static int pendingGear;
    public static int pendingShift;
    /**
     * Pickup pop animation. popTimer counts 5 down to 0, popType is the object type to draw,
     * and the base and delta fields give the start point and the move per step.
     */
    private int popTimer;
    private int popType;
    private int popX;
    private int popY;
    private int popDx;
    private int popDy;
    /**
     * Gated section: inRange is set between start and end markers. rangeStart and rangeEnd are
     * segments ahead, with -1 for an end not yet seen. Gates are drawn every 7 segments inside it.
     */
    private boolean inRange;
    private boolean toggleFlag;
    private int rangeStart;
    private int rangeEnd;
    /**
     * Colour of the farthest gate this frame, alternating between colorA and colorB, which come
     * from option tags 5 and 6.
     */
    private int colorPhase;
    private int colorA;
    private int colorB;
    /**
     * Highest y a gate's top bar may reach, 110 above the playfield bottom.
     */
    private static int hudLimit;
    /**
     * Gate height per road row, 0 for no gate; refilled by updateTrack each tick.
     */
    private byte[] barHeight;
    /**
     * Ticks left after a barrier hit during which steering toward lockDir's side is blocked and
     * bends do not move the road.
     */
    private int lockFrames;
    private int lockDir;
    public int labelY;
    /**
     * Five road colour bands as segment distances ahead. tick shifts them as the player moves and
     * re-places a band 120 segments further once passed.
     */
    public static int[] bandStart;
    public static int[] bandEnd;
    /**
     * Level value; when non-zero, render draws ground and bands as triangles raised by this many
     * pixels at the sides.
     */
    public static int tiltAmount;
    /**
     * Image variant for the pit scenery, indexed by the chosen car.
     */
    private static final byte[] pitPartIndex;
    private int fogColor;
    /**
     * Per-row road geometry from updateTrack: y of each row, its centre shift, up to two packed
     * object indexes, and their 16-bit x shifts.
     */
    public int[] rowY;
    public int[] rowShift;
    public int[] rowSpriteBits;
    private int[] rowSpriteOffsets;
    /**
     * Start-sequence sprite. Script command 4 starts it, command 5 waits for it to end, and tick
     * keeps restarting the race clock while its sequence is 0.
     */
    public static AnimatedSprite hudSprite;
    public static boolean inPitStop;
    public static AnimatedSprite[] pitSlots;
    /**
     * Target setting per pit slot: slot 0 takes 0 or 1, the others 2 or 3.
     */
    public static int[] pitOrder;
    /**
     * Pit-stop phase from 0 to 6, or -1 outside the pit. pitStopEntering and pitStopDone track the
     * shutter bands opening and closing within a phase.
     */
    public static byte pitStopPhase;
    public static byte pitSlotIndex;
    public static boolean pitStopEntering;
    public static boolean pitStopDone;
    /**
     * pitScroll[0] is the shutter band edge moved by scrollPit.
     */
    public static int[] pitScroll;
    public static int pitCrewX;
    /**
     * Tick counter for pit phases 2 and 5; pitTimerTotal keeps phase 5's starting value for the
     * elapsed display.
     */
    public static int pitTimer;
    public static int pitTimerTotal;
    public static byte[] pitTimeData;
    public static byte[] levelTable;
    public static AnimatedSprite pitCrew;
    public static AnimatedSprite[] crewMembers;
    /**
     * Minimap dot colour by car type.
     */
    public static int[] carColors;
    /**
     * Minimap pixels per length unit.
     */
    public static int stepSize;
    public static int[] hudOffsets;
    /**
     * Pit help texts are shown only while this is below 1; phase 3 raises it.
     */
    public static byte pitHintCount;
    public static AnimatedSprite dustSprite;
    private boolean showHud;
    /**
     * Set while the driving step is active, false before the start. Script
     * command 4 clears it and command 6 or the end of the intro sets it.
     */
    private boolean driving;
    public int tipFontId;
    public String[] tipLines;
    /**
     * Extra height below screenHeight included in the HUD clip and flash fill.
     */
    public static int hudExtra;
    /**
     * Bit set of held keys in keyMask's bits. Scripts also write it to simulate presses.
     */
    public int pendingInput;
    /**
     * Count of startScript calls not yet matched by a finished script; tick runs scripts only while
     * it is positive.
     */
    private static int activeScripts;
    /**
     * Set by showResults; tick returns it so the caller can leave the race.
     */
    private boolean finished = false;
    public boolean started;
    public static boolean isCareerMode;
    public static int careerWins;
    public static int careerBonus;
    public static int careerBestLaps;
    private AnimatedSprite marker;
    public AnimatedSprite nitroSprite;
    public AnimatedSprite flameSprite;
    public AnimatedSprite smokeSprite;
    public AnimatedSprite sparkSprite;
    public AnimatedSprite turboSprite;
    public AnimatedSprite sparkleSprite;
    /**
     * Sprite instance for the secondary effects, 17 once an effect object type is present, else
     * -1.
     */
    public static int sparkleIndex;
    /**
     * Set for one frame when the flash sprite fires; render then paints the whole screen white
     * instead of the scene.
     */
    public boolean flashPending;
    public AnimatedSprite flashSprite;
    public int flashTimer;
    /**
     * Hides the normal HUD and bottom button while messages or the pit stop need the keys.
     */
    public boolean hideHudButtons;
    /**
     * Set by the start step; render draws racers only while it is true.
     */
    public boolean showRacers;
    private static int messageCount;
    /**
     * Intro dialog order: messageOrder picks dialogTexts entries and messageIndexes gives each
     * entry's message id.
     */
    private static byte[] messageOrder;
    private static byte[] messageIndexes;
    /**
     * Career result texts (extraTexts ids) and matching message ids. reviewStep splits the entries
     * shown after a win from those shown after a loss.
     */
    private byte[] questionOrder;
    private byte[] reviewOrder;
    private byte reviewStep;
    private static int messageId;
    private static int messageIndex;
    private static int messageEnd;
    private static int messageStep;
    public int pitTextX = 0;
    /**
     * Scripts run by runScript. [0] is the program counter (0 idle, first command at 4), [1]
     * the wait counter, [2] loops done, [3] the loop limit from the data.
     */
    public static short[][] scripts;
    public static Object[] scriptPayloads;
    /**
     * When set, a script keeps running while its message is shown, and the message closes at the
     * script's next command.
     */
    private boolean waitingForKey = false;
    /**
     * Script queued when the race intro ends or starts (option tag 13). Finishing script
     * winScript or loseScript ends the race.
     */
    public int introScript = -1;
    public int winScript = -1;
    public int loseScript = -1;
    private boolean won;
    public boolean scriptWaiting;
    /**
     * 100 particles packed as x | y << 12 | speed << 24.
     */
    public static int[] particles;
    /**
     * Particle effect cycle stage 0-3, driven by updateEffect. effectOffsetA / effectOffsetB is the
     * share of particles drawn.
     */
    private byte effectStage = 0;
    private byte effectType;
    private int effectPeriod;
    private int effectTimer = -1;
    private int effectOffsetA;
    private int effectOffsetB;

    static {
        int[] baseSizes = {22, 17, 6};
        int[] baseOffsets = {22, 44, 50};
        segmentLengths = new short[]{1, 2, 3, 5, 6, 8, 10, 12, 14, 16, 18, 21, 24, 28, 33, 39, 46, 57, 74, 103, 165};
        scaleTable = new short[]{128, 128, 129, 129, 130, 131, 131, 132, 133, 134, 135, 136, 138, 140, 142, 145, 149,
                155, 166, 190, 285};
        bendTable = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1,
                0, 0};
        shiftTable = new byte[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        delayFrames = 5;
        sizeTable = new short[]{130, 136, 148, 156, 164, 172, 180, 190, 200, 210, 230, 255, 290, 330, 400, 500, 620,
                750, 880, 1100};
        // Left null so resetState builds the table on first use and keeps it.
        segmentIndex = null;
        raceScores = new int[3];
        positionBonus = new int[]{10, 8, 6, 4, 2, 0};
        savedCounters = new int[6];
        goalReached = new boolean[6];
        boostTimer = -1;
        penaltyType = -1;
        hintFrames = -1;
        damageLevels = new int[4];
        pendingGear = -1;
        bandStart = new int[5];
        bandEnd = new int[5];
        tiltAmount = 0;
        pitPartIndex = new byte[]{0, 2, 0, 1, 2, 0};
        inPitStop = false;
        pitSlots = new AnimatedSprite[5];
        pitStopPhase = -1;
        pitSlotIndex = 0;
        pitStopEntering = true;
        pitStopDone = false;
        pitScroll = new int[2];
        carColors = new int[]{0xf25c28, 0xe1181f, 0xffd201, 0x30608e, 0xd31f5e, 0xa09f9f};
        activeScripts = 0;
        isCareerMode = false;
        careerWins = 0;
        careerBonus = 0;
        careerBestLaps = 0;
        sparkleIndex = -1;
        particles = new int[100];
    }

    public static final void setScreenSize(int width, int height, int reserved) {
        screenWidth = width;
        // Height also serves for hudLimit, 110 above the new bottom.
        screenHeight = height - bottomMargin; // room for the bottom bar
        // hudSprite must exist before this runs.
        hudSprite.posX = screenWidth >> 1;
        hudSprite.posY = screenHeight - 80;
        hudLimit = screenHeight - 110;
    }

    /**
     * Keeps the canvas that receives menu, loading and repaint calls, and publishes this object
     * through instance for static callers.
     */
    public Garage(GameCanvas callback) {
        canvas = callback;
        instance = this;
    }

    /**
     * Prepares per-race state after loadLevel. It rewinds every script, builds segmentIndex on
     * first use, reloads speeds and accelerations from the level table, and restores full damage
     * and the default bands. scripts and rivalCars must already be loaded. It leaves paused
     * set; resume() clears it.
     */
    public final void resetState() {
        for (int i = 0; i < scripts.length; i++) {
            short[] queue = scripts[i];
            queue[0] = 0;
            queue[1] = 0;
            queue[2] = 0;
        }
        paused = true;
        int i = 0;
        // segmentIndex depends only on segmentLengths, so it is built once and kept across races.
        if (segmentIndex == null) {
            segmentCount = segmentLengths[segmentLengths.length - 1];
            segmentIndex = new byte[segmentCount];
            for (int j = 0; j < segmentCount; j++) {
                // segmentLengths rises by at least one per entry, so one increment per distance is
                // enough.
                if (j >= segmentLengths[i]) {
                    i++;
                }
                segmentIndex[j] = (byte) i;
            }
        }
        progressScale = 22;
        boosting = false;
        boostFrames = 0;
        brakeFrames = -1;
        objectCursor = 0;
        objectIndex = 0;
        messageUntilFrame = 0;
        // The player's speeds come from level-table index 0; rivals below use their own typeIndex.
        baseSpeed = getLevelValue(0, 0, false);
        // e.g. baseSpeed 120 gives maxSpeed 120 + 18 = 138.
        maxSpeed = baseSpeed + baseSpeed * 15 / 100;
        nominalSpeed = maxSpeed;
        // In sixteenths, matching velocityFixed: a table value of 50 gives 8, half a speed unit
        // per tick.
        baseAccel = accelRate = 16 * getLevelValue(1, 0, false) / 100;
        for (int j = 0; j < 4; j++) {
            damageLevels[j] = 100;
        }
        damageCooldown = 0;
        speedTarget = baseSpeed;
        for (int j = 0; j < rivalCars.length; j++) {
            rivalCars[j].acceleration = 16 * getLevelValue(1, rivalCars[j].typeIndex, false) / 100;
            rivalCars[j].topSpeed = getLevelValue(0, rivalCars[j].typeIndex, false);
        }
        nitroLevel = 0;
        boostTimer = -1;
        // Bands cover segments 0-15, 30-45, 60-75, 90-105 and 120-135 ahead.
        for (int j = 0; j < 5; j++) {
            bandStart[j] = j * 2 * 15;
            bandEnd[j] = bandStart[j] + 15;
        }
        messageIndex = -1;
        messageId = -1;
        messageEnd = -1;
        messageStep = -1;
        gearHigh = false;
    }

    /**
     * Reads GameCanvas.carStats, which stores two items per level index (resetState uses 0 for
     * speed and 1 for acceleration). Only when GameCanvas.selectedCar is 0 is the value adjusted by
     * factor * difficultyMultipliers[itemIndex]. Without invertFactor the factor is +3 for item 0
     * and -5 for item 1, so base 100 with multiplier 2 gives 106. With invertFactor it is (100 -
     * base) / 5, negated for item 1, so base 80 gives 4.
     */
    public static final int getLevelValue(int itemIndex, int levelIndex, boolean invertFactor) {
        int baseValue = GameCanvas.carStats[itemIndex + levelIndex * 2];
        if (GameCanvas.selectedCar == 0) {
            int factor;
            if (invertFactor) {
                factor = (100 - baseValue) / 5;
                if (itemIndex == 1) {
                    factor *= -1;
                }
            } else if (itemIndex == 0) {
                factor = 3;
            } else {
                factor = -5;
            }
            baseValue += factor * difficultyMultipliers[itemIndex];
        }
        return baseValue;
    }

    /**
     * Stops object hits, hides the HUD and starts the result pages. Each dismissal in tick raises
     * messageStep, and showResults runs once it equals messageEnd. In career mode with a question
     * list, a win shows the first reviewStep entries; a loss moves the entries from reviewStep
     * onward to the front and shows those. Otherwise one dialog text, chosen by the leading car's
     * type, is shown.
     */
    public final void endRace(boolean won) {
        objectIndex = -100;
        this.won = won;
        showHud = false;
        messageStep = 0;
        messageEnd = 1;
        if (isCareerMode) {
            if (questionOrder != null) {
                if (won) {
                    messageEnd = reviewStep;
                } else {
                    int remaining;
                    messageEnd = remaining = questionOrder.length - reviewStep;
                    // Both arrays shift the same way, so question and message id stay paired at
                    // each index.
                    System.arraycopy(questionOrder, reviewStep, questionOrder, 0, remaining);
                    System.arraycopy(reviewOrder, reviewStep, reviewOrder, 0, remaining);
                }
                messageId = reviewOrder[0];
                showMessage(GameCanvas.extraTexts[questionOrder[0]]);
            }
        } else {
            messageId = cars[0].typeIndex;
            showMessage(GameCanvas.dialogTexts[messageId + 57]);
        }
    }

    /**
     * Builds the standings text from cars in their current order, one line per place. During a
     * race (GameCanvas.inRace) each line also shows that place's positionBonus. On every call, the
     * bonus times 100 is added to raceScores[2] for the type-0 car.
     */
    public static final String buildResultText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cars.length; i++) {
            sb.append(i + 1);
            sb.append(". ");
            sb.append(GameCanvas.carNames[cars[i].typeIndex]);
            if (GameCanvas.inRace) {
                sb.append(" +");
                sb.append(positionBonus[i]);
                if (cars[i].typeIndex == 0) {
                    raceScores[2] += 100 * positionBonus[i];
                }
            }
            if (i < cars.length - 1) {
                sb.append(" \n");
            }
        }
        return sb.toString();
    }

    /**
     * Runs when the result pages end and sets finished so tick reports it. A career demo jumps to
     * round 4 and the next menu item. In career mode, the main menu is shown when no level is
     * unlocked, otherwise that round is selected; then a win credits 100 points and takes the next
     * menu item, and a loss opens menu 21. Other races open menu 45.
     */
    private final void showResults() {
        finished = true;
        if (isCareerMode && GameCanvas.demoMode) {
            GameCanvas.currentRound = 4;
            canvas.handleMenuAction(canvas.nextItem, canvas.currentMenu);
            return;
        }
        if (isCareerMode) {
            if (GameCanvas.unlockedLevel == -1) {
                canvas.showMenu(canvas.mainMenu);
            } else {
                GameCanvas.currentRound = GameCanvas.unlockedLevel;
                GameCanvas.selectedCar = 0;
            }
            raceFlags = goalReached;
            if (won) {
                raceScores[2] += 100;
                canvas.handleMenuAction(canvas.nextItem, canvas.currentMenu);
                return;
            }
            canvas.showMenu(canvas.createMenu(21, null));
            return;
        }
        canvas.showMenu(canvas.createMenu(45, null));
    }

    /**
     * Clears paused and restarts the race clock by adding the time since pauseStart to
     * raceTimeMillis. If a message is still open, tick does this when the message closes instead.
     * The HUD stays hidden in career mode with a car other than 0, or while hideHudButtons is
     * set.
     */
    public final void resume() {
        pendingInput = 0;
        paused = false;
        if (pauseStart > 0L && messageLines == null) {
            raceTimeMillis += nowMillis - pauseStart;
            pauseStart = 0L;
        }
        if (isCareerMode && GameCanvas.selectedCar != 0 || hideHudButtons) {
            showHud = false;
        } else {
            showHud = true;
        }
    }

    /**
     * Sets paused, which makes render, key handling and tick's message paging skip, and records
     * when the clock stopped unless it already had.
     */
    public final void pause() {
        pendingInput = 0;
        paused = true;
        if (pauseStart == 0L) {
            pauseStart = nowMillis;
        }
    }

    /**
     * Adds the key's keyMask bit to pendingInput. Keys are dropped while paused and while scripts
     * lock input, except that an open message still takes keys so it can be dismissed. With
     * hideHudButtons set, key code 21 is treated as KEY_NUM5, the fire bit.
     */
    public final void pressKey(int key) {
        if (paused || (inputLocked && messageLines == null)) {
            return;
        }
        if (hideHudButtons && key == 21) {
            key = Canvas.KEY_NUM5;
        }
        pendingInput |= keyMask(key);
    }

    /**
     * Clears the key's bit under the same guards as pressKey. A key held when a lock starts keeps
     * its bit until it is released after the lock.
     */
    public final void releaseKey(int key) {
        if (paused || (inputLocked && messageLines == null)) {
            return;
        }
        pendingInput &= ~keyMask(key);
    }

    /**
     * Draws one frame from the state tick prepared. In the pit stop it draws the pit scene.
     * Otherwise it draws background, road bands, road rows far to near with gates, objects, racers
     * and effects, particles, then HUD and overlays. The message box and bottom button are drawn
     * in both cases; nothing is drawn while paused.
     */
    public final void render() {
        if (paused) {
            return;
        }
        int halfScreen = screenWidth >> 1;
        // The camera follows the player horizontally only; cameraY stays 0.
        cameraX = halfScreen - playerCar.posX;
        cameraY = 0;
        if (inPitStop) {
            // Phases 1, 5 and 6 show the pit scenery images loaded in phase 0; the other phases
            // draw over black.
            if (pitStopPhase > 0 && (pitStopPhase < 2 || pitStopPhase > 4)) {
                drawBackground();
                int icon = GMIDlet.getImageWidth(25) / 2;
                GMIDlet.drawImageAt(25, halfScreen, horizonY + 18, Graphics.HCENTER | Graphics.BOTTOM);
                GMIDlet.drawImageAt(24, halfScreen - icon, horizonY + 18, Graphics.BOTTOM | Graphics.RIGHT);
                GMIDlet.drawImageAt(26, halfScreen + icon, horizonY + 18, Graphics.BOTTOM | Graphics.LEFT);
                GMIDlet.graphics.setColor(0xa25d44);
                GMIDlet.graphics.fillRect(0, horizonY + 18 + 10, screenWidth, 30);
            } else {
                GMIDlet.graphics.setColor(0);
                GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            drawPitStop();
        } else {
            drawBackground();
            // A pending flash replaces this whole frame with white and returns. On later frames
            // the flash sprite is drawn while the effect stage runs.
            if (flashSprite != null && flashSprite.alive && effectStage > 0) {
                if (flashPending) {
                    flashPending = false;
                    GMIDlet.graphics.setColor(255, 255, 255);
                    GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight + hudExtra);
                    return;
                }
                flashSprite.draw(0, 0);
            }
            // y of the top road row. Band edges are placed relative to it by turning segment
            // distances into row numbers with segmentIndex.
            int rowAdjust = rowY[visibleRows - 1];
            // road colour bands
            if (tiltAmount == 0) {
                for (int i = 0; i < 5; i++) {
                    // Each row step moves an edge one pixel: an edge 30 segments ahead lies in row
                    // 14, visibleRows - 14 pixels below the top row's y. A negative bandEnd starts
                    // at the top row; a negative bandStart runs to the screen bottom.
                    int startY = bandEnd[i] < 0 ? rowAdjust : rowAdjust - segmentIndex[bandEnd[i]] + visibleRows;
                    int endY = bandStart[i] < 0 ? screenHeight : rowAdjust - segmentIndex[bandStart[i]] + visibleRows;
                    int height = endY - startY;
                    GMIDlet.graphics.setColor(bandColor);
                    GMIDlet.graphics.fillRect(0, startY, screenWidth, height);
                }
            } else {
                // With tiltAmount set, the ground and each band are drawn as triangles fanning
                // from the top row's centre, with their screen-edge corners raised by tiltAmount.
                int groundY = rowAdjust - segmentIndex[segmentIndex.length - 1] + visibleRows;
                int xOffset = rowShift[visibleRows - 1] + cameraX;
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                GMIDlet.graphics.setColor(groundColor);
                GMIDlet.graphics.fillTriangle(0, groundY - tiltAmount, xOffset, groundY, 0, groundY);
                GMIDlet.graphics.fillTriangle(screenWidth, groundY - tiltAmount, xOffset, groundY, screenWidth, groundY);
                GMIDlet.graphics.fillRect(0, groundY, screenWidth, screenHeight - groundY);
                for (int i = 4; i >= 0; i--) {
                    int topY = bandEnd[i] < 0 ? rowAdjust : rowAdjust - segmentIndex[bandEnd[i]] + visibleRows;
                    int bottomY = bandStart[i] < 0 ? screenHeight : rowAdjust - segmentIndex[bandStart[i]] + visibleRows;
                    int top2 = topY - tiltAmount;
                    int bottom2 = top2 + (bottomY - topY);
                    GMIDlet.graphics.setColor(bandColor);
                    GMIDlet.graphics.fillTriangle(0, top2, xOffset, topY, 0, bottom2);
                    GMIDlet.graphics.fillTriangle(0, bottom2, xOffset, topY, xOffset, bottomY);
                    GMIDlet.graphics.fillTriangle(screenWidth, top2, xOffset, topY, screenWidth, bottom2);
                    GMIDlet.graphics.fillTriangle(screenWidth, bottom2, xOffset, topY, xOffset, bottomY);
                }
            }
            // The low three bits of the player's segment shift bendTable so the strip pattern
            // scrolls as the car moves.
            int segPhase = segmentPos & 7;
            boolean firstPass = true;
            // Gates alternate colour; colorPhase from updateTrack is the colour of the farthest
            // one, which is drawn first.
            int edgeColor = colorPhase;
            labelY = -1;
            int halfWidth = segmentWidth >> 1;
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            currentTile = 0;
            // Far to near, so nearer rows overdraw farther ones.
            for (int row = visibleRows - 1; row >= 0; row--) {
                int rowX = rowShift[row] + cameraX;
                int rowY2 = rowY[row];
                int destRow = visibleRows - row - 1;
                currentTile = bendTable[row + segPhase];
                // The road image holds two strips of visibleRows two-pixel rows; currentTile picks
                // the strip, and the source y is spriteRow * 2.
                int spriteRow = destRow + currentTile * visibleRows;
                // Each row is drawn as tall as the gap to the next nearer row, and the nearest
                // uses 2. A zero or negative gap, from rows bunched by the slope, draws nothing.
                int srcHeight = 2;
                if (row > 0) {
                    srcHeight = rowY[row - 1] - rowY2;
                }
                if (srcHeight > 0) {
                    GMIDlet.drawSpriteRegion(11, rowX - (segmentWidth >> 1), rowY2, 0, spriteRow * 2, segmentWidth,
                            srcHeight, 0);
                }
                byte bh;
                if ((bh = barHeight[row]) != 0) {
                    // Particles are drawn once, just before the farthest gate, so gates cover
                    // them. If no gate is drawn they are drawn after the sprites instead.
                    if (firstPass) {
                        firstPass = false;
                        if (effectStage > 0) {
                            switch (effectType) {
                                case 0:
                                case 1:
                                    drawParticles(GMIDlet.graphics, screenWidth, screenHeight, effectOffsetA,
                                            effectOffsetB, 2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    int centerX = rowX;
                    int centerY = rowY2 + cameraY;
                    // Post spacing narrows with distance through applyDrag: half width 60 at row
                    // 10 places the posts 35 pixels from the centre.
                    int drawHalfWidth = applyDrag(halfWidth, row);
                    int leftX = centerX - drawHalfWidth;
                    int rightX = centerX + drawHalfWidth;
                    int barTop = centerY - bh;
                    // Post size grows with height: bh 20 gives a 48-pixel-wide post and a 14-pixel
                    // slope.
                    int skewW = (bh << 1) + 8;
                    int skewH = (bh >> 1) + 4;
                    labelY = barTop - skewH;
                    // The top bar may not rise above hudLimit. The excess is taken from the slope,
                    // which can become negative; then the gate colour also fills the strip above
                    // the limit and everything right of the right post.
                    if (labelY < hudLimit) {
                        skewH -= hudLimit - labelY;
                        labelY = hudLimit;
                    }
                    int barColor = edgeColor == 0 ? colorA : colorB;
                    GMIDlet.graphics.setColor(barColor);
                    if (skewH < 0) {
                        GMIDlet.graphics.fillRect(0, 0, screenWidth, GameCanvas.height - 110 + 1);
                        GMIDlet.graphics.fillRect(rightX, 0, screenWidth - rightX, GameCanvas.height);
                    }
                    GMIDlet.graphics.fillRect(leftX - skewW, labelY + skewH, skewW, skewW - skewH);
                    GMIDlet.graphics.fillRect(rightX, labelY + skewH, skewW, skewW - skewH);
                    if (skewH < 0) {
                        GMIDlet.graphics.fillRect(leftX - skewW, labelY, rightX - leftX + 2 * skewW, skewH / 2);
                    } else {
                        GMIDlet.graphics.fillRect(leftX, labelY, rightX - leftX, skewH / 2);
                    }
                    GMIDlet.graphics.fillTriangle(leftX - skewW, labelY + skewH, leftX, labelY, leftX, labelY + skewH);
                    GMIDlet.graphics.fillTriangle(rightX, labelY + skewH, rightX + skewW, labelY + skewH, rightX, labelY);
                    GMIDlet.graphics.fillTriangle(leftX, labelY + skewH, leftX + skewW, labelY, leftX, labelY);
                    GMIDlet.graphics.fillTriangle(rightX, labelY + skewH, rightX - skewW, labelY, rightX, labelY);
                    // The next gate toward the viewer takes the other colour.
                    edgeColor = 1 - edgeColor;
                    // Only gates within the first ten rows leave their y in labelY; 0 still tells
                    // the later particle check that a gate was drawn.
                    if (row > 10) {
                        labelY = 0;
                    }
                }
            }
            // Top row centre, passed to drawObject for vector-shaped objects.
            int topX = rowShift[visibleRows - 1] + cameraX;
            int topY = rowY[visibleRows - 1] + cameraY - 6;
            if (rowSpriteBits != null) {
                for (int row = visibleRows - 1; row >= 0; row--) {
                    int bits = rowSpriteBits[row];
                    // up to two objects per row, 16 bits each
                    for (int half = 0; half < 17; half += 16) {
                        int objIndex;
                        byte typeIndex;
                        if ((objIndex = (bits >> half & 0x7fff) - 1) > -1 && (typeIndex = objectTypes[objIndex]) > -1) {
                            byte imgType;
                            // Types -16 to -10 are trigger markers with nothing to draw.
                            switch (imgType = imageType[typeIndex]) {
                                case -16:
                                case -15:
                                case -14:
                                case -13:
                                case -12:
                                case -11:
                                case -10:
                                    break;
                                // Type 5 objects are placed 1.5 times as far from the row centre
                                // as other types.
                                case 5: {
                                    int spriteY = rowY[row];
                                    // Rows beyond 12 add the per-object shift from updateTrack,
                                    // sign-extended from its 16-bit half.
                                    int spriteX = rowShift[row] + cameraX
                                            + (short) (rowSpriteOffsets[row] >> half & 0xffff);
                                    drawObject(GMIDlet.graphics, typeIndex, row,
                                            spriteX + applyDrag(objectOffsets[objIndex], row) * 3 / 2,
                                            spriteY + cameraY, imgType, topX, topY, false);
                                    break;
                                }
                                default: {
                                    int spriteY2 = rowY[row];
                                    int spriteX2 = rowShift[row] + cameraX
                                            + (short) (rowSpriteOffsets[row] >> half & 0xffff);
                                    drawObject(GMIDlet.graphics, typeIndex, row,
                                            spriteX2 + applyDrag(objectOffsets[objIndex], row), spriteY2 + cameraY,
                                            imgType, topX, topY, false);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            GameCanvas.clearPendingLines();
            // Racer.drawQueue supplies the racers in drawing order; the queue length is
            // Racer.drawCount.
            if (showRacers) {
                int labelOffsetY = GMIDlet.getImageHeight(32) * 2;
                int labelOffsetX = GMIDlet.getImageWidth(32) / 12 / 2;
                for (int i = 0; i < Racer.drawCount; i++) {
                    Racer racer = Racer.drawQueue[i];
                    AnimatedSprite sprite = racer;
                    if (racer.cooldown == 0) {
                        if (!isCareerMode) {
                            int j;
                            // j ends as the racer's index in cars, i.e. its place minus one, which
                            // is drawn as its label.
                            for (j = 0; j < cars.length && sprite != cars[j]; j++) {
                            }
                            if (sprite == playerCar) {
                                GMIDlet.drawNumber(32, j + 1, 1, sprite.posX + cameraX + labelOffsetX,
                                        cameraY + sprite.posY - 40, 0, true, false);
                            } else {
                                GMIDlet.drawNumber(32, j + 1, 1, sprite.posX + cameraX + labelOffsetX,
                                        cameraY + sprite.posY + sprite.getTop() - labelOffsetY, 0, true, false);
                            }
                        }
                        sprite.draw(cameraX, cameraY);
                    }
                    // Player effects are drawn right after the player sprite, so racers later in
                    // the queue overlap them.
                    if (sprite == playerCar) {
                        // Racer.bumpOffset holds the side offset of a bump set by tick (19 or
                        // -16). The dust puff shows for this one frame and is then reset.
                        if (Racer.bumpOffset != 0) {
                            if (dustSprite.currentSequenceIndex != 0) {
                                dustSprite.setSequence(0, false);
                            }
                            dustSprite.alive = true;
                            dustSprite.update();
                            dustSprite.forcedDirection = Racer.bumpOffset < 0 ? 1 : 3;
                            dustSprite.draw(playerCar.posX + cameraX - Racer.bumpOffset,
                                    playerCar.posY + cameraY - 12);
                            Racer.bumpOffset = 0;
                            dustSprite.alive = false;
                        }
                        // Racer.bumpSoundDelay counts down once per frame here; tick replays the
                        // bump sound only once it is negative, 24 frames after the last.
                        Racer.bumpSoundDelay--;
                        if (nitroSprite != null && nitroSprite.alive) {
                            // Paired effects are drawn mirrored on both sides of the car,
                            // leftBound from its centre.
                            nitroSprite.forcedDirection = 3;
                            nitroSprite.draw(cameraX + playerCar.posX - leftBound, cameraY + playerCar.posY);
                            nitroSprite.forcedDirection = 1;
                            nitroSprite.draw(cameraX + playerCar.posX + leftBound, cameraY + playerCar.posY);
                            nitroSprite.update();
                        }
                        if (flameSprite != null && flameSprite.alive) {
                            flameSprite.draw(GameCanvas.centerX, GameCanvas.centerY);
                            flameSprite.update();
                        }
                        if (smokeSprite != null && smokeSprite.alive) {
                            smokeSprite.forcedDirection = 3;
                            smokeSprite.draw(cameraX + playerCar.posX - leftBound, cameraY + playerCar.posY);
                            smokeSprite.forcedDirection = 1;
                            smokeSprite.draw(cameraX + playerCar.posX + leftBound, cameraY + playerCar.posY);
                            smokeSprite.update();
                        }
                        if (sparkSprite != null && sparkSprite.alive) {
                            sparkSprite.draw(GameCanvas.centerX, GameCanvas.centerY);
                            sparkSprite.update();
                        }
                        if (turboSprite != null && turboSprite.alive) {
                            turboSprite.forcedDirection = 3;
                            turboSprite.draw(cameraX + playerCar.posX - leftBound, cameraY + playerCar.posY);
                            turboSprite.forcedDirection = 1;
                            turboSprite.draw(cameraX + playerCar.posX + leftBound, cameraY + playerCar.posY);
                            turboSprite.update();
                        }
                        if (sparkleSprite != null && sparkleSprite.alive) {
                            sparkleSprite.draw(GameCanvas.centerX, GameCanvas.centerY);
                            sparkleSprite.update();
                        }
                    }
                }
            }
            // Pickup pop: popTimer goes from 5 to 0 over five frames. Steps 1-5 move the image
            // by popDx and popDy per step and pass step * 3 as the row, so drawObject picks a
            // later size step each frame.
            popTimer--;
            if (popTimer > -1) {
                int step = 5 - popTimer;
                int drawX = popX + step * popDx;
                int drawY = popY + step * popDy;
                drawObject(GMIDlet.graphics, popType, step * 3, drawX, drawY, 2, 0, 0, true);
            }
            // The start-sequence sprite shows only before the driving step begins, and not in
            // career mode.
            if (!driving && !isCareerMode) {
                hudSprite.draw(0, 0);
            }
            // labelY still -1 means no gate was drawn, so the particles have not been drawn yet
            // this frame.
            if (labelY < 0 && effectStage > 0) {
                switch (effectType) {
                    case 0:
                    case 1:
                        drawParticles(GMIDlet.graphics, screenWidth, screenHeight, effectOffsetA, effectOffsetB, 2);
                        break;
                    default:
                        break;
                }
            }
            if (showHud) {
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight + hudExtra);
                GMIDlet.graphics.setColor(0);
                GMIDlet.graphics.fillRect(0, 0, screenWidth, 24);
                GMIDlet.graphics.setColor(0xffffff);
                // Framed box at the top centre; the loop below draws nearby rivals into its
                // interior.
                GMIDlet.graphics.drawRoundRect(GameCanvas.centerX - 36, 0, 73, 22, 10, 10);
                if (isCareerMode) {
                    GMIDlet.drawImageCell(7, 5, 2, 4, 1, 2, 0);
                    GMIDlet.drawNumber(32, careerWins, 1, 10, 2 + GMIDlet.getImageHeight(7), 0, true, false);
                    GMIDlet.drawNumber(32, 11, 1, 10 + GMIDlet.getImageWidth(32) / 12, 2 + GMIDlet.getImageHeight(7),
                            0, false, true);
                    GMIDlet.drawNumber(32, 5, 1, 10 + 2 * GMIDlet.getImageWidth(32) / 12,
                            2 + GMIDlet.getImageHeight(7), 0, false, false);
                    GMIDlet.drawImageCell(7, screenWidth - 5 - GMIDlet.getImageWidth(7) / 4, 2, 4, 1, 3, 0);
                    GMIDlet.drawNumber(32, careerBonus, 1, screenWidth - 5, 2 + GMIDlet.getImageHeight(7), 0, true,
                            false);
                } else {
                    for (int i = 0; i < rivalCars.length; i++) {
                        int distWrap;
                        // Rivals 12 to 100 segments behind the player and within the road width
                        // are drawn clipped into the box.
                        if ((distWrap = trackDistance(rivalCars[i].trackPos, lastSegmentPos, segmentCount >> 1)) < -12
                                && distWrap > -100 && rivalCars[i].lanePos < rangeX + rivalCars[i].getLeft()
                                && rivalCars[i].lanePos > -rangeX + rivalCars[i].getRight()) {
                            GMIDlet.graphics.setClip(GameCanvas.centerX - 36 + 3, 3, 70, 19);
                            rivalCars[i].draw(0, 0);
                        }
                    }
                    GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight + hudExtra);
                    GMIDlet.drawImageCell(7, 5, 2, 4, 1, 0, 0);
                    // Left counter is the up-key boost stock; the right counter, type-0 pickups,
                    // shows only during a race.
                    GMIDlet.drawNumber(32, raceScores[1], 2, 17, 2 + GMIDlet.getImageHeight(7), 0, true, false);
                    if (GameCanvas.inRace) {
                        GMIDlet.drawImageCell(7, screenWidth - 5 - GMIDlet.getImageWidth(7) / 4, 2, 4, 1, 1, 0);
                        GMIDlet.drawNumber(32, raceScores[0], 2, screenWidth - 5, 2 + GMIDlet.getImageHeight(7), 0,
                                true, false);
                    }
                    int hudOffsetX = 5 - hudOffsets[0];
                    // drawTrack also stores every car's current piece in segmentLabel, which
                    // applySteer reads, so this call matters beyond drawing.
                    drawTrack(hudOffsetX, 29 - hudOffsets[1], 0xfcfefc, true);
                    // Shows lapCount + 1, or totalLaps once lapCount exceeds it.
                    GMIDlet.drawNumber(32, playerCar.lapCount > totalLaps ? totalLaps : playerCar.lapCount + 1, 2,
                            5 + hudOffsetX + hudOffsets[2] + 2 * GMIDlet.getImageWidth(32) / 12, 26, 0, false, false);
                    GMIDlet.drawNumber(32, 11, 2, 5 + hudOffsetX + hudOffsets[2] + 3 * GMIDlet.getImageWidth(32) / 12,
                            26, 0, false, true);
                    GMIDlet.drawNumber(32, totalLaps, 2,
                            5 + hudOffsetX + hudOffsets[2] + (totalLaps < 10 ? 4 : 5) * GMIDlet.getImageWidth(32) / 12,
                            26, 0, false, false);
                }
                int speedImg = 17;
                // Shown speed is velocity scaled by Racer.lookupTable for the chosen car, in
                // tenths: velocity 100 with factor 15 shows 150.
                int speedValue = playerCar.velocity * Racer.lookupTable[GameCanvas.selectedCar] / 10;
                // Outside a race with a non-default car, the speed gap between car 0 and this car
                // is subtracted from velocity first. At nominalSpeed the display shows this car's
                // own boosted figure instead.
                if (!GameCanvas.inRace && GameCanvas.selectedCar != 0 && playerCar.velocity > 0) {
                    int speedThreshold = GameCanvas.carStats[0] - GameCanvas.carStats[2 * GameCanvas.selectedCar];
                    if (playerCar.velocity - speedThreshold > 0) {
                        speedValue = (playerCar.velocity - speedThreshold) * Racer.lookupTable[GameCanvas.selectedCar]
                                / 10;
                    }
                    if (playerCar.velocity == nominalSpeed) {
                        int levelSpeed = getLevelValue(0, GameCanvas.selectedCar, false);
                        speedValue = (levelSpeed + levelSpeed * 15 / 100) * Racer.lookupTable[GameCanvas.selectedCar]
                                / 10;
                    }
                }
                // Sound mode bit 64 switches to the second unit image and rescales by 1000/1609,
                // so 100 shows as 62.
                if (GMIDlet.getSoundMode(64) != 0) {
                    speedImg = 18;
                    speedValue = speedValue * 1000 / 1609;
                }
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight + hudExtra);
                GMIDlet.drawNumber(32, speedValue, 3, screenWidth - 2 - GMIDlet.getImageWidth(speedImg) - 2, 26, 0,
                        true, false);
                GMIDlet.drawImageAt(speedImg, screenWidth - 2 - GMIDlet.getImageWidth(speedImg), 28,
                        Graphics.TOP | Graphics.LEFT);
                if (!isCareerMode) {
                    // Damage and fuel gauges appear from round 3, the same rounds in which damage
                    // and fuel use apply.
                    if (GameCanvas.currentRound > 2) {
                        // damage icon
                        GMIDlet.graphics.setColor(0);
                        GMIDlet.graphics.fillRect(9, screenHeight - 40, 9, 2);
                        GMIDlet.graphics.fillRect(9, screenHeight - 25, 9, 2);
                        GMIDlet.graphics.fillRect(12, screenHeight - 41, 2, 19);
                        GMIDlet.graphics.fillRect(9, screenHeight - 34, 8, 5);
                        int showd = 0;
                        // Four part gauges in a 2x2 grid, 13 pixels apart across and 15 down,
                        // coloured by thresholds 20 and 50. Below 20, the first such part's
                        // warning text blinks five frames on and five off.
                        for (int d = 0; d < 4; d++) {
                            // part condition
                            if (damageLevels[d] < 20) {
                                GMIDlet.graphics.setColor(0xf41e2c);
                                if (showd == 0 && frameCount % 10 < 5) {
                                    showd = 1;
                                    if (damageLevels[d] <= 0) {
                                        TextRenderer.drawText(0, GameCanvas.menuTexts[60], 2, screenHeight - 42,
                                                Graphics.BOTTOM | Graphics.LEFT);
                                    } else {
                                        TextRenderer.drawText(0, GameCanvas.menuTexts[13], 2, screenHeight - 42,
                                                Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                }
                            } else if (damageLevels[d] < 50) {
                                GMIDlet.graphics.setColor(0xf4a120);
                            } else {
                                GMIDlet.graphics.setColor(0x00ff00);
                            }
                            int dx = (d & 1) * 13;
                            int dy = d > 1 ? 15 : 0;
                            GMIDlet.graphics.fillRect(5 + dx, screenHeight + dy - 42, 3, 6);
                            GMIDlet.graphics.setColor(0);
                            GMIDlet.graphics.drawRect(5 + dx - 1, screenHeight + dy - 42 - 1, 4, 7);
                        }
                        // fuel level
                        int p = 29 - ((playerCar.fuel << 16) / 100 * 28 >> 16);
                        GMIDlet.graphics.setColor(0);
                        GMIDlet.graphics.fillRect(14, screenHeight - 14, 29, 4);
                        if (p <= 20 && playerCar.fuel > 0) {
                            if (p > 15) {
                                GMIDlet.graphics.setColor(0xf4a120);
                            } else {
                                GMIDlet.graphics.setColor(0x00ff00);
                            }
                        } else if (frameCount % 10 < 5) {
                            GMIDlet.graphics.setColor(0xf41e2c);
                            if (playerCar.fuel <= 0) {
                                TextRenderer.drawText(0, GameCanvas.menuTexts[59], 2, screenHeight - 42 - 15,
                                        Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                TextRenderer.drawText(0, GameCanvas.menuTexts[12], 2, screenHeight - 42 - 15,
                                        Graphics.BOTTOM | Graphics.LEFT);
                            }
                        } else {
                            GMIDlet.graphics.setColor(0);
                        }
                        // fuel bar
                        GMIDlet.graphics.fillRect(15, screenHeight - 14 + 1, 28 - p, 2);
                        GMIDlet.graphics.fillRect(5, screenHeight - 16, 7, 7);
                        GMIDlet.drawImageAt(20, 4, screenHeight - 17, Graphics.TOP | Graphics.LEFT);
                    }
                    // race score
                    if (GameCanvas.inRace) {
                        GMIDlet.drawNumber(32, raceScores[2], 9, screenWidth - 2,
                                screenHeight - 9 - GMIDlet.getImageHeight(32), 2, false, false);
                    }
                    // nitro gauge
                    if (raceFlags[4]) {
                        // Gauge height nitroLevel * 32 / 100 pixels via 16.16 fixed point: 50
                        // gives 16.
                        int n = (nitroLevel << 16) / 100 * 32 >> 16;
                        GMIDlet.graphics.setColor(0);
                        GMIDlet.graphics.fillRect(
                                playerCar.posX + cameraX + playerCar.getRight() - playerCar.getLeft() - 1,
                                screenHeight - 42 - 1, 4, 34);
                        GMIDlet.graphics.setColor(0x00ff00);
                        GMIDlet.graphics.fillRect(playerCar.posX + cameraX + playerCar.getRight() - playerCar.getLeft(),
                                screenHeight - 42 + 32 - n, 2, n);
                    }
                }
                // off-road warning
                if (penaltyType >= 0 && frameCount % 10 < 5) {
                    int penaltyImgH = GMIDlet.getImageHeight(42);
                    GMIDlet.drawImageCell(42, (screenWidth - penaltyImgH) / 2,
                            playerCar.posY + cameraY - 24 - penaltyImgH - 2, 8, 1, penaltyType, 0);
                }
                if (startLight != null && startLight.currentSequenceIndex != -1) {
                    startLight.draw(screenWidth / 2, playerCar.posY + cameraY - 24 + startLight.getTop() - 4);
                    startLight.update();
                }
            }
            if (marker != null) {
                marker.draw(cameraX, cameraY);
            }
            // Tips show only while no message is open and frameCount has not passed tipEndFrame;
            // otherwise they are dropped.
            if (tipLines != null) {
                int lineY = 94;
                boolean showTips;
                if (messageLines == null && frameCount <= tipEndFrame) {
                    showTips = true;
                } else {
                    showTips = false;
                    tipLines = null;
                }
                if (showTips) {
                    int lineStep = TextRenderer.lineHeight(tipFontId) + 2;
                    for (int i2 = 0; i2 < tipLines.length; i2++) {
                        TextRenderer.drawText(tipFontId, tipLines[i2], screenWidth >> 1, lineY,
                                Graphics.HCENTER | Graphics.BOTTOM);
                        lineY += lineStep;
                    }
                }
            }
        }
        if (messageLines != null) {
            // Translates by the difference from the current translation, so the box lands at
            // (messageX, bottomMargin) whatever translation earlier drawing left.
            GMIDlet.graphics.translate(messageX - GMIDlet.graphics.getTranslateX(),
                    bottomMargin - GMIDlet.graphics.getTranslateY());
            // Two lines per page; tick moves scrollLine by two.
            int textRows = Math.min(messageLines.length - scrollLine, 2);
            if (messageBoxHeight < 0) {
                // Measured once per message as four line heights; opening a message also drops any
                // tip.
                messageBoxHeight = (TextRenderer.lineHeight(2) + 2) * 4;
                if (tipLines != null) {
                    tipLines = null;
                }
            }
            int boxTop = screenHeight - messageBoxHeight;
            int textTop = boxTop + 2;
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, boxTop, screenWidth, messageBoxHeight);
            drawRowLine(boxTop);
            GMIDlet.graphics.setClip(0, boxTop, screenWidth, messageBoxHeight);
            for (int r = scrollLine; r < scrollLine + textRows; r++) {
                TextRenderer.drawText(2, messageLines[r], 8, textTop, Graphics.TOP | Graphics.LEFT);
                textTop += TextRenderer.lineHeight(2) + 2;
            }
            int arrowHalf = GMIDlet.getImageWidth(31) / 2;
            int centerX = screenWidth / 2 - arrowHalf;
            // Arrow cells show whether earlier or later pages exist.
            if (scrollLine > 0) {
                GMIDlet.drawImageCell(31, centerX - 1, boxTop + messageBoxHeight - arrowHalf - 1, 1, 2, 0, 0);
            }
            if (scrollLine < messageLines.length - 2) {
                GMIDlet.drawImageCell(31, centerX + arrowHalf + 1, boxTop + messageBoxHeight - arrowHalf - 1, 1, 2, 0,
                        1);
            }
        }
        if (hideHudButtons) {
            GMIDlet.drawImageCell(42, 1, screenHeight - GMIDlet.getImageHeight(42) - 1, 8, 1, 0, 0);
        } else {
            GMIDlet.drawImageAt(19, messageX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, screenHeight, 0, 1);
    }

    /**
     * Fills sky above horizonY and ground below it, then draws the horizon tile twice so it covers
     * the width while scrolling at a quarter of the player's x. From player sequence 21 on, the
     * horizon moves by a quarter of the car's getBottom().
     */
    private final void drawBackground() {
        int cameraOffsetX = 0;
        if (playerCar.currentSequenceIndex >= 21) {
            cameraOffsetX = -playerCar.getBottom() / 4;
        }
        GMIDlet.graphics.setColor(skyColor);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, horizonY + cameraOffsetX);
        GMIDlet.graphics.setColor(groundColor);
        GMIDlet.graphics.fillRect(0, horizonY + cameraOffsetX, screenWidth, screenHeight - horizonY - cameraOffsetX);
        int startX;
        // Folds startX into (-bgTileWidth, 0] or (0, bgTileWidth]. With tile width 200, posX 1000
        // gives -250, folded to -50, with tiles at -50 and 150; posX -1000 gives 250, folded to
        // 50, with tiles at -150 and 50.
        if ((startX = -playerCar.posX / 4) <= 0) {
            if (startX < -bgTileWidth) {
                startX -= startX / bgTileWidth * bgTileWidth;
            }
            GMIDlet.drawImageAt(12, startX, horizonY + cameraOffsetX, Graphics.BOTTOM | Graphics.LEFT);
            if (startX + bgTileWidth < screenWidth) {
                GMIDlet.drawImageAt(12, startX + bgTileWidth, horizonY + cameraOffsetX,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (startX > 0) {
            if (startX > bgTileWidth) {
                startX -= startX / bgTileWidth * bgTileWidth;
            }
            GMIDlet.drawImageAt(12, startX - bgTileWidth, horizonY + cameraOffsetX, Graphics.BOTTOM | Graphics.LEFT);
            if (startX < screenWidth) {
                GMIDlet.drawImageAt(12, startX, horizonY + cameraOffsetX, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Rebuilds the per-row road geometry for segmentPos. For each row it sums trackDx and trackDy
     * over that row's segment span, accumulates the bend into rowShift (eased halfway from last
     * frame) and places rowY two pixels above the previous row, adjusted by slope. It then marks
     * gates in barHeight and packs visible objects into rowSpriteBits and rowSpriteOffsets for
     * render. tick calls it every race tick, and exitPit calls it once.
     */
    private void updateTrack() {
        int startSeg = segmentPos;
        int acc = trackBaseX;
        int ly = screenHeight;
        int dx;
        // The player's offset from the road centre, clamped to ±60, leans rows progressively: row
        // i gets i * dx / visibleRows.
        if ((dx = playerCar.posX - trackBaseX) < -60) {
            dx = -60;
        } else if (dx > 60) {
            dx = 60;
        }
        for (int i = 0; i < visibleRows; i++) {
            int prevAcc = acc;
            int offset = i * dx / visibleRows;
            int prevSeg = startSeg;
            startSeg = segmentPos + segmentLengths[i];
            int fromSeg = prevSeg;
            int dxSum = 0;
            int dySum = 0;
            // A row reaching past the lap end adds the tail of the lap when the previous boundary
            // lies in the upper half of the lap, then continues from segment 0 at the wrapped
            // position.
            if (startSeg >= trackLength) {
                if (prevSeg > trackLength / 2) {
                    for (int j = prevSeg; j < trackLength; j++) {
                        dxSum += trackDx[j];
                        dySum += trackDy[j];
                    }
                }
                fromSeg = 0;
                startSeg -= trackLength;
            }
            for (int j = fromSeg; j < startSeg; j++) {
                dxSum += trackDx[j];
                dySum += trackDy[j];
            }
            short scale = scaleTable[i];
            // Curvature accumulates from row to row, and scaleTable shrinks far rows' share.
            acc += (dxSum << 7) / scale;
            // Slope divides by scale - 16: a dy sum of 3 at scale 128 gives 384 / 112 = 3, which
            // the clamp below turns into 1.
            int dyNorm = (dySum << 7) / (scale - 16);
            // Averaging with last frame's value halves each change, smoothing sudden bends.
            rowShift[i] += prevAcc + offset;
            rowShift[i] >>= 1;
            // Each row sits two pixels above the previous one, shifted by the slope. Values within
            // ±2 pass, larger ones become ±1, and row 0 never tilts.
            ly -= 2;
            if (dyNorm < -2) {
                dyNorm = -1;
            } else if (dyNorm > 2) {
                dyNorm = 1;
            }
            if (i == 0) {
                dyNorm = 0;
            }
            ly += dyNorm;
            rowY[i] = ly;
            // Per-row marks are cleared here and refilled below for this frame only.
            barHeight[i] = 0;
            rowSpriteBits[i] = 0;
            rowSpriteOffsets[i] = 0;
        }
        // Gates are placed every 7 segments from rangeStart to rangeEnd, or up to 120 segments
        // ahead while the section has no end yet.
        if (inRange || rangeEnd > -1) {
            int end = rangeEnd;
            int start = rangeStart;
            if (rangeEnd < 0) {
                end = 120;
            }
            // aligned to a multiple of 7
            if (rangeStart < 0 && (start = -rangeStart / 7 * 7 + rangeStart) < 0) {
                start += 7;
            }
            colorPhase = (start - rangeStart) / 7;
            int offsetY = rowCount << 1;
            byte lastRow = -1;
            int changes = 0;
            for (int j = start; j < end; j += 7) {
                byte segIdx;
                if ((segIdx = segmentIndex[j]) != lastRow) {
                    changes++;
                }
                lastRow = segIdx;
                // Gate height drops by 4 per row from rowCount * 2, so near gates are tallest.
                barHeight[segIdx] = (byte) (offsetY - (segIdx << 2));
            }
            // Adding the number of rows that got a gate makes colorPhase the colour of the
            // farthest gate. The nearest gate's colour then depends only on how many gates have
            // been passed, so each gate keeps its colour as it approaches.
            colorPhase = colorPhase + changes & 1;
        }
        if (objectPositions != null) {
            int i;
            // Moves objectCursor past objects already behind the player; each frame's scan resumes
            // from the cursor.
            for (i = objectCursor; i < objectCount; i++) {
                if (objectPositions[i] >= segmentPos) {
                    objectCursor = i;
                    break;
                }
            }
            // Objects within 90 segments are considered. If none remain this lap, the scan
            // restarts at object 0 with the window shifted back one lap.
            int j = segmentPos + 90;
            if (i == objectCount) {
                i = 0;
                j -= trackLength;
                objectCursor = 0;
            }
            while (i < objectCount) {
                // Positions are taken to rise with the index, so the first object beyond the
                // window ends the scan.
                if (objectPositions[i] >= j) {
                    return;
                }
                byte typeIndex;
                // Collected objects, type -1, are skipped.
                if ((typeIndex = objectTypes[i]) < 0) {
                    i++;
                    continue;
                }
                byte imgType = imageType[typeIndex];
                int ahead;
                if ((ahead = objectPositions[i] - segmentPos) < 0) {
                    ahead = trackLength - segmentPos + objectPositions[i];
                }
                byte segIdx = segmentIndex[ahead];
                // Negative image types are triggers with nothing to draw.
                if (imgType >= 0) {
                    int r = rowSpriteBits[segIdx];
                    int s = 0;
                    // The first object in a row goes into the low 16 bits and a second into the
                    // high 16; a third replaces the second.
                    if (r == 0) {
                        rowSpriteBits[segIdx] = (short) (i + 1);
                    } else {
                        s = 16;
                        rowSpriteBits[segIdx] = r & 0x7fff | i + 1 << 16;
                    }
                    // Rows beyond 12 span several segments, so the object's x is interpolated
                    // between this row's shift and the nearer row's. In row 13 (segments 24-27)
                    // with a 10-pixel gap, an object 26 segments ahead gets 10 - 2 * 10 / 4 = 5.
                    if (segIdx > 12) {
                        int dxRow = rowShift[segIdx - 1] - rowShift[segIdx];
                        int span = segmentLengths[segIdx] - segmentLengths[segIdx - 1];
                        int offsetXRow = dxRow - (ahead - segmentLengths[segIdx - 1]) * dxRow / span;
                        // Stored in the same half as the object's index; render sign-extends it.
                        rowSpriteOffsets[segIdx] |= (offsetXRow & 0xffff) << s;
                    }
                }
                i++;
                if (i >= objectCount && j > trackLength) {
                    i = 0;
                    j -= trackLength;
                }
            }
        }
    }

    /**
     * Narrows a horizontal distance with row depth: x - 8 * y * x / dragDivisor. With dragDivisor
     * 186, x 60 at row 10 becomes 60 - 4800 / 186 = 35; rows 0 and below return x unchanged.
     * render uses it for gate spacing and object offsets, loadLevel for rangeX.
     */
    public final int applyDrag(int x, int y) {
        if (y > 0) {
            return x - (4 * y * x << 1) / dragDivisor;
        }
        return x;
    }

    /**
     * Draws object image imgIndex for a row. Vector shapes (imageData entry [3] negative) go to
     * GameCanvas.drawSprite scaled by sizeTable[row]. Bitmaps choose a size step from imageData's
     * four-byte groups by row / progressScale, blend width and height toward the next step in
     * tenths, and draw scaled with the bottom edge at y.
     */
    private final void drawObject(Graphics g, int imgIndex, int row, int x, int y, int idx, int startX, int startY,
            boolean flag) {
        byte[] steps;
        if ((steps = imageData[imgIndex])[3] < 0) {
            short size = sizeTable[row];
            GameCanvas.drawSprite(GMIDlet.graphics, steps[1], x, y, size, startX, startY);
            return;
        }
        // r is the size step and mod the tenths toward step r + 1. With 5 steps, row 11 gives r =
        // 44 / 22 = 2 and mod = 549 / 22 - 20 = 4.
        int r = row * ((steps.length >> 2) - 1) / progressScale;
        int mod = (10 * row * (steps.length >> 2) - 1) / progressScale - r * 10;
        int next = r + 1 << 2;
        int pos = r << 2;
        int srcX = steps[pos++] & 0xff;
        int srcY = steps[pos++] & 0xff;
        int srcW = steps[pos++] & 0xff;
        byte srcH = steps[pos];
        if (next > 0) {
            int nextW;
            int nextH;
            // The last step has no following group, so the target size is half the current one.
            if (next > steps.length - 5) {
                nextW = srcW >> 1;
                nextH = srcH >> 1;
            } else {
                next += 2;
                nextW = steps[next++];
                nextH = steps[next];
            }
            // Rounded blend: width 40 toward 20 at mod 5 gives 40 + (-100 + 5) / 10 = 31.
            int drawW = srcW + ((nextW - srcW) * mod + 5) / 10;
            int drawH = srcH + ((nextH - srcH) * mod + 5) / 10;
            AnimatedSprite.drawScaled(g, images[imgIndex], srcX, srcY, srcW, srcH, drawW, drawH, x, y - drawH);
            return;
        }
        g.drawRegion(images[imgIndex], srcX, srcY, srcW, srcH, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Positions a resource stream at the given record. The stream starts with a short record count
     * and a table of int lengths; the lengths before that record are summed, and the bytes before
     * it are skipped in a loop because skipBytes may skip fewer than asked. Example: five records,
     * the first two 100 and 200 long, put record 2 at 2 + 20 + 300 = 322; 10 bytes are read and 312
     * skipped.
     */
    public static final void skipTrackData(DataInputStream in, int record) throws IOException {
        int remaining = 2 + in.readShort() * 4;
        int read = 2;
        for (int i = 0; i < record; i++) {
            read += 4;
            remaining += in.readInt();
        }
        for (int skipped = remaining - read; skipped > 0; skipped -= in.skipBytes(skipped)) {
        }
    }

    /**
     * Loads everything for GameCanvas.currentRound, advancing the loading bar per stage: horizon
     * tile, level header, tagged options, racers, track record, objects and their images, effect
     * sprites, the road image, and the scripts on first use. Any exception ends loading at that
     * point without a message. The resetState, resume and flag setup after the try block run either
     * way, leaving input locked until tick's start step.
     */
    public final void loadLevel() {
        GameCanvas.unloadAll();
        try {
            GMIDlet.stopMusic();
            GMIDlet.images[10] = null;
            byte backgroundTile = GameCanvas.tileData[GameCanvas.currentRound];
            DataInputStream dataInputStream;
            GMIDlet.loadImageFrames(
                    dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bg" + backgroundTile)), 12,
                    0, false);
            dataInputStream.close();
            Thread.yield();
            canvas.advanceLoading(6);
            canvas.advanceLoading(6);
            DataInputStream l = GameCanvas.openLevelStream(GameCanvas.currentRound);
            // Header: sky colour, an int not kept, ground colour, a byte not kept, then the road
            // and car image variant (roadVariant), the track record index, the object record index
            // and the lap count.
            skyColor = l.readInt();
            l.readInt();
            groundColor = l.readInt();
            canvas.advanceLoading(6);
            l.readByte();
            byte roadVariant = l.readByte();
            byte trackRecord = l.readByte();
            byte objectRecord = l.readByte();
            totalLaps = l.readByte();
            trackDirection = GameCanvas.trackMaps[GameCanvas.currentRound];
            // Length-prefixed byte tables; updatePitStop uses pitTimeData[0] * 10 as the phase-2
            // time in ticks.
            pitTimeData = new byte[l.readShort()];
            l.readFully(pitTimeData);
            levelTable = new byte[l.readShort()];
            l.readFully(levelTable);
            inPitStop = false;
            // Road band colour for render, then the band tilt.
            bandColor = l.readInt();
            tiltAmount = l.readInt();
            canvas.advanceLoading(6);
            // Intro dialog order and the matching message ids, stepped through by tick.
            messageCount = l.readShort();
            messageOrder = new byte[messageCount];
            l.readFully(messageOrder);
            messageIndexes = new byte[l.readShort()];
            l.readFully(messageIndexes);
            // Defaults for the tagged options; delayFrames -1 means "not given" and becomes 5
            // below.
            delayFrames = -1;
            penaltyType = -1;
            lockedCar = -1;
            effectType = -1;
            effectStage = 3;
            effectPeriod = 800;
            effectTimer = -1;
            fogColor = 0x101010;
            int nitroInstance = -1;
            int flameVariant = -1;
            int smokeInstance = -1;
            int sparkVariant = -1;
            int turboInstance = -1;
            int sparkleVariant = -1;
            byte flashInstance = -1;
            byte markerInstance = -1;
            questionOrder = null;
            reviewOrder = null;
            // Tagged options: a count, then for each option a tag byte and its payload. Tags not
            // listed here are read as having no payload.
            int options = l.readShort();
            while (--options >= 0) {
                switch (l.readByte()) {
                    case 0:
                        delayFrames = l.readByte();
                        break;
                    case 1:
                        lockedCar = l.readByte();
                        // A car that is already unlocked is cleared to -1.
                        if (lockedCar <= GameCanvas.unlockedCars) {
                            lockedCar = -1;
                        }
                        break;
                    case 2:
                        effectStage = l.readByte();
                        // A negative stage falls back to 3.
                        if (effectStage < 0) {
                            effectStage = 3;
                        }
                        break;
                    case 3:
                        // The period in ticks is the byte times 100 made positive, so -8 and 8
                        // both give 800.
                        effectPeriod = l.readByte() * 100;
                        effectPeriod = Math.abs(effectPeriod);
                        break;
                    case 4:
                        effectType = l.readByte();
                        break;
                    case 5:
                        colorA = l.readInt();
                        break;
                    case 6:
                        colorB = l.readInt();
                        break;
                    case 7:
                        fogColor = l.readInt();
                        break;
                    case 12:
                        flashInstance = l.readByte();
                        break;
                    case 13:
                        introScript = l.readByte();
                        break;
                    case 14: {
                        short coins = l.readShort();
                        for (int index = 0; index < coins; index++) {
                            l.readInt();
                        }
                        break;
                    }
                    case 15:
                        questionOrder = new byte[l.readShort()];
                        l.readFully(questionOrder);
                        break;
                    case 16:
                        reviewOrder = new byte[l.readShort()];
                        l.readFully(reviewOrder);
                        break;
                    case 17:
                        reviewStep = l.readByte();
                        break;
                    case 18:
                        markerInstance = l.readByte();
                        break;
                    default:
                        break;
                }
            }
            if (delayFrames < 0) {
                delayFrames = 5;
            }
            // Fog colour split into 8-bit channels for GameCanvas.
            GameCanvas.fogRed = (fogColor & 0xff0000) >> 16;
            GameCanvas.fogGreen = (fogColor & 0xff00) >> 8;
            GameCanvas.fogBlue = fogColor & 0xff;
            // The first updateEffect call advances effectStage by one, wrapping 3 to 0, and draws a
            // random duration. effectPeriod must not be 0, because it is used as a modulus.
            if (effectType > -1) {
                updateEffect();
            }
            canvas.advanceLoading(6);
            playerCar = new Racer();
            // Player template is sprite instance 6 plus the chosen car index.
            playerCar.copyFrom(AnimatedSprite.instances[GameCanvas.selectedCar + 6]);
            playerCar.frameVariant = roadVariant > 0 ? 1 : 0;
            playerCar.refCount = 1;
            if (!isCareerMode) {
                playerCar.loadImages(playerCar.frameVariant);
            }
            playerCar.startX = (short) playerCar.posX;
            playerCar.startY = (short) playerCar.posY;
            playerCar.alive = true;
            playerCar.activate();
            for (int index = 0; index < playerCar.sequences.length; index++) {
                playerCar.sequences[index][5] = 8;
            }
            playerCar.lastTick = 0;
            playerCar.reset();
            // Edge distances cached for the road-edge and hit tests.
            rightBound = playerCar.getRight();
            leftBound = -playerCar.getLeft();
            leftLimit = leftBound;
            rightLimit = rightBound;
            canvas.advanceLoading(6);
            short rivalCount;
            // The stream lists every car including the player's, so rivals get one slot fewer.
            rivalCars = new Racer[(rivalCount = l.readShort()) - 1];
            cars = new Racer[rivalCount];
            int b2 = -1;
            for (int index = 0; index < rivalCount; index++) {
                Racer rival = new Racer();
                rival.readState(l);
                // In career mode every record makes its car the player's and resets
                // GameCanvas.selectedCar and raceFlags to it, so the last record decides.
                if (isCareerMode) {
                    GameCanvas.selectedCar = rival.typeIndex;
                    raceFlags = new boolean[6];
                    raceFlags[0] = true;
                    raceFlags[rival.typeIndex] = true;
                    playerCar.typeIndex = rival.typeIndex;
                    playerCar.copyFrom(AnimatedSprite.instances[GameCanvas.selectedCar + 6]);
                    playerCar.frameVariant = roadVariant > 0 ? 1 : 0;
                    playerCar.loadImages(playerCar.frameVariant);
                } else if (rival.typeIndex == GameCanvas.selectedCar) {
                    playerCar.typeIndex = rival.typeIndex;
                    if (playerCar.typeIndex > 0) {
                        playerCar.trackPos = rivalCars[0].trackPos; // swap places
                        playerCar.trackPosFixed = rivalCars[0].trackPosFixed;
                        playerCar.lanePos = rivalCars[0].lanePos;
                        rivalCars[0].trackPos = rival.trackPos;
                        rivalCars[0].trackPosFixed = rival.trackPosFixed;
                        rivalCars[0].lanePos = rival.lanePos;
                    }
                } else {
                    b2++;
                    rival.refCount = 1;
                    rival.loadImages(rival.frameVariant);
                    rival.activate();
                    rival.alive = true;
                    // Rivals start with their bottom edge on the playfield bottom.
                    rival.posY = rival.startY = (short) (screenHeight - rival.getBottom());
                    for (int n3 = 0; n3 < rival.sequences.length; n3++) {
                        rival.sequences[n3][5] = 8;
                    }
                    rivalCars[b2] = rival;
                    cars[b2] = rivalCars[b2];
                }
            }
            canvas.advanceLoading(6);
            // The player takes the last slot; sortRacers then puts the cars in standing order.
            cars[rivalCars.length] = playerCar;
            sortRacers();
            l.readShort();
            // Option tag 18 picks the sprite that script command 8 uses to show simulated key
            // presses; it starts hidden.
            if (markerInstance != -1) {
                marker = new AnimatedSprite(AnimatedSprite.instances[markerInstance]);
                marker.loadImages(0);
                marker.activate();
                marker.alive = false;
            }
            l.close();
            canvas.advanceLoading(6);
            // Option tag 12, when above 0, picks the flash sprite that updateEffect fires.
            if (flashInstance > 0) {
                flashSprite = new AnimatedSprite(AnimatedSprite.instances[flashInstance]);
                flashSprite.loadImages(-1);
                flashSprite.activate();
                flashSprite.alive = false;
                flashSprite.setSequence(0, false);
            }
            // startLight outlives a race and is built only once.
            if (startLight == null) {
                startLight = new AnimatedSprite(AnimatedSprite.instances[18]);
                startLight.loadImages(-1);
                startLight.activate();
                startLight.alive = false;
            }
            canvas.advanceLoading(6);
            DataInputStream dataInputStream2;
            // Record trackRecord of /trx; GameCanvas.loadTrack reads it from the
            // positioned stream.
            skipTrackData(dataInputStream2 = new DataInputStream(getClass().getResourceAsStream("/trx")),
                    trackRecord);
            stepSize = 1;
            GameCanvas.loadTrack(trackRecord, dataInputStream2);
            dataInputStream2.close();
            canvas.advanceLoading(6);
            DataInputStream inputStream2;
            skipTrackData(inputStream2 = new DataInputStream(getClass().getResourceAsStream("/obj")), objectRecord);
            objectCount = inputStream2.readShort();
            if (objectCount > 0) {
                objectPositions = new short[objectCount];
                objectTypes = new byte[objectCount];
                objectOffsets = new short[objectCount];
                for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                    // The object record is stored column-wise: all high bytes, all unsigned low
                    // bytes, all types, all offsets. High byte 2 and low byte 30 give position
                    // 542.
                    objectPositions[objIndex] = (short) (256 * inputStream2.readByte());
                }
                for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                    objectPositions[objIndex] += inputStream2.readByte() & 0xff;
                }
                for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                    objectTypes[objIndex] = inputStream2.readByte();
                }
                for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                    objectOffsets[objIndex] = inputStream2.readByte();
                }
                Thread.yield();
            }
            // Bit set of object types below 7 present on this track. Only those bitmap images are
            // decoded by loadTrackImages; the rest are skipped in the stream.
            long typeMask = 0L;
            for (int n7 = 0; n7 < objectTypes.length; n7++) {
                if ((typeMask & 1 << objectTypes[n7]) == 0L && objectTypes[n7] < 7) {
                    typeMask |= 1 << objectTypes[n7];
                }
            }
            inputStream2.close();
            canvas.advanceLoading(6);
            // Images are kept for the life of this object, so a second loadLevel call reuses them.
            if (images == null) {
                DataInputStream inputStream3 = new DataInputStream(getClass().getResourceAsStream("/ob"));
                loadTrackImages(inputStream3, typeMask);
                inputStream3.close();
            }
            // Effect sprites follow the object kinds present. Type 6 brings nitroSprite and
            // flameSprite, type 4 smokeSprite and sparkSprite, type 9 turboSprite and
            // sparkleSprite; the second sprite of each pair is instance 17 in variant 0, 1 or 2.
            for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                if (imageType[objectTypes[objIndex]] == 6) {
                    nitroInstance = 14;
                    flameVariant = 0;
                    sparkleIndex = 17;
                } else if (imageType[objectTypes[objIndex]] == 4) {
                    smokeInstance = 15;
                    sparkVariant = 1;
                    sparkleIndex = 17;
                } else if (imageType[objectTypes[objIndex]] == 9) {
                    turboInstance = 16;
                    sparkleVariant = 2;
                    sparkleIndex = 17;
                }
                // Offsets are scaled by 1.5 once here: 20 becomes 30.
                objectOffsets[objIndex] = (short) (objectOffsets[objIndex] * 6 >> 2);
            }
            canvas.advanceLoading(6);
            canvas.advanceLoading(6);
            if (nitroInstance >= 0) {
                nitroSprite = new AnimatedSprite(AnimatedSprite.instances[nitroInstance]);
                nitroSprite.loadImages(-1);
                nitroSprite.activate();
                nitroSprite.alive = false;
                nitroSprite.setSequence(0, false);
            }
            if (sparkleIndex >= 0 && flameVariant >= 0) {
                flameSprite = new AnimatedSprite(AnimatedSprite.instances[sparkleIndex]);
                flameSprite.loadImages(0);
                flameSprite.activate();
                flameSprite.alive = false;
                flameSprite.setSequence(0, false);
            }
            if (smokeInstance >= 0) {
                smokeSprite = new AnimatedSprite(AnimatedSprite.instances[smokeInstance]);
                smokeSprite.loadImages(-1);
                smokeSprite.activate();
                smokeSprite.alive = false;
                smokeSprite.setSequence(0, false);
            }
            if (sparkleIndex >= 0 && sparkVariant >= 0) {
                sparkSprite = new AnimatedSprite(AnimatedSprite.instances[sparkleIndex]);
                sparkSprite.frameVariant = 1;
                sparkSprite.loadImages(sparkSprite.frameVariant);
                sparkSprite.activate();
                sparkSprite.alive = false;
                sparkSprite.setSequence(0, false);
            }
            if (turboInstance >= 0) {
                turboSprite = new AnimatedSprite(AnimatedSprite.instances[turboInstance]);
                turboSprite.loadImages(-1);
                turboSprite.activate();
                turboSprite.alive = false;
                turboSprite.setSequence(0, false);
            }
            if (sparkleIndex >= 0 && sparkleVariant >= 0) {
                sparkleSprite = new AnimatedSprite(AnimatedSprite.instances[sparkleIndex]);
                sparkleSprite.frameVariant = 2;
                sparkleSprite.loadImages(sparkleSprite.frameVariant);
                sparkleSprite.activate();
                sparkleSprite.alive = false;
                sparkleSprite.setSequence(0, false);
            }
            DataInputStream roadStream;
            GMIDlet.loadImageFrames(roadStream = new DataInputStream(getClass().getResourceAsStream("/ro")), 11,
                    roadVariant, false);
            roadStream.close();
            Thread.yield();
            canvas.advanceLoading(6);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex2) {
            }
            bgTileWidth = GMIDlet.getImageWidth(12);
            canvas.advanceLoading(6);
            // The road image is a stack of two-pixel rows: rowCount of them, split into two strips
            // of visibleRows.
            rowCount = GMIDlet.getImageHeight(11) / 2;
            rowSpriteBits = new int[rowCount];
            rowSpriteOffsets = new int[rowCount];
            // The road fills the bottom rowCount pixels of the playfield.
            horizonY = screenHeight - rowCount + 1;
            dragDivisor = 186;
            segmentWidth = GMIDlet.getImageWidth(11);
            visibleRows = rowCount / 2;
            rowShift = new int[visibleRows];
            rowY = new int[visibleRows];
            barHeight = new byte[visibleRows + 1];
            // Half the road width less 12 pixels, narrowed by one row of applyDrag.
            rangeX = applyDrag((segmentWidth >> 1) - 12, 1);
            // Scripts from /s, loaded once: per script a byte length followed by length / 2
            // shorts, stored from index 3 so that indexes 0-2 stay free for runtime state.
            if (scripts == null) {
                DataInputStream scriptStream;
                scripts = new short[(scriptStream = new DataInputStream(getClass().getResourceAsStream("/s")))
                        .readShort()][];
                scriptPayloads = new Object[scripts.length];
                for (int n13 = 0; n13 < scripts.length; n13++) {
                    short[] array = new short[scriptStream.readShort() / 2 + 3];
                    for (int n14 = 3; n14 < array.length; n14++) {
                        array[n14] = scriptStream.readShort();
                    }
                    scripts[n13] = array;
                }
                scriptStream.close();
            }
            canvas.advanceLoading(6);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex3) {
            }
        } catch (Exception ex) {
        }
        // Runs even after a failed load. It clears paused through resume() and locks input until
        // tick's start step.
        resetState();
        resume();
        canvas.repaint();
        // frameCount 0 makes tick's start step run on its third call.
        frameCount = 0;
        tipEndFrame = -1;
        inputLocked = true;
        trackBaseX = 0;
        started = false;
        hintFrames = -1;
        GameCanvas.unloadAll();
    }

    /**
     * Paces frames to 100 ms after frameStart: waits out the remainder on this object's monitor, or
     * only yields when the frame already took longer. A notify on this object ends the wait early.
     */
    private void sleepUntil(long frameStart) {
        long remaining;
        if ((remaining = frameStart + 100L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    wait(remaining);
                } catch (InterruptedException ex) {
                }
            }
            return;
        }
        Thread.yield();
    }

    /**
     * Advances one frame and returns whether the race screen is finished. First comes the one-time
     * start step. If a message is open and no script keeps running under it, only message paging
     * runs. Otherwise either the pit stop runs, or scripts, updateTrack and the start sequence or
     * driving step, followed by distance, laps, object hits and collisions. It ends by pacing to
     * 100 ms, except for the early return when the start light is dismissed.
     */
    public final boolean tick() {
        // Start step: shows the racers, updates the rivals once, and either opens the intro dialog
        // (in a race) or starts the level's script.
        if (!started && frameCount > 1) {
            started = true;
            showRacers = true;
            canvas.showMenu(null);
            showHud = false;
            Racer.updateAll(rivalCars, true);
            canvas.release();
            if (GameCanvas.inRace) {
                showRacers = false;
                messageIndex = 0;
                messageId = messageIndexes[messageIndex];
                messageLines = Menu.wrapText(GameCanvas.dialogTexts[messageOrder[messageIndex]], screenWidth - 16, 2);
            } else if (introScript >= 0) {
                startScript(introScript, null);
            }
            inputLocked = false;
            raceTimeMillis = System.currentTimeMillis();
        }
        long now;
        // Masked to 31 bits so it fits an int.
        nowMillis = (int) ((now = System.currentTimeMillis()) & 0x7fffffffL);
        frameCount++;
        // Message mode: the road stands still and the keys page the text instead of driving.
        if (!paused && messageLines != null && !waitingForKey) {
            boolean nextMessage = false;
            hideHudButtons = true;
            if (pendingInput != 0) {
                // Up goes back two lines. Down or fire goes forward once messageUntilFrame has
                // passed, and on the last page moves to the next message.
                if ((pendingInput & 1) != 0) {
                    if ((scrollLine -= 2) < 0) {
                        scrollLine = 0;
                    }
                } else if (((pendingInput & 2) != 0 || (pendingInput & 0x10) != 0) && frameCount >= messageUntilFrame) {
                    if (scrollLine + 2 < messageLines.length) {
                        scrollLine += 2;
                    } else {
                        nextMessage = true;
                    }
                }
                pendingInput = 0;
            }
            if (nextMessage) {
                // Intro messages follow messageOrder; in the pit stop the help text closes instead
                // of advancing.
                if (!inPitStop && ++messageIndex < messageCount) {
                    messageId = messageIndexes[messageIndex];
                    messageLines = Menu.wrapText(GameCanvas.dialogTexts[messageOrder[messageIndex]], screenWidth - 16,
                            2);
                } else {
                    // When a race intro ends, driving is set, which enables the driving step,
                    // and the level's script starts.
                    if (!driving && GameCanvas.inRace) {
                        showRacers = true;
                        driving = true;
                        if (introScript >= 0) {
                            startScript(introScript, null);
                        }
                    }
                    messageLines = null;
                    messageBoxHeight = -1;
                    messageId = -1;
                    hideHudButtons = false;
                }
                scrollLine = 0;
                // The race clock resumes by adding the stopped span to its start time.
                if (pauseStart > 0L) {
                    raceTimeMillis += nowMillis - pauseStart;
                    pauseStart = 0L;
                }
                // Result chain from endRace: after the last page showResults runs, and career
                // results page on through questionOrder and reviewOrder.
                if (messageStep != -1) {
                    messageStep++;
                    if (messageStep == messageEnd) {
                        showResults();
                        messageId = -1;
                    } else if (isCareerMode && questionOrder != null) {
                        messageId = reviewOrder[messageStep];
                        messageLines = Menu.wrapText(GameCanvas.extraTexts[questionOrder[messageStep]],
                                screenWidth - 16, 2);
                    }
                    hideHudButtons = true;
                }
            }
            canvas.release();
            synchronized (this) {
                try {
                    // Message mode uses a fixed 70 ms wait instead of sleepUntil.
                    wait(70L);
                } catch (Exception ex2) {
                }
            }
            return finished;
        }
        if (inPitStop) {
            // Pit keys count only after the shutter bands have opened and before the phase
            // completes.
            if (pendingInput != 0 && !pitStopDone && !pitStopEntering) {
                if (pitStopPhase == 2) {
                    if ((pendingInput & 0x10) != 0) {
                        pitStopDone = true;
                    }
                } else if (pitStopPhase == 3) {
                    if ((pendingInput & 0x10) != 0) {
                        pitSlotIndex++;
                        if (pitSlotIndex > 4) {
                            pitSlotIndex = 4;
                            pitStopDone = true;
                        }
                    } else if ((pendingInput & 1) != 0) {
                        // Up cycles the selected slot's setting (slot 0 between 0 and 1, the
                        // others between 2 and 3, the same ranges as pitOrder); down cycles it the
                        // other way.
                        int l = pitSlots[pitSlotIndex].currentSequenceIndex + 1;
                        if (pitSlotIndex == 0) {
                            if (l > 1) {
                                l = 0;
                            }
                        } else if (l > 3) {
                            l = 2;
                        }
                        pitSlots[pitSlotIndex].setSequence(l, false);
                    } else if ((pendingInput & 2) != 0) {
                        int l = pitSlots[pitSlotIndex].currentSequenceIndex - 1;
                        if (pitSlotIndex == 0) {
                            if (l < 0) {
                                l = 1;
                            }
                        } else if (l < 2) {
                            l = 3;
                        }
                        pitSlots[pitSlotIndex].setSequence(l, false);
                    }
                } else if (pitStopPhase == 4 && !pitStopEntering) {
                    hideHudButtons = false;
                    pitStopDone = true;
                }
                pendingInput = 0;
            }
            updatePitStop();
            canvas.release();
        } else {
            // Scripts run only when no message blocks them; with waitingForKey set they run
            // alongside the message.
            if ((messageLines == null || waitingForKey) && activeScripts > 0) {
                for (int i = 0; i < scripts.length; i++) {
                    runScript(i);
                }
            }
            updateTrack();
            if (!driving) {
                // Start sequence: the race clock keeps restarting while hudSprite shows its first
                // sequence. hintFrames, starting from 45, plays one sound after 15 and 30 ticks
                // and another after 45.
                hudSprite.update();
                if (hudSprite.currentSequenceIndex == 0) {
                    raceTimeMillis = System.currentTimeMillis();
                }
                if (--hintFrames == 30) {
                    GMIDlet.playSound(13);
                } else if (hintFrames == 15) {
                    GMIDlet.playSound(13);
                } else if (hintFrames == 0) {
                    GMIDlet.playSound(14);
                }
            } else {
                int l = 0;
                // brakeFrames and boostTimer stop at -1; kickFrames and lockFrames keep falling
                // below 0.
                brakeFrames--;
                if (brakeFrames < 0) {
                    brakeFrames = -1;
                }
                boostTimer--;
                if (boostTimer < 0) {
                    boostTimer = -1;
                }
                kickFrames--;
                lockFrames--;
                if (damageCooldown > 0) {
                    damageCooldown--;
                }
                // A boost holds the target at maxSpeed. When it ends, acceleration returns to
                // baseAccel and the target drops back to cruise.
                if (boosting) {
                    boostFrames--;
                    if (boostFrames <= 0) {
                        boosting = false;
                        accelRate = baseAccel;
                        if (speedTarget > baseSpeed) {
                            speedTarget = baseSpeed;
                        }
                        boostFrames = 0;
                    } else {
                        speedTarget = maxSpeed;
                    }
                }
                // Fire dismisses the start light, queues script 1 and ends the tick immediately,
                // without pacing.
                if (startLight != null && startLight.currentSequenceIndex != -1 && (pendingInput & 0x10) != 0) {
                    pendingInput = 0;
                    startLight.currentSequenceIndex = -1;
                    startLight.alive = false;
                    startScript(1, null);
                    return finished;
                }
                // Timed boost windows: under raceFlags[1] or [2], the up key inside boostTimer
                // fires the boost. In career mode with car 0 after the first lap, each
                // success records the lap in careerBestLaps and counts a careerWin.
                if (raceFlags[1] && boostTimer >= 0 && (pendingInput & 1) != 0) {
                    boostTimer = -1;
                    pendingInput = 0;
                    resetBoost();
                    GMIDlet.playSound(12);
                    if (isCareerMode && playerCar.lapCount > 0 && GameCanvas.selectedCar == 0) {
                        careerBestLaps = playerCar.lapCount;
                        careerWins++;
                    }
                }
                if (raceFlags[2] && (pendingInput & 1) != 0 && boostTimer >= 0) {
                    boostTimer = -1;
                    pendingInput = 0;
                    speedTarget = maxSpeed;
                    boosting = true;
                    boostFrames = 30;
                    accelRate <<= 2;
                    if (isCareerMode && playerCar.lapCount > 0 && GameCanvas.selectedCar == 0) {
                        careerBestLaps = playerCar.lapCount;
                        careerWins++;
                    }
                } else if (raceFlags[5] && brakeFrames > 0) {
                    int direction;
                    if ((direction = playerCar.computeDirection()) == 1 && (pendingInput & 8) != 0) {
                        brakeFrames = 0;
                    } else if (direction == 3 && (pendingInput & 4) != 0) {
                        brakeFrames = 0;
                    }
                    if (brakeFrames == 0 && isCareerMode && playerCar.lapCount > 0 && GameCanvas.selectedCar == 0) {
                        careerBestLaps = playerCar.lapCount;
                        careerWins++;
                    }
                } else if (raceFlags[3] && playerCar.velocity > 32 && playerCar.currentSequenceIndex % 4 == 0
                        && (pendingInput & 0x10) != 0) {
                    playerCar.setSequence(gearHigh ? 22 : 21, false);
                    if (!isCareerMode) {
                        damage(GameCanvas.damageAmounts[3], 15);
                    }
                } else if (raceFlags[4]) {
                    nitroLevel++;
                    if (nitroLevel > 100) {
                        nitroLevel = 100;
                    }
                }
                // Releasing steering while moving sideways starts a coast of delayFrames ticks in
                // that direction. kickFrames then sets the sideways speed, e.g. 5, 4, 3, 2, 1 for
                // delayFrames 5.
                if (playerCar.velocity != 0 && (pendingInput & 0xc) == 0 && playerCar.velocityX != 0 && steerDir == 0) {
                    if (playerCar.velocityX < 0) {
                        kickFrames = delayFrames;
                        steerDir = -1;
                    } else {
                        kickFrames = delayFrames;
                        steerDir = 1;
                    }
                }
                // Driving straight on the road above 40% of cruise speed folds the gathered bend
                // drift into targetLane and clears it.
                if (playerCar.velocity > 40 * baseSpeed / 100 && (pendingInput & 0xc) == 0 && playerCar.velocityX == 0
                        && playerCar.posX + rightBound < trackBaseX + rangeX
                        && playerCar.posX - leftBound > trackBaseX - rangeX) {
                    playerCar.targetLane -= trackBaseOffset;
                    trackBaseOffset = 0;
                }
                // Up key outside a boost window: in gearHigh it starts brakeFrames 5; otherwise it
                // spends one boost from raceScores[1], which is free in career mode.
                if ((pendingInput & 1) != 0) {
                    if (!boosting && (!raceFlags[1] && !raceFlags[2] || boostTimer < 0)) {
                        if (gearHigh) {
                            brakeFrames = 5;
                        } else if (raceScores[1] > 0 || isCareerMode) {
                            resetBoost();
                            if (!isCareerMode) {
                                raceScores[1]--;
                            }
                            GMIDlet.playSound(12);
                        }
                    }
                    pendingInput &= ~1;
                }
                // Steering step comes from shiftTable by speed. It is quartered from sequence 21
                // on and raised by 2 in a sliding frame (sequence ending in 3): velocity 45 steps
                // 6, or 8 while sliding.
                if (playerCar.velocity != 0 && (pendingInput & 0xc) != 0 && brakeFrames < 0) {
                    int velocityIndex;
                    if ((velocityIndex = playerCar.velocity / 10) < 0 || velocityIndex >= shiftTable.length) {
                        velocityIndex = shiftTable.length - 1;
                    }
                    int n = shiftTable[velocityIndex];
                    if (playerCar.currentSequenceIndex >= 21) {
                        n >>= 2;
                    } else if (playerCar.currentSequenceIndex % 4 == 3) {
                        n += 2;
                    }
                    steerDir = 0;
                    if ((pendingInput & 8) != 0) {
                        // Off the road on the right (penaltyType 2), left steering is four times
                        // stronger so the car can get back; penaltyType 4 does the same for right.
                        if (penaltyType == 2) {
                            n <<= 2;
                        }
                        // While lockFrames is 0 or more, steering left with lockDir ≥ 0 (or right
                        // with lockDir ≤ 0) only stops sideways motion.
                        if (lockFrames >= 0 && (lockFrames <= -1 || lockDir >= 0)) {
                            playerCar.setVelocity(0, 0);
                        } else {
                            l = applySteer(0, n, true);
                        }
                    } else if ((pendingInput & 4) != 0) {
                        if (penaltyType == 4) {
                            n <<= 2;
                        }
                        if (lockFrames >= 0 && (lockFrames <= -1 || lockDir <= 0)) {
                            playerCar.setVelocity(0, 0);
                        } else {
                            l = applySteer(0, n, false);
                        }
                    }
                } else if (kickFrames > 0) {
                    playerCar.setVelocity(kickFrames * steerDir, 0);
                } else {
                    playerCar.setVelocity(0, 0);
                }
                // Positive brakeFrames forces animation offset 3. When it reaches exactly 0 under
                // raceFlags[0] with car 0 (and, with raceFlags[5], on a lap not yet
                // recorded), gearHigh toggles, entering through sequence 20.
                if (brakeFrames > 0) {
                    l = 3;
                } else if (brakeFrames == 0 && raceFlags[0] && GameCanvas.selectedCar == 0
                        && (!raceFlags[5] || careerBestLaps != playerCar.lapCount)) {
                    if (!gearHigh) {
                        playerCar.forcedDirection = playerCar.computeDirection() == 1 ? 3 : 1;
                        l = 20;
                    }
                    gearHigh = !gearHigh;
                }
                // Speed target: down brakes to 0 and cancels the boost. Sliding frames aim at 75%
                // of cruise, or while brakeFrames runs at the current speed less a quarter (less a
                // third when GameCanvas.selectedCar is not 0). Right after a boost, acceleration is
                // divided by 4 again.
                boolean n3 = playerCar.currentSequenceIndex % 4 == 3;
                if ((pendingInput & 2) != 0) {
                    speedTarget = 0;
                    boosting = false;
                    boostFrames = 0;
                } else if (n3) {
                    speedTarget = baseSpeed - baseSpeed / 4;
                    if (brakeFrames > 0) {
                        if (GameCanvas.selectedCar == 0) {
                            speedTarget = playerCar.velocity - playerCar.velocity / 4;
                        } else {
                            speedTarget = playerCar.velocity - playerCar.velocity / 3;
                        }
                    }
                } else if (!boosting && accelRate != baseAccel) {
                    accelRate >>= 2;
                    speedTarget = baseSpeed;
                } else if (!boosting) {
                    speedTarget = baseSpeed;
                }
                int speedDiff;
                // Fixed point with four fractional bits: accelRate 8 raises velocityFixed 800
                // (velocity 50) to 808, still 50. Overshooting speedTarget snaps both values to
                // it.
                if ((speedDiff = speedTarget - playerCar.velocity) > 0) {
                    playerCar.velocityFixed += accelRate;
                    playerCar.velocity = playerCar.velocityFixed >> 4;
                    if (playerCar.velocity > speedTarget) {
                        playerCar.velocity = speedTarget;
                        playerCar.velocityFixed = speedTarget << 4;
                    }
                } else if (speedDiff < 0) {
                    if (playerCar.velocity > 1) {
                        playerCar.velocityFixed -= playerCar.velocity > 40 ? 32 : 16;
                        playerCar.velocity = playerCar.velocityFixed >> 4;
                    } else {
                        playerCar.velocityFixed = 0;
                        playerCar.velocity = 0;
                        playerCar.setVelocity(0, 0);
                    }
                }
                // Stopped: shows the first frame of the current gear set and resets the target to
                // cruise.
                if (playerCar.velocity == 0) {
                    playerCar.currentSequence = null;
                    playerCar.setFrame(gearHigh ? 16 : 0, 0);
                    speedTarget = baseSpeed;
                } else {
                    // A turn deferred by applySteer waits until the car is back in its straight
                    // sequence (0 or 16), then applies the stored sideways speed and returns to
                    // the saved sequence.
                    if (pendingGear != -1) {
                        l = gearHigh ? 16 : 0;
                        if (playerCar.currentSequenceIndex == l) {
                            playerCar.setVelocity(pendingShift, 0);
                            l = pendingGear;
                            pendingGear = -1;
                        }
                    }
                    // Animation index is the steering offset 1-3, plus 16 in gearHigh, 4 when
                    // braking, 12 when boosting or 8 when accelerating.
                    if (gearHigh) {
                        if (playerCar.currentSequenceIndex == 20) {
                            l = 20;
                        } else if (l < 16) {
                            if (playerCar.forcedDirection >= 0) {
                                playerCar.forcedDirection = -1;
                            }
                            l += 16;
                        }
                    } else if (speedDiff < 0 && (pendingInput & 2) != 0) {
                        l += 4;
                    } else if (boosting) {
                        l += 12;
                    } else if (speedDiff > 0) {
                        l += 8;
                    }
                    // Within three steps of the target the sequence moves one step per tick,
                    // easing turns. Sequences from 20 up are not changed here.
                    if (playerCar.currentSequenceIndex != l) {
                        int current;
                        // step toward the target sequence one frame at a time
                        if (Math.abs((current = playerCar.currentSequenceIndex) - l) <= 3) {
                            if (current > l) {
                                l = current - 1;
                            } else {
                                l = current + 1;
                            }
                        }
                        if (current < 20) {
                            playerCar.setSequence(l, false);
                        }
                    } else if (pendingGear != -1) {
                        pendingGear = -1;
                    }
                }
                if (marker != null) {
                    marker.posX = playerCar.posX;
                    marker.posY = playerCar.posY - 40;
                    marker.update();
                }
                Racer.updateAll(rivalCars, true);
                // penaltyType is recomputed every tick and stays -1 unless the car is off the road
                // now.
                penaltyType = -1;
                if (playerCar.velocity > 0 && !inPitStop
                        && (playerCar.posX > trackBaseX + rangeX || playerCar.posX < trackBaseX - rangeX)) {
                    byte b = GameCanvas.damageAmounts[0];
                    // Inside a gated section the edge acts as a barrier: the car is pushed back
                    // for 5 ticks, steering toward the edge is locked for 8, the bump sound and
                    // dust play, and it loses 3 speed units on top of the 2 below.
                    if (inRange && rangeStart < 0 || rangeEnd > 0) {
                        kickFrames = 5;
                        lockFrames = 8;
                        lockDir = 1;
                        steerDir = 1;
                        if (Racer.bumpSoundDelay < 0) {
                            Racer.bumpSoundDelay = 24;
                            GMIDlet.playSound(11);
                        }
                        Racer.bumpOffset = 19;
                        if (playerCar.lanePos > 0) {
                            steerDir = -1;
                            Racer.bumpOffset = -16;
                            lockDir = -1;
                        }
                        playerCar.velocityFixed -= 48;
                        playerCar.velocity = playerCar.velocityFixed >> 4;
                        if (playerCar.velocity <= 0) {
                            playerCar.velocityFixed = 0;
                            playerCar.velocity = 0;
                            playerCar.posX = trackBaseX;
                        }
                    } else if (playerCar.posX > trackBaseX + rangeX) {
                        penaltyType = 2;
                        if (playerCar.posX > trackBaseX + rangeX) {
                            damage(b, 15);
                        } else {
                            damage(b, 10);
                        }
                    } else {
                        penaltyType = 4;
                        if (playerCar.posX < trackBaseX - rangeX) {
                            damage(b, 15);
                        } else {
                            damage(b, 5);
                        }
                    }
                    // Every off-road tick costs 2 speed units; reaching 0 puts the car back on the
                    // road centre.
                    playerCar.velocityFixed -= 32;
                    playerCar.velocity = playerCar.velocityFixed >> 4;
                    if (playerCar.velocity <= 0) {
                        playerCar.velocityFixed = 0;
                        playerCar.velocity = 0;
                        playerCar.posX = trackBaseX;
                    }
                }
            }
            canvas.release();
            // Velocity accrues in sixteenths of a segment: velocity 48 advances 3 segments per
            // tick.
            if (driving && !inPitStop) {
                if (playerCar.velocity > 0) {
                    lastSegmentPos = segmentPos;
                    distanceAccum += playerCar.velocity;
                    int dist;
                    // Crossing trackLength counts a lap and wraps the position. In career mode the
                    // race ends once lapCount passes totalLaps + 1 (won with 5 or more
                    // careerWins), or earlier when the active goal has 5 wins. Otherwise it ends
                    // at totalLaps, and the start light appears when fuel or any part is used up.
                    if ((dist = distanceAccum >> 4) >= trackLength) {
                        playerCar.lapCount++;
                        if (isCareerMode) {
                            if (playerCar.lapCount > totalLaps + 1) {
                                endRace(careerWins >= 5);
                            } else if (GameCanvas.selectedCar == 0) {
                                if (raceFlags[3]) {
                                    if (careerWins >= 5) {
                                        goalReached[3] = true;
                                        endRace(true);
                                    }
                                } else if (raceFlags[1] && careerWins >= 5) {
                                    goalReached[1] = true;
                                    endRace(true);
                                } else if (raceFlags[2] && careerWins >= 5) {
                                    goalReached[2] = true;
                                    endRace(true);
                                } else if (raceFlags[5] && careerWins >= 5) {
                                    goalReached[5] = true;
                                    endRace(true);
                                }
                            }
                        } else {
                            if (playerCar.lapCount >= totalLaps) {
                                endRace(true);
                                GMIDlet.playSound(won ? 2 : 3);
                            }
                            if ((playerCar.fuel <= 0 || damageLevels[0] <= 0 || damageLevels[1] <= 0
                                    || damageLevels[2] <= 0 || damageLevels[3] <= 0) && startLight != null) {
                                startLight.setSequence(0, false);
                                startLight.alive = true;
                                startLight.update();
                            }
                        }
                        dist -= trackLength;
                        // Object checks restart from the first object for the new lap.
                        objectIndex = 0;
                        objectCursor = 0;
                    }
                    int n = dist - segmentPos;
                    // Fuel drops by one every GameCanvas.fuelFrames frames from
                    // round 3. An empty tank cuts maxSpeed and baseSpeed by a third once, guarded
                    // by maxSpeed still equalling nominalSpeed: 138 and 120 become 92 and 80.
                    if (frameCount % GameCanvas.fuelFrames == 0 && GameCanvas.currentRound > 2) {
                        playerCar.fuel--;
                    }
                    if (playerCar.fuel <= 0) {
                        playerCar.fuel = 0;
                        if (maxSpeed == nominalSpeed) {
                            maxSpeed -= maxSpeed / 3;
                            baseSpeed -= baseSpeed / 3;
                            speedTarget = maxSpeed;
                            if (playerCar.velocity > maxSpeed) {
                                playerCar.velocity = maxSpeed;
                            }
                        }
                    }
                    // After a wrap, n counts from the old position up to the lap end.
                    if (n < 0) {
                        n = trackLength - lastSegmentPos;
                    }
                    // For each segment passed, its bend moves the road centre (not while a barrier
                    // lock runs), and the object 7 segments ahead is tested for a hit.
                    for (int j = 0; j < n; j++) {
                        if (lockFrames < 0) {
                            trackBaseOffset += trackDx[(segmentPos + j) % trackLength];
                            if (segmentPos + j >= trackLength) {
                                trackBaseX += trackDx[segmentPos + j - trackLength];
                            } else {
                                trackBaseX += trackDx[segmentPos + j];
                            }
                        }
                        if (objectIndex >= 0 && objectIndex < objectPositions.length) {
                            checkObjectHit(j + 1 + 6);
                        }
                    }
                    // Section and band distances are relative to the player, so they shrink by the
                    // distance covered. A band fully passed is re-placed 120 segments on: bandEnd
                    // -3 becomes 117-132.
                    rangeStart -= n;
                    rangeEnd -= n;
                    for (int k4 = 0; k4 < 5; k4++) {
                        bandStart[k4] -= n;
                        bandEnd[k4] -= n;
                        if (bandEnd[k4] < 0) {
                            bandStart[k4] = bandEnd[k4] + 120;
                            bandEnd[k4] = bandStart[k4] + 15;
                        }
                    }
                    segmentPos = dist;
                    // Rebuilt from whole segments, so a remainder below 16 is not carried to the
                    // next tick.
                    distanceAccum = segmentPos << 4;
                }
                sortRacers();
                // Collisions are skipped while the player is in sequence 21 or above.
                if (playerCar.currentSequenceIndex < 21) {
                    for (int j = 0; j < Racer.drawCount; j++) {
                        Racer sprite;
                        if ((sprite = Racer.drawQueue[j]) != playerCar && playerCar.collidesWith(sprite)) {
                            // If the player drives straight into a racer that is changing lanes,
                            // the other car is shifted away at the higher speed of the two.
                            if (playerCar.currentSequenceIndex % 4 == 0 && sprite.targetLane != sprite.lanePos) {
                                sprite.shiftPosition(playerCar.lanePos - sprite.lanePos,
                                        trackDistance(playerCar.trackPos, sprite.trackPos, segmentCount >> 1),
                                        playerCar.velocity < sprite.velocity ? sprite.velocity : playerCar.velocity);
                            } else if (playerCar.velocity > sprite.velocity) {
                                sprite.shiftPosition(playerCar.lanePos - sprite.lanePos,
                                        trackDistance(playerCar.trackPos, sprite.trackPos, segmentCount >> 1),
                                        sprite.velocity);
                                if (trackDistance(playerCar.trackPos, sprite.trackPos, segmentCount >> 1) > 0) {
                                    if (sprite.posX < playerCar.posX) {
                                        damage(GameCanvas.damageAmounts[2], 4);
                                    } else {
                                        damage(GameCanvas.damageAmounts[2], 8);
                                    }
                                } else if (sprite.posX < playerCar.posX) {
                                    damage(GameCanvas.damageAmounts[2], 1);
                                } else {
                                    damage(GameCanvas.damageAmounts[2], 2);
                                }
                                kickFrames = 4;
                                steerDir = 1;
                                if (Racer.bumpSoundDelay < 0) {
                                    Racer.bumpSoundDelay = 24;
                                    GMIDlet.playSound(11);
                                }
                                Racer.bumpOffset = 19;
                                if (playerCar.lanePos < sprite.lanePos) {
                                    steerDir = -1;
                                    Racer.bumpOffset = -16;
                                }
                            } else if (playerCar.lanePos > 0) {
                                sprite.lanePos -= 29;
                                sprite.targetLane -= 29;
                            } else {
                                sprite.lanePos += 29;
                                sprite.targetLane += 29;
                            }
                        }
                    }
                }
            }
            if (effectType > -1) {
                updateEffect();
            }
        }
        sleepUntil(now);
        return finished;
    }

    /**
     * Drops images and sprite references for the race and clears instance. loadLevel must run
     * again before another race.
     */
    public final void release() {
        GMIDlet.images[12] = null;
        GMIDlet.images[13] = null;
        GMIDlet.images[11] = null;
        if (rivalCars != null) {
            for (int i = 0; i < rivalCars.length; i++) {
                rivalCars[i].unloadImages();
            }
        }
        if (playerCar != null) {
            playerCar.unloadImages();
        }
        if (nitroSprite != null) {
            nitroSprite.unloadImages();
        }
        if (flameSprite != null) {
            flameSprite.unloadImages();
        }
        if (smokeSprite != null) {
            smokeSprite.unloadImages();
        }
        if (sparkSprite != null) {
            sparkSprite.unloadImages();
        }
        if (turboSprite != null) {
            turboSprite.unloadImages();
        }
        if (sparkleSprite != null) {
            sparkleSprite.unloadImages();
        }
        trackDx = null;
        trackDy = null;
        objectTypes = null;
        objectOffsets = null;
        objectPositions = null;
        if (flashSprite != null) {
            flashSprite.unloadImages();
        }
        if (marker != null) {
            marker.unloadImages();
            marker = null;
        }
        playerCar = null;
        rivalCars = null;
        Thread.yield();
        instance = null;
    }

    /**
     * Applies object objectIndex when it lies exactly n segments ahead of segmentPos, then moves
     * on to the next. Objects are taken strictly in index order, and only a match advances
     * objectIndex.
     */
    private void checkObjectHit(int n) {
        short n2 = objectPositions[objectIndex];
        if (segmentPos + n == n2) {
            byte b;
            byte b2;
            if ((b = objectTypes[objectIndex]) >= 0) {
                b2 = imageType[b];
            } else {
                b2 = -1;
            }
            boolean b3 = false;
            switch (b2) {
                case -16:
                    if (isCareerMode && GameCanvas.selectedCar == 0) {
                        if (raceFlags[3]) {
                            if (careerBestLaps == playerCar.lapCount) {
                                careerBonus++;
                                break;
                            }
                            careerWins++;
                            break;
                        }
                        if (careerBestLaps != playerCar.lapCount) {
                            careerBonus++;
                        }
                    }
                    break;
                case -15:
                // End markers close the section: gates continue until the end, now 120 segments
                // ahead, comes near.
                case -11:
                    inRange = false;
                    rangeEnd = 120;
                    break;
                // Start markers open a section 120 segments ahead with no end yet. -14 falls
                // through to share this setup, and only -14 leaves toggleFlag set.
                case -14:
                    toggleFlag = true;
                case -10:
                    if (b2 == -10) {
                        toggleFlag = false;
                    }
                    inRange = true;
                    rangeStart = 120;
                    rangeEnd = -1;
                    break;
                case 0:
                    // Pickups need the player in a normal sequence and overlapping laterally; a
                    // collected object becomes type -1 and shows the pop.
                    if (canHit(objectIndex, b, n, playerCar) && playerCar.currentSequenceIndex < 21) {
                        raceScores[0]++;
                        objectTypes[objectIndex] = -1;
                        popDx = 0;
                        popDy = -20;
                        b3 = true;
                        GMIDlet.playSound(7);
                    }
                    break;
                case 1:
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        raceScores[2] += 100;
                        objectTypes[objectIndex] = -1;
                        popDx = 0;
                        popDy = -20;
                        b3 = true;
                        GMIDlet.playSound(7);
                    }
                    break;
                case 2:
                case 3:
                    // Obstacles. In career mode with raceFlags[3] they only record the lap goal.
                    // Otherwise a full nitro gauge absorbs the hit. Failing that, the player loses
                    // 60% of speed (50 becomes 20) and 50 points (not below 0) and takes damage on
                    // part mask 3; type 2 is also removed with a pop.
                    if (canHit(objectIndex, b, n, playerCar)) {
                        if (isCareerMode && raceFlags[3]) {
                            if (playerCar.lapCount > 0 && GameCanvas.selectedCar == 0
                                    && careerBestLaps != playerCar.lapCount
                                    && (playerCar.currentSequenceIndex < 21 || playerCar.getBottom() > -15)) {
                                careerBestLaps = playerCar.lapCount;
                            }
                            break;
                        }
                        if (raceFlags[4] && nitroLevel == 100) {
                            nitroLevel = 0;
                            break;
                        }
                        if (playerCar.currentSequenceIndex < 21) {
                            playerCar.velocity -= 60 * playerCar.velocity / 100;
                            playerCar.velocityFixed = playerCar.velocity << 4;
                            raceScores[2] -= 50;
                            if (raceScores[2] < 0) {
                                raceScores[2] = 0;
                            }
                            playerCar.setVelocity(0, 0);
                            GMIDlet.playSound(b2 == 2 ? 11 : 9);
                            if (!isCareerMode) {
                                if (b2 == 2) {
                                    damage(GameCanvas.damageAmounts[6], 3);
                                } else {
                                    damage(GameCanvas.damageAmounts[5], 3);
                                }
                            }
                            if (b2 == 2) {
                                objectTypes[objectIndex] = -1;
                                popDx = 0;
                                popDy = -40;
                                b3 = true;
                            }
                        }
                    }
                    break;
                case 4:
                    // Type 4: from a non-straight frame it starts brakeFrames 20, halved above
                    // velocity 32 under raceFlags[0] and cancelled under raceFlags[4]. It also
                    // opens the raceFlags[1] boost window, costs 10% of speed while braking, and
                    // starts the smoke and spark effects.
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        if (playerCar.currentSequenceIndex % 4 != 0) {
                            brakeFrames = 20;
                        } else {
                            brakeFrames = -1;
                        }
                        if (raceFlags[1] && !gearHigh) {
                            boostTimer = 20;
                        }
                        if (raceFlags[0] && playerCar.velocity > 32 && brakeFrames > 0) {
                            brakeFrames /= 2;
                        } else if (raceFlags[4]) {
                            brakeFrames = -1;
                        }
                        if (playerCar.velocity > 32 && brakeFrames > 0) {
                            playerCar.velocity -= 10 * playerCar.velocity / 100;
                            playerCar.velocityFixed = playerCar.velocity << 4;
                            GMIDlet.playSound(10);
                        }
                        if (smokeSprite != null) {
                            smokeSprite.alive = true;
                            smokeSprite.setSequence(0, false);
                        }
                        if (sparkSprite != null && playerCar.velocity > 30) {
                            sparkSprite.alive = true;
                            sparkSprite.setSequence(0, false);
                        }
                    }
                    break;
                case 6:
                    // Type 6 works like type 4, with 20% speed loss and the nitro and flame
                    // effects, but without the boost window.
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        if (playerCar.currentSequenceIndex % 4 != 0) {
                            brakeFrames = 20;
                        } else {
                            brakeFrames = -1;
                        }
                        if (raceFlags[0] && playerCar.velocity > 32 && brakeFrames > 0) {
                            brakeFrames /= 2;
                        } else if (raceFlags[4]) {
                            brakeFrames = -1;
                        }
                        if (playerCar.velocity > 32 && brakeFrames > 0) {
                            playerCar.velocity -= 20 * playerCar.velocity / 100;
                            playerCar.velocityFixed = playerCar.velocity << 4;
                            GMIDlet.playSound(10);
                        }
                        if (nitroSprite != null) {
                            nitroSprite.alive = true;
                            nitroSprite.setSequence(0, false);
                        }
                        if (flameSprite != null && playerCar.velocity > 30) {
                            flameSprite.alive = true;
                            flameSprite.setSequence(0, false);
                        }
                    }
                    break;
                case 7:
                    // The pit entry works once per lap, because enterPit records the lap in
                    // lastLapIndex.
                    if (playerCar.lastLapIndex != playerCar.lapCount && canHit(objectIndex, b, n, playerCar)) {
                        enterPit();
                    }
                    break;
                case 8:
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        raceScores[2] += 30;
                        resetBoost();
                    }
                    break;
                case 9:
                    // Type 9 opens the boost window under raceFlags[2]; otherwise it halves speeds
                    // above 32 unless raceFlags[4] is set.
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        if (raceFlags[2]) {
                            boostTimer = 20;
                        } else if (!raceFlags[4] && playerCar.velocity > 32) {
                            playerCar.velocity -= 50 * playerCar.velocity / 100;
                            playerCar.velocityFixed = playerCar.velocity << 4;
                        }
                        if (turboSprite != null) {
                            turboSprite.alive = true;
                            turboSprite.setSequence(0, false);
                        }
                        if (sparkleSprite != null && playerCar.velocity > 30) {
                            sparkleSprite.alive = true;
                            sparkleSprite.setSequence(0, false);
                        }
                    }
                    break;
                case 10:
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        raceScores[1]++;
                        objectTypes[objectIndex] = -1;
                        popDx = 0;
                        popDy = -20;
                        b3 = true;
                        GMIDlet.playSound(7);
                    }
                    break;
                case 11:
                    if (canHit(objectIndex, b, n, playerCar)) {
                        playerCar.velocity = 0;
                        playerCar.setVelocity(0, 0);
                        if (!isCareerMode) {
                            damage(GameCanvas.damageAmounts[4], 3);
                        }
                    }
                    break;
                case 12:
                    if (playerCar.currentSequenceIndex < 21 && canHit(objectIndex, b, n, playerCar)) {
                        playerCar.setSequence(gearHigh ? 22 : 21, false);
                        resetBoost();
                        GMIDlet.playSound(12);
                        if (isCareerMode) {
                            break;
                        }
                        damage(GameCanvas.damageAmounts[3], 15);
                    }
                    break;
                default:
                    break;
            }
            // The pop starts at the object's screen spot in row n, and popType keeps the object
            // type for drawing.
            if (b3) {
                short n3 = objectOffsets[objectIndex];
                popY = rowY[n];
                popX = rowShift[n] + cameraX + rowSpriteOffsets[n] + applyDrag(n3, n);
                popTimer = 5;
                popType = b;
            }
            objectIndex++;
        }
    }

    /**
     * Lateral overlap test between the racer and an object of the given image type. For vector
     * shapes each shape entry must have kind 8 and a zero field 7, else the test fails; the extent
     * [3]/128 to [5]/128 around the offset is checked against leftLimit and rightLimit. Bitmaps use
     * the first step's width plus a third: width 30 covers offsets o to o + 40.
     */
    public final boolean canHit(int object, int type, int row, Racer racer) {
        short offset = objectOffsets[object];
        byte[] data;
        if ((data = imageData[type])[3] == -1) {
            short[][] shape;
            int length = (shape = GameCanvas.sprites[data[1]]).length;
            for (int i = 0; i < length; i++) {
                short[] entry;
                if ((entry = shape[i])[0] != 8) {
                    return false;
                }
                int left = entry[3] / 128;
                int right = entry[5] / 128;
                if (entry.length > 7 && entry[7] != 0) {
                    return false;
                }
                if (racer.lanePos + rightLimit > offset + left && racer.lanePos - leftLimit < offset + right) {
                    return true;
                }
            }
            return false;
        }
        int width = imageData[type][2] + imageData[type][2] / 3;
        if (racer.lanePos + rightBound > offset && racer.lanePos - leftBound < offset + width) {
            return true;
        }
        return false;
    }

    /**
     * Reads the object image file: a count, then per image a type byte. 127 escapes to a real type
     * byte plus a vector shape id (imageData[3] set to -1). A non-negative type is followed by a
     * step count, a byte not kept, and four bytes per step; a negative type has no data. A second
     * section gives each bitmap image's length and encoded bytes, decoded only when its bit is set
     * in mask n and skipped otherwise.
     */
    private void loadTrackImages(DataInputStream dataInputStream, long n) throws IOException {
        images = new Image[dataInputStream.readShort()];
        imageType = new byte[images.length];
        imageData = new byte[images.length][];
        for (int i = 0; i < images.length; i++) {
            imageType[i] = dataInputStream.readByte();
            if (imageType[i] == 127) {
                imageType[i] = dataInputStream.readByte();
                imageData[i] = new byte[4];
                imageData[i][3] = -1;
                imageData[i][1] = dataInputStream.readByte();
            } else if (imageType[i] >= 0) {
                imageData[i] = new byte[dataInputStream.readShort() * 4];
                dataInputStream.readByte();
                dataInputStream.readFully(imageData[i]);
            }
        }
        for (int j = 0; j < images.length; j++) {
            if (imageType[j] >= 0 && imageData[j][3] > -1 && (n & 1 << j) != 0L) {
                short n2;
                if ((n2 = dataInputStream.readShort()) > 0) {
                    byte[] array = new byte[n2];
                    dataInputStream.readFully(array);
                    images[j] = Image.createImage(array, 0, n2);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                    Thread.yield();
                }
            } else if (imageType[j] >= 0 && imageData[j][3] > -1) {
                dataInputStream.skipBytes(dataInputStream.readShort());
            }
        }
    }

    /**
     * Maps key codes to pendingInput bits: 1 up, 2 down, 4 right, 8 left, 16 fire. Both game
     * actions and the number keys 2, 4, 6, 8 and 5 (MIDP codes 50-56) work, as do codes 10 and 20
     * for fire.
     */
    public final int keyMask(int n) {
        switch (n) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                return 8;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                return 2;
            case 10:
            case 20:
            case Canvas.KEY_NUM5:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Restores round, random seed, chosen car and both counter arrays in the order writeState
     * writes them. A null stream starts fresh with a time-based seed and zeroed counters.
     */
    public static final void readState(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream == null) {
            GameCanvas.randomSeed = System.currentTimeMillis();
            savedCounters = new int[6];
            raceScores = new int[3];
            return;
        }
        GameCanvas.currentRound = dataInputStream.readByte();
        GameCanvas.randomSeed = dataInputStream.readLong();
        GameCanvas.selectedCar = dataInputStream.readByte();
        raceScores = new int[3];
        for (int i = 0; i < raceScores.length; i++) {
            raceScores[i] = dataInputStream.readInt();
        }
        savedCounters = new int[6];
        for (int i = 0; i < 6; i++) {
            savedCounters[i] = dataInputStream.readInt();
        }
    }

    /**
     * Writes the resume record that readState reads back. raceScores[1] is set to 3 first, so a
     * restored game always starts with three boosts.
     */
    public static final void writeState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(GameCanvas.currentRound);
        dataOutputStream.writeLong(GameCanvas.randomSeed);
        dataOutputStream.writeByte(GameCanvas.selectedCar);
        raceScores[1] = 3;
        for (int i = 0; i < raceScores.length; i++) {
            dataOutputStream.writeInt(raceScores[i]);
        }
        for (int i = 0; i < 6; i++) {
            dataOutputStream.writeInt(savedCounters[i]);
        }
    }

    /**
     * Ends the start-sequence sprite's sequence when the given sprite is hudSprite, which lets
     * script command 5 continue.
     */
    public final void clearHud(AnimatedSprite sprite) {
        if (sprite == hudSprite) {
            hudSprite.currentSequenceIndex = -1;
        }
    }

    /**
     * Starts script i from its first command unless it is already running; the payload is stored
     * only when starting. One more active script is counted either way, and a negative i does
     * nothing.
     */
    public static final void startScript(int i, Object param) {
        if (i >= 0) {
            if (!isScriptRunning(scripts[i])) {
                scriptPayloads[i] = param;
                scripts[i][0] = 4;
                scripts[i][2] = 0;
                scripts[i][1] = 0;
            }
            activeScripts++;
        }
    }

    public static final boolean isScriptRunning(short[] array) {
        if (array != null && array[0] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Interprets script n for this tick. Each command is an opcode and a delay followed by its
     * arguments. The delay goes into [1], and the next command runs once the counter falls below
     * 0: delay 0 runs it in the same tick, delay 3 three ticks later. Commands that wait rewind
     * the program counter over themselves and set scriptWaiting to end this tick.
     */
    public final void runScript(int n) {
        short[] array;
        if ((array = scripts[n]) != null && array[0] > 0) {
            scriptWaiting = false;
            while (--array[1] < 0 && !scriptWaiting) {
                // A message the script left up without blocking closes when its next command runs,
                // and the race clock resumes.
                if (waitingForKey) {
                    messageLines = null;
                    waitingForKey = false;
                    if (pauseStart > 0L) {
                        raceTimeMillis += nowMillis - pauseStart;
                        pauseStart = 0L;
                    }
                }
                // At the end the script loops until [2] reaches [3], and a limit of 0 or less
                // loops forever. Finishing script winScript or loseScript ends the race, won only
                // for winScript.
                if (array[0] == array.length) {
                    if (++array[2] >= array[3] && array[3] > 0) {
                        activeScripts--;
                        array[0] = 0;
                        if (n == winScript || n == loseScript) {
                            boolean won = n == winScript;
                            winScript = -1;
                            loseScript = -1;
                            endRace(won);
                        }
                        return;
                    }
                    array[0] = 4;
                    array[1] = 0;
                }
                short n2 = array[array[0]++];
                array[1] = array[array[0]++];
                switch (n2) {
                    case 0:
                        inputLocked = true;
                        continue;
                    case 1:
                        inputLocked = false;
                        continue;
                    // Show text: the arguments are text id, table (1 dialog, 2 extra, else menu),
                    // message id and wait mode (1 keeps the script running under the message). A
                    // message id of 0 or more also sets messageCount to 0, so tick closes instead
                    // of stepping the intro.
                    case 2: {
                        short n7 = array[array[0]++];
                        short n8 = array[array[0]++];
                        short n9 = array[array[0]++];
                        switch (array[array[0]++]) {
                            case 0:
                                waitingForKey = false;
                                break;
                            case 1:
                                waitingForKey = true;
                                break;
                            default:
                                break;
                        }
                        String s;
                        switch (n8) {
                            case 1:
                                s = GameCanvas.dialogTexts[n7];
                                break;
                            case 2:
                                s = GameCanvas.extraTexts[n7];
                                break;
                            default:
                                s = GameCanvas.menuTexts[n7];
                                break;
                        }
                        if (n9 >= 0) {
                            messageCount = 0;
                            messageId = n9;
                        }
                        messageLines = Menu.wrapText(s, screenWidth - 16, 2);
                        continue;
                    }
                    case 3:
                        playerCar.setSequence(21, false);
                        continue;
                    // Start sequence: driving false switches tick to the start step,
                    // hudSprite restarts, and hintFrames schedules its three sounds.
                    case 4:
                        driving = false;
                        if (!isCareerMode) {
                            showHud = true;
                        }
                        hudSprite.activate();
                        hudSprite.alive = true;
                        hudSprite.setSequence(0, false);
                        hintFrames = 45;
                        continue;
                    // Repeats itself, opcode and delay, until hudSprite's sequence ends.
                    case 5:
                        if (hudSprite.currentSequenceIndex >= 0) {
                            array[0] -= 2;
                            scriptWaiting = true;
                        }
                        continue;
                    // Start race: enables the driving step. Outside career mode it also gives the
                    // player a boost, rolls the rivals off at velocity 15, and sets their topSpeed
                    // to maxSpeed.
                    case 6:
                        if (isCareerMode) {
                            showHud = false;
                        } else {
                            showHud = true;
                            resetBoost();
                            boostFrames = 15;
                            for (int i2 = 0; i2 < rivalCars.length; i2++) {
                                rivalCars[i2].velocity = 15;
                                rivalCars[i2].velocityFixed = rivalCars[i2].velocity << 4;
                                rivalCars[i2].topSpeed = maxSpeed;
                            }
                        }
                        inputLocked = false;
                        driving = true;
                        continue;
                    // Simulated keys: the value becomes pendingInput. Values below 10 also show
                    // the marker hint for that key, and values above 10 are divided by 10, so 40
                    // presses right without a hint.
                    case 8:
                        pendingInput = array[array[0]++];
                        if (marker != null && pendingInput < 10) {
                            marker.alive = true;
                            switch (pendingInput) {
                                case 1:
                                    marker.setSequence(2, false);
                                    break;
                                case 4:
                                    marker.setSequence(1, false);
                                    break;
                                case 8:
                                    marker.setSequence(0, false);
                                    break;
                                case 16:
                                    marker.setSequence(3, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (pendingInput > 10) {
                            pendingInput /= 10;
                        }
                        continue;
                    // Drive to: until the player reaches segment n5 on lap lap, the script steers
                    // toward the target lane with a ±15 dead zone, rewinds over this five-word
                    // command and ends the tick; then it moves on.
                    case 9: {
                        short n5 = array[array[0]++];
                        short lap = array[array[0]++];
                        int n6 = array[array[0]++] - playerCar.lanePos;
                        if (playerCar.lapCount == lap && n5 <= segmentPos) {
                            scriptWaiting = false;
                            continue;
                        }
                        delayFrames = 0;
                        if (n6 > 15) {
                            pendingInput = 4;
                        } else if (n6 < -15) {
                            pendingInput = 8;
                        } else {
                            pendingInput = 0;
                        }
                        array[0] -= 5;
                        scriptWaiting = true;
                        continue;
                    }
                    // Like command 9 without a lap; afterwards it enters the pit unless already
                    // there.
                    case 10: {
                        short n5 = array[array[0]++];
                        int n6 = array[array[0]++] - playerCar.lanePos;
                        if (!inPitStop && n5 > segmentPos) {
                            delayFrames = 0;
                            if (n6 > 15) {
                                pendingInput = 4;
                            } else if (n6 < -15) {
                                pendingInput = 8;
                            } else {
                                pendingInput = 0;
                            }
                            array[0] -= 4;
                            scriptWaiting = true;
                            continue;
                        }
                        scriptWaiting = false;
                        inputLocked = false;
                        if (!inPitStop) {
                            enterPit();
                        }
                        continue;
                    }
                    // Tip: shows extraTexts entry n15 for one frame; the second argument is
                    // skipped.
                    case 11: {
                        short n15 = array[array[0]++];
                        array[0]++;
                        tipFontId = 0;
                        tipLines = Menu.wrapText(GameCanvas.extraTexts[n15], screenWidth - 16, tipFontId);
                        tipEndFrame = frameCount + 1;
                        continue;
                    }
                    // Switches the player to car 0, reloads its images in the same variant, and
                    // puts it at rest on the road centre.
                    case 12:
                        GameCanvas.selectedCar = 0;
                        if (playerCar != null) {
                            int variant = playerCar.frameVariant;
                            playerCar.typeIndex = 0;
                            playerCar.unloadImages();
                            playerCar.copyFrom(AnimatedSprite.instances[6]);
                            playerCar.frameVariant = variant;
                            playerCar.loadImages(variant);
                            playerCar.posX = trackBaseX;
                            playerCar.lanePos = 0;
                            playerCar.velocity = 0;
                            playerCar.velocityFixed = 0;
                        }
                        showHud = true;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Opens a message wrapped to the screen width, stops the race clock, and blocks forward paging
     * for 15 frames.
     */
    public final void showMessage(String s) {
        if (pauseStart == 0L) {
            pauseStart = nowMillis;
        }
        messageLines = Menu.wrapText(s, screenWidth - 16, 2);
        messageUntilFrame = frameCount + 15;
    }

    /**
     * Subtracts amount from each part whose bit is set in parts (bit i is part i): mask 3 hits
     * parts 0 and 1, mask 15 all four. It applies only outside career mode from round 3, then blocks
     * damage for 10 ticks. Parts already at 0 are skipped, and a negative amount repairs up to 100.
     * Any part reaching 0 cuts top and cruise speed by a third, once.
     */
    public final void damage(int amount, int parts) {
        if (!isCareerMode && damageCooldown <= 0 && GameCanvas.currentRound >= 3) {
            damageCooldown = 10;
            for (int i = 0; i < 4; i++) {
                if ((parts >> i & 1) == 1 && damageLevels[i] > 0) {
                    damageLevels[i] -= amount;
                    if (damageLevels[i] > 100) {
                        damageLevels[i] = 100;
                    } else if (damageLevels[i] <= 0) {
                        damageLevels[i] = 0;
                        if (maxSpeed == nominalSpeed) {
                            maxSpeed -= maxSpeed / 3;
                            baseSpeed -= baseSpeed / 3;
                            speedTarget = maxSpeed;
                            if (playerCar.velocity > maxSpeed) {
                                playerCar.velocity = maxSpeed;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scatters the 100 particles at random x below width and y below height, packed as y << 12 | x
     * with speed 0.
     */
    public static final void initParticles(int width, int height) {
        for (int i = 0; i < 100; i++) {
            int x = Math.abs(GameCanvas.random.nextInt() % width);
            int y = Math.abs(GameCanvas.random.nextInt() % height);
            particles[i] = y << 12 | x;
        }
    }

    /**
     * Draws the first 100 * shown / total particles (1 of 4 gives 25) as short slanted lines length
     * pixels tall. Each call moves a particle 2 left and 8 down, wrapping x across width, and writes
     * it back. A particle reaching height - 2 * speed leaves a 2x2 dot and restarts at the top with a
     * new random speed.
     */
    public static final void drawParticles(Graphics graphics, int width, int height, int shown, int total,
            int length) {
        int count = 100 * shown / total;
        graphics.setColor(0xaaaaff);
        for (int j = 0; j < count; j++) {
            int packed = particles[j];
            int x = packed & 0xfff;
            int speed = (packed & 0x7f000000) >> 24;
            int y = (packed & 0xfff000) >> 12;
            x -= 2;
            y += 8;
            if (x < 0 || x > width) {
                x = (x + width) % width;
            }
            if (y > height - (speed << 1)) {
                speed = GameCanvas.random.nextInt() & 0x7f;
                graphics.setColor(0xd0d0e0);
                graphics.fillRect(x, y, 2, 2);
                graphics.setColor(0xaaaaff);
                y = 0;
            } else {
                graphics.drawLine(x - 1, y, x, y - length);
            }
            particles[j] = x | y << 12 | speed << 24;
        }
    }

    /**
     * Steps the particle cycle once per tick. When effectTimer runs out, effectStage moves 0, 1,
     * 2, 3, 0 with a new duration between effectPeriod and twice it, quartered in stages 1 and 3.
     * Stage 1 ramps effectOffsetA from -1 up toward effectOffsetB so the drawn share grows to
     * full, stage 2 holds 1/1, stage 3 ramps down, and stage 0 draws nothing. With effectPeriod
     * 800, stage 1 lasts 200 to 399 ticks.
     */
    private void updateEffect() {
        effectTimer--;
        if (effectTimer < 0) {
            effectStage++;
            if (effectStage > 3) {
                effectStage = 0;
            }
            effectTimer = effectPeriod + (GameCanvas.random.nextInt() & 0xffffff) % effectPeriod;
            switch (effectStage) {
                case 1:
                    effectTimer >>= 2;
                    effectOffsetA = -1;
                    effectOffsetB = effectTimer;
                    break;
                case 2:
                    effectOffsetA = 1;
                    effectOffsetB = 1;
                    break;
                case 3:
                    effectTimer >>= 2;
                    effectOffsetA = effectTimer;
                    effectOffsetB = effectTimer;
                    break;
                default:
                    break;
            }
        }
        switch (effectStage) {
            case 1:
                effectOffsetA++;
                break;
            case 3:
                effectOffsetA--;
                break;
            default:
                break;
        }
        // Separately, the flash sprite fires again after a random 0-249 ticks at a random x,
        // setting flashPending for render's one-frame white screen.
        if (flashSprite != null) {
            if (--flashTimer <= 0) {
                flashPending = true;
                flashTimer = Math.abs(GameCanvas.random.nextInt() % 250);
                flashSprite.alive = true;
                flashSprite.setSequence(0, false);
                flashSprite.posX = Math.abs(GameCanvas.random.nextInt() % screenWidth);
                flashSprite.posY = 120;
                return;
            }
            if (flashSprite.alive) {
                flashSprite.update();
            }
        }
    }

    /**
     * Draws the lap outline at (n, n2) in colour n3 by walking pieceIndexes. Each piece moves a
     * pen by its length in stepSize units along one of eight headings, and pieces 9-10 and 11-12
     * then turn the heading one step. With b set it also draws a start bar across the first
     * heading. Each car gets a dot at the first piece whose cumulative length from
     * GameCanvas.pieceData exceeds its trackPos, and that piece index is stored in segmentLabel.
     */
    public static final void drawTrack(int n, int n2, int n3, boolean b) {
        int fromX = n;
        int fromY = n2;
        int n11 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int[] array = new int[2];
        boolean b3 = true;
        boolean[] array2 = {true, true, true, true, true};
        byte b2;
        // Start bar offsets run perpendicular to the starting heading: heading 0 moves along x, so
        // the bar spans y.
        switch (b2 = trackDirection) {
            case 0:
                n7 = stepSize;
                break;
            case 2:
                n6 = -stepSize;
                break;
            case 4:
                n7 = -stepSize;
                break;
            case 6:
                n6 = stepSize;
                break;
            default:
                break;
        }
        int n13 = fromX;
        int n14 = fromY;
        array[0] = fromX;
        array[1] = fromY;
        if (b) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.drawLine(n13 - n6 * 2, n14 - n7 * 2, n13 + n6 * 2, n14 + n7 * 2);
        }
        byte n15 = b2;
        for (int i = 0; i < pieceIndexes.length; i++) {
            switch (pieceIndexes[i]) {
                case 0:
                case 4:
                case 8:
                    n8 = stepSize;
                    break;
                case 1:
                    n8 = 4 * stepSize;
                    break;
                case 2:
                    n8 = 3 * stepSize;
                    break;
                case 3:
                    n8 = 2 * stepSize;
                    break;
                case 5:
                    n8 = 4 * stepSize;
                    break;
                case 6:
                    n8 = 3 * stepSize;
                    break;
                case 7:
                    n8 = 2 * stepSize;
                    break;
                case 9:
                case 10:
                    n8 = stepSize;
                    n15--;
                    break;
                case 11:
                case 12:
                    n8 = stepSize;
                    n15++;
                    break;
                default:
                    break;
            }
            movePoint(b2, array, n8);
            GMIDlet.graphics.setColor(n3);
            GMIDlet.graphics.drawLine(fromX, fromY, array[0], array[1]);
            if (i > 3 && i < 6) {
                if (i == 4) {
                    GMIDlet.graphics.drawLine(fromX, fromY, array[0] + n6, array[1] + n7);
                } else if (i == 5) {
                    GMIDlet.graphics.drawLine(fromX + n6, fromY + n7, array[0], array[1]);
                } else {
                    GMIDlet.graphics.drawLine(fromX + n6, fromY + n7, array[0] + n6, array[1] + n7);
                }
            }
            // Headings wrap within 0-7.
            if (n15 < 0) {
                n15 = 7;
            } else if (n15 > 7) {
                n15 = 0;
            }
            b2 = n15;
            n11 += GameCanvas.pieceData[pieceIndexes[i]].length;
            if (b && rivalCars != null) {
                // Rival dots appear from round 1 on, or after the player's first lap in round 0.
                if (GameCanvas.currentRound > 0 || playerCar != null && playerCar.lapCount >= 1) {
                    for (int n16 = 0; n16 < rivalCars.length; n16++) {
                        if (array2[n16] && rivalCars[n16].trackPos < n11) {
                            rivalCars[n16].segmentLabel = i;
                            GMIDlet.graphics.setColor(carColors[rivalCars[n16].typeIndex]);
                            // Rivals with a non-zero cooldown are drawn offset sideways from the
                            // line.
                            if (rivalCars[n16].cooldown == 0) {
                                GMIDlet.graphics.fillRect(fromX - 1, fromY - 1, 3, 3);
                            } else {
                                GMIDlet.graphics.fillRect(fromX - 1 + n6, fromY - 1 + n7, 3, 3);
                            }
                            array2[n16] = false;
                        }
                    }
                }
                if (b3 && playerCar.trackPos < n11) {
                    playerCar.segmentLabel = i;
                    GMIDlet.graphics.setColor(0xffffff);
                    GMIDlet.graphics.fillRect(fromX - 2, fromY - 2, 5, 5);
                    GMIDlet.graphics.setColor(carColors[playerCar.typeIndex]);
                    GMIDlet.graphics.fillRect(fromX - 1, fromY - 1, 3, 3);
                    b3 = false;
                }
            }
            fromX = array[0];
            fromY = array[1];
        }
    }

    /**
     * Moves the point in the array by n2 in heading n: 0 +x, 1 +x+y, 2 +y, 3 -x+y, 4 -x, 5 -x-y, 6
     * -y, 7 +x-y. Screen y grows downward, so heading 2 is down; other headings leave the point
     * unchanged.
     */
    public static final void movePoint(int n, int[] array, int n2) {
        switch (n) {
            case 0: {
                array[0] += n2;
                return;
            }
            case 2: {
                array[1] += n2;
                return;
            }
            case 6: {
                array[1] -= n2;
                return;
            }
            case 4: {
                array[0] -= n2;
                return;
            }
            case 1: {
                array[0] += n2;
                array[1] += n2;
                return;
            }
            case 7: {
                array[0] += n2;
                array[1] -= n2;
                return;
            }
            case 5: {
                array[0] -= n2;
                array[1] -= n2;
                return;
            }
            case 3: {
                array[0] -= n2;
                array[1] += n2;
                break;
            }
        }
    }

    /**
     * Stops the player and starts the pit stop at phase 0; from now on tick sends every tick to
     * updatePitStop until exitPit. Recording the lap in lastLapIndex keeps the pit object from
     * triggering twice in one lap.
     */
    private final void enterPit() {
        playerCar.velocity = 0;
        playerCar.velocityFixed = 0;
        playerCar.lastLapIndex = playerCar.lapCount;
        inPitStop = true;
        pitStopPhase = 0;
        pitSlotIndex = 0;
        playerCar.pitFrozen = false;
    }

    /**
     * Pit-stop state machine run by tick. Every phase after 0 follows one pattern with scrollPit:
     * the shutter bands open, the phase acts until pitStopDone, the bands close, and the next
     * phase opens. Phase 1 brings the crew car in. Phase 2 shows the target settings under a
     * shrinking time bar. Phase 3 lets the player set each slot. Phase 4 scores 50 per matching
     * slot. Phase 5 runs the crew work. Phase 6 drives out and calls exitPit.
     */
    private final void updatePitStop() {
        switch (pitStopPhase) {
            case 0: {
                // Phase 0 loads everything at once behind a loading menu: three scenery images
                // into slots 24-26 (a separate set for car 0), a random target per slot, the crew
                // car and five crew members.
                canvas.showMenu(canvas.createMenu(22, null));
                hideHudButtons = true;
                GameCanvas.unloadAll();
                GameCanvas.fading = true;
                pitOrder = new int[5];
                canvas.advanceLoading(20);
                String str = "/pitstop_part";
                byte b = pitPartIndex[GameCanvas.selectedCar];
                if (GameCanvas.selectedCar == 0) {
                    str = "/pitstop_queen_part";
                }
                DataInputStream m = null;
                try {
                    for (int i = 0; i < 3; ++i) {
                        GMIDlet.loadImageFrames(
                                m = new DataInputStream(getClass().getResourceAsStream(str + (i + 1))), 24 + i, b,
                                false);
                        m.close();
                        m = null;
                    }
                } catch (Exception ex) {
                } finally {
                    if (m != null) {
                        try {
                            m.close();
                        } catch (Exception ex2) {
                        }
                    }
                }
                canvas.advanceLoading(20);
                // Slots sit 25 pixels apart within a centred 125-pixel block: width 175 puts slot
                // 0 at 25 + 12 = 37.
                int n2 = 125 < GameCanvas.width ? (GameCanvas.width - 125) / 2 : 0;
                for (int j = 0; j < 5; ++j) {
                    // Slot 0 targets 0 or 1, the others 2 or 3; each slot first shows its target.
                    pitOrder[j] = j == 0 ? (int) (byte) Math.abs(GameCanvas.random.nextInt() % 2)
                            : (int) (byte) (Math.abs(GameCanvas.random.nextInt() % 2) + 2);
                    pitSlots[j].loadImages(-1);
                    pitSlots[j].posX = j == 0 ? n2 + 12 : pitSlots[j - 1].posX + 25;
                    pitSlots[j].posY = GameCanvas.centerY;
                    pitSlots[j].activate();
                    pitSlots[j].alive = true;
                    pitSlots[j].setSequence(pitOrder[j], false);
                }
                canvas.advanceLoading(20);
                pitStopEntering = true;
                pitStopDone = false;
                pitScroll[0] = GameCanvas.centerY;
                pitScroll[1] = pitScroll[0];
                pitCrew = new AnimatedSprite(GameCanvas.selectedCar);
                pitCrew.frameVariant = 0;
                pitCrew.refCount = 1;
                pitCrew.loadImages(-1);
                pitCrew.alive = true;
                pitCrew.activate();
                pitCrewX = GameCanvas.width;
                pitCrew.posX = pitCrewX;
                pitCrew.posY = horizonY + 28;
                pitCrew.velocityX = -5;
                pitCrew.setSequence(0, false);
                canvas.advanceLoading(20);
                // Crew members use sprite 12 for car 0 and 13 otherwise.
                int n3 = (GameCanvas.selectedCar == 0 ? GameCanvas.selectedCar : 1) + 12;
                crewMembers = new AnimatedSprite[5];
                for (int k = 0; k < 5; ++k) {
                    crewMembers[k] = new AnimatedSprite(n3);
                    crewMembers[k].frameVariant = b;
                    crewMembers[k].setSequence(k % 2 != 0 ? 5 : 3, false);
                    // Members 0-2 stand right of the crew car and 3-4 left, facing opposite ways.
                    // For car 0 they start in place with their home 20 pixels further out; for
                    // other cars they start 20 pixels out at their home.
                    if (k <= 2) {
                        crewMembers[k].forcedDirection = 1;
                        if (GameCanvas.selectedCar == 0) {
                            crewMembers[k].posX = GameCanvas.centerX + pitCrew.getRight() - crewMembers[k].getLeft();
                            crewMembers[k].startX = (short) (crewMembers[k].posX + 20);
                        } else {
                            crewMembers[k].posX = GameCanvas.centerX + pitCrew.getRight() - crewMembers[k].getLeft()
                                    + 20;
                            crewMembers[k].startX = (short) crewMembers[k].posX;
                        }
                    } else {
                        crewMembers[k].forcedDirection = 3;
                        if (GameCanvas.selectedCar == 0) {
                            crewMembers[k].posX = GameCanvas.centerX + pitCrew.getLeft() - crewMembers[k].getRight();
                            crewMembers[k].startX = (short) (crewMembers[k].posX - 20);
                        } else {
                            crewMembers[k].posX = GameCanvas.centerX + pitCrew.getLeft() - crewMembers[k].getRight()
                                    - 20;
                            crewMembers[k].startX = (short) crewMembers[k].posX;
                        }
                    }
                    if (k % 2 != 0) {
                        crewMembers[k].posY = horizonY + 38 - 10;
                    } else {
                        crewMembers[k].posY = horizonY + 38 - 0;
                    }
                    if (k == 0) {
                        crewMembers[k].loadImages(b);
                        crewMembers[k].setSequence(6, false);
                        crewMembers[k].posY = horizonY + 38 - 20;
                    } else if (k == 4) {
                        crewMembers[k].alive = true;
                        crewMembers[k].posY = pitCrew.posY;
                    }
                    crewMembers[k].activate();
                }
                canvas.advanceLoading(20);
                GameCanvas.fading = false;
                hideHudButtons = false;
                canvas.showMenu(null);
                ++pitStopPhase;
                return;
            }
            case 1: {
                if (pitStopEntering) {
                    scrollPit(true);
                    return;
                }
                if (!pitStopDone) {
                    // The crew car stops at the centre and plays sequence 1; the phase completes
                    // when that animation ends (sequence -1).
                    if (pitCrew.posX <= GameCanvas.centerX) {
                        if (pitCrew.currentSequenceIndex == -1) {
                            pitStopDone = true;
                        } else if (pitCrew.currentSequenceIndex != 1) {
                            pitCrew.velocityX = 0;
                            pitCrew.setSequence(1, false);
                        }
                    }
                    pitCrew.update();
                    return;
                }
                if (scrollPit(false)) {
                    pitCrew.posY = horizonY + 38;
                    pitCrew.setSequence(2, false);
                    crewMembers[4].alive = true;
                    crewMembers[4].posY = pitCrew.posY - 0;
                    crewMembers[4].setSequence(3, false);
                    if (pitHintCount < 1) {
                        messageId = 7;
                        messageLines = Menu.wrapText(GameCanvas.menuTexts[28], screenWidth - 20, 2);
                    }
                    pitTextX = screenWidth;
                    hideHudButtons = true;
                    ++pitStopPhase;
                    return;
                }
                break;
            }
            case 2: {
                if (pitStopEntering) {
                    if (scrollPit(true)) {
                        pitCrewX = GameCanvas.centerX;
                        // Phase-2 time is pitTimeData[0] * 10 ticks, e.g. 5 gives 50; fire ends it
                        // early.
                        pitTimer = pitTimeData[0] * 10;
                        hideHudButtons = true;
                    }
                } else {
                    --pitTimer;
                    if (pitTimer < 0) {
                        pitStopDone = true;
                    }
                }
                if (pitStopDone) {
                    if (scrollPit(false)) {
                        pitTimer = 0;
                        // Slots reset to their first setting (0 for slot 0, 2 for the others) for
                        // the player's input; for car 0 only crew member 0 stays visible.
                        for (int l = 0; l < pitSlots.length; ++l) {
                            pitSlots[l].setSequence(l == 0 ? 0 : 2, false);
                            if (GameCanvas.selectedCar == 0 && l > 0) {
                                crewMembers[l].alive = false;
                            } else {
                                crewMembers[l].alive = true;
                            }
                        }
                        if (pitHintCount < 1) {
                            messageId = 7;
                            messageLines = Menu.wrapText(GameCanvas.menuTexts[29], screenWidth - 20, 2);
                        }
                        ++pitStopPhase;
                        return;
                    }
                    break;
                }
                for (int l = 0; l < pitSlots.length; ++l) {
                    pitSlots[l].update();
                }
                return;
            }
            case 3: {
                if (pitStopEntering) {
                    if (scrollPit(true) && pitHintCount < 1) {
                        ++pitHintCount;
                        messageId = 7;
                        messageLines = Menu.wrapText(GameCanvas.menuTexts[30], screenWidth - 20, 2);
                    }
                } else {
                    // Only slots up to the selected one animate and are drawn.
                    for (int l = 0; l <= pitSlotIndex; ++l) {
                        pitSlots[l].update();
                    }
                }
                if (pitStopDone && scrollPit(false)) {
                    hideHudButtons = true;
                    ++pitStopPhase;
                    return;
                }
                break;
            }
            case 4: {
                if (pitStopEntering) {
                    scrollPit(true);
                }
                if (pitStopDone && scrollPit(false)) {
                    for (int l = 0; l < pitSlots.length; ++l) {
                        // A slot scores only if the player reached it and its setting equals
                        // pitOrder; its crew member then plays the matching or the other
                        // animation.
                        if (pitSlots[l].currentSequenceIndex == pitOrder[l] && l <= pitSlotIndex) {
                            raceScores[2] += 50;
                            crewMembers[l].setSequence(l % 2 != 0 ? 9 : 7, false);
                        } else {
                            crewMembers[l].setSequence(l % 2 != 0 ? 10 : 8, false);
                        }
                        crewMembers[l].update();
                    }
                    crewMembers[0].setSequence(6, false);
                    crewMembers[0].update();
                    pitTimer = 0;
                    ++pitStopPhase;
                    return;
                }
                break;
            }
            case 5: {
                if (pitStopEntering) {
                    if (scrollPit(true)) {
                        pitCrewX = GameCanvas.width;
                        pitTimer = 0;
                        for (int l = 0; l < 5; ++l) {
                            // Work time: for car 0 the crew works one after another, so each
                            // member's (sequence length - 9) / 2 adds up; for other cars they work
                            // together and the longest counts. Then 15 more ticks, plus 40 for
                            // other cars.
                            if (GameCanvas.selectedCar == 0) {
                                pitTimer += (crewMembers[l].currentSequence.length - 9) / 2;
                            } else {
                                int n4;
                                if ((n4 = (crewMembers[l].currentSequence.length - 9) / 2) > pitTimer) {
                                    pitTimer = n4;
                                }
                            }
                        }
                        pitTimer += 15;
                        if (GameCanvas.selectedCar != 0) {
                            pitTimer += 40;
                        }
                        pitTimerTotal = pitTimer;
                    }
                } else if (!pitStopDone) {
                    --pitTimer;
                    // In the last 15 ticks the crew car plays sequence 3.
                    if (pitTimer <= 0) {
                        pitStopDone = true;
                    } else if (pitTimer < 15) {
                        if (pitCrew.currentSequenceIndex != 3) {
                            pitCrew.setSequence(3, false);
                        }
                    } else {
                        for (int l = 0; l < 5; ++l) {
                            // Car 0: each member becomes visible when the previous one's animation
                            // ends.
                            if (GameCanvas.selectedCar == 0) {
                                if (crewMembers[l].alive) {
                                    crewMembers[l].update();
                                    if (crewMembers[l].currentSequenceIndex == -1 && l + 1 < 5) {
                                        crewMembers[l].alive = false;
                                        crewMembers[l + 1].alive = true;
                                    }
                                }
                            } else {
                                // Other cars: each member walks one pixel per tick to startX ± 20,
                                // animates there, then walks back to startX once the animation has
                                // ended.
                                int n5 = crewMembers[l].forcedDirection == 3 ? 20 : -20;
                                if (crewMembers[l].currentSequenceIndex != -1
                                        && crewMembers[l].posX != crewMembers[l].startX + n5) {
                                    if (crewMembers[l].forcedDirection == 3) {
                                        crewMembers[l].posX++;
                                        if (crewMembers[l].posX > crewMembers[l].startX + n5) {
                                            crewMembers[l].posX = crewMembers[l].startX + n5;
                                        }
                                    } else {
                                        crewMembers[l].posX--;
                                        if (crewMembers[l].posX < crewMembers[l].startX + n5) {
                                            crewMembers[l].posX = crewMembers[l].startX + n5;
                                        }
                                    }
                                } else {
                                    crewMembers[l].update();
                                }
                                if (crewMembers[l].currentSequenceIndex == -1
                                        && crewMembers[l].posX != crewMembers[l].startX) {
                                    if (crewMembers[l].forcedDirection == 3) {
                                        crewMembers[l].posX--;
                                        if (crewMembers[l].posX < crewMembers[l].startX) {
                                            crewMembers[l].posX = crewMembers[l].startX;
                                        }
                                    } else {
                                        crewMembers[l].posX++;
                                        if (crewMembers[l].posX > crewMembers[l].startX) {
                                            crewMembers[l].posX = crewMembers[l].startX;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rivals keep racing during the crew work.
                    Racer.updateAll(rivalCars, false);
                }
                if (pitStopDone && scrollPit(false)) {
                    pitCrew.velocityX = -5;
                    pitCrew.posY = horizonY + 28;
                    pitCrew.setSequence(0, false);
                    ++pitStopPhase;
                }
                pitCrew.update();
                return;
            }
            case 6: {
                if (pitStopEntering) {
                    scrollPit(true);
                    return;
                }
                if (!pitStopDone) {
                    pitCrew.update();
                    if (pitCrew.posX + pitCrew.getRight() < 0) {
                        pitStopDone = true;
                        exitPit();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Frees the pit images and sprites and returns to the race with full fuel, intact parts and
     * normal speeds. The player is placed 50 segments further on and rangeX to the left of where
     * it stopped, and gets a short boost.
     */
    private final void exitPit() {
        GMIDlet.images[24] = null;
        GMIDlet.images[25] = null;
        GMIDlet.images[26] = null;
        pitCrew.unloadImages();
        for (int n = 0; n < pitSlots.length; n++) {
            crewMembers[n].unloadImages();
            pitSlots[n].currentSequenceIndex = -1;
            pitSlots[n].unloadImages();
        }
        showHud = true;
        hideHudButtons = false;
        inPitStop = false;
        pitStopPhase = -1;
        pitSlotIndex = 0;
        playerCar.fuel = 100;
        for (int n = 0; n < 4; n++) {
            damageLevels[n] = 100;
        }
        if (maxSpeed != nominalSpeed) {
            maxSpeed = nominalSpeed;
            baseSpeed = getLevelValue(0, 0, false);
            speedTarget = baseSpeed;
        }
        playerCar.posX -= rangeX;
        playerCar.trackPos += 50;
        playerCar.trackPosFixed = playerCar.trackPos << 4;
        playerCar.update();
        startLight.currentSequenceIndex = -1;
        updateTrack();
        resetBoost();
        boostFrames = 15;
    }

    /**
     * Draws the current pit phase. drawPitBackground adds the shutter bands, which cover the scene
     * when closed.
     */
    private final void drawPitStop() {
        switch (pitStopPhase) {
            case 1: {
                if (!pitStopEntering) {
                    crewMembers[4].draw(0, 0);
                    pitCrew.draw(0, 0);
                    return;
                }
                drawPitBackground();
                return;
            }
            case 2: {
                if (!pitStopEntering) {
                    for (int n = 0; n < 5; n++) {
                        pitSlots[n].draw(0, 0);
                    }
                }
                drawPitBackground();
                if (!pitStopEntering && !pitStopDone) {
                    // Time bar width in 16.16 fixed point: half the time left fills half of width
                    // - 10.
                    int barWidth = (pitTimer << 16) / (pitTimeData[0] * 10) * (GameCanvas.width - 10) >> 16;
                    int gaugeHeight = GameCanvas.height - GMIDlet.getImageHeight(41) - pitScroll[0] - 10;
                    GMIDlet.graphics.setColor(0xb51400);
                    GMIDlet.graphics.drawRect(5, 5, GameCanvas.width - 10, gaugeHeight);
                    GMIDlet.graphics.setColor(0xffdb00);
                    GMIDlet.graphics.fillRect(6, 6, barWidth - 1, gaugeHeight - 1);
                    return;
                }
                break;
            }
            case 3: {
                if (!pitStopEntering) {
                    int n2 = (125 < GameCanvas.width ? (GameCanvas.width - 125) / 2 : 0)
                            + (25 - GMIDlet.getImageWidth(31)) / 2;
                    for (int n = 0; n <= pitSlotIndex; n++) {
                        pitSlots[n].draw(0, 0);
                    }
                    GMIDlet.drawImageCell(31, n2 + pitSlotIndex * 25,
                            GameCanvas.centerY - 20 - GMIDlet.getImageHeight(31) / 2, 1, 2, 0, 0);
                    GMIDlet.drawImageCell(31, n2 + pitSlotIndex * 25, GameCanvas.centerY + 20, 1, 2, 0, 1);
                    if (!pitStopDone) {
                        // The instruction text scrolls left 3 pixels per frame and restarts at the
                        // right edge once fully off screen.
                        pitTextX -= 3;
                        if (pitTextX + TextRenderer.stringWidth(2, GameCanvas.menuTexts[62]) <= 0) {
                            pitTextX = screenWidth;
                        }
                        TextRenderer.drawText(2, GameCanvas.menuTexts[62], pitTextX, pitScroll[0],
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                drawPitBackground();
                return;
            }
            case 4: {
                if (!pitStopEntering) {
                    int n3 = GMIDlet.getImageHeight(42) / 2;
                    for (int n = 0; n < pitSlots.length; n++) {
                        int currentSequenceIndex = pitSlots[n].currentSequenceIndex;
                        // The upper row shows each slot's target (pitOrder) at -25. Slots the
                        // player reached show the player's setting at +25, with mark cell 0 for a
                        // match and 1 otherwise. setFrame replaces the slot's sequence, so the
                        // player's sequence is restored before it is drawn.
                        pitSlots[n].setFrame(pitOrder[n], 0);
                        pitSlots[n].draw(0, -25);
                        if (n <= pitSlotIndex) {
                            GMIDlet.drawImageCell(42, pitSlots[n].posX - n3, GameCanvas.centerY - n3, 8, 1,
                                    currentSequenceIndex == pitOrder[n] ? 0 : 1, 0);
                            pitSlots[n].setSequence(currentSequenceIndex, false);
                            pitSlots[n].update();
                            pitSlots[n].draw(0, 25);
                        }
                    }
                }
                drawPitBackground();
                return;
            }
            case 5: {
                if (!pitStopEntering) {
                    for (int n = 0; n < 5; n++) {
                        if (n == 0 && crewMembers[0].alive) {
                            GMIDlet.graphics.setColor(0);
                            GMIDlet.graphics.fillRect(crewMembers[0].posX, crewMembers[0].posY - 6,
                                    screenWidth - crewMembers[0].posX, 3);
                        }
                        crewMembers[n].draw(0, 0);
                    }
                }
                pitCrew.draw(0, 0);
                if (!pitStopEntering && !pitStopDone) {
                    // Elapsed ticks are shown as two two-digit fields: 37 ticks gives 03:70.
                    int n4 = pitTimerTotal - pitTimer;
                    String string = (n4 / 10 < 10 ? "0" : "") + n4 / 10;
                    int n5 = n4 % 10 * 100 / 10;
                    String string2 = (n5 < 10 ? "0" : "") + n5;
                    String string3 = GameCanvas.menuTexts[14 + playerCar.typeIndex];
                    TextRenderer.drawText(1, string3 + ": " + string + ":" + string2,
                            GameCanvas.centerX - TextRenderer.stringWidth(1, string3 + ": 00:00") / 2, 15,
                                    Graphics.TOP | Graphics.LEFT);
                    return;
                }
                drawPitBackground();
                return;
            }
            case 6: {
                if (!pitStopEntering) {
                    pitCrew.draw(0, 0);
                    return;
                }
                drawPitBackground();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the two shutter bands as 3-pixel stripes, the top band covering 0 to height -
     * pitScroll[0] and the bottom from pitScroll[0] down. That leaves an open strip 2 *
     * pitScroll[0] - height tall. The red component rises by 5 per stripe and wraps past 255. The
     * inner band edges get image rows, the lower one only while no message covers it.
     */
    private final void drawPitBackground() {
        GMIDlet.graphics.setColor(0x210002);
        for (int i = pitScroll[0]; i < GameCanvas.height + 3; i += 3) {
            GMIDlet.graphics.setColor(GMIDlet.graphics.getRedComponent() + 5 & 0xff, 0, 0);
            GMIDlet.graphics.fillRect(0, GameCanvas.height - i - 3, GameCanvas.width, 3);
            GMIDlet.graphics.fillRect(0, i, GameCanvas.width, 3);
        }
        drawRowLine(pitScroll[0] + GMIDlet.getImageHeight(41));
        if (messageLines == null) {
            drawRowLine(GameCanvas.height - pitScroll[0]);
        }
    }

    /**
     * Moves the bands 9 pixels per call. Opening (b true) runs until pitScroll[0] reaches centerY
     * + 40, then clears pitStopEntering. Closing runs until it drops below centerY, then clears
     * pitStopDone and sets pitStopEntering for the next phase. Returns true only on the finishing
     * call: from centerY 100, opening takes 5 calls (145) and closing back takes 6 (91).
     */
    private boolean scrollPit(boolean b) {
        if (b) {
            pitScroll[0] += 9;
            if (pitScroll[0] >= GameCanvas.centerY + 40) {
                pitStopEntering = false;
                return true;
            }
        } else {
            pitScroll[0] -= 9;
            if (pitScroll[0] < GameCanvas.centerY) {
                pitStopDone = false;
                pitStopEntering = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a value from low to high - 1 whichever order the bounds come in, e.g. (8, 3) yields
     * 3 to 7; equal bounds return that value.
     */
    public static final int randomBetween(int low, int high) {
        if (high == low) {
            return high;
        }
        if (low > high) {
            low ^= high;
            high ^= low;
            low ^= high;
        }
        return low + Math.abs(GameCanvas.random.nextInt() % (high - low));
    }

    /**
     * Signed lap distance pos - ref. It takes the short way across the lap end when one position is
     * within window of the start and the other within window of the end: with trackLength 1000 and
     * window 500, (10, 990) gives 20 and (990, 10) gives -20.
     */
    public static final int trackDistance(int pos, int ref, int window) {
        int distance;
        if (pos >= 0 && ref > trackLength - window && pos < window) {
            distance = trackLength - ref + pos;
        } else if (ref >= 0 && pos > trackLength - window && ref < window) {
            distance = -(trackLength - pos + ref);
        } else {
            distance = pos - ref;
        }
        return distance;
    }

    /**
     * Sets the player's sideways speed for steering step n2, left when b is true, and returns the
     * animation offset 1-3 for tick. On a piece of kind 0 (segmentLabel from drawTrack) the offset
     * is 1 and speeds below 40 halve the step. Elsewhere speed picks the offset, and a sliding
     * frame adds 2 to the step. If the car faces the other way and is not in a straight frame, the
     * step is stored in pendingGear and pendingShift for tick to apply once straight.
     */
    private final int applySteer(int n, int n2, boolean b) {
        int n3 = playerCar.currentSequenceIndex % 4;
        int n4;
        if (pieceIndexes[playerCar.segmentLabel] == 0) {
            if (playerCar.velocity < 40) {
                n2 /= 2;
            }
            n4 = 1;
        } else {
            boolean b2 = n3 == 3;
            if (playerCar.velocity >= baseSpeed - baseSpeed / 4 && !b2) {
                n4 = 3;
            } else if (b2) {
                n4 = 3;
                n2 += 2;
            } else if (playerCar.velocity > 40) {
                n4 = 2;
            } else {
                n4 = 1;
            }
        }
        int direction = b ? 3 : 1;
        if (playerCar.computeDirection() != direction && n3 != 0) {
            pendingGear = playerCar.currentSequenceIndex;
            pendingShift = (b ? -1 : 1) * n2;
        } else {
            playerCar.setVelocity((b ? -1 : 1) * n2, 0);
        }
        return n4;
    }

    /**
     * Orders cars by descending key lapCount << 16 | position, using segmentPos for the player and
     * trackPos for the others. Positions must stay below 65536 for the key to hold: lap 1 at 200
     * (65736) ranks ahead of lap 0 at 900. The bubble sort stops after a pass without swaps.
     */
    public final void sortRacers() {
        int length;
        int[] array = new int[length = cars.length];
        for (int i = 0; i < length; ++i) {
            Racer racer = cars[i];
            array[i] = (racer == playerCar ? segmentPos : racer.trackPos) | racer.lapCount << 16;
        }
        boolean b;
        do {
            b = false;
            length--;
            for (int j = 0; j < length; ++j) {
                if (array[j] < array[j + 1]) {
                    Racer racer = cars[j];
                    cars[j] = cars[j + 1];
                    cars[j + 1] = racer;
                    int n = array[j];
                    array[j] = array[j + 1];
                    array[j + 1] = n;
                    b = true;
                }
            }
        } while (b);
    }

    /**
     * Tiles image 41 across the screen width at y.
     */
    private static final void drawRowLine(int n) {
        int imageWidth = GMIDlet.getImageWidth(41);
        for (int i = 0; i < screenWidth; i += imageWidth) {
            GMIDlet.drawImageAt(41, i, n, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Starts a 30-tick boost toward maxSpeed. Each call quadruples accelRate from its current
     * value, and tick restores baseAccel when the boost ends.
     */
    private final void resetBoost() {
        speedTarget = maxSpeed;
        boosting = true;
        boostFrames = 30;
        accelRate <<= 2;
    }
}
