/*
 * Runs the application's top-level navigation: a main menu that leads to creating a tank, a list
 * of tanks saved in the record store, settings, help and an about box. One commandAction serves
 * the main list, the saved list and the settings form, and tells them apart by comparing the
 * source Displayable by reference. Creating or opening a tank first shows a LoadingForm, then
 * builds the model and both screens inside display.callSerially, so the loading screen can paint
 * before the slow work runs. The viewer and editor are always built over one shared Aquarium.
 * returnToMenu switches back to the menu first and frees the screens and the model in a later
 * serial call.
 */
package aquarium;

import aquarium.editor.AudioForm;
import aquarium.editor.BackWallEditor;
import aquarium.editor.BottomEditor;
import aquarium.editor.ImageChoiceList;
import aquarium.editor.ImageList;
import aquarium.editor.ImageListBase;
import aquarium.editor.ImagePreviewForm;
import aquarium.editor.PaletteCanvas;
import aquarium.editor.LoadingForm;
import aquarium.editor.TitleForm;
import aquarium.setup.Settings;
import aquarium.setup.SettingsForm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 Главный мидлет «Аквамарина»: меню, список сохраненных аквариумов и настройка.
 */
public class Aquamarine extends MIDlet implements CommandListener {
    
    /**
     * Store shared by showSavedList and the delete branch; each record starts with a UTF title,
     * which is what the saved list shows and what Aquarium.findRecordId is given.
     */
    static final String RMS_RECORD_STORE_NAME = "AquamarineStoreTank";
    private Display display;
    /**
     * mainList is built in the constructor; savedList is created on the first showSavedList call
     * and refilled from the store on every call.
     */
    private List mainList, savedList;
    private SettingsForm settingsForm;
    /**
     * The viewer and editor are created as a pair over the same model and both set back to null by
     * returnToMenu.
     */
    private AquariumScreen viewer;
    private AquariumCanvas editor;
    /**
     * startApp also runs when the MIDlet resumes after pauseApp, so this flag makes only the first
     * start set the menu, and a resume keeps the screen that was showing.
     */
    private boolean firstRun = true;
    /**
     * Stays null when the resource cannot be loaded, and then the list entries are shown without
     * an image.
     */
    private Image icon = null;

    /**
     * commandAction matches these by reference, so these exact instances must be the ones added to
     * the screens; among commands of the same type a lower priority value ranks higher, so View
     * (0) comes before Edit (1) and Delete (2).
     */
    private final Command BACK_COMMAND = new Command("Назад", Command.BACK, 0),
                      DELETE_COMMAND = new Command("Удалить", Command.ITEM, 2),
                        VIEW_COMMAND = new Command("Посмотреть", Command.ITEM, 0),
                        EDIT_COMMAND = new Command("Изменить", Command.ITEM, 1),
                        HELP_COMMAND = new Command("Помощь", Command.HELP, 10),
                          OK_COMMAND = new Command("OK", Command.OK, 0),
                      CANCEL_COMMAND = new Command("Отмена", Command.CANCEL, 0);

    public Aquamarine() {
        display = Display.getDisplay(this);
        String [] labels = {    "Новый аквариум",
                "Готовые аквариумы",
                "Настройка",
                "Помощь",
                "О приложении",
                "Выход"
        };
        // On an IOException icon keeps its null value and the menu is still built.
        try {
            icon = Image.createImage("/icon.png");
        } catch (IOException e) {
            // не делаем ничего
        }
        // List needs an image array of the same length as the labels, so every entry gets the same
        // icon, or null.
        Image [] images = new Image[labels.length];
        for (int i = 0; i < images.length; i++) images[i] = icon;
        // An IMPLICIT list reports a selection as List.SELECT_COMMAND, which commandAction handles
        // by the selected index.
        mainList = new List("Аквамарин 2.0", Choice.IMPLICIT, labels, images);
        mainList.setCommandListener(this);
    } // <init>

    public void startApp() {
        if (firstRun) {
            firstRun = false;
            display.setCurrent(mainList);
        }
    } // startApp

    public void destroyApp(boolean unconditional) { }

    public void pauseApp() { }

