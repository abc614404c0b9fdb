/*
 * Drives the game in the emulator through two whole journeys: a quick race from the menus to the
 * standings and back, and the race keys' effect on steering, the spinnaker and the pause menu.
 * Each test hands a nested Emulator subclass to Emulator.run, whose run method alternates key
 * presses with awaits on the state number the game should reach next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickRaceTest {

    @Test
    public void quickRaceFromTheCountryToTheStandings() throws Exception {
        Emulator.run(Quick.class);
    }

    public static class Quick extends Emulator {
        public void run() {
            home();
            press(Canvas.DOWN, Canvas.FIRE);
            await(107);
            press(Canvas.RIGHT, Canvas.FIRE);
            await(103);
            press(Canvas.DOWN, Canvas.FIRE);
            await(118);
            press(Canvas.RIGHT, Canvas.FIRE);
            await(116);
            // Once both choices are made, boatTeams holds one entry per boat, 1 and 2, matching
            // the two boats that awaitStart returns.
            assertArrayEquals(new int[] {1, 2}, DigitWriter.boatTeams);
            press(Canvas.FIRE);
            Boat[] boats = awaitStart();
            assertEquals(2, boats.length);
            // Finishing the first boat ends its race on lap 2 while the second boat is still
            // unfinished, and it stops every one of the first boat's checkpoints.
            finish(boats[0]);
            assertEquals(2, boats[0].lap);
            await(106);
            assertFalse(boats[1].finished);
            for (int i = 0; i < boats[0].checkpoints.length; i++) {
                assertFalse(boats[0].checkpoints[i].running);
            }
            press(Canvas.FIRE);
            await(108);
            press(Canvas.DOWN, Canvas.FIRE);
            await(100);
        }
    }

    @Test
    public void raceKeysSteerRaiseTheSpinnakerAndPause() throws Exception {
        Emulator.run(Keys.class);
    }

    public static class Keys extends Emulator {
        public void run() {
            home();
            press(Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
            Boat player = awaitStart()[0];
            MainCanvas canvas = (MainCanvas) canvas();
            canvas.keyPressed('4');
            sleep(300);
            // Holding '4' for 300 ms moves the helm below 2949120, and 1.2 s after the key is
            // released it must be back at exactly that value.
            assertTrue(player.helmAngle < 2949120);
            canvas.keyReleased('4');
            sleep(1200);
            assertEquals(2949120, player.helmAngle);
            press('5');
            assertTrue(player.spinnakerUp);
            press(ShellTest.LEFT_SOFT);
            assertTrue(DigitWriter.showMenu);
            press(Canvas.FIRE);
            assertFalse(DigitWriter.showMenu);
            // Losing the display through hideNotify must open the same pause menu that the left
            // soft key opens.
            canvas.hideNotify();
            assertTrue(DigitWriter.showMenu);
            canvas.showNotify();
            press(Canvas.DOWN, Canvas.FIRE);
            await(100);
        }
    }
}
