/*
 * Runs the game on a canvas. The constructor loads text, menu images, map data and saved records,
 * shows the main menu and starts the loop. run calls tick about every 40 ms. tick, render and the
 * key handlers each dispatch on the shared gameState: 0 menus, 6 a message, 24 tuning, 23 loading,
 * 15 the start countdown, 13 racing, 16 the run-out after the finish, 20 the championship's end.
 * loadRace loads a map and opens tuning, startRace places the car and begins the countdown,
 * raceFrame moves it gate by gate, and finishRace scores the result. Options, progress and best
 * times share one record that accessRecords reads and writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * RaceCanvas - the game: start-up, game loop, menus, loading, the race and its results
 */
public final class RaceCanvas extends GameCanvas
{
	// the tuning screen, a state of this canvas's own
	static final int TUNING = 24;
	static final int FRAME_MS = 40;
	/**
	 * The frame time as 16.16 fixed-point seconds, 40 * 65536 / 1000 = 2621, passed to the car
	 * update each frame.
	 */
	static final int FRAME_FP = FRAME_MS * 65536 / 1000;
	// 444 colour of the dark parts of the menu background
	static final short DARK = 3072;
	// the screen that the right soft key goes back to, per menu screen
	static final int[] BACK = {16, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5, 3, 3, 1, 1, 0};
	// points for each finishing position
	static final int[] POINTS = {10, 8, 6, 4, 2, 1};

	static int gameState, returnState;
	static boolean[] saveFlags = {true};
	static TextResources strings;
	static BitmapFont blackFont, whiteFont, plainWhiteFont;
	static LevelMap engine;
	static Image titleImage;
	static int currentLeg, legState;
	static Random random = new Random();

	MenuScreen screen;
	CarPhysics car;
	SoundPlayer sound;
	boolean running = true, paused;
	int level, raceIndex;
	boolean timeTrialMode, hasSaved;
	int levelsUnlocked;
	int keyMap;
	// per level: suggested tyres, the fastest rival's time and the gap between rivals (seconds)
	int[] carSlots = {0, 14, 2, 0, 60, 3, 0, 59, 3, 1, 65, 3, 1, 65, 3, 2, 74, 3, 2, 74, 3, 2, 74, 3, 2, 74, 3};
	int totalScore, finishPosition, stagePoints, stageTime, raceTime;
	/**
	 * Five rival stage times in milliseconds, set by buildPredictions and compared with stageTime
	 * in finishRace.
	 */
	int[] predictions = new int[5];
	// level, race, score and stage time after the last finished championship race
	int[] savedGame = new int[4];
	String[] recordNames;
	int[] recordTimes;
	int recordCount = 9;
	boolean[] recordFlags = new boolean[1];
	int newRecordIndex;
	boolean highlightNew;
	String[] keyNames;
	int optionCount;
	int rowHeight = 32;
	Sprite headerSprite, loadingPicture;
	Image trackIcon;
	int input, releasedBits, countdown, zoneSign = -1;

	public RaceCanvas()
	{
		blackFont = new BitmapFont(0, Font.STYLE_PLAIN);
		whiteFont = new BitmapFont(0xFFFFFF, Font.STYLE_BOLD);
		plainWhiteFont = new BitmapFont(0xFFFFFF, Font.STYLE_PLAIN);
		try {
			strings = new TextResources("/lang.dat");
			InputStream s = getClass().getResourceAsStream("/mgfx.dat");
			// The title is read first, the next four length-prefixed blocks are skipped, and the
			// fifth becomes trackIcon, so this order must match mgfx.dat.
			titleImage = readImage(s);
			// MenuScreen's four images, then the progress marker
			for (int i = 0; i < 4; i++)
				new DataInputStream(s).readFully(new byte[LevelMap.readShort(s)]);
			trackIcon = readImage(s);
			s.close();
		} catch (Exception e) { }

		engine = new LevelMap(this);
		engine.createBuffer();
		engine.loadCells("/cells.dat");
		engine.loadTileInfo("/tiles.dat");
		engine.loadLayer("/menu.lyr");
		headerSprite = new Sprite("/header.png", 3);
		loadingPicture = new Sprite("/loading.pic");
		screen = new MenuScreen(this);
		car = new CarPhysics(engine);
		sound = new SoundPlayer();
		// The nine stage names, strings 91-99, label the best-time table, one per level. keyNames
		// refers to the same array.
		recordNames = strings.getStrings(91, recordCount);
		recordTimes = new int[recordCount];
		keyNames = recordNames;
		optionCount = recordCount;
		// Records are loaded before the first menu, so the sound flag, unlocked levels and any
		// saved championship are already in place.
		accessRecords(true, false);
		showMenu(0);
		start();
	}

