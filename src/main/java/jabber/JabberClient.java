/*
 * Wraps one XMPP connection. It builds outgoing stanzas for login, roster, presence, rooms, notes
 * and disco requests and hands them to the connection. Each incoming stanza passed to route is
 * sorted into one of three dispatcher queues: replies, unsolicited incoming traffic, and errors.
 * Callers read those queues through the getters. Traffic byte counts are saved as a '#'-separated
 * record when logout runs and are restored when a client is constructed. After logout or
 * disconnect the connection field is null, so the sending methods must not be used on that
 * instance again.
 */
package jabber;

import app.Mabber20;
import app.UserSettings;

import jabber.datablocks.AuthIq;
import jabber.datablocks.ChatMessage;
import jabber.datablocks.DiscoItemsIq;
import jabber.datablocks.ErrorIq;
import jabber.datablocks.GenericIq;
import jabber.datablocks.MucMessage;
import jabber.datablocks.NotesIq;
import jabber.datablocks.Presence;
import jabber.datablocks.PubSubMessage;
import jabber.datablocks.ResultIq;
import jabber.datablocks.RosterIq;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * the <code>JabberClient</code> class
 * represents a single jabber connection and provides
 * basic external methods like login, sendMessage and logout.
 * all incoming messages from the server are dispatched by the
 * <code>Connection</code> class, which exists in this instance.
 *
 * @see jabber.Connection
 * @see jabber.Dispatcher
 */
public final class JabberClient {
  /**
   * the connection
   */
  private Connection connection = null;
  /**
   * the dispatcher for replies to requests
   */
  private Dispatcher replyDispatcher = null;
  /**
   * the dispatcher for roster pushes, presences and messages
   */
  private Dispatcher incomingDispatcher = null;
  /**
   * the dispatcher for error messages
   */
  private Dispatcher errorDispatcher = null;
  /**
   * the login resource
   */
  private String resource = "%C%L%I%E%N%T%";
  /**
   * name of the record Mabber saves the byte counts in
   */
  private static final String recordStoreName = "ByteCounter";

  /**
   * Shared settings singleton; sendInvite and joinRoom read the user's own JID from it for the
   * from attribute.
   */
  UserSettings account = UserSettings.getInstance();

  /**
   * Class constructor
   */
  public JabberClient(byte connType, String host, int port) {
    // The dispatchers must exist before the connection is built, because its constructor receives
    // the error and reply dispatchers; the incoming dispatcher is filled only from this class.
    replyDispatcher = new Dispatcher();
    incomingDispatcher = new Dispatcher();
    errorDispatcher = new Dispatcher();
    connection = new Connection(errorDispatcher, replyDispatcher, connType, host, port);
    // loadByteCounter must come after the connection exists, because it writes the restored counts
    // into that connection.
    connection.setListener(this);
    loadByteCounter();
  }

