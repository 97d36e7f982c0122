/*
 * Builds and runs a three-car train as kind-10 tiles: build creates the head car, links two cloned
 * cars through next and adds a label, decoration clones and a chain tail to a draw list. Each car
 * queues route numbers in its items array. On every onAttach the head inserts the train, advances
 * a timer and, once the timer passes a threshold, may add a random route allowed by levelData[6]
 * to a lightly loaded car. takeItems, takeHalfItems and popItem take items from a car chosen by a
 * 1-based position, and draw stacks each car's items as ColorBlocks from board.routes.
 */
package unnamed;

public final class TreeNode extends Tile {

    public LevelBoard board;
    /**
     * First car of the train. cloneNode copies it into every clone, so draw can walk the train
     * from any car.
     */
    public TreeNode head;
    /**
     * Toggled by flip. onAttach copies it into each car's label as its blinking flag.
     */
    public boolean closed;
    public int col;
    public int row;
    /**
     * 2 for trains built with code below 7, and 0 otherwise. draw only tests it against 0 to
     * choose the stacking direction.
     */
    public int direction;
    public int color;
    /**
     * 1, 2 and 3 for the three cars in order. Every other node keeps the constructor's 0, which
     * ends the walk in draw.
     */
    public int phase;
    /**
     * Starts at type and grows in onAttach. It is compared with the spawn threshold there.
     */
    public int tickCounter;
    public boolean completed;
    /**
     * Route numbers queued in this car, oldest at index 0. itemCount is how many of the five slots
     * are in use.
     */
    public int itemCount;
    public byte[] items;
    /**
     * Set only on the third car. That car's draw paints it, and onAttach attaches it.
     */
    public BlinkItem label;

    public TreeNode(LevelBoard board, int type, int variant) {
        this.board = board;
        kind = 10;
        this.variant = variant;
        this.type = type;
        itemCount = 0;
        tickCounter = type;
        completed = false;
        phase = 0;
        items = new byte[5];
        label = null;
    }

    /**
     * Копия узла с тем же кадром, позицией и головой цепочки
     *
     * @param source узел
     * @return копия
     */
    private static TreeNode cloneNode(TreeNode source) {
        // Does not copy depth, phase, direction, label or items, so every caller sets these
        // afterwards as needed.
        TreeNode t = new TreeNode(source.board, 0, 0);
        t.x = source.x;
        t.y = source.y;
        t.head = source.head;
        t.setFrame(source.sprite, false, source.offsetX, source.offsetY, source.clipWidth, source.clipHeight, source.anchorX, source.anchorY);
        return t;
    }

