/*
 * Plays battles in a booted emulated phone, pressing its keys and reading or changing the running
 * game's fields and methods through Phone's reflective get, set and call. All tests share one game
 * that is booted once, so each test first calls newHero to rebuild the hero on the field map. A
 * fight is started by script, its opening banner is paged away by fight(), and then key presses
 * drive the battle until a banner or a stage change is awaited. The last two tests build Fighter
 * and Item objects directly and check the damage and healing arithmetic with no battle screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.call;
import static unnamed.Phone.get;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Battles (BattleScene, Fighter) fought in the running game with the phone's keys, and the rules
 * they rest on. Fighter 1 is the hero, 2 the wolf (exp 15, money 30), 3 the unbeatable demon.
 */
public class BattleTest {
    /**
     * These are the MIDP key codes of '7' and '9': 7 switches the hero to auto-attack and 9 tries
     * to flee.
     */
    private static final int KEY_7 = 55, KEY_9 = 57;

    @BeforeClass
    public static void boot() throws Exception {
        // Boots once for the whole class, so game state carries over between tests.
        Phone.boot();
    }

    @Test
    public void winsWithTheKeysAndLevelsUp() throws Exception {
        Object hero = newHero();
        Phone.set(Phone.game(), "money", 100);
        fight("fight 1 0 21 1 2;", "野狼出现|进入战斗");
        press(FIRE); // 攻击
        press(FIRE); // the wolf
        press(KEY_7); // auto-attack from now on
        waitFor(() -> banner().startsWith("战斗胜利|获得经验15|获得金钱30"));
        press(FIRE);
        waitFor(() -> banner().equals("勇者(等级提升|领悟(火球"));
        press(FIRE);
        // Stage 4 is the map and stage 3 the battle scene, so this waits for the return from the
        // fight.
        Phone.waitActive(4);
        // A result code of 1 marks a win. The loss and flight tests expect 0.
        assertEquals(1, get(Phone.game(), "resultCode"));
        // The wolf's 30 gold is added to the 100 set above.
        assertEquals(130, get(Phone.game(), "money"));
        // Row 0 is the level, raised from 1 to 2.
        assertEquals(2, stat(hero, 0));
        assertEquals(120, call(hero, "getStat", 2, 3)); // max HP 100 + 20 from GameConfig.levelStats
        assertEquals(18, stat(hero, 6)); // attack 15 + 3
        // 12 is 治疗 and 11 is 火球, which is the skill the level-up banner reports.
        assertTrue(Arrays.toString((short[]) get(hero, "skillIds")).startsWith("[12, 11, 0"));
        // back on the map: its track, tiles and sprites
        assertEquals("1.mid", Phone.statik("unnamed.MusicPlayer", "currentTrack"));
        Object map = get(Phone.game(), "scene");
        // The map's image must be back in the store after the battle, and so must each sprite's
        // image below.
        assertNotNull(store("getNode", get(map, "imageName")));
        for (Object actor : (Vector) get(map, "sprites")) {
            assertNotNull(store("getNode", get(actor, "spriteName")));
        }
    }

    @Test
    public void lossReturnsToTheMapOrEndsTheGame() throws Exception {
        newHero();
        fight("fight 0 0 21 1 3;", "魔王出现|进入战斗");
        press(KEY_7); // the demon is faster; should it miss, the hero attacks
        waitFor(() -> banner().equals("战斗失败"));
        assertEquals(0, get(Phone.game(), "resultCode"));
        press(FIRE);
        Phone.waitActive(4);
        // fightMode 1: the paid revive is offered and refused, then the game is over
        fight("fight 0 1 21 1 3;", "魔王出现|进入战斗");
        answerUntil(() -> banner().equals("战斗失败"));
        assertEquals(0, stat(hero(), 3));
        press(FIRE);
        // With the revive refused, control goes to stage 0 and the map stage is no longer active.
        Phone.waitActive(0);
        assertFalse(Phone.active(4));
    }

