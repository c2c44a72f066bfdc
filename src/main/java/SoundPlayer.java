import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music players kept in numbered slots. When a Player can't be made or started the game goes on
 * silently, as it does for a missing image.
 */
public class SoundPlayer {
    private Hashtable players = new Hashtable();

    /**
     * Makes a Player for the resource at filePath in the given slot. midi reads it as a MIDI file
     * rather than a WAV file; loop repeats it until it is stopped.
     */
    public void load(String filePath, boolean midi, boolean loop, int slot) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(filePath), midi ? "audio/midi" : "audio/x-wav");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.realize();
            player.prefetch();
            players.put(new Integer(slot), player);
        } catch (Exception e) {
        }
    }

    public void play(int slot) {
        try {
            ((Player) players.get(new Integer(slot))).start();
        } catch (Exception e) {
        }
    }

    public void stop(int slot) {
        try {
            ((Player) players.get(new Integer(slot))).stop();
        } catch (Exception e) {
        }
    }
}
