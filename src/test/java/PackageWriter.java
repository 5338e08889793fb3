import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes small packages for the tests onto the test class path (/filesys/..., asset_list.lst,
 * deplink.dat), in the formats that AssetCache reads (see ../shared/package-format.md).
 */
class PackageWriter {

    static File root() {
        try {
            return new File(PackageWriter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(String path, byte[] data) throws Exception {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static void delete(String path) {
        new File(root(), path).delete();
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return data;
    }

    static byte[] shorts(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            out.write(value);
            out.write(value >> 8);
        }
        return out.toByteArray();
    }

    /** An animation: 20-byte header (type 2 when constraints are given), then the layer table. */
    static byte[] anim(int frameCount, int frameLength, int timeVariable, int[] constraints, int[]... layers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int constraintSize = constraints == null ? 0 : constraints.length;
        out.write(constraints == null ? 0 : 2);
        out.write(20);
        out.write(shorts(layers.length, 0, 0, frameCount, frameLength, 0, 0, timeVariable, constraintSize), 0, 18);
        if (constraints != null)
            out.write(bytes(constraints), 0, constraintSize);
        int offset = layers.length * 4;
        for (int[] layer : layers) {
            out.write(shorts(offset, 0), 0, 4);
            offset += layer.length;
        }
        for (int[] layer : layers)
            out.write(bytes(layer), 0, layer.length);
        return out.toByteArray();
    }

    /** A link block: one list per group 0..7, then the count and group starts in front. */
    static int[] block(int[]... groups) {
        int size = 8;
        for (int[] group : groups)
            size += group.length;
        int[] block = new int[size + 1];
        block[0] = size;
        int position = 8;
        for (int g = 0; g < 8; g++) {
            block[g + 1] = position;
            if (g < groups.length)
                for (int entry : groups[g])
                    block[1 + position++] = entry;
        }
        return block;
    }

    /** The link table: entry i's block follows the index shorts. */
    static int[] links(int[]... blocks) {
        int size = 1 + blocks.length;
        for (int[] block : blocks)
            size += block.length;
        int[] table = new int[size];
        table[0] = blocks.length;
        int position = 1 + blocks.length;
        for (int i = 0; i < blocks.length; i++) {
            table[i + 1] = position;
            System.arraycopy(blocks[i], 0, table, position, blocks[i].length);
            position += blocks[i].length;
        }
        return table;
    }

    /** A packed package; each key row is name, tag, value, and its data lies inside the file. */
    static byte[] pak(String[][] keys, byte[][] data, int[] links) {
        int count = keys.length;
        int linkOffset = 16 + 9 * (count + 1);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (String[] key : keys)
            for (String s : key) {
                if (s.length() >= 128)
                    table.write(s.length() & 0x7f | 0x80);
                table.write(s.length() >= 128 ? s.length() >> 7 : s.length());
                table.write(s.getBytes(), 0, s.length());
            }
        int keyOffset = linkOffset + links.length * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(shorts(0x7361, 1, 16, 9, count + 1, 0, 1, 0), 0, 16);
        out.write(int3(0, linkOffset, links.length * 2), 0, 9);
        int dataOffset = keyOffset + table.size();
        for (int i = 0; i < count; i++) {
            int size = data[i] == null ? 0 : data[i].length;
            out.write(int3(i == 0 ? keyOffset : 0, dataOffset, size), 0, 9);
            dataOffset += size;
        }
        out.write(shorts(links), 0, links.length * 2);
        out.write(table.toByteArray(), 0, table.size());
        for (byte[] d : data)
            if (d != null)
                out.write(d, 0, d.length);
        return out.toByteArray();
    }

    private static byte[] int3(int a, int b, int c) {
        return bytes(a, a >> 8, a >> 16, b, b >> 8, b >> 16, c, c >> 8, c >> 16);
    }

    /** A splash package of the tests' own: one animation entry of 100 ms; never the genuine one. */
    static void writeSplash() throws Exception {
        byte[] splash = anim(4, 3, 0xffff, null, new int[] {28, 25, 0, 0, 8, 25, 4, 4, 65, 255, 0, 0, 6});
        write("filesys/splash.pak", pak(new String[][] {{"splash.pak", "", "*SPLASH"}}, new byte[][] {splash}, links()));
    }

    /** Writes a packed package under /filesys/ and loads it strictly; returns its cache. */
    static AssetCache load(PackageManager packages, String name, String[][] keys, byte[][] data, int[] links) throws Exception {
        write("filesys/" + name, pak(keys, data, links));
        if (!packages.loadPackageStrict(name))
            throw new AssertionError("test package " + name + " did not load");
        for (int i = 0;; i++)
            if (packages.getResource(i) != null && name.equals(packages.getResource(i).fileName))
                return packages.getResource(i);
    }

    /** Loads the animations, then as many key entries V0, V1, ... as asked, as one packed package. */
    static AssetCache scripts(PackageManager packages, String name, int variables, int[] links, byte[]... anims) throws Exception {
        String[][] keys = new String[anims.length + variables][];
        byte[][] data = new byte[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i < anims.length ? new String[] {name, "", ""} : new String[] {name, "$4", "V" + (i - anims.length)};
            data[i] = i < anims.length ? anims[i] : null;
        }
        return load(packages, name, keys, data, links);
    }

    static final int[] BASE_LINKS = block(new int[] {2}, new int[0], new int[] {9}, new int[] {3}, new int[] {8},
            new int[] {5, 6, 7}, new int[0], new int[] {4});

    /**
     * The unpacked main package. The base animation holds one frame of these layers: a yellow
     * 8 x 8 box at the top left; the sprite at (20, 0), an unlinked sprite id that draws nothing,
     * and the sprite mirrored in X at (30, 0); "Hello" at (0, 20); keys 2 and 8 step SEL within
     * 0..2; a touch on (40, 40, 20, 20) sets TOUCHED to 1; SEL 2 queues the sound, SEL 1 an
     * unknown sound id; QUIT 1 quits. *PAUSE is a magenta box.
     */
    static void writeMain(boolean withPause) throws Exception {
        write("asset_list.lst", ("base.anim\n*BASE_ANIM\npause.anim\n" + (withPause ? "*PAUSE" : "*PAUSED")
                + "\n=64,{0,0,0,0}sprite.png\ns\nfont.png\nf\nwidths.bin\nw\n$4\nSEL\n$4\nTOUCHED\n$4\nQUIT\n"
                + "beep.wav\nb\ntext\nHello\n").getBytes());
        writeDeplink(links(BASE_LINKS));
        write("filesys/base.anim", baseAnimation());
        write("filesys/pause.anim", anim(1, 1, 0xffff, null, new int[] {28, 30, 1, 25, 0, 0, 8, 25, 8, 8, 65, 255, 0, 255, 6}));
        writeImages();
        write("filesys/beep.wav", WAV);
    }

    /** deplink.dat: the link table and its 0xFFFF terminator. */
    static void writeDeplink(int[] links) throws Exception {
        int[] terminated = Arrays.copyOf(links, links.length + 1);
        terminated[links.length] = 0xffff;
        write("deplink.dat", shorts(terminated));
    }

    static final byte[] WAV = ("RIFF\u0028\0\0\0WAVEfmt \u0010\0\0\0\u0001\0\u0001\0\u0040\u001f\0\0\u0040\u001f\0\0"
            + "\u0001\0\u0008\0data\u0004\0\0\0\u0080\u0090\u0080\u0070").getBytes(StandardCharsets.ISO_8859_1);

    static byte[] baseAnimation() {
        return anim(10, 3, 0xffff, null,
                new int[] {28, 30, 1, 25, 0, 0, 8, 25, 8, 8, 65, 255, 255, 0, 6},
                new int[] {28, 30, 1, 25, 20, 0, 32, 0, 32, 7, 25, 30, 0, 33, 0, 6},
                new int[] {28, 30, 1, 25, 0, 20, 8, 25, 60, 10, 42, 0, 0, 80, 0, 0, 6},
                new int[] {28, 98, 3, 117, 0, 0, 6},
                new int[] {28, 30, 1, 98, 1, 111, 8, 112, 1, 25, 40, 40, 8, 25, 20, 20, 64, 0, 0, 0, 6},
                new int[] {28, 98, 2, 104, 0, 1, 98, 0, 119, 98, 1, 104, 0, 1, 98, 9, 119, 6},
                new int[] {28, 98, 1, 104, 2, 1, 124, 6});
    }

    /** A 4 x 4 sprite, red on its left half and blue on its right; a 16 x 8 grid of 4 x 4 green glyphs, 3 wide. */
    static void writeImages() throws Exception {
        BufferedImage sprite = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                sprite.setRGB(x, y, x < 2 ? 0xff0000 : 0x0000ff);
        write("filesys/sprite.png", png(sprite));
        write("filesys/font.png", fontPng());
        write("filesys/widths.bin", widths());
    }

    static byte[] fontPng() throws Exception {
        BufferedImage font = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++)
                font.setRGB(x, y, 0x00ff00);
        return png(font);
    }

    static byte[] widths() {
        byte[] widths = new byte[128];
        Arrays.fill(widths, (byte) 3);
        return widths;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
