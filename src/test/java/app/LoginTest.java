/*
 * Walks the screens before and at login, in name order, with each test starting on the login page
 * that closeAlert or a restart leaves. It covers the hint page, the field checks, a refused
 * password, a successful login that meets the subscription refusal, and the login, password and
 * server kept across a restart. Registration and quitting come last. Fresh names from
 * Phone.newName stand for unknown accounts, while Buddy.register creates one that exists.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gui.CheckGroup;
import gui.ChoiceField;
import gui.Label;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What comes before and at the login, against the ejabberd and the stand-ins of stubs/ (started by .ci/run). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** Closes the alert on screen with its Ok soft key and waits for the login page. */
    private static void closeAlert() {
        Phone.key(Phone.SOFT_RIGHT);
        // The wait treats state 223, with no alert up, as the login page.
        Phone.waitFor("login page", () -> Phone.alert() == null && ChatController.getState() == 223, 10000);
    }

    @Test
    public void a_hintPageIsShownUntilUncheckedAndSaved() {
        CheckGroup hint = Phone.controller("hintOptions");
        // On first start the hint page comes first with its first box checked; DOWN then FIRE
        // unchecks it.
        assertTrue("the hint page comes first", hint != null && hint.getChecked()[0]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(hint.getChecked()[0]);
        Phone.showLoginPage();
        // the login settings are saved with the next login
        Phone.enterLogin(Phone.newName("hint"), "wrong");
        // A failed login still saves the settings, so after the restart the hint page is skipped.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Username oder Passwort unbekannt", 20000);
        closeAlert();
        Phone.restart();
        Phone.waitFor("login page straight away", () -> ChatController.getState() == 223, 10000);
    }

    @Test
    public void b_loginChecksGiveTheirAlerts() {
        Label login = Phone.controller("loginField");
        Label password = Phone.controller("passwordField");
        // Fields are set directly rather than typed; each bad input below has its own alert.
        login.setText("");
        password.setText("");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Bitte Username und Passwort eingeben", 5000);
        closeAlert();
        login.setText("a@b");
        password.setText("secret");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("im Loginnamen nicht erlaubt", 5000);
        closeAlert();
        login.setText("someone");
        password.setText("a&b");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("im Passwort nicht erlaubt", 5000);
        closeAlert();
    }

    @Test
    public void c_wrongPasswordIsRefused() {
        Phone.enterLogin(Phone.newName("nobody"), "wrong");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Username oder Passwort unbekannt", 20000);
        closeAlert();
    }

    @Test
    public void d_rightPasswordLogsInAndTheSubscriptionCheckRefuses() throws Exception {
        String user = Phone.newName("known");
        // The account exists, so the login passes the server, and the refusal comes from the
        // subscription check afterwards.
        Buddy.register(user, "pass");
        Phone.enterLogin(user, "pass");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Abonnement f\u00fcr Quillo ist abgelaufen", 30000);
        closeAlert();
    }

    @Test
    public void e_savedPasswordAndServerAreKeptForTheNextStart() {
        String user = Phone.newName("keep");
        Phone.enterLogin(user, "secret");
        Phone.key(Phone.UP); // from the password field to the server choice: open its list, take the second
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        ChoiceField server = Phone.controller("loginServerChoice");
        // The second entry of the server list.
        assertEquals("@chat-two.example", server.getSelectedItem());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN); // the login options: "Passwort speichern"
        Phone.key(Phone.FIRE);
        CheckGroup options = Phone.controller("loginOptions");
        // Box 0 is "Passwort speichern", checked by that FIRE.
        assertTrue(options.getChecked()[0]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Username oder Passwort unbekannt", 20000);
        closeAlert();
        Phone.restart();
        Phone.waitFor("login page", () -> ChatController.getState() == 223, 10000);
        // Login, password and server all survive the restart, though the login itself failed.
        assertEquals(user, ((Label) Phone.controller("loginField")).getText());
        assertEquals("secret", ((Label) Phone.controller("passwordField")).getText());
        assertEquals("@chat-two.example", ((ChoiceField) Phone.controller("loginServerChoice")).getSelectedItem());
    }

    @Test
    public void f_registrationCreatesTheAccountOnce() {
        String user = Phone.newName("new");
        Label login = Phone.controller("loginField");
        Label password = Phone.controller("passwordField");
        Label phone = Phone.controller("phoneField");
        Phone.key(Phone.DOWN); // the registration is made on chat-one.example
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        // e left the second server chosen; the assertion confirms the keys picked chat-one.example
        // again.
        assertEquals("@chat-one.example", ((ChoiceField) Phone.controller("loginServerChoice")).getSelectedItem());
        login.setText(user);
        password.setText("pass");
        ((CheckGroup) Phone.controller("loginOptions")).setChecked(new boolean[] {false, true});
        // The second option box makes the phone field appear, and the first stays off.
        Phone.waitFor("phone field", () -> phone.isVisible(), 5000);
        // An empty number, then seven digits, each get an alert; the eleven-digit number
        // registers.
        phone.setText("");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("wird Deine Telefonnummer ben\u00f6tigt", 5000);
        Phone.key(Phone.SOFT_RIGHT);
        phone.setText("0171123");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Bitte gib eine g\u00fcltige Handynummer ein", 5000);
        Phone.key(Phone.SOFT_RIGHT);
        phone.setText("01711234567");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("erfolgreich registriert", 20000);
        closeAlert();
        // the new account logs in (and meets the subscription check)
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Abonnement f\u00fcr Quillo ist abgelaufen", 30000);
        closeAlert();
        ((CheckGroup) Phone.controller("loginOptions")).setChecked(new boolean[] {false, true});
        // The same name registered a second time is refused.
        Phone.waitFor("phone field", () -> phone.isVisible(), 5000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Username bereits vergeben", 20000);
        closeAlert();
    }

    @Test
    public void g_quitEndsTheProgram() {
        Phone.key(Phone.SOFT_LEFT);
        // SOFT_LEFT on the login page quits, and runThread turning null marks the end.
        Phone.waitFor("the controller to stop", () -> Phone.controller("runThread") == null, 10000);
    }
}
