/*
 * Holds the app's four user options and stores them as record 1 of the record store named
 * AquamarineSetup. One shared instance is kept in a static field. getInstance fills it on first
 * use through load, and load falls back to createDefault on any failure. save writes out whatever
 * getInstance returns. writeTo and readFrom define the byte layout of the record.
 */
package aquarium.setup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {

    public boolean musicEnabled;
    /**
     * Volume level; the settings form edits it with a gauge from 0 to 100, and the default is 50.
     */
    public int volume;
    public boolean showCurrentTime;
    public boolean showSongName;

    /**
     * Shared instance; it stays null until getInstance, load or setInstance sets it, and load sets
     * it on both success and failure.
     */
    private static Settings instance = null;

    public Settings() {
    }

    /**
     * Writes a boolean, an int and two booleans in field order; readFrom must read in the same
     * order, or saved records decode into the wrong fields.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeBoolean(musicEnabled);
        stream.writeInt(volume);
        stream.writeBoolean(showCurrentTime);
        stream.writeBoolean(showSongName);
    }

    public static Settings load() {
        RecordStore store = null;
        try {
            Settings settings = new Settings();
            // With create set to false this throws when the store does not exist yet, as on first
            // run, which sends control to the default branch.
            store = RecordStore.openRecordStore("AquamarineSetup", false);
            byte[] data = store.getRecord(1);
            // The store is closed as soon as the bytes are copied out, so parsing never holds it
            // open.
            store.closeRecordStore();
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            settings.readFrom(new DataInputStream(buffer));
            buffer.close();
            Settings.instance = settings;
            return settings;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e1) {
            }
            Settings.instance = Settings.createDefault();
            return instance;
        }
    }

    /**
     * Returns true only when the record was written and the store closed; it saves getInstance(),
     * so a new Settings must go through setInstance first.
     */
    public static boolean save() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AquamarineSetup", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Settings.getInstance().writeTo(new DataOutputStream(buffer));
            byte[] data = buffer.toByteArray();
            buffer.close();
            try {
                // Record 1 is overwritten when it exists; otherwise setRecord throws
                // InvalidRecordIDException and the data is added, which in a newly created store
                // gets ID 1, the ID load reads.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e1) {
            }
            return false;
        }
    }

    public static Settings createDefault() {
        Settings result = new Settings();
        result.musicEnabled = true;
        result.volume = 50;
        result.showCurrentTime = false;
        result.showSongName = false;
        return result;
    }

    public void readFrom(DataInputStream stream) throws IOException {
        musicEnabled = stream.readBoolean();
        volume = stream.readInt();
        showCurrentTime = stream.readBoolean();
        showSongName = stream.readBoolean();
    }

    /**
     * Returns non-null after the load call, since load assigns the instance on every path;
     * setInstance(null) makes the next call reload from storage.
     */
    public static Settings getInstance() {
        if (instance == null) {
            Settings.load();
        }
        return instance;
    }

    public static void setInstance(Settings settings) {
        Settings.instance = settings;
    }

}
