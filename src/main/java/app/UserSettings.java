package app;

import javax.microedition.rms.RecordStore;

/**
 * Singleton holding the user's settings. They persist in the record store "user" at fixed record
 * IDs 1-8.
 */
public final class UserSettings {

    /** The instance of the current Settings */
    private static UserSettings instance;

    /** The username/JID part of the JID. */
    private String username = "";

    /** The nickname of the user, "" if unknown */
    private String nickname = "";

    private String server = "";

    /** The resource part of the JID */
    private String resource = "";

    /** The presence code of the JID */
    private int presence = 0;

    /** The custom status message */
    private String statusMessage = "";

    /** Presence icon */
    private String presenceIcon;

    /** Determines whether sound is enabled */
    private boolean soundEnabled = false;

    /** Determines whether vibration is enabled */
    private boolean vibrateEnabled = false;

    /** Determines whether a sound accompanies each new message */
    private boolean messageSound = false;

    /** Determines whether the phone vibrates on each new message */
    private boolean messageVibration = false;

    /** Determines whether new messages and alerts pop up at once */
    private boolean messagePopup = true;

    private boolean compactMode = false;

    /** The password, "" if not given */
    private String password = "";

    /** The phone number used for the registration */
    private String phone = "";

    /** Determines whether the password is saved */
    private boolean savePassword = false;

    /** Determines whether the hint page is shown at startup */
    private boolean showHint = true;

    /** The maximum memory that can be consumed by the recordstores of Mabber20  */
    private int totalStorage;

    /**
     * @return The instance of this class
     */
    public static UserSettings getInstance() {
        if(instance == null) instance = new UserSettings();
        return instance;
    }

    /**
     * Creates a new object containing the user settings.
     *
     * It loads all settings saved in the recordstore "user".
     * If there is no record store yet, the attributes keep their
     * default values. The JID-ID needs to be set explicitly.
     */
    private UserSettings() {
        loadSettings();
        // Derives presenceIcon from the presence value just loaded.
        setPresence(this.presence);
    }

    /**
     * Saves the user settings. The settings are appended to each record
     * of the user recordstore.
     */
    public final void saveSettings() throws Exception {
        // Nothing is written while the username is empty.
        if(this.username != null && this.username.length() > 0) {
            RecordStore store = RecordStore.openRecordStore("user", true);
            try {
                byte[] settingRecord = new byte[9];
                // Compose a binary value
                settingRecord[0] = (byte) this.presence;
                // Record 1 layout: byte 0 is the presence, and bytes 1-8 are flags stored as 1 or
                // 0 in field order. The presence is cast to a byte, so only values up to 127 read
                // back unchanged.
                settingRecord[1] = (this.soundEnabled) ? (byte) 1 : (byte) 0;
                settingRecord[2] = (this.vibrateEnabled) ? (byte) 1 : (byte) 0;
                settingRecord[3] = (this.messageSound) ? (byte) 1 : (byte) 0;
                settingRecord[4] = (this.messageVibration) ? (byte) 1 : (byte) 0;
                settingRecord[5] = (this.messagePopup) ? (byte) 1 : (byte) 0;
                settingRecord[6] = (this.compactMode) ? (byte) 1 : (byte) 0;
                settingRecord[7] = (this.savePassword) ? (byte) 1 : (byte) 0;
                settingRecord[8] = (this.showHint) ? (byte) 1 : (byte) 0;

                // Characters outside ISO 8859-1 do not come back unchanged after saving.
                byte[] nickRecord = this.nickname.getBytes("ISO8859_1");
                byte[] statusRecord = this.statusMessage.getBytes("ISO8859_1");
                byte[] resourceRecord = this.resource.getBytes("ISO8859_1");
                byte[] usernameRecord = this.username.getBytes("ISO8859_1");
                byte[] serverRecord = this.server.getBytes("ISO8859_1");
                // Without savePassword an empty record is written, replacing any stored password.
                byte[] passwordRecord = (this.savePassword ? this.password : "").getBytes("ISO8859_1");
                byte[] phoneRecord = this.phone.getBytes("ISO8859_1");

                // add or overwrite all the user settings records
                if(store.getNumRecords() < 1) {
                    // IDs 1 flags, 2 nickname, 3 status, 4 resource, 5 username, 6 server, 7
                    // password, 8 phone. Missing slots are added in this order, relying on
                    // addRecord handing out the next ID.
                    store.addRecord(settingRecord, 0, settingRecord.length);
                } else {
                    store.setRecord(1, settingRecord, 0, settingRecord.length);
                }
                if(store.getNumRecords() < 2) {
                    store.addRecord(nickRecord, 0, nickRecord.length);
                } else {
                    store.setRecord(2, nickRecord, 0, nickRecord.length);
                }
                if(store.getNumRecords() < 3) {
                    store.addRecord(statusRecord, 0, statusRecord.length);
                } else {
                    store.setRecord(3, statusRecord, 0, statusRecord.length);
                }
                if(store.getNumRecords() < 4) {
                    store.addRecord(resourceRecord, 0, resourceRecord.length);
                } else {
                    store.setRecord(4, resourceRecord, 0, resourceRecord.length);
                }
                if(store.getNumRecords() < 5) {
                    store.addRecord(usernameRecord, 0, usernameRecord.length);
                } else {
                    store.setRecord(5, usernameRecord, 0, usernameRecord.length);
                }
                if(store.getNumRecords() < 6) {
                    store.addRecord(serverRecord, 0, serverRecord.length);
                } else {
                    store.setRecord(6, serverRecord, 0, serverRecord.length);
                }
                if(store.getNumRecords() < 7) {
                    store.addRecord(passwordRecord, 0, passwordRecord.length);
                } else {
                    store.setRecord(7, passwordRecord, 0, passwordRecord.length);
                }
                if(store.getNumRecords() < 8) {
                    store.addRecord(phoneRecord, 0, phoneRecord.length);
                } else {
                    store.setRecord(8, phoneRecord, 0, phoneRecord.length);
                }
            } finally {
                // The store is closed even when a write throws, and the exception still reaches
                // the caller.
                store.closeRecordStore();
            }
        }
    }

