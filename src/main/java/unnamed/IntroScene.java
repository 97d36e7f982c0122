package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu scene (scene 0): the menus of R100 over the tile-map background R2201/R2202
 * (customPainter) under the header image R2200. Menu type 7 (item type 91) shows the help pages
 * through TextMenu, menu type 6 (item type 90) the high-score tables through ScoreTablePainter;
 * both then take the keys. Item type 92 plays stageListSound (R2007) on opening a stage list and
 * cityListSound (R2008) on any other list. Built from a level, it opens the stage list that the
 * pause menu's Change Stage opened there.
 */
public final class IntroScene extends MenuScreen {

    /** The menu a type-16 stage row opens; its type-3 head row starts the chosen stage. */
    private static final String START_MENU = "Start Stage";

    public TextMenu textMenu;
    public ScoreTablePainter scoreTable;

    public IntroScene(SubwayScramble scramble) {
        super(scramble);
        bounds = new Resource(scramble, 900);
        menuData = new Resource(scramble, 100);
        header = new Sprite(2200);
        customPainter = new LayoutGroup(scramble, 2201, 2202);
        stageListSound = new SoundClip(scramble, 1, 2007);
        cityListSound = new SoundClip(scramble, 1, 2008);
        textMenu = new TextMenu(this);
        scoreTable = new ScoreTablePainter(this);
        openMenu("Main Menu", 4);
        // Change Stage (item type 19) left the played city's stage list open on the pause screen:
        // it opens over Select City, as Select Stage opens it.
        if (scramble.gameScene != null && scramble.gameScene.hudMenu.menuType == 5) {
            openMenu("Select City", 5);
            pushMenu(scramble.gameScene.hudMenu.menuIndex, 5);
        }
    }

    public final void update(int delta) {
        boolean loading = menuIndex != lastMenuIndex;
        super.update(delta);
        // loadMenu labels the left soft key only for a Back, Exit or Quit row; every other menu
        // goes back to the one it came from, so its key reads BACK.
        if (loading && backItemIndex < 0) {
            game.gameCanvas.setSoftKeyLabels("BACK", "", 0);
        }
        if (menuType == 7) {
            textMenu.update();
        } else if (menuType == 6) {
            scoreTable.updateSelection();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (menuType == 7) {
            textMenu.paint(g);
        } else if (menuType == 6) {
            // The table widens both fonts' spacing for its rows; the menus keep their own.
            int light = game.secondaryImages.spacing;
            int dark = game.quaternaryImages.spacing;
            scoreTable.paint(g);
            game.secondaryImages.spacing = light;
            game.quaternaryImages.spacing = dark;
        }
    }

    /** Keys as MenuScreen.handleKey takes them, GAME_A being the back soft key. */
    public final void onKey(long keyCode, long gameAction) {
        if (menuType == 7) {
            textMenu.handleKey(keyCode, gameAction);
            return;
        }
        if (menuType == 6) {
            scoreTable.handleKey(gameAction);
            return;
        }
        int type = itemTypes[cursor][itemCursors[cursor]];
        if (gameAction == Canvas.FIRE) {
            if (type == 91) {
                // Help opens on its first page, at the top.
                textMenu.cursor = 0;
                textMenu.topLine = 0;
                textMenu.selected = 0;
                textMenu.itemCount = -1;
                textMenu.rebuild = true;
                textMenu.resetScroll();
            } else if (type == 90) {
                scoreTable.selectedIndex = 0;
                scoreTable.recordCount = -1;
            }
        }
        handleKey(keyCode, gameAction);
        if (gameAction == Canvas.FIRE && (type == 14 || type == 15)) {
            // The world changed: reload the first menu so its head row shows the new city.
            lastMenuIndex = -1;
        } else if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && itemCounts[cursor] > 0) {
            // An option row was changed: keep the setting.
            SubwayScramble.gameData.save();
        }
    }

    /** A key was released: stops the help text's held scrolling, as GameScreen.leaveScreen. */
    public final void onAction(int action) {
        if (menuType == 7) {
            textMenu.resetScroll();
        }
    }

    /** A type-16 stage row: its city (the stage list's line) and stage become the selection. */
    public final void onSelect() {
        int d = SubwayScramble.gameData.difficulty;
        SubwayScramble.gameData.worldIndex[d] = menuIndex - 1;
        SubwayScramble.gameData.stageIndex[d] = cursor;
        openMenu(START_MENU, 4);
    }
}
