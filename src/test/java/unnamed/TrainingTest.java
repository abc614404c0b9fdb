/*
 * Plays the first training mission end to end in the emulator. Menu state 101 and briefing state
 * 118 each stay put on RIGHT + FIRE and advance on LEFT + FIRE. The mission is then sailed, and
 * the list at state 115 shows the mission it has unlocked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void aMissionIsBriefedSailedAndUnlocksTheNext() throws Exception {
        Emulator.run(Mission.class);
    }

    public static class Mission extends Emulator {
        public void run() {
            home();
            press(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
            await(101);
            press(Canvas.RIGHT, Canvas.FIRE);
            assertEquals(101, GameController.getState());
            press(Canvas.LEFT, Canvas.FIRE);
            await(118);
            press(Canvas.RIGHT, Canvas.FIRE);
            assertEquals(118, GameController.getState());
            press(Canvas.LEFT, Canvas.FIRE);
            await(20);
            // The frame title is text 48 before the start and text 37 after the finish.
            assertEquals(GameState.getText(48), GameController.getFrameTitle());
            press(Canvas.FIRE);
            Boat[] boats = awaitStart();
            assertEquals(1, boats.length);
            finish(boats[0]);
            await(20);
            assertEquals(GameState.getText(37), GameController.getFrameTitle());
            press(Canvas.FIRE);
            await(115);
            assertEquals(3, DigitWriter.getActiveMenu().countActive());
            assertEquals(1, DigitWriter.lastOpenMission);
            assertEquals(1, DigitWriter.missionLimits[0]);
            // DOWN moves to the newly unlocked mission, so missionIndex becomes 1.
            press(Canvas.DOWN, Canvas.FIRE);
            await(118);
            assertEquals(1, DigitWriter.missionIndex);
        }
    }
}
