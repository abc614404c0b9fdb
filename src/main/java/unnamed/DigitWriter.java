package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The session behind the screens: the menus, the race (course, boats, wind, clocks and the rules
 * of passing its marks), the career and the training progress, and helpers for digits, points,
 * scrolling and palettes.
 */
public final class DigitWriter {

    public static final int MISSIONS = 4;
    /** The race clock starts this many ms before the start. */
    private static final int COUNTDOWN = 5000;
    /** How near a boat must come to a point mark (types 7 and 8), in world units. */
    private static final int NEAR = 800;
    /** The length of the line from a single or rounding mark along its heading. */
    private static final int RAY = 60000;
    /** Challengers, by their place among the countries other than the player's: the two that
     * go furthest, then the first one raced. */
    private static final int[] FINALISTS = {9, 8, 0};

    public static final String[] countryNames = {"France", "Italy", "Spain", "Germany",
        "Sweden", "Canada", "S. Africa", "China", "Japan", "Australia", "Britain",
        "Holder"};
    public static final String[] stageNames = {"Round robin", "Semi-final", "Challenger final",
        "Cup final"};

    static CyclicMenu activeMenu;
    private static final CyclicMenu pauseMenu = new CyclicMenu(GameState.getText(28),
        new int[] {25, 27}, new String[] {GameState.getText(25), GameState.getText(27)}, (byte) 1,
        0, true, (byte) 1);
    public static boolean showMenu;

    static Boat[] boats;
    private static Buoy[] buoys;
    private static byte[] nodes;
    private static final int[] starts = new int[4];
    private static int startHeading;
    private static int timeLimit;
    private static PointTracker tracker;
    private static PointTracker miniMapTracker;
    private static int windDirection;
    private static int windSpeed;
    private static final int[] windVector = new int[2];
    private static final int[] windUnit = new int[2];
    private static final int[] scratch = new int[2];
    private static Stopwatch raceTime;
    private static Stopwatch missionTimer;
    public static int timerState;
    public static int timerMillis;
    public static int timerFormat;

    /** 0 quick race, 1 training, 2 career. */
    public static int gameMode;
    public static int missionIndex;
    public static final int[] missionLimits = new int[MISSIONS];
    public static int lastOpenMission;
    public static boolean cupWon;
    static boolean careerRunning;
    public static int stageIndex;
    public static int wins;
    public static int losses;
    public static final int[] boatTeams = new int[2];
    public static int playerCountry;
    public static int playerRank;
    public static final int[] rankingOrder = new int[3];

    static int loadStep;
    private static int loaded;
    private static int toLoad;
    public static int scrollOffset;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    private static int scrollRange;
    private static int paletteOffset;
    private static int[] crcTable;

    public static CyclicMenu getActiveMenu() {
        return activeMenu;
    }

    public static CyclicMenu getPauseMenu() {
        return pauseMenu;
    }

    public static Boat[] getBoats() {
        return boats;
    }

    public static Buoy[] getBuoys() {
        return buoys;
    }

    public static PointTracker getTracker() {
        return tracker;
    }

    public static PointTracker getMiniMapTracker() {
        return miniMapTracker;
    }

    public static int getWindDirection() {
        return windDirection;
    }

    public static int[] getWindVector() {
        return windVector;
    }

    public static int getWindSpeed() {
        return windSpeed;
    }

    /**
     * World speed to knots << 10: a speed of 1000 is 2 knots.
     */
    public static int scaleSpeed(int speed) {
        // Example: 1000 gives 2048, that is 2.0 knots at a scale of 1024. Speeds above about
        // 1048000 overflow the product.
        return speed * 2048 / 1000;
    }

    public static Stopwatch getRaceTime() {
        return raceTime;
    }

    public static Stopwatch getMissionTimer() {
        return missionTimer;
    }

    public static boolean showsOpponent() {
        return boats != null && boats.length > 1;
    }

