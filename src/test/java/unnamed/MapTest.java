package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.settle;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map: walking, NPCs, talking, step-on triggers, encounters, the cloak, map commands. */
public class MapTest {
    @BeforeClass
    public static void boot() throws Exception {
        // One game serves the whole class; enterScene resets the scene before each test.
        Phone.boot();
    }

    /** Scene 1 afresh: hero (2,4) facing down, chief 1 still (5,2), dog 2 auto (9,3), guard 3 serial (3,7). */
    @Before
    public void enterScene() throws Exception {
        Phone.run("aplayer 1;splayer 1;stage 4 0;scene 1 2 4 2;in;");
        settle();
    }

    @Test
    public void heroWalksIsStoppedTalksStepsOnATriggerAndTheCameraFollows() throws Exception {
        walk(56, Phone.DOWN); // '8' and the arrow: one tile each, onto the trigger at (2,6)
        assertEquals("2,6 96", at(actor(0)) + " " + Phone.get(actor(0), "pixelY"));
        settle();
        assertEquals("踩到了机关!", Phone.get(Phone.get(Phone.game(), "messageBox"), "fullText"));
        walk(52, Phone.LEFT); // the border wall stops the second step
        assertEquals("1,6", at(actor(0)));
        walk(Phone.UP, Phone.UP, 50, Phone.UP, Phone.RIGHT, 54, Phone.RIGHT, Phone.RIGHT); // the last one bumps the chief
        assertEquals("4,2", at(actor(0)));
        assertEquals((byte) 3, Phone.get(actor(1), "facing")); // he turned to the hero and talks
        answerTheChief();
        Phone.waitFor(() -> !(Boolean) Phone.get(actor(0), "moving")); // the bump's step, held while they talked, ends first
        Phone.press(Phone.FIRE); // facing him, fire talks again
        answerTheChief();
        Phone.run("scene 2 10 12 2;in;"); // a field larger than the screen
        settle();
        assertEquals("-49,-48", view());
        walk(Phone.RIGHT);
        // One step right moves the view 16 pixels, from -49 to -65.
        assertEquals("-65,-48", view());
        Phone.run("pcenter 2 2 8;"); // pans to (2,2) and stops at the map's corner
        settle();
        assertEquals("0,0", view());
        Phone.run("scenter 0;");
        settle();
        // The view is back at -65,-48, where it stood with the hero after the walk.
        assertEquals("-65,-48", view());
    }

    @Test
    public void actorsHoldTheirCellsWallsBlockAndPillarsAreWalkedRound() throws Exception {
        Object hero = actor(0), rules = Phone.get(hero, "moveRules");
        // topLayer holds 10 plus the actor id where an actor stands and 0 where none does. So the
        // hero gives 10 and the chief 11.
        assertEquals("10 11", cell(2, 4) + " " + cell(5, 2));
        assertFalse((Boolean) Phone.call(rules, "canEnter", hero, 6, 4));
        assertEquals(-3, Phone.get(rules, "blockedTile")); // a wall, 7
        assertFalse((Boolean) Phone.call(rules, "canEnter", hero, 5, 2));
        assertEquals(1, Phone.get(rules, "blockedTile")); // the chief's id
        Phone.set(hero, "noCollide", true); // "free": walls are open, the map's edge is not
        assertTrue((Boolean) Phone.call(rules, "canEnter", hero, 6, 4) && !(Boolean) Phone.call(rules, "canEnter", hero, -1, 4));
        Phone.set(hero, "noCollide", false);
        walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // After three steps the hero's 10 has left (2,4) and now sits on (5,4).
        assertEquals("0 10", cell(2, 4) + " " + cell(5, 4));
        walk(Phone.RIGHT); // the pillar at (6,4): round it below, then on to the right
        assertEquals("6,5 0 10", at(hero) + " " + cell(5, 4) + " " + cell(6, 5));
    }

