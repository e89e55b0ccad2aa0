package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.waitActive;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (InventoryScreen), the shop (ShopPanel) and the save slots, played with the
 * phone's keys on a fresh game each test: hero 1 with 3 药水 and a 铁剑, 100 gold, on scene 1.
 */
public class MenuTest {
    /**
     * Rows end in ';' so a test's own rows can be appended straight after. "money" and "item" rows
     * add to what is there: money 23 later gives $123, and item 1 96 gives 3 + 96 = 99.
     */
    static final String SETUP = "aplayer 1;splayer 1;money 100;item 1 3;item 3 1;stage 4 0;scene 1 2 4 2;in;";
    /**
     * OK and BACK are the keys the game reads as confirm and as the back soft key that opens the
     * menu from the map.
     */
    static final int DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, OK = Phone.FIRE, BACK = Phone.SOFT_RIGHT;
    // Rows of the menu's root.
    static final int QUESTS = 0, EQUIP = 2, SKILLS = 3, ITEMS = 4, SAVE = 5, LOAD = 6, HELP = 7;

    /**
     * A test normally resets the running game instead of booting it again. Only a missing or ended
     * GameMIDlet leads to a boot.
     */
    @Before
    public void freshGame() throws Exception {
        // The first test, and the one after 退出 ended the game, start the phone's game again.
        if (Phone.midlet() == null || !Phone.midlet().getClass().getName().equals("engine.GameMIDlet")) {
            Phone.boot();
            // A boot already ends on a fresh title screen, so the reset is skipped.
            return;
        }
        // The reset is seen to be done once game() returns a different object from this one.
        Object old = Phone.game();
        // To the map first: a reset under an open list of items would read the freed item table.
        Phone.run("stage 4 0;reset;");
        Phone.waitFor(() -> Phone.game() != old && Phone.stage(0) != null);
        waitActive(0);
    }

