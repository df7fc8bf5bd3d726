/*
 * Uploads locally stored findings and monitorings to the backend as an AsyncTask, reporting
 * progress and outcome through a single notification. doInBackground checks connectivity and
 * fetches media size limits, then walks the list. For each unprocessed finding it validates the
 * attachments, posts the finding's JSON to get a server id, sends the files as multipart posts,
 * and marks the finding processed in the local database. Each unprocessed monitoring is posted and
 * marked the same way. Any failure sets errorOcurred, which makes onPostExecute leave the failure
 * notification in place and skip both the completion notice and the callback.
 */
package sk.jaltara.kims.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.CoreUtility;
import sk.dorvabex.android.net.GenericServerResponse;
import sk.dorvabex.android.net.JsonToConvertable;
import sk.dorvabex.android.net.OkHttpClientUtility;
import sk.dorvabex.android.net.OkHttpConnector;
import sk.dorvabex.android.net.ResultConverter;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.common.BackendConfiguration;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.Monitoring;
import sk.jaltara.kims.data.Uploadable;
import sk.jaltara.kims.data.user.Login;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.pub.R;
import sk.jaltara.kims.services.mediasize.MediaSizeManager;
import sk.jaltara.kims.services.mediasize.MediaSizeResponse;

import timber.log.Timber;

/**
 * The parameter type is the list of items to send; the result is the list of items this run
 * actually uploaded and marked. No progress values are published.
 */
public class UploadServiceTask extends AsyncTask<ArrayList<Uploadable>, Void, ArrayList<Uploadable>>
{
    private final Context context;
    private final KimsDatabase db;
    private final NotificationManager notifyManager;
    private final NotificationCompat.Builder notifyBuilder;
    private final UploadServiceTaskCallback callback;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute. Once it is true,
     * the run is treated as failed, even if some items were already uploaded and are in the
     * returned list.
     */
    private boolean errorOcurred = false;

    public UploadServiceTask(Context context,
                             KimsDatabase db,
                             NotificationManager notifyManager,
                             NotificationCompat.Builder notifyBuilder,
                             UploadServiceTaskCallback callback)
    {
        this.context = context;
        this.db = db;
        this.notifyManager = notifyManager;
        this.notifyBuilder = notifyBuilder;
        this.callback = callback;
        Timber.d("init in ctor");
    }

