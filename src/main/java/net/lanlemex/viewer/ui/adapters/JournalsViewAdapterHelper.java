/*
 * Binds one journal's data onto a list or grid item view and keeps per-journal references so that
 * download progress can later be drawn onto that item. Both bind methods, one for a flat list and
 * one for grouped lists, run the same steps: optional equal-height sizing in multi-column bottom
 * mode, then caption and thumbnail, the size or progress label, and a switch on the download
 * status that sets buttons, click handlers and the progress overlay. Each bind records the item's
 * overlay, progress button, image size and archive size in sparse maps keyed by the journal id
 * cast to int. updateDownloadProgress later reads those maps to shrink the overlay and rewrite the
 * progress text, while button clicks reach the callback with the action stored in the button's
 * tag. In multi-column bottom mode, setMaxTextViewHeight must supply the text height data before
 * any bind.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.lanlemex.viewer.BuildConfiguration;
import net.lanlemex.viewer.ServerConfiguration;
import net.lanlemex.viewer.data.model.RecyclerObject;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.service.ProgressHelper;
import net.lanlemex.viewer.utils.ImageDownloaderWrapper;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.utils.ServerUtils;
import net.lanlemex.viewer.utils.StringUtilities;
import net.lanlemex.viewer.utils.ViewHolder;
import net.lanlemex.viewer.weeklyfootball.R;

/**
 * Class which responsible for displaying columns of journal
 * (i.e. thumbnail, text, buttons, etc.) in top adapters.
 */
public class JournalsViewAdapterHelper {

    /**
     * Number of layout passes counted per journal id before a thumbnail's layout listener removes
     * itself. The counter starts at 0, so a listener records sizes on six passes and removes
     * itself on the sixth.
     */
    private static final int THRESHOLD_UNREGISTER_MAGIC_VALUE = 5;

    /**
     * Context
     */
    private Context context;

    /**
     * Callback to handle journals view actions
     */
    private JournalsViewAdapterCallback callback;

    /**
     * Thumbnail info
     */
    private JournalThumbnailUtil.ThumbnailInfo thumbnailInfo;

    /**
     * Is landscape mode
     */
    private boolean isLandscapeMode;

    /**
     * Is bottom adapter mode
     */
    private boolean bottomAdapterMode;

    /**
     * Is bottom adapter mode landscape
     */
    private boolean bottomAdapterModeLandscape;

    //<-----------------------------------------------------------Mappings
    /**
     * progress bar mapper
     */
    private SparseArray<LinearLayout> arrayLinearLayoutProgress;
    /**
     * progress button mapper
     */
    private SparseArray<Button> arrayButtonProgress;
    /**
     * download progress mapper
     */
    private SparseIntArray arrayDownloadProgress;
    /**
     * Journal width
     */
    private SparseArray<Integer> arrayLayoutWidth;
    /**
     * Journal height
     */
    private SparseArray<Integer> arrayLayoutHeight;
    /**
     * Journal unregister layout listeners
     */
    private SparseIntArray arrayGlobalLayoutUnregister;
    /**
     * Journal sizes
     */
    private SparseIntArray journalSizes;

    /**
     * Download step
     */
    private float downloadStep;
    //----------------------------------------------------------->

    //<-----------------------------------------------------------Bottom adapter vars
    private int maxAppliedHeightBottom;

    /**
     * Height list
     */
    private ArrayList<Integer> heightList;

    /**
     * Map object
     */
    private HashMap<Journal, Integer> mapObject;

    /**
     * Max text view height from left list
     */
    private int maxTextViewHeight;
    //----------------------------------------------------------->

    /**
     * Constructor
     */
    public JournalsViewAdapterHelper(Context context,
                              JournalsViewAdapterCallback callback,
                              JournalThumbnailUtil.ThumbnailInfo thumbnailInfo,
                              boolean isLandscapeMode) {
        // Bottom mode stays off until applyBottomAdapterMode is called. These flags steer
        // new-label visibility, item height and overlay placement.
        this.bottomAdapterMode = false;
        this.bottomAdapterModeLandscape = false;

        // Every map below is keyed by the journal id cast to int and is filled during binding.
        // updateDownloadProgress looks views and sizes up here, so it can only change journals
        // that were bound at least once.
        this.arrayLinearLayoutProgress = new SparseArray<>();
        this.arrayButtonProgress = new SparseArray<>();
        this.arrayDownloadProgress = new SparseIntArray();
        this.arrayLayoutWidth = new SparseArray<>();
        this.arrayLayoutHeight = new SparseArray<>();
        this.arrayGlobalLayoutUnregister = new SparseIntArray();
        this.journalSizes = new SparseIntArray();

        this.maxAppliedHeightBottom = 0;
        this.maxTextViewHeight = 0;

        // thumbnailInfo can be replaced later through setThumbnailInfo; each bind reads its size
        // and URL data afresh.
        this.context = context;
        this.callback = callback;
        this.thumbnailInfo = thumbnailInfo;
        this.isLandscapeMode = isLandscapeMode;
    }

