/*
 * Wraps one MMAPI Player built from a MIDI resource: the constructor creates and realizes it, and
 * the other methods set its loops and volume and start or stop it. A failed load leaves the player
 * null, and every later call then does nothing. Set the loop count before play, because a started
 * Player rejects it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music: one MMAPI Player over a MIDI resource, looped.
 */
public final class SoundPlayer {

    private Player player;

    public SoundPlayer(String path) {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            // Realizing here lets setVolume's getControl find the VolumeControl.
            this.player.realize();
        } catch (Exception e) {
            this.player = null;
        }
    }

    /**
     * How often the music repeats: -1 loops for ever.
     */
    final void setLoopCount(int loops) {
        try {
            // A null player or a started one throws here, and the catch turns either case into a
            // no-op.
            this.player.setLoopCount(loops);
        } catch (Exception e) {
        }
    }

    final void setVolume(int level) {
        if (this.player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    final void play() {
        try {
            this.player.start();
        } catch (Exception e) {
        }
    }

    final void stop() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

}
