package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

    // list sizes, item types and menu types
    final private static int MAX_ITEMS    = 16;
    final private static int MAX_OPTIONS  = 16;
    final private static int TYPE_LAUNCH    =  1;
    /**
     * Item type 4 and menu type 4 share a value but are compared in different fields, itemTypes
     * and menuType.
     */
    final private static int TYPE_QUIT      =  4;
    final private static int TYPE_MENU_SUB  =  4;
    final private static int TYPE_MENU_LVL  =  5;
    final private static int TYPE_MENU_CFG  =  6;
    final private static int TYPE_MENU_HELP  =  7;
    /**
     * The cursor skips separators. Their value holds a numeric command read by loadMenu and
     * update.
     */
    final private static int TYPE_SEPARATOR =  99;

    // menus
    public SubwayScramble game; // parent instance
    public Resource menuData; // resource file
    /**
     * itemTypes, itemLabels and itemValues are indexed by row and then option. itemCounts counts
     * options beyond slot 0, and itemCursors holds the shown option.
     */
    public int itemCount, itemCounts[], itemCursors[], itemTypes[][], visibleRows, scrollOffset, lastMenuIndex, cursor, menuIndex, menuType, savedMenuIndex, savedMenuType, redrawCountdown, frameTicks;
    public String title, itemLabels[][], itemValues[][], infoLine1, infoLine2;
    public Sprite header;
    // string table
    public Resource bounds;
    // custom menu
    public LayoutGroup customPainter;
    public DrawContext paintContext; // state tracker
    // custom graphics
    public boolean compactLayout;
    public int rectBounds[], shiftTimer;
    // audio clips
    public SoundClip stageListSound, cityListSound;
    // row holding the back item
    public int backItemIndex;

    // constructor
    public MenuScreen(SubwayScramble game) {
        this.game = game; // set parent instance
        menuIndex = 0; // set resource file number
        itemCount = 0; // set item count to none
        visibleRows = 0; // set visible item count to zero
        scrollOffset = 0; // set scroll cursor to zero
        // -1 matches no menu index, so the first update after menuData is set loads a menu.
        lastMenuIndex = -1; // as none are selected
        redrawCountdown = 2; // set redraw flag
        title = new String(); // set title to none
        itemCounts = new int[MAX_ITEMS];
        itemCursors = new int[MAX_ITEMS];
        itemTypes = new int[MAX_ITEMS][];
        itemLabels = new String[MAX_ITEMS][];
        itemValues = new String[MAX_ITEMS][];
        for (int index = 0; index < MAX_ITEMS; index++) { // start loop
            itemTypes[index] = new int[MAX_OPTIONS];
            itemLabels[index] = new String[MAX_OPTIONS];
            itemValues[index] = new String[MAX_OPTIONS];
            for (int underIndex = 0; underIndex < MAX_OPTIONS; underIndex++) { // start inner loop
                itemLabels[index][underIndex] = new String();
                itemValues[index][underIndex] = new String();
            } // fi stops inner loop
        } // fi stops loop
        stageListSound = null; // set clip to none
        cityListSound = null; // set clip to none
        infoLine1 = null; // set info to none
        infoLine2 = null; // set info to none
        header = null; // set sprite to none
        bounds = null; // set resource to none
        customPainter = null; // set ui to none
        paintContext = new DrawContext(); // create state tracker
        compactLayout = false; // set layout toggle
        rectBounds = new int[4]; // create bounds
    }

    // method to advance the menu state
    public void update(int delta) {
        if (menuData == null) return; // showing no menu
        if (menuIndex != lastMenuIndex) { // if selecting another
            loadMenu(); // carry out this call
            redrawCountdown = 2; // mark for update
        }
        // Bit 8 of the timer flips every 256 ticks, so XOR of the old and new values shows a
        // crossing in this step; e.g. 250 to 260 gives 0xFA ^ 0x104, which has 0x100 set. The
        // blink test in paint reads bit 9, which changes only when bit 8 does, so every blink
        // change gets a redraw while delta stays below 256.
        if (((frameTicks ^ (frameTicks + delta)) & 0x100) != 0) redrawCountdown = 2; // redraw when the blink phase changes
        frameTicks += delta; // add delta to timer
        paintContext.clipX = 0; // prepare canvas
        paintContext.clipY = game.gridHeight; // from grid
        paintContext.clipWidth = game.screenSize.width; // to side
        paintContext.clipHeight = game.screenSize.height; // to bottom
        // skip separators under the cursor
        while (itemTypes[cursor][itemCursors[cursor]] == TYPE_SEPARATOR) { // iterate until done
            // A separator whose value is above 99 can hold the cursor, so the skip stops here. The
            // value must parse as an int. If every row is a separator with a value of 99 or less,
            // this loop never ends.
            if (Integer.parseInt(itemValues[cursor][itemCursors[cursor]]) > 99) return;
            if (++cursor >= itemCount) cursor = 0; // progress then loop
        } // fi stops iteration
    } // fi thread finished

    // method to draw the menu
    public void paint(Graphics g) {
        if (menuData == null) return;
        // Each drawn pass lowers the countdown, so a value of 2 gives two full draws. At zero,
        // paint draws nothing.
        if (redrawCountdown != 0) {

            // check whether custom layout is in use
            if (customPainter != null) {

                // set canvas to top area
                g.setClip(0, 0, game.screenSize.width, game.gridHeight);

                // set graphics to header color
                g.setColor(0x2361b4);

                // draw fancy layout element
                g.fillRoundRect(0, 0, game.screenSize.width, game.gridHeight, 12, 12);

                // set graphics to white color
                g.setColor(0xffffff);

                // draw fancy layout element
                g.drawRoundRect(0, 0, game.screenSize.width - 1, game.gridHeight, 12, 12);

                // check whether header is available
                if (header != null) {

                    // draw header from image
                    g.drawImage(header.image, (game.screenSize.width - header.width) / 2, 0, Graphics.TOP | Graphics.LEFT);
                }

                // Only titles other than Main Menu are drawn, so the main menu shows just the
                // header image.
                if (title.compareTo("Main Menu") != 0) {

                    // draw title in the center
                    game.secondaryImages.drawString(g, game.screenSize.width / 2, game.gridHeight - 2, title, 34);

                } // fi stops title

                // set canvas to bottom area
                g.setClip(0, game.gridHeight, game.screenSize.width, game.screenSize.height - game.gridHeight);

                // set screen state tracker
                paintContext.graphics = g;

                // draw custom display
                customPainter.draw(paintContext);

            } // fi stops custom
            else {

                // check whether short screen
                if (game.isShortScreen()) {

                    // set full screen canvas
                    g.setClip(0, 0, game.screenSize.width, game.screenSize.height);

                    // set graphics to boundaries
                    rectBounds[0] = 0;
                    rectBounds[1] = 0;
                    // drawRect covers w + 1 by h + 1 pixels, so width - 1 puts the outer box on
                    // the last screen column.
                    rectBounds[2] = game.screenSize.width - 1;
                    rectBounds[3] = game.screenSize.height;

                } // fi stops short screen
                else {

                    // set canvas to underlying area
                    g.setClip(0, game.gridWidth, game.screenSize.width, game.screenSize.height);

                    // set dynamic bounds
                    rectBounds[0] = 4;
                    // The box is inset 4 pixels. A width of 176 gives x 4 and w 168, so the right
                    // edge is at 172. The height ends the box at screen height - 2.
                    rectBounds[1] = game.gridWidth + 4;
                    rectBounds[2] = game.screenSize.width - 4 - 4;
                    rectBounds[3] = game.screenSize.height - game.gridWidth - 4 - 2;

                } // fi stops long screen

                // set graphics to white
                g.setColor(0xffffff);

                // draw box above all other graphics
                g.drawRect(rectBounds[0], rectBounds[1], rectBounds[2], rectBounds[3]);

                // set graphics to black
                g.setColor(0);

                // update coordinates
                rectBounds[0]++;
                // The inner box sits one pixel inside the outer one on every side: x 4, w 168
                // becomes x 5, w 166.
                rectBounds[1]++;
                rectBounds[2] -= 2;
                rectBounds[3] -= 2;

                // draw box above all other graphics
                g.drawRect(rectBounds[0], rectBounds[1], rectBounds[2], rectBounds[3]);

            } // fi stops classic

            // set canvas to full screen
            g.setClip(0, 0, game.screenSize.width, game.screenSize.height);

            // check what sort of menu was specified
            switch (menuType) {

                // Stage lists (menu index 5 or less) switch to compact when the width beside the
                // 42 pixel column area is narrower than the test string. Compact rows take two
                // lines each, and visibleRows is halved.
                case TYPE_MENU_LVL: // rendering level

                    // check for maps
                    if (menuIndex <= 5) {

                        // check if there's space
                        compactLayout = (game.screenSize.width - 42) < game.tertiaryImages.stringWidth("Ploshad Revolutsii");
                    } // fi stops files

                    else {

                        // set variable
                        compactLayout = false;

                    } // fi stops menus

                    break;

                case TYPE_MENU_CFG: // rendering options

                    // Options and credits return before the countdown is lowered, so only the
                    // frame is drawn, and it is drawn again on every paint.
                    return; // stop rendering

                case TYPE_MENU_HELP: // rendering credits

                    return; // stop rendering

            } // fi stops options

            // one redraw pass done
            redrawCountdown--;

            // The layout reserves one row more than itemCount. Example with the local stage:
            // height 208, gridHeight 48, rowHeight 12 and 5 items need 72 of 160 pixels, so offY
            // is 44 and the list starts at 48 + 3 + 44 = 95.
            int rowHeight = game.quaternaryImages.maxHeight; // calculate required space
            int positionY; // a starter
            int offY; // incremental offset
            int offX; // horizontal offset

            // check as local stage is used
            if (game.sceneState == 0) {

                // check if enough space
                if (rowHeight * (itemCount + 1) > game.screenSize.height - game.gridHeight) {

                    // set beginning
                    positionY = game.gridHeight;

                    // set offset
                    offY = 3;
                } // fi stops block

                else {

                    // set beginning
                    positionY = game.gridHeight + 3;

                    // set offset
                    offY = ((game.screenSize.height - game.gridHeight) - (rowHeight * (itemCount + 1))) / 2;
                } // fi stops block

                // assign boundary
                positionY += offY;

            } // fi stops stage
            else {

                // check if enough space
                if (rowHeight * (itemCount + 1) > rectBounds[3]) {

                    // set beginning
                    positionY = game.gridWidth + 3;

                    // check whether narrow
                    if (game.isShortScreen()) positionY = 3;

                } // fi stops block

                else {

                    // set beginning
                    positionY = rectBounds[1] + 3;

                    // set offset
                    offY = (rectBounds[3] - (rowHeight * (itemCount + 1))) / 2;

                    // assign boundary
                    positionY += offY;

                } // fi stops block

            } // fi stops stage

            // check what kind of menu was selected
            switch (menuType) {

                case TYPE_MENU_SUB: // rendering sub menu

                    // loadMenu fills infoLine1 and infoLine2 only for a type 3 head row, so both
                    // are set when this test passes.
                    if (itemTypes[0][0] == 3) {

                        // draw title at the top
                        game.quaternaryImages.drawString(g, game.screenSize.width / 2, game.gridHeight + 1, infoLine1, 10);

                        // draw subtitle as well
                        game.quaternaryImages.drawString(g, game.screenSize.width / 2, game.gridHeight + rowHeight + 1, infoLine2, 10);

                        // draw difficulty below
                        if (SubwayScramble.gameData.difficulty == 0) game.quaternaryImages.drawString(g, game.screenSize.width / 2, game.gridHeight + rowHeight * 2 + 1, "Normal Difficulty", 10);
                        else game.quaternaryImages.drawString(g, game.screenSize.width / 2, game.gridHeight + rowHeight * 2 + 1, "Expert Difficulty", 10);

                        // draw delicate separator
                        g.setColor(0xffa000);

                        // draw small line above the items
                        g.drawLine(game.screenSize.width / 4, game.gridHeight + rowHeight * 3 + 4, game.screenSize.width / 4 + game.screenSize.width / 2, game.gridHeight + rowHeight * 3 + 4);

                        // This keeps the first item below the three info lines and the separator
                        // drawn at three rows + 4.
                        if (game.gridHeight + rowHeight * 3 + 6 > positionY) positionY = game.gridHeight + rowHeight * 3 + 6;

                    } // fi stops header

                    break;

                // Menu indexes above 5 are score lists, with a centred Score and right-aligned X,
                // S and C at 7, 4 and 1 digit widths from the right edge minus 4. With digit width
                // 6 on a 176 wide screen these are 130, 148 and 166, the same spots the row values
                // use.
                case TYPE_MENU_LVL: // rendering level

                    // check if one of selectable maps
                    if (menuIndex > 5) {

                        // check which type of a device is in use
                        if (!game.isNarrowScreen()) {

                            // draw column title
                            game.tertiaryImages.drawString(g, game.screenSize.width / 2, positionY - rowHeight - 4, "Score", 10);
                        } // fi stops layout

                        // specify leftover space above first item
                        if (positionY - rowHeight - 4 < game.gridHeight + 1) positionY = game.gridHeight + rowHeight + 5;

                        // draw column title
                        game.tertiaryImages.drawString(g, game.screenSize.width - 7 * game.tertiaryImages.charWidth('0') - 4, positionY - rowHeight - 4, "X", 9);

                        // draw column title
                        game.tertiaryImages.drawString(g, game.screenSize.width - 4 * game.tertiaryImages.charWidth('0') - 4, positionY - rowHeight - 4, "S", 9);

                        // draw column title
                        game.tertiaryImages.drawString(g, game.screenSize.width - game.tertiaryImages.charWidth('0') - 4, positionY - rowHeight - 4, "C", 9);

                        // set separator color
                        g.setColor(0xffa000);

                        // draw small line above the items
                        g.drawLine(3, positionY, game.screenSize.width - 3, positionY);

                        break;

                    } // fi stops list

                    // add offset for original screen height
                    positionY += (compactLayout) ? 3 : 6;

                    // specify leftover space above first item
                    if (positionY - rowHeight - 4 < game.gridHeight + 1) positionY = game.gridHeight + rowHeight + 5;

                    // move item above boundary
                    positionY -= 4;

                    // check how many items would fit
                    if ((game.screenSize.height - positionY) / rowHeight < itemCount) {

                        // draw scroll up marker
                        game.quaternaryImages.drawString(g, 20, positionY + 4, "\\^", 34);

                        // draw scroll down marker
                        game.quaternaryImages.drawString(g, 20, game.screenSize.height - 12, "\\v", 10);

                    } // fi stops list

                    // store boundary
                    offX = game.screenSize.width - 42;

                    // set separator color
                    g.setColor(0xffa000);

                    // draw small line above the items
                    g.drawLine(offX, positionY - 4, game.screenSize.width - 2, positionY - 4);

                    // draw column title
                    game.quaternaryImages.drawString(g, offX + 5, positionY - rowHeight - 4, "X", 10);

                    // draw column title
                    game.quaternaryImages.drawString(g, offX + 5 + 10 + 4, positionY - rowHeight - 4, "S", 10);

                    // draw column title
                    game.quaternaryImages.drawString(g, offX + 5 + 20 + 8, positionY - rowHeight - 4, "C", 10);

                    // The titles at offX + 5, + 19 and + 33 are the centres of the three 10 pixel
                    // check boxes, which are 14 pixels apart and start 42 pixels from the right.
                    break;

            } // fi stops menu

            // calculate rows that will fit
            visibleRows = (game.screenSize.height - positionY) / rowHeight;

            // loop through all the options
            for (int index = scrollOffset; index < itemCount && index - scrollOffset < ((compactLayout) ? visibleRows / 2 : visibleRows); index++) { // start loop

                // copy to save effort
                int selIndex = itemTypes[index][itemCursors[index]];
                // itemCursors picks which option of the row is shown, both its label and its type.
                String buffer = itemLabels[index][itemCursors[index]];

                // determine whether it's active
                if (cursor == index && itemCounts[index] > 0) {

                    // assign new caption
                    buffer = new StringBuffer().append("\\< ").append(buffer).append(" \\>").toString();
                } // fi stops cursor

                // determine what to draw
                offX = game.quaternaryImages.stringWidth(buffer); // the width of text to draw

                // save horizontal position
                int startX = (game.screenSize.width - offX) / 2;

                // align text to it
                offX = startX + 1;

                // determine boundary
                offY = positionY + (index * rowHeight);

                // specify enough space between lines
                int topY = offY - 1;
                // Shadow passes draw one pixel below offY, and the front text uses offY itself.
                int textY = offY + 1;

                // check what kind of menu was specified
                switch (menuType) {

                    case TYPE_MENU_LVL: // rendering level

                        // check whether it's a return option
                        if (buffer.compareTo("Back") != 0) {

                            // specify draw position
                            startX = (compactLayout) ? 0 : 4; // being based on visible border

                            // align text to it
                            offX = startX + 1;

                            // determine boundary
                            offY = ((menuIndex <= 5) ? positionY - 4 : positionY) + ((index - scrollOffset) * rowHeight * ((compactLayout) ? 2 : 1));

                            // specify enough space between lines
                            topY = offY - 1;
                            // Level rows other than Back are left-aligned and move up by
                            // scrollOffset. They use a two row pitch in compact layout, and stage
                            // lists start 4 pixels higher.
                            textY = offY + 1;

                            break;

                        } // fi stops return

                        // In compact layout Back stays centred, two rows plus 4 below its
                        // unscrolled position.
                        if (compactLayout) {

                            // move below the list
                            offY += (2 * rowHeight) + 4;

                            // specify enough space between lines
                            topY = offY - 1;
                            textY = offY + 1;

                            // determine what to draw
                            offX = game.quaternaryImages.stringWidth(buffer); // the width of text to draw

                            // save horizontal position
                            startX = (game.screenSize.width - offX) / 2;

                            // align text to it
                            offX = startX + 1;

                            break;

                        } // fi stops top

                        // otherwise place it like a sub menu item

                    case TYPE_MENU_SUB: // rendering sub menu

                        // align text to it
                        offX = startX + 1;

                        // determine boundary
                        offY = positionY + ((index - scrollOffset) * rowHeight);

                        // specify enough space between lines
                        topY = offY - 1;
                        textY = offY + 1;

                        break;

                } // fi stops menu

                // font for the front text
                BitmapFont textFont;

                // determine whether to highlight
                if (selIndex != 5 && cursor == index && (frameTicks & 0x200) != 0) {

                    // check which type of a device is in use
                    if (!game.isNarrowScreen()) {

                        // draw item with highlight color
                        game.secondaryImages.drawString(g, startX, textY, buffer, 9);

                    } // fi stops layout

                    // draw item with highlight color
                    game.secondaryImages.drawString(g, offX, textY, buffer, 9);

                    // While the cursor row blinks on (bit 9 of frameTicks), the shadow and front
                    // fonts swap. Rows of type 5 never blink.
                    textFont = game.quaternaryImages;

                } // fi stops underline
                else if (selIndex != 5 && selIndex != TYPE_SEPARATOR) {

                    // whether the shadow is drawn
                    boolean visible = true;

                    // determine whether the map is locked
                    if (menuType == TYPE_MENU_LVL && ((menuIndex > 5) ? selIndex == 92 && !SubwayScramble.gameData.isUnlocked(index) : selIndex == 16 && !SubwayScramble.gameData.isUnlockedAt(menuIndex - 1, index))) {

                        // specify no shadow should be visible
                        visible = false;

                    } // fi stops locked

                    // Locked maps get no shadow pass, which sets them apart; handleKey skips the
                    // same rows. Wide screens draw two shadow passes, narrow screens only the one
                    // at startX + 1.
                    if (visible) {

                        // check which type of a device is in use
                        if (!game.isNarrowScreen()) {

                            // draw item shadow
                            game.quaternaryImages.drawString(g, startX, textY, buffer, 9);

                        } // fi stops layout

                        // draw item shadow
                        game.quaternaryImages.drawString(g, offX, textY, buffer, 9);

                    } // fi stops allowed

                    textFont = game.secondaryImages;

                } // fi stops selection
                else {

                    // Type 5 rows and separators are drawn once in the plain font, with no shadow.
                    textFont = game.quaternaryImages;

                } // fi stops plain

                // draw primary text
                textFont.drawString(g, startX, offY, buffer, 9);

                // additional processing here
                switch (menuType) {

                    case TYPE_MENU_LVL: // rendering level

                        // check if it's a map with scores
                        if (menuIndex > 5 && selIndex == 92) {

                            // get auxiliary info
                            int bestScore = SubwayScramble.gameData.getBestScore(index);
                            // The three stats fill the X, S and C columns in that order.
                            int loops = SubwayScramble.gameData.getStat(index, 0);
                            int jumps = SubwayScramble.gameData.getStat(index, 1);
                            int steps = SubwayScramble.gameData.getStat(index, 2);

                            // check which type of a device is in use
                            if (!game.isNarrowScreen()) {

                                // draw score next to text
                                game.tertiaryImages.drawString(g, game.screenSize.width / 2, offY, new StringBuffer().append("").append(bestScore).toString(), 10);
                            } // fi stops layout

                            // display first column value
                            game.tertiaryImages.drawString(g, game.screenSize.width - 7 * game.tertiaryImages.charWidth('0') - 4, offY, new StringBuffer().append("").append(loops).toString(), 9);

                            // display second column value
                            game.tertiaryImages.drawString(g, game.screenSize.width - 4 * game.tertiaryImages.charWidth('0') - 4, offY, new StringBuffer().append("").append(jumps).toString(), 9);

                            // display third column value
                            game.tertiaryImages.drawString(g, game.screenSize.width - game.tertiaryImages.charWidth('0') - 4, offY, new StringBuffer().append("").append(steps).toString(), 9);

                        } // fi stops scores

                        else if (selIndex == 16) {

                            // x, y of the check boxes
                            int offT = game.screenSize.width - 4 - 10;
                            // The box top is offU - 2, centred in the font height and one row
                            // lower in compact layout. For example, maxHeight 14 puts it at topY +
                            // 4. Flags are indexed by menuIndex - 1, so stage lists need menuIndex
                            // 1 or more. Boxes run right to left for bits 4, 2 and 1, matching C,
                            // S and X.
                            int offU = ((compactLayout) ? rowHeight : 0) + (topY + 4) + (game.quaternaryImages.maxHeight - 10) / 2;

                            // unset clip
                            g.setClip(0, 0, game.screenSize.width, game.screenSize.height);

                            // set graphics to white color
                            g.setColor(0xffffff);

                            // draw fancy check box
                            g.fillRect(offT, offU - 2, 10, 10);

                            // set graphics to black color
                            g.setColor(0x0);

                            // draw fancy check box
                            g.drawRect(offT, offU - 2, 10, 10);

                            // check if third flag was set
                            if ((SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][menuIndex - 1][index] & 4) != 0) {

                                // mark the flag
                                game.tertiaryImages.drawString(g, offT + 5, offU + 10 - 3, "x", 34);
                            } // fi stops check box

                            // move to next box
                            offT -= 14;

                            // unset clip
                            g.setClip(0, 0, game.screenSize.width, game.screenSize.height);

                            // set graphics to white color
                            g.setColor(0xffffff);

                            // draw fancy check box
                            g.fillRect(offT, offU - 2, 10, 10);

                            // set graphics to black color
                            g.setColor(0x0);

                            // draw fancy check box
                            g.drawRect(offT, offU - 2, 10, 10);

                            // check if second flag was set
                            if ((SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][menuIndex - 1][index] & 2) != 0) {

                                // mark the flag
                                game.tertiaryImages.drawString(g, offT + 5, offU + 10 - 3, "x", 34);
                            } // fi stops check box

                            // move to next box
                            offT -= 14;

                            // unset clip
                            g.setClip(0, 0, game.screenSize.width, game.screenSize.height);

                            // set graphics to white color
                            g.setColor(0xffffff);

                            // draw fancy check box
                            g.fillRect(offT, offU - 2, 10, 10);

                            // set graphics to black color
                            g.setColor(0x0);

                            // draw fancy check box
                            g.drawRect(offT, offU - 2, 10, 10);

                            // check if first flag was set
                            if ((SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][menuIndex - 1][index] & 1) != 0) {

                                // mark the flag
                                game.tertiaryImages.drawString(g, offT + 5, offU + 10 - 3, "x", 34);
                            } // fi stops check box

                        } // fi stops level

                        break;

                } // fi stops menu

            } // fi stops loop

        } // fi stops reset

    } // fi stops renderer

    // method that receives corresponding input
    public boolean handleKey(long keyCode, long gameAction) {

        // check which key was pressed
        switch ((int)gameAction) {

            // LEFT and RIGHT also apply the newly shown option after this switch.
            case Canvas.UP: // moving cursor up

                // backward to previous selectable index
                do { // iterate through items

                    // The cursor wraps and skips separators and locked maps. itemCount must be 1
                    // or more and at least one row must not be skipped, or the index goes out of
                    // range or the loop never ends.
                    if (--cursor < 0) cursor = itemCount - 1;

                } // fi stops iteration
                while (itemTypes[cursor][itemCursors[cursor]] == TYPE_SEPARATOR || (menuType == TYPE_MENU_LVL && ((menuIndex > 5) ? itemTypes[cursor][itemCursors[cursor]] == 92 && !SubwayScramble.gameData.isUnlocked(cursor) : itemTypes[cursor][itemCursors[cursor]] == 16 && !SubwayScramble.gameData.isUnlockedAt(menuIndex - 1, cursor))));

                // check if selected cursor index offscreen
                if (cursor - scrollOffset < 0) {

                    // adjust screen boundary
                    scrollOffset = cursor;

                } // fi stops offscreen
                else if (cursor - scrollOffset >= ((compactLayout) ? visibleRows / 2 : visibleRows) - 1) {

                    // adjust screen boundary
                    scrollOffset = cursor - (((compactLayout) ? visibleRows / 2 : visibleRows) - 1);
                } // fi stops offscreen

                // redraw menu as selection changed
                redrawCountdown = 2;

                // The window keeps the cursor within visibleRows, halved in compact layout. At or
                // past the last row it ends on the cursor, so 8 rows and cursor 10 give
                // scrollOffset 3. visibleRows comes from the last paint, and until then it equals
                // itemCount.
                break;

            // Since itemCounts holds N extra options, a row cycles through 0 to N. A row without
            // extras stays at 0.
            case Canvas.LEFT: // previous option

                // step back or wrap to the last option
                itemCursors[cursor] = (itemCursors[cursor] > 0) ? itemCursors[cursor] - 1 : itemCounts[cursor];

                break;

            case Canvas.RIGHT: // next option

                // step forward or wrap to the first option
                itemCursors[cursor] = (itemCursors[cursor] < itemCounts[cursor]) ? itemCursors[cursor] + 1 : 0;

                break;

            case Canvas.DOWN: // moving cursor down

                // forward to next selectable index
                do { // iterate through items

                    if (++cursor >= itemCount) cursor = 0;

                } // fi stops iteration
                while (itemTypes[cursor][itemCursors[cursor]] == TYPE_SEPARATOR || (menuType == TYPE_MENU_LVL && ((menuIndex > 5) ? itemTypes[cursor][itemCursors[cursor]] == 92 && !SubwayScramble.gameData.isUnlocked(cursor) : itemTypes[cursor][itemCursors[cursor]] == 16 && !SubwayScramble.gameData.isUnlockedAt(menuIndex - 1, cursor))));

                // check if selected cursor index offscreen
                if (cursor - scrollOffset < 0) {

                    // adjust screen boundary
                    scrollOffset = cursor;

                } // fi stops offscreen
                else if (cursor - scrollOffset >= ((compactLayout) ? visibleRows / 2 : visibleRows) - 1) {

                    // adjust screen boundary
                    scrollOffset = cursor - (((compactLayout) ? visibleRows / 2 : visibleRows) - 1);
                } // fi stops offscreen

                // redraw menu as selection changed
                redrawCountdown = 2;

                break;

            case Canvas.FIRE: // confirming selection

                // determine what to do for current type
                switch (itemTypes[cursor][itemCursors[cursor]]) {

                    case TYPE_LAUNCH: // opening a sub menu

                        // assign requested menu
                        openMenu(itemValues[cursor][itemCursors[cursor]], TYPE_MENU_SUB);

                        break;

                    // update reloads only when menuIndex differs from lastMenuIndex.
                    case 3: // leaving the menu

                        // return to the first menu
                        menuIndex = 0;

                        // set start index
                        cursor = 0;

                        // switch game state
                        game.pendingState = 1;

                        // notify the remote side when online
                        if (!SubwayScramble.isGuest) {
                            // Any exception from the remote notice is dropped, so the state change
                            // still goes through.
                            try {
                                SubwayScramble.instance.beginSession();
                            } catch (Exception e) {}
                        }

                        break;

                    case TYPE_QUIT: // quitting a running app

                        // request quitting process
                        game.requestQuit();

                        break;

                    case 6: // leaving the menu

                        // return to the first menu
                        menuIndex = 0;

                        // set start index
                        cursor = 0;

                        // switch game state
                        game.pendingState = 0;

                        break;

                    case 14: // next world

                        // navigate to next world
                        SubwayScramble.gameData.nextWorld();

                        // return to the first menu
                        menuIndex = 0;

                        // set start index
                        cursor = 0;

                        break;

                    case 15: // previous world

                        // navigate to previous world
                        SubwayScramble.gameData.prevWorld();

                        // return to the first menu
                        menuIndex = 0;

                        // set start index
                        cursor = 0;

                        break;

                    case 16: // starting level

                        // start current level
                        onSelect();

                        break;

                    case 90: // configuring options

                        // assign requested menu
                        openMenu(itemValues[cursor][itemCursors[cursor]], TYPE_MENU_CFG);

                        break;

                    case 91: // seeing credits

                        // assign requested menu
                        openMenu(itemValues[cursor][itemCursors[cursor]], TYPE_MENU_HELP);

                        break;

                    // The clip depends on the menuIndex that openMenu found, not on the previous
                    // one.
                    case 92: // accessing level

                        // assign requested menu
                        openMenu(itemValues[cursor][itemCursors[cursor]], TYPE_MENU_LVL);

                        // check which type of list is shown
                        if (menuIndex <= 5) {

                            // play sound clip
                            game.soundManager.play(stageListSound);

                            break;

                        } // fi stops files

                        // play sound clip
                        game.soundManager.play(cityListSound);

                        break;

                    case 100: // switching games

                        // show game selection screen
                        SubwayScramble.showGameRoomMenu();

                        break;

                } // fi stops action

                break;

            // Back prefers the row marked by loadMenu, opening it as a sub menu if its shown
            // option is a launch item and as a level list otherwise. Without one, pushMenu swaps
            // the current and saved menus, so pressing back twice this way returns to the same
            // menu.
            case Canvas.GAME_A: // back key pressed

                // check whether a back item is available
                if (backItemIndex >= 0) {

                    // check what type of selected entity
                    savedMenuType = (itemTypes[backItemIndex][itemCursors[backItemIndex]] == TYPE_LAUNCH) ? TYPE_MENU_SUB : TYPE_MENU_LVL;

                    // navigate to it
                    openMenu(itemValues[backItemIndex][itemCursors[backItemIndex]], savedMenuType);

                } // fi stops available

                // check whether previous menu available
                else if (savedMenuIndex >= 0) {

                    // navigate to it
                    pushMenu(savedMenuIndex, savedMenuType);

                } // fi stops available

                else {

                    // instead quit immediately
                    game.requestQuit();
                } // fi stops layout

                // Back returns here, so it never applies an option change.
                return true;

        } // fi stops keys

        // check whether an option was changed
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) { // setting variable

            // specify appropriate type
            switch (itemTypes[cursor][itemCursors[cursor]]) {

                // Moving onto an option applies it at once; no confirm is needed.
                case 7: // music on

                    // assign appropriate toggle
                    SubwayScramble.gameData.soundOn = 1;
                    break;

                case 8: // music off

                    // assign appropriate toggle
                    SubwayScramble.gameData.soundOn = 0;
                    break;

                case 9: // sounds on

                    // assign appropriate toggle
                    SubwayScramble.gameData.vibrateOn = 1;
                    break;

                case 10: // sounds off

                    // assign appropriate toggle
                    SubwayScramble.gameData.vibrateOn = 0;
                    break;

                case 11: // expert difficulty

                    // assign appropriate toggle
                    SubwayScramble.gameData.difficulty = 1;
                    break;

                case 12: // normal difficulty

                    // assign appropriate toggle
                    SubwayScramble.gameData.difficulty = 0;
                    break;

                case 23: // first layout

                    // assign appropriate toggle
                    SubwayScramble.gameData.layoutMode = 0;
                    break;

                case 24: // second layout

                    // assign appropriate toggle
                    SubwayScramble.gameData.layoutMode = 1;
                    break;

            } // fi stops behaviour

        } // fi stops setting

        // Every key, known or not, is reported as handled.
        return true;

    } // fi stops key

    // method called when item is selected
    public void onSelect() {

    } // fi stops access

    // method to parse sub-item
    public final int parseItem(String source, int offset, String resource[]) {

        // useful variables
        int position = source.indexOf(',', offset);

        // specify correct type of assignment
        position = (position >= 0) ? position : source.length();

        // check which type of assignment a label has
        if (source.charAt(offset) >= '0' && source.charAt(offset) <= '9') {

            // read string table index
            String buffer = source.substring(offset, position);

            // replace it with the contents from string table
            String menuSelection = bounds.getLine(Integer.parseInt(buffer));

            // assign new string instead
            resource[0] = menuSelection;

            // return parsing position
            return offset + buffer.length();
        } // fi stops string

        else {

            // assign extracted string
            resource[0] = source.substring(offset, position);
        } // fi stops literal

        // return parsing position
        return position;
    }

    // method to open a menu
    public final void openMenu(String path, int type) {

        // remember current resource file
        int tmp = menuIndex;

        // set basic variables
        menuIndex = 0;

        // The search takes the first line whose text before its first comma equals path. Every
        // line needs that comma, or substring throws. A null path leaves index 0 and opens the
        // first line.
        if (path != null) {

            // look for a line starting with the given name
            while (menuData.count > menuIndex && path.compareTo(menuData.getLine(menuIndex).substring(0, menuData.getLine(menuIndex).indexOf(','))) != 0) {

                // check another resource
                menuIndex++;
            } // fi stops files

        } // fi stops retrieving

        // With no match the index is restored, but menuType and scrollOffset still change. With a
        // match, the old index and type are kept for back.
        if (menuData.count <= menuIndex) {

            // restore previous
            menuIndex = tmp;

        } // fi stops character match

        else {

            // store lastly visited screen
            savedMenuIndex = tmp;

            // save current menu mode
            savedMenuType = menuType;

        } // fi stops fallback

        // set new menu mode
        menuType = type;

        // reset scrolling to the top
        scrollOffset = 0;

    } // fi stops access

    // method to focus on window
    public final void pushMenu(int index, int type) {

        // store lastly visited screen
        savedMenuIndex = menuIndex;

        // save current menu mode
        savedMenuType = menuType;

        // pick corresponding resource file
        menuIndex = index;

        // set new menu mode
        menuType = type;

        // reset scrolling to the top
        scrollOffset = 0;

    } // fi stops access

    // method to load a menu
    public final void loadMenu() {

        // create variables
        String resource[] = new String[1];
        int offset, position;
        // offT marks the row just parsed as dropped. A dropped last row is left out of itemCount
        // at the end.
        int offT = 0; // set when the current row is dropped
        // -1 means no back row, so the back key falls back to the saved menu or quits.
        backItemIndex = -1;
        String line = menuData.getLine(menuIndex);
        // offX is the current row index and stays -1 until the first row starts.
        int offX = -1;

        // read title string
        offset = parseItem(line, 0, resource);
        title = resource[0];
        offset++; // move beyond the comma

        while ((position = line.indexOf(',', offset)) >= 0) { // parse now

            // check for option bit
            int buffer = Integer.parseInt(line.substring(offset, position));
            // After the title the line holds repeating type, label, value triples. A type without
            // bit 0x80 starts a new row, and one with 0x80 adds an option to the current row,
            // keeping the low 7 bits as its type. The first triple must start a row, because offX
            // is still -1 until then.
            if ((buffer & 0x80) == 0) {

                // if previous row was dropped
                if (offT != 0) {

                    // reuse its slot
                    offT = 0;

                } // fi stops blank

                else {

                    // get next row
                    offX += 1;
                } // fi stops next

                // When the previous row was dropped, the new row reuses its slot, so dropped rows
                // leave no gap. Counts and cursor restart, so options left from the dropped row
                // are lost.
                itemCounts[offX] = 0;
                itemCursors[offX] = 0;
                itemTypes[offX][0] = buffer;

            } // fi stops block

            else {

                // The count goes up before the store, so a row with N extra options fills slots 0
                // to N and itemCounts holds N. The arrays allow at most 16 rows and 16 options per
                // row.
                itemCounts[offX] += 1;
                itemTypes[offX][itemCounts[offX]] = buffer & 0x7f;
            } // fi stops block

            // whether first item shows the progress info
            if (buffer == 3 && offX == 0) {

                // specify world name
                String label = bounds.getLine(0 + 12 * SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]);

                // assign string there to label
                infoLine1 = new String(label);

                // specify stage name
                label = bounds.getLine(1 + SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty] * 12 + SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty]);

                // assign string there to label
                infoLine2 = new String(label);

            } // fi stops first

            // A label whose first character is a digit is read as a string table index, so a
            // literal label must not start with a digit. The label field must not begin at the
            // very end of the line.
            offset = parseItem(line, position + 1, resource);
            itemLabels[offX][itemCounts[offX]] = resource[0];

            // find item value
            int valueStart = offset + 1;
            int valueEnd = line.indexOf(',', valueStart);

            if (valueEnd < 0) {

                // This happens when the label ran to the end of the line. substring at that index
                // would throw, so the value is left empty.
                if (valueStart >= line.length()) {

                    // assign empty value
                    itemValues[offX][itemCounts[offX]] = new String("");

                } // fi stops blank

                else {

                    // specify current item value
                    itemValues[offX][itemCounts[offX]] = line.substring(valueStart);
                } // fi stops used

            } // fi stops last

            else {

                // specify current item value
                itemValues[offX][itemCounts[offX]] = line.substring(valueStart, valueEnd);
            } // fi stops else

            // With no comma after the value, valueEnd is -1 and offset becomes 0. The break after
            // the switch ends the loop; without it the parse would restart at the title.
            offset = valueEnd + 1; // moving beyond the comma

            // check which type of entry is selected
            switch (buffer & 0x7f) {

                case TYPE_LAUNCH: // sub menu entry

                    // Only sub menu entries labelled exactly Back, Exit or Quit become the back
                    // target and soft key label. If several match, the last one wins.
                    if (itemLabels[offX][itemCounts[offX]].compareTo("Back") == 0 || itemLabels[offX][itemCounts[offX]].compareTo("Exit") == 0 || itemLabels[offX][itemCounts[offX]].compareTo("Quit") == 0) {

                        // set soft key label
                        game.gameCanvas.setSoftKeyLabels(itemLabels[offX][itemCounts[offX]].toUpperCase(), "", 0);

                        // save index for later
                        backItemIndex = offX;

                    } // fi stops navigation

                    break;

                case 7: // music on

                    // check whether sound is supported
                    if (!SubwayScramble.soundSupported) {

                        // drop this row
                        offT = 1;

                    } // fi stops layout

                    else {

                        // check if item was toggled
                        if (SubwayScramble.gameData.soundOn != 0) {

                            // select this option
                            itemCursors[offX] = itemCounts[offX];

                        } // fi stops keyboard

                    } // fi stops layout

                    break;

                case 8: // music off

                    // check whether sound is supported
                    if (SubwayScramble.soundSupported) {

                        // check if item was toggled
                        if (SubwayScramble.gameData.soundOn == 0) {

                            // select this option
                            itemCursors[offX] = itemCounts[offX];

                        } // fi stops keyboard

                        // The break is reached only when sound is supported. Otherwise the row is
                        // dropped and control falls into the sounds on case.
                        break;

                    } // fi stops layout

                    // drop this row
                    offT = 1;

                    // then also run the sounds on check

                case 9: // sounds on

                    // check whether sounds are supported
                    if (!SubwayScramble.vibrateSupported) {

                        // drop this row
                        offT = 1;

                    } // fi stops layout

                    else {

                        // check if item was toggled
                        if (SubwayScramble.gameData.vibrateOn != 0) {

                            // select this option
                            itemCursors[offX] = itemCounts[offX];

                        } // fi stops keyboard

                    } // fi stops layout

                    break;

                case 10: // sounds off

                    // check whether sounds are supported
                    if (!SubwayScramble.vibrateSupported) {

                        // drop this row
                        offT = 1;

                    } // fi stops layout

                    else {

                        // check if item was toggled
                        if (SubwayScramble.gameData.vibrateOn == 0) {

                            // select this option
                            itemCursors[offX] = itemCounts[offX];

                        } // fi stops keyboard

                    } // fi stops layout

                    break;

                case 11: // expert difficulty

                    // check if item was toggled
                    if (SubwayScramble.gameData.difficulty != 0) {

                        // select this option
                        itemCursors[offX] = itemCounts[offX];

                    } // fi stops keyboard

                    // notify item changes
                    SubwayScramble.gameData.refresh();
                    break;

                case 12: // normal difficulty

                    // check if item was toggled
                    if (SubwayScramble.gameData.difficulty == 0) {

                        // select this option
                        itemCursors[offX] = itemCounts[offX];

                    } // fi stops keyboard

                    // notify item changes
                    SubwayScramble.gameData.refresh();
                    break;

                case 23: // first layout

                    // check if item was toggled
                    if (SubwayScramble.gameData.layoutMode == 0) {

                        // select this option
                        itemCursors[offX] = itemCounts[offX];

                    } // fi stops keyboard

                    break;

                case 24: // second layout

                    // check if item was toggled
                    if (SubwayScramble.gameData.layoutMode != 0) {

                        // select this option
                        itemCursors[offX] = itemCounts[offX];

                    } // fi stops keyboard

                    break;

                case TYPE_SEPARATOR: // displaying text

                    // assign considered command
                    int command = Integer.parseInt(itemValues[offX][itemCursors[offX]]);

                    // modify label by adding separator
                    if (command < 5) itemLabels[offX][itemCounts[offX]] = (game.isNarrowScreen()) ? itemLabels[offX][itemCounts[offX]].concat("=") : itemLabels[offX][itemCounts[offX]].concat(" = ");

                    // check which value should be shown
                    switch (command) {

                        case 0: // base value

                            // display current value
                            itemLabels[offX][itemCounts[offX]] = itemLabels[offX][itemCounts[offX]].concat(new StringBuffer().append("").append(SubwayScramble.gameData.valueA).toString());
                            break;

                        case 1: // secondary value

                            // display current value
                            itemLabels[offX][itemCounts[offX]] = itemLabels[offX][itemCounts[offX]].concat(new StringBuffer().append("").append(SubwayScramble.gameData.valueB).toString());
                            break;

                        case 2: // third value

                            // display current value
                            itemLabels[offX][itemCounts[offX]] = itemLabels[offX][itemCounts[offX]].concat(new StringBuffer().append("").append(SubwayScramble.gameData.valueC & 0xff).toString());
                            // The mask shows only the low byte as 0 to 255, so -1 shows as 255.
                            break;

                        case 3: // fourth value

                            // display current value
                            itemLabels[offX][itemCounts[offX]] = itemLabels[offX][itemCounts[offX]].concat(new StringBuffer().append("").append(SubwayScramble.gameData.valueD & 0xff).toString());
                            break;

                        // This shows the three low flag bits; flags 5 gives X:1 S:0 C:1. These are
                        // the same bits as the X, S and C check boxes in the stage list.
                        case 4: // stage flags

                            // get flags string
                            itemLabels[offX][itemCounts[offX]] = itemLabels[offX][itemCounts[offX]].concat(new StringBuffer().append("X:").append(SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]][SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty]] & 1).append(" S:").append((SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]][SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty]] >> 1) & 1).append(" C:").append((SubwayScramble.gameData.flags[SubwayScramble.gameData.difficulty][SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]][SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty]] >> 2) & 1).toString());
                            break;

                    } // fi stops items

                    break;

            } // fi stops state

            // stop after the last value
            if (valueEnd < 0) break;

        } // fi stops loop

        // check whether to keep the last row
        itemCount = (offT != 0) ? offX : offX + 1;

        // set initially visible items
        visibleRows = itemCount;

        // set currently loaded menu
        lastMenuIndex = menuIndex;

        // set position on top of list
        cursor = 0;

    } // fi stops access

} // fi stops instance
