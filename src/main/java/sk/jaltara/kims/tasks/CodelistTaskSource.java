/*
 * Builds the background tasks that load codelists, either from the backend or from initialization
 * files on external storage, and store them through CodelistSynchronization. The server path reads
 * each codelist's last synchronization date so that it can send it with the request. Both paths
 * parse responses with a per-codelist StreamResultConverter and abort the whole run on the first
 * failure. The file path deletes its files after a successful synchronize. Other tasks report
 * whether init files exist and whether every synchronized codelist table has rows.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.CoreUtility;
import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.dorvabex.android.net.GenericServerResponse;
import sk.dorvabex.android.net.JsonToConvertable;
import sk.dorvabex.android.net.OkHttpClientUtility;
import sk.dorvabex.android.net.OkHttpConnector;
import sk.dorvabex.android.net.StreamResultConverter;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.common.ApplicationConstants.ApplicationCodelist;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.CodelistSync;
import sk.jaltara.kims.data.Habitat;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Layer;
import sk.jaltara.kims.data.Taxon;
import sk.jaltara.kims.data.Taxonomy;
import sk.jaltara.kims.data.Tml;
import sk.jaltara.kims.data.user.Login;
import sk.jaltara.kims.services.CodelistSynchronization;
import sk.jaltara.kims.services.CodelistSynchronization.CodelistSynchronizationData;

import timber.log.Timber;

public class CodelistTaskSource {

    /**
     * Null and nonexistent files are silently skipped.
     */
    public static void deleteCodelistFile(File codelistFile) {
        deleteFile(codelistFile);
    }

    public static File[] findCodelistInitFiles(String directoryName) {
        return getCodeListInitializationFiles(directoryName);
    }

    /**
     * Returns a fresh raw map on every call, keyed by ApplicationCodelist, with
     * StreamResultConverter values.
     */
    public static Map getConverters() {
        return prepareConverters();
    }

    /**
     * The task's String input is the directory name under external storage that is searched for
     * init files.
     */
    public static Task<String, Boolean> checkCodelistInitializationFiles(Activity parent,
                                                                         TaskListener<Boolean> listener) {
        return new Task<>(parent, new CheckCodelistInitializationTaskWorker(), listener);
    }

    /**
     * Raw map from ApplicationCodelist to the last synchronization Date, or to null when none is
     * recorded.
     */
    public static Map getSynchronizationDates(Activity parent) throws SQLException {
        return prepareSynchronizationDates(parent);
    }

    private static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Lists files in the named directory under the external storage root whose names match any
     * codelist's init pattern. It returns null when storage is not mounted, and listFiles also
     * returns null when the directory is missing or not a directory.
     */
    private static File[] getCodeListInitializationFiles(String directoryName) {
        String storageState = Environment.getExternalStorageState();
        // Read-only media is accepted because the files are only listed and read here; deletion
        // happens later, in CodelistInitializationFromFilesTaskWorker.
        if (storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            File codelistDir = new File(Environment.getExternalStorageDirectory(), "/" + directoryName);
            return codelistDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    for (ApplicationCodelist codelist : ApplicationCodelist.values()) {
                        // String.matches must match the whole file name, not just part of it.
                        if (filename.matches(codelist.getInitFileNamePattern())) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        } else {
            Timber.i("sdcard not mounted");
            return null;
        }
    }

    /**
     * The returned task needs a GetCodelistsTaskInput and reports the Boolean that
     * CodelistSynchronization.synchronize returns.
     */
    public static Task<GetCodelistsTaskInput, Boolean> getCodelists(Activity parent,
                                                                    TaskListener<Boolean> listener) {
        return new Task<>(parent, new GetCodelistsTaskWorkerFromServer(), listener);
    }

    /**
     * The returned task only parses the given files and hands back the per-codelist data, without
     * storing it.
     */
    public static Task<File[], Map<ApplicationCodelist, CodelistSynchronizationData>> getCodelistsFromFiles(Activity parent,
                                                                                                             TaskListener<Map<ApplicationCodelist, CodelistSynchronizationData>> listener) {
        return new Task<>(parent, new GetCodelistsTaskWorkerFromFiles(), listener);
    }

    /**
     * Finds init files in the named directory, stores their codelists and then deletes the files.
     */
    public static Task<String, Boolean> initializeCodelistFromFiles(Activity parent,
                                                                    TaskListener<Boolean> listener) {
        return new Task<>(parent, new CodelistInitializationFromFilesTaskWorker(), listener);
    }

    /**
     * Habitat, Taxon, Taxonomy, Tml, Layer and Characteristics have converters. Any other codelist
     * gets null from the map, so parsing it would pass a null converter.
     */
    private static Map<ApplicationCodelist, StreamResultConverter> prepareConverters() {
        Map<ApplicationCodelist, StreamResultConverter> streamResultConverterMap = new HashMap<>();
        streamResultConverterMap.put(ApplicationCodelist.Habitat, new Habitat.CodelistResultConverter());
        streamResultConverterMap.put(ApplicationCodelist.Taxon, new Taxon.CodelistResultConverter());
        streamResultConverterMap.put(ApplicationCodelist.Taxonomy, new Taxonomy.CodelistResultConverter());
        streamResultConverterMap.put(ApplicationCodelist.Tml, new Tml.CodelistResultConverter());
        streamResultConverterMap.put(ApplicationCodelist.Layer, new Layer.CodelistResultConverter());
        streamResultConverterMap.put(ApplicationCodelist.Characteristics, new Characteristic.CodelistResultConverter());

        return streamResultConverterMap;
    }

    /**
     * Every codelist gets a key, even one that was never synchronized, so later lookups can rely
     * on containsKey. The value comes from the first CodelistSync row whose id equals the
     * codelist's id, or stays null.
     */
    private static Map<ApplicationCodelist, Date> prepareSynchronizationDates(Activity parent) throws SQLException {
        List<CodelistSync> codelistSyncs = ((KimsDatabaseApplication) parent.getApplication())
                .getDatabase().getCodelistSyncDao().queryForAll();
        Map<ApplicationCodelist, Date> dates = new HashMap<>();
        for (ApplicationCodelist codelist : ApplicationCodelist.values()) {
            dates.put(codelist, null);
            for (CodelistSync codelistSync : codelistSyncs) {
                if (codelistSync.getId() == codelist.getId()) {
                    dates.put(codelist, codelistSync.getLastSynchronization());
                    break;
                }
            }
        }
        return dates;
    }

    public static Task<Boolean, Boolean> seemsLegit(Activity parent,
                                                    TaskListener<Boolean> listener) {
        return new Task<>(parent, new SeemsLegitTaskWorker(), listener);
    }

    /**
     * True only when findCodelistInitFiles returns a non-null, non-empty array; unmounted storage
     * or a missing directory gives false.
     */
    public static class CheckCodelistInitializationTaskWorker extends TaskWorker<String, Boolean> {

        @Override
        public Boolean doWork(String directoryName) {
            File[] files = findCodelistInitFiles(directoryName);
            if (files != null && files.length != 0) {
                return true;
            }
            return false;
        }
    }

    public static class CodelistInitializationFromFilesTaskWorker extends TaskWorker<String, Boolean> {

        @Override
        public Boolean doWork(String directoryName) {
            // When no files are found, nothing is parsed or deleted, and the worker still returns
            // true.
            File[] codelistFiles = findCodelistInitFiles(directoryName);
            if (codelistFiles != null && codelistFiles.length != 0) {
                Map<ApplicationCodelist, CodelistSynchronization.CodelistSynchronizationData> codelists
                        = new GetCodelistsTaskWorkerFromFiles().doWork(codelistFiles);
                if (!CodelistSynchronization.synchronize(getContext(), codelists)) {
                    return false;
                }
                // Files are deleted only after synchronize returns, so a failed synchronize leaves
                // them in place for another attempt. Only files that produced a map entry are
                // deleted.
                for (CodelistSynchronization.CodelistSynchronizationData data : codelists.values()) {
                    deleteCodelistFile(data.getCodelistFile());
                }
            }
            return true;
        }
    }

    /**
     * Per-request body for a codelist download. The date is the only mutable field, so each
     * codelist gets its own copy with its own date; see resolveInput.
     */
    public static class GetCodelistsTaskInput implements JsonToConvertable {

        private final Login login;
        private final Integer userId;
        private final boolean synchronizeKimsInte;
        private Date date;

        public GetCodelistsTaskInput(Login login, Integer userId, boolean synchronizeKimsInte) {
            this.login = login;
            this.userId = userId;
            this.synchronizeKimsInte = synchronizeKimsInte;
        }

        public Date getDate() {
            return date;
        }

        public Login getLogin() {
            return login;
        }

        public Integer getUserId() {
            return userId;
        }

        public boolean isSynchronizeKimsInte() {
            return synchronizeKimsInte;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        @Override
        public JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("User", login.toJSONObject());
            // date is left null until setDate runs, as it is for a codelist that was never
            // synchronized.
            json.put("Date", CoreUtility.formatDateForServer(date));
            json.put("UserId", userId);
            return json;
        }
    }

    /**
     * Reports whether each codelist marked for synchronization under the given flag has a positive
     * count from its DAO.
     */
    public static class SeemsLegitTaskWorker extends TaskWorker<Boolean, Boolean> {

        @Override
        public Boolean doWork(Boolean synchronizeKimsInte) {
            KimsDatabase database = ((KimsDatabaseApplication) getContext().getApplication())
                    .getDatabase();

            boolean seemsLegit = true;

            for (ApplicationCodelist codelist : ApplicationCodelist.values()) {
                if (codelist.isSynchronize(synchronizeKimsInte)) {
                    try {
                        // The boolean is only ever ANDed, so one non-positive count makes the
                        // result false for good: counts 5 then 0 give true, then false and a stop.
                        long count = database.getDao(codelist.getEntityClass()).countOf();
                        seemsLegit = seemsLegit && (count > 0);
                        Timber.d("SeemsLegitTaskWorker: codelist=%s, count=%d, result=%b",
                                codelist.getName(), count, seemsLegit);
                        if (!seemsLegit) {
                            break;
                        }
                    } catch (SQLException e) {
                        // A SQLException is logged and that codelist is skipped, leaving the
                        // result as it was.
                        Timber.e("SeemsLegitTaskWorker error: %s. Codelist %s", e.getMessage(), codelist.name());
                    }
                }
            }
            return seemsLegit;
        }
    }

    /**
     * Downloads every codelist selected by the input's flag and passes all of them to
     * CodelistSynchronization.synchronize in one call.
     */
    public static class GetCodelistsTaskWorkerFromServer extends TaskWorker<GetCodelistsTaskInput, Boolean> {

        @Override
        public Boolean doWork(GetCodelistsTaskInput input) {
            Map<ApplicationCodelist, CodelistSynchronization.CodelistSynchronizationData> results = new HashMap<>();
            // One timestamp is taken before any request, so every codelist from this run gets the
            // same synchronization date.
            Date synchronizationDate = new Date();
            try {
                OkHttpClient httpClient = OkHttpClientUtility.getInstance().getHttpClient();
                OkHttpConnector connector = new OkHttpConnector(httpClient);

                Map converters = getConverters();
                Map dates = getSynchronizationDates(getContext());

                for (ApplicationConstants.ApplicationCodelist codelist : ApplicationConstants.ApplicationCodelist.values()) {
                    if (codelist.isSynchronize(input.isSynchronizeKimsInte())) {
                        String url = ApplicationConstants.Backend.constructBackendUrl(codelist.getUrlSuffix());
                        // A copy of the input carrying this codelist's last synchronization date
                        // is sent, leaving the caller's input unchanged.
                        GetCodelistsTaskInput taskInputWithDate = resolveInput(codelist, dates, input);

                        Timber.d("GetCodelistsTaskWorkerFromServer. Reading cl %s", codelist.getName());
                        String generalResponseString = connector.postJsonString(url, taskInputWithDate);

                        StreamResultConverter converter = (StreamResultConverter) converters.get(codelist);
                        Timber.d("GetCodelistsTaskWorkerFromServer. Converting cl %s", codelist.getName());
                        GenericServerResponse response = GenericServerResponse.convert(generalResponseString, converter, codelist);
                        // A response counts as usable only when Success is set and Result is an
                        // ArrayList; anything else aborts the whole run.
                        if (response.Success && response.Result instanceof ArrayList) {
                            results.put(codelist, new CodelistSynchronization.
                                    CodelistSynchronizationData(
                                    (ArrayList) response.Result, synchronizationDate));
                        } else {
                            throw new RuntimeException("Failed to synchronize codelist "
                                    + codelist.getName());
                        }
                    }
                }
            } catch (Throwable e) {
                Timber.e("GetCodelistsTaskWorkerFromServer error: %s", e.getMessage());
                throw new RuntimeException("Codelist synchronization failed", e);
            }
            // Runs only after every selected codelist downloaded and converted successfully.
            return CodelistSynchronization.synchronize(getContext(), results);
        }

        private GetCodelistsTaskInput resolveInput(ApplicationCodelist codelist,
                                                   Map<ApplicationCodelist, Date> dates, GetCodelistsTaskInput input) {

            GetCodelistsTaskInput result = new GetCodelistsTaskInput(
                    input.getLogin(), input.getUserId(), input.isSynchronizeKimsInte());
            // dates from prepareSynchronizationDates has every codelist as a key, so a
            // never-synchronized codelist gets null here.
            result.setDate(dates.containsKey(codelist) ? dates.get(codelist) : null);
            return result;
        }
    }

    /**
     * Parses the given init files into per-codelist synchronization data, keeping each file
     * reference so that it can be deleted later.
     */
    public static class GetCodelistsTaskWorkerFromFiles
            extends TaskWorker<File[], Map<ApplicationCodelist, CodelistSynchronizationData>> {

        @Override
        public Map<ApplicationCodelist, CodelistSynchronizationData> doWork(File[] files) {
            Map<ApplicationCodelist, CodelistSynchronization.CodelistSynchronizationData> results = new HashMap<>();
            try {
                Map converters = getConverters();
                // Each file is assigned to the first codelist whose pattern matches its whole
                // name; files matching none are ignored.
                for (File file : files) {
                    for (ApplicationCodelist codelist : ApplicationCodelist.values()) {
                        if (file.getName().matches(codelist.getInitFileNamePattern())) {
                            Timber.d("GetCodelistsTaskWorkerFromFiles. Reading cl %s from file %s",
                                    codelist.getName(), file.getName());
                            StreamResultConverter converter =
                                    (StreamResultConverter) converters.get(codelist);
                            InputStream inputStream = null;
                            try {
                                Date synchronizationDate = resolveSynchronizationDate(file.getName());
                                inputStream = new BufferedInputStream(new FileInputStream(file));
                                Timber.d("GetCodelistsTaskWorkerFromFiles. Converting cl %s",
                                        codelist.getName());
                                GenericServerResponse response =
                                        GenericServerResponse.convert(inputStream, converter, codelist);
                                if (response.Success && response.Result instanceof ArrayList) {
                                    // Two files for the same codelist overwrite each other, so
                                    // only the later one in the array stays in the map, and only
                                    // that one is deleted later.
                                    results.put(codelist, new CodelistSynchronization.
                                            CodelistSynchronizationData((ArrayList)
                                            response.Result, synchronizationDate, file));
                                } else {
                                    throw new RuntimeException("Failed to synchronize codelist "
                                            + codelist.getName());
                                }
                            } finally {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                            break;
                        }
                    }
                }
                return results;
            } catch (Throwable e) {
                Timber.e("GetCodelistsTaskWorkerFromFiles error: " + e.getMessage());
                // Any failure, including a bad file name date, aborts the whole batch; no partial
                // map is returned.
                throw new RuntimeException("Codelist synchronization failed", e);
            }
        }

        // the file name has three parts separated by '.', ',' or '_', the second one being the date
        private Date resolveSynchronizationDate(String fileName) {
            try {
                // Parses the middle part as an eight-digit date in the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                format.setLenient(false); // a month 13 or a day 32 is refused, not rolled over
                String[] fileNameParts = fileName.split("[\\.,_]");
                // A name with one more separator, such as an extra underscore, splits into four
                // parts and is rejected.
                if (fileNameParts.length == 3) {
                    String datePart = fileNameParts[1];
                    return format.parse(datePart);
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to resolve synchronization date from filename " +
                        fileName, e);
            }
            throw new RuntimeException("Failed to resolve synchronization date from filename "
                    + fileName);
        }
    }
}
