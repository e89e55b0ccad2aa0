package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Scene {

	public InventoryScreen(ScriptGame scriptGame) {
		super(scriptGame);
		this.menuItems = new Vector();
		this.tipOptions = new Vector();
		this.equipSlots = new Vector();
		this.filteredItems = new Vector();
		this.consumables = new Vector();
		this.categoryItems = new Vector();
		this.heroList = new Vector();
		this.confirmButtons = new Vector();
		this.tabOptions = new Vector();
		this.dropOptions = new Vector();
		this.archiveSlots = new Vector();
		this.slotLabels = new String[3];
		this.volumeOptions = new Vector();
		// Row cap for the main menu list: as many lines as fit below a 20-pixel margin, never more
		// than 9.
		this.maxRows = (short) (((GameConfig.viewHeight - 20) / GameConfig.lineHeight >= 9) ? 9 : (short) (GameConfig.viewHeight - 20) / GameConfig.lineHeight);
		this.cellSize = 3;
		this.menuLeft = 33;
		// Rows left for the equipment-choice list after two text lines and 16 pixels of chrome,
		// minus one more row.
		this.detailRows = (short) (((screenHeight - 2 * GameConfig.lineHeight - 16) / GameConfig.lineHeight) - 1);
		// The order of the vectors fixes the list type numbers used everywhere else: 0 menu, 1
		// equip slots, 2 items, 3 skills, 4 category gear, 5 heroes, 6 confirm, 7 tip, 8 tab, 9
		// archive slots, 10 drop, 11 volume. Each short row is that list's layout and must stay at
		// the same index as its vector.
		this.navigator = new ListView(new Vector[] { this.menuItems, this.equipSlots,
				this.filteredItems, this.consumables, this.categoryItems, this.heroList, this.confirmButtons, this.tipOptions,
				this.tabOptions, this.archiveSlots, this.dropOptions, this.volumeOptions }, new short[][] {
				{ this.menuLeft, this.maxRows, 0, 1, 1, 4, 12 }, { 112, this.cellSize, 2, 1, 0, -1, -1 },
				{ 112, this.cellSize, 2, 1, 0, -1, -1 }, { 112, this.cellSize, 2, 1, 0, -1, -1 },
				{ 112, this.detailRows, 2, 0, 0, -1, -1 }, { 103, 3, 0, 0, 0, -1, -1 }, { 48, 2, 0, 0, 1, -1, -1 },
				{ 48, 1, 0, 0, 1, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 },
				{ 48, 3, 0, 1, 1, -1, -1 } });
		// One group of item type codes per tab; selectedTab indexes this array, and its length
		// sets how far the tab selection wraps.
		this.itemTypeGroups = new short[][] { { 0, 1, 2, 3 }, { 10, 11, 12, 13, 14, 15 }, { 30 } };
		// One type code per equipment slot; categoryIndex picks the row and the matching index
		// into StatSource.equips.
		this.categoryGroups = new short[][] { { 10 }, { 11 }, { 12 } };
		this.emptyItem = new MenuItem(0, (byte) 0, "", "", (short) 0, null, null);
		this.unequipLabel = "\u5378\u4e0b\u88c5\u5907";
		this.unequipItem = new MenuItem(0, (byte) 0, this.unequipLabel, "", (short) 0, null, null);
		this.categoryIndex = 0;
		this.menuLabels = new String[] { "\u8bf4\u660e", "\u5c5e\u6027", "\u88c5\u5907", "\u6280\u80fd", "\u9053\u5177", "\u5b58\u6863",
				"\u8bfb\u6863", "\u5e2e\u52a9", "\u97f3\u91cf", "\u9000\u51fa" };
		this.archiveSlot = 0;
		this.categoryLabels = new String[] { "(\u836f\u54c1)", "(\u88c5\u5907)", "(\u7279\u6b8a)" };
		this.listScrollLabel = GameTexts.help;
		// The int array gives each menu row its value; update() switches on these, so duplicate
		// values such as 9 for the save and load rows share a case there.
		GameUtils.fillMenuItems(this.menuItems, this.menuLabels, null, new int[] { 8, 7, 1, 3, 2, 9, 9, 10, 11, 6 });
		GameUtils.fillMenuItems(this.confirmButtons, new String[] { "\u786e\u5b9a", "\u53d6\u6d88" }, null, null);
		GameUtils.fillMenuItems(this.heroList, new String[] { "" }, null, new int[] { -1 });
		// Set after the lists are filled; the help and scroll panels use this value as their inset
		// when laying out text.
		this.navigator.active = 5;
		GameUtils.fillMenuItems(this.archiveSlots, new String[] { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" }, null,
				new int[] { 6, 6, 6 });
		GameUtils.fillMenuItems(this.volumeOptions, new String[] { "\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927" }, null, null);
		this.visible = false;
	}

	public final void onActivate(boolean flag) {
		if (flag) {
			this.navigator.update();
			int i = this.game.items.size();
			// The party may have shrunk while the screen was hidden, so each stored index is
			// clamped to the last hero. With an empty party they become -1.
			if (this.selectedItem >= i) {
				this.selectedItem = i - 1;
			}
			if (this.selectedHero >= i) {
				this.selectedHero = i - 1;
			}
			if (this.selectedTarget >= i) {
				this.selectedTarget = i - 1;
			}
			this.navigator.mode = false;
			ResourceBank.load("/other/29.png", "mainflag", 28, 14);
			ResourceBank.load("/other/31.png", "statebar", 54, 8);
			ResourceBank.load("/other/53.png", "goodborder");
			ResourceBank.load("/other/41.png", "statenum", 11);
			ResourceBank.load("/other/21.png", "menuflag", 16, 16);
			ResourceBank.load("/other/22.png", "property", 39, 17);
			ResourceBank.load("/other/33.png", "menuselect", 2);
			ResourceBank.load("/other/34.png", "menunumber", 10);
			ResourceBank.load("/other/47.png", "gold");
			ResourceBank.load("/other/18.png", "unlade");
			// Builds the help text newest message first, each prefixed with "# " and joined by
			// "|". A count of 1 wraps the label in parentheses, 2 in brackets, 0 shows "???", and
			// any other count leaves only the prefix.
			Object obj = this;
			StringBuffer stringbuffer = new StringBuffer();
			Vector vector = ((InventoryScreen) (obj)).game.messages;
			for (int j = vector.size() - 1; j >= 0; j--) {
				IndexedLabel messageentry = (IndexedLabel) vector.elementAt(j);
				stringbuffer.append("# ");
				switch (messageentry.count) {
				case 0:
					stringbuffer.append("???");
					break;

				case 1:
					stringbuffer.append('(');
					stringbuffer.append(messageentry.label);
					stringbuffer.append(')');
					break;

				case 2:
					stringbuffer.append('[');
					stringbuffer.append(messageentry.label);
					stringbuffer.append(']');
					break;
				}
				if (j > 0) {
					stringbuffer.append("|");
				}
			}

			((InventoryScreen) (obj)).helpText = stringbuffer.toString();
		} else {
			// Leaving the screen drops pending keys so they do not reach the next scene, and frees
			// the sprites this screen uses.
			KeyState.clearKeys();
			ResourceBank.unload("itemface");
			ResourceBank.unload("mainback");
			ResourceBank.unload("mainflag");
			ResourceBank.unload("statebar");
			ResourceBank.unload("statenum");
			ResourceBank.unload("menuflag");
			ResourceBank.unload("mainfont");
			ResourceBank.unload("property");
			ResourceBank.unload("menuselect");
			ResourceBank.unload("menunumber");
			ResourceBank.unload("faceback");
			ResourceBank.unload("gold");
			ResourceBank.unload("udarrow");
			ResourceBank.unload("goodborder");
			ResourceBank.unload("unlade");
			this.helpText = null;
		}
		this.frameCounter = 0;
	}

	/**
	 * Rebuilds the three slot rows. An empty slot shares the single emptyItem instance, and
	 * onEvent relies on that identity to skip the icon.
	 */
	private void refreshEquipSlots(StatSource player) {
		this.equipSlots.removeAllElements();
		for (int i = 0; i < 3; i++) {
			MenuItem item = this.emptyItem;
			if (player.equips[i] > 0){
				item = ResourceBank.getItem(player.equips[i]);
			}
			// Every slot row, including the shared empty one, is retyped to 4 and stored back
			// before it is listed.
			item.type = 4;
			ResourceBank.saveItem(item);
			this.equipSlots.addElement(item);
		}

	}

	/**
	 * Fills filteredItems with the current tab's items, then removes entries whose holdCount
	 * equals totalCount. The index steps back after a removal so the following entry is still
	 * checked.
	 */
	private void loadItemGroup(int index) {
		ResourceBank.collectItems(itemTypeGroups[index], this.filteredItems, 5);
		for (int i = 0; i < this.filteredItems.size(); i++) {
			MenuItem item;
			if ((item = ResourceBank.getItem(((Key) this.filteredItems.elementAt(i)).value)).holdCount == item.totalCount){
				this.filteredItems.removeElementAt(i--);
			} else if (item.count > 4) {
				item.type = -1;
				ResourceBank.saveItem(item);
			}
		}

	}

	/**
	 * Lists the hero's skills and greys out those whose cost in values[2] exceeds current stat 5,
	 * plus every skill when the hero is dodged or the skill's count is above 23.
	 */
	private void loadConsumables(StatSource player) {
		ResourceBank.assignItems(player.skillIds, this.consumables, 5);
		for (int i = 0; i < this.consumables.size(); i++) {
			MenuItem skill = ResourceBank.getItem(((Key) this.consumables.elementAt(i)).value);
			// skills the player cannot use right now are marked as disabled
			if (skill.values[2] > player.getStat(5, 0)) {
				skill.type = -1;
				ResourceBank.saveItem(skill);
			}
			if (player.dodged || skill.count > 23) {
				skill.type = -1;
				ResourceBank.saveItem(skill);
			}
		}

	}

	/**
	 * Mode 0 keeps every hero, 1 only those not dodged, and 2 only dodged ones. The selection
	 * marker is reset on each hero added.
	 */
	private void loadHeroesByMode(int mode) {
		this.heroList.removeAllElements();
		for (int i = 0; i < this.game.items.size(); i++) {
			StatSource stat = (StatSource) this.game.items.elementAt(i);
			if ((mode == 0) || ((mode == 1) && (!stat.dodged)) || ((mode == 2) && (stat.dodged))) {
				stat.selected = -1;
				this.heroList.addElement(stat);
			}
		}
	}

	/**
	 * Input runs only on the first frame a key goes down. The navigator's current row type selects
	 * the handler, and action 2 and 3 are confirm and back as used below.
	 */
	public final void update() {
		if (this.game.keys.firstDownKey()) {
			int action = this.navigator.getAction();
			int type = this.navigator.getType(this.navigator.index);
			int value = this.navigator.getValue(this.navigator.index);
			Object obj = this.navigator.getObject(this.navigator.index);
			boolean changed = false;
			switch (type) {
			default:
				break;

			case 0:
				if (action == 2) {
					switch (value) {
					case 1:
					default:
						break;

					case 5:
						// Save and load both refresh the three slot captions; slotNames is read
						// from index 1 because slots are numbered 1 to 3.
						this.slotLabels[0] = GameUtils.readString(this.game.slotNames[1]);
						this.slotLabels[1] = GameUtils.readString(this.game.slotNames[2]);
						this.slotLabels[2] = GameUtils.readString(this.game.slotNames[3]);
						break;

					case 7:
						this.listScrollState = 1;
						break;

					case 4:
						loadItemGroup(this.selectedTab);
						break;

					case 3:
						loadConsumables((StatSource) this.game.items.elementAt(this.selectedTarget));
						break;

					case 2:
						refreshEquipSlots((StatSource) this.game.items.elementAt(this.selectedHero));
						break;

					case 6:
						this.slotLabels[0] = GameUtils.readString(this.game.slotNames[1]);
						this.slotLabels[1] = GameUtils.readString(this.game.slotNames[2]);
						this.slotLabels[2] = GameUtils.readString(this.game.slotNames[3]);
						break;

					case 8:
						// Without sound support the volume list is never opened and the view steps
						// back at once.
						if (GameConfig.soundSupported) {
							this.navigator.setState(11, GameCanvas.volumeLevel);
						} else {
							this.game.showMessage(-1, 0, "\u4e0d\u652f\u6301\u97f3\u4e50", null, true);
							this.navigator.backRequest = 1;
						}
						break;
					}
				}
				if (action == 3) {
					this.game.enterScene(4, 0);
				}
				break;

			case 1:
				changed = false;
				// Keys 4 and 5 cycle the hero with wraparound. Keys are cleared so a held key
				// moves only one step.
				if (KeyState.isKeyDown(4)) {
					if (--this.selectedHero < 0) {
						this.selectedHero = this.game.items.size() - 1;
					}
					changed = true;
				} else if (KeyState.isKeyDown(5)) {
					if (++this.selectedHero >= this.game.items.size()) {
						this.selectedHero = 0;
					}
					changed = true;
				}
				if (changed) {
					KeyState.clearKeys();
					refreshEquipSlots((StatSource) this.game.items.elementAt(this.selectedHero));
				}
				if (action == 2) {
					// Gear for the chosen slot, filtered to this hero's job or job 0, with an
					// unequip row always placed first so the list is never empty.
					this.categoryIndex = value;
					StatSource owner = (StatSource) this.game.items.elementAt(this.selectedHero);
					ResourceBank.collectItems(this.categoryGroups[this.categoryIndex], this.categoryItems, -1);
					for (int l = 0; l < this.categoryItems.size(); l++) {
						MenuItem candidate = ResourceBank.getItem(((Key) this.categoryItems.elementAt(l)).value);
						short requiredJob = candidate.values[1];
						// drop gear for another job and gear with nothing left to equip
						if (requiredJob != 0 && requiredJob != owner.jobId || candidate.holdCount == candidate.totalCount) {
							this.categoryItems.removeElementAt(l--);
						}
					}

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
					this.navigator.setState(type, 0);
					loadItemGroup(this.selectedTab);
				}
				if (action == 2) {
					MenuItem menuitem = (MenuItem) obj;
					// Bit 0 of count means the item hits the whole party: the hero list below is
					// then shown without a single pick. Bit 1 picks dodged heroes instead of
					// active ones.
					this.navigator.visible_[this.navigator.index + 1] = menuitem.count % 2 > 0;
					if (menuitem.count % 4 > 1) {
						loadHeroesByMode(2);
					} else {
						loadHeroesByMode(1);
					}
					// If no hero fits, step back instead of opening an empty list.
					if (this.heroList.size() < 1) {
						this.navigator.backRequest = 1;
					}
				}
				break;

			case 3:
				changed = false;
				if (KeyState.isKeyDown(4)) {
					if (--this.selectedTarget < 0) {
						this.selectedTarget = this.game.items.size() - 1;
					}
					changed = true;
				} else if (KeyState.isKeyDown(5)) {
					if (++this.selectedTarget >= this.game.items.size()) {
						this.selectedTarget = 0;
					}
					changed = true;
				}
				if (changed) {
					KeyState.clearKeys();
					this.navigator.setState(type, 0);
					loadConsumables((StatSource) this.game.items.elementAt(this.selectedTarget));
				}
				if (action == 2) {
					MenuItem skillItem = (MenuItem) obj;
					this.navigator.visible_[this.navigator.index + 1] = skillItem.count % 2 > 0;
					if (skillItem.count % 4 > 1) {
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
				StatSource wearer = (StatSource) this.game.items.elementAt(this.selectedHero);
				if (action == 2) {
					MenuItem gear = (MenuItem) obj;
					// Value 0 is the unequip row; it only acts if the slot holds something.
					if (value > 0) {
						wearer.equip(gear, true);
					} else if (wearer.equips[this.categoryIndex] > 0) {
						wearer.equip(ResourceBank.getItem(wearer.equips[this.categoryIndex]), false);
					}
					refreshEquipSlots(wearer);
					this.navigator.backRequest = 1;
				}
				if (action == 3) {
					refreshEquipSlots(wearer);
				}
				break;

			case 5:
				if (action == 2) {
					// The hero list sits right after the item or skill list that opened it, so the
					// row before it tells which one was used.
					int sourceType = this.navigator.getType(this.navigator.index - 1);
					MenuItem usedItem = (MenuItem) this.navigator.getObject(this.navigator.index - 1);
					boolean used = false;
					boolean special = false;
					if (sourceType == 2) {
						if (usedItem.count % 2 > 0) {
							for (int j2 = 0; j2 < this.heroList.size(); j2++) {
								boolean flag = ((StatSource) this.heroList.elementAt(j2)).applyAttack(usedItem);
								if (flag) {
									used = flag;
								}
							}

						} else {
							used = ((StatSource) obj).applyAttack(usedItem);
						}
						// Item 101 is always consumed and sets the quest flag, even when nothing
						// else took effect.
						if (usedItem.id == 101) {
							special = true;
							this.game.questFlag = true;
						}
						if (used || special) {
							ResourceBank.adjustItemCount(usedItem.id, -1);
						} else if (!used) {
							this.game.showMessage(-1, -1, "\u4e0d\u9700\u4f7f\u7528", null, true);
						}
						loadItemGroup(this.selectedTab);
					} else {
						StatSource caster;
						(caster = (StatSource) this.game.items.elementAt(this.selectedTarget)).setStat(5, 0, -usedItem.values[2], false);
						if (usedItem.count % 2 > 0) {
							for (int l1 = 0; l1 < this.heroList.size(); l1++) {
								((StatSource) this.heroList.elementAt(l1)).applyItem(caster, usedItem);
							}

						} else {
							((StatSource) obj).applyItem(caster, usedItem);
						}
						loadConsumables(caster);
					}
					this.navigator.backRequest = 1;
				}
				break;

			case 6:
				if (action == 2) {
					if (value == 0) {
						// Only confirm rows deeper than two levels act; the parent two rows up is
						// the save or load menu entry and decides which action runs.
						if (this.navigator.index > 1) {
							int parentValue;
							if ((parentValue = this.navigator.getValue(this.navigator.index - 2)) == 6) {
								String message;
								if ((message = this.game.readSave(this.archiveSlot, (DataInputStream) null)) != null) {
									this.game.showMessage(-1, 0, message, null, true);
									// Only this exact message means the load failed; any other
									// non-null text is shown and then the game restarts from the
									// loaded state.
									if (message.equals("\u65e0\u6548\u5b58\u6863")) {
										this.navigator.backRequest = 1;
									} else {
										this.game.enterFight(new String[] { "reset" }, false);
									}
								}
							} else if (parentValue == 5) {
								String error;
								if ((error = this.game.writeSave(this.archiveSlot, (DataOutputStream) null)) == null) {
									this.game.showMessage(-1, 0, "\u5b58\u6863\u6210\u529f", null, true);
									// archiveSlot is 1-based while slotLabels is 0-based.
									this.slotLabels[this.archiveSlot - 1] = GameUtils.readString(this.game.slotNames[this.archiveSlot]);
									this.navigator.backRequest = 1;
									this.navigator.getAction();
								} else {
									this.game.showMessage(-1, 0, error, null, true);
									this.navigator.backRequest = 1;
									this.navigator.getAction();
								}
							}
						} else {
							this.game.sceneReady.update();
						}
					} else {
						this.navigator.backRequest = 1;
					}
				}
				break;

			case 7:
				if (KeyState.isKeyDown(4)) {
					if (--this.selectedItem < 0) {
						this.selectedItem = this.game.items.size() - 1;
					}
					KeyState.clearKeys();
				} else if (KeyState.isKeyDown(5)) {
					if (++this.selectedItem >= this.game.items.size()) {
						this.selectedItem = 0;
					}
					KeyState.clearKeys();
				}
				break;

			case 8:
				// Up and down start a scroll only when the timer is idle. The timer starts at 3 so
				// the first step happens on the next paint, then repeats every few frames while
				// held.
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

			case 9:
				if (action == 2) {
					// Stored 1-based so it lines up with slotNames and the save calls.
					this.archiveSlot = value + 1;
				}
				break;

			case 10:
				if (KeyState.isKeyDown(2) && this.listScrollTimer == 0) {
					this.listScrollDirection = 1;
					this.listScrollTimer = 3;
				} else if (KeyState.isKeyDown(3) && this.listScrollTimer == 0) {
					this.listScrollDirection = -1;
					this.listScrollTimer = 3;
				} else {
					this.listScrollDirection = 0;
				}
				if (this.listScrollDirection != 0) {
					this.listScrollTimer++;
					this.listScrollState = 2;
				} else {
					this.listScrollTimer = 0;
				}
				if (action == 2) {
					this.navigator.backRequest = 1;
				}
				break;

			case 11:
				if (action == 2) {
					// Volume levels 0, 1 and 2 map to 0, 33 and 66.
					MusicPlayer.setVolume(value * 0x21);
					GameCanvas.volumeLevel = value;
					if (value > 0) {
						MusicPlayer.play(this.game.musicName, this.game.musicVolume);
					} else {
						MusicPlayer.stop();
					}
					this.navigator.backRequest = 1;
				}
				break;
			}
		}
		this.frameCounter++;
	}

	public final void render(Graphics g) {
		if (GameConfig.borderMode) {
			GameConfig.applyOffset(g);
		} else if (GameConfig.offsetMode) {
			// The checkerboard background moves one pixel per frame and loops every 52 frames.
			int i = this.frameCounter % 52;
			GameUtils.drawCheckerboard(g, i - 52, i - 52);
			g.translate(GameConfig.offsetX, GameConfig.offsetY);
		}
		g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		g.setColor(2241536);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.navigator.render(this, g);
		if (GameConfig.borderMode) {
			GameConfig.clearBorders(g);
		} else if (GameConfig.offsetMode) {
			g.translate(-GameConfig.offsetX, -GameConfig.offsetY);
		}
		GameUtils.drawMenuBar(g, GameConfig.screenHeight);
	}

	public final boolean paintExtra(Graphics g, int i) {
		int k1;
		// Confirm, hero, archive and volume lists are drawn without the navigator's frame.
		if ((k1 = this.navigator.getType(i)) != 6 && k1 != 5 && k1 != 9 && k1 != 11) {
			this.navigator.drawFrame = true;
		} else {
			this.navigator.drawFrame = false;
		}
		this.navigator.highlight = false;
		if (k1 == 0) {
			Graphics g1 = g;
			InventoryScreen view = this;
			int panelHeight = view.maxRows * GameConfig.lineHeight + 20;
			short panelWidth = view.menuLeft;
			GameUtils.drawPanel(g1, 4, 2, panelWidth, panelHeight, 0);
			GameUtils.drawPanelFrame(g1, 4, 2, panelWidth, panelHeight, 0, 1);
			for (int k2 = 0; k2 < view.game.items.size(); k2++) {
				StatSource hero = (StatSource) view.game.items.elementAt(k2);
				// Each hero block is 43 pixels tall; for example, the third hero starts at y = 2 *
				// 43 + 3 = 89.
				int rowY = k2 * 43 + 3;
				SpriteFont face;
				if ((face = GameCache.getFace(hero.typeId)) != null){
					face.draw(g1, 42, rowY);
				}
				SpriteFont stateBar;
				(stateBar = ResourceBank.get("statebar")).draw(g1, 0, 75, rowY + 11);
				stateBar.draw(g1, 1, 75, rowY + 28);
				GameUtils.drawStatBar(hero, true, g1, 89, rowY + 13, 36, 3);
				GameUtils.drawStatBar(hero, false, g1, 89, rowY + 30, 36, 3);
				SpriteFont rowDigits = ResourceBank.get("statenum");
				GameUtils.drawStatNumbers(hero, true, false, g1, rowDigits, 85, rowY + 1);
				GameUtils.drawStatNumbers(hero, false, false, g1, rowDigits, 85, rowY + 19);
			}

			ResourceBank.get("gold").draw(g1, 45, view.screenHeight - 22);
			SpriteFont digits = ResourceBank.get("statenum");
			GameUtils.drawNumberWithFont(view.game.money, 0, digits, g1, 60, view.screenHeight - 14);
			g1.setClip(0, 0, view.screenWidth, view.screenHeight);
		} else if (k1 == 7) {
			int bottom = this.screenHeight - 12;
			g.setColor(6387257);
			GameUtils.drawHighlightBox(g, 6, 6, this.screenWidth - 13, this.screenHeight - 12);
			StatSource hero = (StatSource) this.game.items.elementAt(this.selectedItem);
			GameUtils.drawWrappedText(hero.name, 100, 0, 1, g, 15, 12);
			SpriteFont arrows = ResourceBank.get("menuselect");
			// The arrow animation has three phases of three frames each, moving the arrows toward
			// each other and back.
			int phase = this.frameCounter / 3 % 3;
			arrows.draw(g, 0, 3 - phase, 15);
			arrows.draw(g, 1, phase + 54, 15);
			SpriteFont flags;
			(flags = ResourceBank.get("mainflag")).draw(g, 0, 64, 7);
			flags.draw(g, 1, 64, 20);
			SpriteFont numbers = ResourceBank.get("menunumber");
			GameUtils.drawNumberWithFont(hero.getStat(0, 0), 0, numbers, g, 91, 10);
			GameUtils.drawNumberWithFont(hero.getStat(1, 0) - hero.getStat(1, 4), 0, numbers, g, 91, 23);
			SpriteFont icons = ResourceBank.get("menuflag");
			SpriteFont labels = ResourceBank.get("property");
			SpriteFont digits = ResourceBank.get("statenum");
			int rowY = 32;
			// Seven stat rows share the space below y = 32. For example, with a bottom of 148 the
			// step is (148 - 32) / 7 = 16.
			int rowStep = (bottom - 32) / 7;
			for (int row = 0; row < 7; row++) {
				icons.draw(g, row, 10, rowY);
				labels.draw(g, row, 34, rowY);
				if (row > 1) {
					int statIndex;
					// Rows 2 and 3 read stats 6 and 8, and rows 4 to 6 read stats 10 to 12. Rows 0
					// and 1 show paired values instead.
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

			return true;
		} else if (k1 == 10) {
			if (GameConfig.offsetMode){
				g.translate(-GameConfig.offsetX, -GameConfig.offsetY);
			}
			int textWidth = GameConfig.screenWidth - 7 - (this.navigator.active << 1);
			int areaHeight = GameConfig.screenHeight - 3 - (this.navigator.active << 1);
			int left = this.navigator.active + 6;
			int top = this.navigator.active + 2;
			int right = left + textWidth + 2;
			int visibleLines = areaHeight / GameConfig.lineHeight;
			// The state is forced to 1 each paint, so the full panel and scroll bar are always
			// redrawn.
			this.listScrollState = 1;
			int totalLines;
			if (this.listScrollState == 1) {
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				GameUtils.drawPanel(g, 4, 2, GameConfig.screenWidth - 8, GameConfig.screenHeight - 5, 0);
				totalLines = GameUtils.drawWrappedText(this.listScrollLabel, textWidth - 4, -this.listScrollOffset, visibleLines, g, left, top + 4);
			} else {
				totalLines = GameUtils.drawWrappedText(this.listScrollLabel, textWidth - 4, 99, visibleLines, g, left, top + 4);
			}
			if (this.listScrollTimer > 3) {
				this.listScrollOffset += this.listScrollDirection;
				// The offset is clamped between visibleLines - totalLines and 0. For example, with
				// 30 lines and 10 visible it stays in -20 to 0.
				if (this.listScrollOffset < visibleLines - totalLines) {
					this.listScrollOffset = visibleLines - totalLines;
				}
				if (this.listScrollOffset > 0) {
					this.listScrollOffset = 0;
				}
				this.listScrollTimer = 1;
			}
			if (this.listScrollState == 1) {
				// scroll bar
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(8022606);
				g.fillRect(right - 5, top, 3, areaHeight);
				g.setColor(16573337);
				// The bar is sized and placed in proportion to the visible lines. When it ends
				// within 2 pixels of the bottom, it is stretched to close the rounding gap.
				int barTop = -this.listScrollOffset * areaHeight / totalLines;
				int barHeight = visibleLines * areaHeight / totalLines;
				if (Math.abs(barTop + barHeight - areaHeight) < 2) {
					barHeight = areaHeight - barTop;
				}
				g.fillRect(right - 5, top + barTop, 3, barHeight);
			}
			GameUtils.drawPanelFrame(g, 4, 2, GameConfig.screenWidth - 8, GameConfig.screenHeight - 5, 0, 0);
			if (this.listScrollState > 0) {
				this.listScrollState--;
			}
			if (GameConfig.offsetMode){
				g.translate(GameConfig.offsetX, GameConfig.offsetY);
			}
			return true;
		} else if (k1 == 1) {
			// The equip, skill and item views change the navigator's cell size while they paint.
			// The separator line is drawn below the header and three text rows.
			this.navigator.cellSize = 33;
			g.setColor(6387257);
			GameUtils.drawHighlightBox(g, 6, 6, this.screenWidth - 13, this.screenHeight - 12);
			StatSource hero = (StatSource) this.game.items.elementAt(this.selectedHero);
			GameUtils.drawWrappedText(hero.name, 100, 0, 1, g, 15, 12);
			SpriteFont arrows = ResourceBank.get("menuselect");
			int phase = this.frameCounter / 3 % 3;
			arrows.draw(g, 0, 3 - phase, 15);
			arrows.draw(g, 1, phase + 54, 15);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(2241536);
			int lineY = this.navigator.cellSize + 3 * GameConfig.lineHeight + this.navigator.menuLeft + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (k1 == 3) {
			this.navigator.cellSize = 33;
			g.setColor(6387257);
			GameUtils.drawHighlightBox(g, 6, 6, this.screenWidth - 13, this.screenHeight - 12);
			StatSource hero = (StatSource) this.game.items.elementAt(this.selectedTarget);
			GameUtils.drawWrappedText(hero.name, 100, 0, 1, g, 15, 12);
			SpriteFont arrows = ResourceBank.get("menuselect");
			int phase = this.frameCounter / 3 % 3;
			arrows.draw(g, 0, 3 - phase, 15);
			arrows.draw(g, 1, phase + 54, 15);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(2241536);
			int lineY = this.navigator.cellSize + 3 * GameConfig.lineHeight + this.navigator.menuLeft + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (k1 == 2) {
			this.navigator.cellSize = 33;
			g.setColor(6387257);
			GameUtils.drawHighlightBox(g, 6, 31, this.screenWidth - 13, this.screenHeight - 37);
			SpriteFont border = ResourceBank.get("goodborder");
			// Vertically centres the tab captions within the border sprite.
			int tabY = (border.getHeight() - GameConfig.lineHeight) / 2;
			for (int tab = 0; tab < this.itemTypeGroups.length; tab++) {
				int tabX = tab * 42;
				int labelWidth = this.categoryLabels[tab].length() * GameConfig.charWidth;
				if (tab == this.selectedTab) {
					GameUtils.drawButtonFrame(g, tabX + 2, tabY + 0, (GameConfig.charWidth << 1) + 4);
					GameUtils.drawWrappedText(this.categoryLabels[tab], labelWidth, 0, 1, g, tabX + 6, tabY + 0);
				} else {
					GameUtils.drawWrappedText(this.categoryLabels[tab], labelWidth, 0, 1, g, tabX + 6, tabY + 0);
				}
				int textWidth = GameUtils.stringWidth(this.categoryLabels[tab]);
				int inset;
				// The border is shifted left by half the difference between its width and the
				// caption width, but never to the right.
				int borderX = tabX + 6 - ((inset = (border.getWidth() - textWidth) / 2) > 0 ? inset : 0);
				border.getHeight();
				border.draw(g, borderX, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			g.setColor(2241536);
			int lineY = this.navigator.cellSize + 3 * GameConfig.lineHeight + this.navigator.menuLeft + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (k1 == 4) {
			this.navigator.cellSize = 14;
			g.setColor(6387257);
			GameUtils.drawHighlightBox(g, 6, 10, this.screenWidth - 13, this.screenHeight - 16);
			g.setColor(2241536);
			int lineY = this.navigator.cellSize + this.detailRows * GameConfig.lineHeight + this.navigator.menuLeft + 2;
			g.drawLine(6, lineY, this.screenWidth - 7, lineY);
			g.drawLine(6, lineY + 1, this.screenWidth - 7, lineY + 1);
			return false;
		} else if (k1 == 8) {
			int lineCount = GameConfig.viewHeight / GameConfig.lineHeight;
			int left = this.navigator.active + 6;
			int top = this.navigator.active + 2;
			int textWidth = this.screenWidth - 7 - (this.navigator.active << 1);
			int areaHeight = this.screenHeight - top - this.navigator.active;
			int right = left + textWidth + 2;
			int visibleLines = areaHeight / GameConfig.lineHeight;
			this.helpScrollState = 1;
			int totalLines;
			if (this.helpScrollState == 1) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				GameUtils.drawPanel(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
				totalLines = GameUtils.drawWrappedText(this.helpText, textWidth - 4, -this.helpScrollOffset, lineCount, g, left, top - 1);
			} else {
				totalLines = GameUtils.drawWrappedText(this.helpText, textWidth - 4, 99, lineCount, g, left, top - 1);
			}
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
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(8022606);
				g.fillRect(right - 5, top, 3, areaHeight);
				g.setColor(16573337);
				int barTop = -this.helpScrollOffset * areaHeight / totalLines;
				int barHeight = visibleLines * areaHeight / totalLines;
				if (Math.abs(barTop + barHeight - areaHeight) < 2) {
					barHeight = areaHeight - barTop;
				}
				// Keeps the bar within the track if the text has fewer lines than the visible
				// area.
				if (barHeight > areaHeight) {
					barHeight = areaHeight;
				}
				g.fillRect(right - 5, top + barTop, 3, barHeight);
			}
			GameUtils.drawPanelFrame(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
			if (this.helpScrollState > 0) {
				this.helpScrollState--;
			}
			return true;
		}
		return false;
	}

	public final boolean onEvent(Graphics g, int i, Object obj, int j, int k) {
		int l;
		if ((l = this.navigator.getType(i)) == 0) {
			return false;
		}
		if (l == 1) {
			MenuItem item = (MenuItem) obj;
			SpriteFont icons = ResourceBank.get("itemicon");
			g.setColor(0xffffff);
			int textX = icons.getWidth() + 3;
			// The shared empty slot has no icon, so only its blank name is drawn.
			if (item != this.emptyItem) {
				ResourceBank.get("itemicon").draw(g, item.values[0], j + textX - icons.getWidth(), k + 1);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			GameUtils.drawWrappedText(item.name, 100, 0, 1, g, j + textX, k);
			return true;
		}
		if (l == 4 && ((MenuItem) obj).name.equals(this.unequipLabel)) {
			SpriteFont unequipIcon;
			(unequipIcon = ResourceBank.get("unlade")).draw(g, j, k + 1);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			GameUtils.drawWrappedText(((MenuItem) obj).name, 999, 0, 99, g, j + GameConfig.charWidth, k);
			return true;
		}
		if (l == 3) {
			MenuItem skill;
			// Only greyed skills are drawn here in the muted colour. Returning false leaves the
			// other rows to default drawing.
			if ((skill = (MenuItem) obj) != null && skill.type == -1) {
				short[] values = skill.values;
				int textOffset = 0;
				if (values != null) {
					ResourceBank.get("itemicon").draw(g, values[0], j - 1, k + 1);
					textOffset = ResourceBank.get("itemicon").getWidth() + 2;
				}
				if (GameConfig.altColors){
					g.setColor(8623288);
				} else{
					g.setColor(1976379);
				}
				FontRenderer.drawString(g, skill.name, j + textOffset, k, GameConfig.altColors);
				return true;
			}
			return false;
		}
		return false;
	}

	public final void onEvent(Graphics g, int i, Object obj, int j, int k, int l) {
		int action;
		if ((action = this.navigator.getType(i)) == 2 || action == 3 || action == 4) {
			MenuItem item = (MenuItem) obj;
			// The count drawn for items and gear is holdCount minus totalCount; skills show their
			// cost from values[2] instead.
			int remaining = item.holdCount - item.totalCount;
			int numberX = this.navigator.width - this.navigator.leftMargin - 6;
			if (action == 2 || action == 4) {
				if (!item.name.equals(this.unequipLabel)) {
					GameUtils.drawNumber(remaining, false, 2, g, k + numberX, l);
					return;
				}
			} else {
				GameUtils.drawNumber(item.values[2], false, 2, g, k + numberX, l);
			}
		} else {
			if (action == 5) {
				StatSource hero = (StatSource) obj;
				SpriteFont stateBar = ResourceBank.get("statebar");
				k += GameConfig.charWidth * 3 - 2;
				stateBar.draw(g, 0, k, l + 1);
				stateBar.draw(g, 1, k, l + 9);
				GameUtils.drawStatBar(hero, true, g, k + 14, l + 3, 36, 3);
				GameUtils.drawStatBar(hero, false, g, k + 14, l + 11, 36, 3);
				g.setColor(0xffffff);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			// A slot caption is drawn only when that slot's entry in slotNames is positive; j + 1
			// maps the row to its 1-based slot.
			if (action == 9 && (int) this.game.slotNames[j + 1] > 0) {
				GameUtils.drawWrappedText(this.slotLabels[j], 104, 0, 9, g, k + 65, l);
			}
		}
	}

	/**
	 * Lets the item or skill list stay drawn under an open hero list, and the main menu under
	 * confirm, archive or volume lists. Otherwise only the focused list is handled.
	 */
	public final boolean canHandleKey(int i) {
		int j = this.navigator.getType(this.navigator.index);
		int k;
		if ((k = this.navigator.getType(i)) == 2 || k == 3) {
			if (j == 5) {
				return true;
			}
		}
		if (k == 0 && (j == 6 || j == 9 || j == 11)) {
			return true;
		}
		if (i == this.navigator.index) {
			return true;
		} else {
			return false;
		}
	}

	private ListView navigator;
	private Vector menuItems;
	private int screenWidth = GameConfig.viewWidth;
	private int screenHeight = GameConfig.viewHeight;
	private Vector tipOptions;
	private Vector equipSlots;
	private Vector filteredItems;
	private Vector consumables;
	private Vector categoryItems;
	private Vector heroList;
	private Vector confirmButtons;
	private Vector tabOptions;
	private Vector dropOptions;
	private Vector archiveSlots;
	private String slotLabels[];
	private Vector volumeOptions;
	private int selectedItem;
	private int selectedHero;
	private int selectedTab;
	private int selectedTarget;
	private short maxRows;
	private short cellSize;
	private short menuLeft;
	private short detailRows;
	private short itemTypeGroups[][];
	private short categoryGroups[][];
	private MenuItem emptyItem;
	private String unequipLabel;
	private MenuItem unequipItem;
	private int categoryIndex;
	private String menuLabels[];
	private int frameCounter;
	private int helpScrollOffset;
	private int helpScrollDirection;
	private int helpScrollTimer;
	private int helpScrollState;
	private String helpText;
	private int archiveSlot;
	private String categoryLabels[];
	private String listScrollLabel;
	private int listScrollOffset;
	private int listScrollDirection;
	private int listScrollTimer;
	private int listScrollState;
}
