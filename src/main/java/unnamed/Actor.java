/*
 * Base type for characters on a tile map: each actor keeps its tile position, eight directional
 * animations, stats and learned effects, while static tables shared by all actors index them by id
 * and by tile. setGame and setMap must run before actors are added, moved or tested with canMove,
 * since the grid and map sizes come from the map. Each frame updateAll calls update, a state
 * machine that steps moves, casts and hit reactions and makes controllable side 2 actors wander
 * from a queue of actions. handleKey turns keypad bits into moves, camera scrolling and talk
 * triggers. Actors sharing a tile form a chain through nextInTile whose head sits in actorGrid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.Animation;
import quickgame.client.GameCanvas;
import quickgame.client.util.ActionQueue;

public abstract class Actor {

	public String name;

	public int actorId;

	/**
	 * homeCol and homeRow keep the starting tile; pickRandomMove keeps wandering actors within
	 * five tiles of it on each axis.
	 */
	public int tileCol, homeCol;

	public int tileRow, homeRow;

	/**
	 * Pixels already covered in the current step; a step spans 24 pixels, one tile, and
	 * advanceMove resets this to 0 at the end.
	 */
	public int moveStep;

	/**
	 * Pixels moved per update and per camera shift; with 8 a step takes three updates (8, 16, 24),
	 * and the up and left tile change fires when the sum equals 24.
	 */
	public int moveSpeed = 8;

	// 0 standing, 1 moving, 3 after a cast, 4 casting, 6 hit by an attack
	public byte state;

	// 0 right, 1 left, 2 down, 3 up
	public int direction;

	/**
	 * Side 0 must face a direction before handleKey moves it; side 2 actors wander when
	 * controllable and can be talked to; under a moveGrid only same-side actors may share a tile.
	 */
	public byte side;

	public byte skin;

	public int width;

	public int height;

	/**
	 * Maps Integer actor ids to actors; setMap makes a fresh table and clear drops it.
	 */
	public static Hashtable actorsById;

	/**
	 * Shared game instance giving the camera position, screen size, canvas, war flag and items
	 * read here; set by setGame.
	 */
	public static RpgGame world;

	// sprite set used in the animation and face file names
	protected byte spriteSet;

	// The current map data
	public static GameMap map;

	protected Animation currentAnim;

	// animations by direction: 0-3 walking, 4-7 idle
	protected Animation[] animations;

	/**
	 * Used only when idle is false: draw then adds the name with hp and sp bars above the sprite.
	 */
	protected boolean showInfo = false;

	// actor attributes
	public byte[] stats = new byte[16];

	/**
	 * Effect ids in eight slots, 0 marking an empty slot; skillLevels holds the level for the same
	 * index, and learnSkill and removeEffect fill and shift both arrays together.
	 */
	public byte[] effectTypes = { 0, 0, 0, 0, 0, 0, 0, 0 };

	public byte[] skillLevels = { 0, 0, 0, 0, 0, 0, 0, 0 };

	// bubble animation
	protected Animation bubble;

	/**
	 * Time the bubble was set; draw drops the bubble 2000 ms later.
	 */
	protected long bubbleStart;

	protected int nameColor;

	/**
	 * Picks the branch in draw: true draws the sprite and bubble, false the sprite with the
	 * optional info panel.
	 */
	public boolean idle = true;

	/**
	 * Only side 2 actors with this flag run the queued wander logic in update.
	 */
	protected boolean canControl = true;

	public byte hp;

	public byte sp;

	// the skill being trained
	public byte trainingSkill;

	public byte trainingLevel;

	public short trainingProgress;

	public int exp;

	// when set, only tiles with a positive value can be entered
	public byte[][] moveGrid;

	byte lastSkill = 0;

	byte attackMultiplier = 1;

	boolean superMove;

	// the npc being talked to
	public Actor talkingTo;

	/**
	 * True once setIdle has switched to an idle pose; update then advances it every 500 ms, and
	 * beginMove clears it.
	 */
	private boolean idleAnimating;

	/**
	 * Updates left to wait, loaded from a wait entry in actionQueue.
	 */
	private int waitCount;

	/**
	 * Byte entries: 0-3 is a direction to step, and -1 is followed by a wait length in updates.
	 */
	public ActionQueue actionQueue = new ActionQueue();

	private static Random random = new Random();

	/**
	 * Screen offsets used instead of scrolling: with slideBase 0 and slideY 16, moving up first
	 * cuts slideY to 8 and then 0, and only then can the camera scroll.
	 */
	public int slideX;

	public int slideY;

	public static int slideBase = 0;

	/**
	 * Timestamp shared by advanceFrame and advanceIdle to pace frame changes.
	 */
	private long lastTime;

	public byte poisonTurns;

	/**
	 * State to return to once a hit animation ends.
	 */
	byte savedState;

	public byte poisonDamage;

	/**
	 * direction is set before readFrom, so a reader that leaves it alone keeps the actor facing
	 * down; animations load after reading so they use the stream's sprite set, skin and tile.
	 */
	protected Actor(DataInputStream in, byte side) throws IOException {
		this.direction = 2;
		this.side = side;
		this.readFrom(in);
		if (this.spriteSet != -1) {
			this.initAnimations();
		}
	}

	/**
	 * The given tile also becomes the home tile for wandering; sprite set -1 skips loading
	 * animations.
	 */
	protected Actor(int actorId, String name, byte spriteSet, byte tileCol,
			byte tileRow, byte direction, byte side) {// 人物
		this.actorId = actorId;
		this.name = name;
		this.spriteSet = spriteSet;
		this.tileCol = tileCol;
		this.tileRow = tileRow;
		this.direction = direction;
		this.side = side;
		this.homeCol = tileCol;
		this.homeRow = tileRow;
		if (spriteSet != -1) {
			this.initAnimations();
		}
	}

	// readfrom
	public abstract void readFrom(DataInputStream in) throws IOException;

	/**
	 * Restarts the 2000 ms display time each time a bubble is set.
	 */
	public final void setBubble(Animation bubble) {
		this.bubble = bubble;
		this.bubbleStart = System.currentTimeMillis();
	}

	/**
	 * Loads walking animations into slots 0-3 and idle poses into 4-7 only on the first call;
	 * later calls just reset the current animation to frame 1 at the tile's pixel position (24
	 * pixels per tile) and put the actor in state 0. Sprite set -2 skips the skin preload.
	 */
	public final void initAnimations() {
		if (this.currentAnim == null) {
			animations = new Animation[8];
			if (this.spriteSet != -2) {
				Animation.preload("r" + this.spriteSet + "_" + this.skin + "_0",
						true);
			}

			this.animations[3] = Animation.load("r" + this.spriteSet + "_"
					+ 3, true);
			this.animations[2] = Animation.load("r" + this.spriteSet + "_"
					+ 2, true);
			this.animations[1] = Animation.load("r" + this.spriteSet + "_"
					+ 1, true);
			this.animations[0] = Animation.load("r" + this.spriteSet + "_"
					+ 0, true);
			this.animations[7] = Animation.load("r" + this.spriteSet + "_"
					+ 7, true);
			this.animations[6] = Animation.load("r" + this.spriteSet + "_"
					+ 6, true);
			this.animations[5] = Animation.load("r" + this.spriteSet + "_"
					+ 5, true);
			this.animations[4] = Animation.load("r" + this.spriteSet + "_"
					+ 4, true);
		}
		// setDirection swaps animations only when currentAnim is non-null, so the walking
		// animation is set first and then replaced by the idle pose when slot direction+4 is
		// loaded.
		this.currentAnim = this.animations[this.direction];
		this.setDirection(this.direction);

		// Overrides the frame setDirection chose, which is 0 for an idle pose.
		this.currentAnim.frame = 1;
		this.currentAnim.x = this.tileCol * 24;
		this.currentAnim.y = this.tileRow * 24;
		this.state = 0;
		width = 24;
		height = 24;
		// add links the actor into its tile's chain, so the old link is cleared here.
		this.nextInTile = null;
	}

	/**
	 * Loads fresh animations without touching currentAnim, which keeps pointing at the earlier
	 * object until setDirection, turnTo, beginMove or setIdle picks a new one.
	 */
	public final void reloadSprite() {
		// Reload the animations, in battle with the variant for the weapon
		if (this.spriteSet == 0 && world.inWar) {
			// For sprite set 0 in battle the item from getItem(0) picks the preload variant, for
			// example id 7 or 24 gives r0_<skin>_3; unlisted ids and no item give variant 0.
			int weaponVariant = 0;
			ItemDef weapon = world.getItem(0);
			if (weapon != null) {
				switch (weapon.id) {
				case 5:
				case 28:
					weaponVariant = 4;
					break;
				case 7:
				case 24:
					weaponVariant = 3;
					break;
				case 23:
					weaponVariant = 1;
					break;
				case 26:
					weaponVariant = 5;
					break;
				case 27:
					weaponVariant = 2;
					break;
				}
			}
			Animation.preload("r" + this.spriteSet + "_" + this.skin + "_"
					+ weaponVariant, true);
		} else if (this.spriteSet != -2) {
			Animation.preload("r" + this.spriteSet + "_" + this.skin + "_0",
					true);
		}

		this.animations = new Animation[8];
		this.animations[3] = Animation.load("r" + this.spriteSet + "_" + 3,
				true);
		this.animations[2] = Animation.load("r" + this.spriteSet + "_" + 2,
				true);
		this.animations[1] = Animation.load("r" + this.spriteSet + "_" + 1,
				true);
		this.animations[0] = Animation.load("r" + this.spriteSet + "_" + 0,
				true);
		this.animations[7] = Animation.load("r" + this.spriteSet + "_" + 7,
				true);
		this.animations[6] = Animation.load("r" + this.spriteSet + "_" + 6,
				true);
		this.animations[5] = Animation.load("r" + this.spriteSet + "_" + 5,
				true);
		this.animations[4] = Animation.load("r" + this.spriteSet + "_" + 4,
				true);
	}

	// effect of action
	public final void learnSkill(byte effectId, byte level) {
		// Fills the first empty slot; when all eight are taken the skill is dropped, and an id
		// already present gets a second slot.
		for (int i = 0; i < effectTypes.length; ++i) {
			if (effectTypes[i] == 0) {
				effectTypes[i] = effectId;
				skillLevels[i] = level;
				break;
			}
		}
	}

	public final void raiseMastery(int skillType, int val) {
		// Mastery for skill type t lives in stats[t + 4], so t must be 0-11. The sum is capped at
		// 100 before the byte cast, so 95 + 10 stores 100; only the top is capped.
		byte statIndex = (byte) (skillType + 4);
		int value = stats[statIndex] + val;
		if (value > 100) {
			value = 100;
		}
		stats[statIndex] = (byte) value;
	}

	public final void upgradeSkill(byte effectId) {
		// Raises every slot holding effectId, not only the first; a level past 127 wraps in the
		// byte.
		for (int i = 0; i < effectTypes.length; ++i) {
			if (effectTypes[i] == effectId) {
				++skillLevels[i];
			}
		}
	}

	public final byte getSkillLevel(byte effectId) {
		// Returns the first matching slot's level, or 0 when the effect isn't learned.
		for (int i = 0; i < effectTypes.length; ++i) {
			if (effectTypes[i] == effectId) {
				return skillLevels[i];
			}
		}

		return 0;
	}

	public final Image getFaceImage() {
		return GameCanvas.loadImage("/face/" + this.spriteSet + ".png");
	}

	public final void setSelected(boolean showInfo) {
		this.showInfo = showInfo;
	}

	public final void removeEffect(int index) {
		// index must be 0-7. Later slots shift left so filled slots stay contiguous: removing
		// index 1 from ids [4,7,9,0,...] leaves [4,9,0,...].
		byte effectId = this.effectTypes[index];
		for (int i = index; i < this.effectTypes.length - 1; ++i) {
			this.effectTypes[i] = this.effectTypes[i + 1];
			this.skillLevels[i] = this.skillLevels[i + 1];
		}

		this.effectTypes[this.effectTypes.length - 1] = 0;
		this.skillLevels[this.skillLevels.length - 1] = 0;

		// Removing the trained skill resets its progress and level, while trainingSkill keeps the
		// id.
		if (effectId == this.trainingSkill) {
			this.trainingProgress = 0;
			this.trainingLevel = 0;
		}
	}

	public final void syncPosition() {
		this.currentAnim.x = this.tileCol * 24;
		this.currentAnim.y = this.tileRow * 24;
	}

	/**
	 * Next actor on the same tile; actorGrid holds the chain head.
	 */
	public Actor nextInTile;

	public final void appendNext(Actor a) {
		// Recurses to the tail, so a chain keeps actors in the order they arrived.
		if (nextInTile != null) {
			nextInTile.appendNext(a);
		} else {
			nextInTile = a;
		}
	}

	public final Actor removeFromChain(Actor root, Actor a) {
		// Returns the new head after unlinking a; a must be in the chain, and its own nextInTile
		// is left as is, which moveActor clears before relinking.
		if (root != a) {
			root.nextInTile = removeFromChain(root.nextInTile, a);
			return root;
		}

		return a.nextInTile;
	}

	/**
	 * Handles the polled keypad state for this actor.
	 * 
	 * @param inputs
	 *            the polled keypad state
	 */
	public final void handleKey(int inputs) {
		if (this.state == 1) {
			// a step is under way: the camera follows it, whether the key is still down or not
			this.nudge();
			return;
		}

		// Bits 1, 2, 4 and 8 are up, down, left and right (directions 3, 2, 1, 0) and 0x10 is the
		// action key; only the first set bit in that order is handled.
		if ((inputs & 1) != 0) {

			// Side 0 steps only when already facing that way, so a first press just turns it;
			// other sides turn and step at once.
			if (this.side != 0 || this.direction == 3) {
				if (canMove(3)) {
					// beginMove only enters state 1 and update moves the sprite; here the camera
					// moves by the same amount, or the slide offset takes it.
					this.beginMove(3);
					int newY = world.cameraY - this.moveSpeed;
					// Scrolls only while the map allows it and slideY has returned to -slideBase;
					// otherwise, as at a map edge, the sprite shifts on screen.
					if (map.canScroll(world.cameraX, newY)
							&& this.slideY <= -slideBase) {
						map.scrollCamera(world.cameraX, newY);
					} else {
						this.slideY -= this.moveSpeed;
					}
					return;
				}
			}

			// didn't move, adjust direction
			this.setDirection(3);
		} else if ((inputs & 2) != 0) {
			if (this.side != 0 || this.direction == 2) {
				if (canMove(2)) {
					this.beginMove(2);
					int newY = world.cameraY + this.moveSpeed;
					if (map.canScroll(world.cameraX, newY)
							&& this.slideY >= slideBase) {
						map.scrollCamera(world.cameraX, newY);
					} else {
						this.slideY += moveSpeed;
					}
					return;
				}
			}
			this.setDirection(2);
		} else if ((inputs & 4) != 0) {
			if (this.side != 0 || this.direction == 1) {
				if (canMove(1)) {
					this.beginMove(1);
					int newX = world.cameraX - this.moveSpeed;
					if (map.canScroll(newX, world.cameraY)
							&& this.slideX <= -slideBase) {
						map.scrollCamera(newX, world.cameraY);
					} else {
						this.slideX -= this.moveSpeed;
					}
					return;
				}
			}
			this.setDirection(1);
		} else if ((inputs & 8) != 0) {
			if (this.side != 0 || this.direction == 0) {
				if (canMove(0)) {
					this.beginMove(0);
					int newX = world.cameraX + this.moveSpeed;
					if (map.canScroll(newX, world.cameraY)
							&& this.slideX >= slideBase) {
						map.scrollCamera(newX, world.cameraY);
					} else {
						this.slideX += this.moveSpeed;
					}
					return;
				}
			}
			this.setDirection(0);
		} else if ((inputs & 0x10) != 0) {
			// Finds the chain on the faced tile, staying inside the map; a stays null when that
			// tile is empty or off the map.
			Actor a = null;
			int col = this.tileCol;
			int row = this.tileRow;
			switch (this.direction) {
			case 0:
				++col;
				if (col == map.cols) {
					break;
				}
				a = actorGrid[row][col];
				break;
			case 1:
				--col;
				if (col < 0) {
					break;
				}
				a = actorGrid[row][col];
				break;
			case 2:
				++row;
				if (row == map.rows) {
					break;
				}
				a = actorGrid[row][col];
				break;
			case 3:
				--row;
				if (row < 0) {
					break;
				}
				a = actorGrid[row][col];
				break;
			}

			Actor npc = null;
			// An empty tile still runs trigger group 1; an occupied one runs it only when its
			// chain holds a side 2 actor with a sprite set other than -2, the first of which
			// becomes talkingTo and is turned by rotate.
			if (a == null) {
				Trigger.runGroup((byte) 1);
			} else {
				while (a != null) {
					if (npc == null) {
						if (a.side == 2 && a.spriteSet != -2) {
							npc = a;
						}
					}

					a = a.nextInTile;
				}
				if (npc != null) {
					this.talkingTo = npc;
					((Npc) this.talkingTo)
							.rotate(this.direction);
					Trigger.runGroup((byte) 1);
				}
			}
			world.canvas.refresh();
		}
	}

	/**
	 * Applies the same camera-or-slide shift as handleKey for the current facing, for each input
	 * poll that arrives while a step is under way.
	 */
	public final void nudge() {
		if (this.direction == 3) {
			int newY = world.cameraY - this.moveSpeed;
			if (map.canScroll(world.cameraX, newY)
					&& this.slideY <= -slideBase) {
				map.scrollCamera(world.cameraX, newY);
			} else {
				this.slideY -= this.moveSpeed;
			}
		} else if (this.direction == 2) {
			int newY = world.cameraY + this.moveSpeed;
			if (map.canScroll(world.cameraX, newY)
					&& this.slideY >= slideBase) {
				map.scrollCamera(world.cameraX, newY);
			} else {
				this.slideY += this.moveSpeed;
			}
		} else if (this.direction == 1) {
			int newX = world.cameraX - this.moveSpeed;
			if (map.canScroll(newX, world.cameraY)
					&& this.slideX <= -slideBase) {
				map.scrollCamera(newX, world.cameraY);
			} else {
				this.slideX -= this.moveSpeed;
			}
		} else if (this.direction == 0) {
			int newX = world.cameraX + this.moveSpeed;
			if (map.canScroll(newX, world.cameraY)
					&& this.slideX >= slideBase) {
				map.scrollCamera(newX, world.cameraY);
			} else {
				this.slideX += this.moveSpeed;
			}
		}
	}

	/**
	 * Update any animations or move any actors for the current state.
	 */
	public final void update() {
		// 根据状态判断效果
		if (this.state == 1) {
			this.advanceMove();
		} else if (this.state == 0) {
			// 根据角色类型，不同的处理流程,如判断角色是否可控制
			if (this.side == 2 && this.canControl) {
				
				// 判断当前等待时间，是否移动动画
				if (this.waitCount > 0) {
					this.waitCount--;
				} else {
					// An empty queue resets to the idle pose and refills with a random plan, which
					// starts on a later update.
					if (this.actionQueue.isEmpty()) {
						this.setIdle();
						this.pickRandomMove();
					} else {
						byte action = ((Byte) this.actionQueue.poll())
								.byteValue();

						// A blocked step is dropped, not retried; a step that starts gets its
						// first sub-step now.
						if (action != -1) {
							if (this.canMove(action)) {
								this.beginMove(action);
								this.advanceMove();
							}
						} else {
							// The entry after a -1 marker is the number of updates to wait.
							this.waitCount = ((Byte) this.actionQueue.poll())
									.byteValue();
						}
					}
				}
			} else {
				// Other actors in state 0 switch to their idle pose once.
				if (!this.idleAnimating) {
					this.setIdle();
				}
			}

			if (this.idleAnimating) {
				this.advanceIdle();
			}
		} else if (this.state == 4) {
			// 魔法施放
			this.advanceFrame();
			// advanceFrame never wraps, so the cast ends as soon as frame reaches frameCount.
			if (this.currentAnim.frame == this.currentAnim.frameCount) {
				this.endCast();
			}
		} else if (this.state == 6 || this.state == 5) {
			// 攻击效果
			this.advanceFrame();
			// States 5 and 6 share the hit playback and end through endHit.
			if (this.currentAnim.frame == this.currentAnim.frameCount) {
				this.endHit();
			}
		} else if (this.state == 3 && this.idleAnimating) {
			this.advanceIdle();
		}
	}

	public final void startAttack() {
		// Cast animations sit at index direction + 12; update calls endCast once the last frame is
		// reached.
		this.state = 4;
		Animation castAnim = Animation.load("r" + this.spriteSet + "_"
				+ (this.direction + 12), true);
		castAnim.x = this.currentAnim.x;
		castAnim.y = this.currentAnim.y;
		this.currentAnim = castAnim;
	}

	public final void endCast() {
		// Resets the cast animation's frame for its next use before swapping back to the
		// directional pose.
		this.currentAnim.frame = 0;
		this.setDirection(this.direction);
		this.state = 3;
	}

	public final void takeHit(int attackerDirection) {
		// 修改角色方向
		if (attackerDirection == 3) {
			this.setDirection(2);
		} else if (attackerDirection == 2) {
			this.setDirection(3);
		} else if (attackerDirection == 1) {
			this.setDirection(0);
		} else {
			this.setDirection(1);
		}

		System.out.println("startByAttack:r" + this.spriteSet + "_"
				+ (this.direction + 8));

		// Hit animations sit at index direction + 8, so facing left loads r<set>_9.
		Animation hitAnim = Animation.load("r" + this.spriteSet + "_"
				+ (this.direction + 8), true);
		
		// 攻击时的动画效果
		this.savedState = this.state;
		this.state = 6;
		hitAnim.x = this.currentAnim.x;
		hitAnim.y = this.currentAnim.y;

		this.currentAnim = hitAnim;
	}

	public final void endHit() {
		currentAnim.frame = 0;
		setDirection(this.direction);
		this.state = savedState;
	}

	public final void poison(int dmg) {
		this.poisonTurns = 5;
		// Resets the count to 5 and keeps the larger damage: with 3 set, poison(2) leaves 3 and
		// poison(6) makes it 6.
		this.poisonDamage = (byte) (this.poisonDamage > dmg ? this.poisonDamage : dmg);
	}

	private void pickRandomMove() {
		int maxSteps = 5;

		// half of the time wait, otherwise pick a direction within a set radius
		int i = Math.abs(random.nextInt() % 8);

		if (i >= 4) {
			this.actionQueue.add(new Byte((byte) -1));
			this.actionQueue.add(new Byte((byte) 10)); // wait marker followed
			// by the wait length
			return;
		}

		byte dir = (byte) i;
		// Rerolls until one step stays within five tiles of home: at column home+5 heading right
		// gives home+6, so another direction is drawn.
		while (true) {
			int col = tileCol;
			int row = tileRow;

			if (dir == 3) {
				--row;
			} else if (dir == 2) {
				++row;
			} else if (dir == 1) {
				--col;
			} else if (dir == 0) {
				++col;
			}

			if (Math.abs(col - homeCol) <= 5 && Math.abs(row - homeRow) <= 5) {
				break;
			} else {
				dir = (byte) Math.abs(random.nextInt() % 4);
			}
		}

		// Picks 0-4 steps, rerolling until the end tile is within the home radius and inside the
		// map; 0 queues nothing, so the next update plans again.
		i = Math.abs(random.nextInt() % maxSteps);

		// Determine the number of moves for the direction
		while (true) {
			int col = tileCol;
			int row = tileRow;
			if (dir == 3) {
				row = row - i;
			} else if (dir == 2) {
				row = row + i;
			} else if (dir == 1) {
				col = col - i;
			} else if (dir == 0) {
				col = col + i;
			}

			if (Math.abs(col - homeCol) <= 5 && Math.abs(row - homeRow) <= 5
					&& col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
				break;
			} else {
				i = Math.abs(random.nextInt() % maxSteps);
			}
		}

		// push the moves onto the queue
		for (int k = 0; k < i; ++k) {
			this.actionQueue.add(new Byte(dir));
		}
	}

	public static byte[][] blockGrid;

	public static int mapWidth;

	public static int mapHeight;

	public static Actor[][] actorGrid;

	/**
	 * Checks the one-tile step: inside the map, then the moveGrid rule, or without one an
	 * unblocked tile whose chain head, if any, has sprite set -2. Only the chain head is tested.
	 */
	public final boolean canMove(int direction) {
		int row = this.tileRow;
		int col = this.tileCol;

		if (direction == 3) {
			--row;
			if (row < 0) {
				return false;
			}
		} else if (direction == 2) {
			++row;
			if (row >= mapHeight) {
				return false;
			}
		} else if (direction == 1) {
			--col;
			if (col < 0) {
				return false;
			}
		} else if (direction == 0) {
			++col;
			if (col >= mapWidth) {
				return false;
			}
		}

		Actor a = actorGrid[row][col];

		if (moveGrid != null) {
			// the tile must be open and hold no actor of another side
			if (moveGrid[row][col] <= 0 || (a != null && this.side != a.side)) {
				return false;
			}
		}
		// The destination tile is blocked
		else if (blockGrid[row][col] != 0) {
			return false;
		}
		// another actor stands on the tile
		else if (a != null && a.spriteSet != -2) {
			return false;
		}

		return true;
	}

	// 记录以前的方向
	public final void beginMove(int direction) {
		// Ignored while a step is under way, so the direction can't change mid-step.
		if (this.state != 1) {
			this.state = 1;

			// 移动时的方向发生改变
			if (this.direction != direction) {
				this.setDirection(direction);
			}

			// The walking animation takes over the current pixel position so the sprite doesn't
			// jump.
			Animation oldAnim = this.currentAnim;
			this.currentAnim = this.animations[this.direction];
			this.currentAnim.x = oldAnim.x;
			this.currentAnim.y = oldAnim.y;

			this.idleAnimating = false;
		}
	}

	public final void advanceMove() {
		this.moveStep += this.moveSpeed;

		// Down and right steps move the actor in actorGrid on the first sub-step, up and left on
		// the last, so during a step it sits on the destination tile for down/right and on the
		// origin tile for up/left.
		if (this.direction == 3) {
			this.currentAnim.y -= this.moveSpeed;
			if (this.moveStep == 24) {
				moveActor(this, this.tileCol, this.tileRow - 1);
			}
		} else if (this.direction == 2) {
			this.currentAnim.y += this.moveSpeed;
			if (this.moveStep == this.moveSpeed) {
				moveActor(this, this.tileCol, this.tileRow + 1);
			}
		} else if (this.direction == 1) {
			this.currentAnim.x -= this.moveSpeed;
			if (this.moveStep == 24) {
				moveActor(this, this.tileCol - 1, this.tileRow);
			}
		} else if (this.direction == 0) {
			this.currentAnim.x += this.moveSpeed;
			if (this.moveStep == this.moveSpeed) {
				moveActor(this, this.tileCol + 1, this.tileRow);
			}
		}

		// Walking frames loop, unlike cast and hit playback.
		this.advanceFrame();
		if (this.currentAnim.frame >= this.currentAnim.frameCount) {
			this.currentAnim.frame = 0;
		}
		// Ending the step returns to state 0, and for a Player also sets world.atTile.
		if (this.moveStep >= 24) {
			if (this instanceof Player) {
				world.atTile = true;
			}
			this.state = 0;
			this.moveStep = 0;
		}
	}

	public final void advanceFrame() {
		// At most one frame per 150 ms however often update runs; lastTime is shared with
		// advanceIdle.
		long time = System.currentTimeMillis();
		if (time - this.lastTime >= 150L) {
			this.lastTime = time;
			++this.currentAnim.frame;
		}
	}

	public final void advanceIdle() {
		long time = System.currentTimeMillis();
		if (time - this.lastTime >= 500L) {
			this.lastTime = time;
			this.currentAnim.advance();
		}
	}

	// 根据方向设置对应的动画
	public final void setDirection(int direction) {
		this.direction = direction;
		// Before initAnimations sets currentAnim only the field changes. An idle pose at direction
		// + 4 starts at frame 0; without one the walking animation shows frame 1.
		if (this.currentAnim != null) {
			// Switch to the idle animation
			if (this.animations[this.direction + 4] != null) {
				Animation oldAnim = this.currentAnim;
				this.currentAnim = this.animations[this.direction + 4];
				this.currentAnim.x = oldAnim.x;
				this.currentAnim.y = oldAnim.y;
				this.currentAnim.frame = 0;
			}
			// Switch to std animation
			else {
				Animation oldAnim = this.currentAnim;
				this.currentAnim = this.animations[this.direction];
				this.currentAnim.x = oldAnim.x;
				this.currentAnim.y = oldAnim.y;
				this.currentAnim.frame = 1;
			}
		}
	}

	/**
	 * Unlike setDirection, picks the walking animation at frame 1 even when an idle pose exists.
	 */
	public final void turnTo(int direction) {
		this.direction = direction;
		if (this.currentAnim != null) {
			Animation oldAnim = this.currentAnim;
			this.currentAnim = this.animations[this.direction];
			this.currentAnim.x = oldAnim.x;
			this.currentAnim.y = oldAnim.y;
			this.currentAnim.frame = 1;
		}
	}

	public final void setIdle() {
		if (this.currentAnim != null) {
			// The outgoing animation is left on frame 1 for its next use.
			this.currentAnim.frame = 1;
			// Switch to the idle animation
			if (this.animations[this.direction + 4] != null) {
				Animation oldAnim = this.currentAnim;
				this.currentAnim = this.animations[this.direction + 4];
				this.currentAnim.x = oldAnim.x;
				this.currentAnim.y = oldAnim.y;

				// Only an idle pose turns on idle animation in update.
				this.idleAnimating = true;
			}
			// Switch to std animation
			else {
				Animation oldAnim = this.currentAnim;
				this.currentAnim = this.animations[this.direction];
				this.currentAnim.x = oldAnim.x;
				this.currentAnim.y = oldAnim.y;
			}
		}
	}

	public final void setScreenX(int x) {
		// Converts a screen coordinate to world pixels by adding the camera offset.
		this.currentAnim.x = world.cameraX + x;
	}

	public final void setScreenY(int y) {
		this.currentAnim.y = world.cameraY + y;
	}

	public void write(DataOutputStream out) throws IOException {
		// Layout: 16 stat bytes, 8 effect ids, 8 levels, then hp, sp, training skill, level and
		// progress as single bytes and exp as an int; restore reads the same order. writeByte
		// keeps only the low 8 bits of trainingProgress.
		out.write(this.stats);
		out.write(this.effectTypes);
		out.write(this.skillLevels);
		out.writeByte(this.hp);
		out.writeByte(this.sp);
		out.writeByte(this.trainingSkill);
		out.writeByte(this.trainingLevel);
		out.writeByte(this.trainingProgress);
		out.writeInt(this.exp);
	}

	public final void restore(DataInputStream in) throws IOException {
		in.read(this.stats);
		in.read(this.effectTypes);
		in.read(this.skillLevels);
		this.hp = in.readByte();
		this.sp = in.readByte();
		this.trainingSkill = in.readByte();
		this.trainingLevel = in.readByte();
		this.trainingProgress = in.readByte();
		this.exp = in.readInt();
	}

	public final void draw(Graphics g) {
		// World position minus camera gives screen position; sprite set -2 draws at x+4 with no
		// vertical offset, others at x+12, y+24.
		if (this.idle) {
			int x = this.currentAnim.x - world.cameraX;
			int y = this.currentAnim.y - world.cameraY;
			if (this.spriteSet == -2) {
				this.currentAnim.draw(x + 4, y, g);
			} else {
				this.currentAnim.draw(x + 12, y + 24, g);
			}

			if (this.bubble != null) {
				this.bubble.draw(x + 2, y - 12 - 20, g);
				// The bubble lasts 2000 ms and advances on draws where the elapsed milliseconds
				// are even.
				if (System.currentTimeMillis() - this.bubbleStart >= 2000L) {
					this.bubble = null;
				} else if ((System.currentTimeMillis() - this.bubbleStart) % 2 == 0) {
					this.bubble.advance();
				}
			}
		} else if (this.currentAnim != null) {
			// draw the anim
			int x = this.currentAnim.x - world.cameraX;
			int y = this.currentAnim.y - world.cameraY;
			this.currentAnim.draw(x + 12, y + 24, g);

			if (this.showInfo) {
				g.setClip(0, 0, world.screenWidth, world.screenHeight);
				int nameX = x + 12;
				// The name is centred 60 pixels above the position; the bars go below it, 40 wide
				// and 6 high.
				int nameY = y - 48 - 12;

				GameCanvas.drawBorderedString(this.name, nameX, nameY, this.nameColor,
						0, Graphics.TOP | Graphics.HCENTER, g);

				nameY += GameCanvas.fontHeight + 2;

				// draw hp bar
				int barX = nameX - 20;
				int barY = nameY;
				// hp*4*10000/10/10000 truncates to hp*4/10: hp 50 gives 20 and hp 100 gives 40,
				// the bar width.
				ItemDetailPanel.drawBar(barX, barY, 40, 6,
						(this.hp * 4 * 10000 / 10) / 10000, 0, 0xff0000,
						g);

				// draw mp bar
				barY = nameY + 8;
				ItemDetailPanel.drawBar(barX, barY, 40, 6,
						(this.sp * 4 * 10000 / 10) / 10000, 0, 0x0033ff, g);
			}
		}

		// draw the Actor listed next in a tile
		if (this.nextInTile != null) {
			// Drawing a chain's head also draws every actor after it on the tile.
			this.nextInTile.draw(g);
		}
	}

	public static final void setGame(RpgGame world) {
		Actor.world = world;
	}

	public static final void clear() {
		// setMap must run again before actors are added.
		blockGrid = null;
		actorsById = null;
		actorGrid = null;
	}

	public static final void setMap(GameMap map) {
		Actor.map = map;
		// actorGrid is rows by cols, indexed [row][col], and starts empty along with a new id
		// table.
		mapWidth = Actor.map.cols;
		mapHeight = Actor.map.rows;
		blockGrid = Actor.map.blockGrid;
		actorsById = new Hashtable();
		actorGrid = new Actor[mapHeight][mapWidth];
	}

	public static final void add(Actor actor) {
		// A duplicate id replaces the earlier table entry, though both actors stay in the grid.
		actorsById.put(new Integer(actor.actorId), actor);

		int col = actor.tileCol;
		int row = actor.tileRow;

		// Link the new actor to prior actors in the tile
		if (actorGrid[row][col] != null) {
			// The new actor goes to the tail of an existing chain.
			actorGrid[row][col].appendNext(actor);
		} else {
			actorGrid[row][col] = actor;
		}
	}

	public static final Actor find(int actorId) {
		return (Actor) actorsById.get(new Integer(actorId));
	}

	public static final void remove(Actor actor) {
		actorsById.remove(new Integer(actor.actorId));

		int col = actor.tileCol;
		int row = actor.tileRow;

		Actor root = actorGrid[row][col];
		// The tile's head must be non-null and the chain must contain actor.
		actorGrid[row][col] = root.removeFromChain(root, actor);
	}

	public static final void removeActorById(int actorId) {
		// The id must be registered, since remove reads the actor's fields.
		remove(find(actorId));
	}

	public static final void moveActor(Actor actor, int newCol, int newRow) {
		// Only a tile change touches the grid; the actor must be linked at its old tile.
		if (actor.tileCol != newCol || actor.tileRow != newRow) {
			int oldCol = actor.tileCol;
			int oldRow = actor.tileRow;

			// Remove from old location in the actorGrid
			Actor root = actorGrid[oldRow][oldCol];
			actorGrid[oldRow][oldCol] = root.removeFromChain(root, actor);

			// Now append to the new coordinates
			actor.nextInTile = null;
			if (actorGrid[newRow][newCol] != null) {
				actorGrid[newRow][newCol].appendNext(actor);
			} else {
				actorGrid[newRow][newCol] = actor;
			}

			// Save the new values to the actor
			actor.tileCol = newCol;
			actor.tileRow = newRow;
		}
	}

	public static final void updateAll() {
		Actor actor;

		// Update all of the actors
		for (final Enumeration iter = actorsById.elements(); iter
				.hasMoreElements();) {
			actor = (Actor) iter.nextElement();
			actor.update();
		}
	}
}
