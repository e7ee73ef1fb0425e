import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet headless in MicroEmulator, once for the JVM, and plays the game through it.
 */
public abstract class GameHarness {

    static Displayable startScreen;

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
            Thread.sleep(10);
        }
    }

    /** Picks an item of the menu as the phone's select key does. */
    static void pick(int item) {
        AppMain.menu.setSelectedIndex(item, true);
        AppMain.displayHolder.commandAction(List.SELECT_COMMAND, AppMain.menu);
    }

    /** Goes to the menu, as the Menu command does, and picks New game. */
    static BubbleShooter newGame() throws Exception {
        AppMain.displayHolder.display.setCurrent(AppMain.menu);
        waitFor("the menu", () -> current() == AppMain.menu);
        pick(0);
        waitFor("the game", () -> current() instanceof BubbleShooter);
        return (BubbleShooter) current();
    }

    static Object field(BubbleShooter game, String name) throws Exception {
        Field f = BubbleShooter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static void set(BubbleShooter game, String name, Object value) throws Exception {
        Field f = BubbleShooter.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    static boolean flag(BubbleShooter game, String name) throws Exception {
        synchronized (game) {
            return (Boolean) field(game, name);
        }
    }

    static Vector balls(BubbleShooter game) throws Exception {
        return (Vector) field(game, "balls");
    }

    static void command(BubbleShooter game, String name) throws Exception {
        game.commandAction((Command) field(game, name), game);
    }

    static void press(BubbleShooter game, int gameAction) {
        int key = game.getKeyCode(gameAction);
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /**
     * Lays out cells (colour codes, 0 for none) as the stored layout of level, and has the game
     * rebuild it as Restart does on the life-lost screen.
     */
    static void layout(BubbleShooter game, int level, String cells) throws Exception {
        byte[] grid = new byte[cells.length()];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = (byte) (cells.charAt(i) - '0');
        }
        synchronized (game) {
            set(game, "level", level);
            set(game, "levelLoaded", level);
            set(game, "grid", grid);
            set(game, "lostLife", true);
            command(game, "restartCommand");
        }
    }

    /** Fires a ball of color at angle and waits until it has stuck and all balls are still. */
    static void shoot(BubbleShooter game, int color, int angle) throws Exception {
        set(game, "color", (short) color);
        set(game, "aimAngle", angle);
        press(game, Canvas.FIRE);
        waitFor("the shot to stop", () -> !flag(game, "shotInFlight"));
        waitFor("the balls to settle", () -> {
            synchronized (game) {
                return !(Boolean) field(game, "popping") && !(Boolean) field(game, "dropping");
            }
        });
    }

    /** The balls as colour@x,y in board order. */
    static String board(BubbleShooter game) throws Exception {
        StringBuilder s = new StringBuilder();
        synchronized (game) {
            for (Object o : balls(game)) {
                Bubble b = (Bubble) o;
                s.append(b.getColor()).append('@').append(b.getPosX()).append(',').append(b.getPosY()).append(' ');
            }
        }
        return s.toString().trim();
    }
}
