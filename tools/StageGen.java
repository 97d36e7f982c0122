/*
 * Generates the stage data, the board's placeholder art (plain single-colour frames) and its sound
 * clips. Output goes to src/main/resources/:
 *   R1000..R1054, R1100..R1154  level data, R(1000 + 100 * difficulty + 11 * city + stage); the
 *                               format is described at the top of LevelBoard
 *   R1201..R1217  frame chains (Tile.loadFrames) of the board's kinds, R(1200 + kind): 1 the seven
 *                 cargo colours, 2 train cars (8 facings x front, middle, rear), 10 platform
 *                 segments (colour * 2 along rows, + 1 along columns; 16 + 4 * label: decorations),
 *                 11 platform tails (4, 5) and junction states (11 + direction code), 12 the twelve
 *                 pick-ups, 13 track (dot, arm dot, buffer), 14 and 17 one blank frame, 15 platform
 *                 labels, 16 junction overlay, label highlight, arrows for facings 0..7
 *   R1300..R1304  background tile maps (PuzzleView) of the five cities, R1310..R1314 their sheets
 *   R1320         colour rectangles of the cars' cargo (LevelBoard.cargoRects, Switch.draw)
 *   R1900, R1901  HUD icons (deliveries left, crashes left), R1902 selection indicator chain
 *   R2003..R2006, R2009..R2011  sound clips (one-note MIDI files)
 * Run from the repository root:  java -Djava.awt.headless=true tools/StageGen.java
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class StageGen {
    static File out;
    // Colours of ColorBlock.colorFor.
    static final int CARGO[] = {0xff0048, 0x0ff00f, 0x07abd8, 0xfffa00, 0xfa0afa, 0xa46d49, 0xff9811};
    static final int GROUND[] = {0x6e8b3d, 0x5e7f5e, 0x8a9a5b, 0x9aa0a6, 0x7a9e7e};
    // Column and row steps of the facings; the screen offset of a track arm half a tile out.
    static final int DC[] = {-1, -1, 0, 1, 1, 1, 0, -1}, DR[] = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int ARM_X[] = {12, 0, 12, 0, -12, 0, -12, 0}, ARM_Y[] = {-6, 0, 6, 0, 6, 0, -6, 0};
    // The arm pairs each junction direction code connects (Train's path tables).
    static final int CONNECT[][] = {{2, 6}, {4, 2, 6, 0}, {4, 6, 0, 2}, {0, 4}, {2, 6}, {4, 6}, {4, 2}, {0, 2},
            {6, 0}, {4, 6}, {0, 2}, {4, 2}, {0, 4}, {0, 6}, {0, 4}, {2, 6}};
    // Platform segment anchors (TreeNode.build adds 6 to the y of the first): the segments stand
    // on the near side of the track (+col along rows, +row along columns), and the cargo blocks'
    // anchor puts the stacks on its far side.
    static final int SEG_W = 14, SEG_H = 8, ROW_AX = 21, COL_AX = -7, SEG_AY = -9, BLOCK_AX = -2, BLOCK_AY = -17;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        for (int d = 0; d < 2; d++) {
            for (int c = 0; c < 5; c++) {
                for (int s = 0; s < 11; s++) {
                    stage(d, c, s);
                }
            }
        }
        art();
        int notes[] = {2003, 40, 2004, 72, 2005, 48, 2006, 76, 2009, 67, 2010, 84, 2011, 88};
        for (int i = 0; i < notes.length; i += 2) {
            midi(notes[i], notes[i + 1]);
        }
    }

    // ---- stages ----

    static int W, H;
    static byte arms[];
    static int junction[];

    static void link(int c, int r, int f) {
        arms[r * W + c] |= 1 << (f / 2);
        arms[(r + DR[f]) * W + c + DC[f]] |= 1 << ((f + 4) % 8 / 2);
    }

    static void line(int c, int r, int f, int n) {
        for (int i = 0; i < n; i++, c += DC[f], r += DR[f]) {
            link(c, r, f);
        }
    }

    static int at(int c, int r) {
        return c < 0 || r < 0 || c >= W || r >= H ? 0 : arms[r * W + c];
    }

    /** The index of the second tile of a platform site (col, row, axis): the next along its axis. */
    static int second(int p[]) {
        return (p[1] + (p[2] == 2 ? 1 : 0)) * W + p[0] + (p[2] == 0 ? 1 : 0);
    }

    /** A plain tile running straight along the row axis (2) or the column axis (0). */
    static boolean straight(int c, int r, int axis) {
        return junction[r * W + c] < 0 && at(c, r) == (axis == 2 ? 0x0a : 0x05);
    }

    static void stage(int d, int c, int s) throws IOException {
        int t = s + 2 * d; // expert stages have what normal ones have two stages later
        Random rnd = new Random(1000 * d + 100 * c + s);
        W = 10 + s / 3 + d;
        H = 9 + s / 4;
        arms = new byte[W * H];
        junction = new int[W * H];
        Arrays.fill(junction, -1);
        int c0 = 2, c1 = W - 3, r0 = 2, r1 = H - 3;
        line(c0, r0, 4, c1 - c0);
        line(c1, r0, 2, r1 - r0);
        line(c1, r1, 0, c1 - c0);
        line(c0, r1, 6, r1 - r0);
        int cx = c0 + 2 + (c + s) % (W - 8), ry = r0 + 2 + (c + 2 * s) % (H - 8);
        List<int[]> ends = new ArrayList<>(); // dead ends: col, row, facing into them
        if (t >= 1) {
            line(cx, r0, 2, r1 - r0);
        }
        if (t >= 4) {
            line(c0, ry, 4, c1 - c0);
        }
        int spur[][] = {{2, 6}, {5, 2}, {7, 0}, {9, 4}}; // from stage, facing out of the loop
        for (int[] sp : spur) {
            if (t < sp[0]) {
                continue;
            }
            int f = sp[1], k;
            boolean alongCols = f == 2 || f == 6;
            do {
                k = alongCols ? c0 + 1 + rnd.nextInt(c1 - c0 - 1) : r0 + 1 + rnd.nextInt(r1 - r0 - 1);
            } while (alongCols ? Math.abs(k - cx) < 2 : Math.abs(k - ry) < 2 && t >= 4);
            int sc = alongCols ? k : f == 0 ? c0 : c1, sr = alongCols ? (f == 6 ? r0 : r1) : k;
            line(sc, sr, f, 2);
            ends.add(new int[] {sc + 2 * DC[f], sr + 2 * DR[f], f});
        }
        // Junctions: tiles with three or four arms, set straight through.
        List<int[]> junctions = new ArrayList<>();
        for (int r = 0; r < H; r++) {
            for (int col = 0; col < W; col++) {
                int a = at(col, r);
                if (Integer.bitCount(a) < 3) {
                    continue;
                }
                int missing = Integer.numberOfTrailingZeros(~a & 15) * 2;
                int code = a == 15 ? 0 : missing == 0 ? 4 : missing == 2 ? 14 : missing == 4 ? 15 : 12;
                junction[r * W + col] = code;
                junctions.add(new int[] {col, r, code + 11});
            }
        }
        // Trains go round the loop the same way, spread along it, each on two straight tiles.
        List<int[]> loop = new ArrayList<>();
        for (int col = c0; col < c1; col++) loop.add(new int[] {col, r0, 4});
        for (int r = r0; r < r1; r++) loop.add(new int[] {c1, r, 2});
        for (int col = c1; col > c0; col--) loop.add(new int[] {col, r1, 0});
        for (int r = r1; r > r0; r--) loop.add(new int[] {c0, r, 6});
        int trains = Math.min(4, 1 + t / 4);
        List<int[]> placed = new ArrayList<>();
        boolean used[] = new boolean[W * H];
        for (int i = 0, n = loop.size(); i < trains; i++) {
            for (int k = i * n / trains; k < i * n / trains + n; k++) {
                int h[] = loop.get(k % n), b[] = loop.get((k + n - 1) % n);
                int axis = h[2] == 2 || h[2] == 6 ? 2 : 0;
                boolean near = false;
                for (int[] q : placed) {
                    near |= Math.abs(q[0] - h[0]) + Math.abs(q[1] - h[1]) < 4;
                }
                if (!near && h[2] == b[2] && straight(h[0], h[1], axis) && straight(b[0], b[1], axis)) {
                    placed.add(h);
                    used[h[1] * W + h[0]] = used[b[1] * W + b[0]] = true;
                    break;
                }
            }
        }
        // Platforms, one per cargo colour (and one more later on): spur ends first, then straight
        // pairs of tiles on the loop and the cross lines, apart from each other.
        int colours = Math.min(6, 2 + t / 3), wanted = colours + (t >= 8 ? 1 : 0);
        List<int[]> sites = new ArrayList<>(); // P col, row, axis
        for (int[] e : ends) {
            int f = e[2], axis = f == 2 || f == 6 ? 2 : 0;
            // The platform tile P is the end's lower neighbour of the two along the axis.
            int pc = f == 0 || f == 6 ? e[0] : e[0] - DC[f], pr = f == 0 || f == 6 ? e[1] : e[1] - DR[f];
            sites.add(new int[] {pc, pr, axis});
        }
        List<int[]> pairs = new ArrayList<>();
        for (int r = 0; r < H; r++) {
            for (int col = 0; col < W; col++) {
                if (straight(col, r, 2) && r + 1 < H && straight(col, r + 1, 2)) {
                    pairs.add(new int[] {col, r, 2});
                }
                if (straight(col, r, 0) && col + 1 < W && straight(col + 1, r, 0)) {
                    pairs.add(new int[] {col, r, 0});
                }
            }
        }
        Collections.shuffle(pairs, rnd);
        for (int[] p : pairs) {
            if (sites.size() >= wanted) {
                break;
            }
            boolean near = used[p[1] * W + p[0]] || used[second(p)];
            for (int[] q : sites) {
                near |= Math.abs(p[0] - q[0]) + Math.abs(p[1] - q[1]) < 4;
            }
            if (!near) {
                sites.add(p);
            }
        }
        while (sites.size() > wanted) {
            sites.remove(sites.size() - 1);
        }
        // Every cargo colour needs a platform of its own.
        colours = Math.min(colours, sites.size());
        int mask = 0, lanes[] = new int[colours];
        for (int i = 0; i < colours; i++) {
            lanes[i] = (c * 3 + i * 2) % 7;
            mask |= 1 << lanes[i];
        }
        for (int[] p : sites) {
            used[p[1] * W + p[0]] = used[second(p)] = true;
        }
        // Pick-up spots on plain track.
        List<int[]> spots = new ArrayList<>();
        List<int[]> plain = new ArrayList<>();
        for (int r = 0; r < H; r++) {
            for (int col = 0; col < W; col++) {
                if (Integer.bitCount(at(col, r)) == 2 && !used[r * W + col]) {
                    plain.add(new int[] {col, r});
                }
            }
        }
        Collections.shuffle(plain, rnd);
        for (int i = 0; i < plain.size() && spots.size() < 4 + t / 2; i++) {
            spots.add(plain.get(i));
        }
        // Track sprites: a dot at each plain tile's centre, one a third of a tile out along each
        // arm, a buffer beyond each dead end.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int n = 0, x0 = ((H / 2) - (W / 2)) * 24 + W * 24, y0 = ((W / 2) + (H / 2) + 1) * 12 + 12;
        for (int r = 0; r < H; r++) {
            for (int col = 0; col < W; col++) {
                int a = at(col, r), px = (r - col) * 24 + W * 24, py = (r + col + 1) * 12 + 12;
                if (a == 0) {
                    continue;
                }
                if (junction[r * W + col] < 0) {
                    n += sprite(track, s, 0, px - x0, py - y0);
                }
                for (int f = 0; f < 8; f += 2) {
                    if ((a & 1 << f / 2) != 0) {
                        n += sprite(track, s, 1, px + ARM_X[f] * 2 / 3 - x0, py + ARM_Y[f] * 2 / 3 - y0);
                        if (Integer.bitCount(a) == 1) {
                            n += sprite(track, s, 2, px - ARM_X[f] * 2 / 3 - x0, py - ARM_Y[f] * 2 / 3 - y0);
                        }
                    }
                }
            }
        }
        int deliveries = 5 + t, target = deliveries * 15;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {0, 0}); // prefix dropped by Resource.loadResource
        b.write(new byte[] {(byte) placed.size(), (byte) junctions.size(), (byte) deliveries,
                (byte) (d == 0 ? 5 - s / 5 : 3), (byte) target, (byte) (target >> 8), (byte) mask,
                (byte) (60 + 6 * t), (byte) sites.size(), (byte) spots.size(), (byte) n, (byte) (n >> 8),
                (byte) W, (byte) H, (byte) (12 + t / 2), 0});
        b.write(arms);
        for (int[] h : placed) {
            int code = h[2] == 0 ? 0 : h[2] == 4 ? 1 : h[2] == 6 ? 2 : 3;
            b.write(new byte[] {(byte) h[1], (byte) ((h[0] & 15) << 4 | h[1] >> 8), (byte) (h[0] >> 4), (byte) code});
        }
        for (int[] j : junctions) {
            b.write(new byte[] {(byte) j[0], (byte) j[1], (byte) j[2]});
        }
        for (int i = 0; i < sites.size(); i++) {
            int p[] = sites.get(i);
            b.write(new byte[] {(byte) p[0], (byte) p[1], (byte) (lanes[i % colours] + (p[2] == 0 ? 7 : 0)), (byte) i});
        }
        for (int[] p : spots) {
            b.write(new byte[] {(byte) p[0], (byte) p[1]});
        }
        b.write(track.toByteArray());
        write(1000 + 100 * d + 11 * c + s, b.toByteArray());
    }

    /**
     * One TrailSpawner record for prototype proto centred at (dx, dy) from the board's middle
     * tile, in the editor coordinates spawnClones turns back into pixels.
     */
    static int sprite(ByteArrayOutputStream o, int stage, int proto, int dx, int dy) {
        int u = 2 * dx + 400, v = 0;
        for (v = -2048; v < 2048 && ((v - 300) * 3 / 4) / 2 != dy; v++) {
        }
        o.write(v);
        o.write((u & 15) << 4 | (v >> 8 & 15));
        o.write(u >> 4);
        o.write(stage * 10 + proto);
        return 1;
    }

    // ---- art ----

    /** A frame: width, height, anchor x, anchor y, ARGB colour (0 for clear). */
    static int[] f(int w, int h, int ax, int ay, int argb) {
        return new int[] {w, h, ax, ay, argb};
    }

    static int[] solid(int w, int h, int ax, int ay, int rgb) {
        return f(w, h, ax, ay, 0xff000000 | rgb);
    }

    static void art() throws IOException {
        List<int[]> l = new ArrayList<>();
        for (int i = 0; i < 7; i++) l.add(solid(6, 4, BLOCK_AX, BLOCK_AY, CARGO[i]));
        chain(1201, l);
        l.clear();
        for (int facing = 0; facing < 8; facing++) {
            int w = facing % 4 == 1 ? 18 : facing % 4 == 3 ? 10 : 14, h = facing % 4 == 1 ? 8 : facing % 4 == 3 ? 13 : 10;
            for (int car = 0; car < 3; car++) l.add(solid(w, h, w / 2, h - 3, car == 0 ? 0x202850 : 0x5060a0));
        }
        chain(1202, l);
        l.clear();
        for (int i = 0; i < 14; i++) l.add(solid(SEG_W, SEG_H, i % 2 == 0 ? ROW_AX : COL_AX, SEG_AY, CARGO[i / 2]));
        l.add(f(1, 1, 0, 0, 0));
        l.add(f(1, 1, 0, 0, 0));
        for (int n = 0; n < 8; n++) {
            // A darker front face under each segment; the second decoration row stays empty.
            l.add(solid(SEG_W, 3, ROW_AX + 20, SEG_AY + 6 - 8 - 29, 0x404040));
            l.add(f(0, 0, 0, 0, 0));
            l.add(solid(SEG_W, 3, COL_AX - 20, SEG_AY + 6 - 8 - 29, 0x404040));
            l.add(f(0, 0, 0, 0, 0));
        }
        chain(1210, l);
        l.clear();
        for (int i = 0; i < 11; i++) l.add(f(1, 1, 0, 0, 0));
        for (int code = 0; code < 16; code++) {
            // A bar between the middles of the arms the state connects; straight ones sit at the
            // centre, wide along rows and tall along columns.
            int x0 = 99, y0 = 99, x1 = -99, y1 = -99;
            for (int i = 0; i < CONNECT[code].length; i += 2) {
                int a = CONNECT[code][i], b = CONNECT[code][i + 1];
                int mx = (ARM_X[a] + ARM_X[b]) / 2, my = (ARM_Y[a] + ARM_Y[b]) / 2;
                boolean rowAxis = a == 2 || a == 6;
                int w = mx == 0 && my == 0 ? (rowAxis ? 14 : 6) : 10, h = mx == 0 && my == 0 ? (rowAxis ? 5 : 10) : 5;
                x0 = Math.min(x0, mx - w / 2);
                y0 = Math.min(y0, my - h / 2);
                x1 = Math.max(x1, mx - w / 2 + w);
                y1 = Math.max(y1, my - h / 2 + h);
            }
            l.add(solid(x1 - x0, y1 - y0, -x0, -y0, 0xf0f0f0));
        }
        chain(1211, l);
        l.clear();
        int pick[] = {0xffd700, 0xffd700, 0xffd700, 0xffd700, 0xffd700, 0x00e0ff, 0x800000, 0x00c000, 0xffe890, 0, 0xffa000, 0xff6000};
        for (int i = 0; i < 12; i++) l.add(pick[i] == 0 ? f(10, 10, 5, 14, 0) : solid(10, 10, 5, 14, pick[i]));
        chain(1212, l);
        l.clear();
        // Anchored at (width, 0), so that a record's point is the sprite's centre.
        l.add(solid(6, 4, 6, 0, 0x303030));
        l.add(solid(4, 2, 4, 0, 0x303030));
        l.add(solid(8, 4, 8, 0, 0x802000));
        chain(1213, l);
        l.clear();
        l.add(f(1, 1, 0, 0, 0));
        chain(1214, l);
        chain(1217, l);
        l.clear();
        // Labels are clear: BlinkItem's red (or blinking) box shows through, above the platform.
        for (int i = 0; i < 8; i++) l.add(f(10, 8, 2, 18, 0));
        chain(1215, l);
        l.clear();
        l.add(solid(14, 10, 0, 0, 0xffff40));
        l.add(solid(10, 8, 0, 0, 0xffff40));
        for (int i = 0; i < 8; i++) l.add(solid(6, 6, 0, 0, 0xffff40));
        chain(1216, l);
        for (int c = 0; c < 5; c++) {
            BufferedImage sheet = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 8; y++) {
                    sheet.setRGB(x, y, x < 16 ? GROUND[c] : GROUND[c] + 0x080808);
                }
            }
            write(1310 + c, png(sheet));
            byte map[] = new byte[2 + 12 * 6];
            map[0] = 12;
            map[1] = 6;
            for (int i = 0; i < 72; i++) map[2 + i] = (byte) ((i * 7 + c) % 11 == 0 ? 1 : 0);
            write(1300 + c, prefixed(map));
        }
        // Cargo colour of a car: a strip on its roof (x, y, w, h from the frame's corner; the
        // second rectangle unused), per city, facing and car.
        ByteArrayOutputStream rects = new ByteArrayOutputStream();
        for (int i = 0; i < 5 * 8 * 3; i++) {
            int facing = i / 3 % 8, w = facing % 4 == 1 ? 18 : facing % 4 == 3 ? 10 : 14;
            rects.write(new byte[] {2, -4, (byte) (w - 4), 4, 0, 0, 0, 0});
        }
        write(1320, prefixed(rects.toByteArray()));
        write(1900, png(image(10, 10, 0xffa0d0ff)));
        write(1901, png(image(10, 10, 0xff202020)));
        l.clear();
        l.add(solid(14, 8, 0, 0, 0xf0f0f0));
        l.add(solid(14, 8, 0, 0, 0x202850));
        l.add(solid(14, 8, 0, 0, CARGO[1]));
        chain(1902, l);
    }

    static BufferedImage image(int w, int h, int argb) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                i.setRGB(x, y, argb);
            }
        }
        return i;
    }

    /** Frames packed in rows no wider than 255 pixels, after their table (Tile.loadFrames). */
    static void chain(int res, List<int[]> frames) throws IOException {
        int x = 0, y = 0, rowH = 0, w = 1, pos[][] = new int[frames.size()][];
        for (int i = 0; i < frames.size(); i++) {
            int fr[] = frames.get(i);
            if (x + fr[0] > 255) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            pos[i] = new int[] {x, y};
            x += fr[0];
            w = Math.max(w, x);
            rowH = Math.max(rowH, fr[1]);
        }
        BufferedImage sheet = new BufferedImage(w, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            int fr[] = frames.get(i);
            for (int px = 0; px < fr[0]; px++) {
                for (int py = 0; py < fr[1]; py++) {
                    sheet.setRGB(pos[i][0] + px, pos[i][1] + py, fr[4]);
                }
            }
            table.write(new byte[] {(byte) pos[i][0], (byte) pos[i][1], (byte) fr[0], (byte) fr[1], (byte) fr[2], (byte) fr[3]});
        }
        byte image[] = png(sheet);
        int total = 4 + table.size() + image.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {0, 0, (byte) total, (byte) (total >> 8), (byte) table.size(), (byte) (table.size() >> 8)});
        b.write(table.toByteArray());
        b.write(image);
        write(res, b.toByteArray());
    }

    static byte[] png(BufferedImage i) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(i, "png", b);
        return b.toByteArray();
    }

    /** A one-note type 0 MIDI file. */
    static void midi(int res, int note) throws IOException {
        byte track[] = {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("MThd".getBytes("US-ASCII"));
        b.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        b.write("MTrk".getBytes("US-ASCII"));
        b.write(new byte[] {0, 0, 0, (byte) track.length});
        b.write(track);
        write(res, prefixed(b.toByteArray()));
    }

    static byte[] prefixed(byte data[]) {
        byte b[] = new byte[data.length + 2];
        System.arraycopy(data, 0, b, 2, data.length);
        return b;
    }

    static void write(int res, byte data[]) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(out, "R" + res + ".b"))) {
            o.write(data);
        }
    }
}
