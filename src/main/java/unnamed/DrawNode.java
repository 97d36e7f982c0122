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

    /**
     * The template chain of one kind for the stage being loaded: one node per frame of the kind's
     * frame resource R(1200 + kind), type its place and variant the count. Kind 0 is the
     * background, the city's tile map R(1300 + city) on its sheet R(1310 + city); kinds 3 to 9
     * have no class and get null.
     */
    public static DrawNode create(int kind, DrawNode objects[], LevelBoard board) {
        if (kind == 0) {
            return new LayoutGroup(board.scramble, 1300 + board.city, 1310 + board.city);
        }
        if (kind > 2 && kind < 10) {
            return null;
        }
        int count = Tile.countFrames(board, 1200 + kind);
        Tile head = null;
        for (int i = count - 1; i >= 0; i--) {
            Tile node;
            switch (kind) {
            case 1:
                node = new ColorBlock(i, count);
                break;
            case 2:
                node = new Switch(board, i, count);
                break;
            case 10:
                node = new TreeNode(board, i, count);
                break;
            case 11:
                node = new ChainItem(board, i, count);
                break;
            case 12:
                node = new Pulse(board, i, count);
                break;
            case 13:
                node = new TrailSpawner(board, i, count);
                break;
            case 14:
                node = new Train(board, i, count);
                break;
            case 15:
                node = new BlinkItem(board, i, count);
                break;
            case 16:
                node = new FixedSprite(i, count);
                break;
            default:
                node = new IdleItem(i, count);
                break;
            }
            node.next = head;
            head = node;
        }
        head.loadFrames(board.scramble, 1200 + kind);
        return head;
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
