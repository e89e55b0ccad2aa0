/*
 * Holds the parsed JAD configuration and running payment state for SMSLib; the access arrays run
 * in parallel, count entries each.
 */
package com.zenravio.lib;

import javax.microedition.midlet.MIDlet;

public final class SmsConfig {
    String site;
    String edition;

    // accesses
    int count;
    int[] prices;
    String[] ids;
    String[] channels;
    boolean[] versionFlags;

    // message text
    String prefix;
    String suffix;

    // price tab
    int[] tariffs;

    // account
    int freeAmount;
    int paidNow;
    int unitPrice;
    int sequence;

    // limit
    int limit;
    int totalSpent;

    // other
    MIDlet midlet;

    // index of the largest access price that divides the total price.
    int chooseIndex(int totalPrice)
    {
        // Index 0 is kept when no price divides the total; prices 1, 2, 5 and total 4 give the
        // index of 2.
        int maxPrice = 0;
        int index = 0;

        for (int i = 0; i < count; i++) {
            if (totalPrice % prices[i] == 0) {
                if (maxPrice < prices[i]) {
                    index = i;
                    maxPrice = prices[i];
                }
            }
        }

        return index;
    }

    public final int getTariff(final int _tariff) {
        // Ids are one-based and anything out of range falls back to the first entry: with 2,4,6,
        // id 2 gives 4 and id 9 gives 2.
        if (_tariff <= 0 || _tariff > tariffs.length) {
            return tariffs[0];
        }
        else {
            return tariffs[_tariff - 1]; // zero base.
        }
    }
}
