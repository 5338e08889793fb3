/*
 * Plays a looping scene animation with a separate pause screen, drawn through a shared renderer.
 * loadAnimations must succeed before update or paint, since it fills the asset and offset fields
 * they use. update advances tick through the renderer and wraps it past the loaded duration, while
 * paint turns tick into a frame index, draws it, and tells the canvas to finish when the renderer
 * reports a signal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

class AnimationScene {
	ScriptRenderer renderer;
	PackageManager resources;
	GameCanvas listener;
	AppMain appMain;

	// Screen dims
	int W;
	int H;

	AssetCache baseAnim;
	int baseOffset;

	AssetCache pauseAnim;
	int pauseOffset;
	int maxFrames;
	int tick;

	AnimationScene(ScriptRenderer r, PackageManager mgr, GameCanvas canvas, AppMain app) {
		renderer = r;
		resources = mgr;
		listener = canvas;
		appMain = app;
		W = 240;
		H = 320;
	}

	void setViewSize(int w, int h) {
	}

	void updatePaused(int rawDt, int dt) {
	}

	/**
	 * Returns false if either named resource is missing; when only the pause lookup fails, the
	 * base fields are already set.
	 */
	boolean loadAnimations() {
		int idx = resources.findNamed("*BASE_ANIM");
		if (idx == -1)
			return false;
		baseOffset = resources.activateSlot(idx);
		baseAnim = resources.getResourceAt(idx);

		idx = resources.findNamed("*PAUSE");
		if (idx == -1)
			return false;
		pauseOffset = resources.activateSlot(idx);
		pauseAnim = resources.getResourceAt(idx);

		renderer.preloadFrames(baseAnim, baseOffset, 0, 10);
		maxFrames = renderer.readDuration(baseAnim, baseOffset);
		tick = 0;
		return true;
	}

	void setScreenSize(int w, int h) {
		W = w;
		H = h;
	}

	void update(int rawDt, int dt) {
		renderer.playPendingSound();
		tick = renderer.advanceFrame(baseAnim, baseOffset, tick, dt);
		// A zero tick from advanceFrame marks a restart, so the resume mark is cleared.
		if (tick == 0) {
			listener.clearResumeMark();
		}
		// Wrapping applies only when the duration read at load is positive. Otherwise tick stays
		// as advanceFrame returns it.
		if (maxFrames > 0 && tick > maxFrames) {
			tick = 0;
			listener.clearResumeMark();
		}
	}

	Player getPlayer() {
		return renderer.player;
	}

	void paint(Graphics g) {
		g.setColor(listener.getBackgroundColor());
		g.fillRect(0, 0, W, H);
		// Integer scaling: tick 100 gives 300 / 25 = frame 12, and ticks 0 to 8 all give frame 0.
		int frame = tick * 3 / 25;
		renderer.setFrame(frame);
		renderer.paint(g, baseAnim, baseOffset);
		resources.saveCounts();
		baseAnim.endFrame();
		if (renderer.consumeSignal()) {
			listener.finish();
		}
		renderer.setKeys(0, 0);
	}

	void paintPaused(Graphics g) {
		g.setColor(listener.getBackgroundColor());
		g.fillRect(0, 0, W, H);
		renderer.setFrame(0);
		renderer.paint(g, pauseAnim, pauseOffset);
		resources.saveCounts();
		baseAnim.endFrame();
		renderer.setKeys(0, 0);
	}
}