    /**
     * Строит цепочку из трёх узлов с индикатором и декорациями; возвращает голову списка.
     */
    public static TreeNode build(int labelIndex, TreeNode templates, BlinkItem labels,
            ChainItem chain, int col, int row, int code, int x, int y) {
        int pos;
        TreeNode t, t1, src;
        TreeNode r;
        ChainItem tail;
        // A one-element array, so DrawNode.insert can replace the head of the list. It starts with
        // r as the only node.
        TreeNode[] list = new TreeNode[1];
        (r = new TreeNode(templates.board, 0, 0)).x = x;
        list[0] = r;
        r.y = y;
        r.col = col;
        r.row = row;
        // code values 0-6 and 7-13 share a color. Below 7 the cars step 12 px left and 6 up and
        // use template color*2; from 7 up they step right and use template color*2+1.
        r.color = code % 7;
        r.closed = false;
        r.head = r;
        if (code < 7) {
            t = templates;
            // Skips color*2 templates. For example, code 3 gives color 3 and template index 6,
            // while code 10 gives the same color and index 7 in the other branch.
            for (pos = 0; pos < r.color * 2; pos++) {
                t = (TreeNode) t.next;
            }
            r.setFrame(t.sprite, false, t.offsetX, t.offsetY, t.clipWidth, t.clipHeight,
                    t.anchorX, t.anchorY);
            // The head car sits 6 px lower than its template's anchor.
            r.anchorY += 6;
            r.phase = 1;
            r.direction = 2;
            // depth values: cars 9999997, label 9999996, decorations 9999995 and 9999994.
            r.depth = 9999997;
            t1 = cloneNode(r);
            // The second and third cars are linked only through next and are not inserted into
            // list here. onAttach inserts them when the train is attached.
            r.next = t1;
            t1.anchorX -= 12;
            t1.anchorY -= 6;
            t1.phase = 2;
            t1.direction = 2;
            t1.depth = 9999997;
            t = cloneNode(t1);
            r.next.next = t;
            t.anchorX -= 12;
            t.anchorY -= 6;
            t.phase = 3;
            t.direction = 2;
            t.depth = 9999997;
            // Only the third car gets a label, created by BlinkItem.spawnChain for labelIndex at
            // (x, y). It starts not blinking, and onAttach later drives it from closed.
            t.label = BlinkItem.spawnChain(labels, labelIndex, x, y);
            t.label.anchorX += 3;
            t.label.anchorY += 8;
            t.label.blinking = false;
            t.label.depth = 9999996;
            // Fourteen steps, one more step, then src takes the next node: src starts at template
            // 16 and moves labelIndex*4 further, or labelIndex*4+2 for the other direction.
            t1 = templates;
            for (pos = 0; pos < 14; pos++) {
                t1 = (TreeNode) t1.next;
            }
            t1 = (TreeNode) t1.next;
            src = (TreeNode) t1.next;
            // For example, labelIndex 2 puts src on template 24 here, or on template 26 in the
            // other branch.
            for (pos = (labelIndex * 4); pos > 0; pos--) {
                src = (TreeNode) src.next;
            }
            // The first decoration row is three clones of src. They start 20 px left of and 29 px
            // below the head's anchor, then step like the cars.
            t = cloneNode(src);
            t.x = r.x;
            t.y = r.y;
            t.anchorX -= 20;
            t.anchorY += 29;
            t.depth = 9999995;
            DrawNode.insert(list, t, 2);
            t1 = cloneNode(t);
            t1.anchorX -= 12;
            t1.anchorY -= 6;
            t1.depth = 9999995;
            DrawNode.insert(list, t1, 2);
            t = cloneNode(t1);
            t.anchorX -= 12;
            t.anchorY -= 6;
            t.depth = 9999995;
            DrawNode.insert(list, t, 2);
            // A second decoration row, made from the template after src, is added only when that
            // template's clipWidth is non-zero.
            if ((t1 = (TreeNode) src.next).clipWidth != 0) {
                t = cloneNode(t1);
                t.x = r.x;
                t.y = r.y;
                t.anchorX -= 20;
                t.anchorY += 29;
                t.depth = 9999994;
                DrawNode.insert(list, t, 2);
                t1 = cloneNode(t);
                t1.anchorX -= 12;
                t1.anchorY -= 6;
                t1.depth = 9999994;
                DrawNode.insert(list, t1, 2);
                t = cloneNode(t1);
                t.anchorX -= 12;
                t.anchorY -= 6;
                t.depth = 9999994;
                DrawNode.insert(list, t, 2);
            }
            // The chain tail is ChainItem.copyAt with entry 4 here and entry 5 in the other
            // branch, placed at (x, y).
            tail = ChainItem.copyAt(chain, 4, x, y);
        } else {
            // Mirrors the first branch: the odd template, cars stepping right, and the label and
            // decorations offset the opposite way.
            t = templates;
            for (pos = 0; pos < r.color * 2 + 1; pos++) {
                t = (TreeNode) t.next;
            }
            r.setFrame(t.sprite, false, t.offsetX, t.offsetY, t.clipWidth, t.clipHeight,
            t.anchorX, t.anchorY);
            r.anchorY += 6;
            r.phase = 1;
            r.direction = 0;
            r.depth = 9999997;
            t1 = cloneNode(r);
            r.next = t1;
            t1.anchorX += 12;
            t1.anchorY -= 6;
            t1.phase = 2;
            t1.direction = 0;
            t1.depth = 9999997;
            t = cloneNode(t1);
            r.next.next = t;
            t.anchorX += 12;
            t.anchorY -= 6;
            t.phase = 3;
            t.direction = 0;
            t.depth = 9999997;
            t.label = BlinkItem.spawnChain(labels, labelIndex, x, y);
            t.label.anchorX -= 2;
            t.label.anchorY += 6;
            t.label.blinking = false;
            t.label.depth = 9999996;
            t1 = templates;
            for (pos = 0; pos < 14; pos++) {
                t1 = (TreeNode) t1.next;
            }
            t1 = (TreeNode) t1.next;
            src = (TreeNode) t1.next;
            for (pos = (labelIndex * 4 + 2); pos > 0; pos--) {
                src = (TreeNode) src.next;
            }
            t = cloneNode(src);
            t.x = r.x;
            t.y = r.y;
            t.anchorX += 20;
            t.anchorY += 29;
            t.depth = 9999995;
            DrawNode.insert(list, t, 2);
            t1 = cloneNode(t);
            t1.anchorX += 12;
            t1.anchorY -= 6;
            t1.depth = 9999995;
            DrawNode.insert(list, t1, 2);
            t = cloneNode(t1);
            t.anchorX += 12;
            t.anchorY -= 6;
            t.depth = 9999995;
            DrawNode.insert(list, t, 2);
            if ((t1 = (TreeNode) src.next).clipWidth != 0) {
                t = cloneNode(t1);
                t.x = r.x;
                t.y = r.y;
                t.anchorX += 20;
                t.anchorY += 29;
                t.depth = 9999994;
                DrawNode.insert(list, t, 2);
                t1 = cloneNode(t);
                t1.anchorX += 12;
                t1.anchorY -= 6;
                t1.depth = 9999994;
                DrawNode.insert(list, t1, 2);
                t = cloneNode(t1);
                t.anchorX += 12;
                t.anchorY -= 6;
                t.depth = 9999994;
                DrawNode.insert(list, t, 2);
            }
            tail = ChainItem.copyAt(chain, 5, x, y);
        }
        DrawNode.insert(list, tail, 2);
        // Returns whatever DrawNode.insert left in list[0].
        return list[0];
    }

