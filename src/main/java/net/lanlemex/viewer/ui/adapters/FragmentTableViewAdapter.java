/*
 * Grid adapter for the page table view: the base class loads each page thumbnail, then this class
 * writes the 1-based page number into the item's text view.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.lanlemex.viewer.data.model.journal.Magazine;
import net.lanlemex.viewer.data.model.journal.Page;
import net.lanlemex.viewer.weeklyfootball.R;

public class FragmentTableViewAdapter extends FragmentJournalViewBaseAdapter {

    public FragmentTableViewAdapter(Context context, List<Page> content, String journalPath, Magazine magazine) {
        super(context, content, journalPath, magazine);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View convertedView = super.getView(position, view, viewGroup);
        // This text view must exist in the layout returned by getConvertViewResource.
        TextView textView = (TextView) convertedView.findViewById(R.id.fragment_journal_table_view_grid_view_item_text_view);
        // Positions are 0-based, so position 0 is labelled "1".
        textView.setText(String.valueOf(position + 1));
        return convertedView;
    }

    @Override
    protected int getConvertViewResource() {
        return R.layout.fragment_journal_table_view_grid_view_item;
    }

    @Override
    protected int getImageViewId() {
        return R.id.fragment_journal_table_view_grid_view_item_image_view;
    }
}
