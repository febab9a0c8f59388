/*
 * A TextView that ends each constructor by loading the "trebuc.ttf" asset font and applying it
 * after the superclass has read any XML attributes, so it overrides an XML typeface.
 */
package nl.welvator.nva.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    public CustomTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public CustomTextView(final Context context) {
        super(context);
        applyCustomFont();
    }

    private void applyCustomFont() {
        // In editor previews isInEditMode() returns true, so no asset is loaded and the default
        // font shows.
        if (!isInEditMode()) {
            final Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "trebuc.ttf");
            setTypeface(customFont);
        }
    }


}
