/*
 * Checks the career rules in DigitWriter directly, without the emulator: each test starts a fresh
 * career, feeds it race results and asserts the state each result leads to, the stage, the next
 * rival's team and the final rank.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CareerRulesTest {

    /**
     * The career is static state, so each test resets it, with the player on country 0, before
     * recording anything.
     */
    @Before
    public void newCareer() {
        DigitWriter.playerCountry = 0;
        DigitWriter.newCareer();
    }

    /**
     * Records all wins before all losses and returns the state from the last result, or 0 if there
     * were none.
     */
    private static int races(int wins, int losses) {
        int next = 0;
        for (int i = 0; i < wins; i++) {
            next = DigitWriter.recordRace(true);
        }
        for (int i = 0; i < losses; i++) {
            next = DigitWriter.recordRace(false);
        }
        return next;
    }

    @Test
    public void theRoundRobinRacesEightChallengersAndFourWinsQualify() {
        // After seven races the next rival is team 8; the fourth win, at race eight, moves on to
        // stage 1 and clears the win count.
        assertEquals(109, races(3, 4));
        assertEquals(8, DigitWriter.boatTeams[1]);
        assertEquals(111, races(1, 0));
        assertEquals(1, DigitWriter.stageIndex);
        assertEquals(0, DigitWriter.wins);
        assertEquals(9, DigitWriter.boatTeams[1]);
    }

    @Test
    public void fiveLossesEndTheRoundRobin() {
        // A fifth loss in the first round ends the career with the player ranked 6.
        assertEquals(109, races(3, 4));
        assertEquals(114, races(0, 1));
        assertFalse(DigitWriter.careerRunning);
        assertEquals(6, DigitWriter.playerRank);
        assertArrayEquals(new int[] {10, 9, 1}, DigitWriter.rankingOrder);
    }

    @Test
    public void laterStagesTakeTwoWinsOrTwoLosses() {
        races(4, 0);
        // At stage 1, one win and one loss leave the stage open, and a second win takes it.
        assertEquals(109, races(1, 1));
        assertEquals(111, races(1, 0));
        assertEquals(2, DigitWriter.stageIndex);
        assertEquals(114, races(0, 2));
        assertEquals(3, DigitWriter.playerRank);
        assertArrayEquals("the player's row shows third", new int[] {10, 0, 9},
            DigitWriter.rankingOrder);
    }

    @Test
    public void theFinalIsAgainstTheHolderAndWinningItFinishes() {
        // The first three stages are won in turn, and the final, stage 3, is against team 11.
        races(4, 0);
        races(2, 0);
        races(2, 0);
        assertEquals(3, DigitWriter.stageIndex);
        assertEquals(11, DigitWriter.boatTeams[1]);
        assertEquals(112, races(2, 0));
        assertTrue(DigitWriter.cupWon);
        assertFalse(DigitWriter.careerRunning);
    }
}
