/*
 * Handles roster notes in private storage under storage:rosternotes. One constructor builds a set
 * request with every note, another builds the get request, and the third reads a response into
 * RosterNote objects for getNotes. Both requests use id "1", and getNotes stays null for them.
 */
package jabber.datablocks;

import app.Mabber20;
import jabber.Stanza;

import java.util.Enumeration;
import java.util.Vector;

public final class NotesIq extends Stanza {
    private Vector notes;

    public final String getTagName() {
        return "iq";
    }

    public final Vector getNotes() {
        return this.notes;
    }

    /**
     * A null list yields a bare iq with no attributes or children.
     */
    public NotesIq(Vector noteList) {
        if (noteList != null) {
            this.setAttribute("type", "set");
            this.setAttribute("id", "1");
            Stanza query = new Stanza("query", null, null);
            query.setAttribute("xmlns", "jabber:iq:private");
            Stanza storage = new Stanza("storage", null, null);
            storage.setAttribute("xmlns", "storage:rosternotes");
            Enumeration elements = noteList.elements();

            // In list order, each note becomes an element with jid, cdate and mdate attributes and
            // its XML-escaped body as text.
            while (elements.hasMoreElements()) {
                RosterNote note = (RosterNote)elements.nextElement();
                Stanza element = new Stanza("note", null, null);
                element.setAttribute("jid", note.getJid());
                element.setAttribute("cdate", note.getCdate());
                element.setAttribute("mdate", note.getMdate());
                element.setText(Mabber20.escapeXml(note.getBody()));
                storage.addChild(element);
            }

            // An empty list still yields an empty storage element.
            query.addChild(storage);
            this.addChild(query);
        }

    }

    public NotesIq() {
        this.setAttribute("type", "get");
        this.setAttribute("id", "1");
        Stanza query = new Stanza("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        Stanza storage = new Stanza("storage", null, null);
        storage.setAttribute("xmlns", "storage:rosternotes");
        query.addChild(storage);
        this.addChild(query);
    }

    /**
     * Every direct child of the given stanza is read as a note, so it must be the element whose
     * children are the notes. Null, or no children, gives an empty list.
     */
    public NotesIq(Stanza response) {
        if (response != null) {
            Vector children;
            if ((children = response.getChildren()) == null) {
                this.notes = new Vector(0);
            } else {
                this.notes = new Vector(children.size() + 1);
                Enumeration elements = children.elements();

                while (elements.hasMoreElements()) {
                    Stanza element = (Stanza)elements.nextElement();
                    this.notes.addElement(new RosterNote(element));
                }
            }
        } else {
            this.notes = new Vector(0);
        }

    }
}
