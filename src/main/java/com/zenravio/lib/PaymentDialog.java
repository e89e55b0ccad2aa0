/*
 * Shows a payment form and runs a small state machine that SMSLib.pay polls from its own loop. The
 * constructor fills the form and enters STATE_CONFIRMING, or STATE_MESSAGING when there is only a
 * notice. An OK while confirming sets confirmed, which the polling loop answers by sending, and
 * finish rewrites the form with the result. An OK in STATE_MESSAGING restores the earlier screen
 * and sets STATE_STOP, ending the caller's loop.
 */
package com.zenravio.lib;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class PaymentDialog implements CommandListener {
    static final int STATE_STOP = 0;
    static final int STATE_CONFIRMING = 1;
    static final int STATE_MESSAGING = 2;

    private Displayable previousDisplay;
    private MIDlet midlet;

    /* current state */
    int state = STATE_STOP;

    /* sended SMS count */
    int sentCount = 0;

    /* a two-dimensional array, include destination, access data, and message */
    String[][] messages;
    
    SMSSender sender = new SMSSender();

    private Form form;
    private Command confirm;
    private Command cancel;
    /**
     * Read by SMSLib.pay after the dialog stops; true for a notice-only dialog or after
     * finish(true).
     */
    boolean success;
    /**
     * Set on the event thread by an OK while confirming and cleared by SMSLib.pay after sending;
     * once set, CANCEL is ignored.
     */
    boolean confirmed;

    public PaymentDialog(MIDlet _midlet, String[][] _messages) {
        // init window;
        messages = _messages;
        state = STATE_CONFIRMING;

        form = new Form("缴费提示");
        sentCount = 0;

        form.setCommandListener(this);

        resetCommands();

        // if messages is just to inform user, display it directly.
        if (messages[0][0] == null && messages[0][1] == null && messages.length == 1) {
            state = STATE_MESSAGING; // nothing to send
            success = true; // nothing to pay, considered as success
            form.append(messages[0][2]);
            
            confirm = new Command("返回", Command.OK, 1);
            form.addCommand(this.confirm);
        } else {
            form.append(messages[0][2]); // display confirm text.

            // Several rows whose first has no destination or data get only a continue command,
            // stored in cancel, and no way to decline.
            if (messages[0][0] == null && messages[0][1] == null) {
                cancel = new Command("继续", Command.OK, 1);
            } else {
                confirm = new Command("继续", Command.OK, 1);
                cancel = new Command("取消", Command.CANCEL, 1);
            }

            if (confirm != null) {
                form.addCommand(confirm);
            }

            if (cancel != null) {
                form.addCommand(cancel);
            }
        }

        // remember the previous display and show the form.
        midlet = _midlet;

        // Captured before the form replaces it, so the OK in STATE_MESSAGING can return to it.
        previousDisplay = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        int type = command.getCommandType();

        switch (state) {
            case STATE_CONFIRMING:
                if (type == Command.OK && !confirmed) {
                    confirmed = true;
                }

                if (type == Command.CANCEL && !confirmed) {
                    // Declining before anything is sent leaves sentCount at zero, so only the
                    // failure line is shown.
                    finish(false);
                }

                break;
            case STATE_MESSAGING:
                if (type == Command.OK) {
                    Display.getDisplay(midlet).setCurrent(previousDisplay);
                    state = STATE_STOP;
                }

                break;
        }
    }

    /**
     * Empties the form and detaches whichever commands exist, so finish can add a fresh OK without
     * leaving the old ones on screen.
     */
    private void resetCommands() {
        form.deleteAll(); // clear text.
        if (cancel != null) {
            form.removeCommand(cancel);
        }

        if (confirm != null) {
            form.removeCommand(confirm);
        }
    }

    /**
     * shows the result of sending and switches to the messaging state.
     */
    void finish(boolean success) {
        state = STATE_MESSAGING;
        this.success = success;

        resetCommands();
        if (success) {
            form.append("发送成功.\n");
        } else {
            form.append("发送失败,缴费记录已保存.");
        }

        if (sentCount > 0) {
            form.append("本次成功发送" + sentCount + "条短信.");
        }

        // In STATE_MESSAGING this OK returns to the previous screen and stops the dialog.
        confirm = new Command("返回", Command.OK, 1);
        form.addCommand(confirm);
    }
}
