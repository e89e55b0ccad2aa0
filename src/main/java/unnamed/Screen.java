/*
 * Reads the per-device setup from /device.bin: key codes and soft keys, touch zones, screen
 * geometry, the font and text metrics, and performance flags. It then derives the view size, the
 * centring offsets and the layout steps. Every value is a static field, so loadDeviceConfig has to
 * run before anything reads them; GameMIDlet calls it first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Screen {

	public static int[] keyCodes;
	public static int   keyCount;
	public static int   keyLeft;
	public static int   keyRight;
	public static int   keyUp;
	public static int   keyDown;
	public static int   keyFire;
	private static int  primarySoftKey;
	private static int  secondarySoftKey;
	public static int   leftSoftKey;
	public static int   rightSoftKey;
	public static int   leftSoftKeyPos;
	public static int   rightSoftKeyPos;
	public static boolean softKeysSwapped;
	public static short[] touchZones;
	public static boolean touchEnabled;
	public static boolean showTouchImage;
	public static short touchImageX, touchImageY;
	public static boolean fullScreen;
	public static boolean showTitle;
	public static boolean useOffset;
	private static int  rawWidth;
	public static int   rawHeight;
	public static int   viewW;
	public static int   viewH;
	public static int   contentWidth;
	public static int   contentHeight;
	public static int   viewX;
	public static int   viewY;
	public static int   marginX;
	public static int   marginY;
	private static int  areaRight;
	private static int  areaBottom;
	public static int   screenWidth;
	public static int   screenHeight;
	public static boolean scaled;
	public static int   scale;
	public static boolean hasFrame;
	public static int   frameWidth;
	public static int   frameHeight;
	public static int   frameId;
	public static int   frameRate;
	public static Font  font           = null;
	public static int   lineHeight;
	public static int   narrowCharWidth;
	public static int   charWidth;
	public static boolean textShadow;
	private static boolean lowFrameRate;
	private static boolean lowMemory;
	public static boolean autoScroll;
	public static int   gcSeconds;
	public static int   faceCacheSize;
	public static int   columnStep;
	public static int   lineStep;
	public static int   rowHeight;
	public static void loadDeviceConfig() {
		try {
			// Uses the String class only to reach getResourceAsStream for a path at the root of
			// the JAR.
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/device.bin"));
			// The leading int is read and ignored.
			dis.readInt();
			readConfig(dis);
			fullScreen = dis.readBoolean();
			useOffset = dis.readBoolean();
			showTitle = dis.readBoolean();
			rawWidth = dis.readInt();
			rawHeight = dis.readInt();
			contentWidth = dis.readInt();
			contentHeight = dis.readInt();
			marginX = dis.readInt();
			marginY = dis.readInt();
			areaRight = dis.readInt();
			areaBottom = dis.readInt();
			// With useOffset, the view is the whole raw screen and the content is the inset area;
			// otherwise the inset area becomes the view. Example: raw 240x320, marginY 20,
			// areaBottom 300 and useOffset give viewH 320, contentHeight 280 and viewY 20.
			if (useOffset) {
				viewW = rawWidth;
				viewH = rawHeight;
				contentWidth = areaRight - marginX;
				contentHeight = areaBottom - marginY;
				screenWidth = contentWidth;
				screenHeight = contentHeight;
			} else {
				viewW = areaRight - marginX;
				viewH = areaBottom - marginY;
				screenWidth = viewW;
				screenHeight = viewH;
			}
			viewX = (viewW - contentWidth) / 2;
			viewY = (viewH - contentHeight) / 2;
			// Codes 1 to 3 pick the large, medium or small system font, and any other code leaves
			// font unchanged.
			switch (dis.readByte()) {
			case 1:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				break;
			case 2:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				break;
			case 3:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;
			}
			narrowCharWidth = dis.readByte();
			lineHeight = dis.readByte();
			// rowHeight is never below 19; for lineHeight 18 it becomes 21.
			if (lineHeight < 16) {
				rowHeight = 19;
			} else {
				rowHeight = lineHeight + 3;
			}
			charWidth = dis.readByte();
			textShadow = dis.readByte() > 0;
			// Both flags are stored inverted, so false in the file selects the low setting.
			lowFrameRate = !dis.readBoolean();
			lowMemory = !dis.readBoolean();
			autoScroll = dis.readBoolean();
			scaled = dis.readBoolean();
			scale = dis.readUnsignedByte();
			hasFrame = dis.readBoolean();
			frameId = dis.readInt();
			frameWidth = dis.readShort();
			frameHeight = dis.readShort();
			if (lowFrameRate) {
				frameRate = 12;
				// The lower frame rate also replaces speed step 2 with step 3.
				Config.speedSteps[2] = Config.speedSteps[3];
			} else {
				frameRate = 16;
			}
			if (lowMemory) {
				faceCacheSize = 3;
				gcSeconds = 5;
			} else {
				faceCacheSize = 7;
				gcSeconds = 10;
			}
			// Picks the widest column step that still fits seven columns. Example: charWidth 12
			// and viewW 176 give 22*7 = 154, so the step is 22.
			if (viewW >= (charWidth + 10) * 7) {
				columnStep = charWidth + 10;
			} else if (viewW >= (charWidth + 5) * 7) {
				columnStep = charWidth + 5;
			} else {
				columnStep = charWidth + 3;
			}
			// The shift by 3 tests whether eight lines fit. Example: lineHeight 14 needs 144
			// pixels for a step of 18.
			if (viewH >= (lineHeight + 4) << 3) {
				lineStep = lineHeight + 4;
			} else {
				lineStep = lineHeight + 3;
			}
			dis.close();
			System.gc();
		} catch (Throwable t) {
			// Any failure, including IOException, is rethrown unchanged and unchecked.
			throw rethrow(t);
		}
	}

	private static void readConfig(DataInputStream stream) throws IOException {
		keyCount = stream.readByte();
		// A second byte of 0 or less skips the stored table and uses the twelve standard keypad
		// codes, with keyCount forced to 1; otherwise 12 codes are read per set.
		if (stream.readByte() <= 0) {
			keyCount = 1;
			keyCodes = new int[12 * keyCount];
			keyCodes[0] = Canvas.KEY_NUM0;
			keyCodes[1] = Canvas.KEY_NUM1;
			keyCodes[2] = Canvas.KEY_NUM2;
			keyCodes[3] = Canvas.KEY_NUM3;
			keyCodes[4] = Canvas.KEY_NUM4;
			keyCodes[5] = Canvas.KEY_NUM5;
			keyCodes[6] = Canvas.KEY_NUM6;
			keyCodes[7] = Canvas.KEY_NUM7;
			keyCodes[8] = Canvas.KEY_NUM8;
			keyCodes[9] = Canvas.KEY_NUM9;
			keyCodes[10] = Canvas.KEY_STAR;
			keyCodes[11] = Canvas.KEY_POUND;
		} else {
			keyCodes = new int[12 * keyCount];
			for (int i = 0; i < 12 * keyCount; i++) {
				keyCodes[i] = stream.readUnsignedByte();
			}
		}
		keyLeft = stream.readByte();
		keyRight = stream.readByte();
		keyUp = stream.readByte();
		keyDown = stream.readByte();
		keyFire = stream.readByte();
		primarySoftKey = stream.readByte();
		secondarySoftKey = stream.readByte();
		// The assignment inside the test stores the flag too; when it is set, the primary key goes
		// on the left (position 1).
		if (softKeysSwapped = stream.readBoolean()) {
			leftSoftKey = primarySoftKey;
			rightSoftKey = secondarySoftKey;
			leftSoftKeyPos = 1;
			rightSoftKeyPos = 3;
		} else {
			leftSoftKey = secondarySoftKey;
			rightSoftKey = primarySoftKey;
			leftSoftKeyPos = 3;
			rightSoftKeyPos = 1;
		}
		touchEnabled = stream.readBoolean();
		showTouchImage = stream.readBoolean();
		touchImageX = stream.readShort();
		touchImageY = stream.readShort();
		// Each zone is five shorts; a count of 0 leaves touchZones as it was.
		int zoneCount = stream.readUnsignedByte();
		if (zoneCount > 0) {
			touchZones = new short[zoneCount * 5];
			for (int i = 0; i < zoneCount; i++) {
				touchZones[i * 5 + 0] = stream.readShort();
				touchZones[i * 5 + 1] = stream.readShort();
				touchZones[i * 5 + 2] = stream.readShort();
				touchZones[i * 5 + 3] = stream.readShort();
				touchZones[i * 5 + 4] = stream.readShort();
			}
		}
	}

	public static void clearBorders(Graphics g) {
		// translate is relative, so after applyOffset this moves the origin back to the raw corner
		// before the four black strips are painted around the area.
		g.translate(-marginX, -marginY);
		g.setClip(0, 0, rawWidth, rawHeight);
		g.setColor(0);
		g.fillRect(0, 0, marginX, rawHeight);
		g.fillRect(areaRight, 0, rawWidth, rawHeight);
		g.fillRect(0, 0, rawWidth, marginY);
		g.fillRect(0, areaBottom, rawWidth, rawHeight);
	}

	public static void applyOffset(Graphics g) {
		// Moves the origin to the inner area's top-left corner; clearBorders undoes this move.
		g.translate(marginX, marginY);
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so no throws clause is needed. The declared return
		// type lets callers write throw rethrow(t) so the compiler sees the path end.
		throw (T) thrown;
	}

}
