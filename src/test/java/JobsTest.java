/*
 * Drives the real game end to end. Each test feeds key codes with press, steps frames by hand and
 * then reads the static state of BackgammonCanvas, fields of the game canvas, the record stores or
 * pixels of the off-screen buffer. Most tests first stop the game thread so that only press and
 * frames advance the game. startShowsMainMenuOnTheCanvas is the only test that leaves the thread
 * running. Dice are fixed by putting a Dice or rolls object into game.random before a game begins.
 * Static fields are shared between tests, and startMidlet resets only some of them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, driven through MainMidlet and the keys. */
public class JobsTest extends MidletTestBase {

    /**
     * Values of BackgammonCanvas.currentScreen as the tests read them; toMainMenu's setScreen(0,
     * true) is what gives MAIN_MENU.
     */
    static final int MAIN_MENU = 0, GAME_SCREEN = 1, DIFFICULTY_MENU = 2, HELP_MENU = 3, PAUSE_MENU = 4,
            PLAYER_MODE_MENU = 5, SIDE_MENU = 6;

    static int screen() {
        return BackgammonCanvas.currentScreen;
    }

    @Test
    public void startShowsMainMenuOnTheCanvas() throws Exception {
        // The loop is still running here, and startMidlet only waits for screenInitialized, so
        // this sleep gives the loop time to set ready and paint the menu before pixels are read.
        Thread.sleep(300);
        assertTrue(EngineCanvas.ready);
        assertEquals(MAIN_MENU, screen());
        assertEquals(0x1E5A32, pixel(5, 5));
        // Counts pure white pixels in the 120 by 20 band where the first menu item is painted;
        // more than 20 of its 2400 pixels means text was drawn there.
        int white = 0;
        for (int x = 60; x < 180; x++)
            for (int y = 265; y < 285; y++)
                if (pixel(x, y) == 0xffffff)
                    white++;
        assertTrue("New Game is drawn", white > 20);
        assertEquals("New Game", game.mainMenuNoSave[game.menuIndex]);
    }

    @Test
    public void mainMenuStepsAndPicks() throws Exception {
        // The same method also runs @After; calling it first joins the game thread, so from here
        // on only press and frames move the game.
        stopLoop();
        // RIGHT steps like DOWN: index 0 goes to 1 and then to 2, which is Help.
        press(DOWN, RIGHT);
        assertEquals("Help", game.mainMenuNoSave[game.menuIndex]);
        // Help is index 2 and Exit index 3, so three DOWNs end on 3: the cursor stops at the last
        // item instead of wrapping.
        press(DOWN, DOWN, DOWN);
        assertEquals("Exit", game.mainMenuNoSave[game.menuIndex]);
        // Five steps up from index 3 end on 0, so the cursor also stops at the first item.
        press(UP, LEFT, UP, UP, UP);
        assertEquals("New Game", game.mainMenuNoSave[game.menuIndex]);
        // The left soft key picks the item, as FIRE does.
        press(LEFT_SOFT);
        assertEquals(PLAYER_MODE_MENU, screen());
    }

