package unnamed;

/**
 * The board of one stage: its data, the objects loaded from it, and the track rules the trains
 * move by. LevelView makes it when a stage starts.
 *
 * levelData (resource 1000 + 100 * difficulty + 11 * city + stage, after the two prefix bytes):
 * [0] trains, [1] junctions, [2] deliveries to win, [3] crashes allowed, [4] + [5] * 256 score
 * target / 10, [6] mask of the cargo colours in use, [7] pick-up chance per second out of 512,
 * [8] platforms, [9] pick-up spots, [10] + [11] * 256 track sprites, [12] columns, [13] rows,
 * [14] train speed in 1024 progress units a step, [15] unused; from 16 the track map, one byte a
 * tile row by row (bit 0, 1, 2, 3: track leaves towards facing 0, 2, 4, 6), then 4 bytes a train
 * (Switch.createTrains), 3 bytes a junction (col, row, direction code + 11), 4 bytes a platform
 * (col, row, TreeNode.build's code: colour, + 7 along the col axis, label), 2 bytes a pick-up spot
 * (col, row) and 4 bytes a track sprite (TrailSpawner.spawnClones).
 *
 * A tile is 256 units square in anchor space (tileCenter) and a 48 x 24 diamond on screen: one
 * column more moves 24 pixels left and 12 down, one row more 24 right and 12 down.
 */
public final class LevelBoard {

    public SubwayScramble scramble;
    public LevelView scene;
    public byte levelData[];
    public int levelNumber;
    public int city;
    public byte cargoRects[];
    public ColorBlock routes[];
    public int selectedX;
    public int selectedY;
    public Pulse markers;
    public int markerCount;
    public DrawNode activeTrain;
    public Switch trains[];
    public int trainCount;
    public Train junctions[];
    public int junctionCount;
    public TreeNode platforms[];
    public int platformCount;
    public int cols;
    public int rows;
    /** Progress units a train moves in one step. */
    public int speed;

    /** Progress units along one tile, and half of it. */
    public static final int TILE = 524288;
    public static final int HALF = 262144;

    public LevelBoard(SubwayScramble scramble, int city, int stage, Resource table) {
        this.scramble = scramble;
        scene = scramble.gameScene;
        // Without the string table LevelView has no city; the board then shows the first one.
        this.city = city < 0 || city > 4 ? 0 : city;
        levelNumber = stage;
        levelData = Resource.loadResource(1000 + 100 * SubwayScramble.gameData.difficulty + 11 * this.city + stage);
        cargoRects = Resource.loadResource(1320);
        cols = levelData[12];
        rows = levelData[13];
        speed = (levelData[14] & 255) << 10;
        routes = new ColorBlock[7];
    }

    public final void loadObjects(DrawNode objects[], DrawNode templates[]) {
        int at = 16 + cols * rows;
        DrawNode node = templates[1];
        for (int i = 0; i < 7; i++, node = node.next) {
            routes[i] = (ColorBlock) node;
        }
        int trainAt = at;
        at += 4 * levelData[0];
        junctionCount = levelData[1];
        junctions = new Train[junctionCount];
        for (int i = 0; i < junctionCount; i++, at += 3) {
            junctions[i] = Train.create(this, (ChainItem) templates[11], levelData[at + 2], levelData[at], levelData[at + 1]);
            DrawNode.insert(objects, junctions[i], 0);
        }
        trainCount = levelData[0];
        trains = new Switch[trainCount];
        Switch.createTrains(objects, (Switch) templates[2], trainCount, levelData, trainAt);
        node = objects[0];
        for (int i = trainCount - 1; i >= 0; i--, node = node.listNext) {
            trains[i] = (Switch) node;
            Switch head = trains[i];
            int pos[] = {head.col, head.row, head.progress, head.facing, head.facing};
            if (!enter(pos, head.facing)) {
                leave(pos, head.facing);
            }
            placeCars(head, pos);
        }
        platformCount = levelData[8];
        platforms = new TreeNode[platformCount];
        Point p = new Point();
        for (int i = 0; i < platformCount; i++, at += 4) {
            tileCenterPixel(levelData[at], levelData[at + 1], p);
            platforms[i] = TreeNode.build(levelData[at + 3], (TreeNode) templates[10], (BlinkItem) templates[15], (ChainItem) templates[11],
                    levelData[at], levelData[at + 1], levelData[at + 2], p.x, p.y);
            DrawNode.insert(objects, platforms[i], 0);
        }
        for (int i = levelData[9]; i > 0; i--, at += 2) {
            Pulse spot = Pulse.spawn(markers, (Pulse) templates[12], levelData[at], levelData[at + 1]);
            if (markers == null) {
                markers = spot;
            }
            markerCount++;
        }
        // Added last, the track is queued first: it lies under everything of its depth.
        TrailSpawner.spawnClones(objects, (TrailSpawner) templates[13], (levelData[10] & 255) + (levelData[11] & 255) * 256, at);
        if (trainCount > 0) {
            activeTrain = trains[0];
            selectedX = trains[0].x - trains[0].anchorX;
            selectedY = trains[0].y - trains[0].anchorY;
        }
    }

