package unnamed;

/**
 * Base of every board object. A node sits in up to three lists: its sibling chain (next), the
 * level's object list (listNext) and the draw queue (drawNext), which LevelView.paint empties each
 * frame from the highest depth down.
 */
public abstract class DrawNode {

    public abstract void onAttach(DrawNode list[], int xi, int yi, int delta);

    public abstract void draw(DrawContext ctx);

    /**
     * Mode 0 adds node to the object list headed by list[0], mode 1 puts it into the draw queue
     * headed by list[0] after every node of equal or higher depth, and mode 2 appends it at the
     * end of the sibling chain that starts at list[0], which stays the head once set.
     */
    public static void insert(DrawNode list[], DrawNode node, int mode) {
        switch (mode) {
        case 0:
            node.listNext = list[0];
            list[0] = node;
            break;
        case 1:
            if (list[0] == null || list[0].depth < node.depth) {
                node.drawNext = list[0];
                list[0] = node;
                break;
            }
            DrawNode prev = list[0];
            while (prev.drawNext != null && prev.drawNext.depth >= node.depth) {
                prev = prev.drawNext;
            }
            node.drawNext = prev.drawNext;
            prev.drawNext = node;
            break;
        case 2:
            if (list[0] == null) {
                list[0] = node;
                break;
            }
            DrawNode last = list[0];
            while (last.next != null) {
                last = last.next;
            }
            last.next = node;
            break;
        }
    }

    public static DrawNode create(int kind, DrawNode objects[], LevelBoard board) {
        return null;
    }

    public int x;
    public int y;
    public int kind;
    public int type;
    public int variant;
    public int depth;
    public int timer;
    public boolean highlighted;
    public DrawNode next;
    public DrawNode listNext;
    public DrawNode drawNext;
}
