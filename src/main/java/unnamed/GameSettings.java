package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Options, progress, high scores and the running stage's counters (SubwayScramble.gameData).
 *
 * Progress, per difficulty d (0 normal, 1 expert), city c (0..4) and stage s (0..10):
 * - flags[d][c][s]: bit 1 score target met, bit 2 no crash, bit 4 completed (set by LevelView).
 * - visited[d][c]: bit 1 the city is open, bit 2 the city is cleared (its last stage, 10, won).
 *   3 is open and cleared; the cheat sets 3 everywhere. City 0 is always open.
 * - A stage is open if its city is open and it is stage 0 or the previous stage has flag bit 4.
 * - Winning stage 10 clears the city and opens the next one. So LevelView shows "Last Level"
 *   after a first win of stage 9 (the city is not cleared and the next city is still shut) and
 *   "<City> Done" after winning stage 10 (the next city is then open).
 *
 * Running stage counters, zeroed by LevelView when a stage is built: valueA deliveries (tick
 * calls), valueB passengers taken off platforms (collect and addDistance), valueC full three-car
 * deliveries, valueD scoring pick-ups (addScore with n > 0).
 *
 * getBestScore(c) is the sum over the city's stages of the best score kept per stage.
 *
 * packedTimes (as ScoreTablePainter unpacks it): bits 0-5 minute, 6-10 hour, 11-14 month
 * (1..12), 15-19 day (1..31), 20-23 year - 1, where the year is the last digit of the year
 * (2026 -> 6; years ending in 0 give 10). The table prints year/day/month hour:minute, so
 * 16 Dec 2026 14:05 shows as "6/16/12 14:05".
 */
public final class GameSettings {

    private static final String STORE_NAME = "SubwayScramble";
    private static final int VERSION = 1;
    private static final int CITIES = 5;
    private static final int STAGES = 11;
    private static final int LAST_STAGE = STAGES - 1;
    private static final int ROWS = 10;

    // options
    public int soundOn;
    public int vibrateOn;
    public int layoutMode;
    public byte menuChoice;

    // progress
    public int difficulty;
    public int[] worldIndex = new int[2];
    public int[] stageIndex = new int[2];
    public short[][][] flags = new short[2][CITIES][STAGES];
    public byte[][] visited = new byte[2][CITIES];
    private int[][][] bestScores = new int[2][CITIES][STAGES];

    // high-score tables
    public int[][] scores = new int[2][ROWS];
    public int[][] packedTimes = new int[2][ROWS];

    // running stage
    public int score;
    public int collected;
    public byte crashes;
    public int valueA;
    public int valueB;
    public byte valueC;
    public byte valueD;

    public GameSettings() {
        soundOn = 1;
        vibrateOn = 1;
        layoutMode = 0;
        menuChoice = 0;
        difficulty = 0;
        visited[0][0] = 1;
        visited[1][0] = 1;
    }

