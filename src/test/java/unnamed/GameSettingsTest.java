/*
 * Exercises GameSettings directly, without its screens, after starting the phone once for the
 * class. The tests cover unlocking by wins, per-city statistics and best scores, and the sorted
 * ten-entry score table with its packed time stamps. They also cover a save and load round trip
 * through the record store, including the fallback to defaults when the stored record cannot be
 * read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the saved options and progress; the store is MicroEmulator's RecordStore. */
public class GameSettingsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void winsOpenTheNextStageAndTheLastStageOpensTheNextCity() {
        GameSettings settings = new GameSettings();
        assertTrue(settings.isUnlockedAt(0, 0));
        assertFalse(settings.isUnlockedAt(0, 1));
        assertFalse(settings.isUnlocked(1));

        // Bit 4 on a stage's flags marks it won; the next stage opens only once storeProgress has
        // recomputed progress from the flags.
        settings.flags[0][0][0] |= 4;
        settings.storeProgress();
        assertTrue(settings.isUnlockedAt(0, 1));
        assertFalse(settings.hasRoute(1));

        // Winning the city's last stage, index 10, opens city 1, but only its first stage.
        settings.flags[0][0][10] |= 4;
        settings.storeProgress();
        assertTrue(settings.isUnlocked(1));
        assertTrue(settings.isUnlockedAt(1, 0));
        assertFalse(settings.isUnlockedAt(1, 1));
        // The checks below show that each visit to nextWorld steps worldIndex and resets the stage
        // to 0.
        assertEquals(3, settings.visited[0][0]);

        // nextWorld moves to the next open city and wraps: from 0 to 1, then back to 0 because
        // city 2 is still shut.
        settings.nextWorld();
        assertEquals(1, settings.worldIndex[0]);
        assertEquals(0, settings.stageIndex[0]);
        settings.nextWorld();
        assertEquals("only open cities are visited", 0, settings.worldIndex[0]);

        // Index 1 of worldIndex and stageIndex belongs to difficulty 1; refresh pulls a position
        // in a locked expert city back to city 0, stage 0.
        settings.difficulty = 1;
        settings.worldIndex[1] = 1;
        settings.stageIndex[1] = 3;
        settings.refresh();
        assertFalse("expert progress is its own", settings.isUnlocked(1));
        assertEquals(0, settings.worldIndex[1]);
        assertEquals(0, settings.stageIndex[1]);
    }

    @Test
    public void cityStatsCountEachFlagAndAddTheBestScores() {
        GameSettings settings = new GameSettings();
        // Stat k counts the stages whose flags hold bit 1 << k: of 7, 4 and 5, bit 1 is in two,
        // bit 2 in one and bit 4 in all three.
        settings.flags[0][2][0] = 7;
        settings.flags[0][2][1] = 4;
        settings.flags[0][2][5] = 5;
        assertEquals(2, settings.getStat(2, 0));
        assertEquals(1, settings.getStat(2, 1));
        assertEquals(3, settings.getStat(2, 2));

        settings.worldIndex[0] = 2;
        settings.stageIndex[0] = 1;
        settings.score = 900;
        // The best score is kept per stage, so 400 does not replace 900 on stage 1; with 250 on
        // stage 5 the city totals 900 + 250 = 1150.
        settings.finishLevel();
        settings.score = 400;
        settings.finishLevel();
        settings.stageIndex[0] = 5;
        settings.score = 250;
        settings.finishLevel();
        assertEquals(1150, settings.getBestScore(2));
        assertEquals(0, settings.getBestScore(3));
    }

    @Test
    public void finishLevelEntersTheScoreInOrderWithThePackedDate() {
        GameSettings settings = new GameSettings();
        // Difficulty 0's table keeps scores in descending order with the equal 500s side by side,
        // and unused slots stay 0.
        int[] entered = {500, 900, 500, 100};
        for (int i = 0; i < entered.length; i++) {
            settings.score = entered[i];
            settings.finishLevel();
        }
        assertEquals(900, settings.scores[0][0]);
        assertEquals(500, settings.scores[0][1]);
        assertEquals(500, settings.scores[0][2]);
        assertEquals(100, settings.scores[0][3]);
        assertEquals(0, settings.scores[0][4]);
        assertEquals("expert's table is untouched", 0, settings.scores[1][0]);

        // Unpacked the way ScoreTablePainter does: its fields sec, min, day and month hold the
        // minute, hour, month and day.
        Calendar now = Calendar.getInstance();
        int packed = settings.packedTimes[0][0];
        // The minute may differ by one in case the clock ticks between finishLevel and the
        // Calendar read.
        assertEquals(now.get(Calendar.MINUTE), packed & 63, 1);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), packed >> 6 & 31);
        assertEquals(now.get(Calendar.MONTH) + 1, packed >> 11 & 15);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), packed >> 15 & 31);
        // The top field holds (year - 1) mod 10, so both sides compare that digit shifted into
        // 1..10.
        assertEquals((now.get(Calendar.YEAR) + 9) % 10 + 1, 1 + (packed >> 20 & 15));

        // Ten higher scores fill the table from 1009 at slot 0 down to 1000 at slot 9, pushing out
        // the earlier four.
        for (int i = 0; i < 10; i++) {
            settings.score = 1000 + i;
            settings.finishLevel();
        }
        settings.score = 50;
        settings.finishLevel();
        assertEquals(1009, settings.scores[0][0]);
        assertEquals("a score below a full table is left out", 1000, settings.scores[0][9]);
    }

    @Test
    public void saveAndLoadKeepOptionsProgressAndScores() throws Exception {
        GameSettings saved = new GameSettings();
        saved.soundOn = 0;
        saved.vibrateOn = 0;
        saved.layoutMode = 1;
        saved.menuChoice = 1;
        saved.flags[0][0][0] = 5;
        saved.worldIndex[0] = 0;
        saved.stageIndex[0] = 1;
        saved.difficulty = 1;
        saved.score = 700;
        // With difficulty 1 the score goes into scores[1] and packedTimes[1], the rows compared
        // after loading.
        saved.finishLevel();
        saved.save();

        GameSettings loaded = new GameSettings();
        loaded.load();
        assertEquals(0, loaded.soundOn);
        assertEquals(0, loaded.vibrateOn);
        assertEquals(1, loaded.layoutMode);
        assertEquals(1, loaded.menuChoice);
        assertEquals(1, loaded.difficulty);
        assertEquals(5, loaded.flags[0][0][0]);
        assertEquals(1, loaded.stageIndex[0]);
        assertArrayEquals(saved.scores[1], loaded.scores[1]);
        assertArrayEquals(saved.packedTimes[1], loaded.packedTimes[1]);

        // Record 1 of the store is overwritten with two bytes that load cannot read, so the fresh
        // object must keep its default options and locked progress.
        RecordStore store = RecordStore.openRecordStore("SubwayScramble", false);
        store.setRecord(1, new byte[] {9, 9}, 0, 2);
        store.closeRecordStore();
        GameSettings fresh = new GameSettings();
        fresh.load();
        assertEquals("an unreadable store starts fresh", 1, fresh.soundOn);
        assertEquals(0, fresh.difficulty);
        assertFalse(fresh.isUnlockedAt(0, 1));
    }
}
