/*
 * Runs the editor for one Finding, with a details tab and an attachments tab that are two
 * fragments this activity hides and shows. Attachments come from the camera, the video recorder,
 * the sound recorder or a content picker. Each one starts another activity with a request code,
 * and onActivityResult turns the file that comes back into a FindingItem in the shared adapter.
 * targetItemType must be set before a launch, and targetItemFile carries the file from the launch
 * to its result. Nothing reaches the database until finalSave, which writes the finding first and
 * then its items.
 */
package sk.jaltara.kims.pub;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.dao.Dao;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import sk.dorvabex.android.CoreUtility;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.common.ImageOptimizer;
import sk.jaltara.kims.common.LibraryUtils;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.pub.data.FindingItemAdapter;

import timber.log.Timber;

public class FindingActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * These static accessors let the anonymous fragment callbacks in onCreate read the activity's
	 * fields when the callback runs, not when it was created.
	 */
	public static FindingItemAdapter getAdapter(FindingActivity a) {
		return a.adapter;
	}

	public static FindingDetailsFragment getDetailsFragment(FindingActivity a) {
		return a.detailsFragment;
	}

	public static Finding getFindingEdit(FindingActivity a) {
		return a.findingEdit;
	}

	public static FindingItemsFragment getItemsFragment(FindingActivity a) {
		return a.itemsFragment;
	}

	/**
	 * Holds the items shown in the attachments list and the items removed from it; finalSave
	 * persists both lists.
	 */
	private FindingItemAdapter adapter;
	private FindingDetailsFragment detailsFragment;
	/**
	 * This is loaded from the "kfinding" extra and stays null for a new finding, in which case
	 * finalSave creates a fresh Finding.
	 */
	private Finding findingEdit;
	private FindingItemsFragment itemsFragment;
	/**
	 * Holds the file a pending capture writes into, or the picked or resized file, until
	 * addItemCallback reads it.
	 */
	private File targetItemFile;
	/**
	 * The values are 1 for photo, 2 for video and 3 for audio, matching the types
	 * FindingItemsFragment uses to open an item.
	 */
	private int targetItemType;

	/**
	 * Holds the tab fragment currently shown, so onTabSelected can hide it before showing the next
	 * one.
	 */
	private Fragment shownFragment;

	/**
	 * Creates an empty file named by timestamp in the data directory and passes it to the capture
	 * app as EXTRA_OUTPUT, so the app writes straight into it. Returns false when the file can't
	 * be created or no app handles the action.
	 */
	private boolean addItem(String actionString, String extensionType) {
		final File kimsPath = getKimsPath();
		if (kimsPath == null) {
			return false;
		}

		targetItemFile = new File(kimsPath, getTargetFileName(extensionType));

		try {
			// An existing file is reused, so two captures within the same second share one name
			// and the second overwrites the first.
			if (!targetItemFile.exists() && !targetItemFile.createNewFile()) {
				Timber.e("Failed to create file: %s", targetItemFile.getAbsolutePath());
				return false;
			}
		} catch (IOException e) {
			Timber.e("IOException while creating file: %s", e.getMessage());
			return false;
		}

		// The authority must match the FileProvider declared as package name + ".fileprovider".
		// The grant flags let the capture app write to the URI and read it.
		final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", targetItemFile);
		Intent i = new Intent(actionString);
		i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (i.resolveActivity(getPackageManager()) != null) {
			// Both photo and video captures come back under 1337 and go to handleCameraResult.
			startActivityForResult(i, ApplicationConstants.CAMERA_REQUEST);
			return true;
		} else {
			Timber.e("No app found to handle intent: %s", actionString);
			final String message = getString(R.string.missing_camera_app);
			Crouton.makeText(this, message, Style.ALERT).show();
			return false;
		}
	}

	/**
	 * Builds a FindingItem from targetItemFile and targetItemType and adds it only to the adapter;
	 * the intent passed in is not read.
	 */
	private void addItemCallback(Intent data) {
		if (targetItemFile == null || !targetItemFile.exists()) {
			Timber.e("Target item file doesn't exists - ???");
			return;
		}

		FindingItem item = new FindingItem();
		item.setPathTo(targetItemFile.getPath());
		item.setItemType(targetItemType);
		adapter.addItem(item);
	}

	/**
	 * Any validation or database failure shows a message and returns false, so the activity stays
	 * open with its edits.
	 */
	private boolean finalSave() {

		Finding finding = findingEdit != null ? findingEdit : new Finding();

		if (!detailsFragment.validateFinding(finding)) {
			final String requiredErrorString = getResources().getString(R.string.please_fill_all_required_fields_);
			Crouton.makeText(this, requiredErrorString, Style.ALERT).show();
			return false;
		}

		if (!Finding.Validation.Instance.isValid(finding)) {
			final String requiredErrorString = getResources().getString(R.string.latlon_out_of_scope);
			Crouton.makeText(this, requiredErrorString, Style.ALERT).show();
			return false;
		}

		KimsDatabase database = ((KimsApplication) getApplication()).getDatabase();

		Dao.CreateOrUpdateStatus result = null;

		try {
			// Every save, updates included, marks the finding as not processed again and clears
			// its processed date.
			finding.setProcessed(false);
			finding.setDateProcessed(null);
			result = database.getFindingsDao().createOrUpdate(finding);
			Timber.d("saveFinding: %s", result.isCreated() ? "Created" : "Updated");
		} catch (Throwable th) {
			Crouton.makeText(this, LibraryUtils.getFindingSaveFailed(this), Style.ALERT).show();
			Timber.e("Save finding error: %s", th.getMessage());
			return false;
		}

		// Items are written only after the finding save succeeds, so each item can point to a
		// stored finding. Deleted items are removed first, then each remaining item is linked and
		// created or updated.
		try {
			if (result.isCreated() || result.isUpdated()) {
				database.getFindingItemsDao().delete(adapter.getDeletedModel());
				for (FindingItem fi : adapter.getModel()) {
					fi.setFinding(finding);
					Dao.CreateOrUpdateStatus res = database.getFindingItemsDao().createOrUpdate(fi);
					Timber.d("saveItem: %s", res.isCreated() ? "Created" : "Updated");
				}
			}
		} catch (Throwable th) {
			Crouton.makeText(this, LibraryUtils.getFindingSaveFailed(this), Style.ALERT).show();
			Timber.e("Save finding item error: %s", th.getMessage());

			return false;
		}

		// RESULT_FIRST_USER tells the caller a save happened, while the home button returns
		// RESULT_OK without saving.
		setResult(RESULT_FIRST_USER);
		finish();

		return true;
	}

	/**
	 * Returns the app-specific external directory "KIMSPublic/data", creating it if needed. The
	 * result is null only when mkdirs fails; a failure to create .nomedia is only logged.
	 */
	private File getKimsPath() {
		File kimsPath = new File(getExternalFilesDir(null), "KIMSPublic/data");

		if (!kimsPath.exists() && !kimsPath.mkdirs()) {
			Timber.e("Failed to create KIMS path: %s", kimsPath.getAbsolutePath());
			return null;
		}

		// Create a .nomedia file to prevent the directory from showing up in the
		// gallery
		File nomediaFile = new File(kimsPath, ".nomedia");

		try {
			nomediaFile.createNewFile();
		} catch (IOException e) {
			Timber.w("Unable to create .nomedia file: %s", e.getMessage());
		}

		return kimsPath;
	}

	@SuppressLint("SimpleDateFormat")
	private String getTargetFileName(String extension) {
		// The name has second resolution: with extension "mp4" it becomes yyyyMMdd_HHmmss.mp4, 15
		// characters plus the extension.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return timeStamp + "." + extension;
	}

	/**
	 * The size is compared in whole megabytes, and the handlers use integer division. A 12.9 MB
	 * file counts as 12 and is resized; an 11.9 MB file counts as 11 and is kept as it is.
	 */
	private static final int MAX_IMAGE_SIZE_MB = 12;

	/**
	 * Oversized captures are decoded, recompressed and saved. On success only the reference is
	 * moved to the new path before the item is added.
	 */
	private void handleCameraResult(Intent data) {
		if (targetItemFile != null && targetItemFile.exists()) {
			long fileSizeMB = targetItemFile.length() / (1024 * 1024);
			if (fileSizeMB >= MAX_IMAGE_SIZE_MB) {
				Bitmap bitmap = ImageOptimizer.decode4kFromFile(targetItemFile.getAbsolutePath());
				if (bitmap != null) {
					byte[] optimized = ImageOptimizer.optimizeImage(bitmap, MAX_IMAGE_SIZE_MB);
					String newPath = ImageOptimizer.saveResizedImage(targetItemFile.getAbsolutePath(), optimized);
					if (newPath != null) {
						targetItemFile = new File(newPath);
					}
					bitmap.recycle();
				}
			}
		}
		addItemCallback(data);
	}

	private void handleGalleryResult(Intent data) {
		// Get selected file; an unresolved path adds nothing, not the previous item's file again
		targetItemFile = null;
		final String realPath = CoreUtility.getSafePath(this, data.getData());
		if (realPath != null) {
			File selected = new File(realPath);
			// An oversized file that can't be decoded (a long video) stays the attachment as it is.
			targetItemFile = selected;
			long fileSizeMB = selected.length() / (1024 * 1024);
			if (fileSizeMB >= MAX_IMAGE_SIZE_MB) {
				Bitmap bitmap = ImageOptimizer.decode4kFromFile(realPath);
				if (bitmap != null) {
					byte[] optimized = ImageOptimizer.optimizeImage(bitmap, MAX_IMAGE_SIZE_MB);
					String newPath = ImageOptimizer.saveResizedImage(realPath, optimized);
					if (newPath != null) {
						// The oversized picked file is deleted only after the resized copy is
						// saved; otherwise the original stays as the attachment.
						selected.delete();
						targetItemFile = new File(newPath);
					} else {
						targetItemFile = selected;
					}
					bitmap.recycle();
				}
			} else {
				targetItemFile = new File(realPath);
			}
		}
		addItemCallback(data);
	}

	/**
	 * The request codes are 1337 for a capture, 1338 for the picker and 1987 for the sound
	 * recorder. Any other code, or a result that is not OK, goes to super and adds no item.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check if the request was successfully processed
		if (requestCode == ApplicationConstants.CAMERA_REQUEST && resultCode == RESULT_OK) {
			handleCameraResult(data);
			return;
		} else if (requestCode == ApplicationConstants.GALLERY_REQUEST && resultCode == RESULT_OK) {
			handleGalleryResult(data);
			return;
		} else if (requestCode == ApplicationConstants.AUDIO_REQUEST && resultCode == RESULT_OK && data != null) {
			Uri audioUri = data.getData();
			// The recorder returns a content URI, which is turned into a file path for the item; a
			// URI with no path adds nothing.
			String audioPath = CoreUtility.getRealPathForAudioUri(this, audioUri);
			targetItemFile = audioPath != null ? new File(audioPath) : null;
			addItemCallback(data);
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finding_activity);

		final User user = new UserManager(this).getCurrentUser();

		final Bundle data = getIntent().getExtras();

		adapter = new FindingItemAdapter(this, new ArrayList<FindingItem>());

		// An existing finding's stored items seed the adapter, so they show in the attachments tab
		// and can be deleted.
		if (data != null && data.containsKey(ApplicationConstants.KEY_FINDING)) {
			int findingId = data.getInt(ApplicationConstants.KEY_FINDING);
			KimsDatabase database = ((KimsDatabaseApplication) getApplication()).getDatabase();
			try {
				findingEdit = database.getFindingsDao().queryForId(findingId);
				for (FindingItem fi : findingEdit.getItems()) {
					adapter.addItem(fi);
				}
				setTitle(getResources().getString(R.string.finding_title) + findingEdit.getTitle());
			} catch (Throwable th) {
				Timber.e("FindingActivity onCreate: %s", th.getMessage());
				Crouton.makeText(this, "Unable to find finding id: " + findingId, Style.ALERT).show();
			}
		}

		// The finding type comes from the "kfindingType" extra when present, otherwise from the
		// loaded finding. Both fragments receive it as an argument. Without either, the screen closes.
		if (data == null || (!data.containsKey(ApplicationConstants.KEY_FINDING_TYPE) && findingEdit == null)) {
			finish();
			return;
		}
		int findingType = data.containsKey(ApplicationConstants.KEY_FINDING_TYPE) ? data.getInt(ApplicationConstants.KEY_FINDING_TYPE) : findingEdit.getFindingType();

		Bundle fragmentBundle = new Bundle();
		fragmentBundle.putInt(ApplicationConstants.KEY_FINDING_TYPE, findingType);

		// Set up the action bar with tabs
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Reuse existing fragments instead of recreating them:
		FragmentManager fm = getFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// Items fragment
		itemsFragment = (FindingItemsFragment) fm.findFragmentByTag(ApplicationConstants.TAB_ITEMS);

		if (itemsFragment == null) {
			itemsFragment = new FindingItemsFragment();
			itemsFragment.setArguments(fragmentBundle);
			// Fragments the manager restored after a rotation are already added; they only get
			// this activity's callback below.
			ft.add(android.R.id.content, itemsFragment, ApplicationConstants.TAB_ITEMS);
		}
		itemsFragment.setFragmentHandling(new FindingItemsFragment.FragmentHandling() {

			@Override
			public void onViewCreated() {

				// The adapter is bound to the list once the fragment's view exists.
				getItemsFragment(FindingActivity.this).setFindingItemAdapter(FindingActivity.getAdapter(FindingActivity.this));
			}
		});

		// The attachments fragment starts hidden and the details fragment shown, matching the
		// first tab added below.
		ft.hide(itemsFragment);

		// Details fragment
		detailsFragment = (FindingDetailsFragment) fm.findFragmentByTag(ApplicationConstants.TAB_DETAILS);
		shownFragment = detailsFragment;

		if (detailsFragment == null) {
			detailsFragment = new FindingDetailsFragment();
			detailsFragment.setArguments(fragmentBundle);
			ft.add(android.R.id.content, detailsFragment, ApplicationConstants.TAB_DETAILS);
		}
		detailsFragment.setFragmentHandling(new FindingDetailsFragment.FragmentHandling() {

			@Override
			public void onViewCreated() {
				FindingDetailsFragment df = getDetailsFragment(FindingActivity.this);
				// Fills the form from findingEdit, which is null for a new finding, and the
				// current user's name.
				df.updateFindingUi(getFindingEdit(FindingActivity.this), user.userName);
			}
		});

		ft.show(detailsFragment);

		ft.commit();

		// Each tab's tag is the same string as its fragment tag, which onTabSelected uses to pick
		// the fragment.
		actionBar.addTab(actionBar.newTab().setText(R.string.details).setTag(ApplicationConstants.TAB_DETAILS).setTabListener(this));

		actionBar.addTab(actionBar.newTab().setText(R.string.attachments).setTag(ApplicationConstants.TAB_ITEMS).setTabListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.finding_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each attachment option sets targetItemType before launching, so the result handler
		// labels the new item correctly.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		if (id == R.id.finding_add_new_photo) {
			targetItemType = FindingItem.ITEM_TYPE_IMAGE;
			return addItem(MediaStore.ACTION_IMAGE_CAPTURE, "jpg");
		}
		if (id == R.id.finding_add_new_video) {
			targetItemType = FindingItem.ITEM_TYPE_VIDEO;
			return addItem(MediaStore.ACTION_VIDEO_CAPTURE, "mp4");
		}
		if (id == R.id.finding_add_new_voice) {
			targetItemType = FindingItem.ITEM_TYPE_AUDIO;

			// Start an activity to record sound
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, ApplicationConstants.AUDIO_REQUEST);
				return true;
			} else {
				Timber.e("No app found to handle audio recording intent.");
				final String message = getString(R.string.missing_sound_app);
				Crouton.makeText(this, message, Style.ALERT).show();
				// The item counts as handled even when no recorder exists, after the message
				// is shown.
				return true;
			}
		}
		if (id == R.id.finding_add_photo) {
			targetItemType = FindingItem.ITEM_TYPE_IMAGE;
			// The picker result always returns under 1338, whatever the type, and the type
			// stays in targetItemType.
			return pickFromGalerry(FindingItem.ITEM_TYPE_IMAGE);
		}
		if (id == R.id.finding_add_video) {
			targetItemType = FindingItem.ITEM_TYPE_VIDEO;
			return pickFromGalerry(FindingItem.ITEM_TYPE_VIDEO);
		}
		if (id == R.id.finding_add_voice) {
			targetItemType = FindingItem.ITEM_TYPE_AUDIO;
			return pickFromGalerry(FindingItem.ITEM_TYPE_AUDIO);
		}
		if (id == R.id.finding_save) {
			return onSaveButtonClicked();
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onSaveButtonClicked() {

		// The result of the save is not passed on, so the menu item always counts as handled.
		saveAfterLocationFix();

		return true;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Timber.d("FindingActivity onTabReselected: " + tab.getTag());
	}

	/**
	 * Hides the fragment shown now and shows the one whose tag matches the selected tab, inside
	 * the transaction the action bar supplies.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		if (shownFragment != null) {
			ft.hide(shownFragment);
		}

		if (tab.getTag() == ApplicationConstants.TAB_DETAILS) {
			shownFragment = detailsFragment;
		}

		if (tab.getTag() == ApplicationConstants.TAB_ITEMS) {
			shownFragment = itemsFragment;
		}

		ft.show(shownFragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Timber.d("FindingActivity onTabUnselected: " + tab.getTag());
	}

	/**
	 * itemType 1, 2 or 3 chooses the image, video or audio MIME filter; any other value leaves the
	 * type unset.
	 */
	public boolean pickFromGalerry(int itemType) {

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);

		switch (itemType) {
			case FindingItem.ITEM_TYPE_IMAGE:
				i.setType("image/*");
				break;
			case FindingItem.ITEM_TYPE_VIDEO:
				i.setType("video/*");
				break;
			case FindingItem.ITEM_TYPE_AUDIO:
				i.setType("audio/*");
				break;
		}
		startActivityForResult(Intent.createChooser(i, getText(R.string.select_resource)), ApplicationConstants.GALLERY_REQUEST);
		return true;
	}

	public void saveAfterLocationFix() {
		finalSave();
	}

}
