package quickgame.client;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import quickgame.client.util.ConfigFile;

/** A frame animation: a horizontal strip of square frames in "/anim/<name>.png", with its own frame and position. */
public class Animation {
	public int frame, frameCount, x, y;

	/** Loaded strips by name, shared by all instances. */
	private static Hashtable images = new Hashtable();
	/** Drawing offsets from "/anim.s" (key = name, values dx,dy); null when the file is missing. */
	private static ConfigFile offsets;
	private static boolean offsetsRead;

	private Image image;
	private int width, height;
	private int dx, dy;

	/**
	 * Frames are square with the strip's height as their side, so a 96x32 strip gives 3 frames of
	 * 32x32.
	 */
	private Animation(String name, Image image) {
		this.image = image;
		this.height = image.getHeight();
		this.width = this.height;
		this.frameCount = image.getWidth() / this.height;
		if (this.frameCount == 0) {
			// narrower than high: one frame, the whole image
			this.frameCount = 1;
			this.width = image.getWidth();
		}
		// Frames that are not square can only be drawn correctly with explicit offsets in /anim.s.
		ConfigFile config = getOffsets();
		String[] offset = config != null ? config.getValues(name) : null;
		if (offset != null && offset.length >= 2) {
			// A value in /anim.s that is not a number throws NumberFormatException from here.
			this.dx = Integer.parseInt(offset[0]);
			this.dy = Integer.parseInt(offset[1]);
		} else {
			// The default anchor is the bottom centre of the frame, so a 32x32 frame for (x, y) is
			// drawn from (x - 16, y - 32).
			this.dx = -this.width / 2;
			this.dy = -this.height;
		}
	}

	/** A new animation at frame 0, or null when "/anim/<name>.png" is missing. The flag is not used. */
	public static Animation load(String name, boolean role) {
		Image image = getImage(name);
		if (image == null) {
			return null;
		}
		return new Animation(name, image);
	}

	/** Puts the strip of the named animation in the cache; nothing happens if it is missing. */
	public static void preload(String name, boolean role) {
		getImage(name);
	}

	public static void clearCache() {
		images.clear();
	}

	/** Draws the current frame (the last one when frame is past the end) anchored at (x, y). */
	public void draw(int x, int y, Graphics g) {
		int f = this.frame;
		if (f >= this.frameCount) {
			f = this.frameCount - 1;
		}
		if (f < 0) {
			f = 0;
		}
		g.drawRegion(this.image, f * this.width, 0, this.width, this.height, Sprite.TRANS_NONE,
				x + this.dx, y + this.dy, Graphics.TOP | Graphics.LEFT);
	}

	/** Next frame; stops at frameCount. */
	public void advance() {
		// The frame can reach frameCount, one past the last frame, and draw clamps it. frame ==
		// frameCount therefore marks an animation that has played to its end.
		if (this.frame < this.frameCount) {
			this.frame++;
		}
	}

	/** Next frame; back to 0 after the last one. */
	public void advanceLooping() {
		this.frame++;
		if (this.frame >= this.frameCount) {
			this.frame = 0;
		}
	}

	private static Image getImage(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				// A strip that fails to load is not cached, so every later call tries to load it
				// again.
				image = Image.createImage("/anim/" + name + ".png");
				images.put(name, image);
			} catch (Exception e) {
				return null;
			}
		}
		return image;
	}

	/**
	 * This is synchronized so that the file is read at most once even when two threads ask for it.
	 */
	private static synchronized ConfigFile getOffsets() {
		if (!offsetsRead) {
			// The flag is set before the attempt, so a missing file is tried only once.
			offsetsRead = true;
			try {
				offsets = new ConfigFile("/anim.s");
			} catch (IOException e) {
				// no /anim.s: every animation uses the default anchor
			}
		}
		return offsets;
	}
}
