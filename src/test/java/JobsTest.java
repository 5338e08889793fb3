/*
 * Drives the started player through its jobs on the unpacked main package with a pause animation.
 * A JAD file sets BackgroundClear, and the canvas is moved past the splash check; setup times the
 * splash state and waits for state 3. The tests share that one canvas and run in name order, so
 * each sees what the earlier ones left, such as SEL back at 0. Tests that paint by hand hold the
 * loop first, so that only their own paint calls advance the scene, and resume it afterwards.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 9 and 11, on the unpacked main package, behind the splash check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    static GameCanvas canvas;
    static long splashMillis;

    @BeforeClass
    public static void start() throws Exception {
        // job05 expects 0x123456 in the background, so this property sets the clear colour.
        PackageWriter.write("test.jad", "BackgroundClear: 123456\n".getBytes());
        PackageWriter.writeMain(true);
        canvas = Host.behindCheck("--propertiesjad", PackageWriter.root() + "/test.jad");
        long started = System.currentTimeMillis();
        // State 1 is the splash; polling every 5 ms measures how long it played.
        while (canvas.state == 1)
            Thread.sleep(5);
        splashMillis = System.currentTimeMillis() - started;
        assertTrue(Host.reaches(canvas, 3));
    }

    /**
     * Pixels are row-major, width per row: (x, y) is y * width + x.
     */
    static int at(int[] pixels, int x, int y) {
        return pixels[y * canvas.width + x];
    }

    /**
     * Finds the key entry (kind 3) whose value is the name, and fails with that name if there is
     * none.
     */
    static int variable(String name) {
        AssetCache cache = canvas.scene.baseAnim;
        for (int i = 0; i < cache.entryCount; i++)
            if (cache.entryKinds[i] == 3 && name.equals(cache.getValue(i)))
                return cache.getVariable(i);
        throw new AssertionError(name);
    }

    @Test
    public void job03SplashPlaysForItsDurationThenTheMainPackageLoads() {
        // The tests' splash lasts 100 ms.
        assertTrue(splashMillis >= 100);
        assertEquals("jar:\\filesys\\", canvas.packages.getResource(0).fileName);
        // The splash's *SPLASH name is gone once the main package has loaded.
        assertEquals(-1, canvas.packages.findNamed("*SPLASH"));
    }

    @Test
    public void job04UnpackedPackageNamesBaseAndPause() {
        // List order puts base.anim at entry 0 and pause.anim at entry 1.
        assertEquals(0, canvas.scene.baseOffset);
        assertEquals(1, canvas.scene.pauseOffset);
        assertEquals(250, canvas.scene.maxFrames);
    }

    @Test
    public void job05BaseAnimationDrawsOnTheBackgroundAndWraps() throws Exception {
        int highest = 0;
        boolean wrapped = false;
        // Samples the tick every 10 ms for up to about 2 s, stopping at the first value lower than
        // the highest seen.
        for (int i = 0; i < 200 && !wrapped; i++) {
            int tick = canvas.scene.tick;
            wrapped = tick < highest;
            highest = Math.max(highest, tick);
            Thread.sleep(10);
        }
        assertTrue(wrapped);
        assertTrue(highest <= 250);
        Host.hold(canvas);
        int[] pixels = Host.paintScene(canvas, false);
        Host.resume(canvas);
        // The bottom-right corner lies outside every layer, so it shows the JAD colour.
        assertEquals(0x123456, at(pixels, canvas.width - 1, canvas.height - 1));
        assertEquals(0xffff00, at(pixels, 7, 7));
        // The sprite at x 20 to 23 is red on 20 and 21 and blue on 22 and 23; the mirrored copy at
        // 30 has blue at 30 and red at 33.
        assertEquals(0xff0000, at(pixels, 20, 0));
        assertEquals(0x0000ff, at(pixels, 23, 0));
        assertEquals(0x0000ff, at(pixels, 30, 0));
        assertEquals(0xff0000, at(pixels, 33, 0));
        // "Hello" in 3-pixel glyphs from (0, 20): 15 pixels wide.
        assertEquals(0x00ff00, at(pixels, 14, 23));
        // Five glyphs of width 3 cover x 0 to 14.
        assertEquals(0x123456, at(pixels, 15, 23));
    }

    @Test
    public void job06KeysStepTheSelection() throws Exception {
        // With the loop held, a key press takes effect only when the test paints.
        Host.hold(canvas);
        canvas.keyPressed(Canvas.KEY_NUM8);
        Host.paintScene(canvas, false);
        assertEquals(1, variable("SEL"));
        canvas.keyPressed(Canvas.KEY_NUM8);
        Host.paintScene(canvas, false);
        // From 0, three presses of 8 give 1, 2, and then still 2, the top of the 0..2 range.
        canvas.keyPressed(Canvas.KEY_NUM8);
        Host.paintScene(canvas, false);
        assertEquals(2, variable("SEL"));
        canvas.keyPressed(Canvas.KEY_NUM2);
        Host.paintScene(canvas, false);
        assertEquals(1, variable("SEL"));
        // A code that no layout knows gives no mask.
        canvas.keyPressed(999);
        Host.paintScene(canvas, false);
        assertEquals(1, variable("SEL"));
        // This brings SEL back to 0 for the tests after this one.
        canvas.keyPressed(Canvas.KEY_NUM2);
        Host.paintScene(canvas, false);
        Host.resume(canvas);
        assertEquals(0, variable("SEL"));
    }

    @Test
    public void job07HeldTouchInsideTheAreaCommits() throws Exception {
        // The area is (40, 40, 20, 20): (70, 70) lies outside it, (45, 45) inside.
        canvas.pointerPressed(70, 70);
        Thread.sleep(200);
        canvas.pointerReleased(70, 70);
        assertEquals(0, variable("TOUCHED"));
        canvas.pointerPressed(45, 45);
        Thread.sleep(200);
        canvas.pointerReleased(45, 45);
        assertEquals(1, variable("TOUCHED"));
    }

    @Test
    public void job08SoundHandsTheEntryStreamOn() throws Exception {
        Host.hold(canvas);
        // Private fields, read by reflection.
        Field pending = ScriptRenderer.class.getDeclaredField("soundPending");
        Field stream = ScriptRenderer.class.getDeclaredField("soundStream");
        pending.setAccessible(true);
        stream.setAccessible(true);
        // SEL 1 asks for a sound id that the package does not link: nothing is queued.
        canvas.scene.baseAnim.setVariable(5, 1);
        Host.paintScene(canvas, false);
        assertFalse(pending.getBoolean(canvas.renderer));
        canvas.scene.baseAnim.setVariable(5, 2);
        Host.paintScene(canvas, false);
        assertTrue(pending.getBoolean(canvas.renderer));
        // One spare byte shows whether the stream holds anything after the WAV data in this read.
        byte[] data = new byte[PackageWriter.WAV.length + 1];
        InputStream queued = (InputStream) stream.get(canvas.renderer);
        assertEquals(PackageWriter.WAV.length, queued.read(data));
        assertArrayEquals(PackageWriter.WAV, Arrays.copyOf(data, PackageWriter.WAV.length));
        canvas.scene.baseAnim.setVariable(5, 0);
        // With SEL 0, one update clears the queued sound.
        canvas.scene.update(0, 0);
        assertFalse(pending.getBoolean(canvas.renderer));
        Host.resume(canvas);
    }

    @Test
    public void job09PauseShowsPauseAnimationAndAKeyResumes() throws Exception {
        final StringBuilder calls = new StringBuilder();
        // Records the name of each Player call; every call returns null.
        canvas.renderer.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] { Player.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.append(method.getName()).append(' ');
                        return null;
                    }
                });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // MicroEmulator ignores setCurrent(null): the host's other screen is what hides the canvas.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        assertTrue(Host.reaches(canvas, 4));
        // Pausing stops the player first.
        assertTrue(calls.toString(), calls.toString().startsWith("stop "));
        calls.setLength(0);
        // The frame saved on pause must be restored on resume.
        int saved = canvas.savedFrame;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(100);
        Host.hold(canvas);
        assertEquals(0xff00ff, at(Host.paintScene(canvas, true), 0, 0));
        // Key code 0 doesn't resume; KEY_NUM5 does, returning to state 3 at the saved frame and
        // starting the player once.
        canvas.keyPressed(0);
        assertEquals(4, canvas.state);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(3, canvas.state);
        assertEquals(saved, canvas.renderer.getTime());
        assertEquals("start ", calls.toString());
        // Removes the proxy, so that later paints don't call it.
        canvas.renderer.player = null;
        Host.resume(canvas);
    }

    @Test
    public void job11ResizeLaysTheAnchorsOutAgain() throws Exception {
        int fullHeight = canvas.getHeight();
        canvas.setFullScreenMode(false);
        Thread.sleep(200);
        // Leaving full screen shrinks the canvas, and both the renderer and the scene take the new
        // height.
        assertTrue(canvas.getHeight() < fullHeight);
        assertEquals(canvas.getHeight(), canvas.renderer.height);
        assertEquals(canvas.getHeight(), canvas.scene.H);
        // Anchor 7 is the height minus half of it, rounded down: 300 gives 150, 301 gives 151.
        assertEquals(canvas.getHeight() - canvas.getHeight() / 2, canvas.renderer.anchors[7]);
        // The canvas's own size counts, not the arguments.
        canvas.sizeChanged(1, 1);
        assertEquals(canvas.getHeight(), canvas.renderer.height);
    }
}