    /**
     * Inserts this node and every element after it, first giving each kind-10 node's label the
     * current closed flag and highlight.
     */
    public final void onAttach(DrawNode[] list, int xi, int yi, int delta) {
        DrawNode node = next;
        DrawNode.insert(list, this, 1);
        for (; node != null; node = node.next) {
            // Each label is attached just before its car is inserted, and only nodes of kind 10
            // that have a label qualify.
            if (node.kind == 10 && ((TreeNode) node).label != null) {
                ((TreeNode) node).label.blinking = closed;
                ((TreeNode) node).label.highlighted = highlighted;
                ((TreeNode) node).label.onAttach(list, xi, yi, delta);
            }
            DrawNode.insert(list, node, 1);
        }
        // Time advances only while sceneState is 1, by delta+1 per call.
        if (board.scramble.sceneState == 1) {
            tickCounter += delta + 1;
        }
        // Casts next and next.next to TreeNode, so onAttach must be called on the head car of a
        // train from build.
        int trainload = itemCount + ((TreeNode) next).itemCount + ((TreeNode) next.next).itemCount;
        // A full train holds 14 items. Its sound plays once on reaching that load; the completed
        // flag keeps it from firing again until the load drops.
        if (trainload == 14) {
            if (!completed) {
                board.scramble.soundManager.play(board.scene.platformFullSound);
            }
            completed = true;
            return;
        }
        completed = false;
        int minSpawnTime = 3000;
        if (SubwayScramble.gameData.difficulty == 0) {
            minSpawnTime *= 2;
        }
        if (tickCounter > minSpawnTime) {
            int d = board.scramble.random.nextInt();
            // After a roll that adds nothing, the counter drops to 1500, so the next roll comes
            // sooner than a full threshold. A roll that adds an item resets the counter to the
            // random byte, 0 to 255.
            tickCounter = 1500;
            // A higher chance means fewer additions, because an item is added only when the random
            // byte is at least chance. For example, a load of 12 gives 255 - 8*3 = 231, so 25 of
            // the 256 byte values add an item; a load under 5 gives 192 of 256.
            int chance = 255;
            if (trainload < 5) {
                chance = 64;
            } else if (trainload < 10) {
                chance = 128;
            } else {
                chance = 255 - 8 * (15 - trainload);
            }
            if (chance <= (d & 0xff)) {
                tickCounter = (d & 0xff);
                // Bits 3 to 7 of the byte, taken modulo 3, pick car 0, 1 or 2. Bits 5 to 7 give
                // the route number 0 to 7.
                int num = ((d & 0xff) >> 3) % 3;
                byte routeNumber = 0;
                // Rerolls until levelData[6] has the chosen route's bit set. routeNumber stays
                // between 0 and 7, so the loop ends only through the break. The car choice still
                // comes from the first roll.
                while (routeNumber >= 0) {
                    routeNumber = (byte) (((d & 0xff) >> 5) & 7);
                    if (0 != (board.levelData[6] & (1 << routeNumber))) {
                        break; // маршрут разрешён на этом уровне
                    }
                    d = board.scramble.random.nextInt();
                }
                // выбор узла для нового элемента
                TreeNode tr = this;
                for (int j = 0; j < num; j++) {
                    tr = (TreeNode) tr.next;
                }
                // If the chosen car holds more than a third of the load, the next car is tried
                // cyclically, at most twice. For example, loads 5, 1, 0 with num 0: car 0 has 5 >
                // 6/3, so car 1 is taken.
                if (tr.itemCount > trainload / 3) {
                    if (++num > 2) {
                        num = 0;
                    }
                    tr = this;
                    for (int j = 0; j < num; j++) {
                        tr = (TreeNode) tr.next;
                    }
                    if (tr.itemCount > trainload / 3) {
                        if (++num > 2) {
                            num = 0;
                        }
                        tr = this;
                        for (int j = 0; j < num; j++) {
                            tr = (TreeNode) tr.next;
                        }
                    }
                }
                // Appends to the end of the car's queue. popItem removes from index 0.
                tr.items[tr.itemCount++] = routeNumber;
            }
        }
    }

