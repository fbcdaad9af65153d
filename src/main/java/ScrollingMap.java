/*
 * Scrolls a tile map one pixel at a time using an off-screen image of 7 by 8 tiles of 32 pixels,
 * treated as a ring that wraps in both directions. setPosition fills the whole ring and resets the
 * counters. After that, each scroll call moves one pixel, and on crossing a tile boundary it
 * redraws only the column or row that entered view, through drawTile, which subclasses supply.
 * render copies the ring to the screen in up to four pieces so the wrap does not show. The ring
 * state is static, so every instance shares it.
 */
import javax.microedition.lcdui.Image;

public class ScrollingMap {

    public int mapWidth, mapHeight,
            scrollX, scrollY;

    protected static byte[] tileIds;
    protected static int tileCount;
    protected static Image tileSheet;
    protected static Image buffer;
    protected static Surface surface;

    /**
     * offsetX and offsetY are the view's pixel origin inside the buffer; ringCol and ringRow are
     * the buffer slot holding map tile column tileCol and row tileRow; subTileX and subTileY are
     * the pixel position within the current tile, 0..31 between calls.
     */
    private static int offsetX, offsetY,
            ringRow, ringCol,
            tileCol, tileRow,
            subTileX, subTileY;

    public final void createBuffer() {
        // 224 x 256 pixels: 7 columns and 8 rows of 32-pixel tiles.
        buffer = Image.createImage(28 * 8, 32 * 8);
        surface = new Surface(buffer);
    }

    public final void setPosition(int x, int y) {
        // Keep in range
        
        if (x + 6 >= mapWidth) {
            // Clamps so the 7 columns and 8 rows drawn below fit in the map; mapWidth 20 and x 18
            // give x 13, which covers columns 13..19.
            x = (mapWidth - 6) - 1;
        }

        if (y + 7 >= mapHeight) {
            y = (mapHeight - 7) - 1;
        }

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // Redraw all the tiles

        for (int mapY = 0; mapY < 8; mapY++) {
            for (int mapX = 0; mapX < 7; mapX++) {
                drawTile(mapX, mapY, mapX + x, mapY + y);
            }
        }

        // Set up pixel scroller. N.B. if the map is smaller
        // than the screen, scrolling will be disabled due to the
        // bounds checks in the scroll functions

        scrollX = x * 32;
        scrollY = y * 32;

        offsetX = 0;
        offsetY = 0;

        // Set up map scroller

        tileCol = x;
        tileRow = y;
        ringCol = 0;
        // Slot (0,0) now holds tile (x, y), so the ring starts unrotated.
        ringRow = 0;

        subTileX = 0;
        subTileY = 0;
    }

    protected void drawTile(int screenTileX, int screenTileY, int mapTileX, int mapTileY) {
        // screenTile x/y is the tile slot in the buffer
        // mapTile x/y is the address in the tile map to draw

        // You should override this method to actually draw your tiles
            
    }

    public void render(Surface g) {
        // Buffer width
        int buffWidth = 8 * 28;
        // Buffer height
        int buffHeight = 8 * 32;
        
        // widthA is how much of the buffer lies right of offsetX, up to 192, and widthB wraps in
        // from the buffer's left edge; with offsetX 200, widthA is 24 and widthB is 168, so buffer
        // columns 0..167 appear at screen x 24.
        int widthA = buffWidth - offsetX;
        
        if (widthA > 192) {
            widthA = 192;
        }
        
        int widthB = 192 - widthA;
        int heightA = buffHeight - offsetY;
        
        if (heightA > 224) {
            heightA = 224;
        }
        
        int heightB = 224 - heightA;

        // Each piece is clipped so only its part of the buffer reaches the screen.
        if (widthA > 0) {
            if (heightA > 0) {
                // Upper left portion
                g.setClip(0, 0, widthA, heightA);
                g.drawImage(buffer, -offsetX, -offsetY);
            }

            if (heightB > 0) {
                // Lower left portion
                g.setClip(0, heightA, widthA, heightB);
                // Drawing the buffer at y = heightA puts its top row directly below the upper
                // piece, which closes the vertical wrap.
                g.drawImage(buffer, -offsetX, heightA);
            }
        }

        if (widthB > 0) {
            if (heightA > 0) {
                // Upper right portion
                g.setClip(widthA, 0, widthB, heightA);
                g.drawImage(buffer, widthA, -offsetY);
            }

            if (heightB > 0) {
                // Lower right portion
                g.setClip(widthA, heightA, widthB, heightB);
                g.drawImage(buffer, widthA, heightA);
            }
        }

        g.setClip(0, 0, 176, 208); // all of screen
    }

