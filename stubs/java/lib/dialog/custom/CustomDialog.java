// Stand-in for the lib.dialog.custom.CustomDialog material-style dialog (not served by any registry).
package lib.dialog.custom;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;

/**
 * A wrapper, not a Dialog subclass, because setContentView returns the wrapper for chaining.
 * The dialog itself is built on the first show().
 */
public class CustomDialog {
    private Context context;
    private View contentView;
    private boolean canceledOnTouchOutside;
    private AppCompatDialog dialog;

    public CustomDialog(Context context) {
        this.context = context;
    }

    public CustomDialog setContentView(View view) {
        contentView = view;
        return this;
    }

    public CustomDialog setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
        return this;
    }

    public void show() {
        if (dialog == null) {
            dialog = new AppCompatDialog(context);
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
