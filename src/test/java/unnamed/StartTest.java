package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsToTheTitleScreen() throws Exception {
        Phone.boot();
        assertTrue(Phone.stage(0).getClass().getName().equals("unnamed.MainMenuScreen"));
        assertTrue(Phone.active(0));
    }
}
