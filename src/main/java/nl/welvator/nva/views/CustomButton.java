/*
 * A Button that switches its typeface to the "trebuc.ttf" asset font in every constructor, so
 * buttons made in code and from XML both get it.
 */
package nl.welvator.nva.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        applyCustomFont();
    }

    public CustomButton(Context context, AttributeSet attr) {
        super(context, attr);
        applyCustomFont();
    }

    public CustomButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        applyCustomFont();
    }

    private void applyCustomFont() {
        // Each instance builds its own Typeface from the assets, and nothing is cached between
        // buttons.
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "trebuc.ttf");
        setTypeface(customFont);
    }
}
