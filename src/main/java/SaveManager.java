/*
 * Persists game state in MIDP record stores and reads strings from a bundled table resource. Data
 * types 0 to 3 map to the stores SYS, ADAT, QDAT and PDAT. saveData writes the MIDlet-Version text
 * and then big-endian fields into the shared saveBuffer, which saveRecord appends as a new record.
 * loadData gets the newest record through loadRecord and decodes the fields in the same order, so
 * each type's write and read sequences must stay matched. A missing record, or one saved under
 * another version, leaves the target fields as they were.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

	// saves and loads game data in record stores; every record starts with
	// the MIDlet version

	private static RecordStore recordStore = null;

	public static boolean dataLoaded = false;

	/**
	 * Filled by saveData and read by saveRecord, so it must be built before saveRecord is called;
	 * saveData sets it to null afterwards.
	 */
	public static byte[] saveBuffer;

	/**
	 * Big-endian: bytes 00 00 01 02 give 258; masking with 0xFF stops sign extension of bytes 0x80
	 * and above.
	 */
	private static int readInt(byte[] data, int startIndex) {
		return ((data[startIndex] & 0xFF) << 24)
				+ ((data[startIndex + 1] & 0xFF) << 16)
				+ ((data[startIndex + 2] & 0xFF) << 8)
				+ (data[startIndex + 3] & 0xFF);
	}

	/**
	 * The cast restores the sign: bytes FF FF give 65535, which becomes -1.
	 */
	private static short readShort(byte[] data, int startIndex) {
		return (short) (((data[startIndex] & 0xFF) << 8) + (data[startIndex + 1] & 0xFF));
	}

	/**
	 * Returns the byte count so callers can write offset += writeInt(...).
	 */
	private static int writeInt(int n, byte[] data, int startIndex) {
		data[startIndex++] = (byte) ((n >> 24) & 0xFF);
		data[startIndex++] = (byte) ((n >> 16) & 0xFF);
		data[startIndex++] = (byte) ((n >> 8) & 0xFF);
		data[startIndex] = (byte) (n & 0xFF);
		return 4;
	}

	private static int writeShort(short n, byte[] data, int startIndex) {
		data[startIndex++] = (byte) ((n >> 8) & 0xFF);
		data[startIndex] = (byte) (n & 0xFF);
		return 2;
	}

	private static byte[] loadRecord(String recordStoreName) {

		byte b[] = null;
		int len;
		// Cleared first so a failure here never touches a store left from an earlier call.
		recordStore = null;

		// checked against the saved game version before load
		String str = EtchASketch.midlet
				.getAppProperty("MIDlet-Version");

		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);

			if ((len = recordStore.getNumRecords()) == 0) {
				recordStore.closeRecordStore();
				return null;
			}

			// Each save appends a record, so this keeps the last one (highest id), which is the
			// newest save.
			for (int i = 0; i < len; i++) {
				b = recordStore.getRecord(i + 1); // record ids start from 1
			}

			recordStore.closeRecordStore();

			// The record must begin with the current version text; a shorter record throws here,
			// is caught, and gives null.
			if ((new String(b, 0, str.length())).equals(str)) {
				return b;
			}

		} catch (Exception ex) {
		}

		return null;
	}

	private static void saveRecord(String recordStoreName, int len) {

		recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			// If there is not enough room, the save is skipped silently.
			if (len > recordStore.getSizeAvailable()) {
				recordStore.closeRecordStore();
				return;
			}

			recordStore.addRecord(saveBuffer, 0, len);
			recordStore.closeRecordStore();

		} catch (Exception ex) {
			try {
				// If openRecordStore failed, recordStore is null; the resulting exception is
				// absorbed by the inner catch.
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Sized as 1 + 15*2 + questCount*8 + 1 bytes; the quest save itself writes the version bytes,
	 * six ints and two ints per quest.
	 */
	public static final int questSaveSize = 1 + 15 * 2
			+ QuestState.questCount * 4 * 2 + 1;

	/**
	 * Each slot is written as a 2-byte length plus 400 points of 5 bytes each (x short, y short,
	 * colour byte), which is 2002 bytes per slot.
	 */
	public static final int pictureSaveSize = 1 + 3 * 2 + SketchScreen.slotCount
			* 2 + SketchScreen.slotCount * 400 * 2 + SketchScreen.slotCount
			* 400 * 2 + SketchScreen.slotCount * 400 + 1;

	public static void loadData(int dataType) {

		byte b[] = null;
		int offset = 0;

		if (dataType == 0) {
			if ((b = loadRecord("SYS")) != null) {

				// Skips the version prefix; this works because saveData wrote one byte per version
				// character.
				offset += EtchASketch.midlet
						.getAppProperty("MIDlet-Version").length();

				BackgroundPainter.systemSetting = readInt(b, offset);
				offset += 4;

			}
		} else if (dataType == 1) {

			if ((b = loadRecord("ADAT")) != null) {

				offset += EtchASketch.midlet
						.getAppProperty("MIDlet-Version").length();

				OverlayPanel.savedLevel = readInt(b, offset);
				offset += 4;
				OverlayPanel.savedScore = readInt(b, offset);
				offset += 4;
				OverlayPanel.savedLives = readInt(b, offset);
				offset += 4;
				OverlayPanel.menuIndex = readInt(b, offset);
				offset += 4;
				BackgroundPainter.bestScore = readInt(b, offset);
				offset += 4;
				BackgroundPainter.sixthSetting = readInt(b, offset);
				offset += 4;

				// Reads 60 pairs of ints, interleaved in the same order saveData writes them.
				for (int i = 0; i < 60; i++) {
					BackgroundPainter.levelBests[i] = readInt(b, offset);
					offset += 4;
					BackgroundPainter.settingsSecondValues[i] = readInt(b, offset);
					offset += 4;
				}

			}
		} else if (dataType == 2) {

			if ((b = loadRecord("QDAT")) != null) {

				offset += EtchASketch.midlet
						.getAppProperty("MIDlet-Version").length();

				QuestState.cycle = readInt(b, offset);
				offset += 4;
				QuestState.lives = readInt(b, offset);
				offset += 4;
				QuestState.retries = readInt(b, offset);
				offset += 4;
				QuestState.fourthProgress = readInt(b, offset);
				offset += 4;
				BackgroundPainter.fifthProgress = readInt(b, offset);
				offset += 4;
				BackgroundPainter.sixthProgress = readInt(b, offset);
				offset += 4;

				for (int i = 0; i < QuestState.questCount; i++) {
					BackgroundPainter.questFirstValues[i] = readInt(b, offset);
					offset += 4;
					BackgroundPainter.questSecondValues[i] = readInt(b, offset);
					offset += 4;
				}

			}
		} else if (dataType == 3) {

			if ((b = loadRecord("PDAT")) != null) {

				offset += EtchASketch.midlet
						.getAppProperty("MIDlet-Version").length();

				// Every slot holds all 400 points, whatever its length value says.
				for (int i = 0; i < SketchScreen.slotCount; i++) {

					SketchScreen.slotLengths[i] = readShort(b, offset);
					offset += 2;

					for (int k = 0; k < 400; k++) {
						SketchScreen.slotXs[i][k] = readShort(b, offset);
						offset += 2;
						SketchScreen.slotYs[i][k] = readShort(b, offset);
						offset += 2;
						SketchScreen.slotColors[i][k] = b[offset++];
					}

				}

			} else {

				// no saved pictures yet: load the defaults and save them
				SketchScreen.loadSlots();
				saveData(3);

			}
		}
	}

	public static void saveData(int dataType) {

		int offset = 0;

		try {
			if (dataType == 0) {
				// 12 bytes hold the version text plus one int, so a version longer than 8
				// characters throws and the catch skips the save.
				saveBuffer = new byte[12];

				char c[] = EtchASketch.midlet
						.getAppProperty("MIDlet-Version").toCharArray();

				// Each char is narrowed to one byte, which keeps only the low 8 bits.
				for (int i = 0; i < c.length; i++)
					saveBuffer[offset++] = (byte) c[i];

				offset += writeInt(BackgroundPainter.systemSetting, saveBuffer, offset);

				saveRecord("SYS", offset);
			} else if (dataType == 1) {
				saveBuffer = new byte[512];

				char c[] = EtchASketch.midlet
						.getAppProperty("MIDlet-Version").toCharArray();

				for (int i = 0; i < c.length; i++)
					saveBuffer[offset++] = (byte) c[i];

				offset += writeInt(OverlayPanel.savedLevel, saveBuffer, offset);
				offset += writeInt(OverlayPanel.savedScore, saveBuffer, offset);
				offset += writeInt(OverlayPanel.savedLives, saveBuffer, offset);
				offset += writeInt(OverlayPanel.menuIndex, saveBuffer, offset);
				offset += writeInt(BackgroundPainter.bestScore, saveBuffer, offset);
				offset += writeInt(BackgroundPainter.sixthSetting, saveBuffer, offset);

				for (int i = 0; i < 60; i++) {
					offset += writeInt(BackgroundPainter.levelBests[i], saveBuffer,
							offset);
					offset += writeInt(BackgroundPainter.settingsSecondValues[i], saveBuffer,
							offset);
				}

				saveRecord("ADAT", offset);
			} else if (dataType == 2) {

				saveBuffer = new byte[questSaveSize];

				char c[] = EtchASketch.midlet
						.getAppProperty("MIDlet-Version").toCharArray();

				for (int i = 0; i < c.length; i++)
					saveBuffer[offset++] = (byte) c[i];

				offset += writeInt(QuestState.cycle, saveBuffer, offset);
				offset += writeInt(QuestState.lives, saveBuffer, offset);
				offset += writeInt(QuestState.retries, saveBuffer, offset);
				offset += writeInt(QuestState.fourthProgress, saveBuffer, offset);
				offset += writeInt(BackgroundPainter.fifthProgress, saveBuffer, offset);
				offset += writeInt(BackgroundPainter.sixthProgress, saveBuffer, offset);

				for (int i = 0; i < QuestState.questCount; i++) {
					offset += writeInt(BackgroundPainter.questFirstValues[i], saveBuffer,
							offset);
					offset += writeInt(BackgroundPainter.questSecondValues[i], saveBuffer,
							offset);
				}

				saveRecord("QDAT", offset);

			} else if (dataType == 3) {
				saveBuffer = new byte[pictureSaveSize];

				char c[] = EtchASketch.midlet
						.getAppProperty("MIDlet-Version").toCharArray();

				for (int i = 0; i < c.length; i++)
					saveBuffer[offset++] = (byte) c[i];

				for (int i = 0; i < SketchScreen.slotCount; i++) {
					offset += writeShort(SketchScreen.slotLengths[i],
							saveBuffer, offset);

					for (int k = 0; k < 400; k++) {
						offset += writeShort(SketchScreen.slotXs[i][k],
								saveBuffer, offset);
						offset += writeShort(SketchScreen.slotYs[i][k],
								saveBuffer, offset);
						saveBuffer[offset++] = SketchScreen.slotColors[i][k];
					}

				}

				saveRecord("PDAT", offset);
			}

		} catch (Exception ex) {
		}

		// Dropped after each save so the large picture buffer can be reclaimed.
		saveBuffer = null;

	}

	/**
	 * Fills strings with table number index from the first data resource; strings must hold at
	 * least as many entries as that table has.
	 */
	public static void readStringTable(int index, String strings[],
			short wantedIndexes[]) {
		DataInputStream dis;
		int i, z, n, stringsCount = 0, stringBufferLen = 0;
		char buf[] = null;
		int lengths[] = null;

		System.gc();

		try {

			dis = new DataInputStream(EtchASketch.midlet
					.getClass().getResourceAsStream(Resources.dataPaths[0]));

			// The file starts with one 4-byte offset per table. Skipping to entry index and
			// reading it consumes index*4+4 bytes, so the second skip lands at the absolute
			// offset. For example, index 2 at offset 100: skip 8, read 4, skip 88.
			dis.skip(index * 4);
			dis.skip((dis.readInt()) - index * 4 - 4);

			lengths = new int[stringsCount = dis.readShort()];
			buf = new char[stringBufferLen = dis.readShort()];

			// string lengths: 7 bits per byte, a set high bit means one more byte
			for (i = 0; i < stringsCount; i++) {
				// A set high bit makes the byte negative, and the test still catches it. For
				// example, 0x85 0x01 gives 5 | (1 << 7) = 133.
				lengths[i] = dis.readByte();
				if ((lengths[i] & 0x80) != 0)
					lengths[i] = (lengths[i] & 0x7F) | (dis.readByte() << 7);
			}

			for (i = 0; i < stringsCount; i++) {
				for (z = 0; z < lengths[i]; z++) {
					// Maps signed bytes back to 0..255, so each byte becomes one 8-bit character.
					if ((n = dis.readByte()) < 0)
						n = 256 + n;
					// buf is reused for every string and relies on the header's buffer length
					// covering the longest one.
					buf[z] = (char) n;
				}

				// Strings not listed in wantedIndexes are still read past, but stored as null.
				if (wantedIndexes == null) {
					strings[i] = new String(buf, 0, lengths[i]);
				} else {
					for (z = 0; z < wantedIndexes.length; z++)
						if (wantedIndexes[z] == i)
							break;

					// The linear search stops at the first match; z reaching the end means the
					// index was not wanted.
					if (z < wantedIndexes.length)
						strings[i] = new String(buf, 0, lengths[i]);
					else
						strings[i] = null;
				}
			}

			dis.close();
		}

		catch (Exception ex) {
		}

		// Any read error is swallowed, so entries after the failure keep their earlier values.
		System.gc();

	}

}
