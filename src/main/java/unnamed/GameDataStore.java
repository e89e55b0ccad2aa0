package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// ════════════════════════════════════════════════════════════════════════════
//  GameDataStore  —  Static game data repository
//
//  Holds the resource caches, the fighter data and story event tables, the packed
//  item table with the live inventory, and the packed effect table.
// ════════════════════════════════════════════════════════════════════════════
public final class GameDataStore {

    /** Reusable lookup key – avoids allocating a new IntKey per query. */
    private static IntKey lookupKey = new IntKey();

    // ── Resource caches ───────────────────────────────────────────────────

    /** Node sprite cache */
    private static Hashtable nodeCache = new Hashtable();

    /** Record resource cache */
    private static Hashtable recordCache = new Hashtable();

    /** Sequence cache (MoveRules instances) */
    private static Hashtable sequenceCache = new Hashtable();

    // ── Game data ─────────────────────────────────────────────────────────

    /** Fighter data table of /property.bin */
    private static FighterData[] fighterData = null;

    /** Story event table of /event.bin */
    private static GameEvent[] events = null;

    // ── Item table ────────────────────────────────────────────────────────

    /** Total item capacity (file count + margin) */
    private static int itemCapacity = 0;

    /** Shared string pool */
    private static String[] strings = null;

    /** Item entry offsets in the packed binary */
    private static int[] itemOffsets;

    /** Per-item count, worn count and next list, indexed by id */
    private static byte[] itemCounts, itemWornCounts, itemNextLists;

    /** Packed item binary stream */
    private static ByteArrayInputStream itemStream;
    private static DataInputStream itemReader;

    /** Active inventory set */
    private static Hashtable ownedItems = new Hashtable();

    // ── Effect table ──────────────────────────────────────────────────────

    /** Resource name list: effectNames[i] = "effect_" + i */
    public static String[] effectNames;

    /** Type byte read for each named effect */
    public static byte[] effectTypes;

    /** Packed effect entries: effectData[i][0]=header, [i][j+1]=row data */
    public static byte[][][] effectData;
    // ── Node cache ────────────────────────────────────────────────────────

    /** Returns the sprite for {@code key}, or null if not loaded. */
    public static Sprite getNode(String key) {
        return (Sprite) nodeCache.get(key);
    }

    /** Loads and caches a sprite from a packed resource. */
    public static void loadNode(String sheetName, String key) {
        if (!nodeCache.containsKey(key)) {
            GameUtils.openResource(sheetName, GameUtils.parseAfterUnderscore(key));
            if (GameUtils.resourceStream != null) {
                nodeCache.put(key, new Sprite(GameUtils.resourceStream, GameUtils.resourceCursor));
                GameUtils.closeResource();
            }
        }
    }

    /** Loads with explicit tile dimensions. */
    public static void loadNodeSized(String sheetName, String key, int tileW, int tileH) {
        if (!nodeCache.containsKey(key)) {
            GameUtils.openResource(sheetName, GameUtils.parseAfterUnderscore(key));
            if (GameUtils.resourceStream != null) {
                nodeCache.put(key, new Sprite(GameUtils.resourceStream, GameUtils.resourceCursor, tileW, tileH));
                GameUtils.closeResource();
            }
        }
    }

    /** Loads with an explicit sub-type flag. */
    public static void loadNodeWithFlag(String sheetName, String key, int flag) {
        if (!nodeCache.containsKey(key)) {
            GameUtils.openResource(sheetName, GameUtils.parseAfterUnderscore(key));
            if (GameUtils.resourceStream != null) {
                nodeCache.put(key, new Sprite(GameUtils.resourceStream, GameUtils.resourceCursor, flag));
                GameUtils.closeResource();
            }
        }
    }

    /** Evicts a cached sprite. */
    public static void removeNode(String key) {
        nodeCache.remove(key);
    }

    // ── Record cache ──────────────────────────────────────────────────────

    /** Returns the cached FrameTable record, or null. */
    public static FrameTable getRecord(String name) {
        return (FrameTable) recordCache.get(name);
    }

    /** Adds a record to the cache (no-op if already present). */
    public static void putRecord(String name, FrameTable r) {
        if (!recordCache.containsKey(name)) {
            recordCache.put(name, r);
        }
    }

    // ── Sequence cache ────────────────────────────────────────────────────

