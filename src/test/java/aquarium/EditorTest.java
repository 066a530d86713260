/*
 * Drives the aquarium editor on one handset started for the whole class and checks the editor's
 * world by reflection on the emulator's own classes. Each test opens a new aquarium from the main
 * menu. The @After step fires "Назад" on whatever screen is current and waits for the main menu,
 * so every test must end on a screen whose "Назад" leads there. The pixel helpers read rows of the
 * world's cached background, whose bottom third is taken as the ground band.
 */
package aquarium;

import static aquarium.Handset.call;
import static aquarium.Handset.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 3, 5, 6 and 7: the editor on a new aquarium. */
public class EditorTest {

    /**
     * Shared by every test, so each test must leave the MIDlet where the next one can start from
     * the main menu.
     */
    static Handset phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset();
    }

    @After
    public void backToMenu() throws Exception {
        // If the current screen has no "Назад" command, Handset.command throws an AssertionError
        // and the test that just ran fails.
        phone.fire(phone.current(), "Назад");
        phone.waitFor("Аквамарин 2.0");
    }

    /**
     * Reads row y as RGB ints with the alpha byte cleared, so an opaque 0xFF0000FF reads as
     * 0x0000FF and compares directly with plain RGB constants.
     */
    static int[] pixels(Image image, int y) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        for (int i = 0; i < row.length; i++) {
            row[i] &= 0xFFFFFF;
        }
        return row;
    }

    /** The colours of the ground band of the world's background. */
    static Set groundColours(Object world) throws Exception {
        // The world's background cache is read directly, so the test sees the last image the world
        // rendered.
        Image background = (Image) field(world, "backgroundCache");
        Set colours = new HashSet();
        // Height is multiplied before dividing: for a height of 100 this gives 200 / 3 = 66, so
        // rows 66 to 99 are scanned.
        for (int y = background.getHeight() * 2 / 3; y < background.getHeight(); y++) {
            int[] row = pixels(background, y);
            for (int i = 0; i < row.length; i++) {
                // The set drops repeated colours, so its size counts distinct colours.
                colours.add(Integer.valueOf(row[i]));
            }
        }
        return colours;
    }

    @Test
    public void newAquariumHasWaterOverTwoThirdsAndPebbledGround() throws Exception {
        Canvas editor = phone.newAquarium();
        Object world = field(editor, "world");
        assertEquals(Integer.valueOf(0), call(world, "getItemCount"));
        Image background = (Image) field(world, "backgroundCache");
        // The top-left pixel of the first row must be exactly 0x0000FF.
        assertEquals(0x0000FF, pixels(background, 0)[0]);
        // Row height * 2 / 3 - 1 is the last row above the band that groundColours scans.
        int lastWater = pixels(background, background.getHeight() * 2 / 3 - 1)[0];
        // The masked byte is the green channel, and it must exceed 0xF0: 0x00F8FF passes, 0x00E0FF
        // fails.
        assertTrue("the water reaches its bottom colour at the ground", (lastWater & 0xFF00) > 0xF000);
        assertTrue("pebbles of several colours", groundColours(world).size() > 10);
    }

    @Test
    public void addedOrnamentStandsOnTheGroundSelected() throws Exception {
        Canvas editor = phone.newAquarium();
        phone.fire(editor, "Добавить");
        phone.select((List) phone.waitFor("Добавить"), "Сооружения");
        Form pictures = (Form) phone.waitFor("Сооружения");
        final TextField url = (TextField) Handset.item(pictures, "URL");
        // The form opens on the category's first picture.
        assertEquals("resource:/castle.png", url.getString());
        Item preview = pictures.get(0);
        // The first move onto the preview only focuses it; left from the first picture wraps.
        call(preview, "traverse", Integer.valueOf(Canvas.LEFT), Integer.valueOf(100), Integer.valueOf(100), new int[4]);
        // The arguments follow CustomItem.traverse: direction, viewport width and height, and a
        // four-int visible rectangle.
        call(preview, "traverse", Integer.valueOf(Canvas.LEFT), Integer.valueOf(100), Integer.valueOf(100), new int[4]);
        // The URL field is polled, for at most Handset.WAIT, until it names the new picture.
        Handset.waitForUrl(url, "resource:/pyramid.png");
        // "Дальше" from the pyramid gives the castle, and from the castle the pyramid again.
        phone.fire(preview, "Дальше");
        Handset.waitForUrl(url, "resource:/castle.png");
        phone.fire(preview, "Дальше");
        Handset.waitForUrl(url, "resource:/pyramid.png");
        phone.fire(pictures, "OK");
        // No title is given, so waitFor matches the screen by its simple class name.
        phone.waitFor("AquariumCanvas");
        Object world = field(editor, "world");
        Object ornament = field(editor, "selected");
        assertEquals("resource:/pyramid.png", call(ornament, "getImagePath"));
        // The new ornament is item 0 of the world and is also the editor's selection.
        assertSame(ornament, call(world, "getItem", Integer.valueOf(0)));
        int bottom = ((Integer) call(ornament, "getBottom")).intValue();
        // For a 320-pixel canvas, 320 * 2 / 3 = 213, so the bottom must lie between 214 and 320.
        assertTrue(bottom > editor.getHeight() * 2 / 3 && bottom <= editor.getHeight());
    }

    @Test
    public void nextCyclesAndHeldArrowsMoveInsideTheGround() throws Exception {
        Canvas editor = phone.newAquarium();
        Object first = phone.addOrnament(editor, "Ракушки");
        Object second = phone.addOrnament(editor, "Разное");
        // The newest ornament starts selected, so the first "Следующий" wraps from it to the first
        // one.
        phone.fire(editor, "Следующий");
        assertSame(first, field(editor, "selected"));
        phone.fire(editor, "Следующий");
        assertSame(second, field(editor, "selected"));

        int x = ((Integer) call(second, "getX")).intValue();
        // The key goes down, the test sleeps, then the key goes up, so any movement happens while
        // the key is held.
        phone.hold(Canvas.RIGHT, 500);
        assertTrue(((Integer) call(second, "getX")).intValue() > x);
        phone.hold(Canvas.DOWN, 3000);
        // After three seconds down, the bottom stays exactly at the canvas height instead of
        // passing it.
        assertEquals(Integer.valueOf(editor.getHeight()), call(second, "getBottom"));
    }

    @Test
    public void deleteRemovesTheSelectedAndSelectsTheNext() throws Exception {
        Canvas editor = phone.newAquarium();
        Object first = phone.addOrnament(editor, "Водоросли");
        phone.addOrnament(editor, "Кораллы и рифы");
        // The second ornament, selected as the newest, is deleted, and the only one left becomes
        // selected.
        phone.fire(editor, "Удалить");
        Object world = field(editor, "world");
        assertEquals(Integer.valueOf(1), call(world, "getItemCount"));
        assertSame(first, field(editor, "selected"));
    }

    @Test
    public void interiorChangesColoursPatternAndStoneSpread() throws Exception {
        Canvas editor = phone.newAquarium();
        Object world = field(editor, "world");
        phone.fire(editor, "Интерьер");
        List interior = (List) phone.waitFor("Интерьер");
        phone.select(interior, "Задняя стенка");
        List backWall = (List) phone.waitFor("Задняя стенка");
        phone.select(backWall, "Цвет воды сверху");
        phone.waitFor("Палитра");
        // Holding right in the palette for half a second changes the colour that OK hands back.
        phone.hold(Canvas.RIGHT, 500);
        phone.fire(phone.current(), "OK");
        phone.waitFor("Задняя стенка");
        // As an int, any colour with some red or green exceeds 0x0000FF; for example 0x0100FF
        // does.
        assertTrue(((Integer) call(world, "getTopColor")).intValue() > 0x0000FF);

        phone.select(backWall, "Фоновая картинка");
        Form pattern = (Form) phone.waitFor("Фоновая картинка");
        ((TextField) Handset.item(pattern, "URL")).setString("resource:/pearl.png");
        phone.fire(Handset.item(pattern, "URL"), "Показать");
        // Polled, because the shown URL may change only after the command handler has returned.
        Handset.until("shown", new Handset.Condition() {
            public boolean holds() throws Exception {
                return "resource:/pearl.png".equals(call(phone.current(), "getCurrentUrl"));
            }
        });
        phone.fire(pattern, "OK");
        // "Назад" goes from the back wall list to the interior list.
        phone.fire(phone.waitFor("Задняя стенка"), "Назад");

        phone.select((List) phone.waitFor("Интерьер"), "Дно");
        List bottom = (List) phone.waitFor("Дно");
        phone.select(bottom, "Разнообразие камней");
        Form spread = (Form) phone.waitFor("Разнообразие");
        ((Gauge) spread.get(0)).setValue(0);
        // The gauge was set to 0 just before, so OK stores a stone spread of 0.
        phone.fire(spread, "OK");
        phone.fire(phone.waitFor("Дно"), "Назад");
        phone.fire(phone.waitFor("Интерьер"), "Назад");
        phone.waitFor("AquariumCanvas");

        assertEquals(Integer.valueOf(0), call(world, "getStoneSpread"));
        Image background = (Image) field(world, "backgroundCache");
        // After the pattern is chosen, the top-left pixel of the background must read 0xF0F0F0.
        assertEquals("pearl pattern", 0xF0F0F0, pixels(background, 0)[0]);
        Set ground = groundColours(world);
        // With a spread of 0, the whole ground band holds a single colour, the floor colour.
        assertEquals("stones of one colour", 1, ground.size());
        assertTrue(ground.contains(call(world, "getFloorColor")));
    }

    @Test
    public void fishMenuAddsAndRemovesFishAndCountsThem() throws Exception {
        Canvas editor = phone.newAquarium();
        phone.fire(editor, "Рыбы");
        // The list title carries the fish count, so waiting for a title also checks the count.
        List fishes = (List) phone.waitFor("Всего рыб: 0");
        phone.select(fishes, "Добавить рыбу");
        Form pictures = (Form) phone.waitFor("Рыбы");
        // "Дальше" on the preview moves from the first picture to fish2a.png.
        phone.fire(pictures.get(0), "Дальше");
        Handset.waitForUrl((TextField) Handset.item(pictures, "URL"), "resource:/fish2a.png");
        phone.fire(pictures, "OK");
        phone.waitFor("Всего рыб: 1");
        Object fish = call(field(editor, "world"), "getItem", Integer.valueOf(0));
        // The fish keeps two frame paths, the a and b pictures.
        String[] frames = (String[]) call(fish, "getImagePaths");
        assertEquals("resource:/fish2a.png", frames[0]);
        assertEquals("resource:/fish2b.png", frames[1]);

        phone.select(fishes, "Добавить рыбу");
        // The second fish takes the picture the form opens on.
        phone.fire(phone.waitFor("Рыбы"), "OK");
        phone.waitFor("Всего рыб: 2");
        phone.select(fishes, "Убрать последнюю");
        phone.waitFor("Всего рыб: 1");
        phone.select(fishes, "Добавить рыбу");
        phone.fire(phone.waitFor("Рыбы"), "OK");
        phone.select((List) phone.waitFor("Всего рыб: 2"), "Убрать всех рыб");
        phone.waitFor("Всего рыб: 0");
        // Back to the editor, from which the @After step returns to the menu.
        phone.fire(fishes, "Назад");
        phone.waitFor("AquariumCanvas");
    }
}
