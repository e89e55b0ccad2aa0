/*
 * Boots the game from the built JAR and checks its first screen. A second test patches the device
 * settings file, so a narrow screen can be checked. The @After method ends the MIDlet after each
 * test, so the next boot starts fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void endGame() throws Exception {
        // Ends the MIDlet, then waits until no thread runs the game loop, so the next boot does
        // not meet the old one.
        Phone.call(Phone.midlet(), "destroyApp", true);
        Phone.waitFor(TitleTest::ended);
    }

    @Test
    public void bootsToTheTitleScreen() throws Exception {
        Phone.boot();
        assertTrue(Phone.stage(0).getClass().getName().equals("unnamed.MainMenuScreen"));
        assertTrue(Phone.active(0));
    }

    /** A 176x220 phone: seven columns of the poem's text (16 wide) fit only at a step of 21. */
    @Test
    public void aNarrowPhoneFitsSevenTextColumns() throws Exception {
        // Read from the source tree and changed only in memory; the file itself is not modified.
        ByteBuffer device = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/resources/device.bin")));
        for (int at = 54; at < 86; at += 8) { // raw, content, margin, area: width then height
            // The loop writes at offsets 54, 62, 70 and 78. At 70 it writes 0 by 0, and at the
            // others 176 by 220.
            device.putInt(at, at == 70 ? 0 : 176).putInt(at + 4, at == 70 ? 0 : 220);
        }
        Path folder = Files.createDirectories(Paths.get("target/narrow"));
        Files.write(folder.resolve("device.bin"), device.array());
        // The folder is passed to boot, which puts it on the class path before the JAR, so this
        // device.bin is read instead of the bundled one.
        Phone.boot(folder.toString());
        assertEquals(176, Phone.statik("unnamed.Screen", "viewW"));
        assertEquals(21, Phone.statik("unnamed.Screen", "columnStep"));
    }
}
