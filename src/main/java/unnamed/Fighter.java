/*
 * Models one battle combatant whose numbers live in a 19-row stats table plus a parallel
 * status-effect table. Attacks, item effects, equipment and level-ups all change those rows and
 * keep the effective column in step with the others. hpDelta and spDelta record the last change so
 * the hit animation can show it. stepAnim advances a small per-fighter animation state machine
 * once per tick, and draw renders the sprite and overlays from that state. Rows 3 and 5 hold
 * current HP and SP and are capped by the effective values of rows 2 and 4.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A combatant built from a GameDataStore FighterData. Each stats row holds {base, bonus, percent,
 * effective, extra}, with effective = (base + bonus) * percent / 100.
 */
public final class Fighter {

	public int                typeId;
	public String             imageName;
	public int                fighterId;
	public String             name;
	/**
	 * Rows are filled from data.values starting at index 2, and rows with no source value stay
	 * null.
	 */
	private int[][]           stats        = new int[19][];
	/**
	 * Each row holds {mode, amount, turnsLeft}. Mode 1 adds amount to the effective stat, and any
	 * other mode scales it by (100 + amount) percent. An effect is active only while turnsLeft >
	 * 0.
	 */
	private int[][]           statusEffects = new int[19][3];
	/**
	 * One slot per item group from 10 to 14, holding the worn item's id, or 0 when the slot is
	 * empty.
	 */
	public short[]            equippedIds   = new short[5];
	public short[]            skillIds;
	public short[]            drops;

	public int                scriptPos;
	public boolean            isEnemy;
	public int                job;
	public int                slot;
	public boolean            visible      = true;
	public boolean            knockedOut;
	public boolean            active       = true;
	public boolean            fled;
	public int                hpDelta;
	public int                spDelta;
	public int                posX;
	public int                posY;
	private int               offsetX;
	private int               offsetY;
	private int               hitOffsetY;
	public byte               nextList;

	private int               animState;
	private int               animFrame;
	/**
	 * Per-frame horizontal offsets for animation states 1 and 2; enemies use them mirrored.
	 */
	private static byte[]     moveSteps    = {3,-2,2,-1,1,0,0,0,0};
	private static byte[]     bounceSteps  = {1,-1,1,-1,1,-1,0};
	/**
	 * hitOffsets lifts the damage number during state 5, and hitShake shakes an enemy while action
	 * is 1.
	 */
	private static byte[]     hitOffsets   = {0,-7,-12,-13,-10,0,-3,-5,-3,0,0,0,0,0};
	private static byte[]     hitShake     = {0,-4,-2,-1,0,0,0,0,4,2,0,0,0,0};

	public int                action  = 0;
	public int                drawX;
	public int                drawY;
	public int                drawRow;
	public int                sideSlot;
	private boolean           showingSp;
	public int                animIndex;
	public int                shakeTime;
	private int               blinkCount;

	private Fighter() {
	}

	public Fighter(int id, boolean enemy) {
		FighterData data = GameDataStore.getFighterData(id);
		typeId = data.values[0];
		imageName = new StringBuffer().append("fighter_").append(typeId).toString();
		isEnemy = enemy;
		job = data.values[1];
		fighterId = id;
		name = data.name;
		stats = new int[19][];
		for (int i = 2; i < data.values.length; i++) {
			// Each row starts as {base, 0, 100, base, 0}, so the effective value equals the base
			// until bonuses are applied.
			stats[i - 2] = new int[] { data.values[i], 0, 100, data.values[i], 0 };
		}
		if (!enemy) {
			int level = getStat(0, 0);
			int[] row = GameConfig.levelStats[fighterId - 1];
			// levelStats rows start with the first level, then 8 ints per level; for level L the stat-1
			// value sits at ((L - row[0]) << 3) + 1. Example: with row[0]=1 and L=3, that is index
			// 17.
			setStat(1, 0, row[((level - row[0]) << 3) + 1], true);
		}
		if (data.skills != null) {
			// Allies get 24 skill slots so they can learn more skills, while enemies keep exactly
			// the listed skills.
			skillIds = enemy ? new short[data.skills.length] : new short[24];
			for (int i = 0; i < data.skills.length; i++) {
				skillIds[i] = data.skills[i];
			}
		} else {
			skillIds = new short[24];
		}
		drops = data.drops;
	}

	public final void tickStatus(boolean reset) {
		// A reset clears every turn counter; otherwise positive counters drop by one and never go
		// below 0.
		for (int i = 0; i < statusEffects.length; i++) {
			if (reset)
				statusEffects[i][2] = 0;
			else if (statusEffects[i][2] > 0)
				statusEffects[i][2]--;
		}
	}

