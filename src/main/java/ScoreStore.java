/*
 * Keeps best times for one track. open names a record store after its two arguments, reads the
 * first record into 4 groups of 3 times and 3-byte names, and remembers that record's id.
 * formatTimes and rankOf then read one group, close releases the store, and deleteAllStores
 * removes all stores except one fixed name.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ScoreStore {

    /**
     * times[group][slot]; 0 marks an empty slot.
     */
    long[][] times;

    byte[][][] names;

    RecordStore store;

    int recordId;

    /**
     * 96 bytes: 12 times of 5 bytes plus 12 names of 3 bytes, the layout that parse reads.
     */
    byte[] buffer;

    private String storeName;

    public ScoreStore() {
        this.times = new long[4][3];
        this.names = new byte[4][3][3];
        this.store = null;
        this.recordId = -1;
        this.buffer = new byte[96];
        this.storeName = null;

    }

    public final void open(int group, int index) {
        // Times are zeroed before opening, so a failure leaves every time slot empty; names keep
        // their previous bytes.
        for (int i2 = 0; i2 < 4; ++i2) {
            for (int i3 = 0; i3 < 3; ++i3) {
                this.times[i2][i3] = 0L;
            }
        }
        try {
            // The store name is the two numbers concatenated: group 1 and index 2 give "12".
            this.storeName = ("" + group + index);
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreException e) {
            return;
        }
        this.recordId = -1;
        RecordEnumeration enumeration = null;
        try {
            enumeration = this.store.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            return;
        }
        if (enumeration.numRecords() > 0) {
            byte[] array;
            try {
                array = enumeration.nextRecord();
                // reset and nextRecordId fetch the id of the record just read.
                enumeration.reset();
                this.recordId = enumeration.nextRecordId();
            } catch (RecordStoreNotOpenException e) {
                enumeration.destroy();
                return;
            } catch (InvalidRecordIDException e) {
                enumeration.destroy();
                return;
            } catch (RecordStoreException e) {
                enumeration.destroy();
                return;
            }
            parse(array);
        }
        enumeration.destroy();
    }

    private void parse(final byte[] array) {
        final byte[] array2 = array;
        int offset = 0;
        for (int i2 = 0; i2 < 4; ++i2) {
            for (int i3 = 0; i3 < 3; ++i3) {
                long[] row = this.times[i2];
                int index = i3;
                int initial = offset;
                byte[] data = array2;
                // each time is stored as 5 little-endian bytes
                long sum = 0L;
                long factor = 1L;
                for (int pos = initial; pos < initial + 5; ++pos) {
                    // (256 + b) % 256 maps a signed byte to 0..255, so -1 becomes 255; bytes 16,
                    // 39, 0, 0, 0 give 10000.
                    sum += factor * ((256 + data[pos]) % 256);
                    factor <<= 8;
                }
                row[index] = sum;
                offset += 5;
            }
        }
        // The 36 name bytes follow the 60 time bytes.
        for (int i2 = 0; i2 < 4; ++i2) {
            for (int i3 = 0; i3 < 3; ++i3) {
                for (int i4 = 0; i4 < 3; ++i4) {
                    this.names[i2][i3][i4] = array[offset++];
                }
            }
        }
    }

    public final String[] formatTimes(final int group) {
        final String[] array = new String[3];
        for (int i = 0; i < 3; ++i) {
            if (this.times[group][i] != 0L) {
                // Values are hundredths of a second: 12345 gives seconds 123 and centis 45, shown
                // as the name, two spaces and 02:03.45.
                final int seconds = (int) this.times[group][i] / 100;
                final int centis = (int) this.times[group][i] % 100;
                // Names are decoded with the platform's default encoding.
                array[i] = "" + new String(this.names[group][i]) + " ";
                if (seconds / 60 < 10) {
                    array[i] = array[i] + " 0" + (seconds / 60);
                } else {
                    array[i] = array[i] + " " + (seconds / 60);
                }
                if (seconds % 60 < 10) {
                    array[i] = array[i] + ":0" + (seconds % 60);
                } else {
                    array[i] = array[i] + ":" + (seconds % 60);
                }
                if (centis < 10) {
                    array[i] = array[i] + ".0" + centis;
                } else {
                    array[i] = array[i] + "." + centis;
                }
            } else {
                array[i] = null;
            }
        }
        return array;
    }

    /**
     * Returns the first slot holding a larger time or empty, or 3 if there is none: times 500,
     * 800, 0 with 600 give 1.
     */
    public final int rankOf(final int group, final long time) {
        for (int i = 0; i < 3; ++i) {
            if (this.times[group][i] > time || this.times[group][i] == 0L) {
                return i;
            }
        }
        return 3;
    }

    public static void deleteAllStores() {
        final String[] listRecordStores = RecordStore.listRecordStores();
        for (int i = 0; listRecordStores != null && i < listRecordStores.length; ++i) {
            // Every store except the one with this name is deleted; failures are ignored.
            if (!listRecordStores[i].equals("GDTRStates")) {
                try {
                    RecordStore.deleteRecordStore(listRecordStores[i]);
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Does nothing if no store was opened.
     */
    public final void close() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
