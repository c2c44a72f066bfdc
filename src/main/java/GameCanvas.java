/*
 * Runs a four-level top-down chase game on a full-screen canvas: the player's car must ram a
 * fleeing enemy car three times before a two-digit countdown reaches zero or the enemy gets too
 * far ahead. One thread in run() advances the current state each tick (intro timers, clock,
 * scrolling, spawning, enemy speed and tile-based movement limits), applies any held key through
 * handleKey, then forces a synchronous repaint. paint() does more than draw: on entering a state
 * it loads that state's assets through the needsInit flag, and during a race it resolves
 * collisions with obstacles, dropped props and traffic and runs the win and loss bookkeeping. The
 * two methods share all fields and rely on serviceRepaints running paint between updates. Unlocked
 * level, music flag and high scores persist in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Being its own Runnable lets startThread run the game loop on a separate thread while the
 * platform delivers paint, key and visibility callbacks. Key callbacks only record keyDown and
 * keyCode; run() acts on them on its next tick, so every gameplay change happens on the loop
 * thread or inside paint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Record store name passed to openRecordStore, which refuses names longer than 32 characters;
     * this one is well inside that limit.
     */
    private String recordStoreName = "huntdata";
    private huntMIDlet midlet;
    /**
     * Music flag, saved as the first field of every record. The star key and the pause menu flip
     * it and also call soundPlayer; the main-menu entry flips only the flag.
     */
    private boolean soundOn;
    /**
     * Loop counter advanced once per visible run() iteration and wrapped from 9999 back to 0.
     * Animations and the race clock are paced by tick modulo 2, 5 and 18.
     */
    private int tick = 0;
    /**
     * Set by hideNotify and cleared by showNotify; while it is true run() skips updates, key
     * handling and repaints entirely.
     */
    private boolean hidden = false;
    private Thread thread;
    // 0 splash, 1 load data, 2 level select, 3 race, 6 main menu, 7 pause, 8 quit prompt
    private int state = 0;
    /**
     * Which main-menu screen state 6 shows: 0 the button menu, 1 the high-score table, 2 the help
     * pages, 3 the about screen.
     */
    private int menuPage = 0;
    /**
     * Highlighted main-menu entry, 0 to 5, wrapping in both directions; handleKey maps 0 to level
     * select, 1 to the music flag, 2 to help, 3 to about, 4 to high scores and 5 to quit.
     */
    private int menuIndex = 0;
    /**
     * True from keyPressed until any keyReleased; while it holds, run() calls handleKey once per
     * tick, so a held key repeats at the pace keyDelay allows.
     */
    private boolean keyDown;
    /**
     * Last pressed key code. It is not cleared on release, but handleKey only runs while keyDown
     * is set.
     */
    private int keyCode;
    /**
     * Ticks left before handleKey accepts another action; run() lowers it by one per tick after
     * handleKey, so a value of 1 still allows an action on the very next tick.
     */
    private int keyDelay = 0;
    private Random random = new Random();
    /**
     * Logical screen size, fixed at 208 by 208 in the constructor rather than read from the
     * canvas; every layout coordinate in paint assumes this size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds the store opened by the latest openRecordStore call; it is closed at the end of each
     * successful load or save.
     */
    private RecordStore recordStore;
    private Image pauseImage;
    private Image pauseCursorImage;
    private Image pauseSwitchImage;
    /**
     * Pause-menu cursor, 0 to 3, clamped rather than wrapped; paint draws the cursor 18 pixels
     * lower per step.
     */
    private int pauseIndex;
    /**
     * When true, the pause screen is covered by the help text and the pause keys page through help
     * instead of moving the cursor.
     */
    private boolean pauseHelpShown;
    /**
     * Counts every other tick in state 0; the splash stays up until it reaches 40, about 80 loop
     * iterations.
     */
    private int splashTicks = 0;
    private Image splashImage;
    /**
     * Set whenever a state is entered so that the next paint of that state loads its resources
     * once and then clears the flag; the transition code itself loads nothing.
     */
    private boolean needsInit;
    private Image menuBackImage;
    private Image menuButtonImage;
    private Image menuSwitchImage;
    private Image helpBackImage;
    private Image aboutBackImage;
    /**
     * Help page 0 to 3, shared by the menu help screen and the pause help overlay, so each opens
     * on the page last viewed; loadData resets it to 0.
     */
    private int helpPage;
    /**
     * Current level, 1 to 4. Tables are indexed with level - 1, and it selects the tile set, map
     * sequence, spawn odds, enemy start distance and enemy frames.
     */
    private int level;
    /**
     * Highest level the selector offers. It is saved, forced to at least 1 after loading, and
     * raised after each win.
     */
    private int unlockedLevel;
    private Image levelSelectBackImage;
    private Image levelRoundImage;
    private Image levelArrowImage;
    private Image levelEnemyImage;
    /**
     * Set by a left press in the level selector so the next paint draws the arrow's pressed frame
     * once; paint clears it straight after. rightArrowPressed below works the same way.
     */
    private boolean leftArrowPressed;
    private boolean rightArrowPressed;
    /**
     * Selector text indexed by level - 1; weaponNames below is indexed the same way.
     */
    private final String[] targetNames = {"red taxi", "police car", "truck", "red roaster"};
    private final String[] weaponNames = {"nails", "boxes", "nails & boxes", "nails & bombs"};
    /**
     * Ticks spent with readyCountdown resting at -18; reaching 10 switches the intro to its second
     * phase.
     */
    private int readyTicks;
    /**
     * Ticks since the result banner settled at y 65. At 30 the win screen saves and moves on, and
     * the loss screen shows its soft-key labels.
     */
    private int resultTicks;
    /**
     * Explosion counter shared by the enemy and player blasts; bombFrame alternates between 1 and
     * 2 with its parity.
     */
    private int bombTicks;
    /**
     * Sum of levelScores, recomputed on every paint of the win screen.
     */
    private int totalScore;
    /**
     * Four best totals, highest first; written and read as four ints after unlockedLevel.
     */
    private int[] highScores = {0, 0, 0, 0};
    /**
     * Clock value left at each level's win, kept only in memory: saveData writes none of it, so
     * totalScore sums the wins made since this canvas was created.
     */
    private int[] levelScores = {0, 0, 0, 0};
    // 0 ready, 1 won, 2 lost, 3 racing
    private int raceState;
    /**
     * Input permissions. loadLevel and the result screens set all of them false, the start of
     * racing sets them true, and each racing tick rewrites them from the map tile under the car.
     */
    private boolean canAccelerate;
    private boolean canBrake;
    private boolean canMoveLeft;
    private boolean canMoveRight;
    private boolean canBoost;
    /**
     * 0 while the enemy drives off and READY slides in and holds; 1 while READY slides back out
     * before racing starts.
     */
    private int readyPhase;
    /**
     * Vertical offset of the READY text: it starts at -72, settles at 30, and racing begins once
     * phase 1 brings it back to -72.
     */
    private int readyTextY;
    /**
     * Hold timer for the intro: while READY rests at 30 it drops by 2 per tick from 102, reaching
     * -18 after 60 ticks.
     */
    private int readyCountdown;
    private Image playerImage;
    /**
     * Left edge of the player car. Its top is fixed near y 155 and its box is 17 by 27; only
     * steering keys and collision pushes change it, with no bounds check of their own.
     */
    private int playerX;
    /**
     * Scroll speed in pixels per tick. The map, obstacles and props move down by it, NPCs and the
     * enemy move by its difference with their own speed. It stays between 0 and maxSpeed except
     * while boosting, when it is 15.
     */
    private int playerSpeed;
    /**
     * Player sprite frame, toggled between 1 and 2 every 5 ticks.
     */
    private int playerFrame;
    /**
     * Cap for acceleration: 12 on full-control tiles, 9 on the slowing tiles of levels 1 and 2,
     * and 11 after touching prop type 2. On levels 1 and 2 a full-control tile sets it back to 12.
     */
    private int maxSpeed;
    private int flameWidth = 17;
    private int flameHeight = 26;
    private Image flameImage;
    private int flameFrame;
    /**
     * Boost length counted in 5-tick steps: 18 when charged and decremented every 5 ticks while
     * boosting, so an uninterrupted boost lasts 90 ticks. Collisions and blocking tiles set it to
     * 0.
     */
    private int boostTime;
    /**
     * 1 while a boost is available. Firing one sets it to 0, and only obstacle type 5 sets it back
     * to 1, and only once the gauge is fully spent.
     */
    private int boostCount;
    /**
     * Size and position of the boost gauge frame inside the dashboard at the bottom right; the
     * speedometer fields further down follow the same pattern.
     */
    private int boostGaugeWidth = 8;
    private int boostGaugeHeight = 28;
    private int boostGaugeX = 199;
    private int boostGaugeY = 178;
    private Image boostGaugeImage;
    /**
     * Gauge frame, 6 for full and 1 for empty. While boosting run() sets it to boostTime / 3 + 1,
     * so boostTime 17 shows 6 and 2 shows 1.
     */
    private int boostGaugeFrame;
    /**
     * Speed saved when a boost fires. paint restores it when the boost runs out; collisions that
     * cancel a boost set the speed themselves instead.
     */
    private int speedBeforeBoost;
    private boolean boosting;
    private int smokeWidth = 17;
    private int smokeHeight = 6;
    private Image smokeImage;
    private int smokeFrame;
    /**
     * True while the car sits on the slowing tiles of levels 1 and 2; paint then draws smoke under
     * the car, and run() caps speed at 9 unless boosting.
     */
    private boolean smoking;
    private Image sparkImage;
    /**
     * Where paint draws the spark: 1 at the right of the car, 2 in front of it, 3 at its left.
     * showSpark below lasts for a single paint.
     */
    private int sparkSide;
    private int sparkWidth = 17;
    private int sparkHeight = 17;
    /**
     * Set by any collision and cleared by the paint that draws it, so a spark stays visible only
     * while contact continues.
     */
    private boolean showSpark;
    private Image npcImage;
    private Image bigNpcImage;
    private int npcWidth = 17;
    private int npcHeight = 26;
    private int bigNpcWidth = 19;
    private int bigNpcHeight = 44;
    /**
     * Scratch values for the NPC being spawned; live NPCs are the int arrays held in npcs.
     */
    private int npcX;
    private int npcY;
    private int npcType;
    private int npcSpeed;
    /**
     * One flag shared by every NPC. It is set when an NPC's path overlaps the last obstacle seen,
     * and it then steers whichever NPC the loop processes until the gap is cleared.
     */
    private boolean npcDodging;
    /**
     * Each element is {x, y, type, speed}. A new NPC is spawned only when the list is empty, so in
     * practice it holds at most one.
     */
    private Vector npcs = new Vector();
    /**
     * Steering flags for the enemy. They are set by isInPath tests in paint and cleared once the
     * enemy has moved 25 pixels past the object's x; the flag for obstacles is the next field.
     */
    private boolean enemyDodgingNpc;
    private boolean enemyDodgingObstacle;
    private Image enemyImage;
    /**
     * Y of the enemy drawn over the ready intro; it climbs from 50 to -30 in steps of 10.
     */
    private int enemyIntroY;
    private int enemyX;
    /**
     * Top of the enemy in screen coordinates; negative values are ahead of the visible road. It
     * starts 550 to 850 pixels ahead depending on the level and drives the distance marker.
     */
    private int enemyY;
    /**
     * Enemy road speed in pixels per tick; only its difference with playerSpeed moves enemyY.
     */
    private int enemySpeed;
    /**
     * Hits remaining, starting at 3. Each ram removes one, and reaching 0 makes the enemy coast to
     * a stop and wins the race.
     */
    private int enemyHealth;
    /**
     * First of this level's three frames in the shared enemy strip: 1, 4, 7 and 10 for levels 1 to
     * 4. Frames base + 1 and base + 2 show damage.
     */
    private int enemyBaseFrame;
    private int enemyFrame;
    /**
     * Set once the enemy has been far ahead and dropped to cruise speed; cleared by a ram or when
     * its top passes below y 134. While it is clear and the enemy is near the screen, the enemy
     * sprints at 15.
     */
    private boolean enemyAhead;
    /**
     * Speed the enemy keeps while far ahead, or while the player is slower than 5; 10 for every
     * level.
     */
    private int enemyCruiseSpeed;
    /**
     * Position of the last obstacle visited by paint's obstacle loop. The NPC loop that follows
     * steers NPCs around it, so NPCs only react to one obstacle per frame.
     */
    private int lastObstacleX;
    private int lastObstacleY;
    private int speedometerWidth = 28;
    private int speedometerHeight = 28;
    private int speedometerX = 169;
    private int speedometerY = 178;
    private Image speedometerImage;
    private Image dashboardImage;
    private int speedometerFrame;
    private int distanceBarX = 195;
    private int distanceBarY = 40;
    private Image distanceBarImage;
    private Image distanceMarkerImage;
    /**
     * Y of the enemy's dot on the distance bar, from 115 - (155 - enemyY) / 100. Level 1's start
     * at -550 gives 115 - 7 = 108, and the race is lost once it drops below 40, which needs enemyY
     * at or below -7445.
     */
    private int enemyMarkerY;
    private Image digitsImage;
    /**
     * Clock digits stored one above their value so they double as 1-based frame numbers: 10 and 10
     * show 99. The race is lost when both reach 1, which shows 00.
     */
    private int timeTens;
    private int timeOnes;
    /**
     * 10 while timeTens is 1, choosing a second run of ten digit frames for the last ten units. It
     * is updated after the digits are drawn, so the change shows on the following paint.
     */
    private int digitOffset;
    private Image resultImage;
    private Image medalImage;
    /**
     * Y of the win or loss banner; run() slides it from -17 by 10 per tick until it is clamped at
     * 65.
     */
    private int resultY;
    private Image obstacleImage;
    private int obstacleX;
    private int obstacleY;
    private int obstacleType;
    /**
     * Each element is {x, y, type} with type 1 to 7; paint resolves the effect of each type. A new
     * one is spawned only when the list is empty.
     */
    private Vector obstacles = new Vector();
    private Image propImage;
    private Image mineImage;
    /**
     * Mine animation frame, shared by all mines; each paint that draws a mine advances it until it
     * rests at 3.
     */
    private int mineFrame;
    private int propWidth = 16;
    private int propHeight = 16;
    private int propX;
    private int propY;
    private int propType;
    /**
     * Each element is {x, y, type, left limit, right limit, side}. The limits are spawn x - 10 and
     * x + 23, and side is 0 when the player was entirely left of the enemy at release.
     */
    private Vector props = new Vector();
    private int bombWidth = 25;
    private int bombHeight = 25;
    private Image bombImage;
    private int bombFrame;
    /**
     * Blast overlays drawn at the enemy or the player; bombTicks sets their frame and ends them
     * after a few steps.
     */
    private boolean enemyExploding;
    private boolean playerExploding;
    private Image map1Image;
    private Image map2Image;
    private Image map3Image;
    private Image map4Image;
    /**
     * Screen y of the tops of the two 250-pixel map buffers. They stack vertically and leapfrog
     * each other as each scrolls off the bottom.
     */
    private int mapOffsetA;
    private int mapOffsetB;
    /**
     * Height of one map chunk: 10 rows of 25-pixel tiles.
     */
    private int mapHeight = 250;
    private int tileWidth = 25;
    private int tileHeight = 25;
    /**
     * Tiles cut from each level's strip. Map value v draws entry v - 1, so each array length
     * equals the highest tile id in that level's maps: 33, 34, 39 and 24.
     */
    private Image[] level1Tiles = new Image[33];
    private Image[] level2Tiles = new Image[34];
    private Image[] level3Tiles = new Image[39];
    private Image[] level4Tiles = new Image[24];
    /**
     * Working copies of the two chunks on screen, 10 rows by 10 columns of which only the first 9
     * are filled and drawn. Chunks are copied in cell by cell rather than referenced.
     */
    private int[][] mapA = new int[10][10];
    private int[][] mapB = new int[10][10];
    /**
     * Order in which level 1's chunks appear, as indexes into level1Map0 to level1Map6;
     * sequenceIndex walks it and wraps to the start. The other three sequences work the same way
     * for their levels.
     */
    private int[] level1Sequence = {6, 4, 3, 3, 3, 3, 2, 0, 3};
    private int[] level2Sequence = {0, 1, 2, 3, 3, 3, 4, 5, 5};
    private int[] level3Sequence = {0, 1, 2, 3, 4, 5};
    private int[] level4Sequence = {0, 1, 2, 3, 3, 3, 4, 5, 5};
    /**
     * Position in the current sequence of the chunk most recently loaded into a buffer; loadLevel
     * sets it to 1 because buffers A and B start with entries 0 and 1.
     */
    private int sequenceIndex;
    /**
     * Level 1 chunks, each 10 rows from top to bottom of 9 tile ids. The movement test in run()
     * reads these ids by threshold: on level 1, ids of 32 and up give full control, 19 to 31 stop
     * the car, and lower ids slow it.
     */
    private int[][] level1Map0 = {{23, 1, 33, 33, 33, 33, 33, 4, 31}, {19, 1, 33, 33, 33, 33, 33, 7, 32}, {23, 13, 33, 33, 33, 33, 33, 6, 26}, {19, 14, 10, 33, 33, 33, 33, 4, 27}, {23, 15, 1, 33, 33, 33, 33, 6, 28}, {20, 14, 2, 33, 33, 33, 33, 6, 29}, {21, 14, 9, 33, 33, 33, 33, 7, 30}, {22, 15, 1, 33, 33, 33, 33, 4, 29}, {25, 14, 2, 33, 33, 33, 33, 7, 30}, {24, 14, 9, 33, 33, 33, 33, 6, 29}};
    private int[][] level1Map1 = {{23, 15, 2, 33, 33, 33, 33, 4, 31}, {19, 15, 2, 33, 33, 33, 33, 7, 32}, {23, 14, 9, 33, 33, 33, 33, 4, 26}, {19, 14, 1, 33, 33, 33, 33, 6, 27}, {23, 14, 2, 33, 33, 33, 33, 7, 28}, {20, 15, 9, 33, 33, 33, 33, 4, 29}, {21, 14, 1, 33, 33, 33, 33, 6, 30}, {22, 14, 1, 33, 33, 33, 33, 6, 29}, {25, 15, 9, 33, 33, 33, 33, 7, 30}, {24, 15, 2, 33, 33, 33, 33, 4, 29}};
    private int[][] level1Map2 = {{23, 14, 2, 33, 33, 33, 33, 7, 31}, {19, 14, 9, 33, 33, 33, 33, 6, 32}, {23, 14, 2, 33, 33, 33, 33, 6, 26}, {19, 15, 2, 33, 33, 33, 33, 7, 27}, {23, 14, 16, 33, 33, 33, 33, 4, 28}, {20, 17, 33, 33, 33, 33, 33, 7, 29}, {21, 1, 33, 33, 33, 33, 33, 4, 30}, {22, 2, 33, 33, 33, 33, 33, 4, 29}, {25, 2, 33, 33, 33, 33, 33, 6, 30}, {24, 3, 33, 33, 33, 33, 33, 6, 29}};
    private int[][] level1Map3 = {{23, 3, 33, 33, 33, 33, 33, 4, 31}, {19, 2, 33, 33, 33, 33, 33, 7, 32}, {23, 1, 33, 33, 33, 33, 33, 6, 26}, {19, 3, 33, 33, 33, 33, 33, 7, 27}, {23, 3, 33, 33, 33, 33, 33, 4, 28}, {20, 3, 33, 33, 33, 33, 33, 6, 29}, {21, 1, 33, 33, 33, 33, 33, 7, 30}, {22, 2, 33, 33, 33, 33, 33, 4, 29}, {25, 2, 33, 33, 33, 33, 33, 4, 30}, {24, 2, 33, 33, 33, 33, 33, 7, 29}};
    private int[][] level1Map4 = {{23, 3, 33, 33, 33, 33, 33, 6, 31}, {19, 3, 33, 33, 33, 33, 33, 4, 32}, {23, 2, 33, 33, 33, 33, 33, 12, 26}, {19, 2, 33, 33, 33, 33, 11, 15, 27}, {23, 2, 33, 33, 33, 33, 8, 14, 28}, {20, 3, 33, 33, 33, 33, 7, 15, 29}, {21, 2, 33, 33, 33, 33, 8, 15, 30}, {22, 3, 33, 33, 33, 33, 7, 14, 29}, {25, 2, 33, 33, 33, 33, 8, 14, 30}, {24, 3, 33, 33, 33, 33, 7, 14, 29}};
    private int[][] level1Map5 = {{23, 1, 33, 33, 33, 33, 8, 15, 31}, {19, 2, 33, 33, 33, 33, 8, 14, 32}, {23, 2, 33, 33, 33, 33, 4, 15, 26}, {19, 3, 33, 33, 33, 33, 8, 15, 27}, {23, 3, 33, 33, 33, 33, 4, 15, 28}, {20, 1, 33, 33, 33, 33, 8, 14, 29}, {21, 1, 33, 33, 33, 33, 4, 14, 30}, {22, 2, 33, 33, 33, 33, 4, 14, 29}, {25, 3, 33, 33, 33, 33, 8, 15, 30}, {24, 1, 33, 33, 33, 33, 4, 14, 29}};
    private int[][] level1Map6 = {{23, 3, 33, 33, 33, 33, 8, 15, 31}, {19, 3, 33, 33, 33, 33, 7, 15, 32}, {23, 2, 33, 33, 33, 33, 5, 15, 26}, {19, 2, 33, 33, 33, 33, 33, 18, 27}, {23, 2, 33, 33, 33, 33, 33, 7, 28}, {20, 3, 33, 33, 33, 33, 33, 7, 29}, {21, 1, 33, 33, 33, 33, 33, 6, 30}, {22, 1, 33, 33, 33, 33, 33, 7, 29}, {25, 3, 33, 33, 33, 33, 33, 7, 30}, {24, 2, 33, 33, 33, 33, 33, 6, 29}};
    /**
     * Level 2 chunks; for level 2 the movement test gives full control from 31 up, stops the car
     * from 10 to 30, and slows it below 10.
     */
    private int[][] level2Map0 = {{20, 33, 32, 31, 32, 32, 32, 34, 19}, {10, 16, 32, 32, 32, 32, 32, 34, 19}, {11, 17, 32, 32, 32, 32, 32, 34, 19}, {12, 18, 32, 32, 32, 32, 32, 34, 19}, {13, 29, 32, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 34, 19}, {14, 33, 32, 31, 32, 32, 32, 34, 24}, {15, 33, 32, 31, 32, 32, 32, 34, 25}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}};
    private int[][] level2Map1 = {{20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 34, 19}, {14, 5, 2, 32, 32, 32, 32, 34, 24}, {15, 33, 3, 32, 32, 32, 32, 34, 25}, {20, 5, 2, 32, 32, 32, 32, 34, 19}, {20, 33, 3, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 34, 19}};
    private int[][] level2Map2 = {{20, 33, 32, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 31, 32, 32, 32, 26, 21}, {20, 33, 32, 32, 32, 32, 32, 27, 11}, {20, 33, 32, 32, 32, 32, 32, 28, 22}, {20, 33, 32, 32, 32, 32, 32, 30, 23}, {14, 33, 32, 31, 32, 32, 32, 34, 24}, {15, 33, 32, 31, 32, 32, 32, 34, 25}, {20, 33, 32, 31, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}};
    private int[][] level2Map3 = {{20, 33, 32, 32, 32, 31, 8, 6, 19}, {20, 33, 32, 32, 32, 31, 9, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {14, 33, 32, 32, 32, 32, 32, 34, 24}, {15, 33, 32, 32, 32, 32, 32, 34, 25}, {20, 33, 32, 32, 32, 32, 32, 34, 19}};
    private int[][] level2Map4 = {{20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 8, 6, 19}, {20, 33, 32, 32, 32, 32, 9, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 8, 6, 19}, {20, 33, 32, 32, 32, 32, 9, 34, 19}, {14, 33, 32, 32, 32, 32, 8, 6, 24}, {15, 33, 32, 32, 32, 31, 9, 34, 25}};
    private int[][] level2Map5 = {{20, 33, 32, 32, 32, 31, 8, 6, 19}, {20, 33, 32, 32, 32, 31, 9, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 32, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {20, 33, 32, 32, 32, 31, 32, 34, 19}, {14, 33, 32, 32, 32, 31, 32, 34, 24}, {15, 33, 32, 32, 32, 32, 32, 34, 25}};
    /**
     * Level 3 chunks; here ids from 28 up give full control and every lower id stops the car, with
     * no slowing band.
     */
    private int[][] level3Map0 = {{2, 3, 39, 33, 39, 39, 39, 17, 16}, {13, 28, 39, 33, 39, 39, 39, 34, 27}, {13, 39, 39, 33, 39, 39, 39, 39, 27}, {13, 39, 39, 39, 39, 39, 39, 39, 27}, {13, 39, 39, 39, 39, 39, 39, 39, 27}, {6, 29, 39, 39, 39, 39, 39, 35, 20}, {7, 30, 39, 39, 39, 39, 39, 36, 21}, {8, 31, 39, 33, 39, 39, 39, 37, 22}, {13, 39, 39, 33, 39, 39, 39, 39, 27}, {13, 39, 39, 33, 39, 39, 39, 39, 27}};
    private int[][] level3Map1 = {{14, 8, 31, 39, 39, 39, 39, 27, 14}, {14, 13, 39, 39, 39, 39, 39, 27, 14}, {14, 13, 39, 39, 39, 39, 39, 27, 14}, {14, 13, 39, 39, 39, 39, 39, 27, 14}, {14, 13, 39, 33, 39, 39, 39, 27, 14}, {14, 13, 39, 33, 39, 39, 39, 27, 14}, {14, 6, 29, 39, 39, 39, 35, 20, 14}, {14, 7, 30, 39, 39, 39, 36, 21, 14}, {14, 8, 31, 39, 39, 39, 37, 22, 14}, {14, 1, 39, 39, 39, 39, 39, 15, 14}};
    private int[][] level3Map2 = {{14, 8, 31, 33, 39, 39, 39, 39, 27}, {14, 13, 39, 33, 39, 39, 39, 39, 27}, {14, 13, 39, 39, 39, 39, 39, 39, 27}, {14, 13, 39, 39, 39, 39, 39, 39, 26}, {14, 13, 39, 39, 39, 39, 39, 39, 27}, {14, 12, 39, 39, 39, 39, 39, 39, 27}, {14, 13, 39, 39, 39, 39, 39, 39, 27}, {14, 13, 39, 33, 39, 39, 39, 38, 23}, {14, 6, 29, 33, 39, 39, 39, 25, 24}, {14, 7, 30, 33, 39, 39, 39, 27, 14}};
    private int[][] level3Map3 = {{6, 29, 39, 39, 39, 39, 39, 15, 14}, {7, 30, 39, 39, 39, 39, 39, 17, 16}, {8, 31, 39, 39, 39, 39, 39, 34, 18}, {13, 39, 39, 33, 39, 39, 39, 39, 18}, {13, 39, 39, 39, 39, 39, 39, 39, 18}, {9, 32, 39, 39, 39, 39, 39, 39, 18}, {10, 11, 39, 39, 39, 39, 39, 35, 20}, {14, 12, 39, 39, 39, 39, 39, 36, 21}, {14, 6, 29, 39, 39, 39, 39, 37, 22}, {14, 7, 30, 33, 39, 39, 39, 39, 27}};
    private int[][] level3Map4 = {{14, 8, 31, 39, 39, 39, 39, 26, 14}, {14, 13, 39, 33, 39, 39, 39, 27, 14}, {14, 13, 39, 33, 39, 39, 39, 27, 14}, {14, 4, 39, 39, 39, 39, 35, 20, 14}, {2, 3, 39, 39, 39, 39, 36, 21, 14}, {1, 28, 39, 39, 39, 39, 37, 22, 14}, {13, 39, 39, 39, 39, 39, 39, 27, 14}, {13, 39, 39, 39, 39, 39, 39, 27, 14}, {13, 39, 39, 39, 39, 39, 39, 27, 14}, {13, 39, 39, 39, 39, 39, 39, 27, 14}};
    private int[][] level3Map5 = {{13, 39, 39, 39, 39, 39, 39, 39, 27}, {13, 39, 39, 39, 39, 39, 39, 39, 19}, {13, 39, 39, 39, 39, 39, 39, 35, 20}, {13, 39, 39, 33, 39, 39, 39, 36, 21}, {9, 32, 39, 33, 39, 39, 39, 37, 22}, {10, 11, 39, 33, 39, 39, 39, 39, 27}, {14, 12, 39, 39, 39, 39, 39, 39, 27}, {14, 13, 39, 39, 39, 39, 39, 39, 27}, {14, 6, 29, 39, 39, 39, 39, 38, 23}, {14, 7, 30, 39, 39, 39, 39, 25, 24}};
    /**
     * Level 4 chunks; ids from 20 up give full control and every lower id stops the car.
     */
    private int[][] level4Map0 = {{4, 8, 20, 21, 22, 22, 22, 24, 17}, {5, 9, 20, 21, 22, 22, 22, 24, 16}, {6, 10, 20, 21, 22, 22, 22, 24, 15}, {1, 11, 20, 21, 22, 22, 22, 24, 14}, {2, 23, 20, 21, 22, 22, 22, 24, 19}, {3, 23, 20, 21, 22, 22, 22, 24, 18}, {4, 23, 20, 21, 22, 22, 22, 24, 17}, {5, 23, 20, 21, 22, 22, 22, 24, 16}, {5, 23, 20, 21, 22, 22, 22, 24, 15}, {6, 23, 20, 21, 22, 22, 22, 24, 14}};
    private int[][] level4Map1 = {{6, 23, 20, 21, 22, 22, 22, 9, 15}, {1, 23, 20, 21, 22, 22, 22, 13, 14}, {2, 23, 20, 21, 22, 22, 22, 12, 19}, {3, 23, 20, 21, 22, 22, 22, 24, 18}, {4, 23, 20, 21, 22, 22, 22, 24, 17}, {5, 23, 20, 21, 22, 22, 22, 24, 16}, {6, 23, 20, 21, 22, 22, 22, 24, 15}, {1, 23, 20, 21, 22, 22, 22, 24, 14}, {2, 7, 20, 21, 22, 22, 22, 24, 19}, {3, 8, 20, 21, 22, 22, 22, 24, 18}};
    private int[][] level4Map2 = {{2, 23, 20, 21, 22, 22, 22, 12, 17}, {3, 23, 20, 21, 22, 22, 22, 24, 16}, {4, 23, 20, 21, 22, 22, 22, 7, 15}, {5, 23, 20, 21, 22, 22, 22, 8, 14}, {6, 23, 20, 21, 22, 22, 22, 8, 19}, {1, 23, 20, 21, 22, 22, 22, 8, 18}, {2, 23, 20, 21, 22, 22, 22, 8, 19}, {3, 23, 20, 21, 22, 22, 22, 8, 18}, {4, 23, 20, 21, 22, 22, 22, 8, 17}, {5, 23, 20, 21, 22, 22, 22, 8, 16}};
    private int[][] level4Map3 = {{4, 11, 20, 21, 22, 22, 22, 24, 15}, {5, 23, 20, 21, 22, 22, 22, 24, 14}, {6, 23, 20, 21, 22, 22, 22, 24, 19}, {1, 23, 20, 21, 22, 22, 22, 24, 18}, {2, 23, 20, 21, 22, 22, 22, 24, 17}, {3, 23, 20, 21, 22, 22, 22, 24, 16}, {4, 23, 20, 21, 22, 22, 22, 24, 15}, {5, 23, 20, 21, 22, 22, 22, 24, 14}, {6, 23, 20, 21, 22, 22, 22, 24, 19}, {1, 23, 20, 21, 22, 22, 22, 13, 18}};
    private int[][] level4Map4 = {{5, 10, 20, 21, 22, 22, 22, 24, 14}, {6, 11, 20, 21, 22, 22, 22, 24, 19}, {1, 7, 20, 21, 22, 22, 22, 24, 17}, {3, 8, 20, 21, 22, 22, 22, 24, 16}, {4, 8, 20, 21, 22, 22, 22, 24, 15}, {5, 8, 20, 21, 22, 22, 22, 24, 14}, {6, 8, 20, 21, 22, 22, 22, 24, 19}, {1, 9, 20, 21, 22, 22, 22, 24, 18}, {2, 23, 20, 21, 22, 22, 22, 24, 17}, {3, 10, 20, 21, 22, 22, 22, 24, 16}};
    private int[][] level4Map5 = {{1, 23, 20, 21, 22, 22, 22, 24, 19}, {2, 23, 20, 21, 22, 22, 22, 24, 18}, {3, 23, 20, 21, 22, 22, 22, 24, 17}, {4, 23, 20, 21, 22, 22, 22, 24, 16}, {5, 23, 20, 21, 22, 22, 22, 24, 14}, {6, 23, 20, 21, 22, 22, 22, 24, 19}, {1, 23, 20, 21, 22, 22, 22, 24, 18}, {2, 23, 20, 21, 22, 22, 22, 24, 17}, {3, 23, 20, 21, 22, 22, 22, 24, 16}, {4, 23, 20, 21, 22, 22, 22, 24, 15}};
    private Image menuTextImage;
    private int menuTextFrame;
    /**
     * Created and loaded in the constructor; this class only calls its load, play(0) and stop(0)
     * methods.
     */
    public SoundPlayer soundPlayer;
    /**
     * Set by the main menu's last entry; run() then leaves its loop and calls midlet.exitGame().
     */
    private boolean quit;
    private Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Returns null instead of throwing when the resource cannot be loaded, so a missing image
     * surfaces later, at the first drawImage that uses it.
     */
    private static Image loadImage(String filePath) {
        try {
            return Image.createImage(filePath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts one 25 by 25 tile by drawing the whole strip into a blank tile image at x offsetX;
     * loadLevel passes i * -25, so tile 3 is drawn with the strip shifted 75 pixels left and its
     * fourth tile lands at the origin.
     */
    private static Image cropTile(Image image, int offsetX, int offsetY) {
        Image croppedImage = Image.createImage(25, 25);
        croppedImage.getGraphics().drawImage(image, offsetX, 0, 0);
        return croppedImage;
    }

    // draws frame number frameIndex (1-based) of a horizontal strip
    private static void drawFrame(Graphics graphics, Image image, int regionX, int regionY, int regionWidth, int regionHeight, int frameIndex) {
        // Shifts the strip left by (frameIndex - 1) frame widths inside the clip: frame 3 of a
        // 17-wide strip at x 80 draws the strip at 46. The clip stays set afterwards, which is why
        // paint resets it before drawing anything wider.
        graphics.setClip(regionX, regionY, regionWidth, regionHeight);
        graphics.drawImage(image, regionX - (frameIndex - 1) * regionWidth, regionY, 0);
    }

    /**
     * Turns nextInt() into 0..max - 1 by taking the absolute value and then the remainder: -7 with
     * max 3 gives 7 % 3 = 1.
     */
    private int randomInt(int max) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % max;
    }

    // 1: hit on the right side, 2: hit on the left side, 3: hit from the front
    private static int checkCollision(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight, int speed) {
        int hitResult = 0;
        // Code 1 when the point (x + 17, y + 27), the bottom-right corner of the 17 by 27 car box,
        // lies inside the other box. With the car at 80,155 and an obstacle at 90,170 of 20 by 15,
        // the point 97,182 is inside 90..110 by 170..185, so the result is 1.
        if (x + 17 >= otherX && x + 17 <= otherX + otherWidth && y + 27 >= otherY && y + 27 <= otherY + otherHeight) {
            hitResult = 1;
        } else if (x <= otherX + otherWidth && x >= otherX && y + 27 >= otherY && y + 27 <= otherY + otherHeight) {
            hitResult = 2;
        } else if (otherX + otherWidth >= x && otherX <= x + 17 && otherY + otherHeight >= y && otherY <= y + 27) {
            hitResult = 3;
        }
        return hitResult;
    }

    /**
     * Tells whether an object lies ahead in the lane of the moving box. Horizontally, x or x +
     * width must fall within otherX..otherX + otherWidth. The vertical part is the sum y + height
     * - otherY + otherHeight >= 0: an enemy at y -100 with height 26 against an obstacle at y 50
     * with height 15 gives -109 and no match, while at y 40 it gives 31 and matches.
     */
    private static boolean isInPath(int unused, int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        boolean overlap = false;
        if (y + height - otherY + otherHeight >= 0 && (x + width >= otherX && x + width <= otherX + otherWidth || x <= otherX + otherWidth && x >= otherX)) {
            overlap = true;
        }
        return overlap;
    }

    /**
     * Appends one obstacle 45 pixels above the screen, choosing its type from per-level percentage
     * bands of randomInt(100). On level 1, values 0-29 give type 1, 30-54 type 2, 55-64 type 3,
     * 65-94 type 4 and 95-99 type 5.
     */
    private void spawnObstacle() {
        obstacleY = -45;
        int rand = randomInt(100);
        if (level == 1) {
            if (rand >= 0 && rand < 30) {
                obstacleType = 1;
            } else if (rand >= 30 && rand < 55) {
                obstacleType = 2;
            } else if (rand >= 55 && rand < 65) {
                obstacleType = 3;
            } else if (rand >= 65 && rand < 95) {
                obstacleType = 4;
            } else {
                obstacleType = 5;
            }
        } else if (level == 2) {
            if (rand >= 0 && rand < 30) {
                obstacleType = 1;
            } else if (rand >= 30 && rand < 55) {
                obstacleType = 2;
            } else if (rand >= 55 && rand < 70) {
                obstacleType = 5;
            } else {
                obstacleType = 6;
            }
        } else if (level == 3) {
            if (rand >= 0 && rand < 20) {
                obstacleType = 2;
            } else if (rand >= 20 && rand < 30) {
                obstacleType = 5;
            } else if (rand >= 30 && rand < 60) {
                obstacleType = 6;
            } else {
                obstacleType = 7;
            }
        } else if (level == 4) {
            if (rand >= 0 && rand < 20) {
                obstacleType = 1;
            } else if (rand >= 20 && rand < 40) {
                obstacleType = 2;
            } else if (rand >= 40 && rand < 50) {
                obstacleType = 5;
            } else if (rand >= 50 && rand < 70) {
                obstacleType = 6;
            } else {
                obstacleType = 7;
            }
        }
        // Lane 0, 1 or 2 with equal odds, mapped to x below.
        int lane = randomInt(3);
        // Type 4 uses its own positions: x 29 when the lane is 0 or 1 and x 129 when it is 2, so
        // two placements in three land at 29.
        if (obstacleType == 4) {
            if (lane == 0) {
                obstacleX = 29;
            } else if (lane == 1) {
                obstacleX = 29;
            } else if (lane == 2) {
                obstacleX = 129;
            }
        } else if (lane == 0) {
            obstacleX = 54;
        } else if (lane == 1) {
            obstacleX = 79;
        } else if (lane == 2) {
            obstacleX = 104;
        }
        // The array is stored in the list, so later changes to its elements in run() and paint
        // move the live obstacle.
        int[] obstacle = {obstacleX, obstacleY, obstacleType};
        obstacles.addElement(obstacle);
    }

    /**
     * Appends one NPC 30 pixels above the screen in one of the three lanes. The number of types
     * widens with the level, and on levels 3 and 4 the highest type is drawn and collided as the
     * 19 by 44 sprite.
     */
    private void spawnNpc() {
        npcY = -30;
        int lane = randomInt(3);
        if (lane == 0) {
            npcX = 54;
        } else if (lane == 1) {
            npcX = 79;
        } else if (lane == 2) {
            npcX = 104;
        }
        // Levels 1 and 2 draw from 2 types, level 3 from 3, level 4 from 4.
        if (level == 1) {
            npcType = randomInt(2);
        } else if (level == 2) {
            npcType = randomInt(2);
        } else if (level == 3) {
            npcType = randomInt(3);
        } else if (level == 4) {
            npcType = randomInt(4);
        }
        // Fixed speed of 6. run() moves NPCs by playerSpeed - 6 per tick, so at speed 4 an NPC
        // climbs 2 pixels and at 12 it falls 6.
        npcSpeed = 6;
        int[] npc = {npcX, npcY, npcType, npcSpeed};
        npcs.addElement(npc);
    }

    /**
     * Releases a prop from the enemy, 2 pixels right of and 6 pixels below its top-left corner,
     * and records which side of the enemy the player was on so mines can drift toward it.
     */
    private void spawnProp() {
        propX = enemyX + 2;
        propY = enemyY + 6;
        // Level 1 drops type 2, level 2 type 1, level 3 type 1 or 2 at even odds, level 4 type 2
        // or 3 at even odds. Type 3 is the mine that ends the race.
        if (level != 1) {
            if (level == 2) {
                propType = 1;
            } else if (level == 3) {
                propType = randomInt(2) + 1;
            } else if (level == 4) {
                if (randomInt(2) == 1) {
                    propType = 3;
                } else {
                    propType = 2;
                }
            }
        } else {
            propType = 2;
        }
        // Side 0 only when the car's right edge is left of the enemy's x; any overlap or a
        // position to the right gives 1.
        int side;
        if (playerX + 17 < enemyX) {
            side = 0;
        } else {
            side = 1;
        }
        // Limits x - 10 and x + 23 bound the sideways drift of mines in run(); other types ignore
        // them.
        int[] prop = {propX, propY, propType, propX - 10, propX + 23, side};
        props.addElement(prop);
    }

    /**
     * Opens the store, creating it if missing. It returns null, and leaves the field null, when
     * the name is too long or opening throws.
     */
    private RecordStore openRecordStore(String name) {
        recordStore = null;
        // Record store names are limited to 32 characters.
        if (name.length() > 32) {
            return null;
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            return recordStore;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the music flag, unlocked level and four high scores as one new record. If the store
     * could not be opened, the null store makes the first call throw and the catch absorbs it, so
     * nothing is saved and no error surfaces.
     */
    private void saveData() {
        recordStore = openRecordStore(recordStoreName);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(soundOn);
            dataOutputStream.writeInt(unlockedLevel);
            dataOutputStream.writeInt(highScores[0]);
            dataOutputStream.writeInt(highScores[1]);
            dataOutputStream.writeInt(highScores[2]);
            dataOutputStream.writeInt(highScores[3]);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // addRecord appends, so each save adds a record; loadData reads them in order and
            // keeps the last.
            recordStore.addRecord(byteArray, 0, byteArray.length);
            dataOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Starts run() on a new thread; the loop runs until quit is set or the thread is interrupted.
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called when the canvas leaves the screen. hidden freezes run(); any race in state 3,
     * including its intro and result screens, becomes the pause menu with the cursor on the first
     * entry; and the music stops if it is on.
     */
    public final void hideNotify() {
        hidden = true;
        if (state == 3) {
            pauseIndex = 0;
            state = 7;
        }
        if (soundOn) {
            soundPlayer.stop(0);
        }
    }

    /**
     * Only undoes a previous hide: the flag clears and music resumes if enabled, but a race moved
     * to the pause menu stays paused until the player resumes it.
     */
    public final void showNotify() {
        if (hidden) {
            hidden = false;
            if (soundOn) {
                soundPlayer.play(0);
            }
        }
    }

    /**
     * Sets the fixed 208 by 208 layout size, turns music on by default before any saved flag is
     * read, and loads the music resource once for the life of the canvas.
     */
    public GameCanvas(huntMIDlet midlet) {
        this.midlet = midlet;
        needsInit = true;
        screenWidth = 208;
        screenHeight = 208;
        soundOn = true;
        soundPlayer = new SoundPlayer();
        soundPlayer.load("/res/lv1.mid", true, true, 0);
    }

    /**
     * Reads every record in id order so the last saved values win, then closes the store. Any
     * failure, including a missing store, leaves the defaults in place. Afterwards it resets the
     * help page, selects level 1 and clears the arrow flags, whether or not loading succeeded.
     */
    private void loadData() {
        recordStore = openRecordStore(recordStoreName);
        try {
            // Record ids run from 1 to getNumRecords(), which holds here because records are only
            // ever added.
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                byte[] record = recordStore.getRecord(i);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                soundOn = dataInputStream.readBoolean();
                unlockedLevel = dataInputStream.readInt();
                highScores[0] = dataInputStream.readInt();
                highScores[1] = dataInputStream.readInt();
                highScores[2] = dataInputStream.readInt();
                highScores[3] = dataInputStream.readInt();
                dataInputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // A fresh install has no record, leaving unlockedLevel at 0; clamping to 1 keeps the
        // selector's wrap logic working.
        if (unlockedLevel < 1) {
            unlockedLevel = 1;
        }
        helpPage = 0;
        level = 1;
        rightArrowPressed = false;
        leftArrowPressed = false;
    }

    /**
     * Drops the race sprites and the current level's tiles so they can be collected, then asks for
     * a collection. It must run while level still names the level whose tiles were loaded, which
     * is why the win path calls it before level++.
     */
    private void releaseImages() {
        enemyImage = null;
        playerImage = null;
        flameImage = null;
        boostGaugeImage = null;
        dashboardImage = null;
        speedometerImage = null;
        smokeImage = null;
        distanceBarImage = null;
        distanceMarkerImage = null;
        digitsImage = null;
        resultImage = null;
        medalImage = null;
        obstacleImage = null;
        sparkImage = null;
        bigNpcImage = null;
        npcImage = null;
        propImage = null;
        mineImage = null;
        bombImage = null;
        // Only the tile array of the current level is cleared.
        if (level == 1) {
            for (int i = 0; i < 33; i++) {
                level1Tiles[i] = null;
            }
        } else if (level == 2) {
            for (int i = 0; i < 34; i++) {
                level2Tiles[i] = null;
            }
        } else if (level == 3) {
            for (int i = 0; i < 39; i++) {
                level3Tiles[i] = null;
            }
        } else if (level == 4) {
            for (int i = 0; i < 24; i++) {
                level4Tiles[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Prepares a race: loads the sprites, cuts the level's tiles from its strip, seeds the two map
     * buffers, and resets every race variable. paint calls it when state 3 is entered with
     * needsInit set, which covers a new level, a retry after a loss, and a return from the quit
     * prompt.
     */
    private void loadLevel() {
        loadImage("/res/biankuang.png");
        enemyImage = loadImage("/res/enemy.png");
        playerImage = loadImage("/res/play.png");
        flameImage = loadImage("/res/penfire.png");
        boostGaugeImage = loadImage("/res/sudu.png");
        dashboardImage = loadImage("/res/biaobeijing.png");
        speedometerImage = loadImage("/res/speedbiao.png");
        smokeImage = loadImage("/res/yan.png");
        distanceBarImage = loadImage("/res/tiao.png");
        distanceMarkerImage = loadImage("/res/dian.png");
        digitsImage = loadImage("/res/shuzi.png");
        resultImage = loadImage("/res/wl.png");
        medalImage = loadImage("/res/jiangzhang.png");
        obstacleImage = loadImage("/res/luzhang.png");
        sparkImage = loadImage("/res/fireflower.png");
        npcImage = loadImage("/res/npc.png");
        bigNpcImage = loadImage("/res/npc1.png");
        propImage = loadImage("/res/prop.png");
        mineImage = loadImage("/res/lei.png");
        bombImage = loadImage("/res/bomb.png");
        // The full strip is only needed while cutting, so its field is cleared straight away to
        // keep only the tiles.
        if (level == 1) {
            map1Image = loadImage("/res/map1.png");
            for (int i = 0; i < 33; i++) {
                level1Tiles[i] = cropTile(map1Image, i * -25, 0);
            }
            map1Image = null;
            // Buffer A gets the chunk at sequence entry 0 and B the one at entry 1; with
            // sequenceIndex set to 1 below, the first refill uses entry 2.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 9; j++) {
                    mapA[i][j] = level1Map6[i][j];
                    mapB[i][j] = level1Map4[i][j];
                }
            }
            // Starting gaps grow with the level: the enemy begins 550, 650, 750 or 850 pixels
            // above the screen top.
            enemyY = -550;
            enemyBaseFrame = 1;
        } else if (level == 2) {
            map2Image = loadImage("/res/map2.png");
            for (int i = 0; i < 34; i++) {
                level2Tiles[i] = cropTile(map2Image, i * -25, 0);
            }
            map2Image = null;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 9; j++) {
                    mapA[i][j] = level2Map0[i][j];
                    mapB[i][j] = level2Map1[i][j];
                }
            }
            enemyY = -650;
            enemyBaseFrame = 4;
        } else if (level == 3) {
            map3Image = loadImage("/res/map3.png");
            for (int i = 0; i < 39; i++) {
                level3Tiles[i] = cropTile(map3Image, i * -25, 0);
            }
            map3Image = null;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 9; j++) {
                    mapA[i][j] = level3Map0[i][j];
                    mapB[i][j] = level3Map1[i][j];
                }
            }
            enemyY = -750;
            enemyBaseFrame = 7;
        } else if (level == 4) {
            map4Image = loadImage("/res/map4.png");
            for (int i = 0; i < 24; i++) {
                level4Tiles[i] = cropTile(map4Image, i * -25, 0);
            }
            map4Image = null;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 9; j++) {
                    mapA[i][j] = level4Map0[i][j];
                    mapB[i][j] = level4Map1[i][j];
                }
            }
            enemyY = -850;
            enemyBaseFrame = 10;
        }
        // All controls are off until the ready intro in run() ends or key 5 skips it.
        canBoost = false;
        canMoveRight = false;
        canMoveLeft = false;
        canBrake = false;
        canAccelerate = false;
        bombTicks = 0;
        resultTicks = 0;
        readyTicks = 0;
        raceState = 0;
        // Intro start: READY text off screen at -72, countdown at 102, banner just above the
        // screen at -17.
        readyTextY = -72;
        readyPhase = 0;
        readyCountdown = 102;
        resultY = -17;
        // The car starts at x 80, its left edge in the middle lane; key 5 during a race returns it
        // to the same spot.
        playerX = 80;
        playerSpeed = 0;
        maxSpeed = 12;
        playerFrame = 1;
        speedometerFrame = 1;
        boosting = false;
        // A full boost is ready from the start: 18 steps, gauge frame 6, count 1.
        boostTime = 18;
        boostGaugeFrame = 6;
        boostCount = 1;
        smokeFrame = 1;
        showSpark = false;
        smoking = false;
        // Only a starting value; run() recomputes the marker from enemyY every racing tick.
        enemyMarkerY = 115;
        // Both digits at 10 start the clock at 99.
        timeOnes = 10;
        timeTens = 10;
        enemyDodgingNpc = false;
        enemyDodgingObstacle = false;
        npcDodging = false;
        digitOffset = 0;
        enemyX = 80;
        enemyHealth = 3;
        enemyFrame = enemyBaseFrame;
        enemySpeed = 10;
        enemyCruiseSpeed = 10;
        enemyAhead = false;
        enemyIntroY = 50;
        bombFrame = 1;
        enemyExploding = false;
        playerExploding = false;
        // Matches the two chunks already loaded into the buffers.
        sequenceIndex = 1;
        // Buffer A starts with its bottom at the screen bottom (208 - 250 = -42) and B sits
        // directly above it at -292.
        mapOffsetA = screenHeight - mapHeight;
        mapOffsetB = screenHeight - mapHeight - mapHeight;
        if (soundOn) {
            soundPlayer.play(0);
        }
    }

    /**
     * Draws the current state, but also changes game state: it loads assets on first entry via
     * needsInit, and in state 3 it applies every collision except rams on the enemy, plus the
     * end-of-race scoring, saving and level change.
     */
    public final void paint(Graphics g) {
        // drawFrame leaves a small clip behind, so each paint starts by restoring the full-screen
        // clip before clearing to black.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(gameFont);
        switch (state) {
            case 0:
                // The first paint of the splash only loads the image and shows black; the splash
                // appears from the next paint on.
                if (needsInit) {
                    if (splashImage == null) {
                        splashImage = loadImage("/res/sp.png");
                    }
                    needsInit = false;
                    return;
                }
                // splashTicks is advanced by run(); until it reaches 40 the splash is drawn
                // centred on white.
                if (splashTicks < 40) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
                    return;
                }
                // Moves on to data loading with needsInit set, and drops the splash image.
                needsInit = true;
                state = 1;
                splashImage = null;
                return;
            case 1:
                // Loads saved data in a single paint and goes straight to the main menu; needsInit
                // is left true so the menu loads its own images.
                if (needsInit) {
                    loadData();
                    needsInit = false;
                }
                needsInit = true;
                state = 6;
                return;
            case 2:
                // Selector assets are loaded on entry and dropped by handleKey when the selector
                // is left.
                if (needsInit) {
                    levelSelectBackImage = loadImage("/res/xuanguan.png");
                    levelRoundImage = loadImage("/res/round.png");
                    levelArrowImage = loadImage("/res/niu.png");
                    levelEnemyImage = loadImage("/res/enemy.png");
                    needsInit = false;
                }
                g.drawImage(levelSelectBackImage, 0, 0, 0);
                // An arrow shows its pressed frame, 3 or 4, for one paint after a press, then
                // reverts to 1 or 2.
                if (!leftArrowPressed) {
                    drawFrame(g, levelArrowImage, 67, 55, 13, 13, 1);
                } else {
                    drawFrame(g, levelArrowImage, 67, 55, 13, 13, 3);
                    leftArrowPressed = false;
                }
                if (!rightArrowPressed) {
                    drawFrame(g, levelArrowImage, 132, 55, 13, 13, 2);
                } else {
                    drawFrame(g, levelArrowImage, 132, 55, 13, 13, 4);
                    rightArrowPressed = false;
                }
                // The same frame as enemyBaseFrame.
                drawFrame(g, levelEnemyImage, 97, 50, 17, 26, 3 * level - 2);
                // The round image is a strip with one 66 by 78 frame per level.
                drawFrame(g, levelRoundImage, 30, 105, 66, 78, level);
                // Restores the full clip, which drawFrame had narrowed, so the text below is not
                // cut off.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                switch (level) {
                    case 1:
                        // The title is centred on x 107.
                        g.drawString("MISSION ONE", 107, 25, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 2:
                        g.drawString("MISSION TWO", 107, 25, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        g.drawString("MISSION THREE", 107, 25, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 4:
                        g.drawString("MISSION FOUR", 107, 25, Graphics.HCENTER | Graphics.TOP);
                        break;
                    default:
                        break;
                }
                g.drawString("TARGET:", 100, 105, 0);
                // targetNames and weaponNames are indexed by level - 1, so level must stay within
                // 1..4 here.
                g.drawString(targetNames[level - 1], 100, 120, 0);
                g.drawString("WEAPON:", 100, 145, 0);
                if (level == 1) {
                    g.drawString(weaponNames[level - 1], 100, 160, 0);
                    return;
                }
                if (level == 2) {
                    g.drawString(weaponNames[level - 1], 100, 160, 0);
                    return;
                }
                if (level == 3) {
                    g.drawString(weaponNames[level - 1], 100, 160, 0);
                    return;
                }
                if (level == 4) {
                    g.drawString(weaponNames[level - 1], 100, 160, 0);
                    return;
                }
                break;
            case 3:
                // Entering the race loads the level, including on retries, since handleKey sets
                // needsInit for those too.
                if (needsInit) {
                    loadLevel();
                    needsInit = false;
                }
                // Buffer B is drawn first, 10 rows by 9 columns of 25-pixel tiles starting at its
                // offset; map value v draws tile v - 1.
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 9; j++) {
                        if (level == 1) {
                            g.drawImage(level1Tiles[mapB[i][j] - 1], j * tileWidth, mapOffsetB + i * tileHeight, 0);
                        } else if (level == 2) {
                            g.drawImage(level2Tiles[mapB[i][j] - 1], j * tileWidth, mapOffsetB + i * tileHeight, 0);
                        } else if (level == 3) {
                            g.drawImage(level3Tiles[mapB[i][j] - 1], j * tileWidth, mapOffsetB + i * tileHeight, 0);
                        } else if (level == 4) {
                            g.drawImage(level4Tiles[mapB[i][j] - 1], j * tileWidth, mapOffsetB + i * tileHeight, 0);
                        }
                    }
                }
                // Buffer A is drawn second, over B where they overlap.
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 9; j++) {
                        if (level == 1) {
                            g.drawImage(level1Tiles[mapA[i][j] - 1], j * tileWidth, mapOffsetA + i * tileHeight, 0);
                        } else if (level == 2) {
                            g.drawImage(level2Tiles[mapA[i][j] - 1], j * tileWidth, mapOffsetA + i * tileHeight, 0);
                        } else if (level == 3) {
                            g.drawImage(level3Tiles[mapA[i][j] - 1], j * tileWidth, mapOffsetA + i * tileHeight, 0);
                        } else if (level == 4) {
                            g.drawImage(level4Tiles[mapA[i][j] - 1], j * tileWidth, mapOffsetA + i * tileHeight, 0);
                        }
                    }
                }
                // Smoke sits just under the car's bottom, at y 182.
                if (smoking) {
                    drawFrame(g, smokeImage, playerX, 182, smokeWidth, smokeHeight, smokeFrame);
                }
                // For each obstacle: apply its effect on the car using checkCollision's side code,
                // steer the enemy around it, then draw it. The car box is at playerX, 155 and
                // obstacle boxes are 20 by 15.
                for (int i = 0; i < obstacles.size(); i++) {
                    int[] obstacle = (int[]) obstacles.elementAt(i);
                    // Remembered for the NPC loop below, which steers NPCs around the last
                    // obstacle visited.
                    lastObstacleX = obstacle[0];
                    lastObstacleY = obstacle[1];
                    // Obstacles below the screen bottom are removed from the list.
                    if (obstacle[1] > screenHeight) {
                        obstacles.removeElementAt(i);
                    }
                    // Code 1: contact at the car's bottom-right corner.
                    if (checkCollision(playerX, 155, 17, 27, obstacle[0], obstacle[1], 20, 15, playerSpeed) == 1) {
                        // Type 1 only slows: 2 pixels per tick of contact down to 5, and not while
                        // boosting.
                        if (obstacle[2] == 1) {
                            if (!boosting && playerSpeed > 5) {
                                playerSpeed -= 2;
                            }
                        } else if (obstacle[2] == 2) {
                            if (timeTens < 10) {
                                timeTens++;
                            }
                            obstacles.removeElementAt(i);
                        } else if (obstacle[2] == 3) {
                            playerSpeed = 0;
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // 163 is 208 - 25 - 20: the screen width less one tile and the
                            // obstacle's own width.
                            if (obstacle[0] > screenWidth - tileWidth - 20) {
                                obstacles.removeElementAt(i);
                            } else {
                                obstacle[0] += 5;
                            }
                        } else if (obstacle[2] == 4) {
                            playerSpeed = 0;
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        } else if (obstacle[2] == 5) {
                            if (boostCount == 0 && boostGaugeFrame == 1 && boostTime == 0) {
                                boostCount = 1;
                                boostGaugeFrame = 6;
                                boostTime = 18;
                                obstacles.removeElementAt(i);
                            } else {
                                obstacles.removeElementAt(i);
                            }
                        } else if (obstacle[2] == 6) {
                            playerSpeed = 0;
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        } else if (obstacle[2] == 7) {
                            playerSpeed = 0;
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        }
                    } else if (checkCollision(playerX, 155, 17, 27, obstacle[0], obstacle[1], 20, 15, playerSpeed) == 2) {
                        if (obstacle[2] == 1) {
                            if (!boosting && playerSpeed > 5) {
                                playerSpeed -= 2;
                            }
                        } else if (obstacle[2] == 2) {
                            if (timeTens < 10) {
                                timeTens++;
                            }
                            obstacles.removeElementAt(i);
                        } else if (obstacle[2] == 3) {
                            playerSpeed = 0;
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // Below x 25 the obstacle would be over the leftmost tile column, so
                            // it is removed.
                            if (obstacle[0] < tileWidth) {
                                obstacles.removeElementAt(i);
                            } else {
                                obstacle[0] -= 5;
                            }
                        } else if (obstacle[2] == 4) {
                            playerSpeed = 0;
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        } else if (obstacle[2] == 5) {
                            if (boostCount == 0 && boostGaugeFrame == 1 && boostTime == 0) {
                                boostCount = 1;
                                boostGaugeFrame = 6;
                                boostTime = 18;
                                obstacles.removeElementAt(i);
                            } else {
                                obstacles.removeElementAt(i);
                            }
                        } else if (obstacle[2] == 6) {
                            playerSpeed = 0;
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        } else if (obstacle[2] == 7) {
                            playerSpeed = 0;
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        }
                    } else if (checkCollision(playerX, 155, 17, 27, obstacle[0], obstacle[1], 20, 15, playerSpeed) == 3) {
                        if (obstacle[2] == 1) {
                            if (!boosting && playerSpeed > 5) {
                                playerSpeed -= 2;
                            }
                        } else if (obstacle[2] == 2) {
                            if (timeTens < 10) {
                                timeTens++;
                            }
                            obstacles.removeElementAt(i);
                        } else if (obstacle[2] == 3) {
                            playerSpeed = 0;
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // At y 133 the 15-pixel obstacle ends at 148, 7 pixels above the car's
                            // top at 155, so contact ends until the road scrolls it back.
                            obstacle[1] = 133;
                        } else if (obstacle[2] == 4) {
                            playerSpeed = 0;
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // Types 4, 6 and 7 push the car 5 pixels sideways, right when its left
                            // edge is at or past the obstacle's, otherwise left.
                            if (playerX >= obstacle[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= obstacle[0] + 20) {
                                playerX -= 5;
                            }
                        } else if (obstacle[2] == 5) {
                            if (boostCount == 0 && boostGaugeFrame == 1 && boostTime == 0) {
                                boostCount = 1;
                                boostGaugeFrame = 6;
                                boostTime = 18;
                                obstacles.removeElementAt(i);
                            } else {
                                obstacles.removeElementAt(i);
                            }
                        } else if (obstacle[2] == 6) {
                            playerSpeed = 0;
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            if (playerX >= obstacle[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= obstacle[0] + 20) {
                                playerX -= 5;
                            }
                        } else if (obstacle[2] == 7) {
                            playerSpeed = 0;
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            if (playerX >= obstacle[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= obstacle[0] + 20) {
                                playerX -= 5;
                            }
                        }
                    }
                    // Starts a dodge when the obstacle is in the enemy's path as tested with the
                    // enemy's 17 by 26 box.
                    if (isInPath(0, enemyX, enemyY, 17, 26, obstacle[0], obstacle[1], 20, 15)) {
                        enemyDodgingObstacle = true;
                    }
                    // The enemy moves 5 pixels per frame away from the obstacle's half of the
                    // screen until it is 25 pixels clear of the obstacle's x, then the flag
                    // clears.
                    if (enemyDodgingObstacle) {
                        if (obstacle[0] <= screenWidth / 2) {
                            if (enemyX <= obstacle[0] + 25) {
                                enemyX += 5;
                            } else {
                                enemyDodgingObstacle = false;
                            }
                        } else if (enemyX > obstacle[0] - 25) {
                            enemyX -= 5;
                        } else {
                            enemyDodgingObstacle = false;
                        }
                    }
                    // Obstacle frames follow the type number, 1 to 7.
                    drawFrame(g, obstacleImage, obstacle[0], obstacle[1], 20, 15, obstacle[2]);
                }
                // For each prop: apply its effect, then draw it; prop boxes are 16 by 16 and props
                // below the screen are removed.
                for (int i = 0; i < props.size(); i++) {
                    int[] prop = (int[]) props.elementAt(i);
                    if (prop[1] > screenHeight) {
                        props.removeElementAt(i);
                    }
                    if (checkCollision(playerX, 155, 17, 27, prop[0], prop[1], propWidth, propHeight, playerSpeed) == 1) {
                        // Type 1 stops the car and cancels boost like a blocking obstacle, and is
                        // pushed right while that keeps it clear of the last tile column.
                        if (prop[2] == 1) {
                            playerSpeed = 0;
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // prop x + 13 must stay at or below 183, the screen width less one
                            // tile; beyond that the prop is removed.
                            if (prop[0] + 13 <= screenWidth - tileWidth) {
                                prop[0] += 5;
                            } else {
                                props.removeElementAt(i);
                            }
                        } else if (prop[2] == 2) {
                            sparkSide = 2;
                            showSpark = true;
                            maxSpeed = 11;
                        } else if (prop[2] == 3) {
                            playerSpeed = 0;
                            enemySpeed = 0;
                            playerExploding = true;
                            props.removeElementAt(i);
                            raceState = 2;
                        }
                    } else if (checkCollision(playerX, 155, 17, 27, prop[0], prop[1], propWidth, propHeight, playerSpeed) == 2) {
                        // Code 2 mirrors code 1: the type 1 prop is pushed left and removed below
                        // x 25.
                        if (prop[2] == 1) {
                            playerSpeed = 0;
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            if (prop[0] >= tileWidth) {
                                prop[0] -= 5;
                            } else {
                                props.removeElementAt(i);
                            }
                        } else if (prop[2] == 2) {
                            sparkSide = 2;
                            showSpark = true;
                            maxSpeed = 11;
                        } else if (prop[2] == 3) {
                            playerSpeed = 0;
                            enemySpeed = 0;
                            playerExploding = true;
                            props.removeElementAt(i);
                            raceState = 2;
                        }
                    } else if (checkCollision(playerX, 155, 17, 27, prop[0], prop[1], propWidth, propHeight, playerSpeed) == 3) {
                        // Code 3, front contact.
                        if (prop[2] == 1) {
                            playerSpeed = 0;
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // At y 130 the 16-pixel prop ends at 146, clear of the car's top at
                            // 155.
                            prop[1] = 130;
                        } else if (prop[2] == 2) {
                            sparkSide = 2;
                            showSpark = true;
                            maxSpeed = 11;
                        } else if (prop[2] == 3) {
                            playerSpeed = 0;
                            enemySpeed = 0;
                            playerExploding = true;
                            props.removeElementAt(i);
                            raceState = 2;
                        }
                    }
                    // Mines use their own strip and the shared mineFrame; other props draw frame
                    // prop[2] of the prop strip.
                    if (prop[2] == 3) {
                        drawFrame(g, mineImage, prop[0], prop[1], propWidth, propHeight, mineFrame);
                        if (mineFrame > 2) {
                            mineFrame = 3;
                        } else {
                            mineFrame++;
                        }
                    } else {
                        drawFrame(g, propImage, prop[0], prop[1], propWidth, propHeight, prop[2]);
                    }
                }
                // For each NPC: collide with the car, steer the enemy around it, steer it around
                // the last obstacle, then draw it. NPC collisions test the car at y 154.
                for (int i = 0; i < npcs.size(); i++) {
                    int[] npc = (int[]) npcs.elementAt(i);
                    // NPCs that fell below the screen or climbed more than 50 pixels above it are
                    // removed.
                    if (npc[1] > screenHeight || npc[1] < -50) {
                        npcs.removeElementAt(i);
                    }
                    if (level == 1) {
                        // An NPC never stops the car: contact caps speed at 5, cancels boost and
                        // shows a spark. On code 1 the car is pushed 5 pixels left.
                        if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 1) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 2) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 3) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            // The test uses a 20-pixel width here, while small NPC boxes are 17
                            // wide.
                            if (playerX >= npc[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= npc[0] + 20) {
                                playerX -= 5;
                            }
                        }
                    } else if (level == 2) {
                        if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 1) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 2) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 3) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            if (playerX >= npc[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= npc[0] + 20) {
                                playerX -= 5;
                            }
                        }
                    } else if (level == 3) {
                        // On level 3 types 0 and 1 use the 17 by 26 box; type 2 falls to the
                        // branches below with the 19 by 44 box.
                        if (npc[2] < 2) {
                            if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 1) {
                                if (playerSpeed > 5) {
                                    playerSpeed = 5;
                                }
                                sparkSide = 1;
                                showSpark = true;
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                playerX -= 5;
                            } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 2) {
                                if (playerSpeed > 5) {
                                    playerSpeed = 5;
                                }
                                sparkSide = 3;
                                showSpark = true;
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                playerX += 5;
                            } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 3) {
                                if (playerSpeed > 5) {
                                    playerSpeed = 5;
                                }
                                sparkSide = 2;
                                showSpark = true;
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                if (playerX >= npc[0]) {
                                    playerX += 5;
                                } else if (playerX + 17 <= npc[0] + 20) {
                                    playerX -= 5;
                                }
                            }
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], bigNpcWidth, bigNpcHeight, playerSpeed - npc[3]) == 1) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], bigNpcWidth, bigNpcHeight, playerSpeed - npc[3]) == 2) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], bigNpcWidth, bigNpcHeight, playerSpeed - npc[3]) == 3) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            if (playerX >= npc[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= npc[0] + 20) {
                                playerX -= 5;
                            }
                        }
                    } else if (level == 4) {
                        // On level 4 types 0 to 2 are small and type 3 is large.
                        if (npc[2] < 3) {
                            if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 1) {
                                if (playerSpeed > 5) {
                                    playerSpeed = 5;
                                }
                                sparkSide = 1;
                                showSpark = true;
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                playerX -= 5;
                            } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 2) {
                                if (playerSpeed > 5) {
                                    playerSpeed = 5;
                                }
                                sparkSide = 3;
                                showSpark = true;
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                playerX += 5;
                            } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], npcWidth, npcHeight, playerSpeed - npc[3]) == 3) {
                                if (playerSpeed > 5) {
                                    playerSpeed = 5;
                                }
                                sparkSide = 2;
                                showSpark = true;
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                if (playerX >= npc[0]) {
                                    playerX += 5;
                                } else if (playerX + 17 <= npc[0] + 20) {
                                    playerX -= 5;
                                }
                            }
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], bigNpcWidth, bigNpcHeight, playerSpeed - npc[3]) == 1) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 1;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX -= 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], bigNpcWidth, bigNpcHeight, playerSpeed - npc[3]) == 2) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 3;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            playerX += 5;
                        } else if (checkCollision(playerX, 154, 17, 27, npc[0], npc[1], bigNpcWidth, bigNpcHeight, playerSpeed - npc[3]) == 3) {
                            if (playerSpeed > 5) {
                                playerSpeed = 5;
                            }
                            sparkSide = 2;
                            showSpark = true;
                            if (boosting) {
                                boostGaugeFrame = 1;
                                boosting = false;
                                flameFrame = 1;
                                boostTime = 0;
                            }
                            if (playerX >= npc[0]) {
                                playerX += 5;
                            } else if (playerX + 17 <= npc[0] + 20) {
                                playerX -= 5;
                            }
                        }
                    }
                    // The enemy tests every NPC with the large 19 by 44 box shifted one pixel
                    // left, whatever its type, so it gives small NPCs a wider berth.
                    if (isInPath(0, enemyX, enemyY, 17, 26, npc[0] - 1, npc[1], bigNpcWidth, bigNpcHeight)) {
                        enemyDodgingNpc = true;
                    }
                    // Same steering rule as for obstacles: 5 pixels per frame until 25 pixels
                    // clear of the NPC's x.
                    if (enemyDodgingNpc) {
                        if (npc[0] <= screenWidth / 2) {
                            if (enemyX <= npc[0] + 25) {
                                enemyX += 5;
                            } else {
                                enemyDodgingNpc = false;
                            }
                        } else if (enemyX > npc[0] - 25) {
                            enemyX -= 5;
                        } else {
                            enemyDodgingNpc = false;
                        }
                    }
                    // Starts an NPC dodge when the last obstacle lies in the NPC's path, tested
                    // with the large box.
                    if (isInPath(0, npc[0], npc[1], bigNpcWidth, bigNpcHeight, lastObstacleX, lastObstacleY, 20, 15)) {
                        npcDodging = true;
                    }
                    // An NPC moves right until it is 16 pixels past an obstacle in the left half,
                    // or left until its right edge is left of an obstacle in the right half.
                    if (npcDodging) {
                        if (lastObstacleX <= screenWidth / 2) {
                            if (npc[0] <= lastObstacleX + 16) {
                                npc[0] += 5;
                            } else {
                                npcDodging = false;
                            }
                        } else if (npc[0] + 17 >= lastObstacleX) {
                            npc[0] -= 5;
                        } else {
                            npcDodging = false;
                        }
                    }
                    // Frame choice per level and type: levels share one small-NPC strip but pick
                    // different frames, and the large type uses frame 1 of its own strip.
                    if (level == 1) {
                        if (npc[2] == 0) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 1);
                        } else if (npc[2] == 1) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 2);
                        }
                    } else if (level == 2) {
                        if (npc[2] == 0) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 2);
                        } else if (npc[2] == 1) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 3);
                        }
                    } else if (level == 3) {
                        if (npc[2] == 0) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 1);
                        } else if (npc[2] == 1) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 2);
                        } else if (npc[2] == 2) {
                            drawFrame(g, bigNpcImage, npc[0], npc[1], bigNpcWidth, bigNpcHeight, 1);
                        }
                    } else if (level == 4) {
                        if (npc[2] == 0) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 4);
                        } else if (npc[2] == 1) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 2);
                        } else if (npc[2] == 2) {
                            drawFrame(g, npcImage, npc[0], npc[1], npcWidth, npcHeight, 3);
                        } else if (npc[2] == 3) {
                            drawFrame(g, bigNpcImage, npc[0], npc[1], bigNpcWidth, bigNpcHeight, 1);
                        }
                    }
                }
                // The enemy is drawn at its road position, and the player at the fixed y 155, over
                // all road objects.
                drawFrame(g, enemyImage, enemyX, enemyY, 17, 26, enemyFrame);
                drawFrame(g, playerImage, playerX, 155, 17, 27, playerFrame);
                // The spark is drawn once and cleared, so it shows only on paints that follow a
                // contact.
                if (showSpark) {
                    if (sparkSide == 1) {
                        drawFrame(g, sparkImage, playerX + 2, 155, sparkWidth, sparkHeight, 1);
                    } else if (sparkSide == 2) {
                        drawFrame(g, sparkImage, playerX, 147, sparkWidth, sparkHeight, 2);
                    } else if (sparkSide == 3) {
                        drawFrame(g, sparkImage, playerX - 3, 155, sparkWidth, sparkHeight, 3);
                    }
                    showSpark = false;
                }
                // The flame trails below the car while boosting.
                if (boosting) {
                    drawFrame(g, flameImage, playerX, 177, flameWidth, flameHeight, flameFrame);
                    // Once boostTime runs out the boost ends here and the speed saved when it
                    // fired is restored.
                    if (boostTime < 1) {
                        boosting = false;
                        flameFrame = 1;
                        boostTime = 0;
                        boostGaugeFrame = 1;
                        playerSpeed = speedBeforeBoost;
                    }
                }
                // Blast frames are drawn 4 pixels left of the car they belong to so the 25-pixel
                // blast is centred on the 17-pixel car.
                if (enemyExploding) {
                    drawFrame(g, bombImage, enemyX - 4, enemyY + 1, bombWidth, bombHeight, bombFrame);
                }
                if (playerExploding) {
                    drawFrame(g, bombImage, playerX - 4, 156, bombWidth, bombHeight, bombFrame);
                }
                // Speedometer frame = speed / 3 + 1: speed 7 shows frame 3, 12 shows 5, and boost
                // speed 15 is also held at 5.
                if (playerSpeed <= 12) {
                    speedometerFrame = playerSpeed / 3 + 1;
                } else {
                    speedometerFrame = 5;
                }
                // Everything up to the next clip change is confined to the 59 by 34 dashboard at
                // the bottom right.
                g.setClip(151, 174, 59, 34);
                g.drawImage(dashboardImage, 151, 174, 0);
                drawFrame(g, speedometerImage, speedometerX, speedometerY, speedometerWidth, speedometerHeight, speedometerFrame);
                drawFrame(g, boostGaugeImage, boostGaugeX, boostGaugeY, boostGaugeWidth, boostGaugeHeight, boostGaugeFrame);
                // The distance bar is a 4 by 80 strip; the player's dot is fixed at y 118 and the
                // enemy's dot moves with enemyMarkerY.
                g.setClip(195, 40, 4, 80);
                g.drawImage(distanceBarImage, distanceBarX, distanceBarY, 0);
                drawFrame(g, distanceMarkerImage, distanceBarX - 1, 118, 7, 8, 1);
                drawFrame(g, distanceMarkerImage, distanceBarX - 1, enemyMarkerY, 7, 8, 2);
                // Digit frames are the stored digits plus digitOffset: 10 and 10 draw frames 10
                // and 10 for 99.
                drawFrame(g, digitsImage, 80, 5, 8, 12, timeTens + digitOffset);
                drawFrame(g, digitsImage, 90, 5, 8, 12, timeOnes + digitOffset);
                // Selects the second digit set once the tens digit reads 0.
                if (timeTens == 1) {
                    digitOffset = 10;
                } else {
                    digitOffset = 0;
                }
                // Ready intro overlay. While READY slides, it uses the black set at the start of
                // paint; at rest on y 30 it turns pale cyan. The enemy is drawn again at its intro
                // position.
                if (raceState == 0) {
                    if (readyTextY == 30) {
                        g.setColor(193, 248, 246);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString("READY", 88, readyTextY + 20, Graphics.HCENTER | Graphics.TOP);
                    // Drawn at x 80 with enemyIntroY, separate from the enemy's road position.
                    drawFrame(g, enemyImage, 80, enemyIntroY, 17, 26, enemyFrame);
                    return;
                }
                // Win screen, repeated on each paint while it shows: stop the car, clear all road
                // objects, lock the controls and show the banner.
                if (raceState == 1) {
                    playerSpeed = 0;
                    // The lists are cleared so no collision or spawn can affect the result screen.
                    if (obstacles.size() != 0) {
                        obstacles.removeAllElements();
                    }
                    if (npcs.size() != 0) {
                        npcs.removeAllElements();
                    }
                    if (props.size() != 0) {
                        props.removeAllElements();
                    }
                    canBoost = false;
                    canMoveRight = false;
                    canMoveLeft = false;
                    canBrake = false;
                    canAccelerate = false;
                    drawFrame(g, resultImage, 51, resultY, 74, 17, 1);
                    // Score is the clock reading left at the win: timeTens 6 and timeOnes 4 give 5
                    // * 10 + 3 = 53. The clock no longer runs once raceState is 1, so repeating
                    // this each paint gives the same value.
                    levelScores[level - 1] = (timeTens - 1) * 10 + (timeOnes - 1);
                    totalScore = levelScores[0] + levelScores[1] + levelScores[2] + levelScores[3];
                    // Winning level n unlocks level n + 1, capped at 4; an already higher unlock
                    // is kept.
                    if (unlockedLevel < 4) {
                        unlockedLevel = Math.max(unlockedLevel, level + 1);
                    } else {
                        unlockedLevel = 4;
                    }
                    // Score, total and medal appear only once the banner has settled.
                    if (resultY == 65) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 255, 255);
                        g.drawString("SCORE", 60, 90, 0);
                        g.drawString(Integer.toString(levelScores[level - 1]), 100, 90, 0);
                        if (level == 4) {
                            g.drawString("TOTAL", 60, 150, 0);
                            g.drawString(Integer.toString(totalScore), 100, 150, 0);
                        }
                        // The medal goes by the session total: 80 or more earns frame 3, 60 to 79
                        // frame 2, 40 to 59 frame 1, and below 40 nothing.
                        if (totalScore >= 80) {
                            drawFrame(g, medalImage, 78, 120, 20, 20, 3);
                        } else if (totalScore >= 60 && totalScore < 80) {
                            drawFrame(g, medalImage, 78, 120, 20, 20, 2);
                        } else if (totalScore >= 40 && totalScore < 60) {
                            drawFrame(g, medalImage, 78, 120, 20, 20, 1);
                        }
                        // After 30 settled ticks, the total is placed into the table by replacing
                        // the lowest entry and bubbling it up. With {50, 40, 30, 20} and a total
                        // of 45: the last entry becomes 45, then swaps past 30 and past 40, giving
                        // {50, 45, 40, 30}.
                        if (resultTicks >= 30) {
                            if (totalScore > highScores[3]) {
                                highScores[3] = totalScore;
                            }
                            // One upward pass is enough because only the last slot changed and the
                            // rest were already in order.
                            for (int i = 2; i >= 0; i--) {
                                if (highScores[i + 1] > highScores[i]) {
                                    int swap = highScores[i];
                                    highScores[i] = highScores[i + 1];
                                    highScores[i + 1] = swap;
                                }
                            }
                            // Saving happens once per win, because the next paint reloads and
                            // resets resultTicks.
                            saveData();
                            needsInit = true;
                            // On levels 1 to 3 the state stays 3 with needsInit set, so the next
                            // paint runs loadLevel for the next level; the images are released
                            // before level++ so the right tile array is cleared.
                            if (level < 4) {
                                releaseImages();
                                level++;
                                return;
                            }
                            // After the fourth level the game returns to the menu's button page;
                            // needsInit makes the menu reload its images, including the medal
                            // image that releaseImages dropped.
                            needsInit = true;
                            state = 6;
                            menuPage = 0;
                            releaseImages();
                            return;
                        }
                    }
                    break;
                }
                // Loss screen: cancel any boost, stop the car, clear road objects, lock controls
                // and show the loss banner. The keys for leaving it are handled in handleKey.
                if (raceState == 2) {
                    if (boosting) {
                        boosting = false;
                        flameFrame = 1;
                        boostTime = 24;
                        boostGaugeFrame = 1;
                    }
                    playerSpeed = 0;
                    if (obstacles.size() != 0) {
                        obstacles.removeAllElements();
                    }
                    if (npcs.size() != 0) {
                        npcs.removeAllElements();
                    }
                    if (props.size() != 0) {
                        props.removeAllElements();
                    }
                    canBoost = false;
                    canMoveRight = false;
                    canMoveLeft = false;
                    canBrake = false;
                    canAccelerate = false;
                    drawFrame(g, resultImage, 51, resultY, 74, 17, 2);
                    // After 30 settled ticks the soft-key labels appear: the left soft key exits
                    // to the menu, the right one retries the level.
                    if (resultTicks >= 30) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 0, 0);
                        g.drawString("Exit", 2, 193, 0);
                        g.drawString("Go On", 173, 193, 0);
                        return;
                    }
                }
                break;
            case 6:
                // Menu images are loaded on entry; selecting level select drops most of them
                // again.
                if (needsInit) {
                    menuBackImage = loadImage("/res/menuback.png");
                    menuButtonImage = loadImage("/res/anniu.png");
                    helpBackImage = loadImage("/res/beijing.png");
                    aboutBackImage = loadImage("/res/beijing1.png");
                    medalImage = loadImage("/res/jiangzhang.png");
                    menuSwitchImage = loadImage("/res/kg.png");
                    menuTextImage = loadImage("/res/menu.png");
                    needsInit = false;
                }
                switch (menuPage) {
                    case 0:
                        g.drawImage(menuBackImage, 0, 0, 0);
                        // The text frame simply equals menuIndex for 0 to 5.
                        if (menuIndex == 0) {
                            menuTextFrame = 0;
                        } else if (menuIndex == 1) {
                            menuTextFrame = 1;
                        } else if (menuIndex == 2) {
                            menuTextFrame = 2;
                        } else if (menuIndex == 3) {
                            menuTextFrame = 3;
                        } else if (menuIndex == 4) {
                            menuTextFrame = 4;
                        } else if (menuIndex == 5) {
                            menuTextFrame = 5;
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(menuButtonImage, 60, 151, 0);
                        g.setClip(82, 158, 57, 18);
                        // The label strip is drawn at y 163 - 18 * frame inside an 18-pixel-high
                        // clip, so each menuIndex step shifts the strip up by one 18-pixel row.
                        g.drawImage(menuTextImage, 82, 210 - menuTextFrame * 18 - 47, 0);
                        // Only the music entry shows a switch: frame 1 when music is on, 2 when
                        // off.
                        if (menuIndex == 1) {
                            if (soundOn) {
                                drawFrame(g, menuSwitchImage, 125, 164, 12, 12, 1);
                                return;
                            }
                            drawFrame(g, menuSwitchImage, 125, 164, 12, 12, 2);
                            return;
                        }
                        break;
                    // High-score table, highest first, from highScores as loaded or saved.
                    case 1:
                        g.drawImage(helpBackImage, 0, 0, 0);
                        g.setColor(200, 250, 0);
                        g.drawString("HERO", 60, 10, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("1ST", 10, 50, 0);
                        g.drawString("2ND", 10, 80, 0);
                        g.drawString("3RD", 10, 110, 0);
                        g.drawString("4TH", 10, 140, 0);
                        g.drawString(Integer.toString(highScores[0]), 80, 50, 0);
                        g.drawString(Integer.toString(highScores[1]), 80, 80, 0);
                        g.drawString(Integer.toString(highScores[2]), 80, 110, 0);
                        g.drawString(Integer.toString(highScores[3]), 80, 140, 0);
                        g.setColor(255, 0, 0);
                        g.drawString("Back", 170, 185, 0);
                        break;
                    // Four help pages chosen by helpPage; the text of each continues onto the
                    // next.
                    case 2:
                        g.drawImage(helpBackImage, 0, 0, 0);
                        if (helpPage == 0) {
                            g.setColor(200, 250, 0);
                            g.drawString("Game rules:", 0, 0, 0);
                            g.setColor(255, 255, 255);
                            g.drawString("  The player controls a police ", 0, 17, 0);
                            g.drawString("  car,which shall chase and hit ", 0, 34, 0);
                            g.drawString("  the lawbreakers'car for three ", 0, 51, 0);
                            g.drawString("  times in regulated time.If the ", 0, 68, 0);
                            g.drawString("  players failed to pursue law-", 0, 85, 0);
                            g.drawString("  -breakers' car or the distance", 0, 102, 0);
                            g.drawString("  between them is out of the ", 0, 119, 0);
                            g.drawString("  limited range,game is over.", 0, 136, 0);
                            g.drawString("  There are properties to ex-", 0, 153, 0);
                            g.drawString("  -tend racing time and to ", 0, 170, 0);
                            g.drawString("  stimulate the speed in the ", 0, 187, 0);
                            g.setColor(255, 0, 0);
                            g.drawString("Back", 170, 185, 0);
                            return;
                        }
                        if (helpPage == 1) {
                            g.setColor(255, 255, 255);
                            g.drawString("racing channel.There is a table", 0, 0, 0);
                            g.drawString("about speed and the rocket ", 0, 17, 0);
                            g.drawString("stimulator on the right corner ", 0, 34, 0);
                            g.drawString("of screen.Press button 3 to ", 0, 51, 0);
                            g.drawString("start the rocket stimulator,", 0, 68, 0);
                            g.drawString("which can only be obtained ", 0, 85, 0);
                            g.drawString("after the former one is used ", 0, 102, 0);
                            g.drawString("up.In driving player will come ", 0, 119, 0);
                            g.drawString("cross stake,stone,water,road-", 0, 136, 0);
                            g.drawString("-block,shaft cover of city ", 0, 153, 0);
                            g.drawString("water network and so on.The ", 0, 170, 0);
                            g.drawString("lawbreakers'car will throw ", 0, 187, 0);
                            g.setColor(255, 0, 0);
                            g.drawString("Back", 170, 185, 0);
                            return;
                        }
                        if (helpPage == 2) {
                            g.setColor(255, 255, 255);
                            g.drawString("down nails,boxes and bombs,", 0, 0, 0);
                            g.drawString("etc.once their cars enter ", 0, 17, 0);
                            g.drawString("player's sight.", 0, 34, 0);
                            g.setColor(200, 250, 0);
                            g.drawString("Operation instruction:", 0, 51, 0);
                            g.setColor(255, 255, 255);
                            g.drawString("button 2 for accelerating", 0, 68, 0);
                            g.drawString("button 4 for moving left", 0, 85, 0);
                            g.drawString("button 6 for moving right", 0, 102, 0);
                            g.drawString("button 3 for activating the ", 0, 119, 0);
                            g.drawString("rocket stimulator", 0, 136, 0);
                            g.setColor(200, 250, 0);
                            g.drawString("Items instruction:", 0, 153, 0);
                            g.setColor(255, 255, 255);
                            g.drawString("clock: extends countdown time", 0, 170, 0);
                            g.drawString("rocket stimulator: it can main-", 0, 187, 0);
                            g.setColor(255, 0, 0);
                            g.drawString("Back", 170, 185, 0);
                            return;
                        }
                        if (helpPage == 3) {
                            g.setColor(255, 255, 255);
                            g.drawString("-tain an fastest speed for 6 ", 0, 0, 0);
                            g.drawString("second and disappear after ", 0, 17, 0);
                            g.drawString("hitting something.", 0, 34, 0);
                            g.drawString("bombs: game is over if being ", 0, 51, 0);
                            g.drawString("hit by the bomb", 0, 68, 0);
                            g.drawString("roadblock: block the police ", 0, 85, 0);
                            g.drawString("car.", 0, 102, 0);
                            g.drawString("shaft cover of city water ", 0, 119, 0);
                            g.drawString("network: block the police car.", 0, 136, 0);
                            g.drawString("boxes: block the police car", 0, 153, 0);
                            g.drawString("nails: minimize the speed", 0, 170, 0);
                            g.setColor(255, 0, 0);
                            g.drawString("Back", 170, 185, 0);
                            return;
                        }
                        break;
                    // The about screen is only its background image plus the Back label.
                    case 3:
                        g.drawImage(aboutBackImage, 0, 0, 0);
                        g.setColor(255, 0, 0);
                        g.drawString("Back", 170, 185, 0);
                        return;
                    default:
                        break;
                }
                return;
            case 7:
                // The first pause paint only loads the pause images and shows black; the menu
                // appears from the next paint on.
                if (pauseImage == null) {
                    pauseImage = loadImage("/res/pause.png");
                    pauseCursorImage = loadImage("/res/dj.png");
                    pauseSwitchImage = loadImage("/res/kg.png");
                    return;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(pauseImage, 38, 60, 0);
                // The cursor moves 18 pixels down per pauseIndex step, starting at y 65.
                g.drawImage(pauseCursorImage, 45, 65 + pauseIndex * 18, 0);
                if (soundOn) {
                    drawFrame(g, pauseSwitchImage, 115, 83, 12, 12, 1);
                } else {
                    drawFrame(g, pauseSwitchImage, 115, 83, 12, 12, 2);
                }
                // The help overlay blanks the pause menu and shows the same four pages as the main
                // menu's help.
                if (pauseHelpShown) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    if (helpPage == 0) {
                        g.setColor(200, 250, 0);
                        g.drawString("Game rules:", 0, 0, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("  The player controls a police ", 0, 17, 0);
                        g.drawString("  car,which shall chase and hit ", 0, 34, 0);
                        g.drawString("  the lawbreakers'car for three ", 0, 51, 0);
                        g.drawString("  times in regulated time.If the ", 0, 68, 0);
                        g.drawString("  players failed to pursue law-", 0, 85, 0);
                        g.drawString("  -breakers' car or the distance", 0, 102, 0);
                        g.drawString("  between them is out of the ", 0, 119, 0);
                        g.drawString("  limited range,game is over.", 0, 136, 0);
                        g.drawString("  There are properties to ex-", 0, 153, 0);
                        g.drawString("  -tend racing time and to ", 0, 170, 0);
                        g.drawString("  stimulate the speed in the ", 0, 187, 0);
                        g.setColor(255, 0, 0);
                        g.drawString("Back", 170, 185, 0);
                        return;
                    }
                    if (helpPage == 1) {
                        g.setColor(255, 255, 255);
                        g.drawString("racing channel.There is a table", 0, 0, 0);
                        g.drawString("about speed and the rocket ", 0, 17, 0);
                        g.drawString("stimulator on the right corner ", 0, 34, 0);
                        g.drawString("of screen.Press button 3 to ", 0, 51, 0);
                        g.drawString("start the rocket stimulator,", 0, 68, 0);
                        g.drawString("which can only be obtained ", 0, 85, 0);
                        g.drawString("after the former one is used ", 0, 102, 0);
                        g.drawString("up.In driving player will come ", 0, 119, 0);
                        g.drawString("cross stake,stone,water,road-", 0, 136, 0);
                        g.drawString("-block,shaft cover of city ", 0, 153, 0);
                        g.drawString("water network and so on.The ", 0, 170, 0);
                        g.drawString("lawbreakers'car will throw ", 0, 187, 0);
                        g.setColor(255, 0, 0);
                        g.drawString("Back", 170, 185, 0);
                        return;
                    }
                    if (helpPage == 2) {
                        g.setColor(255, 255, 255);
                        g.drawString("down nails,boxes and bombs,", 0, 0, 0);
                        g.drawString("etc.once their cars enter ", 0, 17, 0);
                        g.drawString("player's sight.", 0, 34, 0);
                        g.setColor(200, 250, 0);
                        g.drawString("Operation instruction:", 0, 51, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("button 2 for accelerating", 0, 68, 0);
                        g.drawString("button 4 for moving left", 0, 85, 0);
                        g.drawString("button 6 for moving right", 0, 102, 0);
                        g.drawString("button 3 for activating the ", 0, 119, 0);
                        g.drawString("rocket stimulator", 0, 136, 0);
                        g.setColor(200, 250, 0);
                        g.drawString("Items instruction:", 0, 153, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("clock: extends countdown time", 0, 170, 0);
                        g.drawString("rocket stimulator: it can main-", 0, 187, 0);
                        g.setColor(255, 0, 0);
                        g.drawString("Back", 170, 185, 0);
                        return;
                    }
                    if (helpPage == 3) {
                        g.setColor(255, 255, 255);
                        g.drawString("-tain an fastest speed for 6 ", 0, 0, 0);
                        g.drawString("second and disappear after ", 0, 17, 0);
                        g.drawString("hitting something.", 0, 34, 0);
                        g.drawString("bombs: game is over if being ", 0, 51, 0);
                        g.drawString("hit by the bomb", 0, 68, 0);
                        g.drawString("roadblock: block the police ", 0, 85, 0);
                        g.drawString("car.", 0, 102, 0);
                        g.drawString("shaft cover of city water ", 0, 119, 0);
                        g.drawString("network: block the police car.", 0, 136, 0);
                        g.drawString("boxes: block the police car", 0, 153, 0);
                        g.drawString("nails: minimize the speed", 0, 170, 0);
                        g.setColor(255, 0, 0);
                        g.drawString("Back", 170, 185, 0);
                    }
                }
                break;
            // Quit prompt: the labels sit over the soft keys, Yes at the left (-6) and No at the
            // right (-7), as handled in handleKey.
            case 8:
                g.setColor(0, 0, 0);
                g.fillRect(40, 65, 95, 20);
                g.setColor(255, 255, 255);
                g.drawString("Back", 68, 70, 0);
                // Drawn near the bottom corners because the prompt is answered with the soft keys.
                g.drawString("Yes", 10, screenHeight - 20, 0);
                g.drawString("No", screenWidth - 30, screenHeight - 20, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Game loop. Each pass updates the current state, applies a held key, advances tick, forces a
     * repaint and sleeps 10 ms, until quit is set or the thread is interrupted.
     */
    public final void run() {
        try {
            while (!quit) {
                // Nothing advances while the canvas is hidden; states without a case here, such as
                // the menu, pause and quit prompt, change only through keys.
                if (!hidden) {
                    switch (state) {
                        case 0:
                            // The splash timer advances every other tick, giving 80 ticks for 40
                            // counts.
                            if (tick % 2 == 0) {
                                splashTicks++;
                            }
                            break;
                        case 3: {
                            // Ready intro. Phase 0 first moves the enemy's intro sprite up from 50
                            // to -30 in 8 ticks, then slides READY down.
                            if (raceState == 0) {
                                if (readyPhase == 0) {
                                    // The else branch pins the value so the equality test below
                                    // can fire.
                                    if (enemyIntroY > -30) {
                                        enemyIntroY -= 10;
                                    } else {
                                        enemyIntroY = -30;
                                    }
                                    // READY moves 10 pixels per tick from -72; after 28 it reaches
                                    // 38 for one tick and is then pinned at 30.
                                    if (enemyIntroY == -30) {
                                        if (readyTextY < 30) {
                                            readyTextY += 10;
                                        } else {
                                            readyTextY = 30;
                                        }
                                    }
                                } else if (readyPhase == 1) {
                                    // Phase 1 slides READY back up; once it is at -72 racing
                                    // begins with every control enabled.
                                    if (readyTextY > -72) {
                                        readyTextY -= 10;
                                        readyCountdown -= 10;
                                    } else {
                                        readyTextY = -72;
                                        raceState = 3;
                                        canBoost = true;
                                        canMoveRight = true;
                                        canMoveLeft = true;
                                        canBrake = true;
                                        canAccelerate = true;
                                    }
                                }
                                // The hold runs only while READY rests at 30: 60 ticks of
                                // countdown, then readyTicks counts 10 more before phase 1.
                                if (readyTextY == 30) {
                                    if (readyCountdown > -18) {
                                        readyCountdown -= 2;
                                    } else {
                                        readyCountdown = -18;
                                    }
                                }
                                // readyCountdown stays at -18 until phase 1 lowers it, so
                                // readyTicks counts only during the hold.
                                if (readyCountdown == -18) {
                                    readyTicks++;
                                }
                                // Phase 1 starts after the 10 counted ticks.
                                if (readyTicks == 10) {
                                    readyPhase = 1;
                                }
                                break;
                            }
                            if (raceState == 1) {
                                // The win and loss banners drop 10 pixels per tick from -17 until
                                // pinned at 65, then resultTicks counts the ticks shown; paint
                                // acts at 30.
                                if (resultY < 65) {
                                    resultY += 10;
                                } else {
                                    resultY = 65;
                                }
                                if (resultY == 65) {
                                    resultTicks++;
                                }
                                break;
                            }
                            if (raceState == 2) {
                                if (resultY < 65) {
                                    resultY += 10;
                                } else {
                                    resultY = 65;
                                }
                                if (resultY == 65) {
                                    resultTicks++;
                                }
                                // A mine's blast plays out on the loss screen, which the race
                                // steps below never reach.
                                if (playerExploding && tick % 2 == 0) {
                                    bombTicks++;
                                    bombFrame = bombTicks % 2 + 1;
                                    playerExploding = bombTicks <= 4;
                                }
                                break;
                            }
                            // Every 18 ticks the clock drops one unit. With the digits stored at
                            // 10 and 1 (showing 90), timeOnes wraps to 11 then drops to 10, and
                            // because it is at least 10 the tens digit falls to 9, showing 89.
                            if (tick % 18 == 0) {
                                if (timeOnes < 2) {
                                    timeOnes = 11;
                                }
                                timeOnes--;
                                if (timeOnes >= 10) {
                                    timeTens--;
                                }
                            }
                            // The race is lost when the clock shows 00 or the enemy's marker rises
                            // above the top of the distance bar.
                            if (timeTens == 1 && timeOnes == 1 || enemyMarkerY < 40) {
                                raceState = 2;
                            }
                            // Every 5 ticks: wheel frame, flame frame and smoke frame advance, and
                            // a running boost uses one step of boostTime.
                            if (tick % 5 == 0) {
                                if (playerFrame > 1) {
                                    playerFrame = 1;
                                } else {
                                    playerFrame++;
                                }
                                // The flame cycles through frames 1 to 4.
                                if (boosting) {
                                    if (flameFrame > 3) {
                                        flameFrame = 1;
                                    } else {
                                        flameFrame++;
                                    }
                                    boostTime--;
                                    // Gauge frame from the remaining boost: boostTime 17 gives 6,
                                    // 2 gives 1.
                                    boostGaugeFrame = boostTime / 3 + 1;
                                }
                                if (smoking) {
                                    if (smokeFrame > 3) {
                                        smokeFrame = 1;
                                    } else {
                                        smokeFrame++;
                                    }
                                }
                            }
                            // Enemy blast after a ram: frames alternate every other tick, and once
                            // bombTicks passes 4 the blast ends and the counter is left at 1.
                            if (enemyExploding) {
                                if (tick % 2 == 0) {
                                    bombTicks++;
                                }
                                bombFrame = bombTicks % 2 + 1;
                                // Because it restarts from 1 rather than 0, later blasts finish
                                // one step sooner than the first.
                                if (bombTicks > 4) {
                                    enemyExploding = false;
                                    bombFrame = 1;
                                    bombTicks = 1;
                                }
                            }
                            if (playerExploding) {
                                if (tick % 2 == 0) {
                                    bombTicks++;
                                }
                                bombFrame = bombTicks % 2 + 1;
                                if (bombTicks > 4) {
                                    playerExploding = false;
                                    bombFrame = 1;
                                    bombTicks = 1;
                                    raceState = 3;
                                }
                            }
                            // With the enemy on screen near y 155 the marker reads 115, close to
                            // the player's dot at 118; every 100 pixels of gap lifts it by one.
                            enemyMarkerY = 115 - (155 - enemyY) / 100;
                            // Rams on the enemy are tested here, unlike road objects, which paint
                            // handles. Each ram drops the car to speed 3, costs the enemy one
                            // health, cancels boost, starts the enemy blast and makes the enemy
                            // sprint away because enemyAhead clears. Code 1 pushes the car 5
                            // pixels right.
                            if (checkCollision(playerX, 155, 17, 27, enemyX, enemyY, 17, 26, playerSpeed - enemySpeed) == 1) {
                                enemyAhead = false;
                                playerSpeed = 3;
                                sparkSide = 1;
                                showSpark = true;
                                if (enemyHealth > 0) {
                                    enemyHealth--;
                                }
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                enemyExploding = true;
                                playerX += 5;
                            } else if (checkCollision(playerX, 155, 17, 27, enemyX, enemyY, 17, 26, playerSpeed - enemySpeed) == 2) {
                                enemyAhead = false;
                                playerSpeed = 3;
                                sparkSide = 3;
                                showSpark = true;
                                if (enemyHealth > 0) {
                                    enemyHealth--;
                                }
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                enemyExploding = true;
                                playerX -= 5;
                            } else if (checkCollision(playerX, 155, 17, 27, enemyX, enemyY, 17, 26, playerSpeed - enemySpeed) == 3) {
                                enemyAhead = false;
                                playerSpeed = 3;
                                sparkSide = 2;
                                showSpark = true;
                                // Equal x counts as being to the right, so the car moves right.
                                if (playerX >= enemyX) {
                                    playerX += 10;
                                } else if (playerX + 17 <= enemyX + 17) {
                                    playerX -= 10;
                                }
                                if (enemyHealth > 0) {
                                    enemyHealth--;
                                }
                                if (boosting) {
                                    boostGaugeFrame = 1;
                                    boosting = false;
                                    flameFrame = 1;
                                    boostTime = 0;
                                }
                                enemyExploding = true;
                            }
                            // Damage shows on the enemy sprite: full health holds the base frame.
                            if (enemyHealth == 3) {
                                enemyFrame = enemyBaseFrame;
                            } else if (enemyHealth == 2) {
                                if (enemyFrame > enemyBaseFrame) {
                                    enemyFrame = enemyBaseFrame;
                                } else {
                                    enemyFrame++;
                                }
                            } else if (enemyHealth == 1) {
                                if (enemyFrame > enemyBaseFrame + 1) {
                                    enemyFrame = enemyBaseFrame + 1;
                                } else {
                                    enemyFrame++;
                                }
                            } else if (enemyHealth == 0) {
                                enemyFrame = enemyBaseFrame + 2;
                                if (enemySpeed > 0) {
                                    enemySpeed -= 10;
                                } else {
                                    enemySpeed = 0;
                                    playerSpeed = 0;
                                    raceState = 2;
                                    canBoost = false;
                                    canMoveRight = false;
                                    canMoveLeft = false;
                                    canBrake = false;
                                    canAccelerate = false;
                                    raceState = 1;
                                }
                            }
                            // Relative motion: at player speed 12 and enemy speed 10 the enemy
                            // moves 2 pixels down the screen per tick, and a faster enemy climbs.
                            enemyY += playerSpeed - enemySpeed;
                            // Enemy speed policy while it has health. Near or on screen (bottom
                            // below -10) it keeps 2 below the player once it has been ahead and
                            // the player goes faster than 4, sprints at 15 after a ram, and
                            // otherwise cruises.
                            if (enemyHealth != 0) {
                                if (enemyY + 26 > -10) {
                                    if (enemyAhead && playerSpeed > 4) {
                                        enemySpeed = playerSpeed - 2;
                                    } else if (!enemyAhead) {
                                        enemySpeed = 15;
                                    } else {
                                        enemySpeed = enemyCruiseSpeed;
                                    }
                                } else {
                                    enemySpeed = enemyCruiseSpeed;
                                    enemyAhead = true;
                                }
                            }
                            // If the enemy's top passes below y 134 the player has drawn level,
                            // and the enemy sprints off again.
                            if (enemyY + 26 > 160) {
                                enemyAhead = false;
                            }
                            // A new obstacle appears only after the last one left the list.
                            if (obstacles.size() < 1) {
                                spawnObstacle();
                            }
                            for (int i = 0; i < obstacles.size(); i++) {
                                int[] obstacle = (int[]) obstacles.elementAt(i);
                                // Obstacles are fixed to the road, so they scroll at the player's
                                // speed and stand still when the car is stopped.
                                obstacle[1] += playerSpeed;
                            }
                            // Traffic spawns only while the enemy is more than 20 pixels above the
                            // screen.
                            if (npcs.size() < 1 && enemyY < -20) {
                                spawnNpc();
                            }
                            for (int i = 0; i < npcs.size(); i++) {
                                int[] npc = (int[]) npcs.elementAt(i);
                                // NPCs drive at their own speed, so they move by the difference:
                                // slower than 6 and they pull away upward.
                                npc[1] += playerSpeed - npc[3];
                            }
                            // The enemy drops a prop only while fully visible near the top (enemyY
                            // between 1 and 73), with no traffic and no prop already on the road.
                            if (props.size() < 1 && enemyY > 0 && npcs.size() == 0 && enemyY + 26 < 100) {
                                spawnProp();
                            }
                            for (int i = 0; i < props.size(); i++) {
                                int[] prop = (int[]) props.elementAt(i);
                                if (prop[2] == 3) {
                                    // mines drift sideways toward the player's side
                                    if (prop[5] == 0) {
                                        // Drift is 3 pixels per tick and stops at the limit stored
                                        // at spawn, so a mine moves at most 10 pixels left or 23
                                        // right.
                                        if (prop[0] > prop[3]) {
                                            prop[0] -= 3;
                                        } else {
                                            prop[0] = prop[3];
                                        }
                                        prop[1] += playerSpeed;
                                    } else {
                                        if (prop[0] < prop[4]) {
                                            prop[0] += 3;
                                        } else {
                                            prop[0] = prop[4];
                                        }
                                        prop[1] += playerSpeed;
                                    }
                                } else {
                                    prop[1] += playerSpeed;
                                }
                            }
                            // Both buffers scroll together with the road.
                            mapOffsetA += playerSpeed;
                            mapOffsetB += playerSpeed;
                            // When buffer A's top passes the screen bottom it is refilled with the
                            // next chunk in the sequence and moved 250 pixels above B, so the road
                            // continues without a gap.
                            if (mapOffsetA > screenHeight) {
                                if (level == 1) {
                                    // The index wraps after the last entry: with level 1's nine
                                    // entries, index 8 goes back to 0.
                                    if (sequenceIndex > level1Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    // The chunk is copied cell by cell, 10 rows by 9 columns, into
                                    // the buffer.
                                    if (level1Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map0[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map1[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map2[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map3[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map4[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map5[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 6) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level1Map6[i][j];
                                            }
                                        }
                                    }
                                } else if (level == 2) {
                                    if (sequenceIndex > level2Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level2Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level2Map0[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level2Map1[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level2Map2[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level2Map3[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level2Map4[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level2Map5[i][j];
                                            }
                                        }
                                    }
                                } else if (level == 3) {
                                    if (sequenceIndex > level3Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level3Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level3Map0[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level3Map1[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level3Map2[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level3Map3[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level3Map4[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level3Map5[i][j];
                                            }
                                        }
                                    }
                                } else if (level == 4) {
                                    if (sequenceIndex > level4Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level4Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level4Map0[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level4Map1[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level4Map2[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level4Map3[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level4Map4[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapA[i][j] = level4Map5[i][j];
                                            }
                                        }
                                    }
                                }
                                // Placing A exactly one chunk height above B keeps the two buffers
                                // contiguous.
                                mapOffsetA = mapOffsetB - mapHeight;
                            } else if (mapOffsetB > screenHeight) {
                                if (level == 1) {
                                    if (sequenceIndex > level1Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level1Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map0[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map1[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map2[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map3[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map4[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map5[i][j];
                                            }
                                        }
                                    } else if (level1Sequence[sequenceIndex] == 6) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level1Map6[i][j];
                                            }
                                        }
                                    }
                                } else if (level == 2) {
                                    if (sequenceIndex > level2Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level2Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level2Map0[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level2Map1[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level2Map2[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level2Map3[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level2Map4[i][j];
                                            }
                                        }
                                    } else if (level2Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level2Map5[i][j];
                                            }
                                        }
                                    }
                                } else if (level == 3) {
                                    if (sequenceIndex > level3Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level3Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level3Map0[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level3Map1[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level3Map2[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level3Map3[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level3Map4[i][j];
                                            }
                                        }
                                    } else if (level3Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level3Map5[i][j];
                                            }
                                        }
                                    }
                                } else if (level == 4) {
                                    if (sequenceIndex > level4Sequence.length - 2) {
                                        sequenceIndex = 0;
                                    } else {
                                        sequenceIndex++;
                                    }
                                    if (level4Sequence[sequenceIndex] == 0) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level4Map0[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 1) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level4Map1[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 2) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level4Map2[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 3) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level4Map3[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 4) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level4Map4[i][j];
                                            }
                                        }
                                    } else if (level4Sequence[sequenceIndex] == 5) {
                                        for (int i = 0; i < 10; i++) {
                                            for (int j = 0; j < 9; j++) {
                                                mapB[i][j] = level4Map5[i][j];
                                            }
                                        }
                                    }
                                }
                                // Only one buffer is refilled per tick, and both share
                                // sequenceIndex, so chunks alternate between the buffers in
                                // sequence order.
                                mapOffsetB = mapOffsetA - mapHeight;
                            }
                            // road tile under the player's front edge decides which moves are allowed
                            int leftColumn = playerX / tileWidth;
                            int rightColumn = (playerX + 17) / tileWidth;
                            // Picks the buffer covering y 155, the car's top. Its row is (155 -
                            // offset) / 25: with A at -42, (155 + 42) / 25 = 7.
                            if (mapOffsetA + mapHeight > 155 && mapOffsetA <= 155) {
                                int row = (155 - mapOffsetA) / tileHeight;
                                // In the left half of the screen the tile under the car's left
                                // edge decides; in the right half the one under its right edge.
                                if (playerX <= screenWidth / 2) {
                                    if (level == 1) {
                                        // Level 1, full-control ids (32 and up): all moves
                                        // allowed, no smoke, speed cap back to 12.
                                        if (mapA[row][leftColumn] >= 32) {
                                            canMoveLeft = true;
                                            canMoveRight = true;
                                            canAccelerate = true;
                                            canBrake = true;
                                            smoking = false;
                                            maxSpeed = 12;
                                            // This break leaves the state switch, not a loop, so
                                            // key handling and the repaint still run this tick.
                                            break;
                                        }
                                        // Ids 19 to 31 stop the car and cancel any boost; steering
                                        // away from the edge (right, on this side) and braking
                                        // stay allowed, while acceleration is blocked.
                                        if (mapA[row][leftColumn] < 32 && mapA[row][leftColumn] >= 19) {
                                            canMoveLeft = false;
                                            canMoveRight = true;
                                            canAccelerate = false;
                                            canBrake = true;
                                            playerSpeed = 0;
                                            smoking = false;
                                            if (boosting) {
                                                boosting = false;
                                                flameFrame = 1;
                                                boostTime = 0;
                                                boostGaugeFrame = 1;
                                            }
                                            break;
                                        }
                                        // Any lower id is the slowing band: smoke shows and,
                                        // unless boosting, speed is capped at 9.
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = true;
                                        if (!boosting) {
                                            maxSpeed = 9;
                                            if (playerSpeed > maxSpeed) {
                                                playerSpeed = maxSpeed;
                                            }
                                        }
                                        break;
                                    }
                                    // Level 2 uses the same three bands with thresholds 31 and 10.
                                    if (level == 2) {
                                        if (mapA[row][leftColumn] >= 31) {
                                            canMoveLeft = true;
                                            canMoveRight = true;
                                            canAccelerate = true;
                                            canBrake = true;
                                            smoking = false;
                                            maxSpeed = 12;
                                            break;
                                        }
                                        if (mapA[row][leftColumn] < 31 && mapA[row][leftColumn] >= 10) {
                                            canMoveLeft = false;
                                            canMoveRight = true;
                                            canAccelerate = false;
                                            canBrake = true;
                                            playerSpeed = 0;
                                            smoking = false;
                                            if (boosting) {
                                                boosting = false;
                                                flameFrame = 1;
                                                boostTime = 0;
                                                boostGaugeFrame = 1;
                                            }
                                            break;
                                        }
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = true;
                                        if (!boosting) {
                                            maxSpeed = 9;
                                            if (playerSpeed > maxSpeed) {
                                                playerSpeed = maxSpeed;
                                            }
                                        }
                                        break;
                                    }
                                    // Level 3 has two bands: 28 and up is free; anything lower
                                    // stops the car. maxSpeed is left as it was.
                                    if (level == 3) {
                                        if (mapA[row][leftColumn] >= 28) {
                                            canMoveLeft = true;
                                            canMoveRight = true;
                                            canAccelerate = true;
                                            canBrake = true;
                                            smoking = false;
                                            break;
                                        }
                                        if (mapA[row][leftColumn] < 28) {
                                            canMoveLeft = false;
                                            canMoveRight = true;
                                            canAccelerate = false;
                                            canBrake = true;
                                            playerSpeed = 0;
                                            smoking = false;
                                            if (boosting) {
                                                boosting = false;
                                                flameFrame = 1;
                                                boostTime = 0;
                                                boostGaugeFrame = 1;
                                            }
                                        }
                                        break;
                                    }
                                    // Level 4: 20 and up is free, anything lower stops the car.
                                    if (level == 4) {
                                        if (mapA[row][leftColumn] >= 20) {
                                            canMoveLeft = true;
                                            canMoveRight = true;
                                            canAccelerate = true;
                                            canBrake = true;
                                            smoking = false;
                                            break;
                                        }
                                        if (mapA[row][leftColumn] < 20) {
                                            canMoveLeft = false;
                                            canMoveRight = true;
                                            canAccelerate = false;
                                            canBrake = true;
                                            playerSpeed = 0;
                                            smoking = false;
                                            if (boosting) {
                                                boosting = false;
                                                flameFrame = 1;
                                                boostTime = 0;
                                                boostGaugeFrame = 1;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Right half of the screen: the same thresholds, but a blocking
                                // tile forbids moving right instead of left.
                                if (level == 1) {
                                    if (mapA[row][rightColumn] >= 32) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        maxSpeed = 12;
                                        break;
                                    }
                                    // Stopping here leaves only left steering and braking, so the
                                    // car has to move back toward the middle.
                                    if (mapA[row][rightColumn] < 32 && mapA[row][rightColumn] >= 19) {
                                        canMoveLeft = true;
                                        canMoveRight = false;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                        break;
                                    }
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = true;
                                    if (!boosting) {
                                        maxSpeed = 9;
                                        if (playerSpeed > maxSpeed) {
                                            playerSpeed = maxSpeed;
                                        }
                                    }
                                    break;
                                }
                                if (level == 2) {
                                    if (mapA[row][rightColumn] >= 31) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        maxSpeed = 12;
                                        break;
                                    }
                                    if (mapA[row][rightColumn] < 31 && mapA[row][rightColumn] >= 10) {
                                        canMoveLeft = true;
                                        canMoveRight = false;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                        break;
                                    }
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = true;
                                    if (!boosting) {
                                        maxSpeed = 9;
                                        if (playerSpeed > maxSpeed) {
                                            playerSpeed = maxSpeed;
                                        }
                                    }
                                    break;
                                }
                                if (level == 3) {
                                    if (mapA[row][rightColumn] >= 28) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        break;
                                    }
                                    if (mapA[row][rightColumn] < 28) {
                                        canMoveLeft = true;
                                        canMoveRight = false;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                    }
                                    break;
                                }
                                if (level == 4) {
                                    if (mapA[row][rightColumn] >= 20) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        break;
                                    }
                                    if (mapA[row][rightColumn] < 20) {
                                        canMoveLeft = true;
                                        canMoveRight = false;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                    }
                                }
                                break;
                            }
                            // Buffer B covers y 155 instead; the same row formula applies with B's
                            // offset.
                            int row = (155 - mapOffsetB) / tileHeight;
                            // Left-half checks against buffer B, identical in thresholds and
                            // effects to those for A.
                            if (playerX <= screenWidth / 2) {
                                if (level == 1) {
                                    if (mapB[row][leftColumn] >= 32) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        maxSpeed = 12;
                                        break;
                                    }
                                    if (mapB[row][leftColumn] < 32 && mapB[row][leftColumn] >= 19) {
                                        canMoveLeft = false;
                                        canMoveRight = true;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                        break;
                                    }
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = true;
                                    if (!boosting) {
                                        maxSpeed = 9;
                                        if (playerSpeed > maxSpeed) {
                                            playerSpeed = maxSpeed;
                                        }
                                    }
                                    break;
                                }
                                if (level == 2) {
                                    if (mapB[row][leftColumn] >= 31) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        maxSpeed = 12;
                                        break;
                                    }
                                    if (mapB[row][leftColumn] < 31 && mapB[row][leftColumn] >= 10) {
                                        canMoveLeft = false;
                                        canMoveRight = true;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                        break;
                                    }
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = true;
                                    if (!boosting) {
                                        maxSpeed = 9;
                                        if (playerSpeed > maxSpeed) {
                                            playerSpeed = maxSpeed;
                                        }
                                    }
                                    break;
                                }
                                if (level == 3) {
                                    if (mapB[row][leftColumn] >= 28) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        break;
                                    }
                                    if (mapB[row][leftColumn] < 28) {
                                        canMoveLeft = false;
                                        canMoveRight = true;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                    }
                                    break;
                                }
                                if (level == 4) {
                                    if (mapB[row][leftColumn] >= 20) {
                                        canMoveLeft = true;
                                        canMoveRight = true;
                                        canAccelerate = true;
                                        canBrake = true;
                                        smoking = false;
                                        break;
                                    }
                                    if (mapB[row][leftColumn] < 20) {
                                        canMoveLeft = false;
                                        canMoveRight = true;
                                        canAccelerate = false;
                                        canBrake = true;
                                        playerSpeed = 0;
                                        smoking = false;
                                        if (boosting) {
                                            boosting = false;
                                            flameFrame = 1;
                                            boostTime = 0;
                                            boostGaugeFrame = 1;
                                        }
                                    }
                                }
                                break;
                            }
                            // Right-half checks against buffer B.
                            if (level == 1) {
                                if (mapB[row][rightColumn] >= 32) {
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = false;
                                    maxSpeed = 12;
                                    break;
                                }
                                if (mapB[row][rightColumn] < 32 && mapB[row][rightColumn] >= 19) {
                                    canMoveLeft = true;
                                    canMoveRight = false;
                                    canAccelerate = false;
                                    canBrake = true;
                                    playerSpeed = 0;
                                    smoking = false;
                                    if (boosting) {
                                        boosting = false;
                                        flameFrame = 1;
                                        boostTime = 0;
                                        boostGaugeFrame = 1;
                                    }
                                    break;
                                }
                                canMoveLeft = true;
                                canMoveRight = true;
                                canAccelerate = true;
                                canBrake = true;
                                smoking = true;
                                if (!boosting) {
                                    maxSpeed = 9;
                                    if (playerSpeed > maxSpeed) {
                                        playerSpeed = maxSpeed;
                                    }
                                }
                                break;
                            }
                            if (level == 2) {
                                if (mapB[row][rightColumn] >= 31) {
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = false;
                                    maxSpeed = 12;
                                    break;
                                }
                                if (mapB[row][rightColumn] < 31 && mapB[row][rightColumn] >= 10) {
                                    canMoveLeft = true;
                                    canMoveRight = false;
                                    canAccelerate = false;
                                    canBrake = true;
                                    playerSpeed = 0;
                                    smoking = false;
                                    if (boosting) {
                                        boosting = false;
                                        flameFrame = 1;
                                        boostTime = 0;
                                        boostGaugeFrame = 1;
                                    }
                                    break;
                                }
                                canMoveLeft = true;
                                canMoveRight = true;
                                canAccelerate = true;
                                canBrake = true;
                                smoking = true;
                                if (!boosting) {
                                    maxSpeed = 9;
                                    if (playerSpeed > maxSpeed) {
                                        playerSpeed = maxSpeed;
                                    }
                                }
                                break;
                            }
                            if (level == 3) {
                                if (mapB[row][rightColumn] >= 28) {
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = false;
                                    break;
                                }
                                if (mapB[row][rightColumn] < 28) {
                                    canMoveLeft = true;
                                    canMoveRight = false;
                                    canAccelerate = false;
                                    canBrake = true;
                                    playerSpeed = 0;
                                    smoking = false;
                                    if (boosting) {
                                        boosting = false;
                                        flameFrame = 1;
                                        boostTime = 0;
                                        boostGaugeFrame = 1;
                                    }
                                }
                                break;
                            }
                            if (level == 4) {
                                if (mapB[row][rightColumn] >= 20) {
                                    canMoveLeft = true;
                                    canMoveRight = true;
                                    canAccelerate = true;
                                    canBrake = true;
                                    smoking = false;
                                    break;
                                }
                                if (mapB[row][rightColumn] < 20) {
                                    canMoveLeft = true;
                                    canMoveRight = false;
                                    canAccelerate = false;
                                    canBrake = true;
                                    playerSpeed = 0;
                                    smoking = false;
                                    if (boosting) {
                                        boosting = false;
                                        flameFrame = 1;
                                        boostTime = 0;
                                        boostGaugeFrame = 1;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Keys are applied after the state update, so a steering press takes effect
                    // after this tick's tile permissions are set.
                    if (keyDown) {
                        handleKey();
                    }
                    // The delay counts down after handleKey, so a delay of 1 still allows an
                    // action on the next tick.
                    if (keyDelay > 0) {
                        keyDelay--;
                    }
                    // tick is kept below 10000 so it never overflows.
                    if (tick < 9999) {
                        tick++;
                    } else {
                        tick = 0;
                    }
                    // serviceRepaints returns only after paint has run, so each update is followed
                    // by its collision pass and drawing before the next one starts.
                    repaint();
                    serviceRepaints();
                    // About 10 ms per pass plus the work done, which sets the pace of every
                    // tick-based timer.
                    Thread.sleep(10L);
                }
            }
        } catch (InterruptedException e) {
        }
        // Reached when quit is set or the thread is interrupted; the midlet is told to exit either
        // way.
        midlet.exitGame();
    }

    /**
     * Only the latest pressed key is remembered; pressing a second key replaces the first.
     */
    public final void keyPressed(int keyCode) {
        keyDown = true;
        this.keyCode = keyCode;
    }

    /**
     * Any release clears the held key, even if another key is still down. Star toggles music
     * in every state.
     */
    public final void keyReleased(int keyCode) {
        keyDown = false;
        if (keyCode == KEY_STAR) {
            if (soundOn) {
                soundOn = false;
                soundPlayer.stop(0);
                return;
            }
            soundOn = true;
            soundPlayer.play(0);
        }
    }

    /**
     * Applied once per tick for the held key. keyDelay blocks further actions for that many ticks,
     * which sets each key's repeat rate. -1..-5 are the navigation keys and select, -6 and -7 the
     * left and right soft keys.
     */
    private void handleKey() {
        switch (state) {
            // Level selector: left and right cycle through the unlocked levels, select starts the
            // race, and the right soft key returns to the menu.
            case 2:
                if (keyDelay == 0) {
                    // Left from level 1 wraps to the highest unlocked level, so with 3 unlocked
                    // the order is 3, 2, 1, 3.
                    if (keyCode == KEY_NUM4 || keyCode == -3) {
                        keyDelay = 10;
                        leftArrowPressed = true;
                        if (level < 2) {
                            level = unlockedLevel;
                            return;
                        }
                        level--;
                        return;
                    }
                    // Right from the highest unlocked level wraps to 1.
                    if (keyCode == KEY_NUM6 || keyCode == -4) {
                        keyDelay = 10;
                        rightArrowPressed = true;
                        if (level > unlockedLevel - 1) {
                            level = 1;
                            return;
                        }
                        level++;
                        return;
                    }
                    // Starting the race drops the selector images and sets needsInit, so the next
                    // paint runs loadLevel for the chosen level.
                    if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {
                        keyDelay = 8;
                        needsInit = true;
                        state = 3;
                        levelSelectBackImage = null;
                        levelRoundImage = null;
                        levelArrowImage = null;
                        levelEnemyImage = null;
                        return;
                    }
                    // Back to the menu, which reloads its images on the next paint.
                    if (keyCode == -7) {
                        keyDelay = 8;
                        needsInit = true;
                        state = 6;
                        levelSelectBackImage = null;
                        levelRoundImage = null;
                        levelArrowImage = null;
                        levelEnemyImage = null;
                        return;
                    }
                }
                break;
            case 3:
                if (keyDelay == 0) {
                    // Loss screen keys: the left soft key goes to the menu, the right soft key
                    // retries.
                    if (raceState == 2) {
                        // Exit stops the music, clears the road objects and frees the race images
                        // before returning to the menu.
                        if (keyCode == -6) {
                            keyDelay = 15;
                            if (soundOn) {
                                soundPlayer.stop(0);
                            }
                            if (obstacles.size() != 0) {
                                obstacles.removeAllElements();
                            }
                            if (npcs.size() != 0) {
                                npcs.removeAllElements();
                            }
                            if (props.size() != 0) {
                                props.removeAllElements();
                            }
                            needsInit = true;
                            state = 6;
                            releaseImages();
                        }
                        // Retry leaves the state at 3 and sets needsInit, so the next paint
                        // reloads the same level from scratch.
                        if (keyCode == -7) {
                            keyDelay = 15;
                            needsInit = true;
                            releaseImages();
                            return;
                        }
                        break;
                    }
                    // With keyDelay 1, holding UP adds 1 speed per tick up to maxSpeed: 0 to 12
                    // takes 12 ticks. A boost speed of 15 is already above the cap, so UP does
                    // nothing then.
                    if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                        if (canAccelerate) {
                            keyDelay = 1;
                            if (playerSpeed < maxSpeed) {
                                playerSpeed++;
                                return;
                            }
                        }
                    } else if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                        if (!boosting && canBrake) {
                            keyDelay = 0;
                            if (playerSpeed > 0) {
                                playerSpeed--;
                                return;
                            }
                        }
                    } else if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                        if (canMoveLeft) {
                            keyDelay = 0;
                            playerX -= 5;
                            return;
                        }
                    } else if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
                        if (canMoveRight) {
                            keyDelay = 0;
                            playerX += 5;
                            return;
                        }
                    } else if (keyCode == KEY_NUM5 || keyCode == -5) {
                        if (raceState == 0) {
                            raceState = 3;
                            canBoost = true;
                            canMoveRight = true;
                            canMoveLeft = true;
                            canBrake = true;
                            canAccelerate = true;
                            return;
                        }
                        // The reset keeps the car on its current row; only x and speed change.
                        keyDelay = 5;
                        playerX = 80;
                        playerSpeed = 0;
                        return;
                    } else if (keyCode == KEY_NUM3) {
                        if (canBoost) {
                            keyDelay = 3;
                            if (boostCount == 1 && !boosting) {
                                boostCount = 0;
                                speedBeforeBoost = playerSpeed;
                                playerSpeed = 15;
                                boosting = true;
                                return;
                            }
                        }
                    } else if (keyCode == -6) {
                        keyDelay = 15;
                        state = 7;
                        pauseIndex = 0;
                        return;
                    }
                }
                break;
            // Main menu: each page handles its own keys, and all leave the method without going to
            // the next case.
            case 6:
                switch (menuPage) {
                    case 0:
                        if (keyDelay == 0) {
                            // Up and down wrap the highlight between entries 0 and 5.
                            if (keyCode == KEY_NUM2 || keyCode == -1) {
                                keyDelay = 15;
                                if (menuIndex == 0) {
                                    menuIndex = 5;
                                    return;
                                }
                                menuIndex--;
                                return;
                            }
                            if (keyCode == KEY_NUM8 || keyCode == -2) {
                                keyDelay = 15;
                                if (menuIndex == 5) {
                                    menuIndex = 0;
                                    return;
                                }
                                menuIndex++;
                                return;
                            }
                            // Select acts on the highlighted entry; level select frees the menu
                            // images on the way out.
                            if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {
                                keyDelay = 15;
                                if (menuIndex == 0) {
                                    needsInit = true;
                                    state = 2;
                                    menuPage = 0;
                                    menuIndex = 0;
                                    menuBackImage = null;
                                    menuButtonImage = null;
                                    helpBackImage = null;
                                    aboutBackImage = null;
                                    return;
                                }
                                // This entry only flips the flag; music playback changes later,
                                // when loadLevel or showNotify checks the flag.
                                if (menuIndex == 1) {
                                    if (soundOn) {
                                        soundOn = false;
                                        return;
                                    }
                                    soundOn = true;
                                    return;
                                }
                                if (menuIndex == 2) {
                                    menuPage = 2;
                                    return;
                                }
                                if (menuIndex == 3) {
                                    menuPage = 3;
                                    return;
                                }
                                if (menuIndex == 4) {
                                    menuPage = 1;
                                    return;
                                }
                                // Quit ends run()'s loop on its next check, which then calls
                                // midlet.exitGame().
                                if (menuIndex == 5) {
                                    System.gc();
                                    quit = true;
                                    return;
                                }
                            }
                        }
                        break;
                    case 1:
                        // High-score page: only the right soft key, back, is handled.
                        if (keyDelay == 0 && keyCode == -7) {
                            keyDelay = 8;
                            menuPage = 0;
                        }
                        break;
                    case 2:
                        // Help pages: up or left goes back a page and down or right forward,
                        // wrapping between 0 and 3.
                        if (keyDelay == 0) {
                            if (keyCode == KEY_NUM2 || keyCode == -1) {
                                keyDelay = 15;
                                if (helpPage <= 0) {
                                    helpPage = 3;
                                    return;
                                }
                                helpPage--;
                                return;
                            }
                            if (keyCode == KEY_NUM8 || keyCode == -2) {
                                keyDelay = 15;
                                if (helpPage >= 3) {
                                    helpPage = 0;
                                    return;
                                }
                                helpPage++;
                                return;
                            }
                            if (keyCode == KEY_NUM4 || keyCode == -3) {
                                keyDelay = 15;
                                if (helpPage <= 0) {
                                    helpPage = 3;
                                    return;
                                }
                                helpPage--;
                                return;
                            }
                            if (keyCode == KEY_NUM6 || keyCode == -4) {
                                keyDelay = 15;
                                if (helpPage >= 3) {
                                    helpPage = 0;
                                    return;
                                }
                                helpPage++;
                                return;
                            }
                            // The right soft key returns to the button page without changing
                            // helpPage.
                            if (keyCode == -7) {
                                keyDelay = 8;
                                menuPage = 0;
                                return;
                            }
                        }
                        break;
                    case 3:
                        if (keyDelay == 0 && keyCode == -7) {
                            keyDelay = 8;
                            menuPage = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Pause screen: without the help overlay the keys move the cursor and select; with it
            // they page through help.
            case 7:
                if (keyDelay == 0) {
                    if (!pauseHelpShown) {
                        // The cursor is clamped to 0 through 3, not wrapped.
                        if (keyCode == KEY_NUM2 || keyCode == -1) {
                            keyDelay = 15;
                            if (pauseIndex > 0) {
                                pauseIndex--;
                            } else {
                                pauseIndex = 0;
                            }
                        }
                        if (keyCode == KEY_NUM8 || keyCode == -2) {
                            keyDelay = 15;
                            if (pauseIndex < 3) {
                                pauseIndex++;
                            } else {
                                pauseIndex = 3;
                            }
                        }
                        // Entry 0 resumes, 1 toggles music and playback, 2 opens the help overlay,
                        // 3 asks to quit.
                        if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {
                            keyDelay = 15;
                            if (pauseIndex == 0) {
                                state = 3;
                            } else if (pauseIndex == 1) {
                                if (soundOn) {
                                    soundOn = false;
                                    soundPlayer.stop(0);
                                } else {
                                    soundOn = true;
                                    soundPlayer.play(0);
                                }
                            } else if (pauseIndex == 2) {
                                // The overlay opens on whichever help page was last viewed.
                                pauseHelpShown = true;
                            } else if (pauseIndex == 3) {
                                if (soundOn) {
                                    soundPlayer.stop(0);
                                }
                                if (obstacles.size() != 0) {
                                    obstacles.removeAllElements();
                                }
                                if (npcs.size() != 0) {
                                    npcs.removeAllElements();
                                }
                                if (props.size() != 0) {
                                    props.removeAllElements();
                                }
                                pauseImage = null;
                                pauseCursorImage = null;
                                pauseSwitchImage = null;
                                needsInit = true;
                                state = 8;
                                releaseImages();
                            }
                        }
                        // The right soft key resumes the race.
                        if (keyCode == -7) {
                            keyDelay = 3;
                            state = 3;
                            return;
                        }
                        break;
                    }
                    // Help overlay navigation, with the same wrapping as the menu's help pages.
                    if (keyCode == KEY_NUM2 || keyCode == -1) {
                        keyDelay = 15;
                        if (helpPage <= 0) {
                            helpPage = 3;
                            return;
                        }
                        helpPage--;
                        return;
                    }
                    if (keyCode == KEY_NUM8 || keyCode == -2) {
                        keyDelay = 15;
                        if (helpPage >= 3) {
                            helpPage = 0;
                            return;
                        }
                        helpPage++;
                        return;
                    }
                    if (keyCode == KEY_NUM4 || keyCode == -3) {
                        keyDelay = 15;
                        if (helpPage <= 0) {
                            helpPage = 3;
                            return;
                        }
                        helpPage--;
                        return;
                    }
                    if (keyCode == KEY_NUM6 || keyCode == -4) {
                        keyDelay = 15;
                        if (helpPage >= 3) {
                            helpPage = 0;
                            return;
                        }
                        helpPage++;
                        return;
                    }
                    // The right soft key closes the overlay and shows the pause menu again.
                    if (keyCode == -7) {
                        keyDelay = 5;
                        pauseHelpShown = false;
                        return;
                    }
                }
                break;
            // Quit prompt: No returns to state 3, where needsInit triggers a full level reload;
            // Yes goes to the menu.
            case 8:
                if (keyDelay == 0) {
                    // No: the race restarts from the intro because its images were released and
                    // needsInit is set.
                    if (keyCode == -7) {
                        keyDelay = 3;
                        state = 3;
                        return;
                    }
                    // Yes: the road objects are cleared and the menu reloads its images on its
                    // next paint.
                    if (keyCode == -6) {
                        keyDelay = 3;
                        if (obstacles.size() != 0) {
                            obstacles.removeAllElements();
                        }
                        if (npcs.size() != 0) {
                            npcs.removeAllElements();
                        }
                        if (props.size() != 0) {
                            props.removeAllElements();
                        }
                        needsInit = true;
                        state = 6;
                        releaseImages();
                    }
                }
                break;
            default:
                break;
        }
    }
}
