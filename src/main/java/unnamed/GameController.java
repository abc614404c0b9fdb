/*
 * Runs the game from a frame thread and the phone's key events, which share state through one set
 * of static fields. The thread started in startApp calls update, MainCanvas.setScreen and a
 * repaint each frame, while key presses pass through press to race controls, menu moves and choose
 * or back, or to scrolling and goOn. Every screen change goes through setState, which resets the
 * state clock and the overlay and puts the state's menu, or null, into DigitWriter.activeMenu. In
 * state 105 a frame turns the helm and advances DigitWriter's race, and finishRace runs once the
 * race has been over for a while. update, setState and the key handlers are synchronized on the
 * class, so a key is never handled halfway through a frame's update.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts, and the game's state machine: the screens, the keys, the
 * frame loop and the sounds. States are the cases of MainCanvas.drawState and
 * RaceScreenRenderer.drawScreen.
 */
public final class GameController extends MIDlet implements Runnable {

    /**
     * The frame period: run sleeps whatever is left of these 40 ms, so it runs at most about 25
     * frames a second, and slower when a frame takes longer.
     */
    private static final int FRAME_MS = 40;
    /** How fast a held key turns the helm, per ms: full over in half a second. */
    private static final int HELM_RATE = 1600;
    /** The text ids of the main menu, the levels and the missions. */
    private static final int[] MAIN_ITEMS = {0, 1, 2, 3, 4, 5};
    private static final int[] LEVELS = {18, 19, 20, 21};
    /**
     * The task text of each mission has the id after its name, as brief reads it.
     */
    private static final int[] MISSION_NAMES = {48, 50, 52, 54};

    /**
     * Set by the first menu (state 1) and flipped in state 102; say and playTune play nothing
     * while it is false.
     */
    public static boolean soundEnabled;
    /**
     * Sound handles stay -1 until initSounds loads them on leaving state 0.
     */
    static int startSound = -1;
    static int penaltySound = -1;
    static int finishSound = -1;
    private static int tune = -1;
    private static GameController instance;
    private static boolean running;
    private static int state;
    /**
     * Set by setState and cleared by stateChanged.
     */
    private static boolean changed;
    /**
     * Ms since the last setState; in the race it is zeroed each frame until the race is over, so
     * there it counts the time since the end.
     */
    private static int stateTime;
    /**
     * -1 while a left helm key is held, 1 for right, 0 otherwise.
     */
    private static int helm;
    /**
     * The chosen level: the time limit's level in training, the AI's difficulty in a quick race; a
     * career uses stageIndex instead.
     */
    private static int level;
    /**
     * Tells state 20 whether it shows a brief (fire starts loading) or a result (fire goes to
     * state 115).
     */
    private static boolean briefing;
    /**
     * The state that the standings screen (106) leads to.
     */
    private static int afterStandings;
    private static String overlay;
    /**
     * Ms since say set the overlay; update clears it past 1500.
     */
    private static int overlayTime;
    private static String frameTitle;
    private static String frameText;
    private MainCanvas canvas;