    @Test
    public void levelAndMoneyCapPromptsEndOnTheMap() throws Exception {
        Object hero = newHero();
        // Row 0, column 0 is the level, so the hero starts at 5.
        call(hero, "setStat", 0, 0, 5, true); // feature 0's threshold
        call(hero, "setStat", 1, 0, 10, true);
        winToThePrompt("(系统提示: )角色已达到(5)等级上限");
        assertEquals(5, stat(hero, 0)); // not raised, nothing bought
        assertEquals(0, call(hero, "getStat", 1, 4));

        newHero();
        // The wolf's 30 gold would give 5020, so the win stops at the cap of 5000.
        Phone.set(Phone.game(), "money", 4990); // feature 1's cap is 5000
        winToThePrompt("(系统提示:)金钱已达上限。");
        assertEquals(5000, get(Phone.game(), "money"));
        assertEquals(2, stat(hero(), 0));
        Phone.settle();
    }

    @Test
    public void commandsWithoutFlightAndTheEnemyScript() throws Exception {
        Object hero = newHero();
        call(hero, "setStat", 11, 3, 0, true); // no critical hits, so the wolf lives through two
        fight("fight 0 0 21 1 2;", "野狼出现|进入战斗");
        // In fight mode 0 the flee key is refused with a message. The check on autoMode shows it
        // does not switch to auto mode either.
        press(KEY_9);
        assertEquals("无法逃跑", get(box(), "fullText"));
        waitFor(() -> (Boolean) call(box(), "isIdle"));
        assertEquals(0, get(bs(), "autoMode"));
        press(Phone.LEFT); // 逃跑
        press(FIRE);
        Thread.sleep(300);
        // Choosing 逃跑 from the menu is refused too, and the turn stays with the hero.
        assertEquals(hero, get(bs(), "currentActor"));
        // 治疗 costs 4 MP: greyed, it cannot be chosen
        call(hero, "setStat", 5, 0, 3, true);
        press(Phone.RIGHT);
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        Object menu = get(bs(), "commandMenu");
        // The cursor stays on the greyed row, and its nextList of -1 shows it opens nothing.
        assertEquals(1, get(menu, "index"));
        assertEquals((byte) -1, get(call(menu, "getSelectedObject", 1), "nextList"));
        press(Phone.SOFT_RIGHT);
        // the wolf's script: 火球 (5 MP), then flee
        Object wolf = call(get(bs(), "fighterList"), "get", 1);
        Phone.set(wolf, "skillIds", new short[] {11, -1});
        call(wolf, "setStat", 5, 0, 20, true);
        int hp = stat(hero, 3);
        press(Phone.LEFT); // 攻击
        press(FIRE);
        press(FIRE);
        heroTurn();
        // 50 + 12/5 = 52 in integer division, minus 5 gives 47, and halving gives 23.
        assertEquals(hp - 23, stat(hero, 3)); // -((50 + 12/5) * 100% - 5) / 2
        // 火球 costs 5 MP, so the wolf's MP drops from 20 to 15.
        assertEquals(15, stat(wolf, 5));
        press(FIRE);
        press(FIRE);
        // A fled enemy gives no experience or money, yet the fight still ends in 战斗胜利.
        waitFor(() -> banner().startsWith("战斗胜利|获得经验0|获得金钱0"));
        assertTrue((Boolean) get(wolf, "fled"));
        press(FIRE);
        Phone.waitActive(4);
    }

    @Test
    public void fleeingCanFailWhereTheFightAllowsIt() throws Exception {
        Object hero = newHero();
        fight("fight 1 0 21 1 2;", "野狼出现|进入战斗");
        // With row 13, column 3 at 0, the flee fails and the turn comes back to the hero. At 100
        // it succeeds.
        call(hero, "setStat", 13, 3, 0, true);
        press(Phone.LEFT); // 逃跑
        press(FIRE);
        waitFor(() -> "逃跑失败".equals(get(bs(), "topBarText")));
        heroTurn();
        call(hero, "setStat", 13, 3, 100, true);
        press(KEY_9); // auto-flee
        waitFor(() -> banner().equals("逃离战斗"));
        assertEquals(0, get(Phone.game(), "resultCode"));
        press(FIRE);
        Phone.waitActive(4);
    }

