/*
 * Builds board junctions and tracks which of their paths is active. create takes its frame from
 * the ChainItem dirValue links along the chain and turns dirValue minus 11 into a direction code.
 * It then uses either the four-code ring tables or the triangular cycle holding that code, paired
 * with allPaths. turnAround moves one step along the direction cycle and reloads the frame, while
 * findByEntry, findByExit and rotateToNext choose pathIndex among the paths with the current
 * direction. draw blinks an overlay over a highlighted junction.
 */
package unnamed;

/**
 * A junction on the board. dirs is a cycle of direction codes where each entry's x turns into
 * its y. paths holds Rects read as direction (left), entry (top), then width and height, which
 * getExit reports. pathIndex picks the active path.
 */
public final class Train extends Tile {

	public BytePoint dirs[];
	public int dirCount;
	public int dirIndex;
	
	public Rect paths[];
	public int pathCount;
	public int pathIndex;

	public int col, row;
	public LevelBoard board;
	public FixedSprite overlay;

	/**
	 * Ring cycle: 0 to 1 to 2 to 3 and back to 0.
	 */
	public static final BytePoint ringDirs[] = {
		new BytePoint(0, 1),
		new BytePoint(1, 2),
		new BytePoint(2, 3),
		new BytePoint(3, 0)
	};
	
	public static final Rect ringPaths[] = {
		new Rect(0, 2, 2, 2), new Rect(0, 6, 6, 6),
		new Rect(3, 0, 0, 0), new Rect(3, 4, 4, 4),
		new Rect(1, 0, 1, 2), new Rect(1, 2, 1, 0),
		new Rect(1, 4, 5, 6), new Rect(1, 6, 5, 4),
		new Rect(2, 0, 7, 6), new Rect(2, 2, 3, 4),
		new Rect(2, 4, 3, 2), new Rect(2, 6, 7, 0)
	};
	
	/**
	 * Triangular cycles; no code appears in two of them, so at most one table matches in create.
	 */
	public static final BytePoint triDirsA[] = {
		new BytePoint(4, 6), new BytePoint(6, 5), new BytePoint(5, 4)
	};
	public static final BytePoint triDirsB[] = {
		new BytePoint(14, 8), new BytePoint(8, 9), new BytePoint(9, 14)
	};
	public static final BytePoint triDirsC[] = {
		new BytePoint(15, 10), new BytePoint(10, 13), new BytePoint(13, 15)
	};
	public static final BytePoint triDirsD[] = {
		new BytePoint(12, 11), new BytePoint(11, 7), new BytePoint(7, 12)
	};
	
	/**
	 * Paths for the triangular codes; each left value lies between 4 and 15.
	 */
	public static final Rect allPaths[] = {
		new Rect(4, 2, 2, 2), new Rect(4, 6, 6, 6),
		new Rect(15, 2, 2, 2), new Rect(15, 6, 6, 6),
		new Rect(14, 0, 0, 0), new Rect(14, 4, 4, 4),
		new Rect(12, 0, 0, 0), new Rect(12, 4, 4, 4),
		new Rect(5, 0, 7, 6), new Rect(5, 2, 3, 4),
		new Rect(6, 0, 1, 2), new Rect(6, 6, 5, 4),
		new Rect(8, 2, 1, 0), new Rect(8, 4, 5, 6),
		new Rect(9, 0, 7, 6), new Rect(9, 2, 3, 4),
		new Rect(10, 4, 3, 2), new Rect(10, 6, 7, 0),
		new Rect(13, 4, 5, 6), new Rect(13, 2, 1, 0),
		new Rect(11, 0, 1, 2), new Rect(11, 6, 5, 4),
		new Rect(7, 4, 3, 2), new Rect(7, 6, 7, 0)
	};

	public Train(LevelBoard board, int type, int variant) {
		this.board = board;
		kind = 14;
		this.variant = variant;
		this.type = type;
		highlighted = false;
		overlay = null;
	}

