/*
 * Runs the app's main loop and state machine on its own thread: run measures elapsed time, calls
 * advance to step the current state, then repaints synchronously and sleeps. The state field moves
 * from 0 (load and verify the splash package) to 1 (splash animation) to 2 (load the main package
 * and animations) to 3 (running), with 4 for paused; render shows values above 4 as error screens.
 * The loop does no work until startGame has run, because run only advances while initialized is
 * true and destroy is false; pauseGame stops it again, and hideNotify switches a running app to
 * the paused state. Drawing is delegated to AnimationScene and ScriptRenderer, which share the
 * PackageManager created here.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable, CommandListener {

	long lastTime;
	boolean pause;
	/**
	 * True until startGame, and true again after pauseGame; while it is set, run skips advance and
	 * paint draws nothing.
	 */
	boolean destroy;
	/**
	 * Set by startGame once the canvas is current and its size is known; pauseGame clears it so
	 * the next startGame repeats that setup.
	 */
	boolean initialized;
	/**
	 * Once true, run leaves its loop and calls midlet.quit; set by finish or by any exception or
	 * error thrown from advance.
	 */
	boolean finished;
	AppMain midlet;
	Graphics graphics;
	int backgroundColor;
	boolean fullScreen;
	int state;
	int spareCounter;
	int lineHeight;
	PackageManager packages;
	AnimationScene scene;
	ScriptRenderer renderer;
	int maxFrameTime; //longest step per update, ms
	int framesPerSecond;
	int elapsedTime; //ms in the current state, clamped per update
	int spareIndex;
	/**
	 * Holds the elapsedTime of the last drawn frame; render skips drawing while elapsedTime is
	 * unchanged, so setting -1 or elapsedTime + 1 forces the next draw.
	 */
	int lastPaintTime;
	int spareValue;
	/**
	 * Vertical offset of the next error-screen text line, reset to 0 at each paint.
	 */
	int textY;
	int width;
	int height;
	int viewWidth;
	int viewHeight;
	/**
	 * A value of -1 means no press is pending.
	 */
	int pointerX; //pointer
	int pointerY;
	long sleepTime;

	GameCanvas(AppMain midlet)
	{
		initialized = false;
		finished = false;
		destroy = true;
		pause = true;
		fullScreen = false;
		pointerX = -1;
		pointerY = -1;
		spareCounter = 0;
		elapsedTime = 0;
		// At 10 frames per second, a single update step is capped at 100 ms.
		framesPerSecond = 10;
		maxFrameTime = 1000 / framesPerSecond;
		this.midlet = midlet;
		backgroundColor = 0;
		// The BackgroundClear application property is read as hexadecimal RGB, so "FF0000" gives
		// 0xFF0000; an unparsable value makes Integer.parseInt throw out of the constructor.
		String s = this.midlet.getAppProperty("BackgroundClear");
		if (s != null)
			backgroundColor = Integer.parseInt(s,16);
		state = 0;
		// Adds two pixels of spacing between error-screen text lines.
		lineHeight = Font.getDefaultFont().getHeight() + 2;
		packages = new PackageManager(this);
		renderer = new ScriptRenderer(this, packages);
		renderer.setFrame(0);
		spareIndex = -1;
		lastPaintTime = -1;
		spareValue = -1;
		scene = new AnimationScene(renderer, packages, this, midlet);
		// setViewSize forwards to scene and renderer, so it must come after both are created.
		setViewSize(-1, -1);
		try
		{
			Thread.sleep(100L);
		}
		catch (Exception exception)
		{
		}
	}

	void release()
	{
		pauseGame();
		// State -1 matches no case in advance and is not above 4, so nothing is stepped or drawn
		// afterwards.
		state = -1;
		pause = true;
		midlet = null;
		packages = null;
		renderer = null;
	}

	public void startGame() throws Exception
	{
		if (!initialized)
		{
			// Runs on the first start or the first start after pauseGame: makes the canvas current
			// and passes its size to the scene and the renderer.
			Display display = Display.getDisplay(midlet);
			display.setCurrent(this);
			width = getWidth();
			height = getHeight();
			scene.setScreenSize(width, height);
			renderer.setScreenSize(width, height);
			initialized = true;
		}
		if (!fullScreen)
		{
			setFullScreenMode(true);
			fullScreen = true;
		}
		// Resetting lastTime keeps the first delta after a pause from counting the time spent
		// paused.
		lastTime = System.currentTimeMillis();
		destroy = false;
	}

	public void pauseGame()
	{
		// Setting destroy first stops run from advancing before the display is released.
		destroy = true;
		if (initialized)
		{
			Display display = Display.getDisplay(midlet);
			display.setCurrent(null);
			initialized = false;
			// A failing player stop is ignored, so the pause still completes.
			if (scene.getPlayer() != null)
			{
				try
				{
					scene.getPlayer().stop();
				}
				catch (Exception exception)
				{
					//pause fail
				}
			}
		}
	}

	public void showNotify()
	{
		pause = false;
		// While paused, lastPaintTime is made to differ from elapsedTime so render redraws the
		// paused screen once the canvas is visible again.
		if (state == 4) //pause
			lastPaintTime = elapsedTime + 1;
	}
	int savedFrame;

	public void hideNotify()
	{
		pause = true;
		// Only a running app is paused here; a hide during loading or the splash changes only the
		// pause flag.
		if (state == 3) //running
		{
			state = 4; //pause
			// The renderer sits at frame 0 while paused; keyPressed restores savedFrame on resume.
			savedFrame = renderer.getTime();
			renderer.setFrame(0);
			if (scene.getPlayer() != null)
			{
				try
				{
					scene.getPlayer().stop();
				}
				catch (Exception exception)
				{
					//pause fail
				}
			}
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
	}

	int getBackgroundColor()
	{
		return backgroundColor;
	}

	void finish()
	{
		finished = true;
	}

	void clearResumeMark()
	{
		// -1 differs from any non-negative elapsedTime, so the next render draws.
		lastPaintTime = -1;
	}

	protected void sizeChanged(int w, int h)
	{
		// The size is read from getWidth and getHeight rather than from the arguments, then
		// forwarded to the scene and the renderer.
		width = getWidth();
		height = getHeight();
		scene.setScreenSize(width, height);
		renderer.setScreenSize(width, height);
	}

	void setViewSize(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
		scene.setViewSize(w, h);
		renderer.setViewSize(w, h);
	}

	protected void keyPressed(int keyCode)
	{
		// Keys reach the renderer only while running; while paused, any nonzero key resumes,
		// restoring the saved renderer time and restarting the player.
		if (state == 3)
		{
			renderer.keyPressed(keyCode);
		}
		else if (state == 4 && keyCode != 0)
		{
			state = 3;
			renderer.setFrame(savedFrame);
			if (scene.getPlayer() != null)
			{
				try
				{
					scene.getPlayer().start();
				}
				catch (Exception exception)
				{
					//restart fail
				}
			}
		}
	}

	protected void keyReleased(int keyCode)
	{
		if (state == 3)
		{
			renderer.keyReleased(keyCode);
		}
	}

	protected void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y)
	{
		pointerX = -1;
		pointerY = -1;
	}

	boolean isPointerIn(int x, int y, int w, int h)
	{
		if (pointerX == -1)
			return false;
		// A hit consumes the press by resetting the pointer to -1, so a tap matches at most one
		// test. Example: a press at (10, 10) hits the rectangle (0, 0, 20, 20), and a second test
		// of that rectangle then returns false.
		if (pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h)
		{
			pointerX = -1;
			pointerY = -1;
			return true;
		}
		return false;
	}

	public void run()
	{
		while (!finished)
		{
			long now = System.currentTimeMillis();
			// delta is the wall time since the previous iteration, sleep included; advance clamps
			// it.
			int delta = (int)(now - lastTime);
			lastTime = now;
			// Before startGame or after pauseGame, the loop only polls every 50 ms.
			if (initialized && !destroy)
			{
				try
				{
					advance(delta);
				}
				catch (Exception exception)
				{
					// Any exception or error ends the loop, and the app then quits.
					finished = true;
				}
				catch (Error error)
				{
					finished = true;
				}
				repaint();
				// serviceRepaints returns after paint has run, so dt covers both the update and
				// the drawing.
				serviceRepaints();
				long dt = System.currentTimeMillis() - now;
				// Aims for about 40 ms per iteration: a dt of 10 sleeps 30 ms, and from a dt of 25
				// upward a fixed 15 ms sleep is used.
				if (dt < 25L)
					sleepTime = 40L - dt;
				else
					sleepTime = 15L;
			}
			else
				sleepTime = 50L;
			try
			{
				Thread.sleep(sleepTime);
			}
			catch (Exception e)
			{
			}
		}
		// Reached after finish or a failure in advance; quit releases the canvas and destroys the
		// MIDlet.
		midlet.quit();
	}

	public void paint(Graphics g)
	{
		if (finished)
			return;
		if (g != null && initialized && !destroy)
		{
			textY = 0;
			// render draws through this field only during this call, and the field is cleared
			// afterwards.
			graphics = g;
			try
			{
				// An out-of-memory error or an exception while drawing drops this frame instead of
				// escaping paint.
				render();
			}
			catch (OutOfMemoryError error)
			{
			}
			catch (Exception exception)
			{
			}
			graphics = null;
		}
	}

	private void advance(int delta) throws Exception
	{
		// Example: a 350 ms stall gives step 100, so elapsedTime grows by 100 while scene.update
		// still receives the raw 350.
		int step = delta;
		if (step > maxFrameTime)
			step = maxFrameTime;
		elapsedTime += step;
		switch (state)
		{
			case 0:
				// The splash package is the first entry loaded, so it is looked up as resource 0;
				// state 8 shows the validation error screen.
				if (!packages.loadPackageStrict("splash.pak"))
				{ // if splash fail: CRC
					state = 8;
					break;
				}
				// getChecksum gives the entry's getBytesLoaded value, which is compared with a
				// fixed constant.
				if (packages.getChecksum(0) != 172966738)
				{ // SPLASH CRC
					state = 8;
					break;
				}
				state = 1; //splash screen
				// elapsedTime restarts so the splash timing counts from zero.
				elapsedTime = 0;
				break;

			case 1: // boot startup screen
				// The splash frame is elapsedTime * 3 / 25, so 1000 ms gives frame 120.
				renderer.setFrame(elapsedTime * 3 / 25);
				AssetCache splash = packages.getResource(0);
				if (elapsedTime >= renderer.readDuration(splash, 0))
				{
					// The frame is recomputed from the previous step's time: elapsedTime 2100 with
					// step 100 uses 2000, giving frame 240.
					renderer.setFrame((elapsedTime - step) * 3 / 25);
					state = 2;
					elapsedTime = 0;
				}
				break;

			case 2: // load the package
				// Unloading the splash frees its entry; when it is the only one, the main package
				// is allocated index 0 again.
				if (packages.getResource(0) != null)
					packages.unloadResource(0);
				// With asset_list.lst beside the class, the package loads from the JAR file system
				// without verification; otherwise assets.pak must pass readHeader.
				InputStream list = packages.getClass().getResourceAsStream("asset_list.lst");
				boolean flag = list == null;
				if (!flag)
					list.close();
                if (flag)
                    flag = packages.loadPackageStrict("assets.pak");
                else
                    flag = packages.loadPackage("jar:\\filesys\\");
				if (!flag)
				{
					state = 9; //fail
					break;
				}
				// Failing to load either the package or its animations leads to state 9, the user
				// package error screen.
				if(!scene.loadAnimations()) //prepare package for running
				{
				    state = 9; //fail
				    break;
				}
				state = 3; //running
				break;

			case 3: // running
			    // The scene receives both the unclamped delta and the clamped step.
			    scene.update(delta, step); 
			    break;
			
			case 4: //PAUSED
				scene.updatePaused(delta, step);
				break;
		}
	}

	private void render() throws Exception
	{
		graphics.setClip(0, 0, width, height);
		// States above 4 fill the screen with dark blue (setColor(128) is RGB 0x000080) and draw
		// two shadowed text lines; codes without their own case show the state number.
		if (state > 4) //ERROR
		{
			graphics.setColor(128);
			graphics.fillRect(0, 0, width, height);
			switch (state)
			{
			default:
				graphics.setColor(0, 0, 0);
				// Each line is drawn black one pixel down and right, then white on top, as a
				// shadow.
				graphics.drawString("Unknown Error:", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("Unknown Error:", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				graphics.setColor(0, 0, 0);
				graphics.drawString("- report code:" + state, 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("- report code:" + state, 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				break;

			case 8:
				graphics.setColor(0, 0, 0);
				graphics.drawString("Validation Error:", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("Validation Error:", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				graphics.setColor(0, 0, 0);
				graphics.drawString("- please reinstall application", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("- please reinstall application", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				break;

			case 5:
				graphics.setColor(0, 0, 0);
				graphics.drawString("Corrupt Package:", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("Corrupt Package:", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				graphics.setColor(0, 0, 0);
				graphics.drawString("- cannot execute", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("- cannot execute", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				break;

			case 9:
				graphics.setColor(0, 0, 0);
				graphics.drawString("User Package Error:", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("User Package Error:", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				graphics.setColor(0, 0, 0);
				graphics.drawString("- invalid app, cannot continue", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("- invalid app, cannot continue", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				break;

			case 6:
				graphics.setColor(0, 0, 0);
				graphics.drawString("Memory Error:", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("Memory Error:", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				graphics.setColor(0, 0, 0);
				graphics.drawString("- cannot continue execution", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("- cannot continue execution", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				break;

			case 7:
				graphics.setColor(0, 0, 0);
				graphics.drawString("Connectivity error:", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("Connectivity error:", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				graphics.setColor(0, 0, 0);
				graphics.drawString("- please check settings", 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("- please check settings", 0, textY, Graphics.TOP | Graphics.LEFT);
				textY += lineHeight;
				break;
			}
			return;
		}
		// Skips drawing when elapsedTime has not changed since the last drawn frame, for example
		// after a step of 0 ms.
		if (lastPaintTime == elapsedTime) //already painted for this time
			return;
		lastPaintTime = elapsedTime;
		if (state == 3) //running
		{
			scene.paint(graphics);
			return;
		}
		else if (state == 4)
		{
			scene.paintPaused(graphics);
			return;
		} 
		else if (state != 1) //NOT IN SPLASH
			return;
		// Only the splash state gets this far: a white background with the splash entry drawn by
		// the renderer.
		graphics.setColor(0xffffff); //only if in splash
		graphics.fillRect(0, 0, width, height);
		AssetCache splash;
		if ((splash = packages.getResource(0)) == null)
		{
			return;
		}
		renderer.paint(graphics, splash, 0);
		// After the frame, saveCounts copies each key's use count into its saved count, then the
		// splash entry ends its frame.
		packages.saveCounts();
		splash.endFrame();
	}

	protected int getFlag(String s)
	{
		// Returns 1 for any name.
		return 1;
	}

}
