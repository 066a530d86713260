/*
 * List subclass whose constructor only forwards title, list type, strings and images to the List
 * constructor.
 */
package aquarium.editor;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ImageListBase extends List {
	public ImageListBase(String title, int listType, String[] stringElements,
			Image[] imageElements) {
		super(title, listType, stringElements, imageElements);
	}
}
