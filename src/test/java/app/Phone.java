package app;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode inside the test JVM (as org.microemu.app.Headless
 * does), sends keys through the KeyCanvas and reads ChatController's state and screens back.
 */
final class Phone {

    /**
     * Negative, so these never collide with the character codes '0'..'9', '#' and '*' that key()
     * also takes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM and waits for its first screen after the splash. */
    static synchronized void start() {
        // The controller singleton marks a running MIDlet, so any later call in the same JVM does
        // nothing.
        if (ChatController.instance == null) {
            try {
                // the record stores go to files under user.home, so that they survive a restart
                System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            org.microemu.app.Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "file",
                    "--resizableDevice", "128", "160", "app.Mabber20"});
            // States 0 and 1 come before the first real screen; waiting past both gives up after
            // 20 s.
            waitFor("first screen", () -> ChatController.getState() != 0 && ChatController.getState() != 1, 20000);
        }
    }

    /**
     * Ends the program as the host does (unless it has ended already) and starts a new MIDlet in the same emulator,
     * whose record stores stay as on a phone. The singletons that a new VM would not have are dropped.
     */
    static void restart() {
        if (controller("runThread") != null) {
            Mabber20 midlet = controller("midlet");
            midlet.quit();
        }
        try {
            // The singletons are dropped before initMIDlet so that the new MIDlet builds its own
            // from the record stores.
            Field settings = UserSettings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        gui.FocusManager.getInstance().removeAllElements();
        // With the old controller gone, the wait below cannot be met by it and only passes once
        // the new one has set itself.
        ChatController.instance = null;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("new start", () -> ChatController.instance != null && ChatController.getState() != 0
                && ChatController.getState() != 1, 20000);
    }

    /** Presses and releases a key (key code as the device sends it: '0'..'9', '#', '*', or the constants above). */
    static void key(int code) {
        KeyCanvas canvas = ChatController.getCanvas();
        canvas.keyPressed(code);
        pause(200);
        canvas.keyReleased(code);
        pause(200);
    }

    /** Types digits and '#'/'*' as key presses, each followed by the given pause. */
    static void keys(String keys, int pauseMillis) {
        for (int i = 0; i < keys.length(); i++) {
            // The char widens to its code, so '5' sends 53, the key code of the 5 key.
            key(keys.charAt(i));
            pause(pauseMillis);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before any sleep, so one that holds already returns at
            // once; otherwise it is polled every 50 ms.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + ChatController.getState()
                        + ", alert " + alert() + ")");
            pause(50);
        }
    }

    /** A private field of the controller (or of another object). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Only fields declared on the runtime class itself are found; one inherited from a
            // superclass ends in an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T> T controller(String name) {
        return field(ChatController.instance, name);
    }

    /** The text of the headline. */
    static String headline() {
        return ((gui.Label) controller("headline")).getText();
    }

    /** The text of the alert on screen, or null. */
    static String alert() {
        // Null while no controller exists, as during restart, so the timeout message in waitFor
        // can still be built.
        Object popup = ChatController.instance == null ? null : controller("popup");
        return popup == null ? null : ((gui.Label) field(popup, "content")).getText();
    }

    /** Waits until an alert containing the text is shown. */
    static void waitForAlert(String text, long millis) {
        waitFor("alert '" + text + "'", () -> alert() != null && alert().contains(text), millis);
    }
    /**
     * Indexed by key digit: 0 gives a space, 1 gives nothing. 'c' is at index 2 of "abc", so it
     * takes three presses of '2'.
     */
    private static final String[] KEYPAD = {" ", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    /** Types lower-case letters, digits and spaces by multi-tap on the keypad (the field is in a letter mode). */
    static void type(String text) {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character in no entry sends no key.
            for (int k = 0; k < KEYPAD.length; k++) {
                int n = KEYPAD[k].indexOf(c);
                if (n < 0)
                    continue;
                // A second letter on the same key would otherwise cycle the pending one: "ab" is
                // '2', a pause, then '2' twice.
                if (k == last)
                    pause(1500); // let the pending character commit
                for (int j = 0; j <= n; j++)
                    key('0' + k);
                last = k;
            }
        }
        // The last character needs the same time to commit before the caller reads the field.
        pause(1500);
    }

    /** A new user name of lower-case letters. */
    static String newName(String prefix) {
        StringBuilder b = new StringBuilder(prefix);
        java.util.Random r = new java.util.Random();
        // Five random letters give 26^5, about 11.9 million, suffixes per prefix, so each run gets
        // fresh accounts.
        for (int i = 0; i < 5; i++)
            b.append((char) ('a' + r.nextInt(26)));
        return b.toString();
    }

    /** Shows the login page: from the hint page with its right soft key. */
    static void showLoginPage() {
        // && binds tighter than ||: state 48 alone, or the hint options set while in state -1.
        if (ChatController.getState() == 48 || controller("hintOptions") != null && ChatController.getState() == -1)
            key(SOFT_RIGHT);
        waitFor("login page", () -> ChatController.getState() == 223, 10000);
    }

    /** Fills in the login and password fields of the login page with the keypad. */
    static void enterLogin(String user, String password) {
        gui.Label login = controller("loginField");
        gui.Label pass = controller("passwordField");
        clear(login);
        type(user);
        key(DOWN);
        key(DOWN);
        clear(pass);
        type(password);
        // Multi-tap depends on timing, so the typed text is checked before it is sent.
        if (!login.getText().equals(user) || !pass.getText().equals(password))
            throw new AssertionError("typed '" + login.getText() + "' / '" + pass.getText() + "'");
    }

    /** Deletes the text of the focused field with the clear key. */
    static void clear(gui.Label field) {
        // One CLEAR for each character present when called.
        for (int i = field.getText().length(); i > 0; i--)
            key(CLEAR);
    }
    /**
     * Logs in on the login page with the keypad and, once the subscription check has refused (its stand-in always
     * does), starts behind it as the code does on success: ChatController.setState(6). Waits for the roster.
     */
    static void loginBehindCheck(String user, String password) {
        showLoginPage();
        enterLogin(user, password);
        key(SOFT_RIGHT);
        waitForAlert("Abonnement", 30000);
        ChatController.setState(6);
        waitFor("roster", () -> (Boolean) controller("connected") && ChatController.getState() == -1, 30000);
    }
}
