/*
 * Tile of kind 16 holding a type and variant; attaching it puts nothing on the draw list.
 */
package unnamed;

public final class FixedSprite extends Tile {

	public FixedSprite(int type, int variant) {
		kind = 16;
		this.variant = variant;
		this.type = type;
	}

	public final void onAttach(DrawNode list[], int dstX, int dstY, int timeDelta) {
	}

}
