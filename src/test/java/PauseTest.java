import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause menu and the race music.
 */
public class PauseTest extends Phone {
    static final int PAUSE_MENU = 0x56d8a9;

    @Test
    public void pauseMenuResumesSwitchesSoundShowsHelpAndQuitsThroughThePrompt() throws Exception {
        race(1, 1);
        // The left soft key pauses the race into state 7.
        press(SOFT_LEFT);
        waitFor("pause menu", () -> num("state") == 7 && screen(150, 130) == PAUSE_MENU);
        press(UP);
        assertEquals(0, num("pauseIndex"));
        // Entry 0 resumes the race, back in state 3.
        press(SELECT);
        assertEquals(3, num("state"));
        press(SOFT_LEFT);
        press(DOWN);
        // Entry 1 toggles sound. Turning it off drops the music Player to PREFETCHED, and turning
        // it on starts it again.
        press(SELECT);
        assertFalse(flag("soundOn"));
        assertEquals(Player.PREFETCHED, musicState());
        press(SELECT);
        assertTrue(flag("soundOn"));
        assertEquals(Player.STARTED, musicState());
        press(DOWN);
        // Entry 2 opens help inside the pause menu. The arrows still turn its pages, and the right
        // soft key closes it.
        press(SELECT);
        assertTrue(flag("pauseHelpShown"));
        press(RIGHT);
        assertEquals(1, num("helpPage"));
        press(SOFT_RIGHT);
        assertFalse(flag("pauseHelpShown"));
        press(DOWN);
        press(DOWN);
        assertEquals(3, num("pauseIndex"));
        // Entry 3 opens the quit prompt, state 8. Here the right soft key restarts the level at
        // its intro, and the left soft key, tried on the next pass, leaves for the main menu.
        press(SELECT);
        assertEquals(8, num("state"));
        press(SOFT_RIGHT);
        waitFor("level restart", () -> num("state") == 3 && num("raceState") == 0 && !flag("needsInit"));
        // Key 5 starts the restarted race before it is paused again.
        press(FIVE);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(8, num("state"));
        press(SOFT_LEFT);
        waitFor("main menu", () -> num("state") == 6);
    }

    @Test
    public void raceMusicFollowsTheStarKeyAndStopsWhileTheGameIsHidden() throws Exception {
        race(1, 1);
        assertEquals(Player.STARTED, musicState());
        // The star key toggles soundOn during the race, and the Player's state follows a little
        // later, hence waitFor.
        press(STAR);
        waitFor("music to stop", () -> !flag("soundOn") && musicState() == Player.PREFETCHED);
        press(STAR);
        waitFor("music to start", () -> flag("soundOn") && musicState() == Player.STARTED);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the canvas, as a phone call would. The game drops to
        // the pause menu and the music stops.
        display.setCurrent(new Form("Incoming call"));
        waitFor("game hidden", () -> num("state") == 7 && musicState() == Player.PREFETCHED);
        // Once the canvas is back, the hidden flag clears and the music plays again.
        display.setCurrent(canvas);
        waitFor("game shown", () -> !flag("hidden") && musicState() == Player.STARTED);
        Player music = music();
        // A one-element array lets the lambda keep the previous media time between polls. A drop
        // in time means the looping music wrapped to its start.
        long[] lastTime = {0};
        waitFor("music to start over", () -> {
            long time = music.getMediaTime();
            boolean over = time < lastTime[0];
            lastTime[0] = time;
            return over;
        });
        // The Player is still STARTED two ticks after the wrap, so looping carries on after the
        // game was hidden.
        ticks(2);
        assertEquals(Player.STARTED, music.getState());
    }
}
