/*
 * Plays the game headlessly through the Game helpers (start, press, frames, drive) and checks the
 * static RaceCanvas state, the shared LevelMap engine and the player's CarPhysics. Each test
 * starts from a fresh game at the main menu. Some tests walk the menus by key codes and race to
 * the finish. Others set up a race, move the car with place and watch one frame-by-frame reaction:
 * walls, ramps, braking, grip, respawn and gates. The rest load levels straight into the map and
 * query surfaces, zones, objects, path marks and tile art.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

    /**
     * The half-turn angle in FixedMath's fixed-point units, where a quarter is 102944 and
     * cos(205887) is near -65536. Track tiles carry angles with a negative cosine, so this heading
     * points up the screen.
     */
    static final int UP = 205887;
    RaceCanvas game;
    LevelMap map;

    @Before
    public void mainMenu() throws Exception {
        game = Game.start();
        map = RaceCanvas.engine;
        Game.mainMenu();
    }

    /** Time trial on one level and race, ready at the start line. */
    void startRace(int level, int race) {
        game.timeTrialMode = true;
        game.level = level;
        game.raceIndex = race;
        game.queueCommand(23, -1);
        Game.loadAndStart();
        // Sixty frames cover the countdown. The first test shows the car held in state 15 for 59
        // frames and state 13, the driving state, beginning on the 60th.
        Game.frames(60);
        assertEquals(13, RaceCanvas.gameState);
    }

    /**
     * Takes world pixels, converted to grid units. It clears linear and angular momentum and the
     * cooldown, so each scenario starts from rest and the test then sets only the momentum it
     * needs.
     */
    void place(int px, int py, int angle) {
        CarPhysics car = game.car;
        FixedMath.set(car.position, CarPhysics.worldToGrid(px), CarPhysics.worldToGrid(py));
        // The screen position is refreshed from the new grid position so that it follows the move.
        car.updateScreenPos(car.position);
        car.setAngle(angle);
        FixedMath.set(car.momentum, 0, 0);
        car.angularMomentum = 0;
        car.cooldown = 0;
    }

    int carX() {
        // Converts to world pixels; the tests shift the result right by 5 to get the 32-pixel tile
        // index.
        return CarPhysics.gridToWorld(game.car.position[0]);
    }

    int carY() {
        return CarPhysics.gridToWorld(game.car.position[1]);
    }

    /** The first overlay tile, from the start up, whose surface or edge kind is the one asked for. */
    int[] find(boolean edge, int kind) {
        // Scans from the start row upward, left to right in each row. For a surface, only tiles
        // that have an overlay tile count; edge kinds match on any tile. Returns null if nothing
        // matches.
        for (int y = map.startY; y >= 0; y--) {
            for (int x = 0; x < map.mapWidth; x++) {
                if ((edge ? map.edgeKindAt(x, y) : map.surfaceAt(x, y)) == kind && (edge || map.cellTileAt(x, y) != 0))
                    return new int[] {x, y};
            }
        }
        return null;
    }

    @Test
    public void newGameLoadsTunesCountsDownAndDrivesToTheFinish() {
        Game.press(-5);
        Game.press(-5);
        Game.frames(1);
        assertEquals(RaceCanvas.TUNING, RaceCanvas.gameState);
        assertEquals(1, map.objectCount);
        assertEquals(0, game.screen.parameterVals[0]);
        // Each key changes one tuning value. The value at index 1 only alternates between two
        // states, so it can be checked as 1 - steering.
        Game.press(-4);
        assertEquals(1, game.screen.parameterVals[0]);
        Game.press(-2);
        int steering = game.screen.parameterVals[1];
        Game.press(-3);
        assertEquals(1 - steering, game.screen.parameterVals[1]);
        Game.press(-1);
        Game.press(-3);
        assertEquals(0, game.screen.parameterVals[0]);
        Game.press(-5);
        assertEquals(15, RaceCanvas.gameState);
        // The chosen value at index 1 selects the car's steering limit from
        // CarPhysics.steerLimits.
        assertEquals(CarPhysics.steerLimits[game.screen.parameterVals[1]], game.car.maxSteer);
        int startY = carY();
        Game.frames(59);
        assertEquals("no moving during the count", startY, carY());
        Game.frames(1);
        assertEquals(13, RaceCanvas.gameState);
        Game.frames(40);
        // Without any key, the car covers more than one 32-pixel tile upward within 40 frames.
        assertTrue("the car drives up on its own", carY() < startY - 32);
        int minimapY = map.lastCenterY;
        Game.drive(300);
        assertTrue(map.lastCenterY < minimapY);
        // The progress marker is checked only after one render onto a 176 by 208 surface.
        game.render(new Surface(javax.microedition.lcdui.Image.createImage(176, 208)));
        assertTrue("the progress marker moves", map.maxProgress > 0);
        Game.drive(2000);
        assertEquals(0, RaceCanvas.gameState);
        assertEquals("the prologue's results", 6, game.screen.screenId);
        assertTrue(game.raceTime > 10000);
    }

    @Test
    public void afterTheLastGateTheCarRollsOut() {
        startRace(0, 0);
        int top = map.objectTop[0];
        // left*32+48 is the centre of tile column left+1. The car sits one row below the gate's
        // top, just behind the last gate of the prologue, whose only object this is.
        place(map.objectLeft[0] * 32 + 48, (top + 1) * 32 + 16, UP);
        game.car.momentum[1] = -400000;
        Game.frames(1);
        assertEquals(16, RaceCanvas.gameState);
        assertTrue(game.car.simplifiedPhysics);
        int time = game.raceTime;
        Game.frames(10);
        assertEquals("the clock stops at the finish", time, game.raceTime);
        Game.frames(40);
        assertEquals(7, game.screen.screenId);
    }

    @Test
    public void pauseFreezesAndEachEntryWorks() throws Exception {
        startRace(0, 0);
        Game.frames(20);
        Game.press(-7);
        assertEquals(0, RaceCanvas.gameState);
        assertEquals(4, game.screen.screenId);
        // Bit 2 of the car flags is set while paused and cleared again on continue.
        assertEquals(2, game.car.flags & 2);
        int time = game.raceTime, y = carY();
        Game.frames(30);
        assertEquals(time, game.raceTime);
        assertEquals(y, carY());
        Game.press(-5);
        assertEquals("continue", 13, RaceCanvas.gameState);
        assertEquals(0, game.car.flags & 2);
        // Exactly one frame of race time elapses as play resumes.
        assertEquals(time + RaceCanvas.FRAME_MS, game.raceTime);

        // Losing the screen opens the same pause screen as the pause key.
        game.hideNotify();
        assertEquals(4, game.screen.screenId);
        Game.press(-2);
        Game.press(-5);
        assertEquals("restart", 15, RaceCanvas.gameState);
        assertEquals(0, game.raceTime);
        // After a restart the car is back on the start row; carY >> 5 converts pixels to tiles.
        assertEquals(map.startY, carY() >> 5);

        game.pauseGame();
        assertEquals(4, game.screen.screenId);
        Game.press(-2);
        Game.press(-2);
        boolean sound = RaceCanvas.saveFlags[0];
        Game.press(-5);
        assertEquals("sound", !sound, RaceCanvas.saveFlags[0]);
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        assertEquals("quit", 0, game.screen.screenId);
        assertFalse(game.timeTrialMode);
        assertNull("the level is freed", ScrollingMap.tileIds);
    }

    @Test
    public void timeTrialOnThePrologueFromTheLevelList() throws Exception {
        Game.press(-5);
        Game.press(-1);
        Game.press(-5);
        assertEquals(14, game.screen.screenId);
        assertTrue(game.timeTrialMode);
        assertEquals("Prologue", Game.lines()[0]);
        Game.press(-5);
        Game.loadAndStart();
        assertEquals(15, RaceCanvas.gameState);
        Game.drive(3000);
        assertEquals(7, game.screen.screenId);
        assertTrue(game.recordTimes[0] > 0);
    }

    @Test
    public void everyTrackLoadsAndCanBeDrivenToTheFinish() {
        // level = (map+1)/2 and race = (map+1)%2, except map 0. This gives map 0 -> level 0 race
        // 0, map 1 -> level 1 race 0, map 2 -> level 1 race 1, and so on to map 16 -> level 8 race
        // 1.
        for (int map = 0; map < 17; map++) {
            int level = (map + 1) / 2, race = map == 0 ? 0 : (map + 1) % 2;
            startRace(level, race);
            Game.drive(3000);
            assertEquals("map " + map, 7, game.screen.screenId);
            // A finished race ends with currentLeg on the last object.
            assertEquals(RaceCanvas.engine.objectCount - 1, RaceCanvas.currentLeg);
        }
    }

    @Test
    public void aWallPushesTheCarBack() {
        startRace(0, 0);
        int[] rock = find(false, 1);
        // Puts the car 28 pixels below the rock tile's bottom edge, facing up, with a large upward
        // momentum.
        place(rock[0] * 32 + 16, rock[1] * 32 + 60, UP);
        game.car.momentum[1] = -8000000;
        boolean pushed = false;
        for (int i = 0; i < 30 && !pushed; i++) {
            Game.frames(1);
            pushed = game.car.momentum[1] > 0;
            // The point 18 pixels ahead of the car's centre must stay below the rock tile's centre
            // on every frame.
            assertTrue("never through the box", carY() - 18 > rock[1] * 32 + 16);
        }
        assertTrue(pushed);
        // a second rock beside it: the nose hits the far one from the gap between them
        int cell = ScrollingMap.tileIds[rock[0] / 12 + rock[1] / 12 * map.mapCols] & 127;
        // Each cell owns 144 overlay entries, row-major. The same rock gives at = cell*144 + 1*12
        // + 2.
        int at = cell * 144 + rock[1] % 12 * 12 + rock[0] % 12, angle = 283008;
        // Copies the rock into the tile to its right, making a pair.
        map.cellOverlay[at + 1] = map.cellOverlay[at];
        // x = rock[0]*32+32 is the seam between the two rocks.
        place(rock[0] * 32 + 32, rock[1] * 32 + 16, angle);
        // (-sin, cos) is the heading's direction of travel, consistent with UP moving the car up;
        // the factor 60 sets the speed.
        FixedMath.set(game.car.momentum, -FixedMath.sin(angle) * 60, FixedMath.cos(angle) * 60);
        // A value of -1 means any non-negative timer afterwards was started by this single frame.
        game.car.burstTimer = -1;
        Game.frames(1);
        assertTrue("smoke from the nose", game.car.burstTimer >= 0);
    }

    @Test
    public void aRampLiftsTheCarAndItLandsAgain() {
        startRace(0, 0);
        int[] ramp = find(true, 2);
        // Starts 88 pixels below the ramp tile and drives up into it.
        place(ramp[0] * 32 + 16, ramp[1] * 32 + 120, UP);
        game.car.momentum[1] = -600000;
        int highest = 0;
        boolean landed = false;
        for (int i = 0; i < 150 && !landed; i++) {
            Game.frames(1);
            highest = Math.max(highest, game.car.height);
            // The car counts as landed only after its height has risen above zero and then
            // returned to zero.
            landed = highest > 0 && game.car.height == 0;
        }
        assertTrue(highest > 0);
        assertTrue(landed);
    }

    @Test
    public void theBrakeSlowsTheCar() {
        startRace(0, 0);
        Game.frames(40);
        // Saves the momentum after 40 frames of driving, so the braked run can repeat it after
        // place has cleared it.
        int[] v = FixedMath.clone(game.car.momentum);
        int y = carY();
        Game.frames(15);
        int free = y - carY();
        place(carX(), y, UP);
        FixedMath.copy(game.car.momentum, v);
        // 53 is MIDP's KEY_NUM5, the key the controls text lists for the brake.
        game.keyPressed(53);
        Game.frames(15);
        game.keyReleased(53);
        // The braked run must cover under three quarters of the free distance; for example, a free
        // 120 pixels allows at most 89.
        assertTrue(free + " against " + (y - carY()), y - carY() < free * 3 / 4);
        // braking straight across the road's edge keeps the heading
        int right = 308831, edge = map.startX * 32 + 16;
        y = map.startY * 32 - 64;
        // Steps right from the start tile's centre, two tiles above the start row, to the first
        // pixel where isBlockedPoint is false. This is the edge of the road.
        while (map.isBlockedPoint(new int[] {CarPhysics.worldToGrid(edge), CarPhysics.worldToGrid(y)}))
            edge++;
        place(edge, y, right);
        game.car.momentum[0] = 500000;
        game.keyPressed(53);
        Game.frames(10);
        game.keyReleased(53);
        // Braking while sliding sideways off the road must leave the angle unchanged.
        assertEquals(right, game.car.angle);
    }

    @Test
    public void gripDropsOffTheRoad() {
        startRace(0, 0);
        // A point five tiles to the right of the start tile gives the off-road case.
        int roadX = map.startX * 32 + 16, vergeX = roadX + 5 * 32, y = map.startY * 32;
        // isBlockedPoint is true on the road and false on the verge, as these two asserts fix.
        assertTrue(map.isBlockedPoint(new int[] {CarPhysics.worldToGrid(roadX), CarPhysics.worldToGrid(y)}));
        assertFalse(map.isBlockedPoint(new int[] {CarPhysics.worldToGrid(vergeX), CarPhysics.worldToGrid(y)}));
        int[] turned = new int[2];
        for (int k = 0; k < 2; k++) {
            place(k == 0 ? roadX : vergeX, y, UP);
            game.car.momentum[1] = -500000;
            game.keyPressed(-4);
            Game.frames(12);
            game.keyReleased(-4);
            // Turning is measured as the angle gained over 12 frames of holding the same key from
            // the same speed.
            turned[k] = game.car.angle - UP;
        }
        assertTrue(turned[0] + " against " + turned[1], turned[1] < turned[0]);
    }

    @Test
    public void respawnLandsOnARoadTileFacingTheTrack() {
        startRace(0, 0);
        place(2 * 32 + 16, map.startY * 32 - 200, 0);
        game.car.momentum[0] = 300000;
        // The respawn is made with legState at 0.
        RaceCanvas.legState = 0;
        game.car.respawn();
        // The respawn moves the car onto a path tile and aligns it with that tile's angle. It
        // drops the sideways momentum and starts a cooldown.
        assertTrue(map.isPathTile(carX() >> 5, carY() >> 5));
        assertEquals(map.angleAt(carX() >> 5, carY() >> 5), game.car.angle);
        assertEquals(0, game.car.momentum[0]);
        assertTrue(game.car.cooldown > 0);
    }

    @Test
    public void aGatePassedOutsideBringsTheCarBackToIt() {
        startRace(1, 0);
        int gate = 0, left = map.objectLeft[gate], top = map.objectTop[gate];
        // Three tiles left of the gate and one row above its top: the car is past the gate without
        // going through it.
        place((left - 3) * 32, (top - 1) * 32, UP);
        Game.frames(1);
        assertEquals(0, RaceCanvas.currentLeg);
        assertEquals(0, RaceCanvas.legState);
        // That frame pulls the car back to tile (left+1, top+2) without counting the leg.
        assertEquals(top + 2, carY() >> 5);
        assertEquals(left + 1, carX() >> 5);
        place((left + 1) * 32 + 16, (top + 1) * 32 + 16, UP);
        Game.frames(1);
        assertEquals("through the gate", 1, RaceCanvas.currentLeg);
        assertEquals(13, RaceCanvas.gameState);
    }

    @Test
    public void trackAnglesPointUpAndZonesSignTheWay() {
        for (int n = 0; n < 17; n++) {
            map.releaseBuffers();
            map.loadLevel(n);
            // The bottom row is left out of the scan.
            for (int y = 0; y < map.mapHeight - 1; y++) {
                for (int x = 0; x < map.mapWidth; x++) {
                    if (map.isPathTile(x, y))
                        assertTrue(n + ": " + x + "," + y, FixedMath.cos(map.angleAt(x, y)) < -30000);
                }
            }
        }
        map.loadLevel(1);
        int zone = 0;
        int x = map.zoneLeft[zone] + 1, y = map.zoneTop[zone] + 2;
        assertEquals(map.zoneValue[zone] - 1, map.zoneValueAt(x, y, UP));
        // The zone answers only for a heading close to UP; angle 0 gives -1, as does a tile
        // outside the zone.
        assertEquals(-1, map.zoneValueAt(x, y, 0));
        assertEquals(-1, map.zoneValueAt(map.zoneRight[zone] + 1, y, UP));
    }

    @Test
    public void surfacesAndEdgesOfTheShippedTiles() {
        map.releaseBuffers();
        map.loadLevel(1);
        // Positions off the map read as surface 1, the kind find treats as a rock.
        assertEquals("off the map", 1, map.surfaceAt(-1, 0));
        assertEquals(0, map.surfaceAt(map.startX, map.startY));
        assertTrue("a rock", find(false, 1) != null);
        assertTrue("mud", find(false, 2) != null);
        assertTrue("a ramp", find(true, 2) != null);
        assertTrue("a bump", find(true, 1) != null);
        map.releaseBuffers();
        map.loadLevel(9);
        assertTrue("water", find(false, 3) != null);
        int[][] box = new int[2][2];
        int[] rock = find(false, 1);
        // Takes the row before the column.
        map.slotCornersAt(box, rock[1], rock[0]);
        // The rock's box spans pixels 6 to 26 of its tile, within one pixel.
        assertEquals(rock[0] * 32 + 6, CarPhysics.gridToWorld(box[0][0]), 1);
        assertEquals(rock[0] * 32 + 26, CarPhysics.gridToWorld(box[1][0]), 1);
    }

    @Test
    public void objectStateAboveInsideAndBeside() {
        map.releaseBuffers();
        map.loadLevel(1);
        int left = map.objectLeft[0], top = map.objectTop[0];
        // Positions are world pixels, not tiles.
        assertEquals(0, map.objectStateAt(0, (left + 1) * 32, (top + 3) * 32));
        assertEquals(1, map.objectStateAt(0, (left + 1) * 32, top * 32));
        assertEquals(0, map.objectStateAt(0, (left + 3) * 32, top * 32));
        assertEquals(-1, map.objectStateAt(0, (left + 1) * 32, (top - 1) * 32));
    }

    @Test
    public void walkPathMarksACellWhoseExitDoesNotMeet() {
        map.releaseBuffers();
        map.loadLevel(0);
        // a road ending in column 7 under a cell whose exit is in column 4
        int straight7 = 2, right = 3, w = map.mapCols;
        // tileIds is row-major, mapCols cells wide, so these are the two bottom cells of column 1.
        ScrollingMap.tileIds[(map.mapRows - 1) * w + 1] = (byte) straight7;
        ScrollingMap.tileIds[(map.mapRows - 2) * w + 1] = (byte) right;
        map.walkPath(1, map.mapRows - 1);
        // Bit 0x80 marks the cell at which walkPath found a mismatch.
        assertTrue((ScrollingMap.tileIds[(map.mapRows - 2) * w + 1] & 0x80) != 0);
        map.releaseBuffers();
        map.loadLevel(0);
        for (int i = 0; i < ScrollingMap.tileIds.length; i++)
            assertEquals("the shipped track meets all the way", 0, ScrollingMap.tileIds[i] & 0x80);
        // the road's last cell leads into a cell without a road: the walk ends there
        ScrollingMap.tileIds[1] = 0;
        map.walkPath(1, map.mapRows - 1);
        assertTrue((ScrollingMap.tileIds[1] & 0x80) != 0);
    }

    @Test
    public void turnedTilesAndDecodedObjectsKeepTheirArt() {
        int[] tile = new int[32 * 32], turned = new int[32 * 32];
        ScrollingMap.tileSheet.getRGB(tile, 0, 32, map.remapTile[0] * 32, 0, 32, 32);
        byte code = map.remapFlip[0];
        // Flip code 4 gives a quarter turn for the first remapped tile. The original code is
        // restored and the cells redrawn, so the later checks see the normal art.
        map.remapFlip[0] = 4;
        map.drawCells();
        map.extraTileImage.getRGB(turned, 0, 32, 0, 0, 32, 32);
        map.remapFlip[0] = code;
        map.drawCells();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++)
                assertEquals("a quarter turn counter-clockwise", tile[y * 32 + x], turned[(31 - x) * 32 + y]);
        }
        Image plain = new Sprite("objects", false).image, decoded = new Sprite("objects", true).image;
        int[] a = new int[plain.getWidth() * 32], b = new int[a.length];
        plain.getRGB(a, 0, plain.getWidth(), 0, 0, plain.getWidth(), 32);
        decoded.getRGB(b, 0, plain.getWidth(), 0, 0, plain.getWidth(), 32);
        // Decoding the objects sheet must give the same pixels as the plain load, compared over
        // its top 32 rows.
        assertArrayEquals(a, b);
    }
}
