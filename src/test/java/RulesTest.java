/*
 * Checks the rule methods that races rest on by calling GameCanvas's private methods through
 * Phone.call with hand-picked numbers. Tile rules are driven by paving the maps and letting the
 * game tick. The spawn tests swap the game's Random for rolls, which hands out the listed values
 * in turn. They set level before each call, since the spawn results differ by level, and then read
 * the element the call appended last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules that races rest on: collisions, the enemy's lookout, road tiles and what the road
 * spawns.
 */
public class RulesTest extends Phone {

    @Test
    public void collisionTellsRightSideLeftSideFrontAndMiss() throws Exception {
        startAtMenu();
        // Each call passes two boxes as x, y, width, height, plus a trailing 0. Moving the first
        // box from x 80 to 95 against the same second box turns 1 into 2. A second box above gives
        // 3, and one out at x 120 gives 0.
        assertEquals(1, call("checkCollision", 80, 155, 17, 27, 79, 182, 20, 15, 0));
        assertEquals(2, call("checkCollision", 95, 155, 17, 27, 79, 182, 20, 15, 0));
        assertEquals(3, call("checkCollision", 80, 155, 17, 27, 80, 140, 17, 20, 0));
        assertEquals(0, call("checkCollision", 80, 155, 17, 27, 120, 170, 20, 15, 0));
    }

    @Test
    public void inPathWhenAnEdgeIsInsideAndTheThingIsNotFarBehind() throws Exception {
        startAtMenu();
        // The spans 80 to 97 and 60 to 77 each overlap the second box's 70 to 90, but 100 to 117
        // does not. Its y passes at 141 and fails at 142, where 141 is 100 + 26 + 15.
        assertEquals(true, call("isInPath", 0, 80, 100, 17, 26, 70, 50, 20, 15));
        assertEquals(true, call("isInPath", 0, 60, 100, 17, 26, 70, 50, 20, 15));
        assertEquals(false, call("isInPath", 0, 80, 100, 17, 26, 100, 50, 20, 15));
        assertEquals(true, call("isInPath", 0, 80, 100, 17, 26, 70, 141, 20, 15));
        assertEquals(false, call("isInPath", 0, 80, 100, 17, 26, 70, 142, 20, 15));
    }

    @Test
    public void roadTilesFreeBlockOrSlowTheCarByEachLevelsBands() throws Exception {
        // Each string lists canMoveLeft, canAccelerate, smoking, playerSpeed and maxSpeed.
        String free = "true true false 12 12", blocked = "false false false 0 12", slow = "true true true 9 9";
        race(4, 1);
        // Level 1's bands are probed at their edges: 32 is free, 31 down to 19 block, and 18
        // slows.
        assertEquals(free, onTile(32));
        assertEquals(blocked, onTile(31));
        assertEquals(blocked, onTile(19));
        assertEquals(slow, onTile(18));
        set("mapOffsetA", 180);
        set("mapOffsetB", -70);
        set("playerX", 150);
        // With the map offsets moved and the car at x 150, a blocking tile also forbids moving
        // right.
        onTile(31);
        assertFalse(flag("canMoveRight"));
        race(4, 2);
        // Later levels move the lowest free tile to 31, 28 and 20 on levels 2, 3 and 4.
        assertEquals(free, onTile(31));
        assertEquals(blocked, onTile(30));
        assertEquals(blocked, onTile(10));
        assertEquals(slow, onTile(9));
        race(4, 3);
        assertEquals(free, onTile(28));
        assertEquals(blocked, onTile(27));
        race(4, 4);
        assertEquals(free, onTile(20));
        assertEquals(blocked, onTile(19));
    }

