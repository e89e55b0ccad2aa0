/*
 * Runs the in-game party menu: a ListView navigator holds twelve lists stacked by depth, each
 * identified by a fixed type number. update reads the current depth's type, the action and the
 * highlighted row, then either fills the list the navigator opens next or applies a change such as
 * equipping gear, using an item or skill on heroes, saving, loading or setting the volume. render
 * clears the screen and hands painting to the navigator, while paintExtra, paintRow, paintRowExtra
 * and showsDepth supply per-type drawing, looked up by depth through the navigator.
 * onActivate(true) must run before painting, because it loads the sprite nodes the paint methods
 * fetch by name and builds questText; onActivate(false) removes those nodes again. The hero, tab,
 * slot and scroll fields are shared between update and the paint methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu choices live in instance fields, so one instance keeps its hero, tab and scroll positions
 * across activations; onActivate only clamps the hero indices and resets the navigator.
 */
public final class InventoryScreen extends Scene {

	/**
	 * Builds every list vector and the navigator's layout table, then fills the fixed lists (menu,
	 * confirm, archive, volume); the content lists are filled later by update. Field initializers
	 * such as screenHeight have already run here, because Java runs them after super() and before
	 * the rest of the constructor body.
	 */
	public InventoryScreen(ScriptGame scriptGame) {
		super(scriptGame);
		this.menuItems = new Vector();
		this.statusPage = new Vector();
		this.equipSlots = new Vector();
		this.filteredItems = new Vector();
		this.skills = new Vector();
		this.categoryItems = new Vector();
		this.heroList = new Vector();
		this.confirmButtons = new Vector();
		this.questPage = new Vector();
		this.helpPage = new Vector();
		this.archiveSlots = new Vector();
		this.slotLabels = new String[3];
		this.volumeOptions = new Vector();
		// Rows that fit in the content height minus 20 pixels, capped at 9; for example,
		// contentHeight 208 and rowHeight 16 give 188 / 16 = 11, so 9 is kept. paintExtra reuses
		// this value for the height of the menu panel.
		this.maxRows = (short) (((Screen.contentHeight - 20) / Screen.rowHeight >= 9) ? 9 : (short) (Screen.contentHeight - 20) / Screen.rowHeight);
		this.listRows = 3;
		this.menuWidth = 33;
		// Row count of the gear list: the height left after two rows and 16 pixels, minus one row.
		// For example, height 208 and rowHeight 16 give (208 - 32 - 16) / 16 - 1 = 9. paintExtra
		// draws the type 4 separator under this many rows.
		this.detailRows = (short) (((screenHeight - 2 * Screen.rowHeight - 16) / Screen.rowHeight) - 1);
		// The order of the vectors fixes the list type numbers used everywhere else: 0 menu, 1
		// equip slots, 2 items, 3 skills, 4 category gear, 5 heroes, 6 confirm, 7 status, 8 quests, 9
		// archive slots, 10 help, 11 volume. Each short row is that list's layout and must stay at
		// the same index as its vector.
		this.navigator = new ListView(new Vector[] { this.menuItems, this.equipSlots,
				this.filteredItems, this.skills, this.categoryItems, this.heroList, this.confirmButtons, this.statusPage,
				this.questPage, this.archiveSlots, this.helpPage, this.volumeOptions }, new short[][] {
				{ this.menuWidth, this.maxRows, 0, 1, 1, 4, 12 }, { 112, this.listRows, 2, 1, 0, -1, -1 },
				{ 112, this.listRows, 2, 1, 0, -1, -1 }, { 112, this.listRows, 2, 1, 0, -1, -1 },
				{ 112, this.detailRows, 2, 0, 0, -1, -1 }, { 103, 3, 0, 0, 0, -1, -1 }, { 48, 2, 0, 0, 1, -1, -1 },
				{ 48, 1, 0, 0, 1, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 },
				{ 48, 3, 0, 1, 1, -1, -1 } });
		// One group-id set per item tab, passed to collectItems by loadItemGroup. Its length sets
		// how tab cycling wraps in update and how many tabs paintExtra draws, so categoryLabels
		// needs at least as many entries.
		this.itemTypeGroups = new short[][] { { 0, 1, 2, 3 }, { 10, 11, 12, 13, 14, 15 }, { 30 } };
		// Indexed by categoryIndex, the equip slot row 0 to 2; each entry holds the group ids of
		// gear that fits that slot.
		this.categoryGroups = new short[][] { { 10 }, { 11 }, { 12 } };
		// A shared placeholder for empty equip slots. paintRow tests it by identity (!=), so a
		// fresh Item with the same fields would still get an icon.
		this.emptyItem = new Item(0, (byte) 0, "", "", (short) 0, null, null);
		this.unequipLabel = "\u5378\u4e0b\u88c5\u5907";
		// Always inserted at row 0 of the gear list. Update treats row 0 there as unequip, and
		// paintRow and paintRowExtra recognise it by comparing its name with unequipLabel.
		this.unequipItem = new Item(0, (byte) 0, this.unequipLabel, "", (short) 0, null, null);
		this.categoryIndex = 0;
		// Ten labels whose indices are the row numbers handled in update's type 0 switch (rows 2,
		// 3 and 4 reload lists, rows 5 and 6 refresh slot captions, row 7 help, row 8 volume).
		this.menuLabels = new String[] { "\u8bf4\u660e", "\u5c5e\u6027", "\u88c5\u5907", "\u6280\u80fd", "\u9053\u5177", "\u5b58\u6863",
				"\u8bfb\u6863", "\u5e2e\u52a9", "\u97f3\u91cf", "\u9000\u51fa" };
		this.archiveSlot = 0;
		this.categoryLabels = new String[] { "(\u836f\u54c1)", "(\u88c5\u5907)", "(\u7279\u6b8a)" };
		this.helpText = GameConfig.help;
		// Passes one int per label; read against the list numbering, row 0 pairs with 8, row 1
		// with 7, row 2 with 1, row 3 with 3, row 4 with 2, rows 5 and 6 both with 9, row 7 with
		// 10, row 8 with 11 and row 9 with 6.
		GameUtils.fillMenuItems(this.menuItems, this.menuLabels, null, new int[] { 8, 7, 1, 3, 2, 9, 9, 10, 11, 6 });
		GameUtils.fillMenuItems(this.confirmButtons, new String[] { "\u786e\u5b9a", "\u53d6\u6d88" }, null, null);
		// Starts as a single blank entry; loadHeroesByMode empties and refills the hero list
		// before it is used for a pick.
		GameUtils.fillMenuItems(this.heroList, new String[] { "" }, null, new int[] { -1 });
		this.navigator.margin = 5;
		// All three slots pair with 6, the confirm list's type, which is why update's confirm
		// handling looks two depths back to tell save from load.
		GameUtils.fillMenuItems(this.archiveSlots, new String[] { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" }, null,
				new int[] { 6, 6, 6 });
		// A row's index is used directly as the quality level and scaled into the volume in
		// update's type 11 branch.
		GameUtils.fillMenuItems(this.volumeOptions, new String[] { "\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927" }, null, null);
		this.showsLoading = false;
	}

	/**
	 * Called with true when the scene opens and false when it closes; frameCounter is reset in
	 * both cases, which restarts the arrow animation and the checkerboard scroll.
	 */
	public final void onActivate(boolean on) {
		if (on) {
			this.navigator.reset();
			int partySize = this.game.players.size();
			// The party may have shrunk since the last visit, so each remembered hero index is
			// pulled back to the last member before any elementAt call uses it.
			if (this.statusHero >= partySize) {
				this.statusHero = partySize - 1;
			}
			if (this.selectedHero >= partySize) {
				this.selectedHero = partySize - 1;
			}
			if (this.skillHero >= partySize) {
				this.skillHero = partySize - 1;
			}
			this.navigator.mode = false;
			// These node names are the ones the paint methods fetch with getNode, so they have to
			// be loaded before the first paint after activation.
			GameDataStore.loadNodeSized("/other/29.png", "mainflag", 28, 14);
			GameDataStore.loadNodeSized("/other/31.png", "statebar", 54, 8);
			GameDataStore.loadNode("/other/53.png", "goodborder");
			GameDataStore.loadNodeWithFlag("/other/41.png", "statenum", 11);
			GameDataStore.loadNodeSized("/other/21.png", "menuflag", 16, 16);
			GameDataStore.loadNodeSized("/other/22.png", "property", 39, 17);
			GameDataStore.loadNodeWithFlag("/other/33.png", "menuselect", 2);
			GameDataStore.loadNodeWithFlag("/other/34.png", "menunumber", 10);
			GameDataStore.loadNode("/other/47.png", "gold");
			GameDataStore.loadNode("/other/18.png", "unlade");
			// Builds the quest text newest message first, each prefixed with "# " and joined by
			// "|". A state of 1 wraps the label in parentheses, 2 in brackets, 0 shows "???", and
			// any other state leaves only the prefix.
			StringBuffer text = new StringBuffer();
			Vector missions = this.game.missions;
			for (int j = missions.size() - 1; j >= 0; j--) {
				Mission mission = (Mission) missions.elementAt(j);
				text.append("# ");
				switch (mission.state) {
				case 0:
					text.append("???");
					break;

				case 1:
					text.append('(');
					text.append(mission.label);
					text.append(')');
					break;

				case 2:
					text.append('[');
					text.append(mission.label);
					text.append(']');
					break;
				}
				// The separator goes only between entries, so there is no trailing bar. For
				// example, missions [A state 1, B state 2] give "# [B]|# (A)".
				if (j > 0) {
					text.append("|");
				}
			}

			this.questText = text.toString();
		} else {
			// Clears held keys so a press that closed the menu does not carry into the next scene,
			// then releases the nodes, including names not loaded in this method.
			KeyState.clearKeys();
			GameDataStore.removeNode("itemface");
			GameDataStore.removeNode("mainback");
			GameDataStore.removeNode("mainflag");
			GameDataStore.removeNode("statebar");
			GameDataStore.removeNode("statenum");
			GameDataStore.removeNode("menuflag");
			GameDataStore.removeNode("mainfont");
			GameDataStore.removeNode("property");
			GameDataStore.removeNode("menuselect");
			GameDataStore.removeNode("menunumber");
			GameDataStore.removeNode("faceback");
			GameDataStore.removeNode("gold");
			GameDataStore.removeNode("udarrow");
			GameDataStore.removeNode("goodborder");
			GameDataStore.removeNode("unlade");
			// Dropping the text here is safe because the next onActivate(true) rebuilds it from
			// game.missions.
			this.questText = null;
		}
		this.frameCounter = 0;
	}

	/**
	 * Rebuilds the three slot rows. An empty slot shares the single emptyItem instance, and
	 * paintRow relies on that identity to skip the icon.
	 */
	private void refreshEquipSlots(Fighter player) {
		this.equipSlots.removeAllElements();
		for (int i = 0; i < 3; i++) {
			Item item = this.emptyItem;
			// Only a positive id counts as equipped; zero or below shows the shared emptyItem.
			if (player.equippedIds[i] > 0){
				item = GameDataStore.getItem(player.equippedIds[i]);
			}
			// Every slot row, the shared emptyItem included, gets nextList 4, the gear list's type
			// number, and is stored back with saveItem.
			item.nextList = 4;
			GameDataStore.saveItem(item);
			this.equipSlots.addElement(item);
		}

	}

	/**
	 * Fills filteredItems with the current tab's items, then removes entries whose count
	 * equals wornCount. The index steps back after a removal so the following entry is still
	 * checked.
	 */
	private void loadItemGroup(int index) {
		// The last argument is 5, the hero list's type number; the gear list in update passes -1
		// instead.
		GameDataStore.collectItems(itemTypeGroups[index], this.filteredItems, 5);
		for (int i = 0; i < this.filteredItems.size(); i++) {
			Item item;
			// An item is dropped when all its copies are worn (count equals wornCount); the index
			// steps back so the entry that slid into place is checked too.
			if ((item = GameDataStore.getItem(((IntKey) this.filteredItems.elementAt(i)).value)).count == item.wornCount){
				this.filteredItems.removeElementAt(i--);
			} else if (item.group > 4) {
				item.nextList = -1;
				GameDataStore.saveItem(item);
			}
		}

	}

	/**
	 * Lists the hero's skills and greys out those whose cost in values[2] exceeds current stat 5,
	 * plus every skill when the hero is knockedOut or the skill's count is above 23.
	 */
	private void loadSkills(Fighter player) {
		// Fills skills from the hero's skillIds, with 5 (the hero list's type) as the last
		// argument, the same as loadItemGroup.
		GameDataStore.assignItems(player.skillIds, this.skills, 5);
		for (int i = 0; i < this.skills.size(); i++) {
			Item skill = GameDataStore.getItem(((IntKey) this.skills.elementAt(i)).value);
			// skills the player cannot use right now are marked as disabled
			if (skill.params[2] > player.getStat(5, 0)) {
				skill.nextList = -1;
				GameDataStore.saveItem(skill);
			}
			if (player.knockedOut || skill.group > 23) {
				skill.nextList = -1;
				GameDataStore.saveItem(skill);
			}
		}

	}

	/**
	 * Mode 0 keeps every hero, 1 only those not knockedOut, and 2 only knockedOut ones. The selection
	 * marker is reset on each hero added.
	 */
	private void loadHeroesByMode(int mode) {
		this.heroList.removeAllElements();
		for (int i = 0; i < this.game.players.size(); i++) {
			Fighter hero = (Fighter) this.game.players.elementAt(i);
			if ((mode == 0) || ((mode == 1) && (!hero.knockedOut)) || ((mode == 2) && (hero.knockedOut))) {
				hero.nextList = -1;
				this.heroList.addElement(hero);
			}
		}
	}

	/**
	 * All input handling waits while the message box is busy; frameCounter still advances every
	 * call so animations keep running under a message.
	 */
	public final void update() {
		if (this.game.messageBox.isIdle()) {
			// Action 2 is handled as picking the highlighted row and action 3 as backing out. The
			// type, row and object belong to the list at the navigator's current depth.
			int action = this.navigator.getAction();
			int type = this.navigator.getType(this.navigator.index);
			int row = this.navigator.getSelection(this.navigator.index);
			Object selected = this.navigator.getSelectedObject(this.navigator.index);
			boolean changed = false;
			switch (type) {
			default:
				break;

			case 0:
				// Each content row reloads the list it opens, before the navigator shows it, so
				// stale counts or heroes are never displayed.
				if (action == 2) {
					switch (row) {
					case 1:
					default:
						break;

					case 5:
						// Save and load both refresh the three slot captions; game.times is read
						// from index 1 because slots are numbered 1 to 3.
						this.slotLabels[0] = GameUtils.formatTime(this.game.times[1]);
						this.slotLabels[1] = GameUtils.formatTime(this.game.times[2]);
						this.slotLabels[2] = GameUtils.formatTime(this.game.times[3]);
						break;

					case 7:
						this.helpScrollState = 1;
						break;

					// Rows 4, 3 and 2 use the remembered tab and hero indices, which onActivate
					// has already clamped to the party size.
					case 4:
						loadItemGroup(this.selectedTab);
						break;

					case 3:
						loadSkills((Fighter) this.game.players.elementAt(this.skillHero));
						break;

					case 2:
						refreshEquipSlots((Fighter) this.game.players.elementAt(this.selectedHero));
						break;

					case 6:
						this.slotLabels[0] = GameUtils.formatTime(this.game.times[1]);
						this.slotLabels[1] = GameUtils.formatTime(this.game.times[2]);
						this.slotLabels[2] = GameUtils.formatTime(this.game.times[3]);
						break;

					case 8:
						// With music off, the message is shown and backRequest pops the volume
						// list straight away; otherwise the volume list's cursor starts on the
						// current quality.
						if (GameConfig.musicOn) {
							this.navigator.select(11, GameCanvas.quality);
						} else {
							this.game.showMessage(-1, 0, "\u4e0d\u652f\u6301\u97f3\u4e50", null, true);
							this.navigator.backRequest = 1;
						}
						break;
					}
				}
				// Backing out of the top menu leaves the scene through enterStage.
				if (action == 3) {
					this.game.enterStage(4, 0);
				}
				break;

			case 1:
				changed = false;
				// Keys 4 and 5 step through the party and wrap at both ends; for example, with 3
				// heroes and selectedHero 0, key 4 gives -1, which becomes 2. clearKeys makes a
				// held key step only once.
				if (KeyState.isKeyDown(4)) {
					if (--this.selectedHero < 0) {
						this.selectedHero = this.game.players.size() - 1;
					}
					changed = true;
				} else if (KeyState.isKeyDown(5)) {
					if (++this.selectedHero >= this.game.players.size()) {
						this.selectedHero = 0;
					}
					changed = true;
				}
				if (changed) {
					KeyState.clearKeys();
					refreshEquipSlots((Fighter) this.game.players.elementAt(this.selectedHero));
				}
				if (action == 2) {
					// The slot row picked here becomes categoryIndex; it chooses the gear groups
					// now and tells the type 4 branch which slot to unequip.
					this.categoryIndex = row;
					Fighter owner = (Fighter) this.game.players.elementAt(this.selectedHero);
					GameDataStore.collectItems(this.categoryGroups[this.categoryIndex], this.categoryItems, -1);
					for (int i = 0; i < this.categoryItems.size(); i++) {
						Item candidate = GameDataStore.getItem(((IntKey) this.categoryItems.elementAt(i)).value);
						short requiredJob = candidate.params[1];
						// drop gear for another job and gear with nothing left to equip
						if (requiredJob != 0 && requiredJob != owner.job || candidate.count == candidate.wornCount) {
							this.categoryItems.removeElementAt(i--);
						}
					}

					// The unequip entry goes in after filtering, so it is never removed and always
					// sits at row 0.
					this.categoryItems.insertElementAt(this.unequipItem, 0);
				}
				break;

			case 2:
				changed = false;
				if (KeyState.isKeyDown(4)) {
					if (--this.selectedTab < 0) {
						this.selectedTab = this.itemTypeGroups.length - 1;
					}
					changed = true;
				} else if (KeyState.isKeyDown(5)) {
					if (++this.selectedTab >= this.itemTypeGroups.length) {
						this.selectedTab = 0;
					}
					changed = true;
				}
				if (changed) {
					KeyState.clearKeys();
					// The cursor is moved to row 0 before reloading, because the new tab may have
					// fewer rows than the old cursor position.
					this.navigator.select(type, 0);
					loadItemGroup(this.selectedTab);
				}
				if (action == 2) {
					Item item = (Item) selected;
					// Bit 0 of count means the item hits the whole party: the hero list below is
					// then shown without a single pick. Bit 1 picks knockedOut heroes instead of
					// active ones.
					this.navigator.selectAll[this.navigator.index + 1] = item.group % 2 > 0;
					if (item.group % 4 > 1) {
						loadHeroesByMode(2);
					} else {
						loadHeroesByMode(1);
					}
					// An empty hero list (no hero in the needed state) sends the navigator back at
					// once instead of opening an empty pick.
					if (this.heroList.size() < 1) {
						this.navigator.backRequest = 1;
					}
				}
				break;

			case 3:
				changed = false;
				if (KeyState.isKeyDown(4)) {
					if (--this.skillHero < 0) {
						this.skillHero = this.game.players.size() - 1;
					}
					changed = true;
				} else if (KeyState.isKeyDown(5)) {
					if (++this.skillHero >= this.game.players.size()) {
						this.skillHero = 0;
					}
					changed = true;
				}
				if (changed) {
					KeyState.clearKeys();
					this.navigator.select(type, 0);
					loadSkills((Fighter) this.game.players.elementAt(this.skillHero));
				}
				// Works like the item branch, but the flags come from the skill's group and the
				// hero list is built for the skill's target.
				if (action == 2) {
					Item skillItem = (Item) selected;
					this.navigator.selectAll[this.navigator.index + 1] = skillItem.group % 2 > 0;
					if (skillItem.group % 4 > 1) {
						loadHeroesByMode(2);
					} else {
						loadHeroesByMode(1);
					}
					if (this.heroList.size() < 1) {
						this.navigator.backRequest = 1;
					}
				}
				break;

			case 4:
				Fighter wearer = (Fighter) this.game.players.elementAt(this.selectedHero);
				if (action == 2) {
					Item gear = (Item) selected;
					// Row 0 is the unequip entry, so it takes off whatever sits in slot
					// categoryIndex, and only when that slot holds a positive id.
					if (row > 0) {
						wearer.equip(gear, true);
					} else if (wearer.equippedIds[this.categoryIndex] > 0) {
						wearer.equip(GameDataStore.getItem(wearer.equippedIds[this.categoryIndex]), false);
					}
					// The slot rows are rebuilt after either path so the slot list shows the new
					// gear when backRequest returns to it.
					refreshEquipSlots(wearer);
					this.navigator.backRequest = 1;
				}
				if (action == 3) {
					refreshEquipSlots(wearer);
				}
				break;

			case 5:
				if (action == 2) {
					// The item or skill that led here is the list one depth up; its type tells an
					// item use (2) from a skill cast.
					int sourceType = this.navigator.getType(this.navigator.index - 1);
					Item usedItem = (Item) this.navigator.getSelectedObject(this.navigator.index - 1);
					boolean used = false;
					boolean special = false;
					if (sourceType == 2) {
						// With the party-wide bit set, the item counts as used if at least one
						// listed hero's applyItem returns true.
						if (usedItem.group % 2 > 0) {
							for (int i = 0; i < this.heroList.size(); i++) {
								if (((Fighter) this.heroList.elementAt(i)).applyItem(usedItem)) {
									used = true;
								}
							}

						} else {
							used = ((Fighter) selected).applyItem(usedItem);
						}
						// Id 101 also sets game.noFight and is consumed even when no hero accepted
						// it.
						if (usedItem.id == 101) {
							special = true;
							this.game.noFight = true;
						}
						// Exactly one copy is taken per use, even when it reached the whole party;
						// an unused item costs nothing and shows a message.
						if (used || special) {
							GameDataStore.adjustItemCount(usedItem.id, -1);
						} else {
							this.game.showMessage(-1, -1, "\u4e0d\u9700\u4f7f\u7528", null, true);
						}
						// Reloading the tab refreshes the shown counts and drops the item once no
						// spare copies remain.
						loadItemGroup(this.selectedTab);
					} else {
						Fighter caster = (Fighter) this.game.players.elementAt(this.skillHero);
						// The cost in params[2] is passed negated to setStat for stat 5, the same
						// stat loadSkills checks it against, once per cast however many heroes are
						// targeted.
						caster.setStat(5, 0, -usedItem.params[2], false);
						if (usedItem.group % 2 > 0) {
							for (int i = 0; i < this.heroList.size(); i++) {
								((Fighter) this.heroList.elementAt(i)).applyEffect(caster, usedItem);
							}

						} else {
							((Fighter) selected).applyEffect(caster, usedItem);
						}
						// Rebuilding the caster's skills greys out any that the lowered stat can
						// no longer pay for.
						loadSkills(caster);
					}
					// After either kind of use the hero list is closed and control returns to the
					// list it came from.
					this.navigator.backRequest = 1;
				}
				break;

			case 6:
				if (action == 2) {
					if (row == 0) {
						// Depth above 1 means the confirm list was opened from an archive slot; at
						// depth 1 it came straight from the top menu, and a yes there calls
						// saveConfig.
						if (this.navigator.index > 1) {
							int parentValue;
							// Two depths up is the top menu, whose selection tells the load row
							// (6) from the save row (5).
							if ((parentValue = this.navigator.getSelection(this.navigator.index - 2)) == 6) {
								String message;
								if ((message = this.game.loadGame(this.archiveSlot, null)) != null) {
									this.game.showMessage(-1, 0, message, null, true);
									// For one specific returned message the menu only backs out;
									// any other non-null message is followed by a queued reset
									// command. A null message does nothing.
									if (message.equals("\u65e0\u6548\u5b58\u6863")) {
										this.navigator.backRequest = 1;
									} else {
										this.game.queueCommands(new String[] { "reset" }, false);
									}
								}
							} else if (parentValue == 5) {
								String error;
								// A null result means the save worked; the slot caption is then
								// refreshed from game.times, with archiveSlot - 1 turning the
								// 1-based slot into the slotLabels index.
								if ((error = this.game.saveGame(this.archiveSlot, null)) == null) {
									this.game.showMessage(-1, 0, "\u5b58\u6863\u6210\u529f", null, true);
									this.slotLabels[this.archiveSlot - 1] = GameUtils.formatTime(this.game.times[this.archiveSlot]);
									this.navigator.backRequest = 1;
									this.navigator.getAction();
								} else {
									this.game.showMessage(-1, 0, error, null, true);
									this.navigator.backRequest = 1;
									this.navigator.getAction();
								}
							}
						} else {
							this.game.game.saveConfig();
						}
					} else {
						// Any row other than 0 simply closes the confirm list.
						this.navigator.backRequest = 1;
					}
				}
				break;

			case 7:
				if (KeyState.isKeyDown(4)) {
					if (--this.statusHero < 0) {
						this.statusHero = this.game.players.size() - 1;
					}
					KeyState.clearKeys();
				} else if (KeyState.isKeyDown(5)) {
					if (++this.statusHero >= this.game.players.size()) {
						this.statusHero = 0;
					}
					KeyState.clearKeys();
				}
				break;

			case 8:
				// Key 2 raises the offset toward 0 (the start of the text) and key 3 lowers it. A
				// press sets the timer to 3 and the block below raises it to 4, which paintExtra's
				// check for above 3 turns into one line of movement before setting the timer to 1.
				if (KeyState.isKeyDown(2) && this.questScrollTimer == 0) {
					this.questScrollDirection = 1;
					this.questScrollTimer = 3;
				} else if (KeyState.isKeyDown(3) && this.questScrollTimer == 0) {
					this.questScrollDirection = -1;
					this.questScrollTimer = 3;
				} else {
					this.questScrollDirection = 0;
				}
				// While the timer is nonzero a held key falls into the else above, which clears
				// the direction, so the timer drops to 0 and the next update can start a new step.
				// With one paint between updates, a held key moves one line every other update.
				if (this.questScrollDirection != 0) {
					this.questScrollTimer++;
					this.questScrollState = 2;
				} else {
					this.questScrollTimer = 0;
				}
				if (action == 2) {
					this.navigator.backRequest = 1;
				}
				break;

			case 9:
				if (action == 2) {
					// Stored 1-based so it lines up with game.times and the save calls.
					this.archiveSlot = row + 1;
				}
				break;

			case 10:
				// Same timer scheme as the quest page, driving helpScrollOffset, which paintExtra
				// applies.
				if (KeyState.isKeyDown(2) && this.helpScrollTimer == 0) {
					this.helpScrollDirection = 1;
					this.helpScrollTimer = 3;
				} else if (KeyState.isKeyDown(3) && this.helpScrollTimer == 0) {
					this.helpScrollDirection = -1;
					this.helpScrollTimer = 3;
				} else {
					this.helpScrollDirection = 0;
				}
				if (this.helpScrollDirection != 0) {
					this.helpScrollTimer++;
					this.helpScrollState = 2;
				} else {
					this.helpScrollTimer = 0;
				}
				if (action == 2) {
					this.navigator.backRequest = 1;
				}
				break;

			case 11:
				if (action == 2) {
					// The row index maps to volume 0, 33 or 66 (row * 0x21) and is also stored as
					// GameCanvas.quality, which the type 0 branch uses as the volume list's
					// starting row.
					MusicPlayer.setVolume(row * 0x21);
					GameCanvas.quality = row;
					// Any row above 0 restarts the current sound with the game's stored name and
					// volume; row 0 stops playback.
					if (row > 0) {
						MusicPlayer.play(this.game.soundName, this.game.soundVolume);
					} else {
						MusicPlayer.stop();
					}
					this.navigator.backRequest = 1;
				}
				break;
			}
		}
		// Drives the arrow animation, the checkerboard scroll and nothing in the input logic.
		this.frameCounter++;
	}

	public final void render(Graphics g) {
		// Without the offset mode but with a nonzero view origin, an animated checkerboard fills
		// the border: frameCounter % 52 shifts it one pixel per frame over a 52-pixel cycle. The
		// content is then translated to the view origin, and the translation is undone after
		// painting.
		if (Screen.useOffset) {
			Screen.applyOffset(g);
		} else if (Screen.viewX != 0 || Screen.viewY != 0) {
			int i = this.frameCounter % 52;
			GameUtils.drawCheckerboard(g, i - 52, i - 52);
			g.translate(Screen.viewX, Screen.viewY);
		}
		// The clip and background cover only the content area; the navigator then draws every
		// depth through the callbacks below.
		g.setClip(0, 0, Screen.contentWidth, Screen.contentHeight);
		g.setColor(2241536);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.navigator.paint(this, g);
		if (Screen.useOffset) {
			Screen.clearBorders(g);
		} else if (Screen.viewX != 0 || Screen.viewY != 0) {
			g.translate(-Screen.viewX, -Screen.viewY);
		}
		GameUtils.drawHookIcons(g, Screen.viewH);
	}

	public final boolean paintExtra(Graphics g, int depth) {
		int type;
		// Only the confirm, hero, archive and volume lists get a frame; every other type is drawn
		// frameless.
		if ((type = this.navigator.getType(depth)) != 6 && type != 5 && type != 9 && type != 11) {
			this.navigator.frameless = true;
		} else {
			this.navigator.frameless = false;
		}
		this.navigator.horizontal = false;
		// Draws the top menu's side panel: a box maxRows rows tall plus 20 pixels, then one
		// 43-pixel block per hero with face, two bars and two number rows, and the party money at
		// the bottom. It returns false like the list types.
		if (type == 0) {
			int panelHeight = this.maxRows * Screen.rowHeight + 20;
			short panelWidth = this.menuWidth;
			GameUtils.drawHighlightBox(g, 4, 2, panelWidth, panelHeight, 0);
			GameUtils.drawButtonFrame(g, 4, 2, panelWidth, panelHeight, 0, 1);
			for (int i = 0; i < this.game.players.size(); i++) {
				Fighter hero = (Fighter) this.game.players.elementAt(i);
				// Each hero block is 43 pixels apart; for example, hero 2 starts at y = 2 * 43 + 3
				// = 89.
				int rowY = i * 43 + 3;
				Sprite face;
				if ((face = FaceCache.getFace(hero.typeId)) != null){
					face.draw(g, 42, rowY);
				}
				Sprite stateBar = GameDataStore.getNode("statebar");
				stateBar.drawFrame(g, 0, 75, rowY + 11);
				stateBar.drawFrame(g, 1, 75, rowY + 28);
				GameUtils.drawStatBar(hero, true, g, 89, rowY + 13, 36, 3);
				GameUtils.drawStatBar(hero, false, g, 89, rowY + 30, 36, 3);
				Sprite rowDigits = GameDataStore.getNode("statenum");
				GameUtils.drawStatNumbers(hero, true, false, g, rowDigits, 85, rowY + 1);
				GameUtils.drawStatNumbers(hero, false, false, g, rowDigits, 85, rowY + 19);
			}

			GameDataStore.getNode("gold").draw(g, 45, this.screenHeight - 22);
			Sprite digits = GameDataStore.getNode("statenum");
			GameUtils.drawNumberWithFont(this.game.money, 0, digits, g, 60, this.screenHeight - 14);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		} else if (type == 7) {
			int bottom = this.screenHeight - 12;
			g.setColor(6387257);
			GameUtils.drawPanel(g, 6, 6, this.screenWidth - 13, this.screenHeight - 12);
			Fighter hero = (Fighter) this.game.players.elementAt(this.statusHero);
			GameUtils.drawWrappedText(hero.name, 100, 0, 1, g, 15, 12);
			Sprite arrows = GameDataStore.getNode("menuselect");
			// phase cycles 0, 1, 2, changing every 3 frames; the left arrow moves left (x 3 to 1)
			// while the right one moves right (x 54 to 56), so the pair spreads apart.
			int phase = this.frameCounter / 3 % 3;
			arrows.drawFrame(g, 0, 3 - phase, 15);
			arrows.drawFrame(g, 1, phase + 54, 15);
			Sprite flags = GameDataStore.getNode("mainflag");
			flags.drawFrame(g, 0, 64, 7);
			flags.drawFrame(g, 1, 64, 20);
			Sprite numbers = GameDataStore.getNode("menunumber");
			GameUtils.drawNumberWithFont(hero.getStat(0, 0), 0, numbers, g, 91, 10);
			// The second header number is stat 1 read at column 0 minus the same stat at column 4.
			GameUtils.drawNumberWithFont(hero.getStat(1, 0) - hero.getStat(1, 4), 0, numbers, g, 91, 23);
			Sprite icons = GameDataStore.getNode("menuflag");
			Sprite labels = GameDataStore.getNode("property");
			Sprite digits = GameDataStore.getNode("statenum");
			int rowY = 32;
			// The seven stat rows share the height between y 32 and 12 pixels above the bottom
			// evenly, with integer division.
			int rowStep = (bottom - 32) / 7;
			for (int row = 0; row < 7; row++) {
				icons.drawFrame(g, row, 10, rowY);
				labels.drawFrame(g, row, 34, rowY);
				if (row > 1) {
					int statIndex;
					// Rows 0 and 1 use drawStatNumbers; the rest read column 3 of a stat index:
					// row 2 gives (1 << 1) + 4 = 6, row 3 gives 8, and rows 4 to 6 give 10, 11 and
					// 12.
					if (row >= 4) {
						statIndex = row + 6;
					} else {
						statIndex = (row - 1 << 1) + 4;
					}
					GameUtils.drawNumberWithFont(hero.getStat(statIndex, 3), 0, digits, g, 80, rowY + 4);
				} else {
					GameUtils.drawStatNumbers(hero, row == 0, false, g, digits, 80, rowY + 4);
				}
				rowY += rowStep;
			}

			// The status, help and quest types return true and draw their whole page here, since
			// their vectors stay empty; the list types return false.
			return true;
		} else if (type == 10) {
			// The help page is drawn in full-view coordinates, so the render translation is undone
			// here and restored before returning.
			if (!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)){
				g.translate(-Screen.viewX, -Screen.viewY);
			}
			int textWidth = Screen.viewW - 7 - (this.navigator.margin << 1);
			int areaHeight = Screen.viewH - 3 - (this.navigator.margin << 1);
			int left = this.navigator.margin + 6;
			int top = this.navigator.margin + 2;
			int right = left + textWidth + 2;
			int visibleLines = areaHeight / Screen.rowHeight;
			this.helpScrollState = 1;
			int totalLines;
			if (this.helpScrollState == 1) {
				g.setClip(0, 0, Screen.viewW, Screen.viewH);
				g.setColor(0);
				g.fillRect(0, 0, Screen.viewW, Screen.viewH);
				GameUtils.drawHighlightBox(g, 4, 2, Screen.viewW - 8, Screen.viewH - 5, 0);
				totalLines = GameUtils.drawWrappedText(this.helpText, textWidth - 4, -this.helpScrollOffset, visibleLines, g, left, top + 4);
			} else {
				totalLines = GameUtils.drawWrappedText(this.helpText, textWidth - 4, 99, visibleLines, g, left, top + 4);
			}
			// The offset is clamped to the lowest allowed value first and to 0 second, so when the
			// text is shorter than the view the second check wins and the offset stays 0.
			if (this.helpScrollTimer > 3) {
				this.helpScrollOffset += this.helpScrollDirection;
				if (this.helpScrollOffset < visibleLines - totalLines) {
					this.helpScrollOffset = visibleLines - totalLines;
				}
				if (this.helpScrollOffset > 0) {
					this.helpScrollOffset = 0;
				}
				this.helpScrollTimer = 1;
			}
			if (this.helpScrollState == 1) {
				// scroll bar
				g.setClip(0, 0, Screen.viewW, Screen.viewH);
				g.setColor(8022606);
				g.fillRect(right - 5, top, 3, areaHeight);
				g.setColor(16573337);
				// The bar scales line counts to pixels. For example, areaHeight 100, 30 lines, 10
				// visible and offset -20 give barTop 66 and barHeight 33; the end at 99 is within
				// 2 pixels of 100, so the height becomes 34 and the bar reaches the bottom.
				int barTop = -this.helpScrollOffset * areaHeight / totalLines;
				int barHeight = visibleLines * areaHeight / totalLines;
				if (Math.abs(barTop + barHeight - areaHeight) < 2) {
					barHeight = areaHeight - barTop;
				}
				g.fillRect(right - 5, top + barTop, 3, barHeight);
			}
			GameUtils.drawButtonFrame(g, 4, 2, Screen.viewW - 8, Screen.viewH - 5, 0, 0);
			if (this.helpScrollState > 0) {
				this.helpScrollState--;
			}
			if (!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)){
				g.translate(Screen.viewX, Screen.viewY);
			}
			return true;
		} else if (type == 1) {
			// The equip, skill and item views move the navigator's box top while they paint.
			// The separator line is drawn below the header and three text rows.
			this.navigator.boxTop = 33;
			g.setColor(6387257);
			GameUtils.drawPanel(g, 6, 6, this.screenWidth - 13, this.screenHeight - 12);
			Fighter hero = (Fighter) this.game.players.elementAt(this.selectedHero);
			GameUtils.drawWrappedText(hero.name, 100, 0, 1, g, 15, 12);
			Sprite arrows = GameDataStore.getNode("menuselect");
			int phase = this.frameCounter / 3 % 3;
			arrows.drawFrame(g, 0, 3 - phase, 15);
			arrows.drawFrame(g, 1, phase + 54, 15);
			g.setClip(0, 0, Screen.viewW, Screen.viewH);
			g.setColor(2241536);
			// The separator sits under the header and listRows (3) text rows; boxTop set just
			// above moves the list below the hero name and arrows.
			int lineY = this.navigator.boxTop + 3 * Screen.rowHeight + this.navigator.topInset + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (type == 3) {
			this.navigator.boxTop = 33;
			g.setColor(6387257);
			GameUtils.drawPanel(g, 6, 6, this.screenWidth - 13, this.screenHeight - 12);
			Fighter hero = (Fighter) this.game.players.elementAt(this.skillHero);
			GameUtils.drawWrappedText(hero.name, 100, 0, 1, g, 15, 12);
			Sprite arrows = GameDataStore.getNode("menuselect");
			int phase = this.frameCounter / 3 % 3;
			arrows.drawFrame(g, 0, 3 - phase, 15);
			arrows.drawFrame(g, 1, phase + 54, 15);
			g.setClip(0, 0, Screen.viewW, Screen.viewH);
			g.setColor(2241536);
			int lineY = this.navigator.boxTop + 3 * Screen.rowHeight + this.navigator.topInset + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (type == 2) {
			this.navigator.boxTop = 33;
			g.setColor(6387257);
			GameUtils.drawPanel(g, 6, 31, this.screenWidth - 13, this.screenHeight - 37);
			Sprite border = GameDataStore.getNode("goodborder");
			// Tabs are vertically centred on the border sprite's height and placed 42 pixels
			// apart; the selected tab gets a bar two characters wide plus 4 pixels behind its
			// label.
			int tabY = (border.getHeight() - Screen.rowHeight) / 2;
			for (int tab = 0; tab < this.itemTypeGroups.length; tab++) {
				int tabX = tab * 42;
				int labelWidth = this.categoryLabels[tab].length() * Screen.charWidth;
				if (tab == this.selectedTab) {
					GameUtils.drawMenuBar(g, tabX + 2, tabY, (Screen.charWidth << 1) + 4);
					GameUtils.drawWrappedText(this.categoryLabels[tab], labelWidth, 0, 1, g, tabX + 6, tabY);
				} else {
					GameUtils.drawWrappedText(this.categoryLabels[tab], labelWidth, 0, 1, g, tabX + 6, tabY);
				}
				int textWidth = GameUtils.stringWidth(this.categoryLabels[tab]);
				int inset;
				// The border is centred on the label text and never shifted right; for example, a
				// 40-pixel border and 24-pixel text give an inset of 8, so it is drawn at tabX -
				// 2.
				int borderX = tabX + 6 - ((inset = (border.getWidth() - textWidth) / 2) > 0 ? inset : 0);
				border.draw(g, borderX, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			g.setColor(2241536);
			int lineY = this.navigator.boxTop + 3 * Screen.rowHeight + this.navigator.topInset + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (type == 4) {
			// The gear list starts higher (boxTop 14) and its separator falls after detailRows
			// rows instead of three.
			this.navigator.boxTop = 14;
			g.setColor(6387257);
			GameUtils.drawPanel(g, 6, 10, this.screenWidth - 13, this.screenHeight - 16);
			g.setColor(2241536);
			int lineY = this.navigator.boxTop + this.detailRows * Screen.rowHeight + this.navigator.topInset + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (type == 8) {
			// Text is drawn with up to lineCount lines from the content height, while scrolling
			// and the bar use visibleLines from the padded area.
			int lineCount = Screen.contentHeight / Screen.rowHeight;
			int left = this.navigator.margin + 6;
			int top = this.navigator.margin + 2;
			int textWidth = this.screenWidth - 7 - (this.navigator.margin << 1);
			int areaHeight = this.screenHeight - top - this.navigator.margin;
			int right = left + textWidth + 2;
			int visibleLines = areaHeight / Screen.rowHeight;
			this.questScrollState = 1;
			int totalLines;
			if (this.questScrollState == 1) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				GameUtils.drawHighlightBox(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
				totalLines = GameUtils.drawWrappedText(this.questText, textWidth - 4, -this.questScrollOffset, lineCount, g, left, top - 1);
			} else {
				totalLines = GameUtils.drawWrappedText(this.questText, textWidth - 4, 99, lineCount, g, left, top - 1);
			}
			// Same step-and-clamp as the help page, applied to questScrollOffset.
			if (this.questScrollTimer > 3) {
				this.questScrollOffset += this.questScrollDirection;
				if (this.questScrollOffset < visibleLines - totalLines) {
					this.questScrollOffset = visibleLines - totalLines;
				}
				if (this.questScrollOffset > 0) {
					this.questScrollOffset = 0;
				}
				this.questScrollTimer = 1;
			}
			if (this.questScrollState == 1) {
				// scroll bar
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(8022606);
				g.fillRect(right - 5, top, 3, areaHeight);
				g.setColor(16573337);
				int barTop = -this.questScrollOffset * areaHeight / totalLines;
				int barHeight = visibleLines * areaHeight / totalLines;
				if (Math.abs(barTop + barHeight - areaHeight) < 2) {
					barHeight = areaHeight - barTop;
				}
				// With fewer lines than fit, visibleLines * areaHeight / totalLines exceeds the
				// area; for example, 5 lines and 10 visible give twice the height, so the bar is
				// cut to areaHeight.
				if (barHeight > areaHeight) {
					barHeight = areaHeight;
				}
				g.fillRect(right - 5, top + barTop, 3, barHeight);
			}
			GameUtils.drawButtonFrame(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
			if (this.questScrollState > 0) {
				this.questScrollState--;
			}
			return true;
		}
		return false;
	}

	public final boolean paintRow(Graphics g, int depth, Object row, int x, int y) {
		int type;
		// Returning true means this method drew the row; false leaves the row to the navigator's
		// default drawing, as for every top-menu row.
		if ((type = this.navigator.getType(depth)) == 0) {
			return false;
		}
		if (type == 1) {
			Item item = (Item) row;
			Sprite icons = GameDataStore.getNode("itemicon");
			g.setColor(0xffffff);
			int textX = icons.getWidth() + 3;
			// Empty slots get no icon but keep the same text indent, so slot names line up.
			if (item != this.emptyItem) {
				GameDataStore.getNode("itemicon").drawFrame(g, item.params[0], x + textX - icons.getWidth(), y + 1);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			GameUtils.drawWrappedText(item.name, 100, 0, 1, g, x + textX, y);
			return true;
		}
		// Only the unequip entry is custom-drawn in the gear list; every other gear row returns
		// false.
		if (type == 4 && ((Item) row).name.equals(this.unequipLabel)) {
			GameDataStore.getNode("unlade").draw(g, x, y + 1);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			GameUtils.drawWrappedText(((Item) row).name, 999, 0, 99, g, x + Screen.charWidth, y);
			return true;
		}
		if (type == 3) {
			Item skill;
			// Only greyed skills (nextList -1) are drawn here, in a colour chosen by
			// Screen.textShadow; usable skills fall through to false.
			if ((skill = (Item) row) != null && skill.nextList == -1) {
				short[] values = skill.params;
				int textOffset = 0;
				if (values != null) {
					GameDataStore.getNode("itemicon").drawFrame(g, values[0], x - 1, y + 1);
					textOffset = GameDataStore.getNode("itemicon").getWidth() + 2;
				}
				if (Screen.textShadow){
					g.setColor(8623288);
				} else{
					g.setColor(1976379);
				}
				UiPainter.drawString(g, skill.name, x + textOffset, y, Screen.textShadow);
				return true;
			}
			return false;
		}
		return false;
	}

	public final void paintRowExtra(Graphics g, int depth, Object row, int rowIndex, int x, int y) {
		int type;
		if ((type = this.navigator.getType(depth)) == 2 || type == 3 || type == 4) {
			Item item = (Item) row;
			// The count drawn for items and gear is count minus wornCount; skills show their
			// cost from values[2] instead.
			int remaining = item.count - item.wornCount;
			// Numbers are right-aligned to the list width minus its row indent and 6 pixels.
			int numberX = this.navigator.width - this.navigator.rowIndent - 6;
			if (type == 2 || type == 4) {
				// The unequip row has no count, so it gets no number.
				if (!item.name.equals(this.unequipLabel)) {
					GameUtils.drawNumber(remaining, false, 2, g, x + numberX, y);
					return;
				}
			} else {
				GameUtils.drawNumber(item.params[2], false, 2, g, x + numberX, y);
			}
		} else {
			if (type == 5) {
				Fighter hero = (Fighter) row;
				Sprite stateBar = GameDataStore.getNode("statebar");
				// The bars start three characters into the row, leaving room for the hero's name
				// before them.
				x += Screen.charWidth * 3 - 2;
				stateBar.drawFrame(g, 0, x, y + 1);
				stateBar.drawFrame(g, 1, x, y + 9);
				GameUtils.drawStatBar(hero, true, g, x + 14, y + 3, 36, 3);
				GameUtils.drawStatBar(hero, false, g, x + 14, y + 11, 36, 3);
				g.setColor(0xffffff);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			// A slot caption is drawn only when that slot's entry in game.times is positive; rowIndex + 1
			// maps the row to its 1-based slot.
			if (type == 9 && (int) this.game.times[rowIndex + 1] > 0) {
				GameUtils.drawWrappedText(this.slotLabels[rowIndex], 104, 0, 9, g, x + 65, y);
			}
		}
	}

	/**
	 * Returns true for the current depth, for an item or skill list while the hero list is
	 * current, and for the top menu while the confirm, archive or volume list is current, so those
	 * lists stay shown under the list on top.
	 */
	public final boolean showsDepth(int depth) {
		int shownType = this.navigator.getType(this.navigator.index);
		int type;
		if ((type = this.navigator.getType(depth)) == 2 || type == 3) {
			if (shownType == 5) {
				return true;
			}
		}
		if (type == 0 && (shownType == 6 || shownType == 9 || shownType == 11)) {
			return true;
		}
		return depth == this.navigator.index;
	}

	private ListView navigator;
	private Vector menuItems;
	/**
	 * Copied from Screen at construction, so later changes to Screen's content size do not reach
	 * these fields.
	 */
	private int screenWidth = Screen.contentWidth;
	private int screenHeight = Screen.contentHeight;
	private Vector statusPage;
	private Vector equipSlots;
	private Vector filteredItems;
	private Vector skills;
	private Vector categoryItems;
	private Vector heroList;
	private Vector confirmButtons;
	private Vector questPage;
	private Vector helpPage;
	private Vector archiveSlots;
	private String slotLabels[];
	private Vector volumeOptions;
	/**
	 * The status, equip and skill pages each remember their own hero index; onActivate clamps all
	 * three to the party size.
	 */
	private int statusHero;
	private int selectedHero;
	private int selectedTab;
	private int skillHero;
	private short maxRows;
	private short listRows;
	private short menuWidth;
	private short detailRows;
	private short itemTypeGroups[][];
	private short categoryGroups[][];
	private Item emptyItem;
	private String unequipLabel;
	private Item unequipItem;
	/**
	 * The equip slot picked in the slot list; it indexes categoryGroups and equippedIds.
	 */
	private int categoryIndex;
	private String menuLabels[];
	private int frameCounter;
	/**
	 * Kept between 0 and visibleLines - totalLines (a negative value), measured in lines; the
	 * negated value is the first line drawn.
	 */
	private int questScrollOffset;
	private int questScrollDirection;
	/**
	 * Zero means ready for a new key press; update and paintExtra move it through 3, 4 and 1 to
	 * pace the scrolling.
	 */
	private int questScrollTimer;
	private int questScrollState;
	private String questText;
	/**
	 * 1-based slot number (1 to 3), matching the game.times indices and the values passed to
	 * saveGame and loadGame.
	 */
	private int archiveSlot;
	private String categoryLabels[];
	private String helpText;
	private int helpScrollOffset;
	private int helpScrollDirection;
	private int helpScrollTimer;
	private int helpScrollState;
}
