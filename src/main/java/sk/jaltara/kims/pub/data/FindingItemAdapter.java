/*
 * Lists a finding's attachments by path, each with a delete button that asks for confirmation
 * before removing it. Removals change the live model list and, for items with a nonzero id, also
 * collect the item in deletedModel, so a caller can read getModel for what remains and
 * getDeletedModel for what was taken away.
 */
package sk.jaltara.kims.pub.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.pub.R;

public class FindingItemAdapter extends BaseAdapter {

	public static class ViewHolder {

		TextView title;
	}

	private Activity context;
	private ArrayList<FindingItem> model;
	/**
	 * Starts empty and only grows; nothing here clears it.
	 */
	private ArrayList<FindingItem> deletedModel = new ArrayList<>();

	public FindingItemAdapter(Activity context, ArrayList<FindingItem> model) {

		this.context = context;
		this.model = model;
	}

	public void addItem(FindingItem item) {

		this.model.add(item);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return this.model.size();
	}

	public ArrayList<FindingItem> getDeletedModel() {
		return deletedModel;
	}

	@Override
	public Object getItem(int i) {

		return this.model.get(i);
	}

	@Override
	public long getItemId(int i) {

		// The id is just the position, so it changes when an earlier row is removed.
		return i;
	}

	/**
	 * Returns the list passed to the constructor itself, so additions and removals made here are
	 * visible through it.
	 */
	public ArrayList<FindingItem> getModel() {
		return model;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v;
		ViewHolder viewHolder;

		if (convertView == null) {

			v = context.getLayoutInflater().inflate(R.layout.finding_item_row, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.title = v.findViewById(R.id.finding_item_row_title);

			v.setTag(viewHolder);

		} else {

			v = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageButton deleteButton = v.findViewById(R.id.finding_item_row_deleteButton);
		// The listener is set on every bind, so a recycled row's button always acts on the
		// position that row shows now.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder
						.setMessage(R.string.ask_to_delete_attachment)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								removeItem(position);
							}
						})
						.setNegativeButton(R.string.cancel, null);

				// create an alert dialog
				builder.show();
			}
		});

		FindingItem fi = (FindingItem) this.getItem(position);
		viewHolder.title.setText(fi.getPathTo());

		return v;
	}

	public void removeItem(int position) {

		FindingItem itemToRemove = this.model.get(position);

		if (itemToRemove != null) {

			// Items with id 0 are dropped without being recorded in deletedModel.
			if (itemToRemove.getId() != 0) {

				deletedModel.add(itemToRemove);
			}

			this.model.remove(position);
			// Redraws the list so rows after the removed one move up and take their new positions.
			this.notifyDataSetChanged();
		}
	}
}
