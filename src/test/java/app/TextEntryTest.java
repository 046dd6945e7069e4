package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gui.Label;
import gui.TextInputScreen;

/** Text entry on the phone keypad, in the fields of the login page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextEntryTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.showLoginPage();
    }

    @Test
    public void keypadEntryInTheLoginField() {
        Label login = Phone.controller("loginField");
        Phone.clear(login);
        Phone.keys("77777", 0); // p q r s 7: one multi-tap cycle
        Phone.keys("##2", 0); // ABC
        Phone.keys("#5", 0); // 0-9
        Phone.keys("##1", 0); // through T9 back to abc; '1' opens the picker
        assertTrue(Label.isCharPickerShown());
        Phone.key(Phone.FIRE); // '.'
        Phone.key('1');
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE); // '?'
        assertFalse(Label.isCharPickerShown());
        assertEquals("7A5.?", login.getText());
        Phone.key(Phone.CLEAR);
        assertEquals("7A5.", login.getText());
    }

    @Test
    public void t9RoundTripThroughTheTextBox() throws Exception {
        Label password = Phone.controller("passwordField");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.keys("####5", 0); // T9: a digit opens the native text box
        Display display = Display.getDisplay((Mabber20) staticField(Mabber20.class, "instance"));
        Phone.waitFor("text box", () -> display.getCurrent() instanceof TextInputScreen, 5000);
        TextInputScreen box = (TextInputScreen) display.getCurrent();
        assertEquals(TextField.ANY | TextField.PASSWORD, box.getConstraints());
        box.setString("Geheim?1");
        box.commandAction(box.okCommand, box); // as the host does for the Ok command
        Phone.waitFor("canvas", () -> display.getCurrent() == ChatController.getCanvas(), 5000);
        assertEquals("Geheim?1", password.getText());
    }

    private static Object staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
