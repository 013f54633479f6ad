/*
 * Lists series, where each row has a header with the series name and a grid of that series'
 * journals fed by its own JournalsViewBottomAdapter. updateItems stores the series list together
 * with a pair whose second element maps a series id to its journals. It must run before any row is
 * built, because getView reads that map. Each built row's adapter is kept by position so that
 * download progress can reach every grid.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.weeklyfootball.R;

public class JournalsViewListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;

    private JournalsViewAdapterCallback callback;

    private List<Series> content = Collections.emptyList();
    /**
     * Only the second element is read here, looked up by the id of the row's series.
     */
    private Pair<List<Journal>, HashMap<Long, List<Journal>>> pair;

    private boolean bottomAdapterModeLandscape;
    /**
     * Holds the most recently built row's adapter and grid.
     */
    private JournalsViewBottomAdapter bottomAdapter;
    /**
     * The grid adapter of each built row, by position.
     */
    private SparseArray<JournalsViewBottomAdapter> rowAdapters = new SparseArray<>();
    private GridView gridView;
    private int maxTextViewHeight;

    public JournalsViewListAdapter(Context context, JournalsViewAdapterCallback callback, boolean bottomAdapterModeLandscape, JournalThumbnailUtil.ThumbnailInfo thumbnailInfoInput) {
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.bottomAdapterModeLandscape = bottomAdapterModeLandscape;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // convertView is not reused: each call inflates a row and creates a new grid adapter,
        // which replaces any adapter kept earlier for the same position.
        View rowView = layoutInflater.inflate(
                R.layout.list_view_line, parent, false);
        bottomAdapter = new JournalsViewBottomAdapter(context, callback, bottomAdapterModeLandscape, null);
        rowAdapters.put(position, bottomAdapter);
        // The row adapter's updateItems computes its text height from this list before the grid
        // receives the adapter.
        bottomAdapter.updateItems(pair.second.get(content.get(position).getId()));
        TextView headerTextView = (TextView) rowView.findViewById(R.id.header);
        headerTextView.setText(content.get(position).getName());
        gridView = (GridView) rowView.findViewById(R.id.activity_magazine_list_gridview);
        gridView.setAdapter(bottomAdapter);

        return rowView;
    }

    public void updateItems(List<Series> newData, Pair<List<Journal>, HashMap<Long, List<Journal>>> pair) {
        this.content = newData;
        this.pair = pair;
        this.notifyDataSetChanged();
    }

    public void updateItemProgress(final long id, final int downloadProgress, final short magazineStatus) {
        // Progress reaches every built row's adapter; each acts only on its own journals.
        for (int i = 0; i < rowAdapters.size(); i++) {
            rowAdapters.valueAt(i).updateItemProgress(id, downloadProgress, magazineStatus);
        }
    }

    public void clear() {
        // Only the series list is emptied; rowAdapters keeps the adapters built so far, so
        // progress updates still reach them.
        content = Collections.emptyList();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public Object getItem(int position) {
        return content.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions.
        return position;
    }
}