    @Test
    public void soundSettingIsStoredAndGatesPlaySound() throws Exception {
        stopLoop();
        // A one-element array, so the lambda can count into it.
        final int[] started = new int[1];
        // A proxy Player that counts calls to start and returns null from every method; it
        // replaces the menu sound so that plays can be counted.
        Player counting = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start"))
                        started[0]++;
                    return null;
                });
        for (int i = 0; i < EngineCanvas.soundNames.length; i++)
            if ("menu".equals(EngineCanvas.soundNames[i]))
                EngineCanvas.sounds[i] = counting;

        // DOWN reaches the sound item at index 1 and FIRE switches the sound off.
        press(DOWN, FIRE);
        // Drops the start counted for the DOWN, which was made while sound was still on.
        started[0] = 0;
        assertEquals("Sound off", game.mainMenuNoSave[1]);
        // The settings store "s" holds three records, and the first byte of record 1 is the sound
        // flag, now 0.
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(3, store.getNumRecords());
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        press(UP);
        assertEquals("silent while off", 0, started[0]);
        // DOWN is silent because sound is still off, FIRE turns it on, and UP then plays the menu
        // sound exactly once.
        press(DOWN, FIRE, UP);
        assertEquals("Sound on", game.mainMenuNoSave[1]);
        assertEquals(1, started[0]);

        // Off again, then the next start reads it back; a saved game shows the five-item menu.
        press(DOWN, FIRE);
        // Any record in "savegame" counts as a saved game; four zero bytes are enough for the menu
        // check.
        RecordStore save = RecordStore.openRecordStore("savegame", true);
        save.addRecord(new byte[4], 0, 4);
        save.closeRecordStore();
        // The in-memory flag is set to on, so the 0 asserted below can only come from the store
        // that loadContent reads.
        EngineCanvas.savedSettings[0] = 1;
        game.loadContent();
        frames(1);
        assertEquals(0, game.soundOn);
        assertTrue(game.hasSaveGame);
        // With a save there is one more item, so the sound item moves from index 1 to 2.
        assertEquals("Sound off", game.mainMenuItems[2]);
    }

    @Test
    public void helpTopicsAndPages() throws Exception {
        stopLoop();
        // Help is main menu index 2.
        press(DOWN, DOWN, FIRE);
        assertEquals(HELP_MENU, screen());
        // The gold arrow marks the selected topic; rows are 15 pixels apart, as the check on Exit
        // help further down uses.
        assertEquals("arrow on Goal of the game", 0xFFD700, pixel(39, 186));
        // Number of pages in each of the three topics, in topic order.
        int[] pages = {5, 1, 6};
        for (int topic = 0; topic < 3; topic++) {
            press(FIRE);
            // Opening topic n sets helpMode to n + 1, and 0 means the topic list.
            assertEquals(topic + 1, game.helpMode);
            assertEquals(0, game.helpPage);
            press(LEFT);
            assertEquals("stops at the first page", 0, game.helpPage);
            // Eight forward steps, alternating RIGHT and DOWN, are more than the largest topic's 6
            // pages, so each topic ends clamped on its last page, for example page 4 for the
            // 5-page first topic.
            for (int i = 0; i < 8; i++)
                press(i % 2 == 0 ? RIGHT : DOWN);
            assertEquals("stops at the last page", pages[topic] - 1, game.helpPage);
            press(UP);
            // UP turns back one page; the 1-page topic gives max(0, -1) = 0.
            assertEquals(Math.max(0, pages[topic] - 2), game.helpPage);
            // Both the right soft key and FIRE leave a topic; the second topic tries the soft key.
            press(topic == 1 ? RIGHT_SOFT : FIRE);
            assertEquals("back to the topics", 0, game.helpMode);
            press(DOWN);
        }
        // After three DOWNs, dialogIndex is 3, the fourth entry.
        assertEquals("Exit help", game.helpTopics[game.dialogIndex]);
        assertEquals(0xFFD700, pixel(39, 186 + 3 * 15));
        press(FIRE);
        assertEquals(MAIN_MENU, screen());
    }

    @Test
    public void newGameSetUpMenus() throws Exception {
        stopLoop();
        // FIRE on New Game opens the player mode menu.
        press(FIRE);
        assertEquals(PLAYER_MODE_MENU, screen());
        // The right soft key backs out to the main menu.
        press(DOWN, RIGHT_SOFT);
        assertEquals(MAIN_MENU, screen());
        // The cursor was moved down before backing out, and reopening the menu puts it back on 0.
        press(FIRE);
        assertEquals("opens on One player game", 0, game.subMenuIndex);
        press(FIRE);
        assertEquals(DIFFICULTY_MENU, screen());
        // The second difficulty is stored as 2, and the length menu then opens on its first entry.
        press(DOWN, FIRE);
        assertEquals(2, BackgammonCanvas.difficulty);
        assertEquals("Game ends at 1", game.lengthNames[game.subMenuIndex]);
        // The third length entry sets targetScore to 5 and opens the side menu.
        press(DOWN, DOWN, FIRE);
        assertEquals(5, BackgammonCanvas.targetScore);
        assertEquals(SIDE_MENU, screen());
        press(RIGHT_SOFT);
        assertEquals(MAIN_MENU, screen());

        // Four FIREs take every default: New Game, One player, the first difficulty and the first
        // length.
        press(FIRE, FIRE, FIRE, FIRE);
        assertEquals(SIDE_MENU, screen());
        // The second side makes the human play blackId, and the game starts.
        press(DOWN, FIRE);
        assertEquals(BackgammonCanvas.blackId, BackgammonCanvas.humanColor);
        assertEquals(GAME_SCREEN, screen());
        assertEquals(0, game.playerMode);
        // The first difficulty loads easyWeights into weights.
        assertArrayEquals(game.easyWeights, game.weights);

        toMainMenu();
        // Two players go straight to the game with no difficulty, length or side menus.
        press(FIRE, DOWN, FIRE);
        assertEquals(GAME_SCREEN, screen());
        assertEquals(1, game.playerMode);
    }

    @Test
    public void openingRollHigherStartsTieLowersSecond() throws Exception {
        // Both dice always give 3, so the opening roll is a tie; as the test name says, the second
        // roll is lowered, which the status 2 and firstRoll 3 show, and white starts with
        // moveOwner 0, the keys.
        newGame(true, new Dice(3, 3));
        assertEquals("computer rolled: 2", game.statusText);
        assertEquals(3, BackgammonCanvas.firstRoll);
        assertEquals(BackgammonCanvas.whiteId, BackgammonCanvas.currentPlayer);
        assertEquals(0, BackgammonCanvas.moveOwner);

        // Puts openingPhase back so that the next game begins with an opening roll again.
        game.openingPhase = true;
        toMainMenu();
        // The human's opening roll is 2 and the computer shows 5, so the computer starts and owns
        // the move (moveOwner 1).
        newGame(true, rolls(2, 5, 6));
        assertEquals(2, BackgammonCanvas.firstRoll);
        assertEquals("computer rolled: 5", game.statusText);
        assertFalse(game.openingPhase);
        assertEquals(1, BackgammonCanvas.moveOwner);
    }

    @Test
    public void humanTurnSelectsWalksTargetsAndMoves() throws Exception {
        newGame(true, new Dice(2, 3));
        // rollStage 8 is where newGame stops waiting: the roll stands.
        assertEquals(8, BackgammonCanvas.rollStage);
        press(FIRE);
        // FIRE picks the selected stone, and selectionState 2 is target choosing.
        assertEquals(2, BackgammonCanvas.selectionState);
        // Extra LEFTs stop on the last legal target instead of wrapping.
        press(LEFT, LEFT, LEFT);
        assertEquals("last legal target", 4, BackgammonCanvas.targetPoint);
        press('9');
        assertEquals("key 9 cancels", 1, BackgammonCanvas.selectionState);
        press(FIRE, LEFT, FIRE);
        assertTrue(BackgammonCanvas.animating);
        frames(12);
        assertFalse(BackgammonCanvas.animating);
        // The stone went from BOTTOM 1 to 3 with the low die 2, which spends the low die.
        assertEquals(BLACK_POINTS, board[BOTTOM][3][0]);
        assertEquals(1, board[BOTTOM][1][1]);
        assertEquals(0, BackgammonCanvas.lowDieMoves);

        // BOTTOM 6 holds the other side's stones, so FIRE there asks for a white stone again.
        select(BOTTOM, 6);
        press(FIRE);
        assertEquals("Choose white: ", game.statusText);
        select(BOTTOM, 3);
        press(LEFT);
        assertEquals("next own stone", 13, BackgammonCanvas.selectedPoint);
        // From BOTTOM 13 the high die 3 wraps onto the TOP row at 11.
        press(FIRE, DOWN);
        assertEquals(TOP, BackgammonCanvas.targetSide);
        assertEquals("wraps to TOP 11", 11, BackgammonCanvas.targetPoint);
        press(FIRE);
        frames(12);
        // Both dice are spent, so the turn passes to blackId, and in one-player mode the computer
        // takes the move.
        assertEquals(BLACK_POINTS, board[TOP][11][0]);
        assertEquals(BackgammonCanvas.blackId, BackgammonCanvas.currentPlayer);
        assertEquals(1, BackgammonCanvas.moveOwner);
    }

    /** How far the blackId side's (WHITE_POINTS) stones have come: TOP 1 is 1, BOTTOM 1 is 24. */
    static int blackSideProgress() {
        // Index 7 is the bar column and is skipped; indices 1 to 13 on each side map to steps 1 to
        // 24.
        int sum = 0;
        for (int side = 0; side < 2; side++)
            for (int k = 1; k < 14; k++)
                if (k != 7 && board[side][k][0] == WHITE_POINTS) {
                    // For example, TOP 13 gives 12, BOTTOM 13 gives 13, BOTTOM 8 gives 18 and
                    // BOTTOM 6 gives 19, so a stone's step rises by the pips it moved.
                    int step = side == TOP ? (k < 7 ? k : k - 1) : (k > 7 ? 26 - k : 25 - k);
                    sum += step * board[side][k][1];
                }
        // Stones on BOTTOM 0 are borne off and count 25, one more than BOTTOM 1.
        return sum + 25 * board[BOTTOM][0][1];
    }

    @Test
    public void computerSearchesAndPlaysItsRoll() throws Exception {
        // The computer won the opening with 5 against 2 and now plays 5 and 6.
        newGame(true, rolls(2, 5, 6));
        assertEquals(1, BackgammonCanvas.moveOwner);
        int before = blackSideProgress();
        // Up to 200 frames, which lets the computer search and animate until the turn comes back
        // to white.
        for (int i = 0; i < 200 && BackgammonCanvas.currentPlayer == BackgammonCanvas.blackId; i++)
            frames(1);
        assertEquals(BackgammonCanvas.whiteId, BackgammonCanvas.currentPlayer);
        assertEquals(0, BackgammonCanvas.moveOwner);
        // Every pip of the roll is used: 5 + 6 = 11.
        assertEquals("played 5 and 6", before + 11, blackSideProgress());
        assertEquals("Roll the dices", game.statusText);
    }

    @Test
    public void twoPlayerGameBothSidesUseTheKeys() throws Exception {
        // In a two-player game the second player's opening roll is shown under that name.
        newGame(false, new Dice(3, 5));
        assertEquals("2. player rolled: 2", game.statusText);
        // The combined 3 + 5 from BOTTOM 1 would be 9, but index 7 is skipped, so the stone lands
        // on 10.
        press(FIRE, LEFT, LEFT, FIRE);
        frames(12);
        assertEquals("3 and 5 combined", BLACK_POINTS, board[BOTTOM][10][0]);
        assertEquals(BackgammonCanvas.blackId, BackgammonCanvas.currentPlayer);
        // In two-player mode moveOwner stays 0, so the keys drive both sides.
        assertEquals(0, BackgammonCanvas.moveOwner);
        frames(12);
        // The next roll waits for FIRE; frames alone leave rollStage at 0.
        assertEquals("waits for fire", 0, BackgammonCanvas.rollStage);
        // A double for black: the counters start at 2 and 2, and each step spends one.
        game.random = new Dice(4, 4);
        press(FIRE);
        frames(10);
        assertEquals(8, BackgammonCanvas.rollStage);
        int before = blackSideProgress();
        press(DOWN, FIRE, '2');
        frames(12);
        // One move of 8 uses two of the double's four steps of 4.
        assertEquals("two of the double", before + 8, blackSideProgress());
        assertEquals(WHITE_POINTS, board[TOP][10][0]);
        assertEquals("two moves left", 1, BackgammonCanvas.lowDieMoves);
        assertEquals(1, BackgammonCanvas.highDieMoves);
        assertEquals(BackgammonCanvas.blackId, BackgammonCanvas.currentPlayer);
    }

    @Test
    public void bearingOffWinsAndTheWinnerStartsTheNextGame() throws Exception {
        newGame(true, new Dice(2, 3));
        // A gammon scores 2, below 3, so the match goes on.
        BackgammonCanvas.targetScore = 3;
        // White has 14 stones off and one on TOP 1, and black has none off, so the win is a
        // gammon.
        clearBoard();
        put(TOP, 0, BLACK_POINTS, 14);
        put(TOP, 1, BLACK_POINTS, 1);
        put(BOTTOM, 10, WHITE_POINTS, 15);
        select(TOP, 1);
        press(FIRE, RIGHT);
        // RIGHT moves the target to point 0, the borne-off pile.
        assertEquals("bear-off target", 0, BackgammonCanvas.targetPoint);
        press(FIRE);
        frames(12);
        assertEquals(15, board[TOP][0][1]);
        assertTrue(BackgammonCanvas.gameOver);
        assertEquals("White Wins!", game.statusText);
        assertEquals("a gammon counts 2", 2, BackgammonCanvas.whiteScore);
        assertEquals("score drawn", 0, pixel(228 - 3, 230) & pixel(228, 231) & pixel(228 + 2, 232));
        // Below the match length, FIRE starts a new game; the winner opens it without an opening
        // roll and the score is kept.
        press(FIRE);
        assertEquals(GAME_SCREEN, screen());
        assertFalse(BackgammonCanvas.gameOver);
        assertArrayEquals("a new board", new int[] {WHITE_POINTS, 5}, board[BOTTOM][6]);
        assertEquals(0, board[TOP][0][1]);
        assertEquals(BackgammonCanvas.whiteId, BackgammonCanvas.currentPlayer);
        assertFalse("no opening roll", game.openingPhase);
        assertEquals(2, BackgammonCanvas.whiteScore);
    }

    @Test
    public void pauseMenuContinuesRestartsAndAsksBeforeExit() throws Exception {
        newGame(true, new Dice(2, 3));
        // A start board holds 3 there, so 4 tells whether the board was kept or built again.
        board[BOTTOM][9][1] = 4;
        press(LEFT_SOFT);
        assertEquals(PAUSE_MENU, screen());
        press(FIRE);
        assertEquals(GAME_SCREEN, screen());
        assertEquals("board kept", 4, board[BOTTOM][9][1]);
        // The right soft key also opens the pause menu, and its second item starts the game again
        // with an opening roll.
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(GAME_SCREEN, screen());
        assertEquals("new board", 3, board[BOTTOM][9][1]);
        assertTrue(game.openingPhase);
        // The third item asks for confirmation; the dialog takes over from the pause menu and
        // starts on Yes.
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertFalse(BackgammonCanvas.inPauseMenu);
        assertEquals("Yes", game.confirmItems[game.dialogIndex]);
        press(DOWN, FIRE);
        assertTrue("No goes back", BackgammonCanvas.inPauseMenu);
        press(DOWN, FIRE);
        assertEquals("Yes", game.confirmItems[game.dialogIndex]);
        // The same path as above, but here, after a move, Yes writes the game to the savegame
        // store (80 records) and resets the score.
        press(FIRE);
        assertEquals(MAIN_MENU, screen());
        assertFalse("no save", game.hasSaveGame);
    }

    @Test
    public void saveAndExitThenContinueRestoresTheGame() throws Exception {
        newGame(true, new Dice(2, 3));
        press(FIRE, LEFT, FIRE);
        frames(12);
        BackgammonCanvas.whiteScore = 1;
        // A deep copy, because the board rows are changed in place.
        int[][][] saved = new int[2][14][2];
        for (int s = 0; s < 2; s++)
            for (int k = 0; k < 14; k++)
                saved[s][k] = board[s][k].clone();
        press(RIGHT_SOFT, DOWN, DOWN, FIRE, FIRE);
        assertEquals(MAIN_MENU, screen());
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        assertEquals(80, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(game.hasSaveGame);
        assertEquals(0, BackgammonCanvas.whiteScore);

        // Scrambles the board, dice, difficulty, length and mode, so the checks below can only
        // pass if Continue restores them.
        clearBoard();
        BackgammonCanvas.lowDieMoves = BackgammonCanvas.dieHigh = 6;
        BackgammonCanvas.difficulty = 2;
        BackgammonCanvas.targetScore = 0;
        game.playerMode = 1;
        // With a save, Continue is main menu index 1.
        press(DOWN);
        assertEquals("Continue", game.mainMenuItems[game.menuIndex]);
        press(FIRE);
        assertEquals(GAME_SCREEN, screen());
        for (int s = 0; s < 2; s++)
            for (int k = 0; k < 14; k++)
                assertArrayEquals(saved[s][k], board[s][k]);
        assertEquals(0, BackgammonCanvas.lowDieMoves);
        assertEquals(1, BackgammonCanvas.highDieMoves);
        assertEquals(3, BackgammonCanvas.dieHigh);
        assertEquals(1, BackgammonCanvas.difficulty);
        assertEquals(0, game.playerMode);
        assertEquals(1, BackgammonCanvas.whiteScore);
        assertEquals(1, BackgammonCanvas.targetScore);
        assertEquals(BackgammonCanvas.whiteId, BackgammonCanvas.currentPlayer);
        assertFalse(game.openingPhase);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        stopLoop();
        // The loop was stopped, so running is set again so that Exit clearing it can be seen.
        EngineCanvas.running = true;
        assertSame(EngineCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        press(DOWN, DOWN, DOWN);
        assertEquals("Exit", game.mainMenuNoSave[game.menuIndex]);
        press(FIRE);
        assertFalse(EngineCanvas.running);
        // Exit destroys the MIDlet, so it is no longer the emulator's current one.
        assertNotSame(EngineCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostLifecycleSetsPaused() throws Exception {
        // Both the host calls and the canvas show/hide notifications toggle the same paused flag.
        EngineCanvas.midlet.pauseApp();
        assertTrue(EngineCanvas.paused);
        EngineCanvas.midlet.startApp();
        assertFalse(EngineCanvas.paused);
        game.hideNotify();
        assertTrue(EngineCanvas.paused);
        game.showNotify();
        assertFalse(EngineCanvas.paused);
    }
}
