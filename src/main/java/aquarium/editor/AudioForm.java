/*
 * Builds an editor screen for a music playlist: a status line, a URL field, an exclusive playlist
 * and a single shuffle option, seeded from a MusicPlayer and turned back into one by
 * buildSettings. Commands on the URL field add, play or download a track, and commands on the
 * playlist play or delete the selected entry. Playing and downloading run on new threads that
 * report through the status item. The static createPlayer and loadBytes resolve resource:, rms:
 * and other URLs, and a download stores the content type plus the bytes in a record that
 * createPlayer's rms: branch reads back. replacePlayer swaps the one kept player and stopPlayback
 * ends it.
 */
package aquarium.editor;

import aquarium.MusicPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AudioForm extends Form implements ItemCommandListener {
	private TextField urlField;
	private ChoiceGroup playlistGroup;
	private StringItem statusItem;
	private ChoiceGroup orderGroup;
	/**
	 * Full URLs in playlist order; index i matches entry i of playlistGroup, and null means an
	 * empty playlist.
	 */
	private String[] tracks;
	private Command addCommand = new Command("Добавить", Command.ITEM, 0);
	private Command deleteCommand = new Command("Удалить", Command.ITEM, 3);
	private Command playCommand = new Command("Послушать", Command.ITEM, 1);
	private Command downloadCommand = new Command("Скачать", Command.ITEM, 2);
	/**
	 * The player this form started last, or null; replacePlayer stops and closes it before taking
	 * the next one.
	 */
	private Player player = null;
	
	public AudioForm(String title, MusicPlayer music) {
		super(title);
		
		statusItem = new StringItem("Состояние", "Готово");
		append(statusItem);

		// Starts with the file: scheme filled in and allows up to 512 characters.
		urlField = new TextField("URL", "file:", 512, TextField.URL);
		append(urlField);
		
		playlistGroup = new ChoiceGroup("Плейлист", Choice.EXCLUSIVE);
		append(playlistGroup);
		
		orderGroup = new ChoiceGroup("Порядок", Choice.MULTIPLE);
		append(orderGroup);

		// With no MusicPlayer the playlist starts empty and tracks stays null.
		tracks = music == null ? null : music.getTracks();
		orderGroup.append("Случайный", null);
		// The single order option is initialised from isShuffle(), and buildSettings passes it back
		// to MusicPlayer.
		orderGroup.setSelectedIndex(0, music == null ? false : music.isShuffle());
		if (tracks != null)
			for (int i = 0; i < tracks.length; i++)
				playlistGroup.append(getFileName(tracks[i]), null);
		
		// The URL field offers add, play and download, and the playlist offers play and delete;
		// commandAction tells the shared play command apart by its item.
		urlField.addCommand(addCommand);
		urlField.addCommand(playCommand);
		urlField.addCommand(downloadCommand);
		urlField.setItemCommandListener(this);
		
		playlistGroup.addCommand(playCommand);
		playlistGroup.addCommand(deleteCommand);
		playlistGroup.setItemCommandListener(this);
	}

	/**
	 * Picks a source by prefix: resource: names a class-path resource, rms:N reads record N of the
	 * AquamarineMedia store, and anything else goes to Manager as a locator.
	 */
	public static Player createPlayer(String url) throws MediaException, IOException {
		if (url.startsWith("resource:")) {
			// Drops the nine characters of resource:, so resource:/snd/a.au looks up /snd/a.au.
			String name = url.substring(9);
			return createPlayerFromStream(url.getClass().getResourceAsStream(name), url);
		} else if (url.startsWith("rms:")) {
			try {
				// Opened with false, so the store is not created here and rms: URLs fail until a
				// download has created it; a RecordStoreException is rethrown as an IOException.
				RecordStore recordStore = RecordStore.openRecordStore("AquamarineMedia", false);
				byte[] data;
				try {
					data = recordStore.getRecord(Integer.parseInt(url.substring(4)));
				} finally {
					// The store is closed whether or not the record read succeeds.
					recordStore.closeRecordStore();
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				// A record starts with the content type written by writeUTF in the download
				// thread, followed by the media bytes.
				String contentType = dis.readUTF();
				// On a byte array stream available() is exactly the bytes left after the type
				// header.
				byte[] content = new byte[dis.available()];
				dis.read(content,0,content.length);
				dis.close();
				return Manager.createPlayer(new ByteArrayInputStream(content), contentType);
			} catch (RecordStoreException e) {
				throw new IOException();
			}
		} else
			return Manager.createPlayer(url);
	}
	
	/**
	 * Tries each supported content type that contains the URL's extension and returns the first
	 * player that builds; if none does, Manager is left to guess with a null type.
	 */
	private static Player createPlayerFromStream(InputStream is, String url) throws MediaException, IOException {
		String[] types = Manager.getSupportedContentTypes(null);
		// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole URL
		// is used.
		String extension = url.substring(url.lastIndexOf('.') + 1);
		if (extension.equals("au")) {
			extension = "audio/basic";
		} else if (extension.equals("mp3")) {
			// A partial type, so indexOf also matches longer types such as audio/mpeg.
			extension = "audio/mp";
		}
		for (int i = 0; i < types.length; i++) {
			if (types[i].indexOf(extension) != -1) {
				try {
					// A failure with this type moves on to the next matching type.
					return Manager.createPlayer(is, types[i]);
				} catch (MediaException e) {
				} catch (IOException e) {
				}
			}
		}
		return Manager.createPlayer(is, null);
	}
	
	/**
	 * Returns the raw bytes behind a URL using the same prefixes as createPlayer; null: gives
	 * null, and an rms: record comes back with its content-type header still in front.
	 */
	public static byte[] loadBytes(String url) throws Exception {
		if (url.startsWith("resource:")) {
			String rname = url.substring(9);
			InputStream is = url.getClass().getResourceAsStream(rname);
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			return data;
		}
		else if (url.equals("null:"))
			return null;
		else if (url.startsWith("rms:")) {
			RecordStore recordStore = RecordStore.openRecordStore(
				"AquamarineMedia", false);
			try {
				return recordStore.getRecord(Integer.parseInt(url.substring(4)));
			} finally {
				recordStore.closeRecordStore();
			}
		} else {
			InputStream is = Connector.openInputStream(url);
			// available() counts only what has come so far, so the stream is read to its end.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = is.read(buffer); n != -1; n = is.read(buffer))
				bytes.write(buffer, 0, n);
			is.close();
			return bytes.toByteArray();
		}
	}
	
	/**
	 * The old player is stopped and closed before the new one starts, so the previous track ends
	 * first; errors closing the old one are ignored, while a start error on the new one reaches
	 * the caller.
	 */
	private void replacePlayer(Player player) throws MediaException {
		if (this.player != null) {
			try {
				this.player.stop();
				this.player.close();
			} catch (MediaException e) {
			}
		}
		this.player = player;
		player.start();
	}
	
	/**
	 * Removes the entry at index from tracks and playlistGroup together, so a URL that occurs
	 * more than once loses only that entry. Removing the last track leaves tracks null.
	 */
	public synchronized void removeTrack(int index) {
		String[] tracks2 = new String[tracks.length - 1];
		// i walks the old array and j the new one; the entry at index is skipped and deleted from
		// playlistGroup at the same position.
		for (int i = 0, j = 0; i < tracks.length; i++)
			if (i == index) {
				try {
					playlistGroup.delete(i);
				} catch (IndexOutOfBoundsException e) {
				}
				continue;
			} else {
				tracks2[j] = tracks[i];
				j++;
			}
			// Runs once after the loop, because the for body is only the if-else.
			tracks = tracks2;
			if (tracks2.length == 0)
				tracks = null;
	}

	public synchronized void addTrack(String track) {
		// Starts as a one-element array for an empty playlist; otherwise the old entries are
		// copied and the new one goes last, matching the append to playlistGroup.
		String[] tracks2 = { track };
		if (tracks != null) {
			tracks2 = new String[tracks.length + 1];
			System.arraycopy(tracks, 0, tracks2, 0, tracks.length);
			tracks2[tracks.length] = track;
		}
		tracks = tracks2;
		playlistGroup.append(getFileName(track), null);
	}
	
	private static String getFileName(String track) {
		// With no slash, lastIndexOf is -1 and the whole track string is returned.
		return track.substring(track.lastIndexOf('/') + 1);
	}
	
	public void commandAction(Command c, Item item) {
		if (item == playlistGroup) {
			if (c == playCommand) {
				statusItem.setText("Подождите...");
				// Creating the player can block on I/O, so it runs on its own thread and the
				// status is updated from there.
				new Thread() {
						public void run() {
							try {
								// The selected index is read when the thread runs, so it uses the
								// selection at that moment.
								replacePlayer(createPlayer(tracks[playlistGroup.getSelectedIndex()]));
								statusItem.setText("Воспроизведение "
									+ tracks[playlistGroup.getSelectedIndex()]);
							} catch (Exception e) {
								// Any failure, such as no selected entry, only shows the error
								// status.
								statusItem.setText("Ошибка!");
							}
						}	
					}.start();				
			} else if (c == deleteCommand) {
				removeTrack(playlistGroup.getSelectedIndex());
			}
		} else if (item == urlField) {
			if (c == playCommand) {
				statusItem.setText("Подождите...");
				new Thread() {
						public void run() {
							try {
								replacePlayer(createPlayer(urlField.getString()));
								statusItem.setText("Воспроизведение "
									+ urlField.getString());
							} catch (Exception e) {
								statusItem.setText("Ошибка!");
							}
						}	
					}.start();				
			} else if (c == addCommand) {
				// The text is added as typed, without checking that it plays.
				addTrack(urlField.getString());
			} else if (c == downloadCommand) {
				statusItem.setText("Подождите...");
				new Thread() {
						public void run() {
							try {
								// For null: loadBytes gives null, so data.length fails and the
								// error status is shown.
								byte[] data = loadBytes(urlField.getString());
								// A throwaway player is realized only to learn the content type
								// and is then closed.
								Player p = createPlayer(urlField.getString());
								p.realize();
								String contentType = p.getContentType();
								p.close();
								ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
								// Record layout is the writeUTF type followed by the bytes, which
								// createPlayer's rms: branch splits again.
								DataOutputStream dos = new DataOutputStream(baos);
								dos.writeUTF(contentType);
								dos.write(data, 0, data.length);
								dos.flush();
								byte[] out = baos.toByteArray();
								baos.close();

								RecordStore rs = RecordStore.openRecordStore(
									"AquamarineMedia", true);
								int r;
								try {
									r = rs.addRecord(out, 0, out.length);
								} finally {
									rs.closeRecordStore();
								}
							
								// The new record id becomes an rms: URL, for example id 3 gives
								// rms:3, so the track is played and added from the stored copy.
								urlField.setString("rms:" + r);
								replacePlayer(createPlayer(urlField.getString()));
								addTrack(urlField.getString());
								statusItem.setText("Скачивание успешно завершено.");
							} catch (Exception e) {
								statusItem.setText("Ошибка!");
							}
						}	
					}.start();
			}
		}
	}
	
	public void stopPlayback() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				// A closed player may not be stopped again by the next replacePlayer.
				player = null;
			} catch (MediaException e) {
			}
		}
	}
	
	public MusicPlayer buildSettings() {
		// An empty playlist yields null rather than a MusicPlayer; otherwise the current tracks
		// array and the shuffle option are passed on.
		return tracks == null ? null : new MusicPlayer(tracks, orderGroup.isSelected(0));
	}
}
