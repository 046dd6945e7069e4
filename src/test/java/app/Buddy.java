package app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: a second account on the local ejabberd, playing the contact, over a raw legacy XMPP stream.
 * Everything it receives is kept in order, so a test can wait for a piece of XML.
 */
final class Buddy implements AutoCloseable {

    final String user;
    final String jid;
    private final Socket socket;
    private final OutputStream out;
    /**
     * StringBuffer, because the reader thread appends while the test thread searches.
     */
    private final StringBuffer received = new StringBuffer();
    /**
     * Position in received up to which expect() has matched; only the test thread moves it.
     */
    private int consumed = 0;

    /** Creates the account on chat-one.example through the registration stand-in, as the client does. */
    static void register(String user, String password) throws Exception {
        // The name and password go into the query unencoded, so they must need no URL escaping.
        URL url = new URL("http://imservice.example/mob_reg.php?mabber_reg_uname=" + user + "&mabber_reg_pw=" + password
                + "&mabber_reg_msisdn=01711234567");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Any answer but "0" is a failed registration.
            if (!answer.equals("0"))
                throw new IllegalStateException("registration of " + user + " answered " + answer);
        }
    }

    /** Registers a new account and logs it in with the resource "buddy", available. */
    Buddy(String user) throws Exception {
        this.user = user;
        this.jid = user + "@chat-one.example";
        // The password is the user name.
        register(user, user);
        socket = new Socket("127.0.0.1", 5222);
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread, so a reader blocked on the socket does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        send("<?xml version='1.0'?><stream:stream to='chat-one.example' xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams'>");
        // The server's stream header must arrive before authenticating.
        expect("<stream:stream");
        send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                + user + "</password><resource>buddy</resource></query></iq>");
        // Waits for the reply to the auth request, whatever its type.
        expect("id='auth'");
        send("<presence/>");
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits until the text arrives after what earlier calls consumed, and returns what came up to its end. */
    String expect(String text) {
        // Gives up after 20 seconds, polling every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            int at = received.indexOf(text, consumed);
            if (at >= 0) {
                String got = received.substring(consumed, at + text.length());
                // Matched text is consumed, so a later expect() of the same text needs a new
                // occurrence.
                consumed = at + text.length();
                return got;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError(user + " did not receive " + text + "; got: " + received.substring(consumed));
            Phone.pause(50);
        }
    }

    @Override
    public void close() throws Exception {
        // Ends the XMPP stream before dropping the socket.
        send("</stream:stream>");
        socket.close();
    }
}
