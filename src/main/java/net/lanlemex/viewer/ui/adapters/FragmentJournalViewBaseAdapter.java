/*
 * BaseAdapter over a magazine's pages that shows each page's background image as a thumbnail. For
 * each row it reuses or inflates the subclass layout, finds the subclass image view, and picks the
 * background file for the current orientation. It then reads only the file's dimensions, derives a
 * sample size toward the width and height integer resources, and loads the reduced image through
 * ImageDownloaderWrapper. Subclasses supply only the layout and the image view id.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import net.lanlemex.viewer.data.model.journal.Magazine;
import net.lanlemex.viewer.data.model.journal.Page;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;
import net.lanlemex.viewer.utils.BitmapUtil;
import net.lanlemex.viewer.utils.DeviceUtils;
import net.lanlemex.viewer.utils.ImageDownloaderWrapper;
import net.lanlemex.viewer.utils.ViewHolder;
import net.lanlemex.viewer.weeklyfootball.R;

public abstract class FragmentJournalViewBaseAdapter extends BaseAdapter {
    /**
     * Replaced by the constructor argument.
     */
    protected List<Page> content = Collections.emptyList();
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final Magazine magazine;
    /**
     * Prefixed directly to each page's background filename, so any needed path separator must
     * already be part of it.
     */
    private final String journalPath;

    protected abstract int getConvertViewResource();

    protected abstract int getImageViewId();

    public FragmentJournalViewBaseAdapter(Context context, List<Page> content, String journalPath, Magazine magazine) {
        this.context = context;
        this.content = content;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.journalPath = journalPath;
        this.magazine = magazine;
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
        // The position doubles as the id, so ids are not stable if content changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            // Inflated against the parent for layout params but not attached; later calls reuse
            // the recycled view.
            view = layoutInflater.inflate(getConvertViewResource(), viewGroup, false);
        }
        final Page page = content.get(position);
        ImageView imageView = ViewHolder.get(view, getImageViewId());

        Page.BackgroundType backgroundType = getBackgroundType(magazine, page);


        String filename = journalPath + page.getBackgroundFilename(backgroundType);
        BitmapFactory.Options optionsReSizedBackground = new BitmapFactory.Options();
        // Decodes only width and height without allocating pixels; if the file cannot be decoded
        // they are reported as -1.
        optionsReSizedBackground.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, optionsReSizedBackground);
        Size reSizedBitmapSize = new Size(optionsReSizedBackground.outWidth, optionsReSizedBackground.outHeight);

        int requiredWidth = context.getResources().getInteger(R.integer.fragment_table_view_image_width);
        int requiredHeight = context.getResources().getInteger(R.integer.fragment_table_view_image_height);

        // If the calculation returns 4, a 1200x1600 page is loaded at 300x400.
        int inSampleSize = BitmapUtil.calculateInSampleSize(reSizedBitmapSize.width, reSizedBitmapSize.height, requiredWidth, requiredHeight);

        ImageDownloaderWrapper.loadFromFileSystemAndDisplay(filename, imageView, reSizedBitmapSize.width / inSampleSize, reSizedBitmapSize.height / inSampleSize);

        return view;
    }

    /**
     * The background a page shows at the device's current orientation.
     */
    public static Page.BackgroundType getBackgroundType(Magazine magazine, Page page) {
        // Portrait is the default. In a non-portrait orientation, a magazine with landscape art
        // gets LANDSCAPE, and a 2PPS page switches to the 2PPS variant matching that art. In
        // portrait, LANDSCAPE is used only when the magazine has no portrait art.
        Page.BackgroundType backgroundType = Page.BackgroundType.PORTRAIT;

        // 1 corresponds to Configuration.ORIENTATION_PORTRAIT
        if (DeviceUtils.getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            if (magazine.hasLandscapeOrientation()) {
                backgroundType = Page.BackgroundType.LANDSCAPE;
            }

            if (page.is2PPSMode()) {
                if (magazine.hasLandscapeOrientation()) {
                    backgroundType = Page.BackgroundType.LANDSCAPE_2PPS_MODE;
                } else {
                    backgroundType = Page.BackgroundType.PORTRAIT_2PPS_MODE;
                }
            }
        } else {
            if (!magazine.hasPortraitOrientation()) {
                backgroundType = Page.BackgroundType.LANDSCAPE;
            }
        }
        return backgroundType;
    }
}
