package unnamed;

/**
 * An item, skill or menu row. group is the kind code (0-5 consumables and battle items, 10-14
 * equipment, 20-27 skills, 30 special); nextList is the list that a menu opens from this row, or -1
 * for none or a greyed row. count is how many are owned, wornCount how many are worn.
 */
public final class Item {
    public int id;
    public byte group;
    public String name;
    public String description;
    public short price;
    public short[] params;
    public short[] statusMods;
    /**
     * The counts are bytes, so they hold at most 127.
     */
    public byte count;
    public byte wornCount;
    /**
     * It stays -1 until set, so a new item opens no list when it is confirmed.
     */
    public byte nextList = -1;

    public Item(int id, byte group, String name, String description, short price, short[] params, short[] statusMods) {
        this.id = id;
        this.group = group;
        this.name = name;
        this.description = description;
        this.price = price;
        this.params = params;
        this.statusMods = statusMods;
    }
}
