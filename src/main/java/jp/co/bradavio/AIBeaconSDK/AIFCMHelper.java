/*
 * Reads the Firebase sender id from an initialized FirebaseApp and fetches an FCM registration
 * token for it, either returning the token to the caller or passing it to a callback run on a new
 * thread. Both token paths go through getFcmToken, which calls the blocking
 * FirebaseInstanceId.getToken and wraps the token and any IOException in a private Token pair.
 * isAvailable reports whether the Firebase messaging class can be found.
 */
package jp.co.bradavio.AIBeaconSDK;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

class AIFCMHelper {

    /**
     * Pairs a token with the error from fetching it; the synchronous getRegistrationToken also
     * uses one as a holder that its callback writes into.
     */
    private static class Token {
        String value = null;
        Error error = null;

        Token(String value, Error error) {
            this.value = value;
            this.error = error;
        }
    }
    
    // CONSTRUCTORS

    private AIFCMHelper() {
    }
    
    // PRIVATE STATIC METHODS
    
    private static Token getFcmToken(String senderId) {
        // Blocking token fetch. A null senderId or an IOException gives a null value with an
        // error.
        AILog.d("invoke");
        AILog.d("senderId = " + senderId);

        if(senderId == null) {
            AILog.d("senderId is null");
            return new Token(null, new Error("senderId is null"));
        }

        String token = null;
        Error error = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
        }
        catch(IOException ioException) {
            AILog.d("IOException: message = " + ioException.getMessage());
            error = new Error(ioException.getMessage());
        }
        AILog.d("token = " + token);
        return new Token(token, error);
    }

    static String getRegistrationToken(final String senderId) {
        AILog.d("invoke");
        AILog.d("senderId = " + senderId);
        // Declared final so the anonymous callback can reach it, while its value field stays
        // writable; only the value is copied from the fetch, so a failure shows up here only as
        // null.
        final AIFCMHelper.Token ret = new AIFCMHelper.Token(null, null);

        // The value is read right after this call, so the result depends on the helper having run
        // call() by the time it returns.
        AIUtils.performSyncOnOtherThread(new AICallbacks.Callable() {
            @Override
            public void call() {
                ret.value = getFcmToken(senderId).value;
            }
        });
        AILog.d("registrationToken = " + ret.value);
        return ret.value;
    }

    static void getRegistrationToken(final String senderId, final AICallbacks.WithStringError completion) {
        AILog.d("invoke");
        AILog.d("senderId = " + senderId);
        // Runs on a new thread, so completion is called off the caller's thread, with the fetch's
        // error, if any.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 登録トークンを取得する
                Token token = getFcmToken(senderId);
                String registrationToken = token.value;
                AILog.d("registrationToken = " + registrationToken);
                if (completion != null) {
                    completion.call(registrationToken, token.error);
                }
            }
        });
        thread.start();
    }

    // GETTER SETTERS

    static String getSenderId() {
        return AIFCMHelper.getSenderId(null);
    }

    /**
     * With no name, tries the app named AIBeaconFCM and falls back to the default app; with a
     * name, tries only that app. Returns null when no matching app is initialized, and otherwise
     * the GCM sender id from that app's options.
     */
    static String getSenderId(String appName) {
        AILog.d("invoke");
        FirebaseApp app = null;
        if(appName == null) {
            try {
                AILog.d("get 'AIBeaconFCM' instance");
                app = FirebaseApp.getInstance("AIBeaconFCM");
            }
            catch(IllegalStateException illegalStateException) {
                // java.lang.IllegalStateException: Default FirebaseApp is not initialized in this process xxx. Make sure to call FirebaseApp.initializeApp(Context) first.
                AILog.d("IllegalStateException: message = " + illegalStateException.getMessage());
                AILog.d("get default instance");
                try {
                    app = FirebaseApp.getInstance();
                }
                catch (IllegalStateException defaultAppException) {
                    AILog.d("IllegalStateException: message = " + defaultAppException.getMessage());
                    return null;
                }
            }
        }
        else {
            try {
                AILog.d("get '" + appName + "' instance");
                app = FirebaseApp.getInstance(appName);
            }
            catch(IllegalStateException illegalStateException) {
                AILog.d("IllegalStateException: message = " + illegalStateException.getMessage());
                return null;
            }
        }

        if(app != null) {
            FirebaseOptions options = app.getOptions();
            AILog.d("firebaseOptions = " + options);
            String senderId = options.getGcmSenderId();
            AILog.d("senderId = " + senderId);
            return senderId;
        }

        AILog.d("firebaseApp is null");
        return null;
    }

    /**
     * Detection is by class-name lookup only.
     */
    static boolean isAvailable() {
        // クラスの存在チェック
        return AIUtils.existsClass("com.google.firebase.messaging.FirebaseMessaging");
    }
}
