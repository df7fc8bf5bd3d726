/*
 * Title-less modal dialog showing the wait layout. It cannot be cancelled and its cancel listener
 * does nothing, so only an explicit dismiss, as Task performs, closes it.
 */
package sk.dorvabex.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import sk.jaltara.kims.pub.R;

public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Prevent cancel dialog
            }

        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wait);
    }
}
