import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the host starts AppMain, and a splash package that is not the genuine one stops at state 8. */
public class StartTest {

    @Test
    public void startShowsTheCanvasAndStopsAForeignSplashAtValidation() throws Exception {
        GameCanvas canvas = Host.atCheck();
        assertEquals(8, canvas.state);
        assertSame(canvas, Display.getDisplay(canvas.midlet).getCurrent());
        assertTrue(canvas.fullScreen);
        assertNotNull(canvas.packages.getResource(0));
        // A second start leaves the running canvas as it is.
        MIDletBridge.getMIDletAccess(canvas.midlet).startApp();
        assertSame(canvas, Display.getDisplay(canvas.midlet).getCurrent());
        assertEquals(8, canvas.state);
        assertTrue(canvas.packages.getChecksum(0) != 172966738);

        // A missing or malformed splash fails the strict load, which also leads to state 8.
        assertFalse(canvas.packages.loadPackageStrict("missing.pak"));
        PackageWriter.write("filesys/malformed.pak", PackageWriter.shorts(0x7361, 2, 16, 9, 1, 0, 0, 0));
        assertFalse(canvas.packages.loadPackageStrict("malformed.pak"));
    }
}
