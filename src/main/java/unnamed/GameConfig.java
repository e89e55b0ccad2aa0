package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static holder of the game data: GameMIDlet fills the tables from /gamedata.bin, and loadConfig
 * and loadExtData load the rest from /config.bin.
 *
 * /config.bin (DataInputStream, big-endian; UTF = readUTF):
 *   UTF part            (script variable "part", read as an int)
 *   UTF titleHelp       (title menu help text)
 *   UTF aboutText       (title menu about text)
 *   UTF url             (address the title menu's URL row opens)
 *   UTF help            (in-game help text)
 *   -- loadExtData reads on from here --
 *   bool debugMode      (with choices on screen only the confirm soft key answers)
 *   bool musicOn        (music supported; false makes every MusicPlayer call do nothing)
 *   int32 n, n x int32  titleFrames (title image frame per title menu row)
 */
public final class GameConfig {
    public static String[] messages;
    public static String[] hints;
    public static String[] names;
    public static int[] menuTargets;
    public static int[] menuActions;
    public static short[][] levelSkills;
    public static String[] labels;
    public static int[][] levelStats;

    public static boolean debugMode;
    public static boolean musicOn;
    public static String part;
    public static int[] titleFrames;
    public static String titleHelp;
    public static String aboutText;
    public static String url;
    public static String help;

    /**
     * Stands where the packed game data would be decoded with key. The game data ships unencoded,
     * so this leaves the bytes as they are.
     */
    public static void xorCrypt(byte[] data, byte[] key) {
    }

    /**
     * Reads the texts at the start of /config.bin and leaves the resource open for loadExtData.
     * The resource ships unencoded, so key is not needed.
     */
    public static void loadConfig(byte[] key) throws IOException {
        // The read order must match the file layout. The stream stays open for loadExtData.
        GameUtils.openResource("/config.bin", -1);
        DataInputStream stream = GameUtils.resourceStream;
        part = stream.readUTF();
        titleHelp = stream.readUTF();
        aboutText = stream.readUTF();
        url = stream.readUTF();
        help = stream.readUTF();
    }

    /**
     * Reads the flags and title frames where loadConfig stopped, then closes the resource.
     */
    public static void loadExtData() throws IOException {
        // Relies on loadConfig having left resourceStream positioned at the flags.
        DataInputStream stream = GameUtils.resourceStream;
        debugMode = stream.readBoolean();
        musicOn = stream.readBoolean();
        // The count comes from the file and sizes titleFrames exactly: a count of 0 gives an empty
        // array.
        titleFrames = new int[stream.readInt()];
        for (int i = 0; i < titleFrames.length; i++) {
            titleFrames[i] = stream.readInt();
        }
        // Closes what loadConfig opened, so loadExtData must come right after loadConfig with no
        // other read in between.
        GameUtils.closeResource();
    }
}
