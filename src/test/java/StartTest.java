import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startGame() throws InterruptedException {
        Game.start();
    }

    @Test
    public void startReachesTheMainMenuWithItsItemsFromTheResources() {
        Menu menu = Game.canvas.currentMenu;
        assertSame(Game.canvas.mainMenu, menu);
        assertEquals("Road Racer", GameCanvas.strings[menu.titleIndex]);
        assertEquals(5, menu.items.size());
        assertEquals("Race", Game.focused());
        assertEquals(6, GameCanvas.carNames.length);
    }

    @Test
    public void focusMovesAndWrapsThroughTheCanvasKeys() throws InterruptedException {
        Menu menu = Game.canvas.mainMenu;
        Game.press(Game.DOWN);
        assertEquals("Career", Game.focused());
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(0, menu.focusIndex);
        Game.press(Game.UP);
        assertEquals("Exit", Game.focused());
        Game.press(Game.DOWN);
        assertEquals("Race", Game.focused());
    }

    @Test
    public void signedUrlCarriesUserNonceLocaleAndChecksum() {
        SignedUrlBuilder.userId = "GID=3";
        SignedUrlBuilder.nonceTime = 0x123456789aL;
        SignedUrlBuilder.nonceSeed = 7;
        SignedUrlBuilder.nonceCount = 2;
        assertEquals("GID=3=000000123456789a0000000700000002&l=en&s=a613b9589",
                SignedUrlBuilder.buildSignedUrl(1000, "en"));
    }
}
