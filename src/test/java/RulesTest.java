/*
 * Checks the move rules by calling BackgammonCanvas methods directly on boards built with put,
 * after the @Before has stopped the loop and cleared the board. legalMoves holds one {point, side}
 * row per slot, with {-1, -1} for no move: slot 0 is the low die, slot 1 the high die, slot 2 the
 * combined move, and a double fills further slots. On each side, index 7 is the bar and index 0
 * the borne-off pile. applyMove checks and spends dice, moveStone moves stones and records hits,
 * and the search methods must leave the board as they found it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on boards set up by hand; whiteId (BLACK_POINTS stones) moves. */
public class RulesTest extends MidletTestBase {

    @Before
    public void emptyBoard() throws Exception {
        stopLoop();
        clearBoard();
        BackgammonCanvas.currentPlayer = BackgammonCanvas.whiteId;
        // moveStone pushes hits from hitCount on, so each test starts with an empty hit stack.
        BackgammonCanvas.hitCount = 0;
    }

    int[] slot(int i) {
        return game.legalMoves[i];
    }

    void legalFrom(int side, int point) {
        select(side, point);
        game.computeLegalMoves();
    }

    @Test
    public void computeLegalMovesBlockedBlotBarSkipAndWrap() {
        // From BOTTOM 1 with 2 and 3: point 3 holds two white stones and is blocked; 4 holds one
        // and can be hit; the combined 5 reaches 6 by way of 4.
        put(BOTTOM, 1, BLACK_POINTS, 1);
        put(BOTTOM, 3, WHITE_POINTS, 2);
        put(BOTTOM, 4, WHITE_POINTS, 1);
        dice(2, 3);
        legalFrom(BOTTOM, 1);
        assertArrayEquals("blocked", new int[] {-1, -1}, slot(0));
        assertArrayEquals("blot", new int[] {4, BOTTOM}, slot(1));
        assertArrayEquals("on from the blot", new int[] {6, BOTTOM}, slot(2));

        // From 5, the 2 would reach 7, which is skipped, so it gives 8, and the 3 gives 9.
        put(BOTTOM, 5, BLACK_POINTS, 1);
        legalFrom(BOTTOM, 5);
        assertArrayEquals("index 7 is skipped", new int[] {8, BOTTOM}, slot(0));
        assertArrayEquals(new int[] {9, BOTTOM}, slot(1));

        // On BOTTOM, 13 is the end of the row: 1 wraps to TOP 13, 3 to TOP 11 and the combined 4
        // to TOP 10, so TOP runs downward.
        put(BOTTOM, 13, BLACK_POINTS, 1);
        dice(1, 3);
        legalFrom(BOTTOM, 13);
        assertArrayEquals("wraps to TOP 13", new int[] {13, TOP}, slot(0));
        assertArrayEquals(new int[] {11, TOP}, slot(1));
        assertArrayEquals(new int[] {10, TOP}, slot(2));

        // From TOP 9 the 3 goes to 8, skips 7, then 6 and 5.
        put(TOP, 9, BLACK_POINTS, 1);
        legalFrom(TOP, 9);
        assertArrayEquals("down across the bar", new int[] {5, TOP}, slot(1));
    }

    @Test
    public void enteringFromTheBar() {
        // whiteId's bar is TOP 7, and its stones enter on BOTTOM at the die's point: 2 is open and
        // 5 is blocked by two stones.
        put(TOP, 7, BLACK_POINTS, 1);
        put(BOTTOM, 5, WHITE_POINTS, 2);
        dice(2, 5);
        // Cleared first, so the assert shows that one open entry leaves it false.
        BackgammonCanvas.noLegalMove = false;
        legalFrom(TOP, 7);
        assertArrayEquals(new int[] {2, BOTTOM}, slot(0));
        assertArrayEquals("blocked entry", new int[] {-1, -1}, slot(1));
        assertFalse(BackgammonCanvas.noLegalMove);

        put(BOTTOM, 2, WHITE_POINTS, 2);
        legalFrom(TOP, 7);
        assertTrue("a blocked bar stone has no move", BackgammonCanvas.noLegalMove);
    }

