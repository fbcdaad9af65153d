import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 * Sprite - 2D image playing animation effect
 */
public final class Sprite
{
	Image image;
	public int frameCount, frameWidth, frameHeight;

	// for packed sprite: per-frame rectangles inside a single sheet image
	byte[] offsetX, offsetY;
	byte[] frameW, frameH;
	/**
	 * Left edge of each frame in the sheet, as a running sum of widths. For example, widths 10,
	 * 12, 8 give 0, 10, 22.
	 */
	short[] frameX;
	boolean isPacked = false;

	// for sprites with palette swap support
	public byte[] pixelData;		// raw frame data
	public short[] palette;			// main+swap colors array
	public int pixelsPerByte;		// pixels packed into each byte of pixelData

	// plain PNG image split horizontally into equal frames
	public Sprite(String name, int frameCount)
	{
		initCrcTable();

		try {
			image = Image.createImage(name);

			this.frameCount = frameCount;
			frameWidth = image.getWidth() / frameCount;
			frameHeight = image.getHeight();
		} catch (Exception e) {
			System.out.println("Sprite image<" + name + "> not load: " + e);
		}
	}

	public Sprite(String name)
	{
		initCrcTable();

		try {
			InputStream s = getClass().getResourceAsStream(name);

			// Layout: width and height as little-endian shorts, a colour count byte, 16-bit
			// colours, pixelsPerByte, then pixels. For example, 16x16 at 2 per byte needs 128
			// bytes.
			frameWidth = readShort(s);
			frameHeight = readShort(s);
	
			int count = s.read();
			palette = new short[count];
	
			for (int i = 0; i < count; i++)
				palette[i] = (short) (s.read() | s.read() << 8);
	
			pixelsPerByte = s.read();
	
			pixelData = new byte[frameWidth * frameHeight / pixelsPerByte];
	
			s.read(pixelData);
			s.close();
			System.gc();
		} catch (Exception e) { }
	}

	// packed sprite: image from the .spr file, frame layout from the .nfo file
	public Sprite(String name, boolean animated)
	{
		initCrcTable();

		try {
			// load image itself
			isPacked = true;
			InputStream s = getClass().getResourceAsStream("/" + name + ".spr");
	
			short imgLen;
			byte[] imgData = new byte[imgLen = readShort(s)];
			s.read(imgData);
	
			s.close();
			System.gc();
	
			// decode palette
			if (animated)
				remapPalette(imgData, 0, null, null);
	
			image = Image.createImage(imgData, 0, imgLen);
			System.gc();

			// parse info file
			s = getClass().getResourceAsStream("/" + name + ".nfo");
	
			int chunk;
			// Each chunk is an id byte plus a little-endian length. Two end-of-stream reads give
			// -1, so the sprite keeps frameCount 0.
			do {
				// skip chunks until the frame chunk (21)
				chunk = s.read();
				// get chunk len
				imgLen = readShort(s);
	
				if (imgLen == -1)
					return;
	
				if (chunk != 21)
					s.skip(imgLen);
			} while (chunk != 21);

			// read frame data
			frameWidth = s.read();
			frameHeight = s.read();
	
			// Chunk 21 must start with sub-chunk 30; its length is read and ignored.
			int frameChunk = s.read();
			readShort(s);
			if (frameChunk != 30)
				return;
			frameCount = s.read();

			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			frameW = new byte[frameCount];
			frameH = new byte[frameCount];
			frameX = new short[frameCount];

			s.read(offsetX);
			s.read(offsetY);
			s.read(frameW);
			s.read(frameH);
	
			int fx = 0;
	
			// frameW is signed, so each width must stay within 127.
			for (short i = 0; i < offsetX.length; i++) {
				frameX[i] = (short) fx;
				fx += frameW[i];
			}
	
			s.close();
			System.gc();
		} catch (Exception e) { }
	}

