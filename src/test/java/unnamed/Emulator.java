package unnamed;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, in this JVM, once for all tests. A scenario is
 * loaded by the MIDlet's own class loader, so that it works on the running game's classes, and
 * it plays through the canvas's keys as a user does.
 */
public abstract class Emulator implements Runnable {

    private static ClassLoader loader;
    public static MIDlet game;

    static synchronized void run(Class<? extends Emulator> scenario) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes",
                "unnamed.GameController"});
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(100);
            }
            game = MIDletBridge.getCurrentMIDlet();
            loader = game.getClass().getClassLoader();
            // The MIDlet's loader has its own copy of the emulator's bridge, so the scenarios are
            // handed the MIDlet.
            loader.loadClass(Emulator.class.getName()).getDeclaredField("game").set(null, game);
        }
        ((Runnable) loader.loadClass(scenario.getName()).getDeclaredConstructor().newInstance())
            .run();
    }

    /** Presses and releases each key; game actions are Canvas constants, soft keys -6, -7. */
    static void press(int... keys) {
        MainCanvas canvas = (MainCanvas) canvas();
        for (int key : keys) {
            int code = key < 0 || key >= '0' ? key : canvas.getKeyCode(key);
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(game).getCurrent();
    }

    /** Waits for the game to reach a state, and fails after five seconds. */
    static void await(int state) {
        long end = System.currentTimeMillis() + 5000;
        while (GameController.getState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameController.getState() + ", not " + state);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
