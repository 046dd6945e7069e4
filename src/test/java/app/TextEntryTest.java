package app;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextEntryTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void repro() {
        Phone.showLoginPage();
        Phone.enterLogin(Phone.newName("nobody"), "wrong");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForAlert("Username oder Passwort unbekannt", 20000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("login page", () -> ChatController.getState() == 223, 5000);
        gui.FocusManager fm = gui.FocusManager.getInstance();
        gui.Label login = Phone.controller("loginField");
        System.out.println("focused=" + fm.getFocusedItem() + " login=" + login + " f=" + login.isFocused() + " size=" + fm.size() + " popup=" + Phone.controller("popup"));
        Phone.key('2');
        Phone.pause(1500);
        System.out.println("text=" + login.getText());
    }
}
