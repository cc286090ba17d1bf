/*
 * Runs the game's title and main menu screen. start loads the menu images, update is called once
 * per key to change state and then repaint the whole frame into the canvas buffer, and release
 * drops the images. The byte state field picks both the input handling and the drawing. Menu
 * choices either switch to another screen, show an advertisement view, open ActionMenu, TextBox or
 * AlertDialog dialogs whose callbacks come back through onAccept, onCancel and onFire, or replace
 * the canvas with an LCDUI account Form handled by commandAction. selectedItem and defaultState
 * are static, so the highlighted item survives when a new MainMenu is started.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import quickgame.client.GameCanvas;
import quickgame.client.GameScreen;
import quickgame.client.ResourceLoader;
import quickgame.client.gui.ActionMenu;
import quickgame.client.gui.AlertDialog;
import quickgame.client.gui.Dialog;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.TextBox;

public final class MainMenu implements GameScreen, DialogListener, CommandListener {

    /* Reference to a game canvas */
    GameCanvas canvas;
    /* Number of main menu items */
    int itemCount = 7;
    /* Screen width */
    int screenWidth;
    /* Screen height */
    int height;
    /** View for save management menu */
    ActionMenu saveList;
    /** View for sound setting menu */
    ActionMenu soundList;
    /** View for help text */
    TextBox helpView;
    /* Dialog confirming exit to the website */
    AlertDialog exitDialog;
    /* Currently selected item */
    static int selectedItem;
    /**
     * Buffer graphics of the canvas; update fetches it again before each draw pass, so drawing
     * always targets the current buffer.
     */
    Graphics graphics;
    /** Top-right image */
    Image sideImage;
    /** Bottom-left image */
    Image bottomImage;
    /** Scrolling sprite image */
    Image scrollImage;
    /** Panel image */
    Image panelImage;
    /** Menu content image */
    Image menuImage;
    /** Advertisement image */
    Image adImage;
    /* UI state: 1 = intro, 2 = main menu, 124/125 = blank screen, 126 = advertisement with back, 127 = advertisement with exit */
    byte state;
    /* State restored on the next start */
    static byte defaultState = 1;
    /* Animated scrolling X positions */
    int[] spriteX = {-51, 63, 0, -100, 36, 120, 80};
    /* Animated scrolling Y positions */
    int[] spriteY = {85, 95, 120, 125, 144, 166, 150};
    /* Scroll offset */
    int[] spriteOffset = {0, 0, 0, 0, 0, 0, 0};
    /* Scroll interval in milliseconds */
    long[] spriteInterval = {100, 200, 50, 150, 120, 100, 130};
    /* Last animation timestamp */
    long[] spriteLastTime = {0, 0, 0, 0, 0, 0, 0};
    /* Account input form */
    Form accountForm;
    /** ID input */
    TextField accountIdField;
    /* Password input */
    TextField passwordField;
    /* Form commands */
    Command okCommand;
    Command cancelCommand;
    /**
     * Panel and menu positions are recomputed from image sizes on every update in states 1 and 2,
     * because the two layouts place the panel differently.
     */
    int panelX;
    int panelY;
    int menuX;
    int menuY;
    /* Copyright text at the bottom centre */
    String copyrightText = "© 星河工作室 2008";
    /* Blink animation counter */
    int blinkCounter;

    /**
     * Must run before update, which reads the images loaded here; a failed load is only printed,
     * leaving the remaining images null.
     */
    public final void start(GameCanvas gc) {
        canvas = gc;
        graphics = gc.getBufferGraphics();
        screenWidth = gc.screenWidth;
        height = gc.screenHeight;
        gc.resetInput();
        Dialog.clearAll();
        System.currentTimeMillis();
        try {
            // Images are read between open and close of the resource archive; close is skipped if
            // a load throws.
            ResourceLoader.open("t");
            sideImage = ResourceLoader.loadImage("th0.png");
            bottomImage = ResourceLoader.loadImage("th1.png");
            scrollImage = ResourceLoader.loadImage("tc.png");
            panelImage = ResourceLoader.loadImage("ts.png");
            menuImage = ResourceLoader.loadImage("menu.png");
            ResourceLoader.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // update only ever copies state 1 into defaultState, so a restarted menu begins at the
        // intro unless other code changes it.
        state = defaultState;
        RpgGame.playMusic((byte) 1, (byte) 1);
    }

    /* Release images when leaving the menu */
    public final void release() {
        // Plays sound 10 on leaving, then clears every image reference, including the
        // advertisement, before asking for garbage collection.
        RpgGame.playSound((byte) 10);
        sideImage = null;
        bottomImage = null;
        scrollImage = null;
        panelImage = null;
        menuImage = null;
        adImage = null;
        System.gc();
        try {
            Thread.sleep(20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* Handle a key and paint the frame */
    public final void update(int key) {
        int i;

        // Intro: the panel is centred on both axes, e.g. screen width 240 and panel width 100 give
        // panelX 70. Any non-zero key enters the menu and returns at once, so that frame is not
        // repainted.
        if (state == 1) {
            defaultState = state;
            panelX = (screenWidth - panelImage.getWidth()) / 2;
            panelY = (height - panelImage.getHeight()) / 2;
            if (key != 0) {
                state = 2;
                canvas.clearKeyState();
                canvas.setSoftKeys((byte) 0, (byte) -1);
                return;
            }
        } else if (state == 2) {
            // Panel and menu sit side by side with a 20 pixel gap, centred as a pair: width 240,
            // panel 100, menu 85 gives panelX (240-205)>>1 = 17 and menuX 17+20+100 = 137.
            panelX = (screenWidth - (panelImage.getWidth() + menuImage.getWidth() + 20)) >> 1;
            // Subtraction binds tighter than shift, so this is (height - panel height) >> 1, a
            // vertical centring.
            panelY = height - panelImage.getHeight() >> 1;
            menuX = panelX + 20 + panelImage.getWidth();
            menuY = height - menuImage.getHeight() >> 1;

            // Key 1 moves the selection back and key 2 forward, both wrapping: with 7 items, back
            // from 0 gives 6 and forward from 6 gives 0.
            if (key == 1) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = itemCount - 1;
                }
            } else if (key == 2) {
                selectedItem++;
                if (selectedItem > itemCount - 1) {
                    selectedItem = 0;
                }
            } else if (key == 16 || key == 32) {
                runMenuAction(selectedItem);
            }
            // Key state is cleared after every menu frame, so the same key state is not acted on
            // again on the next update.
            canvas.clearKeyState();
        } else if (state == 126) {
            if (key == 32) {
                showExitDialog();
            } else if (key == 64) {
                adImage = null;
                canvas.resetInput();
                canvas.setSoftKeys((byte) 0, (byte) -1);
                state = 2;
                return;
            }
        } else if (state == 127) {
            if (key == 32) {
                showExitDialog();
            } else if (key == 64) {
                ((GameMIDlet) canvas.getMIDlet()).exitGame();
            }
        }

        /* Draw logic */
        graphics = canvas.getBufferGraphics();
        if (state < 100) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, height);
            graphics.drawImage(sideImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

            long currentTime = System.currentTimeMillis();
            // Each sprite moves left one pixel whenever its own interval has passed, timed by its
            // own timestamp, so speed does not depend on frame rate. Once fully past the left edge
            // its offset is reset so that x becomes screenWidth + 2. Example: spriteX -51, image
            // width 40, width 240: offset -1 gives x -52 < -40, so offset becomes 240+51+2 = 293
            // and x is 242.
            for (i = 0; i < spriteX.length; i++) {
                graphics.drawImage(scrollImage, spriteX[i] + spriteOffset[i], spriteY[i], Graphics.TOP | Graphics.LEFT);
                long elapsed = currentTime - spriteLastTime[i];
                if (elapsed >= spriteInterval[i]) {
                    spriteLastTime[i] = currentTime;
                    spriteOffset[i]--;
                    if (spriteOffset[i] + spriteX[i] < -scrollImage.getWidth()) {
                        spriteOffset[i] = screenWidth - spriteX[i] + 2;
                    }
                }
            }

            graphics.drawImage(bottomImage, 2, height, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

            // State 1 shows the blinking prompt; higher states below 100 draw one bar per menu
            // item.
            if (state == 1) {
                drawPressKeyPrompt();
            } else if (state > 1) {
                graphics.setColor(0x555555);
                // Bars are 77 by 18 pixels, 25 pixels apart from menuY + 3, so item 2 starts at
                // menuY + 53. The selected bar is pink and the others grey. menuImage is drawn
                // after the bars, so it sits over them.
                for (i = 0; i < itemCount; i++) {
                    if (i == selectedItem) {
                        graphics.setColor(0xDD0063);
                        graphics.fillRect(menuX + 4, 3 + menuY + 25 * i, 77, 18);
                        graphics.setColor(0x555555);
                    } else {
                        graphics.fillRect(menuX + 4, 3 + menuY + 25 * i, 77, 18);
                    }
                }
                graphics.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
            }

            GameCanvas.drawBorderedString(copyrightText, screenWidth >> 1, (height - 2) - GameCanvas.fontHeight, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, graphics);
        } else if (state == 124 || state == 125) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, height);
        } else if (state >= 126) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, height);
            graphics.drawImage(adImage, screenWidth >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (exitDialog == null) {
                if (state == 126) {
                    GameCanvas.drawBorderedString("返回", screenWidth - 1, height - 6, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, graphics);
                } else {
                    GameCanvas.drawBorderedString("退出游戏", screenWidth - 1, height - 6, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, graphics);
                }
                GameCanvas.drawBorderedString("访问官网", 1, height - 6, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT, graphics);
            }
        }
    }

    /* Show exit confirmation dialog */
    final void showExitDialog() {
        // The dialog is built once and reused until onCancel clears it.
        if (exitDialog == null) {
            String title = "温馨提示";
            String prompt = "你要退出游戏并访问官方网站吗？";
            exitDialog = new AlertDialog(prompt, title, 3, canvas);
            exitDialog.setListener(this);
            exitDialog.setSoftKeys((byte) 0, (byte) 1);
        }
        canvas.showDialog(exitDialog);
    }

    /* Display "Press any key to continue" prompt */
    final void drawPressKeyPrompt() {
        String prompt = "按任意键继续";
        // The prompt sits at three quarters of the height: height 320 gives 160 + 80 = 240.
        int y = (height >> 1) + (height >> 2);
        // The counter cycles 0 to 16, so the prompt shows for 8 frames (0 to 7) and hides for 9 (8
        // to 16).
        if (blinkCounter < 8) {
            GameCanvas.drawBorderedString(prompt, screenWidth >> 1, y, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, graphics);
        }
        blinkCounter++;
        if (blinkCounter > 16) {
            blinkCounter = 0;
        }
    }

    /* Dialog action listener */
    public final void onAccept(Dialog dialog) {
        int index;
        // Accepting the exit dialog asks the platform to open the game's web page with
        // GameInfo.clientId appended, then exits. If the request throws, the exception is printed
        // and the game keeps running.
        if (dialog == exitDialog) {
            try {
                canvas.getMIDlet().platformRequest(new StringBuffer().append("http://portal.example/wap/hy/?gameCode=").append(GameInfo.clientId).toString());
                ((GameMIDlet) canvas.getMIDlet()).exitGame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (dialog == saveList) {
            index = saveList.getSelectedIndex();
            // Slot flags live at globalSaveData[1..3], so list index 0 reads element 1. Only a
            // slot whose flag is 1 loads; otherwise the list stays open.
            if (RpgGame.globalSaveData[1 + index] == 1) {
                RpgGame.saveSlot = (byte) index;
                // The chosen slot is stored in RpgGame.saveSlot before switching to screen 4.
                canvas.switchScreen((byte) 4);
            }
            canvas.clearKeyState();
            return;
        }

        if (dialog == soundList) {
            index = soundList.getSelectedIndex();
            // The first option stores flag 1 and the other stores 0; runMenuAction preselects the
            // option from globalSaveData[0] the same way.
            if (index == 0) {
                RpgGame.saveGlobalFlag((byte) 1);
            } else {
                RpgGame.saveGlobalFlag((byte) 0);
            }
            // Cleared so the next sound menu is built fresh with the current setting selected.
            soundList = null;
            canvas.closeDialog();
            canvas.clearKeyState();
            canvas.setSoftKeys((byte) 0, (byte) -1);
            return;
        }

        if (dialog == helpView) {
            // Accepting the help view turns to its next page rather than closing it.
            helpView.nextPage();
        }
    }

    /* Dialog close listener */
    public final void onCancel(Dialog dialog) {
        // Clearing exitDialog makes update draw its own soft-key labels again and makes the next
        // showExitDialog build a new dialog. What follows depends on state: 126 and 127 stay on
        // the advertisement, 125 quits and 124 returns to the menu.
        if (dialog == exitDialog) {
            exitDialog = null;
            canvas.closeDialog();
            canvas.clearKeyState();
            if (state == 126) {
                canvas.setSoftKeys((byte) -1, (byte) -1);
            } else if (state == 127) {
                canvas.setSoftKeys((byte) -1, (byte) -1);
            } else if (state == 125) {
                GameMIDlet midlet = (GameMIDlet) canvas.getMIDlet();
                midlet.exitGame();
            } else if (state == 124) {
                canvas.setSoftKeys((byte) 0, (byte) -1);
                state = 2;
            }
        } else if (dialog == saveList) {
            // Each dismissed menu or help view is dropped, closed, and the menu's soft keys are
            // restored.
            saveList = null;
            canvas.closeDialog();
            canvas.clearKeyState();
            canvas.setSoftKeys((byte) 0, (byte) -1);
        } else if (dialog == soundList) {
            soundList = null;
            canvas.closeDialog();
            canvas.clearKeyState();
            canvas.setSoftKeys((byte) 0, (byte) -1);
        } else if (dialog == helpView) {
            helpView = null;
            canvas.closeDialog();
            canvas.clearKeyState();
            canvas.setSoftKeys((byte) 0, (byte) -1);
        }
    }

    /* Dialog fire listener */
    public final void onFire(Dialog dialog) {
        // A fire action behaves exactly like accept.
        onAccept(dialog);
    }

    /* Handle main menu selection */
    private void runMenuAction(int action) {
        // Menu indices 0 to 6 map to the cases below; any other value does nothing.
        switch (action) {
            case 0:
                // Load: the slot list is shown only if at least one of the three slot flags is
                // non-zero. With no saves it starts fresh with saveSlot -1, the same as case 1.
                byte[] saveFlags = new byte[]{
                    RpgGame.globalSaveData[1],
                    RpgGame.globalSaveData[2],
                    RpgGame.globalSaveData[3]
                };
                for (int i = 0; i < saveFlags.length; i++) {
                    if (saveFlags[i] != 0) {
                        String[] items = new String[]{"存档一", "存档二", "存档三"};
                        saveList = new ActionMenu(items, null, "载入存档", null, canvas);
                        saveList.setVisibleRows(4);
                        saveList.setListener(this);
                        saveList.setSoftKeys((byte) 0, (byte) 1);
                        canvas.showDialog(saveList);
                        return;
                    }
                }
                RpgGame.saveSlot = -1;
                canvas.switchScreen((byte) 4);
                return;
            case 1:
                RpgGame.saveSlot = -1;
                canvas.switchScreen((byte) 4);
                return;
            case 2:
                String[] soundOptions = new String[]{"打开声音", "关闭声音"};
                soundList = new ActionMenu(soundOptions, null, "声音设置", null, canvas);
                soundList.setListener(this);
                soundList.setVisibleRows(3);
                soundList.setSelectedIndex(RpgGame.globalSaveData[0] == 1 ? 0 : 1);
                soundList.setSoftKeys((byte) 0, (byte) 1);
                canvas.showDialog(soundList);
                return;
            case 3:
                showAccountForm();
                return;
            case 4:
                // Advertisement with back: the image is loaded once and kept until key 64 or
                // release clears it. Canvas soft keys are hidden because update draws its own
                // labels.
                state = 126;
                if (adImage == null) {
                    adImage = GameCanvas.loadImage("/ad.png");
                }
                canvas.resetInput();
                canvas.setSoftKeys((byte) -1, (byte) -1);
                return;
            case 5:
                // Help view has only the right soft key, so it can be closed but not accepted by
                // the left one; accepting through fire turns pages.
                helpView = new TextBox(canvas, true);
                String helpContent = "故事简介：\n"
                        + "七盟遗孤--少年肖月生为了探寻自己的身世而踏入武林。在漫长的旅途中，他找到了许许多多与自己志同道合的兄弟姐妹。"
                        + "这些少侠重建了父辈们失落的联盟，与当年杀父仇敌真龙教艰苦的作战。\n"
                        + "操作说明：\n"
                        + "- 左右软键：\n"
                        + "  弹出/关闭游戏菜单\n"
                        + "- 方向键和2,4,6,8数字键：\n"
                        + "  移动人物/光标\n"
                        + "- 确认键和数字5键\n"
                        + "  交互/选定\n"
                        + "星河工作室\n"
                        + "客服电话：\n  020-12345678\n"
                        + "邮箱：\n  kefu@portal.example";
                helpView.setText(helpContent, 8, false);
                helpView.setListener(this);
                helpView.setSoftKeys((byte) -1, (byte) 1);
                canvas.showDialog(helpView);
                return;
            case 6:
                // Same advertisement view, but state 127 makes key 64 quit the game.
                state = 127;
                if (adImage == null) {
                    adImage = GameCanvas.loadImage("/ad.png");
                }
                canvas.resetInput();
                canvas.setSoftKeys((byte) -1, (byte) -1);
                return;
            default:
                break;
        }
    }

    /* Show account configuration form */
    final void showAccountForm() {
        // The Form replaces the canvas on the display until commandAction puts the canvas back.
        accountForm = new Form("星河工作室社区帐号");
        okCommand = new Command("确定", Command.OK, 0);
        cancelCommand = new Command("取消", Command.CANCEL, 1);

        // The store stays open while the saved ID and password are read. A missing value or the
        // literal text "null" becomes empty.
        GameCanvas.openStore();
        String accountId = GameCanvas.loadAccountId();
        String password = GameCanvas.loadPassword();
        if (accountId == null || accountId.equals("null")) {
            accountId = "";
        }
        if (password == null || password.equals("null")) {
            password = "";
        }

        String idHint = "输入星河ID以便在游戏时使用帐号上的星币";
        // Both fields accept any characters, up to 20 of them.
        accountIdField = new TextField(idHint, accountId, 20, TextField.ANY);
        passwordField = new TextField("密码", password, 20, TextField.ANY);

        GameCanvas.closeStore();
        accountForm.append(accountIdField);
        accountForm.append(passwordField);

        accountForm.addCommand(okCommand);
        accountForm.addCommand(cancelCommand);
        accountForm.setCommandListener(this);

        GameMIDlet midlet = (GameMIDlet) canvas.getMIDlet();
        midlet.display.setCurrent(accountForm);
    }

    /* Handle account form commands */
    public final void commandAction(Command command, Displayable displayable) {
        // OK is ignored, leaving the form on screen, unless both fields are non-blank after
        // trimming.
        if (command == okCommand) {
            if (passwordField.getString().trim().equals("")
                    || accountIdField.getString().trim().equals("")) {
                return;
            }

            String accountId = accountIdField.getString().trim();
            String password = passwordField.getString().trim();

            GameCanvas.openStore();
            // The token is cleared before the new account is saved, so it is not kept alongside
            // different account details.
            GameCanvas.setToken("");
            GameCanvas.saveAccount(accountId, password);
            GameCanvas.closeStore();

            GameMIDlet midlet = (GameMIDlet) canvas.getMIDlet();
            midlet.display.setCurrent(canvas);

            // Both OK and cancel return to the canvas and drop the form and command references, so
            // the next showAccountForm builds them anew.
            accountForm = null;
            okCommand = null;
            cancelCommand = null;
        } else if (command == cancelCommand) {
            GameMIDlet midlet = (GameMIDlet) canvas.getMIDlet();
            midlet.display.setCurrent(canvas);

            accountForm = null;
            okCommand = null;
            cancelCommand = null;
        }
    }
}
