/*
 * A Form that only sets its title and adds nothing else.
 */
package aquarium.editor;

import javax.microedition.lcdui.Form;

public class TitleForm extends Form {
	public TitleForm(String title) {
		super(title);
	}
}
