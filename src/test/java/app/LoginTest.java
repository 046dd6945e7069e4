package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs before and at the login, against the ejabberd and the stand-ins of stubs/ (started by .ci/run). */
public class LoginTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void wrongPasswordIsRefused() {
        Phone.showLoginPage();
        Phone.enterLogin(Phone.newName("nobody"), "wrong");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Username oder Passwort unbekannt", 20000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("login page", () -> ChatController.getState() == 223, 5000);
    }
}
