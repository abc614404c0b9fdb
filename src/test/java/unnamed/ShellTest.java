package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShellTest {

    @Test
    public void bootsToTheMainMenu() throws Exception {
        Emulator.run(Boot.class);
    }

    public static class Boot extends Emulator {
        public void run() {
            await(1);
            press(Canvas.DOWN, Canvas.FIRE);
            await(3);
            assertEquals(false, GameController.soundEnabled);
            await(100);
        }
    }
}
