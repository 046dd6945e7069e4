/*
 * Runs the group-chat pages against the conference service, with bob's connection acting as the
 * other occupant and observing what the phone sends. The tests run in name order and share the
 * room name and the screen each one leaves. b creates the room, c invites into it and d leaves it,
 * while e and f enter rooms that bob sets up. Waits go by the headline or by the current chat's
 * log text.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Group chat behind the subscription check, with a second account (bob) as the other occupant. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {

    /**
     * A room name plus this suffix is the room address; appending /nick gives an occupant address.
     */
    static final String MUC = "@conference.chat-one.example";
    static String user;
    /**
     * Kept open across all tests and closed after the class.
     */
    static Buddy bob;

    @BeforeClass
    public static void start() throws Exception {
        user = Phone.newName("grp");
        bob = new Buddy(Phone.newName("bob"));
        // A short session of the user's account adds bob to its roster before the phone logs in,
        // so the invite page in c has a contact to check.
        try (Buddy me = new Buddy(user)) { // the account, with bob in its roster
            me.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + bob.jid + "' name='bob'/></query></iq>");
            me.expect("id='r1'");
        }
        Phone.start();
        Phone.loginBehindCheck(user, user);
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    static ChatRoom current() {
        return (ChatRoom) ((SelectionList) Phone.controller("openChats")).getCurrent();
    }

    static void waitLog(String text) {
        // Any earlier identical line in the log also satisfies the wait.
        Phone.waitFor("log '" + text + "'", () -> current().getLog().contains(text), 20000);
    }

    /** Roster → "Aktionen" → "Gruppenchat betreten" (28), nickname typed anew. */
    static void openGroupChatPage(String nick) {
        Phone.key(Phone.SOFT_RIGHT);
        gui.Picker menu = Phone.controller("optionsMenu");
        // Steps left or right until the picker sits on index 1, whatever entry the menu last held.
        while (menu.getSelected() != 1)
            Phone.key(menu.getSelected() < 1 ? Phone.RIGHT : Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("page 28", () -> Phone.headline().equals("Gruppenchat erstellen"), 5000);
        // The field may still hold an earlier nickname, so it is cleared before typing.
        Phone.clear(Phone.controller("chatNicknameField"));
        Phone.type(nick);
    }

    /** "Weiter" and the choice 0 "Neuen Raum erstellen" or 1 "Offenen Raum betreten" (231). */
    static void next(int choice) {
        Phone.key(Phone.SOFT_RIGHT);
        // choice counts DOWN presses from the first option.
        for (int i = 0; i < choice; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    static void dismissAlert() {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("no alert", () -> Phone.alert() == null, 5000);
    }

    @Test
    public void a_enterChecksTheNickname() {
        // An empty nickname fails first; then "a b", with its space, fails the character check.
        openGroupChatPage("");
        next(0);
        Phone.waitForAlert("Der Nickname, mit dem du im Chat erscheinen willst, fehlt!", 5000);
        dismissAlert();
        Phone.type("a b");
        next(0);
        Phone.waitForAlert("Sonderzeichen, Leerzeichen und Umlaute", 5000);
        dismissAlert();
        // After both alerts the create page is still shown.
        assertEquals("Gruppenchat erstellen", Phone.headline());
        Phone.key(Phone.SOFT_LEFT); // Zurück
        Phone.waitFor("roster", () -> Phone.headline().equals("Online"), 5000);
    }

    /**
     * Set in b and reused by c and d.
     */
    static String room;

    @Test
    public void b_createRoomAndChat() throws Exception {
        room = Phone.newName("r");
        openGroupChatPage("ego");
        next(0);
        Phone.waitFor("page 46", () -> Phone.headline().equals("Neuen Raum erstellen"), 5000);
        Phone.type(room);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("invite page", () -> Phone.headline().equals("Kontakte einladen"), 20000);
        Phone.key(Phone.SOFT_RIGHT); // nobody chosen
        // The headline is a mark, the occupant count in brackets and the room name; (1) is the
        // user alone.
        Phone.waitFor("chat", () -> Phone.headline().equals("\u00b2(1) " + room), 5000);
        // bob joins with presence to his occupant address, and the count rises to 2.
        bob.send("<presence to='" + room + MUC + "/bob'/>");
        waitLog("bob hat den Raum betreten");
        Phone.waitFor("count", () -> Phone.headline().equals("\u00b2(2) " + room), 5000);
        bob.send("<message to='" + room + MUC + "' type='groupchat'><body>hallo</body></message>");
        waitLog("<bob>hallo");
        Phone.type("hi");
        Phone.key(Phone.FIRE);
        // bob receives the phone's text from the room under the nickname ego.
        bob.expect("from='" + room + MUC + "/ego' type='groupchat'><body>hi</body>");
        waitLog("<ego>hi");
        bob.send("<presence to='" + room + MUC + "/bob' type='unavailable'/>");
        waitLog("bob hat den Raum verlassen");
    }

    @Test
    public void c_inviteContacts() {
        Phone.key(Phone.SOFT_RIGHT); // Optionen
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Kontakte einladen
        Phone.waitFor("invite page", () -> Phone.headline().equals("Kontakte einladen"), 5000);
        // FIRE checks bob, the only roster entry.
        Phone.key(Phone.FIRE); // check bob
        Phone.key(Phone.SOFT_RIGHT);
        // The room passes the invite on with the user's address as its sender.
        bob.expect("<invite from='" + user + "@chat-one.example");
        // Still (1), since bob left at the end of b.
        Phone.waitFor("chat", () -> Phone.headline().startsWith("\u00b2(1) " + room), 5000);
    }

    @Test
    public void d_closingTheChatLeavesTheRoom() throws Exception {
        bob.send("<presence to='" + room + MUC + "/bob'/>");
        waitLog("bob hat den Raum betreten");
        Phone.key(Phone.SOFT_LEFT); // Zurück → Schließen
        Phone.key(Phone.FIRE);
        // Closing sends unavailable presence from the ego occupant, which bob, still in the room,
        // receives.
        bob.expect("from='" + room + MUC + "/ego' type='unavailable'");
        Phone.waitFor("roster", () -> Phone.headline().equals("Online") && Phone.alert() == null, 20000);
        assertNull(((SelectionList) Phone.controller("openChats")).findByAddress(room + MUC));
    }

    @Test
    public void e_openRoomWithPassword() throws Exception {
        String secret = Phone.newName("s");
        // bob creates the room by joining with the muc namespace; status 110 in the reply marks
        // bob's own presence.
        bob.send("<presence to='" + secret + MUC + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.expect("status code='110'");
        // The owner form makes the room password-protected with the password pw.
        bob.send("<iq type='set' to='" + secret + MUC + "' id='cfg'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>"
                + "http://jabber.org/protocol/muc#roomconfig</value></field><field var='muc#roomconfig_passwordprotectedroom'>"
                + "<value>1</value></field><field var='muc#roomconfig_roomsecret'><value>pw</value></field></x></query></iq>");
        bob.expect("id='cfg'");
        // The first pass uses a wrong password and the second the right one; both passes repeat
        // the navigation because the failure returns to the enter page.
        for (String password : new String[] {"ab", "pw"}) {
            openGroupChatPage("ego");
            next(1);
            Phone.waitFor("room list", () -> Phone.headline().equals("Offenen Raum betreten"), 20000);
            gui.ChoiceField rooms = Phone.controller("roomNameChoice");
            gui.Picker list = Phone.field(rooms, "list");
            Phone.key(Phone.FIRE);
            // DOWN steps until the label starts with the room name and " (", bounded by the list
            // count; FIRE then takes that entry.
            for (int i = 0; i < list.getCount() && !list.getCurrentLabel().startsWith(secret + " ("); i++)
                Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            assertTrue(rooms.getText(), rooms.getText().startsWith(secret + " ("));
            // DOWN moves to the password field.
            Phone.key(Phone.DOWN);
            Phone.clear(Phone.controller("roomPasswordField"));
            Phone.type(password);
            Phone.key(Phone.SOFT_RIGHT);
            if (password.equals("ab")) { // state 8, 1107 branch: the error's condition as its code
                Phone.waitFor("message", () -> Phone.<String>controller("messageText").equals(
                        "Das angegebene Passwort ist falsch!") && Phone.headline().equals("Gruppenchat betreten"), 20000);
                // Dismisses the wrong-password message before the next pass.
                Phone.key(Phone.SOFT_RIGHT);
            }
        }
        Phone.waitFor("invite page", () -> Phone.headline().equals("Kontakte einladen"), 20000);
        Phone.key(Phone.SOFT_RIGHT);
        // (2) counts bob and the user.
        Phone.waitFor("chat", () -> Phone.headline().equals("\u00b2(2) " + secret), 20000);
        waitLog("bob hat den Raum betreten");
    }

    @Test
    public void f_invitationIsShownAndAccepted() throws Exception {
        String party = Phone.newName("p");
        bob.send("<presence to='" + party + MUC + "/bob'/>");
        bob.expect("status code='110'");
        bob.send("<message to='" + party + MUC + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + user
                + "@chat-one.example'><reason>komm</reason></invite></x></message>");
        // The alert names bob's full address with the resource buddy, the room address and the
        // reason.
        Phone.waitForAlert(bob.jid + "/buddy hat dich in den Raum " + party + MUC + " eingeladen.\n\nkomm", 20000);
        Phone.key(Phone.SOFT_RIGHT); // Betreten
        // After the user accepts, bob sees the join presence from the occupant named after the
        // user.
        bob.expect("from='" + party + MUC + "/" + user + "'");
        Phone.waitFor("chat", () -> Phone.headline().equals("\u00b2(2) " + party), 20000);
    }
}
