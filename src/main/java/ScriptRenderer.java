/*
 * Runs byte-coded animation scripts and draws them with MIDP graphics. The same scripts also
 * change variables, play WAV sounds and react to keys and touches. paint looks up the root
 * animation in an AssetCache and calls drawAnimation twice: a preload pass first, then a drawing
 * pass. drawAnimation reads the header, applies screen-size rules and hands each layer to
 * drawLayer, which skips to the frame holding the requested time and runs that frame's commands.
 * Sprites, nested animations, text and sounds are found through AssetCache.resolve, or through
 * PackageManager when they live in another package, and shared fields carry pass mode, conditions,
 * key masks and flags between calls.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every nested drawAnimation call during one paint shares these fields, so a sub-animation sees
 * and changes the same condition, time-scale and touch-test state as its parent.
 */
class ScriptRenderer {
    PackageManager packageManager;
    GameCanvas canvas;
    /**
     * Script time that paint renders. setFrame stores it, and advanceFrame only computes a next
     * value without storing it.
     */
    int currentTime;
    /**
     * Screen centre computed by setScreenSize; paint places the root animation here, and the
     * anchor pairs are offsets from it.
     */
    int originX;
    int originY;
    /**
     * Mirroring bits for the root animation: bit 1 mirrors horizontally and bit 2 vertically, the
     * same bits drawLayer tests in its flags argument.
     */
    int drawFlags;
    boolean soundEnabled;
    /**
     * Holds paint's Graphics only while paint runs; preloadFrames sets it to null and draws
     * nothing through it.
     */
    Graphics graphics = null;
    /**
     * Keys currently held, as getKeyMask bits; addKeys and setKeys set the pressed bits and then
     * clear the released ones.
     */
    int keyState;
    /**
     * Bits pressed and released since the last setKeys call; isKeySet and commands 117 and 118
     * test these masks, not keyState.
     */
    int keysPressed;
    int keysReleased;
    /**
     * Edges of the visible view in screen pixels, computed by setScreenSize; alignRight also feeds
     * the width of right-offset text.
     */
    int left;
    int right;
    int top;
    int bottom;
    int alignRight;
    int alignBottom;
    /**
     * Requested view size. The constructor's -1, or a size larger than the screen, means the whole
     * screen is used.
     */
    int viewWidth;
    int viewHeight;
    int width;
    int height;
    /**
     * Ten x,y pairs stored as offsets from the screen centre; command 30 adds one pair to the
     * drawing position.
     */
    int[] anchors;
    /**
     * Array offset of the anchor pair last chosen by command 30; reset for each executed frame.
     */
    int anchorIndex;
    /**
     * When true, the next rectangle of positive size is a touch area rather than a drawing.
     * Command 111 with argument 8 sets it; each drawAnimation call and each touch test clear it.
     */
    boolean pointerTest;
    /**
     * Variable assignment held back by commands 112 and 113 while pointerTest is on. drawRect
     * applies it only if the pointer lies inside the area; a null cache means nothing is pending.
     */
    AssetCache pendingCache;
    int pendingVariable;
    int pendingValue;
    /**
     * Result of the conditions tested so far in the current frame. Each failing test clears it and
     * nothing within the frame sets it back, so tests combine as AND; commands run only while it
     * is true.
     */
    boolean conditionMet;
    /**
     * True in preload passes. Key and comparison tests in the condition block are skipped,
     * executeCommand clears conditionMet, and sprites, text, lines and rectangles are not drawn.
     */
    boolean skipDrawing;
    /**
     * True only during paint's first pass; drawSprite and drawTextCommand then ask the cache to
     * preload instead of acquiring data.
     */
    boolean preloading;
    /**
     * Raised by commands 124, 116, 121 and 122 respectively. consumeSignal reads and clears
     * signalled; advanceFrame reads and clears resetRequested.
     */
    boolean signalled;
    boolean finished;
    boolean aborted;
    boolean resetRequested;
    /**
     * Scale for nested animation time, set by command 29. A divisor of 0 means unscaled, and
     * drawLayer resets both values for every executed frame.
     */
    int timeScaleDivisor;
    int timeScaleFactor;
    /**
     * Length in time units of the frame last scanned by drawLayer; mode 3 sub-animations stretch
     * themselves over it.
     */
    int frameDuration;
    /**
     * Player for the last started sound; playPendingSound stops and closes it before starting
     * another.
     */
    Player player;
    private VolumeControl volumeControl;
    private InputStream soundStream;
    /**
     * Set by queueSound once a stream has opened, and cleared by playPendingSound.
     */
    private boolean soundPending;
    /**
     * Text picked by command 125 from a string resource.
     */
    String selectedText;
    boolean redrawRequested;

    /**
     * Sets the initial state, then sizes the view to the canvas. The anchors array and viewWidth
     * must be set before setScreenSize runs, because that method writes the array and checks the
     * view size.
     */
    ScriptRenderer(GameCanvas canvas, PackageManager packageManager) {
        this.packageManager = packageManager;
        this.canvas = canvas;
        this.currentTime = 0;
        this.originX = 0;
        this.originY = 0;
        this.drawFlags = 0;
        this.keysPressed = 0;
        this.keysReleased = 0;
        this.finished = false;
        this.pointerTest = false;
        this.signalled = false;
        this.skipDrawing = false;
        this.soundEnabled = true;
        this.player = null;
        this.soundStream = null;
        this.soundPending = false;
        this.anchors = new int[20];
        this.viewWidth = -1;
        this.viewHeight = -1;
        this.pendingCache = null;
        this.pendingVariable = -1;
        this.pendingValue = -1;
        this.setScreenSize(canvas.getWidth(), canvas.getHeight());
        this.resetFrameEnd();
    }

    /**
     * Recomputes the view rectangle, the centre and the anchor table. Example: a 176x208 view on a
     * 240x320 screen gives left 120-88=32, top 160-104=56, right 208 and bottom 264. The pairs are
     * centre, the four corners, then top, bottom, left and right midpoints; top-left becomes
     * (-88,-104).
     */
    void setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The view applies only if both dimensions are set and fit the screen; otherwise the width
        // and height parameters stay the screen size and the view starts at 0,0.
        if (this.viewWidth >= 0 && this.viewHeight >= 0 && this.viewWidth <= width && this.viewHeight <= height) {
            width = this.viewWidth;
            height = this.viewHeight;
            this.left = this.width / 2 - this.viewWidth / 2;
            this.top = this.height / 2 - this.viewHeight / 2;
        } else {
            this.left = 0;
            this.top = 0;
        }

        // Right and bottom are measured from the centre. With odd sizes, integer halving can make
        // them one pixel short of left plus width; for example, width 241 with no view gives right
        // 240.
        int rightEdge = this.width / 2 + width / 2;
        int bottomEdge = this.height / 2 + height / 2;
        this.right = rightEdge;
        this.bottom = bottomEdge;
        this.alignRight = rightEdge;
        this.alignBottom = bottomEdge;
        this.originX = this.width / 2;
        this.originY = this.height / 2;
        this.anchors[0] = this.originX;
        this.anchors[1] = this.originY;
        this.anchors[2] = this.left;
        this.anchors[3] = this.top;
        this.anchors[4] = rightEdge;
        this.anchors[5] = this.top;
        this.anchors[6] = this.left;
        this.anchors[7] = bottomEdge;
        this.anchors[8] = rightEdge;
        this.anchors[9] = bottomEdge;
        this.anchors[10] = this.originX;
        this.anchors[11] = this.top;
        this.anchors[12] = this.originX;
        this.anchors[13] = bottomEdge;
        this.anchors[14] = this.left;
        this.anchors[15] = this.originY;
        this.anchors[16] = rightEdge;
        this.anchors[17] = this.originY;