    public void startApp() {
        // Only the first call builds the canvas and starts the thread; a later call, after a
        // pause, just shows the canvas again.
        if (canvas == null) {
            instance = this;
            canvas = new MainCanvas();
            running = true;
            setState(0);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The frame loop ends after its current frame.
        running = false;
    }

    /**
     * The frame loop: the update, the screen's resources, then a repaint.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // dt is capped at 100 ms, so after a stall of, say, 2 s the race moves by one 100 ms
            // step rather than one huge one.
            int dt = (int) Math.min(now - last, 100);
            last = now;
            update(dt);
            MainCanvas.setScreen(dt);
            canvas.repaint();
            canvas.serviceRepaints();
            // For example, a frame that took 15 ms leaves 25 ms to sleep; one that took 50 ms
            // leaves none.
            long spare = FRAME_MS - (System.currentTimeMillis() - now);
            if (spare > 0) {
                try {
                    Thread.sleep(spare);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static int getState() {
        return state;
    }

    /**
     * True once for each change of state.
     */
    public static synchronized boolean stateChanged() {
        // Reading and clearing under the class lock means a change made by setState on either
        // thread is reported exactly once.
        boolean was = changed;
        changed = false;
        return was;
    }

    public static String getFrameTitle() {
        return frameTitle;
    }

    public static String getFrameText() {
        return frameText;
    }

    public static String getOverlayText() {
        return overlay;
    }

    /**
     * A race message for a while, with its sound.
     */
    static void say(int text, int sound) {
        overlay = GameState.getText(text);
        overlayTime = 0;
        if (soundEnabled) {
            SoundManager.play(sound, 1);
        }
    }

    /**
     * One frame's logic; its dt also ages the overlay and the state clock.
     */
    static synchronized void update(int dt) {
        stateTime += dt;
        overlayTime += dt;
        if (overlayTime > 1500) {
            overlay = null;
        }
        switch (state) {
            case 0:
                // The loading screen has been drawn once its font is in.
                if (MainCanvas.font != null) {
                    initSounds();
                    setState(1);
                }
                break;
            case 104:
                // setupRace sets loadStep to 0, so the race starts on the seventh loading frame,
                // when loadStep reaches 7.
                if (++DigitWriter.loadStep > 6) {
                    setState(105);
                }
                break;
            case 105:
                // While the pause menu is open the helm and the race stand still.
                if (DigitWriter.showMenu) {
                    break;
                }
                Boat player = DigitWriter.boats[0];
                if (helm != 0) {
                    // With a 40 ms frame the helm angle moves by 1600 * 40 = 64000 per frame, to
                    // the left or right by helm's sign.
                    player.setHelmAngle(player.helmAngle + helm * HELM_RATE * dt);
                }
                DigitWriter.updateRace(dt);
                // Holding stateTime at zero until the race is over makes finishRace wait 2500 ms
                // after a finish or disqualification, long enough for the 1500 ms finish message.
                if (!DigitWriter.raceOver()) {
                    stateTime = 0;
                } else if (stateTime > 2500) {
                    finishRace();
                }
                break;
            default:
                break;
        }
    }

    private static void initSounds() {
        SoundManager.initPlayers(4);
        SoundManager.setMidiVolume(60);
        SoundManager.setAmrVolume(100);
        tune = SoundManager.loadMidi("/menu");
        startSound = SoundManager.loadAmr("/start");
        penaltySound = SoundManager.loadAmr("/penalty");
        finishSound = SoundManager.loadAmr("/finish");
    }

    private static void playTune() {
        if (soundEnabled) {
            SoundManager.play(tune, 0);
        }
    }

    /**
     * Enters a state and builds its menu; the menus keep the tune going.
     */
    static synchronized void setState(int next) {
        // Each entry resets the state clock and the overlay, whatever the state was.
        state = next;
        changed = true;
        stateTime = 0;
        overlay = null;
        CyclicMenu menu = null;
        switch (next) {
            case 1:
                // Item 8 is the first of these two; choose reads it as sound on in state 1 and as
                // quit in state 2.
                menu = menu(7, new int[] {8, 9});
                break;
            case 2:
                menu = menu(10, new int[] {8, 9});
                break;
            case 100:
                menu = menu(6, MAIN_ITEMS);
                break;
            case 101:
                menu = selector(17, names(MISSION_NAMES), DigitWriter.missionIndex);
                break;
            case 102:
                // The first item's label shows the current sound setting; choose treats any value
                // but 13 as a toggle.
                menu = menu(3, new int[] {soundEnabled ? 11 : 12, 13});
                break;
            case 103:
                menu = opponents();
                showAround(menu);
                break;
            case 105:
                // The helm is cleared so that a direction held before the race does not carry into
                // it.
                menu = DigitWriter.getPauseMenu();
                helm = 0;
                break;
            case 107:
                menu = selector(14, DigitWriter.countryNames, DigitWriter.playerCountry);
                break;
            case 108:
                menu = menu(23, new int[] {22, 6});
                break;
            case 115:
                menu = menu(31, new int[] {29, 30, 17});
                // Item 30 moves to the next mission, so it is put in state 4 while no later
                // mission is open.
                if (DigitWriter.missionIndex >= DigitWriter.lastOpenMission) {
                    menu.setState(30, (byte) 4, (byte) 0);
                }
                break;
            case 117:
                menu = menu(56, new int[] {24, 25});
                // Item 25 continues a career, so it is put in state 4 when none is running.
                if (!DigitWriter.careerRunning) {
                    menu.setState(25, (byte) 4, (byte) 0);
                }
                break;
            case 118:
                menu = selector(16, names(LEVELS), level);
                break;
            case 30:
            case 110:
                DigitWriter.scrollOffset = 0;
                DigitWriter.scroll(0);
                break;
            default:
                break;
        }
        // Screens without a menu leave this null, which sends their keys to scrolling and goOn in
        // press.
        DigitWriter.activeMenu = menu;
        // Loading silences all sound; the race and states 0 and 1 keep whatever is playing; every
        // other state starts the tune again.
        if (next == 104) {
            SoundManager.stopAll();
        } else if (next > 1 && next != 105) {
            playTune();
        }
    }

    private static String[] names(int[] ids) {
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = GameState.getText(ids[i]);
        }
        return names;
    }

