/*
 * Creates the canvas, binds it to this midlet and shows it. It then starts the frame thread before
 * startGame, so the loop flushes blank frames until content is loaded and ready is set. Pause and
 * resume only toggle the shared paused flag. exit clears running so run stops after its current
 * pass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
    
    public static BackgammonCanvas gameScreen;
    
    public MainMidlet() {
        gameScreen = new BackgammonCanvas();
        gameScreen.attachMidlet(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        
        // initialise and start game thread
        BackgammonCanvas.gameThread = new Thread(gameScreen);
        try {
            BackgammonCanvas.gameThread.start();
        } catch (Exception e) {        
        }
        
        gameScreen.startGame();
    }

    public void startApp() throws MIDletStateChangeException {
        BackgammonCanvas.paused = false;
    }

    public void pauseApp() {
        BackgammonCanvas.paused = true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    
    public void exit() {
        try {
            BackgammonCanvas.running = false;
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
