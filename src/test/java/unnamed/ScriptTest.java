package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story scripts: event 0 (new game), the conditions of "if" and the dialog's choices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Booted once for the whole class, so the three tests share one game. NAME_ASCENDING keeps t1
     * first, and t1 is the one that starts the story. t2 and t3 measure money as a difference, so
     * t1's amounts don't affect them.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    private static Object box() throws Exception {
        return Phone.get(Phone.game(), "messageBox");
    }

    private static int money() throws Exception {
        return (Integer) Phone.get(Phone.game(), "money");
    }

    /** Waits until the message box shows the given field's value (any value: null). */
    private static void waitForBox(final String field, final Object value) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object box = box();
                // The box must be open and the field must match; a null value accepts any non-null
                // field.
                return (Boolean) Phone.get(box, "open") && (value == null ? Phone.get(box, field) != null : value.equals(Phone.get(box, field)));
            }
        });
    }

    private static boolean started() throws Exception {
        Object game = Phone.game();
        // Either handler 4 being active or a queued command means the new game has taken, and that
        // ends the FIRE presses in t1.
        return (Integer) Phone.get(game, "activeHandler") == 4 || (Integer) Phone.get(Phone.get(game, "commandQueue"), "size") > 0;
    }

    private static int itemCount(int id) throws Exception {
        Object store = Class.forName("unnamed.GameDataStore", true, Phone.loader());
        // Read through Number, so the check holds whatever numeric type the count field has.
        return ((Number) Phone.get(Phone.call(store, "getItem", id), "count")).intValue();
    }

    @Test
    public void t1_newGamePlaysEvent0() throws Exception {
        // The title's sound prompt, then its first row, 新游戏, which queues "trigger 0". A press
        // is lost while the loop is busy loading, so each is repeated until it takes.
        assertEquals("新游戏", ((String[]) Phone.statik("unnamed.GameConfig", "names"))[0]);
        // Each loop stops after 20 presses.
        for (int i = 0; i < 20 && !(Boolean) Phone.statik("unnamed.MainMenuScreen", "musicStarted"); i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        for (int i = 0; i < 20 && !started(); i++) {
            Phone.press(Phone.FIRE);
        }
        waitForBox("fullText", null);
        Object game = Phone.game();
        // "say 0 0 ...": the player speaks, with the face of its sprite_1.
        assertEquals(1, Phone.get(box(), "portraitId"));
        assertTrue(((String) Phone.get(box(), "fullText")).startsWith("(勇者)"));
        Phone.press(Phone.FIRE);
        // The first FIRE closes the spoken line; the second picks the choice under the cursor.
        waitForBox("choices", "出发|再睡会");
        Phone.press(Phone.FIRE);
        Phone.settle();

        Vector party = (Vector) Phone.get(game, "players");
        assertEquals(1, party.size());
        assertEquals(1, Phone.get(party.elementAt(0), "fighterId"));
        assertEquals(4, Phone.get(game, "activeHandler"));
        Object scene = Phone.get(game, "scene");
        assertEquals(1, Phone.get(scene, "sceneId"));
        Object hero = Phone.call(scene, "findSprite", 0);
        // Both tiles are joined into one string, so a failure shows x and y together.
        assertEquals("2,4", Phone.get(hero, "tileX") + "," + Phone.get(hero, "tileY"));
        // Event 0's starting grants. The rerun below must leave them unchanged.
        assertEquals(100, money());
        assertEquals(3, itemCount(1));
        assertEquals(1, itemCount(3));
        Object mission = ((Vector) Phone.get(game, "missions")).elementAt(0);
        assertEquals(1, Phone.get(mission, "state"));

        // Event 0 runs once: triggered again, it adds nothing.
        Phone.run("trigger 0;");
        // Settled before reading, so a second run of event 0 would already have paid out.
        Phone.settle();
        assertEquals(100, money());
        assertEquals(1, ((Vector) Phone.get(game, "players")).size());
    }

    @Test
    public void t2_conditionsFollowPrecedenceAndParentheses() throws Exception {
        int before = money();
        Phone.run("if 1|0&0;money 1;end;" // & before |: true
                + "if (1|0)&0;money 2;end;" // parentheses first: false
                + "if !0&0;money 4;end;" // ! before &: false
                + "if !(0&1);money 8;end;" // ! of a bracket: true
                + "if 2>1=1;money 16;end;" // comparisons left to right: (2>1)=1
                + "if 1<2&3>2;money 32;end;" // comparisons before &: true
                + "if (1;money 64;end;" // unbalanced: false
                + "if 1);money 128;end;" // unbalanced: false
                + "if 0;if 1;money 256;end;money 512;end;" // a false if skips its nested if
                + "money 1024;");
        Phone.settle();
        // Only conditions 1, 8, 16 and 32 hold, plus the unconditional 1024: 1 + 8 + 16 + 32 +
        // 1024 = 1081.
        assertEquals(1 + 8 + 16 + 32 + 1024, money() - before);
    }

    @Test
    public void t3_choiceIsPickedWithTheCursorAndReadByIf() throws Exception {
        int before = money();
        Phone.run("choose -1 0 选哪个? 甲|乙|丙;if choice=1;money 1;end;if choice=2;money 2;end;");
        waitForBox("choices", "甲|乙|丙");
        Object box = box();
        assertEquals(3, ((Vector) Phone.get(box, "choiceLabels")).size());
        int[] keys = {Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT};
        // The cursor starts at 0 and stays at 2 on the third RIGHT: three choices, no wrap. LEFT
        // then brings it back to 1.
        int[] cursor = {1, 2, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            waitForBox("choiceCursor", cursor[i]);
        }
        Phone.press(Phone.FIRE);
        Phone.settle();
        // Choice 1 runs only the "if choice=1" branch, so the money grows by exactly 1.
        assertEquals(1, Phone.get(Phone.game(), "choiceIndex"));
        assertEquals(1, money() - before);
    }
}
