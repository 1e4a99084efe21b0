/*
 * Subclasses supply onClick; this class only decides whether the label is underlined.
 */
package ws.chief.food.tasty.video.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable "Show More"/"Show Less" span; the flag says whether it is underlined.
 */
public abstract class ReadMoreSpan extends ClickableSpan {
    private boolean underline;

    public ReadMoreSpan(boolean underline) {
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Set after super.updateDrawState, which applies the link colour and underline, so the
        // flag overrides only the underline.
        ds.setUnderlineText(underline);
    }
}
