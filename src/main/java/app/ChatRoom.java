package app;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Holds one conversation's log in memory, along with its group chat state. Logs are saved to
 * record stores named after the user's and the contact's JIDs; record 1 of each store is a date
 * index.
 */
public final class ChatRoom {

    /**
     * 0 for a single contact chat, 1 for a group chat. appendMessage treats any value other than 0
     * as a group chat, but setLabel only treats 1 that way.
     */
    private int mode;

    private String target;

    private String label;

    /**
     * appendMessage trims this to about the last 2000 characters of text, marked with a leading
     * "[...]". Timestamps, prefixes and newlines come on top of that limit.
     */
    private StringBuffer log = new StringBuffer();

    /** Group chat specific: the room name, the part of the target before the '@' */
    private String roomName;

    /** Group chat specific: the server, the part of the target after the '@' */
    private String server;

    /** Group chat specific */
    private String subject = "";

    /**
     * Duplicates are allowed, and removeElement drops only the first match. Labels always show
     * this size plus one.
     */
    private Vector occupants;

    private boolean newMessages = false;

    /** Group chat specific: the own nickname in the room */
    private String nickname;

    /**
     * Creates a new object representing a Chat.
     *
     * @param mode 0 for a single contact chat, 1 for a group chat
     * @param target Jid of the contact the message is for or the group chat server
     */
    public ChatRoom(int mode, String target) {
        this.mode = mode;
        this.target = target;
        occupants = new Vector();

        // Only a group chat target is split. If the target has no '@' after its first character,
        // server, roomName and label all stay null.
        if((mode == 1) && (target != null)) {
            // Cut of server of target
            if(this.target.indexOf("@") > 0) {
                int end = this.target.indexOf('@');
                // For target "a@b" the server is "b" and the room name is "a".
                server = this.target.substring(end + 1, this.target.length());
            }

            // Cut of room name of target
            if(this.target.indexOf("@") > 0) {
                int end = this.target.indexOf('@');
                roomName = this.target.substring(0, end);
                // A fresh room has no occupants yet, so this gives "(1) a".
                label = "(" + (occupants.size() + 1) + ") " + roomName;
            }
        }
    }

    /**
     * Appends a message.
     *
     * @param message The message to be appended
     * @param name The nick name of the message sender
     */
    public final void appendMessage(String message, String name) {
        // From here on name and target are never null. A null target is replaced by "" in the
        // field itself, so getTarget returns "" afterwards.
        if(name == null) name = "";
        if(target == null) target = "";
        // message must not be null. Worked example: a 1800-character log plus a 300-character
        // message is 2100 > 2000, so the log keeps its last 1700 characters behind "[...]". A
        // message over 2000 characters keeps only its own last 2000 characters and discards the
        // whole log.
        if(log.length() + message.length() > 2000) {
            if(message.length() > 2000) {
                message = "[...]" + message.substring(message.length() - 2000, message.length());
                log = new StringBuffer();
            } else {
                log = new StringBuffer("[...]" + log.toString().substring(log.length() - (2000 - message.length()),
                        log.length()));
            }
        }

        // Entries are separated by newlines. The first entry gets none.
        if((log != null) && (log.length() > 0)) {
            log.append("\n");
        }

        String prefix;
        // In a single chat, the marker shows whether the sender matches the chat's target once
        // both pass through Mabber20.normalizeAddress.
        if(mode == 0) { // single contact chat mode
            // messages sent by the chat's contact get their own marker
            if(Mabber20.normalizeAddress(name).equals(Mabber20.normalizeAddress(target))) {
                prefix = "\u00b2";
            } else {
                prefix = "\u00b0";
            }
        } else {
            // A group chat shows the sender's nickname in angle brackets instead of a marker.
            prefix =  "<" + name + ">"; //group chat
        }

        // Entry layout: "[" + time + "]" + prefix + message.
        log.append("[" + Mabber20.currentTime() + "]");// add time
        log.append(prefix);
        log.append(message);
    }

    /**
     * Appends a status message to the log
     * The message is prefixed with a symbol and preceded with the current time.
     *
     * @param message the appended message
     * @param prefix the prefix to add
     */
    private void appendNotice(String message, String prefix) {
        if((log != null) && (log.length() > 0)) {
            log.append("\n");
        }

        // Notices always carry the same marker as messages from the contact in a single chat. The
        // caller's prefix follows that marker.
        log.append("[" + Mabber20.currentTime() + "]" + "\u00b2" + prefix + message);
    }

