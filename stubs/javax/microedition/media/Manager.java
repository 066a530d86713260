/*
 * Stand-in for the handset's media manager (MMAPI), which MicroEmulator 2.0.4 ships only as a
 * shell. It finds a stream's type from its data, opens locators through Connector and hands the
 * playing on to MicroEmulator's own MidiAudioPlayer and SampledAudioPlayer of this package. It
 * builds with the tests, ahead of microemu-midp on the classpath, and is not part of the MIDlet.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.sound.midi.MetaMessage;

import org.microemu.MIDletBridge;

public final class Manager {

    /** The types the two players open: MIDI through Java Sound's sequencer, the rest as clips. */
    private static final String[] CONTENT_TYPES = { "audio/midi", "audio/x-wav", "audio/basic" };

    /** The schemes whose locators createPlayer(String) reads through Connector. */
    private static final String[] PROTOCOLS = { "file", "http", "https" };

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return (protocol == null || indexOf(PROTOCOLS, protocol) != -1) ? copy(CONTENT_TYPES) : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return (contentType == null || indexOf(CONTENT_TYPES, contentType) != -1) ? copy(PROTOCOLS) : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        int colon = locator.indexOf(':');
        if (colon == -1 || indexOf(PROTOCOLS, locator.substring(0, colon)) == -1) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        InputStream stream = Connector.openInputStream(locator);
        try {
            return createPlayer(stream, null);
        } finally {
            stream.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        InputStream in = new BufferedInputStream(stream);
        if (type == null) {
            type = typeOf(in);
        }
        Player player;
        boolean opened;
        if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiPlayer();
            // Its open answers false even on success; the state tells whether the sequence is in.
            midi.open(in, type);
            opened = midi.getState() != Player.CLOSED;
            player = midi;
        } else if (indexOf(CONTENT_TYPES, type) != -1) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            opened = sampled.open(in, type);
            player = sampled;
        } else {
            throw new MediaException("Unsupported type: " + type);
        }
        if (!opened) {
            throw new MediaException("Cannot open " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** Reads the type from the first four bytes of the stream, which must support mark. */
    private static String typeOf(InputStream in) throws IOException, MediaException {
        byte[] magic = new byte[4];
        in.mark(magic.length);
        int n = 0;
        while (n < magic.length) {
            int r = in.read(magic, n, magic.length - n);
            if (r == -1) {
                break;
            }
            n += r;
        }
        in.reset();
        String head = new String(magic, 0, n, "ISO-8859-1");
        if (head.equals("MThd")) {
            return "audio/midi";
        } else if (head.equals("RIFF")) {
            return "audio/x-wav";
        } else if (head.equals(".snd")) {
            return "audio/basic";
        }
        throw new MediaException("Unknown media data");
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static String[] copy(String[] values) {
        String[] result = new String[values.length];
        System.arraycopy(values, 0, result, 0, values.length);
        return result;
    }

    /**
     * MicroEmulator's MIDI player closes itself at the end of the sequence before it reports
     * END_OF_MEDIA; a handset's player stops there and stays open, so that its listener may still
     * stop and close it.
     */
    private static class MidiPlayer extends MidiAudioPlayer {

        private static final int END_OF_TRACK = 0x2F;

        private final Vector listeners = new Vector();

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public void meta(MetaMessage message) {
            if (message.getType() != END_OF_TRACK) {
                return;
            }
            try {
                stop();
            } catch (MediaException e) {
                // it stopped by itself
            }
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
            }
        }
    }
}
