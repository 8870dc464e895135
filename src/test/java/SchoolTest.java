/*
 * Plays the scripted driving-school level from the main menu to its results. It checks that the
 * script locks input, steers across, enters and leaves the pit while the player sets the slots,
 * then gives control back. Unlike the other test classes, it starts the game inside the test
 * itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SchoolTest {
    @Test
    public void scriptedLevelRunsItsCommandsInOrderAndEndsInTheResults() throws InterruptedException {
        Game.start();
        Game.choose("Driving school");
        // Waits until the garage exists and shows its first message, which must open dialog text
        // 5.
        Game.await(() -> GameCanvas.garage != null && GameCanvas.garage.messageLines != null, 30);
        Garage garage = GameCanvas.garage;
        assertTrue(GameCanvas.dialogTexts[5].startsWith(garage.messageLines[0]));
        // the script drives with input locked: a key is dropped
        Game.drive(() -> garage.segmentPos > 5, () -> 0, 30);
        // A held DOWN sets bit value 2 in pendingInput, so reading 0 shows that the key was
        // ignored.
        assertEquals(0, pressDown(garage) & 2);
        // it steers toward lane -30 until segment 120
        Game.drive(() -> garage.segmentPos >= 110, () -> 0, 30);
        assertTrue(String.valueOf(Garage.playerCar.lanePos), Garage.playerCar.lanePos < -15);
        // then it drives into the pit, where the player sets the slots
        Game.drive(() -> Garage.inPitStop, () -> 0, 60);
        // Presses FIRE on every step while in the pit to set the slots, until the stop ends.
        Game.drive(() -> !Garage.inPitStop, () -> {
            Game.press(Game.FIRE);
            return 0;
        }, 60);
        // and hands the car back
        Game.drive(() -> garage.segmentPos > 520, () -> 0, 30);
        assertEquals(2, pressDown(garage) & 2);
        // Drives on until the results menu of kind 45 appears.
        Game.drive(() -> Game.canvas.currentMenu != null && Game.canvas.currentMenu.kind == 45, () -> 0, 90);
        Game.await(() -> GameCanvas.garage == null, 5);
        Game.press(Game.FIRE);
        assertSame(Game.canvas.mainMenu, Game.canvas.currentMenu);
    }

    /**
     * Holds DOWN just long enough to read what the garage recorded for it, then releases it so no
     * key stays down for the next drive.
     */
    private static int pressDown(Garage garage) {
        Game.canvas.keyPressed(Game.DOWN);
        int input = garage.pendingInput;
        Game.canvas.keyReleased(Game.DOWN);
        return input;
    }
}
