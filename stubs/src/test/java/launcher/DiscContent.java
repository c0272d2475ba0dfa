package launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.tools.ToolProvider;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import org.dvb.event.EventManager;

/** Disc content that the tests make: the disc's class, its jars, blank card images and a short sound; and the screen they show. */
public final class DiscContent {
    /** A disc Xlet that does nothing of its own. */
    public static class IdleXlet implements Xlet {
        public void initXlet(XletContext ctx) {}
        public void startXlet() {}
        public void pauseXlet() {}
        public void destroyXlet(boolean unconditional) {}
    }

    /** Compiles the source of com.sellevia.bdplus.MK and marks it with class-file version 47, as the loaders expect. */
    public static byte[] discClass(File work, String source) throws Exception {
        File src = new File(work, "src/MK.java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), source.getBytes("UTF-8"));
        File out = new File(work, "classes");
        out.mkdirs();
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
                "-cp", System.getProperty("java.class.path"), "-d", out.getPath(), src.getPath()) != 0)
            throw new IllegalStateException("MK.java does not compile");
        byte[] bytes = Files.readAllBytes(new File(out, "com/sellevia/bdplus/MK.class").toPath());
        bytes[6] = 0x00;
        bytes[7] = 0x2F;
        return bytes;
    }

    /** The key of the keyed disc class: bytes 4 to 15 as the module's start message carries them, the first four zero. */
    public static byte[] key() {
        byte[] key = new byte[16];
        for (int i = 4; i < 16; i++)
            key[i] = (byte)(i * 7);
        return key;
    }

    /** The disc's class MK for the keyed loaders: getValue gives each key word plus one, and fails for a word of 0. */
    public static byte[] keyedClass(File work) throws Exception {
        return discClass(work, "package com.sellevia.bdplus;\n"
            + "public class MK {\n"
            + "  public void getValue(javax.tv.xlet.XletContext ctx, int[] v) {\n"
            + "    if (v[1] == 0) throw new IllegalStateException();\n"
            + "    v[5] = v[2] + 1; v[6] = v[3] + 1; v[7] = v[4] + 1;\n"
            + "  }\n"
            + "}\n");
    }

    /** Writes root/BDMV/JAR/name with the entries given as name, bytes, name, bytes... */
    public static void jar(File root, String name, Object... entries) throws Exception {
        File file = new File(root, "BDMV/JAR/" + name);
        file.getParentFile().mkdirs();
        ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            jar.putNextEntry(new ZipEntry((String)entries[i]));
            jar.write((byte[])entries[i + 1]);
        }
        jar.close();
    }

    /** How many files this process holds open on the given file (Linux's /proc/self/fd). */
    public static int handles(File file) throws Exception {
        int n = 0;
        File[] open = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < open.length; i++) {
            try {
                if (Files.readSymbolicLink(open[i].toPath()).equals(file.getCanonicalFile().toPath()))
                    n++;
            } catch (Exception closedMeanwhile) {
            }
        }
        return n;
    }

    /** A tenth of a second of silence as a WAV file, for a real JMF player. */
    public static String wav(File dir) throws Exception {
        File wav = new File(dir, "tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]),
            new AudioFormat(8000f, 16, 1, true, false), 800), AudioFileFormat.Type.WAVE, wav);
        return "file://" + wav.getAbsolutePath();
    }

    /** Whether the component paints yellow text near the bottom of the screen, where the cards show their error text. */
    public static boolean showsYellowText(Component card) {
        BufferedImage screen = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        card.paint(screen.getGraphics());
        for (int y = 900; y < 1000; y++)
            for (int x = 0; x < 1920; x++)
                if (screen.getRGB(x, y) == Color.yellow.getRGB())
                    return true;
        return false;
    }

    /** A key press of the remote, as the HScene hands it on. */
    public static void press(Component card, int key) {
        EventManager.getInstance().dispatch(new KeyEvent(card, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    /** A blank placeholder image. */
    public static byte[] png() throws Exception {
        return png(0);
    }

    /** A placeholder image of one colour, so that a test sees which card is drawn. */
    public static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
