/*
 * Keeps a static table of prefetched media players loaded from .amr and .mid resources, and plays
 * one sound at a time through them with a single waiting slot. initPlayers must run before any
 * load, because loading dereferences the players array. play starts a sound at once when nothing
 * is running and otherwise may queue it; the one shared listener instance starts the queued sound
 * when the running one reaches its end. Volumes are applied only when a player is loaded, so
 * changing them later leaves loaded players as they were.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    private static int playingIndex = -1;
    private static int queuedIndex = -1;
    private static int queuedPriority = -1;
    private static SoundManager instance = new SoundManager();
    private static int amrVolume = 100;
    private static int midiVolume = 100;
    public static Player[] players;
    private static int playerCount = 0;

    public static void setAmrVolume(int volume) {
        amrVolume = volume;
    }

    public static void setMidiVolume(int volume) {
        midiVolume = volume;
    }

    /**
     * Runs on the media thread; the lock it shares with play keeps a sound queued while the current
     * one ends from being missed.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        synchronized (SoundManager.class) {
            try {
                // start the queued sound once the current one has finished
                if (queuedIndex != -1 && event == PlayerListener.END_OF_MEDIA) {
                    Player p = players[queuedIndex];
                    p.setMediaTime(0L);
                    p.start();
                    playingIndex = queuedIndex;
                    queuedIndex = -1;
                    queuedPriority = -1;
                }
            } catch (Throwable t) {
            }
        }
    }

    public static void initPlayers(int count) {
        players = new Player[count];
        playingIndex = -1;
    }

    /**
     * Appends the .amr suffix to the resource name; the returned slot index, or -1 on any failure,
     * is what play expects.
     */
    public static int loadAmr(String resource) {
        return createAmrPlayer(players.getClass().getResourceAsStream(resource + ".amr"));
    }

    /**
     * On any exception the partly built player is closed and -1 is returned, which play treats as
     * a no-op.
     */
    private static int createAmrPlayer(InputStream stream) {
        Player player = null;
        try {
            player = Manager.createPlayer(stream, "audio/amr");
            player.realize();
            player.prefetch();
            VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
            if (vol != null) vol.setLevel(amrVolume);
            player.addPlayerListener(instance);
            return addPlayer(player);
        } catch (Exception e) {
            if (player != null) player.close();
            return -1;
        }
    }

    public static int loadMidi(String resource) {
        return createMidiPlayer(players.getClass().getResourceAsStream(resource + ".mid"));
    }

    private static int createMidiPlayer(InputStream stream) {
        Player player = null;
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
            if (vol != null) vol.setLevel(midiVolume);
            player.addPlayerListener(instance);
            return addPlayer(player);
        } catch (Exception e) {
            if (player != null) player.close();
            return -1;
        }
    }

    public static synchronized void play(int soundId, int priority) {
        if (soundId == -1) return;
        try {
            Player playing = null;
            // A sound starts immediately, rewound to the beginning, when nothing has been played
            // yet or the last started player is no longer in the STARTED state.
            if (playingIndex != -1) {
                playing = players[playingIndex];
            }
            if (playing == null || playing.getState() != Player.STARTED) {
                Player p = players[soundId];
                p.setMediaTime(0L);
                p.start();
                playingIndex = soundId;
                return;
            }
            // Only one sound can wait: queuedPriority is -1 whenever the slot is empty, so any
            // priority of 0 or more fills it, and a queued sound is never replaced by a later
            // call. Player exceptions are swallowed, so a failed start is dropped.
            if (priority > queuedPriority && queuedIndex == -1) {
                queuedIndex = soundId;
                queuedPriority = priority;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The second argument is ignored; maximum priority queues the sound whenever the waiting slot
     * is empty.
     */
    public static void playMax(int soundId, int unused) {
        play(soundId, Integer.MAX_VALUE);
    }

    private static void stopPlayer(int index) {
        if (index == -1) return;
        try {
            Player p = players[index];
            p.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Stops every loaded player and clears the running and queued state, so the next play starts
     * immediately.
     */
    public static void stopAll() {
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                stopPlayer(i);
            }
        }
        queuedIndex = -1;
        queuedPriority = -1;
        playingIndex = -1;
    }

    /**
     * Reuses the first empty slot below playerCount and otherwise appends; when the array is full
     * it closes the player and returns -1, and play ignores that value.
     */
    private static int addPlayer(Player player) {
        for (int i = 0; i < playerCount; i++) {
            if (players[i] == null) {
                players[i] = player;
                return i;
            }
        }
        if (playerCount >= players.length) {
            player.close();
            return -1;
        }
        players[playerCount] = player;
        return playerCount++;
    }
}
