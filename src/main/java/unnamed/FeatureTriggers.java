/*
 * Keeps per-feature trigger state loaded from a stream: an enabled flag for each feature and, for
 * each listed feature, threshold values with matching triggered and active flags. read must run
 * first, because it sizes every array that the other methods index by feature id and threshold
 * index. trigger saves the triggered flags through GameUtils as the "func" record plus numbered
 * backups, and restore loads them back. Active flags go through write and readActive on streams
 * the caller supplies. findAvailable combines all three arrays to pick the next threshold that is
 * ready to fire.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 集中控制一些功能的开启
 */
public final class FeatureTriggers {
    /**
     * Per-feature switch, indexed by feature id; read sets ids it does not list to false, and they
     * stay false until setEnabled changes them.
     */
    private static boolean[] enabled;

    private static boolean[][] triggered;

    /**
     * Threshold values per feature; a row is null for ids the stream did not list, and each row
     * has the same length as the matching triggered and active rows.
     */
    private static int[][] values;

    private static boolean[][] active;

    // 除 "func" 之外另存的备份区域个数（"func_b0"、"func_b1"……）
    private static int backupSlots = 2;
    private static int triggerCount;

    /**
     * 读取功能触发器的数据
     *
     * @param dis DataInputStream
     * @throws IOException
     */
    public static void read(DataInputStream dis) throws IOException {
        // The count is one unsigned byte, so there are 0 to 255 features.
        triggerCount = dis.readUnsignedByte();
        enabled = new boolean[triggerCount];
        triggered = new boolean[triggerCount][];
        values = new int[triggerCount][];
        active = new boolean[triggerCount][];
        for (int i = 0; i < triggerCount; i++) {
            enabled[i] = false;
        }
        int listedCount = dis.readUnsignedByte();
        for (int i = 0; i < listedCount; i++) {
            // Each listed record holds an index byte, an enabled flag, one triggered flag applied
            // to every threshold, a threshold-count byte, and then that many 4-byte ints.
            int index = dis.readUnsignedByte();
            enabled[index] = dis.readBoolean();
            boolean wasTriggered = dis.readBoolean();
            int thresholdCount = dis.readUnsignedByte();
            values[index] = new int[thresholdCount];
            triggered[index] = new boolean[thresholdCount];
            active[index] = new boolean[thresholdCount];
            for (int k = 0; k < thresholdCount; k++) {
                values[index][k] = dis.readInt();
                triggered[index][k] = wasTriggered;
                // A threshold starts active only when its feature is enabled.
                active[index][k] = enabled[index];
            }
        }
    }

    public static boolean isEnabled(byte id) {
        return enabled[id];
    }

    public static boolean isTriggered(byte id, int index) {
        return enabled[id] && triggered[id][index];
    }

    public static byte trigger(byte id, int index) {
        // Returns 2 for an out-of-range id. Otherwise it marks the threshold triggered and returns
        // 1 if persist reports success for the "func" record, or 3 if it does not.
        if (id >= triggerCount || id < 0) {
            System.out.println("开启功能位置 " + id + " 越界");
            return 2;
        }
        triggered[id][index] = true;
        if (persist()) {
            return 1;
        } else {
            return 3;
        }
    }

    public static boolean isActive(byte id, int index) {
        return active[id][index];
    }

    public static void setActive(byte id, int index, boolean on) {
        active[id][index] = on;
    }

    public static void setEnabled(byte id, boolean on, boolean trigger) {
        enabled[id] = on;
        // Enabling or disabling resets every threshold of the feature: all triggered flags take
        // the given value, and all active flags follow the new enabled state.
        for (int i = 0; i < triggered[id].length; i++) {
            triggered[id][i] = trigger;
            active[id][i] = on;
        }
    }

