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
        // The emulator starts once per JVM, so the game's state carries from one scenario to the
        // next.
        if (loader == null) {
            Headless.main(new String[] {"--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes",
                "unnamed.GameController"});
            // Waits up to 100 times 100 ms. If no MIDlet has come by then, game is null and the
            // next line throws.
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
            // Soft keys (negative) and codes from '0' (48) up are sent as they are. Game actions
            // such as Canvas.FIRE, all below 48, are mapped to the device's key code.
            int code = key < 0 || key >= '0' ? key : canvas.getKeyCode(key);
            // The handlers are called on the test thread, not by the emulator's key events.
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    /** From the sound question or the splash on to the main menu. */
    static void home() {
        // States 0 and 1 are the boot; DOWN and FIRE answer the sound question with its second
        // answer.
        if (GameController.getState() <= 1) {
            await(1);
            press(Canvas.DOWN, Canvas.FIRE);
        }
        await(100);
    }

    /** Waits for the race's start, when the boats get their first node. */
    static Boat[] awaitStart() {
        await(105);
        // The race time stays negative through the countdown.
        while (DigitWriter.getRaceTime().elapsed < 0) {
            sleep(50);
        }
        sleep(100);
        return DigitWriter.getBoats();
    }

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(game).getCurrent();
    }

    /** Waits for the game to reach a state, and fails after five seconds. */
    static void await(int state) {
        // Fails after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (GameController.getState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameController.getState() + ", not " + state);
            }
            sleep(20);
        }
    }

    /**
     * Puts the boat on one side of its next node, then on the other, each for a few frames of
     * the running game, as sailing across it does: across a line or gate at its middle, across a
     * mark's line along its heading, or onto a point.
     */
    static void crossNode(Boat b) {
        Buoy n = b.currentNode;
        double ax = n.x;
        double ay = n.y;
        // heading is shifted by 14 and taken as degrees.
        double angle = Math.toRadians((n.heading >> 14) + 90);
        // A line or gate of type 3 or below is crossed at its midpoint, at right angles to the
        // segment between its two buoys. Any other node up to type 6 is crossed 500 units along
        // its heading.
        if (n.partner != null && n.type <= 3) {
            ax = (n.x + n.partner.x) / 2.0;
            ay = (n.y + n.partner.y) / 2.0;
            angle = Math.atan2(n.partner.y - n.y, n.partner.x - n.x) + Math.PI / 2;
        } else if (n.type <= 6) {
            ax += 500 * Math.cos(angle - Math.PI / 2);
            ay += 500 * Math.sin(angle - Math.PI / 2);
        }
        for (int side = -1; side <= 1; side += 2) {
            // x and y are set under the game's lock, so no frame sees one without the other.
            synchronized (GameController.class) {
                b.x = (int) (ax + side * 300 * Math.cos(angle));
                b.y = (int) (ay + side * 300 * Math.sin(angle));
            }
            // 150 ms on each side leaves the running game a few frames to see the crossing.
            sleep(150);
        }
    }

    /** Sails the boat across every node left, up to the finish. */
    static void finish(Boat b) {
        while (!b.finished) {
            crossNode(b);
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
