package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gui.Label;
import gui.Widget;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Alerts, settings, data usage, info and help, logout and exit, pause and resume, behind the check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiscTest {

    /** The account under test; its resource "buddy" sees the presences of the program's resource. */
    static Buddy me;
    /** Owner of the pubsub node that pushes the alerts to me. */
    static Buddy feed;
    /**
     * Named after the feed account, so every run gets its own node.
     */
    static String node;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        me = new Buddy(Phone.newName("misc"));
        feed = new Buddy(Phone.newName("feed"));
        node = "alerts-" + feed.user;
        // "never" keeps the node from sending an earlier item on its own. Only the items published
        // in the tests become alerts, so the counts below hold.
        feed.send("<iq type='set' to='pubsub.chat-one.example' id='create'><pubsub xmlns='http://jabber.org/protocol/pubsub'>"
                + "<create node='" + node + "'/><configure><x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'>"
                + "<value>http://jabber.org/protocol/pubsub#node_config</value></field>"
                + "<field var='pubsub#send_last_published_item'><value>never</value></field></x></configure></pubsub></iq>");
        feed.expect("id='create'");
        // the owner subscribes me, as the alert service does (ejabberd notifies me of it)
        feed.send("<iq type='set' to='pubsub.chat-one.example' id='sub'><pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>"
                + "<subscriptions node='" + node + "'><subscription jid='" + me.jid + "' subscription='subscribed'/>"
                + "</subscriptions></pubsub></iq>");
        feed.expect("id='sub'");
    }

    /** Publishes an Atom entry on the node; ejabberd pushes it to me as a pubsub event message. */
    static void publish(String title) throws Exception {
        // Default content for the alert text.
        publish(title, "Sonne");
    }

    /** Publishes an Atom entry with the content given as XML text. */
    static void publish(String title, String content) throws Exception {
        // The title doubles as the iq id, so it must be XML-safe and unique among pending
        // requests. The content goes in unescaped, so markup meant as text has to be escaped
        // already. expect waits for the result before the test looks for the alert.
        feed.send("<iq type='set' to='pubsub.chat-one.example' id='" + title + "'><pubsub xmlns='http://jabber.org/protocol/pubsub'>"
                + "<publish node='" + node + "'><item><entry xmlns='http://www.w3.org/2005/Atom'><source><title>Wetter</title>"
                + "</source><title>" + title + "</title><content>" + content + "</content></entry></item></publish></pubsub></iq>");
        feed.expect("id='" + title + "'");
    }

    /** Logs in behind the check unless the roster is up. */
    static void online() {
        // A test may start logged in or on the login page, depending on the test before it.
        if (!(Boolean) Phone.controller("connected"))
            Phone.loginBehindCheck(me.user, me.user);
        Phone.waitFor("roster", () -> ChatController.getState() == -1 && Phone.alert() == null, 10000);
    }

    /** Chooses entry n of the main menu from the roster (3 Einstellungen, 4 Datenverbrauch, 5 Info, 6 Abmelden, 7 Beenden, 8 Hilfe, 9 Alerts). */
    static void menu(int n, String title) {
        Phone.key(Phone.SOFT_LEFT);
        // The loop has no bound, so n must be an entry of the menu.
        while (((gui.Picker) Phone.controller("mainMenu")).getSelected() != n)
            Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitFor(title, () -> Phone.headline().equals(title), 10000);
    }

    /** Whether a text on screen contains the text. */
    static boolean shows(String text) {
        // Looks through every drawn widget, so text in any label counts.
        for (Widget w : (Widget[]) Phone.controller("drawables"))
            if (w instanceof Label && ((Label) w).getText().contains(text))
                return true;
        return false;
    }

    /** Ends the program with "Beenden" and starts it again in the same emulator, whose record stores stay as on a phone. */
    static void restart() throws Exception {
        menu(7, "Programm beenden");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the end", () -> Phone.controller("runThread") == null, 10000);
        // The resource "buddy" of the same account receives the unavailable presence the program
        // sends as it quits.
        me.expect("type='unavailable'");
        Phone.restart();
    }

    @Test
    public void a1AlertsArePoppedUpListedAndDeleted() throws Exception {
        online();
        menu(9, "Quillo Alerts");
        // Empty at the start, because nothing has been published on the node yet.
        assertTrue(shows("Es sind keine Nachrichten vorhanden"));
        Phone.key(Phone.SOFT_LEFT);
        publish("eins"); // "Nachrichten-PopUp" is on by default
        Phone.waitForAlert("Wetter: eins\n\nSonne", 10000);
        Phone.key(Phone.SOFT_RIGHT);
        menu(9, "Quillo Alerts");
        // "1/1" gives the position and count of the alerts.
        assertTrue(shows("Wetter: eins") && shows("1/1"));
        publish("zwei");
        Phone.waitFor("1/2", () -> shows("1/2"), 10000);
        publish("drei");
        Phone.waitFor("1/3", () -> shows("1/3"), 10000);
        // The icon stays up while the list is shown.
        assertTrue("alert icon", Phone.controller("alertPending"));
        Phone.key(Phone.RIGHT);
        Phone.waitFor("2/3", () -> shows("Wetter: zwei") && shows("2/3"), 5000);
        Phone.key(Phone.LEFT);
        Phone.waitFor("1/3", () -> shows("Wetter: eins") && shows("1/3"), 5000);
        Phone.key(Phone.SOFT_RIGHT);
        // Deleting the first alert shows the next one, now the first of two.
        Phone.waitFor("deleted", () -> shows("Wetter: zwei") && shows("1/2"), 5000);
        // Two more deletes empty the list.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("empty", () -> shows("Es sind keine Nachrichten vorhanden"), 5000);
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void a1bSeveralEntriesInOneMessageAreSeveralAlerts() throws Exception {
        online();
        String entry = "<item><entry xmlns='http://www.w3.org/2005/Atom'><source><title>Wetter</title></source><title>%s</title>"
                + "<content>Regen</content></entry></item>";
        // One event message carrying two items, sent directly rather than through publish.
        feed.send("<message to='" + me.jid + "'><event xmlns='http://jabber.org/protocol/pubsub#event'><items node='" + node + "'>"
                + String.format(entry, "sechs") + String.format(entry, "sieben") + "</items></event></message>");
        // The pop-up shows the last entry, while the list starts at the first.
        Phone.waitForAlert("Wetter: sieben", 10000);
        Phone.key(Phone.SOFT_RIGHT);
        menu(9, "Quillo Alerts");
        assertTrue(shows("Wetter: sechs") && shows("1/2"));
        Phone.key(Phone.RIGHT);
        Phone.waitFor("2/2", () -> shows("Wetter: sieben") && shows("2/2"), 5000);
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void a1cFullAlertListKeepsItsEntriesWhenOneIsAddedAgain() {
        // Capacity 2 with eviction, as the alerts use it.
        SelectionList list = new SelectionList(2, true); // as the alerts, with eviction
        Item a = new Item(), b = new Item();
        list.add(a);
        list.add(b);
        // b is already in the list, so adding it again must neither grow the list nor evict a.
        list.add(b);
        assertTrue(list.size() == 2 && list.indexOf(a) == 0);
    }

    @Test
    public void a1dAlertsWithImagesOrAnOpenLinkAreShown() throws Exception {
        online();
        publish("bild", "Sonne&lt;img src=\"a.png\"/&gt; und Regen&lt;img src=\"b.png\"/&gt;"); // the images go, the text stays
        Phone.waitForAlert("Wetter: bild\n\nSonne und Regen", 10000);
        Phone.key(Phone.SOFT_RIGHT);
        publish("link", "&lt;a href=\"http://wetter.example&gt;Wetter&lt;/a&gt; heute"); // no closing quote-bracket: kept as it is
        Phone.waitForAlert("Wetter: link\n\n<a href=\"http://wetter.example>Wetter</a> heute", 10000);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void a2SettingsStayAfterRestartAndSoundGoesOn() throws Exception {
        online();
        menu(3, "Einstellungen");
        Phone.key(Phone.FIRE); // Nachrichten-PopUp off
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Sound on
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Vibration on
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("saved", () -> shows("Speichern der Einstellungen erfolgreich"), 5000);
        Phone.key(Phone.SOFT_RIGHT);
        restart();
        online();
        menu(3, "Einstellungen");
        boolean[] options = ((gui.CheckGroup) Phone.controller("settingsOptions")).getChecked();
        // Rows 0, 1 and 3 were toggled (pop-up off, sound and vibration on); rows 2 and 4 keep
        // their defaults.
        assertEquals("[false, true, false, true, true]", java.util.Arrays.toString(options));
        Phone.key(Phone.SOFT_LEFT);
        publish("vier"); // no popup now but the icon; MicroEmulator's player has no sound device here and the program goes on
        Phone.waitFor("alert icon", () -> (Boolean) Phone.controller("alertPending"), 10000);
        assertEquals("sound played", 0, (int) Phone.field(Phone.controller("soundPlayer"), "currentTrack"));
        assertNull(Phone.alert());
    }

    /** The numbers of the data usage page: since the last reset IN, OUT, since installation IN, OUT (kB). */
    static double[] usage() {
        // Numbers use a decimal comma, so "12,34 kB" reads as 12.34. The first four matches fill
        // the array in page order, and any missing ones stay 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9]+),([0-9]+) kB")
                .matcher(((Label) gui.FocusManager.getInstance().getFocusedItem()).getText());
        double[] kb = new double[4];
        for (int i = 0; i < 4 && m.find(); i++)
            kb[i] = Double.parseDouble(m.group(1) + "." + m.group(2));
        return kb;
    }

    @Test
    public void a3DataUsageResetsAndStaysAfterRestart() throws Exception {
        online();
        menu(4, "Datenverbrauch");
        double[] before = usage();
        // The count since installation is never below the count since the last reset.
        assertTrue(before[0] > 0 && before[1] > 0 && before[2] >= before[0]);
        Phone.key(Phone.SOFT_RIGHT); // Reset
        // The page shows the reset once its count drops below the one before.
        Phone.waitFor("reset", () -> usage()[0] < before[0], 5000);
        double[] reset = usage();
        // A reset leaves the totals since installation alone.
        assertTrue(reset[2] >= before[2] && reset[3] >= before[3]);
        Phone.key(Phone.SOFT_LEFT);
        restart();
        online();
        menu(4, "Datenverbrauch");
        double[] after = usage();
        for (int i = 0; i < 2; i++) { // what lies before the reset stays; the counts since then go on
            // The total since installation minus the count since the reset is the traffic before
            // the reset; 0.021 allows for rounding of the shown values.
            assertEquals(reset[i + 2] - reset[i], after[i + 2] - after[i], 0.021);
            // The restart's own traffic adds to the counts since the reset.
            assertTrue(after[i] > reset[i]);
        }
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void a4InfoAndHelpPages() {
        online();
        menu(5, "Info");
        assertTrue(shows("quillo mobile 2.0\nVersion 1.05"));
        Phone.key(Phone.SOFT_RIGHT);
        menu(8, "Hilfe");
        Phone.key(Phone.FIRE); // the first topic opens on its first page
        Phone.waitFor("page", () -> Phone.headline().equals("Erste Schritte > Login") && shows("1/2") && shows("Gib einfach"), 5000);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("next", () -> Phone.headline().equals("Erste Schritte > Registrierung") && shows("2/2"), 5000);
        Phone.key(Phone.LEFT);
        Phone.waitFor("previous", () -> Phone.headline().equals("Erste Schritte > Login") && shows("1/2"), 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("tree", () -> Phone.headline().equals("Hilfe"), 5000);
        for (int i = 0; i < 2; i++) // Registrierung, then the next topic
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("topic", () -> Phone.headline().equals("Navigation > Allgemein") && shows("1/2"), 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void a5LogoutAndExit() throws Exception {
        online();
        publish("fuenf"); // the alert icon is up (no popup since the settings test)
        Phone.waitFor("alert icon", () -> (Boolean) Phone.controller("alertPending"), 10000);
        menu(6, "Logout");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("login page", () -> ChatController.getState() == 223, 10000);
        me.expect("type='unavailable'");
        // Logging out clears the alert icon.
        assertFalse("alert icon", Phone.controller("alertPending"));
        online();
        restart(); // "Beenden": unavailable presence, the program ends
    }

    @Test
    public void a6PauseAndResume() throws Exception {
        Phone.showLoginPage();
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        assertNull(Phone.controller("runThread")); // before login the thread ends
        host.startApp();
        Phone.pause(500); // the host shows the screen again (hide and show) before the user's keys arrive
        Phone.waitFor("login page", () -> ChatController.getState() == 223 && Phone.controller("runThread") != null, 5000);
        online(); // types on the login page
        // Paused and resumed while logged in: the connection and roster stay, and SOFT_LEFT opens
        // the main menu.
        host.pauseApp();
        host.startApp();
        Phone.pause(500);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("roster and menu", () -> ChatController.getState() == -1 && (Boolean) Phone.controller("connected")
                && ((gui.Picker) Phone.controller("mainMenu")).isVisible(), 5000);
    }

    /** The colour at x, y of the image. */
    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** A check group of three rows showing two, scrolled to the last: each row shows its own box and image on its own line. */
    @Test
    public void a7CheckGroupScrolledPaintsItsRows() {
        gui.CheckGroup group = new gui.CheckGroup("a,b,c", ',', null, 3, 2, 0, 10, 60, 15, 1, 1, false);
        group.setChecked(new boolean[] {false, false, true});
        // Two DOWN presses move to the last of three rows, scrolling so that b and c are shown.
        for (int i = 0; i < 2; i++)
            group.handleKeys(javax.microedition.lcdui.game.GameCanvas.DOWN_PRESSED, 0);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
        group.paint(image.getGraphics());
        // The two sample points lie 15 pixels apart, one on each shown row.
        assertEquals("b unchecked on the first row", 0xffffff, pixel(image, 15, 67));
        assertEquals("c checked on the second row", 0xfd4c00, pixel(image, 15, 82));
        // Only c gets an image, so the first row shows none.
        group.setImages(new String[] {"/icon_online.png", "/icon_online.png", "/icon_online.png"}, new boolean[] {false, false, true});
        image = javax.microedition.lcdui.Image.createImage(128, 160);
        group.paint(image.getGraphics());
        assertEquals("no image for b", 0xffffff, pixel(image, 12, 67));
        assertEquals("image of c", 0x00b000, pixel(image, 12, 82));
    }

    /** The focus frame of a widget moves with the scroll offset but keeps its height. */
    @Test
    public void a8FocusFrameKeepsItsHeight() {
        gui.Widget widget = new gui.Widget() {
            {
                x = 10;
                y = 60;
                width = 20;
                height = 10;
            }
        };
        widget.setFocused(true);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
        int saved = gui.FocusManager.scrollOffset;
        // The offset is static and shared, so it is restored right after painting and the other
        // tests see it unchanged.
        gui.FocusManager.scrollOffset = -10;
        widget.paint(image.getGraphics());
        gui.FocusManager.scrollOffset = saved;
        assertEquals(0x00ff00, pixel(image, 15, 60)); // bottom edge: 60 - 2 - 10 + 10 + 2
    }
}
