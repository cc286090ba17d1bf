package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameCanvas;
import quickgame.client.ResourceLoader;
import quickgame.client.gui.ActionMenu;
import quickgame.client.gui.Dialog;
import quickgame.client.gui.TextBox;

/**
 * Displays a party member's attributes and equipped items. The panel
 * animates open and closed and can show an action sub-dialog and a
 * description text box for the selected equipment slot.
 */
public final class ItemDetailPanel extends Dialog {

    /** Current scroll offset for the dialog animation transition. */
    int scrollOffset;

    /** Scroll offset used while the dialog is closed. */
    int midOffset;

    /** Reference to the game canvas for rendering and state management. */
    GameCanvas canvas;

    /** Icons displayed next to each attribute row in the detail view. */
    Image[] icons;

    /** Icon shown next to the player's gold total. */
    Image extraIcon;

    /** Formatted value strings for each attribute display field. */
    String[] valueTexts;

    /** Portrait image of the inspected character. */
    Image itemImage;

    /** The character whose details are currently displayed. */
    Actor actor;

    /** Equipped item slot images (up to 3 equipment slots). */
    Image[] slotImages;

    /** Reference to the game logic instance for item and party data. */
    RpgGame game;

    /** Index of the currently selected equipment slot (0-2). */
    int selectedSlot;

    /** Base slot index for mapping panel-local slots to party equipment indices. */
    int slotBase;

    /** Sub-dialog for item actions. */
    ActionMenu dialog;

    /** Text box for displaying item descriptions. */
    TextBox textBox;

    /** Whether the description text box is currently visible. */
    boolean textBoxOpen;

    /** Description strings for each equipment slot. */
    String[] slotDescriptions;

    /** Pixel amount scrolled per frame during open/close animation. */
    private int scrollStep = 24;

    /**
     * Creates a new item detail panel.
     * @param game the game logic reference
     * @param cv the game canvas
     * @param panelWidth the panel width
     * @param panelHeight the panel height; half of it is the closed scroll offset
     * @param detailDialog the sub-dialog for item actions
     */
    public ItemDetailPanel(RpgGame game, GameCanvas cv, int panelWidth, int panelHeight,
                           ActionMenu detailDialog) {
        canvas = cv;
        this.game = game;
        setSize(panelWidth, panelHeight);
        dialog = detailDialog;
        // Half the height is the closed offset because paint draws the frame at y + scrollOffset
        // with height - 2 * scrollOffset. With height 200 the offset is 100 and the frame has zero
        // height; at offset 0 it is the full 200.
        midOffset = panelHeight >> 1;
        scrollOffset = midOffset;
        setSoftKeys((byte) 0, (byte) 1);
        // Icons 0.png to 12.png go into icons[0..12], and paint pairs each one with the valueTexts
        // entry of the same index. 15.png is loaded separately for the gold row.
        icons = new Image[13];
        ResourceLoader.open("st");
        for (int i = 0; i < icons.length; i++) {
            icons[i] = ResourceLoader.loadImage(i + ".png");
        }
        extraIcon = ResourceLoader.loadImage("15.png");
        ResourceLoader.close();
        textBox = new TextBox(cv, false);
    }

