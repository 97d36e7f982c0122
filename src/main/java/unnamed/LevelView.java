/*
 * Runs one level of a train-switching game on a MIDP canvas. The constructor loads the string
 * table, icons and sounds. update first builds the level over several calls, and once it is ready
 * it scrolls the view, runs the current scene, rebuilds the draw queue, spawns markers and decides
 * whether the level is won or lost. paint draws the top strip, then either the loading screen or
 * the queued nodes, then the bottom strip and the crash flash. update and paint share the
 * spriteHead queue, which update fills and paint drains, and the repaintAll and repaintBoard
 * flags, which update, the key handlers and onCrash set and paint clears.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds all per-level state in public fields. repaintAll is static, so every instance shares that
 * one flag.
 */
public final class LevelView {
    /**
     * City index from the constructor, or -1 when the string table failed to load. It picks the
     * paint colours and the table lines for the names, and update uses it in place of low marker
     * template indices.
     */
    public int city;
    /**
     * Offset past the city's first table line that picks the second name. It is also passed to
     * LevelBoard.
     */
    public int lineIndex;
    public LevelBoard board;
    public Resource table;
    public GameScene textMenu;
    public GameScreen hudMenu;
    public SubwayScramble game;
    public String stationName;
    public String otherStationName;
    public int moveLimit;
    public int crashLimit;
    /**
     * Build progress. It is -1 before loadLevel, 0 to 17 while one template sprite is created per
     * update, and 18 or more once ready. isReady and the loading bar both read it.
     */
    public int setupStep;
    /**
     * Elapsed time kept modulo 1000 by update. Bit 7 of it sets the blink phase of the crash flash
     * in paint.
     */
    public int tickAccum;
    /**
     * Asks paint to redraw the bottom strip: score, soft keys, menus and the mode cursor. paint
     * clears it after drawing.
     */
    public boolean repaintBoard;
    /**
     * Asks paint to redraw the top strip. Being static, it is shared across instances and can be
     * set without a reference to this view.
     */
    public static boolean repaintAll;
    /**
     * Selection mode 0 to 3. Mode 1 steps through trains, 2 through junctions and 3 through
     * platforms, while 0 mixes all three. paint also uses it to pick the cursor tile.
     */
    public int mode;
    /**
     * Counts the remaining phase changes of the crash blink. While it is positive, paint keeps
     * redrawing both strips.
     */
    public int flashTimer;
    public int flashX;
    public int flashY;
    public String stationLabel;
    public String otherStationLabel;
    /**
     * One-element array whose entry goes up by one for every 1000 units of elapsed time that
     * update carries over.
     */
    public int[] counter;
    /**
     * Playfield area between the two strips, plus the scroll offsets that update moves towards the
     * selected object.
     */
    public DrawContext viewport;
    /**
     * Head of the draw queue, linked through drawNext. update adds nodes through onAttach and
     * paint draws and unlinks them.
     */
    public DrawNode spriteHead;
    /**
     * Eighteen template nodes, one made per setup step. Index 0 is queued first on every update,
     * and index 12 heads the chain of marker templates.
     */
    public DrawNode[] sprites;
    /**
     * Level objects linked through listNext. board.loadObjects builds this list at the end of
     * setup, and update queues it on each call.
     */
    public DrawNode spriteList;
    /**
     * Chain of cursor tiles: the first is drawn for mode 2, the next for mode 1 and the one after
     * that for mode 3.
     */
    public Tile cursorIndicator;
    public SoundClip platformFullSound;
    public SoundClip crashSound;
    public SoundClip readySound;
    public SoundClip failSound;
    public Sprite leftIcon;
    public Sprite rightIcon;
    public SoundClip levelDoneSound;
    public SoundClip[] pickUpSounds;
    /**
     * Markers with nonzero state found in the latest update, plus any spawned in that call.
     * Spawning is only tried while it is below 2.
     */
    public int crossingCount;
    /**
     * Time since the last spawn check. When it passes 1000 it is set back to 0, not reduced
     * modulo.
     */
    public int spawnTimer;
    /**
     * Set by a type-5 pickup, which also starts bonusTimer at 3000. update clears it once
     * bonusTimer passes 5000, so it lasts just over 2000 units of elapsed time.
     */
    public boolean bonusActive;
    public int bonusTimer;
    /**
     * Reward for the next pickup of type 0 to 4. It grows by 100 per such pickup up to 500 and is
     * reset only in the constructor.
     */
    public int bonusScore;

    /**
     * Loads the table and media only; the board is built later by update. The menus are created
     * only when the table loaded; otherwise city is -1 and hudMenu and textMenu stay null. Setting
     * setupStep to -1 makes the first update call loadLevel.
     */
    public LevelView(SubwayScramble subwayScramble, int line, int layout) {
        game = subwayScramble;
        table = new Resource(subwayScramble, 900);
        if (table.isLoaded()) {
            city = line;
            hudMenu = new GameScreen(subwayScramble, table);
            textMenu = new GameScene(subwayScramble, table);
        } else {
            city = -1;
        }
        board = null;
        setupStep = -1;
        lineIndex = layout;
        spriteList = null;
        bonusActive = false;
        bonusScore = 0;
        // One slot per setup step 0 to 17, matching the 18 that isReady tests for.
        sprites = new DrawNode[18];
        for (int i2 = 0; i2 < 18; i2++) {
            sprites[i2] = null;
        }
        viewport = new DrawContext();
        viewport.clipX = 0;
        // The playfield starts below the top strip, which is gridWidth + 1 tall, and ends above
        // the bottom strip, which is levelCount tall. For example, a 208-pixel screen with
        // gridWidth 30 and levelCount 20 gives clipY 31 and clipHeight 157.
        viewport.clipY = game.gridWidth + 1;
        viewport.clipWidth = game.screenSize.width;
        viewport.clipHeight = (game.screenSize.height - viewport.clipY) - SubwayScramble.levelCount;
        mode = 0;
        // Both strips must be drawn on the first paint.
        repaintAll = true;
        repaintBoard = true;
        // Held in an array of one element and advanced in update once per 1000 units of elapsed
        // time.
        counter = new int[1];
        leftIcon = new Sprite(1900);
        rightIcon = new Sprite(1901);
        cursorIndicator = Tile.loadChain(subwayScramble, 1902);
        crashSound = new SoundClip(subwayScramble, 1, 2003);
        readySound = new SoundClip(subwayScramble, 1, 2004);
        failSound = new SoundClip(subwayScramble, 1, 2005);
        levelDoneSound = new SoundClip(subwayScramble, 1, 2006);
        platformFullSound = new SoundClip(subwayScramble, 1, 2009);
        pickUpSounds = new SoundClip[2];
        pickUpSounds[0] = new SoundClip(subwayScramble, 1, 2010);
        pickUpSounds[1] = new SoundClip(subwayScramble, 1, 2011);
    }

