/*
 * Checks that answering yes to the exit question stops the game loop and clears the MIDlet's
 * static instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void yesOnTheExitQuestionEndsTheMidlet() throws Exception {
        RaceCanvas game = Game.start();
        Game.press(-1);
        Game.press(-5);
        assertEquals(16, game.screen.screenId);
        Game.press(-5);
        assertFalse(game.running);
        // The loop ends on another thread, so this polls for up to 50 × 20 ms.
        for (int i = 0; i < 50 && AustralianSafari.instance != null; i++)
            Thread.sleep(20);
        assertNull("the game loop ends and quits the MIDlet", AustralianSafari.instance);
    }
}
