/*
 * Builds the editor's music playlist from bundled tunes, a file: URL in the emulator's file system
 * and downloads into the AquamarineMedia store, then checks what OK and Cancel hand to the world.
 * Both tests share one handset and leave the editor with "Назад". Playing and downloading are
 * followed by polling the form's "Состояние" text.
 */
package aquarium;

import static aquarium.Handset.call;
import static aquarium.Handset.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the playlist of AudioForm, with tunes from the MIDlet, a file and the store. */
public class MusicTest {

    static Handset phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset();
    }

    /**
     * Polls until the status text equals the expected one, and fails after Handset.WAIT.
     */
    static void waitForStatus(final StringItem status, final String expected) throws Exception {
        Handset.until(expected, new Handset.Condition() {
            public boolean holds() {
                return expected.equals(status.getText());
            }
        });
    }

    @Test
    public void playlistTakesTunesFilesAndDownloadsAndOkHandsItToTheWorld() throws Exception {
        String url = Handset.fileUrl("/Moonlight Sonata.mid", "music/moon.mid");
        Canvas editor = phone.newAquarium();
        Object world = field(editor, "world");
        Form form = phone.musicForm(editor);
        StringItem status = (StringItem) Handset.item(form, "Состояние");
        TextField field = (TextField) Handset.item(form, "URL");
        ChoiceGroup playlist = (ChoiceGroup) Handset.item(form, "Плейлист");

        // Adds the three bundled tunes, with "You Break My Heart.mid" at index 2.
        phone.fire(form, "Мелодии Аквамарина");
        assertEquals(3, playlist.size());
        assertEquals("You Break My Heart.mid", playlist.getString(2));
        playlist.setSelectedIndex(0, true);
        phone.fire(playlist, "Послушать");
        // The entry at index 0 plays as resource:/2 Becomes 1.mid.
        waitForStatus(status, "Воспроизведение resource:/2 Becomes 1.mid");

        field.setString(url);
        phone.fire(field, "Послушать");
        waitForStatus(status, "Воспроизведение " + url);
        // Added by URL, the entry is listed as its last path part, moon.mid, at index 3.
        phone.fire(field, "Добавить");
        assertEquals("moon.mid", playlist.getString(3));
        phone.fire(field, "Скачать");
        waitForStatus(status, "Скачивание успешно завершено.");
        // After the download the field holds the new record's URL, rms:1, which is also added to
        // the playlist at index 4.
        assertEquals("rms:1", field.getString());
        assertEquals(1, Handset.records("AquamarineMedia"));
        assertEquals("rms:1", playlist.getString(4));
        // A tune from the network comes in parts and is stored whole.
        field.setString(Handset.httpUrl("/Moonlight Sonata.mid", "/moon.mid"));
        // The HTTP server sends the first 8 bytes, pauses 300 ms, then sends the rest.
        phone.fire(field, "Скачать");
        waitForStatus(status, "Скачивание успешно завершено.");
        assertEquals("rms:2", playlist.getString(5));

        playlist.setSelectedIndex(1, true);
        // Deleting index 1 removes Moonlight Sonata and leaves five tracks: 2 Becomes 1, You Break
        // My Heart, moon.mid, rms:1 and rms:2.
        phone.fire(playlist, "Удалить");
        assertEquals(5, playlist.size());
        ((ChoiceGroup) Handset.item(form, "Порядок")).setSelectedIndex(0, true);
        // The preview player is taken before OK, so the test can check that OK closed it.
        Player preview = (Player) field(form, "player");
        phone.fire(form, "OK");
        phone.waitFor("AquariumCanvas");
        assertEquals(Player.CLOSED, preview.getState());
        Object music = call(world, "getMusic");
        String[] tracks = (String[]) call(music, "getTracks");
        assertEquals(5, tracks.length);
        assertEquals("resource:/You Break My Heart.mid", tracks[1]);
        assertEquals("rms:1", tracks[3]);
        // Index 0 of "Порядок" was selected above, and the music comes back with shuffle on.
        assertEquals(Boolean.TRUE, call(music, "isShuffle"));

        // Cancel keeps the playlist the world had.
        form = phone.musicForm(editor);
        phone.fire(form, "Мелодии Аквамарина");
        phone.fire(form, "Отмена");
        phone.waitFor("AquariumCanvas");
        // Cancel leaves the same music object in the world, not just an equal one.
        assertSame(music, call(world, "getMusic"));
        phone.fire(editor, "Назад");
        phone.waitFor("Аквамарин 2.0");
    }

    @Test
    public void deletingATuneThatIsTwiceInThePlaylistRemovesOnlyTheChosenEntry() throws Exception {
        Canvas editor = phone.newAquarium();
        Form form = phone.musicForm(editor);
        ChoiceGroup playlist = (ChoiceGroup) Handset.item(form, "Плейлист");
        phone.fire(form, "Мелодии Аквамарина");
        // Two rounds give six entries, the three tunes twice; index 4 is the second Moonlight
        // Sonata.
        phone.fire(form, "Мелодии Аквамарина");
        playlist.setSelectedIndex(4, true);
        phone.fire(playlist, "Удалить");
        String[] names = { "2 Becomes 1.mid", "Moonlight Sonata.mid", "You Break My Heart.mid",
                "2 Becomes 1.mid", "You Break My Heart.mid" };
        assertEquals(names.length, playlist.size());
        phone.fire(form, "OK");
        phone.waitFor("AquariumCanvas");
        String[] tracks = (String[]) call(call(field(editor, "world"), "getMusic"), "getTracks");
        assertEquals(names.length, tracks.length);
        // The first Moonlight Sonata stays, and both the form and the world keep the same order.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], playlist.getString(i));
            assertEquals("resource:/" + names[i], tracks[i]);
        }
        phone.fire(editor, "Назад");
        phone.waitFor("Аквамарин 2.0");
    }
}
