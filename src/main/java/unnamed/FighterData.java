package unnamed;

/**
 * One record of /property.bin: a hero or enemy's name, its values (typeId, job, then stat
 * rows 0-18), its skills (the enemy AI script) and its drops (the drop table).
 */
public final class FighterData {
    public String name;
    public int[] values;
    public short[] skills;
    public short[] drops;

    /**
     * The fifth array is accepted but not kept.
     */
    public FighterData(String name, int[] values, short[] skills, short[] drops, short[] unused) {
        this.name = name;
        this.values = values;
        this.skills = skills;
        this.drops = drops;
    }
}
