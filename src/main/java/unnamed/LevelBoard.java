package unnamed;

/**
 * The board of one stage: its data, the objects loaded from it, and the track rules the trains
 * move by. LevelView makes it when a stage starts.
 */
public final class LevelBoard {

    public SubwayScramble scramble;
    public LevelView scene;
    public byte levelData[];
    public int levelNumber;
    public int seed;
    public byte scratchBytes[];
    public ColorBlock routes[];
    public int foundX;
    public int foundY;
    public Pulse markers;
    public int markerCount;
    public DrawNode activeTrain;
    public Switch trains[];
    public int trainCount;
    public Train junctions[];
    public int junctionCount;
    public TreeNode platforms[];
    public int platformCount;

    public LevelBoard(SubwayScramble scramble, int city, int stage, Resource table) {
        this.scramble = scramble;
        scene = scramble.gameScene;
    }

    public final void loadObjects(DrawNode objects[], DrawNode templates[]) {
    }

    public final boolean moveTrain(Switch train) {
        return false;
    }

    public final int getMoveCost(int facing, int col, int row, Switch car) {
        return facing;
    }

    public final int resolveRotation(int facing, int col, int row) {
        return facing;
    }

    public final void activateHandle(int col, int row) {
    }

    public final TreeNode findPlatformAt(int col, int row) {
        return null;
    }

    public final Pulse findMarkerAt(int col, int row) {
        return null;
    }

    public final Switch findTrainAt(int col, int row, Switch except) {
        return null;
    }

    public final void findBestTarget(int mode, int x, int y, int direction) {
    }

    public static void tileCenter(int col, int row, Point p) {
    }

    public final void tileToPixel(int x, int y, Point p) {
    }

    public final void tileCenterPixel(int col, int row, Point p) {
    }

    public static void computeLayerOrder(DrawNode node) {
    }
}
