/*
 * Tests the settings form on one handset: OK saves to the AquamarineSetup store and to the
 * Settings singleton, Cancel discards the changes, and stored pictures and media are shown, played
 * and deleted. The settings are read from the emulator's copy of aquarium.setup.Settings through
 * getInstance and its public fields. The last test turns music off and turns it back on in a
 * finally block, so later tests find music on.
 */
package aquarium;

import static aquarium.Handset.call;
import static aquarium.Handset.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: the settings, the stored pictures and media, and the music switch in the viewer. */
public class SettingsTest {

    static Handset phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset();
    }

    static Object settings() throws Exception {
        // The class comes from the MIDlet's class loader, so this is the singleton the MIDlet
        // uses; with a Class target, call invokes the static method with no receiver.
        return call(phone.type("aquarium.setup.Settings"), "getInstance");
    }

    static boolean setting(String name) throws Exception {
        Object settings = settings();
        // getField finds only public fields, so the setting must be public.
        return settings.getClass().getField(name).getBoolean(settings);
    }

    /** Opens the settings, sets the music switch and leaves with OK. */
    static void switchMusic(boolean on) throws Exception {
        Form form = (Form) phone.open("Настройка", "Настройки");
        ((ChoiceGroup) Handset.item(form, "Музыка")).setSelectedIndex(0, on);
        phone.fire(form, "OK");
        phone.waitFor("Аквамарин 2.0");
    }

    static void store(String name, byte[] data) throws Exception {
        // Writes straight into the record store, creating it if needed, as the MIDlet's own
        // downloads would.
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void okSavesTheSettingsAndCancelDiscardsThem() throws Exception {
        Form form = (Form) phone.open("Настройка", "Настройки");
        ChoiceGroup music = (ChoiceGroup) Handset.item(form, "Музыка");
        ChoiceGroup view = (ChoiceGroup) Handset.item(form, "Просмотр");
        assertEquals("Включена", music.getString(0));
        assertEquals("Название песни", view.getString(1));
        music.setSelectedIndex(0, false);
        // Music is switched off and the second view entry, "Название песни", is switched on.
        view.setSelectedIndex(1, true);
        ((Gauge) Handset.item(form, "Громкость")).setValue(70);
        phone.fire(form, "OK");
        phone.waitFor("Аквамарин 2.0");
        // Saving leaves exactly one record in AquamarineSetup.
        assertEquals(1, Handset.records("AquamarineSetup"));
        assertFalse(setting("musicEnabled"));
        assertTrue(setting("showSongName"));
        assertEquals(70, settings().getClass().getField("volume").getInt(settings()));

        phone.open("Настройка", "Настройки");
        // The items taken on the first visit are reused, so the form keeps its items between
        // visits; music shows unchecked, as saved.
        assertFalse(music.isSelected(0));
        music.setSelectedIndex(0, true);
        view.setSelectedIndex(0, true);
        phone.fire(form, "Отмена");
        phone.waitFor("Аквамарин 2.0");
        assertFalse(setting("musicEnabled"));
        // Cancel dropped both changes, so music stays off and "showCurrentTime" stays unset.
        assertFalse(setting("showCurrentTime"));
        phone.open("Настройка", "Настройки");
        assertFalse(music.isSelected(0));
        phone.fire(form, "Отмена");
        switchMusic(true);
        // Saving again still leaves one record, so a save does not add a second record.
        assertEquals(1, Handset.records("AquamarineSetup"));
    }

    @Test
    public void storedPicturesAndMediaAreShownPlayedAndDeleted() throws Exception {
        // A picture record holds the raw PNG bytes.
        store("AquamarineImages", Handset.resource("/pearl.png"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A media record holds a writeUTF content type, two length bytes and then the text,
        // followed by the raw tune.
        out.writeUTF("audio/midi");
        out.write(Handset.resource("/2 Becomes 1.mid"));
        store("AquamarineMedia", bytes.toByteArray());

        Form form = (Form) phone.open("Настройка", "Настройки");
        ChoiceGroup pictures = (ChoiceGroup) Handset.item(form, "Картинки");
        ChoiceGroup media = (ChoiceGroup) Handset.item(form, "Мультимедиа");
        assertEquals("1", pictures.getString(0));
        phone.fire(pictures, "Посмотреть");
        Alert picture = (Alert) phone.waitFor("Картинка");
        // The picture opens in an alert titled "Картинка", 24 pixels wide.
        assertEquals(24, picture.getImage().getWidth());
        // The alert is replaced directly to get back to the form.
        phone.display.setCurrent(form);
        phone.fire(pictures, "Удалить");
        assertEquals(0, pictures.size());
        assertEquals(0, Handset.records("AquamarineImages"));

        phone.fire(media, "Послушать");
        Player player = (Player) field(form, "player");
        // After "Послушать", the form's player field holds a started player.
        assertEquals(Player.STARTED, player.getState());
        phone.fire(media, "Удалить");
        assertEquals(0, media.size());
        phone.fire(form, "Отмена");
        phone.waitFor("Аквамарин 2.0");
        // Leaving with Cancel closes the preview player.
        assertEquals(Player.CLOSED, player.getState());
        // The closed preview does not stand in the way of the next visit.
        phone.fire(phone.open("Настройка", "Настройки"), "OK");
        phone.waitFor("Аквамарин 2.0");
    }

    @Test
    public void withTheMusicSwitchedOffTheViewerOpensSilentAndItsCommandPlays() throws Exception {
        // The finally block turns music back on, even if an assertion fails.
        switchMusic(false);
        try {
            Canvas editor = phone.newAquarium();
            Form form = phone.musicForm(editor);
            phone.fire(form, "Мелодии Аквамарина");
            phone.fire(form, "OK");
            phone.fire(phone.waitFor("AquariumCanvas"), "Посмотреть");
            Displayable viewer = phone.waitFor("AquariumScreen");
            Object music = call(call(viewer, "getModel"), "getMusic");
            // The viewer gets 300 ms in which to start a player; with music off, the field stays
            // null.
            Thread.sleep(300);
            assertNull(field(music, "player"));
            phone.fire(viewer, "Музыка выкл.");
            // The command plays "2 Becomes 1", the first of the bundled tunes added above.
            ViewerTest.waitForSong(music, "2 Becomes 1");
            phone.fire(viewer, "Назад");
            phone.waitFor("Аквамарин 2.0");
        } finally {
            switchMusic(true);
        }
    }
}
