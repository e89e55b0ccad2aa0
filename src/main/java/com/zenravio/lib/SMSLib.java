/*
 * Turns JAD-configured access codes and a tariff table into SMS rows, shows them through
 * PaymentDialog and keeps a running balance in the record store named sms. init loads the
 * configuration into static state shared by all instances, prepay picks a tariff and builds the
 * rows, and pay runs the dialog, then updates and saves freeAmount and totalSpent. Credit from
 * messages sent before a failure is kept as freeAmount and spent before new messages are built.
 */
package com.zenravio.lib;

import javax.microedition.midlet.MIDlet;

public class SMSLib {

    // === private === 
    private static MIDlet midlet;
    private static SmsConfig config;
    private static String[][] messageData;

    // price of the last prepay() call.
    private static int price;

    // === public === 
    public void init(MIDlet _midlet)
    {
        midlet = _midlet;
        config = new SmsConfig();
        loadConfig(config, midlet);
    }

    // invoke init() method before invoke this method.
    public void prepay(int priceId, int currentRank)
    {   
        price = config.getTariff(priceId);
        messageData = buildMessages(price, currentRank);    
    }
    
    public boolean pay()
    {
        return pay(midlet, messageData);
    }
    
    public boolean isLimit()
    {
        // A limit of 0 disables the check; with limit 10 this turns true once totalSpent reaches
        // 10.
        return config.limit != 0 && config.limit <= config.totalSpent;
    }

    public int getPrice(int priceId)
    {
        return config.getTariff(priceId);
    }

    // === main logic ===

    private static void loadConfig(SmsConfig config, MIDlet midlet)
    {
        try {
            config.midlet = midlet;

            // site, edition, prefix and suffix of message.
            config.site = RmsUtil.readAppProperty(midlet, "site");
            config.edition = RmsUtil.readAppProperty(midlet, "edition");
            config.prefix = RmsUtil.readAppProperty(midlet, "prefix");
            config.suffix = RmsUtil.readAppProperty(midlet, "suffix");
            // limit is required: an absent or non-numeric value throws, and the catch below turns
            // every such failure into a RuntimeException.
            config.limit = Integer.parseInt(RmsUtil.readAppProperty(midlet, "limit"));
            
            // get accesses
            String[] accesses = new String[64];
            int index = 0;
            String access;

            // Reads access_0, access_1, ... until the first gap; an entry after a missing index is
            // ignored. More than 64 entries overflow accesses and fail the load.
            while ((access = RmsUtil.readAppProperty(midlet, "access_" + index)) != null) {
                accesses[index] = access;
                index++;
            }

            config.count = index;

            config.prices = new int[config.count];
            config.ids = new String[config.count];
            config.channels = new String[config.count];
            config.versionFlags = new boolean[config.count];

            // make accesses
            for (int i = 0; i < config.count; i++) {
                // Each entry has the form id|channel|price|flag; "A|B|2|true" gives id A, channel
                // B, price 2 and a true flag. Fewer than four fields throw.
                String str = accesses[i].trim();
                String[] args = RmsUtil.split(str, "|");

                config.ids[i] = args[0];
                config.channels[i] = args[1];
                config.prices[i] = Integer.parseInt(args[2]);
                config.versionFlags[i] = args[3].equals("true");
            }

            // get price table.
            String priceTable = RmsUtil.readAppProperty(midlet, "tariff");            
            priceTable = priceTable.trim();
            
            // tariff is a comma list such as 2,4,6, indexed one-based by getTariff.
            String[] priceStr = RmsUtil.split(priceTable, ",");
            
            config.tariffs = new int[priceStr.length];
            for (int i = 0; i < config.tariffs.length; i++) {
                config.tariffs[i] = Integer.parseInt(priceStr[i]);
            }
            
            // load freeAmount and totalSpent
            int[] record = RmsUtil.loadInts("sms");
            if (record != null) {
                config.freeAmount = record[0];
                config.totalSpent = record[1];
            }

            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // strange if the jad have no price or others;
            throw new RuntimeException();
        }
    }