    /** Returns the cached sequence, or null. */
    public static MoveRules getSequence(String name) {
        return (MoveRules) sequenceCache.get(name);
    }

    /** Adds a sequence to the cache (no-op if already present). */
    public static void putSequence(String name, MoveRules r) {
        if (!sequenceCache.containsKey(name)) {
            sequenceCache.put(name, r);
        }
    }

    // ── Fighter data table ────────────────────────────────────────────────

    /** Returns the fighter record with the given id. */
    public static FighterData getFighterData(int id) {
        return fighterData[id];
    }

    /**
     * Loads the fighter data table from packed binary.
     * Struct: { int id, String name, int[] values, short[] skills, short[] drops, short[] }
     */
    public static void loadFighterData(DataInputStream ds) {
        clearFighterData();

        try {
            int count     = ds.readInt();
            // The table holds count plus 10% extra slots, e.g. 50 records give 55 slots; each
            // record lands at its own stored index, so an index at or past that size throws
            // instead of growing the array.
            int allocSize = count + count / 10;   // 10% growth headroom
            fighterData      = new FighterData[allocSize];

            for (int i = 0; i < count; i++) {
                int idx = ds.readInt();
                String name = GameUtils.readString(ds);
                int[]   values  = GameUtils.readIntArray(ds);
                short[] skills   = GameUtils.readShortArray(ds);
                short[] drops    = GameUtils.readShortArray(ds);
                short[] unused   = GameUtils.readShortArray(ds);
                fighterData[idx] = new FighterData(name, values, skills, drops, unused);
            }
        } catch (IOException e) {
            // Any read failure aborts the whole load; the table has already been cleared, so
            // fighterData stays null afterwards.
            throw new RuntimeException();
        }
    }

    /**
     * Nulls every slot before dropping the array so the records become collectable even if another
     * reference to the array is still held.
     */
    private static void clearFighterData() {
        if (fighterData == null) return;
        for (int i = 0; i < fighterData.length; i++) fighterData[i] = null;
        fighterData = null;
        System.gc();
    }

    // ── Event table ───────────────────────────────────────────────────────

