/*
 * Drives CardOverlay against a disc made in the test folder. cards() writes two jars of
 * solid-colour PNGs and points bluray.vfs.root at them. Each test shows a card for a failure code,
 * paints it into a 1920x1080 image and reads the top-left pixel to tell which image was drawn.
 * hasColour looks for the card's light grey text in a band of rows around a baseline. Every card
 * gets a callback that counts onThreadDestroy, and that count must stay zero, so showing and
 * painting a card must not end the handshake thread.
 */
package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import launcher.DiscContent;
import org.bluray.system.RegisterAccess;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 003: CardOverlay shows the card of each failure code with its images from the disc. */
public class CardOverlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The disc's card images, one colour for each card and for the buttons. */
    static File cards(File root) throws Exception {
        // Both button images share one black PNG, so only the card images carry colours a test can
        // match: green for the soft card, red for the hard card, and blue for the URL hard card in
        // the second jar.
        byte[] button = DiscContent.png(0x000000);
        DiscContent.jar(root, "77002.jar", "eng/soft_card.png", DiscContent.png(0x00ff00), "eng/btn_s.png", button,
            "eng/btn_a.png", button, "eng/hard_card.png", DiscContent.png(0xff0000));
        DiscContent.jar(root, "77003.jar", "eng/url_hard_card.png", DiscContent.png(0x0000ff));
        System.setProperty("bluray.vfs.root", root.getPath());
        return root;
    }

    @Test
    public void eachFailureCodeShowsItsCard() throws Exception {
        cards(tmp.getRoot());
        final int[] destroyed = new int[1];
        HandshakeCallbacks handshake = new HandshakeCallbacks() {
            public void handshakeFinished() {}
            public void onThreadDestroy(boolean done) { destroyed[0]++; }
        };
        // Each pair is a failure code and the colour its image must leave at the corner: 0x60
        // gives the red hard card, 0x3f and 0xba the blue URL card, and 0x5b the green soft card.
        int[][] codeAndColour = { { 0x60, 0xff0000 }, { 0x3f, 0x0000ff }, { 0xba, 0x0000ff }, { 0x5b, 0x00ff00 } };
        for (int i = 0; i < codeAndColour.length; i++) {
            CardOverlay card = new CardOverlay();
            card.registerFunctions(handshake);
            card.showCard(codeAndColour[i][0], "BD-J Error Code: 0042");
            BufferedImage screen = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
            card.paint(screen.getGraphics());
            assertEquals("card " + codeAndColour[i][0], codeAndColour[i][1], screen.getRGB(0, 0) & 0xffffff);
            // Only the two URL cards must draw light grey text near baseline 616, 40 rows above it
            // to 5 below; for the other codes that band must hold no such pixel.
            boolean url = codeAndColour[i][0] == 0x3f || codeAndColour[i][0] == 0xba;
            assertEquals("text of card " + codeAndColour[i][0], url, hasColour(screen, 616, Color.lightGray));
            card.cleanup();
        }
        assertEquals(0, destroyed[0]);
    }

    @Test
    public void aUrlCardTakesItsLanguageFromTheJarOfItsImage() throws Exception {
        DiscContent.jar(tmp.getRoot(), "77002.jar", "eng/hard_card.png", DiscContent.png());
        DiscContent.jar(tmp.getRoot(), "77003.jar", "fra/", new byte[0], "fra/url_hard_card.png", DiscContent.png(0x0000ff));
        System.setProperty("bluray.vfs.root", tmp.getRoot().getPath());
        // Only 77003.jar's fra folder holds a blue image, and 77002.jar has no fra folder, so a
        // blue corner with PSR 18 set this way shows the URL card took its language from its own
        // image's jar.
        RegisterAccess.getInstance().setPSR(18, 0x667261);
        final int[] destroyed = new int[1];
        CardOverlay card = new CardOverlay();
        card.registerFunctions(new HandshakeCallbacks() {
            public void handshakeFinished() {}
            public void onThreadDestroy(boolean done) { destroyed[0]++; }
        });
        card.showCard(0x3f, "http://player-update.example");
        BufferedImage screen = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        card.paint(screen.getGraphics());
        assertEquals(0x0000ff, screen.getRGB(0, 0) & 0xffffff);
        assertEquals(0, destroyed[0]);
        card.cleanup();
    }

    private static boolean hasColour(BufferedImage screen, int baseline, Color colour) {
        for (int y = baseline - 40; y < baseline + 5; y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getRGB(x, y) == colour.getRGB())
                    return true;
        return false;
    }
}
