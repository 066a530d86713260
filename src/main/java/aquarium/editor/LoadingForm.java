/*
 * A fixed form with a single text item, centred both ways, asking the user to wait.
 */
package aquarium.editor;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class LoadingForm extends Form {
	public LoadingForm() {
		super("Загрузка");
		StringItem text = new StringItem(null, "Подождите, пожалуйста");
		append(text);
		text.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
	}
}
