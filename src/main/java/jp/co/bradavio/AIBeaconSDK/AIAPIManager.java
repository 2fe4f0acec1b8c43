package jp.co.bradavio.AIBeaconSDK;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP layer of the SDK's API. A request runs on a worker thread and its callback on the main
 * thread; a synchronous request runs and calls back on the caller's thread and returns its
 * response. Legacy requests post the form fields; Since20180515 requests send the common headers
 * and a raw JSON body (none: GET).
 */
class AIAPIManager {
    enum RequestType {
        Legacy,
        Since20180515
    }

    static class RequestArgs {
        String url;
        Map<String, Object> parameters = new HashMap<>();
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;
        AICallbacks.WithAPIResponse callback;
        RequestType requestType = RequestType.Legacy;
        Map<String, String> customHeaders = new HashMap<>();
        byte[] requestBody;
        boolean synchronous = false;

        RequestArgs setUrl(String url) {
            this.url = url;
            return this;
        }

        RequestArgs setParameters(Map<String, Object> parameters) {
            this.parameters = parameters;
            return this;
        }

        RequestArgs setResponseFormat(AIAPIResponse.Format responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        RequestArgs setCallback(AICallbacks.WithAPIResponse callback) {
            this.callback = callback;
            return this;
        }

        RequestArgs setRequestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        RequestArgs setCustomHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        RequestArgs setRequestBody(byte[] requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        RequestArgs setSynchronous(boolean synchronous) {
            this.synchronous = synchronous;
            return this;
        }
    }

    private static final AIAPIManager instance = new AIAPIManager();
    private static final int TIMEOUT_MILLIS = 30000;
    private ExecutorService executor = null;

    private AIAPIManager() {
    }

    static AIAPIManager sharedInstance() {
        return instance;
    }

    /**
     * Starts the worker thread of the asynchronous requests.
     */
    synchronized void up() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * The "req" field: the app's identity and the given values as JSON, or null when they cannot
     * be written.
     */
    static String createRequestData(HashMap<String, Object> data) {
        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        try {
            JSONObject req = new JSONObject();
            req.put("appId", manager.appId());
            req.put("apiKey", manager.apiKey());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                req.put(entry.getKey(), entry.getValue());
            }
            return req.toString();
        } catch (JSONException e) {
            AILog.d("JSONException: message = " + e.getMessage());
            return null;
        }
    }

    static Map<String, String> getCommonRequestHeader(Map<String, String> extra) {
        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("X-AIB-APP-ID", manager.appId());
        headers.put("X-AIB-API-KEY", manager.apiKey());
        if (extra != null) {
            headers.putAll(extra);
        }
        return headers;
    }

    static AIAPIResponse request(RequestArgs args) {
        if (args.synchronous) {
            AIAPIResponse response = perform(args);
            if (args.callback != null) {
                args.callback.call(response);
            }
            return response;
        }
        instance.up();
        instance.executor.execute(() -> {
            AIAPIResponse response = perform(args);
            if (args.callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> args.callback.call(response));
            }
        });
        return null;
    }

    private static AIAPIResponse perform(RequestArgs args) {
        AILog.d("url = " + args.url);
        AIAPIResponse response = new AIAPIResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(args.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : args.customHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = args.requestType == RequestType.Since20180515 ? args.requestBody : formBody(args.parameters);
            if (body != null) {
                connection.setRequestMethod("POST");
                if (args.requestType == RequestType.Legacy) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                response.error = new Error("HTTP status " + status);
                return response;
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            }
            AILog.d("responseText = " + text);
            if (args.responseFormat == AIAPIResponse.Format.Json) {
                response.jsonObject = new AIJSONObject(AIUtils.jsonToMap(new JSONObject(text)));
            }
            response.responseText = text;
            response.result = true;
        } catch (IOException | JSONException | ClassCastException e) {
            AILog.d(e.getClass().getSimpleName() + ": message = " + e.getMessage());
            response.error = new Error(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static byte[] formBody(Map<String, Object> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }
}
