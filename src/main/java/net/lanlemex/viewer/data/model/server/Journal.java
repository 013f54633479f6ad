/*
 * Catalogue entry holding the server's fields for one journal plus a mutable local download
 * status. Every field but the status is fixed at construction; the service fills them from its
 * database and then sets the status. Identity rests on the id alone, so equals and hashCode agree
 * for copies read at different times.
 */
package net.lanlemex.viewer.data.model.server;

import java.util.List;

/**
 * A journal of the catalogue. Journals with the same id are equal.
 */
public class Journal {
    private long id;
    private String caption;
    private String description;
    private String archiveName;
    private long archiveSize;
    private String publishedDate;
    private long series;
    private String price;
    private boolean metered;
    private boolean purchased;
    private List<String> stores;
    /**
     * -2 download error, -1 not downloaded, 1 queued, 2 downloading, 3 unpacking, 4 loaded,
     * 5 loaded and unpacked.
     */
    private short downloadStatus = -1;

    public Journal(long id, String caption, String description, String archiveName, long archiveSize,
                   String publishedDate, long series, String price, boolean metered, boolean purchased,
                   List<String> stores) {
        this.id = id;
        this.caption = caption;
        this.description = description;
        this.archiveName = archiveName;
        this.archiveSize = archiveSize;
        this.publishedDate = publishedDate;
        this.series = series;
        this.price = price;
        this.metered = metered;
        this.purchased = purchased;
        this.stores = stores;
    }

    public long getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss"
     */
    public String getPublishedDate() {
        return publishedDate;
    }

    /**
     * The series id, or -1 for a journal in no series.
     */
    public long getSeries() {
        return series;
    }

    public String getPrice() {
        return price;
    }

    public boolean isMetered() {
        return metered;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public List<String> getStores() {
        return stores;
    }

    public short getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(short downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isLoaded() {
        // Codes 4 and 5 both count as loaded; any other code, including the default -1, does not.
        return downloadStatus == 4 || downloadStatus == 5;
    }

    @Override
    public boolean equals(Object o) {
        // Two objects with the same id are equal even when their captions or statuses differ, so a
        // list lookup finds a journal that was refreshed from the database.
        return o instanceof Journal && ((Journal) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its halves: id 5 hashes to 5, and id
        // 4294967297 (2^32 + 1) hashes to 0.
        return (int) (id ^ (id >>> 32));
    }
}
