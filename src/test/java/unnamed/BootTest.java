package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** In its own test class, so its emulator is fresh: the boot and the end of the MIDlet. */
public class BootTest {

    public static class Boot extends Emulator {
        public void run() {
            // In state 1, the sound question, FIRE picks the first answer, which turns sound on.
            await(1);
            press(Canvas.FIRE);
            assertTrue(GameController.soundEnabled);
            await(3);
            // The splash in state 3 must stay up at least 1900 ms before the menu in state 100.
            long shown = System.currentTimeMillis();
            await(100);
            assertTrue(System.currentTimeMillis() - shown >= 1900);
        }
    }

    @Test
    public void bootsThroughTheSoundQuestionAndSplashAndExits() throws Exception {
        Emulator.run(Boot.class);
        // Exit must run last, since the MIDlet is gone afterwards and the emulator is started only
        // once.
        Emulator.run(Exit.class);
    }

    public static class Exit extends Emulator {
        public void run() {
            home();
            press(ShellTest.RIGHT_SOFT);
            await(2);
            press(Canvas.DOWN, Canvas.FIRE);
            await(100);
            // The right soft key and FIRE end the MIDlet, which the next lines check.
            press(ShellTest.RIGHT_SOFT, Canvas.FIRE);
            sleep(500);
            try {
                canvas();
                fail("the MIDlet still runs");
            } catch (NullPointerException destroyed) {
                // the emulator has no context left for the MIDlet
            }
        }
    }
}
