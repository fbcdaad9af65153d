/*
 * Plays the championship and time-trial flows on the one canvas that Game starts once per JVM.
 * Menus are driven with simulated key presses and frames, and the tests check scores, unlocks,
 * saves and records. Each test begins at the main menu through the @Before method, because state
 * from earlier tests stays on that shared canvas. Some tests use the select and race helpers to
 * play whole screens. Others set fields directly and call finishRace, adjustScores,
 * buildPredictions or accessRecords to check the bookkeeping without driving. Here
 * accessRecords(false, true) writes the record store and accessRecords(true, false) loads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ChampionshipTest {

    RaceCanvas game;

    /**
     * Game.start builds the MIDlet only on its first call, so this only puts the shared canvas
     * back on its main menu.
     */
    @Before
    public void mainMenu() throws Exception {
        game = Game.start();
        Game.mainMenu();
    }

    /** From the tuning screen through the race to what follows it. */
    void race() {
        // A race picked from a menu can still be in state 23, and one more frame moves it on to
        // tuning.
        Game.frames(RaceCanvas.gameState == 23 ? 1 : 0);
        assertEquals(RaceCanvas.TUNING, RaceCanvas.gameState);
        // Key -5 leaves tuning, and drive gives up after 3000 frames, so the check below fails if
        // the car never finishes.
        Game.press(-5);
        Game.drive(3000);
        assertFalse(game.racing());
    }

    /**
     * Counts entry moves down from whichever entry is selected now, then selects it and lets one
     * frame pass.
     */
    void select(int entry) {
        for (int i = 0; i < entry; i++)
            Game.press(-2);
        Game.press(-5);
        Game.frames(1);
    }

    @Test
    public void prologueAndBothRacesOfStageOneEndOnTheResults() throws Exception {
        // Play, then its first entry, which starts a championship with the prologue at level 0.
        select(0);
        select(0);
        race();
        assertEquals(6, game.screen.screenId);
        assertEquals(0, game.level);
        assertTrue(game.finishPosition >= 1 && game.finishPosition <= 6);
        // Only the prologue has been raced, so the total is exactly the points for its finishing
        // position.
        assertEquals(RaceCanvas.POINTS[game.finishPosition - 1], game.totalScore);
        assertTrue(game.hasSaved);
        assertEquals(2, game.levelsUnlocked);
        int afterPrologue = game.totalScore;
        // Entry 0 of the results goes on to race 0 of level 1.
        select(0);
        assertEquals(1, game.level);
        race();
        assertEquals("race 1 of the stage follows race 0", 1, game.raceIndex);
        int firstRace = game.stageTime;
        race();
        assertEquals(6, game.screen.screenId);
        assertTrue(game.stageTime > firstRace);
        // The stage's points are added once, on top of the prologue's.
        assertEquals(afterPrologue + game.stagePoints, game.totalScore);
        assertEquals(RaceCanvas.POINTS[game.finishPosition - 1], game.stagePoints);

        // Entry 1 of the results retries the stage from race 0.
        select(1);
        assertEquals("retry takes back the stage's points", afterPrologue, game.totalScore);
        assertEquals(0, game.raceIndex);
        assertEquals(RaceCanvas.TUNING, RaceCanvas.gameState);
    }

    @Test
    public void resultsOfferNewGameAndMainMenu() {
        game.level = 3;
        game.totalScore = 40;
        // Opening the results screen directly with a score already set makes the reset by entry 2
        // visible.
        game.showMenu(6);
        select(2);
        assertEquals(0, game.level);
        assertEquals(0, game.totalScore);
        assertEquals(RaceCanvas.TUNING, RaceCanvas.gameState);
        game.showMenu(6);
        select(3);
        assertEquals(0, RaceCanvas.gameState);
        assertEquals(0, game.screen.screenId);
    }

    @Test
    public void theChampionshipEndsAfterStageEight() throws Exception {
        // savedGame holds level, race index, total score and stage time; race 0 of stage 8 is
        // done, so Continue leads to its race 1.
        game.savedGame = new int[] {8, 0, 50, 70000};
        game.hasSaved = true;
        game.accessRecords(false, true);
        select(0);
        // Continue is entry 1 of Play because hasSaved adds it.
        select(1);
        assertEquals(8, game.level);
        assertEquals(1, game.raceIndex);
        race();
        assertEquals(6, game.screen.screenId);
        assertFalse("nothing is left to continue", game.hasSaved);
        // After the last stage, entry 0 shows the final score as a message in state 6 instead of a
        // next stage.
        select(0);
        assertEquals(6, RaceCanvas.gameState);
        assertEquals("Final score " + game.totalScore, game.screen.messageText);
        Game.press(53);
        assertEquals(0, RaceCanvas.gameState);
        assertEquals(0, game.screen.screenId);
        select(0);
        assertEquals(2, Game.lines().length);
    }

    @Test
    public void continueGoesOnAfterTheSavedRaceAlsoAfterARestart() {
        game.savedGame = new int[] {2, 0, 18, 31000};
        game.hasSaved = true;
        game.levelsUnlocked = 3;
        game.accessRecords(false, true);
        // the game started again: start-up loads the record store
        game.level = 0;
        game.hasSaved = false;
        game.levelsUnlocked = 0;
        game.accessRecords(true, false);
        assertTrue(game.hasSaved);
        assertEquals(3, game.levelsUnlocked);
        select(0);
        select(1);
        assertEquals(2, game.level);
        assertEquals(1, game.raceIndex);
        assertEquals(18, game.totalScore);
        assertEquals(31000, game.stageTime);
        assertEquals(RaceCanvas.TUNING, RaceCanvas.gameState);
        game.showMenu(0);
        // Race index 1 means the stage was finished, so Continue opens the next stage at race 0.
        game.savedGame = new int[] {2, 1, 30, 62000};
        game.accessRecords(false, true);
        select(0);
        select(1);
        assertEquals("the stage after a finished one", 3, game.level);
        assertEquals(0, game.raceIndex);
    }

    @Test
    public void timeTrialKeepsOnlyABetterTime() throws Exception {
        game.levelsUnlocked = 3;
        select(0);
        // Up wraps from the first Play entry to the last, which opens the choose-level screen with
        // one line per unlocked level.
        Game.press(-1);
        Game.press(-5);
        assertEquals(14, game.screen.screenId);
        assertEquals(3, Game.lines().length);
        int[] braking = {60, 120, 0};
        int[] times = new int[3];
        for (int run = 0; run < 3; run++) {
            // The first run picks level 1 from the list; later runs use entry 0 of the time-trial
            // results, which races the same level again.
            if (run == 0)
                select(1);
            else
                select(0);
            assertEquals(1, game.level);
            Game.press(-5);
            Game.frames(60);
            // Key 53 is held for braking[run] frames, so the runs differ only in that 60, 120 and
            // 0 frames of holding.
            game.keyPressed(53);
            Game.frames(braking[run]);
            game.keyReleased(53);
            Game.drive(3000);
            assertEquals(7, game.screen.screenId);
            times[run] = game.raceTime;
        }
        // Run 1 is slower and run 2 faster than run 0, so the stored record must be run 2's and
        // flagged as new.
        assertTrue(times[1] > times[0] && times[2] < times[0]);
        assertEquals(times[2], game.recordTimes[1]);
        assertTrue(game.highlightNew);
        assertEquals(1, game.newRecordIndex);
        select(1);
        assertEquals(14, game.screen.screenId);
        assertEquals("choose level starts at the last one", 1, game.screen.selection);
        game.recordTimes[1] = 0;
        game.accessRecords(true, false);
        assertEquals("the record is saved", times[2], game.recordTimes[1]);
    }

    @Test
    public void slowerTimeTrialLeavesTheRecordAndItsHighlight() {
        game.timeTrialMode = true;
        game.level = 4;
        game.recordTimes[4] = 40000;
        game.raceTime = 41000;
        // 41000 is slower than the record of 40000 and changes nothing; 39000 then replaces it.
        game.finishRace();
        assertEquals(40000, game.recordTimes[4]);
        assertFalse(game.highlightNew);
        game.raceTime = 39000;
        game.finishRace();
        assertEquals(39000, game.recordTimes[4]);
        assertTrue(game.highlightNew);
        assertEquals(4, game.newRecordIndex);
    }

    @Test
    public void positionAndPointsAgainstThePredictionsAndRetryUndoesThem() {
        game.timeTrialMode = false;
        game.level = 3;
        game.raceIndex = 1;
        game.totalScore = 20;
        game.levelsUnlocked = 7;
        game.predictions = new int[] {50000, 60000, 70000, 80000, 90000};
        game.stageTime = 30000;
        game.raceTime = 35000;
        // Stage total 30000 + 35000 = 65000 beats the rivals at 70000, 80000 and 90000 but not
        // 50000 or 60000, so third place; 26 - 20 gives the 6 points for third.
        game.finishRace();
        assertEquals(3, game.finishPosition);
        assertEquals(26, game.totalScore);
        assertEquals("unlocking never goes back", 7, game.levelsUnlocked);
        assertArrayEquals(new int[] {3, 1, 26, 65000}, game.savedGame);
        // Undoes the stage's points, as a retry does.
        game.adjustScores();
        assertEquals(20, game.totalScore);
        game.stageTime = 0;
        game.raceTime = 95000;
        // 95000 is slower than all five rivals, so sixth.
        game.finishRace();
        assertEquals(6, game.finishPosition);
        game.level = 6;
        game.stageTime = 0;
        game.raceTime = 40000;
        // At level 6, 40000 beats every rival, giving first place and raising unlocked levels to
        // 8, two above the level.
        game.finishRace();
        assertEquals(1, game.finishPosition);
        assertEquals(8, game.levelsUnlocked);
    }

    @Test
    public void rivalTimesGrowFromTheLevelsOwnFigure() {
        for (int level = 0; level < 9; level++) {
            game.buildPredictions(level);
            // Each level has three carSlots entries; entries 1 and 2 are the base time and gap in
            // seconds, so with base 50 and gap 10 rival 2 lies in [70000, 80000).
            int base = game.carSlots[level * 3 + 1] * 1000, gap = game.carSlots[level * 3 + 2] * 1000;
            for (int i = 0; i < 5; i++) {
                assertTrue(game.predictions[i] >= base + i * gap);
                assertTrue(game.predictions[i] < base + (i + 1) * gap);
            }
        }
    }
}
