/*
 * Renders the font resources once from DejaVu (Debian's fonts-dejavu-core, /usr/share/fonts/truetype/dejavu/)
 * and writes the related plain images. Output goes to src/main/resources/:
 *   R2100.b..R2107.b  four BitmapFont pairs (glyph table R<even>.b, PNG image R<odd>.b)
 *   R2108.b           the arrow icon chain used by BitmapFont's \< \> \^ \v escapes (Tile.loadChain)
 *   R2200.b           plain placeholder header image of the main menu (176x46, no text)
 * Run from the repository root:  java -Djava.awt.headless=true tools/FontGen.java
 *
 * Glyph table (see BitmapFont): 2 prefix bytes dropped by Resource.loadResource, 18 little-endian
 * 16-bit presence masks, then per present char in code order 7 bytes: image x (LE 16 bit), image y,
 * advance, height, x offset, y offset. drawString puts a cell's top at y + maxHeight - yoffset, so
 * every cell is maxHeight high with yoffset = maxHeight: the text's top lands on y (align 9).
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

public class FontGen {
    static final String DIR = "/usr/share/fonts/truetype/dejavu/";
    static final int SPACING = 2; // BitmapFont.spacing, added after every glyph's advance
    static File out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        // primaryImages: larger light font (top strip, LOADING)
        font(2100, 2101, "DejaVuSans-Bold.ttf", 12, 0, 0xFFFFFF);
        // tertiaryImages: small pale yellow font (score columns, 'O' text)
        font(2102, 2103, "DejaVuSans-Bold.ttf", 9, 0, 0xFFE060);
        // secondaryImages (light) and quaternaryImages (dark): same shapes, as one shadows the other;
        // one blank row on top keeps menu rows apart and the soft-key text off its box's border
        font(2104, 2105, "DejaVuSans-Bold.ttf", 11, 1, 0xFFFFFF);
        font(2106, 2107, "DejaVuSans-Bold.ttf", 11, 1, 0x101040);
        arrows(2108);
        plain(2200, 176, 46, 0x2361B4);
    }

    static void font(int tableRes, int imageRes, String file, int px, int padTop, int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(DIR + file)).deriveFont((float) px);
        int pad = px * 2, size = px * 5, base = px * 3;
        BufferedImage[] src = new BufferedImage[128];
        int[] x0 = new int[128], x1 = new int[128];
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        int spaceAdvance = 0;
        for (int c = 32; c < 127; c++) {
            BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(f);
            g.setColor(new Color(rgb));
            g.drawString(String.valueOf((char) c), pad, base);
            if (c == 32) spaceAdvance = g.getFontMetrics().charWidth(' ');
            g.dispose();
            src[c] = im;
            x0[c] = Integer.MAX_VALUE; x1[c] = Integer.MIN_VALUE;
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    if ((im.getRGB(x, y) >>> 24) != 0) {
                        x0[c] = Math.min(x0[c], x); x1[c] = Math.max(x1[c], x);
                        top = Math.min(top, y); bottom = Math.max(bottom, y);
                    }
        }
        top -= padTop; // blank rows above the tallest glyph
        int h = bottom - top + 1;
        // digits share one advance so that number columns line up
        int digitW = 0;
        for (int c = '0'; c <= '9'; c++) digitW = Math.max(digitW, x1[c] - x0[c] + 1);
        int[] w = new int[128];
        for (int c = 32; c < 127; c++) {
            if (x0[c] == Integer.MAX_VALUE) w[c] = Math.max(1, spaceAdvance - SPACING); // blank (space)
            else if (c >= '0' && c <= '9') w[c] = digitW;
            else w[c] = x1[c] - x0[c] + 1;
        }
        // pack cells into rows at most 128 px wide, 1 px apart
        int maxW = 128, cx = 0, cy = 0, imgW = 0;
        int[] gx = new int[128], gy = new int[128];
        for (int c = 32; c < 127; c++) {
            if (cx + w[c] > maxW) { cx = 0; cy += h + 1; }
            gx[c] = cx; gy[c] = cy;
            cx += w[c] + 1;
            imgW = Math.max(imgW, cx - 1);
        }
        int imgH = cy + h;
        if (imgH > 255) throw new IllegalStateException("image y must fit a byte");
        BufferedImage sheet = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
        for (int c = 33; c < 127; c++) {
            if (x0[c] == Integer.MAX_VALUE) continue;
            int inkW = x1[c] - x0[c] + 1;
            int shift = (w[c] - inkW) / 2;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < inkW; x++)
                    sheet.setRGB(gx[c] + shift + x, gy[c] + y, src[c].getRGB(x0[c] + x, top + y));
        }
        ImageIO.write(sheet, "png", new File(out, "R" + imageRes + ".b"));

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0); t.write(0); // prefix dropped by Resource.loadResource
        int[] masks = new int[18];
        for (int c = 32; c < 127; c++) masks[c / 16] |= 1 << (c % 16);
        for (int m : masks) { t.write(m & 0xFF); t.write(m >> 8); }
        for (int c = 32; c < 127; c++) {
            t.write(gx[c] & 0xFF); t.write(gx[c] >> 8);
            t.write(gy[c]);
            t.write(w[c]);
            t.write(h);
            t.write(0);  // x offset
            t.write(h);  // y offset: cell top at y + maxHeight - h = y
        }
        try (FileOutputStream o = new FileOutputStream(new File(out, "R" + tableRes + ".b"))) { t.writeTo(o); }
        System.out.println("R" + tableRes + "/R" + imageRes + ": " + file + " " + px + "px, maxHeight " + h
                + ", image " + imgW + "x" + imgH);
    }

    /** 10x9 filled diamond: its left/right halves read as < and >, its top/bottom halves as ^ and v. */
    static void arrows(int res) throws Exception {
        BufferedImage im = new BufferedImage(10, 9, BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < 9; r++) {
            int d = Math.abs(r - 4);
            for (int x = d; x <= 9 - d; x++) {
                boolean edge = x == d || x == 9 - d || r == 0 || r == 8;
                im.setRGB(x, r, edge ? 0xFFC06000 : 0xFFFFA000);
            }
        }
        byte[] png = png(im);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int frames = 3, table = frames * 6, total = 4 + table + png.length;
        t.write(0); t.write(0);                       // prefix dropped by Resource.loadResource
        t.write(total & 0xFF); t.write(total >> 8);   // L: everything after the prefix
        t.write(table & 0xFF); t.write(table >> 8);   // T: frame table length
        for (int i = 0; i < frames; i++) { t.write(0); t.write(0); t.write(10); t.write(9); t.write(0); t.write(0); }
        t.write(png);
        try (FileOutputStream o = new FileOutputStream(new File(out, "R" + res + ".b"))) { t.writeTo(o); }
        System.out.println("R" + res + ": arrow chain, " + frames + " frames, png " + png.length + " bytes");
    }

    static void plain(int res, int w, int h, int rgb) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(im, "png", new File(out, "R" + res + ".b"));
        System.out.println("R" + res + ": plain " + w + "x" + h);
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }
}