	// sprite encoded in a .spr file, with optional color replacement
	public Sprite(String fn, int frameCount, int[] fromColours, int[] toColours, boolean animated)
	{
		initCrcTable();

		try {
			InputStream s = getClass().getResourceAsStream(fn);
	
			byte[] imgData = new byte[readShort(s)];
	
			s.read(imgData);
			s.close();
	
			System.gc();
			
			if (animated)
				// decode palette
				remapPalette(imgData, 0, null, null);
			else if (fromColours != null && toColours != null)
				remapPalette(imgData, 0, fromColours, toColours);
	
			image = Image.createImage(imgData, 0, imgData.length);
			System.gc();
	
			this.frameCount = frameCount;
			frameWidth = image.getWidth() / frameCount;
			frameHeight = image.getHeight();
		} catch (Exception e) { }
	}

	public final void drawFrame(Surface g, int x, int y, int f)
	{
		if(isPacked) {
			// Clip to the frame's rectangle, then shift the sheet left by frameX so only that
			// frame shows. The clip is then reset to the full 176x208 area.
			g.setClip(x + offsetX[f], y + offsetY[f], frameW[f], frameH[f]);
			g.drawImage(image, x + offsetX[f] - frameX[f], y + offsetY[f]);
			g.setClip(0, 0, 176, 208);
		} else {
			g.setClip(x, y, frameWidth, frameHeight);
			// Frame f starts at f*frameWidth. For example, f=2 with width 16 draws the image at
			// x-32.
			g.drawImage(image, x - f * frameWidth, y);
			g.setClip(0, 0, 176, 208);
		}
	}

	// utilities
	static long[] crcTable = new long[256];

	public static final void remapPalette(byte[] r, int o, int[] search, int[] replace)
	{									// (rrggbb)
		try {
			int crcLen;
			// Offsets assume a PNG at o with PLTE right after IHDR. The length is at 33..36, only
			// its low three bytes are read, and entries start at 41.
			int colCnt = (crcLen = ((r[o + 34] & 0xff) << 16) + ((r[o + 35] & 0xff) << 8) + (r[o + 36] & 0xff)) / 3;
	
			// check palette
			for (int i = 0; i < colCnt; i++) {
				// try to replace/wrap to alpha
				int ok = 0, col;
				col = ((r[o + 41 + i * 3] & 0xff) << 16) + ((r[o + 42 + i * 3] & 0xff) << 8) +
					  (r[o + 43 + i * 3] & 0xff);
				if (search != null) {
					// The loop runs to replace.length, so search must be at least that long. The
					// first match wins.
					for (int j = 0, c = replace.length; j < c; j++) {
						// replace with target?
						if (search[j] == col) {
							col = replace[j];
							ok = 1;
							break;
						}
					}
				} else {
					// With no search table, entries are rewritten unchanged, but the CRC is still
					// recomputed.
					ok = 1;
				}
				// check if replaced
				if (ok != 0) {
					r[o + 41 + i * 3] = (byte) ((col >> 16) & 0xff);
					r[o + 42 + i * 3] = (byte) ((col >> 8) & 0xff);
					r[o + 43 + i * 3] = (byte) ((col) & 0xff);
				}
			}
	
			// calculate new CRC
			crcLen = colCnt * 3 + 4;
			long crc = 0xffffffffL;
	
			for (int j = 0; j < crcLen; j++)
				crc = crcTable[(int) ((crc ^ r[o + 33 + 4 + j]) & 0xff)] ^ (crc >> 8);
	
			crc = crc ^ 0xffffffffL;
	
			// copy to array
			r[o + 33 + 4 + crcLen] = (byte) ((crc >> 24) & 0xff);
			r[o + 33 + 5 + crcLen] = (byte) ((crc >> 16) & 0xff);
			r[o + 33 + 6 + crcLen] = (byte) ((crc >> 8) & 0xff);
			r[o + 33 + 7 + crcLen] = (byte) ((crc) & 0xff);
		} catch (Exception e) { }
	}

	/**
	 * Standard reflected CRC-32 table; remapPalette relies on it being filled.
	 */
	public static final void initCrcTable()
	{
		int k;

		for (int i = 0; i < 256; i++) {
			long c = i;

			for (k = 0; k < 8; k++) {
				if ((c & 1) == 1)
					c = 0xedb88320L ^ (c >> 1);
				else
					c >>= 1;
			}
			crcTable[i] = c;
		}
	}

	// stream reading utilities
	private short readShort(InputStream s) throws Exception
	{
		// Low byte first. For example, bytes 0x10, 0x02 give 528.
		return (short) (s.read() | s.read() << 8);
	}
}
