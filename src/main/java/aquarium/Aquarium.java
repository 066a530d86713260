/*
 * Models one aquarium scene: water colours that shade from top to bottom, an optional tiled
 * pattern, a ground strip with randomly tinted pebbles, the fish and ornaments kept in a
 * SortedList, and optional music. The static parts are painted once into backgroundCache. Every
 * appearance setter clears that cache when its value changes, and buildBackground repaints it only
 * while it is null. setSize must come before buildBackground and load, since both the image and
 * the items that load creates take width and height. save and load share one record layout in the
 * RMS store, and findRecordId maps a trimmed name to its record.
 */
package aquarium;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import aquarium.editor.ImagePreviewForm;

/**
 * Model class for an aquarium.
 */
public class Aquarium implements Drawable {

    /**
     * Display name; save sets it to the trimmed name it stored, and load sets it to the name read
     * from the record.
     */
    private String title = "Новый аквариум";
    private int topColor = 0x0000FF;
    private int bottomColor = 0x00FFFF;
    private Image patternImage = null;
    /**
     * The marker "null:" stands for no pattern: setPatternPath then clears patternImage, and save
     * writes the marker as it is, so load restores the same state.
     */
    private String patternPath = "null:";
    private int floorColor = 0x808000;
    /**
     * Largest per-channel offset, in either direction, applied to the floor colour for each
     * pebble; 0 paints every pebble in the plain floor colour.
     */
    private int stoneSpread = 16;
    /**
     * Null means the background must be repainted; buildBackground fills it, and the setters and
     * release clear it.
     */
    private Image backgroundCache = null;
    /**
     * Fish and ornaments in descending bottom-edge order, which SortedList.draw walks backwards so
     * that lower items cover higher ones.
     */
    private SortedList items = new SortedList();
    private MusicPlayer music = null;
    /**
     * Zero until setSize; used for the background image and handed to every Fish and Ornament that
     * load creates.
     */
    private int width;
    private int height;

    /**
     * Builds and caches the whole background image.
     * <p>
     * Should be called when the aquarium's size is set
     * and when appearance changing is done.
     */
    public void buildBackground() {
        // The cached image is reused until something clears it; setSize does not, so the size in
        // effect at the first build stays.
        if (backgroundCache != null) {
            return;
        }
        // Creating a mutable image needs a positive width and height, otherwise it throws
        // IllegalArgumentException, so setSize has to run first with non-zero values.
        backgroundCache = Image.createImage(width, height);
        Graphics g = backgroundCache.getGraphics();

        // Water:
        if (topColor == bottomColor) {
            g.setColor(topColor);
            // Only the top two thirds get water; the ground fill further down covers the rest.
            g.fillRect(0, 0, width, height * 2 / 3);
        } else {
            // Gradient over the top two thirds, reaching the bottom colour at the ground. Each
            // channel moves by (bottom - top) * 3y / height / 2, e.g. height 300, y 100 and red 0
            // to 255 give 255 * 100 * 3 / 300 / 2 = 127.
            int topRed = ColorUtil.red(topColor);
            int topGreen = ColorUtil.green(topColor);
            int topBlue = ColorUtil.blue(topColor);
            int bottomRed = ColorUtil.red(bottomColor);
            int bottomGreen = ColorUtil.green(bottomColor);
            int bottomBlue = ColorUtil.blue(bottomColor);
            // One horizontal line per row; integer division lets neighbouring rows share a colour,
            // e.g. a red difference of 10 over height 300 changes red by 1 every 20 rows.
            for (int y = 0; y < height * 2 / 3; y++) {
                g.setColor(ColorUtil.rgb(
                        topRed + (bottomRed - topRed) * y * 3 / height / 2,
                        topGreen + (bottomGreen - topGreen) * y * 3 / height / 2,
                        topBlue + (bottomBlue - topBlue) * y * 3 / height / 2));
                g.drawLine(0, y, width, y);
            }
        }

        // Pattern:
        if (patternImage != null) {
            // Tiles are drawn from the top-left corner over the full height, but the ground
            // painted next covers the lower third, so the pattern remains visible only over the
            // water.
            for (int y = 0; y < height; y += patternImage.getHeight()) {
                for (int x = 0; x < width; x += patternImage.getWidth()) {
                    g.drawImage(patternImage, x, y, 0);
                }
            }
        }

        // Ground:
        g.setColor(floorColor);
        // The ground starts exactly where the water ends, at height * 2 / 3; e.g. height 300 gives
        // rows 200 to 299.
        g.fillRect(0, height * 2 / 3, width, height / 3);

        // Stones:
        for (int y = 0x10; y < height / 3 + 0x10; y += y / 0x10) {
            // Rows of pebbles: y starts at 16 and grows by y / 16 per row, so pebbles get bigger
            // further down. x runs to twice the width and is drawn shifted left by y, so rows
            // begin off screen. Each pebble takes the floor colour with every channel shifted
            // within [-stoneSpread, stoneSpread) and clamped by rgb; a spread of 0 keeps the
            // floor colour itself.
            for (int x = 0; x < 2 * width; x += y / 4 + RandomUtil.randomRange(0, 5)) {
                // Each pebble draws three fresh random offsets; e.g. floor 0x808000 with spread 16
                // gives red and green each in 112..143 and blue in 0..15, since rgb clamps the
                // negative blue values to 0.
                g.setColor(stoneSpread == 0 ? floorColor : ColorUtil.rgb(
                        ColorUtil.red(floorColor) + RandomUtil.randomRange(-stoneSpread, stoneSpread),
                        ColorUtil.green(floorColor) + RandomUtil.randomRange(-stoneSpread, stoneSpread),
                        ColorUtil.blue(floorColor) + RandomUtil.randomRange(-stoneSpread, stoneSpread)));
                // Arcs from 0 to 180 degrees give the upper half of a y/2 by y/2 ellipse, a dome.
                // With y = 16 its top sits exactly on the ground line, and each later row sits y -
                // 16 pixels lower, in steps of y / 16 that become 2 once y reaches 32.
                g.fillArc(x - y, y + height * 2 / 3 - 0x10, y / 2, y / 2, 0, 180);
                g.setColor(floorColor);
                // A floor-coloured arc from 30 to 150 degrees then traces the crown of the dome,
                // setting it off from the pebbles it overlaps.
                g.drawArc(x - y, y + height * 2 / 3 - 0x10, y / 2, y / 2, 30, 120);
            }
        }
    }

