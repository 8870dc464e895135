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
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(20);
        }
    }

    static String focused() {
        return String.valueOf(canvas.currentMenu.focusedItem.label);
    }

    /** Picks the main menu entry labelled label. */
    static void choose(String label) throws InterruptedException {
        for (int i = 0; i < 10 && !label.equals(focused()); i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
