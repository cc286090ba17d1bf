package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import quickgame.client.GameCanvas;

/** A tile map: tile layers, the collision grid, the camera, and the drawing of the map with its actors. */
public final class GameMap {

	/**
	 * Tiles are 24 px square; the map's pixel size, the tile sheet layout and the visible range
	 * all derive from it.
	 */
	private static final int TILE = 24;

	// reach of findPath: paths of up to 10 steps (PathFinder needs a range below 12)
	private static final int PATH_RANGE = 11;

	// most cells spreadReach can record for PATH_RANGE: a cell at distance d
	// is improved at most 11 - d times, 11 + sum(4d * (11 - d), d = 1..10)
	private static final int REACH_SIZE = 891;

	public String name;

	public int cols, rows;

	public int pixelWidth, pixelHeight;

	public int layerCount;

	// the tile written over an opened chest
	public byte emptyTile;

	// [row][col]: 0 open, 1 blocked
	public byte[][] blockGrid;

	private RpgGame game;

	// [layer][row][col], tile 0 is not drawn
	private byte[][][] layers;

	private Image tiles;

	private int tileCount;

	private int viewWidth, viewHeight;

	private byte[][] highlight;

	private PathFinder pathFinder;

	private byte[][] reach;

	public GameMap(String name, RpgGame game) {
		this.game = game;
		String path = "/map/" + name + ".dat";
		InputStream stream = this.getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new RuntimeException("missing " + path);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			this.name = in.readUTF();
			// Sizes are read as signed bytes, so a map is at most 127 tiles each way.
			this.cols = in.readByte();
			this.rows = in.readByte();
			this.layerCount = in.readByte();
			this.emptyTile = in.readByte();
			// File order: every layer row by row, one byte per cell, then the block grid in the
			// same order.
			this.layers = new byte[this.layerCount][this.rows][this.cols];
			for (int layer = 0; layer < this.layerCount; ++layer) {
				for (int row = 0; row < this.rows; ++row) {
					in.readFully(this.layers[layer][row]);
				}
			}
			this.blockGrid = new byte[this.rows][this.cols];
			for (int row = 0; row < this.rows; ++row) {
				in.readFully(this.blockGrid[row]);
			}
		} catch (IOException e) {
			throw new RuntimeException("bad " + path + ": " + e.toString());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		this.pixelWidth = this.cols * TILE;
		this.pixelHeight = this.rows * TILE;

		this.tiles = GameCanvas.loadImage("/map/tiles.png");
		if (this.tiles != null) {
			// The sheet is one row of tiles: a 240-px-wide sheet gives 10 tiles, and ids of 10 and
			// above are skipped.
			this.tileCount = this.tiles.getWidth() / TILE;
		}
	}

	public void setViewSize(int w, int h) {
		this.viewWidth = w;
		this.viewHeight = h;
	}

	public void setTile(int col, int row, int layer, byte tile) {
		this.layers[layer][row][col] = tile;
	}

	// cells with a value > 0 are drawn highlighted; null clears it
	public void setHighlight(byte[][] grid) {
		this.highlight = grid;
	}

	// the camera is the view's top-left pixel on the map
	public void scrollCamera(int x, int y) {
		this.game.cameraX = x;
		this.game.cameraY = y;
	}

	public boolean canScroll(int x, int y) {
		// A 480-px map with a 240-px view allows x from 0 to 240; a map smaller than the view
		// allows no position.
		return x >= 0 && y >= 0 && x <= this.pixelWidth - this.viewWidth
				&& y <= this.pixelHeight - this.viewHeight;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
		// Layers 0 and 1 lie under the actors; paintOverlay draws the rest over them.
		for (int layer = 0; layer < this.layerCount && layer < 2; ++layer) {
			this.drawLayer(layer, g);
		}
		if (this.highlight != null) {
			this.drawHighlight(g);
		}
		this.drawActors(g);
	}

	// the layers above the actors (2 and up)
	public void paintOverlay() {
		for (int layer = 2; layer < this.layerCount; ++layer) {
			this.drawLayer(layer, this.game.graphics);
		}
	}

	/**
	 * After this paint draws no tiles, while setTile and findPath throw NullPointerException.
	 */
	public void release() {
		this.layers = null;
		this.blockGrid = null;
		this.tiles = null;
		this.highlight = null;
		this.pathFinder = null;
		this.reach = null;
	}

