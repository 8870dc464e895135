/*
 * Checks the startup state and a few standalone helpers: the main menu and its resource strings,
 * focus moving and wrapping with the canvas keys, image frame loading from a hand-built stream,
 * and the signed URL format. The game is started once for the class. The focus test ends back on
 * the first item, so the tests leave the menu as they found it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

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
        // Five items, with Race first and Exit last, which the focus test walks through.
        assertEquals(5, menu.items.size());
        assertEquals("Race", Game.focused());
        assertEquals(6, GameCanvas.carNames.length);
    }

    @Test
    public void focusMovesAndWrapsThroughTheCanvasKeys() throws InterruptedException {
        Menu menu = Game.canvas.mainMenu;
        Game.press(Game.DOWN);
        assertEquals("Career", Game.focused());
        // Four more presses from index 1 pass 2, 3 and 4 and wrap to 0.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(0, menu.focusIndex);
        // UP from index 0 wraps back to the last item.
        Game.press(Game.UP);
        assertEquals("Exit", Game.focused());
        Game.press(Game.DOWN);
        assertEquals("Race", Game.focused());
    }

    @Test
    public void framesLoadedWithoutFrameSlotsKeepToTheirImageAndItsMirror() throws IOException {
        DataInputStream road = new DataInputStream(getClass().getResourceAsStream("/ro"));
        // Skips a leading byte, then reads the length-prefixed image bytes from the road resource
        // to reuse them as image data.
        road.readByte();
        byte[] png = new byte[road.readShort()];
        road.readFully(png);
        // three frames with mirrored copies; frames 1 and 2 patch nothing
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Builds the layout that readImageFrames reads: a byte of 6, the image length and bytes,
        // and a frame count of 3. Frames 1 and 2 each follow as a zero byte and a zero short.
        out.writeByte(6);
        out.writeShort(png.length);
        out.write(png);
        out.writeShort(3);
        for (int f = 1; f < 3; f++) {
            out.writeByte(0);
            out.writeShort(0);
        }
        // every frame, then frame 2 alone
        for (int frame = -1; frame <= 2; frame += 3) {
            Image[] images = new Image[8];
            GMIDlet.readImageFrames(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), images,
                    new byte[8], 1, frame, false);
            for (int i = 0; i < images.length; i++) {
                // In both runs only slots 1 and 2 are filled, the image and its mirror, so loading
                // frame 2 alone fills the same slots as loading all frames.
                assertEquals("frame " + frame + " slot " + i, i == 1 || i == 2, images[i] != null);
            }
        }
    }

    @Test
    public void signedUrlCarriesUserNonceLocaleAndChecksum() {
        // Fixes every input the URL depends on, so the expected string can be exact.
        SignedUrlBuilder.userId = "GID=3";
        SignedUrlBuilder.nonceTime = 0x123456789aL;
        SignedUrlBuilder.nonceSeed = 7;
        SignedUrlBuilder.nonceCount = 2;
        // The user id is followed by the time, seed and count as zero-padded hex of 16, 8 and 8
        // digits, then the locale and a checksum parameter.
        assertEquals("GID=3=000000123456789a0000000700000002&l=en&s=a613b9589",
                SignedUrlBuilder.buildSignedUrl(1000, "en"));
    }
}