  /**
   * routes all incoming stanzas to a
   * <code>Dispatcher</code>
   *
   * @param st the incoming <code>Stanza</code>
   */
  public final void route(Stanza st) {
    // Each branch picks a dispatcher and a wrapped stanza, and the single enqueue at the end
    // delivers it; branches that return early either enqueue on their own or drop the stanza.
    // Example: a result iq with a roster query becomes a RosterIq on the reply queue, while a set
    // iq with a roster query becomes a RosterIq on the incoming queue.
    Dispatcher dispatcher;
    Stanza responseStanza;
    if (st instanceof GenericIq) {
      if (st.getAttribute("type").equals("result")) {

        // a request for the roster returns a roster list:
        if (st.hasChildWithAttribute("query", "xmlns", "jabber:iq:roster")) {
          // Only the query's children are passed on, so the RosterIq holds the item list rather
          // than the iq envelope.
          Stanza query = st.getChild("query");
          dispatcher = replyDispatcher;
          responseStanza = new RosterIq(query.getChildren());
        } else {

          // a request for notes storage returns a notes list:
          if (st.hasChildWithAttribute("query", "xmlns", "jabber:iq:private")) {
            Stanza query = st.getChild("query");
            // A private-storage reply without rosternotes storage is dropped; the return skips the
            // shared enqueue because the NotesIq, if any, was already queued here.
            if (query.hasChildWithAttribute("storage", "xmlns", "storage:rosternotes")) {
              Stanza storage = query.getChild("storage");
              replyDispatcher.enqueue(new NotesIq(storage));
            }
            return;

            // disco items are only handled for the known conference services:
          } else if (st.hasChildWithAttribute("query", "xmlns", "http://jabber.org/protocol/disco#items")) {
            // The sender is looked up with indexOf in the comma-separated list of service names;
            // replies without a from, or from services outside that list, are dropped.
            if (st.getAttribute("from") == null || ("conference.chat-one.example,conference.chat-two.example".indexOf(st.getAttribute("from")) == -1)) return;
            dispatcher = replyDispatcher;
            responseStanza = new DiscoItemsIq(st);
          } else {
            // Any other result, such as the answer to a roster set or an auth request, is wrapped
            // in a generic ResultIq.
            dispatcher = replyDispatcher;
            responseStanza = new ResultIq(st);
          }
        }

      } else if (st.getAttribute("type").equals("set")) {
        // a server-sent roster push request is dispatched through the incoming queue
        if (st.hasChildWithAttribute("query", "xmlns", "jabber:iq:roster")) {
          Stanza query = st.getChild("query");
          // A push with an empty query is ignored; set iqs in other namespaces are dropped, and no
          // reply is sent from here.
          if (query.getChildren() != null) {
            incomingDispatcher.enqueue(new RosterIq(query.getChildren()));
          }
        }
        return;
      } else if (st.getAttribute("type").equals("error")) {
        // Iq types other than result, set and error, such as get, fall to the next else and are
        // dropped.
        dispatcher = errorDispatcher;
        responseStanza = new ErrorIq(st);
      } else {
        return;
      }

    } else if (st instanceof ChatMessage) {
      // A message's type is optional, so it is null-checked before the comparison.
      if (st.getAttribute("type") != null && st.getAttribute("type").equals("error")) {
        dispatcher = errorDispatcher;
        responseStanza = new ErrorIq(st);
      }
      // handle events
      else if (st.hasChildWithAttribute("event", "xmlns", "http://jabber.org/protocol/pubsub#event")) {
        if (st.getChild("event").getChild("items") == null) return; // e.g. a subscription notice: no entries
        dispatcher = incomingDispatcher;
        responseStanza = new PubSubMessage(st);
      }
      // handle muc user messages
      else if (st.hasChildWithAttribute("x", "xmlns", "http://jabber.org/protocol/muc#user")) {
        // Messages carrying a muc#user x element, such as room invitations, are rewrapped as
        // MucMessage even though they arrived as ChatMessage.
        dispatcher = incomingDispatcher;
        responseStanza = new MucMessage(st);
      } else {
        dispatcher = incomingDispatcher;
        responseStanza = new ChatMessage(st);
      }

      // presences from the own resource go to the reply dispatcher
    } else if (st instanceof Presence) {
      if (st.getAttribute("type") != null && st.getAttribute("type").equals("error")) {
        dispatcher = errorDispatcher;
        responseStanza = new ErrorIq(st);
      } else if (st.getAttribute("from") != null && st.getAttribute("from").endsWith("/" + resource)) {
        dispatcher = replyDispatcher;
        responseStanza = new Presence(st);
      } else {
        dispatcher = incomingDispatcher;
        responseStanza = new Presence(st);
      }
    } else if (st instanceof MucMessage) {
      if (st.getAttribute("type") != null && st.getAttribute("type").equals("error")) {
        dispatcher = errorDispatcher;
        responseStanza = new ErrorIq(st);
      } else {
        dispatcher = incomingDispatcher;
        responseStanza = new MucMessage(st);
      }
    } else {
      // Stanzas of any other class are dropped.
      return;
    }
    dispatcher.enqueue(responseStanza);
  }

