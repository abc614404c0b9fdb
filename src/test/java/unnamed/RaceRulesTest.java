/*
 * Checks DigitWriter's race logic without key presses, by putting boats at chosen points and
 * advancing one 40 ms update at a time. Each scenario first reaches home and then holds the
 * GameController class lock for all of its steps, so that any game code taking the same lock
 * cannot interleave with them. race() and at() are shared by every scenario. The steering test
 * calls Boat's private steerToward by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race's rules on the courses of missions.bin, run frame by frame while the game waits in
 * its main menu.
 */
public class RaceRulesTest {

    @Test
    public void linesGatesMarksAndPointsArePassedByCrossingThem() throws Exception {
        Emulator.run(Passing.class);
    }

    @Test
    public void theLeaderShadowsTheBoatDownwindOfIt() throws Exception {
        Emulator.run(Shadow.class);
    }

    @Test
    public void theMissionTimerWarnsAndRunsOut() throws Exception {
        Emulator.run(Timer.class);
    }

    @Test
    public void aSpunOutBoatBlinksThroughItsPenalty() throws Exception {
        Emulator.run(Blink.class);
    }

    @Test
    public void theRivalCentresItsHelmWhenItFacesItsCourse() throws Exception {
        // With heading 0, a target at (1024, 0) counts as straight ahead and leaves the helm at
        // 2949120, while a target at (1000, 200) makes it turn.
        Boat rival = new Boat((byte) 1);
        java.lang.reflect.Method steer = Boat.class.getDeclaredMethod("steerToward", long.class,
            long.class);
        steer.setAccessible(true);
        rival.setHeading(0);
        steer.invoke(rival, 1024L, 0L);
        assertEquals(2949120, rival.helmAngle);
        steer.invoke(rival, 1000L, 200L);
        assertTrue("turns toward it", rival.helmAngle < 2949120);
    }