    /**
     * Reads the record store. A missing, short or unknown record leaves the fresh defaults.
     */
    public final void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] data = null;
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                data = rs.getRecord(e.nextRecordId());
            }
            e.destroy();
            if (data != null) {
                // Read into a scratch copy so a broken record changes nothing here.
                GameSettings t = new GameSettings();
                t.read(new DataInputStream(new ByteArrayInputStream(data)));
                copyFrom(t);
            }
        } catch (Throwable x) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable x) {
            }
        }
        refresh();
    }

    /**
     * Writes options, progress and high scores as the store's one record.
     */
    public final void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            write(out);
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            int id = e.hasNextElement() ? e.nextRecordId() : -1;
            e.destroy();
            if (id < 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Throwable x) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable x) {
            }
        }
    }

    private void write(DataOutputStream out) throws java.io.IOException {
        out.writeInt(VERSION);
        out.writeByte(soundOn);
        out.writeByte(vibrateOn);
        out.writeByte(layoutMode);
        out.writeByte(menuChoice);
        out.writeByte(difficulty);
        for (int d = 0; d < 2; d++) {
            out.writeByte(worldIndex[d]);
            out.writeByte(stageIndex[d]);
            for (int c = 0; c < CITIES; c++) {
                out.writeByte(visited[d][c]);
                for (int s = 0; s < STAGES; s++) {
                    out.writeShort(flags[d][c][s]);
                    out.writeInt(bestScores[d][c][s]);
                }
            }
            for (int i = 0; i < ROWS; i++) {
                out.writeInt(scores[d][i]);
                out.writeInt(packedTimes[d][i]);
            }
        }
    }

    private void read(DataInputStream in) throws java.io.IOException {
        if (in.readInt() != VERSION) {
            throw new java.io.IOException();
        }
        soundOn = in.readByte();
        vibrateOn = in.readByte();
        layoutMode = in.readByte();
        menuChoice = in.readByte();
        difficulty = in.readByte();
        for (int d = 0; d < 2; d++) {
            worldIndex[d] = in.readByte();
            stageIndex[d] = in.readByte();
            for (int c = 0; c < CITIES; c++) {
                visited[d][c] = in.readByte();
                for (int s = 0; s < STAGES; s++) {
                    flags[d][c][s] = in.readShort();
                    bestScores[d][c][s] = in.readInt();
                }
            }
            for (int i = 0; i < ROWS; i++) {
                scores[d][i] = in.readInt();
                packedTimes[d][i] = in.readInt();
            }
        }
    }

    private void copyFrom(GameSettings t) {
        soundOn = t.soundOn;
        vibrateOn = t.vibrateOn;
        layoutMode = t.layoutMode;
        menuChoice = t.menuChoice;
        difficulty = t.difficulty;
        worldIndex = t.worldIndex;
        stageIndex = t.stageIndex;
        flags = t.flags;
        visited = t.visited;
        bestScores = t.bestScores;
        scores = t.scores;
        packedTimes = t.packedTimes;
    }

    /**
     * Keeps both difficulties' selections in range and on an open city and stage: a shut one
     * falls back to the nearest open one below it.
     */
    public final void refresh() {
        for (int d = 0; d < 2; d++) {
            int c = worldIndex[d];
            if (c < 0) {
                c = 0;
            } else if (c >= CITIES) {
                c = CITIES - 1;
            }
            while (c > 0 && !cityOpen(d, c)) {
                c--;
            }
            int s = stageIndex[d];
            if (s < 0) {
                s = 0;
            } else if (s > LAST_STAGE) {
                s = LAST_STAGE;
            }
            while (s > 0 && !stageOpen(d, c, s)) {
                s--;
            }
            worldIndex[d] = c;
            stageIndex[d] = s;
        }
    }

    /**
     * Moves to the next open city (wrapping) and to its furthest open stage.
     */
    public final void nextWorld() {
        stepWorld(1);
    }

    /**
     * Moves to the previous open city (wrapping) and to its furthest open stage.
     */
    public final void prevWorld() {
        stepWorld(CITIES - 1);
    }

    private void stepWorld(int step) {
        refresh();
        int d = difficulty;
        int c = worldIndex[d];
        // City 0 is always open, so this ends within CITIES steps.
        do {
            c = (c + step) % CITIES;
        } while (!cityOpen(d, c));
        worldIndex[d] = c;
        // refresh steps down from the last stage to the furthest open one.
        stageIndex[d] = LAST_STAGE;
        refresh();
    }

    public final boolean isUnlocked(int city) {
        return cityOpen(difficulty, city);
    }

    public final boolean isUnlockedAt(int city, int stage) {
        return stageOpen(difficulty, city, stage);
    }

    /**
     * Whether the city can be travelled to: the same as isUnlocked.
     */
    public final boolean hasRoute(int city) {
        return cityOpen(difficulty, city);
    }

    private boolean cityOpen(int d, int c) {
        if (c < 0 || c >= CITIES) {
            return false;
        }
        return c == 0 || (visited[d][c] & 1) != 0;
    }

    private boolean stageOpen(int d, int c, int s) {
        if (s < 0 || s >= STAGES || !cityOpen(d, c)) {
            return false;
        }
        return s == 0 || (flags[d][c][s - 1] & 4) != 0;
    }

    /**
     * The sum of the best scores of the city's stages on the current difficulty.
     */
    public final int getBestScore(int city) {
        if (city < 0 || city >= CITIES) {
            return 0;
        }
        int sum = 0;
        for (int s = 0; s < STAGES; s++) {
            sum += bestScores[difficulty][city][s];
        }
        return sum;
    }

    /**
     * How many stages of the city have flag 1 << bit on the current difficulty.
     */
    public final int getStat(int city, int bit) {
        if (city < 0 || city >= CITIES || bit < 0 || bit > 2) {
            return 0;
        }
        int n = 0;
        for (int s = 0; s < STAGES; s++) {
            if ((flags[difficulty][city][s] & (1 << bit)) != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Adds points; a gain is a scoring pick-up.
     */
    public final void addScore(int n) {
        score += n;
        if (n > 0) {
            valueD++;
        }
    }

    /**
     * n cars unloaded at their platform in one stop: 100, 300 or 600 points for 1, 2 or 3.
     */
    public final void tick(int n) {
        collected += n;
        valueA++;
        if (n == 3) {
            valueC++;
        }
        score += 100 * n * (n + 1) / 2;
    }

    /**
     * n passengers taken from a platform after a full three-car delivery.
     */
    public final void addDistance(int n) {
        collect(n);
    }

    /**
     * n passengers taken from a platform, 10 points each.
     */
    public final void collect(int n) {
        valueB += n;
        score += 10 * n;
    }

    /**
     * Keeps the stage's best score and enters the score in the difficulty's table, with the
     * current date and time. Equal scores stay below older ones; scores not above the last row
     * are left out.
     */
    public final void finishLevel() {
        int d = difficulty;
        int c = worldIndex[d];
        int s = stageIndex[d];
        if (score > bestScores[d][c][s]) {
            bestScores[d][c][s] = score;
        }
        int[] table = scores[d];
        int[] times = packedTimes[d];
        if (score <= table[ROWS - 1]) {
            return;
        }
        int i = ROWS - 1;
        while (i > 0 && score > table[i - 1]) {
            table[i] = table[i - 1];
            times[i] = times[i - 1];
            i--;
        }
        table[i] = score;
        times[i] = packNow();
    }

    /**
     * Records the won stage's effect on the city and saves. The next stage opens through its
     * flag bit 4; a won last stage clears the city and opens the next one.
     */
    public final void storeProgress() {
        int d = difficulty;
        int c = worldIndex[d];
        visited[d][c] |= 1;
        if ((flags[d][c][LAST_STAGE] & 4) != 0) {
            visited[d][c] |= 2;
            if (c + 1 < CITIES) {
                visited[d][c + 1] |= 1;
            }
        }
        save();
    }

    private static int packNow() {
        Calendar cal = Calendar.getInstance();
        return pack(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    // month 1..12; the year is kept as its last digit, 0 stored as 10.
    private static int pack(int year, int month, int day, int hour, int minute) {
        int y = year % 10;
        if (y == 0) {
            y = 10;
        }
        return (minute & 63) | (hour & 31) << 6 | (month & 15) << 11 | (day & 31) << 15
                | ((y - 1) & 15) << 20;
    }
}
