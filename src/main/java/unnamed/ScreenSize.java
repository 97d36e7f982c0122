/*
 * A mutable width and height pair with no behaviour of its own.
 */
package unnamed;

public final class ScreenSize {
    public int width;
    public int height;
}
