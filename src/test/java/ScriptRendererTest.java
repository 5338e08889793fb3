/*
 * Checks the script interpreter's drawing rules through the renderer of one canvas started to the
 * check state. Each test builds a package with PackageWriter, paints one animation index at one
 * time through Host.paint, then reads back pixels, which are white where nothing was drawn, or the
 * cache's variables. Every test shares the static canvas and its packages, so a test that changes
 * keys or the key layout puts them back before it ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's drawing rules, through the renderer of a started AppMain. */
public class ScriptRendererTest {

    /**
     * Set once in start and shared by every test; pixel uses its width as the row stride.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Host.atCheck();
    }

    /**
     * Pixels are stored row by row, so (x, y) sits at y * width + x; with width 240, (3, 2) is
     * index 483.
     */
    static int pixel(int[] pixels, int x, int y) {
        return pixels[y * canvas.width + x];
    }

    /**
     * Size 40 covers x through x + 39, so x + 40 is the first unlit pixel. The mirrored run starts
     * at centre + 20, the mirror of -20, yet still extends 40 pixels to the right.
     */
    @Test
    public void lineEndsAtStartPlusSizeMinusOneAwayFromTheOrigin() throws Exception {
        // Anchor at the centre, start (-20, 90), size 40 x 1, cyan; drawn plain and mirrored in X.
        int[] line = {28, 30, 0, 24, -20, 90, 8, 25, 40, 1, 7, 66, 0, 255, 255, 6};
        // Entries 0 and 1 each reach entry 2, the line, through their own link block, so painting
        // index 0 or index 1 draws the same line in the two modes.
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
        int[] plain = Host.paint(canvas, cache, 0, 0);
        assertEquals(0x00ffff, pixel(plain, x, y));
        assertEquals(0x00ffff, pixel(plain, x + 39, y));
        assertTrue(pixel(plain, x + 40, y) != 0x00ffff);
        // Height 1 lights only row y, so the row below stays unlit.
        assertTrue(pixel(plain, x + 39, y + 1) != 0x00ffff);
        int[] mirrored = Host.paint(canvas, cache, 1, 0);
        int mx = canvas.width / 2 + 20;
        assertEquals(0x00ffff, pixel(mirrored, mx, y));
        assertEquals(0x00ffff, pixel(mirrored, mx + 39, y));
        assertTrue(pixel(mirrored, mx + 40, y) != 0x00ffff);
        // mx - 1 is unlit, so the mirrored run does not extend leftwards from mx.
        assertTrue(pixel(mirrored, mx - 1, y) != 0x00ffff);
    }

    /**
     * Colours as the 0xRRGGBB values read back from the painted pixels.
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff;

    /** A layer command run: a 4 x 4 box of the colour at (x, y) from the top-left anchor. */
    static int[] box(int color, int x, int y) {
        // The colour is split into red, green and blue bytes, so RED becomes 255, 0, 0.
        return new int[] {30, 1, 25, x, y, 8, 25, 4, 4, 7, 65, color >> 16 & 255, color >> 8 & 255, color & 255};
    }

