/*
 * Fills the clip area with copies of a chain of PuzzleView objects, laid out row by row from the
 * group's position. The constructor builds one view and drops it if it is not ready. onAttach
 * places the group and inserts it into the draw list with a very large depth.
 */
package unnamed;

public final class LayoutGroup extends DrawNode {

    public LayoutGroup(SubwayScramble midlet, int mapId, int sheetId) {
        variant = 1;
        type = 0;
        kind = 0;
        first = new PuzzleView(midlet, mapId, sheetId);
        if (!first.ready) {
            first = null;
        }
    }

    public final void onAttach(DrawNode list[], int xi, int yi, int delta) {
        x = xi;
        y = yi;
        depth = 9999999;
        DrawNode.insert(list, this, 1);
    }

    public final void draw(DrawContext ctx) {
        int sx = x;
        int sy = y;
        while (true) {
            PuzzleView view = first;
            if (view == null) {
                return;
            }
            while (view != null) {
                view.x = sx;
                view.y = sy;
                view.draw(ctx);
                sx += view.pixelWidth;
                // The chain repeats along a row until the clip's right edge. The next row then
                // starts at x, one view height lower, and drawing stops once a row begins below
                // the clip.
                if (sx >= ctx.clipX + ctx.clipWidth - ctx.offsetX) {
                    sy += view.pixelHeight;
                    if (sy >= ctx.clipY + ctx.clipHeight - ctx.offsetY) {
                        return;
                    }
                    sx = x;
                    break;
                }
                view = (PuzzleView) view.next;
            }
        }
    }

    public PuzzleView first;
}
