package javax.wireless.messaging;

/**
 * Stand-in for the phone's Wireless Messaging API (JSR-120), which MicroEmulator does not have:
 * only what the game calls. Compiled against, never packed into the game jar.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
