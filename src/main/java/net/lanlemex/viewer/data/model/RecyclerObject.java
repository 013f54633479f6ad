/*
 * Immutable row for a grouped list: a view-type code picks the row layout, alongside a header
 * title and an untyped payload that the consumer casts according to that code.
 */
package net.lanlemex.viewer.data.model;

/**
 * One row of the grouped journals list.
 */
public class RecyclerObject {
    /**
     * 0 - header, 1 - group header, 2 - journal item
     */
    private final int viewType;
    private final String headerName;
    private final Object object;

    public RecyclerObject(int viewType, String headerName, Object object) {
        this.viewType = viewType;
        this.headerName = headerName;
        this.object = object;
    }

    public int getViewType() {
        return viewType;
    }

    public String getHeaderName() {
        return headerName;
    }

    public Object getObject() {
        return object;
    }
}
