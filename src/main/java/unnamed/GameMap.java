package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
public final class GameMap {
	public String name; public int cols, rows, pixelWidth, pixelHeight, layerCount; public byte emptyTile; public byte[][] blockGrid;
	public GameMap(String name, RpgGame game) { }
	public void setViewSize(int w, int h) { }
	public void setTile(int col, int row, int layer, byte tile) { }
	public void setHighlight(byte[][] g) { }
	public void scrollCamera(int x, int y) { }
	public boolean canScroll(int x, int y) { return false; }
	public void paint(Graphics g) { }
	public void paintOverlay() { }
	public void release() { }
	public Vector findPath(int fromCol, int fromRow, int toCol, int toRow) { return new Vector(); }
}