	// steps as byte[]{col, row} from the start to the target (both included);
	// empty when the target is blocked, off the map or more than 10 steps away
	public Vector findPath(int fromCol, int fromRow, int toCol, int toRow) {
		if (!this.isInside(fromCol, fromRow) || !this.isInside(toCol, toRow)) {
			return new Vector();
		}
		// Built once and reused; setMode rereads blockGrid on each call, so blocked cells changed
		// later are honoured.
		if (this.pathFinder == null) {
			this.pathFinder = new PathFinder((byte) this.cols, (byte) this.rows, this.blockGrid, this.game);
			this.reach = new byte[REACH_SIZE][2];
		}
		// Must start at zero: spreadReach only writes a cell when it brings more moves than the
		// cell holds.
		byte[][] grid = new byte[this.rows][this.cols];
		// Mode 2 blocks terrain only; no actor stands in the way.
		this.pathFinder.setMode(2);
		// Range 11 and direction 4 (none, so all four are tried): the start gets 11, a cell d open
		// steps away 11 - d, so reached cells are at most 10 steps away.
		this.pathFinder.spreadReach(grid, (byte) fromCol, (byte) fromRow, PATH_RANGE, 4, 0, this.reach);
		// PathFinder.findPath never returns for a target it did not reach
		if (grid[toRow][toCol] <= 0) {
			return new Vector();
		}
		// Arguments are target first: the finder climbs from the target up the rising values to
		// the start and appends on return, so the list runs from the start to the target.
		return this.pathFinder.findPath(grid, (byte) fromCol, (byte) fromRow, (byte) toCol, (byte) toRow);
	}

	private boolean isInside(int col, int row) {
		return col >= 0 && row >= 0 && col < this.cols && row < this.rows;
	}

	// first and last visible column and row, widened by margin and clamped to the map
	private int firstCol(int margin) {
		int col = this.game.cameraX / TILE - margin;
		return col < 0 ? 0 : col;
	}

	private int lastCol(int margin) {
		// The -1 keeps a view ending on a tile edge from counting the next tile: camera 0 and
		// width 240 give last column 9.
		int col = (this.game.cameraX + this.viewWidth - 1) / TILE + margin;
		return col >= this.cols ? this.cols - 1 : col;
	}

	private int firstRow(int margin) {
		int row = this.game.cameraY / TILE - margin;
		return row < 0 ? 0 : row;
	}

	private int lastRow(int margin) {
		int row = (this.game.cameraY + this.viewHeight - 1) / TILE + margin;
		return row >= this.rows ? this.rows - 1 : row;
	}

	private void drawLayer(int layer, Graphics g) {
		if (this.tiles == null) {
			return;
		}
		byte[][] cells = this.layers[layer];
		int lastCol = this.lastCol(0);
		int lastRow = this.lastRow(0);
		for (int row = this.firstRow(0); row <= lastRow; ++row) {
			for (int col = this.firstCol(0); col <= lastCol; ++col) {
				// Masked to 0..255 so ids above 127 are not negative.
				int tile = cells[row][col] & 0xFF;
				if (tile != 0 && tile < this.tileCount) {
					g.drawRegion(this.tiles, tile * TILE, 0, TILE, TILE, Sprite.TRANS_NONE,
							col * TILE - this.game.cameraX, row * TILE - this.game.cameraY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	// a blue frame in each highlighted cell (drawRect keeps to the clip, unlike drawRGB in MicroEmulator)
	private void drawHighlight(Graphics g) {
		g.setColor(0x4080FF);
		int lastCol = this.lastCol(0);
		int lastRow = this.lastRow(0);
		for (int row = this.firstRow(0); row <= lastRow && row < this.highlight.length; ++row) {
			for (int col = this.firstCol(0); col <= lastCol && col < this.highlight[row].length; ++col) {
				if (this.highlight[row][col] > 0) {
					int x = col * TILE - this.game.cameraX;
					int y = row * TILE - this.game.cameraY;
					// Two frames inset 1 and 2 px; in a 24-px cell the outer spans pixels 1 to 22,
					// leaving a 1-px gap to the next cell.
					g.drawRect(x + 1, y + 1, TILE - 3, TILE - 3);
					g.drawRect(x + 2, y + 2, TILE - 5, TILE - 5);
				}
			}
		}
	}

	// row by row, so lower actors overlap upper ones; each root draws the rest of its tile
	private void drawActors(Graphics g) {
		Actor[][] grid = Actor.actorGrid;
		if (grid == null) {
			return;
		}
		// a margin of two tiles: sprites are wider and taller than a tile and lag behind
		// their tile while they walk
		int lastCol = this.lastCol(2);
		int lastRow = this.lastRow(2);
		for (int row = this.firstRow(2); row <= lastRow && row < grid.length; ++row) {
			Actor[] line = grid[row];
			for (int col = this.firstCol(2); col <= lastCol && col < line.length; ++col) {
				if (line[col] != null) {
					line[col].draw(g);
				}
			}
		}
	}
}
