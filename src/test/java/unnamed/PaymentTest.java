/*
 * Drives in-game SMS purchases through scripts and reflection, then checks what was sent, which
 * features were switched on and what was saved. The class setup boots once and puts the game on
 * the map. Tests then queue pay commands, press FIRE through the game's prompts and pick form
 * commands by label. They wait on the payment form's text and read the result from the game's
 * record stores and static fields. Every test shares one running MIDlet, so the @After method must
 * return the screen, the billing switch, the sent log and the tariff config to their boot values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS purchase flow (GameCanvas pay states, PaymentState, com.zenravio.lib) against the billing
 * stand-in. The rule tests change the game's own SMSLib config (JAD: limit 30, tariff 2, one access
 * at 2 per SMS) and put it back afterwards.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    /**
     * Looked up in the MIDlet's class loader via Phone.statik, so the game's own static config is
     * changed, not a copy loaded by the test's loader.
     */
    private static final String SMSLIB = "com.zenravio.lib.SMSLib";
    /**
     * Shared between payInBackground, which starts the task, and the test, which later calls get
     * to read pay()'s Boolean result.
     */
    private static FutureTask<Object> pay;

    @BeforeClass
    public static void bootOnTheMap() throws Exception {
        Phone.boot();
        // Puts the game on handler 4, the map, so paycall runs where the test expects to return
        // after the form closes.
        Phone.run("aplayer 1;splayer 1;stage 4 0;scene 1 2 4 2;in;");
        Phone.settle();
    }

    /**
     * Runs even after a failed test. It waits for the game to take the screen back first, so the
     * reset does not race a payment form still in use.
     */
    @After
    public void shippedState() throws Exception {
        waitForTheGame();
        Connection.setPaid(false);
        Connection.clearSent();
        Object config = Phone.statik(SMSLIB, "config");
        Phone.set(config, "tariffs", new int[] {2});
        Phone.set(config, "freeAmount", 0);
        Phone.set(config, "totalSpent", 0);
        // Drops the payment prepared by the test, so the next test starts without one.
        Phone.call(payment(), "clearPayment");
    }

    @Test
    public void paycallIsRefusedAsShipped() throws Exception {
        byte[] func = load("func");
        Phone.run("paycall 3 0;");
        Form form = answerUntilForm();
        command(form, "继续");
        waitForText(form, 0, "发送失败,缴费记录已保存.");
        command(form, "返回");
        Phone.settle();
        // Exactly one message is expected, so the refused payment neither retries nor sends more.
        assertEquals(1, Connection.sent().size());
        assertArrayEquals(new String[] {"sms://10660000", "RPG:1:3:0:1"}, Connection.sent().get(0));
        assertFalse(triggered(3));
        // The feature record is byte-for-byte what it was before the refused purchase.
        assertArrayEquals(func, load("func"));
        assertTrue(Phone.active(4));
    }

    @Test
    public void paycallSellsTheCloakWhenTheTestPays() throws Exception {
        Connection.setPaid(true);
        Phone.run("paycall 3 0;");
        Form form = answerUntilForm();
        command(form, "继续");
        waitForText(form, 0, "发送成功.\n");
        command(form, "返回");
        answerUntilMessage("隐身斗篷已开启,在野外按9键穿上或脱下。");
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertTrue(triggered(3));
        byte[] func = load("func");
        assertEquals(1, func[3]); // one byte per threshold of slots 0..6; slot 3 is the cloak
        // Both backup records must equal the main one after a successful sale.
        assertArrayEquals(func, load("func_b0"));
        assertArrayEquals(func, load("func_b1"));
        Phone.press(57); // '9' puts the cloak on
        assertTrue((Boolean) Phone.get(Phone.game(), "nfPending"));
    }

    @Test
    public void paycallStopsAtTheSpendingLimit() throws Exception {
        // With the limit of 30, a total of 29 is not yet over.
        Phone.set(Phone.statik(SMSLIB, "config"), "totalSpent", 29);
        assertFalse((Boolean) Phone.call(payment(), "isOverLimit"));
        // At 30 the paycall stops at a message, with no form shown and no SMS sent.
        Phone.set(Phone.statik(SMSLIB, "config"), "totalSpent", 30);
        Phone.run("paycall 0 0;");
        answerUntilMessage("已达缴费上限");
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertFalse(current() instanceof Form);
        assertTrue(Connection.sent().isEmpty());
        assertFalse(triggered(0));
    }

    @Test
    public void scriptPaymentWords() throws Exception {
        int money = (Integer) Phone.get(Phone.game(), "money");
        Phone.run("prepay 1 0;payment 1;if pay=1;money 1;end;if cost[4]=0;money 10;end;if ftrigger[4]=1;money 100;end;");
        Phone.settle();
        // The gain of 111 means all three conditions held: 1 + 10 + 100.
        assertEquals(money + 111, Phone.get(Phone.game(), "money"));
        assertEquals(2, Phone.call(Class.forName("unnamed.GameUtils", true, Phone.loader()), "loadInt", "verify"));
    }

    @Test
    public void sentMessagesOfAFailedPaymentAreCreditedAndPayTheNextPrice() throws Exception {
        Object config = Phone.statik(SMSLIB, "config");
        Phone.set(config, "tariffs", new int[] {4});
        // A tariff of 4 at 2 per SMS makes two message rows.
        Phone.call(payment(), "prepare", 1, 3);
        String[][] rows = (String[][]) Phone.statik(SMSLIB, "messageData");
        assertEquals(2, rows.length);
        rows[1] = new String[] {rows[1][0]}; // the second message has no text, so its send fails
        Connection.setPaid(true);
        Form form = payInBackground();
        command(form, "继续");
        waitForText(form, 1, "本次成功发送1条短信.");
        command(form, "返回");
        // pay() reports failure because only one of the two messages went out.
        assertEquals(false, pay.get(5, TimeUnit.SECONDS));
        waitForTheGame();
        // The one sent message is worth 2, kept as credit. It is also saved in the "sms" store as
        // {2, 0}.
        assertEquals(2, Phone.get(config, "freeAmount"));
        assertArrayEquals(new int[] {2, 0}, (int[]) Phone.call(Class.forName("com.zenravio.lib.RmsUtil", true, Phone.loader()), "loadInts", "sms"));
        Phone.set(config, "tariffs", new int[] {2});
        // Prepares a price of 2, which the credit of 2 covers in full.
        Phone.call(payment(), "prepare", 1, 3);
        final Form free = payInBackground();
        Phone.waitFor(() -> free.size() > 0 && ((StringItem) free.get(0)).getText().contains("本次免费"));
        form = free;
        command(form, "返回");
        assertEquals(true, pay.get(5, TimeUnit.SECONDS));
        // Still one: the sent log is cleared only in @After, and the free payment sent nothing.
        assertEquals(1, Connection.sent().size());
        // The credit is used up, and the price is counted once in totalSpent.
        assertEquals(0, Phone.get(config, "freeAmount"));
        assertEquals(2, Phone.get(config, "totalSpent"));
    }

    @Test
    public void tariffIdsOutOfRangeTakeTheFirstPrice() throws Exception {
        Phone.set(Phone.statik(SMSLIB, "config"), "tariffs", new int[] {2, 4, 6});
        // Each id is checked against the price at the same index. Id 0 and id 4 fall outside {2,
        // 4, 6} and give 2, id 3 gives 6. The message count is the price over 2: 1, 1, then 3.
        int[] ids = {0, 4, 3};
        int[] prices = {2, 2, 6};
        for (int i = 0; i < ids.length; i++) {
            Phone.call(payment(), "prepare", ids[i], 0);
            assertEquals(prices[i], Phone.call(payment(), "getPayAmount"));
            assertEquals(prices[i] / 2, ((String[][]) Phone.statik(SMSLIB, "messageData")).length);
        }
        // "[$]" takes the amount of the last prepared payment, which is 6.
        Phone.call(Phone.game(), "showMessage", -1, 0, "需要[$]元", null, false);
        assertEquals("需要6元", Phone.get(Phone.get(Phone.game(), "messageBox"), "fullText"));
        // Closes the message, so the next test does not start with a box open.
        Phone.press(Phone.FIRE);
        Phone.settle();
    }

    private static Class payment() throws Exception {
        return Class.forName("unnamed.PaymentState", true, Phone.loader());
    }

    private static boolean triggered(int id) throws Exception {
        return (Boolean) Phone.call(Class.forName("unnamed.FeatureTriggers", true, Phone.loader()), "isTriggered", (byte) id, 0);
    }

    private static byte[] load(String store) throws Exception {
        return (byte[]) Phone.call(Class.forName("unnamed.GameUtils", true, Phone.loader()), "loadRecord", store);
    }

    /**
     * The screen MicroEmulator currently shows, either the game canvas or a payment Form.
     */
    private static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits until the payment form has handed the screen back to the game. */
    private static void waitForTheGame() throws Exception {
        Phone.waitFor(() -> !(current() instanceof Form));
    }

    /** Runs PaymentState.pay() on its own thread, as the game loop would, and returns its form. */
    private static Form payInBackground() throws Exception {
        // pay() blocks until its form is answered, so it runs off the test thread and its result
        // waits in the shared task.
        pay = new FutureTask<Object>(() -> Phone.call(payment(), "pay"));
        new Thread(pay).start();
        return answerUntilForm();
    }

    /** Says yes to the game's payment prompts until PaymentDialog's form shows. */
    private static Form answerUntilForm() throws Exception {
        answerUntil(() -> current() instanceof Form);
        return (Form) current();
    }

    private static void answerUntilMessage(final String text) throws Exception {
        answerUntil(() -> text.equals(Phone.get(Phone.get(Phone.game(), "messageBox"), "fullText")));
    }

    private static void answerUntil(Callable<Boolean> done) throws Exception {
        // Gives up after 15 seconds. Each pass presses FIRE if a message box is open, or sleeps 50
        // ms otherwise.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if ((Boolean) Phone.get(Phone.get(Phone.game(), "messageBox"), "open")) {
                Phone.press(Phone.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** Chooses the form's command with this label, as the phone's soft key does. */
    private static void command(Form form, String label) throws Exception {
        // getCommands is read through reflection, because Form does not make it public.
        for (Object c : (Vector) Phone.call(form, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, form);
                return;
            }
        }
        // Fails fast when the label is missing, rather than waiting for the timeout.
        throw new AssertionError("no command " + label);
    }

    private static void waitForText(final Form form, final int item, final String text) throws Exception {
        // Checks the item count first, since the form fills its items over time.
        Phone.waitFor(() -> form.size() > item && ((StringItem) form.get(item)).getText().equals(text));
    }
}
