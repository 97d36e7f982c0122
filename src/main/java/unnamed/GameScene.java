/*
 * Menu screen shown during play that turns the FIRE key into game state changes based on the
 * selected item's type, and paints a scene sprite beneath the menu. GAME_A and FIRE are handled
 * here, and every other key goes to MenuScreen.handleKey.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends MenuScreen {
    public GameScene(SubwayScramble scramble, Resource resource) {
        super(scramble);
        bounds = resource;
        menuData = new Resource(scramble, 100);
    }

    public final boolean handleKey(long keyCode, long gameAction) {
        // GAME_A (the left command from GameCanvas) leaves with pending state 0.
        if (gameAction == Canvas.GAME_A) {
            game.pendingState = 0;
            return true;
        }
        if (gameAction == Canvas.FIRE) {
            // FIRE acts on the type of the item selected in the current row.
            switch (itemTypes[cursor][itemCursors[cursor]]) {
                default:
                    return true;
                case 18:
                    // Types 18, 21 and 22 all set sceneState 0 and queue pendingState 1; 21 first
                    // advances the stage for the current difficulty, while 22 resets the stage and
                    // advances the world.
                    game.sceneState = 0;
                    game.pendingState = 1;
                    return true;
                case 21:
                    SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty]++;
                    game.sceneState = 0;
                    game.pendingState = 1;
                    return true;
                case 22:
                    SubwayScramble.gameData.stageIndex[SubwayScramble.gameData.difficulty] = 0;
                    SubwayScramble.gameData.worldIndex[SubwayScramble.gameData.difficulty]++;
                    game.sceneState = 0;
                    game.pendingState = 1;
                    return true;
                case 20:
                    // Type 20 saves first; for a non-guest it ends the session and posts the
                    // score, sending difficulty 0 as 1 and any other as 2, and any exception from
                    // either call is ignored.
                    SubwayScramble.gameData.save();
                    game.pendingState = 0;
                    if (!SubwayScramble.isGuest) {
                        try {
                            SubwayScramble.instance.endSession();
                            SubwayScramble.instance.postScore(null, SubwayScramble.gameData.score, false, null, (SubwayScramble.gameData.difficulty == 0) ? new Integer(1) : new Integer(2));
                        } catch (Exception x) {
                        }
                        return true;
                    }
                    break;
            }
            return true;
        }
        return super.handleKey(keyCode, gameAction);
    }

    public final void paint(Graphics graphics) {
        redrawCountdown = 2;

        // On short screens the sprite area is widened to the whole screen.
        if (game.isShortScreen()) {
            rectBounds[0] = 0;
            rectBounds[1] = 0;
            rectBounds[2] = game.screenSize.width;
            rectBounds[3] = game.screenSize.height;
        }
        if (game.gameScene.sprites[0] != null) {
            // The paint context clips to rectBounds with zero offsets, and the offsets are zeroed
            // again after drawing.
            paintContext.graphics = graphics;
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
        // The menu is painted last, over the sprite.
        super.paint(graphics);
    }
}
