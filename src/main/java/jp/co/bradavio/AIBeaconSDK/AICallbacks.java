package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * Callback types of the SDK.
 */
class AICallbacks {
    interface Callable {
        void call();
    }

    interface WithString {
        void call(String value);
    }

    interface WithStringError {
        void call(String value, Error error);
    }

    interface WithError {
        void call(Error error);
    }

    interface WithBoolean {
        void call(Boolean value);
    }

    interface WithHashMapError {
        void call(HashMap<String, Object> map, Error error);
    }

    interface WithAPIResponse {
        void call(AIAPIResponse apiResponse);
    }

    /**
     * Result of a synchronous call.
     */
    static class ResultContainer {
        Error error = null;

        ResultContainer setError(Error error) {
            this.error = error;
            return this;
        }
    }
}
