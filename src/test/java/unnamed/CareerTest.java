/*
 * Plays a career race through the keys: finishes the first boat's course, checks that the win is
 * recorded and that team 2 is the next rival, then returns to the main menu and resumes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CareerTest {

    @Test
    public void aCareerRaceIsRecordedAndTheCareerContinues() throws Exception {
        Emulator.run(Career.class);
    }

    public static class Career extends Emulator {
        public void run() {
            home();
            press(Canvas.FIRE);
            await(117);
            assertEquals(1, DigitWriter.getActiveMenu().countActive());
            press(Canvas.FIRE);
            await(107);
            press(Canvas.FIRE);
            await(109);
            assertEquals(1, DigitWriter.boatTeams[1]);
            press(ShellTest.LEFT_SOFT);
            await(116);
            press(Canvas.FIRE);
            finish(awaitStart()[0]);
            await(106);
            press(Canvas.FIRE);
            await(109);
            assertEquals(1, DigitWriter.wins);
            assertEquals(2, DigitWriter.boatTeams[1]);
            press(ShellTest.RIGHT_SOFT);
            await(100);
            press(Canvas.FIRE);
            await(117);
            // DOWN then FIRE picks the second entry; wins still at 1 shows the career went on
            // instead of restarting.
            press(Canvas.DOWN, Canvas.FIRE);
            await(109);
            assertEquals(1, DigitWriter.wins);
        }
    }
}
