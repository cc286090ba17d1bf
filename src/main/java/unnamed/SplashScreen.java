package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameCanvas;
import quickgame.client.GameScreen;

/**
 * Timed splash screen that shows a sequence of images followed by
 * a logo animation, then switches to the next screen.
 */
public final class SplashScreen implements GameScreen {

    /** Current state: timed frames (0), logo animation (1), switch screen (2), or static logo (3). */
    byte state;

    /** Timestamp used for timed transitions between splash images. */
    long startTime;

    /** Sequence of timed splash images (one slot). */
    Image[] splashFrames = new Image[1];

    /** Logo animation frames (4 frames). */
    Image[] logoFrames = new Image[4];

    /** Frame counter for the logo animation sequence. */
    int frameCounter;

    /** Logo image drawn under the later animation frames. */
    Image logoImage;

    /** Cached screen width for rendering calculations. */
    int width;

    /** Cached screen height for rendering calculations. */
    int height;

    /** Reference to the game canvas for rendering and state transitions. */
    GameCanvas canvas;

    /**
     * Loads the logo images and starts the logo animation.
     * @param canvas the game canvas
     */
    public final void start(GameCanvas canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
        this.canvas = canvas;
        for (int i = 0; i < 4; i++) {
            logoFrames[i] = GameCanvas.loadImage("/gilbu_" + i + ".png");
        }
        logoImage = GameCanvas.loadImage("/gil.png");
        // start goes straight to the logo animation, so the timed frames of state 0 are not used
        // from here.
        state = 1;
        canvas.onScreenLoaded();
    }

    /** Releases splash screen images to free memory. */
    public final void release() {
        splashFrames = null;
        logoFrames = null;
    }

    /**
     * Updates the splash screen by one frame, cycling through the logo
     * animation sequence and switching to the next screen when finished.
     * @param keyCode unused
     */
    public final void update(int keyCode) {
        switch (state) {
            case 0: //timed splash frames
                if (System.currentTimeMillis() - startTime >= 2000) {
                    splashFrames = null;
                    System.gc();
                    // After the timed frames, the logo animation runs only if a logo image is
                    // present; otherwise the next screen is shown.
                    if (logoImage != null) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                } else {
                    width = canvas.screenWidth;
                    height = canvas.screenHeight;
                    paint(canvas.getBufferGraphics());
                }
                break;
            case 1: //logo animation
                // The counter is advanced before painting. The switch happens after frame 44, so
                // with the 50 ms sleep the animation lasts at least about 2.2 seconds.
                frameCounter++;
                width = canvas.screenWidth;
                height = canvas.screenHeight;
                paint(canvas.getBufferGraphics());
                if (frameCounter > 43) {
                    frameCounter = 0;
                    // The logo images are dropped before the switch so the next screen can reuse
                    // the memory.
                    logoFrames = null;
                    logoImage = null;
                    System.gc();
                    state = 2;
                }
                try {
                    Thread.sleep(50);
                } catch (Exception exception) {
                }
                return;
            case 2: //switch to the next screen
                ((GameMIDlet) canvas.getMIDlet()).switchScreen((byte) 0);
                break;
            case 3: //logo shown on white for two seconds
                if (System.currentTimeMillis() - startTime >= 2000) {
                    ((GameMIDlet) canvas.getMIDlet()).switchScreen((byte) 0);
                } else {
                    Graphics g2d = canvas.getBufferGraphics();
                    int screenWidth = canvas.screenWidth;
                    int screenHeight = canvas.screenHeight;
                    g2d.setColor(16777215);
                    g2d.fillRect(0, 0, screenWidth, screenHeight);
                    g2d.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
        }
    }

    /**
     * Renders the current splash screen state: displays the current
     * splash frame or the logo animation frame.
     * @param g2d the graphics context
     */
    public final void paint(Graphics g2d) {
        switch (state) {
            case 0: //timed splash frames
                long elapsed = System.currentTimeMillis() - startTime;
                // Each splash image lasts 2000 ms, and only index 0 exists. For example, 1500 ms
                // elapsed gives frame 0.
                int frameIndex = (int) (elapsed / 2000);
                if (frameIndex < 1) {
                    if (splashFrames[frameIndex] != null) {
                        fillScreen(g2d, 16777215);
                        g2d.drawImage(splashFrames[frameIndex], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // A missing image moves startTime back by the rest of its 2000 ms. With
                        // 500 ms elapsed it moves back 1500 ms, so update sees 2000 ms and moves
                        // on.
                        startTime -= (frameIndex + 1) * 2000 - elapsed;
                    }
                }
                break;
            case 1: //logo animation
                drawFrame(g2d);
                break;
        }
    }

    /**
     * Fills the entire screen with a solid color.
     * @param g2d the graphics context
     * @param color the RGB fill color
     */
    private void fillScreen(Graphics g2d, int color) {
        g2d.setColor(color);
        g2d.fillRect(0, 0, width, height);
    }

    /**
     * Draws the current logo animation frame based on the frame counter.
     * @param g2d the graphics context
     */
    private void drawFrame(Graphics g2d) {
        try {
            // Clear the screen to a green background.
            fillScreen(g2d, 6467659);

            g2d.setClip(0, 0, width, height);

            // Counters 1 to 5 show plain green and 6 to 7 show two tinted quadrants. 8 to 11 show
            // fixed pixel squares, 12 to 13 show logoFrames[0], and 14 shows logoFrames[1]. From
            // 15 on the logo is drawn alone, with frames 2 and 3 added at 19 to 22.
            if (frameCounter < 6) {
                return;
            }

            if (frameCounter < 8) {
                g2d.setColor(7584341);
                g2d.fillRect(0, 0, width >> 1, height >> 1);
                g2d.setColor(8963946);
                g2d.fillRect(width >> 1, height >> 1, width >> 1, height >> 1);
                return;
            }

            if (frameCounter < 10) {
                g2d.setColor(9817705);
                // These squares use fixed pixel positions and do not scale with width or height.
                g2d.fillRect(80, 15, 80, 80);
                g2d.setColor(6665805);
                g2d.fillRect(0, 96, 80, 80);
                g2d.setColor(7584341);
                g2d.fillRect(81, 16, 80, 80);
                return;
            }

            if (frameCounter < 12) {
                g2d.setColor(7584341);
                g2d.fillRect(0, 0, 70, 70);
                g2d.setColor(7584341);
                g2d.fillRect(71, 71, 70, 70);
                g2d.setColor(7584341);
                g2d.fillRect(0, 142, 70, 70);
                return;
            }

            if (frameCounter < 14) {
                if (logoFrames[0] != null) {
                    fillScreen(g2d, 16777215);
                    g2d.drawImage(logoFrames[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }

            if (frameCounter < 15) {
                if (logoFrames[1] != null) {
                    fillScreen(g2d, 16777215);
                    g2d.drawImage(logoFrames[1], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }

            // Logo on white, with the later frames drawn over it.
            fillScreen(g2d, 16777215);
            if (logoImage != null) {
                g2d.drawImage(logoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (frameCounter < 19) {
                return;
            }

            if (frameCounter < 21) {
                if (logoFrames[2] != null) {
                    g2d.drawImage(logoFrames[2], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }

            if (frameCounter < 23 && logoFrames[3] != null) {
                g2d.drawImage(logoFrames[3], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception e) {
            // An exception skips the rest of this frame only, for example after release() has
            // cleared logoFrames.
            e.printStackTrace();
            return;
        }
    }
}
