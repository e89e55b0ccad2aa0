package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The title screen's rows, the sound prompt, music, pause and resume, exit and touch input. */
public class TitleTest {
    private static final int STARTED = 400; // javax.microedition.media.Player.STARTED

    @After
    public void endGame() throws Exception {
        // The exit test has already ended the MIDlet, so destroyApp is called only while the loop
        // still runs.
        if (!ended()) {
            Phone.call(Phone.midlet(), "destroyApp", true);
        }
        Phone.waitFor(TitleTest::ended);
    }

    @Test
    public void newGameStartsTheStory() throws Exception {
        bootToMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(TitleTest::storyTalks);
        assertFalse(Phone.active(0));
        assertTrue(Phone.active(4));
        assertEquals(1, ((Vector) Phone.get(Phone.game(), "players")).size());
        assertEquals(100, Phone.get(Phone.game(), "money"));
    }

    @Test
    public void continueListsTheSlotsAndLoadsOne() throws Exception {
        bootToMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(TitleTest::storyTalks);
        // Slot 2 becomes the only saved slot, which the slot list below checks.
        assertNull(Phone.call(Phone.game(), "saveGame", 2, null));
        restart();
        answerPrompt(Phone.FIRE, 0);
        assertEquals(1, menu("getSelection", 0)); // a save puts the cursor on 继续游戏
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu("getType", 1) == 1);
        assertEquals(3, ((Vector[]) Phone.get(menu(), "lists"))[1].size());
        // Rows count from 0 and slots from 1, so row 1 of the three-row list is slot 2.
        assertEquals(1, menu("getSelection", 1)); // on the slot saved last
        long[] times = (long[]) Phone.get(Phone.game(), "times");
        assertTrue(times[1] == 0 && times[2] > 0 && times[3] == 0); // only slot 2 shows a play time
        Phone.press(Phone.FIRE);
        Phone.waitActive(4);
        assertEquals(100, Phone.get(Phone.game(), "money"));
    }

    @Test
    public void volumeIsKeptAcrossARestart() throws Exception {
        bootToMenu();
        toRow(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu("getType", 1) == 3);
        // The volume list opens on row 2. UP moves to row 1, and that value must reach both
        // quality and the first byte of RMS "config".
        assertEquals(2, menu("getSelection", 1));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) Phone.get(menu(), "index") == 0);
        assertEquals(1, Phone.statik("unnamed.GameCanvas", "quality"));
        restart();
        assertEquals(1, Phone.statik("unnamed.GameCanvas", "quality"));
        assertEquals(1, config()[0]);
    }

    @Test
    public void helpAndAboutPagesOpenScrollAndStepBack() throws Exception {
        bootToMenu();
        // Each page is {title row, list type, scroll field}. Holding DOWN must push that field
        // below 0.
        String[][] pages = {{"3", "2", "scrollOffset"}, {"5", "5", "listScroll"}};
        for (String[] page : pages) {
            toRow(Integer.parseInt(page[0]));
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> menu("getType", 1) == Integer.parseInt(page[1]));
            hold(Phone.DOWN, 1000);
            assertTrue((Integer) Phone.get(Phone.stage(0), page[2]) < 0);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(() -> (Integer) Phone.get(menu(), "index") == 0);
        }
    }

    @Test
    public void exitCancelStepsBackAndConfirmEndsTheMidlet() throws Exception {
        bootToMenu();
        toRow(6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu("getType", 1) == 6);
        // DOWN moves from 确定 to 取消.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 取消
        Phone.waitFor(() -> (Integer) Phone.get(menu(), "index") == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu("getType", 1) == 6);
        // Stepping back writes nothing. The config record appears only when the exit is confirmed,
        // holding the volume row, 2.
        assertNull(config());
        Phone.press(Phone.FIRE); // 确定
        Phone.waitFor(TitleTest::ended);
        assertEquals(2, config()[0]);
    }

    @Test
    public void moreGamesAsksTheHostToOpenTheAddress() throws Exception {
        bootToMenu();
        toRow(4);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Autoflush, so the polled text sees each line as soon as it is printed.
        System.setOut(new PrintStream(seen, true));
        try {
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> seen.toString().contains("http://localhost/games"));
        } finally {
            // Restored in finally, so a timeout does not leave the other tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(Phone.active(0)); // the host opened nothing, so the game goes on
    }

    @Test
    public void aTunePlaysAndVolumeZeroStopsIt() throws Exception {
        bootToMenu();
        Phone.waitFor(() -> state() == STARTED);
        assertEquals("0.mid", Phone.statik("unnamed.MusicPlayer", "currentTrack"));
        setVolume(0); // 关闭
        // Volume 0 drops the player at once, so no wait is needed before reading -1.
        assertEquals(-1, state());
        setVolume(2); // 较大 replays the kept track
        Phone.waitFor(() -> state() == STARTED);
    }

    @Test
    public void hidingPausesTheLoopAndTheTuneShowingResumesThem() throws Exception {
        bootToMenu();
        Phone.waitFor(() -> state() == STARTED);
        Display display = Display.getDisplay(Phone.midlet());
        Object canvas = display.getCurrent();
        // Another Displayable hides the canvas, and that must pause both the loop and the tune.
        display.setCurrent(new Form("over the game"));
        Phone.waitFor(() -> (Boolean) Phone.get(canvas, "paused"));
        int tick = (Integer) Phone.get(Phone.stage(0), "tick");
        // 300 ms with no tick change shows the loop is stopped, not just slow.
        Thread.sleep(300);
        assertEquals(tick, Phone.get(Phone.stage(0), "tick"));
        assertEquals(-1, state());
        display.setCurrent((Displayable) canvas);
        Phone.waitFor(() -> (Integer) Phone.get(Phone.stage(0), "tick") > tick);
        Phone.waitFor(() -> state() == STARTED);
    }

    @Test
    public void aTapInATouchZonePressesItsKey() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> (Integer) Phone.get(Phone.stage(0), "tick") > 3);
        // Neither tap lands in a zone, so the sound prompt stays unanswered.
        Phone.tap(120, 100); // no zone
        Phone.tap(120, 250);
        assertFalse((Boolean) Phone.statik("unnamed.MainMenuScreen", "musicStarted"));
        answerPrompt(0, 30); // the left soft key's zone: 开启声音
        toRow(2);
        // All zones sit at y 300: the left soft key near x 30, fire at 120, the right soft key at
        // 210.
        Phone.tap(120, 300); // fire
        Phone.waitFor(() -> menu("getType", 1) == 3);
        Phone.tap(210, 300); // right soft key: back
        Phone.waitFor(() -> (Integer) Phone.get(menu(), "index") == 0);
        assertTrue(Phone.statik("unnamed.KeyState", "touchImage") != null); // /touch.png is drawn
    }

    /** The title's tune: its Player's state, or -1 without one. */
    private static int state() throws Exception {
        Object player = Phone.statik("unnamed.MusicPlayer", "player");
        // Without a player there is no state, and -1 stands for that.
        return player == null ? -1 : (Integer) Phone.call(player, "getState");
    }

    /** Chooses row of 音乐设置's 关闭/较小/较大 list. */
    private static void setVolume(int row) throws Exception {
        toRow(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu("getType", 1) == 3);
        // Moves DOWN until the given row is selected.
        while (menu("getSelection", 1) != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) Phone.get(menu(), "index") == 0);
    }

    /** The story's first line is on screen. */
    private static boolean storyTalks() throws Exception {
        return (Boolean) Phone.get(Phone.get(Phone.game(), "messageBox"), "open");
    }

    private static Object menu() throws Exception {
        return Phone.get(Phone.stage(0), "menu");
    }

    private static int menu(String method, int depth) throws Exception {
        return (Integer) Phone.call(menu(), method, depth);
    }

    /** True once no thread runs the game loop any more (it ends with notifyDestroyed). */
    static boolean ended() {
        // The loop counts as running while any thread has a GameCanvas frame on its stack.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement f : t.getStackTrace()) {
                if (f.getClassName().equals("unnamed.GameCanvas")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Boots, answers the sound prompt with 开启声音 and waits for the title menu. */
    private static void bootToMenu() throws Exception {
        Phone.boot();
        answerPrompt(Phone.FIRE, 0);
    }

    /** Presses key at the sound prompt and waits until the menu takes keys (the tune loads first). */
    private static void answerPrompt(int key, int x) throws Exception {
        // Waits a few ticks first: a key given while the title is still loading can be lost.
        Phone.waitFor(() -> (Integer) Phone.get(Phone.stage(0), "tick") > 3);
        // Key 0 means tapping at x on row 300 instead of pressing a key.
        if (key != 0) {
            Phone.press(key);
        } else {
            Phone.tap(x, 300);
        }
        // The menu turns horizontal once the title carousel takes keys.
        Phone.waitFor(() -> (Boolean) Phone.get(menu(), "horizontal"));
    }

    /** Turns the title carousel right until row is shown. */
    private static void toRow(int row) throws Exception {
        while (menu("getSelection", 0) != row) {
            Phone.press(Phone.RIGHT);
        }
    }

    private static void hold(int key, long ms) throws Exception {
        // Pressed and released through the display directly, so the key stays down for the whole
        // time.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // Gives the loop time to see the release before the next step.
        Thread.sleep(150);
    }

    /** The record of RMS "config", or null. */
    private static byte[] config() throws Exception {
        try {
            // Opened with create false, so a missing store gives null instead of an empty record.
            return RecordStore.openRecordStore("config", false).getRecord(1);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    /**
     * Ends the MIDlet and starts it again in this JVM; RMS stays. destroyApp is called on the
     * MIDlet itself: its loop then ends it through notifyDestroyed, and MicroEmulator's
     * bookkeeping (not thread-safe) runs on that one thread only.
     */
    private static void restart() throws Exception {
        Phone.call(Phone.midlet(), "destroyApp", true);
        Phone.waitFor(TitleTest::ended);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for the new title stage to exist and be active before the test goes on.
        Phone.waitFor(() -> Phone.stage(0) != null && Phone.active(0));
    }
}
