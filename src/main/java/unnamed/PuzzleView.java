/*
 * Builds a map from a layout resource whose first two bytes are the column and row counts,
 * followed by one tile index per cell, row by row. The tiles are 16x8 pieces cut from a sheet
 * sprite. When an offscreen image with graphics is available, the map is drawn into it once and
 * then shown as a single sprite; otherwise draw renders the visible tiles every frame. If the
 * resource fails to load, ready stays false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleView extends Tile {

	public PuzzleView(SubwayScramble scramble, int mapId, int sheetId) {
		layout = Resource.loadResource(mapId);
		if (layout == null) {
			return;
		}

		cols = layout[0];
		rows = layout[1];
		tileWidth = 16;
		tileHeight = 8;
		pixelWidth = cols * tileWidth;
		pixelHeight = rows * tileHeight;

		image = Image.createImage(pixelWidth, pixelHeight);
		if (image != null) {
			graphics = image.getGraphics();
		}

		setFrame(new Sprite(sheetId), true, 0, 0, 0, 0, 0, 0);

		// A 64x32 sheet gives 4 by 4 = 16 tiles, and tile 5 is cut at (16, 8).
		tileCount = super.sprite.width / tileWidth * (super.sprite.height / tileHeight);
		tiles = new Tile[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tiles[i] = new Tile();
			tiles[i].setFrame(super.sprite, false, 
				i % (super.sprite.width / tileWidth) * tileWidth,
				i / (super.sprite.width / tileWidth) * tileHeight,
				tileWidth, tileHeight, 0, 0);
		}

		if (graphics != null) {
			drawTiles();

			// After the pre-render, the tiles, sheet and layout are dropped and the frame points
			// at the finished image.
			for (int i = 0; i < tileCount; i++)
				tiles[i] = null;
			tiles = null;
			tileCount = 0;
			super.sprite = null;
			layout = null;
			setFrame(new Sprite(image), false, 0, 0, pixelWidth, pixelHeight, 0, 0);
		}

		ready = true;
	}

	public final void draw(DrawContext dc) {
		if (graphics == null) {
			int l = 0, t = y;

			for (int i = 0; i < rows; i++) {
				int j = 0, k = l, x = this.x;

				// Stops the row at the right clip edge, and the outer loop ends past the bottom
				// edge, so cells outside those edges are not drawn.
				while (j < cols && x < dc.clipX + dc.clipWidth - dc.offsetX) {
					tiles[layout[2 + k]].x = x;
					tiles[layout[2 + k]].y = t;
					tiles[layout[2 + k]].draw(dc);
					x += tileWidth;
					k++;
					j++;
				}

				l += cols;
				t += tileHeight;
				if (t >= dc.clipY + dc.clipHeight - dc.offsetY)
					return;
			}
		} else {
			super.draw(dc);
		}
	}

	//operations
	private void drawTiles() {
		int l = 0;
		int j = 0;
		for (int i = 0; i < rows; i++) {
			int k = l;
			int i1 = 0;
			for (int x = 0; i1 < cols && x < pixelWidth;) {
				// Clips to one cell and shifts the whole sheet so the chosen tile lands in it.
				graphics.setClip(x, j, tileWidth, tileHeight);
				graphics.drawImage(super.sprite.image,
					x - tiles[layout[2 + k]].offsetX,
					j - tiles[layout[2 + k]].offsetY, Graphics.TOP | Graphics.LEFT);

				x += tileWidth;
				k++;
				i1++;
			}

			l += cols;
			j += tileHeight;
			if (j >= pixelHeight)
				return;
		}
	}

	//attributes
	public int cols, rows;
	public int tileWidth, tileHeight;
	public int pixelWidth, pixelHeight;
	public boolean ready;
	
	public Tile tiles[];
	public int tileCount;
	public Image image;
	public Graphics graphics;

	public byte layout[];
}
