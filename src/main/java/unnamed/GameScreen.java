/*
 * A menu screen used during play that adds a pause menu and turns the chosen item types into
 * changes of game state. When menuType is 7, the update, leaveScreen, handleKey and paint methods
 * pass their work to the pauseMenu TextMenu. Otherwise keys go through the item-type switch and
 * then to the MenuScreen base class. Results reach the game through writes to game.pendingState
 * and game.sceneState, not through return values. paint first draws the scene's first sprite,
 * clipped to rectBounds, behind the menu that the base class paints.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuScreen {

    public GameScreen(SubwayScramble midlet, Resource menu) {
        super(midlet);
        bounds = menu;
        // Loads resource 100 as text lines; the menu argument is kept in bounds instead.
        menuData = new Resource(midlet, 100);
        pauseMenu = new TextMenu(this);
    }

    public final void update(int delta) {
        super.update(delta);
        if (menuType == 7) {
            pauseMenu.update();
        }
    }

    public final void leaveScreen(int direction) {
        if (menuType == 7) {
            pauseMenu.resetScroll();
        }
    }

    public final boolean handleKey(long keyCode, long gameAction) {
        if (menuType == 7) {
            return pauseMenu.handleKey(keyCode, gameAction);
        }
        // GAME_A sets pendingState 1 while the pause menu is already open; otherwise it opens it,
        // keeping the current menuType.
        if (gameAction == Canvas.GAME_A) {
            if (title.compareTo("Pause Menu") == 0) {
                game.pendingState = 1;
                return true;
            } else {
                openMenu("Pause Menu", menuType);
                return true;
            }
        }
        if (gameAction == Canvas.FIRE) {
            // The item type is found from the focused row and that row's own item cursor; types
            // not listed here go to the base handler.
            switch (itemTypes[cursor][itemCursors[cursor]]) {
                // Type 18 resets sceneState to 0 and then shares the pendingState 1 exit with type
                // 17.
                case 18:
                    game.sceneState = 0;
                    // fall through
                case 17:
                    game.pendingState = 1;
                    return true;
                case 20:
                    game.pendingState = 0;
                    // Guests skip ending the session and posting the score. An exception from
                    // either call is swallowed, so the key still counts as handled. Difficulty 0
                    // posts 1, and any other difficulty posts 2.
                    if (!SubwayScramble.isGuest) {
                        try {
                            SubwayScramble.instance.endSession();
                            SubwayScramble.instance.postScore(null, SubwayScramble.gameData.score, false, null,
                                    SubwayScramble.gameData.difficulty == 0 ? new Integer(1) : new Integer(2));
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                case 19:
                    // The current city index picks the title of a menuType 5 menu. An unknown
                    // index opens nothing but still sets pendingState to 0.
                    switch (game.gameScene.city) {
                        default:
                            break;
                        case 1:
                            openMenu("London", 5);
                            break;
                        case 2:
                            openMenu("Paris", 5);
                            break;
                        case 3:
                            openMenu("Moscow", 5);
                            break;
                        case 4:
                            openMenu("Seoul", 5);
                            break;
                        case 0:
                            openMenu("New York", 5);
                            break;
                    }
                    game.pendingState = 0;
                    return true;
                case 91:
                    // Moves the pause menu back to its first line and marks it for rebuilding,
                    // then lets the base class act on the same key.
                    pauseMenu.cursor = 0;
                    pauseMenu.topLine = 0;
                    pauseMenu.screen.redrawCountdown = 2;
                    pauseMenu.rebuild = true;
                    pauseMenu.selected = 0;
                    pauseMenu.itemCount = -1;
                    return super.handleKey(keyCode, gameAction);
            }
        }
        return super.handleKey(keyCode, gameAction);
    }

    public final void paint(Graphics g) {
        // Each paint resets the redraw countdown to 2 and asks LevelView to repaint everything.
        redrawCountdown = 2;
        LevelView.repaintAll = true;
        if (menuType != 7) {
            if (game.gameScene.sprites[0] != null) {
                // rectBounds holds x, y, width and height. Copying it into the shared context with
                // zero offset keeps the backdrop sprite inside the menu rectangle.
                paintContext.graphics = g;
                paintContext.clipX = rectBounds[0];
                paintContext.clipY = rectBounds[1];
                paintContext.clipWidth = rectBounds[2];
                paintContext.clipHeight = rectBounds[3];
                paintContext.offsetX = 0;
                paintContext.offsetY = 0;
                game.gameScene.sprites[0].draw(paintContext);
                paintContext.offsetX = 0;
                paintContext.offsetY = 0;
            }
        }
        super.paint(g);
        // The pause menu is painted last, so it sits on top of the base menu.
        if (menuType == 7) {
            pauseMenu.paint(g);
        }
    }

    public TextMenu pauseMenu;
}
