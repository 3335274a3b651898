package unnamed;

import RapidM.CGame;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound track N, the MIDI file "/" + N + ".mid", once. A new track stops the one before.
 * Failures are logged, never thrown.
 */
public class MediaPlayer {
    private CGame midlet;
    Player player;

    public MediaPlayer(CGame midlet) {
        this.midlet = midlet;
    }

    public void play(int track) {
        stop();
        try {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.start();
        } catch (Exception e) {
            System.err.println("Can't play track " + track + ": " + e);
            player = null;
        }
    }

    public void stop() {
        if (player == null)
            return;
        try {
            player.close();
        } catch (Exception e) {
            System.err.println("Can't stop the player: " + e);
        }
        player = null;
    }
}
