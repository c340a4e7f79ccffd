import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator, headless with the RMS in memory, then lets a test
 * stop its loop the way MainMidlet.exit does and step updateFrame itself.
 */
public abstract class MidletTestBase {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int BOTTOM = 0, TOP = 1, WHITE_POINTS = 1, BLACK_POINTS = 2;
    static final int[][][] board = BackgammonCanvas.board;

    BackgammonCanvas game;

    /** Rolls the same pair on every roll: nextInt gives a - 1 and b - 1 in turn. */
    static class Dice extends Random {
        final int a, b;
        boolean second;

        Dice(int a, int b) {
            this.a = a;
            this.b = b;
        }

        public int nextInt() {
            second = !second;
            return second ? a - 1 : b - 1;
        }
    }

    @Before
    public void startMidlet() throws Exception {
        EngineCanvas.running = true;
        EngineCanvas.ready = false;
        BackgammonCanvas.screenInitialized[0] = false;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet"});
        game = MainMidlet.gameScreen;
        for (int i = 0; i < 250 && !BackgammonCanvas.screenInitialized[0]; i++)
            Thread.sleep(20);
    }

    @After
    public void stopLoop() throws Exception {
        EngineCanvas.running = false;
        BackgammonCanvas.gameThread.join();
        EngineCanvas.resetKeys();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            game.updateFrame();
    }

    /**
     * Each key: a frame while held and one after the release (soft keys act on release), then one
     * more, which is the init step of a screen that the key opened.
     */
    void press(int... keyCodes) {
        for (int k : keyCodes) {
            game.keyPressed(k);
            game.updateFrame();
            game.keyReleased(k);
            frames(2);
        }
    }

    void toMainMenu() {
        game.setScreen(0, true);
        frames(1);
    }

    /** Rolls first on both dice until the opening's first roll is taken, then a and b. */
    static Random rolls(final int first, int a, int b) {
        return new Dice(a, b) {
            public int nextInt() {
                int value = super.nextInt();
                return BackgammonCanvas.openingStep <= 21 ? first - 1 : value;
            }
        };
    }

    /**
     * Stops the loop, sets up a game from the main menu (Easy, ends at 1, White) and runs it until
     * the opening is over and the first roll stands.
     */
    void newGame(boolean onePlayer, Random dice) throws Exception {
        stopLoop();
        game.random = dice;
        press(FIRE);
        if (onePlayer)
            press(FIRE, FIRE, FIRE, FIRE);
        else
            press(DOWN, FIRE);
        for (int i = 0; i < 100 && (game.openingPhase || BackgammonCanvas.rollStage < 8); i++)
            frames(1);
    }

    /** Sets the dice and their counters as a roll does; computeLegalMoves reads them. */
    void dice(int low, int high) {
        BackgammonCanvas.dieLow = low;
        BackgammonCanvas.dieHigh = high;
        BackgammonCanvas.lowDieMoves = BackgammonCanvas.highDieMoves = low == high ? 2 : 1;
    }

    void clearBoard() {
        for (int[][] side : board)
            for (int[] point : side)
                point[0] = point[1] = 0;
    }

    void put(int side, int point, int colour, int count) {
        board[side][point][0] = colour;
        board[side][point][1] = count;
    }

    void select(int side, int point) {
        BackgammonCanvas.selectedSide = side;
        BackgammonCanvas.selectedPoint = point;
    }

    /** What the canvas shows: its current off-screen buffer. */
    int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
