/*
 * Keeps small int arrays in a named MIDP record store, reads JAD application properties through
 * CharBytes.decode and UTF-8, and splits strings on a delimiter. saveInts and loadInts share one
 * layout: a single byte count followed by that many four-byte ints, all in record 1.
 */
package com.zenravio.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class RmsUtil {
    
    public final static boolean saveInts(final int[] values, final String databaseName) {
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream(128);
        final DataOutputStream dOut = new DataOutputStream(bOut);
        
        try {
            // The count is one signed byte, so loadInts reads back arrays of 0 to 127 entries; a
            // 2-entry array takes 1 + 8 = 9 bytes.
            dOut.writeByte(values.length);   // 记住设置长度

            for (int i = 0; i < values.length; i ++) {
                dOut.writeInt(values[i]);
            }

            final byte[] data = bOut.toByteArray();
            final RecordStore mDatabase = RecordStore.openRecordStore(databaseName, true);

            // Only record 1 is used: a new store gets its first record added, and later saves
            // overwrite it.
            if (mDatabase.getNumRecords() == 0) {
                mDatabase.addRecord(data, 0, data.length);
            } else {
                mDatabase.setRecord(1, data, 0, data.length);
            }

            mDatabase.closeRecordStore();
        } catch (Exception e) {
            // Any RMS or stream failure reports false instead of throwing.
            return false;
        }
        
        return true;
    }

    /**
     * 读取该数据库中的数组对象，返回的对象长度是保存时的长度。
     */
    public final static int[] loadInts(final String databaseName) {
        try {
            // Opening without create throws when nothing was ever saved under this name, which
            // ends in the null return.
            final RecordStore mDatabase = RecordStore.openRecordStore(databaseName, false);
            final byte[] data = mDatabase.getRecord(1);

            mDatabase.closeRecordStore();

            final ByteArrayInputStream bInput = new ByteArrayInputStream(data);
            final DataInputStream dInput = new DataInputStream(bInput);
            
            final int[] values = new int[dInput.readByte()];
            
            for (int i = 0; i < values.length; i ++) {
                values[i] = dInput.readInt();
            }

            return values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读取应用程序属性。此方法以utf-8字符集作为假设把读取到的字符转换成java字符对象。
     */
    public final static String readAppProperty(final MIDlet midlet, final String _key) {
        String value = null;
        
        if ((value=midlet.getAppProperty(_key)) == null) {
            return null;
        }
        
        try {
            // The property text goes through CharBytes.decode before being read as UTF-8; any
            // failure yields null, which callers treat as a missing property.
            value = new String(CharBytes.decode(value.toCharArray()), "utf-8");
        } catch (Exception e) {
            return null;
        }
        
        return value;
    }
    
    /**
     * Collects each delimiter position, adds the source length as a final end, and cuts between
     * them; "a|b|c" on "|" gives positions 1, 3 and 5 and the parts a, b and c. An empty source
     * yields one empty string.
     */
    public final static String[] split(final String source, final String delimiter)
    {
        // get indexs
        final Vector indexs = new Vector(64);
        final int length = delimiter.length();
        int index;
        
        for (int i = 0; i < source.length(); i = index + length + 1) {
            if ((index = source.indexOf(delimiter, i)) >= 0) {
                indexs.addElement(new Integer(index));
            }
            else {
                break;
            }
        }
        indexs.addElement(new Integer(source.length()));
        
        // split
        final String[] value = new String[indexs.size()];
        
        // Each next part begins just past the previous delimiter, at end plus the delimiter
        // length.
        for (int i = 0, begin = 0, end = 0, increment = 0; i < value.length; i ++, increment = end + length, begin = increment) {
            end = ((Integer)indexs.elementAt(i)).intValue();
            value[i] = source.substring(begin, end);
        }
        
        return value;
    }
}
