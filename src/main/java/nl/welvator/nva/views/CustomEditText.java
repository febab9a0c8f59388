/*
 * An EditText whose three constructors share one final step: once the superclass setup finishes,
 * the typeface is replaced with the "trebuc.ttf" asset font.
 */
package nl.welvator.nva.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public CustomEditText(final Context context) {
        super(context);
        applyCustomFont();
    }

    private void applyCustomFont() {
        // In layout editor previews isInEditMode() is true, so the step is skipped and the field
        // keeps its default typeface there.
        if (!isInEditMode()) {
            final Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "trebuc.ttf");
            setTypeface(customFont);
        }
    }


}
