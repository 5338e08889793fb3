import java.lang.reflect.Field;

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

    /** Starts behind the splash check: the canvas stops at state 8, and the test moves it on. */
    static GameCanvas behindCheck(String... options) throws Exception {
        PackageWriter.writeSplash();
        GameCanvas canvas = canvas(start(options));
        if (!reaches(canvas, 8))
            throw new AssertionError("the splash check did not stop the canvas");
        canvas.elapsedTime = 0;
        canvas.state = 1;
        return canvas;
    }
}