    @Test
    public void damageHasAFloorAndHealingAndReviveAreCapped() throws Exception {
        // These fighters are built outside any battle: the hero as a party member and the others
        // as enemies.
        Object hero = fighter(1, false), wolf = fighter(2, true), demon = fighter(3, true);
        call(hero, "applyAttack", wolf, 2); // (12 - 5) * 2 + 1..3
        // The damage is 14 + 1..3, which is 15..17, so 100 HP falls to 83..85.
        assertTrue(stat(hero, 3) >= 83 && stat(hero, 3) <= 85);
        call(hero, "setStat", 8, 3, 9, true); // an edge of 3 or less is none
        call(hero, "setStat", 3, 0, 100, true);
        call(hero, "applyAttack", wolf, 3);
        // Attack 12 against defence 9 leaves an edge of 3, so only the random 1..3 is dealt.
        assertTrue(stat(hero, 3) >= 97 && stat(hero, 3) <= 99);
        call(hero, "applyAttack", demon, 1);
        // The demon's blow would go below zero, but HP stops at 0.
        assertEquals(0, stat(hero, 3));
        Phone.set(hero, "knockedOut", true);
        call(hero, "applyItem", item(1)); // 药水 +50 does not revive
        assertEquals(50, stat(hero, 3));
        // Healing raises HP but leaves the knockedOut flag set.
        assertTrue((Boolean) get(hero, "knockedOut"));
        call(hero, "applyItem", item(1));
        call(hero, "applyItem", item(1));
        assertEquals(100, stat(hero, 3));
        // The second potion already reached 100, so the third heals 0. hpDelta records that 0.
        assertEquals(0, get(hero, "hpDelta"));
        call(hero, "setStat", 3, 0, 0, true);
        call(hero, "applyItem", item(5)); // 复活药: revives with 50% of max HP
        assertFalse((Boolean) get(hero, "knockedOut"));
        assertEquals(50, stat(hero, 3));
        call(hero, "applyEffect", hero, item(12)); // 治疗 on the own side: +40
        assertEquals(90, stat(hero, 3));
        call(wolf, "applyEffect", hero, item(11)); // 火球: -((50 + 15/5) - 3) / 2
        // 15/5 = 3, 53 - 3 = 50, and halving gives 25, so the wolf falls from 40 to 15.
        assertEquals(15, stat(wolf, 3));
        call(wolf, "setStat", 8, 3, 60, true);
        call(wolf, "applyEffect", hero, item(11)); // weak: 1..3
        // Defence 60 outweighs the spell, so only 1..3 is lost from 15.
        assertTrue(stat(wolf, 3) >= 12 && stat(wolf, 3) <= 14);
    }

    @Test
    public void statusEffectsWearOff() throws Exception {
        Object hero = fighter(1, false);
        // The class is loaded through the game's class loader so the Item is the one the running
        // game uses. The last array holds groups of four: stat row, kind, amount and rounds, where
        // kind 1 adds a flat amount and kind 0 a percentage.
        Object buff = Class.forName("unnamed.Item", true, Phone.loader())
                .getConstructor(int.class, byte.class, String.class, String.class, short.class, short[].class, short[].class)
                .newInstance(0, (byte) 20, "", "", (short) 0, new short[8], new short[] {6, 1, 10, 2, 8, 0, 50, 1});
        call(hero, "applyEffect", hero, buff); // attack +10 for 2 rounds, defence +50% for 1
        assertEquals(25, call(hero, "getModifiedStat", 6));
        // Defence 5 raised by 50% is 7.5, which is truncated to 7.
        assertEquals(7, call(hero, "getModifiedStat", 8));
        call(hero, "tickStatus", false);
        assertEquals(25, call(hero, "getModifiedStat", 6));
        // After one tick the one-round defence buff is gone but the two-round attack buff stays.
        assertEquals(5, call(hero, "getModifiedStat", 8));
        call(hero, "tickStatus", false);
        assertEquals(15, call(hero, "getModifiedStat", 6));
    }

    /** A fresh level-1 hero on the field map (its entry script plays the field tune 1.mid). */
    private static Object newHero() throws Exception {
        Phone.run("dplayer 1;aplayer 1;splayer 1;stage 4 0;scene 1 2 4 2;in;");
        // settle lets the entry script finish before the hero is read, so tests see the rebuilt
        // hero and not the previous one.
        Phone.settle();
        return hero();
    }

