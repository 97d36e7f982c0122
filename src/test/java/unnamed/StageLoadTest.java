/*
 * Starts a chosen stage the way a player does, then checks the loaded board against the stage's
 * raw bytes in the game jar. startStage fills the static view, board and data fields that both
 * tests read, so it must finish first. The first test walks a cursor past the header and tile
 * grid, then through the train, junction, platform and marker records in that order. Each record's
 * width must match the format, or every later check reads the wrong bytes. The second test checks
 * that the board's tile-to-pixel conversions agree with each other and with the facing arrows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stage started from the main menu's Play row, as a player starts it: the loading bar fills,
 * then the board holds what the stage's data holds.
 */
public class StageLoadTest {

    static Object view, board;
    static byte[] data;
    static Set<Integer> loadingSteps = new HashSet<Integer>();

    @BeforeClass
    public static void startStage() throws Exception {
        final Object game = Phone.startAsGuest();
        // The indices are one-element int arrays, so writing element 0 changes them in place
        // before the stage is started.
        Object settings = Phone.get(game.getClass(), "gameData");
        ((int[]) Phone.get(settings, "worldIndex"))[0] = 2;
        ((int[]) Phone.get(settings, "stageIndex"))[0] = 9;
        Phone.press(-5);
        // The loop has a 20-second budget, and the assertion inside it fails the test once the
        // budget is spent.
        long end = System.currentTimeMillis() + 20000;
        // isReady holds from just before the board loads its objects, so the test waits for them too.
        while (view == null || !((Boolean) Phone.call(view, "isReady")).booleanValue()
                || Phone.get(view, "spriteList") == null) {
            assertTrue("the stage loads", System.currentTimeMillis() < end);
            view = Phone.get(game, "gameScene");
            if (view != null) {
                // Every step value seen while polling is collected, so intermediate loading states
                // are recorded, not just the final one.
                loadingSteps.add((Integer) Phone.get(view, "setupStep"));
            }
            Thread.sleep(2);
        }
        board = Phone.get(view, "board");
        data = (byte[]) Phone.get(board, "levelData");
    }

    @Test
    public void theBoardHoldsTheStagesTrainsPlatformsJunctionsAndPickUpSpots() throws Exception {
        // More than two distinct setupStep values shows that states between the first and the last
        // were observed.
        assertTrue("the loading bar is seen part filled", loadingSteps.size() > 2);
        // Paris' tenth normal stage: resource 1000 + 11 * 2 + 9 of the game jar, less its prefix.
        java.util.zip.ZipFile jar = new java.util.zip.ZipFile(System.getProperty("game.jar"));
        java.io.DataInputStream in = new java.io.DataInputStream(jar.getInputStream(jar.getEntry("R1031.b")));
        byte[] resource = new byte[(int) jar.getEntry("R1031.b").getSize()];
        in.readFully(resource);
        jar.close();
        // The resource carries a 2-byte prefix that the board's levelData lacks, so the comparison
        // starts at byte 2.
        assertArrayEquals(java.util.Arrays.copyOfRange(resource, 2, resource.length), data);
        assertEquals("Paris", Phone.get(view, "stationLabel"));
        // The table line index is 2 * 12 + 1 + 9 = 34.
        assertEquals(Phone.call(Phone.get(view, "table"), "getLine", 2 * 12 + 1 + 9), Phone.get(view, "otherStationLabel"));
        int cols = data[12], rows = data[13];
        // The tile grid starts at byte 16 with one byte per tile, so records begin after it; for
        // example, a 20x15 grid puts the first train record at byte 316.
        int at = 16 + cols * rows;

        // Trains: their heads where the data puts them, three cars each on the track.
        assertEquals(data[0], Phone.num(board, "trainCount"));
        Object[] trains = (Object[]) Phone.get(board, "trains");
        // Each train record is 4 bytes: row at +0, and col built from the high nibble of +1 and
        // byte +2 shifted left by 4. For example, 0x30 and 1 give col 3 | 16 = 19.
        for (int i = 0; i < data[0]; i++, at += 4) {
            Object head = trains[i];
            assertEquals((data[at + 1] & 0xf0) >> 4 | data[at + 2] << 4, Phone.num(head, "col"));
            assertEquals(data[at], Phone.num(head, "row"));
            int cars = 0;
            for (Object car = head; car != null; car = Phone.get(car, "next"), cars++) {
                // Every car, the head included, must sit on a nonzero grid byte. The cars are
                // counted by following next until null.
                assertTrue("a car on the track", data[16 + Phone.num(car, "row") * cols + Phone.num(car, "col")] != 0);
            }
            assertEquals(3, cars);
        }
        Set<Object> listed = new HashSet<Object>();
        // The sprite list is collected into a set so that junction and platform membership can be
        // checked below.
        for (Object node = Phone.get(view, "spriteList"); node != null; node = Phone.get(node, "listNext")) {
            listed.add(node);
        }
        // Junctions, in the direction code the data sets.
        assertEquals(data[1], Phone.num(board, "junctionCount"));
        Object[] junctions = (Object[]) Phone.get(board, "junctions");
        // Each junction record is 3 bytes; the direction byte less 11 must equal x of the dirs
        // entry that dirIndex selects.
        for (int i = 0; i < data[1]; i++, at += 3) {
            assertEquals(data[at], Phone.num(junctions[i], "col"));
            assertEquals(data[at + 1], Phone.num(junctions[i], "row"));
            Object dirs = ((Object[]) Phone.get(junctions[i], "dirs"))[Phone.num(junctions[i], "dirIndex")];
            assertEquals(data[at + 2] - 11, Phone.num(dirs, "x"));
            assertTrue(listed.contains(junctions[i]));
        }
        // Platforms: found on their tile, of their colour, with a label.
        assertEquals(data[8], Phone.num(board, "platformCount"));
        Object[] platforms = (Object[]) Phone.get(board, "platforms");
        // Each platform record is 4 bytes. Lookup by the record's col and row must find the same
        // platform, and byte +2 mod 7 gives its colour.
        for (int i = 0; i < data[8]; i++, at += 4) {
            assertEquals(platforms[i], Phone.call(board, "findPlatformAt", (int) data[at], (int) data[at + 1]));
            assertEquals(data[at + 2] % 7, Phone.num(platforms[i], "color"));
            assertNotNull(Phone.get(Phone.get(Phone.get(platforms[i], "next"), "next"), "label"));
            assertTrue(listed.contains(platforms[i]));
        }
        // Pick-up spots, hidden until one spawns there.
        assertEquals(data[9], Phone.num(board, "markerCount"));
        Object spot = Phone.get(board, "markers");
        // Each marker record is 2 bytes. The linked list must hold exactly data[9] nodes, so spot
        // is null afterwards.
        for (int i = 0; i < data[9]; i++, at += 2, spot = Phone.get(spot, "next")) {
            assertEquals(data[at], Phone.num(spot, "cellX"));
            assertEquals(data[at + 1], Phone.num(spot, "cellY"));
            assertEquals(0, Phone.num(spot, "state"));
        }
        assertEquals(null, spot);
        // The track sprites and the seven cargo colours.
        int tracks = 0;
        for (Object node : listed) {
            tracks += Phone.num(node, "kind") == 13 ? 1 : 0;
        }
        // Bytes 10 and 11 form an unsigned little-endian count of kind-13 sprites; for example,
        // 0x2C and 0x01 give 44 + 256 = 300.
        assertEquals((data[10] & 255) + (data[11] & 255) * 256, tracks);
        assertEquals(7, ((Object[]) Phone.get(board, "routes")).length);
    }