    /**
     * Runs on the worker thread. It returns null only on the two early exits, no connection and an
     * invalid attachment. Every other path, including a caught exception, returns the items
     * processed up to that point.
     */
    @Override
    public ArrayList<Uploadable> doInBackground(ArrayList<Uploadable>... uplists)
    {
        Timber.d("doInBackground awaiting connectivity");

        BackendConfiguration.obtain();

        // Without connectivity nothing is attempted: the failure notification is shown,
        // errorOcurred is set and null is returned.
        if (!CoreUtility.isConnectionAvailable(context))
        {
            Timber.e("No internet connection");
            notifyBuilder.setContentTitle(context.getString(R.string.synchronization));
            notifyBuilder.setContentText(context.getString(R.string.your_internet_connection_is_wonky_));
            notifyBuilder.setSmallIcon(R.drawable.ic_stat_kims);
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // A max of 1 with progress 0 draws an empty determinate bar, replacing whatever
            // progress the earlier notification showed.
            notifyBuilder.setProgress(1, 0, false);
            // Every notification in this class uses id 0, so each call replaces the previous one
            // instead of stacking.
            notifyManager.notify(0, notifyBuilder.build());
            errorOcurred = true;
            return null;
        }
        Timber.d("Connection available");

        // The current user's login is captured once and sent with every upload in this run.
        Login user = new Login(new UserManager(context).getCurrentUser());
        Timber.d("doInBackground: %s user manager created", user.toString());

        // One timestamp is taken before the loop, so every item marked in this run gets the same
        // processed date.
        Date dateProcessing = new Date();       // processing moment
        Timber.d("doInBackground: dateProcessing=%s", dateProcessing.toString());

        ArrayList<Uploadable> processed = new ArrayList<>();

        try
        {
            // Only the first list argument is read. A call with no lists would throw here and end
            // up in the catch below.
            ArrayList<Uploadable> uplist = uplists[0];
            Timber.d("doInBackground: %d item(s) to upload", uplist.size());

            final MediaSizeManager mediasizes = new MediaSizeManager();
            Timber.d("doInBackground: mediaSizeManager created");
            // Limits are fetched once per run and reused for every attachment. A null answer is
            // turned into an exception so that the generic failure path below handles it.
            final MediaSizeResponse sizes = mediasizes.getFromServer();

            if (sizes == null)
            {
                throw new RuntimeException("unable to get mediaSizes from Server");
            }

            OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient();
            Timber.d("doInBackground: http client initialized");

            // index is incremented before the progress update, so with three items the bar shows
            // 1, 2 and 3 of 3. Skipped items still advance it.
            int index = 0;
            for (Uploadable u : uplist)
            {
                // progress position of the current item (1-based)
                index++;
                Timber.d("doInBackground: spawning notification for upload no.: %d", index);
                notifyBuilder.setContentTitle(context.getString(R.string.synchronization));
                notifyBuilder.setContentText(context.getString(R.string.in_progress_));
                notifyBuilder.setSmallIcon(R.drawable.ic_stat_kims);
                notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                notifyBuilder.setProgress(uplist.size(), index, false);
                notifyManager.notify(0, notifyBuilder.build());
                if (u instanceof Finding)
                {
                    Timber.d("doInBackground: yep it is Finding");
                    Finding betterFinding = (Finding) u;
                    // - skip already processed finding
                    if (betterFinding.isProcessed())
                    {
                        Timber.w("doInBackground: this finding %d is already processed", betterFinding.getId());
                        continue;
                    }
                    Timber.d("doInBackground: processing finding with local id=%d", betterFinding.getId());
                    // - create preparations
                    ArrayList<FindingItem> attachments = betterFinding.getItems();
                    Timber.d("doInBackground: finding local id=%d got %d attachment(s)", betterFinding.getId(), attachments.size());
                    // - validate against mediaSizes { file specification }
                    for (FindingItem fi : attachments)
                    {
                        Timber.d("doInBackground: validating attachment %s against mediaSizes", fi.getPathTo());
                        if (!mediasizes.isValid(sizes, fi, context))
                        {
                            Timber.w("doInBackground: attachment %s is invalid", fi.getPathTo());

                            notifyBuilder.setContentTitle(context.getString(R.string.synchronization));
                            notifyBuilder.setContentText(context.getString(R.string.synchronization_failed_limitation));
                            notifyBuilder.setSmallIcon(R.drawable.ic_stat_kims);
                            notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            notifyBuilder.setProgress(1, 0, false);
                            notifyManager.notify(0, notifyBuilder.build());

                            errorOcurred = true;
                            return null;
                        }
                    }
                    // # base finding upload ##############################
                    // - execute upload
                    UploadTaskInput<Finding> uplInput = new UploadTaskInput<>(user, betterFinding);
                    // This text is only logged; the upload itself sends uplInput, not this string.
                    final String json = betterFinding.toJSONObject().toString();
                    Timber.d("doInBackground: created json=%s", json);
                    Integer findingUploadedID = uploadFinding(client, uplInput);
                    // A null id means the server did not report a usable Result. Throwing sends
                    // the run to the failure path before any attachment is posted.
                    if (findingUploadedID == null)
                    {
                        // catestrophic situation
                        Timber.w("Unable to upload finding, uploadid hasn't been returned from server.");
                        throw new RuntimeException("finding uploadId is null");
                    }
                    // # resulting id obtained successfully
                    // - upload attachments packed {only if file exists}
                    boolean uploaded = uploadFindingItems(client,user,findingUploadedID,betterFinding.getItems());
                    if (!uploaded)
                    {
                        // if not successful, throw exception
                        Timber.w("Unable to upload finding, uploadFindingItems failed!");
                        throw new RuntimeException("error uploading finding attachments");
                    }
                    // - update finding local status as uploaded
                    markProcessed(betterFinding, dateProcessing);
                    processed.add(betterFinding);
                }
                if (u instanceof Monitoring)
                {
                    Timber.d("doInBackground: yep it is Monitoring");
                    Monitoring betterMonitoring = (Monitoring) u;
                    // - is monitoring already uploaded?
                    if (betterMonitoring.isProcessed())
                    {
                        Timber.d("doInBackground: this monitoring %d is already processed", betterMonitoring.getId());
                        continue;
                    }
                    // # base monitoring upload ##############################
                    // - prepare http command
                    UploadTaskInput<Monitoring> uplInput = new UploadTaskInput<>(user, betterMonitoring);
                    final String json = betterMonitoring.toJSONObject().toString();
                    Timber.d("doInBackground: created json=%s", json);
                    // - execute upload
                    Integer monitoringUploadedID = uploadMonitoring(client, uplInput);
                    if (monitoringUploadedID == null)
                    {
                        // catestrophic situation
                        Timber.w("Unable to upload monitoring, uploadid hasn't been returned from server.");
                        throw new RuntimeException("monitoring uploadId is null");
                    }
                    // - resulting id obtained successfully
                    markProcessed(betterMonitoring, dateProcessing);
                    processed.add(betterMonitoring);
                }
            }
        }
        catch (Throwable e)
        {
            notifyBuilder.setContentTitle(context.getString(R.string.synchronization));
            notifyBuilder.setContentText(context.getString(R.string.synchronization_failed_));
            notifyBuilder.setSmallIcon(R.drawable.ic_stat_kims);
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notifyBuilder.setProgress(1, 0, false);
            notifyManager.notify(0, notifyBuilder.build());
            Timber.e("UploadServiceTask error: %s", e.getMessage());
            errorOcurred = true;
        }
        Timber.d("doInBackground: done");
        return processed;
    }

