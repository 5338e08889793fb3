import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts AppMain the way MicroEmulator does, in this JVM, and waits on the canvas loop. */
class Host {

    static AppMain start(String... options) throws Exception {
        String[] args = new String[options.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "AppMain";
        System.arraycopy(options, 0, args, 3, options.length);
        Headless.main(args);
        return (AppMain) MIDletBridge.getCurrentMIDlet();
    }

    static GameCanvas canvas(AppMain midlet) throws Exception {
        Field field = AppMain.class.getDeclaredField("canvas");
        field.setAccessible(true);
        return (GameCanvas) field.get(midlet);
    }

    /** Waits up to five seconds for the canvas to reach the state. */
    static boolean reaches(GameCanvas canvas, int state) throws InterruptedException {
        for (int i = 0; i < 250 && canvas.state != state; i++)
            Thread.sleep(20);
        return canvas.state == state;
    }

    /** Starts with the tests' splash: the canvas stops at state 8, where its manager and renderer idle. */
    static GameCanvas atCheck(String... options) throws Exception {
        PackageWriter.writeSplash();
        GameCanvas canvas = canvas(start(options));
        if (!reaches(canvas, 8))
            throw new AssertionError("the splash check did not stop the canvas");
        return canvas;
    }

    /** Starts behind the splash check: from state 8 the test moves the canvas on to the splash. */
    static GameCanvas behindCheck(String... options) throws Exception {
        GameCanvas canvas = atCheck(options);
        canvas.elapsedTime = 0;
        canvas.state = 1;
        return canvas;
    }

    /** Starts behind the check with the unpacked main package and waits for it to play. */
    static GameCanvas playing(String... options) throws Exception {
        PackageWriter.writeMain(true);
        GameCanvas canvas = behindCheck(options);
        if (!reaches(canvas, 3))
            throw new AssertionError("the main package did not start");
        return canvas;
    }

    /** Holds the loop, so that the test alone drives the scene until resume. */
    static void hold(GameCanvas canvas) throws InterruptedException {
        canvas.destroy = true;
        Thread.sleep(150);
    }

    static void resume(GameCanvas canvas) {
        canvas.lastTime = System.currentTimeMillis();
        canvas.destroy = false;
    }

    /** Paints the scene, running or paused, into a screen-sized image and returns its RGB pixels. */
    static int[] paintScene(GameCanvas canvas, boolean paused) {
        Image image = Image.createImage(canvas.width, canvas.height);
        if (paused)
            canvas.scene.paintPaused(image.getGraphics());
        else
            canvas.scene.paint(image.getGraphics());
        return rgb(canvas, image);
    }

    /** Paints entry index at the time with the canvas's renderer and returns the RGB pixels. */
    static int[] paint(GameCanvas canvas, AssetCache cache, int index, int time) {
        Image image = Image.createImage(canvas.width, canvas.height);
        canvas.renderer.setFrame(time);
        canvas.renderer.paint(image.getGraphics(), cache, index);
        return rgb(canvas, image);
    }

    private static int[] rgb(GameCanvas canvas, Image image) {
        int[] pixels = new int[canvas.width * canvas.height];
        image.getRGB(pixels, 0, canvas.width, 0, 0, canvas.width, canvas.height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }
}