    /**
     * Builds the board, reads the level's names and limits, and zeroes the per-level counters in
     * gameData. bonusScore is not reset here, so it carries over from earlier levels.
     */
    private void loadLevel() {
        // Masking with 1 keeps the index at 0 or 1 even for a negative random value, matching the
        // two-entry pickUpSounds.
        game.soundManager.play(pickUpSounds[(game.random.nextInt() >> 9) & 1]);
        board = null;
        spriteList = null;
        board = new LevelBoard(game, city, lineIndex, table);
        stationName = table.getLine(city * 12);
        otherStationName = table.getLine((city * 12 + 1) + lineIndex);
        // The move target is read as an unsigned byte, 0 to 255, while crashLimit is taken as
        // stored.
        moveLimit = board.levelData[2] & 255;
        crashLimit = board.levelData[3];
        stationLabel = stationName;
        otherStationLabel = otherStationName;
        // Zeroing these counters makes the win and loss checks in update start fresh for this
        // level.
        SubwayScramble.gameData.score = 0;
        SubwayScramble.gameData.collected = 0;
        SubwayScramble.gameData.crashes = 0;
        SubwayScramble.gameData.valueA = 0;
        SubwayScramble.gameData.valueB = 0;
        SubwayScramble.gameData.valueC = 0;
        SubwayScramble.gameData.valueD = 0;
    }

