package jabber;

import java.util.Vector;

/**
 * a thread-safe first-in first-out queue of incoming stanzas
 */
public final class Dispatcher {
  private final Vector queue = new Vector();

  public final synchronized void enqueue(Object o) {
    queue.addElement(o);
  }

  /**
   * @return the oldest element, or null if the queue is empty
   */
  public final synchronized Object poll() {
    // Never blocks; callers must handle null.
    if (queue.isEmpty()) return null;
    Object o = queue.elementAt(0);
    queue.removeElementAt(0);
    return o;
  }

  public final synchronized boolean isEmpty() {
    return queue.isEmpty();
  }
}
