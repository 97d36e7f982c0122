package unnamed;

public final class FixedSprite extends Tile {

	public FixedSprite(int kind, int index) {
		this.kind = 16;
		variant = index;
		type = kind;
	}

	/**
	 * Adds nothing to the draw list; Train.draw draws it directly.
	 */
	public final void onAttach(DrawNode list[], int dstX, int dstY, int timeDelta) {
	}

}