	public final void run()
	{
		// The time a frame took is taken off the sleep, but at least 5 ms is always slept, even
		// when a frame overruns. While paused, the loop keeps sleeping without ticking or
		// painting.
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(Math.max(5, FRAME_MS - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) { }
		}
		AustralianSafari.quit();
	}

	// one frame: the key that came in, then the state's work
	final void tick()
	{
		super.run();
		if (gameState == 23)
			loadRace();
		else if (racing())
			raceFrame();
		else if (gameState == 20)
			endChampionship();
	}

	final boolean racing()
	{
		return gameState == 13 || gameState == 15 || gameState == 16;
	}

	final void queueCommand(int state, int arg)
	{
		gameState = state;
		// Only the menu, message and tuning states repaint the menu background; any other state is
		// only recorded.
		if (state != 0 && state != 6 && state != TUNING)
			return;

		// menu background: white text on dark, black text on the light panel
		engine.drawTileLayer(1);
		// A message, or menu screen 6, 7 or 14, darkens only the light panel. Menu screens 0-5 and
		// 16 darken everything below row 26.
		if (state == 6 || arg == 6 || arg == 7 || arg == 14)
			engine.fillRect(4, 26, 168, 164, DARK);
		else if (state == 0 && (arg < 6 || arg == 16))
			engine.fillRect(0, 26, 176, 182, DARK);
		engine.flushScreen();
		if (state == 0)
			sound.play(0);
	}

	final void showMenu(int n)
	{
		queueCommand(0, n);
		screen.showScreen(n, 0);
	}

	public final void handleKey(int key)
	{
		if (gameState == 0)
			screen.handleKeyPress(key);
		else if (gameState == 6)
			showMenu(screen.returnScreen);
		else if (gameState == TUNING)
			screen.handleNavigation(key);
		else if (racing())
			input |= keyBit(key);
	}

	protected final void handleSystemKey(int key)
	{
		if (gameState == 0) {
			if (key == 1)
				screen.handleKeyPress(KEY_NUM5);
			else if (screen.screenId == 4)
				gameState = returnState;
			else
				showMenu(BACK[screen.screenId]);
		} else if (gameState == 6) {
			showMenu(screen.returnScreen);
		} else if (gameState == TUNING) {
			if (key == 1) {
				screen.handleNavigation(KEY_NUM5);
			} else {
				engine.releaseBuffers();
				showMenu(timeTrialMode ? 14 : 0);
			}
		} else if (key == 0 && racing()) {
			pauseRace();
		}
	}

	public final void handleRepeat(int key)
	{
		if (gameState == 0 && (key == -1 || key == -2))
			screen.handleKeyPress(key);
	}

	protected final void keyReleased(int keyCode)
	{
		synchronized (this) {
			// raceFrame clears the released bits from input under the same lock, so a release that
			// arrives during a frame is kept.
			releasedBits |= keyBit(keyCode);
		}
		super.keyReleased(keyCode);
	}

	// input bits of keyMap 0: 1 left, 2 right, 4 brake
	static final int keyBit(int key)
	{
		// Each bit has two keys, and held keys combine: left with brake gives 5.
		if (key == -3 || key == KEY_NUM4)
			return 1;
		if (key == -4 || key == KEY_NUM6)
			return 2;
		if (key == -2 || key == KEY_NUM5)
			return 4;
		return 0;
	}

	protected final void showNotify()
	{
	}

	protected final void hideNotify()
	{
		if (racing())
			pauseRace();
	}

	final void pauseRace()
	{
		returnState = gameState;
		// Clearing input keeps a key that was held at pause time from acting when the race
		// resumes.
		input = 0;
		screen.showScreen(4, 0);
	}

	final void pauseGame()
	{
		paused = true;
		if (racing())
			pauseRace();
		sound.stop();
	}

	final void resumeGame()
	{
		paused = false;
	}

