/*
 * A timed tile of kind 12. It is idle in state 0, and initFrom sets state 1, where it is drawn
 * while bobbing up and down. After 6000 ms of elapsed time it blinks in state 2, and past 12000 ms
 * it goes idle again. spawn places a new, still idle pulse at a board cell.
 */
package unnamed;

public final class Pulse extends Tile {

	public Pulse(LevelBoard board, int type, int variant) {
		this.board = board;
		kind = 12;
		this.variant = variant;
		this.type = type;

		state = 0;
		elapsed = 0;
	}

	public final void onAttach(DrawNode list[], int dstX, int dstY, int timeDelta) {
		elapsed += timeDelta;

		switch (state) {
			case 0:
				break;

			// No break when the time limit is not reached: state 2 falls into case 1, so the
			// bobbing goes on while it blinks.
			case 2:
				if (elapsed > 12000) {
					state = 0;
					 break;
				}

			case 1:
				// These count calls, not time: dir flips every 33 calls, and y moves every 5.
				if ((++stepCounter) > 32) {
					dir = dir <= 0 ? 1 : -1;
					stepCounter = 0;
				}

				if ((++frameCounter) > 4) {
					y += dir;
					frameCounter = 0;
				}

				if (elapsed > 6000)
					state = 2;

				// Hides the tile in each 256 ms window where that bit is set, which gives a 512 ms
				// blink.
				if (state == 2 && (elapsed & 256) != 0)
					break;

				DrawNode.insert(list, this, 1);
				break;

			default:
				break;
		}
	}

	public final void draw(DrawContext dc) {
		dc.graphics.setClip(dc.clipX, dc.clipY, dc.clipWidth, dc.clipHeight);
		if (type == 9) {
			int c = ColorBlock.colorFor(variant);
			dc.graphics.setColor(c);
			dc.graphics.fillRect(x + dc.offsetX - anchorX + 1, y + dc.offsetY - anchorY + 1, clipWidth - 2, clipHeight - 2);
		}
		super.draw(dc);
	}

	public final void initFrom(Pulse p) {
		dir = 1;
		stepCounter = 4;
		elapsed = 0;
		frameCounter = 0;
		
		type = p.type;
		setFrame(p.sprite, false, p.offsetX, p.offsetY, p.clipWidth, p.clipHeight, p.anchorX, p.anchorY);
		
		// Steps the variant upward mod 8 from a random start until its bit is set in levelData[6].
		// A start of 5 with mask 3 goes 5, 6, 7, 0.
		if (p.type == 9) {
			int x = board.scramble.random.nextInt();
			do {
				variant = x & 7;
				x = variant + 1;
			} while ((1 << variant & board.levelData[6]) == 0);
		}
		
		state = 1;
	}

	public static Pulse spawn(Pulse list, Pulse model, int col, int row) {
		Pulse p = new Pulse(model.board, model.type, 0);
		p.cellX = col;
		p.cellY = row;

		Point pt = new Point(p.x, p.y);
		model.board.tileCenterPixel(col, row, pt);
		p.x = pt.x;
		p.y = pt.y;
		
		p.depth = 9999992;
		DrawNode.insert(new Pulse[]{list}, p, 2);
		return p;
	}

	//attributes
	public int cellX, cellY;
public int elapsed;
	public int state;
	public int dir, stepCounter;
	public int frameCounter;

	public LevelBoard board;
}