  /**
   * this method tells the server to create a new account
   */
  public final void registerAccount(String user, String pass, String msisdn) {
    // Registration goes over HTTP, not the XMPP stream. response stays -1 if a failure happens
    // before a status is read, and it becomes the error code of the ErrorIq built in the catch.
    // Each path ends by enqueuing a stanza with id "6" on the reply queue, so callers wait on that
    // queue as they would for a server reply.
    int response = -1;
    try {
      // build an url stanza
      StringBuffer url = new StringBuffer();
      url.append("http://imservice.example/mob_reg.php");
      // Each value is percent-encoded by urlEncode; a null value is sent as the text "null".
      url.append("?mabber_reg_uname=" + urlEncode(user));
      url.append("&mabber_reg_pw=" + urlEncode(pass));
      url.append("&mabber_reg_msisdn=" + urlEncode(msisdn));
      // build iq stanza with attributes
      Stanza iq = new Stanza("iq", null, null);
      iq.setAttribute("type", "result");
      iq.setAttribute("id", "6");
      iq.setAttribute("xmlns", "Jabber:client");
      HttpConnection httpConnection = (HttpConnection) Connector.open(url.toString());
      response = httpConnection.getResponseCode();
      // A non-200 status closes the connection and throws, so the catch reports that status.
      // Example: a 503 yields an ErrorIq with code "503" and the condition
      // register-connection-error.
      if (response != HttpConnection.HTTP_OK) {
        httpConnection.close();
        throw new Exception();
      }
      InputStream inputStream = httpConnection.openInputStream();
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      StringBuffer responseBuffer = new StringBuffer();
      int tempByte;
      // The body is read one char at a time, using the reader's default encoding, until end of
      // stream.
      while ((tempByte = inputStreamReader.read()) != -1) {
        responseBuffer.append((char) tempByte);
      }
      inputStreamReader.close();
      httpConnection.close();
      String responseString = responseBuffer.toString();
      if (responseString.equals("0") || responseString.startsWith("http://")) {
        iq = new ResultIq("6", "jabber:iq:register");      // successful register as ResultIq to simulate its behaviour
      } else { // error creating account (username already exists)
        iq = new ErrorIq("6", "jabber:iq:register", "600", "register", "register-user-exists");
      }
      replyDispatcher.enqueue(iq);
    } catch (Exception e) {
      replyDispatcher.enqueue(new ErrorIq("6", "jabber:iq:register", String.valueOf(response), "register", "register-connection-error"));
    }
  }

