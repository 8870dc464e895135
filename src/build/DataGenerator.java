/*
 * Builds every binary resource the game reads and writes it into the folder named by the first
 * argument. Each writer builds its bytes in memory through a Body lambda over a DataOutputStream,
 * and file() stores them. records() puts a count and a length table in front so one file can hold
 * many entries. The writers share static state: sprites() fills parts and spriteImages through
 * part(), and tables() and images() then read spriteImages, so main has to run sprites() first.
 * The layouts match the readers in GameCanvas.load and loadTrack field for field, so a change on
 * one side needs the same change on the other.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the argument, in the formats the game's
 * readers read. Images are plain single-colour rectangles, sounds are tones and texts are short
 * plain English: placeholders for the missing art. Run by the build (generate-resources).
 */
public final class DataGenerator {
    /**
     * Output folder, set once by main before any writer runs, since file() resolves every name
     * against it.
     */
    static File dir;

    /**
     * Body colours of the six cars, indexed like CARS; the crew car and car sprites take their
     * colour from here.
     */
    static final int[] CAR_COLORS = {0xF25C28, 0xE1181F, 0xFFD201, 0x30608E, 0xD31E5E, 0xA09F9F};
    static final int WHITE = 0xFFFFFF, GREY = 0x505050, BLUE = 0x4060C0, GREEN = 0x30C030, BROWN = 0x8B5A2B,
            ORANGE = 0xFF9020, RED = 0xE02020, YELLOW = 0xF0F020;

    public static void main(String[] args) throws IOException {
        // args[0] must name the output folder; mkdirs creates it with any missing parents and does
        // nothing if it already exists.
        dir = new File(args[0]);
        dir.mkdirs();
        texts();
        // sprites() must come before tables() and images(): it fills spriteImages, whose size
        // tables() writes at the end of /d and whose colours images() writes as /s0, /s1 and so
        // on.
        sprites();
        tables();
        images();
        sounds();
        // tracks() also writes /ob and /obj through objects().
        tracks();
        levels();
        scripts();
    }