    /**
     * Concatenates the parts in order in two passes: the first pass sums the lengths, and the
     * second reuses size as the write offset.
     */
    static int[] layer(int[]... parts) {
        int size = 0;
        for (int[] part : parts)
            size += part.length;
        int[] layer = new int[size];
        size = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, layer, size, part.length);
            size += part.length;
        }
        return layer;
    }

    /** A link table whose entry 0 links variable ids 0 and 1 to entries 1 and 2. */
    static final int[] VARIABLES = PackageWriter.links(PackageWriter.block(new int[0], new int[0], new int[0], new int[0], new int[0], new int[] {1, 2}));

    /**
     * Returns its varargs unchanged, so scripts can be written inline next to box runs.
     */
    static int[] ops(int... values) {
        return values;
    }

    /**
     * Paints the whole frame and reads a single pixel from it.
     */
    static int at(AssetCache cache, int index, int time, int x, int y) {
        return pixel(Host.paint(canvas, cache, index, time), x, y);
    }

    @Test
    public void frameScanPicksTheFrameHoldingTheTime() throws Exception {
        // Two frames of 4: marker 3 (two lengths of 2), then marker 0 with 2; then the end.
        AssetCache cache = PackageWriter.scripts(canvas.packages, "frames.pak", 0, PackageWriter.links(),
                PackageWriter.anim(4, 2, 0xffff, null, layer(ops(3), box(RED, 0, 0), ops(0, 2), box(BLUE, 0, 0), ops(6))));
        // Time 3 is still in the first frame and draws red, time 4 starts the second frame and
        // draws blue, and at time 8 nothing is drawn.
        assertEquals(RED, at(cache, 0, 3, 0, 0));
        assertEquals(BLUE, at(cache, 0, 4, 0, 0));
        assertEquals(0xffffff, at(cache, 0, 8, 0, 0));
    }

    @Test
    public void conditionsGateLayersAndCommands() throws Exception {
        // Through VARIABLES, cache slots 1 and 2 hold V0 and V1, which is why the calls below use
        // 1 and 2.
        AssetCache cache = PackageWriter.scripts(canvas.packages, "conditions.pak", 2, VARIABLES, PackageWriter.anim(1, 1, 0xffff, null,
                // Drawn only while V0 is 3.
                layer(ops(96, 98, 3, 101, 0, 97, 28), box(RED, 0, 0), ops(6)),
                // A sound and a preload in the condition block leave the layer drawn.
                layer(ops(96, 119, 123, 97, 28), box(BLUE, 8, 0), ops(6)),
                // V1 := 9 unless V0 lies in 2..5 (operator 6, negated).
                ops(28, 98, 2, 106, 5, 104, 0, -6, 98, 9, 112, 1, 6),
                // V1 := 7 on a pressed '2' key, and 8 on a released one.
                ops(28, 103, 4, 0, 0, 98, 7, 112, 1, 6),
                ops(28, 103, -4, -1, -1, 98, 8, 112, 1, 6)));
        // V0 = 3 meets the first layer's condition, and 3 lies in 2..5, so the negated test fails
        // and V1 stays 0.
        cache.setVariable(1, 3);
        assertEquals(RED, at(cache, 0, 0, 0, 0));
        assertEquals(BLUE, at(cache, 0, 0, 8, 0));
        assertEquals(0, cache.getVariable(2));
        // With V0 = 1 the red layer is skipped, and 1 lies outside 2..5, so V1 becomes 9.
        cache.setVariable(1, 1);
        assertEquals(0xffffff, at(cache, 0, 0, 0, 0));
        assertEquals(9, cache.getVariable(2));
        // 4 is the mask that KEY_NUM2 maps to, passed first here and second in the release case
        // below.
        canvas.renderer.setKeys(4, 0);
        at(cache, 0, 0, 0, 0);
        assertEquals(7, cache.getVariable(2));
        canvas.renderer.setKeys(0, 4);
        at(cache, 0, 0, 0, 0);
        // Keys are cleared before the assertion because the canvas is shared with the other tests.
        canvas.renderer.setKeys(0, 0);
        assertEquals(8, cache.getVariable(2));
    }

    @Test
    public void touchAreaCommitsOnlyTheAssignmentOfItsOwnPass() throws Exception {
        // Armed pointer test; V1 := 5 while V0 is 1; the box at (0, 0) is the touch area.
        AssetCache cache = PackageWriter.scripts(canvas.packages, "touch.pak", 2, VARIABLES, PackageWriter.anim(1, 1, 0xffff, null,
                layer(ops(28, 111, 8, 98, 1, 104, 0, 1, 98, 5, 112, 1), box(RED, 0, 0), ops(6))));
        cache.setVariable(1, 1);
        // The press at (50, 50) falls outside the 4 x 4 area, so the pass with V0 = 1 has no tap
        // to commit.
        canvas.pointerPressed(50, 50);
        at(cache, 0, 0, 0, 0);
        // A tap on the area when the assignment's condition fails commits nothing.
        cache.setVariable(1, 0);
        canvas.pointerPressed(1, 1);
        at(cache, 0, 0, 0, 0);
        canvas.pointerReleased(1, 1);
        assertEquals(0, cache.getVariable(2));
    }

    @Test
    public void tweenMovesTheStartTowardsTheEnd() throws Exception {
        // Start 10, sub-segments 0..4 and 4..8 (tweened to end 30), time 6: x = 10 + 20 * 2 / 4.
        AssetCache cache = PackageWriter.scripts(canvas.packages, "tween.pak", 0, PackageWriter.links(),
                PackageWriter.anim(10, 1, 0xffff, null, ops(0, 10, 30, 1, 25, 10, 0, 13, 4, 11, 4, 16, 20, 15, 25, 2, 2, 65, 255, 0, 0, 6)));
        // Time 6 lies 2 into the second 4-long sub-segment, so x moves half of 30 - 10 from 10 and
        // reaches 20.
        int[] pixels = Host.paint(canvas, cache, 0, 6);
        assertEquals(RED, pixel(pixels, 20, 0));
        // The 2-wide box starts exactly at 20, so column 19 stays white.
        assertEquals(0xffffff, pixel(pixels, 19, 0));
    }

    @Test
    public void nestedAnimationModesAndTimeScale() throws Exception {
        // The child shows red for times 0..1 and blue for 2..3 of its 4; its parents are at time 5.
        byte[] child = PackageWriter.anim(4, 1, 0xffff, null, layer(ops(0, 2), box(RED, 0, 0), ops(0, 2), box(BLUE, 0, 0), ops(6)));
        // Every parent links to entry 5, the child.
        int[] toChild = PackageWriter.block(new int[0], new int[] {5});
        // Parents 0 to 3 differ only in the last operand of command 48, and their modes follow the
        // assertion messages. Parent 4 puts 29, 1, 2 before mode 2, which the message calls half
        // speed.
        AssetCache cache = PackageWriter.scripts(canvas.packages, "nested.pak", 0,
                PackageWriter.links(toChild, toChild, toChild, toChild, toChild),
                PackageWriter.anim(10, 1, 0xffff, null, ops(0, 10, 48, 0, 0, 6)),
                PackageWriter.anim(10, 1, 0xffff, null, ops(0, 10, 48, 0, 1, 6)),
                PackageWriter.anim(10, 1, 0xffff, null, ops(0, 10, 48, 0, 2, 6)),
                PackageWriter.anim(10, 1, 0xffff, null, ops(0, 10, 48, 0, 3, 6)),
                PackageWriter.anim(10, 1, 0xffff, null, ops(0, 10, 29, 1, 2, 48, 0, 2, 6)),
                child);
        assertEquals("play once: over", 0xffffff, at(cache, 0, 5, 0, 0));
        assertEquals("hold the last frame", BLUE, at(cache, 1, 5, 0, 0));
        assertEquals("loop: 5 % 4", RED, at(cache, 2, 5, 0, 0));
        assertEquals("stretch: 5 * 4 / 10", BLUE, at(cache, 3, 5, 0, 0));
        assertEquals("half speed, looped: 2", BLUE, at(cache, 4, 5, 0, 0));
    }

    @Test
    public void bottomRightAnchorPlacesFromTheScreenCorner() throws Exception {
        AssetCache cache = PackageWriter.scripts(canvas.packages, "anchor.pak", 0, PackageWriter.links(),
                PackageWriter.anim(1, 1, 0xffff, null, ops(28, 30, 4, 24, -4, -4, 8, 25, 4, 4, 65, 255, 0, 0, 6)));
        // Offset (-4, -4) from the bottom-right corner places the 4 x 4 box so that it covers
        // width - 4 to width - 1.
        int[] pixels = Host.paint(canvas, cache, 0, 0);
        assertEquals(RED, pixel(pixels, canvas.width - 1, canvas.height - 1));
        assertEquals(RED, pixel(pixels, canvas.width - 4, canvas.height - 4));
        // One pixel beyond that, diagonally, stays white.
        assertEquals(0xffffff, pixel(pixels, canvas.width - 5, canvas.height - 5));
    }

    @Test
    public void textWrapsAtSpacesAndAligns() throws Exception {
        // "ab cd" in 3-pixel glyphs in a box 10 wide: two lines of 6 pixels, right-aligned and centred.
        int[] links = PackageWriter.links(PackageWriter.block(new int[0], new int[0], new int[] {3}, new int[] {1},
                new int[0], new int[0], new int[0], new int[] {2}));
        AssetCache cache = PackageWriter.load(canvas.packages, "text.pak",
                new String[][] {{"text.pak", "", ""}, {"text.pak", "", ""}, {"text.pak", "", ""}, {"text", "", "ab cd"}},
                new byte[][] {PackageWriter.anim(1, 1, 0xffff, null,
                        ops(28, 30, 1, 25, 0, 0, 8, 25, 10, 8, 42, 0, 0, 80, 0, 2, 6),
                        ops(28, 30, 1, 25, 0, 20, 8, 25, 10, 8, 42, 0, 0, 80, 0, 1, 6)),
                    PackageWriter.fontPng(), PackageWriter.widths(), null}, links);
        int[] pixels = Host.paint(canvas, cache, 0, 0);
        // "ab" is 6 pixels wide in 3-pixel glyphs. Right-aligned in 10 pixels, it starts at 10 - 6
        // = 4, so column 3 is white.
        assertEquals(0xffffff, pixel(pixels, 3, 0));
        assertEquals(0x00ff00, pixel(pixels, 4, 0));
        assertEquals(0x00ff00, pixel(pixels, 9, 7));
        // Glyphs are 8 rows high here, so row 8 stays white.
        assertEquals(0xffffff, pixel(pixels, 4, 8));
        // The second box is centred and starts at (10 - 6) / 2 = 2, so it lights columns 2 to 7
        // from y 20.
        assertEquals(0xffffff, pixel(pixels, 1, 20));
        assertEquals(0x00ff00, pixel(pixels, 2, 27));
        assertEquals(0x00ff00, pixel(pixels, 7, 20));
        assertEquals(0xffffff, pixel(pixels, 8, 20));
    }

    @Test
    public void screenConstraintsSetOnlyMatchingVariables() throws Exception {
        // Width at most 1000 sets V0 to 5; width at least 2000 would set V1 to 6.
        int[] constraints = {128, 0, 0, 0, 0, 0, 0, 232, 3, 0, 0, 0, 0, 0, 0, 255, 255, 5, 0, 0, 0,
            128, 208, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 255, 255, 6, 0, 0, 0};
        AssetCache cache = PackageWriter.scripts(canvas.packages, "screen.pak", 2, VARIABLES,
                PackageWriter.anim(1, 1, 0xffff, constraints, ops(28, 6)));
        Host.paint(canvas, cache, 0, 0);
        // The emulated screen must be no wider than 1000 pixels for V0 to receive 5.
        assertEquals(5, cache.getVariable(1));
        assertEquals(5, cache.savedCount(1));
        // V1 keeps 0, since the screen is not 2000 pixels wide.
        assertEquals(0, cache.getVariable(2));
    }

    @Test
    public void preloadingLoadsTheSpritesOfComingFrames() throws Exception {
        // Each animation shows nothing at time 0 and a sprite at time 1.
        byte[] png = PackageWriter.fontPng();
        AssetCache cache = PackageWriter.load(canvas.packages, "preload.pak",
                new String[][] {{"preload.pak", "", ""}, {"preload.pak", "", ""}, {"preload.pak", "", ""}, {"preload.pak", "", ""}},
                new byte[][] {PackageWriter.anim(2, 1, 0xffff, null, ops(2, 2, 32, 0, 6)),
                    PackageWriter.anim(2, 1, 0xffff, null, ops(2, 123, 2, 32, 0, 6)), png, png},
                PackageWriter.links(PackageWriter.block(new int[] {2}), PackageWriter.block(new int[] {3})));
        // Preloading animation 0 from time 0 loads entry 2, the sprite it shows at time 1, and
        // leaves entry 3 unloaded.
        canvas.renderer.preloadFrames(cache, 0, 0, 0);
        assertNotNull(cache.entryData[2]);
        assertNull(cache.entryData[3]);
        // Animation 1 starts with command 123, so painting it at time 0 already loads entry 3.
        Host.paint(canvas, cache, 1, 0);
        assertNotNull(cache.entryData[3]);
    }

    @Test
    public void keyMasksFollowTheDetectedLayout() {
        assertTrue(canvas.packages.getKeyLayout() != -1);
        int detected = canvas.packages.keyLayout;
        // KEY_NUM2 maps to 4 under the layout detected at start.
        assertEquals(4, canvas.renderer.getKeyMask(Canvas.KEY_NUM2));
        // Each pair lists a layout and the key code that maps to 4096 under it.
        int[][] upByLayout = {{0, -10}, {2, -1}, {3, 1}, {5, 116}, {4, -1}};
        for (int[] up : upByLayout) {
            canvas.packages.keyLayout = up[0];
            assertEquals("layout " + up[0], 4096, canvas.renderer.getKeyMask(up[1]));
        }
        canvas.packages.keyLayout = 0;
        assertEquals(0, canvas.renderer.getKeyMask(-1));
        // The detected layout is restored for the other tests that share this canvas.
        canvas.packages.keyLayout = detected;
    }
}
