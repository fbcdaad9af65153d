/*
 * Loads a palette-indexed sprite sheet from a resource made of chunks and blocks, and keeps every
 * frame's 4-bit pixels packed two per byte. On request it expands one frame into a shared ARGB
 * 4444 buffer, which draw passes to Nokia DirectGraphics. The decoded frame is cached by frame
 * index and mask mode, so repeated draws of the same frame skip the work. The constructor reads
 * the header, palette, frame table and pixels in that fixed order, and returns early if a block
 * type does not match.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

public final class BinarySprite {

    /**
     * maskMode and currentFrame record what decoded currently holds; currentFrame starts at -1 so
     * the first decode always runs.
     */
    boolean maskMode = false;
    byte[] pixels;
    /**
     * decoded is sized cols*rows and reused for every frame, so cols and rows must cover the
     * largest frame's pixel count.
     */
    short[] decoded, palette;

    int currentFrame = -1,
            frameCount,
            paletteSize,
            cols, rows;
    byte[] frameXs, frameYs, frameWidths, frameHeights;
    /**
     * pixelOffsets first holds each frame's byte size as read from the file, then is rewritten to
     * each frame's start index in pixels.
     */
    short[] pixelOffsets;

    public BinarySprite(String path) {

        int chunkId, chunkLength, blockType, blockLength;
        InputStream in;

        try {
            in = this.getClass().getResourceAsStream(path);

            do {
                // Read the next chunk 
                chunkId = in.read();
                chunkLength = readShort(in);

                // At end of stream both reads in readShort return -1, and -1 | (-1 << 8) is -1, so
                // a stream without a content chunk ends here.
                if (chunkLength == -1) {
                    return;
                }

                // For all chunks except BLOCK_CONTENT 
                if (chunkId != BLOCK_CONTENT) {
                    in.skip(chunkLength);
                }
            } while (chunkId != BLOCK_CONTENT);

            // Read the contents block 
            cols = in.read();
            rows = in.read();

            // Reserved bytes must be zero
            blockType = in.read();
            blockLength = in.read();

            if (blockType != 0 || blockLength != 0) {
                return;
            }

            // Read the palette block 
            blockType = in.read();
            blockLength = readShort(in);

            if (blockType != BLOCK_TYPE_PALETTE) {
                return; // uh... new format needed
            }

            // Pixel nibbles can address only the first 16 entries; each entry is a little-endian
            // ARGB 4444 colour.
            paletteSize = in.read();
            palette = new short[paletteSize];

            for (int palIdx = 0; palIdx < paletteSize; palIdx++) {
                palette[palIdx] = readShort(in);
            }

            // Read the frames block 
            blockType = in.read();
            blockLength = readShort(in);

            if (blockType != BLOCK_TYPE_FRAMES) {
                return; // uh... new format needed
            }

            // Per-frame x, y, width and height follow as four consecutive byte arrays, each
            // frameCount long, then one size short per frame.
            frameCount = in.read();
            frameXs = new byte[frameCount];
            frameYs = new byte[frameCount];
            frameWidths = new byte[frameCount];
            frameHeights = new byte[frameCount];
            pixelOffsets = new short[frameCount];

            in.read(frameXs);
            in.read(frameYs);
            in.read(frameWidths);
            in.read(frameHeights);

            for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                pixelOffsets[frameIdx] = readShort(in);
            }

            // Read the pixels block 
            blockType = in.read();
            blockLength = readShort(in);

            if (blockType != BLOCK_TYPE_PIXELS) {
                return; // uh... new format required
            }

            pixels = new byte[blockLength];
            short[] frameSizes = new short[frameCount];
            System.arraycopy(pixelOffsets, 0, frameSizes, 0, frameCount);

            // Sizes become start offsets through a running sum kept in frameSizes: sizes 10, 6, 8
            // give starts 0, 10, 16, and frameSizes ends as 10, 16, 24.
            for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                if (frameIdx == 0) {
                    pixelOffsets[frameIdx] = 0;
                } else {
                    pixelOffsets[frameIdx] = frameSizes[frameIdx - 1];
                }

                in.read(pixels, pixelOffsets[frameIdx], frameSizes[frameIdx]);

                // The sum is added only after the read, because the read needs this frame's own
                // size.
                if (frameIdx > 0) {
                    frameSizes[frameIdx] += frameSizes[frameIdx - 1];
                }
            }

            System.gc();
            in.close();
            System.gc();

            decoded = new short[cols * rows];

        } catch (Exception err) {
            System.out.println("Binary sprite <" + path + "> not load: " + err);
        }

        // Frame 0 is decoded at once, so currentFrame is 0 after a successful load.
        decodeFrame(0, false);
    }

    public final void draw(Surface g, int x, int y, int frame, int opt, boolean maskMode) {
        decodeFrame(frame, maskMode);
        // The scan length equals the frame width, matching how decodeFrame packs rows from index 0
        // with no padding; opt is passed through as the DirectGraphics manipulation.
        g.directGraphics.drawPixels(decoded, true, 0, frameWidths[frame], x, y, frameWidths[frame], frameHeights[frame], opt, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    private void decodeFrame(int frame, boolean maskMode) {

        int offset = 0,
                pixelIndex;

        if (frame == currentFrame && this.maskMode == maskMode) {
            return;
        }

        currentFrame = frame;
        this.maskMode = maskMode;
        pixelIndex = 0;
        offset = pixelOffsets[frame];

        if (!maskMode) {
            // Decode left and right pixels with the palette

            for (int y = 0; y < frameHeights[frame]; y++) {
                // Each byte holds two pixels, so x advances by two per byte read.
                for (int x = 0; x < frameWidths[frame]; x += 2) {
                    // The high nibble is the left pixel; & 0xf strips sign extension, e.g. byte
                    // 0xA3 gives palette indexes 10 and 3.
                    decoded[pixelIndex++] = palette[(pixels[offset] >> 4) & 0xf];
                    decoded[pixelIndex++] = palette[pixels[offset] & 0xf];
                    offset++;
                }
            }
        } else {
            // Decode left and right pixels to create a two-tone mask
            for (int y = 0; y < frameHeights[frame]; y++) {
                for (int x = 0; x < frameWidths[frame]; x += 2) {
                    // Only a zero high nibble gives transparent; any other value, including the
                    // negative ones produced by sign extension, gives solid.
                    if ((pixels[offset] >> 4) == 0x0) {
                        // In ARGB 4444, 0xfff has zero alpha, while 0xf000 is fully opaque black.
                        decoded[pixelIndex++] = 0xfff; // transparent
                    } else
                    {
                        decoded[pixelIndex++] = (short) 0xf000; // solid
                    }

                    if ((pixels[offset] & 0xf) == 0x0) {
                        decoded[pixelIndex++] = 0xfff; // transparent
                    } else
                    {
                        decoded[pixelIndex++] = (short) 0xf000; // solid
                    }

                    offset++;
                }
            }
        }
    }

    private short readShort(InputStream in) throws Exception {
        // Little-endian: the low byte comes first, e.g. bytes 0x34, 0x12 give 0x1234.
        return (short) ((in.read()) | (in.read() << 8));
    }
    /**
     * These ids are compared against single unsigned bytes read from the stream.
     */
    private static final int BLOCK_CONTENT = 0x0014, BLOCK_TYPE_PALETTE = 0x0019, BLOCK_TYPE_FRAMES = 0x001e, BLOCK_TYPE_PIXELS = 0x0023;
}