	protected final void render(Surface g)
	{
		if (gameState == 0) {
			screen.paint(g);
		} else if (gameState == 6) {
			screen.paintMessage(g);
		} else if (gameState == TUNING) {
			screen.paintTuning(g);
		} else if (racing()) {
			engine.render(g);
			car.draw(g);
			drawRaceInfo(g);
			engine.drawMinimap(g.getGraphics());
		} else {
			engine.drawBackground(g);
			if (gameState == 23)
				whiteFont.drawString(g.getGraphics(), strings.getString(47), 88, 130, Graphics.TOP | Graphics.HCENTER);
		}
	}

	final void loadRace()
	{
		engine.releaseBuffers();
		setProgress(0);
		// Level 0 is map 0. Level n's two races are maps 2n - 1 and 2n, so level 8's second race
		// is map 16.
		engine.loadLevel(level == 0 ? 0 : level * 2 - 1 + raceIndex);
		setProgress(100);
		// Stage time and points restart only before a stage's first race, because the second race
		// adds to them.
		if (raceIndex == 0) {
			stageTime = 0;
			stagePoints = 0;
			screen.syncTuneOptions();
		}
		screen.selection = 0;
		queueCommand(TUNING, -1);
	}

	// the loading picture with its bar, into the background buffer
	final void setProgress(int percent)
	{
		engine.fillScreen((short) 0);
		engine.drawObjectSprite(28, 30, loadingPicture);
		engine.fillRect(28, 150, 120, 8, (short) 0x444);
		// 50 percent fills 60 of the bar's 120 pixels.
		engine.fillRect(28, 150, 120 * percent / 100, 8, (short) 0xFC4);
		engine.flushScreen();
		repaint();
		serviceRepaints();
	}

	final void startRace()
	{
		int[] p = screen.parameterVals;
		car.reset();
		car.surfaceIndex = p[0];
		car.maxSteer = CarPhysics.steerLimits[p[1]];
		car.steerStep = CarPhysics.steerRates[p[1]];
		car.driveMode = p[2];
		car.maxSlip = CarPhysics.slipLimits[p[3]];
		car.tireCurve = p[4] == 0 ? CarPhysics.tireCurveA : CarPhysics.tireCurveB;
		car.simplifiedPhysics = false;
		car.outOfBounds = false;
		// The car starts at the centre of the start tile: 32 pixels per tile, plus 16.
		FixedMath.set(car.position, CarPhysics.worldToGrid(engine.startX * 32 + 16), CarPhysics.worldToGrid(engine.startY * 32 + 16));
		car.updateScreenPos(car.position);
		car.setAngle(205887);
		car.flags = 1;
		currentLeg = 0;
		legState = 0;
		raceTime = 0;
		input = 0;
		engine.maxProgress = 0;
		followCamera(true);
		// 60 frames is 2.4 s. drawRaceInfo shows countdown / 20 + 1, so values 59-40 show 3, 39-20
		// show 2 and 19-1 show 1.
		countdown = 60;
		gameState = 15;
		sound.stop();
	}

	final void raceFrame()
	{
		car.flags &= ~2;
		// During the countdown the car receives only the brake bit 4; after the finish it receives
		// no input.
		car.update(FRAME_FP, gameState == 13 ? input : gameState == 15 ? 4 : 0);
		synchronized (this) {
			// Released bits are cleared only after update has used them, so a tap shorter than a
			// frame still acts once.
			input &= ~releasedBits;
			releasedBits = 0;
		}
		int x = CarPhysics.gridToWorld(car.position[0]), y = CarPhysics.gridToWorld(car.position[1]);
		if (gameState == 15) {
			if (--countdown == 0) {
				gameState = 13;
				sound.play(1);
			}
		} else if (gameState == 13) {
			// The clock runs only while bit 1 of the car's flags is set; passGate clears it at the
			// finish.
			if ((car.flags & 1) != 0)
				raceTime += FRAME_MS;
			legState = engine.objectStateAt(currentLeg, x, y);
			// A result of 1 counts the current gate as passed; -1 calls respawn.
			if (legState == 1)
				passGate();
			else if (legState == -1)
				car.respawn();
		} else if (--countdown == 0) {
			finishRace();
			return;
		}
		followCamera(false);
		engine.centerMinimap(x >> 5, y >> 5);
		zoneSign = engine.zoneValueAt(x >> 5, y >> 5, car.angle);
	}

