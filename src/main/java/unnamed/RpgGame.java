/*
 * Runs the playing screen of a tile-based role-playing game. It owns the party, the 118-slot
 * inventory, gold, the 256 mission-state bytes and the packed event flags, and it drives both map
 * exploration and turn-based battles fought on the loaded map. The canvas calls start once, then
 * update with each key and paint; update either advances the battle turn order or passes the key
 * to the walking character and Trigger.update, while menu choices come back through the
 * DialogListener callbacks into handleMenu. Many steps, such as showConfirm, pickTarget,
 * performAttack and showDialogue, block in their own paint, refresh and sleep loop until the
 * player answers. Progress lives in Storage: record 1 of store global000 holds sound and used-slot
 * flags, and each slot store holds a base record plus one record per member at 2 plus its actor
 * id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.Animation;
import quickgame.client.GameCanvas;
import quickgame.client.GameScreen;
import quickgame.client.ResourceLoader;
import quickgame.client.gui.ActionMenu;
import quickgame.client.gui.AlertDialog;
import quickgame.client.gui.Dialog;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.StatusPanel;
import quickgame.client.gui.TextBox;
import quickgame.client.util.ConfigFile;
import quickgame.client.util.NumberUtil;
import quickgame.client.util.Storage;

/**
 * Implements GameScreen for the canvas lifecycle (start, update, paint, release) and
 * DialogListener, so every menu, list and alert built here reports back through onAccept, onCancel
 * and onFire. It also implements Runnable, so run can draw the loading bar on its own thread while
 * startWar loads a battle.
 */
