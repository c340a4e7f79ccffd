/*
 * Runs a backgammon game on a MIDP canvas, with updateFrame dispatching on currentScreen to the
 * menus, the help pages and the game screen. Nearly all state lives in fields, mostly static, and
 * board[side][point] holds a colour code and a stone count, with point 0 the bear-off tray and
 * point 7 the bar. Each game frame rolls and draws the dice, lets the keys or the computer pick a
 * stone and a target from the legalMoves slots, applies the move with moveStone, animates it and
 * hands the turn over in switchTurn. The computer looks one or two moves ahead by playing trial
 * moves on the live board, scoring them with evaluateBoard and walking them back. A game in
 * progress can be packed into saveData and written to a record store, one int per record, and read
 * back by Continue.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class BackgammonCanvas extends EngineCanvas {

	/**
	 * Side indices for the first dimension of board; side 0 is drawn from y 56 downwards and side
	 * 1 from y 241 upwards (see drawBoard).
	 */
	private static final int TOP = 1;
	private static final int BOTTOM = 0;

	/**
	 * Colour codes kept in board[side][point][0], where 0 means an empty point. While
	 * currentPlayer is whiteId the BLACK_POINTS stones move, and while it is blackId the
	 * WHITE_POINTS stones move, which is the side the computer branch of handleInput plays.
	 */
	private static final int WHITE_POINTS = 1;
	private static final int BLACK_POINTS = 2;

	/**
	 * 1 while picking a stone and 2 while picking its target.
	 */
	public static int selectionState;
	/**
	 * Point and side under the cursor; point 7 stands for the mover's bar stones, and the turn and
	 * landing code moves it off 7 and 0 onto 8 and 1.
	 */
	public static int selectedPoint;
	public static int selectedSide;
	/**
	 * Destination picked in selection state 2, where 0 is the tray. Many helpers overwrite it,
	 * moveStone among them, which turns 0 into 1 after a bear-off.
	 */
	public static int targetPoint;
	public static int targetSide;
	/**
	 * Source and target of the trial move in computeDoubleMove, kept so the stone can be walked
	 * back.
	 */
	public static int savedSide;
	public static int savedPoint;
	public static int savedTargetSide;
	public static int savedTargetPoint;
	/**
	 * Number of ints used in hitStack, two per hit (point, then side); switchTurn and
	 * computeBestMove start it at 0.
	 */
	public static int hitCount;
	/**
	 * Raised by computeLegalMoves only when the bar is selected and no slot survives; every caller
	 * treats it as a pass and clears it again.
	 */
	public static boolean noLegalMove;
	/**
	 * True from switchTurn until the mover acts, so rollDice tests bar entry once the new roll
	 * stops; a wrong move or a computer step clears it.
	 */
	public static boolean rollPending;

	/**
	 * Indices into the third dimension of board and into savedStones: 0 the colour code, 1 the
	 * count.
	 */
	private static final int COLOUR_OF_STONES = 0;
	private static final int COUNT_OF_STONES = 1;

	/**
	 * Colour and count of board[TOP][7] before a first trial move at [COLOUR_OF_STONES] and
	 * [COUNT_OF_STONES], and before a second trial at [2] and [3].
	 */
	public int savedStones[] = new int[0x4];
	/**
	 * Colour [0] and count [1] of the bar that a hit by the mover would fill, saved before each
	 * trial in computeDoubleMove so a hit can be undone.
	 */
	public int savedBarState[] = new int[0x4];
	/**
	 * Hit locations as point, side pairs, pushed by moveStone, so trial moves can put a hit stone
	 * back; 17 ints hold eight pairs.
	 */
	public int hitStack[] = new int[0x11];
	/**
	 * lowDieMoves and highDieMoves as they were when computeBestMove started; they are restored
	 * after each first-level trial.
	 */
	public int savedDice[] = new int[0x2];
	/**
	 * [SOURCE_POINT] source point, [1] source side, [TARGET_POINT] target point, [3] target
	 * side.
	 */
	public int lastMove[] = new int[0x4];

	/**
	 * Scoring weights read by index 0-7 in evaluateBoard; loadWeights copies easyWeights for
	 * difficulty 1 or hardWeights for 2 and leaves these values for any other difficulty.
	 */
	public int weights[] = { 10, 5, 8, 15, 10, 7, 3, 0, 0, 0 };
	public int hardWeights[] = { 25, 15, 14, 25, 15, 12, 5, 15, 0, 0 };
	public int easyWeights[] = { 20, 10, 1, 17, 10, 7, 3, 15, 0, 0 };

	/**
	 * Column indices for moveBuffer and bestMove rows, 0 holding the point and 1 the side;
	 * isPlayerAhead uses WHITE_OR_BLACK for the point as well.
	 */
	private static final int PLACE_OF_STONES = 0;
	private static final int WHITE_OR_BLACK = 1;

	/**
	 * Rows 0 and 1 hold source and target of the first trial move in computeBestMove, rows 2 and 3
	 * those of the follow-up move.
	 */
	public int moveBuffer[][] = new int[6][2];

	/**
	 * Pixel position of the flying stone, its end position and its per-frame step; prepareMove
	 * fills them and animateMove adds the step once per frame.
	 */
	public static int animStartY;
	public static int animStartX;
	public static int animEndY;
	public static int animEndX;
	public static int animStepX;
	public static int animStepY;

	/**
	 * Slots 0 and 1 of legalMoves after computeDoubleMove has dropped single-die targets that
	 * leave no playable move; [i][0] point, [i][1] side.
	 */
	public int savedDestinations[][] = new int[0x2][0x2];

	/**
	 * Id of the side to move, whiteId or blackId; it decides which colour every handler moves and
	 * scans.
	 */
	public static int currentPlayer = 1;
	/**
	 * Id chosen in the side menu; it swaps the stone sprite frames and decides whether messages 0
	 * or 1 and 15 or 16 are shown.
	 */
	public static int humanColor = 1;
	/**
	 * Player ids; checkWinner uses 2 for no winner, so neither id may be 2.
	 */
	public static int whiteId = 1;
	public static int blackId = 0;

	/**
	 * True while the one-die opening rolls decide who starts; processDice clears it at openingStep
	 * 41.
	 */
	public boolean openingPhase = true;

	/**
	 * 0 while handleInput reads keys and 1 while its computer branch plays; none of the two-player
	 * paths set it to 1.
	 */
	public static int moveOwner;

	/**
	 * Die of the first opening roll; the second opening die is forced to differ from it.
	 */
	public static int firstRoll;
	/**
	 * Scores of the best trial so far and of the latest trial in computeBestMove, both reset to
	 * -500 before a search.
	 */
	public static int bestScore;
	public static int moveScore;
	/**
	 * Packed game state in the order documented at packGameState, moved to and from the record
	 * store one int per record.
	 */
	public int[] saveData = new int[80];

	/**
	 * Handle opened by openSaveStore and closed after each use; when opening fails it keeps its
	 * previous value.
	 */
	public static RecordStore recordStore;
	/**
	 * Set by the main menu's Continue; initGameScreen then loads the saved game instead of a new
	 * board and clears it.
	 */
	public boolean continueRequested;
	public boolean hasSaveGame;
	/**
	 * Tells saveGame to add new records instead of overwriting records 1-80; initMainMenu sets it
	 * from the record count.
	 */
	public static boolean saveRecordsEmpty = false;

	/**
	 * Index of the side in isPlayerAhead's position pairs.
	 */
	private static final int SIDE_OF_STONES = 0;

	/**
	 * Colour code of the flying stone, read in prepareMove before the board changes so animateMove
	 * can pick its sprite.
	 */
	public static int movingStoneType;
	/**
	 * When set, animateMove calls switchTurn as the stone lands, so the turn changes only after
	 * the animation.
	 */
	public static boolean endTurnPending = false;

	/**
	 * True from a committed move until animateMove lands the stone; meanwhile the landing point's
	 * count is one short.
	 */
	public static boolean animating;

	/**
	 * 1 for easy and 2 for hard; it picks the weight set and the bar bonus in evaluateBoard.
	 */
	public static int difficulty;
	/**
	 * The two dice after sorting, so dieLow <= dieHigh always holds after a roll.
	 */
	public static int dieLow;
	public static int dieHigh;
	/**
	 * Uses left of each die, 1 and 1 after a plain roll and 2 and 2 after doubles for four moves;
	 * computeLegalMoves filters the slots on these counters.
	 */
	public static int lowDieMoves;
	public static int highDieMoves;
	/**
	 * Frames of the current roll: the dice change while it is below 8, and at 8 the roll is final
	 * and moves may be made.
	 */
	public static int rollStage;
	public static boolean rolling;

	public Random random = new Random();

	public static int dieValue;
	/**
	 * Whether all stones of the whiteId side are home, set at the start of computeBestMove and
	 * read by evaluateBoard.
	 */
	public static boolean allHome;
	public static boolean gameOver = false;
	/**
	 * Cleared by switchTurn outside the opening; runGameScreen sets it when the human presses fire
	 * or at once for the computer, and rollDice only starts rolling while it is true.
	 */
	public static boolean promptPending;
	/**
	 * Set by checkWinner when the loser has borne nothing off; countWin then adds 2 points instead
	 * of 1.
	 */
	public static boolean gammon = false;
	/**
	 * Slide offset and frame counter of the status text in drawStatusText; setting textY to -20
	 * and textTimer to 0 restarts the slide-in.
	 */
	public static int textY;
	public static int textTimer;
	/**
	 * Match scores; blackScore is drawn near the top of the screen and whiteScore near the bottom.
	 */
	public static int whiteScore = 0;
	public static int blackScore = 0;
	/**
	 * Target slots, [slot][0] point and [slot][1] side, -1 when absent: slot 0 uses dieLow, 1
	 * dieHigh, 2 both dice, 3 and 4 the third and fourth step of a double.
	 */
	public int legalMoves[][] = new int[6][2];
	/**
	 * The computer's plan: rows 0-1 the first step and rows 2-3 an optional second step, -1 when
	 * absent.
	 */
	public int bestMove[][] = new int[4][2];
	/**
	 * Which pause item the confirm dialog answers: 3 for save and exit, 2 for exit without save.
	 */
	public static int confirmAction;
	/**
	 * Frame counter of the opening sequence in processDice, which stops counting at 42.
	 */
	public static int openingStep;
	/**
	 * Steps already made by animateMove, from 0 up to 11.
	 */
	public static int animFrame;
	/**
	 * Points needed to end the match, 1, 3 or 5 from the length menu.
	 */
	public static int targetScore;
	public static boolean exitRequested = false;
	public static int currentScreen = 0;

	/**
	 * Screen ids used for currentScreen and as indices into screenInitialized.
	 */
	private static final int MAIN_MENU = 0;
	private static final int GAME_SCREEN = 1;
	private static final int DIFFICULTY_MENU = 2;
	private static final int HELP_MENU = 3;
	private static final int PAUSE_MENU = 4;
	private static final int PLAYER_MODE_MENU = 5;
	private static final int SIDE_MENU = 6;

	/**
	 * Per screen, false until updateFrame has run its init step; the frame that runs the init does
	 * not run the screen itself.
	 */
	public static boolean[] screenInitialized = new boolean[0x7];

	/**
	 * 0 or 1, used as an index into soundOptions and stored as setting 0.
	 */
	public int soundOn;

	public int menuIndex = 0;

	/**
	 * Status texts read by index: 0 and 1 turn, 2 pass, 3-10 opening rolls, 11 and 12 wrong stone,
	 * 13 roll prompt, 14 no move, 15 and 16 result.
	 */
	public String[] messages = { "White is playing", "Black is playing",
			"Pass", "1.player rolled: ", "", "you rolled: ", "",
			"2. player rolled: ", "", "computer rolled: ", "",
			"Choose white: ", "Choose black: ", "Roll the dices",
			"you can't move", "White Wins!", "Black Wins!" };

	/**
	 * List shown when no save exists; lacking Continue, every later entry sits one index lower,
	 * and runMainMenu maps both lists case by case.
	 */
	public String[] mainMenuNoSave = new String[] { "New Game", "Sound on",
			"Help", "Exit" };
	public String[] mainMenuItems = new String[] { "New Game", "Continue",
			"Sound on", "Help", "Exit" };
	public String[] soundOptions = new String[] { "Sound off", "Sound on" };
	/**
	 * Cursor shared by the player-mode, difficulty, length and side menus.
	 */
	public int subMenuIndex = 0;
	/**
	 * True while the difficulty screen shows difficultyNames; after a choice the same screen shows
	 * lengthNames.
	 */
	public boolean inDifficultySelect;
	public String[] difficultyNames = new String[] { "Easy", "Hard" };
	public String[] lengthNames = new String[] { "Game ends at 1",
			"Game ends at 3", "Game ends at 5" };
	public String[] sideNames = new String[] { "White", "Black" };
	public String[] helpTopics = new String[] { "Goal of the game",
			"How to play", "Game rules", "Exit help" };
	public String[] playerModes = new String[] { "One player game",
			"Two player game" };
	/**
	 * helpMode 0 lists the topics; 1, 2 and 3 show rulesPages, controlsPages and
	 * captureRulesPages, turned by helpPage.
	 */
	public int helpPage = 0;
	public int helpMode = 0;

	/**
	 * Pages of up to six lines; the last line shows in which directions further pages lie.
	 */
	public String[][] rulesPages = new String[][] {
			{ "Backgammon is a ", "boardgame that is",
					"played on a special", "board with 24 fields.",
					" It is a game for two", ">" },
			{ "players.The goal ", "is to move all your", "players in your field",
			"and to collect them.", "The first one to finish", "< >" },
			{ "this is the winner. ", "The dice are used to",
					"determine the starting", "player and to proceed",
					"on the board. You can", "< >" },
			{ "only move forward. To", "make a valid move the",
					"field has either to be", "empty or occupied by",
					"a stone of your color.", "< >" },
			{ "If you role two of the", "same numbers the",
					"value is doubled.", "<" } };
	public String[][] controlsPages = new String[][] { { "Play using the [joystick] ",
			"or [4] left,[6] right, ", "[2] up and [8] down  ",
			"buttons.Press [5]  ", "to make a selection.", "" } };

	public String[][] captureRulesPages = new String[][] {
			{ "Beat Opponent: If there ",
					"is only one stone on ", "one field this stone is ",
					"beatable. If the player ", "can beat this stone with", ">" },
			{ "one of his stones, this ", "stone will be removed ",
					"from the board.To ", "reenter the stone into",
					" the game, you have ", "< >" },
			{ "to role a dice that", "matches the open",
					"spaces in the ", "opponents field. If",
					"this doesn't happen", "< >" },
			{ "you have to pass until", "you manage to reenter",
					"the beaten stone.", "Collect stones: When ",
					"you have moved all ", "< >" },
			{ "your stones into your", "field you can start to",
					"collect them. If one", "field is empty and you",
					"are not able to move", "< >" },
			{ "it you can collect the", "stone that is closest",
					"to the number you ", "rolled.", "<" } };
	public String statusText = "";
	/**
	 * Cursor for the help topics and for the pause and confirm lists; the confirm list starts at 1
	 * because entry 0 is the question.
	 */
	public int dialogIndex = 0;
	public String[] pauseMenuItems = new String[] { "Continue", "Restart",
			"Save and exit", "Exit without save" };
	public String[] confirmItems = new String[] { "Are you sure?", "Yes", "No" };
	/**
	 * True shows pauseMenuItems, false the confirm dialog.
	 */
	public static boolean inPauseMenu = true;
	/**
	 * runGameScreen reads game input only while this is 0.
	 */
	public int inputLock = 0;
	/**
	 * [side][point][0] colour code and [1] stone count; points 1-6 and 8-13 are the 24 playing
	 * points, 7 is the bar and 0 the bear-off tray.
	 */
	public static int board[][][] = new int[0x2][0xe][0x2];
	/**
	 * 0 for one player against the computer, 1 for two players sharing the keys.
	 */
	public int playerMode = 0;

	/**
	 * Loads the stored settings before soundOn is read from them, loads the four sounds and marks
	 * all seven screens uninitialised, so the main menu runs its init step first.
	 */
	public void loadContent() {
		loadSettings();
		loadSound("menu", 600);
		loadSound("clicksound", 1500);
		loadSound("dice", 6000);
		loadSound("hamle", 2000);
		soundOn = savedSettings[0];
		for (int i = 0; i < 7; i++)
			screenInitialized[i] = false;
		currentScreen = 0;
	}

	/**
	 * A screen's first frame only runs its init step and the next frames draw and read keys.
	 * SIDE_MENU has no init, so its cursor starts where the length menu left subMenuIndex, clamped
	 * to the two sides.
	 */
	public void updateFrame() {
		switch (currentScreen) {
		case MAIN_MENU: {
			if (screenInitialized[currentScreen] == false) {
				initMainMenu();
				screenInitialized[currentScreen] = true;
			} else
				runMainMenu();
			break;
		}
		case GAME_SCREEN: {
			if (screenInitialized[currentScreen] == false) {
				initGameScreen();
				screenInitialized[currentScreen] = true;
			} else
				runGameScreen();
			break;
		}
		case DIFFICULTY_MENU: {
			if (screenInitialized[currentScreen] == false) {
				resetMenuIndex();
				screenInitialized[currentScreen] = true;
			} else
				runDifficultyMenu();
			break;
		}
		case HELP_MENU: {
			if (screenInitialized[currentScreen] == false) {
				resetHelpPage();
				screenInitialized[currentScreen] = true;
			} else {
				if (helpMode == 0)
					runHelpTopics();
				else
					runHelpPage();
			}
			break;
		}
		case PAUSE_MENU: {
			if (screenInitialized[currentScreen] == false) {
				initPauseMenu();
				screenInitialized[currentScreen] = true;
			} else
				runPauseMenu();
			break;
		}
		case PLAYER_MODE_MENU: {
			if (screenInitialized[currentScreen] == false) {
				initPlayerModeMenu();
				screenInitialized[currentScreen] = true;
			} else
				runPlayerModeMenu();
			break;
		}
		case SIDE_MENU: {
			runSideMenu();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * resetInit clears the flag of the screen being left, not of the one entered, so returning
	 * there runs its init again; the game passes false when pausing so its board survives the
	 * pause menu. The sound label in both main-menu lists is refreshed on every switch.
	 */
	public void setScreen(int screenIndex, boolean resetInit) {
		if (resetInit)
			screenInitialized[currentScreen] = false;
		System.gc();
		currentScreen = screenIndex;
		mainMenuItems[2] = soundOptions[soundOn];
		mainMenuNoSave[1] = soundOptions[soundOn];
	}

	/**
	 * The text rises 7 px a frame from textY -20 until it reaches 4 or more (-20, -13, -6, 1, 8),
	 * then textTimer counts frames unless the game is over. After 80 frames the turn status
	 * replaces the text and the slide starts over.
	 */
	public void drawStatusText() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.setColor(255, 255, 255);
		graphics.drawString(statusText, screenWidth / 2, (screenHeight - textY)
				- TEXT_HEIGHT_OFFSET, Graphics.TOP | Graphics.HCENTER);
		if (textY < 4)
			textY += 7;
		else if (!gameOver)
			textTimer++;
		if (textTimer > 80) {
			setTurnStatus();
			textY = -20;
			textTimer = 0;
		}
	}

	/**
	 * Closes the record store again; readSaveRecords and saveGame open it. hasSaveGame picks the
	 * menu variant, and saveRecordsEmpty tells saveGame to add records rather than overwrite them.
	 * If the count cannot be read, saveRecordsEmpty stays false and hasSaveGame keeps its previous
	 * value.
	 */
	public void initMainMenu() {
		menuIndex = 0;
		// Forces the game screen to initialise on its next visit, for both New Game and Continue.
		screenInitialized[GAME_SCREEN] = false;
		mainMenuItems[2] = soundOptions[soundOn];
		mainMenuNoSave[1] = soundOptions[soundOn];
		openSaveStore();
		saveRecordsEmpty = false;
		try {
			if (recordStore.getNumRecords() > 0)
				hasSaveGame = true;
			else {
				saveRecordsEmpty = true;
				hasSaveGame = false;
			}
		} catch (Exception e) {
		}
		closeSaveStore();
	}

	/**
	 * The cursor moves one entry per key press and is clamped to the active list. On selection the
	 * sound entry is toggled in place first (index 2 with a save, 1 without), then the switch acts
	 * on the same index: with a save 1 continues, 3 opens help and 4 exits; without a save 2 opens
	 * help and 3 exits.
	 */
	public void runMainMenu() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.setColor(0, 0, 0);
		graphics.drawImage(getImage("tavlastartsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (isUp() || isLeft()) {
			resetKeys();
			playSound("menu", 1);
			menuIndex--;
		}
		if (isDown() || isRight()) {
			resetKeys();
			playSound("menu", 1);
			menuIndex++;
		}
		if (menuIndex < 0)
			menuIndex = 0;
		if (hasSaveGame) {
			if (menuIndex > mainMenuItems.length - 1)
				menuIndex = mainMenuItems.length - 1;
			graphics.setColor(255, 255, 255);
			graphics.drawString(mainMenuItems[menuIndex], screenWidth / 2,
					MENU_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
		} else {
			if (menuIndex > mainMenuNoSave.length - 1)
				menuIndex = mainMenuNoSave.length - 1;
			graphics.setColor(255, 255, 255);
			graphics.drawString(mainMenuNoSave[menuIndex], screenWidth / 2,
					MENU_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
		}
		if (isFire() || isGameA()) {
			resetKeys();
			if (hasSaveGame) {
				if (menuIndex == 2) {
					if (soundOn == 0) {
						soundOn = 1;
						saveSetting(0, soundOn);
						playSound("clicksound", 1);
					} else {
						soundOn = 0;
						saveSetting(0, soundOn);
					}
					mainMenuItems[2] = soundOptions[soundOn];
				} else
					playSound("clicksound", 1);
			} else if (menuIndex == 1) {
				if (soundOn == 0) {
					soundOn = 1;
					saveSetting(0, soundOn);
					playSound("clicksound", 1);
				} else {
					soundOn = 0;
					saveSetting(0, soundOn);
				}
				mainMenuNoSave[1] = soundOptions[soundOn];
			} else
				playSound("clicksound", 1);
			switch (menuIndex) {
			case 0: {
				// New Game runs through player mode, then difficulty with inDifficultySelect set,
				// then match length and side.
				inDifficultySelect = true;
				setScreen(PLAYER_MODE_MENU, true);
				break;
			}
			// setScreen does not run the init itself, so setting continueRequested after the call
			// still reaches initGameScreen on the next frame.
			case 1: {
				if (hasSaveGame) {
					setScreen(GAME_SCREEN, true);
					continueRequested = true;
				} else
					continueRequested = false;
				break;
			}
			case 2: {
				if (hasSaveGame)
					break;
				setScreen(HELP_MENU, true);
				break;
			}
			case 3: {
				if (hasSaveGame)
					setScreen(HELP_MENU, true);
				else
					shutdown();
				break;
			}
			case 4: {
				shutdown();
				break;
			}
			default:
				break;
			}
		}
	}

	public void resetMenuIndex() {
		subMenuIndex = 0;
	}

	/**
	 * Two passes on one screen: while inDifficultySelect is set it offers Easy and Hard, then
	 * clears the flag and re-enters itself through setScreen, whose init step resets the cursor;
	 * the second pass sets targetScore to 1, 3 or 5 and opens the side menu.
	 */
	public void runDifficultyMenu() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.setColor(0, 0, 0);
		graphics.drawImage(getImage("tavlastartsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (isUp() || isLeft()) {
			resetKeys();
			playSound("menu", 1);
			subMenuIndex--;
		}
		if (isDown() || isRight()) {
			resetKeys();
			playSound("menu", 1);
			subMenuIndex++;
		}
		if (subMenuIndex < 0)
			subMenuIndex = 0;
		if (inDifficultySelect) {
			if (subMenuIndex > difficultyNames.length - 1)
				subMenuIndex = difficultyNames.length - 1;
			graphics.setColor(255, 255, 255);
			graphics.drawString(difficultyNames[subMenuIndex], screenWidth / 2,
					MENU_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
		} else {
			if (subMenuIndex > lengthNames.length - 1)
				subMenuIndex = lengthNames.length - 1;
			graphics.setColor(255, 255, 255);
			graphics.drawString(lengthNames[subMenuIndex], screenWidth / 2,
					MENU_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
		}
		if (isFire() || isGameA()) {
			resetKeys();
			playSound("clicksound", 1);
			if (inDifficultySelect) {
				switch (subMenuIndex) {
				case 0: {
					difficulty = 1;
					break;
				}
				case 1: {
					difficulty = 2;
					break;
				}
				}
				inDifficultySelect = false;
				setScreen(DIFFICULTY_MENU, true);
			} else {
				switch (subMenuIndex) {
				case 0: {
					targetScore = 1;
					break;
				}
				case 1: {
					targetScore = 3;
					break;
				}
				case 2: {
					targetScore = 5;
					break;
				}
				}
				setScreen(SIDE_MENU, true);
			}
		}
		if (isGameC()) {
			resetKeys();
			setScreen(MAIN_MENU, true);
		}
	}

	public void initPlayerModeMenu() {
		resetMenuIndex();
	}

	/**
	 * One player goes on to the difficulty and length menus; two players start the game at once,
	 * keeping whatever difficulty, targetScore and humanColor the fields already hold.
	 */
	public void runPlayerModeMenu() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.setColor(0, 0, 0);
		graphics.drawImage(getImage("tavlastartsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (isUp() || isLeft()) {
			resetKeys();
			playSound("menu", 1);
			subMenuIndex--;
		}
		if (isDown() || isRight()) {
			resetKeys();
			playSound("menu", 1);
			subMenuIndex++;
		}
		if (subMenuIndex < 0)
			subMenuIndex = 0;
		if (subMenuIndex > playerModes.length - 1)
			subMenuIndex = playerModes.length - 1;
		graphics.setColor(255, 255, 255);
		graphics.drawString(playerModes[subMenuIndex], screenWidth / 2,
				MENU_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
		if (isFire() || isGameA()) {
			resetKeys();
			playSound("clicksound", 1);
			switch (subMenuIndex) {
			case 0: {
				playerMode = 0;
				setScreen(DIFFICULTY_MENU, true);
				break;
			}
			case 1: {
				playerMode = 1;
				setScreen(GAME_SCREEN, true);
				break;
			}
			}
		}
		if (isGameC()) {
			resetKeys();
			setScreen(MAIN_MENU, true);
		}
	}

	/**
	 * humanColor takes whiteId or blackId, then a new game screen starts.
	 */
	public void runSideMenu() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.setColor(0, 0, 0);
		graphics.drawImage(getImage("tavlastartsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (isUp() || isLeft()) {
			resetKeys();
			playSound("menu", 1);
			subMenuIndex--;
		}
		if (isDown() || isRight()) {
			resetKeys();
			playSound("menu", 1);
			subMenuIndex++;
		}
		if (subMenuIndex < 0)
			subMenuIndex = 0;
		if (subMenuIndex > sideNames.length - 1)
			subMenuIndex = sideNames.length - 1;
		graphics.setColor(255, 255, 255);
		graphics.drawString(sideNames[subMenuIndex], screenWidth / 2,
				MENU_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
		if (isFire() || isGameA()) {
			resetKeys();
			playSound("clicksound", 1);
			switch (subMenuIndex) {
			case 0: {
				humanColor = whiteId;
				break;
			}
			case 1: {
				humanColor = blackId;
				break;
			}
			}
			setScreen(GAME_SCREEN, true);
		}
		if (isGameC()) {
			resetKeys();
			setScreen(MAIN_MENU, true);
		}
	}

	/**
	 * Up and down move the arrow over the four topics; the first three set helpMode, which makes
	 * updateFrame show runHelpPage instead, and the last returns to the main menu.
	 */
	public void runHelpTopics() {
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.setColor(0, 0, 0);
		graphics.drawImage(getImage("tavlahelpsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (isUp()) {
			resetKeys();
			playSound("menu", 1);
			dialogIndex--;
		}
		if (isDown()) {
			resetKeys();
			playSound("menu", 1);
			dialogIndex++;
		}
		if (dialogIndex < 1)
			dialogIndex = 0;
		if (dialogIndex > helpTopics.length - 1)
			dialogIndex = helpTopics.length - 1;
		for (int i = 0; i < helpTopics.length; i++) {
			graphics.setColor(255, 255, 255);
			graphics.drawString(helpTopics[i], HELP_LEFT_X, (HELP_TOP_START + i
					* HELP_LINE_HEIGHT)
					- HELP_TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
		}

		// The arrow sits beside the selected line: for index 1 its y is 210 + 15 + 2 - 28 = 199.
		graphics.drawImage(getImage("arrow"), 37, (HELP_TOP_START
				+ dialogIndex * HELP_LINE_HEIGHT + 2)
				- 28, Graphics.TOP | Graphics.LEFT);
		if (isFire() || isGameA()) {
			resetKeys();
			switch (dialogIndex) {
			case 0: {
				helpMode = 1;
				break;
			}
			case 1: {
				helpMode = 2;
				break;
			}
			case 2: {
				helpMode = 3;
				break;
			}
			case 3: {
				setScreen(MAIN_MENU, true);
				break;
			}
			}
		}
	}

	public void resetHelpPage() {
		helpPage = 0;
	}

	/**
	 * The page is drawn before this frame's keys change helpPage, and the clamp below keeps
	 * helpPage inside the current topic, so the draw always uses an index clamped on the frame
	 * before.
	 */
	public void runHelpPage() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(0, 0, 0);
		graphics.drawImage(getImage("tavlahelpsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(255, 255, 255);
		switch (helpMode) {
		case 1: {
			for (int j = 0; j < rulesPages[helpPage].length; j++) {
				graphics.drawString(rulesPages[helpPage][j], 37,
						(HELP_TOP_START + j * HELP_LINE_HEIGHT)
								- HELP_TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
			}

			break;
		}
		case 2: {
			for (int j = 0; j < controlsPages[helpPage].length; j++) {
				graphics.drawString(controlsPages[helpPage][j], 37,
						(HELP_TOP_START + j * HELP_LINE_HEIGHT)
								- HELP_TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
			}

			break;
		}
		case 3: {
			for (int m = 0; m < captureRulesPages[helpPage].length; m++) {
				graphics.drawString(captureRulesPages[helpPage][m],
						37,
						(HELP_TOP_START + m * HELP_LINE_HEIGHT)
								- HELP_TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
			}

			break;
		}
		default:
			break;
		}
		if (isUp()) {
			resetKeys();
			playSound("menu", 1);
			helpPage--;
		}
		if (isDown()) {
			resetKeys();
			playSound("menu", 1);
			helpPage++;
		}
		if (isRight()) {
			resetKeys();
			playSound("menu", 1);
			helpPage++;
		}
		if (isLeft()) {
			resetKeys();
			playSound("menu", 1);
			helpPage--;
		}
		if (helpPage < 0)
			helpPage = 0;
		switch (helpMode) {
		case 1: {
			if (helpPage > rulesPages.length - 1)
				helpPage = rulesPages.length - 1;
			break;
		}
		case 2: {
			if (helpPage > controlsPages.length - 1)
				helpPage = controlsPages.length - 1;
			break;
		}
		case 3: {
			if (helpPage > captureRulesPages.length - 1)
				helpPage = captureRulesPages.length - 1;
			break;
		}
		default:
			break;
		}
		// Any select key leaves the page; re-entering HELP_MENU runs resetHelpPage, so each topic
		// opens at its first page.
		if (isGameC() || isFire() || isGameA()) {
			resetKeys();
			playSound("clicksound", 1);
			setScreen(HELP_MENU, true);
			helpMode = 0;
		}
	}

	public void initPauseMenu() {
		dialogIndex = 0;
		inPauseMenu = true;
	}

	/**
	 * Both lists share dialogIndex: the pause list clamps it to 0-3 and the confirm list to 1-2,
	 * so the question line can never be chosen.
	 */
	public void runPauseMenu() {
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.setColor(255, 255, 255);
		graphics.drawImage(getImage("tavlahelpsc"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (isUp()) {
			resetKeys();
			playSound("menu", 1);
			dialogIndex--;
		}
		if (isDown()) {
			resetKeys();
			playSound("menu", 1);
			dialogIndex++;
		}
		if (inPauseMenu) {
			if (dialogIndex < 0)
				dialogIndex = 0;
			if (dialogIndex > pauseMenuItems.length - 1)
				dialogIndex = pauseMenuItems.length - 1;
			for (int n = 0; n < pauseMenuItems.length; n++) {
				graphics.setColor(255, 255, 255);
				graphics.drawString(pauseMenuItems[n], HELP_LEFT_X,
						(HELP_TOP_START + n * HELP_LINE_HEIGHT)
								- HELP_TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
			}

		}
		if (!inPauseMenu) {
			if (dialogIndex < 1)
				dialogIndex = 1;
			if (dialogIndex > confirmItems.length - 1)
				dialogIndex = confirmItems.length - 1;
			for (int i = 0; i < confirmItems.length; i++) {
				graphics.setColor(255, 255, 255);
				graphics.drawString(confirmItems[i], HELP_LEFT_X,
						(HELP_TOP_START + i * HELP_LINE_HEIGHT)
								- HELP_TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
			}

		}
		graphics.drawImage(getImage("arrow"), 37, (HELP_TOP_START
				+ dialogIndex * HELP_LINE_HEIGHT + 2)
				- 28, Graphics.TOP | Graphics.LEFT);
		if (isFire() || isGameA()) {
			resetKeys();
			if (inPauseMenu) {
				switch (dialogIndex) {
				case 0: {
					// The game screen's init flag was left set when pausing, so play resumes where
					// it stopped.
					exitRequested = false;
					setScreen(GAME_SCREEN, true);
					break;
				}
				case 1: {
					// Restart keeps the match settings but clears the scores, goes back to the
					// opening roll and clears the game screen's flag directly, since setScreen
					// only clears the flag of the pause screen.
					selectionState = 1;
					blackScore = 0;
					whiteScore = 0;
					exitRequested = false;
					openingPhase = true;
					screenInitialized[GAME_SCREEN] = false;
					setScreen(GAME_SCREEN, true);
					break;
				}
				case 2: {
					// Both exits ask for confirmation first, and confirmAction remembers which one
					// was chosen.
					inPauseMenu = false;
					confirmAction = 3;
					dialogIndex = 1;
					break;
				}
				case 3: {
					inPauseMenu = false;
					confirmAction = 2;
					dialogIndex = 1;
					break;
				}
				}
			} else {
				switch (dialogIndex) {
				case 1: {
					exitRequested = false;
					if (confirmAction == 2) {
						blackScore = 0;
						whiteScore = 0;
						setScreen(MAIN_MENU, true);
						openingPhase = true;
					}
					if (confirmAction == 3) {
						// The state is packed before the scores are cleared, so the save keeps the
						// match score.
						packGameState();
						blackScore = 0;
						whiteScore = 0;
						setScreen(MAIN_MENU, true);
						openingPhase = true;
					}
					break;
				}
				case 2: {
					// No returns to the pause list without changing anything.
					inPauseMenu = true;
					break;
				}
				}
			}
		}
	}

	/**
	 * Clears all 28 cells and places 15 stones of each colour: WHITE_POINTS 5 on BOTTOM 6, 3 on
	 * BOTTOM 9, 5 on TOP 13 and 2 on TOP 1, and BLACK_POINTS on the mirrored points of the other
	 * side.
	 */
	public void initBoard() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 14; j++) {
				board[i][j][0] = 0;
				board[i][j][1] = 0;
			}

		}

		board[BOTTOM][6][0] = WHITE_POINTS;
		board[BOTTOM][6][1] = 5;
		board[BOTTOM][9][0] = WHITE_POINTS;
		board[BOTTOM][9][1] = 3;
		board[BOTTOM][13][0] = BLACK_POINTS;
		board[BOTTOM][13][1] = 5;
		board[TOP][13][0] = WHITE_POINTS;
		board[TOP][13][1] = 5;
		board[TOP][9][0] = BLACK_POINTS;
		board[TOP][9][1] = 3;
		board[TOP][6][0] = BLACK_POINTS;
		board[TOP][6][1] = 5;
		board[BOTTOM][1][0] = BLACK_POINTS;
		board[BOTTOM][1][1] = 2;
		board[TOP][1][0] = WHITE_POINTS;
		board[TOP][1][1] = 2;
	}

	/**
	 * An 11 px clip cuts one stone frame out of the sprite sheet next to each score to mark the
	 * human's side; the full clip is restored so later drawing is not cut off.
	 */
	public void drawScores() {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.setColor(0);
		graphics.drawString("" + blackScore, 228, 53, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("" + whiteScore, 228, 226, Graphics.TOP | Graphics.HCENTER);
		if (humanColor == whiteId) {
			graphics.setClip(221, 80, 11, 11);
			graphics.drawImage(getImage("taslar"), 221, 80, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(221, 212, 11, 11);
			graphics.drawImage(getImage("taslar"), 210, 212, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setClip(221, 80, 11, 11);
			graphics.drawImage(getImage("taslar"), 210, 80, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(221, 212, 11, 11);
			graphics.drawImage(getImage("taslar"), 221, 212, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Points 1-13 are 14 px apart from x 174 leftwards and stones stack 11 px apart, at most 13
	 * drawn per point. The bar (point 7) is drawn 25 px nearer the middle, and resetting ya after
	 * every point keeps that shift to the bar alone. The colour code picks the sprite frame by
	 * offsetting the sheet under an 11 px clip, and the frames swap with humanColor.
	 */
	public void drawBoard() {
		int xa = 174;
		int ya = 56;
		int spriteX = 0;
		int spriteY = 0;
		int pointSpacing = 14;
		int stoneSize = 11;
		for (int i = 0; i < 2; i++) {
			for (int k = 1; k < 14; k++) {
				if (k == 7) {
					if (i == BOTTOM)
						ya += 25;
					else
						ya -= 25;
				}
				if (board[i][k][0] != 0) {
					int m = board[i][k][1];
					if (m > 13)
						m = 13;
					for (int j = 0; j < m; j++) {
						if (humanColor == whiteId) {
							switch (board[i][k][0]) {
							case 0: {
								spriteX = xa + 11;
								spriteY = ya + 11;
								break;
							}
							case 1: {
								spriteX = xa;
								spriteY = ya;
								break;
							}
							case 2: {
								spriteX = xa - 11;
								spriteY = ya;
								break;
							}
							}
						} else {
							switch (board[i][k][0]) {
							case 0: {
								spriteX = xa + 11;
								spriteY = ya + 11;
								break;
							}
							case 1: {
								spriteX = xa - 11;
								spriteY = ya;
								break;
							}
							case 2: {
								spriteX = xa;
								spriteY = ya;
								break;
							}
							}
						}
						graphics.setClip(xa, ya, stoneSize, stoneSize);
						graphics.drawImage(getImage("taslar"), spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						if (i < 1)
							ya += 11;
						else
							ya -= 11;
					}

				}
				if (i < 1)
					ya = 56;
				else
					ya = 241;
				xa -= pointSpacing;
			}

			xa = 174;
			ya = 241;
		}

		// Borne-off stones are drawn edge-on, 3 px each: board[TOP][0] grows upward from y 255,
		// then board[BOTTOM][0] grows downward from y 48.
		if (board[TOP][0][1] != 0 || board[BOTTOM][0][1] != 0) {
			xa = 198;
			ya = 255;
			int trayStones = board[TOP][0][1];
			for (int x = 0; x < 2; x++) {
				for (int n = 0; n < trayStones; n++) {
					if (x == 0) {
						graphics.setClip(xa, ya, 14, 3);
						if (humanColor == whiteId)
							graphics.drawImage(getImage("taslar-yandan"), xa,
									ya - 3, Graphics.TOP | Graphics.LEFT);
						else
							graphics.drawImage(getImage("taslar-yandan"), xa, ya,
									Graphics.TOP | Graphics.LEFT);
						ya -= 3;
					}
					if (x == 1) {
						graphics.setClip(xa, ya, 14, 3);
						if (humanColor == whiteId)
							graphics.drawImage(getImage("taslar-yandan"), xa, ya,
									Graphics.TOP | Graphics.LEFT);
						else
							graphics.drawImage(getImage("taslar-yandan"), xa,
									ya - 3, Graphics.TOP | Graphics.LEFT);
						ya += 3;
					}
				}

				xa = 198;
				ya = 48;
				trayStones = board[BOTTOM][0][1];
			}

		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows messages[0] when currentPlayer equals humanColor and messages[1] otherwise, the same
	 * mapping as setTurnStatus.
	 */
	public void updateStatusText() {
		if (currentPlayer == whiteId) {
			if (humanColor == whiteId)
				statusText = messages[0];
			else
				statusText = messages[1];
		} else if (humanColor == blackId)
			statusText = messages[0];
		else
			statusText = messages[1];
	}

	/**
	 * Does nothing while a stone flies. Below stage 8 the dice roll only once promptPending is
	 * set; at stage 8 rolling stops and, after a new roll, a mover whose cursor is on the bar is
	 * checked for an entry, passing the turn at once when there is none.
	 */
	public void rollDice() {
		if (!animating) {
			if (rollStage < 8) {
				if (promptPending)
					rolling = true;
			} else {
				rolling = false;
				if (rollPending) {
					noLegalMove = false;
					if (currentPlayer == whiteId) {
						if (selectedPoint == 7 && selectedSide == TOP)
							computeLegalMoves();
					} else if (moveOwner == 0 && selectedPoint == 7
							&& selectedSide == BOTTOM)
						computeLegalMoves();
					if (noLegalMove) {
						// In one-player mode a blocked human entry gives the next turn to the
						// computer.
						if (playerMode == 0 && moveOwner == 0)
							moveOwner = 1;
						switchTurn();
						statusText = messages[2];
						noLegalMove = false;
					}
				}
			}
			if (rolling) {
				if (rollStage == 2)
					playSound("dice", 1);
				// Each stage rerolls both dice, so the faces change for eight frames and the last
				// pair stands.
				dieValue = 1 + Math.abs(random.nextInt()) % 6;
				dieLow = dieValue;
				dieValue = 1 + Math.abs(random.nextInt()) % 6;
				dieHigh = dieValue;
				// Sorting keeps dieLow <= dieHigh, which the slot order of legalMoves relies on.
				if (dieLow > dieHigh) {
					int temp = dieLow;
					dieLow = dieHigh;
					dieHigh = temp;
				}
				// Doubles get two uses on each counter, four moves in all: a roll of 4 and 4
				// allows four moves of 4.
				if (dieLow == dieHigh) {
					lowDieMoves = 2;
					highDieMoves = 2;
				} else {
					lowDieMoves = 1;
					highDieMoves = 1;
				}
				rollStage++;
			}
		}
	}

	/**
	 * Rolls, runs the opening sequence and draws the dice. openingStep counts frames: step 1
	 * starts a roll, step 21 records the first die and steps 21-39 keep restarting the roll, and
	 * step 41 lets the second die decide who begins. During the opening only dieLow is drawn,
	 * afterwards both dice.
	 */
	public void processDice() {
		rollDice();
		int shownDie = dieLow;
		int xa = 218;
		int ya = 130;
		int spriteX = 0;
		int spriteY = 0;
		if (openingStep == 1 && openingPhase) {
			rollStage = 0;
			textY = -20;
			textTimer = 0;
		}
		if (openingStep > 20 && openingStep < 40 && openingPhase) {
			if (openingStep == 21) {
				firstRoll = dieLow;
				if (playerMode == 1)
					statusText = messages[3] + dieLow + messages[4];
				else
					statusText = messages[5] + dieLow + messages[6];
				textY = -20;
				textTimer = 0;
			}
			rollStage = 0;
		}
		if (openingStep > 40 && openingPhase) {
			// The second opening die must differ from the first: an equal die drops by one and a 1
			// against a 1 becomes 2, so firstRoll 4 against a rolled 4 gives 3.
			if (dieLow == firstRoll) {
				dieLow--;
				if (dieLow == 0)
					dieLow = 2;
			}
			if (playerMode == 1)
				statusText = messages[7] + dieLow + messages[8];
			else
				statusText = messages[9] + dieLow + messages[10];
			textY = -20;
			textTimer = 0;
			if (openingStep == 41) {
				// A higher first die gives the start to whiteId with key input; otherwise blackId
				// starts, played by the computer in one-player mode.
				if (firstRoll > dieLow) {
					currentPlayer = whiteId;
					moveOwner = 0;
					openingPhase = false;
				} else {
					currentPlayer = blackId;
					if (playerMode == 1)
						moveOwner = 0;
					else
						moveOwner = 1;
					openingPhase = false;
				}
			}
		}
		int diceShown = 2;
		if (openingPhase && openingStep < 42) {
			diceShown = 1;
			openingStep++;
		}
		for (int i = 0; i < diceShown; i++) {
			// Faces sit 18 px apart on the sheet, so face n is drawn at xa - 18 * (n - 1) under an
			// 18x19 clip; face 3 puts the sheet at x 182. The second die is drawn 20 px lower.
			switch (shownDie) {
			case 1:
				spriteX = xa;
				break;
			case 2:
				spriteX = xa - 18;
				break;
			case 3:
				spriteX = xa - 36;
				break;
			case 4:
				spriteX = xa - 54;
				break;
			case 5:
				spriteX = xa - 72;
				break;
			case 6:
				spriteX = xa - 90;
				break;
			}
			spriteY = ya;
			graphics.setClip(xa, ya, 18, 19);
			graphics.drawImage(getImage("zarlar"), spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
			shownDie = dieHigh;
			ya += 20;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Moves one stone from the selection to the target without checking the rules; it serves real
	 * moves and the search's trial moves, which a reversed call walks back. Landing on an opposing
	 * point replaces its stone and sends it to the bar, pushing the point and side on hitStack so
	 * a trial can restore it. Afterwards the selection follows the stone and state returns to 1.
	 */
	public void moveStone() {
		if (targetPoint == 0) {
			// bearing off
			if (board[selectedSide][selectedPoint][0] == BLACK_POINTS) {
				// BLACK_POINTS stones go to the TOP tray and WHITE_POINTS stones to the BOTTOM
				// tray, whatever side the target names.
				board[TOP][0][0] = BLACK_POINTS;
				board[TOP][0][1]++;
			} else {
				board[BOTTOM][0][0] = WHITE_POINTS;
				board[BOTTOM][0][1]++;
			}
		} else if (board[targetSide][targetPoint][0] == 0) {
			board[targetSide][targetPoint][0] = board[selectedSide][selectedPoint][0];
			board[targetSide][targetPoint][1] = 1;
		} else if (board[targetSide][targetPoint][0] == board[selectedSide][selectedPoint][0]) {
			board[targetSide][targetPoint][1]++;
		} else {
			board[targetSide][targetPoint][0] = board[selectedSide][selectedPoint][0];
			board[targetSide][targetPoint][1] = 1;
			if (board[selectedSide][selectedPoint][0] == BLACK_POINTS) {
				hitStack[hitCount] = targetPoint;
				hitStack[hitCount + 1] = targetSide;
				hitCount += 2;
				if (hitCount > 16)
					hitCount = 16;
				board[BOTTOM][7][0] = WHITE_POINTS;
				board[BOTTOM][7][1]++;
			} else {
				hitStack[hitCount] = targetPoint;
				hitStack[hitCount + 1] = targetSide;
				hitCount += 2;
				if (hitCount > 16)
					hitCount = 16;
				board[TOP][7][0] = BLACK_POINTS;
				board[TOP][7][1]++;
			}
		}
		// Emptying a point also clears its colour, so an empty point always reads colour 0.
		board[selectedSide][selectedPoint][1]--;
		if (board[selectedSide][selectedPoint][1] == 0) {
			board[selectedSide][selectedPoint][0] = 0;
		}

		// A bear-off leaves targetPoint at 1 instead of 0, keeping the cursor on a playing point.
		if (targetPoint == 0)
			targetPoint = 1;
		selectedPoint = targetPoint;
		selectedSide = targetSide;
		selectionState = 1;
	}

	/**
	 * With moveOwner 0 the keys drive a two-state cursor: in state 1 it moves between the mover's
	 * stones and fire picks one, in state 2 it moves between legal targets and fire commits or
	 * cancels. Keys 1-4 jump to the targets labelled by drawMovesLeft. Otherwise the computer
	 * branch plays one step per call.
	 */
	public void handleInput() {
		if (moveOwner == 0) {
			// Key 9 backs out of target choice, except from the bar, where entering is forced.
			if (isKey9()) {
				resetKeys();
				if (selectionState == 2 && selectedPoint != 7)
					selectionState = 1;
			}

			if (isKey1()) {
				if (selectionState == 2) {
					// Key 1 is the first label: slot 0 while dieLow has uses left, otherwise slot
					// 1.
					if (lowDieMoves > 0 && legalMoves[0][0] != -1) {
						EngineCanvas.keyState = 0x20;
						targetPoint = legalMoves[0][0];
						targetSide = legalMoves[0][1];
					} else {
						if (highDieMoves > 0 && legalMoves[1][0] != -1) {
							EngineCanvas.keyState = 0x20;
							targetPoint = legalMoves[1][0];
							targetSide = legalMoves[1][1];
						} else {
							resetKeys();
						}
					}
				}
			}

			if (isKey2()) {
				if (selectionState == 2) {
					// With distinct dice the labels run over slots 0, 1 and 2, skipping absent
					// ones, so key 2 means slot 2 when one single slot is missing and slot 1 when
					// both exist. With doubles slot 1 is unlabelled, so key 2 means slot 2.
					if (dieLow != dieHigh) {
						if (legalMoves[2][0] != -1 && legalMoves[0][0] == -1) {
							EngineCanvas.keyState = 0x20;
							targetPoint = legalMoves[2][0];
							targetSide = legalMoves[2][1];
						} else {
							if (legalMoves[2][0] != -1
									&& legalMoves[1][0] == -1) {
								EngineCanvas.keyState = 0x20;
								targetPoint = legalMoves[2][0];
								targetSide = legalMoves[2][1];
							} else {
								if (legalMoves[0][0] != -1
										&& legalMoves[1][0] != -1) {
									EngineCanvas.keyState = 0x20;
									targetPoint = legalMoves[1][0];
									targetSide = legalMoves[1][1];
								} else {
									resetKeys();
								}
							}
						}
					} else {
						if (legalMoves[2][0] != -1) {
							EngineCanvas.keyState = 0x20;
							targetPoint = legalMoves[2][0];
							targetSide = legalMoves[2][1];
						} else {
							resetKeys();
						}
					}
				}
			}

			if (isKey3()) {
				if (selectionState == 2) {
					// Key 3 is the combined slot 2 for distinct dice and the third step, slot 3,
					// for doubles.
					if (dieLow != dieHigh) {
						if (lowDieMoves > 0 && highDieMoves > 0
								&& legalMoves[2][0] != -1) {
							EngineCanvas.keyState = 0x20;
							targetPoint = legalMoves[2][0];
							targetSide = legalMoves[2][1];
						} else {
							resetKeys();
						}
					} else {
						if (lowDieMoves > 0 && highDieMoves > 0
								&& legalMoves[3][0] != -1) {
							EngineCanvas.keyState = 0x20;
							targetPoint = legalMoves[3][0];
							targetSide = legalMoves[3][1];
						} else {
							resetKeys();
						}
					}
				}
			}

			if (isKey4()) {
				if (selectionState == 2) {
					// Key 4 only exists for the fourth step of a double.
					if (legalMoves[4][0] != -1) {
						EngineCanvas.keyState = 0x20;
						targetPoint = legalMoves[4][0];
						targetSide = legalMoves[4][1];
					} else {
						resetKeys();
					}
				}
			}

			// Right walks toward lower point numbers on the same side. In state 1 it stops on the
			// next stone of the mover's colour or at point 1, stepping over the bar when the mover
			// has no bar stones; in state 2 it stops on the next legal target, on the selected
			// point, or at the tray (0).
			if (isRight()) {

				resetKeys();

				int foundnext = 0;
				int xx = selectedPoint;
				int yy = selectedSide;
				playSound("menu", 1);

				if (selectionState == 1) {
					while (foundnext == 0) {
						if (xx == 8) // skip middle from left to right
						{
							if (currentPlayer == whiteId) {
								if (board[TOP][7][0] == 0)
									xx--;
							} else {
								if (board[BOTTOM][7][0] == 0)
									xx--;
							}
						}

						xx--;
						// At point 1 the scan ends even on an empty point, leaving the selection
						// as it was unless point 1 holds a stone to move.
						if (xx <= 1) {
							foundnext = 1;
							xx = 1;
						}

						if (currentPlayer == whiteId) {
							if (board[yy][xx][0] == BLACK_POINTS) {
								selectedPoint = xx;
								selectedSide = yy;
								foundnext = 1;
							}
						} else {
							if (board[yy][xx][0] == WHITE_POINTS) {
								selectedPoint = xx;
								selectedSide = yy;
								foundnext = 1;
							}
						}
					}
				}

				else {
					int posx = targetPoint;
					int posy = targetSide;

					while (foundnext == 0) {
						if (posx == 8) // skip middle from left to right
						{
							posx--;
						}

						posx--;
						if (posx <= 0) {
							posx = 0;
						}

						for (int i = 0; i < 5; i++) {
							if (legalMoves[i][0] == posx
									&& legalMoves[i][1] == posy)
								foundnext = 1;
						}

						if (foundnext == 1) {
							targetPoint = posx;
							targetSide = posy;
						} else {
							if (posx == selectedPoint && posy == selectedSide) {
								targetPoint = posx;
								targetSide = posy;
								foundnext = 1;
							} else {
								if (posx == 0)
									foundnext = 1;
							}
						}
					}
				}
			}

			// Left mirrors Right, walking toward higher point numbers and ending at 13.
			if (isLeft()) {

				resetKeys();

				int foundnext = 0;
				int xx = selectedPoint;
				int yy = selectedSide;
				playSound("menu", 1);

				if (selectionState == 1) {
					while (foundnext == 0) {
						if (xx == 6) // skip middle from right to left
						{
							if (currentPlayer == whiteId) {
								if (board[TOP][7][0] == 0)
									xx++;
							} else {
								if (board[BOTTOM][7][0] == 0)
									xx++;
							}
						}

						xx++;
						if (xx >= 13) {
							xx = 13;
							foundnext = 1;
						}

						if (currentPlayer == whiteId) {
							if (board[yy][xx][0] == BLACK_POINTS) {
								selectedPoint = xx;
								selectedSide = yy;
								foundnext = 1;
							}
						} else {
							if (board[yy][xx][0] == WHITE_POINTS) {
								selectedPoint = xx;
								selectedSide = yy;
								foundnext = 1;
							}
						}
					}
				}

				else {
					int posx = targetPoint;
					int posy = targetSide;

					while (foundnext == 0) {
						if (posx == 6) // skip middle from right to left
						{
							posx++;
						}

						posx++;
						if (posx >= 13) {
							posx = 13;
						}

						for (int i = 0; i < 5; i++) {
							if (legalMoves[i][0] == posx
									&& legalMoves[i][1] == posy)
								foundnext = 1;
						}

						if (foundnext == 1) {
							targetPoint = posx;
							targetSide = posy;
						} else {
							if (posx == selectedPoint && posy == selectedSide) {
								targetPoint = posx;
								targetSide = posy;
								foundnext = 1;
							} else {
								if (posx == 13)
									foundnext = 1;
							}
						}
					}
				}
			}

			// Up moves to side BOTTOM. In state 1, from a point below 7 it lands on the
			// lowest-numbered stone to move there and from above 7 on the highest, as each loop
			// keeps its last match; from the bar nothing happens. In state 2 it acts only when the
			// target is on TOP, scanning BOTTOM from the matching end for a legal target, the
			// selected point or the edge.
			if (isUp()) {
				resetKeys();
				int foundnext = 0;
				int xx = selectedPoint;
				int yy = selectedSide;
				playSound("menu", 1);

				if (selectionState == 1) {
					if (selectedPoint != 7) {
						if (xx < 7) {
							for (int i = 13; i >= 1; i--) {
								if (currentPlayer == whiteId) {
									if (board[BOTTOM][i][0] == BLACK_POINTS) {
										selectedPoint = i;
										selectedSide = BOTTOM;
										foundnext = 1;
									}
								} else {
									if (board[BOTTOM][i][0] == WHITE_POINTS) {
										selectedPoint = i;
										selectedSide = BOTTOM;
										foundnext = 1;
									}
								}
							}
						} else if (xx > 7) {
							for (int i = 1; i < 14; i++) {
								if (currentPlayer == whiteId) {
									if (board[BOTTOM][i][0] == BLACK_POINTS) {
										selectedPoint = i;
										selectedSide = BOTTOM;
										foundnext = 1;
									}
								} else {
									if (board[BOTTOM][i][0] == WHITE_POINTS) {
										selectedPoint = i;
										selectedSide = BOTTOM;
										foundnext = 1;
									}
								}
							}
						}
					}
				}

				else {
					int posx = targetPoint;
					int posy = targetSide;

					if (targetSide == TOP) {
						posy = BOTTOM;
						if (posx < 7) {
							posx = 0;
							while (foundnext == 0) {
								if (posx == 6) // skip middle from right to
									// left

								{
									posx++;
								}

								posx++;
								if (posx >= 13) {
									posx = 13;
								}

								for (int i = 0; i < 5; i++) {
									if (legalMoves[i][0] == posx
											&& legalMoves[i][1] == posy)
										foundnext = 1;
								}

								if (foundnext == 1) {
									targetPoint = posx;
									targetSide = posy;
								} else {
									if (posx == selectedPoint
											&& posy == selectedSide) {
										targetPoint = posx;
										targetSide = posy;
										foundnext = 1;
									} else {
										if (posx == 13)
											foundnext = 1;
									}
								}
							}
						}

						else if (posx > 7) {
							posx = 14;
							while (foundnext == 0) {
								if (posx == 8) // skip middle from left to
									// right
								{
									posx--;
								}

								posx--;
								if (posx <= 0) {
									posx = 0;
								}

								for (int i = 0; i < 5; i++) {
									if (legalMoves[i][0] == posx
											&& legalMoves[i][1] == posy)
										foundnext = 1;
								}

								if (foundnext == 1) {
									targetPoint = posx;
									targetSide = posy;
								} else {
									if (posx == selectedPoint
											&& posy == selectedSide) {
										targetPoint = posx;
										targetSide = posy;
										foundnext = 1;
									} else {
										if (posx == 0)
											foundnext = 1;
									}
								}
							}
						}
					}
				}
			}

			// Down mirrors Up toward TOP; in state 2 its scans stop only on a legal target or at
			// the edge, not on the selected point.
			if (isDown()) {
				resetKeys();
				int xx = selectedPoint;
				int yy = selectedSide;
				int foundnext = 0;
				playSound("menu", 1);

				if (selectionState == 1) {
					if (selectedPoint != 7) {
						if (xx < 7) {
							for (int i = 13; i >= 1; i--) {
								if (currentPlayer == whiteId) {
									if (board[TOP][i][0] == BLACK_POINTS) {
										selectedPoint = i;
										selectedSide = TOP;
										foundnext = 1;
									}
								} else {
									if (board[TOP][i][0] == WHITE_POINTS) {
										selectedPoint = i;
										selectedSide = TOP;
										foundnext = 1;
									}
								}
							}
						} else if (xx > 7) {
							for (int i = 1; i < 14; i++) {
								if (currentPlayer == whiteId) {
									if (board[TOP][i][0] == BLACK_POINTS) {
										selectedPoint = i;
										selectedSide = TOP;
										foundnext = 1;
									}
								} else {
									if (board[TOP][i][0] == WHITE_POINTS) {
										selectedPoint = i;
										selectedSide = TOP;
										foundnext = 1;
									}
								}
							}
						}
					}
				}

				else {
					int posx = targetPoint;
					int posy = targetSide;

					if (targetSide == BOTTOM) {
						posy = TOP;
						if (posx < 7) {
							posx = 0;
							while (foundnext == 0) {
								if (posx == 6) // skip middle from right to
									// left

								{
									posx++;
								}

								posx++;
								if (posx >= 13) {
									posx = 13;
								}

								for (int i = 0; i < 5; i++) {
									if (legalMoves[i][0] == posx
											&& legalMoves[i][1] == posy)
										foundnext = 1;
								}

								if (foundnext == 1) {
									targetPoint = posx;
									targetSide = posy;
								} else {
									if (posx == 13)
										foundnext = 1;
								}
							}
						}

						else if (posx > 7) {
							posx = 14;
							while (foundnext == 0) {
								if (posx == 8) // skip middle from left to
									// right

								{
									posx--;
								}

								posx--;
								if (posx <= 0) {
									posx = 0;
								}

								for (int i = 0; i < 5; i++) {
									if (legalMoves[i][0] == posx
											&& legalMoves[i][1] == posy)
										foundnext = 1;
								}

								if (foundnext == 1) {
									targetPoint = posx;
									targetSide = posy;
								} else {
									if (posx == 0)
										foundnext = 1;
								}
							}
						}
					}
				}
			}

			// In state 1 fire accepts only a stone of the mover's colour and computes its slots,
			// computeDoubleMove dropping single-die targets that leave nothing playable; the
			// target cursor starts on the stone itself, or on point 8 for a bar stone. A stone of
			// the other colour only shows the matching wrong-colour message.
			if (isFire()) {
				resetKeys();
				playSound("clicksound", 1);
				if (gameOver)
					return;
				if (selectionState == 1) {
					if (!isPointEmpty()) {
						if (currentPlayer == whiteId) {
							if (board[selectedSide][selectedPoint][0] == BLACK_POINTS) {
								computeLegalMoves();
								computeDoubleMove();
								selectionState = 2;
								targetPoint = selectedPoint;
								targetSide = selectedSide;
								if (selectedPoint == 7)
									targetPoint = 8;
							} else {
								if (humanColor == whiteId)
									statusText = messages[11];
								else
									statusText = messages[12];
								textY = -20;
								textTimer = 0;
							}

						} else {
							if (board[selectedSide][selectedPoint][0] == WHITE_POINTS) {
								computeLegalMoves();
								computeDoubleMove();
								selectionState = 2;
								targetPoint = selectedPoint;
								targetSide = selectedSide;
								if (selectedPoint == 7)
									targetPoint = 8;
							} else {
								if (humanColor == whiteId)
									statusText = messages[12];
								else
									statusText = messages[11];
								textY = -20;
								textTimer = 0;
							}

						}
					}

				} else {
					// Firing with the target on the stone's own point cancels back to state 1.
					if (selectedPoint == targetPoint
							&& selectedSide == targetSide) {
						selectionState = 1;
						clearLegalMoves();
					} else {
						// prepareMove records source and final target before applyMove walks
						// through any intermediate points, so the animation runs from the first
						// point to the last. The final step is made by moveStone here, and the
						// target count is lowered until animateMove lands the stone.
						prepareMove();
						if (applyMove()) {
							animating = true;
							moveStone();
							board[lastMove[3]][lastMove[TARGET_POINT]][1]--;
							clearLegalMoves();
							noLegalMove = false;
							// A mover with stones on the bar must enter them first, so the cursor
							// jumps back to the bar and its slots are recomputed.
							if (currentPlayer == whiteId && board[TOP][7][0] != 0) {
								selectedPoint = 7;
								selectedSide = TOP;
								selectionState = 2;
								targetPoint = 8;
								computeLegalMoves();
							}
							if (currentPlayer == blackId
									&& board[BOTTOM][7][0] != 0) {
								selectedPoint = 7;
								selectedSide = BOTTOM;
								selectionState = 2;
								targetPoint = 8;
								computeLegalMoves();
							}
							if (noLegalMove) {
								lowDieMoves = 0;
								highDieMoves = 0;
								statusText = messages[2];
								noLegalMove = false;
							}
							// The turn ends after the landing when both counters are spent or no
							// stone can use what remains; in one-player mode the computer then
							// takes over.
							if (lowDieMoves <= 0 && highDieMoves <= 0) {
								if (playerMode == 0)
									moveOwner = 1;
								endTurnPending = true;
							} else if (!hasLegalMove()) {
								if (playerMode != 1)
									moveOwner = 1;
								endTurnPending = true;
							}
						} else {
							// applyMove found no slot equal to the target.
							statusText = "Wrong move";
							rollPending = false;
						}
					}
				}
			}
		} else {
			// The computer acts only between rolls and animations, on blackId's turn, once the
			// roll is final at stage 8. Each call plays one step: a fresh search when no second
			// step is queued in bestMove[3], else the queued bestMove[2] to bestMove[3].
			if (rolling == false) {
				if (animating == false) {
					if (currentPlayer == blackId) {
						if (rollStage == 8) {
							int passed = 0;
							// A bar stone with no entry slot ends the computer's turn with a pass.
							if (selectedPoint == 7 && selectedSide == BOTTOM) {
								if (board[BOTTOM][7][0] != 0) {
									noLegalMove = false;
									computeLegalMoves();
									if (noLegalMove) {
										statusText = messages[2];
										moveOwner = 0;
									}
								}
							}
							if (moveOwner == 1) {
								// An empty search result hands control back, and the turn ends
								// below.
								if (bestMove[3][1] == -1) {
									computeBestMove();
									if (bestMove[0][0] == -1)
										moveOwner = 0;
								} else {
									selectedPoint = bestMove[2][0];
									selectedSide = bestMove[2][1];
									targetPoint = bestMove[3][0];
									targetSide = bestMove[3][1];
									clearBestMove();
								}

								// Slots are recomputed for the chosen stone so applyMove can match
								// the target against them.
								if (moveOwner == 1)
									computeLegalMoves();
							}

							if (moveOwner == 1) {
								prepareMove();
								if (applyMove()) {
									animating = true;
									moveStone();
									board[lastMove[3]][lastMove[TARGET_POINT]][1]--;
									clearLegalMoves();
								} else {
									passed = 1;
								}
							}
							// Once both counters are spent the computer's part of the turn is
							// over.
							if (lowDieMoves <= 0 && highDieMoves <= 0)
								moveOwner = 0;

							if (moveOwner == 0) {
								clearBestMove();
								// A blocked entry or a failed move switches the turn at once;
								// otherwise the switch waits for the landing animation.
								if (selectedPoint == 7 && selectedSide == BOTTOM
										&& noLegalMove)
									switchTurn();
								else if (passed != 0)
									switchTurn();
								else
									endTurnPending = true;
							} else
								rollPending = false;
						}
					}
				}
			}
		}

	}

	/**
	 * Hands the turn over: clears slots, plan and hits, and for key input puts the cursor on the
	 * first stone, side 0 first and then from point 1, of the colour the incoming player moves;
	 * the scan runs before currentPlayer flips, which is why it tests the ending player's id. Bar
	 * stones force bar entry, rollStage 0 with rollPending starts a new roll, and promptPending
	 * cleared outside the opening makes runGameScreen wait for fire or the computer.
	 */
	public void switchTurn() {
		clearLegalMoves();
		clearBestMove();
		// The hits of the turn that ends need no undoing, so hitStack starts empty for the next.
		hitCount = 0;
		selectionState = 1;
		textY = -20;
		textTimer = 0;
		// The cursor leaves the bar and tray positions before the next player's selection is
		// chosen.
		if (selectedPoint == 7)
			selectedPoint = 8;
		if (selectedPoint == 0)
			selectedPoint = 1;
		if (moveOwner == 0) {
			boolean gotIt = false;
			for (int i = 0; i < 2; i++) {
				for (int k = 1; k < 14 && gotIt == false; k++) {
					if (currentPlayer == whiteId) {
						if (board[i][k][0] == WHITE_POINTS) {
							selectedPoint = k;
							selectedSide = i;
							gotIt = true;
						}
					} else {
						if (board[i][k][0] == BLACK_POINTS) {
							selectedPoint = k;
							selectedSide = i;
							gotIt = true;
						}
					}

				}

			}

		}
		if (currentPlayer == whiteId) {
			currentPlayer = blackId;
			if (board[BOTTOM][7][0] != 0) {
				selectedPoint = 7;
				selectedSide = BOTTOM;
				selectionState = 2;
				targetPoint = 8;
			}
		} else {
			currentPlayer = whiteId;
			if (board[TOP][7][0] != 0) {
				selectedPoint = 7;
				selectedSide = TOP;
				selectionState = 2;
				targetPoint = 8;
			}
		}

		rollStage = 0;
		rollPending = true;
		// The pass text stays on screen; comparing by identity works because statusText was
		// assigned this same array element.
		if (statusText != messages[2])
			updateStatusText();
		if (openingPhase == false)
			promptPending = false;
	}

	/**
	 * A column's clip starts at x 188 - 14 * point while the sheet is drawn 11 px further left, so
	 * the clip shows the sheet's second frame; side y is 56 + 141 * side. Point 3 on side 1 clips
	 * x 146, y 197, and a tray target is drawn at x 161.
	 */
	public void drawHighlights() {
		graphics.setClip(188 - selectedPoint * 14, 56 + 141 * selectedSide, 11,
				55);
		graphics.drawImage(getImage("highlights"), 177 - selectedPoint * 14,
				56 + 141 * selectedSide, Graphics.TOP | Graphics.LEFT);
		if (selectionState == 2) {
			if (targetPoint == 0) {
				graphics.setClip(161, 56 + 141 * targetSide, 11, 55);
				graphics.drawImage(getImage("highlights"), 161, 56
						+ 141 * targetSide, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(188 - targetPoint * 14, 56 + 141 * targetSide,
						11, 55);
				graphics.drawImage(getImage("highlights"), 177 - targetPoint
						* 14, 56 + 141 * targetSide, Graphics.TOP | Graphics.LEFT);
			}

		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (moveOwner == 0 && animating == false)
			drawMovesLeft();
	}

	/**
	 * Numbers the legal targets 1-4 in slot order, matching keys 1-4. marker picks the digit frame,
	 * 9 px apart on the sheet.
	 */
	public void drawMovesLeft() {
		if (selectionState == 2) {
			int x = 0;
			int y = 0;
			int marker = 1;
			for (int i = 0; i < 5; i++) {
				if (legalMoves[i][0] != -1) {
					// Tray labels sit at x 200 and y 41 or 266 by side, one digit per slot with
					// marker advancing.
					if (legalMoves[i][0] == 0) // bear-off
					{
						int xx = 200;
						int yy = 41 + 225 * legalMoves[i][1];
						// Digit n is shown by drawing the sheet 9 * (n - 1) px left of the 9x10
						// clip and 10 px higher.
						switch (marker) {
						case 1:
							x = xx;
							y = yy - 10;
							break;
						case 2:
							x = xx - 9;
							y = yy - 10;
							break;
						case 3:
							x = xx - 18;
							y = yy - 10;
							break;
						case 4:
							x = xx - 27;
							y = yy - 10;
							break;
						}
						graphics.setClip(xx, yy, 9, 10);
						graphics.drawImage(getImage("rakamlar"), x, y, Graphics.TOP | Graphics.LEFT);
						marker++;
					} else {
						// On doubles slots 0 and 1 use the same die from the same stone, so they
						// name the same target.
						if (dieLow == dieHigh && lowDieMoves >= 1
								&& highDieMoves >= 1 && i == 1) {
							// the second entry of a double stays unnumbered while both counters remain
						} else {
							// Point labels sit over the column at x 175 - 14 * (point - 1) and y
							// 45 or 255; point 4 on side 0 gives x 133, y 45.
							int xx = 175 - 14
									* (legalMoves[i][0] - 1);
							int yy = 45 + 210 * legalMoves[i][1];
							switch (marker) {
							case 1:
								x = xx;
								y = yy - 10;
								break;
							case 2:
								x = xx - 9;
								y = yy - 10;
								break;
							case 3:
								x = xx - 18;
								y = yy - 10;
								break;
							case 4:
								x = xx - 27;
								y = yy - 10;
								break;
							}
							graphics.setClip(xx, yy, 9, 10);
							graphics.drawImage(getImage("rakamlar"), x, y, Graphics.TOP | Graphics.LEFT);
							marker++;
						}
					}
				}
			}

		}
	}

	public boolean isPointEmpty() {
		if (board[selectedSide][selectedPoint][0] == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns whiteId when fifteen BLACK_POINTS stones are in board[TOP][0] and blackId when
	 * fifteen WHITE_POINTS stones are in board[BOTTOM][0]. Otherwise it returns 2 as "no
	 * winner", which is neither id. A loser whose tray still has colour 0 has borne nothing
	 * off, which sets gammon.
	 */
	public int checkWinner() {
		if (board[TOP][0][0] == BLACK_POINTS && board[TOP][0][1] == 15) {
			if (board[BOTTOM][0][0] != WHITE_POINTS)
				gammon = true;
			return whiteId;
		}
		if (board[BOTTOM][0][0] == WHITE_POINTS && board[BOTTOM][0][1] == 15) {
			if (board[TOP][0][0] != BLACK_POINTS)
				gammon = true;
			return blackId;
		} else
			return 2;
	}

	/**
	 * Counts the mover's stones on points 0-6 of its home side, tray included: BLACK_POINTS on TOP
	 * for whiteId, WHITE_POINTS on BOTTOM for blackId. During an animation the landing stone is
	 * missing from its point's count, so one is added back: 14 counted plus the flying stone makes
	 * 15.
	 */
	public boolean allStonesHome() {
		int home = 0;
		for (int i = 0; i < 7; i++) {
			if (currentPlayer == whiteId) {
				if (board[TOP][i][0] == BLACK_POINTS)
					home += board[TOP][i][1];
			}
			if (currentPlayer == blackId) {
				if (board[BOTTOM][i][0] == WHITE_POINTS)
					home += board[BOTTOM][i][1];
			}

		}

		if (animating)
			home++;
		if (home == 15)
			return true;
		else
			return false;
	}

	/**
	 * a ends on the WHITE_POINTS stone with the highest side and then the highest point, b on the
	 * BLACK_POINTS stone with the lowest side and then the lowest point; a colour with no stones
	 * leaves side 0, point 0. A BLACK_POINTS stone on board[TOP][7] returns true at once;
	 * otherwise equal sides return true when a's point is higher on BOTTOM or lower on TOP, and
	 * different sides return true when a's side is higher.
	 */
	public boolean isPlayerAhead() {
		int a[] = new int[2];
		int b[] = new int[2];

		for (int i = 0; i < 2; i++) {
			for (int k = 1; k < 14; k++) {
				if (board[i][k][0] == WHITE_POINTS) {
					a[SIDE_OF_STONES] = i;
					a[WHITE_OR_BLACK] = k;
				}
			}

		}

		for (int i = 1; i >= 0; i--) {
			for (int k = 13; k >= 1; k--) {
				if (board[i][k][0] == BLACK_POINTS) {
					b[SIDE_OF_STONES] = i;
					b[WHITE_OR_BLACK] = k;
				}
			}

		}

		if (board[TOP][7][0] == BLACK_POINTS)
			return true;

		if (a[SIDE_OF_STONES] == b[SIDE_OF_STONES]
				&& a[SIDE_OF_STONES] == BOTTOM) {
			if (a[WHITE_OR_BLACK] > b[WHITE_OR_BLACK])
				return true;
			else
				return false;
		} else if (a[SIDE_OF_STONES] == b[SIDE_OF_STONES]
				&& a[SIDE_OF_STONES] == TOP) {
			if (a[WHITE_OR_BLACK] < b[WHITE_OR_BLACK])
				return true;
			else
				return false;
		} else if (a[SIDE_OF_STONES] > b[SIDE_OF_STONES])
			return true;
		else if (a[SIDE_OF_STONES] < b[SIDE_OF_STONES])
			return false;

		return true;
	}

	/**
	 * Tries every stone of the mover's colour, bar included, and reports whether its slot 0 or 1
	 * holds a target; setting k and i past their limits ends both loops at the first hit. The
	 * selection is put back and its slots recomputed, so afterwards legalMoves matches the
	 * caller's selection again.
	 */
	public boolean hasLegalMove() {
		int hasLegal = 0;
		int orgX = selectedPoint;
		int orgY = selectedSide;
		for (int i = 0; i < 2; i++) {
			for (int k = 1; k <= 13; k++) {
				if (currentPlayer == whiteId) {
					if (board[i][k][0] == BLACK_POINTS) {
						selectedPoint = k;
						selectedSide = i;
						computeLegalMoves();
						for (int m = 0; m < 2; m++) {
							if (legalMoves[m][0] != -1)
								hasLegal = 1;
						}
						if (hasLegal == 1) {
							k = 13;
							i = 2;
						}
					}
				} else {
					if (board[i][k][0] == WHITE_POINTS) {
						selectedPoint = k;
						selectedSide = i;
						computeLegalMoves();
						for (int m = 0; m < 2; m++) {
							if (legalMoves[m][0] != -1)
								hasLegal = 1;
						}
						if (hasLegal == 1) {
							k = 13;
							i = 2;
						}
					}
				}
			}

		}

		selectedPoint = orgX;
		selectedSide = orgY;
		computeLegalMoves();
		if (hasLegal == 1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Finds the slot equal to the target and spends dice for it; false means the target is no
	 * slot. Single slots only lower a counter and leave the move to the caller. Combined slots
	 * walk the stone through the intermediate slots with moveStone, so any hit on the way is made,
	 * and leave the last step to the caller.
	 */
	public boolean applyMove() {

		for (int i = 0; i < 5; i++) {

			if (legalMoves[i][0] == targetPoint
					&& legalMoves[i][1] == targetSide) {
				switch (i) {
				case 0:
					lowDieMoves--;
					break;
				case 1:
					highDieMoves--;
					break;
				case 2: {
					// Slot 2 runs through slot 0 or slot 1: slot 0 is the route when its point
					// holds the mover's colour or a single opposing stone, slot 1 when slot 0 is
					// absent, or when slot 0's point is empty and slot 1 exists.
					int pick = 0;
					if (legalMoves[0][1] != -1) {
						if (board[legalMoves[0][1]][legalMoves[0][0]][0] != board[selectedSide][selectedPoint][0]) {
							if (board[legalMoves[0][1]][legalMoves[0][0]][1] == 1)
								pick = 0;
							else if (legalMoves[1][1] != -1)
								pick = 1;
						}
					} else
						pick = 1;
					targetPoint = legalMoves[pick][0];
					targetSide = legalMoves[pick][1];
					moveStone();

					targetPoint = legalMoves[2][0];
					targetSide = legalMoves[2][1];

					// On doubles slot 2 spends two moves, one from each counter while both have
					// some (2 and 2 become 1 and 1); when one counter is spent the other drops
					// from 2 to 0.
					if (dieLow == dieHigh) {
						if (lowDieMoves > 0 && highDieMoves > 0) {
							lowDieMoves--;
							highDieMoves--;
						} else if (lowDieMoves <= 0 && highDieMoves > 1)
							highDieMoves = 0;
						else if (highDieMoves <= 0 && lowDieMoves > 1)
							lowDieMoves = 0;
					} else {
						lowDieMoves--;
						highDieMoves--;
					}
					break;
				}
				case 3:
					targetPoint = legalMoves[0][0];
					targetSide = legalMoves[0][1];
					moveStone();
					targetPoint = legalMoves[2][0];
					targetSide = legalMoves[2][1];
					moveStone();
					targetPoint = legalMoves[3][0];
					targetSide = legalMoves[3][1];

					// Slot 3 spends three of the four double moves, leaving 2 and 2 at 1 and 0;
					// from any smaller counts everything is spent.
					if (lowDieMoves > 1 && highDieMoves > 1) {
						lowDieMoves--;
						highDieMoves = 0;
					} else {
						highDieMoves = 0;
						lowDieMoves = 0;
					}
					break;
				// Slot 4 walks all four steps, one counter use at a time, so 2 and 2 end at 0 and
				// 0.
				case 4: {
					targetPoint = legalMoves[0][0];
					targetSide = legalMoves[0][1];
					lowDieMoves--;
					moveStone();
					targetPoint = legalMoves[2][0];
					targetSide = legalMoves[2][1];
					highDieMoves--;
					moveStone();
					targetPoint = legalMoves[3][0];
					targetSide = legalMoves[3][1];
					highDieMoves--;
					moveStone();
					targetPoint = legalMoves[4][0];
					targetSide = legalMoves[4][1];
					lowDieMoves--;
					break;
				}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * -1 in both columns marks a slot as absent.
	 */
	public void clearLegalMoves() {
		for (int i = 0; i < 6; i++) {
			for (int k = 0; k < 2; k++)
				legalMoves[i][k] = -1;
		}

	}

	/**
	 * Fills the slots for the selected stone, then removes those the die counters no longer allow.
	 * Slot 0 uses dieLow and slot 1 dieHigh from the stone; slot 2 continues from slot 1 with
	 * dieLow, or from slot 0 with dieHigh when slot 1 is absent; slots 3 and 4 continue a double
	 * from slots 2 and 3. A point is a target when it is empty, holds the mover's colour or holds
	 * one opposing stone; setting i to 6 ends the chain.
	 */
	public void computeLegalMoves() {
		int slot = 0;
		int orgX = selectedPoint;
		int orgY = selectedSide;
		int die = dieLow;
		clearLegalMoves();
		if (currentPlayer == whiteId) {
			// A bar stone enters as if it stood on point 0 of BOTTOM, so a die of d reaches BOTTOM
			// point d.
			if (selectedPoint == 7) {
				orgX = 0;
				orgY = BOTTOM;
			}
			for (int i = 0; i < 5; i++) {
				// BLACK_POINTS stones moved by whiteId go up BOTTOM 1-13, across to TOP 13, down
				// TOP to 1 and then off. Passing 7 adds one to step over the bar: BOTTOM 5 with a
				// 3 reaches 9.
				if (orgX < 7 && orgY == BOTTOM) {
					if (orgX + die >= 7) {
						// blocked
						if (board[orgY][orgX + die + 1][0] != 0
								&& board[orgY][orgX + die + 1][0] != BLACK_POINTS) {
							// blot
							if (board[orgY][orgX + die + 1][1] == 1) {
								legalMoves[slot][0] = orgX + die + 1;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX + die + 1;
							legalMoves[slot][1] = orgY;
						}
					}

					else {
						// blocked
						if (board[orgY][orgX + die][0] != 0
								&& board[orgY][orgX + die][0] != BLACK_POINTS) {
							if (board[orgY][orgX + die][1] == 1) {
								legalMoves[slot][0] = orgX + die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX + die;
							legalMoves[slot][1] = orgY;
						}
					}
				}
				if (orgX > 7 && orgY == BOTTOM) {
					if (orgX + die > 13) {
						// Crossing to the other side counts down from 14: BOTTOM 12 with a 3 gives
						// 14 - (3 - 1) = 12 on TOP.
						int dis = 14 - (die - Math.abs(13 - orgX));
						// blocked
						if (board[orgY + 1][dis][0] != 0
								&& board[orgY + 1][dis][0] != BLACK_POINTS) {
							if (board[orgY + 1][dis][1] == 1) {
								legalMoves[slot][0] = dis;
								legalMoves[slot][1] = orgY + 1;
							}
						} else {
							legalMoves[slot][0] = dis;
							legalMoves[slot][1] = orgY + 1;
						}
					} else {
						// blocked
						if (board[orgY][orgX + die][0] != 0
								&& board[orgY][orgX + die][0] != BLACK_POINTS) {
							if (board[orgY][orgX + die][1] == 1) {
								legalMoves[slot][0] = orgX + die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX + die;
							legalMoves[slot][1] = orgY;
						}
					}
				}
				if (orgX > 7 && orgY == TOP) {
					// Moving down TOP also steps over 7: TOP 9 with a 2 reaches 6.
					if (orgX - die <= 7) {
						// blocked
						if (board[orgY][orgX - die - 1][0] != 0
								&& board[orgY][orgX - die - 1][0] != BLACK_POINTS) {
							if (board[orgY][orgX - die - 1][1] == 1) {
								legalMoves[slot][0] = orgX - die - 1;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX - die - 1;
							legalMoves[slot][1] = orgY;
						}
					} else {
						// blocked
						if (board[orgY][orgX - die][0] != 0
								&& board[orgY][orgX - die][0] != BLACK_POINTS) {
							if (board[orgY][orgX - die][1] == 1) {
								legalMoves[slot][0] = orgX - die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX - die;
							legalMoves[slot][1] = orgY;
						}
					}
				}
				if (orgX < 7 && orgY == TOP) {
					if (orgX - die > 0) {
						// blocked
						if (board[orgY][orgX - die][0] != 0
								&& board[orgY][orgX - die][0] != BLACK_POINTS) {
							if (board[orgY][orgX - die][1] == 1) {
								legalMoves[slot][0] = orgX - die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX - die;
							legalMoves[slot][1] = orgY;
						}
					}

					// Bearing off needs every stone home. Example: from TOP 3 a roll of 3 always
					// bears off, while a 5 needs TOP 4-6 free of BLACK_POINTS stones.
					if (orgX - die <= 0) {
						if (allStonesHome()) {
							// a larger die may bear off only when no own
							// stone stands further from the edge

							int hasOther = 0;

							if (orgX - die != 0) {

								for (int k = orgX + 1; k < 7; k++) {
									if (board[orgY][k][0] == BLACK_POINTS) {
										hasOther = 1;
									}
								}
							}
							if (hasOther == 0) {
								legalMoves[slot][0] = 0;
								legalMoves[slot][1] = orgY;
							}

						}
					}
				}
				switch (i) {
				case 0:
					die = dieHigh;
					slot = 1;
					break;
				case 1:
					if (legalMoves[0][0] == -1 && legalMoves[1][0] == -1) {
						i = 6;
					} else {
						slot = 2;
						if (legalMoves[0][0] != -1) {
							orgX = legalMoves[0][0];
							orgY = legalMoves[0][1];
							die = dieHigh;
						}

						if (legalMoves[1][0] != -1) {
							orgX = legalMoves[1][0];
							orgY = legalMoves[1][1];
							die = dieLow;
						}

					}
					break;
				case 2:
					if (dieLow == dieHigh) {
						if (legalMoves[2][0] != -1) {
							die = dieLow;
							slot = 3;
							orgX = legalMoves[2][0];
							orgY = legalMoves[2][1];
						} else
							i = 6;
					} else
						i = 6;
					break;
				case 3:
					if (dieLow == dieHigh) {
						if (legalMoves[3][0] != -1) {
							die = dieLow;
							slot = 4;
							orgX = legalMoves[3][0];
							orgY = legalMoves[3][1];
						} else
							i = 6;
					} else
						i = 6;
					break;
				}
			}
		}
		// blackId moves WHITE_POINTS along the mirror path: up TOP, across to BOTTOM 13, down
		// BOTTOM and off, entering from point 0 of TOP.
		if (currentPlayer == blackId) {
			if (selectedPoint == 7) {
				orgX = 0;
				orgY = TOP;
			}
			for (int i = 0; i < 5; i++) {
				if (orgX < 7 && orgY == TOP) {
					if (orgX + die >= 7) {
						// blocked
						if (board[orgY][orgX + die + 1][0] != 0
								&& board[orgY][orgX + die + 1][0] != WHITE_POINTS) {
							// blot
							if (board[orgY][orgX + die + 1][1] == 1) {
								legalMoves[slot][0] = orgX + die + 1;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX + die + 1;
							legalMoves[slot][1] = orgY;
						}
					} else {
						// blocked
						if (board[orgY][orgX + die][0] != 0
								&& board[orgY][orgX + die][0] != WHITE_POINTS) {
							if (board[orgY][orgX + die][1] == 1) {
								legalMoves[slot][0] = orgX + die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX + die;
							legalMoves[slot][1] = orgY;
						}
					}
				}
				if (orgX > 7 && orgY == TOP) {
					if (orgX + die > 13)
					{
						int dis = 14 - (die - Math.abs(13 - orgX));
						// blocked
						if (board[orgY - 1][dis][0] != 0
								&& board[orgY - 1][dis][0] != WHITE_POINTS) {
							if (board[orgY - 1][dis][1] == 1) {
								legalMoves[slot][0] = dis;
								legalMoves[slot][1] = orgY - 1;
							}
						} else {
							legalMoves[slot][0] = dis;
							legalMoves[slot][1] = orgY - 1;
						}
					} else {
						// blocked
						if (board[orgY][orgX + die][0] != 0
								&& board[orgY][orgX + die][0] != WHITE_POINTS) {
							if (board[orgY][orgX + die][1] == 1) {
								legalMoves[slot][0] = orgX + die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX + die;
							legalMoves[slot][1] = orgY;
						}
					}
				}
				if (orgX > 7 && orgY == BOTTOM) {
					if (orgX - die <= 7) {
						// blocked
						if (board[orgY][orgX - die - 1][0] != 0
								&& board[orgY][orgX - die - 1][0] != WHITE_POINTS) {
							if (board[orgY][orgX - die - 1][1] == 1) {
								legalMoves[slot][0] = orgX - die - 1;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX - die - 1;
							legalMoves[slot][1] = orgY;
						}
					} else {
						// blocked
						if (board[orgY][orgX - die][0] != 0
								&& board[orgY][orgX - die][0] != WHITE_POINTS) {
							if (board[orgY][orgX - die][1] == 1) {
								legalMoves[slot][0] = orgX - die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX - die;
							legalMoves[slot][1] = orgY;
						}
					}
				}
				if (orgX < 7 && orgY == BOTTOM) {
					if (orgX - die > 0) {
						// blocked
						if (board[orgY][orgX - die][0] != 0
								&& board[orgY][orgX - die][0] != WHITE_POINTS) {
							if (board[orgY][orgX - die][1] == 1) {
								legalMoves[slot][0] = orgX - die;
								legalMoves[slot][1] = orgY;
							}
						} else {
							legalMoves[slot][0] = orgX - die;
							legalMoves[slot][1] = orgY;
						}
					}

					if (orgX - die <= 0) {
						if (allStonesHome()) {
							// a larger die may bear off only when no own
							// stone stands further from the edge

							int hasOther = 0;

							if (orgX - die != 0) {

								for (int k = orgX + 1; k < 7; k++) {
									if (board[orgY][k][0] == WHITE_POINTS) {
										hasOther = 1;
									}
								}
							}
							if (hasOther == 0) {
								legalMoves[slot][0] = 0;
								legalMoves[slot][1] = orgY;
							}

						}
					}
				}
				switch (i) {
				case 0:
					die = dieHigh;
					slot = 1;
					break;
				case 1:
					if (legalMoves[0][0] == -1 && legalMoves[1][0] == -1) {
						i = 6;
					} else {
						slot = 2;
						if (legalMoves[0][0] != -1) {
							orgX = legalMoves[0][0];
							orgY = legalMoves[0][1];
							die = dieHigh;
						}

						if (legalMoves[1][0] != -1) {
							orgX = legalMoves[1][0];
							orgY = legalMoves[1][1];
							die = dieLow;
						}

					}
					break;
				case 2:
					if (dieLow == dieHigh) {
						if (legalMoves[2][0] != -1) {
							die = dieLow;
							slot = 3;
							orgX = legalMoves[2][0];
							orgY = legalMoves[2][1];
						} else
							i = 6;
					} else
						i = 6;
					break;
				case 3:
					if (dieLow == dieHigh) {
						if (legalMoves[3][0] != -1) {
							die = dieLow;
							slot = 4;
							orgX = legalMoves[3][0];
							orgY = legalMoves[3][1];
						} else
							i = 6;
					} else
						i = 6;
					break;
				}
			}
		}

		// cleaning moves out
		for (int i = 0; i < 6; i++) {
			// Slots that would spend a die with no uses left are removed: with distinct dice a
			// spent die removes its single slot and slot 2; with doubles slot 2 needs two moves
			// left, slot 3 three and slot 4 both counters at 2. Slot 2 is also removed while more
			// than one of the mover's stones sits on the bar.
			switch (i) {
			case 0: {
				if (lowDieMoves <= 0) {
					legalMoves[0][0] = -1;
					legalMoves[0][1] = -1;
					legalMoves[3][0] = -1;
					legalMoves[3][1] = -1;
					legalMoves[4][0] = -1;
					legalMoves[4][1] = -1;
					if (dieLow != dieHigh) {
						legalMoves[2][0] = -1;
						legalMoves[2][1] = -1;
					}
				}
				break;
			}
			case 1: {
				if (highDieMoves <= 0) {
					legalMoves[1][0] = -1;
					legalMoves[1][1] = -1;
					legalMoves[3][0] = -1;
					legalMoves[3][1] = -1;
					legalMoves[4][0] = -1;
					legalMoves[4][1] = -1;
					if (dieLow != dieHigh) {
						legalMoves[2][0] = -1;
						legalMoves[2][1] = -1;
					}
				}
				// While bearing off two dice can name the same tray target, and the duplicate in
				// slot 1 is removed.
				if (allStonesHome() && legalMoves[1][0] == legalMoves[0][0]
						&& legalMoves[1][1] == legalMoves[0][1]) {
					legalMoves[1][0] = -1;
					legalMoves[1][1] = -1;
				}
				break;
			}

			case 2: {
				if (dieLow == dieHigh) {
					if (lowDieMoves + highDieMoves < 2) {
						legalMoves[2][0] = -1;
						legalMoves[2][1] = -1;
					}
				} else {
					if (lowDieMoves <= 0 || highDieMoves <= 0) {
						legalMoves[2][0] = -1;
						legalMoves[2][1] = -1;
					}
				}
				if (board[BOTTOM][7][1] > 1 && currentPlayer == blackId) {
					legalMoves[2][0] = -1;
					legalMoves[2][1] = -1;
				}
				if (board[TOP][7][1] > 1 && currentPlayer == whiteId) {
					legalMoves[2][0] = -1;
					legalMoves[2][1] = -1;
				}
				break;

			}
			case 3: {

				if (legalMoves[2][0] == -1) {
					legalMoves[3][0] = -1;
					legalMoves[3][1] = -1;
				}
				if (lowDieMoves + highDieMoves < 3) {
					legalMoves[3][0] = -1;
					legalMoves[3][1] = -1;
				}

				break;

			}
			case 4: {

				if (legalMoves[3][0] == -1) {
					legalMoves[4][0] = -1;
					legalMoves[4][1] = -1;
				}

				if (lowDieMoves >= 2 && highDieMoves >= 2) {
				} else {
					legalMoves[4][0] = -1;
					legalMoves[4][1] = -1;
				}
				break;

			}
			}
		}

		// movecount stays 7 only when every slot is empty, and noLegalMove is raised only for a
		// bar stone, whose player then has to pass.
		int movecount = 7;
		for (int i = 0; i < 6; i++) {
			if (legalMoves[i][0] != -1) {
				movecount = i;
			}
		}
		if (movecount == 7 && selectedPoint == 7)
			noLegalMove = true;
	}

	/**
	 * With both single targets open, each is played on the board; with distinct dice, if no stone
	 * of the mover then has a slot 0 or 1 target, that target is dropped. The trial is walked back
	 * with a reversed moveStone and, when it hit, the last hitStack pair is popped and the stone
	 * and the bar count restored. The slots are then recomputed and slots 0 and 1 replaced by the
	 * filtered pair.
	 */
	public void computeDoubleMove() {
		if (legalMoves[0][0] != -1 && legalMoves[1][0] != -1) {
			savedDestinations[0][0] = legalMoves[0][0];
			savedDestinations[0][1] = legalMoves[0][1];
			savedDestinations[1][0] = legalMoves[1][0];
			savedDestinations[1][1] = legalMoves[1][1];
			if (savedDestinations[0][0] != -1 && savedDestinations[1][0] != -1) {
				for (int i = 0; i < 2; i++) {
					targetPoint = savedDestinations[i][0];
					targetSide = savedDestinations[i][1];
					savedPoint = selectedPoint;
					savedSide = selectedSide;
					savedTargetPoint = targetPoint;
					savedTargetSide = targetSide;
					if (currentPlayer == blackId) {
						savedBarState[0] = board[TOP][7][0];
						savedBarState[1] = board[TOP][7][1];
					} else if (currentPlayer == whiteId) {
						savedBarState[0] = board[BOTTOM][7][0];
						savedBarState[1] = board[BOTTOM][7][1];
					}
					moveStone();
					if (hasLegalMove() == false && dieLow != dieHigh) {
						savedDestinations[i][0] = -1;
						savedDestinations[i][1] = -1;
					}
					selectedPoint = savedTargetPoint;
					selectedSide = savedTargetSide;
					targetPoint = savedPoint;
					targetSide = savedSide;
					moveStone();
					if (currentPlayer == blackId) {
						// The bar count differs only when the trial hit; then the last hitStack
						// pair names the point that gets its single opposing stone back.
						if (hitCount < 2 || savedBarState[1] == board[TOP][7][1])
							continue;
						hitCount -= 2;
						board[hitStack[hitCount + 1]][hitStack[hitCount]][0] = BLACK_POINTS;
						board[hitStack[hitCount + 1]][hitStack[hitCount]][1] = 1;
						board[TOP][7][1] = savedBarState[1];
						board[TOP][7][0] = savedBarState[0];
					} else {
						if (hitCount < 2
								|| savedBarState[1] == board[BOTTOM][7][1])
							continue;
						hitCount -= 2;
						board[hitStack[hitCount + 1]][hitStack[hitCount]][0] = WHITE_POINTS;
						board[hitStack[hitCount + 1]][hitStack[hitCount]][1] = 1;
						board[BOTTOM][7][1] = savedBarState[1];
						board[BOTTOM][7][0] = savedBarState[0];
					}
				}

			}
			computeLegalMoves();
			legalMoves[0][0] = savedDestinations[0][0];
			legalMoves[0][1] = savedDestinations[0][1];
			legalMoves[1][0] = savedDestinations[1][0];
			legalMoves[1][1] = savedDestinations[1][1];
		}
	}

	/**
	 * Same mapping as updateStatusText, used when the status text times out and when a turn prompt
	 * appears.
	 */
	public void setTurnStatus() {
		if (humanColor == whiteId) {
			if (currentPlayer == whiteId)
				statusText = messages[0];
			else
				statusText = messages[1];
		} else if (currentPlayer == blackId)
			statusText = messages[0];
		else
			statusText = messages[1];
	}

	/**
	 * Loads the saved game or lays out a fresh board, then resets the per-game flags for both
	 * cases. openingPhase survives from the menus or the previous game, so promptPending starts
	 * the opening roll only when it is set; otherwise the frame waits on runGameScreen's turn
	 * prompt.
	 */
	public void initGameScreen() {
		if (continueRequested == true) {
			unpackGameState();
			continueRequested = false;
		} else {
			initBoard();
			gameOver = false;
			selectedPoint = 1;
			selectedSide = BOTTOM;
		}
		// unpackGameState leaves state 2 with bar slots when the mover has bar stones; every other
		// start goes back to stone picking.
		if (selectionState != 2) {
			selectionState = 1;
			clearLegalMoves();
		}
		statusText = "";
		loadWeights();
		animating = false;
		openingStep = 1;
		gammon = false;
		noLegalMove = false;
		clearBestMove();
		endTurnPending = false;
		openingStep = 0;
		if (openingPhase)
			promptPending = true;
	}

	/**
	 * One game frame: pause keys, drawing of board and dice, the turn prompt, input, and the
	 * end-of-game check. Once a roll is final the mover either gets input or, with no stone able
	 * to move, passes at once.
	 */
	public void runGameScreen() {

		// Pausing passes false to setScreen, so the game screen's init flag stays set and Continue
		// resumes the same position.
		if ((isGameA() || isGameC()) && animating == false) {
			resetKeys();
			exitRequested = true;
			setScreen(PAUSE_MENU, false);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(getImage("tavlagamebg"), 0, 0, Graphics.TOP | Graphics.LEFT);

		// draw stones
		drawHighlights();
		drawBoard();
		if (animating)
			animateMove();
		// After switchTurn clears promptPending, a human roll waits for fire while messages[13] is
		// shown, and the computer's roll starts at once.
		if (openingPhase == false && gameOver == false) {
			if (promptPending) {

			} else {
				if (isFire()) {
					resetKeys();
					promptPending = true;
					if (noLegalMove == false)
						setTurnStatus();
				} else {
					if (moveOwner == 1) {
						promptPending = true;
						if (noLegalMove == false)
							setTurnStatus();
					} else {
						if (noLegalMove == false)
							statusText = messages[13];
					}

				}
			}
		}

		if (gameOver == false) {
			processDice();
		} else
			rolling = false;

		drawStatusText();

		if (inputLock == 0) {
			if (rolling == false) {
				if (openingPhase == false) {
					if (animating == false) {
						if (gameOver == false) {
							if (rollStage == 8) {
								// hasLegalMove also recomputes legalMoves for the current
								// selection, which handleInput then uses.
								if (hasLegalMove()) // if not any moves - pass
													// turn
									handleInput();
								else {
									if (moveOwner == 0) {
										if (playerMode != 1)
											moveOwner = 1;
									} else
										moveOwner = 0;

									statusText = messages[14]; // "you can't move"
									switchTurn();
								}
							}
						}
					}
				}
			}
		}
		// gameOver guards countWin, so a finished game is scored once.
		if (checkWinner() != 2) {
			if (gameOver == false)
				countWin();
		}
		// The board still holds the finished game, since initGameScreen only runs on the next
		// frame, so checkWinner can name the winner, who starts the next game. When a score
		// reaches or passes targetScore the match ends and the main menu returns.
		if (gameOver && isFire()) {
			resetKeys();
			setScreen(GAME_SCREEN, true);
			if (whiteScore < targetScore && blackScore < targetScore) {
				if (checkWinner() == whiteId) {
					currentPlayer = whiteId;
					moveOwner = 0;
				} else {
					if (playerMode == 0) {
						currentPlayer = blackId;
						moveOwner = 1;
					} else {
						currentPlayer = blackId;
						moveOwner = 0;
					}
				}
			} else {
				blackScore = 0;
				whiteScore = 0;
				openingPhase = true;
				setScreen(MAIN_MENU, true);
			}
			gameOver = false;

		}
		drawScores();

	}

	/**
	 * Adds 1 point, or 2 on a gammon, and shows messages[15] when the winner's id equals
	 * humanColor and messages[16] otherwise; a gammon in a match to 3 takes a score of 1 to 3.
	 */
	public void countWin() {
		if (checkWinner() == whiteId) {
			if (gammon)
				whiteScore += 2;
			else
				whiteScore++;

			if (humanColor == whiteId)
				statusText = messages[15];
			else
				statusText = messages[16];
		}

		if (checkWinner() == blackId) {
			if (gammon)
				blackScore += 2;
			else
				blackScore++;
			if (humanColor == whiteId)
				statusText = messages[16];
			else
				statusText = messages[15];
		}
		gameOver = true;
	}

	/**
	 * Stores the animation path and lastMove before the board changes, so the start height uses
	 * the source stack's count and the end height the target's count before landing. Point x is
	 * 188 - 14 * point, 200 for the tray; y grows from 56 by 11 per stone on side 0 and falls from
	 * 217 on side 1, tray stones stepping 3 px. Steps are integer divisions: from point 3 to 6 dx
	 * is -42 and animStepX -3.
	 */
	public void prepareMove() {

		movingStoneType = board[selectedSide][selectedPoint][0];
		animStartX = 188 - selectedPoint * 14;
		if (targetPoint == 0) {
			animEndX = 200;
		} else
			animEndX = 188 - targetPoint * 14;
		if (selectedSide == BOTTOM)
			animStartY = 56 + 131 * selectedSide
					+ 11 * board[selectedSide][selectedPoint][1];
		else
			animStartY = 56 + 161 * selectedSide
					- 11 * board[selectedSide][selectedPoint][1];

		if (targetPoint == 0) {
			animEndY = 56 + 131 * targetSide + 3
					* board[targetSide][targetPoint][1];
		} else {
			if (targetSide == BOTTOM)
				animEndY = 56 + 131 * targetSide
						+ 11 * board[targetSide][targetPoint][1];
			else
				animEndY = 56 + 161 * targetSide
						- 11 * board[targetSide][targetPoint][1];
		}
		animStepX = (animEndX - animStartX) / 14;
		animStepY = (animEndY - animStartY) / 11;

		lastMove[SOURCE_POINT] = selectedPoint;
		lastMove[0x1] = selectedSide;
		lastMove[TARGET_POINT] = targetPoint;
		lastMove[0x3] = targetSide;
	}

	/**
	 * Draws the flying stone and advances it one step a frame; after 11 steps it lands: the hidden
	 * target count is restored, the cursor moves to the landing point (7 becomes 8, 0 becomes 1)
	 * or back to the bar while the mover still has stones there, and a pending turn end runs
	 * switchTurn. State 2 with the move's points keeps drawHighlights marking source and target
	 * during the flight.
	 */
	public void animateMove() {
		selectionState = 2;
		selectedPoint = lastMove[SOURCE_POINT];
		selectedSide = lastMove[0x1];
		targetPoint = lastMove[TARGET_POINT];
		targetSide = lastMove[0x3];

		if (humanColor == whiteId) {
			if (movingStoneType == WHITE_POINTS) {
				graphics.setClip(animStartX, animStartY, 11, 11);
				graphics.drawImage(getImage("taslar"), animStartX, animStartY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(animStartX, animStartY, 11, 11);
				graphics.drawImage(getImage("taslar"), animStartX - 11,
						animStartY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (movingStoneType == BLACK_POINTS) {
				graphics.setClip(animStartX, animStartY, 11, 11);
				graphics.drawImage(getImage("taslar"), animStartX, animStartY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(animStartX, animStartY, 11, 11);
				graphics.drawImage(getImage("taslar"), animStartX - 11,
						animStartY, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (animFrame != 11) {
			animStartX += animStepX;
			animStartY += animStepY;
			animFrame++;
		} else {
			playSound("hamle", 1);
			// the moving stone lands on its target point
			board[lastMove[0x3]][lastMove[TARGET_POINT]][1]++;
			animating = false;
			animFrame = 0;
			selectedPoint = lastMove[TARGET_POINT];
			selectedSide = lastMove[0x3];
			if (selectedPoint == 7)
				selectedPoint = 8;
			if (selectedPoint == 0)
				selectedPoint = 1;

			if (currentPlayer == whiteId && board[TOP][7][0] != 0) {
				selectedPoint = 7;
				selectedSide = TOP;
			}
			if (currentPlayer == blackId && board[BOTTOM][7][0] != 0) {
				selectedPoint = 7;
				selectedSide = BOTTOM;
			}

			if (selectedPoint != 7)
				selectionState = 1;

			if (endTurnPending) {
				switchTurn();
				endTurnPending = false;
			}

		}
	}

	/**
	 * Scores the board for the WHITE_POINTS stones the computer moves; computeBestMove keeps the
	 * highest score. lead, from isPlayerAhead, switches on the blot, stack and home terms, and
	 * distance is subtracted, tripled once the opponent has borne off, is all home or there is no
	 * lead. Opposing stones on the bar, borne-off stones and a full home board add bonuses.
	 */
	public int evaluateBoard() {
		int hitScore = 0;
		int distance = 0;

		int lead = 0;
		if (isPlayerAhead())
			lead = 1;

		// Single WHITE_POINTS stones lose points for BLACK_POINTS stones found within reach,
		// scaled by weights[0] and weights[1], and gain weights[2] when the stone found is far
		// away; the side TOP scans divide the penalties by 5 and the side BOTTOM scan the bonus.
		if (lead != 0) {
			for (int i = 1; i >= 0; i--) {
				for (int k = 1; k <= 13; k++) {
					if (board[i][k][0] == WHITE_POINTS) {
						if (board[i][k][1] == 1) // blot
						{
							if (i == TOP) {
								for (int m = k; m <= 13; m++) {
									if (board[i][m][0] == BLACK_POINTS) {
										if (m - k <= 7) {
											hitScore -= weights[0] / 5;
											break;
										} else if (m - k > 7 && k - m <= 10) {
											hitScore -= weights[1] / 5;
											break;
										} else if (m - k > 10) {
											hitScore += weights[2];
											break;
										}
									}
								}
								for (int m = 13; m > 0; m--) {
									if (board[i - 1][m][0] == BLACK_POINTS) {
										if (14 - k - (13 - m) < 7) {
											hitScore -= weights[0] / 5;
											break;
										} else if (14 - k - (13 - m) > 7
												&& 14 - k - (13 - m) < 10) {
											hitScore -= weights[1] / 5;
											break;
										} else if (14 - k - (13 - m) > 10) {
											hitScore += weights[2];
											break;
										}
									}
								}
							}
							if (i == BOTTOM) {
								for (int m = k; m > 0; m--) {
									if (board[i][m][0] == BLACK_POINTS) {
										if (k - m < 7) {
											hitScore -= weights[0];
											break;
										} else if (k - m > 7 && m - k < 10) {
											hitScore -= weights[1];
											break;
										} else if (k - m > 10) {
											hitScore += weights[2] / 5;
											break;
										}
									}
								}
							}
						} else {
							// Points with two or more stones gain weights[3] to weights[6] for
							// each BLACK_POINTS stone at the matching distance along the scan
							// direction.
							if (i == BOTTOM) {
								for (int m = k; m > 0; m--) {
									if (board[i][m][0] == BLACK_POINTS) {
										if (k - m == 6 || k - m == 7)
											hitScore += weights[3] * 2;
										if (k - m == 5 || k - m == 4)
											hitScore += weights[4];
										if (k - m > 0 && k - m < 4)
											hitScore += weights[5];
										if (k - m > 7)
											hitScore += weights[6] * 2;
									}
								}
							}
							if (i == TOP) {
								for (int m = k; m <= 13; m++) {
									if (board[i][m][0] == BLACK_POINTS) {
										if (m - k == 6 || m - k == 7)
											hitScore += weights[3] / 2;
										if (m - k == 5 || m - k == 4)
											hitScore += weights[4] / 2;
										if (m - k > 0 && m - k < 4)
											hitScore += weights[5] / 2;
										if (m - k > 7)
											hitScore += weights[6] / 2;
									}
								}
								for (int m = 13; m > 0; m--) {
									if (board[BOTTOM][m][0] == BLACK_POINTS) {
										if (14 - k - (13 - m) == 6
												|| 14 - k - (13 - m) == 7)
											hitScore += weights[3];
										if (14 - k - (13 - m) == 5
												|| 14 - k - (13 - m) == 4)
											hitScore += weights[4];
										if (14 - k - (13 - m) > 0
												&& 14 - k - (13 - m) < 4)
											hitScore += weights[5];
										if (14 - k - (13 - m) > 7)
											hitScore += weights[6];
									}
								}
							}
							// With a lead and the opponent not all home, tall stacks cost: a point
							// of 6 stones loses 15 * 6 + 20 * 1 = 110.
							if (lead != 0 && allHome == false) {
								if (board[i][k][1] > 3) {
									hitScore -= 15 * (board[i][k][1]);
								}
								if (board[i][k][1] > 5) {
									hitScore -= 20 * (board[i][k][1] - 5);
								}
							}
						}
					}
				}
			}
		}

		// distance grows with how far the WHITE_POINTS stones still are from home. A stone on
		// BOTTOM 10 adds 10, one on TOP 10 adds 14 - 10 + 12 = 16, and one on the bar 26; BOTTOM
		// 1-6 add nothing.
		for (int i = 0; i < 2; i++) {
			for (int k = 1; k < 14; k++) {
				if (k == 7)
					continue;

				if (board[i][k][0] == WHITE_POINTS) {
					if (i == TOP) {
						if (k < 5)
							distance += (14 - k + 15) * board[i][k][1];
						else
							distance += (14 - k + 12) * board[i][k][1];
					} else {
						if (k >= 7)
							distance += k * board[i][k][1];
					}

				}
			}
		}
		if (board[BOTTOM][7][0] == WHITE_POINTS)
			distance += 26 * board[BOTTOM][7][1];

		int evalValue;
		// A distance of 40 costs 120 under the tripled rule and 40 otherwise.
		if (board[TOP][0][1] > 0 || allHome || lead == 0)
			evalValue = hitScore - (distance * 3);
		else
			evalValue = hitScore - distance;

		// Each BLACK_POINTS stone on the bar adds 30 on easy or 40 on hard, plus 70 or 100 more
		// once the opponent has borne off or is all home.
		if (board[TOP][7][1] > 0) {
			if (difficulty == 1) {
				if (board[TOP][0][1] > 0 || allHome == true)
					evalValue += 70 * board[TOP][7][1];
				evalValue += 30 * (board[TOP][7][1]);
			}
			if (difficulty == 2) {
				if (board[TOP][0][1] > 0 || allHome == true)
					evalValue += 100 * board[TOP][7][1];
				evalValue += 40 * board[TOP][7][1];
			}
		}

		// With a lead, each single WHITE_POINTS stone on BOTTOM 1-6 costs weights[0], three times
		// that while a BLACK_POINTS stone sits on the bar.
		for (int i = 1; i < 7; i++) {
			if (board[BOTTOM][i][0] == WHITE_POINTS
					&& board[BOTTOM][i][1] == 1) {
				if (board[TOP][7][0] == BLACK_POINTS) {
					if (lead != 0)
						evalValue -= weights[0] * 3;
				} else {
					if (lead != 0)
						evalValue -= weights[0];
				}
			}
		}

		// Each WHITE_POINTS stone borne off adds 100.
		if (board[BOTTOM][0][1] > 0)
			evalValue += 100 * board[BOTTOM][0][1];

		if (board[BOTTOM][8][1] >= 2 && board[BOTTOM][8][0] == WHITE_POINTS) {
			if (lead != 0)
				evalValue += weights[3] * 2;
		}

		// When TOP 1 or TOP 2 holds WHITE_POINTS stones, weights[0] is subtracted for every stone
		// counted on those two points.
		if (board[TOP][1][0] == WHITE_POINTS
				|| board[TOP][2][0] == WHITE_POINTS) {
			evalValue -= weights[0] * board[TOP][1][1];
			evalValue -= weights[0] * board[TOP][2][1];
		}

		// Holding all six BOTTOM home points with two or more stones adds 100, counted only with a
		// lead.
		int madePoints = 0;
		for (int k = 1; k < 7; k++) {
			if (board[BOTTOM][k][0] == WHITE_POINTS && board[BOTTOM][k][1] >= 2) {
				if (lead != 0)
					madePoints++;

			}
		}

		if (madePoints >= 6)
			evalValue += 100;

		return evalValue;
	}

	/**
	 * -1 in bestMove[3][1] makes handleInput run a new search on the computer's next step.
	 */
	public void clearBestMove() {
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 2; k++)
				bestMove[i][k] = -1;
		}
	}

	public void clearSavedStones() {
		for (int i = 0; i < 4; i++) {
			savedStones[i] = 0;
		}
	}

	public void clearHitStack() {
		for (int i = 0; i < 8; i++) {
			hitStack[i] = 0;
		}
	}

	public void loadWeights() {
		for (int i = 0; i < 10; i++) {
			if (difficulty == 1)
				weights[i] = easyWeights[i];
			if (difficulty == 2)
				weights[i] = hardWeights[i];
		}
	}

	/**
	 * Picks the computer's move by playing trials on the live board and undoing them. With bar
	 * stones only the entry moves are tried. Otherwise every slot of every WHITE_POINTS stone is
	 * played, and when dice remain and a move exists every follow-up is tried and the pair scored,
	 * else the single move is scored. The best first step ends up in the selection and target, and
	 * a second step in bestMove[2] and bestMove[3].
	 */
	public void computeBestMove() {
		// allHome records whether the opponent has all stones home
		currentPlayer = whiteId;
		allHome = allStonesHome();
		currentPlayer = blackId;

		clearBestMove();
		clearSavedStones();
		clearHitStack();
		hitCount = 0;

		savedDice[0] = lowDieMoves;
		savedDice[1] = highDieMoves;

		// Bar stones force the search onto bar entry.
		if (board[BOTTOM][7][1] > 0 && (lowDieMoves > 0 || highDieMoves > 0)) {
			selectedPoint = 7;
			selectedSide = BOTTOM;
			clearBestMove();
		}

		if (selectedPoint == 7) {
			bestScore = -500;
			moveScore = -500;
			computeLegalMoves();
			computeDoubleMove();
			for (int i = 0; i < 5; i++) {
				if (legalMoves[i][0] != -1) {
					targetPoint = legalMoves[i][0];
					targetSide = legalMoves[i][1];
					moveBuffer[0][PLACE_OF_STONES] = selectedPoint;
					moveBuffer[0][WHITE_OR_BLACK] = selectedSide;
					moveBuffer[0x1][PLACE_OF_STONES] = targetPoint;
					moveBuffer[0x1][WHITE_OR_BLACK] = targetSide;
					// Saving the BLACK_POINTS bar lets a hitting trial be undone: a changed count
					// means the trial sent a stone there.
					savedStones[COLOUR_OF_STONES] = board[TOP][7][COLOUR_OF_STONES];
					savedStones[COUNT_OF_STONES] = board[TOP][7][COUNT_OF_STONES];
					switch (i) {
					case 0:
						lowDieMoves--;
						break;
					case 1:
						highDieMoves--;
						break;
					case 2:
						lowDieMoves--;
						highDieMoves--;
						break;
					case 3:
						lowDieMoves--;
						highDieMoves--;
						highDieMoves--;
						break;
					case 4:
						lowDieMoves -= 2;
						highDieMoves -= 2;
						break;
					}
					moveStone();
					moveScore = evaluateBoard();

					if (moveScore > bestScore) {
						bestScore = moveScore;
						bestMove[0][PLACE_OF_STONES] = moveBuffer[0][PLACE_OF_STONES];
						bestMove[0][WHITE_OR_BLACK] = moveBuffer[0][WHITE_OR_BLACK];
						bestMove[0x1][PLACE_OF_STONES] = moveBuffer[0x1][PLACE_OF_STONES];
						bestMove[0x1][WHITE_OR_BLACK] = moveBuffer[0x1][WHITE_OR_BLACK];
					}

					// The reversed moveStone walks the stone back but leaves a hit point empty,
					// which the block below refills.
					selectedPoint = moveBuffer[0x1][PLACE_OF_STONES];
					selectedSide = moveBuffer[0x1][WHITE_OR_BLACK];
					targetPoint = moveBuffer[0x0][PLACE_OF_STONES];
					targetSide = moveBuffer[0x0][WHITE_OR_BLACK];
					moveStone();
					if (savedStones[COUNT_OF_STONES] != board[TOP][7][COUNT_OF_STONES]) {
						board[TOP][7][COUNT_OF_STONES] = savedStones[COUNT_OF_STONES];
						board[TOP][7][COLOUR_OF_STONES] = savedStones[COLOUR_OF_STONES];
						// hitCount was zeroed above and each restore takes its hit off again, so a
						// hit made by this single trial sits at hitStack[0..1].
						board[hitStack[0x1]][hitStack[0x0]][0] = BLACK_POINTS;
						board[hitStack[0x1]][hitStack[0x0]][0x1] = 1;
						hitCount -= 2;
					}

					computeLegalMoves();
					lowDieMoves = savedDice[0];
					highDieMoves = savedDice[1];
				}
			}
		} else {
			bestScore = -500;
			moveScore = -500;
			// Stones are visited on side TOP first, points 1 to 13, bar included.
			for (int i = 1; i >= 0; i--) {
				for (int k = 1; k <= 13; k++) {
					if (board[i][k][0] == WHITE_POINTS) {
						selectedPoint = k;
						selectedSide = i;
						computeLegalMoves();
						computeDoubleMove();

						for (int m = 0; m < 5; m++) {
							if (legalMoves[m][0] != -1) {

								targetPoint = legalMoves[m][0];
								targetSide = legalMoves[m][1];
								moveBuffer[0][PLACE_OF_STONES] = selectedPoint;
								moveBuffer[0][WHITE_OR_BLACK] = selectedSide;
								moveBuffer[0x1][PLACE_OF_STONES] = targetPoint;
								moveBuffer[0x1][WHITE_OR_BLACK] = targetSide;
								savedStones[COLOUR_OF_STONES] = board[TOP][7][COLOUR_OF_STONES];
								savedStones[COUNT_OF_STONES] = board[TOP][7][COUNT_OF_STONES];
								// Counters are lowered by the slot's use, so hasLegalMove and the
								// follow-up slots see only the remaining dice.
								switch (m) {
								case 0:
									lowDieMoves--;
									break;
								case 1:
									highDieMoves--;
									break;
								case 2:
									lowDieMoves--;
									highDieMoves--;
									break;
								case 3:
									lowDieMoves--;
									highDieMoves--;
									highDieMoves--;
									break;
								case 4:
									lowDieMoves -= 2;
									highDieMoves -= 2;
									break;
								}
								moveStone();

								// A move is scored alone when it spends the dice or leaves nothing
								// playable; otherwise each follow-up pair is scored.
								if (lowDieMoves <= 0 && highDieMoves <= 0
										|| hasLegalMove() == false) {
									moveScore = evaluateBoard();
									if (moveScore > bestScore) {
										bestScore = moveScore;
										bestMove[0][PLACE_OF_STONES] = moveBuffer[0][PLACE_OF_STONES];
										bestMove[0][WHITE_OR_BLACK] = moveBuffer[0][WHITE_OR_BLACK];
										bestMove[0x1][PLACE_OF_STONES] = moveBuffer[0x1][PLACE_OF_STONES];
										bestMove[0x1][WHITE_OR_BLACK] = moveBuffer[0x1][WHITE_OR_BLACK];
									}
								} else {
									for (int ii = 1; ii >= 0; ii--) {
										for (int kk = 1; kk <= 13; kk++) {
											if (board[ii][kk][0] == WHITE_POINTS) {
												selectedPoint = kk;
												selectedSide = ii;
												computeLegalMoves();
												computeDoubleMove();

												for (int mm = 0; mm < 5; mm++) {
													if (legalMoves[mm][0] != -1) {

														targetPoint = legalMoves[mm][0];
														targetSide = legalMoves[mm][1];
														moveBuffer[0x2][PLACE_OF_STONES] = selectedPoint;
														moveBuffer[0x2][WHITE_OR_BLACK] = selectedSide;
														moveBuffer[0x3][PLACE_OF_STONES] = targetPoint;
														moveBuffer[0x3][WHITE_OR_BLACK] = targetSide;
														// Follow-up trials save the bar in savedStones[2]
														// and [3], keeping the first-level values for that
														// trial's own undo.
														savedStones[0x2] = board[TOP][7][COLOUR_OF_STONES];
														savedStones[0x3] = board[TOP][7][COUNT_OF_STONES];
														moveStone();
														moveScore = evaluateBoard();

														if (moveScore > bestScore) {
															bestScore = moveScore;
															bestMove[0][PLACE_OF_STONES] = moveBuffer[0][PLACE_OF_STONES];
															bestMove[0][WHITE_OR_BLACK] = moveBuffer[0][WHITE_OR_BLACK];
															bestMove[0x1][PLACE_OF_STONES] = moveBuffer[0x1][PLACE_OF_STONES];
															bestMove[0x1][WHITE_OR_BLACK] = moveBuffer[0x1][WHITE_OR_BLACK];
															bestMove[0x2][PLACE_OF_STONES] = moveBuffer[0x2][PLACE_OF_STONES];
															bestMove[0x2][WHITE_OR_BLACK] = moveBuffer[0x2][WHITE_OR_BLACK];
															bestMove[0x3][PLACE_OF_STONES] = moveBuffer[0x3][PLACE_OF_STONES];
															bestMove[0x3][WHITE_OR_BLACK] = moveBuffer[0x3][WHITE_OR_BLACK];
														}

														selectedPoint = moveBuffer[0x3][PLACE_OF_STONES];
														selectedSide = moveBuffer[0x3][WHITE_OR_BLACK];
														targetPoint = moveBuffer[0x2][PLACE_OF_STONES];
														targetSide = moveBuffer[0x2][WHITE_OR_BLACK];
														moveStone();

														// Undoing a follow-up hit pops the last hitStack
														// pair, leaving a first-level pair beneath it.
														if (savedStones[0x3] != board[TOP][7][COUNT_OF_STONES]) {
															hitCount -= 2;
															board[TOP][7][COUNT_OF_STONES] = savedStones[0x3];
															board[TOP][7][COLOUR_OF_STONES] = savedStones[0x2];
															board[hitStack[hitCount + 0x1]][hitStack[hitCount]][0] = BLACK_POINTS;
															board[hitStack[hitCount + 0x1]][hitStack[hitCount]][0x1] = 1;
														}
													}
												}
											}
										}
									}
								}

								selectedPoint = moveBuffer[0x1][PLACE_OF_STONES];
								selectedSide = moveBuffer[0x1][WHITE_OR_BLACK];
								targetPoint = moveBuffer[0x0][PLACE_OF_STONES];
								targetSide = moveBuffer[0x0][WHITE_OR_BLACK];
								moveStone();
								// The first-level hit, if any, is undone after all its follow-ups,
								// so hitStack pairs come off in reverse order.
								if (savedStones[COUNT_OF_STONES] != board[TOP][7][COUNT_OF_STONES]) {
									hitCount -= 2;
									board[TOP][7][COUNT_OF_STONES] = savedStones[COUNT_OF_STONES];
									board[TOP][7][COLOUR_OF_STONES] = savedStones[COLOUR_OF_STONES];
									board[hitStack[hitCount + 0x1]][hitStack[hitCount]][0] = BLACK_POINTS;
									board[hitStack[hitCount + 0x1]][hitStack[hitCount]][0x1] = 1;
								}
								computeLegalMoves();
								lowDieMoves = savedDice[0];
								highDieMoves = savedDice[1];

							}
						}
					}
				}
			}
		}

		// If no trial beat -500, bestMove[0][0] stays -1, which handleInput reads as no move.
		if (bestMove[0][PLACE_OF_STONES] != -1) {
			selectedPoint = bestMove[0][PLACE_OF_STONES];
			selectedSide = bestMove[0][WHITE_OR_BLACK];
			targetPoint = bestMove[0x1][PLACE_OF_STONES];
			targetSide = bestMove[0x1][WHITE_OR_BLACK];
		}
	}

	/**
	 * unpackGameState must read in this same order. 0-55 hold the board (side, point, then colour
	 * and count), 56 openingPhase, 57 moveOwner, 58 humanColor, 59 playerMode, 60 currentPlayer
	 * and 61 difficulty. Then come 62 gameOver, 63-64 selection, 65-66 dice, 67-68 die counters,
	 * 69-70 scores, 71 promptPending, 72 rollStage and 73 targetScore. All 80 entries are written.
	 */
	public void packGameState() {

		int pos = 0;
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < 14; k++) {
				saveData[pos] = board[i][k][0];
				pos++;
				saveData[pos] = board[i][k][1];
				pos++;
			}
		}
		if (openingPhase)
			saveData[pos] = 1;
		else
			saveData[pos] = 0;
		pos++;
		saveData[pos] = moveOwner;

		pos++;
		saveData[pos] = humanColor;

		pos++;
		saveData[pos] = playerMode;

		pos++;
		saveData[pos] = currentPlayer;

		pos++;
		saveData[pos] = difficulty;

		pos++;
		if (gameOver)
			saveData[pos] = 1;
		else
			saveData[pos] = 0;
		pos++;
		saveData[pos] = selectedPoint;
		pos++;
		saveData[pos] = selectedSide;
		pos++;
		saveData[pos] = dieLow;
		pos++;
		saveData[pos] = dieHigh;
		pos++;
		saveData[pos] = lowDieMoves;
		pos++;
		saveData[pos] = highDieMoves;
		pos++;
		saveData[pos] = whiteScore;
		pos++;
		saveData[pos] = blackScore;
		pos++;
		if (promptPending)
			saveData[pos] = 1;
		else
			saveData[pos] = 0;
		pos++;
		saveData[pos] = rollStage;
		pos++;
		saveData[pos] = targetScore;

		// saveGame writes all of saveData, including entries 74-79, which this method does not
		// set.
		saveGame();
	}

	/**
	 * Reads the records and restores the fields in the order packGameState wrote them;
	 * selectionState and the slots are not part of the saved data. A mover with bar stones goes
	 * straight into bar entry, as after switchTurn.
	 */
	public void unpackGameState() {
		readSaveRecords();
		int pos = 0;
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < 14; k++) {
				board[i][k][0] = saveData[pos];
				pos++;
				board[i][k][0x1] = saveData[pos];
				pos++;
			}
		}
		if (saveData[pos] == 1)
			openingPhase = true;
		else
			openingPhase = false;
		pos++;
		moveOwner = saveData[pos];

		pos++;
		humanColor = saveData[pos];

		pos++;

		playerMode = saveData[pos];

		pos++;

		currentPlayer = saveData[pos];
		pos++;
		difficulty = saveData[pos];

		pos++;
		if (saveData[pos] == 1)
			gameOver = true;
		else
			gameOver = false;
		pos++;
		selectedPoint = saveData[pos];
		pos++;
		selectedSide = saveData[pos];
		pos++;
		dieLow = saveData[pos];
		pos++;
		dieHigh = saveData[pos];
		pos++;
		lowDieMoves = saveData[pos];
		pos++;
		highDieMoves = saveData[pos];
		pos++;
		whiteScore = saveData[pos];
		pos++;
		blackScore = saveData[pos];
		pos++;
		if (saveData[pos] == 1)
			promptPending = true;
		else
			promptPending = false;
		pos++;
		rollStage = saveData[pos];
		pos++;
		targetScore = saveData[pos];

		if (currentPlayer == whiteId && board[TOP][7][0] != 0) {
			selectedPoint = 7;
			selectedSide = TOP;
			selectionState = 2;
			targetPoint = 8;
			computeLegalMoves();
		}
		if (currentPlayer == blackId && board[BOTTOM][7][0] != 0) {
			selectedPoint = 7;
			selectedSide = BOTTOM;
			selectionState = 2;
			targetPoint = 8;
			computeLegalMoves();
		}

	}

	/**
	 * The true argument makes openRecordStore create the store when missing; failures are printed
	 * and swallowed.
	 */
	private void openSaveStore() {
		try {
			recordStore = RecordStore.openRecordStore("savegame", true);
		} catch (Exception e2) {
			System.out.println(e2.toString());
		}
	}

	/**
	 * Writes one int per record, four bytes from DataOutputStream. After initMainMenu found the
	 * store empty it adds 80 new records, which a new store numbers 1-80; otherwise records 1-80
	 * are overwritten in place. Any exception ends the loop silently, and the store is closed
	 * either way.
	 */
	public void saveGame() {
		openSaveStore();
		int i = 0;
		try {
			while (i < saveData.length) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(b);
				d.writeInt(saveData[i]);
				byte[] data = b.toByteArray();
				// initMainMenu refreshes this flag, and it runs right after a save because the
				// save path returns to the main menu.
				if (saveRecordsEmpty) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(i + 0x1, data, 0, data.length);
				}
				b.close();
				d.close();
				i++;
			}
		} catch (Exception ioe) {
		}

		closeSaveStore();
	}

	/**
	 * Opens the store and closes it. Record n fills saveData[n - 1].
	 */
	public void readSaveRecords() {
		openSaveStore();
		try {
			int recordCount = recordStore.getNumRecords();
			for (int i = 0x1; i < recordCount + 0x1; i++) {
				byte[] data = recordStore.getRecord(i);
				ByteArrayInputStream a = new ByteArrayInputStream(data);
				DataInputStream b = new DataInputStream(a);
				saveData[i - 0x1] = b.readInt();
				b.close();
				a.close();
			}
		} catch (Exception ioe) {
		}

		closeSaveStore();
	}

	/**
	 * Any error is swallowed, including a handle that never opened.
	 */
	public void closeSaveStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e3) {
		}
	}

	/**
	 * Indices into lastMove: 0 source point and 2 target point, with the sides at 1 and 3.
	 */
	private static final int TARGET_POINT = 2;
	private static final int SOURCE_POINT = 0;
	/**
	 * Pixel layout for the status text, the menu line and the help and pause lists.
	 */
	private static final int TEXT_HEIGHT_OFFSET = 15;
	private static final int MENU_TEXT_Y = 265;
	private static final int HELP_LEFT_X = 47;
	private static final int HELP_TOP_START = 210;
	private static final int HELP_LINE_HEIGHT = 15;
	private static final int HELP_TOP_OFFSET = 30;
}