	// through the gate of currentLeg: on to the next, or over the finish line
	final void passGate()
	{
		legState = 0;
		engine.maxProgress = 0;
		// After the last gate the car runs on under simplified physics for 50 frames, 2 s, before
		// finishRace.
		if (currentLeg + 1 < engine.objectCount) {
			currentLeg++;
			sound.play(2);
			return;
		}
		gameState = 16;
		car.simplifiedPhysics = true;
		car.flags &= ~1;
		countdown = 50;
		sound.play(3);
	}

	// the camera keeps the car in the lower middle of the screen
	final void followCamera(boolean jump)
	{
		// The target scroll places the car 88 pixels from the left, mid-screen, and 136 from the
		// top. Each axis moves at most 16 scroll steps a frame toward it. When jump is set, the
		// position is first set in whole tiles.
		int x = CarPhysics.gridToWorld(car.position[0]) - 88, y = CarPhysics.gridToWorld(car.position[1]) - 136;
		if (jump)
			engine.setPosition(x >> 5, y >> 5);
		for (int i = 0; i < 16; i++) {
			if (engine.scrollX < x)
				engine.scrollRight();
			else if (engine.scrollX > x)
				engine.scrollLeft();
			if (engine.scrollY < y)
				engine.scrollDown();
			else if (engine.scrollY > y)
				engine.scrollUp();
		}
	}

	final void finishRace()
	{
		if (timeTrialMode) {
			// A best time of 0 means none is set, so any first time counts as a record.
			highlightNew = recordTimes[level] == 0 || raceTime < recordTimes[level];
			if (highlightNew) {
				recordTimes[level] = raceTime;
				newRecordIndex = level;
				accessRecords(false, true);
			}
			showMenu(7);
			return;
		}

		stageTime += raceTime;
		// Levels after the prologue have two races. After the first, the stage so far is saved and
		// the second race is loaded, and its time is later added to stageTime.
		if (level > 0 && raceIndex == 0) {
			saveGame(true);
			raceIndex = 1;
			queueCommand(23, -1);
			return;
		}

		finishPosition = 1;
		// Place is 1 plus the number of rivals with a lower time. For example, 16500 ms against
		// 14500, 16800, 18200, 20100 and 22700 gives place 2 and 8 points.
		for (int i = 0; i < predictions.length; i++) {
			if (predictions[i] < stageTime)
				finishPosition++;
		}
		stagePoints = POINTS[finishPosition - 1];
		totalScore += stagePoints;
		// levelsUnlocked only grows: finishing level 3 raises it to at least 5.
		if (levelsUnlocked < level + 2)
			levelsUnlocked = level + 2;
		// hasSaved stays true while later levels remain; finishing level 8 stores false.
		saveGame(level < 8);
		showMenu(6);
	}

	// the championship as it stands after the race just finished
	final void saveGame(boolean more)
	{
		savedGame = new int[] {level, raceIndex, totalScore, stageTime};
		hasSaved = more;
		accessRecords(false, true);
	}

	final void endChampionship()
	{
		screen.messageText = strings.getFormatted(48, new Object[] {String.valueOf(totalScore)});
		screen.messageMode = 2;
		screen.returnScreen = 0;
		queueCommand(6, -1);
	}

	final void resetGame()
	{
		level = 0;
		raceIndex = 0;
		totalScore = 0;
		stagePoints = 0;
		timeTrialMode = false;
		buildPredictions(0);
	}

	// rival times for the stage, in milliseconds
	final void buildPredictions(int level)
	{
		int gap = carSlots[level * 3 + 2];
		// carSlots holds one triple per level: suggested tyres, base time and gap. Rival i gets
		// base + i * gap seconds plus up to one gap of random milliseconds, so level 1 gives
		// 60000-62999, then 63000-65999, and so on.
		for (int i = 0; i < predictions.length; i++)
			predictions[i] = (carSlots[level * 3 + 1] + i * gap) * 1000 + randomBelow(gap * 1000);
	}

	// retrying a stage takes back what it scored
	final void adjustScores()
	{
		totalScore -= stagePoints;
		stagePoints = 0;
	}