    /**
     * A piece of binary output; bytes() and file() run it against a DataOutputStream, so writers
     * can be lambdas that throw IOException.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs body into an in-memory buffer; the result can be written on its own or nested as one
     * record inside another file.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        body.write(out);
        // flush pushes anything still held by the data stream into the buffer before toByteArray
        // copies it.
        out.flush();
        return buffer.toByteArray();
    }

    /**
     * Creates or overwrites dir/name with the whole output of body.
     */
    static void file(String name, Body body) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes(body));
        }
    }

    /** Records behind a short count and an int length each, as Garage.skipTrackData skips. */
    static void records(String name, List<byte[]> records) throws IOException {
        // Layout: a short record count, then every length as an int, then all bodies back to back.
        // Two records of 10 and 20 bytes make 2 + 8 + 30 = 40 bytes, and record n starts after the
        // header plus the first n lengths.
        file(name, out -> {
            out.writeShort(records.size());
            for (byte[] r : records) {
                out.writeInt(r.length);
            }
            for (byte[] r : records) {
                out.write(r);
            }
        });
    }

    /**
     * Encodes a w x h PNG whose every pixel is rgb; TYPE_INT_RGB has no alpha, so the rectangle is
     * opaque.
     */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An image block as GMIDlet.loadImage and loadImageFrames read it: one frame. */
    static void imageBlock(DataOutputStream out, int w, int h, int rgb) throws IOException {
        byte[] data = png(w, h, rgb);
        // After the leading 0 byte the PNG length goes in a short ahead of the data, so each image
        // must fit a 16-bit length.
        out.writeByte(0);
        out.writeShort(data.length);
        out.write(data);
    }

    static void imageFile(String name, int w, int h, int rgb) throws IOException {
        file(name, out -> imageBlock(out, w, h, rgb));
    }

    /**
     * Writes a short count, then each string with writeUTF, which adds its own two-byte length
     * before modified UTF-8.
     */
    static void strings(DataOutputStream out, String... s) throws IOException {
        out.writeShort(s.length);
        for (String t : s) {
            out.writeUTF(t);
        }
    }

    /**
     * Short count, then one byte per value; writeByte keeps only the low 8 bits, so -1 is stored
     * as 0xFF and a value above 255 would wrap. GameCanvas.readBytes reads this layout back.
     */
    static void byteTable(DataOutputStream out, int... values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeByte(v);
        }
    }

    /**
     * Builds a size-long array of empty strings and sets the listed positions; pairs alternate an
     * Integer index and its String, so fill(3, 1, "a") gives {"", "a", ""}. A repeated index keeps
     * the later text.
     */
    static String[] fill(int size, Object... pairs) {
        String[] s = new String[size];
        java.util.Arrays.fill(s, "");
        for (int i = 0; i < pairs.length; i += 2) {
            s[(Integer) pairs[i]] = (String) pairs[i + 1];
        }
        return s;
    }

    /**
     * Car names, one per colour in CAR_COLORS; texts() also copies them into the menu texts at
     * 14-19.
     */
    static final String[] CARS = {"Comet", "Blaze", "Sunny", "Marlin", "Rose", "Ghost"};
    // career pages: per level a text after a win, a second one, and one after a loss; then the
    // goals, then the school's texts
    static final String[] EXTRA = {"", "Steer with left and right.",
            "Demo over.", "Now it is your turn.", "Demo over.",
            "Boost windows mastered!", "Rose joins your garage.", "Five boosts in time are needed. Try again.",
            "Turbo pads mastered!", "Ghost joins your garage.", "Use the turbo pads five times. Try again.",
            "Jumps mastered!", "You are ready for the rally.", "Clear five obstacles in one lap. Try again.",
            "Steering mastered!", "The career is complete.", "Steer away from five oil patches. Try again.",
            "Demo: the nitro gauge fills as you drive and saves you from one obstacle.",
            "Goal: the grey patches open a boost window; press up in time, five times on the second lap.",
            "Goal: on the blue turbo pads press up, five times on the second lap.",
            "Goal: press fire to jump the obstacles, five in a lap from the second lap.",
            "Goal: after a blue patch steer the other way, five times on the second lap.",
            "Watch the road: the car steers by itself."};

    /**
     * Writes /t: 21 general strings, 63 menu texts, 63 dialog texts, EXTRA and CARS, in the order
     * GameCanvas.load reads them into strings, menuTexts, dialogTexts, extraTexts and carNames.
     */
    static void texts() throws IOException {
        String[] menu = fill(63, 20, "Pit stop ahead", 12, "Low fuel", 13, "Damaged", 28, "Remember the settings",
                29, "Set each slot", 30, "Up/down change, fire confirms", 59, "Out of fuel", 60, "Part broken",
                62, "Set the slots as shown, then press fire");
        // Menu texts 14-19 hold the car names in car order.
        for (int i = 0; i < 6; i++) {
            menu[14 + i] = CARS[i];
        }
        String[] dialog = fill(63, 0, "Welcome to the Harbour circuit. Two laps against five rivals.",
                1, "Up spends a boost, down brakes, left and right steer. Good luck!",
                2, "The Valley circuit: three laps with gates and barriers.",
                3, "Desert run: ramps, turbo pads and oil.",
                4, "Endurance: from here fuel burns and parts wear. Drive over the pit entry to refuel.",
                5, "Driving school: the car drives itself, watch the hints.");
        // Dialog texts 57-62 announce the winner: 57 plus the car index.
        for (int i = 0; i < 6; i++) {
            dialog[57 + i] = CARS[i] + " wins the race!";
        }
        file("t", out -> {
            // Positions 0-20 line up with the label numbers createMenu uses, for example 8 Back,
            // 10 Off, 14 Loading... and 18 Road Racer as the main menu's title.
            strings(out, "Race", "Career", "Driving school", "Options", "Exit", "Car", "Track", "Start", "Back",
                    "Volume", "Off", "Speed units", "Continue", "Quit race", "Loading...", "Results",
                    "Main menu", "Paused", "Road Racer", "Try again", "Goal missed.");
            strings(out, menu);
            strings(out, dialog);
            strings(out, EXTRA);
            strings(out, CARS);
        });
    }

    // kinds 1-4 bend one way and 5-8 the other, shorter and sharper as the kind grows; 9-12 turn
    // the minimap heading
    static byte[] piece(int kind) {
        // Kind 0 is a straight: 20 segments with no bend.
        if (kind == 0) {
            return new byte[20];
        }
        // Kinds 9-12 are 20 segments of one value: -1 for 9, 1 for 11, 0 for 10 and 12.
        if (kind >= 9) {
            byte[] p = new byte[20];
            java.util.Arrays.fill(p, (byte) (kind == 9 ? -1 : kind == 11 ? 1 : 0));
            return p;
        }
        // For kinds 1-8, k is the sharpness 1-4, and the piece has (5 - k) * 20 segments: 80, 60,
        // 40 or 20.
        int k = (kind - 1) % 4 + 1;
        int sign = kind <= 4 ? -1 : 1;
        byte[] p = new byte[(5 - k) * 20];
        for (int j = 0; j < p.length; j++) {
            // Each value is k * (j + 1) / 2 minus k * j / 2 in integer division, so the sum
            // telescopes to k * length / 2 while each segment stays whole. k = 1 gives 0, 1, 0, 1
            // ... and k = 3 gives 1, 2, 1, 2 ...; the totals for k = 1 to 4 are 40, 60, 60 and 40.
            p[j] = (byte) (sign * (k * (j + 1) / 2 - k * j / 2));
        }
        return p;
    }

    /**
     * Writes /d in the order GameCanvas.load reads it: eight byte tables, the fuel frame count,
     * the 13 track pieces, the vector shapes and last the sprite image count.
     */
    static void tables() throws IOException {
        file("d", out -> {
            // speed and acceleration per car
            byte[] level = {100, 120, 104, 110, 96, 127, 108, 100, 102, 115, 110, 95};
            // Written as a short length and the raw bytes, the same layout byteTable produces;
            // load reads it as carStats, two values for each of six cars.
            out.writeShort(level.length);
            out.write(level);
            byteTable(out, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1); // tileData per round
            byteTable(out, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // trackMaps: starting heading per round
            byteTable(out, 4, 6, 5, 8, 10, 12, 9); // damageAmounts: damage per hit kind
            byteTable(out, 92, 96, 90, 98, 94, 100); // Racer.baseValues
            byteTable(out, 40, 40, 50, 40, 50, 40);  // Racer.defaultValues
            byteTable(out, 15, 15, 15, 15, 15, 15);  // Racer.lookupTable
            byteTable(out, 2, 1);                 // Garage.difficultyMultipliers
            out.writeShort(20);                   // fuelFrames: frames per fuel unit
            out.writeShort(13);
            // 13 pieces cover every kind 0-12 a track uses, since loadTrack indexes pieceData by
            // piece kind.
            for (int kind = 0; kind < 13; kind++) {
                byte[] p = piece(kind);
                out.writeShort(p.length);
                out.write(p);
            }
            // vector shapes: {8, 0xRGB, top, left, bottom, right} in 128ths
            int[][] shapes = {{0xC22, 12, 20}, {0x2C2, 20, 8}, {0x22F, 3, 20}, {0xAA6, 6, 20}, {0x888, 16, 30}};
            out.writeShort(shapes.length);
            for (int[] s : shapes) {
                out.writeShort(1);
                out.writeShort(6);
                // With s = {colour, height, half width} the entry is {8, colour, -height * 128,
                // -half width * 128, 0, half width * 128}. Shape 0 {0xC22, 12, 20} becomes {8,
                // 0xC22, -1536, -2560, 0, 2560}, which drawSprite at size 128 fills as a 41 x 13
                // box ending at the anchor's row.
                for (int v : new int[] {8, s[0], -s[1] * 128, -s[2] * 128, 0, s[2] * 128}) {
                    out.writeShort(v);
                }
            }
            // spriteImages is only complete after sprites() has run; load passes this count to
            // GMIDlet.allocateImages.
            out.writeShort(spriteImages.size());
        });
    }

    /**
     * Writes /i, the named single images, and one 64 x 64 image /sN per entry of spriteImages.
     */
    static void images() throws IOException {
        // index, width, height, colour
        int[][] ui = {{7, 48, 11, 0x60A0FF}, {17, 20, 8, 0xFFFFFF}, {18, 16, 8, 0x80FF80}, {19, 30, 10, 0x909090},
                {20, 9, 9, 0xFF9020}, {31, 8, 16, 0xFFFFFF}, {32, 60, 8, 0xFFFFFF}, {41, 16, 2, 0xC0C0C0},
                {42, 80, 10, 0xFFD040}};
        file("i", out -> {
            // A count byte, then per image an index byte and an image block, the pairs load reads
            // in that order.
            out.writeByte(ui.length);
            for (int[] u : ui) {
                out.writeByte(u[0]);
                imageBlock(out, u[1], u[2], u[3]);
            }
        });
        imageFile("title", 176, 16, 0x802020);
        imageFile("ro", 150, 80, 0x606060);
        imageFile("bg0", 200, 24, 0x4A6A3A);
        imageFile("bg1", 200, 24, 0xB08850);
        for (int i = 1; i <= 3; i++) {
            imageFile("pitstop_part" + i, 60, 40, 0x707070);
            imageFile("pitstop_queen_part" + i, 60, 40, 0x806070);
        }
        // Sprite image n is a 64 x 64 square of its colour; parts are rectangles cut from its top
        // left, and the largest, 40 wide, fits inside.
        for (int i = 0; i < spriteImages.size(); i++) {
            imageFile("s" + i, 64, 64, spriteImages.get(i));
        }
    }

    // parts: "image:w:h" -> part id; each part is a rectangle from the top left of its image
    static final Map<String, Integer> parts = new LinkedHashMap<>();
    // sprite images (/s0 ...) by "instance:colour": an instance's images are its own, since
    // AnimatedSprite.unloadImages frees every image a sprite uses
    static final Map<String, Integer> imageIds = new LinkedHashMap<>();
    /**
     * Colour of each sprite image, indexed by image id; its size is the number of /sN files.
     */
    static final List<Integer> spriteImages = new ArrayList<>();
    /**
     * Number of sprites written so far; sprite() raises it after each one, so boxes built for the
     * next sprite get fresh image keys.
     */
    static int instance;

    /**
     * Returns the part id for a w x h rectangle of colour rgb in the current sprite. The first use
     * of a colour in a sprite adds an image, and the same image, width and height reuse the
     * earlier part. In the first crew car GREY 40 x 16 becomes image 0 part 0 and the car colour
     * 40 x 12 image 1 part 1; the next sprite's GREY becomes image 2.
     */
    static int part(int rgb, int w, int h) {
        int image = imageIds.computeIfAbsent(instance + ":" + rgb, k -> {
            spriteImages.add(rgb);
            return spriteImages.size() - 1;
        });
        // parts.size() is read before the new key goes in, so ids run 0, 1, 2 ... in insertion
        // order, the order /spr writes them.
        return parts.computeIfAbsent(image + ":" + w + ":" + h, k -> parts.size());
    }

    /** A frame of one box, w x h, in colour rgb, whose bottom centre is lifted by lift. */
    static int[] box(int kind, int rgb, int w, int h, int lift) {
        // Five header bytes, then one placed part whose x and y put the rectangle's top left at
        // (-w / 2, -h - lift) and whose id comes from part(). A 28 x 14 car lifted by 16 gives {1,
        // -14, -30, 14, -15, -14, -30, part}.
        return new int[] {kind, -w / 2, -h - lift, w / 2, -lift + 1, -w / 2, -h - lift, part(rgb, w, h)};
    }

    static int[] empty() {
        // The five header bytes with no part, used as the hidden half of the start light's blink.
        return new int[] {0, 0, 0, 0, 1};
    }

    /** A sequence {limit, end flags, duration, frame, duration, frame ...} of mask 4. */
    static int[] seq(int limit, int flags, int... steps) {
        // Steps alternate duration and frame: seq(0, 0, 3, 0, 3, 1) shows frame 0 for a duration
        // of 3, then frame 1 for 3.
        int[] s = new int[steps.length + 2];
        s[0] = limit;
        s[1] = flags;
        System.arraycopy(steps, 0, s, 2, steps.length);
        return s;
    }

    static int[] loop(int frame) {
        // One step of duration 1 on frame, with limit 0 and no end flags.
        return seq(0, 0, 1, frame);
    }

    /**
     * Writes one sprite: a zero header of two shorts and a long, the frames, then the sequences,
     * and advances instance. The frames are built while the arguments are evaluated, before the
     * call, so their parts belong to this sprite.
     */
    static void sprite(DataOutputStream out, int[][] frames, int[]... sequences) throws IOException {
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(0);
        out.writeShort(frames.length);
        for (int[] f : frames) {
            // The part count comes from the array length, (length - 5) / 3: a box gives 1 and
            // empty() gives 0.
            out.writeShort((f.length - 5) / 3);
            for (int i = 0; i < 5; i++) {
                out.writeByte(f[i]);
            }
            for (int i = 5; i < f.length; i += 3) {
                out.writeByte(f[i]);
                out.writeByte(f[i + 1]);
                // Offsets are single bytes and the part id a short, so coordinates must lie within
                // -128..127.
                out.writeShort(f[i + 2]);
            }
        }
        out.writeShort(sequences.length);
        for (int[] s : sequences) {
            // Per sequence: step count, the mask byte 4, limit and flags as bytes, then every step
            // value as a short; seq(1, 0, 4, 1, 4, 0) has 2 steps.
            out.writeShort((s.length - 2) / 2);
            out.writeByte(4);
            out.writeByte(s[0]);
            out.writeByte(s[1]);
            for (int i = 2; i < s.length; i++) {
                out.writeShort(s[i]);
            }
        }
        instance++;
    }

    static int[] work(int frame, int steps) {
        // steps pairs of duration 1 on the same frame under limit 1; work(1, 8) is eight one-unit
        // steps on frame 1.
        int[] s = new int[steps * 2];
        for (int i = 0; i < s.length; i += 2) {
            s[i] = 1;
            s[i + 1] = frame;
        }
        return seq(1, 0, s);
    }

    static void sprites() throws IOException {
        // Sprites go into a buffer first because /spr needs the parts table in front of them, and
        // parts are only known once every sprite is built.
        byte[] body = bytes(out -> {
            // 24 must equal the sprite() calls below, 6 + 6 + 2 + 4 plus six single ones; load
            // creates this many AnimatedSprite instances.
            out.writeShort(24);
            // 0-5: the crew car for each car: drive in, stop, wait, drive off
            for (int car = 0; car < 6; car++) {
                sprite(out, new int[][] {box(0, GREY, 40, 16, 0), box(0, CAR_COLORS[car], 40, 12, 0)}, loop(0),
                        seq(1, 0, 4, 1, 4, 0), loop(1), loop(0));
            }
            // 6-11: cars; 0-19 drive, 20 gear change, 21/22 jump, 23 far away
            for (int car = 0; car < 6; car++) {
                // Frame 0 sits on the road, frame 1 is the same box lifted by 16 for the jump,
                // frame 2 a 6 x 3 box for the far-away view.
                int[][] frames = {box(1, CAR_COLORS[car], 28, 14, 0), box(1, CAR_COLORS[car], 28, 14, 16),
                        box(1, CAR_COLORS[car], 6, 3, 0)};
                int[][] seqs = new int[24][];
                for (int i = 0; i < 20; i++) {
                    seqs[i] = loop(0);
                }
                seqs[20] = seq(1, 0, 3, 0);
                seqs[21] = seq(1, 0, 6, 1);
                seqs[22] = seq(1, 0, 6, 1);
                seqs[23] = loop(2);
                sprite(out, frames, seqs);
            }
            // 12-13: crew members; 3 and 5 wait, 6 and 7-10 work
            for (int crew = 0; crew < 2; crew++) {
                int[][] frames = {box(0, crew == 0 ? RED : BLUE, 8, 18, 0), box(0, WHITE, 8, 18, 0)};
                // Eleven sequences: 0-5 hold frame 0, the rest repeat one frame through work() for
                // 8 to 12 steps.
                sprite(out, frames, loop(0), loop(0), loop(0), loop(0), loop(0), loop(0), work(1, 8),
                        work(1, 10), work(0, 10), work(1, 12), work(0, 12));
            }
            // 14-16 effects and 17 the effect pair: a short puff, then hidden
            for (int i = 0; i < 4; i++) {
                // Sprites 14-17: i = 2 blue, i = 3 yellow, the others orange; each shows frame 0
                // once for a duration of 5 with end flags 2.
                sprite(out, new int[][] {box(0, i == 2 ? BLUE : i == 3 ? YELLOW : ORANGE, 10, 6, 0)},
                        seq(1, 2, 5, 0));
            }
            // 18: start light blinking until fire
            sprite(out, new int[][] {box(0, RED, 16, 16, 0), empty()}, seq(0, 0, 3, 0, 3, 1));
            // 19: the start sequence, red, yellow, green; end flag 8 ends it through clearHud
            sprite(out, new int[][] {box(0, RED, 14, 14, 0), box(0, YELLOW, 14, 14, 0), box(0, GREEN, 14, 14, 0)},
                    seq(1, 8, 14, 0, 14, 1, 14, 2));
            // 20: dust puff
            sprite(out, new int[][] {box(0, BROWN, 10, 6, 0)}, loop(0));
            // 21: pit slot settings 0-3
            sprite(out, new int[][] {box(0, RED, 16, 16, 0), box(0, GREEN, 16, 16, 0), box(0, BLUE, 16, 16, 0),
                    box(0, YELLOW, 16, 16, 0)}, loop(0), loop(1), loop(2), loop(3));
            // 22: key hint marker: left, right, up, fire
            sprite(out, new int[][] {box(0, WHITE, 8, 8, 0), box(0, WHITE, 8, 8, 0), box(0, WHITE, 8, 12, 0),
                    box(0, YELLOW, 10, 10, 0)}, loop(0), loop(1), loop(2), loop(3));
            // 23: flash
            sprite(out, new int[][] {box(0, WHITE, 12, 12, 0)}, seq(1, 2, 3, 0));
        });
        // Header of /spr: the part count twice, then per part a short 1, its image id and the
        // bytes {0, 0, w, h}, a w x h rectangle at the image's top left; then the buffered
        // sprites. load hands the header to GMIDlet.loadPackedData and reads the sprites after it.
        file("spr", out -> {
            // packed parts, one group per part: x, y, w, h on sprite image n
            out.writeShort(parts.size());
            out.writeShort(parts.size());
            for (String key : parts.keySet()) {
                // Keys are "image:w:h" in id order, since parts is a LinkedHashMap.
                String[] f = key.split(":");
                out.writeShort(1);
                out.writeByte(Integer.parseInt(f[0]));
                out.write(new byte[] {0, 0, (byte) Integer.parseInt(f[1]), (byte) Integer.parseInt(f[2])});
            }
            out.write(body);
        });
    }

    /**
     * Writes /snd: a count, then one fixed-layout record per tone; the id travels inside the
     * record, so ids need not be contiguous, and 6 and 8 are absent.
     */
    static void sounds() throws IOException {
        // id: note, milliseconds
        int[][] tones = {{0, 60, 300}, {1, 62, 300}, {2, 72, 600}, {3, 48, 600}, {4, 76, 40}, {5, 79, 60},
                {7, 84, 80}, {9, 40, 150}, {10, 45, 120}, {11, 38, 150}, {12, 67, 200}, {13, 69, 150},
                {14, 81, 400}};
        file("snd", out -> {
            out.writeShort(tones.length);
            for (int[] t : tones) {
                // Record layout: byte 5, note byte, milliseconds as a short, byte 80, short 1, the
                // id byte and a closing short 0.
                out.writeByte(5);
                out.writeByte(t[1]);
                out.writeShort(t[2]);
                out.writeByte(80);
                out.writeShort(1);
                out.writeByte(t[0]);
                out.writeShort(0);
            }
        });
    }

    // tracks: sides on the eight minimap headings, repeated so the outline closes
    static final int[][][] TRACKS = {
            {{0, 11}, {0, 5, 11}, {0, 11}, {0, 1, 11}},
            {{0, 0, 11}, {0, 6, 11}, {0, 2, 0, 11}, {0, 7, 11}},
            {{0, 4, 0, 11}, {0, 5, 11}, {0, 8, 0, 11}, {0, 1, 11}},
            {{0, 0, 11}, {0, 5, 0, 11}, {0, 0, 11}, {0, 3, 0, 11}},
            // the career's short track turns without bends
            {{0, 12}, {0, 12}, {0, 12}, {0, 12}}};
    /**
     * Total segment count of each track, the piece lengths summed the way loadTrack sums them.
     */
    static final List<Integer> lengths = new ArrayList<>();

    /**
     * Writes /trx, one record per entry of TRACKS, so their order gives the track numbers 0-4 that
     * levels() uses; then the object files.
     */
    static void tracks() throws IOException {
        List<byte[]> records = new ArrayList<>();
        for (int[][] sides : TRACKS) {
            List<Integer> pieces = new ArrayList<>();
            // Each track's four sides are laid down twice, i % 4 picking the side; track 0 has one
            // kind-11 turn per side, so eight one-heading turns bring it back to heading 0.
            for (int i = 0; i < 8; i++) {
                for (int p : sides[i % 4]) {
                    pieces.add(p);
                }
            }
            // walk the outline as Garage.drawTrack does for the minimap offsets
            int x = 0, y = 0, minX = 0, minY = 0, maxX = 0, heading = 0, length = 0;
            // Distance per piece kind: the piece length / 20 for kinds 0-8 (20, 80, 60, 40
            // segments give 1, 4, 3, 2), and 1 for the 20-segment kinds 9-12.
            int[] steps = {1, 4, 3, 2, 1, 4, 3, 2, 1, 1, 1, 1, 1};
            int[][] moves = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
            for (int p : pieces) {
                x += moves[heading][0] * steps[p];
                y += moves[heading][1] * steps[p];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                // The heading changes after the piece has moved: kinds 9 and 10 turn back one (7
                // mod 8), 11 and 12 forward one. From heading 0, kind 11 moves by (1, 0) and then
                // sets heading 1.
                heading = (heading + (p == 9 || p == 10 ? 7 : p >= 11 ? 1 : 0)) % 8;
                length += piece(p).length;
            }
            lengths.add(length);
            // Copies, because the lambda below may only capture effectively final locals.
            final int fMinX = minX, fMinY = minY, fMaxX = maxX;
            records.add(bytes(out -> {
                out.writeShort(pieces.size());
                for (int p : pieces) {
                    out.writeByte(p);
                }
                for (int i = 0; i < pieces.size(); i++) {
                    // One slope byte per piece, 1 at positions 4, 13, 22 ... and 0 elsewhere;
                    // loadTrack copies it onto every segment of that piece.
                    out.writeByte(i % 9 == 4 ? 1 : 0);
                }
                // The walk and its bounds start at (0, 0), so minX and minY are at most 0 and maxX
                // at least 0; loadTrack stores the three in Garage.hudOffsets.
                out.writeShort(fMinX);
                out.writeShort(fMinY);
                out.writeShort(fMaxX);
            }));
        }
        records("trx", records);
        objects();
    }

    // object image index: its behaviour (imageType) and either a bitmap colour or a vector shape
    static final int[][] OBJECT_IMAGES = {{0, 0xFFD700}, {1, 0x00E0E0}, {2, 0x8B4513}, {3, 0x404040},
            {4, 0x202020}, {6, 0x3050FF}, {10, 0xFF40FF}, {11, -1, 0}, {8, -1, 1}, {9, -1, 2}, {12, -1, 3},
            {7, -1, 4}, {-10}, {-11}, {-14}, {-15}, {-16}};

    /**
     * Writes /ob, a header per object image followed by their PNGs, and /obj, the objects placed
     * along each track.
     */
    static void objects() throws IOException {
        file("ob", out -> {
            out.writeShort(OBJECT_IMAGES.length);
            for (int[] o : OBJECT_IMAGES) {
                // Three-value rows are vector objects: 127, their behaviour, and a shape index 0-4
                // among the five shapes /d holds.
                if (o.length == 3) {
                    out.writeByte(127);
                    out.writeByte(o[0]);
                    out.writeByte(o[2]);
                } else {
                    out.writeByte(o[0]);
                    // Bitmap rows get five size steps, each a rectangle at the PNG's top left five
                    // sixths as high as wide: 24 x 20, 18 x 15, 12 x 10, 8 x 6, 4 x 3. One-value
                    // negative rows are written alone.
                    if (o[0] >= 0) {
                        int[] sizes = {24, 18, 12, 8, 4};
                        out.writeShort(sizes.length);
                        out.writeByte(0);
                        for (int s : sizes) {
                            out.write(new byte[] {0, 0, (byte) s, (byte) (s * 5 / 6)});
                        }
                    }
                }
            }
            // PNGs follow all headers in bitmap-row order, so the n-th PNG belongs to the n-th
            // bitmap row.
            for (int[] o : OBJECT_IMAGES) {
                if (o.length == 2 && o[0] >= 0) {
                    byte[] data = png(24, 20, o[1]);
                    out.writeShort(data.length);
                    out.write(data);
                }
            }
        });
        // per track: position, object image, lane offset
        int[][][] placed = {
                {{60, 0, -20}, {100, 0, 10}, {140, 2, -30}, {200, 6, 20}, {260, 1, 0}, {330, 3, 30},
                        {400, 0, -10}, {480, 7, -35}, {540, 0, 20}},
                {{50, 12, 0}, {120, 13, 0}, {170, 0, 0}, {230, 8, -10}, {300, 3, -25}, {360, 14, 0}, {420, 15, 0},
                        {500, 2, 15}, {560, 10, 0}, {640, 1, -20}, {700, 6, 10}},
                {{70, 4, -10}, {150, 5, 10}, {230, 9, -10}, {310, 10, 0}, {390, 0, 20}, {470, 11, -20},
                        {550, 2, 0}},
                {{80, 2, -20}, {150, 3, 25}, {240, 7, 0}, {330, 11, -10}, {420, 0, 0}, {520, 4, 10},
                        {600, 3, -25}},
                // 4: the demo, 5-8: career goals 1, 2, 3 and 5, 9: the driving school
                {{60, 3, 0}, {100, 16, 0}, {180, 2, -10}, {220, 16, 0}},
                row(4, 0), row(9, 0), {{40, 3, -10}, {60, 16, 0}, {90, 3, 10}, {110, 16, 0}, {140, 3, -10},
                        {160, 16, 0}, {190, 3, 10}, {210, 16, 0}, {240, 3, -10}, {260, 16, 0}, {290, 10, 0}},
                row(5, 0), {{80, 0, -20}, {160, 1, 0}, {400, 0, 20}}};
        List<byte[]> records = new ArrayList<>();
        for (int[][] objects : placed) {
            // Each record stores its columns one after another: the high byte of every position,
            // the low bytes, the image indexes, then the lane offsets; position 640 (0x280) goes
            // out as 2 and 0x80.
            records.add(bytes(out -> {
                out.writeShort(objects.length);
                for (int[] o : objects) {
                    out.writeByte(o[0] >> 8);
                }
                for (int[] o : objects) {
                    out.writeByte(o[0]);
                }
                for (int[] o : objects) {
                    out.writeByte(o[1]);
                }
                for (int[] o : objects) {
                    out.writeByte(o[2]);
                }
            }));
        }
        records("obj", records);
    }

    /** Six objects of image index image, evenly along the short track. */
    static int[][] row(int image, int offset) {
        // Positions 50, 90 ... 250, each with the same image and offset.
        int[][] objects = new int[6][];
        for (int i = 0; i < 6; i++) {
            objects[i] = new int[] {50 + 40 * i, image, offset};
        }
        return objects;
    }

    /** Racer.readState then AnimatedSprite.readState for car, at trackPos and lane. */
    static void car(DataOutputStream out, int car, int trackPos, int lane) throws IOException {
        // Three tagged fields: tag 6 with an int track position, tag 7 with the lane byte, tag 8
        // with the car byte; then 6 + car, the car's sprite among instances 6-11, and a closing
        // short 0.
        out.writeShort(3);
        out.writeByte(6);
        out.writeInt(trackPos);
        out.writeByte(7);
        out.writeByte(lane);
        out.writeByte(8);
        out.writeByte(car);
        out.writeByte(6 + car);
        out.writeShort(0);
    }

    /** A race level in loadLevel's field order, with all six cars and script 0. */
    static byte[] race(int track, int laps, int[] intro, int[] overtake, Body options, int optionCount)
            throws IOException {
        // The objects record matches the track number, and every race carries script 0 and all six
        // cars.
        return level(track, track, laps, intro, overtake, 0, options, optionCount, 0, 1, 2, 3, 4, 5);
    }

    static byte[] level(int track, int objects, int laps, int[] intro, int[] overtake, int script, Body options,
            int optionCount, int... cars) throws IOException {
        // Fields in order: three ints, two zero bytes, track, objects record, laps, two byte
        // tables, two ints, the intro table twice, the options, the cars and a closing short 0.
        return bytes(out -> {
            out.writeInt(0x6090E0);
            out.writeInt(0);
            out.writeInt(0x3A7D2A);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(track);
            out.writeByte(objects);
            out.writeByte(laps);
            byteTable(out, 5, 3);
            byteTable(out, overtake);
            out.writeInt(0x2E6B22);
            out.writeInt(0);
            byteTable(out, intro);
            byteTable(out, intro);
            // The count includes the three options written here (13 with the script, 5 and 6 with
            // a colour each), so options must write exactly optionCount more; round 1's single
            // option 4 makes 4.
            out.writeShort(optionCount + 3);
            out.writeByte(13);
            out.writeByte(script);
            out.writeByte(5);
            out.writeInt(0xE0E0E0);
            out.writeByte(6);
            out.writeInt(0xD02020);
            options.write(out);
            out.writeShort(cars.length);
            for (int car : cars) {
                // Cars start 15 apart by car number, even cars at lane -15 and odd ones at 15; car
                // 3 starts at 45 in lane 15.
                car(out, car, car * 15, car % 2 == 0 ? -15 : 15);
            }
            out.writeShort(0);
        });
    }

    /**
     * Writes /l with records in round order: 0-3 races, 4 the career demo, 5-8 career levels, 9
     * the driving school, the round numbers GameCanvas uses.
     */
    static void levels() throws IOException {
        int[] never = {99, 99, 99, 99, 99, 99};
        List<byte[]> records = new ArrayList<>();
        // The intro numbers match dialog positions: round 0 lists 0 and 1, the two Harbour circuit
        // lines, and rounds 1-3 list 2, 3 and 4.
        records.add(race(0, 2, new int[] {0, 1}, never, out -> { }, 0));
        records.add(race(1, 3, new int[] {2}, never, out -> {
            out.writeByte(4);
            out.writeByte(0);
        }, 1));
        records.add(race(2, 3, new int[] {3}, never, out -> { }, 0));
        // Only round 3 has its own overtake table; the others share never.
        records.add(race(3, 4, new int[] {4}, new int[] {99, 1, 99, 2, 99, 1}, out -> { }, 0));
        // career: the demo (car 4, goal 4) and the goals 1, 2, 3 and 5 with the car of that goal;
        // one lap to practise, then the goal counts on the second
        int[] cars = {4, 1, 2, 3, 5};
        int[] unlocks = {-1, 4, 5, -1, -1};
        for (int i = 0; i < 5; i++) {
            // An effectively final copy of i for the options lambda.
            int level = i;
            // Career level i uses track 4, objects record 4 + i, script 2 + i and the single car
            // cars[i].
            records.add(level(4, 4 + i, 1, new int[0], never, 2 + i, out -> {
                out.writeByte(1);
                out.writeByte(unlocks[level]);
                out.writeByte(15);
                // Level i's texts are EXTRA 2 + 3i to 4 + 3i; level 1 gets 5-7, whose second text
                // names Rose, the car unlocks[1] = 4 points at in CARS.
                byteTable(out, 2 + level * 3, 3 + level * 3, 4 + level * 3);
                out.writeByte(16);
                byteTable(out, 0, 1, 2);
                out.writeByte(17);
                out.writeByte(2);
                out.writeByte(18);
                out.writeByte(22);
            }, 5, cars[i]));
        }
        // the driving school: its own script, with the key hint marker
        records.add(level(3, 9, 1, new int[0], never, 7, out -> {
            out.writeByte(18);
            out.writeByte(22);
        }, 1, 0, 1, 2, 3, 4, 5));
        records("l", records);
    }

    static int[] career(int goal) {
        // Career levels 1-4 share this script and differ only in the goal, EXTRA 18-21.
        return new int[] {1, 2, 0, goal, 2, -1, 0, 4, 0, 5, 0, 6, 0, 12, 0};
    }

    // Each command is an opcode, a delay and its arguments; the commands that wait by running
    // again (5, 9 and 10) take delay 0 and check once a tick.
    static void scripts() throws IOException {
        int[][] scripts = {
                // 0: the start sequence, then the race
                {1, 4, 0, 5, 0, 6, 0},
                // 1: after the start light: drive into the pit
                {1, 0, 0, 10, 0, 250, 0},
                // 2: the career demo: its goal, the start, then the script drives and shows keys
                {1, 2, 0, 17, 2, -1, 0, 4, 0, 5, 0, 6, 0, 0, 0, 8, 5, 8, 8, 5, 4, 9, 0, 150, 0, 0, 8, 3, 16,
                        9, 0, 300, 1, 0, 8, 0, 0},
                // 3-6: career levels: the goal, the start, then car 0 takes over
                career(18), career(19), career(20), career(21),
                // 7: the driving school uses every command
                {1, 0, 0, 2, 0, 5, 1, 0, 0, 4, 0, 5, 0, 6, 0, 0, 0, 11, 0, 1, 0, 8, 5, 8, 8, 5, 4, 8, 3, 1, 8,
                        0, 0, 9, 0, 120, 0, -30, 2, 0, 22, 2, -1, 1, 9, 0, 300, 0, 20, 3, 0, 2, 0, 20, 0, -1, 0,
                        10, 0, 500, 0, 12, 0, 1, 0}};
        file("s", out -> {
            out.writeShort(scripts.length);
            for (int[] s : scripts) {
                // Each script: its byte length as a short, two per value, then every value as a
                // short; script 0 has 7 values and a length of 14.
                out.writeShort(s.length * 2);
                for (int v : s) {
                    out.writeShort(v);
                }
            }
        });
    }
}
