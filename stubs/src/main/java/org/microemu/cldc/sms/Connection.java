package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS billing, for MicroEmulator only: its Connector opens "sms://..."
 * through this class. It answers unpaid: send() throws IOException("not paid") unless a test's own
 * call has set it paid with setPaid(true); nothing in the game or its data sets it. Every message
 * offered to send(), paid or not, is recorded in sent() as {address, text}.
 */
public class Connection implements ClosedConnection, MessageConnection {

    private static boolean paid;

    private static final List<String[]> SENT = new ArrayList<String[]>();

    private String address;

    /** For tests: true makes send() succeed, false (the default) makes it refuse. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** For tests: the messages offered so far, each {address, text}. */
    public static synchronized List<String[]> sent() {
        return new ArrayList<String[]>(SENT);
    }

    /** For tests: forgets the recorded messages. */
    public static synchronized void clearSent() {
        SENT.clear();
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type is ignored and a text message always comes back, unlike JSR-120, which throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        synchronized (Connection.class) {
            SENT.add(new String[] {address, ((Text) msg).text});
            if (!paid) {
                throw new IOException("not paid");
            }
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
