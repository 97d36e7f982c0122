/*
 * Draws text with a bitmap font. The constructor reads a resource holding a presence bitmap
 * followed by one 7-byte record for each present character, and builds charIndex so each byte code
 * maps straight to its record. stringWidth and charWidth measure with the stored advances.
 * drawString shifts the start point by its align flags, then clips and blits each glyph's
 * rectangle out of the inherited image. Backslash escapes draw arrow icons taken from
 * scramble.resourceLoader.sprite.image instead of glyphs, and characters are cut to their low 8
 * bits before lookup, so codes above 255 reuse lower entries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont extends Sprite {
    public SubwayScramble scramble;
    /**
     * Raw font resource: 36 bytes of presence masks, then the glyph records in ascending character
     * order.
     */
    public byte[] glyphData;
    /**
     * Eighteen little-endian 16-bit masks; bit i%16 of mask i/16 set means character i has a
     * record. The loop below tests only masks 0 to 15.
     */
    public int[] rowMasks;
    /**
     * Byte offset of each character's record in glyphData, or -1 when the character is absent.
     */
    public int[] charIndex;
    /**
     * Tallest glyph height (record byte 4); it sets the baseline drop and vertical alignment.
     */
    public int maxHeight;
    /**
     * Widest advance (record byte 3); a fifth of it is the width given to a missing character.
     */
    public int maxAdvance;
    /**
     * Extra pixels added after every character, including missing ones.
     */
    public int spacing;

    public BitmapFont(SubwayScramble scramble, int fontIndex, int imageIndex) {
        super(imageIndex);
        this.scramble = scramble;
        glyphData = Resource.loadResource(fontIndex);
        int offset = 0;
        rowMasks = new int[18];
        charIndex = new int[256];
        if (glyphData != null) {
            for (int i = 0; i < 18; i++) {
                rowMasks[i] = ((glyphData[offset + 1] & 0xFF) << 8) + (glyphData[offset] & 0xFF);
                offset += 2;
            }
        }
        maxHeight = 0;
        maxAdvance = 0;

        // each present character has a 7-byte glyph record
        for (int i = 0; i < 256; i++) {
            // Records are packed in order, so offset advances only for present characters; e.g. if
            // 'A' and 'C' are the first two present, 'A' gets offset 36 and 'C' gets 43.
            if ((rowMasks[i / 16] & (1 << (i % 16))) != 0) {
                charIndex[i] = offset;
                if (maxHeight < glyphData[offset + 4]) {
                    maxHeight = glyphData[offset + 4];
                }
                if (maxAdvance < glyphData[offset + 3]) {
                    maxAdvance = glyphData[offset + 3];
                }
                offset += 7;
            } else {
                charIndex[i] = -1;
            }
        }
        spacing = 2;
    }

    public final int charWidth(char charCode) {
        int code = charCode & 0xFF;
        if (charIndex[code] < 0) {
            // Missing character: with maxAdvance 12 this gives 12/5 = 2 plus spacing 2, so 4
            // pixels.
            return (maxAdvance / 5) + spacing;
        } else {
            return (glyphData[charIndex[code] + 3] & 0xFF) + spacing;
        }
    }

    public final int stringWidth(String text) {
        int width = 0;
        int i = 0;
        int length = text.length();
        while (i < length) {
            int code = text.charAt(i) & 0xFF;
            // backslash escapes \< \> \^ \v stand for arrow icons
            if (code == 92) {
                // An escape pair is consumed whole and adds no spacing here; a backslash before
                // any other character is measured as an ordinary glyph.
                int escape = text.charAt(i + 1) & 0xFF;
                if (escape == 60 || escape == 62) {
                    width += 5;
                    i += 2;
                    continue;
                } else if (escape == 94 || escape == 118) {
                    width += 10;
                    i += 2;
                    continue;
                }
            }
            if (charIndex[code] < 0) {
                width += (maxAdvance / 5) + spacing;
            } else {
                width += (glyphData[charIndex[code] + 3] & 0xFF) + spacing;
            }
            i++;
        }
        return width;
    }

    public final void drawString(Graphics graphics, int x, int y, String text, int align) {
        int i = 0;
        int length = text.length();
        int symbolWidth = 0;

        // the font uses its own alignment flags
        if ((align & 1) != 1) {
            if ((align & 4) == 4) {
                x -= stringWidth(text);
            } else if ((align & 2) == 2) {
                x -= stringWidth(text) / 2;
            }
        }

        // Bit 8 means top; bit 0x20 moves y up by maxHeight and bit 0x10 by half of it. GameCanvas
        // passes 9, left and top.
        if ((align & 8) != 8) {
            if ((align & 0x20) == 0x20) {
                y -= maxHeight;
            } else if ((align & 0x10) == 0x10) {
                y -= maxHeight / 2;
            }
        }

        while (i < length) {
            int code = text.charAt(i) & 0xFF;
            int escape;

            // backslash escapes \< \> \^ \v draw arrow icons
            if (code == 92) {
                escape = text.charAt(i + 1) & 0xFF;
                if (escape == 60) {
                    // The left arrow is the first 5-pixel cell of the icon image, clipped 3 pixels
                    // below the text top.
                    graphics.setClip(x, y + 3, 5, 9);
                    graphics.drawImage(scramble.resourceLoader.sprite.image, x, y + 3, Graphics.LEFT | Graphics.TOP);
                    i += 2;
                    x += 5 + spacing;
                    continue;
                } else if (escape == 62) {
                    graphics.setClip(x, y + 3, 5, 9);
                    // Shifting the icon image 5 pixels left shows its second cell through the same
                    // clip.
                    graphics.drawImage(scramble.resourceLoader.sprite.image, x - 5, y + 3, Graphics.LEFT | Graphics.TOP);
                    i += 2;
                    x += 5 + spacing;
                    continue;
                } else if (escape == 94) {
                    graphics.setClip(x, y, 10, 5);
                    graphics.drawImage(scramble.resourceLoader.sprite.image, x, y, Graphics.LEFT | Graphics.TOP);
                    i += 2;
                    x += 10 + spacing;
                    continue;
                } else if (escape == 118) {
                    graphics.setClip(x, y, 10, 5);
                    // Drawing the image 4 pixels higher shows a lower band of it through the same
                    // 10 by 5 clip.
                    graphics.drawImage(scramble.resourceLoader.sprite.image, x, y - 4, Graphics.LEFT | Graphics.TOP);
                    i += 2;
                    x += 10 + spacing;
                    continue;
                }
            }

            if (charIndex[code] < 0) {
                symbolWidth = maxAdvance / 5;
            } else {
                symbolWidth = glyphData[charIndex[code] + 3] & 0xFF;
                // Byte 4 is the glyph height and becomes the clip height.
                int w = glyphData[charIndex[code] + 4] & 0xFF;
                int glyphX;
                int glyphY;

                // signed per-glyph offsets stored as unsigned bytes
                if ((glyphData[charIndex[code] + 5] & 0xFF & 0x80) != 0) {
                    glyphX = x + (256 - (glyphData[charIndex[code] + 5] & 0xFF));
                } else {
                    glyphX = x - (glyphData[charIndex[code] + 5] & 0xFF);
                }
                if ((glyphData[charIndex[code] + 6] & 0xFF & 0x80) != 0) {
                    glyphY = y + maxHeight + (256 - (glyphData[charIndex[code] + 6] & 0xFF));
                } else {
                    glyphY = y + maxHeight - (glyphData[charIndex[code] + 6] & 0xFF);
                }

                // Bytes 0 and 1 hold the glyph's x in the font image, little-endian, and byte 2
                // holds its y.
                int fontImageX = ((glyphData[charIndex[code] + 1] & 0xFF) << 8) | (glyphData[charIndex[code] + 0] & 0xFF);
                int fontImageY = glyphData[charIndex[code] + 2] & 0xFF;
                graphics.setClip(glyphX, glyphY, symbolWidth, w);
                // The image is shifted so the glyph's source rectangle lands at glyphX, glyphY,
                // and the clip hides the rest; the clip stays set on return.
                graphics.drawImage(image, glyphX - fontImageX, glyphY - fontImageY, Graphics.LEFT | Graphics.TOP);
            }

            i++;
            // Missing characters draw nothing but still advance by maxAdvance/5 plus spacing.
            x += symbolWidth + spacing;
        }
    }
}
