/*
 * Backs a grid of journal cells: each cell is inflated from one item layout and bound by a shared
 * JournalsViewAdapterHelper, which also draws download progress. The constructor picks the
 * thumbnail sizing. updateItems replaces the list and gives the helper a maximum text height
 * computed from it before the grid is refreshed. updateItemProgress and tryToUpdateStatus both
 * find a journal by id and change its download status, but only the first one refreshes the grid.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.utils.NetworkUtils;
import net.lanlemex.viewer.utils.ViewUtil;
import net.lanlemex.viewer.weeklyfootball.R;

public class JournalsViewBottomAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final JournalsViewAdapterHelper helper;
    private JournalsViewAdapterCallback callback;

    private List<Journal> content = Collections.emptyList();

    private JournalThumbnailUtil.ThumbnailInfo thumbnailInfo;

    public JournalsViewBottomAdapter(Context context, JournalsViewAdapterCallback callback, boolean bottomAdapterModeLandscape, JournalThumbnailUtil.ThumbnailInfo thumbnailInfoInput) {
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.callback = callback;

        // In landscape mode the caller's thumbnail info is used unchanged; otherwise the size is
        // computed for this adapter. The same value goes to the helper and, in updateItems, to the
        // text-height calculation.
        if (bottomAdapterModeLandscape) {
            this.thumbnailInfo = thumbnailInfoInput;
        } else {
            this.thumbnailInfo = JournalThumbnailUtil.getInstance().calculateSizeForBottomAdapter();
        }
        helper = new JournalsViewAdapterHelper(context, callback, this.thumbnailInfo, false);
        helper.applyBottomAdapterMode(bottomAdapterModeLandscape);
    }

    /**
     * Only the helper gets the new info. The thumbnailInfo field that updateItems passes to the
     * text-height calculation keeps the value chosen in the constructor.
     */
    public void setThumbnailInfo(JournalThumbnailUtil.ThumbnailInfo thumbnailInfo) {
        helper.setThumbnailInfo(thumbnailInfo);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View newView = convertView;
        if (newView == null) {
            newView = layoutInflater.inflate(
                    R.layout.journals_view_adapter_item_bottom, parent, false);
        }

        final Journal journal = content.get(position);
        // Binds only when the journal has a description, or when there is no connection. Otherwise
        // the view is hidden, so a recycled view shows no other journal.
        newView.setVisibility(View.VISIBLE);
        if (journal.getDescription() != null) {
            helper.runBaseGetViewMethod(position, newView, journal);
        } else if (!NetworkUtils.hasConnection(newView.getContext())) {
            helper.runBaseGetViewMethod(position, newView, journal);
        } else {
            newView.setVisibility(View.INVISIBLE);
        }

        return newView;
    }

    /**
     * Acts on the first journal whose id matches and does nothing if none does. The grid is
     * refreshed only when the status changes, while the progress is always forwarded to the
     * helper, with the id narrowed to int.
     */
    public void updateItemProgress(final long id, final int downloadProgress, final short magazineStatus) {
        for (Journal journal : content) {
            if (journal.getId() == id) {
                if (journal.getDownloadStatus() != magazineStatus) {
                    journal.setDownloadStatus(magazineStatus);
                    this.notifyDataSetChanged();
                }
                helper.updateDownloadProgress((int) id, downloadProgress, magazineStatus);
                break;
            }
        }
    }

    public void updateItems(List<Journal> newData) {
        this.content = newData;
        // The height is set before notifyDataSetChanged so that cells rebound by that refresh
        // already use the value for the new list.
        helper.setMaxTextViewHeight(ViewUtil.getMaxTextViewHeight(context, thumbnailInfo, this.content));
        this.notifyDataSetChanged();
    }

    public void clear() {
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
        // Ids are positions, not journal ids.
        return position;
    }

    public class Column {
        private int positionLeft;
        private int positionRight;

        public int getPositionLeft() {
            return positionLeft;
        }

        public void setPositionLeft(int positionLeft) {
            this.positionLeft = positionLeft;
        }

        public int getPositionRight() {
            return positionRight;
        }

        public void setPositionRight(int positionRight) {
            this.positionRight = positionRight;
        }
    }

    /**
     * Returns true only when a journal with this id exists and its status differed. Unlike
     * updateItemProgress it does not refresh the grid, so a caller that gets true must do that
     * itself.
     */
    public boolean tryToUpdateStatus(int magazineId, short status) {
        boolean result = false;
        for (Journal mag : content) {
            if (mag.getId() == magazineId) {
                if (mag.getDownloadStatus() != status) {
                    mag.setDownloadStatus(status);
                    result = true;
                }
                break;
            }
        }

        return result;
    }



}
