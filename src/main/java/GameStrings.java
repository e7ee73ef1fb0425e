/**
 * The texts the game shows
 */
public class GameStrings {

    /**
     * Also the title of the start menu list.
     */
    public static final String appTitle = "Bubble Shooter";
    public static final String newGame = "New game";
    public static final String exitLabel = "Exit";
    /**
     * Labels the back command on the final-score form, which returns to the menu.
     */
    public static final String menuLabel = "Menu";
    public static final String restartLabel = "Restart";

    /**
     * Ends with a space so the score number appended after it reads apart.
     */
    public static final String scoreLabel = "Score: ";
    public static final String levelWord = "Level";
    public static final String tapHint = "Press FIRE to continue";
    public static final String loseTitle = "You lost a life";
    public static final String livesWord = "lives left";
    public static final String endTitle = "Game over";
    public static final String failSubtitle = "No lives left";
    public static final String endSubtitle = "All levels cleared!";
}