    /**
     * @return the log
     */
    public final String getLog() {
        return log.toString();
    }

    /**
     * @return the target
     */
    public final String getTarget() {
        return target;
    }

    /**
     * @return the mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * @return the name
     */
    public final String getLabel() {
        return label;
    }

    /**
     * @param label the name to set
     */
    public final void setLabel(String label) {
        // In group chat mode the given label is discarded and rebuilt from the occupant count.
        this.label = label;
        if(this.mode == 1) {
            this.label = "(" + (occupants.size() + 1) + ") " + roomName;
        }
    }

    /**
     * Saves the chat log.
     * Each conversation spawns a recordstore whose name is built from
     * the user jid and the contact jid (see toStoreName).
     * The first record of each recordstore contains a String with the following
     * layout: <currentDate><recordID>,<currentDate><recordID>, ...
     * Keep in mind that each date can only correspond to one recordID and that
     * thus the log is appended to an older record with a matching date.
     * Each following record holds the logs saved for one date.
     * The methode expects that the first record does not exist when a new
     * recordstore has been created.
     *
     * @return 1 if everything was alright or saving failed, 0 if there isn't enough space,
     * -1 if the user should be alarmed that the space is getting low
     */
    public final int saveLog() {
        // An empty log writes nothing and reports 1.
        if(log.length() <= 0) return 1;
        String storeID = toStoreName(UserSettings.getInstance().getJid());
        String storeName = toStoreName(target);

        RecordStore store = null;
        // Each part from toStoreName is at most 16 characters. The combined name therefore stays
        // within the 32 characters MIDP allows for record store names.
        try {
            // open the recordstore or create it if it does not exist
            store = RecordStore.openRecordStore(toStoreName(storeID)
                    + toStoreName(storeName), true);
            // On 0 nothing is written and 0 is returned. On -1 the log is still written and the
            // warning is returned.
            int success = checkCapacity(store, log.toString());
            if(success != 0) {
                String indexData = null;
                int newRecord = 0;
                boolean isNew = true;
                // add new record if this is a new recordstore or
                // append to the old one if the current date already exists
                if(store.getNumRecords() > 0) {
                    // The index holds comma-separated entries of the form <date><recordID>. For
                    // example, "<d1>2,<d2>5" means the log for d2 is in record 5.
                    indexData = new String(store.getRecord(1), "ISO8859_1");

                    newRecord = store.getNextRecordID();
                    // The first save on a new date adds an entry pointing at the next record ID.
                    // That is the ID writeLog's addRecord then receives.
                    if(indexData.indexOf(Mabber20.currentDate()) == -1) {
                        // prepare to write the index data to the recordstore
                        indexData = indexData + "," + Mabber20.currentDate() + newRecord;

                        byte[] indexBytes = indexData.getBytes("ISO8859_1");
                        store.setRecord(1, indexBytes, 0, indexBytes.length);

                    } else {
                        isNew = false;
                        // The record ID is taken from the last entry, skipping as many characters
                        // as the current date has. With a single entry, lastIndexOf gives -1, so
                        // parsing starts right after the date.
                        newRecord = Integer.valueOf(
                                indexData.substring(indexData.lastIndexOf(',')
                                + Mabber20.currentDate().length() + 1, indexData.length())).intValue();
                    }
                } else {
                    // In a new store the index itself becomes record 1, so the log goes into the
                    // record after it. For a fresh store that is entry "<date>2" and log record 2.
                    newRecord = store.getNextRecordID() + 1;
                    byte[] indexBytes = (Mabber20.currentDate() + newRecord).getBytes("ISO8859_1");
                    store.addRecord(indexBytes, 0, indexBytes.length);
                }

                // writeLog handles its own failures, so success is returned even if this write
                // fails.
                writeLog(store, newRecord, isNew);
            }
            store.closeRecordStore();
            return success;

        }catch(Exception e) {
            // Any failure returns 1, the same value as a successful save.
            e.printStackTrace();
            try { if(store != null) store.closeRecordStore(); } catch(Exception ex) { }
            return 1;
        }
    }