    /** Plays SETUP and the extra rows, and waits for the stage they end on. */
    static void play(String extra, int stage) throws Exception {
        // SETUP comes first so that the extra rows act on the standard party, items and money.
        Phone.run(SETUP + extra);
        Phone.settle();
        waitActive(stage);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Phone.press(code);
        }
    }

    /** Opens the menu from the map with the back soft key and confirms a root row. */
    static void menu(int row) throws Exception {
        keys(BACK);
        waitActive(1);
        // The root has ten rows and DOWN wraps past the last one. From cursor row 7 to EQUIP (2)
        // this is (2 - 7 + 10) % 10 = 5 presses.
        for (int i = (row - levels(1)[1] + 10) % 10; i > 0; i--) {
            keys(DOWN);
        }
        keys(OK);
    }

    /** Moves the cursor of the open list of the menu (1) or shop (2) to the row of item id. */
    static void select(int stage, Vector rows, int id) throws Exception {
        // l[l.length - 3] is the cursor row of the deepest open level. The id must be among the
        // rows, or DOWN is pressed without end.
        for (int[] l = levels(stage); !Phone.get(rows.elementAt(l[l.length - 3]), "value").equals(id); l = levels(stage)) {
            keys(DOWN);
        }
    }

    /** The title's (0), menu's (1) or shop's (2) levels: {list, cursor row, first row, -} each. */
    static int[] levels(int stage) throws Exception {
        // The list view of each handler has its own field name, so only stages 0 to 2 work here.
        Object view = Phone.get(Phone.stage(stage), new String[] {"menu", "navigator", "list"}[stage]);
        // index is the deepest open level, and each level takes four ints: index 2 copies 12.
        // Entries for levels that are not open are left out.
        int[] open = new int[((Integer) Phone.get(view, "index") + 1) * 4];
        System.arraycopy(Phone.get(view, "levelData"), 0, open, 0, open.length);
        return open;
    }

    /** The list open at each level, e.g. "0 2 5". */
    static String path(int stage) throws Exception {
        int[] l = levels(stage);
        // The list of level i sits at 4 * i.
        String s = "" + l[0];
        for (int i = 4; i < l.length; i += 4) {
            s += " " + l[i];
        }
        return s;
    }

    /** The next message shown; returns once it closed by itself and the screen took its next step. */
    static String message() throws Exception {
        Object box = Phone.get(Phone.game(), "messageBox");
        // The box object is read once, so the same message box must both open and close.
        Phone.waitFor(() -> (Boolean) Phone.get(box, "open"));
        // Read while open; the text is taken before the box closes.
        String text = (String) Phone.get(box, "fullText");
        Phone.waitFor(() -> !(Boolean) Phone.get(box, "open"));
        // Two frames let the screen act on the closed message before the test goes on.
        Phone.frames(2);
        return text;
    }

    static Object hero(int i) throws Exception {
        return ((Vector) Phone.get(Phone.game(), "players")).elementAt(i);
    }

    /** HP (3), SP (5) or attack (6) of a hero. */
    static int stat(int hero, int row) throws Exception {
        // Attack (row 6) is read from column 3. HP and SP are read from column 0.
        return ((int[][]) Phone.get(hero(hero), "stats"))[row][row == 6 ? 3 : 0];
    }

    /** The weapon a hero wears. */
    static int worn(int hero) throws Exception {
        // Entry 0 of equippedIds is the weapon slot.
        return ((short[]) Phone.get(hero(hero), "equippedIds"))[0];
    }

    /** Owned/worn count of an item. */
    static String count(int id) throws Exception {
        // Both arrays are indexed by item id. "3/0" means three owned and none worn.
        return ((byte[]) Phone.statik("unnamed.GameDataStore", "itemCounts"))[id] + "/"
                + ((byte[]) Phone.statik("unnamed.GameDataStore", "itemWornCounts"))[id];
    }

    static int money() throws Exception {
        return (Integer) Phone.get(Phone.game(), "money");
    }

    /** A field of the menu (1) or shop (2). */
    static Object field(int stage, String name) throws Exception {
        return Phone.get(Phone.stage(stage), name);
    }

    static int size(int stage, String list) throws Exception {
        return ((Vector) field(stage, list)).size();
    }

    @Test
    public void useAnItemAndGoBackToTheMap() throws Exception {
        play("state 30 -1;", 4);
        menu(ITEMS);
        keys(OK);
        // The lists open are root (0), items (2) and the hero pick (5). Other tests check that 5
        // is missing to see a choice refused.
        assertEquals("0 2 5", path(1));
        keys(OK);
        assertEquals(80, stat(0, 3));
        assertEquals("2/0", count(1));
        keys(BACK, BACK);
        waitActive(4);
    }

    @Test
    public void itemRules() throws Exception {
        // Nothing to heal: "不需使用", and the item is kept.
        play("aplayer 4;item 5 1;", 4);
        menu(ITEMS);
        // The menu keeps this same Vector, so rows stays valid for the later select after the
        // state change.
        Vector rows = (Vector) field(1, "filteredItems");
        select(1, rows, 1);
        keys(OK, OK);
        assertEquals("不需使用", message());
        assertEquals("3/0", count(1));
        // The revive is for the whole party: it lists only the fallen, acts on all, and is used up.
        Phone.run("state 0 -2;");
        Phone.settle();
        select(1, rows, 5);
        keys(OK);
        // Both heroes are down here, so both are listed.
        assertEquals(2, size(1, "heroList"));
        keys(OK);
        assertEquals(50 + "/" + 40, stat(0, 3) + "/" + stat(1, 3));
        // The single revive from "item 5 1" is gone.
        assertEquals("0/0", count(5));
        // The gear tab lists the sword, which cannot be used on anyone.
        keys(RIGHT);
        assertEquals(1, size(1, "filteredItems"));
        keys(OK);
        // OK on the sword opens no hero pick.
        assertFalse(path(1).endsWith("5"));
    }

    @Test
    public void equipThenTakeOff() throws Exception {
        play("", 4);
        menu(EQUIP);
        // Row 0 of the gear list is 卸下装备, so DOWN selects the sword.
        keys(OK, DOWN, OK);
        assertEquals(3 + " " + 25 + " 1/1", worn(0) + " " + stat(0, 6) + " " + count(3));
        keys(OK, OK);
        // Taking the sword off drops attack by 25 - 15 = 10, and its worn count goes back to 0.
        assertEquals(0 + " " + 15 + " 1/0", worn(0) + " " + stat(0, 6) + " " + count(3));
    }

    @Test
    public void gearListFitsTheHerosJobAndSkipsGearWornByAnother() throws Exception {
        play("aplayer 4;item 6 1;equip 1 3;", 4);
        menu(EQUIP);
        keys(OK);
        // Hero 1 (job 0) wears the only sword and may not take the staff (job 2): only 卸下装备.
        assertEquals(1, size(1, "categoryItems"));
        // BACK leaves hero 1's gear list, and RIGHT moves to the next hero.
        keys(BACK, RIGHT, OK);
        Vector gear = (Vector) field(1, "categoryItems");
        assertEquals(2, gear.size());
        // Row 0 is 卸下装备 and row 1 is the staff.
        assertEquals(6, Phone.get(gear.elementAt(1), "value"));
    }

    @Test
    public void fieldSkillHealsAHeroForSp() throws Exception {
        play("state 30 -1;", 4);
        menu(SKILLS);
        keys(OK, OK);
        assertEquals(70 + "/" + 16, stat(0, 3) + "/" + stat(0, 5));
    }

    @Test
    public void skillIsGreyedWhereSpIsShortOrTheCasterIsDown() throws Exception {
        play("state 30 3;", 4);
        menu(SKILLS);
        keys(OK);
        // With SP at 3 the skill opens no hero pick, and no SP is spent.
        assertEquals("0 3", path(1));
        assertEquals(3, stat(0, 5));
        keys(BACK);
        Phone.run("state 0 20;");
        Phone.settle();
        keys(OK, OK);
        assertFalse(path(1).endsWith("5"));
        assertEquals(20, stat(0, 5));
    }

    @Test
    public void questLogAndStats() throws Exception {
        play("aplayer 4;amission 1 拜访村长;smission 1 2;amission 2 找到小狗;smission 2 1;amission 3 击败魔王;", 4);
        menu(QUESTS);
        // Quest rows are joined by '|'. Mission 1 (state 2) is in brackets, mission 2 (state 1) in
        // parentheses, and mission 3 with no state is shown as ???.
        assertEquals("# [拜访村长]|# (找到小狗)|# ???", field(1, "questText"));
        keys(OK, DOWN, OK);
        assertEquals("0 7", path(1));
        keys(RIGHT);
        assertEquals(1, field(1, "statusHero"));
        keys(RIGHT);
        // With two heroes, RIGHT from hero 1 wraps to hero 0.
        assertEquals(0, field(1, "statusHero"));
    }

    @Test
    public void helpVolumeAndExit() throws Exception {
        play("", 4);
        menu(HELP);
        assertEquals("0 10", path(1));
        keys(OK, DOWN, OK);
        // The volume list opens with its cursor (level 1's row) on the current quality.
        assertEquals(Phone.statik("unnamed.GameCanvas", "quality"), levels(1)[5]);
        for (int i = levels(1)[5]; i > 0; i--) {
            keys(Phone.UP);
        }
        keys(OK);
        assertEquals(0, Phone.statik("unnamed.GameCanvas", "quality"));
        keys(DOWN, OK, DOWN, OK);
        assertEquals("0", path(1));
        Object midlet = Phone.midlet(), canvas = Phone.get(midlet, "gameCanvas");
        keys(OK);
        // The second OK confirms 退出. After it the canvas stops.
        Phone.press(OK);
        assertFalse((Boolean) Phone.get(canvas, "running"));
        Phone.waitFor(() -> Phone.midlet() != midlet); // gone before the next test boots it again
    }

    /** Party, items, events, money, quests, scene, place, and whether the map is shown. */
    static String snapshot() throws Exception {
        // findSprite 0 gives the hero's sprite on the map.
        Object game = Phone.game(), player = Phone.call(Phone.get(game, "scene"), "findSprite", 0);
        String s = "";
        for (int i = 0; i < ((Vector) Phone.get(game, "players")).size(); i++) {
            s += Phone.get(hero(i), "name") + " " + stat(i, 3) + " " + worn(i) + ", ";
        }
        for (int id = 1; id < 7; id++) {
            s += count(id) + " ";
        }
        for (Object event : (Object[]) Phone.statik("unnamed.GameDataStore", "events")) {
            // Null entries add nothing, so only real events count toward the text.
            s += event == null ? "" : Phone.get(event, "fired") + " ";
        }
        // fadeDirection is included to tell whether the map is shown or a fade is still under way.
        return s + "$" + money() + " quests " + ((Vector) Phone.get(game, "missions")).size() + " scene "
                + Phone.get(Phone.get(game, "scene"), "sceneId") + " at " + Phone.get(player, "tileX") + ","
                + Phone.get(player, "tileY") + " fade " + Phone.get(game, "fadeDirection");
    }

    @Test
    public void saveThenLoadIntoAFreshGame() throws Exception {
        // trigger 1 (the shop event) marks an event as done.
        play("aplayer 4;equip 1 3;state 30 5;amission 1 拜访村长;money 23;scene 1 3 5 0;in;trigger 1;", 2);
        keys(BACK);
        waitActive(4);
        String saved = snapshot();
        menu(SAVE);
        // DOWN selects the second slot, and the second OK confirms the save.
        keys(DOWN, OK, OK);
        assertEquals("存档成功", message());
        // A new game: the title's continue row opens the slots at the one last saved.
        freshGame();
        if (!(Boolean) Phone.statik("unnamed.MainMenuScreen", "musicStarted")) {
            keys(OK);
        }
        keys(OK);
        assertEquals("0 1", path(0));
        // The cursor starts on slot row 1, the one just saved.
        assertEquals(1, levels(0)[5]);
        keys(OK);
        waitActive(4);
        assertEquals(saved, snapshot());
        // asave writes the slot last loaded, and 读档 in the menu brings it back.
        Phone.run("money 7;asave;");
        assertEquals("存档成功", message());
        Phone.run("money 50;item 1 5;scene 1 8 8 0;in;");
        Phone.settle();
        menu(LOAD);
        keys(DOWN, OK, OK);
        waitActive(4);
        // Loading undoes the money, item and scene rows run after asave, but keeps its 130.
        assertEquals(saved.replace("$123", "$130"), snapshot());
    }

    @Test
    public void saveAndLoadRefusals() throws Exception {
        // No saving on the guard's start tile; slot 3 was never written.
        play("scene 1 3 7 0;in;", 4);
        menu(SAVE);
        keys(OK, OK);
        assertEquals("此位置不能", message());
        // BACK, then DOWN from 存档 to 读档. DOWN DOWN moves to the third slot.
        keys(BACK, DOWN, OK, DOWN, DOWN, OK, OK);
        assertEquals("无效存档", message());
        // A refused load leaves the slot list open, and the money is unchanged.
        assertEquals("0 9", path(1));
        assertEquals(100, money());
    }

    @Test
    public void transferSlotKeepsThePartyItemsAndMoney() throws Exception {
        play("", 4);
        // Slot -1 saves and loads with no message box. The load undoes money 7, item 1 5 and
        // aplayer 4.
        assertEquals(null, Phone.call(Phone.game(), "saveGame", -1, null));
        Phone.run("money 7;item 1 5;aplayer 4;");
        Phone.settle();
        assertEquals(null, Phone.call(Phone.game(), "loadGame", -1, null));
        assertEquals(100, money());
        assertEquals("3/0", count(1));
        assertEquals(1, ((Vector) Phone.get(Phone.game(), "players")).size());
    }

    @Test
    public void buyThenSell() throws Exception {
        play("shop 0 1 1 2 3 4;", 2);
        keys(OK, OK);
        // One 药水 costs 100 - 80 = 20.
        assertEquals(80 + " 4/0", money() + " " + count(1));
        keys(BACK);
        waitActive(4);
        Phone.run("shop 1;");
        waitActive(2);
        select(2, (Vector) field(2, "items"), 1);
        keys(OK, OK);
        // Selling one gives back 92 - 80 = 12.
        assertEquals(92 + " 3/0", money() + " " + count(1));
    }

    @Test
    public void shopRefusesAtTheCapOrWhenShortAndKeepsWornGear() throws Exception {
        // item 1 96 reaches the cap of 99, and money -30 leaves 70, too little for the third row.
        play("item 1 96;money -30;equip 1 3;shop 0 1 1 2 3 4;", 2);
        keys(OK);
        assertEquals("已达该物品上限", message());
        keys(DOWN, DOWN, OK);
        assertEquals("余额不足", message());
        assertEquals("0", path(2));
        assertEquals(70 + " 99/0 1/1", money() + " " + count(1) + " " + count(3));
        keys(BACK);
        waitActive(4);
        Phone.run("shop 1;");
        waitActive(2);
        // The worn sword (1/1) is not offered for sale, so only item 1 remains.
        assertEquals(1, size(2, "items"));
        assertEquals(1, Phone.get(((Vector) field(2, "items")).elementAt(0), "value"));
    }
}
