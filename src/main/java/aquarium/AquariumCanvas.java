/*
 * A full-screen aquarium editor that draws the Aquarium model, moves a selected ornament with the
 * arrow keys, and opens a chain of editing screens. Each editor screen is built fresh when it is
 * opened and kept in a field. commandAction finds the screen an event came from by comparing it
 * against those fields, and it usually clears the field when that screen is left. The mode field
 * records which colour or picture chooser is open, so its OK and Cancel handlers know what to
 * change and where to return. start launches a thread whose run loop polls the key flags, moves
 * the selection and repaints every 50 ms until stop or dispose sets stopped.
 */
package aquarium;

import aquarium.editor.AudioForm;
import aquarium.editor.BackWallEditor;
import aquarium.editor.BottomEditor;
import aquarium.editor.ImageChoiceList;
import aquarium.editor.ImageList;
import aquarium.editor.ImageListBase;
import aquarium.editor.ImagePreviewForm;
import aquarium.editor.LoadingForm;
import aquarium.editor.PaletteCanvas;
import aquarium.editor.TitleForm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AquariumCanvas extends Canvas
implements CommandListener, Runnable {

	/**
	 * The model being edited and drawn. The constructor sizes it to the canvas and builds its
	 * background.
	 */
	private Aquarium world = null;
	/**
	 * The ornament that the arrow keys move and that paint outlines. It is null when nothing is
	 * selected, and fish are never selected because only Ornament items are picked.
	 */
	private Ornament selected = null;

	private Aquamarine midlet;
	private Display display;

	/**
	 * The same command objects are shared by several screens. Back, help, OK and cancel therefore
	 * mean different things depending on the screen passed to commandAction alongside them.
	 */
	private final Command
	nextCommand = new Command ("Следующий", Command.SCREEN, 0),
	addItemCommand = new Command ("Добавить", Command.SCREEN, 1),
	deleteCommand = new Command ("Удалить", Command.SCREEN, 2),
	interiorCommand = new Command ("Интерьер", Command.SCREEN, 4),
	fishCommand = new Command ("Рыбы", Command.SCREEN, 3),
	musicCommand = new Command ("Музыка", Command.SCREEN, 5),
	saveCommand = new Command ("Сохранить", Command.SCREEN, 7),
	viewCommand = new Command ("Посмотреть", Command.SCREEN, 6),
	backCommand = new Command ("Назад", Command.BACK, 8),
	melodyCommand = new Command ("Мелодии Аквамарина", Command.SCREEN, 9),
	helpCommand = new Command ("Помощь", Command.HELP, 10),
	recordCommand = new Command ("Запись", Command.OK, 10),
	cancelCommand = new Command ("Отмена", Command.CANCEL, 10),
	okCommand = new Command ("OK", Command.OK, 10);

	/**
	 * Read once in the constructor after full-screen mode is set. These values are also passed to
	 * each new Fish.
	 */
	private int width, height;

	/**
	 * These hold the most recently built editor screens. commandAction tells screens apart by
	 * reference identity, so a field must still point at its screen while that screen can send
	 * commands.
	 */
	private ImageListBase interiorMenu = null;
	private BackWallEditor backgroundMenu = null;
	private BottomEditor bottomMenu = null;
	private ImageList addItemMenu = null;
	private ImageChoiceList fishMenu = null;
	private AudioForm musicMenu = null;
	private TitleForm gaugeForm = null;
	private Gauge gauge = null;
	private TextBox nameBox = null;
	private PaletteCanvas paletteForm = null;
	private ImagePreviewForm pictureMenu = null;

	/**
	 * Holds the chooser code of the open palette (1–3) or picture form (4–11), using the values
	 * documented on showPaletteMenu and showPictureMenu. One field serves both because only one
	 * chooser is open at a time.
	 */
	private int mode = 0;
	/**
	 * Set and cleared by the key handlers and read by the animation thread. Holding a key keeps
	 * moving the selection on every tick until it is released.
	 */
	private boolean upPressed = false,
		downPressed = false, leftPressed = false, rightPressed = false;

	/**
	 * True until start is called. run loops while this is false.
	 */
	private boolean stopped = true;

	public AquariumCanvas (Aquamarine midlet, Aquarium w) {
		super ();
		this.midlet = midlet;
		display = Display.getDisplay (midlet);
		// Full-screen mode is switched on before the size is read, so width and height cover the
		// whole screen.
		setFullScreenMode (true);
		width = getWidth ();
		height = getHeight ();
		world = w;
		world.setSize (width, height);
		// Called after setSize, so the background is built with the final canvas size.
		world.buildBackground ();
		initCommands ();
	}

	private void initCommands () {
		addCommand (backCommand);
		addCommand (nextCommand);
		addCommand (addItemCommand);
		addCommand (deleteCommand);
		addCommand (interiorCommand);
		addCommand (fishCommand);
		addCommand (musicCommand);
		addCommand (saveCommand);
		addCommand (viewCommand);
		addCommand (helpCommand);
		setCommandListener (this);
	}

	public void createInteriorMenu () {
		// Index 0 opens the back-wall editor and index 1 opens the bottom editor (see the
		// interiorMenu branch of commandAction).
		String[] itemTexts = { "Задняя стенка", "Дно" };
		interiorMenu = new ImageListBase ("Интерьер", List.IMPLICIT,
									   itemTexts, null);
		interiorMenu.addCommand (backCommand);
		interiorMenu.addCommand (helpCommand);
		interiorMenu.setCommandListener (this);
	}

	public void createBackgroundMenu () {
		// Indices 0 and 1 open palette modes 1 and 2. Index 2 opens picture mode 4.
		String[] itemTexts = { "Цвет воды сверху", "Цвет воды снизу",
				"Фоновая картинка" };
		backgroundMenu = new BackWallEditor ("Задняя стенка", List.IMPLICIT,
											   itemTexts, null);
		backgroundMenu.addCommand (backCommand);
		backgroundMenu.addCommand (helpCommand);
		backgroundMenu.setCommandListener (this);
	}

	public void createBottomMenu () {
		// Index 0 opens palette mode 3. Index 1 opens the stone-variety gauge.
		String[] itemTexts = { "Цвет камней",
							   "Разнообразие камней" };
		bottomMenu = new BottomEditor ("Дно", List.IMPLICIT,
									   itemTexts, null);
		bottomMenu.addCommand (backCommand);
		bottomMenu.addCommand (helpCommand);
		bottomMenu.setCommandListener (this);
	}

	public void createAddItemMenu () {
		// Indices 0–4 map to picture modes 5–9. The last entry, index 5, maps to mode 11, the
		// images stored in RMS.
		String[] itemTexts = { "Сооружения", "Водоросли", "Кораллы и рифы",
							   "Ракушки", "Разное", "Еще" };
		addItemMenu = new ImageList (
				"Добавить", List.IMPLICIT, itemTexts, null);
		addItemMenu.addCommand (backCommand);
		addItemMenu.addCommand (helpCommand);
		addItemMenu.setCommandListener (this);
	}

	public void createFishMenu () {
		String[] itemsTexts = { "Добавить рыбу", "Убрать всех рыб",
								"Убрать последнюю" };
		// The title shows the live fish count. Later branches reset it after fish are added or
		// removed.
		fishMenu = new ImageChoiceList (
				"Всего рыб: " + world.countFishes (),
					List.IMPLICIT, itemsTexts, null);
		fishMenu.addCommand (backCommand);
		fishMenu.addCommand (helpCommand);
		fishMenu.setCommandListener (this);
	}

	public void createGaugeForm () {
		gaugeForm = new TitleForm ("Разнообразие");
		// The gauge runs from 0 to 16 and shows spread / 8. On OK the value is multiplied by 8, so
		// the stored spread becomes a multiple of 8 between 0 and 128. For example, a spread of 60
		// opens at 7, and pressing OK without changing it stores 56.
		gauge = new Gauge (null, true, 16, world.getStoneSpread () / 8);
		gaugeForm.append (gauge);
		gaugeForm.addCommand (okCommand);
		gaugeForm.addCommand (cancelCommand);
		gaugeForm.addCommand (helpCommand);
		gaugeForm.setCommandListener (this);
	}

	public void createNameBox () {
		// Opens with the current title and allows at most 128 characters. The text is passed to
		// world.save only on the record command.
		nameBox = new TextBox ("Название аквариума",
				world.getTitle (), 128, TextField.ANY);
		nameBox.addCommand (recordCommand);
		nameBox.addCommand (cancelCommand);
		nameBox.addCommand (helpCommand);
		nameBox.setCommandListener (this);
	}

	public void createMusicMenu () {
		MusicPlayer music = world.getMusic ();
		// The form starts from the world's current player. OK replaces that player with the form's
		// settings, and Cancel leaves it untouched.
		musicMenu = new AudioForm ("Музыка", music);
		musicMenu.addCommand (okCommand);
		musicMenu.addCommand (cancelCommand);
		musicMenu.addCommand (helpCommand);
		musicMenu.addCommand (melodyCommand);
		musicMenu.setCommandListener (this);
	}

	/**
	 * @param mode 1 - цвет воды сверху;
	 * 2 - цвет воды снизу;
	 * 3 - цвет камней
	 */
	public void showPaletteMenu (int mode) {
		paletteForm = new PaletteCanvas ();
		// Stored so the OK handler knows which colour to write back. A mode other than 1–3 leaves
		// the palette at its own initial colour.
		this.mode = mode;
		switch (mode) {
		case 1: paletteForm.setRgb (world.getTopColor ());
			break;
		case 2: paletteForm.setRgb (world.getBottomColor ());
			break;
		case 3: paletteForm.setRgb (world.getFloorColor ());
			break;
		}
		paletteForm.addCommand (okCommand);
		paletteForm.addCommand (cancelCommand);
		paletteForm.addCommand (helpCommand);
		paletteForm.setCommandListener (this);
		display.setCurrent (paletteForm);
	}

	/**
	 * @param mode 4 - картинка для фона,
	 * 5 - сооружения,
	 * 6 - водоросли,
	 * 7 - кораллы и рифы,
	 * 8 - ракушки,
	 * 9 - разное,
	 * 10 - рыба
	 * 11 - рисунок из RMS
	 */
	public void showPictureMenu (int mode) {
		// Set before the form is built, because the OK and Cancel branches later read it to choose
		// the target property and the return screen.
		this.mode = mode;
		switch (mode) {
		case 4: {
			// The background chooser offers the current pattern plus a "null:" entry. Only in this
			// mode does OK accept "null:" and store it as the pattern path.
			String[] defaultPaths = { world.getPatternPath (), "null:"};
			pictureMenu = new ImagePreviewForm (
					"Фоновая картинка", defaultPaths);
			break;
		}
		case 5: {
			String[] defaultPaths = { "resource:/castle.png",
										"resource:/pyramid.png" };
			pictureMenu = new ImagePreviewForm (
					"Сооружения", defaultPaths);
			break;
		}
		case 6: {
			String[] defaultPaths = { "resource:/plant1.png",
										"resource:/plant2.png",
										"resource:/plant3.png",
										"resource:/plant4.png",
										"resource:/plant5.png",
										"resource:/plant6.png" };
			pictureMenu = new ImagePreviewForm (
					"Водоросли", defaultPaths);
			break;
		}
		case 7: {
			String[] defaultPaths = { "resource:/reef1.png",
										"resource:/reef2.png",
										"resource:/reef3.png",
										"resource:/reef4.png",
										"resource:/reef5.png",
										"resource:/reef6.png" };
			pictureMenu = new ImagePreviewForm (
					"Кораллы и рифы", defaultPaths);
			break;
		}
		case 8: {
			String[] defaultPaths = { "resource:/shell1.png",
										"resource:/shell2.png",
										"resource:/shell3.png",
										"resource:/shell4.png",
										"resource:/shell5.png",
										"resource:/shell6.png",
										"resource:/shell7.png" };
			pictureMenu = new ImagePreviewForm (
					"Ракушки", defaultPaths);
			break;
		}
		case 9: {
			String[] defaultPaths = { "resource:/snag.png",
										"resource:/pearl.png",
										"resource:/treasure.png",
										"resource:/mermaid.png",
										"resource:/anemone.png" };
			pictureMenu = new ImagePreviewForm (
					"Разное", defaultPaths);
			break;
		}
		case 10: {
			String[] defaultPaths = { "resource:/fish1a.png",
										"resource:/fish2a.png",
										"resource:/fish3a.png",
										"resource:/fish4a.png",
										"resource:/fish5a.png",
										"resource:/fish6a.png",
										"resource:/fish7a.png",
										"resource:/fish8a.png",
										"resource:/fish9a.png",
										"resource:/fish10a.png" };
			pictureMenu = new ImagePreviewForm (
					"Рыбы", defaultPaths);
			break;
		}
		case 11: {
			String[] defaultPaths = null;
			try {
				// The store is opened without creating it. If it does not exist, the caught
				// RecordStoreException leaves defaultPaths null and the single "null:" fallback
				// below is used.
				RecordStore rs = RecordStore.openRecordStore (
						"AquamarineImages", false);
				defaultPaths = new String[rs.getNumRecords ()];
				RecordEnumeration re = rs.enumerateRecords (null, null, false);
				int i = 0;
				while (re.hasNextElement ()) {
					// Each record becomes an "rms:" URL built from its id. For example, records 1
					// and 3 give "rms:1" and "rms:3", in the enumeration's order.
					defaultPaths[i] = "rms:" + re.nextRecordId ();
					i++;
				}
				re.destroy ();
				rs.closeRecordStore ();
			} catch (RecordStoreException ex) { }
			// An empty or missing store still yields a form with one "null:" entry. In mode 11, OK
			// on that entry is treated as Cancel.
			if (defaultPaths == null || defaultPaths.length == 0) {
				defaultPaths = new String[1];
				defaultPaths[0] = "null:";
			}
			pictureMenu = new ImagePreviewForm (
					"Еще", defaultPaths);
			break;
		}
		}
		// Added after the switch so every picture mode gets the same OK, cancel and help commands.
		pictureMenu.addCommand (okCommand);
		pictureMenu.addCommand (cancelCommand);
		pictureMenu.addCommand (helpCommand);
		pictureMenu.setCommandListener (this);
		display.setCurrent (pictureMenu);
	}

	/**
	 * Cycles through Ornament items in the world's order and skips anything else. With nothing
	 * selected, it takes the first ornament. Otherwise it takes the first ornament after the
	 * current one, or wraps around by clearing the selection and recursing once. For example, with
	 * items [A, fish, B] and B selected, the loop reaches the end, sets selected to null, and the
	 * recursive call picks A. If the selected item is no longer in the world, next stays false and
	 * the selection is unchanged.
	 */
	private void selectNextObject () {
		if (selected == null) { // пока ничего не выбрано
			for (int i = 0; i < world.getItemCount (); i++)
				if (world.getItem (i) instanceof Ornament) {
					selected = (Ornament)world.getItem (i);
					return;
				}
		} else {
			boolean next = false;
			for (int i = 0; i < world.getItemCount (); i++)
				if (world.getItem (i) == selected)
					next = true;
				else if (next && world.getItem (i) instanceof Ornament) {
					selected = (Ornament)world.getItem (i);
					return;
				}
			if (next) {
				selected = null;
				selectNextObject ();
			}
		}
	}

	protected void keyPressed (int keyCode) {
		// Only the four direction game actions are recorded, and all other keys are ignored. The
		// movement itself happens in run, so a held key keeps acting.
		switch (getGameAction (keyCode)) {
		case Canvas.UP:
			upPressed = true;
			break;
		case Canvas.DOWN:
			downPressed = true;
			break;
		case Canvas.LEFT:
			leftPressed = true;
			break;
		case Canvas.RIGHT:
			rightPressed = true;
			break;
		}
	}

	protected void keyReleased (int keyCode) {
		switch (getGameAction (keyCode)) {
		case Canvas.UP:
			upPressed = false;
			break;
		case Canvas.DOWN:
			downPressed = false;
			break;
		case Canvas.LEFT:
			leftPressed = false;
			break;
		case Canvas.RIGHT:
			rightPressed = false;
			break;
		}
	}

	public void paint (Graphics g) {
		// The outline is drawn after the world so it appears on top of everything.
		world.draw (g);
		if (selected != null)
			selected.drawOutline (g);
	}

	public void commandAction (Command command, Displayable screen) {
		// Help from any screen passes that screen to the midlet, so help can come back to it.
		if (command == helpCommand)
			midlet.showHelp (screen);
		else if (screen == this) {
			if (command == nextCommand)
				selectNextObject ();
			else if (command == addItemCommand) {
				createAddItemMenu ();
				display.setCurrent (addItemMenu);
			} else if (command == deleteCommand) {
				// The selection is cleared before selectNextObject, so the next pick starts from
				// the first remaining ornament rather than searching for the removed item.
				world.removeItem (selected);
				selected = null;
				selectNextObject ();
			} else if (command == interiorCommand) {
				createInteriorMenu ();
				display.setCurrent (interiorMenu);
			} else if (command == fishCommand) {
				createFishMenu ();
				display.setCurrent (fishMenu);
			} else if (command == musicCommand) {
				createMusicMenu ();
				display.setCurrent (musicMenu);
			} else if (command == saveCommand) {
				createNameBox ();
				display.setCurrent (nameBox);
			} else if (command == backCommand) {
				// The animation thread is stopped before leaving, so it stops polling keys and
				// repainting.
				stop ();
				midlet.returnToMenu ();
			} else if (command == viewCommand) {
				midlet.showViewer ();
			}
		} else if (screen == interiorMenu) {
			if (command == backCommand) {
				// A loading form is shown first. callSerially then rebuilds the background on the
				// event thread and returns to the canvas once the rebuild has finished.
				display.setCurrent (new LoadingForm ());
				display.callSerially (new Runnable () {
										public void run () {
											world.buildBackground ();
											display.setCurrent (AquariumCanvas.this);
										}
									  });
				interiorMenu = null;
			} else if (command == List.SELECT_COMMAND) {
				switch (interiorMenu.getSelectedIndex ()) {
				case 0:
					createBackgroundMenu ();
					display.setCurrent (backgroundMenu);
					break;
				case 1:
					createBottomMenu ();
					display.setCurrent (bottomMenu);
					break;
				}
			}
		} else if (screen == backgroundMenu) {
			if (command == backCommand) {
				// interiorMenu is still referenced here because it is only cleared when the
				// interior menu itself is left.
				display.setCurrent (interiorMenu);
				backgroundMenu = null;
			} else if (command == List.SELECT_COMMAND) {
				switch (backgroundMenu.getSelectedIndex ()) {
				case 0:
					showPaletteMenu (1);
					break;
				case 1:
					showPaletteMenu (2);
					break;
				case 2:
					showPictureMenu (4);
					break;
				}
			}
		} else if (screen == bottomMenu) {
			if (command == backCommand) {
				display.setCurrent (interiorMenu);
				bottomMenu = null;
			} else if (command == List.SELECT_COMMAND) {
				switch (bottomMenu.getSelectedIndex ()) {
				case 0:
					showPaletteMenu (3);
					break;
				case 1:
					createGaugeForm ();
					display.setCurrent (gaugeForm);
				}
			}
		} else if (screen == gaugeForm) {
			if (command == okCommand) {
				// The gauge step is scaled back by 8 (see createGaugeForm).
				world.setStoneSpread (gauge.getValue () * 8);
				display.setCurrent (bottomMenu);
				gaugeForm = null;
			} else if (command == cancelCommand) {
				display.setCurrent (bottomMenu);
				gaugeForm = null;
			}
		} else if (screen == addItemMenu) {
			if (command == backCommand) {
				display.setCurrent (this);
				addItemMenu = null;
			} else if (command == List.SELECT_COMMAND) {
				switch (addItemMenu.getSelectedIndex ()) {
				case 0:
					showPictureMenu (5);
					break;
				case 1:
					showPictureMenu (6);
					break;
				case 2:
					showPictureMenu (7);
					break;
				case 3:
					showPictureMenu (8);
					break;
				case 4:
					showPictureMenu (9);
					break;
				case 5:
					showPictureMenu (11);
					break;
				}
				// The menu is dropped right after a choice, because the picture chooser for modes
				// 5–9 and 11 returns to the canvas, not to this menu.
				addItemMenu = null;
			}
		} else if (screen == fishMenu) {
			if (command == backCommand) {
				display.setCurrent (this);
				fishMenu = null;
			} else if (command == List.SELECT_COMMAND) {
				switch (fishMenu.getSelectedIndex ()) {
				case 0:
					showPictureMenu (10);
					break;
				case 1:
					world.removeFishes ();
					fishMenu.setTitle ("Всего рыб: " + world.countFishes ());
					break;
				case 2:
					world.removeLastFish ();
					fishMenu.setTitle ("Всего рыб: " + world.countFishes ());
					break;
				}
			}
		} else if (screen == nameBox) {
			if (command == recordCommand) {
				display.setCurrent (this);
				// The canvas is made current before saving, and the typed name is passed to
				// world.save.
				world.save (nameBox.getString ());
				nameBox = null;
			} else if (command == cancelCommand) {
				display.setCurrent (this);
				nameBox = null;
			}
		} else if (screen == paletteForm) {
			if (command == okCommand) {
				int rgb = paletteForm.getRgb ();
				// Mode picks both the colour to set and the return screen: modes 1 and 2 return to
				// the back-wall editor, and mode 3 returns to the bottom editor.
				switch (mode) {
				case 1:
					world.setTopColor (rgb);
					display.setCurrent (backgroundMenu);
					break;
				case 2:
					world.setBottomColor (rgb);
					display.setCurrent (backgroundMenu);
					break;
				case 3:
					world.setFloorColor (rgb);
					display.setCurrent (bottomMenu);
					break;
				}
				paletteForm = null;
			} else if (command == cancelCommand) {
				switch (mode) {
				case 1:
				case 2:
					display.setCurrent (backgroundMenu);
					break;
				case 3:
					display.setCurrent (bottomMenu);
					break;
				}
				paletteForm = null;
			}
		} else if (screen == musicMenu) {
			if (command == cancelCommand) {
				display.setCurrent (this);
				// Preview playback is stopped on both exits. Only OK writes the form's settings
				// into the world.
				musicMenu.stopPlayback ();
				musicMenu = null;
			} else if (command == okCommand) {
				display.setCurrent (this);
				musicMenu.stopPlayback ();
				world.setMusic (musicMenu.buildSettings ());
				musicMenu = null;
			} else if (command == melodyCommand) {
				// Appends three bundled MIDI resources to the form's track list.
				musicMenu.addTrack ("resource:/2 Becomes 1.mid");
				musicMenu.addTrack ("resource:/Moonlight Sonata.mid");
				musicMenu.addTrack ("resource:/You Break My Heart.mid");
			}
		} else if (screen == pictureMenu) {
			if (command == okCommand) {
				String url = pictureMenu.getCurrentUrl ();
				// A null URL always cancels. A "null:" URL cancels in every mode except 4.
				// Re-entering commandAction with cancelCommand reuses the Cancel branch, which
				// picks the return screen and clears pictureMenu.
				if (url == null || (url.startsWith ("null:") && mode != 4)) {
					commandAction (cancelCommand, screen);
					return;
				}
				switch (mode) {
				case 4: // картинка для фона
					world.setPatternPath (url);
					display.setCurrent (backgroundMenu);
					break;
				case 5: // сооружения
				case 6: // водоросли
				case 7: // кораллы и рифы
				case 8: // ракушки
				case 9: // разное
				case 11: { // еще
						// The new ornament becomes the selection at once, so the arrow keys move
						// it straight away.
						selected = new Ornament (url, getWidth (), getHeight ());
						world.addItem (selected);
						display.setCurrent (this);
						break;
					}
				case 10: { // рыба
						// A fish gets two image URLs. For bundled fish, the character before the
						// dot is replaced with 'b', so "resource:/fish10a.png" gives
						// "resource:/fish10b.png". Any other URL is used for both entries.
						String[] urls = new String[2];
						if (url.startsWith ("resource:/fish")) {
							urls[0] = url;
							StringBuffer url2 = new StringBuffer (url);
							url2.setCharAt (url.indexOf ('.') - 1, 'b');
							urls[1] = url2.toString ();
						} else {
							urls[1] = url;
							urls[0] = url;
						}
						world.addItem (
								new Fish (urls, width, height));
						display.setCurrent (fishMenu);
						fishMenu.setTitle ("Всего рыб: " + world.countFishes ());
						break;
					}
				}
				pictureMenu = null;
			} else if (command == cancelCommand) {
				// Mode 4 returns to the back-wall editor, mode 10 to the fish menu with a
				// refreshed count, and all other modes to the canvas.
				switch (mode) {
				case 4: // картинка для фона
					display.setCurrent (backgroundMenu);
					break;
				case 10: // рыба
					display.setCurrent (fishMenu);
					fishMenu.setTitle ("Всего рыб: " + world.countFishes ());
					break;
				default:
					display.setCurrent (this);
				}
				pictureMenu = null;
			}
		}
	}

	public void start () {
		// stopped is cleared before the thread starts, so the new loop does not exit at once. Each
		// call starts another thread.
		stopped = false;
		Thread thread = new Thread (this);
		thread.start ();
	}

	public void stop () {
		// Only raises the flag. The loop ends after finishing its current iteration, which can
		// take up to about 50 ms.
		stopped = true;
	}

	public void run () {
		while (!stopped) {
			if (selected != null) {
				if (upPressed) {
					selected.moveUp ();
					// Items are re-sorted only after vertical moves. Horizontal moves leave the
					// item order unchanged.
					world.sortItems ();
				}
				if (downPressed) {
					selected.moveDown ();
					world.sortItems ();
				}
				if (leftPressed)
					selected.moveLeft ();
				if (rightPressed)
					selected.moveRight ();
			}
			try {
				// With a 50 ms sleep the canvas repaints at most about 20 times a second, whether
				// or not anything is selected.
				Thread.sleep (50);
			} catch (InterruptedException ex) { }
			repaint ();
		}

	}

	public Aquarium getWorld () {
		return world;
	}

	public void dispose () {
		// Stops the run loop and drops every reference held by the canvas. Removing the listener
		// means later commands reach no handler.
		stopped = true;
		world = null;
		selected = null;
		midlet = null;
		display = null;

		interiorMenu = null;
		backgroundMenu = null;
		bottomMenu = null;
		addItemMenu = null;
		fishMenu = null;
		musicMenu = null;

		gaugeForm = null;
		gauge = null;
		nameBox = null;
		paletteForm = null;
		pictureMenu = null;

		setCommandListener (null);
	}

}