    /**
     * Runs on the main thread after doInBackground. On error it returns at once, leaving the
     * failure notification visible and not calling the callback.
     */
    @Override
    public void onPostExecute(ArrayList<Uploadable> processed)
    {
        if (errorOcurred)
        {
            Timber.w("onPostExecute error in previous op");
            return;
        }
        // Clears the progress notification before the outcome is shown.
        notifyManager.cancelAll();
        if (processed == null)
        {
            Timber.w("UploadServiceTask nothing to post process ?");
            return;
        }

        Timber.d("onPostExecute: processed.size=%d", processed.size());
        // When nothing was uploaded, for example because every item was already processed, no
        // completion notification appears, but the callback below still runs.
        if (processed.size() > 0)
        {
            notifyBuilder.setContentTitle(context.getString(R.string.synchronization));
            // The count is placed between two string resources: with 4 uploaded items the text is
            // the first resource, then 4, then the second resource.
            notifyBuilder.setContentText(context.getString(R.string.synchronization_complete_) + (processed.size()) + context.getString(R.string._excl));
            notifyBuilder.setSmallIcon(R.drawable.ic_stat_kims);
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // A max of 0 removes the progress bar from the completion notification.
            notifyBuilder.setProgress(0, 0, false);
            notifyManager.notify(0, notifyBuilder.build());
        }

        // The callback is called only if it reports itself active; a null callback is allowed.
        if (callback != null && callback.isActive())
        {
            Timber.d("onPostExecute: spawning active callback");
            callback.finished();
        }
        else
        {
            Timber.d("onPostExecute: unable to spawn callback (ain't no active)");
        }
    }

    /**
     * mark input entity as uploaded in local database
     *
     * @param item database base entity
     * @param date accuired datetime
     */
    private void markProcessed(Uploadable item, Date date)
    {
        // The flags are set on the object first and then persisted through the DAO that matches
        // its type. An SQLException is rethrown unchecked, so doInBackground's catch ends the run.
        item.setDateProcessed(date);
        item.setProcessed(true);
        try
        {
            if (item instanceof Finding)
            {
                this.db.getFindingsDao().update((Finding) item);
            }
            if (item instanceof Monitoring)
            {
                this.db.getMonitoringDao().update((Monitoring)item);
            }
        }
        catch (SQLException e)
        {
            Timber.e("UploadServiceTask unable to mark item as processed: %s", e.getMessage());
            throw new RuntimeException("Data synchronization failed", e);
        }
    }


