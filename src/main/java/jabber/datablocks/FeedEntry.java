/*
 * Extracts the title, decoded content and source title from the entry element inside a pubsub
 * item. All fields stay null when the item has no entry child.
 */
package jabber.datablocks;

import app.Mabber20;
import jabber.Stanza;

public final class FeedEntry {
    private String sourceTitle = null;
    private String title = null;
    private String content = null;

    private void parse(Stanza item) {
        if (item.getChild("entry") != null) {
            if (item.getChild("entry").getChild("source") != null) {
                // The source title is read only when the entry has a source child.
                this.sourceTitle = item.getChild("entry").getChild("source").getChildText("title");
            }

            this.title = item.getChild("entry").getChildText("title");
            this.content = Mabber20.decodeHtml(item.getChild("entry").getChildText("content"));
        }

    }

    public FeedEntry(Stanza item) {
        this.parse(item);
    }

    public final String getSourceTitle() {
        return this.sourceTitle;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getContent() {
        return this.content;
    }
}
