import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the game through the MIDlet as MicroEmulator starts it, once for this JVM.
 */
public class BubbleShooterTest {

    private static Displayable startScreen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "AppMain"});
        waitFor("the first screen", () -> AppMain.displayHolder != null && current() != null);
        startScreen = current();
    }

    static Displayable current() {
        return AppMain.displayHolder.display.getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Picks an item of the menu as the phone's select key does. */
    static void pick(int item) {
        AppMain.menu.setSelectedIndex(item, true);
        AppMain.displayHolder.commandAction(List.SELECT_COMMAND, AppMain.menu);
    }

    static BubbleShooter newGame() throws Exception {
        pick(0);
        waitFor("the game", () -> current() instanceof BubbleShooter);
        return (BubbleShooter) current();
    }

    static Object field(BubbleShooter game, String name) throws Exception {
        Field f = BubbleShooter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    @Test
    public void newGameFromTheMenuShowsLevelOne() throws Exception {
        assertSame(AppMain.menu, startScreen);
        assertEquals(GameStrings.newGame, AppMain.menu.getString(0));
        assertEquals(GameStrings.exitLabel, AppMain.menu.getString(1));

        BubbleShooter game = newGame();
        assertEquals(1, field(game, "level"));
        assertEquals(0, field(game, "score"));
        assertEquals(3, field(game, "ttl"));
        Vector balls = (Vector) field(game, "balls");
        assertEquals(5, balls.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(0, ((Bubble) balls.elementAt(i)).getPosY());
        }
        assertEquals(game.getHeight() - 20, field(game, "fallingY"));
    }
}
