package app;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
        
        static private final byte[] zero = { (byte) 'F', (byte) 'T' };
        static private final byte[] one = { (byte) '2' };
	
    static private RecordStore store = null;

    static private boolean flag2 = false;
    static private boolean flag1 = false;
    static private int level;

    static private boolean flag2Loaded = false;
    static private boolean flag1Loaded = false;
    static private boolean levelLoaded = false;

    static public boolean isFlag2() {
        if (!flag2Loaded) {
            try {
                flag2 = readFlag(2);
                flag2Loaded = true;
            } catch (Exception e) {
            	return false;
            }
        }
        return flag2;
    }

    static public boolean isFlag1() {
        if (!flag1Loaded) {
            try {
                flag1 = readFlag(1);
                flag1Loaded = true;
            } catch (Exception e) {
            	return false;
            }
        }
        return flag1;
    }

    static public int getLevel() {
    	if (!levelLoaded) {
    		try {
    			level = readLevel(3);
    			levelLoaded = true;
    		} catch (Exception e) {
    			return -1;
    		}
    	}
    	return level;
    }

    static private void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("Settings", true);
        }
        if (store.getNumRecords() == 0) {
            store.addRecord(zero, 0x01, 1);
            store.addRecord(zero, 0x01, 1);
            
            store.addRecord(one, 0x00, 1);
        }
    }

    static private void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    static private boolean readFlag(int index) throws RecordStoreException {
        boolean value = false;

        openStore();
        byte[] record = store.getRecord(index);

        if (record != null && record.length == 1) {
            value = record[0] == zero[1];
        }
        closeStore();

        return value;
    }
    
    static private int readLevel(int index) throws RecordStoreException {
    	byte value = one[0];

        openStore();
        byte[] record = store.getRecord(index);

        if (record != null && record.length == 1) {
            value = record[0];
        }
        closeStore();

        return value;
    }
}