    /**
     * Moves an active train one step along its track, its cars following half a tile apart (ahead
     * of the head when it runs reversed). Returns false, the train standing, where the track ends
     * in front of it or where its leading car would run into a tile another train holds; when
     * that one is moving, and not ahead the same way, both stop and this one crashes.
     */
    public final boolean moveTrain(Switch train) {
        Switch head = train.head;
        if (!head.active) {
            return true;
        }
        int pos[] = {head.col, head.row, head.progress, head.entryFacing, head.exitFacing};
        // A car turned round (Switch.rotate adds 4 to its facing) runs its path the other way.
        if (mid(pos[3], pos[4]) != head.facing) {
            pos[3] = (head.exitFacing + 4) % 8;
            pos[4] = (head.entryFacing + 4) % 8;
        }
        int lead = head.forward ? 0 : TILE;
        int front[] = copy(pos);
        advance(front, lead);
        int next[] = copy(pos);
        int nextFront[];
        if (!advance(next, speed) || !advance(nextFront = copy(next), lead)) {
            train.deactivate();
            return false;
        }
        Switch other = nextFront[0] == front[0] && nextFront[1] == front[1] ? null : findTrainAt(nextFront[0], nextFront[1], head);
        if (other != null) {
            // A moving train met there, other than one running ahead the same way, is a crash;
            // behind a standing one the train stands as at the track's end.
            boolean ahead = !other.active;
            for (Switch car = other; car != null; car = (Switch) car.next) {
                ahead |= car.col == nextFront[0] && car.row == nextFront[1] && car.entryFacing == nextFront[3];
            }
            train.deactivate();
            if (!ahead) {
                other.deactivate();
                train.retire();
            }
            return false;
        }
        placeCars(head, next);
        return true;
    }

    /** The facing a car shows on its tile: the middle facing of the path it holds there. */
    public final int shownFacing(int facing, int col, int row, Switch car) {
        int held = mid(car.entryFacing, car.exitFacing);
        if (car.col == col && car.row == row && (held == facing || held == (facing + 4) % 8)) {
            return facing;
        }
        return resolveRotation(facing, col, row);
    }

    /**
     * The facing a car heading towards facing takes on the tile: a bend's or a junction path's
     * middle facing; facing itself off the track.
     */
    public final int resolveRotation(int facing, int col, int row) {
        int pos[] = {col, row, 0, 0, 0};
        if (enter(pos, facing) || leave(pos, facing)) {
            return mid(pos[3], pos[4]);
        }
        return facing;
    }

    /**
     * Before a train turns round on a junction, the junction's path becomes the way back of the
     * path its cars hold there.
     */
    public final void turnJunctionBack(int col, int row) {
        Train junction = junctionAt(col, row);
        for (int i = 0; junction != null && i < trainCount; i++) {
            for (Switch car = trains[i]; car != null; car = (Switch) car.next) {
                if (car.junction == junction && car.col == col && car.row == row) {
                    junction.findByEntry(car.entryFacing);
                    junction.rotateToNext();
                    return;
                }
            }
        }
    }

