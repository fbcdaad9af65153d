/*
 * Drives the menu screens of the shared canvas with simulated key presses. The tests check which
 * screen each entry opens, wrapping of the selection, back navigation, saving of the sound choice,
 * help scrolling, the best-times table and time formatting. Keys -1 and -2 move the selection up
 * and down with wrap-around. On the main menu, -5, -6 and 53 all select, and -7 goes back. Each
 * test starts from the main menu set by the @Before method, because state stays on the one canvas
 * that Game.start keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    RaceCanvas game;

    @Before
    public void mainMenu() throws Exception {
        game = Game.start();
        Game.mainMenu();
    }

    @Test
    public void mainMenuWrapsAndEachEntryOpensItsScreen() throws Exception {
        assertEquals(0, RaceCanvas.gameState);
        assertEquals(6, Game.lines().length);
        Game.press(-1);
        assertEquals(5, game.screen.selection);
        Game.press(-2);
        assertEquals(0, game.screen.selection);
        // opens[i] is the screen that main entry i opens; the select key changes per entry.
        int[] opens = {1, 2, 5, 8, 3, 16};
        int[] selectKeys = {-5, -6, 53, -5, -6, 53};
        for (int entry = 0; entry < 6; entry++) {
            for (int i = 0; i < entry; i++)
                Game.press(-2);
            Game.press(selectKeys[entry]);
            assertEquals(opens[entry], game.screen.screenId);
            // The next pass counts from entry 0 again, so going back must leave the main menu on
            // its first entry.
            Game.press(-7);
            assertEquals(0, game.screen.screenId);
        }
        Game.press(-7);
        assertEquals("the right soft key on the main menu asks to exit", 16, game.screen.screenId);
    }

    @Test
    public void rightSoftKeyGoesBackOneScreen() {
        // Entry 2 opens screen 5, whose second entry opens screen 10; each -7 steps back one
        // screen.
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        assertEquals(10, game.screen.screenId);
        Game.press(-7);
        assertEquals(5, game.screen.screenId);
        Game.press(-7);
        assertEquals(0, game.screen.screenId);
        // Play, then its second entry, the choose-level screen; back returns to Play.
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        assertEquals(14, game.screen.screenId);
        Game.press(-7);
        assertEquals(1, game.screen.screenId);
    }

    @Test
    public void soundToggleIsSavedAndLoaded() {
        Game.press(-2);
        Game.press(-5);
        boolean before = RaceCanvas.saveFlags[0];
        // Both -5 and the right key -4 flip the flag.
        Game.press(-5);
        assertEquals(!before, RaceCanvas.saveFlags[0]);
        Game.press(-4);
        assertEquals(before, RaceCanvas.saveFlags[0]);
        Game.press(-5);
        // The flag is set back in memory after the third flip, so the loaded value proves the flip
        // was written to the store.
        RaceCanvas.saveFlags[0] = before;
        game.accessRecords(true, false);
        assertEquals("the choice comes back from the record store", !before, RaceCanvas.saveFlags[0]);
    }

    @Test
    public void helpTextsScrollAndShowTheKeys() throws Exception {
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        Game.press(-5);
        assertEquals(9, game.screen.screenId);
        assertEquals("How to play", Game.lines()[0]);
        int last = -1;
        // Presses down until the selection stops changing, which is the last top line that
        // scrolling allows.
        while (game.screen.selection != last) {
            last = game.screen.selection;
            Game.press(-2);
        }
        assertTrue("a long text scrolls", last > 0);
        // With a font height of 12, 168 / 16 = 10 lines fit, so the last top line is the line
        // count minus 1 minus 10.
        int visible = 168 / (RaceCanvas.blackFont.height + 4);
        assertEquals(Game.lines().length - 1 - visible, last);
        // a text taller than the view by less than a line
        String[] text = new String[128 / (RaceCanvas.blackFont.height + 4) + 2];
        java.util.Arrays.fill(text, "line");
        java.lang.reflect.Field lines = MenuScreen.class.getDeclaredField("menuLines");
        lines.setAccessible(true);
        lines.set(game.screen, text);
        game.screen.selection = 0;
        // Only draws it; the test fails if drawing throws.
        game.render(new Surface(javax.microedition.lcdui.Image.createImage(176, 208)));
        Game.press(-7);
        // The second help entry lists the controls with their key labels.
        Game.press(-2);
        Game.press(-5);
        String controls = String.join(" ", Game.lines());
        assertTrue(controls, controls.contains("<4>") && controls.contains("<6>") && controls.contains("<5>"));
        Game.press(-7);
        Game.press(-1);
        Game.press(-5);
        assertEquals(11, game.screen.screenId);
        assertEquals("Tips", Game.lines()[0]);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        for (int i = 0; i < 3; i++)
            Game.press(-2);
        Game.press(-5);
        assertEquals(8, game.screen.screenId);
        assertTrue(String.join(" ", Game.lines()).contains("Version 1.0.0"));
    }

    @Test
    public void bestTimesTableShowsTheMessageAndComesBack() {
        // Entry 4 opens screen 3, whose first entry opens the table of 9 records.
        for (int i = 0; i < 4; i++)
            Game.press(-2);
        Game.press(-5);
        Game.press(-5);
        assertEquals(12, game.screen.screenId);
        assertEquals(9, game.recordCount);
        // No time is stored for level 0, and it shows as dashes.
        assertEquals("-:--.--", game.formatTime(game.recordTimes[0]));
        Game.press(-5);
        assertEquals(6, RaceCanvas.gameState);
        assertEquals(RaceCanvas.strings.getString(90), game.screen.messageText);
        Game.press(53);
        assertEquals(0, RaceCanvas.gameState);
        assertEquals(12, game.screen.screenId);
    }

    @Test
    public void playOffersContinueOnlyWithASavedGame() throws Exception {
        // The flag decides whether Continue is listed, and it is cleared at the end because the
        // canvas is shared.
        game.hasSaved = false;
        Game.press(-5);
        assertEquals(2, Game.lines().length);
        Game.press(-7);
        game.hasSaved = true;
        Game.press(-5);
        assertEquals(3, Game.lines().length);
        assertEquals("Continue", Game.lines()[1]);
        game.hasSaved = false;
    }

    @Test
    public void exitNoReturnsToTheMainMenu() {
        Game.press(-1);
        Game.press(-5);
        assertEquals(16, game.screen.screenId);
        // -7 answers no, and the game keeps running.
        Game.press(-7);
        assertEquals(0, game.screen.screenId);
        assertTrue(game.running);
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() {
        // 65070 ms is 1 minute, 5 seconds and 70 ms, which is 7 hundredths.
        assertEquals("1:05.07", game.formatTime(65070));
        assertEquals("0:59.99", game.formatTime(59990));
        assertNotEquals(game.formatTime(1000), game.formatTime(0));
        // 600000 ms is ten minutes, so the minutes part must not start with 0.
        assertFalse(game.formatTime(600000).startsWith("0"));
    }
}
