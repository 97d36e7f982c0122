package unnamed;

public final class TrailSpawner extends Tile {

    public LevelBoard board;

    public TrailSpawner(LevelBoard board, int type, int variant) {
        this.board = board;
        kind = 13;
        this.variant = variant;
        this.type = type;
    }

    /**
     * Клонировать спрайты в соответствии с уровнем
     */
    public static void spawnClones(DrawNode[] list, TrailSpawner templates, int count, int offset) {
        // Reads count four-byte records from levelData starting at offset. Bytes 0 to 2 hold two
        // 12-bit coordinates and byte 3 picks the prototype.
        LevelBoard board = templates.board;
        Point p = new Point();
        board.tileCenterPixel(board.levelData[12] / 2, board.levelData[13] / 2, p);
        int x0 = p.x;
        int y0 = p.y;
        for (int clonenum = 0; clonenum < count; clonenum++) {
            TrailSpawner prototype = templates;
            // Walks at most templates.variant steps to the prototype whose index equals
            // levelData[offset+3] minus levelNumber*10. It returns without spawning the remaining
            // clones if the list runs out.
            for (int j = 0; j < templates.variant; j++) {
                if (j == board.levelData[offset + 3] - board.levelNumber * 10) {
                    break;
                }
                prototype = (TrailSpawner) prototype.next;
                if (prototype == null) {
                    return;
                }
            }
            TrailSpawner clone = new TrailSpawner(board, 0, 0);
            // 12-битные координаты со знаком
            int u = board.levelData[offset + 1] & 0xf0;
            u = (u >> 4) | (board.levelData[offset + 2] << 4);
            u |= ((u & 0x800) != 0) ? 0xfffff000 : 0;
            int v = board.levelData[offset + 1] & 0xf;
            v = (v << 8) | (board.levelData[offset] & 0xff);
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
            DrawNode.insert(list, clone, 0);
            offset += 4;
        }
    }

    public final void onAttach(DrawNode[] list, int xi, int yi, int delta) {
        DrawNode.insert(list, this, 1);
    }
}
