import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources from the jar (bytes, text, images) and the one saved array in RMS: settings at 0..19,
 * an 18-byte record per level from 20, and the five high scores at 330..389.
 */
class RecordStore {
	static final RecordStore instance = new RecordStore();
	static byte[] data = new byte[390];
	/** Set before save() to ask for a write; loadPending likewise before load() for a read. */
	static boolean savePending;
	static boolean loadPending;

	private static InputStream open(String name) {
		// Class.getResourceAsStream resolves a name without a leading slash against the class's
		// package, so one is added.
		return RecordStore.class.getResourceAsStream(name.charAt(0) == '/' ? name : "/" + name);
	}

	/** The whole resource; size is unused (-1). Throws when the resource is missing. */
	byte[] readBytes(String name, int size) {
		InputStream in = open(name);
		if (in == null) {
			throw new RuntimeException("missing " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read blocks until it has at least one byte and returns -1 at the end, so > 0 stops
			// only at the end.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	String readString(String name) {
		try {
			return new String(readBytes(name, -1), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	int size(String name) {
		try {
			// A missing or unreadable resource counts as 0 bytes here instead of throwing.
			return readBytes(name, -1).length;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static Image loadImage(String name) throws java.io.IOException {
		return Image.createImage("/" + name + ".png");
	}

	/**
	 * Splits text into its lines, empty ones kept. With wrap, a line wider than width is also
	 * broken at spaces, or inside a word that alone is wider.
	 */
	String[] wrapText(String text, BitmapFont font, int width, boolean wrap) {
		Vector lines = new Vector();
		int start = 0;
		// <= lets text ending in a newline yield a trailing empty line, which is removed below;
		// empty text yields one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// For CRLF text the carriage return is dropped.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// readStrings passes a null font with wrap false, so the font is only touched when
			// wrapping. A one-character line is never split.
			while (wrap && line.length() > 1 && font.getWidth(line) > width) {
				int cut = line.length() - 1;
				// cut never drops below 1, so each pass takes at least one character off and the
				// loop ends.
				while (cut > 1 && font.getWidth(line.substring(0, cut)) > width) {
					cut--;
				}
				// A space at index 0 is not used, so no empty line is emitted. A space that is
				// used becomes the break and is dropped.
				int space = line.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(space > 0 ? cut + 1 : cut);
			}
			lines.addElement(line);
			start = end + 1;
		}
		if (lines.size() > 1 && ((String) lines.lastElement()).length() == 0) {
			lines.removeElementAt(lines.size() - 1);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Blocks of lines parted by lines that hold only the separator character, one block per level. */
	String[][] readStrings(String name, int separator) {
		String[] lines = wrapText(readString(name), null, 0, false);
		Vector blocks = new Vector();
		Vector block = new Vector();
		// i == lines.length closes the last block, so n separator lines give n + 1 blocks, empty
		// ones included.
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || lines[i].equals(String.valueOf((char) separator))) {
				String[] strings = new String[block.size()];
				block.copyInto(strings);
				blocks.addElement(strings);
				block = new Vector();
			} else {
				block.addElement(lines[i]);
			}
		}
		String[][] result = new String[blocks.size()][];
		blocks.copyInto(result);
		return result;
	}

	static void save() {
		if (!savePending) {
			return;
		}
		// Cleared before writing, so a failed write is not tried again until another save is asked
		// for.
		savePending = false;
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("lizard", true);
			// The store holds one record, id 1: it is added on the first save and overwritten
			// after that.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Reads the saved array back; byte 13 stays 0 until the first-launch defaults are written. */
	static void load() {
		if (!loadPending) {
			return;
		}
		loadPending = false;
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("lizard", true);
			if (store.getNumRecords() > 0) {
				byte[] saved = store.getRecord(1);
				// A shorter saved record leaves the rest of data as it was; a longer one is cut to
				// 390 bytes.
				System.arraycopy(saved, 0, data, 0, Math.min(saved.length, data.length));
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Runs even when there was no record or the read failed.
		LizardCanvas.firstLaunch = data[13] == 0;
	}
}
