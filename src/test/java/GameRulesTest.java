/*
 * Exercises ZK_StdApp's board rules directly on the running game's 8x8 cells, which Harness
 * reaches through reflection. Every check holds the app lock while it lays out a board, usually
 * the checker, writes state slots by hand and reads the result. The rules covered are matching,
 * hints, scoring, shifting, level end, the score table and the random picker. After each check,
 * slot 0 of state is set back to 11030.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of ZK_StdApp's board, scoring, level end and tables that the jobs rest on. */
public class GameRulesTest {
    static ZK_StdApp app;
    static int[] st;

    @BeforeClass
    public static void start() {
        app = Harness.toTitle(Harness.RIGHT_SOFT);
        // A live view of the private state array, so writes here change the running game.
        st = (int[]) Harness.field(app, "state");
        synchronized (app) {
            // The cells must exist and the board be reset before any check writes kinds into them.
            app.createCells();
            app.resetBoard();
        }
    }

    @After
    public void backToTitle() {
        synchronized (app) {
            // 11030 is the value toTitle waits for, so each check begins from where toTitle leaves
            // the game.
            st[0] = 11030;
        }
    }

    /** A board without runs or moves: four kinds in a 2x2 checker. */
    static Cell[][] checker() {
        Cell[][] c = Harness.cells();
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                // Kinds 0 to 3 alternate along both columns and rows, so neighbours in a line
                // never share a kind.
                c[i][j].kind = i % 2 + 2 * (j % 2);
                c[i][j].status = 10;
            }
        return c;
    }

    @Test
    public void findMatchesMarksRunsOfRestingCells() {
        synchronized (app) {
            Cell[][] c = checker();
            assertEquals(0, app.findMatches());
            // Three 5s across row 0 and three 6s down column 6 make 6 matched cells.
            for (int i = 0; i < 3; i++) c[i][0].kind = 5;
            for (int j = 4; j < 7; j++) c[6][j].kind = 6;
            assertEquals(6, app.findMatches());
            assertTrue(c[1][0].matched && c[6][5].matched && !c[3][0].matched);
            // A falling cell and a kind-100 cell each break their run, so nothing matches.
            c[6][5].status = 20;
            c[2][0].kind = 100;
            assertEquals(0, app.findMatches());
        }
    }

    @Test
    public void moveFinderHintsTheCellsOfAMove() {
        synchronized (app) {
            Cell[][] c = checker();
            // markMoves is true on the plain checker and false once a move exists, when it marks
            // that move's cells.
            assertTrue(app.markMoves());
            // Swapping (1,1), now 0, up into (1,0) would line up three 0s in row 0, so (1,1) and
            // the two 0s it joins are hinted.
            c[1][1].kind = 0;
            assertFalse(app.markMoves());
            assertTrue(c[0][0].hinted && c[2][0].hinted && c[1][1].hinted && !c[4][4].hinted);
            checker();
            // Column 3 becomes 0,0,3,0 over rows 3 to 6, so moving (3,6) up makes a vertical run
            // of 0s.
            c[3][3].kind = 0;
            c[3][4].kind = 0;
            c[3][6].kind = 0;
            assertFalse(app.markMoves());
            assertTrue(c[3][6].hinted);
        }
    }

    @Test
    public void clearMatchesScoresRunsAndDoublesTheBonusKind() {
        synchronized (app) {
            Cell[][] c = checker();
            st[6] = 2;
            st[8] = 7;
            st[25] = 0;
            st[5] = 0;
            for (int j = 0; j < 4; j++) c[3][j].kind = 5;
            app.findMatches();
            // A run of four 5s scores 120; its cells get Cell status 30 and state[0] becomes 60,
            // the value settle waits to leave.
            app.clearMatches(1);
            assertEquals(120, st[5]);
            assertEquals(30, c[3][2].status);
            assertEquals(60, st[0]);
            checker();
            st[8] = 6;
            for (int i = 2; i < 5; i++) c[i][7].kind = 6;
            app.findMatches();
            app.clearMatches(1);
            // With st[8] equal to the run's kind 6, a three-run adds 240, written as 2 × 60 × 2.
            assertEquals(120 + 2 * 60 * 2, st[5]);
        }
    }

    @Test
    public void shiftRowsDropsTheColumnOverAClearedCell() {
        synchronized (app) {
            Cell[][] c = checker();
            c[2][5].status = 45;
            c[4][5].status = 45;
            c[4][2].status = 30;
            int above = c[2][4].kind;
            int below = c[2][6].kind;
            // In column 2 the kind above row 5 slides down into it and falls from dy -24, row 0
            // starts falling with a new cell, and row 6 below is untouched. Column 4 still shows a
            // status-30 cell, so its 45 cell stays as it is.
            app.shiftRows();
            assertEquals(above, c[2][5].kind);
            assertEquals(20, c[2][5].status);
            assertEquals(-24, c[2][5].dy);
            assertEquals(20, c[2][0].status);
            assertEquals(below, c[2][6].kind);
            assertEquals(10, c[2][6].status);
            assertEquals(45, c[4][5].status);
        }
    }

    @Test
    public void checkBoardEndsTheLevelByMode() {
        synchronized (app) {
            int[] counts = (int[]) Harness.field(app, "columnCounts");
            boolean[] flags = (boolean[]) Harness.field(app, "flags");
            st[23] = 1;
            st[7] = 100;
            java.util.Arrays.fill(counts, 0);
            counts[4] = 100;
            st[0] = 60;
            // With st[23] at 1, st[7] at 100 and one count at 100, state 60 moves to 70.
            app.checkBoard();
            assertEquals(70, st[0]);
            st[23] = 0;
            st[7] = 5;
            flags[0] = false;
            java.util.Arrays.fill(counts, 5);
            counts[3] = 4;
            st[0] = 60;
            app.checkBoard();
            // With st[23] at 0 and every count at 5 except column 3 at 4, state goes to 30 and
            // highlightIndex points at the short column.
            assertEquals(30, st[0]);
            assertEquals(3, app.highlightIndex);
            counts[3] = 5;
            st[0] = 60;
            app.checkBoard();
            // Once every count reaches 5, state goes to 70 and flags[0] is set; with one count at
            // 6, flags[0] stays false.
            assertEquals(70, st[0]);
            assertTrue(flags[0]);
            flags[0] = false;
            counts[3] = 6;
            st[0] = 60;
            app.checkBoard();
            assertFalse(flags[0]);
        }
    }

    @Test
    public void insertScoreKeepsTheTableSortedAndSaved() {
        synchronized (app) {
            st[23] = 2;
            // A tie goes after the older 20000, so time 123 sits at index 2, and a score of 1 does
            // not enter table 2. Stored scores are saved at 6 + table + index × 3, and times at 21
            // + table + index × 3.
            app.insertScore(20000, 123);
            app.insertScore(1, 9);
            assertArrayEquals(new int[] {30000, 20000, 20000, 10000, 5000}, app.bestScores[2]);
            assertArrayEquals(new int[] {250, 200, 123, 150, 100}, app.bestTimes[2]);
            assertEquals(20000, app.loadValue(6 + 2 + 2 * 3));
            assertEquals(123, app.loadValue(21 + 2 + 2 * 3));
            assertEquals(5000, app.loadValue(6 + 2 + 4 * 3));
        }
    }

    @Test
    public void pickRandomCountsDownToTheSpecialCell() {
        synchronized (app) {
            st[9] = 2;
            // A false pick counts st[9] down from 2 to 1 and returns a kind from 0 to 6, while a
            // true pick leaves the count alone.
            int kind = app.pickRandom(false);
            assertTrue(kind >= 0 && kind < 7);
            assertEquals(1, st[9]);
            app.pickRandom(true);
            assertEquals(1, st[9]);
            // At a count of 1 the next false pick returns -1 and restarts the count somewhere from
            // 60 to 179.
            assertEquals(-1, app.pickRandom(false));
            assertTrue(st[9] >= 60 && st[9] < 180);
        }
    }
}
