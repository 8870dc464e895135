/*
 * Plays the career mode through the headless harness: a won level must advance to the next round,
 * unlock a level and cars, and save the level to record 1 of the career store; a lost level must
 * offer a retry in career mode; and the saved state must read back. Tests run in name order on one
 * game started once for the class, so the retry test plays the round the win test reached, and
 * each race test quits through leaveRace to get back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        Game.start();
    }

    @Test
    public void careerLevelWonLeadsToTheNextLevelAndIsSaved() throws Exception {
        Game.choose("Career");
        // the demo drives itself, then the boost window level starts
        Game.drive(() -> GameCanvas.currentRound == 5 && Garage.playerCar != null, () -> 0, 90);
        // Up is pressed only while boostTimer is non-negative, and the car is held at the road
        // centre until round 6 begins.
        Game.drive(() -> GameCanvas.currentRound == 6, () -> {
            if (Garage.boostTimer >= 0) {
                Game.press(Game.UP);
            }
            return 0;
        }, 90);
        assertTrue(Garage.goalReached[1]);
        assertEquals(6, GameCanvas.unlockedLevel);
        assertEquals(4, GameCanvas.unlockedCars);
        RecordStore store = RecordStore.openRecordStore("career", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(6, saved.readByte());
        // leaveRace reads garage.hideHudButtons, so it must wait until the next race is running.
        Game.await(() -> GameCanvas.garage != null && Game.canvas.currentMenu == null, 30);
        Game.leaveRace();
    }

    @Test
    public void lostCareerLevelOffersRetry() throws InterruptedException {
        Game.choose("Career");
        Game.drive(() -> Game.canvas.currentMenu != null && Game.canvas.currentMenu.kind == 21, () -> 0, 120);
        assertNull(GameCanvas.garage);
        Game.choose("Try again");
        Game.await(() -> GameCanvas.garage != null && Game.canvas.currentMenu == null, 30);
        assertEquals(6, GameCanvas.currentRound);
        assertTrue(Garage.isCareerMode);
        Game.leaveRace();
    }

    @Test
    public void writtenStateReadsBackRoundCarAndScores() throws IOException {
        // The values are zeroed after writing, so the asserts can pass only on what readState took
        // back from the stream.
        GameCanvas.currentRound = 7;
        GameCanvas.selectedCar = 3;
        Garage.raceScores = new int[] {4, 0, 1200};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Garage.writeState(new DataOutputStream(bytes));
        GameCanvas.currentRound = 0;
        GameCanvas.selectedCar = 0;
        Garage.raceScores = new int[3];
        Garage.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, GameCanvas.currentRound);
        assertEquals(3, GameCanvas.selectedCar);
        assertEquals(4, Garage.raceScores[0]);
        assertEquals(3, Garage.raceScores[1]);
        assertEquals(1200, Garage.raceScores[2]);
    }
}
