/*
 * Drives whole races from level select to a win or loss, then checks the scores and what is saved.
 * Most tests start through Phone.race, which fixes every random roll at 65 and holds the enemy's
 * distance, so the road stays empty of hazards. A test then places things by hand: it appends int
 * arrays to the game's obstacles, props or npcs vectors, or sets GameCanvas fields directly, and
 * waits for the result. Obstacles are laid out as x, y, type, as RulesTest shows. savedRecord
 * reads back the newest record as sound flag, unlocked level and four high scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs from level select through a race to its win or loss, and what the phone keeps of it.
 */
public class RaceTest extends Phone {
    /**
     * These are background colours that screen samples to tell the screens apart, with a separate
     * road colour for each level.
     */
    static final int LEVEL_SELECT_BACK = 0xd87956, LEVEL1_ROAD = 0xd85697, LEVEL2_ROAD = 0xd87b56, MEDAL = 0xd85699;

    @Test
    public void levelSelectCyclesTheUnlockedLevelsAndStartsTheChosenRace() throws Exception {
        // With two levels unlocked, level select cycles between levels 1 and 2 in both directions.
        startAtMenu(record(true, 2, 0, 0, 0, 0));
        press(SELECT);
        waitFor("level select", () -> num("state") == 2 && screen(2, 2) == LEVEL_SELECT_BACK);
        assertEquals(1, num("level"));
        // A 100 by 70 block is captured here. After switching level and allowing two ticks to
        // redraw, the same block must differ.
        int[] missionOne = screen(100, 105, 100, 70);
        press(RIGHT);
        assertEquals(2, num("level"));
        ticks(2);
        assertFalse(Arrays.equals(missionOne, screen(100, 105, 100, 70)));
        press(RIGHT);
        assertEquals(1, num("level"));
        press(LEFT);
        assertEquals(2, num("level"));
        // The right soft key backs out to the menu. Two selects then reopen level select and start
        // level 2, which is still the chosen level.
        press(SOFT_RIGHT);
        waitFor("main menu", () -> num("state") == 6);
        press(SELECT);
        press(SELECT);
        waitFor("level 2 race", () -> num("state") == 3 && num("raceState") == 0 && screen(2, 2) == LEVEL2_ROAD);
    }

    @Test
    public void carSpeedsUpToTheCapBrakesSteersBoostsOnceAndTheClockRunsDown() throws Exception {
        race(1, 1);
        assertEquals(LEVEL1_ROAD, screen(60, 60));
        // ACCELERATE is held down without release, so speed climbs until it reaches 12. Six more
        // ticks prove it stays capped there.
        display().keyPressed(ACCELERATE);
        waitFor("top speed", () -> num("playerSpeed") == 12);
        ticks(6);
        assertEquals(12, num("playerSpeed"));
        release(ACCELERATE);
        // Braking for two ticks must bring the speed below the cap.
        press(BRAKE);
        assertTrue(num("playerSpeed") < 12);
        int x = num("playerX");
        press(STEER_LEFT);
        assertTrue(num("playerX") < x);
        x = num("playerX");
        press(STEER_RIGHT);
        assertTrue(num("playerX") > x);
        set("timeOnes", 1);
        set("timeTens", 6);
        // The clock reads tens 6 and ones 1. One second later it reads ones 10 and tens 5, so the
        // ones count down from 10 rather than from 9.
        waitFor("a second to pass", () -> num("timeOnes") != 1);
        assertEquals(10, num("timeOnes"));
        assertEquals(5, num("timeTens"));
        int speed = num("playerSpeed");
        // A boost lifts speed to 15 and spends the only boost. When it runs out, speed falls back
        // to the value it had before.
        press(BOOST);
        assertEquals(15, num("playerSpeed"));
        assertEquals(0, num("boostCount"));
        waitFor("boost to run out", () -> !flag("boosting"));
        assertEquals(speed, num("playerSpeed"));
        // With no boosts left, the key changes nothing.
        press(BOOST);
        assertFalse(flag("boosting"));
        // Holding steer left drives the car onto slow tiles, which set smoking and cap maxSpeed at
        // 9. Further on, blocking tiles stop it dead and forbid both moving left and accelerating.
        hold(STEER_LEFT, "slow tiles", () -> flag("smoking"));
        assertEquals(9, num("maxSpeed"));
        hold(STEER_LEFT, "blocking tiles", () -> !flag("canMoveLeft"));
        assertEquals(0, num("playerSpeed"));
        assertFalse(flag("canAccelerate"));
    }

