/*
 * Steps the volume mode with right and left, sets the units flag with fire, then samples a race's
 * HUD pixel to check the unit image follows. For example, starting at volume 0, right gives 1 and
 * two lefts give 3, which is (0 + 3) % 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        Game.start();
    }

    @Test
    public void optionsSetVolumeAndUnitsAndTheHudFollows() throws InterruptedException {
        Game.choose("Options");
        int volume = GMIDlet.getSoundMode(3);
        Game.press(Game.RIGHT);
        assertEquals((volume + 1) % 4, GMIDlet.getSoundMode(3));
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals((volume + 3) % 4, GMIDlet.getSoundMode(3));
        assertEquals(0, GMIDlet.getSoundMode(64));
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, GMIDlet.getSoundMode(64));
        Game.press(Game.SOFT_RIGHT);
        Game.startRace(0);
        Game.drive(() -> Garage.playerCar.velocity > 20, () -> 0, 60);
        // the unit image at the top right: 18 (mph) is green, 17 (km/h) white
        assertEquals(0x80ff80, Game.pixel(Game.frame(), GameCanvas.width - 6, 30));
        Game.leaveRace();
    }
}
