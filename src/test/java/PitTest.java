/*
 * Runs races on track 3 to test damage and the pit stop. The first test breaks parts, drives into
 * the pit, and matches every slot to pitOrder with up and fire. It then checks the score bonus and
 * that fuel, parts and speed are all back to full. The second test checks that a part at zero cuts
 * top speed only once. Each forced garage.damage call waits until damageCooldown is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PitTest {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        Game.start();
    }

    @Test
    public void pitStopScoresMatchingSlotsAndRestoresFuelAndParts() throws InterruptedException {
        // the race menu offers the last car chosen: the second one
        GameCanvas.selectedCar = 1;
        Game.startRace(3);
        Garage garage = GameCanvas.garage;
        int cruise = Garage.baseSpeed;
        // hit the obstacle at segment 150, break a part, then drive onto the pit entry at 330
        Game.drive(() -> garage.segmentPos > 160, () -> garage.objectOffsets[1] + 12, 60);
        assertTrue(Garage.damageLevels[0] < 100);
        Game.drive(() -> Garage.damageCooldown == 0, () -> 0, 10);
        garage.damage(100, 2);
        assertTrue(Garage.baseSpeed < cruise);
        Game.drive(() -> Garage.inPitStop, () -> garage.objectOffsets[4], 60);
        assertTrue(Garage.playerCar.fuel < 100);
        Game.drive(() -> Garage.pitStopPhase == 3 && !Garage.pitStopEntering && garage.messageLines == null,
                () -> 0, 60);
        int score = Garage.raceScores[2];
        // Each slot gets at most one up press before the check, so the test relies on its sequence
        // index being at most one step from pitOrder[i].
        for (int i = 0; i < 5; i++) {
            if (Garage.pitSlots[i].currentSequenceIndex != Garage.pitOrder[i]) {
                Game.press(Game.UP);
            }
            assertEquals(Garage.pitOrder[i], Garage.pitSlots[i].currentSequenceIndex);
            Game.press(Game.FIRE);
        }
        Game.drive(() -> Garage.pitStopPhase == 4 && !Garage.pitStopEntering, () -> 0, 30);
        Game.press(Game.FIRE);
        Game.drive(() -> !Garage.inPitStop, () -> 0, 60);
        // A fully matched sequence adds exactly 250 to raceScores[2].
        assertEquals(score + 250, Garage.raceScores[2]);
        assertEquals(100, Garage.playerCar.fuel);
        for (int i = 0; i < 4; i++) {
            assertEquals(100, Garage.damageLevels[i]);
        }
        assertEquals(cruise, Garage.baseSpeed);
        assertEquals(Garage.nominalSpeed, Garage.maxSpeed);
        Game.leaveRace();
    }

    @Test
    public void damageReachingZeroCutsTopSpeedOnce() throws InterruptedException {
        Game.startRace(3);
        Garage garage = GameCanvas.garage;
        Game.drive(() -> garage.segmentPos > 20 && Garage.damageCooldown == 0, () -> 0, 60);
        int top = Garage.maxSpeed;
        garage.damage(100, 1);
        assertEquals(0, Garage.damageLevels[0]);
        assertEquals(top - top / 3, Garage.maxSpeed);
        Game.drive(() -> Garage.damageCooldown == 0, () -> 0, 10);
        garage.damage(100, 2);
        assertEquals(0, Garage.damageLevels[1]);
        // With a top speed of 90, the first part at zero gives 90 - 30 = 60, and the second part
        // at zero leaves it at 60.
        assertEquals(top - top / 3, Garage.maxSpeed);
        Game.leaveRace();
    }
}
