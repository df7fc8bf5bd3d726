/*
 * Resolves library strings, sign-in views and layouts from a caller's Context; the layout lookups
 * go by resource name in the host app's package, so they return 0 when no layout of that name
 * exists there.
 */
package sk.jaltara.kims.common;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import sk.jaltara.kims.pub.R;

public class LibraryUtils {
    public static String getFindingSaveFailed(Context context){
        return context.getString(R.string.finding_save_failed);
    }
    public static String getFailedToRemove(Context context){
        return context.getString(R.string.failed_to_remove);
    }

    /**
     * The Context must be an Activity whose current content view holds this field; any other
     * Context fails the cast.
     */
    public static EditText getUserNameEditText(Context context){
        return  ((Activity)context).findViewById(R.id.signin_username);
    }
    public static EditText getPasswordEditText(Context context){
        return  ((Activity)context).findViewById(R.id.signin_password);
    }
    public static int getGenericListViewLayout(Context context){
        return context.getResources().getIdentifier("generic_listview", "layout", context.getPackageName());
    }
    public static int getCommonLoginActivityLayout(Context context){
        return context.getResources().getIdentifier("common_login_activity", "layout", context.getPackageName());
    }
}