    @Test
    public void tilesAndPixelsGoRoundTrip() throws Exception {
        Class pointClass = Phone.gameClass("unnamed.Point");
        Object p = pointClass.newInstance(), q = pointClass.newInstance();
        int cols = data[12], rows = data[13];
        // Switch.draw's arrow for each facing points the way a step in that facing goes on screen.
        int[] stepCol = {-1, -1, 0, 1, 1, 1, 0, -1}, stepRow = {0, 1, 1, 1, 0, -1, -1, -1};
        int[] arrowX = {16, 16, 16, 0, -16, -16, -16, 0}, arrowY = {-8, 0, 8, 8, 8, 0, -8, -8};
        Set<Long> pixels = new HashSet<Long>();
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                Phone.call(board, "tileCenterPixel", col, row, p);
                int x = Phone.num(p, "x"), y = Phone.num(p, "y");
                // Each centre pixel is packed into one long so the final size check can find two
                // tiles that share a centre.
                pixels.add((long) x << 32 | y);
                // The static tileCenter result, passed through tileToPixel, must land on the same
                // pixel as tileCenterPixel.
                Phone.call(board.getClass(), "tileCenter", col, row, q);
                Phone.call(board, "tileToPixel", Phone.num(q, "x"), Phone.num(q, "y"), q);
                assertEquals(x, Phone.num(q, "x"));
                assertEquals(y, Phone.num(q, "y"));
                for (int f = 0; f < 8; f++) {
                    // Neighbours off the grid, such as column -1 from column 0, are converted too,
                    // so the mapping is checked past the edges.
                    Phone.call(board, "tileCenterPixel", col + stepCol[f], row + stepRow[f], q);
                    // Only signs are compared. For facing 0, a step of col - 1 on the same row
                    // must give a larger x and a smaller y.
                    assertEquals(Integer.signum(arrowX[f]), Integer.signum(Phone.num(q, "x") - x));
                    assertEquals(Integer.signum(arrowY[f]), Integer.signum(Phone.num(q, "y") - y));
                }
            }
        }
        assertEquals(cols * rows, pixels.size());
    }
}
