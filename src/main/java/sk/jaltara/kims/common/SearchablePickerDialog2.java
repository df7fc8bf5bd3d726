/*
 * Lets the user pick one IPickable whose choices come from a search done by the listener rather
 * than from a fixed list. Once the trimmed, lowercased query is long enough, a Task runs the
 * worker, which calls readItems, and the listener swaps the result into the list. Only the newest
 * search is kept. A tap stores the item, notifies the positive callback and dismisses. onStart
 * focuses the search box and keeps the keyboard visible.
 */
package sk.jaltara.kims.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.jaltara.kims.pub.R;

public class SearchablePickerDialog2<T extends IPickable> extends Dialog implements TextWatcher, AdapterView.OnItemClickListener {


    private EditText editText;
    private ListView listView;
    private T selectedEntry;
    private SearchablePickerDialog2Listener dialogListener;
    private String title;
    /**
     * Kept as an Activity because every new Task is created with it.
     */
    private Activity context;
    /**
     * Compared with the trimmed query length: with 3, "ab" triggers nothing and "abc" starts a
     * search; with 0, every edit, including clearing the box, searches.
     */
    private int minChars;
    /**
     * Holds only the most recent search; it is replaced on each qualifying edit.
     */
    private Task<String,List<T>> task = null;
    private TaskListener<List<T>> listener = new TaskListener<List<T>>() {
        @Override
        public void done(List<T> items) {
            // Each result replaces the whole adapter; the list passed in must not be null, since
            // it is iterated.
            List<ListEntry<T>> dataList = createListEntries(items);
            ArrayAdapter<ListEntry<T>> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1, dataList);
            listView.setAdapter(adapter);
        }
    };

    private TaskWorker<String,List<T>> worker = new TaskWorker<String,List<T>>(){
        @Override
        public List<T> doWork(String input) {
            // Receives the query already trimmed and lowercased.
            return dialogListener.readItems(input);
        }
    };

    public T getSelectedEntry() {
        return selectedEntry;
    }

    public EditText getSearchEditText(){
        return editText;
    }

    private List<ListEntry<T>> createListEntries(List<T> items){
        List<ListEntry<T>> le=new ArrayList<>();
        for(T item:items){
            le.add(new ListEntry<>(item));
        }
        return le;
    }
    public SearchablePickerDialog2(Activity ctx,String text,SearchablePickerDialog2Listener listener,int minChars) {
        super(ctx);
        context = ctx;
        title = text;
        this.dialogListener = listener;
        this.minChars = minChars;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setContentView(R.layout.searchable_picker);
        setTitle(title);
        editText = findViewById(R.id.searchText);
        editText.addTextChangedListener(this);
        listView = findViewById(R.id.dataList);
        listView.setOnItemClickListener(this);
        View emptyList = findViewById(R.id.list_empty);
        if (null != emptyList) {
            listView.setEmptyView(emptyList);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = editText.getText().toString().toLowerCase().trim();
        // Below the threshold the list keeps showing the previous results.
        if(query.length()>= minChars) {
            // A still pending or running search is cancelled, with interruption allowed, before
            // the next one is started.
            if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
                task.cancel(true);
            }
            task = new Task<>(context, worker, listener);
            task.setUseWaitDialog(false);
            task.execute(query);
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes whichever result adapter is current at the time of the tap.
        ListEntry<T> entry =(ListEntry<T>)listView.getAdapter().getItem(position);

        selectedEntry = entry.getData();
        listView.setItemChecked(position,true);
        if (dialogListener !=null){
            dialogListener.onDialogPositiveClick(this);
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        View edit = getSearchEditText();
        if (edit != null) {
            edit.requestFocus();
            // Keeps the keyboard open so the user can type straight away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Its own T shadows the dialog's type parameter; toString gives ArrayAdapter the row text.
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