	public static Train create(LevelBoard board, ChainItem chain, int dirValue, int col, int row) {
		Train t = new Train(board, 0, 0);
		
		Point p = new Point(t.x, t.y);
		chain.owner.tileCenterPixel(col, row, p);
		t.x = p.x;
		t.y = p.y;
		t.col = col;
		t.row = row;
		
		ChainItem curr = chain;
		for (int i = 0; i < dirValue && curr != null; i++)
			curr = (ChainItem) curr.next;
			
		// Example: dirValue 13 walks 13 links and gives code 2, a ring junction with dirIndex 2
		// and pathIndex 8. dirValue 17 gives code 6, triDirsA index 1 and allPaths index 10.
		dirValue -= 11;
		t.setFrame(curr.sprite, false,
			curr.offsetX, curr.offsetY, curr.clipWidth, curr.clipHeight,
			curr.anchorX, curr.anchorY);
			
		if (dirValue < 4) {
			t.dirCount = 4;
			t.dirs = ringDirs;
			
			t.pathCount = 12;
			t.paths = ringPaths;
			
			t.dirIndex = dirValue;
			for (int i = 0; i < 12; i++) {
				if (ringPaths[i].left == dirValue) {
					t.pathIndex = i;
					break;
				}
			}
		} else {
			t.dirCount = 3;
			
			for (int i = 0; i < 3; i++) {
				if (triDirsA[i].x == dirValue) {
					t.dirs = triDirsA;
					t.dirIndex = i;
				} else
				if (triDirsB[i].x == dirValue) {
					t.dirs = triDirsB;
					t.dirIndex = i;
				} else
				if (triDirsC[i].x == dirValue) {
					t.dirs = triDirsC;
					t.dirIndex = i;
				} else
				if (triDirsD[i].x == dirValue) {
					t.dirs = triDirsD;
					t.dirIndex = i;
				}
			}
			
			t.pathCount = 24;
			t.paths = allPaths;
			
			for (int i = 0; i < 24; i++) {
				if (allPaths[i].left == dirValue) {
					t.pathIndex = i;
					break;
				}
			}
		}
		
		// The overlay is the first FixedSprite of type 0 in the chain starting at scene slot 16.
		FixedSprite link = (FixedSprite) board.scene.sprites[16];
		t.depth = 9999997;

		// walk the chain until an entry of type 0 is found
		while (true) {
			t.overlay = link;
			if (t.overlay.type == 0)
				return t;
			link = (FixedSprite) t.overlay.next;
		}
	}
	
	public final void onAttach(DrawNode list[], int dstX, int dstY, int timeDelta) {
		timer += timeDelta;
		DrawNode.insert(list, this, 1);
	}

	/**
	 * True only for ring junctions whose active path is past the first four ringPaths entries.
	 */
	public final boolean isComplete() {
		if (dirCount != 4)
			return false;
		if (pathIndex < 4)
			return false;
		return true;
	}

	public final void turnAround() {
		// Moves to the entry whose x equals the current y, one step along the cycle: ring 3 goes
		// to 0, and triDirsA 6 goes to 5. pathIndex is left as it is.
		byte match = dirs[dirIndex].y;
		for (int i = 0; i < dirCount; i++) {
			if (dirs[i].x == match) {
				dirIndex = i;
				break;
			}
		}
		
		ChainItem curr = ((ChainItem)board.scene.sprites[11]);
		// Same offset as in create: the code plus 11 links from scene slot 11.
		for (int i = 0; i < dirs[dirIndex].x + 11 && curr != null; i++)
			curr = (ChainItem) curr.next;
			
		setFrame(curr.sprite, false,
			curr.offsetX, curr.offsetY, curr.clipWidth, curr.clipHeight,
			curr.anchorX, curr.anchorY);
	}

	public final void draw(DrawContext dc) {
		boolean wasHighlighted = highlighted;
		super.draw(dc);

		if (wasHighlighted && overlay != null) {
			// The overlay shows only while timer bit 256 is set, which gives a 512 ms blink.
			if ((timer & 256) == 0)
				return;
			overlay.x = x;
			overlay.y = y;
			overlay.anchorX = anchorX;
			overlay.anchorY = anchorY;
			overlay.draw(dc);
		}
	}

	public final int getExit(int type) {
		switch (type) {
			case 0:  return paths[pathIndex].top;
			case 1:  return paths[pathIndex].width;
			case 2:  return paths[pathIndex].height;
		}
		return paths[pathIndex].width;
	}

	/**
	 * Sets pathIndex to the first path with the current direction and this top value; a result of
	 * -1 leaves pathIndex unchanged.
	 */
	public final int findByEntry(int endOffset) {
		for (int i = 0; i < pathCount; i++) {
			if (paths[i].left == dirs[dirIndex].x
				&& endOffset == paths[i].top) {
				pathIndex = i;
				return i;
			}
		}
		return -1;
	}

	public final int findByExit(int endOffset) {
		int i;
		for (i = 0; i < pathCount; i++) {
			if (paths[i].left == dirs[dirIndex].x
				&& endOffset == paths[i].height) {
				pathIndex = i;
				break;
			}
		}
		
		// Example: ring direction 1 with endOffset 0 matches ringPaths[5] and returns 1. With no
		// match, endOffset comes back unchanged.
		if (i < pathCount)
			return paths[pathIndex].width;
		else
			return endOffset;
	}

	public final void rotateToNext() {
		// Adds 4 mod 8 to the current height: from ringPaths[4] (height 2) it looks for top 6 and
		// selects ringPaths[7]. With no match, pathIndex stays the same.
		int p = (paths[pathIndex].height + 4) % 8;
		for (int i = 0; i < pathCount; i++) {
			if (paths[i].left == dirs[dirIndex].x
				&& p == paths[i].top) {
				pathIndex = i;
				break;
			}
		}
	}

}
