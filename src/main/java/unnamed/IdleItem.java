package unnamed;

public final class IdleItem extends Tile {
    public IdleItem(int slot, int layer) {
	kind = 17;
	variant = layer;
	type = slot;
    }

    /**
     * Does nothing when attached; unlike the other items it neither queues itself nor counts time
     * here.
     */
    public final void onAttach(DrawNode[] queue, int i, int depth, int delta) {}
}
