/*
 * Drives whole races through the Game harness and checks the garage state they leave behind. A
 * race from the main menu ends in the standings, pickups and obstacles change score and speed, and
 * a track load lays out the lap from its pieces. The game is started once for the class, so all
 * tests share one running canvas. Each race test ends by returning to the main menu or leaving the
 * race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    /**
     * Runs once before every test in the class, so the started game is shared and not restarted
     * per test.
     */
    @BeforeClass
    public static void startGame() throws InterruptedException {
        Game.start();
    }

    @Test
    public void raceFromTheMainMenuEndsInItsStandings() throws InterruptedException {
        Game.startRace(0);
        // A single-element array lets the lambda write to it; -1 means the lap count at the result
        // page has not been captured yet.
        int[] lapsAtEnd = {-1};
        Game.drive(() -> {
            Garage garage = GameCanvas.garage;
            // the first message after the start is the result page
            if (lapsAtEnd[0] < 0 && garage != null && garage.messageLines != null && Garage.playerCar.lapCount > 0) {
                lapsAtEnd[0] = Garage.playerCar.lapCount;
            }
            // The drive ends once the current menu has kind 45, the standings; the third argument
            // caps how long it may run.
            return Game.canvas.currentMenu != null && Game.canvas.currentMenu.kind == 45;
        }, () -> 0, 120);
        // The first result message must appear exactly when the player has completed all the laps.
        assertEquals(Garage.totalLaps, lapsAtEnd[0]);
        Menu standings = Game.canvas.currentMenu;
        assertEquals(6, standings.items.size());
        for (int i = 0; i < 6; i++) {
            // Each row is position, car name, then '+' and that place's bonus, for example row 0
            // starts with "1. ", the name of cars[0] and " +" followed by positionBonus[0]; cars
            // is checked in finishing order.
            String line = String.valueOf(((MenuItem) standings.items.elementAt(i)).content);
            assertTrue(line, line.startsWith((i + 1) + ". " + GameCanvas.carNames[Garage.cars[i].typeIndex] + " +"
                    + Garage.positionBonus[i]));
        }
        // Waits for the garage to be torn down before pressing FIRE, so the key reaches the
        // standings menu and not the race.
        Game.await(() -> GameCanvas.garage == null, 5);
        Game.press(Game.FIRE);
        assertSame(Game.canvas.mainMenu, Game.canvas.currentMenu);
    }

    @Test
    public void pickupsScoreObstaclesSlowAndRivalsArePassed() throws InterruptedException {
        Game.startRace(0);
        Garage garage = GameCanvas.garage;
        // The score is read before the first pickup, so the test checks the increment and not an
        // absolute count.
        int pickups = Garage.raceScores[0];
        // the first object, a pickup at segment 60; steer onto it
        Game.drive(() -> garage.segmentPos > 70, () -> garage.objectOffsets[0] + 12, 60);
        assertEquals(pickups + 1, Garage.raceScores[0]);
        // A collected pickup has its type set to -1, so it cannot score twice.
        assertEquals(-1, garage.objectTypes[0]);
        // object 5 at segment 330 is an obstacle that stays and costs 60% of speed
        int[] speeds = {0, 999};
        Game.drive(() -> {
            int v = Garage.playerCar.velocity;
            if (garage.segmentPos < 315) {
                speeds[0] = v;
            } else {
                speeds[1] = Math.min(speeds[1], v);
            }
            return garage.segmentPos > 340;
        }, () -> garage.objectOffsets[5] + 12, 30);
        // Unlike the pickup, the obstacle keeps its type 3 after the hit.
        assertEquals(3, garage.objectTypes[5]);
        // The lowest speed may be at most 40% of the approach speed plus 2 for integer rounding:
        // from 100 it must drop to 42 or less.
        assertTrue(speeds[0] + " to " + speeds[1], speeds[1] <= speeds[0] * 4 / 10 + 2);
        // the player started last
        Game.drive(() -> Garage.cars[5] != Garage.playerCar, () -> 0, 60);
        // Leaves the race so the shared game is free for the next test.
        Game.leaveRace();
    }

    @Test
    public void loadTrackBuildsTheLapFromThePieces() throws IOException {
        // skipTrackData moves the stream past the data before track 1, so loadTrack reads track
        // 1's pieces.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/trx"));
        Garage.skipTrackData(in, 1);
        GameCanvas.loadTrack(1, in);
        int length = 0;
        // Each piece's bend bytes must appear back to back in trackDx in the order of
        // pieceIndexes, so length is the running start of the next piece.
        for (int i = 0; i < Garage.pieceIndexes.length; i++) {
            byte[] bends = GameCanvas.pieceData[Garage.pieceIndexes[i]];
            for (int j = 0; j < bends.length; j++) {
                assertEquals(bends[j], Garage.trackDx[length + j]);
            }
            length += bends.length;
        }
        // The lap length is the sum of all piece lengths, and trackDy is sized to match it.
        assertEquals(length, Garage.trackLength);
        assertEquals(length, Garage.trackDy.length);
        assertTrue(Garage.hudOffsets[2] > 0);
    }
}