    /**
     * Apply bottom adapter mode for journals view
     */
    public void applyBottomAdapterMode(boolean bottomAdapterModeLandscape) {
        // Turns bottom mode on, and nothing here turns it off again. The landscape flag only
        // decides whether the new label stays visible on the first item.
        this.bottomAdapterMode = true;
        this.bottomAdapterModeLandscape = bottomAdapterModeLandscape;
    }

    /**
     * Set thumbnail info
     *
     * @param thumbnailInfo thumb info
     */
    public void setThumbnailInfo(JournalThumbnailUtil.ThumbnailInfo thumbnailInfo) {
        // Affects only later binds. Sizes already stored per journal keep their values until the
        // next layout pass of that item replaces them.
        this.thumbnailInfo = thumbnailInfo;
    }

    /**
     * Set max text view height
     *
     * @param textViewHeightObjects text view height object array
     */
    public void setMaxTextViewHeight(Object[] textViewHeightObjects) {
        // Expects three entries: index 0 whose text parses as an int, index 1 a map from journal
        // to its index in the height list, and index 2 the list of text heights. A non-numeric
        // first entry throws NumberFormatException, and an entry of the wrong collection type
        // throws ClassCastException.
        this.maxTextViewHeight = Integer.parseInt(textViewHeightObjects[0].toString());
        this.mapObject = (HashMap<Journal, Integer>) textViewHeightObjects[1];
        this.heightList = (ArrayList<Integer>) textViewHeightObjects[2];
    }

