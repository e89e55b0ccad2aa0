/*
 * Public static lookup tables of bytes, ints and two class-name strings, read directly through the
 * class; every field is static, so the class needs no instance.
 */
package unnamed;

public final class Config {
    public static final byte[] speedSteps = { 0, 2, 4, 8, 16 };
    public static final byte[] frameDurations = { 0, 1, 2, 3, 4 };
    public static final int[] stageIds = { 13493155, 1, 2, 10335599, 0, 0 };
    public static final int[] spawnTable = { -1, 0, 3, 1, 0, 1, 14716984, 0, 1, 1, 0, 1, 16306272, 0, 1, 6297632, 0, 1 };
    public static final int[] enemyTable = { -1, 3, 0, 5769216, 1, 0, 16314464, 1, 0, 2621464, 1, 0, 16306272, 1, 0, 2621464, 0, 0 };
    public static final String[] classNames = { "XMessage", "XConnection" };
}
