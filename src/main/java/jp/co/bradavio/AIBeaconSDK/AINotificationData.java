/*
 * Holds a notification's title, message and optional URL. toString prints all three, and a null
 * prints as "null".
 */
package jp.co.bradavio.AIBeaconSDK;

import java.net.URL;

/**
 * A notification that the SDK is about to show.
 */
public class AINotificationData {
    public String title;
    public String message;
    public URL url;

    @Override
    public String toString() {
        return "{title=" + title + ", message=" + message + ", url=" + url + "}";
    }
}