    /**
     * Populates the detail view with the given character's stats and equipment.
     * @param actor the character to display
     * @param baseSlot the party member index for equipment lookup
     */
    public final void setItem(Player actor, int baseSlot) {
        this.actor = actor;
        slotBase = baseSlot;
        valueTexts = null;
        valueTexts = new String[13];
        // If actor is not in the party, memberIndex stays 0 and the bonuses come from member 0's
        // items.
        int memberIndex = 0;
        for (int i = 0; i < game.memberCount; i++) {
            if (game.partyMembers[i] == actor) {
                memberIndex = i;
                break;
            }
        }
        byte atkBonus = 0;
        byte defBonus = 0;
        // The bonuses read this member's first two slots (index * 3 and index * 3 + 1), while the
        // slot icons below use baseSlot.
        ItemDef equippedWeapon = game.getItem(memberIndex * 3);
        ItemDef equippedArmor = game.getItem(memberIndex * 3 + 1);
        if (equippedWeapon != null) {
            atkBonus = equippedWeapon.attack;
        }
        if (equippedArmor != null) {
            defBonus = equippedArmor.defense;
        }
        valueTexts[0] = actor.stats[0] + "";
        valueTexts[1] = actor.hp + "";
        valueTexts[2] = actor.sp + "";
        // stats[0] must be at least 1 and within expTable, or the lookup throws.
        valueTexts[3] = actor.exp + "/" + RpgGame.expTable[actor.stats[0] - 1];
        // The int and byte are added before the string join, so 12 + 3 gives "15", not "123".
        valueTexts[4] = actor.stats[1] + atkBonus + "";
        valueTexts[5] = actor.stats[2] + defBonus + "";
        valueTexts[6] = actor.stats[3] + "";
        valueTexts[7] = actor.stats[8] + "";
        valueTexts[8] = actor.stats[9] + "";
        valueTexts[9] = actor.stats[4] + "";
        valueTexts[10] = actor.stats[5] + "";
        valueTexts[11] = actor.stats[6] + "";
        valueTexts[12] = actor.stats[7] + "";
        // The portrait is only loaded while itemImage is null, so later calls keep the first
        // portrait.
        if (itemImage == null) {
            itemImage = actor.getFaceImage();
        }
        slotImages = new Image[3];
        slotDescriptions = new String[3];
        ResourceLoader.open("i");
        for (int i = 0; i < 3; i++) {
            ItemDef def;
            // An empty slot leaves both its image and its description null; select() checks the
            // image before opening the action menu.
            if ((def = game.getItem(baseSlot * 3 + i)) != null) {
                slotImages[i] = def.getIcon();
                String desc = def.name;
                // For types 0 and 2, the typeNames entry for weaponType is added to the name.
                if (def.type == 0 || def.type == 2) {
                    desc = desc + " " + ItemDef.typeNames[def.weaponType];
                }
                desc = desc + "\n" + def.description;
                slotDescriptions[i] = desc;
            }
        }
        ResourceLoader.close();
    }

    /**
     * Moves the equipment slot selection cursor left or right.
     * @param direction 4 to move left, 8 to move right
     */
    public final void handleKey(int direction) {
        // Key 4 moves left and wraps from 0 to 2, key 8 moves right and wraps from 2 to 0, and any
        // other value is ignored.
        if (direction == 4) {
            selectedSlot--;
            if (selectedSlot < 0) {
                selectedSlot = 2;
                return;
            }
        } else if (direction == 8) {
            selectedSlot++;
            if (selectedSlot > 2) {
                selectedSlot = 0;
            }
        }
    }

    /**
     * Activates the currently selected equipment slot.
     * Opens the action dialog if the slot contains an item.
     */
    public final void select() {
        // The action menu only opens on a filled slot; the canvas is refreshed either way.
        if (slotImages[selectedSlot] != null) {
            openDialog();
        }
        canvas.refresh();
    }

    /**
     * Opens the item action sub-dialog over the detail panel.
     */
    public final void openDialog() {
        setPopup(dialog);
        dialog.reset();
        dialog.activate(true, canvas);
        canvas.refresh();
    }

    /**
     * Closes the item action sub-dialog and returns to the detail view.
     */
    public final void hideMenu() {
        dialog.visible = false;
        // Reactivating this panel hands input back from the hidden sub-dialog.
        activate(true, canvas);
        canvas.refresh();
    }

    /**
     * Opens the description text box for the selected equipment slot.
     */
    public final void openTextBox() {
        textBoxOpen = true;
        textBox.clear();
        textBox.setText(slotDescriptions[selectedSlot], 3, true);
        textBox.visible = true;
    }

