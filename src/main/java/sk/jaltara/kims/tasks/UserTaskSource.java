/*
 * Builds background tasks for user registration and login verification against a backend, along
 * with the workers and JSON converters they use. Each worker's doWork takes the input and returns
 * a GenericServerResponse, and the Task wraps that worker with an activity and a listener. Login
 * verification picks one of two workers. The network worker posts the login JSON and decodes an
 * integer user id, while the offline worker compares the credentials with the last user kept by
 * UserManager. Registration posts the registration object and decodes a confirmation from the
 * reply's Result field.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;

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
import sk.dorvabex.android.net.ResultConverter;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.data.user.Login;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.data.user.UserRegistration;
import sk.jaltara.kims.data.user.UserRegistrationConfirmation;
import sk.jaltara.kims.pub.R;

import timber.log.Timber;

public class UserTaskSource {

    /**
     * Posts the registration as JSON and converts the reply with RegistrationProxyResultConverter,
     * passing the original registration as the third argument of the conversion.
     */
    public static class CreateRegistrationTaskWorker extends TaskWorker<UserRegistration, GenericServerResponse<UserRegistrationConfirmation, UserRegistration>> {
        @Override
        public GenericServerResponse<UserRegistrationConfirmation, UserRegistration> doWork(UserRegistration param) {
            try {
                OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient();
                OkHttpConnector connector = new OkHttpConnector(client);
                return GenericServerResponse.convert(connector.postJson(ApplicationConstants.Backend.CREATE_REGISTRATION, param),
                        new RegistrationProxyResultConverter(), param);
            } catch (Throwable e) {
                // Any failure, whether from the network or from JSON parsing, is only logged, so
                // the caller receives null instead of a response.
                Timber.e("ServerRegistrationTaskWorker: " + e.getMessage());
            }
            return null;
        }
    }


    /**
     * Nests the login under a "User" key, so the posted body has the form {"User": {...login
     * fields...}}.
     */
    public static class VerifyUserTaskInput implements JsonToConvertable {
        private final Login login;

        public VerifyUserTaskInput(Login login) {
            this.login = login;
        }

        public Login getLogin() {
            return login;
        }

        @Override
        public JSONObject toJSONObject() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("User", login.toJSONObject());
            return result;
        }

    }


    public static class VerifyUserOfflineTaskWorker extends TaskWorker<VerifyUserTaskInput, GenericServerResponse<Integer, User>> {

        @Override
        public GenericServerResponse<Integer, User> doWork(VerifyUserTaskInput param) {
            // Starts from a failure response carrying a localized message. It is returned
            // unchanged when no stored user matches or when any step throws.
            GenericServerResponse<Integer, User> offlineResponse = new GenericServerResponse<>();
            offlineResponse.Result = null;
            offlineResponse.Success = false;
            offlineResponse.Message = getContext().getString(R.string.local_user_verify_problem);

            try {
                UserManager manager = new UserManager(getContext());
                User user = manager.getLastUser();
                // The user name matches ignoring case, but the password must match exactly. A
                // missing stored user or a missing login leaves the failure response in place.
                if (user != null && param.getLogin() != null && user.userName.equalsIgnoreCase(param.getLogin().userName) && user.password.equals(param.getLogin().password)) {
                    // A fresh response is built for success, so its Message stays unset instead of
                    // keeping the failure text.
                    offlineResponse = new GenericServerResponse<>();
                    offlineResponse.Result = user.id;
                    offlineResponse.Success = true;
                    offlineResponse.Tag = user;
                }
            } catch (Throwable e) {
                Timber.e(e, "VerifyUserOfflineTaskWorker error");
            }
            return offlineResponse;
        }
    }

    public static class VerifyUserOnlineTaskWorker extends TaskWorker<VerifyUserTaskInput, GenericServerResponse<Integer, User>> {
        @Override
        public GenericServerResponse<Integer, User> doWork(VerifyUserTaskInput param) {
            GenericServerResponse<Integer, User> result = null;
            try {

                String verifyUrl = ApplicationConstants.Backend.VERIFY_REGISTRATION;
                Timber.i("Verification url: %s", verifyUrl);
                OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient();
                OkHttpConnector connector = new OkHttpConnector(client);
                // No tag is supplied to the conversion here; the User tag is attached below, after
                // conversion.
                result = GenericServerResponse.convert(connector.postJson(verifyUrl, param), new AuthorizeProxyResultConverter(), null);

                // If convert yields null, reading Success throws, the catch logs it, and null is
                // returned. Otherwise the Tag always holds the submitted credentials, and the id
                // is filled only on success.
                User newUser = new User();
                if (result.Success) {
                    newUser.id = result.Result;
                }
                newUser.userName = param.getLogin().userName;
                newUser.password = param.getLogin().password;

                result.Tag = newUser;

            } catch (Throwable e) {
                Timber.e(e, "VerifyUserOnlineTaskWorker error");
            }
            return result;
        }

    }

    public static class AuthorizeProxyResultConverter implements ResultConverter<Integer> {
        @Override
        public Integer convert(JSONObject input) throws JSONException {
            // Yields null for a null input, a missing key or an explicit JSON null. A reply of
            // {"Result": null} therefore decodes to null instead of throwing, while {"Result": 42}
            // gives 42.
            if (input != null && input.has("Result") && !input.isNull("Result")) {
                return input.getInt("Result");
            }
            return null;
        }
    }

    public static Task<VerifyUserTaskInput, GenericServerResponse<Integer, User>> verifyUser(Activity activity, TaskListener<GenericServerResponse<Integer, User>> resultListener){
        // Connectivity is checked only here, when the task is built, and that choice fixes which
        // worker the task uses.
        if (CoreUtility.isConnectionAvailable(activity)) {
            return new Task<>(activity, new VerifyUserOnlineTaskWorker(), resultListener);
        } else {
            return new Task<>(activity, new VerifyUserOfflineTaskWorker(), resultListener);
        }
    }

    public static class RegistrationProxyResultConverter implements ResultConverter<UserRegistrationConfirmation> {
        @Override
        public UserRegistrationConfirmation convert(JSONObject input) throws JSONException {
            // In org.json, isNull returns true both for a missing key and for a JSON null, so
            // either case yields null. Otherwise the nested Result object is decoded into a
            // confirmation.
            if (!input.isNull("Result")) {
                return UserRegistrationConfirmation.Json.Instance.fromJSONObject(input.getJSONObject("Result"));
            }
            return null;
        }
    }

    public static class StoreLoginInfoTaskWorker extends TaskWorker<Login, Void>{

        @Override
        public Void doWork(Login param) {
            return null;
        }
    }

    /**
     * Wraps CreateRegistrationTaskWorker in a Task bound to the given activity and listener.
     */
    public static Task<UserRegistration, GenericServerResponse<UserRegistrationConfirmation, UserRegistration>> createRegistration(Activity activity, TaskListener<GenericServerResponse<UserRegistrationConfirmation, UserRegistration>> listener) {
        return new Task<>(
                activity,
                new CreateRegistrationTaskWorker(),
                listener
        );
    }
}