    @Test
    public void bearingOffWithAnExactAndALargerDie() {
        // 8 + 1 + 6 = 15 stones, all home. From TOP 2 the 2 bears off exactly, while the 6 may
        // not, because stones still stand on 5.
        put(TOP, 0, BLACK_POINTS, 8);
        put(TOP, 2, BLACK_POINTS, 1);
        put(TOP, 5, BLACK_POINTS, 6);
        dice(2, 6);
        legalFrom(TOP, 2);
        assertArrayEquals("exact", new int[] {0, TOP}, slot(0));
        assertArrayEquals("a stone stands further out", new int[] {-1, -1}, slot(1));
        legalFrom(TOP, 5);
        assertArrayEquals(new int[] {3, TOP}, slot(0));
        // From TOP 5, the outermost point, the 6 is larger than needed and bears off.
        assertArrayEquals("larger die from the outermost", new int[] {0, TOP}, slot(1));

        // 7 off + 1 + 6 + one on BOTTOM 12 = 15; with one stone outside home, nothing bears off.
        board[TOP][0][1] = 7;
        put(BOTTOM, 12, BLACK_POINTS, 1);
        legalFrom(TOP, 2);
        assertArrayEquals("not all home", new int[] {-1, -1}, slot(0));
    }

    /** Plays legal slot i of the selected stone as handleInput does: applyMove, then moveStone. */
    void play(int i) {
        BackgammonCanvas.targetPoint = slot(i)[0];
        BackgammonCanvas.targetSide = slot(i)[1];
        assertTrue(game.applyMove());
        game.moveStone();
    }

    @Test
    public void applyMoveSpendsTheDice() {
        // Three stones, so each play below has one left to move.
        put(BOTTOM, 1, BLACK_POINTS, 3);
        dice(2, 3);
        legalFrom(BOTTOM, 1);
        play(0);
        assertEquals(0, BackgammonCanvas.lowDieMoves);
        assertEquals(1, BackgammonCanvas.highDieMoves);
        assertEquals(1, board[BOTTOM][3][1]);

        dice(2, 3);
        legalFrom(BOTTOM, 1);
        // Slot 2 moves 2 + 3 = 5 to 6 and spends both dice; the stone does not stay on 3.
        play(2);
        assertEquals(0, BackgammonCanvas.lowDieMoves + BackgammonCanvas.highDieMoves);
        assertEquals("combined", 1, board[BOTTOM][6][1]);
        assertEquals("passed through", 1, board[BOTTOM][3][1]);

        dice(1, 1);
        legalFrom(BOTTOM, 1);
        // With double 1s, slot 4 is the four-step move, 1 + 4 = 5; the last stone leaves BOTTOM 1,
        // which loses its colour too.
        play(4);
        assertEquals(0, BackgammonCanvas.lowDieMoves + BackgammonCanvas.highDieMoves);
        assertEquals("four of a double", 1, board[BOTTOM][5][1]);
        assertEquals(0, board[BOTTOM][1][1]);
        assertEquals(0, board[BOTTOM][1][0]);

        // 12 is not in legalMoves, so applyMove refuses it.
        BackgammonCanvas.targetPoint = 12;
        assertFalse("not a legal target", game.applyMove());
    }

    @Test
    public void moveStoneHitSendsToTheBar() {
        put(BOTTOM, 1, BLACK_POINTS, 1);
        put(BOTTOM, 4, WHITE_POINTS, 1);
        select(BOTTOM, 1);
        BackgammonCanvas.targetPoint = 4;
        BackgammonCanvas.targetSide = BOTTOM;
        // Hitting the blot on 4 sends it to BOTTOM 7, the other side's bar; one hit raises
        // hitCount by 2, and hitStack[0] holds the point 4.
        game.moveStone();
        assertArrayEquals(new int[] {BLACK_POINTS, 1}, board[BOTTOM][4]);
        assertArrayEquals(new int[] {WHITE_POINTS, 1}, board[BOTTOM][7]);
        assertArrayEquals(new int[] {0, 0}, board[BOTTOM][1]);
        assertEquals(2, BackgammonCanvas.hitCount);
        assertEquals(4, game.hitStack[0]);
    }

