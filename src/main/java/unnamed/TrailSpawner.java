package unnamed;

public final class TrailSpawner extends Tile {

    public LevelBoard board;

    public TrailSpawner(LevelBoard sc, int level, int slot) {
        board = sc;
        kind = 13;
        variant = slot;
        type = level;
    }

    /**
     * Клонировать спрайты в соответствии с уровнем
     */
    public static void spawnClones(DrawNode[] ll, TrailSpawner tree, int n, int i) {
        // Reads n four-byte records from levelData starting at i. Bytes 0 to 2 hold two 12-bit
        // coordinates and byte 3 picks the prototype.
        LevelBoard game = tree.board;
        Point p = new Point();
        game.tileCenterPixel(game.levelData[12] / 2, game.levelData[13] / 2, p);
        int x0 = p.x;
        int y0 = p.y;
        for (int clonenum = 0; clonenum < n; clonenum++) {
            TrailSpawner prototype = tree;
            // Walks at most tree.variant steps to the prototype whose index equals levelData[i+3]
            // minus levelNumber*10. It returns without spawning the remaining clones if the list
            // runs out.
            for (int j = 0; j < tree.variant; j++) {
                if (j == game.levelData[i + 3] - game.levelNumber * 10) {
                    break;
                }
                prototype = (TrailSpawner) prototype.next;
                if (prototype == null) {
                    return;
                }
            }
            TrailSpawner clone = new TrailSpawner(game, 0, 0);
            // 12-битные координаты со знаком
            int u = game.levelData[i + 1] & 0xf0;
            u = (u >> 4) | (game.levelData[i + 2] << 4);
            u |= ((u & 0x800) != 0) ? 0xfffff000 : 0;
            int v = game.levelData[i + 1] & 0xf;
            v = (v << 8) | (game.levelData[i] & 0xff);
            v |= ((v & 0x800) != 0) ? 0xfffff000 : 0;
            // Recentres and halves the coordinates, with v also scaled by 3/4. Example: u=500 and
            // v=700 become 50 and 150 pixels from the board centre.
            u -= 400;
            v -= 300;
            v = v * 3 / 4;
            u /= 2;
            v /= 2;
            clone.x = x0 + u + prototype.clipWidth / 2;
            clone.y = y0 + v - prototype.clipHeight / 2;
            clone.setFrame(prototype.sprite, false, prototype.offsetX,
                    prototype.offsetY, prototype.clipWidth, prototype.clipHeight,
                    prototype.anchorX, prototype.anchorY);
            LevelBoard.computeLayerOrder(clone);
            DrawNode.insert(ll, clone, 0);
            i += 4;
        }
    }

    public final void onAttach(DrawNode[] ll, int level, int dx, int dy) {
        DrawNode.insert(ll, this, 1);
    }
}
