/*
 * Stores an x, y pair cast to signed bytes, so values outside -128 to 127 wrap.
 */
package unnamed;

public final class BytePoint {

    public BytePoint(int xi, int yi) {
        x = (byte) xi;
        y = (byte) yi;
    }

    public byte x;
    public byte y;
}