    /**
     * Loads settings from the recordstore and assigns them to the
     * object fields.
     *
     * If an expected entry is null, the object variable is set
     * to the default value.
     */
    public final void loadSettings() {
        try {
            RecordStore data = null;

            // look if the user already exists
            String[] storeNames = RecordStore.listRecordStores();
            // The store is looked up by name so that loading never creates an empty "user" store.
            for(int i = 0; i < storeNames.length; i++) {
                if(storeNames[i].equals("user")) {
                    data = RecordStore.openRecordStore("user", false);
                }
            }

            // check if everything is alright
            if(data != null) {
                // An empty record reads back as null and becomes "" below.
                byte[] record = data.getRecord(1);
                if(record != null) {
                    // we have to parse the booleans and shorts
                    this.presence = record[0];

                    this.soundEnabled = (record[1] != 0);
                    this.vibrateEnabled = (record[2] != 0);
                    this.messageSound = (record[3] != 0);
                    this.messageVibration = (record[4] != 0);
                    this.messagePopup = (record[5] != 0);
                    this.compactMode = (record[6] != 0);
                    // Records of 8 bytes or fewer leave savePassword and showHint at their
                    // defaults.
                    if(record.length > 8) {
                        this.savePassword = (record[7] != 0);
                        this.showHint = (record[8] != 0);
                    }
                }

                record = data.getRecord(2);
                this.nickname = ((record == null) ? "" : new String(record, "ISO8859_1"));

                record = data.getRecord(3);
                this.statusMessage = ((record == null) ? "" : new String(record, "ISO8859_1"));

                record = data.getRecord(4);
                this.resource = ((record == null) ? "" : new String(record, "ISO8859_1"));

                record = data.getRecord(5);
                this.username = ((record == null) ? "" : new String(record, "ISO8859_1"));

                record = data.getRecord(6);
                this.server = ((record == null) ? "" : new String(record, "ISO8859_1"));

                // Password and phone are read only when the store has all 8 records.
                if(data.getNumRecords() >= 8) {
                    record = data.getRecord(7);
                    this.password = ((record == null) ? "" : new String(record, "ISO8859_1"));
                    record = data.getRecord(8);
                    this.phone = ((record == null) ? "" : new String(record, "ISO8859_1"));
                }

                data.closeRecordStore(); // close recordstore
            }
        } catch(Exception e) {
            // After a failure, fields already read keep their loaded values and the rest keep
            // their previous ones.
            e.printStackTrace();
        }
    }

