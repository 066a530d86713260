/*
 * Adds nothing to ImageListBase; the constructor passes title, list type, strings and images
 * straight through.
 */
package aquarium.editor;

import javax.microedition.lcdui.Image;

public class BottomEditor extends ImageListBase {
	public BottomEditor(String title, int listType, String[] stringElements,
			Image[] imageElements) {
		super(title, listType, stringElements, imageElements);
	}

}
