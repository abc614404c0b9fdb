/*
 * Tests the screens outside the race: the options' sound toggle, a one-entry CyclicMenu whose only
 * entry is disabled, and scrolling the help and about texts. The emulated tests start from home
 * and leave through the right soft key back to state 100. LEFT_SOFT and RIGHT_SOFT are the
 * soft-key codes that QuickRaceTest also uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShellTest {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    @Test
    public void optionsTurnTheSoundOffAndOn() throws Exception {
        Emulator.run(Options.class);
    }

    public static class Options extends Emulator {
        public void run() {
            home();
            press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
            await(102);
            boolean before = GameController.soundEnabled;
            press(LEFT_SOFT);
            // The left soft key flips the sound, and '5' below flips it back. Once sound is off,
            // the first label reads text 12; once it is on, it reads text 11.
            assertEquals(!before, GameController.soundEnabled);
            assertEquals(GameState.getText(before ? 12 : 11),
                DigitWriter.getActiveMenu().labels[0]);
            press('5');
            assertEquals(before, GameController.soundEnabled);
            press(RIGHT_SOFT);
            await(100);
        }
    }

    /**
     * The 5 s timeout turns a setState that never returns into a failure instead of a hung build.
     * The only entry must keep index 0 even after it is disabled.
     */
    @Test(timeout = 5000)
    public void disablingAMenusOnlyChoiceKeepsItsPlace() {
        CyclicMenu menu = new CyclicMenu("", new int[] {7}, new String[] {"a"}, (byte) 1, 0, true,
            (byte) 1);
        menu.setState(7, (byte) 4, (byte) 0);
        assertEquals(0, menu.index);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        Emulator.run(Texts.class);
    }

    public static class Texts extends Emulator {
        public void run() {
            home();
            press(Canvas.UP, Canvas.UP, Canvas.FIRE);
            await(110);
            press(LEFT_SOFT);
            await(100);
            press(Canvas.UP, Canvas.FIRE);
            await(30);
            sleep(200);
            assertTrue(DigitWriter.canScrollDown);
            assertFalse(DigitWriter.canScrollUp);
            // Each DOWN scrolls by 12, so two presses give 24 and one UP brings it back to 12.
            press(Canvas.DOWN, Canvas.DOWN);
            assertEquals(24, DigitWriter.scrollOffset);
            assertTrue(DigitWriter.canScrollUp);
            press(Canvas.UP);
            assertEquals(12, DigitWriter.scrollOffset);
            press(RIGHT_SOFT);
            await(100);
        }
    }
}
