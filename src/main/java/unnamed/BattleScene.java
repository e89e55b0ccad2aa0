/*
 * Runs a turn-based battle screen. Fighters are added through addFighter, then onActivate(true)
 * swaps the field map's images for the battle map, the effect table, the UI images and the fighter
 * sprites, and places each fighter on its side; onActivate(false) reverses all of it and restores
 * the saved music. Each update frame first drains the top-bar log, the pre-battle messages and the
 * banner. When no action is running, it then recounts both sides and picks the next actor by turn
 * gauge, so the command menu or the enemy script can start an action through applyCommand. While
 * an action runs, runPhase plays its effect frame by frame, applies the result and hands the turn
 * back through phase 4. render draws the backdrop, fighters and effects row by row, then the party
 * panel, banner and menu, and the public paint methods supply the battle-specific parts of the
 * menu levels and rows.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Scene
{
    /**
     * One-shot visual request, usually set from an effect frame's value. 2 shakes the backdrop, 3
     * to 6 flash the whole screen for one frame, 7 to 10 toggle the backdrop and choose the fill
     * colour, and 11 and 12 toggle focusMode. render puts it back to 0 once the request has been
     * handled.
     */
    private int screenState;
    /**
     * Counts render frames since the last setScreenState call; the backdrop shake uses it to step
     * through the offset pairs.
     */
    private int frameTick;
    /**
     * Item kinds handed to GameDataStore.collectItems when the item command is chosen.
     */
    private static final short[] ITEM_KINDS = {0, 1, 2, 3, 4, 5};
    /**
     * Record number in /mapdata.bin. It is read with Integer.parseInt, so it must hold a decimal
     * number before onActivate(true) runs, or that call throws.
     */
    public String mapIndex;
    /**
     * Row-major tile bytes of the battle map, mapWidth * mapHeight long; filled on entering and
     * dropped on leaving.
     */
    private byte[] mapTiles;
    private int mapWidth;
    private int mapHeight;

    /**
     * Messages shown one per idle frame through the game's message box once the banner is empty;
     * nothing else advances until they are gone.
     */
    public RingBuffer preBattleMessages;
    /**
     * Messages shown one per idle frame after the victory summary and before experience is handed
     * out.
     */
    public RingBuffer postBattleMessages;
    /**
     * Every fighter in the order addFighter received it. A fighter's slot is its index here, and
     * applyCommand and findFighterSlot use that slot as a target id.
     */
    private RingBuffer fighterList = new RingBuffer(10);
    /**
     * Live number of party fighters still taking part. addFighter raises it, the turn refresh in
     * update lowers it for knocked-out or fled fighters, and a successful escape sets it to 0.
     * Together with enemyCount it decides when the battle ends.
     */
    private int partyCount;
    private int enemyCount;
    private Vector commandList;
    private Vector skillList;
    private Vector itemList;
    private Vector targetList;
    private Vector blankList;
    /**
     * Top y of the command menu, leaving room for four text rows plus 5 px at the bottom of the
     * view.
     */
    private final short menuY;
    /**
     * Menu levels come from lists in this order: commands, skills, items, targets; getType(level)
     * returns that list number, which runCommandMenu switches on.
     */
    private ListView commandMenu;

    // battlefield layout
    private int statusBarHeight;
    private int fieldTop;
    private int fieldBottom;
    private int rowHeight;
    private int rowGap;
    private short sideMargin;
    private short[] enemySlots;
    private short[] partySlots;

    /**
     * Fighter whose command is being chosen. resetTurnState clears it as soon as an action starts,
     * and render shows the menu only while it is set.
     */
    private Fighter currentActor;
    /**
     * Fighter carrying out the running action. It stays set through the effect and result steps
     * after currentActor is cleared, and drawFighters and runPhase read it.
     */
    private Fighter actingFighter;
    /**
     * Set by a successful escape roll; the end-of-battle code reads it to pick the escape result.
     */
    private boolean escaped;
    /**
     * Once set, update only waits for the banner to empty and then lowers game.pendingSteps.
     */
    private boolean battleOver;

    /**
     * 0 while a command is chosen, 1 attack, 2 skill, 3 item and 4 the wrap-up after the result;
     * phaseArg holds the skill or item id for phases 2 and 3.
     */
    private int phase;
    private int phaseArg;
    /**
     * Queued one-line notices. Each one stays in the top bar for 10 update frames, and battle
     * logic pauses while it is shown.
     */
    private RingBuffer messageLog;
    /**
     * Lines for the four-line box at the bottom. While it holds anything, update does nothing
     * else, and a key press drops up to four lines at a time.
     */
    private RingBuffer banner;
    private String topBarText;

    /**
     * Targets of the running action in fighterList order. actionResults holds one result per entry
     * at the same index.
     */
    private Vector selectedFighters;
    private int[] actionResults;
    /**
     * Track that was playing before the battle, restored on leave.
     */
    private String savedMusic;
    /**
     * Last menu selection, indexed by the fighter's position in game.players and by menu type;
     * allocated as 4 x 5 on entry.
     */
    private int[][] lastSelections;

    // screen shake offsets, x/y pairs
    private static byte[] SHAKE_OFFSETS = {-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
    /**
     * Records of the current effect frame, 5 bytes each, as read by drawEffects.
     */
    private byte[] effectFrames;
    /**
     * Effect placement mode: 0 places the effect around the first target, and other values use
     * fixed side positions or drawX and drawY.
     */
    private int effectMode;
    /**
     * 0 anchors effect coordinates to the first target's sprite; other values use the target's
     * position or draw offset.
     */
    private int effectAnchor;
    /**
     * Frames left for the current top-bar notice; update returns early while it is above 0.
     */
    private int messageTimer;
    /**
     * Counts update frames and drives the panel blink, the banner marker bounce and the target
     * cursor bob.
     */
    private int animTick;
    /**
     * Index of the next effect frame. runPhase advances it, and update resets it whenever no
     * effect is running.
     */
    private int effectTick;
    /**
     * When set, update restarts the battle track once the pre-battle messages are gone.
     */
    private boolean replayMusic;
    /**
     * Toggled by screen states 7 to 10. While set, render skips the map backdrop and leaves only
     * the fill colour.
     */
    private boolean backdropHidden;
    /**
     * Last fill state from 7 to 10, choosing the colour render clears the screen with.
     */
    private int fillState;
    /**
     * 1 hides the acting fighter and 2 hides the acting fighter's whole side; applyCommand resets
     * it to 0.
     */
    private int focusMode;
    /**
     * 0 uses the menu, 1 attacks automatically and 2 tries to escape every party turn; a key press
     * toggles each mode.
     */
    private int autoMode;
    /**
     * Step of the revive-on-defeat flow: 0 before the payment request and 1 while waiting for its
     * outcome.
     */
    private int reviveStep;
    /**
     * Trigger index of a level cap found at victory, or -1; it decides whether experience is
     * applied and which trigger is passed to startPayment.
     */
    private int levelCapTrigger;
    /**
     * Side sizes captured on entry. Slot lookups use them instead of the live counts, so fighters
     * keep their positions after others fall.
     */
    private int enemyTeamSize;
    private int partyTeamSize;
    /**
     * Counts wind-up frames of an attack: update sets it to 1, and runPhase holds the effect back
     * until it reaches 7.
     */
    private int attackDelay;
    /**
     * Set whenever the map must be drawn into the back buffer again; drawBackground clears it
     * after drawing.
     */
    private boolean mapDirty;

    private static String[] COMMAND_NAMES = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9003\u8dd1"};

    /**
     * Experience won in the battle just ended. It is handed out on the next turn refresh and then
     * zeroed.
     */
    private int expGained;
    /**
     * Names of the effect sprites that loadEffects loaded itself. drawEffects draws only these,
     * and clearEffects removes only these.
     */
    private RingBuffer loadedEffects;
    /**
     * Set on the first runPhase call of an action and cleared whenever no effect runs, so effect
     * sprites load once per action.
     */
    private boolean effectStarted;
    /**
     * Set when applyCommand has already loaded the attack effect, so runPhase does not load it
     * again.
     */
    private boolean effectLoaded;

    public BattleScene(ScriptGame game)
    {
        super(game);
        this.preBattleMessages = new RingBuffer(20);
        this.postBattleMessages = new RingBuffer(20);
        this.commandList = new Vector();
        this.skillList = new Vector();
        this.itemList = new Vector();
        this.targetList = new Vector();
        this.blankList = new Vector();
        // The menu sits above four text rows: for example, with viewH 208 and rowHeight 16 it
        // starts at 208 - 64 - 5 = 139.
        this.menuY = (short)(Screen.viewH - 4 * Screen.rowHeight - 5);
        this.commandMenu = new ListView(new Vector[]{this.commandList, this.skillList, this.itemList, this.targetList}, new short[][]{{34, 4, 0, 1, 1, 4, this.menuY}, {116, 4, 0, 1, 0, 6, this.menuY}, {116, 4, 0, 1, 0, 6, this.menuY}, {127, 3, 0, 1, 0, 45, this.menuY}});
        this.statusBarHeight = 20;
        // The battlefield runs from just below the top text bar down to 10 px above the party
        // panel.
        this.fieldTop = Screen.lineHeight + 4;
        this.fieldBottom = Screen.viewH - this.statusBarHeight - 10;
        this.rowHeight = 52;
        // Half of the space left after one 52 px row, so three row centres fit at fieldBottom,
        // fieldBottom - rowGap and fieldBottom - 2 * rowGap. For example, with fieldTop 20 and
        // fieldBottom 178, rowGap is (178 - 20 - 52) / 2 = 53.
        this.rowGap = (this.fieldBottom - this.fieldTop - this.rowHeight) / 2;
        this.sideMargin = 20;
        // Six x/y pairs, read at index count * count - count + 2 * slot. One fighter uses pair 0
        // (middle row), two fighters use pairs 1 and 2 (top and bottom), and three use pairs 3 to
        // 5 (top, middle pushed 4 px out, bottom). For example, the third of three enemies reads
        // index 9 - 3 + 4 = 10.
        this.enemySlots = new short[]{(short)(sideMargin - 4), (short)(fieldBottom - rowGap), sideMargin, (short)(fieldBottom - 2 * rowGap), sideMargin, (short)fieldBottom, sideMargin, (short)(fieldBottom - 2 * rowGap), (short)(sideMargin - 4), (short)(fieldBottom - rowGap), sideMargin, (short)fieldBottom};
        // This table mirrors enemySlots against the right edge (viewW - sideMargin). The outer slots
        // are pushed 4 px further out, and the y values are the same row positions.
        this.partySlots = new short[]{(short)(Screen.viewW - sideMargin + 4), (short)(fieldBottom - rowGap), (short)(Screen.viewW - sideMargin), (short)(fieldBottom - 2 * rowGap), (short)(Screen.viewW - sideMargin), (short)fieldBottom, (short)(Screen.viewW - sideMargin), (short)(fieldBottom - 2 * rowGap), (short)(Screen.viewW - sideMargin + 4), (short)(fieldBottom - rowGap), (short)(Screen.viewW - sideMargin), (short)fieldBottom};
        this.messageLog = new RingBuffer(30);
        this.banner = new RingBuffer(20);
        this.selectedFighters = new Vector(4);
        this.actionResults = new int[4];
        // -1 means no level cap is pending.
        this.levelCapTrigger = -1;
        // Forces the first drawBackground call to draw the tiles.
        this.mapDirty = true;
        this.loadedEffects = new RingBuffer(20);
        GameUtils.fillMenuItems(this.commandList, COMMAND_NAMES, null, new int[]{3, 1, 2, -1});
        // Holds one empty entry.
        GameUtils.fillMenuItems(this.blankList, new String[]{""}, null, new int[]{-1});
        this.commandMenu.margin = 2;
    }

    /**
     * entering true sets the battle up and false tears it down. Fighters must already have been
     * added through addFighter, because placement uses the counts they raised.
     */
    public final void onActivate(boolean entering)
    {
        TileMap map;
        Actor actor;
        Fighter fighter;
        if(entering)
        {
            // The current track is saved before stopping so that leaving can restore it.
            this.savedMusic = MusicPlayer.getCurrentTrack();
            MusicPlayer.stop();
        }

        if(entering)
        {
            // The back buffer is released while field images are removed, and it is created again
            // on leave before the field scene is marked for a full redraw.
            GameUtils.releaseBackBuffer();
        }
        else
        {
            GameUtils.createBackBuffer();
            this.game.scene.needsRedraw = true;
        }

        if(entering)
        {
            // Frees the field map image, faces and every field sprite so the battle assets have
            // room.
            GameDataStore.removeNode(this.game.scene.imageName);
            FaceCache.clearCache();
            map = this.game.scene;

            for(int i = 0; i < map.sprites.size(); ++i)
            {
                actor = (Actor)map.sprites.elementAt(i);
                GameDataStore.removeNode(actor.spriteName);
            }

            // The record holds two ints for width and height, one byte that is skipped, then width
            // * height tile bytes. A read failure is only printed, so mapTiles may be left partly
            // filled.
            GameUtils.openResource("/mapdata.bin", Integer.parseInt(this.mapIndex));
            DataInputStream in = GameUtils.resourceStream;

            try
            {
                this.mapWidth = in.readInt();
                this.mapHeight = in.readInt();
                in.readByte();
                this.mapTiles = new byte[this.mapWidth * this.mapHeight];
                in.readFully(this.mapTiles, 0, this.mapWidth * this.mapHeight);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            GameUtils.closeResource();
        }
        else
        {
            // Leaving drops the effect sprites and the tile array before the field sprites are
            // reloaded.
            this.clearEffects();
            this.mapTiles = null;
            System.gc();
            map = this.game.scene;

            for(int i = 0; i < map.sprites.size(); ++i)
            {
                actor = (Actor)map.sprites.elementAt(i);
                int widthHint = actor.frameWidth;
                int heightHint = actor.frameHeight;
                // A negative frameWidth is passed on, negated, as the load flag; otherwise width
                // and height give the frame size.
                if(widthHint < 0)
                {
                    GameDataStore.loadNodeWithFlag("/sprite.bin", actor.spriteName, -widthHint);
                }
                else
                {
                    GameDataStore.loadNodeSized("/sprite.bin", actor.spriteName, widthHint, heightHint);
                }
            }

            System.gc();
            // The field map image is loaded back in 16 x 16 frames.
            GameDataStore.loadNodeSized("/mappic.bin", this.game.scene.imageName, 16, 16);
        }

        System.gc();
        this.mapDirty = true;
        if(entering)
        {
            // The effect table is read from /effect.bin only the first time; later battles reuse
            // GameDataStore.effectData.
            if(GameDataStore.effectData == null)
            {
                GameUtils.openResource("/effect.bin", -1);
                GameDataStore.loadEffects(GameUtils.resourceStream);
                GameUtils.closeResource();
                System.gc();
            }

            // Cursor, numbers, bar background, miss marker and menu font images used by the battle
            // UI; leaving removes these and a few more names.
            GameDataStore.loadNodeWithFlag("/other/23.png", "cursor", 2);
            GameDataStore.loadNodeWithFlag("/other/43.png", "subhp", 10);
            System.gc();
            GameDataStore.loadNodeWithFlag("/other/36.png", "fightnums", 10);
            GameDataStore.loadNode("/other/37.png", "barback");
            GameDataStore.loadNode("/other/52.png", "miss");
            System.gc();
            GameDataStore.loadNodeSized("/other/38.png", "menufont", 23, 14);
            System.gc();
        }
        else
        {
            GameDataStore.clearEffects();
            System.gc();
            GameDataStore.removeNode("cursor");
            GameDataStore.removeNode("cursor1");
            GameDataStore.removeNode("subhp");
            GameDataStore.removeNode("addhp");
            GameDataStore.removeNode("submp");
            GameDataStore.removeNode("addmp");
            GameDataStore.removeNode("fightnums");
            GameDataStore.removeNode("barback");
            GameDataStore.removeNode("menufont");
            GameDataStore.removeNode("miss");
            GameDataStore.removeNode("menuborder");
        }

        for(int i = 0; i < this.fighterList.size; ++i)
        {
            fighter = (Fighter)this.fighterList.get(i);
            // Enemy images load with flag 1 and party images with flag 3.
            if(entering)
            {
                if(fighter.isEnemy)
                {
                    GameDataStore.loadNodeWithFlag("/fighter.bin", fighter.imageName, 1);
                }
                else
                {
                    GameDataStore.loadNodeWithFlag("/fighter.bin", fighter.imageName, 3);
                }
            }
            else
            {
                GameDataStore.removeNode(fighter.imageName);
            }

            System.gc();
        }

        if(entering)
        {
            // Raised once per battle entry; update lowers game.pendingSteps when the battle is
            // over.
            this.game.pendingSteps++;
            this.lastSelections = new int[4][5];
            // Starts in phase 0 with no actor, so the first update frame refreshes counts and
            // chooses the first actor.
            this.resetTurnState(0, 0);
            this.messageLog.clear();
            this.banner.clear();
            this.reviveStep = 0;
            int enemySlot = 0;
            int partySlot = 0;

            for(int i = 0; i < this.fighterList.size; ++i)
            {
                fighter = (Fighter)this.fighterList.get(i);
                int slotIndex;
                if(fighter.isEnemy)
                {
                    // With the side count as n, this index picks the layout for n fighters in the
                    // slot tables. sideSlot keeps the index within that layout so applyCommand can
                    // find the fighter's spot again.
                    slotIndex = this.enemyCount * this.enemyCount - this.enemyCount + enemySlot * 2;
                    fighter.sideSlot = enemySlot;
                    // With two fighters the second one skips row 1, so they draw in rows 0 and 2,
                    // matching the top and bottom positions they were given.
                    if(this.enemyCount == 2 && enemySlot == 1)
                    {
                        ++enemySlot;
                    }

                    fighter.drawRow = enemySlot++;
                    // A lone fighter stands in the middle row.
                    if(this.enemyCount == 1)
                    {
                        fighter.drawRow = 1;
                    }

                    fighter.setPosition(this.enemySlots[slotIndex], this.enemySlots[slotIndex + 1]);
                    // Each enemy adds its own banner line.
                    this.banner.add(fighter.name + "\u51fa\u73b0");
                }
                else
                {
                    slotIndex = this.partyCount * this.partyCount - this.partyCount + partySlot * 2;
                    fighter.sideSlot = partySlot;
                    if(this.partyCount == 2 && partySlot == 1)
                    {
                        ++partySlot;
                    }

                    fighter.drawRow = partySlot++;
                    if(this.partyCount == 1)
                    {
                        fighter.drawRow = 1;
                    }

                    fighter.setPosition(this.partySlots[slotIndex], this.partySlots[slotIndex + 1]);
                }

                // Status ticks run once with true on entry, then the turn gauge is filled from the
                // modified stat 10 so that every fighter starts the battle with a full gauge.
                fighter.tickStatus(true);
                fighter.setStat(10, 4, fighter.getModifiedStat(10), true);
            }

            // The banner must be read through before the pre-battle messages or any turn can
            // start.
            this.banner.add("\u8fdb\u5165\u6218\u6597");
            this.backdropHidden = false;
            // The counts at entry are kept for slot lookups, because partyCount and enemyCount
            // shrink as fighters fall.
            this.enemyTeamSize = this.enemyCount;
            this.partyTeamSize = this.partyCount;
            this.autoMode = 0;
            this.topBarText = null;
        }
        else
        {
            this.preBattleMessages.clear();
            this.postBattleMessages.clear();
            this.fighterList.clear();
            this.enemyCount = 0;
            this.partyCount = 0;
            this.escaped = false;
            this.battleOver = false;
        }

        System.gc();
        if(entering)
        {
            // Both cases start the battle track at once. For fights other than id 1, replayMusic
            // makes update start it again after the pre-battle messages.
            if(this.game.fightId == 1)
            {
                MusicPlayer.play("2.mid", -1);
                this.replayMusic = false;
            }
            else
            {
                MusicPlayer.play("2.mid", -1);
                this.replayMusic = true;
            }
        }
        else
        {
            // With no saved track the music simply stays stopped.
            if(this.savedMusic != null)
            {
                MusicPlayer.play(this.savedMusic, -1);
            }
            else
            {
                MusicPlayer.stop();
            }

            // Keys still held are dropped so they do not act in the field scene.
            KeyState.clearKeys();
        }
    }

    /**
     * Clearing currentActor hides the command menu and tells update that no command is being
     * chosen.
     */
    private void resetTurnState(int newPhase, int arg)
    {
        this.phase = newPhase;
        this.phaseArg = arg;
        this.currentActor = null;
        this.animTick = 0;
    }

    /**
     * frameTick restarts so that multi-frame states such as the shake begin at their first step.
     */
    private void setScreenState(int code)
    {
        this.screenState = code;
        this.frameTick = 0;
    }

    /**
     * slot is set to the list size before the add, so it equals the fighter's index in
     * fighterList. Fighters start active and not fled.
     */
    public final void addFighter(Fighter fighter)
    {
        fighter.slot = this.fighterList.size;
        if(fighter.isEnemy)
        {
            ++this.enemyCount;
        }
        else
        {
            ++this.partyCount;
        }

        fighter.active = true;
        fighter.fled = false;
        this.fighterList.add(fighter);
    }

    /**
     * Fills out with living fighters of one side whose knockedOut flag matches, and resets their nextList
     * to 0 so confirming one goes back to list 0.
     */
    private void collectFighters(Vector out, boolean enemies, boolean knockedOut)
    {
        out.removeAllElements();

        for(int i = 0; i < this.fighterList.size; ++i)
        {
            Fighter fighter = (Fighter)this.fighterList.get(i);
            if(fighter.isEnemy == enemies && fighter.knockedOut == knockedOut && !fighter.fled)
            {
                fighter.nextList = 0;
                out.addElement(fighter);
            }
        }
    }

    /**
     * Picks a random living fighter, not knocked out, on the given side. The pick runs over the side's
     * count, so that count must equal the number of such fighters, or the scan runs out and
     * throws.
     */
    private int findFighterSlot(boolean enemies)
    {
        // For example, with three such party members randomInt(3) returns 0 to 2, and a pick of 1
        // skips the first matching fighter and returns the second.
        int pick = GameUtils.randomInt(enemies ? this.enemyCount : this.partyCount);

        for(int i = 0; i < this.fighterList.size; ++i)
        {
            Fighter fighter = (Fighter)this.fighterList.get(i);
            if(fighter.isEnemy == enemies && !fighter.fled && !fighter.knockedOut)
            {
                if(pick == 0)
                {
                    return fighter.slot;
                }

                --pick;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Compares by identity against game.players and returns -1 when the fighter is not listed.
     */
    private int indexOfPlayer(Fighter fighter)
    {
        for(int i = 0; i < this.game.players.size(); ++i)
        {
            if(this.game.players.elementAt(i) == fighter)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Does nothing while the message box is busy. In autoMode 0 it drives the menu; in mode 1 it
     * attacks the first living enemy in list order, and in mode 2 it tries to escape.
     */
    private void runCommandMenu()
    {
        if(this.game.messageBox.isIdle())
        {
            if(this.autoMode == 0)
            {
                // Only the root command list is laid out horizontally.
                this.commandMenu.horizontal = this.commandMenu.index == 0;

                int action = this.commandMenu.getAction();
                int level = this.commandMenu.index;
                int menuType = this.commandMenu.getType(level);
                int selection = this.commandMenu.getSelection(level);
                Object selected = this.commandMenu.getSelectedObject(level);
                Fighter actor = this.currentActor;
                switch(menuType)
                {
                    case 0:
                        // Action 2 confirms the highlighted entry; the switch prepares the list
                        // opened next.
                        if(action == 2)
                        {
                            switch(selection)
                            {
                                case 0:
                                    // Attack: the targets are living enemies that have not fled.
                                    this.collectFighters(this.targetList, true, false);
                                    break;
                                case 1:
                                    GameDataStore.assignItems(this.currentActor.skillIds, this.skillList, 3);
                                    // With no skills the menu is sent back instead of opening an
                                    // empty list.
                                    if(this.skillList.size() < 1)
                                    {
                                        this.commandMenu.backRequest = 1;
                                        break;
                                    }

                                    // skills costing more than the current mp are greyed out
                                    for(int i = 0; i < this.skillList.size(); ++i)
                                    {
                                        Item skill = GameDataStore.getItem(((IntKey)this.skillList.elementAt(i)).value);
                                        if(skill.params[2] > this.currentActor.getStat(5, 0))
                                        {
                                            skill.nextList = -1;
                                            GameDataStore.saveItem(skill);
                                        }
                                    }
                                    break;
                                case 2:
                                    GameDataStore.collectItems(ITEM_KINDS, this.itemList, 3);
                                    break;
                                case 3:
                                    // Escape works only when fightId is 1, and modified stat 13 is
                                    // the chance out of 100: with 40, randomInt values 0 to 39
                                    // succeed. Either way the turn ends with currentActor cleared.
                                    if(this.game.fightId == 1)
                                    {
                                        if(GameUtils.randomInt(100) < this.currentActor.getModifiedStat(13))
                                        {
                                            this.escaped = true;
                                            // A party count of 0 ends the battle on the next
                                            // refresh, and escaped makes it count as an escape
                                            // rather than a loss.
                                            this.partyCount = 0;
                                        }
                                        else
                                        {
                                            this.messageLog.add("\u9003\u8dd1\u5931\u8d25");
                                        }

                                        this.currentActor = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        Item item;
                        // Greyed entries (slot -1) cannot be chosen. Skill kinds are offset by 20
                        // so they share the item kind codes. Kinds 0-3 aim at the actor's side,
                        // and kinds 2 and 3 at knocked-out fighters. Odd kinds select every target
                        // at once.
                        if(action == 2 && (item = (Item)selected).nextList != -1)
                        {
                            int type = menuType == 1 ? item.group - 20 : item.group;
                            this.collectFighters(this.targetList, type > 3, type == 2 || type == 3);
                            // The next level, the target list, highlights every target at once
                            // when the chosen entry's group is odd.
                            this.commandMenu.selectAll[this.commandMenu.index + 1] = item.group % 2 > 0;
                            // Nothing to target, for example no knocked-out ally for a revive
                            // item, sends the menu back.
                            if(this.targetList.size() < 1)
                            {
                                this.commandMenu.backRequest = 1;
                            }
                        }
                        break;
                    case 3:
                        if(action == 2)
                        {
                            // Selection on the root list tells which command this target confirms:
                            // 0 attack, 1 skill, 2 item.
                            int root = this.commandMenu.getSelection(0);
                            if(root == 0)
                            {
                                this.applyCommand(1, ((Fighter)selected).slot, false, 0);
                                break;
                            }

                            if(root > 0)
                            {
                                Item skill = (Item)this.commandMenu.getSelectedObject(level - 1);
                                int type = root == 1 ? skill.group - 20 : skill.group;
                                int target = ((Fighter)selected).slot;
                                // Odd kinds hit a whole side: kinds above 3 use -2 for the other
                                // side, and lower kinds use -1 for the actor's own side.
                                if(type % 2 == 1)
                                {
                                    target = type > 3 ? -2 : -1;
                                }

                                // An item root gives command 3 and a skill root command 2; kinds 2
                                // and 3 aim at knocked-out fighters.
                                this.applyCommand(root == 2 ? 3 : 2, target, type == 2 || type == 3, skill.id);
                            }
                        }
                        break;
                    default:
                        break;
                }

                if(action != 0)
                {
                    // The actor saved before the switch is used here, because an escape attempt
                    // clears currentActor.
                    int playerIndex = this.indexOfPlayer(actor);
                    if(action == 2)
                    {
                        byte nextLevel = selected instanceof Item ? ((Item)selected).nextList : ((Fighter)selected).nextList;
                        // The chosen entry's slot or nextList is the menu list to open next.
                        // Negative values are clamped to 0.
                        if(nextLevel < 0)
                        {
                            nextLevel = 0;
                        }

                        // lastSelections remembers the last selection per party member and menu type.
                        // Choosing a different entry resets the submenu cursor to 0; choosing the
                        // same one restores it.
                        if(this.lastSelections[playerIndex][menuType] != selection)
                        {
                            this.lastSelections[playerIndex][menuType] = selection;
                            this.commandMenu.select(nextLevel, 0);
                        }
                        else
                        {
                            this.commandMenu.select(nextLevel, this.lastSelections[playerIndex][nextLevel]);
                        }
                    }

                    // Action 3 only records the selection for this menu type, without changing
                    // levels.
                    if(action == 3)
                    {
                        this.lastSelections[playerIndex][menuType] = selection;
                    }
                }

                return;
            }

            if(this.autoMode == 1)
            {
                // The first enemy in fighterList order that is neither fled nor knocked out is
                // attacked. The throw is reached only when no such enemy exists.
                for(int i = 0; i < this.fighterList.size; ++i)
                {
                    Fighter fighter = (Fighter)this.fighterList.get(i);
                    if(fighter.isEnemy && !fighter.fled && !fighter.knockedOut)
                    {
                        this.applyCommand(1, fighter.slot, false, 0);
                        return;
                    }
                }

                throw new RuntimeException();
            }

            // For fight ids other than 1, autoMode 2 takes no action here and the actor stays set.
            if(this.game.fightId == 1)
            {
                if(GameUtils.randomInt(100) < this.currentActor.getModifiedStat(13))
                {
                    this.escaped = true;
                    this.partyCount = 0;
                }
                else
                {
                    this.messageLog.add("\u9003\u8dd1\u5931\u8d25");
                }

                this.currentActor = null;
            }
        }
    }

    /**
     * Sets up one action. The target is a slot number, -1 for every fighter on the actor's own
     * side, or -2 for every fighter on the other side. Only fighters whose knockedOut flag matches the
     * one passed in and who have not fled are picked, so knockedOut=true aims at knocked-out allies
     * for revival. Results go into actionResults in the order fighters are selected: 0 is a miss,
     * 1 a hit, and 2 or 3 a critical. At most four fighters can be selected, since the results
     * array has four entries.
     */
    private void applyCommand(int command, int target, boolean knockedOut, int itemId)
    {
        // Every new action starts with all fighters visible.
        this.focusMode = 0;
        this.selectedFighters.removeAllElements();
        // The item is looked up even for attacks, where itemId is 0, but its name is logged only
        // for skills and items.
        Item item = GameDataStore.getItem(itemId);
        switch(command)
        {
            case 2:
                this.messageLog.add(item.name);
                break;
            case 3:
                this.messageLog.add(item.name);
                break;
            default:
                break;
        }

        // -1 targets the actor's own side, -2 the other side, otherwise a single slot
        for(int i = 0; i < this.fighterList.size; ++i)
        {
            Fighter fighter = (Fighter)this.fighterList.get(i);
            if((target == -1 && this.currentActor.isEnemy == fighter.isEnemy || target == -2 && this.currentActor.isEnemy != fighter.isEnemy || target == fighter.slot) && fighter.knockedOut == knockedOut && !fighter.fled)
            {
                this.selectedFighters.addElement(fighter);
                int index = this.selectedFighters.size() - 1;
                if(command == 1)
                {
                    // Stat 12 of the target is its evade chance, lowered by the attacker's stat 7
                    // percentage. For example, evade 20 with stat 7 at 25 gives 20 - 5 = 15, and
                    // the attack lands when randomInt(100) is above 15, which is 84 of the 100
                    // values.
                    int evade = fighter.getModifiedStat(12) - fighter.getModifiedStat(12) * this.currentActor.getModifiedStat(7) / 100;
                    if(GameUtils.randomInt(100) > evade)
                    {
                        if(GameUtils.randomInt(100) < this.currentActor.getModifiedStat(11))
                        {
                            // A critical is recorded as 2 for an enemy attacker and 3 for a party
                            // attacker, and runPhase passes this value to applyAttack.
                            this.actionResults[index] = this.currentActor.isEnemy ? 2 : 3;
                        }
                        else
                        {
                            this.actionResults[index] = 1;
                        }
                    }
                    else
                    {
                        this.actionResults[index] = 0;
                        fighter.startAnim(3);
                    }

                    // The effect depends only on the first target's result: effects 2 and 3 are
                    // for enemies and 4 and 5 for the party, the second of each pair on a
                    // critical.
                    boolean normalHit = this.actionResults[0] < 2;
                    int effect;
                    if(this.currentActor.isEnemy)
                    {
                        effect = normalHit ? 2 : 3;
                    }
                    else
                    {
                        effect = normalHit ? 4 : 5;
                    }

                    // The attack effect is loaded on the first hit only; effectLoaded then stops
                    // runPhase from loading it again.
                    if(!this.effectLoaded)
                    {
                        this.loadEffects(effect);
                        this.effectLoaded = true;
                    }
                }
                else
                {
                    // Skills and items have no hit roll and count as hits for every selected
                    // fighter.
                    this.actionResults[index] = 1;
                }
            }
        }

        // Set on the actor before positions change so its drawing can show the action.
        this.currentActor.action = command;
        int slotIndex;
        if(command == 1)
        {
            // An attacker is drawn next to the first target, 50 px in front of a party slot for an
            // enemy and 35 px in front of an enemy slot for a party member. Other commands step
            // the actor 8 px forward from its own slot.
            int offset = this.currentActor.isEnemy ? 50 : 35;
            Fighter first = (Fighter)this.selectedFighters.elementAt(0);
            if(this.currentActor.isEnemy)
            {
                // Uses the team size captured at entry, so the spot matches where the target was
                // placed.
                slotIndex = this.partyTeamSize * this.partyTeamSize - this.partyTeamSize + 2 * first.sideSlot;
                this.currentActor.drawX = this.partySlots[slotIndex] - offset;
                this.currentActor.drawY = this.partySlots[slotIndex + 1];
            }
            else
            {
                slotIndex = this.enemyTeamSize * this.enemyTeamSize - this.enemyTeamSize + 2 * first.sideSlot;
                this.currentActor.drawX = this.enemySlots[slotIndex] + offset;
                this.currentActor.drawY = this.enemySlots[slotIndex + 1];
            }
        }
        else if(this.currentActor.isEnemy)
        {
            slotIndex = this.enemyTeamSize * this.enemyTeamSize - this.enemyTeamSize + 2 * this.currentActor.sideSlot;
            this.currentActor.drawX = this.enemySlots[slotIndex] + 8;
            this.currentActor.drawY = this.enemySlots[slotIndex + 1];
        }
        else
        {
            slotIndex = this.partyTeamSize * this.partyTeamSize - this.partyTeamSize + 2 * this.currentActor.sideSlot;
            this.currentActor.drawX = this.partySlots[slotIndex] - 8;
            this.currentActor.drawY = this.partySlots[slotIndex + 1];
        }

        // Starts the action's phase. phaseArg keeps the skill or item id, and currentActor is
        // cleared so the menu closes.
        this.resetTurnState(command, itemId);
    }

    /**
     * Frame order: hotkeys, then the top-bar notice, message box, pre-battle messages, banner and
     * end of battle, each returning early while busy. After that comes either the between-turn
     * refresh or one step of the running action.
     */
    public final void update()
    {
        ++this.animTick;
        // The auto modes can be toggled only when no banner line or pre-battle message is waiting.
        if(this.banner.size == 0 && this.preBattleMessages.size == 0)
        {
            if(KeyState.isKeyDown(8))
            {
                KeyState.clearKeys();
                this.autoMode = this.autoMode == 0 ? 1 : 0;
                this.topBarText = null;
            }

            if(KeyState.isKeyDown(9))
            {
                KeyState.clearKeys();
                this.autoMode = this.autoMode == 0 ? 2 : 0;
                this.topBarText = null;
                // Fight id 0 cannot be escaped, so auto-escape is refused with a message and
                // switched back off.
                if(this.game.fightId == 0 && this.autoMode == 2)
                {
                    this.game.showMessage(-1, 0, "\u65e0\u6cd5\u9003\u8dd1", null, true);
                    this.autoMode = 0;
                }
            }
        }

        // A new notice is taken only after the previous one's 10 frames have run out.
        if(this.messageLog.size > 0 && this.messageTimer == 0)
        {
            this.messageTimer = 10;
            this.topBarText = (String)this.messageLog.remove();
        }

        if(this.messageTimer > 0)
        {
            if(--this.messageTimer == 0)
            {
                this.topBarText = null;
            }

            return;
        }

        if(!this.game.messageBox.isIdle())
        {
            return;
        }

        // Pre-battle messages wait until the entry banner has been read.
        if(this.banner.size == 0 && this.preBattleMessages.size > 0)
        {
            this.game.showMessage(-1, 0, (String)this.preBattleMessages.remove(), null, false);
            return;
        }

        if(this.replayMusic && this.preBattleMessages.size == 0)
        {
            this.replayMusic = false;
            MusicPlayer.play("2.mid", -1);
        }

        if(this.banner.size > 0)
        {
            if(KeyState.isKeyDown(6))
            {
                KeyState.clearKeys();

                // One key press drops a whole page of up to four lines, the number render shows at
                // a time.
                for(int i = 0; i < 4 && this.banner.size > 0; ++i)
                {
                    this.banner.remove();
                }
            }

            return;
        }

        // Lowers game.pendingSteps again on every frame this branch is reached.
        if(this.battleOver && this.banner.size == 0)
        {
            this.game.pendingSteps--;
            return;
        }

        // Between turns: no actor is choosing and no action phase is running.
        if(this.currentActor == null && this.phase == 0)
        {
            // refresh which fighters still take part and recount both sides
            for(int i = 0; i < this.fighterList.size; ++i)
            {
                Fighter fighter = (Fighter)this.fighterList.get(i);
                // The active flag makes each fighter change a count only once. Knocked-out or fled
                // fighters leave the count, and enemies are also hidden; a revived fighter is
                // counted and, for enemies, shown again.
                if(fighter.active && (fighter.knockedOut || fighter.fled))
                {
                    fighter.active = false;
                    if(fighter.isEnemy)
                    {
                        fighter.visible = false;
                        --this.enemyCount;
                    }
                    else
                    {
                        --this.partyCount;
                    }
                }

                if(!fighter.knockedOut && !fighter.active && !fighter.fled)
                {
                    fighter.active = true;
                    if(fighter.isEnemy)
                    {
                        fighter.visible = true;
                        ++this.enemyCount;
                    }
                    else
                    {
                        ++this.partyCount;
                    }
                }
            }

            // While both sides have fighters left, the next actor is chosen and the battle goes
            // on.
            if(this.partyCount > 0 && this.enemyCount > 0)
            {
                this.chooseNextActor();
                return;
            }

            // A wiped party may be revived through trigger 4. Step 0 starts a payment unless the
            // trigger is already set, and step 1 waits while game.payFlag is above 0.
            if(this.partyCount == 0 && !this.escaped && this.game.fightMode == 1 && FeatureTriggers.isEnabled((byte)4) && FeatureTriggers.isActive((byte)4, 0))
            {
                if(this.reviveStep == 0)
                {
                    this.reviveStep = 1;
                    if(!FeatureTriggers.isTriggered((byte)4, 0))
                    {
                        this.game.startPayment(4, new int[]{0});
                    }

                    return;
                }
                else if(this.reviveStep == 1)
                {
                    if(this.game.payFlag > 0)
                    {
                        return;
                    }

                    this.reviveStep = 0;
                    // On success the first player acts out of turn, using item 5 on every
                    // knocked-out ally (target -1 with knockedOut true); two of item 5 are added
                    // first to pay for it.
                    if(this.game.payDone || FeatureTriggers.isTriggered((byte)4, 0))
                    {
                        this.actingFighter = this.currentActor = (Fighter)this.game.players.elementAt(0);
                        this.autoMode = 0;
                        this.topBarText = null;
                        GameDataStore.adjustItemCount(5, 2);
                        this.applyCommand(3, -1, true, 5);
                        return;
                    }
                }
            }

            // Reached after a failed revive as well as at the normal end.
            if(this.battleOver)
            {
                return;
            }

            if(this.postBattleMessages.size > 0)
            {
                this.game.showMessage(-1, 0, (String)this.postBattleMessages.remove(), null, false);
                return;
            }

            // expGained is set at victory and handed out on the refresh after the victory banner
            // and post-battle messages are done.
            if(this.expGained > 0)
            {
                // A pending level cap whose trigger is not set ends the battle with the experience
                // dropped.
                if(this.levelCapTrigger >= 0)
                {
                    System.out.println("tedian" + this.levelCapTrigger);
                    if(!FeatureTriggers.isTriggered((byte)0, this.levelCapTrigger))
                    {
                        this.battleOver = true;
                        this.expGained = 0;
                        return;
                    }
                }

                Vector newSkills = new Vector();

                for(int i = 0; i < this.fighterList.size; ++i)
                {
                    newSkills.removeAllElements();
                    Fighter fighter = (Fighter)this.fighterList.get(i);
                    // Stops at the first enemy, so only party fighters added before any enemy get
                    // experience.
                    if(fighter.isEnemy)
                    {
                        break;
                    }

                    int[] levelRow = GameConfig.levelStats[fighter.fighterId - 1];
                    // The config cap is the first level in the row plus one level per 8 further
                    // entries, minus 1. For example, levelRow[0] = 1 with 81 entries gives 1 + 10
                    // - 1 = 10.
                    int maxLevel = levelRow[0] + (levelRow.length - 1) / 8 - 1;
                    int level = fighter.getStat(0, 0);
                    if(level < maxLevel)
                    {
                        fighter.setStat(1, 4, this.expGained, false);
                        // levelUpTo is called once with level + 1, so at most one level is gained
                        // per battle.
                        if(fighter.getStat(1, 4) >= fighter.getStat(1, 0) && fighter.levelUpTo(level + 1, newSkills))
                        {
                            this.banner.add(fighter.name + "(\u7b49\u7ea7\u63d0\u5347");

                            for(int j = 0; j < newSkills.size(); ++j)
                            {
                                int skillId = ((Integer)newSkills.elementAt(j)).intValue();
                                Item skill = GameDataStore.getItem(skillId);
                                // Each skill learned on level-up is also registered with the game
                                // and announced in the banner.
                                this.game.setPlayerSkill(fighter.fighterId, true, skillId);
                                this.banner.add("\u9886\u609f(" + skill.name);
                            }
                        }
                    }
                }

                this.battleOver = true;
                this.expGained = 0;
                return;
            }

            // When a wiped party in a fightMode other than 0 neither escaped nor was revived, the
            // game's command queue is cleared and the stage command with 0 and 2 is queued. In
            // every other case the stage command with 4 and 0 is queued.
            if(!this.escaped && this.partyCount <= 0 && this.game.fightMode != 0)
            {
                if(!this.escaped && this.partyCount == 0)
                {
                    this.game.commandQueue.clear();
                    this.game.queueCommands(new String[]{"stage", "0", "2"}, true);
                    this.battleOver = true;
                }
            }
            else
            {
                this.game.queueCommands(new String[]{"stage", "4", "0"}, true);
            }

            if(this.escaped)
            {
                this.game.resultCode = 0;
                this.banner.add("\u9003\u79bb\u6218\u6597");
                this.battleOver = true;
            }
            else if(this.partyCount > 0)
            {
                // Victory: experience, money and drops are added up from every enemy that did not
                // flee, knocked-out ones included.
                this.game.resultCode = 1;
                this.banner.add("\u6218\u6597\u80dc\u5229");
                MusicPlayer.play("3.mid", 1);
                int exp = 0;
                int money = 0;
                IntList drops = new IntList(20);
                // Starts at 0 so the per-member scan below can either keep a found trigger or
                // clear it to -1.
                this.levelCapTrigger = 0;

                for(int i = 0; i < this.fighterList.size; ++i)
                {
                    Fighter fighter = (Fighter)this.fighterList.get(i);
                    if(fighter.isEnemy && !fighter.fled)
                    {
                        int baseExp = fighter.getStat(1, 0);
                        if(FeatureTriggers.isTriggered((byte)2, 0))
                        {
                            // Trigger 2 takes precedence over trigger 6, and each scales
                            // experience by its value in percent. For example, base 50 with value
                            // 150 gives 50 * 150 / 100 = 75.
                            exp += baseExp * FeatureTriggers.getValue(2, 0) / 100;
                        }
                        else if(FeatureTriggers.isTriggered((byte)6, 0))
                        {
                            exp += baseExp * FeatureTriggers.getValue(6, 0) / 100;
                        }
                        else
                        {
                            exp += baseExp;
                        }

                        money += fighter.getStat(18, 0);

                        // drops hold item id / drop chance pairs
                        for(int j = 0; fighter.drops != null && j < fighter.drops.length; j += 2)
                        {
                            if(GameUtils.randomInt(100) < fighter.drops[j + 1])
                            {
                                drops.add(fighter.drops[j]);
                            }
                        }
                    }
                }

                this.banner.add("\u83b7\u5f97\u7ecf\u9a8c" + exp);
                this.expGained = exp;
                // Trigger 2 also doubles the money.
                if(FeatureTriggers.isTriggered((byte)2, 0))
                {
                    money <<= 1;
                }

                boolean levelCapReached = false;

                for(int i = 0; i < this.fighterList.size; ++i)
                {
                    Fighter fighter = (Fighter)this.fighterList.get(i);
                    if(!fighter.isEnemy)
                    {
                        int level = fighter.getStat(0, 0);
                        int[] levelRow = GameConfig.levelStats[fighter.fighterId - 1];
                        int maxLevel = levelRow[0] + (levelRow.length - 1) / 8 - 1;
                        boolean found = false;
                        // The trigger lookup depends on the member's level; when a trigger is
                        // found, its value replaces the config cap.
                        int trigger = FeatureTriggers.findAvailable(0, -1, level, 2);
                        // A level-cap trigger found for any member overrides the config cap. The
                        // scan stops at the first member at or above the overridden cap, leaving
                        // levelCapTrigger pointing at that trigger for the pay call below.
                        if(trigger != -1)
                        {
                            maxLevel = FeatureTriggers.getValue(0, trigger);
                            found = true;
                            this.levelCapTrigger = trigger;
                        }

                        if(level < maxLevel)
                        {
                            this.levelCapTrigger = -1;
                        }
                        else if(found)
                        {
                            levelCapReached = true;
                            break;
                        }
                    }
                }

                this.banner.add("\u83b7\u5f97\u91d1\u94b1" + money);
                // The third argument is false only when a level cap was reached.
                this.game.gainMoney(money, true, !levelCapReached);

                for(int i = 0; i < drops.size; ++i)
                {
                    Item drop = GameDataStore.getItem(drops.get(i));
                    this.banner.add("\u83b7\u5f97(" + drop.name);
                    // A drop is only announced, not added, when the stock is already 99 or more.
                    if(drop.count >= 99)
                    {
                        this.banner.add("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
                    }
                    else
                    {
                        GameDataStore.adjustItemCount(drop.id, 1);
                    }
                }

                // A reached cap starts a payment for that trigger. The check before handing out
                // experience then decides whether it is applied.
                if(levelCapReached)
                {
                    this.game.startPayment(0, new int[]{this.levelCapTrigger});
                }

                // With no experience to give, the battle ends now instead of on the next refresh.
                if(this.expGained == 0)
                {
                    this.battleOver = true;
                }
            }
            else
            {
                this.game.resultCode = 0;
                this.banner.add("\u6218\u6597\u5931\u8d25");
                this.battleOver = true;
            }

            // Clearing actingFighter ends the last action's hold on the acting-fighter hiding in
            // drawFighters.
            this.actingFighter = null;
        }
        else
        {
            // An action is running, or a command is being chosen, in this frame; finished stays
            // true only when the effect and every target animation are done.
            boolean finished = true;
            short effect = 0;
            switch(this.phase)
            {
                case 0:
                    if(this.currentActor != null)
                    {
                        this.runCommandMenu();
                    }
                    break;
                case 1:
                    // The first attack frame resets the attacker's animation and starts the
                    // wind-up count.
                    if(this.attackDelay == 0)
                    {
                        this.attackDelay = 1;
                        this.actingFighter.animIndex = 0;
                    }

                    boolean normalHit = this.actionResults[0] < 2;
                    if(this.actingFighter.isEnemy)
                    {
                        effect = normalHit ? (short)2 : (short)3;
                        break;
                    }

                    effect = normalHit ? (short)4 : (short)5;
                    break;
                case 2:
                    // Skills and items name their effect in params[1].
                    effect = GameDataStore.getItem(this.phaseArg).params[1];
                    break;
                case 3:
                    effect = GameDataStore.getItem(this.phaseArg).params[1];
                    break;
                default:
                    break;
            }

            if(effect != 0)
            {
                finished = this.runPhase(true, effect);
            }
            else
            {
                // Phases 0 and 4 run no effect, so the effect state is reset for the next action.
                this.effectStarted = false;
                this.effectTick = 0;
            }

            // Every target's animation is stepped each frame, and any that is still playing keeps
            // the phase from ending.
            for(int i = 0; i < this.selectedFighters.size(); ++i)
            {
                if(!((Fighter)this.selectedFighters.elementAt(i)).stepAnim())
                {
                    finished = false;
                }
            }

            if(this.phase == 4 && finished)
            {
                for(int i = 0; i < this.selectedFighters.size(); ++i)
                {
                    Fighter fighter = (Fighter)this.selectedFighters.elementAt(i);
                    fighter.spDelta = 0;
                    fighter.hpDelta = 0;
                    // Fighters at 0 hp are marked knockedOut and hidden. The counts are adjusted on
                    // the next turn refresh.
                    if(fighter.getStat(3, 0) == 0)
                    {
                        fighter.knockedOut = true;
                        fighter.visible = false;
                        if(fighter.isEnemy)
                        {
                            this.messageLog.add(fighter.name + "\u88ab\u6d88\u706d");
                        }
                        else
                        {
                            this.messageLog.add(fighter.name + "\u65e0\u6cd5\u6218\u6597");
                        }
                    }
                }

                // The wrap-up waits for all target animations, then returns to phase 0 so the next
                // update refreshes counts and picks an actor.
                this.setScreenState(0);
                this.resetTurnState(0, 0);
                this.attackDelay = 0;
            }
        }
    }

    /**
     * Runs one frame of the current action's effect and returns whether the phase may end this
     * frame. Attack phase 1 first waits until attackDelay reaches 7. update sets attackDelay to 1,
     * so that is six extra frames of wind-up before the first effect frame. Once effectTick has
     * passed the effect's frame count, the result is applied and the turn moves to phase 4. Any
     * frame that still plays or applies an effect returns false.
     */
    private boolean runPhase(boolean finished, int effect)
    {
        if(this.phase != 1 || ++this.attackDelay >= 7)
        {
            Fighter fighter;
            // Once every effect frame has played, the result is applied exactly once and the phase
            // moves to 4.
            if(this.effectTick >= GameDataStore.getEffectFrameCount(effect))
            {
                switch(this.phase)
                {
                    case 1:
                        // An attack affects only the first selected fighter, and only when it did
                        // not miss.
                        if(this.actionResults[0] > 0)
                        {
                            fighter = (Fighter)this.selectedFighters.elementAt(0);
                            fighter.applyAttack(this.actingFighter, this.actionResults[0]);
                            fighter.startAnim(5);
                        }

                        // The attacker's shakeTime is set to 5 whether the attack hit or missed.
                        this.actingFighter.shakeTime = 5;
                        break;
                    case 2:
                    {
                        Item skill = GameDataStore.getItem(this.phaseArg);

                        for(int i = 0; i < this.selectedFighters.size(); ++i)
                        {
                            fighter = (Fighter)this.selectedFighters.elementAt(i);
                            if(this.actionResults[i] > 0)
                            {
                                // Skill effects apply only to targets whose result was a hit, but
                                // the cost in params[2] is taken from the actor's stat 5 once,
                                // even if every target missed.
                                fighter.applyEffect(this.actingFighter, skill);
                                fighter.startAnim(5);
                            }
                        }

                        this.actingFighter.setStat(5, 0, -skill.params[2], false);
                        break;
                    }
                    case 3:
                    {
                        Item item = GameDataStore.getItem(this.phaseArg);

                        for(int i = 0; i < this.selectedFighters.size(); ++i)
                        {
                            fighter = (Fighter)this.selectedFighters.elementAt(i);
                            // Items apply to every selected fighter, and one unit is removed from
                            // the stock afterwards.
                            fighter.applyItem(item);
                            fighter.startAnim(5);
                        }

                        GameDataStore.adjustItemCount(item.id, -1);
                        break;
                    }
                    default:
                        break;
                }

                // The acting fighter's action is reset to 0 once its result has been applied.
                this.actingFighter.action = 0;
                this.resetTurnState(4, 0);
            }
            else
            {
                this.effectMode = GameDataStore.getEffectMode(effect);
                this.effectAnchor = GameDataStore.getEffectAnchor(effect);
                this.effectFrames = GameDataStore.getEffectBytes(effect, this.effectTick);
                int value = GameDataStore.getEffectValue(effect, this.effectTick);
                // A positive frame value becomes a screen state such as a shake or flash for
                // render to play.
                if(value > 0)
                {
                    this.setScreenState(value);
                }

                // A negative value starts animation -value on targets that were hit. On targets
                // that missed it starts animation 4, except during attacks, where applyCommand
                // already started the miss animation.
                if(value < 0)
                {
                    for(int i = 0; i < this.selectedFighters.size(); ++i)
                    {
                        fighter = (Fighter)this.selectedFighters.elementAt(i);
                        if(this.actionResults[i] > 0)
                        {
                            fighter.startAnim(-value);
                        }
                        else if(this.phase != 1)
                        {
                            fighter.startAnim(4);
                        }
                    }
                }
            }

            // Any frame that plays or applies the effect holds the phase open for one more frame.
            finished = false;
            ++this.effectTick;
        }

        // The first call of an action loads the effect's sprites, unless applyCommand already did
        // so, and clears effectLoaded for the next action.
        if(!this.effectStarted)
        {
            if(!this.effectLoaded)
            {
                this.loadEffects(effect);
            }

            this.effectLoaded = false;
            this.effectStarted = true;
        }

        return finished;
    }

    /**
     * The fighter with the highest remaining turn gauge, stat (10,4), acts next. Knocked-out and
     * fled fighters are only kept when the first entry is itself out. When every gauge is 0,
     * all gauges are refilled from the modified stat 10 and status ticks run once, which counts as
     * a new round. The chosen fighter's gauge is zeroed so that it waits for the next refill.
     */
    private void chooseNextActor()
    {
        Fighter next;
        Fighter other;
        // pick the fighter with the highest remaining speed; refill everyone once all are spent
        while(true)
        {
            // The first entry is the starting candidate even when it is out; any living fighter
            // replaces an out candidate, so an out fighter is kept only when no living one exists.
            next = (Fighter)this.fighterList.get(0);

            for(int i = 1; i < this.fighterList.size; ++i)
            {
                other = (Fighter)this.fighterList.get(i);
                if(!other.knockedOut && !other.fled && (other.getStat(10, 4) > next.getStat(10, 4) || next.knockedOut || next.fled))
                {
                    next = other;
                }
            }

            // A gauge still above 0 wins. When every gauge is spent, the refill below runs and the
            // scan repeats.
            if(next.getStat(10, 4) != 0)
            {
                break;
            }

            // One refill marks a new round: each gauge is set back to the modified stat 10, and
            // status ticks run with false.
            for(int i = 0; i < this.fighterList.size; ++i)
            {
                other = (Fighter)this.fighterList.get(i);
                other.setStat(10, 4, other.getModifiedStat(10), true);
                other.tickStatus(false);
            }
        }

        next.setStat(10, 4, 0, true);
        if(next.isEnemy)
        {
            try
            {
                // Enemy turns pause the thread for 300 ms before acting.
                Thread.sleep(300L);
            }
            catch (Exception e)
            {
            }

            // In fight id 1 an enemy may flee with chance stat 13 out of 100. A fled enemy takes
            // no action, and with currentActor still null the next refresh removes it from the
            // count.
            if(this.game.fightId == 1 && GameUtils.randomInt(100) < next.getModifiedStat(13))
            {
                next.fled = true;
                this.messageLog.add(next.name + "\u9003\u8d70\u4e86");
            }
            else
            {
                // skillIds is the enemy's action script and scriptPos the step reached; an entry
                // of 0 is a plain attack.
                short skillId = next.skillIds[next.scriptPos];
                // negative entries: -1 flees, -n picks one of the next n entries at random
                if(skillId < 0)
                {
                    if(skillId == -1)
                    {
                        next.fled = true;
                        this.messageLog.add(next.name + "\u9003\u8d70\u4e86");
                        this.actingFighter = next;
                        return;
                    }

                    // For example, entry -2 at position 1 picks position 2 or 3 at random and
                    // moves scriptPos to 3; the increment below then leaves it at 4, past both
                    // choices.
                    int range = -skillId;
                    int pick = next.scriptPos + GameUtils.randomInt(range) + 1;
                    next.scriptPos += range;
                    skillId = next.skillIds[pick];
                }

                int command = 2;
                if(skillId == 0)
                {
                    command = 1;
                }

                // The default target is a random living party member, used for plain attacks and
                // for skills the enemy cannot afford.
                int target = this.findFighterSlot(false);
                if(command == 2)
                {
                    Item skill = GameDataStore.getItem(skillId);
                    // A skill costing more than the enemy's stat 5 falls back to a plain attack.
                    if(skill.params[2] <= next.getStat(5, 0))
                    {
                        // Skill kinds below 24 aim at the enemy's own side and higher kinds at the
                        // other side. Odd kinds hit the whole side (-1 or -2) and even kinds hit
                        // one random fighter.
                        if(skill.group < 24)
                        {
                            target = skill.group % 2 == 0 ? this.findFighterSlot(true) : -1;
                        }
                        else
                        {
                            target = skill.group % 2 == 0 ? this.findFighterSlot(false) : -2;
                        }
                    }
                    else
                    {
                        command = 1;
                    }
                }

                ++next.scriptPos;
                // The scriptPos wraps, so the script repeats from the start.
                next.scriptPos %= next.skillIds.length;
                this.currentActor = next;
                this.applyCommand(command, target, false, skillId);
            }
        }
        else
        {
            // A party fighter gets the menu reset to the root list, with the cursor on the command
            // this player last chose.
            this.currentActor = next;
            this.commandMenu.reset();
            this.commandMenu.select(0, this.lastSelections[this.indexOfPlayer(this.currentActor)][0]);
        }

        // Set for enemies and party alike, so the acting fighter is known even while the menu is
        // open.
        this.actingFighter = next;
    }

    /**
     * Draws only the records of the current frame whose layer byte equals layer, going through the
     * records from last to first.
     */
    private void drawEffects(Graphics g, int layer)
    {
        if(this.effectFrames != null)
        {
            // each frame record is 5 bytes: sprite, frame, x, y, layer
            for(int i = this.effectFrames.length / 5 - 1; i >= 0; --i)
            {
                if(this.effectFrames[i * 5 + 4] == layer)
                {
                    // All placement is relative to the first selected fighter, so an effect is
                    // never drawn twice for area actions.
                    Fighter first = (Fighter)this.selectedFighters.elementAt(0);
                    int offset = i * 5;
                    int x = this.effectFrames[offset + 2];
                    int y = this.effectFrames[offset + 3];
                    // Anchor 0 with mode 0 centres the effect on the target's sprite by lifting it
                    // half the sprite height; anchor 0 with any other mode leaves the raw
                    // coordinates.
                    if(this.effectAnchor == 0)
                    {
                        Sprite sprite = GameDataStore.getNode(first.imageName);
                        if(this.effectMode == 0)
                        {
                            x += first.posX + first.drawX;
                            y += first.posY + first.drawY - sprite.getHeight() / 2;
                        }
                    }
                    else if(this.effectMode == 0)
                    {
                        // A fighter with no draw offset is placed at its position; otherwise drawX
                        // and drawY are used.
                        if(first.drawX == 0 && first.drawY == 0)
                        {
                            x += first.posX;
                            y += first.posY;
                        }
                        else
                        {
                            x += first.drawX;
                            y += first.drawY;
                        }
                    }
                    else if(first.isEnemy)
                    {
                        // With mode not 0, the effect sits at a fixed spot on the target's side,
                        // at 150/240 of fieldBottom vertically.
                        x += this.sideMargin + 42;
                        y += this.fieldBottom * 150 / 240;
                    }
                    else
                    {
                        x += Screen.viewW - (this.sideMargin + 37);
                        y += this.fieldBottom * 150 / 240;
                    }

                    byte spriteIndex = this.effectFrames[offset];
                    String name = GameDataStore.effectNames[spriteIndex];
                    Sprite effectSprite = null;

                    // A sprite is drawn only if its name is in loadedEffects; other names are
                    // skipped.
                    for(int j = 0; j < this.loadedEffects.size; ++j)
                    {
                        if(((String)this.loadedEffects.get(j)).equals(name))
                        {
                            effectSprite = GameDataStore.getNode(name);
                            break;
                        }
                    }

                    if(effectSprite != null)
                    {
                        effectSprite.drawFrame(g, this.effectFrames[offset + 1], x, y);
                    }
                }
            }
        }
    }

    /**
     * Draws fighters of one row on one side, walking fighterList from the end. focusMode 1 leaves
     * out the acting fighter and 2 leaves out its whole side.
     */
    private void drawFighters(Graphics g, int row, boolean enemies)
    {
        for(int i = this.fighterList.size - 1; i >= 0; --i)
        {
            Fighter fighter = (Fighter)this.fighterList.get(i);
            if(fighter.drawRow == row && (this.focusMode < 2 || this.actingFighter.isEnemy != fighter.isEnemy) && (this.focusMode != 1 || fighter != this.actingFighter))
            {
                if(fighter.isEnemy)
                {
                    if(enemies)
                    {
                        fighter.draw(g);
                    }
                }
                else if(!enemies)
                {
                    fighter.draw(g);
                }
            }
        }
    }

    public final void render(Graphics g)
    {
        // States 7 to 10 are handled once: they toggle the backdrop and record the fill colour,
        // then reset.
        if(this.screenState == 7 || this.screenState == 10 || this.screenState == 8 || this.screenState == 9)
        {
            this.backdropHidden = !this.backdropHidden;
            this.fillState = this.screenState;
            this.setScreenState(0);
        }

        if(this.screenState == 11 || this.screenState == 12)
        {
            // States 11 and 12 switch focus on (1 or 2) when it is off, and switch it off when it
            // is on.
            this.focusMode = this.focusMode > 0 ? 0 : (this.screenState == 11 ? 1 : 2);
            this.setScreenState(0);
        }

        if(Screen.fullScreen)
        {
            Screen.applyOffset(g);
        }

        g.setClip(0, 0, Screen.viewW, Screen.viewH);
        switch(this.fillState)
        {
            case 7:
                g.setColor(0);
                break;
            case 8:
                g.setColor(16777215);
                break;
            case 9:
                g.setColor(16711680);
                break;
            case 10:
                g.setColor(255);
                break;
            default:
                break;
        }

        // The whole view is filled first, using the colour chosen by fillState.
        g.fillRect(0, 0, Screen.viewW, Screen.viewH);
        if(!this.backdropHidden)
        {
            if(this.screenState == 2)
            {
                // State 2 shakes the backdrop through the five x/y pairs of SHAKE_OFFSETS, one per
                // frame, then returns to state 0.
                if(this.frameTick << 1 >= SHAKE_OFFSETS.length)
                {
                    this.setScreenState(0);
                }
                else
                {
                    this.drawBackground(g, SHAKE_OFFSETS[this.frameTick << 1], SHAKE_OFFSETS[(this.frameTick << 1) + 1]);
                }
            }

            if(this.screenState != 2)
            {
                this.drawBackground(g, 0, 0);
            }
        }

        // Row passes 0 to 3 draw fighter rows -1 to 2 in order, so lower rows cover higher ones.
        // After each row the effect layers drawn in that pass are added, only while an action
        // phase runs.
        for(int row = 0; row < 4; ++row)
        {
            this.drawFighters(g, row - 1, true);
            this.drawFighters(g, row - 1, false);
            if(this.phase != 0)
            {
                Fighter first = (Fighter)this.selectedFighters.elementAt(0);
                if(this.effectMode == 0)
                {
                    // In mode 0 the layer counts from the first target's row. For example, with
                    // the target in row 1, layer 1 is drawn in pass 2, right after that row's
                    // fighters.
                    this.drawEffects(g, row - first.drawRow);
                }
                else
                {
                    this.drawEffects(g, row);
                }
            }
        }

        // party status panel
        g.setClip(0, 0, Screen.viewW, Screen.viewH);
        // The party panel runs along the bottom, one 43 px column per player, with a face, a stat
        // 3 bar and a second bar below it.
        int panelTop = Screen.viewH - this.statusBarHeight - 3;
        for(int i = 0; i < this.game.players.size(); ++i)
        {
            int left = 1 + i * 43;
            Fighter player = (Fighter)this.game.players.elementAt(i);
            FaceCache.getFace(player.typeId + 20).draw(g, left, panelTop);
            GameDataStore.getNode("barback").draw(g, left, panelTop + 9);
            int hp = player.getStat(3, 0);
            int maxHp = player.getStat(2, 3);
            if(hp > 0)
            {
                // Below 30 percent of the max value the first bar blinks: animTick / 4 % 2 is 1 on
                // frames 4 to 7, 12 to 15 and so on. For example, 29 of 100 gives 29, which
                // blinks.
                if(hp * 100 / maxHp < 30 && this.animTick / 4 % 2 == 1)
                {
                    GameUtils.drawFlashingBar(player, g, left + 3, panelTop + 11, 37, 2);
                }
                else
                {
                    GameUtils.drawStatBar(player, true, g, left + 3, panelTop + 11, 37, 2);
                }
            }

            GameUtils.drawStatBar(player, false, g, left + 3, panelTop + 17, 37, 2);
            // The player whose command is being chosen gets a double outline.
            if(player == this.currentActor)
            {
                int color = g.getColor();
                g.setColor(15848201);
                g.drawRect(left, panelTop, 42, Screen.viewH - panelTop - 1);
                g.setColor(9080070);
                g.drawRect(left + 1, panelTop + 1, 40, Screen.viewH - panelTop - 3);
                g.setColor(color);
            }
        }

        g.setClip(0, 0, Screen.viewW, Screen.viewH);
        // The auto modes replace any top-bar notice with their own text for as long as they are
        // on.
        if(this.autoMode == 1)
        {
            this.topBarText = "\u81ea\u52a8\u6218\u6597";
        }
        else if(this.autoMode == 2)
        {
            this.topBarText = "\u81ea\u52a8\u9003\u8dd1";
        }

        if(this.topBarText != null)
        {
            GameUtils.drawHighlightBox(g, 4, 2, Screen.viewW - 8, Screen.lineHeight + 5, 0);
            GameUtils.drawWrappedText(this.topBarText, Screen.viewW << 1, 0, 1, g, (Screen.viewW - GameUtils.stringWidth(this.topBarText)) / 2, 3);
            GameUtils.drawButtonFrame(g, 4, 2, Screen.viewW - 8, Screen.lineHeight + 5, 0, 0);
        }

        if(this.banner.size > 0)
        {
            int boxWidth = Screen.viewW - 8;
            // The banner box shows the first four lines and sits above four text rows, with a
            // marker that bounces through four pixel steps.
            int boxTop = Screen.viewH - (Screen.rowHeight << 2) - 8;
            GameUtils.drawHighlightBox(g, 4, boxTop, boxWidth, (Screen.rowHeight << 2) + 5, 0);
            g.setColor(16777215);

            for(int i = 0; i < 4 && i < this.banner.size; ++i)
            {
                GameUtils.drawWrappedText((String)this.banner.get(i), boxWidth, 0, 1, g, 7, boxTop + 2 + i * Screen.rowHeight);
            }

            GameUtils.drawButtonFrame(g, 4, boxTop, boxWidth, (Screen.rowHeight << 2) + 5, 0, 0);
            GameDataStore.getNode("flag").draw(g, Screen.viewW / 2 - 5, Screen.viewH - 12 + this.animTick % 4);
        }

        // The menu is drawn only while a party fighter is choosing a command.
        if(this.currentActor != null)
        {
            this.commandMenu.paint(this, g);
        }

        int flash = 0;
        int flashColor = 0;
        // States 3 to 6 cover the whole view in one colour for a single frame, then reset.
        switch(this.screenState)
        {
            case 3:
                flash = 1;
                flashColor = 0;
                break;
            case 4:
                flash = 1;
                flashColor = 16777215;
                break;
            case 5:
                flash = 1;
                flashColor = 16711680;
                break;
            case 6:
                flash = 1;
                flashColor = 255;
                break;
            default:
                break;
        }

        if(flash != 0)
        {
            g.setColor(flashColor);
            g.setClip(0, 0, Screen.viewW, Screen.viewH);
            g.fillRect(0, 0, Screen.viewW, Screen.viewH);
            g.setClip(0, 0, Screen.viewW, Screen.viewH);
            this.setScreenState(0);
        }

        // frameTick advances once per rendered frame, so the shake moves one offset pair per
        // frame.
        ++this.frameTick;
        if(Screen.fullScreen)
        {
            Screen.clearBorders(g);
        }

        GameUtils.drawHookIcons(g, Screen.viewH);
    }

    /**
     * Index 0 draws the root commands as a bar of font images. A target level draws cursors, and
     * for enemy targets a name and health bars; skill and item levels show the description of the
     * highlighted entry.
     */
    public final boolean paintExtra(Graphics g, int index)
    {
        int level = this.commandMenu.index;
        int menuType = this.commandMenu.getType(level);
        if(index == 0)
        {
            int barWidth = Screen.viewW - 8;
            // The bar is split into four equal cells. Command i uses menufont frame 2i, or 2i + 1
            // when highlighted.
            int cellWidth = barWidth / 4;
            GameUtils.drawHighlightBox(g, 4, 2, barWidth, Screen.rowHeight + 3, 0);
            GameUtils.drawButtonFrame(g, 4, 2, barWidth, Screen.rowHeight + 3, 0, 0);
            Sprite font = GameDataStore.getNode("menufont");
            int selection = this.commandMenu.getSelection(0);

            for(int i = 0; i < 4; ++i)
            {
                int x = 8 + cellWidth * i;
                if(i == selection)
                {
                    font.drawFrame(g, (i << 1) + 1, x, 6);
                }
                else
                {
                    font.drawFrame(g, i << 1, x, 6);
                }
            }

            return true;
        }

        // Levels other than skills and items only draw extras for the target list.
        if(menuType != 2 && menuType != 1)
        {
            Fighter selected;
            if(menuType == 3 && (selected = (Fighter)this.commandMenu.getSelectedObject(level)) != null)
            {
                Sprite cursor = GameDataStore.getNode("cursor");
                int selection = this.commandMenu.getSelection(level);

                for(int i = 0; i < this.targetList.size(); ++i)
                {
                    Fighter target = (Fighter)this.targetList.elementAt(i);
                    // With selectAll every target gets a cursor; otherwise only the highlighted
                    // one does.
                    if(this.commandMenu.selectAll[level] || i == selection)
                    {
                        Sprite sprite = GameDataStore.getNode(target.imageName);
                        // The cursor bobs 0 to 3 px, changing every two frames. It sits right of
                        // enemy targets and left of party targets, using cursor frame 1 or 0.
                        int bob = this.animTick / 2 % 4;
                        cursor.drawFrame(g, selected.isEnemy ? 1 : 0, selected.isEnemy ? target.posX + sprite.getWidth() / 2 + bob : target.posX - 24 - cursor.getWidth() - bob, target.posY - sprite.getHeight() / 2);
                    }
                }

                g.setClip(0, 0, Screen.viewW, Screen.viewH);
                if(selected.isEnemy)
                {
                    boolean all = this.commandMenu.selectAll[index];
                    String title = all ? "\u5168\u4f53\u6cd5\u672f" : selected.name;
                    Vector targets = this.commandMenu.lists[this.commandMenu.levelData[index << 2]];
                    // The health bar is as wide as a five-character string plus 6 px.
                    int barWidth = GameUtils.stringWidth("\u4e00\u4e8c\u4e09\u56db\u4e94") + 6;
                    int barTop = Screen.rowHeight + 4;
                    GameUtils.drawMenuBar(g, 2, 1, barWidth - 3);
                    GameUtils.drawWrappedText(title, 0, 0, 0, g, 5, 2);
                    if(all)
                    {
                        for(int i = 0; i < targets.size(); ++i)
                        {
                            Fighter target = (Fighter)targets.elementAt(i);
                            int maxHp = target.getStat(2, 3);
                            int hp = target.getStat(3, 0);
                            // Fill is hp scaled to the bar: for example, hp 30 of 120 on a 60 px
                            // bar gives 30 * 60 / 120 = 15 px.
                            drawBar(g, hp * (barWidth - 1) / maxHp, barWidth - 1, 2, barTop + 1 + i * 5);
                        }
                    }
                    else
                    {
                        int maxHp = selected.getStat(2, 3);
                        int hp = selected.getStat(3, 0);
                        drawBar(g, hp * (barWidth - 1) / maxHp, barWidth - 1, 2, barTop + 1);
                    }

                    g.setClip(0, 0, Screen.viewW, Screen.viewH);
                }

                return true;
            }

            return false;
        }

        // Skill and item levels show the highlighted entry's description in a bar at the top.
        Item item;
        if((item = (Item)this.commandMenu.getSelectedObject(index)) != null)
        {
            GameUtils.drawMenuBar(g, 2, 0, Screen.viewW - 6);
            GameUtils.drawWrappedText(item.description, Screen.viewW - 16, 0, 1, g, 8, 2);
        }

        return false;
    }

    /**
     * Draws an outline, then the empty track, then the filled part of width filled over it.
     */
    private static void drawBar(Graphics g, int filled, int width, int x, int y)
    {
        g.setColor(3606022);
        g.drawRect(1, y - 1, width + 1, 3);
        g.setColor(10032652);
        g.fillRect(2, y, width, 2);
        g.setColor(15255650);
        g.fillRect(2, y, filled, 2);
    }

    public final boolean paintRow(Graphics g, int level, Object entry, int x, int y)
    {
        int menuType;
        Item item;
        // Returns true only for greyed skill rows (nextList -1), which it draws itself with an
        // icon from params[0] and a dimmer text colour; all other rows return false.
        if((menuType = this.commandMenu.getType(level)) == 1 && (item = (Item)entry) != null && item.nextList == -1)
        {
            short[] params = item.params;
            int textOffset = 0;
            if(params != null)
            {
                GameDataStore.getNode("itemicon").drawFrame(g, params[0], x - 1, y + 1);
                textOffset = GameDataStore.getNode("itemicon").getWidth() + 2;
            }

            if(Screen.textShadow)
            {
                g.setColor(8623288);
            }
            else
            {
                g.setColor(1976379);
            }

            UiPainter.drawString(g, item.name, x + textOffset, y, Screen.textShadow);
            return true;
        }

        return false;
    }

    public final void paintRowExtra(Graphics g, int level, Object entry, int row, int x, int y)
    {
        int menuType = this.commandMenu.getType(level);
        // The number is right-aligned near the menu's inner edge: the skill cost in params[2] for
        // skills, and the stock count for items.
        int offset = this.commandMenu.width - this.commandMenu.rowIndent - 6;
        if(menuType == 1)
        {
            g.setColor(16777215);

            GameUtils.drawNumber(((Item)entry).params[2], false, 2, g, x + offset, y);
        }
        else if(menuType == 2)
        {
            GameUtils.drawNumber(((Item)entry).count, false, 2, g, x + offset, y);
        }
    }

    /**
     * True only for the level the menu is currently on.
     */
    public final boolean showsDepth(int level)
    {
        return this.commandMenu.index == level;
    }

    /**
     * Redraws the tiles into the back buffer only when mapDirty is set, so the offsets take effect
     * only on that redraw; every call then copies images[0] to the screen.
     */
    private void drawBackground(Graphics g, int offsetX, int offsetY)
    {
        // the tile map is rendered once into the back buffer and then copied
        if(this.mapDirty)
        {
            this.mapDirty = false;
            Graphics buffer = GameUtils.bufferGraphics[0];
            Sprite tiles;
            // If the battle tile image is missing, nothing is drawn into the buffer, but mapDirty
            // is still cleared.
            if((tiles = GameDataStore.getNode(this.game.scene.battleImageName)) != null)
            {
                buffer.setClip(0, 0, Screen.viewW, Screen.viewH);
                int y = offsetY;
                int width = this.mapWidth;
                int height = this.mapHeight;

                for(int row = 0; row < height; ++row)
                {
                    int x = offsetX;
                    int rowStart = row * this.mapWidth;

                    byte tile;
                    for(int column = 0; column < width; ++column)
                    {
                        // Tiles are 16 px squares, and values of 0 or below are left empty.
                        if((tile = this.mapTiles[rowStart + column]) > 0)
                        {
                            tiles.drawFrame(buffer, tile, x, y);
                        }

                        x += 16;
                    }

                    y += 16;
                }
            }
        }

        g.setClip(0, 0, Screen.viewW, Screen.viewH);
        g.drawImage(GameUtils.images[0], 0, 0, 0);
    }

    /**
     * Removes every effect sprite that loadEffects loaded, leaving any sprite it did not load in
     * place.
     */
    private void clearEffects()
    {
        while(this.loadedEffects.size > 0)
        {
            GameDataStore.removeNode((String)this.loadedEffects.remove());
        }

        System.gc();
    }

    /**
     * Replaces the loaded effect sprites with those the given effect uses in any of its frames.
     * Only names not already present are loaded and recorded, each with its type from effectTypes.
     */
    private void loadEffects(int effect)
    {
        this.clearEffects();
        int frameCount = GameDataStore.getEffectFrameCount(effect);

        for(int i = 0; i < frameCount; ++i)
        {
            byte[] frame;
            if((frame = GameDataStore.getEffectBytes(effect, i)) != null)
            {
                for(int j = 0; j < frame.length; j += 5)
                {
                    String name;
                    if(GameDataStore.getNode(name = GameDataStore.effectNames[frame[j]]) == null)
                    {
                        GameDataStore.loadNodeWithFlag("/effect.bin", name, GameDataStore.effectTypes[frame[j]]);
                        System.gc();
                        this.loadedEffects.add(name);
                    }
                }
            }
        }
    }
}
