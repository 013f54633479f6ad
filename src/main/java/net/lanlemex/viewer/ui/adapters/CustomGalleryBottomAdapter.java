/*
 * Bottom gallery adapter for magazine pages that uses all loading and binding from
 * FragmentJournalViewBaseAdapter and supplies only its item layout and the image view id inside
 * it.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;

import java.util.List;

import net.lanlemex.viewer.data.model.journal.Magazine;
import net.lanlemex.viewer.data.model.journal.Page;
import net.lanlemex.viewer.weeklyfootball.R;

public class CustomGalleryBottomAdapter extends FragmentJournalViewBaseAdapter {

    public CustomGalleryBottomAdapter(Context context, List<Page> content, String journalPath, Magazine magazine) {
        super(context, content, journalPath, magazine);
    }

    @Override
    protected int getConvertViewResource() {
        return R.layout.fragment_journal_view_custom_gallery_bottom_item;
    }

    @Override
    protected int getImageViewId() {
        // Must name an ImageView inside the layout above, because the base adapter looks it up in
        // every row.
        return R.id.fragment_journal_view_custom_gallery_bottom_item_image_view;
    }
}
