import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the MIDlet in this JVM as Headless does, and plays it frame by frame. */
final class Game {

    static RaceCanvas canvas;

    static RaceCanvas start() throws Exception {
        // One emulator for the whole JVM, shared by every test class, so each test first returns
        // to the main menu.
        if (canvas != null)
            return canvas;
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        String jad = new File(Game.class.getResource("/AustralianSafari.jad").toURI()).getPath();
        // The record store stays in memory, and the system class loader makes the MIDlet's classes
        // the same ones the tests read.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad, "AustralianSafari")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        canvas = AustralianSafari.instance.canvas;
        // the game loop idles while paused: from here on the test runs the frames
        canvas.pauseGame();
        Thread.sleep(200);
        return canvas;
    }

    /** The lines of the menu screen on show. */
    static String[] lines() throws Exception {
        Field field = MenuScreen.class.getDeclaredField("menuLines");
        field.setAccessible(true);
        return (String[]) field.get(canvas.screen);
    }

    static void mainMenu() {
        canvas.showMenu(0);
    }

    /** A key pressed and let go within one frame. */
    static void press(int key) {
        // The game sees the key held for exactly one frame.
        canvas.keyPressed(key);
        canvas.tick();
        canvas.keyReleased(key);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            canvas.tick();
    }

    /** Loads the race that the menus chose, and starts it from the tuning screen. */
    static void loadAndStart() {
        canvas.tick();
        press(-5);
    }

    /** Steers toward the road a few rows ahead until the race is over; returns the frames taken. */
    static int drive(int maxFrames) {
        int n = 0;
        int held = 0;
        while (canvas.racing() && n < maxFrames) {
            // Only state 13 gets steering. In other racing states no key is held.
            int want = RaceCanvas.gameState == 13 ? steer() : 0;
            // Only changes are sent, so a turn is one press held over many frames.
            if (want != held) {
                if (held != 0)
                    canvas.keyReleased(held);
                if (want != 0)
                    canvas.keyPressed(want);
                held = want;
            }
            canvas.tick();
            n++;
        }
        // Lets go so that no key stays down into the next test.
        if (held != 0)
            canvas.keyReleased(held);
        return n;
    }

    static int steer() {
        LevelMap map = RaceCanvas.engine;
        int x = CarPhysics.gridToWorld(canvas.car.position[0]), y = CarPhysics.gridToWorld(canvas.car.position[1]);
        // Tiles are 32 units wide. The row aimed at is three tiles above the car.
        int row = (y >> 5) - 3, target = x;
        // Looks sideways up to 11 tiles, left first, and aims at the tile's centre: x = 100 is
        // tile 3, and a path tile at 2 gives a target of 80.
        for (int d = 0; d < 12; d++) {
            if (map.isPathTile((x >> 5) - d, row)) {
                target = ((x >> 5) - d) * 32 + 16;
                break;
            }
            if (map.isPathTile((x >> 5) + d, row)) {
                target = ((x >> 5) + d) * 32 + 16;
                break;
            }
        }
        int angle = canvas.car.angle;
        int fx = -FixedMath.sin(angle), fy = FixedMath.cos(angle);
        // The sign of the cross product of heading and direction to the target picks the turn. The
        // 1 << 20 dead zone keeps it from turning on every frame.
        long cross = (long) fx * (row * 32 + 16 - y) - (long) fy * (target - x);
        if (cross > 1L << 20)
            return -4;
        if (cross < -(1L << 20))
            return -3;
        return 0;
    }
}
