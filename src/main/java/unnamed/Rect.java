/*
 * Rectangle kept in four signed bytes, so constructor values outside -128 to 127 wrap.
 */
package unnamed;

public final class Rect {
    public Rect(int l, int t, int w, int h) {
	this.left = (byte) l;
	top = (byte) t;
	
	this.width = (byte) w;
	this.height = (byte) h;
    }

    public byte left, top, width, height;
}
