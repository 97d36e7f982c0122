package unnamed;

public final class ChainItem extends Tile {
    
    public ChainItem(LevelBoard owner, int type, int variant) {
	this.owner = owner;
	kind = 11;
	this.variant = variant;
	this.type = type;
    }

    public final void onAttach(DrawNode[] list, int xi, int yi, int delta) {
	// Queues itself with 1 on every attach.
	DrawNode.insert(list, this, 1);
    }

    public static ChainItem copyAt(ChainItem source, int links, int x, int y) {
	ChainItem node = source;
	ChainItem spr = new ChainItem(source.owner, 0, 0);
	int i;

	spr.x = x;
	spr.y = y;

	// Traverse our list of nodes
	for (i = links; node != null; --i) {
	    if (i <= 0)
		break;

	    // links must be below the list length; a null node throws at setFrame below.
	    node = (ChainItem) node.next;
	}
		
	spr.setFrame(node.sprite, false, node.offsetX, node.offsetY, node.clipWidth,
		     node.clipHeight, node.anchorX, node.anchorY);
	spr.depth = 9999998;

	return spr;		
    }

    public LevelBoard owner;
}
