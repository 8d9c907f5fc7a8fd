/*
 * Writes a tiny PDB file into the app's files directory and reads it back through
 * IndexedRecordFile. It checks the per-record lengths and a read that starts partway into a
 * record.
 */
package dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a dictionary file placed in the app's storage: its record table and record bytes. */
@RunWith(RobolectricTestRunner.class)
public class IndexedRecordFileTest {

    /** A PDB container: 72-byte header, one record list, then the records back to back. */
    static byte[] pdb(byte[]... records) throws Exception {
        // Layout: 72 zero bytes, an int 0, a short record count, then 8 bytes per record (int
        // offset, short length, short 0), 2 pad bytes, then the record data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[72]);
        data.writeInt(0);
        data.writeShort(records.length);
        // The first record begins after the whole table. For two records that is 72 + 6 + 16 + 2 =
        // 96, so "header" sits at 96 and "cat: a pet" at 102.
        int offset = 72 + 6 + 8 * records.length + 2;
        for (byte[] record : records) {
            data.writeInt(offset);
            data.writeShort(record.length);
            data.writeShort(0);
            offset += record.length;
        }
        data.writeShort(0);
        for (byte[] record : records) data.write(record);
        return out.toByteArray();
    }

    @Test
    public void readsRecordsByIndexAndOffset() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.pdb");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdb("header".getBytes("UTF-8"), "cat: a pet".getBytes("UTF-8")));
        }
        IndexedRecordFile records = new IndexedRecordFile(file);

        assertEquals(6, records.getRecordLength(0));
        assertEquals(10, records.getRecordLength(1));
        byte[] buffer = new byte[32];
        // Reading record 1 from byte 5 copies the last 10 − 5 = 5 bytes, "a pet", and returns that
        // count even though the buffer holds 32.
        assertEquals(5, records.readRecord(1, 5, buffer));
        assertArrayEquals("a pet".getBytes("UTF-8"), java.util.Arrays.copyOf(buffer, 5));
    }
}