    // *********************************************************************************************
    // ***                  exchange types / objects / converters / commands                     ***
    // *********************************************************************************************

    // *********************************************************************************************
    // *** Entity & Aggregation                                                                  ***
    // *********************************************************************************************

    public static class UploadTaskInput<T extends JsonToConvertable> implements JsonToConvertable
    {
        private final Login login;
        private final T data;

        /**
         * Private, so only UploadServiceTask builds these wrappers.
         */
        private UploadTaskInput(Login login, T data)
        {
            this.login = login;
            this.data = data;
        }

        /**
         * Produces an object with the login JSON under "User" and the entity JSON under "Data".
         * Both parts come from their own toJSONObject, so their shapes are defined there.
         */
        public JSONObject toJSONObject() throws JSONException
        {
            JSONObject jobj = new JSONObject();
            jobj.put("User", this.login.toJSONObject());
            jobj.put("Data", this.data.toJSONObject());
            return jobj;
        }
    }

    // *********************************************************************************************
    // *** Result Converters                                                                     ***
    // *********************************************************************************************

    public static class UploadIdResultConverter implements ResultConverter<Integer>
    {
        /**
         * Private; instances are created only inside UploadServiceTask.
         */
        private UploadIdResultConverter() {}

        @Override
        public Integer convert(JSONObject jsonObject) throws JSONException
        {
            // Returns null when the response is missing, has no Result key, or has Result set to
            // JSON null. The callers treat a null id as a failure.
            if (jsonObject == null || !jsonObject.has("Result") || (jsonObject.has("Result") && jsonObject.isNull("Result")))
            {
                return null;
            }
            // Result is read as a string and then parsed, so both 42 and "42" give 42. A
            // non-numeric value throws NumberFormatException, which ends the run.
            return Integer.parseInt(jsonObject.getString("Result"));
        }
    }

    // *********************************************************************************************
    // ***                                      commands                                         ***
    // *********************************************************************************************

    /**
     * send specified finding to server and read uploaded id back
     *
     * @param client       http client
     * @param uploadingDto finding aggregated User + Finding Data + FindingItems List
     * @return uploaded finding ID
     * @throws IOException   during transfer
     * @throws JSONException during processing
     */
    private static Integer uploadFinding(OkHttpClient client, UploadTaskInput<Finding> uploadingDto) throws IOException, JSONException
    {
        Timber.d("finding upload started");
        OkHttpConnector connector = new OkHttpConnector(client);

        JSONObject jsonIn = connector.postJson(ApplicationConstants.Backend.NEW_FINDING, uploadingDto);

        Timber.d("finding upload done= %s", jsonIn.toString());

        // Converting with UploadIdResultConverter makes Result hold the new server id, or null.
        GenericServerResponse<Integer, String> fiUploadResult = GenericServerResponse.convert(jsonIn, new UploadIdResultConverter(), null);
        // A reply marked unsuccessful becomes an exception carrying the server's Message, which
        // reaches doInBackground's catch as the generic failure notice.
        if (fiUploadResult != null && !fiUploadResult.Success)
        {
            throw new RuntimeException("Uploading finding item failed!" + fiUploadResult.Message);
        }
        if (fiUploadResult.Success)
        {
            // The id can still be null here if Success is set but Result is absent; the caller
            // treats that as a failure.
            return fiUploadResult.Result;
        }
        return null;
    }

