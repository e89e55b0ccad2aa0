package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// ════════════════════════════════════════════════════════════════════════════
//  MusicPlayer  —  MIDI playback manager for J2ME
//
//  Tracks are loaded from the resource path "/audio/<name>" as "audio/midi".
//  Every call is a no-op while GameConfig.musicOn is false.
// ════════════════════════════════════════════════════════════════════════════
public final class MusicPlayer {

    // ── Private state ─────────────────────────────────────────────────────────

    /** The current active Player instance */
    private static Player player;

    /** Name of the currently playing / most-recently played track */
    private static String currentTrack;

    /** Loop count last used for play() */
    private static int loopCount;

    /**
     * Volume level passed to VolumeControl; 0 or less means muted.
     */
    private static int volume = 100;

    // ── Volume ────────────────────────────────────────────────────────────────

    /**
     * Sets the playback volume.
     *
     * <p>If music was silenced (volume reached 0) and a new level > 0 is set,
     * the last track is automatically replayed.
     *
     * @param vol 0 = silent .. 100 = maximum
     */
    public static void setVolume(int vol) {
        if (!GameConfig.musicOn) return;

        // Only a transition from zero or below to a positive level triggers a replay, so raising
        // an audible volume just adjusts the live player.
        if (vol > 0) {
            // Restore from silence: replay last track at the new volume
            if (volume <= 0) {
                volume = vol;
                // Replay always loops forever, whatever loop count the track was first started
                // with.
                play(currentTrack, -1);
                return;
            }

            volume = vol;

            // Apply new volume to a live player
            if (player != null) {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                vc.setLevel(volume);
            }
        } else {
            // Mute
            volume = vol;
            // The track name is kept so a later positive volume can restart it.
            stop();
        }
    }

    // ── Playback ──────────────────────────────────────────────────────────────

    /**
     * Loads and starts playback of a named resource track.
     *
     * <p>If the same track is already loaded (and the loop count matches),
     * playback is simply resumed instead of restarting.
     *
     * @param name   resource name. Actual resource path: "/audio/" + name
     * @param loops  loop count passed to Player.setLoopCount (-1 = infinite loop)
     */
    public static void play(String name, int loops) {
        if (!GameConfig.musicOn) return;

        // Resume if same track & loop count already playing
        if (currentTrack != null
                && currentTrack.equals(name)
                && loopCount == loops
                && player != null) {
            resumePlayback();
            return;
        }

        // Guard: nothing to play or audio is muted
        if (name == null || volume <= 0) return;

        // Tear down existing player before creating a new one
        if (player != null) player.close();

        boolean ok = false;

        try {
            // Load the audio stream from the JAR resources
            InputStream is = name.getClass().getResourceAsStream("/audio/" + name);
            player = Manager.createPlayer(is, "audio/midi");

            player.realize();                                    // allocate resources

            // Volume must be set after realize, since controls are only available on a realized
            // player.
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(volume);

            player.setLoopCount(loops);                          // -1 = infinite
            resumePlayback();

            ok = true;
        } catch (Exception e) {
            // Playback failed; fall through and clear state
        }

        // Record whether this track is now active
        if (ok) {
            currentTrack = name;
            loopCount    = loops;
        } else {
            // On failure currentTrack and player are cleared so the next play with the same name
            // does not try to resume a broken player, and stop or setVolume do not reach it.
            currentTrack = null;
            player = null;
        }
    }

    /**
     * Starts or resumes the current player's playback.
     */
    private static void resumePlayback() {
        if (!GameConfig.musicOn) return;

        // Starting an already started player is skipped.
        if (player != null && player.getState() != Player.STARTED) {
            try {
                player.start();
            } catch (MediaException e) {
                // Silently ignore start failures
            }
        }
    }

    /**
     * Stops the current player and releases its resources.
     *
     * <p>The player instance is closed completely so it can be garbage-collected.
     */
    public static void stop() {
        if (!GameConfig.musicOn) return;
        if (player == null) return;

        // Stop playback (ignore error if already stopped)
        try {
            player.stop();
        } catch (MediaException e) {
            // Already stopped – not an error
        }

        if (player != null) player.close();
        player = null;

        // Request GC so the audio hardware resources are freed promptly
        System.gc();
    }

    /**
     * Same as {@link #stop()}; the track name is kept so {@link #replay()} can
     * start it again.
     */
    public static void fade() {
        stop();
    }

    /**
     * Restarts the current track with infinite looping.
     *
     * <p>Convenience wrapper around {@link #play(String, int)} with
     * loop count -1 (infinite).
     */
    public static void replay() {
        play(currentTrack, -1);
    }

    /**
     * Returns the resource name of the most-recently requested track.
     *
     * @return track name string, or {@code null} if nothing has been played
     */
    public static String getCurrentTrack() {
        return currentTrack;
    }

}
