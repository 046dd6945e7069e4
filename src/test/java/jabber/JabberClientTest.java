package jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.w3c.dom.Element;

import jabber.datablocks.ChatMessage;
import jabber.datablocks.ErrorIq;
import jabber.datablocks.RosterIq;
import jabber.datablocks.RosterItem;
import jabber.datablocks.StreamHeader;

/**
 * A local peer on 127.0.0.1 plays the server: the stanzas it writes must come out of the right
 * Dispatcher as the right datablock, and what the client sends must be the XML a server expects.
 */
public class JabberClientTest {

  /** RecordStore needs an emulator in MIDletBridge; the socket Connector works without one. */
  @BeforeClass
  public static void recordStoresInMemory() {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
        MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
        (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores
            : method.getName().equals("checkPermission") ? Integer.valueOf(1) : null));
  }

  @Test
  public void digesterTestVector() {
    assertEquals("48fc78be9ec8f86d8ce1c39c320c97c21d62334d", Digester.digest("3EE948B0" + "Calli0pe"));
    assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Digester.digest(""));
  }

  @Test(timeout = 20000)
  public void streamThroughConnectionAndBack() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      JabberClient client = new JabberClient((byte) 1, "127.0.0.1", server.getLocalPort());
      long inBefore = client.getTotalBytesIn();
      long outBefore = client.getTotalBytesOut();
      client.connect();
      Socket peer = server.accept();
      InputStream fromClient = peer.getInputStream();
      OutputStream toClient = peer.getOutputStream();
      int read = 0;
      int written = 0;

      String header = "<?xml version='1.0'?><stream:stream to='127.0.0.1' xmlns='jabber:client'"
          + " xmlns:stream='http://etherx.jabber.org/streams'>";
      assertEquals(header, readUntil(fromClient, "streams'>"));
      read += header.length();

      written += write(toClient, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
          + "xmlns:stream='http://etherx.jabber.org/streams' id='3EE948B0' from='localhost'>");
      assertTrue(poll(client.getReplyQueue()) instanceof StreamHeader);

      // jabber:iq:auth with the XEP-0078 digest of stream id + password
      client.login("juliet", "Calli0pe", "mmc");
      String auth = readUntil(fromClient, "</iq>");
      read += auth.getBytes(StandardCharsets.UTF_8).length;
      Element iq = parse(auth);
      assertEquals("iq", iq.getTagName());
      assertEquals("set", iq.getAttribute("type"));
      Element query = (Element) iq.getElementsByTagName("query").item(0);
      assertEquals("jabber:iq:auth", query.getAttribute("xmlns"));
      assertEquals("juliet", text(query, "username"));
      assertEquals("48fc78be9ec8f86d8ce1c39c320c97c21d62334d", text(query, "digest"));
      assertEquals("mmc", text(query, "resource"));

      // a chat message, body escaped once
      client.sendMessage("romeo@localhost", "juliet@localhost", "a<b & 'c'");
      String msg = readUntil(fromClient, "</message>");
      read += msg.getBytes(StandardCharsets.UTF_8).length;
      Element message = parse(msg);
      assertEquals("romeo@localhost", message.getAttribute("to"));
      assertEquals("juliet@localhost", message.getAttribute("from"));
      assertEquals("chat", message.getAttribute("type"));
      assertEquals("a<b & 'c'", text(message, "body"));

      written += write(toClient, "<iq type='result' id='7' to='juliet@localhost/mmc'>"
          + "<query xmlns='jabber:iq:roster'>"
          + "<item jid='romeo@localhost' name='Romeo' subscription='both'><group>Freunde</group></item>\n"
          + "<item jid='nurse@localhost/x' subscription='to'/></query></iq>"
          + "<iq type='error' id='9'><error type='cancel'>"
          + "<conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"
          + "<message from='romeo@localhost/pda' type='chat'><body>Hi &amp; b\u00fcy</body></message>");

      Object roster = poll(client.getReplyQueue());
      assertTrue(String.valueOf(roster), roster instanceof RosterIq);
      assertEquals(2, ((RosterIq) roster).getItems().size());
      RosterItem romeo = (RosterItem) ((RosterIq) roster).getItems().elementAt(0);
      assertEquals("romeo@localhost", romeo.getJid());
      assertEquals("Romeo", romeo.getName());
      assertEquals("both", romeo.getSubscription());
      assertEquals("Freunde", romeo.getGroups()[0]);
      RosterItem nurse = (RosterItem) ((RosterIq) roster).getItems().elementAt(1);
      assertEquals("nurse@localhost", nurse.getJid());
      assertEquals("nurse@localhost", nurse.getName());
      assertNull(nurse.getGroups());

      Object error = poll(client.getErrorQueue());
      assertTrue(String.valueOf(error), error instanceof ErrorIq);
      assertEquals("cancel", ((ErrorIq) error).getErrorType());
      assertEquals("conflict", ((ErrorIq) error).getCondition());
      assertEquals("409", ((ErrorIq) error).getCode());

      Object chat = poll(client.getIncomingQueue());
      assertTrue(String.valueOf(chat), chat instanceof ChatMessage);
      assertEquals("romeo@localhost", ((ChatMessage) chat).getJid());
      assertEquals("pda", ((ChatMessage) chat).getResource());
      assertEquals("Hi & b\u00fcy", ((ChatMessage) chat).getBody());

      // the end of the stream is reported once, as a connection error
      written += write(toClient, "</stream:stream>");
      peer.close();
      Object end = poll(client.getErrorQueue());
      assertTrue(String.valueOf(end), end instanceof ErrorIq);
      assertEquals("general-connection-error", ((ErrorIq) end).getCondition());
      Thread.sleep(200);
      assertTrue(client.getErrorQueue().isEmpty());
      assertTrue(client.getReplyQueue().isEmpty());
      assertTrue(client.getIncomingQueue().isEmpty());

      // raw bytes counted both ways; flush() moves the session counts into the stored ones
      assertEquals(written, client.getTotalBytesIn() - inBefore);
      assertEquals(read, client.getTotalBytesOut() - outBefore);
      long totalIn = client.getTotalBytesIn();
      client.resetTraffic();
      assertEquals(0, client.getSessionBytesIn());
      assertEquals(0, client.getSessionBytesOut());
      assertEquals(totalIn, client.getTotalBytesIn());

      // logout() saves the counters; the next client loads them
      long totalOut = client.getTotalBytesOut();
      client.logout();
      JabberClient next = new JabberClient((byte) 1, "127.0.0.1", server.getLocalPort());
      assertEquals(totalIn, next.getTotalBytesIn());
      assertEquals(totalOut, next.getTotalBytesOut());
      assertEquals(0, next.getSessionBytesIn());
    }
  }

  /** XML lets text hold raw quotes and a value hold the other quote; neither may end or hide markup. */
  @Test(timeout = 20000)
  public void quotesInTextAndInAttributeValues() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      JabberClient client = new JabberClient((byte) 1, "127.0.0.1", server.getLocalPort());
      client.connect();
      Socket peer = server.accept();
      write(peer.getOutputStream(), "<stream:stream xmlns='jabber:client' id='1'>"
          + "<message from='romeo@localhost/pda' type='chat'><body>it's \"ok\"</body></message>"
          + "<iq type='set' id='p'><query xmlns='jabber:iq:roster'>"
          + "<item jid='ob@localhost' name=\"O'Brien 'Bob'\" subscription='both'/></query></iq>");
      Object chat = poll(client.getIncomingQueue());
      assertTrue(String.valueOf(chat), chat instanceof ChatMessage);
      assertEquals("it's \"ok\"", ((ChatMessage) chat).getBody());
      Object push = poll(client.getIncomingQueue());
      assertTrue(String.valueOf(push), push instanceof RosterIq);
      assertEquals("O'Brien 'Bob'", ((RosterItem) ((RosterIq) push).getItems().elementAt(0)).getName());
      client.disconnect();
    }
  }

  /** The registration's replies are built as the iq a server would send. */
  @Test
  public void builtRepliesCarryTheirIdAndQuery() throws Exception {
    Element result = parse(new jabber.datablocks.ResultIq("6", "jabber:iq:register").toString());
    assertEquals("6", result.getAttribute("id"));
    assertEquals("result", result.getAttribute("type"));
    assertEquals("jabber:iq:register", ((Element) result.getElementsByTagName("query").item(0)).getAttribute("xmlns"));
    Element error = parse(new ErrorIq("6", "jabber:iq:register", "600", "register", "register-user-exists").toString());
    assertEquals("6", error.getAttribute("id"));
    assertEquals("error", error.getAttribute("type"));
  }

  @Test
  public void aNullStatusTextIsIgnored() {
    RosterItem item = new RosterItem();
    item.setSubscription("both");
    item.setStatusText(null);
    item.setStatusText("beim Essen");
    assertEquals("beim Essen", item.getStatusText());
  }

  private static Object poll(Dispatcher queue) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      Object o = queue.poll();
      if (o != null) return o;
      Thread.sleep(10);
    }
    return null;
  }

  private static int write(OutputStream out, String s) throws Exception {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.write(b);
    out.flush();
    return b.length;
  }

  private static String readUntil(InputStream in, String end) throws Exception {
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    while (!new String(buf.toByteArray(), StandardCharsets.UTF_8).endsWith(end)) {
      int b = in.read();
      assertTrue("stream ended after: " + buf, b != -1);
      buf.write(b);
    }
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }

  private static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  private static String text(Element parent, String tag) {
    assertNotNull(tag, parent.getElementsByTagName(tag).item(0));
    return parent.getElementsByTagName(tag).item(0).getTextContent();
  }
}