    /**
     * resolve the upload url for the attachment type of the given finding item
     */
    private static String resolveFindingItemUrl(FindingItem item, Login user, int newFindingID)
    {
        // Picks the upload endpoint by attachment type and fills in the finding id, user name and
        // password. Any other type throws, which aborts the whole run through doInBackground's
        // catch.
        switch (item.getItemType())
        {
            case FindingItem.ITEM_TYPE_IMAGE:
                return ApplicationConstants.Backend.prepareParametrizedUrl(ApplicationConstants.Backend.FINDING_ITEM_UPLOAD_IMAGE, String.valueOf(newFindingID), user.userName, user.password);
            case FindingItem.ITEM_TYPE_VIDEO:
                return ApplicationConstants.Backend.prepareParametrizedUrl(ApplicationConstants.Backend.FINDING_ITEM_UPLOAD_VIDEO, String.valueOf(newFindingID), user.userName, user.password);
            case FindingItem.ITEM_TYPE_AUDIO:
                return ApplicationConstants.Backend.prepareParametrizedUrl(ApplicationConstants.Backend.FINDING_ITEM_UPLOAD_AUDIO, String.valueOf(newFindingID), user.userName, user.password);
        }
        throw new RuntimeException("Unknown finding item type");
    }

    /**
     * send specified finding items to server
     * not in Transaction
     *
     * @param client        http client
     * @param user          credentials
     * @param findingID     ID of upload finding
     * @param findingItems  list of attachments
     * @return false if any of FindingItem files fail to upload
     */
    private static boolean uploadFindingItems(OkHttpClient client, Login user, int findingID, List<FindingItem> findingItems) throws IOException
    {
        boolean result = true;
        // Items are sent one by one. A failed response only clears result and the loop goes on, so
        // some files may already be stored on the server when false is returned.
        for (FindingItem fi : findingItems)
        {
            File file = new File(fi.getPathTo());
            // if the file doesn't exist, do not upload
            if (!file.exists())
            {
                Timber.w("Specified file: " + fi.getPathTo() + ": doesn't exist - skipping !");
                continue;
            }

            Timber.d("uploadFindingItems: length=%d, if=%s", file.length(), fi.getPathTo());
            String url = resolveFindingItemUrl(fi, user, findingID);

            // Credentials and the finding id are sent as form fields as well as in the URL. The
            // file goes as an octet-stream part under its own name.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("UserName", user.userName)
                    .addFormDataPart("Password", user.password)
                    .addFormDataPart("ID", Integer.toString(findingID))
                    .addFormDataPart(
                            "File",
                            file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file)
                    ).build();

            Request request = new Request.Builder().url(url).method("POST", requestBody).build();
            // try-with-resources closes the response after the status check. An IOException from
            // execute propagates out and stops the remaining attachments.
            try (Response response = client.newCall(request).execute())
            {
                if (!response.isSuccessful())
                {
                    Timber.e("Upload failed: %s", response.message());
                    result = false;
                }
                else
                {
                    Timber.d("Upload successful for file: %s", file.getName());
                }
            }
        }
        return result;
    }

    /**
     * Same flow as uploadFinding, against the monitoring endpoint. It posts the wrapper and
     * converts the reply with UploadIdResultConverter. It throws with the server's Message when
     * Success is false and otherwise returns the id, which may be null.
     */
    private static Integer uploadMonitoring(OkHttpClient client, UploadTaskInput<Monitoring> uploadingDto) throws IOException, JSONException
    {
        Timber.d("monitoring upload started");
        OkHttpConnector connector = new OkHttpConnector(client);

        JSONObject jsonIn = connector.postJson(ApplicationConstants.Backend.NEW_MONITORING, uploadingDto);

        Timber.d("monitoring upload done= %s", jsonIn.toString());

        GenericServerResponse<Integer, String> uploadResult = GenericServerResponse.convert(jsonIn, new UploadIdResultConverter(), null);
        if (uploadResult != null && !uploadResult.Success)
        {
            throw new RuntimeException("Uploading monitoring item failed! " + uploadResult.Message);
        }
        if (uploadResult.Success)
        {
            return uploadResult.Result;
        }
        return null;
    }

    /**
     * Lets the caller learn that a run succeeded: onPostExecute calls finished only when no error
     * occurred and isActive returns true.
     */
    public interface UploadServiceTaskCallback
    {
        boolean isActive();

        void finished();
    }
}
