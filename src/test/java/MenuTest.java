/*
 * Drives the menu screens with Phone's key presses and checks each step two ways: by reading
 * GameCanvas fields by name and by sampling screen pixels against the background colours declared
 * below. Each test starts a fresh game through start or startAtMenu, so the records passed in
 * decide the sound flag, unlocked level and high scores that the menu loads. Fields such as
 * menuIndex, menuPage and helpPage are read as soon as press returns. press waits for the key to
 * be down and then for two ticks, so the game has already acted on the key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs from the splash to the main menu and its pages.
 */
public class MenuTest extends Phone {
    /**
     * These are the expected 0xRRGGBB colours of sampled pixels, which screen returns with alpha
     * masked off. HELP_BACK is also what the high scores page shows at the same point.
     */
    static final int MENU_BACK = 0xd8bc56, HELP_BACK = 0x5661d8, ABOUT_BACK = 0xb156d8, SPLASH = 0xd85656;

    @Test
    public void startShowsSplashThenLoadsTheNewestSavedRecordAndOpensTheMenu() throws Exception {
        // Two records are stored, and the asserts expect the second one (sound off, level 3) to be
        // loaded, since it was added last.
        start(record(true, 1, 9, 8, 7, 6), record(false, 3, 70, 50, 30, 10));
        waitFor("splash", () -> num("state") == 0 && screen(104, 104) == SPLASH);
        waitFor("main menu", () -> num("state") == 6 && screen(2, 2) == MENU_BACK);
        assertFalse(flag("soundOn"));
        assertEquals(3, num("unlockedLevel"));
        assertArrayEquals(new int[] {70, 50, 30, 10}, ints("highScores"));
    }

    @Test
    public void upAndDownWrapThroughTheSixEntriesAndSelectOpensOne() throws Exception {
        startAtMenu();
        // Up from entry 0 wraps to entry 5, the last of six, and down from 5 wraps back to 0.
        press(UP);
        assertEquals(5, num("menuIndex"));
        press(DOWN);
        assertEquals(0, num("menuIndex"));
        press(DOWN);
        assertEquals(1, num("menuIndex"));
        // This is the second down, which lands on entry 2, and selecting it opens menu page 2.
        press(DOWN);
        press(SELECT);
        assertEquals(2, num("menuPage"));
    }

    @Test
    public void soundEntryFlipsTheSoundSetting() throws Exception {
        startAtMenu();
        press(DOWN);
        // With no stored record, selecting entry 1 leaves soundOn false. Key 5 then flips it to
        // true, so 5 acts as a second select key.
        press(SELECT);
        assertFalse(flag("soundOn"));
        press(FIVE);
        assertTrue(flag("soundOn"));
    }

    @Test
    public void helpTurnsItsFourPagesWithEveryArrowAndGoesBack() throws Exception {
        startAtMenu();
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitFor("help page", () -> screen(2, 100) == HELP_BACK);
        // Each pair is a key and the help page expected after it. Down and right go forward, up
        // and left go back, and both ends wrap across pages 0 to 3; for example, left from 0 gives
        // 3.
        int[][] turns = {{DOWN, 1}, {RIGHT, 2}, {UP, 1}, {LEFT, 0}, {LEFT, 3}, {RIGHT, 0}, {UP, 3}, {DOWN, 0}};
        for (int[] turn : turns) {
            press(turn[0]);
            assertEquals(turn[1], num("helpPage"));
        }
        press(SOFT_RIGHT);
        assertEquals(0, num("menuPage"));
        waitFor("main menu", () -> screen(2, 100) == MENU_BACK);
    }

    @Test
    public void aboutPageOpensAndGoesBack() throws Exception {
        startAtMenu();
        // Three ups from entry 0 wrap through 5 and 4 to entry 3, which opens menu page 3.
        press(UP);
        press(UP);
        press(UP);
        press(SELECT);
        waitFor("about page", () -> num("menuPage") == 3 && screen(2, 100) == ABOUT_BACK);
        press(SOFT_RIGHT);
        waitFor("main menu", () -> num("menuPage") == 0 && screen(2, 100) == MENU_BACK);
    }

    @Test
    public void highScoresPageListsTheSavedTotalsAndGoesBack() throws Exception {
        startAtMenu(record(true, 1, 80, 60, 40, 20));
        // Two ups wrap to entry 4, which opens page 1, the list of saved totals.
        press(UP);
        press(UP);
        press(SELECT);
        waitFor("high scores", () -> num("menuPage") == 1 && screen(2, 100) == HELP_BACK);
        assertArrayEquals(new int[] {80, 60, 40, 20}, ints("highScores"));
        press(SOFT_RIGHT);
        assertEquals(0, num("menuPage"));
    }

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() throws Exception {
        startAtMenu();
        // The thread is taken before exit is chosen, so the test can watch that same thread end.
        Thread loop = (Thread) get("thread");
        press(UP);
        // The key is sent straight to the display because press would go on to wait for ticks, and
        // ticks stop once the loop has ended.
        display().keyPressed(SELECT);
        waitFor("game loop to end", () -> !loop.isAlive());
        waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof huntMIDlet));
    }
}
