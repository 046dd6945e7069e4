/*
 * Keeps three one-byte settings in the "Settings" record store: record 1 is the sound flag, record
 * 2 the vibration flag and record 3 the level. Each public getter reads its record once, caches
 * the value, and opens and closes the store around every read.
 */
package app;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
        
        /**
         * A flag counts as on only when its byte equals index 1 ('T'). Seeding copies from offset
         * 1, so new flags start on.
         */
        static private final byte[] flagBytes = { (byte) 'F', (byte) 'T' };
        static private final byte[] defaultLevel = { (byte) '2' };
	
    static private RecordStore store = null;

    static private boolean vibrationOn = false;
    static private boolean soundOn = false;
    static private int level;

    static private boolean vibrationLoaded = false;
    static private boolean soundLoaded = false;
    static private boolean levelLoaded = false;

    static public boolean isVibrationOn() {
        // The loaded marker is set only after a read succeeds. A failed read returns false
        // uncached, so the next call tries the store again.
        if (!vibrationLoaded) {
            try {
                vibrationOn = readFlag(2);
                vibrationLoaded = true;
            } catch (Exception e) {
            	return false;
            }
        }
        return vibrationOn;
    }

    static public boolean isSoundOn() {
        if (!soundLoaded) {
            try {
                soundOn = readFlag(1);
                soundLoaded = true;
            } catch (Exception e) {
            	return false;
            }
        }
        return soundOn;
    }

    static public int getLevel() {
    	if (!levelLoaded) {
    		try {
    			level = readLevel(3);
    			levelLoaded = true;
    		} catch (Exception e) {
    			// -1 signals a failed read and is not cached.
    			return -1;
    		}
    	}
    	return level;
    }

    static private void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("Settings", true);
        }
        // Seeding an empty store in this order makes the new records get ids 1, 2 and 3, matching
        // the indexes the getters use.
        if (store.getNumRecords() == 0) {
            store.addRecord(flagBytes, 0x01, 1);
            store.addRecord(flagBytes, 0x01, 1);
            
            store.addRecord(defaultLevel, 0x00, 1);
        }
    }

    static private void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            // The field is cleared so the next openStore reopens the store.
            store = null;
        }
    }

    static private boolean readFlag(int index) throws RecordStoreException {
        boolean value = false;

        openStore();
        byte[] record = store.getRecord(index);

        if (record != null && record.length == 1) {
            value = record[0] == flagBytes[1];
        }
        closeStore();

        return value;
    }
    
    static private int readLevel(int index) throws RecordStoreException {
    	byte value = defaultLevel[0];

        openStore();
        byte[] record = store.getRecord(index);

        if (record != null && record.length == 1) {
            // The stored byte is returned unconverted, so the default record yields the character
            // code of '2'.
            value = record[0];
        }
        closeStore();

        return value;
    }
}
