/*
 * Builds a form showing the final score and a single back command; picking it puts the menu held
 * by AppMain back on the display of the running MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows the final score once the last level is cleared
 */
public class GameOverScreen extends Form implements CommandListener {

    public GameOverScreen(int score){
        super(GameStrings.endTitle);
        // The score becomes the form's only item, so it can be read back at index 0.
        append(GameStrings.scoreLabel+score);
        addCommand(new Command(GameStrings.menuLabel, Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable){
        AppMain.displayHolder.display.setCurrent(AppMain.menu);
    }
}
