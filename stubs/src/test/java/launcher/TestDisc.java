package launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

/** Disc content that the tests make: the disc's class, its jars and blank card images. */
public final class TestDisc {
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

    /** A blank placeholder image. */
    public static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