    /**
     * Advances the level by i units of elapsed time. Before the level is ready it performs one
     * build step per call. The score, collected count, crash count and mode are captured first and
     * compared at the end to decide which strips need a repaint.
     */
    public final void update(int i) {
        int i2 = SubwayScramble.gameData.score;
        int i3 = SubwayScramble.gameData.collected;
        byte b = SubwayScramble.gameData.crashes;
        int i4 = mode;
        // z records whether a selected switch is active in menu state 0. If that turns false
        // during this call, the bottom strip is redrawn so the soft key label can change.
        boolean z = false;
        if (board != null && SubwayScramble.gameData.menuChoice == 0 && board.activeTrain != null && board.activeTrain.kind == 2 && ((Switch) board.activeTrain).active) {
            z = true;
        }
        this.tickAccum += i;
        // At most one carry per call. With tickAccum at 950 and i at 80, the sum 1030 becomes 30,
        // counter goes up by one and the top strip is redrawn.
        if (this.tickAccum > 1000) {
            this.tickAccum %= 1000;
            counter[0]++;
            repaintAll = true;
        }
        // One-element holder that lets onAttach replace the queue head. It is loaded from
        // spriteHead before each call and copied back after.
        DrawNode[] drawNodeArr = new DrawNode[1];
        // Once setupStep reaches 18 the level runs; until then the else branch performs one build
        // step.
        if (setupStep >= 18) {
            // Scene 1 scrolls towards the selection, scene 2 runs hudMenu (opened as the pause
            // menu) and scene 3 runs textMenu (which shows results).
            switch (game.sceneState) {
                case 1:
                    // scroll the view towards the selected object
                    if (board.activeTrain != null) {
                        // The view scrolls only when the object's screen position, x + offsetX, is
                        // more than 16 pixels from the viewport centre. It moves an eighth of the
                        // gap per call, so a gap of 80 lowers offsetX by 10. The same rule applies
                        // to y.
                        if ((board.activeTrain.x + viewport.offsetX) - ((viewport.clipWidth / 2) + viewport.clipX) > 16) {
                            viewport.offsetX -= ((board.activeTrain.x + viewport.offsetX) - ((viewport.clipWidth / 2) + viewport.clipX)) / 8;
                        }
                        if ((board.activeTrain.x + viewport.offsetX) - ((viewport.clipWidth / 2) + viewport.clipX) < -16) {
                            viewport.offsetX += (((viewport.clipWidth / 2) + viewport.clipX) - (board.activeTrain.x + viewport.offsetX)) / 8;
                        }
                        if ((board.activeTrain.y + viewport.offsetY) - ((viewport.clipHeight / 2) + viewport.clipY) > 16) {
                            viewport.offsetY -= ((board.activeTrain.y + viewport.offsetY) - ((viewport.clipHeight / 2) + viewport.clipY)) / 8;
                        }
                        if ((board.activeTrain.y + viewport.offsetY) - ((viewport.clipHeight / 2) + viewport.clipY) < -16) {
                            viewport.offsetY += (((viewport.clipHeight / 2) + viewport.clipY) - (board.activeTrain.y + viewport.offsetY)) / 8;
                            break;
                        }
                    }
                    break;
                case 2:
                    // The menu runs with stripsShown and repaintAll set, so the strips are drawn
                    // around it on each paint.
                    hudMenu.update(i);
                    repaintAll = true;
                    SubwayScramble.stripsShown = true;
                    break;
                case 3:
                    textMenu.update(i);
                    break;
            }
            drawNodeArr[0] = spriteHead;
            // Template 0 goes into the queue first on every call, at a fixed position of -288,
            // -288.
            sprites[0].onAttach(drawNodeArr, -288, -288, i);
            spriteHead = drawNodeArr[0];
            DrawNode drawNode = spriteList;
            while (drawNode != null) {
                // Marks the selected object as it is queued.
                if (drawNode == board.activeTrain) {
                    drawNode.highlighted = true;
                }
                drawNodeArr[0] = spriteHead;
                // Switches (kind 2) are queued only during play and are left out of the queue in
                // the menu scenes.
                if (game.sceneState == 1 || drawNode.kind != 2) {
                    drawNode.onAttach(drawNodeArr, 0, 0, i);
                }
                spriteHead = drawNodeArr[0];
                drawNode = drawNode.listNext;
            }
            // Marker handling runs only when the board has markers, which also keeps the modulo by
            // markerCount below from dividing by zero.
            if (board.markerCount > 0) {
                // The bonus timer counts on from the 3000 set by collectTile and ends the bonus
                // once it passes 5000.
                if (bonusActive) {
                    bonusTimer += i;
                    if (bonusTimer > 5000) {
                        bonusActive = false;
                    }
                }
                DrawNode drawNode2 = board.markers;
                int i5 = 0;
                // Markers are shown and counted only when template 12 has variants. A marker with
                // state 0 is idle and is skipped.
                if (sprites[12].variant > 0) {
                    while (drawNode2 != null) {
                        if (((Pulse) drawNode2).state != 0) {
                            i5++;
                            drawNodeArr[0] = spriteHead;
                            drawNode2.onAttach(drawNodeArr, 0, 0, i);
                            spriteHead = drawNodeArr[0];
                        }
                        drawNode2 = drawNode2.next;
                    }
                }
                this.crossingCount = i5;
                // Accumulated separately from tickAccum, so spawn checks do not line up with the
                // counter ticks.
                spawnTimer += i;
                // At most one spawn attempt per 1000 units, and only while fewer than two markers
                // show and there are templates to pick from.
                if (spawnTimer > 1000) {
                    spawnTimer = 0;
                    if (this.crossingCount < 2 && sprites[12].variant > 0) {
                        int nextInt = game.random.nextInt();
                        // For levelData[7] from 0 to 512, each check spawns with a chance of
                        // levelData[7] in 512. With levelData[7] at 128 and nextInt & 511 equal to
                        // 100, it spawns.
                        if (board.levelData[7] > (nextInt & 511)) {
                            // The low byte of the same random value picks the marker. Continuing
                            // the example, 100 % 3 is 1, so with three markers the loop steps once
                            // and lands on the second.
                            int i6 = (nextInt & 255) % board.markerCount;
                            DrawNode drawNode3 = board.markers;
                            DrawNode drawNode4;
                            while (true) {
                                drawNode4 = drawNode3;
                                int i7 = i6;
                                i6 = i7 - 1;
                                if (i7 <= 0) {
                                    break;
                                }
                                drawNode3 = drawNode4.next;
                            }
                            // A marker that is already visible is left alone, and this check
                            // passes without a spawn.
                            if (((Pulse) drawNode4).state == 0) {
                                // The next byte of the random value picks a template: 7 % 12 keeps
                                // 7. Any index below 5 becomes the city index, so of templates 0
                                // to 4 only the current city's can appear.
                                int i8 = (nextInt >> 8) & 255;
                                int i9 = i8 % sprites[12].variant;
                                if (i9 < 5) {
                                    i9 = city;
                                }
                                DrawNode drawNode5 = sprites[12];
                                // Walks i9 steps along the chain that starts at sprites[12], so
                                // index 0 is sprites[12] itself. It then copies that template into
                                // the idle marker and counts it as shown.
                                while (true) {
                                    Pulse tile = (Pulse) drawNode5;
                                    int i10 = i9;
                                    i9 = i10 - 1;
                                    if (i10 <= 0) {
                                        ((Pulse) drawNode4).initFrom(tile);
                                        this.crossingCount++;
                                        break;
                                    } else {
                                        drawNode5 = tile.next;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Result checks run only during play, in this order. Reaching the move target wins
            // even if the crash limit was reached on the same call.
            if (game.sceneState == 1) {
                if (this.moveLimit - SubwayScramble.gameData.collected <= 0) {
                    // The score target is an unsigned 16-bit value, low byte levelData[4] and high
                    // byte levelData[5], times 10. Bytes 244 and 1 give 500, so 5000 points earn
                    // flag 1.
                    if (SubwayScramble.gameData.score >= 10 * (((board.levelData[5] & 255)*256) + (board.levelData[4] & 255))) {
                        short[] sArr = SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]];
                        int i11 = SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty];
                        sArr[i11] = (short) (sArr[i11] | 1);
                    }
                    // Flag 2 marks a level finished without crashes. Flag 4, set just below, marks
                    // it finished at all.
                    if (SubwayScramble.gameData.crashes == 0) {
                        short[] sArr2 = SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]];
                        int i12 = SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty];
                        sArr2[i12] = (short) (sArr2[i12] | 2);
                    }
                    short[] sArr3 = SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]];
                    int i13 = SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty];
                    sArr3[i13] = (short) (sArr3[i13] | 4);
                    // Progress is stored before the result scene is requested through pendingState
                    // 3.
                    SubwayScramble.gameData.finishLevel();
                    SubwayScramble.gameData.storeProgress();
                    game.pendingState = 3;
                    SubwayScramble.stripsShown = true;
                    // A city message shows only at stage 9 or later, when this is world 4 or the
                    // next world has a route. Otherwise, at stage 9 or later "Last Level" shows
                    // unless visited equals 3, and "Level Done" shows in every other case.
                    if (SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty] < 9 || (SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty] != 4 && (SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty] >= 4 || !SubwayScramble.gameData.hasRoute(SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty] + 1)))) {
                        if (SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty] < 9 || SubwayScramble.gameData.visited[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]] == 3) {
                            this.textMenu.openMenu("Level Done", 4);
                        } else {
                            this.textMenu.openMenu("Last Level", 4);
                        }
                    } else {
                        switch (SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]) {
                            case 0:
                                this.textMenu.openMenu("New York Done", 4);
                                break;
                            case 1:
                                this.textMenu.openMenu("London Done", 4);
                                break;
                            case 2:
                                this.textMenu.openMenu("Paris Done", 4);
                                break;
                            case 3:
                                this.textMenu.openMenu("Moscow Done", 4);
                                break;
                            case 4:
                                this.textMenu.openMenu("Seoul Done", 4);
                                break;
                        }
                    }
                    game.soundManager.play(levelDoneSound);
                } else if (this.crashLimit - SubwayScramble.gameData.crashes <= 0) {
                    // Losing returns early and skips the repaint checks at the end, so both flags
                    // are set here.
                    game.pendingState = 3;
                    this.textMenu.openMenu("Too Many Crashes", 4);
                    game.soundManager.play(failSound);
                    repaintAll = true;
                    repaintBoard = true;
                    return;
                } else {
                    // Counts completed platforms. The level fails when more than half are
                    // completed: 3 of 5 fails, since 5 / 2 is 2.
                    int i14 = 0;
                    for (int i15 = 0; i15 < board.platformCount; i15++) {
                        if (board.platforms[i15].completed) {
                            i14++;
                        }
                    }
                    if (i14 > board.platformCount / 2) {
                        game.pendingState = 3;
                        this.textMenu.openMenu("Stations Overflowed", 4);
                        game.soundManager.play(failSound);
                        repaintAll = true;
                        repaintBoard = true;
                        SubwayScramble.stripsShown = true;
                        return;
                    }
                }
            }
        } else {
            // the level is built one step per frame
            if (setupStep < 0) {
                // The first call only loads the level and makes no sprite, so setupStep goes from
                // -1 to 0.
                loadLevel();
            } else {
                drawNodeArr[0] = spriteList;
                // Step k creates template k. spriteList is cleared afterwards, so loadObjects at
                // step 18 starts from an empty list.
                sprites[setupStep] = DrawNode.create(setupStep, drawNodeArr, board);
                spriteList = null;
            }
            setupStep++;
            // Reached after 19 build calls: one for loadLevel and 18 for the templates. The
            // objects are then linked into spriteList, the ready sound plays, both strips are
            // marked and the first soft key becomes PAUSE.
            if (setupStep == 18) {
                DrawNode[] drawNodeArr2 = new DrawNode[1];
                drawNodeArr2[0] = spriteList;
                board.loadObjects(drawNodeArr2, sprites);
                spriteList = drawNodeArr2[0];
                game.soundManager.play(readySound);
                markDirty();
                game.gameCanvas.setSoftKeyLabels("PAUSE", " ", 0);
            }
        }
        // A change to any counter, or any scene other than play, redraws the top strip.
        if (i2 != SubwayScramble.gameData.score || i3 != SubwayScramble.gameData.collected || b != SubwayScramble.gameData.crashes || game.sceneState != 1) {
            repaintAll = true;
        }
        // A change to the score or mode, or any scene other than play, redraws the bottom strip.
        if (i2 != SubwayScramble.gameData.score || i4 != mode || game.sceneState != 1) {
            repaintBoard = true;
        }
        // Redraws the bottom strip when the selected switch has stopped being active during this
        // call, or the selection or menu state has changed away from it.
        if (z && (board == null || SubwayScramble.gameData.menuChoice != 0 || board.activeTrain == null || board.activeTrain.kind != 2 || !((Switch) board.activeTrain).active)) {
            repaintBoard = true;
        }
    }

    /**
     * Draws one frame. The strips are redrawn only when their flags ask for it or a flash is
     * running, and only while stripsShown is set. Once the level is ready, the queued nodes are
     * drawn on every call.
     */
    public final void paint(Graphics graphics) {
        viewport.graphics = graphics;
        // i is the city's fill colour and i2 its accent colour. A city outside 0 to 4, including
        // -1, keeps the city 0 pair.
        int i = 2318772;
        int i2 = 10079743;
        switch (city) {
            case 0:
                i = 2318772;
                i2 = 10079743;
                break;
            case 1:
                i = 3767887;
                i2 = 9895834;
                break;
            case 2:
                i = 8153670;
                i2 = 13421720;
                break;
            case 3:
                i = 12468247;
                i2 = 16751206;
                break;
            case 4:
                i = 6641824;
                i2 = 13421822;
                break;
        }
        int i3 = i2;
        // A running flash forces the top strip to be redrawn on every call, not only when
        // repaintAll is set.
        if ((repaintAll || flashTimer > 0) && SubwayScramble.stripsShown) {
            repaintAll = false;
            graphics.setClip(0, 0, game.screenSize.width, game.screenSize.height);
            graphics.setColor(i);
            graphics.fillRoundRect(0, 0, game.screenSize.width, game.gridWidth + 1, 8, 8);
            graphics.setColor(i3);
            graphics.drawRoundRect(0, 0, game.screenSize.width, game.gridWidth + 2, 8, 8);
            if (game.sceneState != 3) {
                // The icons and counters appear only once the level is built. The font spacing is
                // widened by one for them and restored afterwards.
                if (isReady()) {
                    int i4 = game.primaryImages.spacing;
                    game.primaryImages.spacing = i4 + 1;
                    if (game.sceneState != 2) {
                        graphics.setClip(4, game.gridWidth / 2, leftIcon.width, leftIcon.height);
                        graphics.drawImage(leftIcon.image, 4, game.gridWidth / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, game.screenSize.height - SubwayScramble.levelCount, game.screenSize.width, SubwayScramble.levelCount + 1);
                    // Shows the remaining crashes, clamped at 0 so an overshoot never prints a
                    // negative number.
                    if (this.crashLimit - SubwayScramble.gameData.crashes < 0) {
                        game.primaryImages.drawString(graphics, viewport.clipWidth - 2, 0, "0", 12);
                    } else {
                        game.primaryImages.drawString(graphics, viewport.clipWidth - 2, 0, "" + (this.crashLimit - SubwayScramble.gameData.crashes), 12);
                    }
                    // Shows the remaining moves, clamped at 0 in the same way.
                    if (this.moveLimit - SubwayScramble.gameData.collected < 0) {
                        game.primaryImages.drawString(graphics, 2, 0, "0", 9);
                    } else {
                        game.primaryImages.drawString(graphics, 2, 0, "" + (this.moveLimit - SubwayScramble.gameData.collected), 9);
                    }
                    if (game.sceneState != 2) {
                        graphics.setClip(viewport.clipWidth - rightIcon.width - 2, game.gridWidth / 2, rightIcon.width, rightIcon.height);
                        graphics.drawImage(rightIcon.image, viewport.clipWidth - rightIcon.width - 2, game.gridWidth / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, game.screenSize.height - SubwayScramble.levelCount, game.screenSize.width, SubwayScramble.levelCount + 1);
                    game.primaryImages.spacing = i4;
                }
                game.primaryImages.drawString(graphics, game.screenSize.width / 2, 0, stationLabel, 10);
                // The second line shows the pause menu title while paused and the second name
                // otherwise.
                if (game.sceneState == 2) {
                    game.secondaryImages.drawString(graphics, game.screenSize.width / 2, game.gridWidth / 2, hudMenu.title, 10);
                } else {
                    game.secondaryImages.drawString(graphics, game.screenSize.width / 2, game.gridWidth / 2, otherStationLabel, 10);
                }
            } else {
                // In the result scene, the top line shows the text menu title in place of the
                // first name.
                game.primaryImages.drawString(graphics, game.screenSize.width / 2, 0, textMenu.title, 10);
                game.secondaryImages.drawString(graphics, game.screenSize.width / 2, game.gridWidth / 2, otherStationLabel, 10);
            }
            graphics.setClip(0, 0, game.screenSize.width, game.screenSize.height);
        }
        // Until setupStep reaches 18, the playfield shows the LOADING box and a progress bar, and
        // the method returns before any queued node is drawn.
        if (!isReady()) {
            graphics.setClip(0, 0, game.screenSize.width, game.screenSize.height);
            graphics.setColor(i3);
            graphics.fillRoundRect(viewport.clipX, viewport.clipY, viewport.clipWidth, game.screenSize.height - viewport.clipY, 8, 8);
            graphics.setColor(i);
            graphics.drawRoundRect(viewport.clipX, viewport.clipY, viewport.clipWidth - 1, game.screenSize.height - viewport.clipY, 8, 8);
            int stringWidth = game.primaryImages.stringWidth("LOADING");
            int i5 = game.primaryImages.maxHeight;
            graphics.setColor(i);
            graphics.fillRoundRect((viewport.clipWidth / 2) - (stringWidth/2) - 10, (viewport.clipHeight / 2) - (i5/2) - 4, stringWidth + 20, i5 + 8, 8, 8);
            graphics.setColor(0);
            graphics.drawRoundRect((viewport.clipWidth / 2) - (stringWidth/2) - 10, (viewport.clipHeight / 2) - (i5/2) - 4, stringWidth + 18, i5 + 6, 8, 8);
            game.primaryImages.drawString(graphics, viewport.clipWidth / 2, viewport.clipHeight / 2, "LOADING", 18);
            graphics.setClip(0, 0, game.screenSize.width, game.screenSize.height);
            // loading progress bar
            graphics.setColor(i);
            // The bar's width is four fifths of clipWidth scaled by setupStep / 18. With clipWidth
            // 176 and setupStep 9, 176 * 4 * 9 / 5 / 18 gives 70 out of a full 140.
            graphics.fillRoundRect(viewport.clipWidth / 10, viewport.clipY + viewport.clipHeight - viewport.clipHeight / 5, ((viewport.clipWidth * 4) * setupStep) / 5 / 18, 10, 8, 8);
            graphics.setColor(i3);
            graphics.drawRoundRect(viewport.clipWidth / 10, viewport.clipY + viewport.clipHeight - viewport.clipHeight / 5, ((viewport.clipWidth * 4) * setupStep) / 5 / 18, 10, 8, 8);
            graphics.setColor(i);
            graphics.drawRoundRect(viewport.clipWidth / 10, viewport.clipY + viewport.clipHeight - viewport.clipHeight / 5, (viewport.clipWidth * 4) / 5, 10, 8, 8);
            return;
        }
        // With the strips hidden, nodes are drawn over the whole screen through a temporary
        // context that copies the viewport's scroll offsets.
        DrawContext paintContext = !SubwayScramble.stripsShown ? new DrawContext() : viewport;
        if (!SubwayScramble.stripsShown) {
            paintContext.clipX = 0;
            paintContext.clipY = 0;
            paintContext.clipWidth = game.screenSize.width;
            paintContext.clipHeight = game.screenSize.height;
            paintContext.graphics = graphics;
            paintContext.offsetX = viewport.offsetX;
            paintContext.offsetY = viewport.offsetY;
        }
        graphics.setClip(paintContext.clipX, paintContext.clipY, paintContext.clipWidth, paintContext.clipHeight);
        // draw the queued nodes and empty the queue
        while (spriteHead != null) {
            spriteHead.draw(paintContext);
            DrawNode drawNode2 = spriteHead.drawNext;
            // Clearing drawNext unlinks each node, so update can queue it again on the next call.
            spriteHead.drawNext = null;
            spriteHead = drawNode2;
        }
        // Bottom strip: background, white separator line, the score near the right edge, then the
        // scene's content.
        if ((repaintBoard || flashTimer > 0) && SubwayScramble.stripsShown) {
            repaintBoard = false;
            graphics.setClip(0, game.screenSize.height - SubwayScramble.levelCount, game.screenSize.width, SubwayScramble.levelCount + 1);
            graphics.setColor(i);
            graphics.fillRect(0, game.screenSize.height - SubwayScramble.levelCount, game.screenSize.width, SubwayScramble.levelCount + 1);
            graphics.setColor(16777215);
            graphics.drawLine(0, (game.screenSize.height - SubwayScramble.levelCount) - 1, game.screenSize.width, (game.screenSize.height - SubwayScramble.levelCount) - 1);
            graphics.setClip(0, 0, game.screenSize.width, game.screenSize.height);
            int i6 = game.primaryImages.spacing;
            game.primaryImages.spacing = i6 + 1;
            game.primaryImages.drawString(graphics, game.screenSize.width - 4, game.screenSize.height - 2, "" + SubwayScramble.gameData.score, 36);
            game.primaryImages.spacing = i6;
            graphics.setColor(0);
            switch (game.sceneState) {
                case 1:
                    // In play the second soft key stays blank, except for the REVERSE case below.
                    if (SubwayScramble.gameData.menuChoice != 0) {
                        game.gameCanvas.setSoftKeyLabels(null, " ", 0);
                        break;
                    } else {
                        // "REVERSE" is offered only for a selected switch that is not active,
                        // which is when that key starts it reversed.
                        if (board.activeTrain == null || board.activeTrain.kind != 2 || ((Switch) board.activeTrain).active) {
                            game.gameCanvas.setSoftKeyLabels(null, " ", 0);
                        } else {
                            game.gameCanvas.setSoftKeyLabels(null, "REVERSE", 0);
                        }
                        break;
                    }
                case 2:
                    hudMenu.paint(graphics);
                    break;
                case 3:
                    textMenu.paint(graphics);
                    break;
            }
            // The mode cursor is centred in the bottom strip; mode 0 draws none. The viewport clip
            // is widened to the whole screen for it and restored after. The offsets are subtracted
            // because this class maps a position to the screen as x plus offset.
            if (game.sceneState == 1) {
                int i8 = viewport.clipX;
                int i9 = viewport.clipY;
                int i10 = viewport.clipWidth;
                int i11 = viewport.clipHeight;
                viewport.clipX = 0;
                viewport.clipY = 0;
                viewport.clipWidth = game.screenSize.width;
                viewport.clipHeight = game.screenSize.height;
                switch (mode) {
                    case 1:
                        ((Tile) cursorIndicator.next).x = (game.screenSize.width / 2) - (((Tile) cursorIndicator.next).clipWidth/ 2) - viewport.offsetX;
                        ((Tile) cursorIndicator.next).y = ((game.screenSize.height - SubwayScramble.levelCount) + ((SubwayScramble.levelCount - ((Tile) cursorIndicator.next).clipHeight) / 2)) - viewport.offsetY;
                        ((Tile) cursorIndicator.next).draw(viewport);
                        break;
                    case 2:
                        cursorIndicator.x = (game.screenSize.width / 2) - (cursorIndicator.clipWidth/ 2) - viewport.offsetX;
                        cursorIndicator.y = ((game.screenSize.height - SubwayScramble.levelCount) + ((SubwayScramble.levelCount - cursorIndicator.clipHeight) / 2)) - viewport.offsetY;
                        cursorIndicator.draw(viewport);
                        break;
                    case 3:
                        ((Tile) cursorIndicator.next.next).x = (game.screenSize.width / 2) - (((Tile) cursorIndicator.next.next).clipWidth/ 2) - viewport.offsetX;
                        ((Tile) cursorIndicator.next.next).y = ((game.screenSize.height - SubwayScramble.levelCount) + ((SubwayScramble.levelCount - ((Tile) cursorIndicator.next.next).clipHeight) / 2)) - viewport.offsetY;
                        ((Tile) cursorIndicator.next.next).draw(viewport);
                        break;
                }
                viewport.clipX = i8;
                viewport.clipY = i9;
                viewport.clipWidth = i10;
                viewport.clipHeight = i11;
            }
        }
        if (game.sceneState == 1) {
            if (flashTimer > 0) {
                // blinking crash marker
                int mod = (tickAccum >> 7) & 1;
                // mod flips every 128 units of tickAccum, and flashTimer drops once each time its
                // parity differs from mod. From 6 with mod 1 it becomes 5, then 4 once mod returns
                // to 0.
                if (((flashTimer & 1) ^ mod) != 0) {
                    flashTimer--;
                }
                if (mod != 0) {
                    // The red box is sized from rightIcon's width and leftIcon's height and
                    // centred on the crash point in screen coordinates.
                    graphics.setClip((flashX + viewport.offsetX) - (rightIcon.width / 2) - 2, (flashY + viewport.offsetY) - (rightIcon.height / 2) - 2, rightIcon.width + 5, leftIcon.height + 5);
                    graphics.setColor(16711680);
                    graphics.fillRoundRect((flashX + viewport.offsetX) - (rightIcon.width / 2) - 2, (flashY + viewport.offsetY) - (rightIcon.height / 2) - 2, rightIcon.width + 4, leftIcon.height + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect((flashX + viewport.offsetX) - (rightIcon.width / 2) - 2, (flashY + viewport.offsetY) - (rightIcon.height / 2) - 2, rightIcon.width + 4, leftIcon.height + 4, 8, 8);
                    graphics.drawImage(rightIcon.image, (flashX + viewport.offsetX) - (rightIcon.width / 2), (flashY + viewport.offsetY) - (rightIcon.height / 2), Graphics.TOP | Graphics.LEFT);
                    return;
                }
                return;
            }
            return;
        }
        // Leaving play cancels any flash.
        flashTimer = 0;
    }

    /**
     * True once all 18 setup steps are done. Before loadLevel runs, board is still null.
     */
    public final boolean isReady() {
        return setupStep >= 18;
    }

    /**
     * Requests both strips on the next paint.
     */
    private void markDirty() {
        repaintAll = true;
        repaintBoard = true;
    }

    /**
     * Asks the board for a target in direction i (0, 2, 4 or 6 from onKey) within the current
     * mode. The search starts from the selected position, or from 0, 0 when nothing is selected.
     */
    private void applyRoute(int i) {
        if (board.activeTrain != null) {
            board.findBestTarget(mode, board.selectedX, board.selectedY, i);
        } else {
            board.findBestTarget(mode, 0, 0, i);
        }
    }

    /**
     * Acts on the selected object only during play and while no result scene is pending: a switch
     * starts, a kind-10 object flips and a kind-14 object turns around.
     */
    private void confirmMove() {
        if (game.sceneState == 1 && game.pendingState != 3) {
            if (board.activeTrain != null) {
                switch (board.activeTrain.kind) {
                    case 2:
                        // In state 0 this always starts it forward. In other states it keeps its
                        // direction: forward starts it forward, backward starts it reversed.
                        if (SubwayScramble.gameData.menuChoice != 0) {
                            if (((Switch) board.activeTrain).forward) {
                                ((Switch) board.activeTrain).startForward();
                                break;
                            } else {
                                ((Switch) board.activeTrain).startReversed();
                                break;
                            }
                        } else {
                            ((Switch) board.activeTrain).startForward();
                            break;
                        }
                    case 10:
                        ((TreeNode) board.activeTrain).flip();
                        break;
                    case 14:
                        // A kind-14 object turns only when findTrainAt reports nothing at its
                        // cell. After it turns, every train whose junction was this object drops
                        // that reference, as do its middle and rear cars.
                        if (board.findTrainAt(((Train) board.activeTrain).col, ((Train) board.activeTrain).row, null) == null) {
                            ((Train) board.activeTrain).turnAround();
                            for (int i = 0; i < board.trainCount; i++) {
                                if (board.trains[i].junction == board.activeTrain) {
                                    board.trains[i].junction = null;
                                    board.trains[i].middleCar.junction = null;
                                    board.trains[i].rearCar.junction = null;
                                }
                            }
                            break;
                        } else {
                            return;
                        }
                }
            }
        }
    }

    /**
     * Moves the selection forward. In mode 0 it cycles through trains, then junctions if there are
     * any, then platforms, then back to trains. Modes 1 to 3 wrap within their own array, and a
     * selection of another kind jumps to that array's first entry.
     */
    private void selectNextSprite() {
        switch (mode) {
            case 0: {
                if (board.activeTrain == null) {
                    board.activeTrain = board.trains[0];
                    return;
                }
                switch (board.activeTrain.kind) {
                    case 2: {
                        int i2 = 0;
                        // If the selection is not found, the loop ends with i2 equal to trainCount
                        // rather than -1, and nothing changes. -1 marks the wrap from the last
                        // train.
                        while (i2 < board.trainCount) {
                            if (board.trains[i2] != board.activeTrain) {
                                i2++;
                                continue;
                            }
                            if (i2 < board.trainCount - 1) {
                                board.activeTrain = board.trains[i2 + 1];
                            } else {
                                i2 = -1;
                            }
                            break;
                        }
                        if (i2 < 0) {
                            if (board.junctionCount > 0) {
                                board.activeTrain = board.junctions[0];
                            } else {
                                board.activeTrain = board.platforms[0];
                            }
                        }
                        return;
                    }
                    case 10: {
                        int i3 = 0;
                        while (i3 < board.platformCount) {
                            if (board.platforms[i3] != board.activeTrain) {
                                i3++;
                                continue;
                            }
                            if (i3 < board.platformCount - 1) {
                                board.activeTrain = board.platforms[i3 + 1];
                            } else {
                                i3 = -1;
                            }
                            break;
                        }
                        if (i3 < 0) {
                            board.activeTrain = board.trains[0];
                        }
                        return;
                    }
                    case 14: {
                        int i4 = 0;
                        while (i4 < board.junctionCount) {
                            if (board.junctions[i4] != board.activeTrain) {
                                i4++;
                                continue;
                            }
                            if (i4 < board.junctionCount - 1) {
                                board.activeTrain = board.junctions[i4 + 1];
                            } else {
                                i4 = -1;
                            }
                            break;
                        }
                        if (i4 < 0) {
                            board.activeTrain = board.platforms[0];
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            case 1:
                // From train i the next is (i + 1) % trainCount, so the last of three trains wraps
                // to index 0.
                if (board.activeTrain != null && board.activeTrain.kind == 2) {
                    for (int i5 = 0; i5 < board.trainCount; i5++) {
                        if (board.trains[i5] == board.activeTrain) {
                            board.activeTrain = board.trains[(i5 + 1) % board.trainCount];
                            return;
                        }
                    }
                    return;
                }
                board.activeTrain = board.trains[0];
                return;
            case 2:
                // Selecting a junction assumes junctions[0] exists. onKey enters mode 2 only when
                // junctionCount is positive.
                if (board.activeTrain == null || board.activeTrain.kind != 14) {
                    board.activeTrain = board.junctions[0];
                    return;
                }
                for (int i6 = 0; i6 < board.junctionCount; i6++) {
                    if (board.junctions[i6] == board.activeTrain) {
                        board.activeTrain = board.junctions[(i6 + 1) % board.junctionCount];
                        return;
                    }
                }
                return;
            case 3:
                if (board.activeTrain == null || board.activeTrain.kind != 10) {
                    board.activeTrain = board.platforms[0];
                    return;
                }
                for (int i7 = 0; i7 < board.platformCount; i7++) {
                    if (board.platforms[i7] == board.activeTrain) {
                        board.activeTrain = board.platforms[(i7 + 1) % board.platformCount];
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Moves the selection back. In mode 0 it goes from trains to platforms, from platforms to
     * junctions (or to trains when there are none) and from junctions to trains. In modes 1 to 3,
     * index 0 wraps to the last entry.
     */
    private void selectPrevSprite() {
        switch (mode) {
            case 0: {
                if (board.activeTrain == null) {
                    // With nothing selected, mode 0 starts from the last train.
                    board.activeTrain = board.trains[board.trainCount - 1];
                    return;
                }
                switch (board.activeTrain.kind) {
                    case 2: {
                        int i2 = 0;
                        while (i2 < board.trainCount) {
                            if (board.trains[i2] != board.activeTrain) {
                                i2++;
                                continue;
                            }
                            if (i2 > 0) {
                                board.activeTrain = board.trains[i2 - 1];
                            } else {
                                i2 = -1;
                            }
                            break;
                        }
                        if (i2 < 0) {
                            board.activeTrain = board.platforms[board.platformCount - 1];
                        }
                        return;
                    }
                    case 10: {
                        int i3 = 0;
                        while (i3 < board.platformCount) {
                            if (board.platforms[i3] != board.activeTrain) {
                                i3++;
                                continue;
                            }
                            if (i3 > 0) {
                                board.activeTrain = board.platforms[i3 - 1];
                            } else {
                                i3 = -1;
                            }
                            break;
                        }
                        if (i3 < 0) {
                            if (board.junctionCount > 0) {
                                board.activeTrain = board.junctions[board.junctionCount - 1];
                            } else {
                                board.activeTrain = board.trains[board.trainCount - 1];
                            }
                        }
                        return;
                    }
                    case 14: {
                        int i4 = 0;
                        while (i4 < board.junctionCount) {
                            if (board.junctions[i4] != board.activeTrain) {
                                i4++;
                                continue;
                            }
                            if (i4 > 0) {
                                board.activeTrain = board.junctions[i4 - 1];
                            } else {
                                i4 = -1;
                            }
                            break;
                        }
                        if (i4 < 0) {
                            board.activeTrain = board.trains[board.trainCount - 1];
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            case 1:
                if (board.activeTrain != null && board.activeTrain.kind == 2) {
                    for (int i5 = 0; i5 < board.trainCount; i5++) {
                        if (board.trains[i5] == board.activeTrain) {
                            // Stepping back from index 0 wraps to trainCount - 1.
                            int i6 = i5 - 1;
                            if (i6 < 0) {
                                i6 = board.trainCount - 1;
                            }
                            board.activeTrain = board.trains[i6];
                            return;
                        }
                    }
                    return;
                }
                // A selection that is not a train jumps to the first train, not the last.
                board.activeTrain = board.trains[0];
                return;
            case 2:
                if (board.activeTrain == null || board.activeTrain.kind != 14) {
                    board.activeTrain = board.junctions[0];
                    return;
                }
                for (int i7 = 0; i7 < board.junctionCount; i7++) {
                    if (board.junctions[i7] == board.activeTrain) {
                        int i8 = i7 - 1;
                        if (i8 < 0) {
                            i8 = board.junctionCount - 1;
                        }
                        board.activeTrain = board.junctions[i8];
                        return;
                    }
                }
                return;
            case 3:
                if (board.activeTrain == null || board.activeTrain.kind != 10) {
                    board.activeTrain = board.platforms[0];
                    return;
                }
                for (int i9 = 0; i9 < board.platformCount; i9++) {
                    if (board.platforms[i9] == board.activeTrain) {
                        int i10 = i9 - 1;
                        if (i10 < 0) {
                            i10 = board.platformCount - 1;
                        }
                        board.activeTrain = board.platforms[i10];
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Key 1 toggles between play and the pause menu, and leaves a result scene for state 0. Key 2
     * starts the selected train reversed, only in play with state 0.
     */
    private void handleMenuKey(int i) {
        switch (i) {
            case 1:
                switch (game.sceneState) {
                    case 1:
                        game.pendingState = 2;
                        hudMenu.openMenu("Pause Menu", 4);
                        return;
                    case 2:
                        game.pendingState = 1;
                        return;
                    case 3:
                        game.pendingState = 0;
                        return;
                }
                return;
            case 2:
                if (game.sceneState != 1 || SubwayScramble.gameData.menuChoice != 0 || board.activeTrain == null || board.activeTrain.kind != 2) {
                    return;
                }
                ((Switch) board.activeTrain).startReversed();
                return;
        }
    }

    /**
     * tick always runs first. Result 3 empties slots 1 to 3 and adds the total as distance. Result
     * 2 collects half the items of each slot where cargoAt is negative.
     */
    public final void applyResult(TreeNode inputEvent, Switch train, int i, int i2) {
        SubwayScramble.gameData.tick(i2);
        if (i2 == 3) {
            int takeItems = inputEvent.takeItems(1) + inputEvent.takeItems(2) + inputEvent.takeItems(3);
            SubwayScramble.gameData.addDistance(takeItems);
        }
        if (i2 == 2) {
            for (int i3 = 0; i3 < 3; i3++) {
                // Slots are numbered 1 to 3; i3 runs from 0 to 2, so i3 + 1 names the slot.
                if (train.cargoAt(inputEvent, i3 + 1) < 0) {
                    SubwayScramble.gameData.collect(inputEvent.takeHalfItems(i3 + 1));
                }
            }
        }
    }

    /**
     * Static pass-through to popItem on the given node; it uses no LevelView state.
     */
    public static int readResult(TreeNode inputEvent, int i) {
        return inputEvent.popItem(i);
    }

    /**
     * Applies a picked-up marker by its type. A marker already at state 0 is ignored, so it can't
     * pay twice. Otherwise it plays a random pickup sound and goes idle, which also stops update
     * from queuing and counting it.
     */
    public final void collectTile(Pulse tile) {
        int i = tile.type;
        if (tile.state == 0) {
            return;
        }
        game.soundManager.play(pickUpSounds[(game.random.nextInt() >> 9) & 1]);
        tile.state = 0;
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Successive pickups of types 0 to 4 pay 100, 200, 300, 400, 500 and then 500
                // each, since growth stops once bonusScore reaches 500.
                if (bonusScore < 500) {
                    bonusScore += 100;
                }
                SubwayScramble.gameData.addScore(bonusScore);
                return;
            case 5:
                bonusActive = true;
                // Starting at 3000, the bonus lasts until update pushes bonusTimer past 5000.
                bonusTimer = 3000;
                return;
            case 6:
                SubwayScramble.gameData.addScore(-100);
                return;
            case 7:
                // Takes back one crash but never goes below zero, which keeps the remaining-crash
                // counter from rising above crashLimit.
                if (SubwayScramble.gameData.crashes > 0) {
                    SubwayScramble.gameData.crashes--;
                    return;
                }
                return;
            case 8:
                SubwayScramble.gameData.addScore(50);
                return;
            case 9:
                return;
            case 10:
                SubwayScramble.gameData.addScore(100);
                return;
            case 11:
                SubwayScramble.gameData.addScore(200);
                return;
            default:
                return;
        }
    }

    /**
     * Records a crash with sound and vibration, counts it in gameData for the next update's
     * crash-limit check, forces both strips and starts the flash.
     */
    public final void onCrash(Switch train) {
        game.soundManager.play(crashSound);
        SoundManager.vibrate(500);
        SubwayScramble.gameData.crashes++;
        repaintAll = true;
        repaintBoard = true;
        SubwayScramble.stripsShown = true;
        // Six decrements give three blinks in paint. The marker sits at the head when moving
        // forward, otherwise at the rear car.
        flashTimer = 6;
        if (train.forward) {
            flashX = train.head.x;
            flashY = train.head.y;
            return;
        }
        flashX = train.rearCar.x;
        flashY = train.rearCar.y;
    }

    /**
     * Every key marks the bottom strip for redraw. The digit keys set the mode and may step the
     * selection. Mode 2 is refused when there are no junctions. The second code steers routes in
     * state 0 and steps or rotates the selection otherwise.
     */
    public final void onKey(long j, long j2) {
        repaintBoard = true;
        // Digit keys work in keypad columns: 1, 4 and 7 pick mode 1, 2, 5 and 8 pick mode 2, and
        // 3, 6 and 9 pick mode 3. The top row steps forward, the middle row steps back and the
        // bottom row only sets the mode. 0 sets mode 0 without stepping.
        if (SubwayScramble.gameData.menuChoice == 0) {
            // The key code is narrowed to int. The game action in j2 is consulted only when j is
            // neither a digit nor the pound key.
            switch ((int) j) {
                case Canvas.KEY_POUND:
                    confirmMove();
                    return;
                case Canvas.KEY_NUM0:
                    mode = 0;
                    return;
                case Canvas.KEY_NUM1:
                    mode = 1;
                    selectNextSprite();
                    return;
                case Canvas.KEY_NUM2:
                    if (board.junctionCount > 0) {
                        mode = 2;
                        selectNextSprite();
                        return;
                    }
                    return;
                case Canvas.KEY_NUM3:
                    mode = 3;
                    selectNextSprite();
                    return;
                case Canvas.KEY_NUM4:
                    mode = 1;
                    selectPrevSprite();
                    return;
                case Canvas.KEY_NUM5:
                    if (board.junctionCount > 0) {
                        mode = 2;
                        selectPrevSprite();
                        return;
                    }
                    return;
                case Canvas.KEY_NUM6:
                    mode = 3;
                    selectPrevSprite();
                    return;
                case Canvas.KEY_NUM7:
                    mode = 1;
                    return;
                case Canvas.KEY_NUM8:
                    if (board.junctionCount > 0) {
                        mode = 2;
                        return;
                    }
                    return;
                case Canvas.KEY_NUM9:
                    mode = 3;
                    return;
                default:
                    switch ((int) j2) {
                        // UP, LEFT, RIGHT and DOWN map to route directions 0, 6, 2 and 4.
                        case Canvas.UP:
                            applyRoute(0);
                            return;
                        case Canvas.LEFT:
                            applyRoute(6);
                            return;
                        case Canvas.RIGHT:
                            applyRoute(2);
                            return;
                        case Canvas.DOWN:
                            applyRoute(4);
                            return;
                        case Canvas.FIRE:
                            confirmMove();
                            return;
                        case Canvas.GAME_A:
                            handleMenuKey(1);
                            return;
                        case Canvas.GAME_B:
                            handleMenuKey(2);
                            return;
                        default:
                            return;
                    }
            }
        } else {
            // Outside state 0 the digit and pound keys act the same. Only the directions differ:
            // UP and DOWN step the selection, and LEFT and RIGHT may rotate a switch.
            switch ((int) j) {
                case Canvas.KEY_POUND:
                    confirmMove();
                    return;
                case Canvas.KEY_NUM0:
                    mode = 0;
                    return;
                case Canvas.KEY_NUM1:
                    mode = 1;
                    selectNextSprite();
                    return;
                case Canvas.KEY_NUM2:
                    if (board.junctionCount > 0) {
                        mode = 2;
                        selectNextSprite();
                        return;
                    }
                    return;
                case Canvas.KEY_NUM3:
                    mode = 3;
                    selectNextSprite();
                    return;
                case Canvas.KEY_NUM4:
                    mode = 1;
                    selectPrevSprite();
                    return;
                case Canvas.KEY_NUM5:
                    if (board.junctionCount > 0) {
                        mode = 2;
                        selectPrevSprite();
                        return;
                    }
                    return;
                case Canvas.KEY_NUM6:
                    mode = 3;
                    selectPrevSprite();
                    return;
                case Canvas.KEY_NUM7:
                    mode = 1;
                    return;
                case Canvas.KEY_NUM8:
                    if (board.junctionCount > 0) {
                        mode = 2;
                        return;
                    }
                    return;
                case Canvas.KEY_NUM9:
                    mode = 3;
                    return;
                default:
                    switch ((int) j2) {
                        case Canvas.UP:
                            selectNextSprite();
                            return;
                        case Canvas.LEFT:
                            // Rotation applies only to a train that is not active. LEFT accepts
                            // facing 0 to 3, and RIGHT accepts facing 4 to 7.
                            if (board.activeTrain != null && board.activeTrain.kind == 2 && !((Switch) board.activeTrain).active && ((Switch) board.activeTrain).facing >= 0 && ((Switch) board.activeTrain).facing < 4) {
                                ((Switch) board.activeTrain).rotate();
                                return;
                            }
                            return;
                        case Canvas.RIGHT:
                            if (board.activeTrain != null && board.activeTrain.kind == 2 && !((Switch) board.activeTrain).active && ((Switch) board.activeTrain).facing >= 4 && ((Switch) board.activeTrain).facing <= 7) {
                                ((Switch) board.activeTrain).rotate();
                                return;
                            }
                            return;
                        case Canvas.DOWN:
                            selectPrevSprite();
                            return;
                        case Canvas.FIRE:
                            confirmMove();
                            return;
                        case Canvas.GAME_A:
                            handleMenuKey(1);
                            return;
                        case Canvas.GAME_B:
                            handleMenuKey(2);
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Handles keys while the pause menu is shown, marking both strips for redraw before routing
     * the key.
     */
    public final void onKeyReleased(long j, long j2) {
        repaintAll = true;
        repaintBoard = true;
        // GAME_A leaves the pause menu. All other keys go to the pause menu.
        if (j2 == Canvas.GAME_A) {
            handleMenuKey(1);
        } else {
            hudMenu.handleKey(j, j2);
        }
    }

    /**
     * Passes i to the pause menu's leaveScreen.
     */
    public final void routeMenu(int i) {
        hudMenu.leaveScreen(i);
    }

    /**
     * Handles keys in the result scene, marking both strips for redraw before routing the key.
     */
    public final void onMenuKey(long j, long j2) {
        repaintAll = true;
        repaintBoard = true;
        // GAME_A leaves the result scene. All other keys go to the text menu.
        if (j2 == Canvas.GAME_A) {
            handleMenuKey(1);
        } else {
            textMenu.handleKey(j, j2);
        }
    }
}
