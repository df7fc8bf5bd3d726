/*
 * Requests a coordinate transformation from the backend in a background Task. transformPoint wraps
 * TransformPointTaskWorker, which posts the TransformationInput as JSON to the transform endpoint
 * and converts the reply into a GenericServerResponse whose result is parsed by
 * TransformPointResultConverter according to the requested output coordinate system code.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.dorvabex.android.net.GenericServerResponse;
import sk.dorvabex.android.net.OkHttpClientUtility;
import sk.dorvabex.android.net.OkHttpConnector;
import sk.dorvabex.android.net.ResultConverter;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.data.transformations.Jtsk;
import sk.jaltara.kims.data.transformations.TransformationCoord;
import sk.jaltara.kims.data.transformations.TransformationInput;
import sk.jaltara.kims.data.transformations.Wgs84;

import timber.log.Timber;

public class TransformPointTaskSource
{
    public static Task<TransformationInput, GenericServerResponse<TransformationCoord, Void>> transformPoint(Activity context, TaskListener<GenericServerResponse<TransformationCoord, Void>> taskListener) {
        return new Task<>(context, new TransformPointTaskWorker(), taskListener);
    }

    public static class TransformPointResultConverter implements ResultConverter<TransformationCoord>
    {
        /**
         * Output system code fixed per request; it decides which parser reads the Result object.
         */
        private final int epsgOut;

        @Override
        public TransformationCoord convert(JSONObject json) throws JSONException
        {
            // A missing reply, or one without Result, yields a null coordinate rather than an
            // exception.
            if ((json == null) || (!json.has("Result")))
            {
                Timber.e("TransformationPointResultConverter: json = null !");
                return null;
            }
            json = json.getJSONObject("Result");

            // Only the WGS84 and JTSK codes are parsed; the Result object is read in the format of
            // the chosen system.
            if (epsgOut == Wgs84.CODE)
            {
                return Wgs84.parseJson(json);
            }
            else if (epsgOut == Jtsk.CODE)
            {
                return Jtsk.parseJson(json);
            }
            // Any other code is logged and gives null.
            Timber.e("TransformationPointResultConverter: wrong epsgOut = %d ?", epsgOut);
            return null;
        }

        public TransformPointResultConverter(int aEpsgOut)
        {
            epsgOut = aEpsgOut;
        }
    }

    public static class TransformPointTaskWorker extends TaskWorker<TransformationInput, GenericServerResponse<TransformationCoord, Void>>
    {
        @Override
        public GenericServerResponse<TransformationCoord, Void> doWork(TransformationInput input) {
            GenericServerResponse<TransformationCoord, Void> sr = null;
            OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient();
            OkHttpConnector connector = new OkHttpConnector(client);
            try
            {

                JSONObject jsonIn = connector.postJson(ApplicationConstants.Backend.TRANSFORM_POINT, input);
                // The converter is built with the input's own output code, so the reply is parsed
                // in the system that was requested.
                sr = GenericServerResponse.convert(jsonIn, new TransformPointResultConverter(input.getEpsgOut()), null);
            }
            catch (Throwable e) {
                Timber.e(e, "TransformPointTaskWorker");
                // Failures are rethrown unchecked rather than returned as null, so the Task
                // receives an exception instead of a result.
                throw new RuntimeException(e);
            }
            return sr;
        }
    }

}
