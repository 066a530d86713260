/*
 * A form that edits the stored Settings and lists the records of the AquamarineImages and
 * AquamarineMedia record stores, letting the user delete, preview or play each one. applySettings
 * reads the options into the widgets, and buildSettings turns them back into a Settings object.
 * The record lists show record IDs as text, and commandAction parses that text back to act on the
 * chosen record. One Player is kept in a field, and both a new listen and stopPlayer stop and
 * close it.
 */
package aquarium.setup;

import aquarium.editor.AudioForm;
import aquarium.editor.ImagePreviewForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsForm extends Form implements ItemCommandListener {

	/**
	 * A multiple-choice group with a single entry at index 0, the music switch; buildSettings and
	 * applySettings rely on that index.
	 */
	private ChoiceGroup musicChoice = new ChoiceGroup("Музыка", ChoiceGroup.MULTIPLE);
	private Gauge volumeGauge = new Gauge("Громкость", true, 100, 50);
	/**
	 * Index 0 is the current-time option and index 1 the song-name option, matching the order they
	 * are appended in the constructor.
	 */
	private ChoiceGroup viewChoice = new ChoiceGroup("Просмотр", ChoiceGroup.MULTIPLE);
	/**
	 * Exclusive lists, so at most one record is selected; their labels are record IDs as decimal
	 * strings.
	 */
	private ChoiceGroup imagesChoice = new ChoiceGroup("Картинки", ChoiceGroup.EXCLUSIVE);
	private ChoiceGroup mediaChoice = new ChoiceGroup("Мультимедиа", ChoiceGroup.EXCLUSIVE);

	/**
	 * One delete command is attached to both lists; commandAction tells them apart by the item it
	 * receives.
	 */
	private final Command deleteCommand = new Command("Удалить", Command.ITEM, 1);
	private final Command viewCommand = new Command("Посмотреть", Command.ITEM, 0);
	private final Command listenCommand = new Command("Послушать", Command.ITEM, 0);

	private Display display;
	/**
	 * The player last started by the listen command, or null when none is open.
	 */
	private Player player;

    public SettingsForm(Display display) {
		super("Настройки");
        append(musicChoice);
        append(volumeGauge);
        append(viewChoice);

		append(imagesChoice);
		append(mediaChoice);

		musicChoice.append("Включена", null);
        viewChoice.append("Текущее время", null);
        viewChoice.append("Название песни", null);

		// Must run after the entries are appended, because it selects entries by index.
		applySettings();

		try {
			refreshImages();
		} catch (RecordStoreException e) {
		}

		try {
			refreshMedia();
		} catch (RecordStoreException e) {
		}

		imagesChoice.setItemCommandListener(this);
		imagesChoice.addCommand(deleteCommand);
		imagesChoice.addCommand(viewCommand);

		mediaChoice.setItemCommandListener(this);
		mediaChoice.addCommand(deleteCommand);
		mediaChoice.addCommand(listenCommand);

		this.display = display;
    }

    /**
     * Reads the current widget state into a new Settings. Nothing is stored or saved here, so a
     * caller that wants it kept passes it to Settings.setInstance and then calls Settings.save.
     */
    public Settings buildSettings() {
        Settings result = new Settings();
        result.musicEnabled = musicChoice.isSelected(0);
        result.volume = volumeGauge.getValue();
        result.showCurrentTime = viewChoice.isSelected(0);
        result.showSongName = viewChoice.isSelected(1);
        return result;
    }

    public void applySettings() {
        // load reads storage again and replaces the shared instance, so values held only in the
        // shared instance and never saved are discarded.
        Settings settings = Settings.load();
        musicChoice.setSelectedIndex(0, settings.musicEnabled);
        volumeGauge.setValue(settings.volume);
        viewChoice.setSelectedIndex(0, settings.showCurrentTime);
        viewChoice.setSelectedIndex(1, settings.showSongName);
	    try {
		    refreshImages();
	    } catch (RecordStoreException e) {
	    }
	    try {
	        refreshMedia();
	    } catch (RecordStoreException e) {
	    }
    }

	/**
	 * The list is cleared before the store is opened, so when the store does not exist and
	 * openRecordStore throws, the list stays empty. With no comparator, the order of the listed
	 * record IDs is not defined.
	 */
	private void refreshImages() throws RecordStoreException {
		imagesChoice.deleteAll();
		RecordStore store = RecordStore.openRecordStore("AquamarineImages", false);
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			int id = e.nextRecordId();
			imagesChoice.append(Integer.toString(id), null);
		}
		e.destroy();
		store.closeRecordStore();
	}

	/**
	 * Works the same way as refreshImages, for the AquamarineMedia store.
	 */
	private void refreshMedia() throws RecordStoreException {
		mediaChoice.deleteAll();
		RecordStore store = RecordStore.openRecordStore("AquamarineMedia", false);
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			int id = e.nextRecordId();
			mediaChoice.append(Integer.toString(id), null);
		}
		e.destroy();
		store.closeRecordStore();
	}

	public void commandAction(Command c, Item item) {
		if (item == imagesChoice) {
			int index = imagesChoice.getSelectedIndex();
			// getSelectedIndex gives -1 when the list is empty, so there is no record to act on.
			if (index == -1) {
				return;
			}

			if (c == deleteCommand) {
				try {
					RecordStore store = RecordStore.openRecordStore("AquamarineImages", false);
					// The label holds the record ID written by refreshImages; for example, the
					// label "3" deletes record 3.
					int imageId = Integer.parseInt(imagesChoice.getString(index));
					store.deleteRecord(imageId);
					store.closeRecordStore();
					// Rebuilding the list drops the deleted entry from the screen.
					refreshImages();
				} catch (RecordStoreException e) {
				}
			} else if (c == viewCommand) {
				// The "rms:" prefix plus the record ID names the record for
				// ImagePreviewForm.loadImage.
				String file = "rms:" + imagesChoice.getString(index);
				try {
					Image image = ImagePreviewForm.loadImage(file);
					Alert alert = new Alert("Картинка", file, image, null);
					// A FOREVER timeout keeps the alert on screen until the user dismisses it.
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
				} catch (Exception e) {
				}
			}
		} else if (item == mediaChoice) {
			int index = mediaChoice.getSelectedIndex();
			if (index == -1) {
				return;
			}

			if (c == deleteCommand) {
				try {
					RecordStore store = RecordStore.openRecordStore("AquamarineMedia", false);
					int mediaId = Integer.parseInt(mediaChoice.getString(index));
					store.deleteRecord(mediaId);
					store.closeRecordStore();
					refreshMedia();
				} catch (RecordStoreException e) {
				}
			} else if (c == listenCommand) {
				String file = "rms:" + mediaChoice.getString(index);
				try {
					// The previous player is stopped and closed first, so only one track plays at
					// a time.
					if (this.player != null) {
						this.player.stop();
						this.player.close();
					}

					// The same "rms:" plus record ID form is passed to AudioForm.createPlayer.
					this.player = AudioForm.createPlayer(file);
					this.player.start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops and releases the current player, if any; a MediaException from stop or close leaves
	 * the field set.
	 */
	public void stopPlayer() {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.close();
				// A closed player may not be stopped again, on the next leave or listen.
				this.player = null;
			}
		} catch (MediaException e) {
		}
	}

}
