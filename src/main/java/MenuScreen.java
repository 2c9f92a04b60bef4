/*
 * Runs the game's menus as a static state machine, and also draws its popups, loading screen, name
 * entry grid and best-times table. updateState watches `state` and calls showScreen whenever it
 * changes. showScreen clears the list fields, runs one setup method that packs entries through
 * addEntry, then calls rebuildList, which decodes those entries into the parallel `items`,
 * `actions` and `entryTypes` arrays and sizes the rows with layoutList. The key handlers move
 * `selected` and `scrollOffset`. onSelect and onBack act on the selected row: they set a new
 * `state`, load stages through GameWorld, or flip LizardCanvas settings. paint then chooses the
 * loading bar, the popup, a menu or a text list from `transitioning`, `state` and `listMode`.
 * `fonts` and `spriteTable` are read without null checks, so they must be loaded before any layout
 * or painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen
{
	/**
	 * Index 0 draws titles, text lists, popups and the name grid. Index 1 is an optional menu
	 * font, and layoutList and drawMenu fall back to index 0 when it is null.
	 */
	static BitmapFont[] fonts;
	/** Popup sub-mode; {@link #finishSelect} branches on this while in level 16. */
	static byte mode;
	static char newline = '\r';
	/**
	 * Index into `items` for list screens; on screen 18 it is a cell 0..29 of the six-by-five
	 * character grid instead.
	 */
	static int selected;
	/**
	 * Packs three chars per entry (text index, action, type); rebuildList walks it in steps of
	 * three.
	 */
	static String entryData;
	/** Set to 16 whenever a menu action is taken. */
	static int pendingCode;
	/**
	 * Per-softkey countdowns (0 left, 1 right, 2 alternate right): flashKey sets one to 2, paint
	 * decrements before drawing, so a key shows pressed for one painted frame.
	 */
	static byte[] softkeyFlash;
	/**
	 * Seven bytes per frame as drawFrame reads them: source x and y, clip width and height, x and
	 * y draw offsets, and an index into `images`.
	 */
	static byte[][] spriteTable;
	/**
	 * Six-byte frames with the same layout as `spriteTable` minus the image index, all cut from
	 * `spriteSheet`.
	 */
	static byte[][] frameTable;
	static String text;
	static boolean saving;
	static boolean showDebugInfo;
	static boolean hasBonus;
	static boolean godMode;
	static boolean demoMode;
	static boolean listMode;
	/**
	 * Per-row action codes that the switch in onSelect dispatches on.
	 */
	static byte[] actions;
	static boolean initialized;
	static boolean visible;
	static LizardCanvas game;
	static short rowHeight;
	static Image titleImage;
	/**
	 * Position saved by onSelect before it navigates; showScreen restores it together with
	 * `savedScroll` only while `phase` is negative.
	 */
	static int savedSelected;
	static int savedScroll;
	/**
	 * While true, paint draws only the loading screen, so repaints during a stage load show
	 * progress instead of the menu.
	 */
	static boolean transitioning;
	/**
	 * Index into LizardCanvas.texts drawn by drawTitle; a negative value draws an empty title bar.
	 * Setup methods that do not assign it keep the previous screen's title.
	 */
	static int titleId = 0;
	/**
	 * Rows that fit in `listHeight`, capped at `entryCount`; both selection scrolling and drawing
	 * iterate over exactly this many rows.
	 */
	static int visibleRows;
	static short listCenterY;
	static short listHeight;
	static int entryCount;
	/**
	 * Starts at -1 so the first updateState differs from `state` 0 and builds the confirm screen.
	 */
	static byte lastState;
	/** Current menu screen id; navigation helpers branch on this value. */
	static byte state;
	/**
	 * onSelect sets this to 1; a negative value makes showScreen restore the saved position rather
	 * than start at the top.
	 */
	static byte phase;
	static String[] items;
	/** Current name string being typed in the high-score editor. */
	static String nameBuffer;
	static int previousState = -1;
	/** First visible row of the current list. */
	static int scrollOffset;
	/**
	 * Vertical inset that centres a font's glyphs inside a row of `rowHeight`.
	 */
	static short textOffset;
	static int repeatDelay;
	static Image spriteSheet;
	static Image[] images;
	static short listTop;
	/**
	 * Loading percentage 0..100 used by drawLoading; the value 101 clears the bar strip and draws
	 * nothing else.
	 */
	static byte progress;
	/**
	 * Line height of popup text in drawPopup.
	 */
	static int rowSpacing;
	static int extraRow;
	static byte[] entryTypes;

	public MenuScreen()
	{
	}

	/**
	 * Switches to the popup screen 10 with the given sub-mode, pausing the game and resetting
	 * popup scrolling. updateState then calls showScreen(10), which only sets `initialized`.
	 */
	static void startMode(byte type)
	{
		state = 10;
		LizardCanvas.paused = true;
		visible = true;
		mode = type;
		scrollOffset = 0;
	}

	static void addEntry(int text, int action, int type)
	{
		entryData += (char)text;
		entryData += (char)action;
		entryData += (char)type;
		entryCount++;
	}

	static 
	{
		// `lastState` -1 against `state` 0 guarantees that the first updateState builds screen 0.
		pendingCode = 0;
		repeatDelay = 4;
		phase = 0;
		listMode = false;
		transitioning = false;
		lastState = -1;
		state = 0;
		mode = 0;
		savedSelected = 0;
		scrollOffset = 0;
		savedScroll = 0;
		softkeyFlash = new byte[]
		{
		0, 0, 0};
		initialized = false;
		nameBuffer = "";
	}

	/**
	 * Meant to be called repeatedly; a screen is rebuilt only when `state` really changes, so
	 * assigning the same id again leaves the list as it is.
	 */
	static final void updateState()
	{
		if (lastState != state)
		{
			lastState = state;
			showScreen(state);
		}
	}

	static void showScreen(byte screen)
	{
		// onSelect always leaves `phase` at 1, so a restore happens only if something else sets it
		// negative.
		if (phase < 0)
		{
			selected = savedSelected;
			scrollOffset = savedScroll;
		}
		else
		{
			selected = 0;
			scrollOffset = 0;
		}
		// Drops the previous screen's arrays so that text-list screens, which fill `items`
		// directly, never see stale action or type data.
		items = null;
		actions = null;
		entryTypes = null;
		entryCount = 0;
		entryData = "";
		listMode = false;
		switch (screen)
		{
			case 0:
				setupConfirm();
				break;

			case 1:
				setupMainMenu();
				break;

			case 2:
				setupGameMenu();
				break;

			case 3:
				setupOptionsMenu();
				break;

			case 4:
				buildLevelMenu();
				break;

			case 5:
				setupDifficultyMenu();
				break;

			case 6:
				setupLeaveGameConfirm();
				break;

			case 7:
				setupExitGameConfirm();
				break;

			case 8:
				setupExitConfirm();
				break;

			case 9:
				setupResetConfirm();
				break;

			case 12:
				setupNothing();
				break;

			case 13:
				setupEmpty();
				break;

			case 14:
				setupHelpText();
				break;

			case 15:
				setupCredits();
				break;

			case 16:
				setupRecordsCleared();
				break;

			case 17:
				setupEndingChoice();
				GameWorld.applyTint();
				break;

			case 18:
				setupNameEntry();
				break;

			case 19:
				setupRecords();
				break;

			// The popup screen draws GameWorld.labels rather than a list, so it returns before
			// rebuildList and before the position reset.
			case 10:
				markReady();
				return;
		}
		rebuildList();
		// Tests `savedSelected`, not `selected`. A list that fits entirely also resets: with 4
		// entries all visible, 0 + 4 >= 4 holds, so such screens open at the top.
		if (savedSelected >= entryCount || scrollOffset + visibleRows >= entryCount)
		{
			selected = 0;
			scrollOffset = 0;
			if (screen == 5)
			{
				// The difficulty menu opens on its middle row, entry type 11, which onSelect turns
				// into difficulty 1.
				selected = 1;
			}
		}
	}

	/**
	 * Builds one row per level with type 100 + i, so onSelect can derive level selected + 1 from
	 * the row position. Text indices skip ahead after the tenth row: i = 10 uses 31 + 10 + 10 =
	 * 51.
	 */
	private static void buildLevelMenu()
	{
		// With the bonus flag all 17 levels are listed; otherwise the list holds the reached
		// `maxLevel` levels, capped at 15.
		if (hasBonus)
		{
			for (int i = 0; i < 17; i++)
			{
				if (i < 10)
				{
					addEntry(31 + i, 9, 100 + i);
				}
				else
				{
					addEntry(31 + i + 10, 9, 100 + i);
				}
			}
		}
		else
		{
			int levelCount = LizardCanvas.maxLevel;
			if (levelCount > 15)
			{
				levelCount = 15;
			}
			for (int i = 0; i < levelCount; i++)
			{
				if (i < 10)
				{
					addEntry(31 + i, 9, 100 + i);
				}
				else
				{
					addEntry(31 + i + 10, 9, 100 + i);
				}
			}
		}
		// Closing row with action 0 returns to the main menu.
		addEntry(23, 0, 0);
	}

	static void rebuildList()
	{
		// Layout runs first because it only needs `entryCount`, and text-list screens skip the
		// decoding below.
		layoutList();
		if (!listMode)
		{
			int count = entryCount * 3;
			int k = 0;
			items = new String[entryCount];
			actions = new byte[entryCount];
			entryTypes = new byte[entryCount];
			for (int i = 0; i < count; i += 3)
			{
				// The first char of each triple indexes LizardCanvas.texts, so `items` holds the
				// translated labels rather than the codes.
				items[k] = LizardCanvas.texts[entryData.charAt(i)];
				actions[k] = (byte)entryData.charAt(i + 1);
				entryTypes[k] = (byte)entryData.charAt(i + 2);
				k++;
			}
		}
	}

	static void markReady()
	{
		initialized = true;
	}

	/**
	 * Adds no entries; drawMenu sends screen 19 to drawHighScores, which reads the table straight
	 * from RecordStore.data.
	 */
	static void setupRecords()
	{
		titleId = 28;
	}

	/**
	 * Text screen: `items` is the wrapped resource text, and `listMode` makes rebuildList keep it
	 * while select acts as back.
	 */
	static void setupCredits()
	{
		titleId = 9;
		items = loadStrings("ab");
		entryCount = items.length;
		listMode = true;
	}

	/**
	 * Actions 101, 102 and 103 open the popup in modes 1, 2 and 4 through startMode.
	 */
	static void setupEndingChoice()
	{
		addEntry(58, 101, 0);
		addEntry(59, 102, 0);
		addEntry(60, 103, 0);
	}

	/**
	 * Entry types 10, 11 and 12 become difficulties 0, 1 and 2 in onSelect's action 9, which then
	 * starts level 1.
	 */
	static void setupDifficultyMenu()
	{
		titleId = 22;
		addEntry(19, 9, 10);
		addEntry(20, 9, 11);
		addEntry(21, 9, 12);
		addEntry(23, 0, 0);
	}

	/**
	 * With overwrite false it only reports, returning true when the current time beats some slot.
	 * With overwrite true it inserts the time and returns false. A slot qualifies when its stored
	 * time is strictly lower than the elapsed time, so longer runs rank higher and an empty 0:00
	 * slot takes any positive time. Example: a gameTime of 125000 ms gives 125 s, stored as
	 * minutes 2 and seconds 5.
	 */
	static boolean recordScore(boolean overwrite)
	{
		int elapsedSeconds = LizardCanvas.gameTime / 1000;
		int minutes = elapsedSeconds / 60;
		int seconds = elapsedSeconds % 60;
		// Five records of 12 bytes each: a 10-byte name, then minutes and seconds.
		int base = 330;
		for (int index = 0; index < 5; index++)
		{
			int min = RecordStore.data[base + index * 12 + 10] & 0xFF;
			int sec = RecordStore.data[base + index * 12 + 11] & 0xFF;
			int record = min * 60 + sec;
			if (record < elapsedSeconds)
			{
				if (!overwrite)
				{
					return true;
				}
				// Shifts the slots from `index` to 3 down by one record, working from the bottom
				// so nothing is overwritten before it is copied; slot 4 falls off the table.
				for (int j = 4; j > index; j--)
				{
					for (int k = 0; k < 12; k++)
					{
						RecordStore.data[base + j * 12 + k] = RecordStore.data[base + (j - 1) * 12 + k];
					}
				}
				// Zeroing the whole record terminates names shorter than ten bytes, because
				// drawHighScores stops at the first zero byte.
				for (int j = 0; j < 12; j++)
				{
					RecordStore.data[base + index * 12 + j] = 0;
				}
				int len = nameBuffer.length();
				if (len > 10)
				{
					len = 10;
				}
				for (int j = 0; j < len; j++)
				{
					int c = nameBuffer.charAt(j);
					// Chars at or above 848 are shifted down to fit a byte: 1040 is stored as 192,
					// and drawHighScores adds 848 back for any byte of 192 or more.
					if (c >= 848)
					{
						c -= 848;
					}
					RecordStore.data[base + index * 12 + j] = (byte)c;
				}
				// Minutes are kept in one byte, so the `& 0xFF` on reading gives 0..255 and larger
				// values wrap.
				RecordStore.data[base + index * 12 + 10] = (byte)minutes;
				RecordStore.data[base + index * 12 + 11] = (byte)seconds;
				RecordStore.savePending = true;
				RecordStore.save();
				return false;
			}
		}
		return false;
	}

	/**
	 * Shown from the in-game menu: action 3 returns to screen 2, and action 10 runs resume, which
	 * unloads the stage and opens the main menu.
	 */
	static void setupLeaveGameConfirm()
	{
		titleId = 47;
		addEntry(0, 3, 0);
		addEntry(1, 10, 0);
	}

	/**
	 * Same layout as the leave dialog, but the second entry's action 11 clears
	 * LizardCanvas.running.
	 */
	static void setupExitGameConfirm()
	{
		titleId = 47;
		addEntry(0, 3, 0);
		addEntry(1, 11, 0);
	}

	/**
	 * Reached from the main menu with back: action 0 returns to the main menu, and action 11 stops
	 * the program loop.
	 */
	static void setupExitConfirm()
	{
		titleId = 47;
		addEntry(0, 0, 0);
		addEntry(1, 11, 0);
	}

	static void setupHelpText()
	{
		titleId = 8;
		items = loadStrings("he");
		entryCount = items.length;
		listMode = true;
	}

	/**
	 * In-game pause menu with no title text. Rows typed 1, 4, 5 and 6 change settings in place,
	 * while the others navigate or resume.
	 */
	static void setupGameMenu()
	{
		titleId = -1;
		addEntry(3, 6, 0);
		addEntry(24, 17, 0);
		addEntry(16, 0, 1);
		addEntry(41, 0, 4);
		if (LizardCanvas.sensorsAvailable)
		{
			addEntry(30, 0, 5);
		}
		addEntry(50, 0, 6);
		addEntry(25, 12, 0);
		addEntry(10, 13, 0);
	}

	/**
	 * Rows with a nonzero type are toggles or values edited in place and displayed with their
	 * current value by drawMenu. Row 42 opens the reset confirmation through action 15.
	 */
	static void setupOptionsMenu()
	{
		titleId = 7;
		addEntry(16, 0, 1);
		addEntry(17, 0, 2);
		if (LizardCanvas.sensorsAvailable)
		{
			addEntry(30, 0, 5);
		}
		addEntry(50, 0, 6);
		addEntry(44, 0, 3);
		addEntry(41, 0, 4);
		addEntry(42, 15, 0);
		addEntry(23, 0, 0);
	}

	static void setupMainMenu()
	{
		// The continue row (action 9, type 120) appears only after a level has been reached, and
		// resumes at LizardCanvas.gameState.
		titleId = 14;
		addEntry(2, 1, 0);
		if (LizardCanvas.maxLevel > 0)
		{
			addEntry(3, 9, 120);
		}
		if (LizardCanvas.maxLevel > 0 || hasBonus)
		{
			addEntry(6, 7, 0);
		}
		addEntry(27, 18, 0);
		addEntry(28, 19, 0);
		// Action 20 only clears LizardCanvas.shellActive and the input state; it does not change
		// `state`.
		if (LizardCanvas.cheatEntered)
		{
			addEntry(4, 20, 0);
		}
		addEntry(7, 2, 0);
		addEntry(8, 4, 0);
		addEntry(9, 5, 0);
		addEntry(10, 14, 0);
	}

	/**
	 * The first screen shown: type -1 turns music off and zeroes the volume, type -2 turns it on,
	 * then action 0 moves to the main menu.
	 */
	static void setupConfirm()
	{
		titleId = 15;
		addEntry(0, 0, -1);
		addEntry(1, 0, -2);
	}

	/**
	 * Action 16 wipes every save byte, and action 2 returns to the options menu.
	 */
	static void setupResetConfirm()
	{
		titleId = 43;
		addEntry(0, 2, 0);
		addEntry(1, 16, 0);
	}

	static void setupRecordsCleared()
	{
		titleId = 48;
		addEntry(23, 2, 0);
	}

	static void setupNothing()
	{
	}

	static void setupEmpty()
	{
	}

	/**
	 * The grid needs no entries: selectNext, selectPrevious, incrementValue and decrementValue
	 * move across the 30 cells, and onSelect types into nameBuffer.
	 */
	static void setupNameEntry()
	{
	}

	private static final String[] loadStrings(String key)
	{
		String raw = RecordStore.instance.readString(key);
		// Wraps to 275 pixels in fonts[0], the same font drawTextList uses to draw the lines.
		return RecordStore.instance.wrapText(raw, fonts[0], 275, true);
	}

	/** Key-repeat delay: returns {@code true} when a held key should move the selection. */
	static final boolean tickTimer()
	{
		// Trace: a fresh press (latch 0 or below) sets 13 and moves at once. The next three calls
		// count 13 to 10 and return false. From then on a latch of 10 returns true on every call,
		// so a held key repeats.
		if (LizardCanvas.inputLatch <= 0)
		{
			LizardCanvas.inputLatch = 13;
		}
		else
		{
			if (LizardCanvas.inputLatch == 10)
			{
				return true;
			}
			LizardCanvas.inputLatch--;
			return false;
		}
		return true;
	}

	static final void selectNext()
	{
		if (!tickTimer())
		{
			return;
		}
		// Moves one grid row down; from cell 27, 27 + 6 = 33 passes 29, so the selection stays
		// put.
		if (state == 18)
		{
			selected += 6;
			if (selected > 29)
			{
				selected -= 6;
			}
		}
		else if (state == 10)
		{
			// Unbounded here; drawPopup clamps `scrollOffset` when the popup text is drawn.
			scrollOffset++;
		}
		else if (!listMode)
		{
			selected++;
			if (selected >= entryCount)
			{
				// Wraps from the last row to the first row and scrolls back to the top.
				selected = 0;
				scrollOffset = 0;
			}
			// Scrolls one row when the selection passes the bottom of the window, keeping it
			// visible.
			if (selected >= visibleRows + scrollOffset)
			{
				scrollOffset++;
			}
		}
		else if (visibleRows < entryCount)
		{
			// Text lists scroll only until their last line reaches the bottom row.
			if (!(visibleRows + scrollOffset < entryCount))
			{
				return;
			}
			scrollOffset++;
		}
	}

	static final void selectPrevious()
	{
		if (!tickTimer())
		{
			return;
		}
		if (state == 18)
		{
			selected -= 6;
			if (selected < 0)
			{
				selected += 6;
			}
		}
		else
		{
			if (state == 10)
			{
				if (scrollOffset > 0)
				{
					scrollOffset--;
				}
				return;
			}
			if (!listMode)
			{
				selected--;
				if (selected < 0)
				{
					// Wrapping to the end shows the last page: with 10 entries and 6 visible rows,
					// the selection becomes 9 and the scroll 4.
					selected = entryCount - 1;
					scrollOffset = entryCount - visibleRows;
				}
				if (selected < scrollOffset)
				{
					scrollOffset--;
				}
			}
			else if (scrollOffset > 0)
			{
				scrollOffset--;
			}
		}
	}

	static final void incrementValue()
	{
		// Right key in the grid moves one cell along the row-major order, so at the end of a row
		// it continues on the next row, and it stops at cell 29.
		if (state == 18)
		{
			selected++;
			if (selected > 29)
			{
				selected = 29;
			}
			return;
		}
		// Text-list and popup screens have null `entryTypes`, so left and right do nothing there.
		if (entryTypes == null || entryTypes.length == 0)
		{
			return;
		}
		if (entryTypes[selected] == 1)
		{
			// Volume steps by 10 from 0 to 100 and then wraps to 0, silencing music. Stepping up
			// from 0 to 10 is what turns music back on.
			if (ScoreKeeper.volumeLevel != 100)
			{
				ScoreKeeper.volumeLevel += 10;
				if (ScoreKeeper.volumeLevel == 10)
				{
					LizardCanvas.musicEnabled = true;
					LizardCanvas.startMusic();
				}
				ScoreKeeper.refresh();
			}
			else
			{
				LizardCanvas.musicEnabled = false;
				ScoreKeeper.volumeLevel = 0;
				ScoreKeeper.refresh();
				LizardCanvas.silenceMusic();
			}
		}
		if (entryTypes[selected] == 2)
		{
			LizardCanvas.vibrationEnabled = !LizardCanvas.vibrationEnabled;
		}
		if (entryTypes[selected] == 3)
		{
			LizardCanvas.musicMode = !LizardCanvas.musicMode;
		}
		if (entryTypes[selected] == 4)
		{
			LizardCanvas.turnSpeed++;
			if (LizardCanvas.turnSpeed > LizardCanvas.maxTurnSpeed)
			{
				LizardCanvas.turnSpeed = 0;
			}
		}
	}

	static final void decrementValue()
	{
		if (state == 18)
		{
			selected--;
			if (selected < 0)
			{
				selected = 0;
			}
			return;
		}
		if (entryTypes == null || entryTypes.length == 0)
		{
			return;
		}
		// Mirror of incrementValue: a step from 10 down to 0 stops music, and a step below 0 wraps
		// to 100 and restarts it.
		if (entryTypes[selected] == 1)
		{
			if (ScoreKeeper.volumeLevel != 0)
			{
				ScoreKeeper.volumeLevel -= 10;
				if (ScoreKeeper.volumeLevel == 0)
				{
					LizardCanvas.musicEnabled = false;
					LizardCanvas.silenceMusic();
				}
				ScoreKeeper.refresh();
			}
			else
			{
				LizardCanvas.musicEnabled = true;
				LizardCanvas.startMusic();
				ScoreKeeper.volumeLevel = 100;
				ScoreKeeper.refresh();
			}
		}
		if (entryTypes[selected] == 2)
		{
			LizardCanvas.vibrationEnabled = !LizardCanvas.vibrationEnabled;
		}
		if (entryTypes[selected] == 3)
		{
			LizardCanvas.musicMode = !LizardCanvas.musicMode;
		}
		if (entryTypes[selected] == 4)
		{
			// Turn speed wraps in the opposite direction, from 0 to `maxTurnSpeed`.
			LizardCanvas.turnSpeed--;
			if (LizardCanvas.turnSpeed < 0)
			{
				LizardCanvas.turnSpeed = LizardCanvas.maxTurnSpeed;
			}
		}
	}

	static final void onSelect()
	{
		phase = 1;
		// On the best-times screen, select resumes play with a reset of the world when the actor
		// count is not 1; otherwise it returns to the main menu.
		if (state == 19)
		{
			if (GameWorld.actors.length != 1)
			{
				state = 2;
				LizardCanvas.paused = false;
				visible = false;
				GameWorld.resetAll(LizardCanvas.gameState);
			}
			else
			{
				flashKey((byte)0);
				state = 1;
			}
			return;
		}
		if (state == 18)
		{
			// Cell 29 deletes the last char and does nothing on an empty name.
			if (selected == 29)
			{
				if (nameBuffer.length() == 0 || nameBuffer == "")
				{
					return;
				}
				nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
			}
			else
			{
				// Names are capped at ten chars, the size of a record's name field.
				if (nameBuffer.length() > 9)
				{
					return;
				}
				// Cells 0..25 give 'a'..'z', and cells 26..28 give a space and the two
				// parentheses; drawNameEntry shows cell 26 as '_'.
				char c = (char)(97 + selected);
				if (selected == 26)
				{
					c = ' ';
				}
				if (selected == 27)
				{
					c = '(';
				}
				if (selected == 28)
				{
					c = ')';
				}
				nameBuffer += c;
			}
			return;
		}
		flashKey((byte)0);
		// On text screens, select behaves exactly like back.
		if (listMode)
		{
			onBack();
			return;
		}
		if (state == 10)
		{
			finishSelect();
			return;
		}
		// Setting rows change their value and return without navigating. Types -1..-3 apply their
		// effect and then fall through to the row's action. Level and difficulty types hit the
		// default branch and fall through as well.
		if (entryTypes[selected] != 0 && actions[selected] != 10)
		{
			switch (entryTypes[selected])
			{
				case -3:
					LizardCanvas.running = false;
					break;

				case -2:
					LizardCanvas.musicEnabled = true;
					LizardCanvas.startMusic();
					break;

				case -1:
					LizardCanvas.musicEnabled = false;
					ScoreKeeper.volumeLevel = 0;
					break;

				case 1:
					incrementValue();
					return;

				case 2:
					LizardCanvas.vibrationEnabled = !LizardCanvas.vibrationEnabled;
					if (LizardCanvas.vibrationEnabled)
					{
						LizardCanvas.vibrate();
					}
					return;

				case 3:
					LizardCanvas.musicMode = !LizardCanvas.musicMode;
					return;

				case 4:
					LizardCanvas.turnSpeed++;
					if (LizardCanvas.turnSpeed > LizardCanvas.maxTurnSpeed)
					{
						LizardCanvas.turnSpeed = 0;
					}
					return;

				case 5:
					LizardCanvas.tiltControl = !LizardCanvas.tiltControl;
					return;

				case 6:
					LizardCanvas.smoothTurn = !LizardCanvas.smoothTurn;
					return;

				default:
					break;
			}
		}
		// Saved so a later return with a negative `phase` can restore this row and scroll.
		savedSelected = selected;
		savedScroll = scrollOffset;
		byte action = actions[selected];
		previousState = state;
		pendingCode = 16;
		switch (action)
		{
			case 0:
				state = 1;
				break;

			case 1:
				state = 5;
				break;

			case 2:
				state = 3;
				break;

			case 3:
				state = 2;
				break;

			case 4:
				state = 14;
				break;

			case 5:
				state = 15;
				text = "";
				break;

			case 6:
				finishSelect();
				break;

			case 7:
				state = 4;
				break;

			case 9:
			{
				LizardCanvas.survivalMode = false;
				// Any loaded stage is released under the loading screen before the next one loads.
				if (LizardCanvas.levelLoaded)
				{
					transitioning = true;
					progress = 0;
					GameWorld.releaseAll();
					transitioning = false;
				}
				int targetLevel = 1;
				GameWorld.currentMode = 0;
				// Type 120 is the main menu's continue row, which keeps the level already stored
				// in gameState.
				if (entryTypes[selected] == 120)
				{
					GameWorld.setupSoundAndFlags(false, false);
					targetLevel = LizardCanvas.gameState;
				}
				// Level rows: row i has type 100 + i, so level selected + 1 is chosen, which
				// relies on the row order from buildLevelMenu.
				if (entryTypes[selected] >= 100 && entryTypes[selected] != 120)
				{
					targetLevel = selected + 1;
					LizardCanvas.gameState = (byte)targetLevel;
					GameWorld.setupSoundAndFlags(true, false);
				}
				// Types 10..12 come from the difficulty menu and pick Movement.difficulty 0..2.
				if (entryTypes[selected] <= 12 && entryTypes[selected] >= 10)
				{
					Movement.difficulty = (byte)(entryTypes[selected] - 10);
					GameWorld.resetWeapons();
				}
				// A new game from the difficulty menu keeps `targetLevel` at 1.
				LizardCanvas.gameState = (byte)targetLevel;
				// `progress` resets to 0 and `transitioning` stays true only while the stage
				// loads, so repaints during loadStage draw the bar.
				transitioning = true;
				progress = 0;
				LizardCanvas.releaseSecondaryFont();
				GameWorld.loadStage(targetLevel);
				transitioning = false;
				state = 2;
				LizardCanvas.paused = false;
				visible = false;
				break;
			}

			case 10:
				resume();
				break;

			case 11:
				LizardCanvas.running = false;
				break;

			case 12:
				state = 6;
				break;

			case 13:
				state = 7;
				break;

			case 14:
				state = 8;
				break;

			case 15:
				state = 9;
				break;

			// Clears every save byte, including the best-times table at offset 330, and persists
			// at once before showing the cleared notice.
			case 16:
				state = 16;
				for (int i = 0; i < RecordStore.data.length; i++)
				{
					RecordStore.data[i] = 0;
				}
				RecordStore.savePending = true;
				RecordStore.save();
				break;

			case 17:
				transitioning = true;
				progress = 0;
				GameWorld.resetAll(LizardCanvas.gameState);
				transitioning = false;
				LizardCanvas.paused = false;
				visible = false;
				break;

			case 18:
				// Survival always starts at level 1 on difficulty 1.
				GameWorld.resetWeapons();
				LizardCanvas.survivalMode = true;
				Movement.difficulty = 1;
				transitioning = true;
				progress = 0;
				LizardCanvas.releaseSecondaryFont();
				GameWorld.loadStage(1);
				transitioning = false;
				state = 2;
				LizardCanvas.paused = false;
				visible = false;
				break;

			case 19:
				state = 19;
				break;

			case 20:
				LizardCanvas.shellActive = false;
				InputController.clear();
				break;

			case 101:
				startMode((byte)1);
				break;

			case 102:
				startMode((byte)2);
				break;

			case 103:
				startMode((byte)4);
				break;

			default:
				break;
		}
	}

	/**
	 * Closes the popup or in-game menu, or advances a multi-step popup.
	 */
	static final void finishSelect()
	{
		// A pending HUD flag closes the popup and resumes play at once, ahead of every other case.
		if (GameWorld.hudDirty)
		{
			state = 2;
			GameWorld.hudDirty = false;
			LizardCanvas.paused = false;
			visible = false;
			return;
		}
		// In gameState 16 the popup advances by mode: 1 fades out, 2 goes to 3 and 4 goes to 5,
		// each drawing a tinted snapshot and returning. Modes 3 and 6 fall through to the normal close.
		if (LizardCanvas.gameState == 16)
		{
			switch (mode)
			{
				case 1:
					GameWorld.fadeOut();
					GameWorld.hudDirty = false;
					mode = 0;
					return;
				case 2:
					mode = 3;
					LizardCanvas.snapshotPending = true;
					GameWorld.walkPortals(GameWorld.fullViewBounds, GameWorld.cameraRoom);
					GameWorld.renderScene(GameWorld.portalStack);
					GameWorld.applyTint();
					return;
				case 3:
					GameWorld.showLevels();
					GameWorld.start();
					break;
				case 4:
					mode = 5;
					LizardCanvas.snapshotPending = true;
					GameWorld.walkPortals(GameWorld.fullViewBounds, GameWorld.cameraRoom);
					GameWorld.renderScene(GameWorld.portalStack);
					GameWorld.applyTint();
					return;
				case 6:
					GameWorld.start();
					break;
				default:
					break;
			}
		}
		if (state == 10)
		{
			// On popup screen 10, gameState 17 starts the world directly. Otherwise the session is
			// flagged and the state becomes 2, so the toggle below runs as well and clears the
			// pause and visibility that startMode set.
			if (LizardCanvas.gameState == 17)
			{
				GameWorld.start();
				return;
			}
			Session.pending = true;
			state = 2;
		}
		if (state == 2)
		{
			// This toggles pause and visible rather than setting them, so calling it twice restores
			// the previous state.
			LizardCanvas.paused = !LizardCanvas.paused;
			visible = !visible;
			GameWorld.applyTint();
		}
	}

	static void onBack()
	{
		// Back on the name grid saves the time under the typed name and shows the table.
		if (state == 18)
		{
			state = 19;
			recordScore(true);
			return;
		}
		// A pending session swallows back until Session.handle deals with it.
		if (Session.pending)
		{
			Session.handle();
			return;
		}
		flashKey((byte)1);
		if (LizardCanvas.gameState == 17)
		{
			finishSelect();
			return;
		}
		// On the in-game menu (state 2) this closes the menu through the toggle in finishSelect.
		// On other menu screens it has no effect unless the HUD flag or gameState 16 applies.
		finishSelect();
		switch (state)
		{
			case 0:
			case 3:
			case 4:
			case 5:
			case 8:
			case 14:
			case 15:
				// Sub-screens of the main menu return to it.
				state = 1;
				break;

			case 1:
				// Back on the main menu asks for exit confirmation.
				state = 8;
				break;

			case 6:
			case 7:
				// The leave and exit dialogs return to the in-game menu.
				state = 2;
				break;
		}
	}

	static final void flashKey(byte softkey)
	{
		if (state == 2)
		{
			return;
		}
		// Screens 0..9 and 20 flash the key that was pressed; screens 14 and 15 also flash the
		// alternate right key drawn on text lists.
		if (state >= 0 && state <= 9 || state == 20)
		{
			softkeyFlash[softkey] = 2;
		}
		switch (state)
		{
			case 14:
				softkeyFlash[2] = 2;
				break;

			case 15:
				softkeyFlash[2] = 2;
				break;
		}
	}

	/**
	 * Images 'c0' and 'c1' supply the pictures indexed by byte 6 of `spriteTable`; a failed load
	 * leaves that slot null.
	 */
	public static final void loadImages()
	{
		images = new Image[2];
		for (int i = 0; i < 2; i++)
		{
			try
			{
				images[i] = RecordStore.loadImage("c" + i);
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Splits the resource into seven-byte records; trailing bytes short of a full record are
	 * ignored, and errors from the read propagate.
	 */
	public static final void loadSpriteTable()
	{
		byte[] records = RecordStore.instance.readBytes("cc", -1);
		int count = records.length / 7;
		spriteTable = new byte[count][7];
		int offset = 0;
		for (int i = 0; i < count; i++)
		{
			offset = i * 7;
			for (int j = 0; j < 7; j++)
			{
				spriteTable[i][j] = records[offset + j];
			}
		}
	}

	/**
	 * Loads only while both are null, and any failure clears both, so frames and sheet are either
	 * loaded together or absent together.
	 */
	public static final void loadFrames()
	{
		if (frameTable == null && spriteSheet == null)
		{
			try
			{
				byte[] records = RecordStore.instance.readBytes("ccc", -1);
				int count = records.length / 6;
				frameTable = new byte[count][6];
				int offset = 0;
				for (int i = 0; i < count; i++)
				{
					offset = i * 6;
					for (int j = 0; j < 6; j++)
					{
						frameTable[i][j] = records[offset + j];
					}
				}
				spriteSheet = RecordStore.loadImage("ccu");
			}
			catch (Exception e)
			{
				spriteSheet = null;
				frameTable = null;
			}
		}
	}

	static final void loadTitleImage()
	{
		try
		{
			titleImage = RecordStore.loadImage("il0");
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Clips to the frame's size at the adjusted position and draws the whole sheet shifted by the
	 * frame's source coordinates, so only that region shows. It then restores the full 320 by 240
	 * clip.
	 */
	public static final void drawSprite(Graphics g, int index, int x, int y)
	{
		x += frameTable[index][4];
		y += frameTable[index][5];
		g.setClip(x, y, frameTable[index][2], frameTable[index][3]);
		g.drawImage(spriteSheet, x - frameTable[index][0], y - frameTable[index][1], Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 320, 240);
	}

	final public static void drawFrame(Graphics g, int item, int x, int y)
	{
		x += spriteTable[item][4];
		y += spriteTable[item][5];
		g.setClip(x, y, spriteTable[item][2], spriteTable[item][3]);
		g.drawImage(images[spriteTable[item][6]], x - spriteTable[item][0], y - spriteTable[item][1], Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * Leaves the game for the main menu: it releases the world behind the loading screen,
	 * recreates the secondary font and reloads stage 0 if a level was loaded. Silencing before
	 * starting restarts the music.
	 */
	static final void resume()
	{
		visible = true;
		LizardCanvas.paused = true;
		LizardCanvas.survivalMode = false;
		transitioning = true;
		progress = 0;
		GameWorld.releaseAll();
		LizardCanvas.createSecondaryFont();
		if (LizardCanvas.levelLoaded)
		{
			GameWorld.loadStage(0);
		}
		state = 1;
		transitioning = false;
		LizardCanvas.silenceMusic();
		LizardCanvas.startMusic();
	}

	static final void layoutList()
	{
		// The font choice matches drawMenu, so row metrics agree with what is drawn; the in-game
		// screens 2, 6 and 7 use fonts[0].
		if (!listMode)
		{
			BitmapFont font;
			if (fonts[1] == null)
			{
				font = fonts[0];
			}
			else if (state != 2 && state != 6 && state != 7)
			{
				font = fonts[1];
			}
			else
			{
				font = fonts[0];
			}
			listCenterY = 120;
			listHeight = 146;
			// Example: a font height of 17 gives a rowHeight of 24 and a textOffset of 3. That
			// makes 146 / 24 = 6 rows, and listTop is 120 - 72 = 48.
			rowHeight = (short)(font.getHeight() + 7);
			textOffset = (short)(rowHeight - font.getHeight() >> 1);
			visibleRows = listHeight / rowHeight;
			if (visibleRows > entryCount)
			{
				visibleRows = entryCount;
			}
			// Centres the visible block on y 120, so the list sits symmetrically between the
			// 30-pixel top and bottom bars.
			listTop = (short)(listCenterY - (visibleRows * rowHeight >> 1));
		}
		else
		{
			listCenterY = 120;
			listHeight = 146;
			rowHeight = (short)(fonts[0].getHeight() + 7);
			textOffset = (short)(rowHeight - fonts[0].getHeight() >> 1);
			visibleRows = listHeight / rowHeight;
			if (visibleRows > entryCount)
			{
				visibleRows = entryCount;
			}
			listTop = (short)(listCenterY - (visibleRows * rowHeight >> 1));
		}
	}

	static void paint(Graphics g)
	{
		// Countdowns tick before drawing, so a flash of 2 draws pressed once at 1 and released at
		// 0.
		for (int i = 0; i < 3; i++)
		{
			if (softkeyFlash[i] > 0)
			{
				softkeyFlash[i]--;
			}
		}
		if (transitioning)
		{
			drawLoading(g);
			return;
		}
		if (state == 10)
		{
			drawPopup(g);
			return;
		}
		if (!listMode)
		{
			drawMenu(g);
		}
		else
		{
			drawTextList(g);
		}
	}

	static void drawNameEntry(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 320, 30);
		g.fillRect(0, 210, 320, 30);
		g.setColor(10027008);
		g.fillRect(0, 30, 320, 180);
		drawFrame(g, 0, 320 - spriteTable[0][2], 240 - (30 + spriteTable[0][3] >> 1));
		BitmapFont font = fonts[0];
		char c = 'a';
		int colWidth = 40;
		int left = 40;
		int rowH = font.getHeight() + 3;
		int top = LizardCanvas.centerY - (rowH * 5 >> 1);
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 6; col++)
			{
				char shown = c;
				if (c == '~')
				{
					shown = '\u0082';
				}
				if (c == '{')
				{
					shown = '_';
				}
				if (c == '|')
				{
					shown = '(';
				}
				if (c == '}')
				{
					shown = ')';
				}
				font.drawChar(g, shown, left + colWidth * col, top + rowH * row + rowH);
				c++;
			}
		}
		g.setColor(65280);
		char current = (char)(1040 + selected);
		if (selected == 29)
		{
			current = '\u0082';
		}
		if (selected == 26)
		{
			current = '_';
		}
		if (selected == 27)
		{
			current = '(';
		}
		if (selected == 28)
		{
			current = ')';
		}
		g.setColor(16777215);
		g.fillRect(left + colWidth * (selected % 6), top + rowH * (selected / 6) + rowH, font.charWidth(current), 2);
		// The typed name is centred one row above the grid.
		font.drawString(g, nameBuffer, 320 - font.getWidth(nameBuffer) >> 1, top - rowH - 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Darkens every other pixel row across the selected row; a rowHeight of 24 draws 12 lines.
	 */
	static void drawSelectionLines(Graphics g, int y)
	{
		g.setColor(0);
		for (int i = 0; i < rowHeight; i++)
		{
			if ((i & 1) == 0)
			{
				g.drawLine(0, y, 320, y);
			}
			y++;
		}
	}

	/**
	 * Frames 2 and 3 are the released and pressed right key, centred in the 30-pixel bottom bar.
	 * Frame 6 is drawn just left of it, centred against frame 0's height.
	 */
	static final void drawRightSoftkey(Graphics g, boolean pressed)
	{
		int y = 240 - (30 + spriteTable[2][3] >> 1);
		int x = 320 - spriteTable[2][2];
		drawFrame(g, pressed ? 3 : 2, x, y);
		drawFrame(g, 6, x - spriteTable[6][2], y + (spriteTable[0][3] >> 1) - (spriteTable[6][3] >> 1));
	}

	static void drawTextList(Graphics g)
	{
		g.setColor(0);
		// Black scanlines on every other row of the 180-pixel content area between the bars.
		for (int i = 0; i < 180; i += 2)
		{
			g.fillRect(0, 30 + i, 320, 1);
		}
		drawTitle(g);
		drawRightAltSoftkey(g, softkeyFlash[2] != 0);
		// Text lines are always drawn at x 22 in fonts[0], because layoutList sized these rows
		// with that font.
		for (int i = scrollOffset; i < visibleRows + scrollOffset; i++)
		{
			if (items[i].length() > 0 && items[i].charAt(0) == '|')
			{
				// Lines starting with '|' are centred (the width measured with the marker) and
				// drawn without it.
				fonts[0].drawSubstring(g, items[i], 1, items[i].length() - 1, 320 - fonts[0].getWidth(items[i]) >> 1, listTop + (i - scrollOffset) * rowHeight + textOffset, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				fonts[0].drawString(g, items[i], 22, listTop + (i - scrollOffset) * rowHeight + textOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Example: 20 lines, 6 visible rows and rowHeight 24 give a track of 144 and a bar of 43
		// pixels. At scroll 7 of 14, the bar sits at listTop + 7 * 101 / 14 = listTop + 50.
		int trackHeight = visibleRows * rowHeight;
		int barWidth = 11;
		// (22 - 11) >> 1 = 5 centres the bar in the 22-pixel right margin, so barX is 304.
		int margin = 22 - barWidth >> 1;
		int maxScroll = entryCount - visibleRows;
		// The scrollbar height is proportional to the visible share of the list. maxScroll is zero
		// when everything fits, and the bar then fills the track.
		int barHeight = visibleRows * trackHeight / entryCount;
		int barY = listTop + (maxScroll == 0 ? 0 : scrollOffset * (trackHeight - barHeight) / maxScroll);
		int barX = 320 - margin - barWidth;
		g.setColor(16711680);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(0);
		g.drawRect(barX, barY, barWidth, barHeight);
		g.setColor(16711680);
		drawUpArrow(g, barX, listTop - 9, 9, 9);
		// The arrows sit just outside the track and mirror each other about y 120.
		drawDownArrow(g, barX, 240 - listTop + 3, 9, 9);
	}

	/**
	 * Draws the game first, then a centred 240-pixel box of GameWorld.labels[mode] over it.
	 */
	static final void drawPopup(Graphics g)
	{
		LizardCanvas.drawGame(g);
		drawRightSoftkey(g, false);
		String[] lines = GameWorld.labels[mode];
		int pad = 2;
		int border = 1;
		int count = lines.length;
		int lineHeight = rowSpacing;
		int boxHeight = count * lineHeight;
		int boxY = 240 - boxHeight >> 1;
		int boxWidth = (320 >> 1) + (320 >> 2);
		int boxX = 320 - boxWidth >> 1;
		int barHeight = 0;
		int barY = 0;
		boolean scrolling = false;
		// Text taller than 60 pixels is cut to the lines that fit and scrolls. Example: rowSpacing
		// 15 and 10 lines give 150 > 60, so 4 lines show in a 60-pixel box at y 90, with a
		// 24-pixel bar and a maximum scroll of 6.
		if (boxHeight > 240 >> 2)
		{
			scrolling = true;
			count = (240 >> 2) / lineHeight;
			boxHeight = count * lineHeight;
			boxY = 240 - boxHeight >> 1;
			// This clamp is the upper bound for the popup scrolling that selectNext leaves open.
			if (scrollOffset + count >= lines.length)
			{
				scrollOffset = lines.length - count;
			}
			barHeight = count * boxHeight / lines.length;
			barY = boxY + scrollOffset * (boxHeight - barHeight) / (lines.length - count);
		}
		int barGap = 0;
		if (scrolling)
		{
			barGap += 10;
		}
		int color = 8216655;
		// In gameState 16 the border colour depends on the popup mode: modes 0, 3 and 5 are drawn
		// red and the others green.
		if (LizardCanvas.gameState == 16)
		{
			if (mode != 0 && mode != 3 && mode != 5)
			{
				color = 65280;
			}
			else
			{
				color = 16711680;
			}
		}
		g.setColor(color);
		g.drawRect(boxX - pad - border, boxY - pad - border, boxWidth + (pad + border << 1), boxHeight + (pad + border << 1) + 2);
		g.setColor(0);
		g.fillRect(boxX - pad, boxY - pad, boxWidth + (pad << 1) + 1, boxHeight + (pad << 1) + 2 + 1);
		if (scrolling)
		{
			g.setColor(color);
			g.fillRect(boxX + boxWidth + (barGap >> 1) - 1 + 1, boxY - pad - border, 8, boxHeight + (pad + border << 1) + 2 + 1);
		}
		g.setColor(0);
		// When not scrolling, barHeight is 0, so this draws nothing.
		g.fillRect(boxX + boxWidth + (barGap >> 1) + 1, barY, 6, barHeight);
		if (!scrolling)
		{
			for (int i = 0; i < count; i++)
			{
				fonts[0].drawString(g, lines[i], 320 - fonts[0].getWidth(lines[i]) >> 1, boxY, Graphics.TOP | Graphics.LEFT);
				boxY += lineHeight;
			}
		}
		else
		{
			for (int i = scrollOffset; i < count + scrollOffset; i++)
			{
				fonts[0].drawString(g, lines[i], 320 - fonts[0].getWidth(lines[i]) >> 1, boxY, Graphics.TOP | Graphics.LEFT);
				boxY += lineHeight;
			}
		}
		LizardCanvas.drawOverlay(g);
	}

	static void drawMenu(Graphics g)
	{
		// Labels are centred in the optional menu font and left-aligned at x 22 when fonts[0] is
		// used.
		boolean leftAligned = false;
		BitmapFont font;
		if (fonts[1] == null)
		{
			leftAligned = true;
			font = fonts[0];
		}
		else if (state != 2 && state != 6 && state != 7)
		{
			font = fonts[1];
		}
		else
		{
			leftAligned = true;
			font = fonts[0];
		}
		drawTitle(g);
		drawLeftSoftkey(g, softkeyFlash[0] != 0);
		if (state == 18)
		{
			drawNameEntry(g);
			return;
		}
		if (state == 19)
		{
			drawHighScores(g);
			return;
		}
		if (softkeyFlash[2] == 0)
		{
			drawRightSoftkey(g, softkeyFlash[1] != 0);
		}
		else
		{
			drawRightAltSoftkey(g, true);
		}
		// In-game screens also fill a solid band under the selected row, in addition to the
		// striped lines.
		if (state == 2 || state == 6 || state == 7 || state == 17)
		{
			g.setColor(13002497);
			g.fillRect(0, listTop + (selected - scrollOffset) * rowHeight, 320, rowHeight);
		}
		for (int i = scrollOffset; i < visibleRows + scrollOffset; i++)
		{
			String label = items[i];
			if (entryTypes[i] != 0)
			{
				switch (entryTypes[i])
				{
					case 1:
						// Volume shows as a percentage, for example "70%", only while music is
						// enabled and the level is nonzero; otherwise it shows text 12, like a
						// cleared toggle.
						label = label + " " + (ScoreKeeper.volumeLevel != 0 && LizardCanvas.musicEnabled ? ScoreKeeper.volumeLevel + "%" : LizardCanvas.texts[12]);
						break;

					case 2:
						label = label + " " + (LizardCanvas.vibrationEnabled ? LizardCanvas.texts[11] : LizardCanvas.texts[12]);
						break;

					case 3:
						label = label + " " + (!LizardCanvas.musicMode ? LizardCanvas.texts[45] : LizardCanvas.texts[46]);
						break;

					case 4:
						label = label + " " + LizardCanvas.turnSpeed;
						break;

					case 5:
						label = label + " " + (LizardCanvas.tiltControl ? LizardCanvas.texts[11] : LizardCanvas.texts[12]);
						break;

					case 6:
						label = label + " " + (LizardCanvas.smoothTurn ? LizardCanvas.texts[11] : LizardCanvas.texts[12]);
						break;

					default:
						break;
				}
			}
			if (i == selected)
			{
				drawSelectionLines(g, listTop + (selected - scrollOffset) * rowHeight);
			}
			int x;
			if (!leftAligned)
			{
				x = 320 - font.getWidth(label) >> 1;
			}
			else
			{
				x = 22;
			}
			font.drawString(g, label, x, listTop + (i - scrollOffset) * rowHeight + textOffset, Graphics.TOP | Graphics.LEFT);
		}
		int arrowSize = 8;
		int arrowX = LizardCanvas.centerX - (arrowSize >> 1);
		// The up arrow shows when rows are hidden above, and the down arrow, mirrored about y 120,
		// when rows are hidden below.
		if (scrollOffset > 0)
		{
			g.setColor(16777215);
			g.fillTriangle(arrowX, listTop, arrowX + arrowSize, listTop, arrowX + (arrowSize >> 1), listTop - arrowSize);
		}
		if (visibleRows + scrollOffset < entryCount)
		{
			g.setColor(16777215);
			g.fillTriangle(arrowX, 240 - listTop, arrowX + arrowSize, 240 - listTop, arrowX + (arrowSize >> 1), 240 - listTop + arrowSize);
		}
	}

	static void drawTitle(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 320, 30);
		if (titleId < 0)
		{
			return;
		}
		// Text is centred in the 30-pixel top bar both horizontally and vertically.
		fonts[0].drawString(g, "" + LizardCanvas.texts[titleId], 320 - fonts[0].getWidth(LizardCanvas.texts[titleId]) >> 1, 30 - fonts[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a stem rectangle of half the height, then rows narrowing by one pixel per side. For 9
	 * by 9 that is a 9 by 4 block, then lines of width 7, 5, 3 and 1.
	 */
	static void drawDownArrow(Graphics g, int x, int y, int width, int height)
	{
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		g.setColor(16711680);
		g.fillRect(x, y, width, halfHeight);
		int centerX = x + halfWidth;
		int spread = halfHeight - 1;
		int top = y + halfHeight;
		int bottom = top + halfHeight * 2 - 1;
		for (; bottom >= top; top++, bottom--)
		{
			g.drawLine(centerX - spread, top, centerX + spread, top);
			spread--;
		}
	}

	/**
	 * Mirror of drawDownArrow: rows widening from a single pixel, then a full-width block. For 9
	 * by 9, the block starts back at x because spread ends at 4.
	 */
	static void drawUpArrow(Graphics g, int x, int y, int width, int height)
	{
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int end = y + halfHeight;
		int centerX = x + halfWidth;
		int spread = 0;
		g.setColor(16711680);
		for (int row = y; row < end; row++)
		{
			g.drawLine(centerX - spread, y, centerX + spread, y);
			spread++;
			y++;
		}
		g.fillRect(centerX - spread, y, width, halfHeight);
	}

	/**
	 * Frames 0 and 1 are the released and pressed left key; frame 6 goes to its right.
	 */
	static final void drawLeftSoftkey(Graphics g, boolean pressed)
	{
		int y = 240 - (30 + spriteTable[0][3] >> 1);
		int x = 0;
		drawFrame(g, pressed ? 1 : 0, x, y);
		drawFrame(g, 6, x + spriteTable[0][2], y + (spriteTable[0][3] >> 1) - (spriteTable[6][3] >> 1));
	}

	static void drawHighScores(Graphics g)
	{
		drawFrame(g, 6, spriteTable[0][2], 240 - (30 + spriteTable[0][3] >> 1) + (spriteTable[0][3] >> 1) - (spriteTable[6][3] >> 1));
		drawFrame(g, 0, 0, 240 - (30 + spriteTable[0][3] >> 1));
		// Each row is one and a half font heights tall, and the five rows are centred vertically.
		int lineHeight = fonts[0].getHeight() + (fonts[0].getHeight() >> 1);
		int top = 240 - lineHeight * 5 >> 1;
		int inset = lineHeight - fonts[0].getHeight() >> 1;
		for (int row = 0; row < 5; row++)
		{
			String name = "";
			for (int col = 0; col < 10; col++)
			{
				int c = RecordStore.data[330 + row * 12 + col];
				if (c == 0)
				{
					break;
				}
				// Bytes are signed in Java, so 256 is added to read them as 0..255 before the 848
				// shift that recordScore undid.
				if (c < 0)
				{
					c += 256;
				}
				if (c >= 192)
				{
					c += 848;
				}
				name += (char)c;
			}
			int minutes = RecordStore.data[330 + row * 12 + 10] & 0xff;
			int seconds = RecordStore.data[330 + row * 12 + 11] & 0xff;
			// Zero-pads both parts, so 2 minutes 5 seconds reads "02:05"; the time is drawn
			// right-aligned against the 22-pixel margin.
			String time = (minutes > 9 ? "" + minutes : "0" + minutes) + ':' + (seconds > 9 ? "" + seconds : "0" + seconds);
			fonts[0].drawString(g, name, 22, top + inset + row * lineHeight, Graphics.TOP | Graphics.LEFT);
			fonts[0].drawString(g, time, 320 - fonts[0].getWidth(time) - 22 - 1, top + inset + row * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Alternate right key, frames 4 and 5, shown on text lists and while `softkeyFlash[2]` runs on
	 * menus.
	 */
	static final void drawRightAltSoftkey(Graphics g, boolean pressed)
	{
		int y = 240 - (30 + spriteTable[4][3] >> 1);
		int x = 320 - spriteTable[4][2];
		drawFrame(g, pressed ? 5 : 4, x, y);
		drawFrame(g, 6, x - spriteTable[6][2], y + (spriteTable[0][3] >> 1) - (spriteTable[6][3] >> 1));
	}

	static void drawLoading(Graphics g)
	{
		if (progress == 101)
		{
			g.setColor(0);
			g.fillRect(0, 210, 320, 30);
			return;
		}
		// The title image is drawn once and then dropped, so later frames redraw only the bar over
		// what is already on screen.
		if (titleImage != null)
		{
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(titleImage, 320 - titleImage.getWidth() >> 1, 240 - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			titleImage = null;
		}
		int barWidth = 320 - (320 >> 2);
		int barHeight = 1;
		int barX = 320 - barWidth >> 1;
		int lineY = 210 + (30 - barHeight >> 1);
		int segmentY = 210 + (30 - spriteTable[7][3] >> 1);
		int segments = barWidth / spriteTable[7][2];
		g.setColor(8216655);
		g.fillRect(barX, lineY, barWidth, barHeight);
		// Example: frame 7 is 8 pixels wide, so 240 / 8 = 30 segments. At 50 percent 15 are
		// filled, and only the even ones are drawn, giving 8 blocks with gaps.
		int filled = segments * progress / 100;
		if (LizardCanvas.gameState != 0)
		{
			// Uses the same text indices as buildLevelMenu: level n uses text 30 + n up to 10 and
			// 40 + n beyond. Survival shows text 27, the main menu's survival label.
			String label = LizardCanvas.texts[LizardCanvas.gameState <= 10 ? 30 + LizardCanvas.gameState : 40 + LizardCanvas.gameState];
			if (LizardCanvas.survivalMode)
			{
				label = LizardCanvas.texts[27];
			}
			int labelY = 240 - fonts[0].getHeight() >> 1;
			g.setColor(0);
			g.fillRect(0, labelY - 2, 320, fonts[0].getHeight() + 4);
			g.setColor(16777215);
			g.fillRect(0, labelY - 2, 320, 1);
			g.fillRect(0, labelY + fonts[0].getHeight() + 2, 320, 1);
			fonts[0].drawString(g, label, 320 - fonts[0].getWidth(label) >> 1, labelY, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < filled; i++)
		{
			if ((i & 1) == 0)
			{
				drawFrame(g, 7, barX + i * spriteTable[7][2], segmentY);
			}
		}
	}
}