    /**
     * Reads course n of missions.bin (blob 1 of P0) and keeps it; course 0 is the race and
     * course m + 1 training mission m. The courses follow one another, each as:
     * <pre>
     * byte buoy count, then per buoy: byte type, byte partner (-1 for none), int x, int y,
     *     short heading in degrees;
     * byte node count, then the buoy id of each node in race order;
     * int x, int y of the player's start, then of the opponent's; short start heading;
     * short wind direction (degrees, the way it blows), short wind speed;
     * int time limit in ms, 0 for none.
     * </pre>
     */
    static void readCourse(int course) throws IOException {
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(RaceScreenRenderer.getBytes(1)));
        // Courses differ in length, so every course before the wanted one is read and overwritten
        // to reach it.
        for (int c = 0; c <= course; c++) {
            // Counts are signed bytes: at most 127 buoys, and a negative count throws.
            buoys = new Buoy[in.readByte()];
            byte[] partners = new byte[buoys.length];
            for (int i = 0; i < buoys.length; i++) {
                Buoy b = new Buoy();
                b.type = in.readByte();
                partners[i] = in.readByte();
                b.x = in.readInt();
                b.y = in.readInt();
                // Degrees become the degrees << 14 angle units used by FixedMath.
                b.heading = in.readShort() << 14;
                buoys[i] = b;
            }
            // Partners are linked only once all buoys of the course exist, since a partner may
            // come later in the list.
            for (int i = 0; i < buoys.length; i++) {
                if (partners[i] >= 0) {
                    buoys[i].partner = buoys[partners[i]];
                }
            }
            nodes = new byte[in.readByte()];
            in.readFully(nodes);
            // starts holds the player's x and y, then the opponent's.
            for (int i = 0; i < starts.length; i++) {
                starts[i] = in.readInt();
            }
            startHeading = in.readShort() << 14;
            windDirection = in.readShort() << 14;
            windSpeed = in.readShort();
            timeLimit = in.readInt();
        }
        in.close();
    }

    /**
     * The kept course's time limit at a level: each level takes an eighth off.
     */
    static int missionLimit(int level) {
        // Example: a limit of 80000 ms at level 2 gives 80000 - 20000 = 60000; level 8 would give
        // 0.
        return timeLimit - timeLimit * level / 8;
    }

    /**
     * Sets up a race on the course: the player's boat, and in a race the AI's, which waits at the
     * start line; the wind, the camera, the mini map and the clocks.
     */
    static void setupRace(int course, int level) throws IOException {
        readCourse(course);
        // Training (mode 1) races alone; the other modes add the AI boat as boats[1].
        boats = new Boat[gameMode == 1 ? 1 : 2];
        for (int k = 0; k < boats.length; k++) {
            Boat b = new Boat((byte) k);
            b.x = starts[k * 2];
            b.y = starts[k * 2 + 1];
            b.setHeading(startHeading);
            b.setNodeIds(nodes);
            // 16384 is full wind; later only the trailing boat's scale changes, from the leader's
            // shadow.
            b.scale = 16384;
            boats[k] = b;
        }
        if (boats.length > 1) {
            // The first node is taken as the start line, so it should have a partner.
            Buoy line = buoys[nodes[0]];
            boats[1].player = boats[0];
            boats[1].setNodes(line, line.partner);
            boats[1].setDifficulty(level);
        }
        FixedMath.rotationVector(windDirection, windSpeed, windVector);
        // windUnit points along the wind at length 1024, whatever the speed.
        FixedMath.rotationVector(windDirection, 1024, windUnit);
        tracker = new PointTracker();
        tracker.setView(240, 320);
        tracker.initialize(boats[0].getBowPosition());
        // The mini map shows a square around the course with a quarter to spare; a tracker's
        // target size spans twice its view, as the race view's 384000 / zoom does.
        int minX = starts[0];
        // The bounds start from the player's start only; the opponent's start is not included.
        int maxX = minX;
        int minY = starts[1];
        int maxY = minY;
        for (int i = 0; i < buoys.length; i++) {
            minX = Math.min(minX, buoys[i].x);
            maxX = Math.max(maxX, buoys[i].x);
            minY = Math.min(minY, buoys[i].y);
            maxY = Math.max(maxY, buoys[i].y);
        }
        // Example: a course 40000 across gives a target of 100000, so a view 50000 wide, a quarter
        // more than the course.
        scratch[0] = Math.max(maxX - minX, maxY - minY) * 5 / 2;
        scratch[1] = scratch[0];
        miniMapTracker = new PointTracker();
        miniMapTracker.setView(54, 54);
        miniMapTracker.setTarget(scratch);
        // Addition binds before the shift, so this is the midpoint.
        scratch[0] = minX + maxX >> 1;
        scratch[1] = minY + maxY >> 1;
        miniMapTracker.initialize(scratch);
        // The race clock reads -5000 and reaches 0 at the start.
        raceTime = new Stopwatch(-COUNTDOWN);
        raceTime.start();
        // The mission clock counts down from the level's limit; updateRace starts it when the race
        // clock reaches 0.
        missionTimer = timeLimit > 0 ? new Stopwatch(missionLimit(level)) : null;
        showMenu = false;
        // Resets the count that state 104 runs up before the race is shown.
        loadStep = 0;
        toLoad = 0;
    }

    /**
     * One frame of the race, unless the pause menu is open: the clocks, the start, each boat's
     * wind and physics, the marks passed, contact between the boats, the leader's wind shadow,
     * the mission timer and the camera.
     */
    static void updateRace(int dt) {
        // While paused nothing moves, the clocks included.
        if (showMenu) {
            return;
        }
        // Sampled before the clock moves, so the start runs on exactly the frame that crosses 0.
        boolean started = raceTime.elapsed >= 0;
        raceTime.addTime(dt);
        if (!started && raceTime.elapsed >= 0) {
            for (int k = 0; k < boats.length; k++) {
                boats[k].selectNode(buoys);
            }
            if (missionTimer != null) {
                missionTimer.start();
            }
            GameController.say(32, GameController.startSound);
        }
        Boat player = boats[0];
        // Kept from before the update so the penalty message plays once, on the frame the spin
        // begins.
        boolean wasSpun = player.spunOut;
        for (int k = 0; k < boats.length; k++) {
            Boat b = boats[k];
            b.seed = raceTime.elapsed;
            b.setRelativeVelocity(windVector);
            b.setWindDirection(windDirection);
            b.update(dt);
            if (b.currentCheckpoint != null) {
                b.currentCheckpoint.addTime(dt);
            }
            if (passes(b)) {
                pass(b);
            }
        }
        // Both rivals are updated before the leader is chosen. The leader's scale goes back to
        // full each frame so that only the trailing boat is slowed.
        if (boats.length > 1) {
            boats[0].updateRival(boats[1], windUnit);
            boats[1].updateRival(boats[0], windUnit);
            Boat leader = getLeader();
            Boat other = leader == boats[0] ? boats[1] : boats[0];
            leader.scale = 16384;
            leader.computeWindShadow(windVector, windSpeed);
            other.scale = leader.shadowFactor(other.x, other.y);
        }
        if (!wasSpun && player.spunOut) {
            GameController.say(33, GameController.penaltySound);
        }
        if (missionTimer != null) {
            // The clock can step below 0 within a frame; it is clamped, and the running check
            // makes the disqualification happen only once.
            missionTimer.addTime(-dt);
            if (missionTimer.elapsed <= 0 && missionTimer.running) {
                missionTimer.elapsed = 0;
                missionTimer.stop();
                player.setDisqualified();
                GameController.say(35, GameController.penaltySound);
            }
            int left = missionTimer.elapsed;
            // Example: 25000 ms left gives state 1, 8000 gives 2; under a minute the short format
            // is used.
            timerState = left < 10000 ? 2 : left < 30000 ? 1 : 0;
            timerFormat = left < 60000 ? 1 : 0;
            timerMillis = left % 1000;
        }
        // The camera follows the bow after the physics has moved it.
        tracker.setAnchor(player.getBowPosition());
        tracker.advance(dt);
    }

    /**
     * Samples where the boat stands against its node, and tells whether it has just crossed it:
     * the line between a buoy and its partner (pass kinds 0 and 1), the line from a mark along
     * its heading (2 and 3), or, for points (4 and 5), coming near.
     */
    static boolean passes(Boat b) {
        Buoy node = b.currentNode;
        if (node == null) {
            return false;
        }
        int kind = b.getPassKind();
        // Longs keep the squares and cross products of large offsets from overflowing.
        long px = b.x - node.x;
        long py = b.y - node.y;
        if (kind >= 4) {
            // Within 800 units: a squared distance under 640000.
            return px * px + py * py < (long) NEAR * NEAR;
        }
        // A line mark without a partner falls back to the ray along its heading.
        if (kind < 2 && node.partner != null) {
            scratch[0] = node.partner.x - node.x;
            scratch[1] = node.partner.y - node.y;
        } else {
            FixedMath.rotationVector(node.heading, RAY, scratch);
        }
        // Compared with length, along places the boat's projection on the segment: 0 at the node,
        // length at the other end.
        long along = px * scratch[0] + py * scratch[1];
        long length = (long) scratch[0] * scratch[0] + (long) scratch[1] * scratch[1];
        // The sign of the cross product tells which side of the line the boat is on; it is
        // recorded on each call.
        b.pushHistory(0, (byte) (px * scratch[1] - py * scratch[0] > 0 ? 1 : -1));
        b.pushHistory(1, (byte) (along >= 0 && along <= length ? 1 : 0));
        byte[] side = b.getHistory(0);
        // A crossing needs entries 2 and 3 of the side history to differ, entry 2 to be set (a
        // fresh history of zeros does not count), and entry 3 of the segment history to lie
        // between the ends, so passing beyond a line's end does not count.
        return side[2] != 0 && side[2] != side[3] && b.getHistory(1)[3] == 1;
    }

    /**
     * Stops the leg's stopwatch and moves on to the next node; crossing the start line again
     * starts the next lap, and past the last node the boat has finished.
     */
    private static void pass(Boat b) {
        b.currentCheckpoint.stop();
        // Decided from the index before selectNode runs.
        boolean last = b.checkpointIndex == b.checkpoints.length - 1;
        // Only line types 0 and 1 count laps, never on the last node, and the lap stops at 2.
        if (b.currentNode.type <= 1 && !last && b.lap < 2) {
            b.lap++;
        }
        b.selectNode(buoys);
        if (last) {
            b.setFinished();
            if (b == boats[0] && missionTimer != null) {
                missionTimer.stop();
            }
            GameController.say(34, GameController.finishSound);
        }
    }

    /**
     * Two boats' race ends when one finishes, a mission when the boat finishes or is out of time.
     */
    static boolean raceOver() {
        for (int k = 0; k < boats.length; k++) {
            // A single disqualified boat ends the race too.
            if (boats[k].finished || boats[k].disqualified) {
                return true;
            }
        }
        return false;
    }

    /**
     * The boat with more checkpoints, or on the same one the nearer to its node.
     */
    public static Boat getLeader() {
        Boat a = boats[0];
        Boat b = boats[1];
        if (a.checkpointIndex != b.checkpointIndex) {
            return a.checkpointIndex > b.checkpointIndex ? a : b;
        }
        // On a tie the player's boat leads. A boat without a node counts as at distance 0.
        return distanceToNode(b) < distanceToNode(a) ? b : a;
    }

    private static long distanceToNode(Boat b) {
        if (b.currentNode == null) {
            return 0;
        }
        long dx = b.currentNode.x - b.x;
        long dy = b.currentNode.y - b.y;
        return dx * dx + dy * dy;
    }

    /**
     * The n-th country other than the player's.
     */
    private static int challenger(int n) {
        // Countries 0 to 10 are challengers and 11 the holder; an n past the last challenger gives
        // 11. Example: with playerCountry 2, n 2 gives country 3.
        for (int c = 0; c < 11; c++) {
            if (c != playerCountry && n-- == 0) {
                return c;
            }
        }
        return 11;
    }

    /**
     * Stage 0 races eight challengers in turn, stages 1 and 2 one each, the final the holder.
     */
    private static int opponent() {
        switch (stageIndex) {
            case 0:
                // Wins and losses count the stage's races, so each round robin race meets the next
                // challenger; at most eight are met, n 0 to 7.
                return challenger(wins + losses);
            case 3:
                return 11;
            default:
                // Stage 1 meets challenger 8 and stage 2 challenger 9, as FINALISTS lists them.
                return challenger(7 + stageIndex);
        }
    }

    static void newCareer() {
        careerRunning = true;
        stageIndex = 0;
        wins = 0;
        losses = 0;
        boatTeams[0] = playerCountry;
        boatTeams[1] = opponent();
    }

    /**
     * Records a career race and gives the screen that follows: 109 the stage goes on, 111 it is
     * won, 112 the cup is won, 114 the career is over. Stage 0 is won with four wins and lost
     * with five losses; the others with two wins or two losses.
     */
    static int recordRace(boolean won) {
        if (won) {
            wins++;
        } else {
            losses++;
        }
        int needed = stageIndex == 0 ? 4 : 2;
        if (wins >= needed) {
            wins = 0;
            losses = 0;
            if (stageIndex == 3) {
                cupWon = true;
                careerRunning = false;
                return 112;
            }
            stageIndex++;
            boatTeams[1] = opponent();
            return 111;
        }
        // Stage 0 ends on the fifth loss, the others on the second.
        if (losses > (stageIndex == 0 ? 4 : 1)) {
            careerRunning = false;
            rank();
            return 114;
        }
        boatTeams[1] = opponent();
        return 109;
    }

    /**
     * The final ranking after a lost stage. The holder is first; the player is second after the
     * final, third after the challenger final, and further down before.
     */
    private static void rank() {
        // Example: out in the round robin with 2 wins, the player is ranked 7.
        playerRank = stageIndex == 3 ? 2 : stageIndex == 2 ? 3 : stageIndex == 1 ? 5 : 9 - wins;
        // own is the player's slot in rankingOrder: 1 after the challenger final, 0 after the cup
        // final, none before; n moves only past the other slots. After stage 2 the order is
        // challenger(9), the player, challenger(8).
        int own = stageIndex >= 2 ? 3 - stageIndex : -1;
        for (int i = 0, n = 0; i < rankingOrder.length; i++) {
            rankingOrder[i] = i == own ? playerCountry : challenger(FINALISTS[n++]);
        }
    }

    /**
     * A mission done unlocks the next level of that mission and the next mission.
     */
    static void recordMission(boolean done, int level) {
        if (done) {
            // A level opens only when the highest open one is done, and levels stop at 3.
            if (level == missionLimits[missionIndex] && level < 3) {
                missionLimits[missionIndex]++;
            }
            if (missionIndex == lastOpenMission && lastOpenMission < MISSIONS - 1) {
                lastOpenMission++;
            }
        }
    }

    public static int getLoadStep() {
        return loadStep;
    }

    /**
     * The share of the boats' images loaded between beginLoading and endLoading.
     */
    public static int getLoadProgress() {
        // Example: 3 of 4 images gives 75; nothing to load gives 0 rather than a division by zero.
        return toLoad == 0 ? 0 : loaded * 100 / toLoad;
    }

    public static void beginLoading() {
        // Two images per boat.
        toLoad = 2 * boats.length;
        loaded = 0;
    }

    public static void endLoading() {
        loaded = toLoad;
    }

    /**
     * The image at path, or null when it cannot be read.
     */
    public static Image loadImage(String path) {
        try {
            Image image = Image.createImage(path);
            // Only images read count toward progress; any failure gives null.
            loaded++;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The race and the loading screen have no board, so their texts are centred on the screen.
     */
    public static boolean isFullScreenText() {
        int state = GameController.getState();
        return state == 104 || state == 105;
    }

    /**
     * A text total pixels high in a box visible pixels high scrolls over the difference; keep
     * holds the offset, otherwise it goes back to the top.
     */
    public static void setupScroll(int total, int visible, boolean keep) {
        // Example: 300 pixels of text in a 200 pixel box scroll over 100.
        scrollRange = total > visible ? total - visible : 0;
        if (!keep) {
            scrollOffset = 0;
        }
        // Clamps a kept offset to the new range and sets both arrows.
        scroll(0);
    }

    static void scroll(int by) {
        scrollOffset = Math.max(0, Math.min(scrollRange, scrollOffset + by));
        canScrollUp = scrollOffset > 0;
        canScrollDown = scrollOffset < scrollRange;
    }

    /**
     * The phone hid the canvas: a race pauses.
     */
    public static void handleHide() {
        // Only the race (105) pauses; other screens ignore hiding.
        if (GameController.getState() == 105) {
            showMenu = true;
        }
    }

    /**
     * Writes value as two digits at index and returns the index after them.
     */
    public static int writeDigits(int index, int value, char[] buf) {
        // Only the last two digits are kept: 7 gives "07", 123 gives "23".
        buf[index] = (char) ('0' + value / 10 % 10);
        buf[index + 1] = (char) ('0' + value % 10);
        return index + 2;
    }

    /**
     * Rotates the x, y pairs of src by angle (degrees << 14) into dst.
     */
    public static void rotatePoints(int angle, int[] src, int[] dst) {
        int cos = FixedMath.cosOf(angle);
        int sin = FixedMath.sinOf(angle);
        // dst may be src, since each pair is read before it is written; an odd last value is left
        // alone.
        for (int i = 0; i + 1 < src.length; i += 2) {
            int x = src[i];
            int y = src[i + 1];
            // Products wrap as ints, so the rotated point must lie within about 131000 of the
            // origin before the shift.
            dst[i] = x * cos - y * sin >> 14;
            dst[i + 1] = x * sin + y * cos >> 14;
        }
    }

    /**
     * A copy of the PLTE data of a PNG; getPaletteOffset then gives where that data starts.
     */
    public static byte[] extractPalette(byte[] png) {
        // Starts past the 8-byte PNG signature; each chunk is a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC, hence the step of 12 + length.
        for (int at = 8; at + 8 <= png.length; ) {
            int length = (png[at] & 0xFF) << 24 | (png[at + 1] & 0xFF) << 16
                | (png[at + 2] & 0xFF) << 8 | png[at + 3] & 0xFF;
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T'
                    && png[at + 7] == 'E') {
                paletteOffset = at + 8;
                byte[] palette = new byte[length];
                System.arraycopy(png, paletteOffset, palette, 0, length);
                return palette;
            }
            at += 12 + length;
        }
        // Without a PLTE chunk the result is empty and paletteOffset keeps its earlier value.
        return new byte[0];
    }

    public static int getPaletteOffset() {
        return paletteOffset;
    }

    /**
     * Each colour keeps its grey level, lifted by rgb: 0 gives greys, 0xDD0000 reds.
     */
    public static void tintPalette(byte[] src, byte[] dst, int rgb) {
        // top is the strongest channel of rgb, so each channel stays at most 255: its rgb part
        // plus at most 255 - top.
        int top = Math.max(rgb >> 16 & 0xFF, Math.max(rgb >> 8 & 0xFF, rgb & 0xFF));
        for (int i = 0; i + 2 < src.length; i += 3) {
            // The weights 77, 150 and 29 sum to 256, so the shift gives a grey of 0 to 255.
            int grey = (src[i] & 0xFF) * 77 + (src[i + 1] & 0xFF) * 150
                + (src[i + 2] & 0xFF) * 29 >> 8;
            for (int c = 0; c < 3; c++) {
                // Example: for 0xDD0000, top is 221; white becomes (255, 34, 34) and black (221,
                // 0, 0). Each triple is read before it is written, so src and dst may be one
                // array.
                dst[i + c] = (byte) ((rgb >> 16 - 8 * c & 0xFF) + grey * (255 - top) / 255);
            }
        }
    }

    /**
     * Writes the palette data back at offset and mends the chunk's CRC, which covers the chunk
     * type before the data.
     */
    public static void writePalette(byte[] png, byte[] palette, int offset) {
        // palette must be as long as the chunk's data, since the length field is not rewritten.
        System.arraycopy(palette, 0, png, offset, palette.length);
        // The CRC-32 table that PNG uses, built on first use and kept.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Starts 4 bytes before the data to cover the chunk type. Sign extension of png[i] only
        // touches bits the mask drops.
        int crc = -1;
        for (int i = offset - 4; i < offset + palette.length; i++) {
            crc = crcTable[(crc ^ png[i]) & 0xFF] ^ crc >>> 8;
        }
        crc = ~crc;
        for (int k = 0; k < 4; k++) {
            // The CRC goes right after the data, big-endian.
            png[offset + palette.length + k] = (byte) (crc >>> 24 - 8 * k);
        }
    }
}
