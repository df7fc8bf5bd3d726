/*
 * Lists a finding's attachments and opens a tapped one in an outside viewer chosen by its item
 * type. The owning activity supplies the adapter through the FragmentHandling callback, which runs
 * once the list view exists.
 */
package sk.jaltara.kims.pub;

import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.FileProvider;

import java.io.File;

import sk.jaltara.kims.common.LibraryUtils;
import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.pub.data.FindingItemAdapter;

import timber.log.Timber;

public class FindingItemsFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private FragmentHandling fragmentHandling;

	public FindingItemAdapter getFindingItemAdapter() {
		return (FindingItemAdapter) getListAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(LibraryUtils.getGenericListViewLayout(getActivity()), container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Types 1, 2 and 3 map to image, video and audio with a FileProvider URI. Any other type leaves
		// the intent without data. Failures such as no matching viewer are only logged.
		FindingItem item = (FindingItem) parent.getItemAtPosition(position);

		try {
			// Open the item's file in a matching viewer
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// A file:// URI may not leave the app (FileUriExposedException); the viewer gets a read grant instead.
			Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", new File(item.getPathTo()));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (item.getItemType() == FindingItem.ITEM_TYPE_IMAGE)
				intent.setDataAndType(uri, "image/*");
			if (item.getItemType() == FindingItem.ITEM_TYPE_VIDEO)
				intent.setDataAndType(uri, "video/*");
			if (item.getItemType() == FindingItem.ITEM_TYPE_AUDIO)
				intent.setDataAndType(uri, "audio/*");

			// Start new activity to handle received content
			startActivity(intent);
		} catch (Throwable t) {
			// Log the error
			Timber.e("FindingItemsFragment onItemClick error: %s", t.getMessage());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Handle clicks on list items
		getListView().setOnItemClickListener(this);

		// The callback runs after the click listener is set, so the owner can bind its adapter to
		// a ready list.
		if (fragmentHandling != null) {
			fragmentHandling.onViewCreated();
		}

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Binding goes through setListAdapter, so getFindingItemAdapter returns this same adapter.
	 */
	public void setFindingItemAdapter(FindingItemAdapter adapter) {
		setListAdapter(adapter);
	}

	public void setFragmentHandling(FragmentHandling fragmentHandling) {
		this.fragmentHandling = fragmentHandling;
	}

	/**
	 * Called from onViewCreated each time the list view is created.
	 */
	public static interface FragmentHandling {
		void onViewCreated();
	}
}
