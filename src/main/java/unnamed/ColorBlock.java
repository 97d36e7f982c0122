/*
 * A kind-1 Tile that stores a type and variant, plus a static lookup mapping indices 0 to 6 to
 * seven fixed integer constants.
 */
package unnamed;

public final class ColorBlock extends Tile {

    public ColorBlock(int type, int variant) {
        kind = 1;
        this.variant = variant;
        this.type = type;
    }

    /**
     * Does nothing, so a ColorBlock puts nothing into the draw list here, unlike TrailSpawner and
     * TreeNode.
     */
    public final void onAttach(DrawNode[] list, int xi, int yi, int delta) {}

    /**
     * Any other index, including negatives, falls through to 0xffffff.
     */
    public static int colorFor(int i) {
        switch (i) {
            case 0:
                return 0xff0048;
            case 1:
                return 0x0ff00f;
            case 2:
                return 0x07abd8;
            case 3:
                return 0xfffa00;
            case 4:
                return 0xfa0afa;
            case 5:
                return 0xa46d49;
            case 6:
                return 0xff9811;
        }
        return 0xffffff;
    }
}