    /**
     * Stores the size only; it neither clears nor rebuilds the cached background.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getTopColor() {
        return topColor;
    }

    public int getBottomColor() {
        return bottomColor;
    }

    public int getFloorColor() {
        return floorColor;
    }

    public int getStoneSpread() {
        return stoneSpread;
    }

    public String getPatternPath() {
        return patternPath;
    }

    /**
     * This setter and the three below clear the cache only when the value actually changes, so
     * reassigning the current value keeps the built background; buildBackground must run
     * afterwards for a change to show.
     */
    public void setTopColor(int newTopColor) {
        if (newTopColor != topColor) {
            backgroundCache = null;
        }
        topColor = newTopColor;
    }

    public void setBottomColor(int newBottomColor) {
        if (newBottomColor != bottomColor) {
            backgroundCache = null;
        }
        bottomColor = newBottomColor;
    }

    public void setFloorColor(int newFloorColor) {
        if (newFloorColor != floorColor) {
            backgroundCache = null;
        }
        floorColor = newFloorColor;
    }

    public void setStoneSpread(int newStoneSpread) {
        if (newStoneSpread != stoneSpread) {
            backgroundCache = null;
        }
        stoneSpread = newStoneSpread;
    }

    /**
     * "null:" removes the pattern; any other path is loaded as an image.
     */
    public void setPatternPath(String newPatternPath) {
        if (patternPath != newPatternPath) {
            backgroundCache = null;
        }

        if (newPatternPath.equals("null:")) {
            patternImage = null;
            patternPath = "null:";
        } else {
            // If loading throws, the previous image and path stay in place.
            try {
                patternImage = ImagePreviewForm.loadImage(newPatternPath);
                patternPath = newPatternPath;
            } catch (Exception ex) {
            }
        }
    }

    public MusicPlayer getMusic() {
        return music;
    }

    public void setMusic(MusicPlayer newMusic) {
        music = newMusic;
    }

    public void addItem(Sortable item) {
        items.addItem(item);
    }

    /**
     * Removes the first element equal to the given one, as Vector.removeElement does; an item not
     * in the list changes nothing.
     */
    public void removeItem(Ornament item) {
        items.removeItem(item);
    }