    public final TreeNode findPlatformAt(int col, int row) {
        for (int i = 0; i < platformCount; i++) {
            if (platforms[i].col == col && platforms[i].row == row) {
                return platforms[i];
            }
        }
        return null;
    }

    /** The pick-up showing on the tile, if any. */
    public final Pulse findMarkerAt(int col, int row) {
        for (Pulse spot = markers; spot != null; spot = (Pulse) spot.next) {
            if (spot.state != 0 && spot.cellX == col && spot.cellY == row) {
                return spot;
            }
        }
        return null;
    }

    /** The train other than except with a car on the tile, if any. */
    public final Switch findTrainAt(int col, int row, Switch except) {
        for (int i = 0; i < trainCount; i++) {
            for (Switch car = trains[i]; car != null && trains[i] != except; car = (Switch) car.next) {
                if (car.col == col && car.row == row) {
                    return trains[i];
                }
            }
        }
        return null;
    }

    /**
     * Selects the nearest train (mode 1), junction (2), platform (3) or any of them (0) that lies
     * from x, y towards the screen direction (0 up, 2 right, 4 down, 6 left), measuring along it
     * plus twice across it; with nothing selected, the one nearest the middle of the view.
     */
    public final void findBestTarget(int mode, int x, int y, int direction) {
        boolean none = activeTrain == null;
        if (none) {
            x = scene.viewport.clipX + scene.viewport.clipWidth / 2 - scene.viewport.offsetX;
            y = scene.viewport.clipY + scene.viewport.clipHeight / 2 - scene.viewport.offsetY;
        }
        Tile best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < trainCount + junctionCount + platformCount; i++) {
            int kind = i < trainCount ? 1 : i < trainCount + junctionCount ? 2 : 3;
            Tile node = kind == 1 ? (Tile) trains[i] : kind == 2 ? (Tile) junctions[i - trainCount] : platforms[i - trainCount - junctionCount];
            if ((mode != 0 && mode != kind) || node == activeTrain) {
                continue;
            }
            int dx = node.x - node.anchorX - x;
            int dy = node.y - node.anchorY - y;
            int along = direction == 0 ? -dy : direction == 2 ? dx : direction == 4 ? dy : -dx;
            int across = Math.abs(direction == 0 || direction == 4 ? dx : dy);
            int score = none ? Math.abs(dx) + Math.abs(dy) : along + 2 * across;
            if ((none || along > 0) && score < bestScore) {
                best = node;
                bestScore = score;
            }
        }
        if (best != null) {
            activeTrain = best;
            selectedX = best.x - best.anchorX;
            selectedY = best.y - best.anchorY;
        }
    }

    /** The tile's centre in anchor space, 256 units a tile. */
    public static void tileCenter(int col, int row, Point p) {
        p.x = col * 256 + 128;
        p.y = row * 256 + 128;
    }

    /** Anchor space to board pixels. */
    public final void tileToPixel(int x, int y, Point p) {
        p.x = ((y - x) * 24 >> 8) + cols * 24;
        p.y = ((x + y) * 12 >> 8) + 12;
    }

    public final void tileCenterPixel(int col, int row, Point p) {
        tileCenter(col, row, p);
        tileToPixel(p.x, p.y, p);
    }

    /**
     * Depth from the position: lower on the screen is nearer and draws later. Track sprites lie on
     * the ground, under everything but the background.
     */
    public static void computeLayerOrder(DrawNode node) {
        node.depth = node.kind == 13 ? 9999998 : 5000000 - node.y;
    }

    private static int[] copy(int pos[]) {
        return new int[] {pos[0], pos[1], pos[2], pos[3], pos[4]};
    }

    /** Column and row steps of the facings 0..7. */
    private static final int STEP_COL[] = {-1, -1, 0, 1, 1, 1, 0, -1};
    private static final int STEP_ROW[] = {0, 1, 1, 1, 0, -1, -1, -1};

    /** A path's middle facing: the diagonal between entry and exit on a bend. */
    private static int mid(int entry, int exit) {
        if (entry == exit) {
            return entry;
        }
        return (exit - entry + 8) % 8 == 2 ? (entry + 1) % 8 : (exit + 1) % 8;
    }

    private Train junctionAt(int col, int row) {
        for (int i = 0; i < junctionCount; i++) {
            if (junctions[i].col == col && junctions[i].row == row) {
                return junctions[i];
            }
        }
        return null;
    }

    /** The track map's bit for leaving the tile towards facing, 0 off the board. */
    private int arm(int col, int row, int facing) {
        if (col < 0 || row < 0 || col >= cols || row >= rows || (facing & 1) != 0) {
            return 0;
        }
        return levelData[16 + row * cols + col] & (1 << (facing / 2));
    }

    /** The other facing the track leaves a tile by than facing; -1 at a dead end. */
    private int otherArm(int col, int row, int facing) {
        for (int f = 0; f < 8; f += 2) {
            if (f != facing && arm(col, row, f) != 0) {
                return f;
            }
        }
        return -1;
    }

    /**
     * The path of pos's tile for a car running in facing entry: pos[3] and pos[4] become its
     * entry and exit. False when the tile takes no car from that side.
     */
    private boolean enter(int pos[], int entry) {
        Train junction = junctionAt(pos[0], pos[1]);
        if (junction != null) {
            if (junction.findByEntry(entry) < 0) {
                return false;
            }
            pos[4] = junction.getExit(2);
        } else if (arm(pos[0], pos[1], (entry + 4) % 8) == 0) {
            return false;
        } else {
            // A dead end is run through to its far edge.
            int other = otherArm(pos[0], pos[1], (entry + 4) % 8);
            pos[4] = other < 0 ? entry : other;
        }
        pos[3] = entry;
        return true;
    }

    /** Like enter, for the path that leaves pos's tile running in facing exit. */
    private boolean leave(int pos[], int exit) {
        Train junction = junctionAt(pos[0], pos[1]);
        if (junction != null) {
            junction.findByExit(exit);
            if (junction.getExit(2) != exit || junction.paths[junction.pathIndex].left != junction.dirs[junction.dirIndex].x) {
                return false;
            }
            pos[3] = junction.getExit(0);
        } else if (arm(pos[0], pos[1], exit) == 0) {
            return false;
        } else {
            int other = otherArm(pos[0], pos[1], exit);
            pos[3] = other < 0 ? exit : (other + 4) % 8;
        }
        pos[4] = exit;
        return true;
    }

    /** Moves pos by d progress units along the track, backwards for d < 0. */
    private boolean advance(int pos[], int d) {
        pos[2] += d;
        while (pos[2] >= TILE) {
            pos[0] += STEP_COL[pos[4]];
            pos[1] += STEP_ROW[pos[4]];
            if (!enter(pos, pos[4])) {
                return false;
            }
            pos[2] -= TILE;
        }
        while (pos[2] < 0) {
            pos[0] -= STEP_COL[pos[3]];
            pos[1] -= STEP_ROW[pos[3]];
            if (!leave(pos, pos[3])) {
                return false;
            }
            pos[2] += TILE;
        }
        return true;
    }

    /** Puts the head at pos and its cars half a tile and a tile behind it (ahead when reversed). */
    private void placeCars(Switch head, int pos[]) {
        int gap = head.forward ? -HALF : HALF;
        int at[] = copy(pos);
        for (Switch car = head; car != null; car = (Switch) car.next) {
            int was[] = copy(at);
            if (car != head && !advance(at, gap)) {
                at = was;
            }
            car.col = at[0];
            car.row = at[1];
            car.progress = at[2];
            car.facing = mid(at[3], at[4]);
            car.setPath(junctionAt(at[0], at[1]), at[3], car.facing, at[4]);
            // From the entry edge to the centre along the entry, then on to the exit edge.
            int off = (at[2] >> 11) - 128;
            int f = off < 0 ? at[3] : at[4];
            car.anchorX2 = at[0] * 256 + 128 + STEP_COL[f] * off;
            car.anchorY2 = at[1] * 256 + 128 + STEP_ROW[f] * off;
        }
        if (head == activeTrain) {
            selectedX = head.x - head.anchorX;
            selectedY = head.y - head.anchorY;
        }
    }
}
