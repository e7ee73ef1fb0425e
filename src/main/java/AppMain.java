import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game loop and shows the menu
 */
public class AppMain extends MIDlet implements CommandListener {

    /**
     * The running MIDlet, whose display the screens switch
     */
    static AppMain displayHolder;
    static List menu;
    Display display;
    private BubbleShooter game;

    protected void startApp(){
        // startApp runs again after a pause; the game and its thread are made once.
        if(game==null){
            displayHolder=this;
            display=Display.getDisplay(this);
            game=new BubbleShooter();
            new Thread(game).start();
            menu=new List(GameStrings.appTitle,List.IMPLICIT,
                          new String[]{GameStrings.newGame,GameStrings.exitLabel},null);
            menu.setCommandListener(this);
            display.setCurrent(menu);
        }
    }

    protected void pauseApp(){
    }

    protected void destroyApp(boolean unconditional){
    }

    /**
     * Called when a menu item is picked
     */
    public void commandAction(Command command, Displayable displayable){
        if(menu.getSelectedIndex()==0){
            game.resetGame();
            display.setCurrent(game);
        }else{
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
