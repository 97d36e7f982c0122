/*
 * Tile of kind 17 that stores its type and variant and does nothing when attached.
 */
package unnamed;

public final class IdleItem extends Tile {
    public IdleItem(int type, int variant) {
	kind = 17;
	this.variant = variant;
	this.type = type;
    }

    public final void onAttach(DrawNode[] list, int xi, int yi, int delta) {}
}
