/*
 * Runs scripted game events, each being a list of conditions plus a list of actions, read from a
 * binary stream into static groups of triggers. readTriggers reads a group count, then for each
 * group a trigger count, and readFrom reads each trigger's typed arguments using the layout
 * tables. tryFire runs a trigger's actions only when all of its conditions pass. begin fires every
 * trigger in group 0 once and then drops that group. update and runGroup scan one group in order
 * and stop at the first trigger that fires. The group list and the current group index are static
 * state shared by all of these calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Trigger
{
	/**
	 * Parallel arrays: conditionArgs[i] holds the boxed arguments for conditionTypes[i], in the
	 * order given by that type's layout; the action arrays pair up the same way.
	 */
	int[] conditionTypes;
	Vector[] conditionArgs;
	int[] actionTypes;
	Vector[] actionArgs;
	RpgGame context;

	public Trigger(int[] conditionTypes_, Vector[] conditionArgs_, int[] actionTypes_, Vector[] actionArgs_, RpgGame game)
	{
		context = game;
		conditionTypes = conditionTypes_;
		conditionArgs = conditionArgs_;
		actionTypes = actionTypes_;
		actionArgs = actionArgs_;
	}

	/**
	 * Failures are only printed, not rethrown, so triggerGroups may be left partly filled with
	 * null entries.
	 */
	public static final void load(DataInputStream stream, RpgGame game)
	{
		try
		{
			readTriggers(stream, game);
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void readTriggers(DataInputStream stream, RpgGame game) throws Exception
	{
		// Counts are read as signed bytes, so each count must be at most 127.
		byte groupCount = stream.readByte();
		triggerGroups = new Trigger[groupCount][];

		for (int g = 0; g < groupCount; g++)
		{
			byte triggerCount = stream.readByte();
			triggerGroups[g] = new Trigger[triggerCount];

			for (int t = 0; t < triggerCount; t++)
			{
				triggerGroups[g][t] = new Trigger(game);
				triggerGroups[g][t].readFrom(stream);
			}
		}
	}

	public static final void begin()
	{
		// Every trigger in group 0 gets a chance to fire, regardless of earlier ones, unlike
		// update.
		int n = triggerGroups[0].length;

		for (int i = 0; i < n; i++)
		{
			triggerGroups[0][i].tryFire();

			// If the groups or group 0 became null while a trigger fired, the loop stops at once
			// rather than index into a cleared array.
			if (triggerGroups == null || triggerGroups[0] == null)
			{
				return;
			}
		}

		triggerGroups[0] = null;
	}

	public static final void activate(int groupId)
	{
		currentGroup = groupId;
	}

	public static final void clear()
	{
		triggerGroups = null;
	}

	public static final void runGroup(byte groupId)
	{
		int n = triggerGroups[groupId].length;

		for (int i = 0; i < n; i++)
		{
			// triggers of kind 4 are skipped
			if (triggerGroups[groupId][i].kind == 4)
			{
				continue;
			}

			if (triggerGroups[groupId][i].tryFire())
			{
				return;
			}
		}
	}

	/**
	 * Returns false when no groups are loaded; otherwise it returns true as soon as one trigger in
	 * currentGroup fires, leaving later triggers for a later call.
	 */
	public static final boolean update()
	{
		if (triggerGroups == null)
		{
			return false;
		}

		int n = triggerGroups[currentGroup].length;

		for (int i = 0; i < n; i++)
		{
			if (triggerGroups[currentGroup][i].kind == 4)
			{
				continue;
			}

			if (triggerGroups[currentGroup][i].tryFire())
			{
				return true;
			}
		}

		return false;
	}

	public Trigger(RpgGame game)
	{
		context = game;
	}

	/**
	 * Conditions are checked first, and actions run only if every condition passes; the return
	 * value tells the group scans to stop.
	 */
	public final boolean tryFire()
	{
		if (evaluateConditions(conditionTypes, conditionArgs, context))
		{
			executeActions(actionTypes, actionArgs, context, this);
			return true;
		}

		return false;
	}

	public final boolean checkConditions()
	{
		return evaluateConditions(conditionTypes, conditionArgs, context);
	}

	/**
	 * Each condition type indexes conditionLayouts to decide which primitive to read next and how
	 * to box it. For example, type 4 has layout {4, 0}, giving a Short then a Byte, which matches
	 * the casts in evaluateConditions.
	 */
	public final void readFrom(DataInputStream stream) throws Exception
	{
		byte conditionCount = stream.readByte();
		conditionTypes = new int[conditionCount];
		conditionArgs = new Vector[conditionCount];

		for (int i = 0; i < conditionCount; i++)
		{
			conditionArgs[i] = new Vector();
		}

		for (int i = 0; i < conditionCount; i++)
		{
			conditionTypes[i] = stream.readByte();
			// A type byte outside the table's range throws, and readTriggers lets that propagate
			// to its caller.
			int n = conditionLayouts[conditionTypes[i]].length;

			for (int j = 0; j < n; j++)
			{
				switch (conditionLayouts[conditionTypes[i]][j])
				{
				case 0:
					conditionArgs[i].addElement(new Byte(stream.readByte()));

					break;

				case 1:
					conditionArgs[i].addElement(new Integer(stream.readInt()));

					break;

				case 2:
					conditionArgs[i].addElement(new Boolean(stream.readBoolean()));

					break;

				case 3:
					conditionArgs[i].addElement(new Character(stream.readChar()));

					break;

				case 4:
					conditionArgs[i].addElement(new Short(stream.readShort()));

					break;

				case 5:
					conditionArgs[i].addElement(new Long(stream.readLong()));

					break;

				case 6:
					conditionArgs[i].addElement(stream.readUTF());
				}
			}
		}

		// Actions are read the same way as conditions, but through actionLayouts; type 2's layout
		// {6,4,0,0,0,0,2} yields a String, a Short, four Bytes and a Boolean, matching the addNpc
		// call.
		byte actionCount = stream.readByte();
		actionTypes = new int[actionCount];
		actionArgs = new Vector[actionCount];

		for (int i = 0; i < actionCount; i++)
		{
			actionArgs[i] = new Vector();
		}

		for (int i = 0; i < actionCount; i++)
		{
			actionTypes[i] = stream.readByte();

			int n = actionLayouts[actionTypes[i]].length;

			for (int j = 0; j < n; j++)
			{
				switch (actionLayouts[actionTypes[i]][j])
				{
				case 0:
					actionArgs[i].addElement(new Byte(stream.readByte()));

					break;

				case 1:
					actionArgs[i].addElement(new Integer(stream.readInt()));

					break;

				case 2:
					actionArgs[i].addElement(new Boolean(stream.readBoolean()));

					break;

				case 3:
					actionArgs[i].addElement(new Character(stream.readChar()));

					break;

				case 4:
					actionArgs[i].addElement(new Short(stream.readShort()));

					break;

				case 5:
					actionArgs[i].addElement(new Long(stream.readLong()));

					break;

				case 6:
					actionArgs[i].addElement(stream.readUTF());
				}
			}
		}
	}

	/**
	 * Combines conditions with AND and stops at the first false result. An empty condition list
	 * returns true, so such a trigger always fires.
	 */
	public static final boolean evaluateConditions(int[] conditionTypes, Vector[] conditionVectors, RpgGame game)
	{
		int i = 0;

		try
		{
			boolean result = false;

			for (int n = conditionTypes.length; i < n; i++)
			{
				// Each case casts arguments by position, so the boxed types must match what
				// readFrom produced from the layout tables; any other type causes a
				// ClassCastException.
				switch (conditionTypes[i])
				{
				case 0:
					result = true;

					break;

				case 1:
					result = game.isPlayerAt(((Integer)conditionVectors[i].elementAt(0)).intValue(), ((Integer)conditionVectors[i].elementAt(1)).intValue());

					break;

				case 2:
					result = game.isTalkingTo(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 3:
					result = game.confirm((String)conditionVectors[i].elementAt(0));

					break;

				case 4:
					result = game.isMissionState(((Short)conditionVectors[i].elementAt(0)).shortValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 5:
					result = game.hasMember(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 6:
					result = !game.hasMember(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 7:
					result = game.isHpAtMost(((Byte)conditionVectors[i].elementAt(0)).byteValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 8:
					result = game.isSideDefeated(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 9:
					result = game.isFacing(((Byte)conditionVectors[i].elementAt(0)).byteValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 10:
					result = game.isMissionBelow(((Short)conditionVectors[i].elementAt(0)).shortValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 11:
					result = game.isMissionAbove(((Short)conditionVectors[i].elementAt(0)).shortValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 12:
					result = game.openChest(((Short)conditionVectors[i].elementAt(0)).shortValue(), ((Short)conditionVectors[i].elementAt(1)).shortValue(), ((Byte)conditionVectors[i].elementAt(2)).byteValue(), ((Short)conditionVectors[i].elementAt(3)).shortValue(), ((Short)conditionVectors[i].elementAt(4)).shortValue());

					break;

				case 13:
					result = game.markIfNear(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 14:
					result = game.hasItemCount(((Byte)conditionVectors[i].elementAt(0)).byteValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 15:
					result = game.markIfTalking(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 16:
					result = game.checkItemCount(((Byte)conditionVectors[i].elementAt(0)).byteValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 17:
					result = game.hasEquipped(((Byte)conditionVectors[i].elementAt(0)).byteValue(), ((Byte)conditionVectors[i].elementAt(1)).byteValue());

					break;

				case 18:
					result = game.hasMembersAtLeast(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 19:
					result = game.hasMembersBelow(((Byte)conditionVectors[i].elementAt(0)).byteValue());

					break;

				case 20:
					result = game.requestPayment((String)conditionVectors[i].elementAt(0), ((Byte)conditionVectors[i].elementAt(1)).byteValue());
				}

				if (!result)
				{
					return false;
				}
			}

			return true;
		}
		catch (Exception e)
		{
			// The message reports the type of the condition being evaluated when the exception
			// occurred.
			System.out.println("error on conditionType:" + conditionTypes[i]);
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Runs every action in stored order. An exception logs the failing action type and skips the
	 * remaining actions, but true is still returned.
	 */
	public static final boolean executeActions(int[] actionTypes, Vector[] actionArgs, RpgGame game, Trigger caller)
	{
		int i = 0;

		try
		{
			for (int n = actionTypes.length; i < n; i++)
			{
				switch (actionTypes[i])
				{
				case 0:
					game.showTip((String)actionArgs[i].elementAt(0));

					break;

				case 1:
					game.jumpToMap(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue(), ((Byte)actionArgs[i].elementAt(3)).byteValue());

					break;

				case 2:
					game.addNpc((String)actionArgs[i].elementAt(0), ((Short)actionArgs[i].elementAt(1)).shortValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue(), ((Byte)actionArgs[i].elementAt(3)).byteValue(), ((Byte)actionArgs[i].elementAt(4)).byteValue(), ((Byte)actionArgs[i].elementAt(5)).byteValue(), ((Boolean)actionArgs[i].elementAt(6)).booleanValue());

					break;

				case 3:
					game.showDialogue(((Byte)actionArgs[i].elementAt(0)).byteValue(), (String)actionArgs[i].elementAt(1), ((Byte)actionArgs[i].elementAt(2)).byteValue());

					break;

				case 4:
					game.endTalk();

					break;

				case 5:
					game.addShopItem(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 6:
					game.openShop();

					break;

				case 7:
					game.setMissionState(((Short)actionArgs[i].elementAt(0)).shortValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 8:
					game.inviteRole((String)actionArgs[i].elementAt(0), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 9:
					byte roleId = ((Byte)actionArgs[i].elementAt(0)).byteValue();

					break;

				case 10:
					game.addHp(((Byte)actionArgs[i].elementAt(0)).byteValue());

					break;

				case 11:
					game.addSp(((Byte)actionArgs[i].elementAt(0)).byteValue());

					break;

				case 12:
					game.onWarLost();

					break;

				case 13:
					game.onWarWon();

					break;

				case 14:
					game.setMapVisible(((Boolean)actionArgs[i].elementAt(0)).booleanValue());

					break;

				case 15:
					game.repaintAndWait(((Long)actionArgs[i].elementAt(0)).longValue());

					break;

				case 16:
					game.setActorEmote(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 17:
					game.playActorSkill(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue(), ((Byte)actionArgs[i].elementAt(3)).byteValue());

					break;

				case 18:
					game.setActorFacing(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 19:
					game.moveActorStraight(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Boolean)actionArgs[i].elementAt(1)).booleanValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue(), ((Byte)actionArgs[i].elementAt(3)).byteValue(), ((Byte)actionArgs[i].elementAt(4)).byteValue());

					break;

				case 20:
					game.removeActor(((Byte)actionArgs[i].elementAt(0)).byteValue());

					break;

				case 21:
					game.repaint();

					break;

				case 22:
					game.focusUnit(Actor.find(((Byte)actionArgs[i].elementAt(0)).byteValue()), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 23:
					game.postTip((String)actionArgs[i].elementAt(0), (String)actionArgs[i].elementAt(1));

					break;

				case 24:
					game.startWar(((Short)actionArgs[i].elementAt(0)).shortValue(), true);

					break;

				case 25:
					game.changeItem(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 26:
					game.addGold(((Integer)actionArgs[i].elementAt(0)).intValue());

					break;

				case 27:
					game.moveActorTo(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Boolean)actionArgs[i].elementAt(1)).booleanValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue(), ((Byte)actionArgs[i].elementAt(3)).byteValue(), ((Byte)actionArgs[i].elementAt(4)).byteValue());

					break;

				case 28:
					game.setMapName((String)actionArgs[i].elementAt(0));

					break;

				case 29:
					game.addBattleNpc((String)actionArgs[i].elementAt(0), ((Byte)actionArgs[i].elementAt(1)).byteValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue(), ((Byte)actionArgs[i].elementAt(3)).byteValue(), ((Byte)actionArgs[i].elementAt(4)).byteValue(), ((Byte)actionArgs[i].elementAt(5)).byteValue(), ((Boolean)actionArgs[i].elementAt(6)).booleanValue());

					break;

				case 30:
					game.renameActor(((Byte)actionArgs[i].elementAt(0)).byteValue(), (String)actionArgs[i].elementAt(1));

					break;

				case 31:
					RpgGame.playMusic(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 32:
					RpgGame.playSound(((Byte)actionArgs[i].elementAt(0)).byteValue());

					break;

				case 33:
					game.changeAgility(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue());

					break;

				case 34:
					game.removeMemberById(((Byte)actionArgs[i].elementAt(0)).byteValue());

					break;

				case 35:
					game.askChoice(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue(), (String)actionArgs[i].elementAt(2), (String)actionArgs[i].elementAt(3));

					break;

				case 36:
					game.changeActorSprite(((Byte)actionArgs[i].elementAt(0)).byteValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue());

					break;

				case 37:
					game.checkGold(((Short)actionArgs[i].elementAt(0)).shortValue(), ((Byte)actionArgs[i].elementAt(1)).byteValue(), ((Byte)actionArgs[i].elementAt(2)).byteValue());

					break;

				case 38:
					game.endWar();
				}
			}

			return true;
		}
		catch (Exception e)
		{
			System.out.println("error on funType:" + actionTypes[i]);
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Triggers whose kind equals 4 are passed over by update and runGroup, but not by begin.
	 */
	byte kind = 3;

	// Argument type codes: 0 byte, 1 int, 2 boolean, 3 char, 4 short, 5 long, 6 UTF string
	static final byte[][] conditionLayouts = {
		{ 0 },
		{ 1, 1 },
		{ 0 },
		{ 6 },
		{ 4, 0 },
		{ 0 },
		
		{ 0 },
		{ 0, 0 },
		{ 0 },
		{ 0, 0 },
		{ 4, 0 },
		{ 4, 0 },
		{ 4, 4, 0, 4, 4 },
		{ 0 },
		{ 0, 0 },
		{ 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0 },
		{ 0 },
		{ 6, 0 }
	};
	/**
	 * Indexed by action type with the same type codes as conditionLayouts; each row's order must
	 * match the casts used for that case in executeActions.
	 */
	static final byte[][] actionLayouts = {
		{ 6 },
		{ 0, 0, 0, 0 },
		{ 6, 4, 0, 0, 0, 0, 2 },
		{ 0, 6, 0 },
		new byte[0],
		{ 0, 0 },
		
		new byte[0],
		{ 4, 0 },
		{ 6, 0 },
		{ 0 },
		{ 0 },
		{ 0 },
		
		new byte[0],
		new byte[0],
		{ 2 },
		{ 5 },
		{ 0, 0 },
		{ 0, 0, 0, 0 },
		
		{ 0, 0 },
		{ 0, 2, 0, 0, 0 },
		{ 0 },
		new byte[0],
		{ 0, 0 },
		{ 6, 6 },
		
		{ 4 },
		{ 0, 0 },
		{ 1 },
		{ 0, 2, 0, 0, 0 },
		{ 6 },
		{ 6, 0, 0, 0, 0, 0, 2 },
		
		{ 0, 6 },
		{ 0, 0 },
		{ 0 },
		{ 0, 0, 0 },
		{ 0 },
		{ 0, 0, 6, 6 },
		
		{ 0, 0 },
		{ 4, 0, 0 },
		new byte[0]
	};
	/**
	 * One array of triggers per group, as read by readTriggers; clear sets it to null, which makes
	 * update return false.
	 */
	static Trigger[][] triggerGroups;
	/**
	 * Group scanned by update, changed through activate; it must be a valid index into
	 * triggerGroups whenever update runs.
	 */
	static int currentGroup = 3;
}
