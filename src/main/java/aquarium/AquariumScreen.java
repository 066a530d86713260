/*
 * Full-screen canvas that shows one Aquarium, either a given model or one loaded from a record,
 * sized to the display. start resumes the fish threads, launches a repaint thread that redraws
 * every 50 ms, and plays the music when the settings allow. pause stops all of them, and release
 * drops the references. paint draws the model, then optionally the clock and the current song
 * name, each outlined in black. commandAction turns the soft commands into app actions and swaps
 * the two music commands.
 */
package aquarium;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import aquarium.setup.Settings;

public class AquariumScreen extends Canvas implements CommandListener, Runnable {

    private Aquarium model = null;
    /**
     * Shared with the repaint thread; true ends its loop.
     */
    private boolean stopped = true;
    private Aquamarine app;
    private final Command backCommand = new Command("Назад", Command.BACK, 0);
    private final Command changeCommand = new Command("Изменить", Command.SCREEN, 2);
    private final Command helpCommand = new Command("Помощь", Command.HELP, 10);
    private final Command exitCommand = new Command("Выход", Command.EXIT, 9);
    /**
     * musicOnCommand is the one shown while music plays: selecting it stops playback and swaps in
     * musicOffCommand, whose selection starts playback again.
     */
    private final Command musicOffCommand = new Command("Музыка выкл.", Command.SCREEN, 1);
    private final Command musicOnCommand = new Command("Музыка вкл.", Command.SCREEN, 1);
    private int screenWidth;
    private int screenHeight;
    /** The repaint thread started last; an older one still in its sleep ends. */
    private Thread thread = null;

    public AquariumScreen(Aquamarine midlet, Aquarium model) {
        setFullScreenMode(true);
        app = midlet;
        // Read right after switching to full-screen mode, and used for the model size and text
        // placement.
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.model = model;
        model.setSize(screenWidth, screenHeight);
        // Returns at once if the model's background is already built.
        model.buildBackground();
        addCommands();
    }

    public AquariumScreen(Aquamarine midlet, int recordId) {
        setFullScreenMode(true);
        app = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        model = new Aquarium();
        model.setSize(screenWidth, screenHeight);
        // load already builds the background, so the call below finds the cache filled and returns
        // at once.
        model.load(recordId);
        model.buildBackground();
        addCommands();
    }

    private void addCommands() {
        addCommand(backCommand);
        addCommand(helpCommand);
        addCommand(exitCommand);
        addCommand(musicOnCommand);
        addCommand(changeCommand);
        setCommandListener(this);
    }

    public Aquarium getModel() {
        return model;
    }

    public void start() {
        stopped = false;
        model.startFishes();
        thread = new Thread(this);
        thread.start();
        // Without music nothing plays, and the musicOnCommand added by addCommands stays.
        if (model.getMusic() != null) {
            if (Settings.getInstance().musicEnabled) {
                model.getMusic().play();
            } else {
                // With the music switched off in the settings the viewer opens silent, and its
                // command offers to switch it on.
                removeCommand(musicOnCommand);
                addCommand(musicOffCommand);
            }
        }
    }

    public void pause() {
        // The repaint thread ends at its next check of this flag, at most one 50 ms sleep later.
        stopped = true;
        model.stopFishes();
        if (model.getMusic() != null) {
            model.getMusic().stopPlayback();
        }
    }

    public void paint(Graphics g) {
        model.draw(g);

        // Current time:
        if (Settings.getInstance().showCurrentTime) {
            Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(normalFont);
            Calendar now = Calendar.getInstance();
            int hours = now.get(Calendar.HOUR_OF_DAY);
            int minutes = now.get(Calendar.MINUTE);
            int seconds = now.get(Calendar.SECOND);
            // Zero-pads each field, e.g. 9, 5 and 3 become "09:05:03".
            String time = (hours < 10 ? "0" : "") + hours 
                    + (minutes < 10 ? ":0" : ":") + minutes 
                    + (seconds < 10 ? ":0" : ":") + seconds;
            // Drawing the text in black at four one-pixel offsets, then in white on top, gives a
            // dark outline that stays readable over any background.
            g.setColor(0);
            // The baseline sits half a font height below the centre, which puts the text roughly
            // in the middle of the screen.
            g.drawString(time, screenWidth / 2 - 1, screenHeight / 2 + normalFont.getHeight() / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(time, screenWidth / 2 + 1, screenHeight / 2 + normalFont.getHeight() / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(time, screenWidth / 2, screenHeight / 2 + normalFont.getHeight() / 2 - 1,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(time, screenWidth / 2, screenHeight / 2 + normalFont.getHeight() / 2 + 1,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(time, screenWidth / 2, screenHeight / 2  + normalFont.getHeight() / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
        }

        // Current song:
        if (Settings.getInstance().showSongName) {
            Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(normalFont);
            MusicPlayer mp = model.getMusic();
            if (mp != null) {
                String songName = mp.getCurrentName();
                if (songName != null) {
                    g.setColor(0);
                    // The baseline lies on the bottom edge of the screen.
                    g.drawString(songName, screenWidth / 2 - 1, screenHeight,
                            Graphics.BASELINE | Graphics.HCENTER);
                    g.drawString(songName, screenWidth / 2 + 1, screenHeight,
                            Graphics.BASELINE | Graphics.HCENTER);
                    g.drawString(songName, screenWidth / 2, screenHeight + 1,
                            Graphics.BASELINE | Graphics.HCENTER);
                    g.drawString(songName, screenWidth / 2, screenHeight - 1,
                            Graphics.BASELINE | Graphics.HCENTER);
                    g.setColor(0xFFFFFF);
                    g.drawString(songName, screenWidth / 2, screenHeight,
                            Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
    }

    public void commandAction(Command c, Displayable s) {
        // Commands are handled only when they come from this screen.
        if (s == this) {
            if (c == backCommand) {
                // Pausing first stops the fish, the repaint thread and the music before the menu
                // shows.
                pause();
                app.returnToMenu();
            } else if (c == helpCommand) {
                // Help does not pause, so the threads and the music keep running.
                app.showHelp(this);
            } else if (c == exitCommand) {
                pause();
                // destroyApp is called directly because the system does not call it when a MIDlet
                // ends itself with notifyDestroyed.
                app.destroyApp(false);
                app.notifyDestroyed();
            } else if (c == musicOffCommand) {
                // Without music, only the commands are swapped.
                if (model.getMusic() != null) {
                    model.getMusic().play();
                }
                removeCommand(musicOffCommand);
                addCommand(musicOnCommand);
            } else if (c == musicOnCommand) {
                if (model.getMusic() != null) {
                    model.getMusic().stopPlayback();
                }
                removeCommand(musicOnCommand);
                addCommand(musicOffCommand);
            } else if (c == changeCommand) {
                app.showEditor();
            }
        }
    }

    /**
     * Repaints about 20 times a second until stopped is set or another thread has replaced this
     * one in the thread field.
     */
    public void run() {
        while (stopped == false && thread == Thread.currentThread()) {
            repaint();
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Drops the references without calling the model's release, and sets stopped so the repaint
     * thread ends.
     */
    public void release() {
        stopped = true;
        model = null;
        app = null;
        setCommandListener(null);
    }
}
