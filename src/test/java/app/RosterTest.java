/*
 * Drives the emulated phone with Phone's key presses against a live XMPP server and checks the
 * roster tree, alerts, headlines and the roster pushes the server sends. Buddy connections play
 * the user's other session (me) and the contacts. The class setup writes the user's roster and
 * mutual subscriptions over that session before the phone logs in, so the first roster the phone
 * loads already holds the groups. Tests run in name order on one shared phone session, and later
 * tests rely on what earlier ones left: contacts, groups, and for a7 and a8 the note page that a6
 * leaves open. The b tests build TreeList objects directly and press no phone keys.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Roster, presence, contacts, groups and notes, behind the subscription check, against the local ejabberd. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest {

    /**
     * Accounts named by Phone.newName, which appends five random letters to the prefix; me is the
     * phone's user, and its Buddy session receives the server's roster pushes.
     */
    static Buddy me, anna, bert;

    /** The user's server roster before the login: anna in "Freunde", bert in "Arbeit", carl without a group. */
    @BeforeClass
    public static void start() throws Exception {
        anna = new Buddy(Phone.newName("anna"));
        bert = new Buddy(Phone.newName("bert"));
        me = new Buddy(Phone.newName("me"));
        // These three roster sets get ids r0, r1 and r2 from the counter n, so waiting for id='r2'
        // waits for the server's answer to the last one. Carl has no group element, and the phone
        // lists him under "Unsortiert" (see a1).
        me.send(item(anna.jid, "Anna", "Freunde") + item(bert.jid, "Bert", "Arbeit") + item("carl@chat-one.example", "Carl", null));
        me.expect("id='r2'");
        // Each side answers only after it has seen the other's request: me subscribes, b approves
        // and asks back, and me approves in turn.
        for (Buddy b : new Buddy[] {anna, bert}) { // mutual subscription
            me.send("<presence to='" + b.jid + "' type='subscribe'/>");
            b.expect("type='subscribe'");
            b.send("<presence to='" + me.jid + "' type='subscribed'/><presence to='" + me.jid + "' type='subscribe'/>");
            me.expect("type='subscribe'");
            me.send("<presence to='" + b.jid + "' type='subscribed'/>");
        }
        // Phone.start launches the MIDlet only once per JVM; the login then continues past the
        // subscription check.
        Phone.start();
        Phone.loginBehindCheck(me.user, me.user);
    }

    /**
     * Shared id counter for item; the setup relies on its first three calls producing r0 to r2,
     * and the ids of later calls are never awaited.
     */
    private static int n = 0;

    static String item(String jid, String name, String group) {
        // A null group produces an item without a group element.
        return "<iq type='set' id='r" + n++ + "'><query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + name + "'>"
                + (group == null ? "" : "<group>" + group + "</group>") + "</item></query></iq>";
    }

    static gui.TreeList roster() {
        return Phone.controller("roster");
    }

    static gui.RosterItem group(String name) {
        return roster().findItemByName(name);
    }

    /** Moves the roster cursor to the group or contact (opening groups on the way) and returns it. */
    static gui.RosterItem select(String name) {
        // Climbs at most 12 rows until the first top-level item is selected, so every search
        // starts from the top of the tree.
        for (int i = 0; i < 12 && roster().getSelected() != roster().getItemAt(0); i++)
            Phone.key(Phone.UP);
        // Walks down at most 20 rows. A closed group is opened with RIGHT before DOWN, so its
        // contacts become the next rows. The search fails with the roster dump if the name is
        // never met.
        for (int i = 0; i < 20; i++) {
            gui.RosterItem s = roster().getSelected();
            if (s.getDisplayName().equals(name))
                return s;
            if (s.isGroup() && !s.isExpanded())
                Phone.key(Phone.RIGHT);
            Phone.key(Phone.DOWN);
        }
        throw new AssertionError(name + " not in " + dump());
    }

    /** Opens the options (right soft key) or main menu (left) and picks the entry. */
    static void menu(int softKey, int entry) {
        Phone.key(softKey);
        // The left soft key opens the main menu and the right one the options menu; the picker
        // read is the matching controller field.
        gui.Picker picker = Phone.controller(softKey == Phone.SOFT_LEFT ? "mainMenu" : "optionsMenu");
        // RIGHT steps the picker until its selected index equals entry; FIRE then picks it.
        while (picker.getSelected() != entry)
            Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
    }

    static void waitState(int state) {
        Phone.waitFor("state " + state, () -> ChatController.getState() == state, 15000);
    }

    /** The text of the shown message (state 100) or view. */
    static String shown() {
        // Assumes the focused item is a gui.Label, otherwise the cast throws.
        return ((gui.Label) gui.FocusManager.getInstance().getFocusedItem()).getText();
    }

    /** The roster as text: group(contact ...) ... */
    static String dump() {
        // Builds, for example, "Freunde(Anna ) Arbeit(Bert )". Every contact is followed by a
        // space, so an empty group reads "kino()". Every top-level item is cast to a RosterItem
        // and read as a group.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < roster().getCount(); i++) {
            gui.RosterItem g = (gui.RosterItem) roster().getItemAt(i);
            b.append(g.getDisplayName()).append("(");
            for (Object o : g.getItems())
                b.append(((gui.RosterItem) o).getDisplayName()).append(' ');
            b.append(") ");
        }
        // The trim removes only the space after the last group.
        return b.toString().trim();
    }

    @Test
    public void a1_rosterShowsGroupsWithTheirContacts() {
        // The exact string also fixes the group order. The keys that follow: RIGHT opens Freunde,
        // DOWN moves to Anna, DOWN to Arbeit, FIRE opens Arbeit and FIRE closes it again, UP UP
        // returns to Freunde, and LEFT closes it.
        assertEquals("Freunde(Anna ) Arbeit(Bert ) Unsortiert(Carl )", dump());
        assertEquals("Freunde", roster().getSelected().getDisplayName());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals("Anna", roster().getSelected().getDisplayName());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(group("Arbeit").isExpanded());
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT);
        assertTrue(!group("Freunde").isExpanded() && !group("Arbeit").isExpanded());
    }

    @Test
    public void a2_contactPresenceAndRosterPushes() throws Exception {
        // a is the live roster entry; the lambdas below poll it while the phone updates it.
        gui.RosterItem a = select("Anna");
        String[] shows = {"away", "dnd", "xa"};
        for (int i = 0; i < shows.length; i++) {
            anna.send("<presence><show>" + shows[i] + "</show><status>s" + i + "</status></presence>");
            // Expected presence codes per show: away 2, dnd 4, xa 3. Below, unavailable gives 5
            // and a presence without show gives 0.
            int presence = new int[] {2, 4, 3}[i];
            String text = "s" + i;
            Phone.waitFor(shows[i], () -> a.getPresence() == presence && a.getStatusText().equals(text), 5000);
        }
        anna.send("<presence type='unavailable'/>");
        Phone.waitFor("offline", () -> a.getPresence() == 5, 5000);
        anna.send("<presence><status>bin da</status></presence>");
        Phone.waitFor("online", () -> a.getPresence() == 0, 5000);
        // The shown status text is the one from the last presence, "bin da"; SOFT_RIGHT goes back
        // to the roster.
        menu(Phone.SOFT_RIGHT, 7); // Statustext anschauen
        waitState(-1);
        assertEquals("bin da", shown());
        Phone.key(Phone.SOFT_RIGHT);
        waitState(-1);
        // A roster set from the user's other session is pushed to the phone, which adds Dora under
        // Arbeit; subscription='remove' then takes her out again.
        me.send(item("dora@chat-one.example", "Dora", "Arbeit"));
        Phone.waitFor("pushed contact", () -> dump().contains("Arbeit(Bert Dora )"), 5000);
        me.send("<iq type='set' id='rm'><query xmlns='jabber:iq:roster'><item jid='dora@chat-one.example' subscription='remove'/></query></iq>");
        Phone.waitFor("removed contact", () -> dump().contains("Arbeit(Bert )"), 5000);
    }

    static void ownPresence(int presence) {
        Phone.key(Phone.SOFT_LEFT);
        gui.Picker picker = Phone.controller("mainMenu");
        // Main menu entry 1 carries the presence sub-menu.
        while (picker.getSelected() != 1)
            Phone.key(Phone.RIGHT);
        // UP moves the sub-menu's child selection, at most 7 times, until it equals presence; FIRE
        // applies it. Index 0 is Online and 1 to 4 match chat, away, xa and dnd (see a3).
        for (int i = 0; i < 7 && picker.getChildSelected() != presence; i++)
            Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitState(-1);
    }

    @Test
    public void a3_ownPresenceAndStatusText() throws Exception {
        String[] shows = {"chat", "away", "xa", "dnd"};
        String[] titles = {"Gespr\u00e4chig", "Nicht erreichbar", "L\u00e4nger nicht erreichbar", "Bitte nicht st\u00f6ren"};
        for (int i = 0; i < 4; i++) {
            // Presence i+1 sends shows[i] with the title as its status text, and the headline
            // shows the title.
            ownPresence(i + 1);
            assertEquals(titles[i], Phone.headline());
            anna.expect("<show>" + shows[i] + "</show><status>" + titles[i] + "</status>");
        }
        ownPresence(0);
        assertEquals("Online", Phone.headline());
        // The Online presence carries no show element, so the status follows the opening tag
        // directly.
        assertTrue(anna.expect("<status>Online</status>").endsWith("'><status>Online</status>"));
        // Main menu entry 2 opens the status text editor.
        menu(Phone.SOFT_LEFT, 2);
        waitState(-1);
        Phone.clear(Phone.controller("statusTextField"));
        Phone.type("im kino");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("saved", () -> "Neuer Statustext erfolgreich gespeichert".equals(shown()), 5000);
        anna.expect("<status>im kino</status>");
        Phone.key(Phone.SOFT_RIGHT);
        waitState(-1);
        assertEquals("im kino", Phone.headline());
        // Once a status text has been saved, a later presence change sends it in place of the
        // presence title.
        ownPresence(2);
        anna.expect("<show>away</show><status>im kino</status>");
    }

    /** The next roster push for the jid that the server sends to the user's other session. */
    static String push(String jid) {
        // Joins the text returned by waiting for the jid and then for the next closing iq tag, and
        // cuts from the last "<iq", which leaves the iq element that holds the item.
        String got = me.expect("jid='" + jid + "'") + me.expect("</iq>");
        return got.substring(got.lastIndexOf("<iq"));
    }

    static void assertPush(String jid, String part) {
        // Each step reads the next push for the jid, so earlier pushes for it without the part are
        // consumed and skipped.
        while (!push(jid).contains(part))
            ;
    }

    @Test
    public void a4_contacts() throws Exception {
        Buddy dora = new Buddy(Phone.newName("dora")), eva = new Buddy(Phone.newName("eva"));
        select("Arbeit");
        // On a group, option 5 opens the add-contact page. An empty user name raises the first
        // alert, and '&' the second.
        menu(Phone.SOFT_RIGHT, 5); // Kontakt hinzufuegen
        waitState(-1);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Bitte gib einen Benutzernamen an!", 5000);
        Phone.key(Phone.SOFT_RIGHT);
        gui.Label user = Phone.controller("usernameField");
        // setText is used because '&' cannot be typed with Phone.type, which knows only letters,
        // digits and spaces.
        user.setText("a&b");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("sind im Usernamen nicht erlaubt", 5000);
        Phone.key(Phone.SOFT_RIGHT);
        waitState(-1);
        Phone.clear(user);
        Phone.type(dora.user);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.type("dora");
        Phone.key(Phone.SOFT_RIGHT);
        // The new contact goes into the group selected before the page opened, Arbeit.
        assertPush(dora.jid, "<group>Arbeit</group>");
        dora.expect("type='subscribe'");
        // Dora refuses, yet the contact still appears in the roster under the name typed, "dora".
        dora.send("<presence to='" + me.jid + "' type='unsubscribed'/>");
        Phone.waitFor("new contact", () -> dump().contains("Arbeit(Bert dora )"), 10000);
        select("dora");
        // Option 6 sends the subscription request again.
        menu(Phone.SOFT_RIGHT, 6); // (erneut) nach Autorisierung fragen
        waitState(-1);
        dora.expect("type='subscribe'");
        Phone.key(Phone.SOFT_RIGHT);
        // Dora now approves and asks back; the phone's alert is answered Ja with the right soft
        // key, which sends subscribed.
        dora.send("<presence to='" + me.jid + "' type='subscribed'/><presence to='" + me.jid + "' type='subscribe'/>");
        Phone.waitForAlert(dora.jid + " autorisieren?", 10000);
        Phone.key(Phone.SOFT_RIGHT); // Ja
        dora.expect("type='subscribed'");
        // Eva, who is not in the roster, asks; Nein on the left soft key sends unsubscribed.
        eva.send("<presence to='" + me.jid + "' type='subscribe'/>");
        Phone.waitForAlert(eva.jid + " autorisieren?", 10000);
        Phone.key(Phone.SOFT_LEFT); // Nein
        eva.expect("type='unsubscribed'");
        waitState(-1);
        select("dora");
        menu(Phone.SOFT_RIGHT, 3); // umbenennen
        waitState(-1);
        Phone.clear(Phone.controller("renameField"));
        Phone.type("dori");
        Phone.key(Phone.SOFT_RIGHT);
        assertPush(dora.jid, "name='dori'");
        Phone.waitFor("renamed", () -> dump().contains("Arbeit(Bert dori )"), 10000);
        select("dori");
        menu(Phone.SOFT_RIGHT, 5); // verschieben
        // In the move picker, two UP presses from Arbeit select Freunde; this depends on the group
        // order.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertPush(dora.jid, "<group>Freunde</group>");
        waitState(-1);
        assertTrue(dump(), dump().contains("Freunde(Anna dori ) Arbeit(Bert )"));
        select("dori");
        menu(Phone.SOFT_RIGHT, 4); // loeschen
        waitState(-1);
        Phone.key(Phone.SOFT_RIGHT); // Ja
        // Deleting with Ja sends a roster remove, which the user's other session sees as a push.
        assertPush(dora.jid, "subscription='remove'");
        Phone.waitFor("deleted", () -> dump().contains("Freunde(Anna )"), 10000);
    }

    /** Picks the group menu entry on the group and waits for the screen. */
    static void onGroup(String group, int entry) {
        select(group);
        menu(Phone.SOFT_RIGHT, entry);
        waitState(-1);
    }

    static void message(String text) {
        // A result message counts as shown once the phone is back in state -1 and the focused
        // label holds the text; SOFT_RIGHT closes it.
        Phone.waitFor(text, () -> ChatController.getState() == -1 && text.equals(shown()), 10000);
        Phone.key(Phone.SOFT_RIGHT);
        waitState(-1);
    }

    @Test
    public void a5_groups() {
        // Group option 3 creates a group: an empty name raises an alert, and an existing name (set
        // directly) is refused with a message.
        onGroup("Freunde", 3); // Neue Gruppe erstellen
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Bitte einen Gruppennamen eingeben!", 5000);
        Phone.key(Phone.SOFT_RIGHT);
        waitState(-1);
        ((gui.Label) Phone.controller("groupNameField")).setText("Arbeit");
        Phone.key(Phone.SOFT_RIGHT);
        message("Es ist bereits eine Gruppe mit diesem Namen vorhanden.");
        onGroup("Freunde", 3);
        // No push is awaited for the new group; it appears in the roster empty, as "kino()".
        Phone.type("kino");
        Phone.key(Phone.SOFT_RIGHT);
        message("Die Gruppe kino wurde erstellt");
        assertTrue(dump(), dump().contains("kino()"));
        // Renaming a group pushes each of its contacts with the new group name, here Bert.
        onGroup("Arbeit", 2); // Gruppe umbenennen
        Phone.clear(Phone.controller("renameField"));
        Phone.type("job");
        Phone.key(Phone.SOFT_RIGHT);
        message("Arbeit Wurde umbenannt in: job");
        assertPush(bert.jid, "<group>job</group>");
        assertTrue(dump(), dump().contains("job(Bert )"));
        onGroup("Unsortiert", 2);
        Phone.type("x");
        Phone.key(Phone.SOFT_RIGHT);
        message("Die Gruppe >Unsortiert< kann leider nicht umbenannt werden.");
        // Deleting job moves Bert to Unsortiert, pushed with that group and listed after Carl.
        onGroup("job", 4); // Gruppe loeschen
        Phone.key(Phone.SOFT_RIGHT); // Ja
        assertPush(bert.jid, "<group>Unsortiert</group>");
        Phone.waitFor("deleted group", () -> !dump().contains("job(") && dump().contains("Bert"), 5000);
        assertTrue(dump(), dump().contains("Unsortiert(Carl Bert )"));
        select("Unsortiert");
        // Unsortiert refuses deletion as well as renaming.
        menu(Phone.SOFT_RIGHT, 4);
        message("Die Gruppe >Unsortiert< kann leider nicht gel\u00f6scht werden.");
    }

    @Test
    public void a6_notes() {
        select("Anna");
        // Option 8 opens the note for the contact, empty the first time.
        menu(Phone.SOFT_RIGHT, 8); // Notiz zu Kontakt
        Phone.waitFor("note", () -> ChatController.getState() == -1 && Phone.controller("noteField") != null, 10000);
        assertEquals("", ((gui.Label) Phone.controller("noteField")).getText());
        Phone.type("nett");
        Phone.key(Phone.SOFT_RIGHT);
        message("Notiz wurde erfolgreich gespeichert");
        // Main menu entry 6 logs out after Ja. After a new login the note must read "nett" again,
        // and the note page stays open for a7.
        menu(Phone.SOFT_LEFT, 6); // Abmelden
        waitState(-1);
        Phone.key(Phone.SOFT_RIGHT); // Ja
        Phone.loginBehindCheck(me.user, me.user);
        select("Anna");
        menu(Phone.SOFT_RIGHT, 8);
        Phone.waitFor("saved note", () -> ChatController.getState() == -1
                && "nett".equals(((gui.Label) Phone.controller("noteField")).getText()), 10000);
    }

    /** The jid line of the note page is made without a box (ScrollingText's background flag false): no frame below its text. */
    @Test
    public void a7_noteJidLineHasNoBox() {
        // Paints only the non-headline ScrollingText at y 20 onto a new mutable image, which MIDP
        // fills with white. The pixel at (50, 38), below that line's text, must stay white, so no
        // frame was drawn there.
        Phone.waitFor("note page", () -> Phone.controller("noteField") != null && Phone.headline().equals("Notiz zu Kontakt"), 5000);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
        for (gui.Widget w : (gui.Widget[]) Phone.controller("drawables"))
            if (w instanceof gui.ScrollingText && w != Phone.controller("headline") && w.getY() == 20)
                w.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 50, 38, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
    }

    /** On the add-contact page the fields reach below the visible bottom: "more below" (down arrow), not "more above". */
    @Test
    public void a8_addContactPageHasMoreBelow() {
        // Starts on the note page a6 and a7 left. Group option 5 is the add-contact page; after
        // one DOWN the focus manager must report more below and nothing above.
        Phone.key(Phone.SOFT_LEFT); // from the note page back to the roster
        waitState(-1);
        onGroup("Freunde", 5);
        gui.FocusManager fm = gui.FocusManager.getInstance();
        Phone.key(Phone.DOWN);
        Phone.waitFor("more below", () -> fm.hasMoreBelow() && !fm.hasMoreAbove(), 3000);
        Phone.key(Phone.SOFT_LEFT);
        waitState(-1);
    }

    /** A looping menu with text labels can be made; a sub-menu on the first entry takes the keys (as the status one on entry 1). */
    @Test
    public void a9_menuPickers() {
        gui.Picker text = new gui.Picker(null, null, "a,b,c", ',', null, new int[] {251, 216, 198}, 0, 3, 3, 3, 0, 0, 60, 5, 60, 15, 0, 1, 1, false, true, null, -1);
        // The text picker splits "a,b,c" on ',' into three entries.
        assertEquals(3, text.getCount());
        gui.Picker menu = new gui.Picker("/iconhigh.png", "/icon_online.png,/icon_afk.png,/icon_dnd.png", null, '\0', new String[] {"a", "b", "c"},
                null, 1, 3, 3, 3, 0, 0, 115, -6, 115, 20, 0, 1, 1, false, true, null, 9019325);
        menu.addChild(new int[] {208, 208}, "/icon_online.png,/icon_afk.png", new String[] {"x", "y"}, 0);
        // The first UP_PRESSED enters the sub-menu added on the line above, and the second moves
        // its child selection from 0 to 1.
        menu.handleKeys(javax.microedition.lcdui.game.GameCanvas.UP_PRESSED, 0); // into the sub-menu
        menu.handleKeys(javax.microedition.lcdui.game.GameCanvas.UP_PRESSED, 0);
        assertEquals(1, menu.getChildSelected());
    }

    @Test
    public void b1_removingAnotherContactKeepsTheSelection() throws Exception {
        // Dora is pushed back under Unsortiert and removed while Anna is selected; the cursor must
        // stay on Anna.
        me.send(item("dora@chat-one.example", "Dora", "Unsortiert"));
        Phone.waitFor("pushed contact", () -> dump().contains("Dora"), 5000);
        select("Anna");
        me.send("<iq type='set' id='rm2'><query xmlns='jabber:iq:roster'><item jid='dora@chat-one.example' subscription='remove'/></query></iq>");
        Phone.waitFor("removed contact", () -> !dump().contains("Dora"), 5000);
        assertEquals("Anna", roster().getSelected().getDisplayName());
        // The same case without the phone: group G is selected at index 0, and removing its
        // contact X must leave G selected.
        gui.TreeList tree = new gui.TreeList(10, 15, false); // a lone group selected, one of its contacts removed
        gui.RosterItem g = tree.addFolder("G", true);
        gui.RosterItem x = tree.addEntry(g, "X", "x@chat-one.example", false, null);
        tree.addEntry(g, "Y", "y@chat-one.example", false, null);
        tree.selectIndex(0);
        tree.removeItem(x);
        assertEquals(g, tree.getSelected());
    }

    /** The program builds no sub-groups; these cases build them through TreeList: T holds S1 (a, b), S2 (c) and d. */
    static gui.RosterItem nested(jabber.datablocks.RosterItem dData) {
        gui.TreeList tree = new gui.TreeList(10, 15, false);
        gui.RosterItem t = tree.addFolder("T", true);
        // S1 and S2 are made as folder entries inside T, giving a second level of groups.
        gui.RosterItem s1 = tree.addEntry(t, "S1", "S1", true, null);
        tree.addEntry(s1, "a", "a@x", false, null);
        tree.addEntry(s1, "b", "b@x", false, null);
        gui.RosterItem s2 = tree.addEntry(t, "S2", "S2", true, null); // addEntry on S2 would select top-level index 1
        s2.addItem(new gui.RosterItem("c", "c@x", s2, false, false, null));
        // Only d carries a data block, so b4 can see what happens to its groups.
        tree.addEntry(t, "d", "d@x", false, dData);
        return t;
    }

    @Test
    public void b2_subGroupContactsAreCollected() {
        StringBuilder jids = new StringBuilder();
        // getContacts collects depth first: a and b from S1, c from S2, then d directly under T.
        for (Object o : nested(null).getContacts())
            jids.append(((gui.RosterItem) o).getJid()).append(' ');
        assertEquals("a@x b@x c@x d@x", jids.toString().trim());
    }

    @Test
    public void b3_expandedSubGroupsStackDown() {
        gui.RosterItem t = nested(null);
        // Expands S1 and S2 before T, then lays out; d, the third child, must sit six rows of 12
        // pixels below T.
        for (int i = 0; i < 2; i++)
            ((gui.RosterItem) t.getItemAt(i)).expand();
        t.expand();
        t.layoutChildren();
        assertEquals(t.getY() + 6 * 12, ((gui.RosterItem) t.getItemAt(2)).getY()); // below T, S1, a, b, S2, c
    }

    @Test
    public void b4_renamingAGroupWithASubGroup() {
        jabber.datablocks.RosterItem d = new jabber.datablocks.RosterItem();
        d.addGroup("T");
        // Renaming T to U must replace T in d's groups, not add U beside it, so exactly one group
        // "U" remains.
        nested(d).setNickname("U");
        assertEquals("U", String.join(",", d.getGroups()));
    }

    @Test
    public void b5_keysOnAnEmptyTreeList() {
        gui.TreeList tree = new gui.TreeList(10, 15, false);
        // Key bits sent to an empty tree must not throw, and nothing gets selected.
        for (int key : new int[] {2, 0x40, 4, 0x20, 0x100})
            tree.handleKeys(key, 0);
        assertEquals(null, tree.getSelected());
    }
}
