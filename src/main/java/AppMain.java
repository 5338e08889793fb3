/*
 * Bridges MIDlet lifecycle calls to the GameCanvas: the constructor starts the canvas loop thread,
 * startApp resumes it, pauseApp and destroyApp stop it, and any exception or error from startGame
 * ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet {

    private GameCanvas canvas;

    public AppMain()
    {
        canvas = new GameCanvas(this);
        new Thread(canvas).start();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.release();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void startApp() {
        try
        {
            canvas.startGame();
        }
        catch (Error e)
        {
            notifyDestroyed();
        }
        catch (Exception e)
        {
            notifyDestroyed();
        }
    }

    public void quit()
    {
        canvas.release();
        notifyDestroyed();
    }
}
