/*
 * Turns raw key codes and touch points into 13 boolean slots that game code polls. setKeyState
 * clears every slot and then sets the one slot the code maps to, so at most one direction or
 * action is held at a time. The exact soft key codes are the exception and also set slot 0 or 1.
 * handleTouch maps a touch to a key code through Screen.touchZones and reuses setKeyState, and
 * drawTouchImage lazily loads and draws the touch overlay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyState {
    /**
     * Slots: 0 and 1 exact soft keys, 2 up, 3 down, 4 left, 5 right, 6 left soft key, fire, group
     * 5 or group leftSoftKeyPos, 7 right soft key or group rightSoftKeyPos, 8 to 12 key groups 7,
     * 9, 0, 10 and 11.
     */
    private static boolean[] keyDown = new boolean[13];
    private static Image touchImage = null;
    private static boolean touchImageOk = true;

    public static void setKeyState(final boolean down, final int keyCode) {
        // Clearing first means a release (down false) also clears every other slot, and a new
        // press drops whatever was held before.
        clearKeys();
        int slot = -1;
        // The first matching branch wins, so a code listed in two groups maps only to the earlier
        // slot.
        if (matchesKeyGroup(2, keyCode) || keyCode == Screen.keyUp) {
            slot = 2;
        } else if (keyCode == Screen.keyDown || matchesKeyGroup(8, keyCode)) {
            slot = 3;
        } else if (keyCode == Screen.keyLeft || matchesKeyGroup(4, keyCode)) {
            slot = 4;
        } else if (keyCode == Screen.keyRight || matchesKeyGroup(6, keyCode)) {
            slot = 5;
        } else if (keyCode == Screen.leftSoftKey || matchesKeyGroup(Screen.leftSoftKeyPos, keyCode) || matchesKeyGroup(5, keyCode) || keyCode == Screen.keyFire) {
            // The exact soft key code also raises slot 0 (or slot 1 below) alongside slot 6 (or
            // 7); a code matched only through key groups sets just slot 6 or 7.
            if (keyCode == Screen.leftSoftKey) {
                keyDown[0] = down;
            }
            slot = 6;
        } else if (keyCode == Screen.rightSoftKey || matchesKeyGroup(Screen.rightSoftKeyPos, keyCode)) {
            if (keyCode == Screen.rightSoftKey) {
                keyDown[1] = down;
            }
            slot = 7;
        } else if (matchesKeyGroup(7, keyCode)) {
            slot = 8;
        } else if (matchesKeyGroup(9, keyCode)) {
            slot = 9;
        } else if (matchesKeyGroup(0, keyCode)) {
            slot = 10;
        } else if (matchesKeyGroup(10, keyCode)) {
            slot = 11;
        } else if (matchesKeyGroup(11, keyCode)) {
            slot = 12;
        }
        if (slot >= 0) {
            keyDown[slot] = down;
        }
    }

    public static boolean isKeyDown(final int slot) {
        return keyDown[slot];
    }

    /**
     * Returns the lowest held slot or -1; after an exact left soft key press this is 0, not 6.
     */
    public static byte firstDownKey() {
        for (byte slot = 0; slot < keyDown.length; ++slot) {
            if (keyDown[slot]) {
                return slot;
            }
        }
        return -1;
    }

    public static void clearKeys() {
        for (int i = 0; i < 13; ++i) {
            keyDown[i] = false;
        }
    }

    /**
     * Screen.keyCodes is read as rows of Screen.keyCount codes, one row per group: with keyCount
     * 3, group 4 checks entries 12, 13 and 14.
     */
    private static boolean matchesKeyGroup(final int group, final int keyCode) {
        for (int i = 0; i < Screen.keyCount; ++i) {
            if (keyCode == Screen.keyCodes[group * Screen.keyCount + i]) {
                return true;
            }
        }
        return false;
    }

    public static void handleTouch(final int x, final int y, final boolean down) {
        if (!Screen.touchEnabled) {
            return;
        }
        final short[] hitZones = Screen.touchZones;
        // Each hit zone takes five entries: left, top, right, bottom, key code.
        for (int i = 0; i < hitZones.length; i += 5) {
            // The first zone containing the point decides, and later overlapping zones are not
            // tested.
            if (GameUtils.inRect(x, y, hitZones[i], hitZones[i + 1], hitZones[i + 2], hitZones[i + 3])) {
                final short zoneKey = hitZones[i + 4];
                // A zone whose key code is 0 swallows the touch without changing key state.
                if (zoneKey != 0) {
                    setKeyState(down, zoneKey);
                }
                return;
            }
        }
    }

    public static void drawTouchImage(final Graphics graphics) {
        if (!Screen.showTouchImage || !touchImageOk) {
            return;
        }
        // Loaded at most once; a failed load clears touchImageOk, so later calls return at once
        // instead of retrying.
        if (touchImage == null && touchImageOk) {
            try {
                touchImage = Image.createImage("/touch.png");
            }
            catch (Exception ex) {
                touchImageOk = false;
                return;
            }
        }
        graphics.drawImage(touchImage, Screen.touchImageX, Screen.touchImageY, 0);
    }
}
