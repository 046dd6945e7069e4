/*
 * Holds one roster note: the contact's bare JID, creation and modification dates as strings, and
 * the body. A note is read from a note element or built from values; only mdate and body change
 * afterwards.
 */
package jabber.datablocks;

import jabber.Stanza;

public final class RosterNote {
    private String jid;
    private String cdate;
    private String mdate;
    private String body;

    public final String getJid() {
        return this.jid;
    }

    public final String getCdate() {
        return this.cdate;
    }

    public final String getMdate() {
        return this.mdate;
    }

    public final void setMdate(String mdate) {
        this.mdate = mdate;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public RosterNote(Stanza note) {
        // Strip the resource part from the JID.
        int slash;
        // "a@b/phone" becomes "a@b"; with no slash the attribute is kept as is, null when absent.
        // A slash at index 0 gives an empty JID.
        if (note.getAttribute("jid") != null && (slash = note.getAttribute("jid").indexOf("/")) > -1) {
            this.jid = note.getAttribute("jid").substring(0, slash);
        } else {
            this.jid = note.getAttribute("jid");
        }

        this.cdate = note.getAttribute("cdate");
        this.mdate = note.getAttribute("mdate");
        this.body = note.getText();
    }

    public RosterNote(String jid, String cdate, String mdate, String body) {
        this.jid = jid;
        this.cdate = cdate;
        this.mdate = mdate;
        this.body = body;
    }
}
