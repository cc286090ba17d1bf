/*
 * Shows an actor's name, a training status line and a scrollable list of skill labels inside a
 * frame that animates open from the screen's vertical centre. The constructor loads two icons and
 * calls refreshTitle to build the list and title. handleKey moves the highlighted row. animate
 * shrinks or grows scrollOffset each frame, and paint reads it, drawing contents only once the
 * frame is fully open. The selected row index doubles as an index into the actor's effectTypes,
 * which is used by getSelectedSkillId and forgetSelected, and the ActionMenu is shown as a popup
 * over the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameCanvas;
import quickgame.client.ResourceLoader;
import quickgame.client.gui.ActionMenu;
import quickgame.client.gui.Dialog;

public final class SkillWindow extends Dialog
{
	/**
	 * Inset applied to both the top and bottom edges of the frame: 0 means fully open, and
	 * targetOffset (half the height) means collapsed to a line at the centre.
	 */
	int scrollOffset;
	int targetOffset;
	GameCanvas client;
	RpgGame game;
	Actor actor;
	String title;
	String[] items;
	/**
	 * Highlighted row, or -1 when the list is empty; it is also used directly as an index into
	 * actor.effectTypes, so list rows must line up with that array.
	 */
	byte selected;
	Image[] icons;
	ActionMenu dialog;

	public SkillWindow(RpgGame game, GameCanvas client, Actor actor, ActionMenu dialog)
	{
		this.game = game;
		this.client = client;
		this.actor = actor;

		setSize(game.screenWidth, game.screenHeight);

		// Must follow setSize, because height is only set there; the window starts collapsed so
		// that animate can open it.
		targetOffset = (this.height >> 1);
		scrollOffset = this.targetOffset;
		icons = new Image[2];

		// Both images are read between open and close, so this loop must stay inside that pair;
		// 13.png goes to icons[0] and 14.png to icons[1].
		ResourceLoader.open("st");

		for (int i = 13; i <= 14; i++)
		{
			this.icons[(i - 13)] = ResourceLoader.loadImage(i + ".png");
		}

		ResourceLoader.close();
		this.dialog = dialog;
		refreshTitle();
		setSoftKeys((byte) 0, (byte) 1);
	}

	public final void refreshTitle()
	{
		// Rebuilding the list also resets the selection, so any action that changes the actor's
		// effects should call this afterwards.
		this.items = this.game.skillLabels(this.actor.effectTypes, this.actor.skillLevels, true);

		if ((this.items != null) && (this.items.length > 0))
		{
			this.selected = 0;
		}
		else
		{
			this.selected = -1;
		}

		// With trainingSkill 0 a fixed placeholder is shown. Level 10 gets a fixed suffix and
		// returns before the progress is appended. Otherwise, for example level 2 with progress
		// 35, the title is the skill name, then 3 and the level marker, then "  35/100".
		if (this.actor.trainingSkill != 0)
		{
			if (this.actor.trainingLevel == 10)
			{
				this.title = (Skill.getName(this.actor.trainingSkill) + " 精通");
				return;
			}

			this.title = Skill.getName(this.actor.trainingSkill);

			this.title = (this.title + (this.actor.trainingLevel + 1) + "层");

			this.title = (this.title + "  " + this.actor.trainingProgress + "/100");
		}
		else
		{
			this.title = "无";
		}
	}

	public final void forgetSelected()
	{
		// Removes the effect at the highlighted row's index, then rebuilds the labels so the list
		// and selection match the actor again.
		this.actor.removeEffect(this.selected);

		refreshTitle();
	}

	public final void handleKey(int key)
	{
		// Key 1 moves up and key 2 moves down, each wrapping around; with 5 items, moving up from
		// 0 gives 4 and moving down from 4 gives 0.
		if (key == 1)
		{
			this.selected = (byte)(this.selected - 1);

			if (this.selected < 0)
			{
				this.selected = (byte)(this.items.length - 1);
			}
		}
		else if (key == 2)
		{
			this.selected = (byte)(this.selected + 1);

			if (this.selected >= this.items.length)
			{
				this.selected = 0;
			}
		}
	}

	public final void showMenu()
	{
		setPopup(this.dialog);
		this.dialog.reset();
		this.dialog.activate(true, this.client);
		this.client.refresh();
	}

	public final void hideMenu()
	{
		this.dialog.visible = false;
		activate(true, this.client);
		this.client.refresh();
	}

	public final byte getSelectedSkillId()
	{
		return this.actor.effectTypes[this.selected];
	}

	public final int getSelectedIndex()
	{
		return this.selected;
	}

	private int scrollStep = 24;

	/**
	 * Called once per frame and returns true only on the frame the animation finishes. While
	 * visible, a window of height 320 starts at offset 160 and steps by 24 until 160-168 is
	 * clamped to 0. While hidden, it grows back to targetOffset the same way.
	 */
	public final boolean animate()
	{
		if (this.visible)
		{
			if (this.scrollOffset != 0)
			{
				this.scrollOffset -= this.scrollStep;

				if (this.scrollOffset <= 0)
				{
					this.scrollOffset = 0;
					return true;
				}
			}
		}
		else if (this.scrollOffset != this.targetOffset)
		{
			this.scrollOffset += this.scrollStep;

			if (this.scrollOffset >= this.targetOffset)
			{
				this.scrollOffset = this.targetOffset;
				return true;
			}
		}

		return false;
	}

	public final void paint(Graphics g)
	{
		// Top and bottom are both inset by scrollOffset, so the frame grows outward from the
		// centre line as the offset falls.
		drawFrame(this.x, this.y + this.scrollOffset, this.width, this.height - (this.scrollOffset << 1), g);

		// Contents are drawn only when fully open; the clip is reset because the list clip set
		// below would otherwise persist from the previous paint.
		if (this.scrollOffset == 0)
		{
			g.setClip(0, 0, this.width, this.height);

			int offsetX = this.x + marginX + 2;
			int offsetY = this.y + marginY;

			g.setColor(16724736);
			g.drawString(this.actor.name, this.width >> 1, offsetY, Graphics.TOP | Graphics.HCENTER);

			offsetY += GameCanvas.fontHeight + 4;
			g.setColor(0);
			g.drawImage(this.icons[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			offsetY += this.icons[0].getHeight();

			offsetX += 10;
			g.drawString(this.title, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			offsetY += GameCanvas.fontHeight + 4;
			offsetX -= 10;
			g.drawImage(this.icons[1], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			offsetY += this.icons[1].getHeight() + 2;

			offsetX += 10;

			// number of visible rows depends on the screen height
			int visibleRows = 3;

			if (this.client.screenHeight >= 320)
			{
				visibleRows = 8;
			}
			else if (this.client.screenHeight >= 240)
			{
				visibleRows = 6;
			}
			else if (this.client.screenHeight >= 204)
			{
				visibleRows = 4;
			}

			// The scrollbar and the list clip are needed only when some rows fall outside the
			// visible area.
			if (visibleRows < this.items.length)
			{
				paintScrollbar(visibleRows, this.width - 9 - 3, offsetY, g);
				g.setColor(0);
				g.setClip(offsetX, offsetY, this.width, visibleRows * (GameCanvas.fontHeight + 2));
			}

			// Shifts the list up so the selected row becomes the last visible one; with 4 visible
			// rows and selected 5, it moves up 2 rows.
			if (this.selected >= visibleRows)
			{
				offsetY -= (this.selected - visibleRows + 1) * (GameCanvas.fontHeight + 2);
			}

			for (int j = 0; j < this.items.length; j++)
			{
				if (this.selected == j)
				{
					g.setColor(13421772);
					g.fillRect(offsetX - 4, offsetY - 1, this.width - (marginX << 1) - 12 - 5, GameCanvas.fontHeight + 2);

					g.setColor(0);
				}

				g.drawString(this.items[j], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				offsetY += GameCanvas.fontHeight + 2;
			}

			// The popup is drawn last, with the full clip restored, so it sits over the list; its
			// animation advances once per paint.
			if ((this.dialog != null) && (this.dialog.visible))
			{
				g.setClip(0, 0, this.width, this.height);
				this.dialog.animate();
				this.dialog.paint(g);
			}
		}
	}

	private void paintScrollbar(int itemsToDraw, int x, int y, Graphics g)
	{
		int trackWidth = 3;
		int trackHeight = itemsToDraw * (GameCanvas.fontHeight + 2);

		int totalHeight = this.items.length * (GameCanvas.fontHeight + 2);
		int indicatorWidth = 1;
		int indicatorHeight = 0;

		// Thumb length is proportional to the hidden share of the content; the 10000 scale keeps
		// integer precision. With 10 items, 4 visible rows and a row height of 14: track 56, total
		// 140, giving (140-54)*10000/140 = 6142, then 6142*54/10000 = 33.
		indicatorHeight = (totalHeight - (trackHeight - 2)) * 10000 / totalHeight * (trackHeight - 2) / 10000;

		// Positions the thumb in proportion to the selection. This is only reached when
		// items.length exceeds visibleRows, so the divisor is at least 3. With the numbers above
		// and selected 9, the thumb offset is 10000*21/10000 = 21, which puts it at the bottom.
		int indicatorY = this.selected * 10000 / (this.items.length - 1) * (trackHeight - 2 - indicatorHeight) / 10000;

		g.setColor(39168);
		g.fillRect(x, y, trackWidth, trackHeight);
		g.setColor(16777215);
		g.fillRect(x + 1, y + 1 + indicatorY, indicatorWidth, indicatorHeight);
	}
}
