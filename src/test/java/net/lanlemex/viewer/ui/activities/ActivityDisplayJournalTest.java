/*
 * Drives the journal reader activity in Robolectric with native graphics, so decoded page images
 * carry real pixels the tests can sample. One test downloads a journal from the stub server and
 * pages through it with the gallery strip and the table grid, telling pages apart by the centre
 * colour of the shown image. Another checks that a landscape page taller than the screen scrolls
 * to its bottom. A third writes its own magazine folder of coloured PNGs and checks which
 * background the table adapter picks for each orientation and two-page mode. centreColour and png
 * are the shared tools for reading and writing those colours.
 */
package net.lanlemex.viewer.ui.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;

import net.lanlemex.viewer.StubJournalServer;
import net.lanlemex.viewer.data.model.journal.Magazine;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.ui.adapters.FragmentTableViewAdapter;
import net.lanlemex.viewer.weeklyfootball.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDisplayJournalTest {

    /**
     * Samples the centre pixel of the shown drawable and masks off alpha, leaving 0xRRGGBB. The
     * cast throws if the drawable is not a BitmapDrawable.
     */
    private static int centreColour(ImageView imageView) {
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void opensADownloadedJournalAndBrowsesItsPages() throws Exception {
        Journal journal = StubJournalServer.storeCatalogue().get(2);
        StubJournalServer.download(journal);

        // setup() takes the activity through create, start and resume, so the views exist and are
        // laid out before they are looked up.
        ActivityDisplayJournal reader = Robolectric.buildActivity(ActivityDisplayJournal.class, ActivityDisplayJournal.initActivity(journal, null)).setup().get();
        ImageView page = (ImageView) reader.findViewById(R.id.journal_page_image_view);
        LinearLayout strip = (LinearLayout) reader.findViewById(R.id.journal_gallery_strip);
        GridView table = (GridView) reader.findViewById(R.id.journal_table_grid_view);
        // Each page of the stub journal is known by its centre colour: the first is 0x00838F, and
        // the checks below expect 0xF9A825 for the second and 0x5D4037 for the third.
        assertEquals(0x00838F, centreColour(page));
        assertEquals(3, strip.getChildCount());
        assertEquals(3, table.getAdapter().getCount());

        // Clicking the second strip thumbnail shows page two.
        strip.getChildAt(1).performClick();
        assertEquals(0xF9A825, centreColour(page));

        // Tapping the page reveals the table grid; 0 is View.VISIBLE.
        page.performClick();
        assertEquals(0, table.getVisibility());
        // The grid label at position 2 reads 3, so the shown page numbers are one-based.
        TextView number = (TextView) table.getAdapter().getView(2, null, table).findViewById(R.id.fragment_journal_table_view_grid_view_item_text_view);
        assertEquals("3", number.getText().toString());
        // An item click at position 2, id 2, shows the third page.
        table.performItemClick(null, 2, 2);
        assertEquals(0x5D4037, centreColour(page));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aLandscapePageTallerThanTheScreenScrollsToItsBottom() throws Exception {
        Journal journal = StubJournalServer.storeCatalogue().get(2);
        StubJournalServer.download(journal);

        ActivityDisplayJournal reader = Robolectric.buildActivity(ActivityDisplayJournal.class, ActivityDisplayJournal.initActivity(journal, 1)).setup().get();
        ImageView page = (ImageView) reader.findViewById(R.id.journal_page_image_view);
        // The ScrollView is the page image's grandparent in the layout.
        ScrollView scrollView = (ScrollView) page.getParent().getParent();
        // ScrollView clamps scrollTo to its largest offset, so asking for the full page height
        // lands exactly at the bottom.
        scrollView.scrollTo(0, page.getHeight());
        int[] pageAt = new int[2];
        int[] scrollViewAt = new int[2];
        page.getLocationInWindow(pageAt);
        scrollView.getLocationInWindow(scrollViewAt);
        // Both bottoms are compared in window coordinates: the scroll view's top plus its height
        // must equal the page's top plus its height.
        assertEquals(scrollViewAt[1] + scrollView.getHeight(), pageAt[1] + page.getHeight());
    }

    /**
     * Writes a 60 by 80 PNG filled with the colour. Alpha is forced to 0xFF so the pixel is
     * opaque, and lossless PNG keeps the colour exact.
     */
    private static void png(File file, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Reads the magazine in the folder, builds the table adapter over its pages with the folder
     * path plus a trailing slash, and returns each item's thumbnail centre colour in adapter
     * order.
     */
    private static int[] thumbnailColours(File folder) throws Exception {
        Magazine magazine = Magazine.read(folder);
        FragmentTableViewAdapter adapter = new FragmentTableViewAdapter(RuntimeEnvironment.getApplication(), magazine.getPages(), folder.getPath() + "/", magazine);
        int[] colours = new int[adapter.getCount()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = centreColour((ImageView) adapter.getView(i, null, null).findViewById(R.id.fragment_journal_table_view_grid_view_item_image_view));
        }
        return colours;
    }

    @Test
    public void pagesShowTheBackgroundOfTheOrientationAndMode() throws Exception {
        // Each background file gets its own colour, so the chosen file can be read back from a
        // thumbnail: p 0x110000, l 0x220000, p2 0x330000, l2 0x440000.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "magazine");
        folder.mkdirs();
        png(new File(folder, "p.png"), 0x110000);
        png(new File(folder, "l.png"), 0x220000);
        png(new File(folder, "p2.png"), 0x330000);
        png(new File(folder, "l2.png"), 0x440000);
        String page = "{\"PORTRAIT\": \"p.png\", \"LANDSCAPE\": \"l.png\", \"PORTRAIT_2PPS_MODE\": \"p2.png\", \"LANDSCAPE_2PPS_MODE\": \"l2.png\"}";
        // Both pages share the same four backgrounds, and only the second is flagged 2pps.
        String pages = "\"pages\": [{\"backgrounds\": " + page + "}, {\"2pps\": true, \"backgrounds\": " + page + "}]}";
        File pageFile = new File(folder, Magazine.PAGE_FILE);

        try (FileWriter writer = new FileWriter(pageFile)) {
            // This magazine allows landscape only.
            writer.write("{\"portrait\": false, \"landscape\": true, " + pages);
        }
        // In the default portrait configuration, a landscape-only magazine shows l.png on both
        // pages: 0x220000, or 2228224.
        assertEquals("[2228224, 2228224]", Arrays.toString(thumbnailColours(folder)));
        // Once the device is landscape, the 2pps page switches to l2.png, 0x440000 or 4456448,
        // while the other page keeps l.png.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("[2228224, 4456448]", Arrays.toString(thumbnailColours(folder)));

        try (FileWriter writer = new FileWriter(pageFile)) {
            writer.write("{\"portrait\": true, \"landscape\": false, " + pages);
        }
        // A portrait-only magazine, with the device still in landscape, shows p.png and p2.png:
        // 1114112 and 3342336.
        assertEquals("[1114112, 3342336]", Arrays.toString(thumbnailColours(folder)));
    }
}
