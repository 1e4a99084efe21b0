/*
 * Adds nothing to TextView; the two constructors allow both creation in code and inflation from
 * layout XML, where comment text uses it.
 */
package ws.chief.food.tasty.video.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of a comment's text.
 */
public class ExpandableTextView extends TextView {

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
