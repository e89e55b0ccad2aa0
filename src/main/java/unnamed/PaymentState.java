package unnamed;

import javax.microedition.midlet.MIDlet;

import com.zenravio.lib.SMSLib;

/**
 * The game's static front over SMSLib, for GameCanvas's payment flow and the script's prepay,
 * payment and pay. Once the spending limit is found reached, pay() refuses until clearPayment().
 */
public final class PaymentState {
    private static SMSLib sms;
    // Price id of the last prepare; getPayAmount gives its price.
    private static int priceId;
    private static boolean overLimit;

    public static void init(MIDlet midlet) {
        // Every call except the flag ones uses sms, so init must run first.
        sms = new SMSLib();
        sms.init(midlet);
    }

    public static void prepare(int id, int rank) {
        priceId = id;
        sms.prepay(id, rank);
    }

    public static void setPrepay(int id, int rank) {
        prepare(id, rank);
    }

    public static boolean pay() {
        // Only setOverLimit sets this flag; isOverLimit does not. clearPayment or
        // setOverLimit(false) lifts the refusal.
        if (overLimit) {
            return false;
        }
        return sms.pay();
    }

    public static boolean isOverLimit() {
        // Asks SMSLib on every call and leaves overLimit as it is.
        return sms.isLimit();
    }

    public static void setOverLimit(boolean on) {
        overLimit = on;
    }

    public static void clearPayment() {
        overLimit = false;
    }

    public static boolean isPayActive() {
        return !overLimit;
    }

    public static int getPayAmount() {
        // Before any prepare this asks for the price of id 0.
        return sms.getPrice(priceId);
    }
}
