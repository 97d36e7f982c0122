/*
 * Shows a table of up to ten dated scores for one selected record set and lets the player step
 * through the sets. updateSelection runs while the owning MenuScreen's redrawCountdown is
 * positive. It counts the menu items of type 99 once and writes the selected item's label into the
 * screen title. handleKey advances selectedIndex and sets redrawCountdown so the title is rebuilt,
 * or returns to a saved menu. paint reads the packed timestamps and scores for selectedIndex from
 * the shared SubwayScramble.gameData.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScoreTablePainter {

    public SubwayScramble game;
    public MenuScreen state;
    /**
     * Position among the type-99 items. It is also the first index into gameData.packedTimes and
     * gameData.scores in paint.
     */
    public int selectedIndex;
    /**
     * Stays -1 until updateSelection first counts the type-99 items. After that it is cached and
     * never recounted.
     */
    public int recordCount;

    public ScoreTablePainter(MenuScreen s) {
        game = s.game;
        state = s;
        selectedIndex = 0;
        recordCount = -1;
    }

    public final void updateSelection() {
        // Does nothing unless redrawCountdown is positive. This method reads that counter but does
        // not decrement it.
        if (state.redrawCountdown > 0) {
            int n = 0;
            int nextRecord = 0;
            if (recordCount < 0) {
                for (int i = 0; i < state.itemCount; i++) {
                    if (state.itemTypes[i][0] == 99) {
                        n++;
                    }
                }
                recordCount = n;
            }
            // The second pass finds the selectedIndex-th type-99 item. For example, with item
            // types 99, 5, 99 and selectedIndex 1, item 2's label becomes the title.
            n = 0;
            for (int i = 0; i < state.itemCount; i++) {
                if (state.itemTypes[i][0] == 99) {
                    if (n == selectedIndex) {
                        // With more than one record the label is wrapped as "\\< " + label + "
                        // \\>". The doubled backslash is a Java escape, so the title holds one
                        // backslash before each angle bracket.
                        if (recordCount > 1) {
                            state.title = "\\< ";
                            state.title = state.title.concat(state.itemLabels[i][0]);
                            state.title = state.title.concat(" \\>");
                            return;
                        }
                        state.title = state.itemLabels[i][0];
                        return;
                    }
                    n++;
                }
            }
        }
    }

    /**
     * Returns true for every key, so all keys count as handled. Keys other than the four listed
     * change nothing.
     */
    public final boolean handleKey(long keyCode) {
        switch ((int) keyCode) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // LEFT and RIGHT both step forward with wrap-around. For example, with 3 records
                // index 2 goes back to 0.
                selectedIndex = (selectedIndex + 1) % recordCount;
                // Setting the countdown to 2 makes updateSelection rebuild the title for the new
                // selection.
                state.redrawCountdown = 2;
                break;

            case Canvas.FIRE:
            case Canvas.GAME_A:
                // FIRE or GAME_A return to the menu whose index and type were saved on the
                // MenuScreen.
                state.pushMenu(state.savedMenuIndex, state.savedMenuType);
                return true;
        }
        return true;
    }

    public final void paint(Graphics g) {
        int rowHeight = game.secondaryImages.maxHeight;
        // Centres ten rows below gridHeight plus a 4 px margin, but never starts above 4 +
        // gridHeight + one row. For example, height 320, gridHeight 40 and rowHeight 12 give
        // (320-40-4-120)/2 = 78, which is above the floor of 56, so y is 78.
        int y = (game.screenSize.height - game.gridHeight - 4 - 10 * rowHeight) / 2;
        if (y < 4 + game.gridHeight + rowHeight) {
            y = 4 + game.gridHeight + rowHeight;
        }
        game.secondaryImages.drawString(g, 2, y, "Date / Time", 33);
        game.secondaryImages.drawString(g, game.screenSize.width - 2, y, "Score", 36);
        g.setColor(255, 160, 0);
        g.drawLine(3, y, game.screenSize.width - 3, y);
        // On wider screens both fonts get spacing 3. The date column's x is read from
        // secondaryImages.spacing, and the new spacing stays on the shared font objects after
        // paint returns.
        if (!game.isNarrowScreen()) {
            game.quaternaryImages.spacing = 3;
            game.secondaryImages.spacing = 3;
        }
        // Each row moves down by rowHeight, for at most ten rows.
        for (int i = 0; i < 10; i++, y += rowHeight) {
            int x = game.secondaryImages.spacing;
            int x0 = x - 1;
            int x1 = x + 1;
            int y0 = y - 1;
            int y1 = y + 1;
            // упакованные дата и время рекорда
            int packed = SubwayScramble.gameData.packedTimes[selectedIndex][i];
            // Bit fields from low to high: minute 6 bits, hour 5, month 4, day 5, then year 4 bits
            // stored minus one. Example: a stored year field of 3 with day 12, month 5, hour 7 and
            // minute 9 draws as "4.12.05 7:09" on a narrow screen and as "4/12/05 7:09" otherwise.
            int minute = packed & 63;
            int hour = packed >> 6 & 31;
            int month = packed >> 11 & 15;
            int day = packed >> 15 & 31;
            int year = 1 + (packed >> 20 & 15);
            String date = "";
            // Narrow screens separate the date with dots and others with slashes. Month and minute
            // get a leading zero below 10; day and hour never do.
            if (game.isNarrowScreen()) {
                if (minute < 10) {
                    if (month < 10) {
                        date = date + year + "." + day + ".0" + month
                                + " " + hour + ":0" + minute;
                    } else {
                        date = date + year + "." + day + "." + month
                                + " " + hour + ":0" + minute;
                    }
                } else if (month < 10) {
                    date = date + year + "." + day + ".0" + month + " " + hour
                            + ":" + minute;
                } else {
                    date = date + year + "." + day + "." + month + " " + hour
                            + ":" + minute;
                }
            } else if (minute < 10) {
                if (month < 10) {
                    date = date + year + "/" + day + "/0" + month
                            + " " + hour + ":0" + minute;
                } else {
                    date = date + year + "/" + day + "/" + month
                            + " " + hour + ":0" + minute;
                }
            } else if (month < 10) {
                date = date + year + "/" + day + "/0" + month
                        + " " + hour + ":" + minute;
            } else {
                date = date + year + "/" + day + "/" + month
                        + " " + hour + ":" + minute;
            }
            // Eight secondaryImages copies at the surrounding one-pixel offsets, then
            // quaternaryImages on top at (x, y), give the text a one-pixel border.
            game.secondaryImages.drawString(g, x0, y0, date, 9);
            game.secondaryImages.drawString(g, x, y0, date, 9);
            game.secondaryImages.drawString(g, x1, y0, date, 9);
            game.secondaryImages.drawString(g, x0, y, date, 9);
            game.secondaryImages.drawString(g, x1, y, date, 9);
            game.secondaryImages.drawString(g, x0, y1, date, 9);
            game.secondaryImages.drawString(g, x, y1, date, 9);
            game.secondaryImages.drawString(g, x1, y1, date, 9);
            game.quaternaryImages.drawString(g, x, y, date, 9);
            // The score column is anchored at width - 1 with anchor 12. It uses the same
            // eight-offset outline as the date.
            x = game.screenSize.width - 1;
            x0 = x - 1;
            x1 = x + 1;
            String points = "" + SubwayScramble.gameData.scores[selectedIndex][i];
            game.secondaryImages.drawString(g, x0, y0, points, 12);
            game.secondaryImages.drawString(g, x, y0, points, 12);
            game.secondaryImages.drawString(g, x1, y0, points, 12);
            game.secondaryImages.drawString(g, x0, y, points, 12);
            game.secondaryImages.drawString(g, x1, y, points, 12);
            game.secondaryImages.drawString(g, x0, y1, points, 12);
            game.secondaryImages.drawString(g, x, y1, points, 12);
            game.secondaryImages.drawString(g, x1, y1, points, 12);
            game.quaternaryImages.drawString(g, x, y, points, 12);
            // Stops early once the next row would reach the bottom three row heights, so short
            // screens show fewer than ten rows.
            if (y + rowHeight > game.screenSize.height - 3 * rowHeight) {
                break;
            }
        }
    }
}