    /** Paves both maps with one tile, drives onto it at 12 and reads what the tile check allows. */
    private static String onTile(int tile) {
        // Filling every row of both maps puts the given tile under the car whatever the scroll
        // offsets are.
        for (String map : new String[] {"mapA", "mapB"}) {
            for (int[] row : (int[][]) get(map)) {
                Arrays.fill(row, tile);
            }
        }
        set("playerSpeed", 12);
        // Speed is set to 12 just before, and three ticks let the tile check run on it.
        ticks(3);
        return flag("canMoveLeft") + " " + flag("canAccelerate") + " " + flag("smoking") + " " + num("playerSpeed") + " " + num("maxSpeed");
    }

    @Test
    public void obstaclesTakeTheirLevelsTypeBandsAndLanes() throws Exception {
        startAtMenu();
        // level, type roll, lane roll, expected type, expected x
        int[][] cases = {{1, 29, 0, 1, 54}, {1, -30, 1, 2, 79}, {1, 55, 2, 3, 104}, {1, 65, 0, 4, 29}, {1, 94, 1, 4, 29},
            {1, 65, 2, 4, 129}, {1, 95, 0, 5, 54}, {2, 29, 0, 1, 54}, {2, 30, 0, 2, 54}, {2, 55, 0, 5, 54}, {2, 70, 0, 6, 54},
            {3, 19, 0, 2, 54}, {3, 20, 0, 5, 54}, {3, 30, 0, 6, 54}, {3, 60, 0, 7, 54}, {4, 19, 0, 1, 54}, {4, 20, 0, 2, 54},
            {4, 40, 0, 5, 54}, {4, 50, 0, 6, 54}, {4, 70, 0, 7, 54}};
        Vector obstacles = (Vector) get("obstacles");
        for (int[] c : cases) {
            set("level", c[0]);
            set("random", rolls(c[1], c[2]));
            call("spawnObstacle");
            // Lane rolls 0, 1 and 2 give x 54, 79 and 104, which is 54 + 25 times the lane. Type 4
            // goes to x 29 or 129 instead. A roll of -30 gives type 2 on level 1.
            assertArrayEquals(Arrays.toString(c), new int[] {c[4], -45, c[3]}, (int[]) obstacles.lastElement());
        }
    }

    @Test
    public void trafficTakesItsLevelsTypesAndLanes() throws Exception {
        startAtMenu();
        // level, lane roll, type roll, expected x, expected type
        int[][] cases = {{1, 0, 1, 54, 1}, {1, 1, 2, 79, 0}, {2, 2, 1, 104, 1}, {2, 0, 2, 54, 0}, {3, 0, 2, 54, 2},
            {3, 0, 3, 54, 0}, {4, 0, 3, 54, 3}, {4, 0, 4, 54, 0}};
        Vector npcs = (Vector) get("npcs");
        for (int[] c : cases) {
            set("level", c[0]);
            set("random", rolls(c[1], c[2]));
            call("spawnNpc");
            // Lanes map to x as they do for obstacles. In each pair of cases, one type roll keeps
            // its value as the type, and the roll one higher gives type 0.
            assertArrayEquals(Arrays.toString(c), new int[] {c[3], -30, c[4], 6}, (int[]) npcs.lastElement());
        }
    }

    @Test
    public void weaponsTakeTheirLevelsTypesAndDriftToThePlayersSide() throws Exception {
        startAtMenu();
        set("enemyX", 100);
        set("enemyY", 40);
        // level, roll, player x, expected type, expected side
        int[][] cases = {{1, 0, 80, 2, 0}, {2, 0, 90, 1, 1}, {3, 0, 80, 1, 0}, {3, 1, 80, 2, 0}, {4, 1, 80, 3, 0}, {4, 0, 80, 2, 0}};
        Vector props = (Vector) get("props");
        for (int[] c : cases) {
            set("level", c[0]);
            set("random", rolls(c[1]));
            set("playerX", c[2]);
            call("spawnProp");
            // The enemy sits at 100, 40, and every weapon starts at 102, 46 with 92 and 125 next.
            // The last field is 1 for a player at x 90 and 0 at x 80.
            assertArrayEquals(Arrays.toString(c), new int[] {102, 46, c[3], 92, 125, c[4]}, (int[]) props.lastElement());
        }
    }
}
