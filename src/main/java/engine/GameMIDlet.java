/*
 * Starts the game: loads device settings through Screen, then reads the resource /gamedata.bin as
 * an int byte count followed by that many bytes, runs the bytes through GameConfig.xorCrypt with a
 * key, and parses them in one fixed sequence into GameConfig's static tables. After the tables are
 * filled, it loads the rest of the config, restores FeatureTriggers, and shows and starts the
 * canvas. Every later step reads these statics, so the canvas is only built once parsing has
 * finished.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FeatureTriggers;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.GameUtils;
import unnamed.Screen;

public class GameMIDlet extends MIDlet
{
    private GameCanvas gameCanvas;

    public GameMIDlet()
    {
    }

    public void startApp()
    {
        // The MIDlet lifecycle can call startApp again after a pause; this guard keeps a resume
        // from reloading data and creating a second canvas.
        if (gameCanvas != null)
        {
            return;
        }
        try
        {
            Screen.loadDeviceConfig();
            byte key[] = "Lotus".getBytes();
            GameUtils.openResource("/gamedata.bin", -1);
            // The int prefix sizes the buffer; readFully fails if the resource ends early, which
            // ends up in the catch below.
            byte data[] = new byte[GameUtils.resourceStream.readInt()];
            GameUtils.resourceStream.readFully(data);
            GameUtils.resourceStream.close();
            // The same key is passed again to GameConfig.loadConfig below.
            GameConfig.xorCrypt(data, key);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // Each section is a count followed by that many entries, with no markers between
            // sections. The reads must stay in exactly this order and type to stay aligned with
            // the data.
            GameConfig.messages = new String[stream.readInt()];
            for (int i = 0; i < GameConfig.messages.length; i++)
            {
                GameConfig.messages[i] = stream.readUTF();
            }

            GameConfig.hints = new String[stream.readInt()];
            for (int i = 0; i < GameConfig.hints.length; i++)
            {
                GameConfig.hints[i] = stream.readUTF();
            }

            GameConfig.names = new String[stream.readInt()];
            // Three parallel arrays share one index, and each record is a UTF name followed by two
            // ints.
            GameConfig.menuTargets = new int[GameConfig.names.length];
            GameConfig.menuActions = new int[GameConfig.names.length];
            for (int i = 0; i < GameConfig.names.length; i++)
            {
                GameConfig.names[i] = stream.readUTF();
                GameConfig.menuTargets[i] = stream.readInt();
                GameConfig.menuActions[i] = stream.readInt();
            }

            // FeatureTriggers reads its own section from this stream, and the next section starts
            // wherever that read stops.
            FeatureTriggers.read(stream);
            // The count is one larger because slot 0 is never filled, so levelSkills can be indexed by
            // stage id starting at 1.
            GameConfig.levelSkills = new short[stream.readInt() + 1][];
            for (int i = 1; i < GameConfig.levelSkills.length; i++)
            {
                short entries[] = new short[stream.readInt()];
                for (int j = 0; j < entries.length; j++)
                {
                    entries[j] = stream.readShort();
                }

                GameConfig.levelSkills[i] = entries;
            }

            // Like levelSkills, labels is indexed from 1, and slot 0 stays null.
            GameConfig.labels = new String[stream.readInt() + 1];
            for (int i = 1; i < GameConfig.labels.length; i++)
            {
                GameConfig.labels[i] = stream.readUTF();
            }

            // levelStats is indexed from 0, and each row has its own length prefix; Fighter
            // indexes it by fighterId - 1.
            GameConfig.levelStats = new int[stream.readInt()][];
            for (int i = 0; i < GameConfig.levelStats.length; i++)
            {
                int row[] = new int[stream.readInt()];
                for (int j = 0; j < row.length; j++)
                {
                    row[j] = stream.readInt();
                }

                GameConfig.levelStats[i] = row;
            }

            stream.close();
            GameConfig.loadConfig(key);
            GameConfig.loadExtData();
            FeatureTriggers.restore();
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            // The canvas runs its loop on its own thread, started only after it has become the
            // current display.
            new Thread(gameCanvas).start();
        }
        catch (Exception exception)
        {
            // Any failure while loading, such as a missing resource or short data, prints the
            // trace and ends the MIDlet.
            exception.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        gameCanvas.saveConfig();
    }
}
