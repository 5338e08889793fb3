/*
 * Checks that, with asset_list.lst deleted, the canvas loads filesys/assets.pak, reaches state 3
 * with *BASE_ANIM taken from that package, then stops at state 9 when the package lacks *PAUSE or
 * fails header verification. After each rewrite, a held canvas is set back to state 2 and resumed,
 * which runs the load again on the new file.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4 without asset_list.lst: filesys/assets.pak must verify and name *BASE_ANIM and *PAUSE. */
public class PackedLoadTest {

    /**
     * pauseName names the second entry, so a caller can rename it and make the *PAUSE lookup fail
     * while *BASE_ANIM still resolves.
     */
    static void writeAssets(String pauseName) throws Exception {
        byte[] base = PackageWriter.anim(2, 3, 0xffff, null, new int[] {28, 30, 1, 8, 25, 4, 4, 65, 0, 255, 0, 6});
        byte[] pause = PackageWriter.anim(1, 1, 0xffff, null, new int[] {28, 6});
        PackageWriter.write("filesys/assets.pak", PackageWriter.pak(
                new String[][] {{"assets.pak", "", "*BASE_ANIM"}, {"assets.pak", "", pauseName}},
                new byte[][] {base, pause}, PackageWriter.links()));
    }

    @Test
    public void packedPackageLoadsAndItsFailuresShowUserPackageError() throws Exception {
        PackageWriter.delete("asset_list.lst");
        writeAssets("*PAUSE");
        GameCanvas canvas = Host.behindCheck();
        assertTrue(Host.reaches(canvas, 3));
        assertEquals("assets.pak", canvas.scene.baseAnim.fileName);
        assertEquals(50, canvas.scene.maxFrames);

        // Loaded again without *PAUSE, then again with a header that does not verify.
        Host.hold(canvas);
        // Renamed to *PAUSED, no entry matches *PAUSE any more, and the reload is expected to end
        // in state 9.
        writeAssets("*PAUSED");
        canvas.state = 2;
        Host.resume(canvas);
        assertTrue(Host.reaches(canvas, 9));
        Host.hold(canvas);
        PackageWriter.write("filesys/assets.pak", PackageWriter.shorts(0x7361, 9, 16, 9, 1, 0, 0, 0));
        canvas.state = 2;
        Host.resume(canvas);
        // A fixed wait rather than Host.reaches, because the state is expected to stay at 9
        // instead of moving to a new value.
        Thread.sleep(200);
        assertEquals(9, canvas.state);
        // -1 means no *BASE_ANIM entry is found after the rejected package.
        assertEquals(-1, canvas.packages.findNamed("*BASE_ANIM"));
    }
}
