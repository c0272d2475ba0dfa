package com.sellevia.bdplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import launcher.DiscContent;
import org.bluray.system.RegisterAccess;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 001: CardOverlay's URL card, whose image comes from 77003.jar. */
public class CardOverlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Shows the URL card on a thread of its own (no key ends it) and tells whether it is drawn. */
    private static boolean showsUrlCard(final CardOverlay card) throws Exception {
        Thread shower = new Thread(() -> {
            try {
                card.showCard((byte)0x29, "http://player-update.example");
            } catch (InterruptedException e) {
            }
        });
        shower.setDaemon(true);
        shower.start();
        Field shown = CardOverlay.class.getDeclaredField("cardShown");
        shown.setAccessible(true);
        for (int i = 0; i < 100 && shower.isAlive() && !shown.getBoolean(card); i++)
            Thread.sleep(50);
        return shown.getBoolean(card);
    }

    @Test
    public void theUrlCardTakesItsLanguageFromItsImagesJarAndClosesItOnAMissingImage() throws Exception {
        DiscContent.jar(tmp.getRoot(), "77002.jar", "eng/hard_card.png", DiscContent.png());
        DiscContent.jar(tmp.getRoot(), "77003.jar", "fra/", new byte[0], "fra/url_hard_card.png", DiscContent.png(0x0000ff));
        System.setProperty("bluray.vfs.root", tmp.getRoot().getPath());
        RegisterAccess.getInstance().setPSR(18, 0x667261);
        CardOverlay card = new CardOverlay();
        assertTrue(showsUrlCard(card));
        BufferedImage screen = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        card.paint(screen.getGraphics());
        assertEquals(0x0000ff, screen.getRGB(0, 0) & 0xffffff);

        // in English the card's image is missing: the card is not shown and its jar is closed
        RegisterAccess.getInstance().setPSR(18, 0x656e67);
        assertFalse(showsUrlCard(new CardOverlay()));
        assertEquals(0, DiscContent.handles(new File(tmp.getRoot(), "BDMV/JAR/77003.jar")));
    }
}
