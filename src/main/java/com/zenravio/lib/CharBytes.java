package com.zenravio.lib;

/**
 * The JAD text's charset step: the phone hands a property back one char per byte of the JAD, and
 * RmsUtil reads those bytes as UTF-8.
 */
public final class CharBytes {

    public static byte[] decode(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Keeps only the low eight bits of each char, so each JAD byte comes back as one byte.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
}
