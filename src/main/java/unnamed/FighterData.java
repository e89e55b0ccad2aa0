package unnamed;

/**
 * One record of /property.bin: a hero or enemy's name, its values (typeId, job, then stat
 * rows 0-18), its skills (the enemy AI script) and its traits (the drop table).
 */
public final class FighterData {
    public String name;
    public int[] values;
    public short[] skills;
    public short[] traits;

    public FighterData(String name, int[] values, short[] skills, short[] traits, short[] unused) {
        this.name = name;
        this.values = values;
        this.skills = skills;
        this.traits = traits;
    }
}
