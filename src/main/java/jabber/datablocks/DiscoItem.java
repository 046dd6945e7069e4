package jabber.datablocks;

/**
 * Holds one discovered item so it can be listed by name.
 */
public final class DiscoItem {
    private String name = null;

    public final String getName() {
        return this.name;
    }

    // Only the name is kept; the JID is ignored.
    public DiscoItem(String jid, String name) {
        this.name = name;
    }
}
