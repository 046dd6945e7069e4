package app;

/**
 * Data Item for RSS, Atom and other formats
 * Data Item incoming messages from the chat
 */
public final class Item {
	
	/**
	 * Title of the data item
	 */
	private String title;

	/**
	 * Body of the data item
	 */
	private String body;

	/**
	 * Author or date of the data item
	 */
	private String author;

	/**
	 * Returns the title of the data item
	 * @return data item title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * Sets the title of the data item
	 * @param s Text to set as title
	 */
	public final void setTitle(String s) {
		// A null argument is stored as an empty string, here and in the other setters, but each
		// getter still returns null until its setter has run once.
		title = (s == null ? "" : s);
	}

	/**
	 * Gets the body of the data item
	 * @return data item body
	 */
	public final String getBody() {
		return body;
	}

	/**
	 * Sets the body text
	 * @param s Text for body
	 */
	public final void setBody(String s) {
		body = (s == null ? "" : s);
	}

	/**
	 * Gets the author or date of the item
	 * @return item author
	 */
	public final String getAuthor() {
		return author;
	}

	/**
	 * Sets the author or date
	 * @param s Text for author
	 */
	public final void setAuthor(String s) {
		author = (s == null ? "" : s);
	}

}