	static final int randomBelow(int n)
	{
		// >>> 1 clears the sign bit, so the remainder is never negative. n must be positive, and
		// every gap in carSlots is.
		return (random.nextInt() >>> 1) % n;
	}

	// one record: sound, unlocked levels, the saved championship, best times
	final void accessRecords(boolean load, boolean save)
	{
		try {
			// Record 1 holds, in order: the sound flag, unlocked levels as a byte, the saved-game
			// flag, the four savedGame ints and the nine best times. Reading and writing must keep
			// this order.
			RecordStore rs = RecordStore.openRecordStore("safari", true);
			if (load && rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				saveFlags[0] = in.readBoolean();
				levelsUnlocked = in.readByte();
				hasSaved = in.readBoolean();
				for (int i = 0; i < 4; i++)
					savedGame[i] = in.readInt();
				for (int i = 0; i < recordCount; i++)
					recordTimes[i] = in.readInt();
				// Loading makes the saved championship the current game and rebuilds the rival
				// times for its level.
				level = savedGame[0];
				raceIndex = savedGame[1];
				totalScore = savedGame[2];
				stageTime = savedGame[3];
				timeTrialMode = false;
				buildPredictions(level);
			}
			if (save) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeBoolean(saveFlags[0]);
				out.writeByte(levelsUnlocked);
				out.writeBoolean(hasSaved);
				for (int i = 0; i < 4; i++)
					out.writeInt(savedGame[i]);
				for (int i = 0; i < recordCount; i++)
					out.writeInt(recordTimes[i]);
				byte[] b = bytes.toByteArray();
				// The first save adds record 1; later saves overwrite it.
				if (rs.getNumRecords() == 0)
					rs.addRecord(b, 0, b.length);
				else
					rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) { }
	}

	// [little-endian short length][PNG]
	final Image readImage(InputStream s) throws Exception
	{
		// The same layout as the generator's blocks: a little-endian length, then the PNG bytes,
		// read in full.
		byte[] b = new byte[LevelMap.readShort(s)];
		new DataInputStream(s).readFully(b);
		return Image.createImage(b, 0, b.length);
	}

	final void drawSoftKeys(Surface surface, String left, String right, int colour)
	{
		Graphics g = surface.getGraphics();
		g.setFont(plainWhiteFont.font);
		g.setColor(colour);
		g.drawString(left, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
	}

	final void drawTableFrame(Surface surface)
	{
		Graphics g = surface.getGraphics();
		g.setColor(0x800000);
		// Four rows of rowHeight pixels starting at y 53, divided by three lines.
		g.drawRect(6, 53, 164, rowHeight * 4);
		for (int i = 1; i < 4; i++)
			g.drawLine(7, 53 + i * rowHeight, 169, 53 + i * rowHeight);
	}

	// time, gate, progress bar, zone sign and the count before the start
	final void drawRaceInfo(Surface surface)
	{
		Graphics g = surface.getGraphics();
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 16);
		whiteFont.drawText(g, formatTime(raceTime), 4, 1);
		whiteFont.drawString(g, strings.getFormatted(49, new Object[] {String.valueOf(currentLeg + 1), String.valueOf(engine.objectCount)}), 160, 1, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x602000);
		g.fillRect(170, 18, 2, 160);
		engine.drawProgressBar(g, currentLeg, CarPhysics.gridToWorld(car.position[1]) >> 5);
		// the count before the start, else the sign of the zone
		String sign = gameState == 15 ? String.valueOf(countdown / 20 + 1) : zoneSign >= 0 ? strings.getString(100 + zoneSign) : null;
		if (sign != null) {
			g.setColor(0x800000);
			g.fillRect(38, 18, 100, 16);
			whiteFont.drawString(g, sign, 88, 19, Graphics.TOP | Graphics.HCENTER);
		}
	}

	final String formatTime(int ms)
	{
		if (ms <= 0)
			return "-:--.--";
		// For example, 83456 ms gives 1:23.45: minutes 83456 / 60000 = 1, seconds 83 % 60 = 23,
		// hundredths 8345 % 100 = 45. Single digits get a leading 0.
		int s = ms / 1000 % 60, c = ms / 10 % 100;
		return new StringBuffer().append(ms / 60000).append(s < 10 ? ":0" : ":").append(s).append(c < 10 ? ".0" : ".").append(c).toString();
	}
}