    private static String[][] buildMessages(int price, int currentRank)
    {
        config.paidNow = price;
        config.sequence = currentRank;

        // if price <= freeAmount, only show a notice.
        if (config.freeAmount > 0) {
            // A price up to the stored free amount is covered entirely, so a single notice with
            // null destination and data is returned; PaymentDialog treats that shape as nothing to
            // send.
            if (config.paidNow <= config.freeAmount) {
                return new String[][] {
                            {
                                null, null,
                                config.prefix + "本次信息费" + config.paidNow + "元," +
                                "扣除之前缴费的金额,本次免费." +
                                config.suffix
                            }
                        };
            }
            else {
                // Only the uncovered part is billed: price 6 with freeAmount 2 leaves 4.
                price -= config.freeAmount;
            }
        }

        // choose a proper price to pay.
        int index = config.chooseIndex(config.paidNow);
        config.unitPrice = config.prices[index];

        // calculate how many sms should be send.
        int smsCount = price / config.unitPrice;

        String[][] messageData = new String[smsCount][];
        String content = null;

        // Both texts state unitPrice times smsCount, which is below price when the division left a
        // remainder.
        if (config.freeAmount > 0) {
            content = config.prefix + "本次信息费原为" + config.paidNow + "元, " +
                "扣除之前缴费的金额,本次信息费" +
                config.unitPrice + "元/条," + 
                "共" + (smsCount) + "条," + 
                "共计" + (config.unitPrice * smsCount) + "元." + config.suffix;
        }
        else {
            content = config.prefix + "信息费共计" + (config.unitPrice * smsCount) + "元，" +
                "发送" + smsCount + "条短信，" +
                config.unitPrice + "元/条（不含通信费）。" + config.suffix;
        }

        for (int i = 0; i < smsCount; i++) {
            String destination = config.ids[index];
            String userData = config.channels[index];
            
            // Flagged accesses carry extra fields: channel X, MIDlet-Version 1.2.0 and rank 3 give
            // X:1:3 followed by the site and edition, each after a colon.
            if (config.versionFlags[index]) {
                userData += ":" + config.midlet.getAppProperty("MIDlet-Version").substring(0, 1);
                userData += ":" + config.sequence;
                userData += ":" + config.site;
                userData += ":" + config.edition;
            }

            messageData[i] = new String[] {
                /* destination */ destination,
                /* data */         userData,
                /* content */      content
            };
        }

        return messageData;
    }


/** 弹出交费窗口
 *
 */
    private static boolean pay(MIDlet midlet, String[][] messageData)
    {
        // pay blocks with a 100 ms poll until the dialog reaches STATE_STOP, which only
        // commandAction sets, so it must run off the thread that delivers commands.
        PaymentDialog paymentDialog = new PaymentDialog(midlet, messageData);

        outer:
        while (paymentDialog.state != PaymentDialog.STATE_STOP) {
            if (paymentDialog.confirmed) {
                // Sending resumes from sentCount, so the count also tells how many messages went
                // out before a failure.
                while (paymentDialog.sentCount < paymentDialog.messages.length) {
                    if (paymentDialog.sender.send(paymentDialog.messages[paymentDialog.sentCount])) {
                        paymentDialog.sentCount++;
                    }
                    else {
                        paymentDialog.finish(false);
                        // On failure the loop is left at once, without waiting for the user's OK.
                        break outer;
                    }
                }
                paymentDialog.finish(true);
                paymentDialog.confirmed = false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception _ex) {
            }
        }

        if (paymentDialog.success) {
            // A success first uses up the free amount: freeAmount 5 and paidNow 3 leave freeAmount
            // 2.
            if (config.freeAmount > config.paidNow) {
                config.freeAmount -= config.paidNow;
            }
            else {
                config.freeAmount = 0;
                config.paidNow -= config.freeAmount;
            }

            config.totalSpent += config.paidNow;
        }
        else {
            // After a failure, messages already sent are credited: 2 sent at unit price 2 add 4 to
            // freeAmount for the next payment.
            config.freeAmount += (paymentDialog.sentCount * config.unitPrice);
        }

        // Saved as freeAmount then totalSpent, the order loadConfig reads back.
        RmsUtil.saveInts(new int[]{config.freeAmount, config.totalSpent}, "sms");

        return paymentDialog.success;
    }
}
