package unnamed;

/**
 * Tile drawn on a red box, or flashing between green and black while
 * blinking.
 */
public final class BlinkItem extends Tile {

    public BlinkItem(LevelBoard owner, int type, int variant) {
	kind = 15;
	this.variant = variant;
	this.type = type;
	this.blinking    = false;
	this.blinkOn     = false;
	this.blinkTimer  = 0;
	this.owner       = owner;
	this.child       = null;

	highlighted = false;
    }
	
    public final void onAttach(DrawNode[] list, int xi, int yi, int delta) {
	timer += delta;

	if(blinking) {
	    blinkTimer += delta;
    
	    // The colour flips after more than 500 of accumulated delta; with delta 50 that is every
	    // 11 attaches.
	    if (blinkTimer > 500) {
		blinkTimer = 0;
		blinkOn    = !blinkOn; 
	    }
	} else {
	    // Stopping the blink resets the phase so it restarts off.
	    blinkTimer = 0;
	    blinkOn    = false;
	}
    }
	
    public final void draw(DrawContext dc) {
	int clr;
	boolean wasVisible;

	wasVisible = highlighted;
	dc.graphics.setClip(dc.clipX, dc.clipY, dc.clipWidth, dc.clipHeight);

	clr = 0xff0000;
	
	if(blinking) {
	    clr = ((blinkOn) ? 0x000000 // Black
		   : 0x00ff00); // Green
	}
	
	dc.graphics.setColor(clr);
	// The box is inset by one pixel on each side of the frame.
	dc.graphics.fillRect(dc.offsetX+x-anchorX+1,
			     dc.offsetY+y-anchorY+1,
			     this.clipWidth-2, this.clipHeight-2);
	
	super.draw(dc);
	
	if(wasVisible && child != null) {
	    // The child shows only while bit 8 of timer is set, so it flashes in 256-tick halves.
	    if((timer & 256) != 0) {
		child.x = x;
		child.y = y;
		child.anchorX    = anchorX + 1;
		child.anchorY    = anchorY;
		child.draw(dc);
	    }
	}
    }

    /**
     * Creates an item at (x, y) with the frame of the node found after
     * walking the given number of links from templates, and the first sprite
     * of route 16 with type 1 as child.
     */
    public static BlinkItem spawnChain(BlinkItem templates, int links,
				       int x, int y) {
	BlinkItem node = templates;
	BlinkItem spr = new BlinkItem(null, 0, 0);
	int i;

	spr.x = x;
	spr.y = y;
	
	// Traverse our list of nodes
	for (i = links; node != null; --i) {
	    if (i <= 0)
		break;
	    
	    // links must be below the list length or setFrame throws.
	    node = (BlinkItem) node.next;
	}

	spr.setFrame(node.sprite, false, node.offsetX, node.offsetY, node.clipWidth,
		     node.clipHeight, node.anchorX, node.anchorY);

	// templates needs an owner, while the new item gets none. The loop keeps the first route node
	// with type 1 and fails if route 16 has none.
	DrawNode route = templates.owner.scene.sprites[16];
		
	do {
	    spr.child = (FixedSprite) route;
	    route = spr.child.next;
	}
	while(spr.child.type != 1);

	return spr;
    }

    public LevelBoard owner;
    public boolean blinking;
    public boolean blinkOn;
    public int blinkTimer;
    public FixedSprite child;
}
