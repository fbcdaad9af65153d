/*
 * Runs the game's numbered menu screens. showScreen loads the text for a screen into menuLines,
 * resets the selection and records screenId. handleKeyPress moves that selection and, on the
 * select key, queues commands on the shared RaceCanvas or switches screen. paint then draws
 * whichever screen screenId names from the same lines and selection. A separate tuning screen
 * keeps one option index per row in parameterVals, which handleNavigation changes, paintTuning
 * draws and syncTuneOptions seeds from the game's car slots. The constructor loads the images,
 * sprites and option strings that every painter uses, and showScreen must run before paint because
 * menuLines starts out null.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MenuScreen
{
  /**
   * Index of the highlighted entry; on the scrolling screens 8 to 13 it is instead the first body
   * line or table row shown.
   */
  public int selection;
  /**
   * Screen number that picks the branch taken in showScreen, handleKeyPress and paint; the code
   * here uses values 0 to 16.
   */
  public int screenId;
  String messageText;
  /**
   * Value 2 makes paintMessage show a prompt line with blank soft keys; any other value shows a
   * right soft-key label instead.
   */
  public int messageMode;
  /**
   * Number of filled rows in scoreNames and recordScores, which hold the table drawn on screen 13
   * (at most ten rows).
   */
  int scoreCount;
  String[] scoreNames;
  int[] recordScores;
  RaceCanvas game;
  private Image selectionBar;

  /**
   * Both arrow sprites come from the same file; the disabled one is built with one colour
   * remapped. Frame 1 is drawn as the up arrow and frame 0 as the down arrow.
   */
  public Sprite arrowEnabled;
  public Sprite arrowDisabled;
  private String[] menuLines;
  /**
   * Number of entries on the level-select screen 14, clamped by showScreen to the range 1 to 9.
   */
  int levelCount;
  private Image tuneBackground;
  private Image leftArrowImage;
  private Image rightArrowImage;
  protected Sprite tuneIcon;
  /**
   * Frame counters that handleNavigation sets to 5 and paintTuning counts down, nudging the
   * matching arrow by one pixel on each painted frame.
   */
  private int leftArrowShift;
  private int rightArrowShift;
  /**
   * One option index per tuning row, each kept between 0 and optionCounts[row] - 1 by
   * handleNavigation.
   */
  public int[] parameterVals;
  private String[] parameterNames;
  public String[][] parameterOptions;
  /**
   * Options per tuning row; these must match the lengths of the parameterOptions arrays loaded in
   * the constructor, or paintTuning indexes past them.
   */
  private int[] optionCounts;
  /**
   * Set to 12 or 13 just before command 6 is queued to show a message.
   */
  public int returnScreen;
  public int cX;
  public int cY;
  int[] textOffsets;
  int[] textCounts;

  public MenuScreen(RaceCanvas game)
  {
    this.selection = 0;
    this.screenId = 0;
    this.messageText = "";
    this.messageMode = 0;
    this.scoreCount = 0;
    this.scoreNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
    this.recordScores = new int[10];
    this.game = null;
    this.selectionBar = null;
    this.arrowEnabled = null;
    this.arrowDisabled = null;
    this.menuLines = null;
    this.levelCount = 0;
    this.tuneBackground = null;
    this.leftArrowImage = null;
    this.rightArrowImage = null;
    this.tuneIcon = null;
    this.leftArrowShift = 0;
    this.rightArrowShift = 0;
    this.parameterVals = new int[5];
    this.parameterNames = null;
    this.parameterOptions = new String[5][];
    this.optionCounts = new int[]{3, 2, 3, 2, 2};
    this.returnScreen = -1;
    this.cX = 0;
    this.cY = 0;
    // Start index and count in the string table for screens 0 to 8. For example, screen 0 takes
    // strings 0 to 5, which are the six entries handled by the screen-0 branch of handleKeyPress.
    this.textOffsets = new int[]{0, 6, 9, 10, 12, 22, 16, 20, 23};
    this.textCounts = new int[]{6, 3, 1, 1, 4, 3, 4, 2, 1};

    // Any failure while loading is swallowed, so every field not yet assigned keeps its null
    // value.
    try
    {
      this.game = game;
      this.arrowEnabled = new Sprite("/arrow.spr", 2, null, null, false);
      this.arrowDisabled = new Sprite("/arrow.spr", 2, new int[] {16777215}, new int[] {15290448}, false);
      InputStream stream;
      (stream = this.getClass().getResourceAsStream("/mgfx.dat")).skip(LevelMap.readShort(stream));
      this.selectionBar = game.readImage(stream);
      this.tuneBackground = game.readImage(stream);
      this.leftArrowImage = game.readImage(stream);
      this.rightArrowImage = game.readImage(stream);
      stream.close();
      System.gc();
      this.tuneIcon = new Sprite("/tuneparam.png", 5);
      // Parameter names are strings 29 to 33. Their options follow straight after in runs of 3, 2,
      // 3, 2 and 2, the same counts as optionCounts.
      this.parameterNames = RaceCanvas.strings.getStrings(29, 5);
      this.parameterOptions[0] = RaceCanvas.strings.getStrings(34, 3);
      this.parameterOptions[1] = RaceCanvas.strings.getStrings(37, 2);
      this.parameterOptions[2] = RaceCanvas.strings.getStrings(39, 3);
      this.parameterOptions[3] = RaceCanvas.strings.getStrings(42, 2);
      this.parameterOptions[4] = RaceCanvas.strings.getStrings(44, 2);
    }
    catch (Exception ex)
    {
    }
  }

  public final void setCursor(int x, int y)
  {
    this.cX = x;
    this.cY = y;
  }

  /**
   * Builds menuLines for the requested screen, then stores the selection, sets
   * RaceCanvas.gameState to 0 and records the screen.
   */
  public final void showScreen(int screen, int selection)
  {
    // Entering the pause screen 4 sets bit 1 of the car flags once: adding 2 while that bit is
    // clear cannot carry, and later calls see the bit already set and skip this.
    if (screen == 4 && this.game.car.flags > 0 && (this.game.car.flags >> 1 & 1) == 0)
    {
      this.game.car.flags += 2;
    }

    if (screen < 12)
    {
      if (screen == 8)
      {
        // The about text is string 28, formatted with the app's version property and wrapped to
        // 156 pixels.
        this.menuLines = RaceCanvas.strings.wrapFormatted(28, new String[] {AustralianSafari.instance.getAppProperty("MIDlet-Version")}, RaceCanvas.blackFont, 156);
      }
      else if (screen != 6 && screen != 7)
      {
        if (screen == 9)
        {
          this.menuLines = RaceCanvas.strings.wrapString(25, RaceCanvas.blackFont, 156);
        }
        else if (screen == 10)
        {
          // The help text names the control keys: single keys when keyMap is 0, pairs of keys
          // otherwise.
          if (this.game.keyMap == 0)
          {
            this.menuLines = RaceCanvas.strings.wrapFormatted(26, new String[] {"<4>", "<6>", "<5>"}, RaceCanvas.blackFont, 156);
          }
          else
          {
            this.menuLines = RaceCanvas.strings.wrapFormatted(26, new String[] {"<2>, <3>", "<8>, <9>", "<5>, <6>"}, RaceCanvas.blackFont, 156);
          }
        }
        else if (screen == 11)
        {
          this.menuLines = RaceCanvas.strings.wrapString(27, RaceCanvas.blackFont, 156);
        }
        else
        {
          // Screens 0 to 5 take consecutive strings; screen 1, for example, gets strings 6 to 8.
          this.menuLines = RaceCanvas.strings.getStrings(this.textOffsets[screen], this.textCounts[screen]);
        }
      }
      else
      {
        // The result screens 6 and 7 fill their strings with a level label: string 81 for level 0,
        // string 55 otherwise.
        this.menuLines = RaceCanvas.strings.getFormattedStrings(this.textOffsets[screen], this.textCounts[screen], new String[] {this.game.level == 0 ? RaceCanvas.strings.getString(81) : RaceCanvas.strings.getString(55)});
      }

      // The offset in the screen-1 branch of handleKeyPress depends on this trimming: after it,
      // selection 1 runs the action that belongs to index 2 of the full list.
      if (screen == 1 && !this.game.hasSaved)
      {
        // Without a saved game the second entry is left out
        String[] lines = new String[2];
        lines[0] = this.menuLines[0];
        lines[1] = this.menuLines[2];
        this.menuLines = lines;
      }
    }
    else if (screen == 14)
    {
      // Level select lists one entry per unlocked level, at least one and at most nine.
      this.levelCount = this.game.levelsUnlocked;
      if (this.levelCount == 0)
        this.levelCount = 1;

      if (this.levelCount > 9)
        this.levelCount = 9;

      if (this.levelCount > 0)
      {
        if (this.levelCount == 1)
          this.menuLines = new String[1];
        else
          this.menuLines = new String[this.levelCount];

        // Entry 0 is string 81 and entry i is string 55 followed by i. With levelCount 3 the list
        // is the string-81 label, then the string-55 label with 1, then with 2. handleKeyPress
        // uses the chosen index directly as the level.
        this.menuLines[0] = RaceCanvas.strings.getString(81);

        for (int i = this.levelCount - 1; i >= 1; --i)
          this.menuLines[i] = String.valueOf(new StringBuffer().append(RaceCanvas.strings.getString(55)).append(" ").append(String.valueOf(i)));
      }
    }
    else
    {
      // Any other screen gets ten unset entries; only the array's length matters, because it
      // bounds how far up and down can move the selection.
      this.menuLines = new String[10];
    }

    this.selection = selection;
    RaceCanvas.gameState = 0;
    this.screenId = screen;
  }

  /**
   * Key codes -1/50, -2/56, -3/52 and -4/54 mean up, down, left and right, and 53 means select.
   * The positive codes are the keypad keys 2, 8, 4, 6 and 5.
   */
  public final void handleKeyPress(int key)
  {
    switch (key)
    {
      case -4:
      case -3:
      case 52:
      case 54:
        // Left or right only does something on the toggle entry, which is index 0 on screen 2 and
        // index 2 on screen 4. The flag is flipped, sound stops when the flag is cleared, and
        // accessRecords(false, true) is then called, matching the select key on those entries.
        if (this.screenId == 2 && this.selection == 0 || this.screenId == 4 && this.selection == 2)
        {
          RaceCanvas.saveFlags[0] = !RaceCanvas.saveFlags[0];
          if (!RaceCanvas.saveFlags[0])
          {
            this.game.sound.stop();
          }

          this.game.accessRecords(false, true);
        }
        break;

      case -2:
      case 56:
        if (this.selection < this.menuLines.length - 1)
        {
          // Text pages stop scrolling once the lines still below fit in 168 pixels. This uses the
          // same formula as paintMenuItems, so the two must be changed together. Example: font
          // height 12 gives a 16-pixel line and 168/16 = 10 lines, so 25 lines stop at selection
          // 14.
          if (this.screenId >= 8 && this.screenId <= 11 && this.selection >= this.menuLines.length - 1 - 168 / (RaceCanvas.blackFont.height + 4))
            return;

          // The tables show four rows, so the first row shown stops at count - 4. With 7 records,
          // selection stops at 3.
          if (this.screenId == 12 && this.selection >= this.game.recordCount - 4)
            return;

          if (this.screenId == 13 && this.selection >= this.scoreCount - 4)
            return;

          ++this.selection;
          return;
        }

        // Scrolling screens 8 to 13 do not wrap at the bottom; every other screen wraps back to
        // entry 0.
        if (this.screenId >= 8 && this.screenId <= 13)
          break;

        this.selection = 0;
        return;

      case -1:
      case 50:
        if (this.selection > 0)
        {
          --this.selection;
          return;
        }

        // The same rule applies at the top: scrolling screens stay at 0, while menus wrap to their
        // last entry.
        if (this.screenId >= 8 && this.screenId <= 13)
          break;

        this.selection = this.menuLines.length - 1;
        return;

      case 53:
        // Confirming on the exit screen 16 clears the game's running flag.
        if (this.screenId == 16)
        {
          this.game.running = false;
          return;
        }

        // Each main-menu entry queues command 0 with its target screen number and then shows that
        // screen.
        if (this.screenId == 0)
        {
          switch (this.selection)
          {
            case 0:
              this.game.queueCommand(0, 1);
              this.showScreen(1, 0);
              break;

            case 1:
              this.game.queueCommand(0, 2);
              this.showScreen(2, 0);
              break;

            case 2:
              this.game.queueCommand(0, 5);
              this.showScreen(5, 0);
              break;

            case 3:
              this.game.queueCommand(0, 8);
              this.showScreen(8, 0);
              break;

            case 4:
              this.game.queueCommand(0, 3);
              this.showScreen(3, 0);
              break;

            case 5:
              this.game.queueCommand(0, 16);
              this.showScreen(16, 0);
              break;

            default:
              break;
          }
          return;
        }

        if (this.screenId == 1)
        {
          // Without a save the list has two lines, so subtracting the offset maps selection 1 onto
          // the branch that index 2 takes with a save.
          int offset = 0;
          if (!this.game.hasSaved)
            offset = 1;

          if (this.selection == 0)
          {
            this.game.resetGame();
            this.game.queueCommand(23, -1);
            return;
          }

          if (this.selection == 1 - offset)
          {
            // Level 0 holds a single race and every other level holds two. Example: level 2 race 0
            // goes on to level 2 race 1 and re-syncs the tuning options; level 2 race 1 goes on to
            // level 3 race 0 and rebuilds predictions.
            this.game.accessRecords(true, false);
            if (this.game.raceIndex == 0 && this.game.level != 0)
            {
              ++this.game.raceIndex;
              this.syncTuneOptions();
            }
            else
            {
              this.game.raceIndex = 0;
              ++this.game.level;
              this.game.buildPredictions(this.game.level);
            }

            this.game.queueCommand(23, -1);
            return;
          }

          if (this.selection == 2 - offset)
          {
            // Time trial sets the mode flag first, then opens level select.
            this.game.timeTrialMode = true;
            this.game.queueCommand(0, 14);
            this.showScreen(14, 0);
            return;
          }

          if (this.selection == 3 - offset)
          {
            this.game.queueCommand(0, 15);
            this.showScreen(15, 0);
            return;
          }
          break;
        }

        if (this.screenId == 2)
        {
          switch (this.selection)
          {
            case 0:
              RaceCanvas.saveFlags[0] = !RaceCanvas.saveFlags[0];
              if (!RaceCanvas.saveFlags[0])
              {
                this.game.sound.stop();
              }

              this.game.accessRecords(false, true);
              break;

            default:
              break;
          }
          return;
        }

        if (this.screenId == 3)
        {
          if (this.selection == 0)
          {
            this.game.queueCommand(0, 12);
            this.showScreen(12, 0);
            return;
          }

          // Any entry other than the first shows message string 90 through command 6, with
          // returnScreen set to 13.
          this.returnScreen = 13;
          this.messageMode = 1;
          this.messageText = RaceCanvas.strings.getString(90);
          this.game.queueCommand(6, -1);
          return;
        }

        if (this.screenId == 4)
        {
          switch (this.selection)
          {
            case 0:
              // Resume puts the game back in the state saved in returnState.
              RaceCanvas.gameState = RaceCanvas.returnState;
              break;

            case 1:
              this.game.startRace();
              break;

            case 2:
              RaceCanvas.saveFlags[0] = !RaceCanvas.saveFlags[0];
              if (!RaceCanvas.saveFlags[0])
              {
                this.game.sound.stop();
              }

              this.game.accessRecords(false, true);
              break;

            case 3:
              // Quitting to the main menu clears time-trial mode and releases the engine's buffers
              // before the menu is shown.
              this.game.timeTrialMode = false;
              this.game.queueCommand(0, 0);
              RaceCanvas.engine.releaseBuffers();
              this.showScreen(0, 0);
              break;

            default:
              break;
          }
          return;
        }

        if (this.screenId == 5)
        {
          switch (this.selection)
          {
            case 0:
              this.game.queueCommand(0, 9);
              this.showScreen(9, 0);
              break;

            case 1:
              this.game.queueCommand(0, 10);
              this.showScreen(10, 0);
              break;

            case 2:
              this.game.queueCommand(0, 11);
              this.showScreen(11, 0);
              break;

            default:
              break;
          }
          return;
        }

        if (this.screenId == 6)
        {
          switch (this.selection)
          {
            case 0:
              // Continue advances through levels up to 8; at level 8 it queues command 20 instead.
              if (this.game.level < 8)
              {
                ++this.game.level;
                this.game.raceIndex = 0;
                this.game.buildPredictions(this.game.level);
                this.game.queueCommand(23, -1);
                break;
              }

              this.game.queueCommand(20, -1);
              break;

            case 1:
              // Retry restarts the level from its first race after calling adjustScores.
              this.game.raceIndex = 0;
              this.game.adjustScores();
              this.game.queueCommand(23, -1);
              break;

            case 2:
              this.game.resetGame();
              this.game.queueCommand(23, -1);
              break;

            case 3:
              this.game.queueCommand(0, 0);
              this.showScreen(0, 0);
              break;

            default:
              break;
          }
          return;
        }

        if (this.screenId == 12)
        {
          // When records exist and recordFlags[0] is clear, select shows message string 90 with
          // returnScreen 12 and then runs checkSession.
          if (this.game.recordCount > 0 && !this.game.recordFlags[0])
          {
            this.returnScreen = 12;
            this.messageText = RaceCanvas.strings.getString(90);
            this.messageMode = 1;
            this.game.queueCommand(6, -1);
            this.checkSession();
            return;
          }
          break;
        }

        if (this.screenId == 14)
        {
          if (this.levelCount > 0)
          {
            // The list index is used directly as the level, since entry i stands for level i.
            this.game.level = this.selection;
            this.game.raceIndex = 0;
            this.game.queueCommand(23, -1);
            return;
          }
          break;
        }

        if (this.screenId == 7)
        {
          switch (this.selection)
          {
            case 0:
              this.game.raceIndex = 0;
              this.game.queueCommand(23, -1);
              break;

            case 1:
              this.game.queueCommand(0, 14);
              this.showScreen(14, 0);
              // This must come after showScreen, because showScreen resets the selection to 0; the
              // level list then opens on the current level.
              this.selection = this.game.level;
              break;

            default:
              break;
          }
          return;
        }

        if (this.screenId == 15)
        {
          if (this.selection == 0)
          {
            this.game.level = 0;
            this.game.raceIndex = 0;
          }
          else
          {
            // Entries after the first alternate between the two races of each level
            --this.selection;
            // Example: selection 4 becomes 3 after the decrement, giving level 3/2 + 1 = 2 and
            // race 3 % 2 = 1. Selection 1 becomes 0, giving level 1 race 0.
            this.game.level = (this.selection / 2 + 1);
            this.game.raceIndex = (this.selection % 2);
          }

          // Predictions are rebuilt only at the first race of a level, the same rule used on the
          // continue path.
          if (this.game.raceIndex == 0)
            this.game.buildPredictions(this.game.level);

          this.game.queueCommand(23, -1);
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Key handler for the tuning screen. Left and right cycle the selected row's option with
   * wrap-around and start that arrow's nudge; up and down cycle through the five rows; select
   * starts the race. Example: a two-option row at value 1 goes to 0 on right.
   */
  public final void handleNavigation(int key)
  {
    switch (key)
    {
      case -4:
      case 54:
        if (this.parameterVals[this.selection] < this.optionCounts[this.selection] - 1)
          ++this.parameterVals[this.selection];
        else
          this.parameterVals[this.selection] = 0;

        this.rightArrowShift = 5;
        return;

      case -3:
      case 52:
        if (this.parameterVals[this.selection] > 0)
          --this.parameterVals[this.selection];
        else
          this.parameterVals[this.selection] = this.optionCounts[this.selection] - 1;

        this.leftArrowShift = 5;
        return;

      case -2:
      case 56:
        if (this.selection < 4)
        {
          ++this.selection;
          return;
        }

        this.selection = 0;
        return;

      case -1:
      case 50:
        if (this.selection > 0)
        {
          --this.selection;
          return;
        }

        this.selection = 4;
        return;

      case 53:
        this.game.startRace();
        break;

      default:
        break;
    }
  }

  // Builds a random id when the first record name is not a known key; the id is not kept
  public final void checkSession()
  {
    Object session = null;
    boolean found = false;

    // The loop compares the first record name with the first optionCount key names and stops at
    // the first match.
    for (int i = 0; i < this.game.optionCount; ++i)
    {
      if (this.game.recordNames[0].equals(this.game.keyNames[i]))
      {
        found = true;
        break;
      }
    }

    if (!found)
    {
      Random random = new Random(System.currentTimeMillis());
      String.valueOf(new StringBuffer().append("p").append(random.nextInt()));
    }
  }

  /**
   * Dispatches on screenId: 16 is the exit prompt, 15 the race list, 0 to 5 the menus (4 drawn
   * over the race view), 6 and 7 the results, 8 to 11 the text pages, 12 and 13 the tables, and
   * any other value the level list.
   */
  public final void paint(Surface surface)
  {
    if (this.screenId == 16)
    {
      RaceCanvas.engine.drawBackground(surface);
      RaceCanvas.whiteFont.drawString(surface.getGraphics(), RaceCanvas.strings.getString(122), 88, 104, 17);
      this.game.drawSoftKeys(surface, RaceCanvas.strings.getString(123), RaceCanvas.strings.getString(124), 16777215);
      return;
    }

    if (this.screenId == 15)
    {
      RaceCanvas.engine.drawBackground(surface);
      this.game.drawSoftKeys(surface, RaceCanvas.strings.getString(61), RaceCanvas.strings.getString(62), 12582912);
      // Rows are 14 pixels apart. Past selection 10 the whole list shifts up 100 pixels, so
      // selection 11 is drawn at 10 + 154 - 100 = 64.
      int scroll = 0;
      if (this.selection > 10)
        scroll = 100;

      for (int i = 0; i < this.menuLines.length; i++)
      {
        if (i == this.selection)
        {
          surface.setColor(16711680);
          surface.fillRect(3, 12 + i * 14 - scroll, 6, 10);
        }
        RaceCanvas.blackFont.drawString(surface.getGraphics(), this.menuLines[i], 10, 10 + i * 14 - scroll, 20);
      }
      return;
    }

    if (this.screenId < 6)
    {
      if (this.screenId == 4)
      {
        RaceCanvas.engine.render(surface);
        this.game.car.draw(surface);
        this.game.drawRaceInfo(surface);
        RaceCanvas.engine.drawMinimap(surface.getGraphics());
        RaceCanvas.whiteFont.drawString(surface.getGraphics(), RaceCanvas.strings.getString(80), 61, 60, 20);
        // The bar sits one pixel above each text row, which starts at 90 + 14 * i. The same
        // pairing is used on the other menu screens.
        surface.drawImage(this.selectionBar, 19, 89 + this.selection * 14);
        for (int i = 0; i < this.menuLines.length; i++)
        {
          if (this.screenId == 4 && i == 2)
          {
            RaceCanvas.whiteFont.drawString(surface.getGraphics(),
                String.valueOf(new StringBuffer().append(this.menuLines[i]).append(" ")
                .append(RaceCanvas.saveFlags[0] ? RaceCanvas.strings.getString(65) : RaceCanvas.strings.getString(66))), 61, 90 + i * 14, 20);
          }
          else
          {
            RaceCanvas.whiteFont.drawString(surface.getGraphics(), this.menuLines[i], 61, 90 + i * 14, 20);
          }
        }
        surface.setColor(0);
        // A black strip at the bottom carries the two soft-key labels, at the left and right
        // edges.
        surface.fillRect(0, 190, 208, 18);
        surface.setColor(16777215);
        RaceCanvas.whiteFont.drawString(surface.getGraphics(), RaceCanvas.strings.getString(61), 2, 206, 36);
        RaceCanvas.whiteFont.drawString(surface.getGraphics(), RaceCanvas.strings.getString(12), 174, 206, 40);
        return;
      }

      RaceCanvas.engine.drawBackground(surface);
      if (RaceCanvas.titleImage != null)
      {
        surface.drawImage(RaceCanvas.titleImage, 22, 8);
      }
      // The left soft key shows string 61. The right soft key shows string 67 on the main menu and
      // string 62 on the other menus.
      this.game.drawSoftKeys(surface, RaceCanvas.strings.getString(61), this.screenId == 0 ? RaceCanvas.strings.getString(67) : RaceCanvas.strings.getString(62), 16777215);
      surface.drawImage(this.selectionBar, 9, 79 + this.selection * 14);
      for (int i = 0; i < this.menuLines.length; i++)
      {
        // The toggle entry gets string 65 or string 66 appended, depending on saveFlags[0].
        if (this.screenId == 2 && i == 0 || this.screenId == 4 && i == 2)
        {
          RaceCanvas.whiteFont.drawString(surface.getGraphics(),
              String.valueOf(new StringBuffer().append(this.menuLines[i]).append(" ")
              .append(RaceCanvas.saveFlags[0] ? RaceCanvas.strings.getString(65) : RaceCanvas.strings.getString(66))), 51, 80 + i * 14, 20);
        }
        else
        {
          RaceCanvas.whiteFont.drawString(surface.getGraphics(), this.menuLines[i], 51, 80 + i * 14, 20);
        }
      }
    }
    else if (this.screenId < 8)
    {
      RaceCanvas.engine.drawBackground(surface);
      this.game.drawSoftKeys(surface, RaceCanvas.strings.getString(61), RaceCanvas.strings.getString(67), 12582912);
      // Results show the running total score, and screen 6 also shows the finishing place below
      // it.
      RaceCanvas.whiteFont.drawString(surface.getGraphics(), String.valueOf(new StringBuffer().append(RaceCanvas.strings.getString(52)).append(" ").append(this.game.totalScore)), 171, 30, 24);
      if (this.screenId == 6)
      {
        // Ordinal suffix for the finishing position
        String space = " ";
        String suffix;
        // Places 1 to 3 use strings 125 to 127, and any other place uses string 128. Place 5, for
        // example, reads string 56, then 5, then string 128.
        if (this.game.finishPosition == 1)
          suffix = String.valueOf(new StringBuffer().append(space).append(RaceCanvas.strings.getString(125)));
        else if (this.game.finishPosition == 2)
          suffix = String.valueOf(new StringBuffer().append(space).append(RaceCanvas.strings.getString(126)));
        else if (this.game.finishPosition == 3)
          suffix = String.valueOf(new StringBuffer().append(space).append(RaceCanvas.strings.getString(127)));
        else
          suffix = String.valueOf(new StringBuffer().append(space).append(RaceCanvas.strings.getString(128)));

        RaceCanvas.whiteFont.drawString(surface.getGraphics(),
            String.valueOf(new StringBuffer().append(RaceCanvas.strings.getString(56)).append(" ").append(this.game.finishPosition).append(suffix)), 171,
            45, 24);
      }
      // Result entries start lower, at y 110, to leave room for the score lines above them.
      surface.drawImage(this.selectionBar, 9, 109 + this.selection * 14);
      for (int i = 0; i < this.menuLines.length; i++)
      {
        RaceCanvas.whiteFont.drawString(surface.getGraphics(), this.menuLines[i], 51, 110 + i * 14, 20);
      }
    }
    else
    {
      if (this.screenId < 12)
      {
        RaceCanvas.engine.drawBackground(surface);
        this.game.drawSoftKeys(surface, "", RaceCanvas.strings.getString(62), 12582912);
        this.paintMenuItems(surface);
        return;
      }

      if (this.screenId == 12)
      {
        RaceCanvas.engine.drawBackground(surface);
        if (this.game.recordFlags[0] || this.game.recordCount == 0)
        {
          this.game.drawSoftKeys(surface, "", RaceCanvas.strings.getString(62), 12582912);
        }
        this.game.headerSprite.drawFrame(surface, 4, 2, 2);
        RaceCanvas.whiteFont.drawText(surface.getGraphics(), RaceCanvas.strings.getString(82), 36, 12);
        this.game.drawTableFrame(surface);
        // Draws up to four rows starting at selection, numbered from 1. With 7 records and
        // selection 3, rows 4 to 7 are shown; with 2 records only two rows are drawn.
        for (int row = this.selection; row < this.selection + Math.min(4, this.game.recordCount); row++)
        {
          // The row of the newest record gets a highlight when highlightNew is set.
          if (this.game.highlightNew && row == this.game.newRecordIndex)
          {
            surface.setColor(12307694);
            surface.getGraphics().fillRect(7, 54 + (row - this.selection) * this.game.rowHeight, 163, this.game.rowHeight - 1);
          }
          RaceCanvas.blackFont.drawText(surface.getGraphics(),
              String.valueOf(new StringBuffer().append(row + 1).append(". ").append(this.game.recordNames[row])),
              10, 56 + this.game.rowHeight * (row - this.selection));
          RaceCanvas.blackFont.drawString(surface.getGraphics(), this.game.formatTime(this.game.recordTimes[row]), 166, 56 + this.game.rowHeight * (row - this.selection), 24);
        }
        // The up arrow is enabled while rows are hidden above, and the down arrow while rows are
        // hidden below, using the same count - 4 limit as handleKeyPress.
        if (this.selection > 0)
          this.arrowEnabled.drawFrame(surface, 85, 196, 1);
        else
          this.arrowDisabled.drawFrame(surface, 85, 196, 1);

        if (this.selection < this.game.recordCount - 4)
        {
          this.arrowEnabled.drawFrame(surface, 85, 201, 0);
          return;
        }
        this.arrowDisabled.drawFrame(surface, 85, 201, 0);
        return;
      }

      if (this.screenId == 13)
      {
        RaceCanvas.engine.drawBackground(surface);
        this.game.drawSoftKeys(surface, "", RaceCanvas.strings.getString(62), 12582912);
        this.game.headerSprite.drawFrame(surface, 4, 2, 2);
        RaceCanvas.whiteFont.drawText(surface.getGraphics(), RaceCanvas.strings.getString(83), 36, 12);
        this.game.drawTableFrame(surface);
        for (int row = this.selection; row < this.selection + Math.min(4, this.scoreCount); row++)
        {
          RaceCanvas.blackFont.drawText(surface.getGraphics(),
              String.valueOf(new StringBuffer().append(row + 1).append(". ").append(this.scoreNames[row])), 10,
              56 + this.game.rowHeight * (row - this.selection));
          RaceCanvas.blackFont.drawString(surface.getGraphics(), this.game.formatTime(this.recordScores[row]), 166, 56 + this.game.rowHeight * (row - this.selection), 24);
        }
        if (this.selection > 0)
          this.arrowEnabled.drawFrame(surface, 85, 196, 1);
        else
          this.arrowDisabled.drawFrame(surface, 85, 196, 1);

        if (this.selection < this.scoreCount - 4)
        {
          this.arrowEnabled.drawFrame(surface, 85, 201, 0);
          return;
        }
        this.arrowDisabled.drawFrame(surface, 85, 201, 0);
        return;
      }

      // The level list is drawn only when levelCount is positive; the selection bar and rows start
      // near the top of the screen at y 30.
      RaceCanvas.engine.drawBackground(surface);
      this.game.drawSoftKeys(surface, RaceCanvas.strings.getString(61), RaceCanvas.strings.getString(62), 12582912);
      if (this.levelCount > 0)
      {
        surface.drawImage(this.selectionBar, 9, 29 + this.selection * 14);
        for (int i = 0; i < this.menuLines.length; i++)
        {
          RaceCanvas.whiteFont.drawString(surface.getGraphics(), this.menuLines[i], 51, 30 + i * 14, 20);
        }
      }
    }
  }

  /**
   * Draws a text page: menuLines[0] is the heading at (10, 10) and the remaining lines are the
   * body below it.
   */
  public final void paintMenuItems(Surface surface)
  {
    int lineHeight = RaceCanvas.blackFont.height + 4;
    // The body needs (lines - 1) * lineHeight + 40 pixels. Anything over 168 pixels scrolls;
    // anything shorter is centred.
    int totalHeight = lineHeight * (this.menuLines.length - 1) + 40;
    int y;
    int index;
    int visibleLines;
    if (totalHeight > 168)
    {
      // Text is taller than the view: scroll from the current selection
      y = 30;
      // The body starts at selection + 1 because index 0 is the heading. Example: lineHeight 16
      // and 12 lines give 11 * 16 + 40 = 216, so the page scrolls 10 lines at a time, and
      // selection can reach 12 - 1 - 10 = 1, matching the limit in handleKeyPress.
      index = this.selection + 1;
      visibleLines = 168 / lineHeight;
      if (this.selection > 0)
        this.arrowEnabled.drawFrame(surface, 85, 196, 1);
      else
        this.arrowDisabled.drawFrame(surface, 85, 196, 1);

      if (this.selection < this.menuLines.length - 1 - visibleLines)
        this.arrowEnabled.drawFrame(surface, 85, 201, 0);
      else
        this.arrowDisabled.drawFrame(surface, 85, 201, 0);
    }
    else
    {
      index = 1;
      // Example: 5 lines give 4 * 16 + 40 = 104, so y = (168 - 104) / 2 + 20 = 52.
      y = (168 - totalHeight >> 1) + 20;
      visibleLines = this.menuLines.length - 1;
    }

    RaceCanvas.whiteFont.drawText(surface.getGraphics(), this.menuLines[0], 10, 10);

    for (int i = 0; i < visibleLines && index < this.menuLines.length; i++)
    {
      RaceCanvas.blackFont.drawText(surface.getGraphics(), this.menuLines[index], 10, y);
      y += lineHeight;
      index++;
    }
  }

  /**
   * Draws the tuning screen: a black bar behind the selected row, the icon frame for that row,
   * then each row's name, its current option and its arrows, 14 pixels apart.
   */
  public final void paintTuning(Surface surface)
  {
    RaceCanvas.engine.drawBackground(surface);
    surface.drawImage(this.tuneBackground, 4, 3);
    surface.getGraphics().setColor(0);
    surface.getGraphics().fillRect(0, 118 + this.selection * 14, 176, 14);
    // The icon sprite has one frame per parameter row, so the selection picks the frame.
    this.tuneIcon.drawFrame(surface, 10, 60, this.selection);
    surface.getGraphics().setClip(0, 0, 176, 208);
    RaceCanvas.whiteFont.drawText(surface.getGraphics(), RaceCanvas.strings.getString(64), 36, 12);
    this.game.drawSoftKeys(surface, RaceCanvas.strings.getString(63), RaceCanvas.strings.getString(62), 12582912);

    for (int i = 0; i < 5; ++i)
    {
      // The selected row is drawn in the plain white font on the black bar; the other rows use the
      // black font.
      if (i != this.selection)
      {
        RaceCanvas.blackFont.drawString(surface.getGraphics(), this.parameterNames[i], 26, 119 + i * 14, 20);
        RaceCanvas.blackFont.drawString(surface.getGraphics(), this.parameterOptions[i][this.parameterVals[i]], 124, 119 + 14 * i, 17);
      }
      else
      {
        RaceCanvas.plainWhiteFont.drawString(surface.getGraphics(), this.parameterNames[i], 26, 119 + i * 14, 20);
        RaceCanvas.plainWhiteFont.drawString(surface.getGraphics(), this.parameterOptions[i][this.parameterVals[i]], 124, 119 + 14 * i, 17);
      }

      // Nudge the arrow of the selected row while its press animation runs
      int shift = 0;
      // Only the selected row consumes the counters, so a counter of 5 shifts that arrow by one
      // pixel for five painted frames.
      if (i == this.selection && this.leftArrowShift > 0)
      {
        --this.leftArrowShift;
        shift = -1;
      }

      surface.drawImage(this.leftArrowImage, 94 + shift, 120 + i * 14);
      shift = 0;
      if (i == this.selection && this.rightArrowShift > 0)
      {
        --this.rightArrowShift;
        shift = 1;
      }

      surface.drawImage(this.rightArrowImage, 146 + shift, 120 + i * 14);
    }
  }

  /**
   * Shows messageText centred on the background; any exception while drawing is swallowed.
   */
  public final void paintMessage(Surface surface)
  {
    try
    {
      RaceCanvas.engine.drawBackground(surface);
      RaceCanvas.whiteFont.drawString(surface.getGraphics(), this.messageText, 88, 104, 17);
      // Mode 2 replaces the soft keys with prompt string 46 at the bottom; other modes show string
      // 79 as the right soft key.
      if (this.messageMode == 2)
      {
        this.game.drawSoftKeys(surface, "", "", 12582912);
        RaceCanvas.plainWhiteFont.drawString(surface.getGraphics(), RaceCanvas.strings.getString(46), 88, 194, 17);
      }
      else
      {
        this.game.drawSoftKeys(surface, "", RaceCanvas.strings.getString(79), 12582912);
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Copies the first of the three car slots for the current level into row 0, and mirrors it into
   * row 2 as 2 minus that value, so slot 0 gives 0 and 2, and slot 1 gives 1 and 1.
   */
  public final void syncTuneOptions()
  {
    this.parameterVals[0] = this.game.carSlots[this.game.level * 3];
    this.parameterVals[2] = 2 - this.game.carSlots[this.game.level * 3];
    // In time trial, rows 1, 3 and 4 are forced to 1, 0 and 0; otherwise they keep their current
    // values.
    if (this.game.timeTrialMode)
    {
      this.parameterVals[1] = 1;
      this.parameterVals[3] = 0;
      this.parameterVals[4] = 0;
    }
  }
}