    /** Starts a fight, checks its opening banner and pages past it. */
    private static void fight(String script, String opening) throws Exception {
        Phone.run(script);
        // Only the wolf fight waits for the hero's turn below. In the demon fight the demon acts
        // first.
        waitFor(() -> Phone.active(3) && banner().equals(opening));
        pressUntil(() -> banner().isEmpty()); // the first press may come while the battle opens
        if (opening.startsWith("野狼")) {
            waitFor(() -> get(bs(), "currentActor") == hero());
        }
    }

    private static void heroTurn() throws Exception {
        // Phase 0 is the point where the battle waits for the hero's command.
        waitFor(() -> get(bs(), "currentActor") == hero() && (Integer) get(bs(), "phase") == 0);
    }

    /** Wins against the wolf by auto-attack, sees the pay prompt, says yes (refused), pages on. */
    private static void winToThePrompt(String prompt) throws Exception {
        fight("fight 1 0 21 1 2;", "野狼出现|进入战斗");
        // Row 3, column 0 is current HP. Setting it to 1 lets any hit end the fight.
        call(call(get(bs(), "fighterList"), "get", 1), "setStat", 3, 0, 1, true); // the wolf falls at one blow
        press(KEY_7);
        // payFlag 2 marks the open pay prompt, and 0 marks it as answered.
        waitFor(() -> get(Phone.game(), "payFlag").equals(2));
        assertEquals(prompt, get(box(), "fullText"));
        answerUntil(() -> get(Phone.game(), "payFlag").equals(0));
        pressUntil(() -> Phone.active(4));
    }

    /** Says yes to each prompt and continues on the SMS form (the stand-in refuses) until done. */
    private static void answerUntil(Callable<Boolean> done) throws Exception {
        // The loop gives up after 20 seconds, failing through the assertion.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A Form on the display is the SMS screen. Its first command is run as if the user
            // chose it, and otherwise an open message box is confirmed with fire.
            Displayable shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (shown instanceof Form) {
                Command command = (Command) ((Vector) call(shown, "getCommands")).elementAt(0);
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, shown);
            } else if ((Boolean) get(box(), "open")) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
    }

    private static void pressUntil(Callable<Boolean> done) throws Exception {
        // At most 20 presses are made, and the assertion after the loop fails if the condition
        // still does not hold.
        for (int i = 0; i < 20 && !done.call(); i++) {
            press(FIRE);
        }
        assertTrue(done.call());
    }

    private static String banner() throws Exception {
        // banner is a list read through size and get. Its lines are joined with "|", so two lines
        // read as "a|b" and an empty list gives "".
        Object lines = get(bs(), "banner");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < (Integer) get(lines, "size"); i++) {
            text.append(i > 0 ? "|" : "").append(call(lines, "get", i));
        }
        return text.toString();
    }

    private static Object bs() throws Exception {
        return Phone.stage(3);
    }

    private static Object box() throws Exception {
        return get(Phone.game(), "messageBox");
    }

    private static Object hero() throws Exception {
        return ((Vector) get(Phone.game(), "players")).elementAt(0);
    }

    /** Column 0 of a stat row; the attack row's effective value. */
    private static int stat(Object fighter, int row) throws Exception {
        // Row 6 is attack, read from column 3 as its effective value. Every other row is read from
        // column 0.
        return (Integer) call(fighter, "getStat", row, row == 6 ? 3 : 0);
    }

    private static Object fighter(int id, boolean enemy) throws Exception {
        return Class.forName("unnamed.Fighter", true, Phone.loader()).getConstructor(int.class, boolean.class).newInstance(id, enemy);
    }

    private static Object item(int id) throws Exception {
        return store("getItem", id);
    }

    private static Object store(String method, Object arg) throws Exception {
        // The store's methods are static, so they are called on its Class object loaded by the
        // game's loader.
        return call(Class.forName("unnamed.GameDataStore", true, Phone.loader()), method, arg);
    }
}
