/*
 * Shows the pages of one downloaded journal from its folder on disk. onCreate reads the magazine
 * description and wires three views: the page image, a grid of all pages that can be hidden, and a
 * row of thumbnails. Each of them leads into showPage. showPage picks the page's background file
 * and reads only its pixel size. It then fits that size to the screen through JournalViewerHelper
 * and resizes the image view before decoding into it. The magazine and the folder path are set
 * once in onCreate and used by every later showPage call.
 */
package net.lanlemex.viewer.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import net.lanlemex.viewer.MagazineApplication;
import net.lanlemex.viewer.data.model.journal.Magazine;
import net.lanlemex.viewer.data.model.journal.Page;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.service.LanlemexService;
import net.lanlemex.viewer.ui.adapters.CustomGalleryBottomAdapter;
import net.lanlemex.viewer.ui.adapters.FragmentJournalViewBaseAdapter;
import net.lanlemex.viewer.ui.adapters.FragmentTableViewAdapter;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;
import net.lanlemex.viewer.utils.ImageDownloaderWrapper;
import net.lanlemex.viewer.utils.JournalViewerHelper;
import net.lanlemex.viewer.utils.Log;
import net.lanlemex.viewer.weeklyfootball.R;

/**
 * The reader: the current page fitted to the screen, a strip of page thumbnails below it and a
 * table of all pages that a tap on the page shows and hides.
 */
public class ActivityDisplayJournal extends AppCompatActivity {
    private static final String EXTRA_JOURNAL_ID = "journal_id";
    private static final String EXTRA_PAGE = "page";

    private Magazine magazine;
    private String journalPath;
    private ImageView pageView;
    private GridView tableView;

    /**
     * Opens the journal at the given page, or at the first when page is null.
     */
    public static Intent initActivity(Journal journal, Integer page) {
        // The page extra is always put, 0 when page is null, so the reader opens on a real index.
        return new Intent(MagazineApplication.getInstance(), ActivityDisplayJournal.class)
                .putExtra(EXTRA_JOURNAL_ID, journal.getId())
                .putExtra(EXTRA_PAGE, page == null ? 0 : page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_journal);

        // An intent without the id passes -1 to getJournalDirectory.
        File folder = LanlemexService.getInstance().getJournalDirectory(getIntent().getLongExtra(EXTRA_JOURNAL_ID, -1L));
        try {
            magazine = Magazine.read(folder);
        } catch (IOException | JSONException e) {
            // Any read or parse failure ends the activity before a view is wired. The code below
            // therefore may rely on magazine being set.
            Log.w(e);
            Toast.makeText(this, getString(R.string.toast_journal_download_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The path ends with the separator, so page file names are appended directly, as folder +
        // "/" + name.
        journalPath = folder.getPath() + File.separator;
        pageView = (ImageView) findViewById(R.id.journal_page_image_view);
        tableView = (GridView) findViewById(R.id.journal_table_grid_view);

        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the page flips the table between visible and gone.
                tableView.setVisibility(tableView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // The table and the thumbnail strip get the same page list, folder path and magazine, so a
        // table position and a strip position name the same page.
        tableView.setAdapter(new FragmentTableViewAdapter(this, magazine.getPages(), journalPath, magazine));
        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a page in the table hides the table first, so the chosen page can be
                // seen.
                tableView.setVisibility(View.GONE);
                showPage(position);
            }
        });

        // Every thumbnail is built once from the adapter and added to a plain LinearLayout. All
        // pages therefore get a view up front and none is recycled.
        LinearLayout strip = (LinearLayout) findViewById(R.id.journal_gallery_strip);
        CustomGalleryBottomAdapter galleryAdapter = new CustomGalleryBottomAdapter(this, magazine.getPages(), journalPath, magazine);
        for (int i = 0; i < galleryAdapter.getCount(); i++) {
            // The loop index is copied into a final local so each listener keeps its own page.
            final int position = i;
            // Passing null as the convert view makes the adapter create a new view for every page.
            View thumbnail = galleryAdapter.getView(i, null, strip);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(position);
                }
            });
            strip.addView(thumbnail);
        }

        showPage(getIntent().getIntExtra(EXTRA_PAGE, 0));
    }

    private void showPage(int position) {
        // position indexes the page list directly, so it must lie between 0 and the page count
        // minus one.
        Page page = magazine.getPages().get(position);
        Page.BackgroundType type = FragmentJournalViewBaseAdapter.getBackgroundType(magazine, page);
        String filename = journalPath + page.getBackgroundFilename(type);

        // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight and allocates no
        // pixels. This gives the size cheaply before the real decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, bounds);
        // A missing or undecodable file leaves the sizes at zero or -1. In that case the view is
        // cleared instead of fitted.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            pageView.setImageDrawable(null);
            return;
        }
        // Both landscape background types count as a landscape page. That choice is passed on as
        // the orientation to fit for.
        boolean landscapePage = type == Page.BackgroundType.LANDSCAPE || type == Page.BackgroundType.LANDSCAPE_2PPS_MODE;
        // The helper gets the page index, the file's size, the two-page mode, that orientation,
        // whether the magazine is landscape-only, and whether the background is the landscape
        // two-page one. Only the Size in first is used here. The Float in second is not read.
        Pair<Size, Float> fitted = JournalViewerHelper.getInscribedImageSize(position, new Size(bounds.outWidth, bounds.outHeight),
                page.is2PPSMode(),
                landscapePage ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT,
                magazine.hasLandscapeOrientation() && !magazine.hasPortraitOrientation(),
                type == Page.BackgroundType.LANDSCAPE_2PPS_MODE);
        // The view is resized to the fitted size before loading, so the bitmap, which is decoded
        // at that same size, fills it exactly.
        ViewGroup.LayoutParams layoutParams = pageView.getLayoutParams();
        layoutParams.width = fitted.first.width;
        layoutParams.height = fitted.first.height;
        pageView.setLayoutParams(layoutParams);
        // The file is read again there, this time decoded and scaled to the fitted width and
        // height.
        ImageDownloaderWrapper.loadFromFileSystemAndDisplay(filename, pageView, fitted.first.width, fitted.first.height);
    }
}
