/*
 * Pages through journals one at a time in landscape, where each page has a centre layout plus left
 * and right side layouts, and only one of the three is shown. The page at currentPosition shows
 * its centre, later pages show their right side and earlier pages their left side. Each side is
 * drawn with a smaller thumbnail, a caption and, for some download statuses, a fade.
 * instantiateItem stores each page and its three layouts in sparse arrays by position.
 * onPageSelected, updateItems and updateItemProgress redraw the current page and its two
 * neighbours from those arrays, and onPageScrolled enlarges the neighbouring page toward centre
 * size during a swipe.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.Collections;
import java.util.List;

import net.lanlemex.viewer.BuildConfiguration;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.service.ProgressHelper;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;
import net.lanlemex.viewer.utils.ImageDownloaderWrapper;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.utils.ViewHolder;
import net.lanlemex.viewer.weeklyfootball.R;

public class JournalsViewLandscapeAdapter extends PagerAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final JournalsViewAdapterHelper helper;

    private List<Journal> journals = Collections.emptyList();
    private JournalsViewAdapterCallback callback;

    /**
     * Filled by instantiateItem, keyed by page position, and read by the drawing and scaling
     * methods; a position instantiated again overwrites its entries.
     */
    private SparseArray<LinearLayout> sparseArrayLinearSideLeft = new SparseArray<>();
    private SparseArray<LinearLayout> sparseArrayLinearSideRight = new SparseArray<>();
    private SparseArray<RelativeLayout> sparseArrayRelativeCenter = new SparseArray<>();
    private SparseArray<ViewGroup> sparseArrayViewGroups = new SparseArray<>();

    /**
     * The page index that gets the first-run right-side drawing in instantiateItem.
     */
    private static final int ANIMATION_MAX_POSITION_OFFSET = 1;
    /**
     * performScaling multiplies the maximum scale by the offset plus ANIMATION_OFFSET while the
     * offset is below ANIMATION_DISTANCE, and uses the maximum from there on.
     */
    private static final float ANIMATION_OFFSET = 0.7f;
    private static final float ANIMATION_DISTANCE = 0.3f;
    /**
     * First element of the array from calculateMaxScale, read once when the class is loaded;
     * onPageScrolled uses it to multiply the side width and height.
     */
    private static final float MAX_SCALE_FACTOR = JournalThumbnailUtil.getInstance().calculateMaxScale()[0];
    private JournalThumbnailUtil.ThumbnailInfo thumbnailInfo;
    private Size thumbnailSizeSide;

    private boolean firstRun = true;

    /**
     * Zero until onPageSelected runs; drawViewsDependsOnPosition compares every position against
     * it.
     */
    private int currentPosition;

    public JournalsViewLandscapeAdapter(Context context, JournalsViewAdapterCallback callback) {
        this.context = context;

        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Side thumbnail size, used for side thumbnail URLs and as the base of the scale computed
        // in onPageScrolled.
        thumbnailSizeSide = JournalThumbnailUtil.getInstance().calculateSizeForTopAdapterLandscapeForSide().getSize();
        this.callback = callback;
        thumbnailInfo = JournalThumbnailUtil.getInstance().calculateSizeForAdapterLandscape();

        // Built with true where the bottom adapter passes false.
        helper = new JournalsViewAdapterHelper(context, callback, thumbnailInfo, true);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // A new view is inflated for every page, with its centre visible and its right side
        // hidden; the helper binds it after its layouts are stored.
        ViewGroup newView = (ViewGroup) layoutInflater.inflate(
                R.layout.journals_view_adapter_item_top_land, collection, false);

        final Journal journal = journals.get(position);

        RelativeLayout relativeLayoutCenter = ViewHolder.get(newView, R.id.journals_view_adapter_item_relative_center);
        relativeLayoutCenter.setVisibility(View.VISIBLE);
        sparseArrayRelativeCenter.put(position, relativeLayoutCenter);
        LinearLayout linearLayoutSideLeft = ViewHolder.get(newView, R.id.journals_view_adapter_item_side_left_linear);
        sparseArrayLinearSideLeft.put(position, linearLayoutSideLeft);
        LinearLayout linearLayoutSideRight = ViewHolder.get(newView, R.id.journals_view_adapter_item_side_right_linear);
        linearLayoutSideRight.setVisibility(View.GONE);
        sparseArrayLinearSideRight.put(position, linearLayoutSideRight);

        helper.runBaseGetViewMethod(position, newView, journal);

        sparseArrayViewGroups.put(position, newView);

        collection.addView(newView);

        // Before any page is selected, currentPosition is 0 and page 1 is its right neighbour, so
        // that page is shown as a right-side preview. firstRun makes this happen once; after that,
        // drawViewsDependsOnPosition handles side drawing.
        if (firstRun) {
            if (position == ANIMATION_MAX_POSITION_OFFSET) {
                relativeLayoutCenter.setVisibility(View.GONE);
                linearLayoutSideRight.setVisibility(View.VISIBLE);
                drawNewView(position, journal, R.id.journals_view_adapter_item_image_view_side_right, R.id.journals_view_adapter_item_text_view_side_right, R.id.journals_view_adapter_item_linear_layout_fade_side_right);
                firstRun = false;
            }
        }

        return newView;
    }

    /**
     * On a status change the pager is refreshed and the current page and both neighbours are
     * redrawn with the new status. In the Viewer app type a progress equal to MAX_PROGRESS is not
     * forwarded to the helper; other app types forward every value.
     */
    public void updateItemProgress(final long id, final int downloadProgress, final short magazineStatus) {
        for (Journal journal : journals) {
            if (journal.getId() == id) {

                if (journal.getId() == id) {
                    if (journal.getDownloadStatus() != magazineStatus) {
                        journal.setDownloadStatus(magazineStatus);
                        this.notifyDataSetChanged();
                        drawViewsDependsOnPosition(currentPosition);
                        drawViewsDependsOnPosition(currentPosition - 1);
                        drawViewsDependsOnPosition(currentPosition + 1);
                    }


                    if (BuildConfiguration.appType == BuildConfiguration.AppType.Viewer) {
                        if (downloadProgress != ProgressHelper.MAX_PROGRESS) {
                            helper.updateDownloadProgress((int) id, downloadProgress, magazineStatus);
                        }
                    } else {
                        helper.updateDownloadProgress((int) id, downloadProgress, magazineStatus);
                    }

                    break;
                }
            }
        }
    }

    public void updateItems(List<Journal> newData) {
        this.journals = newData;
        // notifyDataSetChanged comes first; the redraw then uses whatever views the sparse arrays
        // hold for the three positions around currentPosition.
        this.notifyDataSetChanged();
        drawViewsDependsOnPosition(currentPosition);
        drawViewsDependsOnPosition(currentPosition - 1);
        drawViewsDependsOnPosition(currentPosition + 1);
    }

    public void clear() {
        journals.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return journals.size();
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((ViewGroup) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so it
        // destroys the pages and instantiates them again with the current list.
        return POSITION_NONE;
    }

    /**
     * Called by the owner of the pager. currentPosition must be set before the redraw because
     * drawViewsDependsOnPosition chooses centre or side by comparing against it. The selected
     * page's scale goes back to 1, undoing any enlargement from onPageScrolled.
     */
    public void onPageSelected(int position) {
        currentPosition = position;
        drawViewsDependsOnPosition(position);
        drawViewsDependsOnPosition(position - 1);
        drawViewsDependsOnPosition(position + 1);

        ViewGroup viewGroupCenter = sparseArrayViewGroups.get(position);
        if (viewGroupCenter != null) {
            ViewHelper.setScaleX(viewGroupCenter, 1);
            ViewHelper.setScaleY(viewGroupCenter, 1);
        }
    }

    private void drawViewsDependsOnPosition(int position) {
        // Positions outside the list are skipped, so callers can pass position - 1 on the first
        // page and position + 1 on the last. Example with currentPosition 3: page 3 shows its
        // centre, page 4 its right side and page 2 its left side.
        if (position >= 0 && position <= journals.size() - 1) {
            RelativeLayout relativeLayoutCenter = sparseArrayRelativeCenter.get(position);
            LinearLayout linearLayoutSideLeft = sparseArrayLinearSideLeft.get(position);
            LinearLayout linearLayoutSideRight = sparseArrayLinearSideRight.get(position);

            if (currentPosition == position) {
                if (relativeLayoutCenter != null) {
                    relativeLayoutCenter.setVisibility(View.VISIBLE);
                }
                if (linearLayoutSideLeft != null) {
                    linearLayoutSideLeft.setVisibility(View.GONE);
                }
                if (linearLayoutSideRight != null) {
                    linearLayoutSideRight.setVisibility(View.GONE);
                }
            } else if (position > currentPosition) {
                Journal journal = journals.get(position);
                if (journal != null) {
                    if (relativeLayoutCenter != null) {
                        relativeLayoutCenter.setVisibility(View.GONE);
                    }
                    if (linearLayoutSideLeft != null) {
                        linearLayoutSideLeft.setVisibility(View.GONE);
                    }
                    if (linearLayoutSideRight != null) {
                        linearLayoutSideRight.setVisibility(View.VISIBLE);
                    }
                    drawNewView(position, journal, R.id.journals_view_adapter_item_image_view_side_right, R.id.journals_view_adapter_item_text_view_side_right, R.id.journals_view_adapter_item_linear_layout_fade_side_right);
                }
            } else {
                Journal journal = journals.get(position);
                if (journal != null) {
                    if (relativeLayoutCenter != null) {
                        relativeLayoutCenter.setVisibility(View.GONE);
                    }
                    if (linearLayoutSideLeft != null) {
                        linearLayoutSideLeft.setVisibility(View.VISIBLE);
                    }
                    if (linearLayoutSideRight != null) {
                        linearLayoutSideRight.setVisibility(View.GONE);
                    }

                    drawNewView(position, journal, R.id.journals_view_adapter_item_image_view_side_left, R.id.journals_view_adapter_item_text_view_side_left, R.id.journals_view_adapter_item_linear_layout_fade_side_left);
                }
            }
        }
    }

    /**
     * Fills one side of the cached page at position using the given image, caption and fade view
     * ids; nothing happens if that page has not been instantiated.
     */
    private void drawNewView(int position, Journal journal, int img, int text, int fade) {
        ViewGroup viewSide = sparseArrayViewGroups.get(position);
        if (viewSide != null) {
            ImageView imageViewSide = ViewHolder.get(viewSide, img);
            String thumbUrl = JournalThumbnailUtil.getThumbnailUrl(context, thumbnailSizeSide, journal);
            ImageDownloaderWrapper.loadFromNetworkAndDisplay(thumbUrl, imageViewSide);
            TextView textViewSide = ViewHolder.get(viewSide, text);
            textViewSide.setText(journal.getCaption());

            LinearLayout linearLayoutFadeSide = (LinearLayout) viewSide.findViewById(fade);
            // Statuses 1, 2 and 3 show the fade overlay; any other status leaves its background
            // and visibility as they were.
            switch (journal.getDownloadStatus()) {
                case 1:
                case 2:
                case 3:
                    linearLayoutFadeSide.setBackgroundResource(R.color.journals_view_adapter_item_download_fade);
                    linearLayoutFadeSide.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    public void onPageScrolled(int position, float positionOffset) {

        // The maximum scale is the centre thumbnail size divided by the side size times
        // MAX_SCALE_FACTOR. For example, a centre width of 600, a side width of 200 and a factor
        // of 1.5 give 600 / 300 = 2.0.
        float maxScaleX = (float) thumbnailInfo.getSize().width
                / ((float) thumbnailSizeSide.width * MAX_SCALE_FACTOR);
        float maxScaleY = (float) thumbnailInfo.getSize().height
                / ((float) thumbnailSizeSide.height * MAX_SCALE_FACTOR);

        // A zero offset scales nothing. When currentPosition is at or before position, the swipe
        // brings page position + 1 in from the right; otherwise page position is the one coming in
        // from the left.
        if (positionOffset > 0) {
            if (currentPosition <= position) {
                ViewGroup viewRight = sparseArrayViewGroups.get(position + 1);
                if (viewRight != null) {
                    performScalingRight(viewRight, positionOffset, maxScaleX,
                            maxScaleY);
                }
            } else {
                ViewGroup viewLeft = sparseArrayViewGroups.get(position);
                if (viewLeft != null) {
                    performScalingLeft(viewLeft, positionOffset, maxScaleX,
                            maxScaleY);
                }
            }

        }
    }

    private void performScalingLeft(View view, float positionOffset,
                                    float maxX, float maxY) {
        performScaling(view, positionOffset, maxX, maxY, true);
    }

    private void performScalingRight(View view, float positionOffset,
                                     float maxX, float maxY) {
        performScaling(view, positionOffset, maxX, maxY, false);
    }

    private void performScaling(View view, float positionOffset, float maxX,
                                float maxY, boolean isLeft) {
        if (isLeft) {
            // For the left page the offset is inverted so that it grows as that page comes into
            // view: 0.9 becomes 0.1.
            positionOffset = 1 - positionOffset;
        }

        Log.e("123", "positionOffset - " + positionOffset);

        float scaleX = maxX;
        float scaleY = maxY;

        // With maxX 2.0, an offset of 0.1 gives 2.0 * 0.8 = 1.6, and any offset of 0.3 or more
        // gives 2.0.
        if (positionOffset < ANIMATION_DISTANCE) {
            scaleX = maxX * (positionOffset + ANIMATION_OFFSET);
            scaleY = maxY * (positionOffset + ANIMATION_OFFSET);
        }

        Log.e("123", "maxXScale - " + maxX);
        Log.e("123", "maxYScale - " + maxY);

        Log.e("123", "scaleX - " + scaleX);
        Log.e("123", "scaleY - " + scaleY);

        // Scales of 1 or less reset the page to its normal size, so a page is never shrunk; the
        // getScaleX check avoids setting 1 again.
        if (scaleX > 1) {
            ViewHelper.setScaleX(view, scaleX);
        } else {
            if (ViewHelper.getScaleX(view) != 1) {
                ViewHelper.setScaleX(view, 1);
            }
        }

        if (scaleY > 1) {
            ViewHelper.setScaleY(view, scaleY);
        } else {
            if (ViewHelper.getScaleY(view) != 1) {
                ViewHelper.setScaleY(view, 1);
            }
        }
    }
}