    /** Closes the description text box if it is currently open. */
    public final void closeTextBox() {
        if (textBoxOpen) {
            textBoxOpen = false;
            textBox.visible = false;
        }
    }

    /**
     * Returns the global inventory index of the currently selected slot.
     * @return the absolute slot index across all party members
     */
    public final int getSelectedIndex() {
        // With slotBase 2 and the middle slot selected, this returns 2 * 3 + 1 = 7.
        return slotBase * 3 + selectedSlot;
    }

    /**
     * Clears the equipment display image for the specified global slot index.
     * @param slotIndex the global inventory index of the slot to clear
     */
    public final void clearSlot(int slotIndex) {
        int offset;
        // Only indices inside this member's three slots are handled; with slotBase 1 that is 3 to
        // 5, and other values are ignored.
        if ((offset = slotIndex - slotBase * 3) >= 0 && offset < 3) {
            slotImages[offset] = null;
            // setItem rebuilds every value and slot from the game's current items. The cast
            // requires actor to be a Player.
            setItem((Player) actor, slotBase);
        }
    }

    /**
     * Animates the dialog open/close transition by adjusting the scroll offset.
     * @return {@code true} when the animation has reached its target state
     */
    public final boolean animate() {
        if (visible) {
            if (scrollOffset != 0) {
                // With step 24 from 100, the offset goes 76, 52, 28, 4, then clamps to 0 on the
                // fifth call. true is returned only on the call that reaches the target, and false
                // once it is already there.
                scrollOffset -= scrollStep;
                if (scrollOffset <= 0) {
                    scrollOffset = 0;
                    return true;
                }
            }
            return false;
        }
        if (scrollOffset != midOffset) {
            scrollOffset += scrollStep;
            if (scrollOffset >= midOffset) {
                scrollOffset = midOffset;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a horizontal bar gauge showing a stat value (health, mana, etc.).
     * @param x the X coordinate
     * @param y the Y coordinate
     * @param width the gauge width
     * @param height the gauge height
     * @param value the current stat value (used as fill width in pixels)
     * @param borderColor the outline color
     * @param fillColor the fill color
     * @param g2d the graphics context
     */
    static final void drawBar(int x, int y, int width, int height, int value,
                               int borderColor, int fillColor, Graphics g2d) {
        g2d.setColor(borderColor);
        // The outline is width + 1 wide so a fill of up to width pixels, starting at x + 1, stays
        // inside it. value is used as pixels without scaling or clamping.
        g2d.drawRect(x, y, width + 1, height);
        g2d.setColor(fillColor);
        g2d.fillRect(x + 1, y + 1, value, height - 1);
    }

    /**
     * Renders the full character detail panel including portrait, equipment
     * slots, stat bars, all attribute rows, and the action sub-dialog.
     * @param g2d the graphics context
     */
    public final void paint(Graphics g2d) {
        Dialog.drawFrame(this.x, this.y + scrollOffset, width, height - (scrollOffset << 1), g2d);
        // The contents are drawn only when fully open; during the animation only the frame is
        // shown.
        if (scrollOffset == 0) {
            g2d.setClip(this.x, this.y, canvas.screenWidth, canvas.screenHeight);
            g2d.setColor(13311);
            int x = this.x + Dialog.marginX + 2;
            int y = this.y + Dialog.marginY;
            int startX = x;
            // Text is offset by half an icon height to line up with the vertically centred icons.
            int textOffset = icons[0].getHeight() >> 1;
            int imgWidth = itemImage.getWidth();
            int imgHeight = itemImage.getHeight();
            // The clip is limited to the portrait while it draws, then widened again before the
            // name is drawn.
            g2d.setClip(x, y, imgWidth, imgHeight);
            g2d.drawImage(itemImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += imgWidth;
            x += 2;
            g2d.setClip(0, 0, game.screenWidth, game.screenHeight);
            g2d.drawString(actor.name, x, y, Graphics.TOP | Graphics.LEFT);
            x += GameCanvas.font.stringWidth(actor.name) + 4;
            x += game.drawText(valueTexts[0], x, y + textOffset, 1);
            g2d.drawImage(icons[0], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            y += imgHeight + 2;
            x = startX;
            for (int i = 0; i < 3; i++) {
                if (selectedSlot == i) {
                    g2d.setColor(13311);
                } else {
                    g2d.setColor(11184810);
                }
                g2d.fillRect(x + 18 * i, y, 16, 16);
                if (slotImages[i] != null) {
                    g2d.drawImage(slotImages[i], x + 18 * i, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g2d.setColor(13311);
            y += 18;
            x = startX;
            g2d.drawImage(icons[1], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[1].getWidth() + 2;
            drawBar(x, y + 4, 100, 10, actor.hp, 39219, 16711680, g2d);
            x += 104;
            game.drawText(valueTexts[1], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            g2d.drawImage(icons[2], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[2].getWidth() + 2;
            drawBar(x, y + 4, 100, 10, actor.sp, 39219, 13311, g2d);
            x += 104;
            game.drawText(valueTexts[2], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            g2d.drawImage(icons[3], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[3].getWidth() + 2;
            game.drawText(valueTexts[3], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            g2d.drawImage(icons[4], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[4].getWidth() + 2;
            game.drawText(valueTexts[4], x, y + textOffset, 1);
            // The right column starts 8 pixels left of the screen centre.
            x = startX + (canvas.screenWidth >> 1) - 8;
            g2d.drawImage(icons[5], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[5].getWidth() + 2;
            game.drawText(valueTexts[5], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            g2d.drawImage(icons[7], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[7].getWidth() + 2;
            game.drawText(valueTexts[7], x, y + textOffset, 1);
            x = startX + (canvas.screenWidth >> 1) - 8;
            g2d.drawImage(icons[8], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[8].getWidth() + 2;
            game.drawText(valueTexts[8], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            g2d.drawImage(icons[9], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[9].getWidth() + 2;
            game.drawText(valueTexts[9], x, y + textOffset, 1);
            x = startX + (canvas.screenWidth >> 1) - 8;
            g2d.drawImage(icons[10], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[10].getWidth() + 2;
            game.drawText(valueTexts[10], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            g2d.drawImage(icons[11], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[11].getWidth() + 2;
            game.drawText(valueTexts[11], x, y + textOffset, 1);
            x = startX + (canvas.screenWidth >> 1) - 8;
            g2d.drawImage(icons[12], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[12].getWidth() + 2;
            game.drawText(valueTexts[12], x, y + textOffset, 1);
            y += 13;
            x = startX;
            y++;
            // The last row pairs entry 6 with the gold total instead of keeping index order.
            g2d.drawImage(icons[6], x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += icons[6].getWidth() + 2;
            game.drawText(valueTexts[6], x, y + textOffset, 1);
            x = startX + (canvas.screenWidth >> 1) - 8;
            g2d.drawImage(extraIcon, x, y + GameCanvas.iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
            x += extraIcon.getWidth() + 2;
            game.drawText(game.gold + "", x, y + textOffset, 1);
            // The sub-dialog is painted after the panel so it draws on top.
            if (dialog != null && dialog.visible) {
                g2d.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                dialog.animate();
                dialog.paint(g2d);
                // Menu entry 46 shows the slot description. The text box opens once per showing,
                // and while it is open keys 3 and 9 turn its pages here in paint.
                if (dialog.getSelectedId() == 46) {
                    if (!textBoxOpen) {
                        openTextBox();
                    }
                    g2d.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    int key;
                    if ((key = canvas.getKey()) == Canvas.KEY_NUM3) {
                        textBox.previousPage();
                    } else if (key == Canvas.KEY_NUM9) {
                        textBox.nextPage();
                    }
                    textBox.animate();
                    textBox.paint(g2d);
                    return;
                }
                // Any other menu entry, or a hidden menu, closes the text box.
                closeTextBox();
                return;
            }
            closeTextBox();
        }
    }
}