    public final void flip() {
        // The new value reaches the label on the next onAttach.
        closed = !closed;
    }

    /**
     * part counts from 1: 1 is this node, 2 the next and 3 the one after. Empties that car and
     * returns how many items it held.
     */
    public final int takeItems(int part) {
        TreeNode t;
        for (t = this; part > 1; part--) {
            t = (TreeNode) t.next;
        }
        int n = t.itemCount;
        // Only the count is reset. Old bytes stay in items until later appends overwrite them.
        t.itemCount = 0;
        return n;
    }

    /**
     * Computes half of the selected car's itemCount, rounded down (5 gives 2), then calls popItem
     * that many times with the same part and returns that count.
     */
    public final int takeHalfItems(int part) {
        TreeNode t;
        for (t = this; part > 1; part--) {
            t = (TreeNode) t.next;
        }
        int n = t.itemCount >> 1;
        for (int j = 0; j < n; j++) {
            t.popItem(part);
        }
        return n;
    }

    /**
     * Removes and returns the oldest route number, shifting the rest down one slot. Returns -1
     * when the selected car is empty.
     */
    public final int popItem(int part) {
        TreeNode t;
        for (t = this; part > 1; part--) {
            t = (TreeNode) t.next;
        }
        if (t.itemCount == 0) {
            return -1;
        }
        byte n = t.items[0];
        t.itemCount--;
        for (int j = 0; j < t.itemCount; j++) {
            t.items[j] = t.items[j + 1];
        }
        return n;
    }

    /**
     * Every node draws its own frame. Only the third car then draws the label and the item stacks
     * of all cars.
     */
    public final void draw(DrawContext g) {
        super.draw(g);
        TreeNode t = head;
        if (this.phase == 3) {
            if (this.label != null) {
                this.label.draw(g);
            }
            // Walks from head along next and stops at the first node with phase 0.
            while (t.phase != 0) {
                int sc = 4;
                if (this.direction != 0) {
                    sc = -4;
                }
                // The stack starts itemCount*4 px back horizontally and itemCount*2 px up, then
                // comes forward one block at a time. For example, direction 0 with 3 items starts
                // 12 px left and 6 px up, before the fixed -45, -10 shift.
                int x0 = t.x + t.anchorX - sc * t.itemCount;
                int y0 = t.y + t.anchorY - 2 * t.itemCount;
                if (this.direction != 0) {
                    x0 += 14;
                    y0 -= 12;
                } else {
                    x0 -= 45;
                    y0 -= 10;
                }
                ColorBlock block;
                for (int j = t.itemCount - 1; j >= 0; j--) {
                    // Indexes board.routes by the stored route number. The shared ColorBlock is
                    // repositioned before each draw.
                    block = board.routes[t.items[j]];
                    block.x = x0;
                    block.y = y0;
                    block.draw(g);
                    x0 += sc;
                    y0 += 2;
                }
                t = (TreeNode) t.next;
            }
        }
    }
}