    /**
     * @return the vibrateEnabled
     */
    public final boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * @param vibrateEnabled the vibrateEnabled to set
     */
    public final void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    /**
     * @return the soundEnabled
     */
    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * @param soundEnabled the soundEnabled to set
     */
    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * @return the messageSound
     */
    public final boolean isMessageSound() {
        return messageSound;
    }

    /**
     * @param messageSound the messageSound to set
     */
    public final void setMessageSound(boolean messageSound) {
        this.messageSound = messageSound;
    }

    /**
     * @return the messageVibration
     */
    public final boolean isMessageVibration() {
        return messageVibration;
    }

    /**
     * @param messageVibration the messageVibration to set
     */
    public final void setMessageVibration(boolean messageVibration) {
        this.messageVibration = messageVibration;
    }

    /**
     * @return the presence show
     */
    public final int getPresence() {
        return presence;
    }

    /**
     * @param presence Presence show
     */
    public final void setPresence(int presence) {
        this.presence = presence;
        // Values outside 0-4 leave presenceIcon unchanged, which is null if it was never set.
        switch(this.presence) {
            case 0:
                presenceIcon = "/presence_online.png";
                break;
            case 1:
                presenceIcon = "/presence_talky.png";
                break;
            case 2:
                presenceIcon = "/presence_afk.png";
                break;
            case 3:
                presenceIcon = "/presence_extaway.png";
                break;
            case 4:
                presenceIcon = "/presence_dnd.png";
                break;
        }
    }

    /**
     * @return the nickname
     */
    public final String getNickname() {
        return nickname;
    }

    /**
     * @param nickname the nickname to set
     */
    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * @return the statusMessage
     */
    public final String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @param statusMessage the statusMessage to set
     */
    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = (statusMessage == null ? "" : statusMessage);
    }

    /**
     * @return the username
     */
    public final String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public final void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the resource
     */
    public final String getResource() {
        return resource;
    }

    /**
     * @param resource the resource to set
     */
    public final void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * @return the presenceIcon
     */
    public final String getPresenceIcon() {
        return presenceIcon;
    }

    /**
     * Returns the server
     * @return the server
     */
    public final String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public final void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the messagePopup
     */
    public final boolean isMessagePopup() {
        return messagePopup;
    }

    /**
     * @param messagePopup the messagePopup to set
     */
    public final void setMessagePopup(boolean messagePopup) {
        this.messagePopup = messagePopup;
    }

    /**
     * @return the password
     */
    public final String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the phone number
     */
    public final String getPhone() {
        return phone;
    }

    /**
     * @param phone the phone number to set
     */
    public final void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return whether the password is saved
     */
    public final boolean isSavePassword() {
        return savePassword;
    }

    /**
     * @param savePassword whether the password is saved
     */
    public final void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    /**
     * @return whether the hint page is shown
     */
    public final boolean isShowHint() {
        return showHint;
    }

    /**
     * @param showHint whether the hint page is shown
     */
    public final void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }

    /**
     * Returns the jid of the user
     */
    public final String getJid() {
        // With no stored settings this is "@".
        return (this.username + "@" + this.server);
    }

     /**
     * Refreshes the totalStorage variable
     */
    public final void refreshStorage() {
        // Total is the size of every record store plus the free space a temporary store reports.
        // Worked example: 30000 bytes used and 170000 available give 200000.
        int storageSize = 0;
        try {
            String[] stores = RecordStore.listRecordStores();
            RecordStore contactStore = null;
            // get the size of all used rss
            for(int i = 0; i < stores.length; i++) {
                contactStore = RecordStore.openRecordStore(stores[i], false);
                storageSize += contactStore.getSize();
                contactStore.closeRecordStore();
            }

            // get the free space of the system
            // the size of the return storage does not matter
            RecordStore data = RecordStore.openRecordStore("getSize", true);
            if(data != null) {
                totalStorage = (storageSize + data.getSizeAvailable());
                data.closeRecordStore();
                RecordStore.deleteRecordStore("getSize");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the max memory that can be consumed by the recordstores of Mabber20.
     */
    public final int getTotalStorage() {
        // This is 0 until refreshStorage has succeeded.
        return totalStorage;
    }
}
