/*
 * One test on its own handset. It first opens "Еще" with nothing stored, then shows a picture from
 * a file: URL and downloads it into AquamarineImages as rms:1. Next it downloads the same picture
 * over HTTP as rms:2, adds it as an ornament, and opens "Еще" again to find the stored picture
 * there. The preview counts as shown once its private image field holds a 16-pixel-wide image.
 */
package aquarium;

import static aquarium.Handset.call;
import static aquarium.Handset.field;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 4: pictures by URL, stored in AquamarineImages. */
public class PicturesTest {

    @Test
    public void typedFileUrlIsShownStoredAndListedUnderMore() throws Exception {
        final Handset phone = new Handset();
        Canvas editor = phone.newAquarium();
        Object world = field(editor, "world");

        // With no stored pictures, OK on "Еще" acts as Cancel.
        phone.fire(editor, "Добавить");
        phone.select((List) phone.waitFor("Добавить"), "Еще");
        phone.fire(phone.waitFor("Еще"), "OK");
        phone.waitFor("AquariumCanvas");
        // Nothing was added to the world.
        assertEquals(Integer.valueOf(0), call(world, "getItemCount"));

        // The file holds the 16-pixel-wide icon, which is the width the shown condition checks.
        String file = Handset.fileUrl("/icon.png", "pics/blue.png");

        phone.fire(editor, "Добавить");
        phone.select((List) phone.waitFor("Добавить"), "Разное");
        Form pictures = (Form) phone.waitFor("Разное");
        final TextField url = (TextField) Handset.item(pictures, "URL");
        final Item preview = pictures.get(0);
        // Reads the preview's private image field, which stays null until a picture has loaded.
        Handset.Condition shown = new Handset.Condition() {
            public boolean holds() throws Exception {
                Image image = (Image) field(preview, "image");
                return image != null && image.getWidth() == 16;
            }
        };
        url.setString(file);
        phone.fire(url, "Показать");
        Handset.until("shown", shown);
        phone.fire(url, "Скачать");
        // A download replaces the field's text with the new record's URL.
        Handset.waitForUrl(url, "rms:1");
        assertEquals(1, Handset.records("AquamarineImages"));
        // A picture from the network comes in parts and is stored whole.
        url.setString(Handset.httpUrl("/icon.png", "/blue.png"));
        phone.fire(url, "Скачать");
        Handset.waitForUrl(url, "rms:2");
        // The same 16-pixel check shows that the split HTTP download decoded as a full image.
        Handset.until("stored whole", shown);
        phone.fire(pictures, "OK");
        phone.waitFor("AquariumCanvas");
        assertEquals("rms:2", call(field(editor, "selected"), "getImagePath"));

        phone.fire(editor, "Добавить");
        phone.select((List) phone.waitFor("Добавить"), "Еще");
        Form more = (Form) phone.waitFor("Еще");
        // "Еще" opens with rms:2 in its URL field, and its OK adds a second ornament.
        assertEquals("rms:2", ((TextField) Handset.item(more, "URL")).getString());
        phone.fire(more, "OK");
        phone.waitFor("AquariumCanvas");
        assertEquals(Integer.valueOf(2), call(world, "getItemCount"));
    }
}
