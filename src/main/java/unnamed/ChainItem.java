package unnamed;

public final class ChainItem extends Tile {
    
    public ChainItem(LevelBoard owner, int slot, int layer) {
	this.owner = owner;
	kind = 11;
	variant = layer;
	type = slot;
    }

    public final void onAttach(DrawNode[] queue, int i, int depth, int delta) {
	// Queues itself with 1 on every attach.
	DrawNode.insert(queue, this, 1);
    }

    public static ChainItem copyAt(ChainItem source, int aCount, int x, int y) {
	ChainItem node = source;
	ChainItem spr = new ChainItem(source.owner, 0, 0);
	int i;

	spr.x = x;
	spr.y = y;

	// Traverse our list of nodes
	for (i = aCount; node != null; --i) {
	    if (i <= 0)
		break;

	    // aCount must be below the list length; a null node throws at setFrame below.
	    node = (ChainItem) node.next;
	}
		
	spr.setFrame(node.sprite, false, node.offsetX, node.offsetY, node.clipWidth,
		     node.clipHeight, node.anchorX, node.anchorY);
	spr.depth = 9999998;

	return spr;		
    }

    public LevelBoard owner;
}
