/*
 * Wraps an Image together with its width and height, built from a numbered resource, an existing
 * image or a byte range. The resource constructor leaves width and height at 0 when loading fails.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite {

    public Sprite(int i) {
        try {
            image = Image.createImage("/R" + i + ".b");
        }
        catch (Exception ignored) {
            return;
        }
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    public Sprite(Image image) {
        this.image = image;
        if (this.image != null) {
            width = this.image.getWidth();
            height = this.image.getHeight();
        }
    }

    public Sprite(byte[] sprite, int start, int length) {
        image = Image.createImage(sprite, start, length);
        width = image.getWidth();
        height = image.getHeight();
    }

    public int width;
    public int height;
    public Image image;
}