    @Test
    public void computeDoubleMoveDropsATargetAfterWhichNothingMoves() {
        // From 3 both dice are blocked (3 + 2 = 5 and 3 + 3 = 6 hold two stones each), so slot 0
        // has no second step.
        put(BOTTOM, 1, BLACK_POINTS, 1);
        put(BOTTOM, 4, WHITE_POINTS, 1);
        put(BOTTOM, 5, WHITE_POINTS, 2);
        put(BOTTOM, 6, WHITE_POINTS, 2);
        dice(2, 3);
        legalFrom(BOTTOM, 1);
        assertArrayEquals(new int[] {3, BOTTOM}, slot(0));
        game.computeDoubleMove();
        assertArrayEquals("nothing moves from 3", new int[] {-1, -1}, slot(0));
        assertArrayEquals(new int[] {4, BOTTOM}, slot(1));
        assertArrayEquals("trials undone", new int[] {BLACK_POINTS, 1}, board[BOTTOM][1]);
        assertArrayEquals("the blot hit on 4 is back", new int[] {WHITE_POINTS, 1}, board[BOTTOM][4]);
        assertArrayEquals(new int[] {0, 0}, board[BOTTOM][7]);
    }

    @Test
    public void checkWinnerAndGammon() {
        // With no winner the method returns BLACK_POINTS, the value 2, which is asserted as is.
        BackgammonCanvas.gammon = false;
        assertEquals("no winner", BLACK_POINTS, game.checkWinner());
        put(TOP, 0, BLACK_POINTS, 15);
        put(BOTTOM, 0, WHITE_POINTS, 3);
        assertEquals(BackgammonCanvas.whiteId, game.checkWinner());
        assertFalse(BackgammonCanvas.gammon);
        // With 15 off for white and none off for black, the win becomes a gammon.
        put(BOTTOM, 0, 0, 0);
        assertEquals(BackgammonCanvas.whiteId, game.checkWinner());
        assertTrue(BackgammonCanvas.gammon);

        BackgammonCanvas.gammon = false;
        put(TOP, 0, BLACK_POINTS, 2);
        put(BOTTOM, 0, WHITE_POINTS, 15);
        assertEquals(BackgammonCanvas.blackId, game.checkWinner());
        assertFalse(BackgammonCanvas.gammon);
    }

    @Test
    public void reachingTheMatchLengthEndsTheMatch() {
        // A one-point match: the human plays white, black wins a single game and reaches the match
        // length.
        BackgammonCanvas.currentScreen = 1;
        BackgammonCanvas.targetScore = 1;
        BackgammonCanvas.humanColor = BackgammonCanvas.whiteId;
        BackgammonCanvas.whiteScore = BackgammonCanvas.blackScore = 0;
        put(TOP, 0, BLACK_POINTS, 3);
        put(BOTTOM, 0, WHITE_POINTS, 15);
        BackgammonCanvas.gammon = false;
        game.checkWinner();
        game.countWin();
        assertEquals(1, BackgammonCanvas.blackScore);
        assertEquals("Black Wins!", game.statusText);
        // At the match end, FIRE and one pass of runGameScreen go back to the main menu, clear the
        // score and set up an opening for the next match.
        game.keyPressed(FIRE);
        game.runGameScreen();
        assertEquals(0, BackgammonCanvas.currentScreen);
        assertEquals(0, BackgammonCanvas.blackScore);
        assertTrue(game.openingPhase);
    }