    public final void scrollRight() {
        int startY, endY, y;

        // Stops once the view's right edge reaches the map's; mapWidth 20 allows scrollX up to
        // 464.
        if (scrollX >= (mapWidth * 32) - 176) {
            return; // nothing to do
        }

        scrollX++;
        subTileX++;
        offsetX++;

        if (subTileX >= 32) {

            // After 32 pixels, column tileCol has left view, so column tileCol + 7 is drawn into
            // its slot ringCol, unless it lies past the map's right edge.
            if (tileCol + 7 < mapWidth) {
                startY = 0;
                
                endY = 7;
                // The eighth row is skipped when it would lie below the map.
                if (tileRow + 8 - 1 >= mapHeight) {
                    endY--;
                }
               
                for (y = endY; y >= startY; y--) {
                    drawTile(ringCol, (y + ringRow) % 8, tileCol + 7, tileRow + y);
                }
            }

            // offsetX moves together with subTileX from the 0 set by setPosition, so it reaches
            // 224 (7 tiles) only at a tile boundary, and it wraps here.
            if (offsetX >= 224) {
                offsetX = 0;
            }

            subTileX = 0;
            tileCol++;
            ringCol++;

            if (ringCol >= 7) {
                ringCol = 0;
            }
        }
    }

    public final void scrollLeft() {
        int startY, endY, y;

        if (scrollX <= 0) {
            return; // nothing to do
        }

        scrollX--;
        subTileX--;
        offsetX--;

        if (subTileX < 0) {
            // Draw a column of tiles

            if (tileCol > 0) {
                startY = 0;
                endY = 7;
                if (tileRow + 8 - 1 >= mapHeight) {
                    endY--;
                }
                
                for (y = endY; y >= startY; y--) {
                    // (ringCol + 6) % 7 is the slot before ringCol, which holds the column that
                    // just left view on the right; tile column tileCol - 1 replaces it.
                    drawTile((ringCol + 7 - 1) % 7, (y + ringRow) % 8, tileCol - 1, tileRow + y);
                }
            }

            if (offsetX < 0) {
                offsetX += 224;
            }

            subTileX = 31;
        }

        // scrollRight resets subTileX at 32, so it can be 31 here only just after the wrap above;
        // the tile counters then step back one.
        if (subTileX == 31) {
            tileCol--;
            ringCol--;

            if (ringCol < 0) {
                ringCol = 6;
            }
        }
    }

    public final void scrollDown() {
        int startX, endX, x;

        // The bottom limit uses the 208-pixel screen height.
        if (scrollY >= (mapHeight * 32) - 208) {
            return; // nothing to do
        }

        scrollY++;
        subTileY++;
        offsetY++;

        if (subTileY >= 32) {

            if (tileRow + 8 < mapHeight) {
                startX = 0;
                endX = 6;
                if (tileCol + 7 - 1 >= mapWidth) {
                    endX--;
                }
                
                for (x = endX; x >= startX; x--) {
                    // Row tileRow + 8 enters at the bottom and goes into slot ringRow, which held
                    // row tileRow that left at the top; the seventh column is skipped when it lies
                    // past the map's right edge.
                    drawTile((x + ringCol) % 7, ringRow, tileCol + x, tileRow + 8);
                }
            }

            if (offsetY >= 256) {
                offsetY = 0;
            }

            subTileY = 0;
            tileRow++;
            ringRow++;

            if (ringRow >= 8) {
                ringRow = 0;
            }
        }
    }

    public final void scrollUp() {
        int startX, endX, x;

        if (scrollY <= 0) {
            return; // nothing to do
        }

        scrollY--;
        subTileY--;
        offsetY--;

        if (subTileY < 0) {

            if (tileRow > 0) {
                startX = 0;
                endX = 6;
                if (tileCol + 7 - 1 >= mapWidth) {
                    endX--;
                }
               
                for (x = endX; x >= startX; x--) {
                    // (ringRow + 7) % 8 is the slot of the bottom row leaving view; map row
                    // tileRow - 1 replaces it.
                    drawTile((x + ringCol) % 7, (ringRow + 8 - 1) % 8, tileCol + x, tileRow - 1);
                }
            }

            if (offsetY < 0) {
                offsetY += 256;
            }

            subTileY = 31;
        }

        // As in scrollLeft, 31 here marks a wrap just made.
        if (subTileY == 31) {
            tileRow--;
            ringRow--;

            if (ringRow < 0) {
                ringRow = 7;
            }
        }
    }

}