    @Test
    public void roadItemsWeaponsAndTrafficActOnTheCar() throws Exception {
        race(3, 3);
        Vector obstacles = (Vector) get("obstacles");
        Vector props = (Vector) get("props");
        set("timeOnes", 10);
        set("timeTens", 5);
        // An obstacle of type 2 is placed under the car at x 80, y 160. Taking it removes it and
        // raises the tens from 5 to 6.
        int[] clock = {80, 160, 2};
        obstacles.addElement(clock);
        waitFor("clock taken", () -> !obstacles.contains(clock));
        assertEquals(6, num("timeTens"));
        set("boostCount", 0);
        set("boostGaugeFrame", 1);
        set("boostTime", 0);
        // Type 5 refills a boost: with none left, it gives back one and sets boostTime to 18.
        int[] refill = {80, 160, 5};
        obstacles.addElement(refill);
        waitFor("refill taken", () -> !obstacles.contains(refill));
        assertEquals(1, num("boostCount"));
        assertEquals(18, num("boostTime"));
        // A type 6 obstacle at x 90, overlapping the car's right, pushes the car to x 70. It is
        // then removed and the car is recentred.
        int[] roadblock = {90, 170, 6};
        obstacles.addElement(roadblock);
        waitFor("pushed clear of the roadblock", () -> num("playerX") == 70);
        obstacles.removeElement(roadblock);
        set("playerX", 80);
        set("playerSpeed", 8);
        // A type 1 prop ahead at y 150 stops a car moving at 8, and the prop itself is moved up to
        // y 130.
        int[] box = {80, 150, 1, 70, 103, 1};
        props.addElement(box);
        waitFor("stopped by the box", () -> num("playerSpeed") == 0);
        assertEquals(130, box[1]);
        props.removeElement(box);
        set("playerSpeed", 10);
        Vector npcs = (Vector) get("npcs");
        // A traffic car of type 0 ahead slows the player from 10 to 5.
        int[] car = {80, 150, 0, 6};
        npcs.addElement(car);
        waitFor("slowed by traffic", () -> num("playerSpeed") == 5);
        npcs.removeElement(car);
        set("playerX", 80);
        // A type 2 prop lowers maxSpeed to 11, so held acceleration now stops at 11 instead of 12.
        props.addElement(new int[] {80, 160, 2, 70, 103, 1});
        waitFor("nails", () -> num("maxSpeed") == 11);
        display().keyPressed(ACCELERATE);
        waitFor("capped speed", () -> num("playerSpeed") == 11);
        ticks(6);
        assertEquals(11, num("playerSpeed"));
        release(ACCELERATE);
    }

    @Test
    public void threeHitsWinScoreTheSecondsLeftSaveAndStartTheNextLevel() throws Exception {
        race(1, 1);
        set("highScores", new int[] {50, 40, 30, 20});
        hitEnemyThreeTimes();
        waitFor("win", () -> num("raceState") == 1);
        set("timeTens", 5);
        set("timeOnes", 6);
        // The clock is changed while the result shows. The asserted score of 45 comes from the
        // clock after this change, not from the time left at the third hit.
        waitFor("medal", () -> num("resultY") == 65 && screen(85, 125) == MEDAL);
        waitFor("next level", () -> num("level") == 2 && !flag("needsInit"));
        assertEquals(45, ints("levelScores")[0]);
        assertEquals(45, num("totalScore"));
        // 45 slots in between 50 and 40, and the lowest score, 20, drops out.
        assertArrayEquals(new int[] {50, 45, 40, 30}, ints("highScores"));
        // The saved record holds sound on, then unlocked level raised from 1 to 2, then the four
        // new high scores.
        assertArrayEquals(new int[] {1, 2, 50, 45, 40, 30}, savedRecord());
        assertEquals(0, num("raceState"));
        waitFor("level 2 road", () -> screen(2, 2) == LEVEL2_ROAD);
    }

