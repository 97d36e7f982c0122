package unnamed;

/**
 * The main menu scene: the menus from the menu resource over a tile-map background.
 */
public final class IntroScene extends MenuScreen {

    public IntroScene(SubwayScramble scramble) {
        super(scramble);
    }

    public final void onKey(long keyCode, long gameAction) {
        handleKey(keyCode, gameAction);
    }

    public final void onAction(int action) {
    }
}
