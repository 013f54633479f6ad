package net.lanlemex.viewer.data.model.server;

import java.util.List;

/**
 * The catalogue as the journal server sent it, with the download statuses already stored.
 */
public class ServerDataJournal {
    private final List<Journal> map;
    private final List<Series> series;

    public ServerDataJournal(List<Journal> journals, List<Series> series) {
        this.map = journals;
        this.series = series;
    }

    /**
     * The journals, newest published first.
     */
    public List<Journal> getMap() {
        return map;
    }

    public List<Series> getSeries() {
        return series;
    }
}
