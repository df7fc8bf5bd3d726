/*
 * Shows codelist entries as rows labelled by name, in both the normal and the drop-down views, and
 * maps between a row position and an entry's id. Everything is read from the list given at
 * construction, so getCount, getItem and getItemId must stay in step with that list.
 */
package sk.jaltara.kims.pub.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sk.jaltara.kims.data.ICodelist;
import sk.jaltara.kims.pub.R;

public class CodelistAdapter
		<T extends ICodelist>
		extends ArrayAdapter<ICodelist> {

	private Activity owner;
	private List<T> model;

	public static class ViewHolder {

		public TextView title;
	}

	@Override
	public ICodelist getItem(int position) {
		return model.get(position);
	}

	public CodelistAdapter(Activity owner, List<T> model) {

		// No list is passed to ArrayAdapter, so its own storage stays empty; the rows appear only
		// because getCount and getItem are overridden to read model.
		super(owner, android.R.layout.simple_list_item_1);

		this.owner = owner;
		this.model = model;
	}

	private View createView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		View v = null;

		// A recycled row already carries its holder in its tag, so inflating and looking up the
		// title happen only for new rows.
		if (convertView == null) {

			viewHolder = new ViewHolder();
			LayoutInflater layoutInflater = this.owner.getLayoutInflater();

			v = layoutInflater.inflate(R.layout.finding_codelist_row, parent, false);

			viewHolder.title = v.findViewById(R.id.finding_codelist_row_title);

			v.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
			v = convertView;
		}

		viewHolder.title.setText(model.get(position).getName());

		return v;
	}

	@Override
	public int getCount() {

		return model.size();
	}

	@Override
	public View getDropDownView(int position,
	                            View convertView,
	                            ViewGroup parent) {

		return createView(position, convertView, parent);
	}

	@Override
	public long getItemId(int position) {

		return model.get(position).getId();
	}

	/**
	 * Linear search by id over the rows; for ids 5, 7, 9, asking for 7 gives 1, and an id that is
	 * not present gives -1.
	 */
	public int getItemPosition(int codelistId) {

		for (int i = 0; i < getCount(); i++) {

			if (getItemId(i) == codelistId) return i;
		}

		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return createView(position, convertView, parent);
	}
}
