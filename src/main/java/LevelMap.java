import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap extends ScrollingMap {

	/**
	 * Object sprite frames (1-based) of the three start/finish marker tiles,
	 * one row per tileset.
	 */
	public static final int[][] tileFrameIds = {
		{23, 24, 25},
		{29, 30, 31},
		{63, 64, 65},
		{94, 95, 96}
	};

	/**
	 * Raw contents of maps.dat.
	 * Starts with a table of per-level record offsets (shorts).
	 */
	byte[] mapData;

	/** Packed 2-bit layer data; each byte = 4 rows. */
	byte[] tileIndexData;
	int currentSet;

	/** Two colour palettes for the packed layer, one row per scheme. */
	short[][] tileVariants = {{4095, 3549, 4095, 4095}, {3072, 3072, 4027, 3737}};
	int layerWidth;
	int layerCols;
	int layerHeight;

	/**
	 * Read a packed layer into {@link #tileIndexData}.
	 *
	 * @param layerFile resource path.
	 *                  Layout:
	 *                   [2] layerWidth
	 *                   [2] layerHeight
	 *                   [1] count of 4-byte values to skip
	 *                   [4] x that count
	 *                   [layerWidth/4 * layerHeight] packed bytes, 4 rows per byte
	 */
	public final void loadLayer(String layerFile) {
		try {
			InputStream s = this.getClass().getResourceAsStream(layerFile);
			this.layerWidth = readShort(s);
			this.layerCols = this.layerWidth / 4;
			this.layerHeight = readShort(s);
			int reserved = s.read();
			// This skips reserved × 4 bytes whose values are not used.
			for (int i = 0; i < reserved; i++) {
				readInt(s);
			}
			// (layerWidth / 4) × layerHeight equals the layerWidth × layerHeight / 4 bytes that
			// drawTileLayer consumes only when layerWidth is a multiple of 4.
			this.tileIndexData = new byte[this.layerCols * this.layerHeight];
			s.read(this.tileIndexData);
			s.close();
			System.gc();
		} catch (Exception e) {}
	}

	/**
	 * 176×208 16-bit framebuffer, written directly via drawPixels.
	 */
	public static short[] screenPixels = new short[176 * 208];

	/**
	 * Overlay tile layer of every cell type, laid out like {@link #cellData}.
	 * 0 means no overlay tile.
	 */
	byte[] cellOverlay = null;

	/** Persistent direct-graphics buffer for building a 32×32 tile. */
	Image cellBuffer = Image.createImage(32, 32);
	DirectGraphics cellGraphics = DirectUtils.getDirectGraphics(cellBuffer.getGraphics());

	/** Persistent graphics context for the extra-tile image. */
	Graphics bufferGraphics;

	/** Image holding the remapped (flipped/rotated) extra tiles side by side. */
	static Image extraTileImage;

	/** Tile layer of every cell type: cellTypeCount × cellWidth × cellHeight bytes, bit 7 = reversed. */
	byte[] cellData;
	int cellTypeCount;
	/** Cell size in tiles. */
	int cellWidth;
	int cellHeight;

	/** Map size in cells. */
	int mapCols;
	int mapRows;

	/**
	 * One entry per extra-tile slot (tile indices >= tileCount).
	 * remapTile[i] = base tile drawn for extra tile i.
	 * remapFlip[i] = transform: 0 none, 1 horizontal flip, 2 vertical flip,
	 * 3 rotate 180, 4 rotate 90, 5 rotate 270.
	 */
	byte[] remapTile;
	byte[] remapFlip;
	int remapCount;

	/** Owning canvas. */
	RaceCanvas gameMain = null;
	/** All four tileset sheets loaded at construction time. */
	Image[] tilesets;

	static Sprite objectSprites;
	public int startX;//Start position tile X
	public int startY;//Start position tile Y
	public boolean startLeftOpen;//Gate flag: left  side
	public boolean startRightOpen;//Gate flag: right side
	int zoneCount;
	int[] zoneLeft;//Tile-space left   of each zone rectangle
	int[] zoneTop;//Tile-space top    of each zone rectangle
	int[] zoneRight;//Tile-space right  of each zone rectangle (inclusive)
	int[] zoneBottom;//Tile-space bottom of each zone rectangle (inclusive)
	int[] zoneFlags;//Bits 1, 2, 4, 8 select the heading ranges the zone reacts to
	int[] zoneValue;//1-based value reported by zoneValueAt
	/** Number of objects in the level. */
	public int objectCount;
	int[] objectLeft;//Tile-space left   of each object's bounding box
	int[] objectTop;//Tile-space top    of each object's bounding box
	int[] objectRight;//Tile-space right  of each object's bounding box
	int[] objectBottom;//Tile-space bottom of each object's bounding box
	boolean[] objectLeftFlag;//Gate flag for the left  side of the box
	boolean[] objectRightFlag;//Gate flag for the right side of the box

	/**
	 * One flags byte per tile type:
	 * bits 7–6: terrain
	 * bits 5–4: surface code (1 = has a collision rectangle)
	 * bits 3–2: edge kind
	 * bit  1:   solid
	 * bit  0:   passable
	 */
	byte[] tileInfo;
	/** Collision rectangle index for each tile-info record. */
	byte[] tileSlot;
	/** Collision rectangles (x1,y1)–(x2,y2) in pixels inside the tile. */
	byte[] slotX1;
	byte[] slotX2;
	byte[] slotY1;
	byte[] slotY2;

	/** Offset into {@link #tileInfo} for the current tileset's base tiles. */
	int tileInfoBase;
	/** Offset into {@link #tileInfo} for overlay tiles. */
	int slotBase;

	/** Surface rotation vector scratch buffer (reused each call). */
	int[] angleVector = new int[4];
	/** Fixed-point unit vector along +Y. */
	int[] unitVector = {0, 65536};

	public LevelMap(RaceCanvas owner) {
		// The -1 keeps the setTileset(0) call in the constructor from being skipped by its no-op
		// check.
		currentSet = -1;
		this.gameMain = owner;
		try {
			InputStream s = this.getClass().getResourceAsStream("/maps.dat");
			this.mapData = new byte[9543];
			s.read(this.mapData);
			s.close();
			System.gc();
			// The field is static, so constructing another LevelMap replaces the sprite set for
			// all instances.
			objectSprites = new Sprite("objects", false);
			// Overlay id t reads tileInfo[t - 1]. Id 0 means no overlay and is screened out by
			// surfaceAt, edgeKindAt and isClearAt before indexing.
			this.slotBase = -1;
			this.tilesets = new Image[4];
			for (int i = 0; i < 4; i++) {//Each tileset image sequentially
				this.tilesets[i] = Image.createImage("/tileset" + (i + 1) + ".png");
				System.gc();//Give collector a chance between loads
			}
			this.setTileset(0);//Activate the first tile set by default
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void drawBackground(Surface g) {
		g.drawImage(buffer, 0, 0);
	}

	/**
	 * Fill the pixel array with a flat colour.
	 *
	 * @param pixel packed 16-bit pixel value.
	 */
	public final void fillScreen(short pixel) {
		// A fresh array is allocated because flushScreen leaves screenPixels null.
		screenPixels = new short[176 * 208];//Full framebuffer
		int i = screenPixels.length;
		while (i-- > 0) screenPixels[i] = pixel;
	}

	/**
	 * Fill a rectangle in the pixel array with a flat colour.
	 *
	 * @param x left edge
	 * @param y top edge
	 * @param w width
	 * @param h height
	 * @param pixel packed 16-bit pixel value.
	 */
	public final void fillRect(int x, int y, int w, int h, short pixel) {
		int addr = y * 176 + x;
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				screenPixels[addr++] = pixel;
			}
			// There is no clipping, so the rectangle must lie inside the 176×208 buffer.
			addr += 176 - w;//Move to start of next row
		}
	}

	/**
	 * Blit an indexed sprite packed 1, 2 or 4 pixels per byte into the 16-bit pixel array.
	 *
	 * @param x position
	 * @param y position
	 * @param s indexed sprite with palette+indices
	 */
	public final void drawObjectSprite(int x, int y, Sprite s) {
		int idxVal, idxExtract;//Packed byte and the currently extracted index
		//col counts how many index slots we have decoded in the current row.
		int col = 0;
		//Screen address pointer starts at the sprite origin.
		int destAddr = y * 176 + x;
		for (int srcAddr = 0, remaining = s.pixelData.length; remaining > 0; remaining--) {
			idxVal = s.pixelData[srcAddr++] & 0xFF;
			for (int n = 0; n < s.pixelsPerByte; n++) {
				if (s.pixelsPerByte == 1) {
					idxExtract = idxVal;
				} else if (s.pixelsPerByte == 2) {
					// The leftmost pixel sits in the high bits. The byte is shifted up after each
					// extraction.
					idxExtract = (idxVal >> 4) & 15;
					idxVal <<= 4;
				} else {
					idxExtract = (idxVal >> 6) & 3;
					idxVal <<= 2;
				}
				col++;
				// Only palette entries with a non-zero top nibble are written.
				if ((s.palette[idxExtract] & 0xF000) != 0) {
					screenPixels[destAddr++] = s.palette[idxExtract];
				} else {
					destAddr++;//Transparent pixel: leave screen unchanged
				}
				//End of sprite row, skip to the next screen row.
				if (col >= s.frameWidth) {
					destAddr += 176 - s.frameWidth;
					col = 0;
				}
			}
		}
	}

	/**
	 * Expand the loaded packed layer into the full-screen pixel array.
	 *
	 * @param tileSet colour scheme (row of {@link #tileVariants})
	 */
	public final void drawTileLayer(int tileSet) {
		int srcIdx, col, row, packed;
		srcIdx = 0;
		// flushScreen drops the array, so it is recreated here when needed.
		if (screenPixels == null) screenPixels = new short[176 * 208];
		for (col = 0; col < this.layerWidth; col++) {//For each source column
			for (row = 0; row < this.layerHeight; row += 4) {//For each group of 4 rows
				packed = tileIndexData[srcIdx++] & 255;//Read the packed byte
				// Data is column-major with 4 rows per byte, top row in bits 7–6. Example: 0xE4
				// gives colour indices 3, 2, 1 and 0 for rows row to row+3. layerWidth must not
				// exceed 176, and layerHeight must be a multiple of 4 and at most 208.
				screenPixels[col + row * 176] = tileVariants[tileSet][(packed >> 6) & 3];
				screenPixels[col + (row + 1) * 176] = tileVariants[tileSet][(packed >> 4) & 3];
				screenPixels[col + (row + 2) * 176] = tileVariants[tileSet][(packed >> 2) & 3];
				screenPixels[col + (row + 3) * 176] = tileVariants[tileSet][(packed >> 0) & 3];
			}
		}

	}

	/** Blit the entire pixel array to the display in one call. */
	public final void flushScreen() {
		//No transparency, no manipulation, 444 RGB pixel format
		surface.directGraphics.drawPixels(screenPixels, false, 0, 176, 0, 0, 176, 208, 0, DirectGraphics.TYPE_USHORT_444_RGB);
		// The array is dropped after each flush. fillScreen or drawTileLayer must run before
		// fillRect or drawObjectSprite in the next frame.
		screenPixels = null;
		System.gc();
	}

	/**
	 * Switch the active tileset.
	 *
	 * @param idx index into {@link #tilesets}. No-op if already active.
	 */
	public final void setTileset(int idx) {
		if (this.currentSet == idx) return;
		tileSheet = this.tilesets[idx];
		this.currentSet = idx;
		// Tile indices at or above tileCount address extraTileImage through the remap tables
		// instead of this sheet.
		tileCount = tileSheet.getWidth() / 32;//Derive tile count from the sheet
		// Base-tile info records for tileset idx start at 95 + 24·idx, which gives 95, 119, 143
		// and 167.
		this.tileInfoBase = 24 * idx + 95;
	}

	/**
	 * Load all data needed for one level from {@link #mapData}.
	 *
	 * <p>Level record layout:
	 *  [2]      skipped
	 *  [1]      bits 5–4 = cell set, bits 7–6 = tileset
	 *  [1]      map width (cells)
	 *  [1]      map height (cells)
	 *  [w×h]    cell ID grid (bit 7 = reversed)
	 *  [2]      zone count → 5 bytes each
	 *  [1]      object count → 23 bytes each
	 *  [1]      start count → 3 bytes each
	 *
	 * @param levelNum 0-based level index.
	 */
	public final void loadLevel(int levelNum) {
		int cellSet, tileSet;
		cellSet = 0;//Cell-set index (0–3)
		tileSet = 0;//Tileset index  (0–3)
		try {
			ByteArrayInputStream s = new ByteArrayInputStream(this.mapData);
			s.skip(levelNum * 2);//Advance to this level's offset entry
			short mapRecOffset = readShort(s);//Offset of this level's record
			// The offset is skipped from the position just after its own table entry, so it counts
			// from that entry and not from the start of the data. For level 3 the stream stands at
			// byte 8, and an offset of 100 puts the record at byte 108.
			s.skip(mapRecOffset);//Jump to the start of the map record
			s.skip(2L);//Skip two header bytes
			int flags = s.read();//Read combined set byte
			cellSet = (flags >> 4) & 3;//bits 5–4
			tileSet = (flags >> 6) & 3;//bits 7–6
			mapCols = s.read();//Map width in cells
			mapRows = s.read();//Map height in cells
			// This uses cellWidth and cellHeight from loadCells, so a cell set must be loaded
			// before any level.
			mapWidth = mapCols * cellWidth;//Convert to tiles
			mapHeight = mapRows * cellHeight;
			ScrollingMap.tileIds = new byte[mapCols * mapRows];
			gameMain.setProgress(5);
			gameMain.setProgress(10);
			//Cell ID grid: mapCols columns per row, mapRows rows total.
			for (int y = 0; y < mapRows; y++) {
				for (int x = 0; x < mapCols; x++) {
					ScrollingMap.tileIds[y * mapCols + x] = (byte) (s.read() & 255);
				}
			}
			gameMain.setProgress(20);
			zoneCount = readShort(s);
			this.zoneLeft = new int[zoneCount];
			this.zoneTop = new int[zoneCount];
			this.zoneRight = new int[zoneCount];
			this.zoneBottom = new int[zoneCount];
			this.zoneFlags = new int[zoneCount];
			this.zoneValue = new int[zoneCount];
			for (int i = 0; i < zoneCount; i++) {
				this.zoneLeft[i] = s.read();
				this.zoneTop[i] = readShort(s);
				int packed = s.read();
				// The high nibble is the extent to the right and the low nibble the extent down,
				// both inclusive. Example: left 10, top 40 and packed 0x32 give right 13 and
				// bottom 42.
				this.zoneRight[i] = this.zoneLeft[i] + ((packed >> 4) & 15);
				this.zoneBottom[i] = this.zoneTop[i] + ((packed >> 0) & 15);
				packed = s.read();
				this.zoneFlags[i] = packed & 15;
				// zoneValue is 0–15 and zoneValueAt reports it minus one, so a stored 0 gives -1,
				// the same as no zone.
				this.zoneValue[i] = (packed >> 4) & 15;
			}
			gameMain.setProgress(30);
			objectCount = s.read();
			this.objectLeft = new int[objectCount];
			this.objectTop = new int[objectCount];
			this.objectRight = new int[objectCount];
			this.objectBottom = new int[objectCount];
			this.objectLeftFlag = new boolean[objectCount];
			this.objectRightFlag = new boolean[objectCount];
			for (int i = 0; i < objectCount; i++) {
				this.objectLeft[i] = s.read();
				short topPacked = readShort(s);//bit13=left flag, bit12=right flag, bits0-11 = top
				// A clear bit means true. Example: 0x2010 gives left flag false, right flag true
				// and top 16.
				this.objectLeftFlag[i] = ((topPacked >> 13) & 1) == 0;//See objectLeftFlag.
				this.objectRightFlag[i] = ((topPacked >> 12) & 1) == 0;//See objectRightFlag.
				// Bits 12–15 are dropped. The box always spans left to left+3 and top to top+3.
				this.objectTop[i] = topPacked & 0xFFF;//Strip meta-flags
				this.objectRight[i] = this.objectLeft[i] + 3;
				this.objectBottom[i] = this.objectTop[i] + 3;
				for (int j = 0; j < 10; j++) readShort(s);//Skip ten unused shorts
			}
			gameMain.setProgress(40);

			int spawnCount = s.read();
			// Each record overwrites the start fields, so only the last record read sets the start
			// position. With a count of 0 they keep their previous values.
			for (int i = 0; i < spawnCount; i++) {
				this.startX = s.read();
				this.startY = readShort(s);
				// startY came from a sign-extended short, so bit 15 still reads correctly after
				// the shift. Example: raw 0xC005 gives both flags false and, after the mask below,
				// startY 5.
				this.startLeftOpen = ((this.startY >> 15) & 1) == 0;//bit15 clear = left flag
				this.startRightOpen = ((this.startY >> 14) & 1) == 0;//bit14 clear = right flag
				this.startY &= 16383;//Strip meta-flags
			}
			gameMain.setProgress(50);
			s.close();
			System.gc();
		} catch (Exception e) {}
		//Mark reversed cells along the track, starting at the start cell
		this.walkPath(this.startX / cellWidth, this.startY / cellHeight);
		// This must come before drawCells, which draws from tileSheet and uses tileCount.
		this.setTileset(tileSet);//Switches {@link #tileSheet}
		// The overlay array is only allocated when null. releaseBuffers clears it so the next
		// level gets one sized for the current cell set.
		this.loadCellOverlay("/" + cellSet + ".mmp");//Per-cell overlay tiles
		this.drawCells();//Build the extra-tile image
		this.setPosition(0, 0);//Scroll to map origin
	}

	/**
	 * Follow the track from cell (x, y) from neighbour to neighbour. When the
	 * next cell's exit does not meet this cell's leading end, that cell is
	 * marked reversed with bit 7, which turns its angles by half a circle.
	 *
	 * @param x cell column of the current position.
	 * @param y cell row of the current position.
	 */
	protected final void walkPath(int x, int y) {
		// Recursion goes one frame deeper for each cell followed. It stops at the map edge or at a
		// cell whose leading end is not on a border, which leaves nx and ny unchanged.
		int tileEntry = ScrollingMap.tileIds[y * mapCols + x] & 127;//Cell at (x,y), reversed bit cleared
		boolean mirrored = (ScrollingMap.tileIds[y * mapCols + x] & 128) != 0;
		int nx = x;//Neighbour on the leading side
		int ny = y;
		int dx = 0;//Offset between this cell's and the neighbour's tile coordinates
		int dy = 0;
		if (!mirrored) {//Forward cells lead with their entry point
			if (pathEntryX[tileEntry] == 0) { nx--; dx = -12; }//Entry on the left edge
			if (pathEntryX[tileEntry] == 11) { nx++; dx = 12; }//Entry on the right edge
			if (pathEntryY[tileEntry] == 0) { ny--; dy = -12; }//Entry on the top edge
			if (pathEntryY[tileEntry] == 11) { ny++; dy = 12; }//Entry on the bottom edge
			if (nx < 0 || ny < 0 || nx >= mapCols || ny >= mapRows || (nx == x && ny == y)) return;
			int nextTile = ScrollingMap.tileIds[ny * mapCols + nx] & 127;
			// dx converts the neighbour's cell-local coordinates to this cell's frame. Example:
			// entry at x 0, neighbour's exit at x 11 and dx -12 give 0 - 11 + 12 = 1. That is
			// within 1, so the cells connect and nothing is marked.
			if (Math.abs(((pathEntryX[tileEntry] - pathExitX[nextTile]) - dx)) > 1 || Math.abs(((pathEntryY[tileEntry] - pathExitY[nextTile]) - dy)) > 1) {
				ScrollingMap.tileIds[ny * mapCols + nx] |= 0x80;//Neighbour's exit doesn't meet us: mark reversed
			}
			this.walkPath(nx, ny);
			return;
		}
		// A reversed cell is travelled the other way, so it leads with its exit and is compared
		// against the neighbour's exit.
		if (pathExitX[tileEntry] == 0) { nx--; dx = -12; }
		if (pathExitX[tileEntry] == 11) { nx++; dx = 12; }
		if (pathExitY[tileEntry] == 0) { ny--; dy = -12; }
		if (pathExitY[tileEntry] == 11) { ny++; dy = 12; }
		if (nx < 0 || ny < 0 || nx >= mapCols || ny >= mapRows || (nx == x && ny == y)) return;//No path onward
		int nextTile = ScrollingMap.tileIds[ny * mapCols + nx] & 127;
		if (Math.abs(((pathExitX[tileEntry] - pathExitX[nextTile]) - dx)) > 1 || Math.abs(((pathExitY[tileEntry] - pathExitY[nextTile]) - dy)) > 1) {
			ScrollingMap.tileIds[ny * mapCols + nx] |= 0x80;
		}
		this.walkPath(nx, ny);
	}

	/**
	 * Load a cell set: the tile layer of every cell type and the extra-tile
	 * remap table.
	 *
	 * @param cellFile resource path of the cell set
	 */
	public final void loadCells(String cellFile) {
		int angle;
		int[] tileDir, stepVec, nextXY, currentXY, previousXY;
		try {
			InputStream s = this.getClass().getResourceAsStream(cellFile);
			cellTypeCount = s.read();//Number of cell types in this set
			cellWidth = s.read();//Cell width in tiles
			cellHeight= s.read();//Cell height in tiles
			//Read raw indexed cell data for all cell types.
			cellData = new byte[cellTypeCount * cellWidth * cellHeight];
			s.read(cellData);
			remapCount = s.read();//How many extra (id >= tileCount) tiles exist
			remapTile = null;//Free old remap payload (will be recreated below)
			remapFlip = null;
			System.gc();
			//Read the two remap byte arrays: source tile + flip mode per index.
			remapTile = new byte[remapCount];
			remapFlip = new byte[remapCount];
			for (int i = 0; i < remapCount; i++) {
				remapTile[i] = (byte) s.read();
				remapFlip[i] = (byte) s.read();
			}
			//Off-screen render target for the remapped tiles.
			extraTileImage = Image.createImage(remapCount * 32, 32);
			bufferGraphics = extraTileImage.getGraphics();
			s.close();
			System.gc();
		} catch (Exception e) {}
		this.computePathEnds();//Find entry/exit points of every cell type
		//Scratch vectors for walking each cell's path
		currentXY = new int[]{0, 0};//Current path tile
		previousXY = new int[]{0, 0};//Previous path tile
		nextXY = new int[]{0, 0};//Next path tile
		tileDir = new int[2];//Direction vector of the current tile's angle
		stepVec = new int[2];//Step from previous to current tile (fixed-point)
		// These loops use 12 and 144 (12 × 12) as a fixed cell size and handle at most 20 cell
		// types. cellWidth and cellHeight from the file are not consulted here.
		for (int cell = 0; cell < 20; cell++) {//For each cell type
			if (pathExitX[cell] == -1) continue;//No path in this cell type — skip
			currentXY[0] = pathExitX[cell];
			currentXY[1] = pathExitY[cell];
			// The previous position starts one tile outside the exit edge so the first step vector
			// points into the cell. The walk runs from exit to entry.
			previousXY[0] = pathExitX[cell];//Previous starts just outside the exit edge
			previousXY[1] = pathExitY[cell];
			if (pathExitX[cell] == 0) previousXY[0] = -1;//Exit on the left   edge
			if (pathExitX[cell] == 11) previousXY[0] = 12;//Exit on the right  edge
			if (pathExitY[cell] == 0) previousXY[1] = -1;//Exit on the top    edge
			if (pathExitY[cell] == 11) previousXY[1] = 12;//Exit on the bottom edge
			boolean walking = true;
			while (true) {
				if (walking) {
					this.findNextStep(cell, currentXY, previousXY, nextXY);//Find the next path tile
				}
				angle = this.angleForTile(cell, currentXY[0], currentXY[1]);//Angle of the current tile
				FixedMath.setRotation(angleVector, angle);
				FixedMath.transform(tileDir, unitVector, angleVector);//Direction the tile points in
				// The step is scaled by 65536 to the same fixed-point scale as unitVector.
				stepVec[0] = (currentXY[0] - previousXY[0]) * 65536;//Direction of travel as fixed-point vector
				stepVec[1] = (currentXY[1] - previousXY[1]) * 65536;
				// A dot product below zero means the tile's direction is more than 90° from the
				// direction of travel.
				if (FixedMath.dot(tileDir, stepVec) < 0) {//Tile points against the travel direction
					cellData[cell * 144 + currentXY[1] * 12 + currentXY[0]] |= 0x80;//Mark reversed
				}
				// The entry tile gets one last pass with walking false, so it is tested without
				// looking for a further step.
				if (!walking) break;//Entry tile processed: done with this cell
				//Advance one step along the path.
				previousXY[0] = currentXY[0];
				previousXY[1] = currentXY[1];
				currentXY[0] = nextXY[0];
				currentXY[1] = nextXY[1];
				if (currentXY[0] == pathEntryX[cell] && currentXY[1] == pathEntryY[cell]) walking = false;//Reached the entry
			}
		}
	}

	/** Entry/exit pad positions (in tile-local coords) per cell-type. */
	int[] pathEntryX;
	int[] pathEntryY;
	int[] pathExitX;
	int[] pathExitY;

	/**
	 * Locate the entry and exit pads of every cell type.
	 *
	 * @see #pathEntryX
	 */
	public final void computePathEnds() {
		this.pathEntryX = new int[20];
		this.pathEntryY = new int[20];
		this.pathExitX = new int[20];
		this.pathExitY = new int[20];
		for (int i = 0; i < 20; i++) {//Up to 20 cell types
			this.pathEntryX[i] = -1;//Mark as unused (no entry found yet)
			this.pathEntryY[i] = -1;
			this.pathExitX[i] = -1;//Mark as unused (no exit found yet)
			this.pathExitY[i] = -1;
			scanloop:
			for (int py = 0; py < 12; py++) {//Scan every tile of the 12×12 cell
				for (int px = 0; px < 12; px++) {
					// The scan is row-major, top row first. The first pad tile found on the border
					// becomes the entry and the second the exit. A cell with fewer than two keeps
					// exit -1 and is skipped by loadCells.
					int tid = cellData[i * cellWidth * cellHeight + py * cellWidth + px] & 127;//Raw tile index for this cell type at (px,py)
					if (tid >= ScrollingMap.tileCount) tid = this.remapTile[tid - ScrollingMap.tileCount];
					// Tiles 1, 4, 17 and 21 are the path tiles. They are checked after extra tiles
					// are mapped to their base tile.
					boolean isPad = (tid == 1 || tid == 4 || tid == 17 || tid == 21);
					boolean onBorder = (px == 0 || px == 11 || py == 0 || py == 11);
					if (isPad && onBorder) {
						if (this.pathEntryX[i] != -1) {//Second hit — exit found
							this.pathExitX[i] = px;
							this.pathExitY[i] = py;
							break scanloop;//Done with this cell type
						}
						this.pathEntryX[i] = px;//First hit — entry point
						this.pathEntryY[i] = py;
					}
				}
			}
		}
	}

	/**
	 * From the current position, find a neighbouring path tile that is neither
	 * the current tile nor the one we just came from.
	 *
	 * @param cellType cell-type index.
	 * @param cur current position [x, y].
	 * @param prev previous position [x, y].
	 * @param result receives the next position [x, y].
	 */
	final void findNextStep(int cellType, int[] cur, int[] prev, int[] result) {//Neighbourhood
		int left = cur[0] - 1, right = cur[0] + 1;//centred on current tile
		int top = cur[1] - 1, bottom = cur[1] + 1;
		// Neighbours are tried column by column, diagonals included. The first pad tile that is
		// neither the current nor the previous one wins. If none qualifies, result is left
		// unchanged.
		for (int nx = left; nx <= right; nx++) {
			for (int ny = top; ny <= bottom; ny++) {
				if (nx >= 0 && ny >= 0 && nx < 12 && ny < 12) {
					int tile = cellData[cellType * 12 * 12 + ny * 12 + nx] & 127;
					if (tile >= ScrollingMap.tileCount) tile = this.remapTile[tile - ScrollingMap.tileCount];
					if (tile == 1 || tile == 4 || tile == 17 || tile == 21) {
						if (nx != prev[0] || ny != prev[1]) {//Not the tile we came from
							if (nx != cur[0] || ny != cur[1]) {//Not the current tile
								result[0] = nx;
								result[1] = ny;
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Read the overlay tile layer of a cell set.
	 * Header: [1] cell-type count, [1] width, [1] height (all skipped).
	 *
	 * @param mmpFile resource path.
	 */
	public final void loadCellOverlay(String mmpFile) {
		try {
			InputStream s = this.getClass().getResourceAsStream(mmpFile);
			s.read();//Header bytes are skipped; sizes come from the loaded cell set
			s.read();
			s.read();
			if (cellOverlay == null) {
				cellOverlay = new byte[cellTypeCount * cellWidth * cellHeight];
			}
			s.read(cellOverlay);
			s.close();
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Read the per-tile flags and collision rectangles.
	 *
	 * @param infoFile resource path.
	 */
	public final void loadTileInfo(String infoFile) {
		int count, slotCount, slot;//Slot index incremented per rectangle record
		boolean hasRect;
		try {
			InputStream s = this.getClass().getResourceAsStream(infoFile);
			count = s.read();//Number of tile-info records
			this.tileInfo = new byte[count];//One flags byte per tile
			this.tileSlot = new byte[count];//Slot index per tile
			slotCount = (byte) s.read();//Number of collision rectangles
			//Pre-allocate the four rectangle-corner arrays.
			this.slotX1 = new byte[slotCount];//NW corner X
			this.slotY1 = new byte[slotCount];//NW corner Y
			this.slotX2 = new byte[slotCount];//SE corner X
			this.slotY2 = new byte[slotCount];//SE corner Y
			slot = 0;//Running slot index
			for (int i = 0; i < count; i++) {//Parse each record.
				this.tileInfo[i] = (byte) s.read();//Read the flags byte
				hasRect = (this.tileInfo[i] >> 4 & 3) == 1;//Bits 5–4 == 1: tile has a collision rectangle
				if (hasRect) {
					// Rectangles are numbered in record order. Records without one leave tileSlot
					// at 0.
					this.tileSlot[i] = (byte) slot;
					this.slotX1[slot] = (byte) s.read();//Read rectangle corners
					this.slotY1[slot] = (byte) s.read();
					this.slotX2[slot] = (byte) s.read();
					this.slotY2[slot] = (byte) s.read();
					// Corners may be stored in either order. After these swaps x1 ≤ x2 and y1 ≤ y2
					// always hold.
					if (this.slotX1[slot] > this.slotX2[slot]) {//Normalise so x1 ≤ x2
						byte b = this.slotX1[slot];//Swap X
						this.slotX1[slot] = this.slotX2[slot];
						this.slotX2[slot] = b;
					}
					if (this.slotY1[slot] > this.slotY2[slot]) {//Normalise so y1 ≤ y2
						byte b = this.slotY1[slot];//Swap Y
						this.slotY1[slot] = this.slotY2[slot];
						this.slotY2[slot] = b;
					}
					slot++;//Advance slot index for the next rectangle
				}
			}
			s.close();
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Render every remapped tile, with its flip or rotation, side by side
	 * into {@link #extraTileImage}.
	 */
	public final void drawCells() {
		int destX = 0;//Column write cursor in the extra-tile image
		for (int i = 0; i < remapCount; i++) {
			int tileX = remapTile[i];//Source tile column in tileSheet
			byte code = remapFlip[i];//Flip mode for this tile
			switch (code) {
				case 0:
					//Normal: blit the tile in the matching column.
					cellGraphics.drawImage(ScrollingMap.tileSheet, -tileX * 32, 0, 0, 0);
					break;
				case 1:
					//Horizontal flip: mirror and blit.
					cellGraphics.drawImage(ScrollingMap.tileSheet, (-32 * ((ScrollingMap.tileCount - tileX) - 1)), 0, 0, DirectGraphics.FLIP_HORIZONTAL);
					break;
				case 2:
					//Vertical flip: mirror and blit.
					cellGraphics.drawImage(ScrollingMap.tileSheet, (-32 * tileX), 0, 0, DirectGraphics.FLIP_VERTICAL);
					break;
				case 3:
					//180-degree rotation.
					cellGraphics.drawImage(ScrollingMap.tileSheet, (-32 * ((ScrollingMap.tileCount - tileX) - 1)), 0, 0, DirectGraphics.ROTATE_180);
					break;
				case 4:
					//90-degree rotation.
					cellGraphics.drawImage(ScrollingMap.tileSheet, (0), (-32 * ((ScrollingMap.tileCount - tileX) - 1)), 0, DirectGraphics.ROTATE_90);
					break;
				case 5:
					//270-degree rotation.
					cellGraphics.drawImage(ScrollingMap.tileSheet, (0), (-32 * tileX), 0, DirectGraphics.ROTATE_270);
					break;
			}
			//Copy the 32×32 tile into the extra-tile image.
			bufferGraphics.drawImage(cellBuffer, destX, 0, 0);
			destX += 32;//Advance one tile width for the next extra tile
		}
	}

	/**
	 * Overlay tile at world tile (sectorX, sectorY), with the start/finish
	 * markers and object edge tiles substituted.
	 */
	final int tileAt(int sectorX, int sectorY) {
		int mapCol = sectorX / cellWidth;//Which map cell is under this tile
		int mapRow = sectorY / cellHeight;
		int tx = sectorX % cellWidth;//Cell-local tile coords
		int ty = sectorY % cellHeight;
		int t = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Reversed bit stripped
		int ov = cellOverlay[t * cellWidth * cellHeight + ty * cellWidth + tx] & 127;//Strip reversed bit
		//Start marker row just above the start position
		if (sectorY == startY - 1) {
			if (sectorX == startX - 2) return 5;
			if (sectorX == startX + 2) return 6;
			if (sectorX == startX - 1) return 0x1C;
			if (sectorX == startX + 1) return 0x1E;
			if (sectorX == startX) return 0x1D;
		}
		//Same marker row at the bottom of the last object.
		if (sectorY == objectBottom[objectCount - 1] - 1) {
			int spawnCenterX = (objectLeft[objectCount - 1] + objectRight[objectCount - 1]) >> 1;
			if (sectorX == spawnCenterX - 2) return 5;
			if (sectorX == spawnCenterX + 2) return 6;
			if (sectorX == spawnCenterX - 1) return 0x1C;
			if (sectorX == spawnCenterX + 1) return 0x1E;
			if (sectorX == spawnCenterX) return 0x1D;
		}
		//Object edges: straight and diagonal pieces depending on the track angle beside them.
		for (int i = 0; i < objectCount - 1; i++) {
			if (sectorX == objectLeft[i]) {//At the object's left boundary
				if ((sectorX == objectLeft[i]) && sectorY == (objectTop[i] + objectBottom[i]) >> 1) {
					// 205887 is half of 411775. The straight piece is used only when the track
					// beside it is within 8192 of that heading. The 214079 and 197695 below are
					// 205887 plus and minus 8192.
					if (Math.abs((angleAt(sectorX + 1, sectorY)) - 205887) < 8192) ov = 1;//Straight piece
				}
				if (sectorX == objectLeft[i] && sectorY == objectTop[i]  && angleAt(sectorX + 1, sectorY + 1) > 214079) ov = 2;//slope /
				if (sectorX == objectLeft[i] && sectorY == objectBottom[i] - 1 && angleAt(sectorX + 1, sectorY - 1) < 197695) ov = 3;//slope \
			}
			if (sectorX == objectRight[i] - 1) {//At the object's right boundary
				if ((sectorX == objectRight[i] - 1) && sectorY == (objectTop[i] + objectBottom[i]) >> 1) {
					if (Math.abs((angleAt(sectorX - 1, sectorY)) - 205887) < 8192) ov = 1;
				}
				if (sectorX == objectRight[i] - 1 && sectorY == objectBottom[i] - 1 && angleAt(sectorX - 1, sectorY - 1) > 214079) ov = 2;
				if (sectorX == objectRight[i] - 1 && sectorY == objectTop[i] && angleAt(sectorX - 1, sectorY + 1) < 197695) ov = 3;
			}
		}
		return ov;
	}

	/**
	 * Return the sprite code, if any, for the decoration stamped at this tile.
	 *
	 * @param sx world tile x.
	 * @param sy world tile y
	 * @return sprite frame with bit 7 set when the overlay tile is drawn as well, or 0
	 */
	final int spriteCodeAt(int sx, int sy) {
		int flip;
		if (sy == this.startY - 1) {
			if (sx == this.startX - 2) {
				// 133 is 5 | 128, so frame 5 is drawn with the overlay under it. Likewise 134 is 6
				// | 128.
				if (this.startLeftOpen) return 133;
				return 5;
			}
			if (sx == this.startX + 2) {
				if (this.startRightOpen) return 134;
				return 6;
			}
			// Subtraction binds tighter than OR. For tileset 0 this is (23 - 1) | 128 = 150, which
			// is 0-based frame 22 with bit 7 set.
			if (sx == this.startX - 1) return tileFrameIds[this.currentSet][0] - 1 | 128;
			if (sx == this.startX + 1) return tileFrameIds[this.currentSet][2] - 1 | 128;
			if (sx == this.startX) return tileFrameIds[this.currentSet][1] - 1 | 128;
		}
		if (sy == this.objectBottom[this.objectCount - 1] - 1) {
			int midX = (this.objectLeft[this.objectCount - 1] + this.objectRight[this.objectCount - 1]) >> 1;
			if (sx == midX - 2) {
				if (this.objectLeftFlag[this.objectCount - 1]) return 133;
				return 5;
			}
			if (sx == midX + 2) {
				if (this.objectRightFlag[this.objectCount - 1]) return 134;
				return 6;
			}
			if (sx == midX - 1) return tileFrameIds[this.currentSet][0] - 1 | 128;
			if (sx == midX + 1) return tileFrameIds[this.currentSet][2] - 1 | 128;
			if (sx == midX) return tileFrameIds[this.currentSet][1] - 1 | 128;
		}
		for (int i = 0; i < this.objectCount - 1; i++) {
			flip = 0;
			if (sx == this.objectLeft[i] && sy == (this.objectTop[i] + this.objectBottom[i]) >> 1 && Math.abs((this.angleAt(sx + 1, sy)) - 205887) < 8192) {
				if (this.objectLeftFlag[i]) flip = 128;
				return 1 | flip;//Straight piece
			}
			if (sx == this.objectRight[i] - 1 && sy == (this.objectTop[i] + this.objectBottom[i]) >> 1 && Math.abs((this.angleAt(sx - 1, sy)) - 205887) < 8192) {
				if (this.objectRightFlag[i]) flip = 128;
				return 1 | flip;
			}
			if (sx == this.objectLeft[i] && sy == this.objectTop[i] && this.angleAt(sx + 1, sy + 1) > 214079) {
				if (this.objectLeftFlag[i]) flip = 128;
				return 2 | flip;//slope /
			}
			if (sx == this.objectRight[i] - 1 && sy == this.objectBottom[i] - 1 && this.angleAt(sx - 1, sy - 1) > 214079) {
				if (this.objectRightFlag[i]) flip = 128;
				return 2 | flip;
			}
			if (sx == this.objectLeft[i] && sy == this.objectBottom[i] - 1 && this.angleAt(sx + 1, sy - 1) < 197695) {
				if (this.objectLeftFlag[i]) flip = 128;
				return 3 | flip;//slope \
			}
			if (sx == this.objectRight[i] - 1 && sy == this.objectTop[i] && this.angleAt(sx - 1, sy + 1) < 197695) {
				if (this.objectRightFlag[i]) flip = 128;
				return 3 | flip;
			}
		}
		return 0;
	}

	/**
	 * Return the raw overlay tile for the tile at (sx, sy).
	 *
	 * @param sx world tile x.
	 * @param sy world tile y.
	 * @return overlay tile (0 = none).
	 */
	final int cellTileAt(int sx, int sy) {
		int mapCol = sx / cellWidth;
		int mapRow = sy / cellHeight;
		int tx = sx % cellWidth;
		int ty = sy % cellHeight;
		int t = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Reversed bit stripped
		return cellOverlay[t * cellWidth * cellHeight + ty * cellWidth + tx] & 127;
	}

	/**
	 * Composite one 32×32 tile at (screenTx, screenTy).
	 *
	 * @param screenTx slot column.
	 * @param screenTy slot row.
	 * @param sectorX world tile x.
	 * @param sectorY world tile y.
	 */
	protected final void drawTile(int screenTx, int screenTy, int sectorX, int sectorY) {//Tile position inside its cell
		int mapCol = sectorX / cellWidth;
		int mapRow = sectorY / cellHeight;
		int tx = sectorX % cellWidth;
		int ty = sectorY % cellHeight;
		int base = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Reversed bit stripped
		int tileIdx = cellData[base * cellWidth * cellHeight + ty * cellWidth + tx] & 127;
		//Select source sheet: base sheet or extra-tile image
		Image tileImg = ScrollingMap.tileSheet;
		if (tileIdx >= ScrollingMap.tileCount) {
			tileImg = extraTileImage;
			tileIdx -= ScrollingMap.tileCount;
		}
		int srcX = tileIdx;//Tile column in source image
		int srcY = 0;//Row 0 for both sheets
		int destX = screenTx * 32;//Screen pixel X
		int destY = screenTy * 32;//Screen pixel Y
		surface.setClip(destX, destY, 32, 32);
		// Shifting the whole sheet left by srcX tiles under a 32×32 clip shows only the wanted
		// tile.
		surface.drawImage(tileImg, destX - srcX * 32, destY - srcY);//Blit the tile (clip keeps it 32×32)
		int ov = this.cellTileAt(sectorX, sectorY);//Overlay tile
		int sp;
		//Draw the overlay tile unless a decoration replaces it
		if ((sp = this.spriteCodeAt(sectorX, sectorY)) == 0 || (sp & 128) != 0)
			objectSprites.drawFrame(surface, destX, destY, ov & 127);
		//Draw decoration sprite on top if present
		if (sp != 0) objectSprites.drawFrame(surface, destX, destY, sp & 127);
	}

	/**
	 * Return the value of the zone containing the tile, if the heading falls
	 * in one of the zone's heading ranges.
	 *
	 * @param sx world tile x.
	 * @param sy world tile y.
	 * @param direction heading angle (full circle = 411775).
	 * @return zone value − 1, or {@code -1} if no zone matches.
	 */
	public final int zoneValueAt(int sx, int sy, int direction) {
		for (int i = 0; i < this.zoneCount; i++) {
			if (sx >= this.zoneLeft[i] && sx <= this.zoneRight[i] && sy >= this.zoneTop[i] && sy <= this.zoneBottom[i]) {
				int z;
				// With a full circle of 411775, 51472 is one eighth and 102944 one quarter. Each
				// flag therefore covers a quarter circle centred on a multiple of 90°: bit 4
				// around 0, bit 2 around 102944, bit 8 around 205887 and bit 1 around 308831. The
				// bounds are strict, so a heading exactly on a boundary matches none. The first
				// matching zone in load order wins.
				if (((z = this.zoneFlags[i]) & 1) != 0 && direction > 257359 && direction < 360303) return this.zoneValue[i] - 1;
				if ((z & 2) != 0 && direction > 51472 && direction < 154415) return this.zoneValue[i] - 1;
				if ((z & 4) != 0 && (direction > 360303 || direction < 51472)) return this.zoneValue[i] - 1;
				if ((z & 8) != 0 && direction > 154415 && direction < 257359) return this.zoneValue[i] - 1;
			}
		}
		return -1;//Not in any zone
	}

	/**
	 * Return the object state at the pixel position.
	 *
	 * @param slot object index.
	 * @param px world pixel x.
	 * @param py world pixel y.
	 * @return -1 = above object, 1 = inside object, 0 otherwise.
	 */
	public final int objectStateAt(int slot, int px, int py) {
		int cellX = px / 32;
		int cellY = py / 32;
		// Inside covers rows objectTop to objectBottom - 2 and columns objectLeft to objectRight -
		// 1.
		if (cellY < this.objectTop[slot]) return -1;//Above the object's top edge
		if (cellY < this.objectBottom[slot] - 1 && cellX >= this.objectLeft[slot] && cellX < this.objectRight[slot]) return 1;//Inside the object
		return 0;
	}

	/**
	 * Return the terrain bits of the tile at the grid position.
	 *
	 * @param gridPos [0], [1] = grid x/y.
	 * @return bits 7–6 of the tile's info byte, 0 off-map.
	 */
	public final int terrainAt(int[] gridPos) {
		int px = CarPhysics.gridToWorld(gridPos[0]) / 32;//Convert grid → pixel → tile
		int py = CarPhysics.gridToWorld(gridPos[1]) / 32;
		// The OR of the four terms is negative when any one of them is. That happens when the tile
		// is left of or above the map, right of it, or in the last row or below. Example: with
		// mapHeight 24, py 23 gives -1 and returns 0.
		if ((px | py | this.mapWidth - px - 1 | this.mapHeight - py - 2) < 0) return 0;//Outside map
		int mapCol = px / cellWidth;
		int mapRow = py / cellHeight;
		int base = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;
		int t = cellData[base * cellWidth * cellHeight + py % cellHeight * cellWidth + px % cellWidth] & 127;
		if (t >= ScrollingMap.tileCount) t = this.remapTile[t - ScrollingMap.tileCount];
		return this.tileInfo[t + this.tileInfoBase] >> 6 & 3;
	}

	/**
	 * Return the surface code of the overlay tile.
	 *
	 * @param sx world tile x.
	 * @param sy world tile y.
	 * @return bits 5–4 of the tile's info byte; 1 off-map, 0 on blank tiles.
	 */
	public final int surfaceAt(int sx, int sy) {
		// Off-map returns 1, the same code as a tile with a collision rectangle.
		if ((sx | sy | this.mapWidth - sx - 1 | this.mapHeight - sy - 1) < 0) return 1;//Off-map
		int t;
		if ((t = this.tileAt(sx, sy)) == 0) return 0;//Blank tile
		return this.tileInfo[t + this.slotBase] >> 4 & 3;//Extract 2-bit surface code
	}

	/**
	 * Convert the grid position to a tile pair and delegate to
	 * {@link #surfaceAt}.
	 *
	 * @param gridPos {@code gridPos[0]} = grid x; {@code gridPos[1]} = grid y.
	 * @return surface code for the tile under the point.
	 */
	public final int surfaceAtPoint(int[] gridPos) {
		int px = CarPhysics.gridToWorld(gridPos[0]) / 32;//Grid X → tile X
		int py = CarPhysics.gridToWorld(gridPos[1]) / 32;//Grid Y → tile Y
		return this.surfaceAt(px, py);
	}

	/**
	 * Write the two corners (in grid units) of the collision rectangle of the
	 * overlay tile at (sx, sy) into {@code out}. Off-map, the full tile is used.
	 *
	 * @param out  2×2 array receiving the corners.
	 * @param sy world tile y.
	 * @param sx world tile x.
	 */
	public final void slotCornersAt(int[][] out, int sy, int sx) {
		// Off-map tiles report the full tile, so the caller still gets a rectangle.
		if ((sx | sy | this.mapWidth - sx - 1 | this.mapHeight - sy - 1) < 0) {
			//Off-map: treat the full 32×32 tile as the rectangle.
			out[0][0] = CarPhysics.worldToGrid(sx * 32);
			out[0][1] = CarPhysics.worldToGrid(sy * 32);
			out[1][0] = CarPhysics.worldToGrid(sx * 32 + 32);
			out[1][1] = CarPhysics.worldToGrid(sy * 32 + 32);
			return;
		}
		int t = this.tileAt(sx, sy);
		byte i = this.tileSlot[t + this.slotBase];//Index into the rectangle table
		out[0][0] = CarPhysics.worldToGrid(sx * 32 + this.slotX1[i]);
		out[0][1] = CarPhysics.worldToGrid(sy * 32 + this.slotY1[i]);
		out[1][0] = CarPhysics.worldToGrid(sx * 32 + this.slotX2[i]);
		out[1][1] = CarPhysics.worldToGrid(sy * 32 + this.slotY2[i]);
	}

	/**
	 * Bits 3–2 of the overlay tile's info byte.
	 *
	 * @param x world tile x.
	 * @param y world tile y.
	 * @return edge kind, 0 outside the map or on blank tiles.
	 */
	public final int edgeKindAt(int x, int y) {
		if ((x | y | this.mapWidth - x - 1 | this.mapHeight - y - 2) <= 0) return 0;//Outside playable area
		int t;
		if ((t = this.tileAt(x, y)) == 0) return 0;//Blank tile
		return this.tileInfo[t + this.slotBase] >> 2 & 3;//Isolate bits 2–3
	}

	/**
	 * Solid test at a grid position.
	 *
	 * @param gridPos [0] = grid x, [1] = grid y.
	 * @return {@code true} if the point is inside a solid tile (bit 1 set).
	 */
	public final boolean isBlockedPoint(int[] gridPos) {
		int px = CarPhysics.gridToWorld(gridPos[0]) / 32;//Grid X → tile X
		int py = CarPhysics.gridToWorld(gridPos[1]) / 32;//Grid Y → tile Y
		return this.isBlockedAt(px, py);
	}

	/**
	 * Whether the base tile at (mx, my) is solid.
	 *
	 * @param mx world tile x.
	 * @param my world tile y.
	 */
	public final boolean isBlockedAt(int mx, int my) {
		// Off-map tiles are never blocked.
		if ((mx | my | this.mapWidth - mx - 1 | this.mapHeight - my - 2) < 0) return false;//outside playable area boundaries
		int mapCol = mx / cellWidth;//Map cell column
		int mapRow = my / cellHeight;//Map cell row
		int base = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Reversed bit stripped
		int t;//Tile type
		t = cellData[base * cellWidth * cellHeight + my % cellHeight * cellWidth + mx % cellWidth] & 127;//Raw tile index
		if (t >= ScrollingMap.tileCount) t = this.remapTile[t - ScrollingMap.tileCount];//Extra tile: use its base tile
		if ((this.tileInfo[t + this.tileInfoBase] >> 1 & 1) != 0) return true;//Bit 1 = solid
		return false;
	}

	public final boolean isPathTile(int mx, int my) {//Quick boundary check
		if ((mx | my | this.mapWidth - mx - 1 | this.mapHeight - my - 2) < 0) return false;
		int mapCol = mx / cellWidth;//Map-cell column at this tile
		int mapRow = my / cellHeight;
		int base = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Strip reversed bit
		int cellIndex;//Raw tile index
		cellIndex = cellData[base * cellWidth * cellHeight + my % cellHeight * cellWidth + mx % cellWidth] & 127;
		if (cellIndex >= ScrollingMap.tileCount) cellIndex = this.remapTile[cellIndex - ScrollingMap.tileCount];
		// These are the same path tile ids that computePathEnds and findNextStep look for.
		if (cellIndex == 1 || cellIndex == 4 || cellIndex == 17 || cellIndex == 21) return true;//Path tile types
		return false;
	}

	/**
	 * Track angle at a grid position.
	 *
	 * @param gridPos [0] = grid x, [1] = grid y.
	 */
	public final int angleAtPoint(int[] gridPos) {
		return this.angleAt(CarPhysics.gridToWorld(gridPos[0]) / 32, CarPhysics.gridToWorld(gridPos[1]) / 32);
	}

	/**
	 * Angle of a tile of a given cell type, before the reversed bits are applied.
	 *
	 * @param cellType cell-type index.
	 * @param tileX   tile-local x within the 12×12 cell.
	 * @param tileY tile-local y within the 12×12 cell.
	 * @return angle (full circle = 411775).
	 */
	public final int angleForTile(int cellType, int tileX, int tileY) {
		int base = this.cellData[cellType * this.cellWidth * this.cellHeight + tileY * this.cellWidth + tileX] & 127;//Raw tile index
		byte transform = 0;//Flip code
		if (base >= ScrollingMap.tileCount) {
			// The flip code is read before base is replaced, since both use the original
			// extra-tile index.
			transform = this.remapFlip[base - ScrollingMap.tileCount];
			base = this.remapTile[base - ScrollingMap.tileCount];
		}
		int cellToAngle = 0;
		switch (base) {
			case 1:
				cellToAngle = 240240;
				break;
			case 4:
				cellToAngle = 257400;
				break;
			case 17:
				cellToAngle = 205920;
				break;
			case 21:
				cellToAngle = 257400;
				break;
		}
		//Adjust for the extra tile's flip or rotation.
		switch (transform) {
			case 1:
				if (base == 1) cellToAngle = 171600;
				else if (base == 4) cellToAngle = 154440;
				else if (base == 17) cellToAngle = 205920;
				else if (base == 21) cellToAngle = 154440;
				break;
			case 2:
				if (base == 1) cellToAngle = 377520;
				else if (base == 4) cellToAngle = 360360;
				else if (base == 17) cellToAngle = 0;
				else if (base == 21) cellToAngle = 360360;
				break;
			case 4:
				// 102944 is a quarter of 411775. The sum may leave the range, and angleAt
				// normalises it.
				cellToAngle = cellToAngle + 102944;//+90° rotation
				break;
			case 5:
				cellToAngle = cellToAngle - 102944;//−90° rotation
				break;
		}
		return cellToAngle;
	}

	/**
	 * Return the track angle at the tile position.
	 *
	 * @param x world tile x.
	 * @param y world tile y.
	 * @return angle in [0, 411775].
	 */
	public final int angleAt(int x, int y) {
		if ((x | y | this.mapWidth - x - 1 | this.mapHeight - y - 2) < 0) return 0;//Outside playable area
		int mapCol = x / cellWidth;//Map-cell column at this tile
		int mapRow = y / cellHeight;//Map-cell row
		int cellX = x % cellWidth;//Cell-local tile coords
		int cellY = y % cellHeight;
		int cellIdx = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Cell index at this map position
		int angle = this.angleForTile(cellIdx, cellX, cellY);
		// Each reversed flag, one on the tile within its cell and one on the whole cell, adds half
		// a turn.
		if ((this.cellData[cellIdx * cellWidth * cellHeight + y % cellHeight * cellWidth + x % cellWidth] & 0x80) != 0) //Tile reversed inside its cell
			angle = angle + 205887;//+180°
		if ((ScrollingMap.tileIds[mapRow * mapCols + mapCol] & 0x80) != 0) //Whole cell reversed
			angle = angle + 205887;//+180°
		while (angle > 411775) angle = angle + -411775;//Normalise to [0, 411775]
		while (angle < 0) angle = angle + 411775;
		return angle;
	}

	/**
	 * Passability test at a grid position.
	 *
	 * @param gridPos [0] = grid x, [1] = grid y.
	 * @return {@code true} if the point is passable.
	 */
	public final boolean isClearPoint(int[] gridPos) {
		int px = CarPhysics.gridToWorld(gridPos[0]) / 32;
		int py = CarPhysics.gridToWorld(gridPos[1]) / 32;
		return this.isClearAt(px, py);
	}

	/**
	 * Return whether the tile at the grid position is a marker tile.
	 *
	 * @param gridPos same encoding as {@link #surfaceAtPoint}.
	 */
	public final boolean isMarkerPoint(int[] gridPos) {
		int px = CarPhysics.gridToWorld(gridPos[0]) / 32;
		int py = CarPhysics.gridToWorld(gridPos[1]) / 32;
		return this.isMarkerAt(px, py);
	}

	/**
	 * Return the marker code for the tile at the grid position.
	 *
	 * @param gridPos same encoding as {@link #surfaceAtPoint}.
	 */
	public final int routeCodeAtPoint(int[] gridPos) {
		int px = CarPhysics.gridToWorld(gridPos[0]) / 32;
		int py = CarPhysics.gridToWorld(gridPos[1]) / 32;
		return this.routeDirAt(px, py);
	}

	/**
	 * Determine whether the tile is passable.
	 *
	 * <p>The base tile must have bit 0 set; if there is an overlay tile, it
	 * must have bit 0 set as well.</p>
	 *
	 * @param x world tile x.
	 * @param y world tile y.
	 * @return {@code true} if the tile is passable.
	 */
	public final boolean isClearAt(int x, int y) {
		if ((x | y | this.mapWidth - x - 1 | this.mapHeight - y - 2) < 0) return false;
		int mapCol = x / cellWidth;
		int mapRow = y / cellHeight;
		int tx = x % cellWidth;//Tile column within the cell
		int ty = y % cellHeight;
		int t = ScrollingMap.tileIds[mapCol + mapRow * mapCols] & 127;//Reversed bit stripped
		int tileIdx;
		tileIdx = cellData[t * cellWidth * cellHeight + y % cellHeight * cellWidth + x % cellWidth] & 127;
		int ov;
		ov = cellOverlay[t * cellWidth * cellHeight + y % cellHeight * cellWidth + x % cellWidth] & 127;
		if (tileIdx >= ScrollingMap.tileCount) tileIdx = this.remapTile[tileIdx - ScrollingMap.tileCount];
		if (ov == 0) {
			// Without an overlay only the base tile's bit 0 counts.
			if ((this.tileInfo[tileIdx + this.tileInfoBase] & 1) != 0) return true;
			return false;
		}
		// With an overlay both bit 0s must be set. The overlay's record is read through slotBase.
		if ((this.tileInfo[tileIdx + this.tileInfoBase] & 1) != 0 && (this.tileInfo[ov + this.slotBase] & 1) != 0) return true;
		return false;
	}

	/**
	 * Whether the tile at (x, y) is one of the marker tiles 35, 36, 37, 41 or 45.
	 *
	 * @param x world tile x.
	 * @param y world tile y.
	 */
	public final boolean isMarkerAt(int x, int y) {
		if ((x | y | this.mapWidth - x - 1 | this.mapHeight - y - 2) < 0) return false;
		int t;
		if ((t = this.tileAt(x, y)) == 35
		|| t == 36
		|| t == 37
		|| t == 41
		|| t == 45) return true;
		return false;
	}

	/**
	 * Return the marker code for the tile: 1 for tile 35, 2 for 37, 0 for 36,
	 * otherwise -1.
	 *
	 * @param x world tile x.
	 * @param y world tile y.
	 */
	public final int routeDirAt(int x, int y) {
		if ((x | y | this.mapWidth - x - 1 | this.mapHeight - y - 2) < 0) return -1;
		int t;
		if ((t = this.tileAt(x, y)) == 35) return 1;
		if (t == 37) return 2;
		if (t == 36) return 0;
		return -1;
	}

	/** Pre-rendered minimap and the position it was last centred on. */
	Image minimapImage = Image.createImage(30, 30);
	int lastCenterX = 0;
	int lastCenterY = 0;
	/**
	 * Render the 30×30 minimap centred on the tile position.
	 *
	 * @param cx tile x.
	 * @param cy tile y.
	 */
	public final void centerMinimap(int cx, int cy) {
		// Redrawing is skipped while the position is unchanged. Because the stored centre starts
		// at 0,0, a first call at 0,0 draws nothing.
		if (this.lastCenterX == cx && this.lastCenterY == cy) return;//No change — skip re-render
		this.lastCenterX = cx;
		this.lastCenterY = cy;
		Graphics g = this.minimapImage.getGraphics();//View window top-left corner
		int viewY;
		int viewX = viewY = 0;
		//Centre the 30×30 view on the position.
		viewX = cx - 15;
		if (viewX < 0) viewX = 0;//Clamp to left  edge
		// The right clamp runs after the left one and wins on maps narrower than 31 tiles.
		// Example: with mapWidth 100 and cx 95, 80 is pulled back to 69.
		if (viewX + 30 > mapWidth - 1) viewX = mapWidth - 1 - 30;//Clamp to right edge
		viewY = cy - 15;
		if (viewY < 0) viewY = 0;//Clamp to top   edge
		if (viewY + 30 > mapHeight - 1) viewY = mapHeight - 1 - 30;//Clamp to bottom edge
		int offsetX = 0, offsetY = 0;//Drawing offset inside the minimap image
		g.setColor(0x000000);
		g.fillRect(0, 0, 30, 30);//Clear previous frame
		g.setColor(0xFFFFFF);
		g.drawRect(0, 0, 29, 29);//White border
		for (int j = 0; j < 30; j++) {
			for (int i = 0; i < 30; i++) {
				if (this.isPathTile(i + viewX, j + viewY)) {//Path tile: plot a white pixel
					g.setColor(0xFFFFFF);
					g.drawLine(offsetX + i, offsetY + j, offsetX + i, offsetY + j);
				}
				for (int k = 0; k < this.objectCount; k++) {//Draw all objects in blue.
					// Object bounds are tested inclusively here, so the right and bottom columns
					// are plotted too.
					if (i + viewX < this.objectLeft[k] || i + viewX > this.objectRight[k] || j + viewY < this.objectTop[k] || j + viewY > this.objectBottom[k])
						continue;
					g.setColor(0xFF);
					g.fillRect(offsetX + i, offsetY + j, 1, 1);
				}
			}
		}
		//current position
		g.setColor(0xFF0000);
		// The 4×4 circle is offset by 2 so it centres on the position.
		g.fillArc(offsetX - 2 + (cx - viewX), offsetY - 2 + (cy - viewY), 4, 4, 0, 360);
	}

	public final void drawMinimap(Graphics g) {
		g.drawImage(this.minimapImage, 4, 174, 0);//Draw the pre-rendered minimap
	}

	/**
	 * Draw the progress marker for one section.
	 *
	 * @param g graphics context.
	 * @param section section index (0 = from the start position, otherwise from the previous object).
	 * @param tileRow current tile row.
	 */
	public final void drawProgressBar(Graphics g, int section, int tileRow) {
		int progress;//Computed progress (0–32)
		// Progress is the share of the section covered, scaled to 0–32. Example: top 10, bottom 42
		// and row 26 give 16 * 32 / 32 = 16.
		if (section > 0) progress = (tileRow - this.objectTop[section - 1]) * 32 / (this.objectBottom[section] - this.objectTop[section - 1]);
		else progress = (tileRow - this.startY) * 32 / (this.objectBottom[section] - this.startY);
		// Only forward movement inside the section is shown. Values below the stored maximum, or
		// at 32 and above, keep the stored one.
		if (progress < this.maxProgress || progress >= 32) {//Out of range
			progress = this.maxProgress;//Keep the stored value.
		} else {
			this.maxProgress = progress;//New maximum found, update the cache.
		}
		// Each section gets a 35-pixel band, with section 0 lowest. Section 1 with progress 16
		// draws at 2 + 105 + 16 = 123.
		int originY = 2 + (4 - section) * 35 + (32 - progress);
		g.drawImage(this.gameMain.trackIcon, 167, originY, 0);
	}

	public int maxProgress = 0;//Highest progress value drawn so far

	/**
	 * Render the scrolling map into {@code surface}, only while
	 * {@code gameState} is 13, 16 or 15, or 0 with {@code screen.screenId == 4}.
	 *
	 * @param surface target surface.
	 */
	public final void render(Surface surface) {
		if (RaceCanvas.gameState == 13 || RaceCanvas.gameState == 16 || RaceCanvas.gameState == 15 || (RaceCanvas.gameState == 0 && this.gameMain.screen.screenId == 4))
			super.render(surface);
	}

	/**
	 * Release the level's heap-allocated arrays.
	 */
	public final void releaseBuffers() {
		// tileIds is static and shared. After this, tile queries need a new loadLevel.
		ScrollingMap.tileIds = null;
		this.zoneValue = null;//Free zone values
		this.zoneLeft = null;//Free zone left/right/top/bottom bounds
		this.zoneRight = null;
		this.zoneTop = null;
		this.zoneBottom = null;
		this.zoneFlags = null;//Free zone flags
		this.objectLeftFlag = null;
		this.objectRightFlag = null;
		this.objectRight = null;//Free object bounds
		this.objectLeft = null;
		this.objectBottom = null;
		this.objectTop = null;
		this.cellOverlay = null;
		System.gc();
	}

	/** Little-endian 16-bit read. */
	public static final short readShort(InputStream s) throws Exception {
		// Java evaluates operands left to right, so the first byte read is the low one, and the
		// cast sign-extends. Example: 0x34 0x12 gives 0x1234, and 0xFF 0xFF gives -1.
		return (short) (s.read() | s.read() << 8);
	}

	/** Little-endian 32-bit read. */
	private static int readInt(InputStream s) throws Exception {
		// The byte order matches readShort: the first byte read is the lowest.
		return s.read() | s.read() << 8 | s.read() << 16 | s.read() << 24;
	}
}
