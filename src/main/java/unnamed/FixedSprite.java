package unnamed;

public final class FixedSprite extends Tile {

	//## constructor FixedSprite(...)
	public FixedSprite(int kind, int index) {
		layer = 16;
		this.index = index;
		this.kind = kind;
	}

	/**
	 * Adds nothing to the draw list; Train.draw draws it directly.
	 */
	public final void onAttach(DrawNode list[], int dstX, int dstY, int timeDelta) {
	}

}
