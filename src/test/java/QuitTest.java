import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: command 124 ends the loop, and the MIDlet releases the canvas and destroys itself. */
public class QuitTest {

    @Test
    public void quitCommandEndsTheLoopAndReleasesTheCanvas() throws Exception {
        GameCanvas canvas = Host.playing();
        AssetCache base = canvas.scene.baseAnim;
        // QUIT 2 does not meet the layer's condition: the loop goes on.
        base.setVariable(7, 2);
        Thread.sleep(200);
        assertFalse(canvas.finished);
        base.setVariable(7, 1);
        for (int i = 0; i < 100 && canvas.midlet != null; i++)
            Thread.sleep(20);
        assertTrue(canvas.finished);
        assertNull(canvas.midlet);
        assertNull(canvas.packages);
        assertEquals(-1, canvas.state);
    }
}
