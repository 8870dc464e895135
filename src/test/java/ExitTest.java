/*
 * Starts the game and checks that choosing Exit sets gameState to -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheGame() throws InterruptedException {
        Game.start();
        Game.choose("Exit");
        assertEquals(-1, GameCanvas.gameState);
    }
}