        // anchor points are stored relative to the screen centre
        for(int anchor = 0; anchor < 10; ++anchor) {
            this.anchors[anchor * 2 + 0] -= this.originX;
            this.anchors[anchor * 2 + 1] -= this.originY;
        }

    }

    /**
     * Stores a fixed view size and redoes the layout for the current screen; passing -1 returns to
     * the full screen.
     */
    void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.setScreenSize(this.width, this.height);
    }

    void setFrame(int time) {
        this.currentTime = time;
    }

    int getTime() {
        return this.currentTime;
    }

    /**
     * Reports whether command 124 fired since the last call and clears the flag, so each signal is
     * reported once.
     */
    boolean consumeSignal() {
        boolean wasSignalled = this.signalled;
        this.signalled = false;
        return wasSignalled;
    }

    /**
     * Translates the key through getKeyMask and records it as pressed; codes with no mapping give
     * 0 and change nothing.
     */
    void keyPressed(int keyCode) {
        this.addKeys(this.getKeyMask(keyCode), 0);
    }

    void keyReleased(int keyCode) {
        this.addKeys(0, this.getKeyMask(keyCode));
    }

    /**
     * Replaces both event masks, then folds them into keyState. The release is applied last, so a
     * key present in both masks ends up not held; setKeys(0,0) clears the per-frame masks without
     * touching keyState.
     */
    void setKeys(int pressed, int released) {
        this.keysPressed = pressed;
        this.keysReleased = released;
        this.keyState |= this.keysPressed;
        this.keyState &= ~this.keysReleased;
    }

    /**
     * Adds to the masks without clearing them, so isKeySet sees every event received between
     * setKeys calls.
     */
    void addKeys(int pressed, int released) {
        this.keysPressed |= pressed;
        this.keysReleased |= released;
        this.keyState |= this.keysPressed;
        this.keyState &= ~this.keysReleased;
    }

    // a positive mask tests pressed keys, a negative one released keys
    boolean isKeySet(int keys) {
        // A zero mask reaches the release branch and returns false, since -0 is 0. Example: mask
        // -4096 tests bit 4096 in keysReleased.
        if (keys > 0) {
            if ((keys & this.keysPressed) != 0) {
                return true;
            }
        } else if ((-keys & this.keysReleased) != 0) {
            return true;
        }

        return false;
    }

    void resetFrameEnd() {
        // Clears the restart request raised by command 122.
        this.resetRequested = false;
    }

    /**
     * Returns time plus step, clamped at 0, or 0 if command 122 asked for a restart since the last
     * call. Example: time 10 and step -15 give 0. The request is cleared here, so it restarts the
     * time only once.
     */
    int advanceFrame(AssetCache cache, int index, int time, int step) {
        int result = time + step;
        if (result < 0) {
            result = 0;
        }

        if (this.resetRequested) {
            result = 0;
        }

        this.resetFrameEnd();
        return result;
    }

    /**
     * Reads the 16-bit little-endian frame count at header bytes 8-9, or returns -1 when the data
     * is unavailable; every successful acquire is matched by a release.
     */
    int getFrameCount(AssetCache cache, int index) {
        byte[] data = cache.acquire(index, 0);
        if (data == null) {
            return -1;
        }
        int count = data[8] & 255 | (data[9] & 255) << 8;
        cache.release(index);
        return count;
    }

    /**
     * Same as getFrameCount, but for the per-frame length at header bytes 10-11.
     */
    int getFrameLength(AssetCache cache, int index) {
        byte[] data = cache.acquire(index, 0);
        if (data == null) {
            return -1;
        }
        int length = data[10] & 255 | (data[11] & 255) << 8;
        cache.release(index);
        return length;
    }

    /**
     * Returns frame length times frame count times 25, divided by 3, in that order. Example:
     * length 3 and count 10 give 3*10*25/3 = 250. Returns -1 when the data is unavailable.
     */
    int readDuration(AssetCache cache, int index) {
        byte[] data = cache.acquire(index, 0);
        if (data == null) {
            return -1;
        }
        int duration = data[10] & 255 | (data[11] & 255) << 8;
        if (duration >= 0) {
            duration = duration * (data[8] & 255 | (data[9] & 255) << 8) * 25 / 3;
        }

        cache.release(index);
        return duration;
    }

    /**
     * Renders the animation at index for currentTime, from the centre, with drawFlags. The data
     * stays acquired across both passes and is released at the end. If it cannot be acquired
     * nothing is drawn, though redrawRequested has already been cleared.
     */
    void paint(Graphics g, AssetCache cache, int index) {
        this.redrawRequested = false;
        byte[] data = cache.acquire(index, 0);
        if (data == null) {
            return;
        }

        this.graphics = g;
        // first pass only preloads the resources the frame needs
        this.preloading = true;
        this.skipDrawing = true;
        // Preload pass at 0,0 with no flags. skipDrawing makes executeCommand clear conditionMet,
        // so commands that depend on a condition do not run in this pass.
        this.drawAnimation(data, this.currentTime, 0, 0, 0, cache, index);
        this.preloading = false;
        this.skipDrawing = false;
        // Drawing pass; this pass also evaluates conditions and runs commands.
        this.drawAnimation(data, this.currentTime, this.originX, this.originY, this.drawFlags, cache, index);
        cache.release(index);
        this.graphics = null;
    }

    /**
     * Runs drawAnimation with drawing off for count frames from startTime, last frame first, so
     * the cache loads their resources. A count of 0, a negative count or one above the frame count
     * means all frames. Example: frame length 2, count 3, start 0 visits times 4, 2, 0. preloading
     * stays false, so sprites are acquired and released rather than preloaded.
     */
    void preloadFrames(AssetCache cache, int index, int startTime, int count) {
        int frameLength = this.getFrameLength(cache, index);
        byte[] data = cache.acquire(index, 0);
        if (data == null) {
            return;
        }

        this.graphics = null;
        this.skipDrawing = true;
        int frameCount = this.getFrameCount(cache, index);
        if (count <= 0 || count > frameCount) {
            count = frameCount;
        }

        if (count > 0) {
            for(int time = startTime + frameLength * (count - 1); time >= startTime; time -= frameLength) {
                // Marks a frame boundary in the cache before each visited time, the same order
                // command 123 uses.
                cache.endFrame();
                this.drawAnimation(data, time, 0, 0, 0, cache, index);
            }
        }

        this.skipDrawing = false;
        cache.release(index);
    }

    /**
     * Starts the sound queued by command 119, if any. The old player is stopped and closed, a new
     * WAV player is built from the queued stream, its volume set to 100 and started, then the
     * thread sleeps 75 ms. Errors are swallowed; soundPending is cleared first, so a sound that
     * fails is not retried.
     */
    void playPendingSound() {
        if (this.soundPending) {
            this.soundPending = false;

            try {
                if (this.player != null) {
                    this.player.stop();
                    this.player.close();
                }
            } catch (Exception e) {
            }

            try {
                this.player = Manager.createPlayer(this.soundStream, "audio/X-wav");
                this.player.realize();
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                this.player.prefetch();
                this.volumeControl.setLevel(100);
                this.player.start();
                Thread.sleep(75L);
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }

    }

    /**
     * Decodes the animation header and draws every layer at the given time. Header bytes: 0 type,
     * 1 header size, 2-3 layer count, 8-9 frame count, 10-11 frame length, 16-17 time variable.
     * Type 2 also has, at 18-19, the size of a screen-constraint block that follows the header;
     * the layer table starts after both.
     */
    private final void drawAnimation(byte[] data, int time, int x, int y, int flags, AssetCache cache, int index) {
        // A touch test never carries over into a new animation or a nested call.
        this.pointerTest = false;
        int type = data[0] & 255;
        int headerSize = data[1] & 255;
        int layerCount = data[2] & 255 | (data[3] & 255) << 8;
        int frameCount = data[8] & 255 | (data[9] & 255) << 8;
        int frameLength = data[10] & 255 | (data[11] & 255) << 8;
        int timeVariable = data[16] & 255 | (data[17] & 255) << 8;
        int constraintSize;
        if (type == 2) {
            constraintSize = data[18] & 255 | (data[19] & 255) << 8;
        } else {
            constraintSize = 0;
        }

        int originalTime = time;
        boolean variableTime = false;
        // the time may be driven by a script variable instead of the clock
        if (timeVariable != 65535) {
            time = cache.getVariable(cache.resolve(index, 5, timeVariable));
            variableTime = true;
            // With variable time each frame unit is one step, so a frame of n units covers n
            // consecutive variable values; originalTime keeps the clock value for nested
            // animations.
            frameLength = 1;
        }

        int layerTable = headerSize + constraintSize;
        if (constraintSize > 0) {
            // Constraints are applied every time the animation is drawn, preload passes included,
            // before any layer reads the variables they set.
            this.applyScreenConstraints(data, headerSize, constraintSize, cache, index);
        }

        this.drawLayers(data, layerTable, layerCount, time, originalTime, x, y, flags, cache, index, frameLength, variableTime);
    }

    /**
     * Each table entry is a 4-byte little-endian offset counted from the start of the table.
     * Layers are drawn in table order, so later layers paint over earlier ones, and a touch test
     * armed in one layer stays armed for the next.
     */
    private final void drawLayers(byte[] data, int tableOffset, int count, int time, int originalTime, int x, int y, int flags, AssetCache cache, int index, int frameLength, boolean variableTime) {
        for(int layer = 0; layer < count; ++layer) {
            int entry = tableOffset + layer * 4;
            this.drawLayer(data, tableOffset + ((data[entry] & 255) + ((data[entry + 1] & 255) << 8) | ((data[entry + 2] & 255) << 16) + (data[entry + 3] << 24)), time, originalTime, x, y, flags, cache, index, frameLength, variableTime);
        }

    }

    // sets variables whose entries match the screen size and aspect ratio
    private final void applyScreenConstraints(byte[] data, int offset, int remaining, AssetCache cache, int index) {
        // Aspect is width*100/height, so 240x320 gives 75 and 320x240 gives 133.
        int aspect = this.canvas.getWidth() * 100 / this.canvas.getHeight();
        int screenWidth = this.canvas.getWidth();
        int screenHeight = this.canvas.getHeight();

        while(remaining > 0) {
            int minWidth;
            int minHeight;
            int minAspect;
            int maxWidth;
            int maxHeight;
            int maxAspect;
            int firstVariable;
            int secondVariable;
            int firstValue;
            int secondValue;
            // Tag 128 holds 16-bit fields in 21 bytes. Tag 129 holds 32-bit bounds and values with
            // 16-bit variable ids, in 37 bytes. Any other tag ends the processing of the block.
            switch(data[offset] & 255) {
                case 128:
                    // The high byte is not masked, so these 16-bit fields are signed; 0xFFFF reads
                    // as -1, which the checks below treat as no variable.
                    minWidth = data[offset + 1] & 255 | data[offset + 2] << 8;
                    minHeight = data[offset + 3] & 255 | data[offset + 4] << 8;
                    minAspect = data[offset + 5] & 255 | data[offset + 6] << 8;
                    maxWidth = data[offset + 7] & 255 | data[offset + 8] << 8;
                    maxHeight = data[offset + 9] & 255 | data[offset + 10] << 8;
                    maxAspect = data[offset + 11] & 255 | data[offset + 12] << 8;
                    firstVariable = data[offset + 13] & 255 | data[offset + 14] << 8;
                    secondVariable = data[offset + 15] & 255 | data[offset + 16] << 8;
                    firstValue = data[offset + 17] & 255 | data[offset + 18] << 8;
                    secondValue = data[offset + 19] & 255 | data[offset + 20] << 8;
                    remaining -= 21;
                    offset += 21;
                    break;
                case 129:
                    minWidth = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 16 | data[offset + 4] << 24;
                    minHeight = data[offset + 5] & 255 | (data[offset + 6] & 255) << 8 | (data[offset + 7] & 255) << 16 | data[offset + 8] << 24;
                    minAspect = data[offset + 9] & 255 | (data[offset + 10] & 255) << 8 | (data[offset + 11] & 255) << 16 | data[offset + 12] << 24;
                    maxWidth = data[offset + 13] & 255 | (data[offset + 14] & 255) << 8 | (data[offset + 15] & 255) << 16 | data[offset + 16] << 24;
                    maxHeight = data[offset + 17] & 255 | (data[offset + 18] & 255) << 8 | (data[offset + 19] & 255) << 16 | data[offset + 20] << 24;
                    maxAspect = data[offset + 21] & 255 | (data[offset + 22] & 255) << 8 | (data[offset + 23] & 255) << 16 | data[offset + 24] << 24;
                    firstVariable = data[offset + 25] & 255 | data[offset + 26] << 8;
                    secondVariable = data[offset + 27] & 255 | data[offset + 28] << 8;
                    firstValue = data[offset + 29] & 255 | (data[offset + 30] & 255) << 8 | (data[offset + 31] & 255) << 16 | data[offset + 32] << 24;
                    secondValue = data[offset + 33] & 255 | (data[offset + 34] & 255) << 8 | (data[offset + 35] & 255) << 16 | data[offset + 36] << 24;
                    remaining -= 37;
                    offset += 37;
                    break;
                default:
                    return;
            }

            // A bound of 0 is not checked; every non-zero bound must hold for the entry to match.
            int matches = 1;
            if (minWidth != 0 && screenWidth < minWidth) {
                matches = 0;
            }

            if (minHeight != 0 && screenHeight < minHeight) {
                matches = 0;
            }

            if (minAspect != 0 && aspect < minAspect) {
                matches = 0;
            }

            if (maxWidth != 0 && screenWidth > maxWidth) {
                matches = 0;
            }

            if (maxHeight != 0 && screenHeight > maxHeight) {
                matches = 0;
            }

            if (maxAspect != 0 && aspect > maxAspect) {
                matches = 0;
            }

            if (matches == 1) {
                if (firstVariable != -1) {
                    // Resource type 5 is the variable table; every variable access in this class
                    // maps local ids through it the same way.
                    cache.setInitialVariable(cache.resolve(index, 5, firstVariable), firstValue);
                }

                if (secondVariable != -1) {
                    cache.setInitialVariable(cache.resolve(index, 5, secondVariable), secondValue);
                }
            }
        }

    }

    /**
     * Draws one layer in three steps: an optional condition block, a scan past whole frames to the
     * one holding time, then that frame's commands up to the next frame marker. Any unknown opcode
     * ends the layer silently, so the skip sizes in the scan must match the operand sizes in the
     * other two switches.
     */
    private final void drawLayer(byte[] data, int offset, int time, int originalTime, int x, int y, int flags, AssetCache cache, int index, int frameLength, boolean variableTime) {
        this.aborted = false;
        int conditionTested = 0;
        this.conditionMet = true;
        int segmentStart = 0;
        int scanTime = 0;
        int opcode = data[offset] & 255;
        // optional condition block between opcodes 96 and 97
        if (opcode == 96) {
            ++offset;
            int compareValue = 0;
            int compareUpper = 0;

            // Opcodes 98-100 load an 8-, 16- or 32-bit signed compare value and 106-108 an upper
            // bound; each test reads whatever values were loaded before it.
            while(opcode != 97) {
                opcode = data[offset] & 255;
                switch(opcode) {
                    case 97:
                        ++offset;
                        continue;
                    case 98:
                        compareValue = data[offset + 1];
                        offset += 2;
                        continue;
                    case 99:
                        compareValue = data[offset + 1] & 255 | data[offset + 2] << 8;
                        offset += 3;
                        continue;
                    case 100:
                        compareValue = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 16 | data[offset + 4] << 24;
                        offset += 5;
                        continue;
                    // A failed equality test hides the whole layer, even in preload passes, unlike
                    // the tests below, which only clear conditionMet.
                    case 101: {
                        int variableId = data[offset + 1] & 255;
                        offset += 2;
                        if (!this.variableEquals(cache, index, variableId, compareValue)) {
                            return;
                        }
                        continue;
                    }
                    case 102: {
                        int variableId = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                        offset += 3;
                        if (!this.variableEquals(cache, index, variableId, compareValue)) {
                            return;
                        }
                        continue;
                    }
                    case 103: {
                        // The top byte is sign-extended, so a mask can be negative. Bytes 00 F0 FF
                        // give -4096, which isKeySet treats as a release test of bit 4096.
                        int keys = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | data[offset + 3] << 16;
                        offset += 4;
                        if (!this.skipDrawing && !this.isKeySet(keys)) {
                            this.conditionMet = false;
                        }
                        continue;
                    }
                    // Opcodes 109 and 110 compare against savedCount instead of the current value.
                    case 104:
                    case 109: {
                        int variableId = data[offset + 1] & 255;
                        byte operator = data[offset + 2];
                        if (!this.skipDrawing && !this.checkCondition(cache, index, variableId, operator, compareValue, compareUpper, opcode == 109)) {
                            this.conditionMet = false;
                        }

                        offset += 3;
                        continue;
                    }
                    case 105:
                    case 110: {
                        int variableId = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                        byte operator = data[offset + 3];
                        if (!this.skipDrawing && !this.checkCondition(cache, index, variableId, operator, compareValue, compareUpper, opcode == 110)) {
                            this.conditionMet = false;
                        }

                        offset += 4;
                        continue;
                    }
                    case 106:
                        compareUpper = data[offset + 1];
                        offset += 2;
                        continue;
                    case 107:
                        compareUpper = data[offset + 1] & 255 | data[offset + 2] << 8;
                        offset += 3;
                        continue;
                    case 108:
                        compareUpper = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 16 | data[offset + 4] << 24;
                        offset += 5;
                        continue;
                    case 111:
                        ++offset;
                        continue;
                    case 112:
                    case 113:
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 118:
                    case 119:
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                    case 124:
                    case 125:
                    case 126:
                        // Commands inside the condition block run with atCurrentTime false, so
                        // command 123 never preloads from here.
                        offset += this.executeCommand(opcode, cache, index, data, offset, compareValue, false, time);
                        continue;
                    default:
                        return;
                }
            }
        }

        // Set by command 121, or by a failed 126, inside the block.
        if (this.aborted) {
            return;
        }

        // skip whole frames until the one containing the requested time
        while(scanTime <= time) {
            // Frame markers 0-5 last their count times frameLength: 0 has an 8-bit count, 1 a
            // 16-bit count, and 2-5 stand for one to four. Example with frameLength 2, markers 2
            // then 3, and time 3: the first gives segmentStart 0 and scanTime 2, the second
            // segmentStart 2 and scanTime 6. The loop then stops at that frame's first command.
            switch(data[offset] & 255) {
                case 0:
                    segmentStart = scanTime;
                    this.frameDuration = (data[offset + 1] & 255) * frameLength;
                    scanTime += this.frameDuration;
                    offset += 2;
                    continue;
                case 1:
                    segmentStart = scanTime;
                    this.frameDuration = (data[offset + 1] & 255 | (data[offset + 2] & 255) << 8) * frameLength;
                    scanTime += this.frameDuration;
                    offset += 3;
                    continue;
                case 2:
                    segmentStart = scanTime;
                    this.frameDuration = frameLength;
                    scanTime += this.frameDuration;
                    ++offset;
                    continue;
                case 3:
                    segmentStart = scanTime;
                    this.frameDuration = frameLength * 2;
                    scanTime += this.frameDuration;
                    ++offset;
                    continue;
                case 4:
                    segmentStart = scanTime;
                    this.frameDuration = frameLength * 3;
                    scanTime += this.frameDuration;
                    ++offset;
                    continue;
                case 5:
                    segmentStart = scanTime;
                    this.frameDuration = frameLength * 4;
                    scanTime += this.frameDuration;
                    ++offset;
                    continue;
                case 6:
                    // An end marker before the requested time means the layer draws nothing at
                    // that time.
                    return;
                case 7:
                case 8:
                case 15:
                case 27:
                case 67:
                case 116:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                    // Every other opcode is skipped by its encoded length, opcode byte included.
                    ++offset;
                    continue;
                case 9:
                case 11:
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 22:
                case 23:
                case 30:
                case 32:
                case 33:
                case 34:
                case 35:
                case 98:
                case 101:
                case 106:
                case 111:
                case 112:
                case 114:
                    offset += 2;
                    continue;
                case 10:
                case 12:
                case 14:
                case 21:
                case 24:
                case 25:
                case 29:
                case 36:
                case 42:
                case 48:
                case 49:
                case 50:
                case 51:
                case 80:
                case 99:
                case 102:
                case 104:
                case 107:
                case 109:
                case 113:
                case 115:
                case 117:
                case 118:
                    offset += 3;
                    continue;
                case 26:
                case 43:
                case 82:
                case 100:
                case 108:
                    offset += 5;
                    continue;
                case 28:
                    // Marker 28 covers any time: it ends the scan at once with a one-unit frame.
                    segmentStart = scanTime;
                    scanTime = time + 1;
                    this.frameDuration = 1;
                    ++offset;
                    continue;
                case 52:
                case 64:
                case 65:
                case 66:
                case 81:
                case 103:
                case 105:
                case 110:
                    offset += 4;
                    continue;
                case 83:
                    offset += 6;
                    continue;
                default:
                    return;
            }
        }

        int currentOpcode = data[offset] & 255;
        // Time scale, anchor and condition start fresh for every frame executed.
        this.timeScaleDivisor = 0;
        this.timeScaleFactor = 0;
        this.anchorIndex = 0;
        this.conditionMet = true;
        // editStart chooses what position commands change: the start point, where things are
        // drawn, or the end point. The end point is the tween target and also the width and height
        // for rectangles and text.
        int interpolating = 0;
        int editStart = 1;
        int fontId = -1;
        int fontWidthsId = -1;
        // layerStart is the start of the current frame, or 0 with variable time; nested animations
        // measure their elapsed time from it.
        int layerStart = segmentStart;
        // segmentEnd steps through the sub-segments inside the frame, starting at the frame's
        // start.
        int segmentEnd = segmentStart;
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        int operand = 0;
        int upperOperand = 0;
        if (variableTime) {
            layerStart = 0;
        }

        // execute the commands of the current frame
        while(true) {
            int command = data[offset] & 255;
            switch(command) {
                // Reaching the next frame marker ends this frame's commands.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 28:
                    return;
                case 7:
                    editStart = 1;
                    ++offset;
                    continue;
                // Switches to editing the end point and resets it to 255x255, so a rectangle or
                // text box given no explicit size gets that default.
                case 8:
                    editStart = 0;
                    endX = 255;
                    endY = 255;
                    ++offset;
                    continue;
                case 9:
                    fontId = data[offset + 1] & 255;
                    offset += 2;
                    continue;
                case 10:
                    fontId = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                    offset += 3;
                    continue;
                // Tween segments inside a frame. When a segment already covers time, a later one
                // finishes any running tween at the current point and is skipped. Otherwise it
                // opens the next segment, 8-bit long for 11 and 16-bit for 12. If that segment
                // covers time, end is copied from start, so the edits that follow set the target.
                case 11:
                case 12:
                    if (segmentEnd > time) {
                        if (interpolating == 1) {
                            startX += (endX - startX) * (time - segmentStart) / (segmentEnd - segmentStart);
                            startY += (endY - startY) * (time - segmentStart) / (segmentEnd - segmentStart);
                            interpolating = 0;
                        }

                        offset += 2;
                        if (command == 12) {
                            ++offset;
                        }
                        continue;
                    }

                    segmentStart = segmentEnd;
                    if (command == 11) {
                        segmentEnd += (data[offset + 1] & 255) * frameLength;
                        if (segmentEnd > time) {
                            interpolating = 1;
                            editStart = 0;
                            endX = startX;
                            endY = startY;
                        }

                        offset += 2;
                        continue;
                    }

                    segmentEnd += (data[offset + 1] & 255 | (data[offset + 2] & 255) << 8) * frameLength;
                    if (segmentEnd > time) {
                        interpolating = 1;
                        editStart = 0;
                        endX = startX;
                        endY = startY;
                    }

                    offset += 3;
                    continue;
                // Opens a segment without a tween. If it covers time, later edits go to the end
                // point and no longer move what is drawn.
                case 13:
                    segmentStart = segmentEnd;
                    segmentEnd += (data[offset + 1] & 255) * frameLength;
                    if (segmentEnd > time) {
                        editStart = 0;
                    }

                    offset += 2;
                    continue;
                case 14:
                    segmentStart = segmentEnd;
                    segmentEnd += (data[offset + 1] & 255 | (data[offset + 2] & 255) << 8) * frameLength;
                    if (segmentEnd > time) {
                        editStart = 0;
                    }

                    offset += 3;
                    continue;
                case 15:
                    ++offset;
                    if (interpolating == 0) {
                        continue;
                    }

                    // Moves the start point along the tween. Example: start 0, end 10, segment 4
                    // to 8, time 6 gives 0 + 10*2/4 = 5.
                    startX += (endX - startX) * (time - segmentStart) / (segmentEnd - segmentStart);
                    startY += (endY - startY) * (time - segmentStart) / (segmentEnd - segmentStart);
                    continue;
                case 16:
                    if (editStart == 1) {
                        startX += data[offset + 1] & 255;
                    } else {
                        endX += data[offset + 1] & 255;
                    }

                    offset += 2;
                    continue;
                case 17:
                    if (editStart == 1) {
                        startY += data[offset + 1] & 255;
                    } else {
                        endY += data[offset + 1] & 255;
                    }

                    offset += 2;
                    continue;
                case 18:
                    if (editStart == 1) {
                        startX -= data[offset + 1] & 255;
                    } else {
                        endX -= data[offset + 1] & 255;
                    }

                    offset += 2;
                    continue;
                case 19:
                    if (editStart == 1) {
                        startY -= data[offset + 1] & 255;
                    } else {
                        endY -= data[offset + 1] & 255;
                    }

                    offset += 2;
                    continue;
                case 20: {
                    // two signed 4-bit deltas packed in one byte
                    byte packed = data[offset + 1];
                    int deltaX = packed & 15;
                    // deltaY is held in operand, so this command, like 21 and 26, replaces the
                    // operand that later conditions and commands read. Example: byte 0xF3 gives dx
                    // 3 and dy 15-16 = -1.
                    operand = packed >> 4 & 15;
                    if (deltaX > 7) {
                        deltaX -= 16;
                    }

                    if (operand > 7) {
                        operand -= 16;
                    }

                    if (editStart == 1) {
                        startX += deltaX;
                        startY += operand;
                    } else {
                        endX += deltaX;
                        endY += operand;
                    }

                    offset += 2;
                    continue;
                }
                case 21: {
                    byte deltaX = data[offset + 1];
                    operand = data[offset + 2];
                    if (editStart == 1) {
                        startX += deltaX;
                        startY += operand;
                    } else {
                        endX += deltaX;
                        endY += operand;
                    }

                    offset += 3;
                    continue;
                }
                // Commands 22-24 set coordinates from signed bytes, 25 from unsigned bytes, and 26
                // from 16-bit values whose high byte is signed.
                case 22:
                    if (editStart == 1) {
                        startX = data[offset + 1];
                    } else {
                        endX = data[offset + 1];
                    }

                    offset += 2;
                    continue;
                case 23:
                    if (editStart == 1) {
                        startY = data[offset + 1];
                    } else {
                        endY = data[offset + 1];
                    }

                    offset += 2;
                    continue;
                case 24:
                    if (editStart == 1) {
                        startX = data[offset + 1];
                        startY = data[offset + 2];
                    } else {
                        endX = data[offset + 1];
                        endY = data[offset + 2];
                    }

                    offset += 3;
                    continue;
                case 25:
                    if (editStart == 1) {
                        startX = data[offset + 1] & 255;
                        startY = data[offset + 2] & 255;
                    } else {
                        endX = data[offset + 1] & 255;
                        endY = data[offset + 2] & 255;
                    }

                    offset += 3;
                    continue;
                case 26: {
                    int valueX = data[offset + 1] & 255 | data[offset + 2] << 8;
                    operand = data[offset + 3] & 255 | data[offset + 4] << 8;
                    if (editStart == 1) {
                        startX = valueX;
                        startY = operand;
                    } else {
                        endX = valueX;
                        endY = operand;
                    }

                    offset += 5;
                    continue;
                }
                case 27:
                    ++offset;
                    continue;
                case 29:
                    // Scales nested animation time by factor/divisor; every mode except 3 uses it.
                    this.timeScaleFactor = data[offset + 1] & 255;
                    this.timeScaleDivisor = data[offset + 2] & 255;
                    offset += 3;
                    continue;
                case 30:
                    // The signed index is doubled to reach its pair, so pairs 0-9 pass the check;
                    // index 9 gives offset 18.
                    this.anchorIndex = data[offset + 1];
                    this.anchorIndex *= 2;
                    if (this.anchorIndex < 19) {
                        x += this.anchors[this.anchorIndex + 0];
                        y += this.anchors[this.anchorIndex + 1];
                    }

                    offset += 2;
                    continue;
                case 32: {
                    // Commands 32-35 draw a sprite with the parent's mirroring; 33 toggles the
                    // horizontal flip, 34 the vertical and 35 both. The start point is added to
                    // the position, or subtracted on a mirrored axis, so offsets mirror with the
                    // parent.
                    int spriteId = data[offset + 1] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) != 0, (flags & 2) != 0, flags);
                    offset += 2;
                    continue;
                }
                case 33: {
                    int spriteId = data[offset + 1] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) == 0, (flags & 2) != 0, flags);
                    offset += 2;
                    continue;
                }
                case 34: {
                    int spriteId = data[offset + 1] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) != 0, (flags & 2) == 0, flags);
                    offset += 2;
                    continue;
                }
                case 35: {
                    int spriteId = data[offset + 1] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) == 0, (flags & 2) == 0, flags);
                    offset += 2;
                    continue;
                }
                case 36: {
                    // low 14 bits are the sprite, the top 2 bits the mirroring
                    int packed = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                    // Example: bytes 05 80 give 0x8005, which is sprite 5 with mirror value 2, a
                    // vertical toggle.
                    int spriteId = packed & 0x3fff;
                    int mirror = packed >> 14;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    if (mirror == 0) {
                        this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) != 0, (flags & 2) != 0, flags);
                    } else if (mirror == 1) {
                        this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) == 0, (flags & 2) != 0, flags);
                    } else if (mirror == 2) {
                        this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) != 0, (flags & 2) == 0, flags);
                    } else {
                        this.drawSprite(cache, index, spriteId, drawX, drawY, (flags & 1) == 0, (flags & 2) == 0, flags);
                    }

                    offset += 3;
                    continue;
                }
                // Sets the font and its glyph-width table. Commands 9 and 10 set only the font and
                // keep any earlier widths id.
                case 42:
                    fontId = data[offset + 1] & 255;
                    fontWidthsId = data[offset + 2] & 255;
                    offset += 3;
                    continue;
                case 43:
                    fontId = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                    fontWidthsId = data[offset + 3] & 255 | (data[offset + 4] & 255) << 8;
                    offset += 5;
                    continue;
                case 48: {
                    // Commands 48-51 draw a nested animation with the same mirroring rules as
                    // sprites 32-35; the mode byte selects how its time wraps in drawSubAnimation.
                    int animationId = data[offset + 1] & 255;
                    int mode = data[offset + 2] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) != 0, (flags & 2) != 0, mode);
                    offset += 3;
                    continue;
                }
                case 49: {
                    int animationId = data[offset + 1] & 255;
                    int mode = data[offset + 2] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) == 0, (flags & 2) != 0, mode);
                    offset += 3;
                    continue;
                }
                case 50: {
                    int animationId = data[offset + 1] & 255;
                    int mode = data[offset + 2] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) != 0, (flags & 2) == 0, mode);
                    offset += 3;
                    continue;
                }
                case 51: {
                    int animationId = data[offset + 1] & 255;
                    int mode = data[offset + 2] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) == 0, (flags & 2) == 0, mode);
                    offset += 3;
                    continue;
                }
                case 52: {
                    int packed = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                    // The mode byte goes through operand, replacing any value loaded by 98-100.
                    operand = data[offset + 3] & 255;
                    int animationId = packed & 0x3fff;
                    int mirror = packed >> 14;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    if (mirror == 0) {
                        this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) != 0, (flags & 2) != 0, operand);
                    } else if (mirror == 1) {
                        this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) == 0, (flags & 2) != 0, operand);
                    } else if (mirror == 2) {
                        this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) != 0, (flags & 2) == 0, operand);
                    } else {
                        this.drawSubAnimation(cache, index, animationId, drawX, drawY, originalTime, layerStart, (flags & 1) == 0, (flags & 2) == 0, operand);
                    }

                    offset += 4;
                    continue;
                }
                case 64:
                    if (!this.skipDrawing) {
                        // The colour is 24-bit RGB from three bytes, and the end point gives the
                        // rectangle's size.
                        int color = (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                        int drawX;
                        if ((flags & 1) > 0) {
                            drawX = x - startX;
                        } else {
                            drawX = x + startX;
                        }

                        int drawY;
                        if ((flags & 2) > 0) {
                            drawY = y - startY;
                        } else {
                            drawY = y + startY;
                        }

                        // With a touch test armed, this rectangle only tests the pointer position.
                        this.drawRect(drawX, drawY, endX, endY, color, false);
                    }

                    offset += 4;
                    continue;
                case 65:
                    if (!this.skipDrawing) {
                        int color = (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                        int drawX;
                        if ((flags & 1) > 0) {
                            drawX = x - startX;
                        } else {
                            drawX = x + startX;
                        }

                        int drawY;
                        if ((flags & 2) > 0) {
                            drawY = y - startY;
                        } else {
                            drawY = y + startY;
                        }

                        this.drawRect(drawX, drawY, endX, endY, color, true);
                    }

                    offset += 4;
                    continue;
                case 66:
                    if (!this.skipDrawing) {
                        int color = (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                        int drawX;
                        if ((flags & 1) > 0) {
                            drawX = x - startX;
                        } else {
                            drawX = x + startX;
                        }

                        int drawY;
                        if ((flags & 2) > 0) {
                            drawY = y - startY;
                        } else {
                            drawY = y + startY;
                        }

                        // The end point is the line's size, as for rectangles; drawLine mirrors it.
                        this.drawLine(drawX, drawY, endX, endY, color, (flags & 1) != 0, (flags & 2) != 0);
                    }

                    offset += 4;
                    continue;
                case 67:
                    ++offset;
                    continue;
                case 80: {
                    int textId = data[offset + 1] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    // operand receives the alignment: drawText treats 1 as centred, 2 as right and
                    // any other value as left.
                    operand = data[offset + 2] & 255;
                    this.drawTextCommand(cache, index, textId, drawX, drawY, endX, endY, fontId, fontWidthsId, operand, 0);
                    offset += 3;
                    continue;
                }
                case 81: {
                    int textId = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    operand = data[offset + 3] & 255;
                    this.drawTextCommand(cache, index, textId, drawX, drawY, endX, endY, fontId, fontWidthsId, operand, 0);
                    offset += 4;
                    continue;
                }
                case 82: {
                    int textId = data[offset + 1] & 255;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    operand = data[offset + 2] & 255;
                    // Commands 82 and 83 add a 16-bit right offset, which drawTextCommand uses to
                    // size the box against the view's right edge.
                    this.drawTextCommand(cache, index, textId, drawX, drawY, endX, endY, fontId, fontWidthsId, operand, data[offset + 3] & 255 | (data[offset + 4] & 255) << 8);
                    offset += 5;
                    continue;
                }
                case 83: {
                    int textId = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8;
                    int drawX;
                    if ((flags & 1) > 0) {
                        drawX = x - startX;
                    } else {
                        drawX = x + startX;
                    }

                    int drawY;
                    if ((flags & 2) > 0) {
                        drawY = y - startY;
                    } else {
                        drawY = y + startY;
                    }

                    operand = data[offset + 3] & 255;
                    this.drawTextCommand(cache, index, textId, drawX, drawY, endX, endY, fontId, fontWidthsId, operand, data[offset + 4] & 255 | (data[offset + 5] & 255) << 8);
                    offset += 6;
                    continue;
                }
                // Commands 98-100 load the operand for the commands that follow; 106-108 load the
                // upper bound used by range operator 6.
                case 98:
                    operand = data[offset + 1];
                    offset += 2;
                    continue;
                case 99:
                    operand = data[offset + 1] & 255 | data[offset + 2] << 8;
                    offset += 3;
                    continue;
                case 100:
                    operand = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 16 | data[offset + 4] << 24;
                    offset += 5;
                    continue;
                case 103: {
                    // conditionTested records that some test ran in this frame.
                    int keys = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | data[offset + 3] << 16;
                    offset += 4;
                    if (!this.isKeySet(keys)) {
                        this.conditionMet = false;
                    }

                    conditionTested = 1;
                    continue;
                }
                case 104:
                case 109:
                    if (!this.checkCondition(cache, index, data[offset + 1] & 255, data[offset + 2], operand, upperOperand, command == 109)) {
                        this.conditionMet = false;
                    }

                    conditionTested = 1;
                    offset += 3;
                    continue;
                case 105:
                case 110:
                    if (!this.checkCondition(cache, index, data[offset + 1] & 255 | (data[offset + 2] & 255) << 8, data[offset + 3], operand, upperOperand, command == 110)) {
                        this.conditionMet = false;
                    }

                    conditionTested = 1;
                    offset += 4;
                    continue;
                case 106:
                    upperOperand = data[offset + 1];
                    offset += 2;
                    continue;
                case 107:
                    upperOperand = data[offset + 1] & 255 | data[offset + 2] << 8;
                    offset += 3;
                    continue;
                case 108:
                    upperOperand = data[offset + 1] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 16 | data[offset + 4] << 24;
                    offset += 5;
                    continue;
                case 111:
                    // Argument 8 arms a touch test: the next 112 or 113 is held as pending, and
                    // the next rectangle decides whether it applies.
                    if (data[offset + 1] == 8) {
                        this.pointerTest = true;
                        this.pendingCache = null;
                    }

                    offset += 2;
                    continue;
                case 112:
                case 113:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                    // atCurrentTime is true only when the time equals the frame's start; in
                    // executeCommand only 123 checks it. When a command sets aborted, the layer
                    // stops here.
                    offset += this.executeCommand(command, cache, index, data, offset, operand, layerStart == time, time);
                    if (this.aborted) {
                        return;
                    }
                    continue;
                case 119:
                    if (conditionTested == 1) {
                        offset += this.executeCommand(119, cache, index, data, offset, operand, true, time);
                        continue;
                    }

                    offset += this.executeCommand(119, cache, index, data, offset, operand, layerStart == time, time);
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Compares the current value of a local variable id with value.
     */
    private final boolean variableEquals(AssetCache cache, int index, int variableId, int value) {
        return cache.getVariable(cache.resolve(index, 5, variableId)) == value;
    }

    // a negative operator negates the comparison
    private final boolean checkCondition(AssetCache cache, int index, int variableId, int operator, int low, int high, boolean useInitial) {
        int variable = cache.resolve(index, 5, variableId);
        int value;
        if (!useInitial) {
            value = cache.getVariable(variable);
        } else {
            // useInitial reads savedCount instead; opcodes 109 and 110 select it.
            value = cache.savedCount(variable);
        }

        // Example: operator -2, low 5, value 3. Then 3 < 5 is true, and the negation makes it
        // false. Operator 6 is an inclusive range whose bounds may come in either order; 7 and
        // unknown operators pass before negation.
        int negate = 0;
        if (operator < 0) {
            negate = 1;
            operator = -operator;
        }

        boolean result;
        switch(operator) {
            case 1:
                result = value == low;
                break;
            case 2:
                result = value < low;
                break;
            case 3:
                result = value <= low;
                break;
            case 4:
                result = value > low;
                break;
            case 5:
                result = value >= low;
                break;
            case 6:
                if (low < high) {
                    result = value >= low && value <= high;
                    break;
                }
                result = value >= high && value <= low;
                break;
            case 7:
                result = true;
                break;
            default:
                result = true;
                break;
        }

        if (negate == 1) {
            result = !result;
        }

        return result;
    }

    // returns the number of bytes the command occupies
    private final int executeCommand(int command, AssetCache cache, int index, byte[] data, int offset, int operand, boolean atCurrentTime, int time) {
        // offset now points at the first operand byte, while the returned length still counts the
        // opcode.
        ++offset;
        // In preload passes every command that depends on a condition is suppressed here; 126 does
        // not check conditionMet and still runs.
        if (this.skipDrawing) {
            this.conditionMet = false;
        }

        int length;
        switch(command) {
            case 112:
                length = 2;
                if (this.conditionMet) {
                    int variable = cache.resolve(index, 5, data[offset] & 255);
                    // While a touch test is armed the assignment is stored, not applied, and a
                    // later pending assignment replaces an earlier one.
                    if (this.pointerTest) {
                        this.pendingCache = cache;
                        this.pendingVariable = variable;
                        this.pendingValue = operand;
                    } else {
                        cache.setVariable(variable, operand);
                    }
                }
                break;
            case 113:
                length = 3;
                if (this.conditionMet) {
                    int variable = cache.resolve(index, 5, data[offset] & 255 | (data[offset + 1] & 255) << 8);
                    if (this.pointerTest) {
                        this.pendingCache = cache;
                        this.pendingVariable = variable;
                        this.pendingValue = operand;
                    } else {
                        cache.setVariable(variable, operand);
                    }
                }
                break;
            case 114:
                length = 2;
                if (this.conditionMet) {
                    int variable = cache.resolve(index, 5, data[offset] & 255);
                    cache.setVariable(variable, cache.getVariable(variable) + operand);
                }
                break;
            case 115:
                length = 3;
                if (this.conditionMet) {
                    int variable = cache.resolve(index, 5, data[offset] & 255 | (data[offset + 1] & 255) << 8);
                    cache.setVariable(variable, cache.getVariable(variable) + operand);
                }
                break;
            case 116:
                length = 1;
                if (this.conditionMet) {
                    this.finished = true;
                }
                break;
            case 117: {
                int variableId = data[offset] & 255 | (data[offset + 1] & 255) << 8;
                length = 3;
                // Runs only if bit 4, 256, 4096 or 8192 was pressed. Bits 4 (key 2) and 4096
                // decrement down to 0, and they win when pressed together with an increment key.
                // Bits 256 (key 8) and 8192 increment up to operand-1; with operand 5, value 4
                // stays 4.
                if (this.conditionMet && (this.keysPressed & 0x3104) != 0) {
                    int variable = cache.resolve(index, 5, variableId);
                    int value = cache.getVariable(variable);
                    if ((this.keysPressed & 0x1004) != 0) {
                        if (value > 0) {
                            cache.setVariable(variable, value - 1);
                        }
                        break;
                    }

                    if ((this.keysPressed & 0x2100) != 0 && value < operand - 1) {
                        cache.setVariable(variable, value + 1);
                    }
                }
                break;
            }
            case 118: {
                int variableId = data[offset] & 255 | (data[offset + 1] & 255) << 8;
                length = 3;
                // Same as 117, with bits 16 (key 4) and 16384 decrementing and bits 64 (key 6) and
                // 32768 incrementing.
                if (this.conditionMet && (this.keysPressed & 0xc050) != 0) {
                    int variable = cache.resolve(index, 5, variableId);
                    int value = cache.getVariable(variable);
                    if ((this.keysPressed & 0x4010) != 0) {
                        if (value > 0) {
                            cache.setVariable(variable, value - 1);
                        }
                        break;
                    }

                    if ((this.keysPressed & 0x8040) != 0 && value < operand - 1) {
                        cache.setVariable(variable, value + 1);
                    }
                }
                break;
            }
            case 119:
                if (this.conditionMet) {
                    // The operand is the sound id; queueSound only records the stream.
                    this.queueSound(cache, index, operand);
                }

                length = 1;
                break;
            case 120:
                if (this.conditionMet) {
                    // Turns later sounds on or off; a sound already queued still plays, since
                    // playPendingSound does not check this flag.
                    this.soundEnabled = operand != 0;
                }

                length = 1;
                break;
            case 121:
                if (this.conditionMet) {
                    this.aborted = true;
                }

                length = 1;
                break;
            case 122:
                length = 1;
                if (this.conditionMet) {
                    this.resetRequested = true;
                }
                break;
            case 123:
                length = 1;
                // Preloads upcoming frames of this animation once, at the frame start. It cannot
                // start in a preload pass, because skipDrawing has already cleared conditionMet.
                if (this.conditionMet && atCurrentTime) {
                    int frameStep = this.getFrameLength(cache, index);
                    int frameCount = this.getFrameCount(cache, index);
                    // A frame count of 65535 counts as 50 frames here.
                    if (frameCount == 65535) {
                        frameCount = 50;
                    }

                    int span = frameCount * frameStep;
                    if (operand > 0) {
                        int limit = time + operand * frameStep + 1;
                        if (limit > span * frameStep) {
                            limit = span * frameStep;
                        }
                        span = limit;
                    }

                    this.skipDrawing = true;

                    // Example: step 2, 10 frames, operand 0, time 4 gives span 20 and visits 23,
                    // 21 and so on down to 5, latest first. skipDrawing is switched off
                    // afterwards, so the rest of the current frame draws normally.
                    for(int preloadTime = time + (span - 1); preloadTime >= time; preloadTime -= frameStep) {
                        cache.endFrame();
                        this.drawAnimation(data, preloadTime, 0, 0, 0, cache, index);
                    }

                    this.skipDrawing = false;
                }
                break;
            case 124:
                length = 1;
                if (this.conditionMet) {
                    this.signalled = true;
                }
                break;
            case 125: {
                length = 1;
                // Resource type 2 is a string; an unknown id leaves selectedText unchanged.
                int stringIndex = cache.resolve(index, 2, operand);
                if (stringIndex == -1 || !this.conditionMet) {
                    break;
                }

                this.selectedText = cache.getValue(stringIndex);
                break;
            }
            case 126: {
                length = 1;
                int stringIndex = cache.resolve(index, 2, operand);
                if (stringIndex == -1) {
                    break;
                }

                String name = cache.getValue(stringIndex);
                // Aborts the layer when the canvas flag with this name is 0.
                if (this.canvas.getFlag(name) == 0) {
                    this.aborted = true;
                }
                break;
            }
            default:
                length = 1;
                break;
        }

        return length;
    }

    /**
     * Records the sound for playPendingSound. Nothing happens while sounds are off, or when the id
     * or the stream is unavailable; a second call before playback replaces the stream.
     */
    private final void queueSound(AssetCache cache, int index, int soundId) {
        if (!this.soundEnabled) {
            return;
        }

        int soundIndex = cache.resolve(index, 4, soundId);
        if (soundIndex == -1) {
            return;
        }

        this.soundStream = cache.openStream(soundIndex);
        if (this.soundStream == null) {
            return;
        }

        this.soundPending = true;
    }

    /**
     * Draws a nested animation at x,y, with its time measured from startTime. Resource type 1
     * gives its index. If it lives in another package, that slot is activated and the package's
     * active cache is used for both the data and the nested draw.
     */
    private final void drawSubAnimation(AssetCache cache, int index, int animationId, int x, int y, int time, int startTime, boolean flipX, boolean flipY, int mode) {
        int animationIndex = cache.resolve(index, 1, animationId);
        if (animationIndex == -1) {
            return;
        }

        int slot = cache.getExternalSlot(animationIndex);
        if (slot >= 0) {
            animationIndex = this.packageManager.activateSlot(slot);
            if (animationIndex < 0) {
                return;
            }

            cache = this.packageManager.getActiveResource();
        }

        byte[] data = cache.acquire(animationIndex, 0);
        if (data == null) {
            return;
        }

        int subFlags = 0;
        if (flipX) {
            subFlags |= 1;
        }

        if (flipY) {
            subFlags |= 2;
        }

        // Scaling example: elapsed 10, factor 3, divisor 2 gives 15.
        int elapsed = time - startTime;
        if (mode != 3 && this.timeScaleDivisor > 0) {
            elapsed = elapsed * this.timeScaleFactor / this.timeScaleDivisor;
        }

        int frameCount = data[8] & 255 | (data[9] & 255) << 8;
        int frameLength = data[10] & 255 | (data[11] & 255) << 8;
        // A frame count of 65535 means the mode does not wrap the time.
        if (frameCount != 65535) {
            int total = frameCount * frameLength;
            // 0: play once, 1: hold last frame, 2: loop, 3: stretch over the parent frame
            if (mode < 4) {
                switch(mode) {
                    case 0:
                        // Mode 0 past the end gives -1, so the nested animation disappears.
                        if (elapsed >= total) {
                            elapsed = -1;
                        }
                        break;
                    case 1:
                        if (elapsed >= total) {
                            elapsed = total - 1;
                        }
                        break;
                    case 2:
                        if (total > 0) {
                            // Example: total 12, elapsed 29 gives 5.
                            elapsed %= total;
                        }
                        break;
                    case 3:
                        // Example: elapsed 3 within a parent frame of 6 and a total of 20 gives
                        // 10, half way through.
                        elapsed = elapsed * total / this.frameDuration;
                        break;
                    default:
                        break;
                }
            }
        }

        if (elapsed >= 0) {
            this.drawAnimation(data, elapsed, x, y, subFlags, cache, animationIndex);
        }

        // Released on the cache the data came from, which may be the other package's.
        cache.release(animationIndex);
    }

    /**
     * Draws a sprite or, while preloading, only asks the cache to load it; sprite ids resolve as
     * resource type 0 and may redirect to another package.
     */
    private final void drawSprite(AssetCache cache, int index, int spriteId, int x, int y, boolean flipX, boolean flipY, int flags) {
        int spriteIndex = cache.resolve(index, 0, spriteId);
        if (spriteIndex == -1) {
            return;
        }

        int slot = cache.getExternalSlot(spriteIndex);
        if (slot >= 0) {
            spriteIndex = this.packageManager.activateSlot(slot);
            if (spriteIndex < 0) {
                return;
            }

            cache = this.packageManager.getActiveResource();
        }

        // Attributes are indexed by the sprite before any flipped substitute, with five shorts per
        // sprite. Entries 0 and 1 are the offsets when unflipped, and 2 and 3 the offsets when
        // mirrored on that axis.
        int offsetBase = spriteIndex * 5;
        // indexFor may give a separate pre-mirrored image, which is then drawn without a transform
        // below.
        int flippedIndex = cache.indexFor(spriteIndex, flipX, flipY);
        if (flippedIndex != -1) {
            spriteIndex = flippedIndex;
        }

        if (this.preloading) {
            cache.preload(spriteIndex);
            return;
        }

        byte[] data = cache.acquire(spriteIndex, 1);
        if (data == null) {
            return;
        }

        if (!this.skipDrawing) {
            // If no image can be made, the data is released and nothing is drawn.
            Image image = cache.createImage(data, spriteIndex);
            if (image == null) {
                cache.release(spriteIndex);
                return;
            }

            short[] offsets = cache.getAttributes();
            int drawX;
            if (!flipX) {
                drawX = x + offsets[offsetBase + 0];
            } else {
                drawX = x + offsets[offsetBase + 2];
            }

            int drawY;
            if (!flipY) {
                drawY = y + offsets[offsetBase + 1];
            } else {
                drawY = y + offsets[offsetBase + 3];
            }

            // Mirrored parents move the anchor to the right or bottom edge.
            int horizontal;
            if ((flags & 1) > 0) {
                horizontal = Graphics.RIGHT;
            } else {
                horizontal = Graphics.LEFT;
            }

            int anchor;
            if ((flags & 2) > 0) {
                anchor = horizontal | Graphics.BOTTOM;
            } else {
                anchor = horizontal | Graphics.TOP;
            }

            if (flippedIndex == -1) {
                this.drawImage(image, drawX, drawY, anchor, flipX, flipY);
            } else {
                this.drawImage(image, drawX, drawY, anchor, false, false);
            }
        }

        cache.release(spriteIndex);
    }

    /**
     * Draws a string resource in a box of width x height, using a font image and an optional
     * glyph-width table. An unresolved id, a null string, or no font set yet (-1) skips the
     * command. The widths id resolves in the original cache even when the font came from another
     * package.
     */
    private final void drawTextCommand(AssetCache cache, int index, int stringId, int x, int y, int width, int height, int fontId, int widthsId, int align, int rightOffset) {
        int stringIndex = cache.resolve(index, 2, stringId);
        if (stringIndex == -1) {
            return;
        }

        String text = cache.getValue(stringIndex);
        if (text == null) {
            return;
        }

        if (fontId == -1) {
            return;
        }

        int fontIndex = cache.resolve(index, 3, fontId);
        if (fontIndex == -1) {
            return;
        }

        AssetCache fontCache = cache;
        int fontSlot = cache.getExternalSlot(fontIndex);
        if (fontSlot >= 0) {
            fontIndex = this.packageManager.activateSlot(fontSlot);
            if (fontIndex < 0) {
                return;
            }

            fontCache = this.packageManager.getActiveResource();
        }

        AssetCache widthsCache = cache;
        int widthsIndex = -1;
        if (widthsId != -1) {
            widthsIndex = widthsCache.resolve(index, 7, widthsId);
            if (widthsIndex == -1) {
                return;
            }

            int widthsSlot = widthsCache.getExternalSlot(widthsIndex);
            if (widthsSlot >= 0) {
                widthsIndex = this.packageManager.activateSlot(widthsSlot);
                if (widthsIndex < 0) {
                    return;
                }

                widthsCache = this.packageManager.getActiveResource();
            }
        }

        // Preloading requests the font and widths but acquires nothing.
        if (this.preloading) {
            fontCache.preload(fontIndex);
            if (widthsIndex != -1) {
                widthsCache.preload(widthsIndex);
            }
            return;
        }

        byte[] fontData = fontCache.acquire(fontIndex, 1);
        if (fontData == null) {
            return;
        }

        Image image = fontCache.createImage(fontData, fontIndex);
        if (image == null) {
            fontCache.release(fontIndex);
            return;
        }

        byte[] widths = null;
        if (widthsIndex != -1) {
            // Widths are acquired even in a pass that skips drawing, and released at the end.
            widths = widthsCache.acquire(widthsIndex, 0);
        }

        if (!this.skipDrawing) {
            if (rightOffset > 0) {
                // Example: width 255, rightOffset 40 and alignRight 208 give 423.
                width = width - rightOffset + this.alignRight;
            }

            this.drawText(text, image, widths, x, y, width, height, align);
        }

        fontCache.release(fontIndex);
        if (widths != null) {
            widthsCache.release(widthsIndex);
        }
    }

    /**
     * The end point is the start plus the size minus one on each axis; x 10 with size 5 ends at
     * 14. Mirroring swaps the coordinates on that axis only, so (10,20)-(14,22) with flipX becomes
     * (14,20)-(10,22).
     */
    private final void drawLine(int x, int y, int endX, int endY, int color, boolean flipX, boolean flipY) {
        int lineEndX = endX + (x - 1);
        int lineEndY = endY + (y - 1);
        if (flipX) {
            int swap = x;
            x = lineEndX;
            lineEndX = swap;
        }

        if (flipY) {
            int swap = y;
            y = lineEndY;
            lineEndY = swap;
        }

        this.graphics.setColor(color);
        this.graphics.drawLine(x, y, lineEndX, lineEndY);
    }

    private final void drawRect(int x, int y, int width, int height, int color, boolean filled) {
        // Zero or negative sizes draw nothing and leave an armed touch test waiting for the next
        // rectangle.
        if (width > 0 && height > 0) {
            // in pointer test mode the rectangle is a touch area, not drawn
            if (this.pointerTest) {
                if (this.canvas.isPointerIn(x, y, width, height) && this.pendingCache != null) {
                    this.pendingCache.setVariable(this.pendingVariable, this.pendingValue);
                }

                // A touch test uses up exactly one rectangle, whether or not the pointer was
                // inside.
                this.pointerTest = false;
                return;
            }

            if (!filled) {
                this.graphics.setColor(color);
                this.graphics.drawRect(x, y, width, height);
            } else {
                this.graphics.setColor(color);
                this.graphics.fillRect(x, y, width, height);
            }

        }
    }

    private final void drawImage(Image image, int x, int y, int anchor, boolean flipX, boolean flipY) {
        // Converts a right or bottom anchor into a top-left position, so drawRegion always gets
        // TOP | LEFT.
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= image.getWidth();
        }

        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= image.getHeight();
        }

        int drawAnchor = Graphics.TOP | Graphics.LEFT;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (!flipX && !flipY) {
            // A Y mirror is TRANS_MIRROR_ROT180, and both mirrors are TRANS_ROT180.
            this.graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_NONE, x, y, drawAnchor);
        } else if (flipX) {
            if (flipY) {
                this.graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, x, y, drawAnchor);
            } else {
                this.graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x, y, drawAnchor);
            }
        } else {
            this.graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y, drawAnchor);
        }

    }

    // the font image is a 16x8 grid of glyphs starting at the space character
    private final void drawText(String text, Image image, byte[] widths, int x, int y, int maxWidth, int height, int align) {
        // Glyph index is the character minus 32, with column glyph&15 and row glyph>>4. 'A' (65)
        // becomes glyph 33 at column 1, row 2. Characters outside space..U+009F are skipped.
        int glyphWidth = image.getWidth() / 16;
        int glyphHeight = image.getHeight() / 8;
        int length = text.length();
        int lineStartX = x;
        int bottomY = height + y;
        // A box no wider than one glyph turns wrapping off: text is drawn as given, starting a new
        // line at each newline, without alignment.
        if (maxWidth <= glyphWidth) {
            for(int position = 0; position < length; ++position) {
                char character = text.charAt(position);
                if (character == '\n') {
                    y += glyphHeight;
                    x = lineStartX;
                } else if (character >= ' ' && character < '\u00a0') {
                    char glyph = (char)(character - 32);
                    if (widths != null) {
                        // A widths table gives each glyph's advance and the width of its drawn
                        // cell; without one every glyph uses the full cell.
                        this.graphics.drawRegion(image, (glyph & 15) * glyphWidth, (glyph >> 4) * glyphHeight, widths[glyph], glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        x += widths[glyph];
                    } else {
                        this.graphics.drawRegion(image, (glyph & 15) * glyphWidth, (glyph >> 4) * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        x += glyphWidth;
                    }
                }
            }

            return;
        }

        // Wrapping path: each line is measured, aligned and drawn, then the break character and
        // any spaces that follow it are skipped.
        int position = 0;

        while(length > 0) {
            int lineLength = this.measureLine(text, position, maxWidth, widths, glyphWidth);
            // A word wider than the box makes measureLine return -1, and the rest of the text is
            // not drawn.
            if (lineLength == -1) {
                return;
            }

            length -= lineLength;
            int lineWidth = 0;
            if (widths != null) {
                for(int count = 0; count < lineLength; ++count) {
                    char character = text.charAt(position + count);
                    if (character >= ' ' && character < '\u00a0') {
                        lineWidth += widths[character - 32];
                    }
                }
            } else {
                lineWidth = lineLength * glyphWidth;
            }

            int indent;
            if (align == 1) {
                indent = (maxWidth - lineWidth) / 2;
            } else if (align == 2) {
                indent = maxWidth - lineWidth;
            } else {
                indent = 0;
            }

            if (indent < 0) {
                indent = 0;
            }

            int drawX = x + indent;

            for(int count = 0; count < lineLength; ++count) {
                char character = text.charAt(position);
                ++position;
                if (character >= ' ' && character < '\u00a0') {
                    char glyph = (char)(character - 32);
                    if (widths != null) {
                        this.graphics.drawRegion(image, (glyph & 15) * glyphWidth, (glyph >> 4) * glyphHeight, widths[glyph], glyphHeight, Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.LEFT);
                        drawX += widths[glyph];
                    } else {
                        this.graphics.drawRegion(image, (glyph & 15) * glyphWidth, (glyph >> 4) * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.LEFT);
                        drawX += glyphWidth;
                    }
                }
            }

            y += glyphHeight;
            // Skips the space or newline that ended the line; at the end of the text this drives
            // length to zero or below and the loop ends.
            ++position;
            --length;

            // skip the spaces at the start of the next line
            for(; length > 0 && text.charAt(position) == ' '; --length, ++position) {
            }
        }
    }

    // returns how many characters from start fit on one line, or -1
    private final int measureLine(String text, int start, int maxWidth, byte[] widths, int glyphWidth) {
        int fitting = -1;
        int searchFrom = start;
        if (widths == null) {
            // Without a widths table, widths are counted in characters, so maxWidth becomes a
            // character count.
            maxWidth /= glyphWidth;
        }

        while(true) {
            int spaceIndex = text.indexOf(' ', searchFrom);
            int newlineIndex = text.indexOf('\n', searchFrom);
            if (spaceIndex == -1) {
                spaceIndex = text.length();
            }

            if (newlineIndex == -1) {
                newlineIndex = text.length();
            }

            int toSpace = spaceIndex - start;
            int toNewline = newlineIndex - start;
            int spaceWidth;
            int newlineWidth;
            if (widths == null) {
                spaceWidth = toSpace;
                newlineWidth = toNewline;
            } else {
                spaceWidth = 0;

                for(int position = start; position < toSpace + start; ++position) {
                    char character = text.charAt(position);
                    if (character >= ' ' && character < '\u00a0') {
                        spaceWidth += widths[character - 32];
                    } else {
                        // Characters outside the glyph range count as a full cell.
                        spaceWidth += glyphWidth;
                    }
                }

                newlineWidth = 0;

                for(int position = start; position < toNewline + start; ++position) {
                    char character = text.charAt(position);
                    if (character >= ' ' && character < '\u00a0') {
                        newlineWidth += widths[character - 32];
                    } else {
                        newlineWidth += glyphWidth;
                    }
                }
            }

            // When neither the text up to the next space nor the text up to the next newline fits,
            // the last fitting space position is returned, or -1 if there is none.
            if (spaceWidth > maxWidth && newlineWidth > maxWidth) {
                return fitting;
            }

            // Reaching the newline first ends the line there. The remaining case is a space before
            // the newline, which is remembered as fitting before the search moves past it. Example
            // with 3 characters per line and "ab cd": the first round remembers 2, the second
            // finds nothing fits and returns 2.
            if (toNewline < toSpace) {
                return toNewline;
            }

            if (toSpace >= toNewline) {
                return toNewline;
            }

            fitting = toSpace;
            searchFrom = toSpace + 1 + start;
        }
    }

    /**
     * Maps a key code to one bit: keypad 0-9 give bits 1 to 512, star 1024 and pound 2048. The
     * layout tables below map further codes to bits 4096 to 262144 and replace the keypad bit on a
     * match. Unmapped codes give 0.
     */
    protected int getKeyMask(int keyCode) {
        int layout = this.packageManager.getKeyLayout();
        int mask = 0;
        switch(keyCode) {
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_NUM0:
                mask = 1;
                break;
            case Canvas.KEY_NUM1:
                mask = 2;
                break;
            case Canvas.KEY_NUM2:
                mask = 4;
                break;
            case Canvas.KEY_NUM3:
                mask = 8;
                break;
            case Canvas.KEY_NUM4:
                mask = 16;
                break;
            case Canvas.KEY_NUM5:
                mask = 32;
                break;
            case Canvas.KEY_NUM6:
                mask = 64;
                break;
            case Canvas.KEY_NUM7:
                mask = 128;
                break;
            case Canvas.KEY_NUM8:
                mask = 256;
                break;
            case Canvas.KEY_NUM9:
                mask = 512;
                break;
            default:
                break;
        }

        // soft and direction keys differ between device families
        if (layout == 0) {
            switch(keyCode) {
                case -21:
                    mask = 262144;
                    break;
                case -20:
                    mask = 131072;
                    break;
                case -14:
                    mask = 65536;
                    break;
                case -13:
                    mask = 32768;
                    break;
                case -12:
                    mask = 16384;
                    break;
                case -11:
                    mask = 8192;
                    break;
                case -10:
                    mask = 4096;
                    break;
                default:
                    break;
            }
        } else if (layout == 2) {
            switch(keyCode) {
                case -22:
                    mask = 262144;
                    break;
                case -21:
                    mask = 131072;
                    break;
                case -20:
                    mask = 65536;
                    break;
                case -6:
                    mask = 8192;
                    break;
                case -5:
                    mask = 32768;
                    break;
                case -2:
                    mask = 16384;
                    break;
                case -1:
                    mask = 4096;
                    break;
                default:
                    break;
            }
        } else if (layout == 3) {
            switch(keyCode) {
                case 1:
                    mask = 4096;
                    break;
                case 2:
                    mask = 16384;
                    break;
                case 5:
                    mask = 32768;
                    break;
                case 6:
                    mask = 8192;
                    break;
                case 20:
                    mask = 65536;
                    break;
                case 21:
                    mask = 131072;
                    break;
                case 22:
                    mask = 262144;
                    break;
                default:
                    break;
            }
        } else if (layout == 5) {
            // Layout 5 maps two character codes to each bit.
            switch(keyCode) {
                case 98:
                case 118:
                    mask = 8192;
                    break;
                case 100:
                case 102:
                    mask = 16384;
                    break;
                case 103:
                case 104:
                    mask = 65536;
                    break;
                case 106:
                case 107:
                    mask = 32768;
                    break;
                case 111:
                case 112:
                    mask = 262144;
                    break;
                case 113:
                case 119:
                    mask = 131072;
                    break;
                case 116:
                case 122:
                    mask = 4096;
                    break;
                default:
                    break;
            }
        } else {
            // Every layout other than 0, 2, 3 and 5 uses this table.
            switch(keyCode) {
                case -203:
                case -7:
                    mask = 262144;
                    break;
                case -202:
                case -6:
                    mask = 131072;
                    break;
                case -5:
                    mask = 65536;
                    break;
                case -4:
                    mask = 32768;
                    break;
                case -3:
                    mask = 16384;
                    break;
                case -2:
                    mask = 8192;
                    break;
                case -1:
                    mask = 4096;
                    break;
                default:
                    break;
            }
        }

        return mask;
    }
}
