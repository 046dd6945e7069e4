/*
 * Runs one XMPP client stream over a plain socket: start() spawns a thread that connects, sends
 * the stream header and feeds the counted input to XmlParser, which calls back onStartTag, onText
 * and onEndTag. Those callbacks build each top-level stanza as a tree on the open stack and pass
 * it to the listener when its end tag arrives; the stream header goes to the reply dispatcher.
 * send() and the header write share the object lock, and close() marks the connection so the end
 * of reading reports no error.
 */
package jabber;

import jabber.datablocks.ChatMessage;
import jabber.datablocks.GenericIq;
import jabber.datablocks.Presence;
import jabber.datablocks.StreamError;
import jabber.datablocks.StreamHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import xmlparser.XmlParser;

/**
 * the socket connection to the jabber server: reads the XML stream,
 * builds the stanzas and hands them to the <code>JabberClient</code>
 */
public final class Connection implements XmlHandler {
  /**
   * static, so all instances share one state; the reading thread and close() set it without a
   * lock.
   */
  private static int state = 0;

  private Dispatcher replyDispatcher;
  private String host;
  private int port;
  private JabberClient listener = null;
  private StreamConnection socket = null;
  private InputStream in = null;
  private OutputStream out = null;
  private String streamId = null;
  /**
   * stack of elements being parsed; its first entry is the top-level stanza.
   */
  private final Vector open = new Vector();
  private boolean closed = false;
  private boolean errorReported = false;
  /**
   * session counters grow with traffic; flush() adds them to the stored ones.
   */
  private long sessionBytesIn = 0;
  private long sessionBytesOut = 0;
  private long storedBytesIn = 0;
  private long storedBytesOut = 0;

  /**
   * @param connType 1: a socket connection
   */
  public Connection(Dispatcher error, Dispatcher reply, byte connType, String host, int port) {
    replyDispatcher = reply;
    this.host = host;
    this.port = port;
  }

  public final void setListener(JabberClient listener) {
    this.listener = listener;
  }

  /**
   * opens the socket, sends the stream header and reads the stream in a thread
   */
  public final void start() {
    new Thread() {
      public void run() {
        readStream();
      }
    }.start();
  }

  private void readStream() {
    try {
      state = 1;
      socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
      final InputStream raw = socket.openInputStream();
      in = new InputStream() {
        public int read() throws IOException {
          int b = raw.read();
          if (b != -1) countIn(1);
          return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
          int n = raw.read(b, off, len);
          if (n > 0) countIn(n);
          return n;
        }

        public int available() throws IOException {
          return raw.available();
        }

        public void close() throws IOException {
          raw.close();
        }
      };
      // close() sets closed under this lock, so if it ran while Connector.open blocked, the socket
      // is shut here and no header is sent; reportError then sees closed and stays silent.
      synchronized (this) {
        if (closed) {
          in.close();
          socket.close();
          throw new IOException("closed");
        }
        // out is set and the header written in one locked step, so send(), which skips while out
        // is null, never writes before the header.
        out = socket.openOutputStream();
        write("<?xml version='1.0'?><stream:stream to='" + host
            + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
      }
      state = 2;
      // blocks until the stream ends or a read fails.
      new XmlParser(this).parse(new InputStreamReader(in, "UTF-8"));
    } catch (Exception e) {
      // reported below
    }
    // reached on every end of reading, normal or failed.
    state = 0;
    reportError();
  }

  private synchronized void countIn(int n) {
    sessionBytesIn += n;
  }

  private synchronized void reportError() {
    // at most one report, none after close() or without a listener.
    if (closed || errorReported || listener == null) return;
    errorReported = true;
    listener.reportConnectionError();
  }

  private synchronized void write(String s) throws IOException {
    byte[] b = s.getBytes("UTF-8");
    out.write(b);
    out.flush();
    // counted only after write and flush succeed.
    sessionBytesOut += b.length;
  }

  /**
   * sends a stanza; does nothing before the stream is open or after close()
   */
  public final synchronized void send(Stanza stanza) {
    if (out == null || closed) return;
    try {
      write(stanza.toString());
    } catch (IOException e) {
      // the reading thread reports the broken connection
    }
  }

  public final void onStartTag(String name, Hashtable attributes) {
    if (name.equals("stream:stream")) {
      // the stream element is not pushed, so the stack holds only stanzas and their children.
      if (attributes != null) streamId = (String) attributes.get("id");
      replyDispatcher.enqueue(new StreamHeader(null, attributes));
      return;
    }
    Stanza stanza;
    if (open.isEmpty()) {
      if (name.equals("iq")) stanza = new GenericIq(null, attributes);
      else if (name.equals("message")) stanza = new ChatMessage(null, attributes);
      else if (name.equals("presence")) stanza = new Presence(null, attributes);
      else if (name.equals("stream:error")) stanza = new StreamError(null, attributes);
      else stanza = new Stanza(name, null, attributes);
    } else {
      Stanza parent = (Stanza) open.lastElement();
      stanza = new Stanza(name, parent, attributes);
      parent.addChild(stanza);
    }
    open.addElement(stanza);
  }

  public final void onEndTag() {
    if (open.isEmpty()) return; // the end of the stream
    Stanza stanza = (Stanza) open.lastElement();
    open.removeElementAt(open.size() - 1);
    // only the end of a top-level stanza completes it; a stream error is reported instead of
    // routed.
    if (!open.isEmpty()) return;
    if (stanza instanceof StreamError) reportError();
    else listener.route(stanza);
  }

  public final void onText(String text) {
    if (open.isEmpty()) return;
    Stanza stanza = (Stanza) open.lastElement();
    // text from several calls builds up on the innermost open element.
    stanza.setText(stanza.getText() + text);
  }

  /**
   * moves the session byte counters into the stored ones
   */
  public final synchronized void flush() {
    storedBytesIn += sessionBytesIn;
    storedBytesOut += sessionBytesOut;
    sessionBytesIn = 0;
    sessionBytesOut = 0;
  }

  public final void close() {
    synchronized (this) {
      // set first, under the lock, so a later send() does nothing and the reader's reportError
      // stays silent.
      closed = true;
    }
    state = 0;
    // each close has its own try, so one failure does not skip the others.
    try {
      if (in != null) in.close();
    } catch (IOException e) { }
    try {
      if (out != null) out.close();
    } catch (IOException e) { }
    try {
      if (socket != null) socket.close();
    } catch (IOException e) { }
  }

  public final String getStreamId() {
    return streamId;
  }

  /**
   * @return 0 not connected, 1 connecting, 2 connected
   */
  public static int getState() {
    return state;
  }

  public final synchronized long getSessionBytesIn() {
    return sessionBytesIn;
  }

  public final synchronized void setSessionBytesIn(long n) {
    sessionBytesIn = n;
  }

  public final synchronized long getSessionBytesOut() {
    return sessionBytesOut;
  }

  public final synchronized void setSessionBytesOut(long n) {
    sessionBytesOut = n;
  }

  public final synchronized long getStoredBytesIn() {
    return storedBytesIn;
  }

  public final synchronized void setStoredBytesIn(long n) {
    storedBytesIn = n;
  }

  public final synchronized long getStoredBytesOut() {
    return storedBytesOut;
  }

  public final synchronized void setStoredBytesOut(long n) {
    storedBytesOut = n;
  }
}
