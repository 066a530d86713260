package aquarium;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator and drives it as a user does. The emulator
 * loads its own copy of the aquarium classes, so they are reached through MIDP types and
 * reflection.
 */
public class Handset {

    static final long WAIT = 10000;

    final MIDlet midlet;
    final Display display;
    final List menu;

    Handset() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem",
                "aquarium.Aquamarine" });
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        menu = (List) waitFor("Аквамарин 2.0");
    }

    /** The emulator's copy of a class of the MIDlet. */
    Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** Waits until the current screen has the title, or is of the class of that simple name. */
    Displayable waitFor(String titleOrClass) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && (titleOrClass.equals(d.getTitle())
                    || d.getClass().getName().endsWith("." + titleOrClass))) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen " + titleOrClass + ", current: "
                + (current() == null ? null : current().getClass().getName() + " " + current().getTitle()));
    }

    /** Runs the task on the emulator's event thread and waits for it, as a key or soft key does. */
    void onEventThread(final Runnable task) throws Exception {
        final Throwable[] error = new Throwable[1];
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            if (!finished[0]) {
                done.wait(WAIT);
            }
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    /** Fires the command with this label on the screen, through the screen's own listener. */
    void fire(Displayable d, String label) throws Exception {
        fire(d, command((Vector) call(d, "getCommands"), label));
    }

    void fire(final Displayable d, final Command c) throws Exception {
        final CommandListener listener = (CommandListener) call(d, "getCommandListener");
        onEventThread(new Runnable() {
            public void run() {
                listener.commandAction(c, d);
            }
        });
    }

    /** Fires the command with this label on the form item. */
    void fire(final Item item, String label) throws Exception {
        final Command c = command((Vector) field(item, "commands"), label);
        final ItemCommandListener listener = (ItemCommandListener) call(item, "getItemCommandListener");
        onEventThread(new Runnable() {
            public void run() {
                listener.commandAction(c, item);
            }
        });
    }

    /** Selects the entry of an implicit list, as the select key does. */
    void select(List list, String entry) throws Exception {
        list.setSelectedIndex(index(list, entry), true);
        fire(list, List.SELECT_COMMAND);
    }

    /** From the main menu, opens the entry and returns the screen titled or named so. */
    Displayable open(String entry, String screen) throws Exception {
        select(menu, entry);
        return waitFor(screen);
    }

    /** Opens a new aquarium and returns its editor. */
    Canvas newAquarium() throws Exception {
        return (Canvas) open("Новый аквариум", "AquariumCanvas");
    }

    /** Opens the editor's music form. */
    Form musicForm(Displayable editor) throws Exception {
        fire(editor, "Музыка");
        return (Form) waitFor("Музыка");
    }

    /** Adds the first picture of the category and returns the selected ornament. */
    Object addOrnament(Canvas editor, String category) throws Exception {
        fire(editor, "Добавить");
        select((List) waitFor("Добавить"), category);
        fire(waitFor(category), "OK");
        waitFor("AquariumCanvas");
        return field(editor, "selected");
    }

    static void waitForUrl(final TextField url, final String expected) throws Exception {
        until(expected, new Condition() {
            public boolean holds() {
                return expected.equals(url.getString());
            }
        });
    }

    void press(int gameAction) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(
                ((Canvas) current()).getKeyCode(gameAction));
    }

    void release(int gameAction) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(
                ((Canvas) current()).getKeyCode(gameAction));
    }

    /** Holds the key down for the time given. */
    void hold(int gameAction, long millis) throws Exception {
        press(gameAction);
        Thread.sleep(millis);
        release(gameAction);
    }

    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    static int index(Choice choice, String entry) {
        for (int i = 0; i < choice.size(); i++) {
            if (entry.equals(choice.getString(i))) {
                return i;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static Command command(Vector commands, String label) {
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The bytes of a resource of the MIDlet. */
    static byte[] resource(String name) throws Exception {
        InputStream in = Handset.class.getResourceAsStream(name);
        byte[] data = new byte[8192];
        int n = in.read(data);
        in.close();
        byte[] result = new byte[n];
        System.arraycopy(data, 0, result, 0, n);
        return result;
    }

    /** Copies a resource of the MIDlet into the emulator's file system and returns its file: URL. */
    static String fileUrl(String resource, String path) throws Exception {
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(resource(resource));
        out.close();
        return "file:///" + path;
    }

    /**
     * Serves the resource at the path over HTTP on this machine, its first bytes a moment before the
     * rest as a network sends them, and returns its http: URL.
     */
    static String httpUrl(String resource, String path) throws Exception {
        final byte[] data = resource(resource);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(data, 0, 8);
                out.flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(data, 8, data.length - 8);
                out.close();
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The number of records in the store, 0 when it does not exist. */
    static int records(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    /** Polls the condition until it holds. */
    static void until(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static Object field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class start = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = start; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
