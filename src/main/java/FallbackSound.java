import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sounds through MIDP 2.0's media players, for phones without the Nokia sound API. load()
 * reads the layout of SoundManager.loadSounds: an int count, then for each sound an int byte
 * length followed by that many bytes.
 */
public final class FallbackSound {
    private byte[][] sounds;
    private Player player;

    public void load(DataInputStream datastream) {
        try {
            this.sounds = new byte[datastream.readInt()][];
            for (int i = 0; i < this.sounds.length; i++) {
                this.sounds[i] = new byte[datastream.readInt()];
                datastream.readFully(this.sounds[i]);
            }
        } catch (Exception ex) {
        }
    }

    public void play(int id) {
        play(id, 1);
    }

    /**
     * A non-positive repeat count loops until stopped, as in SoundManager.playSound.
     */
    public void play(int id, int repeatCount) {
        stop();
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[id]), "audio/x-wav");
            this.player.setLoopCount(repeatCount <= 0 ? -1 : repeatCount);
            this.player.start();
        } catch (Exception ex) {
        }
    }

    public void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