    @Test
    public void winningAnEarlierLevelAgainKeepsTheLaterLevelsUnlocked() throws Exception {
        // Winning level 1 with three levels unlocked moves on to level 2. It must keep
        // unlockedLevel at 3 both in memory and in the store.
        race(3, 1);
        hitEnemyThreeTimes();
        waitFor("next level", () -> num("level") == 2 && !flag("needsInit"));
        assertEquals(3, num("unlockedLevel"));
        assertEquals(3, savedRecord()[1]);
    }

    @Test
    public void winningTheLastLevelReturnsToTheMenu() throws Exception {
        // Level 4 has no next level, so a win returns to menu page 0 with unlockedLevel still 4.
        race(4, 4);
        hitEnemyThreeTimes();
        waitFor("main menu", () -> num("state") == 6 && num("menuPage") == 0);
        assertEquals(4, num("unlockedLevel"));
    }

    @Test
    public void clockEnemyEscapeOrMineLoseAndTheSoftKeysRetryOrLeave() throws Exception {
        race(1, 1);
        set("timeOnes", 2);
        set("timeTens", 1);
        // Loss by clock: the time runs out from tens 1, ones 2, and raceState 2 marks the loss.
        // The soft keys are pressed only once resultTicks reaches 30.
        waitFor("time up", () -> num("raceState") == 2 && num("resultTicks") >= 30);
        // The right soft key retries, restarting the level at its intro with tens back at 10.
        press(SOFT_RIGHT);
        waitFor("retry", () -> num("raceState") == 0 && !flag("needsInit"));
        assertEquals(10, num("timeTens"));
        press(FIVE);
        set("enemyY", -8000);
        // Loss by escape: the enemy has been moved far ahead to y -8000.
        waitFor("enemy got away", () -> num("raceState") == 2);
        press(SOFT_RIGHT);
        waitFor("retry", () -> num("raceState") == 0 && !flag("needsInit"));
        press(FIVE);
        ((Vector) get("props")).addElement(new int[] {80, 160, 3, 70, 103, 1});
        // Loss by a type 3 prop under the car, which sets playerExploding.
        waitFor("mine", () -> flag("playerExploding") && num("raceState") == 2);
        waitFor("prompt", () -> num("resultTicks") >= 30);
        // Music keeps playing through the loss prompt and drops to PREFETCHED only when the left
        // soft key leaves for the menu.
        assertEquals(Player.STARTED, musicState());
        press(SOFT_LEFT);
        waitFor("main menu", () -> num("state") == 6);
        assertEquals(Player.PREFETCHED, musicState());
    }

    @Test
    public void soundUnlockedLevelAndScoresSurviveARestart() throws Exception {
        startAtMenu();
        // The store starts empty. Down and select turn sound off; up wraps back to entry 0, whose
        // select opens level select, and the next select starts level 1.
        press(DOWN);
        press(SELECT);
        press(UP);
        press(SELECT);
        press(SELECT);
        waitFor("race", () -> num("state") == 3 && !flag("needsInit"));
        press(FIVE);
        hitEnemyThreeTimes();
        waitFor("next level", () -> num("level") == 2);
        int total = num("totalScore");
        assertTrue(total > 0);
        // restart keeps the record store, so the relaunched game loads sound off, level 2 and this
        // total as the top score, with the rest 0.
        restart();
        waitFor("main menu", () -> num("state") == 6);
        assertFalse(flag("soundOn"));
        assertEquals(2, num("unlockedLevel"));
        assertArrayEquals(new int[] {total, 0, 0, 0}, ints("highScores"));
    }
}
