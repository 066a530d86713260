package aquarium;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import aquarium.editor.AudioForm;

/**
 * Музыкальный плеер, воспроизводящий
 * музыкальные файлы в случайном или последовательном порядке.
 *
 */
public class MusicPlayer implements PlayerListener {

    private String[] tracks;
    private int index;
    private Player player;
    private boolean shuffle;
    private String currentName;

    /**
     * Создает новый плеер со списком треков <code>tracks</code>
     * с настройкой <code>shuffle</code> -
     * воспроизводить ли треки в случайном порядке или нет.
     * @param tracks URL треков, не может быть null
     */
    public MusicPlayer (String[] tracks, boolean shuffle) {
        // Null tracks are rejected here. The list must also hold at least one URL before play,
        // since only media and I/O errors are caught there.
        if (tracks == null)
            throw new NullPointerException ();
        this.shuffle = shuffle;
        this.tracks = tracks;
        player = null;
    }

    /**
     * Получить список треков.
     */
    public String[] getTracks () {
        return tracks;
    }

    /**
     * Получить настройку <code>shuffle</code> -
     * указывает, воспроизводить ли треки в случайном порядке.
     */
    public boolean isShuffle () {
        return shuffle;
    }

    /**
     * Начать воспроизведение.
     */
    public void play () {
        // Closes any previous player so only one plays at a time.
        stopPlayback ();
        try {
            index = shuffle ? RandomUtil.randomBelow (tracks.length) : 0;
            player = AudioForm.createPlayer (tracks[index]);
            currentName = trackName (tracks[index]);
            player.addPlayerListener (this);
            player.start ();
        } catch (MediaException ex) {
        } catch (IOException ex) { }
    }

    /**
     * Остановить воспроизведение.
     */
    public void stopPlayback () {
        if (player != null)
        try {
            player.stop ();
            player.close ();
            // The field is cleared only when both stop and close succeed.
            player = null;
        } catch (MediaException ex) { }
    }

    /**
     * Если очередной файл был воспроизведен полностью,
     * переключиться на следующий и воспроизвести его.
     */
    public void playerUpdate (Player player, String event, Object eventdata) {
        // Only END_OF_MEDIA is handled; the finished player is closed and dropped before the next
        // one is created, so stopPlayback finds nothing to stop if that one can't be opened.
        if (event.equals (PlayerListener.END_OF_MEDIA)) {
            try {
                player.stop ();
                player.close ();
                this.player = null;
            } catch (MediaException ex) { }
            try {
                // Sequential mode wraps around, so with 3 tracks index 2 is followed by 0. In
                // shuffle mode the next track is random and may be the same one again.
                index = shuffle ? RandomUtil.randomBelow (tracks.length)
                        : index + 1;
                if (index >= tracks.length)
                    index = 0;
                // Sets both the field and the local parameter, so stopPlayback later closes this
                // new player.
                player = this.player = AudioForm.createPlayer (tracks[index]);
                currentName = trackName (tracks[index]);
                player.realize ();
                player.addPlayerListener (this);
                player.start ();
            } catch (MediaException ex) {
            } catch (IOException ex) { }
        }
    }

    private String trackName (String url) {
        // Takes the text after the last '/' without its extension, so "resource:/Moonlight
        // Sonata.mid" gives "Moonlight Sonata" and a downloaded "rms:3" stays "rms:3".
        String name = url.substring (url.lastIndexOf ('/') + 1);
        int dot = name.lastIndexOf ('.');
        return dot == -1 ? name : name.substring (0, dot);
    }

    /**
     * Получить имя воспроизводимого файла.
     */
    public String getCurrentName () {
        return currentName;
    }

}