public final class RpgGame
  implements GameScreen, DialogListener, Runnable
{
  /**
   * Label table indexed by menu id: every id array below, handleMenu's switch and labelsOf share
   * these indices, so an entry cannot move without renumbering them. The empty strings fill ids
   * 13–20 and 32–37; the labels for ids 32–37 are built in openInventory instead.
   */
  final String[] menuLabels = {"\u4eba\u7269\u8d44\u6599", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf",
      "\u9000\u51fa\u6e38\u620f", "\u8d2d\u4e70", "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907", "\u5378\u8f7d",
      "\u961f\u4f0d", "(DEBUG)\u6218\u6597", "(DEBUG)\u9000\u51fa\u6218\u6597", "", "", "", "", "", "", "", "",
      "\u4fdd\u5b58", "\u8f7d\u5165", "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09",
      "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09", "\u6cbb\u7597", "\u89e3\u6bd2",
      "\u79bb\u5f00\u961f\u4f0d", "", "", "", "", "", "", "\u79fb\u52a8", "\u653b\u51fb", "\u6cbb\u7597",
      "\u7528\u6bd2", "\u7269\u54c1", "\u72b6\u6001", "\u5f85\u673a", "\u4f7f\u7528", "\u88c5\u5907\u4fe1\u606f",
      "\u5fd8\u8bb0", "\u9009\u9879", "\u62c9\u9614\u5546\u57ce"};
  /**
   * Main menu entries by id; labelsOf turns them into text and handleMenu receives the same ids
   * back from getSelectedId.
   */
  final byte[] mainMenuIds = { 0, 49, 1, 2, 10, 3 };
  /**
   * The single action offered on a shop row, id 5, which buys the selected row.
   */
  final byte[] shopMenuIds = { 5 };
  /**
   * System menu entries: save, load, options and exit.
   */
  final byte[] systemMenuIds = { 21, 22, 48, 4 };
  /**
   * Save slot entries; handleMenu turns ids 23–25 into slots 0–2 by subtracting 23.
   */
  final byte[] saveSlotIds = { 23, 24, 25 };
  /**
   * Load slot entries; ids 26–28 become slots 0–2 by subtracting 26.
   */
  final byte[] loadSlotIds = { 26, 27, 28 };
  GameCanvas canvas;
  public GameMap map;
  /**
   * Party index of the character that walks the map and receives keys outside battle; useItem
   * points it at the target member while it works.
   */
  byte currentIndex = 0;
  int screenWidth;
  int screenHeight;
  /**
   * Camera origin in map pixels, subtracted from tile positions (column times 24) to get screen
   * coordinates; enterMap resets it to 0.
   */
  int cameraX;
  int cameraY;
  StatusPanel messageBox;
  ActionMenu mainMenu;
  ActionMenu subMenu;
  ActionMenu systemMenu;
  ActionMenu saveMenu;
  ActionMenu loadMenu;
  ActionMenu viewRoleMenu;
  ActionMenu skillMenu;
  ActionMenu kickMenu;
  ActionMenu equipMenu;
  ActionMenu forgetMenu;
  ActionMenu optionMenu;
  ActionMenu actionMenu;
  ActionMenu attackSkillMenu;
  ItemDetailPanel selectWindow;
  SkillWindow skillLearnWindow;
  ShopList shopList;
  Graphics graphics;
  /**
   * Six party positions. Position 0 holds the leader outside the opening sequence, and empty
   * positions are null.
   */
  Player[] partyMembers;
  /**
   * Actor id of the member at each party position, -127 when empty. saveSlot writes members to
   * record 2 plus this id, enterMap reads them back from the same record numbers, and hasMember
   * checks it.
   */
  byte[] memberSlots;
  /**
   * Count of filled party positions. Positions 0 to memberCount-1 are kept packed by removeMember
   * and removeMemberById.
   */
  byte memberCount = 1;
  /**
   * Mission state bytes set by scripts, choices and checkGold, saved and loaded whole, 256
   * entries.
   */
  byte[] missionStates = new byte[256];
  /**
   * Packed flags: map id in bits 24–31, encoded column in 16–23, encoded row in 8–15 and a kind in
   * 0–7. Kinds 1 and 2 come from openChest, and 17 (0x11) comes from markIfNear or markIfTalking.
   * Null until the first flag is stored.
   */
  int[] eventFlags;
  /**
   * Slots 0–17 are equipment, three per party position, at position times 3 plus the item type (0
   * and 1 for attack and defence gear, 2 for the item whose id becomes the training skill). Slots
   * 18–117 are the bag, shown as list rows 0–99.
   */
  Item[] inventory = new Item[118];
  /**
   * Spent by buyItem and raised by chests, item 126 and addGold; checkGold only reads it.
   */
  int gold = 0;
  Vector shopGoods;
  /**
   * Slot that the current session belongs to, or -1 for a new game. It is static, so a new RpgGame
   * built by the constructor reloads the same slot; enterMap and openSlotStream read member
   * records from it.
   */
  static byte saveSlot = -1;
  /**
   * Byte 0 holds the sound setting, tested by bit 0 (the initial 17 has that bit set). Bytes 1–3
   * become 1 once save slot 0–2 has been written, which the load menu and the overwrite prompt
   * check.
   */
  public static byte[] globalSaveData = { 17, 0, 0, 0 };
  Image numberImage;
  /**
   * Size of one glyph cell of num.png; loadDigits replaces these defaults with the image width
   * over 12 and the height over 3.
   */
  int digitWidth = 5;
  int digitHeight = 8;
  /**
   * Four cloud images loaded only for map 0: indices 0 and 1 are the upper pieces, and 2 and 3 are
   * the lower ones drawn half a screen below.
   */
  Image[] cloudImages;
  /**
   * -1 or -2 means no cloud is on screen and tells drawClouds which edge to spawn the next one at;
   * 0 or 1 is the active cloud's image index.
   */
  byte cloudType = -1;
  int cloudX;
  int cloudY;
  /**
   * Last requested music and loop, kept even while sound is off, so saveGlobalFlag can start the
   * music when sound is turned back on.
   */
  static byte lastMusicId;
  static byte lastMusicLoop;
  /**
   * Map id read from the save by loadSlot, used by start or the load menu to enter that map; mapId
   * is the map currently loaded.
   */
  byte savedMapId;
  byte mapId;
  /**
   * Set by unloadMap so that the next enterMap outside battle reloads dialog sprites and the
   * leader's sprite.
   */
  boolean needRefresh;
  /**
   * Time of the last random tip on map 0; update shows another tip once 60 seconds have passed
   * since it.
   */
  long lastTipTime;
  ActionMenu sceneMenu;
  ActionMenu inviteMenu;
  String[] sceneNames;
  byte[][] sceneData;
  /**
   * True during the opening battle that start runs for a new game. It stops enterMap from creating
   * the leader and makes leaveWar and jumpToMap take their new-game paths.
   */
  boolean newGame;
  /**
   * Keeps paint drawing messageBox until the box reports it is no longer showing.
   */
  boolean messageShown;
  /**
   * Set by loadPayShopItems; shop labels then show the paid text, and buyItem asks for payment
   * instead of gold.
   */
  boolean payMode;
  /**
   * Experience needed to leave each level (index level-1) and the three stat gains per level, read
   * once from /exp.s; both stay null if that read fails early.
   */
  static short[] expTable;
  static byte[][] expGrowth;
  /**
   * Wrapped lines of the tip shown by drawLoading, rebuilt only when the tip index changes and 5
   * seconds have passed.
   */
  String[] logLines;
  byte lastLogType = -1;
  long lastLogTime;
  Random random;
  /**
   * Frame counter of the fade transitions, shared with fillScreen; fadeOut and fadeIn reset it to
   * 0 when they finish.
   */
  public static int animFrame;
  /**
   * Fade phase: 0 start, 1 and 2 running, 3 finished. Both fade methods return it to 0.
   */
  public int animPhase;
  /**
   * Party index healed by addHp or restored by addSp outside battle; set by useItem.
   */
  byte activeMemberIdx;
  /**
   * Gate for isPlayerAt; enterMap clears it.
   */
  boolean atTile;
  /**
   * Flag packed by markIfNear or markIfTalking with kind 0x11 for the actor's home tile. onWarWon
   * appends it to eventFlags, so addBattleNpc skips that actor afterwards. 0 means no flag is
   * pending.
   */
  int winReward = 0;
  /**
   * One-shot switch that makes showConfirm build alert style 5 instead of 3; showConfirm clears it
   * after use.
   */
  boolean useLongDialog;
  byte spawnFacing;
  /**
   * Members sent away by removeMember, keyed by Byte actor id. saveSlot writes and drops them, and
   * inviteRole takes a member back from here with its stats intact.
   */
  Hashtable fallenMembers;
  /**
   * 0 draws the map. 1 means a shop, item or skill window is open and only actors update. 2 draws
   * nothing but black. See paint.
   */
  byte viewState = 0;
  /**
   * Battle experience from the war file, split among the fighters by onWarWon.
   */
  int warExp;
  /**
   * Enemies of the running battle, built from keys e1..eN of the war file; a slot is set to null
   * once its enemy is removed after death.
   */
  Enemy[] enemies;
  /**
   * Enemies still in the fight. addBattleNpc also counts map opponents here, and enterMap resets
   * it to 0.
   */
  int enemyCount;
  boolean inWar;
  /**
   * One entry per party position: 1 fights, 0 stays out, -127 fell during this battle.
   */
  byte[] warParticipants;
  /**
   * Party members still fighting. Together with enemyCount it sets the round length in
   * resetTurnIfDone and decides isSideDefeated(0).
   */
  int warMemberCount;
  /**
   * Turns taken in the current round, raised by update each time a unit is picked.
   */
  int turnCounter;
  PathFinder pathFinder;
  /**
   * Tile and facing before the unit's move, restored by cancelMove.
   */
  byte savedX;
  byte savedY;
  byte savedDir;
  /**
   * Multiplies experience from kills and the victory share; it is 1 at battle start and 2 after
   * item 123.
   */
  byte expMultiplier;
  /**
   * Multiplier for training progress gained on hits; startWar sets it to 1.
   */
  byte trainRate;
  /**
   * Where the leader stood on the map before a battle started from the map; leaveWar puts the
   * leader back there.
   */
  byte warPrevX;
  byte warPrevY;
  byte warPrevDir;
  /**
   * War id of the battle being run or deferred, read again by reviveParty and onWarWon.
   */
  short pendingWarId;
  /**
   * Set by startWar when called from the map, so the battle loads on the next update instead of
   * inside the caller.
   */
  boolean hasPendingWar;
  /**
   * Loading bar state shared with run: startWar raises loadProgress, and run keeps drawing until
   * it reaches loadTotal.
   */
  int loadTotal;
  int loadProgress;
  /**
   * Copies of warParticipants and warMemberCount taken at battle start, which reviveParty restores
   * after a defeat.
   */
  byte[] warPartiesBackup;
  int warMemberBackup;
  /**
   * Unit whose turn is running. It is null between turns, and that null is what lets update pick
   * the next unit.
   */
  private Actor currentUnit;

  /**
   * Reads /exp.s once per class load. The exp list sets how many levels exist, and attributes must
   * hold three numbers per level, read in order into the expGrowth rows. Any read or parse failure
   * is only printed, which leaves the tables unset or partly filled.
   */
  static
  {
    try
    {
      ConfigFile config;
      String[] values;
      int length;
      // One assignment builds the config, reads the exp values and sizes expTable to their count;
      // that count also fixes the number of expGrowth rows below.
      expTable = new short[length = (values = (config = new ConfigFile("/exp.s")).getValues("exp")).length];
      for (int i = 0; i < length; i++) {
        expTable[i] = Short.parseShort(values[i]);
      }
      String[] growth = config.getValues("attributes");
      expGrowth = new byte[length][3];
      int idx = 0;
      // Row r takes attribute entries 3r, 3r+1 and 3r+2; with 3 levels, attributes needs 9 values.
      for (int row = 0; row < length; row++) {
        expGrowth[row][0] = Byte.parseByte(growth[(idx++)]);
        expGrowth[row][1] = Byte.parseByte(growth[(idx++)]);
        expGrowth[row][2] = Byte.parseByte(growth[(idx++)]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Leaves party position 0 holding actor id 0 and marks the other five positions empty with -127.
   * When a slot was already chosen in this process (saveSlot is static), its base record is
   * reloaded right away so that start can enter the saved map.
   */
  public RpgGame()
  {
    this.memberSlots = new byte[6];
    for (int i = 1; i < 6; i++) {
      this.memberSlots[i] = -127;
    }
    if (saveSlot != -1)
      loadSlot(saveSlot);
  }

  /**
   * Accepts only version byte 11, followed by a count and that many bytes, copied into
   * globalSaveData from index 0. Any other version writes the current in-memory values back over
   * the record. Read errors are only printed.
   */
  public static final void readGlobal(DataInputStream stream) {
    try {
      byte version;
      if ((version = stream.readByte()) == 11)
      {
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
          globalSaveData[i] = stream.readByte();
        }
        return;
      }
      System.out.println("invalid global rms version! save new data");
      writeGlobal();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes version 11, the length and every byte of globalSaveData as record 1 of whichever store
   * is open. Callers open global000 first and close it afterwards, as saveGlobalFlag and saveSlot
   * do.
   */
  public static final void writeGlobal()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeByte(11);
      out.writeByte(globalSaveData.length);
      for (int i = 0; i < globalSaveData.length; i++) {
        out.writeByte(globalSaveData[i]);
      }
      Storage.write(buffer.toByteArray(), 1);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Stores the sound setting in byte 0 and persists it. With bit 0 set, the last requested music
   * restarts; otherwise sound 10 is played through Settings.playSound.
   */
  public static final void saveGlobalFlag(byte flag)
  {
    globalSaveData[0] = flag;
    Storage.open("global000", 1, null);
    writeGlobal();
    Storage.close();
    if ((globalSaveData[0] & 0x1) != 0)
      playMusic(lastMusicId, lastMusicLoop);
    else
      playSound((byte)10);
  }

  /**
   * Records the request before checking the sound bit, so a muted game still remembers what to
   * play when sound comes back on.
   */
  public static final void playMusic(byte musicId, byte loop)
  {
    lastMusicId = musicId;
    lastMusicLoop = loop;
    if ((globalSaveData[0] & 0x1) != 0)
      Settings.playMusic(musicId, loop);
  }

  public static final void playSound(byte soundId)
  {
    Settings.playSound(soundId);
  }

  /**
   * Reads record 1 of store slot<N>: version 1, map id, the 256 mission bytes, 118 inventory
   * entries, member count and ids, the encoded flag count with the flags, then gold. The order
   * must match saveSlot exactly. Party members are not read here; enterMap reads their records
   * once partyMembers is null. Any exception is only printed.
   */
  public final void loadSlot(int slot)
  {
    try
    {
      Storage.open(new StringBuffer().append("slot").append(slot).toString(), 21, null);
      DataInputStream stream;
      byte version;
      if ((version = (stream = Storage.readStream(1)).readByte()) == 1)
      {
        this.savedMapId = stream.readByte();
        int length = this.missionStates.length;
        for (int i = 0; i < length; i++) {
          this.missionStates[i] = stream.readByte();
        }
        // Item definitions are initialised before any Item is built from the stream.
        if (ItemDef.loadedCount() == 0)
          ItemDef.init(this);
        // Each inventory entry is either the single byte -127 for an empty slot or the three bytes
        // id, slot and count. The stored slot byte goes into the Item, while the array index comes
        // from the loop.
        for (int i = 0; i < 118; i++)
        {
          byte itemId;
          if ((itemId = stream.readByte()) != -127)
          {
            byte itemSlot = stream.readByte();
            byte count = stream.readByte();
            this.inventory[i] = new Item(itemId, itemSlot, count);
          }
        }
        // Only the first memberCount positions of memberSlots are overwritten.
        this.memberCount = stream.readByte();
        for (int i = 0; i < this.memberCount; i++) {
          this.memberSlots[i] = stream.readByte();
        }
        // saveSlot stores the flag count through NumberUtil.encode, so it is decoded here; a count
        // of 0 leaves eventFlags as it was.
        int boxNum = NumberUtil.decode(stream.readByte());
        System.out.println(new StringBuffer().append("boxNum: ").append(boxNum).toString());
        if (boxNum > 0)
        {
          this.eventFlags = new int[boxNum];
          for (int i = 0; i < boxNum; i++) {
            this.eventFlags[i] = stream.readInt();
          }
        }
        this.gold = stream.readInt();
      }
      else
      {
        // A version other than 1 abandons the slot: saveSlot goes back to -1, so later code treats
        // the session as new.
        System.out.println("invalid base rms version,skiped!");
        saveSlot = -1;
      }
      Storage.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads member record 2 plus recordId from the current slot's store and wraps it in a stream. It
   * returns null when no slot is loaded, when the record is missing or has at most one byte, or
   * when its first byte is above -11. The returned stream starts at that first byte.
   */
  final DataInputStream openSlotStream(byte recordId) {
    if (saveSlot == -1) {
      return null;
    }
    Storage.open(new StringBuffer().append("slot").append(saveSlot).toString(), 21, null);
    byte[] data = Storage.read(2 + recordId);
    Storage.close();
    if ((data != null) && (data.length > 1) && (data[0] <= -11)) {
      return new DataInputStream(new ByteArrayInputStream(data));
    }
    return null;
  }

  /**
   * Saves to slot 0–2. If the slot is already marked used, the player is asked first, and answer 1
   * (no) returns without saving. Then the base record, each member's record, the members sent away
   * and the used flag in global000 are written, and this slot becomes the session's slot.
   */
  public final void saveSlot(int slot)
  {
    if ((globalSaveData[(slot + 1)] == 1) && (showConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte)0, (byte)1, true, false, true) == 1))
    {
      return;
    }
    try
    {
      // A new game creates an empty store, and the loaded slot is reopened in place. Saving into a
      // different slot copies the loaded slot's store first, so member records written by earlier
      // saves stay available to openSlotStream and inviteRole.
      if (saveSlot == -1)
        Storage.create(new StringBuffer().append("slot").append(slot).toString(), 21);
      else if (saveSlot != slot)
        Storage.copy(new StringBuffer().append("slot").append(saveSlot).toString(), new StringBuffer().append("slot").append(slot).toString());
      else {
        Storage.open(new StringBuffer().append("slot").append(slot).toString(), 21, null);
      }
      // Base record layout, read back in the same order by loadSlot, with version 1 first.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeByte(1);
      out.writeByte(this.mapId);
      for (int i = 0; i < this.missionStates.length; i++) {
        out.writeByte(this.missionStates[i]);
      }
      // Empty inventory slots are written as the single byte -127, the marker that loadSlot tests
      // for.
      for (int i = 0; i < 118; i++) {
        if (this.inventory[i] != null)
          this.inventory[i].write(out);
        else {
          out.writeByte(-127);
        }
      }
      out.writeByte(this.memberCount);
      for (int i = 0; i < this.memberCount; i++) {
        out.writeByte(this.memberSlots[i]);
      }
      // With no flags, only a count of 0 is written, which loadSlot reads as no flags.
      if (this.eventFlags != null)
      {
        out.writeByte(NumberUtil.encode(this.eventFlags.length));
        for (int i = 0; i < this.eventFlags.length; i++)
          out.writeInt(this.eventFlags[i]);
      }
      else {
        out.writeByte(0);
      }
      out.writeInt(this.gold);
      Storage.write(buffer.toByteArray(), 1);
      // Each member goes to record 2 plus its actor id, so records are keyed by who the member is,
      // not by party position.
      for (int i = 0; i < this.memberCount; i++)
      {
        ByteArrayOutputStream memberBuffer = new ByteArrayOutputStream();
        DataOutputStream memberOut = new DataOutputStream(memberBuffer);
        this.partyMembers[i].write(memberOut);
        Storage.write(memberBuffer.toByteArray(), 2 + this.partyMembers[i].actorId);
      }
      // Members sent away since the last save are written the same way, so they can be read back
      // later by id.
      if (this.fallenMembers != null) {
        Enumeration enumeration = this.fallenMembers.elements();
        while (enumeration.hasMoreElements()) {
          Player member = (Player)enumeration.nextElement();
          ByteArrayOutputStream memberBuffer = new ByteArrayOutputStream();
          member.write(new DataOutputStream(memberBuffer));
          Storage.write(memberBuffer.toByteArray(), 2 + member.actorId);
        }
        // written to the slot: item 118 reads them from there
        this.fallenMembers.clear();
        this.fallenMembers = null;
      }
      Storage.close();
      // The slot is marked used and the global record rewritten only after the slot store has been
      // written.
      globalSaveData[(slot + 1)] = 1;
      Storage.open("global000", 1, null);
      writeGlobal();
      Storage.close();

      showConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte)0, (byte)-1, true, true, true);

      // From now on, member records are read from this slot and copied out of it.
      saveSlot = (byte)slot;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Binds to the canvas, builds the message box and the main menu, then enters a map unless one is
   * already loaded. A new game plays the opening battle on map 13, and a loaded slot enters its
   * saved map. Dialog input and soft keys are reset last.
   */
  public final void start(GameCanvas canvas)
  {
    this.canvas = canvas;
    this.graphics = canvas.getBufferGraphics();
    this.screenWidth = canvas.screenWidth;
    this.screenHeight = canvas.screenHeight;
    this.messageBox = new StatusPanel(canvas);
    this.mainMenu = new ActionMenu(labelsOf(this.mainMenuIds), null, null, this.mainMenuIds, canvas);
    // The main menu shows at most six rows.
    this.mainMenu.setVisibleRows(this.mainMenu.getItemCount() > 6 ? 6 : this.mainMenu.getItemCount());
    this.mainMenu.setListener(this);
    if (ItemDef.loadedCount() == 0)
      ItemDef.init(this);
    if (this.map == null) {
      if (saveSlot == -1) {
        try
        {
          // newGame must be set before enterMap so that no default leader is created. The opening
          // battle is fought by the two members added below at positions 1 and 2, while position 0
          // stays empty.
          this.newGame = true;
          enterMap((byte)13, true);
          ConfigFile roles = new ConfigFile("/role.s");
          this.partyMembers[this.memberCount] = new Player((byte)19, "\u67f3\u98de\u82b1", (byte)21, roles);
          this.memberSlots[this.memberCount] = 19;
          this.memberCount++;
          this.partyMembers[this.memberCount] = new Player((byte)18, "\u98de\u5929\u9053\u957f", (byte)23, roles);
          this.memberSlots[this.memberCount] = 18;
          this.memberCount++;
          System.gc();
          // The battle party is set by hand instead of through chooseWarParty: two fighters,
          // flagged at positions 1 and 2, matching the members just added.
          this.warMemberCount = 2;
          this.warParticipants = new byte[6];
          this.warParticipants[1] = 1;
          this.warParticipants[2] = 1;
          // fromMap false starts the battle at once, without the deferral, the party choice or the
          // saved map position used for battles begun on the map.
          startWar((short)130, false);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else {
        // loadSlot has already filled savedMapId and the party ids, and enterMap reads the member
        // records.
        enterMap(this.savedMapId, false);
      }
    }
    canvas.resetInput();
    canvas.setSoftKeys((byte)3, (byte)-1);
  }

  /**
   * Looks up each id in menuLabels, keeping the order of ids.
   */
  private String[] labelsOf(byte[] ids)
  {
    String[] labels = new String[ids.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = this.menuLabels[ids[i]];
    }
    return labels;
  }

  /**
   * Loads map mapNo and rebuilds everything tied to it: the camera, Actor's static map and game,
   * the party when it is null, sprites after an unload, the walking character, cloud images for
   * map 0, cleared chest tiles and, outside battle, the map's triggers and jumpers. forWar true
   * skips adding the leader and loading triggers, because startWar adds its own actors and war
   * triggers.
   */
  private void enterMap(byte mapNo, boolean forWar)
  {
    Settings.setState(2);
    this.enemyCount = 0;
    this.cameraX = 0;
    this.cameraY = 0;
    this.mapId = mapNo;
    // The map resource name is the map number in decimal; map 13 loads "13".
    String mapName = new StringBuffer().append(mapNo).append("").toString();
    this.map = new GameMap(mapName, this);
    System.gc();
    sleep(50L);
    this.map.setViewSize(this.screenWidth, this.screenHeight);
    Actor.setGame(this);
    Actor.setMap(this.map);
    // The party is rebuilt only when it is null: on first entry, after a load from the menu, and
    // after leaveWar in the new-game path.
    if (this.partyMembers == null) {
      this.partyMembers = new Player[6];
      // Without a slot, the default leader is made at tile 12,5 unless newGame is set. With a slot
      // loaded, each member is read from record 2 plus its actor id in memberSlots.
      if (saveSlot == -1) {
        if (!this.newGame)
          try
          {
            System.out.println("new game,create a new player!");
            ConfigFile roles = new ConfigFile("/role.s");
            this.partyMembers[0] = new Player((byte)0, "\u8096\u72d7\u80dc", (byte)0, roles);
            this.partyMembers[0].tileCol = 12;
            this.partyMembers[0].tileRow = 5;
            this.partyMembers[0].setDirection(1);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
      }
      else
        try
        {
          System.out.println(new StringBuffer().append("read player from slot").append(saveSlot).append(" memberNum:").append(this.memberCount).toString());
          Storage.open(new StringBuffer().append("slot").append(saveSlot).toString(), 21, null);
          for (int i = 0; i < this.memberCount; i++)
          {
            DataInputStream stream = Storage.readStream(2 + this.memberSlots[i]);
            this.partyMembers[i] = new Player(stream);
          }
          Storage.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    }
    // After unloadMap freed the animations, the dialog and leader sprites are reloaded here, but
    // not when entering for a battle.
    if ((!forWar) && (this.needRefresh)) {
      System.out.println("\u4ece\u65b0\u52a0\u8f7dSprite");
      Dialog.reloadSprites();
      this.partyMembers[0].reloadSprite();
      this.partyMembers[0].setDirection(this.partyMembers[0].direction);
      this.needRefresh = false;
    }
    Animation.preload("faces", false);
    // Only the walking character is put on the map, and the camera is centred on it at once (speed
    // 0).
    if (!forWar) {
      Actor.add(this.partyMembers[this.currentIndex]);
      focusUnit(this.partyMembers[this.currentIndex], 0);
    }

    if (mapNo == 0) {
      this.cloudImages = new Image[4];
      this.cloudImages[0] = GameCanvas.loadImage("/c0.png");
      this.cloudImages[1] = GameCanvas.loadImage("/c1.png");
      this.cloudImages[2] = GameCanvas.loadImage("/c2.png");
      this.cloudImages[3] = GameCanvas.loadImage("/c3.png");
    }

    // Reapplies cleared chest tiles from eventFlags, so opened chests stay open after re-entering
    // a map.
    applyMapEvents();

    // The script triggers from s<mapNo>.dat must fill group 3 before loadMapJumpers appends the
    // jumpers to that group, and begin runs after both.
    if (!forWar) {
      ResourceLoader.open("ms");
      Trigger.load(ResourceLoader.loadData(new StringBuffer().append("s").append(mapNo).append(".dat").toString()), this);
      ResourceLoader.close();
      Trigger.activate(3);
      loadMapJumpers(mapNo);
      Trigger.begin();
      this.atTile = false;
    }

    // Backdates the tip timer so that, with update's 60-second interval, the first tip on map 0
    // appears about 3 seconds after entering.
    if (this.mapId == 0)
      this.lastTipTime = (System.currentTimeMillis() - 57000L);
  }

  /**
   * Caches the jumper list of map 0 for the scene menu of item 124. Entry i spans values 1+7i to
   * 7+7i: fields 2–5 become sceneData (map, column, row, facing, as passed to jumpToMap) and field
   * 6 becomes the name. Nothing is reloaded while the cache exists; onAccept clears it after a
   * jump.
   */
  final void loadJumpers()
  {
    try
    {
      if (this.sceneNames == null)
      {
        String[] values;
        int count = Integer.parseInt((values = new ConfigFile("/jumper.s").getValues("m0"))[0]);
        this.sceneNames = new String[count];
        this.sceneData = new byte[count][4];
        for (int i = 0; i < count; i++) {
          // For entry 1, the name is values[14] and the map is values[10].
          this.sceneNames[i] = values[(1 + i * 7 + 6)];
          this.sceneData[i][0] = Byte.parseByte(values[(1 + i * 7 + 2)]);
          this.sceneData[i][1] = Byte.parseByte(values[(1 + i * 7 + 3)]);
          this.sceneData[i][2] = Byte.parseByte(values[(1 + i * 7 + 4)]);
          this.sceneData[i][3] = Byte.parseByte(values[(1 + i * 7 + 5)]);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Turns the m<mapNo> entries of /jumper.s into Triggers, one per entry: condition type 1 uses
   * the entry's first two numbers as a position, and action type 1 uses the next four bytes. Map
   * 0's entries carry a seventh name field, so the stride is 7 there and 6 elsewhere. The new
   * triggers go after the existing group 3 array, which Trigger.load must already have filled.
   * Exceptions are only printed.
   */
  public final void loadMapJumpers(int mapNo)
  {
    try
    {
      String key = new StringBuffer().append("m").append(mapNo).toString();
      String[] values;
      int count;
      Trigger[] triggers = new Trigger[count = Integer.parseInt((values = new ConfigFile("/jumper.s").getValues(key))[0])];
      int stride = 6;
      if (mapNo == 0) {
        stride = 7;
      }
      // With stride 6, the fields of entry 2 start at values[13].
      for (int i = 0; i < count; i++) {
        int[] conditionTypes = { 1 };
        Vector position;
        (position = new Vector()).addElement(new Integer(Integer.parseInt(values[(1 + (i * stride + 0))])));
        position.addElement(new Integer(Integer.parseInt(values[(1 + (i * stride + 1))])));
        int[] actionTypes = { 1 };
        Vector target;
        (target = new Vector()).addElement(new Byte(Byte.parseByte(values[(1 + (i * stride + 2))])));
        target.addElement(new Byte(Byte.parseByte(values[(1 + (i * stride + 3))])));
        target.addElement(new Byte(Byte.parseByte(values[(1 + (i * stride + 4))])));
        target.addElement(new Byte(Byte.parseByte(values[(1 + (i * stride + 5))])));
        triggers[i] = new Trigger(conditionTypes, new Vector[] { position }, actionTypes, new Vector[] { target }, this);
      }

      int length;
      // Grows group 3 by count: the old triggers keep their indices and the jumpers follow them.
      Trigger[] merged = new Trigger[(length = Trigger.triggerGroups[3].length) + count];
      System.arraycopy(Trigger.triggerGroups[3], 0, merged, 0, length);
      System.arraycopy(triggers, 0, merged, length, count);
      Trigger.triggerGroups[3] = merged;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Event flags pack the map id in the top byte, x and y in the next two bytes and the kind in the low byte.
  private void applyMapEvents()
  {
    // Nothing to do before the first chest or victory flag exists.
    if ((this.eventFlags == null) || (this.eventFlags.length <= 0)) {
      return;
    }
    int key = this.mapId << 24 & ~0xffffff | 0x1;
    for (int i = 0; i < this.eventFlags.length; i++) {
      System.out.println(new StringBuffer().append(Integer.toBinaryString(this.eventFlags[i])).append(" , ").append(Integer.toBinaryString(key)).toString());
      // Only flags of the current map with kind 1 clear a tile; flags of kind 2 and 17 are skipped
      // here.
      if ((this.eventFlags[i] >> 24 & 0xFF) == this.mapId && (this.eventFlags[i] & 0xFF) == 1) {
        int col = NumberUtil.decode(this.eventFlags[i] >> 16 & 0xFF);
        int row = NumberUtil.decode(this.eventFlags[i] >> 8 & 0xFF);
        // The chest sits on the top layer: layer 0 on single-layer maps and layer 1 otherwise, the
        // same choice openChest makes.
        if (this.map.layerCount == 1)
          this.map.setTile(col, row, 0, this.map.emptyTile);
        else
          this.map.setTile(col, row, 1, this.map.emptyTile);
      }
    }
  }

  /**
   * Ends a battle and returns to the map. Normally the leader goes back to its pre-battle tile and
   * facing, the same map is reloaded with its triggers, every member's state is cleared and any
   * open turn is dropped. In the new-game case the whole party is discarded instead and a caption
   * is shown for two seconds, and jumpToMap later builds the real leader.
   */
  private void leaveWar()
  {
    // inWar is cleared first so that restoreView and enterMap take their map paths.
    this.inWar = false;
    this.hasPendingWar = false;
    this.canvas.closeDialog();
    fadeOut(this.graphics);
    unloadMap();
    if (!this.newGame) {
      this.partyMembers[this.currentIndex].tileCol = this.warPrevX;
      this.partyMembers[this.currentIndex].tileRow = this.warPrevY;
      this.partyMembers[this.currentIndex].setSelected(false);
      this.partyMembers[this.currentIndex].setDirection(this.warPrevDir);
      enterMap(this.mapId, false);
      for (int i = 0; i < this.memberCount; i++) {
        if (this.partyMembers[i] != null) {
          this.partyMembers[i].state = 0;
        }
      }
      if (this.currentUnit != null) {
        this.currentUnit.moveGrid = null;
        this.currentUnit.idle = true;
        this.currentUnit = null;
      }
      restoreView();
      return;
    }
    // The opening party is dropped: memberSlots is reset the way the constructor does it and
    // memberCount goes back to 1, so the next enterMap creates the leader from /role.s.
    this.partyMembers = null;
    this.memberSlots = null;
    this.memberSlots = new byte[6];
    for (int i = 1; i < 6; i++) {
      this.memberSlots[i] = -127;
    }
    this.memberCount = 1;
    sleep(500L);
    // Draws a white caption centred on the black screen left by fadeOut and unloadMap.
    this.graphics.setColor(16777215);
    this.graphics.drawString("\u5341\u4e03\u5e74\u540e", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    this.canvas.flushGraphics();
    sleep(2000L);
  }

  /**
   * Loads every nonzero skill id in effectTypes plus the training skill, so Skill.get finds them
   * in battle and in the skill window; loadEffect also asks for the battle effect.
   */
  private void loadSkills(Actor actor, ConfigFile config, boolean loadEffect)
  {
    for (int i = 0; i < actor.effectTypes.length; i++) {
      if (actor.effectTypes[i] != 0)
        Skill.load(actor.effectTypes[i], config, loadEffect);
    }
    if (actor.trainingSkill != 0)
      Skill.load(actor.trainingSkill, config, loadEffect);
  }

  /**
   * Lets the player pick which members fight and returns one flag per party position (1 fights).
   * Value 0 of key normal gives the number of required members, and keys r1..rN give their actor
   * ids; required members are marked and cannot be deselected. Every member starts selected with a
   * trailing " *". The confirm keys toggle a row, and the last row (id -127) ends the choice.
   * warMemberCount is recounted from the flags before returning.
   */
  private byte[] chooseWarParty(ConfigFile config)
  {
    this.warMemberCount = Integer.parseInt(config.getValue("normal", 0));
    String[] names = partyNames();
    // One label per member plus a closing entry; partyNames always gives six names, of which the
    // first memberCount are used.
    String[] labels = new String[this.memberCount + 1];
    System.arraycopy(names, 0, labels, 0, this.memberCount);
    labels[this.memberCount] = "\u51fa\u6218";
    byte[] ids = partyIds();
    byte[] menuIds = new byte[this.memberCount + 1];
    System.arraycopy(ids, 0, menuIds, 0, this.memberCount);
    menuIds[this.memberCount] = -127;
    byte[] selected = new byte[this.memberCount];
    byte[] required = new byte[this.memberCount];
    for (int i = 0; i < this.warMemberCount; i++) {
      for (int j = 0; j < menuIds.length; j++) {
        // Each required id is matched against the menu ids (actor ids), and the break stops at the
        // first match.
        if (Integer.parseInt(config.getValue(new StringBuffer().append("r").append(i + 1).toString(), 0)) == menuIds[j]) {
          labels[j] = new StringBuffer().append(labels[j]).append("(\u5fc5\u987b)").toString();
          selected[j] = 1;
          required[j] = 1;
          break;
        }
      }
    }
    ActionMenu menu;
    (menu = new ActionMenu(labels, null, "\u9009\u62e9\u51fa\u6218\u89d2\u8272", menuIds, this.canvas)).setVisibleRows(menuIds.length + 1);
    menu.setSoftKeys((byte)0, (byte)-1);
    menu.setListener(this);
    this.canvas.showDialog(menu);
    int done = 0;
    // All rows start selected, the required ones included, each with the two-character " *" mark
    // that the toggle below removes again.
    for (int i = 0; i < this.memberCount; i++) {
      selected[i] = 1;
      menu.setText(new StringBuffer().append(menu.getText(i)).append(" *").toString(), i);
    }
    while (true) {
      int key;
      // The menu is driven by polling keys here instead of through onAccept; 32 and 16 are the
      // keys this class treats as confirm.
      if (((key = this.canvas.getKey()) == 32) || (key == 16)) {
        byte id = menu.getSelectedId();
        int index = menu.getSelectedIndex();
        if (id != -127) {
          if (required[index] != 1) {
            String text = menu.getSelectedText();
            if (selected[index] == 1) {
              selected[index] = 0;
              // Dropping the last two characters removes exactly the " *" mark added on selection.
              menu.setText(text.substring(0, text.length() - 2), index);
            }
            else {
              selected[index] = 1;
              menu.setText(new StringBuffer().append(text).append(" *").toString(), index);
            }
          }
        } else {
          done = 1;
          this.canvas.closeDialog();
        }
        this.canvas.clearKeyState();
      }
      // Returns only once the dialog has actually gone, so the next screen is not drawn under it.
      if ((done != 0) && (this.canvas.getVisibleDialog() == null)) {
        this.warMemberCount = 0;
        for (int i = 0; i < selected.length; i++) {
          if (selected[i] == 1) {
            this.warMemberCount++;
          }
        }
        return selected;
      }
      Actor.updateAll();
      paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
  }

  /**
   * Chooses the fastest unit that has not acted this round: the highest stats[3] among fighting
   * members and living enemies whose state is not 3. Party members are scanned first and a later
   * unit wins only with a strictly higher value, so a member beats an enemy on a tie. Returns null
   * once either side has no units left.
   */
  private Actor pickNextUnit()
  {
    if ((this.warMemberCount != 0) && (this.enemyCount != 0)) {
      // A new round is started first when every unit has had its turn, so the end of a round never
      // makes this return null.
      resetTurnIfDone();
      Actor next = null;
      for (int i = 0; i < this.warParticipants.length; i++) {
        if ((this.warParticipants[i] == 1) && (this.partyMembers[i].state != 3) && ((next == null) || (next.stats[3] < this.partyMembers[i].stats[3])))
          next = this.partyMembers[i];
      }
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.enemies[i] != null) && (this.enemies[i].state != 3) && ((next == null) || (next.stats[3] < this.enemies[i].stats[3])))
          next = this.enemies[i];
      }
      if (next == null)
        System.out.println("r=null");
      return next;
    }
    return null;
  }

  /**
   * Once turnCounter reaches the number of units in the fight, every fighting member and living
   * enemy goes back to state 0 and a new round begins. With 2 members and 3 enemies, the reset
   * happens after the fifth turn.
   */
  private void resetTurnIfDone()
  {
    if (this.turnCounter >= this.enemyCount + this.warMemberCount) {
      for (int i = 0; i < this.memberCount; i++) {
        if (this.warParticipants[i] == 1) {
          this.partyMembers[i].state = 0;
        }
      }
      for (int i = 0; i < this.enemies.length; i++) {
        if (this.enemies[i] != null)
          this.enemies[i].state = 0;
      }
      this.turnCounter = 0;
    }
  }

  /**
   * Scrolls the camera in a straight line from (x1,y1) to (x2,y2), repainting each frame. Each
   * frame advances step+2 pixels along the line; the point comes from the fraction travelled/dist
   * and is clamped so it never passes the target. From (0,0) to (30,40) with step 6: dist 50, 8
   * pixels per frame, seven frames, the last clamped to (30,40). A zero distance draws nothing.
   */
  public final void slideTo(int x1, int y1, int x2, int y2, int step)
  {
    step += 2;
    int dist = (int)NumberUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    int travelled = 0;
    while (travelled < dist) {
      travelled += step;
      int dx = (x2 - x1) * travelled / dist;
      int dy = (y2 - y1) * travelled / dist;
      int cx = x1 + dx;
      int cy = y1 + dy;
      if (x1 > x2) {
        if (cx < x2)
          cx = x2;
      }
      else if (cx > x2)
        cx = x2;
      if (y1 > y2) {
        if (cy < y2)
          cy = y2;
      }
      else if (cy > y2)
        cy = y2;
      this.map.scrollCamera(cx, cy);
      paint(this.graphics);
      this.canvas.flushGraphics();
      sleep(10L);
    }
  }

  /**
   * Moves the camera so the actor's tile is centred, sliding there first when speed is above 0.
   * Inside the map the actor is placed at the screen centre. Near an edge the camera is clamped,
   * and the actor's sprite is shifted away from the centre by slideX and slideY instead. Does
   * nothing for a null actor.
   */
  public final void focusUnit(Actor actor, int speed)
  {
    if (actor == null) {
      return;
    }
    // Tiles are 24 pixels; dx and dy are the camera origin that would centre the actor.
    int px = actor.tileCol * 24;
    int py = actor.tileRow * 24;
    int dx = px - (this.screenWidth / 2 - actor.width / 2);
    int dy = py - (this.screenHeight / 2 - actor.height / 2);
    // The offsets are cleared first, so the centred case leaves none behind.
    actor.slideX = 0;
    actor.slideY = 0;
    // When all four bounds fit inside the map, the camera goes to the centred origin. Right and
    // bottom use <, so a view ending exactly at the map edge goes to the clamped branch, which
    // gives the same origin.
    if ((dx >= 0) && (dx + this.screenWidth < this.map.pixelWidth) && (dy >= 0) && (dy + this.screenHeight < this.map.pixelHeight)) {
      if (speed > 0) {
        slideTo(this.cameraX, this.cameraY, dx, dy, speed);
      }
      this.map.scrollCamera(dx, dy);
      actor.setScreenX(this.screenWidth / 2 - actor.width / 2);
      actor.setScreenY(this.screenHeight / 2 - actor.height / 2);
      return;
    }
    // The view is clamped at the map border, so the actor is shifted on screen instead.
    int viewX;
    int screenX;
    // Left edge example with screen width 176, actor width 24 and tile column 2: px is 48, the
    // centre is 76 and dx is -28, so the view stays at 0, the actor is drawn at x 48 and slideX
    // becomes -28.
    if (dx < 0) {
      viewX = 0;
      screenX = px;
      actor.slideX = (-(this.screenWidth / 2 - actor.width / 2 - screenX));
    }
    else if (dx + this.screenWidth >= this.map.pixelWidth) {
      viewX = this.map.pixelWidth - this.screenWidth;
      actor.slideX = (px - (viewX + (this.screenWidth / 2 - actor.width / 2)));
      screenX = actor.slideX + (this.screenWidth / 2 - actor.width / 2);
    } else {
      viewX = dx;
      screenX = this.screenWidth / 2 - actor.width / 2;
    }
    int viewY;
    int screenY;
    if (dy < 0) {
      viewY = 0;
      screenY = py;
      actor.slideY = (-(this.screenHeight / 2 - actor.height / 2 - screenY));
    }
    else if (dy + this.screenHeight >= this.map.pixelHeight) {
      viewY = this.map.pixelHeight - this.screenHeight;
      actor.slideY = (py - (viewY + (this.screenHeight / 2 - actor.height / 2)));
      screenY = actor.slideY + (this.screenHeight / 2 - actor.height / 2);
    } else {
      viewY = dy;
      screenY = this.screenHeight / 2 - actor.height / 2;
    }
    // Offsets are cut toward zero to a multiple of moveSpeed. For example, -13 with speed 4
    // becomes -12, because -13 % 4 is -1.
    actor.slideX -= actor.slideX % actor.moveSpeed;
    actor.slideY -= actor.slideY % actor.moveSpeed;
    if (speed > 0) {
      slideTo(this.cameraX, this.cameraY, viewX, viewY, speed);
    }
    this.map.scrollCamera(viewX, viewY);
    actor.setScreenX(screenX);
    actor.setScreenY(screenY);
  }

  /**
   * Returns the screen to its base state after a dialog. In battle it shows the action menu again
   * while a party member's turn is open, and otherwise only closes the dialog. On the map it
   * closes the dialog and restores the map soft keys.
   */
  public final void restoreView()
  {
    if (this.inWar) {
      if ((this.actionMenu != null) && ((this.currentUnit instanceof Player))) {
        this.canvas.showDialog(this.actionMenu);
        return;
      }
      this.canvas.closeDialog();
      return;
    }
    this.canvas.closeDialog();
    this.canvas.setSoftKeys((byte)3, (byte)-1);
  }

  /**
   * Both showTip forms make paint draw the message box until the box reports it is finished.
   */
  public final void showTip(String text) {
    this.messageBox.show(text, 0);
    this.messageShown = true;
  }

  public final void showTip(String text, String title) {
    this.messageBox.show(text, title);
    this.messageShown = true;
  }

  /**
   * Adds count of itemId to the bag and returns the slot used, or -1 when nothing could take it.
   * The scan stops at the first empty slot or at the first stack of the same stackable item that
   * stays below maxStack, so a matching stack that comes after an empty slot is not reached. A
   * negative count reduces that stack and clears the slot when it reaches 0 or less.
   */
  public final int addItemAmount(int itemId, int count)
  {
    // 17 is the last equipment slot and never a result of the bag scan, so it marks that no slot
    // was found.
    int slot = 17;
    for (int i = 18; i < 118; i++) {
      Item item;
      if ((item = this.inventory[i]) == null) {
        slot = i;
        break;
      }
      // The limit is strict: a stack of 7 with maxStack 10 takes at most 2 more.
      if ((item.id == itemId) && (item.stackable == 1) && (item.count + count < item.maxStack)) {
        slot = i;
        break;
      }
    }
    if (slot != 17) {
      if (this.inventory[slot] != null) {
        this.inventory[slot].count += count;
        if (this.inventory[slot].count <= 0)
          this.inventory[slot] = null;
      }
      else {
        Item item = new Item((byte)itemId, (byte)slot, (byte)count);
        this.inventory[slot] = item;
        item.slot = ((byte)slot);
      }
    }
    if (slot >= 18) {
      return slot;
    }
    return -1;
  }

  /**
   * Places an existing Item object by the same first-empty-or-matching-stack rule as
   * addItemAmount. An empty slot stores the object itself and updates its slot field; a matching
   * stack only gains its count. Returns the slot, or -1 when the bag has no room, in which case
   * this method stores the object nowhere.
   */
  public final int addItem(Item item)
  {
    int slot = 17;
    for (int i = 18; i < 118; i++) {
      Item existing;
      if ((existing = this.inventory[i]) == null) {
        slot = i;
        break;
      }
      if ((existing.id == item.id) && (existing.stackable == 1) && (existing.count + item.count < existing.maxStack)) {
        slot = i;
        break;
      }
    }
    if (slot != 17) {
      if (this.inventory[slot] != null) {
        this.inventory[slot].count += item.count;
      }
      else {
        this.inventory[slot] = item;
        item.slot = ((byte)slot);
      }
    }
    if (slot >= 18) {
      return slot;
    }
    return -1;
  }

  /**
   * Returns null for indices outside 0–117 as well as for empty slots. Callers assign the result
   * to ItemDef variables, so Item is a subtype of ItemDef.
   */
  public final Item getItem(int slot)
  {
    if ((slot >= 0) && (slot < this.inventory.length)) {
      return this.inventory[slot];
    }
    return null;
  }

  /**
   * Scans the equipment slots too and returns the first match, so hasItemCount, checkItemCount and
   * changeItem also see items a member has equipped.
   */
  public final Item findItemById(int itemId) {
    for (int i = 0; i < 118; i++) {
      if ((this.inventory[i] != null) && (this.inventory[i].id == itemId))
        return this.inventory[i];
    }
    return null;
  }

  // True when no bag slot can take the given count of this item.
  public final boolean isBagFull(ItemDef def, int count) {
    // Uses the definition's stackable flag and maxStack with the same strict limit as
    // addItemAmount, so a false result means addItemAmount with this count finds a slot.
    for (int i = 18; i < 118; i++) {
      if (this.inventory[i] == null) {
        return false;
      }
      if ((this.inventory[i].id == def.id) && (def.stackable == 1) && (this.inventory[i].count + count < def.maxStack))
        return false;
    }
    return true;
  }

  /**
   * Counts only empty bag slots and ignores stacks that could absorb items. It returns as soon as
   * needed empty slots have been seen, and at once when needed is 0.
   */
  public final boolean hasFreeSlots(int needed) {
    int free = 0;
    for (int i = 18; i < 118; i++) {
      if (this.inventory[i] == null) {
        free++;
      }
      if (free >= needed)
        return true;
    }
    return false;
  }

  /**
   * Out-of-range slots are ignored.
   */
  public final void removeItem(int slot) {
    if ((slot >= 0) && (slot < this.inventory.length))
      this.inventory[slot] = null;
  }

  /**
   * Moves the item at from into slot to; a to of -1 deletes it instead. An item already in slot to
   * is re-added to the bag with addItem after from has been emptied, so it can land in the from
   * slot itself when that is the first free bag slot. Used for equipping and for shifting a
   * member's three equipment slots when the party is compacted.
   */
  public final void moveItem(int from, int to) {
    if ((from >= 0) && (from < this.inventory.length)) {
      if (to == -1) {
        this.inventory[from] = null;
        return;
      }
      Item fromItem = this.inventory[from];
      Item toItem = this.inventory[to];
      if ((fromItem != null) && (to < this.inventory.length)) {
        this.inventory[to] = fromItem;
        fromItem.slot = ((byte)to);
        this.inventory[from] = null;
        if (toItem != null)
          addItem(toItem);
      }
    }
  }

  /**
   * Always returns six entries, with "-" for empty positions, so role menus list every position.
   */
  private String[] partyNames()
  {
    String[] names = new String[6];
    for (int i = 0; i < 6; i++) {
      if (this.partyMembers[i] != null)
        names[i] = this.partyMembers[i].name;
      else {
        names[i] = "-";
      }
    }
    return names;
  }

  /**
   * Returns the actor id per position, or -127 for an empty one; handlers skip rows with that id.
   */
  private byte[] partyIds()
  {
    byte[] ids = new byte[6];
    for (int i = 0; i < 6; i++) {
      if (this.partyMembers[i] != null)
        ids[i] = ((byte)this.partyMembers[i].actorId);
      else {
        ids[i] = -127;
      }
    }
    return ids;
  }

  /**
   * Switches the shop to paid mode and lists 18 goods at rows 0–17 with their bundle sizes. The
   * amounts for ids 117–127 match the table buyItem uses when granting them, so the two must
   * change together.
   */
  final void loadPayShopItems()
  {
    this.payMode = true;
    byte[] itemIds = { 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 93, 94, 95, 96, 97, 98, 99 };
    byte[] slots = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
    byte[] counts = { 8, 5, 5, 5, 5, 5, 8, 8, 8, 8, 3, 1, 1, 1, 1, 1, 1, 1 };
    for (int i = 0; i < itemIds.length; i++)
      addShopItem(itemIds[i], slots[i], counts[i]);
  }

  /**
   * Carries out a menu id from any menu; the ids are indices of menuLabels. Shop and inventory ids
   * act on shopList's selected row, where row r is bag slot r+18, and battle ids act on
   * currentUnit.
   */
  private void handleMenu(byte menu)
  {
    switch (menu) {
    case 0:
      // Role viewer with one row per party position; onAccept handles the choice by position.
      this.viewRoleMenu = new ActionMenu(partyNames(), null, "\u67e5\u770b\u4eba\u7269\u8d44\u6599", partyIds(), this.canvas);
      this.viewRoleMenu.setSoftKeys((byte)0, (byte)1);
      this.viewRoleMenu.setVisibleRows(5);
      this.viewRoleMenu.setListener(this);
      this.canvas.showDialog(this.viewRoleMenu);
      return;
    case 1:
    case 42:
      // Id 42 is the battle item entry; inWar selects the battle form of the inventory.
      openInventory(this.inWar);
      return;
    case 2:
      this.skillMenu = new ActionMenu(partyNames(), null, "\u67e5\u770b\u4eba\u7269\u6280\u80fd", partyIds(), this.canvas);
      this.skillMenu.setSoftKeys((byte)0, (byte)1);
      this.skillMenu.setVisibleRows(5);
      this.skillMenu.setListener(this);
      this.canvas.showDialog(this.skillMenu);
      return;
    case 3:
      this.systemMenu = new ActionMenu(labelsOf(this.systemMenuIds), null, null, this.systemMenuIds, this.canvas);
      this.systemMenu.setListener(this);
      this.systemMenu.setSoftKeys((byte)0, (byte)1);
      this.canvas.showDialog(this.systemMenu);
      return;
    case 4:
      // Result 0 is yes: the screen fades and the canvas switches to screen 0.
      if (showConfirm("\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417?", (byte)0, (byte)1, true, true, true) == 0) {
        fadeOut(this.graphics);
        setMapVisible(false);
        this.canvas.switchScreen((byte)0);
        return;
      }
      restoreView();
      return;
    case 5:
      buyItem(this.shopList.getSelectedIndex());
      return;
    case 6:
      return;
    case 7:
      // The list row plus 18 is the bag slot.
      throwAwayItem(this.shopList.getSelectedIndex() + 18);
      return;
    case 8:
      return;
    case 9:
      if (!this.inWar) {
        // The detail panel's selected index is passed on unchanged as the inventory slot to clear.
        removeEquipped(this.selectWindow.getSelectedIndex());
        return;
      }
      showConfirm("\u6218\u6597\u4e2d\u4e0d\u80fd\u8fd9\u6837\u505a\uff01", (byte)0, (byte)-1, false, false, true);
      return;
    case 10:
      this.kickMenu = new ActionMenu(partyNames(), null, "\u8bf7\u79bb\u961f\u5458", partyIds(), this.canvas);
      this.kickMenu.setSoftKeys((byte)0, (byte)1);
      this.kickMenu.setListener(this);
      this.kickMenu.setVisibleRows(5);
      this.canvas.showDialog(this.kickMenu);
      return;
    case 21:
      this.saveMenu = new ActionMenu(labelsOf(this.saveSlotIds), null, "\u4fdd\u5b58\u6e38\u620f", this.saveSlotIds, this.canvas);
      this.saveMenu.setVisibleRows(this.saveMenu.getItemCount() + 1);
      this.saveMenu.setListener(this);
      this.saveMenu.setSoftKeys((byte)0, (byte)1);
      this.canvas.showDialog(this.saveMenu);
      return;
    case 22:
      this.loadMenu = new ActionMenu(labelsOf(this.loadSlotIds), null, "\u8f7d\u5165\u6e38\u620f", this.loadSlotIds, this.canvas);
      this.loadMenu.setVisibleRows(this.loadMenu.getItemCount() + 1);
      this.loadMenu.setListener(this);
      this.loadMenu.setSoftKeys((byte)0, (byte)1);
      this.canvas.showDialog(this.loadMenu);
      return;
    case 23:
    case 24:
    case 25:
      // Save ids 23–25 become slots 0–2.
      saveSlot(menu - 23);
      break;
    case 26:
    case 27:
    case 28:
      {
        byte slot = (byte)(menu - 26);
        // Only a slot marked used in the global record can be loaded; other choices are ignored.
        if (globalSaveData[(slot + 1)] == 1) {
          this.canvas.closeDialog();
          fadeOut(this.graphics);
          this.loadMenu = null;
          this.systemMenu = null;
          // The session is torn down before reading. partyMembers null makes enterMap read members
          // from the slot, eventFlags null keeps old flags out, and the inventory is emptied
          // because loadSlot only fills non-empty entries.
          this.partyMembers = null;
          this.eventFlags = null;
          unloadMap();
          for (int i = 0; i < 118; i++) {
            this.inventory[i] = null;
          }
          // saveSlot must be set before enterMap, which reads member records from the static slot.
          saveSlot = slot;
          loadSlot(slot);
          enterMap(this.savedMapId, false);
          this.canvas.setSoftKeys((byte)3, (byte)-1);
          // Members sent away in the abandoned session are dropped.
          if (this.fallenMembers != null) {
            this.fallenMembers.clear();
            this.fallenMembers = null;
          }
          return;
        }
        return;
      }
    case 29:
      return;
    case 30:
      return;
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
      // Ids 32–37 mean use on party position 0–5.
      useItem(this.shopList.getSelectedIndex() + 18, menu - 32);
      return;
    case 38:
      // prepareMove highlights reachable tiles; the player then walks, with update passing keys to
      // handleKey.
      prepareMove();
      this.canvas.closeDialog();
      this.canvas.setSoftKeys((byte)0, (byte)1);
      return;
    case 39:
      openAttackSkillMenu();
      return;
    case 40:
      doCure();
      return;
    case 41:
      doPoison();
      return;
    case 43:
      openRoleWindowFor((Player)this.currentUnit);
      return;
    case 44:
      // Resting restores 5 HP and 5 SP and ends the turn.
      restUnit(this.currentUnit);
      endTurn();
      return;
    case 45:
      // -1 tells useItem to take the member from currentUnit.
      useItem(this.shopList.getSelectedIndex() + 18, -1);
      return;
    case 47:
      // Row 0 of the skill window cannot be forgotten.
      if (this.skillLearnWindow.getSelectedIndex() == 0) {
        this.skillLearnWindow.hideMenu();
        showConfirm("\u4e0d\u80fd\u5fd8\u8bb0\u57fa\u672c\u529f!", (byte)0, (byte)-1, false, false, true);
        return;
      }
      this.skillLearnWindow.forgetSelected();
      break;
    case 48:
      if (this.inWar) {
        this.optionMenu = new ActionMenu(new String[] { "\u6253\u5f00\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3", "\u9000\u51fa\u6e38\u620f" }, null, "\u9009\u9879", null, this.canvas);
        this.optionMenu.setSoftKeys((byte)0, (byte)1);
        this.optionMenu.setVisibleRows(4);
        // Row 0 turns sound on and is preselected when byte 0 equals 1; in battle a third row
        // quits the game.
        this.optionMenu.setSelectedIndex((globalSaveData[0] == 1) ? 0 : 1);
      } else {
        this.optionMenu = new ActionMenu(new String[] { "\u6253\u5f00\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3" }, null, "\u58f0\u97f3\u8bbe\u7f6e", null, this.canvas);
        this.optionMenu.setSoftKeys((byte)0, (byte)1);
        this.optionMenu.setVisibleRows(3);
        this.optionMenu.setSelectedIndex((globalSaveData[0] == 1) ? 0 : 1);
      }
      this.optionMenu.setListener(this);
      this.canvas.showDialog(this.optionMenu);
      return;
    case 49:
      // The paid shop is rebuilt from the fixed list every time it opens.
      loadPayShopItems();
      openShop();
      return;
    default:
      break;
    }
  }

  /**
   * Shows a modal alert and blocks until it is answered and gone, returning 0 for yes and 1 for
   * no. A yes or no of -1 hides that soft key. After an answer, the previous dialog comes back
   * when one existed and the close flag for that answer is false; otherwise restoreView runs.
   * redraw repaints the map behind the alert each frame.
   */
  private int showConfirm(String text, byte yes, byte no, boolean closeOnYes, boolean closeOnNo, boolean redraw)
  {
    Dialog dialog;
    // useLongDialog is consumed here, so it affects only this one alert.
    if (this.useLongDialog) {
      dialog = new AlertDialog(text, null, 5, this.canvas);
      this.useLongDialog = false;
    }
    else
    {
      dialog = new AlertDialog(text, null, 3, this.canvas);
    }
    // The dialog on screen before the alert, shown again afterwards when requested.
    Dialog previous = this.canvas.getDialog();
    dialog.setListener(this);
    dialog.setSoftKeys(yes, no);
    this.canvas.showDialog(dialog);
    int result = -1;
    // After an answer, the loop keeps refreshing until no dialog is visible and then returns the
    // answer.
    while (true) {
      if (result == -1) {
        int key = this.canvas.getKey();
        if (yes != -1 && key == 32 || key == 16) {
          if ((previous != null) && (!closeOnYes))
            this.canvas.showDialog(previous);
          else {
            restoreView();
          }
          result = 0;
        } else if ((no != -1) && (key == 64)) {
          if ((previous != null) && (!closeOnNo))
            this.canvas.showDialog(previous);
          else {
            restoreView();
          }
          result = 1;
        }
      }
      else if (this.canvas.getVisibleDialog() == null) {
        return result;
      }
      if (redraw)
        paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
  }

  /**
   * Thread.sleep with any exception only printed, so every caller's frame loop keeps going.
   */
  public final void sleep(long millis)
  {
    try {
      Thread.sleep(millis);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Finds the party position of member by identity and opens its window; nothing happens if it is
   * not in the party.
   */
  private void openRoleWindowFor(Player member)
  {
    for (byte i = 0; i < 6; i++)
      if (this.partyMembers[i] == member) {
        openRoleWindow(i);
        return;
      }
  }

  /**
   * Opens the member detail panel for a party position, with an equipment menu of unequip (id 9)
   * and id 46. viewState 1 stops paint from drawing the map; paint sets it back once all windows
   * are gone.
   */
  private void openRoleWindow(byte index)
  {
    try
    {
      this.viewState = 1;
      this.equipMenu = new ActionMenu(new String[] { this.menuLabels[9], this.menuLabels[46] }, null, null, new byte[] { 9, 46 }, this.canvas);
      this.equipMenu.setListener(this);
      this.equipMenu.setSoftKeys((byte)0, (byte)1);
      this.selectWindow = new ItemDetailPanel(this, this.canvas, this.screenWidth, this.screenHeight, this.equipMenu);
      if (this.inWar) {
        this.selectWindow.setSoftKeys((byte)-1, (byte)1);
      }
      else {
        this.selectWindow.setSoftKeys((byte)-1, (byte)1);
      }
      this.selectWindow.setListener(this);
      this.selectWindow.setItem(this.partyMembers[index], index);
      this.canvas.showDialog(this.selectWindow);
    }
    catch (Exception e) {
      showError("", e);
    }
  }

  /**
   * Routes an accept on any dialog by identity comparison with the fields holding each menu, so a
   * dialog must be stored in its field for its choice to be handled.
   */
  public final void onAccept(Dialog dialog) {
    if (dialog == this.mainMenu) {
      handleMenu(this.mainMenu.getSelectedId());
    }
    else if (dialog == this.subMenu) {
      // After the chosen action, the shop row's own menu is hidden.
      handleMenu(this.subMenu.getSelectedId());
      if (this.shopList != null)
        this.shopList.hideMenu();
    }
    else if (dialog == this.shopList) {
      this.shopList.showMenu();
    }
    else if (dialog == this.systemMenu) {
      handleMenu(this.systemMenu.getSelectedId());
    }
    else if (dialog == this.saveMenu) {
      handleMenu(this.saveMenu.getSelectedId());
    }
    else if (dialog == this.loadMenu) {
      handleMenu(this.loadMenu.getSelectedId());
    }
    else if (dialog == this.optionMenu) {
      // Rows 0 and 1 set and save the sound flag; the battle-only third row asks before quitting.
      if (this.optionMenu.getSelectedIndex() == 0) {
        saveGlobalFlag((byte)1);
        restoreView();
      } else if (this.optionMenu.getSelectedIndex() == 1) {
        saveGlobalFlag((byte)0);
        restoreView();
      } else if (showConfirm("\u6570\u636e\u5c06\u4e22\u5931\uff0c\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", (byte)0, (byte)1, true, true, true) == 0)
      {
        this.optionMenu = null;
        this.canvas.closeDialog();
        fadeOut(this.graphics);
        setMapVisible(false);
        this.canvas.switchScreen((byte)0);
      }
    }
    else if (dialog == this.viewRoleMenu) {
      // Rows for empty positions carry id -127 and are ignored; the row index is the party
      // position.
      if (this.viewRoleMenu.getSelectedId() != -127)
        openRoleWindow((byte)this.viewRoleMenu.getSelectedIndex());
    }
    else if (dialog == this.skillMenu) {
      if (this.skillMenu.getSelectedId() != -127)
        openSkillWindow((byte)this.skillMenu.getSelectedIndex());
    }
    else if (dialog == this.equipMenu) {
      handleMenu(this.equipMenu.getSelectedId());
      this.selectWindow.hideMenu();
    }
    else if (dialog == this.selectWindow) {
      this.selectWindow.select();
    }
    else if (dialog == this.skillLearnWindow) {
      if (this.skillLearnWindow.getSelectedSkillId() != 0) {
        this.skillLearnWindow.showMenu();
      }
    }
    else if (dialog == this.kickMenu) {
      // The kick menu is closed before removeMember asks and speaks; removeMember receives the
      // selected actor id.
      this.canvas.closeDialog();
      removeMember(this.kickMenu.getSelectedId());
      this.kickMenu = null;
      restoreView();
    }
    else if (dialog == this.actionMenu) {
      handleMenu(this.actionMenu.getSelectedId());
    }
    else if (dialog == this.attackSkillMenu) {
      // Id 0 marks an empty skill slot.
      if (this.attackSkillMenu.getSelectedId() != 0)
        performAttack(this.attackSkillMenu.getSelectedId());
    }
    else if (dialog == this.forgetMenu) {
      handleMenu(this.forgetMenu.getSelectedId());
      this.skillLearnWindow.hideMenu();
    }
    else if (dialog == this.sceneMenu) {
      // The row index selects sceneData. The cache is dropped after the jump, so the next use
      // rereads /jumper.s.
      int index = this.sceneMenu.getSelectedIndex();
      this.sceneMenu = null;
      this.canvas.closeDialog();
      jumpToMap(this.sceneData[index][0], this.sceneData[index][1], this.sceneData[index][2], this.sceneData[index][3]);
      this.sceneNames = null;
      this.sceneData = null;
    }
    else if (dialog == this.inviteMenu) {
      byte id = this.inviteMenu.getSelectedId();
      // The confirmation text is built from the menu row before the menu is dropped.
      String text = new StringBuffer().append("\u4f60\u786e\u5b9a\u8981\u9080\u8bf7").append(this.inviteMenu.getText(this.inviteMenu.getSelectedIndex())).append("\u52a0\u5165\u961f\u4f0d\u5417\uff1f").toString();
      this.inviteMenu = null;
      this.canvas.closeDialog();
      inviteRole(text, id);
    }
  }

  /**
   * Handles the back key: each window either closes to the map through restoreView or returns to
   * the menu it was opened from.
   */
  public final void onCancel(Dialog dialog) {
    if (dialog == this.mainMenu) {
      restoreView();
      return;
    }
    if (dialog == this.subMenu) {
      this.shopList.hideMenu();
      return;
    }
    if (dialog == this.shopList) {
      this.subMenu = null;
      if (this.shopGoods != null) {
        this.shopGoods = null;
      }
      // splitNames is set only on lists made by addShopItem, so it tells a shop from the
      // inventory. A shop goes back to the map and leaves paid mode; the inventory goes back to
      // the main menu, or to the battle.
      if (this.shopList.splitNames) {
        this.payMode = false;
        this.shopList = null;
        restoreView();
        return;
      }
      this.shopList = null;
      if (this.inWar) {
        restoreView();
        return;
      }
      this.canvas.showDialog(this.mainMenu);
      return;
    }
    if (dialog == this.systemMenu) {
      this.systemMenu = null;
      restoreView();
      return;
    }
    if (dialog == this.saveMenu) {
      restoreView();
      return;
    }
    if (dialog == this.loadMenu) {
      restoreView();
      return;
    }
    if (dialog == this.optionMenu) {
      restoreView();
      return;
    }
    if (dialog == this.viewRoleMenu) {
      this.canvas.showDialog(this.mainMenu);
      this.viewRoleMenu = null;
      return;
    }
    if (dialog == this.skillMenu) {
      this.canvas.showDialog(this.mainMenu);
      this.skillMenu = null;
      return;
    }
    if (dialog == this.equipMenu) {
      this.selectWindow.hideMenu();
      return;
    }
    if (dialog == this.selectWindow) {
      if (this.inWar) {
        this.selectWindow = null;
        this.viewRoleMenu = null;
        restoreView();
        return;
      }
      this.selectWindow = null;
      this.canvas.showDialog(this.viewRoleMenu);
      return;
    }
    if (dialog == this.skillLearnWindow) {
      // In battle, the back key does not close the skill window.
      if (!this.inWar) {
        Skill.clearCache();
        this.skillLearnWindow = null;
        this.canvas.showDialog(this.skillMenu);
      }
      return;
    }
    if (dialog == this.kickMenu) {
      this.kickMenu = null;
      this.canvas.showDialog(this.mainMenu);
      return;
    }
    if (dialog == this.actionMenu) {
      // Backing out of the action menu undoes a move only when the unit has moved; before that,
      // the cancel key has no effect.
      if (this.currentUnit.state != 0) {
        this.canvas.closeDialog();
        this.actionMenu = null;
        cancelMove();
      }
      return;
    }
    if (dialog == this.attackSkillMenu) {
      this.canvas.showDialog(this.actionMenu);
      this.attackSkillMenu = null;
      return;
    }
    if (dialog == this.forgetMenu)
      this.skillLearnWindow.hideMenu();
  }

  /**
   * The fire key turns the page of a text box and otherwise acts like accept.
   */
  public final void onFire(Dialog dialog)
  {
    if ((dialog instanceof TextBox)) {
      ((TextBox)dialog).nextPage();
      return;
    }
    onAccept(dialog);
  }

  /**
   * Frees the map and drops the members sent away since the last save.
   */
  public final void release()
  {
    unloadMap();
    if (this.fallenMembers != null) {
      this.fallenMembers.clear();
      this.fallenMembers = null;
    }
  }

  /**
   * Frees everything loaded for the current map: images, animation and skill caches, all actors
   * and triggers, and the map itself. needRefresh makes the next enterMap reload sprites.
   */
  public final void unloadMap()
  {
    this.cloudImages = null;
    this.random = null;
    this.numberImage = null;
    Animation.clearCache();
    this.needRefresh = true;
    Actor.clear();
    Trigger.clear();
    Skill.clearCache();
    this.map.release();
    this.map = null;
    System.gc();
  }

  /**
   * num.png is a grid of 12 glyph columns and 3 rows. drawText uses columns 0–9 for digits, 10 for
   * '+' and 11 for '-', and picks the row from its row argument.
   */
  private void loadDigits()
  {
    this.numberImage = GameCanvas.loadImage("/num.png");
    this.digitWidth = (this.numberImage.getWidth() / 12);
    this.digitHeight = (this.numberImage.getHeight() / 3);
  }

  /**
   * Builds one label per skill slot: the skill name, a space, the level and a suffix, or "-" for
   * id 0.
   */
  public final String[] skillLabels(byte[] ids, byte[] levels, boolean flag)
  {
    String[] names = new String[ids.length];
    for (int i = 0; i < names.length; i++)
    {
      if (ids[i] != 0) {
        names[i] = new StringBuffer().append(Skill.getName(ids[i])).append(" ").append(levels[i]).append("\u5c42").toString();
      }
      else
        names[i] = "-";
    }
    return names;
  }

  // Marks the skills whose SP cost is higher than the actor's current SP.
  private boolean[] markUnaffordable(Actor actor, byte[] ids, byte[] levels) {
    boolean[] unaffordable = new boolean[ids.length];
    for (int i = 0; i < unaffordable.length; i++) {
      Skill skill;
      // spCost is indexed by level minus 1; slots for which Skill.get returns null stay false.
      if (((skill = Skill.get(ids[i])) != null) && (skill.spCost[(levels[i] - 1)] > actor.sp))
        unaffordable[i] = true;
    }
    return unaffordable;
  }

  /**
   * Lists the current unit's skills with their levels in a half-width menu at the top left,
   * dimming the ones it cannot pay for. The menu ids are skill ids, which onAccept passes to
   * performAttack.
   */
  private void openAttackSkillMenu()
  {
    byte[] ids = new byte[this.currentUnit.effectTypes.length];
    byte[] levels = new byte[this.currentUnit.skillLevels.length];
    System.arraycopy(this.currentUnit.effectTypes, 0, ids, 0, ids.length);
    System.arraycopy(this.currentUnit.skillLevels, 0, levels, 0, levels.length);
    // The last used skill is moved to the top of the list.
    if (this.currentUnit.lastSkill != 0) {
      for (int i = 0; i < this.currentUnit.effectTypes.length; i++) {
        if (this.currentUnit.effectTypes[i] == this.currentUnit.lastSkill) {
          // Entries before the last used skill shift down one place and that skill takes index 0:
          // [A,B,C] with last C becomes [C,A,B], and the level copies follow the same order.
          for (int j = i; j > 0; j--) {
            ids[j] = ids[(j - 1)];
            levels[j] = levels[(j - 1)];
          }
          ids[0] = this.currentUnit.lastSkill;
          levels[0] = this.currentUnit.skillLevels[i];
          break;
        }
      }
    }
    this.attackSkillMenu = new ActionMenu(skillLabels(ids, levels, true), markUnaffordable(this.currentUnit, ids, levels), null, null, ids, this.canvas);
    this.attackSkillMenu.setVisibleRows(4);
    this.attackSkillMenu.setWidth(this.screenWidth >> 1);
    this.attackSkillMenu.setPosition(0, 0);
    this.attackSkillMenu.setSoftKeys((byte)0, (byte)1);
    this.attackSkillMenu.setListener(this);
    this.canvas.showDialog(this.attackSkillMenu);
  }

  /**
   * Heals an ally within stats[8]/10 tiles. The ally gains stats[8]/2 HP up to 100, and the healer
   * pays stats[8]/4 SP rounded up, never dropping below 0. For example, stats[8] 45 gives range 4,
   * +22 HP and a cost of 12. Cancelling the target choice reopens the action menu.
   */
  private void doCure() {
    int range = this.currentUnit.stats[8] / 10;
    byte[][] grid = new byte[this.map.rows][this.map.cols];
    byte[][] reach = new byte[range * range * 2][2];
    this.pathFinder.setMode(2);
    // PathFinder in mode 2 marks the tiles within range in grid, and pickTarget lets the cursor
    // move only over marked cells.
    this.pathFinder.spreadReach(grid, (byte)this.currentUnit.tileCol, (byte)this.currentUnit.tileRow, range, 4, 0, reach);
    this.map.setHighlight(grid);
    this.canvas.closeDialog();
    Actor target = pickTarget(false, grid);
    this.map.setHighlight(null);
    if (target != null) {
      byte oldHp = target.hp;
      int healedHp = target.hp + this.currentUnit.stats[8] / 2;
      target.hp = (byte)(healedHp > 100 ? 100 : healedHp);
      // The shown amount is the real change after capping, so healing a full unit shows +0.
      int healed = target.hp - oldHp;
      this.currentUnit.sp -= this.currentUnit.stats[8] / 4 + (this.currentUnit.stats[8] % 4 != 0 ? 1 : 0);
      if (this.currentUnit.sp < 0)
        this.currentUnit.sp = 0;
      Animation effect = Animation.load("cure", false);
      int elapsed = 0;
      int running = 1;
      // First the cure animation plays over the target, then the number floats up 2 pixels a frame
      // for 12 frames, at 40 ms per frame.
      while (running != 0) {
        paint(this.graphics);
        if (effect.frame < effect.frameCount) {
          effect.draw(target.tileCol * 24 - this.cameraX + 12, (target.tileRow + 1) * 24 - this.cameraY, this.graphics);
          effect.advance();
        }
        else if (elapsed >= 24) {
          running = 0;
        }
        else {
          int tx = target.currentAnim.x + 12 - this.cameraX;
          int ty = target.currentAnim.y + 12 - this.cameraY;
          elapsed += 2;
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          GameCanvas.drawBorderedString(new StringBuffer().append("+").append(healed).toString(), tx, ty - elapsed, 16777215, 16711680, Graphics.BOTTOM | Graphics.HCENTER, this.graphics);
        }
        this.canvas.flushGraphics();
        sleep(40L);
      }
      // The animation frame is reset before the turn ends, so a later run of this animation starts
      // from frame 0.
      effect.frame = 0;
      endTurn();
      return;
    }
    openActionMenu((Player)this.currentUnit);
    focusUnit(this.currentUnit, 6);
  }

  /**
   * Poisons an enemy within stats[9]/10 tiles with the amount stats[9]>>2, shown as -amount, at an
   * SP cost of stats[9]/4 rounded up. For example, stats[9] 30 gives range 3, amount 7 and cost 8.
   * Cancelling reopens the action menu.
   */
  private void doPoison() {
    int range = this.currentUnit.stats[9] / 10;
    byte[][] grid = new byte[this.map.rows][this.map.cols];
    byte[][] reach = new byte[range * range * 2][2];
    this.pathFinder.setMode(2);
    this.pathFinder.spreadReach(grid, (byte)this.currentUnit.tileCol, (byte)this.currentUnit.tileRow, range, 4, 0, reach);
    this.map.setHighlight(grid);
    this.canvas.closeDialog();
    Actor target = pickTarget(true, grid);
    this.map.setHighlight(null);
    int amount = this.currentUnit.stats[9] >> 2;
    if (target != null) {
      this.currentUnit.sp -= this.currentUnit.stats[9] / 4 + (this.currentUnit.stats[9] % 4 != 0 ? 1 : 0);
      if (this.currentUnit.sp < 0)
        this.currentUnit.sp = 0;
      target.poison(amount);
      Animation effect = Animation.load("poison", false);
      int elapsed = 0;
      int running = 1;
      while (running != 0) {
        paint(this.graphics);
        if (effect.frame < effect.frameCount) {
          effect.draw(target.tileCol * 24 - this.cameraX + 12, target.tileRow * 24 - this.cameraY + 24, this.graphics);
          effect.advance();
        }
        else if (elapsed >= 24) {
          running = 0;
        }
        else {
          int tx = target.currentAnim.x + 12 - this.cameraX;
          int ty = target.currentAnim.y + 12 - this.cameraY;
          elapsed += 2;
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          GameCanvas.drawBorderedString(new StringBuffer().append("-").append(amount).toString(), tx, ty - elapsed, 16777215, 52224, Graphics.BOTTOM | Graphics.HCENTER, this.graphics);
        }
        this.canvas.flushGraphics();
        sleep(40L);
      }
      effect.frame = 0;
      endTurn();
      return;
    }
    openActionMenu((Player)this.currentUnit);
    focusUnit(this.currentUnit, 6);
  }

  /**
   * Runs at the start of a unit's turn. It takes poisonDamage HP through addHp, counts poisonTurns
   * down and clears the damage on the last turn. HP is raised back to 1 afterwards, so poison
   * dealt here never kills. In battle, addHp works on currentUnit, which is the actor update
   * passes in.
   */
  private void tickPoison(Actor actor) {
    if (actor.poisonTurns > 0) {
      addHp(-actor.poisonDamage);
      actor.poisonTurns--;
      if (actor.poisonTurns == 0)
        actor.poisonDamage = 0;
      if (actor.hp <= 0)
        actor.hp = 1;
    }
  }

  /**
   * Moves a cursor over the marked cells of grid and, on confirm, returns the actor under it if
   * that actor is an opponent (enemiesOnly) or else an ally. A wrong or empty cell keeps the loop
   * running, and cancel (key 64) returns null. Each 24-pixel step is animated in four frames of 6
   * pixels.
   */
  private Actor pickTarget(boolean enemiesOnly, byte[][] grid)
  {
    this.canvas.setSoftKeys((byte)0, (byte)1);
    this.canvas.clearKeyState();
    Animation cursor = Dialog.getCursor();
    int col = this.currentUnit.tileCol;
    int row = this.currentUnit.tileRow;
    int moveX = 0;
    int moveY = 0;
    int scrollX = 0;
    int scrollY = 0;
    int running = 1;
    while (running != 0) {
      // New keys are read only after the previous step has finished animating; the arrow cases use
      // continue, which skips that frame's repaint.
      if ((moveX == 0) && (moveY == 0)) {
        switch (this.canvas.getKey()) {
        case 1:
          if ((row - 1 >= 0) && (grid[(row - 1)][col] > 0)) {
            moveY = -24;
            row--;
          }
          continue;
        case 2:
          if ((row + 1 < this.map.rows) && (grid[(row + 1)][col] > 0)) {
            moveY = 24;
            row++;
          }
          continue;
        case 4:
          if ((col - 1 >= 0) && (grid[row][(col - 1)] > 0)) {
            moveX = -24;
            col--;
          }
          continue;
        case 8:
          if ((col + 1 < this.map.cols) && (grid[row][(col + 1)] > 0)) {
            moveX = 24;
            col++;
          }
          continue;
        case 16:
        case 32:
          {
            Actor hit;
            if ((hit = Actor.actorGrid[row][col]) != null) {
              if (enemiesOnly) {
                if (hit.side != this.currentUnit.side)
                  return hit;
                break;
              }
              if (hit.side == this.currentUnit.side) {
                return hit;
              }
            }
            break;
          }
        case 64:
          running = 0;
          break;
        default:
          break;
        }
      } else {
        // The camera follows only once the cursor has drifted 48 pixels from its start on that
        // axis. Moving right three tiles, the first two tiles move only the cursor (scrollX
        // reaches 48) and the third scrolls the camera 24 pixels.
        if (moveX > 0) {
          moveX -= 6;
          if (scrollX >= 48)
            this.map.scrollCamera(this.cameraX + 6, this.cameraY);
          else
            scrollX += 6;
        }
        else if (moveX < 0) {
          moveX += 6;
          if (scrollX <= -48)
            this.map.scrollCamera(this.cameraX - 6, this.cameraY);
          else
            scrollX -= 6;
        }
        if (moveY > 0) {
          moveY -= 6;
          if (scrollY >= 48)
            this.map.scrollCamera(this.cameraX, this.cameraY + 6);
          else
            scrollY += 6;
        }
        else if (moveY < 0) {
          moveY += 6;
          if (scrollY <= -48)
            this.map.scrollCamera(this.cameraX, this.cameraY - 6);
          else
            scrollY -= 6;
        }
      }
      paint(this.graphics);
      // Subtracting the remaining moveX and moveY draws the cursor between the old tile and the
      // new one.
      cursor.draw(col * 24 - this.cameraX - moveX, row * 24 - this.cameraY - moveY, this.graphics);
      cursor.advanceLooping();
      this.canvas.refresh();
      sleep(10L);
    }
    return null;
  }

  /**
   * Raises the level in stats[0] while experience reaches expTable[level-1], up to level 100. Each
   * level adds the growth row of the old level to stats 1–3 and subtracts the threshold from exp.
   * With exp 130, expTable[0] 100 and row 0 {2,1,1}, a level 1 actor becomes level 2 with 30 exp
   * and +2/+1/+1, then stops if 30 is below expTable[1]. Returns whether any level was gained.
   */
  private boolean applyLevelUps(Actor actor)
  {
    boolean leveled = false;
    System.out.println(new StringBuffer().append(actor.name).append(" exp:").append(actor.exp).append(" , ").append(expTable[(actor.stats[0] - 1)]).toString());
    while ((actor.stats[0] < 100) && (actor.exp >= expTable[(actor.stats[0] - 1)])) {
      actor.stats[1] += expGrowth[(actor.stats[0] - 1)][0];
      actor.stats[2] += expGrowth[(actor.stats[0] - 1)][1];
      actor.stats[3] += expGrowth[(actor.stats[0] - 1)][2];
      actor.stats[0]++;
      leveled = true;
      actor.exp -= expTable[(actor.stats[0] - 2)];
      if (actor.exp < 0)
        actor.exp = 0;
    }
    return leveled;
  }

  /**
   * Runs one attack with skillId by currentUnit. A party member first picks a direction with the
   * arrow keys, and cancel returns to the action menu; enemies keep the facing runEnemyTurn set.
   * Damage, kills, experience, training and level ups are worked out before the animation plays.
   * The turn ends, and then the training and level messages are shown.
   */
  private void performAttack(byte skillId) {
    this.canvas.closeDialog();
    // Waits until the skill menu has fully closed before drawing the arrows.
    while (this.canvas.getVisibleDialog() != null) {
      paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
    int slotIndex = 0;
    if ((this.currentUnit instanceof Player)) {
      byte chosen = -1;
      int cx = this.currentUnit.currentAnim.x - this.cameraX + 6;
      int cy = this.currentUnit.currentAnim.y - this.cameraY + 6;
      int upX = cx; int upY = cy - 24;
      int downX = cx; int downY = cy + 24;
      int leftX = cx - 24; int leftY = cy;
      int rightX = cx + 24; int rightY = cy;
      Animation upArrow = Animation.load("r-2_3", false);
      Animation downArrow = Animation.load("r-2_2", false);
      Animation leftArrow = Animation.load("r-2_1", false);
      Animation rightArrow = Animation.load("r-2_0", false);
      this.canvas.clearKeyState();
      this.canvas.setSoftKeys((byte)-1, (byte)1);
      while (chosen == -1) {
        int key;
        if ((key = this.canvas.getKey()) == 64) {
          openActionMenu((Player)this.currentUnit);
          return;
        }
        chosen = keyToDirection(key);
        paint(this.graphics);
        upArrow.draw(upX, upY, this.graphics);
        upArrow.advanceLooping();
        downArrow.draw(downX, downY, this.graphics);
        downArrow.advanceLooping();
        leftArrow.draw(leftX, leftY, this.graphics);
        leftArrow.advanceLooping();
        rightArrow.draw(rightX, rightY, this.graphics);
        rightArrow.advanceLooping();
        this.canvas.flushGraphics();
        sleep(10L);
      }
      this.canvas.resetInput();
      this.currentUnit.setDirection(chosen);
      // Finds which slot holds the skill so that the matching level is used. Enemies keep slot 0,
      // which holds the skill runEnemyTurn passes.
      for (int i = 0; i < this.currentUnit.effectTypes.length; i++) {
        if (this.currentUnit.effectTypes[i] == skillId) {
          slotIndex = i;
          break;
        }
      }
      this.currentUnit.lastSkill = skillId;
    }

    this.currentUnit.moveGrid = null;
    this.map.setHighlight(null);
    this.currentUnit.startAttack();
    Skill skill;
    // The area is a list of {column,row} cells worked out from the attacker's tile, facing and
    // level index; cells at -1 are ignored below.
    byte[][] targets = (skill = Skill.get(skillId))
      .getArea((byte)this.currentUnit.tileCol, (byte)this.currentUnit.tileRow, (byte)this.currentUnit.direction, (byte)(this.currentUnit.skillLevels[slotIndex] - 1), (byte)this.map.cols, (byte)this.map.rows);
    // SP is paid up front, whatever the attack hits.
    this.currentUnit.sp -= skill.spCost[(this.currentUnit.skillLevels[slotIndex] - 1)];

    int expGained = 0;
    int hitCount = 0;
    Actor[] hits = new Actor[targets.length];
    Actor[] killed = new Actor[targets.length];
    int killedCount = 0;
    boolean leveled = false;
    byte[] damages = new byte[targets.length];
    for (int i = 0; i < targets.length; i++) {
      Actor hit;
      // Only actors of the other side are hit. Damage is subtracted at once, and a unit at 0 HP or
      // less is marked state 5 with its exp added to the reward.
      if ((targets[i][0] != -1) && (targets[i][1] != -1) && ((hit = Actor.actorGrid[targets[i][1]][targets[i][0]]) != null) &&
        (hit.side != this.currentUnit.side)) {
        hits[hitCount] = hit;
        damages[hitCount] = calcDamage(this.currentUnit, skill, (byte)(this.currentUnit.skillLevels[slotIndex] - 1), hit);
        hit.hp -= damages[hitCount];
        if (hit.hp <= 0) {
          // A unit that already acted this round is counted in turnCounter. Taking one off keeps
          // the count in line with the smaller total that resetTurnIfDone sees once the kill is
          // processed.
          if (hit.state == 3) {
            this.turnCounter--;
          }
          expGained += hit.exp;
          hit.state = 5;
          killed[(killedCount++)] = hit;
        }
        hitCount++;
      }
    }

    String message = null;
    if (((this.currentUnit instanceof Player)) && (hitCount > 0)) {
      // A hit with skill id -1 trains the first skill of partyMembers[0], which is not necessarily
      // the attacker, by trainRate per hit; at 72 that skill gains a level, up to 10.
      if ((skillId == -1) && (this.partyMembers[0].skillLevels[0] < 10)) {
        this.partyMembers[0].trainExp += this.trainRate;
        if (this.partyMembers[0].trainExp >= 72) {
          this.partyMembers[0].skillLevels[0]++;
          this.partyMembers[0].trainExp = 0;
          message = new StringBuffer().append(this.partyMembers[0].name).append("\u6240\u4fee\u70bc\u7684\u6b66\u529f[\u4e71\u6293]\u5347\u5230\u4e86").append(this.partyMembers[0].skillLevels[0]).append("\u5c42").toString();
          this.partyMembers[0].raiseMastery(0, 2);
        }
      }
      if ((this.currentUnit.trainingSkill != 0) && (this.currentUnit.trainingLevel < 10)) {
        Skill learned = Skill.get(this.currentUnit.trainingSkill);
        // Training advances by the skill's duration value for the current level times trainRate.
        // At 100 the skill is learned (from level 0) or upgraded, and a message is built or
        // extended.
        this.currentUnit.trainingProgress += learned.durations[this.currentUnit.trainingLevel] * this.trainRate;
        if (this.currentUnit.trainingProgress >= 100) {
          this.currentUnit.trainingProgress = 0;
          if (this.currentUnit.trainingLevel == 0) {
            this.currentUnit.learnSkill(this.currentUnit.trainingSkill, (byte)1);
          }
          else
          {
            this.currentUnit.upgradeSkill(this.currentUnit.trainingSkill);
          }
          this.currentUnit.trainingLevel++;
          if (message == null) {
            if (this.currentUnit.trainingLevel == 1)
              message = new StringBuffer().append(this.currentUnit.name).append("\u5b66\u4f1a\u4e86[").append(learned.name).append("]").toString();
            else {
              message = new StringBuffer().append(this.currentUnit.name).append("\u6240\u4fee\u70bc\u7684\u6b66\u529f[").append(learned.name).append("]\u5347\u5230\u4e86").append(this.currentUnit.trainingLevel).append("\u5c42").toString();
            }
          }
          else if (this.currentUnit.trainingLevel == 1)
            message = new StringBuffer().append(message).append("\n\u540c\u65f6\u5b66\u4f1a\u4e86[").append(learned.name).append("]").toString();
          else {
            message = new StringBuffer().append(message).append("\n\u540c\u65f6[").append(learned.name).append("]\u4e5f\u5347\u5230\u4e86").append(this.currentUnit.trainingLevel).append("\u5c42").toString();
          }
          this.currentUnit.raiseMastery(learned.type, 2);
        }
      }
      // Kill experience is multiplied by expMultiplier, and only party members receive it.
      this.currentUnit.exp += expGained * this.expMultiplier;
      leveled = applyLevelUps(this.currentUnit);
    }

    int shownFrames = 0;
    int running = 1;
    int showDamage = 1;
    int hitApplied = 0;
    int killFrames = 0;
    while (running != 0) {
      // Hit reactions start once the attacker's animation reaches its last frame, and only for
      // units still alive.
      if ((this.currentUnit.currentAnim.frame >= this.currentUnit.currentAnim.frameCount - 1) && (hitApplied == 0)) {
        hitApplied = 1;
        for (int i = 0; i < hitCount; i++) {
          if (hits[i].state != 5)
            hits[i].takeHit(this.currentUnit.direction);
        }
      }
      paint(this.graphics);
      // Phases run in order: the skill effect; then, once the attacker's state is 3, the damage
      // numbers for 18 frames; then 8 frames of turning each killed unit; then the loop ends.
      if ((skill.effect.frame != skill.effect.frameCount) && (hitApplied != 0)) {
        skill.drawEffect(targets, this.currentUnit.tileCol, this.currentUnit.tileRow, this.currentUnit.currentAnim.x - this.cameraX + 12, this.currentUnit.currentAnim.y - this.cameraY + 24, 24, 24, this.graphics);
        skill.advance();
      }
      else if (this.currentUnit.state == 3) {
        if ((this.currentUnit.state == 3) && (showDamage != 0)) {
          if ((hitCount != 0) && (shownFrames < 36)) {
            shownFrames += 2;
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            for (int i = 0; i < hitCount; i++) {
              int tx = hits[i].currentAnim.x - this.cameraX;
              int ty = hits[i].currentAnim.y + 12 - this.cameraY;
              // Positive damage is shown as -n, and zero or less as +n.
              if (damages[i] > 0)
                drawText(new StringBuffer().append("-").append(damages[i]).toString(), tx, ty - shownFrames, 0);
              else {
                drawText(new StringBuffer().append("+").append(damages[i]).toString(), tx, ty - shownFrames, 0);
              }
            }
          } else {
            showDamage = 0;
          }
        }
        else if ((killedCount > 0) && (killFrames < 8)) {
          killFrames++;
          for (int i = 0; i < killedCount; i++) {
            turnStep(killed[i]);
            // On the eighth frame, a killed member stays at 1 HP but leaves the fight with flag
            // -127, and a killed enemy is removed from enemies; both are taken off the map.
            if (killFrames == 8) {
              if ((killed[i] instanceof Player)) {
                this.warMemberCount--;
                for (int j = 0; j < this.memberCount; j++) {
                  if (this.partyMembers[j] == killed[i]) {
                    this.warParticipants[j] = -127;
                    break;
                  }
                }
                killed[i].hp = 1;
              }
              else {
                for (int j = 0; j < this.enemies.length; j++) {
                  if (this.enemies[j] == killed[i]) {
                    System.out.println(new StringBuffer().append("remove enemy:").append(this.enemies[j].name).toString());
                    this.enemies[j] = null;
                    break;
                  }
                }
                this.enemyCount--;
              }
              Actor.remove(killed[i]);
            }
          }
          sleep(20L);
        }
        else {
          running = 0;
        }
      }
      this.canvas.flushGraphics();
      sleep(10L);
    }
    // The unit is kept because endTurn clears currentUnit before the messages need its name.
    Actor unit = this.currentUnit;
    endTurn();
    skill.reset();
    if (message != null)
      showConfirm(message, (byte)0, (byte)-1, true, true, true);
    // A level up also refills HP and SP to 100.
    if (leveled) {
      showConfirm(new StringBuffer().append(unit.name).append("\u7684\u7b49\u7ea7\u5347\u5230\u4e86").append(unit.stats[0]).append("\u7ea7!").toString(), (byte)0, (byte)-1, true, true, true);
      unit.hp = 100;
      unit.sp = 100;
    }
  }

  // Turns a defeated actor one step around per call.
  private void turnStep(Actor actor)
  {
    // Directions cycle 3, 1, 2, 0 and back to 3; performAttack calls this eight times, which is
    // two full turns.
    if (actor.direction == 3)
      actor.turnTo(1);
    else if (actor.direction == 1)
      actor.turnTo(2);
    else if (actor.direction == 2)
      actor.turnTo(0);
    else if (actor.direction == 0)
      actor.turnTo(3);
  }

  /**
   * Adds 5 HP and 5 SP, each capped at 100; used by the wait command and by enemies too weak to
   * attack.
   */
  private void restUnit(Actor actor)
  {
    actor.hp += 5;
    actor.sp += 5;
    if (actor.hp > 100)
      actor.hp = 100;
    if (actor.sp > 100)
      actor.sp = 100;
  }

  /**
   * Damage is (attack - defence) times the attacker's attackMultiplier, raised to 1 when negative
   * and capped at 127 to fit a byte. Attack is stats[1] plus the skill's power at the level plus a
   * random term. A member adds its weapon from slot position*3, plus power times stats[4+type]/100
   * when the weapon type matches the skill type. Defence is stats[2] plus the random term plus a
   * member's armour from slot position*3+1.
   */
  private byte calcDamage(Actor attacker, Skill skill, byte level, Actor defender) {
    Random rng = new Random();
    int atk;
    if ((attacker instanceof Player)) {
      int index = 0;
      for (int i = 0; i < this.memberCount; i++) {
        if (this.partyMembers[i] == attacker) {
          index = i;
          break;
        }
      }
      ItemDef weapon = getItem(index * 3);
      // rng.nextInt() % 2 is -1, 0 or 1, because nextInt can be negative.
      atk = attacker.stats[1] + skill.power[level] + rng.nextInt() % 2;
      if (weapon != null) {
        atk += weapon.attack;
        if (weapon.weaponType == skill.type)
        {
          // 10000/1000000 reduces to a hundredth: power 10 with stats[4+type] 50 adds 5. With
          // stats[1] 20, weapon attack 8 and that bonus, attack is 43±1. Against stats[2] 15 and
          // armour 5 (20±1), the damage is about 23.
          atk += skill.power[level] * 10000 * attacker.stats[(4 + skill.type)] / 1000000;
        }
      }
      else if (skill.type == 0) {
        // Without a weapon, only type 0 skills get the mastery bonus, taken from stats[4].
        atk += skill.power[level] * 10000 * attacker.stats[4] / 1000000;
      }
    }
    else
    {
      atk = attacker.stats[1] + skill.power[level] + rng.nextInt() % 2;
    }

    int def;
    if ((defender instanceof Player)) {
      int index = 0;
      for (int i = 0; i < this.memberCount; i++) {
        if (this.partyMembers[i] == defender) {
          index = i;
          break;
        }
      }
      ItemDef armor = getItem(index * 3 + 1);
      def = defender.stats[2] + rng.nextInt() % 2;
      if (armor != null)
        def += armor.defense;
    }
    else {
      def = defender.stats[2] + rng.nextInt() % 2;
    }

    int damage;
    if ((damage = (atk - def) * attacker.attackMultiplier) < 0) {
      damage = 1;
    }
    if (damage > 127) {
      damage = 127;
    }
    return (byte)damage;
  }

  /**
   * Marks the tiles the unit can walk to this turn, with range stats[3]/10, or 10 after item 121,
   * and remembers its tile and facing for cancelMove. The grid is kept on the unit as moveGrid and
   * highlighted on the map.
   */
  private void prepareMove()
  {
    int range = this.currentUnit.stats[3] / 10;
    byte[][] grid = new byte[this.map.rows][this.map.cols];
    if (this.currentUnit.superMove) {
      range = 10;
    }
    int side = range * 2 - 1;
    // The reach buffer holds half of a (2·range-1)² square plus one, doubled: range 3 gives side 5
    // and 26 entries.
    byte[][] reach = new byte[(((side * side) >> 1) + 1) * 2][2];
    this.pathFinder.setMode(0);
    this.pathFinder.spreadReach(grid, (byte)this.currentUnit.tileCol, (byte)this.currentUnit.tileRow, range, 4, 0, reach);
    this.currentUnit.moveGrid = grid;
    this.map.setHighlight(grid);
    this.savedX = ((byte)this.currentUnit.tileCol);
    this.savedY = ((byte)this.currentUnit.tileRow);
    this.savedDir = ((byte)this.currentUnit.direction);
  }

  /**
   * Plays an enemy's turn. It spreads its move range (stats[3]/10, PathFinder mode 1) and shows it
   * for a second. With at least 10 HP and enough SP for its first skill, it walks to the first
   * reachable tile from which findAttackTile sees an opponent and attacks; failing that, an enemy
   * with canControl walks toward the party. A weaker enemy retreats and rests instead. A turn
   * without an attack is closed by the next update.
   */
  private void runEnemyTurn()
  {
    paint(this.graphics);
    this.canvas.flushGraphics();
    sleep(10L);
    int range = this.currentUnit.stats[3] / 10;
    byte[][] grid = new byte[this.map.rows][this.map.cols];
    byte[][] reach = new byte[range * range * 4][2];
    this.pathFinder.setMode(1);
    int count = this.pathFinder.spreadReach(grid, (byte)this.currentUnit.tileCol, (byte)this.currentUnit.tileRow, range, 4, 0, reach);
    this.map.setHighlight(grid);
    this.currentUnit.moveGrid = grid;
    paint(this.graphics);
    this.canvas.flushGraphics();
    sleep(1000L);

    int attacked = 0;
    byte[] attackInfo = null;
    Skill skill = Skill.get(this.currentUnit.effectTypes[0]);
    if ((this.currentUnit.hp >= 10) && (this.currentUnit.sp >= skill.spCost[this.currentUnit.skillLevels[0] - 1])) {
      for (int i = 0; i < count; i++) {
        // reach lists count tiles in the order PathFinder found them; the first usable tile wins,
        // not the nearest.
        if ((attackInfo = findAttackTile((Enemy)this.currentUnit, reach[i][0], reach[i][1], skill.ranges[(this.currentUnit.skillLevels[0] - 1)])) != null)
        {
          moveRoleAlong(grid, this.currentUnit, reach[i][0], reach[i][1], this.pathFinder, null, true);
          attacked = 1;
          break;
        }
      }
      // No target in reach: an aggressive enemy walks towards the nearest party member.
      if ((attacked == 0) && (this.currentUnit.canControl)) {
        // Finds the free reachable tile with the smallest squared distance to any fighting member.
        // Starting at 98 ignores tiles 98 or more away, such as 7 columns and 7 rows off.
        int bestDist = 98;
        byte bestIndex = -1;
        for (byte j = 0; j < count; j++) {
          if (Actor.actorGrid[reach[j][1]][reach[j][0]] == null) {
            for (int k = 0; k < this.memberCount; k++) {
              if (this.warParticipants[k] == 1) {
                byte px = (byte)this.partyMembers[k].tileCol;
                byte py = (byte)this.partyMembers[k].tileRow;
                int dist = (px - reach[j][0]) * (px - reach[j][0]) + (py - reach[j][1]) * (py - reach[j][1]);
                if (bestDist > dist) {
                  bestDist = dist;
                  bestIndex = j;
                }
              }
            }
          }
        }
        if (bestIndex != -1) {
          moveRoleAlong(grid, this.currentUnit, reach[bestIndex][0], reach[bestIndex][1], this.pathFinder, null, true);
        }
      }
      this.map.setHighlight(null);
      this.currentUnit.moveGrid = null;
      if (attacked != 0) {
        // attackInfo[3] is the direction from the chosen tile toward the opponent.
        this.currentUnit.setDirection(attackInfo[3]);
        performAttack(this.currentUnit.effectTypes[0]);
      }
      return;
    }

    // Too weak to attack: retreat away from the party and rest.
    int farDist = 2;
    // Picks the free reachable tile with the largest squared distance found to any fighting
    // member. Only distances above 2 count, so if every candidate is within one diagonal step of
    // all members, the enemy stays where it is.
    byte farIndex = -1;
    for (byte j = 0; j < count; j++) {
      if (Actor.actorGrid[reach[j][1]][reach[j][0]] == null) {
        for (int k = 0; k < this.memberCount; k++) {
          if (this.warParticipants[k] == 1) {
            byte px = (byte)this.partyMembers[k].tileCol;
            byte py = (byte)this.partyMembers[k].tileRow;
            int dist = (px - reach[j][0]) * (px - reach[j][0]) + (py - reach[j][1]) * (py - reach[j][1]);
            if (farDist < dist) {
              farDist = dist;
              farIndex = j;
            }
          }
        }
      }
    }
    if (farIndex != -1) {
      moveRoleAlong(grid, this.currentUnit, reach[farIndex][0], reach[farIndex][1], this.pathFinder, null, true);
    }
    this.map.setHighlight(null);
    restUnit(this.currentUnit);
  }

  /**
   * Tests whether enemy, standing on (col,row), has an opponent in a straight line within range; a
   * tile held by another actor is rejected. Up, down, left and right are checked in that order,
   * each out to range tiles, and the first opponent found is returned as {column, row, -1,
   * direction} with directions 3, 2, 1, 0. Actors in between do not block: range 2 at (5,5), with
   * an ally at (5,4) and a member at (5,3), returns {5,3,-1,3}.
   */
  private byte[] findAttackTile(Enemy enemy, byte col, byte row, byte range) {
    Actor occupant;
    if (((occupant = Actor.actorGrid[row][col]) != null) && (occupant != enemy)) {
      return null;
    }
    for (int i = 0; i < range; i++) {
      byte r2;
      Actor other;
      if ((((r2 = (byte)(row - (i + 1))) >= 0) &&
        ((other = Actor.actorGrid[r2][col]) != null) && (other.side != enemy.side)))
        return new byte[] { col, r2, -1, 3 };
    }
    for (int i = 0; i < range; i++) {
      byte r2;
      Actor other;
      if ((((r2 = (byte)(row + (i + 1))) < this.map.rows) &&
        ((other = Actor.actorGrid[r2][col]) != null) && (other.side != enemy.side)))
        return new byte[] { col, r2, -1, 2 };
    }
    for (int i = 0; i < range; i++) {
      byte c2;
      Actor other;
      if ((((c2 = (byte)(col - (i + 1))) >= 0) &&
        ((other = Actor.actorGrid[row][c2]) != null) && (other.side != enemy.side)))
        return new byte[] { c2, row, -1, 1 };
    }
    for (int i = 0; i < range; i++) {
      byte c2;
      Actor other;
      if ((((c2 = (byte)(col + (i + 1))) < this.map.cols) &&
        ((other = Actor.actorGrid[row][c2]) != null) && (other.side != enemy.side))) {
        return new byte[] { c2, row, -1, 0 };
      }
    }
    return null;
  }

  /**
   * Walks actor along a path of {column,row} steps, computing the path with finder when none is
   * given. It blocks until each step's movement ends (state back to 0), repainting every 10 ms.
   * Steps equal to the current tile are skipped, so a path may start with it, and animate calls
   * nudge each frame. The actor is left in state 0 and idle.
   */
  private void moveRoleAlong(byte[][] grid, Actor actor, byte targetCol, byte targetRow, PathFinder finder, Vector path, boolean animate)
  {
    if ((path == null) && (finder != null))
      path = finder.findPath(grid, (byte)actor.tileCol, (byte)actor.tileRow, targetCol, targetRow);
    int size = path.size();
    for (int i = 0; i < size; i++) {
      byte[] step;
      if (((step = (byte[])path.elementAt(i))[0] != actor.tileCol) || (step[1] != actor.tileRow))
      {
        actor.beginMove(directionTo((byte)actor.tileCol, (byte)actor.tileRow, step[0], step[1]));
        while (actor.state != 0)
        {
          sleep(10L);
          if (animate) {
            actor.nudge();
          }
          paint(this.graphics);
          this.canvas.flushGraphics();
        }
      }
    }
    actor.state = 0;
    actor.setIdle();
    sleep(10L);
  }

  /**
   * Direction codes used throughout: 0 right, 1 left, 2 down, 3 up. Diagonal steps fall back to 3,
   * and the same tile gives 2.
   */
  private int directionTo(int fromCol, int fromRow, int toCol, int toRow) {
    if (fromCol == toCol) {
      if (fromRow > toRow)
        return 3;
      return 2;
    }
    if (fromRow == toRow) {
      if (fromCol > toCol)
        return 1;
      return 0;
    }
    return 3;
  }

  /**
   * Maps arrow keys 1, 2, 4 and 8 to directions 3, 2, 1 and 0. Any other key gives -1, which keeps
   * performAttack's direction loop waiting.
   */
  private byte keyToDirection(int key)
  {
    switch (key) {
    case 1:
      return 3;
    case 2:
      return 2;
    case 4:
      return 1;
    case 8:
      return 0;
    default:
      return -1;
    }
  }

  /**
   * Puts the unit back on the tile and facing saved by prepareMove, clears its move grid and
   * state, and reopens its action menu, rebuilding the menu when it was dropped.
   */
  private void cancelMove()
  {
    Actor.moveActor(this.currentUnit, this.savedX, this.savedY);
    this.currentUnit.syncPosition();
    this.currentUnit.setDirection(this.savedDir);
    this.currentUnit.state = 0;
    this.currentUnit.moveGrid = null;
    this.map.setHighlight(null);
    if (this.actionMenu == null) {
      focusUnit(this.currentUnit, 6);
      openActionMenu((Player)this.currentUnit);
      return;
    }
    focusUnit(this.currentUnit, 6);
    this.canvas.showDialog(this.actionMenu);
  }

  /**
   * Marks currentUnit as done for this round (state 3), clears its highlight and selection, and
   * sets currentUnit to null, which lets update pick the next unit. Blocks until the closed
   * dialogs have disappeared.
   */
  private void endTurn() {
    this.currentUnit.state = 3;
    this.currentUnit.moveGrid = null;
    this.map.setHighlight(null);
    this.currentUnit.setSelected(false);
    this.currentUnit.idle = true;
    this.currentUnit = null;
    this.canvas.closeDialog();
    while (this.canvas.getVisibleDialog() != null) {
      paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
  }

  /**
   * Per-frame logic for key. In battle, a new unit is picked when no trigger is busy and no turn
   * is open, and an open player turn routes keys to walking, cancel or the action menu. On the
   * map, a deferred battle is started first; key 32 opens the main menu, 48 opens the paid shop,
   * other keys move the leader, and triggers run.
   */
  public final void update(int key) {
    if (this.inWar) {
      // Trigger.update is called every battle frame, and a true result holds off picking the next
      // unit.
      if ((!Trigger.update()) && (this.currentUnit == null)) {
        this.currentUnit = pickNextUnit();
        if (this.currentUnit != null) {
          focusUnit(this.currentUnit, 8);
          // Poison is dealt before the unit acts, and the turn is counted as soon as the unit is
          // picked.
          tickPoison(this.currentUnit);
          this.currentUnit.idle = false;
          this.turnCounter++;
          if ((this.currentUnit instanceof Enemy)) {
            this.currentUnit.setSelected(true);
            runEnemyTurn();
          }
          else {
            ((Player)this.currentUnit).setSelected(true);
            openActionMenu((Player)this.currentUnit);
          }
        }
      } else if (this.currentUnit != null) {
        // An enemy still set here had a turn without attacking, so it is marked done now.
        if ((this.currentUnit instanceof Enemy)) {
          this.currentUnit.state = 3;
          this.currentUnit.setSelected(false);
          this.currentUnit.idle = true;
          this.currentUnit = null;
        }
        else if ((key != 32) && (key != 16)) {
          if (key == 64) {
            cancelMove();
          } else {
            ((Player)this.currentUnit).handleKey(key);
          }
        }
        else if (Actor.actorGrid[this.currentUnit.tileRow][this.currentUnit.tileCol].nextInTile == null) {
          // Confirm ends the walk only on a tile the unit does not share with another actor
          // (nextInTile null). State 2 then shows the action menu without the move entry.
          this.currentUnit.state = 2;
          openActionMenu((Player)this.currentUnit);
        }
      }
      paint(this.graphics);
      return;
    }
    if (this.hasPendingWar) {
      // The battle deferred by startWar(fromMap) loads here, outside whatever call requested it.
      startWar(this.pendingWarId, true);
      this.hasPendingWar = false;
      return;
    }
    if (key == 32) {
      this.canvas.showDialog(this.mainMenu);
    } else if (key == 48) {
      handleMenu((byte)49);
    } else {
      this.partyMembers[this.currentIndex].handleKey(key);
    }
    Trigger.update();
    if ((this.mapId == 0) && (System.currentTimeMillis() - this.lastTipTime >= 60000L)) {
      this.lastTipTime = System.currentTimeMillis();
      showTip(randomTip(), "\u6e29\u99a8\u63d0\u793a");
    }
    paint(this.graphics);
  }

  /**
   * Clears to black, then draws according to viewState. 0 updates actors and draws the map, its
   * overlay and, on map 0, the clouds. 1 only updates actors while a window is open, and falls
   * back to 0 once the shop, item and skill windows are all closed. 2 leaves the screen black. The
   * message box is drawn on top while it shows.
   */
  public final void paint(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    if (this.viewState == 0) {
      Actor.updateAll();
      this.map.paint(graphics);
      this.map.paintOverlay();
      graphics.setColor(0);
      if (this.mapId == 0)
        drawClouds();
    }
    else if ((this.viewState == 1) && (this.shopList == null) && (this.selectWindow == null) && (this.skillLearnWindow == null)) {
      this.viewState = 0;
    }
    else if (this.viewState == 1) {
      Actor.updateAll();
    }
    if (this.messageShown) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.messageBox.paint(graphics);
      this.messageShown = this.messageBox.isShowing();
    }
  }

  /**
   * Ten loading tips by index; run picks one with a random index modulo 9.
   */
  final String getTip(int index)
  {
    String[] tips = new String[] {"\u5df2\u7ecf\u88c5\u5907\u4e0a\u7684\u7269\u54c1\u663e\u793a\u5728\u4eba\u7269\u5c5e\u6027\u9875,\u4e0d\u663e\u793a\u5728\u7269\u54c1\u680f",
        "\u6b66\u529f\u53ca\u6b66\u5668\u7c7b\u578b\u5206\u4e3a\u5200\u5251,\u68cd\u68d2,\u65a7\u9524\u4e09\u5927\u7c7b",
        "\u5f53\u4f7f\u7528\u7684\u6b66\u529f\u548c\u88c5\u5907\u6b66\u5668\u7c7b\u578b\u76f8\u540c\u65f6,\u653b\u51fb\u6548\u679c\u4f1a\u5927\u5927\u63d0\u9ad8",
        "\u521a\u5f00\u59cb\u4fee\u70bc\u7684\u6b66\u529f\u5e76\u4e0d\u80fd\u7acb\u5373\u4f7f\u7528,\u9700\u8981\u4fee\u70bc\u52301\u5c42\u624d\u80fd\u4f7f\u7528",
        "\u4e0d\u7ba1\u4f7f\u7528\u4ec0\u4e48\u6b66\u529f\u8fdb\u884c\u653b\u51fb,\u53ea\u6709\u5f53\u524d\u6240\u4fee\u70bc\u7684\u6b66\u529f\u7ecf\u9a8c\u53ef\u4ee5\u589e\u52a0",
        "\u7269\u54c1\u4e0d\u80fd\u5356,\u53ea\u80fd\u6254",
        "\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177",
        "\u6218\u6597\u4e2d\u9009\u62e9\u5f85\u673a,\u6bcf\u56de\u5408\u53ef\u6062\u590d\u5c11\u91cfHP\u548cSP",
        "\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177",
        "\u7528\u6bd2\u53ef\u4ee5\u51cf\u5c11\u654c\u4eba\u8840\u91cf\uff0c\u4f46\u4e0d\u80fd\u6740\u6b7b\u4ed6\u4eec"};
    return tips[index];
  }

  /**
   * Picks one of six tips; Math.abs of nextInt() % 6 gives 0–5.
   */
  final String randomTip()
  {
    String[] tips = {"\u7ec3\u529f\u592a\u6162\uff1f\u975e\u6218\u6597\u65f6\u63090\u53ef\u83b7\u5f97\u201c\u795e\u529f\u901f\u6210\u201d\u3002",
        "\u6b66\u5668\u592a\u5c11\uff1f\u975e\u6218\u6597\u65f6\u63090\u53ef\u5f00\u59cb\u201c\u6b66\u5668\u590d\u5236\u201d\u3002",
        "\u7ecf\u9a8c\u6162\u6da8\uff1f\u975e\u6218\u6597\u65f6\u63090\u53ef\u4f7f\u6218\u573a\u7ecf\u9a8c\u52a0\u500d\u3002",
        "\u6ca1\u8840\u6ca1\u836f\uff1f\u975e\u6218\u6597\u65f6\u63090\u53ef\u83b7\u5f97\u6ee1\u7ea2\u6ee1\u84dd\u5927\u836f\u3002",
        "\u6ca1\u94b1\u4e70\u7269\uff1f\u975e\u6218\u6597\u65f6\u63090\u53ef\u83b7\u5f97\u201c\u94f6\u884c\u5361\u201d\u3002",
        "\u654c\u4eba\u592a\u5f3a\uff1f\u975e\u6218\u6597\u65f6\u63090\u53ef\u83b7\u5f97\u201c\u6838\u5f39\u201d\u5c3d\u60c5\u70b8\u3002"};
    Random rng = new Random();
    return tips[Math.abs(rng.nextInt() % tips.length)];
  }

  /**
   * Draws the loading screen: the tip wrapped to the screen width above a progress bar at the
   * bottom. The tip is rewrapped only when its index differs from the last one and 5 seconds have
   * passed, and the first call always wraps because lastLogType starts at -1. The filled part is
   * progress*barW/total: on a 176-pixel screen (barW 168), progress 3 of 12 fills 42 pixels, drawn
   * 40 wide inside the border.
   */
  final void drawLoading(int tipIndex, int progress, int total)
  {
    if ((tipIndex != this.lastLogType) && (System.currentTimeMillis() - this.lastLogTime >= 5000L)) {
      Vector lines;
      GameCanvas.wrapText(lines = new Vector(), getTip(tipIndex), this.screenWidth - 4);
      this.logLines = new String[lines.size()];
      for (int i = 0; i < this.logLines.length; i++)
        this.logLines[i] = ((String)lines.elementAt(i));
      this.lastLogType = ((byte)tipIndex);
      this.lastLogTime = System.currentTimeMillis();
    }
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int barY = this.screenHeight - GameCanvas.fontHeight;
    int barW = this.screenWidth - 8;
    this.graphics.setColor(16777215);
    int textY = barY - 4;
    // Lines are drawn bottom up, starting just above the bar.
    for (int i = this.logLines.length - 1; i >= 0; i--) {
      this.graphics.drawString(this.logLines[i], 4, textY, Graphics.BOTTOM | Graphics.LEFT);
      textY -= GameCanvas.fontHeight + 1;
    }
    this.graphics.setColor(298556);
    this.graphics.fillRect(4, barY, barW, 6);
    int filled = progress * barW / total;
    this.graphics.setColor(13955732);
    this.graphics.fillRect(5, barY + 1, filled - 2, 4);
    this.canvas.refresh();
  }

  /**
   * Animates one cloud drifting left over map 0. With no cloud (-1 or -2), each frame may spawn
   * one: nextInt() % 5 ranges from -4 to 4, and only 0 or 1 starts a cloud, using that value as
   * the image. -1 spawns it just past the right edge and -2 just left of the view, at a random
   * height. An active cloud moves one pixel left per frame and ends 60 pixels beyond either side,
   * setting -1 or -2.
   */
  final void drawClouds()
  {
    if (this.random == null) {
      this.random = new Random();
    }
    if ((this.cloudType != -1) && (this.cloudType != -2)) {
      if (this.cloudX + 60 < this.cameraX) {
        this.cloudType = -1;
        return;
      }
      if (this.cloudX >= this.cameraX + this.screenWidth + 60) {
        this.cloudType = -2;
        return;
      }
      this.cloudX--;
      this.graphics.drawImage(this.cloudImages[this.cloudType], this.cloudX - this.cameraX, this.cloudY - this.cameraY, Graphics.TOP | Graphics.LEFT);
      // The lower piece, image type+2, is drawn half a screen below the upper one.
      this.graphics.drawImage(this.cloudImages[(this.cloudType + 2)], this.cloudX - this.cameraX, this.cloudY - this.cameraY + (this.screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
      return;
    }
    int pick;
    if (((pick = this.random.nextInt() % 5) == 0) || (pick == 1)) {
      if (this.cloudType == -1)
        this.cloudX = (this.cameraX + this.screenWidth + 24);
      else {
        this.cloudX = (this.cameraX - 30);
      }
      this.cloudY = (this.cameraY + 12 + Math.abs(this.random.nextInt() % (this.screenHeight - 24)));
      this.cloudType = ((byte)pick);
    }
  }

  /**
   * Draws text with the num.png glyphs and returns the width used. Digits, '+' and '-' are copied
   * from the image by clipping to one cell; '/' is drawn in black with the system font, and all
   * other characters are skipped. row selects the glyph row. For "-12" the width is three cells.
   */
  final int drawText(String text, int x, int y, int row)
  {
    if (this.numberImage == null) {
      loadDigits();
    }
    int startX = x;
    int length = text.length();
    int rowOffset = row * this.digitHeight;
    for (int i = 0; i < length; i++) {
      char ch;
      int srcX;
      if ((ch = text.charAt(i)) >= '0' && ch <= '9')
        srcX = (ch - '0') * this.digitWidth;
      else if (ch == '+')
        srcX = 10 * this.digitWidth;
      else {
        if (ch != '-') {
          if (ch == '/') {
            this.graphics.setClip(x, y, 32, 32);
            int color = this.graphics.getColor();
            this.graphics.setColor(0);
            this.graphics.drawChar(ch, x, y + (this.digitHeight - GameCanvas.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            x += GameCanvas.font.charWidth(ch);
            this.graphics.setColor(color);
          }
          continue;
        }
        srcX = 11 * this.digitWidth;
      }
      this.graphics.setClip(x, y, this.digitWidth, this.digitHeight);
      // Offsetting the image by the cell's column and row puts that cell at (x, y) inside the
      // clip.
      this.graphics.drawImage(this.numberImage, x - srcX, y - rowOffset, Graphics.TOP | Graphics.LEFT);
      x += this.digitWidth;
    }
    // The clip is reset to the full screen for later drawing.
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    return x - startX;
  }

  /**
   * Covers the current picture with black blocks that grow from the centres of a 6-by-9 grid, one
   * step per frame, then leaves the screen black. animFrame counts the frames fillScreen uses, and
   * both counters go back to 0 at the end so the next fade starts fresh.
   */
  public final void fadeOut(Graphics graphics)
  {
    while (this.animPhase < 3) {
      paint(graphics);
      switch (this.animPhase) {
      case 0:
        animFrame = 0;
        this.animPhase = 1;
        break;
      case 1:
        if (fillScreen(graphics, this.screenWidth, this.screenHeight, 9, 6, 0, 20, true)) {
          this.animPhase = 3;
          animFrame = 0;
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        break;
      case 2:
        this.animPhase = 3;
        break;
      default:
        break;
      }
      animFrame++;
      this.canvas.refresh();
      sleep(10L);
    }
    animFrame = 0;
    this.animPhase = 0;
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Draws the scene once, blanks it, then uncovers it with shrinking blocks. Outside battle, a
   * framed banner with the map name is drawn every frame, which is how setMapName shows a new
   * name.
   */
  public final void fadeIn(Graphics graphics)
  {
    while (this.animPhase < 3) {
      switch (this.animPhase) {
      case 0:
        animFrame = 0;
        this.animPhase = 1;
        break;
      case 1:
        paint(graphics);
        this.animPhase = 2;
        animFrame = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        break;
      case 2:
        paint(graphics);
        if (fillScreen(graphics, this.screenWidth, this.screenHeight, 9, 6, 0, 20, false))
          this.animPhase = 3;
        break;
      default:
        break;
      }
      if (!this.inWar) {
        int cx = this.screenWidth >> 1;
        int cy = this.screenHeight >> 1;
        Dialog.drawFrame(cx - 60, cy - 35, 120, 70, graphics);
        graphics.setColor(0);
        graphics.drawString(this.map.name, cx, cy - GameCanvas.textOffset, Graphics.TOP | Graphics.HCENTER);
      }
      animFrame++;
      this.canvas.refresh();
      sleep(10L);
    }
    animFrame = 0;
    this.animPhase = 0;
  }

  // Draws a grid of rectangles that grow (or shrink) with animFrame; true once the transition is complete.
  public final boolean fillScreen(Graphics graphics, int width, int height, int rows, int cols, int color, int speed, boolean grow)
  {
    graphics.setColor(color);
    // With a 176×208 screen, 6 columns and 9 rows, cells are 29×23, and the steps 29/40 and 23/40
    // round to 0 and are raised to 1. Growing, x = 14 - f and y = 11 - f, finishing at frame 14;
    // shrinking, w = 29 - 2f and h = 23 - 2f, finishing at frame 15.
    int cellW = width / cols;
    int cellH = height / rows;
    int stepX = cellW / (2 * speed);
    int stepY = cellH / (2 * speed);
    if (stepX < 1) {
      stepX = 1;
    }
    if (stepY < 1) {
      stepY = 1;
    }
    int x;
    int y;
    int w;
    int h;
    if (grow) {
      x = cellW / 2 - animFrame * stepX;
      y = cellH / 2 - animFrame * stepY;
      w = 2 * animFrame * stepX;
      h = 2 * animFrame * stepY;
      if ((x <= 0) && (y <= 0))
        return true;
    }
    else {
      x = animFrame * stepX;
      y = animFrame * stepY;
      w = cellW - 2 * animFrame * stepX;
      h = cellH - 2 * animFrame * stepY;
      if ((w <= 0) && (h <= 0)) {
        return true;
      }
    }
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
        graphics.fillRect(x + col * cellW, y + row * cellH, w, h);
    return false;
  }

  /**
   * Builds the battle command menu for member. Move appears only before it has moved (state 0);
   * attack, cure and poison appear when the member allows them; item, status, options and wait
   * always follow. Before moving, the cancel key is hidden; after moving, it lets onCancel undo
   * the move. The menu sits in the bottom right corner, sized from the width of its second row.
   */
  private void openActionMenu(Player member)
  {
    Vector options = new Vector();
    if (member.state == 0)
      options.addElement(new Byte((byte)38));
    if (member.canAttack())
      options.addElement(new Byte((byte)39));
    if (member.canCure())
      options.addElement(new Byte((byte)40));
    if (member.canPoison()) {
      options.addElement(new Byte((byte)41));
    }
    // Four slots are reserved for the fixed entries, so ids holds exactly options.size() + 4
    // entries.
    byte[] ids = new byte[options.size() + 4];
    int idx;
    for (idx = 0; idx < options.size(); idx++)
      ids[idx] = ((Byte)options.elementAt(idx)).byteValue();
    ids[(idx++)] = 42;
    ids[(idx++)] = 43;
    ids[(idx++)] = 48;
    ids[idx] = 44;
    this.actionMenu = new ActionMenu(labelsOf(ids), null, null, ids, this.canvas);
    this.actionMenu.setListener(this);
    if (member.state == 0) {
      this.actionMenu.setSoftKeys((byte)0, (byte)-1);
    } else {
      this.actionMenu.setSoftKeys((byte)0, (byte)1);
    }
    if (ids.length > 6)
      this.actionMenu.setVisibleRows(6);
    this.actionMenu.setWidth(GameCanvas.font.stringWidth(this.actionMenu.getText(1)) + 4 + 30);
    this.actionMenu.setPosition(this.screenWidth - this.actionMenu.getWidth(), this.screenHeight - this.actionMenu.getHeight());
    this.canvas.showDialog(this.actionMenu);
  }

  /**
   * Opens the bag as list rows 0–99 for slots 18–117, each row with its use menu. On the map that
   * menu has one entry per member (ids 32 plus position) plus discard (7); in battle it has only
   * id 45. Items of types 0 and 2 get the ItemDef.typeNames entry for their weaponType appended.
   * The "i" resource pack stays open while icons load.
   */
  private void openInventory(boolean battle)
  {
    String[] names = partyNames();
    byte[] ids;
    String[] labels;
    if (!battle) {
      labels = new String[(ids = new byte[this.memberCount + 1]).length];
      int i;
      for (i = 0; i < ids.length - 1; i++) {
        ids[i] = ((byte)(32 + i));
        labels[i] = new StringBuffer().append(names[i]).append(this.menuLabels[6]).toString();
      }
      ids[i] = 7;
      labels[i] = this.menuLabels[7];
    } else {
      labels = new String[(ids = new byte[1]).length];
      ids[0] = 45;
      labels[0] = this.menuLabels[45];
    }
    this.viewState = 1;
    this.subMenu = new ActionMenu(labels, null, null, ids, this.canvas);
    this.subMenu.setPosition(this.subMenu.getX(), this.screenHeight >> 4);
    this.subMenu.setListener(this);
    if (ids.length > 5) {
      this.subMenu.setVisibleRows(5);
    }
    this.subMenu.setSoftKeys((byte)0, (byte)1);
    int length = this.inventory.length;
    this.shopList = new ShopList(this.canvas, 0, 0, this.screenWidth, (this.screenHeight >> 1) + (this.screenHeight >> 2), 20, 20, length - 18, this.subMenu, this);
    ResourceLoader.open("i");
    for (int i = 18; i < length; i++) {
      if (this.inventory[i] != null) {
        Item item = this.inventory[i];
        String name = item.name;
        if ((this.inventory[i].type == 2) || (this.inventory[i].type == 0)) {
          name = new StringBuffer().append(name).append(" ").append(ItemDef.typeNames[this.inventory[i].weaponType]).toString();
        }
        String text = new StringBuffer().append(name).append("\n").append(item.description).toString();
        this.shopList.setItem(i - 18, item.getIcon(), item.type, text, item.count, item.type);
      }
    }
    ResourceLoader.close();
    this.shopList.setListener(this);
    this.canvas.showDialog(this.shopList);
  }

  /**
   * Loads the member's skills without battle effects and opens its skill window, whose
   * single-entry menu (id 47) forgets the selected skill.
   */
  private void openSkillWindow(int index)
  {
    this.viewState = 1;
    Player member = this.partyMembers[index];
    loadSkills(member, Skill.openConfig(), false);
    this.forgetMenu = new ActionMenu(new String[] { this.menuLabels[47] }, null, "\u5fd8\u8bb0\u8be5\u6280\u80fd\u5417?", new byte[] { 47 }, this.canvas);
    this.forgetMenu.setVisibleRows(2);
    this.forgetMenu.setListener(this);
    this.forgetMenu.setSoftKeys((byte)0, (byte)1);
    this.skillLearnWindow = new SkillWindow(this, this.canvas, member, this.forgetMenu);
    this.skillLearnWindow.setSoftKeys((byte)0, (byte)1);
    this.skillLearnWindow.setListener(this);
    this.canvas.showDialog(this.skillLearnWindow);
  }

  /**
   * Sends a member away after confirmation, keyed by actor id. The leader (id 0) is refused.
   * Otherwise the member's three equipment slots are emptied into the bag, the member is kept in
   * fallenMembers, and later members shift down one position together with their equipment slots.
   */
  private void removeMember(int id)
  {
    if (id == 0)
    {
      showConfirm("\u4e0d\u662f\u5427,\u8fde\u6211\u4f60\u4e5f\u60f3T?", (byte)0, (byte)-1, true, true, true);
      return;
    }
    if (id != -127) {
      // Position 0 is never searched, so only followers can be removed.
      for (int i = 1; i < this.memberCount; i++)
        if (this.memberSlots[i] == id)
        {
          if (showConfirm(new StringBuffer().append("\u4f60\u786e\u5b9a\u8981\u8bf7\"").append(this.partyMembers[i].name).append("\"\u79bb\u5f00\u961f\u4f0d\u5417?").toString(), (byte)0, (byte)1, true, false, true) == 0)
          {
            // The farewell line is spoken by the actor with id 0.
            showDialogue(0, new StringBuffer().append(this.partyMembers[i].name).append(",\u4f60\u5148\u56de\u53bb\u5427,\u8fc7\u4e00\u6bb5\u65f6\u95f4\u6211\u518d\u56de\u53bb\u627e\u4f60!").toString(), (byte)0);
            // The equipment of position i lives in slots 3i to 3i+2.
            int base = 3 * i;
            for (int k = 0; k < 3; k++) {
              if (getItem(base + k) != null) {
                removeEquipped(base + k);
              }
            }
            if (this.fallenMembers == null)
              this.fallenMembers = new Hashtable();
            this.fallenMembers.put(new Byte(this.memberSlots[i]), this.partyMembers[i]);
            System.out.println(new StringBuffer().append("fall out: ").append(this.memberSlots[i]).append(" ").append(this.partyMembers[i].name).toString());
            this.partyMembers[i] = null;
            this.memberSlots[i] = -127;
            int dst = i;
            // Removing position 1 of four moves position 2 to 1 and 3 to 2, with slots 6–8 going
            // to 3–5 and 9–11 to 6–8.
            for (int j = i + 1; j < this.memberCount; j++)
              if (this.partyMembers[j] != null) {
                this.partyMembers[dst] = this.partyMembers[j];
                this.memberSlots[dst] = this.memberSlots[j];
                this.partyMembers[j] = null;
                this.memberSlots[j] = -127;
                for (int k = 0; k < 3; k++) {
                  moveItem(j * 3 + k, dst * 3 + k);
                }
                dst++;
              }
            this.memberCount--;
            return;
          }
          return;
        }
    }
  }

  /**
   * Buys shop row index, whose definition shopGoods holds at the same index; a full bag refuses.
   * In paid mode, the player confirms, the shop closes and a NetTask runs on its own thread with
   * Settings paused. On success, ids 117 and up arrive in their bundle sizes and other ids one at
   * a time. Otherwise one unit costs price gold, and the shop's shown count grows by one.
   */
  private void buyItem(int index)
  {
    ItemDef def = (ItemDef)this.shopGoods.elementAt(index);
    this.shopList.hideMenu();
    if (!isBagFull(def, 1)) {
      int affordable = 0;
      String text = "";
      if (this.payMode) {
        text = new StringBuffer().append("\u4eb2\u7231\u7684\u7528\u6237\uff0c\u53ea\u9700\u89812\u5143\u4eba\u6c11\u5e01\uff0c\"").append(def.name).append("\"\u5c31\u662f\u60a8\u7684\u4e86\uff0c\u5e2e\u52a9\u60a8\u8f7b\u677e\u8fc7\u5173\uff0c\u662f\u5426\u73b0\u5728\u4ed8\u8d39\uff1f").toString();
        this.useLongDialog = true;
        if (showConfirm(text, (byte)0, (byte)1, true, false, true) == 0) {
          this.shopList = null;
          this.subMenu = null;
          Settings.pause();
          try {
            NetTask task = new NetTask(3, 1, this.canvas);
            new Thread(task).start();
            if (task.waitResult(1)) {
              if (def.id >= 117) {
                // Bundle sizes for ids 117–127, indexed by id - 117; the same numbers as in
                // loadPayShopItems.
                byte[] counts = { 8, 5, 5, 5, 5, 5, 8, 8, 8, 8, 3 };
                addItemAmount((int)def.id, (int)counts[(def.id - 117)]);
              }
              else {
                addItemAmount(def.id, 1);
              }
            }
          }
          catch (Exception e)
          {
            showError("step: ", e);
          }
          Settings.resume();
          restoreView();
          this.payMode = false;
          return;
        }
      }
      else if ((affordable = this.gold >= def.price * 1 ? 1 : 0) == 0) {
        text = "\u4f60\u7684\u6e38\u620f\u91d1\u94b1\u4e0d\u8db3!";
      }
      if (affordable != 0) {
        addItemAmount(def.id, 1);
        this.gold -= def.price * 1;
        if (this.shopList != null)
          this.shopList.increaseCount(index, 1);
      }
      else if (!this.payMode) {
        showConfirm(text, (byte)0, (byte)-1, false, false, true);
      }
      return;
    }
    showConfirm("\u4f60\u7684\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3!", (byte)0, (byte)-1, false, false, true);
  }

  /**
   * Returns the comparison text for bag row index under the given use menu, or null for discard
   * (id 7). The member is the current unit in battle (id 45), or else position menuId-32. Gear
   * shows attack and defence before and after, against the member's current gear. Type 2 names the
   * skill to be learned, type 3 lists the HP and SP restored, and types 4 and 5 show the name and
   * the description.
   */
  public final String describeItem(int index, int menuId) {
    if (menuId == 7) {
      return null;
    }
    // List rows start at bag slot 18.
    index += 18;
    int member = 0;
    Actor unit;
    if (menuId == 45) {
      unit = this.currentUnit;
      for (int i = 0; i < this.memberCount; i++) {
        if (this.partyMembers[i] == unit) {
          member = i;
          break;
        }
      }
    }
    else
    {
      member = menuId - 32;
      unit = this.partyMembers[member];
    }
    ItemDef item = getItem(index);
    String text = "";
    switch (item.type) {
    case 0:
    case 1:
      if (item.attack != 0) {
        ItemDef before;
        String prefix;
        if ((before = getItem(member * 3)) != null) {
          prefix = new StringBuffer().append(text).append("\u88c5\u5907\u524d\u653b\u51fb:").append(unit.stats[1]).append("+").append(before.attack).append("\n").toString();
        }
        else
          prefix = new StringBuffer().append(text).append("\u88c5\u5907\u524d\u653b\u51fb:").append(unit.stats[1]).append("\n").toString();
        text = new StringBuffer().append(prefix).append("\u88c5\u5907\u540e\u653b\u51fb:").append(unit.stats[1]).append("+").append(item.attack).toString();
      }
      if (item.defense != 0)
      {
        ItemDef before;
        String prefix;
        if ((before = getItem(member * 3 + 1)) != null) {
          prefix = new StringBuffer().append(text).append("\u88c5\u5907\u524d\u9632\u5fa1:").append(unit.stats[2]).append("+").append(before.defense).append("\n").toString();
        }
        else
          prefix = new StringBuffer().append(text).append("\u88c5\u5907\u524d\u9632\u5fa1:").append(unit.stats[2]).append("\n").toString();
        text = new StringBuffer().append(prefix).append("\u88c5\u5907\u540e\u9632\u5fa1:").append(unit.stats[2]).append("+").append(item.defense).toString();
      }
      break;
    case 2:
      text = new StringBuffer().append("\u88c5\u5907\u4fee\u70bc\u540e\u5c06\u5b66\u4f1a\u6280\u80fd:").append(item.name).toString();
      break;
    case 3:
      if (item.hp != 0) {
        text = new StringBuffer().append(text).append("HP\u56de\u590d+").append(item.hp).toString();
      }
      if (item.sp != 0) {
        if (!text.equals(""))
          text = new StringBuffer().append(text).append("\n").toString();
        text = new StringBuffer().append(text).append("SP\u56de\u590d+").append(item.sp).toString();
      }
      break;
    case 4:
      text = item.name;
      break;
    case 5:
      text = item.description;
      break;
    default:
      break;
    }
    return text;
  }

  /**
   * Uses bag slot index on party position memberIndex, or in battle on the current unit's
   * position. Gear is equipped into slot type + 3·position and the old piece returns to the bag;
   * type 2 also starts training its skill; type 3 restores HP or SP; type 5 items are handled one
   * by one by id. currentIndex and activeMemberIdx point at the member during the call.
   */
  private void useItem(int index, int memberIndex)
  {
    if (this.inWar) {
      for (int i = 0; i < this.memberCount; i++) {
        if (this.currentUnit == this.partyMembers[i]) {
          memberIndex = i;
          break;
        }
      }
    }
    byte savedIndex = this.currentIndex;
    this.currentIndex = ((byte)memberIndex);
    Item item = getItem(index);
    this.activeMemberIdx = ((byte)memberIndex);
    switch (item.type) {
    case 0:
    case 1:
      // The item's own requirement decides whether the member may equip it.
      if (item.requirement.checkConditions()) {
        int target = item.type + memberIndex * 3;
        Item previous = getItem(target);
        moveItem(index, target);
        // The list drops the equipped row and shows the returned piece at its new bag slot, which
        // addItem stored in its slot field.
        this.shopList.removeAt(index - 18);
        ResourceLoader.open("i");
        if (previous != null) {
          this.shopList.setItem(previous.slot - 18, previous.getIcon(), previous.type, new StringBuffer().append(previous.name).append("\n").append(previous.description).toString(), previous.count, item.type);
        }
        ResourceLoader.close();
        break;
      }
      showConfirm("\u4f60\u4e0d\u80fd\u88c5\u5907\u8be5\u7269\u54c1", (byte)0, (byte)-1, false, false, true);
      break;
    case 2:
      if (item.requirement.checkConditions()) {
        int target = item.type + memberIndex * 3;
        Item previous = getItem(target);
        moveItem(index, target);
        this.shopList.removeAt(index - 18);
        ResourceLoader.open("i");
        if (previous != null) {
          this.shopList.setItem(previous.slot - 18, previous.getIcon(), previous.type, new StringBuffer().append(previous.name).append("\n").append(previous.description).toString(), previous.count, item.type);
        }
        ResourceLoader.close();
        // Training restarts at 0 progress from the member's current level in that skill, so
        // re-equipping keeps the levels already gained.
        this.partyMembers[memberIndex].trainingProgress = 0;
        this.partyMembers[memberIndex].trainingSkill = item.id;
        this.partyMembers[memberIndex].trainingLevel = this.partyMembers[memberIndex].getSkillLevel(item.id);
        break;
      }
      showConfirm("\u6b64\u4eba\u80fd\u529b\u4e0d\u591f,\u4e0d\u9002\u5408\u4fee\u70bc\u8be5\u6280\u80fd!", (byte)0, (byte)-1, false, false, true);
      break;
    case 3:
      this.shopList = null;
      this.subMenu = null;
      if (this.shopGoods != null) {
        this.shopGoods = null;
      }
      if (item.hp != 0) {
        // addHp and addSp act on activeMemberIdx on the map and on currentUnit in battle.
        addHp(item.hp);
      }
      if (item.sp != 0) {
        addSp(item.sp);
      }
      if (item.count > 1) {
        item.count--;
      } else {
        removeItem(index);
      }
      if (!this.inWar) {
        restoreView();
        break;
      }
      // Using a consumable in battle ends the turn.
      endTurn();
      break;
    case 5:
      switch (item.id) {
      case 93:
        this.shopList = null;
        this.subMenu = null;
        // Gift packs 93–99 need as many empty slots as the kinds of items they grant, checked
        // before the pack is used up.
        if (hasFreeSlots(2)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(124, 5);
          addItemAmount(125, 5);
          showConfirm("\u83b7\u5f97\u98de\u673a\u79685\u4e2a\u3001\u7ea2\u84dd\u7f505\u4e2a\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 94:
        this.shopList = null;
        this.subMenu = null;
        if (hasFreeSlots(4)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(120, 1);
          addItemAmount(121, 2);
          addItemAmount(122, 2);
          addItemAmount(123, 2);
          showConfirm("\u83b7\u5f97\u795e\u529f\u901f\u62101\u4e2a\u3001\u6218\u573a\u77ac\u79fb2\u4e2a\u3001\u6b66\u5668\u590d\u52362\u4e2a\u3001\u6218\u573a\u7ecf\u9a8c\u7ffb\u500d2\u4e2a\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 95:
        this.shopList = null;
        this.subMenu = null;
        if (hasFreeSlots(2)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(118, 3);
          addItemAmount(119, 3);
          showConfirm("\u83b7\u5f97\u5929\u624b3\u4e2a\u3001\u9632\u5177\u590d\u52363\u4e2a\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 96:
        this.shopList = null;
        this.subMenu = null;
        if (hasFreeSlots(3)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(117, 5);
          addItemAmount(120, 1);
          addItemAmount(127, 1);
          showConfirm("\u83b7\u5f97\u8111\u9ed1\u91d15\u4e2a\u3001\u795e\u529f\u901f\u62101\u4e2a\u3001\u6838\u5f391\u4e2a\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 97:
        this.shopList = null;
        this.subMenu = null;
        if (hasFreeSlots(4)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(126, 1);
          addItemAmount(4, 5);
          addItemAmount(15, 5);
          addItemAmount(16, 5);
          showConfirm("\u83b7\u5f97\u94f6\u884c\u5361\u4e00\u5f20\uff0c\u64ce\u5929\u9999\u4e39\u3001\u4eba\u53c2\u679c\u3001\u7075\u829d\u8349\u54045\u9897\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 98:
        this.shopList = null;
        this.subMenu = null;
        if (hasFreeSlots(7)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(-3, 1);
          addItemAmount(-4, 1);
          addItemAmount(-5, 1);
          addItemAmount(-6, 1);
          addItemAmount(-7, 1);
          addItemAmount(-8, 1);
          addItemAmount(-13, 1);
          showConfirm("\u83b7\u5f97\u4e03\u6b65\u6740\u3001\u5170\u82b1\u6307\u3001\u7329\u5288\u3001\u4e03\u4f5b\u68cd\u6cd5\u3001\u5367\u9f99\u5200\u6cd5\u3001\u5c0f\u82f1\u5251\u8c31\u3001\u94f6\u9488\u6307\u6c14\u5404\u4e00\u672c\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 99:
        this.shopList = null;
        this.subMenu = null;
        if (hasFreeSlots(3)) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          addItemAmount(-2, 1);
          addItemAmount(-9, 1);
          addItemAmount(-10, 1);
          showConfirm("\u83b7\u5f97\u9634\u98ce\u98de\u82b1\u624b\u3001\u5251\u5c9a\u3001\u4e03\u6eaa\u5251\u6cd5\u5404\u4e00\u672c\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 117:
        this.shopList = null;
        this.subMenu = null;
        if (this.inWar) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          // Doubles this member's damage until startWar resets attackMultiplier to 1.
          this.partyMembers[memberIndex].attackMultiplier = 2;
          showConfirm(new StringBuffer().append(this.partyMembers[memberIndex].name).append("\u7684\u653b\u51fb\u8f93\u51fa\u52a0\u500d\uff01").toString(), (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u6218\u6597\u4e2d\u624d\u80fd\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 118:
        this.shopList = null;
        this.subMenu = null;
        if (!this.inWar) {
          if (this.memberCount >= 6) {
            showConfirm("\u4f60\u7684\u961f\u4f0d\u5df2\u6ee1\uff0c\u4e0d\u80fd\u52a0\u5165\u5176\u5b83\u961f\u5458\u4e86\uff01", (byte)0, (byte)-1, true, true, true);
            return;
          }
          Vector names = new Vector();
          Vector ids = new Vector();
          // Actor ids 1–8 that are not in the party and have a stored record in the loaded slot
          // can be invited; each name is read after skipping the first two bytes of the record.
          for (byte id = 1; id <= 8; id++) {
            DataInputStream stream;
            if ((!hasMember(id)) && ((stream = openSlotStream(id)) != null)) {
              try {
                stream.skipBytes(2);
                names.addElement(stream.readUTF());
                ids.addElement(new Byte(id));
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }
          if (names.size() > 0) {
            String[] nameArr = new String[names.size()];
            names.copyInto(nameArr);
            byte[] idArr = new byte[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
              idArr[i] = ((Byte)ids.elementAt(i)).byteValue();
            }
            this.inviteMenu = new ActionMenu(nameArr, null, "\u9009\u62e9\u5165\u961f\u89d2\u8272", idArr, this.canvas);
            if (names.size() >= 5)
              this.inviteMenu.setVisibleRows(6);
            else {
              this.inviteMenu.setVisibleRows(names.size() + 1);
            }
            this.inviteMenu.setListener(this);
            this.inviteMenu.setSoftKeys((byte)0, (byte)-1);
            this.canvas.showDialog(this.inviteMenu);
            // The item is used up only when the invite list actually opened.
            if (item.count > 1) {
              item.count--;
              break;
            }
            removeItem(index);
            break;
          }
          showConfirm("\u6682\u65f6\u6ca1\u6709\u4efb\u4f55\u89d2\u8272\u53ef\u4ee5\u52a0\u5165\u961f\u4f0d\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u6218\u6597\u4e2d\u4e0d\u80fd\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 119:
        this.shopList = null;
        this.subMenu = null;
        if (!this.inWar) {
          ItemDef def;
          // Copies the member's defence piece (slot 3·position+1) into the bag.
          if ((def = getItem(memberIndex * 3 + 1)) != null) {
            if (!isBagFull(def, 1)) {
              if (item.count > 1)
                item.count--;
              else
                removeItem(index);
              addItemAmount(def.id, 1);
              showConfirm(new StringBuffer().append("\u4f60\u83b7\u5f97").append(def.name).append("\u4e00\u4ef6!").toString(), (byte)0, (byte)-1, true, true, true);
              break;
            }
            showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u590d\u5236\uff01", (byte)0, (byte)-1, true, true, true);
            break;
          }
          showConfirm("\u4f60\u9009\u62e9\u7684\u89d2\u8272\u6ca1\u6709\u88c5\u5907\u4efb\u4f55\u9632\u5177\uff0c\u65e0\u6cd5\u590d\u5236\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u6218\u6597\u4e2d\u4e0d\u80fd\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 120:
        {
          this.shopList = null;
          this.subMenu = null;
          Actor member;
          // Completes one training level at once for the member's training skill, up to level 10.
          if ((member = this.partyMembers[memberIndex]).trainingSkill != 0) {
            if (member.trainingLevel < 10) {
              loadSkills(member, Skill.openConfig(), false);
              if (item.count > 1)
                item.count--;
              else
                removeItem(index);
              Skill learned = Skill.get(member.trainingSkill);
              member.trainingLevel++;
              if (member.trainingLevel == 1) {
                member.learnSkill(member.trainingSkill, (byte)1);
                showConfirm(new StringBuffer().append(member.name).append("\u5b66\u4f1a\u4e86").append(learned.name).toString(), (byte)0, (byte)-1, true, true, true);
              }
              else
              {
                member.upgradeSkill(member.trainingSkill);
                showConfirm(new StringBuffer().append(member.name).append("\u6240\u4fee\u70bc\u7684\u6280\u80fd").append(learned.name).append("\u5347\u5230\u4e86").append(member.trainingLevel).append("\u5c42").toString(), (byte)0, (byte)-1, true, true, true);
              }
              member.raiseMastery(learned.type, 2);
              break;
            }
            showConfirm(new StringBuffer().append(member.name).append("\u6b63\u4fee\u70bc\u6280\u80fd\u7684\u6280\u80fd\u5df2\u7ecf\u662f\u6700\u9ad8\u7ea7\u4e86\uff0c\u65e0\u6cd5\u518d\u63d0\u9ad8\uff01").toString(), (byte)0, (byte)-1, true, true, true);
            break;
          }
          showConfirm(new StringBuffer().append(member.name).append("\u5c1a\u672a\u4fee\u70bc\u4efb\u4f55\u6280\u80fd\uff01").toString(), (byte)0, (byte)-1, true, true, true);
          break;
        }
      case 121:
        this.shopList = null;
        this.subMenu = null;
        if (this.inWar) {
          // superMove gives prepareMove a range of 10 tiles.
          this.currentUnit.superMove = true;
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          showConfirm(new StringBuffer().append(this.currentUnit.name).append("\u7684\u79fb\u52a8\u529b\u53d8\u4e3a100").toString(), (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u6218\u6597\u4e2d\u624d\u80fd\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 122:
        this.shopList = null;
        this.subMenu = null;
        if (!this.inWar) {
          ItemDef def;
          // Copies the member's weapon (slot 3·position) into the bag.
          if ((def = getItem(memberIndex * 3)) != null) {
            if (!isBagFull(def, 1)) {
              if (item.count > 1)
                item.count--;
              else
                removeItem(index);
              addItemAmount(def.id, 1);
              showConfirm(new StringBuffer().append("\u4f60\u83b7\u5f97").append(def.name).append("\u4e00\u628a!").toString(), (byte)0, (byte)-1, true, true, true);
              break;
            }
            showConfirm("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u590d\u5236\uff01", (byte)0, (byte)-1, true, true, true);
            break;
          }
          showConfirm("\u4f60\u9009\u62e9\u7684\u89d2\u8272\u6ca1\u6709\u88c5\u5907\u4efb\u4f55\u6b66\u5668\uff0c\u65e0\u6cd5\u590d\u5236\uff01", (byte)0, (byte)-1, true, true, true);
          break;
        }
        showConfirm("\u6218\u6597\u4e2d\u4e0d\u80fd\u4f7f\u7528\u8be5\u7269\u54c1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 123:
        if (this.inWar) {
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
          // Doubles experience for the rest of this battle; startWar resets it.
          this.expMultiplier = 2;
          this.shopList = null;
          this.subMenu = null;
          showConfirm("\u8be5\u573a\u6218\u6597\u6240\u6709\u4eba\u83b7\u5f97\u7ecf\u9a8c\u52a0\u500d\uff01", (byte)0, (byte)-1, true, true, true);
        }
        break;
      case 124:
        if (!this.inWar) {
          this.shopList = null;
          this.subMenu = null;
          // Opens the scene list from the cached map 0 jumpers; onAccept performs the jump.
          loadJumpers();
          this.sceneMenu = new ActionMenu(this.sceneNames, null, "\u9009\u62e9\u573a\u666f", null, this.canvas);
          this.sceneMenu.setVisibleRows(6);
          this.sceneMenu.setListener(this);
          this.sceneMenu.setSoftKeys((byte)0, (byte)-1);
          this.canvas.showDialog(this.sceneMenu);
          if (item.count > 1)
            item.count--;
          else
            removeItem(index);
        }
        break;
      case 125:
        // In battle, the turn ends before everyone is refilled to 100 HP and SP.
        if (this.inWar) {
          endTurn();
        }
        for (int i = 0; i < this.memberCount; i++) {
          if (this.partyMembers[i] != null) {
            this.partyMembers[i].hp = 100;
            this.partyMembers[i].sp = 100;
          }
        }
        if (item.count > 1)
          item.count--;
        else
          removeItem(index);
        this.shopList = null;
        this.subMenu = null;
        showConfirm("\u6240\u6709\u961f\u5458\u751f\u547d\u548c\u4f53\u529b\u5df2\u5168\u6ee1\uff01", (byte)0, (byte)-1, true, true, true);
        break;
      case 126:
        if (this.inWar) {
          endTurn();
        }
        if (item.count > 1)
          item.count--;
        else
          removeItem(index);
        this.shopList = null;
        this.subMenu = null;
        addGold(100);
        showConfirm("\u83b7\u5f97\u91d1\u94b1100", (byte)0, (byte)-1, true, true, true);
        break;
      case 127:
        if (this.inWar) {
          if (item.count > 1) {
            item.count--;
          } else {
            removeItem(index);
            this.shopList.removeAt(index - 18);
          }
          // Setting enemyCount to 0 makes isSideDefeated(1) true and pickNextUnit return null,
          // which ends the enemy side.
          this.enemyCount = 0;
          this.shopList = null;
          this.subMenu = null;
          endTurn();
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // Restores the walking character's index.
    this.currentIndex = savedIndex;
  }

  /**
   * Moves an equipped item from slot index back into the bag. Unequipping a type 2 item stops the
   * training of position index/3.
   */
  private void removeEquipped(int index) {
    Item item = getItem(index);
    removeItem(index);
    addItem(item);
    if (item.type == 2) {
      int member = index / 3;
      this.partyMembers[member].trainingSkill = 0;
      this.partyMembers[member].trainingLevel = 0;
    }
    if (this.selectWindow != null)
      this.selectWindow.clearSlot(this.selectWindow.getSelectedIndex());
  }

  /**
   * Type 4 items cannot be discarded. Other items are deleted after confirmation, the whole stack
   * at once.
   */
  private void throwAwayItem(int index) {
    Item item;
    if ((item = getItem(index)).type == 4) {
      showConfirm("\u8be5\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!", (byte)0, (byte)-1, false, false, true);
      return;
    }
    if (showConfirm(new StringBuffer().append("\u4f60\u786e\u5b9a\u8981\u4e22\u5f03\"").append(item.name).append("\"\u5417?").toString(), (byte)0, (byte)1, false, false, true) == 0)
    {
      removeItem(index);
      this.shopList.removeAt(index - 18);
      this.shopList.decreaseCount(index - 18, item.count);
    }
  }

  /**
   * True only while atTile is set and the walking character stands on (x,y).
   */
  public final boolean isPlayerAt(int x, int y)
  {
    if ((this.atTile) && (this.partyMembers[this.currentIndex].tileCol == x) && (this.partyMembers[this.currentIndex].tileRow == y)) {
      return true;
    }
    return false;
  }

  /**
   * True when the NPC with npcId exists and is the one the walking character is talking to.
   */
  public final boolean isTalkingTo(byte npcId)
  {
    Npc npc;
    if ((npc = (Npc)Actor.find(npcId)) != null) {
      if (this.partyMembers[this.currentIndex].talkingTo == npc)
        return true;
      return false;
    }
    return false;
  }

  /**
   * Asks a yes/no question, returns true on yes and brings back the previous dialog afterwards.
   */
  public final boolean confirm(String text) {
    if (showConfirm(text, (byte)0, (byte)1, false, false, true) == 0) {
      return true;
    }
    return false;
  }

  public final boolean isMissionState(int index, byte value) {
    if (this.missionStates[index] == value) {
      return true;
    }
    return false;
  }

  /**
   * Looks up an actor id among the filled party positions.
   */
  public final boolean hasMember(byte id) {
    for (int i = 0; i < this.memberCount; i++)
      if (this.memberSlots[i] == id) {
        return true;
      }
    return false;
  }

  /**
   * An actor that cannot be found counts as true.
   */
  public final boolean isHpAtMost(byte id, byte limit)
  {
    Actor actor;
    if ((actor = Actor.find(id)) == null) {
      return true;
    }
    if (actor.hp <= limit) {
      return true;
    }
    return false;
  }

  /**
   * Side 0 is the party, judged by warMemberCount; any other side means the enemies, judged by
   * enemyCount.
   */
  public final boolean isSideDefeated(byte side) {
    if (side == 0) {
      if (this.warMemberCount == 0) {
        return true;
      }
      return false;
    }
    if (this.enemyCount == 0) {
      return true;
    }
    return false;
  }

  public final boolean isFacing(byte id, byte facing) {
    Actor actor;
    if ((actor = Actor.find(id)).direction == facing) {
      return true;
    }
    return false;
  }

  public final boolean isMissionBelow(int index, byte value) {
    if (this.missionStates[index] < value) {
      return true;
    }
    return false;
  }

  public final boolean isMissionAbove(int index, byte value) {
    if (this.missionStates[index] > value) {
      return true;
    }
    return false;
  }

  /**
   * Opens a chest at (x,y) when it is the tile in front of the leader. A flag of kind 1 or 2
   * already stored for that tile on this map stops a second opening. Otherwise a flag with this
   * kind is appended, gold (itemId 0) or items are granted, and kind 1 also clears the chest tile.
   * Every path returns false.
   */
  public final boolean openChest(int x, int y, byte kind, short itemId, int count)
  {
    int col = this.partyMembers[0].tileCol;
    int row = this.partyMembers[0].tileRow;
    int facing;
    // The tile in front follows the facing codes 3 up, 2 down, 1 left, 0 right; a tile off the map
    // means nothing happens.
    if ((facing = this.partyMembers[0].direction) == 3) {
      if (--row < 0) {
        return false;
      }
    }
    else if (facing == 2) {
      row++;
      if (row >= this.map.rows)
        return false;
    }
    else if (facing == 1) {
      if (--col < 0)
        return false;
    }
    else if (facing == 0) {
      col++;
      if (col >= this.map.cols) {
        return false;
      }
    }
    if ((x == col) && (y == row)) {
      // Same layout as the other event flags, with the kind left for the low byte checked below.
      int packed = this.mapId << 24 | NumberUtil.encode(x) << 16 | NumberUtil.encode(y) << 8;
      if (this.eventFlags != null) {
        int code = packed | 0x1;
        int code2 = packed | 0x2;
        for (int i = 0; i < this.eventFlags.length; i++)
          if ((this.eventFlags[i] == code) || (this.eventFlags[i] == code2))
            return false;
        // The flag array grows by one each time, keeping the existing order.
        int[] grown = new int[this.eventFlags.length + 1];
        System.arraycopy(this.eventFlags, 0, grown, 0, this.eventFlags.length);
        grown[(grown.length - 1)] = (packed | kind);
        this.eventFlags = grown;
      }
      else {
        this.eventFlags = new int[1];
        this.eventFlags[0] = (packed | kind);
      }
      String gotText = "\u4f60\u83b7\u5f97";
      String message;
      if (itemId == 0) {
        this.gold += count;
        message = new StringBuffer().append(gotText).append("\u91d1\u94b1").append(count).toString();
      }
      else {
        ItemDef def = ItemDef.get((byte)itemId);
        addItemAmount(itemId, count);
        message = new StringBuffer().append(gotText).append(def.name).append(count).append("\u4e2a").toString();
      }
      if (kind == 1) {
        if (this.map.layerCount == 1)
          this.map.setTile(x, y, 0, this.map.emptyTile);
        else {
          this.map.setTile(x, y, 1, this.map.emptyTile);
        }
      }
      showConfirm(message, (byte)0, (byte)-1, false, false, true);
    }
    return false;
  }

  /**
   * True when the actor is within one tile of the walking character in any direction, diagonals
   * included. It also prepares winReward for the actor's home tile with kind 0x11, which onWarWon
   * stores and addBattleNpc later uses to leave that actor out.
   */
  public final boolean markIfNear(byte id)
  {
    Actor actor;
    if ((actor = Actor.find(id)) != null) {
      Actor leader = this.partyMembers[this.currentIndex];
      if ((actor.tileCol >= leader.tileCol - 1) && (actor.tileCol <= leader.tileCol + 1) && (actor.tileRow >= leader.tileRow - 1) && (actor.tileRow <= leader.tileRow + 1))
      {
        this.winReward = 0;
        this.winReward = this.mapId << 24;
        this.winReward |= NumberUtil.encode(actor.homeCol) << 16;
        this.winReward |= NumberUtil.encode(actor.homeRow) << 8;
        this.winReward |= 0x11;
        return true;
      }
    }
    return false;
  }

  /**
   * Counts only the first stack found, equipped slots included.
   */
  public final boolean hasItemCount(byte itemId, byte count)
  {
    Item item;
    if ((item = findItemById(itemId)) != null && item.count >= count) {
      return true;
    }
    return false;
  }

  /**
   * Like markIfNear, but requires the walking character to be talking to that NPC.
   */
  public final boolean markIfTalking(byte npcId)
  {
    Actor actor;
    if (((actor = (Npc)Actor.find(npcId)) != null) && (this.partyMembers[this.currentIndex].talkingTo == actor)) {
      this.winReward = 0;
      this.winReward = this.mapId << 24;
      this.winReward |= NumberUtil.encode(actor.homeCol) << 16;
      this.winReward |= NumberUtil.encode(actor.homeRow) << 8;
      this.winReward |= 0x11;
      return true;
    }
    return false;
  }

  /**
   * A count of 0 asks for the item to be absent; any other count needs the first stack found to
   * hold at least that many.
   */
  public final boolean checkItemCount(byte itemId, byte count)
  {
    Item item = findItemById(itemId);
    if (count == 0) {
      if (item == null)
        return true;
    }
    else if (item != null) {
      if (item.count >= count) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Checks the three equipment slots of the party position that holds roleId.
   */
  public final boolean hasEquipped(byte roleId, byte itemId) {
    for (int i = 0; i < this.memberCount; i++)
      if ((this.partyMembers[i] != null) && (this.partyMembers[i].actorId == roleId)) {
        int base;
        for (int j = base = i * 3; j < base + 3; j++)
        {
          ItemDef equipped;
          if (((equipped = getItem(j)) != null) && (equipped.id == itemId))
            return true;
        }
      }
    return false;
  }

  public final boolean hasMembersAtLeast(byte count) {
    if (this.memberCount >= count) {
      return true;
    }
    return false;
  }

  public final boolean hasMembersBelow(byte count)
  {
    if (this.memberCount < count) {
      return true;
    }
    return false;
  }

  /**
   * Asks with the long alert. On yes it pauses Settings, starts a NetTask on its own thread, waits
   * for its result and then resumes. Returns false on no.
   */
  public final boolean requestPayment(String text, byte id) {
    this.useLongDialog = true;
    if (showConfirm(text, (byte)0, (byte)1, true, true, true) == 0) {
      Settings.pause();
      NetTask task = new NetTask(id, 0, this.canvas);
      new Thread(task).start();
      boolean ok = task.waitResult(1);
      Settings.resume();
      return ok;
    }
    return false;
  }

  public final void postTip(String text) {
    showTip(text);
  }

  /**
   * Moves the party to another map. A running battle is left first; then the old map fades out and
   * is freed, and the walking character is placed at (col,row) facing facing before the new map is
   * entered. In the new-game case the unload is skipped and newGame is cleared, so that enterMap
   * creates the leader.
   */
  public final void jumpToMap(byte mapNo, int col, int row, byte facing) {
    if (this.inWar) {
      leaveWar();
    }
    this.spawnFacing = facing;
    if (!this.newGame) {
      this.canvas.clearKeyState();
      fadeOut(this.graphics);
      unloadMap();
      System.gc();
      sleep(250L);
      this.partyMembers[this.currentIndex].tileCol = col;
      this.partyMembers[this.currentIndex].tileRow = row;
      this.partyMembers[this.currentIndex].setDirection(this.spawnFacing);
    } else {
      this.newGame = false;
    }
    enterMap(mapNo, false);
    restoreView();
  }

  /**
   * Adds a map actor; sprite -1 marks it as not idle.
   */
  public final void addNpc(String name, int id, byte sprite, byte col, byte row, byte facing, boolean controllable) {
    Actor npc = new Npc(name, id, sprite, col, row, facing, controllable);
    if (sprite == -1) {
      npc.idle = false;
    }
    Actor.add(npc);
    System.out.println(new StringBuffer().append("addNpc: ").append(npc.name).toString());
  }

  /**
   * Adds an opponent on the map and counts it in enemyCount, unless a kind 17 flag, stored after a
   * won battle, already names its tile on this map.
   */
  public final void addBattleNpc(String name, int id, byte sprite, byte col, byte row, byte facing, boolean controllable)
  {
    if ((this.eventFlags != null) && (this.eventFlags.length > 0)) {
      for (int i = 0; i < this.eventFlags.length; i++) {
        if (((this.eventFlags[i] >> 24 & 0xFF) == this.mapId) && ((this.eventFlags[i] & 0xFF) == 17)) {
          int flagCol = NumberUtil.decode(this.eventFlags[i] >> 16 & 0xFF);
          int flagRow = NumberUtil.decode(this.eventFlags[i] >> 8 & 0xFF);
          if ((flagCol == col) && (flagRow == row)) {
            System.out.println("return");
            return;
          }
        }
      }
    }
    Actor.add(new Npc(name, id, sprite, col, row, facing, controllable));
    this.enemyCount++;
  }

  /**
   * Shows a speech box headed by the speaker's name, with its face when it has a sprite set, and
   * blocks until the box is finished. The map is painted only while no dialog is open. A missing
   * speaker shows nothing, and restoreView runs either way.
   */
  public final void showDialogue(int npcId, String text, byte face) {
    Actor actor;
    if ((actor = Actor.find(npcId)) != null) {
      TextBox box;
      (box = new TextBox(this.canvas, true)).setListener(this);
      box.setText(new StringBuffer().append("#").append(actor.name).append(":\n").append(text).toString(), 3, true);
      Image image;
      if ((actor.spriteSet != -1) && ((image = actor.getFaceImage()) != null)) {
        box.setFace(image, face);
      }
      this.canvas.showDialog(box);
      while (!box.isFinished()) {
        if (this.canvas.getDialog() == null)
          paint(this.graphics);
        this.canvas.refresh();
        if (box.closeRequested) {
          box.closeRequested = false;
          this.canvas.closeDialog();
        }
        try {
          Thread.sleep(10L);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    restoreView();
  }

  /**
   * Lets the NPC being talked to return to its previous state and clears the link to it.
   */
  public final void endTalk() {
    if (this.partyMembers[this.currentIndex].talkingTo != null) {
      ((Npc)this.partyMembers[this.currentIndex].talkingTo).restore();
      this.partyMembers[this.currentIndex].talkingTo = null;
    }
    restoreView();
  }

  /**
   * Adds one unit of itemId at list row index.
   */
  public final void addShopItem(int itemId, int index) {
    addShopItem(itemId, index, 1);
  }

  /**
   * Adds a shop row, creating the shop list on first use with splitNames set, which onCancel uses
   * to tell shops from the inventory. Each row shows the icon, the price or the paid text with the
   * amount, the description and how many the player holds. The definition is appended to
   * shopGoods, the list buyItem indexes, and unknown ids are skipped.
   */
  public final void addShopItem(int itemId, int index, int amount)
  {
    try {
      if (this.shopList == null) {
        this.subMenu = new ActionMenu(labelsOf(this.shopMenuIds), null, null, this.shopMenuIds, this.canvas);
        this.subMenu.setListener(this);
        this.subMenu.setSoftKeys((byte)0, (byte)1);
        this.shopList = new ShopList(this.canvas, 0, 0, this.canvas.screenWidth, (this.canvas.screenHeight >> 1) + (this.canvas.screenHeight >> 2), 20, 20, 30, this.subMenu, this);
        this.shopList.splitNames = true;
        this.shopGoods = new Vector();
      }
      ItemDef def;
      if ((def = ItemDef.get((byte)itemId)) != null) {
        Item owned;
        byte held = (owned = findItemById(itemId)) == null ? (byte)0 : owned.count;
        // The item pack is opened on the first row and left open; openShop closes it.
        if (ResourceLoader.current == null) {
          ResourceLoader.open("i");
        }
        if (this.payMode) {
          this.shopList.setItem(index, ResourceLoader.loadImage(new StringBuffer().append(def.icon).append(".png").toString()), 2, new StringBuffer().append("#").append(def.name).append(" 2\u5143/").append(amount).append("\u4e2a").append("$\n").append(def.description).toString(), held, def.type);
        }
        else
        {
          this.shopList.setItem(index, ResourceLoader.loadImage(new StringBuffer().append(def.icon).append(".png").toString()), def.price, new StringBuffer().append("#").append(def.name).append(" \u4ef7\u94b1:").append(def.price).append("$\n").append(def.description).toString(), held, def.type);
        }
        this.shopGoods.addElement(def);
      }
    } catch (Exception e) {
      showError("", e);
    }
  }

  /**
   * Shows the list filled by addShopItem, if there is one, and closes the item pack opened there.
   */
  public final void openShop() {
    try {
      if (this.shopList != null) {
        this.shopList.setSoftKeys((byte)0, (byte)1);
        this.shopList.setListener(this);
        this.canvas.showDialog(this.shopList);
      }
      this.viewState = 1;
      ResourceLoader.close();
    }
    catch (Exception e)
    {
      showError("", e);
    }
  }

  /**
   * Shows the exception's message and toString after text in an alert.
   */
  final void showError(String text, Exception e) {
    showConfirm(new StringBuffer().append(text).append("").append(e.getMessage()).append("\n").append(e.toString()).toString(), (byte)0, (byte)-1, true, true, true);
  }

  public final void setMissionState(int index, byte value) {
    this.missionStates[index] = value;
  }

  /**
   * Adds actor id to the party after confirmation, up to six members, removing the matching map
   * actor first. The member comes from fallenMembers (the same object, stats kept), else from its
   * record in the loaded slot, else new from /role.s using the map actor's name and sprite. Only
   * the last case also hands out starting items.
   */
  public final void inviteRole(String text, byte id)
  {
    if (showConfirm(text, (byte)0, (byte)1, false, false, true) == 0) {
      System.out.println(new StringBuffer().append("One role join,id:").append(id).toString());
      if (this.memberCount == 6) {
        showConfirm("\u4f60\u7684\u961f\u4f0d\u4eba\u6570\u592a\u591a,\u4e0d\u80fd\u518d\u52a0\u5165\u65b0\u6210\u5458\u4e86!", (byte)0, (byte)-1, false, false, true);
        return;
      }
      try
      {
        fadeOut(this.graphics);
        Actor npc;
        if ((npc = Actor.find(id)) != null) {
          Actor.remove(npc);
          System.out.println(new StringBuffer().append("addnpc: ").append(npc.name).toString());
        }
        String[] roleData = null;
        // A member sent away in this session is preferred over any saved record.
        if ((this.fallenMembers != null) && (this.fallenMembers.containsKey(new Byte(id)))) {
          this.partyMembers[this.memberCount] = ((Player)this.fallenMembers.get(new Byte(id)));
          this.fallenMembers.remove(new Byte(id));
          npc = this.partyMembers[this.memberCount];
          System.out.println("here1?");
        } else {
          DataInputStream stream;
          if ((stream = openSlotStream(id)) != null) {
            this.partyMembers[this.memberCount] = new Player(stream);
            npc = this.partyMembers[this.memberCount];
            stream.close();
            System.out.println("here2");
          }
          else {
            ConfigFile roles = new ConfigFile("/role.s");
            this.partyMembers[this.memberCount] = new Player((byte)npc.actorId, npc.name, npc.spriteSet, roles);
            roleData = roles.getValues(this.partyMembers[this.memberCount].name);
            System.out.println("here3?");
          }
        }
        // The new member takes the next free position.
        this.memberSlots[this.memberCount] = id;
        this.memberCount++;
        sleep(300L);
        fadeIn(this.graphics);
        showConfirm(new StringBuffer().append(npc.name).append("\u5df2\u52a0\u5165\u4f60\u7684\u961f\u4f0d!").toString(), (byte)0, (byte)-1, false, false, true);
        if (roleData != null) {
          // Fields 30..33 hold starting item ids, 34..37 their counts.
          for (int i = 30; i < 34; i++) {
            byte itemId;
            if ((itemId = Byte.parseByte(roleData[i])) != 0) {
              byte count = Byte.parseByte(roleData[(i + 4)]);
              addItemAmount(itemId, count);
              ItemDef def = ItemDef.get(itemId);
              String gotText = new StringBuffer().append("\u83b7\u5f97").append(def.name).append(count).toString();
              String message;
              if (def.type == 2)
                message = new StringBuffer().append(gotText).append("\u672c").toString();
              else {
                message = new StringBuffer().append(gotText).append("\u4e2a").toString();
              }
              showConfirm(message, (byte)0, (byte)-1, false, false, true);
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Changes the HP of currentUnit in battle, or of position activeMemberIdx on the map, capped at
   * 100 but with no floor, and floats the change above a unit for 24 frames. On the map, the
   * number floats over partyMembers[0] whichever member changed.
   */
  public final void addHp(int amount) {
    System.out.println(new StringBuffer().append("addHp:").append(amount).toString());
    Actor unit;
    if (this.inWar)
      unit = this.currentUnit;
    else {
      unit = this.partyMembers[this.activeMemberIdx];
    }
    this.canvas.closeDialog();
    while (this.canvas.getVisibleDialog() != null) {
      paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
    int after;
    if ((after = unit.hp + amount) > 100)
      after = 100;
    // delta is the change actually applied: 90 HP plus 30 gives 10. A negative amount shows its
    // own minus sign.
    int delta = after - unit.hp;
    unit.hp += delta;
    if (!this.inWar) {
      unit = this.partyMembers[0];
    }
    int frame = 0;
    int running = 1;
    while (running != 0) {
      paint(this.graphics);
      if (frame >= 24) {
        running = 0;
      } else {
        int tx = unit.currentAnim.x + 12 - this.cameraX;
        int ty = unit.currentAnim.y + 12 - this.cameraY;
        frame++;
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameCanvas.drawBorderedString(delta > 0 ? new StringBuffer().append("+").append(delta).toString() : new StringBuffer().append("").append(delta).toString(), tx, ty - frame, 16777215, 16711680, Graphics.BOTTOM | Graphics.HCENTER, this.graphics);
      }
      this.canvas.flushGraphics();
      sleep(10L);
    }
  }

  /**
   * Works like addHp but for SP; the shown number always carries a plus sign.
   */
  public final void addSp(int amount)
  {
    System.out.println(new StringBuffer().append("addSp:").append(amount).toString());
    Actor unit;
    if (this.inWar)
      unit = this.currentUnit;
    else {
      unit = this.partyMembers[this.activeMemberIdx];
    }
    this.canvas.closeDialog();
    while (this.canvas.getVisibleDialog() != null) {
      paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
    int after;
    if ((after = unit.sp + amount) > 100)
      after = 100;
    int delta = after - unit.sp;
    unit.sp += delta;
    if (!this.inWar) {
      unit = this.partyMembers[0];
    }
    int frame = 0;
    int running = 1;
    while (running != 0) {
      paint(this.graphics);
      if (frame >= 24) {
        running = 0;
      } else {
        int tx = unit.currentAnim.x + 12 - this.cameraX;
        int ty = unit.currentAnim.y + 12 - this.cameraY;
        frame++;
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameCanvas.drawBorderedString(new StringBuffer().append("+").append(delta).toString(), tx, ty - frame, 16777215, 52224, Graphics.BOTTOM | Graphics.HCENTER, this.graphics);
      }
      this.canvas.flushGraphics();
      sleep(10L);
    }
  }

  /**
   * Shows the defeat alert, plays music 1 and types out four lines of text while black scan lines
   * on every second row spread 10 rows per frame; each line appears one character per 80 ms frame.
   * The map is then hidden and payment is offered for a revive. On success reviveParty restores
   * the battle; otherwise the game returns to screen 0.
   */
  public final void onWarLost()
  {
    showConfirm("\u6218\u6597\u5931\u8d25", (byte)0, (byte)-1, true, true, true);
    playMusic((byte)1, (byte)-1);
    this.canvas.setSoftKeys((byte)0, (byte)-1);
    String[] poem = {"\u9b42  \u65ad  \u5e7d  \u51a5  \u754c\uff0c", "\u9b44  \u6563  \u4e5d  \u51cc  \u9704\u3002",
        "\u4fa0  \u7f18  \u8f6c  \u77ac  \u901d\uff0c", "\u82f1  \u540d  \u4e07  \u91cc  \u98d8\u3002"};
    int line = 0;
    int chars = 0;
    // Centres four lines spaced 30 pixels apart: the block is 4 font heights plus 90.
    int startY = (this.screenHeight - (GameCanvas.fontHeight * 4 + 90) >> 1) + GameCanvas.textOffset;
    this.canvas.clearKeyState();
    int scanY = 0;
    // Types the poem out letter by letter; the fire key shows it whole, a second press goes on.
    while (true) {
      int y = startY;
      this.graphics.setColor(0);
      for (int i = 0; i < scanY; i += 2)
        this.graphics.drawLine(0, i, this.screenWidth, i);
      if (scanY <= this.screenHeight + 10)
        scanY += 10;
      this.graphics.setColor(16777215);
      for (int i = 0; i <= line; i++) {
        if (i == line) {
          this.graphics.setColor(0);
          this.graphics.fillRect(0, y, this.screenWidth, GameCanvas.fontHeight);
          this.graphics.setColor(16777215);
          this.graphics.drawString(poem[i].substring(0, chars), this.screenWidth - GameCanvas.font.stringWidth(poem[i]) >> 1, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
          this.graphics.setColor(0);
          this.graphics.fillRect(0, y, this.screenWidth, GameCanvas.fontHeight);
          this.graphics.setColor(16777215);
          this.graphics.drawString(poem[i], this.screenWidth - GameCanvas.font.stringWidth(poem[i]) >> 1, y, Graphics.TOP | Graphics.LEFT);
        }
        y += 30;
      }
      int key;
      if (((key = this.canvas.getKey()) != 32) && (key != 16)) {
        if (line < 3) {
          chars++;
          if (chars >= poem[line].length()) {
            line++;
            chars = 0;
          }
        } else if (chars < poem[line].length()) {
          chars++;
        }
        this.canvas.flushGraphics();
        sleep(80L);
        continue;
      }
      if (line >= 3)
        break;
      line = 3;
      chars = poem[3].length();
      this.canvas.clearKeyState();
    }
    setMapVisible(false);
    if (requestPayment("\u8fd8\u6709\u5e0c\u671b\uff01\u4ed8\u8d392\u5143\u5373\u53ef\u5f53\u573a\u590d\u6d3b\u6240\u6709\u89d2\u8272\uff0c\u52a0\u6ee1\u7ea2\u84dd\uff0c\u8fd8\u9644\u8d605\u4e2a\u7ea2\u84dd\u7f50\uff0c\u591a\u723d\u554a\uff01\u540c\u610f\u4ed8\u8d39\u5417\uff1f", (byte)4)) {
      reviveParty();
      setMapVisible(true);
      showConfirm("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff01", (byte)0, (byte)-1, true, true, true);
      return;
    }
    showConfirm("\u89d2\u8272\u5df2\u6b7b\uff0c\u5927\u4fa0\u8bf7\u63d0\u8fdb\u5ea6", (byte)0, (byte)-1, true, true, true);
    this.canvas.switchScreen((byte)0);
  }

  /**
   * Handles victory; a tip follows unless this was war 130, the opening battle. Each fighter gains
   * warExp·(1+n)/(2n)·expMultiplier, with n being warMemberCount: warExp 100 with 3 fighters gives
   * 400/6 = 66 each, and one fighter gets 100. Level ups refill HP and SP, and a pending winReward
   * flag is stored before returning to the map.
   */
  public final void onWarWon() {
    this.currentUnit = null;
    showConfirm("\u6218\u6597\u80dc\u5229", (byte)0, (byte)-1, true, true, true);
    if (this.pendingWarId != 130) {
      showConfirm(randomTip(), (byte)0, (byte)-1, true, true, true);
    }
    int expEach = this.warExp * (1 + this.warMemberCount) / (2 * this.warMemberCount) * this.expMultiplier;
    for (int i = 0; i < this.warParticipants.length; i++) {
      if (this.warParticipants[i] == 1) {
        this.partyMembers[i].exp += expEach;
        focusUnit(this.partyMembers[i], 6);
        String text = new StringBuffer().append(this.partyMembers[i].name).append("\u83b7\u5f97\u4e86\u7ecf\u9a8c:").append(expEach).append("\u70b9").toString();
        if (applyLevelUps(this.partyMembers[i])) {
          text = new StringBuffer().append(text).append("\n\u7b49\u7ea7\u63d0\u5347\u5230\u4e86").append(this.partyMembers[i].stats[0]).append("\u7ea7").toString();
          this.partyMembers[i].hp = 100;
          this.partyMembers[i].sp = 100;
        }
        showConfirm(text, (byte)0, (byte)-1, true, true, true);
      }
    }
    System.out.println(new StringBuffer().append("win: ").append(this.winReward).toString());
    if (this.winReward != 0) {
      if (this.eventFlags == null) {
        this.eventFlags = new int[1];
        this.eventFlags[0] = this.winReward;
      }
      else {
        int[] grown = new int[this.eventFlags.length + 1];
        System.arraycopy(this.eventFlags, 0, grown, 0, this.eventFlags.length);
        grown[(grown.length - 1)] = this.winReward;
        this.eventFlags = grown;
      }
      this.winReward = 0;
    }
    leaveWar();
  }

  /**
   * viewState 2 hides the map, and 0 shows it again with a fade-in.
   */
  public final void setMapVisible(boolean visible)
  {
    this.viewState = ((byte)(visible ? 0 : 2));
    if (this.viewState == 0)
      fadeIn(this.graphics);
  }

  public final void repaintAndWait(long millis)
  {
    try {
      paint(this.graphics);
      this.canvas.flushGraphics();
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Shows animation f<emote> as the actor's bubble.
   */
  public final void setActorEmote(byte id, byte emote) {
    Actor.find(id).setBubble(Animation.load(new StringBuffer().append("f").append(emote).toString(), false));
  }

  /**
   * Plays a skill animation for a scripted actor, times rounds, without dealing damage. Each
   * round, the skill effect starts once the actor's animation reaches its last frame. When the
   * effect is done and the actor's state is no longer 4, the next round starts; after the last
   * round the actor returns to idle. With no skill found, only the actor's attack animation plays.
   */
  public final void playActorSkill(byte id, byte times, byte skillId, byte level) {
    Actor actor;
    if ((actor = Actor.find(id)) != null) {
      actor.idle = false;
      Skill skill = Skill.get(skillId);
      byte[][] area = null;
      if (skill != null) {
        area = skill.getArea((byte)actor.tileCol, (byte)actor.tileRow, (byte)actor.direction, level, (byte)this.map.cols, (byte)this.map.rows);
        System.out.println(new StringBuffer().append(skill.name).append(" curframe:").append(skill.effect.frame).toString());
      }
      actor.startAttack();
      // The unit whose turn is open is made idle during the show.
      if (this.currentUnit != null) {
        this.currentUnit.idle = true;
      }
      byte round = 1;
      int hitDone = 0;
      while (true) {
        if ((actor.currentAnim.frame >= actor.currentAnim.frameCount - 1) && (hitDone == 0)) {
          hitDone = 1;
        }
        paint(this.graphics);
        if ((skill != null) && (hitDone != 0) && (skill.effect.frame != skill.effect.frameCount)) {
          skill.drawEffect(area, actor.tileCol, actor.tileRow, actor.currentAnim.x - this.cameraX + 12, actor.currentAnim.y - this.cameraY + 24, 24, 24, this.graphics);
          skill.advance();
        }
        else if (actor.state != 4) {
          if (round == times) {
            actor.state = 0;
            actor.setIdle();
            actor.idle = true;
            if (skill != null) {
              skill.effect.frame = 0;
            }
            return;
          }
          round++;
          actor.startAttack();
          if (skill != null)
            skill.effect.frame = 0;
        }
        this.canvas.refresh();
        sleep(20L);
      }
    }
  }

  public final void setActorFacing(byte id, byte facing) {
    Actor.find(id).setDirection(facing);
  }

  /**
   * Builds a straight path of steps tiles in a direction (0 right, 1 left, 2 down, 3 up) without
   * any blocking checks, and walks it at speed. The speed is never slower than the actor's own
   * moveSpeed, which is put back afterwards.
   */
  public final void moveActorStraight(byte id, boolean animate, byte direction, byte steps, byte speed)
  {
    Actor actor = Actor.find(id);
    if (speed < actor.moveSpeed) {
      speed = (byte)actor.moveSpeed;
    }
    Vector path = new Vector();
    byte col = (byte)actor.tileCol;
    byte row = (byte)actor.tileRow;
    switch (direction) {
    case 0:
      for (int i = 0; i < steps; i++) {
        col++;
        path.addElement(new byte[] { col, row });
      }
      break;
    case 1:
      for (int i = 0; i < steps; i++) {
        col--;
        path.addElement(new byte[] { col, row });
      }
      break;
    case 2:
      for (int i = 0; i < steps; i++) {
        row++;
        path.addElement(new byte[] { col, row });
      }
      break;
    case 3:
      for (int i = 0; i < steps; i++) {
        row--;
        path.addElement(new byte[] { col, row });
      }
      break;
    default:
      break;
    }
    int oldSpeed = actor.moveSpeed;
    actor.moveSpeed = speed;
    moveRoleAlong(null, actor, col, row, null, path, animate);
    actor.moveSpeed = oldSpeed;
  }

  /**
   * Same as moveActorStraight, but follows the map's path to (col,row).
   */
  public final void moveActorTo(byte id, boolean animate, byte col, byte row, byte speed)
  {
    Actor actor = Actor.find(id);
    if (speed < actor.moveSpeed) {
      speed = (byte)actor.moveSpeed;
    }
    Vector path = this.map.findPath(actor.tileCol, actor.tileRow, col, row);
    int oldSpeed = actor.moveSpeed;
    actor.moveSpeed = speed;
    moveRoleAlong(null, actor, col, row, null, path, animate);
    actor.moveSpeed = oldSpeed;
  }

  public final void removeActor(byte id) {
    Actor.removeActorById(id);
  }

  public final void repaint() {
    paint(this.graphics);
    this.canvas.flushGraphics();
  }

  public final void postTip(String text, String title) {
    showTip(text, title);
  }

  /**
   * Sets up a battle from file w<warId>.s on the current map. Called from the map, it first defers
   * (see update), then records the leader's tile, lets the player choose fighters and clears map
   * actors and triggers. Members and enemies are placed from the r and e<i> entries while run
   * draws a loading bar on another thread. Finally a PathFinder is built from the map's block grid
   * and the ws<warId>.dat triggers are started.
   */
  public final void startWar(short warId, boolean fromMap)
  {
    // A war started from the map waits for the next key handling before loading.
    if ((fromMap) && (!this.hasPendingWar)) {
      this.hasPendingWar = true;
      this.pendingWarId = warId;
      return;
    }
    this.pendingWarId = warId;
    try {
      this.inWar = true;
      this.expMultiplier = 1;
      this.trainRate = 1;
      if (fromMap) {
        this.warPrevX = ((byte)this.partyMembers[this.currentIndex].tileCol);
        this.warPrevY = ((byte)this.partyMembers[this.currentIndex].tileRow);
        this.warPrevDir = ((byte)this.partyMembers[this.currentIndex].direction);
      }
      ResourceLoader.open("wi");
      ConfigFile config = new ConfigFile(ResourceLoader.loadText(new StringBuffer().append("w").append(warId).append(".s").toString()));
      ResourceLoader.close();
      // normal holds the required-member count at 0, the enemy count at 1 and the battle
      // experience at 2.
      String[] normal = config.getValues("normal");
      this.warExp = Integer.parseInt(normal[2]);
      if (fromMap) {
        this.warParticipants = chooseWarParty(config);
        fadeOut(this.graphics);
        System.out.println("goto war,step: 1 OK");
        Actor.clear();
        System.out.println("goto war,step: 2 OK");
        Trigger.clear();
        System.out.println("goto war,step: 3 OK");
        Actor.setMap(this.map);
        System.out.println("goto war,step: 4 OK");
        Actor.setGame(this);
        System.out.println("goto war,step: 5 OK");
      }
      this.enemyCount = Integer.parseInt(normal[1]);
      // loadTotal matches the increments below: two at setup, one per fighter, one per enemy and
      // two at the end, so run stops when loading finishes.
      this.loadTotal = this.enemyCount + this.warMemberCount + 4;
      this.loadProgress = 0;
      new Thread(this).start();
      System.gc();
      sleep(200L);
      this.loadProgress++;
      ConfigFile skills = Skill.openConfig();
      this.loadProgress++;
      System.out.println("goto war,step: 6 OK");
      // Copies are taken before anyone falls, for reviveParty.
      this.warPartiesBackup = new byte[this.warParticipants.length];
      System.arraycopy(this.warParticipants, 0, this.warPartiesBackup, 0, this.warParticipants.length);
      this.warMemberBackup = this.warMemberCount;
      String[] positions = config.getValues("r");
      for (int i = 0; i < this.memberCount; i++) {
        if (this.warParticipants[i] == 1) {
          if (fromMap) {
            this.partyMembers[i].reloadSprite();
          }
          loadSkills(this.partyMembers[i], skills, true);
          // Key r gives three values per party position (column, row and facing), indexed by
          // position rather than by fighter order.
          this.partyMembers[i].tileCol = Integer.parseInt(positions[(i * 3 + 0)]);
          this.partyMembers[i].tileRow = Integer.parseInt(positions[(i * 3 + 1)]);
          this.partyMembers[i].syncPosition();
          System.out.println(new StringBuffer().append("\u6dfb\u52a0\u6218\u6597\u4eba\u7269:").append(this.partyMembers[i].name).append(" ").append(this.partyMembers[i].tileCol).append(" ").append(this.partyMembers[i].tileRow).toString());
          Actor.add(this.partyMembers[i]);
          this.partyMembers[i].setDirection(Integer.parseInt(positions[(i * 3 + 2)]));
          this.loadProgress++;
          // Per-battle boosts from items 117 and 121 are cleared.
          this.partyMembers[i].attackMultiplier = 1;
          this.partyMembers[i].superMove = false;
        }
      }
      System.out.println("goto war,step: 7 OK");
      this.enemies = new Enemy[this.enemyCount];
      for (int i = 0; i < this.enemyCount; i++) {
        // Enemy i is built from key e<i+1>.
        this.enemies[i] = new Enemy(config.getValues(new StringBuffer().append("e").append(i + 1).toString()));
        loadSkills(this.enemies[i], skills, true);
        Actor.add(this.enemies[i]);
        if (fromMap) {
          Animation.preload(new StringBuffer().append("r").append(this.enemies[i].spriteSet).append("_").append(this.enemies[i].skin).append("_0").toString(), false);
        }
        this.loadProgress++;
      }
      System.out.println("goto war,step: 8 OK");
      System.gc();
      sleep(200L);
      this.loadProgress++;
      this.currentIndex = 0;
      if (!fromMap) {
        focusUnit(this.partyMembers[this.currentIndex], 0);
      }
      restoreView();
      this.turnCounter = 0;
      this.pathFinder = new PathFinder((byte)this.map.cols, (byte)this.map.rows, this.map.blockGrid, this);
      Actor.slideBase = 0;
      this.loadProgress++;
      ResourceLoader.open("ws");
      Trigger.load(ResourceLoader.loadData(new StringBuffer().append("ws").append(warId).append(".dat").toString()), this);
      ResourceLoader.close();
      System.gc();
      sleep(100L);
      System.out.println("goto war,step: 9 OK");
      Trigger.begin();
      Trigger.activate(3);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Restarts a lost battle. The fighter list and count come back from the start-of-battle copies,
   * fighters return to their start tiles at full HP and SP, and living enemies go back to their
   * configured tiles (fields 3 and 4 of e<i>). Five of item 125 are added when the bag has room,
   * and a turnCounter of 100 forces a fresh round.
   */
  final void reviveParty()
  {
    try {
      ResourceLoader.open("wi");
      ConfigFile config = new ConfigFile(ResourceLoader.loadText(new StringBuffer().append("w").append(this.pendingWarId).append(".s").toString()));
      ResourceLoader.close();
      this.warMemberCount = this.warMemberBackup;
      System.arraycopy(this.warPartiesBackup, 0, this.warParticipants, 0, this.warPartiesBackup.length);
      String[] positions = config.getValues("r");
      for (int i = 0; i < this.memberCount; i++) {
        if (this.warParticipants[i] == 1) {
          this.partyMembers[i].tileCol = Integer.parseInt(positions[(i * 3 + 0)]);
          this.partyMembers[i].tileRow = Integer.parseInt(positions[(i * 3 + 1)]);
          this.partyMembers[i].setDirection(Integer.parseInt(positions[(i * 3 + 2)]));
          this.partyMembers[i].currentAnim.x = (this.partyMembers[i].tileCol * 24);
          this.partyMembers[i].currentAnim.y = (this.partyMembers[i].tileRow * 24);
          this.partyMembers[i].hp = 100;
          this.partyMembers[i].sp = 100;
          Actor.add(this.partyMembers[i]);
        }
      }
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.enemies[i] != null) && (this.enemies[i].state != 5)) {
          String key = new StringBuffer().append("e").append(i + 1).toString();
          this.enemies[i].currentAnim.x = (this.enemies[i].tileCol * 24);
          this.enemies[i].currentAnim.y = (this.enemies[i].tileRow * 24);
          Actor.moveActor(this.enemies[i], Integer.parseInt(config.getValue(key, 3)), Integer.parseInt(config.getValue(key, 4)));
        }
      }
      if (!isBagFull(ItemDef.get((byte)125), 5)) {
        addItemAmount(125, 5);
        showConfirm("\u83b7\u5f975\u4e2a\u7ea2\u84dd\u7f50", (byte)0, (byte)-1, true, true, true);
      }
      this.turnCounter = 100;
      resetTurnIfDone();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Loading-screen thread started by startWar: redraws every 10 ms with one random tip (index 0–8)
   * until loadProgress reaches loadTotal.
   */
  public final void run() {
    Random rng = new Random();
    int tipIndex = Math.abs(rng.nextInt() % 9);
    while (this.loadProgress < this.loadTotal)
    {
      drawLoading(tipIndex, this.loadProgress, this.loadTotal);
      sleep(10L);
    }
  }

  /**
   * A negative delta takes from the first stack found, equipped or not, and removes it at 0 or
   * less; a positive delta adds to the bag.
   */
  public final void changeItem(byte id, byte delta) {
    if (delta < 0) {
      Item item;
      if ((item = findItemById(id)) != null) {
        item.count += delta;
        if (item.count <= 0)
          removeItem(item.slot);
      }
      return;
    }
    addItemAmount(id, delta);
  }

  public final void addGold(int amount)
  {
    this.gold += amount;
  }

  /**
   * Renames the map and, while the map is shown, replays the fade-in banner with the new name.
   */
  public final void setMapName(String name) {
    this.map.name = name;
    if (this.viewState == 0)
      fadeIn(this.graphics);
  }

  public final void renameActor(byte id, String name) {
    Actor actor;
    if ((actor = Actor.find(id)) != null)
      actor.name = name;
  }

  /**
   * Changes stats[3] of actor id, looking in the party first and then among map actors. Mode 0
   * adds value, and any other mode sets it.
   */
  public final void changeAgility(byte id, byte mode, byte value)
  {
    Actor actor = null;
    for (int i = 0; i < this.memberCount; i++) {
      if ((this.partyMembers[i] != null) && (this.partyMembers[i].actorId == id)) {
        actor = this.partyMembers[i];
        break;
      }
    }
    if (actor == null) {
      actor = Actor.find(id);
    }
    if (actor != null) {
      if (mode == 0) {
        actor.stats[3] += value;
        return;
      }
      actor.stats[3] = value;
    }
  }

  /**
   * Removes a follower by actor id without asking and without keeping it in fallenMembers. Its
   * equipment goes back to the bag, and the later positions shift down with their equipment slots,
   * between a fade-out and a fade-in.
   */
  public final void removeMemberById(byte id)
  {
    for (int i = 1; i < this.memberCount; i++)
      if (this.memberSlots[i] == id)
      {
        fadeOut(this.graphics);
        String name = this.partyMembers[i].name;
        int base = 3 * i;
        for (int k = 0; k < 3; k++) {
          if (getItem(base + k) != null) {
            removeEquipped(base + k);
          }
        }
        this.partyMembers[i] = null;
        this.memberSlots[i] = -127;
        this.memberCount--;
        int dst = i;
        // memberCount has already dropped, so memberCount + 1 is the old count.
        for (int j = i + 1; j < this.memberCount + 1; j++)
          if (this.partyMembers[j] != null) {
            this.partyMembers[dst] = this.partyMembers[j];
            this.memberSlots[dst] = this.memberSlots[j];
            this.partyMembers[j] = null;
            this.memberSlots[j] = -127;
            for (int k = 0; k < 3; k++) {
              moveItem(j * 3 + k, dst * 3 + k);
            }
            dst++;
          }
        fadeIn(this.graphics);
        showConfirm(new StringBuffer().append(name).append("\u79bb\u5f00\u4e86\u961f\u4f0d!").toString(), (byte)0, (byte)-1, true, true, true);
      }
  }

  // Options are separated by '#'; choosing one stores base + 1 + index as the mission state.
  public final void askChoice(byte missionId, byte base, String title, String options)
  {
    // For "A#B#C" with base 10, the rows are A, B and C with ids 11, 12 and 13, and choosing B
    // stores 12. An option string without '#' gives a single row.
    int count = 1;
    Vector parts = new Vector();
    int start = 0;
    for (int i = 0; i < options.length(); i++) {
      if (options.charAt(i) == '#')
      {
        count++;
        parts.addElement(options.substring(start, i));
        start = i + 1;
      }
    }
    if (count == 1)
      parts.addElement(options);
    else {
      parts.addElement(options.substring(start, options.length()));
    }
    String[] labels = new String[count];
    byte[] ids = new byte[count];
    for (int i = 0; i < count; i++) {
      labels[i] = ((String)parts.elementAt(i));
      ids[i] = ((byte)(base + 1 + i));
    }
    ActionMenu menu = new ActionMenu(labels, null, title, ids, this.canvas);
    if (count < 5)
      menu.setVisibleRows(count + 1);
    else {
      menu.setVisibleRows(5);
    }
    menu.setWidth(this.screenWidth);
    menu.setPosition(0, this.screenHeight - menu.getHeight());
    menu.setListener(this);
    menu.setSoftKeys((byte)0, (byte)-1);
    this.canvas.showDialog(menu);
    // Blocks while the menu is on screen. Confirm writes the choice and closes the menu, and there
    // is no cancel.
    while ((this.canvas.getVisibleDialog() == menu) || (this.canvas.getDialog() == menu)) {
      int key;
      if (((key = this.canvas.getKey()) == 32) || (key == 16)) {
        this.missionStates[missionId] = menu.getSelectedId();
        this.canvas.closeDialog();
        System.out.println(new StringBuffer().append("MissionID: ").append(missionId).append(" --> ").append(menu.getSelectedId()).toString());
        this.canvas.clearKeyState();
      }
      paint(this.graphics);
      this.canvas.refresh();
      sleep(10L);
    }
  }

  /**
   * Switches the actor's skin and rebuilds its animations from scratch.
   */
  public final void changeActorSprite(byte id, byte variant) {
    Actor actor;
    if ((actor = Actor.find(id)) != null) {
      actor.skin = variant;
      actor.animations = null;
      actor.currentAnim = null;
      actor.initAnimations();
    }
  }

  /**
   * Stores base+2 when gold reaches need, else base+1; no gold is spent.
   */
  public final void checkGold(short need, byte missionId, byte base) {
    if (this.gold >= need) {
      this.missionStates[missionId] = ((byte)(base + 2));
      return;
    }
    this.missionStates[missionId] = ((byte)(base + 1));
  }

  /**
   * Ends a battle without the victory rewards: no experience is shared and winReward is not
   * stored.
   */
  public final void endWar() {
    this.currentUnit = null;
    showConfirm("\u6218\u6597\u7ed3\u675f", (byte)0, (byte)-1, true, true, true);
    System.out.println(new StringBuffer().append("end war: ").append(this.winReward).toString());
    leaveWar();
  }
}
