/*
 * Shows a fixed number of item slots as a scrolling grid inside a dialog frame, with a cursor, a
 * scroll bar, an info text panel for the selected slot and a pop-up action menu. The dialog opens
 * and closes by collapsing the frame toward its vertical centre, and animate() drives this each
 * frame. The constructor sizes the slot arrays via computeLayout, and setItem and removeAt fill
 * and clear them. handleKey moves the cursor and scroll offset, then refreshSelection turns the
 * cursor cell into selectedIndex and shows that slot's text. paint draws the grid, scroll bar,
 * info panel and menu only once the frame is fully open.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameCanvas;
import quickgame.client.gui.ActionMenu;
import quickgame.client.gui.Dialog;
import quickgame.client.gui.TextBox;

public final class ShopList extends Dialog {
    /**
     * Number of slots. It fixes the length of every slot array, and cells at or past it are drawn
     * without a background.
     */
    private int slotCount;
    private GameCanvas canvas;
    /**
     * Half of the frame height hidden at the top and at the bottom: 0 means fully open,
     * closedScrollY means fully collapsed.
     */
    private int scrollY;
    private int closedScrollY;
    private int cellWidth;
    private int cellHeight;
    private byte[] slotTypes;
    /**
     * A null image marks an empty slot; updateSelection and refreshSelection treat such a slot as
     * having no selection.
     */
    private Image[] slotImages;
    private int[] slotIds;
    private String[] slotNames;
    private int[] slotCounts;
    private int columns;
    private int rows;
    private int cursorColumn;
    private int cursorRow;
    private int scrollBarX;
    private int scrollBarY;
    private int scrollBarWidth;
    private int scrollBarHeight;
    private int thumbX;
    private int thumbY;
    private int thumbWidth;
    private int thumbStep;
    private int thumbRemainder;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int visibleRows;
    /**
     * Pixel offset by which grid rows are drawn upward, which scrolls the content behind the clip
     * rectangle.
     */
    private int scrollOffset;
    /**
     * Cursor row counted from the top of the visible area, not from the first grid row.
     */
    private int cursorViewRow;
    private TextBox infoPanel;
    private ActionMenu actionMenu;
    private boolean showCursor = true;
    private boolean menuOpen = false;
    /**
     * Slot index under the cursor, or -1 when the cursor is on an empty cell or past slotCount.
     */
    private int selectedIndex;
    RpgGame owner;
    boolean splitNames = false;
    private int scrollSpeed = 14;
    private int wrapOffset;
    private boolean wrapped;
    private boolean infoShown;
    /**
     * Menu id whose description the info panel currently holds; -1 forces the next paint with the
     * menu open to fetch it again.
     */
    private int lastMenuId = -1;

    public ShopList(GameCanvas canvas, int x, int y, int width, int height, int cellWidth, int cellHeight, int slotCount, ActionMenu actionMenu, RpgGame owner) {
        this.canvas = canvas;
        this.slotCount = slotCount;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.owner = owner;
        setSize(width, height);
        setPosition(x, y);
        // Must follow setSize and setPosition, because the layout reads x, y, width and height.
        computeLayout();
        // Starting fully collapsed, the dialog opens only through animate().
        this.closedScrollY = height >> 1;
        this.scrollY = this.closedScrollY;
        infoPanel = new TextBox(canvas, false);
        infoPanel.setSoftKeys((byte)0, (byte)1);
        this.actionMenu = actionMenu;
        setSoftKeys((byte)-1, (byte)1);
    }

    /**
     * Each row and column takes the cell size plus a 3-pixel gap; the grid and the scroll bar are
     * each 3 pixels wide less than the inner area.
     */
    private void computeLayout() {
        gridX = x + Dialog.marginX;
        gridY = y + Dialog.marginY;
        gridWidth = width - (Dialog.marginX << 1) - 3;
        gridHeight = height - (Dialog.marginY << 1) - 3;
        scrollBarWidth = 3;
        slotImages = new Image[slotCount];
        slotIds = new int[slotCount];
        slotNames = new String[slotCount];
        slotCounts = new int[slotCount];
        slotTypes = new byte[slotCount];
        // Example: width 120, marginX 5, cellWidth 20 gives (120-3-10-3)/23 = 4 columns.
        columns = (width - 3 - (Dialog.marginX << 1) - scrollBarWidth) / (cellWidth + 3);
        // Ceiling division, so a partly filled last row still counts.
        rows = slotCount / columns + (slotCount % columns == 0 ? 0 : 1);
        visibleRows = gridHeight / (cellHeight + 3);
        // extra scroll needed when the last visible row is only partly shown
        if (gridHeight % (cellHeight + 3) != 0) {
            // Example: gridHeight 100 and cellHeight 20 give 4 whole rows with 8 pixels left, so
            // wrapOffset = 23*5-100 = 15.
            wrapOffset = (cellHeight + 3) * (visibleRows + 1) - gridHeight;
        }
        scrollBarX = x + width - scrollBarWidth - Dialog.marginX - 1;
        scrollBarY = y + Dialog.marginY + 1;
        scrollBarHeight = height - (Dialog.marginY << 1) - 1 - 3;
        thumbX = scrollBarX + 1;
        thumbY = scrollBarY + 1;
        thumbWidth = scrollBarWidth - 2;
        // The thumb is one step tall per row; the remainder pixels are added to the offset of
        // every row after the first, so the last row's thumb reaches the bottom of the track.
        // Example: track 50, 4 rows gives step 12, remainder 2, and row 3 starts at 38.
        thumbStep = (scrollBarHeight - 2) / rows;
        thumbRemainder = (scrollBarHeight - 2) % rows;
        scrollOffset = 0;
        cursorViewRow = 0;
    }

    public final void setItem(int index, Image image, int id, String name, int count, byte type) {
        slotImages[index] = image;
        slotIds[index] = id;
        slotNames[index] = name;
        slotCounts[index] = count;
        slotTypes[index] = type;
    }

    /**
     * The slot keeps its place in the grid; only its contents are cleared, so other indices do not
     * shift.
     */
    public final void removeAt(int index) {
        slotImages[index] = null;
        slotIds[index] = -1;
        slotNames[index] = null;
        slotCounts[index] = 0;
        slotTypes[index] = 0;
    }

    public final void updateSelection() {
        selectedIndex = cursorRow * columns + cursorColumn;
        if (selectedIndex >= slotCount || slotImages[selectedIndex] == null) {
            selectedIndex = -1;
        }
    }

    /**
     * Moves the frame by scrollSpeed pixels per call toward open or closed, depending on
     * visibility. It returns true only on the call that reaches the end. When the dialog finishes
     * opening, it selects the cursor slot and shows its text.
     */
    public final boolean animate() {
        if (visible) {
            if (scrollY != 0) {
                scrollY -= scrollSpeed;
                if (scrollY <= 0) {
                    scrollY = 0;
                    updateSelection();
                    showInfo();
                    return true;
                }
            }
            return false;
        } else {
            if (scrollY != closedScrollY) {
                scrollY += scrollSpeed;
                if (scrollY >= closedScrollY) {
                    scrollY = closedScrollY;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keys 1, 2, 4 and 8 move the cursor up, down, left and right. Moving hides the old slot's
     * text, and refreshSelection at the end shows the new one.
     */
    public final void handleKey(int key) {
        if (key == 1) {
            if (cursorRow > 0) {
                --cursorRow;
                if (cursorViewRow > 0) {
                    --cursorViewRow;
                    if (cursorViewRow == 0 && wrapped) {
                        scrollOffset -= wrapOffset;
                        wrapped = false;
                    }
                } else {
                    // Once the cursor is at the top of the view, moving up scrolls the content by
                    // one row pitch instead.
                    scrollOffset -= cellHeight + 3;
                }
                hideInfo();
            }
        } else if (key == 2) {
            if (cursorRow < rows - 1) {
                ++cursorRow;
                // This limit works out to visibleRows/2 rounded down (4 gives 2, 5 gives 2). Below
                // it the cursor moves down the view; from that row on, the content scrolls.
                if (cursorViewRow < visibleRows - (visibleRows >> 1) - (visibleRows % 2 > 0 ? 1 : 0)) {
                    ++cursorViewRow;
                    if (cursorViewRow == visibleRows && !wrapped) {
                        scrollOffset += wrapOffset;
                        wrapped = true;
                    }
                } else {
                    scrollOffset += cellHeight + 3;
                }
                hideInfo();
            }
        } else if (key == 4) {
            if (cursorColumn > 0) {
                --cursorColumn;
                hideInfo();
            }
        } else if (key == 8) {
            if (cursorColumn < columns - 1) {
                ++cursorColumn;
                hideInfo();
            }
        } else if (key == Canvas.KEY_NUM9) {
            if (infoPanel.visible) {
                infoPanel.nextPage();
            }
        } else if (key == Canvas.KEY_NUM3 && infoPanel.visible) {
            infoPanel.previousPage();
        }
        refreshSelection();
    }

    /**
     * Like updateSelection, but it also opens the info panel for an occupied slot if the panel is
     * not already shown.
     */
    private int refreshSelection() {
        selectedIndex = cursorRow * columns + cursorColumn;
        if (selectedIndex < slotCount && slotImages[selectedIndex] != null) {
            if (!infoShown){
                showInfo();
            }
        } else {
            selectedIndex = -1;
        }
        return selectedIndex;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void hideInfo() {
        if (infoShown) {
            infoShown = false;
            infoPanel.visible = false;
            // Hands focus back to the list itself once the panel is hidden.
            activate(true, canvas);
        }
    }

    public final void showInfo() {
        if (selectedIndex != -1 && slotNames[selectedIndex] != null) {
            String text;
            // a '$' in the name marks where the owner's gold amount is inserted
            int dollar = (text=slotNames[selectedIndex]).indexOf('$');
            // Example: with splitNames set and gold 50, the name "Potion$" becomes "Potion/50". In
            // pay mode it becomes "Potion".
            if(splitNames && dollar != -1){
                String prefix = text.substring(0,dollar);
                String suffix = text.substring(dollar+1,text.length());
                if(owner.payMode)
                    text = new StringBuffer().append(prefix).append(suffix).toString();
                else
                    text = new StringBuffer().append(prefix).append("/").append(owner.gold).append(suffix).toString();
            }
            infoPanel.setText(text, 3, true);
            infoPanel.layout();
            infoShown = true;
            infoPanel.activate(true, canvas);
        }
    }

    public final void increaseCount(int index, int amount) {
        slotCounts[index] += amount;
    }

    public final void decreaseCount(int index, int amount) {
        slotCounts[index] -= amount;
    }

    /**
     * During war, only slots of type 3 or 5 open the menu; other slots do nothing except refresh
     * the screen.
     */
    public final void showMenu() {
        if (selectedIndex != -1) {
            if (owner.inWar && slotTypes[selectedIndex] != 3 && slotTypes[selectedIndex] != 5) {
                return;
            }
            infoPanel.visible = false;
            setPopup(actionMenu);
            actionMenu.reset();
            actionMenu.activate(true, canvas);
            menuOpen = true;
        }
        canvas.refresh();
    }

    /**
     * Closing the menu gives focus back to the info panel, then re-checks the selection because
     * the slot may have been emptied by the menu action.
     */
    public final void hideMenu() {
        if (selectedIndex != -1) {
            setPopup(null);
            actionMenu.visible = false;
            infoPanel.activate(true, canvas);
            menuOpen = false;
            lastMenuId = -1;
        }
        updateSelection();
        if (selectedIndex != -1) {
            showInfo();
        } else {
            hideInfo();
        }
        canvas.refresh();
    }

    public final void paint(Graphics graphics) {
        // The frame shrinks by scrollY at both top and bottom, so it opens out from its vertical
        // centre.
        Dialog.drawFrame(x, y + scrollY, width, height - (scrollY << 1), graphics);
        if (scrollY == 0) {
            graphics.setClip(gridX, gridY, gridWidth, gridHeight);
            graphics.setColor(8947848);
            // Rows start above gridY by scrollOffset; the clip set above hides rows scrolled out
            // of view.
            int rowY = gridY - scrollOffset;
            int cursorX = 0;
            int cursorY = 0;
            for(int row = 0; row < rows; ++row) {
                int cellX = gridX + 3;
                for(int col = 0; col < columns; ++col) {
                    int index;
                    if ((index = row * columns + col) < slotCount) {
                        graphics.fillRect(cellX - 1, rowY - 1, cellWidth + 2, cellHeight + 2);
                        if (slotImages[index] != null) {
                            graphics.drawImage(slotImages[index], cellX + (cellWidth >> 1), rowY + (cellHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                            if(!owner.payMode){
                                graphics.setColor(16777215);
                                // Counts are drawn in the cell's bottom-right corner, then the
                                // cell background colour is set again for the next cell.
                                graphics.drawString(new StringBuffer().append("").append(slotCounts[index]).toString(), cellX + cellWidth, rowY + cellHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                graphics.setColor(8947848);
                            }
                        }
                        // On a cell within slotCount, the cursor sits a quarter of the way down
                        // the cell. On a cell past slotCount, it sits halfway down, whether or not
                        // showCursor is set.
                        if (showCursor && row == cursorRow && col == cursorColumn) {
                            cursorX = cellX - 1;
                            cursorY = rowY - 1 + (cellHeight >> 2);
                        }
                    } else if (row == cursorRow && col == cursorColumn) {
                        cursorX = cellX - 1;
                        cursorY = rowY - 1 + (cellHeight >> 1);
                    }
                    cellX += cellWidth + 3;
                }
                rowY += cellHeight + 3;
            }
            if (showCursor) {
                cursor.draw(cursorX, cursorY, graphics);
                if (!actionMenu.visible) {
                    // The cursor animation stops while the action menu is visible.
                    cursor.advanceLooping();
                }
            }
            graphics.setClip(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            graphics.setColor(39168);
            graphics.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            graphics.setColor(16777215);
            graphics.fillRect(thumbX, thumbY + cursorRow * thumbStep + (cursorRow == 0 ? 0 : 1) * thumbRemainder, thumbWidth, thumbStep);
            // The clip goes back to the whole screen so the info panel and menu can draw outside
            // the grid.
            graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            if (selectedIndex != -1 && !menuOpen) {
                infoPanel.animate();
                infoPanel.paint(graphics);
            }
            if(menuOpen && !splitNames){
                // The description is fetched only when the menu's highlighted id changes, not on
                // every frame.
                if(lastMenuId != actionMenu.getSelectedId()){
                    lastMenuId = actionMenu.getSelectedId();
                    String text;
                    if((text=owner.describeItem(selectedIndex,lastMenuId)) != null){
                        infoPanel.setText(text, 3, true);
                        infoPanel.layout();
                        infoPanel.activate(true, canvas);
                    }
                }
                // For menu id 7 the info panel is not drawn.
                if(lastMenuId != 7){
                    infoPanel.animate();
                    infoPanel.paint(graphics);
                }
            }
            if (actionMenu != null && actionMenu.visible) {
                graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                actionMenu.animate();
                actionMenu.paint(graphics);
            }
        }
    }
}
