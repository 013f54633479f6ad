/*
 * RecyclerView adapter over a flat list of RecyclerObject rows whose view type picks the layout: 0
 * for the header view set from outside, 1 for a group title, and any other value for a journal
 * item. Journal items are bound by JournalsViewAdapterHelper, using the thumbnail size chosen in
 * the constructor and the journal groups map. Download progress reaches the rows through
 * updateItemProgress, which updates the matching journal's status and forwards progress to the
 * helper.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.lanlemex.viewer.data.model.RecyclerObject;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.utils.NetworkUtils;
import net.lanlemex.viewer.utils.ViewUtil;
import net.lanlemex.viewer.weeklyfootball.R;

public class ComplexRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Binds journal rows and draws their download progress.
     */
    private final JournalsViewAdapterHelper helper;
    private List<RecyclerObject> objects;
    private Context context;
    private JournalThumbnailUtil.ThumbnailInfo thumbnailInfo;
    private View headerView;
    /**
     * Passed unchanged to the helper when each journal row is bound.
     */
    private HashMap<Long, List<Journal>> journalGroups;

    public ComplexRecyclerViewAdapter(Context _context, JournalsViewAdapterCallback _callback, boolean _bottomAdapterModeLandscape, JournalThumbnailUtil.ThumbnailInfo _thumbnailInfoInput, List<RecyclerObject> objects, HashMap<Long, List<Journal>> journalGroups) {
        super();
        this.journalGroups = journalGroups;
        this.context = _context;
        this.objects = objects;

        // In landscape bottom mode the caller's thumbnail size is used; otherwise a size is
        // computed for the bottom adapter.
        if (_bottomAdapterModeLandscape)
            this.thumbnailInfo = _thumbnailInfoInput;
        else
            this.thumbnailInfo = JournalThumbnailUtil.getInstance().calculateSizeForBottomAdapter();

        this.helper = new JournalsViewAdapterHelper(context, _callback, this.thumbnailInfo, false);
        this.helper.applyBottomAdapterMode(_bottomAdapterModeLandscape);
    }

    // View types: 0 - header, 1 - group header, 2 - journal item
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;
        switch (viewType) {
            case 0:
                // The header is not inflated here; setHeaderView must be called before the first
                // type-0 row is created, since RecyclerView.ViewHolder rejects a null view.
                viewHolder = new ViewHolderHeader(headerView);
                break;
            case 1:
                view = inflater.inflate(R.layout.group_header_view, parent, false);
                viewHolder = new ViewHolderHeaderGroup(view);
                break;
            default:
                // Type 2 and any other unknown type get the journal item layout.
                view = inflater.inflate(R.layout.journals_view_adapter_item_bottom, parent, false);
                viewHolder = new ViewHolderItem(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
                configureHeader(viewHolderHeader);
                break;
            case 1:
                ViewHolderHeaderGroup viewHolderHeaderGroup = (ViewHolderHeaderGroup) holder;
                configureHeaderGroup(viewHolderHeaderGroup, position);
                break;
            default:
                ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
                configureItem(viewHolderItem, position);
                break;
        }
    }

    private void configureHeader(ViewHolderHeader viewHolderHeader) {
    }

    /**
     * Position 1 is the first group title after the header; it is hidden and its top padding
     * pulled in. Other group titles are shown centred between runs of dashes.
     */
    private void configureHeaderGroup(ViewHolderHeaderGroup viewHolderHeaderGroup, int position) {

        String groupName = objects.get(position).getHeaderName();

        if(position == 1) {
            viewHolderHeaderGroup.groupRoot.setPadding(0, -40, 0, 0);
            viewHolderHeaderGroup.groupRoot.setVisibility(View.GONE);
        } else {
            viewHolderHeaderGroup.groupRoot.setVisibility(View.VISIBLE);
            if(groupName == null)
                groupName = "Пустая группа";

            viewHolderHeaderGroup.groupHeader.setText(groupName);
            // ViewUtil sizes the dash run to the text view. With a count of 3 and the name "News",
            // the title becomes "---News---".
            int count = ViewUtil.getFillSymbolsCount(context.getApplicationContext(), viewHolderHeaderGroup.groupHeader);
            StringBuilder builder = new StringBuilder();
            for(int i=0; i < count; i++)
                builder.append("-");
            viewHolderHeaderGroup.groupHeader.setText(String.format("%s%s%s", builder, groupName, builder));

            if(position > 1) {
                // Padding is in pixels; this spaces later groups from the rows above them.
                viewHolderHeaderGroup.groupRoot.setPadding(0, 20, 0, 0);
            }
        }

    }

    private void configureItem(ViewHolderItem viewHolderItem, int position) {
        Journal j = (Journal) objects.get(position).getObject();
        // Items with no description are bound only while offline; online they are hidden, so a
        // recycled view shows no other journal.
        viewHolderItem.itemView.setVisibility(View.VISIBLE);
        if(j.getDescription() != null)
            helper.runGroupedGetViewMethod(position, viewHolderItem.itemView, objects, journalGroups);
        else if(!NetworkUtils.hasConnection(viewHolderItem.itemView.getContext()))
            helper.runGroupedGetViewMethod(position, viewHolderItem.itemView, objects, journalGroups);
        else
            viewHolderItem.itemView.setVisibility(View.INVISIBLE);
    }

    /**
     * Scans for the first type-2 row with this journal id and stops there. A changed status is
     * stored on the journal and triggers a full rebind; the progress then goes to the helper,
     * which takes the id narrowed to int.
     */
    public void updateItemProgress(long journalId, int loadingProgress, short magazineStatus) {
        for(int i=0; i < objects.size(); i++)
            if(objects.get(i).getViewType() == 2) {
                Journal j = (Journal) objects.get(i).getObject();
                if(j.getId() == journalId) {
                    if(j.getDownloadStatus() != magazineStatus) {
                        j.setDownloadStatus(magazineStatus);
                        notifyDataSetChanged();
                    }
                    helper.updateDownloadProgress((int)journalId, loadingProgress, magazineStatus);
                    return;
                }
            }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public int getItemViewType(int position) {
        return objects.get(position).getViewType();
    }

    /**
     * Must be set before the adapter creates its type-0 holder.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Hands the helper the largest text view height that ViewUtil computes for these journals at
     * the current thumbnail size.
     */
    public void calcSize(List<Journal> journalList) {
        this.helper.setMaxTextViewHeight(ViewUtil.getMaxTextViewHeight(context,thumbnailInfo, journalList));
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {

        public ViewHolderHeader(View headerView) {
            super(headerView);
        }
    }

    public static class ViewHolderHeaderGroup extends RecyclerView.ViewHolder {
        private LinearLayout groupRoot;
        private TextView groupHeader;

        public ViewHolderHeaderGroup(View headerGroupView) {
            super(headerGroupView);
            // Expects views with ids root and group_name in group_header_view.
            groupRoot = (LinearLayout) headerGroupView.findViewById(R.id.root);
            groupHeader = (TextView) headerGroupView.findViewById(R.id.group_name);
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        public ViewHolderItem(View itemView) {
            super(itemView);
        }
    }


}
