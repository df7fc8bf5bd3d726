/*
 * Makes blocking HTTP calls through a shared OkHttpClient: GET and POST requests whose body comes
 * back as text or a JSONObject, and a download into the app's downloads folder on external
 * storage. The JSON methods throw IOException on a non-2xx status and close the response through
 * try-with-resources after reading the body. getJson and postJson only add JSONObject parsing on
 * top of the string variants. execute() runs synchronously, so every method blocks its calling
 * thread.
 */
package sk.dorvabex.android.net;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import sk.jaltara.kims.data.KimsDatabaseApplication;

import timber.log.Timber;

public class OkHttpConnector {
    private final OkHttpClient client;

    public OkHttpConnector(OkHttpClient client) {
        this.client = client;
    }

    private String getSuggestedFileName(Response response) {
        // Takes the text after "filename=" up to its closing quote, or up to the next ';' when
        // unquoted, and removes all quotes. For example, attachment; filename="report 1.pdf";
        // size=41 yields report 1.pdf once trimmed.
        String disposition = response.header("Content-Disposition");
        if (disposition != null && disposition.contains("filename=")) {
            String filename = disposition.split("filename=")[1];
            int end = filename.startsWith("\"") ? filename.indexOf('"', 1) + 1 : filename.indexOf(';');
            if (end > 0) {
                filename = filename.substring(0, end);
            }
            return filename.replace("\"", "").trim();
        }
        return null;
    }

    /**
     * Every local or HTTP failure returns null; only I/O errors during the call or the copy
     * propagate as IOException.
     */
    public File getFileAttachment(KimsDatabaseApplication kda, final String url) throws IOException {
        if (kda == null) {
            Timber.e("getFileAttachment: provide KDA!");
            return null;
        }

        // check sd card
        String storageState = Environment.getExternalStorageState();
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            Timber.e("getFileAttachment: SD card not mounted!");
            return null;
        }

        // The target folder is the external storage root, then the application folder from kda,
        // then downloads.
        File downloadDirectory = new File(Environment.getExternalStorageDirectory(), "/" + kda.getApplicationFolder() + "/downloads");
        if (!downloadDirectory.exists()) {
            if (!downloadDirectory.mkdirs()) {
                Timber.e("getFileAttachment: Unable to create directory %s", downloadDirectory.getAbsolutePath());
                return null;
            }
        }

        // prepare the request
        Request request = new Request.Builder()
                .url(url)
                .build();

        // try to fire the request
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Timber.e("getFileAttachment error: %s", response.code());
                return null;
            }

            // try to derive name of the downloaded file
            String name = getSuggestedFileName(response);
            if (name == null) {
                Timber.e("getFileAttachment: No filename in Content-Disposition");
                return null;
            }
            // Spaces become underscores, so report 1.pdf is saved as report_1.pdf.
            File outputFile = new File(downloadDirectory, name.replace(" ", "_")); // replace spaces in the filename
            String downloadPath = downloadDirectory.getCanonicalPath() + File.separator;
            // Canonical paths resolve .. and links, so a name such as ../x.pdf resolves outside
            // the download folder and is refused. The trailing separator stops a sibling folder
            // such as downloads2 from passing the prefix check.
            if (!outputFile.getCanonicalPath().startsWith(downloadPath)) {
                Timber.e("getFileAttachment: Filename %s points outside of %s", name, downloadDirectory.getAbsolutePath());
                return null;
            }

            // stream the outputFile
            try (InputStream in = response.body().source().inputStream();
                 final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                // Copies in 1 KB chunks. totalLength is used only for the log line, which rounds
                // down to whole kB, so 1500 bytes logs as 1.
                byte[] buffer = new byte[1024];
                int length = 0;
                int totalLength = 0;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    totalLength += length;
                }

                Timber.i("getFileAttachment: Downloaded %d kB from %s", totalLength/1024, url);
                return outputFile;
            }
        }
    }

    public JSONObject getJson(String url) throws IOException, JSONException {
        String json = getJsonString(url);
        // A body that is not a JSON object raises JSONException.
        return new JSONObject(json);
    }
    
    // get json file content as string
    public String getJsonString(String url) throws IOException {
        // Stays null only when the response carries no body.
        String ret = null;
        // prepare the request
        Request request = new Request.Builder()
                .url(url)
                .build();

        // try to fire the request
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Timber.e("getJson error: %s", response.code());
                // Non-2xx statuses become IOException, so callers handle HTTP and network failures
                // in the same catch.
                throw new IOException("Unexpected code " + response);
            }

            if (response.body() != null) {
                // string() reads the whole body into memory, and it must happen before the try
                // block closes the response.
                ret = response.body().string();
            }
            return ret;
        }
    }
    
    public JSONObject postJson(String url, JsonToConvertable jsonify) throws IOException, JSONException {
        Timber.d("postJson: url=%s", url);
        String resultJson = postJsonString(url, jsonify);
        Timber.d("postJson: url=%s response=%s", url, resultJson);
        return new JSONObject(resultJson);
    }
    
    public String postJsonString(String url, JsonToConvertable jsonify) throws IOException, JSONException {
        Timber.d("postJsonString: url=%s", url);
        String ret = null;
        // prepare the request
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        // Serialization runs before any network activity, so a JSONException here means no request
        // was sent.
        JSONObject json = jsonify.toJSONObject();
        RequestBody body = RequestBody.create(json.toString(), JSON);
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .build();

        // try to fire the request
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Timber.e("postJson error: %s", response.code());
                // Same status handling as getJsonString: any non-2xx code throws, and the response
                // is still closed.
                throw new IOException("Unexpected code " + response);
            }

            if (response.body() != null) {
                ret = response.body().string();
            }
            return ret;
        }
    }
}
