/*
 * Makes a RelativeLayout Checkable by passing isChecked, setChecked and toggle on to the first
 * CheckedTextView found among its descendants in onFinishInflate. Until inflation finishes, or
 * when no such view exists, isChecked returns false and setChecked and toggle do nothing.
 */
package sk.jaltara.kims.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CheckedTextView _checkbox = null;

	/**
	 * Depth-first search in child index order: a nested group is searched fully before its later
	 * siblings, and the first match is returned.
	 */
	private CheckedTextView findCheckedTextView(ViewGroup vg) {
		int childCount = vg.getChildCount();
		CheckedTextView v;
		for (int i = 0; i < childCount; i++) {
			View child = vg.getChildAt(i);
			if (child instanceof CheckedTextView)
				return (CheckedTextView) child;
			else if (child instanceof ViewGroup) {
				v = findCheckedTextView((ViewGroup) child);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	@Override
	public boolean isChecked() {
		if (_checkbox != null)
			return _checkbox.isChecked();
		else
			return false;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		_checkbox = findCheckedTextView(this);
	}

	@Override
	public void setChecked(boolean checked) {
		if (_checkbox != null)
			_checkbox.setChecked(checked);
	}

	@Override
	public void toggle() {
		if (_checkbox != null)
			_checkbox.toggle();
	}
}
