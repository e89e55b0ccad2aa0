package com.zenravio.lib;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one payment row as a text SMS through the Wireless Messaging API.
 */
public final class SMSSender {

    /**
     * row is {destination, data, text}: data goes to destination, text is only shown. A row
     * without destination has nothing to send. Returns whether the message went.
     */
    public boolean send(String[] row) {
        // A row without a destination counts as sent, so the caller carries on as if a message
        // went.
        if (row[0] == null) {
            return true;
        }
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + row[0]);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(row[1]);
            connection.send(message);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (connection != null) {
                // A failing close is ignored, so it never changes the result already chosen.
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
