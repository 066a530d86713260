/*
 * Stand-in for the handset's command keys, which MicroEmulator 2.0.4's window lacks: a device for
 * its --device option. A soft key on a full-screen canvas chooses the canvas's command, or opens the
 * emulator's menu of them; a form offers the commands of its focused item and of its CustomItems
 * (which never take focus there) beside its own, and a chosen one reaches the item's listener. It
 * builds with the tests and is not part of the MIDlet.
 */
package handset;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandImplUI;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.ui.J2SEFormUI;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class CommandKeysDevice extends J2SEDevice {

    private final InputMethod inputMethod = new J2SEInputMethod() {

        /** The soft key whose press chose a command on a full-screen canvas, until it is released. */
        private J2SEButton chosen;

        public void buttonPressed(J2SEButton button, char keyChar) {
            DisplayAccess da = displayAccess();
            // A held key or mouse button repeats its press; the command is chosen once.
            if (da == null || (button != null && button == chosen)) {
                return;
            }
            Command command = button instanceof SoftButton ? ((SoftButton) button).getCommand() : null;
            if (command != null && DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode()) {
                chosen = button;
                choose(da, command);
                return;
            }
            super.buttonPressed(button, keyChar);
            // The form moves its focus when the event thread takes the key; its commands follow.
            da.getDisplay().callSerially(new Runnable() {
                public void run() {
                    DisplayAccess current = displayAccess();
                    if (current != null && current.getCurrent() instanceof Form) {
                        offerCommands((Form) current.getCurrent());
                    }
                }
            });
        }

        public void buttonReleased(J2SEButton button, char keyChar) {
            if (chosen == null || button != chosen) {
                super.buttonReleased(button, keyChar);
            }
            chosen = null;
        }
    };

    private final UIFactory ui = new UIFactory() {

        public EventDispatcher createEventDispatcher(Display display) {
            return CommandKeysDevice.super.getUIFactory().createEventDispatcher(display);
        }

        public AlertUI createAlertUI(Alert alert) {
            return CommandKeysDevice.super.getUIFactory().createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return CommandKeysDevice.super.getUIFactory().createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return CommandKeysDevice.super.getUIFactory().createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return new J2SEFormUI(form) {
                public void showNotify() {
                    super.showNotify();
                    // The form is not yet current here, and its focus is set.
                    offerCommands((Form) displayable);
                }
            };
        }

        public ListUI createListUI(List list) {
            return CommandKeysDevice.super.getUIFactory().createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return CommandKeysDevice.super.getUIFactory().createTextBoxUI(textBox);
        }
    };

    public InputMethod getInputMethod() {
        return inputMethod;
    }

    public UIFactory getUIFactory() {
        return ui;
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static void choose(DisplayAccess da, Command command) {
        if (command == CommandManager.CMD_MENU) {
            CommandManager.getInstance().commandAction(command);
        } else {
            da.commandAction(command, da.getCurrent());
        }
    }

    /**
     * Puts the form's commands, its focused item's and its CustomItems' on the soft keys
     * and in the menu, in ascending priority (the order CommandManager sorts right).
     */
    private static void offerCommands(Form form) {
        try {
            Method formCommands = Form.class.getDeclaredMethod("getCommands", new Class[0]);
            Field itemCommands = Item.class.getDeclaredField("commands");
            Method itemCommand = Command.class.getDeclaredMethod("getItemCommand", new Class[] { Item.class });
            formCommands.setAccessible(true);
            itemCommands.setAccessible(true);
            itemCommand.setAccessible(true);
            Vector commands = (Vector) formCommands.invoke(form, new Object[0]);
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof CustomItem) {
                    Vector own = (Vector) itemCommands.get(form.get(i));
                    for (int j = 0; j < own.size(); j++) {
                        commands.addElement(itemCommand.invoke(own.elementAt(j), new Object[] { form.get(i) }));
                    }
                }
            }
            Vector sorted = new Vector();
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                int at = sorted.size();
                while (at > 0 && ((CommandUI) sorted.elementAt(at - 1)).getCommand().getPriority() > command.getPriority()) {
                    at--;
                }
                sorted.insertElementAt(new CommandImplUI(command), at);
            }
            CommandManager.getInstance().updateCommands(sorted);
            displayAccess().repaint();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
