/*
 * Drives the MIDlet through one shared Handset to check saving aquariums to the record store, the
 * list of saved ones, and the viewer screen with its fish, music and overlays. Each test starts
 * from a new aquarium in the editor canvas, fires commands by their labels, waits for the screen
 * it expects and ends back on the screen titled "Аквамарин 2.0", so the next test starts from the
 * same place. Tests share the handset and the record stores, and the second test empties
 * "AquamarineStoreTank". Private members of the MIDlet's objects are reached by reflection through
 * call and field.
 */
package aquarium;

import static aquarium.Handset.call;
import static aquarium.Handset.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10, 11 and 12: saving, the saved aquariums and the viewer. */
public class ViewerTest {

    /**
     * One emulated handset for all tests; each test relies on the previous one having returned to
     * the main screen.
     */
    static Handset phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset();
    }

    /**
     * Fires the save command, types the name into the text box, confirms it and waits until the
     * editor canvas is current again, so callers can go on using the same editor.
     */
    static void save(Canvas editor, String name) throws Exception {
        phone.fire(editor, "Сохранить");
        TextBox box = (TextBox) phone.waitFor("Название аквариума");
        box.setString(name);
        phone.fire(box, "Запись");
        phone.waitFor("AquariumCanvas");
    }

    /** Waits until the music plays the track of that name. */
    static void waitForSong(final Object music, final String name) throws Exception {
        Handset.until(name, new Handset.Condition() {
            public boolean holds() throws Exception {
                // Both parts are needed: the track must be named and a player object must exist,
                // so a name without a player does not count.
                return name.equals(call(music, "getCurrentName")) && field(music, "player") != null;
            }
        });
    }

    /** The number of threads in the run method of the class. */
    static int threads(String type) {
        int count = 0;
        // Counts stack frames, not threads: a thread adds one for each frame of that class's run
        // on its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(type) && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void saveStoresARecordAndTheSameNameReplacesIt() throws Exception {
        // Counted relative to the start, because earlier tests may already have left records in
        // the store.
        int before = Handset.records("AquamarineStoreTank");
        Canvas editor = phone.newAquarium();
        phone.addOrnament(editor, "Ракушки");
        save(editor, "Риф");
        assertEquals(before + 1, Handset.records("AquamarineStoreTank"));
        phone.addOrnament(editor, "Ракушки");
        // Saving again under the same name must leave the count unchanged, so the record is
        // replaced rather than added.
        save(editor, "Риф");
        assertEquals(before + 1, Handset.records("AquamarineStoreTank"));
        assertTrue(((Integer) call(phone.type("aquarium.Aquarium"), "findRecordId", "Риф")).intValue() > 0);
        phone.fire(editor, "Назад");
        phone.waitFor("Аквамарин 2.0");
    }

    @Test
    public void savedListViewsEditsAndDeletes() throws Exception {
        Canvas editor = phone.newAquarium();
        phone.addOrnament(editor, "Сооружения");
        save(editor, "Замок");
        phone.fire(editor, "Назад");
        phone.waitFor("Аквамарин 2.0");

        List saved = (List) phone.open("Готовые аквариумы", "Готовые аквариумы");
        // Selected by name, since other tests may have left entries in the list.
        saved.setSelectedIndex(Handset.index(saved, "Замок"), true);
        phone.fire(saved, "Посмотреть");
        Object model = call(phone.waitFor("AquariumScreen"), "getModel");
        assertEquals("Замок", call(model, "getTitle"));
        // The one item is the ornament added before saving.
        assertEquals(Integer.valueOf(1), call(model, "getItemCount"));
        phone.fire(phone.current(), "Назад");
        phone.waitFor("Аквамарин 2.0");

        // The test keeps firing on the same List object, so it assumes open shows that list again.
        phone.open("Готовые аквариумы", "Готовые аквариумы");
        saved.setSelectedIndex(Handset.index(saved, "Замок"), true);
        phone.fire(saved, "Изменить");
        editor = (Canvas) phone.waitFor("AquariumCanvas");
        assertEquals("Замок", call(field(editor, "world"), "getTitle"));
        phone.fire(editor, "Назад");
        phone.waitFor("Аквамарин 2.0");

        phone.open("Готовые аквариумы", "Готовые аквариумы");
        // Deletes the top entry until none is left; each delete must shrink the list by exactly
        // one at once.
        while (saved.size() > 0) {
            int size = saved.size();
            saved.setSelectedIndex(0, true);
            phone.fire(saved, "Удалить");
            assertEquals(size - 1, saved.size());
        }
        // Deleting every entry from the list must empty the record store too.
        assertEquals(0, Handset.records("AquamarineStoreTank"));
        phone.fire(saved, "Посмотреть");
        // Gives the event thread time to react; with nothing to view, the list must stay the
        // current screen.
        Thread.sleep(300);
        assertSame(saved, phone.current());
        phone.fire(saved, "Назад");
        phone.waitFor("Аквамарин 2.0");
    }

    @Test
    public void viewerSwimsTheFishAndPlaysTheTunesInTurn() throws Exception {
        Canvas editor = phone.newAquarium();
        phone.fire(editor, "Рыбы");
        // Adds one fish, confirms it and leaves the fish list, which then reports one fish.
        phone.select((List) phone.waitFor("Всего рыб: 0"), "Добавить рыбу");
        phone.fire(phone.waitFor("Рыбы"), "OK");
        phone.fire(phone.waitFor("Всего рыб: 1"), "Назад");
        // Picks the built-in tune set in the music form and confirms it.
        Form form = phone.musicForm(phone.waitFor("AquariumCanvas"));
        phone.fire(form, "Мелодии Аквамарина");
        phone.fire(form, "OK");
        Object settings = call(phone.type("aquarium.setup.Settings"), "getInstance");
        // Public settings fields turned on by reflection so that the viewer draws the clock and
        // the song name.
        settings.getClass().getField("showCurrentTime").setBoolean(settings, true);
        settings.getClass().getField("showSongName").setBoolean(settings, true);

        phone.fire(phone.waitFor("AquariumCanvas"), "Посмотреть");
        Displayable viewer = phone.waitFor("AquariumScreen");
        // Paused and resumed while it waits to swim in, the fish goes on in one thread.
        phone.fire(viewer, "Изменить");
        phone.fire(phone.waitFor("AquariumCanvas"), "Посмотреть");
        final Object world = call(viewer, "getModel");
        Object fish = call(world, "getItem", Integer.valueOf(0));
        // After the viewer is left and shown again, the fish must not stay paused.
        assertEquals(Boolean.FALSE, field(fish, "paused"));
        Object music = call(world, "getMusic");
        waitForSong(music, "2 Becomes 1");
        // Each tune lasts three seconds; at its end the next one starts.
        waitForSong(music, "Moonlight Sonata");
        // Polled, because the fish's earlier thread may take a moment to end.
        Handset.until("one fish thread", new Handset.Condition() {
            public boolean holds() {
                return threads("aquarium.Fish") == 1;
            }
        });

        // Paints the viewer into an off-screen image so its pixels can be read.
        Image screen = Image.createImage(viewer.getWidth(), viewer.getHeight());
        call(viewer, "paint", screen.getGraphics());
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int white = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops the alpha byte, so only pure white counts; more than 50 such pixels
            // stands for the drawn text.
            if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF) {
                white++;
            }
        }
        assertTrue("clock and song name are drawn", white > 50);

        // Firing "Музыка вкл." must clear the player, and firing "Музыка выкл." must create one
        // again.
        phone.fire(viewer, "Музыка вкл.");
        assertNull(field(music, "player"));
        phone.fire(viewer, "Музыка выкл.");
        assertNotNull(field(music, "player"));

        phone.fire(viewer, "Изменить");
        phone.fire(phone.waitFor("AquariumCanvas"), "Посмотреть");
        phone.fire(phone.waitFor("AquariumScreen"), "Назад");
        phone.waitFor("Аквамарин 2.0");
        // Leaving the viewer must release the world's items, polled since that may happen after
        // the screen changes; the player must be gone too.
        Handset.until("world released", new Handset.Condition() {
            public boolean holds() throws Exception {
                return field(world, "items") == null;
            }
        });
        assertNull(field(music, "player"));
    }

    @Test
    public void downloadedTrackPlaysInTheViewerUnderItsName() throws Exception {
        // Makes a file URL for the MIDI resource at the given path.
        String url = Handset.fileUrl("/You Break My Heart.mid", "music/heart.mid");
        Canvas editor = phone.newAquarium();
        Form form = phone.musicForm(editor);
        TextField field = (TextField) Handset.item(form, "URL");
        field.setString(url);
        // The downloaded track is expected under the next record number, for example 3 records in
        // "AquamarineMedia" give "rms:4".
        String track = "rms:" + (Handset.records("AquamarineMedia") + 1);
        phone.fire(field, "Скачать");
        MusicTest.waitForStatus((StringItem) Handset.item(form, "Состояние"), "Скачивание успешно завершено.");
        // After the download the URL field holds that rms locator instead of the file URL.
        assertEquals(track, field.getString());
        phone.fire(form, "OK");
        phone.fire(phone.waitFor("AquariumCanvas"), "Посмотреть");
        Object music = call(call(phone.waitFor("AquariumScreen"), "getModel"), "getMusic");
        waitForSong(music, track);
        phone.fire(phone.current(), "Назад");
        phone.waitFor("Аквамарин 2.0");
    }

    @Test
    public void viewerStillAnswersAfterATrackThatCannotBeOpened() throws Exception {
        Canvas editor = phone.newAquarium();
        Form form = phone.musicForm(editor);
        TextField field = (TextField) Handset.item(form, "URL");
        // One playable track, then a locator naming a file that does not exist.
        field.setString(Handset.fileUrl("/2 Becomes 1.mid", "music/one.mid"));
        phone.fire(field, "Добавить");
        field.setString("file:///music/nothere.mid");
        phone.fire(field, "Добавить");
        phone.fire(form, "OK");
        phone.fire(phone.waitFor("AquariumCanvas"), "Посмотреть");
        Object music = call(call(phone.waitFor("AquariumScreen"), "getModel"), "getMusic");
        waitForSong(music, "one");
        final Player last = (Player) field(music, "player");
        // Waits until the playable tune's player is closed, so the viewer has moved on to the
        // track that cannot be opened.
        Handset.until("the tune ends", new Handset.Condition() {
            public boolean holds() {
                return last.getState() == Player.CLOSED;
            }
        });
        // The back command must still switch screens after that failure.
        phone.fire(phone.current(), "Назад");
        phone.waitFor("Аквамарин 2.0");
    }
}