    /**
     * Loads the event table from packed binary.
     * Struct: { int index, boolean fired, boolean repeatable, Object[] payload }
     */
    public static void loadEvents(DataInputStream ds) {
        clearEvents();

        try {
            int count     = ds.readInt();
            int allocSize = count + count / 10;
            events     = new GameEvent[allocSize];

            for (int i = 0; i < count; i++) {
                int      idx     = ds.readInt();
                boolean  fired   = ds.readBoolean();
                boolean  repeatable = ds.readBoolean();
                Object[] payload = GameUtils.readStringArray(ds);
                events[idx]   = new GameEvent(idx, fired, repeatable, payload);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    private static void clearEvents() {
        if (events == null) return;
        for (int i = 0; i < events.length; i++) events[i] = null;
        events = null;
        System.gc();
    }

    /** Saves the event table to {@code ds}; with {@code dummy} only a zero length is written. */
    public static void saveEvents(DataOutputStream ds, boolean dummy) throws IOException {
        if (dummy) {
            ds.writeInt(0);
        } else {
            // Writes the full slot count but one boolean only per non-null slot, so
            // restoreEvents must walk the same slot layout to stay aligned.
            ds.writeInt(events.length);
            for (int i = 0; i < events.length; i++) {
                GameEvent event = events[i];
                if (event != null) ds.writeBoolean(event.fired);
            }
        }
    }

    /** Restores the event table from {@code ds}. */
    public static void restoreEvents(DataInputStream ds, boolean dummy) throws IOException {
        System.gc();
        int savedLen = ds.readInt();
        // With dummy set the saved length is taken on trust and slots are read up to it, so a
        // saved length larger than the live table runs past its end.
        if (dummy || savedLen == events.length) {
            for (int i = 0; i < savedLen; i++) {
                // Null slots read nothing, matching saveEvents, which wrote nothing for them.
                if (events[i] != null) events[i].fired = ds.readBoolean();
            }
        } else {
            System.out.println("事件长度错误");
            throw new RuntimeException();
        }
        System.gc();
    }

    /**
     * Fires the event at {@code id}.
     *
     * <ul>
     *   <li>If entry.repeatable is false and entry.fired is true → <em>lock</em> (return null).</li>
     *   <li>Otherwise, toggle: new fired = !currently.</li>
     *   <li>Return the payload array (may be null).</li>
     * </ul>
     */
    public static Object[] triggerEvent(int id) {
        GameEvent event = events[id];
        if (event == null) throw new RuntimeException();

        // An entry that has fired and is not repeatable stays locked: nothing changes and null is
        // returned.
        if (event.repeatable || !event.fired) {
            event.fired = !event.fired;
            return event.payload;
        }
        return null;
    }

    /** Returns the fired flag of the entry at {@code id}. */
    public static boolean hasEventFired(int id) {
        GameEvent event = events[id];
        if (event == null) throw new RuntimeException();
        return event.fired;
    }

    // ── Item table ────────────────────────────────────────────────────────

    /**
     * Loads the item table from packed binary.
     * Layout: [item count (int)][string count (int)][UTF strings][entry count (int)][(id short, offset int) pairs][dataLength (int)][binary blob]
     */
    public static void loadItems(DataInputStream ds) {
        try {
            // Capacity is the file's item count plus 20 spare ids, e.g. 300 items give ids 0 to
            // 319; ids from the offset table must fall below it.
            itemCapacity = ds.readInt() + 20;   // extra headroom
            itemOffsets  = new int[itemCapacity];
            itemCounts   = new byte[itemCapacity];
            itemWornCounts   = new byte[itemCapacity];
            itemNextLists   = new byte[itemCapacity];

            // No item opens a list yet (0xFF)
            for (int i = 0; i < itemCapacity; i++) {
                // A byte of 0xFF is cast back to -1 in Item.nextList, meaning the row opens no
                // list.
                itemNextLists[i]  = (byte) 0xFF;
                itemOffsets[i] = -1;
            }

            // Read shared string pool
            int strCount = ds.readInt();
            strings = new String[strCount];
            for (int i = 0; i < strCount; i++) strings[i] = ds.readUTF();

            // Read item offset table
            int entryCount = ds.readInt();
            for (int i = 0; i < entryCount; i++) {
                short id     = ds.readShort();
                int   offset = ds.readInt();
                itemOffsets[id] = offset;
            }

            // Read packed binary blob
            int   binLen = ds.readInt();
            byte[] blob  = new byte[binLen];
            ds.readFully(blob);
            itemStream = new ByteArrayInputStream(blob);
            itemReader = new DataInputStream(itemStream);

            ds.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Reads and returns the item record for {@code itemId} from the binary blob.
     * The three flag fields (count/wornCount/nextList) are patched from the live arrays.
     */
    public static Item getItem(int itemId) {
        try {
            int offset = itemOffsets[itemId];
            if (offset < 0) return null;

            // Rewinds to the blob start before skipping; this depends on the stream having its
            // mark at position 0, so every lookup seeks from the beginning.
            itemReader.reset();
            itemReader.skip(offset);

            // Fixed header fields
            short id        = itemReader.readShort();
            // The group is stored as a short but only its low byte is kept.
            byte  group     = (byte) itemReader.readShort();
            short nameIdx   = itemReader.readShort();
            String name     = (nameIdx != -1) ? strings[nameIdx] : null;
            short descIdx   = itemReader.readShort();
            String desc     = (descIdx != -1) ? strings[descIdx]  : null;
            short price     = itemReader.readShort();

            // First variable-length short list
            short paramCount = itemReader.readShort();
            short[] params = null;
            if (paramCount > 0) {
                params = new short[paramCount];
                for (int i = 0; i < paramCount; i++) params[i] = itemReader.readShort();
            }

            // Second variable-length short list
            short modCount = itemReader.readShort();
            short[] statusMods = null;
            if (modCount > 0) {
                statusMods = new short[modCount];
                for (int i = 0; i < modCount; i++) statusMods[i] = itemReader.readShort();
            }

            Item item    = new Item(id, group, name, desc, price, params, statusMods);
            // The counts and nextList always come from the live arrays, never from the blob, so edits
            // survive only through saveItem.
            item.count       = itemCounts[item.id];
            item.wornCount   = itemWornCounts[item.id];
            item.nextList    = itemNextLists[item.id];
            return item;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /** Persists updated flags (count, wornCount, nextList) back to the live arrays. */
    public static void saveItem(Item item) {
        if (item == null) return;
        // Id 0 and ids outside the capacity are silently dropped, so changes to such items are
        // never stored.
        if (item.id <= 0 || item.id >= itemCapacity) return;
        itemCounts[item.id] = item.count;
        itemWornCounts[item.id] = item.wornCount;
        itemNextLists[item.id] = item.nextList;
    }

    /**
     * Sets the list that each item opens when confirmed.
     * Resets the destination vector and adds IntKey objects for each valid item ID.
     *
     * @param itemIds  item IDs to list
     * @param dest     destination Vector to populate
     * @param nextList the list a confirmed item opens
     */
    public static void assignItems(short[] itemIds, Vector dest, int nextList) {
        dest.removeAllElements();
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] > 0) {
                // getItem returns null for an id without an offset, which makes the next line
                // throw.
                Item item = getItem(itemIds[i]);
                item.nextList = (byte) nextList;
                saveItem(item);
                dest.addElement(new IntKey(itemIds[i]));
            }
        }
    }

    /**
     * Adds or removes {@code delta} of item {@code itemId} from the live inventory.
     * If the item is newly added to the inventory its counts are zeroed first.
     */
    public static void adjustItemCount(int itemId, int delta) {
        // The shared lookup key is reused to avoid allocation; this makes these methods unsafe to
        // call from more than one thread.
        lookupKey.value = itemId;
        Item item = getItem(itemId);

        if (!ownedItems.containsKey(lookupKey) && delta > 0) {
            item.count       = 0;
            item.wornCount = 0;
            // A fresh IntKey is stored because the shared lookupKey is mutated on every query and
            // would corrupt the table as a stored key.
            ownedItems.put(new IntKey(itemId), "");
        }

        item.count += delta;
        // Counts never go negative; reaching zero removes the item from the inventory set.
        if (item.count < 1) {
            item.count = 0;
            ownedItems.remove(lookupKey);
        }

        saveItem(item);
    }

    /** Returns true if the player has at least {@code needed} of item {@code itemId}. */
    public static boolean hasItemCount(int itemId, int needed) {
        lookupKey.value = itemId;
        return ownedItems.containsKey(lookupKey)
                && getItem(itemId).count >= needed;
    }

    /**
     * Collects all inventory items whose group matches one of {@code groupIds}
     * and sets each to open list {@code nextList}.
     */
    public static void collectItems(short[] groupIds, Vector dest, int nextList) {
        dest.removeAllElements();
        Enumeration keys = ownedItems.keys();
        while (keys.hasMoreElements()) {
            IntKey k    = (IntKey) keys.nextElement();
            Item item = getItem(k.value);

            for (int i = 0; i < groupIds.length; i++) {
                if (item.group == groupIds[i]) {
                    item.nextList = (byte) nextList;
                    dest.addElement(k);
                    saveItem(item);
                    break;
                }
            }
        }
    }

    /** Saves item inventory counts to {@code ds}. */
    public static void saveItemCounts(DataOutputStream ds) throws IOException {
        // Capacity is written first so loadItemCounts can reject a save made against a different
        // item table.
        ds.writeInt(itemCapacity);
        ds.writeInt(ownedItems.size());

        Enumeration keys = ownedItems.keys();
        while (keys.hasMoreElements()) {
            Item item = getItem(((IntKey) keys.nextElement()).value);
            ds.writeInt(item.id);
            // Counts are written as single bytes, so values above 127 come back negative.
            ds.writeByte(item.count);
            ds.writeByte(item.wornCount);
        }
    }

    /** Restores item inventory counts from {@code ds}. */
    public static void loadItemCounts(DataInputStream ds, boolean dummy) {
        System.gc();
        try {
            int savedCap = ds.readInt();
            // A dummy load skips the capacity check and accepts the save as is.
            if (!dummy && savedCap != itemCapacity) {
                System.out.println("道具长度错误");
                throw new RuntimeException();
            }

            int count = ds.readInt();
            ownedItems.clear();
            itemCounts = new byte[itemCapacity];
            itemWornCounts = new byte[itemCapacity];

            for (int i = 0; i < count; i++) {
                Item item = getItem(ds.readInt());
                item.count       = ds.readByte();
                item.wornCount = ds.readByte();
                ownedItems.put(new IntKey(item.id), "");
                saveItem(item);
            }
        } catch (Exception e) {
            // Any failure, including the capacity mismatch above, surfaces as a bare
            // RuntimeException.
            throw new RuntimeException();
        }
        System.gc();
    }

    // ── Effect table ──────────────────────────────────────────────────────

    /**
     * Loads the effect table from packed binary.
     *
     * <p>Layout:
     * <pre>
     *   [nameCount (short)][entries (short)][repeat × entries]{index (byte), type (byte)}
     *   [effectCount (short)]
     *   [repeat × effectCount]{rowCount (short), [repeat × rowCount]{len (short), bytes[]}}
     * </pre>
     */
    public static void loadEffects(DataInputStream ds) {
        clearEffects();

        try {
            // Read effect type entries
            int typeCount = ds.readShort();
            // Names are indexed directly by the stored byte, so slot 0 is a placeholder and
            // indices run 1..typeCount; a byte above 127 is negative and throws.
            effectNames   = new String[typeCount + 1];      // index 0 = placeholder
            effectTypes   = new byte[effectNames.length];

            short entries = ds.readShort();
            for (int i = 0; i < entries; i++) {
                byte spriteIdx  = ds.readByte();
                byte typeFlag  = ds.readByte();
                effectNames[spriteIdx] = "effect_" + spriteIdx;
                // Masking with 0xFF and casting back to byte leaves the value unchanged.
                effectTypes[spriteIdx] = (byte) (typeFlag & 0xFF);
            }

            // Read packed effect rows
            int effectCount = ds.readShort();
            effectData     = new byte[effectCount + 1][][];  // index 0 unused

            for (int i = 1; i < effectData.length; i++) {
                int rowCount = ds.readShort();
                effectData[i]   = new byte[rowCount][];

                for (int j = 0; j < effectData[i].length; j++) {
                    int rowLen = ds.readShort();
                    // A zero or negative length leaves the row null, which getEffectBytes reports
                    // as no data.
                    if (rowLen > 0) {
                        effectData[i][j] = new byte[rowLen];
                        for (int k = 0; k < effectData[i][j].length; k++) {
                            effectData[i][j][k] = ds.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public static void clearEffects() {
        effectNames = null;
        effectData  = null;
        System.gc();
    }

    // ── Effect data accessors ─────────────────────────────────────────────

    /** Returns the placement mode of the effect entry at {@code effect}. */
    public static int getEffectMode(int effect) {
        return effectData[effect][0][0];
    }

    /** Returns the placement anchor of the effect entry at {@code effect}. */
    public static int getEffectAnchor(int effect) {
        return effectData[effect][0][1];
    }

    /** Returns the frame count for the effect entry at {@code effect}. */
    public static int getEffectFrameCount(int effect) {
        // The header row holds mode and anchor first, so e.g. a 10-byte header has 8 frames.
        return effectData[effect][0].length - 2;
    }

    /** Returns the byte value at {@code header[offset + 2]} for the entry at {@code effect}. */
    public static int getEffectValue(int effect, int offset) {
        // Offset 0 is the first frame value, skipping the mode and anchor bytes.
        return effectData[effect][0][offset + 2];
    }

    /**
     * Returns the bytes for row {@code row} of {@code effect}.
     * If the row is encoded as a back-reference (single-byte entry),
     * follows the reference to the actual data row.
     */
    public static byte[] getEffectBytes(int effect, int row) {
        byte[][] entry = effectData[effect];
        // Row 0 is the header, so data rows are shifted by one.
        byte[]   cell  = entry[row + 1];

        if (cell == null) return null;

        // Single-byte entry → follow back-reference
        if (cell.length == 1) {
            // A one-byte cell points at another data row; e.g. cell {3} returns entry[4]. Only one
            // level is followed.
            return entry[cell[0] + 1];
        }
        return cell;
    }

    // ── Clear all resources ───────────────────────────────────────────────

    /**
     * Releases all loaded game data.
     */
    public static void clearAll() {
        nodeCache.clear();
        recordCache.clear();
        sequenceCache.clear();

        // Closing may throw or find itemReader already null; either way the release continues.
        try { itemReader.close(); } catch (Exception ignored) {}
        itemReader = null;
        itemStream = null;
        strings    = null;
        itemOffsets = null;
        itemCounts  = itemWornCounts = itemNextLists = null;

        clearFighterData();
        clearEvents();
        ownedItems.clear();
        clearEffects();
    }
}
