/*
 * Measures and prunes Android views for the journal list UI. Text heights and widths are found by
 * measuring views off screen with an at-most width and unbounded height. getMaxTextViewHeight runs
 * that measurement for each journal caption within the thumbnail width left beside the close icon.
 * getFillSymbolsCount compares a text's width with that of a dash to size the filler on each side.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.weeklyfootball.R;

public class ViewUtil {

    public static void removeAllChildViewsExceptId(ViewGroup parentView, int id){
       int indexToDelete = 0;

       // The loop runs the original child count times; the index moves on only past a kept child,
       // because removing a child shifts the later ones down. Example with ids [A, X, B] keeping
       // X: A is removed, X is kept at index 0, then B is removed at index 1.
       for ( int count = 0, childCount = parentView.getChildCount(); count < childCount; count++ ) {
          if ( parentView.getChildAt( indexToDelete ) != null ) {
             if ( parentView.getChildAt( indexToDelete ).getId() == id ) {
                indexToDelete++;
             }
             else {
                parentView.removeViewAt( indexToDelete );
             }
          }
       }
    }

    public static int getTextViewHeight(Context context, CharSequence text, int textSizePx, int textViewAreaWidth, int typeFaceStyle) {
    	// A throwaway view is used, so the measurement does not touch any view on screen.
    	TextView textView = new TextView(context);
    	
    	textView.setText(text);
		textView.setTypeface(null, typeFaceStyle);
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    	
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(textViewAreaWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }
    
    /**
     * Returns an array that callers must cast: [0] the largest caption height plus a padding that
     * depends on orientation, [1] each journal mapped to its position, and [2] per-journal heights
     * each plus an extra. Journals equal under equals map to their last position.
     */
    public static Object[] getMaxTextViewHeight(Context _context,JournalThumbnailUtil.ThumbnailInfo _thumbnailInfo,List<Journal> _content) {
        int maxTextViewHeight = 0;
    	HashMap<Journal, Integer> journalIndexes = new HashMap<Journal, Integer>();
        ArrayList<Integer> listHeight = new ArrayList<Integer>();
        int index=0;
        int addHeight;

        if (_context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            addHeight = 5;
        } else {
            addHeight = 10;
        }

        for (Journal journal : _content) {
			int textViewTextSize = _context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_bottom_textview_size);

            //Get area width where can places TextView

	        Drawable drawable = _context.getResources().getDrawable(R.drawable.journals_view_adapter_close_black);
	        int drawableWidth = drawable.getIntrinsicWidth();
	        int drawableClosePadding = _context.getResources().getDimensionPixelSize(R.dimen.journals_view_adapter_item_bottom_button_close_padding);

            // The caption width is what remains of the thumbnail width after the close icon and
            // its padding on both sides.
            int textViewWidthArea = _thumbnailInfo.getSize().width - (drawableWidth + 2 * drawableClosePadding);

            int localHeight = ViewUtil.getTextViewHeight(_context,journal.getCaption(),textViewTextSize,textViewWidthArea,Typeface.BOLD);
			journalIndexes.put(journal,index);
            // Because index always equals the list size, add appends. With density 2 the extra is
            // (int)(10/2+0.5)=5 pixels.
            listHeight.add(index, localHeight + (int) (10 / _context.getResources().getDisplayMetrics().density + 0.5f)); //density necessary in different devices
            index++;
            // The maximum uses the raw caption height, without the per-item extra.
            if (localHeight > maxTextViewHeight) {
				maxTextViewHeight = localHeight;
			}
		}

        // Example in landscape at density 2: (int)(5/2+0.5)=3 pixels are added.
        maxTextViewHeight += (int) (addHeight / _context.getResources().getDisplayMetrics().density + 0.5f); //density necessary in different devices
        return new Object[]{maxTextViewHeight, journalIndexes, listHeight};
	}

    /**
     * Example: a 1080 px device width and a 480 px text leave 600 px; with a 20 px dash that is 30
     * dashes, so 15 per side.
     */
    public static int getFillSymbolsCount(Context _context, TextView textView) {
        TextView symbolTextView = new TextView(_context);
        int deviceWidth = Settings.getDeviceWidthPortrait();
        int textWidth = getMeasuredWidth(textView, deviceWidth);
        int dxWidth = deviceWidth - textWidth;

        symbolTextView.setText("-");
        textWidth = getMeasuredWidth(symbolTextView, deviceWidth);
        int symbolCount = dxWidth / textWidth;

        return symbolCount / 2;
    }

    /**
     * Sets bold on the given view before measuring, so the caller's view stays bold afterwards.
     */
    private static int getMeasuredWidth(TextView textView, int deviceWidth) {
        textView.setTypeface(null, Typeface.BOLD);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);

        return textView.getMeasuredWidth();
    }
}
