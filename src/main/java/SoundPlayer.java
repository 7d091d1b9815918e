import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sound blocks (MIDI or WAV bytes) through MMAPI players, one per slot, at the game's volume.
 * It stays quiet while the game's sound is off, and a device that cannot play a sound just leaves
 * that slot empty.
 */
public final class SoundPlayer {

    private GameScreen owner;
    private Player[] players;
    private int playing = -1;
    private boolean looping;

    public SoundPlayer(GameScreen owner, int slots) {
        this.owner = owner;
        this.players = new Player[slots];
    }

    /** Loads sound block id into slot; the last two arguments are not used. */
    public void loadSound(int slot, int id, int unusedA, int unusedB) {
        try {
            byte[] data = ResourceLoader.readBlock(id);
            String type = data[0] == 'R' ? "audio/x-wav" : "audio/midi";
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), type);
            players[slot].prefetch();
        } catch (Throwable e) {
            players[slot] = null;
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void play(int slot) {
        if (owner.soundOff != 0 || players[slot] == null) {
            return;
        }
        stop();
        try {
            players[slot].setLoopCount(looping ? -1 : 1);
            VolumeControl control = (VolumeControl) players[slot].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(owner.volume);
            }
            players[slot].start();
            playing = slot;
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            if (playing >= 0) {
                players[playing].stop();
            }
        } catch (Throwable e) {
        }
        playing = -1;
    }
}
