package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI BEACON SDK - AI Beacon API Request
 */
class AIAPIRequest {

    /**
     * Output is gated per class by the build config flag "DEBUG_" plus the simple class name.
     * Callers still build their message strings when the flag is off.
     */
    private static void DebugLog(final String text) {
        if (!AIUtils.getBuildConfigBoolean("DEBUG_" + AIAPIRequest.class.getSimpleName())) {
            return;
        }
        AILog.d(text, 1);
    }
    /**
     * The anonymous callbacks log through this, so they follow the same debug flag as DebugLog.
     */
    static void logMessage(final String message) { DebugLog(message); }


    /**
     * This asks for the service UUID. It needs no stored device UUID, so it can run before
     * registerService.
     */
    static void getAIBeaconServiceUUID(final AICallbacks.WithString completion) {
        DebugLog("invoke");

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    put("mode", "uuid");
                }}
        );
        // createRequestData can return null. Each method then reports "req is null" and stops
        // before any network call.
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(null);
            }
            return;
        }

        // Every form-encoded call sends exactly one parameter, "req", which wraps the output of
        // createRequestData.
        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                String uuidString = null;

                if (result) {
                    String responseText = apiResponse.responseText;
                    logMessage("responseText = " + responseText);

                    // The reply "0" is the server's failure value. It is checked before UUID
                    // validation so that it is logged as a failure, not as an invalid UUID.
                    if (responseText.equals("0")) {
                        String errorMessage = "error: could not get UUID (return is failure)";
                        AILog.d(errorMessage);
                    } else if (!AIUtils.validateUUID(responseText)) {
                        String errorMessage = "error: invalid UUID";
                        AILog.d(errorMessage);
                    } else {
                        logMessage("success");
                        String originUUID = responseText;
                        // adjustUUID runs only on a reply that passed validateUUID. Completion
                        // gets the adjusted UUID, or null on any failure, and never an Error.
                        uuidString = AIUtils.adjustUUID(originUUID);
                    }
                } else {
                    String errorMessage = "error: " + apiResponse.error;
                    AILog.d(errorMessage);
                }

                logMessage("uuid = " + uuidString);

                if (completion != null) {
                    completion.call(uuidString);
                }
            }
        };

        final String urlString = "https://node.service.example:47607/Get/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    /**
     * This needs the UUID that registerService stored. The request uses the Since20180515 type,
     * with custom headers and a JSON response.
     */
    static void getLocationInformationCollectionControl(final AICallbacks.WithHashMapError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(null, new Error("context is null"));
            }
            return;
        }

        final String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(null, new Error("uuid is empty"));
            }
            return;
        }

        Map<String, String> requestHeaders = AIAPIManager.getCommonRequestHeader(
                new HashMap<String, String>() {{
                    put("X-AIB-DEVICE-UUID", androidUUID);
                }}
        );

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                HashMap responseObject = null;
                Error error = null;

                if (result) {
                    HashMap jsonMap = apiResponse.jsonObject.toHashMap();
                    logMessage("responseObject = " + jsonMap);

                    // Success requires the key "availability". Without it, the error text is "api
                    // error: " followed by the server's "error" value, or by nothing if that key
                    // is also missing.
                    if (jsonMap == null || !jsonMap.containsKey("availability")) {
                        String errorMessage =
                                "api error: " + ((jsonMap != null && jsonMap.containsKey("error")) ? jsonMap.get("error") : "");
                        error = new Error(errorMessage);
                        logMessage("error = " + errorMessage);
                    } else {
                        logMessage("success");
                        error = null;
                        responseObject = jsonMap;
                    }
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    // On a transport failure, completion receives apiResponse.error as it is. The
                    // log line above allows it to be null, so completion can see (null, null).
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(responseObject, error);
                }
            }
        };

        // This call sends no body. The device is identified only by the X-AIB-DEVICE-UUID header
        // merged into the common headers.
        final String urlString = "https://node.service.example:47607/Gps/get-control/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(requestHeaders)
                .setRequestBody(null)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    /**
     * The device UUID goes only in the header. The data carries placeId and num.
     */
    static void getPushNotificationDetail(final int placeId, final int num, final AICallbacks.WithHashMapError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(null, new Error("context is null"));
            }
            return;
        }

        final String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(null, new Error("uuid is empty"));
            }
            return;
        }

        final int AIDetailTypeApp = 1;

        // The data fields are placeId, num and the fixed detail type 1. For example,
        // placeId 12 and num 3 give "12,3,1".
        final String data = "" + placeId + "," + num + "," + AIDetailTypeApp;
        DebugLog("data = " + data);

        // This header map is passed as is. It does not go through getCommonRequestHeader the way
        // the Since20180515 calls do.
        Map<String, String> httpHeader = new HashMap<String, String>() {{
                put("X-AIB-DEVICE-UUID", androidUUID);
        }};

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    put("data", data);
                }}
        );
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(null, new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                HashMap responseObject = null;
                Error error = null;

                if (result) {
                    // Any successful JSON reply is handed back as a map without checking keys.
                    // Compare the "availability" check in getLocationInformationCollectionControl.
                    responseObject = apiResponse.jsonObject.toHashMap();
                    logMessage("responseObject = " + responseObject);

                    error = null;
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(responseObject, error);
                }
            }
        };

        final String urlString = "https://push.service.example/Sns/get-detail/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setCustomHeaders(httpHeader)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    /**
     * This returns "" both when preferences are unavailable and when "AndroidUUID" was never
     * written. So the callers' isEmpty check covers both cases, and the value exists only after
     * registerService has stored it.
     */
    private static String getStoredAndroidUuid(Context context) {
        SharedPreferences pref = AIUtils.getSharedPreference(context);
        if (pref != null) {
            return pref.getString("AndroidUUID", "");
        }
        return "";
    }

    /**
     * completion may be null. Every exit path checks it before calling.
     */
    static void registerService(final String registrationToken, final AICallbacks.WithError completion) {
        DebugLog("invoke");
        DebugLog("registrationToken = " + registrationToken);

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }
        DebugLog("context = " + context);

        Context appContext = AIBeaconManager.getApplicationContext();
        if (appContext == null) {
            AILog.d("error: " + "appContext is null");
            if (completion != null) {
                completion.call(new Error("appContext is null"));
            }
            return;
        }
        DebugLog("appContext = " + appContext);

        AICallbacks.WithString getAaidCallback = new AICallbacks.WithString() {
            @Override
            public void call(final String aaid) {
                logMessage("aaid = " + aaid);

                // A null AAID becomes "" so that the first field of data stays empty rather than
                // holding the text null. The fallback to the Android ID below still checks the raw
                // aaid.
                String aiBeaconDeviceUUID = (aaid != null ? aaid : "");
                logMessage("aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);

                String androidId = AIUtils.getAndroidId(context, "");
                logMessage("androidId = " + androidId);

                // AAID takes priority. The Android ID is used only when the AAID is null or empty,
                // so the stored UUID changes if the AAID becomes available or is reset.
                String originUUID = null;
                if (!AIUtils.isEmpty(aaid)) {
                    logMessage("originUUID is AAID (Android Advertising ID)");
                    originUUID = aaid;
                } else {
                    logMessage("originUUID is Android ID");
                    originUUID = androidId;
                }
                logMessage("originUUID = " + originUUID);

                // genUUID derives the UUID that every later call sends. An empty result stops
                // registration with "Unexpected Error (2)", before anything is saved or sent.
                String androidUUID = AIUtils.genUUID(originUUID);
                logMessage("androidUuid = " + androidUUID);

                if (AIUtils.isEmpty(androidUUID)) {
                    logMessage("androidUuid is empty");
                    final int errorNum = 2;
                    String errorMessage = "Unexpected Error (" + errorNum + ")";
                    AILog.d("error: " + errorMessage);
                    if (completion != null) {
                        completion.call(new Error(errorMessage));
                    }
                    return;
                }

                // The derived UUID, the AAID and the Android ID are saved before the registration
                // request, and they stay saved even if that request fails. Every other method here
                // reads "AndroidUUID", so they all report "uuid is empty" until this write has
                // happened once. If preferences are unavailable, nothing is saved.
                SharedPreferences pref = AIUtils.getSharedPreference(context);
                if (pref != null) {
                    pref.edit().putString("AndroidUUID", androidUUID)
                            .putString("mA6SZVdQtyg95hy8", aaid)
                            .putString("b6T3EF29BcGUu3mE", androidId)
                            .commit();
                }

                // The four fields are joined as is, so a null registrationToken is sent as the
                // text null. For example, AAID "a", UUID "u", token "t" and Android ID "i" give
                // "a,u,t,i".
                final String data = "" + aiBeaconDeviceUUID + "," + androidUUID + "," + registrationToken + "," + androidId;
                logMessage("data = " + data);

                final String req = AIAPIManager.createRequestData(
                        new HashMap<String, Object>() {{
                            put("data", data);
                        }}
                );
                if (req == null) {
                    AILog.d("error: " + "req is null");
                    if (completion != null) {
                        completion.call(new Error("req is null"));
                    }
                    return;
                }

                Map<String, Object> parameters = new HashMap<String, Object>() {{
                    put("req", req);
                }};

                AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

                AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
                    @Override
                    public void call(AIAPIResponse apiResponse) {
                        boolean result = apiResponse.result;

                        logMessage("result = " + result);
                        Error error = null;

                        if (result) {
                            String responseText = apiResponse.responseText;
                            logMessage("responseText = " + responseText);

                            // For registration, any non-empty reply text counts as success. The
                            // sendContactInfo, sendLocationInformation and sendCustomParameters
                            // calls instead require exactly "1".
                            if (!responseText.isEmpty()) {
                                logMessage("success");
                                error = null;
                            } else {
                                AILog.d("error: " + "api error");
                                error = new Error("api error");
                            }
                        } else {
                            String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                            AILog.d(errorMessage);
                            error = apiResponse.error;
                        }

                        if (completion != null) {
                            completion.call(error);
                        }
                    }
                };

                final String urlString = "https://node.service.example:47607/Areg/";
                AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                        .setUrl(urlString)
                        .setParameters(parameters)
                        .setResponseFormat(responseFormat)
                        .setCallback(apiCallback);
                AIAPIManager.request(args);
            }
        };

        // Everything after this point runs in getAaidCallback. registerService returns before any
        // UUID is derived or any request is sent. The ad ID lookup uses the application context,
        // while the preferences and the Android ID use the context from getContext.
        AIUtils.getAdId(appContext, getAaidCallback);
    }


    /**
     * The data is the stored UUID alone. Any transport-level success counts as success, and the
     * reply text is not inspected.
     */
    static void restartGlobalNotification(final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        final String data = "" + androidUUID;
        DebugLog("data = " + data);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    put("data", data);
                }}
        );
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                Error error = null;

                if (result) {
                    logMessage("success");
                    error = null;
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        final String urlString = "https://node.service.example:47607/Apush/reset-global-notification/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    /**
     * This posts the stored UUID. Success depends only on apiResponse.result, not on the reply
     * text.
     */
    static void sendActiveUser(final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        final String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        final String data = "" + androidUUID;
        DebugLog("data = " + data);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    put("data", data);
                }}
        );
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                Error error = null;

                if (result) {
                    logMessage("success");
                    error = null;
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        final String urlString = "https://node.service.example:47607/Ping/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    static void sendContactInfo(final JSONObject requestBody, final AICallbacks.WithError completion) {
        sendContactInfo(requestBody, completion,false);
    }

    /**
     * In the synchronous variant, early failures reach the caller twice: completion gets the
     * error, and the returned container carries it too. After the request, the container holds
     * only apiResponse.error. When request returns null, the container has no error, so a null
     * error here does not by itself show the upload succeeded.
     */
    static AICallbacks.ResultContainer sendContactInfo(final JSONObject requestBody, final AICallbacks.WithError completion, boolean synchronous) {
        DebugLog("invoke");

        AIAPIResponse apiResponse = null;
        Error error = null;

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            DebugLog("context is null");
            error = new Error("context is null");
            if (completion != null) {
                completion.call(error);
            }
            return new AICallbacks.ResultContainer().setError(error);
        }

        final String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            DebugLog("uuid is empty");
            error = new Error("uuid is empty");
            if (completion != null) {
                completion.call(error);
            }
            return new AICallbacks.ResultContainer().setError(error);
        }

        final String data = "" + androidUUID;
        DebugLog("data = " + data);

        Map<String, String> requestHeaders = AIAPIManager.getCommonRequestHeader(
                new HashMap<String, String>() {{
                    put("X-AIB-DEVICE-UUID", androidUUID);
                }}
        );
        DebugLog("requestBody getting");
        // requestBody must be non-null. This string concatenation runs even when debug logging is
        // off, so a null body throws here, before any request is made.
        DebugLog("requestBody.length = " + requestBody.toString().getBytes().length);
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                Error error = null;

                if (result) {
                    String responseText = apiResponse.responseText;
                    logMessage("responseText = " + responseText);

                    // Only the exact reply "1" counts as success. Any other text, including an
                    // empty reply, becomes "api error".
                    if (responseText.equals("1")) {
                        logMessage("success");
                        error = null;
                    } else {
                        AILog.d("error: " + "api error");
                        error = new Error("api error");
                    }
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        DebugLog("start request");
        final String urlString = "https://node.service.example:47607/Ble/post-ib/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(requestHeaders)
                .setRequestBody(requestBody.toString().getBytes())
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback)
                .setSynchronous(synchronous);
        apiResponse = AIAPIManager.request(args);
        return new AICallbacks.ResultContainer().setError(apiResponse == null ? null : apiResponse.error);
    }


    /**
     * On success, the JSON reply is returned as a map without checking keys.
     */
    static void sendContactInfo(final AIContactInfo contactInfo, final AICallbacks.WithHashMapError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(null, new Error("context is null"));
            }
            return;
        }

        String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(null, new Error("uuid is empty"));
            }
            return;
        }

        DebugLog("contactInfo = " + contactInfo);
        // contactInfo is checked after the context and the stored UUID. So a null contactInfo on
        // an unregistered device is reported as "uuid is empty".
        if (contactInfo == null) {
            AILog.d("error: " + "contactInfo is null");
            if (completion != null) {
                completion.call(null, new Error("contactInfo is null"));
            }
            return;
        }

        // IBData: "(ibeacon_unitID),(uuid),(proximity),(RSSI),(duration)"

        final String data = "" + contactInfo.unitId + "," + (androidUUID) + "," + contactInfo.proximity + "," + contactInfo.rssi + "," + contactInfo.stayedTime;
        DebugLog("data = " + data);

        // data follows the IBData layout above. For example, unitId 7, proximity 2, rssi -60 and
        // stayedTime 30 give "7,<uuid>,2,-60,30".
        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    put("data", data);
                }}
        );
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(null, new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);

                HashMap root = null;
                Error error = null;

                if (result) {
                    root = apiResponse.jsonObject.toHashMap();
                    logMessage("root = " + root);

                    error = null;
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(root, error);
                }
            }
        };

        final String urlString = "https://node.service.example:47607/Ab/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    /**
     * The JSON data is built after the stored UUID check passes. A build failure reports "data
     * parameter error" before any request is made.
     */
    static void sendCustomParameters(final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        AIBeaconManager instance = AIBeaconManager.sharedInstance();
        DebugLog("AIBeaconManager.sharedInstance = " + instance);

        String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        // customParameters is read straight from the shared instance, so that instance and its map
        // must exist by now. An empty map still sends "params": {}.
        Map customParameters = instance.customParameters;
        DebugLog(customParameters.size() + " CustomParameters");

        final JSONObject data = new JSONObject();
        try {
            data.put("uuid", androidUUID);

            JSONObject params = new JSONObject();
            // Keys are cast to String, so a map with non-String keys throws ClassCastException
            // here, and the JSONException handler does not catch it. With org.json, a null value
            // drops its key, and a NaN or infinite number raises JSONException.
            for (Map.Entry entry : (Set<Map.Entry>) customParameters.entrySet()) {
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                DebugLog("put param: " + key + " = " + value);
                params.put(key, value);
            }
            data.put("params", params);
        } catch (JSONException e) {
            DebugLog("JSONException: message = " + e.getMessage());
            AILog.d("error: " + "data parameter error");
            if (completion != null) {
                completion.call(new Error("data parameter error"));
            }
            return;
        }
        DebugLog("data = " + data.toString());

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    // Here data is a JSONObject shaped like {"uuid": ..., "params": {...}}, not
                    // the comma-joined string the other calls pass to createRequestData.
                    put("data", data);
                }}
        );
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                Error error = null;

                if (result) {
                    String responseText = apiResponse.responseText;
                    logMessage("responseText = " + responseText);

                    if (responseText.equals("1")) {
                        logMessage("success");
                        error = null;
                    } else {
                        AILog.d("error: " + "api error");
                        error = new Error("api error");
                    }
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        final String urlString = "https://node.service.example:47607/Areg/custom-params/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }


    static void sendLocationInformation(final JSONObject requestBody, final AICallbacks.WithError completion) {
        sendLocationInformation(requestBody, completion, false);
    }

    /**
     * This mirrors the synchronous sendContactInfo: early errors go both to completion and to the
     * returned container. requestBody must be non-null, because it is serialised when the request
     * is built.
     */
    static AICallbacks.ResultContainer sendLocationInformation(final JSONObject requestBody, final AICallbacks.WithError completion, boolean synchronous) {
        DebugLog("invoke");

        AIAPIResponse apiResponse = null;
        Error error = null;

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            DebugLog("context is null");
            error = new Error("context is null");
            if (completion != null) {
                completion.call(error);
            }
            return new AICallbacks.ResultContainer().setError(error);
        }

        final String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            DebugLog("uuid is empty");
            error = new Error("uuid is empty");
            if (completion != null) {
                completion.call(error);
            }
            return new AICallbacks.ResultContainer().setError(error);
        }

        Map<String, String> requestHeaders = AIAPIManager.getCommonRequestHeader(
                new HashMap<String, String>() {{
                    put("X-AIB-DEVICE-UUID", androidUUID);
                }}
        );

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                Error error = null;

                if (result) {
                    String responseText = apiResponse.responseText;
                    logMessage("responseText = " + responseText);

                    if (responseText.equals("1")) {
                        logMessage("success");
                        error = null;
                    } else {
                        AILog.d("error: " + "api error");
                        error = new Error("api error");
                    }
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        DebugLog("start request");
        final String urlString = "https://node.service.example:47607/Gps/post-location/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(requestHeaders)
                .setRequestBody(requestBody.toString().getBytes())
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback)
                .setSynchronous(synchronous);
        apiResponse = AIAPIManager.request(args);
        return new AICallbacks.ResultContainer().setError(apiResponse == null ? null : apiResponse.error);
    }


    /**
     * As in restartGlobalNotification, success depends only on apiResponse.result.
     */
    static void stopGlobalNotification(final long notificationId, final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        String androidUUID = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(androidUUID)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        // The fields are the stored UUID and the notification ID in decimal. For example, UUID "U"
        // and ID 42 give "U,42".
        final String data = "" + androidUUID + "," + (notificationId);
        DebugLog("data = " + androidUUID);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {{
                    put("data", data);
                }}
        );
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse apiCallback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse apiResponse) {
                boolean result = apiResponse.result;

                logMessage("result = " + result);
                Error error = null;

                if (result) {
                    logMessage("success");
                    error = null;
                } else {
                    String errorMessage = "error: " + (apiResponse.error != null ? apiResponse.error.getMessage() : "unknown error");
                    AILog.d(errorMessage);
                    error = apiResponse.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        final String urlString = "https://node.service.example:47607/Apush/stop-global-notification/";
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(urlString)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(apiCallback);
        AIAPIManager.request(args);
    }

}
