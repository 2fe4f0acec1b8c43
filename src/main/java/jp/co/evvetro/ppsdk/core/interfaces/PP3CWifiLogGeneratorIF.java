/*
 * Wi-Fi logging: updateState may throw NameNotFoundException, generateWifiLog returns a boxed Long
 * and may throw IOException or JSONException, and generateInheritWiFiLog takes a list of JSONArray
 * values and declares the same two exceptions.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.pm.PackageManager;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public interface PP3CWifiLogGeneratorIF {

    void updateState(HandlerThread workerThread) throws PackageManager.NameNotFoundException;

    Long generateWifiLog() throws IOException, JSONException;

    void generateInheritWiFiLog(ArrayList<JSONArray> jsonWiFIs) throws IOException, JSONException;

}
