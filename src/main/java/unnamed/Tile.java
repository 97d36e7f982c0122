/*
 * A drawable frame: a Sprite plus a source rectangle and an anchor, drawn clipped to a
 * DrawContext. loadChain and loadFrames read a resource whose header holds little-endian words for
 * the total length and the table length. After the header come six-byte frame entries and then the
 * image bytes, and all frames in a chain share one Sprite. draw moves the frame by the context
 * offset minus the anchor and trims it to the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Tile extends DrawNode {

    public Tile() {
        kind = -1;
        variant = -1;
        type = -1;
    }

    public void onAttach(DrawNode list[], int xi, int yi, int delta) {
    }

    public void draw(DrawContext ctx) {
        if (sprite == null) {
            return;
        }
        // For example, x 50, offsetX 10 and anchorX 8 give cx 52.
        int cx = x + ctx.offsetX - anchorX;
        int cy = y + ctx.offsetY - anchorY;
        int sx = offsetX;
        int sy = offsetY;
        int cw = clipWidth;
        int ch = clipHeight;
        // Each edge trims the frame to the clip and moves the source start by the same amount. For
        // example, cx 52 with clipX 60 adds 8 to sx, takes 8 from cw and moves cx to 60.
        if (cx < ctx.clipX) {
            sx += ctx.clipX - cx;
            cw -= ctx.clipX - cx;
            cx = ctx.clipX;
            if (cw <= 0) {
                return;
            }
        }
        if (cx + cw > ctx.clipX + ctx.clipWidth) {
            cw -= (cx + cw) - (ctx.clipX + ctx.clipWidth);
            if (cw <= 0) {
                return;
            }
        }
        if (cy < ctx.clipY) {
            sy += ctx.clipY - cy;
            ch -= ctx.clipY - cy;
            cy = ctx.clipY;
            if (ch <= 0) {
                return;
            }
        }
        if (cy + ch > ctx.clipY + ctx.clipHeight) {
            ch -= (cy + ch) - (ctx.clipY + ctx.clipHeight);
            if (ch <= 0) {
                return;
            }
        }
        ctx.graphics.setClip(cx, cy, cw, ch);
        // Placing the image at cx - sx puts source pixel sx at cx, and setClip keeps drawing inside
        // the frame.
        ctx.graphics.drawImage(sprite.image, cx - sx, cy - sy, Graphics.TOP | Graphics.LEFT);
        // highlighted is cleared only when something was drawn; the early returns leave it set.
        highlighted = false;
    }

    /**
     * Sets the source rectangle inside the sprite's image and the anchor that draw subtracts from
     * the position.
     */
    public final void setFrame(Sprite sprite, boolean flag, int ofx, int ofy, int width, int height, int anchorX, int anchorY) {
        this.sprite = sprite;
        offsetX = ofx;
        offsetY = ofy;
        clipWidth = width;
        clipHeight = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public final void loadFrames(SubwayScramble midlet, int i) {
        Tile attr = this;
        byte data[] = Resource.loadResource(i);
        // For example, a total of 1000 and a table length of 12 put the image at byte 16, with a
        // length of 1000 - 12 - 4 = 984.
        int len = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
        int len2 = ((data[0] & 0xff) + ((data[1] & 0xff) << 8)) - len - 4;
        setFrame(new Sprite(data, 4 + len, len2), true, 0, 0, 0, 0, 0, 0);
        // The chain must have at least variant - 1 successors via next.
        for (int index = 0; index < variant; index++) {
            // Each entry holds source x, y, width and height as unsigned bytes, then anchor x and
            // y as signed bytes.
            byte ax = data[4 + index * 6 + 4];
            byte ay = data[4 + index * 6 + 5];
            // Every node reuses the one Sprite decoded above.
            attr.setFrame(sprite, index == 0, data[4 + index * 6] & 0xff, data[4 + index * 6 + 1] & 0xff, data[4 + index * 6 + 2] & 0xff, data[4 + index * 6 + 3] & 0xff, ax, ay);
            attr = (Tile) attr.next;
        }

    }

    public static int countFrames(LevelBoard board, int id) {
        byte data[] = Resource.loadResource(id);
        int hdrLen = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
        // There are six bytes per table entry, so a 24-byte table gives 4 frames.
        return hdrLen / 6;
    }

    public static Tile loadChain(SubwayScramble midlet, int resId) {
        Tile head = null;
        Tile current = null;
        byte data[] = Resource.loadResource(resId);
        int count = ((data[2] & 0xff) + ((data[3] & 0xff) << 8)) / 6;
        int imgOff = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
        int imgLen = ((data[0] & 0xff) + ((data[1] & 0xff) << 8)) - imgOff - 4;
        for (int index = 0; index < count; index++) {
            // Only the first node decodes the image; later nodes are added through next and share
            // head.sprite.
            if (index == 0) {
                head = current = new Tile();
                current.setFrame(new Sprite(data, 4 + imgOff, imgLen), true, 0, 0, 0, 0, 0, 0);
            } else {
                current.next = new Tile();
                current = (Tile) current.next;
            }
            byte ax = data[4 + index * 6 + 4];
            byte ay = data[4 + index * 6 + 5];
            current.setFrame(head.sprite, index == 0, data[4 + index * 6] & 0xff, data[4 + index * 6 + 1] & 0xff, data[4 + index * 6 + 2] & 0xff, data[4 + index * 6 + 3] & 0xff, ax, ay);
        }

        return head;
    }

    public Sprite sprite;
    public int offsetX;
    public int offsetY;
    public int clipWidth;
    public int clipHeight;
    public int anchorX;
    public int anchorY;
}
