// STAND-IN for the subscription check service mmcauth.imservice-intl.example (jabber.JabberClient.requestSupplAuth).
// Local tests only. It is an ejabberd external component (XEP-0114) on 127.0.0.1:5347 and ALWAYS REFUSES:
// every iq get/set addressed to it is answered with an error of type auth (not-authorized), so the client shows
// "Dein Abonnement für Quillo ist abgelaufen". There is no setting, argument or key that makes it pass.
// Run: java stubs/CheckService.java   (started by stubs/start-services.sh; reconnects when ejabberd restarts)
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class CheckService {
    static final String JID = "mmcauth.imservice-intl.example";
    static final String SECRET = "quillo-stub-component"; // the component link password in stubs/ejabberd.yml

    public static void main(String[] args) throws Exception {
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 5347)) {
                serve(s.getInputStream(), s.getOutputStream());
            } catch (Exception e) {
                System.out.println("connection: " + e);
            }
            Thread.sleep(1000);
        }
    }

    static void serve(InputStream in, OutputStream out) throws Exception {
        write(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept'"
                + " xmlns:stream='http://etherx.jabber.org/streams' to='" + JID + "'>");
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader r = f.createXMLStreamReader(in, "UTF-8");
        int depth = 0;
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.END_ELEMENT) {
                depth--;
                continue;
            }
            if (ev != XMLStreamConstants.START_ELEMENT) continue;
            depth++;
            String name = r.getLocalName();
            if (depth == 1 && name.equals("stream")) {
                String id = r.getAttributeValue(null, "id");
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                StringBuilder hex = new StringBuilder();
                for (byte b : sha.digest((id + SECRET).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
                write(out, "<handshake>" + hex + "</handshake>");
            } else if (depth == 2 && name.equals("handshake")) {
                System.out.println("component connected as " + JID);
            } else if (depth == 2 && name.equals("error")) {
                System.out.println("stream error from server");
            } else if (depth == 2 && name.equals("iq")) {
                String type = r.getAttributeValue(null, "type");
                if ("get".equals(type) || "set".equals(type)) {
                    String from = r.getAttributeValue(null, "from"), to = r.getAttributeValue(null, "to");
                    String id = r.getAttributeValue(null, "id");
                    write(out, "<iq type='error' from='" + esc(to) + "' to='" + esc(from) + "'"
                            + (id == null ? "" : " id='" + esc(id) + "'") + "><error type='auth' code='401'>"
                            + "<not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
                    System.out.println("refused iq " + id + " from " + from);
                }
            }
        }
    }

    static void write(OutputStream out, String s) throws Exception {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