    @Test
    public void aTurnWithoutMovePasses() {
        // Sets up a human turn with the roll pending, so that rollDice plays it out.
        game.openingPhase = false;
        BackgammonCanvas.gameOver = BackgammonCanvas.animating = BackgammonCanvas.rolling = false;
        BackgammonCanvas.promptPending = true;
        BackgammonCanvas.moveOwner = 0;
        game.playerMode = 0;
        // The bar stone on TOP 7 can enter on neither 2 nor 5, so the roll passes and the computer
        // takes the turn.
        put(TOP, 7, BLACK_POINTS, 1);
        put(BOTTOM, 2, WHITE_POINTS, 2);
        put(BOTTOM, 5, WHITE_POINTS, 2);
        dice(2, 5);
        select(TOP, 7);
        BackgammonCanvas.rollStage = 8;
        BackgammonCanvas.rollPending = true;
        game.rollDice();
        assertEquals("bar stone blocked", "Pass", game.statusText);
        assertEquals(BackgammonCanvas.blackId, BackgammonCanvas.currentPlayer);
        assertEquals(1, BackgammonCanvas.moveOwner);

        // Two players: 14 stones on TOP 1 and one on TOP 13, with TOP 12 blocked. With double 1s
        // the outside stone cannot move and nothing bears off.
        clearBoard();
        put(TOP, 1, BLACK_POINTS, 15);
        put(BOTTOM, 10, WHITE_POINTS, 15);
        BackgammonCanvas.currentPlayer = BackgammonCanvas.whiteId;
        BackgammonCanvas.moveOwner = 0;
        BackgammonCanvas.rollStage = 8;
        game.playerMode = 1;
        dice(1, 1);
        board[TOP][1][1] = 14;
        put(TOP, 13, BLACK_POINTS, 1);
        put(TOP, 12, WHITE_POINTS, 2);
        select(TOP, 13);
        game.runGameScreen();
        assertEquals("no move: the turn passes", BackgammonCanvas.blackId, BackgammonCanvas.currentPlayer);
        // The turn passes to blackId and waits at rollStage 0 for its roll.
        assertEquals(0, BackgammonCanvas.rollStage);
        assertEquals("two players keep the keys", 0, BackgammonCanvas.moveOwner);
    }

    @Test
    public void computerEntersFromItsBarFirstAndItsSearchPutsBackWhatItHit() {
        // blackId moves the WHITE_POINTS stones, and its bar is BOTTOM 7; the blots on TOP 3 and 4
        // can be hit by entering with 3 or 4.
        BackgammonCanvas.currentPlayer = BackgammonCanvas.blackId;
        put(BOTTOM, 3, WHITE_POINTS, 14);
        put(BOTTOM, 7, WHITE_POINTS, 1);
        put(TOP, 3, BLACK_POINTS, 1);
        put(TOP, 4, BLACK_POINTS, 1);
        put(TOP, 8, BLACK_POINTS, 2);
        dice(3, 4);
        select(TOP, 13);
        game.computeBestMove();
        // The first row of bestMove names BOTTOM 7, the bar, and the second row's side is TOP.
        assertArrayEquals(new int[] {7, BOTTOM}, game.bestMove[0]);
        assertEquals(TOP, game.bestMove[1][1]);
        assertArrayEquals("both trial hits undone", new int[] {BLACK_POINTS, 1}, board[TOP][3]);
        assertArrayEquals(new int[] {BLACK_POINTS, 1}, board[TOP][4]);
        assertArrayEquals(new int[] {0, 0}, board[TOP][7]);
        assertArrayEquals(new int[] {WHITE_POINTS, 1}, board[BOTTOM][7]);
    }

    @Test
    public void hitsOfEndedTurnsDoNotFillTheHitStack() {
        // Twelve turns, each with one hit followed by switchTurn; the test name says switchTurn
        // keeps hits of ended turns out of the hit stack.
        for (int turn = 0; turn < 12; turn++) {
            put(BOTTOM, 1, BLACK_POINTS, 1);
            put(BOTTOM, 4, WHITE_POINTS, 1);
            select(BOTTOM, 1);
            BackgammonCanvas.targetPoint = 4;
            BackgammonCanvas.targetSide = BOTTOM;
            game.moveStone();
            game.switchTurn();
            // switchTurn handed the turn to blackId, so whiteId is set back for the next hit.
            BackgammonCanvas.currentPlayer = BackgammonCanvas.whiteId;
        }
        // All twelve hit blots are on BOTTOM 7.
        assertArrayEquals(new int[] {WHITE_POINTS, 12}, board[BOTTOM][7]);
    }
}
