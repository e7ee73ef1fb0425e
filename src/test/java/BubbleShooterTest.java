/*
 * Plays the game through the harness. Each test starts a new game from the menu, drives it with
 * key presses, commands and reflective field writes, then reads its state back by reflection.
 * Layouts are digit strings with one colour code per cell and 0 for an empty cell. Board strings
 * list each ball as colour@x,y in ball order. The game advances on its own thread, so checks that
 * depend on time wait for a condition or sleep first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * One test a job of the game, then the rules they rest on.
 */
public class BubbleShooterTest extends GameHarness {

    @Test
    public void startsOnTheMenu() {
        // The harness captures the start screen once, when it launches the MIDlet, so this holds
        // in whatever order the tests run.
        assertSame(AppMain.menu, startScreen);
        assertEquals(2, AppMain.menu.size());
        assertEquals(GameStrings.newGame, AppMain.menu.getString(0));
        assertEquals(GameStrings.exitLabel, AppMain.menu.getString(1));
    }

    @Test
    public void newGameShowsLevelOne() throws Exception {
        BubbleShooter game = newGame();
        assertEquals(1, field(game, "level"));
        assertEquals(0, field(game, "score"));
        assertEquals(3, field(game, "ttl"));
        // The cannon line starts 20 pixels above the bottom of the canvas.
        assertEquals(game.getHeight() - 20, field(game, "cannonY"));
        Vector balls = balls(game);
        assertEquals(5, balls.size());
        for (int i = 0; i < 5; i++) {
            Bubble ball = (Bubble) balls.elementAt(i);
            // The five top-row balls sit 16 pixels apart from x=28: 28, 44, 60, 76 and 92.
            assertEquals(28 + 16 * i, ball.getPosX());
            assertEquals(0, ball.getPosY());
            assertTrue(ball.getColor().matches("red|yellow|green|blue"));
        }
        // Lets the game thread run a few ticks, so a life lost on the first frames would show
        // here.
        Thread.sleep(200);
        assertFalse(flag(game, "lostLife"));
    }

    @Test
    public void aimTurnsTheBarrel() throws Exception {
        BubbleShooter game = newGame();
        // A direction press turns the barrel 3 degrees from straight up at 90, LEFT raising the
        // angle and RIGHT lowering it; keys 4 and 6 turn it only 1 degree.
        press(game, Canvas.LEFT);
        assertEquals(93, field(game, "aimAngle"));
        press(game, Canvas.RIGHT);
        assertEquals(90, field(game, "aimAngle"));
        game.keyPressed(Canvas.KEY_NUM4);
        game.keyReleased(Canvas.KEY_NUM4);
        assertEquals(91, field(game, "aimAngle"));
        game.keyPressed(Canvas.KEY_NUM6);
        game.keyReleased(Canvas.KEY_NUM6);
        assertEquals(90, field(game, "aimAngle"));

        // A held key keeps turning the barrel until it stops at the end of its range.
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        // Holding LEFT stops at 160, and the extra 150 ms confirm it stays there; holding RIGHT
        // stops at 20.
        waitFor("the barrel at 160", () -> (Integer) field(game, "aimAngle") == 160);
        Thread.sleep(150);
        assertEquals(160, field(game, "aimAngle"));
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        waitFor("the barrel at 20", () -> (Integer) field(game, "aimAngle") == 20);
        Thread.sleep(150);
        assertEquals(20, field(game, "aimAngle"));
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
    }

    @Test
    public void shotBouncesAndSticksToTheRoofOrABall() throws Exception {
        BubbleShooter game = newGame();
        // Code 2 is yellow, so "00020" puts one yellow at column 3, x = 28 + 3*16 = 76.
        layout(game, 1, "00020");
        // Fired straight up, the shot sticks below that yellow, half a ball to the right at 84,16.
        shoot(game, BubbleShooter.YELLOW, 90);
        // Two yellows touch, but two do not pop.
        assertEquals("yellow@76,0 yellow@84,16", board(game));
        assertEquals(0, field(game, "score"));
        // After each shot the next colour is drawn from RED to BLUE.
        short next = (Short) field(game, "color");
        assertTrue(next >= BubbleShooter.RED && next <= BubbleShooter.BLUE);

        // Aimed at 130, the shot reads back as angle 50 once the wall bounce has mirrored it (180
        // - 130), and it rests at 76,32.
        shoot(game, BubbleShooter.GREEN, 130);
        assertEquals(50, field(game, "angle"));
        assertEquals("yellow@76,0 yellow@84,16 green@76,32", board(game));

        // Likewise, 20 becomes 160 after the bounce, and the shot ends at 92,32.
        shoot(game, BubbleShooter.BLUE, 20);
        assertEquals(160, field(game, "angle"));
        assertEquals("yellow@76,0 yellow@84,16 green@76,32 blue@92,32", board(game));

        // The red at the far left lies off the shot's path, so the shot sticks to the roof at
        // 76,0.
        layout(game, 1, "10000");
        shoot(game, BubbleShooter.YELLOW, 90);
        assertEquals("red@28,0 yellow@76,0", board(game));
    }

