import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet once per test JVM in MicroEmulator's headless device and plays it through the
 * canvas with the device's key codes.
 */
public final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
            await(() -> Menu.parentCanvas != null && Menu.parentCanvas.currentMenu != null, 30);
            canvas = Menu.parentCanvas;
        }
        return canvas;
    }

    static void await(Condition condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            boolean racing = GameCanvas.garage != null && canvas.currentMenu == null;
            canvas.keyPressed(key);
            // the race reads held keys once a frame
            Thread.sleep(racing ? 150 : 0);
            canvas.keyReleased(key);
            Thread.sleep(20);
        }
    }

    static String focused() {
        return String.valueOf(canvas.currentMenu.focusedItem.label);
    }

    private static int held;

    /**
     * Plays the race until done holds: pages every message with fire and holds left or right to
     * keep the car near the lane lane() gives, measured from the road centre.
     */
    static void drive(Condition done, Lane lane, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.holds()) {
            Garage garage = GameCanvas.garage;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at segment " + (garage == null ? -1 : garage.segmentPos));
            }
            garage = GameCanvas.garage;
            Racer car = Garage.playerCar;
            int want = 0;
            if (garage != null && garage.messageLines != null) {
                press(FIRE);
            } else if (garage != null && car != null && canvas.currentMenu == null) {
                int offset = car.posX - Garage.trackBaseX - lane.target();
                want = offset < -6 ? RIGHT : offset > 6 ? LEFT : 0;
            }
            if (want != held) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if (want != 0) {
                    canvas.keyPressed(want);
                }
                held = want;
            }
            Thread.sleep(40);
        }
        if (held != 0) {
            canvas.keyReleased(held);
            held = 0;
        }
    }

    interface Lane {
        int target() throws InterruptedException;
    }

    /** Starts a race with the first car on the given track from the main menu. */
    static void startRace(int track) throws InterruptedException {
        choose("Race");
        press(DOWN);
        while (canvas.currentMenu.focusedItem.selectedIndex != track) {
            press(RIGHT);
        }
        press(DOWN, FIRE);
        await(() -> GameCanvas.garage != null && canvas.currentMenu == null, 30);
    }

    /** Quits the race through the pause menu. */
    static void leaveRace() throws InterruptedException {
        // while a message is up the left soft key pages it
        drive(() -> !GameCanvas.garage.hideHudButtons, () -> 0, 30);
        press(SOFT_LEFT);
        choose("Quit race");
        await(() -> GameCanvas.garage == null, 5);
    }

    /** The screen as the canvas paints it now, drawn on the display's event thread. */
    static Image frame() throws InterruptedException {
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
        boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            canvas.paint(image.getGraphics());
            done[0] = true;
        });
        await(() -> done[0], 5);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Picks the main menu entry labelled label. */
    static void choose(String label) throws InterruptedException {
        for (int i = 0; i < 10 && !label.equals(focused()); i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