    @Test
    public void npcsKeepTheirRulesAndABlockedSerialStepWaits() throws Exception {
        Phone.run("scene 1 2 4 2;in;csprite 9 4 7 1 0 0;"); // in the guard's way before his first step
        settle();
        Object random = fixRandom(3); // the dog waits 8, then walks left 4, cut to its limit of 2
        // The guard's first step is blocked by actor 9, so he is still at his start.
        Thread.sleep(1500);
        assertEquals("3,7", at(actor(3)));
        Phone.run("dsprite 9;");
        waitForAt(3, "5,7"); // xmove 2 done in full
        waitForAt(3, "3,7"); // then wait 4 and xmove -2
        assertEquals("5,2", at(actor(1)));
        // Walking left from 9 with limit 2, spare = 2 - |9 - 4 - 9| = -2. So 4 steps become 2 and
        // the dog stops on 7.
        waitForAt(2, "7,3");
        Thread.sleep(1000);
        // Its next turn is a standing one, so the dog stays where it is.
        assertEquals("7,3", at(actor(2)));
        // GameUtils.random is static, so the old one goes back for the other tests.
        setRandom(random);
    }

    @Test
    public void aCountedOutStepQueuesAFightPickedByWeightUnlessNofight() throws Exception {
        Phone.run("nofight;");
        settle();
        assertNull(encounter());
        Phone.run("scene 1 2 4 2;in;"); // a new scene allows fights again
        settle();
        Phone.set(map(), "encounterTable", new short[] {21, 3, 0, 0, 0, 2, 100, 100, 100});
        Phone.set(map(), "enemyWeights", new byte[][] {{0, 100}, {0, 100}, {0, 100}});
        Object random = fixRandom(0); // one enemy, and the roll meets the zero weight of enemy 3
        assertArrayEquals(new String[] {"fight", "1", "1", "21", "1", "2"}, encounter());
        setRandom(random);
    }

