/*
 * Callback contract for SearchablePickerDialog2: readItems supplies search results, and the
 * positive click reports the chosen entry.
 */
package sk.jaltara.kims.common;

import android.app.Dialog;

import java.util.List;

public interface SearchablePickerDialog2Listener<T extends IPickable> {
    void onDialogPositiveClick(Dialog dialog);

    void onDialogNegativeClick(Dialog dialog);

    List<T> readItems(String query);
}
