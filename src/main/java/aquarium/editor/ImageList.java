/*
 * A plain List of strings with images; the constructor only forwards its four arguments to List.
 */
package aquarium.editor;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ImageList extends List {
	public ImageList(String title, int listType, String[] stringElements,
			Image[] imageElements) {
		super(title, listType, stringElements, imageElements);
	}
}
