/*
 * Drives the phone screens through a one-to-one chat with a Buddy connection. It covers choosing
 * the contact in the roster, sending and receiving, the pop-up versus the unread flag, switching
 * between open chats and their limit, the log saved on close, the history page, emoticon input and
 * log storage for a long address. The tests run in name order, and each one starts on the screen
 * the previous one leaves, so reordering or renaming them breaks the key sequences. The helpers
 * look up controller objects by name and poll their state instead of sleeping.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One-to-one chat and chat history, behind the subscription check; the contact is a Buddy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * The contact's own connection; it injects messages to the user and checks the stanzas the
     * phone sends.
     */
    static Buddy buddy;
    /**
     * user is both the login name and the password at login; other appears only as a roster entry
     * and as a chat target.
     */
    static String user, other;

    @BeforeClass
    public static void start() throws Exception {
        buddy = new Buddy(Phone.newName("bud"));
        user = Phone.newName("me");
        other = "zz" + Phone.newName("") + "@chat-one.example"; // a second contact, never written to
        try (Buddy me = new Buddy(user)) { // the test user puts both into its roster, group "Freunde"
            for (String jid : new String[] {buddy.jid, other}) {
                // Each roster set waits for its reply by id, so both entries are stored before the
                // session closes and the phone fetches the roster at login.
                me.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='" + jid
                        + "'><group>Freunde</group></item></query></iq>");
                me.expect("id='r'");
            }
        }
        // The phone starts only after the roster is written.
        Phone.start();
        Phone.loginBehindCheck(user, user);
        UserSettings.getInstance().setMessagePopup(true); // "Nachrichten-PopUp" on
        Phone.pause(1000);
        Phone.key(Phone.FIRE); // opens the group
        Phone.key(Phone.DOWN);
        // The later key paths all assume the buddy is the selected row after one DOWN, and this
        // assertion pins that.
        assertEquals(buddy.jid, selected().getJid());
    }

    static gui.RosterItem selected() {
        return ((gui.TreeList) Phone.controller("roster")).getSelected();
    }

    static ChatRoom current() {
        return (ChatRoom) openChats().getCurrent();
    }

    static SelectionList openChats() {
        return Phone.controller("openChats");
    }

    /**
     * Waits until the state is -1, a chat log widget exists and the current chat's target is the
     * given address; eight seconds at most.
     */
    static void waitChat(String jid) {
        Phone.waitFor("chat with " + jid, () -> ChatController.getState() == -1 && Phone.controller("chatLog") != null
                && current().getTarget().equals(jid), 8000);
    }

    /**
     * Waits until the state is -1 and focus is back on the roster widget.
     */
    static void waitRoster() {
        Phone.waitFor("roster", () -> ChatController.getState() == -1 && ((gui.FocusManager) Phone.controller("focusManager"))
                .getFocusedItem() == Phone.controller("roster"), 8000);
    }

    static String chatText() {
        return ((gui.Label) Phone.controller("chatLog")).getText();
    }

    /**
     * The text goes into the body unescaped, so callers pass plain words without XML special
     * characters.
     */
    static void receive(String text) throws Exception {
        buddy.send("<message to='" + user + "@chat-one.example' type='chat'><body>" + text + "</body></message>");
    }

    @Test
    public void a1StartChatAndSend() {
        Phone.key(Phone.FIRE); // FIRE on the contact starts the chat
        waitChat(buddy.jid);
        Phone.type("hallo");
        Phone.key(Phone.FIRE);
        buddy.expect("<body>hallo</body>");
        // A log line is a time in brackets, then the degree sign for the user's own text; received
        // text carries the superscript two instead, as a2 checks.
        Phone.waitFor("log", () -> chatText().matches("\\[\\d\\d:\\d\\d\\]\u00b0hallo"), 5000);
    }

    @Test
    public void a2Receive() throws Exception {
        receive("eins zwei drei vier fuenf sechs sieben acht neun zehn elf zwoelf dreizehn vierzehn fuenfzehn");
        Phone.waitFor("message in the open chat", () -> chatText().contains("\u00b2eins zwei"), 8000);
        // SOFT_LEFT opens the back menu, and DOWN then FIRE picks minimise, so the chat stays in
        // the open list while the roster returns.
        Phone.key(Phone.SOFT_LEFT); // "Zurück": Schließen / Minimieren
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitRoster();
        UserSettings.getInstance().setMessagePopup(false); // pop-up off: only flagged
        receive("zwei");
        // With the pop-up off, the roster row is flagged and the controller reports unread
        // messages, while focus stays on the roster.
        Phone.waitFor("unread mark", () -> selected().isFlagged() && (Boolean) Phone.controller("unreadMessages"), 8000);
        waitRoster();
        UserSettings.getInstance().setMessagePopup(true); // pop-up on: the chat opens
        receive("drei");
        waitChat(buddy.jid);
        Phone.waitFor("message", () -> chatText().endsWith("\u00b2drei"), 5000);
    }

    @Test
    public void a3OpenChatsSwitchAndCapacity() throws Exception {
        Phone.key(Phone.SOFT_LEFT); // minimise, then a chat with the second contact
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitRoster();
        // DOWN moves from the buddy's row to the other contact.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitChat(other);
        UserSettings.getInstance().setMessagePopup(false);
        receive("vier"); // flags the other chat
        // The message belongs to the buddy's chat, which is not current, so only its new-message
        // flag is raised.
        Phone.waitFor("flag", () -> openChats().findByAddress(buddy.jid).hasNewMessages(), 8000);
        UserSettings.getInstance().setMessagePopup(true);
        Phone.key(Phone.SOFT_RIGHT); // Optionen: "Chat wechseln"
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("open chats", () -> Phone.controller("openChatsList") != null, 5000);
        gui.CheckGroup list = Phone.controller("openChatsList");
        // Entry 0 of the list is the buddy's chat; its image flag, read by reflection, marks it as
        // unread.
        assertTrue(((boolean[]) Phone.field(list, "imageFlags"))[0]); // the unread mark of the buddy's chat
        Phone.key(Phone.FIRE); // first entry: the buddy; "Öffnen"
        Phone.key(Phone.SOFT_RIGHT);
        waitChat(buddy.jid);
        assertTrue(chatText().endsWith("\u00b2vier"));
        // Opening the chat clears its flag.
        assertFalse(openChats().findByAddress(buddy.jid).hasNewMessages());
        openChats().remove(openChats().findByAddress(other));
        // The loop body is empty because add does the work and returns false once the list is
        // full. The removal loop below takes out x0 to x8, so together with the buddy's chat the
        // list held ten.
        for (int i = 0; openChats().add(new ChatRoom(0, "x" + i + "@chat-one.example")); i++) { }
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitRoster();
        // The selection is still on the other contact from earlier, so FIRE asks for a chat that
        // no longer fits.
        Phone.key(Phone.FIRE); // the other contact again: an eleventh chat
        Phone.waitFor("capacity", () -> Phone.<String>controller("messageText").contains("nicht mehr als 10 Chats"), 5000);
        for (int i = 0; i < 9; i++)
            openChats().remove(openChats().findByAddress("x" + i + "@chat-one.example"));
        // Dismisses the capacity message; waitRoster confirms the roster is back.
        Phone.key(Phone.SOFT_RIGHT);
        waitRoster();
    }

    @Test
    public void a4CloseSavesLog() {
        // UP moves from the other contact back to the buddy.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitChat(buddy.jid);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.UP); // "Schließen" (the menu keeps "Minimieren" from before)
        Phone.key(Phone.FIRE);
        waitRoster();
        // Closing, unlike minimising, takes the chat out of the open list and writes its log.
        assertEquals(null, openChats().findByAddress(buddy.jid));
        String[] index = ChatRoom.loadIndex(buddy.jid);
        assertEquals(1, index.length);
        // Each index key starts with the current date, and the rest is parsed as the record
        // number; a key of the date followed by 1 loads record 1.
        String log = ChatRoom.loadRecord(buddy.jid, Integer.parseInt(index[0].substring(Mabber20.currentDate().length())));
        // The saved log holds the sent line from a1 and the received line from a3, so the minimise
        // and reopen steps kept one log.
        assertTrue(log, log.contains("\u00b0hallo") && log.contains("\u00b2vier"));
    }

    @Test
    public void a5History() {
        Phone.key(Phone.SOFT_RIGHT); // Aktionen: "Chat History" is the third
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("history", () -> Phone.controller("historyText") != null, 8000);
        gui.Label text = Phone.controller("historyText");
        // The choice starts on today's date, the log written in a4.
        assertEquals(Mabber20.currentDate(), ((gui.ChoiceField) Phone.controller("chatHistoryChoice")).getText());
        assertTrue(text.getText().contains("\u00b0hallo"));
        // firstLine is read by reflection; one DOWN must move it by exactly one.
        int first = Phone.<Integer>field(text, "firstLine");
        Phone.key(Phone.DOWN);
        assertEquals(first + 1, (int) Phone.<Integer>field(text, "firstLine")); // scrolled one line
        // Deleting the only entry removes the text label, leaves the controller in state 23 and
        // shows the empty-list text; the stored index is then empty too.
        Phone.key(Phone.SOFT_RIGHT); // "Löschen"
        Phone.waitFor("no entries", () -> Phone.controller("historyText") == null && ChatController.getState() == 23
                && "Keine Eintr\u00e4ge".equals(((gui.ChoiceField) Phone.controller("chatHistoryChoice")).getText()), 8000);
        assertEquals(0, ChatRoom.loadIndex(buddy.jid).length);
        Phone.key(Phone.SOFT_LEFT);
        waitRoster();
    }

    @Test
    public void a6EmoticonsAndCharacters() {
        Phone.key(Phone.FIRE);
        waitChat(buddy.jid);
        Phone.key(Phone.SOFT_RIGHT); // Optionen: "Emoticons"
        Phone.key(Phone.FIRE);
        Phone.pause(300);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT); // "Einfügen"
        Phone.key('1'); // character picker
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // The expected text pins both grid positions: the emoticon one RIGHT into its list, then
        // the character one RIGHT into the picker.
        assertEquals(";-),", ((gui.Label) Phone.controller("chatInputField")).getText());
    }

    @Test
    public void a7MessageWithoutBodyLeavesProgramRunning() throws Exception {
        // A chat-state stanza has no body; the test passes only if the following real message
        // still reaches the log.
        buddy.send("<message to='" + user + "@chat-one.example' type='chat'>"
                + "<composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        receive("acht");
        Phone.waitFor("next message", () -> chatText().endsWith("\u00b2acht"), 8000);
    }

    @Test
    public void a8LogOfLongAddressWithShortDomain() {
        String jid = "abcdefghijklmnop@x.de"; // over 16 characters, domain part under five
        // Built without the UI. Because the sender is the user's own address, the line gets the
        // own-text mark checked at the end.
        ChatRoom chat = new ChatRoom(0, jid);
        chat.appendMessage("hallo", user + "@chat-one.example");
        // saveLog stores under the given address, and the index and record are read back the same
        // way as in a4.
        chat.saveLog();
        String[] index = ChatRoom.loadIndex(jid);
        assertEquals(1, index.length);
        assertTrue(ChatRoom.loadRecord(jid, Integer.parseInt(index[0].substring(Mabber20.currentDate().length()))).endsWith("\u00b0hallo"));
    }
}
