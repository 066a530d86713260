/*
 * Checks the main menu, the help alerts and the about alert on one handset started for the class.
 * There is no @After step, so a test returns to the menu on its own, by making the menu current or
 * by calling the MIDlet's returnToMenu, before the next test opens an entry.
 */
package aquarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 14 and 15: the menu, help and about. */
public class MenuTest {

    static Handset phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset();
    }

    @Test
    public void startShowsTheMenuBuiltWithTheIcon() throws Exception {
        // Six entries, from "Новый аквариум" at index 0 to "Выход" at index 5.
        assertEquals(6, phone.menu.size());
        assertEquals("Новый аквариум", phone.menu.getString(0));
        assertEquals("Выход", phone.menu.getString(5));
        // The MIDlet's icon field must hold a 16-pixel-wide image.
        Image icon = (Image) Handset.field(phone.midlet, "icon");
        assertNotNull("/icon.png is loaded", icon);
        assertEquals(16, icon.getWidth());
    }

    @Test
    public void helpShowsTheTextOfEachScreen() throws Exception {
        Alert help = (Alert) phone.open("Помощь", "Помощь: Аквамарин 2.0");
        assertTrue(help.getString().startsWith("Выберите один из пунктов меню"));
        // The alert is replaced directly, so the next selection is made on the menu.
        phone.display.setCurrent(phone.menu);
        phone.fire(phone.newAquarium(), "Помощь");
        // The editor's help is matched by its class name Alert, not by a title.
        help = (Alert) phone.waitFor("Alert");
        assertTrue(help.getString().startsWith("Доступные действия в режиме редактирования"));
        Handset.call(phone.midlet, "returnToMenu");
    }

    @Test
    public void aboutListsProtocolsAndMediaTypes() throws Exception {
        Alert about = (Alert) phone.open("О приложении", "О приложении");
        String text = about.getString();
        assertTrue(text, text.startsWith("Аквамарин 2.0\nАвтор: Иван Петров\n"));
        // Each protocol and media type follows "* " on its own line; file and audio/midi must be
        // listed first in their sections.
        assertTrue(text, text.indexOf("Поддерживаемые протоколы:\n* file\n") != -1);
        assertTrue(text, text.indexOf("Поддерживаемые медиа-типы:\n* audio/midi\n") != -1);
    }
}
