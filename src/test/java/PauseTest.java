/*
 * Checks the pause menu on track 0: the left soft key opens menu kind 4, and segmentPos stays put
 * while it is open and moves on after Continue. Quit race clears Garage.instance and shows the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        Game.start();
    }

    @Test
    public void pausedRaceStandsStillAndGoesOnAfterContinue() throws InterruptedException {
        Game.startRace(0);
        Garage garage = GameCanvas.garage;
        Game.drive(() -> garage.segmentPos > 30, () -> 0, 60);
        Game.press(Game.SOFT_LEFT);
        assertEquals(4, Game.canvas.currentMenu.kind);
        int at = garage.segmentPos;
        // A full second gives the race time to move if the pause had not held.
        Thread.sleep(1000);
        assertEquals(at, garage.segmentPos);
        Game.choose("Continue");
        assertNull(Game.canvas.currentMenu);
        Game.drive(() -> garage.segmentPos > at + 20, () -> 0, 10);
        // The same Garage object shows that Continue resumed the race rather than starting a new
        // one.
        assertSame(garage, GameCanvas.garage);
        Game.leaveRace();
    }

    @Test
    public void quitLeavesTheRaceForTheMainMenu() throws InterruptedException {
        Game.startRace(0);
        Game.leaveRace();
        assertSame(Game.canvas.mainMenu, Game.canvas.currentMenu);
        assertTrue(Garage.instance == null);
    }
}