    /**
     * Dispatches first by screen, then by command; a command from any other screen falls through
     * every branch and is ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == mainList) {
            if (c == List.SELECT_COMMAND) {
                // The cases follow the order of the labels array, so reordering the labels means
                // renumbering these cases.
                switch (mainList.getSelectedIndex()) {
                    case 0: // new
                        // The LoadingForm is set before the work is queued, so the heavy
                        // construction runs in a later serial call after this handler returns.
                        display.setCurrent(new LoadingForm());
                        display.callSerially(
                            new Runnable() {
                                public void run() {
                                    // A new world with a viewer and an editor over it; showEditor
                                    // needs both screens, because it pauses the viewer before
                                    // showing the editor.
                                    Aquarium world = new Aquarium();
                                    editor = new AquariumCanvas( Aquamarine.this, world );
                                    viewer = new AquariumScreen( Aquamarine.this, world );
                                    showEditor();
                                } // run
                            } // Runnable
                        ); // callSerially
                        break;
                    case 1: // saved
                        showSavedList();
                        break;
                    case 2: // setup
                        showSettings();
                        break;
                    case 3: // help
                        showHelp(mainList);
                        break;
                    case 4: // about
                        showAbout();
                        break;
                    case 5: // exit
                        // destroyApp does no cleanup here; notifyDestroyed is what actually ends
                        // the MIDlet.
                        destroyApp(false);
                        notifyDestroyed();
                        break;
                } // switch
            } // if
        } else
        if (d == savedList) {
            // Selecting an entry and the View command both open the viewer.
            if ((c == List.SELECT_COMMAND) || (c == VIEW_COMMAND)) {
                // Read before the loading form replaces the list, and final so the Runnable can
                // use it; getSelectedIndex gives -1 when the list is empty.
                final int i = savedList.getSelectedIndex();
                if (i == -1) return;
                display.setCurrent(new LoadingForm());
                display.callSerially(
                    new Runnable() {
                        public void run() {
                            // The title is mapped back to a record id, the viewer loads its model
                            // from that record, and the editor wraps the same model instead of
                            // loading it a second time.
                            int id = Aquarium.findRecordId(savedList.getString(i));
                            viewer = new AquariumScreen( Aquamarine.this, id );
                            editor = new AquariumCanvas( Aquamarine.this, viewer.getModel() );
                            showViewer();
                        } // run
                    } // Runnable
                ); // callSerially
            } else
            if (c == DELETE_COMMAND) {
                final int i = savedList.getSelectedIndex();
                if (i == -1) return;
                // Deletes at once with no confirmation; the id is looked up from the title, as in
                // the view branch.
                int id = Aquarium.findRecordId(savedList.getString(i));
                try {
                    // false means the store is not created; if it is missing, the exception is
                    // swallowed and the list is simply rebuilt.
                    RecordStore rs = RecordStore.openRecordStore( Aquamarine.RMS_RECORD_STORE_NAME, false );
                    rs.deleteRecord(id);
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    // не делаем ничего
                }
                // Rebuilding from the store drops the deleted title and keeps the list in step
                // with the records.
                showSavedList();
            } else
            if (c == EDIT_COMMAND) {
                final int i = savedList.getSelectedIndex();
                if (i == -1) return;
                display.setCurrent(new LoadingForm());
                display.callSerially(
                    new Runnable() {
                        public void run() {
                            // Same loading as the view branch, but it ends in showEditor; the
                            // viewer is still built because showEditor returns early without it.
                            int id = Aquarium.findRecordId(savedList.getString(i));
                            viewer = new AquariumScreen( Aquamarine.this, id );
                            editor = new AquariumCanvas( Aquamarine.this, viewer.getModel() );
                            showEditor();
                        } // run
                    } // Runnable
                ); // callSerially
            } else
            if (c == HELP_COMMAND) {
                showHelp(savedList);
            } else
            if (c == BACK_COMMAND) {
                returnToMenu();
            }
        } else
        if (d == settingsForm) {
            if (c == OK_COMMAND) {
                // OK builds the settings from the form, installs them as the current instance and
                // saves them; Cancel skips both steps, so edits on the form are lost.
                Settings.setInstance( settingsForm.buildSettings() );
                Settings.save();
                // Both branches stop the form's player, so a music preview started on the form
                // does not keep playing over the menu.
                settingsForm.stopPlayer();
                returnToMenu();
            } else
            if (c == CANCEL_COMMAND) {
                settingsForm.stopPlayer();
                returnToMenu();
            } else
            if (c == HELP_COMMAND) {
                showHelp(settingsForm);
            }
        }
    } // commandAction

    /**
     * Builds a one-off report; memory figures are bytes divided by 1024, so a totalMemory of
     * 2097152 shows as 2048 Kb.
     */
    private void showAbout() {
        Alert a = new Alert("О приложении");
        StringBuffer sb = new StringBuffer();
        sb.append("Аквамарин 2.0\n");
        sb.append("Автор: Иван Петров\n");
        sb.append("Сайт: http://aquamarine-app.example/\n");
        sb.append("E-mail: mail@aquamarine-app.example\n");
        sb.append("Всего памяти: ").append(Runtime.getRuntime().totalMemory()/1024).append(" Кб\n");
        sb.append("Свободно памяти: ").append(Runtime.getRuntime().freeMemory()/1024).append(" Кб\n");
        sb.append("Поддерживаемые протоколы:\n");
        // A null content type asks the media Manager for every protocol, and at 207 for every
        // content type, that the device supports.
        String[] protocols = Manager.getSupportedProtocols(null);
        for (int i = 0; i < protocols.length; i++) {
            sb.append("* ").append(protocols[i]).append('\n');
        }
        String[] mediaTypes = Manager.getSupportedContentTypes(null);
        sb.append("Поддерживаемые медиа-типы:\n");
        for (int i = 0; i < mediaTypes.length; i++) {
            sb.append("* ").append(mediaTypes[i]).append('\n');
        }
        a.setString(sb.toString());
        // With FOREVER the alert stays until the user dismisses it, and then the display goes back
        // to the screen that was current before it.
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);
    } // showAbout

    /**
	Показать справку для указанного экрана.
	@param d экран, для которого показывается help
	*/
    public void showHelp(Displayable d) {
        // The screen's title is added after a colon when it has one, so help for the saved list is
        // titled with that list's name.
        Alert a = new Alert("Помощь" + ((d.getTitle() != null) ? ": " + d.getTitle() : ""));
        a.setTimeout(Alert.FOREVER);
        StringBuffer sb = new StringBuffer();
        if (d == null) return;
        // The own screens are matched by identity, the editor screens by type; the first matching
        // branch wins, so the order of the instanceof tests decides which text a screen gets when
        // it matches more than one.
        if (d == mainList) {
            sb.append("Выберите один из пунктов меню:\n");
            sb.append("* Новый аквариум - переход в режим создания аквариума.\n");
            sb.append("* Готовые аквариумы - отображение списка уже созданных аквариумов.\n");
            sb.append("* Настройка - изменение параметров работы приложения.\n");
            sb.append("* Выход - завершение работы с приложением.\n");
        } else
        if (d == savedList) {
            sb.append("Это список созданных на вашем аппарате аквариумов.\n");
            sb.append("С выбранным аквариумом вы можете выполнять следующие действия:\n");
            sb.append("* Посмотреть - переход в режим наблюдения за аквариумом.\n");
            sb.append("* Изменить - переход в режим редактирования аквариума.\n");
            sb.append("* Удалить - удаление аквариума.\n");
        } else
        if (d == settingsForm) {
            sb.append("Настройка параметров приложения:\n");
            sb.append("* Музыка - включение/отключение музыки в режиме просмотра.\n");
            sb.append("* Просмотр - выбор отображаемых сведений в режиме просмотра аквариума.\n");
            sb.append("Также вы можете манипулировать с сохраненными в программе ресурсами: изображениями и музыкой.\n");
        } else
        if (d instanceof AquariumScreen) {
            sb.append("Наблюдайте за жизнью в аквариуме!\n");
            sb.append("Доступные действия:\n");
            sb.append("* Назад - возврат в главное меню.\n");
            sb.append("* Выход - завершение работы с приложением.\n");
            sb.append("* Музыка вкл/выкл. - включение или выключение музыкального сопровождения.\n");
            sb.append("* Изменить - переход в режим редактирования аквариума.\n");
        } else
        if (d instanceof AquariumCanvas) {
            sb.append("Доступные действия в режиме редактирования аквариума:\n");
            sb.append("* Следующий - выбор следующего объекта в аквариуме. Выбранный объект окаймлен пунктирной линией. Вы можете перемещать выбранный объект с помощью джойстика или клавиш управления курсором.\n");
            sb.append("* Добавить - добавление нового объекта в аквариум.\n");
            sb.append("* Удалить - удаление выбранного объекта.\n");
            sb.append("* Интерьер - изменение фона, дна и цвета воды.\n");
            sb.append("* Рыбы - добавление в аквариум рыб. В режиме редактирования рыбы не плавают в аквариуме.\n");
            sb.append("* Музыка - создание списка музыкального сопровождения, который будет проигрываться при просмотре аквариума.\n");
            sb.append("* Сохранить - сохранение аквариума для последующих изменений или просмотра.\n");
            sb.append("* Посмотреть - переход в режим просмотра.\n");
        } else
        if (d instanceof ImageList) {
            sb.append("Вы можете добавлять в ваш аквариум недвигающиеся объекты.\n");
            sb.append("В разделах 'Сооружения', 'Водоросли', 'Кораллы и рифы', 'Ракушки' и 'Разное' вы найдете встроенные в программу объекты.\n");
            sb.append("В разделе 'Еще' вы можете добавить в качестве объекта рисунок из хранилища картинок, файловой системы или Интернета.\n");
        } else
        if (d instanceof PaletteCanvas) {
            sb.append("В палитре вы можете выбрать любой цвет, манипулируя тремя компонентами: красным, зеленым и синим.\n");
            sb.append("* Джойстик влево - уменьшение компоненты.\n");
            sb.append("* Джойстик вправо - увеличение компоненты.\n");
            sb.append("* Джойстик вверх/вниз - выбор другой компоненты.\n");
        } else
        if (d instanceof ImagePreviewForm) {
            sb.append("Выберите предлагаемые изображения с помощью команды 'Дальше' или двигая джойстик влево/вправо.\n");
            sb.append("Также можно ввести URL к вашему изображению, а затем посмотреть или скачать его.\n");
            sb.append("Например, можно скачать картинку из Интернета с помощью такого URL:\n");
            sb.append("http://somehost.ru/picture.png\n");
            sb.append("Используйте команду 'Скачать', чтобы приложению не пришлось повторно обращаться за этой картинкой в сеть.\n");
            sb.append("Ваше устройство может поддерживать множество разных протоколов.\n");
            sb.append("За подробностями обратитесь на сайт http://aquamarine-app.example/\n");
            sb.append("Основной формат изображений PNG, хотя, возможно, ваше устройство поддерживает JPEG, GIF и изображения других типов.\n");
            sb.append("Ошибки могут возникать в следующих случаях:\n");
            sb.append("* неправильный URL.\n");
            sb.append("* формат файла не поддерживается устройством.\n");
        } else
        if (d instanceof BackWallEditor) {
            sb.append("Задняя стенка вашего аквариума состоит из следующих компонентов:\n");
            sb.append("* Цвет воды сверху и снизу - выбор этих цветов с помощью палитры. Если они будут разными, то на задней стенке вы увидите плавный переход одного цвета в другой.\n");
            sb.append("* Фоновая картинка - выбор изображения в качестве фона.\n");
        } else
        if (d instanceof BottomEditor) {
            sb.append("Здесь вы можете изменить покрытие дна вашего аквариума.\n");
            sb.append("Укажите цвет камней с помощью палитры. Именно такого цвета будет большинство камней на дне аквариума.\n");
            sb.append("Уменьшая или увеличивая разнообразие камней, вы получите более или менее однотонное дно.\n");
        } else
        if (d instanceof ImageListBase) {
            sb.append("Доступные для изменения параметры:\n");
            sb.append("* Задняя стенка - изменение цветов и установка фоновой картинки.\n");
            sb.append("* Дно - установка цвета камней и их разнообразия.\n");
        } else
        if (d instanceof TitleForm) {
            sb.append("Вы можете регулировать разнообразие камней на дне аквариума.\n");
            sb.append("Чем больше степень разнообразия, тем больше камешков, отличных по цвету от указанного в цвете камней.\n");
            sb.append("Если степень равна нулю, то все камни будут одного цвета.\n");
        } else
        if (d instanceof ImageChoiceList) {
            sb.append("Добавляйте рыб в ваш аквариум.\n");
            sb.append("В режиме редактирования рыбы плавать не будут. Перейдите в режим просмотра, чтобы увидеть, как они плавают.\n");
            sb.append("Доступные действия:\n");
            sb.append("* Добавить рыбу - выбор новой рыбы из списка.\n");
            sb.append("* Убрать всех рыб - удаление из аквариума всех рыб.\n");
            sb.append("* Убрать последнюю рыбу - удаление рыбы добавленной в аквариум последней.\n");
        } else
        if (d instanceof AudioForm) {
            sb.append("Создайте свой собственный список воспроизведения.\n");
            sb.append("Простейший плейлист можно создать с помощью команды 'Мелодии Аквамарина'.\n");
            sb.append("Чтобы добавить файл в список воспроизведения, введите его URL и выберите команду 'Добавить'.\n");
            sb.append("Например, скачайте мелодию из Интернета:\n");
            sb.append("http://somehost.ru/music.mid\n");
            sb.append("Используйте команду 'Скачать', чтобы приложению не пришлось повторно обращаться за этим файлом в сеть.\n");
            sb.append("Ваше устройство может поддерживать множество разных протоколов.\n");
            sb.append("За подробностями обратитесь на сайт http://aquamarine-app.example/\n");
            sb.append("Если вы хотите задать случайный порядок воспроизведения, установите флаг 'Случайный'.\n");
            sb.append("Отметьте файл в списке воспроизведения и выберите команду:\n");
            sb.append("* Послушать - воспроизведение файла.\n");
            sb.append("* Удалить - удаление файла из списка.\n");
            sb.append("Ошибки могут возникать в следующих случаях:\n");
            sb.append("* неправильно указано месторасположение файла.\n");
            sb.append("* воспроизведение файла не поддерживается устройством.\n");
        } else
        if (d instanceof TextBox) {
            sb.append("Введите имя вашего аквариума.\n");
            sb.append("Если аквариум с таким именем существует, то он будет заменен.\n");
        }
        // If no branch matched, the alert is shown with empty text.
        a.setString(sb.toString());
        display.setCurrent(a);
    } // showHelp

    /**
	Вернуться в главное меню, освобождая ресурсы.
	*/
    public void returnToMenu() {
        // The menu is shown at once, and the release work is queued behind it so the screens are
        // no longer current when they are disposed.
        display.setCurrent(mainList);
        display.callSerially(
            new Runnable() {
                public void run() {
                    // The shared model is taken before the fields are nulled, preferring the
                    // viewer's model and falling back to the editor's world.
                    Aquarium world = (viewer != null) ? viewer.getModel() : ((editor != null) ? editor.getWorld() : null);
                    if (viewer != null) {
                        viewer.release();
                        viewer = null;
                    }
                    if (editor != null) {
                        editor.dispose();
                        editor = null;
                    }
                    // The world is released once, after both screens, because the viewer and
                    // editor hold the same instance.
                    if (world != null) {
                        world.release();
                        world = null;
                    }
                    // Asks for a collection now that the screens and the model are unreferenced.
                    System.gc();
                } // run
            } // Runnable
        ); // callSerially
    } // returnToMenu

    /**
	Отобразить список сохраненных аквариумов.
	*/
    public void showSavedList() {
        // Created once; the commands and listener are attached only here, so later calls just
        // refill the items.
        if (savedList == null) {
            savedList = new List("Готовые аквариумы", Choice.IMPLICIT);
            savedList.addCommand(BACK_COMMAND);
            savedList.addCommand(VIEW_COMMAND);
            savedList.addCommand(EDIT_COMMAND);
            savedList.addCommand(DELETE_COMMAND);
            savedList.addCommand(HELP_COMMAND);
            savedList.setCommandListener(this);
        }
        // Cleared and refilled on each call; with a null comparator the RMS enumeration order is
        // undefined, so titles can appear in any order.
        savedList.deleteAll();
        RecordEnumeration re = null;
        try {
            RecordStore rs = RecordStore.openRecordStore( Aquamarine.RMS_RECORD_STORE_NAME, false );
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte [] data = re.nextRecord();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // Only the leading title is read from each record, and the rest of the data is
                // left to the viewer when a tank is opened.
                String title = dis.readUTF();
                savedList.append(title, icon);
                dis.close();
            }
			// The enumeration is destroyed before the store is closed, releasing its hold on the
			// store.
			re.destroy();
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // не делаем ничего
        } catch (IOException e) {
            // не делаем ничего
        }
        // Shown even after an exception; when the store does not exist yet, the list is empty.
        display.setCurrent(savedList);
    } // showSavedList

    /**
	Отобразить экран редактирования. Этот экран уже должен быть создан.
	*/
    public void showEditor() {
        // Both screens must exist; the viewer is paused so its animation and music stop while the
        // editor runs on the same model.
        if ((editor == null) || (viewer == null)) return;
        viewer.pause();
        display.setCurrent(editor);
        editor.start();
    } // showEditor

    /**
	Отобразить экран наблюдения. Этот экран уже должен быть создан.
	*/
    public void showViewer() {
        if (viewer == null) return;
        // The editor is stopped before the viewer starts, so only one of the two screens is active
        // at a time.
        editor.stop();
        display.setCurrent(viewer);
        viewer.start();
    } // showViewer

    /**
	Отобразить форму настройки приложения.
	*/
    public void showSettings() {
        // Built on first use with its commands and listener attached once.
        if (settingsForm == null) {
            settingsForm = new SettingsForm(display);
            settingsForm.setCommandListener(this);
            settingsForm.addCommand(OK_COMMAND);
            settingsForm.addCommand(CANCEL_COMMAND);
            settingsForm.addCommand(HELP_COMMAND);
        }
        // The form is reloaded from the current settings on every call, so values left after a
        // Cancel do not carry over.
        settingsForm.applySettings();
        display.setCurrent(settingsForm);
    } // showSettings

} // class Aquamarine
