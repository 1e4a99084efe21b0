/*
 * A LinearLayoutManager with its default vertical, non-reversed layout and no added behaviour.
 */
package ws.chief.food.tasty.video.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the comment and reply lists.
 */
public class CommentLayoutManager extends LinearLayoutManager {

    public CommentLayoutManager(Context context) {
        super(context);
    }
}