    /**
     * write the whole log to the RecordStore
     * @param store the store where the log is added to
     * @param newRecord record position
     * @param isNew true when the record was created this call
     */
    private void writeLog(RecordStore store, int newRecord, boolean isNew) {
        try {
            // The whole in-memory log is written, not only the entries since the last save. An
            // existing record gets it appended after a newline.
            if(isNew) { // add a new unique conversation record
                byte[] recordBytes = log.toString().getBytes("ISO8859_1");
                store.addRecord(recordBytes, 0, recordBytes.length);
            } else {
                // append the changed log to the record,
                // then set the new record content
                String changedRecord = new String(store.getRecord(newRecord), "ISO8859_1") + "\n" + log.toString();

                byte[] recordBytes = changedRecord.getBytes("ISO8859_1");
                store.setRecord(newRecord, recordBytes, 0, recordBytes.length);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Try to load a chat log for the chat defined by the JID. The name of the
     * recordstore that is to be loaded results from the store names of the jid
     * of the user and of the contact jid combined.
     * The index of all available logs is in the first record of the recordstore.
     *
     * @param jid The JID of the contact of the chat that is to be loaded.
     * @return An array containing all index entries.
     */
    public static String[] loadIndex(String jid) {
        String myID = toStoreName(UserSettings.getInstance().getJid());
        String youID = toStoreName(jid);

        RecordStore store = null;
        try {
            // A missing store gives an empty array; it is never created here. Each element has the
            // form <date><recordID>.
            store = openStore(myID + youID);
            if(store != null) {
                String index = new String(store.getRecord(1), "ISO8859_1");
                store.closeRecordStore();
                return Mabber20.split(index, ',');
            }
        }catch(Exception e) {
            e.printStackTrace();
            try { if(store != null) store.closeRecordStore(); } catch(Exception ex) { }
        }

        return new String[0];

    }

    /**
     * Loads a specified log record.
     *
     * @param jid The jid of the Contact of the chat
     * @param recNr The Number of the record, specifying the selected saved chat
     * @return The log of the saved chat
     */
    public static String loadRecord(String jid, int recNr) {
        String myID = toStoreName(UserSettings.getInstance().getJid());
        String youID = toStoreName(jid);

        String record = "";
        RecordStore store = null;
        try {
            store = openStore(myID + youID);

            if(store != null) {
                 // recNr is the number that follows the date in an index entry. A missing store
                 // gives "".
                 record = new String(store.getRecord(recNr), "ISO8859_1");
                 store.closeRecordStore();
            }
        }catch(Exception e) {
            e.printStackTrace();
            try { if(store != null) store.closeRecordStore(); } catch(Exception ex) { }
        }

        return record;
    }

    /**
     * Returns the RecordStore specified by the given name.
     *
     * @param name the name of the store to open
     * @return The existing RecordStore or null otherwise
     * @throws Exception
     */
    private static RecordStore openStore(String name) throws Exception {
        RecordStore store = null;

        // The store is first looked up by name, so a missing one is reported as null instead of
        // being created.
        String[] storeNames = RecordStore.listRecordStores();
        for(int i = 0; i < storeNames.length; i++) {
            if(storeNames[i].equals(name)) {
                store = RecordStore.openRecordStore(name, false);
            }
        }

        return store;
    }

    /**
     * Converts the jid into a string that is being used as
     * recordstore name.
     * The resource is cut off. If the rest is longer than 16 characters, the name consists of:
     * the first 8 characters of the jid
     * the (up to) 5 characters following the '@'
     * the last 3 characters of the jid
     *
     * @param jid The jid to be converted
     * @return The name of the storefile that is used for the conversation
     */
    private static String toStoreName(String jid) {
        String recStoreName;
        try {
            // Cut the resource of the jid
            int resStart = jid.lastIndexOf('/');
            // Everything from the last '/' on is dropped, but only when the '/' is not the first
            // character.
            if(resStart > 0) {
                jid = jid.substring(0, resStart);
            }

            // The UTF-8 bytes are decoded with the platform's default encoding. The length check
            // below applies to that decoded string.
            recStoreName = new String(jid.getBytes("UTF-8"));

            if(recStoreName.length() > 16) {
                String end = recStoreName.substring(recStoreName.length() - 3, recStoreName.length());
                // Without an '@', indexOf gives -1, so this takes the first 5 characters.
                String loc = recStoreName.substring(recStoreName.indexOf("@") + 1, Math.min(recStoreName.indexOf("@") + 1 + 5, recStoreName.length()));
                String start = recStoreName.substring(0, 8);

                recStoreName = start + loc + end;
            }
        } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }

        return recStoreName;
    }

    /**
     * Removes the specified record from the stored contact
     *
     * @param jid The jid of the Contact of the chat log to be deleted
     * @param record id of the RecordStore Record
     */
    public static void removeRecord(String jid, String record) throws Exception {
        String myID = toStoreName(UserSettings.getInstance().getJid());
        String youID = toStoreName(jid);

        RecordStore store = null;

        // If the store does not exist, the next read fails and the exception is rethrown.
        store = openStore(myID + youID);
        try {
            String[] temp = Mabber20.split(new String(store.getRecord(1), "ISO8859_1"), ',');

            // With more than one index entry, the record is deleted and its entry dropped. With
            // only one entry, the whole store is deleted.
            if(temp.length > 1) {
                store.deleteRecord(Integer.valueOf(record).intValue());

                for(int i = 0; i < temp.length; i++) {
                    // The record ID is whatever follows the date. This assumes every stored date
                    // has the same length as the current one.
                    String entryId = temp[i].substring(Mabber20.currentDate().length(), temp[i].length());
                    if(entryId.equals(record)) {
                        temp[i] = null;
                    }
                }

                // Kept entries are joined with commas, and the trailing comma is cut off before
                // writing.
                StringBuffer tempStr = new StringBuffer();
                for(int i = 0; i < temp.length; i++) {
                    if(temp[i] != null) {
                        tempStr.append(temp[i] + ",");
                    }
                }

                //write the entry
                byte[] recordBytes = tempStr.toString().substring(0, tempStr.length() - 1).getBytes("ISO8859_1");
                store.setRecord(1, recordBytes, 0, recordBytes.length);
                store.closeRecordStore();
            } else {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(myID + youID);
            }
        } catch(Exception e) {
            try { if(store != null) store.closeRecordStore(); } catch(Exception ex) { }
            throw e;
        }
    }

    /**
     * Checks, if the given recordstore still has enough place for one more
     * message and issues victory or warning.
     * @param store The recordstore we write in
     * @param message The log that will be added to the recordstore
     * @return 1 if everything was fine, 0 if there is not enough space and -1
     * if it's beginning to get scarce
     */
    private static int checkCapacity(RecordStore store, String message) {
        int available = 0;
        int max = 0;

        try {
            // The size of the log about to be written is subtracted first, so the thresholds apply
            // to the space left after saving.
            byte[] logBytes = message.getBytes("ISO8859_1");
            max = UserSettings.getInstance().getTotalStorage();
            available = store.getSizeAvailable();
            available -= logBytes.length;
        } catch(Exception e) {
            e.printStackTrace();
        }

        // max / 100 is integer division. Worked example: with max 200000, under 150000 bytes left
        // gives 0 and 150001 to 159999 gives -1. Exactly 150000 falls through to 1. While max is 0
        // (not yet refreshed), 0 only comes back when available is negative.
        if(available < ((max / 100) * 75)) return 0; // not enough space
        if((available < ((max / 100) * 80)) && (available > ((max / 100) * 75))) return -1; // warning

        return 1; // everything is fine
    }

    /**
     * Gets the servername for group chats
     */
    public final String getServer() {
        return server;
    }

    /**
     * Sets the subject for the group chat
     * @param subject
     */
    public final void setSubject(String subject) {
        this.subject = subject;
    }


    /**
     * Return the subject for group chat
     */
    public final String getSubject() {
        return subject;
    }

    /** Sets the own nickname in the room */
    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** Returns the own nickname in the room */
    public final String getRoomNickname() {
        return nickname;
    }

    /** Returns the name of the room */
    public final String getRoomName() {
        return roomName;
    }

    /**
     * Adds an new occupant
     */
    public final void addOccupant(String occupant) {
        occupants.addElement(occupant);
        // Each join or leave writes a notice into the log and refreshes the count in the label.
        appendNotice(occupant + " " + "hat den Raum betreten", "");
        this.label = "(" + (occupants.size() + 1) + ") " + roomName;
    }

    /**
     * Removes an occupant
     */
    public final void removeOccupant(String occupant) {
        occupants.removeElement(occupant);
        appendNotice(occupant + " " + "hat den Raum verlassen", "");
        this.label = "(" + (occupants.size() + 1) + ") " + roomName;
    }

    /**
     * Returns if the room has the given occupant
     */
    public final boolean hasOccupant(String occupant) {
        return this.occupants.contains(occupant);
    }

    /**
     * Get if the chat has unread messages
     */
    public final boolean hasNewMessages() {
        return newMessages;
    }

    /**
     * Set if the chat has unread messages
     */
    public final void setNewMessages(boolean newMessages) {
        this.newMessages = newMessages;
    }
}