    @Test
    public void threeOfAColourFallWithWhatTheyHoldAndScore() throws Exception {
        BubbleShooter game = newGame();
        // Under the two yellows hangs a red, and under it a green and a blue; a blue in the top
        // row holds a green.
        layout(game, 5, "0220004" + "1000003" + "340");
        shoot(game, BubbleShooter.YELLOW, 100);
        assertEquals("blue@124,0 green@132,16", board(game));
        // The shot and the two yellows score 25 each; the red, green and blue that fall with them
        // add 100 + 75 + 50, for 300 in all.
        assertEquals(3 * 25 + 100 + 75 + 50, field(game, "score"));

        // A red hangs from a green in the top row through a blue, a green and a blue. Popping
        // yellows elsewhere leaves the chain in place.
        layout(game, 5, "0003022" + "1040000" + "043");
        // The chain stays because it still hangs from the green in the top row at 76,0.
        shoot(game, BubbleShooter.YELLOW, 70);
        assertEquals("green@76,0 red@36,16 blue@68,16 blue@44,32 green@60,32", board(game));
    }

    @Test
    public void clearedLevelLeadsToTheNext() throws Exception {
        BubbleShooter game = newGame();
        layout(game, 1, "02200");
        // The shot and the two yellows pop for 3*25 = 75, and no ball is left.
        shoot(game, BubbleShooter.YELLOW, 110);
        assertEquals(0, balls(game).size());
        waitFor("the clear screen", () -> flag(game, "levelCleared"));
        set(game, "ttl", 1);
        // FIRE on the clear screen loads level 2 with 8 balls and refills the lives to 3, even
        // though ttl was 1; the score of 75 carries over.
        press(game, Canvas.FIRE);
        assertEquals(2, field(game, "level"));
        assertEquals(8, balls(game).size());
        assertEquals(3, field(game, "ttl"));
        assertEquals(75, field(game, "score"));
        assertFalse(flag(game, "levelCleared"));
    }

    @Test
    public void risingLineCostsLives() throws Exception {
        BubbleShooter game = newGame();
        int floor = game.getHeight() - 20;
        set(game, "dropTicks", 449);
        // With dropTicks at 449, the next rise is one tick away; each rise lifts the cannon line
        // by 5 pixels.
        waitFor("the line to rise", () -> (Integer) field(game, "cannonY") == floor - 5);
        // Level 1 allows one rise.
        set(game, "dropTicks", 449);
        Thread.sleep(200);
        // A second rise does not come on level 1.
        assertEquals(floor - 5, field(game, "cannonY"));

        // The top row is at 0: a line at 25 leaves it 1.5 balls and one pixel of room.
        set(game, "cannonY", 25);
        // With the line at 25 no life is lost; at 24 the line is too close to the top row, and a
        // life goes.
        Thread.sleep(200);
        assertFalse(flag(game, "lostLife"));
        String before = board(game);
        Object grid = field(game, "grid");
        set(game, "cannonY", 24);
        waitFor("the life-lost screen", () -> flag(game, "lostLife"));
        // FIRE on the life-lost screen takes a life, keeps the same grid array and the same balls,
        // and puts the line back at its starting height.
        press(game, Canvas.FIRE);
        assertEquals(2, field(game, "ttl"));
        assertSame(grid, field(game, "grid"));
        assertEquals(before, board(game));
        assertEquals(floor, field(game, "cannonY"));
        assertFalse(flag(game, "lostLife"));

        set(game, "ttl", 0);
        set(game, "cannonY", 24);
        waitFor("the game-over screen", () -> flag(game, "gameOver"));
        // With no lives left, the game-over screen ignores keys: the aim stays at 90 and no shot
        // is fired.
        press(game, Canvas.LEFT);
        press(game, Canvas.FIRE);
        assertEquals(90, field(game, "aimAngle"));
        assertEquals(0, field(game, "ttl"));
        assertFalse(flag(game, "shotInFlight"));
    }

