import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's drawing rules, through the renderer of a started AppMain. */
public class ScriptRendererTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        PackageWriter.writeSplash();
        canvas = Host.canvas(Host.start());
        assertTrue(Host.reaches(canvas, 8));
    }

    static int pixel(int[] pixels, int x, int y) {
        return pixels[y * canvas.width + x] & 0xffffff;
    }

    @Test
    public void lineEndsAtStartPlusSizeMinusOneAwayFromTheOrigin() throws Exception {
        // Anchor at the centre, start (-20, 90), size 40 x 1, cyan; drawn plain and mirrored in X.
        int[] line = {28, 30, 0, 24, -20, 90, 8, 25, 40, 1, 7, 66, 0, 255, 255, 6};
        AssetCache cache = PackageWriter.load(canvas.packages, "line.pak",
                new String[][] {{"line.pak", "", ""}, {"line.pak", "", ""}, {"line.pak", "", ""}},
                new byte[][] {
                    PackageWriter.anim(1, 1, 0xffff, null, new int[] {28, 48, 0, 2, 6}),
                    PackageWriter.anim(1, 1, 0xffff, null, new int[] {28, 49, 0, 2, 6}),
                    PackageWriter.anim(1, 1, 0xffff, null, line)},
                PackageWriter.links(PackageWriter.block(new int[0], new int[] {2}),
                        PackageWriter.block(new int[0], new int[] {2})));
        int x = canvas.width / 2 - 20;
        int y = canvas.height / 2 + 90;
        int[] plain = PackageWriter.paint(canvas, cache, 0, 0);
        assertEquals(0x00ffff, pixel(plain, x, y));
        assertEquals(0x00ffff, pixel(plain, x + 39, y));
        assertTrue(pixel(plain, x + 40, y) != 0x00ffff);
        assertTrue(pixel(plain, x + 39, y + 1) != 0x00ffff);
        int[] mirrored = PackageWriter.paint(canvas, cache, 1, 0);
        int mx = canvas.width / 2 + 20;
        assertEquals(0x00ffff, pixel(mirrored, mx, y));
        assertEquals(0x00ffff, pixel(mirrored, mx + 39, y));
        assertTrue(pixel(mirrored, mx + 40, y) != 0x00ffff);
        assertTrue(pixel(mirrored, mx - 1, y) != 0x00ffff);
    }
}
