/*
 * Generates the game's data files and writes each one into the directory named by the first
 * argument. main sets the shared output directory first and then calls one generator per resource.
 * Each generator builds bytes, usually from shapes drawn onto ARGB images, and passes them to
 * write. Images are saved as indexed PNGs by png and chunk, either alone or behind a little-endian
 * length written by block. The other formats are assembled directly with shortLE and intLE.
 * cells() fills the shared road and overlay arrays in place, and cellLayer serialises them for
 * cells.dat and each .mmp file.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's placeholder resources into the folder it is given: flat colours and
 * simple shapes, each file in the format that its reader in the game reads.
 */
public class ResourceGenerator {

    /**
     * Output directory used by write to resolve every file name. main must set it before the first
     * generator runs.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        // The first argument is required; with no arguments, args[0] throws before any file is
        // written. mkdirs also creates any missing parent folders.
        dir = new File(args[0]);
        dir.mkdirs();
        sinTable();
        text();
        menuGraphics();
        sprites();
        car();
        tilesets();
        objects();
        tileInfo();
        cells();
        maps();
        menuLayer();
        loadingPicture();
        sounds();
    }

    // ---- output helpers ----

    static void write(String name, byte[] data) throws IOException {
        // Any existing file of the same name is overwritten, and try-with-resources closes the
        // stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static void shortLE(ByteArrayOutputStream out, int v) {
        // Writes the low byte, then bits 8-15, and drops anything above bit 15. For example, 70000
        // (0x11170) is written as 0x70, 0x11.
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    static void intLE(ByteArrayOutputStream out, int v) {
        // Writes the low 16 bits and then the high 16 bits, lowest byte first. For example, 1636
        // becomes 0x64, 0x06, 0x00, 0x00.
        shortLE(out, v);
        shortLE(out, v >>> 16);
    }

    // [little-endian short length][data]
    static void block(ByteArrayOutputStream out, byte[] data) {
        // Only the low 16 bits of the length are kept, so a block must stay under 65536 bytes for
        // the prefix to mark its end correctly.
        shortLE(out, data.length);
        out.write(data, 0, data.length);
    }

    static BufferedImage image(int w, int h) {
        // Pixels that are never drawn stay fully transparent, which png maps to a single shared
        // transparent palette entry.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D paint(BufferedImage img, int rgb) {
        Graphics2D g = img.createGraphics();
        // The true keeps the alpha byte. fill, oval and poly each set their own colour before
        // drawing, so callers pass 0 here.
        g.setColor(new Color(rgb, true));
        return g;
    }

    static void fill(Graphics2D g, int argb, int x, int y, int w, int h) {
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
    }

    static void oval(Graphics2D g, int argb, int x, int y, int w, int h) {
        g.setColor(new Color(argb, true));
        g.fillOval(x, y, w, h);
    }

    static void poly(Graphics2D g, int argb, int[] xs, int[] ys) {
        g.setColor(new Color(argb, true));
        g.fillPolygon(xs, ys, xs.length);
    }

    /** An indexed PNG whose PLTE follows IHDR, with tRNS for transparent colours. */
    static byte[] png(BufferedImage img, int... paletteFirst) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        List<Integer> palette = new ArrayList<>();
        // Colours listed by the caller come first in the palette, forced opaque and in their given
        // order, so they get fixed indices. For example, png(arrows, 0xFFFFFF) makes white index 0
        // and the transparent background the next index.
        for (int c : paletteFirst)
            palette.add(0xFF000000 | c);
        // Each row is led by one extra byte that stays 0, which is PNG filter type None, so rows
        // hold plain palette indices.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                // Every fully transparent pixel is normalised to 0, whatever its colour bits were,
                // so all such pixels share one palette entry.
                if ((c >>> 24) == 0)
                    c = 0;
                // The palette is searched linearly. New colours are appended in the order they are
                // first met, scanning rows from top to bottom.
                int i = palette.indexOf(c);
                if (i < 0) {
                    i = palette.size();
                    palette.add(c);
                }
                raw[y * (w + 1) + 1 + x] = (byte) i;
            }
        }
        // Bit depth 8 allows indices 0-255, so a 257th colour stops the build with an exception
        // instead of letting the byte cast above wrap it.
        if (palette.size() > 256)
            throw new IOException("too many colours");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8 and colour type 3 (palette indices), followed by compression, filter and
        // interlace methods, all 0.
        d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        // PLTE holds the RGB of each entry and tRNS its alpha, in the same order. Listed colours
        // therefore get alpha 255 and the shared transparent entry gets 0.
        byte[] plte = new byte[palette.size() * 3];
        byte[] trns = new byte[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            int c = palette.get(i);
            plte[i * 3] = (byte) (c >> 16);
            plte[i * 3 + 1] = (byte) (c >> 8);
            plte[i * 3 + 2] = (byte) c;
            trns[i] = (byte) (c >>> 24);
        }
        chunk(out, "PLTE", plte);
        chunk(out, "tRNS", trns);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream finishes the zlib stream before idat's bytes are taken.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        // A chunk is its data length (big-endian, counting the data only), the four-letter type,
        // the data, and then a CRC-32 over type and data.
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // getValue returns the unsigned CRC in a long; the cast keeps its low 32 bits, which
        // writeInt writes big-endian.
        d.writeInt((int) crc.getValue());
    }

    static int c444(int rgb) {
        // Keeps the top four bits of each channel as a 12-bit value, so 0xD02818 gives 0xD21.
        // Callers place the alpha's top nibble above it: 0xFFD02818 becomes 0xFD21, and
        // transparent 0 stays 0.
        return (rgb >> 12 & 0xF00) | (rgb >> 8 & 0xF0) | (rgb >> 4 & 0xF);
    }

    // ---- FixedMath: 256 little-endian shorts of sin over a quarter turn ----

    static void sinTable() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entry i is sin(i/256 of a right angle) times 65536. Entry 0 is 0, entry 128 (45 degrees)
        // is 46340, and entry 255 is about 65534, so no entry reaches 65536 and each fits in 16
        // unsigned bits.
        for (int i = 0; i < 256; i++)
            shortLE(out, (int) (Math.sin(i / 256.0 * Math.PI / 2) * 65536));
        write("sin.tbl", out.toByteArray());
    }

    // ---- TextResources: writeUTF(all strings), writeUTF(their lengths) ----

    static final String[] STRINGS = new String[135];

    static void set(int first, String... s) {
        // Copies the strings into consecutive slots starting at first. All 135 slots are filled by
        // text(), which needs them because it reads each string's length.
        System.arraycopy(s, 0, STRINGS, first, s.length);
    }

    static void text() throws IOException {
        set(0, "Play", "Options", "Help", "About", "Records", "Exit");
        set(6, "New game", "Continue", "Time trial");
        set(9, "Sound");
        set(10, "Best times", "Online records");
        set(12, "Continue", "Restart", "Sound", "Quit");
        set(16, "Next stage", "Retry %", "New game", "Main menu");
        set(20, "Retry %", "Choose level");
        set(22, "How to play", "Controls", "Tips");
        set(25, "How to play\nDrive the rally across the Australian outback, from the prologue through "
                + "eight stages of two races each. Your car drives on its own: you steer it and brake. "
                + "Pass through every gate on the way; a gate that you miss brings you back to it, and the "
                + "last gate is the finish line. Your time for each stage is set against the rivals' "
                + "times, and your place earns points for the championship. Leaving the road costs grip, "
                + "mud and water slow you down, rocks and posts stop you, and a ramp throws the car into "
                + "the air. Watch the signs at the top of the screen and the map in the corner.");
        set(26, "Controls\nSteer left: %\nSteer right: %\nBrake: %\nThe arrow keys steer and brake too. "
                + "The right soft key pauses the race.");
        set(27, "Tips\nSet up the car before each race: tyres that suit the ground of the stage grip "
                + "best, fast steering turns sharply but is harder to hold, and a long gearbox is quicker "
                + "on the straights. Brake before the bends, keep to the firm road and take the ramps "
                + "straight. In time trial you race one stage alone against your best time.");
        set(28, "About\nAustralian Safari\nVersion %\nA rally across the outback for Nokia phones.");
        set(29, "Tyres", "Steering", "Drive", "Brakes", "Gearbox");
        set(34, "Tarmac", "Gravel", "Sand");
        set(37, "Slow", "Fast");
        set(39, "Front", "Four", "Rear");
        set(42, "Soft", "Hard");
        set(44, "Short", "Long");
        set(46, "Press any key", "Loading", "Final score %", "Gate %/%", "Go");
        set(51, "Time", "Score", "Points", "Place", "Stage", "Position", "Record", "New record",
                "Rivals", "Pause");
        set(61, "Select", "Back", "Start", "Car setup", "on", "off", "Exit");
        set(68, "Darwin", "Katherine", "Tennant Creek", "Alice Springs", "Uluru", "Coober Pedy",
                "Port Augusta", "Adelaide", "Outback", "Desert", "Bush");
        set(79, "OK", "Paused", "Prologue", "Best times", "Top scores");
        set(84, "Red centre", "Gibber plain", "Salt lake", "Spinifex", "Mulga", "Billabong");
        set(90, "Online records closed");
        set(91, "Prologue", "Stage 1", "Stage 2", "Stage 3", "Stage 4", "Stage 5", "Stage 6",
                "Stage 7", "Stage 8");
        set(100, "Left bend", "Right bend", "Danger", "Jump");
        set(104, "Kangaroo", "Emu", "Dingo", "Wombat", "Koala", "Camel", "Road train", "Cattle grid",
                "Creek", "Dust storm", "Bull dust", "Corrugations", "Washout", "Dry river", "Gravel",
                "Red sand", "Rocks", "Water");
        set(122, "Exit the game?", "Yes", "No", "st", "nd", "rd", "th");
        set(129, "Well driven", "Too slow", "Try again", "Champion", "Rally", "Safari");
        // all joins every string with no separators, and index holds each length as one char. A
        // reader can cut the strings apart by running sums: Play has length 4, so Options starts
        // at offset 4.
        StringBuilder all = new StringBuilder(), index = new StringBuilder();
        for (String s : STRINGS) {
            all.append(s);
            index.append((char) s.length());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF uses modified UTF-8 with a two-byte length prefix, so the encoded text must
        // stay within 65535 bytes. Lengths of 128 or more, such as the help texts' lengths, take
        // two bytes each in index.
        out.writeUTF(all.toString());
        out.writeUTF(index.toString());
        write("lang.dat", bytes.toByteArray());
    }

    // ---- mgfx.dat: title, selection bar, tuning background, arrows, progress marker ----

    static void menuGraphics() throws IOException {
        // RaceCanvas reads the title first, skips the next four blocks by their length prefixes
        // and keeps the fifth as its progress marker. Reordering or inserting blocks therefore
        // shifts every later image.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage title = image(132, 64);
        Graphics2D g = paint(title, 0);
        fill(g, 0xFF4A1A08, 0, 0, 132, 64);
        oval(g, 0xFFFFC030, 82, 6, 30, 30);
        poly(g, 0xFFB04A1C, new int[] {0, 40, 80, 132, 132, 0}, new int[] {44, 30, 40, 28, 64, 64});
        poly(g, 0xFF303030, new int[] {56, 76, 90, 42}, new int[] {36, 36, 64, 64});
        fill(g, 0xFFFFFFFF, 65, 44, 2, 6);
        fill(g, 0xFFFFFFFF, 64, 54, 3, 7);
        block(out, png(title));
        BufferedImage bar = image(158, 14);
        fill(paint(bar, 0), 0xFFE07020, 0, 0, 158, 14);
        block(out, png(bar));
        BufferedImage tune = image(168, 186);
        g = paint(tune, 0);
        fill(g, 0xFF601808, 0, 0, 168, 186);
        fill(g, 0xFFF0D8B0, 2, 26, 164, 158);
        fill(g, 0xFF8A4A20, 46, 40, 100, 60);
        fill(g, 0xFFC83020, 76, 50, 40, 30);
        block(out, png(tune));
        BufferedImage left = image(6, 10);
        poly(paint(left, 0), 0xFF800000, new int[] {6, 0, 6}, new int[] {0, 5, 10});
        block(out, png(left));
        BufferedImage right = image(6, 10);
        poly(paint(right, 0), 0xFF800000, new int[] {0, 6, 0}, new int[] {0, 5, 10});
        block(out, png(right));
        BufferedImage icon = image(8, 8);
        oval(paint(icon, 0), 0xFFFFD020, 0, 0, 8, 8);
        block(out, png(icon));
        write("mgfx.dat", out.toByteArray());
    }

    // ---- arrow.spr, dust.spr, tuneparam.png, particles.png, header.png ----

    static void sprites() throws IOException {
        BufferedImage arrows = image(14, 5);
        Graphics2D g = paint(arrows, 0);
        poly(g, 0xFFFFFFFF, new int[] {0, 7, 3}, new int[] {0, 0, 4});
        poly(g, 0xFFFFFFFF, new int[] {7, 14, 10}, new int[] {4, 4, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single block-prefixed PNG with two white triangles in a 14x5 strip: the first has its
        // tip at the bottom, the second at the top.
        block(out, png(arrows, 0xFFFFFF));
        write("arrow.spr", out.toByteArray());

        BufferedImage dust = image(7 * 16, 16);
        g = paint(dust, 0);
        for (int i = 0; i < 7; i++) {
            // Frame i is a puff with outer radius 3 + i, centred at (8, 8) of its 16-pixel frame,
            // with a darker core half as wide. Frame 0 is 6 pixels across and frame 6 is 18.
            int r = 3 + i;
            oval(g, 0xFFE8D7BF, i * 16 + 8 - r, 8 - r, r * 2, r * 2);
            oval(g, 0xFFCCB28C, i * 16 + 8 - r / 2, 8 - r / 2, r, r);
        }
        out = new ByteArrayOutputStream();
        // Both dust colours are listed, so they take indices 0 and 1 with the darker one first,
        // whatever order the scan meets them in.
        block(out, png(dust, 0xCCB28C, 0xE8D7BF));
        write("dust.spr", out.toByteArray());

        BufferedImage tune = image(5 * 32, 32);
        g = paint(tune, 0);
        for (int i = 0; i < 5; i++) {
            fill(g, 0xFF303030, i * 32 + 2, 2, 28, 28);
            // The yellow bar widens by 5 pixels per frame: 4, 9, 14, 19 and 24 pixels inside a
            // 28-pixel dark square.
            fill(g, 0xFFFFC030, i * 32 + 6, 6, 4 + i * 5, 20);
        }
        write("tuneparam.png", png(tune));

        BufferedImage burst = image(5 * 20, 20);
        g = paint(burst, 0);
        // Frame i is a disc 4 + 4i pixels across, centred 10 pixels into its frame, because its
        // edge at 8 - 2i plus half its width, 2 + 2i, is always 10. Frames 0-2 are yellow and
        // frames 3-4 grey.
        for (int i = 0; i < 5; i++)
            oval(g, i < 3 ? 0xFFFFE080 : 0xFFA0A0A0, i * 20 + 8 - i * 2, 8 - i * 2, 4 + i * 4, 4 + i * 4);
        write("particles.png", png(burst));

        BufferedImage header = image(3 * 168, 34);
        g = paint(header, 0);
        // Three identical frames, matching the frame count RaceCanvas passes when it loads
        // header.png.
        for (int i = 0; i < 3; i++) {
            fill(g, 0xFF601808, i * 168, 0, 168, 34);
            oval(g, 0xFFFFC030, i * 168 + 6, 6, 22, 22);
        }
        write("header.png", png(header));
    }

    // ---- car.spr: nine 40x40 frames at 4 bits a pixel, frame i turned i*10 degrees clockwise ----

    static void car() throws IOException {
        int size = 40, frames = 9;
        // Slot 0 is transparent and slots 1-3 are body, dark and white. index() matches pixels to
        // these slots by exact ARGB value.
        int[] colours = {0, 0xFFD02818, 0xFF202020, 0xFFF0F0F0};
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int f = 0; f < frames; f++) {
            BufferedImage img = image(size, size);
            Graphics2D g = img.createGraphics();
            // Rotating the graphics about the frame centre before drawing turns the same shapes by
            // f * 10 degrees, from 0 to 80 over the nine frames.
            g.rotate(Math.toRadians(f * 10), size / 2.0, size / 2.0);
            fill(g, colours[1], 13, 4, 14, 32);
            poly(g, colours[2], new int[] {13, 20, 27}, new int[] {10, 2, 10});
            fill(g, colours[2], 15, 12, 10, 6);
            fill(g, colours[3], 19, 20, 2, 14);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x += 2) {
                    // Two pixels per byte, with the left pixel in the high nibble. The width 40 is
                    // even, so x + 1 stays inside the row, and each frame adds 40 * 40 / 2 = 800
                    // bytes.
                    pixels.write(index(colours, img.getRGB(x, y)) << 4 | index(colours, img.getRGB(x + 1, y)));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tagged sections follow. The first tag is followed by a zero short, the frame width and
        // height, and two zero bytes. Each later tag has a little-endian length counting the bytes
        // after it.
        out.write(0x14);
        shortLE(out, 0);
        out.write(size);
        out.write(size);
        out.write(0);
        out.write(0);
        out.write(0x19);
        // Colour section length is one count byte plus two bytes per colour: 1 + 4 * 2 = 9.
        shortLE(out, 1 + colours.length * 2);
        out.write(colours.length);
        for (int c : colours)
            shortLE(out, (c >>> 28) << 12 | c444(c));
        out.write(0x1e);
        // Frame section length is a count byte, four one-byte rows per frame and one two-byte size
        // per frame: 1 + 9 * 6 = 55.
        shortLE(out, 1 + frames * 6);
        out.write(frames);
        // Four rows with one byte per frame: the first two rows are 0, the last two the frame size
        // 40.
        for (int k = 0; k < 4; k++) {
            for (int f = 0; f < frames; f++)
                out.write(k < 2 ? 0 : size);
        }
        // Each frame's pixel byte count, 800, which equals what the loop above wrote per frame.
        for (int f = 0; f < frames; f++)
            shortLE(out, size * size / 2);
        out.write(0x23);
        // The pixel data is 9 * 800 = 7200 bytes, which fits the 16-bit length.
        shortLE(out, pixels.size());
        pixels.writeTo(out);
        write("car.spr", out.toByteArray());
    }

    /**
     * A fully transparent pixel is slot 0. An opaque colour is matched exactly against slot 1
     * onwards, and a colour in no slot falls back to slot 1 instead of failing.
     */
    static int index(int[] colours, int argb) {
        if ((argb >>> 24) == 0)
            return 0;
        for (int i = 1; i < colours.length; i++) {
            if (colours[i] == argb)
                return i;
        }
        return 1;
    }

    // ---- tileset1..4.png: 24 tiles of 32x32; 1, 4, 17 and 21 are the road's middle ----

    static final int[][] SET_COLOURS = {
        // verge, road, rough, road mark
        {0xFFB8582E, 0xFFD8B488, 0xFF7A4420, 0xFFFFF4D8},
        {0xFFE0C070, 0xFFA88858, 0xFFB08838, 0xFFFFF0C0},
        {0xFF6E8B3D, 0xFFA08060, 0xFF3E5B1D, 0xFFF0E0C0},
        {0xFF8C8478, 0xFF5A5650, 0xFF5C544C, 0xFFE0E0E0},
    };

    static boolean isRoad(int tile) {
        // Tile 2 is the plain road that roadTile lays on both sides of a middle tile.
        return tile == 1 || tile == 2 || tile == 4 || tile == 17 || tile == 21;
    }

    static void tilesets() throws IOException {
        for (int set = 0; set < 4; set++) {
            int[] c = SET_COLOURS[set];
            BufferedImage sheet = image(24 * 32, 32);
            Graphics2D g = sheet.createGraphics();
            for (int t = 0; t < 24; t++) {
                int x = t * 32;
                // Road tiles take the road colour, tile 3 the rough colour and every other tile
                // the verge colour. Each tile is filled edge to edge, so the sheet has no
                // transparent pixels.
                fill(g, isRoad(t) ? c[1] : t == 3 ? c[2] : c[0], x, 0, 32, 32);
                g.setColor(new Color(c[3]));
                // Shading used below: the rough tile's dot shifts the colour right one bit and
                // masks with 0x7F7F7F, halving each channel without bits crossing channels, so
                // 0x7A4420 becomes 0x3D2210. The pebble colour first clears each channel's low
                // bit, halves it, then sets its 0x20 bit, so 0xB8582E becomes 0x7C2C37.
                g.setStroke(new BasicStroke(3));
                // Tile 17 gets a vertical middle line, tiles 4 and 21 a diagonal rising to the
                // right, and tile 1 a steeper slant. Verge tiles after 4 get a pebble whose
                // position follows the tile number: tile 5 at (4, 22), tile 6 at (9, 6).
                if (t == 17)
                    g.drawLine(x + 16, 6, x + 16, 26);
                else if (t == 4 || t == 21)
                    g.drawLine(x + 8, 24, x + 24, 8);
                else if (t == 1)
                    g.drawLine(x + 12, 26, x + 20, 6);
                else if (t == 3)
                    oval(g, 0xFF000000 | c[2] >> 1 & 0x7F7F7F, x + 8, 8, 16, 16);
                else if (!isRoad(t) && t > 4)
                    oval(g, 0xFF000000 | (c[0] & 0xFEFEFE) >> 1 | 0x202020, x + t % 5 * 5 + 4, t % 3 * 8 + 6, 4, 3);
            }
            write("tileset" + (set + 1) + ".png", png(sheet));
        }
    }

    // ---- objects.spr + objects.nfo: 135 frames of 32x32; frame n is overlay tile n ----

    static final int GATE = 1, START_LEFT = 5, START_RIGHT = 6, ROCK = 7, MUD = 8, WATER = 9,
            RAMP = 10, BUMP = 11, BUSH = 12, GRID = 36;
    static final int[][] BANNERS = {{23, 24, 25}, {29, 30, 31}, {63, 64, 65}, {94, 95, 96}};

    static void objects() throws IOException {
        int frames = 135;
        BufferedImage sheet = image(frames * 32, 32);
        Graphics2D g = sheet.createGraphics();
        // Gate frames 1-3 each show a white pole with a blue flag to its right. Frame 0 is never
        // drawn and stays transparent.
        for (int gate = 1; gate <= 3; gate++) {
            fill(g, 0xFFFFFFFF, gate * 32 + 14, 2, 4, 28);
            fill(g, 0xFF2040E0, gate * 32 + 18, 2, 10, 8);
        }
        for (int f = START_LEFT; f <= START_RIGHT; f++) {
            fill(g, 0xFFE02020, f * 32 + 8, 8, 16, 16);
            fill(g, 0xFFFFFFFF, f * 32 + 8, 14, 16, 4);
        }
        oval(g, 0xFF707070, ROCK * 32 + 6, 6, 20, 20);
        oval(g, 0xFF5A3A1A, MUD * 32 + 2, 4, 28, 24);
        oval(g, 0xFF3070D0, WATER * 32 + 2, 4, 28, 24);
        fill(g, 0xFF906030, RAMP * 32, 10, 32, 12);
        fill(g, 0xFFFFE000, RAMP * 32, 10, 32, 3);
        fill(g, 0xFFB08050, BUMP * 32, 12, 32, 8);
        oval(g, 0xFF2E6B1E, BUSH * 32 + 8, 8, 16, 16);
        for (int i = 0; i < 4; i++)
            fill(g, 0xFF404040, GRID * 32, 4 + i * 7, 32, 3);
        for (int[] banner : BANNERS) {
            for (int k = 0; k < 3; k++) {
                int x = (banner[k] - 1) * 32;
                // Eight 4-pixel stripes across the frame, alternating black and white from the
                // left.
                for (int i = 0; i < 8; i++)
                    fill(g, (i & 1) == 0 ? 0xFF000000 : 0xFFFFFFFF, x + i * 4, 12, 4, 8);
            }
        }
        // Frames 133 and 134 are mirror-image flags: the red cloth sits right of the white pole in
        // 133 and left of it in 134.
        fill(g, 0xFFE02020, 133 * 32 + 12, 4, 16, 10);
        fill(g, 0xFFFFFFFF, 133 * 32 + 10, 4, 2, 26);
        fill(g, 0xFFE02020, 134 * 32 + 4, 4, 16, 10);
        fill(g, 0xFFFFFFFF, 134 * 32 + 20, 4, 2, 26);
        // The whole 4320-pixel-wide sheet goes into one block, so its PNG must stay under 65536
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        block(out, png(sheet));
        write("objects.spr", out.toByteArray());

        ByteArrayOutputStream nfo = new ByteArrayOutputStream();
        // A tag byte, then a length counting everything after it: two frame-size bytes, a second
        // tag, a second length, the count and four rows per frame, giving 6 + 135 * 4 = 546. The
        // inner length is 1 + 540 = 541.
        nfo.write(21);
        shortLE(nfo, 6 + frames * 4);
        nfo.write(32);
        nfo.write(32);
        nfo.write(30);
        shortLE(nfo, 1 + frames * 4);
        nfo.write(frames);
        // As in car.spr, four rows with one byte per frame: the first two rows are 0, the last two
        // the frame size 32.
        for (int k = 0; k < 4; k++) {
            for (int f = 0; f < frames; f++)
                nfo.write(k < 2 ? 0 : 32);
        }
        write("objects.nfo", nfo.toByteArray());
    }

    // ---- tiles.dat: 95 overlay tiles, then 24 base tiles per tileset ----

    static void tileInfo() throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // Counts the records that carry the four extra box bytes. It ends at 4, for tiles 5, 6, 7
        // and 12.
        int boxes = 0;
        for (int t = 1; t <= 95; t++) {
            if (t == START_LEFT || t == START_RIGHT || t == ROCK || t == BUSH) {
                // a wall with its collision box
                records.write(0x10);
                // The box runs from inset to 32 - inset on both axes: 6-26 for a rock, 8-24 for
                // the start posts and the bush.
                int inset = t == ROCK ? 6 : 8;
                records.write(new byte[] {(byte) inset, (byte) inset, (byte) (32 - inset), (byte) (32 - inset)});
                boxes++;
            } else if (t == MUD) {
                records.write(0x21);
            } else if (t == WATER) {
                records.write(0x31);
            } else if (t == RAMP) {
                records.write(0x09);
            } else if (t == BUMP) {
                records.write(0x05);
            } else {
                records.write(0x01);
            }
        }
        for (int set = 0; set < 4; set++) {
            for (int t = 0; t < 24; t++) {
                // Base tiles follow, 24 per tileset and 96 in all. A road tile keeps its own set
                // in the top two bits with 3 below. Any other tile gets the next set, wrapping
                // from 3 to 0, with 0 for the rough tile 3 and 1 otherwise. For example, set 3
                // tile 5 gives 1, and set 1 tile 17 gives 64 | 3 = 67.
                if (isRoad(t))
                    records.write(set << 6 | 3);
                else
                    records.write((set + 1) % 4 << 6 | (t == 3 ? 0 : 1));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The record count, 95 + 96 = 191, fits in one byte; the box count follows it.
        out.write(95 + 96);
        out.write(boxes);
        records.writeTo(out);
        write("tiles.dat", out.toByteArray());
    }

    // ---- cells.dat and 0..3.mmp: 12x12 cells, each road from one border pad to another ----

    // cell types; LevelMap reads twenty, those after MARKED are plain verge
    static final int VERGE = 0, STRAIGHT4 = 1, STRAIGHT7 = 2, RIGHT = 3, LEFT = 4, JUMP = 5,
            HAZARD = 6, MARKED = 7, CELLS = 20;
    // extra tile 24: base tile 4 flipped, the road's middle leaning left
    static final int LEAN_LEFT = 24;

    /**
     * Base tiles of each of the 20 cells, indexed y * 12 + x. roadTile, straight and shift write
     * into it in place.
     */
    static int[][] road = new int[CELLS][];
    /**
     * Overlay tiles in the same layout, cleared and refilled once for each tileset's .mmp file.
     */
    static int[][] overlay = new int[CELLS][];

    static void roadTile(int cell, int x, int y, int pad) {
        // Lays a middle tile and turns the tiles to its left and right into plain road 2. A
        // neighbour that already holds a middle tile is left alone, so later tiles never erase an
        // earlier one. Neighbours past the cell's edge are skipped.
        road[cell][y * 12 + x] = pad;
        for (int dx = -1; dx <= 1; dx += 2) {
            if (x + dx >= 0 && x + dx < 12 && !isPad(road[cell][y * 12 + x + dx]))
                road[cell][y * 12 + x + dx] = 2;
        }
    }

    static boolean isPad(int t) {
        return t == 1 || t == 4 || t == 17 || t == 21 || t == LEAN_LEFT;
    }

    static void straight(int cell, int column) {
        for (int y = 0; y < 12; y++)
            roadTile(cell, column, y, 17);
    }

    // from (from, 11) up to (to, 0): three rows straight, a diagonal, then straight
    static void shift(int cell, int from, int to) {
        // For example, shift(RIGHT, 4, 7) lays column 4 on rows 11-9, tile 4 at (5, 8) and (6, 7),
        // then column 7 on rows 6-0. from and to must differ, or the diagonal loop never meets to
        // and runs off the cell.
        int step = to > from ? 1 : -1, x = from, y = 11;
        for (; y >= 9; y--)
            roadTile(cell, x, y, 17);
        while (x + step != to) {
            x += step;
            roadTile(cell, x, y--, step > 0 ? 4 : LEAN_LEFT);
        }
        x += step;
        for (; y >= 0; y--)
            roadTile(cell, x, y, 17);
    }

    static void put(int cell, int tile, int x, int y) {
        overlay[cell][y * 12 + x] = tile;
    }

    static void cells() throws IOException {
        for (int c = 0; c < CELLS; c++) {
            road[c] = new int[144];
            overlay[c] = new int[144];
            // Verge detail is scattered before any road is laid: each index with i % 7 == 3 gets
            // tile 5 + i % 11, so index 3 holds 8, index 10 holds 15 and index 17 holds 11. Roads
            // laid afterwards cover these tiles.
            for (int i = 0; i < 144; i++)
                road[c][i] = i % 7 == 3 ? 5 + i % 11 : 0;
        }
        // Two rough tiles in the plain verge cell, at row 4 column 2 and at row 7 column 6.
        road[VERGE][50] = 3;
        road[VERGE][90] = 3;
        straight(STRAIGHT4, 4);
        straight(STRAIGHT7, 7);
        shift(RIGHT, 4, 7);
        shift(LEFT, 7, 4);
        // JUMP and HAZARD share STRAIGHT4's road and differ only in their overlays.
        straight(JUMP, 4);
        straight(HAZARD, 4);
        straight(MARKED, 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cellLayer(out, road);
        out.write(1);
        out.write(4);
        out.write(1);
        write("cells.dat", out.toByteArray());

        for (int set = 0; set < 4; set++) {
            // Overlays are cleared for each tileset, because every .mmp file is written from the
            // same arrays.
            for (int c = 0; c < CELLS; c++)
                java.util.Arrays.fill(overlay[c], 0);
            // Even tilesets use rocks as walls and odd ones bushes. Both are walls in tiles.dat,
            // and the rock has the wider box.
            int wall = set % 2 == 0 ? ROCK : BUSH;
            put(VERGE, wall, 2, 3);
            put(VERGE, wall, 8, 7);
            put(VERGE, wall, 5, 10);
            put(STRAIGHT4, wall, 0, 6);
            put(STRAIGHT7, wall, 10, 2);
            for (int x = 3; x <= 5; x++)
                put(JUMP, RAMP, x, 5);
            put(JUMP, BUMP, 4, 9);
            put(HAZARD, MUD, 3, 3);
            put(HAZARD, MUD, 4, 3);
            put(HAZARD, set < 2 ? MUD : WATER, 5, 6);
            put(HAZARD, wall, 2, 8);
            put(HAZARD, wall, 6, 9);
            for (int x = 6; x <= 8; x++)
                put(MARKED, GRID, x, 6);
            put(MARKED, 35, 6, 8);
            put(MARKED, 37, 8, 8);
            put(MARKED, wall, 9, 3);
            ByteArrayOutputStream mmp = new ByteArrayOutputStream();
            cellLayer(mmp, overlay);
            write(set + ".mmp", mmp.toByteArray());
        }
    }

    // [cell count][width][height], then the tiles of every cell
    static void cellLayer(ByteArrayOutputStream out, int[][] cells) {
        // Every tile is written as one byte, so tile numbers must stay within 0-255. The 20 cells
        // of 144 bytes give 2880 bytes after the three header bytes.
        out.write(CELLS);
        out.write(12);
        out.write(12);
        for (int[] cell : cells) {
            for (int t : cell)
                out.write(t);
        }
    }

    // ---- maps.dat: prologue, then stages 1-8 with two races each ----

    static final int[][] TRACKS = {
        // road cells from the start (bottom) up to the map's top edge
        {STRAIGHT4, JUMP, RIGHT, MARKED},
        {STRAIGHT4, HAZARD, RIGHT, STRAIGHT7, LEFT, JUMP, STRAIGHT4, STRAIGHT4},
        {STRAIGHT4, RIGHT, MARKED, LEFT, HAZARD, JUMP, RIGHT, STRAIGHT7},
        {STRAIGHT4, JUMP, STRAIGHT4, RIGHT, MARKED, LEFT, HAZARD, STRAIGHT4},
        {STRAIGHT4, HAZARD, JUMP, RIGHT, STRAIGHT7, MARKED, LEFT, STRAIGHT4},
    };

    static void maps() throws IOException {
        List<byte[]> records = new ArrayList<>();
        for (int n = 0; n < 17; n++) {
            // Map 0 is the prologue, on track 0 and tileset 0. Maps 1-16 give each tileset four
            // maps in a row, on tracks 1-4 in turn, so map 6 uses tileset 1 and track 2.
            // RaceCanvas loads map level * 2 - 1 + raceIndex, which makes level 3's second race
            // map 6.
            int set = n == 0 ? 0 : (n - 1) / 4;
            int[] cells = TRACKS[n == 0 ? 0 : 1 + (n - 1) % 4];
            int h = cells.length;
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            shortLE(r, 0);
            // The tileset number goes into two 2-bit fields, bits 6-7 and bits 4-5, so set 2 gives
            // 0xA0.
            r.write(set << 6 | set << 4);
            r.write(3);
            r.write(h);
            // Three cells wide, with the track in the middle column and verge on either side. Row
            // y holds cells[h - 1 - y], so the track's first cell is the bottom row.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < 3; x++)
                    r.write(x == 1 ? cells[h - 1 - y] : VERGE);
            }
            // zones: a sign over the lower half of each bend, jump and hazard cell
            ByteArrayOutputStream zones = new ByteArrayOutputStream();
            int zoneCount = 0;
            int[] gates = new int[5];
            int gateCount = 0;
            for (int i = 1; i < h; i++) {
                // top is the cell's first tile row in the map; with h = 4, cell 1 starts at row
                // 24. Cell 0 gets neither a sign nor a gate.
                int cell = cells[i], top = (h - 1 - i) * 12;
                int sign = cell == LEFT ? 1 : cell == RIGHT ? 2 : cell == HAZARD ? 3 : cell == JUMP ? 4 : 0;
                if (sign > 0) {
                    int column = cell == LEFT ? 7 : 4;
                    // Tile x 12 + column - 1 is one tile left of the cell's middle line in the
                    // middle map column. LEFT uses column 7 because its road enters there at the
                    // bottom; the other cells use column 4.
                    zones.write(12 + column - 1);
                    shortLE(zones, top + 6);
                    zones.write(2 << 4 | 5);
                    // The sign number sits in the high nibble of this byte.
                    zones.write(sign << 4 | 8);
                    zoneCount++;
                }
                // a gate in every straight cell after the first, the last one the finish
                if (i >= 2 && (cell == STRAIGHT4 || cell == STRAIGHT7 || cell == MARKED || cell == HAZARD))
                    gates[gateCount++] = i;
            }
            // The last cell always ends up as a gate. With these tracks it already qualifies,
            // giving 1 gate for the prologue and 3 or 4 for the others, within the five slots. A
            // track with no qualifying cell would fail at gates[-1].
            if (gates[gateCount - 1] != h - 1)
                gates[gateCount++] = h - 1;
            shortLE(r, zoneCount);
            zones.writeTo(r);
            r.write(gateCount);
            for (int k = 0; k < gateCount; k++) {
                int cell = cells[gates[k]], column = cell == STRAIGHT7 || cell == MARKED ? 7 : 4;
                // A gate stands on tile row 1 of its cell, near the top, except in a hazard cell,
                // where it is on row 10, near the bottom.
                int top = (h - 1 - gates[k]) * 12 + (cell == HAZARD ? 10 : 1);
                r.write(12 + column - 1);
                // bit 13 clear: the finish's left flag shows; bit 12 set: its right post stays
                shortLE(r, top | 1 << 12);
                // Ten zero shorts complete each 23-byte gate entry.
                for (int i = 0; i < 10; i++)
                    shortLE(r, 0);
            }
            // One last entry, at tile x 16, the middle line of column 4 in the middle map cell,
            // and row (h - 1) * 12 + 8 of the bottom cell, which is 44 for the prologue.
            r.write(1);
            r.write(12 + 4);
            shortLE(r, (h - 1) * 12 + 8);
            records.add(r.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        // For example, entry 0 holds 32, the bytes of the sixteen remaining entries, and entry 1
        // holds 30 plus record 0's length.
        for (int n = 0; n < 17; n++) {
            // relative to the end of this entry
            shortLE(out, (17 - n - 1) * 2 + offset);
            offset += records.get(n).length;
        }
        for (byte[] r : records)
            out.write(r);
        if (out.size() > 9543)
            throw new IOException("maps.dat too large");
        write("maps.dat", out.toByteArray());
    }

    // ---- menu.lyr: 176x208 at 2 bits a pixel, column by column, 4 rows a byte ----

    static void menuLayer() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width 176 and height 208 as little-endian shorts, followed by one zero byte.
        shortLE(out, 176);
        shortLE(out, 208);
        out.write(0);
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < 208; y += 4) {
                int b = 0;
                // The topmost of the four rows goes in the highest two bits. Rows 0-3 of column 0
                // give 1, 0, 0, 0, so the first byte is 0x40. Each column takes 52 bytes, 9152 in
                // all.
                for (int k = 0; k < 4; k++)
                    b = b << 2 | layerValue(x, y + k);
                out.write(b);
            }
        }
        write("menu.lyr", out.toByteArray());
    }

    // dark above and at the sides, a light panel, a pink strip for the soft keys
    static int layerValue(int x, int y) {
        // Rows 190-207 are 3. The panel from x 4 to 171 and y 26 to 189 is 2. Everything else is
        // 0, except 1 wherever x + y is a multiple of 16. RaceCanvas paints its DARK rectangle
        // over exactly this panel on some menus.
        if (y >= 190)
            return 3;
        if (y >= 26 && x >= 4 && x < 172)
            return 2;
        return (x + y) % 16 == 0 ? 1 : 0;
    }

    // ---- loading.pic: Sprite(String) format, 4 bits a pixel ----

    static void loadingPicture() throws IOException {
        int w = 120, h = 100;
        // Slot 0 is transparent and the rest are matched exactly by index(). RaceCanvas draws the
        // picture at (28, 30), with a 120-pixel bar below it that matches this width.
        int[] colours = {0, 0xFFB04A1C, 0xFFFFC030, 0xFFD02818, 0xFF303030, 0xFF4A1A08};
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        fill(g, colours[5], 0, 0, w, 60);
        oval(g, colours[2], 80, 10, 28, 28);
        fill(g, colours[1], 0, 60, w, 40);
        poly(g, colours[4], new int[] {50, 70, 100, 20}, new int[] {60, 60, 100, 100});
        fill(g, colours[3], 52, 66, 16, 26);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shortLE(out, w);
        shortLE(out, h);
        out.write(colours.length);
        for (int c : colours)
            shortLE(out, (c >>> 28) << 12 | c444(c));
        out.write(2);
        for (int y = 0; y < h; y++) {
            // Row by row, two pixels per byte with the left one high: 100 rows of 60 bytes.
            for (int x = 0; x < w; x += 2)
                out.write(index(colours, img.getRGB(x, y)) << 4 | index(colours, img.getRGB(x + 1, y)));
        }
        write("loading.pic", out.toByteArray());
    }

    // ---- 0.mid (menu music) and 1..3.wav (start, gate, finish) ----

    static void sounds() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = {57, 60, 64, 69, 67, 64, 60, 62};
        // Delta time 0, then a program change on the first channel to program 25.
        track.write(new byte[] {0, (byte) 0xC0, 25});
        for (int n : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 90});
            // 0x83 0x60 is a variable-length delta of 3 * 128 + 96 = 480 ticks, one quarter note
            // at this file's division, before the matching note-off. Each note therefore lasts one
            // beat.
            track.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0});
        }
        // The end-of-track meta event that closes the track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mid);
        d.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, 480 ticks per quarter note. The track was
        // built first so that its length is known here.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(480);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(mid);
        write("0.mid", mid.toByteArray());

        int[] pitch = {880, 660, 1320};
        for (int s = 1; s <= 3; s++) {
            // Each clip lasts a fifth of a second: 1600 one-byte samples at 8000 Hz.
            int rate = 8000, count = rate / 5;
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write("RIFF".getBytes("US-ASCII"));
            // The RIFF size counts what follows it: 4 bytes of WAVE, 24 of fmt chunk and 8 of data
            // header, plus the samples, so 36 + 1600 = 1636.
            intLE(wav, 36 + count);
            wav.write("WAVEfmt ".getBytes("US-ASCII"));
            intLE(wav, 16);
            // PCM format 1, mono, 8000 samples a second. Byte rate 8000 and block align 1 follow
            // from one 8-bit byte per sample.
            shortLE(wav, 1);
            shortLE(wav, 1);
            intLE(wav, rate);
            intLE(wav, rate);
            shortLE(wav, 1);
            shortLE(wav, 8);
            wav.write("data".getBytes("US-ASCII"));
            intLE(wav, count);
            // Unsigned 8-bit samples centred on 128. The amplitude of 60 fades linearly to 0 over
            // the clip, so values stay within 68-188 and sample 800 is at half strength.
            for (int i = 0; i < count; i++)
                wav.write(128 + (int) (60 * Math.sin(2 * Math.PI * pitch[s - 1] * i / rate) * (count - i) / count));
            write(s + ".wav", wav.toByteArray());
        }
    }
}
