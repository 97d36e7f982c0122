package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of the current drawing operation.
 */
public final class DrawContext {
    public Graphics graphics;
    /**
     * Offsets are added to item positions; the clip is set before each draw.
     */
    public int offsetX;
    public int offsetY;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
}
