package xmlparser;

/**
 * Decides whether a character ends the text being read.
 */
public interface CharMatcher {
  /**
   * Called with characters from Reader.read; readUntil never passes the end-of-stream value -1.
   */
  boolean matches(int ch);
}