    /** Sets up a course and starts it; mode 1 is training, with one boat. */
    static Boat[] race(int course, int mode) {
        DigitWriter.gameMode = mode;
        try {
            DigitWriter.setupRace(course, 0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Setting the race clock to -1 and then running a single 1 ms update starts the race
        // straight away, without waiting out the time before the start.
        DigitWriter.getRaceTime().elapsed = -1;
        DigitWriter.updateRace(1);
        return DigitWriter.getBoats();
    }

    /** One frame with the boat at x, y. */
    static void at(Boat b, int x, int y) {
        b.x = x;
        b.y = y;
        // A crossing is judged between a boat's previous and new positions, so the scenarios place
        // a boat on each side of a line in two separate calls.
        DigitWriter.updateRace(40);
    }

    public static class Passing extends Emulator {
        public void run() {
            home();
            synchronized (GameController.class) {
                // Course 0 is a line from x -1500 to 1500 at y 0 and a mark at (0, 6000), with
                // nodes 0, 2, 0, 2, 0. That makes two laps.
                Boat b = race(0, 0)[0];
                at(b, 2000, -100);
                at(b, 2000, 100);
                // x 2000 lies beyond the line's end at 1500, so this crossing counts for nothing.
                assertEquals("outside the line's ends", 0, b.checkpointIndex);
                at(b, 0, -100);
                at(b, 0, 100);
                assertEquals(1, b.checkpointIndex);
                assertEquals(1, b.lap);
                assertFalse(b.checkpoints[0].running);
                assertTrue(b.checkpoints[1].running);
                // The mark is rounded only by crossing y 6000 on its east side, going south.
                // Crossing north at x -500 and then moving east above the mark leaves the index at
                // 1. Only the move south at x 500 counts.
                at(b, -500, 5900);
                at(b, -500, 6100);
                at(b, 500, 6100);
                assertEquals("west of a mark passed on its east", 1, b.checkpointIndex);
                at(b, 500, 5900);
                assertEquals(2, b.checkpointIndex);
                at(b, 0, 100);
                at(b, 0, -100);
                assertEquals(2, b.lap);
                at(b, 500, 5900);
                at(b, 500, 6100);
                at(b, 0, 100);
                assertFalse(b.finished);
                // The southward crossing after the second rounding finishes the boat on lap 2, and
                // raceOver turns true even though boats[1] has never moved.
                at(b, 0, -100);
                assertTrue(b.finished);
                assertEquals(2, b.lap);
                assertTrue(DigitWriter.raceOver());

                // Course 4 in training mode has a start line, a gate from x -600 to 600 at y
                // -4000, a type-4 buoy at (-3000, 2000) passed on its west, and a type-7 point at
                // (3000, 4000). The point is reached by coming near it: 1000 away is too far and
                // 500 is close enough.
                b = race(4, 1)[0];
                at(b, 0, 100);
                at(b, 0, -100);
                at(b, 1000, -3900);
                at(b, 1000, -4100);
                assertEquals("outside the gate", 1, b.checkpointIndex);
                at(b, 0, -3900);
                at(b, 0, -4100);
                assertEquals(2, b.checkpointIndex);
                at(b, -3500, 1900);
                at(b, -3500, 2100);
                assertEquals(3, b.checkpointIndex);
                at(b, 2000, 4000);
                assertEquals("too far from the point", 3, b.checkpointIndex);
                at(b, 2500, 4000);
                assertEquals(4, b.checkpointIndex);
                // Node 4 is the closing line of nodes 0, 2, 4, 5, 0, so the race still goes on.
                assertFalse(DigitWriter.raceOver());
            }
        }
    }

    public static class Shadow extends Emulator {
        public void run() {
            home();
            synchronized (GameController.class) {
                Boat[] boats = race(0, 0);
                // boats[1] crosses the start first, so it has more checkpoints and becomes the
                // leader.
                at(boats[1], 0, -100);
                at(boats[1], 0, 100);
                assertSame("more checkpoints", boats[1], DigitWriter.getLeader());
                boats[1].x = 3000;
                boats[1].y = 3000;
                // Placed 700 units straight below the leader at (3000, 3000), boats[0] drops under
                // scale 16384. Moved 2000 units east, it gets 16384 back, while the leader itself
                // is never reduced.
                at(boats[0], 3000, 2300);
                assertEquals(16384, boats[1].scale);
                assertTrue("downwind of the leader", boats[0].scale < 16384);
                at(boats[0], 5000, 2300);
                assertEquals(16384, boats[0].scale);
                // boats[0] now crosses the start too, so both boats have passed the same node. The
                // tie goes to the boat nearer the mark at (0, 6000): the leader is about 4243 away
                // against 5800, until boats[0] is moved to y 5000, which is 1000 away.
                at(boats[0], 0, -100);
                at(boats[0], 0, 200);
                assertSame("nearer to the same node", boats[1], DigitWriter.getLeader());
                boats[0].y = 5000;
                DigitWriter.updateRace(40);
                assertSame(boats[0], DigitWriter.getLeader());
            }
        }
    }

    /** Boat.drawHull and drawSails draw a spun-out boat while seed's low byte is over 127. */
    public static class Blink extends Emulator {
        public void run() {
            home();
            synchronized (GameController.class) {
                Boat b = race(0, 0)[0];
                // Setting spunOut by hand starts the penalty. The loop counts 40 ms frames until
                // the flag clears and samples seed's low byte on each frame.
                b.spunOut = true;
                int shown = 0;
                int frames = 0;
                for (; b.spunOut; frames++) {
                    DigitWriter.updateRace(40);
                    shown += (b.seed & 0xFF) > 127 ? 1 : 0;
                }
                // 1.5 s needs 38 frames, because 37 × 40 = 1480 ms falls short and 38 × 40 = 1520
                // ms does not.
                assertEquals("the penalty's 1.5 s", 38, frames);
                assertTrue("shown " + shown, shown > 10 && shown < 28);
            }
        }
    }

    public static class Timer extends Emulator {
        public void run() {
            home();
            synchronized (GameController.class) {
                Boat b = race(1, 1)[0];
                Stopwatch timer = DigitWriter.getMissionTimer();
                assertTrue(timer.running);
                // Each step leaves the mission timer 40 ms above a threshold and then runs one 40
                // ms frame. That gives 70000 left for state and format 0, 20000 for state and
                // format 1, and 5250 for state 2, where timerMillis is 5250 % 1000 = 250.
                timer.elapsed = 70040;
                DigitWriter.updateRace(40);
                assertEquals(0, DigitWriter.timerState);
                assertEquals(0, DigitWriter.timerFormat);
                timer.elapsed = 20040;
                DigitWriter.updateRace(40);
                assertEquals(1, DigitWriter.timerState);
                assertEquals(1, DigitWriter.timerFormat);
                timer.elapsed = 5290;
                DigitWriter.updateRace(40);
                assertEquals(2, DigitWriter.timerState);
                assertEquals(250, DigitWriter.timerMillis);
                assertFalse(b.disqualified);
                // With 30 ms left, a 40 ms frame overruns the timer. It is held at 0, the boat is
                // disqualified, the race ends and text 35 becomes the overlay.
                timer.elapsed = 30;
                DigitWriter.updateRace(40);
                assertTrue(b.disqualified);
                assertEquals(0, timer.elapsed);
                assertTrue(DigitWriter.raceOver());
                assertEquals(GameState.getText(35), GameController.getOverlayText());
            }
        }
    }
}