    /**
     * Base get view method
     *
     * @param position position
     * @param view view to display in
     * @param journal journal object
     */
    public void runBaseGetViewMethod(int position,
                                     View view,
                                     Journal journal) {
        TextView textView = ViewHolder.get(view, R.id.journals_view_adapter_item_text_view);
        // Bottom mode - set computed height to journal item when there are several columns
        int numColumns = context.getResources().getInteger(R.integer.fragment_bottom_journal_list_num_columns);
        // Multi-column bottom mode gives every item a fixed height. That height is the thumbnail
        // height plus its margins and the button height, plus the larger text height of the item
        // and its row partner, so both cells of a row line up. The journal must be a key in
        // mapObject, or the unboxing below throws.
        if (this.bottomAdapterMode && numColumns > 1) {
            int appliedHeightBottom = 0;

            appliedHeightBottom += this.thumbnailInfo.getSize().height;
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_thumbnail_margin_top);
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_button_min_height);
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_button_top_margin);
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_padding_top);
            int currentIndex = this.mapObject.get(journal);
            int curInt = this.heightList.get(currentIndex);
            // Even indices pair with the next entry and odd indices with the previous one. For
            // heights [40, 60, 50], index 0 and index 1 both get 60. Index 2 has no next entry, so
            // it is compared with 0 and keeps 50. The result overwrites the shared
            // maxTextViewHeight field.
            if (currentIndex % 2 == 0) {
                int nextInt = (currentIndex + 1 == this.heightList.size()) ? 0 : this.heightList.get(currentIndex + 1);
                maxTextViewHeight = Math.max(curInt, nextInt);
            } else {
                int prevInt = (currentIndex - 1 >= 0) ? this.heightList.get(currentIndex - 1) : 0;
                maxTextViewHeight = Math.max(curInt, prevInt);
            }
            appliedHeightBottom += maxTextViewHeight;
            // The item and its text view both get fixed heights, so both captions in a row take
            // the same space.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = appliedHeightBottom;
            view.setLayoutParams(layoutParams);
            textView.setHeight(maxTextViewHeight);
        }

        textView.setText(journal.getCaption());

        final ImageView imageView = ViewHolder.get(view, R.id.journals_view_adapter_item_image_view);
        final ImageView imageViewNewLabel = ViewHolder.get(view, R.id.journals_view_adapter_item_image_view_new_label);
        // The stored size is seeded with the thumbnail size only the first time this id is seen,
        // so the overlay can be sized before the image view has been laid out. Later layout passes
        // replace it with the measured size.
        if (this.arrayLayoutWidth.get((int) journal.getId()) == null) {
            this.arrayLayoutWidth.put((int) journal.getId(), this.thumbnailInfo.getSize().width);
        }
        if (this.arrayLayoutHeight.get((int) journal.getId()) == null) {
            this.arrayLayoutHeight.put((int) journal.getId(), this.thumbnailInfo.getSize().height);
        }

        // The URL is built from the current thumbnail size, so a changed ThumbnailInfo changes the
        // URL on the next bind.
        final String imageUrl = JournalThumbnailUtil.getThumbnailUrl(this.context, this.thumbnailInfo.getSize(), journal);
        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        // A new listener is added on every bind. Each pass records the measured width and height
        // for this id and recomputes downloadStep from this image's width. downloadStep is one
        // field shared by all journals, so the last item laid out sets it. The pass counter is per
        // id and never reset, so once it reaches the threshold, listeners added by later binds of
        // the same id remove themselves on their first pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JournalsViewAdapterHelper.this.downloadStep = imageView.getWidth() / (float) ProgressHelper.MAX_PROGRESS;
                JournalsViewAdapterHelper.this.arrayLayoutWidth.put((int) journal.getId(), imageView.getWidth());
                JournalsViewAdapterHelper.this.arrayLayoutHeight.put((int) journal.getId(), imageView.getHeight());

                ViewTreeObserver layoutObserver = imageView.getViewTreeObserver();

                if (JournalsViewAdapterHelper.this.arrayGlobalLayoutUnregister.get((int) journal.getId()) == THRESHOLD_UNREGISTER_MAGIC_VALUE) {
                    // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean) on; older
                    // releases only offer the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        layoutObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        layoutObserver.removeGlobalOnLayoutListener(this);
                    }
                } else {
                    int val = JournalsViewAdapterHelper.this.arrayGlobalLayoutUnregister.get((int) journal.getId());
                    JournalsViewAdapterHelper.this.arrayGlobalLayoutUnregister.put((int) journal.getId(), ++val);
                }
            }
        });

        ImageDownloaderWrapper.loadFromNetworkAndDisplay(imageUrl, imageView, this.thumbnailInfo.getResId(), null);

        final Button buttonSize = (Button) view.findViewById(R.id.journals_view_adapter_item_button_size);
        final Button buttonProgress = (Button) view.findViewById(R.id.journals_view_adapter_item_button_progress);

        // At position 0 the first button registered for this id is kept and later ones are
        // ignored. At any other position the newest button replaces it. updateDownloadProgress
        // writes progress text into whichever button is registered.
        if (position == 0) {
            if (this.arrayButtonProgress.get((int) journal.getId()) == null) {
                this.arrayButtonProgress.put((int) journal.getId(), buttonProgress);
            }
        } else {
            this.arrayButtonProgress.put((int) journal.getId(), buttonProgress);
        }

        // The new label shows only on the item at position 0, and only when the server
        // configuration enables it. In bottom mode it is hidden again unless landscape bottom mode
        // and the landscape grid setting are both on.
        if (position == 0 && ServerConfiguration.getInstance().showNewLabel()) {
            imageViewNewLabel.setVisibility(View.VISIBLE);
            if (this.bottomAdapterModeLandscape && ServerConfiguration.getInstance().useGridViewForLandscape()) {
                imageViewNewLabel.setVisibility(View.VISIBLE);
            } else if (this.bottomAdapterMode) {
                imageViewNewLabel.setVisibility(View.GONE);
            }
        } else {
            imageViewNewLabel.setVisibility(View.GONE);
        }

        // The archive size in bytes is converted to megabytes (1024 x 1024), rounded half up and
        // kept at 1 or more. For example, 2,621,440 bytes is 2.5 and becomes 3, while 300,000
        // bytes is about 0.29, rounds to 0 and is raised to 1. The value feeds the
        // downloaded-of-total progress text.
        int journalSize = (int) (journal.getArchiveSize() / 1024.0 / 1024.0 + 0.5);
        if (journalSize == 0) {
            journalSize = 1;
        }
        this.journalSizes.put((int) journal.getId(), journalSize);
        // The size button starts out shown. Status 1 gets the queue text; -2, -1 and 5 get a blank
        // label; 3 and 4 get the unpacking text. Any other status swaps in the progress button
        // instead.
        buttonProgress.setVisibility(View.GONE);
        buttonSize.setVisibility(View.VISIBLE);
        if (journal.getDownloadStatus() == 1) {
            buttonSize.setText(R.string.journals_view_adapter_queue);
        } else if (journal.getDownloadStatus() == -2 ||
                journal.getDownloadStatus() == 5 ||
                journal.getDownloadStatus() == -1) {
            buttonSize.setText(" ");
        } else if (journal.getDownloadStatus() == 3 || journal.getDownloadStatus() == 4) {
            buttonSize.setText(R.string.journals_view_adapter_unpacking);
        } else {
            buttonProgress.setVisibility(View.VISIBLE);
            buttonSize.setVisibility(View.GONE);
        }

        final LinearLayout linearLayoutDownloadProgress = ViewHolder.get(view, R.id.journals_view_adapter_item_linear_layout);
        // Same registration rule as the progress button: position 0 keeps an existing overlay for
        // this id and other positions replace it. This is the view that updateDownloadProgress
        // resizes.
        if (position == 0) {
            if (this.arrayLinearLayoutProgress.get((int) journal.getId()) == null) {
                this.arrayLinearLayoutProgress.put((int) journal.getId(), linearLayoutDownloadProgress);
            }
        } else {
            this.arrayLinearLayoutProgress.put((int) journal.getId(), linearLayoutDownloadProgress);
        }

        final Button buttonAction = ViewHolder.get(view, R.id.journals_view_adapter_item_button_action);
        final ImageButton imageButtonClose = ViewHolder.get(view, R.id.journals_view_adapter_item_image_button_close);
        final Button buttonSubscribe = ViewHolder.get(view, R.id.journals_view_adapter_item_button_subscribe);

        // The subscribe button and the top description exist only in some item layouts, hence the
        // null checks. The subscribe button starts hidden and is shown only by the purchase branch
        // below.
        if (buttonSubscribe != null) {
            buttonSubscribe.setVisibility(View.GONE);
            buttonSubscribe.setTag(JournalsViewAdapterCallback.JournalAction.SUBSCRIBE);
        }

        TextView textViewTopDesc = ViewHolder.get(view, R.id.journals_view_adapter_top_textview_desc);
        if (textViewTopDesc != null) {
            String journalDesc = journal.getDescription();
            if (!TextUtils.isEmpty(journalDesc)) { // turn escaped line breaks into real ones
                // The regex matches a backslash followed by n. In the replacement the backslash
                // escapes the newline, so each such pair becomes one newline character.
                textViewTopDesc.setText(journalDesc.replaceAll("\\\\n", "\\\n"));
            } else {
                textViewTopDesc.setText(journalDesc);
            }
            textViewTopDesc.setMovementMethod(new ScrollingMovementMethod());
        }

        // Statuses -2 and -1 offer download or purchase, 1 to 3 show the cancellable progress
        // overlay, and 4 and 5 offer open and delete. Any other value throws
        // IllegalArgumentException, after the caption, thumbnail and labels above have already
        // been set.
        switch (journal.getDownloadStatus()) {
            case -2:
            case -1:
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.DOWNLOAD, journal);
                    }
                });
                buttonAction.setVisibility(View.VISIBLE);
                linearLayoutDownloadProgress.setVisibility(View.GONE);
                imageButtonClose.setVisibility(View.INVISIBLE);
                imageButtonClose.setOnClickListener(null);

                // A free download is offered when the journal is not metered, is already
                // purchased, or the build is the Viewer app type. Otherwise the button shows the
                // price and carries the BUY tag.
                if (!journal.isMetered() ||
                        journal.isPurchased() ||
                        BuildConfiguration.appType == BuildConfiguration.AppType.Viewer) {

                    buttonAction.setText(R.string.load);
                    buttonAction.setTag(JournalsViewAdapterCallback.JournalAction.DOWNLOAD);
                    buttonAction.setBackgroundResource(R.drawable.journals_view_adapter_button_download);

                    if (buttonSubscribe != null) {
                        buttonSubscribe.setVisibility(View.GONE);

                        if (textViewTopDesc != null) {
                            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)textViewTopDesc.getLayoutParams();
                            // The description is anchored below the action button here and below
                            // the subscribe button in the purchase branch, so it follows whichever
                            // button that branch shows.
                            relLayoutParams.addRule(RelativeLayout.BELOW, R.id.journals_view_adapter_item_button_action);
                            textViewTopDesc.setLayoutParams(relLayoutParams);
                        }
                    }

                } else {
                    buttonAction.setText(journal.getPrice());
                    buttonAction.setTag(JournalsViewAdapterCallback.JournalAction.BUY);
                    buttonAction.setBackgroundResource(R.drawable.journals_view_adapter_button_buy);

                    // Beyond the first-item rule, the journal's stores list must also be non-null
                    // and contain Android subscriptions.
                    if (buttonSubscribe != null && position == 0 && journal.getStores() != null && ServerUtils.hasAndroidSubscriptions(journal.getStores())) { // hide for non-top journal
                        buttonSubscribe.setVisibility(View.VISIBLE);

                        if (textViewTopDesc != null) {
                            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)textViewTopDesc.getLayoutParams();
                            relLayoutParams.addRule(RelativeLayout.BELOW, R.id.journals_view_adapter_item_button_subscribe);
                            textViewTopDesc.setLayoutParams(relLayoutParams);
                        }
                    }
                }
                buttonSize.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Status 1 first sizes the overlay to the stored image size. With no break, it
                // then falls through into the shared handling for 2 and 3.
                drawOverlappedLayout((int) journal.getId(), linearLayoutDownloadProgress);
            case 2:
            case 3:
                imageView.setOnClickListener(null);
                buttonAction.setVisibility(View.INVISIBLE);
                imageButtonClose.setVisibility(View.VISIBLE);
                imageButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.CANCEL_DOWNLOAD, journal);
                    }
                });
                linearLayoutDownloadProgress.setBackgroundResource(R.color.journals_view_adapter_item_download_fade);
                if (linearLayoutDownloadProgress.getVisibility() != View.VISIBLE) {
                    linearLayoutDownloadProgress.setVisibility(View.VISIBLE);
                }

                // Status 3 draws the overlay at the unpack-start progress. Because 3 is neither 1
                // nor 2, updateDownloadProgress only resizes the overlay and leaves the progress
                // text alone.
                if (journal.getDownloadStatus() == 3) {
                    updateDownloadProgress((int) journal.getId(), ProgressHelper.getStartUnpack(), journal.getDownloadStatus());
                }

                break;
            case 4:
            case 5:
                // For downloaded journals, tapping the image or the action button opens the
                // journal and the close button deletes it; the progress overlay is hidden.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.OPEN, journal);
                    }
                });
                buttonAction.setVisibility(View.VISIBLE);
                buttonAction.setBackgroundResource(R.drawable.journals_view_adapter_button_download);
                linearLayoutDownloadProgress.setBackgroundResource(R.color.journals_view_adapter_item_download_fade);
                linearLayoutDownloadProgress.setVisibility(View.GONE);
                imageButtonClose.setVisibility(View.VISIBLE);
                imageButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.DELETE, journal);
                    }
                });

                buttonAction.setText(R.string.view_journal);
                buttonAction.setTag(JournalsViewAdapterCallback.JournalAction.OPEN);

                break;
            default:
                throw new IllegalArgumentException("journal status " + journal.getDownloadStatus() + " isn't handled");
        }

        // Both buttons use one listener type that sends whatever action is stored in the clicked
        // button's tag, so the tags set above decide what a click does.
        buttonAction.setOnClickListener(new JournalClickListener(journal));

        if (buttonSubscribe != null) {
            buttonSubscribe.setOnClickListener(new JournalClickListener(journal));
        }
    }

    /**
     * Get height list position
     *
     * @param position current position
     * @param objects journals
     * @return height list position for item
     */
    private int getHeightListPosition(int position, List<RecyclerObject> objects) {
        // Returns -1 when the position is outside the list or the object is null. A non-null
        // journal must be in the height map, or unboxing throws.
        int retPosition = -1;
        if (position >= 0 && position < objects.size()) {
            Journal journalTemp = (Journal) objects.get(position).getObject();
            if (journalTemp != null) {
                retPosition = this.mapObject.get(journalTemp);
            }
        }
        return retPosition;
    }

    /**
     * Base get view method for the grouped list
     *
     * Soft copy of runBaseGetViewMethod().
     *
     * @param position position
     * @param view view to display in
     * @param objects list of objects
     * @param objectGroups object groups
     */
    public void runGroupedGetViewMethod(int position,
                                        View view,
                                        List<RecyclerObject> objects,
                                        HashMap<Long, List<Journal>> objectGroups) {
        // Groups are keyed by the publication year, unless the journal has a series other than -1,
        // in which case the series value is the key. In bottom mode objectGroups must hold that
        // key; otherwise journalList is null and indexOf throws.
        Journal journal = (Journal) objects.get(position).getObject();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(StringUtilities.getDateFromString(journal.getPublishedDate()).getTime());
        long key = cal.get(Calendar.YEAR);
        long series = journal.getSeries();
        if (series != -1) {
            key = series;
        }

        List<Journal> journalList = objectGroups.get(key);

        TextView textView = ViewHolder.get(view, R.id.journals_view_adapter_item_text_view);
        // Bottom mode - set computed height to journal item when there are several columns
        int numColumns = context.getResources().getInteger(R.integer.fragment_bottom_journal_list_num_columns);
        if (this.bottomAdapterMode && numColumns > 1) {
            int appliedHeightBottom = 0;

            appliedHeightBottom += this.thumbnailInfo.getSize().height;
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_thumbnail_margin_top);
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_button_min_height);
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_button_top_margin);
            appliedHeightBottom += context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_padding_top);

            // Parity comes from the journal's index inside its group, while neighbour heights come
            // from the adapter positions around it, so pairing restarts with each group. indexOf
            // gives -1 for a journal not in the group, and -1 % 2 is -1 in Java, so that case is
            // treated like an odd index.
            int newCurrentIndex = journalList.indexOf(journal);
            // The height index is looked up through the adapter list. It is -1 when the position
            // is outside the list or holds no journal.
            int currentIndex = getHeightListPosition(position, objects);

            int currentHeight = 0;

            int prevIndex = getHeightListPosition(position-1, objects);
            int nextIndex = getHeightListPosition(position+1, objects);

            // currentIndex is -1 when this position holds no journal, and heightList.get(-1) then
            // throws. Neighbours at -1 are simply skipped.
            currentHeight = this.heightList.get(currentIndex);

            // An even group index pairs with the next adapter item; otherwise, or when there is no
            // next item, the previous one is used. For example, at group index 0 with height 30
            // and a next item of 45, the result is 45. At group index 1 with height 30 and a
            // previous item of 50, the result is 50.
            if ((newCurrentIndex % 2 == 0) && (nextIndex != -1)) {
                int nextHeight = this.heightList.get(nextIndex);
                currentHeight = (currentHeight > nextHeight) ? currentHeight : nextHeight;
            } else {
                if (prevIndex != -1) {
                    int prevHeight = this.heightList.get(prevIndex);
                    currentHeight = (currentHeight > prevHeight) ? currentHeight : prevHeight;
                }
            }

            appliedHeightBottom += currentHeight;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = appliedHeightBottom;
            view.setLayoutParams(layoutParams);
            textView.setHeight(currentHeight);
        }

        textView.setText(journal.getCaption());

        final ImageView imageView = ViewHolder.get(view, R.id.journals_view_adapter_item_image_view);
        final ImageView imageViewNewLabel = ViewHolder.get(view, R.id.journals_view_adapter_item_image_view_new_label);
        if (this.arrayLayoutWidth.get((int) journal.getId()) == null) {
            this.arrayLayoutWidth.put((int) journal.getId(), this.thumbnailInfo.getSize().width);
        }
        if (this.arrayLayoutHeight.get((int) journal.getId()) == null) {
            this.arrayLayoutHeight.put((int) journal.getId(), this.thumbnailInfo.getSize().height);
        }

        final String imageUrl = JournalThumbnailUtil.getThumbnailUrl(this.context, this.thumbnailInfo.getSize(), journal);
        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        // Same listener as in the flat bind. It records the measured size per id and updates the
        // shared downloadStep until the per-id counter reaches the threshold.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JournalsViewAdapterHelper.this.downloadStep = imageView.getWidth() / (float) ProgressHelper.MAX_PROGRESS;
                JournalsViewAdapterHelper.this.arrayLayoutWidth.put((int) journal.getId(), imageView.getWidth());
                JournalsViewAdapterHelper.this.arrayLayoutHeight.put((int) journal.getId(), imageView.getHeight());

                ViewTreeObserver layoutObserver = imageView.getViewTreeObserver();

                if (JournalsViewAdapterHelper.this.arrayGlobalLayoutUnregister.get((int) journal.getId()) == THRESHOLD_UNREGISTER_MAGIC_VALUE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        layoutObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        layoutObserver.removeGlobalOnLayoutListener(this);
                    }
                } else {
                    int val = JournalsViewAdapterHelper.this.arrayGlobalLayoutUnregister.get((int) journal.getId());
                    JournalsViewAdapterHelper.this.arrayGlobalLayoutUnregister.put((int) journal.getId(), ++val);
                }
            }
        });

        ImageDownloaderWrapper.loadFromNetworkAndDisplay(imageUrl, imageView, this.thumbnailInfo.getResId(), null);

        final Button buttonSize = (Button) view.findViewById(R.id.journals_view_adapter_item_button_size);
        final Button buttonProgress = (Button) view.findViewById(R.id.journals_view_adapter_item_button_progress);

        // Position 0 keeps the first progress button registered for this id; other positions
        // replace it.
        if (position == 0) {
            if (this.arrayButtonProgress.get((int) journal.getId()) == null) {
                this.arrayButtonProgress.put((int) journal.getId(), buttonProgress);
            }
        } else {
            this.arrayButtonProgress.put((int) journal.getId(), buttonProgress);
        }

        if (position == 0 && ServerConfiguration.getInstance().showNewLabel()) {
            imageViewNewLabel.setVisibility(View.VISIBLE);
            if (this.bottomAdapterModeLandscape && ServerConfiguration.getInstance().useGridViewForLandscape()) {
                imageViewNewLabel.setVisibility(View.VISIBLE);
            } else if (this.bottomAdapterMode) {
                imageViewNewLabel.setVisibility(View.GONE);
            }
        } else {
            imageViewNewLabel.setVisibility(View.GONE);
        }

        // Archive size rounded to whole megabytes, never below 1, used by the progress text.
        int journalSize = (int) (journal.getArchiveSize() / 1024.0 / 1024.0 + 0.5);
        if (journalSize == 0) {
            journalSize = 1;
        }
        this.journalSizes.put((int) journal.getId(), journalSize);
        buttonProgress.setVisibility(View.GONE);
        buttonSize.setVisibility(View.VISIBLE);
        if (journal.getDownloadStatus() == 1) {
            buttonSize.setText(R.string.journals_view_adapter_queue);
        } else if (journal.getDownloadStatus() == -2 ||
                journal.getDownloadStatus() == 5 ||
                journal.getDownloadStatus() == -1) {
            buttonSize.setText(" ");
        } else if (journal.getDownloadStatus() == 3 || journal.getDownloadStatus() == 4) {
            buttonSize.setText(R.string.journals_view_adapter_unpacking);
        } else {
            buttonProgress.setVisibility(View.VISIBLE);
            buttonSize.setVisibility(View.GONE);
        }

        final LinearLayout linearLayoutDownloadProgress = ViewHolder.get(view, R.id.journals_view_adapter_item_linear_layout);
        // Same overlay registration rule as the progress button above.
        if (position == 0) {
            if (this.arrayLinearLayoutProgress.get((int) journal.getId()) == null) {
                this.arrayLinearLayoutProgress.put((int) journal.getId(), linearLayoutDownloadProgress);
            }
        } else {
            this.arrayLinearLayoutProgress.put((int) journal.getId(), linearLayoutDownloadProgress);
        }

        final Button buttonAction = ViewHolder.get(view, R.id.journals_view_adapter_item_button_action);
        final ImageButton imageButtonClose = ViewHolder.get(view, R.id.journals_view_adapter_item_image_button_close);
        final Button buttonSubscribe = ViewHolder.get(view, R.id.journals_view_adapter_item_button_subscribe);

        if (buttonSubscribe != null) {
            buttonSubscribe.setVisibility(View.GONE);
            buttonSubscribe.setTag(JournalsViewAdapterCallback.JournalAction.SUBSCRIBE);
        }

        TextView textViewTopDesc = ViewHolder.get(view, R.id.journals_view_adapter_top_textview_desc);
        if (textViewTopDesc != null) {
            String journalDesc = journal.getDescription();
            if (!TextUtils.isEmpty(journalDesc)) { // turn escaped line breaks into real ones
                textViewTopDesc.setText(journalDesc.replaceAll("\\\\n", "\\\n"));
            } else {
                textViewTopDesc.setText(journalDesc);
            }
            textViewTopDesc.setMovementMethod(new ScrollingMovementMethod());
        }

        // Same status handling as the flat bind; an unhandled status throws after the views above
        // have been set.
        switch (journal.getDownloadStatus()) {
            case -2:
            case -1:
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.DOWNLOAD, journal);
                    }
                });
                buttonAction.setVisibility(View.VISIBLE);
                linearLayoutDownloadProgress.setVisibility(View.GONE);
                imageButtonClose.setVisibility(View.INVISIBLE);
                imageButtonClose.setOnClickListener(null);

                if (!journal.isMetered() ||
                        journal.isPurchased() ||
                        BuildConfiguration.appType == BuildConfiguration.AppType.Viewer) {

                    buttonAction.setText(R.string.load);
                    buttonAction.setTag(JournalsViewAdapterCallback.JournalAction.DOWNLOAD);
                    buttonAction.setBackgroundResource(R.drawable.journals_view_adapter_button_download);

                    if (buttonSubscribe != null) {
                        buttonSubscribe.setVisibility(View.GONE);

                        if (textViewTopDesc != null) {
                            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)textViewTopDesc.getLayoutParams();
                            relLayoutParams.addRule(RelativeLayout.BELOW, R.id.journals_view_adapter_item_button_action);
                            textViewTopDesc.setLayoutParams(relLayoutParams);
                        }
                    }

                } else {
                    buttonAction.setText(journal.getPrice());
                    buttonAction.setTag(JournalsViewAdapterCallback.JournalAction.BUY);
                    buttonAction.setBackgroundResource(R.drawable.journals_view_adapter_button_buy);

                    if (buttonSubscribe != null && position == 0 && journal.getStores() != null && ServerUtils.hasAndroidSubscriptions(journal.getStores())) { // hide for non-top journal
                        buttonSubscribe.setVisibility(View.VISIBLE);

                        if (textViewTopDesc != null) {
                            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)textViewTopDesc.getLayoutParams();
                            relLayoutParams.addRule(RelativeLayout.BELOW, R.id.journals_view_adapter_item_button_subscribe);
                            textViewTopDesc.setLayoutParams(relLayoutParams);
                        }
                    }
                }
                buttonSize.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Sizes the overlay, then falls through into the handling for 2 and 3.
                drawOverlappedLayout((int) journal.getId(), linearLayoutDownloadProgress);
            case 2:
            case 3:
                imageView.setOnClickListener(null);
                buttonAction.setVisibility(View.INVISIBLE);
                imageButtonClose.setVisibility(View.VISIBLE);
                imageButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.CANCEL_DOWNLOAD, journal);
                    }
                });
                linearLayoutDownloadProgress.setBackgroundResource(R.color.journals_view_adapter_item_download_fade);
                if (linearLayoutDownloadProgress.getVisibility() != View.VISIBLE) {
                    linearLayoutDownloadProgress.setVisibility(View.VISIBLE);
                }

                if (journal.getDownloadStatus() == 3) {
                    updateDownloadProgress((int) journal.getId(), ProgressHelper.getStartUnpack(), journal.getDownloadStatus());
                }

                break;
            case 4:
            case 5:
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.OPEN, journal);
                    }
                });
                buttonAction.setVisibility(View.VISIBLE);
                buttonAction.setBackgroundResource(R.drawable.journals_view_adapter_button_download);
                linearLayoutDownloadProgress.setBackgroundResource(R.color.journals_view_adapter_item_download_fade);
                linearLayoutDownloadProgress.setVisibility(View.GONE);
                imageButtonClose.setVisibility(View.VISIBLE);
                imageButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.DELETE, journal);
                    }
                });

                buttonAction.setText(R.string.view_journal);
                buttonAction.setTag(JournalsViewAdapterCallback.JournalAction.OPEN);

                break;
            default:
                throw new IllegalArgumentException("journal status " + journal.getDownloadStatus() + " isn't handled");
        }

        buttonAction.setOnClickListener(new JournalClickListener(journal));

        if (buttonSubscribe != null) {
            buttonSubscribe.setOnClickListener(new JournalClickListener(journal));
        }

    }

    /**
     * Draw overlapped layout
     *
     * @param journalId journal id
     * @param linearLayoutOverlapped layout to draw
     */
    private void drawOverlappedLayout(int journalId, LinearLayout linearLayoutOverlapped) {
        // Unboxing these throws if no size was stored for the id. Both binds store one before
        // calling this.
        int layoutWidth = this.arrayLayoutWidth.get(journalId);
        int layoutHeight = this.arrayLayoutHeight.get(journalId);

        // The overlay covers the full stored image size. In bottom mode it is pinned to the
        // image's top and right edges. Otherwise it is placed by margins: landscape uses its own
        // left and top margins, and portrait uses the new-label offset as its left margin and sits
        // below the top relative layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        if (this.bottomAdapterMode) {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.journals_view_adapter_item_image_view);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.journals_view_adapter_item_image_view);
        } else {
            int topMargin = isLandscapeMode ?
                    context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_thumbnail_margin_top_landscape) :
                    context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_thumbnail_margin_top);
            layoutParams.setMargins(
                    isLandscapeMode ?
                            context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_thumbnail_margin_left_landscape) :
                            context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_label_new_offset),
                    topMargin, 0, 0);
            if (!isLandscapeMode) {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.journals_view_adapter_item_relative_top);
            }
        }
        linearLayoutOverlapped.setLayoutParams(layoutParams);
    }

    /**
     * Update download progress
     *
     * @param id id
     * @param downloadProgress download progress
     * @param status journal download status
     */
    public void updateDownloadProgress(int id, int downloadProgress, short status) {
        // Only journals whose overlay was registered by a bind are resized. For any other id, only
        // the label step below can run.
        LinearLayout linearLayoutDownloadProgress = this.arrayLinearLayoutProgress.get(id);
        if (linearLayoutDownloadProgress != null) {
            int layoutHeight = this.arrayLayoutHeight.get(id);
            // The overlay keeps the image height and loses downloadStep pixels per progress unit;
            // being right-aligned, it uncovers the image from the left. With a 300 px wide image
            // and progress at half of MAX_PROGRESS, the offset is 150 and the overlay is 150 px
            // wide. downloadStep is 0 until some image has been laid out, so until then the
            // overlay stays full width.
            int downloadLayoutOffset = (int) (downloadProgress * this.downloadStep);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(arrayLayoutWidth.get(id) - downloadLayoutOffset, layoutHeight);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.journals_view_adapter_item_image_view);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.journals_view_adapter_item_image_view);
            // Unlike drawOverlappedLayout, this always aligns to the image's top and right edges,
            // adding the below-top rule only in portrait outside bottom mode.
            if (!isLandscapeMode && !this.bottomAdapterMode) {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.journals_view_adapter_item_relative_top);
            }
            linearLayoutDownloadProgress.setLayoutParams(layoutParams);
        }
        // For statuses 1 and 2 the progress is stored even when no button is registered.
        // setDownloadProgress then does nothing, but the stored value is used on the next update.
        if (status == 1 || status == 2) {
            Button statusLabel = this.arrayButtonProgress.get(id);
            this.arrayDownloadProgress.put(id, downloadProgress);
            setDownloadProgress(statusLabel, id);
        }
    }

    /**
     * Set download progress
     *
     * @param buttonProgress button
     * @param id id
     */
    private void setDownloadProgress(Button buttonProgress, int id) {
        // Downloaded megabytes are the archive size scaled by progress over the unpack-start
        // value, then rounded to one decimal. A 40 MB journal at a quarter of that value gives
        // 10.0, and an intermediate 12.34 would become 12.3. Negative results show as 0, and an id
        // with no stored size reads as 0 MB total.
        if (buttonProgress != null) {
            int downloadProgress = this.arrayDownloadProgress.get(id);
            double downloadedMB = this.journalSizes.get(id) * (double) (downloadProgress) / ProgressHelper.getStartUnpack();
            downloadedMB = (double) (Math.round(downloadedMB * 10)) / 10;
            if (downloadedMB < 0) {
                downloadedMB = 0;
            }
            String textMB = String.valueOf(downloadedMB);

            // The string resource receives the downloaded amount and the total size as its two
            // format arguments.
            buttonProgress.setText(context.getString(R.string.journals_view_adapter_item_of, textMB, String.valueOf(this.journalSizes.get(id))));
        }
    }

    /**
     * Holds the journal bound at creation but reads the action from the clicked view's tag at
     * click time, so the view's current tag decides what is sent. A tag that is not a
     * JournalAction makes the cast throw.
     */
    private class JournalClickListener implements View.OnClickListener {
        private Journal journal;
        JournalClickListener(Journal journal) {
            this.journal = journal;
        }

        @Override
        public void onClick(View v) {
            JournalsViewAdapterCallback.JournalAction journalAction = (JournalsViewAdapterCallback.JournalAction) v.getTag();
            callback.onTopJournalAction(journalAction, this.journal);
        }
    }
}
