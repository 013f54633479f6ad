package net.lanlemex.viewer.data.model.server;

/**
 * A series of journals as the journal server lists it.
 */
public class Series {
    private final long id;
    private final String name;

    public Series(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
