import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextAndMathTest {

    static TextResources text;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        text = RaceCanvas.strings;
    }

    @Test
    public void formatFillsEachPercentInTurnAndKeepsDoubledOnes() {
        assertEquals("a 1 b 2", text.format("a % b %", new Object[] {"1", "2"}));
        assertEquals("100% sure", text.format("100%% sure", new Object[0]));
        assertEquals("Gate 2/5", text.getFormatted(49, new Object[] {"2", "5"}));
        assertEquals("", text.getString(135));
        assertEquals("", text.getString(-1));
        try {
            text.format("% and %", new Object[] {"one"});
            fail("an argument too few");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void wrapKeepsEachLineWithinTheWidthAndBreaksAtNewlines() {
        BitmapFont font = RaceCanvas.blackFont;
        String[] lines = text.wrapString(25, font, 156);
        assertEquals("How to play", lines[0]);
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= 156);
            joined.append(lines[i]);
        }
        assertEquals(text.getString(25).substring("How to play\n".length()), joined.toString());
        String[] controls = text.wrapFormatted(26, new Object[] {"<4>", "<6>", "<5>"}, font, 156);
        assertArrayEquals(new String[] {"Controls", "Steer left: <4>", "Steer right: <6>", "Brake: <5>"},
                java.util.Arrays.copyOf(controls, 4));
    }

    @Test
    public void aFileWithTheWrongCountOrNoFileIsRefused() throws Exception {
        File dir = new File(Game.class.getResource("/AustralianSafari.jad").toURI()).getParentFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "short.dat")))) {
            out.writeUTF("ab");
            out.writeUTF("\u0001\u0001");
        }
        try {
            new TextResources("/short.dat");
            fail("two strings");
        } catch (IOException expected) {
            assertEquals("Wrong string count: 2", expected.getMessage());
        }
        try {
            new TextResources("/missing.dat");
            fail("no file");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("File not found"));
        }
        new TextResources("/lang.dat");
    }

    @Test
    public void sinCosAndSqrtOnTheShippedTable() {
        int quarter = 102944, half = 205887;
        assertEquals(0, FixedMath.sin(0));
        assertTrue(Math.abs(FixedMath.sin(quarter) - 65536) < 300);
        assertTrue(Math.abs(FixedMath.sin(half)) < 300);
        assertTrue(Math.abs(FixedMath.sin(-quarter) + 65536) < 300);
        assertTrue(Math.abs(FixedMath.sin(quarter / 3) - 32768) < 300);
        assertTrue(Math.abs(FixedMath.cos(0) - 65536) < 300);
        assertTrue(Math.abs(FixedMath.cos(half) + 65536) < 300);
        assertEquals(FixedMath.sin(quarter / 2 + 411775), FixedMath.sin(quarter / 2));
        assertEquals(2 * 65536, FixedMath.sqrt(4 * 65536), 2);
        assertEquals(92682, FixedMath.sqrt(2 * 65536), 2);
        assertEquals(0, FixedMath.sqrt(-65536));
    }

    @Test
    public void withoutItsTableFixedMathRefusesToLoad() throws Exception {
        File dir = Files.createTempDirectory("math").toFile();
        Files.copy(new File(FixedMath.class.getResource("FixedMath.class").toURI()).toPath(), new File(dir, "FixedMath.class").toPath());
        try {
            Class.forName("FixedMath", true, new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));
            fail("no /sin.tbl");
        } catch (ExceptionInInitializerError expected) {
        }
    }

    @Test
    public void aRayBesideTheSideEdgesEntersThroughTheBottom() {
        int[][] box = {{0, 0}, {10 << 16, 10 << 16}};
        int[] hit = new int[2], normal = new int[2];
        assertTrue(FixedMath.sweepSegment(box, hit, normal, new int[][] {{-2 << 16, 15 << 16}, {10 << 16, -10 << 16}}));
        assertArrayEquals(new int[] {3 << 16, 10 << 16}, hit);
        assertArrayEquals(new int[] {0, 65536}, normal);
    }
}