	public final int getStat(int row, int col) {
		return stats[row][col];
	}

	public final void setStat(int row, int col, int value, boolean replace) {
		if (replace)
			stats[row][col] = value;
		else
			stats[row][col] += value;
	}

	public final void save(DataOutputStream out) {
		try {
			// The write order (19 stats rows, skills, equipment, knockedOut) must match load
			// exactly.
			for (int i = 0; i < stats.length; i++) {
				GameUtils.writeIntArray(out, stats[i]);
			}
			GameUtils.writeShortArray(out, skillIds);
			GameUtils.writeShortArray(out, equippedIds);
			out.writeBoolean(knockedOut);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public final void load(DataInputStream in) {
		try {
			for (int i = 0; i < stats.length; i++) {
				// The arrays are replaced rather than filled, so their sizes come from the saved
				// data.
				stats[i] = GameUtils.readRawIntArray(in);
			}
			skillIds = GameUtils.readRawShortArray(in);
			equippedIds = GameUtils.readRawShortArray(in);
			knockedOut = in.readBoolean();
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		offsetX = 0;
		offsetY = 0;
		hitOffsetY = 0;
	}

	/**
	 * With effective 40 and an amount of 25 on an active effect, mode 1 gives 65 and any other
	 * mode gives 40*125/100 = 50.
	 */
	public final int getModifiedStat(int row) {
		int value = stats[row][3];
		if (statusEffects[row][2] > 0) {
			if (statusEffects[row][0] == 1) {
				value += statusEffects[row][1];
			} else {
				value = value * (100 + statusEffects[row][1]) / 100;
			}
		}
		return value;
	}

	public final void startAnim(int state) {
		animState = state;
		animFrame = 0;
		offsetX = 0;
		offsetY = 0;
		showingSp = false;
	}

	public final void applyAttack(Fighter attacker, int power) {
		// Compares the attacker's modified row 6 with this fighter's modified row 8; a difference
		// of 3 or less counts as 0.
		int diff = attacker.getModifiedStat(6) - getModifiedStat(8);
		if (diff <= 3) {
			diff = 0;
		}
		int dmg = -(diff * power);
		if (dmg > 0) {
			dmg = 0;
		}
		// A small random amount is always subtracted, so a hit still does some damage when the
		// difference is 0.
		dmg -= GameUtils.randomInt(3) + 1;
		// Example: a difference of 10 with power 2 gives -20, then minus the random amount; the
		// result is added to current HP and clamped against max HP (row 2 effective).
		dmg = GameUtils.clamp(dmg + getStat(3, 0), getStat(2, 3));
		hpDelta = dmg - getStat(3, 0);
		setStat(3, 0, dmg, true);
		// A plain attack changes no SP, so the hit animation never starts an SP pass.
		spDelta = 0;
	}

	public final void applyEffect(Fighter source, Item item) {
		short hpValue = item.params[5];
		if (hpValue != 0) {
			int delta;
			// The side is chosen by comparing isEnemy: the same side restores, and opposite sides
			// damage.
			if (source.isEnemy == isEnemy) { // healing/restore
				if (item.params[4] == 1) { // fixed amount
					delta = hpValue;
				} else { // percentage of max HP
					delta = getStat(2, 3) * hpValue / 100;
				}
				// A group remainder of 2 or 3 (after subtracting 20) also clears knockedOut.
				if ((item.group - 20) % 4 > 1) {
					knockedOut = false;
				}
			} else { // damage
				if (item.params[4] == 1) { // fixed amount
					delta = -hpValue;
				} else { // percentage-based with defense
					// Example: source row 6 = 50, hpValue 200, target row 8 = 30 gives (60*200/100
					// - 30)/2 = 45, so delta = -45.
					delta = -((50 + source.getModifiedStat(6) / 5) * hpValue / 100 - getModifiedStat(8)) / 2;
					if (delta > -3) { // weak effect
						delta = -(GameUtils.randomInt(3) + 1);
					}
				}
			}
			delta = GameUtils.clamp(delta + getStat(3, 0), getStat(2, 3));
			hpDelta = delta - getStat(3, 0);
			setStat(3, 0, delta, true);
		} else {
			hpDelta = 0;
		}
		int spValue = item.params[7];
		if (spValue != 0) {
			int delta;
			if (source.isEnemy != isEnemy) { // damage to SP
				spValue = -spValue;
			}
			if (item.params[6] == 1) { // fixed amount
				delta = GameUtils.clamp(getStat(5, 0) + spValue, getStat(4, 3));
			} else { // percentage of max SP
				int max = getStat(4, 3);
				delta = GameUtils.clamp(getStat(5, 0) + max * spValue / 100, max);
			}
			spDelta = delta - getStat(5, 0);
			setStat(5, 0, delta, true);
		} else {
			spDelta = 0;
		}
		// statusMods is read in groups of 4 as {row, mode, amount, turns}, and each group
		// overwrites that row's effect.
		for (int i = 0; item.statusMods != null && i < item.statusMods.length; i += 4) {
			for (int j = 0; j < 3; j++) {
				statusEffects[item.statusMods[i]][j] = item.statusMods[i + j + 1];
			}
		}
		// A nonzero extra column on row 10 is refreshed to row 10's modified value, so it takes
		// the new effects into account.
		if (getStat(10, 4) != 0) {
			setStat(10, 4, getModifiedStat(10), true);
		}
	}

	public final boolean applyItem(Item item) {
		// Returns true when the item revived the fighter, changed HP or SP, or set any status
		// effect; stat gains alone do not count.
		boolean changed = false;
		if (item.group % 4 > 1) {
			knockedOut = false;
			changed = true;
		}
		short hpValue = item.params[3];
		if (hpValue != 0) {
			int delta;
			if (item.params[2] == 1) { // fixed amount
				delta = GameUtils.clamp(getStat(3, 0) + hpValue, getStat(2, 3));
			} else { // percentage of max
				int max = getStat(2, 3);
				delta = GameUtils.clamp(getStat(3, 0) + max * hpValue / 100, max);
			}
			hpDelta = delta - getStat(3, 0);
			if (hpDelta != 0) {
				changed = true;
			}
			setStat(3, 0, delta, true);
		} else {
			hpDelta = 0;
		}
		short spValue = item.params[5];
		if (spValue != 0) {
			int delta;
			if (item.params[4] == 1) { // fixed amount
				delta = GameUtils.clamp(getStat(5, 0) + spValue, getStat(4, 3));
			} else { // percentage of max
				int max = getStat(4, 3);
				delta = GameUtils.clamp(getStat(5, 0) + max * spValue / 100, max);
			}
			spDelta = delta - getStat(5, 0);
			if (spDelta != 0) {
				changed = true;
			}
			setStat(5, 0, delta, true);
		} else {
			spDelta = 0;
		}
		// From index 6, params holds {row, amount} pairs added to the base, and the effective
		// value is recomputed. Example: base 10, bonus 2, percent 100 plus {7, 5} gives base 15
		// and effective 17.
		for (int i = 6; i < item.params.length; i += 2) {
			setStat(item.params[i], 0, item.params[i + 1], false);
			setStat(item.params[i], 3, (getStat(item.params[i], 0) + getStat(item.params[i], 1)) * getStat(item.params[i], 2) / 100, true);
		}
		for (int i = 0; item.statusMods != null && i < item.statusMods.length; i += 4) {
			for (int j = 0; j < 3; j++) {
				changed = true;
				statusEffects[item.statusMods[i]][j] = item.statusMods[i + j + 1];
			}
		}
		if (getStat(10, 4) != 0) {
			setStat(10, 4, getModifiedStat(10), true);
		}
		return changed;
	}

	/**
	 * equippedIds has one slot per type starting at type 10, and each slot holds the id of the
	 * equipped item. Equipping into a filled slot first unequips the item already there.
	 */
	public final void equip(Item item, boolean add) {
		// delta is +1 to equip and -1 to unequip, and it signs every change below so that
		// unequipping reverses equipping.
		int delta = -1;
		if (add) {
			if (equippedIds[item.group - 10] > 0) {
				// The current item in that slot is unequipped recursively before the new one is
				// applied.
				equip(GameDataStore.getItem(equippedIds[item.group - 10]), false);
			}
			delta = 1;
		}
		item.wornCount += delta;
		// Adding delta * id turns an empty slot (0) into the id and turns the same id back into 0.
		equippedIds[item.group - 10] += delta * item.id;
		// From index 3, params holds {row, column, amount} triples, and each one is followed by a
		// recompute of that row's effective value.
		for (int i = 3; item.params != null && i < item.params.length; i += 3) {
			setStat(item.params[i], item.params[i + 1], item.params[i + 2] * delta, false);
			setStat(item.params[i], 3, (getStat(item.params[i], 0) + getStat(item.params[i], 1)) * getStat(item.params[i], 2) / 100, true);
		}
		// Removing a bonus can lower the maxima, so current HP and SP are cut back to fit under
		// them.
		if (getStat(3, 0) > getStat(2, 3)) {
			setStat(3, 0, getStat(2, 3), true);
		}
		if (getStat(5, 0) > getStat(4, 3)) {
			setStat(5, 0, getStat(4, 3), true);
		}
		// Persists the changed wornCount of the item.
		GameDataStore.saveItem(item);
	}

	public final boolean stepAnim() {
		// Each call sets the offsets for the current frame and then advances animFrame; it returns
		// true once the fighter is idle (state 0). When a state's frames run out, startAnim(0)
		// resets it.
		switch (animState) {
		case 0:
			offsetX = 0;
			offsetY = 0;
			break;
		case 1:
			if (animFrame < moveSteps.length) {
				offsetX = moveSteps[animFrame];
				if (isEnemy)
					offsetX = -offsetX;
				offsetY = 0;
			} else {
				startAnim(0);
			}
			break;
		case 2:
			if (animFrame < bounceSteps.length) {
				offsetX = bounceSteps[animFrame];
				if (isEnemy)
					offsetX = -offsetX;
				offsetY = 0;
			} else {
				startAnim(0);
			}
			break;
		case 3:
			// State 3 stays still for frames 0 to 3, then holds a 26-pixel lunge until frame 11.
			if (animFrame < 12) {
				if (animFrame > 3) {
					offsetX = 26;
					if (isEnemy)
						offsetX = -offsetX;
				} else {
					offsetX = 0;
				}
				offsetY = 0;
			} else {
				startAnim(0);
			}
			break;
		case 4:
			// State 4 only waits 7 frames while draw shows the miss sprite.
			if (animFrame < 7) {
				offsetX = 0;
				offsetY = 0;
			} else {
				startAnim(0);
			}
			break;
		case 5:
			if (animFrame < hitOffsets.length) {
				// With no HP change, the first pass shows the SP number straight away.
				if (hpDelta == 0 && animFrame == 0) {
					showingSp = true;
				}
				hitOffsetY = hitOffsets[animFrame];
			} else {
				// After the HP number has shown, the hit sequence plays once more to show the SP
				// change, with showingSp set.
				if (!showingSp && spDelta != 0) {
					showingSp = true;
					// Set to 0 and then raised to 1 by the increment below, so the replay starts
					// from hitOffsets[1].
					animFrame = 0;
				} else {
					startAnim(0);
				}
			}
			break;
		}
		animFrame++;
		return animState == 0;
	}

	public final void draw(Graphics g) {
		// A hidden enemy blinks out: over calls 1 to 8 it draws on all but calls 3 and 6, and
		// after that it is no longer drawn.
		if (!visible && isEnemy) {
			if (blinkCount > 7) {
				return;
			}
			blinkCount++;
			if (blinkCount % 3 == 0) {
				return;
			}
		}
		// Sprites are anchored at bottom centre on their position, and allies sit 5 pixels lower.
		int yOffset = isEnemy ? 0 : 5;
		Sprite sprite = GameDataStore.getNode(imageName);
		int w = sprite.getWidth();
		int h = sprite.getHeight();
		// A nonzero action draws at drawX/drawY instead of posX/posY. With action 1, an enemy's
		// shake builds up in drawX each frame, and an ally shows frame 1 while animIndex is
		// between 4 and 7.
		if (action != 0) {
			int frame = 0;
			if (action == 1) {
				byte shake = animIndex < hitShake.length ? hitShake[animIndex] : 0;
				boolean flash = animIndex <= 7 && animIndex > 3;
				frame = flash ? 1 : 0;
				int dx = 0;
				if (isEnemy) {
					dx = -shake;
					frame = 0;
				}
				drawX += dx;
				animIndex++;
			}
			drawSprite(isEnemy, sprite, g, frame, drawX + offsetX - w / 2, drawY + yOffset - h);
		} else {
			drawX = 0;
			drawY = 0;
			// Frame 2 is drawn only for a non-enemy marked knockedOut, and it returns before the
			// overlays are drawn.
			if (isEnemy || !knockedOut) {
				// shakeTime decays by 2 per draw and pushes enemies right and allies left.
				shakeTime -= 2;
				if (shakeTime < 0) {
					shakeTime = 0;
				}
				if (isEnemy) {
					drawSprite(isEnemy, sprite, g, 0, posX + offsetX - w / 2 + shakeTime, posY + yOffset - h);
				} else {
					drawSprite(isEnemy, sprite, g, 0, posX + offsetX - w / 2 - shakeTime, posY + yOffset - h);
				}
			} else {
				drawSprite(isEnemy, sprite, g, 2, posX + offsetX - w / 2, posY + yOffset - h);
				return;
			}
		}
		// The clip is reset to the whole view so overlays are not cut by the sprite's clip.
		g.setClip(0, 0, Screen.viewW, Screen.viewH);
		if (animState == 4) {
			Sprite missSprite = GameDataStore.getNode("miss");
			if (missSprite != null) {
				missSprite.draw(g, posX - missSprite.getWidth() / 2, posY + hitOffsetY - 7 - missSprite.getHeight());
			}
		}
		if (animState == 5 && (hpDelta != 0 || spDelta != 0)) {
			if (!showingSp) {
				Sprite numSprite = GameDataStore.getNode("subhp");
				GameUtils.drawNumberWithFont(hpDelta, 1, numSprite, g, posX, posY + hitOffsetY - 7);
			} else {
				Sprite numSprite = GameDataStore.getNode("subhp");
				GameUtils.drawNumberWithFont(spDelta, 1, numSprite, g, posX, posY + hitOffsetY - 7);
			}
		}
	}

	private static void drawSprite(boolean isEnemy, Sprite sprite, Graphics g, int frame, int x, int y) {
		// Enemies are always drawn with frame 0, whatever frame is requested.
		if (!isEnemy) {
			sprite.drawFrame(g, frame, x, y);
		} else {
			sprite.drawFrame(g, 0, x, y);
		}
	}

	/**
	 * Returns false without changes if targetLevel is below the current level. Otherwise it
	 * applies each level in turn and appends the ids of newly reported skills to result without
	 * adding them to skillIds.
	 */
	public final boolean levelUpTo(int targetLevel, Vector result) {
		int currentLevel = getStat(0, 0);
		if (targetLevel < currentLevel) {
			return false;
		}
		int steps = targetLevel - currentLevel;
		int newLevel = currentLevel;
		for (int i = 0; i < steps; i++) {
			newLevel++;
			// Example: with row[0] = 1, the step to level 3 reads row[17..24].
			int offset = ((newLevel - GameConfig.levelStats[fighterId - 1][0]) << 3) + 1;
			int[] row = GameConfig.levelStats[fighterId - 1];
			setStat(0, 0, newLevel, true);
			// This must run before column 0 is replaced, because it keeps the remainder over the
			// old value of row 1 column 0. For example, 130 over 100 leaves 30.
			setStat(1, 4, getStat(1, 4) % getStat(1, 0), true);
			setStat(1, 0, row[offset], true);
			setStat(2, 0, row[offset + 1], false);
			setStat(4, 0, row[offset + 2], false);
			setStat(6, 0, row[offset + 3], false);
			setStat(7, 0, row[offset + 4], false);
			setStat(8, 0, row[offset + 5], false);
			setStat(12, 0, row[offset + 6], false);
			setStat(10, 0, row[offset + 7], false);
			// Effective values are recomputed for rows 2 and up, and then HP and SP are refilled
			// to their new maxima.
			for (int j = 2; j < stats.length; j++) {
				stats[j][3] = (stats[j][0] + stats[j][1]) * stats[j][2] / 100;
			}
			setStat(3, 0, getStat(2, 3), true);
			setStat(5, 0, getStat(4, 3), true);
			knockedOut = false;
			// Check for new skills at this level
			short[] skillEntries = GameConfig.levelSkills[fighterId];
			int currentLvl = getStat(0, 0);
			for (int k = 0; k < skillEntries.length; k += 2) {
				// levelSkills[fighterId] holds pairs of {level, itemId}.
				if (skillEntries[k] <= currentLvl) {
					Item skillItem = GameDataStore.getItem(skillEntries[k + 1]);
					boolean shouldAdd = false;
					// A skill tied to exactly this level is always reported. An earlier one is
					// reported only if it is neither known nor already in result.
					if (skillEntries[k] == currentLvl) {
						shouldAdd = true;
					} else if (skillEntries[k] < currentLvl) {
						// earlier skills are only reported when not yet known or reported
						int skillId = skillItem.id;
						int found = -1;
						for (int m = 0; m < skillIds.length; m++) {
							if (skillIds[m] == skillId) {
								found = m;
								break;
							}
						}
						shouldAdd = found == -1 && !result.contains(new Integer(skillId));
					}
					if (shouldAdd) {
						result.addElement(new Integer(skillItem.id));
					}
				}
			}
		}
		return true;
	}
}
