/*
 * Shows a preview of one image from a list of URLs, with a URL field to show or download any other
 * image. The preview item steps through the list with left and right keys or its next command,
 * each step loading on a new thread and then updating the URL field. currentUrl follows what is
 * shown and becomes null after a failed load. Downloads copy raw bytes into the AquamarineImages
 * record store and show the image again through its rms: URL. The static loadImage and loadBytes
 * resolve the same prefixes as AudioForm, but against the image store.
 */
package aquarium.editor;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class ImagePreviewForm extends Form implements ItemCommandListener {
	private String[] urls;
	private PreviewItem preview;
	private TextField urlField;
	private final Command nextCommand = new Command("Дальше", Command.ITEM, 0);
	private final Command showCommand = new Command("Показать", Command.ITEM, 1);
	private final Command downloadCommand = new Command("Скачать", Command.ITEM, 1);
	/**
	 * Position in urls of the image last stepped to; nextImage and previousImage wrap it around
	 * the list.
	 */
	int index;
	
	/**
	 * URL of the image now shown, or null after a load failed; read through getCurrentUrl.
	 */
	String currentUrl = null;
	
	public ImagePreviewForm(String title, String[] urls) {
		super(title);
		this.urls = urls;
		
		preview = new PreviewItem();
		append(preview);
		
		urlField = new TextField("URL", "file:", 512, TextField.URL);
		append(urlField);
		urlField.addCommand(showCommand);
		urlField.addCommand(downloadCommand);
		urlField.setItemCommandListener(this);
		
		preview.addCommand(nextCommand);
		preview.setItemCommandListener(this);
		
		if (urls != null) {
			index = 0;
			try {
				// The first URL is loaded at once on the constructing thread, and a failure shows
				// the error text image.
				preview.setImage(loadImage(currentUrl = urls[0]));
			} catch (Exception e) {
				preview.setImage(createTextImage("Ошибка!"));
			}
			urlField.setString(urls[0]);
		}
	}
	
	public static Image loadImage(String url) throws Exception {
		// resource: passes the path after the prefix to Image.createImage, and null: yields a
		// placeholder text image instead of failing.
		if (url.startsWith("resource:"))
			return Image.createImage(url.substring(9));
		else if (url.equals("null:"))
			return createTextImage("Пусто");
		else if (url.startsWith("rms:")) {
			// An image record holds only the image bytes, with no content-type header as audio
			// records have.
			byte[] data = loadBytes(url);
			return Image.createImage(data, 0, data.length);
		} else {
			InputStream is = Connector.openInputStream(url);
			// The stream is closed even if decoding fails.
			try {
				return Image.createImage(is);
			} finally {
				is.close();
			}
		}
	}
	
	/**
	 * Matches AudioForm.loadBytes except that rms: reads the AquamarineImages store.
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
				"AquamarineImages", false);
			try {
				return recordStore.getRecord(Integer.parseInt(url.substring(4)));
			} finally {
				recordStore.closeRecordStore();
			}
		} else {
			// Other URLs are read to their end as AudioForm reads them.
			return AudioForm.loadBytes(url);
		}
	}
	
	
	/**
	 * Draws the text on a mutable image three font lines tall with its baseline two lines down,
	 * e.g. font height 16 gives a 48-pixel image with baseline y=32, then returns an immutable
	 * copy.
	 */
	private static Image createTextImage(String text) {
		Font font = Font.getDefaultFont();
		int width = font.stringWidth(text);
		int height = font.getHeight();
		Image img = Image.createImage(width, 3 * height);
		img.getGraphics().drawString(text, 0, 2 * height, Graphics.BASELINE | Graphics.LEFT);
		return Image.createImage(img);
	}
	
	/**
	 * Custom item sized exactly to its image, 1x1 when empty, that turns left and right traversal
	 * into previous and next image.
	 */
	private class PreviewItem extends CustomItem {
		private Image image = null;
		private ImagePreviewForm owner = null;
		/**
		 * True while the item holds focus and handles traversal itself.
		 */
		private boolean active;
		
		PreviewItem() {
			super(null);
			active = false;
			owner = ImagePreviewForm.this;
			setLayout(LAYOUT_CENTER | LAYOUT_NEWLINE_AFTER);
		}
		
		public int getMinContentHeight() {
			return image != null ? image.getHeight() : 1;
		}
		
		public int getMinContentWidth() {
			return image != null ? image.getWidth() : 1;
		}
		
		public int getImageHeight() {
			return getMinContentHeight();
		}
		
		public int getPrefContentHeight(int width) {
			return getImageHeight();
		}
		
		public int getImageWidth() {
			return getMinContentWidth();
		}
		
		public int getPrefContentWidth(int width) {
			return getImageWidth();
		}	
		
		public void setImage(Image image) {
			this.image = image;
			// invalidate makes the form ask for the size again, since the content size follows the
			// image.
			invalidate();
			repaint();
		}
		
		public void paint(Graphics g, int width, int height) {
			if (image != null)
				g.drawImage(image, 0, 0, 0);
		}
		
		/**
		 * The first traversal into the item only takes focus; after that left and right step
		 * images and keep focus, and any other direction clears active and returns false so focus
		 * moves on.
		 */
		public boolean traverse(int dir, int vw, int vh, int[] visRect_inout) {
			if (!active) {
				active = true;
				return true;
			}
			
			if (dir == Canvas.LEFT && active) {
				owner.previousImage();
				return true;
			}
			if (dir == Canvas.RIGHT && active) {
				owner.nextImage();
				return true;
			}
			
			active = false;
			return false;
				
		}
	}
	
	public String getCurrentUrl() {
		return currentUrl;
	}
	
	public void commandAction(Command c, Item item) {
		if (item == urlField) {
			if (c == showCommand) {
				preview.setImage(createTextImage("Подождите..."));
				// The image is loaded in a separate thread
				new Thread() {
						public void run() {
							try {
								// currentUrl is set before loading, so a failure resets it to null
								// and puts the exception text in the field's label.
								currentUrl = urlField.getString();
								preview.setImage(loadImage(currentUrl));
							} catch (Exception e) {
								preview.setImage(createTextImage("Ошибка!"));
								urlField.setLabel(e.toString());
								currentUrl = null;
							}
						}	
					}.start();				
			} else if (c == downloadCommand) {
				preview.setImage(createTextImage("Подождите..."));
				new Thread() {
						public void run() {
							try {
								// The bytes are stored as read; for null: loadBytes gives null and
								// the write fails at data.length.
								byte[] data = loadBytes(urlField.getString());
								RecordStore rs = RecordStore.openRecordStore(
									"AquamarineImages", true);
								int r;
								try {
									r = rs.addRecord(data, 0, data.length);
								} finally {
									rs.closeRecordStore();
								}
								
								// The preview is reloaded from the new record, so it shows the
								// stored copy.
								currentUrl = "rms:" + r;
								urlField.setString(currentUrl);
							
								preview.setImage(loadImage(currentUrl));
							} catch (Exception e) {
								preview.setImage(createTextImage("Ошибка!"));
								currentUrl = null;
							}
						}	
					}.start();
			}
		} else if (item == preview && c == nextCommand) {
			nextImage();
		}
	}

	/**
	 * Advances with wrap-around: with three URLs, index 2 becomes 3 and then 0.
	 */
	void nextImage() {
		preview.setImage(createTextImage("Подождите..."));
		new Thread() {
				public void run() {
					// index changes on the worker thread, so each quick repeated step starts its
					// own thread.
					index++;
					if (index >= urls.length)
						index = 0;
					try {
						currentUrl = urls[index];
						preview.setImage(loadImage(currentUrl));
						// The URL field is updated only after the image has loaded.
						urlField.setString(currentUrl);
					} catch (Exception e) {
						preview.setImage(createTextImage("Ошибка!"));
						currentUrl = null;
					}
				}	
			}.start();				
	}	
	
	/**
	 * Steps back with wrap-around: index 0 becomes -1 and then urls.length-1, e.g. 2 for three
	 * URLs.
	 */
	void previousImage() {
		preview.setImage(createTextImage("Подождите..."));
		new Thread() {
				public void run() {
					index--;
					if (index < 0)
						index = urls.length-1;
					try {
						currentUrl = urls[index];
						preview.setImage(loadImage(currentUrl));
						urlField.setString(currentUrl);
					} catch (Exception e) {
						preview.setImage(createTextImage("Ошибка!"));
						currentUrl = null;
					}
				}	
			}.start();				
	}	
}