  /**
   * percent-encodes a value for use in a url query
   */
  private static String urlEncode(String value) throws java.io.UnsupportedEncodingException {
    // Encodes the UTF-8 bytes, so a multi-byte character yields several escapes, and passes
    // through only letters, digits and "-_.~". Example: a space (0x20) becomes %20, and 'ü' (bytes
    // C3 BC) becomes %C3%BC.
    if (value == null) {
      return "null";
    }
    byte[] bytes = value.getBytes("UTF-8");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // Masking turns the signed byte into 0..255 so the nibble lookups stay in range. Example:
      // byte -61 becomes 195 (0xC3); 195 >> 4 is 12, which gives 'C', and 195 & 0x0F is 3.
      int ch = bytes[i] & 0xFF;
      if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
          || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
        sb.append((char) ch);
      } else {
        sb.append('%');
        sb.append("0123456789ABCDEF".charAt(ch >> 4));
        sb.append("0123456789ABCDEF".charAt(ch & 0x0F));
      }
    }
    return sb.toString();
  }

  /**
   * tells the server that the client wants supplementary authentication
   */
  public final void requestSupplAuth() {
    // Sends a get iq with the fixed id "8"; the answer comes back through route as a result or
    // error iq.
    Stanza iq = new Stanza("iq", null, null);
    iq.setAttribute("to", "mmcauth.imservice-intl.example");
    iq.setAttribute("type", "get");
    iq.setAttribute("xmlns", "jabber:client");
    iq.setAttribute("id", "8");
    iq.setAttribute("xml:lang", "de-DE");
    Stanza query = new Stanza("query", null, null);
    query.setAttribute("xmlns", "http://imservice-intl.example/protocol/supplauth");
    iq.addChild(query);
    connection.send(iq);
  }

  /**
   * Needs an open stream, because the stream id is taken from the connection. The parameter
   * shadows the resource field, which keeps its value. A plain result answer reaches the reply
   * queue as a ResultIq.
   */
  public final void login(String user, String pass, String resource) {
    //  send an authentication iq containing everything
    connection.send(new AuthIq(user, pass, resource, connection.getStreamId()));
  }

  /** User Actions **/
  public final void logout() {
    Stanza st = new Stanza("presence", null, null);
    st.setAttribute("type", "unavailable");
    Stanza status = new Stanza("status", null, null);
    status.setText("Logged Out!");
    st.addChild(status);
    // If the connection is already null, nothing is saved or sent. Otherwise the counters are
    // saved before flush is called, then the unavailable presence is sent and the connection is
    // closed.
    if (connection != null) {
      saveByteCounter();
      connection.flush();
      connection.send(st);
      disconnect();
    }
  }

  /**
   * Clearing the field makes a later logout skip all its work.
   */
  public final void disconnect() {
    if (connection != null)
      connection.close();
    connection = null;
  }

  public final void addRosterItem(String userNick, String userJID, String userGroup) {
    Stanza iq = new Stanza("iq", null, null);
    iq.setAttribute("type", "set");
    // Every roster set in this class uses the id "2", so their replies cannot be told apart by id;
    // they all reach the reply queue as ResultIq.
    iq.setAttribute("id", "2");
    Stanza query = new Stanza("query", null, null);
    query.setAttribute("xmlns", "jabber:iq:roster");
    Stanza item = new Stanza("item", null, null);
    item.setAttribute("jid", userJID);
    item.setAttribute("name", userNick);
    Stanza group = new Stanza("group", null, null);
    group.setText(userGroup);
    item.addChild(group);
    query.addChild(item);
    iq.addChild(query);
    connection.send(iq);
  }

  /**
   * sends a roster slip
   */
  public final void setRosterItem(String from, String jid, String name, String subscription, String[] groups) {
    // Groups are appended to the item after it is attached to the query; a null array sends an
    // item without groups.
    Stanza iq = new Stanza("iq", null, null);
    iq.setAttribute("from", from);
    iq.setAttribute("type", "set");
    iq.setAttribute("id", "2");
    Stanza query = new Stanza("query", null, null);
    query.setAttribute("xmlns", "jabber:iq:roster");
    Stanza item = new Stanza("item", null, null);
    item.setAttribute("jid", jid);
    item.setAttribute("name", name);
    item.setAttribute("subscription", subscription);
    query.addChild(item);
    iq.addChild(query);
    if (groups != null) {
      for (int i = 0; i < groups.length; i++) {
        Stanza group = new Stanza("group", null, null);
        group.setText(groups[i]);
        item.addChild(group);
      }
    }
    connection.send(iq);
  }

  public final void removeRosterItem(String jid) {
    Stanza iq = new Stanza("iq", null, null);
    // The from is the user's own JID from the settings, and subscription "remove" asks the server
    // to delete the entry.
    iq.setAttribute("from", UserSettings.getInstance().getJid());
    iq.setAttribute("type", "set");
    iq.setAttribute("id", "2");
    Stanza query = new Stanza("query", null, null);
    query.setAttribute("xmlns", "jabber:iq:roster");
    Stanza item = new Stanza("item", null, null);
    item.setAttribute("jid", jid);
    item.setAttribute("subscription", "remove");
    query.addChild(item);
    iq.addChild(query);
    connection.send(iq);
  }

  /**
   * sends the specified notes block to the server
   */
  public final void saveNotes(Vector notes) {
    // supply the whole vector:
    connection.send(new NotesIq(notes));
  }

  public final void sendMessage(String to, String from, String messageBody) {
    // The final flag is false for a one-to-one message and true in sendGroupMessage; the group
    // variant sends no from.
    connection.send(new ChatMessage(to, from, messageBody, false));
  }

  public final void sendGroupMessage(String messageBody, String room) {
    connection.send(new ChatMessage(room, null, messageBody, true));
  }

  /**
   * sends room invitations to all users in a Vector
   */
  public final void inviteAll(Vector invited, String room, String reason) {
    // A null vector sends nothing. Every element is cast to String and sent as one separate
    // invitation.
    if (invited != null) {
      Enumeration users = invited.elements();
      String s;
      while (users.hasMoreElements()) {
        s = (String) users.nextElement();
        sendInvite(room, s, reason);
      }
    } else return;
  }

  /**
   * sends an invitation to a multi-user chat room
   */
  private void sendInvite(String room, String to, String reason) {
    // Builds message > x(muc#user) > invite(to) > reason; only the reason text is XML-escaped,
    // while the JIDs are set as given.
    Stanza st = new Stanza("message", null, null);
    st.setAttribute("from", account.getJid());
    st.setAttribute("to", room);
    Stanza xInvite = new Stanza("x", null, null);
    xInvite.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
    Stanza invite = new Stanza("invite", null, null);
    invite.setAttribute("to", to);
    Stanza stReason = new Stanza("reason", null, null);
    stReason.setText(Mabber20.escapeXml(reason));
    st.addChild(xInvite);
    xInvite.addChild(invite);
    invite.addChild(stReason);
    connection.send(st);
  }

  public final void joinRoom(String room, String nick, String server, String password) {
    // The occupant JID is room@server/nick. Up to 25 history stanzas are requested, and a password
    // element is always added with the given text.
    Stanza presence = new Stanza("presence", null, null);
    presence.setAttribute("from", account.getJid());
    presence.setAttribute("to", room + "@" + server + "/" + nick);
    Stanza st = new Stanza("x", null, null);
    st.setAttribute("xmlns", "http://jabber.org/protocol/muc");
    Stanza history = new Stanza("history", null, null);
    history.setAttribute("maxstanzas", "25");
    Stanza pw = new Stanza("password", null, null);
    pw.setText(password);
    st.addChild(pw);
    st.addChild(history);
    presence.addChild(st);
    // Storing the nickname lets route send presences from ".../nick" to the reply queue; the value
    // stays until the next join.
    resource = nick;
    connection.send(presence);
  }

  public final void leaveRoom(String room, String nick, String server) {
    Stanza presence = new Stanza("presence", null, null);
    // Uses the same occupant JID that joinRoom built, with type unavailable.
    presence.setAttribute("to", room + "@" + server + "/" + nick);
    presence.setAttribute("type", "unavailable");
    connection.send(presence);
  }

  public final void setStatus(String show, String message) {
    // Presence without a show element means available, so "online" is sent by leaving show out,
    // while other values are added as show. show must not be null, because equals is called on it.
    Presence st = new Presence();
    Stanza status = new Stanza("show", null, null);
    status.setText(show);
    if (!show.equals("online")) st.addChild(status);
    status = new Stanza("status", null, null);
    status.setText(Mabber20.escapeXml(message));
    st.addChild(status);
    connection.send(st);
  }

  public final void subscribe(String to, String from) {
    // subscribe, approveSubscription and denySubscription differ only in the presence type.
    Stanza st = new Stanza("presence", null, null);
    st.setAttribute("to", to);
    st.setAttribute("from", from);
    st.setAttribute("type", "subscribe");
    connection.send(st);
  }

  public final void approveSubscription(String to, String from) {
    Stanza st = new Stanza("presence", null, null);
    st.setAttribute("to", to);
    st.setAttribute("from", from);
    st.setAttribute("type", "subscribed");
    connection.send(st);
  }

  public final void denySubscription(String to, String from) {
    Stanza st = new Stanza("presence", null, null);
    st.setAttribute("to", to);
    st.setAttribute("from", from);
    st.setAttribute("type", "unsubscribed");
    connection.send(st);
  }

  /**
   * @param jid the entity to request the disco items of
   */
  public final void requestDiscoItems(String jid) {
    // Uses id "3"; route drops the reply unless its from is one of the listed conference services.
    Stanza st = new Stanza("iq", null, null);
    st.setAttribute("type", "get");
    st.setAttribute("id", "3");
    st.setAttribute("to", jid);
    Stanza query = new Stanza("query", null, null);
    query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
    st.addChild(query);
    connection.send(st);
  }

  public final void requestRoster(String from) {
    connection.send(new RosterIq(from));
  }

  public final void requestNotes() {
    connection.send(new NotesIq());
  }

  public final void reportConnectionError() {
    // Puts a locally built ErrorIq with code 500 on the error queue, the same queue that error
    // stanzas from the server reach.
    errorDispatcher.enqueue(new ErrorIq("500", "mabber:exception", "500", "network", "general-connection-error"));
  }

  public final long getSessionBytesOut() {
    return connection.getSessionBytesOut();
  }

  public final long getSessionBytesIn() {
    return connection.getSessionBytesIn();
  }

  /**
   * Totals add the counts persisted from earlier sessions to the current session. Example: stored
   * 1000 plus session 250 gives 1250.
   */
  public final long getTotalBytesOut() {
    return connection.getStoredBytesOut() + connection.getSessionBytesOut();
  }

  public final long getTotalBytesIn() {
    return connection.getStoredBytesIn() + connection.getSessionBytesIn();
  }

  public final void resetTraffic() {
    // Calls the same flush that logout runs before sending the unavailable presence.
    connection.flush();
  }

  private void saveByteCounter() {
    // Record layout is sessionIn#sessionOut#storedIn#storedOut; loadByteCounter reads the fields
    // back by position, so both methods must change together. Example: "120#80#5000#3000".
    StringBuffer sb = new StringBuffer();
    sb.append(connection.getSessionBytesIn());
    sb.append("#");
    sb.append(connection.getSessionBytesOut());
    sb.append("#");
    sb.append(connection.getStoredBytesIn());
    sb.append("#");
    sb.append(connection.getStoredBytesOut());
    saveRecord(sb.toString());
  }

  private void loadByteCounter() {
    String s = loadRecord();
    String[] bc;
    // If split yields no array or fewer than four fields, the connection's counters are left as
    // they were; each field is parsed with Integer.parseInt.
    if ((bc = Mabber20.split(s, '#')) != null && bc.length >= 4) {
      connection.setSessionBytesIn(Integer.parseInt(bc[0]));
      connection.setSessionBytesOut(Integer.parseInt(bc[1]));
      connection.setStoredBytesIn(Integer.parseInt(bc[2]));
      connection.setStoredBytesOut(Integer.parseInt(bc[3]));
    }
  }

  private static void saveRecord(String s) {
    try {
      // The store is created when missing and holds a single record. The first save adds it, which
      // gets record id 1 in a new store, and later saves overwrite record 1. Failures are only
      // printed.
      RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
      byte[] b = s.getBytes();
      if (rs.getNumRecords() == 0) {
        rs.addRecord(b, 0, s.length());
      } else {
        // records exist, so just modify the first one:
        rs.setRecord(1, b, 0, s.length());
      }
      rs.closeRecordStore();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private static String loadRecord() {
    RecordStore rs;
    byte[] b = null;
    try {
      // The store name is checked first, so the open without create runs only for an existing
      // store. The method returns null when there is no store or record, and "" when reading
      // throws.
      String[] recordStores = RecordStore.listRecordStores();
      if (recordStores != null && recordStores.length > 0) {
        for (int i = 0; i < recordStores.length; i++)
          if (recordStores[i].equals(recordStoreName)) {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            if (rs.getNumRecords() > 0)
              b = rs.getRecord(1);
            rs.closeRecordStore();
          }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      return "";
    }
    // if b is null, it has never been set so return null
    // otherwise b has the string value so return that
    if (b != null) {
      return new String(b);
    } else {
      return null;
    }
  }

  /**
   * The three getters expose the queues that route and the request methods fill.
   */
  public final Dispatcher getReplyQueue() {
    return replyDispatcher;
  }

  public final Dispatcher getIncomingQueue() {
    return incomingDispatcher;
  }

  public final Dispatcher getErrorQueue() {
    return errorDispatcher;
  }

  public final int getConnectionState() {
    // The state is read from a static method of Connection, not from this instance's connection.
    return Connection.getState();
  }

  public final void connect() {
    // The constructor only builds the connection; this call starts it.
    connection.start();
  }
}