    /**
     * Walks from the end, so removing an element does not shift the indices still to be visited.
     */
    public void removeFishes() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.getItem(i) instanceof Fish) {
                items.removeItemAt(i);
            }
        }
    }

    /**
     * Removes the fish with the highest index, which in the descending order kept by SortedList is
     * the fish with the smallest bottom edge. Does nothing when there is no fish.
     */
    public void removeLastFish() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.getItem(i) instanceof Fish) {
                items.removeItemAt(i);
                return;
            }
        }
    }

    public Sortable getItem(int index) {
        return items.getItem(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public int countFishes() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i) instanceof Fish) {
                count++;
            }
        }
        return count;
    }

    /**
     * SortedList sorts by itself only on add; an ornament moved with setPosition changes its
     * bottom edge, and the order holds again only after this call.
     */
    public void sortItems() {
        items.sort();
    }

    /**
     * Record layout, read back by load in the same order: name, top colour, bottom colour, pattern
     * path, floor colour, stone spread, track count, tracks, shuffle flag. Then, for each item, a
     * flag: true for an ornament with path, x and y; false for a fish with two image paths.
     */
    public void save(String name) {
        RecordStore rs = null;
        // Trimmed here, and findRecordId trims the stored names, so " Reef " and "Reef" go to the
        // same record.
        name = name.trim();
        // Record ids start at 1, so 0 from findRecordId means adding a new record. It is looked up
        // before the store is opened here, since its own close may close this store too (as
        // MicroEmulator's record stores do).
        int id = findRecordId(name);
        try {
            // Passing true creates the store if it is missing; when opening fails, rs stays null
            // and nothing is written or renamed.
            rs = RecordStore.openRecordStore(Aquamarine.RMS_RECORD_STORE_NAME, true);
        } catch (Exception ex) {
        }
        if (rs != null) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            try {
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                dataOut.writeUTF(name);
                dataOut.writeInt(topColor);
                dataOut.writeInt(bottomColor);
                dataOut.writeUTF(patternPath);
                dataOut.writeInt(floorColor);
                dataOut.writeInt(stoneSpread);
                // Without music, a zero count is followed by a false shuffle flag, so every record
                // has a flag after the count and load can read it the same way.
                if (music == null) {
                    dataOut.writeInt(0);
                    dataOut.writeBoolean(false);
                } else {
                    String[] tracks = music.getTracks();
                    dataOut.writeInt(tracks.length);
                    for (int i = 0; i < tracks.length; i++) {
                        dataOut.writeUTF(tracks[i]);
                    }
                    dataOut.writeBoolean(music.isShuffle());
                }
                // Items are written in their current list order; an item that is neither an
                // Ornament nor a Fish writes nothing, not even its flag.
                for (int i = 0; i < items.size(); i++) {
                    Sortable item = items.getItem(i);
                    if (item instanceof Ornament) {
                        Ornament orn = (Ornament) item;
                        dataOut.writeBoolean(true);
                        dataOut.writeUTF(orn.getImagePath());
                        dataOut.writeInt(orn.getX());
                        dataOut.writeInt(orn.getY());
                    } else if (item instanceof Fish) {
                        Fish fish = (Fish) item;
                        dataOut.writeBoolean(false);
                        String[] imagePaths = fish.getImagePaths();
                        // Only the first two image paths are stored, matching the two frames Fish
                        // animates.
                        dataOut.writeUTF(imagePaths[0]);
                        dataOut.writeUTF(imagePaths[1]);
                    }
                }
            } catch (IOException ex) {
            }
            byte[] buffer = byteOut.toByteArray();
            try {
                byteOut.close();
            } catch (IOException ex) {
            }
            try {
                // 0 from findRecordId means no record has this name, so a new one is added;
                // otherwise the existing record is overwritten in place.
                if (id == 0) {
                    rs.addRecord(buffer, 0, buffer.length);
                } else {
                    rs.setRecord(id, buffer, 0, buffer.length);
                }
            } catch (Exception ex) {
            }
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            title = name;
        }
    }

    /**
     * Replaces the item list first, so a failure part-way leaves only the items read so far. The
     * store is opened without creating it, and a missing store or record is caught, which keeps
     * the previous appearance with an empty item list.
     */
    public void load(int recordId) {
        RecordStore recordStore = null;
        items = new SortedList();
        try {
            recordStore = RecordStore.openRecordStore(
                    Aquamarine.RMS_RECORD_STORE_NAME, false);
            if (recordStore != null) {
                byte[] buffer = recordStore.getRecord(recordId);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
                DataInputStream dataIn = new DataInputStream(byteIn);
                title = dataIn.readUTF();
                setTopColor(dataIn.readInt());
                setBottomColor(dataIn.readInt());
                // A pattern that fails to load keeps the pattern already set.
                setPatternPath(dataIn.readUTF());
                setFloorColor(dataIn.readInt());
                setStoneSpread(dataIn.readInt());
                int trackCount = dataIn.readInt();
                if (trackCount == 0) {
                    // Skips the shuffle flag written when there is no music.
                    dataIn.readBoolean();
                    music = null;
                } else {
                    String[] tracks = new String[trackCount];
                    for (int i = 0; i < trackCount; i++) {
                        tracks[i] = dataIn.readUTF();
                    }
                    // The shuffle flag follows the track names, in the order save writes them.
                    music = new MusicPlayer(tracks, dataIn.readBoolean());
                }
                // Items run to the end of the record; available on the byte-array stream reports
                // the bytes still unread.
                while (dataIn.available() > 0) {
                    if (dataIn.readBoolean() == false) {
                        String[] images = new String[2];
                        images[0] = dataIn.readUTF();
                        images[1] = dataIn.readUTF();
                        // Fish and ornaments get the current width and height, so setSize has to
                        // precede load.
                        items.addItem(new Fish(images, width, height));
                    } else {
                        Ornament orn = new Ornament(dataIn.readUTF(), width, height);
                        // Arguments are evaluated left to right, so x is read before y, as save
                        // wrote them. A position outside the ground area is ignored by
                        // setPosition, and the ornament keeps its centred default.
                        orn.setPosition(dataIn.readInt(), dataIn.readInt());
                        items.addItem(orn);
                    }
                }
                byteIn.close();
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        // Runs even when reading failed, rebuilding the background if any setter cleared it.
        buildBackground();
        items.sort();
    }

    /**
     * Returns the id of the record whose stored name equals the given
     * name, or 0 if there is none.
     */
    public static final int findRecordId(String name) {
        RecordStore recordStore = null;
        try {
            // Opens without creating the store; a missing store ends in the RecordStoreException
            // branch and returns 0.
            recordStore = RecordStore.openRecordStore(
                    Aquamarine.RMS_RECORD_STORE_NAME, false);
            RecordEnumeration recordEnum =
                    recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                // Only the leading UTF name of each record is read, so the rest of the layout does
                // not matter here.
                byte[] buffer = recordStore.getRecord(recordId);
                DataInputStream dataIn = new DataInputStream(
                        new ByteArrayInputStream(buffer));
                String sceneName = dataIn.readUTF();
                dataIn.close();
                // Stored names are trimmed before the comparison but the argument is not, so an
                // untrimmed argument with surrounding spaces matches nothing; save trims before
                // calling.
                if (sceneName.trim().equals(name)) {
                    recordEnum.destroy();
                    recordStore.closeRecordStore();
                    return recordId;
                }
            }
            recordEnum.destroy();
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            return 0;
        } catch (IOException ex) {
            return 0;
        }
        return 0;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each fish starts its own thread.
     */
    public void startFishes() {
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i) instanceof Fish) {
                ((Fish) items.getItem(i)).start();
            }
        }
    }

    /**
     * Only sets each fish's paused flag; their threads end at the next loop check, after any sleep
     * in progress.
     */
    public void stopFishes() {
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i) instanceof Fish) {
                ((Fish) items.getItem(i)).stop();
            }
        }
    }

    /**
     * buildBackground must have run, since the cached image is drawn as it is; items are drawn
     * after it, so they cover the background.
     */
    public void draw(Graphics g) {
        g.drawImage(backgroundCache, 0, 0, 0);
        items.draw(g);
    }

    /**
     * Stops the fishes' threads and the music and releases
     * all resources of this aquarium.
     */
    public void release() {
        // Fish are stopped while items still exists; afterwards items is null, so item methods
        // fail on this object.
        stopFishes();
        title = null;
        patternPath = null;
        backgroundCache = null;
        items.clear();
        items = null;
        if (music != null) {
            music.stopPlayback();
        }
        music = null;
    }
}
