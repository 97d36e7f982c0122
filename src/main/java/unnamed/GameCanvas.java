/*
 * Full-screen canvas that double-buffers the game's frames, overlays soft key labels and turns key
 * events into calls on the game. The event callbacks only latch keys; processKeys later hands the
 * pressed key to game.handleKey and the released key to game.handleAction, so the game sees at
 * most one press and one release per call. Commands that the platform refuses are drawn by paint
 * as rounded labels and fired by hand from the soft key codes. hideNotify and showNotify reset the
 * latches, and hideNotify can open the pause menu and saves game data.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements CommandListener {
    private SubwayScramble game;
    public Command leftCommand;
    public Command rightCommand;
    private CommandListener commandListener;
    /**
     * Off-screen image the size of the canvas; each frame is composed here before being copied to
     * the screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Set by keyPressed and cleared by processKeys; while it is set, further presses are dropped.
     */
    private boolean keyHeld;
    /**
     * Set by keyReleased and by the visibility callbacks; while it is set, presses and releases
     * are dropped until processKeys clears it and forwards releasedKey.
     */
    private boolean ignoreInput;
    private int keyCode;
    private int releasedKey;
    private int gameAction;
    public boolean paused;

    public GameCanvas(SubwayScramble scramble) {
        game = scramble;
        commandListener = null;
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        paused = false;
    }

    public final void paint(Graphics graphics) {
        // Keeps the display backlight at full level on every repaint.
        DeviceControl.setLights(0, 100);
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        game.renderFrame(bufferGraphics, true);
        // The clip is reset after each drawing step because renderFrame and BitmapFont.drawString
        // leave their own clips on the buffer.
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());

        if (leftCommand != null && leftCommand.getLabel().trim().length() != 0) {
            // The label box is the text width plus 2 pixels of padding on each side and one font
            // height plus 2 tall, anchored bottom-left; align 9 is left and top.
            int width = game.quaternaryImages.stringWidth(leftCommand.getLabel()) + 4;
            int x = 0;
            int height = game.quaternaryImages.maxHeight + 2;
            int y = game.screenSize.height - height;
            bufferGraphics.setColor(0x00FFFFFF);
            bufferGraphics.fillRoundRect(x, y, width, height, 8, 8);
            bufferGraphics.setColor(0);
            bufferGraphics.drawRoundRect(x, y, width, height, 8, 8);
            game.quaternaryImages.drawString(bufferGraphics, x + 2, y, leftCommand.getLabel(), 9);
        }

        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        if (rightCommand != null && rightCommand.getLabel().trim().length() != 0) {
            int width = game.quaternaryImages.stringWidth(rightCommand.getLabel()) + 4;
            // Same box, anchored at the bottom-right corner.
            int x = game.screenSize.width - width;
            int height = game.quaternaryImages.maxHeight + 2;
            int y = game.screenSize.height - height;
            bufferGraphics.setColor(0x00FFFFFF);
            bufferGraphics.fillRoundRect(x, y, width, height, 8, 8);
            bufferGraphics.setColor(0);
            bufferGraphics.drawRoundRect(x, y, width, height, 8, 8);
            game.quaternaryImages.drawString(bufferGraphics, x + 2, y, rightCommand.getLabel(), 9);
        }

        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        graphics.setClip(0, 0, game.screenSize.width, game.screenSize.height);
        // While the scene is changing the buffer is not copied, so the screen keeps its previous
        // frame.
        if (!game.sceneChanged) {
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void hideNotify() {
        // Losing visibility in scene state 1 queues state 2 and opens the pause menu.
        if (game.sceneState == 1) {
            game.pendingState = 2;
            game.gameScene.hudMenu.openMenu("Pause Menu", 4);
        }
        paused = true;
        game.transitionFrames = 5;
        keyHeld = false;
        keyCode = 0;
        gameAction = 0;
        ignoreInput = true;
        keyReleased(-1);
        keyReleased(-2);
        // Progress is saved each time the canvas is hidden, provided game data exists.
        if (SubwayScramble.gameData != null) {
            SubwayScramble.gameData.save();
        }
    }

    public final void showNotify() {
        paused = false;
        keyHeld = false;
        keyCode = 0;
        gameAction = 0;
        // Set so that the next processKeys forwards releasedKey to handleAction once.
        ignoreInput = true;
        keyReleased(-1);
        keyReleased(-2);
        // Coming back while in scene state 2 reopens the pause menu.
        if (game.sceneState == 2) {
            System.out.println("resume in pause.. sleeping");
            game.gameScene.hudMenu.openMenu("Pause Menu", 4);
            System.out.println("Crush");
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyHeld || paused || ignoreInput) {
            return;
        }
        // Only the first press is stored until processKeys consumes it.
        keyHeld = true;
        this.keyCode = keyCode;
        // The digit keys '0' to '9' and -10 are passed on with no game action.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == -10) {
            gameAction = 0;
        } else {
            gameAction = getGameAction(keyCode);
        }
    }

    public final void processKeys() {
        if (paused) {
            return;
        }
        if (keyHeld) {
            keyHeld = false;
            if (!game.sceneChanged) {
                // commandListener is only non-null when the platform rejected setCommandListener.
                // In that case the soft keys are routed here by hand.
                if ((commandListener != null) && (keyCode == KEY_SOFT1)) {
                    commandAction(leftCommand, null);
                } else if ((commandListener != null) && (keyCode == KEY_SOFT2)) {
                    commandAction(rightCommand, null);
                } else if (keyCode == -8 && game.sceneState == 0 && game.introScene != null && game.introScene.title.compareTo("Main Menu") == 0) {
                    commandAction(leftCommand, null);
                    if (ignoreInput) {
                        ignoreInput = false;
                        game.handleAction(releasedKey);
                    }
                    return;
                } else {
                    game.handleKey(keyCode, gameAction);
                }
            }
        }
        // A pending release is forwarded even when no press was latched, but it is dropped without
        // a call if the scene has changed.
        if (ignoreInput) {
            ignoreInput = false;
            if (!game.sceneChanged) {
                game.handleAction(releasedKey);
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (ignoreInput || paused) {
            return;
        }
        ignoreInput = true;
        // Later releases are ignored until processKeys clears ignoreInput, so only the first one
        // is kept.
        releasedKey = keyCode;
    }

    public final void setCommandListener(CommandListener l) {
        try {
            super.setCommandListener(l);
        } catch (IllegalStateException ex) {
            commandListener = l;
        }
    }

    public final void addCommand(Command cmd) {
        // A refused command is dropped silently; paint still shows its label from leftCommand or
        // rightCommand.
        try {
            super.addCommand(cmd);
        } catch (IllegalStateException ex) {
        }
    }

    public final void removeCommand(Command cmd) {
    }

    public final void setSoftKeyLabels(String left, String right, int length) {
        // The listener is detached while the commands are swapped and reattached at the end, but
        // only when length is 0.
        setCommandListener(null);
        // A command is discarded only when the new label is non-null and differs; a null label
        // keeps the current command.
        if (rightCommand != null && right != null && right.compareTo(rightCommand.getLabel()) != 0) {
            removeCommand(rightCommand);
            rightCommand = null;
        }
        if (leftCommand != null && left != null && left.compareTo(leftCommand.getLabel()) != 0) {
            removeCommand(leftCommand);
            leftCommand = null;
        }
        if (length == 0) {
            // Right becomes an OK command and left a BACK command; a command whose label is the
            // empty literal is created but not added.
            if (right != null && (rightCommand == null || (rightCommand != null && right.compareTo(rightCommand.getLabel()) != 0))) {
                rightCommand = new Command(right, Command.OK, 1);
                if (right != "") {
                    addCommand(rightCommand);
                }
            }
            if (left != null && (leftCommand == null || (leftCommand != null && left.compareTo(leftCommand.getLabel()) != 0))) {
                leftCommand = new Command(left, Command.BACK, 1);
                if (left != "") {
                    addCommand(leftCommand);
                }
            }

            setCommandListener(this);
        }
    }

    /**
     * The right command maps to game action GAME_B and the left to GAME_A. Any other command is
     * ignored.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command.equals(rightCommand)) {
            game.handleKey(0, GAME_B);
        } else if (command.equals(leftCommand)) {
            game.handleKey(0, GAME_A);
        } else {
            return;
        }
    }
}