    /**
     * A menu whose values are the text ids of its items.
     */
    private static CyclicMenu menu(int title, int[] items) {
        // Because each value is its item's text id, choose switches on text ids.
        return new CyclicMenu(GameState.getText(title), items, names(items), (byte) 1, 0, true,
            (byte) 1);
    }

    /**
     * A left-right selector over labels, valued by their index.
     */
    private static CyclicMenu selector(int title, String[] labels, int index) {
        int[] values = new int[labels.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        return new CyclicMenu(GameState.getText(title), values, labels, (byte) 1, index, false,
            (byte) 1);
    }

    /**
     * The other countries, each label led by its flag's frame.
     */
    private static CyclicMenu opponents() {
        // Eleven slots, for the twelve countries less the player's; with the holder (11) as the
        // player, countries 0 to 10 fill them.
        int[] values = new int[11];
        String[] labels = new String[11];
        for (int c = 0, i = 0; c < 12; c++) {
            if (c != DigitWriter.playerCountry) {
                values[i] = c;
                // The label is the flag frame and the country name, joined by a comma.
                labels[i++] = RaceScreenRenderer.flagFrames[c] + "," + DigitWriter.countryNames[c];
            }
        }
        return new CyclicMenu(GameState.getText(15), values, labels, (byte) 1, 0, true, (byte) 1);
    }

    /**
     * The screen has room for six rows: the rows around the selection are drawn (state 1), the
     * others stay selectable but undrawn (state 5).
     */
    private static void showAround(CyclicMenu menu) {
        // With 11 rows: selection 0 gives first 0 (rows 0 to 5), selection 4 gives 2 (rows 2 to
        // 7), selection 9 gives min(7, 5) = 5 (rows 5 to 10).
        int first = Math.max(0, Math.min(menu.index - 2, menu.states.length - 6));
        for (int i = 0; i < menu.states.length; i++) {
            menu.states[i] = (byte) (i >= first && i < first + 6 ? 1 : 5);
        }
    }

    public static synchronized void onKeysPressed(int[] keys) {
        // The key list ends at -1 or at the array's end, and handling stops at the first key that
        // means something.
        for (int i = 0; i < keys.length && keys[i] != -1; i++) {
            if (press(keys[i])) {
                return;
            }
        }
    }

    /**
     * Letting go of the helm recentres it.
     */
    public static synchronized void onKeysReleased(int[] keys) {
        for (int i = 0; i < keys.length && keys[i] != -1; i++) {
            int key = keys[i];
            // Keys 4, 6, 15 and 16 are the helm keys of press; only a release while the helm is
            // held has an effect.
            if ((key == 4 || key == 6 || key == 15 || key == 16) && helm != 0) {
                helm = 0;
                DigitWriter.boats[0].resetPosition();
                return;
            }
        }
    }

    /**
     * Handles one key code; false when it means nothing here.
     */
    private static boolean press(int key) {
        // Keys 10, 11 and 5 confirm on menus and screens; in the race 10 and 5 instead trim the
        // spinnaker and 11 opens the pause menu.
        boolean go = key == 10 || key == 11 || key == 5;
        if (state == 105 && !DigitWriter.showMenu) {
            Boat player = DigitWriter.boats[0];
            if (key == 15 || key == 4 || key == 16 || key == 6) {
                // A lower helm angle turns the boat to the left.
                helm = key == 15 || key == 4 ? -1 : 1;
            } else if (key == 10 || key == 5) {
                player.toggleSpinnaker();
            } else if (key == 11 || key == 12) {
                DigitWriter.showMenu = true;
            } else {
                return false;
            }
            return true;
        }
        CyclicMenu menu = DigitWriter.getActiveMenu();
        if (menu != null) {
            // The three selectors move with 15 and 16, the keys that steer in the race; other
            // menus move with 13 and 14.
            boolean across = state == 101 || state == 107 || state == 118;
            if (key == (across ? 15 : 13)) {
                menu.previous();
            } else if (key == (across ? 16 : 14)) {
                menu.next();
            } else if (go) {
                choose(menu.current());
            } else if (key == 12) {
                back();
            } else {
                return false;
            }
            // The drawn window of the opponent list follows the selection after each key.
            if (state == 103) {
                showAround(menu);
            }
            return true;
        }
        if (key == 13 || key == 14) {
            // 12 pixels a press, kept within the range set by DigitWriter.setupScroll.
            DigitWriter.scroll(key == 13 ? -12 : 12);
        } else if (go || key == 12 && (state == 30 || state == 110 || state == 109)) {
            goOn(key == 12);
        } else {
            return false;
        }
        return true;
    }

    private static void choose(int value) {
        switch (state) {
            case 1:
                soundEnabled = value == 8;
                // State 3 is the splash; onSplashDone leaves it after 2000 ms.
                setState(3);
                break;
            case 2:
                if (value == 8) {
                    running = false;
                    instance.notifyDestroyed();
                } else {
                    setState(100);
                }
                break;
            case 100:
                // MAIN_ITEMS are 0 to 5, so the value is also the item's place: 0 career (mode 2,
                // state 117), 1 quick race (mode 0, state 107), 2 training (mode 1, state 101),
                // then 102, 110 and 30 with mode 0.
                DigitWriter.gameMode = value == 0 ? 2 : value == 2 ? 1 : 0;
                setState(new int[] {117, 107, 101, 102, 110, 30}[value]);
                break;
            case 101:
                // Missions past lastOpenMission are locked and ignore the key.
                if (value <= DigitWriter.lastOpenMission) {
                    DigitWriter.missionIndex = value;
                    setState(118);
                }
                break;
            case 102:
                if (value == 13) {
                    setState(100);
                } else {
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        playTune();
                    } else {
                        SoundManager.stopAll();
                    }
                    // Rebuilding state 102 relabels the sound item; the cursor's index is kept
                    // across it.
                    int index = DigitWriter.activeMenu.index;
                    setState(102);
                    DigitWriter.activeMenu.index = index;
                }
                break;
            case 103:
                DigitWriter.boatTeams[0] = DigitWriter.playerCountry;
                DigitWriter.boatTeams[1] = value;
                setState(118);
                break;
            case 105:
                if (value == 25) {
                    DigitWriter.showMenu = false;
                } else {
                    disposeBoats();
                    setState(100);
                }
                break;
            case 107:
                // The holder (11) can be picked only after the cup has been won.
                if (value != 11 || DigitWriter.cupWon) {
                    DigitWriter.playerCountry = value;
                    if (DigitWriter.gameMode == 2) {
                        DigitWriter.newCareer();
                        setState(109);
                    } else {
                        setState(103);
                    }
                }
                break;
            case 108:
                if (value == 22) {
                    startLoading();
                } else {
                    setState(100);
                }
                break;
            case 115:
                if (value == 29) {
                    brief();
                } else if (value == 30) {
                    // Safe to step on because setState disabled item 30 when this was the last
                    // open mission.
                    DigitWriter.missionIndex++;
                    setState(118);
                } else {
                    setState(101);
                }
                break;
            case 117:
                if (value == 24) {
                    setState(107);
                } else {
                    setState(109);
                }
                break;
            case 118:
                // In training, levels above the mission's unlocked limit are ignored; otherwise
                // any level goes on, to state 116, where fire starts loading.
                if (DigitWriter.gameMode != 1
                        || value <= DigitWriter.missionLimits[DigitWriter.missionIndex]) {
                    level = value;
                    if (DigitWriter.gameMode == 1) {
                        brief();
                    } else {
                        setState(116);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The right soft key in a menu: Exit from the main menu, back elsewhere.
     */
    private static void back() {
        switch (state) {
            case 100:
                setState(2);
                break;
            case 105:
                DigitWriter.showMenu = false;
                break;
            case 1:
                break;
            case 115:
            case 118:
                // A level or a mission result goes back to the mission list in training and to the
                // main menu otherwise.
                setState(DigitWriter.gameMode == 1 ? 101 : 100);
                break;
            default:
                setState(100);
                break;
        }
    }

    /**
     * Fire or the left soft key on a screen without a menu.
     */
    private static void goOn(boolean back) {
        switch (state) {
            case 20:
                if (briefing) {
                    startLoading();
                } else {
                    setState(115);
                }
                break;
            case 106:
                setState(afterStandings);
                break;
            case 109:
                setState(back ? 100 : 116);
                break;
            case 111:
                setState(109);
                break;
            case 114:
                setState(113);
                break;
            case 116:
                startLoading();
                break;
            case 30:
            case 110:
            case 112:
            case 113:
                setState(100);
                break;
            default:
                break;
        }
    }

    /**
     * The training brief: the mission, its task and its time limit at the chosen level.
     */
    private static void brief() {
        try {
            DigitWriter.readCourse(DigitWriter.missionIndex + 1);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        frameTitle = GameState.getText(MISSION_NAMES[DigitWriter.missionIndex]);
        // The task text, then text 43 before the time limit at the chosen level.
        frameText = GameState.getText(MISSION_NAMES[DigitWriter.missionIndex] + 1) + "\n"
            + GameState.getText(43) + time(DigitWriter.missionLimit(level));
        briefing = true;
        setState(20);
    }

    private static void startLoading() {
        // Course 0 is the race, course m + 1 training mission m; a career takes its difficulty
        // from the stage.
        int course = DigitWriter.gameMode == 1 ? DigitWriter.missionIndex + 1 : 0;
        try {
            DigitWriter.setupRace(course,
                DigitWriter.gameMode == 2 ? DigitWriter.stageIndex : level);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        setState(104);
    }

    /**
     * A time as minutes, seconds and tenths, without the sign.
     */
    private static String time(int ms) {
        Stopwatch watch = new Stopwatch(ms);
        char[] text = watch.format(14);
        return new String(text, 1, watch.length - 1);
    }

    private static void disposeBoats() {
        Boat[] boats = DigitWriter.boats;
        for (int k = 0; k < boats.length; k++) {
            boats[k].dispose();
        }
    }

    /**
     * After a race: the training result, or the standings and what follows them.
     */
    private static void finishRace() {
        disposeBoats();
        Boat player = DigitWriter.boats[0];
        if (DigitWriter.gameMode == 1) {
            boolean done = player.finished;
            DigitWriter.recordMission(done, level);
            frameTitle = GameState.getText(done ? 37 : 38);
            frameText = done ? GameState.getText(41) + time(player.getCheckpointSum())
                : GameState.getText(42);
            briefing = false;
            setState(20);
        } else {
            // A career counts the race as won when the player finished; a quick race goes to state
            // 108, to race again or leave.
            afterStandings = DigitWriter.gameMode == 2 ? DigitWriter.recordRace(player.finished)
                : 108;
            setState(106);
        }
    }

    public static synchronized void onSplashDone() {
        // Only leaves the splash after at least 2000 ms in state 3.
        if (state == 3 && stateTime >= 2000) {
            setState(100);
        }
    }

    /**
     * The canvas is shown again: the menus' tune picks up.
     */
    public static void onShow() {
        // Loading and the race stay silent when the canvas comes back.
        if (state > 1 && state != 104 && state != 105) {
            playTune();
        }
    }
}
