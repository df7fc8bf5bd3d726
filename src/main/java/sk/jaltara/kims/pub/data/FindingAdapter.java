/*
 * Binds findings from the ArrayAdapter's list into rows with a checkable title, a formatted date,
 * a description and a marker for findings not yet processed. The checked state shown comes from
 * the ListView passed as parent, so the adapter must be attached to a ListView.
 */
package sk.jaltara.kims.pub.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.pub.R;

public class FindingAdapter
		extends ArrayAdapter<Finding> {

	public static class ViewHolder {

		public CheckedTextView Title;
		public TextView Date;
		public TextView Description;
		public View IsProcessedIndicator;
	}

	/**
	 * One formatter per adapter, using the default locale; dates show as two-digit day, two-digit
	 * month and four-digit year separated by dots.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

	public FindingAdapter(Activity activity,
	                      int layoutId,
	                      List<Finding> findings) {

		super(activity, layoutId, findings);
	}

	@Override
	public View getView(int position,
	                    View convertView,
	                    ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {

			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)
					getContext().
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.finding_row, parent, false);

			viewHolder.Title = convertView
					.findViewById(R.id.finding_row_title);

			viewHolder.Date = convertView
					.findViewById(R.id.finding_row_date);

			viewHolder.Description = convertView
					.findViewById(R.id.finding_row_description);

			viewHolder.IsProcessedIndicator = convertView
					.findViewById(R.id.finding_row_isprocessed);

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		Finding finding = getItem(position);
		viewHolder.Title.setText(finding.getTitle());
		viewHolder.Date.setText(this.simpleDateFormat.format(finding.getDate()));
		viewHolder.Description.setText(finding.getDescription());
		// The marker is visible only for findings not yet processed; INVISIBLE rather than GONE
		// keeps the row layout the same either way.
		viewHolder.IsProcessedIndicator.setVisibility(finding.isProcessed() ?
				View.INVISIBLE :
				View.VISIBLE);

		// The cast throws ClassCastException if the adapter is used with a parent that is not a
		// ListView.
		ListView listViewContainer = (ListView) parent;
		// Checked state is read from the list on every bind, since a recycled row may still show
		// the check of the row it held before.
		boolean isItemChecked = listViewContainer.isItemChecked(position);
		viewHolder.Title.setChecked(isItemChecked);

		// check mark is only shown in multiple choice modes
		if (listViewContainer.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE_MODAL &&
				listViewContainer.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {

			viewHolder.Title.setCheckMarkDrawable(null);
		}

		return convertView;
	}
}
