import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Menu and Exit, in a JVM of their own, since exiting ends the MIDlet.
 */
public class ExitTest extends GameHarness {

    @Test
    public void menuLeadsToANewGameOrExit() throws Exception {
        BubbleShooter game = newGame();
        command(game, "menuCommand");
        waitFor("the menu", () -> current() == AppMain.menu);
        newGame();
        assertEquals(1, field(game, "level"));
        assertEquals(5, balls(game).size());
        command(game, "menuCommand");
        pick(1);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppMain.displayHolder);
    }
}
