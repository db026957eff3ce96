/*
 * Works out how the game answers one player action: it records the action and option in
 * actorPriorities, reads the player's unit row from actorData (rows of 201 bytes) and its block in
 * gameVars (19 bytes per type from index 150), and reduces many of those values to 0/1 flags. The
 * action becomes a reaction code and a default sound, and each reaction runs an ordered if/else
 * chain that picks messageId and a text source. Some branches also change coins, unit flags and
 * gameVars entries, or call runOpcode and advanceClock. At the end the text index becomes message,
 * and either a message is shown with opcodes 171 and 182 or opcode 161 runs. All state is static,
 * so actors, gameVars, actorData and rowOffsets must be filled before updateState is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static long frameDelayMs2 = 20L;
	private static long frameTime = 0L;
	/**
	 * Not touched in updateState; extraData is the array that supplies reaction text.
	 */
	private static byte[] menuData;
	public static byte[] imageData;
	/**
	 * Loaded on first use by labelsUnpack(71, true) at the end of updateState, then reused on
	 * every later call.
	 */
	private static byte[] extraData;
	public static int[] counters;
	private static Image backgroundImage = null;
	public static Actor[] actors;
	public static int[] actorPriorities;
	public static String[] labels;
	public static String inputText;
	private static int[] rowOffsets;
	/**
	 * -1 means no message; any other value picks the opcode 182 path and is copied into
	 * actorPriorities[11].
	 */
	private static int messageId;
	/**
	 * -1 means the default sound 47 is played when a message is shown.
	 */
	private static int soundId;
	/**
	 * Reset to the literal "" on each call; the reference check near the end leaves inputText
	 * unchanged while it still holds that literal.
	 */
	private static String message;
	/**
	 * Set to true only by reaction 12.
	 */
	private static boolean active;
	public static byte[] gameVars;
	/**
	 * One 201-byte row per unit type, so column c of type t is at t * 201 + c.
	 */
	public static byte[] actorData;
	/**
	 * Spent by reactions 17 to 20 and raised by reaction 28.
	 */
	private static int coins;

	/**
	 * Needs Actor.player and its entry in actors; action 0..15 and option choose the reaction, and
	 * any other action leaves reaction -1, so no case matches and the opcode 161 path runs.
	 */
	private static void updateState(int action, int option)
	{
		// Resets the shared Actor mode fields to fixed values before each evaluation, so nothing
		// from an earlier action carries over.
		Actor.moveMode = 1;
		Actor.turns = 0;
		Actor.hasTarget = 1;
		Actor.canWalk = 1;
		Actor.hidden = 0;
		Actor.visible = 1;

		Actor player = Actor.player;

		// Slot 2 holds the player's type and slot 1 its key. Slot 6 is the first byte of that
		// type's gameVars block, for example 150 + 3 * 19 = 207 for type 3.
		actorPriorities[2] = player.stats[12];
		actorPriorities[1] = player.stats[14];
		actorPriorities[4] = action;
		actorPriorities[5] = option;
		actorPriorities[6] = gameVars[150 + actorPriorities[2] * 19];
		// Only actions below 4 refresh slot 9. For type 2 with rowOffsets[option] = 5 it reads
		// actorData[2 * 201 + 37] = actorData[439]; for other actions slot 9 keeps the value from
		// an earlier call.
		if (action < 4)
		{
			int column = rowOffsets[option] + 32;
			actorPriorities[9] = actorData[actorPriorities[2] * 201 + column];
		}
		player.stats[28] = 3;

		// Output fields are cleared here, so a branch that sets nothing yields no message and an
		// empty text.
		messageId = -1;
		soundId = -1;
		message = "";

		int gameVar45 = gameVars[45];
		int gameVar44 = gameVars[44];
		int gameVar36 = gameVars[36];
		int gameVar39 = gameVars[39];
		int gameVar42 = gameVars[42];
		int gameVar41 = gameVars[41];
		int gameVar38 = gameVars[38];
		int gameVar0 = gameVars[0];

		// The unit is looked up through indexOfUnit, and everything below reads from it rather
		// than from player directly.
		Actor unit = actors[indexOfUnit(Actor.player)];

		int unitKey = unit.stats[14];
		int unitType = unit.stats[12];
		// Columns of the unit type's row. For type 4 the row starts at 804, so column 20 is
		// actorData[824].
		int unitData20 = actorData[unitType * 201 + 20];
		int unitData21 = actorData[unitType * 201 + 21];
		int unitData22 = actorData[unitType * 201 + 22];
		int unitData19 = actorData[unitType * 201 + 19];
		int unitData1 = actorData[unitType * 201 + 1];
		int unitData30 = actorData[unitType * 201 + 30];

		// unitDiffers is 1 when column 1 of the row differs from gameVars[0]. Reactions 11 and 13
		// treat 0 as a separate case, and flag12/flag13 require 1.
		int unitDiffers = 0;
		if (unitData1 != gameVar0)
		{
			unitDiffers = 1;
		}
		int unitData26 = actorData[unitType * 201 + 26];
		int unitData27 = actorData[unitType * 201 + 27];
		int specialType = 0;
		// Types 2 and 3 get special handling in reactions 25 and 27, and the gameVars[2003] checks
		// use the same pair.
		if ((unitType == 2) || (unitType == 3))
		{
			specialType = 1;
		}
		// Offsets 0, 13, 14 and 17 of the type's block; for type 1 that is gameVars[169], [182],
		// [183] and [186]. Bytes are signed, so these range from -128 to 127.
		int unitVar0 = gameVars[150 + unit.stats[12] * 19];
		int unitVar14 = gameVars[150 + unit.stats[12] * 19 + 14];
		int unitVar13 = gameVars[150 + unit.stats[12] * 19 + 13];
		int unitVar17 = gameVars[150 + unit.stats[12] * 19 + 17];

		// flag10 and flag11 come from slots (1,0) and (1,1). Reactions 22 and 23 set those slots,
		// so these values depend on earlier calls.
		int flag10 = getUnitFlag(unitKey, 1, 0);
		int flag11 = getUnitFlag(unitKey, 1, 1);
		int flag12 = 0;
		// flag12 is recomputed on every call and written back to slot (1,2), so the stored value
		// always matches this call's result. It needs unitVar0 above column 26, flag10 clear and
		// unitDiffers set.
		if ((unitVar0 > unitData26) && (flag10 == 0) && (unitDiffers == 1))
		{
			flag12 = 1;
			setUnitFlag(unitKey, 1, 2, 1);
		}
		else
		{
			flag12 = 0;
			setUnitFlag(unitKey, 1, 2, 0);
		}
		int flag13 = 0;
		// flag13 is the next step: flag10 already set, flag11 clear, and unitVar0 above column 27
		// instead of 26.
		if ((unitVar0 > unitData27) && (flag11 == 0) && (flag10 == 1) && (unitDiffers == 1))
		{
			flag13 = 1;
			setUnitFlag(unitKey, 1, 3, 1);
		}
		else
		{
			flag13 = 0;
			setUnitFlag(unitKey, 1, 3, 0);
		}
		int flag16 = getUnitFlag(unitKey, 1, 6);
		int flag20 = getUnitFlag(unitKey, 2, 0);
		int flag21 = getUnitFlag(unitKey, 2, 1);
		int flag22 = getUnitFlag(unitKey, 2, 2);
		int flag23 = getUnitFlag(unitKey, 2, 3);
		// Slot (2,4) is only ever set here, never cleared, once the offset-17 counter is positive.
		if (unitVar17 > 0)
		{
			setUnitFlag(unitKey, 2, 4, 1);
		}
		int flag25 = getUnitFlag(unitKey, 2, 5);

		int var41High = 0;
		int var39High = 0;
		int var44High = 0;
		int var36VeryHigh = 0;
		int var45High = 0;
		int var42High = 0;
		int var41VeryHigh = 0;
		// Thresholds are inclusive: gameVar45 = 30 already counts as high, and gameVar41 needs 70
		// for the very-high flag.
		if (gameVar45 >= 30)
		{
			var45High = 1;
		}
		if (gameVar41 >= 30)
		{
			var41High = 1;
		}
		if (gameVar41 >= 70)
		{
			var41VeryHigh = 1;
		}
		if (gameVar39 >= 40)
		{
			var39High = 1;
		}
		if (gameVar44 >= 30)
		{
			var44High = 1;
		}
		if (gameVar36 >= 70)
		{
			var36VeryHigh = 1;
		}
		if (gameVar42 >= 30)
		{
			var42High = 1;
		}
		int unitVar0Negative = 0;
		int unitVar0High = 0;
		int unitVar14Low = 0;
		int unitVar14High = 0;
		if (unitVar0 < 0)
		{
			unitVar0Negative = 1;
		}
		if (unitVar0 >= 30)
		{
			unitVar0High = 1;
		}
		// unitVar14 of 20 or less is low and 50 or more is high. Values 21..49 set neither flag,
		// so branches that test only one of them skip that range.
		if (unitVar14 <= 20)
		{
			unitVar14Low = 1;
		}
		if (unitVar14 >= 50)
		{
			unitVar14High = 1;
		}
		int actionType = actorPriorities[4];
		int actionOption = actorPriorities[5];
		int actionValue = actorPriorities[9];

		int reaction = -1;
		// Maps action to reaction and default sound. Action 5 and every option of action 4 except
		// the sound leave soundId at -1 or 39, and unlisted options of actions 1 and 4 leave
		// reaction -1.
		switch (actionType)
		{
			case 0:
				reaction = 0;
				soundId = 30;
				break;
			case 1:
				switch (actionOption)
				{
					case 0:
						reaction = 8;
						soundId = 95;
						break;
					case 1:
						reaction = 7;
						soundId = 27;
						break;
					case 2:
						reaction = 9;
						soundId = 46;
				}
				break;
			case 2:
				reaction = 2;
				soundId = 39;
				break;
			case 3:
				reaction = 5;
				soundId = 30;
				break;
			case 4:
				switch (actionOption)
				{
					case 0:
						reaction = 17;
						break;
					case 1:
						reaction = 18;
						break;
					case 2:
						reaction = 19;
						break;
					case 3:
						reaction = 20;
						break;
					case 4:
						reaction = 30;
						break;
				}
				soundId = 39;
				break;
			case 5:
				reaction = 12;
				break;
			case 6:
				// Slot (2,2) is set by reaction 13 and cleared by reaction 14, so action 6
				// alternates between them as that slot changes.
				if (getUnitFlag(unitKey, 2, 2) == 1)
				{
					reaction = 14;
					soundId = 32;
				}
				else
				{
					reaction = 13;
					soundId = 30;
				}
				break;
			case 7:
				reaction = 15;
				soundId = 30;
				break;
			case 8:
				reaction = 21;
				soundId = 48;
				break;
			case 9:
				reaction = 22;
				soundId = 48;
				break;
			case 10:
				reaction = 23;
				soundId = 49;
				break;
			case 11:
				// Reaction 10 sets slot (2,5) when unitVar0 >= 20, after which action 11 yields
				// reaction 11 instead.
				if (getUnitFlag(unitKey, 2, 5) == 0)
				{
					reaction = 10;
					soundId = 39;
				}
				else
				{
					reaction = 11;
					soundId = 30;
				}
				break;
			case 12:
				reaction = 26;
				soundId = 7;
				break;
			case 13:
				reaction = 25;
				soundId = 34;
				break;
			case 14:
				reaction = 27;
				soundId = 22;
				break;
			case 15:
				reaction = 28;
				soundId = 77;
		}
		// Slot 8 keeps the reaction for later readers, and it is stored even when it is -1.
		actorPriorities[8] = reaction;

		// -1: no text, -100: message already set
		int textIndex = -1;
		// Runs before any coins are spent. With gameVars[1904] at 1, reaction 19 with at least 30
		// coins moves it to 2, and any other case moves it to 0; other values are not changed
		// here.
		if ((reaction == 19) && (coins > 29) && (gameVars[1904] == 1))
		{
			gameVars[1904] = 2;
		}
		else if (gameVars[1904] == 1)
		{
			gameVars[1904] = 0;
		}
		// Each chain is first-match-wins, so the order of tests matters. Moving a branch up would
		// hide every later branch whose condition overlaps it.
		switch (reaction)
		{
			case 0:
				// A negative unitVar0 such as -5 wins before any other test and gives messageId 67
				// with text 0.
				if (unitVar0Negative == 1)
				{
					messageId = 67;
					textIndex = 0;
				}
				else if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 88;
					textIndex = 59;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 84;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 2) && (unitVar14Low == 1))
				{
					messageId = 67;
					textIndex = 2;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 90;
					textIndex = 1;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if (flag16 == 1)
				{
					messageId = 83;
				}
				else if (unitVar14Low == 1)
				{
					messageId = 39;
					textIndex = 1;
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if (actionValue == 4)
				{
					messageId = 50;
					message = inputText;
					textIndex = -100;
				}
				else if (actionValue == 1)
				{
					messageId = 49;
					message = inputText;
					textIndex = -100;
				}
				else if ((actionValue == 0) && (unitData21 == 1))
				{
					messageId = 81;
					message = inputText;
					textIndex = -100;
				}
				else if ((actionValue == 0) && (unitVar14High == 1))
				{
					messageId = 80;
					message = inputText;
					textIndex = -100;
				}
				else if ((actionValue == 0) && (var39High == 1))
				{
					messageId = 78;
					message = inputText;
					textIndex = -100;
				}
				else if ((actionValue == 0) && (unitVar13 >= 30))
				{
					messageId = 79;
					message = inputText;
					textIndex = -100;
				}
				else if (actionValue == 0)
				{
					messageId = 40;
					message = inputText;
					textIndex = -100;
				}
				else if ((actionValue == 2) && (unitData21 == 1))
				{
					messageId = 88;
					message = inputText;
					textIndex = -100;
				}
				else if (actionValue == 2)
				{
					messageId = 102;
					message = inputText;
					textIndex = -100;
				}
				else
				{
					// Fallback when actionValue matches none of 0, 1, 2 or 4; textIndex -1 makes
					// the final step clear message again.
					messageId = 39;
					message = "THIS SHOULDNT HAPPEN, SHOULD HAVE A TEXT REACTION" + inputText;
					textIndex = -1;
				}
				break;
			case 2:
				// Reaction 2 also ranks a negative unitVar0 first; messageId 60 with text 0.
				if (unitVar0Negative == 1)
				{
					messageId = 60;
					textIndex = 0;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					// messageId -1 here means no message is shown even though text 8 is looked up,
					// and the opcode 161 path runs instead.
					messageId = -1;
					textIndex = 8;
				}
				else if ((var45High == 1) && (unitData21 == 1))
				{
					messageId = 67;
					textIndex = 45;
				}
				else if ((flag20 == 1) || (flag21 == 1))
				{
					messageId = 60;
					textIndex = 6;
				}
				else if ((unitData21 == 0) && (gameVar42 > unitVar0) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 72;
					textIndex = 47;
				}
				else if (unitVar14Low == 1)
				{
					messageId = 75;
					textIndex = 48;
				}
				else if ((var45High == 1) && (unitVar14High == 1))
				{
					messageId = 69;
					textIndex = 50;
				}
				else if ((unitVar0High == 1) && (unitVar14Low == 0))
				{
					messageId = 76;
					textIndex = 51;
				}
				else if ((flag23 == 0) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 77;
					textIndex = 54;
				}
				else
				{
					messageId = 69;
					textIndex = 51;
				}
				break;
			case 5:
				if (unitVar0Negative == 1)
				{
					messageId = 105;
					textIndex = 9;
				}
				else if ((var45High == 1) && ((flag20 == 1) || (flag21 == 1)))
				{
					messageId = 60;
					textIndex = 52;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 28;
					textIndex = 9;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 75;
					textIndex = 9;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 2) && (unitVar14Low == 1))
				{
					messageId = 84;
					textIndex = 1;
				}
				else if ((var45High == 1) && (unitData21 == 1))
				{
					messageId = 67;
					textIndex = 45;
				}
				else if ((var45High == 1) && (flag22 == 1))
				{
					messageId = 74;
					textIndex = 55;
				}
				else if ((flag20 != 1) && (flag21 != 1))
				{
					messageId = 39;
					textIndex = 56;
				}
				else
				{
					messageId = 28;
					textIndex = 9;
				}
				break;
			case 7:
				// Reactions 7 and 8 follow almost the same order. Reaction 8 requires
				// var41VeryHigh for its messageId 41 branches, and reaction 7 does not.
				if ((flag20 == 1) || (flag21 == 1))
				{
					messageId = 67;
					textIndex = 62;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if (unitVar0Negative == 1)
				{
					messageId = 62;
					textIndex = 62;
				}
				else if ((var45High == 1) && (unitData21 == 1))
				{
					messageId = -1;
					textIndex = 61;
				}
				else if ((var44High == 0) && (unitData21 == 1))
				{
					messageId = 88;
					textIndex = 60;
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if (var44High == 1)
				{
					messageId = 41;
					textIndex = 57;
				}
				else if (unitVar14High == 1)
				{
					messageId = 41;
					textIndex = 57;
				}
				else if (unitVar0High == 1)
				{
					messageId = 41;
					textIndex = 57;
				}
				else
				{
					messageId = 83;
					textIndex = 57;
				}
				break;
			case 8:
				if ((flag21 == 1) || (flag20 == 1))
				{
					messageId = 67;
					textIndex = 62;
				}
				else if ((unitData20 == 0) && (var36VeryHigh == 1))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if (unitVar0Negative == 1)
				{
					messageId = 62;
					textIndex = 60;
				}
				else if ((var45High == 1) && (unitData21 == 1))
				{
					messageId = 60;
					textIndex = 61;
				}
				else if ((var44High == 0) && (unitData21 == 1))
				{
					messageId = 88;
					textIndex = 60;
				}
				else if ((flag12 == 1) || (flag13 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if ((unitVar14High == 1) && (var41VeryHigh == 1))
				{
					// textIndex -100 with message still "" means no text lookup, and inputText
					// stays as it was.
					messageId = 41;
					textIndex = -100;
				}
				else if ((unitVar0High == 1) && (var41VeryHigh == 1))
				{
					messageId = 41;
					textIndex = -100;
				}
				else
				{
					messageId = 83;
					textIndex = 57;
				}
				break;
			case 9:
				// Reaction 9 checks flag20/flag21 together with column 19 before the negative
				// test, unlike reactions 2 and 5.
				if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1))
				{
					messageId = 84;
					textIndex = 10;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 3))
				{
					messageId = 90;
					textIndex = 10;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 2))
				{
					messageId = 60;
					textIndex = 10;
				}
				else if (unitVar0Negative == 1)
				{
					messageId = 60;
					textIndex = 62;
				}
				else if ((var45High == 1) && (unitData21 == 1))
				{
					messageId = 67;
					textIndex = 61;
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if ((unitVar14High == 1) && (var41VeryHigh == 1))
				{
					messageId = 41;
					textIndex = 57;
				}
				else if ((unitVar0High == 1) && (var41VeryHigh == 1))
				{
					messageId = 41;
					textIndex = 57;
				}
				else
				{
					messageId = 83;
					textIndex = 57;
				}
				break;
			case 10:
				// unitVar0 >= 20 opens the path to reaction 11 by setting slot (2,5). The later
				// unitVar0 < 20 test catches the rest, so the final else is not reached for any
				// byte value.
				if (unitVar0 >= 20)
				{
					messageId = 30;
					textIndex = 12;
					setUnitFlag(unitKey, 2, 5, 1);
				}
				else if (flag23 == 0)
				{
					messageId = 83;
					textIndex = 13;
				}
				else if (unitVar0 < 20)
				{
					messageId = 83;
					textIndex = 14;
				}
				else
				{
					messageId = -1;
					textIndex = 11;
				}
				break;
			case 11:
				int currentType = unit.stats[12];
				// gameVars[2003] below 7 stops types 2 and 3 at the first test.
				if ((gameVars[2003] < 7) && ((unitType == 2) || (unitType == 3)))
				{
					messageId = 87;
					textIndex = 32;
				}
				else if (unitVar0Negative == 1)
				{
					messageId = 67;
					textIndex = 0;
				}
				else if (unitData22 == 1)
				{
					messageId = 87;
				}
				else if (gameVars[86] == unitType)
				{
					messageId = 87;
					textIndex = 28;
				}
				else if ((unitDiffers == 0) && (unitVar0 <= 80))
				{
					messageId = 87;
					textIndex = 15;
				}
				else if ((var45High == 1) && (unitData21 == 1))
				{
					messageId = 67;
					textIndex = 16;
				}
				else if (unitVar14Low == 1)
				{
					messageId = 83;
					textIndex = 17;
				}
				else if ((gameVars[87] != 127) && (gameVars[87] != unitType))
				{
					messageId = 83;
					textIndex = 18;
				}
				else if ((unitDiffers == 0) && (unitVar0 >= 81) && ((currentType == 31) || (currentType == 32)))
				{
					// Adds one to the offset-17 byte through a byte cast, so 127 becomes -128.
					advanceClock(3600000);
					messageId = 48;
					message = readString(imageData, 12);
					gameVars[150 + unit.stats[12] * 19 + 17] = ((byte)(gameVars[(150 + unit.stats[12] * 19 + 17)] + 1));
					textIndex = -100;
				}
				else if (unitVar14 < 50)
				{
					messageId = 48;
					textIndex = 28;
				}
				else if ((currentType != 31) && (currentType != 32))
				{
					messageId = 87;
					textIndex = 27;
				}
				else if ((unitVar14 < 50) && (currentType != 31) && (currentType != 32))
				{
					advanceClock(3600000);
					messageId = 50;
					message = readString(imageData, 12);
					gameVars[150 + unit.stats[12] * 19 + 17] = ((byte)(gameVars[(150 + unit.stats[12] * 19 + 17)] + 1));
					textIndex = -100;
				}
				else if (gameVars[1510] == 0)
				{
					gameVars[1510] = 1;
					advanceClock(3600000);
					messageId = 50;
					message = readString(imageData, 12);
					textIndex = -100;
					gameVars[150 + unit.stats[12] * 19 + 17] = ((byte)(gameVars[(150 + unit.stats[12] * 19 + 17)] + 1));
				}
				else if (gameVars[2118] == 1)
				{
					messageId = 29;
					message = readString(imageData, 12);
					textIndex = -100;
				}
				break;
			case 12:
				// Shows no message (messageId stays -1) and only raises active.
				textIndex = -100;
				active = true;
				break;
			case 13:
				if ((gameVars[2003] < 7) && ((unitType == 2) || (unitType == 3)))
				{
					messageId = 87;
					textIndex = 33;
				}
				else if (unitVar0Negative == 1)
				{
					messageId = -1;
				}
				else if (unitData22 == 1)
				{
					messageId = -1;
				}
				else if ((flag23 == 0) || (unitDiffers == 0))
				{
					messageId = 39;
					textIndex = 21;
				}
				else if (unitVar0 <= 30)
				{
					messageId = 39;
					textIndex = 22;
				}
				else if (gameVars[87] != 127)
				{
					messageId = 39;
					textIndex = 18;
				}
				else if (gameVars[86] == unitType)
				{
					messageId = 39;
					textIndex = 50;
				}
				else if ((unitType != 31) && (unitType != 32))
				{
					messageId = 87;
					textIndex = 27;
				}
				else if (flag25 == 0)
				{
					messageId = 87;
					textIndex = 5;
				}
				else if (flag10 == 0)
				{
					messageId = 87;
					textIndex = 4;
				}
				else if (flag11 == 0)
				{
					messageId = 87;
					textIndex = 63;
				}
				else if ((unitType != 2) && ((unitType != 3) || (gameVars[2003] < 7)))
				{
					messageId = 44;
					textIndex = -100;
					setUnitFlag(unitKey, 2, 2, 1);
					setUnitFlag(unitKey, 2, 0, 0);
					gameVars[87] = ((byte)unitType);
				}
				else
				{
					messageId = 44;
					textIndex = -100;
					setUnitFlag(unitKey, 2, 2, 1);
					setUnitFlag(unitKey, 2, 0, 0);
					gameVars[87] = ((byte)unitType);
					if (gameVars[2003] == 7)
					{
						gameVars[2003] = 8;
					}
				}
				break;
			case 14:
				// Undoes reaction 13: clears slots (1,0) and (2,2), sets slot (2,0), resets
				// gameVars[87] to 127 and stores the type in gameVars[88]. Three opcodes run only
				// when gameVars[2003] is 6.
				messageId = 85;
				textIndex = 23;
				setUnitFlag(unitKey, 1, 0, 0);
				setUnitFlag(unitKey, 2, 2, 0);
				setUnitFlag(unitKey, 2, 0, 1);
				gameVars[87] = 127;
				gameVars[88] = ((byte)unitType);
				if (gameVars[2003] == 6)
				{
					runOpcode(133, -3, 8, -1, -1);
					runOpcode(138, 49, -1, -1, -1);
					runOpcode(216, 32, -1, -1, -1);
				}
				break;
			case 17:
				if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 67;
					textIndex = 29;
				}
				else if (unitVar13 >= 70)
				{
					messageId = 92;
					textIndex = 30;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 84;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 3))
				{
					messageId = 31;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 2))
				{
					messageId = 67;
					textIndex = 2;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if (coins < 25)
				{
					messageId = 34;
					textIndex = 36;
				}
				else
				{
					messageId = 96;
					coins -= 5;
					// counters[44] is set to 12 on every successful purchase in reactions 17 to
					// 20.
					counters[44] = 12;
				}
				break;
			case 18:
				if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 67;
					textIndex = 29;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if (coins < 30)
				{
					messageId = 34;
					textIndex = 36;
				}
				else
				{
					messageId = 100;
					coins -= 10;
					counters[44] = 12;
				}
				break;
			case 19:
				if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 67;
					textIndex = 29;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 71;
					if (flag12 == 1)
					{
						textIndex = 4;
					}
					else
					{
						textIndex = 63;
					}
				}
				else if (coins < 40)
				{
					messageId = 34;
					textIndex = 36;
				}
				else
				{
					messageId = 94;
					coins -= 20;
					counters[44] = 12;
				}
				break;
			case 20:
				if (coins < 70)
				{
					messageId = 34;
					textIndex = 36;
				}
				else
				{
					messageId = 101;
					message = "";
					textIndex = -100;
					coins -= 50;
					counters[44] = 12;
				}
				break;
			case 21:
				// Reaction 21 compares unitVar0 with the fixed 30; reaction 22 uses column 26 in
				// the matching tests, and reaction 23 uses 70 and column 27.
				if (unitVar0Negative == 1)
				{
					messageId = 67;
					textIndex = 16;
				}
				else if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 67;
				}
				else if (unitVar13 >= 70)
				{
					messageId = 46;
				}
				else if (flag23 == 0)
				{
					messageId = 39;
					textIndex = 21;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 45;
					textIndex = 8;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 59;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 2) && (unitVar14Low == 1))
				{
					messageId = 67;
					textIndex = 2;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if ((unitVar13 >= 30) && (unitDiffers == 1))
				{
					messageId = 46;
				}
				else if ((unitData21 == 1) && (unitVar0 <= 30))
				{
					messageId = 60;
				}
				else if ((unitData19 == 3) && (unitVar14Low == 1) && (unitVar0 <= 30))
				{
					messageId = 64;
					textIndex = 1;
				}
				else if ((var41High == 1) && (unitVar0 <= 30))
				{
					messageId = 66;
				}
				else if (unitVar0 < 30)
				{
					messageId = 65;
					textIndex = 22;
				}
				else if ((unitData19 == 2) && (unitVar14Low == 1))
				{
					messageId = 60;
				}
				else if ((unitVar14 == 1) && (unitVar14Low == 1))
				{
					messageId = 45;
					textIndex = 8;
				}
				else if ((unitData21 == 0) && (gameVar42 > unitVar0))
				{
					messageId = 58;
				}
				else if ((unitData21 == 0) && (var42High == 1) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 58;
				}
				else
				{
					messageId = 45;
				}
				break;
			case 22:
				// For types 2 and 3 at gameVars[2003] 5 or 6, a stored gameVars[87] moves the
				// value to 6 and runs two opcodes. With 127 stored it moves to 7 and sets slot
				// (1,0).
				if (((gameVars[2003] == 5) || (gameVars[2003] == 6)) && ((unitType == 2) || (unitType == 3)))
				{
					if (gameVars[87] != 127)
					{
						messageId = 65;
						textIndex = 34;
						gameVars[2003] = 6;
						runOpcode(138, 50, -1, -1, -1);
						runOpcode(216, 40, -1, -1, -1);
					}
					else
					{
						messageId = 47;
						setUnitFlag(unit.stats[14], 1, 0, 1);
						textIndex = 35;
						gameVars[2003] = 7;
						runOpcode(138, 52, -1, -1, -1);
					}
				}
				else if (unitVar0Negative == 1)
				{
					messageId = 67;
					textIndex = 22;
				}
				else if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 67;
				}
				else if (unitVar13 >= 70)
				{
					messageId = 46;
					// Setting slot (1,0) makes flag10 1 on the next call, which disables flag12
					// and allows flag13.
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				else if (flag23 == 0)
				{
					messageId = 39;
					textIndex = 21;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 63;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 3))
				{
					messageId = 59;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 2))
				{
					messageId = 67;
					textIndex = 2;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if ((unitVar13 >= 30) && (unitDiffers == 1))
				{
					messageId = 46;
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				else if ((flag13 == 1) || (flag12 == 1))
				{
					messageId = 47;
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				else if ((unitData21 == 1) && (unitVar0 <= unitData26))
				{
					messageId = 60;
				}
				else if ((unitData19 == 3) && (unitVar14Low == 1) && (unitVar0 <= unitData26))
				{
					messageId = 64;
					textIndex = 1;
				}
				else if ((var41High == 1) && (unitVar0 <= unitData26))
				{
					messageId = 66;
				}
				else if (unitVar0 <= unitData26)
				{
					messageId = 65;
					textIndex = 24;
				}
				else if ((unitData19 == 2) && (unitVar14Low == 1))
				{
					messageId = 60;
				}
				else if ((unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 45;
					textIndex = 8;
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				else if ((unitData21 == 0) && (gameVar42 > unitVar0))
				{
					messageId = 58;
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				else if ((unitData21 == 0) && (var42High == 1) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 58;
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				else
				{
					messageId = 45;
					setUnitFlag(unit.stats[14], 1, 0, 1);
				}
				break;
			case 23:
				// Same opening as reaction 22. Later branches set slot (1,1) instead, so flag11
				// becomes 1 and flag13 is then cleared on the next call.
				if (((gameVars[2003] == 5) || (gameVars[2003] == 6)) && ((unitType == 2) || (unitType == 3)))
				{
					if (gameVars[87] != 127)
					{
						messageId = 65;
						textIndex = 34;
						gameVars[2003] = 6;
						runOpcode(138, 50, -1, -1, -1);
						runOpcode(216, 40, -1, -1, -1);
					}
					else
					{
						messageId = 47;
						setUnitFlag(unit.stats[14], 1, 0, 1);
						textIndex = 35;
						gameVars[2003] = 7;
						runOpcode(138, 52, -1, -1, -1);
					}
				}
				else if (unitVar0Negative == 1)
				{
					messageId = 67;
					textIndex = 22;
				}
				else if ((unitData21 == 1) && (var45High == 1))
				{
					messageId = 67;
				}
				else if (unitVar13 >= 70)
				{
					messageId = -1;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else if (flag23 == 0)
				{
					messageId = 67;
					textIndex = 21;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 63;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 3))
				{
					messageId = 59;
					textIndex = 1;
				}
				else if (((flag20 == 1) || (flag21 == 1)) && (unitData19 == 1) && (unitVar14Low == 2))
				{
					messageId = 67;
					textIndex = 2;
				}
				else if ((var36VeryHigh == 1) && (unitData20 == 0))
				{
					messageId = 83;
					textIndex = 3;
				}
				else if ((unitVar13 >= 30) && (unitDiffers == 1))
				{
					messageId = -1;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else if (flag13 == 1)
				{
					messageId = 55;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else if ((unitData21 == 1) && (unitVar0 <= 70))
				{
					messageId = 60;
				}
				else if ((unitData19 == 3) && (unitVar14Low == 1) && (unitVar0 <= 70))
				{
					messageId = 64;
					textIndex = 1;
				}
				else if ((var41High == 1) && (unitVar0 <= unitData27))
				{
					messageId = 66;
				}
				else if ((unitVar0 <= unitData27) || (flag10 == 0))
				{
					messageId = 65;
					textIndex = 24;
				}
				else if ((unitData19 == 2) && (unitVar14Low == 1))
				{
					messageId = 60;
				}
				else if ((unitData19 == 1) && (unitVar14Low == 1))
				{
					messageId = 55;
					textIndex = 8;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else if ((unitData21 == 0) && (gameVar42 > unitVar0))
				{
					messageId = 56;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else if ((unitData21 == 0) && (var42High == 1) && (unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 56;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else if (unitVar17 >= 3)
				{
					messageId = 55;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				else
				{
					messageId = 55;
					setUnitFlag(unitKey, 1, 1, 1);
				}
				break;
			case 25:
				// Every branch but the first uses textIndex -100 with message still "", so these
				// messages show no new text.
				if (specialType == 1)
				{
					messageId = 66;
					textIndex = 26;
				}
				else if (var41VeryHigh == 1)
				{
					messageId = 87;
					textIndex = -100;
				}
				else if (unitData21 == 1)
				{
					messageId = 52;
					textIndex = -100;
				}
				else if ((unitVar14Low == 1) && (unitData19 == 3))
				{
					messageId = 90;
					textIndex = -100;
				}
				else if ((unitVar14Low == 1) && (unitData19 == 1))
				{
					messageId = 84;
					textIndex = -100;
				}
				else if ((unitVar14Low == 1) && (unitData19 == 2))
				{
					messageId = 67;
					textIndex = -100;
				}
				else
				{
					messageId = 93;
					textIndex = -100;
				}
				break;
			case 26:
				messageId = 66;
				textIndex = 58;
				break;
			case 27:
				// Compares gameVar38 with fixed limits chosen by column 30: below 61 for value 2
				// and below 31 for value 1.
				if (unitData22 == 1)
				{
					messageId = 40;
					textIndex = 31;
				}
				else if (specialType == 1)
				{
					messageId = 66;
				}
				else if ((unitData1 == 1) && (gameVar0 == 0))
				{
					messageId = 70;
				}
				else if ((unitData30 == 2) && (gameVar38 < 61))
				{
					messageId = 52;
					textIndex = 31;
				}
				else if ((unitData30 == 1) && (gameVar38 < 31))
				{
					messageId = 52;
					textIndex = 31;
				}
				else if ((unitData21 == 1) && (gameVar38 <= 30))
				{
					messageId = 52;
					textIndex = 31;
				}
				else if (gameVar38 <= 30)
				{
					messageId = 51;
				}
				else if ((unitData21 == 1) && (gameVar38 >= 31))
				{
					messageId = 53;
				}
				else if ((unitData19 == 3) && (unitVar14Low == 1))
				{
					messageId = 54;
				}
				else
				{
					messageId = 99;
				}
				break;
			case 28:
				messageId = 106;
				// Adds 25 coins with no upper limit checked here.
				coins += 25;
				break;
			case 30:
				messageId = 102;
				message = "a fancy gift is given";
				textIndex = -100;
		}
		// A text index of 0 or more reads the string from extraData, loading it once. -1 clears
		// message, and -100 keeps whatever a branch put there.
		if ((textIndex != -1) && (textIndex != -100))
		{
			if (extraData == null)
			{
				extraData = labelsUnpack(71, true);
			}
			message = readString(extraData, textIndex);
		}
		else if (textIndex != -100)
		{
			message = "";
		}
		// Sets slot (2,3) for the key in actorPriorities[1]. flag23 was read before this line, so
		// the current call still saw the old value.
		setUnitFlag(actorPriorities[1], 2, 3, 1);
		// Stores the message id and replaces inputText only when message is not the starting ""
		// literal. It plays soundId, or 47 when none was chosen, then runs opcode 182 and moves
		// the menu selection to 5.
		if (messageId != -1)
		{
			actorPriorities[11] = messageId;
			if (message != "")
			{
				inputText = message;
			}
			if (soundId != -1)
			{
				runOpcode(171, 1, soundId, -1, -1);
			}
			else
			{
				runOpcode(171, 1, 47, -1, -1);
			}
			runOpcode(182, messageId, -1, -1, -1);
			Actor.menu.moveSelection(5);
		}
		// Without a message, opcode 161 runs with the player's stats[23], and the menu selection
		// is still moved to 5.
		if (messageId == -1)
		{
			runOpcode(161, player.stats[23], -1, -1, -1);
			Actor.menu.moveSelection(5);
		}
	}
}