    @Test
    public void softKeysOpenTheMenuAndTheShopAndTheUnboughtCloakIsRefused() throws Exception {
        Phone.press(57); // '9'
        waitForMessage("隐身斗篷不可用");
        // A refused cloak leaves nothing pending.
        assertFalse((Boolean) Phone.get(Phone.game(), "nfPending"));
        Phone.press(Phone.FIRE);
        settle();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitActive(1);
        assertEquals("unnamed.InventoryScreen", Phone.stage(1).getClass().getName());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitActive(4);
        Phone.press(Phone.SOFT_LEFT); // feature 5: trigger 1, the shop
        Phone.waitActive(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitActive(4);
    }

    @Test
    public void actorCommandsAddMoveHideDriveAndRemoveActors() throws Exception {
        Phone.run("csprite 9 4 4 1 0 0;caction 2 say,9,0,hi/;cserial 3 ymove,1/wait,2/ymove,-1/wait,2/;"
                + "csprite 8 灯 7 2 2 0 1 2 4*2*3 2 serial 3 0 2 18 32;");
        settle();
        // Actor 9, made at (4,4), shows there as 19.
        assertEquals(19, cell(4, 4));
        assertEquals("say", ((String[]) ((Object[]) Phone.get(actor(8), "links"))[0])[0]);
        waitForAt(8, "7,3");
        Phone.run("dsprite 9;msprite 1 7 5 1;show 1 0;");
        settle();
        assertNull(actor(9));
        // Moving the chief to (7,5) clears (5,2) and marks (7,5) with 11.
        assertEquals("7,5 0 0 11 false", at(actor(1)) + " " + cell(4, 4) + " " + cell(5, 2) + " " + cell(7, 5) + " " + Phone.get(actor(1), "animated"));
        Phone.run("control 0 still;splayer 2;sanimation 4*1*1;cspeed 0 3;aspeed 0 1;");
        settle();
        Phone.press(Phone.RIGHT);
        Object hero = actor(0);
        // Under control still, the right key does not move the hero.
        assertEquals("2,4 sprite_2 4*1*1 8 1", at(hero) + " " + Phone.get(hero, "spriteName") + " " + Phone.get(Phone.get(hero, "frameTable"), "pattern")
                + " " + Phone.get(hero, "speed") + " " + Phone.get(hero, "frameDuration"));
        Phone.run("control 0 manual;cspeed 0 2;");
        settle();
        walk(Phone.RIGHT);
        assertEquals("3,4", at(hero));
        Phone.run("backward;");
        waitForAt(0, "2,4");
        assertEquals((byte) 3, Phone.get(hero, "facing"));
        Phone.run("msprite 1 3 4 0;push 1;"); // pushed away from the hero
        settle();
        assertEquals("4,4", at(actor(1)));
    }

    @Test
    public void viewCommandsEditMarkAndPaintTheMap() throws Exception {
        Phone.run("map 2 3 3 7;mark 1 21 3 3;");
        settle();
        assertEquals("7 [1, 21, 3, 3]", cell(3, 3) + " " + Phone.get(Phone.game(), "marks"));
        Phone.run("mark 1;");
        settle();
        assertEquals("[]", Phone.get(Phone.game(), "marks").toString());
        for (int i = 0; i < 6; i++) { // the tiles come back whichever back buffer is drawn first
            Phone.run("imagemap 1;");
            settle();
            assertTrue(Phone.get(Phone.game(), "imageMap") != null);
            Phone.run("imagemap;");
            settle();
            // The growing pause varies which back buffer is drawn first.
            Thread.sleep(30 * i);
        }
        int[] rgb = new int[1];
        Object buffer = ((Object[]) Phone.statik("unnamed.GameUtils", "images"))[(Integer) Phone.get(map(), "bufferIndex")];
        Phone.call(buffer, "getRGB", rgb, 0, 1, 100, 150, 1, 1);
        assertEquals(0xff3c783c, rgb[0]); // a floor tile of /mappic/1.png
    }

    private static Object map() throws Exception {
        return Phone.stage(4);
    }

    private static Object actor(int id) throws Exception {
        return Phone.call(map(), "findSprite", id);
    }

    private static String at(Object actor) throws Exception {
        return Phone.get(actor, "tileX") + "," + Phone.get(actor, "tileY");
    }

    private static String view() throws Exception {
        return Phone.get(map(), "offsetX") + "," + Phone.get(map(), "offsetY");
    }

    private static int cell(int x, int y) throws Exception {
        // Row-major order: the index is y * width + x.
        return ((byte[]) Phone.get(map(), "topLayer"))[y * (Integer) Phone.get(map(), "width") + x];
    }

    /** Holds the queue, takes the step that ends the encounter countdown and returns what it queued. */
    private static String[] encounter() throws Exception {
        Phone.run("delay 40;");
        settle();
        Phone.set(map(), "idleDelay", -1);
        walk(Phone.RIGHT);
        Phone.frames(2);
        Object queue = Phone.get(Phone.game(), "commandQueue");
        // null when the step queued nothing.
        return (Integer) Phone.get(queue, "size") == 0 ? null : (String[]) Phone.call(queue, "remove");
    }

    /** Makes GameUtils.randomInt(n) give value % n; returns the Random it replaced. */
    private static Object fixRandom(final int value) throws Exception {
        Object old = Phone.statik("unnamed.GameUtils", "random");
        // Only the no-argument nextInt() returns value; other Random methods are unchanged.
        setRandom(new Random() {
            public int nextInt() {
                return value;
            }
        });
        return old;
    }

    private static void setRandom(Object random) throws Exception {
        // Set by reflection on the class the game loaded; setAccessible lets a private field be
        // set.
        java.lang.reflect.Field f = Class.forName("unnamed.GameUtils", true, Phone.loader()).getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, random);
    }

    /** Presses each key and waits for the hero to stand (or be held by a message). */
    private static void walk(int... keys) throws Exception {
        for (int key : keys) {
            Phone.press(key);
            // Also stops when a message disables the hero mid-step, which would otherwise hold the
            // wait.
            Phone.waitFor(() -> !(Boolean) Phone.get(actor(0), "moving") || !(Boolean) Phone.get(actor(0), "enabled"));
        }
    }

    private static void waitForAt(final int id, final String tile) throws Exception {
        Phone.waitFor(() -> at(actor(id)).equals(tile));
    }

    private static void waitForMessage(final String text) throws Exception {
        Phone.waitFor(() -> (Boolean) Phone.get(Phone.get(Phone.game(), "messageBox"), "open")
                && text.equals(Phone.get(Phone.get(Phone.game(), "messageBox"), "fullText")));
    }

    /** Waits for the chief's words, closes them and says no to his fight. */
    private static void answerTheChief() throws Exception {
        waitForMessage("外面有怪物出没,小心!");
        Phone.press(Phone.FIRE);
        waitForMessage("要挑战怪物吗?");
        // Right, then fire, answers no.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        settle();
    }
}
