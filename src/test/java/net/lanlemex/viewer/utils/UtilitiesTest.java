/*
 * Robolectric tests for the static helpers in this package: dialling, string parsing, device
 * naming, connectivity, grouping journals, pruning views, fitting images and pages, bitmap
 * sampling and the landscape thumbnail grid. Each test calls the helper with the Robolectric
 * application or plain values and asserts the exact output, mostly as compact strings. Several
 * tests change global emulator state mid-test (Build fields, the active network, screen
 * qualifiers), and the later assertions in those tests depend on that change coming first.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * The Robolectric application, used both to call helpers and, through shadowOf, to read back
     * the activities they start.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Renders a Size as "WxH" so one assertion checks both dimensions, e.g. Size(800, 400) gives
     * "800x400".
     */
    private static String size(Size size) {
        return size.width + "x" + size.height;
    }

    /**
     * Only id, series and date vary; the title and archive name follow the id, e.g. id 1 gives
     * "Journal 1" and "1.zip".
     */
    private static Journal journal(long id, long series, String date) {
        return new Journal(id, "Journal " + id, null, id + ".zip", 0, date, series, null, false, false, null);
    }

    @Test
    public void dialsTheNumberOrSaysTheDeviceCannotCall() {
        // With the real context the helper is expected to start ACTION_DIAL carrying the tel: URI
        // unchanged.
        DialUtils.performCall(context, "tel:+441234567");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441234567", dial.getDataString());

        // The wrapper hides only the telephony service and delegates every other service, which
        // drives the helper into its cannot-call branch.
        DialUtils.performCall(new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.TELEPHONY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        }, "tel:+441234567");
        assertEquals("This device can't make calls", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the queue, and the first intent was already taken above,
        // so null shows this second call started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void stringRules() {
        assertTrue(StringUtilities.isEmailValid("reader@example.com"));
        // Trailing text makes it fail, so the whole string must be an address.
        assertFalse(StringUtilities.isEmailValid("reader@example.com and more"));
        Calendar calendar = Calendar.getInstance();
        // 12:30 is read as hour 12 of the day; Calendar.JUNE is month 5 because months count from
        // zero.
        calendar.setTime(StringUtilities.getDateFromString("2025-06-15 12:30:00"));
        assertEquals(2025, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, calendar.get(Calendar.MONTH));
        assertEquals(12, calendar.get(Calendar.HOUR_OF_DAY));
        // A dotted date is not the expected pattern and gives null rather than an exception.
        assertNull(StringUtilities.getDateFromString("15.06.2025"));
        // Each single quote is doubled and the whole is wrapped in quotes: O'Neil becomes
        // 'O''Neil'.
        assertEquals("'O''Neil'", StringUtilities.getStringForQuery("O'Neil"));
    }

    @Test
    public void deviceNameCapitalisesTheMakerAndAvoidsRepeatingIt() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900");
        assertEquals("Samsung SM-G900", DeviceUtils.getDeviceName());
        // The model already begins with the maker, so the model alone is expected.
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("HTC One");
        assertEquals("HTC One", DeviceUtils.getDeviceName());
    }

    @Test
    public void networkRules() {
        // CRLF becomes a newline, and a newline is added after the last line too.
        assertEquals("first\nsecond\n", NetworkUtils.streamToString(new ByteArrayInputStream("first\r\nsecond".getBytes())));
        // Robolectric starts with a connected active network; setting it to null below makes the
        // same call report no connection.
        assertTrue(NetworkUtils.hasConnection());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.hasConnection());
        // offline, the unreachable address is never pinged
        assertTrue(NetworkUtils.noConnection(context, "http://localhost:1/"));
    }

    @Test
    public void groupsJournalsBySeriesOrderAndByYearNewestFirst() {
        Journal first = journal(1, 2, "2026-12-01 10:00:00");
        Journal second = journal(2, 9, "2026-11-01 10:00:00");
        Journal third = journal(3, -1, "2024-06-15 10:00:00");
        Journal fourth = journal(4, 1, "2025-06-15 10:00:00");
        List<Series> series = Arrays.asList(new Series(1, "One"), new Series(2, "Two"), new Series(3, "Three"));

        Pair<List<Journal>, HashMap<Long, List<Journal>>> groups = CollectionUtilities.sortedJournalGroups(Arrays.asList(first, second, third, fourth), series);
        // Series follow the list order 1, 2, 3, and series 3 appears with an empty group; series
        // 9, which is not in the list, comes next, and -1 comes last.
        assertEquals("{1=[4], 2=[1], 3=[], 9=[2], -1=[3]}", ids(groups.second));
        // Years run newest first whatever the input order; within 2026, journal 1 (December) comes
        // before journal 2 (November).
        assertEquals("{2026=[1, 2], 2025=[4], 2024=[3]}", ids(CollectionUtilities.sortedDateJournalGroups(Arrays.asList(third, first, fourth, second))));

        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 2);
        // Two keys map to 2, and "b", the first inserted, is expected.
        assertEquals("b", CollectionUtilities.getKeyByValue(map, 2));
        assertNull(CollectionUtilities.getKeyByValue(map, 3));
    }

    /**
     * Prints groups as "{key=[id, id], ...}" in the map's key order, with an empty group as "[]".
     * The expected strings therefore fix that order.
     */
    private static String ids(HashMap<Long, List<Journal>> groups) {
        StringBuilder text = new StringBuilder();
        for (Long key : groups.keySet()) {
            StringBuilder group = new StringBuilder();
            for (Journal journal : groups.get(key)) {
                group.append(group.length() == 0 ? "" : ", ").append(journal.getId());
            }
            text.append(text.length() == 0 ? "{" : ", ").append(key).append("=[").append(group).append("]");
        }
        return text.append("}").toString();
    }

    @Test
    public void removesEveryChildButTheKeptOne() {
        FrameLayout parent = new FrameLayout(context);
        View kept = new View(context);
        // Only this child gets an id; the other two keep View.NO_ID and must go.
        kept.setId(42);
        parent.addView(new View(context));
        parent.addView(kept);
        parent.addView(new View(context));
        ViewUtil.removeAllChildViewsExceptId(parent, 42);
        assertEquals(1, parent.getChildCount());
        assertEquals(kept, parent.getChildAt(0));
    }

    @Test
    public void fitsImagesIntoTheirTargets() {
        // The first case is width-bound: 800/1000 scales 1000x500 to 800x400. 500x1000 already
        // meets the height 1000 and stays. In landscape, 800/1000 turns 500x1000 into 400x800, and
        // 1000x500 already meets the width.
        assertEquals("800x400", size(TransformationUtil.getInscribedImageSizePortrait(new Size(1000, 500), new Size(800, 1000))));
        assertEquals("500x1000", size(TransformationUtil.getInscribedImageSizePortrait(new Size(500, 1000), new Size(800, 1000))));
        assertEquals("400x800", size(TransformationUtil.getInscribedImageSizeLandscape(new Size(500, 1000), new Size(1000, 800))));
        assertEquals("1000x500", size(TransformationUtil.getInscribedImageSizeLandscape(new Size(1000, 500), new Size(1000, 800))));
    }

    @Test
    public void fitsJournalPagesToTheScreen() {
        // the default screen is 320x470 px
        Pair<Size, Float> fitted = JournalViewerHelper.getInscribedImageSize(0, new Size(700, 1004), false, Configuration.ORIENTATION_PORTRAIT, false, false);
        // The expected numbers match a width of 320 × 700/768 ≈ 291.7 and a height of 1004 ×
        // 291/700 ≈ 417.4.
        assertEquals("291x417", size(fitted.first));
        assertEquals(700f / 768f, fitted.second, 0.0001f);
        // With the third flag the page takes the full width of 320, and 1004 × 320/700 ≈ 459 still
        // fits in 470. A 500x1000 page at width 320 would be 640 high, so it is fitted to 470, and
        // 500 × 470/1000 = 235.
        assertEquals("320x459", size(JournalViewerHelper.getInscribedImageSize(0, new Size(700, 1004), true, Configuration.ORIENTATION_PORTRAIT, false, false).first));
        // taller than the screen: refitted to its height
        assertEquals("235x470", size(JournalViewerHelper.getInscribedImageSize(0, new Size(500, 1000), true, Configuration.ORIENTATION_PORTRAIT, false, false).first));
        // Switches the emulated screen to landscape, so the call below fits against a height of
        // 320: 1024 × 320/734 ≈ 446.4.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("446x320", size(JournalViewerHelper.getInscribedImageSize(0, new Size(1024, 734), false, Configuration.ORIENTATION_LANDSCAPE, true, false).first));
    }

    @Test
    public void decodesPagesAtTheLargestPowerOfTwoThatKeepsTheRequiredSize() {
        // 2048x1536 halved twice is exactly 512x384, so 4. At 2047 a factor of 4 gives 511.75,
        // below 512, so only 2 is kept.
        assertEquals(4, BitmapUtil.calculateInSampleSize(2048, 1536, 512, 384));
        assertEquals(2, BitmapUtil.calculateInSampleSize(2047, 1536, 512, 384));
        // Negative source dimensions give 1, meaning no downsampling.
        assertEquals(1, BitmapUtil.calculateInSampleSize(-1, -1, 120, 160));
    }

    @Test
    public void landscapeGridTakesTheLargestThumbnailThatFits() {
        // Each call reads the screen qualifiers set just before it, so the order of these steps
        // matters.
        JournalThumbnailUtil.ThumbnailInfo info = JournalThumbnailUtil.calculateColumnsCountForBottomAdapterLandscape();
        assertEquals("200x281 1", size(info.getSize()) + " " + info.getColumnCount());
        RuntimeEnvironment.setQualifiers("w1380dp-h800dp-land-mdpi");
        info = JournalThumbnailUtil.calculateColumnsCountForBottomAdapterLandscape();
        // On the wider screen the thumbnail doubles to 400x562 (2 × 200, 2 × 281) and three
        // columns fit.
        assertEquals("400x562 3", size(info.getSize()) + " " + info.getColumnCount());
        RuntimeEnvironment.setQualifiers("w740dp-h500dp-land-mdpi");
        info = JournalThumbnailUtil.calculateColumnsCountForBottomAdapterLandscape();
        // On this screen the size stays 200x281, but three columns are expected instead of one.
        assertEquals("200x281 3", size(info.getSize()) + " " + info.getColumnCount());
    }
}
