/*
 * Uploads unsynchronized findings and monitorings, or a given list of items, while keeping a
 * single status notification current. uploadData gathers the items if none were passed, posts an
 * in-progress notification and hands the items to UploadServiceTask. The task reports back through
 * uploadServiceTaskCallback, which forwards completion to the caller's callback only while that
 * callback is active. Any failure along the way replaces the notification with a failure message.
 */
package sk.jaltara.kims.services;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationCompat;

import java.sql.SQLException;
import java.util.ArrayList;

import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Monitoring;
import sk.jaltara.kims.data.Uploadable;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.pub.R;
import sk.jaltara.kims.tasks.UploadServiceTask;

import timber.log.Timber;

public class UploadManager {


	private final Context context;
	private final UploadManagerCallback callback;
	private final UploadServiceTask.UploadServiceTaskCallback uploadServiceTaskCallback;

	/**
	 * Passing null makes uploadData collect every unprocessed finding and monitoring of the
	 * current user.
	 */
	public void uploadData() {

		uploadData(null);
	}

	@SuppressWarnings("unchecked")
	public void uploadData(ArrayList<Uploadable> uploadItems) {

		Timber.d("UploadServiceReceiver: uploading data...");

		NotificationManager notificationManager;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, KimsDatabaseApplication.CHANNEL_ID);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Only logged; the upload is attempted whether or not a network is connected.
		boolean isNetworkActive = networkInfo != null && networkInfo.isConnected();

		Timber.d("isConnected: " + isNetworkActive);

		KimsDatabase db = new KimsDatabase(context);
		UserManager userManager = new UserManager(context);

		try {

			// A non-null list is uploaded as given, even when it is empty.
			if (uploadItems == null) {

				try {

					uploadItems = prepareDataForUpload(
							db,
							userManager);

				} catch (SQLException e) {

					Timber.e("Failed to read unprocessed data entries");
					throw new RuntimeException("Failed to read unprocessed data entries", e);
				}
			}

			try {

				doUpload(
						notificationManager,
						mBuilder, db,
						uploadItems);

			} catch (Exception e) {

				Timber.e("Failed to upload data");
				throw new RuntimeException("Failed to upload data", e);
			}

		} catch (Exception e) {

			// Both inner failures are rethrown as RuntimeException so they end up here; reusing
			// notification id 0 replaces the in-progress notice with the failure one.
			mBuilder.setContentTitle(context.getString(R.string.synchronization));
			mBuilder.setContentText(context.getString(R.string.synchronization_failed_));
			mBuilder.setSmallIcon(R.drawable.ic_stat_kims);
			mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			mBuilder.setProgress(0, 0, false);

			notificationManager.notify(0, mBuilder.build());
		}
	}

	public UploadManager(
			Context context,
			UploadManagerCallback callback) {

		this.context = context;
		this.callback = callback;

		this.uploadServiceTaskCallback = new UploadServiceTask.UploadServiceTaskCallback() {

			@Override
			public void finished() {

				// Skips calling back into a caller that is no longer active; a null callback
				// counts as inactive, so the constructor accepts null.
				if (isActive()) {

					callback.finished();
				}
			}

			@Override
			public boolean isActive() {

				return callback != null && callback.isActive();
			}
		};
	}

	private void doUpload(
			NotificationManager notificationManager,
			NotificationCompat.Builder mBuilder,
			KimsDatabase db,
			ArrayList<Uploadable> uploadItems) {

		mBuilder.setContentTitle(context.getString(R.string.synchronization));
		mBuilder.setContentText(context.getString(R.string.in_progress_));
		mBuilder.setSmallIcon(R.drawable.ic_stat_kims);
		mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		mBuilder.setProgress(0, 0, true);

		// Shown before the task starts, with an indeterminate progress bar, so the user sees the
		// upload begin.
		notificationManager.notify(0, mBuilder.build());

		UploadServiceTask uploadServiceTask = new UploadServiceTask(
				this.context,
				db,
				notificationManager,
				mBuilder,
				uploadServiceTaskCallback);

		// The builder and notification manager are passed on so the task can keep updating the
		// same notification.
		uploadServiceTask.execute(uploadItems);
	}

	private ArrayList<Uploadable> prepareDataForUpload(
			KimsDatabase db,
			UserManager userManager) throws SQLException {

		ArrayList<Uploadable> uploadItems = new ArrayList<>();

		// Findings come first, then monitorings, both read for the current user.
		uploadItems.addAll(Finding.Dao.Instance.readAllUnprocessedForUser(db, userManager.getCurrentUser()));
		uploadItems.addAll(Monitoring.Dao.Instance.readAllUnprocessedForUser(db, userManager.getCurrentUser()));

		return uploadItems;
	}

	public interface UploadManagerCallback {

		void finished();

		boolean isActive();
	}
}
