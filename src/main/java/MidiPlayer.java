import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one music resource through a JSR-135 Player.
 */
public final class MidiPlayer {
    private Player player;

    public MidiPlayer(String path, String type) throws IOException, MediaException {
        player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
    }

    public final void play() throws MediaException {
        player.start();
    }

    public final void stop() throws MediaException {
        player.stop();
    }

    public final void setTime(long time) throws MediaException {
        player.setMediaTime(time);
    }

    public final void seekTo(long time) throws MediaException {
        setTime(time);
    }

    public final void setLoopCount(int count) {
        player.setLoopCount(count);
    }
}
