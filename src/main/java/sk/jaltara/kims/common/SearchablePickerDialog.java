/*
 * Lets the user pick one IPickable from a fixed list shown in a searchable dialog. Items are
 * wrapped once at construction in ListEntry, whose toString supplies the row text. Every edit of
 * the search box rebuilds the visible list from the full source using a case-insensitive substring
 * match. Tapping a row stores its item, notifies the listener's positive callback and dismisses,
 * so the listener reads getSelectedEntry from there.
 */
package sk.jaltara.kims.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sk.jaltara.kims.pub.R;

public class SearchablePickerDialog<T extends IPickable> extends Dialog {

    public static final String TAG="tag";
    NoticeDialogListener noticeDialogListener;
    /**
     * Filled by the four-argument constructor; the one-argument constructor leaves it empty.
     */
    private List<ListEntry<T>> sourceData;
    private EditText editText;
    private ListView listView;
    /**
     * Null until the user taps a row.
     */
    private T selectedEntry;
    private String titleText;
    /**
     * Stored for the caller only; the dialog never reads it.
     */
    private Bundle arguments;

    public T getSelectedEntry() {
        return selectedEntry;
    }

    private void setSelectedEntry(T selectedEntry) {
        this.selectedEntry = selectedEntry;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }
    private List<ListEntry<T>> createListEntries(List<T> items){
        List<ListEntry<T>> le=new ArrayList<>();
        for(T item:items){
            le.add(new ListEntry<T>(item));
        };
        return le;
    }
    public SearchablePickerDialog(Context context) {
        super(context);
        sourceData = new ArrayList<>();
    }

    public SearchablePickerDialog(Context context,List<T> items,String text,NoticeDialogListener listener) {
        super(context);
        // A new list of wrappers is built, so items added to the caller's list afterwards never
        // appear.
        sourceData = createListEntries(items);
        titleText = text;
        this.noticeDialogListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setContentView(R.layout.searchable_picker);
        editText = findViewById(R.id.searchText);
        listView = findViewById(R.id.dataList);

        ArrayAdapter<ListEntry<T>> adapter = new ArrayAdapter<ListEntry<T>>(getContext(), android.R.layout.simple_list_item_activated_1, sourceData);

        listView.setAdapter(adapter);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The length check and the match both use the trimmed text. An empty query
                // matches every item.
                int textLength = editText.getText().toString().trim().length();
                ArrayList<ListEntry<T>> filteredArrayList = new ArrayList<ListEntry<T>>();
                String query = editText.getText().toString().toLowerCase().trim();
                for (int i = 0; i < sourceData.size(); i++) {
                    String listItem = sourceData.get(i).getData().getText();
                    if (textLength <= listItem.length()) {
                        if (listItem.toLowerCase().contains(query)) {
                            filteredArrayList.add(sourceData.get(i));
                        }
                    }
                }
                // A fresh adapter replaces the old one on every edit, so row positions refer to
                // the filtered list rather than to sourceData.
                listView.setAdapter(new ArrayAdapter<ListEntry<T>>(getContext(), android.R.layout.simple_list_item_activated_1, filteredArrayList));

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the current adapter because, after filtering, the position no longer
                // indexes sourceData.
                ListEntry<T> entry = (ListEntry<T>)listView.getAdapter().getItem(position);

                setSelectedEntry(entry.getData());
                listView.setItemChecked(position,true);
                if (noticeDialogListener!=null){
                    noticeDialogListener.onDialogPositiveClick(SearchablePickerDialog.this);
                }
                dismiss();
            }
        });
        View emptyList = findViewById(R.id.list_empty);
        if (null != emptyList) {
            listView.setEmptyView(emptyList);
        }
        setTitle(titleText);
    }

    /**
     * This dialog only ever calls onDialogPositiveClick; cancelling it does not call the negative
     * callback.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(SearchablePickerDialog dialog);
        public void onDialogNegativeClick(SearchablePickerDialog dialog);
    }

    /**
     * Declares its own T, which shadows the dialog's type parameter; ArrayAdapter shows each row
     * using toString, which here is the item's getText.
     */
    public class ListEntry<T extends IPickable>  {
        private final T data;
        public ListEntry(T data){
            this.data = data;
        }
        public T getData() {
            return data;
        }

        @Override
        public String toString() {
            return data.getText();
        }

    }
}
