package xmlparser;

/**
 * Used to signal that the parser has reached the end of
 * the document or stream.  Not an error.
 */
public final class ParseEndException extends Exception { }
