import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable {

	public static int frameDelay = 60;
	public static int tick=0;
	public static AppTHQswfb instance;
	public static Graphics graphics;
	public static int tickCount;
	private static int[] lastKeys = new int[]{-1, -1, -1};
	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		if (value > max) {
			return max;
		}

		return value;
	}

	public static final int scaleSine(int angle, int scale) {
		// There are 512 units per turn. crcTable covers the first quarter (indices 0 to 128), and
		// the other quadrants mirror or negate it.
		angle &= 511;
		long result = 0;
		switch(angle/128) {
		case 0:
			result = crcTable[angle];
			break;

		case 1:
			result = crcTable[256 - angle];
			break;

		case 2:
			result = -crcTable[angle - 256];
			break;

		case 3:
			result = -crcTable[512 - angle];
		}

		// Entries are 16.16 fixed point: an entry of 65536 with scale 100 yields 100.
		return (int)((result * scale) >> 16);
	}

	public static final int randomMod(int n) {
		int val;
		if ((val = Timer.nextRandom()) < 0) {
			val = -val;
		}

		return val % n;
	}

	private static final int[] buffer = new int[339];
	public static final int[] crcTable = new int[129];
	public static int[] pairBuffer;

	public static final byte[] keys;
	public static DataInputStream input;
	public static int activeMask;

	/** Replaces every "{n}" placeholder whose number equals index with value. */
	public static final void replaceArg(StringBuffer text, int index, String value) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '{') {
				int number = 0;
				int j = i + 1;
				// At most three digits are read after '{', so "{1234}" is left untouched.
				while (j < i + 4 && j < text.length()) {
					int digit;
					if ((digit = text.charAt(j) - '0') >= 0 && digit < 10) {
						number = number * 10 + digit;
						j++;
						continue;
					}
					if (digit == '}' - '0' && number == index) {
						j++;
						text.delete(i, j);
						text.insert(i, value);
						// Moves i to the last inserted character, so placeholders inside value are
						// never expanded.
						i += value.length() - 1;
					}
					break;
				}
			}
		}
	}

	/** Returns the field at the given index of a separator-delimited string, or null. */
	public static final String splitField(String s, int index, char separator) {
		int length = s.length();
		int end;
		// Adjacent separators yield empty fields. splitField("ab,cd,ef", 1, ',') returns "cd".
		for (int start = 0; start < length - 1; start = end + 1) {
			if ((end = s.indexOf(separator, start)) == -1) {
				end = length;
			}
			if (index == 0) {
				return s.substring(start, end);
			}
			index--;
		}
		return null;
	}

	public static int counter2;
	public static int[] flags;
	private static boolean dirty;
	private static boolean loaded;
	private static boolean dirty2;
	private static boolean isLoaded;
	private static long lastFrameTime;
	private static boolean soundOn;
	private static boolean busy;

	private static byte[][] levelData;
	private static byte[][] tileData;
	private static byte[][] objectData;
	private static byte[][] paletteExtra;
	private static Image[] images;
	private static byte[] scratch;
	private static int imageCount;

	private static final boolean inputsDiffer(int[] a, int[] b) {
		if (a != null && b != null) {
			if (a.length != b.length) {
				return true;
			}

			for(int i = a.length - 1; i >= 0; --i) {
				if (a[i] != b[i]) {
					return true;
				}
			}
		} else if (a != null || b != null) {
			return true;
		}

		return false;
	}

	/**
	 * Staged loader polled each frame. It returns true only once every stage is done and at least
	 * 1000 ms have passed since the first call. pairBuffer[0] collects pending work and
	 * pairBuffer[1] counts loaded images.
	 */
	private static final boolean updateLoad(int mask, int[] inputs, boolean block, boolean gc) {
		if (isAnyActive()) {
			pairBuffer[0] = 1;
			pairBuffer[1] = 0;
			return false;
		}

		long now = Timer.currentTime();
		// The first call only records the start time and starts the extra load. soundOn routes
		// later calls to the branches below until completion clears it.
		if (!soundOn) {
			lastFrameTime = now;
			int pending;
			isLoaded = (pending = startExtraLoad(mask)) == 0;
			if (!isLoaded) {
				pairBuffer[0] = pending;
				pairBuffer[1] = 0;
			}

			soundOn = true;
			return false;
		} else if (busy || mask != activeMask || inputsDiffer(inputs, flags)) {
			busy = false;
			activeMask = mask;
			if (inputs != null) {
				// flags is a copy, so later edits to the caller's inputs array do not count as a
				// change.
				if (flags == null || flags.length != inputs.length) {
					flags = new int[inputs.length];
				}

				System.arraycopy(inputs, 0, flags, 0, inputs.length);
			} else {
				flags = null;
			}

			if (isLoaded) {
				pairBuffer[0] = 0;
				pairBuffer[1] = 0;
			}

			int imagesLeft;
			loaded = (imagesLeft = prepareImages()) == 0;
			int slotsLeft;
			dirty2 = (slotsLeft = countActiveSlots()) == 0;
			int namesLeft;
			dirty = (namesLeft = countNames()) == 0;
			pairBuffer[0] += imagesLeft + slotsLeft + namesLeft;
			if (gc) {
				System.gc();
			}

			return false;
		} else if (dirty && loaded && dirty2 && isLoaded) {
			if (now - lastFrameTime < 1000L) {
				return false;
			}

			soundOn = false;
			return true;
		} else {
			int i = frameDelay;

			// With block set, stages are stepped until all are done or frameDelay ms have passed
			// since now. Otherwise exactly one step runs.
			while(advanceLoad2() && block && Timer.currentTime() - now < (long)i) {
			}

			return false;
		}
	}

	/**
	 * Advances only the first unfinished stage, in the fixed order images, slots, names, then
	 * processEvents. Returns false once all four are done.
	 */
	private static boolean advanceLoad2() {
		if (!loaded) {
			loaded = loadNextImages();
			return true;
		} else if (!dirty2) {
			openResource();
			dirty2 = advanceLoad();
			return true;
		} else if (!dirty) {
			clearOutfits();
			dirty = isRendering();
			return true;
		} else if (!isLoaded) {
			isLoaded = instance.processEvents();
			return true;
		} else {
			return false;
		}
	}
		public static final int currentMask() {
		return activeMask;
	}

	public static final void requestRedraw() {
		busy = true;
	}

	public static final int readResource(String path) {
		int readCount = 0;

		try {
			DataInputStream input1;
			readCount = (input1 = new DataInputStream(instance.getClass().getResourceAsStream(path))).read(keys);
			input1.close();
		} catch (Exception e) {}

		return readCount;
	}

	/**
	 * Entries follow an optional 3-byte prefix, each preceded by an unsigned-short length, and a
	 * zero length ends the list. The chosen entry is copied into keys and its length returned, or
	 * 0 when entry lies past the end.
	 */
	public static final int readResourceEntry(String path, int entry, boolean flag) {
		int length = 0;

		try {
			DataInputStream input = new DataInputStream(instance.getClass().getResourceAsStream(path));
			if (flag) {
				input.skipBytes(3);
			}

			int size;
			length = size = input.readUnsignedShort();
			int index = 0;
			while (size > 0) {
				if (index == entry) {
					input.readFully(keys, 0, size);
					break;
				}

				input.skipBytes(size);
				length = size = input.readUnsignedShort();
				index++;
			}

			input.close();
			return length;
		} catch (Exception e) {}

		return length;
	}

	public static final int readFully(DataInputStream input, byte[] buffer, int offset, int length) throws Exception {
		input.readFully(buffer, offset, length);
		return length;
	}

	/** The packed value holds x in its high 32 bits and y in its low 32 bits. */
	public static boolean withinRadius(long packed, int dist) {
		long dx = (int)(packed >> 32);
		long dy = (int)packed;
		// The comparison is strict and done in long, so squares are not cut to 32 bits. For (3, 4)
		// with dist 5 it returns false.
		return dx * dx + dy * dy < (long)dist * dist;
	}

	public static final int angleOf(long packed) {
		if (packed == 0L) {
			return 0;
		} else {
			int dx = (int)(packed >> 32);
			int dy = (int)packed;
			int angle = 0;
			int absY = dy < 0 ? -dy : dy;
			if (dx >= 0) {
				angle += 64 - fixedSin(angleLookup(dx - absY, dx + absY));
			} else {
				angle += 192 - fixedSin(angleLookup(dx + absY, absY - dx));
			}

			// Negative y mirrors to 512 - angle. The zero vector returns 0.
			if (dy < 0) {
				angle = 512 - angle;
			}

			return angle;
		}
	}

	public static final int countBits(int value) {
		int count = 0;
		// The loop runs 32 times until the bit shifts out, so the sign bit counts too:
		// countBits(-1) is 32.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				count++;
			}
		}
		return count;
	}

	public static final int dirX(int dir) {
		// Opposite bits cancel, so dir 10 gives 0.
		return ((dir & 2) != 0 ? 1 : 0) + ((dir & 8) != 0 ? -1 : 0);
	}

	public static final int dirY(int dir) {
		return ((dir & 4) != 0 ? 1 : 0) + ((dir & 1) != 0 ? -1 : 0);
	}

	public static final int sign(int n) {
		if (n == 0) {
			return 0;
		} else {
			return n < 0 ? -1 : 1;
		}
	}

	public static final boolean tryUpdate(int mask) {
		return updateLoad(mask, null, true, false);
	}

	private static short[] lineSpans;
	private static int bitsPerRow;

	public static int[][] valueTable;
	public static int[] valueList;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int scrollX;
	public static int scrollY;
	public static int cursorX;
	public static int cursorY;
	public static final int screenWidth;
	public static final int screenHeight;
	public static final int screenArea;
	public static boolean running;
	public static boolean paused;
	public static int menuIndex;
	public static int menuCount;
	public static byte[] saveData;

	public static final void drawSprite(Graphics g, int id, int x, int y) {
		drawSpriteAt(g, id, x, y, 0);
	}

	public static final void drawSpriteAt(Graphics g, int id, int x, int y, int loadState) {
		drawOutfit(g, id, levelData[id], x, y, loadState);
	}

	public static final boolean hasOutfit(int id) {
		return levelData[id] != null;
	}

	public static final int outfitWidth(int id) {
		return levelData[id][8] & 255;
	}

	public static final int outfitHeight(int id) {
		byte data;
		// With bit 7 set, the low seven bits count in tens, so 0x85 gives 50.
		return ((data = levelData[id][3]) & 128) != 0 ? (data & 127) * 10 : data & 127;
	}

	public static final int outfitArea(int id) {
		return outfitWidth(id) * outfitHeight(id);
	}

	public static final int outfitAnchorX(int id) {
		return levelData[id][6] & 255;
	}

	public static final int outfitAnchorY(int id) {
		return levelData[id][7] & 255;
	}

	public static final Image getImage(int id, int tileIndex) {
		return images[frameIndex(id, tileIndex)];
	}

	/**
	 * Each record built below holds 8 header bytes, the frame count at byte 8 and 4 bytes per
	 * frame. After that come a big-endian sequence length and that many big-endian image indices.
	 * levelData must already have a slot per outfit. A swallowed exception leaves the tables
	 * partly filled.
	 */
	public static final void loadOutfits() {
		try {
			Class cls = instance.getClass();
			DataInputStream input = new DataInputStream(cls.getResourceAsStream("/outfits"));
			input.skipBytes(3);
			imageCount = input.readUnsignedShort();
			tileData = new byte[imageCount][];
			scratch = new byte[imageCount];
			images = new Image[imageCount];

			int i;
			for(i = 0; i < imageCount; ++i) {
				// Bytes 2 to 4 come from the stream, and bytes 3 and 4 form readHeaderFlag. Bytes
				// 0 and 1 are copied from the header of the outfit using this image.
				byte[] tile = new byte[5];
				readFully(input, tile, 2, 3);
				tileData[i] = tile;
			}

			int count = input.readUnsignedShort();

			for(i = 0; i < count; ++i) {
				byte[] header = new byte[8];
				readFully(input, header, 0, 8);
				int numFrames;
				byte[] positions = new byte[(numFrames = input.readByte() & 255) << 2];
				readFully(input, positions, 0, numFrames << 2);
				int seqLength;
				byte[] sequence = new byte[(seqLength = input.readUnsignedShort()) << 1];
				readFully(input, sequence, 0, seqLength << 1);
				byte[] full = new byte[9 + (numFrames << 2) + 2 + (seqLength << 1)];
				levelData[i] = full;
				System.arraycopy(header, 0, full, 0, 8);
				full[8] = (byte)numFrames;
				System.arraycopy(positions, 0, full, 9, numFrames << 2);
				full[9 + (numFrames << 2)] = (byte)(seqLength >> 8);
				full[9 + (numFrames << 2) + 1] = (byte)seqLength;
				System.arraycopy(sequence, 0, full, 9 + (numFrames << 2) + 2, seqLength << 1);
				int frames = frameCount(i);

				for(int j = 0; j < frames; ++j) {
					int idx = frameIndex(i, j);
					tileData[idx][0] = header[0];
					tileData[idx][1] = header[1];
				}
			}

			int objectCount = input.readUnsignedShort();
			objectData = new byte[objectCount][];
			paletteExtra = new byte[objectCount][];

			int length;
			for(i = 0; i < objectCount; ++i) {
				byte[] data = new byte[length = input.readUnsignedShort() * 3];
				readFully(input, data, 0, length);
				objectData[i] = data;
				if ((length = input.readUnsignedShort()) > 0) {
					byte[] padding = new byte[length];
					readFully(input, padding, 0, length);
					paletteExtra[i] = padding;
				}
			}

			input.close();
		} catch (Exception e) {}

	}

	/**
	 * Marks images used by outfits that shouldLoad accepts, frees the unmarked ones and returns
	 * how many marked images are still missing. Rewinding counter2 makes loadNextImages rescan
	 * from slot 0.
	 */
	public static final int prepareImages() {
		int toRead = 0;

		int i;
		for(i = 0; i < imageCount; ++i) {
			scratch[i] = 0;
		}

		for(i = 0; i < 304; ++i) {
			if (shouldLoad(i)) {
				int numFrames = frameCount(i);

				for(int j = 0; j < numFrames; ++j) {
					int idx = frameIndex(i, j);
					scratch[idx] = 1;
				}
			}
		}

		for(i = 0; i < imageCount; ++i) {
			if (scratch[i] == 0) {
				images[i] = null;
			} else if (images[i] == null) {
				++toRead;
			}
		}

		counter2 = 0;
		dirty3 = true;
		return toRead;
	}

	/**
	 * Decodes at most one image per call. Once counter2 reaches imageCount, it closes the stream
	 * and returns true.
	 */
	public static final boolean loadNextImages() {
		for(boolean loaded = false; counter2 < imageCount && !loaded; loaded = loadImageStep()) {
		}

		if (counter2 == imageCount) {
			try {
				input.close();
			} catch (Exception e) {}

			input = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the next image slot from the sequential "/images" stream, opened on demand past its
	 * 5-byte prefix. Consecutive slots with equal readHeaderFlag values share one length-prefixed
	 * blob. counter2 advances even when an exception is swallowed, so a failing slot is skipped
	 * and not retried.
	 */
	private static boolean loadImageStep() {
		boolean loaded = false;

		try {
			if (input == null) {
				Class cls = instance.getClass();
				input = new DataInputStream(cls.getResourceAsStream("/images"));
				input.skipBytes(5);
			}

			int headerSize = readHeaderFlag(counter2);
			// At a group boundary, dirty3 still true means no slot of the previous group read its
			// blob, so the blob's length is read and its bytes skipped to keep the stream aligned.
			if (counter2 != 0 && headerSize != readHeaderFlag(counter2 - 1)) {
				imageChained = false;
				if (dirty3) {
					int skip = readShortValue();
					input.skipBytes(skip);
				}

				dirty3 = true;
			}

			// True when an earlier slot of the same group is loaded, so readImage reuses the bytes
			// already in keys instead of reading the stream.
			boolean chained = chainedLoaded(headerSize, counter2);
			if (scratch[counter2] == 1 && images[counter2] == null) {
				dirty3 = false;
				images[counter2] = loadImage(chained);
				loaded = true;
			}
		} catch (Exception e) {}

		++counter2;
		return loaded;
	}

	private static boolean containsIndex(int index) {
		if (flags != null) {
			int i = 0;

			for(int length = flags.length; i < length; ++i) {
				if (flags[i] == index) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean shouldLoad(int id) {
		return hasOutfit(id) && ((objectProperty(6, id, 0) & activeMask) != 0 || containsIndex(id));
	}

	private static boolean chainedLoaded(int headerSize, int index) {
		return imageChained && index > 0 && headerSize == readHeaderFlag(index - 1) ? (images[index - 1] != null ? true : chainedLoaded(headerSize, index - 1)) : false;
	}

	private static int readHeaderFlag(int index) {
		byte[] data;
		return ((data = tileData[index])[3] & 255) << 8 | data[4] & 255;
	}

	private static int frameCount(int id) {
		byte[] data;
		int i2 = 9 + (((data = levelData[id])[8] & 255) << 2);
		return (data[i2] & 255) << 8 | data[i2 + 1] & 255;
	}

	private static int frameIndex(int id, int tileIndex) {
		byte[] data;
		int i3 = 9 + (((data = levelData[id])[8] & 255) << 2);
		// tileIndex wraps modulo the sequence length, so any non-negative counter works. A zero
		// length throws ArithmeticException.
		i3 += 2 + (tileIndex % ((data[i3] & 255) << 8 | (data[i3 + 1] & 255)) << 1);
		return (data[i3] & 255) << 8 | data[i3 + 1] & 255;
	}

	private static int readShortValue() throws Exception {
		return input.readUnsignedShort();
	}

	private static Image loadImage(boolean flag) throws Exception {
		Image img = readImage(flag);
		++pairBuffer[1];
		return img;
	}

	private static int lastImageLength;
	private static boolean dirty3;
	private static boolean imageChained;
	private static final Image readImage(boolean flag) throws Exception {
		if (!flag) {
			lastImageLength = input.readUnsignedShort();
			readFully(input, keys, 0, lastImageLength);
			imageChained = true;
		}

		return createImage(keys, lastImageLength);
	}

	private static final void drawOutfit(Graphics g, int id, byte[] data, int x, int y, int flags) {
		x += data[4];
		y += data[5];
		int maxWidth = data[6] & 255;
		int maxHeight = data[7] & 255;
		byte align = data[2];
		int numFrames = data[8] & 255;
		int interval = (data[3] & 128) != 0 ? (data[3] & 127) * 10 : data[3] & 127;
		byte transform = 0;
		if (numFrames > 0) {
			// The frame is flags / interval % numFrames, so interval must be non-zero. With
			// interval 5 and 3 frames, flags 17 picks frame 0.
			int cycleIndex = flags / interval % numFrames;
			int dataIndex = 9 + (cycleIndex << 2);
			interval = data[dataIndex];
			transform = data[1 + dataIndex];
			x += data[2 + dataIndex];
			y += data[3 + dataIndex];
			flags = interval & 255;
		}

		boolean tiled = true;
		Image iconImg = null;
		int width = 0;
		int height = 0;
		// Tiling applies only when the record holds at most one sequence entry and the image
		// exceeds the maxWidth by maxHeight box in both orientations.
		if (data.length <= 9 + (numFrames << 2) + 2 + 3) {
			iconImg = getImage(id, 0);
			width = iconImg.getWidth();
			height = iconImg.getHeight();
			if (maxWidth == 0 || maxHeight == 0 || width <= maxWidth && height <= maxHeight || height <= maxWidth && width <= maxHeight) {
				tiled = false;
			}
		} else {
			tiled = false;
		}

		if (tiled) {
			// Anchor bits follow Graphics: RIGHT (8) shifts x by the full box width and HCENTER
			// (1) by half. BOTTOM (32) and VCENTER (2) do the same for y.
			if ((align & 8) > 0) {
				x -= maxWidth;
			} else if ((align & 1) > 0) {
				x -= maxWidth >> 1;
			}

			if ((align & 32) > 0) {
				y -= maxHeight;
			} else if ((align & 2) > 0) {
				y -= maxHeight >> 1;
			}

			drawTiledImage(g, x, y, maxWidth, maxHeight, iconImg, flags, transform);
		} else {
			Image img = getImage(id, flags);
			// The low two bits give 0, 90, 180 or 270, and bits 2 and 3 move up by 11. Transform 5
			// gives 90 | 8192 = 8282.
			int xform = ((transform & 3) * 90 | (transform & 12) << 11);
			if (xform == 0) {
				g.drawImage(img, x, y, align);
			} else {
				drawImageRegion(g, img, x, y, align, xform);
			}

		}
	}
	private static byte[][] fontData1;
	private static short[][] fontRanges1;
	private static byte[][] fontData2;
	private static short[][] fontRanges2;
	private static Font[] fonts;
	public static String title;
	private static long startTime;
	private static long elapsedTime;


	public static final Font defaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int id, String s, int x, int y, int anchor) {
		return drawString(id, graphics, s, x, y, anchor);
	}

	public static final int drawObject(int id, Graphics g, Object s, int offset, int length, int x, int y, int anchor) {
		int width = 0;

		byte flag;
		// Only fonts whose first data byte is 1 draw. Other kinds draw nothing and report 0, as do
		// the measuring methods below.
		if ((flag = fontData2[id][0]) == 1) {
			width = drawBitmapString(id, g, s, offset, length, x, y, anchor);
		}

		return width;
	}

	public static final int drawString(int id, Graphics g, String s, int x, int y, int anchor) {
		return drawObject(id, g, s, 0, s.length(), x, y, anchor);
	}

	public static final int charWidth(int id, char c) {
		byte flag;
		if ((flag = fontData2[id][0]) == 1) {
			return charAdvance(id, c);
		}
		return 0;
	}

	public static final int charHeight(int id, char c) {
		byte flag;
		if ((flag = fontData2[id][0]) == 1) {
			return charSpacing(id, c);
		}
		return 0;
	}

	public static final int textWidth(int id, Object s) {
		return s instanceof String ? measureText(id, s, 0, ((String)s).length()) : measureText(id, s, 0, ((char[])s).length);
	}

	public static final int measureText(int id, Object s, int offset, int length) {
		byte flag;
		if ((flag = fontData2[id][0]) == 1) {
			return measureBitmapText(id, s, offset, length);
		}
		return 0;
	}

	public static final int fontAscent(int id) {
		byte flag;
		if ((flag = fontData2[id][0]) == 1) {
			return ascentAt(id);
		}
		return 0;
	}

	public static final int fontDescent(int id) {
		byte flag;
		if ((flag = fontData2[id][0]) == 1) {
			return fontAscentAt(id);
		}
		return 0;
	}

	public static final boolean fits(String text, int id) {
		int i = 0;

		for(int len = text.length(); i < len; ++i) {
			char ch = text.charAt(i);
			// Returns true at the first character other than { } | _ for which findCharIndex
			// returns -2.
			if (ch != '{' && ch != '}' && ch != '|' && ch != '_' && findCharIndex(id, ch) == -2) {
				return true;
			}
		}

		return false;
	}

	public static final int fontFlag(int id) {
		return fontData2[id][0];
	}

	/**
	 * At offset o, keys holds a signed 16-bit byte count. If it is positive, a range count
	 * follows, then per range a min, a max and max - min + 1 glyph bytes. Returns the offset after
	 * what was parsed.
	 */
	private static final int readFontGlyphs(int id, byte[][] fontData, short[][] fontWidths, int o) {
		short bytes = readShort2(keys, o);
		o+=2;
		if (bytes > 0) {
			short[] shorts = new short[27];
			fontWidths[id] = shorts;
			fontData[id] = new byte[bytes];
			int totalWidth = 0;
			byte n = keys[o++];

			for(int i = 0; i < n; ++i) {
				short min = readShort2(keys, o);
				o+=2;
				short max = readShort2(keys, o);
				o+=2;
				int len = max - min + 1;
				System.arraycopy(keys, o, fontData[id], totalWidth, len);
				o+=len;
				// Each range takes three shorts: min, max and the start offset in fontData. Slots
				// 0 to 23 fit 8 ranges. Slot 24 holds the count, 25 the first min and 26 the last
				// max.
				shorts[i * 3] = (short)min;
				shorts[i * 3 + 1] = (short)max;
				shorts[i * 3 + 2] = (short)totalWidth;
				totalWidth += len;
			}

			shorts[24] = (short)n;
			shorts[24 + 1] = shorts[0];
			shorts[24 + 2] = shorts[n * 3 - 2];
		}

		return o;
	}
}
