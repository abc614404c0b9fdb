/*
 * Checks how DigitWriter.recordMission unlocks levels and missions through its static progress
 * fields. @Before clears those fields because static state carries over from one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class TrainingRulesTest {

    @Before
    public void nothingUnlocked() {
        Arrays.fill(DigitWriter.missionLimits, 0);
        DigitWriter.lastOpenMission = 0;
        DigitWriter.missionIndex = 0;
    }

    @Test
    public void aMissionDoneUnlocksTheNextLevelAndMission() {
        // A failed attempt unlocks nothing. Success at level 0 raises mission 0's limit to 1 and
        // opens mission 1, and succeeding again at level 0 changes neither.
        DigitWriter.recordMission(false, 0);
        assertEquals(0, DigitWriter.missionLimits[0]);
        assertEquals(0, DigitWriter.lastOpenMission);
        DigitWriter.recordMission(true, 0);
        assertEquals(1, DigitWriter.missionLimits[0]);
        assertEquals(1, DigitWriter.lastOpenMission);
        DigitWriter.recordMission(true, 0);
        assertEquals("a lower level unlocks nothing more", 1, DigitWriter.missionLimits[0]);
        assertEquals(1, DigitWriter.lastOpenMission);
    }

    @Test
    public void theLastLevelAndMissionStayTheLast() {
        DigitWriter.missionIndex = 3;
        DigitWriter.lastOpenMission = 3;
        DigitWriter.missionLimits[3] = 3;
        // Success at level 3 on mission 3 leaves both values at 3.
        DigitWriter.recordMission(true, 3);
        assertEquals(3, DigitWriter.missionLimits[3]);
        assertEquals(3, DigitWriter.lastOpenMission);
    }
}