    @Test
    public void clearingTheLastLevelShowsTheFinalScore() throws Exception {
        BubbleShooter game = newGame();
        // Level 5 is the last, so clearing it shows the end screen.
        layout(game, 5, "02200000000000000");
        shoot(game, BubbleShooter.YELLOW, 110);
        waitFor("the end screen", () -> flag(game, "gameOver"));
        // While the end screen counts its ticks, the canvas stays on the display.
        Thread.sleep(300);
        assertSame(game, current());
        // The end screen stays 100 ticks; skip most of them.
        set(game, "endTicks", 90);
        waitFor("the final score", () -> current() instanceof GameOverScreen);
        GameOverScreen screen = (GameOverScreen) current();
        // The shot and the two yellows are worth 75, and the form shows that score.
        assertEquals(GameStrings.scoreLabel + 75, ((StringItem) screen.get(0)).getText());
        screen.commandAction(new Command(GameStrings.menuLabel, Command.BACK, 1), screen);
        waitFor("the menu", () -> current() == AppMain.menu);
    }

    @Test
    public void restartStartsOverOrRetriesALostLife() throws Exception {
        BubbleShooter game = newGame();
        set(game, "level", 2);
        set(game, "levelLoaded", 2);
        set(game, "score", 500);
        Object grid = field(game, "grid");
        // Outside the life-lost screen, Restart starts over: level 1, score 0 and a new grid
        // array.
        command(game, "restartCommand");
        assertEquals(1, field(game, "level"));
        assertEquals(0, field(game, "score"));
        assertEquals(5, balls(game).size());
        assertNotSame(grid, field(game, "grid"));

        layout(game, 2, "12341234");
        set(game, "score", 500);
        set(game, "cannonY", 24);
        waitFor("the life-lost screen", () -> flag(game, "lostLife"));
        grid = field(game, "grid");
        // On the life-lost screen, Restart retries the same level, keeping the score and the grid
        // array and rebuilding the balls from it.
        command(game, "restartCommand");
        assertEquals(2, field(game, "level"));
        assertEquals(500, field(game, "score"));
        assertSame(grid, field(game, "grid"));
        // Level 2 rows hold seven cells, so the eighth code starts the offset second row at 36,16.
        assertEquals("red@28,0 yellow@44,0 green@60,0 blue@76,0 red@92,0 yellow@108,0 green@124,0 blue@36,16",
                     board(game));
        assertFalse(flag(game, "lostLife"));
    }

    @Test
    public void menuPausesTheGame() throws Exception {
        BubbleShooter game = newGame();
        // The menu pauses the loop: dropTicks stays frozen while it shows, and the first 150 ms
        // let any tick in progress finish.
        command(game, "menuCommand");
        waitFor("the menu", () -> current() == AppMain.menu);
        Thread.sleep(150);
        int dropTicks = (Integer) field(game, "dropTicks");
        Thread.sleep(300);
        assertEquals(dropTicks, field(game, "dropTicks"));

        // Putting the canvas back on the display lets the loop count ticks again.
        AppMain.displayHolder.display.setCurrent(game);
        waitFor("the loop to go on", () -> (Integer) field(game, "dropTicks") > dropTicks);
    }

    @Test
    public void cosAndSinFollowTheTableInEveryQuadrant() {
        // Values are scaled by 100000, and other angles are folded onto the first quadrant, e.g.
        // cos(290) = cos(70) = 34202 and sin(-30) = -50000.
        assertEquals(100000, BubbleShooter.cos(0));
        assertEquals(86602, BubbleShooter.cos(30));
        assertEquals(0, BubbleShooter.cos(90));
        assertEquals(-50000, BubbleShooter.cos(120));
        assertEquals(-100000, BubbleShooter.cos(180));
        assertEquals(-50000, BubbleShooter.cos(240));
        assertEquals(34202, BubbleShooter.cos(290));
        assertEquals(50000, BubbleShooter.cos(-60));
        assertEquals(100000, BubbleShooter.sin(90));
        assertEquals(34202, BubbleShooter.sin(20));
        assertEquals(-50000, BubbleShooter.sin(-30));
        assertEquals(-100000, BubbleShooter.sin(270));
    }

    @Test
    public void snappedShotsStayOnTheGridInsideTheMargins() throws Exception {
        BubbleShooter game = newGame();
        // "10000001" puts a red at 28,0 and, as the first cell of the second row, a red at 36,16.
        layout(game, 2, "10000001");
        // Aimed at 115, the shot snaps to 28,32 in the leftmost column; at 30 it snaps to 124,0 in
        // the rightmost one.
        shoot(game, BubbleShooter.YELLOW, 115);
        assertEquals("red@28,0 red@36,16 yellow@28,32", board(game));
        layout(game, 2, "10000001");
        shoot(game, BubbleShooter.YELLOW, 30);
        assertEquals("red@28,0 red@36,16 yellow@124,0", board(game));
        layout(game, 2, "10000011");
        // Aimed at 75, it sticks at 116,16, next to the red at 124,0.
        shoot(game, BubbleShooter.YELLOW, 75);
        assertEquals("red@28,0 red@124,0 red@36,16 yellow@116,16", board(game));
    }
}
