/*
 * Runs a MIDP game midlet in two phases: a login phase drawn on MenuCanvas and a play phase drawn
 * on GameCanvas by a background thread. refreshPlayerName sets up the menu canvas once and checks
 * billing approval. It then shows a start list or a welcome-back list, and
 * MenuCanvas.commandAction turns the user's choice into initGame or an exit. initGame loads
 * settings and fonts and starts a thread that repaints the game canvas every 20 ms, while
 * renderFrame applies pending scene switches and updates and paints the intro or level with
 * elapsed milliseconds. Server replies come in through onMessage as forms whose commands route
 * back into MenuCanvas.
 */
package unnamed;

import com.obririx.billing.BillingChecker;
import com.nokia.mid.ui.FullCanvas;
import server.messaging.RemoteGameMidlet;
import platform.DisplayManager;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class SubwayScramble extends RemoteGameMidlet implements Runnable {

	/**
	 * Set before initGame from the menu choice: true for guest play, false when a GameRoom player
	 * was chosen.
	 */
	public static boolean isGuest;
	public static TextField usernameField = null;
	public static TextField phoneField = null;
	public static List menuList = null;
	public static Form currentForm = null;
	public static Command okCommand = new Command("Ok", Command.OK, 3);
	public static Command doneCommand = new Command("Done", Command.OK, 3);
	public static Command cancelCommand = new Command("Cancel", Command.OK, 3);
	public static Command retryCommand = new Command("Retry", Command.OK, 1);
	/**
	 * Set by showLoginResult; decides what the welcome-back list shows and therefore what each of
	 * its indexes means in MenuCanvas state 6.
	 */
	public static boolean playerFound = false;
	/**
	 * Set when a score post reply is an error, so that Done or Cancel on that error form returns
	 * to the game instead of the GameRoom menu; cleared on that return.
	 */
	public static boolean postScoreFailed = false;
	private BillingChecker billing;

	private Command exitCommand;

	// Canvases
	public static MenuCanvas menuCanvas;

	// Static instance of this Midlet
	public static SubwayScramble instance;

	// Configuration flags
	public static boolean stripsShown = true;
	/**
	 * Overwritten in initGame with the primary font's maxHeight plus 2.
	 */
	public static int levelCount = 20;

	public static boolean soundSupported;
	public static boolean vibrateSupported;
	/**
	 * Read by processCheatKey; initGame sets it true and only an Enable-Cheat property that is not
	 * ON, 1 or YES turns it off.
	 */
	public static boolean cheatsEnabled;

	// Random number generator
	public Random random;

	// Thread that runs the game
	public Thread gameThread;

	// Screen size
	public ScreenSize screenSize;

	// Saved game data
	public static GameSettings gameData;

	/**
	 * Nulled by destroyApp, and renderFrame treats null as the sign that teardown has run.
	 */
	public SoundManager soundManager;
	/**
	 * Timestamp in milliseconds of the last processed frame; renderFrame passes now minus this
	 * value to the scene's update.
	 */
	public long lastFrameTime;

	public LevelView gameScene;
	public IntroScene introScene;
	public GameCanvas gameCanvas;

	/**
	 * On narrow screens primaryImages and tertiaryImages point at the same objects as
	 * secondaryImages and quaternaryImages.
	 */
	public BitmapFont primaryImages;
	public BitmapFont secondaryImages;
	public BitmapFont tertiaryImages;
	public BitmapFont quaternaryImages;
	public Tile resourceLoader;

	/**
	 * Active scene: 0 is the intro, 1 is play, 2 is entered when the pause menu opens on resume,
	 * and 3 is only reachable from play.
	 */
	public int sceneState;
	/**
	 * Requested scene; a value different from sceneState is applied by changeScene on the next
	 * frame or right after a key in states 2 and 3.
	 */
	public int pendingState;

	/**
	 * Rolling record of typed digits, four bits per key; see processCheatKey.
	 */
	public int cheatKeys;

	public boolean started;
	public boolean running;
	public boolean quitRequested;

	/**
	 * While above zero and the game canvas isn't paused, each frame resets lastFrameTime so the
	 * scene gets zero elapsed time.
	 */
	public int splashTicks;
	/**
	 * Countdown of frames during which handleKey and handleAction ignore input; set to 5 on each
	 * thread start and on pause.
	 */
	public int transitionFrames;

	public boolean paused;
	public boolean sceneChanged;

	public int gridWidth;
	public int gridHeight;

	/**
	 * Set by tryLogin so the login flow in refreshPlayerName runs at most once.
	 */
	private boolean loginAttempted;
	private boolean initialized;

	/**
	 * Builds the exit command and billing checker, then shows MenuCanvas in its initial state 0
	 * and forces an immediate paint so its text appears before login work blocks.
	 */
	public void startSession() {
		super.startSession();

		exitCommand = new Command("Exit", Command.BACK, 3);
		loginAttempted = false;
		billing = new BillingChecker(this);

		menuCanvas = new MenuCanvas(this);
		DisplayManager.show(Display.getDisplay(this), menuCanvas);

		menuCanvas.repaint();
		menuCanvas.serviceRepaints();
	}

	/**
	 * Serves two roles. Before initGame has set instance it runs the login flow once. After that
	 * it only resumes a paused game, opening the pause menu when play was active and restarting
	 * the frame thread.
	 */
	public void refreshPlayerName() {

		// Only the first call creates the menu canvas and billing checker.
		if (!initialized) {
			initialized = true;
			startSession();
		}
		// Gives the next three frames zero elapsed time so the time spent away isn't applied in
		// one jump.
		splashTicks = 3;

		if (instance == null) {
			if (loginAttempted) {
				return;
			}

			if (!tryLogin()) {
				// If login fails, then the login method displays a message
				return;
			}

			try {
				super.refreshPlayerName();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// A registered player gets the welcome-back list (state 6); otherwise the start list
			// (state 3). Any failure falls back to state 1, where the left soft key plays as
			// guest.
			try {
				if (isRegistered()) {
					menuCanvas.state = 6;
					showLoginResult();
				} else {
					menuCanvas.state = 3;
					showStartMenu();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				menuCanvas.state = 1;
				menuCanvas.leftLabel = "Play";
				menuCanvas.rightLabel = "Exit";
				menuCanvas.repaint();
				menuCanvas.serviceRepaints();
			}

		} else {
			// Resume path: the frame loop exited when paused was set, so a new thread is needed.
			// If play was active, the pause menu is requested so the game doesn't continue at
			// once.
			if (paused) {
				if (sceneState == 1) {
					pendingState = 2;
					gameScene.hudMenu.openMenu("Pause Menu", 4);
				}
				startGameThread();
			}
		}

	}

	/**
	 * Sets up the play phase and must run before any frame is rendered. It publishes this midlet
	 * as instance, reads the JAD flags, loads saved data and fonts, starts the frame thread and
	 * then switches the display to the game canvas.
	 */
	public final void initGame() {

		instance = this;

		random = new Random();
		gameCanvas = new GameCanvas(this);

		screenSize = new ScreenSize();
		screenSize.width = gameCanvas.getWidth();
		screenSize.height = gameCanvas.getHeight();

		cheatsEnabled = true;

		// An exception part-way through leaves the remaining flags at their previous values;
		// cheatsEnabled was already set true above.
		try {
			String sound;

			if ((sound = getAppProperty("Sound-Support")) != null) {
				sound = sound.toUpperCase();
				soundSupported = sound.compareTo("ON") == 0
						|| sound.compareTo("1") == 0
						|| sound.compareTo("YES") == 0;
			}

			String vibrate;

			if ((vibrate = getAppProperty("Vibrate-Support")) != null) {
				vibrate = vibrate.toUpperCase();
				vibrateSupported = vibrate.compareTo("ON") == 0
						|| vibrate.compareTo("1") == 0
						|| vibrate.compareTo("YES") == 0;
			}

			String cheat;

			if ((cheat = getAppProperty("Enable-Cheat")) != null) {
				cheat = cheat.toUpperCase();
				cheatsEnabled = cheat.compareTo("ON") == 0
						|| cheat.compareTo("1") == 0
						|| cheat.compareTo("YES") == 0;
			}
		} catch (Exception ex) {
		}

		// Force support for all features
		soundSupported = true;
		vibrateSupported = true;

		soundManager = new SoundManager(this);
		gameData = new GameSettings();
		gameData.load();
		started = false;
		cheatKeys = 0;

		// Example: a 128-pixel-wide screen counts as narrow, so the grid shrinks from 36 by 50 to
		// 30 by 42.
		gridWidth = 36;
		gridHeight = 50;

		if (isNarrowScreen()) {
			gridWidth -= 6;
			gridHeight -= 8;
		}

		resourceLoader = Tile.loadChain(this, 2108);
		secondaryImages = new BitmapFont(this, 2104, 2105);
		quaternaryImages = new BitmapFont(this, 2106, 2107);

		if (isNarrowScreen()) {
			primaryImages = secondaryImages;
			tertiaryImages = quaternaryImages;
		} else {
			primaryImages = new BitmapFont(this, 2100, 2101);
			tertiaryImages = new BitmapFont(this, 2102, 2103);
		}

		levelCount = primaryImages.maxHeight + 2;
		// sceneState 1 with pendingState 0 makes the first rendered frame call changeScene(0).
		// Because sceneState isn't 0, that creates the IntroScene.
		sceneState = 1;
		pendingState = 0;

		startGameThread();

		DisplayManager.show(Display.getDisplay(this), gameCanvas);
	}

	/**
	 * Stops any previous frame loop before starting a new one. Clearing running and paused makes
	 * the old loop condition fail, and join waits for that thread to return, so two loops never
	 * repaint at once.
	 */
	public final void startGameThread() {
		running = false;
		paused = false;
		transitionFrames = 5;

		if (gameThread != null) {
			try {
				gameThread.join();
				gameThread = null;
			} catch (InterruptedException ex) {
			}
		}

		gameThread = new Thread(this);
		// Reset so the first frame on the new thread measures elapsed time from now rather than
		// from before the pause.
		lastFrameTime = System.currentTimeMillis();
		gameThread.start();
	}

	/**
	 * Frame loop: about every 20 ms it asks the game canvas to repaint. It stops as soon as the
	 * game is paused, quit is requested, running is cleared or the thread reference is dropped.
	 */
	public void run() {
		running = true;

		while (!paused && !quitRequested && running && gameThread != null) {

			try {
				Thread.sleep(20);
			} catch (Exception ex) {
			}

			// The conditions are checked again after the sleep so that no repaint is requested
			// once a pause or quit arrived during it.
			if (!paused && !quitRequested && running && gameThread != null) {
				gameCanvas.repaint();
			}
		}

		// A quit seen by the loop is completed here, on the loop's own thread, after its last
		// repaint request.
		if (quitRequested) {
			destroyApp(true);
			DisplayManager.terminate(4);
			gameThread = null;
		}
	}

	/**
	 * Saves settings and silences sound. Setting paused ends the frame loop, and refreshPlayerName
	 * restarts it on resume.
	 */
	public void pauseApp() {
		if (gameData != null) {
			gameData.save();
		}

		if (soundManager != null) {
			soundManager.stopAll();
		}

		paused = true;
		transitionFrames = 5;
	}

	/**
	 * If the frame loop is active it sees quitRequested and tears down itself; otherwise teardown
	 * happens here directly.
	 */
	public final void requestQuit() {
		quitRequested = true;

		if (!running) {
			destroyApp(true);
			DisplayManager.terminate(4);
			gameThread = null;
		}
	}

	public final void exitApp() {
		destroyApp(true);
		DisplayManager.terminate(4);
		gameThread = null;
	}

	/**
	 * When running is false this only terminates through DisplayManager. Otherwise it marks the
	 * loop finished, saves settings and stops sound, then drops the scene, sound and data
	 * references that renderFrame and the loop check.
	 */
	public void destroyApp(boolean unconditional) {
		if (!running) {
			DisplayManager.terminate(4);
			return;
		}

		running = false;
		quitRequested = true;

		if (gameData != null) {
			gameData.save();
		}

		if (soundManager != null) {
			soundManager.stopAll();
		}

		soundManager = null;
		gameData = null;
		gameScene = null;
		introScene = null;
		gameThread = null;
	}

	/**
	 * Processes one frame: it counts down splash and transition ticks, handles keys, applies a
	 * pending scene switch, and then updates and paints the intro or level. Example: frames at
	 * 1000 ms and 1020 ms make update receive 20.
	 */
	public final void renderFrame(Graphics g, boolean ignoreChanges) {
		long deltaTime = System.currentTimeMillis();

		sceneChanged = false;

		if (splashTicks > 0 && !gameCanvas.paused) {
			splashTicks--;
			lastFrameTime = deltaTime;
		}

		// destroyApp nulls soundManager, so once teardown has run no further frame is processed.
		if (soundManager == null) {
			return;
		}

		if (transitionFrames != 0) {
			transitionFrames--;
		}

		gameCanvas.processKeys();

		if (pendingState != sceneState) {
			sceneChanged = true;
			changeScene(pendingState);
		}

		if (sceneState == 0) {
			if (introScene == null) {
				return;
			}

			introScene.update((int) (deltaTime - lastFrameTime));
			introScene.paint(g);
		} else {
			if (gameScene == null) {
				return;
			}

			gameScene.update((int) (deltaTime - lastFrameTime));

			// On the frame where the level scene has just been switched, painting goes to a
			// throwaway 1-by-1 image so the new scene's first frame isn't shown, unless the caller
			// passes ignoreChanges.
			if (!ignoreChanges && sceneChanged) {
				g = Image.createImage(1, 1).getGraphics();
			}

			gameScene.paint(g);
		}

		lastFrameTime = deltaTime;
	}

	/**
	 * Input is dropped while paused, during the transition countdown or while a scene switch is
	 * pending, so a key never reaches a scene that is about to be replaced.
	 */
	public final void handleKey(long keyCode, long modifiers) {
		if (paused) {
			return;
		}

		if (transitionFrames != 0) {
			return;
		}

		if (sceneState != pendingState) {
			return;
		}

		// Every accepted key is fed to the cheat tracker before it reaches any scene.
		processCheatKey(keyCode);

		if (introScene != null && sceneState == 0) {
			introScene.onKey(keyCode, modifiers);
		} else if (gameScene != null && sceneState != 0) {
			switch (sceneState) {
			case 1:
				switch ((int) keyCode) {
				// The '*' key shows or hides the top and bottom strips and is still passed on to
				// the level below.
				case Canvas.KEY_STAR:
					stripsShown = !stripsShown;
					break;
				}

				// Keys reach the level only once it reports ready.
				if (gameScene.isReady()) {
					gameScene.onKey(keyCode, modifiers);
				}
				break;
			// In states 2 and 3 the handler may request a new scene; switching right away keeps
			// sceneState and pendingState equal before the next key.
			case 2:
				gameScene.onKeyReleased(keyCode, modifiers);
				if (pendingState != sceneState) {
					changeScene(pendingState);
					return;
				}
				break;
			case 3:
				gameScene.onMenuKey(keyCode, modifiers);
				if (pendingState != sceneState) {
					changeScene(pendingState);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Only the intro (state 0) and state 2 take actions; other states ignore them.
	 */
	public final void handleAction(int action) {
		if (paused) {
			return;
		}

		if (transitionFrames != 0) {
			return;
		}

		if (sceneState == 0) {
			introScene.onAction(action);
		} else if (sceneState == 2) {
			gameScene.routeMenu(action);
		}
	}

	/**
	 * Stops sound and drops the old level before the new one is built, so the old LevelView is
	 * unreferenced while the new one loads.
	 */
	public final void startLevel(int start, int end) {
		soundManager.stopAll();
		gameScene = null;
		gameScene = new LevelView(this, start, end);
	}

	/**
	 * Switches scenes with per-target rules and sets the soft key labels. Intro is entered only
	 * from a non-intro state. State 1 restarts the level at the saved world and stage for the
	 * current difficulty when already playing, starts it when coming from the intro, and otherwise
	 * just resumes. State 2 is refused from the intro and state 3 is allowed only from play. An
	 * unknown target leaves sceneState unchanged.
	 */
	public final void changeScene(int state) {
		switch (state) {
		case 0:
			if (sceneState == 0) {
				return;
			}

			soundManager.stopAll();
			introScene = new IntroScene(this);
			gameScene = null;
			sceneState = state;
			gameCanvas.setSoftKeyLabels("EXIT", " ", 0);
			// Returns here because sceneState is already assigned in this case.
			return;
		case 1:
			if (sceneState == 1) {
				soundManager.stopAll();
				gameScene = null;
				gameScene = new LevelView(
						this,
						gameData.worldIndex[gameData.difficulty],
						gameData.stageIndex[gameData.difficulty]);
				gameCanvas.setSoftKeyLabels(" ", " ",
						0);
			} else if (sceneState == 0) {
				soundManager.stopAll();
				introScene = null;
				startLevel(gameData.worldIndex[gameData.difficulty],
						gameData.stageIndex[gameData.difficulty]);
				gameCanvas.setSoftKeyLabels(" ", " ",
						0);
			} else {
				gameCanvas.setSoftKeyLabels("PAUSE",
						" ", 0);
			}
			break;
		case 2:
			if (sceneState == 0) {
				return;
			}

			gameCanvas.setSoftKeyLabels("PLAY", " ", 0);
			break;
		case 3:
			if (sceneState != 1) {
				return;
			}

			gameCanvas.setSoftKeyLabels("MENU", " ", 0);
			break;
		default:
			return;
		}

		sceneState = state;
	}

	/**
	 * Under 144 pixels wide selects the smaller grid and the shared fonts in initGame.
	 */
	public final boolean isNarrowScreen() {
		if (screenSize.width < 144) {
			return true;
		}

		return false;
	}

	public final boolean isShortScreen() {
		if (screenSize.height < 144) {
			return true;
		}

		return false;
	}

	/**
	 * Each digit key shifts the record left four bits and adds the low four bits of its offset
	 * from KEY_NUM0, so only the last eight keys remain. Example: record 0x12 followed by the 3
	 * key gives 0x123.
	 */
	public final void processCheatKey(long keyCode) {
		if (!cheatsEnabled) {
			return;
		}

		// Keeps the last typed digits; the matching sequence unlocks everything
		cheatKeys = cheatKeys << 4 | (int) keyCode - Canvas.KEY_NUM0 & 0xF;

		// The whole 32-bit value is compared, so the two nibbles above this six-nibble pattern
		// must be zero. That holds right after initGame resets cheatKeys, or after keys whose code
		// minus KEY_NUM0 has a low nibble of zero.
		if (cheatKeys == 0x788273) {
			// The bounds 2, 5 and 11 assume gameData's visited and flags arrays are at
			// least that large in each dimension.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 5; j++) {
					gameData.visited[i][j] = 3;

					for (int k = 0; k < 11; k++) {
						gameData.flags[i][j][k] = 7;
					}
				}
			}
		}
	}

	/**
	 * Asks the billing checker for approval. A REJECTED result shows its message in menu state 2,
	 * where only the right soft key (Exit) works, and returns false; an exception also returns
	 * false.
	 */
	public final boolean tryLogin() {
		Object ret[];
		// Set before the check so a failed or rejected attempt is not retried by
		// refreshPlayerName.
		loginAttempted = true;

		try {
			ret = billing.checkApproval();

			if (ret[0] == BillingChecker.REJECTED) {
				menuCanvas.text = ret[1].toString();
				menuCanvas.state = 2;
				menuCanvas.leftLabel = "";
				menuCanvas.rightLabel = "Exit";
				menuCanvas.repaint();
				menuCanvas.serviceRepaints();
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Draws wrapped text clipped to the lines that start inside the box, with the box cut off at
	 * the menu canvas bottom. It returns the height of all lines, including clipped ones.
	 */
	public final int drawWrappedText(Graphics g, String text, int x, int y, int w,
			int h, int align) {
		int lineHeight = Font.getDefaultFont().getHeight();
		String tokens[] = wrapText(text, w);
		if (h + y > menuCanvas.getHeight()) {
			h = menuCanvas.getHeight() - y;
		}
		// drawString doesn't accept VCENTER for text, so the block is moved up by half its height
		// and drawn TOP-anchored. Example: 3 lines of 14 pixels move y up by 21.
		if ((align & Graphics.VCENTER) != 0) {
			y -= (tokens.length * lineHeight) / 2;
			align = align ^ Graphics.VCENTER | Graphics.TOP;
		}
		int tmpY = 0;
		if (tokens != null) {
			for (int i = 0; i < tokens.length; i++) {
				tmpY = y + (lineHeight * i);
				if (tmpY >= y && tmpY < (y + h)) {
					g.drawString(tokens[i], x, tmpY, align);
				}
			}
		}

		return tokens.length * lineHeight;
	}

	/**
	 * Splits text into lines no wider than width where possible. A backslash forces a break and is
	 * consumed, and leading spaces of each line are skipped. Example: with a wide width, "Game
	 * over\Try again" gives "Game over" and "Try again".
	 */
	public final String[] wrapText(String text, int width) {
		int start = 0;
		int end = 0;
		int index = 0;
		Vector v = new Vector();
		while (end < text.length()) {
			// strip the leading spaces
			while (start < text.length() && text.charAt(start) == ' ')
				start++;
			end = findBreakIndex(text, start, width);
			v.addElement(text.substring(start, end));
			// Skipping the backslash keeps it from starting the next line and from being found
			// again as the same break.
			if (end < text.length() && text.charAt(end) == '\\') {
				end++;
			}
			start = end;
		}

		// turn vector into an array
		String ret[] = new String[v.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (String) v.elementAt(i);
		}
		return ret;
	}

	/**
	 * Returns the end index of the line starting at p_startIndex. It moves from break point to
	 * break point (space, the character after an @, or the start of .com) while the text so far is
	 * narrower than p_width. A backslash before the next break point ends the line there, and text
	 * with no break point returns its full length.
	 */
	private static int findBreakIndex(String p_text, int p_startIndex,
			int p_width) {
		int lineBreakIndex, spaceIndex, domainIndex, domainIndexEnd;

		lineBreakIndex = p_text.indexOf('\\', p_startIndex);
		spaceIndex = p_text.indexOf(' ', p_startIndex);

		// e-mail addresses and ".com" hosts may also be broken at
		domainIndex = p_text.indexOf('@', p_startIndex);
		domainIndexEnd = p_text.indexOf(".com", p_startIndex);

		if (domainIndex == -1) {
			domainIndex = domainIndexEnd;
		}
		if (domainIndex > -1) {
			// use whichever of the two comes first
			if (domainIndexEnd > -1) {
				domainIndex = Math.min(domainIndex, domainIndexEnd);
			}
			if (spaceIndex > -1) {
				spaceIndex = Math.min(spaceIndex, domainIndex);
			} else {
				// With no space left, the break falls after the @ or right before .com, whichever
				// comes first.
				spaceIndex = domainIndex + (domainIndexEnd == domainIndex ? 0
						: 1);
			}
		}
		// If even the first word is wider than p_width the loop never runs, so that word becomes a
		// line of its own and overflows.
		int breakIndex = spaceIndex;
		if ((lineBreakIndex != -1)
				&& (lineBreakIndex < spaceIndex || spaceIndex == -1)) {
			return lineBreakIndex;
		}

		if (spaceIndex == -1) {
			return p_text.length();
		}

		// advance while the text up to the next break still fits the width
		while (Font.getDefaultFont().stringWidth(
				p_text.substring(p_startIndex, spaceIndex)) < p_width) {
			breakIndex = spaceIndex;

			// Stops at a forced break or at the end of the text, because there is nothing further
			// to try.
			if (spaceIndex == lineBreakIndex || spaceIndex == p_text.length()) {
				return breakIndex;
			}

			domainIndex = p_text.indexOf('@', spaceIndex + 1);
			domainIndexEnd = p_text.indexOf(".com", spaceIndex + 1);
			if (domainIndex == -1) {
				domainIndex = domainIndexEnd;
			}
			spaceIndex = p_text.indexOf(' ', spaceIndex + 1);
			if (domainIndex > -1) {
				if (spaceIndex > -1) {
					spaceIndex = Math.min(spaceIndex, domainIndex);
				} else {
					spaceIndex = domainIndex
							+ (domainIndexEnd == domainIndex ? 0 : 1);
				}
			}
			if ((lineBreakIndex != -1)
					&& (lineBreakIndex < spaceIndex || spaceIndex == -1)) {
				spaceIndex = lineBreakIndex;
			} else if (spaceIndex == -1) {
				spaceIndex = p_text.length();
			}
		}
		return breakIndex;
	}

	/**
	 * Shows the server reply for the request named by methodKey. Rating replies and score-post
	 * errors build their own forms and return early. Leaderboard, recommend and stats replies
	 * share the display code at the end, and any other key, including a successful score post,
	 * shows nothing.
	 */
	public final void onMessage(Hashtable methodValues) {
		String methodKey = (String) methodValues.get("methodKey");
		String msgType = (String) methodValues.get("msgType");
		Form infoForm = null;

		if ("rg".equals(methodKey)) {// rate Game Response
			Command c = doneCommand;
			if ("error".equals(msgType)) {
				infoForm = new Form("Rating - Error");
				infoForm.append((String) methodValues.get("description"));
				c = cancelCommand;
			} else {
				infoForm = new Form("Game is rated");
				infoForm.append("Rating complete");
			}
			infoForm.addCommand(c);
			infoForm.setCommandListener(menuCanvas);
			// show info
			DisplayManager.show(Display.getDisplay(this), infoForm);
			return;
		}

		if ("ptsc".equals(methodKey)) {// post score Response
			if ("error".equals(msgType)) {
				infoForm = new Form("Posting Score - Error");
				infoForm.append((String) methodValues.get("description"));
				infoForm.addCommand(retryCommand);
				infoForm.addCommand(cancelCommand);
				// Retry and Cancel are handled in the GameRoom state.
				menuCanvas.state = 7;
				infoForm.setCommandListener(menuCanvas);
				// show info
				DisplayManager.show(Display.getDisplay(this), infoForm);
				postScoreFailed = true;
				return;
			}
		}

		if ("vt10".equals(methodKey)) {
			// Show leader board
			if ("error".equals(msgType)) {
				infoForm = new Form("Top 10 Players - Error");
				infoForm.append((String) methodValues.get("description"));
			} else {
				infoForm = new Form("High Scores");
				Integer ranking = null, score = null;
				String playerName = null;
				Hashtable playerInfo = null;
				// Each leader is read as a Hashtable with an Integer rank, a String name and an
				// Integer score.
				Vector userData = extractLeaders(methodValues);

				for (int i = 0; i < userData.size(); i++) {

					playerInfo = (Hashtable) userData.elementAt(i);
					ranking = (Integer) playerInfo.get("rank");
					playerName = (String) playerInfo.get("name");
					score = (Integer) playerInfo.get("score");
					infoForm.append(ranking + " " + playerName + " " + score
							+ "\n");
				}
			}
		} else if ("rtg".equals(methodKey)) {// GameRoom Recommend This Game

			if ("error".equals(msgType)) {
				infoForm = new Form("Recommend - Error");
				infoForm.append((String) methodValues.get("description"));
			} else {
				String name = null;
				Hashtable buddiesHash = null;
				Vector buddies = null;

				infoForm = new Form("Recommend This Game ");
				infoForm.append("Completed.\n");
				if (methodValues.get("buddies") != null) {

					buddies = (Vector) methodValues.get("buddies");
					for (int i = 0; i < buddies.size(); i++) {
						buddiesHash = (Hashtable) buddies.elementAt(i);
						name = (String) buddiesHash.get("name");
						infoForm.append(name + "\n");
					}
				}
			}
		} else if ("vus".equals(methodKey)) {// View user stats

			if ("error".equals(msgType)) {// special case
				infoForm = new Form("Stats - Error");
				infoForm.append((String) methodValues.get("description"));
			} else { // functional cases
				infoForm = new Form("View User Stats ");

				String bestRank = (String) methodValues.get("bestRank");
				Hashtable highScore = (Hashtable) methodValues.get("highScore");
				String avgScore = (String) methodValues.get("avgScore");
				Hashtable lowScore = (Hashtable) methodValues.get("lowScore");
				String gamesPlayed = (String) methodValues.get("gamesPlayed");
				String notCompleted = (String) methodValues.get("notCompleted");
				String lastPlayed = (String) methodValues.get("lastPlayed");

				infoForm.append("bestRank : " + bestRank + "\n");
				// highScore and lowScore arrive as nested tables, and only their score entry is
				// shown.
				infoForm.append("highScore : " + highScore.get("score") + "\n");
				infoForm.append("avgScore : " + avgScore + "\n");
				infoForm.append("lowScore : " + lowScore.get("score") + "\n");
				infoForm.append("games played : " + gamesPlayed + "\n");
				infoForm.append("not Completed : " + notCompleted + "\n");
				infoForm.append("last Played : " + lastPlayed + "\n");
			}
		} else {
			return;
		}
		// show info
		DisplayManager.show(Display.getDisplay(this), infoForm);
		// Done on these forms is handled by MenuCanvas state 7, which returns to the GameRoom menu
		// or to the game.
		infoForm.addCommand(doneCommand);
		infoForm.setCommandListener(menuCanvas);
	}

	/**
	 * The order of entries must match the indexes handled in MenuCanvas state 3.
	 */
	public final void showStartMenu() {
		menuList = new List("Create New Player", Choice.IMPLICIT);
		menuList.append("Join Gameroom", null);
		menuList.append("Play as Guest", null);
		menuList.append("Exit", null);
		menuList.setCommandListener(menuCanvas);
		DisplayManager.show(Display.getDisplay(this), menuList);
	}

	public final void showCreatePlayerForm() {
		currentForm = new Form("Create New Player");
		DisplayManager.show(Display.getDisplay(this), currentForm);
		// The username is limited to 15 characters and the phone to 10 phone-number characters;
		// the phone is later parsed as a long.
		usernameField = new TextField("Gameroom Username", "", 15,
				TextField.ANY);
		phoneField = new TextField("Phone Number", "", 10, TextField.PHONENUMBER);
		currentForm.append(usernameField);
		currentForm.append(phoneField);
		currentForm.addCommand(doneCommand);
		currentForm.addCommand(exitCommand);
		currentForm.setCommandListener(menuCanvas);
	}

	/**
	 * The list contents depend on whether fetching the player name succeeded. Found: player name,
	 * guest, exit. Not found: guest, exit. MenuCanvas state 6 reads the selected index with this
	 * layout.
	 */
	public final void showLoginResult() {
		String result = null;

		try {
			result = fetchPlayerName(true);
			playerFound = true;
		} catch (Exception ex) {
			playerFound = false;
		}

		if (playerFound) {
			menuList = new List("Welcome Back", Choice.IMPLICIT);
			menuList.append(result, null);
		} else {
			menuList = new List("Player not found", Choice.IMPLICIT);
		}

		menuList.append("Play as Guest", null);
		menuList.append("Exit", null);
		menuList.setCommandListener(menuCanvas);
		DisplayManager.show(Display.getDisplay(this), menuList);
	}

	/**
	 * Static so that MenuCanvas can return to it. It sets state 7, whose indexes 0 to 5 follow the
	 * order appended here.
	 */
	public static void showGameRoomMenu() {
		menuList = new List("GameRoom", Choice.IMPLICIT);
		menuList.append("Leaderboard", null);
		menuList.append("Expert Leaderboard", null);
		menuList.append("Recommend", null);
		menuList.append("Stats", null);
		menuList.append("Rate Game", null);
		menuList.append("Exit", null);
		menuList.setCommandListener(menuCanvas);
		menuCanvas.state = 7;
		DisplayManager.show(Display.getDisplay(instance), menuList);
	}

	/**
	 * Drives the login phase as a state machine. It paints states 0 to 2 itself (connecting,
	 * network unavailable, wrapped message), takes soft keys in states 1 and 2, and handles list
	 * and form commands in states 3 to 8.
	 */
	public final class MenuCanvas extends FullCanvas implements CommandListener {

		public String text = "";
		public int state;
		public String leftLabel;
		public String rightLabel;
		public SubwayScramble midlet;

		public MenuCanvas(SubwayScramble midlet) {
			this.midlet = midlet;
			state = 0;
			leftLabel = "";
			rightLabel = "";
		}

		public final synchronized void paint(Graphics g) {
			switch (state) {
			case 0:
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0x00FFFFFF);
				g.drawString("Connecting...", getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case 1:
				int pt = getHeight() / 2;
				int ln = Font.getDefaultFont().getHeight() + 3;
				int y = pt - ln;
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.setColor(0x00FFFFFF);
				g.drawString("Network unavailable", getWidth() / 2, y,
						Graphics.HCENTER | Graphics.BOTTOM);
				y += ln;
				g.drawString("Would you like", getWidth() / 2, y,
						Graphics.HCENTER | Graphics.BOTTOM);
				y += ln;
				g.drawString("to play as guest?", getWidth() / 2, y,
						Graphics.HCENTER | Graphics.BOTTOM);

				break;
			case 2:
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.setColor(0x00FFFFFF);
				drawWrappedText(g, text, getWidth() / 2, getHeight() / 2,
						getWidth(), getHeight(), Graphics.HCENTER
								| Graphics.VCENTER);
				break;
			}

			drawSoftKeys(g);
		}

		private void drawSoftKeys(Graphics g) {
			g.setColor(0x00FFFFFF);

			// Labels that are null or the empty literal are not drawn.
			if (leftLabel != "" && leftLabel != null) {
				g.drawString(leftLabel, 0, getHeight(), Graphics.BOTTOM
						| Graphics.LEFT);
			}

			if (rightLabel != "" && rightLabel != null) {
				g.drawString(rightLabel, getWidth(), getHeight(),
						Graphics.BOTTOM | Graphics.RIGHT);
			}

		}

		/**
		 * Soft key 1 is the left label and soft key 2 the right, matching what drawSoftKeys shows.
		 */
		public final void keyPressed(int keyCode) {
			switch (state) {
			case 1:// network not available
				if (keyCode == FullCanvas.KEY_SOFT1) {
					isGuest = true;
					initGame();
				}
				if (keyCode == FullCanvas.KEY_SOFT2) {
					requestQuit();
				}
				break;
			case 2:// Activation failed
				if (keyCode == FullCanvas.KEY_SOFT2) {
					exitApp();
				}
				break;
			}
		}

		public final void commandAction(Command c, Displayable d) {
			switch (state) {
			case 3: // start menu
				if (c == List.SELECT_COMMAND) {
					switch (menuList.getSelectedIndex()) {
					case 0: // Join GameRoom
						isGuest = false;
						state = 4;
						showCreatePlayerForm();
						return;

					case 1: // Play As Guest
						isGuest = true;
						initGame();
						return;

					case 2: // Exit
						requestQuit();
						return;
					}
				}
				break;
			case 4: // Create player form
				// A non-numeric phone throws on parse and, like a failed user creation, leads to
				// the error form in state 5.
				if (c == doneCommand) {
					try {
						createNewUser(usernameField.getString(), Long
								.parseLong(phoneField.getString()), true);
						showLoginResult();
						state = 6;
						return;
					} catch (Exception ex) {
						ex.printStackTrace();

						currentForm = new Form("Create Player - Error");
						currentForm.append(ex.getMessage() + "\n");
						currentForm.append("Unable to create Player\n");
						currentForm.append("Please try again");
						currentForm.addCommand(okCommand);
						currentForm.addCommand(exitCommand);
						state = 5;
						currentForm.setCommandListener(this);
						DisplayManager.show(Display.getDisplay(midlet),
								currentForm);
						return;
					}
				}
				if (c == exitCommand) {
					requestQuit();
					return;
				}
				break;
			case 5: // Gameroom Request failed
				if (c == okCommand) {
					showCreatePlayerForm();
					state = 4;
				}
				if (c == exitCommand) {
					requestQuit();
					return;
				}
				break;
			case 6: // After login menu
				if (c == List.SELECT_COMMAND) {
					// Indexes mean different things depending on playerFound, following the two
					// layouts built by showLoginResult.
					switch (menuList.getSelectedIndex()) {
					case 0: // Player or Play as Guest
						if (playerFound) {
							isGuest = false;
							initGame();

						} else {
							isGuest = true;
							initGame();
							return;
						}
						break;
					case 1:
						if (playerFound) {
							isGuest = true;
							initGame();

						} else {
							requestQuit();
							return;
						}
						break;
					case 2: // Exit
						if (playerFound) {
							requestQuit();
							return;
						}
						break;
					}
				}
				break;
			case 7: // GameRoom Menu
				// Leaderboard, recommend and stats requests show a waiting form; the reply later
				// replaces it through onMessage. A failed request instead adds its error and a
				// Done command to that form.
				if (c == List.SELECT_COMMAND) {
					switch (menuList.getSelectedIndex()) {
					case 0: // Leaderboard
						currentForm = new Form("High Scores");
						currentForm.append("Connecting...");
						DisplayManager.show(Display.getDisplay(midlet),
								currentForm);
						try {
							instance.getTopLeaders(false, new Integer(1));
						} catch (Exception ex) {
							currentForm.append(ex.toString());
							currentForm.addCommand(doneCommand);
							currentForm.setCommandListener(this);
						}
						break;
					case 1: // Expert Leaderboard
						currentForm = new Form("Expert High Scores");
						currentForm.append("Connecting...");
						DisplayManager.show(Display.getDisplay(midlet),
								currentForm);
						try {
							instance.getTopLeaders(false, new Integer(2));
						} catch (Exception ex) {
							currentForm.append(ex.toString());
							currentForm.addCommand(doneCommand);
							currentForm.setCommandListener(this);
						}
						break;
					case 2: // Recommend
						currentForm = new Form("Recommend this game.");
						try {
							currentForm.append("Connecting....");
							instance.registerGame(false);
						} catch (Exception ex) {
							currentForm.append(ex.toString());
							currentForm.addCommand(doneCommand);
							currentForm.setCommandListener(this);
						}
						DisplayManager.show(Display.getDisplay(midlet),
								currentForm);
						break;
					case 3: // View Stats
						currentForm = new Form("View my stats");
						try {
							currentForm.append("Connecting....");
							instance.getUserStats(false, new Integer(1));
						} catch (Exception ex) {
							currentForm.append(ex.toString());
							currentForm.addCommand(doneCommand);
							currentForm.setCommandListener(this);
						}
						DisplayManager.show(Display.getDisplay(midlet),
								currentForm);
						break;
					case 5: // Exit back to the game
						DisplayManager.show(Display.getDisplay(midlet),
								gameCanvas);
						gameCanvas.setCommandListener(gameCanvas);
						break;
					case 4: // Rate
					{
						menuList = new List("Rate Game", Choice.IMPLICIT);
						menuList.append("10 The Best", null);
						menuList.append("9 Outstanding", null);
						menuList.append("8 Excellent", null);
						menuList.append("7 Great", null);
						menuList.append("6 Good", null);
						menuList.append("5 Average", null);
						menuList.append("4 Disappointing", null);
						menuList.append("3 Awful", null);
						menuList.append("2 Garbage", null);
						menuList.append("1 Root Canal", null);
						menuList.addCommand(okCommand);
						menuList.addCommand(exitCommand);
						state = 8;
						DisplayManager.show(Display.getDisplay(midlet),
								menuList);
						menuList.setCommandListener(this);
						return;
					}
					}
					return;
				}
				// Done or Cancel on a reply form returns to the GameRoom menu, except after a
				// failed score post, when it goes back to the game canvas.
				if (c == doneCommand || c == cancelCommand) {
					if (!postScoreFailed) {
						showGameRoomMenu();
						return;
					} else {
						postScoreFailed = false;
						DisplayManager.show(Display.getDisplay(midlet),
								gameCanvas);
						gameCanvas.setCommandListener(gameCanvas);
						return;
					}
				}
				if (c == retryCommand) {
					try {
						Integer levelVal = null;
						// Difficulty 0 posts with level value 1; any other index posts with 2.
						if (gameData.difficulty == 0) {
							levelVal = new Integer(1);
						} else {
							levelVal = new Integer(2);
						}
						instance.postScore(null, gameData.score, false, null, levelVal);
					} catch (Exception ex) {
						((Form) d).append(ex.toString());
					}
					return;
				}
				break;
			case 8:// RateGame
				if (c == doneCommand || c == exitCommand
						|| c == cancelCommand) {
					state = 7;
					showGameRoomMenu();
					return;
				}
				if (c == List.SELECT_COMMAND || c == okCommand) {
					// The list runs from 10 down to 1, so index 0 gives rating 10 and index 9
					// gives 1.
					short rating = (short) Math.abs(menuList.getSelectedIndex() - 10);
					try {
						instance.rateGame(rating, false);
						Form info = new Form("Connecting");
						info.append("Please wait...");
						DisplayManager.show(Display.getDisplay(midlet),
								info);
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
		}

	}

	/**
	 * Resumes the session object registered with DisplayManager.
	 */
	public void startApp() {
		// Signal the application manager that the app has started
		DisplayManager.session.resume();
	}

	/**
	 * Registers this midlet with DisplayManager before any lifecycle method runs.
	 */
	public SubwayScramble() {
		DisplayManager.midlet = this;
	}

}