    public static void setValues(byte id, int count, int[] newValues) {
        values[id] = new int[count];
        triggered[id] = new boolean[count];
        active[id] = new boolean[count];
        // This reads the freshly created array, so wasTriggered is always false and earlier triggered flags
        // are discarded.
        boolean wasTriggered = triggered[id][0];
        for (int i = 0; i < count; i++) {
            values[id][i] = newValues[i];
            triggered[id][i] = wasTriggered;
            active[id][i] = enabled[id];
        }
    }

    public static void write(DataOutputStream dos) throws IOException {
        // The layout is the count byte, then the active flags in id order, skipping ids with no
        // thresholds; readActive expects exactly this shape.
        dos.writeByte(triggerCount);
        for (int i = 0; i < triggerCount; i++) {
            if (active[i] != null) {
                for (int j = 0; j < active[i].length; j++) {
                    dos.writeBoolean(active[i][j]);
                }
            }
        }
    }

    public static void readActive(DataInputStream dis) throws IOException {
        // When the stored count differs from the loaded one, this throws a RuntimeException before
        // any flag is changed.
        if (dis.readUnsignedByte() != triggerCount) {
            System.out.println("功能触发器个数不一致");
            throw new RuntimeException();
        }
        for (int i = 0; i < triggerCount; i++) {
            if (active[i] != null) {
                for (int j = 0; j < active[i].length; j++) {
                    active[i][j] = dis.readBoolean();
                }
            }
        }
    }

    public static int getValue(int id, int index) {
        return values[id][index];
    }

    /**
     * 返回第一个已达到阈值、未触发且处于激活状态的下标，没有则返回 -1
     */
    public static int findAvailable(int id, int unused, int current, int overTime) {
        if (!enabled[id]) {
            return -1;
        }
        int r = -1;
        // Scans in order and stops at the first match; for example, values {10, 20, 30}, current
        // 25 and threshold 0 already triggered gives 1.
        for (int i = 0; i < values[id].length && r == -1; i++) {
            if (current >= values[id][i] && !triggered[id][i] && active[id][i]) {
                r = i;
            }
        }
        return r;
    }

    private static boolean persist() {
        // Serializes only the triggered flags, one boolean byte each, in the same id-then-index
        // order that restore reads them.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(triggerCount);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < triggerCount; i++) {
                if (triggered[i] != null) {
                    for (int j = 0; j < triggered[i].length; j++) {
                        dos.writeBoolean(triggered[i][j]);
                    }
                }
            }
            byte[] buf = baos.toByteArray();
            // The result is that of "func"; the backups' results only end the loop early.
            boolean primarySuccess = GameUtils.saveRecord("func", buf, buf.length);
            boolean secondarySuccess = false;
            // Each backup slot receives the same bytes as the primary record.
            for (int i = 0; i < backupSlots; i++) {
                boolean success = GameUtils.saveRecord("func_b" + i, buf, buf.length);
                if (success && !secondarySuccess) {
                    secondarySuccess = true;
                } else if (success) {
                    return primarySuccess;
                }
            }
            return primarySuccess;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void restore() {
        byte[] buf = GameUtils.loadRecord("func");
        boolean restoreSecondary = false;
        // When "func" is absent, falls back to the backup slots in order, and returns without
        // changes if none of them exists.
        if (buf == null) {
            restoreSecondary = true;
            for (int i = 0; i < backupSlots; i++) {
                if ((buf = GameUtils.loadRecord("func_b" + i)) != null) {
                    break;
                }
            }
            if (buf == null) {
                return;
            }
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < triggerCount; i++) {
                if (triggered[i] != null) {
                    for (int j = 0; j < triggered[i].length; j++) {
                        // The stored record must have the shape built by read; an exception
                        // partway through leaves the earlier flags restored and the later ones
                        // unchanged.
                        triggered[i][j] = dis.readBoolean();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After recovering from a backup, persist writes the restored flags back to the primary
        // and backup records.
        if (buf != null && restoreSecondary) {
            persist();
        }
    }
}
